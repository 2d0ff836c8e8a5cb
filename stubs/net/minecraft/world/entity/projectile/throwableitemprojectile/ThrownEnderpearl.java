// Stand-in for the game's thrown ender pearl: where it lands, its owner goes.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class ThrownEnderpearl extends Entity {
    private final Entity owner;

    public ThrownEnderpearl(Entity owner, double x, double y, double z) {
        super(x, y, z);
        this.owner = owner;
    }

    public Entity getOwner() { return owner; }

    /**
     * The owner is moved straight to the pearl and takes no damage, unlike the game, where landing
     * hurts the thrower.
     */
    public void onHit(HitResult result) {
        if (owner instanceof ServerPlayer player) {
            player.teleportTo(getX(), getY(), getZ());
        }
        discard();
    }
}
