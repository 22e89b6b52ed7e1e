/*
 * Subclass used in place of SitesFragment that supplies its dependencies and threading through the
 * AndroidAnnotations runtime. onCreate injects the application and MainRestService and registers
 * for view callbacks; once the view exists, onViewChanged binds recyclerView and calls initViews.
 * Methods that touch the UI are re-posted through UiThreadExecutor, while getDirectories and
 * importCatalog run on BackgroundExecutor. The parent's blocking REST work therefore stays off the
 * UI thread, while its dialogs and toasts return to it.
 */
package fr.seltenex.vocalphone;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.seltenex.vocalphone.services.MainRestService_;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SitesFragment_
    extends SitesFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier that calls onViewChanged once the view is created.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing this fragment's notifier around init_ makes the registration in init_ land on
        // it; the previous notifier is restored afterwards, so the swap lasts only for this call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the injected fields are already set during the parent's
        // onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no content view is held.
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to the sites list layout when the parent supplies no view.
            contentView_ = inflater.inflate(R.layout.fragment_sites_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // After this, recyclerView stays null until the next onViewChanged.
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        application = MyApplication_.getInstance();
        // Needs the hosting activity, so getActivity() must be non-null; by onCreate the fragment
        // is already attached.
        mainRestService = MainRestService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Type-keyed bean store; returns null for a class that was never put, and the cast is
     * unchecked.
     */
    @Override
    public <T> T getBean(Class<T> key) {
        return ((T) beans_.get(key));
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // recyclerView must be set before initViews, which configures it and loads the sites.
        recyclerView = hasViews.internalFindViewById(R.id.list);
        initViews();
    }

    @Override
    public void showLoading() {
        // Each UI override posts the parent call with an empty task id and no delay, so the
        // background tasks below can call it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SitesFragment_.super.showLoading();
            }
        }, 0L);
    }

    @Override
    public void closeLoading() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SitesFragment_.super.closeLoading();
            }
        }, 0L);
    }

    @Override
    public void displayToast(final String text) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SitesFragment_.super.displayToast(text);
            }
        }, 0L);
    }

    @Override
    public void message(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SitesFragment_.super.message(message);
            }
        }, 0L);
    }

    @Override
    public void showDirectories(final List<String> directories) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SitesFragment_.super.showDirectories(directories);
            }
        }, 0L);
    }

    @Override
    public void getDirectories() {
        // The parent's blocking fetch runs here; its calls to showLoading, closeLoading,
        // displayToast and showDirectories go through the overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SitesFragment_.super.getDirectories();
                } catch (Throwable e) {
                    // Anything thrown, including unchecked exceptions the parent does not catch,
                    // goes to the default uncaught-exception handler instead of being lost in the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void importCatalog(final String dir) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // Same background dispatch as getDirectories; the message and displayToast
                    // calls inside the import come back through the UI-thread overrides.
                    SitesFragment_.super.importCatalog(dir);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SitesFragment>
    {


        @Override
        public SitesFragment build() {
            // Builds the subclass so injection and threading apply, with the arguments collected
            // by the builder.
            SitesFragment_ fragment_ = new SitesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
