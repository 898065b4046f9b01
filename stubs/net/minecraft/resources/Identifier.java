package net.minecraft.resources;

/**
 * Stand-in for the game's Identifier, which no registry serves here.
 */
public record Identifier(String namespace, String path) {
}
