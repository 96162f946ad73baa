/*
 * Holds an event with its dates, publication state and display text, converted from and to JSON
 * with Connector.dateFormat. compareTo delegates to compareByStart, so sorting a list puts
 * unpublished events first and then orders each group by start date.
 */
package net.melronex.youdive.model2;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import net.melronex.appcore.connector.Connector;

public class EventRecord implements Comparable {
    public Date endDate;
    public String imageUrl;
    public Date lastModified;
    public boolean published;
    public Date publishDate;
    public Date startDate;
    public String text;
    public String title;

    /**
     * Every key is optional, and absent or null ones leave the field null. Keys are read in a
     * fixed order, so a failure on end_date, for example, is logged and leaves every later field
     * unset, with published false.
     */
    public static EventRecord fromJson(JSONObject obj) {
        EventRecord e = new EventRecord();

        try {
            e.endDate = obj.has("end_date") && !obj.isNull("end_date") ? Connector.dateFormat.parse(obj.getString("end_date")) : null;
            e.publishDate = obj.has("publish_date") && !obj.isNull("publish_date") ? Connector.dateFormat.parse(obj.getString("publish_date")) : null;
            e.startDate = obj.has("start_date") && !obj.isNull("start_date") ? Connector.dateFormat.parse(obj.getString("start_date")) : null;
            e.lastModified = obj.has("last_modified") && !obj.isNull("last_modified") ? Connector.dateFormat.parse(obj.getString("last_modified")) : null;
            e.imageUrl = obj.has("image_url") && !obj.isNull("image_url") ? obj.getString("image_url") : null;
            e.text = obj.has("text") && !obj.isNull("text") ? obj.getString("text") : null;
            e.title = obj.has("title") && !obj.isNull("title") ? obj.getString("title") : null;

            // published may arrive as a JSON boolean or a number. getBoolean fails on a number, so
            // the fallback reads an int and counts only 1 as true; for example, 2 gives false. If
            // that read also fails, the outer catch logs it.
            if (obj.has("published") && !obj.isNull("published")) {
                try {
                    e.published = obj.getBoolean("published");
                } catch (JSONException ex) {
                    e.published = obj.getInt("published") == 1 ? true : false;
                }
            }
            else {
                e.published = false;
            }
        } catch (JSONException | ParseException ex) {
            Log.e(EventRecord.class.getName(), "Unable to parse event: " + ex.toString(), ex);
        }

        return e;
    }

    /**
     * Unpublished events sort before published ones. Within the same group they sort by startDate
     * ascending, events without one last.
     */
    public int compareByStart(EventRecord other) {
        if (other == null || (published && !other.published)) {
            return 1;
        } else if (!published && other.published) {
            return -1;
        } else if (startDate == null || other.startDate == null) {
            // Worked cases: both start dates null gives 0, only this one null gives 1, and only
            // the other null gives -1.
            return startDate == other.startDate ? 0 : startDate == null ? 1 : -1;
        } else {
            return startDate.compareTo(other.startDate);
        }
    }

    /**
     * published is written as a JSON boolean, the form fromJson tries first. Null dates and null
     * strings drop their keys.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("end_date", endDate != null ? Connector.dateFormat.format(endDate) : null);
            obj.put("publish_date", publishDate != null ? Connector.dateFormat.format(publishDate) : null);
            obj.put("start_date", startDate != null ? Connector.dateFormat.format(startDate) : null);
            obj.put("published", published);
            obj.put("image_url", imageUrl);
            obj.put("text", text);
            obj.put("title", title);
        } catch (JSONException e) {
            Log.e(EventRecord.class.getName(), "Unable to generate json representation: " + e.toString(), e);
            // On failure this method returns null rather than a partial object, so callers must
            // check for null.
            obj = null;
        }

        return obj;
    }

    @Override
    public int compareTo(Object o) {
        return compareByStart((EventRecord)o);
    }
}
