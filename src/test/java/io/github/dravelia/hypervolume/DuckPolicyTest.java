/*
 * Plain JVM tests of DuckPolicy covering two things. The first is which combinations of player
 * flags count as playing. The second is how decide, given each source's start time, the current
 * time and a settle period, picks one primary source and lists the others to duck.
 */
package io.github.dravelia.hypervolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DuckPolicyTest {
    @Test
    public void onlyActiveUnpausedPlayersCount() {
        // Of these three flag combinations, only the first counts as playing.
        assertTrue(DuckPolicy.countsAsPlaying(true, false, true, false));
        assertFalse(DuckPolicy.countsAsPlaying(true, true, false, true));
        assertFalse(DuckPolicy.countsAsPlaying(false, false, false, true));
    }

    @Test
    public void latestSettledSourceLeadsAndTheOthersAreDucked() {
        assertNull(DuckPolicy.decide(Map.of(), 5000, 1200).primary);
        Map<String, Long> since = new LinkedHashMap<>();
        since.put("music", 1000L);
        since.put("fresh", 4500L);
        // At time 5000 with a settle period of 1200, "fresh" started only 500 ms ago and is left
        // out. That leaves "music" as primary with nothing to duck.
        DuckPolicy.Result solo = DuckPolicy.decide(since, 5000, 1200);
        assertEquals("music", solo.primary);
        assertTrue(solo.targets.isEmpty());
        since.put("video", 3000L);
        since.put("podcast", 3000L);
        DuckPolicy.Result r = DuckPolicy.decide(since, 5000, 1200);
        // With video and podcast both started at 3000, podcast is primary. The still-unsettled
        // "fresh" appears neither as primary nor as a target.
        assertEquals("podcast", r.primary);
        assertEquals(List.of("music", "video"), r.targets);
    }
}
