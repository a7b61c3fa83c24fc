package com.welvizo.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, as the rest of the app and a TV would play it: starts the real PlayerActivity
 * with an Intent, sends remote keys, takes it to the background and back, and runs the main looper.
 */
final class TvHost {
    final ActivityController<PlayerActivity> controller;
    final PlayerActivity activity;

    /** Extras as name, value pairs. */
    TvHost(String... extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A trailing name without a value is dropped.
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // setup() drives the screen through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Runs the main looper for ms of simulated time, giving the player's loader threads a moment each step. */
    void run(long ms) {
        // The run advances in 50 ms steps, rounding up, so run(2100) is 42 steps; it stops once
        // the screen is destroyed.
        for (long t = 0; t < ms && !activity.isDestroyed(); t += 50) {
            try {
                // Each step also lets about 2 ms of real time pass, which counts toward the
                // throttles that measure real time.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A remote key, down then up. A device keeps getCurrentFocus() in step with the focused view. */
    void key(int code) {
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 0));
        // Down may have moved focus, so the focus is read again before up.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        // idle() runs pending tasks without advancing the clock, so a key press takes no simulated
        // time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void background() {
        controller.pause().stop();
    }

    void foreground() {
        controller.restart().resume();
    }

    /** The texts a viewer sees: shown TextViews on a layer that is not faded out. */
    List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or fully transparent view hides its whole subtree; a partly faded one still
        // counts.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The PlayerView that PlayerActivity puts under its overlay. */
    PlayerView playerView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This relies on the layout: the PlayerView is the first child of the content's first
        // child, and the cast fails if that changes.
        return (PlayerView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    String continueRecord() {
        // The file and key names must match those the screen writes.
        return activity.getSharedPreferences("welvizo_native_continue", Context.MODE_PRIVATE).getString("pending_continue_item", null);
    }
}
