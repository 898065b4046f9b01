package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for the game's ServerLevel, which no registry serves here: block states by position
 * within the overworld's height, its players, and the crack packets it sends them.
 */
public class ServerLevel extends Level {
    /**
     * Fixed to the overworld's -64 to 319 for every dimension; the game reads each dimension's own
     * height, so the nether there spans 0 to 255.
     */
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;
    private static final int MAX_HORIZONTAL = 30_000_000;

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * The blocks that destroyBlock dropped as items, oldest first.
     */
    public final List<BlockState> drops = new ArrayList<>();

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public List<ServerPlayer> players() {
        return this.players;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y
                && Math.abs(pos.getX()) < MAX_HORIZONTAL && Math.abs(pos.getZ()) < MAX_HORIZONTAL;
    }

    public BlockState getBlockState(BlockPos pos) {
        return this.blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        if (state.isAir()) {
            this.blocks.remove(pos);
        } else {
            this.blocks.put(pos, state);
        }
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (drop) {
            this.drops.add(state);
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
    }

    /**
     * Sounds and particles: nothing here shows them.
     */
    public void levelEvent(ServerPlayer player, int type, BlockPos pos, int data) {
    }

    /**
     * Sends a breaker's crack stage to the other players within 32 blocks; -1 takes it down.
     */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        ClientboundBlockDestructionPacket packet = new ClientboundBlockDestructionPacket(breakerId, pos, progress);
        for (ServerPlayer player : this.players) {
            if (player.getId() != breakerId && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) < 1024.0D) {
                player.connection.send(packet);
            }
        }
    }
}
