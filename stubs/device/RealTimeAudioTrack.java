/*
 * Stand-in for the TV's audio output under Robolectric. Robolectric's own AudioTrack counts every
 * written frame as played at once, so ExoPlayer could reach the end of a stream as soon as it is
 * loaded. This one plays the written frames at the track's sample rate on the looper's clock.
 * robolectric.properties registers it.
 */
package device;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedMs;
    private long lastTickMs;

    @Implementation
    @Override
    protected void play() {
        super.play();
        lastTickMs = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.elapsedRealtime();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - lastTickMs;
        lastTickMs = now;
        return (int) Math.min(super.getPlaybackHeadPosition(), playedMs * track.getSampleRate() / 1000);
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedMs = 0;
    }
}
