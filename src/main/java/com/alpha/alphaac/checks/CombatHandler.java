/*
 * Handles one attack: it stamps lastCombatTime and appends the time to a list capped at twenty
 * entries. Unless the player is combat-exempt or checks.combat.killaura is off, it asks
 * CheatChecks whether the timing is suspicious, and if so flags Killaura and cancels the packet
 * event.
 */
package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;

import org.bukkit.entity.Player;

/**
 * Records each attack and reports attack timing that is too regular for a person.
 */
public final class CombatHandler {

    private static final int MAX_ATTACKS = 20;

    private CombatHandler() {}

    public static void handleAttack(Player player, PlayerData data, long time, PacketReceiveEvent event, Main plugin) {
        data.lastCombatTime = time;
        synchronized (data.attackTimes) {
            data.attackTimes.add(time);
            if (data.attackTimes.size() > MAX_ATTACKS) data.attackTimes.remove(0);
        }
        data.reachExempt = CheatChecks.isCombatExempt(player);
        if (data.reachExempt || !plugin.isCheckEnabled("combat", "killaura")) return;
        boolean suspicious;
        // The list is read under the same lock it is written under.
        synchronized (data.attackTimes) {
            suspicious = CheatChecks.isTimingSuspicious(data.attackTimes);
        }
        if (suspicious) {
            plugin.flag(player, "Killaura", "attack-timing", null);
            event.setCancelled(true);
        }
    }
}
