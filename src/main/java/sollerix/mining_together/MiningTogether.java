/*
 * Registers a Fabric end-of-tick hook that hands each level the server returns to
 * MiningManager.tickLevel, and holds the mod's settings. The settings are read once, from
 * mining-together.json in the Fabric config directory, when the class is first initialised. They
 * are then upgraded to version 4 and written back. Callers read them through accessors rather than
 * the public fields. The accessors fold in the master switch, clamp raw values and turn seconds
 * and percentages into per-tick amounts.
 */
package sollerix.mining_together;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MiningTogether implements ModInitializer {
    public static final String MOD_ID = "mining-together";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Loaded during static initialisation, so the file is read and rewritten before onInitialize
     * registers anything.
     */
    public static final Config CONFIG = Config.load();

    @Override
    public void onInitialize() {
        // Runs after every server tick, so all mining state advances once per tick in each level.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerLevel level : server.getAllLevels()) {
                MiningManager.tickLevel(level);
            }
        });

        LOGGER.info("Mining Together loaded");
    }

    public static final class Config {
        private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

        /**
         * Gson keeps constructor defaults for fields absent from the JSON, so a file without
         * configVersion reads as 4 and skips every upgrade step.
         */
        public int configVersion = 4;

        public boolean enabled = true;
        public boolean miningProgressEnabled = true;
        public boolean teamMiningEnabled = true;
        public boolean visualCracksEnabled = true;
        public float otherPlayerContributionMultiplier = 1.0F;
        public float miningProgressHoldSeconds = 5.0F;
        public float miningRegenPercentPerSecond = 10.0F;

        public boolean explosionDamageEnabled = true;
        public boolean explosionBreaksCompletedBlocks = true;
        public boolean explosionCompletedBlockDrops = false;
        public float explosionDamageMultiplier = 6.0F;
        public float explosionRadiusMultiplier = 1.0F;
        public float explosionMaxDamagePerBlock = 0.35F;
        public float minExplosionProgressToTrack = 0.01F;
        public int explosionFrontierRadius = 1;
        public int maxExplosionScanRadius = 16;
        public float explosionProgressHoldSeconds = 10.0F;
        public float explosionRegenPercentPerSecond = 10.0F;
        public int maxTrackedBlocksPerDimension = 4096;
        /**
         * Returned raw by its accessor; upgrade only replaces an exact 0 with -1.
         */
        public int maxExplosionDamagedBlocksPerExplosion = -1;
        public int maxProgressUpdatesPerTick = 512;
        public int maxVisibleCracksPerPlayer = 256;
        public float maxVisibleCrackDistance = 32.0F;
        public int nearbyCrackRefreshIntervalTicks = 5;

        public boolean enabled() {
            return enabled;
        }

        public boolean miningProgressEnabled() {
            // The sub-switches are ANDed with the master switch, while
            // explosionBreaksCompletedBlocks and explosionCompletedBlockDrops are returned raw
            // without that check.
            return enabled && miningProgressEnabled;
        }

        public boolean teamMiningEnabled() {
            return enabled && teamMiningEnabled;
        }

        public boolean visualCracksEnabled() {
            return enabled && visualCracksEnabled;
        }

        public float otherPlayerContributionMultiplier() {
            return Math.max(0.0F, otherPlayerContributionMultiplier);
        }

        public int miningRegenDelayTicks() {
            // At 20 ticks per second the default 5.0 seconds gives round(100) = 100 ticks.
            return secondsToTicks(miningProgressHoldSeconds);
        }

        public float miningRegenPerTick() {
            // Progress runs on a 0 to 1 scale, so the default 10 percent per second becomes 10 /
            // 100 / 20 = 0.005 per tick.
            return percentPerSecondToProgressPerTick(miningRegenPercentPerSecond);
        }

        public boolean explosionDamageEnabled() {
            return enabled && explosionDamageEnabled;
        }

        public boolean explosionBreaksCompletedBlocks() {
            return explosionBreaksCompletedBlocks;
        }

        public boolean explosionCompletedBlockDrops() {
            return explosionCompletedBlockDrops;
        }

        public float explosionDamageMultiplier() {
            return Math.max(0.0F, explosionDamageMultiplier);
        }

        public float explosionRadiusMultiplier() {
            // The floor of 0.1 keeps the radius multiplier positive even when the file sets 0 or a
            // negative value.
            return Math.max(0.1F, explosionRadiusMultiplier);
        }

        public float explosionMaxDamagePerBlock() {
            // For example, 1.5 becomes 1.0 and -0.2 becomes 0.0.
            return clamp(explosionMaxDamagePerBlock, 0.0F, 1.0F);
        }

        public float minExplosionProgressToTrack() {
            return Math.max(0.0F, minExplosionProgressToTrack);
        }

        public int explosionFrontierRadius() {
            // Bounded to 0..8, so 12 becomes 8 and -3 becomes 0.
            return Math.max(0, Math.min(8, explosionFrontierRadius));
        }

        public int maxExplosionScanRadius() {
            return maxExplosionScanRadius;
        }

        public int explosionRegenDelayTicks() {
            return secondsToTicks(explosionProgressHoldSeconds);
        }

        public float explosionRegenPerTick() {
            return percentPerSecondToProgressPerTick(explosionRegenPercentPerSecond);
        }

        public int maxTrackedBlocksPerDimension() {
            return maxTrackedBlocksPerDimension;
        }

        public int maxExplosionDamagedBlocksPerExplosion() {
            return maxExplosionDamagedBlocksPerExplosion;
        }

        public int maxProgressUpdatesPerTick() {
            // Returns 0 when the master switch is off, whatever the configured limit.
            return enabled ? maxProgressUpdatesPerTick : 0;
        }

        public int maxVisibleCracksPerPlayer() {
            return visualCracksEnabled() ? maxVisibleCracksPerPlayer : 0;
        }

        /**
         * Returns a squared distance so callers can compare it with squared distances. The default
         * 32 gives 1024, a negative setting gives Double.MAX_VALUE, and disabled cracks give 0.
         */
        public double maxVisibleCrackDistanceSqr() {
            if (!visualCracksEnabled()) {
                return 0.0D;
            }
            if (maxVisibleCrackDistance < 0.0F) {
                return Double.MAX_VALUE;
            }

            double distance = maxVisibleCrackDistance;
            return distance * distance;
        }

        public int nearbyCrackRefreshIntervalTicks() {
            // At least 1, so a setting of 0 or less becomes an interval of one tick.
            return Math.max(1, nearbyCrackRefreshIntervalTicks);
        }

        private static Config load() {
            Path path = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID + ".json");
            Config config = new Config();

            // A missing, unreadable or broken file, or empty JSON (Gson returns null), falls back
            // to defaults. A file that cannot be read or parsed is left as it is, for the user to
            // mend.
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path)) {
                    Config loaded = GSON.fromJson(reader, Config.class);
                    if (loaded != null) {
                        config = loaded;
                    }
                } catch (IOException | JsonParseException exception) {
                    LOGGER.warn("Could not read Mining Together config, using defaults", exception);
                    return config;
                }
            }

            // Otherwise rewritten after upgrading, so the file on disk gets new fields and the
            // current version number.
            config.upgrade();
            config.save(path);
            return config;
        }

        /**
         * The steps are cumulative by version. A version-1 file runs all three: step one sets the
         * crack limit to 128, and the last step then raises that 128 to 256. A version-2 file has
         * all four switches turned back on.
         */
        private void upgrade() {
            if (configVersion < 2) {
                if (minExplosionProgressToTrack <= 0.0F) {
                    minExplosionProgressToTrack = 0.01F;
                }
                if (explosionFrontierRadius <= 0) {
                    explosionFrontierRadius = 1;
                }
                // Only an exact 0 is replaced here, unlike the neighbouring checks, which also
                // replace negatives.
                if (maxExplosionScanRadius == 0) {
                    maxExplosionScanRadius = 16;
                }
                if (maxTrackedBlocksPerDimension <= 0) {
                    maxTrackedBlocksPerDimension = 4096;
                }
                if (maxExplosionDamagedBlocksPerExplosion == 0) {
                    maxExplosionDamagedBlocksPerExplosion = -1;
                }
                if (maxProgressUpdatesPerTick <= 0) {
                    maxProgressUpdatesPerTick = 512;
                }
                maxVisibleCracksPerPlayer = 128;
                maxVisibleCrackDistance = 32.0F;
                explosionBreaksCompletedBlocks = true;
            }
            if (configVersion < 3) {
                enabled = true;
                miningProgressEnabled = true;
                teamMiningEnabled = true;
                visualCracksEnabled = true;
            }
            // The limit is raised only when it is exactly 128, so any other value the user set is
            // kept.
            if (configVersion < 4 && maxVisibleCracksPerPlayer == 128) {
                maxVisibleCracksPerPlayer = 256;
            }

            configVersion = 4;
        }

        private void save(Path path) {
            try {
                // Parent directories are created first so the write can succeed on a fresh
                // install; a failed write is only logged.
                Files.createDirectories(path.getParent());
                try (Writer writer = Files.newBufferedWriter(path)) {
                    GSON.toJson(this, writer);
                }
            } catch (IOException exception) {
                LOGGER.warn("Could not write Mining Together config", exception);
            }
        }

        private static int secondsToTicks(float seconds) {
            // A negative number of seconds gives 0 ticks, and 2.5 seconds gives 50.
            return Math.max(0, Math.round(seconds * 20.0F));
        }

        private static float percentPerSecondToProgressPerTick(float percentPerSecond) {
            // A negative rate gives 0, so no regeneration occurs.
            return Math.max(0.0F, percentPerSecond / 100.0F / 20.0F);
        }

        /**
         * NaN fails both comparisons and is returned unchanged.
         */
        private static float clamp(float value, float min, float max) {
            if (value < min) {
                return min;
            }
            return value > max ? max : value;
        }
    }
}
