/*
 * Runs a polling loop on its own handler thread that, each round, reloads config, works out which
 * packages are audible, focused and in the foreground, detects calls and speech, and then lowers
 * or restores per-app volume through DuckController. boot() creates the single instance once a
 * Context exists. provideContext() and provideAudioService() may arrive in either order, and each
 * retries boot. Instance fields are changed by the steps that run() performs on the engine thread,
 * while shutdown() sets the volatile stopped flag from outside it. Each round ends by guarding
 * music volume, then writing a deduplicated history log and throttled diagnostics to
 * Settings.System.
 */
package io.github.dravelia.hypervolume.xposed;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.telecom.TelecomManager;

import io.github.libxposed.api.XposedModule;
import io.github.dravelia.hypervolume.Bridge;
import io.github.dravelia.hypervolume.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 核心决策引擎。每轮 step() 都从实时状态重算主应用、躲避集与音量守护，
 * 并据此压低或恢复各应用音量。
 *
 * <p>运行在专用后台线程上，按配置的轮询间隔重复执行。
 */
final class Engine implements Runnable {
    /**
     * Config is re-read at most once per second; an older cached Config is reloaded at the start
     * of the next step.
     */
    private static final long CONFIG_TTL_MS = 1000L;
    private static final long START_CONFIRM_MS = 400L;
    /**
     * A package keeps counting as active for this long after it was last audible, so short
     * silences do not end ducking.
     */
    private static final long STOP_GRACE_MS = 1500L;
    /**
     * Call state is held this long after the last positive detection, so one missed poll does not
     * end call handling.
     */
    private static final long CALL_GRACE_MS = 500L;
    /**
     * Speech counts as ongoing for TTS_GRACE_MS after its last sighting; an episode longer than
     * TTS_MAX_MS is forced off and then ignored for 30 seconds.
     */
    private static final long TTS_GRACE_MS = 500L;
    private static final long TTS_MAX_MS = 60_000L;
    private static final long PRIMARY_HYSTERESIS_MS = 800L;
    /**
     * Minimum interval between diagnostic writes made through writeDiagThrottled.
     */
    private static final long DIAG_MS = 2000L;

    // ===== 进程单例 =====
    // 经 provideContext() 传入的上下文。
    private static volatile Context sContext;
    // 经 provideAudioService() 传入的 AudioService 实例，交给 DuckController 使用。
    private static volatile Object sAudioService;
    /**
     * boot() checks this to stay idempotent, and shutdown() clears it so that a later
     * provideContext() can boot a fresh engine.
     */
    private static volatile Engine sInstance;
    // 被拦截的音量调整计数（仅诊断）。
    private static final AtomicInteger VOLUME_BLOCKED = new AtomicInteger();

    /** 累加「音量调整被拦截」计数（仅诊断）。 */
    static void noteVolumeBlocked() { VOLUME_BLOCKED.incrementAndGet(); }

    private enum State { IDLE, MUSIC_ONLY, DUCKED, CALL, TTS, SUSPENDED }

    private final Context context;
    private final DuckController duck = new DuckController();
    /**
     * First time each package became audible in its current streak, used by choosePrimary; the
     * entry is dropped once the package leaves audibleAt.
     */
    private final LinkedHashMap<String, Long> activation = new LinkedHashMap<>();
    /**
     * Last time each package was heard; entries older than STOP_GRACE_MS are pruned every step.
     */
    private final LinkedHashMap<String, Long> audibleAt = new LinkedHashMap<>();
    /**
     * Last time each package held audio focus; entries older than 3 seconds are pruned.
     */
    private final LinkedHashMap<String, Long> focusSeenAt = new LinkedHashMap<>();
    /**
     * Audible packages plus those still inside the stop grace window, excluding system surfaces;
     * rebuilt every step.
     */
    private Set<String> active = new HashSet<>();

    // 状态机 / 诊断字段
    private State state = State.IDLE; private long stateAt; private String lastReason = "-";
    private String primary = "-"; private String focusInfo = "-"; private String playInfo = "-";
    private String duckInfo = "-"; private String targetInfo = "-"; private String fgInfo = "-";
    private String volInfo = "-"; private String rawInfo = "-"; private String guardInfo = "-";
    private boolean callActive; private long lastCallSeen;
    /**
     * Starts at -1, which is never above max/2, so the volume guard cannot fire before a first
     * real reading.
     */
    private int lastMusicVolume = -1;
    /**
     * ttsStart of 0 means no speech episode is running; ttsIgnoreUntil discards detected speech
     * until that time.
     */
    private boolean ttsActive; private String ttsPkg = "-"; private long ttsStart; private long ttsLastSeen; private long ttsIgnoreUntil;
    private final ArrayDeque<String> history = new ArrayDeque<>();
    /**
     * Last written history key and its time, used to skip identical snapshots.
     */
    private String historyKey = ""; private long historyAt;
    /**
     * foregroundSince resets only when the effective foreground changes, so it measures how long
     * the current one has been steady.
     */
    private String foregroundKey; private long foregroundSince;
    /**
     * Last real foreground app, reused for 30 seconds while a home or system surface is in front.
     */
    private String lastForeground; private long lastForegroundAt;
    private String lastError = "";

    private Config cfg; private long cfgAt; private long diagAt;
    /**
     * Set by shutdown() from another thread and checked by run() before doing work and before
     * rescheduling.
     */
    private volatile boolean stopped;
    private HandlerThread thread; private Handler handler;
    private AudioManager am;

    /**
     * Hands over an AudioService provided before boot, and reloads the persisted history so the
     * log continues across engine restarts.
     */
    private Engine(Context context) {
        this.context = context;
        if (sAudioService != null) duck.setAudioService(sAudioService);
        loadHistory();
    }

    /** 启动引擎；幂等，上下文缺失时直接返回。 */
    static void boot(XposedModule module) {
        if (sInstance != null) return;
        // Falls back to the process system Context when none was provided.
        Context c = (sContext != null) ? sContext : Env.systemContext();
        if (c == null) return; // provideContext() 补齐上下文后重试。
        sContext = c;
        Engine e = new Engine(c);
        // Published before the thread starts, so provideAudioService() calls from here on go to
        // this engine's DuckController.
        sInstance = e;
        e.thread = new HandlerThread("HyperVolume-Engine");
        e.thread.start();
        e.handler = new Handler(e.thread.getLooper());
        // The first step runs at once; run() reschedules itself after that.
        e.handler.post(e);
    }

    /** 模块停止：恢复原状并停线程。 */
    static void shutdown() {
        Engine e = sInstance;
        // Cleared first so that provide* calls can boot a new engine later.
        sInstance = null;
        if (e != null) {
            e.stopped = true;
            // Volume is restored before the thread quits; each failure is swallowed so teardown
            // always reaches the end.
            try { e.duck.clearAll(); } catch (Throwable ignored) { }
            try {
                if (e.handler != null) e.handler.removeCallbacksAndMessages(null);
                if (e.thread != null) e.thread.quitSafely();
            } catch (Throwable ignored) { }
        }
        sContext = null;
    }

    /** 传入可用的 Context，引擎未运行时随即启动。 */
    static void provideContext(Context c) {
        if (c == null) return;
        sContext = c;
        if (sInstance == null) boot(null); // 上下文刚补齐；若已运行则 no-op
    }

    /** 传入 AudioService 实例；引擎已运行时直接交给 DuckController，否则在有上下文时启动引擎。 */
    static void provideAudioService(Object realService) {
        if (realService == null) return;
        sAudioService = realService;
        Engine e = sInstance;
        if (e != null) { e.duck.setAudioService(realService); return; }
        if (sContext != null) boot(null);
    }

    /** 经 ActivityThread 取系统 Context；引擎仅在上下文可用时运行。 */
    private static Context systemContext() {
        // A missing ActivityThread or any reflection failure yields null, so boot waits for
        // provideContext().
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object thread = at.getMethod("currentActivityThread").invoke(null);
            if (thread == null) return null;
            Object ctx = at.getMethod("getSystemContext").invoke(thread);
            return ctx instanceof Context ? (Context) ctx : null;
        } catch (Throwable t) { return null; }
    }

    @Override public void run() {
        if (stopped) return;
        Context c = context != null ? context : sContext;
        try {
            // Every throwable is caught so one failing step never ends the loop; the error class
            // and top stack frame go to the diagnostics at once.
            if (c == null) { lastError = "no-context"; }
            else { step(c); }
        } catch (Throwable t) {
            StackTraceElement[] st = t.getStackTrace();
            lastError = "step:" + t.getClass().getSimpleName() + (st.length > 0 ? "@" + st[0] : "");
            try { if (c != null) writeDiag(c); } catch (Throwable ignored) { }
        }
        // A shutdown that came while this step ran may have restored volume before the step
        // ducked again, so restore once more here on the engine thread.
        if (stopped) { try { duck.clearAll(); } catch (Throwable ignored) { } return; }
        // Delay is the configured poll interval with a 400 ms floor, so pollMs 250 gives 400, and
        // 800 ms before any config has loaded; while DuckController reports busy it drops to 40
        // ms.
        long delay = cfg == null ? 800L : Math.max(400L, cfg.pollMs);
        if (duck.busy()) delay = 40L;
        Handler h = handler;
        if (!stopped && h != null) h.postDelayed(this, delay);
    }

    private void step(Context context) {
        long now = SystemClock.uptimeMillis();
        // loadConfig falls back to defaults on failure, so the config is refreshed here before any
        // cfg field is read.
        if (cfg == null || (now - cfgAt) > CONFIG_TTL_MS) { cfg = loadConfig(context); cfgAt = now; }
        if (am == null) am = context.getSystemService(AudioManager.class);

        // Without player access, everything is restored and the step returns before the call,
        // speech or duck logic and before guardVolume or history.
        if (!duck.available()) { transition(State.SUSPENDED, now, "players-unavailable"); restore(); writeDiagThrottled(context, now); return; }
        Set<String> focus = duck.focusPackages(context);
        String focusOwner = duck.focusOwner(context);
        focusInfo = focusOwner != null ? focusOwner : duck.focusDebug();
        String raw = duck.foregroundFullscreenPackage(context);
        boolean home = isHomeSurface(raw);
        String fg; // 前台应用；桌面或系统界面时沿用 30 秒内的上一个
        // Home and system surfaces both keep the last real foreground app for 30 seconds and give
        // null after that. A null raw package counts as a system surface too.
        if (home) {
            fg = (lastForeground != null && (now - lastForegroundAt) < 30_000L) ? lastForeground : null;
        } else if (raw == null || isSystemSurface(raw)) {
            fg = (lastForeground != null && (now - lastForegroundAt) < 30_000L) ? lastForeground : null;
        } else { lastForeground = raw; lastForegroundAt = now; fg = raw; }
        if (!Objects.equals(fg, foregroundKey)) { foregroundKey = fg; foregroundSince = now; }
        fgInfo = "raw=" + raw + ",fg=" + fg + ",last=" + lastForeground;

        Set<String> audible = duck.audiblePackages(context, fg, focus);
        for (String p : focus) focusSeenAt.put(p, now);
        focusSeenAt.entrySet().removeIf(e -> (now - e.getValue()) > 3000L);
        // A foreground app not reported audible is still counted when it has been in front for at
        // least 500 ms, held focus within 3 s, and has a started media player. For example, fg
        // steady for 600 ms with focus seen 1 s ago is added.
        if (fg != null && !audible.contains(fg) && (now - foregroundSince) >= 500L
                && (now - focusSeenAt.getOrDefault(fg, 0L)) < 3000L
                && duck.startedMediaPackages(context).contains(fg)) {
            audible.add(fg);
        }
        // System surfaces never count as audible, so they are never targets or primary.
        audible.removeIf(Engine::isSystemSurface);
        rawInfo = duck.debugPlayers(context);

        // putIfAbsent keeps the original start time while a package stays in the grace window;
        // once it is pruned, its activation restarts the next time it is heard.
        for (String p : audible) { audibleAt.put(p, now); activation.putIfAbsent(p, now); }
        audibleAt.entrySet().removeIf(e -> (now - e.getValue()) > STOP_GRACE_MS);
        activation.keySet().removeIf(p -> !audibleAt.containsKey(p));
        active = new HashSet<>(audible);
        // A package last heard 1 s ago stays active (1000 ≤ 1500), while one last heard 2 s ago
        // has already been pruned.
        for (String p : audibleAt.keySet()) if (!isSystemSurface(p)) active.add(p);
        playInfo = join(audible);

        boolean call = detectCall(context);
        if (call) lastCallSeen = now;
        // Example: a call is detected at t=1000 and missed at t=1300, so it is still in the call
        // (300 < 500); if it is still missing at t=1600, callActive clears.
        boolean inCall = call || (callActive && (now - lastCallSeen) < CALL_GRACE_MS);
        if (inCall && !callActive) { callActive = true; transition(State.CALL, now, "call-start"); }
        else if (!inCall && callActive) callActive = false;

        Set<String> tts = duck.ttsPackages(context);
        if (now < ttsIgnoreUntil) tts.clear();
        // ttsStart is set once per episode; ttsPkg takes whichever element the set's iterator
        // gives first.
        if (!tts.isEmpty()) { ttsActive = true; if (ttsStart == 0) ttsStart = now; ttsLastSeen = now; ttsPkg = tts.iterator().next(); }
        else if (ttsActive && (now - ttsLastSeen) > TTS_GRACE_MS) { ttsActive = false; ttsStart = 0; }
        // Example: speech seen continuously from t=0 is forced off at just past 60000 and then
        // ignored for 30 s even if it is still playing.
        if (ttsActive && (now - ttsStart) > TTS_MAX_MS) { ttsActive = false; ttsStart = 0; ttsIgnoreUntil = now + 30_000L; transition(State.MUSIC_ONLY, now, "tts-timeout"); }

        // Priority is: disabled config, then a call (all media to gain 0 over 300 ms), then speech
        // from the hard-coded messaging package, then the general rule based on the active set.
        if (!cfg.enabled || !cfg.duck.enabled) { transition(State.IDLE, now, cfg.enabled ? "duck-off" : "disabled"); restore(); primary = "-"; duckInfo = "-"; }
        else if (inCall) { transition(State.CALL, now, "call"); duck.applyToAll(context, 0f, 300); primary = "-"; duckInfo = "call"; targetInfo = "all-media:0"; }
        else if ((ttsActive && "com.tencent.mm".equals(ttsPkg)) || wechatVoice(context, focus, fg)) {
            transition(State.TTS, now, "tts:com.tencent.mm");
            Set<String> others = duck.startedMediaPackages(context); others.remove("com.tencent.mm");
            // Gain is 0 with zeroVoice, otherwise the factor read as a percent, so factor 30 gives
            // 0.3; every other started media package is lowered, not only the active ones.
            float g = cfg.duck.zeroVoice ? 0f : cfg.duck.factor / 100f;
            duck.applyLevel(context, new ArrayList<>(others), g, cfg.duck.rampMs);
            primary = "com.tencent.mm"; duckInfo = cfg.duck.zeroVoice ? "zero-voice" : "tts"; targetInfo = join(others);
        } else {
            if (state == State.CALL || state == State.TTS) stateAt = now;
            // With fewer than two active packages there is no one to duck against, so the restore
            // path runs and the single package, if any, is reported as primary.
            if (active.size() < 2) {
                transition(active.size() == 1 ? State.MUSIC_ONLY : State.IDLE, now, active.isEmpty() ? "silent" : "single:" + active.iterator().next());
                restore(); primary = active.isEmpty() ? "-" : active.iterator().next(); duckInfo = "-"; targetInfo = "-";
            } else {
                String chosen = choosePrimary(now, focusOwner, fg); primary = chosen != null ? chosen : "-";
                List<String> targets = new ArrayList<>();
                // Every active package except the primary is a target; a non-empty onlyApps list
                // limits targets to the packages it lists.
                for (String p : active) if (!p.equals(primary) && (cfg.onlyApps.isEmpty() || cfg.onlyApps.contains(p))) targets.add(p);
                // When already DUCKED, only the reason text follows a primary change, and stateAt
                // stays untouched.
                if (state != State.DUCKED) transition(State.DUCKED, now, "primary:" + primary);
                else if (!primary.equals(lastReason.replace("primary:", ""))) lastReason = "primary:" + primary;
                duck.apply(context, targets, cfg.duck.factor, cfg.duck.rampMs);
                targetInfo = join(targets); duckInfo = targets.isEmpty() ? "idle" : "on:" + targets.size() + ":" + cfg.duck.factor;
            }
        }
        // Runs on every path except the SUSPENDED early return.
        guardVolume(context, now, fg); recordHistory(context, now); writeDiagThrottled(context, now);
    }

    private void transition(State s, long now, String r) {
        // stateAt changes only on a real state change; within the same state the reason is
        // refreshed, except that the repeated "call" reason never overwrites "call-start".
        if (state != s) { state = s; stateAt = now; lastReason = r; }
        else if (!r.equals(lastReason) && !"call".equals(r)) lastReason = r;
    }

    /** 优先前台应用，其次焦点持有者，否则取最近开始发声的应用（同时刻取包名较小者）。 */
    private String choosePrimary(long now, String focusOwner, String fg) {
        if (active.isEmpty()) return null;
        String best = null; long bestAt = Long.MIN_VALUE;
        // Fallback is the most recently activated package, where a missing activation counts as 0.
        // For example, a activated at 100 and b at 200 gives b unless fg or the focus owner is
        // active.
        for (String p : active) { long at = activation.getOrDefault(p, 0L); if (at > bestAt || (at == bestAt && (best == null || p.compareTo(best) < 0))) { best = p; bestAt = at; } }
        if (fg != null && active.contains(fg)) return fg;
        if (focusOwner != null && active.contains(focusOwner)) return focusOwner;
        return best;
    }

    /**
     * Calls applyLevel with no targets at gain 1.0 and the configured ramp, or 1500 ms before any
     * config exists.
     */
    private void restore() { duck.applyLevel(context, new ArrayList<String>(), 1.0f, cfg == null ? 1500 : cfg.duck.rampMs); }
    private boolean wechatVoice(Context context, Set<String> focus, String fg) {
        // True only when zeroVoice is on and the hard-coded messaging package is in front, holds
        // focus and has a started media player.
        if (cfg == null || !cfg.duck.zeroVoice || !"com.tencent.mm".equals(fg) || !focus.contains("com.tencent.mm")) return false;
        return duck.startedMediaPackages(context).contains("com.tencent.mm");
    }
    private boolean detectCall(Context context) {
        // An audio mode of MODE_IN_CALL or MODE_IN_COMMUNICATION, or TelecomManager reporting a
        // call, counts; exceptions in either check are swallowed, and a failure in both means no
        // call.
        try { if (am != null) { int mode = am.getMode(); if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) return true; } } catch (Throwable ignored) { }
        try { TelecomManager t = context.getSystemService(TelecomManager.class); return t != null && t.isInCall(); } catch (Throwable ignored) { return false; }
    }

    private void recordHistory(Context context, long now) {
        String key = state + "|" + lastReason + "|" + playInfo + "|" + primary + "|" + targetInfo + "|" + focusInfo + "|" + volInfo;
        // Identical snapshots are written at most every 3 s, while any change is written at once;
        // fgInfo is not part of the key, so foreground-only changes add no line.
        if (key.equals(historyKey) && (now - historyAt) < 3_000L) return;
        historyKey = key; historyAt = now;
        String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date()) + " state=" + state + " why=" + lastReason + " play=" + playInfo + " pri=" + primary + " tgt=" + targetInfo + " focus=" + focusInfo + " vol=" + volInfo + " fg=" + fgInfo;
        // Keeps the newest 40 lines and rewrites the whole log, which loadHistory reads back on
        // the next start.
        history.addLast(line); while (history.size() > 40) history.removeFirst();
        StringBuilder sb = new StringBuilder(); for (String h : history) { if (sb.length() > 0) sb.append('\n'); sb.append(h); }
        try { Settings.System.putString(context.getContentResolver(), Bridge.SETTINGS_LOG, sb.toString()); } catch (Throwable ignored) { }
    }

    /** 抖音在前台时，若媒体音量从高处被压到最大值的一半，恢复为上一次的音量。 */
    private void guardVolume(Context context, long now, String fg) {
        try {
            int media = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            boolean dy = "com.ss.android.ugc.aweme".equals(fg);
            // Example: max 15, previous 12, now 7 (15/2), so the volume is set back to 12. A
            // previous value of -1 or of 7 or less never triggers this.
            if (cfg != null && cfg.enabled && dy && lastMusicVolume > max / 2 && media == max / 2) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, lastMusicVolume, 0);
                guardInfo = "restore:" + lastMusicVolume; media = lastMusicVolume;
            } else if (guardInfo.startsWith("restore:") && media == lastMusicVolume) guardInfo = "-";
            lastMusicVolume = media; volInfo = media + "/" + max;
        } catch (Throwable t) { }
    }

    private void writeDiagThrottled(Context c, long now) { if ((now - diagAt) < DIAG_MS) return; diagAt = now; writeDiag(c); }

    private Config loadConfig(Context c) {
        // Reads the first column of the first row as TOML. A missing row or empty text falls back
        // to defaults, and so does any failure, which also records its class in lastError.
        try { Cursor cur = c.getContentResolver().query(Bridge.CONFIG_URI, null, null, null, null); try { if (cur != null && cur.moveToFirst()) { String toml = cur.getString(0); if (toml != null && !toml.isEmpty()) return Config.parse(toml); } } finally { if (cur != null) cur.close(); } } catch (Throwable t) { lastError = "cfg:" + t.getClass().getSimpleName(); }
        return Config.defaults();
    }

    private void writeDiag(Context c) {
        // Builds one semicolon-separated key=value line that replaces the previous value in
        // Settings each time; a write failure is kept in lastError.
        String diag = "v3.3.0;pkg=io.github.dravelia.hypervolume;enabled=" + (cfg != null && cfg.enabled) + ";state=" + state + ";why=" + lastReason + ";duck=" + duckInfo + ";tgt=" + targetInfo + ";fg=" + fgInfo + ";play=" + playInfo + ";pri=" + primary + ";vol=" + volInfo + ";focus=" + focusInfo + ";vb=" + VOLUME_BLOCKED.get() + ";g=" + guardInfo + ";raw=" + rawInfo + ";dErr=" + duck.lastError() + ";err=" + lastError + ";ts=" + System.currentTimeMillis();
        try { Settings.System.putString(c.getContentResolver(), Bridge.SETTINGS_DIAG, diag); } catch (Throwable t) { lastError = "diag:" + t.getClass().getSimpleName(); }
    }
    /**
     * Splits the persisted log on newlines and trims it to 40 lines, matching the cap in
     * recordHistory.
     */
    private void loadHistory() { try { String log = Settings.System.getString(context.getContentResolver(), Bridge.SETTINGS_LOG); if (log == null || log.isEmpty()) return; for (String l : log.split("\\n")) if (!l.isEmpty()) history.addLast(l); while (history.size() > 40) history.removeFirst(); } catch (Throwable ignored) { } }
    private static String join(Collection<String> xs) { if (xs == null || xs.isEmpty()) return "-"; StringBuilder sb = new StringBuilder(); for (String x : xs) { if (sb.length() > 0) sb.append(','); sb.append(x); } return sb.toString(); }
    /**
     * Matching is case-insensitive, and any package containing "launcher" counts as home.
     */
    private static boolean isHomeSurface(String p) { if (p == null) return false; String x = p.toLowerCase(Locale.ROOT); return x.equals("com.miui.home") || x.contains("launcher"); }
    /**
     * Null counts as a system surface, which is why a null raw foreground falls back to
     * lastForeground in step(); the substring rules match any launcher, dialer or
     * permission-controller package.
     */
    private static boolean isSystemSurface(String p) { if (p == null) return true; String x = p.toLowerCase(Locale.ROOT); return x.equals("android") || x.equals("com.android.systemui") || x.equals("com.miui.home") || x.equals("io.github.dravelia.hypervolume") || x.equals("com.android.settings") || x.equals("com.miui.securitycenter") || x.equals("com.android.incallui") || x.contains("launcher") || x.contains("dialer") || x.contains("permissioncontroller"); }
}
