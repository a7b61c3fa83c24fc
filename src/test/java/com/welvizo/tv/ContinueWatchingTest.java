/*
 * Checks the continue-watching record that PlayerActivity writes as JSON to shared preferences,
 * which TvHost.continueRecord reads back. Each test starts the local server with a stream length
 * and opens the screen with intent extras. It then advances the simulated looper and parses the
 * record for a movie, a series episode and a live channel.
 */
package com.welvizo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 8: the continue-watching record that the rest of the app reads. */
public class ContinueWatchingTest extends PlayerTestBase {

    /**
     * For a 30 s movie there is no record after 6 s of looper time. By 9.5 s there is one, holding
     * the extras, a position of at least 8 s and the server's 30 s length in milliseconds.
     */
    @Test public void movieIsStoredFromEightSecondsWatchedAtMostEveryTwoAndAHalfSeconds() throws Exception {
        TvHost tv = start(30, "mp4", "url", "$/movie/1.mp4", "title", "Big Film", "icon", "$/i.png", "refId", "42");
        tv.run(6000);
        assertNull(tv.continueRecord());
        tv.run(3500);
        JSONObject first = new JSONObject(tv.continueRecord());
        assertEquals("movie", first.getString("type"));
        assertEquals("Big Film", first.getString("name"));
        // The icon extra comes back with "$" already replaced by the server address in open.
        assertEquals("http://127.0.0.1:" + server.port() + "/i.png", first.getString("icon"));
        assertEquals("42", first.getString("refId"));
        assertEquals(30000, first.getLong("duration"));
        assertTrue(first.getLong("position") >= 8000);
        // The throttle counts real time.
        Thread.sleep(1500);
        // Each run step sleeps 2 ms per 50 ms of looper time, so this adds only about 80 ms of
        // real time. That makes roughly 1.6 s since the first write, still under the throttle, so
        // the stored position does not change.
        tv.run(2000);
        assertEquals(first.getLong("position"), new JSONObject(tv.continueRecord()).getLong("position"));
        // Another 1.1 s takes real time past 2.5 s. The looper has moved 2.6 s meanwhile, so the
        // new position is more than 2000 ms ahead.
        Thread.sleep(1100);
        tv.run(600);
        assertTrue(new JSONObject(tv.continueRecord()).getLong("position") > first.getLong("position") + 2000);
    }

    /**
     * The record's name is the episode name with " S01 E02" appended. With no series id, the key,
     * series id and refId come from that name lowercased, with its double space collapsed and its
     * S01E0x tag dropped.
     */
    @Test public void seriesWithoutIdIsKeyedByItsNormalisedNameWithItsEpisodes() throws Exception {
        TvHost tv = start(30, "mp4", "url", "$/s/2.mp4", "type", "series", "refId", "e2", "episodesJson",
            "[{\"id\":\"e1\",\"url\":\"$/s/1.mp4\",\"name\":\"Show  Name S01E01\",\"episode\":1},"
            + "{\"id\":\"e2\",\"url\":\"$/s/2.mp4\",\"name\":\"Show  Name S01E02\",\"season\":1,\"episode\":2}]");
        tv.run(9000);
        tv.background();
        JSONObject record = new JSONObject(tv.continueRecord());
        assertEquals("series", record.getString("type"));
        assertEquals("Show  Name S01E02 S01 E02", record.getString("name"));
        assertEquals("show name", record.getString("seriesKey"));
        assertEquals("show name", record.getString("seriesId"));
        assertEquals("show name", record.getString("refId"));
        assertEquals("e2", record.getString("episodeId"));
        assertEquals(2, record.getInt("episode"));
        assertEquals(2, new JSONArray(record.getString("episodesJson")).length());
    }

    @Test public void liveIsStoredAtPositionZeroEightSecondsAfterOpening() throws Exception {
        TvHost tv = start(30, "ts", "url", "$/live/1.ts", "type", "live", "title", "One");
        tv.run(3000);
        tv.background();
        // Three seconds of looper time are only about 120 ms of real time, so leaving for the
        // background stores nothing yet.
        assertNull(tv.continueRecord());
        tv.foreground();
        tv.run(3000);
        // Live counts real time since the player was opened.
        Thread.sleep(8000);
        tv.run(500);
        JSONObject record = new JSONObject(tv.continueRecord());
        assertEquals("live", record.getString("type"));
        assertEquals("One", record.getString("name"));
        assertEquals(0, record.getLong("position"));
    }
}
