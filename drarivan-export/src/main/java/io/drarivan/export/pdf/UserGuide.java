/*
 * Builds the application's user guide as a PDF through a fixed sequence of calls on one
 * PdfDocument. writeTo opens the document, passes it to one private method per section, and writes
 * it to the given path once every section has added its content. The section methods share no
 * state but that document. Each section after the cover opens with a heading and then appends
 * paragraphs, bullets, subheadings or code blocks, so the order of the calls in writeTo is the
 * order of the content. All printed text is literal except the version argument and the current
 * date on the cover.
 */
package io.drarivan.export.pdf;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * The user guide, written as a PDF.
 */
public final class UserGuide {

    /**
     * Shared by every call; a DateTimeFormatter is immutable, so one static instance serves any
     * thread without locking. The pattern prints the day without a leading zero, the full month
     * name and a four-digit year. The formatter is fixed to the English locale, so the month name
     * is in the same language as the rest of the guide, whatever the JVM's default locale.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH);

    /**
     * Only static methods here; the private constructor keeps the class from being instantiated.
     */
    private UserGuide() {
    }

    /**
     * Writes the whole guide to file. The order of the calls below is the order of the sections in
     * the PDF, and it is not the order the methods are declared in: findAndReplace comes before
     * listingStatements, and duplicating comes after generating. To move a section, move its call.
     * version is printed as given on the cover, and a null prints as the text "null" through
     * string concatenation.
     */
    public static void writeTo(Path file, String version) throws IOException {
        // try-with-resources closes the document whether the sections finish or one of them
        // throws. An IOException from any section leaves before pdf.writeTo is reached, so nothing
        // is written unless every section was added.
        try (PdfDocument pdf = new PdfDocument()) {
            // cover has to stay first. It is the only method that calls pdf.title and the only one
            // that receives version, so moving it would print the title and the version line after
            // other content.
            cover(pdf, version);
            // connections comes before queryWindows because its last Environments bullet describes
            // the rollback that the Running statements paragraph later shows as AUTOCOMMIT OFF.
            // The navigator section after it ends with the per-connection reading strategy, which
            // the mainframe paragraphs here already name as System catalog.
            connections(pdf);
            // navigator comes after connections and before every tool section. whereToolsStart,
            // near the end, says each tool opens on whatever the tree is pointing at, and that
            // sentence presumes the tree described in this section.
            navigator(pdf);
            // findingTables and searchingData sit side by side. Each reads the schema once and
            // then searches it, the first by names and columns and the second by values, and both
            // sections say so.
            findingTables(pdf);
            searchingData(pdf);
            // queryWindows describes the per-window delimiter toolbar. listingStatements, printed
            // two sections later, relies on it when it speaks of the editor's own delimiter, so
            // this call has to stay ahead of that one.
            queryWindows(pdf);
            findAndReplace(pdf);
            listingStatements(pdf);
            // results ends with the New Row, Edit Data and Delete Rows bullets. editingData then
            // explains those actions, and safety adds the guards around the same writes. In this
            // order each of the three can open without restating the one before.
            results(pdf);
            editingData(pdf);
            safety(pdf);
            // exporting is called before exportingADatabase because the opening paragraph of the
            // latter contrasts itself with the EXPORT statement described here.
            exporting(pdf);
            // The Skip the log bullet of exportingADatabase describes itself by reference to the
            // Skip the log bullet in duplicating, which this sequence prints two sections later.
            // Moving either call changes whether that reference points backwards or forwards in
            // the PDF.
            exportingADatabase(pdf);
            // generating needs nothing from earlier sections. Only its quote-doubling rule has a
            // counterpart, in the column-to-list subheading of queryWindows, where the surrounding
            // quotes are added by the tool rather than by a template.
            generating(pdf);
            duplicating(pdf);
            // runningScripts names ~/.drarivan/undo and the Write undo SQL option without
            // explaining them. Both are introduced by safety, which this sequence prints earlier.
            runningScripts(pdf);
            // comparing is the last tool section. whereToolsStart, which follows it, can then call
            // Compare Databases the exception once every tool it lists has been described.
            comparing(pdf);
            whereToolsStart(pdf);
            // messages comes after the tools because it speaks of the file name that an export, a
            // script run or an undo ends by naming, and all three have been described by this
            // point.
            messages(pdf);
            settingsAndFiles(pdf);
            // Last call inside the try, so every section is added before writing, and the write
            // happens before the document is closed.
            pdf.writeTo(file);
        }
    }

    /**
     * Cover page. It is the only place that uses pdf.title rather than pdf.heading. The title and
     * subtitle come first, then the version and the date on one line, a gap, and the note on
     * scope.
     */
    private static void cover(PdfDocument pdf, String version) throws IOException {
        // Both strings are fixed here. Of everything on the cover, only the version argument and
        // the date change from one run to the next.
        pdf.title("Drarivan", "A database workbench for any JDBC driver");
        // The date is the day the guide is generated, read from the system clock in the default
        // time zone. It is not a release date, so generating the same version again gives a new
        // date. Three spaces on each side of the middle dot keep the version and the date apart.
        pdf.paragraph("Version " + version + "   ·   " + LocalDate.now().format(DATE));
        // The only call to pdf.space in the guide. The argument is passed as given, and how it
        // becomes a gap is decided inside PdfDocument. The gap separates the version and date line
        // from the paragraph on scope.
        pdf.space(10);
        // Long texts are split into adjacent literals joined with +. Every continuation starts
        // with a space so the words on either side of a join stay apart; dropping that space runs
        // two words together in the printed text.
        pdf.paragraph("This guide covers what the application does today. Anything not"
                + " described here is not yet built, rather than hidden somewhere.");
    }

    /**
     * Connections section: one heading, then subheadings for drivers, DB2 on a mainframe, old
     * servers, JDBC properties and environments, in that order.
     */
    private static void connections(PdfDocument pdf) throws IOException {
        // Every section method except cover and settingsAndFiles makes exactly one pdf.heading
        // call, and makes it first. Where a section has subheadings, at least one paragraph comes
        // before the first of them. A new section that keeps this shape reads like the others.
        pdf.heading("Connections");
        pdf.paragraph("A connection is more than a URL. Each one records its driver, its environment,"
                + " where it is and which projects use it, and the navigator can group by any of those.");

        pdf.subheading("Drivers");
        // ~/.drarivan/drivers is printed literally, tilde included. It names the same folder as the
        // drivers/ row of the table in settingsAndFiles, so the two change together.
        pdf.paragraph("Only H2 and SQLite are bundled; the rest have licences that make redistribution"
                + " awkward. Every other built-in driver carries Maven coordinates, so Download driver"
                + " in the connection dialog fetches the jar into ~/.drarivan/drivers and registers it."
                + " Nothing is ever fetched unless you ask.");
        // A dash in the printed prose is written as a hyphen with a space on each side, as here,
        // throughout the guide. The only non-ASCII character in the text body is a single Unicode
        // escape in the Export Database separator bullet.
        pdf.paragraph("The Driver tab also accepts jars for one connection alone, loaded in their own"
                + " class loader. Two connections can therefore use two incompatible versions of the"
                + " same driver at once - the old Oracle thin driver for a legacy database, the current"
                + " one for the rest.");

        pdf.subheading("DB2 on a mainframe");
        // The dialog field label and the default port appear only as literal text. Nothing in this
        // class reads them from the code that builds the connection dialog, so a change there does
        // not reach the guide.
        pdf.paragraph("For DB2 for z/OS the name after the port is the DDF location, not the subsystem"
                + " id and not an SQL database - the dialog calls that field Location for this driver"
                + " because they are usually different values. A subsystem called DB2T commonly answers"
                + " to a location like DALLASDB2T. Run -DISPLAY DDF on the mainframe and use the"
                + " LOCATION field, with the port on the same line; the default is 446.");
        // This paragraph and the next two form a chain: SYSCAT, then SYSIBM, then the ODBC-shaped
        // tables "tried last". Each paragraph refers back to the one before, so reordering them
        // breaks the reading.
        pdf.paragraph("Structure is read from the catalogue in more than one way. SYSCAT is a set of"
                + " views that exists on DB2 for LUW and not on z/OS, and even on LUW an account is"
                + " often granted the base tables and not the views; behind each SYSCAT query is the"
                + " same question against SYSIBM, which is the catalogue itself. The first one that"
                + " runs and returns something is the one used, and an empty answer counts as a failure"
                + " - a restricted view returns no rows rather than refusing, and a schema that looks"
                + " empty is indistinguishable from one that cannot be read except by asking again"
                + " another way.");
        // This paragraph describes the third way after the catalogue views and base tables of the
        // one above. Its closing sentence names the System catalog strategy, the same
        // per-connection choice that the last navigator paragraph calls a direct query against the
        // system catalogue.
        pdf.paragraph("Behind both is a third: SYSIBM.SQTTABLES and its siblings, the ODBC-shaped"
                + " catalogue that DSNTIJMS creates for the drivers to read. It is tried last and never"
                + " trusted over the catalogue itself. Being created is not being populated: an"
                + " installation that ran DSNTIJMS and never filled these tables has all of them"
                + " present and empty, which is exactly why the JDBC API strategy returns no structure"
                + " at all on such a server - the IBM driver reads them to answer. If a mainframe"
                + " connection shows an empty tree, change the strategy to System catalog.");
        // The count in the text has to match its list. Tables, indexes, constraints, routines,
        // sequences and triggers are six names, and the sentence calls them all six and the six.
        pdf.paragraph("All six reads - tables, indexes, constraints, routines, sequences and triggers"
                + " - have a mainframe form, and none of them may fail: the six are assembled into one"
                + " schema, so a routine list that cannot be read would otherwise discard the tables"
                + " and columns already read beside it. When every way of asking one question is"
                + " refused, the log says so and gives each refusal's reason, so an empty tree always"
                + " has an explanation behind it.");
        // "A wrong one" refers to the Location value introduced under the DB2 subheading, three
        // paragraphs up. The paragraph has to stay in this subheading, after those paragraphs.
        pdf.paragraph("A wrong one comes back as ERRORCODE=-4499, SQLSTATE=08004, saying the database"
                + " \"was either not found or does not support transactions\" - the driver calls it a"
                + " database too, which is what sends people looking in the wrong place. The same error"
                + " appears when the licence jar is missing: the IBM jcc driver needs"
                + " db2jcc_license_cisuz.jar beside it for z/OS.");

        pdf.subheading("Old servers");
        // Menu paths are printed as plain text with a greater-than sign between menu and item,
        // here and in every section after. The same character appears in the EXPORT syntax with a
        // different meaning, as the optional separator described in the exporting section.
        pdf.paragraph("Servers older than the JDK's current defaults refuse to negotiate TLS with it."
                + " Tools > Allow Legacy Cryptography accepts obsolete protocols and ciphers from the"
                + " next start. It lowers the security of every connection the application makes, not"
                + " just the old one, so turn it off once you no longer need it.");
        pdf.paragraph("Drivers older than JDBC 4 are tolerated: methods they do not implement raise"
                + " errors that would otherwise kill a working session, and those are caught rather"
                + " than allowed to propagate.");

        pdf.subheading("JDBC properties");
        // Button and field labels are printed without quotes and set apart only by their capitals,
        // so What are these? reads inside the sentence as the label it is. Escaped double quotes
        // are kept for words the reader types or sees as a value, such as "inherit".
        pdf.paragraph("The Advanced tab passes any property straight to the driver, and What are these?"
                + " beside it lists the few that decide whether a connection behaves - for the driver"
                + " being edited, and for the others, since the same trap exists in most products under"
                + " a different name.");
        // The sentence pairs six property names with six drivers, in one list. Adding or removing
        // a driver means changing a name and its driver together so the pairs stay aligned.
        pdf.paragraph("That trap is buffering. A driver holding the whole result set in memory turns a"
                + " large read into a stalled application: no error, nothing in the log, and a file"
                + " that stops growing. The fetch size in Advanced is only a hint; useCursors on jTDS,"
                + " selectMethod=cursor on the Microsoft driver, defaultRowFetchSize on PostgreSQL,"
                + " useCursorFetch on MySQL, fullyMaterializeLobData on DB2 and defaultRowPrefetch on"
                + " Oracle are what actually decide it.");
        // "Two others" counts the application-name property, under its three spellings, and the
        // message-retrieval property. It contrasts them with the buffering properties of the
        // paragraph before, so this call has to stay directly after that one.
        pdf.paragraph("Two others earn their place. An application name - appName, ApplicationName,"
                + " clientProgramName - is what makes a session recognisable in sp_who2,"
                + " pg_stat_activity or -DISPLAY THREAD when someone asks whose connection is holding"
                + " a lock. And on DB2, retrieveMessagesFromServerOnGetMessage returns the server's"
                + " own error text instead of a bare code, which on z/OS is the difference between a"
                + " diagnosis and a search through a manual.");

        pdf.subheading("Environments");
        // The colour and the inherited defaults introduced here are what the bullets below expand.
        // The coloured dot on the query tab under Running statements, and the navigator paragraph
        // saying the environment is already the colour of the row, both rest on this description.
        pdf.paragraph("Development, test, UAT, staging and production live in a catalogue you can"
                + " edit: Database > Environments. An environment carries the colour shown behind every"
                + " connection that belongs to it - which is what makes production recognisable before"
                + " it is clicked - and the defaults those connections inherit.");
        // The escaped quotes around inherit print as straight double quotes. They mark it as the
        // word shown in the dialog, not as an ordinary verb in the sentence.
        pdf.bullet("Auto-commit, confirmation before a change, and opening read-only are set per"
                + " environment. A connection can override any of them; \"inherit\" in its dialog means"
                + " whatever the environment says.");
        pdf.bullet("Deleting an environment never breaks the connections that pointed at it: they fall"
                + " back to a neutral one. The last environment cannot be deleted, so the catalogue is"
                + " never empty.");
        // The consequence described here, an uncommitted change that is rolled back, is stated
        // again at the end of Running statements (AUTOCOMMIT OFF) and in the duplicating section's
        // transaction bullets. All three describe the same behaviour and should change together.
        pdf.bullet("Auto-commit should be left on. This application has no Commit command yet, and"
                + " every statement takes a connection from the pool and gives it back - so a change"
                + " made on a connection without auto-commit is rolled back rather than written. The"
                + " dialog says so where the tick is.");
    }

    /**
     * Navigator section: one heading and no subheadings, so every paragraph below reads as one
     * continuous run under "The navigator".
     */
    private static void navigator(PdfDocument pdf) throws IOException {
        pdf.heading("The navigator");
        // Reading on demand, one schema at a time, is the premise behind several later paragraphs:
        // the heading counts that stay blank until a schema is read, and the Preview tab that
        // reads rows only when it is opened.
        pdf.paragraph("Objects are read on demand, one schema at a time, so opening a connection to a"
                + " server with thousands of tables costs nothing until you expand something.");
        pdf.paragraph("There is no Indexes heading beside Tables and Views. An index belongs to a"
                + " table and means nothing beside one, so it is under the table it is on, where"
                + " anyone looking for it is already standing.");
        // The row count of the Preview is written as a word, like other figures in the prose.
        // Digits are kept for values shown on screen, such as the Tables 42 example further down.
        pdf.paragraph("Properties, on the right-click menu of any object, is everything the catalogue"
                + " knows about it in one window: what it is, when it was created and last changed, and"
                + " a tab for each of its columns, indexes, keys and triggers. A table also has a DDL"
                + " tab, a view and a routine have their source, and a table or a view has a Preview -"
                + " which reads the first hundred rows when the tab is opened, and not before. Everything"
                + " else there was read when the schema was; a hundred rows is a question for the server,"
                + " and opening a window is not asking it.");
        // "host\\instance" prints as host\instance; in the Java source, the doubled backslash is
        // the escape for one.
        pdf.paragraph("Import Connections reads the list of the tool this one replaces: one JSON object"
                + " per line, which is why it is read a line at a time rather than handed to a JSON"
                + " parser. The numbered products become drivers, a host:port or host\\instance becomes"
                + " a URL, the backslash-separated tree becomes a folder, and the tags become projects.");
        // "That tool" and "the list" take their meaning from the import paragraph above. The two
        // calls have to stay adjacent, with this one second.
        pdf.paragraph("Nothing is saved until the list has been seen. What has no equivalent here -"
                + " that tool's per-connection variables, and its two encodings - is carried into the"
                + " description and named in the Notes column, because a connection that arrives quietly"
                + " missing something is worse than one that arrives with a note. So is an assumption:"
                + " an Oracle database name is read as a service name, and the note says to switch to"
                + " the SID driver if it will not connect. A line that cannot be read costs that line"
                + " and no other.");
        pdf.paragraph("The mark is on screen while the workbench is being built - the navigator, the"
                + " plugins, and the query windows of the last session. None of that is slow enough to"
                + " complain about and all of it is slow enough to notice, and what is noticed in the"
                + " meantime is either the application saying it is starting or the desktop showing"
                + " nothing. The same mark is in the About window, in the light or dark version,"
                + " following the theme.");
        pdf.paragraph("Server Properties, on a connection, is what the server says about itself: which"
                + " instance and edition, how it authenticates, whether it is clustered, what it is"
                + " running on, and what every table in the current database weighs. None of it is in"
                + " JDBC, so each product is asked in its own words - SQL Server, Oracle, PostgreSQL,"
                + " MySQL, MariaDB and DB2 each have their own, and a product nobody has written the"
                + " words for still shows what the driver knows.");
        // "Each heading" means the headings of the Server Properties window introduced in the
        // paragraph before. This call has to follow that one directly, or the sentence has no
        // subject.
        pdf.paragraph("Each heading has more than one question behind it. The fullest source is the one"
                + " most likely to be refused - the management views want a permission, and half of"
                + " them do not exist on a cloud edition or a mainframe - so when the first is refused"
                + " the next asks for what is left. Where nothing answers, the tab says what the server"
                + " replied instead of showing a blank pane, which could equally mean a missing"
                + " permission, a product that keeps no such thing, or a question nobody wrote.");
        // The key marking described here is separate from the foreign keys paragraph further down,
        // which says those appear under their own heading rather than with the primary key.
        // Together the two describe what sits under a table.
        pdf.paragraph("Under a table, the columns the primary key is made of carry a key. Which columns"
                + " identify a row is the first thing wanted from a table and the one thing a list of"
                + " columns does not say - it is in a constraint, under another heading, in whatever"
                + " order the catalogue returned it. The same columns are marked in the Columns tab of"
                + " the properties window.");
        // The self-referencing case is the worked example of both lists at once. A table whose
        // foreign key points at itself is its own parent and its own dependant, so it appears
        // under Parent Tables and under Dependent Tables.
        pdf.paragraph("Parent Tables and Dependent Tables are the same foreign keys read in both"
                + " directions: what has to exist before a row here can, and what breaks when one is"
                + " deleted. A table that refers to itself is in both, because it is. Only the schema"
                + " that was read can be searched for the second, so a key declared in another schema is"
                + " not shown - and the tab says that rather than let a short list read as a complete"
                + " one.");
        pdf.paragraph("DDL and Source are SQL, and are shown as the editor shows SQL: the same colours,"
                + " the same font setting, and the same zoom - Ctrl with the wheel, or a pinch on a"
                + " trackpad. Code read as flat grey text is harder to read than the same code in a"
                + " query window, and nothing was gained by the difference.");
        // This is the created date listed in the Properties paragraph further up. The one product
        // named here is given as the case where the field states that no record is kept, instead
        // of being left blank.
        pdf.paragraph("When an object was created is not something JDBC can be asked, so each product"
                + " is asked in its own words. PostgreSQL keeps no record at all, and the window says so"
                + " rather than showing an empty field - it is not an oversight to report or a"
                + " permission to chase.");
        // Tables 42 and Procedures 7 are example counts, not values from any database. The rule
        // the paragraph states is the contrast: an unread heading prints no number at all, while a
        // read heading with no objects is omitted, as the foreign keys paragraph below says.
        pdf.paragraph("Every heading says how many objects are under it - Tables 42, Procedures 7 -"
                + " and so does every heading under a table, for its columns, indexes and keys. The"
                + " number comes from the schema that was already read, so it costs nothing and cannot"
                + " disagree with what expanding it shows. A heading whose objects have not been read"
                + " yet says nothing rather than zero: zero would be a claim about the database, and"
                + " nothing is a claim about what has been read.");
        // The figure comes from statistics the server keeps, so it can be stale. A table whose
        // statistics were never gathered falls back to the column count, which means a reader can
        // see a count that is not a row count.
        pdf.paragraph("A table shows its row count where the server keeps one, and its column count"
                + " where it does not. The number is never counted: it is the figure the engine already"
                + " maintains - CARD on DB2, sys.dm_db_partition_stats or sys.partitions or sysindexes"
                + " on SQL Server, whichever that server and that account allow, in one joined statement"
                + " for the whole schema. A COUNT(*) per table would scan every table in the schema"
                + " each time you expanded it. So the figure can be as old as the last RUNSTATS or"
                + " statistics update, and where none was ever gathered there is no figure at all - the"
                + " column count is shown instead, and nothing is invented.");
        pdf.paragraph("Each connection shows database@server after its name - the two facts worth"
                + " having in a list read at a glance, and the two the URL hides in the middle of"
                + " itself. The environment is not repeated there: it is already the colour of the row."
                + " Environment, location and projects are in the tooltip, with the full URL.");
        // This paragraph and the one on New Query in queryWindows describe the same behaviour from
        // two sides. The tree opens on the connection's database, and a query opened from a
        // database in the tree runs there.
        pdf.paragraph("Where a connection names a database - as a SQL Server one nearly always does -"
                + " the tree opens on that database's contents. The others are under Other databases at"
                + " the end of the list, one click away rather than gone, because a server where you can"
                + " query across databases is one where you sometimes need to look at another. The"
                + " database is taken from the open connection rather than read out of the URL, so it is"
                + " right even when the server chose the account's default.");
        pdf.paragraph("Foreign keys appear under their own heading rather than with the primary key,"
                + " and a heading with nothing under it is not shown at all. Typing selects: type the"
                + " first letters of a table and the tree moves to it. Ctrl+C copies the selected"
                + " object's name.");
        // The five catalogue sources are printed as literal names, one per product. A product
        // added to Show Source needs its source added to this sentence by hand.
        pdf.paragraph("Right-clicking a procedure, function, trigger or view offers Show Source, which"
                + " fetches its text and opens it in a query window - highlighted, searchable, and"
                + " editable if what you want is to change it and run it again. JDBC has no way to ask"
                + " for source, so this uses each product's own catalogue: OBJECT_DEFINITION on SQL"
                + " Server, ALL_SOURCE on Oracle, SYSCAT on DB2, pg_get_functiondef on PostgreSQL, SHOW"
                + " CREATE on MySQL. Where a product offers nothing, it says so rather than showing an"
                + " empty window.");
        // "An empty answer" refers to the Show Source text fetched in the paragraph above, so this
        // call has to stay directly after it.
        pdf.paragraph("An empty answer is a real one: a procedure can be encrypted, or readable only by"
                + " an account with more rights, and that is what the message says.");
        // "How they are read" follows the Show Source paragraphs but describes the per-connection
        // reading strategy. The DB2 paragraph that mentions "System catalog" refers to the same
        // choice.
        pdf.paragraph("How they are read is a choice per connection. The JDBC API works everywhere; a"
                + " direct query against the system catalogue is faster, because it reads every table's"
                + " columns in one statement instead of one per table. Automatic picks the catalogue"
                + " where one is known and falls back to the API otherwise.");
    }

    /**
     * Finding tables: one heading, paragraphs and bullets, no subheadings.
     */
    private static void findingTables(PdfDocument pdf) throws IOException {
        pdf.heading("Finding tables");
        pdf.paragraph("Tools > Find Tables searches a database by name, by the columns a table"
                + " contains, or both. The second is the reason it exists: which tables have a"
                + " customer_id is the question asked before a migration, or when looking for the other"
                + " side of a join nobody wrote a foreign key for, and it is not answerable by scrolling"
                + " a tree.");
        // The same all-of-them rule appears in listingStatements, where words to include are
        // required together. Both give the same reason: an any-of search returns most of what is
        // searched.
        pdf.bullet("Several column names are required together. A table must have all of them - tables"
                + " having either would be most of the schema.");
        // The three matches are the worked case for substring matching. The fragment cust appears
        // at the start of the first two names and at the end of the third, and all three are found
        // by one search.
        pdf.bullet("Part of a name is enough: cust finds customer_id, cust_no and id_customer in one"
                + " search.");
        pdf.bullet("Views are left out unless you ask for them.");
        // As a worked case, with a table orders that points at customers, independent first lists
        // customers before orders and dependent first lists orders before customers. Copy names
        // keeps whichever of the two is on screen.
        pdf.bullet("Order arranges the result by name or by the foreign keys. Independent first puts a"
                + " table after every table it points at, which is the order rows can be inserted and"
                + " tables created in; dependent first is the reverse, and is the order they can be"
                + " deleted and dropped in. Copy names keeps whichever order is on screen, so the list"
                + " can be pasted straight into a script.");
        // The wording about cycles that no order satisfies appears here, in the duplicating
        // section and in the comparing section. Keep the three consistent.
        pdf.bullet("The order is worked out over the whole schema, so a table left out by the search"
                + " cannot break a chain. Where two tables reference each other no order satisfies"
                + " both; the cycle is cut and the tables involved are named under the results.");
        pdf.paragraph("The results say which columns matched, which is the reason to look at a table."
                + " Double-click one to open a query on it, or copy the whole list of names.");
        pdf.paragraph("The schema is read once and every search after that is instant. On a large"
                + " server that first read takes several seconds, which is a price worth paying once"
                + " rather than per keystroke.");
    }

    /**
     * Searching a database: one heading, then paragraphs and bullets in reading order.
     */
    private static void searchingData(PdfDocument pdf) throws IOException {
        pdf.heading("Searching a database for a value");
        pdf.paragraph("Tools > Search Database answers the question no SELECT can be written for:"
                + " where in this database is 4711. Writing it by hand means knowing the table and the"
                + " column already, which is the thing being looked for.");
        // Typing each term is what keeps the search affordable. A text term is never compared with
        // a numeric column, so on a schema where most tables hold no text column of interest those
        // tables are skipped without a query.
        pdf.paragraph("A term is typed as what it is - text, a number, or a date - rather than as a"
                + " string matched against everything. That is what makes the search both correct and"
                + " affordable: text is looked for in text columns, a number in numeric ones, a date"
                + " in dates and timestamps, and a table with no column of the right type is never"
                + " queried at all. On a schema of three hundred tables that is the difference between"
                + " a search and a full read of the database.");
        // The percent sign and the underscore are the two wildcards of SQL LIKE. The bullet says a
        // typed one matches only itself, so a search for 50% finds that literal text and not every
        // value beginning with 50.
        pdf.bullet("Text can contain or equal, and neither cares about case: someone looking for smith"
                + " who is shown nothing because the row says SMITH concludes the value is not there."
                + " A per cent sign or an underscore typed in the box is the character itself, not a"
                + " wildcard.");
        pdf.bullet("Numbers and dates can equal or fall between two values. A date written against a"
                + " column that also carries a time is read as the whole day - a TIMESTAMP of 09:41 is"
                + " not equal to the day it falls on, and an equality would find only the rows recorded"
                + " at exactly midnight.");
        // The lowercase a, b and c stand for any three terms. With one connector per term, reading
        // a AND b OR c left to right and with AND binding first would give different answers,
        // which is the reason given for a single all-or-any choice.
        pdf.bullet("Terms combine as all or any. All is the interesting one: a single row holding this"
                + " text in one column and that number in another. Each term on its own connector would"
                + " make a AND b OR c mean two different things depending on which half binds first.");
        // The pattern syntax shown here, commas between names and a leading ! to leave a name out,
        // is described the same way under Export Database.
        pdf.bullet("Tables narrows the search: names and patterns separated by commas, and a name"
                + " after ! is left out. Writing *, !*_HIST searches everything but the history"
                + " tables; writing !TMP_* on its own means the same thing without having to say what"
                + " to include.");
        pdf.bullet("A pattern matching no table is reported. Misspelt, it narrows the search to"
                + " nothing, which looks exactly like a database that does not hold the value.");
        pdf.paragraph("The answer is a count per table, not a list of rows. Beside each count are the"
                + " columns the search looked in - a number on its own does not say whether it reached"
                + " the column you care about, and on a wide table that is the first thing to check.");
        // As a worked case with Count up to at 1,000, a table with 1,200 matches reads 1,000+, and
        // one with 3 reads 3. The figures in the text illustrate the setting and are not read from
        // it.
        pdf.paragraph("Counting stops at the limit in Count up to, and the answer then reads 1,000+"
                + " rather than 1,000. This is not thrift: an exact count has to read every row of the"
                + " table before it can answer at all, so one table of fifty million rows would hold up"
                + " a search of three hundred tables to prove a number nobody needs exactly. Below the"
                + " limit the count is exact, which is where exactness is worth having - where is 4711"
                + " is answered by three rows or by none.");
        // This is the catalogue read that findingTables also describes. Here it is explained as
        // the reason the progress cannot be shown as a fraction before the tables are known.
        pdf.paragraph("The first thing a search does is read the catalogue of the schema, which on a"
                + " large database takes ten or twenty seconds and cannot be reported as a fraction -"
                + " the number of tables is what is being read. The window says so while it happens. It"
                + " is read once, and every search after that starts straight away.");
        pdf.paragraph("Tables appear in the list as they answer, not when the search ends. The first"
                + " table with something in it usually replies in the first second of a search that runs"
                + " for a minute.");
        // The kept statement is the reason reopening stays consistent. The rows shown are those
        // behind the count on screen, even after the fields have been edited, and the paragraph
        // two below adds that counts survive closing the window.
        pdf.paragraph("Show the rows opens SELECT * FROM the table WHERE the conditions that produced"
                + " the count - the condition itself, so it can be read, edited and run again. The"
                + " statement is the one kept from when the count was taken, not one rebuilt from"
                + " whatever the fields say afterwards.");
        pdf.paragraph("The search window is the one dialog here that is not modal: it is worked"
                + " alongside rather than answered. Open the rows of one table, read them, come back"
                + " and open another - a search that took a minute is never thrown away to look at one"
                + " of its answers.");
        pdf.paragraph("Closing it does not throw the answer away either. The terms and the counts are"
                + " kept per database, and reopening the window on the same one puts them back, saying"
                + " how long ago they were measured. They are shown as what they are - an answer from a"
                + " moment that has passed - so search again when the number has to be current.");
        // Rows per table is a second limit, separate from Count up to above. The ninety tables and
        // the other figures in the text are illustrations.
        pdf.paragraph("Rows per table caps what comes back from any one table, and a table with more"
                + " matches than that says so rather than showing a round number. One table refusing -"
                + " a view whose definition no longer runs, a table the account may see but not read -"
                + " is noted and the search carries on; it never costs the other ninety tables their"
                + " answers. Stop leaves what was found already on screen.");
    }

    /**
     * Query windows: the longest section, with subheadings from Running statements to Workspaces.
     * The closing paragraph about the session has no subheading of its own, so in the PDF it reads
     * as part of Workspaces.
     */
    private static void queryWindows(PdfDocument pdf) throws IOException {
        pdf.heading("Query windows");
        // The database in which a new query runs is the same one the navigator paragraph says the
        // tree opens on, taken from the open connection. Both paragraphs describe it as distinct
        // from the one in the URL.
        pdf.paragraph("New Query from a connection opens an editor on that connection. From a database"
                + " in the tree it opens on that database - which is where the statements will run, not"
                + " the one named in the connection URL. From a table it starts with a SELECT ready to"
                + " run.");

        pdf.subheading("Running statements");
        // Shortcuts are written as the Ctrl form followed by the Mac form. The layout and bracket
        // subheadings below use the same convention.
        pdf.paragraph("Execute runs the selection, or the whole editor when nothing is selected -"
                + " Ctrl+Enter or Ctrl+E, and Cmd+Enter or Cmd+E on a Mac. Statement runs only the one"
                + " under the caret, with Alt held as well. Stop cancels on the server, not merely"
                + " here.");
        pdf.paragraph("Each window has its own toolbar with the delimiter that divides its text into"
                + " statements - semicolon, GO, or one statement per line - and the row limit it asks"
                + " for. Statement, beside Execute, runs only the statement the caret is in, whatever"
                + " else is in the editor.");
        pdf.paragraph("Every statement that returns rows gets its own tab, in order, and Messages"
                + " lists what ran, how long it took and what went wrong.");
        // The dot uses the environment colour introduced under Environments in connections. Its
        // description here depends on that colour having been explained first.
        pdf.paragraph("The query tab carries a dot in its environment's colour, so which database a"
                + " window is pointed at is visible before anything is run in it - the connection name"
                + " alone does not say whether it is production.");
        // This is the "AUTOCOMMIT OFF" reference that the environment bullet in connections leads
        // to.
        pdf.paragraph("A run on a connection without auto-commit ends with AUTOCOMMIT OFF in Messages."
                + " It is written after the run rather than before, because everything else on the"
                + " screen says it worked: the statement reported its rows affected and the audit log"
                + " recorded it, and that line is the only one saying none of it was written.");

        pdf.subheading("Completion");
        // The two characters stated here are the default. settingsAndFiles says the number can be
        // changed in Preferences, so the two places have to agree on which setting they describe.
        pdf.paragraph("The list opens by itself after two characters, and after a dot. After FROM it"
                + " offers tables; after an alias and a dot, that table's columns; elsewhere the columns"
                + " of the tables the statement already names. Aliases are resolved, so u. inside FROM"
                + " tbl_Users u offers the right columns.");
        // Three key combinations and one menu path open the list. The two alternatives are given
        // for the system that takes the first combination for itself.
        pdf.paragraph("Enter or Tab takes the highlighted entry, the arrows move, Escape closes."
                + " Ctrl+Space opens it at any point - on macOS the system claims that combination for"
                + " input sources, so Alt+Space and Ctrl+Shift+Space do the same thing, and SQL >"
                + " Complete is always there.");
        pdf.paragraph("Objects are read once, in the background. Nothing is offered inside a string or"
                + " a comment.");

        pdf.subheading("Running on several connections");
        pdf.paragraph("Run on, on the query toolbar, adds other connections to a query window. Every"
                + " statement then runs on this window's connection and on each of them. It is what to"
                + " use before changing dev and production together, and to see how two databases"
                + " differ - opening two windows and reading them in turn is also how a change gets"
                + " applied to one and forgotten on the other.");
        // A column STATUS returned by two connections prints as STATUS (1) beside STATUS (2). A
        // column only one connection returns keeps a single copy under that connection's number.
        pdf.bullet("A query comes back as one grid. Every column each connection returned appears as"
                + " STATUS (1) beside STATUS (2), so a difference is a glance sideways. A column only"
                + " one of them has appears once, under that one's number.");
        // A column only one side has is empty on the other side in every row. Counting it as a
        // difference would mark every row, which is the reason given for leaving it out.
        pdf.bullet("The first column is marked for every row whose sides disagree, so the differences"
                + " can be found without reading each one. Columns only one connection has are not"
                + " counted as differences, or every row would be marked.");
        // The key is what lets rows arrive in any order. Without it, the next bullet's fallback to
        // position applies, and position lines rows up correctly only when the query is ordered.
        pdf.bullet("Rows are lined up on the table's primary key, so the servers may answer in any"
                + " order. Nothing has to be told what the key is: it is the only definition of \"the"
                + " same row\" the database itself recognises. A row only one connection has is still"
                + " shown, with the other side empty.");
        pdf.bullet("Where no key applies - a join, an aggregate, a result that leaves the key columns"
                + " out - the rows are lined up by position instead and the result says so, because"
                + " position only means anything if the query is ordered.");
        pdf.bullet("Anything that is not a query runs on each connection under that connection's own"
                + " safety settings, and the messages report each one separately, including any that"
                + " failed.");
        pdf.bullet("A grid holding several connections' rows cannot be edited: there is no one"
                + " database to write back to. Run on a single connection to edit.");
        pdf.bullet("A connection that is not open is named in the messages and left out of the run"
                + " rather than silently skipped.");

        pdf.subheading("Default where");
        // CO = '01' is the example this subheading builds on. The bullets repeat it as a condition
        // line and describe where it is added, so a different example here would need the same
        // change there.
        pdf.paragraph("Where a database holds more than one of something - a company, a client, a"
                + " year - nearly every question is about one of them, and typing AND CO = '01' onto"
                + " every statement is work that is forgotten exactly once. The conditions belong to"
                + " the connection, under Safety in its dialog, and every query window opened on it"
                + " starts with them. The Variables and Where pane shows the window's own copy: one"
                + " condition per line, written as it would be written in a statement, and changing it"
                + " there changes that window only. Back to the connection's puts the inherited ones"
                + " back.");
        // A double hyphen begins a line comment in SQL. The bullet uses that existing syntax to
        // switch a rule off, so the line keeps its text and is restored by deleting two
        // characters.
        pdf.bullet("A line starting with -- is ignored. That is how one window switches a rule off"
                + " without losing it - a rule that has to be retyped to come back is one people work"
                + " around instead.");
        pdf.bullet("CO = '01', STATUS in (1, 2, 3), DELETED is null. The first word is the column, and"
                + " it is what decides where the rule applies.");
        // As a worked case, with CO = '01' and a SELECT joining orders to customers where only
        // orders has CO, the condition is added for orders alone. It is qualified with the orders
        // alias, as the bullet two below describes.
        pdf.bullet("A condition is added to a SELECT when one of the tables that SELECT reads has that"
                + " column, and to nothing else. A table without it is left alone.");
        pdf.bullet("Only SELECT. An UPDATE or a DELETE is never narrowed, because a rule that did that"
                + " would be relied on, and it must not be.");
        // In SQL, AND binds tighter than OR, so appending AND co to WHERE a OR b gives a OR (b AND
        // co). Bracketing first gives (a OR b) AND co, which narrows every row the original
        // matched.
        pdf.bullet("A condition already in the statement is bracketed first: WHERE a OR b with AND co"
                + " appended would read as a OR (b AND co), which is a different question rather than a"
                + " narrower one.");
        // A column found in two of the joined tables cannot be qualified without choosing one. The
        // bullet says that case is skipped and reported rather than resolved.
        pdf.bullet("Where several tables are read, the condition is qualified with the table's alias. A"
                + " column that more than one of them has is left alone and named in the messages,"
                + " because which one was meant is a guess.");
        pdf.bullet("A UNION, a derived table and a subquery are not touched. The messages say which"
                + " conditions were applied to every run, so a narrowed answer never looks like a"
                + " complete one.");

        pdf.subheading("Laying a statement out");
        // One shortcut does both directions, chosen by whether the selection already spans lines.
        // A single-line selection is laid out; a multi-line one is folded back.
        pdf.paragraph("Select a statement and press Ctrl+Shift+L (Cmd+Shift+L on a Mac): every output"
                + " column, every join, every condition and every ORDER BY or GROUP BY item goes on a"
                + " line of its own. Press it on a selection that already spans lines and it folds back"
                + " onto one. It is the same command both ways.");
        // \" prints a straight double quote, so the examples appear as ", column" and "AND
        // condition" in the PDF.
        pdf.bullet("Every separator leads its line - \", column\" and \"AND condition\", not \"column,\""
                + " and \"condition AND\". That is the point of it: a line whose separator is at the end"
                + " cannot be commented out without breaking the line above, and commenting a line out is"
                + " what this exists to make easy. Take a column out of the output, try the query without"
                + " one condition, see what a join was contributing - one keystroke each.");
        // As a worked case, WHERE a = 1 AND b = 2 is laid out as WHERE 1 = 1, then AND a = 1, then
        // AND b = 2, each on its own line. Each condition can then be commented out by itself, and
        // folding removes the 1 = 1 again.
        pdf.bullet("A WHERE gets 1 = 1 on a line of its own, so the first condition has an AND in front"
                + " of it like every other one. Without it that condition shares the line with the"
                + " keyword and is the one thing on screen that cannot be commented out. Folding takes"
                + " the 1 = 1 back out, so it never survives into anything you keep, and repeated passes"
                + " never gather more of them.");
        pdf.bullet("Not where the conditions are joined by OR: WHERE 1 = 1 OR a is true for every row,"
                + " which is a different question rather than a different layout. Such a clause is laid"
                + " out without the anchor.");
        // Turning a line comment into a bracketed one keeps it a comment once the lines are
        // joined. A -- comment would otherwise swallow every condition after it on the single
        // folded line.
        pdf.bullet("Folding turns a line comment into a bracketed one on the way. Left as it was, the"
                + " -- would comment out everything after it the moment the lines became one - which is"
                + " exactly what someone who has just commented a condition out is about to do.");
        pdf.bullet("What is inside brackets is left as it was. A subquery has a shape of its own;"
                + " select it and use the command on it separately.");

        pdf.subheading("Matching brackets");
        pdf.paragraph("Put the caret beside a bracket - either side of it, opening or closing - and"
                + " Ctrl+B (Cmd+B on a Mac) selects what is between it and the bracket that pairs with"
                + " it. It answers the question a long statement raises constantly: where does this"
                + " subquery end. Selecting the answer rather than reporting it means the next thing"
                + " you do is done to exactly that.");
        pdf.bullet("The brackets themselves are not selected. What is inside is what gets cut,"
                + " replaced or run, and the brackets are what hold the statement around it together.");
        // The ')' in the Java string is a plain character and prints as shown. It is the worked
        // case for a bracket inside a literal, which the matcher skips.
        pdf.bullet("Brackets inside literals and comments are not brackets. WHERE name = ')' closes"
                + " nothing, and matching to it would be worse than matching nothing because the"
                + " selection would look deliberate.");
        pdf.bullet("Round brackets only. A square bracket is how SQL Server quotes a name.");
        // Selecting nothing is the answer for an unclosed bracket. An unmatched opening bracket
        // has no partner, so no range between two brackets exists to select.
        pdf.bullet("An unclosed bracket selects nothing and says so; selecting to the end of the text"
                + " would answer a question that has no answer.");

        pdf.subheading("Turning a column into a list");
        // The comma in "Ctrl+," is the key name, not punctuation.
        pdf.paragraph("Values almost always arrive as a column - copied out of a spreadsheet, out of"
                + " the grid, out of somebody's mail. What a statement needs is IN ('002', '033',"
                + " '044'). Select the lines and press Ctrl+, (SQL > List and Lines, or the button on"
                + " the query toolbar) and they become that list. Select a list on one line and press it"
                + " again and they become lines once more - the same keystroke undoes itself.");
        // O'Brien is the worked case for both directions. Its quote is doubled and the value
        // wrapped in quotes going to a list, and the doubling is undone coming back. The
        // generating section doubles the quote too but leaves the wrapping quotes to the template.
        pdf.bullet("Values already in quotes are left alone, and a quote inside a value is doubled, so"
                + " O'Brien becomes 'O''Brien' and comes back as O'Brien.");
        pdf.bullet("A comma inside a quoted value does not split it: 'Smith, John' stays one value.");
        // The two single quotes in the Java string print as '', the empty SQL string literal,
        // which a trailing blank line would otherwise add to the list.
        pdf.bullet("Blank lines are dropped. A copied column usually ends with a newline, and ''"
                + " in an IN list is a value nobody meant to look for.");

        pdf.subheading("Correcting a set of INSERTs");
        pdf.paragraph("An INSERT written out is a list of columns and, some distance away, a list of"
                + " values. Checking that the seventh value belongs to the seventh column means counting"
                + " commas on a screen. Select the statements and use SQL > Edit Inserts (or the Inserts"
                + " button on the query toolbar) and they open as a grid, a row per inserted row, with"
                + " the values under the columns they belong to.");
        // NULL, 0 and GETDATE() are examples of values kept as written. A quoted value keeps its
        // quotes in the cell, and an unquoted one stays an expression or a number.
        pdf.bullet("Values are shown as they are written. Text keeps its quotes; NULL, 0 and GETDATE()"
                + " stay as they are. A cell left empty is written as NULL.");
        pdf.bullet("Add Column adds a column to every row at once, with one value for all of them;"
                + " where the connection knows the table, its own columns are offered. Remove Column"
                + " takes it out of every row.");
        // Gathering only consecutive statements keeps the order of the script. An UPDATE between
        // two inserts into the same table still runs between them after the grid is closed.
        pdf.bullet("Statements for the same table and the same columns are gathered into one grid only"
                + " while they follow one another. Anything between them - an UPDATE, an insert into"
                + " another table - stays where it is, because a script that runs statements in that"
                + " order means it.");
        pdf.bullet("Statements the grid cannot hold, such as INSERT ... SELECT, are left exactly as"
                + " they are and put back in their place.");
        // As a worked case, INSERT INTO T (id, name) VALUES (1, 'a') with id ticked becomes UPDATE
        // T SET name = 'a' WHERE id = 1. Ticked columns form the WHERE and the rest form the SET.
        pdf.bullet("To UPDATE writes the same rows as UPDATE statements. It asks which columns"
                + " identify a row - they become the WHERE, the rest become the SET - and ticks the"
                + " table's primary key where the connection knows it. This is the one thing an INSERT"
                + " never states, so it is asked rather than guessed. Back to INSERT undoes it.");
        // The two refusals are the two extremes of ticking. No column ticked leaves no WHERE, and
        // every column ticked leaves nothing to SET.
        pdf.bullet("A key that would leave the UPDATE without a WHERE, or with nothing to set, is"
                + " refused: the first rewrites every row of the table.");
        pdf.bullet("OK replaces the selection, so one undo brings the original text back. Cancel"
                + " changes nothing.");

        pdf.subheading("Files");
        pdf.paragraph("Dragging a .sql file into a query window opens it, and so does copying it in"
                + " the file manager and pasting. Pasting the file's path opens it too - a path is how"
                + " a file travels through a terminal, a chat window or a mail, and pasting one means"
                + " the file. Quotes and the backslashes a shell adds before spaces are handled, as are"
                + " file:// URLs and a leading ~.");
        pdf.paragraph("What decides it is whether the file is there, not whether the text looks like a"
                + " path: plenty of SQL starts with a slash or a drive letter, and a rule based on"
                + " appearances would eventually swallow a statement. Text spanning several lines is"
                + " always pasted as text.");
        // The two outcomes depend on whether the window is blank. In a blank window the file
        // replaces nothing; otherwise it opens in a new tab so existing text is kept.
        pdf.paragraph("A file lands in the window it was pasted into when that window is blank,"
                + " otherwise in a new tab on the same connection. Encodings are detected, so scripts"
                + " exported by older tools open with their accents intact.");

        pdf.subheading("Workspaces");
        pdf.paragraph("File > Save Workspace keeps the query windows that are open under a name, and"
                + " File > Open Workspace brings them back. A workspace is deliberate, unlike the"
                + " session below: it is the six windows of one migration, or the four of a support"
                + " case, kept so that returning to that work is one action rather than an afternoon of"
                + " retyping.");
        pdf.bullet("Opening one asks whether to close the windows open now. Both answers are"
                + " reasonable - replacing one piece of work with another, or bringing a saved set"
                + " alongside - so it is a tick beside the choice rather than a question afterwards.");
        // "Only there" separates a workspace from the session. Replacing a workspace file loses
        // its windows for good, which is the reason given for asking first.
        pdf.bullet("Saving under a name that exists asks before replacing it. The windows a workspace"
                + " holds are written down only there.");
        // ~/.drarivan/workspace/saved matches the workspace/saved/ row of the folder table in
        // settingsAndFiles.
        pdf.bullet("Each is one file in ~/.drarivan/workspace/saved, in the same format the session uses,"
                + " so a workspace can be copied to a colleague or kept in a repository beside the"
                + " migration it belongs to.");
        pdf.bullet("Empty windows are left out, the same as with the session: a blank editor restores"
                + " nothing and only adds a tab to close.");
        // This bullet ties Clear Workspace to the session paragraph that closes the section. The
        // session is written at application close, so text cleared here is not in it.
        pdf.bullet("File > Clear Workspace closes every query window, after asking if any of them has"
                + " text in it. The session is written when the application closes, not when a window"
                + " does, so text closed here was only ever in that window - save the workspace first"
                + " if you want it back.");

        // The session described here is the one that the Workspaces paragraph at the top of the
        // subheading calls "the session below". That reference holds only while this paragraph
        // stays after it.
        pdf.paragraph("Open query windows are saved when the application closes and reopened at start-up,"
                + " with their text, connection, database, variables and default where. A window is"
                + " restored whether or not its connection is up: pressing Execute opens the connection"
                + " first and then runs, because the window already knows which one it was - along with"
                + " any others it was set to run on. One that will not open is reported and left out;"
                + " without the window's own there is nothing to run against and nothing is attempted.");
    }

    /**
     * Listing statements. It is called after findAndReplace in writeTo even though it is declared
     * before it, so it appears later in the PDF.
     */
    private static void listingStatements(PdfDocument pdf) throws IOException {
        pdf.heading("Listing the statements of an editor");
        // The three dots are part of the button label and print as three full stops.
        pdf.paragraph("Statements... in the query toolbar lists every statement in the editor and"
                + " filters them by what they contain. It is for the file of several hundred generated"
                + " statements, where the question is which of these insert into that table, which"
                + " update that column, which touch the configuration at all - questions otherwise"
                + " answered by scrolling, which is where the mistakes come from.");
        // The comma between INSERT and TBL_USERS is the separator described two bullets below, so
        // the example is two required words, not one phrase.
        pdf.bullet("Words to include are required together. INSERT, TBL_USERS finds the inserts into"
                + " that table; either word alone would return most of the file.");
        // UPDATE minus _HIST is the worked case for exclusion. Every statement containing UPDATE
        // is kept unless it also contains _HIST, which matches as a substring as the next bullets
        // explain.
        pdf.bullet("Words to exclude are forbidden outright. UPDATE minus _HIST is the working tables,"
                + " and saying it the other way round means listing them.");
        pdf.bullet("Commas separate, and nothing else does: SET TOTAL is one phrase to look for, not"
                + " two words.");
        pdf.bullet("Case is ignored, and matching is on the text as written - a substring, not a whole"
                + " word, which is why the exclusions are there.");
        // Copy and Open in a new editor fall back to everything shown when nothing is selected.
        // The delimiter added after each statement is the one set on the editor the list came
        // from.
        pdf.paragraph("Copy and Open in a new editor act on the selection, or on everything shown when"
                + " nothing is selected. What comes out is a script with the editor's own delimiter"
                + " after each statement, ready to be run or saved. The window is not modal and does"
                + " not close: several extractions from one list are the ordinary way to use it.");
    }

    /**
     * Find and replace: a heading, then the Escape sequences and What each one searches
     * subheadings.
     */
    private static void findAndReplace(PdfDocument pdf) throws IOException {
        pdf.heading("Find and replace");
        // Ctrl+F depends on which view has focus. Ctrl+R opens replace only in the editor, and the
        // paragraph gives the edit dialog as the way to change grid values instead.
        pdf.paragraph("Ctrl+F searches the query window, or the rows on screen when a result tab is"
                + " showing - whichever you are looking at, rather than a second shortcut to remember."
                + " Ctrl+R opens replace, which the editor has and the grid does not: the grid shows"
                + " what the database holds, and changing that is what the edit dialog is for, with its"
                + " checks and its audit trail.");
        // As a worked case with Whole word on, user does not match inside user_id, because the
        // underscore counts as a letter and so user is not a whole word there.
        pdf.paragraph("Enter steps forward, Shift+Enter back, wrapping at either end. Escape closes the"
                + " bar. Match case and Whole word apply to both finding and replacing; for whole words"
                + " an underscore counts as a letter, so user does not match user_id.");

        pdf.subheading("Escape sequences");
        pdf.paragraph("Both fields understand escapes, which is how you find what cannot be typed into"
                + " a one-line box - a tab that crept into a script, a line break in the middle of a"
                + " literal - and how you put one back.");
        // Every backslash in the printed table is doubled in the source. Each printed line has its
        // escape padded to ten characters, so the descriptions line up in the PDF even though the
        // source lines look uneven; the last line has no trailing line feed.
        pdf.code("\\n        line feed\n"
                + "\\r        carriage return\n"
                + "\\t        tab\n"
                + "\\0        null character\n"
                + "\\\\        a single backslash\n"
                + "\\uXXXX    the character with that four-digit hex code");
        // There are two levels of escaping here. "1\\nFROM" prints as 1\nFROM, which is what the
        // reader types into the search box. "\", \"" prints as ", " with its quotes.
        pdf.paragraph("Examples. Searching for 1\\nFROM finds a line break between them. Replacing"
                + " \", \" with \",\\n\" puts every value of a long IN list on its own line.");
        // In the printed text C:\temp shows one backslash and C:\\temp shows two, and each is
        // doubled again in the source. The first example prints the unknown escape with a q and
        // the second a lone backslash before a u.
        pdf.paragraph("A known escape is always taken as one. That has a cost worth stating: C:\\temp"
                + " contains a tab, so a Windows path must be written C:\\\\temp. An escape this does"
                + " not know - \\q, or \\u followed by something that is not four hex digits - is left"
                + " exactly as written, both characters intact, so a stray backslash never disappears"
                + " from a search.");
        pdf.paragraph("This is a plain search, not a regular expression. Escapes cover what people"
                + " reach for here, and a plain search cannot fail with a syntax error halfway through"
                + " typing.");

        pdf.subheading("What each one searches");
        // Replace acting only when the selection is the match means the first press selects and
        // the next replaces. Replace all is described as one edit so that one undo reverses every
        // replacement.
        pdf.bullet("The editor searches its whole text. Replace only replaces when the selection is"
                + " the match, so nothing off screen is changed without being seen; Replace all is a"
                + " single edit, so one undo puts it back.");
        // The grid searches only rows already fetched, in the paging the results section
        // describes. Scrolling fetches more pages, and those rows join the search.
        pdf.bullet("The grid searches the rows that have been read, not the whole table. A search that"
                + " quietly fetched the rest would turn a keystroke into a scan of a hundred million"
                + " rows. Scroll further and the new rows are searched too.");
    }

    /**
     * Results: a paragraph, then the On a column heading and On the rows subheadings. Each bullet
     * names a menu action as it is labelled.
     */
    private static void results(PdfDocument pdf) throws IOException {
        pdf.heading("Results");
        pdf.paragraph("Rows arrive a page at a time and the grid asks for the next page as you"
                + " scroll, so a table of any size opens at once.");
        // Two markings are described: NULL in its own style, and an underline for leading or
        // trailing whitespace. The tooltip detail gives the case of a value made only of
        // whitespace, where the underline alone would not show how many characters it holds.
        pdf.paragraph("Two things are marked because they cannot be seen otherwise. NULL is shown in"
                + " the null style, so it is never mistaken for an empty string. A value with leading"
                + " or trailing whitespace is underlined - the underline runs under the spaces, which is"
                + " what shows where they are. Padding is why a WHERE clause that looks right finds"
                + " nothing and why a value pasted somewhere else stops matching; the tooltip on such a"
                + " cell says which end carries it, and a value that is entirely whitespace says how"
                + " many characters it holds.");

        pdf.subheading("On a column heading");
        pdf.bullet("Copy Name, and Copy Column Values, which copies the distinct values.");
        pdf.bullet("Count Values shows each distinct value and how often it occurs.");
        pdf.bullet("Column Info gives the type, whether it is part of the key, and its indexes.");
        pdf.bullet("Hide Column takes it out of the view without re-running anything.");

        pdf.subheading("On the rows");
        // [NULL] is printed with its brackets because that is how the grid shows it. The paragraph
        // explains why copying one cell yields an empty value and not that text.
        pdf.paragraph("Clicking the row number selects a row; the copy actions then apply to the"
                + " selection. Double-clicking a cell copies that one value - NULL is copied as an empty"
                + " value, because [NULL] is this application's word for it and not data.");
        pdf.bullet("Copy, and Copy with Headers.");
        pdf.bullet("SQL Insert, SQL Update and Copy Where put generated statements on the clipboard.");
        // The keys in parentheses are the shortcuts for the two actions before them. New Row has
        // none given.
        pdf.bullet("New Row, Edit Data (Enter) and Delete Rows (Delete).");
    }

    /**
     * Changing data, with a Binary columns subheading whose bullets sit between the general
     * paragraphs above and the deletion and audit paragraphs below.
     */
    private static void editingData(PdfDocument pdf) throws IOException {
        pdf.heading("Changing data");
        // The escaped quotes print "leave this alone" as straight double quotes, marking it as an
        // intention rather than a value. The tick is the answer the paragraph gives to telling the
        // two apart.
        pdf.paragraph("The edit dialog writes only the ticked columns. An empty field and \"leave this"
                + " alone\" are different intentions, and a blank box cannot express both - hence the"
                + " tick.");
        // The key can be edited for one row because the statement matches on the current value.
        // With several rows, one typed key would be written to all of them, which is why the field
        // is read-only then.
        pdf.paragraph("With one row selected the key may be changed: the statement still matches on"
                + " its current value. With several it is read-only, because every row would be given"
                + " the same key.");
        // Leaving a column out of the INSERT entirely is what lets the database supply its
        // default. The identity key is the worked case, since a value written into it would be
        // refused or would override the generated one.
        pdf.paragraph("Insert as New Row writes the form as a new row and leaves the original alone. In"
                + " an insert, a column left unticked is left out of the statement entirely, so the"
                + " database supplies its default - which is how a row goes into a table with an"
                + " identity key.");
        // Two kinds of check are described: while typing, for the type and the declared length,
        // and on writing, for range and NOT NULL. The dialog stays open after the second kind.
        pdf.paragraph("Values are checked as you type: a letter cannot be typed into a numeric column,"
                + " and text stops at the column's declared length. What can only be judged when"
                + " finished - a number out of range, an empty NOT NULL column - is reported when you"
                + " write, with the dialog left open so it can be corrected.");

        pdf.subheading("Binary columns");
        pdf.paragraph("A BLOB, an IMAGE or a VARBINARY has no keyboard representation, so its row in"
                + " the edit dialog has no text box. It has the size, Save to file, Load from file and"
                + " Set NULL instead.");
        pdf.bullet("Older drivers are handled: jTDS has no JDBC 4 way of streaming a value, so the"
                + " older one is used, and a plain byte array behind that. A file too large for what the"
                + " driver accepts is refused with an explanation rather than attempted and lost.");
        // Streaming is why the size of the file does not set the memory needed. The
        // hundred-megabyte attachment is the illustration, and the work runs away from the
        // interface thread.
        pdf.bullet("Save writes the column to a file; Load replaces it with one. Both stream, so the"
                + " value never exists as a block of memory here - a hundred-megabyte attachment is the"
                + " disk's problem rather than the application's, and it runs off the interface thread"
                + " so the window keeps painting.");
        // The three binary actions write at once, unlike the ticked fields written by OK. The
        // bullet gives the reason as keeping a text form from ever writing a binary column.
        pdf.bullet("All three act at once, unlike the rest of the form, and say so when they have."
                + " There is no tick box on this row and OK never writes it - a form that could write a"
                + " binary column as text is a form that can replace an attachment with an empty"
                + " string.");
        pdf.bullet("Set NULL empties the column, after asking. A column that is already NULL saves as"
                + " an empty file, and the message says that is why.");
        // The buttons are disabled with a reason rather than hidden in the two cases named:
        // several rows, or a row not yet written.
        pdf.bullet("Only for one existing row: several rows share no single value to save, and a row"
                + " that does not exist yet has nothing to write into. In those cases the buttons are"
                + " shown disabled with the reason rather than hidden.");
        pdf.bullet("The grid itself never loads binary content - it shows the size - which is why a"
                + " table of attachments opens as fast as any other.");

        // One statement per selected row limits a deletion to the rows chosen. The contrast is a
        // single DELETE whose WHERE might match more rows than were selected.
        pdf.paragraph("Deletion is one statement per row, after confirmation, so a mistake affects the"
                + " rows you chose and not a WHERE clause that matched more than you meant.");
        // ~/.drarivan/logs/sql matches the logs/sql/ row of the folder table.
        pdf.paragraph("Every statement that changes anything is recorded in ~/.drarivan/logs/sql, one"
                + " file per connection per day, as a script that can be replayed elsewhere.");
    }

    /**
     * Guarding against accidents: one subheading for each of the two settings named in the opening
     * paragraph.
     */
    private static void safety(PdfDocument pdf) throws IOException {
        pdf.heading("Guarding against accidents");
        pdf.paragraph("Two settings per connection, under Safety in its dialog. Both are off by"
                + " default: a guard nobody asked for is a guard that surprises somebody in the middle"
                + " of ordinary work.");

        pdf.subheading("Protect against accidental updates");
        // The escaped quotes print the box label "Expected rows affected" as it appears. The guard
        // compares the rows a statement would change with the number in that box.
        pdf.paragraph("With this on, a query window carries an \"Expected rows affected\" box, and a"
                + " statement that would change more rows than that does not run. It is the guard"
                + " against a WHERE that matched more than it looked like it would.");
        // This bullet and the next are the two ways the guard runs. Counting first applies only
        // when an undo is being written; otherwise the transaction described next is used.
        pdf.bullet("Where an undo is being written the rows are counted before anything changes, so"
                + " nothing is started at all.");
        pdf.bullet("Otherwise the statement runs inside a transaction and the count is checked"
                + " afterwards; too many, and it is rolled back. The message says which of the two"
                + " happened, because \"nothing was run\" and \"it ran and was taken back\" are not"
                + " the same news.");
        pdf.bullet("A statement with no WHERE at all is called out by name in the refusal.");

        pdf.subheading("Write undo SQL");
        // ~/.drarivan/undo is the same folder named in runningScripts and in the undo/ row of the
        // folder table.
        pdf.paragraph("Set a number of rows above zero and, before an UPDATE or a DELETE, the rows it"
                + " will change are read and the statements that would put them back are written to"
                + " ~/.drarivan/undo, one file per connection per day. An UPDATE is undone by setting the"
                + " old values again, a DELETE by inserting the row, and an INSERT by deleting it on its"
                + " key.");
        // The quoted message is an illustration in which the 48 rows affected exceed the limit of
        // 3, which is the case this bullet describes.
        pdf.bullet("The limit caps the safety net, not the work. A change affecting more rows than the"
                + " limit asks whether to go ahead without an undo - \"48 rows will be updated but the"
                + " undo limit is 3\" - and runs only if you say so. It is never a refusal.");
        // The two messages described, undo written or no undo, exist so that a later reader can
        // tell the cases apart. The bullet says silence would make them look the same.
        pdf.bullet("The messages say which it was: an undo written and where, or no undo and why."
                + " Silence would leave the two looking alike tomorrow.");
        // An INSERT is undone by a DELETE on its key, so the bullet lists the two cases where that
        // DELETE cannot be built safely: a generated key, and columns that are not a key.
        pdf.bullet("An INSERT can only be undone when the table has a primary key and the statement"
                + " supplies it. A key the database generates is not known before the row exists, and a"
                + " DELETE built on columns that are not a key can remove rows the statement never"
                + " added - so in those cases no undo is written and the transaction is the protection"
                + " instead.");
        // The statements listed are those whose affected rows cannot be read beforehand in a
        // simple way. Like the INSERT cases above, they fall back to the transaction.
        pdf.bullet("Statements that cannot be read for an undo - an UPDATE with a join, an upsert, a"
                + " MERGE - fall back to the transaction as well.");
        pdf.paragraph("The undo file is a script: read it, and run it if you need it.");
    }

    /**
     * Duplicating a configuration. It is declared before exporting but called after generating, so
     * in the PDF it follows Generating SQL from a Table.
     */
    private static void duplicating(PdfDocument pdf) throws IOException {
        pdf.heading("Duplicating a configuration");
        // As a worked case, a rule on column D with select value '002' and replacement '033' gives
        // the statement shown. Rows where D is '002' are copied with A, B and C unchanged and D
        // written as '033'.
        pdf.paragraph("Tools > Duplicate a Configuration copies a configuration that lives across"
                + " many tables under a new code. A rule names a column and says two things about it,"
                + " either of which may be left out: which value selects the rows to copy, and what to"
                + " write in their place. The result is one statement per table, of the shape INSERT"
                + " INTO T (A, B, C, D) SELECT A, B, C, '033' FROM T WHERE D = '002' - the server"
                + " copies the rows, so nothing travels through this application.");
        pdf.bullet("Tables are chosen by name or pattern, and optionally narrowed to those holding a"
                + " column some rule mentions.");
        // Skipping a table no rule filters is what keeps a statement from copying the whole table.
        // The skipped table is named rather than left out without a word.
        pdf.bullet("A table no rule filters is skipped and named. Without a filter the statement would"
                + " copy the whole table, which is never what duplicating a configuration means.");
        // Foreign key order here is the same ordering that findingTables calls independent first,
        // parents before the tables that point at them.
        pdf.bullet("The statements come out in foreign key order, parents before the tables that point"
                + " at them, because the script runs against live constraints. Where two tables"
                + " reference each other no order satisfies both keys; those are named under the results"
                + " and their statements have to be reordered by hand or the keys disabled while the"
                + " script runs.");
        pdf.bullet("Where the file says which separator it was written with - every script this"
                + " workbench exports says so in a comment at the top - that is the one used, and the"
                + " window says it changed the setting. Choosing it by hand is how a large file becomes"
                + " one statement its own size.");
        // The 64 MB figure is the point at which a file with no separator is treated as one
        // enormous statement and the run stops. The size is printed as literal text.
        pdf.bullet("The separator between statements is yours to choose: a semicolon, a blank line, GO,"
                + " or a slash on a line of its own for Oracle and DB2. Choosing the wrong one is"
                + " reported rather than suffered: a file with no separator in its first 64 MB is being"
                + " read as one enormous statement, and the run stops saying so instead of filling"
                + " memory with it.");
        // The two modes differ in how a failure leaves the database. One transaction rolls
        // everything back at the first failure; per-statement commits leave the work before the
        // failure applied.
        pdf.bullet("Run the whole file as one transaction holds a single connection for the run,"
                + " commits at the end, and rolls everything back at the first failure. Without it each"
                + " statement takes a connection of its own and commits by itself, so a file that fails"
                + " half way leaves half of itself applied. Inside a transaction the first failure ends"
                + " the run: carrying on would mean either committing work that followed a broken"
                + " statement, or running the rest of the file for nothing.");
        // This refers to Write undo SQL from the safety section. The statement that a transaction
        // turns undo off belongs to this tool's options and is not repeated there.
        pdf.bullet("A transaction and Write undo SQL answer the same question differently, so choosing"
                + " one turns the other off. Inside a transaction the rollback is the undo.");
        // The products named as committing schema changes by themselves, and those that keep them
        // inside the transaction, are printed literal text. The warning that goes with ticking is
        // described here.
        pdf.bullet("Ticking it says what it costs. Every lock the file takes is held until it finishes,"
                + " so a long file can block other sessions on a busy server and the server's"
                + " transaction log grows with everything written. On Oracle and MySQL it also says what"
                + " a transaction cannot promise: CREATE, ALTER and DROP commit by themselves there, so"
                + " a file containing one is not all-or-nothing however it is run. SQL Server,"
                + " PostgreSQL and DB2 keep schema changes inside the transaction like anything else.");
        pdf.bullet("A transaction is also the answer for a connection whose environment turns"
                + " auto-commit off. Statement by statement, the work goes back to the pool uncommitted"
                + " and the pool rolls it back - the writes vanish and nothing says so. Held and"
                + " committed deliberately, the transaction has an end and a person decided where it is.");
        // Skip the log still records failures, and the two report files are written as before.
        // Only the per-statement success lines are dropped.
        pdf.bullet("Skip the log records only the statements that fail. A line written and flushed per"
                + " statement is time spent on a record nobody reads, and on a file that outgrows what"
                + " it describes. The two report files are unaffected, and so are the failures - those"
                + " are the record.");
        // Streaming undo statements keeps memory flat for a change of millions of rows. The bullet
        // gives the cost of the alternative as holding the rows twice, once as values and once as
        // SQL.
        pdf.bullet("Write undo SQL streams what it writes. A statement changing a few million rows"
                + " produces a few million undo statements, and those go to the file as each row is read"
                + " rather than being gathered first - held, they were the table twice over, once as"
                + " values and once as their rendered SQL.");
        pdf.paragraph("The script is generated, not run. Read it before you do.");
    }

    /**
     * Exporting: the statement syntax block comes first, and every paragraph and bullet after it
     * refers to one of its lines.
     */
    private static void exporting(PdfDocument pdf) throws IOException {
        pdf.heading("Exporting");
        // Exporting as a statement means the export can be saved in a script and rerun. The
        // paragraph sets this against a dialog whose ticked boxes would have to be remembered.
        pdf.paragraph("Exporting is a statement rather than a dialog, so it can be saved with the script"
                + " and run again next month without remembering which boxes were ticked. Run it like"
                + " any other statement.");
        // One example per line. The ">" is padded into one column after the shorter keywords. The
        // CASCADE line leaves the ">" out, which is the optional form described two paragraphs
        // down. The bare table name has to stay last, because the next paragraph opens with "The
        // last form".
        pdf.code("EXPORT INSERT > * FROM dbo.tbl_Users WHERE active = 1 ORDER BY id\n"
                + "EXPORT UPDATE > id, name FROM dbo.tbl_Users\n"
                + "EXPORT DDL    > * FROM dbo.tbl_Users\n"
                + "EXPORT CSV    > * FROM dbo.orders WHERE total > 100\n"
                + "EXPORT EXCEL  > * FROM dbo.orders\n"
                + "EXPORT JSON   > * FROM dbo.orders\n"
                + "EXPORT CASCADE INSERT * FROM dbo.orders WHERE id = 42\n"
                + "EXPORT dbo.tbl_Users");
        pdf.paragraph("The last form names a table and nothing else, and means the two that are always"
                + " run together: the structure, then the rows, into the same file and in the order it"
                + " can be run in. A WHERE or an ORDER BY may follow and belongs to the rows, since the"
                + " structure has none. Written out it is two statements repeating the same table name,"
                + " and the second is the one people forget.");
        // Passing WHERE and ORDER BY through unchanged means they use the server's own SQL. The
        // optional greater-than sign is shown missing in the CASCADE line of the example block.
        pdf.paragraph("The > is optional. WHERE and ORDER BY are passed to the server exactly as"
                + " written.");
        // CASCADE follows foreign keys downwards, from the rows asked for to the rows that
        // reference them, and again from those. The four bullets below give its ordering,
        // duplicate and condition rules.
        pdf.paragraph("CASCADE follows the foreign keys downwards. After the rows asked for it exports"
                + " the rows of every table that references them, then the rows that reference those,"
                + " and so on - which is how one order, or one configuration, comes out of a database"
                + " whole rather than as the eleven statements someone has to remember to write.");
        pdf.bullet("Tables are written parents first, so a file of INSERTs can be run: a row is never"
                + " inserted before the row it references.");
        // Writing each row once is also what ends a cascade on a cycle: a row already written is
        // not followed again, so a loop of foreign keys returns to rows already done.
        pdf.bullet("Each row is written once, however many paths reach it. That is also what makes a"
                + " cascade stop when foreign keys form a cycle.");
        // The child condition is built from the values the parent rows hold. The parent's WHERE,
        // such as id = 42 in the example block, refers to parent columns and would mean nothing in
        // a child table.
        pdf.bullet("Only rows that belong to the ones asked for come along. The condition is rebuilt"
                + " from the values the parent rows actually hold, not carried down from the original"
                + " WHERE, which was about the parent.");
        pdf.bullet("A foreign key pointing at a column the export did not select cannot be followed -"
                + " the rows below it cannot be identified - and the summary says so rather than letting"
                + " the export look complete.");
        // DDL exports only structure, and CASCADE follows rows, so the two cannot be combined, as
        // this bullet states.
        pdf.bullet("CASCADE cannot be used with DDL, which exports no rows.");
        pdf.bullet("DDL writes the table's full structure: columns, defaults, primary key, unique and"
                + " check constraints, indexes and foreign keys, in the order they have to run."
                + " Triggers are listed rather than recreated, because the catalogue does not carry"
                + " their bodies.");
        pdf.bullet("INSERT and UPDATE write one statement per row.");
        pdf.bullet("CSV and EXCEL write data files. Numbers stay numbers in a workbook, and quoting in"
                + " a CSV is handled properly.");
        // JSON keeps types that a workbook or a CSV would flatten. The 38-digit decimal key is the
        // worked case, kept exactly here and reduced to text in a workbook.
        pdf.bullet("JSON writes one object per row with the types kept: a number is a number, a"
                + " boolean is a boolean, and a NULL is null rather than the word. Bytes come out as"
                + " base64 and dates as ISO-8601, since JSON has neither. A decimal is written to its"
                + " full width - the 38-digit key a workbook has to degrade to text survives here"
                + " exactly.");
        // The jq expression matches the shape described in this bullet: an array of tables, each
        // with a rows array. It has to change if that shape changes.
        pdf.bullet("A JSON file holds an array of tables, each { \"table\": name, \"rows\": [ ... ] },"
                + " not a bare array of rows. One export would read better as an array of rows and a"
                + " cascade of a dozen tables could not be written that way at all, so the shape that"
                + " holds both is used for both - a consumer never has to ask which shape a file came"
                + " out in. jq '.[0].rows[]' reads the first table.");
        // ~/.drarivan/exports matches the exports/ row of the folder table.
        pdf.paragraph("Output goes to ~/.drarivan/exports, named after the connection and the time."
                + " Several exports in one script share a file - one script, or one workbook with a"
                + " sheet per table - except CSV, which gets a file per table. The run ends with a line"
                + " saying how many tables and rows went where.");
        // Flushing after every page is what lets the file size on disk show progress. Streaming is
        // what keeps memory independent of the table size.
        pdf.paragraph("Rows are streamed and written as they arrive, so the size of the table is not"
                + " the size of the memory needed, and the file is flushed after every page so its size"
                + " on disk says how far the export has got.");
        // Checking Stop after every page gives a cancelled export of one large table a chance to
        // stop part way. Checking only between tables would let that table run to its end.
        pdf.paragraph("Stop is checked after every page rather than between tables. Cancelling a"
                + " statement on the server does not stop a cursor that is already serving rows, so an"
                + " export of one very large table would otherwise run to the end with the window saying"
                + " it was cancelling. What was written before the stop stays in the file.");
    }

    /**
     * Exporting a whole database: bullets in the order the options appear, then two closing
     * paragraphs.
     */
    private static void exportingADatabase(PdfDocument pdf) throws IOException {
        pdf.heading("Exporting a whole database");
        // Export Database writes sequences, then tables, optional rows, then views, procedures,
        // functions and triggers. The bullets below explain that order and each option.
        pdf.paragraph("Tools > Export Database writes a schema to one script. Where the EXPORT"
                + " statement is for a table and a condition you already know, this is for the whole"
                + " thing: sequences, tables with their keys and indexes, the rows if you want them,"
                + " then the views, procedures, functions and triggers.");
        pdf.bullet("Each kind is a tick of its own. Structure without data is what goes into a"
                + " repository; data without structure is what refills a table someone emptied; and a"
                + " schema whose routines will not come out of the server is still worth having the"
                + " tables of.");
        // Rows per table at 0 means every row. Any positive value caps the rows read from each
        // table.
        pdf.bullet("Data is the one thing not ticked to begin with. A tick that silently reads every"
                + " row of every table should be one you chose. Rows per table caps it; 0 means every"
                + " row.");
        // Independent first is the order findingTables defines. Here it decides that a table is
        // created before both the tables that reference it and the rows that go into it.
        pdf.bullet("The order is the point. Tables come out with the independent ones first, so a"
                + " table exists before the tables that reference it and before the rows that go into"
                + " it, and the views and routines come after the tables they read.");
        // As a worked case, a table read from dbo and created into APPUSER has every mention
        // renamed: the table, its indexes and the foreign keys pointing at it. Rows are still read
        // from dbo, and the APPUSER schema must already exist.
        pdf.bullet("Created into names the schema the script creates in, if it is not the one it was"
                + " read from - dbo here, APPUSER on the machine it is going to. Every mention moves"
                + " together: the tables, their indexes and the foreign keys pointing at them, since a"
                + " reference to a table the script never created is a script that stops half way. The"
                + " rows are still read from where they actually are. The schema itself is not created;"
                + " it has to exist.");
        // The type translations are examples from one source to one target. The file's header
        // names the product it was written for, so a reader can tell which translation was
        // applied.
        pdf.bullet("Written for names the product the script is meant to run on, which need not be the"
                + " one it came from. Column types are translated - SQL Server's MONEY becomes"
                + " NUMBER(19,4) on Oracle, an NVARCHAR becomes NVARCHAR2, a TEXT becomes CLOB - and"
                + " names are quoted the way the target quotes them. The file says at the top which"
                + " product it was written for.");
        // Defaults, views, routines and triggers are copied in the source's own SQL, and the file
        // and the result both say so. A type with no JDBC equivalent is copied unchanged.
        pdf.bullet("What is not translated is said as well, in the file and under the result: column"
                + " defaults, views, routines and triggers are the source product's own SQL and are"
                + " copied as they were written. A type JDBC has no word for - a geography, a"
                + " user-defined type - is copied across unchanged and will be the first thing the"
                + " script complains about, which is better than a guess that runs and holds the wrong"
                + " thing.");
        pdf.bullet("Exact is not the promise. A type that holds the same values is not the same type,"
                + " and a translated script is where a migration starts rather than where it ends.");
        // "The same reason and the same exception" points to the Skip the log bullet in
        // duplicating: only successes go unrecorded, and failures are still reported.
        pdf.bullet("Skip the log records only what could not be exported, for the same reason and with"
                + " the same exception: what failed is still reported.");
        // The file names are zero-padded to four digits so that name order equals run order. 0010
        // sorts after 0009, whereas 10 would sort before 9.
        pdf.bullet("One file per table puts each table - its structure and its rows together - into a"
                + " numbered file of its own, under a folder named for the connection, the schema and"
                + " the moment: 0001_Z_LEDGER.sql, 0002_A_INVOICE.sql, and the references last as"
                + " 0003_foreign_keys.sql. The numbering is the order they have to run in, so running"
                + " them in name order runs them correctly. Views, routines and triggers each get a"
                + " file too. It is for a repository, where a table whose definition changed should show"
                + " as a change to one file rather than as a diff of a script holding the whole schema.");
        // Adding foreign keys last is what lets a self-referencing table and a pair of mutually
        // referencing tables load. Both cases are given in the bullet, and neither has a creation
        // or insert order that satisfies an enforced key.
        pdf.bullet("Foreign keys are gathered into a section of their own at the very end, after the"
                + " rows. A table with a reference to itself cannot take its own rows in any order"
                + " while the key is enforced, and two tables referencing each other cannot even be"
                + " created in an order that satisfies both. Added once everything exists and every row"
                + " is in, they always apply.");
        // Two causes are given for an order that cannot be worked out: a cycle, and foreign keys
        // that could not be read. The second would otherwise look like an order that worked.
        pdf.bullet("Where that order cannot be worked out, the file says so at the top and the result"
                + " repeats it. Two tables referencing each other are a cycle no order satisfies, and a"
                + " schema whose foreign keys could not be read has nothing to be ordered by at all -"
                + " which looks exactly like the ordering not working. An order that is wrong and silent"
                + " produces a script that fails halfway through with a message about a constraint, a"
                + " long way from the reason.");
        // Three patterns are kept because tables, views and routines are filtered independently.
        // The example excludes the history tables and every reporting view in one export, which
        // one pattern could not express.
        pdf.bullet("Tables, Views and Programmability each have a pattern of their own: names and"
                + " patterns separated by commas, a name after ! left out. They are separate because"
                + " they are separate questions - every table but the history ones, and none of the"
                + " reporting views, is one export that a single pattern could not describe.");
        // The batch of a thousand rows is stated again in the separator bullet below ("a thousand
        // rows are one batch"). Both figures should agree.
        pdf.bullet("Rows are written in batches of a thousand. A GO after a whole table would make"
                + " that table's rows one statement, and a hundred megabytes of INSERTs sent as one"
                + " batch is a string that size in the workbench, another in the driver and a parse of"
                + " it on the server - which is how running a large exported file ends as an out of"
                + " memory rather than as an import.");
        // The Unicode escape before the semicolon prints a single ellipsis character in the CREATE
        // TABLE example. The bullet explains why the slash separator drops the trailing
        // semicolons: a statement ending in a semicolon and followed by a slash would run twice.
        pdf.bullet("The separator is yours to choose. A semicolon is what most tools split on. GO ends"
                + " a SQL Server batch, and goes after each object and after each table's rows rather"
                + " than after every INSERT - a thousand rows are one batch. A slash is what Oracle and"
                + " DB2 need, because the body of a procedure contains semicolons of its own and a"
                + " semicolon separator would cut it in half at the first one; with it, the semicolons"
                + " ending the generated statements are taken off, since CREATE TABLE \u2026; followed"
                + " by / is a statement SQL*Plus runs twice. The file says at the top which separator"
                + " it was written with.");
        // Bodies of views, routines and triggers are fetched from each product's source query
        // because the catalogue holds only names and parameters. An object the server withholds is
        // named in a comment and listed under the result.
        pdf.paragraph("A view, a routine or a trigger cannot be generated from the catalogue the way a"
                + " table can - the catalogue holds its name and its parameters, not its body - so each"
                + " is fetched from the product's own source query. Where the server will not hand it"
                + " over, the object is named in a comment saying so rather than dropped: a script that"
                + " silently omits half a schema is worse than one that admits to it, because only the"
                + " second can be corrected by hand. Those omissions are listed under the result as"
                + " well.");
        // Stop here ends with a marker at the end of the file saying it is incomplete. The EXPORT
        // statement's Stop paragraph mentions no such marker.
        pdf.paragraph("Rows are streamed and written as they arrive, so the size of the table is not"
                + " the size of the memory needed. Stop leaves what was written in the file, and the"
                + " file says at the end that it is incomplete.");
    }

    /**
     * Generating SQL from a table: a template example, then the two paragraphs that explain its
     * placeholders.
     */
    private static void generating(PdfDocument pdf) throws IOException {
        pdf.heading("Generating SQL from a table");
        pdf.paragraph("Tools > Generate SQL from a Table writes a statement once and repeats it for"
                + " every row of data pasted from a spreadsheet.");
        // {0} and {1} are printed as-is. The next paragraph explains them as zero-based: {0} is
        // the first column.
        pdf.code("INSERT INTO dbo.tbl_Users (id, name) VALUES ({0}, '{1}');");
        // The placeholder numbering starts at zero. With a pasted row of 7 and O'Brien, the
        // template above becomes VALUES (7, 'O''Brien'), where the template supplies the outer
        // quotes and only the inner one is doubled.
        pdf.paragraph("{0} is the first column, {1} the second. Quotes inside a value are doubled, so"
                + " O'Brien becomes O''Brien rather than a statement that ends halfway through the"
                + " surname. Nothing else is altered: the template decides whether a value is quoted,"
                + " because only you know whether a column is text or a number.");
        // A header row produces no statement and instead names the columns for the status line. A
        // short row is reported rather than filled, so a statement is not written with a
        // placeholder left empty.
        pdf.paragraph("Tick First row is a header and that row names the columns instead of generating"
                + " a statement; the status line then shows which placeholder is which. A row with"
                + " fewer columns than the template uses is named rather than quietly filled in.");
    }

    /**
     * Running a script file: two paragraphs, bullets, and a closing paragraph on where the reports
     * go.
     */
    private static void runningScripts(PdfDocument pdf) throws IOException {
        pdf.heading("Running a script file");
        // Reading one statement at a time keeps memory independent of file size. The progress bar
        // is based on how much of the file has been read, not on a statement count.
        pdf.paragraph("Tools > Run a Script File runs a .sql file against a connection without"
                + " opening it. The file is read a statement at a time, so a migration of a few hundred"
                + " megabytes costs no more memory than a small one - the size of the file is the"
                + " disk's problem rather than the application's. The progress bar shows how much of"
                + " the file has been read.");
        // The example names sort correctly only because the numbers have equal width: 001 comes
        // before 002 and before 010 in plain alphabetical order.
        pdf.paragraph("Choose a folder instead of a file and every .sql file in it runs, in alphabetical"
                + " order - the order migration scripts are named to be run in, 001_tables.sql before"
                + " 002_data.sql. One progress bar and one pair of reports cover the whole set, and"
                + " each entry in a report says which file it came from. The dialog names the first and"
                + " last file before you start, so the order is visible rather than assumed.");
        // Two rules are given: only .sql files run, and sub-folders are skipped. Both keep the run
        // to the files whose order the alphabetical rule above defines.
        pdf.bullet("Only .sql files. A folder holds a README as often as not, and feeding one to a"
                + " database produces a page of errors that say nothing about the migration."
                + " Sub-folders are left alone: the order between them is a decision nobody wrote down.");
        pdf.bullet("Choose the separator the file uses: semicolon, GO, or one statement per line. GO"
                + " keeps a whole batch together.");
        // Continuing past errors is the opposite of the transaction option in duplicating, which
        // stops at the first failure. Here the failures file below is what lets the failed
        // statements be run again.
        pdf.bullet("It does not stop at the first error. A script of fifty thousand statements whose"
                + " two hundredth fails still has forty-nine thousand worth running.");
        pdf.bullet("The failures are written to their own file, each with its error as a comment above"
                + " it. That file is a script: correct it and run it again.");
        // The second report holds statements that ran and changed no rows. A SELECT is excluded,
        // since it changes nothing in any case and would fill the file.
        pdf.bullet("A second file collects the statements that succeeded and changed no rows. Those"
                + " are the quiet ones - no error, no effect, no reason to look at them unless you know"
                + " they exist. An UPDATE that matched nothing is how a migration silently does half its"
                + " job. A SELECT is not counted; it changes nothing by definition.");
        pdf.bullet("Neither file is created unless something goes into it: an empty file left behind"
                + " after a clean run is a question you then have to answer.");
        pdf.bullet("Write undo SQL reads the rows before each change and writes the statements that"
                + " would put them back, to ~/.drarivan/undo. It makes a long script longer, which is why"
                + " it is a choice.");
        // Stop takes effect between statements, so the statement already sent runs to its end.
        // Everything before it stays applied, because no transaction wraps the run.
        pdf.bullet("Stop halts the run between statements - the one already given to the server is the"
                + " server's to finish. What has run stays run: this is a script, not a transaction, and"
                + " the reports name everything that ran before the stop. Closing the window stops it"
                + " too.");

        // ~/.drarivan/scripts matches the scripts/ row of the folder table.
        pdf.paragraph("The reports are in ~/.drarivan/scripts, named after the file and the time it ran."
                + " Help > Open Script Reports Folder shows them.");
    }

    /**
     * Comparing two databases: paragraphs on choosing tables and on order, then the Structure and
     * Data subheadings.
     */
    private static void comparing(PdfDocument pdf) throws IOException {
        pdf.heading("Comparing two databases");
        // Source and target are defined once here and used for every rule below: INSERT and UPDATE
        // bring the target towards the source, and DELETE removes what only the target holds.
        pdf.paragraph("Tools > Compare Databases compares a source with a target and writes the script"
                + " that would bring the target into line. Source is the one copied from; target is the"
                + " one that would change. Nothing is executed - aligning databases can drop rows, and"
                + " the only defensible design for that is a script somebody reads first.");
        // Both * and % are accepted as the wildcard, and an empty field selects every table. An
        // unmatched pattern is named so a typo does not narrow the comparison unnoticed.
        pdf.paragraph("Tables are chosen by name or pattern, separated by commas: tbl_*, ICSR1A00,"
                + " *_history. Both * and % work as the wildcard, and an empty field means every table."
                + " A pattern that matched nothing is named, so a typo in a list of thirty tables does"
                + " not quietly narrow the comparison.");
        // Inserts and updates go in parent-first order and deletions at the end in child-first
        // order. As a worked case, a new order row is inserted after its customer, and a removed
        // customer is deleted after its orders.
        pdf.paragraph("The script is written in the order it can be run in: tables in foreign key"
                + " order, parents before the tables that point at them, and every deletion at the end"
                + " in the opposite order, children first. A row has to arrive in the parent table"
                + " before the row that references it, and has to leave the other way round, so a script"
                + " right about every row but wrong about the order stops at its second statement. Where"
                + " two tables reference each other no order satisfies both keys; those tables are named"
                + " in the notes, and their statements have to be reordered by hand or the keys disabled"
                + " while the script runs.");

        pdf.subheading("Structure");
        pdf.paragraph("Missing tables, missing columns, columns that are too narrow, missing indexes"
                + " and missing foreign keys can each be written or left alone.");
        // Three changes are reported as comments at the top and are not written, whatever is
        // ticked. Each is given the data it could lose as its reason.
        pdf.paragraph("Three things are reported and never written, whatever is ticked: narrowing a"
                + " column, because it truncates; changing a column's type, because the conversion can"
                + " lose data silently; and dropping anything the target has and the source does not,"
                + " because it holds data this side knows nothing about. They appear as comments at the"
                + " top of the script.");
        // A source column declared NOT NULL is added nullable because the target table already has
        // rows. A NOT NULL column with no default cannot be added to rows that exist.
        pdf.paragraph("A column that is added is added nullable even when the source says NOT NULL:"
                + " the target table already has rows, and a NOT NULL column with no default cannot be"
                + " added to them.");

        pdf.subheading("Data");
        // Reading both sides in key order lets the comparison walk them together like a merge.
        // Only one page per side is held, and each row is visited once.
        pdf.paragraph("Rows are matched on the primary key. Both sides are read in key order and"
                + " walked together, so no side is held in memory and each row is looked at once - a"
                + " table of any size costs one page per side.");
        // The three bullets cover every case of a key: source only gives INSERT, both sides with
        // differences gives UPDATE, and target only gives DELETE.
        pdf.bullet("A key in the source and not the target becomes an INSERT.");
        pdf.bullet("A key in both, with different values, becomes an UPDATE of only the columns that"
                + " differ.");
        pdf.bullet("A key in the target and not the source becomes a DELETE. This is the one that"
                + " removes data, and it is off unless you ask for it.");
        // Without a primary key there is no way to pair rows across the two sides, so the table is
        // skipped and named rather than compared by guess.
        pdf.paragraph("A table with no primary key is skipped and said so: without a key there is no"
                + " way to tell which row on one side is which row on the other, and guessing would"
                + " produce a script that rewrites a table at random.");
        // 1.50 and 1.5 are the worked case: equal by value, different as text.
        pdf.paragraph("Numbers are compared by value, so 1.50 and 1.5 are the same and do not fill the"
                + " script with updates that change nothing.");
        // Counting and writing are independent, so an option switched off still reports its
        // differences and only the statements are left out.
        pdf.paragraph("Counting and writing are separate: turning an option off still counts the"
                + " differences, it only stops the statements being written. \"What differs\" and \"fix"
                + " it\" are different questions.");
    }

    /**
     * The tool names listed here are the menu labels used in the opening paragraphs of the earlier
     * sections. A renamed tool has to be renamed in both places.
     */
    private static void whereToolsStart(PdfDocument pdf) throws IOException {
        pdf.heading("Where the tools start");
        // The tools listed take the connection from the tree. A database, schema or table selected
        // there resolves to the connection it belongs to.
        pdf.paragraph("Everything that needs a connection - Find Tables, Search Database, Export"
                + " Database, Run a Script File, Duplicate a Configuration - opens on the connection"
                + " the tree is pointing at. Selecting a database, a schema or a table points at the"
                + " connection it belongs to, which is what someone selecting one of them has in mind.");
        // Disabling the buttons with no open connection avoids a window that could only report
        // that a connection is needed.
        pdf.paragraph("Where there is no open connection to point at, those buttons are disabled. A"
                + " button that opens a window which then says \"select an open connection first\" is a"
                + " button that should not have been pressable.");
        // Compare Databases needs two connections and chooses both itself. That is why it is
        // treated differently from the single-connection tools above.
        pdf.paragraph("Compare Databases is the exception. It needs two connections and picks both"
                + " itself, so it asks only that there be something to compare.");
        // The right-click menu of a connection offers the same tools as the buttons, including
        // Compare.
        pdf.paragraph("All of them are in the connection's own right-click menu in the tree as well,"
                + " Compare included.");
    }

    /**
     * Messages: three paragraphs, no subheadings.
     */
    private static void messages(PdfDocument pdf) throws IOException {
        pdf.heading("Messages");
        // The status area is a read-only text area so that an error can be selected and copied.
        // Copy message and Clear are the two menu items always present.
        pdf.paragraph("The status line under a query window, and the one at the foot of every dialog,"
                + " is a read-only text area rather than a label: an error you cannot copy is one you"
                + " have to retype into a bug report. Right-click gives Copy message and Clear.");
        // The two extra items appear only when the click lands on a file name. A message can hold
        // several paths, so offering them anywhere would mean guessing which path was meant.
        pdf.paragraph("Right-click on a file name - and an export, a script run or an undo always ends"
                + " by naming one - and the menu gains Copy Path and Reveal Location for that file, above"
                + " the two that are always there. Only on the name: offered anywhere in the message"
                + " they would be a guess about which of its paths was meant.");
        // Checking whether the file exists is the same rule the Files subheading gives for pasted
        // paths. It copes with spaces in a path, which a rule based on splitting at spaces could
        // not.
        pdf.paragraph("What decides that something is a file is whether it is there. It is the simplest"
                + " rule, and the only one that copes with a path that has spaces in it - which no"
                + " amount of counting spaces could ever bound correctly.");
    }

    /**
     * The last section, and the only one with two headings: Preferences, and Where things are
     * kept. The folder table is therefore the final content of the guide.
     */
    private static void settingsAndFiles(PdfDocument pdf) throws IOException {
        pdf.heading("Preferences");
        // Zooming applies to the part under the pointer because the editor, the grid and the rest
        // of the application each keep their own font size. The new size is saved with the other
        // preferences.
        pdf.paragraph("The font can also be changed where you are looking: Ctrl and the wheel over any"
                + " control, or a trackpad pinch on a Mac. What changes is the font of the thing under"
                + " the pointer - the editor, the grid, or the rest of the application - because each"
                + " keeps its own size, and zooming over one while another changed would be a surprise."
                + " The new size is saved like any other preference.");
        // Three independent fonts are listed: application, editor and grid. The editor's own font
        // lets it stay fixed-width whatever face the rest of the application uses.
        pdf.paragraph("Theme, and three independent fonts: the application, the SQL editor and the"
                + " result grid. Code read in a proportional face is worse in a way no general"
                + " preference should make accidental, which is why the editor has its own.");
        // The changeable character count is the one the Completion subheading gives as two. The
        // dialog lists only settings the application honours.
        pdf.paragraph("Completion can be switched off, and the number of characters before it opens by"
                + " itself can be changed. Only settings the application actually honours appear in the"
                + " dialog.");

        pdf.heading("Where things are kept");
        // The Help menu opens each folder of the table below in the file manager and creates it
        // first if nothing has written to it yet.
        pdf.paragraph("Everything lives under ~/.drarivan, so the whole configuration can be backed up"
                + " by copying a folder. The Help menu opens each of them in the file manager - logs,"
                + " exports, undo, configuration, drivers, and the folder holding them all - and"
                + " creates one that nothing has written to yet, because an empty window is a better"
                + " answer than \"no such directory\".");
        // Folder names are padded so the descriptions start in one column in a fixed-width font.
        // Every ~/.drarivan path printed in earlier sections should name a row of this table.
        pdf.code("config/      connections, drivers, settings, the credential key\n"
                + "drivers/     downloaded and user supplied driver jars\n"
                + "exports/     EXPORT output\n"
                + "logs/        application log\n"
                + "logs/sql/    every statement that changed something\n"
                + "scripts/     what running a script file reported\n"
                + "undo/        statements that would put changed rows back\n"
                + "workspace/   the query windows to reopen at start-up\n"
                + "workspace/saved/  workspaces saved under a name");
        // The credential key this paragraph relies on is listed in the config/ row of the table
        // above.
        pdf.paragraph("Passwords are stored as AES-GCM ciphertext; connection files never contain"
                + " clear text.");
    }
}
