package io.drarivan.database.metadata;

/**
 * A sequence. Not every engine exposes its current value, so both counters
 * may be {@code null}.
 */
public record SequenceInfo(ObjectName name, Long currentValue, Long increment) {
}
