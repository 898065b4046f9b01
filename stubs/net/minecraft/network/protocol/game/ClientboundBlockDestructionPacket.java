package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;

/**
 * Stand-in for the game's crack packet, which no registry serves here: the breaker's id, the block
 * and the crack stage, -1 for none.
 */
public record ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) {
}
