/*
 * Static helpers for runtime permissions, for one-shot database reads and deletes that close the
 * helper once done, for converting dp to pixels and for reading a whole stream as text.
 */
package fr.seltenex.vocalphone.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;

import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.SiteDao;
import fr.seltenex.vocalphone.helper.FileHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Site;

import java.io.InputStream;
import java.util.Scanner;

public final class Utils {

    /**
     * Request code of the permission request; MainActivity.onRequestPermissionsResult checks it.
     */
    public static final int REQUEST_PERMISSIONS = 200;

    /**
     * Runtime permissions exist from Android 6.0 on.
     */
    public static boolean shouldAskPermission() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Asks for both permissions in one request; the answer comes back to the activity under
     * REQUEST_PERMISSIONS.
     */
    public static void requestPerm(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSIONS);
    }

    /**
     * Opens a readable database for this one lookup and closes the helper before returning
     * whatever the DAO found.
     */
    public static Site getSelectedSite() {
        MySqliteHelper database = MySqliteHelper.getInstance();
        SQLiteDatabase bdd = database.getReadableDatabase();
        Site site = new SiteDao(bdd).getSelectedSite();
        database.close();
        return site;
    }

    /**
     * Deletes the dictation's row, then its files.
     */
    public static void deleteDicte(Dictee dictee) {
        MySqliteHelper database = MySqliteHelper.getInstance();
        SQLiteDatabase bdd = database.getWritableDatabase();
        new DicteeDao(bdd).delete(dictee.getId());
        database.close();
        FileHelper.deleteDictationData(dictee);
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by the display density and rounds: at density 1.5, 10 dp gives 15 px and 3 dp
        // gives 4.5, rounded to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static String convertStreamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so the single token is the whole
        // stream, and an empty stream gives "". Closing the Scanner also closes the stream.
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        String text = s.hasNext() ? s.next() : "";
        s.close();
        return text;
    }
}
