package io.drarivan.database.compare;

import io.drarivan.core.DrarivanException;
import io.drarivan.database.dml.DmlGenerator;
import io.drarivan.database.exec.ColumnDescriptor;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Compares two sets of rows read in key order and produces the statements that
 * would bring the target into agreement with the source, without touching the
 * source.
 *
 * <p>Both sides are streamed one row at a time: the comparison holds a row from
 * each cursor and advances whichever is behind, so memory does not grow with
 * the table. This is why both queries must be ordered by the key.
 */
public final class RowComparison {

    /** What the comparison is to produce. */
    public record Options(
            boolean insertMissing,
            boolean updateDifferent,
            boolean deleteExtra,
            /** How to end one statement on the target. */
            UnaryOperator<String> terminator) {

        /**
         * Creates the options with the default terminator.
         *
         * @param insertMissing   insert rows the target lacks
         * @param updateDifferent update rows that differ
         * @param deleteExtra     delete rows the target has but the source lacks
         */
        public Options(boolean insertMissing, boolean updateDifferent, boolean deleteExtra) {
            this(insertMissing, updateDifferent, deleteExtra, null);
        }

        /**
         * Creates the options; a {@code null} terminator ends each statement
         * with a newline.
         *
         * @param insertMissing   insert rows the target lacks
         * @param updateDifferent update rows that differ
         * @param deleteExtra     delete rows the target has but the source lacks
         * @param terminator      how to end one statement on the target
         */
        public Options {
            // The compact constructor replaces a null terminator with a newline, so terminator()
            // is never null.
            terminator = terminator == null ? s -> s + "\n" : terminator;
        }
    }

    /** The counts produced by a comparison. */
    public record Summary(int inserted, int updated, int deleted, int identical) {

        /** Total differing rows. */
        public int differences() {
            return inserted + updated + deleted;
        }
    }

    /** A streamed, key-ordered source of rows. */
    public interface RowSource {

        /**
         * Returns the next row, or {@code null} when the source is exhausted.
         *
         * @return the next row in key order, or null at end
         */
        Object[] next();
    }

    private final List<ColumnDescriptor> columns;
    private final List<String> keyColumns;
    private final int[] keyIndexes;
    private final DmlGenerator generator;

    /**
     * Creates the comparer.
     *
     * @param columns    the columns being compared, in result order
     * @param keyColumns the key that orders and identifies the rows
     * @param generator  the statement builder for the target
     * @throws DrarivanException when a key column is not among the columns compared
     */
    public RowComparison(List<ColumnDescriptor> columns, List<String> keyColumns, DmlGenerator generator) {
        this.columns = List.copyOf(columns);
        this.keyColumns = List.copyOf(keyColumns);
        this.generator = generator;
        this.keyIndexes = new int[keyColumns.size()];
        for (int i = 0; i < keyColumns.size(); i++) {
            // An unknown key column throws here, before any row is read.
            keyIndexes[i] = indexOf(keyColumns.get(i));
        }
    }

    /**
     * Compares the two sources and writes the statements for the target.
     *
     * @param source  rows from the database being read
     * @param target  rows from the database being aligned
     * @param options what to produce
     * @param sql     where the statements are written
     * @return the counts
     * @throws IOException when writing fails
     */
    public Summary compare(RowSource source, RowSource target, Options options, Appendable sql)
            throws IOException {
        return compare(source, target, options, sql, sql);
    }

    /**
     * Compares the two sources, writing insertions and updates to one
     * appendable and deletions to another.
     *
     * <p>The two are split so that the caller can run the deletions separately,
     * at the end of the script.
     *
     * @param source    rows from the database being read
     * @param target    rows from the database being aligned
     * @param options   what to produce
     * @param sql       where insertions and updates are written
     * @param removals  where deletions are written
     * @return the counts
     * @throws IOException when writing fails
     */
    public Summary compare(
            RowSource source, RowSource target, Options options,
            Appendable sql, Appendable removals) throws IOException {

        int inserted = 0;
        int updated = 0;
        int deleted = 0;
        int identical = 0;

        Object[] left = source.next();
        Object[] right = target.next();

        // The loop runs until both sides are exhausted. An exhausted side sorts last, so the other
        // side's remaining rows are drained into inserts or deletes.
        while (left != null || right != null) {
            int order = compareKeys(left, right);

            if (order == 0) {
                // The same row on both sides: reconcile it.
                if (differ(left, right)) {
                    if (options.updateDifferent()) {
                        // The update is built from the target row, which identifies the row by its
                        // key, and is given the source's values for the columns that differ.
                        sql.append(options.terminator()
                                .apply(generator.update(right, changedValues(left, right))));
                    }
                    // This is counted even when updates are not written, so the summary reports
                    // differences rather than statements.
                    updated++;
                } else {
                    identical++;
                }
                left = source.next();
                right = target.next();

            } else if (order < 0) {
                // The target lacks this row: it has to be added.
                if (options.insertMissing()) {
                    sql.append(options.terminator().apply(generator.insert(left)));
                }
                inserted++;
                left = source.next();

            } else {
                // The target has a row the source does not.
                if (options.deleteExtra()) {
                    removals.append(options.terminator().apply(generator.delete(right)));
                }
                deleted++;
                right = target.next();
            }
        }

        return new Summary(inserted, updated, deleted, identical);
    }

    /**
     * Compares the key of two rows column by column.
     *
     * <p>An exhausted side (a {@code null} row) sorts after every row, so the
     * remaining rows of the other side are all reported.
     */
    private int compareKeys(Object[] left, Object[] right) {
        // A null left means the source is exhausted, so the right row is extra. Both are never
        // null inside the loop.
        if (left == null) {
            return 1;
        }
        if (right == null) {
            return -1;
        }
        for (int index : keyIndexes) {
            int order = compareValues(left[index], right[index]);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object left, Object right) {
        // Here a null key value sorts before every value. The databases' ORDER BY has to agree, or
        // the merge will not pair rows correctly.
        if (left == null && right == null) {
            return 0;
        }
        if (left == null) {
            return -1;
        }
        if (right == null) {
            return 1;
        }
        // Numbers compare by value across the exact/binary split, so 1 and 1.0
        // are the same key rather than ordered apart.
        if (left instanceof Number leftNumber && right instanceof Number rightNumber) {
            // Integer 1 and Double 1.0 compare as 0 here.
            BigDecimal leftExact = exactValue(leftNumber);
            BigDecimal rightExact = exactValue(rightNumber);
            if (leftExact != null && rightExact != null) {
                return leftExact.compareTo(rightExact);
            }
            return Double.compare(leftNumber.doubleValue(), rightNumber.doubleValue());
        }
        // Comparable values of the same class use their natural order. Any other pair, such as a
        // String and a Date, is compared by its text.
        if (left instanceof Comparable && left.getClass() == right.getClass()) {
            return ((Comparable) left).compareTo(right);
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    /**
     * Whether two rows with the same key differ in any non-key column.
     *
     * <p>Values are compared by numeric value and rendered form as well as
     * equality, because the same value can arrive boxed as different types from
     * the two drivers — a {@code BigDecimal} from one and a {@code Double} from
     * the other, for example.
     */
    private boolean differ(Object[] left, Object[] right) {
        for (int index = 0; index < columns.size(); index++) {
            if (isKey(index)) {
                continue;
            }
            if (!sameValue(left[index], right[index])) {
                return true;
            }
        }
        return false;
    }

    /** The non-key values that need to change, from the source's side. */
    private Map<String, Object> changedValues(Object[] left, Object[] right) {
        // Insertion order keeps the changed columns in result order, so the generated SET list is
        // stable.
        Map<String, Object> changes = new LinkedHashMap<>();
        for (int index = 0; index < columns.size(); index++) {
            if (isKey(index)) {
                continue;
            }
            if (!sameValue(left[index], right[index])) {
                changes.put(columns.get(index).name(), left[index]);
            }
        }
        return changes;
    }

    private static BigDecimal exactValue(Number number) {
        if (number instanceof BigDecimal decimal) {
            return decimal;
        }
        if (number instanceof BigInteger integer) {
            return new BigDecimal(integer);
        }
        if (number instanceof Long || number instanceof Integer
                || number instanceof Short || number instanceof Byte) {
            return BigDecimal.valueOf(number.longValue());
        }
        return null;
    }

    private static boolean sameValue(Object left, Object right) {
        // Two nulls are equal here.
        if (Objects.equals(left, right)) {
            return true;
        }
        // Compare numerics by value so equal values in different boxed types
        // agree; otherwise fall back to their rendering.
        if (left instanceof Number && right instanceof Number) {
            return compareValues(left, right) == 0;
        }
        // A null against a value is a difference.
        if (left == null || right == null) {
            return false;
        }
        // Values of different types with the same text count as equal.
        return String.valueOf(left).equals(String.valueOf(right));
    }

    private boolean isKey(int index) {
        for (int key : keyIndexes) {
            if (key == index) {
                return true;
            }
        }
        return false;
    }

    private int indexOf(String column) {
        for (int index = 0; index < columns.size(); index++) {
            // Key names match result columns case-insensitively, since drivers may report names in
            // a different case.
            if (columns.get(index).name().equalsIgnoreCase(column)) {
                return index;
            }
        }
        throw new DrarivanException("The key column '" + column + "' is not among the columns being compared.");
    }

    /**
     * Names the given columns, for building a query.
     *
     * @param columns the column descriptors
     * @return their names, in order
     */
    public static List<String> columnNames(List<ColumnDescriptor> columns) {
        List<String> names = new ArrayList<>(columns.size());
        columns.forEach(column -> names.add(column.name()));
        return names;
    }
}
