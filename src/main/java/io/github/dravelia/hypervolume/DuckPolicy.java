/*
 * Chooses which audio sources to lower. Given when each source started playing, decide keeps only
 * the sources that have played for at least minPlayMs, makes the most recent of them the primary
 * and returns the rest as targets. countsAsPlaying is a separate test of whether a source counts
 * as playing at all, and decide does not call it.
 */
package io.github.dravelia.hypervolume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * duck 策略：候选源 = 时间戳距 now 至少 minPlayMs 的源；
 * 主导源 = 候选中时间戳最大者，其余候选为降音目标。
 */
public final class DuckPolicy {

    /** 在播门槛(ms)。 */
    public static final long MIN_PLAY_MS = 1200;

    private DuckPolicy() { }

    /**
     * For example, isActive=true with paused=false gives true, while isActive=true with
     * paused=true gives false.
     */
    public static boolean countsAsPlaying(boolean isActive, boolean paused,
                                          boolean shouldStartGated,
                                          Boolean sessionPlaying) {
        // 只看 isActive 与 paused，其余参数不参与判定
        return isActive && !paused;
    }

    /** 一次决策结果：主导源 + 其余降音目标集合。 */
    public static final class Result {
        public final String primary;          // null => 无主导源
        public final List<String> targets;    // 应降音的源
        Result(String primary, List<String> targets) {
            this.primary = primary; this.targets = targets;
        }
    }

    /**
     * Example: with now=10000, minPlayMs=1200 and start times a=5000, b=8000, c=9500, source c has
     * played only 500 ms and is dropped. Sources a and b qualify; b started later, so primary=b
     * and targets=[a].
     */
    public static Result decide(Map<String, Long> playingSince,
                                long now, long minPlayMs) {
        if (playingSince == null || playingSince.isEmpty()) {
            return new Result(null, Collections.<String>emptyList());
        }
        // 1) 滤出时间戳距 now 至少 minPlayMs 的源（null 视为 0）
        Map<String, Long> active = new LinkedHashMap<>();
        for (Map.Entry<String, Long> e : playingSince.entrySet()) {
            long t = e.getValue() == null ? 0L : e.getValue();
            if (now - t >= minPlayMs) active.put(e.getKey(), t);
        }
        // One qualifying source becomes the primary with no targets. With none, the primary is
        // null.
        if (active.size() < 2) {
            // 0 或 1 路候选 => 没有可降音的伴音
            String solo = active.isEmpty() ? null : active.keySet().iterator().next();
            return new Result(solo, Collections.<String>emptyList());
        }
        // 2) 主导 = 候选里时间戳最大的（相同时取后者）
        String primary = null;
        long best = Long.MIN_VALUE;
        for (Map.Entry<String, Long> e : active.entrySet()) {
            if (e.getValue() >= best) { best = e.getValue(); primary = e.getKey(); }
        }
        // 3) 其余候选降音
        List<String> targets = new ArrayList<>();
        for (String pkg : active.keySet()) {
            // The targets follow the iteration order of the input map, minus the primary.
            if (!pkg.equals(primary)) targets.add(pkg);
        }
        return new Result(primary, targets);
    }
}
