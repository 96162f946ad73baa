/*
 * Holds an address with its coordinates, read from and written to JSON. Empty text fields are
 * normalised to null on input.
 */
package net.melronex.youdive.model2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressRecord {
    public String address;
    public String city;
    public String country;
    public double latitude;
    public double longitude;

    /**
     * Parsing happens only when latitude and longitude are both present and non-null; otherwise
     * the strings stay null and both coordinates stay 0.0. A JSON error is logged and the partly
     * filled record is returned.
     */
    public static AddressRecord fromJson(JSONObject json) {
        AddressRecord a = new AddressRecord();

        try {
            if ((json.has("latitude") && !json.isNull("latitude")) && (json.has("longitude") && !json.isNull("longitude"))) {
                a.address = json.has("address") && !json.isNull("address") ? json.getString("address") : null;
                // An empty string is stored as null, so a missing value has only one
                // representation; city and country get the same treatment below.
                a.address = a.address == null || a.address.isEmpty() ? null : a.address;

                a.city = json.has("city") && !json.isNull("city") ? json.getString("city") : null;
                a.city = a.city == null || a.city.isEmpty() ? null : a.city;

                a.country = json.has("country") && !json.isNull("country") ? json.getString("country") : null;
                a.country = a.country == null || a.country.isEmpty() ? null : a.country;

                a.latitude = json.getDouble("latitude");
                a.longitude = json.getDouble("longitude");
            }
        } catch (JSONException e) {
            Log.e(AddressRecord.class.getName(), "Unable to parse address record: " + e.toString(), e);
        }

        return a;
    }

    /**
     * Null strings are dropped by put, so only the known parts of the address appear, while the
     * coordinates are written as numbers.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("address", address);
            obj.put("city", city);
            obj.put("country", country);
            obj.put("latitude", latitude);
            obj.put("longitude", longitude);
        } catch (JSONException e) {}

        return obj;
    }
}
