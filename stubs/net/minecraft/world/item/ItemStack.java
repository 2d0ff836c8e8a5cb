// Stand-in for the game's item stack with its data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);
    private final Item item;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) { this.item = item; }

    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    public boolean is(Item item) { return this.item == item; }

    /**
     * Empty only when there is no item; the game also counts air or a count below one as empty.
     */
    public boolean isEmpty() { return item == null; }

    public Component getHoverName() {
        return has(DataComponents.CUSTOM_NAME) ? (Component) components.get(DataComponents.CUSTOM_NAME) : Component.literal(item.name());
    }
}
