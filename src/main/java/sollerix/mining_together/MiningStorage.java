/*
 * Tracks shared block-breaking progress for each dimension and block position, and sends crack
 * packets so players see it. Callers record player mining, explosion damage and stops through the
 * static entry points, which create or look up a BlockProgress. Each dimension's tick regenerates
 * idle blocks within a per-tick budget and drops entries whose block is air or whose crack stage
 * has fallen to -1. It also periodically re-decides which cracks each player sees. Per-player
 * crack counts are capped, with blocks the player is mining first, then the nearest ones, evicting
 * the farthest idle crack when a new one needs a slot.
 */
package sollerix.mining_together;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class MiningStorage {
	/**
	 * Every 20 game ticks the periodic reconcile resends cracks even when the stage has not
	 * changed.
	 */
	private static final int VANILLA_CRACK_KEEPALIVE_TICKS = 20;
	/**
	 * Progress per dimension, keyed by BlockPos.asLong(); a dimension's inner map is created
	 * lazily and removed by remove and tick once it is empty.
	 */
	private static final Object2ObjectOpenHashMap<ResourceKey<Level>, Long2ObjectOpenHashMap<BlockProgress>> BLOCKS = new Object2ObjectOpenHashMap<>();
	/**
	 * Together with ACTIVE_POSITIONS, holds the block each player is currently mining; startPlayer
	 * writes both maps and stopPlayer removes both together.
	 */
	private static final Object2ObjectOpenHashMap<UUID, ResourceKey<Level>> ACTIVE_DIMENSIONS = new Object2ObjectOpenHashMap<>();
	private static final Object2LongOpenHashMap<UUID> ACTIVE_POSITIONS = new Object2LongOpenHashMap<>();

	private MiningStorage() {
	}

	/**
	 * If the player already had a target in another dimension or at another position, their
	 * contribution there is stopped first, so a player counts as mining at most one tracked block.
	 * The previousDimension null check also keeps getLong's default for an absent key from being
	 * used as a position.
	 */
	public static void startPlayer(Level level, BlockPos pos, UUID playerId) {
		ResourceKey<Level> previousDimension = ACTIVE_DIMENSIONS.get(playerId);
		long previousPos = ACTIVE_POSITIONS.getLong(playerId);
		long packedPos = pos.asLong();

		if (previousDimension != null && (!previousDimension.equals(level.dimension()) || previousPos != packedPos)) {
			Long2ObjectOpenHashMap<BlockProgress> previousBlocks = BLOCKS.get(previousDimension);

			if (previousBlocks != null) {
				BlockProgress previousProgress = previousBlocks.get(previousPos);

				if (previousProgress != null) {
					previousProgress.stopPlayer(playerId, level.getGameTime());
				}
			}
		}

		ACTIVE_DIMENSIONS.put(playerId, level.dimension());
		ACTIVE_POSITIONS.put(playerId, packedPos);
	}

	public static BlockProgress get(Level level, BlockPos pos) {
		Long2ObjectOpenHashMap<BlockProgress> levelBlocks = BLOCKS.get(level.dimension());

		if (levelBlocks == null) {
			return null;
		}

		return levelBlocks.get(pos.asLong());
	}

	/**
	 * An existing entry is returned even when the tracking cap is reached; the cap only blocks new
	 * entries, and then null is returned.
	 */
	public static BlockProgress getOrCreate(Level level, BlockPos pos) {
		Long2ObjectOpenHashMap<BlockProgress> levelBlocks = BLOCKS.get(level.dimension());
		long packedPos = pos.asLong();

		if (levelBlocks != null) {
			BlockProgress progress = levelBlocks.get(packedPos);

			if (progress != null) {
				return progress;
			}
		}

		if (!canCreateProgress(levelBlocks)) {
			return null;
		}

		if (levelBlocks == null) {
			levelBlocks = new Long2ObjectOpenHashMap<>();
			BLOCKS.put(level.dimension(), levelBlocks);
		}

		// The breaker id is derived from dimension and position, so the crack packets for one
		// block share a single id.
		BlockProgress progress = new BlockProgress(createBreakerId(level.dimension(), packedPos), level.getGameTime());
		levelBlocks.put(packedPos, progress);
		return progress;
	}

	/**
	 * Returns null when no progress can be created, so the contribution is dropped.
	 */
	public static BlockProgress addPlayerProgress(Level level, BlockPos pos, UUID playerId, float vanillaProgress) {
		BlockProgress progress = getOrCreate(level, pos);

		if (progress == null) {
			return null;
		}

		progress.addPlayerProgress(playerId, vanillaProgress, level.getGameTime());
		return progress;
	}

	/**
	 * Records the player's target before creating progress, so an earlier block is released even
	 * when the cap leaves this call returning null.
	 */
	public static BlockProgress startPlayerProgress(Level level, BlockPos pos, UUID playerId) {
		startPlayer(level, pos, playerId);

		BlockProgress progress = getOrCreate(level, pos);

		if (progress == null) {
			return null;
		}

		progress.startPlayer(playerId);
		return progress;
	}

	public static boolean isPlayerMining(Level level, BlockPos pos, UUID playerId) {
		BlockProgress progress = get(level, pos);
		return progress != null && progress.hasPlayer(playerId);
	}

	public static BlockProgress addExplosionDamage(Level level, BlockPos pos, float amount) {
		BlockProgress progress = getOrCreate(level, pos);

		if (progress == null) {
			return null;
		}

		progress.addExplosionDamage(amount, level.getGameTime());
		return progress;
	}

	/**
	 * The active target is cleared only if it still points at this block. A late stop for an old
	 * block therefore does not erase a target set by a newer startPlayer.
	 */
	public static void stopPlayer(Level level, BlockPos pos, UUID playerId) {
		BlockProgress progress = get(level, pos);

		if (progress != null) {
			progress.stopPlayer(playerId, level.getGameTime());
		}

		ResourceKey<Level> activeDimension = ACTIVE_DIMENSIONS.get(playerId);

		if (activeDimension != null && activeDimension.equals(level.dimension())
			&& ACTIVE_POSITIONS.getLong(playerId) == pos.asLong()) {
			ACTIVE_DIMENSIONS.remove(playerId);
			ACTIVE_POSITIONS.removeLong(playerId);
		}
	}

	public static boolean isComplete(Level level, BlockPos pos) {
		BlockProgress progress = get(level, pos);
		return progress != null && progress.isComplete();
	}

	/**
	 * Viewers are sent a clearing packet only on a ServerLevel; on other levels the entry is just
	 * dropped.
	 */
	public static void remove(Level level, BlockPos pos) {
		Long2ObjectOpenHashMap<BlockProgress> levelBlocks = BLOCKS.get(level.dimension());

		if (levelBlocks == null) {
			return;
		}

		BlockProgress progress = levelBlocks.remove(pos.asLong());

		if (progress != null && level instanceof ServerLevel serverLevel) {
			hideFromAllViewers(serverLevel, pos, progress);
		}

		if (levelBlocks.isEmpty()) {
			BLOCKS.remove(level.dimension());
		}
	}

	/**
	 * The whole dimension map is detached first, then every crack it held is hidden from the
	 * players who could see it.
	 */
	public static void clear(Level level) {
		Long2ObjectOpenHashMap<BlockProgress> levelBlocks = BLOCKS.remove(level.dimension());

		if (levelBlocks != null && level instanceof ServerLevel serverLevel) {
			ObjectIterator<Long2ObjectMap.Entry<BlockProgress>> iterator = levelBlocks.long2ObjectEntrySet().fastIterator();

			while (iterator.hasNext()) {
				Long2ObjectMap.Entry<BlockProgress> entry = iterator.next();
				hideFromAllViewers(serverLevel, BlockPos.of(entry.getLongKey()), entry.getValue());
			}
		}
	}

	/**
	 * A disabled config or a negative stage hides the crack from everyone rather than leaving a
	 * stale stage on screen.
	 */
	public static void showCrack(ServerLevel level, BlockPos pos, BlockProgress progress) {
		if (!MiningTogether.CONFIG.visualCracksEnabled()) {
			hideFromAllViewers(level, pos, progress);
			return;
		}

		int stage = progress.getCrackStage();

		if (stage < 0) {
			hideFromAllViewers(level, pos, progress);
			return;
		}

		refreshProgressViewers(level, pos, progress, stage);
	}

	/**
	 * Forces packets to be resent even when each player's recorded stage already matches.
	 */
	public static void refreshVisibleCracks(ServerLevel level) {
		reconcilePlayerVisibleCracks(level, true);
	}

	public static void tick(ServerLevel level) {
		Long2ObjectOpenHashMap<BlockProgress> levelBlocks = BLOCKS.get(level.dimension());

		if (levelBlocks == null) {
			return;
		}

		long tick = level.getGameTime();
		int maxUpdates = MiningTogether.CONFIG.maxProgressUpdatesPerTick();
		int updates = 0;
		ObjectIterator<Long2ObjectMap.Entry<BlockProgress>> iterator = levelBlocks.long2ObjectEntrySet().fastIterator();

		while (iterator.hasNext()) {
			Long2ObjectMap.Entry<BlockProgress> entry = iterator.next();
			BlockPos pos = BlockPos.of(entry.getLongKey());
			BlockProgress progress = entry.getValue();

			// A block that has become air no longer needs progress; its crack is hidden and the
			// entry removed via the iterator, which the fastutil entry iterator supports while
			// looping.
			if (level.isEmptyBlock(pos)) {
				hideFromAllViewers(level, pos, progress);
				iterator.remove();
				continue;
			}

			// Regeneration only runs for blocks nobody is mining that have been idle longer than
			// their regen delay. At most maxUpdates blocks regenerate per tick, or all of them if
			// the config value is negative.
			if (canSpendUpdate(maxUpdates, updates)
				&& !progress.hasActivePlayers()
				&& tick - progress.getLastUpdatedTick() > progress.getRegenDelayTicks()) {
				progress.regenerate();
				updates++;
			}

			// An entry whose stage has reached -1, whether or not it regenerated this tick, is
			// hidden and removed.
			if (progress.getCrackStage() == -1) {
				hideFromAllViewers(level, pos, progress);
				iterator.remove();
			}
		}

		if (tick % MiningTogether.CONFIG.nearbyCrackRefreshIntervalTicks() == 0L) {
			reconcilePlayerVisibleCracks(level, false);
		}

		if (levelBlocks.isEmpty()) {
			BLOCKS.remove(level.dimension());
		}
	}

	private static void refreshProgressViewers(ServerLevel level, BlockPos pos, BlockProgress progress, int stage) {
		for (ServerPlayer player : level.players()) {
			UUID playerId = player.getUUID();
			boolean shouldSee = shouldPlayerSeeCrack(pos, progress, player);

			// The checks are ordered so that a slot is reserved only for a player who is neither
			// already seeing the crack nor mining this block. reserveVisibleSlot may evict another
			// crack, so calling it needlessly would hide cracks for nothing.
			if (shouldSee && (progress.isVisibleTo(playerId) || progress.hasPlayer(playerId) || reserveVisibleSlot(level, player, pos))) {
				sendCrack(player, progress, pos, stage, false);
				progress.setVisibleStage(playerId, stage);
			} else if (!shouldSee && progress.isVisibleTo(playerId)) {
				hideFromPlayer(player, pos, progress);
			}
		}

		hideMissingPlayers(level, pos, progress);
	}

	/**
	 * Drops visibility records for players no longer in this level, and hides the crack from those
	 * still present who should not see it anymore.
	 */
	private static void hideMissingPlayers(ServerLevel level, BlockPos pos, BlockProgress progress) {
		Set<UUID> visiblePlayers = progress.getVisiblePlayers();

		for (UUID playerId : visiblePlayers) {
			ServerPlayer player = findPlayer(level, playerId);

			if (player == null) {
				progress.removeVisiblePlayer(playerId);
			} else if (!shouldPlayerSeeCrack(pos, progress, player)) {
				hideFromPlayer(player, pos, progress);
			}
		}
	}

	private static boolean shouldPlayerSeeCrack(BlockPos pos, BlockProgress progress, ServerPlayer player) {
		// A crack limit of zero shows no cracks at all, as the periodic reconcile does.
		if (!MiningTogether.CONFIG.visualCracksEnabled() || MiningTogether.CONFIG.maxVisibleCracksPerPlayer() == 0) {
			return false;
		}

		// A player mining the block sees its crack regardless of distance.
		if (progress.hasPlayer(player.getUUID())) {
			return true;
		}

		double maxDistanceSqr = MiningTogether.CONFIG.maxVisibleCrackDistanceSqr();

		// A distance limit of zero or less shows cracks only to players mining the block.
		if (maxDistanceSqr <= 0) {
			return false;
		}

		return distanceToSqr(player, pos) <= maxDistanceSqr;
	}

	/**
	 * A negative limit means unlimited. Otherwise the cracks this player sees in the dimension are
	 * counted; for example, with a limit of 3 and 3 visible, the farthest idle one is evicted to
	 * make room. The result is false if nothing can be evicted.
	 */
	private static boolean reserveVisibleSlot(ServerLevel level, ServerPlayer player, BlockPos protectedPos) {
		int maxVisible = MiningTogether.CONFIG.maxVisibleCracksPerPlayer();

		if (maxVisible < 0) {
			return true;
		}

		if (maxVisible == 0) {
			return false;
		}

		Long2ObjectOpenHashMap<BlockProgress> levelBlocks = BLOCKS.get(level.dimension());

		if (levelBlocks == null) {
			return true;
		}

		UUID playerId = player.getUUID();
		int visible = 0;
		ObjectIterator<Long2ObjectMap.Entry<BlockProgress>> iterator = levelBlocks.long2ObjectEntrySet().fastIterator();

		while (iterator.hasNext()) {
			BlockProgress progress = iterator.next().getValue();

			if (progress.isVisibleTo(playerId)) {
				visible++;
			}
		}

		if (visible < maxVisible) {
			return true;
		}

		return hideFarthestInactiveCrack(level, player, protectedPos);
	}

	private static void reconcilePlayerVisibleCracks(ServerLevel level, boolean forceResend) {
		Long2ObjectOpenHashMap<BlockProgress> levelBlocks = BLOCKS.get(level.dimension());

		if (levelBlocks == null || levelBlocks.isEmpty()) {
			return;
		}

		for (ServerPlayer player : level.players()) {
			reconcilePlayerVisibleCracks(level, player, levelBlocks, forceResend);
		}
	}

	private static void reconcilePlayerVisibleCracks(ServerLevel level, ServerPlayer player, Long2ObjectOpenHashMap<BlockProgress> levelBlocks, boolean forceResend) {
		int maxVisible = MiningTogether.CONFIG.maxVisibleCracksPerPlayer();
		UUID playerId = player.getUUID();

		// A limit of zero hides every crack this player currently sees.
		if (maxVisible == 0) {
			hideAllForPlayer(player, levelBlocks);
			return;
		}

		List<PlayerCrackCandidate> candidates = new ArrayList<>();
		ObjectIterator<Long2ObjectMap.Entry<BlockProgress>> iterator = levelBlocks.long2ObjectEntrySet().fastIterator();

		while (iterator.hasNext()) {
			Long2ObjectMap.Entry<BlockProgress> entry = iterator.next();
			BlockProgress progress = entry.getValue();
			int stage = progress.getCrackStage();

			if (stage < 0) {
				continue;
			}

			BlockPos pos = BlockPos.of(entry.getLongKey());
			boolean active = progress.hasPlayer(playerId);

			if (!active && !shouldPlayerSeeCrack(pos, progress, player)) {
				continue;
			}

			candidates.add(new PlayerCrackCandidate(pos, progress, distanceToSqr(player, pos), stage, active));
		}

		// Boolean reverse order puts blocks the player is mining first, then nearer blocks, then
		// higher stages at equal distance.
		candidates.sort(Comparator
			.comparing(PlayerCrackCandidate::active, Comparator.reverseOrder())
			.thenComparingDouble(PlayerCrackCandidate::distanceSqr)
			.thenComparing(PlayerCrackCandidate::stage, Comparator.reverseOrder()));

		Set<Long> selected = new HashSet<>();
		boolean shouldForceResend = forceResend || level.getGameTime() % VANILLA_CRACK_KEEPALIVE_TICKS == 0L;
		int visible = 0;

		for (PlayerCrackCandidate candidate : candidates) {
			// Active candidates are sent even past the limit. For example, with a limit of 2 and
			// candidates active A, near B and far C, A and B are sent, and C is hidden by
			// hideUnselectedForPlayer if it was visible.
			if (maxVisible >= 0 && visible >= maxVisible && !candidate.active()) {
				continue;
			}

			sendCrack(player, candidate.progress(), candidate.pos(), candidate.stage(), shouldForceResend);
			candidate.progress().setVisibleStage(playerId, candidate.stage());
			selected.add(candidate.pos().asLong());
			visible++;
		}

		hideUnselectedForPlayer(player, levelBlocks, selected);
	}

	private static void hideAllForPlayer(ServerPlayer player, Long2ObjectOpenHashMap<BlockProgress> levelBlocks) {
		UUID playerId = player.getUUID();
		ObjectIterator<Long2ObjectMap.Entry<BlockProgress>> iterator = levelBlocks.long2ObjectEntrySet().fastIterator();

		while (iterator.hasNext()) {
			Long2ObjectMap.Entry<BlockProgress> entry = iterator.next();
			BlockProgress progress = entry.getValue();

			if (progress.isVisibleTo(playerId)) {
				hideFromPlayer(player, BlockPos.of(entry.getLongKey()), progress);
			}
		}
	}

	private static void hideUnselectedForPlayer(ServerPlayer player, Long2ObjectOpenHashMap<BlockProgress> levelBlocks, Set<Long> selected) {
		UUID playerId = player.getUUID();
		ObjectIterator<Long2ObjectMap.Entry<BlockProgress>> iterator = levelBlocks.long2ObjectEntrySet().fastIterator();

		while (iterator.hasNext()) {
			Long2ObjectMap.Entry<BlockProgress> entry = iterator.next();
			BlockProgress progress = entry.getValue();

			if (progress.isVisibleTo(playerId) && !selected.contains(entry.getLongKey())) {
				hideFromPlayer(player, BlockPos.of(entry.getLongKey()), progress);
			}
		}
	}

	/**
	 * Among cracks this player sees, not counting protectedPos or blocks they are mining, the one
	 * farthest from them is hidden. Returns false when there is no such crack.
	 */
	private static boolean hideFarthestInactiveCrack(ServerLevel level, ServerPlayer player, BlockPos protectedPos) {
		Long2ObjectOpenHashMap<BlockProgress> levelBlocks = BLOCKS.get(level.dimension());

		if (levelBlocks == null) {
			return false;
		}

		UUID playerId = player.getUUID();
		long protectedPackedPos = protectedPos.asLong();
		VisualCandidate candidate = null;
		ObjectIterator<Long2ObjectMap.Entry<BlockProgress>> iterator = levelBlocks.long2ObjectEntrySet().fastIterator();

		while (iterator.hasNext()) {
			Long2ObjectMap.Entry<BlockProgress> entry = iterator.next();
			BlockProgress progress = entry.getValue();

			if (entry.getLongKey() == protectedPackedPos
				|| !progress.isVisibleTo(playerId)
				|| progress.hasPlayer(playerId)) {
				continue;
			}

			BlockPos pos = BlockPos.of(entry.getLongKey());
			double distanceSqr = distanceToSqr(player, pos);

			if (candidate == null || distanceSqr > candidate.distanceSqr()) {
				candidate = new VisualCandidate(pos, progress, distanceSqr);
			}
		}

		if (candidate == null) {
			return false;
		}

		hideFromPlayer(player, candidate.pos(), candidate.progress());
		return true;
	}

	private static void hideFromAllViewers(ServerLevel level, BlockPos pos, BlockProgress progress) {
		for (UUID playerId : progress.getVisiblePlayers()) {
			ServerPlayer player = findPlayer(level, playerId);

			if (player != null) {
				sendCrack(player, progress, pos, -1, false);
			}
		}

		// The records are cleared for every viewer, including ones no longer in the level who got
		// no packet.
		progress.clearVisiblePlayers();
	}

	private static void hideFromPlayer(ServerPlayer player, BlockPos pos, BlockProgress progress) {
		sendCrack(player, progress, pos, -1, false);
		progress.removeVisiblePlayer(player.getUUID());
	}

	/**
	 * Sends only when the stage differs from the one last recorded for this player, unless forced;
	 * stage -1 is used throughout to hide a crack.
	 */
	private static void sendCrack(ServerPlayer player, BlockProgress progress, BlockPos pos, int stage, boolean force) {
		if (!force && stage == progress.getVisibleStage(player.getUUID())) {
			return;
		}

		player.connection.send(new ClientboundBlockDestructionPacket(progress.getBreakerId(), pos, stage));
	}

	/**
	 * Linear scan over the level's players; null means the player is not in this level.
	 */
	private static ServerPlayer findPlayer(ServerLevel level, UUID playerId) {
		for (ServerPlayer player : level.players()) {
			if (player.getUUID().equals(playerId)) {
				return player;
			}
		}

		return null;
	}

	private static double distanceToSqr(ServerPlayer player, BlockPos pos) {
		// Measured to the block's centre.
		return player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
	}

	/**
	 * OR-ing in 0x80000000 sets the sign bit, so the id is always negative. For example, if the
	 * combined hash is 5, the id is 0x80000005, which is -2147483643.
	 */
	private static int createBreakerId(ResourceKey<Level> dimension, long packedPos) {
		return 0x80000000 | (31 * dimension.identifier().hashCode() + Long.hashCode(packedPos));
	}

	private static boolean canCreateProgress(Long2ObjectOpenHashMap<BlockProgress> levelBlocks) {
		int maxBlocks = MiningTogether.CONFIG.maxTrackedBlocksPerDimension();
		// A negative limit means unlimited, zero forbids any tracking, and a positive limit caps
		// the entries per dimension; for example, a limit of 2 with 2 entries returns false.
		return maxBlocks < 0 || (maxBlocks > 0 && (levelBlocks == null || levelBlocks.size() < maxBlocks));
	}

	private static boolean canSpendUpdate(int maxUpdates, int updates) {
		return maxUpdates < 0 || updates < maxUpdates;
	}

	/**
	 * The farthest eviction choice found so far in hideFarthestInactiveCrack.
	 */
	private record VisualCandidate(BlockPos pos, BlockProgress progress, double distanceSqr) {
	}

	/**
	 * Holds the sort keys for one crack during a player's reconcile, with active meaning the
	 * player is mining that block.
	 */
	private record PlayerCrackCandidate(BlockPos pos, BlockProgress progress, double distanceSqr, int stage, boolean active) {
	}
}
