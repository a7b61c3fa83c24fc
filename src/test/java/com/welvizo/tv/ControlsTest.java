/*
 * Drives the transport controls with remote keys and checks the player position, the visible
 * labels and the PlayerView's resize mode. Seeks are read directly from the media player. Whether
 * the overlay shows comes from TvHost.texts, which skips hidden and fully faded views.
 */
package com.welvizo.tv;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
import static android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
import static android.view.KeyEvent.KEYCODE_MEDIA_REWIND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 4 and 5: transport controls and aspect ratio. */
public class ControlsTest extends PlayerTestBase {

    /**
     * One tour of the overlay: fast forward jumps 10 s and shows a badge, and centre on play/pause
     * pauses while the play/pause key resumes. Rewind goes back 10 s, Up shows the 60 s seek step,
     * and after Down the overlay fades out.
     */
    @Test public void remoteSeeksPausesMovesFocusAndTheOverlayFades() throws Exception {
        TvHost tv = start(40, "mp4", "url", "$/movie/1.mp4");
        tv.run(2000);
        long before = player(tv).getCurrentPosition();
        tv.key(KEYCODE_MEDIA_FAST_FORWARD);
        assertTrue(tv.texts().contains("+10s"));
        // The 200 ms tolerance covers playback that runs between reading the position and handling
        // the key.
        assertEquals(before + 10_000, player(tv).getCurrentPosition(), 200);
        tv.run(1000);
        tv.key(KEYCODE_DPAD_CENTER);
        assertFalse(player(tv).isPlaying());
        assertTrue(tv.texts().toString(), tv.texts().containsAll(Arrays.asList("Ⅱ", "▶")));
        tv.key(KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player(tv).isPlaying());
        // Left twice from play/pause stops at the first button, rewind.
        tv.key(KEYCODE_DPAD_LEFT);
        tv.key(KEYCODE_DPAD_LEFT);
        before = player(tv).getCurrentPosition();
        tv.key(KEYCODE_DPAD_CENTER);
        assertTrue(tv.texts().contains("-10s"));
        assertEquals(before - 10_000, player(tv).getCurrentPosition(), 200);
        tv.run(1000);
        // Play/pause pauses even with focus on rewind.
        before = player(tv).getCurrentPosition();
        // The play/pause key toggles playback rather than pressing the focused rewind button, so
        // the position does not jump back.
        tv.key(KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player(tv).isPlaying());
        assertEquals(before, player(tv).getCurrentPosition(), 200);
        tv.key(KEYCODE_MEDIA_PLAY_PAUSE);
        tv.key(KEYCODE_DPAD_UP);
        assertTrue(tv.texts().contains("SEEK 60s"));
        tv.key(KEYCODE_DPAD_DOWN);
        // Four seconds after the last key the texts are still there. By 4.4 s every view is hidden
        // or at zero alpha.
        tv.run(4000);
        assertFalse(tv.texts().isEmpty());
        tv.run(400);
        assertTrue(tv.texts().toString(), tv.texts().isEmpty());
    }

    /**
     * At 2 s a 10 s rewind clamps to 0. With the 60 s step, the jump from 0 clamps to 29 000, one
     * second short of the 30 s end, and half a second later the screen is still open.
     */
    @Test public void seekingStopsAtZeroAndOneSecondBeforeTheEnd() throws Exception {
        TvHost tv = start(30, "mp4", "url", "$/movie/1.mp4");
        tv.run(2000);
        tv.key(KEYCODE_MEDIA_REWIND);
        assertTrue(tv.texts().contains("-10s"));
        assertEquals(0, player(tv).getCurrentPosition(), 100);
        tv.key(KEYCODE_DPAD_UP);
        tv.key(KEYCODE_DPAD_RIGHT);
        assertTrue(tv.texts().contains("+60s"));
        assertEquals(29_000, player(tv).getCurrentPosition(), 100);
        tv.run(500);
        assertFalse(tv.activity.isFinishing());
    }

    /**
     * On its own, the first badge would vanish at 700 ms. The second badge, shown at 500 ms, is
     * still visible at 1000 ms and gone by 1250 ms, so its 700 ms count from its own press.
     */
    @Test public void aNewerBadgeKeepsItsFull700Ms() throws Exception {
        TvHost tv = start(30, "mp4", "url", "$/movie/1.mp4");
        tv.run(2000);
        tv.key(KEYCODE_MEDIA_FAST_FORWARD);
        tv.run(500);
        tv.key(KEYCODE_MEDIA_FAST_FORWARD);
        tv.run(500);
        assertTrue(tv.texts().contains("+10s"));
        tv.run(250);
        assertFalse(tv.texts().contains("+10s"));
    }

    /**
     * Right twice reaches the ratio button, and each centre press steps FIT, FILL, 16:9, FULL,
     * each with its own resize mode. The last choice is stored as "stretch", and a new screen
     * starts on FULL and wraps back to FIT.
     */
    @Test public void ratioButtonCyclesStoresAndIsRestoredOnTheNextStart() throws Exception {
        TvHost tv = start(30, "mp4", "url", "$/movie/1.mp4");
        tv.run(1000);
        assertTrue(tv.texts().contains("FIT"));
        tv.key(KEYCODE_DPAD_RIGHT);
        tv.key(KEYCODE_DPAD_RIGHT);
        String[] labels = {"FILL", "16:9", "FULL"};
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL};
        for (int i = 0; i < 3; i++) {
            tv.key(KEYCODE_DPAD_CENTER);
            assertTrue(tv.texts().toString(), tv.texts().contains(labels[i]));
            assertEquals(modes[i], tv.playerView().getResizeMode());
        }
        assertEquals("stretch", tv.activity.getSharedPreferences("welvizo_player_prefs", Context.MODE_PRIVATE).getString("player_ratio_mode", null));
        // open reuses the running server; start is not called again.
        tv = open("url", "$/movie/1.mp4");
        assertTrue(tv.texts().contains("FULL"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, tv.playerView().getResizeMode());
        tv.key(KEYCODE_DPAD_RIGHT);
        tv.key(KEYCODE_DPAD_RIGHT);
        tv.key(KEYCODE_DPAD_CENTER);
        assertTrue(tv.texts().contains("FIT"));
    }
}
