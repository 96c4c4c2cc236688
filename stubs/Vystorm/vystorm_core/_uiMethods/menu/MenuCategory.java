/* Stand-in for the Vystorm core library: main-menu categories (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._uiMethods.menu;

import java.util.Locale;

/** Main-menu groups; group() is the id the legacy registerMenu takes. */
public enum MenuCategory {
    CHARACTER, COMMUNITY;

    public String group() { return name().toLowerCase(Locale.ROOT); }
}
