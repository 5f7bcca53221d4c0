/*
 * Displays an MJPEG stream on a transparent SurfaceView. setSource stores the stream and starts
 * playback. A render thread then reads each frame, fits it into a rectangle chosen by the display
 * mode, may rotate it 90 degrees, and overlays a refresh bitmap. The surface callbacks gate
 * drawing through surfaceDone and pass the surface size on. A separate timeout thread counts
 * seconds since the last frame and calls TimeoutInterface. setRefreshBitmap must come before
 * playback, because the drawing threads dereference matrix and bm_refresh.
 */
package com.cytenix.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

  public final static int POSITION_UPPER_LEFT  = 9;
  public final static int POSITION_UPPER_RIGHT = 3;
  public final static int POSITION_LOWER_LEFT  = 12;
  public final static int POSITION_LOWER_RIGHT = 6;

  /**
   * Size modes for setDisplayMode; destRect has one branch per value.
   */
  public final static int SIZE_STANDARD        = 1;
  public final static int SIZE_BEST_FIT        = 4;
  public final static int SIZE_FULLSCREEN      = 8;
  public final static int SIZE_CUSTOM         = 16;

  public MjpegViewThread thread;
  private MjpegInputStream mIn = null;
  private boolean surfaceDone = false;
  private int displayMode;
  private int dispInitX = 0;
  private int dispInitY = 0;
  private int dispInitWidth = 0;
  private int dispInitHeight = 0;
  private int dispInitWidthHalf = 0; 
  private int dispInitHeightHalf = 0;
  private int dispWidth;
  private int dispHeight;
  /**
   * Loop flag for the outer class's threads: the refresh-only drawer and the timeout thread.
   * MjpegViewThread keeps its own mRun.
   */
  public boolean mRun = true;
  private Matrix matrix;
  /**
   * Reset to -1 on stop. In best-fit mode it holds the vertical letterbox margin minus 30, floored
   * at 0.
   */
  public int top = -1;
  private Bitmap bm_refresh;
  private int bm_refresh_defaultTop;

  private Context context;
  
  /**
   * Rotation modes. setRotation writes new_mode, and the render thread copies it into mode,
   * recomputing destRect only when the two differ.
   */
  private final int MODE_NOTHING = 0;
  private final int MODE_MIDDLE = 1;
  private final int MODE_LEFT = 2;
  private final int MODE_RIGHT = 3;
  
  private int mode = MODE_NOTHING;
  private int new_mode = MODE_NOTHING;
  
  public MjpegView(Context context) {
	  super(context);
	  init(context);
  }
  public MjpegView(Context context, AttributeSet attrs) {
	  super(context, attrs);
	  init(context);
  }
  private void init(Context context) {
	  this.context = context;
	  setFocusable(true);
	  displayMode = MjpegView.SIZE_STANDARD;
	  // The view is not laid out yet, so these are 0 here; surfaceChanged supplies the real size
	  // later.
	  dispWidth = getWidth();
	  dispHeight = getHeight();
	  // A transparent surface on top lets the CLEAR fill show whatever lies beneath the view.
	  this.setZOrderOnTop(true);
	  getHolder().setFormat(PixelFormat.TRANSPARENT);
  }
  public void startPlayback() {
	  if (mIn != null) {
		  SurfaceHolder holder = getHolder();
		  holder.addCallback(this);
		  thread = new MjpegViewThread(holder, context);
		  thread.start();
		  mRun = true;
		  // Only one timeout thread runs at a time; it sets timeoutThread back to null when it
		  // exits.
		  if (timeoutThread == null)
			  createTimeoutThread();
	  } else { // 스트림이 null일 경우 Refresh 버튼을 그려줌.    
		  // With no stream, the loop retries every 100 ms until a canvas can be locked, draws only
		  // the refresh bitmap once, then exits.
		  final SurfaceHolder holder = getHolder();
		  mRun = true;
		  Thread thread = new Thread() {
			  public void run() {
				  while (mRun) {
					  try {
						  sleep(100);
					  } catch (InterruptedException e) {
						  e.printStackTrace();
						  mRun = false;
						  break;
					  }
					  Canvas c = holder.lockCanvas();
					  if (c == null) continue;
 					  synchronized (holder) {
					      matrix.reset();
					      // Right-aligns the button in the custom box, e.g. dispInitWidth 640 and
					      // a 48-wide bitmap put it at x=592.
					      matrix.postTranslate(dispInitWidth - bm_refresh.getWidth(), bm_refresh_defaultTop);
					      c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						  c.drawBitmap(bm_refresh, matrix, null);
					  }
				      holder.unlockCanvasAndPost(c);
				      break;
				  }
			  }
		  };
		  thread.start();
		  if (timeoutThread == null)
			  createTimeoutThread();
	  }
  }
  /**
   * Joins the render thread on a helper thread so the caller, such as surfaceDestroyed, does not
   * block. The join is retried if interrupted.
   */
  public void stopPlayback() {
	  top = -1;
	  mRun = false;
	  if (thread != null) {
		  thread.mRun = false;
		  Thread t = new Thread() {
			  boolean retry = true;
			  public void run() {
				  while (retry) {
					  try {
						  thread.join();
						  retry = false;
					  } catch (InterruptedException e) {}
				  }
			  }
		  };
		  t.start();
	  }
  }
  public class MjpegViewThread extends Thread {
	  private SurfaceHolder mSurfaceHolder;
	  private boolean mRun = true;
	  public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
		  mSurfaceHolder = surfaceHolder;
	  }
	  /**
	   * In best-fit with 1280x720 and a 640x480 frame, tmph=959 exceeds 720, so the frame becomes
	   * 960x720 at x=160, y=0 and the button sits at x=1120 minus its width. Rotated modes swap
	   * the box's width and height before fitting.
	   */
	  private Rect destRect(int mode, int bmw, int bmh) {
		  int tempx;
		  int tempy;
		  Rect rect = null;
		  if (displayMode == MjpegView.SIZE_STANDARD) {
			  tempx = (dispWidth / 2) - (bmw / 2);
			  tempy = (dispHeight / 2) - (bmh / 2);
			  rect = new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
		  } else if (displayMode == MjpegView.SIZE_BEST_FIT) {
			  float bmasp = (float) bmw / (float) bmh;
			  bmw = dispWidth;
			  bmh = dispHeight;
			  if (mode != MODE_MIDDLE) {
				  bmw = dispHeight;
				  bmh = dispWidth;
			  }
			  int tmpw;
			  int tmph = (int) (bmw / bmasp);
			  if (tmph > bmh) {
			  	  tmph = bmh;
			  	  tmpw = (int) (bmh * bmasp);
			  } else {
				  tmpw = bmw;
			  }
			  tempx = (dispWidth - tmpw) >> 1; 
			  tempy = (dispHeight - tmph) >> 1;
			  top = (bmh - tmph) >> 1;
			  if (top > 30) top -= 30; else top = 0;
			  matrix.reset();
			  matrix.postTranslate((tempx + tmpw) - bm_refresh.getWidth(), tempy);
			  rect = new Rect(tempx, tempy, tmpw + tempx, tmph + tempy);
		  } else if (displayMode == MjpegView.SIZE_FULLSCREEN) {
			  rect = new Rect(0, 0, dispWidth, dispHeight);
		  } else if (displayMode == MjpegView.SIZE_CUSTOM) {
			  rect = new Rect(dispInitX, dispInitY, dispInitX + dispInitWidth, dispInitY + dispInitHeight);
		  }
		  return rect;
	  }
	  /**
	   * Uses the same lock as the drawing block, so a size change never lands mid-frame.
	   */
	  public void setSurfaceSize(int width, int height) {
	  	  synchronized(mSurfaceHolder) {
	  		  dispWidth = width;
	  		  dispHeight = height;
	  	  }
	  }
	  public void run() {
		  Bitmap bm = null;
		  Canvas c = null;
		  boolean isLock = false;
		  Rect destRect = null;
		  mode = MODE_NOTHING;
		  while (mRun) {
			  if (surfaceDone) {
				  try {
					  bm = mIn.readMjpegFrame();
					  if (bm == null) {
						  if (isLock) {
							  mSurfaceHolder.unlockCanvasAndPost(c);
							  isLock = false;
							  c = null;
						  }
						  continue;
					  }
					  // Each decoded frame resets the counter that the timeout thread increments.
					  timeoutCount = 0;
					  if (mode != new_mode) {
						  mode = new_mode;
						  destRect = destRect(mode, bm.getWidth(), bm.getHeight());
					  }
					  c = mSurfaceHolder.lockCanvas();
					  synchronized (mSurfaceHolder) {
						  if (c != null) {
							  c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
							  if (mode == MODE_LEFT) {
								  // Rotates about the centre of the setDisplayInit box, while
								  // destRect stays in unrotated coordinates.
								  c.rotate(90, dispInitWidthHalf, dispInitHeightHalf);
							  } else if (mode == MODE_RIGHT) {
								  c.rotate(-90, dispInitWidthHalf, dispInitHeightHalf);
							  }
							  c.drawBitmap(bm, null, destRect, null);
							  // Refresh 버튼을 그려줌.
							  c.drawBitmap(bm_refresh, matrix, null);
						  }
					  }
				  } catch (IOException e) {
					  // A broken stream stays broken; the timeout thread reconnects.
					  mRun = false;
				  } finally {
					  // Posts the canvas after every attempt, including when an IOException ends
					  // the loop.
					  if (c != null) {
						  mSurfaceHolder.unlockCanvasAndPost(c);
						  isLock = false;
						  c = null;
					  }
				  }
			  } else {
				  try { sleep(100); } catch (InterruptedException e) { e.printStackTrace(); break; }
			  }
		  }
	  }
  }

  public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
    // thread is non-null here because the callback is only registered in startPlayback, right
    // before the thread is created.
    thread.setSurfaceSize(w, h);
  }
  public void surfaceDestroyed(SurfaceHolder holder) {
	  surfaceDone = false;
	  stopPlayback();
  }
  public void surfaceCreated(SurfaceHolder holder) {
	  surfaceDone = true;
  }
  public void setSource(MjpegInputStream source) {
	  // A null source makes startPlayback show only the refresh button.
	  mIn = source;
	  startPlayback();
  }
  public void setDisplayMode(int mode) {
    displayMode = mode;
  }
  public void setDisplayInit(int x, int y, int w, int h) {
	  dispInitX = x;
	  dispInitY = y;
	  dispInitWidth = w;
	  dispInitHeight = h;
	  dispInitWidthHalf = dispInitWidth / 2;
	  dispInitHeightHalf = dispInitHeight / 2;
  }
  public void setRefreshBitmap(Bitmap bm, int top) {
	  bm_refresh = bm;
	  // Creates the matrix shared with destRect and both drawing threads.
	  matrix = new Matrix();
	  bm_refresh_defaultTop = top;
  }
  public void setRotation(int deg) {
	  // Bounds are inclusive: 90 gives LEFT, 270 gives RIGHT, and 0 or 180 give MIDDLE.
	  if (deg >= 60 && deg <= 120) {
		  new_mode = MODE_LEFT;
	  } else if (deg >= 240 && deg <= 300) {
		  new_mode = MODE_RIGHT;
	  } else {
		  new_mode = MODE_MIDDLE;
	  }
  }
  
  private TimeoutInterface timeoutInterface;
  private Thread timeoutThread;
  private int timeoutCount = 0;
  public interface TimeoutInterface {
	  public void timeout();
  }
  public void setTimeoutInterface(TimeoutInterface implement) {
	  timeoutInterface = implement;
  }
  // Reports a timeout when no frame has arrived for several seconds.
  private void createTimeoutThread() {
	  timeoutThread = new Thread() {
		  public void run() {
			  try {
				  while (mRun) {
					  sleep(1000);
					  // The post-increment compares before counting: values 0 to 3 pass, so the
					  // fifth second without a frame fires, and the reset repeats this every five
					  // seconds.
					  if (timeoutCount++ > 3) {
						  timeoutCount = 0;
						  if (timeoutInterface != null) timeoutInterface.timeout();
					  }
				  }	   
			  } catch (InterruptedException e) {
				  e.printStackTrace();
			  }
			  // Clearing the field lets the next startPlayback create a fresh timeout thread.
			  timeoutThread = null;
		  }
	  };
	  timeoutThread.start();
  }
}
