// Stand-in for the game's player: an entity on a team.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Player extends Entity {
    private PlayerTeam team;

    protected Player(double x, double y, double z) { super(x, y, z); }

    public PlayerTeam getTeam() { return team; }

    public void setTeam(PlayerTeam team) { this.team = team; }
}
