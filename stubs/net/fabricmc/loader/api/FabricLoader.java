package net.fabricmc.loader.api;

import java.nio.file.Path;

/**
 * Stand-in for Fabric Loader, which no registry serves here: only the config folder.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The config folder under the server's working directory.
     */
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }
}
