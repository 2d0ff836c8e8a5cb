// Stand-in for the game's team: membership and friendly fire.
package net.minecraft.world.scores;

public class PlayerTeam {
    private boolean allowFriendlyFire = true;

    public boolean isAlliedTo(PlayerTeam other) { return this == other; }

    public boolean isAllowFriendlyFire() { return allowFriendlyFire; }

    public void setAllowFriendlyFire(boolean allowFriendlyFire) { this.allowFriendlyFire = allowFriendlyFire; }
}
