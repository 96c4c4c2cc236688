/* Stand-in for the server's attribute instance behind org.bukkit.attribute.AttributeInstance. */
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

public class StandInAttribute implements AttributeInstance {
    private final Attribute attribute;
    private double base;
    final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    StandInAttribute(Attribute attribute, double base) { this.attribute = attribute; this.base = base; }

    @Override public Attribute getAttribute() { return attribute; }
    @Override public double getBaseValue() { return base; }
    @Override public void setBaseValue(double value) { base = value; }
    @Override public Collection<AttributeModifier> getModifiers() { return new ArrayList<>(modifiers.values()); }
    @Override public void addModifier(AttributeModifier modifier) {
        if (modifier == null) throw new IllegalArgumentException("modifier");
        if (modifiers.containsKey(modifier.getUniqueId())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.getUniqueId(), modifier);
    }
    /**
     * A null modifier is silently ignored here, whereas CraftBukkit rejects a null argument to
     * removeModifier just as addModifier does.
     */
    @Override public void removeModifier(AttributeModifier modifier) { if (modifier != null) modifiers.remove(modifier.getUniqueId()); }

    /** Minecraft's order: add numbers, then scale by the summed scalars, then multiply each MULTIPLY_SCALAR_1; clamped to the range. */
    @Override public double getValue() {
        double v = base;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) v += m.getAmount();
        double scaled = v;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scaled += v * m.getAmount();
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) scaled *= 1 + m.getAmount();
        return switch (attribute) {
            case MAX_HEALTH -> Math.clamp(scaled, 1, 1024);
            case MOVEMENT_SPEED -> Math.clamp(scaled, 0, 1024);
            case JUMP_STRENGTH -> Math.clamp(scaled, 0, 32);
        };
    }
}
