/*
 * Stops an ender pearl's landing when its thrower is in combat and the pearl comes down too far
 * from the thrower's anchor chunk, so the throw does not move the player. The anchor is the last
 * exempt chunk, or failing that the chunk where combat began, the same fallback the tick mixin
 * uses.
 */
package pvp.chunck.manager.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pvp.chunck.manager.PVPChunckManager;

@Mixin(ThrownEnderpearl.class)
public abstract class EnderPearlMixin {
    @Inject(method = "onHit", at = @At("HEAD"), cancellable = true)
    private void onHit(HitResult hitResult, CallbackInfo ci) {
        Entity owner = ((ThrownEnderpearl)(Object)this).getOwner();
        
        if (owner instanceof ServerPlayer player) {
            // Só valida cerco se o jogador estiver realmente em combate
            if (!PVPChunckManager.isInCombat(player.getUUID())) {
                // Pearls thrown by players who are not tagged land normally.
                return;
            }

            // This uses the pearl's position at impact, not the point it was thrown from.
            ChunkPos pearlPos = ChunkPos.containing(((ThrownEnderpearl)(Object)this).blockPosition());
            ChunkPos anchor = PVPChunckManager.lastExemptChunk.get(player.getUUID());
            
            // Fallback para o chunck inicial do confronto
            if (anchor == null) {
                anchor = PVPChunckManager.combatStartChunk.get(player.getUUID());
            }
            
            if (anchor == null) return; // Sem âncora nenhuma
            
            int dx = pearlPos.x() - anchor.x();
            int dz = pearlPos.z() - anchor.z();
            // For example, an anchor at chunk (0,0) and a landing in chunk (2,1) give sqrt(5) ≈
            // 2.24, beyond the default 2, so the pearl is removed; landing in (2,0) gives exactly
            // 2 and is allowed.
            double distance = Math.sqrt(dx * dx + dz * dz);
            
            if (distance > PVPChunckManager.config.getSettings().getPvpBorderDistance()) {
                ((ThrownEnderpearl)(Object)this).discard();
                // Cancelling at HEAD skips the rest of onHit, so none of the landing's effects
                // happen.
                ci.cancel();
            }
        }
    }
}
