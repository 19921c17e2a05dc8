/*
 * Counts movement packets a player sends while riding a vehicle and flags BadPackets (B) when they
 * pile up. It flags BadPackets (C) when the player digs or places while MovementData marks a GUI
 * as opened less than two ticks ago. Both are skipped when the movement/badpackets check is
 * disabled.
 */
package com.alpha.alphaac.checks;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import org.bukkit.entity.Player;

@SuppressWarnings("unused")
public final class BadPacketsCheck {

    @SuppressWarnings("unused")
    private static void checkPacket(Player player, MovementData d, PacketReceiveEvent packet, com.alpha.alphaac.Main plugin) {
        if (!plugin.isCheckEnabled("movement", "badpackets")) return;
        PacketTypeCommon type = packet.getPacketType();

        if (type.equals(PacketType.Play.Client.PLAYER_FLYING)
                || type.equals(PacketType.Play.Client.PLAYER_POSITION)
                || type.equals(PacketType.Play.Client.PLAYER_ROTATION)
                || type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {

            if (player.isInsideVehicle()) {
                d.addViolations("BadPackets (B)", 1.0);
                // Each in-vehicle movement packet adds 1.0, so from zero the fourth one reports
                // (4.0 > 3.0), and the score then restarts at zero.
                if (d.getViolations("BadPackets (B)") > 3.0) {
                    plugin.flag(player, "BadPackets (B)", "Movement packets while in vehicle", null);
                    d.setViolations("BadPackets (B)", 0.0);
                }
            } else {
                // Any movement packet sent outside a vehicle lowers the score by 0.1.
                d.reduceViolations("BadPackets (B)", 0.1);
            }
        }

        if (type.equals(PacketType.Play.Client.PLAYER_DIGGING)
                || type.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {

            // C keeps no score: every dig or place packet inside the two-tick window reports on
            // its own.
            if (d.getGuiOpenTicks() < 2 && d.guiOpen) {
                plugin.flag(player, "BadPackets (C)", "Interact while GUI opened", null);
            }
        }
    }
}
