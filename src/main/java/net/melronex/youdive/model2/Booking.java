/*
 * Carries the details of a workshop booking and encodes them as a JSON object keyed by snake_case
 * names.
 */
package net.melronex.youdive.model2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Booking
{

	public String date;
	public String email;
	public String name;
	public String notes;
	public int pax;
	public String phone;
	public String workshopId;

	/**
	 * A put failure is logged and the partly filled object is still returned; org.json drops keys
	 * whose value is null.
	 */
	public JSONObject toJson()
	{
		JSONObject job = new JSONObject();
		try
		{
			job.put("workshop_id", workshopId);
			job.put("date", date);
			job.put("email", email);
			job.put("name", name);
			job.put("notes", notes);
			job.put("pax", pax);
			job.put("phone", phone);
		}
		catch ( JSONException e)
		{
			Log.e(Booking.class.getName(), "Unable to encode object: " + e.toString(), e);
		}
		return job;
	}
}
