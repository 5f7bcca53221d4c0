/*
 * Uploads one local video with the GData YouTube client, doing all the work synchronously inside
 * the constructor, so it blocks on network I/O and must be built off the UI thread. The outcome is
 * left in public fields. result_int stays 1 with an empty result_str when the file does not exist.
 * It is -2 for an empty title, -3 for any failure and 0 on success. Each failure text is prefixed
 * with a number for its stage: 1 authentication, 2 bad URL, 3 I/O, 4 service error, 5 rejected or
 * failed upload.
 */
package com.cytenix.tool;

import android.os.Handler;
import android.util.Log;

import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.data.media.MediaFileSource;
import com.google.gdata.data.media.mediarss.MediaCategory;
import com.google.gdata.data.media.mediarss.MediaTitle;
import com.google.gdata.data.youtube.VideoEntry;
import com.google.gdata.data.youtube.YouTubeMediaGroup;
import com.google.gdata.data.youtube.YtPublicationState;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class Upload_Video_to_Youtube_intent {
	
	private final String developer_key = "YOUR_DEVELOPER_KEY";
	public String result_str = "";
	public int result_int = 1;
	public String PROGRESS_PERCENT = "";
	private Handler progress_handler;

	public Upload_Video_to_Youtube_intent(String file_path,String username,String password,String video_title,int private_flag, Handler progress_handler) {

		File file = new File(file_path);
		if(file.exists()) {
			if(video_title == null || video_title.equals("")) {
				result_str = "video title is empty";
				result_int = -2;
			} else {
				
				this.progress_handler = progress_handler;
				
				YouTubeService service = new YouTubeService("CyteNix",developer_key);
				try {
					service.setUserCredentials(username,password);
					
					VideoEntry newEntry = new VideoEntry();
					
					// The title is the only metadata set from the caller; the category is fixed.
					YouTubeMediaGroup mg = newEntry.getOrCreateMediaGroup();  
					mg.setTitle(new MediaTitle());  
					mg.getTitle().setPlainTextContent(video_title);  
							
							mg.addCategory(new MediaCategory("http://gdata.youtube.com/schemas/2007/categories.cat", "Autos"));  
							// 0 publishes publicly and any other value marks the video private.
							mg.setPrivate(private_flag==0?false:true);
							
							// The file is always declared as QuickTime, whatever its extension.
							MediaFileSource ms = new MediaFileSource(file, "video/quicktime");  
							newEntry.setMediaSource(ms);  
							
							String uploadUrl =  
									"https://uploads.gdata.youtube.com/feeds/api/users/default/uploads";							
							VideoEntry createdEntry = service.insert(new URL(uploadUrl), newEntry);
							
							YtPublicationState pubState = createdEntry.getPublicationState();
							// A video still processing counts as success, since only REJECTED and
							// FAILED return early.
							if (pubState.getState() == YtPublicationState.State.PROCESSING) {
						        System.out.println("Video is still being processed.");
						    }
							else if (pubState.getState() == YtPublicationState.State.REJECTED) {
						    	  System.out.println("Video has been rejected because: " + pubState.getDescription());
						    	  System.out.println("For help visit: " + pubState.getHelpUrl());
						    	  result_str = "5. " + pubState.getDescription();
						    	  result_int = -3;
						    	  return;
						    }
						    else if (pubState.getState() == YtPublicationState.State.FAILED) {
						    	  System.out.println("Video failed uploading because: " + pubState.getDescription());
						    	  System.out.println("For help visit:" + pubState.getHelpUrl());
						    	  result_str = "5. " + pubState.getDescription();
						    	  result_int = -3;
						    	  return;
						    }
						    System.out.println("Video uploaded successfully!");
						    result_int = 0;
						    result_str = "success";
					
	             } catch (AuthenticationException e) { 
	               result_str = "1. " + e.getMessage();
	               result_int = -3;
	               Log.e("err", "Upload_Video_to_Youtube.java 1. "+e.getMessage());
	             } catch (MalformedURLException e) { 
	            	 result_str = "2. " + e.getMessage(); 
	            	 result_int = -3;
	            	 Log.e("err", "Upload_Video_to_Youtube.java 2. "+e.getMessage());
	             } catch (IOException e) { 
	            	 result_str = "3. " + e.getMessage();
	            	 result_int = -3;
	            	 Log.e("err", "Upload_Video_to_Youtube.java 3. "+e.getMessage());
	             } catch (ServiceException e) { 
	            	 result_str = "4. " + e.getMessage(); 
	            	 result_int = -3;
	            	 Log.e("err", "Upload_Video_to_Youtube.java 4. "+e.getMessage());
	             } 
			}
		}
	}
}
