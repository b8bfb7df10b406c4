/*
 * Tests how AspectRatioImageView measures itself with a 100x50 image, a 2:1 ratio. The adjust
 * attribute chooses which side is derived from the other. widthRatio with parentId brings in a
 * named ancestor that limits the space. Each view is built from an attribute set as a layout would
 * build it, then measured with exact specs, and its measured size is checked.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The view as a layout inflates it: its attributes from an attribute set, a 100x50 image.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	private AspectRatioImageView inflate(String adjust, String widthRatio) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		if (widthRatio != null) {
			builder.addAttribute(R.attr.parentId, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio);
		}
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height, int expectedWidth, int expectedHeight) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		assertEquals(expectedWidth, view.getMeasuredWidth());
		assertEquals(expectedHeight, view.getMeasuredHeight());
	}

	@Test
	public void adjustsOneSideToTheOtherOrFitsBoth() {
		// At 2:1, a width of 300 gives a height of 150, and a height of 100 gives a width of 200.
		measure(inflate("width", null), 300, 1000, 300, 150);
		measure(inflate("height", null), 1000, 100, 200, 100);
		// With both flags the image fits inside 300x300 at its 2:1 ratio, giving 300x150.
		measure(inflate("width|height", null), 300, 300, 300, 150);
		// As in a vertical list: the unspecified height leaves the width to decide.
		AspectRatioImageView inList = inflate("width|height", null);
		inList.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(150, inList.getMeasuredHeight());
	}

	@Test
	public void aNamedAncestorCapsTheSpace() {
		FrameLayout frame = new FrameLayout(activity);
		frame.setId(android.R.id.content);
		frame.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		// With the 400-sized ancestor and ratio 0.5, the height comes out 100 instead of the
		// uncapped 150, while the width stays 300.
		AspectRatioImageView view = inflate("width", "0.5");
		frame.addView(view);
		measure(view, 300, 1000, 300, 100);

		// No such ancestor up to the window's root: the space is not capped.
		AspectRatioImageView orphan = inflate("width", "0.5");
		FrameLayout root = new FrameLayout(activity);
		root.addView(orphan);
		// Attached to the window so that the ancestor search has a root to stop at; a width of 300
		// then gives the plain height of 150.
		activity.getWindowManager().addView(root, new WindowManager.LayoutParams());
		measure(orphan, 300, 1000, 300, 150);
	}
}
