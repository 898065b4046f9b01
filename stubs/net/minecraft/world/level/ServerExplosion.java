package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the game's ServerExplosion, which no registry serves here: the fields and the
 * method that ServerExplosionMixin shadows and injects into. The caller names the blocks that the
 * blast reached; interactWithBlocks is private in the game and protected here, so that a woven
 * subclass can stand in for Mixin.
 */
public class ServerExplosion {
    private final ServerLevel level;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, Vec3 center, float radius) {
        this.level = level;
        this.center = center;
        this.radius = radius;
    }

    /**
     * Destroys the blocks that the blast reached, without drops.
     */
    protected void interactWithBlocks(List<BlockPos> blocks) {
        // The game runs onExplosionHit per block, priming TNT and dropping loot.
        for (BlockPos pos : blocks) {
            this.level.destroyBlock(pos, false);
        }
    }
}
