/*
 * Tests the mod's config loading by writing a JSON file into the Fabric config directory, calling
 * the private static Config.load through reflection, and comparing both the returned object and
 * the rewritten file with a freshly built Config. Every check goes through the one file path, so
 * each load first deletes it and no test sees another's contents. The tests cover a missing file,
 * empty or broken JSON, and files from versions 1 and 3.
 */
package sollerix.mining_together;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class ConfigTest {
    /**
     * Shared by every test: load reads and rewrites this one file.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("mining-together.json");
    /**
     * The exact text comparisons against the file only pass if load writes the same pretty-printed
     * form this Gson produces.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Runs the load that the mod runs when its class is initialized, on the given file contents.
     */
    private static MiningTogether.Config load(String json) throws Exception {
        // The directory is created first so writeString cannot fail on a fresh config directory.
        Files.createDirectories(FILE.getParent());
        // Deleting first makes a null argument mean no file at all, the first-start case.
        Files.deleteIfExists(FILE);
        if (json != null) {
            Files.writeString(FILE, json);
        }
        // load is private, so it is reached by reflection; invoking with a null receiver works
        // because it is static, and anything it throws arrives wrapped in
        // InvocationTargetException.
        Method load = MiningTogether.Config.class.getDeclaredMethod("load");
        load.setAccessible(true);
        return (MiningTogether.Config) load.invoke(null);
    }

    @Test
    void loadingWritesTheDefaultsAtVersion4() throws Exception {
        load(null);

        assertEquals(GSON.toJson(new MiningTogether.Config()), Files.readString(FILE));
        // Written defaults carry configVersion 4.
        assertEquals(4, GSON.fromJson(Files.readString(FILE), MiningTogether.Config.class).configVersion);
    }

    @Test
    void anEmptyOrBrokenFileGivesTheDefaults() throws Exception {
        load("");

        assertEquals(GSON.toJson(new MiningTogether.Config()), Files.readString(FILE));
        // A hand edit that left the JSON broken
        assertEquals(GSON.toJson(new MiningTogether.Config()), GSON.toJson(load("{\"enabled\": false,")));
    }

    @Test
    void olderFilesAreRepairedAndRewrittenKeepingTheUsersValues() throws Exception {
        // A version 1 file with the switch off, zero limits and a crack limit of 128.
        MiningTogether.Config config = load("{\"configVersion\": 1, \"enabled\": false, \"otherPlayerContributionMultiplier\": 0.5,"
                + " \"minExplosionProgressToTrack\": 0, \"explosionFrontierRadius\": 0, \"maxExplosionScanRadius\": 0,"
                + " \"maxTrackedBlocksPerDimension\": 0, \"maxExplosionDamagedBlocksPerExplosion\": 0,"
                + " \"maxProgressUpdatesPerTick\": 0, \"maxVisibleCracksPerPlayer\": 128}");

        // Only the contribution multiplier is kept from the version 1 file; the switch, the zeroed
        // limits and the 128 crack limit all come back as defaults.
        MiningTogether.Config expected = new MiningTogether.Config();
        expected.otherPlayerContributionMultiplier = 0.5F;
        assertEquals(GSON.toJson(expected), Files.readString(FILE));
        assertEquals(0.5F, config.otherPlayerContributionMultiplier());

        // From version 3 on, the switches and a crack limit that the user chose stay as they are.
        config = load("{\"configVersion\": 3, \"enabled\": false, \"maxVisibleCracksPerPlayer\": 64}");

        // From version 3 the switch and the crack limit of 64 are kept, and the file is still
        // rewritten at version 4.
        assertFalse(config.enabled());
        assertEquals(64, config.maxVisibleCracksPerPlayer);
        assertEquals(4, GSON.fromJson(Files.readString(FILE), MiningTogether.Config.class).configVersion);
    }
}
