package sollerix.mining_together.mixin;

import java.util.List;

import sollerix.mining_together.MiningManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each server explosion on to MiningManager, so the blocks around the blast crack.
 */
@Mixin(ServerExplosion.class)
public abstract class ServerExplosionMixin {
    /**
     * Shadowed fields bind by name and type to ServerExplosion's own; the test Host copies them by
     * name as well, so a renamed field fails in both.
     */
    @Shadow
    @Final
    private ServerLevel level;

    @Shadow
    @Final
    private Vec3 center;

    @Shadow
    @Final
    private float radius;

    /**
     * Runs after the blast has destroyed its blocks, so the destroyed list marks the open faces
     * around the crater.
     */
    @Inject(method = "interactWithBlocks", at = @At("RETURN"))
    private void miningTogether$interactWithBlocks(List<BlockPos> blocks, CallbackInfo ci) {
        // The list is the same one the game just processed, so MiningManager sees exactly the
        // blocks the blast reached.
        MiningManager.damageExplosion(this.level, this.center.x, this.center.y, this.center.z, this.radius, blocks);
    }
}
