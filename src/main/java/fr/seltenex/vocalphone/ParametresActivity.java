package fr.seltenex.vocalphone;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The settings screen: res/xml/preferences.xml over the default shared preferences, under the
 * keys that ApplicationConstants names and MyApplication reads.
 */
public class ParametresActivity extends MyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.parametres);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new ParametresFragment())
                .commit();
    }

    public static class ParametresFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
