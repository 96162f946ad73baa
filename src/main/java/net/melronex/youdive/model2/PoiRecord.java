/*
 * Holds a named item with icon and image URLs, read from JSON. fromJson never sets the bitmap,
 * icon or iconError fields. compareTo sorts records by sortingId, ascending.
 */
package net.melronex.youdive.model2;

import android.graphics.Bitmap;
import android.util.Log;

import com.mapbox.mapboxsdk.annotations.Icon;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import net.melronex.appcore.connector.Connector;

public class PoiRecord implements Comparable {
    public Bitmap bitmap;
    public String iconError;
    public String iconUrl;
    public String imageUrl;
    public Icon icon;
    public Date lastModified;
    public String name;
    public boolean shown;
    public int sortingId;
    public String uid;

    /**
     * icon_url, image_url, last_modified, name and uid must all be present and non-null; otherwise
     * an empty record with shown false and sortingId 0 is returned. A failure partway through is
     * logged and the partial record is returned.
     */
    public static PoiRecord fromJson(JSONObject obj) {
        PoiRecord category = new PoiRecord();

        try {
            if ((obj.has("icon_url") && !obj.isNull("icon_url")) && (obj.has("image_url") && !obj.isNull("image_url")) && (obj.has("last_modified") && !obj.isNull("last_modified")) && (obj.has("name") && !obj.isNull("name")) && (obj.has("uid") && !obj.isNull("uid"))) {
                category.iconUrl = obj.getString("icon_url");
                category.imageUrl = obj.getString("image_url");

                try {
                    // is_shown may be a JSON boolean or a number. When getBoolean rejects a
                    // number, the fallback treats any non-zero int as true, so 2 gives true.
                    category.shown = obj.has("is_shown") && !obj.isNull("is_shown") ? obj.getBoolean("is_shown") : false;
                } catch (JSONException e) {
                    category.shown = obj.has("is_shown") && !obj.isNull("is_shown") && obj.getInt("is_shown") != 0;
                }

                category.lastModified = Connector.dateFormat.parse(obj.getString("last_modified"));
                category.name = obj.getString("name");
                category.sortingId = obj.has("sorting_id") && !obj.isNull("sorting_id") ? obj.getInt("sorting_id") : 0;
                category.uid = obj.getString("uid");
            }
        } catch (JSONException | ParseException e) {
            Log.e(PoiRecord.class.getName(), "Unable to parse address record: " + e.toString(), e);
        }

        return category;
    }

    public int compareBySortingId(PoiRecord other) {
        // Sorts ascending by sortingId: 3 against 7 gives -4, so 3 sorts first. Records without
        // sorting_id all share 0.
        return sortingId - other.sortingId;
    }

    @Override
    public int compareTo(Object o) {
        return compareBySortingId((PoiRecord)o);
    }
}
