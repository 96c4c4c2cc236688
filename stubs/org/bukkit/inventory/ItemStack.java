/* Stand-in for the Bukkit/Paper API type org.bukkit.inventory.ItemStack (no registry serves it). */
package org.bukkit.inventory;

import java.util.Objects;
import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public Material getType() { return type; }
    /**
     * Bukkit also has setAmount and setType; this stub keeps type and amount fixed after
     * construction.
     */
    public int getAmount() { return amount; }
    /** A copy, as in Bukkit; null for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new standin.server.StandInItemMeta() : meta.clone(); }
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }
    public <M extends ItemMeta> boolean editMeta(Class<M> metaClass, Consumer<? super M> consumer) {
        ItemMeta m = getItemMeta();
        if (!metaClass.isInstance(m)) return false;
        consumer.accept(metaClass.cast(m));
        return setItemMeta(m);
    }
    public boolean editMeta(Consumer<? super ItemMeta> consumer) { return editMeta(ItemMeta.class, consumer); }
    @Override public ItemStack clone() {
        try { ItemStack c = (ItemStack) super.clone(); if (meta != null) c.meta = meta.clone(); return c; }
        catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof ItemStack s && s.type == type && s.amount == amount && Objects.equals(s.meta, meta);
    }
    @Override public int hashCode() { return Objects.hash(type, amount, meta); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
