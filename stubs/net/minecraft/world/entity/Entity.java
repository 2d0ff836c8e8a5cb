// Stand-in for the game's entity: an id and a position.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;

public abstract class Entity {
    private final UUID uuid = UUID.randomUUID();
    private double x, y, z;

    protected Entity(double x, double y, double z) { setPos(x, y, z); }

    public UUID getUUID() { return uuid; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    /** Nothing keeps a list of entities here, so a discarded one is simply gone. */
    public void discard() {
    }
}
