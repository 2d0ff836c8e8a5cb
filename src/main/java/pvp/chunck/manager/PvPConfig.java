/*
 * Holds the mod's settings as Gson maps them to and from pvp_chunks.json: command names, combat
 * settings and a list of exempt chunks. The field initializers are the defaults, and because Gson
 * builds these classes through their no-arg constructors, any key missing from the file keeps its
 * default.
 */
package pvp.chunck.manager;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class PvPConfig {
    private Commands commands = new Commands();
    private Settings settings = new Settings();
    /**
     * The tool handler adds to and removes from this returned list directly, then saves the whole
     * config.
     */
    private List<ChunkPos> exemptChunks = new ArrayList<>();

    public Commands getCommands() { return commands; }
    public Settings getSettings() { return settings; }
    public List<ChunkPos> getExemptChunks() { return exemptChunks; }

    public static class Commands {
        @SerializedName("base_pvp_command")
        private String basePvpCommand = "pvpzone";
        @SerializedName("sub_get_tool")
        private String subGetTool = "hoe";
        @SerializedName("sub_reload")
        private String subReload = "reload";

        public String getBasePvpCommand() { return basePvpCommand; }
        public String getSubGetTool() { return subGetTool; }
        public String getSubReload() { return subReload; }
    }

    public static class Settings {
        /**
         * Given in chunks. It is compared against the Euclidean chunk distance from the anchor,
         * and multiplied by 16 to get the wall radius in blocks.
         */
        @SerializedName("pvp_border_distance")
        private int pvpBorderDistance = 2;
        /**
         * Given in seconds and multiplied by 1000 when a tag is set.
         */
        @SerializedName("combat_tag_duration")
        private int combatTagDuration = 20;
        /**
         * Accepts KILL, TELEPORT_BACK or INVISIBLE_WALL; any other string falls into the
         * INVISIBLE_WALL branch.
         */
        @SerializedName("action_on_escape")
        private String actionOnEscape = "INVISIBLE_WALL";

        public int getPvpBorderDistance() { return pvpBorderDistance; }
        public int getCombatTagDuration() { return combatTagDuration; }
        public String getActionOnEscape() { return actionOnEscape; }
    }
}
