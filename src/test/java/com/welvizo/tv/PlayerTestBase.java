package com.welvizo.tv;

import androidx.media3.common.Player;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import provider.StreamServer;

/** Each test plays from its own stand-in stream server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    StreamServer server;

    /** Starts the server, then the screen. */
    TvHost start(int seconds, String extensions, String... extras) throws Exception {
        // Port 0 lets the system pick a free port.
        server = new StreamServer(0, seconds, extensions.split(","));
        return open(extras);
    }

    /** Opens the screen with the extras, in which "$" stands for the server's address. */
    TvHost open(String... extras) {
        // Only values, at odd indexes, are rewritten, and in the caller's array; every "$" is
        // replaced, including those inside episodesJson.
        for (int i = 1; i < extras.length; i += 2) extras[i] = extras[i].replace("$", "http://127.0.0.1:" + server.port());
        return new TvHost(extras);
    }

    /** The paths the server was asked for, with their queries. */
    List<String> paths() {
        // Each request line holds the path and query up to its first space.
        return server.requests.stream().map(r -> r.substring(0, r.indexOf(' '))).collect(Collectors.toList());
    }

    /** The same, each path once in the order first asked for: one entry a candidate URL. */
    List<String> candidates() {
        // distinct keeps the order in which each path was first seen.
        return paths().stream().distinct().collect(Collectors.toList());
    }

    static Player player(TvHost tv) {
        return tv.playerView().getPlayer();
    }

    @After public void stopServer() {
        // This is null when a test never called start.
        if (server != null) server.close();
    }
}
