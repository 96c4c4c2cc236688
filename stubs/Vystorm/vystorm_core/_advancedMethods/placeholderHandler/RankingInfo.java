/* Stand-in for the Vystorm core library: RankingInfo (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

public record RankingInfo(String labelRef, String descriptionRef) {
    public static RankingInfo of(String labelRef, String descriptionRef) { return new RankingInfo(labelRef, descriptionRef); }
}
