/* Stand-in for the Vystorm core library: the compat().gameplay() service (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.compat;

import java.util.UUID;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface GameplayCompat {
    Entity getTargetEntity(Player player, int maxDistance);
    AttributeModifier getModifier(AttributeInstance attribute, UUID id);
    void removeModifier(AttributeInstance attribute, UUID id);
}
