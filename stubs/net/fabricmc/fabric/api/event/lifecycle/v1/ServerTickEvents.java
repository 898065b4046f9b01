package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Fabric API's server tick events, which no registry serves here: the end of each
 * server tick, fired by the stand-in MinecraftServer.
 */
public final class ServerTickEvents {
    public static final Event END_SERVER_TICK = new Event();

    private ServerTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }

    public static final class Event {
        private final List<EndTick> callbacks = new ArrayList<>();

        public void register(EndTick callback) {
            this.callbacks.add(callback);
        }

        public EndTick invoker() {
            return server -> this.callbacks.forEach(callback -> callback.onEndTick(server));
        }
    }
}
