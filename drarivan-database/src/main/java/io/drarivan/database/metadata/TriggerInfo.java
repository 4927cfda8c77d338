package io.drarivan.database.metadata;

/** Trigger summary. */
public record TriggerInfo(
        ObjectName name,
        ObjectName table,
        String timing,
        String event,
        boolean enabled
) {
    public TriggerInfo {
        timing = timing == null ? "" : timing;
        event = event == null ? "" : event;
    }

    /** One descriptive line for list rendering: timing, event, and the table it acts on. */
    public String signature() {
        // Strip drops the stray space when timing or event is empty, e.g. "" and "INSERT" give
        // "INSERT".
        String prefix = (timing + " " + event).strip();
        return table == null ? prefix : (prefix + " on " + table.name()).strip();
    }
}
