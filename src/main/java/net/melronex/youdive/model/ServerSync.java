/*
 * Keeps the app's local dive-map data in step with a remote gateway and holds the in-memory state
 * built from it. A sync request fetches categories, users, purchased extras and the workshop, and
 * writes them to the local database through DatabaseHelper. prepareDatabase then rebuilds the
 * shared fields from that database: the current user, categories with scaled icons, and users with
 * their extras and map locations. Account actions, likes and form requests post to the same
 * gateway, reading credentials from the "user" preferences. Page edits are posted first, their
 * local media is then uploaded chunk by chunk, and an incremental sync follows.
 */
package net.melronex.youdive.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.melronex.appcore.connector.Connector;
import net.melronex.youdive.R;
import net.melronex.youdive.db.DatabaseHelper;
import net.melronex.youdive.model2.ActivityRecord;
import net.melronex.youdive.model2.AddressRecord;
import net.melronex.youdive.model2.Booking;
import net.melronex.youdive.model2.BookingRecord;
import net.melronex.youdive.model2.ContactRequest;
import net.melronex.youdive.model2.EventRecord;
import net.melronex.youdive.model2.Offer;
import net.melronex.youdive.model2.PoiRecord;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.model2.Workshop;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSync {
    /**
     * Result channel for the asynchronous methods here. On success errMessage is usually null and
     * response carries the value. A null response usually marks a failed request or an unparsable
     * reply.
     */
    public interface Callback<T> {
        void onResult(String errMessage, T response);
    }
    /**
     * Outcome of prepareDatabase: DB_RESET when a language change wiped the cache, DB_OK once
     * memory has been rebuilt from the database.
     */
    public enum DbStatus {
        DB_OK,
        DB_RESET
    }
    /**
     * Created lazily by getInstance; every public field below is shared by all callers through
     * this one object.
     */
    private static ServerSync instance = null;
    /**
     * Logged-in user. It is replaced by login, by sync when the server returns this uid, and by
     * prepareDatabase from the stored uid. logout sets it to null.
     */
    public UserProfile currentUser;
    public UserProfile guestUser;
    /**
     * Set to true after a successful like and once every upload chunk has been sent, just before
     * the follow-up sync.
     */
    public boolean changed;
    /**
     * Categories keyed by uid, since sync looks them up with item.uid. Each record's bitmap is
     * filled in by prepareDatabase.
     */
    public TreeMap<String, PoiRecord> categories;
    public ArrayList<UserProfile> users;
    /**
     * Maps each user uid to its position in users. Both are rebuilt together in prepareDatabase so
     * the positions stay valid.
     */
    public HashMap<String, Integer> userIndex;
    /**
     * Map marker set by sync from the connector's cache and scaled to the same pixel width as
     * category icons.
     */
    public Bitmap marker;
    /**
     * Last workshop returned by sync; it is left unchanged when a reply carries none.
     */
    public Workshop workshop;
    /**
     * Sorted offers from the last successful getExtraOffers call.
     */
    public ArrayList<Offer> extraOffers;
    /**
     * Icon and marker width in density-independent pixels, converted to pixels by multiplying by
     * the display density, e.g. 32 × 2.0 = 64.
     */
    public int markerDp = 32;

    private ServerSync() {
    }

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static ServerSync getInstance() {
        if (instance == null) {
            instance = new ServerSync();
        }
        return instance;
    }

    public int lastIndex = -1;

    /**
     * Runs on a new thread and calls callback from that thread. It rebuilds all in-memory state
     * from the local database, then blocks until every category icon has either been decoded or
     * has failed.
     */
    public void prepareDatabase(final Context context, final Callback<DbStatus> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = context.getSharedPreferences("database", Context.MODE_PRIVATE);
                String locale = settings.getString("locale", "");
                String currentLocale = Locale.getDefault().getLanguage();
                // An empty stored locale (first run, or after clearCache) skips this check.
                // Otherwise a language that differs from the one saved by the last sync clears the
                // cache and returns DB_RESET with a message, without loading anything.
                if (locale.length() > 0 && locale.compareTo(currentLocale) != 0) {
                    ServerSync.this.clearCache(context);
                    callback.onResult(context.getString(R.string.db_cacheCleared), DbStatus.DB_RESET);
                    return;
                }
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                SharedPreferences userPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
                String email = userPrefs.getString("email", "");
                String password = userPrefs.getString("password", "");
                String uid = userPrefs.getString("uid", "");
                if (email != null && password != null && uid != null) {
                    // The flag is read from the old currentUser before that object is replaced by
                    // the database copy, so it survives the reload.
                    boolean pwdChangeRequested = currentUser != null && currentUser.passwordChangeRequested;
                    // If no stored user has this uid, currentUser becomes null and gets no extras
                    // below.
                    currentUser = dbHelper.getUserByUid(uid);
                    if (currentUser != null) {
                        currentUser.passwordChangeRequested = pwdChangeRequested;
                    }
                }
                categories = dbHelper.getCategories();
                users = dbHelper.searchUsers(null);
                // The position map lets each extra find its owner without scanning the list; if
                // two users share a uid, the later position wins.
                userIndex = new HashMap<String, Integer>();
                for (int i = 0; i < users.size(); i++) {
                    userIndex.put(users.get(i).uid, i);
                }
                // Every stored extra goes to its owner in users if that owner is present. It can
                // also go to currentUser below, independently of the users list.
                for (PurchasedItem extra : dbHelper.getExtras()) {
                    int idx = userIndex.containsKey(extra.userUid) ? userIndex.get(extra.userUid) : -1;
                    if (idx != -1) {
                        users.get(idx).extras.add(extra);
                        // Address extras add map locations. An address at exactly latitude 0 and
                        // longitude 0 counts as having no position and is left out.
                        if (extra.type == PurchasedItem.ContentType.ADDRESS) {
                            for (AddressRecord address : extra.addresses) {
                                if ((address.latitude != 0 || address.longitude != 0)) {
                                    users.get(idx).locations.add(address);
                                }
                            }
                        }
                    }
                    // currentUser is a separate object from its entry in users, so it gets the
                    // result of serializing and re-parsing the extra rather than the instance just
                    // attached there.
                    if (ServerSync.this.currentUser != null && extra.userUid.compareTo(currentUser.uid) == 0) {
                        ServerSync.this.currentUser.extras.add(PurchasedItem.fromJson(extra.toJson()));
                    }
                }
                // Guards the icon fields written by the download callbacks. It is also the monitor
                // the wait loop below sleeps on.
                final Object lock = new Object();
                for (final PoiRecord category : categories.values()) {
                    // Only categories with an icon URL and no decoded bitmap are fetched. Clearing
                    // iconError marks each one as pending for the wait loop.
                    if (category.bitmap == null && category.iconUrl != null) {
                        category.iconError = null;
                        Connector.getInstance().downloadFile(context, category.iconUrl, category.lastModified, new Connector.FileCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onComplete(String message, String cachePath) {
                                // Setting bitmap or iconError under the lock ensures the waiting
                                // thread sees the final state when notifyAll wakes it.
                                synchronized(lock) {
                                    if (cachePath != null) {
                                        // Target pixel width, e.g. density 2.0 × markerDp 32 = 64.
                                        int width = (int)(context.getResources().getDisplayMetrics().density * markerDp);
                                        category.bitmap = loadBitmapFromFile(context, cachePath, width);
                                        // Decoding only subsamples by powers of two, so the result
                                        // is scaled again to exactly width, keeping its aspect
                                        // ratio. For example, a 128×96 icon at width 64 becomes
                                        // 64×48.
                                        if (category.bitmap != null && category.bitmap.getWidth() != width) {
                                            int height = (int) (((float) category.bitmap.getHeight() / category.bitmap.getWidth()) * width);
                                            category.bitmap = Bitmap.createScaledBitmap(category.bitmap, width, height, false);
                                        }
                                    }
                                    // A failed download or an undecodable file stores the
                                    // connector's message, or a generic one naming the URL. Either
                                    // way the category no longer counts as pending.
                                    if (category.bitmap == null) {
                                        category.iconError = message != null ? message : context.getString(R.string.connector_fileDownloadError, category.iconUrl);
                                    }
                                    lock.notifyAll();
                                }
                            }
                        });
                    }
                }
                // With no categories there is nothing to wait for, so DB_OK is reported at once.
                if (categories.values().isEmpty()) {
                    callback.onResult(null, DbStatus.DB_OK);
                } else {
                    // Rescans every category after each wakeup until none is pending, meaning none
                    // has an icon URL with neither a bitmap nor an error. An interrupted wait is
                    // logged and simply leads to another rescan.
                    synchronized(lock) {
                        boolean wait = true;
                        while (wait) {
                            wait = false;
                            for (Map.Entry<String, PoiRecord> entry : categories.entrySet()) {
                                if (entry.getValue().iconUrl != null && entry.getValue().bitmap == null && entry.getValue().iconError == null) {
                                    wait = true;
                                    break;
                                }
                            }
                            if (wait) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The callback runs on this worker thread while lock is still held.
                        callback.onResult(null, DbStatus.DB_OK);
                    }
                }
            }
        }).start();
    }

    /**
     * Writes the in-memory categories back to the database with an empty deletion list, so no
     * stored category is removed.
     */
    public void saveDatabase(Context context) {
        DatabaseHelper.getInstance(context).saveCategories(new ArrayList<PoiRecord>(categories.values()), new ArrayList<String>());
    }

    /**
     * Loads one user by uid on a new thread and attaches its extras and address locations with the
     * same rules as prepareDatabase. Shared fields are not touched, and done receives null when no
     * stored user has that uid.
     */
    public void loadUser(final Context context, final String uid, final Callback<UserProfile> done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                UserProfile user = dbHelper.getUserByUid(uid);
                if (user != null) {
                    for (PurchasedItem extra : dbHelper.getExtras()) {
                        if (user.uid.compareTo(extra.userUid) == 0) {
                            user.extras.add(extra);
                            if (extra.type == PurchasedItem.ContentType.ADDRESS) {
                                for (AddressRecord address : extra.addresses) {
                                    if ((address.latitude != 0 || address.longitude != 0)) {
                                        user.locations.add(address);
                                    }
                                }
                            }
                        }
                    }
                }
                done.onResult(null, user);
            }
        }).start();
    }

    /**
     * Runs the database search on a new thread and attaches extras and address locations to the
     * returned users. The results go only to done and are not stored in the users field.
     */
    public void searchUsers(final Context context, final String query, final Callback<ArrayList<UserProfile>> done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                ArrayList<UserProfile> users = dbHelper.searchUsers(query);
                for (PurchasedItem extra : dbHelper.getExtras()) {
                    for (UserProfile user : users) {
                        if (user.uid.compareTo(extra.userUid) == 0) {
                            user.extras.add(extra);
                            if (extra.type == PurchasedItem.ContentType.ADDRESS) {
                                for (AddressRecord address : extra.addresses) {
                                    if ((address.latitude != 0 || address.longitude != 0)) {
                                        user.locations.add(address);
                                    }
                                }
                            }
                            // Each extra goes only to the first returned user with a matching uid.
                            break;
                        }
                    }
                }

                done.onResult(null, users);
            }
        }).start();
    }

    public String getUserEmail(Context context) {
        SharedPreferences settings = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // logout keeps this key, so the last email is still returned after logging out; null means
        // none was ever saved.
        return settings.getString("email", null);
    }

    /**
     * Removing last_request makes the next sync a full one. Removing locale disables the language
     * check in prepareDatabase until a sync stores it again. The local database is deleted too.
     */
    public void clearCache(Context context) {
        SharedPreferences settings = context.getSharedPreferences("database", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("last_request");
        editor.remove("locale");
        editor.apply();
        DatabaseHelper.getInstance(context).deleteLocalDatabase();
    }

    /**
     * Posts the booking as a JSON string, tagged with the current user's uid when logged in. The
     * reply body is ignored: callback gets true exactly when the connector reports no error.
     */
    public void sendActivityRequest(final Context context, BookingRecord activity, final Callback<Boolean> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "activity_request");
        params.put("request", activity.toJson().toString());
        if (currentUser != null) {
            params.put("uuid", currentUser.uid);
        }
        Connector.getInstance().request(context, Connector.HttpMethod.POST, "gateway.php", params, new Connector.JsonCallback() {
            @Override
            public void onResponse(String errMessage, JSONObject json) {
                callback.onResult(errMessage, errMessage == null);
            }
        });
    }

    /**
     * Same flow as sendActivityRequest, with the recipient's uid added when dest is given.
     */
    public void sendContactRequest(final Context context, ContactRequest request, UserProfile dest, final Callback<Boolean> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "contact_request");
        params.put("request", request.toJson().toString());
        if (currentUser != null) {
            params.put("uuid", currentUser.uid);
        }
        if (dest != null) {
            params.put("user_id", dest.uid);
        }
        Connector.getInstance().request(context, Connector.HttpMethod.POST, "gateway.php", params, new Connector.JsonCallback() {
            @Override
            public void onResponse(String errMessage, JSONObject json) {
                callback.onResult(errMessage, errMessage == null);
            }
        });
    }

    /**
     * Same flow as sendActivityRequest, carrying the workshop booking.
     */
    public void sendWorkshopRequest(final Context context, Booking request, final Callback<Boolean> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "workshop_request");
        params.put("request", request.toJson().toString());
        if (currentUser != null) {
            params.put("uuid", currentUser.uid);
        }
        Connector.getInstance().request(context, Connector.HttpMethod.POST, "gateway.php", params, new Connector.JsonCallback() {
            @Override
            public void onResponse(String errMessage, JSONObject json) {
                callback.onResult(errMessage, errMessage == null);
            }
        });
    }

    /**
     * Fetches the news list. Entries that fail to parse are dropped, and the rest are sorted by
     * ActivityRecord's natural order. A reply without result.news passes errMessage through, which
     * may be null, with a null list.
     */
    public void getNews(final Context context, final Callback<ArrayList<ActivityRecord>> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "news");
        Connector.getInstance().request(context, Connector.HttpMethod.GET, "gateway.php", params, new Connector.JsonCallback() {
            @Override
            public void onResponse(String errMessage, JSONObject json) {
                try {
                    // result is null on a connector error, an empty body, or a missing or null
                    // "result" key; all of these take the else branch below.
                    JSONObject result = errMessage == null && json != null && json.has("result") && !json.isNull("result") ? json.getJSONObject("result") : null;
                    if (result != null && result.has("news") && !result.isNull("news")) {
                        JSONArray array = result.getJSONArray("news");
                        ArrayList<ActivityRecord> newsList = new ArrayList<>();
                        for (int c = 0; array != null && c < array.length(); c++) {
                            ActivityRecord item = ActivityRecord.fromJson(array.getJSONObject(c));
                            if (item != null) {
                                newsList.add(item);
                            }
                        }
                        Collections.sort(newsList);
                        callback.onResult(null, newsList);
                    } else {
                        callback.onResult(errMessage, null);
                    }
                } catch (JSONException ex) {
                    // Malformed JSON, such as a news element that is not an object, is reported
                    // with the generic request error and no list.
                    callback.onResult(context.getString(R.string.connector_requestError), null);
                }
            }
        });
    }

    /**
     * Same flow as getNews, reading the "activity" array instead.
     */
    public void getActivities(final Context context, final Callback<ArrayList<ActivityRecord>> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "activity");
        Connector.getInstance().request(context, Connector.HttpMethod.GET, "gateway.php", params, new Connector.JsonCallback() {
            @Override
            public void onResponse(String errMessage, JSONObject json) {
                try {
                    JSONObject result = errMessage == null && json != null && json.has("result") && !json.isNull("result") ? json.getJSONObject("result") : null;
                    if (result !=null && result.has("activity") && !result.isNull("activity")) {
                        JSONArray array = result.getJSONArray("activity");
                        ArrayList<ActivityRecord> activities = new ArrayList<>();
                        for (int c = 0; array != null && c < array.length(); c++) {
                            ActivityRecord item = ActivityRecord.fromJson(array.getJSONObject(c));
                            if (item != null) {
                                activities.add(item);
                            }
                        }
                        Collections.sort(activities);
                        callback.onResult(null, activities);
                    } else {
                        callback.onResult(errMessage, null);
                    }
                } catch (JSONException ex) {
                    callback.onResult(context.getString(R.string.connector_requestError), null);
                }
            }
        });
    }

    /**
     * Same parsing as getNews for offers, and the sorted list is also cached in extraOffers. A
     * failed request leaves the previously cached list in place.
     */
    public void getExtraOffers(final Context context, final Callback<ArrayList<Offer>> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "extra_offer");
        Connector.getInstance().request(context, Connector.HttpMethod.GET, "gateway.php", params, new Connector.JsonCallback() {
            @Override
            public void onResponse(String errMessage, JSONObject json) {
                try {
                    JSONObject result = errMessage == null && json != null && json.has("result") && !json.isNull("result") ? json.getJSONObject("result") : null;
                    if (result != null && result.has("extra_offer") && !result.isNull("extra_offer")) {
                        JSONArray array = result.getJSONArray("extra_offer");
                        ArrayList<Offer> extraOffers = new ArrayList<>();
                        for (int c = 0; array != null && c < array.length(); c++) {
                            Offer offer = Offer.fromJson(array.getJSONObject(c));
                            if (offer != null) {
                                extraOffers.add(offer);
                            }
                        }
                        Collections.sort(extraOffers);
                        ServerSync.this.extraOffers = extraOffers;
                        callback.onResult(errMessage, extraOffers);
                    } else {
                        callback.onResult(errMessage, null);
                    }
                } catch (JSONException ex) {
                    callback.onResult(context.getString(R.string.connector_requestError), null);
                }
            }
        });
    }

    /**
     * Requests categories, users, extras and the workshop in one call. With sinceLastRequest true
     * and a stored timestamp, only newer records are requested; otherwise everything is. On
     * success done gets true for DB_OK, false for DB_RESET, and null on request or parse failure.
     */
    public void sync(final Context context, final boolean sinceLastRequest, final Callback<Boolean> done) {
        final SharedPreferences settings = context.getSharedPreferences("database", Context.MODE_PRIVATE);
        long lastRequest = settings.getLong("last_request", 0);
        // Captured before the request is sent and stored as last_request on success, so the next
        // incremental window starts at the moment this request began.
        final Date now = new Date();
        Date date = lastRequest == 0 ? null : new Date(lastRequest);
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "category,user,extra,workshop");
        // The first sync, or one after clearCache, has no timestamp and always fetches everything.
        if (date != null && sinceLastRequest) {
            params.put("newer_than", Connector.dateFormat.format(date));
        }
        if (currentUser != null) {
            params.put("uuid", currentUser.uid);
        }
        Connector.getInstance().request(context, Connector.HttpMethod.GET, "gateway.php", params, new Connector.JsonCallback() {
            @Override
            public void onResponse(String errMessage, JSONObject json) {
                try {
                    JSONObject result = errMessage == null && json != null && json.has("result") && !json.isNull("result") ? json.getJSONObject("result") : null;
                    // category, user and extra must all be present and non-null, while workshop is
                    // optional. If any of the three is missing, nothing is saved and the stored
                    // timestamp stays as it was.
                    if (result != null && result.has("category") && !result.isNull("category") && result.has("user") && !result.isNull("user") && result.has("extra") && !result.isNull("extra")) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putLong("last_request", now.getTime());
                        // Records the language this data was fetched in; prepareDatabase compares
                        // it to detect a language change.
                        editor.putString("locale", Locale.getDefault().getLanguage());
                        editor.apply();
                        JSONArray array = result.getJSONArray("category");
                        ArrayList<PoiRecord> categories = new ArrayList<PoiRecord>();
                        ArrayList<String> deletedCategories = new ArrayList<String>();
                        for (int c = 0; array != null && c < array.length(); c++) {
                            JSONObject content = array.getJSONObject(c);
                            // A non-zero deleted flag turns the entry into a deletion by uid. A
                            // deleted entry without a uid is dropped.
                            int deleted = content.has("deleted") && !content.isNull("deleted") ? content.getInt("deleted") : 0;
                            if (deleted != 0) {
                                String uid = content.has("uid") ? content.getString("uid") : null;
                                if (uid != null) {
                                    deletedCategories.add(uid);
                                }
                                continue;
                            }
                            PoiRecord item = PoiRecord.fromJson(content);
                            // Records without lastModified are dropped.
                            if (item != null && item.lastModified != null) {
                                // shown is carried over from the in-memory category with the same
                                // uid, and new uids start shown. When no categories are loaded
                                // yet, every record is shown. Otherwise a record without a uid is
                                // hidden.
                                item.shown = ServerSync.this.categories == null || (item.uid != null && (!ServerSync.this.categories.containsKey(item.uid) || ServerSync.this.categories.get(item.uid).shown));
                                categories.add(item);
                            }
                        }
                        array = result.getJSONArray("user");
                        ArrayList<UserProfile> users = new ArrayList<UserProfile>();
                        ArrayList<String> deletedUsers = new ArrayList<String>();
                        for (int c = 0; array != null && c < array.length(); c++) {
                            JSONObject content = array.getJSONObject(c);
                            int deleted = content.has("deleted") && !content.isNull("deleted") ? content.getInt("deleted") : 0;
                            if (deleted != 0) {
                                String uid = content.has("uid") ? content.getString("uid") : null;
                                // The current user's uid is never queued for deletion, even if the
                                // server marks it deleted.
                                if (uid != null && (currentUser == null || uid.compareTo(currentUser.uid) != 0)) {
                                    deletedUsers.add(uid);
                                }
                                continue;
                            }
                            UserProfile item = UserProfile.fromJson(content);
                            if (item != null) {
                                // The server copy replaces currentUser and is saved even without
                                // coordinates. Other users are kept only when they are not at (0,
                                // 0), so users without a position are not written in this sync.
                                if (currentUser != null && item.uid.compareTo(currentUser.uid) == 0) {
                                    currentUser = item;
                                    users.add(item);
                                } else if (item.latitude != 0 || item.longitude != 0) {
                                    users.add(item);
                                }
                            }
                        }
                        array = result.getJSONArray("extra");
                        ArrayList<PurchasedItem> extras = new ArrayList<PurchasedItem>();
                        ArrayList<String> deletedExtras = new ArrayList<String>();
                        for (int c = 0; array != null && c < array.length(); c++) {
                            JSONObject content = array.getJSONObject(c);
                            int deleted = content.has("deleted") && !content.isNull("deleted") ? content.getInt("deleted") : 0;
                            if (deleted != 0) {
                                String uid = content.has("uid") ? content.getString("uid") : null;
                                if (uid != null && (currentUser == null || uid.compareTo(currentUser.uid) != 0)) {
                                    deletedExtras.add(uid);
                                }
                            } else {
                                PurchasedItem item = PurchasedItem.fromJson(content);
                                if (item != null) {
                                    extras.add(item);
                                }
                            }
                        }
                        // Reset so that, after the condition, array is non-null only when the
                        // array branch matched. A non-empty array uses its first element, and an
                        // object is parsed directly. An empty array or any other type leaves
                        // workshop unchanged.
                        array = null;
                        if (result.has("workshop") && !result.isNull("workshop") && (result.get("workshop") instanceof JSONArray && (array = result.getJSONArray("workshop")) != null && array.length() > 0 || result.get("workshop") instanceof JSONObject)) {
                            if (array != null) {
                                workshop = Workshop.fromJson(array.getJSONObject(0));
                            } else {
                                workshop = Workshop.fromJson(result.getJSONObject("workshop"));
                            }
                        }
                        // Same pixel width as the category icons, so markers and icons line up.
                        int width = (int)(context.getResources().getDisplayMetrics().density * markerDp);
                        // Loads the marker from the connector's cached file for the fixed marker
                        // address, passing a date one day before now. It is then scaled exactly
                        // like category icons.
                        marker = loadBitmapFromFile(context, Connector.getInstance().getCachedFileName(context, "https://www.divemap.example/app/marker.php", new Date(new Date().getTime() - DateUtils.DAY_IN_MILLIS)), width);
                        if (marker != null && marker.getWidth() != width) {
                            int height = (int) (((float) marker.getHeight() / marker.getWidth()) * width);
                            marker = Bitmap.createScaledBitmap(marker, width, height, false);
                        }
                        // Saved before prepareDatabase runs, because that method reads everything
                        // back from the database rather than using these lists.
                        DatabaseHelper.getInstance(context).saveCategories(categories, deletedCategories);
                        DatabaseHelper.getInstance(context).saveUsers(users, deletedUsers);
                        DatabaseHelper.getInstance(context).saveExtras(extras, deletedExtras);
                        prepareDatabase(context, new Callback<DbStatus>() {
                            @Override
                            public void onResult(String message, DbStatus dbStatus) {
                                // DB_OK becomes true, while DB_RESET and a null status become
                                // false. prepareDatabase's message, such as the cache-cleared
                                // notice, is passed through.
                                done.onResult(message, dbStatus == null || dbStatus != DbStatus.DB_OK ? false : true);
                            }
                        });
                    } else {
                        done.onResult(errMessage, null);
                    }
                } catch (JSONException ex) {
                    done.onResult(context.getString(R.string.connector_requestError), null);
                }
            }
        });
    }

    /**
     * On a new thread, builds a queue of local media from the profile image and the selected
     * extras, and posts the profile and extras JSON with the stored credentials. It then hands the
     * queue to uploadChunk. totalSize sums the JSON lengths and file sizes and becomes the
     * denominator for progress.
     */
    public void updatePage(final Context context, final UserProfile user, final ArrayList<Integer> extraIndexes, final Callback<Float> progress, final Callback<Boolean> done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String userJson = user.toJson().toString();
                long totalSize = userJson.length();
                final ArrayList<HashMap<String, String>> files = new ArrayList<>();
                int numImages = 0;
                int numVideos = 0;
                // Only a non-empty imageUrl that does not start with "http" is treated as local,
                // resolved to a path through the media store and queued; a remote URL is left as
                // it is.
                if (user.imageUrl != null && user.imageUrl.length() > 0 && !user.imageUrl.startsWith("http")) {
                    numImages = 1;
                    File file = new File(getFilePath(context, Uri.parse(user.imageUrl)));
                    HashMap<String, String> fileInfo = new HashMap<>();
                    fileInfo.put("filename", file.getAbsolutePath());
                    fileInfo.put("filesize", String.valueOf(file.length()));
                    fileInfo.put("field", "image_url");
                    // Without a recognizable extension the file is sent as "dat" with an empty
                    // MIME type.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
                    if (extension != null) {
                        fileInfo.put("extension", extension);
                        fileInfo.put("mime-type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                    } else {
                        fileInfo.put("extension", "dat");
                        fileInfo.put("mime-type", "");
                    }
                    totalSize += file.length();
                    files.add(fileInfo);
                }
                String[] extraPaths = new String[extraIndexes.size()];
                JSONArray extrasJson = new JSONArray();
                // position of the first queued video; images are queued ahead of it
                int firstVideo = -1;
                // Each entry is a position in user.extras, not a uid.
                for (Integer extraIndex : extraIndexes) {
                    PurchasedItem extra = user.extras.get(extraIndex);
                    String[] imagePaths;
                    // Slot c holds the local path of event c's image. Remote or missing images
                    // leave the slot null, and those slots are skipped below.
                    if (extra.type == PurchasedItem.ContentType.EVENT) {
                        imagePaths = new String[extra.events.size()];
                        for (int c = 0; c < extra.events.size(); c++) {
                            EventRecord event = extra.events.get(c);
                            if (event != null && event.imageUrl != null && !event.imageUrl.isEmpty() && !event.imageUrl.startsWith("http")) {
                                imagePaths[c] = getFilePath(context, Uri.parse(event.imageUrl));
                            }
                        }
                    } else if (extra.type == PurchasedItem.ContentType.PHOTO) {
                        imagePaths = new String[extra.photoUrls.size()];
                        for (int c = 0; c < extra.photoUrls.size(); c++) {
                            String photo = extra.photoUrls.get(c);
                            if (photo != null && !photo.isEmpty()) {
                                if (photo.startsWith("http")) {
                                    imagePaths[c] = photo;
                                } else {
                                    imagePaths[c] = getFilePath(context, Uri.parse(photo));
                                }
                            }
                        }
                    } else if (extra.type == PurchasedItem.ContentType.VIDEO) {
                        String videoUrl = extra.videoUrl;
                        // Only a local video is queued; a remote or empty video uploads nothing,
                        // not even its thumbnail. Its thumbnail path is used as given, without a
                        // media-store lookup, and uploaded as image index 0.
                        if (videoUrl != null && !videoUrl.isEmpty() && !videoUrl.startsWith("http")) {
                            numVideos++;
                            imagePaths = new String[]{extra.videoImageUrl};
                            File file = new File(videoUrl);
                            HashMap<String, String> fileInfo = new HashMap<>();
                            fileInfo.put("filename", file.getAbsolutePath());
                            fileInfo.put("filesize", String.valueOf(file.length()));
                            fileInfo.put("field", "video_url");
                            fileInfo.put("extra_id", extra.uid);
                            fileInfo.put("index", String.valueOf(0));
                            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
                            if (extension != null) {
                                fileInfo.put("extension", extension);
                                fileInfo.put("mime-type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                            } else {
                                fileInfo.put("extension", "dat");
                                fileInfo.put("mime-type", "");
                            }
                            totalSize += file.length();
                            files.add(fileInfo);
                            // Records the queue position of the first video so that later images
                            // can be inserted ahead of it.
                            if (firstVideo == -1) {
                                firstVideo = files.size() - 1;
                            }
                        } else {
                            imagePaths = null;
                        }
                    } else {
                        imagePaths = null;
                    }
                    if (imagePaths != null) {
                        for (int c = 0; c < imagePaths.length; c++) {
                            String path = imagePaths[c];
                            // The slot number c is sent as "index" so that each uploaded image is
                            // tied to its position in the event or photo list.
                            if (path != null && !path.isEmpty() && !path.startsWith("http")) {
                                numImages++;
                                File file = new File(path);
                                HashMap<String, String> fileInfo = new HashMap<>();
                                fileInfo.put("filename", file.getAbsolutePath());
                                fileInfo.put("filesize", String.valueOf(file.length()));
                                fileInfo.put("field", "image_url");
                                fileInfo.put("extra_id", extra.uid);
                                fileInfo.put("index", String.valueOf(c));
                                String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
                                if (extension != null) {
                                    fileInfo.put("extension", extension);
                                    fileInfo.put("mime-type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                                } else {
                                    fileInfo.put("extension", "dat");
                                    fileInfo.put("mime-type", "");
                                }
                                totalSize += file.length();
                                // Images are inserted just before the first video and firstVideo
                                // is shifted, so every image precedes every video. For example,
                                // profile image, video A with a local thumbnail, then photo B with
                                // two local photos gives the queue profile, thumbA, B0, B1,
                                // videoA.
                                if (firstVideo == -1) {
                                    files.add(fileInfo);
                                } else {
                                    files.add(firstVideo, fileInfo);
                                    firstVideo++;
                                }
                            }
                        }
                    }
                    // Each extra's JSON length is added to totalSize, although the upload counter
                    // starts from the profile JSON only.
                    JSONObject extraJson = extra.toJson();
                    totalSize += extraJson.toString().length();
                    extrasJson.put(extraJson);
                }
                SharedPreferences settings = context.getSharedPreferences("user", Context.MODE_PRIVATE);
                String email = settings.getString("email", "");
                final String password = settings.getString("password", "");
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "update_page");
                params.put("email", email);
                params.put("password", password);
                params.put("uid", user.uid);
                params.put("user", userJson);
                // The extras parameter is omitted when no extra was selected.
                if (extrasJson.length() > 0) {
                    params.put("extras", extrasJson.toString());
                }
                final long total = totalSize;
                final int totImages = numImages;
                final int totVideos = numVideos;
                Connector.getInstance().request(context, Connector.HttpMethod.POST, "gateway.php", params, new Connector.JsonCallback() {
                    @Override
                    public void onResponse(String errMessage, JSONObject json) {
                        try {
                            // Uploads start only after the reply carries result.user.uid. sentSize
                            // starts at the profile JSON length so progress already counts it, and
                            // file numbering starts at 1.
                            if (errMessage == null && json != null && json.has("result")) {
                                JSONObject result = json.getJSONObject("result");
                                if (result != null && result.has("user")) {
                                    JSONObject userResult = result.getJSONObject("user");
                                    if (userResult != null && userResult.has("uid")) {
                                        long sentSize = userJson.length();
                                        uploadChunk(context, user.uid, password, 0, 0, files, total, sentSize, totImages, totVideos, 1, progress, done);
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            // An unparsable reply is reported below with the no-JSON message.
                            errMessage = context.getString(R.string.connector_noJson);
                        }
                        if (errMessage != null) {
                            done.onResult(errMessage, null);
                        }
                    }
                });
            }
        }).start();
    }

    // Sends the queued files as base64 chunks of at most 50000 bytes, one request per chunk, then syncs
    public void uploadChunk(final Context context, final String uid, final String password, final int index, final long offset, final ArrayList<HashMap<String, String>> files, final long totalSize, final long sentSize, final int totImages, final int totVideos, final int fileNumber, final Callback<Float> progress, final Callback<Boolean> done) {
        // After the last queued entry, progress reports 1.0, changed is set, and an incremental
        // sync runs. The sync's result goes to done, so done fires only when all chunks and the
        // sync are finished.
        if (index >= files.size()) {
            progress.onResult(context.getString(R.string.map_synchronizing), 1.0f);
            changed = true;
            sync(context, true, done);
        } else {
            try {
                final HashMap<String, String> file = files.get(index);
                final long fileSize = Long.parseLong(file.get("filesize"));
                // A chunk is at most 50000 bytes, or the whole file if smaller. For example, a
                // 120000-byte file goes as 50000 bytes at offset 0, 50000 at 50000 and 20000 at
                // 100000.
                int chunkSize = Math.min(50000, (int) fileSize);
                // The file is reopened for every chunk and skipped forward to offset, so no stream
                // is held open between requests.
                InputStream is = new FileInputStream(file.get("filename"));
                if (offset > 0) {
                    is.skip(offset);
                }
                byte[] buffer = new byte[chunkSize];
                // read can be smaller than the buffer, so only that many bytes are encoded and
                // counted. A result of -1 ends the upload with the generic request error.
                final int read = is.read(buffer);
                is.close();
                if (read >= 0) {
                    String data = new String(Base64.encode(buffer, 0, read, Base64.DEFAULT));
                    String message = file.get("message");
                    if (message == null) {
                        // A "message" entry on the file overrides the default label. Otherwise the
                        // label depends on the field: image_url uses the image counter and
                        // anything else uses the video counter.
                        if (file.get("field").compareTo("image_url") == 0) {
                            message = context.getString(R.string.message_uploadingImage, fileNumber, totImages);
                        } else {
                            message = context.getString(R.string.message_uploadingVideo, fileNumber, totVideos);
                        }
                    }
                    // Progress is reported before the chunk is sent, as raw bytes sent so far over
                    // totalSize.
                    progress.onResult(message, (float) sentSize / totalSize);
                    HashMap<String, String> params = new HashMap<>();
                    // The first chunk of a file starts it with "add", and every later chunk at a
                    // non-zero offset uses "append".
                    params.put("cmd", offset == 0 ? "add" : "append");
                    params.put("to", uid);
                    params.put("password", password);
                    params.put("field", file.get("field"));
                    params.put("data", data);
                    params.put("extension", file.get("extension"));
                    params.put("mime-type", file.get("mime-type"));
                    params.put("offset", String.valueOf(offset));
                    if (file.get("extra_id") != null) {
                        params.put("extra_id", file.get("extra_id"));
                    }
                    if (file.get("index") != null) {
                        params.put("index", file.get("index"));
                    }
                    Connector.getInstance().request(context, Connector.HttpMethod.POST, "gateway.php", params, new Connector.JsonCallback() {
                        @Override
                        public void onResponse(String errMessage, JSONObject json) {
                            if (errMessage == null) {
                                // When the new offset reaches the file size, the upload moves to
                                // the next file at offset 0. In the 120000-byte example, 100000 +
                                // 20000 = 120000 advances the index.
                                long nextOffset = offset + read;
                                int nextIndex = index;
                                int nextNumber = fileNumber;
                                if (nextOffset >= fileSize) {
                                    nextNumber++;
                                    nextIndex++;
                                    nextOffset = 0;
                                    // Because all images are queued before all videos, finishing
                                    // image number totImages means the next file is the first
                                    // video, so numbering restarts at 1 for the video counter.
                                    if (file.get("field").compareTo("image_url") == 0 && nextNumber == totImages + 1) {
                                        nextNumber = 1;
                                    }
                                }
                                // The next chunk starts only from this response callback, so
                                // chunks go out one at a time and in order.
                                uploadChunk(context, uid, password, nextIndex, nextOffset, files, totalSize, sentSize + read, totImages, totVideos, nextNumber, progress, done);
                            } else {
                                // The first failed chunk ends the upload and reports through done;
                                // the remaining files are not sent.
                                done.onResult(errMessage, null);
                            }
                        }
                    });
                } else {
                    done.onResult(context.getString(R.string.connector_requestError), null);
                }
            } catch (IOException ex) {
                done.onResult(context.getString(R.string.connector_requestError), null);
            }
        }
    }

    /**
     * Logs in, stores email, password and uid in the "user" preferences, and saves the returned
     * user and extras to the database. done gets true on success, false when the user record fails
     * to parse, and null when the reply has no user or cannot be parsed.
     */
    public void login(final Context context, final String email, final String password, final Callback<Boolean> done) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "login");
        params.put("email", email);
        params.put("password", password);
        Connector.getInstance().request(context, Connector.HttpMethod.POST, "gateway.php", params, new Connector.JsonCallback() {
            @Override
            public void onResponse(String errMessage, JSONObject json) {
                try {
                    JSONObject result = errMessage == null && json != null && json.has("result") ? json.getJSONObject("result") : null;
                    if (result != null && result.has("user")) {
                        currentUser = UserProfile.fromJson(result.getJSONObject("user"));
                        if (currentUser != null) {
                            SharedPreferences settings = context.getSharedPreferences("user", Context.MODE_PRIVATE);
                            // Read before it is overwritten below, so the check further down can
                            // tell whether a different account has logged in.
                            String currentEmail = settings.getString("email", null);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("email", email);
                            editor.putString("password", password);
                            editor.putString("uid", currentUser.uid);
                            editor.apply();

                            ArrayList<PurchasedItem> extras = new ArrayList<PurchasedItem>();
                            // Every returned extra is saved, but only those owned by this user are
                            // attached to currentUser.
                            if (result.has("extra")) {
                                JSONArray array = result.getJSONArray("extra");
                                for (int i = 0; i < array.length(); i++) {
                                    PurchasedItem extra = PurchasedItem.fromJson(array.getJSONObject(i));
                                    if (extra != null) {
                                        extras.add(extra);
                                        if (extra.userUid.compareTo(currentUser.uid) == 0) {
                                            currentUser.extras.add(extra);
                                        }
                                    }
                                }
                            }

                            ArrayList<UserProfile> users = new ArrayList<UserProfile>();
                            users.add(currentUser);
                            DatabaseHelper.getInstance(context).saveUsers(users, new ArrayList<String>());
                            DatabaseHelper.getInstance(context).saveExtras(extras, new ArrayList<String>());

                            //Full sync only when a different email logs in
                            if (currentEmail != null && currentEmail.compareTo(email) != 0) {
                                sync(context, false, done);
                            } else {
                                // On a first login, with no stored email, or when the same email
                                // logs in again, done gets true at once without a sync.
                                done.onResult(null, true);
                            }
                        } else {
                            done.onResult(context.getString(R.string.connector_requestError), false);
                        }
                    } else {
                        done.onResult(errMessage, null);
                    }
                } catch (JSONException ex) {
                    done.onResult(context.getString(R.string.connector_requestError), null);
                }
            }
        });
    }

    /**
     * Removes the password and uid but keeps the email, so getUserEmail still returns it. The
     * in-memory current user is dropped.
     */
    public void logout(Context context) {
        SharedPreferences settings = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("password");
        editor.remove("uid");
        editor.apply();
        currentUser = null;
    }

    /**
     * Sends a like or unlike with the stored credentials. On success the user's like count is
     * taken from the reply when present, and the liked flag is set locally and saved to the
     * database. done gets true or false from the request, or null with a login message when nobody
     * is logged in.
     */
    public void setLiked(final Context context, final UserProfile user, final boolean liked, final Callback<Boolean> done) {
        if (currentUser != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "like");
            params.put("liked", liked ? "1" : "0");
            params.put("uid", user.uid);
            SharedPreferences settings = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            String email = settings.getString("email", "");
            String password = settings.getString("password", "");
            params.put("email", email);
            params.put("password", password);
            Connector.getInstance().request(context, Connector.HttpMethod.POST, "gateway.php", params, new Connector.JsonCallback() {
                @Override
                public void onResponse(String errMessage, JSONObject json) {
                    if (errMessage == null) {
                        try {
                            // If the reply lacks num_likes or fails to parse, the old count is
                            // kept, but the liked flag and the database save still go ahead.
                            JSONObject result = json != null && json.has("result") ? json.getJSONObject("result") : null;
                            if (result != null && result.has("num_likes")) {
                                user.numLikes = result.getInt("num_likes");
                            }
                        } catch (JSONException ex) {
                        }
                        changed = true;
                        user.liked = liked;
                        ArrayList<UserProfile> users = new ArrayList<UserProfile>();
                        users.add(user);
                        DatabaseHelper.getInstance(context).saveUsers(users, new ArrayList<String>());
                    }
                    done.onResult(errMessage, errMessage != null ? false : true);
                }
            });
        } else {
            done.onResult(context.getString(R.string.user_loginToLike), null);
        }
    }

    /**
     * Sends the email, and the name and password only when they are non-null. Success is simply
     * the absence of an error message, and no login state is stored.
     */
    public void register(final Context context, final String fullName, final String email, final String password, final Callback<Boolean> done) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "register");
        params.put("email", email);
        if (fullName != null) {
            params.put("name", fullName);
        }
        if (password != null) {
            params.put("password", password);
        }
        Connector.getInstance().request(context, Connector.HttpMethod.POST, "gateway.php", params, new Connector.JsonCallback() {
            @Override
            public void onResponse(String errMessage, JSONObject json) {
                done.onResult(errMessage, errMessage == null);
            }
        });
    }

    /**
     * Requires a logged-in user and sends the stored credentials. Stored preferences and
     * currentUser are left untouched whatever the outcome.
     */
    public void deleteAccount(final Context context, final Callback<Boolean> done) {
        if (currentUser != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "delete_account");
            SharedPreferences settings = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            String email = settings.getString("email", "");
            String password = settings.getString("password", "");
            params.put("email", email);
            params.put("password", password);
            Connector.getInstance().request(context, Connector.HttpMethod.POST, "gateway.php", params, new Connector.JsonCallback() {
                @Override
                public void onResponse(String errMessage, JSONObject json) {
                    done.onResult(errMessage, errMessage == null);
                }
            });
        } else {
            done.onResult(context.getString(R.string.menu_login_logged_in_delete_account_login_first), null);
        }
    }

    /**
     * Sends only the email; success is the absence of an error message.
     */
    public void recoverPassword(final Context context, final String email, final Callback<Boolean> done) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "recover_password");
        params.put("email", email);
        Connector.getInstance().request(context, Connector.HttpMethod.POST, "gateway.php", params, new Connector.JsonCallback() {
            @Override
            public void onResponse(String errMessage, JSONObject json) {
                done.onResult(errMessage, errMessage == null);
            }
        });
    }

    /**
     * Requires a logged-in user and sends the old password only when it is given. On success the
     * new password replaces the stored one, so later calls that read it send the new value.
     */
    public void changePassword(final Context context, final String oldPassword, final String newPassword, final Callback<Boolean> done) {
        if (currentUser != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "change_password");
            params.put("new_password", newPassword);
            params.put("uid", currentUser.uid);
            if (oldPassword != null) {
                params.put("old_password", oldPassword);
            }
            Connector.getInstance().request(context, Connector.HttpMethod.POST, "gateway.php", params, new Connector.JsonCallback() {
                @Override
                public void onResponse(String errMessage, JSONObject json) {
                    if (errMessage == null) {
                        SharedPreferences settings = context.getSharedPreferences("user", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("password", newPassword);
                        editor.apply();
                    }
                    done.onResult(errMessage, errMessage == null ? true : false);
                }
            });
        } else {
            done.onResult(context.getString(R.string.menu_login_changePassword_loginFirst), null);
        }
    }

    /**
     * Decodes a content URI in two passes: the first reads only the dimensions, and the second
     * decodes with a power-of-two sample size. The result can still be up to about twice reqWidth,
     * so callers needing an exact size scale it afterwards. It returns null when the dimensions
     * are unreadable or the stream fails.
     */
    public Bitmap loadBitmap(Context context, Uri uri, int reqWidth) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds=true;
            InputStream is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, bounds);
            is.close();
            if ((bounds.outHeight <= 0) || (bounds.outWidth <= 0)) {
                Log.w(ServerSync.class.getName(), context.getString(R.string.connector_fileDownloadError, "No bitmap dimensions"));
            } else {
                int shrinkTo = 1;
                int width = bounds.outWidth;
                int height = bounds.outHeight;
                // A zero reqWidth falls back to the screen width in pixels.
                if (reqWidth == 0) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Point size = new Point();
                    wm.getDefaultDisplay().getSize(size);
                    reqWidth = size.x;
                }
                // For square or portrait images reqWidth is reduced by the width-to-height ratio,
                // e.g. 500 for a 3000×4000 image becomes 375.
                if (width <= height) {
                    reqWidth = (int) (reqWidth * ((float) width / height));
                }
                // Halves while half the width still exceeds reqWidth. For 4000×3000 at 500: 2000 >
                // 500 gives sample 2, 1000 > 500 gives 4, and 500 > 500 stops, so the decode is
                // 1000×750.
                while (width / 2 > reqWidth) {
                    width /= 2;
                    height /= 2;
                    shrinkTo *= 2;
                }
                bounds.inDither = false;
                bounds.inJustDecodeBounds = false;
                bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // inSampleSize is always the power of two computed above, so the decoder can
                // subsample directly.
                bounds.inSampleSize = shrinkTo;
                bounds.inScaled = false;
                // The first stream was consumed by the bounds pass, so the URI is opened again for
                // the real decode.
                InputStream isb = context.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(isb, null, bounds);
                isb.close();
            }
        } catch (IOException ex) {
            Log.w(ServerSync.class.getName(), "Unable to load icon: " + ex);
        }
        return bitmap;
    }

    /**
     * Same two-pass decode as loadBitmap, but it reads a file by name from the app's private files
     * directory through openFileInput. That is how cached download paths are loaded for icons and
     * the marker.
     */
    public Bitmap loadBitmapFromFile(Context context, String filePath, int reqWidth) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream is = context.openFileInput(filePath);
            BitmapFactory.decodeStream(is, null, bounds);
            is.close();
            if ((bounds.outHeight <= 0) || (bounds.outWidth <= 0)) {
                Log.w(ServerSync.class.getName(), context.getString(R.string.connector_fileDownloadError, "No bitmap dimensions"));
            } else {
                int shrinkTo = 1;
                int width = bounds.outWidth;
                int height = bounds.outHeight;
                if (reqWidth == 0) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Point size = new Point();
                    wm.getDefaultDisplay().getSize(size);
                    reqWidth = size.x;
                }
                if (width <= height) {
                    reqWidth = (int) (reqWidth * ((float) width / height));
                }
                while (width / 2 > reqWidth) {
                    width /= 2;
                    height /= 2;
                    shrinkTo *= 2;
                }
                bounds.inDither = false;
                bounds.inJustDecodeBounds = false;
                bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bounds.inSampleSize = shrinkTo;
                bounds.inScaled = false;
                InputStream isb = context.openFileInput(filePath);
                bitmap = BitmapFactory.decodeStream(isb, null, bounds);
                isb.close();
            }
        } catch (IOException ex) {
            Log.w(ServerSync.class.getName(), "Unable to load icon: " + ex);
        }
        return bitmap;
    }

    /**
     * Returns a w×w bitmap with the image clipped to a circle, or null when image is null.
     */
    public static Bitmap toCircle(int w, Bitmap image) {
        Bitmap circleImage = null;
        if(image!=null) {
            if (image.getWidth() != w || image.getHeight() != w) {
                // Scales so the shorter side equals w and then uses the top-left w×w region. For
                // example, a 200×100 image at w 50 uses scale 2, becomes 100×50, and keeps its
                // left 50×50.
                float scale = (float) Math.min(image.getWidth(), image.getHeight()) / w;
                image = Bitmap.createScaledBitmap(image, (int) (image.getWidth()/scale), (int) (image.getHeight()/scale), false);
            }
            circleImage = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(circleImage);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, w, w);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.parseColor("#BAB399"));
            canvas.drawCircle(w/2 + 0.7f, w/2 + 0.7f, w/2 + 0.1f, paint);
            // SRC_IN keeps image pixels only where the circle was drawn, so the circle's colour
            // never shows; only its coverage and anti-aliased edge matter.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(image, rect, rect, paint);
        }
        return circleImage;
    }

    /**
     * Resolves a content URI to a file path by reading the media store's DATA column of the first
     * row. The cursor is closed in finally whether or not the lookup succeeds.
     */
    public String getFilePath(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
