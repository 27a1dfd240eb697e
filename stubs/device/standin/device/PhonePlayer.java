// Stand-in for the phone's media player: Robolectric's MediaPlayer, told the length of what it is handed (fetched with
// the app's headers, or a file) as the phone's decoder finds it: an MP3 by its frames, an MP4 by its movie header.
package standin.device;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import standin.server.StubServer;

import static org.robolectric.shadows.util.DataSource.toDataSource;

@Implements(MediaPlayer.class)
public class PhonePlayer extends ShadowMediaPlayer {
    /** The player that was last handed something to play, and what: "<path or URL> <headers> <length> ms". */
    static PhonePlayer last;
    public static String played;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        addMediaInfo(toDataSource(path), new MediaInfo(millis(path, Map.of()), 0));
        super.setDataSource(path);
        last = this;
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        addMediaInfo(toDataSource(context, uri, headers), new MediaInfo(millis(uri.toString(), headers), 0));
        super.setDataSource(context, uri, headers);
        last = this;
    }

    /** Milliseconds of media in what the path or URL gives, noted in played and printed. */
    private static int millis(String path, Map<String, String> headers) throws IOException {
        byte[] b;
        if (path.startsWith("http")) {
            URLConnection c = new URL(path).openConnection();
            headers.forEach(c::setRequestProperty);
            try (InputStream in = c.getInputStream()) {
                b = in.readAllBytes();
            }
        } else b = Files.readAllBytes(Paths.get(path));
        int movie = new String(b, StandardCharsets.ISO_8859_1).indexOf("mvhd"), ms;
        if (movie > 0) ms = (int) (ByteBuffer.wrap(b).getInt(movie + 20) * 1000L / ByteBuffer.wrap(b).getInt(movie + 16));
        else if (StubServer.mp3Info(b)[2] != null) ms = (int) (Double.parseDouble(StubServer.mp3Info(b)[2]) * 1000);
        else throw new IOException("Cannot play " + path);
        played = path + " " + headers + " " + ms + " ms";
        System.out.println("  player: " + played);
        return ms;
    }

    /** Milliseconds left of the playing media, 0 when nothing plays. */
    static int left() {
        return last != null && last.isReallyPlaying() ? last.getDuration() - last.getCurrentPosition() : 0;
    }
}
