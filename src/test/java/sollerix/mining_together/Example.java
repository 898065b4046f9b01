/*
 * Plays three scenes in one run and prints what happens: two players mining one stone to
 * completion, one player mining a second stone and stopping so it heals, and an explosion over a
 * stone floor shown as a grid of percentages. The mod is loaded before the server starts, and
 * every block action is sent between server ticks. Progress is read straight from MiningStorage,
 * and cracksSent drains each player's captured packets, so every printout shows only the cracks
 * sent since the previous one.
 */
package sollerix.mining_together;

import static net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK;
import static net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Runs the mod on the stand-in server, doing the host's part: loads the mod as Fabric Loader does,
 * then a level with two players, whose block actions arrive between ticks as the game handles
 * them.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // The mixins and the mod's entrypoint have to be in place before the server exists or
        // anything ticks.
        Host.loadMod();
        System.out.println("Settings: " + FabricLoader.getInstance().getConfigDir().resolve(MiningTogether.MOD_ID + ".json"));
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.createLevel(Level.OVERWORLD);
        // Alex stands at x 2.5 and Steve at x -1.5, each two blocks from the centre 0.5 of the
        // shared stone.
        ServerPlayer alex = Host.join(level, 2.5D, 64.0D, 0.5D);
        ServerPlayer steve = Host.join(level, -1.5D, 64.0D, 0.5D);
        BlockPos shared = new BlockPos(0, 64, 0);
        // The second stone, three blocks along z, is mined by Alex alone.
        BlockPos single = new BlockPos(0, 64, 3);
        level.setBlock(shared, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
        level.setBlock(single, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);

        System.out.println("Alex and Steve mine the stone at 0 64 0 together; alone, stone takes 45 ticks.");
        // Both starts arrive before the first tick, so both players add from that tick on.
        Host.act(alex, START_DESTROY_BLOCK, shared);
        Host.act(steve, START_DESTROY_BLOCK, shared);
        // Ticks until the block is air; in MiningTest two players take 23 ticks where one takes
        // 45.
        while (!level.isEmptyBlock(shared)) {
            server.tickServer();
            System.out.printf("tick %3d  shared progress %s  cracks sent to Alex %s, to Steve %s%n",
                    level.getGameTime(), progress(level, shared), cracksSent(alex), cracksSent(steve));
        }
        System.out.println("The stone at 0 64 0 broke after " + level.getGameTime() + " ticks.");

        System.out.println("Alex mines the stone at 0 64 3 for 10 ticks, then stops.");
        Host.act(alex, START_DESTROY_BLOCK, single);
        // Ten ticks of stone at 1/45 each leave about 0.22 progress.
        for (int tick = 0; tick < 10; tick++) {
            server.tickServer();
        }
        // Aborting leaves the progress stored; it is held for a while and then heals.
        Host.act(alex, ABORT_DESTROY_BLOCK, single);
        long stopped = level.getGameTime();
        // Runs until the entry is dropped, which happens once healing brings the progress down to
        // nothing.
        while (MiningStorage.get(level, single) != null) {
            server.tickServer();
            // Prints once every 20 ticks, one line per second.
            if ((level.getGameTime() - stopped) % 20 == 0) {
                System.out.printf("%3d ticks after stopping  progress %s  cracks sent to Steve %s%n",
                        level.getGameTime() - stopped, progress(level, single), cracksSent(steve));
            }
        }
        System.out.println("The stone at 0 64 3 healed and was dropped " + (level.getGameTime() - stopped)
                + " ticks after Alex stopped; cracks sent to Steve " + cracksSent(steve));

        System.out.println("An explosion of radius 4 beside where the stone at 0 64 0 stood blasts three blocks out of a"
                + " stone floor at y 63, with TNT at 3 64 0. Progress in percent on the floor, x across, z down:");
        // A 9 by 9 stone floor at y 63 under the area.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-4, 63, -4), new BlockPos(4, 63, 4))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
        }
        BlockPos tnt = new BlockPos(3, 64, 0);
        // In ExplosionTest, TNT three blocks from the centre is gone after the blast, so it is
        // reported here.
        level.setBlock(tnt, Blocks.TNT.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
        // The centre 1.5 64.5 0.5 sits over the three floor blocks given as destroyed;
        // Host.explode lets the game remove them first and then calls the mod's handler, so their
        // neighbours now have open faces.
        Host.explode(level, new Vec3(1.5D, 64.5D, 0.5D), 4.0F, List.of(new BlockPos(0, 63, 0), new BlockPos(1, 63, 0), new BlockPos(2, 63, 0)));
        for (int z = -4; z <= 4; z++) {
            StringBuilder row = new StringBuilder();
            for (int x = -4; x <= 4; x++) {
                BlockPos pos = new BlockPos(x, 63, z);
                BlockProgress progress = MiningStorage.get(level, pos);
                // Air is printed as "--"; a block without an entry counts as 0%.
                row.append(level.isEmptyBlock(pos) ? "   --" : String.format("%5.0f", progress == null ? 0.0F : progress.getProgress() * 100.0F));
            }
            System.out.println(row);
        }
        System.out.println("The stone at 0 64 3 took " + progress(level, single) + "; the TNT at 3 64 0 "
                + (level.isEmptyBlock(tnt) ? "was primed and is gone" : "is still there") + "; " + cracksSent(steve).size() + " cracks sent to Steve.");
    }

    private static String progress(ServerLevel level, BlockPos pos) {
        BlockProgress progress = MiningStorage.get(level, pos);
        // "none " has five characters like "0.222", so the printed columns stay aligned.
        return progress == null ? "none " : String.format("%.3f", progress.getProgress());
    }

    /**
     * The crack stages that the mod sent the player since the last call; the game's own cracks,
     * under the miner's entity id, are left out.
     */
    private static List<Integer> cracksSent(ServerPlayer player) {
        // toList collects the stream at once, so the clear on the next line cannot empty the
        // returned list; clearing is what limits the next call to newer packets.
        List<Integer> stages = player.connection.sent.stream().filter(packet -> packet.id() < 0).map(packet -> packet.progress()).toList();
        player.connection.sent.clear();
        return stages;
    }
}
