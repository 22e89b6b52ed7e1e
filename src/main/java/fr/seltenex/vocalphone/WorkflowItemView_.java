/*
 * Inflates activity_workflow_item_view into itself and binds the txt_label and txt_value fields
 * through the AndroidAnnotations notifier. The constructor registers this view on its own
 * notifier. onFinishInflate inflates the layout once and fires that notifier, which runs
 * onViewChanged to look up both TextViews.
 */
package fr.seltenex.vocalphone;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WorkflowItemView_
    extends WorkflowItemView
    implements HasViews, OnViewChangedListener
{

    /**
     * Makes repeated onFinishInflate calls inflate the layout and bind the fields only on the
     * first call.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public WorkflowItemView_(Context context) {
        super(context);
        init_();
    }

    public static WorkflowItemView build(Context context) {
        WorkflowItemView_ instance = new WorkflowItemView_(context);
        // A view made in code never gets onFinishInflate from the framework, so build calls it to
        // inflate and bind before returning.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.activity_workflow_item_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // registerOnViewChangedListener adds to whichever notifier is current, so this view's
        // notifier is swapped in for the call and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        txt_label = ((TextView) hasViews.internalFindViewById(R.id.txt_label));
        txt_value = ((TextView) hasViews.internalFindViewById(R.id.txt_value));
    }

}
