/*
 * Subclass used in place of WorkflowFragment that injects its list adapter during onCreate. Once
 * the view exists, it binds listWorkflow, wires the save button and calls init. The notifier swap
 * in onCreate routes the registration in init_ to this fragment, and the builder returns this
 * subclass with the arguments it was given.
 */
package fr.seltenex.vocalphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WorkflowFragment_
    extends WorkflowFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap is undone right after super.onCreate, so only registrations made during this
        // call target this fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        // Null outside the span between onCreateView and onDestroyView.
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflates fragment_workflow when the parent returns no view.
            contentView_ = inflater.inflate(R.layout.fragment_workflow, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // listWorkflow stays null until the next onViewChanged.
        listWorkflow = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs before super.onCreate, so adapter is already set during the parent's onCreate; the
        // factory receives both the activity and this fragment.
        adapter = ParametreListAdapter_.getInstance_(getActivity(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> key) {
        // Returns null for a class that was never stored.
        return ((T) beans_.get(key));
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        listWorkflow = hasViews.internalFindViewById(R.id.listWorkflow);
        View view_workflow_save_btn = hasViews.internalFindViewById(R.id.workflow_save_btn);
        // The click wiring is skipped when the layout has no save button.
        if (view_workflow_save_btn!= null) {
            view_workflow_save_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WorkflowFragment_.this.save();
                }
            });
        }
        // Called last, after listWorkflow and the button are bound.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, WorkflowFragment>
    {


        @Override
        public WorkflowFragment build() {
            WorkflowFragment_ fragment_ = new WorkflowFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
