/*
 * Holds one activity entry read from and written back to JSON, with dates converted through
 * Connector.dateFormat both ways. compareTo orders records by creation date, with undated ones
 * first.
 */
package net.melronex.youdive.model2;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import net.melronex.appcore.connector.Connector;

public class ActivityRecord implements Comparable {
    public Date created;
    public String imageUrl;
    public Date lastModified;
    public String text;
    public String title;
    public String uid;

    /**
     * Fields are filled only when title and uid are both present and non-null; otherwise all of
     * them stay null. On a parse failure the error is logged and the partly filled record is still
     * returned.
     */
    public static ActivityRecord fromJson(JSONObject obj) {
        ActivityRecord a = new ActivityRecord();

        try {
            if ((obj.has("title") && !obj.isNull("title")) && (obj.has("uid") && !obj.isNull("uid"))) {
                a.created = obj.has("created_time") && !obj.isNull("created_time") ? Connector.dateFormat.parse(obj.getString("created_time")) : null;
                a.imageUrl = obj.has("image_url") && !obj.isNull("image_url") ? obj.getString("image_url") : null;
                a.lastModified = obj.has("last_modified") && !obj.isNull("last_modified") ? Connector.dateFormat.parse(obj.getString("last_modified")) : null;
                // Missing or null text becomes an empty string rather than null, unlike the other
                // optional fields.
                a.text = obj.has("text") && !obj.isNull("text") ? obj.getString("text") : "";
                a.title = obj.getString("title");
                a.uid = obj.getString("uid");
            }
        } catch (JSONException | ParseException e) {
            Log.e(ActivityRecord.class.getName(), "Unable to parse activity record: " + e.toString(), e);
        }

        return a;
    }

    /**
     * A null other, or a created date missing only on this side, sorts this record first. Two
     * missing dates compare equal, and a date missing only on the other side returns 1.
     */
    public int compareByCreated(ActivityRecord other) {
        if (other == null || (created == null && other.created != null)) {
            return -1;
        } else if (created != null && other.created == null) {
            return 1;
        } else if (created == null) {
            return 0;
        } else {
            return created.compareTo(other.created);
        }
    }

    /**
     * Null fields go to put, which in org.json drops the key, so absent values are left out of the
     * output.
     */
    public org.json.JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("created_time", created != null ? Connector.dateFormat.format(created) : null);
            obj.put("image_url", imageUrl);
            obj.put("last_modified", lastModified != null ? Connector.dateFormat.format(lastModified) : null);
            obj.put("text", text);
            obj.put("title", title);
            obj.put("uid", uid);
        } catch (JSONException e) {
            Log.e(ActivityRecord.class.getName(), "Unable to encode object: " + e.toString(), e);
        }

        return obj;
    }

    @Override
    public int compareTo(Object o) {
        return compareByCreated((ActivityRecord)o);
    }
}
