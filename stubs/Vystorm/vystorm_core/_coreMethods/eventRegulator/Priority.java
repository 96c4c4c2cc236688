/* Stand-in for the Vystorm core library: the priority() service (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

public final class Priority {
    private final EventStages stages = new EventStages();

    public EventStages stages() { return stages; }
}
