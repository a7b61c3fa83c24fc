/*
 * Checks what the player does when a stream URL fails or stalls: which sibling URLs it tries, how
 * long it waits between rebuilds, when it gives up, and that a stalled load forces a rebuild.
 * Requests are read through candidates, which lists each path once in the order first asked.
 */
package com.welvizo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Job 3: fall back and reconnect. */
public class FallbackTest extends PlayerTestBase {

    /**
     * Only mp4 is served, so the m3u8 and ts requests get 404 and the third candidate plays, each
     * one keeping the ?x=1 query. The loops allow up to 120 s and then 20 s of looper time.
     */
    @Test public void movieFallsBackToTheNextCandidateKeepingTheQuery() throws Exception {
        TvHost tv = start(20, "mp4", "url", "$/movie/7.m3u8?x=1", "title", "Night Train");
        for (int i = 0; i < 240 && !candidates().contains("/movie/7.mp4?x=1"); i++) tv.run(500);
        for (int i = 0; i < 40 && !player(tv).isPlaying(); i++) tv.run(500);
        assertEquals(Arrays.asList("/movie/7.m3u8?x=1", "/movie/7.ts?x=1", "/movie/7.mp4?x=1"), candidates());
        assertTrue(player(tv).isPlaying());
        assertFalse(tv.activity.isFinishing());
    }

    /**
     * A live .ts URL falls back only to .m3u8, and neither is served. The error stays on screen
     * for between 2.1 and 2.3 s before the screen closes, and a URL with no extension is tried
     * alone.
     */
    @Test public void liveTriesOnlyTsAndHlsAndAUrlWithNoExtensionOnlyItselfThenTheScreenCloses() throws Exception {
        TvHost tv = start(20, "mp4", "url", "$/live/5.ts", "type", "live");
        runUntilError(tv);
        assertEquals(Arrays.asList("/live/5.ts", "/live/5.m3u8"), candidates());
        tv.run(2100);
        assertFalse(tv.activity.isFinishing());
        tv.run(200);
        assertTrue(tv.activity.isFinishing());

        // Cleared so that candidates lists only the second screen's requests.
        server.requests.clear();
        tv = open("url", "$/movie/stream");
        runUntilError(tv);
        assertEquals(Arrays.asList("/movie/stream"), candidates());
    }

    private static void runUntilError(TvHost tv) {
        for (int i = 0; i < 2000 && !tv.texts().contains("Video could not be played"); i++) tv.run(100);
        assertTrue(tv.texts().contains("Video could not be played"));
    }

    /**
     * Only mkv is served, so a.mp4 keeps failing. The test expects gaps of 3, 6, 10 and 10 s
     * between request bursts, each up to 1.5 s late, and the last request goes to a.mkv.
     */
    @Test public void eachCandidateIsRebuiltThreeTimesAfterThreeSixAndTenSeconds() throws Exception {
        TvHost tv = start(20, "mkv", "url", "$/v/a.mp4");
        // The simulated time of each request; a pause over 2.5 s starts a new attempt, since the
        // player's own retries of a 404 come faster.
        List<Long> times = new ArrayList<>();
        for (long t = 0; t < 60_000 && !candidates().contains("/v/a.mkv"); t += 100) {
            tv.run(100);
            while (times.size() < server.requests.size()) times.add(t);
        }
        List<Long> pauses = new ArrayList<>();
        // Requests at 0, 100 and 3100 ms give one pause of 3000 ms; the 100 ms gap is not counted.
        for (int i = 1; i < times.size(); i++) if (times.get(i) - times.get(i - 1) > 2500) pauses.add(times.get(i) - times.get(i - 1));
        assertEquals(times.toString(), 4, pauses.size());
        long[] delays = {3000, 6000, 10000, 10000};
        for (int i = 0; i < 4; i++) {
            assertTrue(pauses.toString(), pauses.get(i) >= delays[i] && pauses.get(i) <= delays[i] + 1500);
        }
        assertEquals("/v/a.mkv", paths().get(paths().size() - 1));
    }

    /**
     * The handler sends a length of a million bytes and then sleeps, so the load never progresses.
     * There is one request at 17.5 s and a second by 18.5 s.
     */
    @Test public void eighteenSecondsOfBufferingForceARebuild() throws Exception {
        HttpServer stalling = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger asked = new AtomicInteger();
        stalling.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        // Answers with a length and then sends nothing.
        stalling.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(200, 1_000_000);
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException ignored) {
            }
        });
        stalling.start();
        try {
            TvHost tv = new TvHost("url", "http://127.0.0.1:" + stalling.getAddress().getPort() + "/movie/1.mp4");
            tv.run(17500);
            assertEquals(1, asked.get());
            tv.run(1000);
            assertEquals(2, asked.get());
        } finally {
            stalling.stop(0);
        }
    }
}
