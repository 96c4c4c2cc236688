/* Stand-in for the Vystorm core library: panel UI (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.panel;

/** NONE: unknown panel, access denied or render failure without fallback; FALLBACK: the spec's fallback ran instead. */
public enum PanelOpenResult { NONE, OPENED, FALLBACK }
