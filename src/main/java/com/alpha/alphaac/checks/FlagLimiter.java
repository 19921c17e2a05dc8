/*
 * Rate-limits reports per player and check name. canFlag returns true and stamps the time only
 * when the last allowed report for that pair was at least 1000 ms ago.
 */
package com.alpha.alphaac.checks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Lets a check report a player at most once a second.
 */
public final class FlagLimiter {

    private static final long MIN_GAP_MS = 1000L;

    private final Map<String, Long> lastFlags = new ConcurrentHashMap<>();

    public final boolean canFlag(MovementData data, String check) {
        long now = System.currentTimeMillis();
        // Key example: "<uuid>:Speed". remove deletes every key that starts with the player's UUID
        // prefix.
        String key = data.player.getUniqueId() + ":" + check;
        Long last = lastFlags.get(key);
        if (last != null && now - last < MIN_GAP_MS) return false;
        lastFlags.put(key, now);
        return true;
    }

    public final void remove(Player player) {
        lastFlags.keySet().removeIf(key -> key.startsWith(player.getUniqueId() + ":"));
    }
}
