/*
 * Shows two file lists and lets the user browse, select, download, delete and share the files. One
 * list comes from the remote side over HTTP through g; the other is the local recentPath folder.
 * The mode field decides which controls are visible and what each button does; setUiVisible is the
 * single place that changes it together with the views. Long-running work sits in LoadUrl
 * subclasses: getFileList, downloadorDeleteRecord and upload_file. Their callLoading methods block
 * and retry, and they send UI changes back as handler messages. The shared lists select_data
 * (remote names) and select_file (local files) carry the user's choice into those jobs. filemode
 * or my.upload_to_space must be set before such a job is constructed.
 */
package com.cytenix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;
import com.cytenix.tool.Get_File_from_HTTPRequest;
import com.cytenix.tool.Login_Youtube;
import com.cytenix.tool.MyClientCallback;
import com.cytenix.tool.MyUnity;
import com.cytenix.tool.Upload_Video_to_Youtube_intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import velbetor.lib.LoadUrl;
import velbetor.lib.MyBaseAdapter;
import velbetor.lib.MyImageViewFrameLayout;
import velbetor.lib.MyPopupWindow;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playback screen. Its inner adapters, loaders and listeners all read and write the outer fields
 * directly, so mode, mdata, the selection lists and currentFilePosition act as one shared state.
 * Every view change that starts off the UI flow is sent through handler.
 */
public class A3_PlaybackModeActivity extends KeyEventActivity {
	// for handler what
	public static final int CHANGE_SELECT_ALL_ICON = 0;
	/**
	 * Message codes handled by handler below. The switch in handleMessage matches on these values,
	 * so each code must stay distinct; CHANGE_SELECT_ALL_ICON is 0 and the rest count up to
	 * SHOW_AlertDialog at 7.
	 */
	public static final int CHANGE_REMOTE_ADAPTER = 1;
	public static final int NOTIFY_REMOTE_ADAPTER = 2;
	public static final int CHANGE_LOCAL_ADAPTER = 3;
	public static final int NOTIFY_LOCAL_ADAPTER = 4;
	public static final int NOTIFY_LOCAL_ADAPTER_DELETE = 5;
	public static final int NOTIFY_REFRESH = 6;
	public static final int SHOW_AlertDialog = 7;
	
	/**
	 * Screen states. MODE_REMOTE lists the remote names and MODE_LOCAL shows the grid of
	 * recentPath. MODE_MULTIPLE is that grid with check marks, and MODE_SINGLE_SELECT_FILE shows
	 * one local file full screen. Only setUiVisible and the switch listeners assign it.
	 */
	public enum MODE {
		MODE_REMOTE,
		MODE_LOCAL,
		MODE_SINGLE_SELECT_FILE,
		MODE_MULTIPLE
	}
	/**
	 * True while every local item is flagged; it picks which of the two images the select-all
	 * button shows.
	 */
	private boolean isSelAll = false;
	/**
	 * Set when a grid tap has just completed or broken a full selection. The synthetic tap sent to
	 * iv_selectall then only flips its icon and clears this flag, instead of rewriting every
	 * selection flag.
	 */
	private boolean checkSelAll = false;
	/**
	 * Heights in the layout units that ui scales; middleLayoutHeight is set to 1330 in onCreate.
	 */
	private int topLayoutHeight = 180;
	private int middleLayoutHeight;
	private int bottomLayoutHeight = 270;
	
	/**
	 * Index into mdata of the file shown in single view, or -1 when the folder is empty; next,
	 * back and the delete path clamp it.
	 */
	private int currentFilePosition = 0;
	private FrameLayout mainLayout;
	private FrameLayout topLayout,middleLayout,bottomLayout;
	
	private Drawable view_bg,file_bg;
	private FrameLayout batteryLayout,spaceLayout;
	private FrameLayout cameraData, phoneData;
	private ImageView iv_del;
	private ImageView iv_refresh;
	private ImageView iv_download;
	private ImageView iv_share;
	private ImageView iv_chooseFile;
	private ImageView iv_back;
	private ImageView iv_setting;
	private ImageView iv_property;
	private ImageView iv_selectall;
	private ImageView iv_switch_bg;
	private SeekBar sb_switch;
	
	private localFileListAdapter local_adapter;
	private GridView fileList;
	private FrameLayout fileLayout;
	private MyImageViewFrameLayout imageView_file;
	
	// variable
	private List<File> mdata = new ArrayList<File>();
	/**
	 * Local file that a single remote picture is downloaded to before it is opened.
	 */
	private String pictureTempPath;
	/**
	 * Local folder whose regular files make up mdata; remote downloads are written here under
	 * lowercased names.
	 */
	private String recentPath;
	/**
	 * Folder of preview images: a video has base + ".jpg" and a picture has base + "_small_.jpg".
	 */
	private String thumbnailPath;
	/**
	 * Local files chosen for delete or share; setSelected refills it before every such action.
	 */
	private List<File> select_file = new ArrayList<File>();
	/**
	 * Passed to the Facebook object built at the end of onCreate.
	 */
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Permissions asked for by authorize when the stored Facebook session is not valid.
	 */
	String fb_permissions[] = { "publish_stream" };
	
	
	
	/**
	 * Local grid cell size. The column count is 1 + (SOURCE_IMAGE_WIDTH - 100) / 322; a width of
	 * 1080 gives 1 + 980 / 322 = 1 + 3 = 4 columns.
	 */
	private static final int GRIDVIEW_ITEM_WIDTH = 272;
	private static final int GRIDVIEW_ITEM_HEIGHT = 204;
	private static final int GRIDVIEW_ITEM_INTERVAL = GRIDVIEW_ITEM_WIDTH+50;

	/**
	 * Side length of the square play overlay drawn over video cells.
	 */
	private static final int GRIDVIEW_VIDEO_PLAY_BTN = 100;
	
	private remoteFileListAdapter remote_adapter;
	// http data stream
	private Get_File_from_HTTPRequest g;

	/**
	 * Holds the socket callback; onPause and the refresh button call its SendDialog, and it
	 * forwards refresh requests as NOTIFY_REFRESH.
	 */
	private MyClientCallback myClientCallback;

	private MODE mode;
	/**
	 * Job that downloadorDeleteRecord.callLoading runs. It is read when that job runs, so it must
	 * be assigned before the job is constructed.
	 */
	private enum FILEMODE {
		REMOTE_MULTIPLE_DOWNLOAD,
		REMOTE_MULTIPLE_DELETE,
		REMOTE_SINGLE_DOWNLOAD,
		LOCAL_DELETE
	}
	private FILEMODE filemode;

	/**
	 * Top label: it shows the selection count in MODE_MULTIPLE and "n of m" in single view.
	 */
	private TextView tv_deltext;
	// bitmap
	private Bitmap bm_file=null;
	private Bitmap bm_videoBackground;
	
	// counts of selected files by type
	private int mp4_count = 0;
	/**
	 * Numbers of selected .mp4 and .jpg files, counted in the share click. shareDialog reads them
	 * to decide which buttons stay enabled; other extensions count toward neither.
	 */
	private int img_count = 0;

	// temp select list string
	private List<String> select_data = new ArrayList<String>();
	
	/**
	 * Empties g's pending download queue and stores the current mode in my.a3_mode before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (g != null) {
			g.clearDownloadQueue();
		}
		my.a3_mode = mode;
		System.out.println("A3 onDestroy");
		super.onDestroy();
	}

	/**
	 * Calls SendDialog(false) on the socket callback, the same call the refresh button makes with
	 * true.
	 */
	@Override
	public void onPause() {
		System.out.println("A3 onPause");
		myClientCallback.callback.SendDialog(false);
		super.onPause();
	}

	/**
	 * Loads the list for the current mode. In remote mode callLoading waits 2 s, then asks g for
	 * the list up to 10 times, 1 s apart. callBack then binds the matching adapter to the grid.
	 * Callers only construct it, so constructing it starts the load; the last argument passed to
	 * LoadUrl is true only when the network is believed present.
	 */
	private class getFileList extends LoadUrl {
		private int result = -1;

		public getFileList(Context context, String uri) {
			super(context, uri, !my.noNetwork);
		}

		public int callLoading() {
			if (mode == MODE.MODE_REMOTE) {
				// send filelist request
				SystemClock.sleep(2000);
				// Do-while with a pre-decrement: the call runs once, and then once more for each
				// failure until the counter reaches 0. Ten failures make exactly 10 calls, and
				// success on the third call stops after 3.
				int retryTimer = 10;
				do {
					result = g.get_cyteNix_filelist(this.feedUrl);
					SystemClock.sleep(1000);
				} while (result != 0 && --retryTimer > 0);
			}else{
				// The local list is read in callBack, on the main thread that shows it.
				result = 0;
			}
			// Nonzero here means all 10 tries failed; in local mode it is always 0.
			return result;
		}

		public void callBack() {

			if (mode == MODE.MODE_REMOTE) {
				// Remote entries are full-width 200-unit rows, so a single column.
				fileList.setNumColumns(1);
				remote_adapter.setData(g.filename, g.status);
				fileList.setAdapter(remote_adapter);
			} else {
				readRecentDir();
				// Local cells are GRIDVIEW_ITEM_INTERVAL apart; see the worked column count at
				// that constant.
				fileList.setNumColumns(1 + (ui.SOURCE_IMAGE_WIDTH - 100)
						/ GRIDVIEW_ITEM_INTERVAL);
				local_adapter.setData(mdata);
				fileList.setAdapter(local_adapter);				
			}
			
		}

		/**
		 * LOAD_FINISH re-enables the refresh button, which stays disabled from the tap at iv_refresh
		 * until then.
		 */
		public void callStatus(int status) {
			switch (status) {
			case LOAD_FINISH:
				iv_refresh.setEnabled(true);
				break;
			}
		}
	}

	/**
	 * Row adapter over g.filename and g.status, which are index-matched lists. Each row has a left
	 * tap area that toggles its check mark, a type icon, the name and a download-state icon.
	 * sel_flag holds one entry per row and is rebuilt by setData.
	 */
	private class remoteFileListAdapter extends MyBaseAdapter {
		private int count;
		private java.util.List<String> data;
		private List<Integer> status;
		private Boolean[] sel_flag = null;
		public Boolean[] download_flag = null;
		private Drawable select1 = ui.readBitmapDrawableForWR(R.drawable.file_select1);
		private Drawable select2 = ui.readBitmapDrawableForWR(R.drawable.file_select2);
		private Drawable file_movie = ui.readBitmapDrawableForWR(R.drawable.file_movie);
		private Drawable file_picture = ui.readBitmapDrawableForWR(R.drawable.file_picture);
		private Drawable file_wait = ui.readBitmapDrawableForWR(R.drawable.file_downwait);
		private Drawable file_download = ui.readBitmapDrawableForWR(R.drawable.file_download);
		private Drawable file_downfinish = ui.readBitmapDrawableForWR(R.drawable.file_downfinish);
		
		public remoteFileListAdapter() {
			super(context, R.layout.main, R.id.mainlayout);
		}

		/**
		 * Needs setData to have run, because the flag arrays are created there.
		 */
		private void reset_all_sel_flag() {
			Arrays.fill(sel_flag, false);
			Arrays.fill(download_flag, false);
		}

		/**
		 * A negative position selects every row, and flag_unselect treats a negative position the
		 * same way; otherwise only that index changes.
		 */
		private void flag_selected(int pos) {
			if(pos < 0)
			{
				for (int i=0;i<sel_flag.length;i++){
					sel_flag[i]=true;
				}
			}
			else
			{
				if (!sel_flag[pos]) {
					sel_flag[pos] = true;
				}
			}
		}

		private void flag_unselect(int pos) {
			if(pos < 0)
			{
				for (int i=0;i<sel_flag.length;i++){
					sel_flag[i]=false;
				}
			}
			else
			{
				if (sel_flag[pos]) {
					sel_flag[pos] = false;
				}
			}
		}

		/**
		 * Counts set flags with a linear scan over all rows.
		 */
		public int count_selected() {
			int sel_count = 0;
			for (int i = 0; i < sel_flag.length; ++i) {
				if (sel_flag[i]) {
					sel_count++;
				}
			}
			return sel_count;
		}

		/**
		 * Copies the names of checked rows, in row order, into the shared select_data. It leaves
		 * the list empty when nothing is checked, and the delete and download buttons test that
		 * size.
		 */
		public void getDownLoadorDeleteFileList() {
			select_data.clear();
			if (count_selected() > 0) {
				for (int i = 0; i < data.size(); ++i) {
					if (sel_flag[i]) {
						select_data.add(data.get(i));
					}
					
				}
			}
		}

		/**
		 * An .mp4 opens as a video stream at sRecordDownloadUrl + name; a remote "clip.mp4"
		 * becomes that base URL followed by "clip.mp4". Any other name opens the local copy at
		 * pictureTempPath, which downloadorDeleteRecord has just written.
		 */
		public void callIntent(int position) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (data.get(position).toLowerCase().endsWith(".mp4")) {
				intent.setDataAndType(
						Uri.parse(my.sRecordDownloadUrl
								+ data.get(position)), "video/*");
			} else {
				intent.setDataAndType(
						Uri.parse("file://" + pictureTempPath),
						"image/*");
			}
			startActivity(intent);
		}

		/**
		 * Counts rows whose status is 2, the value that also shows the downloading icon. It
		 * returns 0 before any list is bound; the back and settings buttons warn when the count is
		 * above 0.
		 */
		public int count_of_downloading() {
			int count = 0;
			if (status != null) {
				for (int i = 0; i < status.size(); i++) {
					if (status.get(i).intValue() == 2) {
						count++;
					}
				}
				return count;
			}
			return count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// Slots 0 to 4, 7 and 8 are filled here; myView_setting reads 1, 2, 3, 4 and 7 by
			// these indexes.
			holder.v = new View[9];

			// v[0] is the 200-high row; v[1] is a 200-wide area at its left edge that
			// myView_setting turns into the check toggle.
			holder.v[0] = ui.createFrameLayout(holder.main, 0, ViewGroup.LayoutParams.MATCH_PARENT, 200,
					Gravity.CENTER, 0, 0, 0, 0);
			holder.v[1] = ui.createFrameLayout((FrameLayout) holder.v[0], 0,
					200, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
			holder.v[2] = ui.createImageView((FrameLayout) holder.v[0], 2,
					R.drawable.file_select1, 0, 0, 0, 0, Gravity.LEFT|Gravity.CENTER_VERTICAL, 25, 0, 0, 0, null);
			holder.v[3] = ui.createImageView((FrameLayout) holder.v[0], 2,
					R.drawable.file_picture, 0, 0, 0, 0, Gravity.LEFT|Gravity.CENTER_VERTICAL, 140, 0, 0, 0, null);
			holder.v[4] = ui.createTextView((FrameLayout) holder.v[0], 0, "",
					50, 0, 100, Color.BLACK, Gravity.LEFT|Gravity.CENTER_VERTICAL,
					Gravity.LEFT|Gravity.CENTER_VERTICAL, 280, 0, 0, 0);
			holder.v[7] = ui.createImageView((FrameLayout) holder.v[0], 2,
					R.drawable.file_downfinish, 0, 0, 0, 0, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 25, 0,
					null);
			// v[8] is an 8-high dark strip along the bottom that divides rows.
			holder.v[8] = ui.createFrameLayout(holder.main, 0, ViewGroup.LayoutParams.MATCH_PARENT, 8,
					Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);

			((FrameLayout) holder.v[8]).setBackgroundColor(Color.DKGRAY);
		}

		@Override
		public void myView_setting(ViewHolder holder, final int position) {

			if (position < data.size()) {
				// Built from the lowercased name because downloads are saved lowercased, so
				// exists() finds a file fetched earlier.
				File file = new File(recentPath + "/" + data.get(position).toLowerCase());
				// The state icon prefers status 2 (downloading) over 1 (waiting). Otherwise it
				// shows the finished icon only when the local copy exists, and no icon at all when
				// it does not.
				final int status = this.status.get(position).intValue();

				final ImageView iv_switch = (ImageView) holder.v[2];
				iv_switch.setBackgroundDrawable((sel_flag[position]) ? select2
						: select1);
				// Only this left area toggles selection; a tap elsewhere in the row reaches the
				// grid's item click, which downloads or plays the file.
				holder.v[1].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (sel_flag[position]) {
							flag_unselect(position);
							iv_switch.setBackgroundDrawable(select1);
						} else {
							flag_selected(position);
							iv_switch.setBackgroundDrawable(select2);
						}
					}
				});

				// start to create view
				if (file.getName().toLowerCase().endsWith(".mp4")) {
					((ImageView) holder.v[3]).setBackgroundDrawable(file_movie);
				}else{
					((ImageView) holder.v[3]).setBackgroundDrawable(file_picture);
				}
				((TextView) holder.v[4]).setText(data.get(position));
				((ImageView) holder.v[7]).setBackgroundDrawable((status==2) ? file_download : ((status==1) ? file_wait : ((file.exists()) ? file_downfinish : null)));
			}
			
		}

		/**
		 * Lists are kept by reference, not copied; g replaces them whole instead of refilling them,
		 * so only status.set changes them here. Every call clears the whole selection.
		 */
		public void setData(java.util.List<String> data, List<Integer> status) {
			this.data = data;
			this.status = status;
			this.count = this.data.size();
			this.sel_flag = new Boolean[this.count];
			this.download_flag = new Boolean[this.count];
			reset_all_sel_flag();
		}
	}
	/**
	 * Created while the activity is built, so its messages run on the UI thread; the loaders and
	 * g's callbacks use it to touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// In single view the list is left as it is. The back button returns to MODE_LOCAL
			// first and then sends this message, so the reload still happens.
			case CHANGE_LOCAL_ADAPTER:
				if (mode != MODE.MODE_SINGLE_SELECT_FILE) {
					readRecentDir();
					local_adapter.setData(mdata);
					local_adapter.notifyDataSetChanged();
				}
				// setData has just cleared every flag. If isSelAll is still set, the select-all
				// message is sent to bring the icon and the flags back in step.
				if (mode == MODE.MODE_MULTIPLE) {
					if (isSelAll) {
						handler.sendEmptyMessage(CHANGE_SELECT_ALL_ICON);
					} else {
						tv_deltext.setText(String.format("%d %s",
								local_adapter.count_selected(), getString(R.string.items_selected)));
					}
				}
				break;
			case NOTIFY_LOCAL_ADAPTER:
				local_adapter.notifyDataSetChanged();
				break;
			// Sent when the socket callback asks for a refresh: it reloads the list, or returns to
			// preview when there is no network.
			case NOTIFY_REFRESH:
				
				if (!my.noNetwork) {
					new getFileList(context, my.sRecordFileList);
				} else {
					myClientCallback.callback.changeMode(MyUnity.MODE_NOTHING, MyUnity.MODE_PREVIEW);
				}
				break;
			case NOTIFY_LOCAL_ADAPTER_DELETE:
				local_adapter.notifyDataSetChanged();
				// In single view the index is clamped after a delete. With 5 files, viewing index
				// 4 and deleting it leaves 4 files, so index 4 becomes 3 and that page is shown;
				// an emptied folder gives -1.
				if (local_adapter.modifying == false) {
					if(mdata.size() <= currentFilePosition)
						currentFilePosition = mdata.size() - 1;
					imageView_file.addPageQueue(currentFilePosition);
				} else {
					tv_deltext.setText(String.format("%d %s",
							local_adapter.count_selected(),
							getString(R.string.items_selected)));
				}
				break;
			case NOTIFY_REMOTE_ADAPTER:
				remote_adapter.notifyDataSetChanged();
				break;
			// g replaces its lists instead of refilling them, so the adapter is rebound to the new
			// ones, which also clears the remote selection.
			case CHANGE_REMOTE_ADAPTER:
				remote_adapter.setData(g.filename, g.status);
				remote_adapter.notifyDataSetChanged();
				break;
			case CHANGE_SELECT_ALL_ICON:
				// This synthetic DOWN/UP tap at (20,20) goes through iv_selectall's own touch and
				// click handling, so its icon and click listener react as they would to a real
				// tap. The listener only clears checkSelAll if that flag was set beforehand;
				// otherwise it flips isSelAll and rewrites every selection flag.
				MotionEvent event = MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 20, 20, 0);
				iv_selectall.dispatchTouchEvent(event);
				event.setAction(MotionEvent.ACTION_UP);
				iv_selectall.dispatchTouchEvent(event);
				
				// With an empty list the count is 0 and so is getCount, so the label reads
				// all_selected.
				int count = local_adapter.count_selected();
				if(count == local_adapter.getCount()){
					tv_deltext.setText(R.string.all_selected);
				}else{
					tv_deltext.setText(String.format("%d %s",
							count, getString(R.string.items_selected)));
				}
				break;
			// Sent by the Facebook login failure callbacks, so the warning dialog is built from
			// this handler.
			case SHOW_AlertDialog:
				new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.warning))
							.setMessage(context.getString(R.string.upload_fail))
							.setNeutralButton(context.getString(R.string.ok), null)
							.show();
				break;
			}
		}
	};
	/**
	 * Set to -1 before each Facebook request and to 0 when the response names a src or id.
	 * upload_file reads it once uploading_flag drops.
	 */
	private int fb_upload_result; 
	/**
	 * Raised by upload_file before each Facebook request and lowered by the request listener on
	 * completion or I/O error; upload_file polls it every 500 ms.
	 */
	private boolean uploading_flag=false;

	/**
	 * Grid adapter over mdata, which it keeps as the same list object. data_small and data_isVideo
	 * are parallel lists built in setData, giving each item its preview file and whether it is a
	 * video. sel_flag has one entry per item, and modifying tells whether the grid is in
	 * check-mark mode.
	 */
	private class localFileListAdapter extends MyBaseAdapter {

		private int count;
		private List<File> data;
		private List<File> data_small = new ArrayList<File>();
		private List<Boolean> data_isVideo = new ArrayList<Boolean>();
		public Boolean[] sel_flag = null;
		public Boolean modifying = false;
		/**
		 * Bounds of the check image, used to size the check overlay in each cell.
		 */
		private BitmapFactory.Options opts_fileSelect;
		private Bitmap delete;
		private Bitmap cancel;
		private Bitmap bm_play_btn;

		public localFileListAdapter(List<File> data) {
			super(context, R.layout.main, R.id.mainlayout);
			this.setData(data);
			opts_fileSelect = ui.getImageWH(R.drawable.file_select1, false);
			delete = ui.readBitmapForWR(R.drawable.file_select2);
			// Unchecked items show no check image at all.
			cancel = null;
			bm_play_btn = ui.readBitmapForWR(R.drawable.file_play_btn);
		}

		private void reset_all_sel_flag() {
			Arrays.fill(sel_flag, false);
		}

		private void flag_selected(int pos) {
			if (!sel_flag[pos]) {
				sel_flag[pos] = true;
			}
		}

		private void flag_unselect(int pos) {
			if (sel_flag[pos]) {
				sel_flag[pos] = false;
			}
		}

		public int count_selected() {
			int sel_count = 0;
			for (int i = 0; i < sel_flag.length; ++i) {
				if (sel_flag[i]) {
					sel_count++;
				}
			}
			return sel_count;
		}
		
		/**
		 * Used by the select-all button. The label follows isSelAll rather than a recount, so the
		 * caller must set isSelAll to match flag first.
		 */
		public void set_all_sel_flag(boolean flag){
			Arrays.fill(sel_flag, flag);
			if(isSelAll){
				tv_deltext.setText(R.string.all_selected);
			}else{
				tv_deltext.setText(String.format("%d %s",
						local_adapter.count_selected(), getString(R.string.items_selected)));
			}
			local_adapter.notifyDataSetChanged();
		}

		/**
		 * Deletes the file and its picture-style preview. "IMG_1.jpg" removes
		 * thumbnailPath/IMG_1_small_.jpg. A name whose only dot is at index 0, such as ".cfg",
		 * keeps the whole name and removes ".cfg_small_.jpg".
		 */
		private void deleteFile(File file) {
			String name = file.getName();
			int index = name.lastIndexOf(".");
			String	s = (index > 0)
					? name.substring(0, index)
					: name;
			file.delete();
			File tmp = new File(thumbnailPath,s+"_small_.jpg");
			tmp.delete();
		}

		/**
		 * MODE_MULTIPLE deletes the flagged items; any other mode deletes what setSelected put in
		 * select_file. Both then reread the folder and rebind, which resizes sel_flag and clears
		 * it. In multiple mode it returns early with nothing flagged, before the reread.
		 */
		public void delSelected() {
			if (mode == MODE.MODE_MULTIPLE) {
				if (count_selected() <= 0) {
					return;
				}
				for (int i = 0; i < data.size(); ++i) {
					if (sel_flag[i]) {
						deleteFile(data.get(i));
						flag_unselect(i);
					}
				}
			} else {
				for (int i = 0; i < select_file.size(); ++i) {
					deleteFile(select_file.get(i));
				}
			}
			readRecentDir();
			setData(mdata);
		}

		/**
		 * Collects the files the next delete or share acts on and returns how many. MODE_MULTIPLE
		 * takes every flagged item. Other modes take the single shown file, or nothing when
		 * currentFilePosition is -1.
		 */
		public int setSelected() {
			select_file.clear();
			if (mode == MODE.MODE_MULTIPLE) {
				if (count_selected() <= 0) {
					return 0;
				}
				for (int i = 0; i < data.size(); ++i) {
					if (sel_flag[i]) {
						select_file.add(data.get(i));
					}
				}
			} else if (currentFilePosition >= 0) {
				select_file.add(data.get(currentFilePosition));
			}
			return select_file.size();
		}

		/**
		 * Each switch clears the selection and moves between MODE_MULTIPLE and MODE_LOCAL through
		 * setUiVisible.
		 */
		public void SwitchModify() {
			modifying = !modifying;
			reset_all_sel_flag();
			if (modifying) {
				tv_deltext.setText(String.format("%d %s",
						local_adapter.count_selected(), getString(R.string.items_selected)));
				setUiVisible(MODE.MODE_MULTIPLE);
			} else {
				tv_deltext.setText("");
				setUiVisible(MODE.MODE_LOCAL);
			}
			local_adapter.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return count;
		}
		
		/**
		 * Cell of 272 x 224 holding a 272 x 204 preview, the check image at the bottom right and a
		 * centred play overlay.
		 */
		@Override
		public void myView_create(final ViewHolder holder,final int position) {
			holder.v = new View[4];

			// create FrameLayout
			holder.v[0] = ui.createFrameLayout(holder.main, 0,
					GRIDVIEW_ITEM_WIDTH, 224, Gravity.CENTER, 0, 0, 0, 0);

			// thumnail image
			holder.v[1] = ui.createImageView(0, 0, 0, 0, 0, null);
			ui.ViewAddToFrameLayout((FrameLayout) holder.v[0], holder.v[1], 2,
					0, GRIDVIEW_ITEM_WIDTH, 204, Gravity.CENTER, 0, 0, 0, 0,
					Velbetor_UI.defaultWH.DEFAULT_FPW_FPH);

			// switch check
			holder.v[2] = ui.createImageView(0, 0, 0, 0, 0, null);
			ui.ViewAddToFrameLayout((FrameLayout) holder.v[0], holder.v[2], 2,
					0, opts_fileSelect.outWidth, opts_fileSelect.outHeight, Gravity.BOTTOM|Gravity.RIGHT,
					0, 0, 0, 0, Velbetor_UI.defaultWH.DEFAULT_FPW_FPH);
			
			// video play button
			holder.v[3] = ui.createImageView(0, 0, 0, 0, 0, null);
			ui.ViewAddToFrameLayout((FrameLayout) holder.v[0], holder.v[3], 2,
					0, GRIDVIEW_VIDEO_PLAY_BTN, GRIDVIEW_VIDEO_PLAY_BTN, Gravity.CENTER,
					0, 0, 0, 0, Velbetor_UI.defaultWH.DEFAULT_FPW_FPH);
		}

		/**
		 * Runs for new and reused cells, so every branch resets the overlay, background, listener
		 * and alpha it uses.
		 */
		@Override
		public void myView_setting(ViewHolder holder, int position) {
			final int pos = position;
			final ImageView fileImage = ((ImageView) holder.v[1]);
			final ImageView sel_switcher = ((ImageView) holder.v[2]);
			ImageView video_play_btn = ((ImageView) holder.v[3]);

			// data_small and data_isVideo share this index because setData builds them in one loop
			// over data.
			File tmp = data_small.get(position);
			// A video whose preview has not been made yet shows a plain black cell under the play
			// button.
			if (data_isVideo.get(position)) {
				video_play_btn.setImageBitmap(bm_play_btn);
				if (tmp != null && tmp.exists()) {
					fileImage.setBackgroundDrawable(new BitmapDrawable(Unity.getBitmapFromFile(tmp,4).get()));
				} else {
					fileImage.setBackgroundColor(Color.BLACK);
				}
			}else{
				video_play_btn.setImageBitmap(null);
				fileImage.setBackgroundDrawable(new BitmapDrawable(Unity.getBitmapFromFile(tmp,1).get()));
			}
			
			// In check-mark mode a tap toggles the item's flag; a checked item's preview is drawn
			// at alpha 128 and an unchecked one at 255.
			if (modifying) {
				sel_switcher.setVisibility(View.VISIBLE);
				sel_switcher.setImageBitmap((sel_flag[position]) ? delete : cancel);
				fileImage.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (sel_flag[pos]) {
							flag_unselect(pos);
							sel_switcher.setImageBitmap(cancel);
							fileImage.getBackground().setAlpha(255);
						} else {
							flag_selected(pos);
							sel_switcher.setImageBitmap(delete);
							fileImage.getBackground().setAlpha(128);
						}
						fileImage.invalidate();

						// Three cases follow. If this tap completed the selection, isSelAll is set
						// and the icon is flipped; with 3 items and 2 checked, checking the third
						// makes 3 == 3. If it unchecked one item out of a full selection, isSelAll
						// is cleared and the icon flipped back. Otherwise only the count label
						// changes. checkSelAll makes the synthetic tap change the icon only.
						if (!isSelAll
								&& count_selected() == getCount()) {
							checkSelAll = true;
							isSelAll = true;
							handler.sendEmptyMessage(CHANGE_SELECT_ALL_ICON);
						} else if (isSelAll
								&& count_selected() == getCount() - 1) {
							checkSelAll = true;
							isSelAll = false;
							handler.sendEmptyMessage(CHANGE_SELECT_ALL_ICON);
						} else {
							checkSelAll = false;
							isSelAll = false;
							tv_deltext.setText(String.format("%d %s",
									local_adapter.count_selected(),
									getString(R.string.items_selected)));
						}
					}
				});
				// Restores the dim level on a reused cell so it matches its flag.
				fileImage.getBackground().setAlpha((sel_flag[position]) ? 128 : 255);
			} else {
				sel_switcher.setVisibility(View.GONE);
				fileImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						goto_singleFileMode(pos, true);
					}
				});
				// Outside check-mark mode a shown item loses its flag, so old flags cannot linger.
				flag_unselect(position);
			}
		}

		/**
		 * Points at the new list and sizes the flags to it, all false. It rebuilds both parallel
		 * lists, so data_small and data_isVideo always have count entries.
		 */
		public void setData(List<File> data) {
			this.data = data;
			this.count = this.data.size();
			this.sel_flag = new Boolean[this.count];
			reset_all_sel_flag();
			data_small.clear();
			data_isVideo.clear();
			for(int i=0;i<count;i++){
				File file = data.get(i);
				// Named as the thumbnail makers name them.
				String base = Unity.baseName(file.getPath());
				if (file.getName().toLowerCase().endsWith(".mp4")) {
					data_isVideo.add(true);
					data_small.add(new File(thumbnailPath, base + ".jpg"));
				} else {
					data_isVideo.add(false);
					data_small.add(new File(thumbnailPath, base + "_small_.jpg"));
				}
			}
		}
	}

	/* create layout */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything past the socket check needs my.socket. Without it the login screen is shown
		// instead, and none of the views or adapters are built.
		super.onCreate(savedInstanceState);
		Velbetor_UI.setFullScreen(this, 1);
		setContentView(R.layout.main);
		// check connection.
		if(my.socket == null){
			MyUnity
			.changeUi(this.activity, this.context,
					A1_LoginActivity.class,
					MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
			my.currentMode = MyUnity.MODE_NOTHING;
		}else{
			// init value
			System.out.println("A3 onCreate");
			// The starting mode follows the network flag: remote with a network, local without
			// one.
			if(my.noNetwork){
				mode = MODE.MODE_LOCAL;
			}else{
				mode = MODE.MODE_REMOTE;
			}
			pictureTempPath = my.getPictureTempPath();
			recentPath = my.getRecentDir();
			thumbnailPath = my.getThumbnailDir();
			
			middleLayoutHeight = 1330;
			
			file_bg = ui.readBitmapDrawableForWR(R.drawable.file_bg);
			view_bg = ui.readBitmapDrawableForWR(R.drawable.view_bg);
			
			// new remote get data adapter
			g = new Get_File_from_HTTPRequest(this, handler, recentPath, thumbnailPath,
					my.sRecordDownloadUrl);
			
			// create Layout
			mainLayout = ui.getFrameLayoutFromID(R.id.mainlayout,R.drawable.file_bg);
			topLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, topLayoutHeight, Gravity.TOP, 0, 0, 0, 0);
			middleLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, middleLayoutHeight, Gravity.CENTER, 0, 0, 0, 0);
			bottomLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, bottomLayoutHeight, Gravity.BOTTOM, 0, 0, 0, 0);
			ui.relativeView(topLayout, middleLayout, 0, 0, 0, 60);
			
			// top layout Items
			iv_back = ui.createImageView(topLayout, 1, R.drawable.top_back1, R.drawable.top_back2, 0, 0,
					1, Gravity.LEFT|Gravity.CENTER_VERTICAL, 20, 0, 0, 0, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Back depends on mode. In remote or local view it leaves to the
							// preview screen; without a network it switches activities directly,
							// and with one it asks first if downloads are running. In
							// MODE_MULTIPLE it leaves check-mark mode through the choose button.
							// In single view it frees the bitmap and returns to the reloaded grid.
							if (mode==MODE.MODE_REMOTE || mode==MODE.MODE_LOCAL) {
								// Wifi is rechecked only while the network is believed present;
								// once noNetwork is true this branch leaves it true.
								if (!my.noNetwork) {
									my.noNetwork = MyUnity.checkWifi(context);
								}
								if( my.noNetwork ){
									MyUnity.changeUi(activity, context,
											A2_PreviewAndRecordModeActivity.class,
											MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
									my.currentMode = MyUnity.MODE_PREVIEW;
								}else{
									if(remote_adapter.count_of_downloading()>0)
									{
										Unity.createAlertDialog(
												context,
												getString(R.string.warning),
												getString(R.string.stop_to_download),
												"",
												getString(R.string.ok),
												getString(R.string.cancel),
												null,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
						
														dialog.dismiss();
														
														my.socket.sendPreviewMode();
													}
												},
												new DialogInterface.OnClickListener() {
						
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
									}else{
										my.socket.sendPreviewMode();
									}
								}
							}else if (mode==MODE.MODE_MULTIPLE) {
								// The choose button's SwitchModify flips modifying back off and
								// returns to MODE_LOCAL. If everything was selected, the
								// select-all message resets the icon.
								iv_chooseFile.performClick();
								if( isSelAll ){
									handler.sendEmptyMessage(CHANGE_SELECT_ALL_ICON);
								}
							}else if (mode==MODE.MODE_SINGLE_SELECT_FILE) {
								if (bm_file != null && !bm_file.isRecycled()) {
									Unity.recycleBitmap(bm_file);
								}
								setUiVisible(MODE.MODE_LOCAL);
								handler.sendEmptyMessage(CHANGE_LOCAL_ADAPTER);
							}
						}
					});
			iv_switch_bg = ui.createImageView(topLayout,
						0, R.drawable.top_switch, 0, 0, 0,
						0, Gravity.CENTER, 0, 0, 0, 0, null);
			cameraData = ui.createFrameLayout(topLayout, 0, 180, ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.LEFT|Gravity.CENTER_VERTICAL, 230, 0, 0, 0);
			// Tapping the left label moves the switch to 0 and loads the remote list. It does
			// nothing without a network or when already remote.
			cameraData.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!my.noNetwork) {
						sb_switch.setProgress(0);
						if (mode != MODE.MODE_REMOTE) {
							mode = MODE.MODE_REMOTE;
							setUiVisible(MODE.MODE_REMOTE);
							new getFileList(context, my.sRecordFileList);
						}
					}
				}
			});
			phoneData = ui.createFrameLayout(topLayout, 0, 120, ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 230, 0);
			// Tapping the right label moves the switch to 10 and shows the local grid. It does
			// nothing without a network or when already local.
			phoneData.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!my.noNetwork) {
						sb_switch.setProgress(10);
						if (mode != MODE.MODE_LOCAL) {
							mode = MODE.MODE_LOCAL;
							setUiVisible(MODE.MODE_LOCAL);
							new getFileList(context, my.sRecordFileList);
						}
					}
				}
			});
			tv_deltext = ui.createTextView(topLayout, 0, "", 50,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Color.WHITE, Gravity.CENTER, Gravity.CENTER, 0, 0, 0, 0);

			// The switch runs from 0 to 10 and snaps on release: progress above 5 goes to 10
			// (local) and anything else to 0 (remote). Releasing at 6 shows local and at 5 shows
			// remote. Without a network it is pinned at 10, and releasing on the current side
			// returns without a reload.
			sb_switch = ui.createSeekBar(topLayout, 0, 10, R.drawable.progress_horizontal, 0,
					480, 121, Gravity.CENTER, 34, (int)(6.67f*ui.density/1.5), 0, 0,  new SeekBar.OnSeekBarChangeListener() {
				private int progress;

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if( my.noNetwork ){
						seekBar.setProgress(10);
					}else{
						if(this.progress > 5){
							seekBar.setProgress(10);
							if(mode !=  MODE.MODE_LOCAL){
								mode = MODE.MODE_LOCAL;
								setUiVisible(MODE.MODE_LOCAL);
							}else{
								return;
							}
						}else{
							seekBar.setProgress(0);
							if(mode != MODE.MODE_REMOTE){
								mode = MODE.MODE_REMOTE;
								setUiVisible(MODE.MODE_REMOTE);
							}else{
								return;
							}
						}
						new getFileList(context, my.sRecordFileList);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					this.progress = progress;
				}
			});
			
			
			// The thumb image is scaled by density times 1.5; a 40-pixel-wide image at density 2
			// becomes 120 pixels wide.
			BitmapFactory.Options opts = ui.getImageWH(R.drawable.top_switch_ball, true);
			Bitmap bm = Bitmap.createScaledBitmap(
					ui.readBitmapForWR(R.drawable.top_switch_ball), 
					(int)((opts.outWidth*ui.density)*1.5), 
					(int)((opts.outHeight*ui.density)*1.5), false);
			Drawable ball = new BitmapDrawable(bm);
			sb_switch.setThumb(ball);
			sb_switch.setThumbOffset(0);
		
			// Settings: it warns first when downloads are running. Otherwise it rechecks wifi and
			// goes to the preview screen when there is none, or asks the socket to start settings.
			iv_setting = ui.createImageView(topLayout,
					1, R.drawable.top_setup1, R.drawable.top_setup2, 0, 0,
					1, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 20, 0, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(remote_adapter.count_of_downloading()>0)
							{
								Unity.createAlertDialog(
										context,
										getString(R.string.warning),
										getString(R.string.stop_to_download),
										"",
										getString(R.string.ok),
										getString(R.string.cancel),
										null,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
				
												dialog.dismiss();
												
												my.socket.sendDynSettingStart();
											}
										},
										new DialogInterface.OnClickListener() {
				
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
							}else{
								if (!my.noNetwork) {
									my.noNetwork = MyUnity.checkWifi(context);
								}
								if( my.noNetwork ){
									MyUnity.changeUi(activity, context,
											A2_PreviewAndRecordModeActivity.class,
											MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
									my.currentMode = MyUnity.MODE_PREVIEW;
								}else{
									my.socket.sendDynSettingStart();
								}
							}
						}
					});
			// Select-all button with two image states. The click listener flips isSelAll and
			// rewrites every flag, unless checkSelAll marks the tap as one that should only change
			// the icon.
			iv_selectall = ui.createImageView(topLayout,
					1, R.drawable.top_allselect1, R.drawable.top_allselect2, R.drawable.top_noselect1, R.drawable.top_noselect2,
					2, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 20, 0, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(!checkSelAll){
								isSelAll = (isSelAll) ? false : true;
								local_adapter.set_all_sel_flag(isSelAll);
							}else{
								checkSelAll = false;
							}
						}
					});
			// Opens the property popup only in single view with a file shown.
			iv_property = ui.createImageView(topLayout,
					1, R.drawable.top_info1, R.drawable.top_info2, 0, 0,
					1, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 20, 0, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if( mode == MODE.MODE_SINGLE_SELECT_FILE && currentFilePosition>=0){
								new propertyDialog(v);
							}
						}
					});

			// create new remote_file list adapter
			remote_adapter = new remoteFileListAdapter();

			// create new local_file list adapter
			local_adapter = new localFileListAdapter(mdata);

			// file list view
			fileList = ui.createGridView(middleLayout, 0, ui.SOURCE_IMAGE_WIDTH-100, middleLayoutHeight,
					Gravity.CENTER, 0, 0, 0, 0,new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
							// Only remote rows react here; local cells carry their own click
							// listeners. A picture is first downloaded to pictureTempPath and then
							// opened; an .mp4 is streamed directly.
							if (mode == MODE.MODE_REMOTE) {
								if(!g.filename.get(position).toLowerCase().endsWith(".mp4")){									
									filemode = FILEMODE.REMOTE_SINGLE_DOWNLOAD;
									new downloadorDeleteRecord(context, "", position);
								}else{ // mp4 is played directly
									remote_adapter.callIntent(position);
								}
							
							}
						}
					});
			fileList.setVerticalScrollBarEnabled(false);
			fileLayout = ui.createFrameLayout(middleLayout, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.CENTER, 0, 0, 0, 0);
			this.imageView_file = new MyImageViewFrameLayout(this.activity,this.context,ui);
			ui.ViewAddToFrameLayout(fileLayout, imageView_file, 0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.CENTER, 0, 0, 0, 0, Velbetor_UI.defaultWH.DEFAULT_FPW_FPH);
			bm_videoBackground = ui.readBitmapForWR(R.drawable.video_black_bg);
			setMyImageFrame();
			
			// bottom layout Items
			iv_del = ui.createImageView(bottomLayout,
					2, R.drawable.function_del1, R.drawable.function_del2, 0, 0,
					1, Gravity.LEFT|Gravity.CENTER_VERTICAL, 20, 0, 0, 0, new View.OnClickListener() {
						public void onClick(View v) {
							// In remote mode this deletes the checked names on the remote side. In
							// MODE_MULTIPLE or single view it deletes the local selection. Nothing
							// happens when the selection is empty.
							if (mode == MODE.MODE_REMOTE) {
								// find files
								remote_adapter
										.getDownLoadorDeleteFileList();
								// send file name;
								if (select_data.size() > 0) {
									filemode = FILEMODE.REMOTE_MULTIPLE_DELETE;
									new downloadorDeleteRecord(context, "", -1);
								}
							} else if (mode == MODE.MODE_MULTIPLE || mode == MODE.MODE_SINGLE_SELECT_FILE) {
								// Single view needs a shown file; MODE_MULTIPLE relies on
								// setSelected returning 0 when nothing is flagged.
								if((mode == MODE.MODE_SINGLE_SELECT_FILE && currentFilePosition>=0)||mode==MODE.MODE_MULTIPLE){
									if (local_adapter.setSelected() > 0) {
										filemode = FILEMODE.LOCAL_DELETE;
										new downloadorDeleteRecord(context, "", -1);
									}
								}
							}
						}
					});

			iv_refresh = ui.createImageView(bottomLayout,
					1, R.drawable.playback, 0,0,0,
					1, Gravity.CENTER, 0, 0, 0, 0, new View.OnClickListener() {
						public void onClick(View v) {
							myClientCallback.callback.SendDialog(true);
							
							iv_refresh.setEnabled(false);
							
							my.currentMode = MyUnity.MODE_REFRESH_PLAYBACK;
				
							// The network flag is recomputed on every refresh, whatever it was
							// before.
							my.noNetwork = MyUnity.checkWifi(context);
							if (my.noNetwork) {
								// change ui to past mode
								myClientCallback.callback.changeMode(MyUnity.MODE_NOTHING, MyUnity.MODE_PREVIEW);
							} else {
								// The refresh reconnects the socket with a 200 ms gap; the button
								// stays disabled until LOAD_FINISH arrives.
								my.socket.close();
								SystemClock.sleep(200);
								my.socket.open(context);
							}
						}
					});
			ui.relativeView(iv_del, iv_refresh, 0, 0, 50, 0);
			// Queues each checked remote name whose path resolves inside recentPath, then clears
			// all check marks. It is visible only in remote mode.
			iv_download = ui.createImageView(bottomLayout,
					0, R.drawable.record_download1, R.drawable.record_download2, 0,0,
					1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, new View.OnClickListener() {
						public void onClick(View v) {
							if (mode == MODE.MODE_REMOTE) {
								// find files
								remote_adapter
										.getDownLoadorDeleteFileList();
								// send file name
								for (int i = 0; i < select_data.size(); i++) {
									// A name such as "../x.jpg" resolves outside recentPath and is
									// skipped.
									if (isInRecentDir(select_data.get(i))) {
										g.addDownloadFileToQueue(select_data.get(i),true);
									}
								}
								remote_adapter.flag_unselect(-1);
								// getStatus replaces g.status; the adapter takes the new list with
								// its waiting marks.
								handler.sendEmptyMessage(CHANGE_REMOTE_ADAPTER);
								g.getStatus();
							}
						}
					});
			
			
			iv_chooseFile = ui.createImageView(bottomLayout,
					0, R.drawable.file_pickmode1, R.drawable.file_pickmode2, 0, 0,
					1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, new View.OnClickListener() {
						public void onClick(View v) {
								local_adapter.SwitchModify();
						}
					});
			
			opts = ui.getImageWH(R.drawable.battery_box, false);
			batteryLayout = ui.createFrameLayout(bottomLayout, 0, opts.outWidth, opts.outHeight, Gravity.CENTER, 0, 0, 20, 0);
			
			opts = ui.getImageWH(R.drawable.sdcard_box, false);
			spaceLayout = ui.createFrameLayout(bottomLayout, 0, opts.outWidth, opts.outHeight,
					Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 80, 0);
	
			// Share first collects the selection and counts it by type; the popup size is divided
			// by ui's scale factors, 400 wide and 320 high before scaling.
			iv_share = ui.createImageView(bottomLayout,
					0, R.drawable.function_share1, R.drawable.function_share2, 0, 0,
					1, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 20, 0, new View.OnClickListener() {
						public void onClick(View v) {
							if (local_adapter.setSelected() > 0) {
								mp4_count = 0;
								img_count = 0;
								for (int i = 0; i < select_file.size(); ++i) {
									File file = select_file.get(i);
									if (file.getName().toLowerCase()
											.endsWith(".mp4")) {
										mp4_count++;
									} else if (file.getName().toLowerCase()
											.endsWith(".jpg")) {
										img_count++;
									}
								}
								new shareDialog(v,(int)(400.0/ui.scaleW),(int)(320.0/ui.scaleH));
							}
						}
					});
			
			ui.relativeView(spaceLayout, batteryLayout, 55, 0, 0, 0);
			
			// download progress
			g.setProgressUI(new Get_File_from_HTTPRequest.ProgressUI() {
				// Progress bar shown during a single download. g calls start, process and end, and
				// each call only stores values and posts to h, so the views change on h's thread
				// in call order. Message 0 shows the bar, 1 advances it and 2 hides it and reloads
				// the local grid.
				SeekBar seekBar;
				TextView tv_name,tv_progress;

				int max,val;
				String max_str,name;
				Handler h = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						// The size text for the maximum is formatted once per file and reused for
						// every progress step.
						case 0:
							max_str = Unity.FormatFileSize(max, false);
							seekBar.setMax(max);
							seekBar.setProgress(0);
							seekBar.setVisibility(View.VISIBLE);

							tv_name.setText(name);
							tv_name.setVisibility(View.VISIBLE);

							tv_progress.setText("");
							tv_progress.setVisibility(View.VISIBLE);
							
							break;
						case 1:
							seekBar.setProgress(val);
							 tv_progress.setText(Unity.FormatFileSize(val, false)+"/"+max_str);
							break;
						case 2:
							seekBar.setVisibility(View.GONE);
							tv_name.setVisibility(View.GONE);
							tv_progress.setVisibility(View.GONE);
							
							handler.sendEmptyMessage(CHANGE_LOCAL_ADAPTER);
							break;
						}
					}
				};

				@Override
				public void init() {
					seekBar = ui.createSeekBar(bottomLayout, 75, 100,
							R.drawable.progress_horizontal2, 0, ViewGroup.LayoutParams.MATCH_PARENT, 40,
							Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, null);
					seekBar.setThumb(ui.readBitmapDrawableForWR(R.drawable.transparent,false));
					seekBar.setThumbOffset(0);
					// Consuming every touch keeps the user from dragging the download bar.
					seekBar.setOnTouchListener(new View.OnTouchListener(){
						public boolean onTouch(View v, MotionEvent event) {
						return true;
						}
					});
					seekBar.setVisibility(View.GONE);
					
					tv_name = ui.createTextView(bottomLayout, 0, "", 30, ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.RIGHT, Gravity.BOTTOM|Gravity.LEFT, 10, 0, 0, 30);
					tv_name.setVisibility(View.GONE);
					
					tv_progress = ui.createTextView(bottomLayout, 0, "", 30, ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.RIGHT, Gravity.BOTTOM|Gravity.RIGHT, 0, 0,10, 30);
					tv_progress.setVisibility(View.GONE);
				}

				@Override
				public void start(int max,String name) {
					this.max = max;
					this.name = name;
					this.val = 0;
					h.sendEmptyMessage(0);
				}

				@Override
				public void process(int val) {
					this.val = val;
					h.sendEmptyMessage(1);
				}

				@Override
				public void end() {
					h.sendEmptyMessage(2);
				}

			});
			// ui setting
			setUiVisible(mode);
			// Routes socket events to this screen; its refresh hook feeds NOTIFY_REFRESH into
			// handler.
			myClientCallback = new MyClientCallback(this,this,my);
			myClientCallback.SetPlaybackFunc(new MyClientCallback.SetPlayback() {
				public void refresh() {
					handler.sendEmptyMessage(NOTIFY_REFRESH);
				}

			});
			// From here on the socket reports to this screen's callback.
			my.socket.setCallback(myClientCallback.callback);
			if (!my.noNetwork) {
				// set battery and sdcard Object
				myClientCallback.setBatteryObject(batteryLayout);
				myClientCallback.setSDcardObject(spaceLayout);
				
			} else {
				// Without a network the settings button is disabled and shows its pressed image.
				iv_setting.setEnabled(false);
				iv_setting.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.top_setup2));
			}
			// get file list;
			new getFileList(context, my.sRecordFileList);
			
			// Restores any saved Facebook session, so a later share can skip the login dialog.
			mFacebook = new Facebook(FACEBOOK_APP_ID);
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			SessionStore.restore(mFacebook, this);
			SessionEvents.addAuthListener(new SampleAuthListener());
		}
	}
	
	private void goto_singleFileMode(int position,boolean isChangeMode) {
		// Clamps the position to the last index. An empty folder gives -1 and nothing is shown;
		// with 3 files a position of 5 becomes 2. When isChangeMode is false nothing else happens.
		if(mdata.size() <= position)
			position = mdata.size() - 1;
		if(position < 0)
			currentFilePosition = -1;
		else if(isChangeMode)
		{
			currentFilePosition = position;
			local_adapter.reset_all_sel_flag();
			setUiVisible(MODE.MODE_SINGLE_SELECT_FILE);
			imageView_file.addPageQueue(currentFilePosition);
			imageView_file.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Links the full-screen viewer to mdata: getData supplies each page and next and back move
	 * currentFilePosition. The touch hooks are all empty.
	 */
	void setMyImageFrame(){
		imageView_file.setChangePage(new MyImageViewFrameLayout.ChangePage(){
			private boolean isVideo = false;
			@Override
			public int check(int page) { return 0;}
			
			@Override
			public boolean isVideo(int page) { return isVideo;}
			
			// A video page is drawn from its preview image. isVideo reports what the most recent
			// getData call saw, whatever page is asked about.
			@Override
			public File getData(final int page) {
				File file = null;
				if(page >= 0)
				{
					file = mdata.get(page);
					if(file.getName().toLowerCase().endsWith(".mp4"))
					{
						file = new File(thumbnailPath, Unity.baseName(file.getPath()) + ".jpg");
						isVideo = true;
					}else
						isVideo = false;
					tv_deltext.setText((page+1)+" of "+local_adapter.getCount());
				}
				return file;
			}
			
			@Override
			public float getServerScaleH() { return 1;}
			
			@Override
			public void inSetPage() {}
			
			@Override
			public void postSetPage() {}
			
			@Override
			public boolean preSetPage(boolean where_change, int page,boolean left_f) { return false;}
			
			@Override
			public String getString(int page) {
				return mdata.get(page).getAbsolutePath();
			}
			
			// Returns the next index, or -1 at the end of the list. When the folder is empty
			// (position -1) it also clears the label and hides the viewer; with 4 files at index 3
			// it returns -1 and stays put.
			@Override
			public int next() {
				int ret = -1;
				if (currentFilePosition ==-1) {
					tv_deltext.setText("");
					imageView_file.setVisibility(View.GONE);
				}else if(currentFilePosition < mdata.size() - 1){
					currentFilePosition++;
					ret = currentFilePosition;
				}
				return ret;
			}
			
			@Override
			public int back() {
				int ret = -1;
				if(currentFilePosition > 0){
					currentFilePosition--;
					ret = currentFilePosition;
				}
				return ret;
			}
		},null,-1);
		imageView_file.setTouchEvent(new MyImageViewFrameLayout.TouchEvent() {
			@Override
			public void up(MyImageViewFrameLayout.ACTION a,int firstPointX, int firstPointY) {}
			@Override
			public void move(MyImageViewFrameLayout.ACTION a,int firstPointX, int firstPointY) {}
			@Override
			public void down(MyImageViewFrameLayout.ACTION a,int firstPointX, int firstPointY) {}
			@Override
			public void translate(float dx, float dy) {}
			@Override
			public void scale(float scale) {}
			@Override
			public void down2(MyImageViewFrameLayout.ACTION a,int firstPointX, int firstPointY) {}

		});
	}
	
	/**
	 * The only place that sets mode together with the views. Each case sets the visibility of
	 * every control and the background, so a new control must be added to all four cases.
	 */
	private void setUiVisible(MODE mode) {
		this.mode = mode;
		// Visible
		switch (mode) {
		case MODE_REMOTE:
			iv_property.setVisibility(View.GONE);
			iv_selectall.setVisibility(View.GONE);
			iv_setting.setVisibility(View.VISIBLE);
			batteryLayout.setVisibility(View.VISIBLE);
			spaceLayout.setVisibility(View.VISIBLE);
			iv_share.setVisibility(View.GONE);
			iv_download.setVisibility(View.VISIBLE);
			iv_chooseFile.setVisibility(View.GONE);
			iv_back.setVisibility(View.VISIBLE);
			iv_del.setVisibility(View.VISIBLE);
			iv_refresh.setVisibility(View.VISIBLE);
			tv_deltext.setVisibility(View.GONE);
			sb_switch.setVisibility(View.VISIBLE);
			iv_switch_bg.setVisibility(View.VISIBLE);
			cameraData.setVisibility(View.VISIBLE);
			phoneData.setVisibility(View.VISIBLE);
			fileList.setVisibility(View.VISIBLE);
			fileLayout.setVisibility(View.GONE);
			// Keeps the switch thumb on the side that matches the mode: 0 for remote and 10 for
			// local.
			if(sb_switch.getProgress()!=0)
				sb_switch.setProgress(0);
			mainLayout.setBackgroundDrawable(file_bg);
			break;
		case MODE_LOCAL:
			iv_property.setVisibility(View.GONE);
			iv_selectall.setVisibility(View.GONE);
			iv_setting.setVisibility(View.VISIBLE);
			batteryLayout.setVisibility(View.VISIBLE);
			spaceLayout.setVisibility(View.VISIBLE);
			iv_share.setVisibility(View.GONE);
			iv_download.setVisibility(View.GONE);
			iv_chooseFile.setVisibility(View.VISIBLE);
			iv_back.setVisibility(View.VISIBLE);
			iv_del.setVisibility(View.GONE);
			iv_refresh.setVisibility(View.GONE);
			tv_deltext.setVisibility(View.GONE);
			sb_switch.setVisibility(View.VISIBLE);
			iv_switch_bg.setVisibility(View.VISIBLE);
			cameraData.setVisibility(View.VISIBLE);
			phoneData.setVisibility(View.VISIBLE);
			fileList.setVisibility(View.VISIBLE);
			fileLayout.setVisibility(View.GONE);
			if(sb_switch.getProgress()!=10)
				sb_switch.setProgress(10);
			mainLayout.setBackgroundDrawable(file_bg);
			break;
		case MODE_MULTIPLE:
			iv_property.setVisibility(View.GONE);
			iv_selectall.setVisibility(View.VISIBLE);
			iv_setting.setVisibility(View.GONE);
			batteryLayout.setVisibility(View.GONE);
			spaceLayout.setVisibility(View.GONE);
			iv_share.setVisibility(View.VISIBLE);
			iv_download.setVisibility(View.GONE);
			iv_chooseFile.setVisibility(View.GONE);
			iv_back.setVisibility(View.VISIBLE);
			iv_del.setVisibility(View.VISIBLE);
			iv_refresh.setVisibility(View.GONE);
			tv_deltext.setVisibility(View.VISIBLE);
			sb_switch.setVisibility(View.GONE);
			iv_switch_bg.setVisibility(View.GONE);
			cameraData.setVisibility(View.GONE);
			phoneData.setVisibility(View.GONE);
			fileList.setVisibility(View.VISIBLE);
			fileLayout.setVisibility(View.GONE);
			mainLayout.setBackgroundDrawable(file_bg);
			break;
		case MODE_SINGLE_SELECT_FILE:
			iv_property.setVisibility(View.VISIBLE);
			iv_selectall.setVisibility(View.GONE);
			iv_setting.setVisibility(View.GONE);
			batteryLayout.setVisibility(View.GONE);
			spaceLayout.setVisibility(View.GONE);
			iv_share.setVisibility(View.VISIBLE);
			iv_download.setVisibility(View.GONE);
			iv_chooseFile.setVisibility(View.GONE);
			iv_back.setVisibility(View.VISIBLE);
			iv_del.setVisibility(View.VISIBLE);
			iv_refresh.setVisibility(View.GONE);
			tv_deltext.setVisibility(View.VISIBLE);
			sb_switch.setVisibility(View.GONE);
			iv_switch_bg.setVisibility(View.GONE);
			cameraData.setVisibility(View.GONE);
			phoneData.setVisibility(View.GONE);
			fileList.setVisibility(View.GONE);
			fileLayout.setVisibility(View.VISIBLE);
			mainLayout.setBackgroundDrawable(view_bg);
			break;
		}
		isFinish = UI_START;		
	}

	/**
	 * Checks that name resolves to an entry inside recentPath. Canonical paths resolve "..", "."
	 * and links before the comparison.
	 */
	private boolean isInRecentDir(String name) {
		try {
			File base = new File(recentPath).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			// The base plus a separator must be a prefix, so recentPath itself and sibling folders
			// such as recentPath2 do not match. An I/O error while resolving counts as outside.
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// ----------------------------------------------------------------
	// local mode function
	private void readRecentDir() {
		// Rebuilds mdata in place; the local adapter keeps the same list object, but it must be
		// given the list again through setData to resize its flags.
		mdata.clear();
		File dir = new File(recentPath);
		File[] filelist = dir.listFiles();
		// Plain String comparison is case-sensitive, so "B.jpg" sorts before "a.jpg".
		Arrays.sort(filelist, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f1.getName().compareTo(f2.getName());
			}
		});
		for (File f : filelist) {
			// Subfolders are left out, so only regular files appear in the grid.
			if (f.isFile()) {
				mdata.add(f);
			}
		}
	}

	/** LOCAL_DELETE's delete, posted to the main thread. */
	private final Runnable delSelected = new Runnable() {
		public void run() {
			local_adapter.delSelected();
		}
	};

	/**
	 * Runs the job named by filemode; position is used only for a single remote download. The last
	 * constructor argument passed to LoadUrl is false here.
	 */
	private class downloadorDeleteRecord extends LoadUrl {
		private int position;
		private int result = -1;

		public downloadorDeleteRecord(Context context, String uri,
				int position) {
			super(context, uri, false);
			this.position = position;
		}

		private String popupDialogText;
		/**
		 * Puts the current download name into LoadUrl's popupDialog from this handler. The text
		 * goes into the field before the message is sent.
		 */
		private Handler popupDialogHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				popupDialog.setMessage(popupDialogText);
			}
		};

		public int callLoading() {
			int retryTimer = 0;
			switch (filemode) {
			// Each selected name inside recentPath is downloaded to a lowercased local name, with
			// up to 30 tries 500 ms apart per file, about 15 s at most.
			case REMOTE_MULTIPLE_DOWNLOAD:
				for (int i = 0; i < select_data.size(); ++i) {
					if (!isInRecentDir(select_data.get(i).toLowerCase())) {
						continue;
					}
					retryTimer = 30;
					
					popupDialogText = "download " + select_data.get(i);
					popupDialogHandler.sendEmptyMessage(0);

					do {
						result = g.downloadFile(my.sRecordDownloadUrl
								+ select_data.get(i), recentPath + "/"+ 
										select_data.get(i).toLowerCase());
						SystemClock.sleep(500);
					} while (result != 0 && --retryTimer > 0);
				}
				remote_adapter.flag_unselect(-1);
				handler.sendEmptyMessage(NOTIFY_REMOTE_ADAPTER);
				break;
			// The whole select_data list goes in one request, with up to 30 tries 1 s apart.
			// Afterwards the list is rebound and the free-space figure is refreshed.
			case REMOTE_MULTIPLE_DELETE:
				retryTimer = 30;
				do {
					result = g.deleteFile(my.sRecordDeleteFileUrl, select_data);
					SystemClock.sleep(1000);
				} while (result != 0 && --retryTimer > 0);
				handler.sendEmptyMessage(CHANGE_REMOTE_ADAPTER);
				// refresh sdcard free space
				my.socket.getCardFreeSpace();
				break;
			// Downloads the tapped name to pictureTempPath with up to 30 tries, then opens it when
			// the result is 0 or 200.
			case REMOTE_SINGLE_DOWNLOAD:
					retryTimer = 30;
					do {
						result = g.downloadFile(my.sRecordDownloadUrl
								+ g.filename.get(position), pictureTempPath);
						SystemClock.sleep(1000);
					} while (result != 0 && --retryTimer > 0);
				if (result == 0 || result == 200) {
					remote_adapter.callIntent(position);
				}
				break;
			case LOCAL_DELETE:
				// Deleting every item also sends the select-all message, so the select-all icon
				// goes back to its unselected state.
				// The delete rebuilds mdata and the adapter's arrays, so it runs on the main thread
				// that reads them, ahead of the messages sent after it.
				if(local_adapter.count_selected() == local_adapter.getCount())
				{
					// Posting the delete before the messages makes it run first on the handler's
					// queue, so the notify sees the rebuilt data.
					handler.post(delSelected);
					handler.sendEmptyMessage(NOTIFY_LOCAL_ADAPTER_DELETE);
					handler.sendEmptyMessage(CHANGE_SELECT_ALL_ICON);
				}else{
					handler.post(delSelected);
					handler.sendEmptyMessage(NOTIFY_LOCAL_ADAPTER_DELETE);
				}
				// Local deletion always reports success; the actual delete happens later on the
				// handler.
				result = 0;
				break;
			}
			return result;
		}

		public void callBack() {
		}

		public void callStatus(int status) {
		}
	}

	/**
	 * Popup of 1100 x 730 listing name, path, type, size, resolution and file time for the file at
	 * currentFilePosition.
	 */
	private class propertyDialog extends MyPopupWindow {
		public propertyDialog(View parent) {
			super(context, ui, parent, 1100, 730);
		}

		public View getView(Velbetor_UI ui) {
			String w = "";
			String hh = "";
			File file = mdata.get(currentFilePosition);
			BitmapFactory.Options opts = null;
			String type;
			// For a video, width and height come from the media metadata, and only when its
			// preview image exists. When the preview is missing, opts stays null and the
			// resolution line is left out.
			if (file.getName().toLowerCase().endsWith(".mp4")) {
				type = "video/mp4";
				File tmp = new File(thumbnailPath, Unity.baseName(file.getPath()) + ".jpg");
				if (tmp != null && tmp.exists()) {
					opts = ui.getImageWH(tmp, false);
					MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
					metaRetriever.setDataSource(file.getAbsolutePath());
					w = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					hh = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					try {
						metaRetriever.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				type = "image/jpg";
				opts = ui.getImageWH(file, false);
				w = String.valueOf(opts.outWidth);
				hh = String.valueOf(opts.outHeight);
			}

			FrameLayout main = ui.createFrameLayout(0);
			main.setBackgroundColor(Color.DKGRAY);

			ui.createTextView(main, 0,
					getString(R.string.filename) + " " + file.getName().toUpperCase(),
					50, ViewGroup.LayoutParams.MATCH_PARENT, 80, Color.WHITE, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 50, 25, 0, 0);
			ui.createTextView(main, 0,
					getString(R.string.filepath) + " " + file.getPath(),
					50, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Color.WHITE, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 50, 100, 0, 0);

			FrameLayout hr = ui.createFrameLayout(main, 0, ViewGroup.LayoutParams.MATCH_PARENT, 10,
					Gravity.TOP|Gravity.LEFT, 0, 325, 0, 0);
			hr.setBackgroundColor(Color.GRAY);

			int h = 375;
			ui.createTextView(main, 0,
					getString(R.string.filetype) + " " + type,
					50, ViewGroup.LayoutParams.MATCH_PARENT, 80, Color.WHITE, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 50, h, 0, 0);
			h += 75;
			ui.createTextView(main, 0,
					getString(R.string.filesize) + " " + Unity.FormatFileSize(file.length(), true),
					50, ViewGroup.LayoutParams.MATCH_PARENT, 80, Color.WHITE, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 50, h, 0, 0);
			// Pictures always get a resolution line, read from decoding only the image bounds.
			if (opts != null) {
				h += 75;
				ui.createTextView(main, 0,
						getString(R.string.file_resolution) + " " + w + "x" + hh,
						50, ViewGroup.LayoutParams.MATCH_PARENT, 80, Color.WHITE, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 50, h, 0, 0);
			}
			h += 75;
			ui.createTextView(main, 0,
					getString(R.string.download_time) + " "
							+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(file.lastModified())),
					50, ViewGroup.LayoutParams.MATCH_PARENT, 80, Color.WHITE, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 50, h, 0, 0);
			return main;
		}
	}

	/**
	 * An empty message shows nothing; otherwise it shows a warning dialog whose button just closes
	 * it.
	 */
	private void Alert(String Msg) {
		if (!Msg.equals("")) {
			AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
			MyAlertDialog.setTitle(getResources().getString(R.string.warning));
			MyAlertDialog.setMessage(Msg);
			DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			MyAlertDialog.setNeutralButton(
					getResources().getString(R.string.confirm), OkClick);
			MyAlertDialog.show();
		}
	}

	/**
	 * Starts one Facebook upload in the background and returns at once. The outcome comes back
	 * through fb_upload_result and uploading_flag, which upload_file polls.
	 */
	private void uploadFileToFacebook(String path,String title)
	{
		Bundle params = new Bundle();		
		String graph_path = null;
		
		fb_upload_result = -1;
		String ext =null;
		// A title without a dot has no extension and is sent as a picture.
		int ext_pos = title.lastIndexOf(".");
		ext = ext_pos < 0 ? "" : title.substring(ext_pos , title.length());

		params.putString("filepath", path);
		params.putString("access_token", mFacebook.getAccessToken());

		// The extension keeps its dot and is compared ignoring case: "clip.MP4" gives ".MP4" and
		// goes to me/videos. Anything else is sent as a photo with a null graph path.
		if(ext.equalsIgnoreCase(".mp4"))
		{
			params.putString("filename", title);
			params.putString("graph_type", "video");
			graph_path = "me/videos";
		}else{
			params.putString("method", "photos.upload");
			params.putString("graph_type", "picture");
		}	

		mAsyncRunner.request( graph_path , params, "POST", new BaseRequestListener(){
			@Override
			public void onComplete(String response, Object state) {
				try {
					// process the response here: (executed in background thread)
					JSONObject json = Util.parseJson(response);
					
					// A response with a src or id field counts as success; parse errors leave the
					// result at -1.
					if (json.has("src") || json.has("id")) {
						fb_upload_result = 0;
					}
				} catch (JSONException e) {
					Log.e("Facebook-Example", "JSON Error in response");
				} catch (FacebookError e) {
					Log.e("Facebook-Example", "Facebook Error: " + e.getMessage());
				}
				
				uploading_flag = false;
			}

			@Override
			public void onIOException(final IOException e, Object state) {
				Log.e("Facebook", "IOError " + e.getMessage());
				e.printStackTrace();
				
				uploading_flag = false;
			}
		}, null);	
	}

	// ----------------------------------------------------------------
	// share function
	private class shareDialog extends MyPopupWindow {
		/**
		 * Popup with mail, YouTube, Facebook and Dropbox buttons stacked 1 unit apart. Each button
		 * sends select_file to the matching channel.
		 */
		private Button bt_mail;
		private Button bt_youtube;
		private Button bt_dropbox;
		private Button bt_facebook;

		public shareDialog(View parent, int width, int height) {
			super(context, ui, parent, width, height);
		}

		public View getView(Velbetor_UI ui) {
			FrameLayout main = ui.createFrameLayout(0);
			main.setBackgroundColor(Color.argb(80, 204, 201, 204));

			int buttonH = (int) (80.0 / ui.scaleH);
			bt_mail = ui.createButton(main, ViewGroup.LayoutParams.MATCH_PARENT, buttonH,
					getString(R.string.mail), 0, Gravity.TOP, 0, 0,
					0, 0, new myOnClickListener());
			bt_youtube = ui.createButton(main, ViewGroup.LayoutParams.MATCH_PARENT, buttonH,
					getString(R.string.youtube), 0, Gravity.TOP, 0, 0,
					0, 0, new myOnClickListener());
			bt_facebook = ui.createButton(main, ViewGroup.LayoutParams.MATCH_PARENT, buttonH,
					getString(R.string.facebook), 0, Gravity.TOP, 0, 0,
					0, 0, new myOnClickListener());
			bt_dropbox = ui.createButton(main, ViewGroup.LayoutParams.MATCH_PARENT, buttonH,
					getString(R.string.dropbox), 0, Gravity.TOP, 0,
					0, 0, 0, new myOnClickListener());
			
			ui.relativeView(bt_mail, bt_youtube, 0, 0, 0, 1);
			ui.relativeView(bt_youtube, bt_facebook, 0, 0, 0, 1);
			ui.relativeView(bt_facebook, bt_dropbox, 0, 0, 0, 1);
			
			
			// With no .mp4 or .jpg selected every button is disabled; without any .mp4 only
			// YouTube is disabled.
			if (mp4_count == 0 && img_count == 0) {
				bt_mail.setEnabled(false);
				bt_youtube.setEnabled(false);
				bt_facebook.setEnabled(false);
				bt_dropbox.setEnabled(false);
			} else if (mp4_count == 0) {
				bt_youtube.setEnabled(false);
			}

			return main;
		}

		private class myOnClickListener implements View.OnClickListener {

			public void onClick(View v) {
				if (v == bt_mail) {
					if( select_file.size() > 0 ){
						long size = 0;
				    	for (int i = 0; i < select_file.size(); i++) {
				    		File file = select_file.get(i);
				    		if(file != null)
				    			size += file.length() ;
				    	}
						// The total of all selected file sizes is compared with 31457280 bytes,
						// which is 30 × 1024 × 1024.
						if(size > 31457280){
							Toast.makeText( context, R.string.file_size_over, Toast.LENGTH_SHORT).show();
						}else{
					    	// The literal "$1%d" in the subject is replaced by the file count, so
					    	// three files put "3" in its place.
					    	sendMail(getResources().getString(R.string.mail_subject).
					    			replace("$1%d", String.valueOf(select_file.size())),
					    			getString(R.string.mail_body),select_file);
						}
						// Mail returns here without closing the popup, unlike YouTube, which
						// dismisses it.
						return;
					}
				} else if (v == bt_youtube) {
					
					my.upload_to_space = MyData.UPLOAD_YOUTUBE;
					new shareDialog_youtube_login(mainLayout);
					win.dismiss();
					
				} else if (v == bt_facebook) {
					
					my.upload_to_space = MyData.UPLOAD_FACEBOOK;

					// With a valid saved session the upload starts at once; otherwise it starts
					// only from the login's onComplete. Cancelling just logs.
					if (mFacebook.isSessionValid()) {
						new upload_file(context, null);
						

					}else{
						 mFacebook.authorize(A3_PlaybackModeActivity.this,
								 fb_permissions,
			                new Facebook.DialogListener() {
								public void onComplete(Bundle values) {
									SessionEvents.onLoginSuccess();
									new upload_file(context, null);
								}

								public void onFacebookError(FacebookError error) {
									handler.sendEmptyMessage(SHOW_AlertDialog);
									Log.e("FB", "facebook error");
									SessionEvents.onLoginError(error.getMessage());
								}

								public void onError(DialogError error) {
									handler.sendEmptyMessage(SHOW_AlertDialog);
									Log.e("FB", "error");
									SessionEvents.onLoginError(error.getMessage());
								}

								public void onCancel() {
									Log.e("FB", "Action Canceled");
									SessionEvents.onLoginError("Action Canceled");
								}
							}); 
						
					}
					
				} else if (v == bt_dropbox) {
					// Dropbox setup and the upload start from go_space_handler.
					my.upload_to_space = MyData.UPLOAD_DROPBOX;
					
					go_space_handler.sendEmptyMessage(0);
				}
			}
		}

		private void sendMail(String subject,
				String content,List<File> files) {
			ArrayList<Uri> filesUris = new ArrayList<Uri>();
			Intent it = new Intent(Intent.ACTION_SEND_MULTIPLE);
			it.putExtra(Intent.EXTRA_SUBJECT, subject);
			it.putExtra(Intent.EXTRA_TEXT, content);
			it.setType("text/plain");
			for (int i = 0; i < files.size(); i++) {
				filesUris.add(Uri.parse("file://" + files.get(i).getAbsolutePath()));
			}
			it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesUris);
			activity.startActivity(Intent.createChooser(it, "Choose Email Client"));
		}
	}

	/**
	 * Registered in onCreate; it only logs failed Facebook logins.
	 */
	public class SampleAuthListener implements SessionEvents.AuthListener {
		
		public void onAuthSucceed() {
		}

		public void onAuthFail(String error) {
			Log.e("FB", "Login Failed: " + error);
		}
	}
	/**
	 * Logs the start and end of a Facebook logout.
	 */
	public class SampleLogoutListener implements SessionEvents.LogoutListener {
		public void onLogoutBegin() {
			Log.e("FB", "Logging out...");
		}
		
		public void onLogoutFinish() {
			Log.e("FB", "You have logged out! ");
		}
	}

	/**
	 * Popup of 900 x 800 for YouTube credentials. The fields start from the values in MyData, and
	 * Login stores both, saves them through restorePref, then starts the upload.
	 */
	private class shareDialog_youtube_login extends MyPopupWindow {
		private EditText et_username;
		private EditText et_password;

		public shareDialog_youtube_login(View parent) {
			super(context, ui, parent, 900, 800);
		}

		public View getView(Velbetor_UI ui) {
			FrameLayout main = ui.createFrameLayout(0);
			main.setBackgroundColor(Color.WHITE);
			my.readPref();
			
			ui.createTextView(main, 0, getString(R.string.youtube), 50, ViewGroup.LayoutParams.MATCH_PARENT,
					150, Color.BLACK, Gravity.CENTER, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);

			FrameLayout hr = ui
					.createFrameLayout(main, 0, ViewGroup.LayoutParams.MATCH_PARENT, 10, Gravity.TOP|Gravity.LEFT, 0, 150, 0, 0);
			hr.setBackgroundColor(Color.GRAY);

			TextView tv_username = ui.createTextView(main, 0,
					getString(R.string.username_title), 50, 300, 150,
					Color.BLACK, Gravity.CENTER, Gravity.TOP|Gravity.LEFT, 50, 200, 0, 0);
			// Both edit fields start from the static MyData values, so the last entered
			// credentials are filled in.
			et_username = ui.createEditText(main, 0, MyData.username_youtube, 0,
					getString(R.string.username), 32, 400, 150,
					Gravity.TOP|Gravity.LEFT, 380, 200, 0, 0, 0, 0, false);

			TextView tv_password = ui.createTextView(main, 0,
					getString(R.string.password_title), 50, 300, 150,
					Color.BLACK, Gravity.CENTER, Gravity.TOP|Gravity.LEFT, 50, 200, 0, 0);
			et_password = ui.createEditText(main, 0, MyData.password_youtube, 0,
					getString(R.string.password), 32, 400, 150,
					Gravity.TOP|Gravity.LEFT, 380, 200, 0, 0, 0, 0, false);

			ui.createButton(main, 380, ViewGroup.LayoutParams.WRAP_CONTENT, getString(R.string.login), 0,
					Gravity.BOTTOM|Gravity.RIGHT, 0, 0, 50, 50,
					new View.OnClickListener() {
						public void onClick(View v) {
							MyData.username_youtube = et_username.getText().toString();
							MyData.password_youtube = et_password.getText().toString();
							my.restorePref(context);
							
							new upload_file(context, null);
							
							win.dismiss();
						}
					});
			ui.createButton(main, 380, ViewGroup.LayoutParams.WRAP_CONTENT, getString(R.string.cancel), 0,
					Gravity.BOTTOM|Gravity.LEFT, 50, 0, 0, 50,
					new View.OnClickListener() {
						public void onClick(View v) {
							win.dismiss();
						}
					});

			ui.relativeView(tv_username, tv_password, 0, 0, 0, 10);
			ui.relativeView(et_username, et_password, 0, 0, 0, 10);

			return main;

		}
	}
	
	private class upload_file extends LoadUrl {
		String file_path="";
		String video_title="";
		int upload_result = -1;

		public upload_file(Context context, String uri) {
			super(context, uri, true);
		}
		/**
		 * upload_to_space selects the target: YouTube, Facebook or Dropbox. 200 is returned
		 * when every file went up. YouTube and Facebook stop at the first failure.
		 */
		public int callLoading() {

			switch (my.upload_to_space) {
				case MyData.UPLOAD_YOUTUBE: {
					// youtube
					Login_Youtube loginyoutube = new Login_Youtube(MyData.username_youtube,MyData.password_youtube);
					// Uploads start only after a successful login; a failed login's result becomes
					// the job's result.
					if (loginyoutube.result_int == 0) {
						for (int ii = 0; ii < select_file.size(); ii++) {
							file_path = select_file.get(ii).getAbsolutePath();
							video_title = select_file.get(ii).getName();
							Upload_Video_to_Youtube_intent uvti = new Upload_Video_to_Youtube_intent(file_path,MyData.username_youtube,MyData.password_youtube,video_title,0,null);
							if (uvti.result_int == 0)
								upload_result = 0;
							else {
								upload_result = uvti.result_int;
								break;
							}
						}
						if (upload_result == 0) {
							upload_result = 200;
						}
					}else upload_result = loginyoutube.result_int;
				}
				break;
			
				case MyData.UPLOAD_FACEBOOK: {
					// facebook
					for (int ii = 0; ii < select_file.size(); ii++) {
						uploading_flag = true;
						file_path = select_file.get(ii).getAbsolutePath();
						video_title = select_file.get(ii).getName();
						// The upload thread blocks in the loop below until the request listener
						// clears uploading_flag.
						uploadFileToFacebook(file_path, video_title);
						// wait for the asynchronous upload to finish
						while(uploading_flag){
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Any failed file sets -1 and stops the loop; files after it are not sent.
						if(fb_upload_result == 0){
							upload_result = 200;
						}else{
							upload_result = -1;
							Log.e("FB", "Upload fail.");
							break;
						}
					}
					break;
				}
				case MyData.UPLOAD_DROPBOX: {
					// dropbox
					
					for (int ii = 0; ii < select_file.size(); ii++) {
						file_path = select_file.get(ii).getAbsolutePath();
						video_title = select_file.get(ii).getName();
						// Every file is tried, and 200 stays only while each one so far went up.
						upload_result = upload_file_dropbox(file_path, video_title,"") == 0
								&& (ii == 0 || upload_result == 200) ? 0 : -1;
						// Files A ok, B failed, C ok: after A the result is 200, after B -1. After
						// C it stays -1, because C is not first and the earlier result is not 200.
						if(upload_result == 0){
							upload_result = 200;
						}else{
							upload_result = -1;
						}
					}
				}
				default:
					break;
			}
			return upload_result;
		}
		public void callBack() {}
		public void callStatus(int status) {
			
			// loading_result is LoadUrl's copy of the value callLoading returned.
			switch (status) {
			// LOAD_ERR reports a failed upload with a message chosen by upload_to_space.
			case LOAD_ERR:
				switch (my.upload_to_space) {
					case MyData.UPLOAD_YOUTUBE: {
						// youtube
						Log.e("err", "Youtube Upload files failed. "+loading_result );
						Alert(getResources().getString(R.string.no_network));
					}
					break;
				
					case MyData.UPLOAD_FACEBOOK: {
						// facebook
						Alert("Upload file failed" + loading_result);
					}
					break;
					case MyData.UPLOAD_DROPBOX: {
						// dropbox
						Log.e("ccwtest", "Dropbox Upload files failed. "+loading_result );
						
						Alert(getResources().getString(R.string.upload_fail));
					}
					break;
					
					default:
						break;
					}
				break;
			}
		}

	}
	
	/**
	 * Uploads one local file to Dropbox in chunks and returns 0 when finish succeeds, -1
	 * otherwise.
	 */
	private int upload_file_dropbox(String file_path_local,String upload_file_name,String upload_path_s){	
		FileInputStream inputStream = null;
		int result =-1;
		String upload_path = upload_path_s;
		// An upload_path of "" or "/" puts the file at the root, so "a.jpg" goes to "/a.jpg";
		// "dir" gives "dir/a.jpg".
		if (upload_path.equals("") || upload_path.equals("/")) {
			upload_path = "/" + upload_file_name;
		} else {
			upload_path = upload_path + "/" + upload_file_name;
		}
		try {
			File upload_file = new File(file_path_local);
			inputStream = new FileInputStream(upload_file);

			DropboxAPI.ChunkedUploader uploader = my.mDBApi
					.getChunkedUploader(inputStream, upload_file.length());

			int retryCounter = 0;
			// A DropboxException waits 1 s and counts as a retry. The sixth such failure stops the
			// loop, because the counter must already exceed 4. An IOException retries at once
			// without counting.
			int MAX_RETRIES = 4;
			while (!uploader.isComplete()) {
				try {
					uploader.upload();
					continue;
				} catch (DropboxException e) {
					// retried below
				} catch (IOException ex) {
					ex.printStackTrace();
					continue;
				}

				// Upload failed: retry a limited number of times, then let finish() report the error.
				if (retryCounter > MAX_RETRIES) {
					break;
				}
				retryCounter++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// finish runs even after the retry loop gave up, and its exception leaves the result
			// at -1.
			uploader.finish(upload_path, null);
			result = 0;
		} catch (DropboxException e) {
			e.printStackTrace();

		} catch (FileNotFoundException e) {
			Log.e("DbExampleLog", "File not found.");

		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				inputStream = null;
			} catch (IOException e) {
				Log.e("err", "finally error!!! " + e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * Sets up a new Dropbox session each time and acts only when it is not yet linked. It uses the
	 * stored key pair when both parts are present; otherwise it starts the browser login, which
	 * onResume completes.
	 */
	private Handler go_space_handler = new Handler() {
		public void handleMessage(Message msg) {
			AppKeyPair appKeys = new AppKeyPair(
					"YOUR_DROPBOX_APP_KEY",
					"YOUR_DROPBOX_APP_SECRET");
			// The app key pair and access type build the session that my.mDBApi wraps for the
			// upload.
			AndroidAuthSession session = new AndroidAuthSession(appKeys,MyData.DROPBOX_ACCESS_TYPE);
			
			// Dropbox object
			my.mDBApi = new DropboxAPI<AndroidAuthSession>(
					session);
			
			// set key for auth
			if( !my.mDBApi.getSession().isLinked() )
			{
				my.access = getStoredKeys(my.pref);
				my.mDBApi.getSession().setAccessTokenPair(my.access);
				// An empty key or secret means no login was stored yet.
				if( my.access.key.equals("") || my.access.secret.equals("") ){
					my.mDBApi.getSession().startAuthentication(A3_PlaybackModeActivity.this);
				}else{
					new upload_file(context,null);
				}
			}
			
		}
	};
	
	@Override
    protected void onResume() {
        super.onResume();
        
        switch( my.upload_to_space )
        {
        	case MyData.UPLOAD_DROPBOX:
		        if ( my.mDBApi!=null ) {
			        // Completes a Dropbox login started from go_space_handler, stores the key pair
			        // for next time, then starts the upload. This runs only while upload_to_space
			        // is still UPLOAD_DROPBOX.
			        if ( my.mDBApi.getSession().authenticationSuccessful() ) {
			            
			            try {
			                
			                my.mDBApi.getSession().finishAuthentication();
	
			                // finishAuthentication must run before the token pair is read, or no
			                // pair is available yet.
			                my.access = my.mDBApi.getSession().getAccessTokenPair();
	
			                storeKeys(my.access.key, my.access.secret);
			                
			                new upload_file(context,null);
			                
			            } catch (IllegalStateException e) {
			                Log.i("DbAuthLog", "Error authenticating", e);
			            }
			        }
		        }
		        break;
        	default:
        		break;
        }
    }
	
	
	
	private void storeKeys(String key, String secret) {
        // Save the access key for later
		my.pref = getSharedPreferences("KEY_SECRET", MODE_PRIVATE);
        // Writes the pair to the private "KEY_SECRET" preferences file; commit writes it before
        // returning.
        SharedPreferences.Editor preEdt = my.pref.edit();
        
        preEdt.putString("key", key);
        preEdt.putString("secret", secret);
        preEdt.commit();
    }
	
	private AccessTokenPair getStoredKeys(SharedPreferences pref) {
		String key="";
		String secret="";
		AccessTokenPair access;
		// Reads the same file that storeKeys writes. Missing entries come back as empty strings,
		// which go_space_handler treats as not logged in.
		SharedPreferences prefs = getSharedPreferences("KEY_SECRET", MODE_PRIVATE);
		key = prefs.getString("key","");
		secret = prefs.getString("secret","");
		access = new AccessTokenPair(key, secret);
		return access;
    }
}
