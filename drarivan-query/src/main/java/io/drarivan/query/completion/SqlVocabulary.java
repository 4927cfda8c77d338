/*
 * Keeps fixed, unmodifiable word lists for SQL keywords, column type names, functions and the
 * words that come before a table name, plus a keyword lookup set built once from KEYWORDS.
 * isKeyword answers through that set alone, so a word found only in TYPES or FUNCTIONS, such as
 * INT or COUNT, is not a keyword. A word in both lists, such as REPLACE, LEFT or RIGHT, is still a
 * keyword.
 */
package io.drarivan.query.completion;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The SQL words the editor knows: keywords, type names and functions, upper-case and plain, so the
 * highlighter can join them into one regular expression.
 */
public final class SqlVocabulary {

    /** Keywords common to the databases this client connects to. */
    public static final List<String> KEYWORDS = List.of(
            "SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "BETWEEN",
            "EXISTS", "AS", "ON", "USING", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS",
            "NATURAL", "APPLY", "LATERAL", "GROUP", "BY", "HAVING", "ORDER", "ASC", "DESC", "NULLS",
            "FIRST", "LAST", "LIMIT", "OFFSET", "FETCH", "NEXT", "ROWS", "ROW", "ONLY", "TOP",
            "DISTINCT", "ALL", "ANY", "SOME", "UNION", "INTERSECT", "EXCEPT", "MINUS", "CASE", "WHEN",
            "THEN", "ELSE", "END", "WITH", "RECURSIVE", "OVER", "PARTITION", "WINDOW", "INSERT",
            "INTO", "VALUES", "UPDATE", "SET", "DELETE", "MERGE", "MATCHED", "TRUNCATE", "CREATE",
            "ALTER", "DROP", "RENAME", "ADD", "COLUMN", "TABLE", "VIEW", "INDEX", "UNIQUE", "PRIMARY",
            "KEY", "FOREIGN", "REFERENCES", "CONSTRAINT", "CHECK", "DEFAULT", "CASCADE", "SEQUENCE",
            "SCHEMA", "DATABASE", "PROCEDURE", "FUNCTION", "TRIGGER", "RETURNS", "RETURN", "DECLARE",
            "BEGIN", "COMMIT", "ROLLBACK", "SAVEPOINT", "TRANSACTION", "GRANT", "REVOKE", "EXEC",
            "EXECUTE", "CALL", "IF", "WHILE", "TRUE", "FALSE", "GO", "EXPORT", "COMMENT", "TEMPORARY",
            "REPLACE", "IDENTITY", "AUTO_INCREMENT", "COLLATE", "ESCAPE", "FOR", "OF", "TO", "DO");

    /** Column type names. */
    public static final List<String> TYPES = List.of(
            "INT", "INTEGER", "SMALLINT", "TINYINT", "BIGINT", "DECIMAL", "NUMERIC", "NUMBER", "FLOAT",
            "REAL", "DOUBLE", "PRECISION", "MONEY", "BIT", "BOOLEAN", "CHAR", "VARCHAR", "VARCHAR2",
            "NCHAR", "NVARCHAR", "NVARCHAR2", "TEXT", "NTEXT", "CLOB", "NCLOB", "BLOB", "BINARY",
            "VARBINARY", "BYTEA", "IMAGE", "DATE", "TIME", "TIMESTAMP", "DATETIME", "DATETIME2",
            "SMALLDATETIME", "DATETIMEOFFSET", "INTERVAL", "UUID", "UNIQUEIDENTIFIER", "JSON", "JSONB",
            "XML", "SERIAL", "BIGSERIAL");

    /** Functions offered by completion and coloured by the highlighter. */
    public static final List<String> FUNCTIONS = List.of(
            "COUNT", "SUM", "AVG", "MIN", "MAX", "COALESCE", "NULLIF", "ISNULL", "IFNULL", "NVL",
            "CAST", "CONVERT", "UPPER", "LOWER", "TRIM", "LTRIM", "RTRIM", "LENGTH", "LEN",
            "SUBSTRING", "SUBSTR", "REPLACE", "CONCAT", "LEFT", "RIGHT", "CHARINDEX", "POSITION",
            "ROUND", "FLOOR", "CEILING", "ABS", "MOD", "POWER", "NOW", "GETDATE", "SYSDATE",
            "CURRENT_DATE", "CURRENT_TIMESTAMP", "DATEADD", "DATEDIFF", "EXTRACT", "TO_CHAR",
            "TO_DATE", "ROW_NUMBER", "RANK", "DENSE_RANK", "LAG", "LEAD", "STRING_AGG", "GROUP_CONCAT");

    /** The words after which a table name is expected. */
    public static final Set<String> BEFORE_TABLE = Set.of("FROM", "JOIN", "UPDATE", "INTO", "TABLE");

    /**
     * Built from KEYWORDS alone, never from TYPES or FUNCTIONS. It gives isKeyword a hash lookup
     * instead of a scan through the list. The LinkedHashSet also drops repeated entries and keeps
     * the list's order.
     */
    private static final Set<String> ALL_KEYWORDS = new LinkedHashSet<>(KEYWORDS);

    /**
     * Holds only static members, so it is never instantiated.
     */
    private SqlVocabulary() {
    }

    /** Whether {@code word} is a keyword, whatever its case. */
    public static boolean isKeyword(String word) {
        return word != null && ALL_KEYWORDS.contains(word.toUpperCase(Locale.ROOT));
    }
}
