package com.welvizo.tv;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens PlayerActivity as the rest of the app would, with the extras given as -D
 * properties, presses the keys of -Dkeys (KeyEvent names without KEYCODE_, one a second; PAUSE
 * and RESUME take the screen to the background and back) and prints the screen each second.
 * Not part of the test run: mvn test -Dtest=PlayerLauncher -Durl=... -Dkeys=... -Dseconds=...
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
    private static final String[] EXTRAS = {"url", "title", "icon", "subtitle", "type", "refId", "playlistId", "resumeMs", "episodesJson"};

    @Test public void launch() {
        String[] extras = new String[EXTRAS.length * 2];
        for (int i = 0; i < EXTRAS.length; i++) {
            extras[2 * i] = EXTRAS[i];
            extras[2 * i + 1] = System.getProperty(EXTRAS[i]);
        }
        String[] keys = System.getProperty("keys", "").isEmpty() ? new String[0] : System.getProperty("keys").split(",");
        int seconds = Integer.parseInt(System.getProperty("seconds", "20"));
        TvHost tv = new TvHost(extras);
        boolean inBackground = false;
        for (int second = 1; second <= seconds && !tv.activity.isFinishing(); second++) {
            if (second <= keys.length) {
                String key = keys[second - 1].trim();
                System.out.println("[key] " + key);
                if (key.equals("PAUSE")) tv.background();
                else if (key.equals("RESUME")) tv.foreground();
                else tv.key(KeyEvent.keyCodeFromString("KEYCODE_" + key));
                if (key.equals("PAUSE") || key.equals("RESUME")) inBackground = key.equals("PAUSE");
            }
            tv.run(1000);
            System.out.println("[screen " + second + "s] " + String.join(" | ", tv.texts()));
        }
        // A device takes a finished screen through the rest of its lifecycle.
        if (tv.activity.isFinishing()) {
            if (!inBackground) tv.background();
            tv.controller.destroy();
        }
        System.out.println("[continue] " + tv.continueRecord());
        System.out.println("[closed] " + tv.activity.isFinishing());
    }
}
