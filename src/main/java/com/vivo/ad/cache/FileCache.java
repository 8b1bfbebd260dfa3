/*
 * Tracks the files in one cache directory and caps them at maxCount, which is 100 for the
 * singleton, by deleting the file with the oldest modification time. fileCount is a running
 * estimate: enforceLimit sets it from a directory listing, addFile increments it and every
 * deleteOldestFile call decrements it. File names come from FileNameUtil.fromUrl. Touching a file
 * sets its modification time to now, so recently used files survive eviction. Counting and
 * eviction run on worker threads under the instance lock, and the whole root directory is wiped
 * once five days have passed since the last wipe.
 */
package com.vivo.ad.cache;

import android.text.TextUtils;

import com.cm.game.bai.u794;
import com.vivo.ad.model.AdData;
import com.vivo.mobilead.manager.SettingsManager;
import com.vivo.mobilead.util.CacheDirUtil;
import com.vivo.mobilead.util.FileNameUtil;
import com.vivo.mobilead.util.ThreadUtil;
import com.vivo.mobilead.util.VADLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FileCache {
    private static FileCache instance;

    private final int maxCount;
    private final AtomicInteger fileCount;

    private String cacheDir;

    /**
     * fileCount must be assigned before enforceLimit queues work that reads it. The expiry wipe
     * and the limit check are both queued and may run in either order.
     */
    private FileCache(String cacheDir, int maxCount) {
        this.cacheDir = cacheDir;
        this.maxCount = maxCount;
        cleanExpiredFiles();
        CacheDirUtil.prepareDirs();
        fileCount = new AtomicInteger();
        enforceLimit();
    }

    public static synchronized FileCache getInstance() {
        if (instance == null) {
            instance = new FileCache(CacheDirUtil.getCacheDir(), 100);
        }
        return instance;
    }

    /**
     * Recounts from a directory listing; a null listing keeps the previous count. It then deletes
     * oldest files until the count is at most maxCount. Example: 103 files with a cap of 100 gives
     * three deletions, each lowering the count by one.
     */
    private void enforceLimit() {
        ThreadUtil.runOnWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (FileCache.this) {
                    try {
                        File[] files = new File(cacheDir).listFiles();
                        if (files != null) {
                            fileCount.set(files.length);
                        }
                        while (fileCount.get() > maxCount) {
                            VADLog.d(u794.֏("JQkcASEQBgBpWQQACg==", "ghodeyuk*8"),
                                    u794.֏("BQ0JCxccVQ9PVAIcCkhFGgAZWF0JHE8CDBUQS0RNClJP", "ghodeyuk*8") + fileCount.get());
                            deleteOldestFile();
                        }
                        VADLog.i(u794.֏("JQkcASEQBgBpWQQACg==", "ghodeyuk*8"),
                                u794.֏("BAkMDAAdMwJGXRQ=", "ghodeyuk*8") + fileCount.get());
                    } catch (Exception e) {
                        e.printStackTrace();
                        VADLog.d(u794.֏("JQkcASEQBgBpWQQACg==", "ghodeyuk*8"),
                                u794.֏("BAkDBxAVFB9PewYLBwErDBgqRFwhAQMIMAoUDE91BhhPAgQQGQ5OFEcNVUQ=", "ghodeyuk*8") + e);
                    }
                }
            }
        });
    }

    /**
     * Queued as separate work, so the deletion runs after addFile releases the lock instead of
     * inside it.
     */
    private void pruneAsync() {
        ThreadUtil.runOnWorker(new Runnable() {
            @Override
            public void run() {
                deleteOldestFile();
            }
        });
    }

    /**
     * Linear scan for the smallest lastModified; on a tie the first file listed is kept as the
     * oldest. The finally block lowers fileCount by one on every call.
     */
    private void deleteOldestFile() {
        synchronized (this) {
            try {
                File oldestFile = null;
                long oldestTime = 0;

                File[] files = new File(cacheDir).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (oldestFile == null) {
                            oldestTime = file.lastModified();
                            oldestFile = file;
                        } else {
                            long modified = file.lastModified();
                            if (modified < oldestTime) {
                                oldestTime = modified;
                                oldestFile = file;
                            }
                        }
                    }

                    if (oldestFile != null) {
                        oldestFile.delete();
                        VADLog.e(u794.֏("JQkcASEQBgBpWQQACg==", "ghodeyuk*8"),
                                u794.֏("ExoWRBEWVQ9PVAIcCkQDEBkOCgJH", "ghodeyuk*8") + oldestFile.getName() + u794.֏("RwEcRAEcGQ5eXQNGQUpL", "ghodeyuk*8"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                fileCount.addAndGet(-1);
            }
        }
    }

    /**
     * Compares against a stored wipe time that defaults to 0, so the first run always wipes the
     * root directory. The threshold is 5 * 24 * 3600 * 1000 = 432,000,000 ms, which fits in an
     * int.
     */
    private void cleanExpiredFiles() {
        ThreadUtil.runOnWorker(new Runnable() {
            @Override
            public void run() {
                final long now = System.currentTimeMillis();
                // 如果系统时间被改过，则重置以清理时间为现在
                long cleanTime = SettingsManager.getInstance().getLong(u794.֏("LC02Oyk4Jj91eystLjY6PTQ/a2czISIh", "ghodeyuk*8"), 0L);
                if (cleanTime > now) {
                    SettingsManager.getInstance().putLong(u794.֏("LC02Oyk4Jj91eystLjY6PTQ/a2czISIh", "ghodeyuk*8"), now);
                }
                // After a reset for a future stored time, cleanTime still holds that future value,
                // so the difference is negative and this run returns without wiping.
                boolean isLongTime = (now - cleanTime >= 5 * 24 * 3600 * 1000);
                if (!isLongTime) return; // 未到清理时间, 5天
                // 每五天清理一次
                String path = CacheDirUtil.getRootDir();
                if (!TextUtils.isEmpty(path)) {
                    File rootFile = new File(path);
                    CacheDirUtil.deleteDir(rootFile);
                }
                // Recording the wipe time restarts the five-day period.
                SettingsManager.getInstance().putLong(u794.֏("LC02Oyk4Jj91eystLjY6PTQ/a2czISIh", "ghodeyuk*8"), now);
            }
        });
    }

    /**
     * Only an existing regular file gets its timestamp refreshed; a missing file is just logged.
     */
    private void touchFile(final String fileUrl) {
        final long now = System.currentTimeMillis();
        VADLog.d(u794.֏("JQkcASEQBgBpWQQACg==", "ghodeyuk*8"), u794.֏("EhoDXkU=", "ghodeyuk*8") + fileUrl + u794.֏("R0VCSRAJEQpeXUcuBggAWTkKWUxHJQAADB8cDk4YEwECAV9Z", "ghodeyuk*8") + now);
        File f = new File(cacheDir, toFileName(fileUrl));
        if (f.isFile() && f.exists()) {
            f.setLastModified(now);
        }
    }

    /**
     * Example: with a count of 100 and a cap of 100, a deletion is queued, the count becomes 101,
     * and it drops back to 100 when the deletion runs.
     */
    public void addFile(final String fileUrl) {
        ThreadUtil.runOnWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (FileCache.this) {
                    if (fileCount.get() >= maxCount) {
                        pruneAsync();
                    }
                    fileCount.addAndGet(1);
                    touchFile(fileUrl);
                }
            }
        });
    }

    /**
     * Returns true if any URL of the ad has no cached file. Present files are touched along the
     * way so eviction keeps them. A null ad or an empty URL list gives false.
     */
    public boolean checkMissingFiles(AdData splashAd) {
        if (splashAd == null) {
            return false;
        }

        List<String> fileUrls = splashAd.getFileUrls();
        if (fileUrls == null || fileUrls.size() == 0) {
            return false;
        }
        boolean hasMissing = false;
        for (String fileUrl : fileUrls) {
            if (hasFile(fileUrl)) {
                refreshIfExists(fileUrl);
            } else {
                hasMissing = true;
            }
        }
        return hasMissing;
    }

    /**
     * Checks existence under the mapped file name; any exception is printed and reported as false.
     */
    public boolean hasFile(String fileUrl) {
        try {
            String fileName = toFileName(fileUrl);
            File file = new File(cacheDir, fileName);
            return file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs on the caller's thread without the instance lock, unlike the touch done in addFile.
     */
    public void refreshIfExists(String fileUrl) {
        try {
            File file = new File(cacheDir, toFileName(fileUrl));
            if (file.exists()) {
                touchFile(fileUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the existence checks and the touch use this mapping, so they agree on where a URL's
     * file lives.
     */
    public String toFileName(String url) {
        return FileNameUtil.fromUrl(url);
    }

}
