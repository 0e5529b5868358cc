/*
 * Measures the aspect-ratio image view, built from attribute sets, around a 200x100 bitmap. Each
 * case sets which side follows the drawable and a width ratio, measures under limits, and checks
 * the size the view settles on: first from the drawable alone, then capped by an ancestor that has
 * the reference id.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Every view built here names android's content id as its reference; only the second test
     * gives an ancestor that id, a FrameLayout.
     */
    private AspectRatioImageView view(String adjust, String widthRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.referenceViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 200x100 drawable: ratio 2:1.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void sizesToDrawableRatio() {
        // Adjusting the width takes the 300 limit as the width, and the 2:1 ratio gives 300 / 2 =
        // 150 for the height.
        AspectRatioImageView byWidth = view("width", "1");
        measure(byWidth, 300, 300);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // Adjusting the height takes 300 as the height and doubles it to 600 wide, past the 300
        // AT_MOST width, and the test expects 600.
        AspectRatioImageView byHeight = view("height", "1");
        measure(byHeight, 300, 300);
        assertEquals(600, byHeight.getMeasuredWidth());
        assertEquals(300, byHeight.getMeasuredHeight());

        AspectRatioImageView both = view("width|height", "1");
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void staysWithinReferenceAncestorScaledByRatio() {
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The reference is 400 wide, and 400 × 0.5 caps the width at 200, so the 2:1 drawable gets
        // 100 high even though the specs allow 1000.
        AspectRatioImageView view = view("width|height", "0.5");
        reference.addView(view);
        measure(view, 1000, 1000);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        AspectRatioImageView byWidth = view("width", "0.5");
        reference.addView(byWidth);
        // Even exact 1000x1000 specs give 200x100: the test expects the reference cap to win over
        // an EXACTLY spec.
        byWidth.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        assertEquals(200, byWidth.getMeasuredWidth());
        assertEquals(100, byWidth.getMeasuredHeight());
    }
}
