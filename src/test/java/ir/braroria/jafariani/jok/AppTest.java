package ir.braroria.jafariani.jok;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.body.MultipartFormDataBody;

import org.conscrypt.Conscrypt;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    // Sends fields to the stand-in as the app does.
    static String post(String url, String... fields) throws Exception {
        MultipartFormDataBody body = new MultipartFormDataBody();
        for (int i = 0; i < fields.length; i += 2) body.addStringPart(fields[i], fields[i + 1]);
        AsyncHttpPost request = new AsyncHttpPost(url);
        request.setBody(body);
        return AsyncHttpClient.getDefaultInstance().executeString(request, null).get();
    }
}
