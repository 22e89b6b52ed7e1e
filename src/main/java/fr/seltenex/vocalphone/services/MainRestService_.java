/*
 * Supplies one process-wide MainRestService whose URL paths, license type and Wi-Fi manager come
 * from Android resources. getInstance_ creates the object on the first call and binds it to the
 * application context instead of the caller's. It runs init_ with the view-change notifier cleared
 * and restores the previous notifier afterwards. Later calls return the same instance.
 */
package fr.seltenex.vocalphone.services;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;

import fr.seltenex.vocalphone.R;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainRestService_
    extends MainRestService
{

    private Context context_;
    private Object rootFragment_;
    private static MainRestService_ instance_;

    private MainRestService_(Context context) {
        context_ = context;
    }

    /**
     * getInstance_ never reaches this constructor; it always uses the single-argument one.
     */
    private MainRestService_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static MainRestService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MainRestService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        urlEmettreDictee = resources_.getString(R.string.url_emettre_dictee);
        urlCheckLogin = resources_.getString(R.string.url_check_login);
        urlGetCatalogue = resources_.getString(R.string.url_get_catalogue);
        urlGetDirectories = resources_.getString(R.string.url_get_directories);
        typeLicense = resources_.getString(R.string.type_license);
        wifiManager = ((WifiManager) context_.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }

}
