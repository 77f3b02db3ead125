/*
 * Hosts the app's screens. onCreate wraps the base context with Calligraphy, then puts the
 * activity, one shared progress dialog and the "User" preferences into static fields, and opens
 * the best-jokes tab. onTab swaps one fragment into R.id.container for each tab, and it shows
 * login in place of send and profile while no username is saved.
 */
package ir.braroria.jafariani.jok;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends FragmentActivity {

    public static MainActivity activity;
    public static ProgressDialog progressDialog;
    public static SharedPreferences prefs;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These statics must be set before the first onTab call below, because onTab reads prefs.
        activity = this;
        progressDialog = new ProgressDialog(this);
        prefs = getSharedPreferences("User", MODE_PRIVATE);
        setContentView(R.layout.activity_main);
        onTab(findViewById(R.id.tab_best));
    }

    // The tabs: send and profile ask for a login while no user is saved.
    public void onTab(View tab) {
        int id = tab.getId();
        boolean loggedIn = prefs.getString("Username", null) != null;
        Fragment fragment = id == R.id.tab_best ? new BestListFragment()
                : id == R.id.tab_gift ? new GiftFragment()
                : !loggedIn ? new LoginFragment()
                : id == R.id.tab_send ? new SendFragment() : new ProfileFragment();
        // commitNow applies the replace at once, so the new fragment's views can be found as soon
        // as onTab returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
    }
}
