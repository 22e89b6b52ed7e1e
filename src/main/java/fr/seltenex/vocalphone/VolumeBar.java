/*
 * Level meter made of equal rounded bars in a LinearLayout. setNbBars rebuilds the bars, 6 by
 * default from the nbBars attribute. setVolume lights the first volume bars in colors that run
 * from lightest green to red toward the end, and greys the rest. switchOff returns all bars to the
 * primary color.
 */
package fr.seltenex.vocalphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import fr.seltenex.vocalphone.utils.Utils;

public class VolumeBar extends LinearLayout {


    /**
     * Creates no bars; setNbBars must run before setVolume or switchOff have anything to color.
     */
    public VolumeBar(Context context) {
        super(context);
    }

    public VolumeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttrs(attrs);
    }


    public VolumeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttrs(attrs);
    }

    public VolumeBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initFromAttrs(attrs);

    }


    private void initFromAttrs(AttributeSet attrs) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VolumeBar);
        try {
            // 6 bars when nbBars is absent.
            setNbBars(a.getInt(R.styleable.VolumeBar_nbBars, 6));
        } finally {
            a.recycle();
        }
    }

    public void setNbBars(int bars) {
        // Clearing the old children first means a repeat call replaces the bars; zero or a
        // negative count leaves the layout empty.
        removeAllViews();

        Context context = getContext();
        int radius = Utils.dpToPx(context, 3);
        for (int i = 0; i < bars; i++) {
            View v = new View(context);

            GradientDrawable shape = new GradientDrawable();

            shape.setColor(context.getResources().getColor(R.color.colorPrimary));
            shape.setCornerRadius(radius);

            v.setBackground(shape);

            int margin =Utils.dpToPx(context,1);

            // A weight of 1 on every bar shares the layout's space evenly among them, with 1dp
            // margins on each side.
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    1);
            params.setMargins(margin, 0, margin, 0);

            addView(v, params);
        }

    }

    public void switchOff() {
        Context context = getContext();
        for (int i = 0; i < getChildCount(); i++) {
            // Every child must have been added by setNbBars, since each background is cast to
            // GradientDrawable.
            GradientDrawable drawable = (GradientDrawable) getChildAt(i).getBackground();
            drawable.setColor(context.getResources().getColor(R.color.colorPrimary));
        }
    }

    public void setVolume(int volume) {
        Context context = getContext();
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            GradientDrawable shape = (GradientDrawable) getChildAt(i).getBackground();
            // Example with 6 bars: the thresholds are 4.8, 3.0 and 1.8, so bars 0-1 are lightest
            // green, 2-3 light green, 4 orange and 5 red. A volume of 4 lights bars 0-3 and greys
            // bars 4-5; a volume of 0 or less greys every bar, and 6 or more lights them all.
            if (i < volume) {

                if (i > childCount * 0.8f) {
                    shape.setColor(context.getResources().getColor(R.color.red));
                } else if (i > childCount * 0.5f) {
                    shape.setColor(context.getResources().getColor(R.color.orange));
                } else if (i > childCount * 0.3f) {
                    shape.setColor(context.getResources().getColor(R.color.lightGreen));
                } else {
                    shape.setColor(context.getResources().getColor(R.color.lightestGreen));
                }
            } else {
                shape.setColor(context.getResources().getColor(R.color.darkGrey2));

            }
        }
    }


}
