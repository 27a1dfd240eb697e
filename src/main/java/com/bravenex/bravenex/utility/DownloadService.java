/*
 * Downloads one file per intent on the IntentService worker thread and saves it in the music
 * folder. onHandleIntent reads the "url" extra and initDownload runs the call synchronously;
 * downloadFile then streams the body to disk, broadcasting Download progress locally about once
 * per 100 ms and a final progress of 100. Any IOException broadcasts an "err" action instead. A
 * bound client gets the service through LocalBinder and can call stopDownload to cancel the call
 * in flight.
 */
package com.bravenex.bravenex.utility;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.models.Download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class DownloadService extends IntentService {

    public static final String DOWNLOADING_INTENT = "downloading_intent";
    /**
     * Holds the call in flight so stopDownload, called from a client thread, can cancel it.
     */
    private Call<ResponseBody> request;
    private String url;
    /**
     * Binder for clients in the same process; getService hands back the running service so they
     * can call stopDownload.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            // Return this instance so clients can call public methods
            return DownloadService.this;
        }
    }
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder, and all of them lead to this service.
        return new LocalBinder();
    }
    public DownloadService() {
        super("Download Service");
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        // The url is kept in a field because downloadFile takes the file name from it.
        url = intent.getExtras().getString("url", null);
        initDownload(url);
    }
    /**
     * Cancels the call, which may be in the middle of a read on the worker thread, then stops the
     * service.
     */
    public void stopDownload() {
        if (request != null) {
            if (!request.isCanceled()) {
                request.cancel();
            }
        }
        stopSelf();

    }

    private void initDownload(String downloadUrl) {
        request = APIService.getInstance().createService(APIService.Services.class).download(downloadUrl);
        try {
            // execute blocks the worker thread; a cancel from stopDownload makes this call or a
            // later read throw IOException, which ends in the "err" broadcast.
            Response<ResponseBody> response = request.execute();
            ResponseBody body = response.body();
            // An error status such as 404 has no body and is reported like a failed read.
            if (body == null) throw new IOException("HTTP " + response.code());
            downloadFile(body);
        } catch (IOException e) {
            // The "err" intent carries no extras.
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(new Intent("err"));
        }
    }

    private void downloadFile(ResponseBody body) throws IOException {
        int count;
        byte data[] = new byte[4096];
        long fileSize = body.contentLength();
        long total = 0;
        InputStream bis = new BufferedInputStream(body.byteStream(), 1024 * 8);

        // The name is the text after the last '/': ".../songs/track.mp3" gives "track.mp3". The
        // timestamp name is used only when split gives no parts, as for a url made only of
        // slashes.
        String[] url_parts=url.split("/");
        String name=Utils.getTimeStamp()+".mp3";
        if(url_parts.length>0){
            name=url_parts[url_parts.length-1];
        }

        File outputFile = new File(FilePathUtils.getMusicFolder(), name);
        // An existing file of the same name is overwritten.
        OutputStream output = new FileOutputStream(outputFile);

        // The streams are closed even when a read or write fails partway.
        try {
            long startTime = System.currentTimeMillis();
            int timeCount = 1; // progress is broadcast at most once per 100 ms
            while ((count = bis.read(data)) != -1) {
                total += count;
                //calculate the sizes in megabytes and the progress
                int totalFileSize=(int)(fileSize/ Math.pow(1024, 2));
                double current = Math.round(total / (Math.pow(1024, 2)));

                // For example, 2,621,440 of 5,242,880 bytes gives 50.
                int progress = fileSize > 0 ? (int) ((total * 100) / fileSize) : 0; // fileSize is -1 when the length is unknown

                long currentTime = System.currentTimeMillis() - startTime;


                //SEND an intent that will update an activity
                Download download = new Download();
                download.setTotalFileSize(totalFileSize);

                // Sends once the elapsed time passes the next 100 ms mark. timeCount moves up by
                // one per send, so a slow chunk that skips several marks still sends only once.
                if (currentTime > 100 * timeCount) {

                    download.setCurrentFileSize((int) current);
                    download.setProgress(progress);
                    sendNotification(download);
                    timeCount++;
                }

                output.write(data, 0, count);
            }
            // Progress 100 is broadcast before the flush and close, and this Download carries no
            // sizes.
            onDownloadComplete();
            output.flush();
        } finally {
            output.close();
            bis.close();
        }

    }

    private void sendNotification(Download download) {
        sendIntent(download);
    }

    private void sendIntent(Download download) {
        Intent intent = new Intent(DOWNLOADING_INTENT);
        intent.putExtra("download", download);
        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
    }

    private void onDownloadComplete() {
        Download download = new Download();
        download.setProgress(100);
        sendIntent(download);
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {

    }
}
