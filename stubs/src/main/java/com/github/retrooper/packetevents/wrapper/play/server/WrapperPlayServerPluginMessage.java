// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Fields: channel, data. setData changes what the client receives. */
public class WrapperPlayServerPluginMessage extends PacketWrapper<WrapperPlayServerPluginMessage> {
    public WrapperPlayServerPluginMessage(PacketSendEvent event) { super(event); }

    public String getChannelName() { return readString("channel"); }
    public byte[] getData() { return readBytes("data"); }
    public void setData(byte[] data) { write("data", data); }
}
