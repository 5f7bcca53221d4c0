/*
 * Checks the layout helpers of Velbetor_UI against a 1280 by 1920 design space mapped onto the
 * test screen. Sizes and margins given in design units come out multiplied by scaleW horizontally
 * and scaleH vertically. reSetUiPosition applies only some of the values it is passed.
 * relativeView places a view beside an anchor, and a two-state image view swaps its background on
 * each click.
 */
package com.cytenix;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velbetor.lib.Velbetor_UI;

/** The design-space rules of Velbetor_UI that every screen is laid out with. */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
	private FrameLayout root;
	private Velbetor_UI ui;

	@Before public void screen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new FrameLayout(activity);
		activity.setContentView(root);
		// 1280 by 1920 is the design size, so a width of 640 becomes half of screenWidth.
		ui = new Velbetor_UI(activity, activity, 1280, 1920);
	}

	@Test public void sizesScaleAndRepositioningChangesOnlyTheFieldsAsked() {
		FrameLayout box = ui.createFrameLayout(root, 0, 640, 960, Gravity.LEFT, 40, 80, 0, 0);
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) box.getLayoutParams();
		// 640 of 1280 design units is half the screen width, and 960 of 1920 is half its height.
		assertEquals(ui.screenWidth / 2, p.width);
		assertEquals(ui.screenHeight / 2, p.height);
		assertEquals((int) (80 * ui.scaleH), p.topMargin);
		// The width becomes 320 design units, a quarter of the screen, while the height passed as
		// 0 leaves the height unchanged.
		ui.reSetUiPosition(box, 320, 0, 32, 0, 0, 0, 0, 0);
		assertEquals(ui.screenWidth / 4, p.width);
		assertEquals(ui.screenHeight / 2, p.height);
		// Bottom 400 is passed yet the bottom margin stays 0, and width 0 keeps the quarter width,
		// so only some of the given values are applied.
		ui.reSetUiPosition(box, 0, 0, 13, Gravity.TOP | Gravity.RIGHT, 400, 40, 120, 400);
		assertEquals(Gravity.TOP | Gravity.RIGHT, p.gravity);
		// Left and right margins scale by scaleW and the top margin by scaleH.
		assertEquals((int) (40 * ui.scaleW), p.leftMargin);
		assertEquals((int) (40 * ui.scaleH), p.topMargin);
		assertEquals((int) (120 * ui.scaleW), p.rightMargin);
		assertEquals(0, p.bottomMargin);
		assertEquals(ui.screenWidth / 4, p.width);
	}

	@Test public void relativeViewsSitBesideTheirAnchorAndTogglesFlip() {
		FrameLayout anchor = ui.createFrameLayout(root, 0, 400, 400, Gravity.CENTER, 0, 0, 0, 0);
		FrameLayout right = ui.createFrameLayout(root, 0, 100, 100, Gravity.LEFT, 0, 0, 0, 0);
		FrameLayout below = ui.createFrameLayout(root, 0, 100, 100, Gravity.LEFT, 0, 0, 0, 0);
		FrameLayout left = ui.createFrameLayout(root, 0, 100, 100, Gravity.RIGHT, 0, 0, 0, 0);
		// A distance in the third slot puts the view to the right of the anchor, one in the fourth
		// puts it below, and one in the first puts it to the left, each in design units.
		ui.relativeView(anchor, right, 0, 0, 40, 0);
		ui.relativeView(anchor, below, 0, 0, 0, 60);
		ui.relativeView(anchor, left, 80, 0, 0, 0);
		// Measure and layout are run by hand so that getX, getRight and the others have values
		// without a real drawing pass.
		root.measure(0, 0);
		root.layout(0, 0, ui.screenWidth, ui.screenHeight);
		// The 1 pixel tolerance absorbs rounding of the scaled offsets.
		assertEquals(anchor.getRight() + (float) (40 * ui.scaleW), right.getX(), 1);
		assertEquals(anchor.getBottom() + (float) (60 * ui.scaleH), below.getY(), 1);
		assertEquals(anchor.getLeft() - (float) (80 * ui.scaleW), left.getX() + left.getWidth(), 1);

		ImageView toggle = ui.createImageView(root, 0, R.drawable.top_allselect1, R.drawable.top_allselect2,
				R.drawable.top_noselect1, R.drawable.top_noselect2, 2, Gravity.CENTER, 0, 0, 0, 0, null);
		Drawable first = toggle.getBackground();
		toggle.performClick();
		assertNotSame(first, toggle.getBackground());
		toggle.performClick();
		// A second click must bring back the very first background object, so the toggle cycles
		// between its two states.
		assertSame(first, toggle.getBackground());
	}
}
