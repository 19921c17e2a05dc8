package com.alpha.alphaac.checks;

import org.bukkit.entity.Player;

/**
 * One check that Main runs on the events it listens to. Classes override either getName or
 * getCheckName, and either check, runCheck or handle; getName and check reach whichever is there.
 */
public interface Check {

    default String getName() { return getCheckName(); }

    default String getCheckName() { return getClass().getSimpleName(); }

    String getCategory();

    default void check(Player player, MovementData data, Object event) {
        if (data instanceof PlayerData) runCheck(player, (PlayerData) data, event);
        handle(player, data, event);
    }

    default void runCheck(Player player, PlayerData data, Object event) {}

    default void handle(Player player, MovementData data, Object event) {}
}
