/* Stand-in for the Bukkit/Paper API type org.bukkit.attribute.AttributeInstance (no registry serves it). */
package org.bukkit.attribute;

import java.util.Collection;

public interface AttributeInstance {
    Attribute getAttribute();
    double getBaseValue();
    void setBaseValue(double value);
    Collection<AttributeModifier> getModifiers();
    void addModifier(AttributeModifier modifier);
    void removeModifier(AttributeModifier modifier);
    double getValue();
}
