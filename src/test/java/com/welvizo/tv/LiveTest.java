/*
 * Checks a live channel: the overlay shows only the title and LIVE, seek keys do nothing, and
 * centre opens a channel list that switches streams.
 */
package com.welvizo.tv;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 7: live TV. */
public class LiveTest extends PlayerTestBase {

    /**
     * Down and centre in the list load /live/2.ts and close it. Reopened with Up, the list stays
     * open while keys arrive and closes 6 s after the last one: it is still shown at 6000 ms and
     * gone by 6600 ms.
     */
    @Test public void channelListOpensMovesAndSwitchesChannelAndClosesItself() throws Exception {
        TvHost tv = start(30, "ts", "url", "$/live/1.ts", "type", "live", "refId", "c1", "title", "One",
            "episodesJson", "[{\"id\":\"c1\",\"url\":\"$/live/1.ts\",\"title\":\"One\"},{\"id\":\"c2\",\"url\":\"$/live/2.ts\",\"name\":\"Two\"}]");
        tv.run(1000);
        assertEquals(Arrays.asList("One", "LIVE"), tv.texts());
        tv.key(KEYCODE_MEDIA_FAST_FORWARD);
        assertFalse(tv.texts().contains("+10s"));
        tv.key(KEYCODE_DPAD_CENTER);
        // The second entry is listed as "Channel 2", while after switching its name, Two, is the
        // title.
        assertTrue(tv.texts().toString(), tv.texts().containsAll(Arrays.asList("SENDER", "One", "Channel 2")));
        tv.key(KEYCODE_DPAD_DOWN);
        tv.key(KEYCODE_DPAD_CENTER);
        assertFalse(tv.texts().contains("SENDER"));
        assertTrue(tv.texts().toString(), tv.texts().containsAll(Arrays.asList("Two", "LIVE")));
        tv.run(500);
        assertEquals(Arrays.asList("/live/1.ts", "/live/2.ts"), candidates());

        tv.key(KEYCODE_DPAD_UP);
        tv.run(6000);
        assertTrue(tv.texts().contains("SENDER"));
        tv.key(KEYCODE_DPAD_DOWN);
        tv.run(6000);
        assertTrue(tv.texts().contains("SENDER"));
        tv.run(600);
        assertFalse(tv.texts().contains("SENDER"));
    }
}
