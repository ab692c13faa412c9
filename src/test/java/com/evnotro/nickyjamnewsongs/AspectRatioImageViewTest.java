/*
 * Checks how AspectRatioImageView sizes a 200x100 drawable for each fix_dimensions setting and
 * measure spec, and how an ancestor named by parent_id, with width_ratio, caps the width. Each
 * test builds the view through the view helper from Robolectric's attribute-set builder, measures
 * it directly or through a FrameLayout parent, and compares the measured size with values derived
 * from the drawable's 2:1 ratio.
 */
package com.evnotro.nickyjamnewsongs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A 200x100 drawable in a view with the given fix_dimensions and optional ancestor cap. */
    private AspectRatioImageView view(String fix, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fix_dimensions, fix);
        // parent_id and width_ratio are added together, and only when an ancestor id is given;
        // without them the view has no cap.
        if (parentId != null) {
            builder.addAttribute(R.attr.parent_id, parentId).addAttribute(R.attr.width_ratio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int spec(int size, int mode) {
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void fixedWidthDerivesHeightFromDrawableRatio() {
        AspectRatioImageView view = view("width", null, null);
        // Width is exactly 300, so the 2:1 drawable gives a height of 300 / 2 = 150; the AT_MOST
        // 1000 height bound does not come into play.
        view.measure(spec(300, MeasureSpec.EXACTLY), spec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fixedHeightDerivesWidthFromDrawableRatio() {
        AspectRatioImageView view = view("height", null, null);
        // Height is exactly 100, so the width follows as 100 * 2 = 200 within the 1000 bound.
        view.measure(spec(1000, MeasureSpec.AT_MOST), spec(100, MeasureSpec.EXACTLY));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void bothFixedFitsInsideTheBox() {
        AspectRatioImageView view = view("width|height", null, null);
        // The width is the tighter limit: 400 wide gives 200 high, which fits under 300, while
        // filling the 300 height would need 600 wide.
        view.measure(spec(400, MeasureSpec.AT_MOST), spec(300, MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void unspecifiedHeightOfAVerticalScrollViewSetsNoLimit() {
        AspectRatioImageView both = view("width|height", null, null);
        // An UNSPECIFIED height gives no bound, so the 400 width alone decides: 400 / 2 = 200.
        both.measure(spec(400, MeasureSpec.EXACTLY), spec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
        // with only the height fixed there is nothing to derive from: the drawable's own size
        AspectRatioImageView heightOnly = view("height", null, null);
        heightOnly.measure(spec(1000, MeasureSpec.AT_MOST), spec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, heightOnly.getMeasuredWidth());
        assertEquals(100, heightOnly.getMeasuredHeight());
    }

    @Test
    public void ancestorWithParentIdCapsTheSize() {
        FrameLayout parent = new FrameLayout(context);
        // The id lets the "@id/recycler" parent_id reference find this FrameLayout as the
        // ancestor.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        AspectRatioImageView view = view("width|height", "@id/recycler", "0.5");
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        AspectRatioImageView widthOnly = view("width", "@id/recycler", "0.5");
        parent.addView(widthOnly, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measuring the parent measures both children in one pass, with the 1000 width the cap is
        // taken from.
        parent.measure(spec(1000, MeasureSpec.EXACTLY), spec(800, MeasureSpec.EXACTLY));
        // width capped at 1000 * 0.5 = 500, so the 200x100 drawable scales by 2.5
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(250, view.getMeasuredHeight());
        // with only the width fixed, the capped width is the measured one too
        assertEquals(500, widthOnly.getMeasuredWidth());
        assertEquals(250, widthOnly.getMeasuredHeight());
    }
}
