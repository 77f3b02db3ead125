/*
 * Lazily opens the "MySetting" preferences on first use and reads and writes the "LikeList" string
 * through one cached editor.
 */
package ir.braroria.jafariani.jok.like;

import android.content.Context;
import android.content.SharedPreferences;

import ir.braroria.jafariani.jok.MainActivity;

public class LikeStorage {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public static String getLikeList() {
        initPrefs();
        // The empty-string default means callers get "" rather than null when nothing has been
        // liked yet.
        return prefs.getString("LikeList", "");
    }

    public static void setLikeList(String likeList) {
        initPrefs();
        editor.putString("LikeList", likeList);
        // commit writes synchronously, so a getLikeList call right after this sees the new value.
        editor.commit();
    }

    private static void initPrefs() {
        // Runs only once, so MainActivity.activity must be set before the first call.
        if (prefs == null) {
            prefs = MainActivity.activity.getSharedPreferences("MySetting", Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }
}
