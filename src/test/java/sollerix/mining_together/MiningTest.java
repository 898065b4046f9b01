/*
 * Tests shared mining on a stone at 0 64 0, with Alex and Steve two blocks away on either side and
 * every block action sent between ticks. The tests tick the server and check the summed progress,
 * the tick on which the block breaks, drops, the off switches and creative mode, hold and heal
 * timing, which cracks each player sees, and the per-tick, per-player and per-dimension caps. Each
 * test starts from the defaults that ServerTest restores and a fresh level, so settings changed in
 * one test do not reach the next.
 */
package sollerix.mining_together;

import static net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK;
import static net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK;
import static net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MiningTest extends ServerTest {
    /**
     * What one tick of mining stone adds: 1 / 1.5 / 30.
     */
    private static final float STONE_SHARE = 1.0F / 1.5F / 30.0F;
    /**
     * Progress is a sum of floats, so exact equality would fail on rounding.
     */
    private static final float EPSILON = 1.0E-5F;

    private BlockPos pos;
    private ServerPlayer alex;
    private ServerPlayer steve;

    @BeforeEach
    void placeStoneBetweenTwoPlayers() {
        this.pos = place(Blocks.STONE, 0, 64, 0);
        this.alex = Host.join(this.level, 2.5D, 64.0D, 0.5D);
        this.steve = Host.join(this.level, -1.5D, 64.0D, 0.5D);
    }

    @Test
    void twoPlayersBreakOneBlockSoonerThanEitherAlone() {
        Host.act(this.alex, START_DESTROY_BLOCK, this.pos);
        Host.act(this.steve, START_DESTROY_BLOCK, this.pos);

        // 22 ticks of two shares give 44/45, about 0.978, just short of breaking.
        tick(22);
        assertEquals(22 * 2 * STONE_SHARE, progress(this.pos), EPSILON);
        // The 23rd tick adds the last 1/45 and reaches 1.0.
        tick(1);

        // Alone, stone takes 45 ticks; together 23. Alex's tick, the first, completed it, and
        // reported Alex's own progress back to the game.
        assertTrue(this.level.isEmptyBlock(this.pos));
        assertEquals(24 * STONE_SHARE, ((Host.WovenGameMode) this.alex.gameMode).lastProgress, EPSILON);
        // Two players mined it, but it drops only once.
        assertEquals(List.of(Blocks.STONE.defaultBlockState()), this.level.drops);
        assertNull(MiningStorage.get(this.level, this.pos));
        // Steve's mod crack is cleared once the block is gone.
        assertEquals(-1, shownStage(this.steve, this.pos));
    }

    @Test
    void aBreakThatTheClientReportedEarlyIsFinishedOnlyWhereItWasMined() {
        // A stone at 0 0 0 shows that finishing the early report breaks nothing but the block that
        // was mined.
        BlockPos origin = place(Blocks.STONE, 0, 0, 0);
        Host.act(this.alex, START_DESTROY_BLOCK, this.pos);
        Host.act(this.steve, START_DESTROY_BLOCK, this.pos);
        tick(10);
        // Alex's client reports the break finished early, so the server mines on as a delayed
        // destroy. Alex keeps mining, and the shared progress breaks the block in Alex's tick.
        Host.act(this.alex, STOP_DESTROY_BLOCK, this.pos);
        Host.act(this.alex, START_DESTROY_BLOCK, this.pos);
        // 10 + 13 = 23 ticks, the two-player break time.
        tick(13);

        assertTrue(this.level.isEmptyBlock(this.pos));
        assertFalse(this.level.isEmptyBlock(origin));
    }

    @Test
    void theModAddsNothingForCreativePlayersOrWhenSwitchedOff() {
        Host.act(this.alex, START_DESTROY_BLOCK, this.pos);
        tick(3);
        this.alex.setCreative(true);
        // After one tick in creative, the 3 ticks of stored progress are gone and the block still
        // stands.
        tick(1);
        assertNull(MiningStorage.get(this.level, this.pos));
        assertFalse(this.level.isEmptyBlock(this.pos));

        this.alex.setCreative(false);
        MiningTogether.CONFIG.teamMiningEnabled = false;
        Host.act(this.alex, START_DESTROY_BLOCK, this.pos);
        Host.act(this.steve, START_DESTROY_BLOCK, this.pos);
        tick(3);
        // With team mining off, two miners add only one share a tick: 3 ticks give 3/45.
        assertEquals(3 * STONE_SHARE, progress(this.pos), EPSILON);

        MiningTogether.CONFIG.miningProgressEnabled = false;
        BlockPos other = place(Blocks.STONE, 5, 64, 0);
        Host.act(this.alex, START_DESTROY_BLOCK, other);
        tick(3);
        // With progress tracking off, a newly mined block gets no entry at all.
        assertNull(MiningStorage.get(this.level, other));
    }

    @Test
    void aStoppedBlockHoldsItsProgressThenHealsAndIsDropped() {
        Host.act(this.alex, START_DESTROY_BLOCK, this.pos);
        // Nine ticks give 9/45 = 0.2.
        tick(9);
        Host.act(this.alex, ABORT_DESTROY_BLOCK, this.pos);
        float mined = progress(this.pos);

        // 5 seconds of 20 ticks hold the progress, then 10% a second comes off.
        tick(100);
        assertEquals(mined, progress(this.pos));
        // One more second takes off 0.1, leaving 0.1, shown to Steve as stage 1.
        tick(20);
        assertEquals(mined - 0.1F, progress(this.pos), EPSILON);
        assertEquals(1, shownStage(this.steve, this.pos));
        // 20 ticks remove the remaining 0.1; the extra tick lets the entry be dropped and Steve's
        // crack cleared.
        tick(21);
        assertNull(MiningStorage.get(this.level, this.pos));
        assertEquals(-1, shownStage(this.steve, this.pos));

        BlockPos other = place(Blocks.STONE, 1, 64, 0);
        Host.act(this.alex, START_DESTROY_BLOCK, other);
        tick(5);
        Host.act(this.alex, ABORT_DESTROY_BLOCK, other);
        // Flags 0 remove the block quietly; one tick later its entry is gone, since there is no
        // block left to heal.
        this.level.setBlock(other, Blocks.AIR.defaultBlockState(), 0);
        tick(1);
        assertNull(MiningStorage.get(this.level, other));
    }

    @Test
    void nearbyPlayersSeeTheCracksWithinTheirLimits() {
        BlockPos farther = place(Blocks.STONE, 6, 64, 0);
        // Bob stands by the farther stone; the player at x 40.5 is too far to receive any crack.
        ServerPlayer bob = Host.join(this.level, 6.5D, 65.0D, 0.5D);
        ServerPlayer far = Host.join(this.level, 40.5D, 64.0D, 0.5D);
        Host.act(this.alex, START_DESTROY_BLOCK, this.pos);
        tick(10);

        int breakerId = MiningStorage.get(this.level, this.pos).getBreakerId();
        // A negative id keeps the mod's cracks apart from the game's, which carry the miner's
        // entity id.
        assertTrue(breakerId < 0);
        // 10 ticks give about 0.22, shown as stage 2.
        assertEquals(2, shownStage(this.steve, this.pos));
        assertTrue(this.steve.connection.sent.stream().filter(packet -> packet.id() < 0).allMatch(packet -> packet.id() == breakerId));
        assertTrue(far.connection.sent.isEmpty());

        // At most one crack: at each rebalance, every 5 ticks, the nearer stays and the farther
        // gives way.
        MiningTogether.CONFIG.maxVisibleCracksPerPlayer = 1;
        Host.act(bob, START_DESTROY_BLOCK, farther);
        tick(10);
        // After 20 ticks, about 0.44, Steve sees stage 4 on the stone two blocks away and nothing
        // on the one eight blocks away.
        assertEquals(4, shownStage(this.steve, this.pos));
        assertEquals(-1, shownStage(this.steve, farther));

        this.steve.setPos(100.5D, 64.0D, 0.5D);
        // Five ticks reach the next rebalance, which clears the crack for the player now far away.
        tick(5);
        assertEquals(-1, shownStage(this.steve, this.pos));

        MiningTogether.CONFIG.visualCracksEnabled = false;
        // Switching cracks off clears them within one tick, even for the blocks' own miners.
        tick(1);
        assertEquals(-1, shownStage(this.alex, this.pos));
        assertEquals(-1, shownStage(bob, farther));

        // A limit of 0 shows no cracks at all, not even to the block's miners.
        MiningTogether.CONFIG.visualCracksEnabled = true;
        MiningTogether.CONFIG.maxVisibleCracksPerPlayer = 0;
        this.alex.connection.sent.clear();
        tick(10);
        // Only clearing packets, progress -1, may still be sent.
        assertTrue(this.alex.connection.sent.stream().noneMatch(packet -> packet.id() < 0 && packet.progress() >= 0));
    }

    @Test
    void eachPlayerAddsOncePerTickAndTheFirstMinersRolePassesOn() {
        MiningTogether.CONFIG.otherPlayerContributionMultiplier = 0.5F;
        Host.act(this.alex, START_DESTROY_BLOCK, this.pos);
        Host.act(this.steve, START_DESTROY_BLOCK, this.pos);
        tick(2);
        // One full share plus a half share per tick: 2 ticks give 3/45.
        assertEquals(2 * 1.5F * STONE_SHARE, progress(this.pos), EPSILON);

        float before = progress(this.pos);
        ((Host.WovenGameMode) this.alex.gameMode).incrementDestroyProgress(Blocks.STONE.defaultBlockState(), this.pos, 0);
        assertEquals(before, progress(this.pos));

        Host.act(this.alex, ABORT_DESTROY_BLOCK, this.pos);
        tick(1);
        // Once Alex stops, Steve becomes the first miner and adds a full 1/45, not half of it.
        assertEquals(before + STONE_SHARE, progress(this.pos), EPSILON);
    }

    @Test
    void eachDimensionTracksAtMostItsCap() {
        MiningTogether.CONFIG.maxTrackedBlocksPerDimension = 1;
        ServerLevel nether = this.server.createLevel(Level.NETHER);
        // The new level's storage is cleared, like the overworld's in ServerTest, so leftover
        // entries cannot fill its cap.
        MiningStorage.clear(nether);
        BlockPos second = place(Blocks.STONE, 3, 64, 0);
        nether.setBlock(this.pos, Blocks.STONE.defaultBlockState(), 0);
        ServerPlayer bob = Host.join(nether, 2.5D, 64.0D, 0.5D);
        Host.act(this.alex, START_DESTROY_BLOCK, this.pos);
        Host.act(this.steve, START_DESTROY_BLOCK, second);
        Host.act(bob, START_DESTROY_BLOCK, this.pos);
        tick(3);

        assertNotNull(MiningStorage.get(this.level, this.pos));
        // Alex's block, started first, takes the overworld's single slot; Steve's gets none, while
        // the nether keeps its own cap.
        assertNull(MiningStorage.get(this.level, second));
        assertNotNull(MiningStorage.get(nether, this.pos));
    }

    @Test
    void healingIsLimitedToTheUpdatesAllowedPerTick() {
        // With no hold, healing begins on the tick after the aborts.
        MiningTogether.CONFIG.miningProgressHoldSeconds = 0.0F;
        MiningTogether.CONFIG.maxProgressUpdatesPerTick = 1;
        BlockPos second = place(Blocks.STONE, 3, 64, 0);
        Host.act(this.alex, START_DESTROY_BLOCK, this.pos);
        Host.act(this.steve, START_DESTROY_BLOCK, second);
        tick(5);
        Host.act(this.alex, ABORT_DESTROY_BLOCK, this.pos);
        Host.act(this.steve, ABORT_DESTROY_BLOCK, second);
        float mined = progress(this.pos) + progress(second);

        tick(2);
        // Two ticks with one update allowed per tick heal only two regen steps in total across
        // both blocks, not two per block.
        assertEquals(mined - 2 * MiningTogether.CONFIG.miningRegenPerTick(), progress(this.pos) + progress(second), EPSILON);
    }
}
