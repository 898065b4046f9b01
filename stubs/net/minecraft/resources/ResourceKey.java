package net.minecraft.resources;

/**
 * Stand-in for the game's ResourceKey, which no registry serves here: a typed identifier.
 */
public record ResourceKey<T>(Identifier identifier) {
}
