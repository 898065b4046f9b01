package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Stand-in for the game's server, which no registry serves here: its levels and its tick.
 */
public class MinecraftServer {
    private final List<ServerLevel> levels = new ArrayList<>();

    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        ServerLevel level = new ServerLevel(dimension);
        this.levels.add(level);
        return level;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return this.levels;
    }

    /**
     * One tick in the game's order: each level's time advances, each player's game mode ticks,
     * then END_SERVER_TICK fires.
     */
    public void tickServer() {
        for (ServerLevel level : this.levels) {
            level.tickTime();
        }
        for (ServerLevel level : this.levels) {
            for (ServerPlayer player : List.copyOf(level.players())) {
                player.gameMode.tick();
            }
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
