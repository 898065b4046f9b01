package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;

/**
 * Stand-in for a player's connection, which no registry serves here: it keeps the packets that
 * the player's client was sent.
 */
public class ServerGamePacketListenerImpl {
    public final List<ClientboundBlockDestructionPacket> sent = new ArrayList<>();

    public void send(ClientboundBlockDestructionPacket packet) {
        this.sent.add(packet);
    }
}
