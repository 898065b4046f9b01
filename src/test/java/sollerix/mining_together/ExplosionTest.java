/*
 * Tests explosion damage by calling Host.explode with a fixed centre and a chosen list of
 * destroyed blocks, then reading the stored progress and the crack packets sent to players. Each
 * test starts from the defaults that ServerTest restores, and changes only the settings it checks:
 * the damage cap, drops on completion, the per-explosion limit and the off switch. The cases show
 * that only blocks with an open face are damaged, that damage grows for nearer and softer blocks
 * up to a cap of 0.35, and how long the damage is held before it heals.
 */
package sollerix.mining_together;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ExplosionTest extends ServerTest {
    /**
     * The centre of block 0 64 0.
     */
    private static final Vec3 CENTER = new Vec3(0.5D, 64.5D, 0.5D);

    private void explode(float radius, List<BlockPos> destroyed) {
        Host.explode(this.level, CENTER, radius, destroyed);
    }

    @Test
    void anExplosionCracksTheExposedBlocksAroundItsCraterThenTheyHeal() {
        List<BlockPos> crater = new ArrayList<>();
        // An 11 block cube of stone, x and z from -5 to 5 and y from 59 to 69.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-5, 59, -5), new BlockPos(5, 69, 5))) {
            place(Blocks.STONE, pos.getX(), pos.getY(), pos.getZ());
            // The crater is every block within squared distance 4 of 0 64 0: 0 66 0 gives 0+4+0 =
            // 4 and is in, 2 66 2 gives 4+4+4 = 12 and is out.
            if (pos.getX() * pos.getX() + (pos.getY() - 64) * (pos.getY() - 64) + pos.getZ() * pos.getZ() <= 4) {
                crater.add(pos);
            }
        }
        // 0 67 0 sits right above the crater's top block 0 66 0, so it has an open face, three
        // blocks from the centre; 2 66 2 is within the radius but all its neighbours are still
        // stone.
        BlockPos edge = new BlockPos(0, 67, 0);
        BlockPos buried = new BlockPos(2, 66, 2);
        // TNT and bedrock both stand three blocks from the centre, inside the radius 4.
        BlockPos tnt = place(Blocks.TNT, 3, 64, 0);
        BlockPos bedrock = place(Blocks.BEDROCK, 0, 64, 3);
        // Alex stands at the centre, so the crack packets for the edge block reach him.
        ServerPlayer alex = Host.join(this.level, 0.5D, 64.0D, 0.5D);

        explode(4.0F, crater);

        assertTrue(crater.stream().allMatch(this.level::isEmptyBlock));
        // Some damage, but no more than the cap of 0.35 that the next test shows.
        assertTrue(progress(edge) > 0.0F && progress(edge) <= 0.35F);
        assertEquals(3, shownStage(alex, edge));
        assertNull(MiningStorage.get(this.level, buried));
        assertNull(MiningStorage.get(this.level, bedrock));
        assertTrue(this.level.isEmptyBlock(tnt));

        // 10 seconds of 20 ticks hold the damage, then 10% a second comes off.
        float damage = progress(edge);
        // 200 ticks are the 10 second hold; the value must not change during it.
        tick(200);
        assertEquals(damage, progress(edge));
        // 80 more ticks are 4 seconds at 10% a second, up to 0.4 of healing, more than the 0.35
        // cap, so the entry must be gone.
        tick(80);
        assertNull(MiningStorage.get(this.level, edge));
        assertEquals(-1, shownStage(alex, edge));
    }

    @Test
    void blocksTakeMoreDamageNearerAndSofterUpToTheCap() {
        BlockPos near = place(Blocks.STONE, 3, 64, 0);
        BlockPos far = place(Blocks.STONE, 5, 64, 0);
        BlockPos soft = place(Blocks.DIRT, 0, 64, 5);

        explode(4.0F, List.of());

        // The stone at 3 64 0 is 3 blocks from the centre and reaches the cap of 0.35.
        assertEquals(0.35F, progress(near));
        // The stone at 5 64 0 is 5 blocks away; the expected expression works out to about 0.106,
        // well below the cap.
        assertEquals(6.0F * (4.0F / 6.0F) * (4.0F / 6.0F) / (6.3F * 4.0F), progress(far), 1.0E-5F);
        // Dirt at the same 5 blocks reaches the cap, so a softer block takes more damage at equal
        // distance.
        assertEquals(0.35F, progress(soft));
    }

    @Test
    void completedBlocksBreakWithDropsOnlyWhenAskedFor() {
        // A cap of 1 lets the nearby dirt complete; without the drops setting it is removed with
        // no drops and no stored entry.
        MiningTogether.CONFIG.explosionMaxDamagePerBlock = 1.0F;
        BlockPos pos = place(Blocks.DIRT, 3, 64, 0);
        explode(4.0F, List.of());
        assertTrue(this.level.isEmptyBlock(pos));
        assertNull(MiningStorage.get(this.level, pos));
        assertTrue(this.level.drops.isEmpty());

        MiningTogether.CONFIG.explosionCompletedBlockDrops = true;
        place(Blocks.DIRT, 3, 64, 0);
        explode(4.0F, List.of());
        // With drops switched on, the completed dirt yields exactly one dirt drop.
        assertEquals(List.of(Blocks.DIRT.defaultBlockState()), this.level.drops);
    }

    @Test
    void aPositiveLimitDamagesOnlyTheStrongestBlocks() {
        // A limit of 1 with two candidates at the same 5 blocks: only the dirt, which takes the
        // larger damage, is damaged.
        MiningTogether.CONFIG.maxExplosionDamagedBlocksPerExplosion = 1;
        BlockPos stone = place(Blocks.STONE, 5, 64, 0);
        BlockPos dirt = place(Blocks.DIRT, 0, 64, 5);

        explode(4.0F, List.of());

        assertNull(MiningStorage.get(this.level, stone));
        assertEquals(0.35F, progress(dirt));
    }

    @Test
    void switchedOffLimitedToNoneOrWithoutRadiusNothingChanges() {
        BlockPos pos = place(Blocks.STONE, 3, 64, 0);

        // Three separate explosions, each of which would damage this stone on its own; since any
        // damage would still be held at the assertion, every one of them must leave none.
        MiningTogether.CONFIG.explosionDamageEnabled = false;
        explode(4.0F, List.of());
        MiningTogether.CONFIG.explosionDamageEnabled = true;
        MiningTogether.CONFIG.maxExplosionDamagedBlocksPerExplosion = 0;
        explode(4.0F, List.of());
        MiningTogether.CONFIG.maxExplosionDamagedBlocksPerExplosion = -1;
        // The last one pairs a radius of 0 with a limit of -1, so the limit is not 0 there.
        explode(0.0F, List.of());

        assertNull(MiningStorage.get(this.level, pos));
    }
}
