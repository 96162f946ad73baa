/*
 * Describes a priced offer parsed from JSON. compareTo orders offers by content type and then by
 * rank, both descending.
 */
package net.melronex.youdive.model2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Offer implements Comparable {
    public int price;
    public int rank;
    public String title;
    public PurchasedItem.ContentType type;
    public String uid;
    public String validity;

    /**
     * price, title, uid, validity and type are required; if any is missing, the exception is
     * logged and null is returned. An unknown type string leaves type null, and rank is never
     * read, so it stays 0.
     */
    public static Offer fromJson(JSONObject obj) {
        Offer o = null;

        try {
            o = new Offer();

            o.price = obj.getInt("price");
            o.title = obj.getString("title");
            o.uid = obj.getString("uid");
            o.validity = obj.getString("validity");

            switch (obj.getString("type")) {
                case "address":
                    o.type = PurchasedItem.ContentType.ADDRESS;
                    break;
                case "event":
                    o.type = PurchasedItem.ContentType.EVENT;
                    break;
                case "photo":
                    o.type = PurchasedItem.ContentType.PHOTO;
                    break;
                case "video":
                    o.type = PurchasedItem.ContentType.VIDEO;
                    break;
            }
        } catch (JSONException e) {
            Log.d(Offer.class.getName(), "Unable to parse offer: " + e.toString(), e);

            o = null;
        }

        return o;
    }

    /**
     * Subtracting this ordinal from the other's puts higher ordinals first. For example, this
     * ADDRESS (0) against a VIDEO (3) gives 3, so the video offer sorts ahead. Both types must be
     * non-null.
     */
    public int compareByType(Offer other) {
        int result = other.type.ordinal() - type.ordinal();

        return result == 0 ? other.rank - rank : result;
    }

    @Override
    public int compareTo(Object o) {
        return compareByType((Offer)o);
    }
}
