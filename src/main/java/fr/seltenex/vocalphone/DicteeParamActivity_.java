/*
 * Concrete activity that prepares DicteeParamActivity's dependencies, extras and views before its
 * init runs, and offers an intent builder to start it. onCreate registers the activity on its own
 * notifier, obtains the ParametreListAdapter bean and copies the intent extras into fields. It
 * then runs the parent onCreate and sets the layout. Each setContentView override fires the
 * notifier, so onViewChanged binds the five views and calls init once content exists.
 * IntentBuilder_ writes the four extra keys the parent reads and picks how to start the screen for
 * a result.
 */
package fr.seltenex.vocalphone;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import fr.seltenex.vocalphone.models.Dictee;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DicteeParamActivity_ extends DicteeParamActivity
    implements BeanHolder, HasViews, OnViewChangedListener {
    /**
     * These keys equal the parent's constants, so extras put with either set are read back by
     * injectExtras_.
     */
    public static final String DICTEE_EXTRA = "dictee";
    public static final String IS_NEW_EXTRA = "should_launch";
    public static final String LOCK_EXTRA = "mLock";
    public static final String SEND_AFTER_EXTRA = "send_after";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap routes the registration in init_ to this activity; the previous
        // notifier is restored right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the bean and extras are in place, and the override fires this
        // activity's notifier, so init runs here with everything it reads already assigned.
        setContentView(R.layout.activity_dictee_param);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content change rebinds the views and runs init again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The adapter bean is injected before the views are bound, so init can call adapter.init.
        adapter = ParametreListAdapter_.getInstance_(this, null);
        injectExtras_();
    }

    public static DicteeParamActivity_.IntentBuilder_ intent(Context context) {
        return new DicteeParamActivity_.IntentBuilder_(context);
    }

    public static DicteeParamActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new DicteeParamActivity_.IntentBuilder_(fragment);
    }

    public static DicteeParamActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragmentSupport) {
        return new DicteeParamActivity_.IntentBuilder_(fragmentSupport);
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @SuppressWarnings("unchecked")
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        listWorkflow = ((ListView) hasViews.internalFindViewById(R.id.listWorkflow));
        dicteeParamTitre = ((EditText) hasViews.internalFindViewById(R.id.dicteeParamTitre));
        dicteeParamIdentifiant = ((EditText) hasViews.internalFindViewById(R.id.dicteeParamIdentifiant));
        dicteeParamInfo = hasViews.internalFindViewById(R.id.dicteeParamInfo);
        btnSaisie = ((Button) hasViews.internalFindViewById(R.id.btnSaisie));
        // init runs only after all five fields are assigned; a missing id leaves its field null.
        init();
    }

    private void injectExtras_() {
        Intent intent_ = getIntent();
        Bundle extras_ = intent_.getExtras();
        // A missing bundle or key keeps the field defaults: dictee null, isNew null, sendAfter and
        // lock false.
        if (extras_ != null) {
            if (extras_.containsKey(DICTEE_EXTRA)) {
                dictee = ((Dictee) extras_.getSerializable(DICTEE_EXTRA));
            }
            if (extras_.containsKey(IS_NEW_EXTRA)) {
                // isNew is read as a Serializable, so a stored Boolean object is kept as is, and
                // the cast fails if another type sits under that key.
                isNew = ((Boolean) extras_.getSerializable(IS_NEW_EXTRA));
            }
            if (extras_.containsKey(SEND_AFTER_EXTRA)) {
                sendAfter = extras_.getBoolean(SEND_AFTER_EXTRA);
            }
            if (extras_.containsKey(LOCK_EXTRA)) {
                lock = extras_.getBoolean(LOCK_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replaced intent re-reads the extras, but only keys present overwrite fields, and init
        // is not run again here.
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DicteeParamActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), DicteeParamActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), DicteeParamActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
           // Start order is support fragment, then platform fragment, then an Activity context, so
           // the result goes to whichever fragment built the intent.
           if (fragmentSupport_!=null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            }  else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so the screen
                        // is started plainly and requestCode is dropped.
                        context.startActivity(intent, this.lastOptions);
                    }
                }
            }

            return new PostActivityStarter(context);
        }

        public IntentBuilder_ dictee(Dictee dictee) {
            // Each setter stores under the key injectExtras_ reads and returns the builder for
            // chaining.
            return super.extra(DICTEE_EXTRA, dictee);
        }

        public IntentBuilder_ isNew(Boolean isNew) {
            return super.extra(IS_NEW_EXTRA, isNew);
        }

        public IntentBuilder_ sendAfter(boolean sendAfter) {
            return super.extra(SEND_AFTER_EXTRA, sendAfter);
        }

        public IntentBuilder_ lock(boolean lock) {
            return super.extra(LOCK_EXTRA, lock);
        }
    }
}
