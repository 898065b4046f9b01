package net.minecraft.world.level.block;

/**
 * Stand-in for the game's block registry, which no registry serves here: the few blocks that the
 * example and tests place, with the game's hardness and resistance.
 */
public final class Blocks {
    public static final Block AIR = new Block(0.0F, 0.0F);
    public static final Block STONE = new Block(1.5F, 6.0F);
    public static final Block DIRT = new Block(0.5F, 0.5F);
    public static final Block BEDROCK = new Block(-1.0F, 3_600_000.0F);
    public static final Block TNT = new TntBlock(0.0F, 0.0F);

    private Blocks() {
    }
}
