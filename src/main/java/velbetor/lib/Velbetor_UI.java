/*
 * Every create method follows one path: build the widget, apply its text or image settings, then
 * pass it to add(), which attaches it with layout params from params(). params converts design
 * sizes through sw and sh, and design margins through scaleW and scaleH. Images come from
 * readBitmapForWR, which caches decoded resources by id until recycleBitmap frees them, and
 * readBitmapDrawableForWR wraps them, usually resized to the screen. The scale fields are set once
 * in the constructor from the display metrics and don't follow later changes to the display size.
 */
package velbetor.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the screens' views in a design space of SOURCE_IMAGE_WIDTH x SOURCE_IMAGE_HEIGHT units.
 * Sizes and margins are design units: widths and x offsets are scaled by scaleW, heights and y
 * offsets by scaleH. -1 and -2 stand for match_parent and wrap_content, and a size of 0 takes the
 * view's own size (its image, or wrap_content). The int after the parent picks how a view's own
 * image size is scaled: 0 by scaleW and scaleH, 1 by scaleW on both sides, 2 by scaleH on both.
 */
public class Velbetor_UI {
	/**
	 * Only ViewAddToFrameLayout reads it, to turn sizes of 0 into match_parent.
	 */
	public enum defaultWH { DEFAULT_FPW_FPH }

	/**
	 * The design size that all coordinates are measured in.
	 */
	public int SOURCE_IMAGE_WIDTH, SOURCE_IMAGE_HEIGHT;
	/**
	 * The display in pixels; screenWxH is their product.
	 */
	public int screenWidth, screenHeight, screenWxH;
	public double scaleW, scaleH, scaleFont;
	public float density;

	private Activity activity;
	private Context context;
	/**
	 * Decoded resource bitmaps keyed by resource id, shared by every drawable built from them.
	 */
	private Map<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();

	public Velbetor_UI(Activity activity, Context context, int sourceWidth, int sourceHeight) {
		this.activity = activity;
		this.context = context;
		SOURCE_IMAGE_WIDTH = sourceWidth;
		SOURCE_IMAGE_HEIGHT = sourceHeight;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenWxH = screenWidth * screenHeight;
		// With a 720x1280 design on a 1080x2160 screen, scaleW is 1.5 and scaleH is 1.6875. The
		// aspect ratios differ, so a square design box comes out taller than wide unless mode 1 or
		// 2 is used.
		scaleW = (double) screenWidth / (double) SOURCE_IMAGE_WIDTH;
		scaleH = (double) screenHeight / (double) SOURCE_IMAGE_HEIGHT;
		density = dm.density;
		// design units to sp, for TextView.setTextSize(float)
		scaleFont = scaleW / dm.scaledDensity;
	}

	/** mode 1 hides the title bar and the status bar, any other mode the title bar only. */
	public static void setFullScreen(Activity activity, int mode) {
		// Android requires this before the activity calls setContentView.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (mode == 1)
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// ---- sizes -------------------------------------------------------------

	private int sw(int v, int mode) {
		// Negative values pass through unchanged, so -1 and -2 reach the params as match_parent
		// and wrap_content. With the scales above, 100 gives 150 in mode 0 or 1 and 168 in mode 2,
		// truncated.
		return (v < 0) ? v : (int) (v * (mode == 2 ? scaleH : scaleW));
	}

	private int sh(int v, int mode) {
		// The mirror of sw: 100 gives 168 in mode 0 or 2 and 150 in mode 1.
		return (v < 0) ? v : (int) (v * (mode == 1 ? scaleW : scaleH));
	}

	private ViewGroup.MarginLayoutParams params(ViewGroup parent, int mode, int w, int h,
			int gravity, int l, int t, int r, int b) {
		// 0 is tested before scaling because a scaled 0 would give a view of zero size.
		int pw = (w == 0) ? ViewGroup.LayoutParams.WRAP_CONTENT : sw(w, mode);
		int ph = (h == 0) ? ViewGroup.LayoutParams.WRAP_CONTENT : sh(h, mode);
		ViewGroup.MarginLayoutParams p;
		// The params class must match the parent. Every parent other than LinearLayout gets
		// FrameLayout params, which also suit ScrollView since it is a FrameLayout.
		if (parent instanceof LinearLayout) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pw, ph);
			lp.gravity = gravity;
			p = lp;
		} else {
			p = new FrameLayout.LayoutParams(pw, ph, gravity);
		}
		// Margins ignore mode: horizontal ones always use scaleW and vertical ones scaleH.
		p.setMargins((int) (l * scaleW), (int) (t * scaleH), (int) (r * scaleW), (int) (b * scaleH));
		return p;
	}

	private <T extends View> T add(ViewGroup parent, T v, int mode, int w, int h, int gravity,
			int l, int t, int r, int b) {
		// With a null parent the view comes back detached and without params.
		if (parent != null)
			parent.addView(v, params(parent, mode, w, h, gravity, l, t, r, b));
		return v;
	}

	// ---- images ------------------------------------------------------------

	public BitmapFactory.Options getImageWH(int res, boolean inScaled) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled; no pixels are allocated and the decode returns
		// null. With inScaled false the size is the image's own pixels, not adjusted for screen
		// density.
		opts.inJustDecodeBounds = true;
		opts.inScaled = inScaled;
		BitmapFactory.decodeResource(context.getResources(), res, opts);
		return opts;
	}

	public BitmapFactory.Options getImageWH(File file, boolean inScaled) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inScaled = inScaled;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		return opts;
	}

	/** The image at its design size, kept until recycleBitmap. */
	public Bitmap readBitmapForWR(int res) {
		Bitmap bm = bitmaps.get(res);
		// A bitmap recycled elsewhere is decoded again, so callers never get a dead one.
		if (bm == null || bm.isRecycled()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Keeps image pixels equal to design units, whatever the density of the drawable
			// folder.
			opts.inScaled = false;
			bm = BitmapFactory.decodeResource(context.getResources(), res, opts);
			bitmaps.put(res, bm);
		}
		return bm;
	}

	public Drawable readBitmapDrawableForWR(int res) {
		return readBitmapDrawableForWR(res, true);
	}

	/** With scale the image is resized from design units to the screen. */
	public Drawable readBitmapDrawableForWR(int res, boolean scale) {
		Bitmap bm = readBitmapForWR(res);
		if (scale) {
			// createScaledBitmap rejects a size of 0, so a 1-pixel image at scale 0.5 is kept at
			// 1. A 200x100 image at 1.5 and 1.6875 becomes 300x168.
			int w = Math.max(1, sw(bm.getWidth(), 0)), h = Math.max(1, sh(bm.getHeight(), 0));
			bm = Bitmap.createScaledBitmap(bm, w, h, true);
		}
		return new BitmapDrawable(context.getResources(), bm);
	}

	/** Frees one image read by this helper, or all of them for 0. */
	public void recycleBitmap(int res) {
		// The keys are copied first because removing entries while iterating keySet would throw
		// ConcurrentModificationException.
		for (Integer key : bitmaps.keySet().toArray(new Integer[0])) {
			if (res == 0 || key == res)
				Unity.recycleBitmap(bitmaps.remove(key));
		}
	}

	private Drawable pressable(int normal, int pressed) {
		if (pressed == 0)
			return readBitmapDrawableForWR(normal);
		StateListDrawable d = new StateListDrawable();
		// The pressed state goes first: StateListDrawable takes the first match, and the empty set
		// matches every state.
		d.addState(new int[] { android.R.attr.state_pressed }, readBitmapDrawableForWR(pressed));
		d.addState(new int[] {}, readBitmapDrawableForWR(normal));
		return d;
	}

	// ---- layouts -----------------------------------------------------------

	public FrameLayout getFrameLayoutFromID(int id, int drawable) {
		FrameLayout fl = (FrameLayout) activity.findViewById(id);
		// The id must name a FrameLayout in the activity's current content view.
		fl.setBackgroundDrawable(readBitmapDrawableForWR(drawable));
		return fl;
	}

	public FrameLayout createFrameLayout(int mode) {
		return new FrameLayout(context);
	}

	public FrameLayout createFrameLayout(FrameLayout parent, int mode, int w, int h, int gravity,
			int l, int t, int r, int b) {
		return add(parent, new FrameLayout(context), mode, w, h, gravity, l, t, r, b);
	}

	public LinearLayout createLinearLayout(FrameLayout parent, int mode, boolean vertical, int w,
			int h, int gravity, int l, int t, int r, int b) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		return add(parent, ll, mode, w, h, gravity, l, t, r, b);
	}

	public ScrollView createScrollView(FrameLayout parent, int mode, int w, int h, int gravity,
			int l, int t, int r, int b) {
		return add(parent, new ScrollView(context), mode, w, h, gravity, l, t, r, b);
	}

	public LinearLayout createLinearLayoutForSV(ScrollView sv) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		// Full width but wrapped height, so the content can grow past the scroll view and scroll.
		sv.addView(ll, new FrameLayout.LayoutParams(-1, -2));
		return ll;
	}

	public FrameLayout createFrameLayoutForSVLL(LinearLayout parent, int mode, int w, int h,
			int gravity, int l, int t, int r, int b, Drawable background,
			View.OnClickListener listener) {
		FrameLayout fl = add(parent, new FrameLayout(context), mode, w, h, gravity, l, t, r, b);
		if (background != null)
			fl.setBackgroundDrawable(background);
		if (listener != null)
			fl.setOnClickListener(listener);
		return fl;
	}

	public GridView createGridView(FrameLayout parent, int mode, int w, int h, int gravity, int l,
			int t, int r, int b, AdapterView.OnItemClickListener listener) {
		GridView gv = add(parent, new GridView(context), mode, w, h, gravity, l, t, r, b);
		gv.setOnItemClickListener(listener);
		return gv;
	}

	/** Adds a view made elsewhere; with DEFAULT_FPW_FPH a size of 0 fills the parent. */
	public void ViewAddToFrameLayout(FrameLayout parent, View v, int mode, int type, int w, int h,
			int gravity, int l, int t, int r, int b, defaultWH wh) {
		if (wh == defaultWH.DEFAULT_FPW_FPH) {
			if (w == 0) w = ViewGroup.LayoutParams.MATCH_PARENT;
			if (h == 0) h = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		add(parent, v, mode, w, h, gravity, l, t, r, b);
	}

	// ---- widgets -----------------------------------------------------------

	/**
	 * type 0 shows res1; type 1 is a button showing res2 while pressed; type 2 is a toggle that
	 * shows res1/res2 (normal/pressed) and after each click res3/res4, then back.
	 */
	public ImageView createImageView(FrameLayout parent, int mode, int res1, int res2, int res3,
			int res4, int type, int gravity, int l, int t, int r, int b,
			final View.OnClickListener listener) {
		ImageView iv = createImageView(res1, res2, res3, res4, type, listener);
		int w = 0, h = 0;
		if (res1 != 0) {
			// res1's pixel size is taken as its design size and scaled by mode in add. Without
			// res1 the sizes stay 0 and the view wraps its content.
			BitmapFactory.Options opts = getImageWH(res1, false);
			w = Math.max(1, opts.outWidth);
			h = Math.max(1, opts.outHeight);
		}
		return add(parent, iv, mode, w, h, gravity, l, t, r, b);
	}

	public ImageView createImageView(int res1, int res2, int res3, int res4, int type,
			final View.OnClickListener listener) {
		final ImageView iv = new ImageView(context);
		if (res1 != 0)
			iv.setBackgroundDrawable(pressable(res1, type == 0 ? 0 : res2));
		if (type == 2) {
			// states[0] is the background set just above; states[1] is built from res3 and res4.
			final Drawable[] states = { iv.getBackground(), pressable(res3, res4) };
			iv.setOnClickListener(new View.OnClickListener() {
				int state = 0;

				public void onClick(View v) {
					// The state lives in the listener, not in the view. The caller's listener runs
					// after the swap, so it sees the new background.
					state = 1 - state;
					iv.setBackgroundDrawable(states[state]);
					if (listener != null)
						listener.onClick(v);
				}
			});
		} else if (listener != null) {
			iv.setOnClickListener(listener);
		}
		return iv;
	}

	private void setTextSize(TextView tv, int textSize) {
		if (textSize > 0)
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textSize * scaleW));
	}

	public TextView createTextView(ViewGroup parent, int mode, String text, int textSize, int w,
			int h, int color, int textGravity, int gravity, int l, int t, int r, int b) {
		TextView tv = new TextView(context);
		tv.setText(text);
		setTextSize(tv, textSize);
		tv.setTextColor(color);
		tv.setGravity(textGravity);
		return add(parent, tv, mode, w, h, gravity, l, t, r, b);
	}

	public Button createButton(FrameLayout parent, int w, int h, String text, int textSize,
			int gravity, int l, int t, int r, int b, View.OnClickListener listener) {
		Button bt = new Button(context);
		bt.setText(text);
		setTextSize(bt, textSize);
		bt.setOnClickListener(listener);
		// Buttons always use mode 0.
		return add(parent, bt, 0, w, h, gravity, l, t, r, b);
	}

	public EditText createEditText(FrameLayout parent, int mode, String text, int inputType,
			String hint, int textSize, int w, int h, int gravity, int l, int t, int r, int b,
			int maxLength, int lines, boolean password) {
		EditText et = new EditText(context);
		et.setText(text);
		et.setHint(hint);
		setTextSize(et, textSize);
		if (inputType != 0)
			et.setInputType(inputType);
		if (maxLength > 0)
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		if (lines > 0)
			et.setLines(lines);
		if (password)
			et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		return add(parent, et, mode, w, h, gravity, l, t, r, b);
	}

	public SeekBar createSeekBar(FrameLayout parent, int progress, int max, int progressDrawable,
			int mode, int w, int h, int gravity, int l, int t, int r, int b,
			SeekBar.OnSeekBarChangeListener listener) {
		SeekBar sb = new SeekBar(context);
		if (progressDrawable != 0)
			sb.setProgressDrawable(readBitmapDrawableForWR(progressDrawable));
		sb.setMax(max);
		sb.setProgress(progress);
		sb.setOnSeekBarChangeListener(listener);
		return add(parent, sb, mode, w, h, gravity, l, t, r, b);
	}

	public Spinner createSpinner(FrameLayout parent, int w, int h, int selection, String[] items,
			int mode, int gravity, int l, int t, int r, int b,
			AdapterView.OnItemSelectedListener listener) {
		Spinner sp = new Spinner(context);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, items);
		// The dropdown layout is found by name in the app's own package at run time.
		adapter.setDropDownViewResource(context.getResources().getIdentifier(
				"big_spinner_dropdown_item", "layout", context.getPackageName()));
		sp.setAdapter(adapter);
		sp.setSelection(selection);
		sp.setOnItemSelectedListener(listener);
		return add(parent, sp, mode, w, h, gravity, l, t, r, b);
	}

	// ---- placing -----------------------------------------------------------

	/**
	 * flags pick the fields to change: 1 gravity, 2 left, 4 top, 8 right, 16 bottom margin,
	 * 32 width, 64 height.
	 */
	public void reSetUiPosition(View v, int w, int h, int flags, int gravity, int l, int t, int r,
			int b) {
		ViewGroup.LayoutParams p = v.getLayoutParams();
		// Mode 0 scaling, so -1 and -2 still pass through. Flags 34 (2 | 32) change only the left
		// margin and the width.
		if ((flags & 32) != 0) p.width = sw(w, 0);
		if ((flags & 64) != 0) p.height = sh(h, 0);
		// Gravity and margins change only under FrameLayout params; under other parents only the
		// size flags act.
		if (p instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) p;
			if ((flags & 1) != 0) fp.gravity = gravity;
			if ((flags & 2) != 0) fp.leftMargin = (int) (l * scaleW);
			if ((flags & 4) != 0) fp.topMargin = (int) (t * scaleH);
			if ((flags & 8) != 0) fp.rightMargin = (int) (r * scaleW);
			if ((flags & 16) != 0) fp.bottomMargin = (int) (b * scaleH);
		}
		// Setting the params again makes the view lay out anew.
		v.setLayoutParams(p);
	}

	/**
	 * Places v beside its sibling anchor each time their parent lays out: left of it with a gap
	 * of l, above it with t, right of it with r, or below it with b.
	 */
	public void relativeView(final View anchor, final View v, final int l, final int t,
			final int r, final int b) {
		((View) v.getParent()).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			public void onLayoutChange(View parent, int pl, int pt, int pr, int pb, int ol,
					int ot, int or, int ob) {
				// The gap is signed: l and t make it negative, r and b positive. Translation is
				// measured from v's laid-out place, hence the subtraction of v's own edge. With l
				// = 10 and scaleW 1.5, v's right edge lands 15 px left of the anchor's left edge.
				float gapX = (float) ((r - l) * scaleW), gapY = (float) ((b - t) * scaleH);
				if (l != 0) v.setTranslationX(anchor.getX() + gapX - v.getRight());
				if (r != 0) v.setTranslationX(anchor.getX() + anchor.getWidth() + gapX - v.getLeft());
				if (t != 0) v.setTranslationY(anchor.getY() + gapY - v.getBottom());
				if (b != 0) v.setTranslationY(anchor.getY() + anchor.getHeight() + gapY - v.getTop());
			}
		});
	}
}
