// Stand-in for the game's items: only the diamond hoe.
package net.minecraft.world.item;

public class Items {
    public static final Item DIAMOND_HOE = new Item("Diamond Hoe");
}
