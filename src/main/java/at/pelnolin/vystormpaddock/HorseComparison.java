/*
 * Prints a three-row comparison of the horse being ridden against the horse the rider is looking
 * at, covering speed, jump and health. Each row gives the ridden value, the target value and the
 * signed difference. It sends a prompt and stops if the player is not riding a Horse or no other
 * Horse is in view within reach.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core.compat.CompatInterface;
import Vystorm.vystorm_core.compat.ServerCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.Locale;

import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;

/** Compares the horse being ridden with the horse the rider is looking at. */
final class HorseComparison {
    static void show(CompatInterface compat, Player player, Lang lang, int reach) {
        if (!(player.getVehicle() instanceof Horse ridden)) {
            lang.send(player, "compare-ride");
            return;
        }
        // The target must be a Horse within reach and must not be the ridden horse itself.
        if (!(compat.gameplay().getTargetEntity(player, reach) instanceof Horse target)
                || target.equals(ridden)) {
            lang.send(player, "compare-target");
            return;
        }
        lang.send(player, "compare-header", "ridden", PaddockPlugin.name(ridden),
                "target", PaddockPlugin.name(target));
        Stats riddenStats = Stats.read(compat.server(), ridden);
        Stats targetStats = Stats.read(compat.server(), target);
        row(player, lang, "compare-speed", PaddockPlugin.blocksPerSecond(riddenStats.speed()),
                PaddockPlugin.blocksPerSecond(targetStats.speed()));
        row(player, lang, "compare-jump", PaddockPlugin.jumpHeight(riddenStats.jump()),
                PaddockPlugin.jumpHeight(targetStats.jump()));
        // Health is halved to give hearts, at two health points per heart.
        row(player, lang, "compare-health", riddenStats.maxHealth() / 2, targetStats.maxHealth() / 2);
    }

    record Stats(double speed, double jump, double maxHealth) {
        static Stats read(ServerCompatInterface server, Horse horse) {
            // Each attribute is looked up under either name, so servers using either naming work.
            return new Stats(value(horse, server.attribute("MOVEMENT_SPEED", "GENERIC_MOVEMENT_SPEED")),
                    value(horse, server.attribute("JUMP_STRENGTH", "GENERIC_JUMP_STRENGTH")),
                    value(horse, server.attribute("MAX_HEALTH", "GENERIC_MAX_HEALTH")));
        }

        private static double value(Horse horse, org.bukkit.attribute.Attribute attribute) {
            AttributeInstance instance = horse.getAttribute(attribute);
            // A missing attribute counts as 0 rather than failing.
            return instance == null ? 0 : instance.getValue();
        }
    }

    private static void row(Player player, Lang lang, String key, double ridden, double target) {
        // Rounded to one decimal before formatting: target 9.46 and ridden 9.4 give 0.6 after
        // scaling, which rounds to 1 and becomes 0.1, shown as "+0.1". Locale.ROOT keeps a dot as
        // the decimal separator.
        double difference = Math.round((target - ridden) * 10) / 10.0;
        lang.send(player, key, "ridden", String.format(Locale.ROOT, "%.1f", ridden),
                "target", String.format(Locale.ROOT, "%.1f", target),
                "delta", String.format(Locale.ROOT, "%+.1f", difference));
    }
}
