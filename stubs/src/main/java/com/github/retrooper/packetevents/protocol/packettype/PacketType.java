// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.packettype.PacketType) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() { }

    public static final class Play {
        private Play() { }

        /** Packets from the client. */
        public enum Client implements PacketTypeCommon {
            PONG, ANIMATION, INTERACT_ENTITY, PLAYER_DIGGING, USE_ITEM, PLAYER_FLYING, PLAYER_POSITION,
            PLAYER_ROTATION, PLAYER_POSITION_AND_ROTATION, PLAYER_BLOCK_PLACEMENT, WINDOW_CONFIRMATION,
            CLIENT_STATUS, CLICK_WINDOW, CLOSE_WINDOW, HELD_ITEM_CHANGE
        }

        /** Packets from the server. */
        public enum Server implements PacketTypeCommon {
            WINDOW_CONFIRMATION, PLUGIN_MESSAGE, ENTITY_TELEPORT, ENTITY_RELATIVE_MOVE,
            ENTITY_RELATIVE_MOVE_AND_ROTATION, ENTITY_ROTATION, ENTITY_VELOCITY, PING
        }
    }
}
