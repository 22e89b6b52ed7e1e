/*
 * Extends RecordActivity so that its intent extras are injected, its layout views are bound to
 * inherited fields with click, touch and seek listeners, and selected methods are moved onto the
 * UI thread or a background executor. In onCreate, this activity's own notifier is made current
 * while init_ registers the activity as listener and reads the extras. The later setContentView
 * call fires that notifier, so onViewChanged looks up every view and then calls bind(). Launch
 * intents are built through IntentBuilder_, whose extra keys are the ones injectExtras_ reads
 * back, and beans are kept in a per-instance map keyed by class.
 */
package fr.seltenex.vocalphone;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.seltenex.vocalphone.models.Dictee;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RecordActivity_
    extends RecordActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Key shared by IntentBuilder_.showWorkflow and injectExtras_; the value is stored and read
     * back as a serializable Boolean.
     */
    public final static String SHOW_WORKFLOW_EXTRA = "showWorkflow";
    public final static String DICTEE_EXTRA = "dictee";
    /**
     * Notifier owned by this activity; every setContentView overload fires it, so onViewChanged
     * runs again after any layout change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backing store for BeanHolder: one object per class, and a later putBean with the same class
     * replaces the earlier object.
     */
    private Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one so that the registration inside init_
        // attaches to it; the previous notifier is put back right after super.onCreate so that
        // other setups are not disturbed.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate, so RecordActivity.onCreate already sees
        // dictee and showWorkflow when they were passed.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the notifier swap is undone; because this overload fires
        // onViewChangedNotifier_, views are looked up and bind() runs here, after super.onCreate
        // has finished.
        setContentView(R.layout.activity_record);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives the notifier a way to resolve ids against this activity's current content view.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notification comes after the super call so the new hierarchy already exists when
        // onViewChanged searches it.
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

    public static RecordActivity_.IntentBuilder_ intent(Context context) {
        return new RecordActivity_.IntentBuilder_(context);
    }

    public static RecordActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new RecordActivity_.IntentBuilder_(fragment);
    }

    public static RecordActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new RecordActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T >T getBean(Class<T> beanClass) {
        // Returns null when no bean was stored for beanClass.
        return((T) beans_.get(beanClass));
    }

    @Override
    public <T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Each view is looked up by id and cast to the type of its inherited field; an id missing from
     * the layout yields null, and that view's listener is then skipped. The pin and scissor views
     * are held only as locals because they need a click handler but no field.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        btnRecord = ((Button) hasViews.internalFindViewById(R.id.btnRecord));
        btnPlay = ((Button) hasViews.internalFindViewById(R.id.btnPlay));
        btnPriorite = ((AppCompatImageButton) hasViews.internalFindViewById(R.id.btnPriorite));
        btnEOL = ((Button) hasViews.internalFindViewById(R.id.btnEOL));
        btnInsDic = ((Button) hasViews.internalFindViewById(R.id.btnInsDic));
        btnWorkflow = ((AppCompatImageButton) hasViews.internalFindViewById(R.id.btnWorkflow));
        progressBar = ((SeekBar) hasViews.internalFindViewById(R.id.progressBar));
        volume = ((VolumeBar) hasViews.internalFindViewById(R.id.volume));
        lbl_title = ((TextView) hasViews.internalFindViewById(R.id.txt_title));
        titleLeftCorner = ((ImageView) hasViews.internalFindViewById(R.id.title_left_corner));
        titleRightCorner = ((ImageView) hasViews.internalFindViewById(R.id.title_right_corner));
        lbl_tempsRecord = ((TextView) hasViews.internalFindViewById(R.id.txt_tempsRecord));
        lbl_posCursor = ((TextView) hasViews.internalFindViewById(R.id.txt_posCursor));
        btnReward = ((Button) hasViews.internalFindViewById(R.id.btnReward));
        btnAvance = ((Button) hasViews.internalFindViewById(R.id.btnAvance));
        flashcode = ((AppCompatImageButton) hasViews.internalFindViewById(R.id.flashcode));
        View view_pin = hasViews.internalFindViewById(R.id.btnPin);
        View view_cisor = hasViews.internalFindViewById(R.id.btnCisor);
        {
            if (btnRecord!= null) {
                btnRecord.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        recordDictee();
                    }

                }
                );
            }
            if (btnPlay!= null) {
                btnPlay.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        play();
                    }

                }
                );
            }
            if (btnPriorite!= null) {
                btnPriorite.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        btnPrioriteSelected();
                    }

                }
                );
            }
            if (btnEOL!= null) {
                btnEOL.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onEOL();
                    }

                }
                );
            }
            if (btnInsDic!= null) {
                btnInsDic.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        toogleIncDic();
                    }

                }
                );
            }
            if (view_pin!= null) {
                view_pin.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        pinPosition();
                    }

                }
                );
            }
            if (view_cisor!= null) {
                view_cisor.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        deleteAudio();
                    }

                }
                );
            }
            // Returning true consumes every touch event, so clickReward receives the whole down,
            // move and up sequence and the button gets no ordinary click handling.
            if (btnReward!= null) {
                btnReward.setOnTouchListener(new View.OnTouchListener() {


                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        clickReward(motionEvent, view);
                        return true;
                    }

                }
                );
            }
            // Same touch handling as the reward button, forwarded to clickAvance.
            if (btnAvance!= null) {
                btnAvance.setOnTouchListener(new View.OnTouchListener() {


                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        clickAvance(motionEvent, view);
                        return true;
                    }

                }
                );
            }
            if (progressBar!= null) {
                // Only progress changes are forwarded; the start and stop of tracking are ignored.
                // fromUser lets onProgressChangeOnSeekBar tell a user drag apart from a change
                // made in code, such as through setCursorProgressBar.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        onProgressChangeOnSeekBar(seekBar, progress, fromUser);
                    }

                }
                );
            }
        }
        // bind() runs after every field is assigned and every listener attached, so it can rely on
        // all views the layout provides.
        bind();
    }

    /**
     * Each key is read only when present, so a missing extra leaves the field at its current value
     * instead of resetting it to null.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(SHOW_WORKFLOW_EXTRA)) {
                // The cast expects the extra to have been stored as a Boolean, as
                // IntentBuilder_.showWorkflow does; any other type throws ClassCastException here.
                this.showWorkflow = ((Boolean) extras_.getSerializable(SHOW_WORKFLOW_EXTRA));
            }
            if (extras_.containsKey(DICTEE_EXTRA)) {
                this.dictee = ((Dictee) extras_.getSerializable(DICTEE_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reading the extras keeps dictee and showWorkflow in step with a replacement intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void updatePriorite() {
        // Posts the inherited update to the UI thread with no delay, so the background tasks below
        // may call it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RecordActivity_.super.updatePriorite();
            }

        }


        , 0);
    }

    @Override
    public void updateProgressBarRecording() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RecordActivity_.super.updateProgressBarRecording();
            }

        }


        , 0);
    }

    @Override
    public void setCursorProgressBar(final int progress) {
        // progress is final so the Runnable can capture it; the value is applied when the task
        // runs on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RecordActivity_.super.setCursorProgressBar(progress);
            }

        }


        , 0);
    }

    @Override
    public void updateInterface() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RecordActivity_.super.updateInterface();
            }

        }


        , 0);
    }

    @Override
    public void removePins() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RecordActivity_.super.removePins();
            }

        }


        , 0);
    }

    @Override
    public void updateProgressBar() {
        // Runs the inherited method on the executor's worker thread with no delay. Any Throwable
        // is passed to the default uncaught handler, so the failure reaches the application-wide
        // handler instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    RecordActivity_.super.updateProgressBar();
                } catch (Throwable e) {
                   Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }


        );
    }

    @Override
    public void rewardSpeechAirThread() {
        // Same background dispatch and error forwarding as updateProgressBar.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    RecordActivity_.super.rewardSpeechAirThread();
                } catch (Throwable e) {
                   Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }


        );
    }

    @Override
    public void rewardThread() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    RecordActivity_.super.rewardThread();
                } catch (Throwable e) {
                   Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }


        );
    }

    @Override
    public void advanceThread() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    RecordActivity_.super.advanceThread();
                } catch (Throwable e) {
                   Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }


        );
    }

    /**
     * Builds the launch intent for this activity; the constructor used decides where
     * startForResult sends the result: to a support fragment, to a framework fragment, or to the
     * context activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<RecordActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, RecordActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), RecordActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), RecordActivity_.class);
            fragmentSupport_ = fragment;
        }

        public RecordActivity_.IntentBuilder_ dictee(Dictee dictee) {
            // Stored under DICTEE_EXTRA, which injectExtras_ reads back as a serializable Dictee.
            return super.extra(DICTEE_EXTRA, dictee);
        }

        public RecordActivity_.IntentBuilder_ showWorkflow(Boolean showWorkflow) {
            return super.extra(SHOW_WORKFLOW_EXTRA, showWorkflow);
        }

        /**
         * Picks the first target available: a support fragment, which does not get lastOptions;
         * then a framework fragment; then an Activity context. A non-Activity context falls back
         * to startActivity without a request code, so no result comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The starter is built on the context in every branch, including the fragment
            // branches.
            return new PostActivityStarter(context);
        }

    }

}
