/*
 * Connects server mining and explosion events to per-position BlockProgress entries kept by
 * MiningStorage. For players, startMining registers the player and a first progress entry,
 * recordMiningProgress adds each tick's destroy progress, and shouldCompleteSharedMining tells the
 * caller when pooled progress has reached 1 though the player's own vanilla progress has not;
 * finishMining then drops the entry. Creative players and disabled progress clear or stop tracking
 * instead. For explosions, damageExplosion gathers exposed breakable blocks near the blast, scores
 * each by distance and explosion resistance, and applies the strongest hits up to a configured
 * count. tickLevel hands per-tick work to MiningStorage.tick.
 */
package sollerix.mining_together;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class MiningManager {
    /**
     * Hard cap on candidate positions gathered per explosion, bounding scan work whatever the
     * configured radius.
     */
    private static final int EXPLOSION_MAX_CANDIDATES = 65_536;
    /**
     * Blocks up to this many extra blocks beyond the effective radius can still be damaged, with
     * power tapering to zero at that edge.
     */
    private static final float EXPLOSION_DAMAGE_EXTRA_RADIUS = 2.0F;
    private static final float EXPLOSION_RESISTANCE_DAMAGE_DIVISOR = 4.0F;

    private MiningManager() {
    }

    public static void startMining(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // Creative players break instantly, so any shared progress at this position is discarded
        // instead of tracked.
        if (player.isCreative()) {
            MiningStorage.remove(level, pos);
            return;
        }
        if (!MiningTogether.CONFIG.miningProgressEnabled()) {
            MiningStorage.stopPlayer(level, pos, player.getUUID());
            return;
        }

        // The player is registered first; each failing check below undoes it with stopPlayer.
        MiningStorage.startPlayer(level, pos, player.getUUID());

        if (level.isEmptyBlock(pos)) {
            MiningStorage.stopPlayer(level, pos, player.getUUID());
            MiningStorage.remove(level, pos);
            return;
        }

        BlockState state = level.getBlockState(pos);
        float perTickProgress = getVanillaProgress(level, player, pos, state);
        // Rejects unbreakable blocks (negative destroy speed) and blocks this player cannot dig at
        // all, where getDestroyProgress returns 0.
        if (canTrackPlayerProgress(level, player, pos, state, perTickProgress)) {
            BlockProgress progress = MiningStorage.startPlayerProgress(level, pos, player.getUUID());
            if (progress != null && !progress.isComplete()) {
                updateCracks(level, pos, progress);
            }
        } else {
            MiningStorage.stopPlayer(level, pos, player.getUUID());
        }
    }

    /**
     * Recomputes this tick's progress from getDestroyProgress and adds it only for a player
     * already registered by startMining; returns the updated progress, or null when nothing was
     * recorded.
     */
    public static BlockProgress recordMiningProgress(ServerLevel level, ServerPlayer player, BlockPos pos, float vanillaProgress) {
        if (player.isCreative()) {
            MiningStorage.remove(level, pos);
            return null;
        }
        if (!MiningTogether.CONFIG.miningProgressEnabled()) {
            MiningStorage.stopPlayer(level, pos, player.getUUID());
            return null;
        }

        if (level.isEmptyBlock(pos)) {
            MiningStorage.remove(level, pos);
            return null;
        }

        // Progress counts only for players registered through startMining, so updates for a block
        // the player never started are ignored.
        if (!MiningStorage.isPlayerMining(level, pos, player.getUUID())) {
            return null;
        }

        BlockState state = level.getBlockState(pos);
        float perTickProgress = getVanillaProgress(level, player, pos, state);
        if (!canTrackPlayerProgress(level, player, pos, state, perTickProgress)) {
            MiningStorage.stopPlayer(level, pos, player.getUUID());
            return null;
        }

        BlockProgress progress = MiningStorage.addPlayerProgress(level, pos, player.getUUID(), perTickProgress);
        if (progress != null && !progress.isComplete()) {
            updateCracks(level, pos, progress);
        }
        return progress;
    }

    /**
     * True only when shared progress is complete, the player's own vanilla progress is still below
     * 1 and the player can still dig the block, so the team finishes a block this player could not
     * yet break alone; once vanilla progress reaches 1 the normal break path applies.
     */
    public static boolean shouldCompleteSharedMining(ServerLevel level, ServerPlayer player, BlockPos pos, BlockProgress progress, float vanillaProgress) {
        if (!MiningTogether.CONFIG.miningProgressEnabled() || progress == null || !progress.isComplete()) {
            return false;
        }
        if (player.isCreative() || vanillaProgress >= 1.0F || level.isEmptyBlock(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return canTrackPlayerProgress(level, player, pos, state, getVanillaProgress(level, player, pos, state));
    }

    public static boolean isComplete(ServerLevel level, BlockPos pos) {
        return MiningStorage.isComplete(level, pos);
    }

    public static void finishMining(ServerLevel level, BlockPos pos) {
        MiningStorage.remove(level, pos);
    }

    public static void stopMining(ServerLevel level, ServerPlayer player, BlockPos pos) {
        MiningStorage.stopPlayer(level, pos, player.getUUID());
    }

    /**
     * Applies partial progress to exposed solid blocks around an explosion, using the
     * destroyed block list to find the blocks next to the blast.
     */
    public static void damageExplosion(ServerLevel level, double x, double y, double z, float radius, Collection<BlockPos> destroyedBlocks) {
        if (!MiningTogether.CONFIG.explosionDamageEnabled()) {
            return;
        }
        // A limit of 0 disables explosion damage entirely, while a negative limit means unlimited,
        // as canDamageMore shows.
        if (MiningTogether.CONFIG.maxExplosionDamagedBlocksPerExplosion() == 0) {
            return;
        }
        if (radius <= 0.0F || MiningTogether.CONFIG.explosionDamageMultiplier() <= 0.0F) {
            return;
        }

        float effectiveRadius = radius * MiningTogether.CONFIG.explosionRadiusMultiplier();
        // Example: radius 4 with multiplier 1.0 gives ceil(4 + 2) = 6, so a 13x13x13 cube is
        // scanned unless maxExplosionScanRadius is lower.
        int blockRadius = Math.max(1, (int) Math.ceil(effectiveRadius + EXPLOSION_DAMAGE_EXTRA_RADIUS));

        // Destroyed positions as packed longs make the neighbour checks set lookups; these
        // positions never become candidates themselves.
        Set<Long> destroyed = new HashSet<>();
        for (BlockPos destroyedBlock : destroyedBlocks) {
            destroyed.add(destroyedBlock.asLong());
        }

        List<ExplosionDamageCandidate> candidates = new ArrayList<>();
        // Shared by both collection passes so a block found by the frontier pass is not added
        // again by the sphere pass.
        Set<Long> queued = new HashSet<>();

        if (!destroyedBlocks.isEmpty() && MiningTogether.CONFIG.explosionFrontierRadius() > 0) {
            // Collect blocks just outside the destroyed blocks first.
            collectExplosionFrontier(level, x, y, z, effectiveRadius, destroyedBlocks, destroyed, queued, candidates);
        }

        collectExplosionSphere(level, x, y, z, effectiveRadius, blockRadius, destroyed, queued, candidates);

        if (candidates.isEmpty()) {
            return;
        }

        // Strongest damage first, nearer first on ties, so when the per-explosion limit stops the
        // loop the weakest and farthest hits are the ones dropped.
        candidates.sort(Comparator
                .comparingDouble(ExplosionDamageCandidate::damage).reversed()
                .thenComparingDouble(ExplosionDamageCandidate::distance));

        int damagedBlocks = 0;
        for (ExplosionDamageCandidate candidate : candidates) {
            if (!canDamageMore(damagedBlocks)) {
                break;
            }
            // Only applied hits count toward the limit; a candidate that turned to air or got no
            // storage entry uses no slot.
            if (applyExplosionDamage(level, candidate.pos(), candidate.damage())) {
                damagedBlocks++;
            }
        }

        if (damagedBlocks > 0) {
            // Cracks are refreshed once after all hits, and only when at least one block changed.
            MiningStorage.refreshVisibleCracks(level);
        }
    }

    public static void tickLevel(ServerLevel level) {
        MiningStorage.tick(level);
    }

    private static void collectExplosionSphere(
            ServerLevel level,
            double x,
            double y,
            double z,
            float effectiveRadius,
            int blockRadius,
            Set<Long> destroyed,
            Set<Long> queued,
            List<ExplosionDamageCandidate> candidates) {
        BlockPos center = BlockPos.containing(x, y, z);
        // A negative maxExplosionScanRadius leaves the radius unclamped.
        int scanRadius = clampExplosionScanRadius(blockRadius);
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-scanRadius, -scanRadius, -scanRadius),
                center.offset(scanRadius, scanRadius, scanRadius))) {
            if (candidates.size() >= EXPLOSION_MAX_CANDIDATES) {
                return;
            }
            // betweenClosed reuses one mutable position across iterations, so each one is copied
            // before being kept.
            ExplosionDamageCandidate candidate = createExplosionDamageCandidate(level, x, y, z, effectiveRadius, pos.immutable(), destroyed, queued);
            if (candidate != null) {
                candidates.add(candidate);
            }
        }
    }

    private static void collectExplosionFrontier(
            ServerLevel level,
            double x,
            double y,
            double z,
            float effectiveRadius,
            Collection<BlockPos> destroyedBlocks,
            Set<Long> destroyed,
            Set<Long> queued,
            List<ExplosionDamageCandidate> candidates) {
        int frontierRadius = MiningTogether.CONFIG.explosionFrontierRadius();
        // Counts every visited offset, rejected ones included, so the pass stops after
        // EXPLOSION_MAX_CANDIDATES lookups even when few become candidates; with frontier radius 1
        // each destroyed block costs 26 lookups, so the cap is reached after roughly 2,500
        // destroyed blocks.
        int checked = 0;

        for (BlockPos destroyedBlock : destroyedBlocks) {
            for (int xo = -frontierRadius; xo <= frontierRadius; xo++) {
                for (int yo = -frontierRadius; yo <= frontierRadius; yo++) {
                    for (int zo = -frontierRadius; zo <= frontierRadius; zo++) {
                        if (candidates.size() >= EXPLOSION_MAX_CANDIDATES) {
                            return;
                        }
                        if (xo == 0 && yo == 0 && zo == 0) {
                            continue;
                        }

                        BlockPos pos = destroyedBlock.offset(xo, yo, zo);
                        ExplosionDamageCandidate candidate = createExplosionDamageCandidate(level, x, y, z, effectiveRadius, pos, destroyed, queued);
                        if (candidate != null) {
                            candidates.add(candidate);
                        }

                        checked++;
                        if (checked >= EXPLOSION_MAX_CANDIDATES) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private static ExplosionDamageCandidate createExplosionDamageCandidate(
            ServerLevel level,
            double x,
            double y,
            double z,
            float effectiveRadius,
            BlockPos pos,
            Set<Long> destroyed,
            Set<Long> queued) {
        long packedPos = pos.asLong();
        // queued.add both tests and marks, before the remaining checks run, so each position is
        // evaluated at most once per explosion even when rejected.
        if (destroyed.contains(packedPos) || !queued.add(packedPos)) {
            return null;
        }
        if (!level.isInWorldBounds(pos) || level.isEmptyBlock(pos)) {
            return null;
        }

        // Only blocks with air or a destroyed block on one of their six faces are damaged, sparing
        // blocks buried behind the surface.
        if (!isExplosionSurface(level, pos, destroyed)) {
            return null;
        }

        BlockState state = level.getBlockState(pos);
        double dx = pos.getX() + 0.5D - x;
        double dy = pos.getY() + 0.5D - y;
        double dz = pos.getZ() + 0.5D - z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        float extendedRadius = effectiveRadius + EXPLOSION_DAMAGE_EXTRA_RADIUS;
        if (distance > extendedRadius) {
            return null;
        }
        // Blocks with zero or negative destroy speed are skipped; TNT bypasses this check.
        if (!state.is(Blocks.TNT) && state.getDestroySpeed(level, pos) <= 0.0F) {
            return null;
        }

        // Power falls linearly from effectiveRadius at the centre to 0 at extendedRadius; with
        // effectiveRadius 4, extended 6 and distance 3, the factor is 0.5 and power is 2.
        float distanceFactor = (float) (1.0D - (distance / extendedRadius));
        float powerAtBlock = effectiveRadius * distanceFactor;
        if (powerAtBlock <= 0.0F) {
            return null;
        }

        if (state.is(Blocks.TNT)) {
            // TNT gets a fixed damage of 1.0 and is later primed by applyExplosionDamage rather
            // than tracked.
            return new ExplosionDamageCandidate(pos.immutable(), 1.0F, distance);
        }

        float resistance = Math.max(0.1F, state.getBlock().getExplosionResistance());
        // Damage grows with the square of power and falls with resistance; continuing power 2 with
        // multiplier 1 and resistance 6 gives 4 / (6.3 * 4) ≈ 0.159, before the per-block cap.
        float damage = MiningTogether.CONFIG.explosionDamageMultiplier() * powerAtBlock * powerAtBlock / ((resistance + 0.3F) * EXPLOSION_RESISTANCE_DAMAGE_DIVISOR);
        damage = Math.min(damage, MiningTogether.CONFIG.explosionMaxDamagePerBlock());
        if (damage < MiningTogether.CONFIG.minExplosionProgressToTrack()) {
            return null;
        }
        return new ExplosionDamageCandidate(pos.immutable(), damage, distance);
    }

    private static boolean isExplosionSurface(ServerLevel level, BlockPos pos, Set<Long> destroyed) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            if (destroyed.contains(neighbor.asLong()) || level.isEmptyBlock(neighbor)) {
                return true;
            }
        }
        return false;
    }

    private static boolean applyExplosionDamage(ServerLevel level, BlockPos pos, float damage) {
        if (damage <= 0.0F || level.isEmptyBlock(pos)) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        // TNT is primed and its position cleared instead of gaining progress, so a blast can set
        // off nearby TNT.
        if (state.is(Blocks.TNT)) {
            primeTnt(level, pos);
            MiningStorage.remove(level, pos);
            return true;
        }

        BlockProgress progress = MiningStorage.addExplosionDamage(level, pos, damage);
        if (progress == null) {
            return false;
        }

        // Completed blocks are broken only when configured; otherwise they stay at full progress
        // in storage.
        if (progress.isComplete() && MiningTogether.CONFIG.explosionBreaksCompletedBlocks()) {
            level.destroyBlock(pos, MiningTogether.CONFIG.explosionCompletedBlockDrops());
            MiningStorage.remove(level, pos);
        }
        return true;
    }

    private static void primeTnt(ServerLevel level, BlockPos pos) {
        if (TntBlock.prime(level, pos)) {
            // The block is cleared only when priming succeeded, leaving the TNT in place
            // otherwise.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
        }
    }

    private static int clampExplosionScanRadius(int scanRadius) {
        int maxScanRadius = MiningTogether.CONFIG.maxExplosionScanRadius();
        if (maxScanRadius < 0) {
            return scanRadius;
        }
        return Math.min(scanRadius, maxScanRadius);
    }

    private static boolean canDamageMore(int damagedBlocks) {
        int maxDamagedBlocks = MiningTogether.CONFIG.maxExplosionDamagedBlocksPerExplosion();
        return maxDamagedBlocks < 0 || damagedBlocks < maxDamagedBlocks;
    }

    private static void updateCracks(ServerLevel level, BlockPos pos, BlockProgress progress) {
        MiningStorage.showCrack(level, pos, progress);
    }

    private static boolean canTrackPlayerProgress(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, float vanillaProgress) {
        // Only track blocks that are breakable and that the player makes progress on.
        return !state.isAir()
                && state.getDestroySpeed(level, pos) >= 0.0F
                && vanillaProgress > 0.0F;
    }

    private static float getVanillaProgress(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        // Air yields 0, which canTrackPlayerProgress then rejects.
        return state.isAir() ? 0.0F : state.getDestroyProgress(player, level, pos);
    }

    private record ExplosionDamageCandidate(BlockPos pos, float damage, double distance) {
    }
}
