package ir.braroria.jafariani.jok;

import android.app.Application;
import android.content.Context;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Runs at process start, stores the application context in a static field and sets Calligraphy's
 * default font path for text views.
 */
public class myFont extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        // Calligraphy resolves this path inside the app's assets folder.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("behdad.ttf").build());
    }
}
