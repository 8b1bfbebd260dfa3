package testsupport;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The libraries' singletons keep the first Context they get, and Robolectric gives each test a
 * new one: tests clear them before they start, and wait for the background threads to go idle.
 */
public final class Singletons {

    private static final String[] CLASSES = {
            "com.tencent.mid.storage.MidManager", "com.tencent.mid.http.MidReporter",
            "com.tencent.mid.api.MidNotifier", "com.tencent.mid.util.PrefsHelper",
            "com.tencent.mid.util.MidConfig", "com.vivo.ad.cache.FileCache"};

    private Singletons() {
    }

    public static void reset() throws Exception {
        for (String name : CLASSES) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Queues a marker on a one-thread queue and waits until it has run, twice, so that a task
     * which a queued task queues (addFile's prune) has run too.
     */
    public static void drain(Consumer<Runnable> queue) throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            final CountDownLatch done = new CountDownLatch(1);
            queue.accept(done::countDown);
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new AssertionError("queue did not go idle");
            }
        }
    }
}
