/*
 * Covers playing a stream from the local server, its subtitle track, resume points, leaving and
 * coming back, and a start with no URL. Each test checks the visible texts, the media player and
 * the server's request log.
 */
package com.welvizo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 1, 2, 9 and 10: play a stream, subtitles, leave and come back, bad start. */
public class PlaybackTest extends PlayerTestBase {

    /**
     * A 12 s movie shows its title, type, length and pause symbol, and is past 1.5 s after 3 s. By
     * 12.5 s, after its end, the screen is finishing.
     */
    @Test public void moviePlaysFromTheServerAndClosesAtItsEnd() throws Exception {
        TvHost tv = start(12, "mp4", "url", "$/movie/1.mp4", "title", "Big Film", "type", "movie");
        tv.run(3000);
        List<String> texts = tv.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Big Film", "VIDEO", "00:12", "Ⅱ")));
        assertTrue(player(tv).getCurrentPosition() > 1500);
        // Each log line is the path followed by the User-Agent and Referer the player sent: a
        // fixed agent and the server's root.
        assertEquals("/movie/1.mp4 UA=IPTVSmartersPlayer Referer=http://127.0.0.1:" + server.port() + "/", server.requests.get(0));
        assertFalse(tv.activity.isFinishing());
        tv.run(9500);
        assertTrue(tv.activity.isFinishing());
    }

    /**
     * A 20 s resume point is sought for catch-up, which shows REPLAY. A 3 s point is not above the
     * limit, so playback starts near 0, and live ignores the resume point.
     */
    @Test public void resumePointAboveThreeSecondsIsSoughtAndNeverForLive() throws Exception {
        TvHost tv = start(30, "mp4,ts", "url", "$/catchup/1.mp4", "type", "catchup", "resumeMs", "20000");
        tv.run(1000);
        assertTrue(tv.texts().contains("REPLAY"));
        assertTrue("" + player(tv).getCurrentPosition(), player(tv).getCurrentPosition() >= 20000);
        tv = open("url", "$/movie/1.mp4", "resumeMs", "3000");
        tv.run(1000);
        assertTrue("" + player(tv).getCurrentPosition(), player(tv).getCurrentPosition() < 3000);
        tv = open("url", "$/live/1.ts", "type", "live", "resumeMs", "20000");
        tv.run(1000);
        assertTrue("" + player(tv).getCurrentPosition(), player(tv).getCurrentPosition() < 3000);
    }

    /**
     * The subtitle is fetched with the same headers as the stream, and its track format follows
     * the extension. An upper-case .SRT gives SubRip, and .vtt followed by a query gives WebVTT.
     */
    @Test public void subtitleIsFetchedWithTheSameSourceAndSelectedAsItsFormat() throws Exception {
        TvHost tv = start(10, "mp4", "url", "$/movie/1.mp4", "subtitle", "$/subs/1.SRT");
        tv.run(1000);
        assertTrue(server.requests.toString(), server.requests.contains(
            "/subs/1.SRT UA=IPTVSmartersPlayer Referer=http://127.0.0.1:" + server.port() + "/"));
        assertEquals("application/x-subrip", selectedText(tv).codecs);
        tv = open("url", "$/movie/1.mp4", "subtitle", "$/subs/1.vtt?lang=en");
        tv.run(1000);
        assertEquals("text/vtt", selectedText(tv).codecs);
    }

    /**
     * Returns the first format of the first selected text group, and fails the test if no text
     * group is selected.
     */
    private static Format selectedText(TvHost tv) {
        for (Tracks.Group group : player(tv).getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT && group.isSelected()) return group.getTrackFormat(0);
        }
        throw new AssertionError("no text track selected: " + player(tv).getCurrentTracks().getGroups());
    }

    @Test public void leavingKeepsThePositionAndComingBackRebuildsThePlayerThere() throws Exception {
        TvHost tv = start(30, "mp4", "url", "$/movie/1.mp4");
        tv.run(12000);
        tv.background();
        // Only one request has been made while away, and the kept position is past 10 s.
        assertEquals(1, server.requests.size());
        long kept = new JSONObject(tv.continueRecord()).getLong("position");
        assertTrue(kept > 10000);
        tv.foreground();
        // Coming back rebuilds the player: a new request is made and playback continues at or
        // beyond the kept position.
        tv.run(1000);
        assertTrue(server.requests.size() > 1);
        assertTrue(player(tv).isPlaying() && player(tv).getCurrentPosition() >= kept);
        tv.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(tv.activity.isFinishing());
    }

    /**
     * With no url the error stays for between 2.1 and 2.3 s, and the server is never asked.
     */
    @Test public void missingUrlShowsAnErrorAndClosesLater() throws Exception {
        TvHost tv = start(10, "mp4");
        assertTrue(tv.texts().toString(), tv.texts().containsAll(Arrays.asList("MO PLAYER", "Stream URL missing")));
        tv.run(2100);
        assertFalse(tv.activity.isFinishing());
        tv.run(200);
        assertTrue(tv.activity.isFinishing());
        assertTrue(server.requests.isEmpty());
    }
}
