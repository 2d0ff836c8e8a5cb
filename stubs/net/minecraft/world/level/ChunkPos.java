// Stand-in for the game's chunk position: 16 by 16 blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public static ChunkPos containing(BlockPos pos) { return new ChunkPos(pos.x() >> 4, pos.z() >> 4); }
}
