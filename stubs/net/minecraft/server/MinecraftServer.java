// Stand-in for the game server: registers the commands, then plays the action lines read from standard input.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.scores.PlayerTeam;

public class MinecraftServer {
    private final GameRules gameRules = new GameRules();
    private final ServerLevel level = new ServerLevel(this);
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public GameRules getGameRules() { return gameRules; }

    public void run() throws IOException {
        for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.listeners()) {
            callback.register(dispatcher, new CommandBuildContext() {}, Commands.CommandSelection.DEDICATED);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                try {
                    act(line.trim(), line.trim().split("\\s+"));
                } catch (RuntimeException e) {
                    System.out.println("[server] cannot play: " + line);
                }
            }
            // Ticks come once per input line, blank lines included, not twenty times a second as
            // on a game server.
            for (ServerPlayer player : List.copyOf(players.values())) {
                player.tick();
            }
        }
    }

    private void act(String line, String[] w) {
        ServerPlayer player = players.get(w[0]);
        if (w[0].equals("join")) {
            players.put(w[1], new ServerPlayer(level, w[1], at(w, 2), at(w, 3), at(w, 4)));
            System.out.println("[server] " + w[1] + " joined");
        } else if (w[0].equals("op")) {
            operators.add(w[1]);
        } else if (w[0].equals("gamerule")) {
            gameRules.set(w[1], Boolean.parseBoolean(w[2]));
        } else if (w[0].equals("team")) {
            PlayerTeam team = teams.computeIfAbsent(w[1], name -> new PlayerTeam());
            team.setAllowFriendlyFire(Boolean.parseBoolean(w[2]));
            for (int i = 3; i < w.length; i++) {
                players.get(w[i]).setTeam(team);
            }
        } else if (w[1].startsWith("/") && (player != null || w[0].equals("server"))) {
            CommandSourceStack source = new CommandSourceStack(player, player == null || operators.contains(w[0]) ? 4 : 0);
            try {
                dispatcher.execute(line.substring(line.indexOf('/') + 1), source);
            } catch (CommandSyntaxException e) {
                source.sendFailure(Component.literal(e.getMessage()));
            }
        } else if (w[1].equals("use")) {
            BlockHitResult hit = new BlockHitResult(BlockPos.containing(at(w, 2), at(w, 3), at(w, 4)));
            // the first listener that does not PASS ends the use; the blocks here do nothing of their own
            UseBlockCallback.EVENT.listeners().stream()
                .anyMatch(callback -> callback.interact(player, level, InteractionHand.MAIN_HAND, hit) != InteractionResult.PASS);
        } else if (w[1].equals("attack")) {
            ServerPlayer target = players.get(w[2]);
            if (AttackEntityCallback.EVENT.listeners().stream()
                    .allMatch(callback -> callback.interact(player, level, InteractionHand.MAIN_HAND, target, new EntityHitResult()) == InteractionResult.PASS)) {
                target.hurtBy(player);
            }
        } else if (w[1].equals("move")) {
            player.setPos(at(w, 2), at(w, 3), at(w, 4));
        } else if (w[1].equals("pearl")) {
            // The pearl lands on the target block at once with no flight, unlike a thrown pearl in
            // the game.
            new ThrownEnderpearl(player, at(w, 2), at(w, 3), at(w, 4))
                .onHit(new BlockHitResult(BlockPos.containing(at(w, 2), at(w, 3), at(w, 4))));
        } else if (w[1].equals("quit")) {
            for (ServerPlayConnectionEvents.Disconnect callback : ServerPlayConnectionEvents.DISCONNECT.listeners()) {
                callback.onPlayDisconnect(new ServerGamePacketListenerImpl(player), this);
            }
            players.remove(w[0]);
            System.out.println("[server] " + w[0] + " left");
        } else {
            throw new IllegalArgumentException(line);
        }
    }

    private static double at(String[] words, int index) { return Double.parseDouble(words[index]); }
}
