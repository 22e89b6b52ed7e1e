package fr.seltenex.vocalphone;

import fr.seltenex.vocalphone.services.MainRestService_;

/**
 * Application subclass that holds the running instance and injects the rest service before
 * MyApplication.onCreate runs.
 */
public final class MyApplication_
    extends MyApplication
{

    private static MyApplication INSTANCE_;

    public static MyApplication getInstance() {
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        this.mainRestService = MainRestService_.getInstance_(this);
    }

}
