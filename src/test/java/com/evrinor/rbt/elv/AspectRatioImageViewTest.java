/*
 * Measures an AspectRatioImageView holding a 100 by 50 drawable, a 2:1 ratio, and checks the
 * measured sizes. measure builds each view in a fresh activity inside a FrameLayout with the id
 * android:id/content, which is the id the ratioParent attribute names. It then measures the view
 * alone with a width of at most 300. The tests cover matching width, height or both, an unbounded
 * height, a widthRatio of a sized ancestor, and a ratioParent id that no ancestor carries.
 */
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
    /**
     * Used as the width spec everywhere, and as the height spec everywhere except the scroll case.
     */
    private static final int AT_MOST_300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);

    /** A view with a 100x50 drawable and the given attributes. */
    private static AspectRatioImageView view(Activity activity, String match, String ratioParent, String widthRatio) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match);
        // Without a widthRatio neither ancestor attribute is set.
        if (widthRatio != null)
            attrs.addAttribute(R.attr.ratioParent, ratioParent)
                    .addAttribute(R.attr.widthRatio, widthRatio);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ColorDrawable drawable = new ColorDrawable(0xff000000) {
            @Override public int getIntrinsicWidth() { return 100; }
            @Override public int getIntrinsicHeight() { return 50; }
        };
        view.setImageDrawable(drawable);
        return view;
    }

    /** The view inside an ancestor of the given size, measured with the given height spec. */
    private static View measure(String match, int ancestorSize, String widthRatio, int heightSpec) {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        View view = view(activity, match, "@android:id/content", widthRatio);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.addView(view);
        // The ancestor only gets layout params; it is never measured or laid out itself.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(ancestorSize, ancestorSize));
        view.measure(AT_MOST_300, heightSpec);
        return view;
    }

    @Test
    public void sizesToTheDrawableRatio() {
        // Matching width: 300 / 2 = 150 high. Matching height: 300 * 2 = 600 wide, past the 300
        // width spec. Matching both: the 2:1 box that fits 300 by 300 is 300 by 150.
        View width = measure("width", 300, null, AT_MOST_300);
        assertEquals(150, width.getMeasuredHeight());
        View height = measure("height", 300, null, AT_MOST_300);
        assertEquals(600, height.getMeasuredWidth());
        View both = measure("width|height", 300, null, AT_MOST_300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // a vertical scroll gives no height: the width alone limits the image
        View scrolled = measure("width|height", 300, null, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(150, scrolled.getMeasuredHeight());
    }

    @Test
    public void anAncestorLimitShrinksTheBounds() {
        // The 200-pixel ancestor times 0.5 gives 100, which bounds the width, and 100 / 2 = 50
        // bounds the height.
        View limited = measure("width|height", 200, "0.5", AT_MOST_300);
        assertEquals(100, limited.getMeasuredWidth());
        assertEquals(50, limited.getMeasuredHeight());

        // in a window, with no ancestor of that id, the walk ends at the root and nothing limits
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View unmatched = view(activity, "width|height", "@android:id/list", "0.5");
        activity.setContentView(unmatched);
        unmatched.measure(AT_MOST_300, AT_MOST_300);
        // The width stays at the spec's 300.
        assertEquals(300, unmatched.getMeasuredWidth());
    }
}
