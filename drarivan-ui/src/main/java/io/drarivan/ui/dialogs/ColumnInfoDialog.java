package io.drarivan.ui.dialogs;

import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.exec.ColumnDescriptor;
import io.drarivan.database.metadata.ConstraintInfo;
import io.drarivan.database.metadata.IndexInfo;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.database.metadata.TableInfo;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.ClipboardSupport;
import io.drarivan.ui.control.MessageArea;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

/**
 * A read-only report on one column: its type and nullability, and — when it
 * belongs to a stored table and catalog metadata is available — its
 * definition (default, identity, position), the keys and constraints it
 * participates in, and the indexes that include it.
 *
 * <p>A computed value ({@link ColumnDescriptor#isFromTable()} is false) has
 * only a result-set shape — no table, no constraints — so the catalog section is
 * skipped and the report says so.
 *
 * <p>Catalog lookups go through the {@link MetadataService} for the connection's
 * {@link DatabaseSession} and are wrapped against failure: a closed connection,
 * a missing schema or a failing metadata call degrades the catalog section to a
 * note line but still shows the type report.
 */
public final class ColumnInfoDialog extends AbstractDialog<Void> {

	/** One instance, so the handler registered in buildContent is on the button that is in the pane. */
	private static final ButtonType COPY = new ButtonType("Copy", ButtonBar.ButtonData.LEFT);

	private final UiContext ui;
	private final ColumnDescriptor descriptor;
	private final String profileId;
	private final String catalog;

	/**
	 * Creates a column-information dialog.
	 *
	 * @param ui         the UI context, for the services it needs
	 * @param descriptor the column being described; its table/schema qualify the
	 *                   catalog lookups
	 * @param profileId  the connection the result came from, used to reach its
	 *                   session for the catalog
	 * @param catalog    the column's catalog, or {@code null}/empty when there is none
	 */
	public ColumnInfoDialog(
		final UiContext ui, final ColumnDescriptor descriptor, final String profileId,
		final String catalog
	) {
		super("Column: " + descriptor.label());
		this.ui = ui;
		this.descriptor = descriptor;
		this.profileId = profileId;
		// Null is folded to empty so qualifiedTable and the metadata lookup only ever test
		// isEmpty.
		this.catalog = catalog == null ? "" : catalog;
	}

	@Override
	protected List<ButtonType> buildButtons() {
		return List.of(COPY, ButtonType.CLOSE);
	}

	@Override
	protected ButtonType confirmButton() {
		return null;
	}

	@Override
	protected Void buildResult(final ButtonType clicked) {
		return null;      // Copy never closes; Close returns null
	}

	@Override
	protected Node buildContent() {
		setPreferredSize(560, 520);

		MessageArea report = new MessageArea();
		report.setText(buildReport());
		report.setPrefRowCount(24);

		// Copy the assembled report without closing the dialog.
		registerNonClosingButton(COPY, () -> ClipboardSupport.copy(report.getText()));
		return report;
	}

	/** Assembles the report text: the type block, then the catalog sections for a stored column. */
	private String buildReport() {
		StringBuilder text = new StringBuilder();
		text.append("Name        : ").append(descriptor.name().isEmpty() ? descriptor.label() : descriptor.name())
			.append('\n');
		// The alias line appears only when a non-empty name differs from the label. With an empty
		// name, the label is already shown as Name above.
		if (!descriptor.label().equals(descriptor.name()) && !descriptor.name().isEmpty()) {
			text.append("Alias       : ").append(descriptor.label()).append('\n');
		}
		text.append("Type        : ").append(descriptor.typeName())
			.append(" (JDBC ").append(descriptor.jdbcType()).append(")\n");
		text.append("Java class  : ").append(descriptor.className()).append('\n');
		text.append("Nullable    : ").append(descriptor.nullable() ? "yes" : "no").append('\n');
		// A computed value has no table, so a note replaces the table name, and
		// appendCatalogDetails adds nothing for it.
		if (!descriptor.isFromTable()) {
			text.append("Table       : (computed value, not a stored column)\n");
		} else {
			text.append("Table       : ").append(qualifiedTable()).append('\n');
		}

		appendCatalogDetails(text);
		return text.toString();
	}

	/**
	 * Appends the definition / keys / indexes sections for a stored column, or a
	 * short note explaining why they are absent (closed session, no reported
	 * schema, or a catalog error).
	 */
	private void appendCatalogDetails(final StringBuilder text) {
		if (!descriptor.isFromTable()) {
			return;     // a computed value has only the result-set shape, no catalog
		}
		Optional<DatabaseSession> session = ui.application().require(ConnectionManager.class)
			.session(profileId);
		if (session.isEmpty()) {
			text.append("\nThe connection is closed, so catalog details are unavailable.\n");
			return;
		}
		// An unqualified column falls back to the session's current schema; the lookup is
		// abandoned only when both are empty.
		String schema = descriptor.schema().isEmpty() ? session.get().info().schema() : descriptor.schema();
		if (schema.isEmpty()) {
			text.append("\nThe driver did not report a schema for this column, so catalog details cannot be looked up.\n");
			return;
		}
		try {
			SchemaContents contents = ui.application().require(MetadataService.class)
				.schema(session.get(), catalog, schema);
			appendColumnDefinition(text, contents);
			appendKeys(text, contents);
			appendIndexes(text, contents);
		} catch (RuntimeException e) {
			text.append("\nCatalog details unavailable: ").append(e.getMessage()).append('\n');
		}
	}

	/** The column's own definition: declared type, position, default, identity, comment. */
	private void appendColumnDefinition(final StringBuilder text, final SchemaContents contents) {
		// A table absent from the map omits the definition section silently, with no note, while
		// the keys and indexes sections still print.
		TableInfo table = contents.tablesByName().get(descriptor.table());
		if (table == null) {
			return;
		}
		// The definition header is written only when the column is found, so an unknown column
		// adds no empty section.
		table.column(descriptor.name()).ifPresent(column -> {
			text.append("\n--- Definition ---\n");
			text.append("Declared    : ").append(column.declaredType()).append('\n');
			text.append("Position    : ").append(column.position()).append('\n');
			if (!column.defaultValue().isEmpty()) {
				text.append("Default     : ").append(column.defaultValue()).append('\n');
			}
			if (column.autoIncrement()) {
				text.append("Generated   : yes\n");
			}
			if (!column.comment().isEmpty()) {
				text.append("Comment     : ").append(column.comment()).append('\n');
			}
		});
	}

	/** The table constraints (primary/foreign/unique/check) this column participates in. */
	private void appendKeys(final StringBuilder text, final SchemaContents contents) {
		List<String> memberships = new ArrayList<>();
		for (ConstraintInfo constraint : contents.constraintsOf(descriptor.table())) {
			if (!containsColumn(constraint.columns())) {
				continue;
			}
			// The switch expression has no default, so a new constraint type will not compile
			// until it gets a case here.
			memberships.add(switch (constraint.type()) {
				case PRIMARY_KEY -> "PRIMARY KEY " + constraint.signature();
				case FOREIGN_KEY -> "FOREIGN KEY " + constraint.signature();
				case UNIQUE -> "UNIQUE " + constraint.signature();
				case CHECK -> "CHECK " + constraint.checkExpression();
			});
		}
		// This header is always written, even with no matches, so the report states "none" rather
		// than omitting the section.
		text.append("\n--- Keys and constraints ---\n");
		if (memberships.isEmpty()) {
			text.append("(none involve this column)\n");
		} else {
			memberships.forEach(entry -> text.append(entry).append('\n'));
		}
	}

	/** The indexes that include this column, noting where in the index key it falls. */
	private void appendIndexes(final StringBuilder text, final SchemaContents contents) {
		List<IndexInfo> indexes = contents.indexesOf(descriptor.table()).stream()
			.filter(candidate -> containsColumn(candidate.columns()))
			.toList();
		text.append("\n--- Indexes ---\n");
		if (indexes.isEmpty()) {
			text.append("(this column is in no index)\n");
			return;
		}
		for (IndexInfo index : indexes) {
			// Never 0 here, because the filter above used the same case-insensitive match. For an
			// index on (a, b, c) and column b, this prints "column 2 of 3".
			int position = positionIn(index.columns());
			text.append(index.name()).append("  ").append(index.signature())
				.append("  — column ").append(position).append(" of ")
				.append(index.columns().size()).append('\n');
		}
	}

	/** Case-insensitive check whether this column is among the given column names. */
	private boolean containsColumn(final List<String> columns) {
		// The match ignores case, so an index column reported as "ID" matches a descriptor named
		// "id".
		return columns.stream().anyMatch(column -> column.equalsIgnoreCase(descriptor.name()));
	}

	/** The 1-based position of this column within an ordered index key, or 0 if absent. */
	private int positionIn(final List<String> columns) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).equalsIgnoreCase(descriptor.name())) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * This uses the descriptor's own schema, not the session fallback, so an unqualified column
	 * can show a bare table name. Empty parts are skipped; catalog "" with schema "public" and
	 * table "orders" gives "public.orders".
	 */
	private String qualifiedTable() {
		StringBuilder name = new StringBuilder();
		if (!catalog.isEmpty()) {
			name.append(catalog).append('.');
		}
		if (!descriptor.schema().isEmpty()) {
			name.append(descriptor.schema()).append('.');
		}
		return name.append(descriptor.table()).toString();
	}

	private static Label note(final String text) {
		Label label = new Label(text);
		label.getStyleClass().add("form-hint");
		return label;
	}
}
