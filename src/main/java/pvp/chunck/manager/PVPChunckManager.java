/*
 * Runs a Fabric mod that keeps per-player combat state in shared static maps and loads a JSON
 * config of PvP-exempt chunks. onInitialize loads the config before registering anything, because
 * commands and every callback read the static config field. When one player attacks another, both
 * get a combat-tag expiry, and the chunk where each entered the fight is recorded. Using a diamond
 * hoe with a specific custom name on a block toggles that block's chunk in the exempt list and
 * saves it. A player who disconnects while tagged drops the whole inventory and loses all combat
 * state; the mixins read these same maps on every tick and on pearl landings.
 */
package pvp.chunck.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;

public class PVPChunckManager implements ModInitializer {
    public static final String MOD_ID = "pvp-chunck-manager";
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * loadConfig replaces this object rather than editing it, so every reader sees a reload on its
     * next access through this field.
     */
    public static PvPConfig config;
    
    /**
     * Holds each player's tag expiry as epoch milliseconds. Expired entries are not removed, so
     * callers must ask isInCombat rather than test whether a key is present.
     */
    public static final Map<UUID, Long> combatTag = new HashMap<>();
    /** Coloca aqui o último chunk neutro em que o jogador esteve, para usar como âncora para teleportar de volta. */
    public static final Map<UUID, ChunkPos> lastExemptChunk = new HashMap<>();
    
    /** Armazena quem atacou quem durante o combate atual (quem está em combatTag) */
    public static final Map<UUID, UUID> lastAttacker = new HashMap<>();
    
    /** Armazena o chunk onde o combate começou, usado como âncora quando não há chunk isento registrado */
    public static final Map<UUID, ChunkPos> combatStartChunk = new HashMap<>();

    @Override
    public void onInitialize() {
        loadConfig();
        registerCommands();
        registerCallbacks();
    }

    /**
     * Reads config/pvp_chunks.json relative to the working directory. A missing file is created
     * with defaults; a parse failure falls back to defaults in memory and leaves the file
     * untouched.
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
        // Covers a document that parses to JSON null, for which Gson returns null instead of
        // throwing, so config is never left null.
        if (config == null) {
            config = new PvPConfig();
        }
    }

    public static void saveConfig() {
        File configFile = new File("config/pvp_chunks.json");
        // The config directory is created first because FileWriter cannot create missing parent
        // folders; write errors are only printed.
        configFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(configFile)) {
            GSON.toJson(config, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void registerCommands() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The command names are read from config when this callback runs. loadConfig does not
            // register commands again, so the reload subcommand does not apply renamed commands.
            dispatcher.register(
                Commands.literal(config.getCommands().getBasePvpCommand())
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.literal(config.getCommands().getSubGetTool())
                        .executes(context -> {
                            // getPlayerOrException makes the tool subcommand fail when the source
                            // is not a player, such as the console.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            ItemStack hoe = new ItemStack(Items.DIAMOND_HOE);
                            // This name is the only thing that marks the tool: the use-block
                            // handler accepts any diamond hoe whose custom name is exactly this
                            // string.
                            hoe.set(DataComponents.CUSTOM_NAME, Component.literal("PvP Chunk Tool"));
                            player.getInventory().add(hoe);
                            context.getSource().sendSuccess(() -> Component.literal("You received the PvP Chunk Tool!"), false);
                            return 1;
                        }))
                    .then(Commands.literal(config.getCommands().getSubReload())
                        .executes(context -> {
                            // Replaces the settings and the exempt list only; the combat maps keep
                            // their current entries.
                            loadConfig();
                            context.getSource().sendSuccess(() -> Component.literal("Configuration reloaded!"), false);
                            return 1;
                        }))
            );
        });
    }

    private void registerCallbacks() {
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            if (entity instanceof Player target && player instanceof ServerPlayer serverPlayer) {
                // The duration is set in seconds, so the default 20 becomes 20000 ms; the long
                // literal keeps the multiplication in long arithmetic.
                long duration = config.getSettings().getCombatTagDuration() * 1000L; // converte segundos para ms
                // These flags must be read before the tags below are written, since afterwards
                // both players would always count as in combat.
                boolean attackerStarts = !isInCombat(serverPlayer.getUUID()), targetStarts = !isInCombat(target.getUUID());
                
                // Every hit pushes both expiries forward, so the tag runs from the latest hit
                // rather than the first.
                combatTag.put(serverPlayer.getUUID(), System.currentTimeMillis() + duration);
                combatTag.put(target.getUUID(), System.currentTimeMillis() + duration);
                
                // Registra quem atacou o alvo
                lastAttacker.put(target.getUUID(), serverPlayer.getUUID());
                
                // Salva qual foi o chunk de início do confronto, no golpe que o começa
                if (attackerStarts) combatStartChunk.put(serverPlayer.getUUID(), ChunkPos.containing(serverPlayer.blockPosition()));
                // A hit that continues an ongoing fight leaves the recorded start chunk as it is.
                if (targetStarts) combatStartChunk.put(target.getUUID(), ChunkPos.containing(target.blockPosition()));
            }
            // PASS leaves the attack to vanilla handling and other listeners; whether damage lands
            // is decided elsewhere.
            return InteractionResult.PASS;
        });

        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            if (player instanceof ServerPlayer serverPlayer && hand == InteractionHand.MAIN_HAND) {
                ItemStack stack = serverPlayer.getMainHandItem();
                if (stack.is(Items.DIAMOND_HOE) && stack.has(DataComponents.CUSTOM_NAME) && "PvP Chunk Tool".equals(stack.getHoverName().getString())) {
                    ChunkPos chunkPos = ChunkPos.containing(hitResult.getBlockPos());
                    // ChunkPos compares by coordinates, so a second use anywhere in the same chunk
                    // removes the entry again.
                    if (config.getExemptChunks().contains(chunkPos)) {
                        config.getExemptChunks().remove(chunkPos);
                        serverPlayer.sendSystemMessage(Component.literal("Chunk is no longer exempt from PvP rules."));
                    } else {
                        config.getExemptChunks().add(chunkPos);
                        serverPlayer.sendSystemMessage(Component.literal("Chunk is now exempt from PvP rules."));
                    }
                    // Saves on every toggle so the list survives a restart.
                    saveConfig();
                    // FAIL stops the hoe's normal use, so marking a chunk does not till the
                    // clicked block.
                    return InteractionResult.FAIL; 
                }
            }
            return InteractionResult.PASS;
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.getPlayer();
            // Only a tag that has not yet expired counts; a player who leaves after it runs out
            // keeps the inventory.
            if (isInCombat(player.getUUID())) {
                Inventory inv = player.getInventory();
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    ItemStack stack = inv.getItem(i);
                    if (!stack.isEmpty()) {
                        player.drop(stack, false);
                    }
                }
                // Emptying every slot after the loop means the player does not rejoin still
                // holding the items that were dropped.
                inv.clearContent();
                
                // Removing all four entries makes the player rejoin untagged and without an old
                // anchor.
                combatTag.remove(player.getUUID());
                lastAttacker.remove(player.getUUID());
                combatStartChunk.remove(player.getUUID());
                lastExemptChunk.remove(player.getUUID());
            }
        });
    }
    
    public static boolean isExempt(Player player) {
        // Anything other than a ServerPlayer, or a run before config is set, counts as not exempt.
        if (!(player instanceof ServerPlayer) || config == null) return false; 
        ChunkPos chunkPos = ChunkPos.containing(player.blockPosition());
        // This is a linear scan of the exempt list, so its cost grows with the number of marked
        // chunks.
        return config.getExemptChunks().contains(chunkPos);
    }
    
    public static boolean isInCombat(UUID uuid) {
        Long timestamp = combatTag.get(uuid);
        // The comparison is strictly greater, so at the exact expiry millisecond the player is
        // already out of combat; an unknown UUID is never in combat.
        return timestamp != null && timestamp > System.currentTimeMillis();
    }
}
