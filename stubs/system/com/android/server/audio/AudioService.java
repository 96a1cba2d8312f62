/*
 * Stand-in for Android's com.android.server.audio.AudioService, which only exists inside
 * system_server. It holds real per-stream volumes, the active players and the audio focus stack,
 * with only the members the module looks up: what its hooks and DuckController call.
 */
package com.android.server.audio;

import android.content.Context;
import android.media.AudioFocusInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AudioService {
    private static final int MAX_INDEX = 15;

    private final int[] volumes = new int[12];
    private final List<AudioPlaybackConfiguration> players = new ArrayList<>();
    private final List<AudioFocusInfo> focusStack = new ArrayList<>();

    public AudioService(Context context) {
        java.util.Arrays.fill(volumes, MAX_INDEX / 2);
        // As system_server's playback monitor does: players made from here on can be driven, and
        // a dead one leaves the list.
        AudioPlaybackConfiguration.sPlayerDeathMonitor =
                piid -> players.removeIf(p -> p.getPlayerInterfaceId() == piid);
    }

    public void systemReady() {
        // Nothing to start here; the module's hook only needs the call.
    }

    public int getStreamVolume(int streamType) {
        return volumes[streamType];
    }

    public void setStreamVolume(int streamType, int index, int flags, String callingPackage) {
        volumes[streamType] = Math.max(0, Math.min(MAX_INDEX, index));
    }

    public void adjustStreamVolume(int streamType, int direction, int flags, String callingPackage) {
        if (direction == AudioManager.ADJUST_RAISE || direction == AudioManager.ADJUST_LOWER) {
            volumes[streamType] = Math.max(0, Math.min(MAX_INDEX, volumes[streamType] + direction));
        }
    }

    /** The live list: players that start or stop are added to or removed from it. */
    public List<AudioPlaybackConfiguration> getActivePlaybackConfigurations() {
        return players;
    }

    /** The live focus stack, top holder last. */
    public List<AudioFocusInfo> getFocusStack() {
        return focusStack;
    }
}
