package sollerix.mining_together;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Runs the mod on the stand-in server, doing the host's part: loads the mod as Fabric Loader does,
 * then a level with two players, ticked as the game ticks it.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Host.loadMod();
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.createLevel(Level.OVERWORLD);
        ServerPlayer alex = Host.join(level, 2.5D, 64.0D, 0.5D);
        ServerPlayer steve = Host.join(level, -1.5D, 64.0D, 0.5D);

        for (int tick = 0; tick < 20; tick++) {
            server.tickServer();
        }
        System.out.println("Ticked " + level.getGameTime() + " ticks with players " + alex.getId() + " and " + steve.getId()
                + "; settings in " + FabricLoader.getInstance().getConfigDir().resolve(MiningTogether.MOD_ID + ".json"));
    }
}
