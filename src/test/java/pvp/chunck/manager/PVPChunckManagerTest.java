/*
 * Drives the mod end to end. Each test writes an optional config/pvp_chunks.json into its own
 * working directory, starts a separate JVM on the launcher and types console action lines into its
 * standard input. It then checks the printed lines and the config file the mod saves. Most tests
 * go through run, which closes standard input so the server's read loop ends and all output can be
 * read at once. reloadReadsTheConfigFileAgain keeps the process open and reads line by line, so it
 * can rewrite the file between commands.
 */
package pvp.chunck.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the mod as the start command does, through the launcher with the mixins woven, one process a run. */
class PVPChunckManagerTest {
    /**
     * Exempts chunk 0, 0, which covers blocks 0 to 15 on x and z: players placed at 5 or 6 stand
     * in it, while those at 40 or 41 (chunk 2) do not.
     */
    private static final String EXEMPT_0_0 = "{\"exemptChunks\": [{\"x\": 0, \"z\": 0}]}";
    /**
     * Set anew before each test, so runs within one test share it and a later run reads the config
     * an earlier one saved.
     */
    private Path dir;

    @BeforeEach
    void newDir() throws IOException {
        // The parent folders under target/runs are created first, since createTempDirectory needs
        // its parent to exist.
        dir = Files.createTempDirectory(Files.createDirectories(Path.of("target", "runs")), "run");
    }

    private Process start(String config) throws IOException {
        // A null config writes no file, so the mod starts without one and creates its own default.
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/pvp_chunks.json"), config);
        }
        // Runs the same java binary with the test's class path and the launcher as main class,
        // inside the run directory so the relative config path lands there; stderr is merged so
        // stack traces show in the output the asserts print.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.Launcher")
            .directory(dir.toFile()).redirectErrorStream(true).start();
    }

    private static void send(Process server, String... lines) throws IOException {
        Writer in = server.outputWriter();
        // The trailing newline completes the last line for the server's readLine, and flush pushes
        // the lines out before the caller blocks reading.
        in.write(String.join("\n", lines) + "\n");
        in.flush();
    }

    private String run(String config, String... lines) throws Exception {
        Process server = start(config);
        send(server, lines);
        // Closing standard input makes the server's readLine return null, which ends its loop and
        // the process; without it, readAllBytes would wait forever.
        server.outputWriter().close();
        return new String(server.getInputStream().readAllBytes());
    }

    private String savedConfig() throws IOException { return Files.readString(dir.resolve("config/pvp_chunks.json")); }

    @Test
    void startWritesDefaultConfigAndRegistersCommands() throws Exception {
        // With no config the mod must write a default that names the base command pvpzone; alice
        // is made operator so the operator-only reload runs.
        String out = run(null, "join alice 5 64 5", "op alice", "alice /pvpzone reload");
        assertTrue(out.contains("[alice] Configuration reloaded!"), out);
        assertTrue(savedConfig().contains("\"base_pvp_command\": \"pvpzone\""));
    }

    @Test
    void customisedConfigNamesTheCommandsAndUnreadableFallsBackToDefaults() throws Exception {
        // The renamed words replace the defaults, so the old /pvpzone hoe becomes unknown; a file
        // that is not JSON then falls back to the default names.
        String custom = run("{\"commands\": {\"base_pvp_command\": \"zone\", \"sub_get_tool\": \"tool\"}}",
            "join alice 5 64 5", "op alice", "alice /zone tool", "alice /pvpzone hoe");
        assertTrue(custom.contains("[alice] You received the PvP Chunk Tool!"), custom);
        assertTrue(custom.contains("[alice] Unknown or incomplete command: pvpzone hoe"), custom);
        String unreadable = run("{not json", "join alice 5 64 5", "op alice", "alice /pvpzone hoe");
        assertTrue(unreadable.contains("[alice] You received the PvP Chunk Tool!"), unreadable);
    }

    @Test
    void hoeCommandGivesTheToolToOperatorPlayersOnly() throws Exception {
        // alice is an operator, gets the tool and toggles chunk 0, 0 through block 5 63 5. The
        // console passes the permission check but has no player. bob is not an operator, so both
        // subcommands fail for him as unknown.
        String out = run(null, "join alice 5 64 5", "join bob 6 64 6", "op alice", "alice /pvpzone hoe", "alice use 5 63 5",
            "server /pvpzone hoe", "bob /pvpzone hoe", "bob /pvpzone reload");
        assertTrue(out.contains("[alice] Chunk is now exempt from PvP rules."), out);
        assertTrue(out.contains("[server] A player is required to run this command here"), out);
        assertTrue(out.contains("[bob] Unknown or incomplete command: pvpzone hoe")
            && out.contains("[bob] Unknown or incomplete command: pvpzone reload"), out);
    }

    @Test
    void reloadReadsTheConfigFileAgain() throws Exception {
        Process server = start(null);
        send(server, "join alice 5 64 5", "join bob 6 64 6", "op alice", "alice attack bob");
        BufferedReader out = server.inputReader();
        // These reads rely on op printing nothing, so the two join lines are followed directly by
        // the damage line.
        assertTrue(out.readLine().contains("alice joined") && out.readLine().contains("bob joined"));
        assertTrue(out.readLine().contains("bob takes 1 damage"));
        // The config directory exists only because the mod wrote its default at start; the damage
        // line read above shows start-up has finished.
        Files.writeString(dir.resolve("config/pvp_chunks.json"), EXEMPT_0_0);
        send(server, "alice /pvpzone reload", "alice attack bob");
        assertTrue(out.readLine().contains("Configuration reloaded!"));
        // Both players now stand in the newly exempted chunk 0, 0 with pvp on, so the hit after
        // the reload is refused.
        assertTrue(out.readLine().contains("alice's hit on bob is refused"));
        // Standard input was never closed, so the process has to be stopped here.
        server.destroy();
    }

    @Test
    void toolTogglesTheChunkAndSavesOtherItemsDoNothing() throws Exception {
        // The first use comes before alice holds the tool and prints nothing, so the output ends
        // with the single exempt message. Block 20, 40 lies in chunk 1, 2 (20 / 16 = 1, 40 / 16 =
        // 2).
        String out = run(null, "join alice 5 64 5", "op alice", "alice use 5 63 5", "alice /pvpzone hoe", "alice use 20 63 40");
        assertTrue(out.endsWith("[alice] Chunk is now exempt from PvP rules.\n"), out);
        assertTrue(savedConfig().replaceAll("\\s", "").contains("\"exemptChunks\":[{\"x\":1,\"z\":2}]"), savedConfig());
        // Same directory, so this run starts from the config just saved, and the same use takes
        // chunk 1, 2 off the list again.
        out = run(null, "join alice 5 64 5", "op alice", "alice /pvpzone hoe", "alice use 20 63 40");
        assertTrue(out.contains("[alice] Chunk is no longer exempt from PvP rules."), out);
        assertTrue(savedConfig().replaceAll("\\s", "").contains("\"exemptChunks\":[]"), savedConfig());
    }

    @Test
    void hitTagsBothPlayersWhereTheFightBegan() throws Exception {
        String fight = "{\"settings\": {\"combat_tag_duration\": %d}}";
        // The players at x 165 and 166, z 5 fight in chunk 10, 0. With a duration of 20, leaving
        // pulls bob back to x 200 and alice to x 136, each keeping the z they moved to; with 0,
        // the same escape brings no teleport.
        String out = run(String.format(fight, 20), "join alice 165 64 5", "join bob 166 64 5", "alice attack bob",
            "bob move 300 64 8", "alice move 0 64 8");
        assertTrue(out.contains("bob teleported to 200.0 64.0 8.0") && out.contains("alice teleported to 136.0 64.0 8.0"), out);
        out = run(String.format(fight, 0), "join alice 165 64 5", "join bob 166 64 5", "alice attack bob", "bob move 300 64 5");
        assertFalse(out.contains("teleported"), out);
    }

    @Test
    void withPvpOnAHitIsRefusedWhenEitherPlayerIsExempt() throws Exception {
        // Pvp is on, so any hit with alice (in the exempt chunk) on either side is refused, while
        // carol and dave, both in chunk 2, 0, fight normally.
        String out = run(EXEMPT_0_0, "join alice 5 64 5", "join carol 40 64 5", "join dave 41 64 5",
            "alice attack carol", "carol attack alice", "carol attack dave");
        assertTrue(out.contains("alice's hit on carol is refused") && out.contains("carol's hit on alice is refused"), out);
        assertTrue(out.contains("dave takes 1 damage from carol"), out);
    }

    @Test
    void withPvpOffAHitLandsOnlyWhenBothAreExemptAndFriendlyFireAllows() throws Exception {
        // With pvp off, alice and bob (both in chunk 0, 0) can fight, but hits with only one or
        // neither player in the exempt chunk are refused; once both join team red with friendly
        // fire off, bob's hit is refused too.
        String out = run(EXEMPT_0_0, "gamerule pvp false", "join alice 5 64 5", "join bob 6 64 6", "join carol 40 64 5",
            "join dave 41 64 5", "alice attack bob", "alice attack carol", "carol attack dave", "team red false alice bob",
            "bob attack alice");
        assertTrue(out.contains("bob takes 1 damage from alice"), out);
        assertTrue(out.contains("alice's hit on carol is refused") && out.contains("carol's hit on dave is refused"), out);
        assertTrue(out.contains("bob's hit on alice is refused"), out);
    }

    @Test
    void escapingTaggedPlayerIsPulledBackToTheBorder() throws Exception {
        // The fight starts in chunk 1, 0, outside the exempt chunk. bob's move to x 40 stands but
        // the jump to x 120 does not, and his pull back to 40.0 64.0 8.0 must be the last line
        // printed.
        String out = run(EXEMPT_0_0, "join alice 5 64 5", "join bob 6 64 6", "bob move 20 64 5", "alice move 21 64 5",
            "alice attack bob", "bob move 40 64 8", "bob move 120 64 8");
        assertTrue(out.endsWith("[server] bob teleported to 40.0 64.0 8.0\n"), out);
    }

    @Test
    void escapeActionsTeleportBackOrKill() throws Exception {
        // Same fight in chunk 10, 0: TELEPORT_BACK sends bob to that chunk's centre, x 160 + 8 =
        // 168 and z 0 + 8 = 8, while KILL kills him without a teleport.
        String[] fight = {"join alice 165 64 5", "join bob 166 64 5", "alice attack bob", "bob move 300 64 5"};
        String out = run("{\"settings\": {\"action_on_escape\": \"TELEPORT_BACK\"}}", fight);
        assertTrue(out.contains("bob teleported to 168.0 64.0 8.0"), out);
        out = run("{\"settings\": {\"action_on_escape\": \"KILL\"}}", fight);
        assertTrue(out.contains("bob died") && !out.contains("teleported"), out);
    }

    @Test
    void taggedPearlBeyondTheBorderIsDiscarded() throws Exception {
        // carol was never in a fight and may pearl to x 300; bob, hit by alice, loses the pearl to
        // x 300 but lands the one to x 190.
        String out = run(null, "join alice 165 64 5", "join bob 166 64 5", "join carol 0 64 0", "carol pearl 300 64 5",
            "alice attack bob", "bob pearl 300 64 5", "bob pearl 190 64 5");
        assertTrue(out.contains("carol teleported to 300.0 64.0 5.0") && out.contains("bob teleported to 190.0 64.0 5.0"), out);
        assertFalse(out.contains("bob teleported to 300.0"), out);
    }

    @Test
    void taggedPlayerWhoDisconnectsDropsTheInventory() throws Exception {
        // Both operators hold the tool, but only alice has taken part in a fight, so only she
        // drops it on quitting.
        String out = run(null, "join alice 5 64 5", "join bob 6 64 6", "join carol 7 64 7", "op alice", "op carol", "alice /pvpzone hoe",
            "carol /pvpzone hoe", "alice attack bob", "alice quit", "carol quit");
        assertTrue(out.contains("alice dropped PvP Chunk Tool"), out);
        assertFalse(out.contains("carol dropped"), out);
    }

    @Test
    void deathClearsTheCombatState() throws Exception {
        // Two joins, then twenty attacks (fill covers indexes 2 to 21, the end being exclusive),
        // then one escape. Twenty one-point hits take bob from 20 health to 0, and after his death
        // the move to x 300 must bring no teleport.
        String[] lines = new String[23];
        lines[0] = "join alice 165 64 5";
        lines[1] = "join bob 166 64 5";
        java.util.Arrays.fill(lines, 2, 22, "alice attack bob");
        lines[22] = "bob move 300 64 5";
        String out = run(null, lines);
        assertTrue(out.contains("bob died") && !out.contains("teleported"), out);
    }
}
