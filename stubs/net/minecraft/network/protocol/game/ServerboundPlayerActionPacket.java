package net.minecraft.network.protocol.game;

/**
 * Stand-in for the game's player action packet, which no registry serves here: the block-breaking
 * actions only.
 */
public final class ServerboundPlayerActionPacket {
    private ServerboundPlayerActionPacket() {
    }

    public enum Action {
        START_DESTROY_BLOCK,
        ABORT_DESTROY_BLOCK,
        STOP_DESTROY_BLOCK
    }
}
