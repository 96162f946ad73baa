/*
 * Represents a purchase whose content is a number of slots of one kind: addresses, events, photos
 * or a single video. fromJson checks the top-level keys, sets type and quantity, and then calls
 * setContent, which fills the list for that type and appends to deleted. contentToJson and toJson
 * write the same type-specific fields back out, with the type as a lower-case string that fromJson
 * maps back to ContentType.
 */
package net.melronex.youdive.model2;

import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.melronex.appcore.connector.Connector;

public class PurchasedItem {
    /**
     * Filled only for ADDRESS items, with one entry per slot up to quantity.
     */
    public ArrayList<AddressRecord> addresses;
    public Date createdTime;
    /**
     * Flags are only appended, one for each photo slot.
     */
    public ArrayList<Boolean> deleted = new ArrayList<>(); //photo and video
    public ArrayList<EventRecord> events;
    public ArrayList<String> photoUrls; //photo only
    public Date lastModified;
    /**
     * Number of content slots. setContent creates this many entries for addresses, events and
     * photos, while a video always uses a single object.
     */
    public int quantity;
    public ContentType type;
    public Date validThrough;
    public String videoUrl; //video only
    public String videoImageUrl; //video only
    public String uid;
    public String userUid;

    /**
     * The declaration order sets the ordinals that Offer.compareByType sorts on, so reordering the
     * constants changes the order of offers.
     */
    public enum ContentType {
        ADDRESS,
        EVENT,
        PHOTO,
        VIDEO
    }

    /**
     * Returns null when a checked key is missing, the type string is unknown, or parsing fails.
     * valid_through is also needed: getString throws when it is missing, which yields null.
     * content must be present but may be JSON null.
     */
    public static PurchasedItem fromJson(JSONObject obj) {
        PurchasedItem i = null;

        try {
            if (obj.has("content") && obj.has("created_time") && (obj.has("created_time") && !obj.isNull("created_time")) && (obj.has("last_modified") && !obj.isNull("last_modified")) && (obj.has("quantity") && !obj.isNull("quantity")) && (obj.has("type") && !obj.isNull("type")) && (obj.has("uid") && !obj.isNull("uid")) && (obj.has("user_uid") && !obj.isNull("user_uid"))) {
                i = new PurchasedItem();

                i.createdTime = Connector.dateFormat.parse(obj.getString("created_time"));
                i.lastModified = Connector.dateFormat.parse(obj.getString("last_modified"));
                i.quantity = obj.getInt("quantity");
                i.validThrough = Connector.dateFormat.parse(obj.getString("valid_through"));
                i.uid = obj.getString("uid");
                i.userUid = obj.getString("user_uid");

                // Only these four strings are recognised; any other returns null.
                switch (obj.getString("type")) {
                    case "address":
                        i.type = ContentType.ADDRESS;
                        break;
                    case "event":
                        i.type = ContentType.EVENT;
                        break;
                    case "photo":
                        i.type = ContentType.PHOTO;
                        break;
                    case "video":
                        i.type = ContentType.VIDEO;
                        break;
                    default:
                        return null;
                }

                // Must run after type and quantity are set, because setContent switches on type
                // and loops quantity times. A null content still yields placeholder entries.
                i.setContent(obj.isNull("content") ? null : obj.getJSONArray("content"));
            }
        } catch (JSONException | ParseException e) {
            Log.e(PurchasedItem.class.getName(), "Unable to parse json object: " + e.toString(), e);

            i = null;
        }

        return i;
    }

    /**
     * Writes exactly quantity entries for addresses, events and photos and pads missing ones: null
     * for an absent record, and a photo object without image_url for an absent URL. A video always
     * yields one object. A JSON error makes the method return null.
     */
    public JSONArray contentToJson() {
        JSONArray cont = new JSONArray();

        try {
            switch (type) {
                case ADDRESS:
                    AddressRecord r;

                    for (int i = 0; i < quantity; ++i) {
                        r = addresses != null && addresses.size() > i ? addresses.get(i) : null;
                        cont.put(r != null ? r.toJson() : null);
                    }
                    break;

                case EVENT:
                    EventRecord e;

                    for (int i = 0; i < quantity; ++i) {
                        e = events != null && events.size() > i ? events.get(i) : null;
                        cont.put(e != null ? e.toJson() : null);
                    }
                    break;

                case PHOTO:
                    String photoUrl;
                    JSONObject obj;

                    for (int i = 0; i < quantity; ++i) {
                        photoUrl = photoUrls != null && photoUrls.size() > i ? photoUrls.get(i) : null;
                        obj = new JSONObject();

                        obj.put("image_url", photoUrl);

                        // The size is checked first because deleted may hold fewer flags than
                        // there are slots. Only true flags are written, so a false flag leaves the
                        // key out.
                        if (deleted.size() > i && deleted.get(i)) {
                            obj.put("deleted", true);
                        }

                        cont.put(obj);
                    }
                    break;

                case VIDEO:
                    obj = new JSONObject();

                    obj.put("video_url", videoUrl);
                    obj.put("image_url", videoImageUrl);

                    // A video reads only the first flag, matching the single flag setContent
                    // appends for VIDEO.
                    if (deleted.size() > 0 && deleted.get(0)) {
                        obj.put("deleted", true);
                    }

                    cont.put(obj);
                    break;
            }
        } catch (JSONException e) {
            Log.e(PurchasedItem.class.getName(), "Unable to encode extra content: " + e.toString(), e);

            cont = null;
        }

        return cont;
    }

    /**
     * Requires type to be set, because it switches on it. For every type except VIDEO, quantity
     * gives the number of entries built, and each call starts a fresh list for that type.
     */
    public void setContent(JSONArray content) {
        int i;
        JSONObject obj;
        boolean deletedFlag;

        switch (type) {
            case ADDRESS:
                addresses = new ArrayList<>();
                type = ContentType.ADDRESS;

                // With quantity 3 and a content array of length 1, slots 1 and 2 get empty
                // records.
                for (i = 0; i < quantity; ++i) {
                    if (content != null && i < content.length()) {
                        try {
                            // A slot that is not a JSON object, including a JSON null, makes
                            // getJSONObject throw. An empty AddressRecord is then stored, so the
                            // list still has quantity entries.
                            addresses.add(AddressRecord.fromJson(content.getJSONObject(i)));
                        } catch (JSONException e) {
                            addresses.add(new AddressRecord());
                        }
                    } else {
                        addresses.add(new AddressRecord());
                    }
                }
                break;

            case EVENT:
                events = new ArrayList<>();
                type = ContentType.EVENT;

                for (i = 0; i < quantity; ++i) {
                    if (content != null && i < content.length()) {
                        try {
                            events.add(EventRecord.fromJson(content.getJSONObject(i)));
                        } catch (JSONException e) {
                            events.add(new EventRecord());
                        }
                    } else {
                        events.add(new EventRecord());
                    }
                }
                break;

            case PHOTO:
                photoUrls = new ArrayList<>();
                type = ContentType.PHOTO;

                for (i = 0; i < quantity; ++i) {
                    // A JSON null slot is treated like a missing one: the URL is null and the flag
                    // false.
                    if (content != null && i < content.length() && !content.isNull(i)) {
                        try {
                            obj = content.getJSONObject(i);

                            // isNull is also true for a missing key, so an object without
                            // image_url stores a null URL.
                            photoUrls.add(obj.isNull("image_url") ? null : obj.getString("image_url"));
                        } catch (JSONException e) {
                            photoUrls.add(null);
                        }

                        // deleted may be a boolean or a number, and only 1 counts as true. A
                        // missing key, or a slot that is not an object, falls through both reads
                        // to false. Example: quantity 3 with content [{"image_url":"a"}, null]
                        // gives URLs a, null, null and flags false, false, false.
                        try {
                            deletedFlag = content.getJSONObject(i).getBoolean("deleted");
                        } catch (JSONException e) {
                            try {
                                deletedFlag = content.getJSONObject(i).getInt("deleted") == 1;
                            } catch (JSONException ex) {
                                deletedFlag = false;
                            }
                        }

                        deleted.add(deletedFlag);
                    } else {
                        photoUrls.add(null);
                        deleted.add(false);
                    }
                }
                break;

            case VIDEO:
                type = ContentType.VIDEO;

                try {
                    // Only a content array of exactly one non-null object is used. An empty or
                    // longer array, or a non-object element, leaves both URLs null and the flag
                    // false.
                    obj = content != null && content.length() == 1 && !content.isNull(0) && (content.get(0) instanceof JSONObject) ? content.getJSONObject(0) : null;

                    videoUrl = obj != null && obj.has("video_url") && !obj.isNull("video_url") ? obj.getString("video_url") : null;
                    videoImageUrl = obj != null && obj.has("image_url") && !obj.isNull("image_url") ? obj.getString("image_url") : null;

                    try {
                        deletedFlag = obj != null && obj.has("deleted") && obj.getBoolean("deleted");
                    } catch (JSONException e) {
                        try {
                            deletedFlag = obj != null && obj.has("deleted") && obj.getInt("deleted") == 1;
                        } catch (JSONException ex) {
                            deletedFlag = false;
                        }
                    }

                    deleted.add(deletedFlag);
                } catch (JSONException e) {
                    Log.e(PurchasedItem.class.getName(), "Unable to get video url: " + e.toString(), e);
                }
                break;
        }
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("created_time", Connector.dateFormat.format(createdTime));
            obj.put("last_modified", Connector.dateFormat.format(lastModified));
            obj.put("quantity", quantity);
            obj.put("valid_through", Connector.dateFormat.format(validThrough));
            obj.put("uid", uid);
            obj.put("user_uid", userUid);
            // Locale.ENGLISH keeps the lower-casing stable; in a Turkish locale VIDEO would turn
            // into a string with a dotless i, which fromJson rejects.
            obj.put("type", type.toString().toLowerCase(Locale.ENGLISH));
            // If contentToJson returns null, put drops the content key, and fromJson then rejects
            // the result because it requires that key.
            obj.put("content", contentToJson());
        } catch (JSONException e) {
            Log.e(PurchasedItem.class.getName(), "Unable to create json object: " + e.toString(), e);

            obj = null;
        }

        return obj;
    }
}
