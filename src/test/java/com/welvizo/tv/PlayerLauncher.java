package com.welvizo.tv;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens PlayerActivity as the rest of the app would, with the extras given as -D
 * properties, presses the keys of -Dkeys (KeyEvent names without KEYCODE_, one each -DstepMs,
 * default 1000, an empty entry none; PAUSE and RESUME take the screen to the background and back)
 * and prints the screen after each step, for -Dseconds.
 * Not part of the test run: mvn test -Dtest=PlayerLauncher -Durl=... -Dkeys=... -Dseconds=...
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
    private static final String[] EXTRAS = {"url", "title", "icon", "subtitle", "type", "refId", "playlistId", "resumeMs", "episodesJson"};

    @Test public void launch() {
        String[] extras = new String[EXTRAS.length * 2];
        for (int i = 0; i < EXTRAS.length; i++) {
            extras[2 * i] = EXTRAS[i];
            // An unset property gives null, which is passed on as the value.
            extras[2 * i + 1] = System.getProperty(EXTRAS[i]);
        }
        String[] keys = System.getProperty("keys", "").isEmpty() ? new String[0] : System.getProperty("keys").split(",");
        int seconds = Integer.parseInt(System.getProperty("seconds", "20"));
        int stepMs = Integer.parseInt(System.getProperty("stepMs", "1000"));
        TvHost tv = new TvHost(extras);
        boolean inBackground = false;
        // With the defaults this is 20 steps of 1 s; it stops early once the screen is finishing.
        for (int step = 1; step * (long) stepMs <= seconds * 1000L && !tv.activity.isFinishing(); step++) {
            // Keys beyond the last step are never pressed; steps beyond the last key press
            // nothing.
            String key = step <= keys.length ? keys[step - 1].trim() : "";
            if (!key.isEmpty()) {
                System.out.println("[key] " + key);
                if (key.equals("PAUSE")) {
                    tv.background();
                    inBackground = true;
                } else if (key.equals("RESUME")) {
                    tv.foreground();
                    inBackground = false;
                } else {
                    // An unknown name gives KEYCODE_UNKNOWN.
                    tv.key(KeyEvent.keyCodeFromString("KEYCODE_" + key));
                }
            }
            tv.run(stepMs);
            // Step 3 at 500 ms prints 1.5s.
            System.out.println("[screen " + step * stepMs / 1000.0 + "s] " + String.join(" | ", tv.texts()));
        }
        // A device takes a finished screen through the rest of its lifecycle.
        if (tv.activity.isFinishing()) {
            // This is skipped when PAUSE has already stopped the screen.
            if (!inBackground) tv.background();
            tv.controller.destroy();
        }
        System.out.println("[continue] " + tv.continueRecord());
        System.out.println("[closed] " + tv.activity.isFinishing());
    }
}
