/* Stand-in for the Vystorm core library: EventStage (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

/** PROTECT handlers may cancel an event; OBSERVE handlers see the outcome. */
public enum EventStage { PROTECT, OBSERVE }
