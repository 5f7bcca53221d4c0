/*
 * Application object that holds app-wide state shared by every activity: the device socket, mode
 * and status fields, upload choices, and storage paths. onCreate names the preference file after
 * the package, loads saved values into the fields, picks the home directory and makes sure the
 * recording and thumbnail subdirectories exist. restorePref writes the fields back on exit. Path
 * getters join home with the chosen directory names.
 */
package com.cytenix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.Session;
import com.cytenix.tool.MyClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import velbetor.lib.Velbetor_UI;

public class MyData extends Application {

	/**
	 * Static and only set in onCreate, so the preference file is named after the package.
	 */
	private static String CONF_NAME; 
	
	private Context myContext;
	private Velbetor_UI ui;
	private File home;//Recording目錄的路徑
	
	//Information
	public String versionName = "";
	public int versionCode = 0;
	//Setting
	public SharedPreferences pref,sps = null;	
	
	/**
	 * False here, so home is the app's external cache directory.
	 */
	private boolean createSDcardDir_f = false;//是否要在SDcard底下建立一個目錄
	private String newDir = "CyteNix";//如果要在SDcard底下建立一個目錄，而不是在app沙盒裡放置，則在這裡設定路徑名稱
	
	public MyClient socket;
	public DropboxAPI.Entry existingEntry,test_existingEntry;
	
	public AccessTokenPair access;
	
	//---Dropbox------------------
	public DropboxAPI<AndroidAuthSession> mDBApi;
	static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	static final Session.AccessType DROPBOX_ACCESS_TYPE = Session.AccessType.DROPBOX;
	
	//---Playback-----------------
	public A3_PlaybackModeActivity.MODE a3_mode = A3_PlaybackModeActivity.MODE.MODE_REMOTE;
	
	//---Upload------------------
	public static final int UPLOAD_EMAIL = 0;
	public static final int UPLOAD_YOUTUBE = 1;
	public static final int UPLOAD_FACEBOOK = 2;
	public static final int UPLOAD_DROPBOX = 3;
	/**
	 * -1 means no target chosen; otherwise one of the UPLOAD_ constants above.
	 */
	public int upload_to_space = -1;	
	
	/**
	 * KeyEventActivity uses this for vertical scaling only when it is above 0.
	 */
	public int realHeight;
	
	//====================COMMON_CONFIG=====================	
	public static String recent_dir = "recent";//存放錄影及影像壓縮檔的資料夾名稱
	public static String thumbnail_dir = "thumbnail";//存放縮圖的資料夾名稱
	
	//-----Common-----
	public String ip = "10.10.1.1";//server ip
	public int port = 8150;//server port
	public int timeout = 35000;//server timeout ms
	public int currentMode = 0;
	public int battery = 100;//battery capacity
	public int cardFreeSpace = 100;
	public String captureMode = "1080p30";//current recording mode
	public boolean batteryCharger = false;
	public long recStartTime = 0;//錄影開始時間
	public boolean noNetwork = false;
	
	//-----Liveview-----
	public int mjpeg_port = 8196;
	public String mJpegUrl = "";
	
	//-----FileTransfer------
	public String sRecordFileList = "";
	public String sRecordDownloadUrl = "";
	public String sRecordDeleteFileUrl = "";
	
	//---Upload------------------
	//---YouTube------------------
	public static String username_youtube = "";//username for youtube
	public static String password_youtube = "";//password for youtube
	
	//---Dropbox------------------
	public static String username_dropbox = "";//username for dropbox
	public static String password_dropbox = "";//password for dropbox
	
	@Override
	public void onCreate() {
		super.onCreate();
		CONF_NAME = this.getApplicationInfo().packageName;
		myContext = super.getApplicationContext();
		// sps must exist before readPref and initDir, which both read it.
		initSharedPref(myContext, Context.MODE_PRIVATE);
		readPref();//把Setting裡面的資料讀出來
		if(createSDcardDir_f){
			home = new File(Environment.getExternalStorageDirectory(),newDir);
		}
		else{
			// getExternalCacheDir can return null when external storage is unavailable.
			home = myContext.getExternalCacheDir();
		}
		// Runs after home is set and after readPref, so saved directory names take priority over
		// the defaults.
		initDir();
	}
	
	private void initSharedPref(Context c,int mode){
		sps = c.getSharedPreferences(CONF_NAME, mode);
	}
	
	private void initDir(){
		//-------------------建立及設定資料夾-------------------		        
        File file = new File(home,sps.getString("recent_dir", recent_dir));
        File file_thumbnail = new File(home,sps.getString("thumbnail_dir", thumbnail_dir));
        String test_dir;
        //設定目前使用的紀錄目錄
        if(!file.exists()){//如果資料夾不存在
        	file.mkdir();//...就建立新的資料夾
        }
        else{ //發現到有資料夾
            if(file.exists() && file.isDirectory()){//如果是資料夾
                //do noting; continue use the directory
            }else{//名稱相同卻不是資料夾，則建立新的紀錄目錄。
            	Editor editor = sps.edit();
            	// The name exists but is not a directory, so suffixes _0, _1, … are tried in turn.
            	// The loop stops at the first name that either can be created or already is a
            	// directory, and that name is saved. For example, with "recent" and "recent_0"
            	// both files, "recent_1" is used.
            	for(int i=0;true;i++){
            		// The suffix is added to the current recent_dir, which may already be a saved
            		// name; a saved "recent_1" would try "recent_1_0".
            		test_dir = recent_dir + "_" + i;
                	file = new File(home,test_dir);
                	if(!file.exists()){
                		if(file.mkdirs()){
                			recent_dir = test_dir;
                			Log.d("MyData", "recent_dir: " + recent_dir);
                			editor.putString("recent_dir", recent_dir);
                			editor.commit();
                			break;
                		}
                	}
                	else if(file.isDirectory()){
            			recent_dir = test_dir;
            			Log.d("MyData", "recent_dir: " + recent_dir);
            			editor.putString("recent_dir", recent_dir);
            			editor.commit();
            			break;
                	}
            	}
	        }
        }
        
        //設定縮圖儲存目錄
        if(!file_thumbnail.exists()){//如果資料夾不存在
        	file_thumbnail.mkdir();//...就建立新的資料夾
        }
        else{ //發現到有資料夾
            if(file_thumbnail.exists() && file_thumbnail.isDirectory()){//如果是資料夾
                //do noting; continue use the directory
            }else{//名稱相同卻不是資料夾，則建立新的紀錄目錄。
            	Editor editor = sps.edit();
            	for(int i=0;true;i++){
            		test_dir = thumbnail_dir + "_" + i;
                	file_thumbnail = new File(home,test_dir);
                	if(!file_thumbnail.exists()){
                		if(file_thumbnail.mkdirs()){
                			thumbnail_dir = test_dir;
                			Log.d("MyData", "thumbnail_dir: " + thumbnail_dir);
                			editor.putString("thumbnail_dir", thumbnail_dir);
                			editor.commit();
                			break;
                		}
                	}
                	else if(file_thumbnail.isDirectory()){
            			thumbnail_dir = test_dir;
            			Log.d("MyData", "thumbnail_dir: " + thumbnail_dir);
            			editor.putString("thumbnail_dir", thumbnail_dir);
            			editor.commit();
            			break;
                	}
            	}
	        }
        }
	}
	
	/**
	 * Writes the current field values back to the preferences file, except the passwords. It is
	 * called on exit so they survive the next start.
	 */
	public void restorePref(Context _context){
		// The preference handle is fetched again through the given context before writing.
		sps = _context.getSharedPreferences(CONF_NAME, Context.MODE_PRIVATE);
		if(sps != null){
			Editor editor = sps.edit();
			editor.putString("recent_dir", recent_dir);
			editor.putString("thumbnail_dir", thumbnail_dir);
			editor.putString("captureMode", captureMode);
			editor.putLong("recStartTime", recStartTime);
			//---Upload------------------
			// Passwords are kept in memory only, and one an older version wrote is removed.
			editor.putString("username_youtube",username_youtube);
			editor.remove("password_youtube");
			editor.putString("username_dropbox",username_dropbox);
			editor.remove("password_dropbox");
			editor.commit();
		}
	}
	
	/**
	 * Each key defaults to the current field value, so on first launch the field defaults stay.
	 */
	public void readPref(){
		recent_dir = sps.getString("recent_dir", recent_dir);
		thumbnail_dir = sps.getString("thumbnail_dir", thumbnail_dir);
		captureMode = sps.getString("captureMode", captureMode);
		recStartTime = sps.getLong("recStartTime", recStartTime);
		//---Upload------------------
		username_youtube = (sps.getString("username_youtube",username_youtube));
		password_youtube = (sps.getString("password_youtube",password_youtube));
		username_dropbox = (sps.getString("username_dropbox",username_dropbox));
		password_dropbox = (sps.getString("password_dropbox",password_dropbox));
	}
	
	public Velbetor_UI setVelbetorUI(Activity activity,Context c){
		// Every call builds a new helper and replaces the one getVelbetorUI returns.
		ui = new Velbetor_UI(activity,c,1280,1920);
		return ui;
	}
	
	public Velbetor_UI getVelbetorUI(){
		return ui;
	}
	
	public String getRecentDir(){
		return home + "/" + recent_dir;
	}
	
	public String getThumbnailDir(){
		return home + "/" + thumbnail_dir;
	}
	public String getPictureTempPath(){
		return home + "/" + "PictureTemp.jpg";
	}
	
	/**
	 * Reads in 1024-byte chunks until end of stream and returns everything read; an empty stream
	 * gives an empty array. The stream is left open for the caller to close.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		byteBuffer.flush();
		return byteBuffer.toByteArray();
	}
}
