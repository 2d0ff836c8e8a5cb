// Stand-in for the game's interaction results: PASS lets the game go on.
package net.minecraft.world;

public enum InteractionResult { PASS, FAIL }
