/*
 * Robolectric tests for the MID store, each starting from cleared singletons: they write MIDs
 * through MidManager's sources or Util's provider helpers and read them back through MidProvider.
 * restart() clears the singletons again, so a following read must come from what was stored, not
 * from the saving manager. The cases cover which MIDs count as valid, the order resolveMid
 * searches the main source, the fallback set and other apps' entries, which storages are skipped,
 * how SyncRecord parses and defaults, null handling in Util, and the logging switch.
 */
package com.tencent.mid.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.tencent.mid.api.MidEntity;
import com.tencent.mid.http.MidProvider;
import com.tencent.mid.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class MidStorageTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clearing first makes the MidManager built in this test hold the Application fetched
        // next, not one left from an earlier test.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Only mid and timestamps are set; the timestamps decide which of two entities
     * Util.getNewerMidEntity returns.
     */
    private static MidEntity entity(String mid, long timestamps) {
        MidEntity entity = new MidEntity();
        entity.setMid(mid);
        entity.setTimestamps(timestamps);
        return entity;
    }

    /** A new MidManager, as a new process of the app would make. */
    private MidManager restart() throws Exception {
        // Only the in-memory singletons are dropped; whatever the previous manager wrote to
        // storage stays in place for the read-back checks.
        Singletons.reset();
        return MidManager.getInstance(app);
    }

    @Test
    public void isValidMidRejectsEmptyAndTheNoMidPlaceholder() {
        // With nothing stored yet, getCurrentMidString gives the no-MID placeholder, which
        // isValidMid must reject just like null and empty.
        String placeholder = MidManager.getInstance(app).getCurrentMidString();
        assertFalse(MidProvider.isValidMid(null));
        assertFalse(MidProvider.isValidMid(""));
        assertFalse(MidProvider.isValidMid(placeholder));
        assertTrue(MidProvider.isValidMid("0f7c3a9e21d84b6c"));
    }

    @Test
    public void storedMidComesBackAndNoneGivesPlaceholder() throws Exception {
        // A fresh store gives an entity whose mid is null, not a null entity, while getCachedMid
        // gives the placeholder that Util.isMidValid rejects.
        assertNull(MidProvider.getMidEntity(app).getMid());
        String placeholder = MidProvider.getCachedMid(app);
        assertFalse(Util.isMidValid(placeholder));

        MidManager.getInstance(app).saveMidToAllSources(entity("mid-all", 0));
        restart();
        assertEquals("mid-all", MidProvider.getMidEntity(app).getMid());
        assertEquals("mid-all", MidProvider.getCachedMid(app));
    }

    @Test
    public void resolveCascadeFallbackOtherAppsAndOrder() throws Exception {
        // Only in the fallback set: found, and copied to the main set.
        MidManager.getInstance(app).saveMidToExtraSources(entity("mid-fallback", 5));
        // The main set is empty, so resolveMid must fall back; the next restart shows
        // getMidByType4 reading the copy resolveMid wrote into source 4.
        MidManager manager = restart();
        assertEquals("mid-fallback", manager.resolveMid().getMid());
        assertEquals("mid-fallback", restart().getMidByType4().getMid());

        // Main source 4 comes before the fallback set and other apps' MIDs.
        restart().saveMidToSource4(entity("mid-main", 1));
        // This entry has timestamp 9, newer than mid-main's 1, yet resolveMid still returns
        // mid-main, so here the order of sources decides, not the timestamp.
        Util.insertMid2Provider(app, app.getPackageName(), entity("mid-published", 9).toString());
        assertEquals("mid-main", restart().resolveMid().getMid());
    }

    @Test
    public void anotherInstalledAppsMidIsFoundAndBackfilled() throws Exception {
        // The other app is installed through Robolectric's shadow package manager so that its
        // published entry belongs to an installed package.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        Util.insertMid2Provider(app, other.packageName, entity("mid-other", 3).toString());
        // An entry of the old version, or of a package not installed, is not read.
        Util.insertMid2OldProvider(app, app.getPackageName(), entity("mid-old", 4).toString());
        // Both skipped entries carry timestamp 4, newer than mid-other's 3, so getting mid-other
        // back shows they are not read at all rather than outranked.
        Util.insertMid2Provider(app, "com.example.gone", entity("mid-gone", 4).toString());

        assertEquals("mid-other", MidProvider.getCachedMid(app));
        // Source 4 was empty before this call, so mid-other here shows the value found from
        // another app was written back.
        assertEquals("mid-other", MidManager.getInstance(app).getMidByType4().getMid());
    }

    @Test
    public void saveMidWritesExtraSetAndPublishes() throws Exception {
        MidManager.getInstance(app).saveMid(entity("mid-extra", 0));

        assertEquals("mid-extra", restart().getMid().getMid());
        assertEquals("mid-extra", MidManager.getInstance(app).getMidFromExtra().getMid());
        // getMidsByApps maps package names to entities, and this app's own entry must hold the MID
        // saveMid just published.
        assertEquals("mid-extra", Util.getMidsByApps(app, 2).get(app.getPackageName()).getMid());
        // Robolectric keeps each broadcast the app sends; the last one must be saveMid's, carrying
        // the MID in the extra named mid.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("mid-extra", sent.get(sent.size() - 1).getStringExtra("mid"));
        // The extra set is apart from the main one.
        assertNull(MidManager.getInstance(app).getMidByType4());
    }

    @Test
    public void recordStatKeepsASyncRecord() {
        MidManager manager = MidManager.getInstance(app);
        long before = System.currentTimeMillis();
        manager.recordStat(5, 7);
        // The values 5 and 7 from the first call must survive this call with -1 and 0.
        manager.recordStat(-1, 0);

        SyncRecord record = manager.getRecordByDefault();
        assertEquals(5, record.getLimit());
        assertEquals(7, record.getInterval());
        // The count is 0 here, unlike the 1 a SyncRecord gets when parsed from bad input.
        assertEquals(0, record.getCount());
        assertTrue(record.getTime() >= before);
    }

    @Test
    public void storagesBehindHiddenChecksAreSkipped() {
        MidEntity mid = entity("mid-x", 1);
        // Built with the same argument 3 as the PrefsCache below, these two keep nothing in this
        // environment: writes leave no trace and both reads return null.
        MidStorage[] unavailable = {new SettingsCache(app, 3), new FileCache(app, 3)};
        for (MidStorage storage : unavailable) {
            storage.writeEntity(mid);
            storage.saveRecord(new SyncRecord());
            assertNull(storage.getEntity());
            assertNull(storage.getRecord());
        }
        PrefsCache prefs = new PrefsCache(app, 3);
        prefs.writeEntity(mid);
        assertEquals("mid-x", prefs.getEntity().getMid());
    }

    @Test
    public void syncRecordParsesBadAndPartialRecords() {
        // Null, blank, malformed JSON and a JSON array all give the same defaults: time 0, count
        // 1, limit 1024, interval 3.
        for (String bad : new String[]{null, "  ", "{not json", "[]"}) {
            SyncRecord record = new SyncRecord(bad);
            assertEquals(0, record.getTime());
            assertEquals(1, record.getCount());
            assertEquals(1024, record.getLimit());
            assertEquals(3, record.getInterval());
        }
        // A JSON null for the interval counts as absent, so the interval falls back to 3 while the
        // count 6 is taken.
        String partial = "{\"" + SyncRecord.KEY_COUNT + "\":6,\"" + SyncRecord.KEY_INTERVAL + "\":null}";
        SyncRecord record = new SyncRecord(partial);
        assertEquals(6, record.getCount());
        assertEquals(3, record.getInterval());

        record.setTime(42);
        record.setLimit(9);
        // toString must give JSON the parsing constructor reads back, keeping both the values set
        // afterwards and the count parsed earlier.
        SyncRecord copy = new SyncRecord(record.toString());
        assertEquals(42, copy.getTime());
        assertEquals(9, copy.getLimit());
        assertEquals(6, copy.getCount());
    }

    @Test
    public void equalAndNewerHandleNulls() {
        // Util.equal compares mids only, so timestamps 1 and 5 with the same mid are equal;
        // getNewerMidEntity returns the given object itself, lets any entity beat null, and picks
        // the larger timestamp whichever side it is on.
        MidEntity older = entity("a", 1);
        MidEntity newer = entity("b", 2);
        assertTrue(Util.equal(null, null));
        assertFalse(Util.equal(older, null));
        assertFalse(Util.equal(null, older));
        assertTrue(Util.equal(older, entity("a", 5)));
        assertFalse(Util.equal(older, newer));

        assertNull(Util.getNewerMidEntity(null, null));
        assertSame(older, Util.getNewerMidEntity(null, older));
        assertSame(older, Util.getNewerMidEntity(older, null));
        assertSame(newer, Util.getNewerMidEntity(older, newer));
        assertSame(newer, Util.getNewerMidEntity(newer, older));
    }

    @Test
    public void loggingFollowsSetLogEnabled() {
        // The flag is set through a static call, so finally turns it off even if an assertion
        // fails, keeping it from changing later tests' logging.
        try {
            MidProvider.setLogEnabled(true);
            assertTrue(MidProvider.isLogEnabled());
            MidProvider.getCachedMid(app);
            // This count is the baseline; the read with logging off must add no entry under the
            // MID tag.
            int logged = ShadowLog.getLogsForTag("MID").size();
            assertTrue(logged > 0);

            MidProvider.setLogEnabled(false);
            assertFalse(MidProvider.isLogEnabled());
            MidProvider.getCachedMid(app);
            assertEquals(logged, ShadowLog.getLogsForTag("MID").size());
        } finally {
            MidProvider.setLogEnabled(false);
        }
    }
}
