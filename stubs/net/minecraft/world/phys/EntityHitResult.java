// Stand-in for the game's hit result on an entity.
package net.minecraft.world.phys;

public class EntityHitResult extends HitResult {
}
