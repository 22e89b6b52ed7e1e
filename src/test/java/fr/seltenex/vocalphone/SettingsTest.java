/*
 * Opens the settings screen from the drawer and reaches its PreferenceScreen, then checks that the
 * stored defaults read the same as no values at all. Next it changes every preference through its
 * own Preference object. It checks that the keys are exactly the expected eleven, and that
 * MyApplication, WavFileHelper and the stored preferences return the new values. Last, it taps the
 * new-dictation button twice. With "show settings" on, the parameter screen opens. With it off,
 * RecordActivity_ starts on a dictation built from the title and identifier settings.
 */
package fr.seltenex.vocalphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fr.seltenex.vocalphone.helper.WavFileHelper;
import fr.seltenex.vocalphone.models.Dictee;

/** The settings screen stores each value under the key the code reads, and a new dictation follows it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void eachPreferenceIsStoredWhereTheCodeReadsItAndChangesNewDictations() {
        DrawerTest.addSite();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerTest.choose(main, R.string.parametres);
        // Choosing settings only starts ParametresActivity, so its intent is replayed into a built
        // activity.
        Intent open = shadowOf(main).getNextStartedActivity();
        ParametresActivity settings = Robolectric.buildActivity(ParametresActivity.class, open).setup().get();
        // The preference fragment sits in android.R.id.content, and its screen holds the
        // preferences directly.
        PreferenceScreen screen = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();

        // Opening the screen stores its defaults: the code must read the same as with nothing stored.
        assertEquals(11025, WavFileHelper.getSampleRate());
        assertEquals("Titre", MyApplication.getJobTitle());
        assertEquals("Identifiant", MyApplication.getIndentValue());
        assertEquals("120", MyApplication.getCleaningDuration());

        // Change every preference through its own Preference object, as the screen's dialogs do.
        Set<String> keys = new HashSet<>();
        // Only the screen's direct children are walked; the set check below proves they cover
        // exactly the eleven keys.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            keys.add(p.getKey());
            if (p instanceof CheckBoxPreference) {
                ((CheckBoxPreference) p).setChecked(true);
            } else if (p instanceof ListPreference) {
                ListPreference list = (ListPreference) p;
                // A list moves to index 1 when on index 0, or otherwise to index 0, so each one
                // leaves its current value whatever its default.
                list.setValueIndex(list.findIndexOfValue(list.getValue()) == 0 ? 1 : 0);
            } else {
                ((EditTextPreference) p).setText(
                        p.getKey().equals(ApplicationConstants.CLEANDURATION) ? "7" : p.getKey().toUpperCase());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(ApplicationConstants.FORMAT, ApplicationConstants.SAMPLERATE,
                ApplicationConstants.JOBTITLE, ApplicationConstants.INDENTVALUE, ApplicationConstants.CLEANDURATION,
                ApplicationConstants.VALIDATE_BEFORE_SEND, ApplicationConstants.SHOW_SETTINGS_FOR_RECORD,
                ApplicationConstants.SCANNER, ApplicationConstants.PUSH_TO_TALK, ApplicationConstants.LINKDICTATION,
                ApplicationConstants.INPUT_METHOD)), keys);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("wav", prefs.getString(ApplicationConstants.FORMAT, "speex"));            // MainRestService
        assertEquals("scanner", prefs.getString(ApplicationConstants.INPUT_METHOD, ""));      // DicteeParamActivity
        // Flipping the sample-rate list turned the 11025 default into 8000.
        assertEquals(8000, WavFileHelper.getSampleRate());
        assertEquals("7", MyApplication.getCleaningDuration());
        assertTrue(MyApplication.shouldDisplayResumeBeforeSend() && MyApplication.shouldDisplayScanner()
                && MyApplication.shouldUsePushToTalk() && MyApplication.shouldLinkToDictation());

        // A new dictation: with "show settings" on, the parameter screen opens first.
        main.findViewById(R.id.fab_dictee).performClick();
        // Request code 200 with one granted result plays the permission answer the button asks
        // for.
        main.onRequestPermissionsResult(200, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(DicteeParamActivity_.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With it off, recording starts on a dictation titled and identified from the settings.
        ((CheckBoxPreference) screen.findPreference(ApplicationConstants.SHOW_SETTINGS_FOR_RECORD)).setChecked(false);
        main.findViewById(R.id.fab_dictee).performClick();
        // In this case the new dictation's start is posted, so the looper is idled before reading
        // the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent record = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordActivity_.class.getName(), record.getComponent().getClassName());
        Dictee dictee = (Dictee) record.getSerializableExtra("dictee");
        // The title is the job-title text followed by " 1".
        assertEquals("JOBTITLE 1", dictee.getTitre());
        assertEquals("INDENTVALUE", dictee.getIndentValue());
    }
}
