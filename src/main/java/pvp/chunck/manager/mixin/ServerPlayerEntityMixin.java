/*
 * Hooks the server player's tick and death methods to enforce a combat border. Each tick, a player
 * standing in an exempt chunk has that chunk stored as both anchors. A tagged player outside
 * exempt chunks is measured in chunks from the anchor (the last exempt chunk, or else the combat
 * start chunk); beyond the configured border distance, the configured escape action runs. Death
 * clears the player from all four shared maps.
 */
package pvp.chunck.manager.mixin;

import net.minecraft.class_1282;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pvp.chunck.manager.PvPChunkManager;

@Mixin(class_3222.class)
public abstract class ServerPlayerEntityMixin {
    @Inject(method = "method_5773", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        class_3222 player = (class_3222) (Object) this;
        if (player.method_7325()) return;

        class_1923 currentChunk = new class_1923(player.method_24515());
        boolean exempt = PvPChunkManager.isExempt(player);

        if (exempt) {
            PvPChunkManager.lastExemptChunk.put(player.method_5667(), currentChunk);
            // Standing in an exempt chunk resets both anchors to it on every tick, even when the
            // player is not tagged.
            PvPChunkManager.combatStartChunk.put(player.method_5667(), currentChunk);
            return;
        }

        // Untagged players outside exempt chunks are never checked against the border.
        if (!PvPChunkManager.isInCombat(player.method_5667())) {
            return;
        }

        // Distance is measured from the last exempt chunk, falling back to where combat started
        class_1923 anchor = PvPChunkManager.lastExemptChunk.get(player.method_5667());
        if (anchor == null) {
            anchor = PvPChunkManager.combatStartChunk.get(player.method_5667());
        }
        if (anchor != null) {
            int dx = currentChunk.field_9181 - anchor.field_9181;
            int dz = currentChunk.field_9180 - anchor.field_9180;
            // Straight-line distance in whole chunks. For example, an anchor at (0,0) and a
            // current chunk at (3,4) give 5, so a border of 4 triggers the action on every tick
            // the player stays out there.
            double distance = Math.sqrt(dx * dx + dz * dz);

            if (distance > PvPChunkManager.config.getSettings().getPvpBorderDistance()) {
                applyEscapeAction(player);
            }
        }
    }

    @Inject(method = "method_6078", at = @At("HEAD"))
    private void onDeath(class_1282 damageSource, CallbackInfo ci) {
        class_3222 player = (class_3222) (Object) this;
        PvPChunkManager.lastExemptChunk.remove(player.method_5667());
        PvPChunkManager.combatStartChunk.remove(player.method_5667());
        // Runs at the head of the death method and clears the tag too, so a respawned player
        // starts out of combat.
        PvPChunkManager.combatTag.remove(player.method_5667());
        PvPChunkManager.lastAttacker.remove(player.method_5667());
    }

    private void applyEscapeAction(class_3222 player) {
        String action = PvPChunkManager.config.getSettings().getActionOnEscape();
        // Uses the same anchor choice as the tick check so that the action targets the chunk the
        // distance was measured from.
        class_1923 anchor = PvPChunkManager.lastExemptChunk.get(player.method_5667());
        if (anchor == null) {
            anchor = PvPChunkManager.combatStartChunk.get(player.method_5667());
        }
        if (anchor == null) {
            return;
        }
        class_3218 world = player.method_51469();

        // Block coordinates of the anchor chunk's centre; for example, chunk x 2 gives 2*16+8 =
        // 40.
        double centerX = anchor.field_9181 * 16 + 8;
        double centerZ = anchor.field_9180 * 16 + 8;

        switch (action) {
            case "TELEPORT_BACK":
                // Places the player one block above the height that the heightmap reports at the
                // chunk centre.
                double safeY = world.method_8598(class_2902.class_2903.field_13203, class_2338.method_49637(centerX, 0, centerZ)).method_10264() + 1;
                player.method_6082(centerX, safeY, centerZ, false);
                break;
            case "KILL":
                // Clears the tracking entries before the kill; the death hook then clears them
                // again.
                PvPChunkManager.lastExemptChunk.remove(player.method_5667());
                PvPChunkManager.combatStartChunk.remove(player.method_5667());
                PvPChunkManager.combatTag.remove(player.method_5667());
                PvPChunkManager.lastAttacker.remove(player.method_5667());
                player.method_5768(world);
                break;
            // Any other action string, including an unrecognised one, falls through to the border
            // pull-back.
            default:
                // Pull the player back onto the border circle around the anchor chunk
                double dx = player.method_23317() - centerX;
                double dz = player.method_23321() - centerZ;
                double distance = Math.sqrt(dx * dx + dz * dz);
                // A player exactly at the centre has no direction to scale along, so nothing
                // happens.
                if (distance > 0) {
                    // Converts the border from chunks to blocks and scales the offset onto a
                    // circle of that radius. For example, with a border of 4 and a player 100
                    // blocks east of the centre, scale is 64/100 = 0.64 and tx is the centre plus
                    // 64.
                    double scale = (PvPChunkManager.config.getSettings().getPvpBorderDistance() * 16) / distance;
                    double tx = centerX + dx * scale;
                    double tz = centerZ + dz * scale;
                    double safeYBorder = world.method_8598(class_2902.class_2903.field_13203, class_2338.method_49637(tx, 0, tz)).method_10264() + 1;
                    player.method_6082(tx, safeYBorder, tz, false);
                }
                break;
        }
    }
}
