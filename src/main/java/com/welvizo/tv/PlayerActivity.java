/*
 * Plays one video or live stream full screen on a remote-driven TV screen, using the URL, title,
 * type, resume point and optional episode or channel list passed in the launching intent. The view
 * tree is built in code: a player surface, a fading control overlay, a side list of episodes or
 * channels, and an error layer on top. Playback walks a list of candidate URLs; player errors and
 * long buffering lead to delayed retries of the same candidate, then to the next candidate, and to
 * an error screen and finish when none are left. One main-thread handler drives the 500 ms
 * progress loop, overlay and badge hiding, the buffering watchdog and reconnect timers, and
 * releasePlayer clears them all. The progress loop and the lifecycle callbacks write a
 * continue-watching JSON record to shared preferences, and dispatchKeyEvent maps D-pad and media
 * keys to seeking, button focus and list navigation, with different controls for live, series and
 * other types.
 */
package com.welvizo.tv;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends Activity {
    private static final String PLAYER_PREFS = "welvizo_player_prefs";
    private static final String CONTINUE_PREFS = "welvizo_native_continue";
    private static final String CONTINUE_PENDING_KEY = "pending_continue_item";
    private static final String PREF_RATIO_MODE = "player_ratio_mode";
    /**
     * The array order is the cycle order used by cyclePlayerRatioMode, and currentRatioMode also
     * uses it as the set of accepted stored values. applyPlayerRatioMode has no separate branch
     * for 16_9, so that mode resizes like fit and only the button label differs.
     */
    private static final String[] RATIO_MODES = new String[]{"fit", "fill", "16_9", "stretch"};
    private static final int CYAN = Color.rgb(0, 253, 248);
    private static final int MAGENTA = Color.rgb(255, 0, 255);
    private static final int YELLOW = Color.rgb(255, 204, 0);

    private ExoPlayer player;
    private PlayerView playerView;
    private FrameLayout overlay;
    private ScrollView episodesPanel;
    private LinearLayout episodesList;
    private TextView titleView;
    private TextView typeView;
    private TextView centerBadge;
    private TextView timeCurrent;
    private TextView timeDuration;
    private ProgressBar progressBar;
    private TextView errorView;
    private LinearLayout buttonRow;
    private TextView rewindButton;
    private TextView prevEpisodeButton;
    private TextView playPauseButton;
    private TextView nextEpisodeButton;
    private TextView forwardButton;
    private TextView episodesButton;
    private TextView ratioButton;

    /**
     * True while the progress bar is in seek mode. Left and right then seek 60 s instead of moving
     * between buttons, and autoHideOverlay schedules no hide.
     */
    private boolean progressFocused = false;
    /**
     * Indexes the list returned by playerButtons(), not the children of buttonRow. That list
     * changes with the mode, so focusButton and activateFocusedButton clamp the index before using
     * it.
     */
    private int focusedButtonIndex = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms. playCandidate removes any pending copy before posting a new
     * one, so only one loop runs, and releasePlayer stops it.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            updateProgress();
            handler.postDelayed(this, 500);
        }
    };
    /**
     * The conditions are checked again when the 4.2 s delay ends, because playback, seek mode or
     * the panel may have changed meanwhile. The overlay is hidden through alpha only, so its views
     * keep their layout and focus.
     */
    private final Runnable hideOverlayRunnable = () -> {
        if (overlay != null && player != null && player.isPlaying() && !progressFocused && !isEpisodesPanelOpen()) {
            overlay.setAlpha(0.0f);
        }
    };
    /**
     * Closes the live channel list 6.5 s after it was opened or after the last up/down move in it.
     * scheduleLiveChannelsAutoHide restarts this timer.
     */
    private final Runnable hideLiveChannelsRunnable = () -> {
        if (isLiveMode() && isEpisodesPanelOpen()) hideEpisodesPanel();
    };
    /**
     * Posted 18 s after each entry into buffering and removed when the player becomes ready. If
     * the player is still buffering at that point, the stream counts as stalled and goes straight
     * to recoverCurrentStream, skipping the reconnect delay.
     */
    private final Runnable bufferingWatchdog = () -> {
        if (player != null && player.getPlaybackState() == Player.STATE_BUFFERING) {
            recoverCurrentStream("buffering");
        }
    };

    private String streamUrl = "";
    private String subtitleUrl = "";
    private String playerType = "";
    private String currentRefId = "";
    private String currentTitle = "";
    private String currentIcon = "";
    private String currentPlaylistId = "";
    /**
     * Filled by buildStreamCandidates with the original URL first. currentCandidateIndex points at
     * the entry being played, and playCandidate copies that entry into streamUrl.
     */
    private List<String> streamCandidates = new ArrayList<>();
    private int currentCandidateIndex = 0;
    /**
     * Number of retries of the current candidate. It is reset to 0 when the player reaches READY,
     * in startPlayer, and when tryNextCandidate moves on.
     */
    private int reconnectAttempt = 0;
    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    /**
     * Position the next built player seeks to before prepare. It is used only when above 3000 ms
     * and not live, is refreshed by rememberResumePoint, and is reset to 0 when another episode or
     * channel is picked.
     */
    private long pendingResumeMs = 0L;
    /**
     * Wall-clock start of the current stream. saveNativeContinue uses it for the live watched
     * time, and startPlayer resets it, so a channel switch restarts that count.
     */
    private long playbackOpenedAt = 0L;
    private long lastContinueSaveAt = 0L;
    /**
     * Holds at most one pending reconnect. clearReconnectRunnable removes it from the handler
     * before any new retry path runs.
     */
    private Runnable reconnectRunnable = null;
    /**
     * Delay chosen by attempt number: attempt 0 waits 3000 ms, attempt 1 waits 6000 ms, and
     * attempt 2 or later waits 10000 ms because the index is clamped to the last slot.
     */
    private final long[] reconnectDelaysMs = new long[]{3000L, 6000L, 10000L};
    private final List<Episode> episodes = new ArrayList<>();
    /**
     * -1 only while the list is empty. Its panel row is child index + 1 of episodesList, because
     * child 0 is the panel heading.
     */
    private int currentEpisodeIndex = -1;
    /**
     * Set in onPause from whether playback was running or about to run, so onResume restarts
     * playback only in that case or when the player is idle.
     */
    private boolean resumeRequested = true;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUi();

        // Every extra is passed through safe, so later code can call isEmpty and trim without null
        // checks.
        streamUrl = safe(getIntent().getStringExtra("url"));
        currentTitle = safe(getIntent().getStringExtra("title"));
        currentIcon = safe(getIntent().getStringExtra("icon"));
        subtitleUrl = safe(getIntent().getStringExtra("subtitle"));
        playerType = safe(getIntent().getStringExtra("type"));
        currentRefId = safe(getIntent().getStringExtra("refId"));
        currentPlaylistId = safe(getIntent().getStringExtra("playlistId"));
        pendingResumeMs = parseLongSafe(getIntent().getStringExtra("resumeMs"));
        playbackOpenedAt = System.currentTimeMillis();
        // Episodes must be loaded before any view is built, because isSeriesMode, the button
        // layout, the panel rows and defaultButtonIndex all depend on the list.
        loadEpisodes(getIntent().getStringExtra("episodesJson"));
        focusedButtonIndex = defaultButtonIndex();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);
        // No player exists yet, so this only sets the saved resize mode on the view. playCandidate
        // applies it again after attaching each new player.
        applyPlayerRatioMode();
        root.addView(playerView, matchParent());

        overlay = buildOverlay(currentTitle);
        root.addView(overlay, matchParent());

        episodesPanel = buildEpisodesPanel();
        root.addView(episodesPanel, episodesPanelParams());

        // Added last so that, when visible, the error text covers the player, the overlay and the
        // panel.
        errorView = buildErrorView();
        root.addView(errorView, matchParent());

        setContentView(root);
        startPlayer(streamUrl, subtitleUrl);
        showOverlay();
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }
    /**
     * Trims before parsing: " 125000 " gives 125000, while null, blank or non-numeric text such as
     * "abc" gives 0.
     */
    private long parseLongSafe(String value) {
        try { return value == null || value.trim().isEmpty() ? 0L : Long.parseLong(value.trim()); }
        catch (Exception ignored) { return 0L; }
    }

    /**
     * Removes one trailing episode marker, case-insensitive, then collapses runs of spaces and
     * lowercases the result. For example, "My  Show S02 E05" loses " S02 E05", becomes "My Show",
     * and returns "my show"; a marker that is not at the end is kept.
     */
    private String normalizeSeriesKey(String value) {
        return safe(value)
            .replaceAll("(?i)\\s+(S\\d+\\s*E\\d+|S\\d+E\\d+|Episode\\s*\\d+|Folge\\s*\\d+)\\s*$", "")
            .replaceAll("\\s{2,}", " ")
            .trim()
            .toLowerCase(Locale.US);
    }

    /**
     * In live mode the time row and button row are never added, leaving only the title block and
     * the center badge. The buttons are still created in every mode because the player listener,
     * playerButtons and the click paths refer to them.
     */
    private FrameLayout buildOverlay(String title) {
        FrameLayout box = new FrameLayout(this);
        box.setPadding(dp(44), dp(34), dp(44), dp(42));
        // Dark at the top, light in the middle and darkest at the bottom, so the title and
        // controls stay readable over the video.
        box.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
            0xAA000000,
            0x33000000,
            0xEE000000
        }));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setGravity(Gravity.START);
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        titleView = new TextView(this);
        titleView.setText(title == null || title.isEmpty() ? "MO PLAYER" : title);
        titleView.setTextColor(CYAN);
        titleView.setTextSize(30);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        titleView.setShadowLayer(10, 0, 4, Color.BLACK);
        top.addView(titleView);

        typeView = new TextView(this);
        typeView.setText(typeLabel(playerType));
        typeView.setTextColor(0xCCFFFFFF);
        typeView.setTextSize(15);
        typeView.setTypeface(Typeface.DEFAULT_BOLD);
        typeView.setPadding(0, dp(6), 0, 0);
        top.addView(typeView);
        box.addView(top, topLp);

        centerBadge = new TextView(this);
        centerBadge.setTextColor(Color.WHITE);
        centerBadge.setTextSize(34);
        centerBadge.setGravity(Gravity.CENTER);
        centerBadge.setTypeface(Typeface.DEFAULT_BOLD);
        centerBadge.setVisibility(View.GONE);
        centerBadge.setBackground(circleBg(0x99000000, 0x44FFFFFF, dp(72)));
        box.addView(centerBadge, new FrameLayout.LayoutParams(dp(138), dp(138), Gravity.CENTER));

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(0, 0, 0, dp(6));
        FrameLayout.LayoutParams controlsLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

        LinearLayout timeRow = new LinearLayout(this);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        timeRow.setGravity(Gravity.CENTER);
        timeCurrent = timeText("00:00");
        timeDuration = timeText("--:--");
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar works in per-mille of the duration. updateProgress maps the position onto
        // 0..1000.
        progressBar.setMax(1000);
        progressBar.setProgress(0);
        progressBar.setFocusable(true);
        progressBar.setProgressTintList(ColorStateList.valueOf(CYAN));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x44FFFFFF));
        timeRow.addView(timeCurrent, new LinearLayout.LayoutParams(dp(92), dp(26)));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(0, dp(14), 1f);
        barLp.setMargins(dp(14), 0, dp(14), 0);
        timeRow.addView(progressBar, barLp);
        timeRow.addView(timeDuration, new LinearLayout.LayoutParams(dp(92), dp(26)));
        if (!isLiveMode()) controls.addView(timeRow);

        buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        buttonRow.setPadding(0, dp(18), 0, 0);
        rewindButton = playerButton("‹‹", false);
        prevEpisodeButton = playerButton("‹|", false);
        playPauseButton = playerButton(isLiveMode() ? "Sender" : "Ⅱ", true);
        nextEpisodeButton = playerButton("|›", false);
        forwardButton = playerButton("››", false);
        episodesButton = playerButton("☰", false);
        // ratioLabel returns three or four characters, so playerButton picks its wide 156dp layout
        // and size-20 text. The ratioLp set below narrows it again to 94dp.
        ratioButton = playerButton(ratioLabel(), false);
        LinearLayout.LayoutParams ratioLp = new LinearLayout.LayoutParams(dp(94), dp(62));
        ratioLp.setMargins(dp(10), 0, dp(10), 0);
        ratioButton.setLayoutParams(ratioLp);
        ratioButton.setTextSize(17);

        rewindButton.setOnClickListener(v -> seekBy(-10_000));
        prevEpisodeButton.setOnClickListener(v -> playAdjacentEpisode(-1));
        playPauseButton.setOnClickListener(v -> togglePlayPause());
        nextEpisodeButton.setOnClickListener(v -> playAdjacentEpisode(1));
        forwardButton.setOnClickListener(v -> seekBy(10_000));
        episodesButton.setOnClickListener(v -> toggleEpisodesPanel());
        ratioButton.setOnClickListener(v -> cyclePlayerRatioMode());

        // Buttons are added in the same order as playerButtons() builds its list.
        // focusedButtonIndex depends on that match, so any change here must be made there too.
        if (!isLiveMode()) {
            buttonRow.addView(rewindButton);
            if (isSeriesMode()) buttonRow.addView(prevEpisodeButton);
            buttonRow.addView(playPauseButton);
            if (isSeriesMode()) buttonRow.addView(nextEpisodeButton);
            buttonRow.addView(forwardButton);
            if (isSeriesMode()) buttonRow.addView(episodesButton);
            buttonRow.addView(ratioButton);
            controls.addView(buttonRow);
        }
        if (!isLiveMode()) box.addView(controls, controlsLp);

        return box;
    }

    private FrameLayout.LayoutParams episodesPanelParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(340), FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lp.setMargins(0, dp(24), dp(24), dp(24));
        return lp;
    }

    /**
     * Starts hidden. Child 0 is the heading and row i sits at child i + 1, which episodeRowByIndex
     * relies on. The rows are built from episodes once, so refreshEpisodesPanel replaces the whole
     * panel to redraw them.
     */
    private ScrollView buildEpisodesPanel() {
        ScrollView panel = new ScrollView(this);
        panel.setVisibility(View.GONE);
        panel.setFillViewport(false);
        panel.setBackground(panelBg());
        panel.setPadding(dp(12), dp(14), dp(12), dp(14));
        episodesList = new LinearLayout(this);
        episodesList.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(isLiveMode() ? "SENDER" : "EPISODES");
        title.setTextColor(YELLOW);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(6), 0, dp(6), dp(14));
        episodesList.addView(title);

        for (int i = 0; i < episodes.size(); i++) {
            episodesList.addView(episodeRow(episodes.get(i), i));
        }

        panel.addView(episodesList);
        return panel;
    }

    /**
     * Live rows show the title or "Channel n". Series rows prefix the code, so season 1, episode 3
     * with an empty title at index 2 reads "S01 E03  Episode 3". The first colour uses
     * currentEpisodeIndex at build time, and the focus listener reads the field again on every
     * focus change.
     */
    private TextView episodeRow(Episode episode, int index) {
        TextView row = new TextView(this);
        row.setText(isLiveMode()
            ? (episode.title.isEmpty() ? "Channel " + (index + 1) : episode.title)
            : episode.code() + "  " + (episode.title.isEmpty() ? "Episode " + (index + 1) : episode.title));
        row.setTextColor(index == currentEpisodeIndex ? CYAN : Color.WHITE);
        row.setTextSize(15);
        row.setTypeface(Typeface.DEFAULT_BOLD);
        row.setSingleLine(true);
        row.setFocusable(true);
        row.setPadding(dp(13), dp(11), dp(13), dp(11));
        row.setBackground(episodeBg(index == currentEpisodeIndex, false));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        lp.setMargins(0, 0, 0, dp(8));
        row.setLayoutParams(lp);
        row.setOnClickListener(v -> playPanelItem(index));
        row.setOnFocusChangeListener((v, hasFocus) -> {
            row.setBackground(episodeBg(index == currentEpisodeIndex, hasFocus));
            row.setTextColor(hasFocus || index == currentEpisodeIndex ? CYAN : Color.WHITE);
        });
        return row;
    }

    private GradientDrawable panelBg() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC181C2A);
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(2), 0xFF2A3348);
        return bg;
    }

    /**
     * Focus wins over the active state: focused rows get a 3dp cyan border, the current row a
     * magenta one, and other rows a fully transparent one.
     */
    private GradientDrawable episodeBg(boolean active, boolean focused) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(focused ? 0xEE273247 : (active ? 0xDD2B3145 : 0xBB202634));
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(focused ? 3 : 2), focused ? CYAN : (active ? MAGENTA : 0x003A4255));
        return bg;
    }

    private TextView timeText(String value) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextColor(Color.WHITE);
        text.setTextSize(15);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setGravity(Gravity.CENTER);
        return text;
    }

    /**
     * Labels longer than two characters, such as "Sender" or "FIT", get size-20 text and a 156dp
     * width. Two-character symbols get 28, or 31 for the primary button, at 76dp, or 88dp for the
     * primary.
     */
    private TextView playerButton(String label, boolean primary) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextColor(primary ? Color.BLACK : Color.WHITE);
        button.setTextSize(label != null && label.length() > 2 ? 20 : (primary ? 31 : 28));
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setBackground(buttonBg(primary, false));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(label != null && label.length() > 2 ? 156 : (primary ? 88 : 76)), dp(primary ? 70 : 62));
        lp.setMargins(dp(10), 0, dp(10), 0);
        button.setLayoutParams(lp);
        button.setOnFocusChangeListener((v, hasFocus) -> button.setBackground(buttonBg(primary, hasFocus)));
        return button;
    }

    private GradientDrawable buttonBg(boolean primary, boolean focused) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(primary ? MAGENTA : 0xFF1E222D);
        bg.setCornerRadius(dp(16));
        bg.setStroke(dp(focused ? 3 : 2), focused ? CYAN : (primary ? MAGENTA : 0xFF3A4255));
        return bg;
    }

    /**
     * Despite the name it draws a rounded rectangle. The badge is a 138dp square, and with a
     * corner radius at least half its side it appears round.
     */
    private GradientDrawable circleBg(int color, int stroke, int radius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(radius);
        bg.setColor(color);
        bg.setStroke(dp(2), stroke);
        return bg;
    }

    private TextView buildErrorView() {
        TextView error = new TextView(this);
        error.setTextColor(Color.WHITE);
        error.setTextSize(22);
        error.setTypeface(Typeface.DEFAULT_BOLD);
        error.setGravity(Gravity.CENTER);
        error.setBackgroundColor(0xCC050712);
        error.setVisibility(View.GONE);
        return error;
    }

    /**
     * Does nothing when there is no list to show. Opening the panel calls showOverlay, but
     * autoHideOverlay schedules no hide while the panel is open, so the overlay stays until the
     * panel closes.
     */
    private void toggleEpisodesPanel() {
        if (!hasPanelItems() || episodesPanel == null) return;
        if (episodesPanel.getVisibility() == View.VISIBLE) {
            hideEpisodesPanel();
            return;
        }
        episodesPanel.setVisibility(View.VISIBLE);
        showOverlay();
        scheduleLiveChannelsAutoHide();
        TextView active = episodeRowByIndex(currentEpisodeIndex);
        if (active != null) {
            active.requestFocus();
            // Posted so that getTop is read after the row has been laid out. The current row then
            // lands about 160dp below the top of the panel.
            active.post(() -> episodesPanel.smoothScrollTo(0, Math.max(0, active.getTop() - dp(160))));
        }
    }

    /**
     * In non-live modes focus returns to the default button. In live mode there is no button row,
     * so the overlay is just shown again.
     */
    private void hideEpisodesPanel() {
        handler.removeCallbacks(hideLiveChannelsRunnable);
        if (episodesPanel != null) episodesPanel.setVisibility(View.GONE);
        if (!isLiveMode()) focusButton(defaultButtonIndex());
        else showOverlay();
    }

    private boolean isEpisodesPanelOpen() {
        return episodesPanel != null && episodesPanel.getVisibility() == View.VISIBLE;
    }

    private void scheduleLiveChannelsAutoHide() {
        handler.removeCallbacks(hideLiveChannelsRunnable);
        if (isLiveMode()) handler.postDelayed(hideLiveChannelsRunnable, 6500);
    }

    private TextView episodeRowByIndex(int index) {
        // Example: 3 episodes give 4 children. Index 2 maps to child 3, while index 3 or any
        // negative index returns null.
        if (episodesList == null || index < 0 || index + 1 >= episodesList.getChildCount()) return null;
        View child = episodesList.getChildAt(index + 1);
        return child instanceof TextView ? (TextView) child : null;
    }

    /**
     * A blank URL shows the error and, through showError, closes the screen after 2.2 s. Otherwise
     * retry state is reset and playback starts from the first candidate built from this URL.
     */
    private void startPlayer(String url, String subtitleUrl) {
        if (url == null || url.trim().isEmpty()) {
            showError("Stream URL missing");
            return;
        }
        clearReconnectRunnable();
        reconnectAttempt = 0;
        playbackOpenedAt = System.currentTimeMillis();
        streamCandidates = buildStreamCandidates(url);
        currentCandidateIndex = 0;
        playCandidate(currentCandidateIndex);
    }

    /**
     * Entries without a url are skipped, so the list positions can differ from the JSON positions.
     * The episode number defaults to the raw position + 1, and seriesId falls back from seriesId
     * to series_id to refId. Each entry whose id or seriesId equals currentRefId overwrites
     * currentEpisodeIndex, so the last match wins, and with no match the first entry becomes
     * current. A parse error empties the list.
     */
    private void loadEpisodes(String rawJson) {
        episodes.clear();
        currentEpisodeIndex = -1;
        if (rawJson == null || rawJson.trim().isEmpty()) return;
        try {
            JSONArray arr = new JSONArray(rawJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) continue;
                Episode episode = new Episode();
                episode.id = obj.optString("id", "");
                episode.url = obj.optString("url", "");
                episode.name = obj.optString("name", "");
                episode.title = obj.optString("title", "");
                episode.icon = obj.optString("icon", "");
                episode.subtitle = obj.optString("subtitle", "");
                episode.seriesId = obj.optString("seriesId", obj.optString("series_id", obj.optString("refId", "")));
                episode.season = obj.optInt("season", 1);
                episode.episode = obj.optInt("episode", i + 1);
                if (!episode.url.isEmpty()) {
                    if (!currentRefId.isEmpty() && (currentRefId.equals(episode.id) || currentRefId.equals(episode.seriesId))) {
                        currentEpisodeIndex = episodes.size();
                    }
                    episodes.add(episode);
                }
            }
        } catch (Exception ignored) {
            episodes.clear();
            currentEpisodeIndex = -1;
        }
        if (currentEpisodeIndex < 0 && !episodes.isEmpty()) currentEpisodeIndex = 0;
    }

    /**
     * Builds the list format that loadEpisodes reads, writing seriesId under both key spellings. A
     * non-numeric playlist id becomes 0, and an empty list or any failure gives "".
     */
    private String episodesToJson() {
        if (episodes.isEmpty()) return "";
        try {
            JSONArray arr = new JSONArray();
            long playlistId = parseLongSafe(currentPlaylistId);
            for (Episode episode : episodes) {
                JSONObject obj = new JSONObject();
                obj.put("playlistId", playlistId);
                obj.put("seriesId", safe(episode.seriesId));
                obj.put("series_id", safe(episode.seriesId));
                obj.put("id", safe(episode.id));
                obj.put("url", safe(episode.url));
                obj.put("name", safe(episode.name));
                obj.put("title", safe(episode.title));
                obj.put("icon", safe(episode.icon));
                obj.put("subtitle", safe(episode.subtitle));
                obj.put("season", episode.season);
                obj.put("episode", episode.episode);
                arr.put(obj);
            }
            return arr.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A series intent without an episode list behaves like a plain video here: no previous, next
     * or episode buttons and no automatic next episode.
     */
    private boolean isSeriesMode() {
        return "series".equalsIgnoreCase(playerType) && !episodes.isEmpty();
    }

    private boolean isLiveMode() {
        return "live".equalsIgnoreCase(playerType);
    }

    private boolean hasPanelItems() {
        return (isSeriesMode() || isLiveMode()) && !episodes.isEmpty();
    }

    private void playPanelItem(int index) {
        if (isLiveMode()) playLiveChannel(index);
        else playEpisode(index);
    }

    /**
     * The subtitle URL from before is kept, and the resume point is cleared so the new channel
     * starts live. The panel is hidden and then rebuilt so the new current row gets its highlight.
     */
    private void playLiveChannel(int index) {
        if (index < 0 || index >= episodes.size()) return;
        Episode channel = episodes.get(index);
        currentEpisodeIndex = index;
        currentRefId = channel.id;
        streamUrl = channel.url;
        currentTitle = channel.title.isEmpty() ? channel.name : channel.title;
        currentIcon = channel.icon;
        pendingResumeMs = 0L;
        titleView.setText(channel.title.isEmpty() ? channel.name : channel.title);
        typeView.setText("LIVE");
        hideEpisodesPanel();
        refreshEpisodesPanel();
        startPlayer(streamUrl, subtitleUrl);
    }

    /**
     * An index out of range is ignored, which makes previous on the first episode and next on the
     * last do nothing. The title is built as name plus code, for example "Dark S01 E02", or
     * "Series S01 E02" when the name is empty.
     */
    private void playEpisode(int index) {
        if (index < 0 || index >= episodes.size()) return;
        Episode episode = episodes.get(index);
        currentEpisodeIndex = index;
        currentRefId = episode.id;
        streamUrl = episode.url;
        subtitleUrl = episode.subtitle;
        currentTitle = (episode.name.isEmpty() ? "Series" : episode.name) + " " + episode.code();
        currentIcon = episode.icon;
        pendingResumeMs = 0L;
        titleView.setText((episode.name.isEmpty() ? "Series" : episode.name) + " " + episode.code());
        typeView.setText("SERIES • " + episode.code());
        hideEpisodesPanel();
        refreshEpisodesPanel();
        startPlayer(streamUrl, subtitleUrl);
    }

    /**
     * The panel is replaced, not updated in place. The new copy starts hidden and goes back into
     * the same root with the same layout params.
     */
    private void refreshEpisodesPanel() {
        if (episodesPanel == null) return;
        FrameLayout root = (FrameLayout) episodesPanel.getParent();
        if (root == null) return;
        root.removeView(episodesPanel);
        episodesPanel = buildEpisodesPanel();
        root.addView(episodesPanel, episodesPanelParams());
    }

    /**
     * Every attempt builds a new ExoPlayer after releasing the old one. The watchdog, reconnect
     * and progress callbacks are removed first, so timers started for the previous player cannot
     * act on the new one.
     */
    private void playCandidate(int index) {
        if (index < 0 || index >= streamCandidates.size()) {
            showError("Video could not be played");
            return;
        }

        releaseOnlyPlayer();
        handler.removeCallbacks(bufferingWatchdog);
        clearReconnectRunnable();
        handler.removeCallbacks(progressRunnable);
        streamUrl = streamCandidates.get(index);
        showCenterBadge("Loading");

        // The request headers are built from the candidate URL, so the Referer follows its host.
        // Cross-protocol redirects lets http and https redirect into each other.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent("IPTVSmartersPlayer")
            .setConnectTimeoutMs(12000)
            .setReadTimeoutMs(18000)
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(defaultHeaders(streamUrl));

        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
            .build();
        playerView.setPlayer(player);
        applyPlayerRatioMode();
        if (isSeriesMode() && currentEpisodeIndex >= 0) {
            typeView.setText("SERIES • " + episodes.get(currentEpisodeIndex).code());
        }

        // The MIME type comes from the URL text. When guessMimeType returns null,
        // DefaultMediaSourceFactory infers the format from the URI.
        MediaItem.Builder item = new MediaItem.Builder()
            .setUri(Uri.parse(streamUrl))
            .setMimeType(guessMimeType(streamUrl));
        if (subtitleUrl != null && !subtitleUrl.trim().isEmpty()) {
            // A subtitle URL ending in .srt is loaded as SubRip and any other as WebVTT. The
            // default selection flag turns the track on without user action.
            MediaItem.SubtitleConfiguration subs = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                .setMimeType(subtitleUrl.toLowerCase().endsWith(".srt") ? MimeTypes.APPLICATION_SUBRIP : MimeTypes.TEXT_VTT)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build();
            item.setSubtitleConfigurations(Collections.singletonList(subs));
        }
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                // Errors do not retry at once; scheduleReconnect waits according to the attempt
                // count.
                scheduleReconnect("error");
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if (isLiveMode()) playPauseButton.setText("Sender");
                else playPauseButton.setText(isPlaying ? "Ⅱ" : "▶");
                if (isPlaying) autoHideOverlay();
                else showOverlay();
            }
            @Override public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) {
                    handler.removeCallbacks(bufferingWatchdog);
                    // Re-armed on every entry into buffering, so the 18 s count starts from the
                    // latest stall.
                    handler.postDelayed(bufferingWatchdog, 18000);
                    showCenterBadge("Loading");
                    showOverlay();
                } else if (playbackState == Player.STATE_READY) {
                    handler.removeCallbacks(bufferingWatchdog);
                    // Reaching READY counts as success, so a later failure starts again with the
                    // shortest delay.
                    reconnectAttempt = 0;
                    clearReconnectRunnable();
                } else if (playbackState == Player.STATE_ENDED) {
                    // At the end of an episode the next one plays if there is one; otherwise, or
                    // for any other type, the activity closes.
                    if (isSeriesMode() && currentEpisodeIndex + 1 < episodes.size()) {
                        playEpisode(currentEpisodeIndex + 1);
                    } else {
                        finish();
                    }
                }
            }
        });
        player.setMediaItem(item.build());
        // The seek is issued before prepare, so loading starts at the resume point. Positions of 3
        // s or less start from the beginning.
        if (!isLiveMode() && pendingResumeMs > 3000L) {
            player.seekTo(pendingResumeMs);
        }
        player.prepare();
        player.play();
        handler.post(progressRunnable);
    }

    private void clearReconnectRunnable() {
        if (reconnectRunnable != null) {
            handler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
    }

    /**
     * Only positions above 3 s overwrite the saved value. A player that failed near the start
     * therefore keeps the earlier resume point.
     */
    private void rememberResumePoint() {
        if (isLiveMode() || player == null) return;
        long pos = player.getCurrentPosition();
        if (pos > 3000L) pendingResumeMs = pos;
    }

    /**
     * Trace: the first error waits 3 s and retries the same candidate as attempt 1. Further
     * failures before READY wait 6 s and then 10 s, giving attempts 2 and 3. The next failure
     * waits 10 s and then moves to the next candidate.
     */
    private void scheduleReconnect(String reason) {
        handler.removeCallbacks(bufferingWatchdog);
        clearReconnectRunnable();
        rememberResumePoint();
        showCenterBadge("Reconnecting");
        showOverlay();

        long delay = reconnectDelaysMs[Math.min(reconnectAttempt, reconnectDelaysMs.length - 1)];
        reconnectRunnable = () -> {
            reconnectRunnable = null;
            recoverCurrentStream(reason);
        };
        handler.postDelayed(reconnectRunnable, delay);
    }

    /**
     * The buffering watchdog calls this directly, with no delay. Up to MAX_RECONNECT_ATTEMPTS
     * retries rebuild the same candidate, and after that the next candidate is tried.
     */
    private void recoverCurrentStream(String reason) {
        handler.removeCallbacks(bufferingWatchdog);
        clearReconnectRunnable();
        rememberResumePoint();
        if (reconnectAttempt < MAX_RECONNECT_ATTEMPTS) {
            reconnectAttempt++;
            showCenterBadge("Reconnecting");
            playCandidate(currentCandidateIndex);
            return;
        }
        tryNextCandidate();
    }

    /**
     * On the last candidate it shows the error, which closes the screen after 2.2 s.
     */
    private void tryNextCandidate() {
        handler.removeCallbacks(bufferingWatchdog);
        clearReconnectRunnable();
        rememberResumePoint();
        reconnectAttempt = 0;
        if (currentCandidateIndex + 1 >= streamCandidates.size()) {
            showError("Video could not be played");
            return;
        }
        currentCandidateIndex++;
        playCandidate(currentCandidateIndex);
    }

    private List<String> buildStreamCandidates(String url) {
        ArrayList<String> out = new ArrayList<>();
        addCandidate(out, url);
        String lower = url == null ? "" : url.toLowerCase(Locale.US);
        if (lower.contains(".m3u8")) {
            addCandidate(out, replaceExtension(url, "ts"));
        }
        if (lower.contains(".ts")) {
            addCandidate(out, replaceExtension(url, "m3u8"));
        }
        // Non-live streams also try other container extensions.
        if (!"live".equalsIgnoreCase(playerType)) {
            addCandidate(out, replaceExtension(url, "mp4"));
            addCandidate(out, replaceExtension(url, "mkv"));
            addCandidate(out, replaceExtension(url, "avi"));
            addCandidate(out, replaceExtension(url, "m3u8"));
            addCandidate(out, replaceExtension(url, "ts"));
        }
        return out;
    }

    private void addCandidate(ArrayList<String> out, String value) {
        if (value == null || value.trim().isEmpty()) return;
        // Uses exact string equality, so URLs that differ only in case count as separate
        // candidates.
        if (!out.contains(value)) out.add(value);
    }

    private String replaceExtension(String url, String ext) {
        if (url == null || url.trim().isEmpty()) return "";
        int query = url.indexOf('?');
        String base = query >= 0 ? url.substring(0, query) : url;
        String suffix = query >= 0 ? url.substring(query) : "";
        int slash = base.lastIndexOf('/');
        int dot = base.lastIndexOf('.');
        if (dot <= slash) return "";
        return base.substring(0, dot + 1) + ext + suffix;
    }

    /**
     * Sent with every request from this player. Icy-MetaData: 1 asks ICY-style servers to include
     * stream metadata, and the Referer is the stream's own origin.
     */
    private Map<String, String> defaultHeaders(String url) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        headers.put("Connection", "keep-alive");
        headers.put("Icy-MetaData", "1");
        headers.put("Referer", refererFromUrl(url));
        return headers;
    }

    private String refererFromUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
            String host = uri.getHost();
            if (host == null || host.isEmpty()) return "http://smarters-app.com";
            int port = uri.getPort();
            return scheme + "://" + host + (port > 0 ? ":" + port : "") + "/";
        } catch (Exception ignored) {
            return "http://smarters-app.com";
        }
    }

    /**
     * Substrings are checked in this order anywhere in the URL, query included, and the first hit
     * wins. "x.m3u8?ts=1" is therefore HLS, and an URL with none of these returns null.
     */
    private String guessMimeType(String url) {
        String lower = url == null ? "" : url.toLowerCase();
        if (lower.contains(".m3u8")) return MimeTypes.APPLICATION_M3U8;
        if (lower.contains(".mp4")) return MimeTypes.APPLICATION_MP4;
        if (lower.contains(".ts")) return MimeTypes.VIDEO_MP2T;
        if (lower.contains(".mkv")) return MimeTypes.VIDEO_MATROSKA;
        if (lower.contains(".avi")) return "video/avi";
        return null;
    }

    /**
     * Type names are compared ignoring case, and any unknown or empty type shows as VIDEO.
     */
    private String typeLabel(String type) {
        if ("live".equalsIgnoreCase(type)) return "LIVE";
        if ("series".equalsIgnoreCase(type)) return "SERIES";
        if ("catchup".equalsIgnoreCase(type)) return "REPLAY";
        return "VIDEO";
    }

    /**
     * Example: position 90 000 ms of 3 600 000 ms gives 90 000 × 1000 / 3 600 000 = 25, so the bar
     * shows 2.5 %. C.TIME_UNSET is negative, so an unknown duration shows "--:--" and an empty
     * bar. Each tick also asks saveNativeContinue to save, which throttles itself.
     */
    private void updateProgress() {
        if (player == null) return;
        long pos = Math.max(0, player.getCurrentPosition());
        long dur = player.getDuration();
        timeCurrent.setText(formatTime(pos));
        if (dur > 0 && dur != C.TIME_UNSET) {
            timeDuration.setText(formatTime(dur));
            int progress = (int) Math.min(1000, (pos * 1000) / dur);
            progressBar.setProgress(progress);
        } else {
            timeDuration.setText("--:--");
            progressBar.setProgress(0);
        }
        saveNativeContinue(false);
    }

    /**
     * Unless forced, it writes at most once per 2.5 s, and never before 8 s have been watched. For
     * live that is wall-clock time since the stream opened; otherwise it is the playback position,
     * so a movie at 5 s saves nothing and at 12 s saves. Each write replaces the single stored
     * record, and any failure skips the write silently.
     */
    private void saveNativeContinue(boolean force) {
        if (player == null || streamUrl == null || streamUrl.trim().isEmpty()) return;
        long now = System.currentTimeMillis();
        if (!force && now - lastContinueSaveAt < 2500L) return;
        long position = isLiveMode() ? 0L : Math.max(0, player.getCurrentPosition());
        long watched = isLiveMode() ? Math.max(0L, now - playbackOpenedAt) : position;
        if (watched < 8000L) return;
        try {
            JSONObject item = new JSONObject();
            // Catchup and any other type are stored as movie.
            String type = "series".equalsIgnoreCase(playerType) ? "series" : (isLiveMode() ? "live" : "movie");
            item.put("playlistId", parseLongSafe(currentPlaylistId));
            item.put("type", type);
            item.put("url", streamUrl);
            item.put("subtitle", safe(subtitleUrl));
            item.put("position", position);
            long duration = player.getDuration();
            item.put("duration", duration > 0 && duration != C.TIME_UNSET ? duration : 0L);
            item.put("at", now);
            if ("series".equals(type)) {
                Episode ep = currentEpisodeIndex >= 0 && currentEpisodeIndex < episodes.size() ? episodes.get(currentEpisodeIndex) : null;
                String seriesName = ep != null && !ep.name.isEmpty() ? ep.name : safe(currentTitle);
                if (seriesName.isEmpty()) seriesName = "Series";
                String code = ep != null ? ep.code() : "";
                String seriesId = ep != null ? safe(ep.seriesId) : "";
                String seriesKey = normalizeSeriesKey(seriesName);
                // A series id from the episode list is preferred. Without one, the normalised name
                // such as "dark" identifies the series.
                String seriesRef = !seriesId.isEmpty() ? seriesId : seriesKey;
                // Example: name "Dark" at season 1, episode 2 is stored as "Dark S01 E02". With no
                // episode the code is empty and trim removes the trailing space.
                item.put("name", (seriesName + " " + code).trim());
                item.put("seriesName", seriesName);
                item.put("seriesKey", seriesKey);
                item.put("seriesId", seriesRef);
                item.put("series_id", seriesRef);
                item.put("episodeTitle", ep != null ? ep.title : "");
                item.put("icon", ep != null && !ep.icon.isEmpty() ? ep.icon : safe(currentIcon));
                item.put("episodeId", ep != null ? ep.id : currentRefId);
                item.put("refId", seriesRef);
                if (ep != null) {
                    item.put("season", ep.season);
                    item.put("episode", ep.episode);
                }
                // The whole list is stored so that a later start from this record can rebuild the
                // episode panel.
                String fullEpisodesJson = episodesToJson();
                if (!fullEpisodesJson.isEmpty()) {
                    item.put("episodesJson", fullEpisodesJson);
                }
            } else {
                String movieName = safe(currentTitle);
                if (movieName.isEmpty()) movieName = "live".equals(type) ? "Live TV" : "Movie";
                item.put("name", movieName);
                item.put("icon", safe(currentIcon));
                item.put("refId", safe(currentRefId));
            }
            // apply writes in the background. lastContinueSaveAt is set only after the record has
            // been handed over, so a failed build retries on the next tick.
            getSharedPreferences(CONTINUE_PREFS, MODE_PRIVATE).edit().putString(CONTINUE_PENDING_KEY, item.toString()).apply();
            lastContinueSaveAt = now;
        } catch (Exception ignored) {
        }
    }

    /**
     * 3 725 000 ms gives "1:02:05" and 65 000 ms gives "01:05". Negative input clamps to "00:00",
     * and hours are shown only when above zero.
     */
    private String formatTime(long ms) {
        long total = Math.max(0, ms / 1000);
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * The badge shows the symbol of the action just taken. The button label itself changes through
     * onIsPlayingChanged once the player reports the new state.
     */
    private void togglePlayPause() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
            showCenterBadge("Ⅱ");
        } else {
            player.play();
            showCenterBadge("▶");
        }
        showOverlay();
    }

    private void playAdjacentEpisode(int delta) {
        if (!isSeriesMode()) return;
        // Bounds are checked in playEpisode, so stepping past either end does nothing.
        playEpisode(currentEpisodeIndex + delta);
    }

    /**
     * Points at play/pause in playerButtons(): the series list is rewind, previous, play/pause, so
     * 2, and the plain list is rewind, play/pause, so 1. The live list has only play/pause, so
     * callers clamp 1 to 0.
     */
    private int defaultButtonIndex() {
        return isSeriesMode() ? 2 : 1;
    }

    /**
     * Read from preferences on every call, so the mode persists across sessions. Any stored value
     * not in RATIO_MODES falls back to fit.
     */
    private String currentRatioMode() {
        String saved = getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE).getString(PREF_RATIO_MODE, "fit");
        for (String mode : RATIO_MODES) if (mode.equals(saved)) return saved;
        return "fit";
    }

    private String ratioLabel() {
        String mode = currentRatioMode();
        if ("fill".equals(mode)) return "FILL";
        if ("16_9".equals(mode)) return "16:9";
        if ("stretch".equals(mode)) return "FULL";
        return "FIT";
    }

    /**
     * Steps fit → fill → 16_9 → stretch → fit. apply updates the in-memory preferences at once, so
     * the ratioLabel and applyPlayerRatioMode calls below already see the new mode.
     */
    private void cyclePlayerRatioMode() {
        String current = currentRatioMode();
        int index = 0;
        for (int i = 0; i < RATIO_MODES.length; i++) {
            if (RATIO_MODES[i].equals(current)) {
                index = i;
                break;
            }
        }
        String next = RATIO_MODES[(index + 1) % RATIO_MODES.length];
        getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE).edit().putString(PREF_RATIO_MODE, next).apply();
        if (ratioButton != null) ratioButton.setText(ratioLabel());
        applyPlayerRatioMode();
        showCenterBadge(ratioLabel());
        showOverlay();
    }

    /**
     * fill crops to cover the view (ZOOM), stretch distorts to fill it (FILL), and every other
     * mode letterboxes (FIT).
     */
    private void applyPlayerRatioMode() {
        if (playerView == null) return;
        String mode = currentRatioMode();
        if ("fill".equals(mode)) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        else if ("stretch".equals(mode)) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        else playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    /**
     * The target is clamped to 1 s before the end when the duration is known, then to 0. From 5 s,
     * −10 s lands on 0; from 59:55 of a 60:00 video, +10 s lands on 59:59. The badge shows whole
     * seconds, at least 1, such as "+10s".
     */
    private void seekBy(long deltaMs) {
        if (player == null) return;
        long duration = player.getDuration();
        long target = player.getCurrentPosition() + deltaMs;
        if (duration > 0 && duration != C.TIME_UNSET) target = Math.min(duration - 1000L, target);
        target = Math.max(0, target);
        player.seekTo(target);
        long seconds = Math.max(1L, Math.abs(deltaMs) / 1000L);
        showCenterBadge((deltaMs > 0 ? "+" : "-") + seconds + "s");
        updateProgress();
        showOverlay();
    }

    /**
     * Seek mode: the bar grows and turns yellow, and left and right now seek 60 s. Because
     * progressFocused is set first, the overlay stays visible until focusButton leaves this mode.
     */
    private void focusProgress() {
        progressFocused = true;
        progressBar.requestFocus();
        progressBar.setScaleY(2.2f);
        progressBar.setProgressTintList(ColorStateList.valueOf(YELLOW));
        showCenterBadge("SEEK 60s");
        showOverlay();
    }

    /**
     * Leaves seek mode and restores the bar. The index is clamped, so left on the first button and
     * right on the last keep focus where it is; in series mode index 7 becomes 6.
     */
    private void focusButton(int index) {
        progressFocused = false;
        progressBar.setScaleY(1f);
        progressBar.setProgressTintList(ColorStateList.valueOf(CYAN));
        List<TextView> buttons = playerButtons();
        if (buttons.isEmpty()) return;
        focusedButtonIndex = Math.max(0, Math.min(buttons.size() - 1, index));
        buttons.get(focusedButtonIndex).requestFocus();
        showOverlay();
    }

    /**
     * Rebuilt on each call in the same order as the button row. Live mode yields only the
     * play/pause button.
     */
    private List<TextView> playerButtons() {
        ArrayList<TextView> buttons = new ArrayList<>();
        if (!isLiveMode()) buttons.add(rewindButton);
        if (isSeriesMode()) buttons.add(prevEpisodeButton);
        buttons.add(playPauseButton);
        if (isSeriesMode()) buttons.add(nextEpisodeButton);
        if (!isLiveMode()) buttons.add(forwardButton);
        if (isSeriesMode()) buttons.add(episodesButton);
        if (!isLiveMode()) buttons.add(ratioButton);
        return buttons;
    }

    private void activateFocusedButton() {
        List<TextView> buttons = playerButtons();
        if (buttons.isEmpty()) return;
        TextView button = buttons.get(Math.max(0, Math.min(buttons.size() - 1, focusedButtonIndex)));
        // performClick runs the same listener as a touch on the button.
        button.performClick();
    }

    /**
     * Runs on key up only while the panel is open; dispatchKeyEvent has already swallowed the
     * key-down events. Up and down move one row from the focused row, or from the current episode
     * when focus is elsewhere, clamped to the list ends. Other keys return false and fall through
     * to the normal handling.
     */
    private boolean handleEpisodePanelKey(int code) {
        if (!isEpisodesPanelOpen()) return false;
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE || code == KeyEvent.KEYCODE_DPAD_LEFT) {
            hideEpisodesPanel();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            View focused = getCurrentFocus();
            if (focused != null) focused.performClick();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
            int step = code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
            int focusedIndex = currentEpisodeIndex;
            View focused = getCurrentFocus();
            for (int i = 0; i < episodes.size(); i++) {
                if (episodeRowByIndex(i) == focused) {
                    focusedIndex = i;
                    break;
                }
            }
            // Example: with 5 rows and row 4 focused, down gives min(4, 5) = 4, so focus stays on
            // the last row.
            int next = Math.max(0, Math.min(episodes.size() - 1, focusedIndex + step));
            TextView row = episodeRowByIndex(next);
            if (row != null) {
                row.requestFocus();
                episodesPanel.smoothScrollTo(0, Math.max(0, row.getTop() - dp(160)));
                scheduleLiveChannelsAutoHide();
            }
            return true;
        }
        return false;
    }

    /**
     * Each call shows the text for 700 ms from that call. Because the hide message is tagged with
     * centerBadge, a newer badge cancels the older hide and restarts the count.
     */
    private void showCenterBadge(String text) {
        centerBadge.setText(text);
        centerBadge.setVisibility(View.VISIBLE);
        // This removes only messages whose token is centerBadge, such as an earlier badge's hide.
        handler.removeCallbacksAndMessages(centerBadge);
        handler.postAtTime(() -> centerBadge.setVisibility(View.GONE), centerBadge, SystemClock.uptimeMillis() + 700);
    }

    private void showOverlay() {
        if (overlay == null) return;
        // Cancels any running animation so the alpha set below is not overwritten, then restarts
        // the hide timer.
        overlay.animate().cancel();
        overlay.setAlpha(1.0f);
        autoHideOverlay();
    }

    /**
     * No hide is scheduled while seeking on the bar or while the panel is open. The hide itself
     * also requires playback to be running, so a paused video keeps its overlay.
     */
    private void autoHideOverlay() {
        handler.removeCallbacks(hideOverlayRunnable);
        if (!progressFocused && !isEpisodesPanelOpen()) handler.postDelayed(hideOverlayRunnable, 4200);
    }

    private void showError(String message) {
        if (errorView != null) {
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
        }
        // The finish is posted through the handler, so releasePlayer clearing the handler also
        // cancels it.
        handler.postDelayed(this::finish, 2200);
    }

    /**
     * Called again in onResume because the system can show the bars again while the activity is in
     * the background.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * Actions fire on key up. While the panel is open, the key-down events of the panel keys are
     * consumed so the framework does not also move focus or handle back on them. Every other
     * non-up event goes to the default dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (isEpisodesPanelOpen() && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE || code == KeyEvent.KEYCODE_DPAD_LEFT
                    || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                    || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                return true;
            }
        }
        if (event.getAction() != KeyEvent.ACTION_UP) return super.dispatchKeyEvent(event);

        if (handleEpisodePanelKey(code)) return true;

        // Back closes the player; onPause and onStop then save progress and release it.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            finish();
            return true;
        }
        // In live mode these keys open or close the channel list. Elsewhere, center in seek mode
        // returns to the buttons, and otherwise it clicks the focused button.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER
            || code == KeyEvent.KEYCODE_ENTER
            || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // In live mode, center, enter and play/pause open the channel list instead of pausing.
            // Otherwise play/pause toggles playback wherever focus is.
            if (isLiveMode()) {
                if (hasPanelItems()) toggleEpisodesPanel();
            } else if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                togglePlayPause();
            } else if (progressFocused) {
                focusButton(defaultButtonIndex());
            } else {
                activateFocusedButton();
            }
            return true;
        }
        // Live mode ignores horizontal keys. The rewind key seeks back 10 s, or 60 s in seek mode,
        // and left moves to the previous button unless in seek mode.
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (isLiveMode()) return true;
            if (code == KeyEvent.KEYCODE_MEDIA_REWIND || progressFocused) seekBy(progressFocused ? -60_000 : -10_000);
            else focusButton(focusedButtonIndex - 1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if (isLiveMode()) return true;
            if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || progressFocused) seekBy(progressFocused ? 60_000 : 10_000);
            else focusButton(focusedButtonIndex + 1);
            return true;
        }
        // Up enters seek mode on the progress bar, or in live mode opens or closes the channel
        // list.
        if (code == KeyEvent.KEYCODE_DPAD_UP) {
            if (isLiveMode()) {
                if (hasPanelItems()) toggleEpisodesPanel();
                return true;
            }
            focusProgress();
            return true;
        }
        // Down returns from seek mode to the last focused button.
        if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (isLiveMode()) {
                if (hasPanelItems()) toggleEpisodesPanel();
                return true;
            }
            focusButton(focusedButtonIndex);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Forces a save and stores the position before pausing, so a player rebuilt in onResume can
     * continue from there.
     */
    @Override protected void onPause() {
        saveNativeContinue(true);
        rememberResumePoint();
        if (player != null) {
            resumeRequested = player.getPlayWhenReady() || player.isPlaying();
            player.pause();
        }
        super.onPause();
    }

    /**
     * onStop releases the player, so after a stop it is rebuilt here. streamUrl holds the
     * candidate last played, so the new candidate list starts from it. A player that still exists
     * is re-attached and seeked only if it drifted more than 2.5 s from the resume point.
     */
    @Override protected void onResume() {
        super.onResume();
        hideSystemUi();
        if (streamUrl == null || streamUrl.trim().isEmpty()) return;
        if (player == null) {
            startPlayer(streamUrl, subtitleUrl);
            showOverlay();
            return;
        }
        playerView.setPlayer(player);
        applyPlayerRatioMode();
        if (!isLiveMode() && pendingResumeMs > 3000L) {
            long current = Math.max(0L, player.getCurrentPosition());
            if (Math.abs(current - pendingResumeMs) > 2500L) player.seekTo(pendingResumeMs);
        }
        if (resumeRequested || player.getPlaybackState() == Player.STATE_IDLE) {
            player.setPlayWhenReady(true);
            player.play();
        }
    }

    /**
     * Releases the player and clears every timer, so nothing runs in the background. The next
     * onResume rebuilds playback.
     */
    @Override protected void onStop() {
        saveNativeContinue(true);
        super.onStop();
        releasePlayer();
    }

    @Override protected void onDestroy() {
        saveNativeContinue(true);
        // A second call after onStop does nothing to the player, because player is already null.
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        // A null token removes every pending callback and message: the progress loop, overlay,
        // badge and panel timers, the watchdog, reconnects and a pending finish.
        handler.removeCallbacksAndMessages(null);
        releaseOnlyPlayer();
    }

    /**
     * Leaves handler callbacks in place. playCandidate uses it between candidates and removes the
     * timers it needs to itself.
     */
    private void releaseOnlyPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Rounds to whole pixels; at density 2.0, dp(44) is 88 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Holds one parsed list entry with non-null defaults. code() formats season and episode as
     * "S01 E02"; values below 1 print as 01, and there is no upper limit, so 123 prints as "S123".
     */
    private static class Episode {
        String id = "";
        String url = "";
        String name = "";
        String title = "";
        String icon = "";
        String subtitle = "";
        String seriesId = "";
        int season = 1;
        int episode = 1;
        String code() {
            return "S" + two(season) + " E" + two(episode);
        }
        private static String two(int n) {
            return String.format(Locale.US, "%02d", Math.max(1, n));
        }
    }
}
