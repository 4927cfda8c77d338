package io.drarivan.database.metadata;

/**
 * The kind of database object a structural object browser lists. Covers the
 * engine-neutral object classes.
 */
public enum ObjectType {

    /**
     * Each constant carries both labels explicitly, because plurals such as "Indexes" do not
     * follow a single suffix rule.
     */
    CATALOG("Catalog", "Catalogs"),
    SCHEMA("Schema", "Schemas"),
    TABLE("Table", "Tables"),
    VIEW("View", "Views"),
    SYSTEM_TABLE("System table", "System tables"),
    COLUMN("Column", "Columns"),
    INDEX("Index", "Indexes"),
    PRIMARY_KEY("Primary key", "Primary keys"),
    FOREIGN_KEY("Foreign key", "Foreign keys"),
    UNIQUE_CONSTRAINT("Unique constraint", "Unique constraints"),
    CHECK_CONSTRAINT("Check constraint", "Check constraints"),
    PROCEDURE("Procedure", "Procedures"),
    FUNCTION("Function", "Functions"),
    SEQUENCE("Sequence", "Sequences"),
    SYNONYM("Synonym", "Synonyms"),
    TRIGGER("Trigger", "Triggers");

    private final String singular;
    private final String plural;

    ObjectType(String singular, String plural) {
        this.singular = singular;
        this.plural = plural;
    }

    /** One object, such as "Table". */
    public String singular() {
        return singular;
    }

    /** A group of objects, such as "Tables". */
    public String plural() {
        return plural;
    }

    /** Whether the class holds row-bearing relations. */
    public boolean isRelation() {
        // SYSTEM_TABLE counts as a relation here, even though SchemaContents.userTables() leaves
        // it out.
        return this == TABLE || this == VIEW || this == SYSTEM_TABLE;
    }
}
