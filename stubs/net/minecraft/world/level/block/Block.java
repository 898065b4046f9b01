package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for the game's Block, which no registry serves here: hardness, explosion resistance and
 * one block state, whose id is its place in the order blocks were made.
 */
public class Block {
    public static final int UPDATE_ALL_IMMEDIATE = 11;
    private static final List<BlockState> STATES = new ArrayList<>();

    private final float destroyTime;
    private final float explosionResistance;
    private final BlockState defaultState;

    public Block(float destroyTime, float explosionResistance) {
        this.destroyTime = destroyTime;
        this.explosionResistance = explosionResistance;
        this.defaultState = new BlockState(this);
        STATES.add(this.defaultState);
    }

    public static int getId(BlockState state) {
        return STATES.indexOf(state);
    }

    public float defaultDestroyTime() {
        return this.destroyTime;
    }

    public float getExplosionResistance() {
        return this.explosionResistance;
    }

    public BlockState defaultBlockState() {
        return this.defaultState;
    }
}
