/*
 * Enforces server-side PvP rules. A JSON config holds the exempt chunks and the settings, and a
 * command tree hands out a specially named tool item and reloads that config. Attacks between
 * players store, in shared static maps keyed by player UUID, each player's combat-tag expiry time,
 * each target's latest attacker and the chunk where each player's combat began. The player mixin
 * reads these maps every tick. Using the tool on a block toggles that block's chunk in the exempt
 * list and saves the file. A tagged player who disconnects drops their inventory and has their
 * entries cleared.
 */
package pvp.chunck.manager;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9334;

public class PvPChunkManager implements ModInitializer {
    public static final String MOD_ID = "pvpchunckmanager";
    public static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
    public static PvPConfig config;
    /**
     * Maps each player UUID to an absolute expiry time in epoch milliseconds. An expired entry
     * counts as out of combat but stays in the map until death, the kill action or a tagged
     * disconnect removes it.
     */
    public static final Map<UUID, Long> combatTag = new HashMap<>();
    /**
     * Set on every tick a player spends in an exempt chunk, so it holds the most recent exempt
     * chunk visited. The mixin prefers it over the combat start chunk when picking the distance
     * anchor.
     */
    public static final Map<UUID, class_1923> lastExemptChunk = new HashMap<>();
    /**
     * Records, for each attacked player, the UUID of whoever hit them most recently; every hit
     * overwrites it.
     */
    public static final Map<UUID, UUID> lastAttacker = new HashMap<>();
    /**
     * Chunk where a player stood when their current combat tag began; used as the fallback anchor
     * when no exempt chunk is recorded.
     */
    public static final Map<UUID, class_1923> combatStartChunk = new HashMap<>();

    @Override
    public void onInitialize() {
        // Loads the config before the commands and callbacks are registered, because both read it.
        loadConfig();
        registerCommands();
        registerCallbacks();
    }

    /**
     * Falls back to defaults when the file is missing (and then writes those defaults out), when
     * it cannot be read, or when it parses to null. As a result, config is never null after this
     * method returns.
     */
    public static void loadConfig() {
        File configFile = new File("config/pvp_chunks.json");
        if (!configFile.exists()) {
            config = new PvPConfig();
            saveConfig();
        } else {
            try (FileReader reader = new FileReader(configFile)) {
                config = GSON.fromJson(JsonParser.parseReader(reader), PvPConfig.class);
            } catch (Exception e) {
                config = new PvPConfig();
                e.printStackTrace();
            }
        }
        // An empty file parses to JSON null, which Gson maps to a null object without throwing, so
        // this separate check is needed.
        if (config == null) {
            config = new PvPConfig();
        }
    }

    public static void saveConfig() {
        File configFile = new File("config/pvp_chunks.json");
        // Creates the config directory on the first save so the writer does not fail on a fresh
        // server.
        configFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(configFile)) {
            GSON.toJson(config, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void registerCommands() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The literal command names are read from config when this registration callback runs.
            // A later reload therefore does not rename commands that are already registered.
            dispatcher.register(class_2170.method_9247(config.getCommands().getBasePvpCommand())
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247(config.getCommands().getSubGetTool())
                    .executes(context -> {
                        class_3222 player = context.getSource().method_9207();
                        class_1799 hoe = new class_1799(class_1802.field_8527);
                        // The use-block callback recognises the tool only by this item type, the
                        // presence of this component and this exact text, so any change here must
                        // match that check.
                        hoe.method_57379(class_9334.field_49631, class_2561.method_43470("PvP Chunk Tool"));
                        player.method_31548().method_7398(hoe);
                        context.getSource().method_9226(() -> class_2561.method_43470("You received the PvP Chunk Tool!"), false);
                        return 1;
                    })
                )
                .then(class_2170.method_9247(config.getCommands().getSubReload())
                    .executes(context -> {
                        // Replaces the config object, including its exempt chunk list, but leaves
                        // all the combat maps untouched.
                        loadConfig();
                        context.getSource().method_9226(() -> class_2561.method_43470("Configuration reloaded!"), false);
                        return 1;
                    })
                )
            );
        });
    }

    private void registerCallbacks() {
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (entity instanceof class_1657 target && player instanceof class_3222 serverPlayer) {
                // Converts the configured duration from seconds to milliseconds; for example, 15
                // becomes 15000.
                long duration = config.getSettings().getCombatTagDuration() * 1000L;
                // Both flags are read before the tags are refreshed; otherwise both players would
                // already look in combat. Because only a player who was not yet tagged gets a new
                // start chunk, repeated hits keep the original start chunk.
                boolean attackerStarts = !isInCombat(serverPlayer.method_5667()), targetStarts = !isInCombat(target.method_5667());
                combatTag.put(serverPlayer.method_5667(), System.currentTimeMillis() + duration);
                combatTag.put(target.method_5667(), System.currentTimeMillis() + duration);
                lastAttacker.put(target.method_5667(), serverPlayer.method_5667());
                if (attackerStarts) combatStartChunk.put(serverPlayer.method_5667(), new class_1923(serverPlayer.method_24515()));
                if (targetStarts) combatStartChunk.put(target.method_5667(), new class_1923(target.method_24515()));
            }
            return class_1269.field_5811;
        });

        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (player instanceof class_3222 serverPlayer && hand == class_1268.field_5808) {
                class_1799 stack = serverPlayer.method_6047();
                if (stack.method_31574(class_1802.field_8527) && stack.method_57826(class_9334.field_49631) && "PvP Chunk Tool".equals(stack.method_7964().getString())) {
                    // The chunk comes from the clicked block's position, not from where the player
                    // stands.
                    class_1923 chunkPos = new class_1923(hitResult.method_17777());
                    // Toggles membership: clicking a listed chunk removes it, and clicking any
                    // other chunk adds it.
                    if (config.getExemptChunks().contains(chunkPos)) {
                        config.getExemptChunks().remove(chunkPos);
                        serverPlayer.method_7353(class_2561.method_43470("Chunk is no longer exempt from PvP rules."), false);
                    } else {
                        config.getExemptChunks().add(chunkPos);
                        serverPlayer.method_7353(class_2561.method_43470("Chunk is now exempt from PvP rules."), false);
                    }
                    // Saves after every toggle so the exempt list survives restarts.
                    saveConfig();
                    return class_1269.field_5814;
                }
            }
            return class_1269.field_5811;
        });

        // Players who disconnect while combat-tagged drop their whole inventory
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            class_3222 player = handler.method_32311();
            if (isInCombat(player.method_5667())) {
                class_1661 inv = player.method_31548();
                // Drops every non-empty slot in turn, then clears the inventory so the dropped
                // stacks are not also left in it.
                for (int i = 0; i < inv.method_5439(); i++) {
                    class_1799 stack = inv.method_5438(i);
                    if (!stack.method_7960()) {
                        player.method_7329(stack, false, false);
                    }
                }
                inv.method_5448();
                // Removes all four tracking entries so the player starts untagged when they
                // reconnect.
                combatTag.remove(player.method_5667());
                lastAttacker.remove(player.method_5667());
                combatStartChunk.remove(player.method_5667());
                lastExemptChunk.remove(player.method_5667());
            }
        });
    }

    /**
     * Returns true only when the player's current chunk is in the exempt list. Any player that is
     * not a server player is never exempt.
     */
    public static boolean isExempt(class_1657 player) {
        if (!(player instanceof class_3222)) return false;
        class_1923 chunkPos = new class_1923(player.method_24515());
        return config.getExemptChunks().contains(chunkPos);
    }

    /**
     * Both a missing entry and a past expiry mean not in combat. For example, an expiry 1000 ms
     * ago gives false.
     */
    public static boolean isInCombat(UUID uuid) {
        Long timestamp = combatTag.get(uuid);
        return timestamp != null && timestamp > System.currentTimeMillis();
    }
}
