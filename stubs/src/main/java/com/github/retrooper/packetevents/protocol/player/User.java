// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.player.User) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.protocol.player;

/** The connection of one player. */
public class User {
    private final ClientVersion clientVersion;

    public User(ClientVersion clientVersion) { this.clientVersion = clientVersion; }

    public ClientVersion getClientVersion() { return clientVersion; }
}
