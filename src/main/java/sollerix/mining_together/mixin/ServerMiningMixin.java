/*
 * Hooks the server's per-player block-breaking logic so that several players can share progress on
 * one block. Start, stop and abort actions are forwarded to MiningManager. Each progress increment
 * is merged with the shared progress the manager returns, and the hook breaks the block itself
 * once the manager says shared mining is complete. The shadowed private fields let that break
 * reset the game mode's own destroy state.
 */
package sollerix.mining_together.mixin;

import sollerix.mining_together.BlockProgress;
import sollerix.mining_together.MiningManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
public abstract class ServerMiningMixin {
    @Shadow
    private ServerLevel level;

    @Shadow
    private ServerPlayer player;

    @Shadow
    private boolean isDestroyingBlock;

    @Shadow
    private BlockPos destroyPos;

    @Shadow
    private boolean hasDelayedDestroy;

    @Shadow
    private BlockPos delayedDestroyPos;

    @Shadow
    private int lastSentState;

    @Shadow
    public abstract boolean destroyBlock(BlockPos pos);

    /**
     * Injected at RETURN to read the vanilla progress. When recordMiningProgress returns null, the
     * vanilla value is left untouched.
     */
    @Inject(method = "incrementDestroyProgress", at = @At("RETURN"), cancellable = true)
    private void miningTogether$incrementDestroyProgress(
            BlockState state,
            BlockPos pos,
            int startTick,
            CallbackInfoReturnable<Float> cir) {
        float vanillaProgress = cir.getReturnValue();
        BlockProgress progress = MiningManager.recordMiningProgress(this.level, this.player, pos, vanillaProgress);
        if (progress != null) {
            // The order matters: the block is destroyed only if shared progress says so. After the
            // break the player's own progress, below 1.0, is reported, so that the game's delayed
            // destroy does not break the reset position as well.
            if (MiningManager.shouldCompleteSharedMining(this.level, this.player, pos, progress, vanillaProgress)
                    && miningTogether$completeSharedMining(pos)) {
                cir.setReturnValue(vanillaProgress);
                return;
            }

            // The player sees the larger of the two values, so shared progress can only raise it:
            // vanilla 0.3 and shared 0.7 report 0.7.
            cir.setReturnValue(Math.max(vanillaProgress, progress.getProgress()));
        }
    }

    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void miningTogether$destroyBlockReturn(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // Only successful destroys are finished. Because the shared break calls destroyBlock, this
        // injection also fires for shared completions.
        if (cir.getReturnValue()) {
            MiningManager.finishMining(this.level, pos);
        }
    }

    /**
     * At HEAD, the manager learns of each action before the game handles it.
     */
    @Inject(method = "handleBlockBreakAction", at = @At("HEAD"))
    private void miningTogether$handleBlockBreakAction(
            BlockPos pos,
            ServerboundPlayerActionPacket.Action action,
            Direction direction,
            int worldHeight,
            int sequence,
            CallbackInfo ci) {
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            MiningManager.startMining(this.level, this.player, pos);
        } else if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK
                || action == ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) {
            MiningManager.stopMining(this.level, this.player, pos);
        }
    }

    @Unique
    private boolean miningTogether$completeSharedMining(BlockPos pos) {
        BlockState state = this.level.getBlockState(pos);
        if (state.isAir()) {
            // Air cannot be broken, so the caller falls back to reporting the merged progress.
            return false;
        }

        boolean destroyed = this.destroyBlock(pos);
        if (!destroyed) {
            return false;
        }

        // 2001: block break particles and sound
        this.level.levelEvent(null, 2001, pos, Block.getId(state));
        // Stage -1 clears the crack overlay shown for this player's id.
        this.level.destroyBlockProgress(this.player.getId(), pos, -1);
        // Clearing the destroy flags and positions stops the game from continuing or
        // delay-destroying the position that was just broken.
        this.lastSentState = -1;
        this.isDestroyingBlock = false;
        this.hasDelayedDestroy = false;
        this.destroyPos = BlockPos.ZERO;
        this.delayedDestroyPos = BlockPos.ZERO;
        return true;
    }

}
