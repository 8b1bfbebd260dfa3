/*
 * Robolectric tests of the ad material cache's housekeeping. Files are made straight in the cache
 * folder with chosen modification times, FileCache.getInstance() queues its start-up work on the
 * SDK worker, and drainWorker waits for that work before anything is checked. The last-clear time
 * kept in SettingsManager decides whether start-up wipes the folder, so setUp stores one from a
 * day back, which keeps it. The cases check pruning to 100 files oldest first, the five-day clear
 * and the stamp it leaves, and how checkMissingFiles and hasFile answer and refresh files.
 */
package com.vivo.ad.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cm.game.bai.u794;
import com.vivo.ad.model.AdData;
import com.vivo.mobilead.manager.SettingsManager;
import com.vivo.mobilead.util.CacheDirUtil;
import com.vivo.mobilead.util.ThreadUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Key of the stored last-clear time; the tests read and write it directly through
     * SettingsManager.
     */
    private static final String CLEAN_TIME = u794.֏("LC02Oyk4Jj91eystLjY6PTQ/a2czISIh", "ghodeyuk*8");

    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        setCleanTime(now - DAY);
    }

    private static void setCleanTime(long time) {
        SettingsManager.getInstance().putLong(CLEAN_TIME, time);
    }

    private static void drainWorker() throws InterruptedException {
        Singletons.drain(ThreadUtil::runOnWorker);
    }

    /** Writes a cache file, as the ad loader does, last modified at the given time. */
    private static File cached(String name, long modified) throws IOException {
        CacheDirUtil.prepareDirs();
        File file = new File(CacheDirUtil.getCacheDir(), name);
        // createNewFile returns false for a file that already exists, so isFile also accepts a
        // file left by an earlier call, as in the loop over clear cases.
        assertTrue(file.createNewFile() || file.isFile());
        file.setLastModified(modified);
        return file;
    }

    private static int cachedCount() {
        return new File(CacheDirUtil.getCacheDir()).list().length;
    }

    private static AdData ad(String... urls) {
        AdData ad = new AdData();
        ad.setFileUrls(Arrays.asList(urls));
        return ad;
    }

    @Test
    public void startupPrunesToAHundredAndAddFileEvictsTheOldest() throws Exception {
        for (int i = 0; i < 102; i++) {
            // f0 is 200 minutes old and f101 is 99, so f0 and f1 are the two oldest and the two
            // that start-up removes to get from 102 files to 100.
            cached("f" + i, now - (200 - i) * 60000L);
        }
        FileCache cache = FileCache.getInstance();
        drainWorker();
        assertEquals(100, cachedCount());
        assertFalse(new File(CacheDirUtil.getCacheDir(), "f0").exists());
        assertFalse(new File(CacheDirUtil.getCacheDir(), "f1").exists());

        String url = "http://ads.example/new.png";
        // At 300 minutes old this file is the oldest, yet addFile refreshes its time, so the prune
        // evicts f2 instead.
        File added = cached(cache.toFileName(url), now - 300 * 60000L);
        cache.addFile(url);
        drainWorker();
        assertEquals(100, cachedCount());
        assertTrue(added.exists());
        assertFalse(new File(CacheDirUtil.getCacheDir(), "f2").exists());
        assertTrue(added.lastModified() >= now - 1000);
    }

    @Test
    public void rootIsClearedEveryFiveDays() throws Exception {
        // More than five days back clears the folder and restamps; four days back keeps both; a
        // time three days ahead keeps the folder but is replaced by the present time.
        long[][] cases = {
                // stored clear time, whether the root is cleared, the stored time after
                {now - 5 * DAY - 1000, 1, 1}, {now - 4 * DAY, 0, 0}, {now + 3 * DAY, 0, 1}};
        for (long[] c : cases) {
            Singletons.reset();
            setCleanTime(c[0]);
            File file = cached("material", now);
            FileCache.getInstance();
            drainWorker();
            assertEquals(c[1] == 1, !file.exists());
            long stored = SettingsManager.getInstance().getLong(CLEAN_TIME, 0);
            if (c[2] == 1) {
                // The new stamp is taken during this case, so it lies between now and the clock
                // read here.
                assertTrue(stored >= now && stored <= System.currentTimeMillis());
            } else {
                assertEquals(c[0], stored);
            }
        }
    }

    @Test
    public void checkMissingFilesTellsWhetherAllAreCachedAndRefreshesThem() throws Exception {
        FileCache cache = FileCache.getInstance();
        drainWorker();
        String a = "http://ads.example/a.jpg";
        String b = "http://ads.example/b.mp4";
        File fileA = cached(cache.toFileName(a), now - 10 * DAY);
        cached(cache.toFileName(b), now - 10 * DAY);

        // Both files exist, so false means nothing is missing, and the check also moves a's time
        // from ten days back to the present.
        assertFalse(cache.checkMissingFiles(ad(a, b)));
        assertTrue(fileA.lastModified() >= now - 1000);
        assertTrue(cache.checkMissingFiles(ad(a, b, "http://ads.example/c.gif")));
        // Null data, an empty list and an AdData with no URLs set all count as nothing missing.
        assertFalse(cache.checkMissingFiles(null));
        assertFalse(cache.checkMissingFiles(ad()));
        AdData noUrls = new AdData();
        assertFalse(cache.checkMissingFiles(noUrls));

        assertTrue(cache.hasFile(a));
        // hasFile looks at the folder on each call, so deleting the file changes its answer
        // without telling the cache.
        assertTrue(fileA.delete());
        assertFalse(cache.hasFile(a));
        assertFalse(cache.hasFile(null));
    }
}
