/*
 * Holds the six text fields of a contact request and turns them into a flat JSON object.
 */
package net.melronex.youdive.model2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactRequest {
    public String city;
    public String email;
    public String name;
    public String phone;
    public String subject;
    public String text;

    /**
     * Any null field is left out, because org.json put removes the key for a null value. An
     * encoding error is logged and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("city", city);
            obj.put("email", email);
            obj.put("name", name);
            obj.put("phone", phone);
            obj.put("subject", subject);
            obj.put("text", text);
        } catch (JSONException e) {
            Log.e(ContactRequest.class.getName(), "Unable to create json object: " + e.toString(), e);
        }

        return obj;
    }
}
