/*
 * Base class for the app's Robolectric tests. Once per class, the JVM trust store is pointed at
 * RentalServer's key store. Before each test, a fresh RentalServer starts and its port is written
 * into the HTTPS proxy properties so the app's requests reach it; the server is stopped after each
 * test. Helpers drive the app from outside: signIn stores a server-issued token, call talks to the
 * server with its own client, waitUntil and waitForAnswers pump the main looper while OkHttp
 * threads work, and start, next and nextIntent bring up and follow screens.
 */
package com.yzq.rent;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.king.base.util.PrefsUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rentalserver.RentalServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as it is joined by its manifest (the Application first) against the server
 * stand-in on loopback, reached over TLS through the JVM's proxy settings and trusted through its trust
 * store, both set for every client (the app's OkHttp, Glide's HttpURLConnection, {@link #call}).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected RentalServer server;
    protected Application app;
    /** The latest screen that start brought up, to take it through the rest of its life. */
    protected ActivityController<? extends Activity> latest;

    /** Before the app is made: its HTTP client takes the JVM's trust store when it is built. */
    @BeforeClass
    public static void trustServer() {
        System.setProperty("javax.net.ssl.trustStore", RentalServer.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", RentalServer.KEY_STORE_PASSWORD);
    }

    @Before
    public void startServer() {
        // Port 0 is passed and the actual port is read back from server.port(), so the proxy port
        // has to be set after start in every test.
        server = RentalServer.start(0);
        // https.proxyHost and https.proxyPort are standard JVM properties, read by
        // HttpURLConnection and by the default ProxySelector that OkHttp uses.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs a customer in as the SMS login would and saves the token as the app does. */
    protected String signIn(String phone) {
        String token = server.userToken(phone);
        PrefsUtils.put(app, "token", token);
        // Role 0 is stored with a customer token; a test that stores 1 instead gets the partner
        // variant of screens.
        PrefsUtils.put(app, "role", 0);
        return token;
    }

    /** A plain call to the stand-in as another client (partner app, browser) makes it, through the proxy. */
    protected JSONObject call(String method, String url, String token, String json) throws Exception {
        // A null json sends no body, which is what GET and DELETE need.
        Request.Builder request = new Request.Builder().url(url)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        if (token != null) request.header("token", token);
        // A new OkHttpClient is built for each call, so interceptors a test installs on the app's
        // client never affect these calls. The response body must be a JSON object, or parsing
        // throws.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Runs the main looper until the condition holds: answers arrive from OkHttp's threads. */
    protected void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Idling first runs the callbacks that OkHttp threads have posted, then the
                // condition is checked, then the ten-second deadline. The 20 ms sleep gives those
                // threads time to progress.
                shadowOf(getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the HTTP client has no call left and the main looper has handled every answer posted to it. */
    protected void waitForAnswers() {
        Dispatcher calls = OkHttpUtils.getOkHttpClient().dispatcher(); // a call's answer is posted before the call ends
        waitUntil(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        // The last idle inside waitUntil may have run before the final answers were posted; this
        // extra idle handles them.
        shadowOf(getMainLooper()).idle();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible; the
        // controller is kept in latest.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        latest = screen;
        return screen.get();
    }

    /** The live threads of java.util.Timer, which names them Timer-N. */
    protected static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-")) timers.add(t);
        return timers;
    }

    /** The next screen that the app started (the latest start), checked and brought up. */
    protected <T extends Activity> T next(Class<T> type) {
        waitUntil(() -> {
            // Peeking does not consume the intent, so if another screen was started first, this
            // waits until it times out. Only once the next intent matches is it taken and
            // launched.
            Intent started = shadowOf(app).peekNextStartedActivity();
            return started != null && started.getComponent() != null
                    && type.getName().equals(started.getComponent().getClassName());
        });
        return start(type, shadowOf(app).getNextStartedActivity());
    }

    protected Intent nextIntent() {
        final Intent[] started = new Intent[1];
        // A one-element array carries the intent out of the lambda. Each call consumes exactly one
        // started intent.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    protected void waitToast(String text) {
        // Only the latest toast is compared, so a matching toast followed by any other toast never
        // satisfies this.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter, so rows outside the visible area can be read
        // too.
        return list.getAdapter().getView(position, null, list);
    }

    protected static void touch(View v, int action, float x, float y) {
        // Down and event times are 0, and the coordinates are in the view's own space. The event
        // goes straight to dispatchTouchEvent without passing through a window.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A finger drag by dx, dy: down at the top refreshes, up at the end loads more, sideways scrolls a row. */
    protected static void drag(View v, float x, float y, float dx, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // Two moves of half the distance each: the first can pass a touch slop and start the drag,
        // and the second moves the rest of the way.
        touch(v, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Scrolls the list to its end and drags up there: load more. */
    protected static void loadMore(ListView list) {
        // Selecting the last row and idling lets the list lay it out. scrollListBy then pushes the
        // list fully to its end, ready for the 180 px upward drag on its parent.
        list.setSelection(list.getCount() - 1);
        shadowOf(getMainLooper()).idle();
        list.scrollListBy(list.getHeight());
        shadowOf(getMainLooper()).idle();
        drag((View) list.getParent(), 50, 200, 0, -180);
    }

    /** Picks the rows of the open picker's lists and confirms. */
    protected static void pick(int... rows) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        int list = 0;
        for (View v : views) {
            if (v instanceof ListView) {
                ((ListView) v).performItemClick(null, rows[list], rows[list]);
                list++;
            }
        }
        for (View v : views) {
            if (v instanceof TextView && "确定".equals(((TextView) v).getText().toString())) v.performClick();
        }
    }

    private static void collect(View view, List<View> out) {
        // Pre-order traversal puts each parent before its children, which fixes the list order
        // that pick relies on.
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
