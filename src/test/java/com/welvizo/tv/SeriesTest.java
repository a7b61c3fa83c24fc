/*
 * Checks series playback with an episode list: the next-episode button, the episode panel,
 * automatic advance when an episode ends, and how entries without a URL or numbers are listed.
 * Episodes are 4 s long, so they end within a few seconds of looper time.
 */
package com.welvizo.tv;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 6: series. */
public class SeriesTest extends PlayerTestBase {
    /**
     * Three season 1 episodes share the name Show; open replaces "$" with the server address.
     */
    private static final String EPISODES = "[{\"id\":\"e1\",\"url\":\"$/s/1.mp4\",\"name\":\"Show\",\"season\":1,\"episode\":1},"
        + "{\"id\":\"e2\",\"url\":\"$/s/2.mp4\",\"name\":\"Show\",\"season\":1,\"episode\":2},"
        + "{\"id\":\"e3\",\"url\":\"$/s/3.mp4\",\"name\":\"Show\",\"season\":1,\"episode\":3}]";

    private TvHost startSeries(String json, String refId) throws Exception {
        return start(4, "mp4", "url", "$/s/2.mp4", "type", "series", "refId", refId, "title", "Show S01 E02", "episodesJson", json);
    }

    /**
     * From play/pause, Right and centre play E03. The episode button opens a panel listing all
     * three, labelled "Episode n" where no title is given. Up three times reaches E01, and centre
     * plays it and closes the panel, as Left also does later.
     */
    @Test public void nextButtonAndEpisodePanelSwitchEpisodes() throws Exception {
        TvHost tv = startSeries(EPISODES, "e2");
        assertTrue(tv.texts().contains("SERIES • S01 E02"));
        tv.key(KEYCODE_DPAD_RIGHT);
        tv.key(KEYCODE_DPAD_CENTER);
        assertTrue(tv.texts().toString(), tv.texts().containsAll(Arrays.asList("Show S01 E03", "SERIES • S01 E03")));
        // Right three times from play/pause reaches the episode button.
        for (int i = 0; i < 3; i++) tv.key(KEYCODE_DPAD_RIGHT);
        tv.key(KEYCODE_DPAD_CENTER);
        assertTrue(tv.texts().toString(), tv.texts().containsAll(Arrays.asList("EPISODES", "S01 E01  Episode 1", "S01 E03  Episode 3")));
        for (int i = 0; i < 3; i++) tv.key(KEYCODE_DPAD_UP);
        tv.key(KEYCODE_DPAD_CENTER);
        assertTrue(tv.texts().toString(), tv.texts().containsAll(Arrays.asList("Show S01 E01", "SERIES • S01 E01")));
        assertFalse(tv.texts().contains("EPISODES"));
        tv.run(500);
        // Each switch requested its episode once, in the order E02, E03, E01.
        assertEquals(Arrays.asList("/s/2.mp4", "/s/3.mp4", "/s/1.mp4"), candidates());
        for (int i = 0; i < 3; i++) tv.key(KEYCODE_DPAD_RIGHT);
        tv.key(KEYCODE_DPAD_CENTER);
        assertTrue(tv.texts().contains("EPISODES"));
        tv.key(KEYCODE_DPAD_LEFT);
        assertFalse(tv.texts().contains("EPISODES"));
    }

    /**
     * Starting at E02, its end starts E03, and the end of E03, the last entry, closes the screen
     * without asking for E01.
     */
    @Test public void theNextEpisodeStartsWhenOneEndsAndTheLastCloses() throws Exception {
        TvHost tv = startSeries(EPISODES, "e2");
        for (int i = 0; i < 40 && !candidates().contains("/s/3.mp4"); i++) tv.run(500);
        assertTrue(tv.texts().contains("Show S01 E03"));
        assertFalse(tv.activity.isFinishing());
        for (int i = 0; i < 40 && !tv.activity.isFinishing(); i++) tv.run(500);
        assertTrue(tv.activity.isFinishing());
        assertEquals(Arrays.asList("/s/2.mp4", "/s/3.mp4"), candidates());
    }

    /**
     * Focus starts on play/pause, so the first centre press pauses and no other episode is
     * requested.
     */
    @Test public void firstCentrePressPausesInsteadOfPlayingThePreviousEpisode() throws Exception {
        TvHost tv = startSeries(EPISODES, "e2");
        tv.run(1000);
        tv.key(KEYCODE_DPAD_CENTER);
        assertFalse(player(tv).isPlaying());
        assertTrue(tv.texts().contains("SERIES • S01 E02"));
        assertEquals(Arrays.asList("/s/2.mp4"), candidates());
    }

    /**
     * Entry a has an empty url and is dropped. Entry b, with season 0 and no episode, is listed as
     * S01 E02 "Episode 1", while c keeps its own season, episode and title.
     */
    @Test public void episodeListDropsEntriesWithoutUrlAndFallsBackToTheFirst() throws Exception {
        String json = "[{\"id\":\"a\",\"url\":\"\",\"name\":\"Show\"},"
            + "{\"id\":\"b\",\"url\":\"$/s/b.mp4\",\"name\":\"Show\",\"season\":0},"
            + "{\"id\":\"c\",\"url\":\"$/s/c.mp4\",\"name\":\"Show\",\"season\":2,\"episode\":5,\"title\":\"Finale\"}]";
        TvHost tv = startSeries(json, "c");
        assertTrue(tv.texts().contains("SERIES • S02 E05"));
        for (int i = 0; i < 3; i++) tv.key(KEYCODE_DPAD_RIGHT);
        tv.key(KEYCODE_DPAD_CENTER);
        assertTrue(tv.texts().toString(), tv.texts().containsAll(Arrays.asList("S01 E02  Episode 1", "S02 E05  Finale")));
        // The header and two rows: the entry with no url is not listed.
        assertEquals(2, tv.texts().indexOf("S02 E05  Finale") - tv.texts().indexOf("EPISODES"));
        // A refId that matches no entry falls back to the first listed entry, b.
        tv = open("url", "$/s/b.mp4", "type", "series", "refId", "none", "episodesJson", json);
        assertTrue(tv.texts().contains("SERIES • S01 E02"));
    }
}
