/*
 * Tracks shared break progress for one block position: a damage value held between 0 and 1, the
 * players currently mining it with the tick of each one's last counted contribution, and the crack
 * stage last shown to each viewer. Players must join through startPlayer before addPlayerProgress
 * counts anything. The first joiner becomes primary and contributes at full rate, while others are
 * scaled by config or ignored when team mining is off. Mining and explosion damage both record the
 * regen delay and rate that regenerate later applies once nobody is mining.
 */
package sollerix.mining_together;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BlockProgress {
    private final int breakerId;
    /**
     * Maps each mining player to the tick of their last counted contribution; Long.MIN_VALUE marks
     * a player who joined but has not contributed yet, so their first addPlayerProgress on any
     * real tick is accepted.
     */
    private final Map<UUID, Long> activePlayers = new HashMap<>();
    private final Map<UUID, Integer> visibleStages = new HashMap<>();
    private UUID primaryPlayer;
    private float progress;
    private long lastUpdatedTick;
    private int regenDelayTicks;
    private float regenPerTick;

    public BlockProgress(int breakerId, long tick) {
        this.breakerId = breakerId;
        this.lastUpdatedTick = tick;
        this.regenDelayTicks = MiningTogether.CONFIG.miningRegenDelayTicks();
        this.regenPerTick = MiningTogether.CONFIG.miningRegenPerTick();
    }

    public int getBreakerId() {
        return this.breakerId;
    }

    public float getProgress() {
        return this.progress;
    }

    public long getLastUpdatedTick() {
        return this.lastUpdatedTick;
    }

    public int getRegenDelayTicks() {
        return this.regenDelayTicks;
    }

    public boolean hasActivePlayers() {
        return !this.activePlayers.isEmpty();
    }

    public void startPlayer(UUID playerId) {
        // The primary is replaced only when none is set or nobody is mining, so a later joiner
        // never takes over from an active primary.
        if (this.primaryPlayer == null || this.activePlayers.isEmpty()) {
            this.primaryPlayer = playerId;
        }
        this.activePlayers.putIfAbsent(playerId, Long.MIN_VALUE);
    }

    public boolean hasPlayer(UUID playerId) {
        return this.activePlayers.containsKey(playerId);
    }

    public void addPlayerProgress(UUID playerId, float amount, long tick) {
        Long lastContributionTick = this.activePlayers.get(playerId);
        // Unregistered players are ignored, and a repeat call for the same tick returns early,
        // limiting each player to one contribution per tick.
        if (lastContributionTick == null || lastContributionTick == tick) {
            return;
        }

        // With team mining off, a non-primary player's tick is still recorded but adds no damage.
        if (!MiningTogether.CONFIG.teamMiningEnabled() && !playerId.equals(this.primaryPlayer)) {
            this.activePlayers.put(playerId, tick);
            return;
        }

        this.activePlayers.put(playerId, tick);
        // Example: amount 0.1 from a non-primary player with multiplier 0.5 adds 0.05.
        float multiplier = playerId.equals(this.primaryPlayer) ? 1.0F : MiningTogether.CONFIG.otherPlayerContributionMultiplier();
        addDamage(amount * multiplier, tick, MiningTogether.CONFIG.miningRegenDelayTicks(), MiningTogether.CONFIG.miningRegenPerTick());
    }

    public void addExplosionDamage(float amount, long tick) {
        addDamage(amount, tick, MiningTogether.CONFIG.explosionRegenDelayTicks(), MiningTogether.CONFIG.explosionRegenPerTick());
    }

    public void stopPlayer(UUID playerId, long tick) {
        if (this.activePlayers.remove(playerId) != null) {
            this.lastUpdatedTick = tick;
        }
        if (playerId.equals(this.primaryPlayer)) {
            // The primary role passes to whichever remaining player the HashMap yields first, or
            // null when none remain.
            this.primaryPlayer = this.activePlayers.keySet().stream().findFirst().orElse(null);
        }
    }

    /**
     * Lowers progress by the rate stored by the last damage; it does not check regenDelayTicks, so
     * the caller must wait that long after getLastUpdatedTick.
     */
    public void regenerate() {
        if (this.regenPerTick <= 0.0F || hasActivePlayers()) {
            return;
        }
        this.progress = clamp(this.progress - this.regenPerTick);
    }

    public int getCrackStage() {
        if (this.progress <= 0.0F) {
            return -1;
        }
        // Maps progress to stages 0 to 9: 0.05 gives 0, 0.37 gives 3, and 1.0 would give 10 but is
        // capped at 9.
        return Math.min(9, (int) (this.progress * 10.0F));
    }

    public boolean isComplete() {
        return this.progress >= 1.0F;
    }

    public Set<UUID> getVisiblePlayers() {
        return new HashSet<>(this.visibleStages.keySet());
    }

    public boolean isVisibleTo(UUID playerId) {
        return this.visibleStages.containsKey(playerId);
    }

    public int getVisibleStage(UUID playerId) {
        return this.visibleStages.getOrDefault(playerId, -1);
    }

    /**
     * The stored stage is the last one sent to that viewer; getVisibleStage reports -1 for viewers
     * with none.
     */
    public void setVisibleStage(UUID playerId, int stage) {
        this.visibleStages.put(playerId, stage);
    }

    public void removeVisiblePlayer(UUID playerId) {
        this.visibleStages.remove(playerId);
    }

    public void clearVisiblePlayers() {
        this.visibleStages.clear();
    }

    private void addDamage(float amount, long tick, int regenDelayTicks, float regenPerTick) {
        if (amount <= 0.0F) {
            return;
        }
        this.progress = clamp(this.progress + amount);
        this.lastUpdatedTick = tick;
        // The last damage source decides regeneration: a mining hit after an explosion switches
        // back to the mining delay and rate.
        this.regenDelayTicks = regenDelayTicks;
        this.regenPerTick = regenPerTick;
    }

    private static float clamp(float value) {
        if (value <= 0.0F) {
            return 0.0F;
        }
        if (value >= 1.0F) {
            return 1.0F;
        }
        return value;
    }
}
