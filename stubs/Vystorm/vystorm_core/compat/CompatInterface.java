/* Stand-in for the Vystorm core library: CompatInterface (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.compat;

public interface CompatInterface {
    PlatformCompatInterface platform();
    InventoryCompatInterface inventory();
    ServerCompatInterface server();
    GameplayCompat gameplay();
    StorageCompat storage();
}
