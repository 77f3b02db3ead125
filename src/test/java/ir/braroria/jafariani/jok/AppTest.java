package ir.braroria.jafariani.jok;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.widget.PullRefreshLayout;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.body.MultipartFormDataBody;

import org.conscrypt.Conscrypt;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import jokeserver.JokeServer;

// Starts the app against a fresh joke server stand-in for each test.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    JokeServer server = new JokeServer();

    @Before
    public void startServer() throws Exception {
        server.start(SSLContext.getInstance("TLS", Conscrypt.newProvider()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> !MainActivity.progressDialog.isShowing());
        return activity;
    }

    // Lets the answers come back through runOnUiThread until the condition holds.
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void type(int id, String text) {
        ((EditText) MainActivity.activity.findViewById(id)).setText(text);
    }

    static void click(int id) {
        MainActivity.activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Registers a user and posts jokes "جک 1" to "جک N" of them, through the stand-in.
    static void postJokes(String user, int count) throws Exception {
        post("https://api.funapp.example/login.php", "Username", user, "Pass", "pw", "Phone", "0912");
        for (int i = 1; i <= count; i++) {
            post("https://www.jokeserver.example/new_banners.php", "Username", user, "Pass", "pw",
                    "Matn", URLEncoder.encode("جک " + i, "utf-8"));
        }
    }

    static ListView list() {
        return MainActivity.activity.findViewById(R.id.listView);
    }

    // With the no-connection dialog showing: its retry loads the list once the network is back, and its
    // exit, in the dialog that a pull brings once the network is gone again, finishes the activity.
    static void retryThenExit(MainActivity activity) throws Exception {
        network(ConnectivityManager.TYPE_WIFI, true);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> list().getCount() == 1);
        network(ConnectivityManager.TYPE_WIFI, false);
        pull(activity.findViewById(R.id.refresh));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Pulls the list down from its top.
    static void pull(PullRefreshLayout refresh) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, action == MotionEvent.ACTION_DOWN ? 10 : 300, 0));
        }
    }

    static void network(int type, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                type, 0, true, connected ? State.CONNECTED : State.DISCONNECTED));
    }

    // A device without that radio, such as a Wi-Fi-only tablet, has no info for its type.
    static void noRadio(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(type, null);
    }

    // Sends fields to the stand-in as the app does.
    static String post(String url, String... fields) throws Exception {
        MultipartFormDataBody body = new MultipartFormDataBody();
        for (int i = 0; i < fields.length; i += 2) body.addStringPart(fields[i], fields[i + 1]);
        AsyncHttpPost request = new AsyncHttpPost(url);
        request.setBody(body);
        return AsyncHttpClient.getDefaultInstance().executeString(request, null).get(10, TimeUnit.SECONDS);
    }
}
