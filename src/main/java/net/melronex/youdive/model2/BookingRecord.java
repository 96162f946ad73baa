/*
 * Collects the details of a booking and serialises them to a JSON object, with the date formatted
 * through Connector.dateFormat.
 */
package net.melronex.youdive.model2;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import net.melronex.appcore.connector.Connector;

public class BookingRecord {
    public String activityId;
    public Date date;
    public String email;
    public String name;
    public String notes;
    public int pax;
    public String phone;

    /**
     * pax is an int and is written even when 0. Null strings and a null date drop their keys,
     * because org.json put removes a key for a null value.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("activity_id", activityId);
            obj.put("date", date != null ? Connector.dateFormat.format(date) : null);
            obj.put("email", email);
            obj.put("name", name);
            obj.put("notes", notes);
            obj.put("pax", pax);
            obj.put("phone", phone);
        } catch (JSONException e) {
            Log.e(BookingRecord.class.getName(), "Unable to encode object: " + e.toString(), e);
        }

        return obj;
    }
}
