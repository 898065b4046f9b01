package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Stand-in for the game's ServerPlayer, which no registry serves here: identity, position, game
 * mode and the connection that keeps what the player's client was sent.
 */
public class ServerPlayer {
    private static int nextId;

    private final UUID uuid = UUID.randomUUID();
    private final int id = ++nextId;
    private final ServerLevel level;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    public ServerPlayerGameMode gameMode;
    private boolean creative;
    private double x;
    private double y;
    private double z;

    /**
     * Joins the level in survival at the origin.
     */
    public ServerPlayer(ServerLevel level) {
        this.level = level;
        this.gameMode = new ServerPlayerGameMode(this);
        // The game's constructor doesn't join the level; the player list adds the player.
        level.players().add(this);
    }

    public ServerLevel level() {
        return this.level;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public int getId() {
        return this.id;
    }

    public boolean isCreative() {
        return this.creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
