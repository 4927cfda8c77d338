package io.drarivan.query;

import io.drarivan.query.where.QueryShape;
import io.drarivan.query.where.SqlScan;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The one table a query reads, when it reads exactly one.
 */
public final class SqlTableReference {

    private SqlTableReference() {
    }

    /**
     * The table a {@code SELECT} reads, unquoted and as qualified as written: {@code [dbo].[Orders]}
     * gives {@code dbo.Orders}. Empty for a join, a subquery or a union, and for anything that is
     * not a query over named tables.
     */
    public static Optional<String> singleTableOf(String sql) {
        return QueryShape.of(sql)
                .filter(shape -> shape.sources().size() == 1)
                .map(shape -> String.join(".", parts(shape.sources().get(0).table())));
    }

    /**
     * The dotted parts of a name, unquoted, the table last: {@code db."sales".orders} gives
     * {@code db}, {@code sales} and {@code orders}. A dot inside quotes does not divide.
     */
    public static String[] parts(String qualified) {
        List<String> parts = new ArrayList<>();
        if (qualified == null) {
            return new String[0];
        }
        StringBuilder part = new StringBuilder();
        int index = 0;
        while (index < qualified.length()) {
            char c = qualified.charAt(index);
            if (c == '"' || c == '[' || c == '`') {
                int end = SqlScan.endOfQuoted(qualified, index);
                if (end < 0) {
                    // An unclosed quote is kept as written.
                    part.append(qualified, index, qualified.length());
                    break;
                }
                char close = c == '[' ? ']' : c;
                part.append(qualified.substring(index + 1, end - 1)
                        .replace(String.valueOf(close) + close, String.valueOf(close)));
                index = end;
            } else if (c == '.') {
                parts.add(part.toString().strip());
                part.setLength(0);
                index++;
            } else {
                part.append(c);
                index++;
            }
        }
        parts.add(part.toString().strip());
        return parts.toArray(String[]::new);
    }
}
