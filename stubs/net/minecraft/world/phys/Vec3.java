package net.minecraft.world.phys;

/**
 * Stand-in for the game's Vec3, which no registry serves here.
 */
public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
