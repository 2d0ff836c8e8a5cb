// Stand-in for the game's level, as the loader API's events hand it on.
package net.minecraft.world.level;

public abstract class Level {
}
