/*
 * Uploads either a file or an already opened file stream as an OkHttp request body, copying it to
 * the sink in 2048-byte chunks. For each chunk it posts a progress percentage to the main thread
 * through a Handler, so listener callbacks run on the UI thread. The total is read once from
 * contentLength before copying starts.
 */
package com.bravenex.bravenex.utility;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

    private File mFile;
    private FileInputStream mFileInputStream;
    private UploadCallbacks mListener;
    private MediaType type;

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);

        void onError();

        void onFinish();
    }

    public ProgressRequestBody(final File file, final MediaType type, final UploadCallbacks listener) {
        mFile = file;
        mListener = listener;
        this.type = type;
    }

    public ProgressRequestBody(final FileInputStream fileInputStream, MediaType type, final UploadCallbacks listener) {
        mFileInputStream = fileInputStream;
        mListener = listener;
        this.type = type;
    }

    @Override
    public MediaType contentType() {
        return type;
    }

    @Override
    public long contentLength() {
        // For a stream, the total is available(), the number of bytes readable without blocking.
        // An IOException gives 0.
        if (mFileInputStream != null) {
            try {
                return mFileInputStream.available();
            } catch (IOException ex) {
                ex.printStackTrace();
                return 0;
            }
        } else {
            return mFile.length();
        }
    }

    @Override
    public void writeTo(@NonNull final BufferedSink sink) throws IOException {
        long fileLength = contentLength();
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        FileInputStream in;
        // A file is opened anew on each write. A supplied stream is read from its current position
        // and closed in the finally block, so it serves one write only.
        if (mFile != null)
            in = new FileInputStream(mFile);
        else
            in = mFileInputStream;

        long uploaded = 0;

        try {
            int read;
            Handler handler = new Handler(Looper.getMainLooper());
            while ((read = in.read(buffer)) != -1) {

                // Each update carries the bytes sent before this chunk. For 4096 bytes read in two
                // 2048-byte chunks, it posts 0 and then 2048, shown as 0% and 50%.
                if (mListener != null)
                    handler.post(new ProgressUpdater(uploaded, fileLength));

                uploaded += read;
                sink.write(buffer, 0, read);
            }
        } finally {

            in.close();
        }
    }

    /**
     * Holds copies of the counters taken when the update is posted, so later increments in the
     * copy loop do not change an update that is still queued.
     */
    private class ProgressUpdater implements Runnable {
        private long mUploaded;
        private long mTotal;

        ProgressUpdater(long uploaded, long total) {
            mUploaded = uploaded;
            mTotal = total;
        }

        @Override
        public void run() {
            // A stream may report no length (available() gave 0 or threw); no percentage then.
            if (mListener != null && mTotal > 0)
                mListener.onProgressUpdate((int) (100 * mUploaded / mTotal));
        }
    }

}
