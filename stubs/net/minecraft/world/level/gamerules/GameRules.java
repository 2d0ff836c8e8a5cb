// Stand-in for the game's rules: pvp starts true.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final String PVP = "pvp";
    private final Map<String, Boolean> rules = new HashMap<>(Map.of(PVP, true));

    public boolean get(String rule) { return rules.get(rule); }

    public void set(String rule, boolean value) { rules.put(rule, value); }
}
