/*
 * Checks the best-jokes list against JokeServer. It covers decoding of URL-encoded names and
 * texts, paging by scroll, pull-to-refresh, and likes kept both locally and on the server. It also
 * covers copy and share, the no-connection dialog and the relative-time labels of rows. Each test
 * seeds the server through postJokes or post, starts the activity, and uses waitUntil so that
 * asynchronous answers reach the UI thread before it asserts.
 */
package ir.braroria.jafariani.jok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.widget.PullRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.HashMap;

import ir.braroria.jafariani.jok.like.LikeStorage;

public class BestListFragmentTest extends AppTest {

    /**
     * The name has a space and non-ASCII letters, so the decoded title shows that the URL-encoded
     * form sent to the server is decoded for display.
     */
    static final String USER = "علی رضا";

    @Test
    public void loadsTheBestJokesDecoded() throws Exception {
        postJokes(URLEncoder.encode(USER, "utf-8"), 2);
        // Raises joke 1's Dost to 1 on the server, so it sorts ahead of joke 2 by likes.
        post("http://www.jokes.example/test_edit_banners.php", "ID", "1", "Dost", "true");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Right after setup the shared progress dialog is the latest dialog, so loading has begun
        // before waitUntil lets the answer in.
        assertSame(MainActivity.progressDialog, ShadowDialog.getLatestDialog());
        waitUntil(() -> list().getCount() == 2);
        View row = list().getChildAt(0);
        assertEquals(USER, text(row, R.id.row_list_title));
        // The server sorts by Dost, highest first, and newest first among equals, so the liked
        // joke 1 comes before the newer joke 2.
        assertEquals("جک 1", text(row, R.id.row_list_matn));
        assertEquals("1", text(row, R.id.row_list_like));
        // Date is whole minutes since posting, and a just-posted joke has 0.
        assertEquals("همین الان", text(row, R.id.row_list_time));
        assertEquals("جک 2", text(list().getChildAt(1), R.id.row_list_matn));
        assertFalse(MainActivity.progressDialog.isShowing());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAnEmptyOne() throws Exception {
        postJokes("ali", 11);
        start();
        // The server answers ten jokes a page, so only page 0 of the 11 is in the list at first.
        assertEquals(10, list().getCount());
        list().setSelection(9);
        waitUntil(() -> list().getCount() == 11);
        // Newest first puts jokes 11 to 2 on page 0 and joke 1 alone on page 1. Items are the raw
        // answer maps, so Matn is still URL-encoded there.
        assertEquals(URLEncoder.encode("جک 1", "utf-8"), ((HashMap<?, ?>) list().getItemAtPosition(10)).get("Matn"));
        list().setSelection(10);
        BestListFragment fragment = (BestListFragment) MainActivity.activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Page 2 holds nothing, and the server answers it with an empty body; the test only needs
        // the fragment to reach page 2 and close the dialog.
        waitUntil(() -> fragment.page == 2 && !MainActivity.progressDialog.isShowing());
    }

    @Test
    public void pullingTheListDownLoadsItAgain() throws Exception {
        postJokes("ali", 1);
        start();
        // This joke is posted after the first load, so a count of 2 proves that the pull fetched
        // the list again.
        postJokes("ali", 1);
        PullRefreshLayout refresh = MainActivity.activity.findViewById(R.id.refresh);
        pull(refresh);
        // The pull layout shows refreshing as alpha 0.5 and goes back to 1 when
        // setRefreshing(false) ends it.
        assertEquals(0.5f, refresh.getAlpha(), 0);
        waitUntil(() -> list().getCount() == 2 && refresh.getAlpha() == 1);
    }

    @Test
    public void likingAJokeAndTakingTheLikeBack() throws Exception {
        postJokes("ali", 1);
        start();
        View row = list().getChildAt(0);
        ImageView like = row.findViewById(R.id.imglike);
        // getCreatedFromResId tells which drawable the icon holds: likekhali before the click,
        // like after it.
        assertEquals(R.drawable.likekhali, shadowOf(like.getDrawable()).getCreatedFromResId());
        like.performClick();
        assertEquals(R.drawable.like, shadowOf(like.getDrawable()).getCreatedFromResId());
        assertEquals("1", text(row, R.id.row_list_like));
        // The local like list marks liked ids wrapped in #, here #1#, while the server count
        // follows asynchronously.
        assertTrue(LikeStorage.getLikeList().contains("#1#"));
        waitUntil(() -> server.jokes.get(0).dost == 1);
        // A second click reverses all three: the icon, the shown count and the stored mark, and
        // then the server count.
        like.performClick();
        assertEquals(R.drawable.likekhali, shadowOf(like.getDrawable()).getCreatedFromResId());
        assertEquals("0", text(row, R.id.row_list_like));
        assertFalse(LikeStorage.getLikeList().contains("#1#"));
        waitUntil(() -> server.jokes.get(0).dost == 0);
    }

    @Test
    public void copiesAndSharesTheDecodedText() throws Exception {
        postJokes("ali", 1);
        MainActivity activity = start();
        list().getChildAt(0).findViewById(R.id.imgcopy).performClick();
        // The clipboard gets the decoded text, not the URL-encoded Matn.
        assertEquals("جک 1", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("متن کپی شد", ShadowToast.getTextOfLatestToast());
        list().getChildAt(0).findViewById(R.id.imgshare).performClick();
        // Share starts a chooser wrapping an ACTION_SEND text/plain intent; its text is the
        // decoded joke, a newline and, at the end, the app's details link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("جک 1\n"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("myket://details?id=com.example.jok"));
    }

    @Test
    public void withoutAConnectionTheDialogRetriesOrExits() throws Exception {
        postJokes("ali", 1);
        // With no mobile network info and Wi-Fi disconnected the device counts as offline, so
        // setup shows the no-connection dialog instead of loading.
        noRadio(ConnectivityManager.TYPE_MOBILE);
        network(ConnectivityManager.TYPE_WIFI, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("عدم اتصال به اینترنت", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        retryThenExit(activity);
    }

    @Test
    public void rowsTellTheTimeByItsRanges() throws Exception {
        MainActivity activity = start();
        BestListFragment fragment = (BestListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Date is in minutes, and the cases sit on each side of a unit's edge: 60 a hour, 1440 a
        // day, 43200 (30 days) a month, 518400 (12 months) a year. Division truncates, so 43199 /
        // 1440 = 29.99 shows as 29 days, and 1036800 / 518400 gives 2 years.
        String[][] cases = {{"0", "همین الان"}, {"1", "همین الان"}, {"59", "59دقیقه پیش"}, {"60", "1 ساعت پیش"},
                {"1439", "23 ساعت پیش"}, {"1440", "1 روز پیش"}, {"43199", "29 روز پیش"}, {"43200", "1 ماه پیش"},
                {"518339", "11 ماه پیش"}, {"518399", "11 ماه پیش"}, {"518400", "1 سال پیش"}, {"1036800", "2 سال پیش"}};
        for (String[] c : cases) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("ID", "1");
            item.put("Username", "ali");
            item.put("Matn", "jok");
            item.put("Dost", "0");
            item.put("Date", c[0]);
            // Each case goes in at position 0 and getView(0) is called directly, so only the new
            // row's label is checked and no list refresh is needed.
            fragment.items.add(0, item);
            assertEquals(c[1], text(fragment.adapter.getView(0, null, list()), R.id.row_list_time));
        }
    }
}
