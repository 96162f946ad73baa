/*
 * Holds a workshop record parsed from JSON, and orders workshops by creation time, with records
 * that lack a creation time first.
 */
package net.melronex.youdive.model2;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import net.melronex.appcore.connector.Connector;

import org.json.JSONException;
import org.json.JSONObject;

public class Workshop implements Comparable
{
	public Date createdTime;
	public String dates;
	public String imageUrl;
	public Date lastModified;
	public String text;
	public String uid;

	/**
	 * A date that does not match Connector.dateFormat, or any other JSON error, makes the result
	 * null.
	 */
	public static Workshop fromJson(final JSONObject jsonObject)
	{
		// without a uid an empty record is returned
		Workshop workshop = new Workshop();
		try
		{
			if(jsonObject.has("uid") && !jsonObject.isNull("uid"))
			{
				workshop.createdTime = jsonObject.has("created_time") && !jsonObject.isNull("created_time") ? Connector.dateFormat.parse(jsonObject.getString("created_time")) : null;
				workshop.dates = jsonObject.has("dates") && !jsonObject.isNull("dates") ? jsonObject.getString("dates") : null;
				workshop.imageUrl = jsonObject.has("image_url") && !jsonObject.isNull("image_url") ? jsonObject.getString("image_url") : null;
				workshop.lastModified = jsonObject.has("last_modified") && !jsonObject.isNull("last_modified") ? Connector.dateFormat.parse(jsonObject.getString("last_modified")) : null;
				workshop.text = jsonObject.has("text") && !jsonObject.isNull("text") ? jsonObject.getString("text") : "";
				workshop.uid = jsonObject.getString("uid");
			}
		}
		catch (JSONException | ParseException e)
		{
			Log.e(Workshop.class.getName(), "Unable to parse workshop record: " + e.toString(), e);
			workshop = null;
		}
		return workshop;
	}

	/**
	 * A null createdTime sorts before any set time, and two null times compare equal; a null
	 * argument gives -1. For example, if this time is null and the other is set, the result is -1;
	 * if this is set and the other is null, it is 1.
	 */
	public int compareByCreatedTime(Workshop compared)
	{
		int result = 0;
		if (compared == null || createdTime == null && compared.createdTime != null)
			result = -1;
		else if (createdTime != null && compared.createdTime == null)
			result = 1;
		else if (createdTime == null)
			result = 0;
		else
			result = createdTime.compareTo(compared.createdTime);
		return result;
	}

	@Override
	public int compareTo(Object obj)
	{
		// A non-Workshop argument throws ClassCastException.
		return compareByCreatedTime((Workshop) obj);
	}
}
