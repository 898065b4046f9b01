package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Stand-in for the game's BlockState, which no registry serves here: one state per block.
 */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return this.block;
    }

    public boolean is(Block block) {
        return this.block == block;
    }

    public boolean isAir() {
        return this.block == Blocks.AIR;
    }

    /**
     * The block's hardness; negative for an unbreakable block.
     */
    public float getDestroySpeed(Level level, BlockPos pos) {
        return this.block.defaultDestroyTime();
    }

    /**
     * The share of a break that one tick of bare-handed mining adds: 1 / hardness / 30, so stone
     * (1.5) takes 45 ticks. A block of hardness 0 breaks at once, an unbreakable one never.
     */
    public float getDestroyProgress(ServerPlayer player, Level level, BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        if (hardness < 0.0F) {
            return 0.0F;
        }
        // The game divides by 100 where the player can't harvest, as bare-handed stone.
        return hardness == 0.0F ? 1.0F : 1.0F / hardness / 30.0F;
    }
}
