/*
 * Builds the adapter through getInstance_, which copies the given Context into the inherited
 * context field so the base class can read string resources; rebind swaps that Context later.
 */
package fr.seltenex.vocalphone;

import android.content.Context;

public final class ParametreListAdapter_
    extends ParametreListAdapter
{

    private Context context_;
    private Object rootFragment_;

    private ParametreListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    private ParametreListAdapter_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static ParametreListAdapter_ getInstance_(Context context) {
        return new ParametreListAdapter_(context);
    }

    public static ParametreListAdapter_ getInstance_(Context context, Object rootFragment) {
        return new ParametreListAdapter_(context, rootFragment);
    }

    /**
     * Must run before init or clear on the base, which read labels through context.
     */
    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
