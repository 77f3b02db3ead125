/*
 * Checks the profile screen of a saved user against JokeServer. It lists only that user's jokes
 * and shows the saved name and the decoded phone. It also reports the joke count to the server,
 * which lands in index 2 of the user's record. The screen reloads on pull and keeps working when
 * the server is down or the device is offline. openProfile saves the user only after start and
 * before clicking the tab, because onTab opens login instead of the profile while no username is
 * saved.
 */
package ir.braroria.jafariani.jok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.BaseAdapter;

import com.baoyz.widget.PullRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

public class ProfileFragmentTest extends AppTest {

    MainActivity openProfile() throws Exception {
        MainActivity activity = start();
        // The phone is saved URL-encoded with a space, so the shown 0912 345 proves it is decoded.
        MainActivity.prefs.edit().putString("Username", "ali").putString("Pass", "pw")
                .putString("Phone", URLEncoder.encode("0912 345", "utf-8")).commit();
        click(R.id.tab_profile);
        return activity;
    }

    @Test
    public void showsTheUsersOwnJokesAndReportsTheirCountAlsoAfterARefresh() throws Exception {
        // Another user's joke comes first, so a count of 2 shows that the list holds only ali's
        // jokes.
        postJokes("reza", 1);
        postJokes("ali", 2);
        MainActivity activity = openProfile();
        waitUntil(() -> list().getCount() == 2 && "2".equals(server.users.get("ali")[2]));
        assertEquals("ali", text(activity.findViewById(R.id.container), R.id.name));
        assertEquals("0912 345", text(activity.findViewById(R.id.container), R.id.number));
        // The server gives a user's jokes newest first with no other order, so joke 2 leads.
        assertEquals("جک 2", text(list().getChildAt(0), R.id.row_list_matn));

        // Posted behind the screen's back: only the pull can bring it in, and the reported count
        // then follows to 3.
        post("https://www.jokeserver.example/new_banners.php", "Username", "ali", "Pass", "pw", "Matn", "3");
        PullRefreshLayout refresh = activity.findViewById(R.id.refresh);
        pull(refresh);
        waitUntil(() -> list().getCount() == 3 && refresh.getAlpha() == 1 && "3".equals(server.users.get("ali")[2]));
        // The list and count requests must carry the password to get an answer, and none came over
        // plain http.
        assertFalse(server.cleartext.contains("Pass"));
    }

    @Test
    public void anEmptyProfileAndRequestsThatCannotReachTheServerLeaveItWorking() throws Exception {
        postJokes("ali", 0);
        MainActivity activity = openProfile();
        // With no jokes, page 0 comes back as an empty body; the screen must still close its
        // dialog.
        waitUntil(() -> !MainActivity.progressDialog.isShowing());
        post("https://www.jokeserver.example/new_banners.php", "Username", "ali", "Pass", "pw", "Matn", "1");
        PullRefreshLayout refresh = activity.findViewById(R.id.refresh);
        pull(refresh);
        waitUntil(() -> list().getCount() == 1 && refresh.getAlpha() == 1);

        server.stop();
        // The server is stopped, so this like request cannot get through, and the pull after it
        // must end with the connection-error toast and alpha back at 1.
        list().getChildAt(0).findViewById(R.id.imglike).performClick();
        ((BaseAdapter) list().getAdapter()).notifyDataSetChanged();
        pull(refresh);
        waitUntil(() -> "خطا در برقراری اتصال با سرور".equals(ShadowToast.getTextOfLatestToast()) && refresh.getAlpha() == 1);
        // The restarted server keeps its jokes, so one more post makes 2 rows and a reported count
        // of 2.
        startServer();
        post("https://www.jokeserver.example/new_banners.php", "Username", "ali", "Pass", "pw", "Matn", "2");
        pull(refresh);
        waitUntil(() -> list().getCount() == 2 && "2".equals(server.users.get("ali")[2]));
    }

    @Test
    public void itsRowsLikeCopyAndShare() throws Exception {
        postJokes("ali", 1);
        MainActivity activity = openProfile();
        waitUntil(() -> list().getCount() == 1);
        View row = list().getChildAt(0);
        // Likes from the profile rows reach the same server record as likes from the best list,
        // first up and then back down.
        row.findViewById(R.id.imglike).performClick();
        assertEquals("1", text(row, R.id.row_list_like));
        waitUntil(() -> server.jokes.get(0).dost == 1);
        row.findViewById(R.id.imglike).performClick();
        waitUntil(() -> server.jokes.get(0).dost == 0);

        row.findViewById(R.id.imgcopy).performClick();
        assertEquals("جک 1", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        row.findViewById(R.id.imgshare).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("جک 1\n"));
    }

    @Test
    public void withoutAConnectionTheDialogRetriesOrExits() throws Exception {
        postJokes("ali", 1);
        // Offline before the profile opens: list() finds the profile's list by the same listView
        // id, so the retry in retryThenExit loads its single joke.
        noRadio(ConnectivityManager.TYPE_MOBILE);
        network(ConnectivityManager.TYPE_WIFI, false);
        MainActivity activity = openProfile();
        retryThenExit(activity);
    }
}
