/* Stand-in for the Vystorm core library: RankingSource (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

@FunctionalInterface
public interface RankingSource {
    record Row(UUID id, String name, double value) {}

    List<Row> top(int n);
}
