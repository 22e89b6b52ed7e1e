/*
 * Subclass of DicteeFragment that supplies its view lookups, service injection and thread
 * hand-offs through the AndroidAnnotations runtime. onCreate registers the fragment on its own
 * notifier and injects the two services before the parent onCreate runs. onCreateView keeps the
 * root view so internalFindViewById can search it. onViewCreated then fires the notifier, which
 * calls onViewChanged to bind the pager and the two tab buttons and run initViews. refresh,
 * afterUpload and displayToast are reposted to the UI thread, while sendByWS runs on a background
 * executor.
 */
package fr.seltenex.vocalphone;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.services.MailService_;
import fr.seltenex.vocalphone.services.MainRestService_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DicteeFragment_ extends DicteeFragment
    implements BeanHolder, HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes the static registration inside init_ land on
        // it. The previous notifier is put back afterwards, so components that register later are
        // not attached to this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so binding at those times
        // would leave the view fields null.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // When the parent supplies no view, fragment_dictees_list is inflated without
            // attaching it to container, since the fragment manager adds the returned view itself.
            contentView_ = inflater.inflate(R.layout.fragment_dictees_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root and the bound views stops them being held once the view is destroyed.
        // They are bound again on the next onViewCreated.
        contentView_ = null;
        pager = null;
        tabBoiteEnvoi = null;
        tabDicteesEnvoyees = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both services are obtained with the host activity, so init_ relies on the fragment being
        // attached when onCreate runs.
        mainRestService = MainRestService_.getInstance_(getActivity());
        mailService = MailService_.getInstance_(getActivity(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged with this fragment as the HasViews source, so the view fields become
        // usable only from this point.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        // Gives null for a class never stored. The map keeps one bean per class, so a second
        // putBean for the same class replaces the first.
        return (T) beans_.get(beanClass);
    }

    @SuppressWarnings("unchecked")
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.dictees_pager));
        tabBoiteEnvoi = ((Button) hasViews.internalFindViewById(R.id.boite_envoi_btn));
        tabDicteesEnvoyees = ((Button) hasViews.internalFindViewById(R.id.dictees_envoyees_btn));
        // initViews runs only after all three fields are assigned. A field is null if the layout
        // lacks its id.
        initViews();
    }

    @Override
    public void refresh() {
        // A zero delay with an empty id posts the parent refresh to the main thread, whichever
        // thread called it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DicteeFragment_.super.refresh();
            }
        }, 0L);
    }

    @Override
    protected void afterUpload(final boolean valide) {
        // Same main-thread hand-off as refresh; valide is final so the Runnable can capture it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DicteeFragment_.super.afterUpload(valide);
            }
        }, 0L);
    }

    @Override
    public void displayToast(final String text) {
        // Posts the toast to the main thread, so background code such as sendByWS can call it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DicteeFragment_.super.displayToast(text);
            }
        }, 0L);
    }

    @Override
    protected void sendByWS(final Dictee dictee, final Site site) {
        // Runs the parent sendByWS on a background thread with an empty id and serial and no
        // delay, so the caller returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DicteeFragment_.super.sendByWS(dictee, site);
                } catch (Throwable e) {
                    // A failure is handed to the default uncaught exception handler instead of
                    // being returned to the caller.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, DicteeFragment> {

        @Override
        public DicteeFragment build() {
            // build creates the subclass rather than DicteeFragment, so the injection and thread
            // wrappers apply, and the builder's collected args become the fragment arguments.
            DicteeFragment_ fragment_ = new DicteeFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
