// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.player.DiggingAction) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.protocol.player;

public enum DiggingAction {
    START_DIGGING, CANCELLED_DIGGING, FINISHED_DIGGING, DROP_ITEM_STACK, DROP_ITEM, RELEASE_USE_ITEM
}
