/*
 * Measures an AspectRatioImageView holding a 200 by 100 bitmap under AT_MOST limits and checks
 * that the adjust attribute decides which side follows the image's 2:1 ratio.
 */
package com.telririo.slowrockmalaysiamantap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private AspectRatioImageView measure(String adjust, int width, int height)
    {
        // A created activity supplies the context and resources that the view and the drawable
        // need.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The adjust value under test, such as "width" or "width|height", is passed as if it came
        // from a layout.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // The bitmap is 200 by 100 pixels, so the drawable's aspect ratio is exactly 2:1.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        // Setting the drawable's target density to the bitmap's own density stops density scaling,
        // so the intrinsic size stays 200 by 100.
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);
        // Both sides are upper limits rather than exact sizes, which leaves the view free to
        // shrink one side to keep the ratio.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }


    @Test
    public void measuresToTheDrawablesAspectRatio()
    {
        // width adjusts: 300 wide gives 150 high for a 2:1 image
        AspectRatioImageView view = measure("width", 300, 1000);
        assertEquals(150, view.getMeasuredHeight());

        // height adjusts: 150 high gives 300 wide
        view = measure("height", 1000, 150);
        assertEquals(300, view.getMeasuredWidth());

        // both: the image fits the smaller limit
        view = measure("width|height", 400, 100);
        // With limits of 400 by 100, a 400-pixel width would need a height of 200, which is over
        // the limit. So the height caps at 100 and the width follows at 200.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
