package net.minecraft.world.level;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Stand-in for the game's Level, which no registry serves here: its dimension and game time.
 */
public abstract class Level {
    /**
     * Unlike the game's keys, these hold no registry name, only the identifier.
     */
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(new Identifier("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = new ResourceKey<>(new Identifier("minecraft", "the_nether"));

    private final ResourceKey<Level> dimension;
    private long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public long getGameTime() {
        return this.gameTime;
    }

    public void tickTime() {
        this.gameTime++;
    }
}
