/*
 * Plays audio files from the app assets on request from web pages. Page scripts call playAudio as
 * a toggle: the first call starts the named asset, and the next call stops and releases it.
 * stopAudio is called by the hosting activities when they pause. It stops and releases the player
 * only while the flag says audio is playing.
 */
package galmenia.avd.com.galmenia.notfallhilfe;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;

import java.io.IOException;

import galmenia.avd.com.galmenia.utils.Logger;

public class AudioInterface {

    /**
     * The flag flips on every playAudio call (a start that fails sets it back), so a call while
     * playing stops the audio instead of starting another file.
     */
    private boolean playing = false;
    /**
     * A new player is made for each start and released on each stop, so it is never reused after
     * release.
     */
    private MediaPlayer mediaPlayer;

    Context context;

    AudioInterface(Context context) {
        this.context = context;
    }

    public void stopAudio() {
        if (playing) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                playing = !playing;
            }
        }
    }

    /**
     * The annotation makes this method callable from JavaScript in a WebView that registered this
     * object.
     */
    @JavascriptInterface
    public void playAudio(String uri) {

        if (!playing) {
            playing = !playing;

            Logger.logInfo("AudioInterface","Audiofile-String: " + uri);


            try {
                // The argument is a path inside the assets folder, not a URL.
                AssetFileDescriptor afd = context.getAssets().openFd(uri);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once the data source has been set from it.
                afd.close();
                // prepare blocks until the file is ready, so start follows directly.
                mediaPlayer.prepare();
                mediaPlayer.start();


            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                playing = false;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                playing = false;
            } catch (IOException e) {
                e.printStackTrace();
                playing = false;
            }

        } else {
            playing = !playing;
            mediaPlayer.stop();
            mediaPlayer.release();
        }

    }

}
