// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Fields: entityId, action. */
public class WrapperPlayClientInteractEntity extends PacketWrapper<WrapperPlayClientInteractEntity> {
    public enum InteractAction { INTERACT, ATTACK, INTERACT_AT }

    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) { super(event); }

    public int getEntityId() { return readInt("entityId"); }
    public InteractAction getAction() { return readEnum("action", InteractAction.class, InteractAction.INTERACT); }
}
