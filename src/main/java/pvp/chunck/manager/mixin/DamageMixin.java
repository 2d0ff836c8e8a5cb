package pvp.chunck.manager.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.scores.PlayerTeam;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pvp.chunck.manager.PVPChunckManager;

@Mixin(ServerPlayer.class)
public abstract class DamageMixin {
    @Inject(method = "canHarmPlayer", at = @At("HEAD"), cancellable = true)
    private void onCanHarmPlayer(Player target, CallbackInfoReturnable<Boolean> cir) {
        ServerPlayer self = (ServerPlayer) (Object) this;
        
        // Verifica se a regra global de PVP do servidor está ativa
        boolean pvpRule = self.level().getServer().getGameRules().get(GameRules.PVP);
        
        boolean selfExempt = PVPChunckManager.isExempt(self);
        boolean targetExempt = PVPChunckManager.isExempt(target);

        if (pvpRule) {
            // gameRule pvp = true. Nega o dano se um dos atores estiver em zona isenta.
            if (selfExempt || targetExempt) {
                cir.setReturnValue(false);
            }
            // Se nenhum estiver isento, o retorno original prevalece.
        } else {
            // gameRule pvp = false. Proteção rígida, exigindo que AMBOS os jogadores estejam zonas isentas para permitir tirar dano PvP.
            if (selfExempt && targetExempt) {
                // Verifica lógica de Team (se ambos estão no mesmo time, depende de allowFriendlyFire)
                PlayerTeam selfTeam = self.getTeam();
                PlayerTeam targetTeam = target.getTeam();
                
                if (selfTeam != null && selfTeam.isAlliedTo(targetTeam)) {
                    cir.setReturnValue(selfTeam.isAllowFriendlyFire());
                } else {
                    // Forçamos que eles possam se bater apesar de não existir regra PvP global
                    cir.setReturnValue(true);
                }
            } else {
                // Se não estiverem AMBOS em chunks isentos, nega o dano.
                cir.setReturnValue(false);
            }
        }
    }
}
