package net.melronex.youdive.model;

import android.content.Context;

import net.melronex.youdive.Ui;
import net.melronex.youdive.model2.AddressRecord;
import net.melronex.youdive.model2.EventRecord;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The local database as the app fills and reads it: ServerSync.sync against the gateway stand-in saves categories,
 * places and extras into SQLite, prepareDatabase loads them back, searchUsers finds places by name or event.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncDatabaseTest {
    private Context context;
    private ServerSync sync;

    @Before
    public void emptyDatabase() {
        context = RuntimeEnvironment.getApplication();
        sync = ServerSync.getInstance();
        sync.currentUser = null;
        sync.pages = null;
        sync.clearCache(context);
    }

    private Boolean sync(boolean sinceLastRequest) {
        AtomicReference<Object[]> done = new AtomicReference<>();
        sync.sync(context, sinceLastRequest, (message, ok) -> done.set(new Object[]{message, ok}));
        Ui.waitUntil(() -> done.get() != null, 20000);
        return (Boolean) done.get()[1];
    }

    private ArrayList<String> search(String query) {
        AtomicReference<ArrayList<UserProfile>> found = new AtomicReference<>();
        sync.searchUsers(context, query, (message, users) -> found.set(users));
        Ui.waitUntil(() -> found.get() != null, 20000);
        ArrayList<String> uids = new ArrayList<>();
        for (UserProfile user : found.get()) uids.add(user.uid);
        return uids;
    }

    private static UserProfile place(ArrayList<UserProfile> users, String uid) {
        for (UserProfile user : users) if (uid.equals(user.uid)) return user;
        return null;
    }

    @Test
    public void syncSavesPlacesThatLoadAndSearchFinds() {
        assertTrue(sync(false));

        // loaded back from SQLite, not from what sync kept in memory
        sync.pages = null;
        sync.users = null;
        AtomicReference<ServerSync.DbStatus> status = new AtomicReference<>();
        sync.prepareDatabase(context, (message, s) -> status.set(s));
        Ui.waitUntil(() -> status.get() != null, 20000);
        assertEquals(ServerSync.DbStatus.DB_OK, status.get());
        assertTrue(sync.pages.keySet().containsAll(java.util.Arrays.asList("cat-wrecks", "cat-reefs", "cat-centres")));
        assertEquals("Wrecks", sync.pages.get("cat-wrecks").name);

        UserProfile blu = place(sync.users, "u101");
        assertNotNull(blu);
        assertEquals("Blu Profondo Diving Center", blu.name);
        assertEquals(blu, sync.users.get(sync.userIndex.get("u101")));
        boolean nightDive = false;
        for (PurchasedItem extra : blu.extras)
            if (extra.type == PurchasedItem.ContentType.EVENT)
                for (EventRecord event : extra.events)
                    nightDive |= event != null && "Night Dive on the Wreck".equals(event.title);
        assertTrue(nightDive);
        boolean harbour = false;
        for (AddressRecord address : blu.locations) harbour |= "Porto Vecchio".equals(address.city);
        assertTrue("second address from the address extra", harbour);

        assertTrue(search("Profondo").contains("u101"));
        ArrayList<String> byEvent = search("Night");
        assertTrue("a word of an event finds its place", byEvent.contains("u101"));
        assertFalse(byEvent.contains("u102"));
        assertTrue(search("Zzyzxq").isEmpty());
    }

    @Test
    public void syncSinceLastRequestBringsOnlyChanges() {
        // as a sync a moment ago leaves it: everything seeded is older, so nothing comes
        context.getSharedPreferences("database", Context.MODE_PRIVATE).edit()
                .putLong("last_request", System.currentTimeMillis() - 1000).commit();
        assertTrue(sync(true));
        assertTrue(sync.pages.isEmpty());
        assertTrue(search("Coralli").isEmpty());
        assertTrue(search("Ermione").isEmpty());
    }
}
