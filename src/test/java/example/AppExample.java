/*
 * Runs both libraries as an embedding app would and prints what they report instead of asserting.
 * It asks for a MID and waits up to a minute for either callback, then reads the cached MID. Next
 * it writes two material files on the worker, registering each with addFile once written, and
 * waits for the worker before asking checkMissingFiles about an ad whose files are all cached and
 * one with an extra URL.
 */
package example;

import android.app.Application;

import com.tencent.mid.api.MidCallback;
import com.tencent.mid.http.MidProvider;
import com.vivo.ad.cache.FileCache;
import com.vivo.ad.model.AdData;
import com.vivo.mobilead.util.CacheDirUtil;
import com.vivo.mobilead.util.ThreadUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app that embeds both libraries, run by Robolectric: mvn -B test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        final CountDownLatch answered = new CountDownLatch(1);
        // Either callback counts the latch down, so the wait ends on success or failure alike.
        MidProvider.requestMid(app, new MidCallback() {
            @Override
            public void onSuccess(Object data) {
                System.out.println("requestMid: onSuccess " + data);
                answered.countDown();
            }

            @Override
            public void onFail(int code, String message) {
                System.out.println("requestMid: onFail " + code + " " + message);
                answered.countDown();
            }
        });
        // The result of await is not checked, so after 60 seconds the example goes on with
        // whatever is cached.
        answered.await(60, TimeUnit.SECONDS);
        String mid = MidProvider.getCachedMid(app);
        System.out.println("getCachedMid: " + mid + ", isValidMid: " + MidProvider.isValidMid(mid));

        // The ad loader downloads on the SDK's worker, after the cache's own start-up tasks:
        // each material file goes into the cache folder, then is registered.
        final FileCache cache = FileCache.getInstance();
        final String[] urls = {"http://ads.example/splash.jpg", "http://ads.example/clip.mp4"};
        final CountDownLatch loaded = new CountDownLatch(1);
        ThreadUtil.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheDirUtil.prepareDirs();
                    for (String url : urls) {
                        // Files are named by toFileName, the same mapping checkMissingFiles uses
                        // to find a URL's file.
                        FileOutputStream out = new FileOutputStream(new File(CacheDirUtil.getCacheDir(), cache.toFileName(url)));
                        out.write(url.getBytes("UTF-8"));
                        out.close();
                        cache.addFile(url);
                    }
                } catch (IOException e) {
                    System.out.println("download failed: " + e);
                }
                // Queued behind the tasks addFile put on the worker, this countdown runs only
                // after them, so the checks below see the finished cache.
                ThreadUtil.runOnWorker(loaded::countDown);
            }
        });
        loaded.await(60, TimeUnit.SECONDS);
        AdData cachedAd = new AdData();
        cachedAd.setFileUrls(Arrays.asList(urls));
        AdData otherAd = new AdData();
        // The third URL has no file, so this ad reports true while the fully cached one reports
        // false.
        otherAd.setFileUrls(Arrays.asList(urls[0], urls[1], "http://ads.example/missing.png"));
        System.out.println("checkMissingFiles(two cached files): " + cache.checkMissingFiles(cachedAd));
        System.out.println("checkMissingFiles(with a missing file): " + cache.checkMissingFiles(otherAd));
    }
}
