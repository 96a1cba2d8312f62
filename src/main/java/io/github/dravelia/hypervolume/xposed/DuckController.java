/*
 * Engine's access to the players of system_server's AudioService: reads the active playback
 * configurations and the audio focus stack from the service the hooks captured, maps players to
 * packages by uid, and sets per-player volume. A level change is ramped over rampMs; while a ramp
 * runs busy() is true and each further call moves it on. Players that are no longer targets go
 * back to 1.0.
 */
package io.github.dravelia.hypervolume.xposed;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusInfo;
import android.media.AudioPlaybackConfiguration;
import android.media.PlayerProxy;
import android.os.SystemClock;

import io.github.dravelia.hypervolume.DuckPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DuckController {
    private volatile Object audioService;
    /** Level each touched player is at, and the level it is ramping to, by player id. */
    private final Map<Integer, Float> level = new HashMap<>();
    private final Map<Integer, Float> goal = new HashMap<>();
    private final Map<Integer, AudioPlaybackConfiguration> known = new HashMap<>();
    private long rampMs; private long lastStepAt;
    private String lastError = "";
    private String focusDebug = "-";

    void setAudioService(Object service) { audioService = service; }

    /** Players are reachable once the hooks have handed over AudioService. */
    boolean available() { return audioService != null; }

    boolean busy() {
        for (Map.Entry<Integer, Float> e : goal.entrySet()) if (!e.getValue().equals(level.get(e.getKey()))) return true;
        return false;
    }

    String lastError() { return lastError; }

    String focusDebug() { return focusDebug; }

    /** Puts every touched player back to full volume at once. */
    void clearAll() {
        for (Map.Entry<Integer, AudioPlaybackConfiguration> e : known.entrySet()) setVolume(e.getValue(), 1f);
        level.clear(); goal.clear(); known.clear();
    }

    @SuppressWarnings("unchecked")
    private List<AudioPlaybackConfiguration> players() {
        try {
            Object s = audioService;
            if (s == null) return new ArrayList<>();
            return new ArrayList<>((List<AudioPlaybackConfiguration>) s.getClass().getMethod("getActivePlaybackConfigurations").invoke(s));
        } catch (Throwable t) { lastError = "players:" + t.getClass().getSimpleName(); return new ArrayList<>(); }
    }

    @SuppressWarnings("unchecked")
    private List<AudioFocusInfo> focusStack() {
        try {
            Object s = audioService;
            List<AudioFocusInfo> stack = s == null ? null : (List<AudioFocusInfo>) s.getClass().getMethod("getFocusStack").invoke(s);
            focusDebug = stack == null ? "no-service" : "stack:" + stack.size();
            return stack == null ? new ArrayList<>() : new ArrayList<>(stack);
        } catch (Throwable t) { focusDebug = "err:" + t.getClass().getSimpleName(); return new ArrayList<>(); }
    }

    Set<String> focusPackages(Context c) {
        Set<String> out = new LinkedHashSet<>();
        for (AudioFocusInfo f : focusStack()) if (f.getPackageName() != null) out.add(f.getPackageName());
        return out;
    }

    /** The package on top of the focus stack, or null. */
    String focusOwner(Context c) {
        List<AudioFocusInfo> stack = focusStack();
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).getPackageName();
    }

    /** Package of the top task, or null when it can't be read. */
    String foregroundFullscreenPackage(Context c) {
        try {
            List<ActivityManager.RunningTaskInfo> tasks = c.getSystemService(ActivityManager.class).getRunningTasks(1);
            if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) return null;
            return tasks.get(0).topActivity.getPackageName();
        } catch (Throwable t) { return null; }
    }

    /** Packages with a player that counts as playing; a shared uid resolves to fg or a focus holder when it can. */
    Set<String> audiblePackages(Context c, String fg, Set<String> focus) {
        Set<String> out = new LinkedHashSet<>();
        for (AudioPlaybackConfiguration p : players()) {
            boolean paused = p.getPlayerState() == AudioPlaybackConfiguration.PLAYER_STATE_PAUSED;
            if (!DuckPolicy.countsAsPlaying(p.isActive(), paused, false, null) || !isMedia(p)) continue;
            String pkg = packageOf(c, p.getClientUid(), fg, focus);
            if (pkg != null) out.add(pkg);
        }
        return out;
    }

    /** Packages with a started media player. */
    Set<String> startedMediaPackages(Context c) {
        Set<String> out = new LinkedHashSet<>();
        for (AudioPlaybackConfiguration p : startedMedia()) {
            String pkg = packageOf(c, p.getClientUid(), null, null);
            if (pkg != null) out.add(pkg);
        }
        return out;
    }

    /** Packages with a started speech or assistant player. */
    Set<String> ttsPackages(Context c) {
        Set<String> out = new LinkedHashSet<>();
        for (AudioPlaybackConfiguration p : players()) {
            AudioAttributes a = p.getAudioAttributes();
            if (!p.isActive() || a == null) continue;
            if (a.getContentType() == AudioAttributes.CONTENT_TYPE_SPEECH || a.getUsage() == AudioAttributes.USAGE_ASSISTANT) {
                String pkg = packageOf(c, p.getClientUid(), null, null);
                if (pkg != null) out.add(pkg);
            }
        }
        return out;
    }

    String debugPlayers(Context c) {
        StringBuilder sb = new StringBuilder();
        for (AudioPlaybackConfiguration p : players()) {
            if (sb.length() > 0) sb.append(',');
            int id = p.getPlayerInterfaceId();
            AudioAttributes a = p.getAudioAttributes();
            sb.append(packageOf(c, p.getClientUid(), null, null)).append('#').append(id)
                    .append(':').append(AudioPlaybackConfiguration.toLogFriendlyPlayerState(p.getPlayerState()))
                    .append(":u").append(a == null ? -1 : a.getUsage())
                    .append(":v").append(level.getOrDefault(id, 1f));
        }
        return sb.length() == 0 ? "-" : sb.toString();
    }

    /** Every started media player to gain. */
    void applyToAll(Context c, float gain, int rampMs) {
        Map<Integer, Float> goals = new HashMap<>();
        for (AudioPlaybackConfiguration p : startedMedia()) goals.put(p.getPlayerInterfaceId(), gain);
        move(goals, rampMs);
    }

    /** The started media players of pkgs to gain, every other touched player back to 1.0. */
    void applyLevel(Context c, List<String> pkgs, float gain, int rampMs) {
        Map<Integer, Float> goals = new HashMap<>();
        for (AudioPlaybackConfiguration p : startedMedia()) {
            if (pkgs.contains(packageOf(c, p.getClientUid(), null, null))) goals.put(p.getPlayerInterfaceId(), gain);
        }
        move(goals, rampMs);
    }

    /** Ducks targets to factor percent. */
    void apply(Context c, List<String> targets, int factor, int rampMs) {
        applyLevel(c, targets, factor / 100f, rampMs);
    }

    private List<AudioPlaybackConfiguration> startedMedia() {
        List<AudioPlaybackConfiguration> out = new ArrayList<>();
        for (AudioPlaybackConfiguration p : players()) if (p.isActive() && isMedia(p)) out.add(p);
        return out;
    }

    private static boolean isMedia(AudioPlaybackConfiguration p) {
        AudioAttributes a = p.getAudioAttributes();
        int u = a == null ? AudioAttributes.USAGE_UNKNOWN : a.getUsage();
        return u == AudioAttributes.USAGE_MEDIA || u == AudioAttributes.USAGE_GAME || u == AudioAttributes.USAGE_UNKNOWN;
    }

    /** Sets new goals (absent players go to 1.0) and moves every level one ramp step towards its goal. */
    private void move(Map<Integer, Float> goals, int rampMs) {
        Map<Integer, AudioPlaybackConfiguration> live = new HashMap<>();
        for (AudioPlaybackConfiguration p : players()) live.put(p.getPlayerInterfaceId(), p);
        // Players that have gone away are forgotten.
        known.keySet().retainAll(live.keySet()); level.keySet().retainAll(live.keySet()); goal.keySet().retainAll(live.keySet());
        for (Integer id : goal.keySet()) if (!goals.containsKey(id)) goals.put(id, 1f);
        for (Map.Entry<Integer, Float> e : goals.entrySet()) {
            if (!live.containsKey(e.getKey())) continue;
            if (!e.getValue().equals(goal.get(e.getKey()))) { this.rampMs = rampMs; lastStepAt = SystemClock.uptimeMillis(); }
            known.put(e.getKey(), live.get(e.getKey()));
            goal.put(e.getKey(), e.getValue());
            level.putIfAbsent(e.getKey(), 1f);
        }
        long now = SystemClock.uptimeMillis();
        float step = this.rampMs <= 0 ? 1f : Math.max(0.02f, (now - lastStepAt) / (float) this.rampMs);
        lastStepAt = now;
        List<Integer> done = new ArrayList<>();
        for (Map.Entry<Integer, Float> e : goal.entrySet()) {
            float from = level.get(e.getKey()), to = e.getValue();
            float next = Math.abs(to - from) <= step ? to : from + Math.signum(to - from) * step;
            if (next != from) setVolume(known.get(e.getKey()), next);
            level.put(e.getKey(), next);
            if (next == to && to == 1f) done.add(e.getKey());
        }
        // A player back at full volume needs no more care.
        for (Integer id : done) { goal.remove(id); level.remove(id); known.remove(id); }
    }

    private void setVolume(AudioPlaybackConfiguration p, float v) {
        try {
            PlayerProxy proxy = p.getPlayerProxy();
            if (proxy != null) proxy.setVolume(v);
        } catch (Throwable t) { lastError = "volume:" + t.getClass().getSimpleName(); }
    }

    private static String packageOf(Context c, int uid, String fg, Collection<String> focus) {
        try {
            String[] pkgs = c.getPackageManager().getPackagesForUid(uid);
            if (pkgs == null || pkgs.length == 0) return null;
            for (String p : pkgs) if (p.equals(fg) || (focus != null && focus.contains(p))) return p;
            return pkgs[0];
        } catch (Throwable t) { return null; }
    }
}
