package com.bravenex.bravenex.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.bravenex.bravenex.api.ServicePath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class Utils {

    private static long lastTimeStamp;

    private Utils() {
    }

    /**
     * The last argument is the Toast duration.
     */
    public static void showMessage(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * Reads the stream to its end as UTF-8. A read error ends the text where it happened.
     */
    public static String convertByteStreamToString(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int count;
            while ((count = inputStream.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            return out.toString("UTF-8");
        } catch (IOException e) {
            return out.toString();
        }
    }

    /**
     * Milliseconds since the epoch, raised past the previous value when two calls fall in the same
     * millisecond, so each call gives a distinct id.
     */
    public static synchronized String getTimeStamp() {
        lastTimeStamp = Math.max(lastTimeStamp + 1, System.currentTimeMillis());
        return String.valueOf(lastTimeStamp);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * For example, 75 gives "01:15" and 3725 gives "1:02:05".
     */
    public static String secondsToTimer(long seconds) {
        long hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static void showShareDialog(Context context, String postId) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, ServicePath.Base_Share_Url + Uri.encode(postId));
        context.startActivity(Intent.createChooser(sharingIntent, "Share"));
    }
}
