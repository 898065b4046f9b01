package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's BlockPos, which no registry serves here. asLong packs x and z in 26 bits
 * each and y in 12, and of unpacks them.
 */
public record BlockPos(int x, int y, int z) {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }

    public long asLong() {
        return ((long) this.x & 0x3FFFFFFL) << 38 | ((long) this.z & 0x3FFFFFFL) << 12 | (this.y & 0xFFFL);
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /**
     * Unlike the game, which yields positions from one reused mutable position that callers must
     * copy with immutable(), this stub returns a list of separate positions.
     */
    public static Iterable<BlockPos> betweenClosed(BlockPos first, BlockPos second) {
        List<BlockPos> positions = new ArrayList<>();
        for (int x = Math.min(first.x, second.x); x <= Math.max(first.x, second.x); x++) {
            for (int y = Math.min(first.y, second.y); y <= Math.max(first.y, second.y); y++) {
                for (int z = Math.min(first.z, second.z); z <= Math.max(first.z, second.z); z++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(this.x + dx, this.y + dy, this.z + dz);
    }

    public BlockPos relative(Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos immutable() {
        return this;
    }
}
