package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Stand-in for the game's TNT block, which no registry serves here. The lit TNT entity that the
 * game spawns is not modelled.
 */
public class TntBlock extends Block {
    public TntBlock(float destroyTime, float explosionResistance) {
        super(destroyTime, explosionResistance);
    }

    /**
     * Lights the TNT at pos on a server level; the caller turns the block to air.
     */
    public static boolean prime(Level level, BlockPos pos) {
        return level instanceof ServerLevel serverLevel && serverLevel.getBlockState(pos).is(Blocks.TNT);
    }
}
