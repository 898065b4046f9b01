package sollerix.mining_together;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.BeforeEach;

/**
 * A loaded mod with default settings and a fresh stand-in server with one level.
 */
abstract class ServerTest {
    protected MinecraftServer server;
    protected ServerLevel level;

    @BeforeEach
    void startServer() throws Exception {
        Host.loadMod();
        MiningTogether.Config defaults = new MiningTogether.Config();
        // Tests change the shared CONFIG, so every public field is reset to a fresh default before
        // each test.
        for (Field field : MiningTogether.Config.class.getFields()) {
            field.set(MiningTogether.CONFIG, field.get(defaults));
        }
        this.server = new MinecraftServer();
        this.level = this.server.createLevel(Level.OVERWORLD);
        // MiningStorage is reached statically, so entries from an earlier test would otherwise
        // survive into this one.
        MiningStorage.clear(this.level);
    }

    protected BlockPos place(Block block, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        this.level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
        return pos;
    }

    protected void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            this.server.tickServer();
        }
    }

    protected float progress(BlockPos pos) {
        BlockProgress progress = MiningStorage.get(this.level, pos);
        return progress == null ? 0.0F : progress.getProgress();
    }

    /**
     * The crack stage that the player's client last got from the mod for the block, -1 for none.
     * The mod's cracks carry a negative breaker id; the game's own carry the miner's entity id.
     */
    protected static int shownStage(ServerPlayer player, BlockPos pos) {
        int stage = -1;
        for (ClientboundBlockDestructionPacket packet : player.connection.sent) {
            // The last matching packet wins, so a later clear overrides an earlier stage.
            if (packet.id() < 0 && packet.pos().equals(pos)) {
                stage = packet.progress();
            }
        }
        return stage;
    }
}
