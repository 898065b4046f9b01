package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for the game's ServerPlayerGameMode, which no registry serves here: a player's
 * block-breaking state, with the fields and methods that ServerMiningMixin shadows and injects
 * into. incrementDestroyProgress is private in the game and protected here, so that a woven
 * subclass can stand in for Mixin. The client's own finished-break check on STOP is left out.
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
    private int lastSentState = -1;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.level();
    }

    public void tick() {
        this.gameTicks++;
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

    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction direction, int worldHeight, int sequence) {
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            if (this.player.isCreative()) {
                destroyBlock(pos);
                return;
            }
            this.destroyProgressStart = this.gameTicks;
            this.isDestroyingBlock = true;
            this.destroyPos = pos.immutable();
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
