package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's ModInitializer, which no registry serves here: the entrypoint type
 * that fabric.mod.json names under "main".
 */
public interface ModInitializer {
    void onInitialize();
}
