/*
 * Keeps a local SQLite copy of categories, user profiles and their purchased extras, and maps rows
 * to and from the model objects. One shared instance comes from getInstance, and every method
 * opens the database through the SQLiteOpenHelper getters, which create the three tables on first
 * use via onCreate. The save methods upsert the given records by uid and then delete the listed
 * uids. The get and search methods read rows back in the column order the save methods write.
 * Dates are stored as epoch milliseconds, booleans as 1 or 0, and image URL lists and extra
 * content as JSON array text.
 */
package net.melronex.youdive.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.AddressRecord;
import net.melronex.youdive.model2.PoiRecord;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Log tag used when extra content fails to parse.
     */
    public static final String TAG = DatabaseHelper.class.getName();

    /**
     * Lazily created shared instance; deleteLocalDatabase clears it, so the next getInstance
     * builds a new helper.
     */
    private static DatabaseHelper instance;

    /**
     * Context captured on the first getInstance; later calls with other contexts do not replace
     * it. Used to delete the database file and to clear the sync cache on schema changes.
     */
    private Context context;

    private DatabaseHelper(final Context context) {
        // When an existing file has a schema version other than 15, SQLiteOpenHelper calls
        // onUpgrade or onDowngrade, and both wipe and rebuild every table.
        super(context, "youdive.db", null, 15);
    }

    /**
     * Only the first call creates the helper, so the context passed then is the one kept for the
     * life of the instance.
     */
    public static DatabaseHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
            instance.context = context;
        }
        return instance;
    }

    /**
     * Reads every category into a map keyed by uid.
     */
    public TreeMap<String, PoiRecord> getCategories() {
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder query = new StringBuilder("SELECT uid,last_modified,icon_url,image_url,is_shown,name,sorting_id FROM category ORDER BY sorting_id ASC");
        Cursor cur = db.rawQuery(query.toString(), null);
        // TreeMap orders its entries by uid string, so the ORDER BY sorting_id above does not
        // decide the map's iteration order; each record keeps its sortingId instead.
        TreeMap<String, PoiRecord> map = new TreeMap<String, PoiRecord>();
        if (cur.moveToFirst()) {
            do {
                PoiRecord rec = new PoiRecord();
                rec.uid = cur.getString(0);
                rec.lastModified = new Date(cur.getLong(1));
                rec.iconUrl = cur.getString(2);
                rec.imageUrl = cur.getString(3);
                // Any nonzero is_shown counts as shown.
                rec.shown = cur.getInt(4) != 0;
                rec.name = cur.getString(5);
                rec.sortingId = cur.getInt(6);
                // uid is the primary key, so each uid appears once and no entry is overwritten.
                map.put(rec.uid, rec);
            } while (cur.moveToNext());
        }
        cur.close();
        return map;
    }

    /**
     * Returns the profile with the given uid, or null when no row matches; uid is the primary key,
     * so at most one row comes back.
     */
    public UserProfile getUserByUid(final String uid) {
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sql = new StringBuilder("SELECT p.address,p.category_id,p.city,p.country,p.email,p.facebook,p.icon_url,p.image_url,p.image_urls,p.last_modified,p.latitude,p.like,p.likes,p.longitude,p.name,p.opening_days,p.opening_hours,p.phone,p.text,p.uid,p.website,p.youtube FROM user p ");
        sql.append("WHERE p.uid=?");
        // String.valueOf turns a null uid into the text "null", which is then matched like any
        // other uid.
        Cursor cur = db.rawQuery(sql.toString(), new String[] { String.valueOf(uid) });
        UserProfile record = null;
        if (cur.moveToFirst()) {
            record = new UserProfile();
            record.address = cur.getString(0);
            record.categoryId = cur.getString(1);
            record.city = cur.getString(2);
            record.country = cur.getString(3);
            record.email = cur.getString(4);
            record.facebook = cur.getString(5);
            record.iconUrl = cur.getString(6);
            record.imageUrl = cur.getString(7);
            // image_urls holds the JSON array text written by saveUsers; an empty string or
            // unparsable text leaves imageUrls unset, and the profile is still returned.
            String arr = cur.getString(8);
            if (arr != null && !arr.isEmpty()) {
                try {
                    record.parseImageUrls(new JSONArray(arr));
                } catch (JSONException e) {
                    // ignore
                }
            }
            record.lastModified = new Date(cur.getLong(9));
            record.latitude = cur.getDouble(10);
            // saveUsers writes 1 for liked and 0 otherwise, so only exactly 1 reads back as liked.
            record.liked = cur.getInt(11) == 1;
            record.numLikes = cur.getInt(12);
            record.longitude = cur.getDouble(13);
            record.name = cur.getString(14);
            record.openingDays = cur.getString(15);
            record.openingHours = cur.getString(16);
            record.phone = cur.getString(17);
            record.text = cur.getString(18);
            record.uid = cur.getString(19);
            record.website = cur.getString(20);
            record.youtube = cur.getString(21);
        }
        cur.close();
        return record;
    }

    /**
     * Upserts each category in newArr, then deletes the rows whose uid is in delArr; delArr may be
     * null or empty to skip deletion.
     */
    public void saveCategories(ArrayList<PoiRecord> newArr, ArrayList<String> delArr) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = null;
        StringBuilder sql = null;
        for (PoiRecord category : newArr) {
            args = new String[7];
            args[0] = category.iconUrl;
            args[1] = category.imageUrl;
            args[2] = category.shown ? "1" : "0";
            // lastModified must be non-null; it is stored as epoch milliseconds and read back with
            // getLong.
            args[3] = String.valueOf(category.lastModified.getTime());
            args[4] = category.name;
            args[5] = String.valueOf(category.sortingId);
            args[6] = category.uid;
            // Because uid is the primary key, INSERT OR REPLACE overwrites an existing category
            // with the same uid instead of failing.
            db.execSQL("INSERT OR REPLACE INTO category (icon_url,image_url,is_shown,last_modified,name,sorting_id,uid) VALUES (?,?,?,?,?,?,?)", args);
        }
        if (delArr != null && delArr.size() > 0) {
            // Builds one uid=? test per uid, joined by OR: for two uids the statement is DELETE
            // FROM category WHERE uid=? OR uid=?, with both uids bound in order.
            sql = new StringBuilder("DELETE FROM category WHERE ");
            args = new String[delArr.size()];
            for (int i = 0; i < delArr.size(); i++) {
                sql.append(i == 0 ? "" : " OR ");
                sql.append("uid=?");
                args[i] = delArr.get(i);
            }
            db.execSQL(sql.toString(), args);
        }
    }

    /**
     * Reads all extras in descending uid string order, and skips any row whose content is not a
     * valid JSON array, logging the error.
     */
    public ArrayList<PurchasedItem> getExtras() {
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sql = new StringBuilder("SELECT uid,last_modified,created_time,content,quantity,type,user_uid,valid_through FROM extra ORDER BY uid DESC");
        Cursor cur = db.rawQuery(sql.toString(), null);
        ArrayList<PurchasedItem> list = new ArrayList<PurchasedItem>();
        if (cur.moveToFirst()) {
            do {
                try {
                    PurchasedItem extra = new PurchasedItem();
                    extra.uid = cur.getString(0);
                    extra.lastModified = new Date(cur.getLong(1));
                    extra.createdTime = new Date(cur.getLong(2));
                    String arr = cur.getString(3);
                    extra.quantity = cur.getInt(4);
                    String type = cur.getString(5);
                    // Maps the lowercase type text written by saveExtras back to the enum; a value
                    // matching none of the four is not assigned by this method.
                    if (type.compareTo("address") == 0) {
                        extra.type = PurchasedItem.ContentType.ADDRESS;
                    } else if (type.compareTo("event") == 0) {
                        extra.type = PurchasedItem.ContentType.EVENT;
                    } else if (type.compareTo("photo") == 0) {
                        extra.type = PurchasedItem.ContentType.PHOTO;
                    } else if (type.compareTo("video") == 0) {
                        extra.type = PurchasedItem.ContentType.VIDEO;
                    }
                    // A NULL content column passes null to setContent instead of parsing.
                    extra.setContent(arr != null ? new JSONArray(arr) : null);
                    extra.userUid = cur.getString(6);
                    extra.validThrough = new Date(cur.getLong(7));
                    list.add(extra);
                } catch (JSONException e) {
                    Log.e(TAG, "Unable to parse json content: " + e.toString(), e);
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return list;
    }

    /**
     * With a null searchText, returns every profile ordered by name. Otherwise it splits the text
     * into words and returns each profile whose name, text, or the content of one of its event
     * extras contains any of the words.
     */
    public ArrayList<UserProfile> searchUsers(final String searchText) {
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder query = null;
        ArrayList<String> args = new ArrayList<String>();
        if (searchText == null) {
            query = new StringBuilder("SELECT p.address,p.category_id,p.city,p.country,p.email,p.facebook,p.icon_url,p.image_url,p.image_urls,p.last_modified,p.latitude,p.like,p.likes,p.longitude,p.name,p.opening_days,p.opening_hours,p.phone,p.text,p.uid,p.website,p.youtube FROM user p ORDER BY p.name ASC");
        } else {
            // Dots and commas become spaces, and runs of spaces separate words: "Reef, Bay." gives
            // Reef and Bay. Blank text yields a single empty word, whose pattern %% matches every
            // non-null name.
            String[] parts = searchText.replaceAll("[.,]", " ").trim().split(" +");
            // The LEFT JOIN yields one row per extra of a profile, so DISTINCT collapses them back
            // to one row per profile; profiles with no extras still appear.
            query = new StringBuilder("SELECT DISTINCT p.address,p.category_id,p.city,p.country,p.email,p.facebook,p.icon_url,p.image_url,p.image_urls,p.last_modified,p.latitude,p.like,p.likes,p.longitude,p.name,p.opening_days,p.opening_hours,p.phone,p.text,p.uid,p.website,p.youtube FROM user p LEFT JOIN extra e ON e.user_uid=p.uid ");
            // every word matches the name, the text or the content of an event
            for (int i = 0; i < parts.length; i++) {
                // When more words follow, the first word opens the WHERE with an extra parenthesis
                // and the last word closes it, so all the OR-joined groups sit in one bracket; a
                // single word gets one unnested group.
                if (i == 0) {
                    if (i < parts.length - 1) {
                        query.append(" WHERE ((p.name LIKE ? OR p.text LIKE ? OR (e.type == 'event' AND e.content LIKE ?))");
                    } else {
                        query.append(" WHERE (p.name LIKE ? OR p.text LIKE ? OR (e.type == 'event' AND e.content LIKE ?))");
                    }
                } else {
                    if (i < parts.length - 1) {
                        query.append(" OR (p.name LIKE ? OR p.text LIKE ? OR (e.type == 'event' AND e.content LIKE ?))");
                    } else {
                        query.append(" OR (p.name LIKE ? OR p.text LIKE ? OR (e.type == 'event' AND e.content LIKE ?)))");
                    }
                }
                // Each word binds the same %word% pattern three times, once per LIKE in its group,
                // which keeps args aligned with the placeholders.
                String pattern = "%" + parts[i] + "%";
                args.add(pattern);
                args.add(pattern);
                args.add(pattern);
            }
            query.append(" ORDER BY p.name ASC");
        }
        Cursor cur = db.rawQuery(query.toString(), args.toArray(new String[0]));
        ArrayList<UserProfile> list = new ArrayList<UserProfile>();
        if (cur.moveToFirst()) {
            do {
                UserProfile record = new UserProfile();
                record.address = cur.getString(0);
                record.categoryId = cur.getString(1);
                record.city = cur.getString(2);
                record.country = cur.getString(3);
                record.email = cur.getString(4);
                record.facebook = cur.getString(5);
                record.iconUrl = cur.getString(6);
                record.imageUrl = cur.getString(7);
                String arr = cur.getString(8);
                if (arr != null && !arr.isEmpty()) {
                    try {
                        record.parseImageUrls(new JSONArray(arr));
                    } catch (JSONException e) {
                        // ignore
                    }
                }
                record.lastModified = new Date(cur.getLong(9));
                record.latitude = cur.getDouble(10);
                record.liked = cur.getInt(11) == 1;
                record.numLikes = cur.getInt(12);
                record.longitude = cur.getDouble(13);
                record.name = cur.getString(14);
                record.openingDays = cur.getString(15);
                record.openingHours = cur.getString(16);
                record.phone = cur.getString(17);
                record.text = cur.getString(18);
                record.uid = cur.getString(19);
                record.website = cur.getString(20);
                record.youtube = cur.getString(21);
                // Search results also carry one location built from the profile's own address and
                // coordinates, which getUserByUid does not add.
                AddressRecord loc = new AddressRecord();
                loc.latitude = record.latitude;
                loc.longitude = record.longitude;
                loc.address = record.address;
                loc.city = record.city;
                loc.country = record.country;
                record.locations.add(loc);
                list.add(record);
            } while (cur.moveToNext());
        }
        cur.close();
        return list;
    }

    /**
     * Upserts each extra, then deletes the listed uids, in the same way as saveCategories.
     */
    public void saveExtras(ArrayList<PurchasedItem> newArr, ArrayList<String> delArr) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = null;
        StringBuilder sql = null;
        JSONArray arr;
        for (PurchasedItem extra : newArr) {
            args = new String[8];
            // Content is stored as JSON array text, or as NULL when contentToJson returns null.
            arr = extra.contentToJson();
            args[0] = extra.uid;
            args[1] = String.valueOf(extra.lastModified.getTime());
            args[2] = String.valueOf(extra.createdTime.getTime());
            args[3] = arr == null ? null : arr.toString();
            args[4] = String.valueOf(extra.quantity);
            // Lowercasing the enum name with a fixed English locale gives the exact strings
            // getExtras compares against, whatever the device locale: ADDRESS becomes address.
            args[5] = extra.type.toString().toLowerCase(Locale.ENGLISH);
            args[6] = extra.userUid;
            args[7] = String.valueOf(extra.validThrough.getTime());
            db.execSQL("INSERT OR REPLACE INTO extra (uid,last_modified,created_time,content,quantity,type,user_uid,valid_through) VALUES (?,?,?,?,?,?,?,?)", args);
        }
        if (delArr != null && delArr.size() > 0) {
            sql = new StringBuilder("DELETE FROM extra WHERE ");
            args = new String[delArr.size()];
            for (int i = 0; i < delArr.size(); i++) {
                sql.append(i == 0 ? "" : " OR ");
                sql.append("uid=?");
                args[i] = delArr.get(i);
            }
            db.execSQL(sql.toString(), args);
        }
    }

    /**
     * Deletes the database file and drops the shared instance, so the next getInstance creates a
     * new helper, which recreates the tables on first open.
     */
    public void deleteLocalDatabase() {
        context.deleteDatabase("youdive.db");
        instance = null;
    }

    /**
     * Upserts profiles and deletes the listed uids; the 22 arguments are filled in the exact order
     * of the column list in the INSERT below.
     */
    public void saveUsers(ArrayList<UserProfile> newArr, ArrayList<String> delArr) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = null;
        StringBuilder sql = null;
        for (UserProfile user : newArr) {
            args = new String[22];
            JSONArray arr = user.imageUrlsToJson();
            args[0] = user.address;
            args[1] = user.categoryId;
            args[2] = user.city;
            args[3] = user.country;
            args[4] = user.email;
            args[5] = user.facebook;
            args[6] = user.iconUrl;
            args[7] = user.imageUrl;
            // A null or empty imageUrls list binds NULL. image_urls is NOT NULL DEFAULT '', and
            // SQLite's REPLACE conflict handling substitutes that default, so the column ends up
            // empty and getUserByUid skips parsing it.
            args[8] = arr == null ? null : arr.toString();
            args[9] = String.valueOf(user.lastModified.getTime());
            // Coordinates are stored as their Java decimal text and read back with getDouble.
            args[10] = String.valueOf(user.latitude);
            args[11] = String.valueOf(user.liked ? 1 : 0);
            args[12] = String.valueOf(user.numLikes);
            args[13] = String.valueOf(user.longitude);
            args[14] = user.name;
            args[15] = user.openingDays;
            args[16] = user.openingHours;
            args[17] = user.phone;
            args[18] = user.text;
            args[19] = user.uid;
            args[20] = user.website;
            args[21] = user.youtube;
            db.execSQL("INSERT OR REPLACE INTO user (address,category_id,city,country,email,facebook,icon_url,image_url,image_urls,last_modified,latitude,like,likes,longitude,name,opening_days,opening_hours,phone,text,uid,website,youtube) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", args);
        }
        if (delArr != null && delArr.size() > 0) {
            sql = new StringBuilder("DELETE FROM user WHERE ");
            args = new String[delArr.size()];
            for (int i = 0; i < delArr.size(); i++) {
                sql.append(i == 0 ? "" : " OR ");
                sql.append("uid=?");
                args[i] = delArr.get(i);
            }
            db.execSQL(sql.toString(), args);
        }
    }

    /**
     * Creates the three tables, each keyed by uid, which the INSERT OR REPLACE upserts rely on; IF
     * NOT EXISTS makes repeated calls harmless.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS category (" + "\tuid VARCHAR(64) NOT NULL," + "\tlast_modified TIMESTAMP," + "\ticon_url VARCHAR(256) NOT NULL DEFAULT ''," + "\timage_url VARCHAR(256) NOT NULL DEFAULT ''," + "\tis_shown INT DEFAULT 0," + "\tname VARCHAR(256) NOT NULL DEFAULT ''," + "\tsorting_id INT DEFAULT 0," + "\tPRIMARY KEY (uid));");
        db.execSQL("CREATE TABLE IF NOT EXISTS user (" + "\tuid VARCHAR(64) NOT NULL," + "\tlast_modified TIMESTAMP," + "\taddress TEXT," + "category_id VARCHAR(64)," + "city VARCHAR (256) DEFAULT ''," + "\tcountry VARCHAR (256) DEFAULT ''," + "\temail VARCHAR (256) DEFAULT ''," + "\tfacebook VARCHAR (256) DEFAULT ''," + "\ticon_url VARCHAR(256) NOT NULL DEFAULT ''," + "\timage_url VARCHAR(256) NOT NULL DEFAULT ''," + "image_urls VARCHAR(2048) NOT NULL DEFAULT ''," + "\tlatitude DOUBLE," + "\tlike INT," + "\tlikes INT," + "\tlongitude DOUBLE," + "\tname VARCHAR (256) DEFAULT ''," + "\topening_days TEXT," + "\topening_hours TEXT," + "\tphone VARCHAR (256) DEFAULT ''," + "\ttext TEXT," + "\twebsite VARCHAR (256) DEFAULT ''," + "\tyoutube VARCHAR (256) DEFAULT ''," + "\tPRIMARY KEY (uid));");
        // user_uid links an extra to its profile and is the column searchUsers joins on.
        db.execSQL("CREATE TABLE IF NOT EXISTS extra (" + "\tuid VARCHAR(64) NOT NULL," + "\tlast_modified TIMESTAMP," + "\tcreated_time TIMESTAMP," + "\tcontent TEXT," + "\tquantity INT," + "\ttype VARCHAR(256) NOT NULL DEFAULT ''," + "\tuser_uid VARCHAR(256) NOT NULL DEFAULT ''," + "\tvalid_through TIMESTAMP," + "\tPRIMARY KEY (uid));");
    }

    /**
     * A downgrade is handled like an upgrade: all tables are dropped and recreated.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
        ServerSync.getInstance().clearCache(context);
    }

    /**
     * Every version change discards all local rows instead of migrating them, and clears
     * ServerSync's cache as well.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + "category" + ";");
        db.execSQL("DROP TABLE IF EXISTS " + "extra" + ";");
        db.execSQL("DROP TABLE IF EXISTS " + "user" + ";");
        // The cache is cleared before the tables are recreated, inside the same open call.
        ServerSync.getInstance().clearCache(context);
        onCreate(db);
    }
}
