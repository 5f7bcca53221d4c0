/*
 * Shows a single picture or video page and changes page on a horizontal swipe. Pages come from a
 * ChangePage source, either queued through addPageQueue or asked for by a swipe, and both paths
 * end in setPage. setPage lets the source veto the change, decodes the page's file at a size close
 * to the screen width, swaps it into the ImageView and recycles the bitmap it replaces. It then
 * shows or hides the play mark and records the page. The fields page, video and bitmap always
 * describe the page on screen, and the touch handler reads them to decide what a tap does.
 */
package velbetor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Shows one page at a time from a ChangePage source. A swipe to the left asks next() for the
 * page to show, a swipe to the right back(); -1 leaves the page as it is. A tap on a video's page
 * opens the file that getString names.
 */
public class MyImageViewFrameLayout extends FrameLayout {
	/**
	 * onTouchEvent only ever passes DRAG.
	 */
	public enum ACTION { NONE, DRAG, ZOOM }

	/**
	 * check must return 0 for a page that can be shown, and a true from preSetPage cancels the
	 * change.
	 */
	public interface ChangePage {
		public int check(int page);
		public boolean isVideo(int page);
		public File getData(int page);
		public float getServerScaleH();
		public void inSetPage();
		public void postSetPage();
		public boolean preSetPage(boolean where_change, int page, boolean left_f);
		public String getString(int page);
		public int next();
		public int back();
	}

	/**
	 * down, move and up all receive the point where the touch went down, not the current point.
	 */
	public interface TouchEvent {
		public void up(ACTION a, int firstPointX, int firstPointY);
		public void move(ACTION a, int firstPointX, int firstPointY);
		public void down(ACTION a, int firstPointX, int firstPointY);
		public void down2(ACTION a, int firstPointX, int firstPointY);
		public void translate(float dx, float dy);
		public void scale(float scale);
	}

	private Activity activity;
	private Velbetor_UI ui;
	private ChangePage changePage;
	private TouchEvent touchEvent;
	private ImageView image;
	private TextView playMark;
	private Bitmap bitmap;
	/**
	 * Stays -1 until a page has been shown, and until then a tap opens nothing.
	 */
	private int page = -1;
	private boolean video;
	private int firstX, firstY;

	public MyImageViewFrameLayout(Activity activity, Context context, Velbetor_UI ui) {
		super(context);
		this.activity = activity;
		this.ui = ui;
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(image, new LayoutParams(-1, -1));
		// A size of 200 design units scaled by scaleW; w and h of 0 make it wrap its text, centred
		// over the picture.
		playMark = ui.createTextView(this, 0, "\u25B6", 200, 0, 0, 0xFFFFFFFF, Gravity.CENTER, Gravity.CENTER, 0, 0, 0, 0);
		playMark.setVisibility(GONE);
	}

	/** page is the one to show first, -1 for none; bitmap a picture shown until then. */
	public void setChangePage(ChangePage changePage, Bitmap bitmap, int page) {
		this.changePage = changePage;
		image.setImageBitmap(bitmap);
		if (page >= 0)
			addPageQueue(page);
	}

	public void setTouchEvent(TouchEvent touchEvent) {
		this.touchEvent = touchEvent;
	}

	/** Shows page once the views are free; with -1 the source is asked for the next page. */
	public void addPageQueue(final int page) {
		// The runnable runs later on the UI thread's queue, never inside the caller.
		post(new Runnable() {
			public void run() {
				int p = (page < 0) ? changePage.next() : page;
				if (p >= 0)
					setPage(p, false);
			}
		});
	}

	private void setPage(int p, boolean left) {
		// Either veto returns before any state changes, so the current page stays on screen.
		if (changePage.preSetPage(left, p, left) || changePage.check(p) != 0)
			return;
		File file = changePage.getData(p);
		video = changePage.isVideo(p);
		Bitmap old = bitmap;
		bitmap = null;
		// A missing file leaves bitmap null: the view is cleared, yet the callbacks below still
		// run.
		if (file != null && file.exists()) {
			BitmapFactory.Options opts = ui.getImageWH(file, false);
			int sample = 1;
			// Doubles the sample while half of the next step would still cover the screen width.
			// With a 4000-pixel-wide file and a 1080-pixel screen: 4000/2 = 2000 is at least 1080,
			// so sample becomes 2; 4000/4 = 1000 is below it, so the loop stops and the file is
			// decoded 2000 pixels wide.
			while (opts.outWidth / (sample * 2) >= ui.screenWidth)
				sample *= 2;
			bitmap = Unity.getBitmapFromFile(file, sample).get();
		}
		// The new picture is set before the old one is recycled, so the view never draws a
		// recycled bitmap.
		image.setImageBitmap(bitmap);
		Unity.recycleBitmap(old);
		changePage.inSetPage();
		playMark.setVisibility(video ? VISIBLE : GONE);
		// Set only after the swap has succeeded, so taps and later swipes see the page now on
		// screen.
		page = p;
		changePage.postSetPage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX(), y = (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			firstX = x;
			firstY = y;
			if (touchEvent != null) touchEvent.down(ACTION.DRAG, firstX, firstY);
			// Returning true on DOWN is what makes Android deliver the MOVE and UP events that
			// follow.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (touchEvent != null) touchEvent.move(ACTION.DRAG, firstX, firstY);
			return true;
		case MotionEvent.ACTION_UP:
			if (touchEvent != null) touchEvent.up(ACTION.DRAG, firstX, firstY);
			// A swipe must move more than a fifth of the width: on a 1080-pixel view that is 216,
			// so dx = -300 asks next() and dx = +300 asks back().
			int dx = x - firstX, swipe = getWidth() / 5;
			if (dx < -swipe || dx > swipe) {
				int p = (dx < 0) ? changePage.next() : changePage.back();
				if (p >= 0)
					setPage(p, dx > 0);
			} else if (video && page >= 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The source's string for the page is used as a file path and opened by any app
				// that handles video.
				intent.setDataAndType(Uri.parse("file://" + changePage.getString(page)), "video/*");
				activity.startActivity(intent);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
