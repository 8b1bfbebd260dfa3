/*
 * Robolectric tests of the MID request flow. They check what a MidCallback is told, the per-day
 * request count in MidNotifier's preferences, MidManager's sync record, MidReporter's failure
 * back-off and daily limit, and HttpSender against a local socket server that answers once. Each
 * test sets up state through the library's own calls, runs any queued background work with
 * drainTasks, and then asserts.
 */
package com.tencent.mid.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.cm.game.bai.StringDecoder;
import com.cm.game.bai.u794;
import com.tencent.mid.api.MidCallback;
import com.tencent.mid.api.MidEntity;
import com.tencent.mid.api.MidNotifier;
import com.tencent.mid.storage.MidManager;
import com.tencent.mid.storage.SyncRecord;
import com.tencent.mid.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class MidRequestTest {

    private Application app;

    /** What a callback was told, in order: the MID, or the failure code. */
    private final List<Object> answers = new ArrayList<Object>();
    /**
     * Success data and failure codes go into one list, so tests can assert both their order and
     * how many answers there were. Failure messages are dropped.
     */
    private final MidCallback callback = new MidCallback() {
        @Override
        public void onSuccess(Object data) {
            answers.add(data);
        }

        @Override
        public void onFail(int code, String message) {
            answers.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Runs before each test, together with fetching the Robolectric application.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Util.isNetworkAvailable return false.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private void storeMid(String mid) {
        MidEntity entity = new MidEntity();
        entity.setMid(mid);
        // The MID is stored through MidManager, the same path the library uses.
        MidManager.getInstance(app).saveMidToAllSources(entity);
    }

    private static void drainTasks() throws InterruptedException {
        // TaskExecutor runs tasks one at a time in queue order, so work queued through its execute
        // runs only after every task queued before it.
        Singletons.drain(TaskExecutor.getInstance()::execute);
    }

    private int todaysRequestCount() {
        // The key is a fixed prefix plus today's yyyyMMdd, so each day has its own count. A value
        // of -1 means nothing was stored today.
        String key = StringDecoder.decode("NC0hIDo1PCZjbDg=", "ghodeyuk*8") + Util.getDateString(0);
        return MidNotifier.getInstance(app).getPreferences().getInt(key, -1);
    }

    @Test
    public void storedMidIsAnsweredAtOnceThenTheBackgroundCheckSavesItsRecord() throws Exception {
        goOffline();
        storeMid("mid-stored");
        long before = System.currentTimeMillis();

        MidProvider.requestMid(app, callback);
        // This is checked before any draining, so the stored MID must be delivered synchronously,
        // inside requestMid.
        assertEquals(Arrays.<Object>asList("mid-stored"), answers);

        drainTasks();
        SyncRecord record = MidManager.getInstance(app).getRecordByDefault();
        // After the background check, the record holds count 2 and a time no earlier than the
        // start of the test.
        assertEquals(2, record.getCount());
        assertTrue(record.getTime() >= before);
        // The background check must not send a second answer.
        assertEquals(1, answers.size());
    }

    @Test
    public void backgroundCheckWaitsOutTheInterval() throws Exception {
        goOffline();
        storeMid("mid-stored");
        // Writing a record now means the interval has not passed when fetchMid runs.
        MidManager.getInstance(app).recordStat(-1, -1);
        long saved = MidManager.getInstance(app).getRecordByDefault().getTime();

        MidProvider.fetchMid(app, callback);
        drainTasks();
        SyncRecord record = MidManager.getInstance(app).getRecordByDefault();
        assertEquals(0, record.getCount());
        // An unchanged time and a zero count show that the background check did nothing.
        assertEquals(saved, record.getTime());
    }

    @Test
    public void noMidAndNoNetworkFails10010() throws Exception {
        goOffline();
        MidProvider.requestMid(app, callback);
        drainTasks();
        // With no MID and no network, the only answer is the failure code.
        assertEquals(Arrays.<Object>asList(-10010), answers);
    }

    @Test
    public void noMidWithNetworkCountsTheRequestAndReportsTheServerStep() throws Exception {
        // goOffline is not called, so Robolectric's default connected network stays in place.
        MidProvider.requestMid(app, callback);
        drainTasks();
        // The request's charset name is hidden, so the server step ends in -10030.
        assertEquals(Arrays.<Object>asList(-10030), answers);
        // checkDailyLimit stores the day's count as it stood before this request.
        assertEquals(0, todaysRequestCount());
    }

    @Test
    public void getOrRequestMidGivesTheStoredMidOrFetchesInTheBackground() throws Exception {
        String placeholder = MidProvider.getOrRequestMid(app);
        // With nothing stored, the method returns a value that is not a valid MID instead of
        // waiting.
        assertFalse(Util.isMidValid(placeholder));
        drainTasks();
        assertEquals(0, todaysRequestCount());

        storeMid("mid-now");
        // A fresh state makes the next call read the MID that was just stored.
        Singletons.reset();
        assertEquals("mid-now", MidProvider.getOrRequestMid(app));
    }

    @Test
    public void repeatedFailuresBackOffForThirtyMinutes() throws Exception {
        MidReporter reporter = MidReporter.getInstance(app);
        // requestMidFromServer is private, so it is reached through reflection.
        Method request = MidReporter.class.getDeclaredMethod("requestMidFromServer",
                int.class, MidRequest.class, MidCallback.class);
        request.setAccessible(true);
        for (int i = 0; i < 5; i++) {
            request.invoke(reporter, 2, new DeviceInfoRequest(app), callback);
        }
        // Four failures pass through to the server step; the fifth call in a row is refused with
        // -10050.
        assertEquals(Arrays.<Object>asList(-10030, -10030, -10030, -10030, -10050), answers);

        Field last = MidReporter.class.getDeclaredField("lastFailureTime");
        last.setAccessible(true);
        // The time is moved back 30 * 60 * 1000 = 1,800,000 ms plus 1 ms, so the back-off has just
        // ended and the next call reaches the server step again.
        last.setLong(reporter, System.currentTimeMillis() - 30 * 60 * 1000 - 1);
        request.invoke(reporter, 2, new DeviceInfoRequest(app), callback);
        assertEquals(-10030, answers.get(5));
    }

    @Test
    public void dailyLimitCountsOnFromTheStoredCountAndStopsPastAThousand() {
        MidReporter reporter = MidReporter.getInstance(app);
        String key = StringDecoder.decode("NC0hIDo1PCZjbDg=", "ghodeyuk*8") + Util.getDateString(0);
        // commit writes synchronously, so checkDailyLimit sees the stored 7.
        MidNotifier.getInstance(app).getPreferences().edit().putInt(key, 7).commit();

        assertTrue(reporter.checkDailyLimit());
        assertTrue(reporter.checkDailyLimit());
        // Starting from 7, the first call stores 7 and the second stores 8.
        assertEquals(8, todaysRequestCount());

        // The field is set directly, past the limit, to check the refusal.
        reporter.dailyRequestCount = 1001;
        assertFalse(reporter.checkDailyLimit());
    }

    /**
     * Answers one POST with 202 and keeps its body. The request's header names are hidden
     * strings, which a strict HTTP server refuses, so this one reads only what it needs.
     */
    private static Thread serveOnce(final ServerSocket server, final ByteArrayOutputStream body) {
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                int length = 0;
                // Header lines are read up to the blank line that ends them.
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                        // "content-length:" is 15 characters, so substring(15) keeps only the
                        // number.
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                for (int i = 0; i < length; i++) {
                    // ISO-8859-1 maps each byte to one char, so read() returns the original byte
                    // values.
                    body.write(in.read());
                }
                OutputStream out = socket.getOutputStream();
                // Content-Length 0 and Connection close let the client finish reading without
                // waiting for more data.
                out.write("HTTP/1.1 202 Accepted\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                out.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void httpSenderPostsToAServerAndIsSpentAfterClose() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 picks any free port, the backlog is 1, and the server binds to loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread serving = serveOnce(server, received);
            String base = "http://127.0.0.1:" + server.getLocalPort();
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("a", "1");
            params.put("b", "2");
            HttpSender sender = new HttpSender(base, params);
            // Each name and value is joined with separators from u794.֏, in LinkedHashMap
            // insertion order, after the base address and path.
            assertEquals(base + "/p" + u794.֏("WA==", "ghodeyuk*8") + "a" + u794.֏("Wg==", "ghodeyuk*8") + "1"
                    + u794.֏("QQ==", "ghodeyuk*8") + "b" + u794.֏("Wg==", "ghodeyuk*8") + "2", sender.buildUrl("/p"));

            HttpSender plain = new HttpSender(base, null);
            // With null parameters, only the path is appended to the base address.
            assertEquals(base + "/mid", plain.buildUrl("/mid"));
            HttpResponse2 rsp = plain.postData("/mid", new byte[]{1, 2, 3}, "gzip", 2);
            // Joining the server thread, for up to ten seconds, makes sure the body has been fully
            // received before it is compared.
            serving.join(10000);
            assertEquals(202, rsp.getCode());
            assertTrue(Arrays.equals(new byte[]{1, 2, 3}, received.toByteArray()));

            plain.close();
            // A second close must not throw.
            plain.close();
            try {
                // After close, a post is expected to throw NullPointerException.
                plain.postData("/mid", new byte[]{1}, "gzip", 2);
                fail("a closed sender posted");
            } catch (NullPointerException expected) {
                // spent
            }
        }
    }
}
