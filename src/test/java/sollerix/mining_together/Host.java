/*
 * Serves the example and the tests by starting the mod and routing game calls to its mixin
 * handlers, with no loader or Mixin runtime. loadMod reads fabric.mod.json and the mixin configs
 * from the classpath, initializes the listed mixin classes and runs the first main entrypoint,
 * guarded by a static flag. join, act and explode build game objects whose overridden methods call
 * the handlers through inject, which finds a handler by name, copies the shadowed fields from the
 * game object into the mixin, invokes it and copies them back. Each WovenGameMode owns its own
 * ServerMiningMixin instance, so shadow state is per player.
 */
package sollerix.mining_together;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import sollerix.mining_together.mixin.ServerExplosionMixin;
import sollerix.mining_together.mixin.ServerMiningMixin;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Does the host's part for the example and the tests, which no registry serves here: Fabric
 * Loader's start of the mod from fabric.mod.json, and Mixin's weaving. A woven class is a subclass
 * of the mixin's target that calls the mixin's handlers where the injections stand, with the
 * shadowed fields copied into the mixin before each handler and back after it.
 */
final class Host {
    /**
     * Set only after onInitialize returns, so a load that throws is tried again on the next call.
     */
    private static boolean loaded;

    private Host() {
    }

    /**
     * Loads the mixin classes that the mod's mixin config lists, then calls the "main" entrypoint,
     * once for the whole run.
     */
    static synchronized void loadMod() throws IOException, ReflectiveOperationException {
        // With the method synchronized, the entrypoint runs at most once even if tests call this
        // from several threads.
        if (loaded) {
            return;
        }
        JsonObject mod = readJson("/fabric.mod.json");
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            JsonObject mixins = readJson("/" + config.getAsString());
            for (JsonElement mixin : mixins.getAsJsonArray("mixins")) {
                // Class.forName initializes each listed mixin class; nothing is registered with it
                // here.
                Class.forName(mixins.get("package").getAsString() + "." + mixin.getAsString());
            }
        }
        // Only the first "main" entrypoint is used; further ones are ignored.
        String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString();
        ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
        loaded = true;
    }

    /**
     * A survival player at the given position, whose game mode is woven with ServerMiningMixin.
     */
    static ServerPlayer join(ServerLevel level, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(level);
        player.setPos(x, y, z);
        // Swapping the game mode is what sends this player's mining through the ServerMiningMixin
        // handlers.
        player.gameMode = new WovenGameMode(player);
        return player;
    }

    /**
     * A block action packet from the player's client, handled between ticks as the game does.
     */
    static void act(ServerPlayer player, ServerboundPlayerActionPacket.Action action, BlockPos pos) {
        // Only the action and the position vary; face, world height 320 and sequence 0 are fixed
        // for every call.
        player.gameMode.handleBlockBreakAction(pos, action, Direction.UP, 320, 0);
    }

    /**
     * A server explosion, woven with ServerExplosionMixin, whose blast reached the given blocks.
     */
    static void explode(ServerLevel level, Vec3 center, float radius, List<BlockPos> blocks) {
        // ServerExplosionMixin is abstract, so an empty anonymous subclass provides the instance.
        ServerExplosionMixin mixin = new ServerExplosionMixin() {
        };
        new ServerExplosion(level, center, radius) {
            @Override
            protected void interactWithBlocks(List<BlockPos> reached) {
                // The game's own block handling runs first and the handler after it, matching the
                // handler's injection at RETURN; the CallbackInfo is not cancellable.
                super.interactWithBlocks(reached);
                // ServerExplosion.class is passed, not this anonymous class, because the shadowed
                // fields are looked up with getDeclaredField, which finds only fields declared on
                // that exact class.
                inject(this, ServerExplosion.class, mixin, ServerExplosionMixin.class, "miningTogether$interactWithBlocks", reached, new CallbackInfo("interactWithBlocks", false));
            }
        }.interactWithBlocks(blocks);
    }

    private static JsonObject readJson(String resource) throws IOException {
        // try-with-resources closes the resource stream once parsing is done.
        try (Reader reader = new InputStreamReader(Host.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static void inject(Object target, Class<?> targetClass, Object mixin, Class<?> mixinClass, String handler, Object... args) {
        try {
            copyShadows(mixinClass, targetClass, target, mixinClass, mixin);
            // The handler is found by name alone, so two handlers with the same name would be
            // ambiguous and the first one declared wins.
            Method method = Arrays.stream(mixinClass.getDeclaredMethods())
                    .filter(candidate -> candidate.getName().equals(handler))
                    .findFirst()
                    .orElseThrow();
            method.setAccessible(true);
            // Copying the fields in must precede this call so the handler sees the game object's
            // current level, centre and so on.
            method.invoke(mixin, args);
            // Copying back afterwards carries any change the handler made to a shadowed field into
            // the game object.
            copyShadows(mixinClass, mixinClass, mixin, targetClass, target);
        } catch (InvocationTargetException exception) {
            // The handler's own exception is unwrapped, so a failing test reports the mod's error
            // rather than a reflection wrapper.
            throw new IllegalStateException(exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void copyShadows(Class<?> mixinClass, Class<?> fromClass, Object from, Class<?> toClass, Object to) throws ReflectiveOperationException {
        // Every field declared on the mixin class is treated as a shadow: both classes must
        // declare a field of the same name, or getDeclaredField throws.
        for (Field shadow : mixinClass.getDeclaredFields()) {
            Field source = fromClass.getDeclaredField(shadow.getName());
            Field destination = toClass.getDeclaredField(shadow.getName());
            source.setAccessible(true);
            destination.setAccessible(true);
            // setAccessible lets the private and final fields be read and written.
            destination.set(to, source.get(from));
        }
    }

    /**
     * ServerPlayerGameMode with ServerMiningMixin woven in.
     */
    static final class WovenGameMode extends ServerPlayerGameMode {
        /**
         * Overriding destroyBlock makes a destroyBlock call from inside the mixin run the woven
         * game mode's version below, including its return handler.
         */
        private final ServerMiningMixin mixin = new ServerMiningMixin() {
            @Override
            public boolean destroyBlock(BlockPos pos) {
                return WovenGameMode.this.destroyBlock(pos);
            }
        };
        /**
         * What incrementDestroyProgress last returned to the game.
         */
        float lastProgress;

        WovenGameMode(ServerPlayer player) {
            super(player);
        }

        @Override
        public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction direction, int worldHeight, int sequence) {
            // The handler runs before the game's handling, and its CallbackInfo is not
            // cancellable, so the game's handling always follows.
            weave("miningTogether$handleBlockBreakAction", pos, action, direction, worldHeight, sequence, new CallbackInfo("handleBlockBreakAction", false));
            super.handleBlockBreakAction(pos, action, direction, worldHeight, sequence);
        }

        @Override
        protected float incrementDestroyProgress(BlockState state, BlockPos pos, int startTick) {
            // The game's value is computed first and handed to the handler in a cancellable
            // CallbackInfoReturnable, since Mixin allows setReturnValue only when cancellable;
            // whatever value the handler leaves is returned.
            CallbackInfoReturnable<Float> cir = new CallbackInfoReturnable<>("incrementDestroyProgress", true, super.incrementDestroyProgress(state, pos, startTick));
            weave("miningTogether$incrementDestroyProgress", state, pos, startTick, cir);
            this.lastProgress = cir.getReturnValue();
            return this.lastProgress;
        }

        @Override
        public boolean destroyBlock(BlockPos pos) {
            // Not cancellable, so the handler can see the game's result but cannot replace it, and
            // that result is returned unchanged.
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("destroyBlock", false, super.destroyBlock(pos));
            weave("miningTogether$destroyBlockReturn", pos, cir);
            return cir.getReturnValue();
        }

        private void weave(String handler, Object... args) {
            // ServerPlayerGameMode is named because that class declares the shadowed fields.
            inject(this, ServerPlayerGameMode.class, this.mixin, ServerMiningMixin.class, handler, args);
        }
    }
}
