/*
 * Enforces the combat border on every server tick for each player and clears combat state on
 * death. While a player stands in an exempt chunk, both anchor maps are set to that chunk. Once
 * the player leaves it, a tagged player whose chunk lies farther than the border distance from the
 * anchor gets the configured escape action. Because the check runs every tick, a wall push or
 * teleport is applied again for as long as the player stays outside.
 */
package pvp.chunck.manager.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pvp.chunck.manager.PVPChunckManager;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // Spectators are neither anchored nor held by the border.
        if (player.isSpectator()) return;
        
        ChunkPos currentChunk = ChunkPos.containing(player.blockPosition());
        boolean exempt = PVPChunckManager.isExempt(player);
        
        if (exempt) {
            // The anchor is refreshed on every tick spent in an exempt chunk, so it follows the
            // player across neighbouring exempt chunks.
            PVPChunckManager.lastExemptChunk.put(player.getUUID(), currentChunk);
            // Atualiza também o chunk de início do combate enquanto o jogador está em zona isenta
            PVPChunckManager.combatStartChunk.put(player.getUUID(), currentChunk);
            // Returning here means a tagged player inside any exempt chunk is never pushed.
            return;
        }

        // Untagged players move freely, but their recorded anchors stay in place.
        if (!PVPChunckManager.isInCombat(player.getUUID())) return;

        // Âncora: último chunk isento; senão, o chunk de início do combate
        ChunkPos anchor = PVPChunckManager.lastExemptChunk.get(player.getUUID());
        if (anchor == null) {
            anchor = PVPChunckManager.combatStartChunk.get(player.getUUID());
        }

        if (anchor != null) {
            int dx = currentChunk.x() - anchor.x();
            int dz = currentChunk.z() - anchor.z();
            // This is a distance on the chunk grid, measured the same way as in the pearl check.
            double distance = Math.sqrt(dx * dx + dz * dz);

            if (distance > PVPChunckManager.config.getSettings().getPvpBorderDistance()) {
                applyEscapeAction(player);
            }
        }
    }
    
    @Inject(method = "die", at = @At("HEAD"))
    private void onDeath(DamageSource source, CallbackInfo ci) {
        // Ao morrer, apaga todo o estado de combate do jogador
        ServerPlayer player = (ServerPlayer) (Object) this;
        PVPChunckManager.lastExemptChunk.remove(player.getUUID());
        PVPChunckManager.combatStartChunk.remove(player.getUUID());
        // A killed player therefore respawns untagged and with no anchor.
        PVPChunckManager.combatTag.remove(player.getUUID());
        PVPChunckManager.lastAttacker.remove(player.getUUID());
    }
    
    private void applyEscapeAction(ServerPlayer player) {
        String action = PVPChunckManager.config.getSettings().getActionOnEscape();
        // Looks the anchor up again with the same fallback that onTick uses.
        ChunkPos anchor = PVPChunckManager.lastExemptChunk.get(player.getUUID());
        
        if (anchor == null) {
            anchor = PVPChunckManager.combatStartChunk.get(player.getUUID());
        }
        
        if (anchor == null) return;

        // Gives the block coordinate of the anchor chunk's centre; for example, chunk x = 3 gives
        // 56.
        double centerX = anchor.x() * 16 + 8;
        double centerZ = anchor.z() * 16 + 8;

        switch (action) {
            case "KILL":
                // Limpa o estado e mata
                PVPChunckManager.lastExemptChunk.remove(player.getUUID());
                PVPChunckManager.combatStartChunk.remove(player.getUUID());
                PVPChunckManager.combatTag.remove(player.getUUID());
                PVPChunckManager.lastAttacker.remove(player.getUUID());
                player.kill(player.level());
                break;
            case "TELEPORT_BACK":
                // Places the player one block above the highest motion-blocking, non-leaf block at
                // the anchor centre, so they land on top of the terrain.
                double safeY = player.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.containing(centerX, 0, centerZ)).getY() + 1;
                player.teleportTo(centerX, safeY, centerZ);
                break;
            case "INVISIBLE_WALL":
            default:
                double dx = player.getX() - centerX;
                double dz = player.getZ() - centerZ;
                double distance = Math.sqrt(dx * dx + dz * dz);
                
                // A player exactly at the centre has no direction to project along, and the ratio
                // would divide by zero.
                if (distance > 0) {
                    double maxRange = PVPChunckManager.config.getSettings().getPvpBorderDistance() * 16;
                    double ratio = maxRange / distance;
                    
                    // Projects the player onto a circle of maxRange blocks around the anchor
                    // centre. With the default 2 chunks (32 blocks) and anchor chunk 0 (centre 8),
                    // a player at x = 48 (dx = 40) gets ratio 0.8 and lands at x = 40. That is
                    // chunk 2, not beyond the border, so the next tick leaves them alone.
                    double targetX = centerX + dx * ratio;
                    double targetZ = centerZ + dz * ratio;
                    double safeYBorder = player.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.containing(targetX, 0, targetZ)).getY() + 1;
                    
                    player.teleportTo(targetX, safeYBorder, targetZ);
                }
                break;
        }
    }
}
