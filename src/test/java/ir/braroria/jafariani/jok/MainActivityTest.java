/*
 * Drives MainActivity's tabs, login form and send form against JokeServer. It checks what reaches
 * the server, what is saved in the User preferences and which toast appears. The steps in each
 * method run in order because the saved user, the server's users and jokes, and the dialog state
 * carry over from one step to the next.
 */
package ir.braroria.jafariani.jok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnTheBestJokesAndEachTabOpensItsScreen() throws Exception {
        MainActivity activity = start();
        // assertSame relies on TypefaceUtils.load returning the one cached Typeface that the
        // Calligraphy-wrapped button already uses.
        assertTrue(RuntimeEnvironment.getApplication() instanceof myFont);
        assertSame(TypefaceUtils.load(activity.getAssets(), "behdad.ttf"),
                ((Button) activity.findViewById(R.id.tab_best)).getTypeface());
        assertNotNull(activity.findViewById(R.id.listView));
        // No user is saved yet, so the send and profile tabs both open the login form.
        click(R.id.tab_send);
        assertNotNull(activity.findViewById(R.id.btn_login));
        click(R.id.tab_profile);
        assertNotNull(activity.findViewById(R.id.btn_login));
        click(R.id.tab_gift);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GiftFragment);
        click(R.id.tab_best);
        assertNotNull(activity.findViewById(R.id.listView));
    }

    @Test
    public void logsInANewUserThenTheSameUserAndSendsNothingForAnEmptyField() throws Exception {
        start();
        click(R.id.tab_profile);
        type(R.id.et_username, "علی");
        type(R.id.et_password, "رمز");
        type(R.id.et_phone, "0912");
        click(R.id.btn_login);
        assertTrue(MainActivity.progressDialog.isShowing());
        waitUntil(() -> "شما ثبت نام کردید".equals(ShadowToast.getTextOfLatestToast()));
        String name = URLEncoder.encode("علی", "utf-8");
        // The name and password are saved URL-encoded and the phone as typed; the server keys its
        // record by the encoded name, and index 1 of the record is the phone.
        assertEquals(name, MainActivity.prefs.getString("Username", null));
        assertEquals(URLEncoder.encode("رمز", "utf-8"), MainActivity.prefs.getString("Pass", null));
        assertEquals("0912", MainActivity.prefs.getString("Phone", null));
        assertEquals("0912", server.users.get(name)[1]);

        // The same fields again: the name is now known and the password matches, so the server
        // answers ok and no new user is made.
        click(R.id.btn_login);
        waitUntil(() -> "شما وارد حساب کاربری خود شدید".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MainActivity.progressDialog.isShowing());

        // A wrong password for a known name makes the server answer no.
        type(R.id.et_password, "رمز دیگر");
        click(R.id.btn_login);
        waitUntil(() -> "ورود انجام نشد، نام کاربری یا پسورد را بررسی کنید".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MainActivity.progressDialog.isShowing());

        // An empty phone is refused before any request: the toast is checked right after the
        // click, without waitUntil, and the dialog never shows.
        type(R.id.et_phone, "");
        click(R.id.btn_login);
        assertEquals("لطفا شماره خود را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.progressDialog.isShowing());
    }

    @Test
    public void sendsAJokeOfTheSavedUserAndNoEmptyOneAndSaysWhenTheServerIsDown() throws Exception {
        postJokes("ali", 0);
        start();
        // Saving a user directly skips the login form, so the send tab opens its form.
        MainActivity.prefs.edit().putString("Username", "ali").putString("Pass", "pw").commit();
        click(R.id.tab_send);
        type(R.id.new_banners_matn, "یک جک");
        click(R.id.btn_send);
        waitUntil(() -> "جک شما با موفقیت ثبت شد و پس از تایید منتشر خواهد شد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((EditText) MainActivity.activity.findViewById(R.id.new_banners_matn)).getText().toString());
        String matn = URLEncoder.encode("یک جک", "utf-8");
        // The joke is stored and comes back on page 0 with its text URL-encoded.
        assertTrue(post("http://www.jokes.example/get_best.php", "Page", "0").contains("\"Matn\":\"" + matn + "\""));

        // The field is empty after the successful send, so this send is refused locally and the
        // server still holds one joke.
        click(R.id.btn_send);
        assertEquals("جک خالی قابل انتشار نیست", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.jokes.size());
        // cleartext gathers field names from plain-http requests only, so the password never went
        // over http.
        assertFalse(server.cleartext.contains("Pass"));

        // With the server stopped the send fails, and the progress dialog must be closed again.
        server.stop();
        type(R.id.new_banners_matn, "دو");
        click(R.id.btn_send);
        waitUntil(() -> "خطا در برقراری اتصال با سرور".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MainActivity.progressDialog.isShowing());
        // startServer restarts the same JokeServer object, which keeps its users and jokes, so
        // this send makes the count 2.
        startServer();
        type(R.id.new_banners_matn, "دو");
        click(R.id.btn_send);
        waitUntil(() -> server.jokes.size() == 2);
    }
}
