/*
 * Uploads a local video file to YouTube through the GData resumable uploader, doing all of the
 * work inside the constructor. It checks the file and the title, signs in with the given account,
 * and builds a video entry with a title, a category and a privacy flag. It then starts the upload
 * and polls it once per interval until the uploader reports done. An inner listener, called by the
 * uploader as the upload moves on, writes the shared result_str, result_int and PROGRESS_PERCENT
 * fields and signals the supplied handler; the constructor's exception handlers write the same
 * fields.
 */
package com.cytenix.tool;

import android.os.Handler;
import android.util.Log;

import com.google.gdata.client.media.ResumableGDataFileUploader;
import com.google.gdata.client.uploader.ProgressListener;
import com.google.gdata.client.uploader.ResumableHttpFileUploader;
import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.data.media.MediaFileSource;
import com.google.gdata.data.media.mediarss.MediaCategory;
import com.google.gdata.data.media.mediarss.MediaTitle;
import com.google.gdata.data.youtube.VideoEntry;
import com.google.gdata.data.youtube.YouTubeMediaGroup;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;


public class Upload_Video_to_Youtube_uploader {

    private final String developer_key = "YOUR_DEVELOPER_KEY";
    // The URL to use when making uploads
    public final String RESUMABLE_UPLOAD_URL = "https://uploads.gdata.youtube.com/resumable/feeds/api/users/default/uploads";
    // The amount of time between progress updates, in milliseconds.
    private final long PROGRESS_UPDATE_INTERVAL = 1000;
    // The amount of bytes to upload at a time.
    private final long DEFAULT_CHUNK_SIZE = 100000000;
    public String result_str = "";
    /**
     * Result codes as this class sets them: 1 at first or while in progress, 0 when completed, -1
     * on a client error, -2 for a missing file or an empty title, and -3 for an exception or a
     * not-started state.
     */
    public int result_int = 1;
    /**
     * Holds the last progress as a whole percentage padded to three characters, and is filled only
     * in the IN_PROGRESS case; the handler's message carries no data, so receivers read the value
     * from here.
     */
    public String PROGRESS_PERCENT = "";
    /**
     * Optional: when it is null, progress is still recorded, but no message is sent.
     */
    private Handler progress_handler;

    /*
     * Logs in to the YouTube service and uploads the given video file, waiting until the
     * upload is done. The outcome is left in result_str and result_int.
     */
    public Upload_Video_to_Youtube_uploader(String file_path, String youtube_username, String youtube_password,String title, int play_list_youtube_priv,Handler progress_handler) {

        final File videoFile = new File(file_path);
        // A missing file returns at once with -2, before any network work.
        if (!videoFile.exists()) {
            result_str = "file not found";
            result_int = -2;
            return;
        }


        // A null or empty title takes the else branch and also ends with -2; the service is
        // created only after this check passes.
        if (title != null && !title.equals("")) {


            this.progress_handler = progress_handler;
        YouTubeService service = new YouTubeService("CyteNix", developer_key);


         try {
            // A failed sign-in lands in the AuthenticationException handler below, with code -3
            // and the prefix 1.
            service.setUserCredentials(youtube_username, youtube_password);

            VideoEntry newEntry = new VideoEntry();

            YouTubeMediaGroup mg = newEntry.getOrCreateMediaGroup();
            mg.setTitle(new MediaTitle());
            mg.getTitle().setPlainTextContent(title);
            mg.addCategory(new MediaCategory("http://gdata.youtube.com/schemas/2007/categories.cat", "Autos"));
            // Any non-zero flag marks the video private: 1 or -1 make it private, and only 0
            // leaves it public.
            mg.setPrivate(play_list_youtube_priv != 0);

            // The file is always declared as video/quicktime, whatever its extension.
            MediaFileSource ms = new MediaFileSource(videoFile, "video/quicktime");
            newEntry.setMediaSource(ms);

            ProgressListener listener = new FileUploadProgressListener();

            // The listener is asked for updates at the same 1000 ms interval that the loop below
            // sleeps.
            ResumableGDataFileUploader uploader = new ResumableGDataFileUploader.Builder(service, new URL(RESUMABLE_UPLOAD_URL), ms, newEntry).title(title).trackProgress(listener, PROGRESS_UPDATE_INTERVAL).chunkSize(DEFAULT_CHUNK_SIZE).build();

            uploader.start();

            // Blocks the constructing thread until the uploader reports done; an interrupt is only
            // logged, and the loop keeps waiting.
            while (!uploader.isDone()) {
                try {


                    Log.i("ccwtest", "" + uploader.getProgress());

                    Thread.sleep(PROGRESS_UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    Log.e("err", "Upload_Video_to_Youtube.java. " + e.getMessage());
                }
            }

        } catch (AuthenticationException e) {
            // Each handler stores a numbered prefix, 1 to 4, that names the exception kind,
            // followed by its message, and every one of them sets code -3.
            result_str = "1. "+e.getMessage();
            result_int = -3;
            Log.e("err", "Upload_Video_to_Youtube.java 1. " + e.getMessage());

        } catch (MalformedURLException e) {
            result_str =  "2. "+e.getMessage();
            result_int = -3;
            Log.e("err", "Upload_Video_to_Youtube.java 2. " +e.getMessage());

        } catch (IOException e) {
            result_str =  "3. "+e.getMessage();
            result_int = -3;
            Log.e("err", "Upload_Video_to_Youtube.java 3. "+e.getMessage());

        } catch (ServiceException e) {
            result_str =  "4. "+e.getMessage();
            result_int = -3;
            Log.e("err", "Upload_Video_to_Youtube.java 4. "+e.getMessage());

        }

        } else {
        result_str =  "video title is empty";
        result_int = -2;
    }
    }







    /**
     * A listener that records the progress and result of a file upload.
     */
    private class FileUploadProgressListener implements ProgressListener {

        /**
         * Called by the uploader as the upload progresses; it is synchronized on this listener, so
         * two calls cannot interleave their field writes.
         */
        @Override
        synchronized public void progressChanged(ResumableHttpFileUploader uploader) {
            switch (uploader.getUploadState()) {
                case COMPLETE:
                    result_str =  "Upload Completed";
                    result_int = 0;
                    Log.i("ccwtest", "Upload Completed");
                    break;
                case CLIENT_ERROR:
                    result_str =  "Upload Failed";
                    result_int = -1;
                    Log.i("ccwtest", "Upload Failed");
                    break;
                case IN_PROGRESS:
                    // getProgress gives a fraction, so 0.456 becomes 45.6 and is formatted as "
                    // 46", with no decimals and padded to three characters.
                    PROGRESS_PERCENT =  String.format("%3.0f", uploader.getProgress() * 100);
                    result_str = PROGRESS_PERCENT;
                    result_int = 1;
                    // The empty message 0 only signals that something changed; the handler's owner
                    // reads PROGRESS_PERCENT or result_str itself.
                    if (progress_handler!=null)
                        progress_handler.sendEmptyMessage(0);

                    break;
                case NOT_STARTED:
                    result_str =  "Upload Not Started";
                    // Uses -3, the same code that the constructor's exception handlers set.
                    result_int = -3;
                    Log.i("ccwtest", "Upload Not Started");
                    break;
                default:
                    break;
            }
        }
    }


}
