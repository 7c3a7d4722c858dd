package com.evrinor.rbt.elv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** A view with a 100x50 drawable, laid out with the given attributes, measured in 300x300. */
    private static View measure(String match, int ancestorSize, String widthRatio) {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match);
        if (widthRatio != null)
            attrs.addAttribute(R.attr.ratioParent, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, widthRatio);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ColorDrawable drawable = new ColorDrawable(0xff000000) {
            @Override public int getIntrinsicWidth() { return 100; }
            @Override public int getIntrinsicHeight() { return 50; }
        };
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.addView(view);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(ancestorSize, ancestorSize));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void sizesToTheDrawableRatio() {
        View width = measure("width", 300, null);
        assertEquals(150, width.getMeasuredHeight());
        View height = measure("height", 300, null);
        assertEquals(600, height.getMeasuredWidth());
        View both = measure("width|height", 300, null);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void anAncestorLimitShrinksTheBounds() {
        View limited = measure("width|height", 200, "0.5");
        assertEquals(100, limited.getMeasuredWidth());
        assertEquals(50, limited.getMeasuredHeight());
    }
}
