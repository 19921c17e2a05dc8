/*
 * Keeps, for each player UUID, the last twenty packet actions, oldest first. Each one is stored as
 * a two-long array of the kind's ordinal and its time; remove drops the player's whole list.
 */
package com.alpha.alphaac.checks;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Keeps each player's last few packet actions with their times.
 */
public final class ActionTracker {

    public enum ActionKind { POSITION, POSITION_LOOK, ANIMATION, INTERACT, BLOCK_PLACE }

    private static final int MAX_ACTIONS = 20;

    private final Map<UUID, Deque<long[]>> actions = new ConcurrentHashMap<>();

    public final void record(Player player, ActionKind kind, long time) {
        Deque<long[]> history = actions.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>());
        // The concurrent map only guards creating the deque; adding to the ArrayDeque and trimming
        // it happen under its own lock.
        synchronized (history) {
            history.addLast(new long[]{kind.ordinal(), time});
            if (history.size() > MAX_ACTIONS) history.removeFirst();
        }
    }

    public final void remove(Player player) {
        actions.remove(player.getUniqueId());
    }
}
