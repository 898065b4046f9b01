package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for the game's ServerPlayerGameMode, which no registry serves here: a player's
 * block-breaking state, with the fields and methods that ServerMiningMixin shadows and injects
 * into. incrementDestroyProgress is private in the game and protected here, so that a woven
 * subclass can stand in for Mixin. A break that the client reports finished on STOP is always
 * taken as a delayed destroy, which the server mines on until its own count is full.
 */
public class ServerPlayerGameMode {
    private ServerLevel level;
    private ServerPlayer player;
    private int gameTicks;
    private boolean isDestroyingBlock;
    private int destroyProgressStart;
    private BlockPos destroyPos = BlockPos.ZERO;
    private boolean hasDelayedDestroy;
    private BlockPos delayedDestroyPos = BlockPos.ZERO;
    private int delayedTickStart;
    private int lastSentState = -1;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.level();
    }

    public void tick() {
        this.gameTicks++;
        if (this.hasDelayedDestroy) {
            BlockState state = this.level.getBlockState(this.delayedDestroyPos);
            if (state.isAir()) {
                this.hasDelayedDestroy = false;
            } else if (incrementDestroyProgress(state, this.delayedDestroyPos, this.delayedTickStart) >= 1.0F) {
                this.hasDelayedDestroy = false;
                destroyBlock(this.delayedDestroyPos);
            }
            return;
        }
        if (!this.isDestroyingBlock) {
            return;
        }
        BlockState state = this.level.getBlockState(this.destroyPos);
        if (state.isAir()) {
            this.level.destroyBlockProgress(this.player.getId(), this.destroyPos, -1);
            this.lastSentState = -1;
            this.isDestroyingBlock = false;
        } else {
            incrementDestroyProgress(state, this.destroyPos, this.destroyProgressStart);
        }
    }

    /**
     * Ignores direction, worldHeight and sequence and checks no reach; the game checks reach and
     * height first and acknowledges the sequence.
     */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction direction, int worldHeight, int sequence) {
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            if (this.player.isCreative()) {
                destroyBlock(pos);
                return;
            }
            // The game breaks the block on START when one tick's progress reaches 1; here only
            // tick breaks it.
            this.destroyProgressStart = this.gameTicks;
            this.isDestroyingBlock = true;
            this.destroyPos = pos.immutable();
        } else if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK && pos.equals(this.destroyPos)) {
            if (!this.hasDelayedDestroy) {
                this.isDestroyingBlock = false;
                this.hasDelayedDestroy = true;
                this.delayedDestroyPos = pos;
                this.delayedTickStart = this.destroyProgressStart;
            }
        } else {
            this.isDestroyingBlock = false;
            this.lastSentState = -1;
            this.level.destroyBlockProgress(this.player.getId(), pos, -1);
        }
    }

    protected float incrementDestroyProgress(BlockState state, BlockPos pos, int startTick) {
        float progress = state.getDestroyProgress(this.player, this.level, pos) * (this.gameTicks - startTick + 1);
        int stage = (int) (progress * 10.0F);
        if (stage != this.lastSentState) {
            this.level.destroyBlockProgress(this.player.getId(), pos, stage);
            this.lastSentState = stage;
        }
        return progress;
    }

    public boolean destroyBlock(BlockPos pos) {
        return this.level.destroyBlock(pos, !this.player.isCreative());
    }
}
