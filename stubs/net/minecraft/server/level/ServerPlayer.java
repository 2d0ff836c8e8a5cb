// Stand-in for the game's server-side player: inventory, messages, hits, teleports and death, as the console needs them.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.scores.PlayerTeam;

public class ServerPlayer extends Player {
    private final ServerLevel level;
    private final String name;
    private final Inventory inventory = new Inventory();
    private int health = 20;

    public ServerPlayer(ServerLevel level, String name, double x, double y, double z) {
        super(x, y, z);
        this.level = level;
        this.name = name;
    }

    public ServerLevel level() { return level; }

    public String getScoreboardName() { return name; }

    public Inventory getInventory() { return inventory; }

    public ItemStack getMainHandItem() { return inventory.getItem(0); }

    public boolean isSpectator() { return false; }

    public void sendSystemMessage(Component message) { System.out.println("[" + name + "] " + message.getString()); }

    /**
     * Empty in this stub, while the game's player tick updates the player every tick.
     */
    public void tick() {
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        System.out.printf("[server] %s teleported to %.1f %.1f %.1f%n", name, x, y, z);
    }

    public void drop(ItemStack stack, boolean throwRandomly) {
        // Only prints, where the game would put the stack into the world as an item entity.
        System.out.printf("[server] %s dropped %s at %.1f %.1f %.1f%n", name, stack.getHoverName().getString(), getX(), getY(), getZ());
    }

    public boolean canHarmPlayer(Player other) {
        PlayerTeam team = getTeam();
        if (team != null && team.isAlliedTo(other.getTeam()) && !team.isAllowFriendlyFire()) {
            return false;
        }
        return level.getServer().getGameRules().get(GameRules.PVP);
    }

    public void hurtBy(ServerPlayer attacker) {
        if (!canHarmPlayer(attacker)) {
            System.out.println("[server] " + attacker.name + "'s hit on " + name + " is refused");
            return;
        }
        // Every hit takes exactly one point, whatever the weapon, unlike the game's damage
        // calculation.
        health--;
        System.out.println("[server] " + name + " takes 1 damage from " + attacker.name + " (health " + health + ")");
        if (health <= 0) {
            die(new DamageSource());
        }
    }

    public void kill(ServerLevel level) { die(new DamageSource()); }

    /** Dies and, there being no respawn screen here, comes back at once with full health where they stand. */
    public void die(DamageSource source) {
        health = 20;
        System.out.println("[server] " + name + " died");
    }
}
