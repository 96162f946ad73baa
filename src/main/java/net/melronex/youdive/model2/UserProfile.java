/*
 * Holds a profile record with contact details, coordinates, images and like data, and converts it
 * from and to JSON. fromJson checks the required keys and fills defaults, while toJson writes the
 * fields back under the same keys. parseImageUrls and imageUrlsToJson convert the image URL list
 * between a JSONArray and a list, and DatabaseHelper uses the same pair for its image_urls column.
 * Dates pass through Connector.dateFormat in both directions.
 */
package net.melronex.youdive.model2;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.melronex.appcore.connector.Connector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * user object
 */
public class UserProfile implements Serializable {
    public String address;
    public String categoryId;
    public String city;
    public String country;
    public String email;
    public String facebook;
    public String iconUrl;
    public String imageUrl;
    /**
     * Either null or a non-empty list when set by parseImageUrls; empty entries are never kept.
     */
    public ArrayList<String> imageUrls;
    public Date lastModified;
    /**
     * Filled with one entry by DatabaseHelper.searchUsers; fromJson and toJson do not touch it.
     */
    public ArrayList<AddressRecord> locations = new ArrayList<AddressRecord>();
    /**
     * No method in this class reads or writes it.
     */
    public ArrayList<PurchasedItem> extras = new ArrayList<PurchasedItem>();
    public double latitude;
    /**
     * whether it is liked or not
     */
    public boolean liked;
    /**
     * the total number of likes
     */
    public int numLikes;
    public double longitude;
    public String name;
    public String openingDays;
    public String openingHours;
    /**
     * Set only from the password_change_request key in fromJson; toJson and the database do not
     * carry it.
     */
    public boolean passwordChangeRequested;
    public String phone;
    public String text;
    public String uid;
    public String website;
    public String youtube;

    /**
     * Returns null when last_modified, name or uid is missing or JSON null, or when any value
     * fails to parse. Otherwise, absent optional strings become empty strings, except categoryId,
     * which stays null.
     */
    public static UserProfile fromJson(final JSONObject jsonObject) {
        UserProfile user = null;
        try {
            if (!jsonObject.has("last_modified") || jsonObject.isNull("last_modified") || !jsonObject.has("name") || jsonObject.isNull("name") || !jsonObject.has("uid") || jsonObject.isNull("uid")) {
                user = null;
            } else {
                user = new UserProfile();
                user.address = jsonObject.has("address") && !jsonObject.isNull("address") ? jsonObject.getString("address") : "";
                user.categoryId = jsonObject.has("category_id") && !jsonObject.isNull("category_id") ? jsonObject.getString("category_id") : null;
                user.city = jsonObject.has("city") && !jsonObject.isNull("city") ? jsonObject.getString("city") : "";
                user.country = jsonObject.has("country") && !jsonObject.isNull("country") ? jsonObject.getString("country") : "";
                user.email = jsonObject.has("email") && !jsonObject.isNull("email") ? jsonObject.getString("email") : "";
                user.facebook = jsonObject.has("facebook") && !jsonObject.isNull("facebook") ? jsonObject.getString("facebook") : "";
                user.iconUrl = jsonObject.has("icon_url") && !jsonObject.isNull("icon_url") ? jsonObject.getString("icon_url") : "";
                user.imageUrl = jsonObject.has("image_url") && !jsonObject.isNull("image_url") ? jsonObject.getString("image_url") : "";
                // A last_modified string that does not match Connector.dateFormat throws
                // ParseException, which makes the whole result null.
                user.lastModified = jsonObject.has("last_modified") && !jsonObject.isNull("last_modified") ? Connector.dateFormat.parse(jsonObject.getString("last_modified")) : null;
                user.latitude = jsonObject.has("latitude") && !jsonObject.isNull("latitude") ? jsonObject.getDouble("latitude") : 0.0;
                // image_urls in any other form, such as a plain string, is ignored, and imageUrls
                // stays null.
                if (jsonObject.has("image_urls") && !jsonObject.isNull("image_urls") && (jsonObject.get("image_urls") instanceof JSONArray)) {
                    user.parseImageUrls(jsonObject.getJSONArray("image_urls"));
                }
                // Accepts a JSON boolean or a number. For "like": 1, getBoolean fails and getInt
                // gives 1, so liked becomes true; any other number gives false. A value that is
                // neither throws, and the whole result becomes null.
                if (jsonObject.has("like") && !jsonObject.isNull("like")) {
                    try {
                        user.liked = jsonObject.getBoolean("like");
                    } catch (JSONException e) {
                        user.liked = jsonObject.getInt("like") == 1;
                    }
                }
                // The count comes from num_likes, separately from like.
                user.numLikes = jsonObject.has("num_likes") && !jsonObject.isNull("num_likes") ? jsonObject.getInt("num_likes") : 0;
                user.longitude = jsonObject.has("longitude") && !jsonObject.isNull("longitude") ? jsonObject.getDouble("longitude") : 0.0;
                user.name = jsonObject.has("name") && !jsonObject.isNull("name") ? jsonObject.getString("name") : "";
                user.openingDays = jsonObject.has("opening_days") && !jsonObject.isNull("opening_days") ? jsonObject.getString("opening_days") : "";
                user.openingHours = jsonObject.has("opening_hours") && !jsonObject.isNull("opening_hours") ? jsonObject.getString("opening_hours") : "";
                if (jsonObject.has("password_change_request") && !jsonObject.isNull("password_change_request")) {
                    try {
                        user.passwordChangeRequested = jsonObject.getBoolean("password_change_request");
                    } catch (JSONException e) {
                        user.passwordChangeRequested = jsonObject.getInt("password_change_request") == 1;
                    }
                }
                user.phone = jsonObject.has("phone") && !jsonObject.isNull("phone") ? jsonObject.getString("phone") : "";
                user.text = jsonObject.has("text") && !jsonObject.isNull("text") ? jsonObject.getString("text") : "";
                user.uid = jsonObject.getString("uid");
                user.website = jsonObject.has("website") && !jsonObject.isNull("website") ? jsonObject.getString("website") : "";
                user.youtube = jsonObject.has("youtube") && !jsonObject.isNull("youtube") ? jsonObject.getString("youtube") : "";
            }
        } catch (JSONException e) {
            Log.e(UserProfile.class.getName(), "Unable to parse json data: " + e.toString(), e);
            user = null;
        } catch (ParseException e) {
            Log.e(UserProfile.class.getName(), "Unable to parse json data: " + e.toString(), e);
            user = null;
        }
        return user;
    }

    /**
     * Returns null instead of an empty array when there are no URLs.
     */
    public JSONArray imageUrlsToJson() {
        JSONArray arr = null;
        if (imageUrls != null && !imageUrls.isEmpty()) {
            arr = new JSONArray();
            for (String url : imageUrls) {
                arr.put(url);
            }
        }
        return arr;
    }

    /**
     * Replaces imageUrls with the non-empty strings of arr: ["a","","b"] gives [a, b], and an
     * array with no non-empty strings leaves imageUrls null.
     */
    public void parseImageUrls(JSONArray arr) throws JSONException {
        imageUrls = new ArrayList<String>();
        for (int i = 0; i < arr.length(); i++) {
            String url = arr.getString(i);
            if (url != null && !url.isEmpty()) {
                imageUrls.add(url);
            }
        }
        if (imageUrls.isEmpty()) {
            imageUrls = null;
        }
    }

    /**
     * Writes the profile under the keys fromJson reads; like, num_likes and
     * password_change_request are not written.
     */
    public JSONObject toJson() {
        JSONObject job = new JSONObject();
        JSONArray arr = imageUrlsToJson();
        try {
            // org.json removes a key when put is given null, so null fields are left out of the
            // object instead of being written as JSON null.
            job.put("address", address);
            job.put("category_id", categoryId);
            job.put("city", city);
            job.put("country", country);
            job.put("email", email);
            job.put("facebook", facebook);
            job.put("icon_url", iconUrl);
            job.put("image_url", imageUrl);
            job.put("image_urls", arr);
            job.put("last_modified", lastModified == null ? null : Connector.dateFormat.format(lastModified));
            // org.json rejects a NaN or infinite double with JSONException; that is logged, and
            // the keys after it stay unset.
            job.put("latitude", latitude);
            job.put("longitude", longitude);
            job.put("name", name);
            job.put("opening_days", openingDays);
            job.put("opening_hours", openingHours);
            job.put("phone", phone);
            job.put("text", text);
            job.put("uid", uid);
            job.put("website", website);
            job.put("youtube", youtube);
        } catch (JSONException e) {
            Log.e(UserProfile.class.getName(), "Unable to create json object: " + e.toString(), e);
        }
        return job;
    }

    /**
     * The name is used as the display text and may be null.
     */
    @Override
    public String toString() {
        return name;
    }
}
