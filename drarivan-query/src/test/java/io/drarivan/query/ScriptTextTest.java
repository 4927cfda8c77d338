/*
 * Exercises the editor's text jobs through the calls the editor makes, each test taking literal
 * input and checking exact output. It covers script splitting by delimiter, finding the statement
 * at the caret, statement filtering, value lists, pasted rows, variables, default WHERE rules,
 * single-table lookup, layout, bracket matching and file reading. Most checks compare whole
 * strings, so a change to spacing or line breaks in any helper fails them.
 */
package io.drarivan.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drarivan.query.format.SqlLayout;
import io.drarivan.query.template.SqlTemplate;
import io.drarivan.query.template.TabularText;
import io.drarivan.query.text.BracketMatch;
import io.drarivan.query.text.ValueList;
import io.drarivan.query.variable.QueryVariables;
import io.drarivan.query.where.DefaultWhere;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor's text jobs, each through the code the editor calls. */
class ScriptTextTest {

    /**
     * Splits a script with the given delimiter and keeps only each statement's text.
     */
    private static List<String> texts(StatementDelimiter delimiter, String script) {
        return new SqlScriptSplitter(delimiter).split(script).stream().map(SqlStatement::text).toList();
    }

    @Test
    void scriptSplitsAtEachDelimiterButNotInsideQuotesOrComments() {
        List<SqlStatement> semicolon = new SqlScriptSplitter().split(
                "SELECT ';' FROM t; -- a;b\n/* ; */ INSERT INTO [a;b] VALUES (\"x;\", `y;`, 'it''s;');\n\nUPDATE t SET a = 1");
        // A comment that follows a ";" belongs to the next statement. The ending ";" is dropped,
        // and the last statement needs none.
        assertEquals(List.of("SELECT ';' FROM t", "-- a;b\n/* ; */ INSERT INTO [a;b] VALUES (\"x;\", `y;`, 'it''s;')",
                "UPDATE t SET a = 1"), semicolon.stream().map(SqlStatement::text).toList());
        assertEquals(List.of(1, 1, 4), semicolon.stream().map(SqlStatement::lineNumber).toList());
        // The keyword skips the leading comments.
        assertEquals("INSERT", semicolon.get(1).keyword());
        assertEquals("-- a;b /* ; */ INSERT…", semicolon.get(1).summary(22));

        // "go" in lower case and " GO " with spaces each count as a separator line. "GO -- not
        // alone" and 'GO' inside a literal do not.
        assertEquals(List.of("SELECT 1", "SELECT 'GO'\nGO -- not alone\nSELECT 2"),
                texts(StatementDelimiter.GO, "SELECT 1\ngo\n  SELECT 'GO'\nGO -- not alone\nSELECT 2\n GO \n"));
        // The semicolons inside the block stay, and a/b is not split because its slash is not
        // alone on a line. The trailing comment gives no statement.
        assertEquals(List.of("BEGIN x := 1; END;", "SELECT a/b FROM t"),
                texts(StatementDelimiter.SLASH, "BEGIN x := 1; END;\n/\nSELECT a/b FROM t\n/\n-- done"));
        // The header comment is not a statement of its own, and a literal may span lines.
        assertEquals(List.of("SELECT 1", "SELECT 'a\nb'"),
                texts(StatementDelimiter.NEW_LINE, "-- Separator: line\r\nSELECT 1\r\n\r\nSELECT 'a\nb'\n"));
        assertEquals(Optional.of(StatementDelimiter.GO), StatementDelimiter.parse("GO"));
        assertEquals(Optional.empty(), StatementDelimiter.parse(""));
    }

    @Test
    void statementAtTheCaret() {
        String text = "SELECT 1;  \nSELECT 2;\n\nSELECT 3";
        SqlScriptSplitter splitter = new SqlScriptSplitter();
        // Offset 10 lies in the spaces after the first ";", which still belong to SELECT 1.
        assertEquals("SELECT 1", splitter.statementAt(text, 10).orElseThrow().text());
        assertEquals("SELECT 2", splitter.statementAt(text, 14).orElseThrow().text());
        // Offset 22 is on the blank line, and it resolves to the statement that follows.
        assertEquals("SELECT 3", splitter.statementAt(text, 22).orElseThrow().text());
        // An offset past the end of the text gives the last statement.
        assertEquals("SELECT 3", splitter.statementAt(text, 99).orElseThrow().text());
        // Offset 2 is the start of the second line.
        assertEquals("b", new SqlScriptSplitter(StatementDelimiter.NEW_LINE).statementAt("a\nb", 2).orElseThrow().text());
        // Text that holds only a comment has no statement at the caret.
        assertTrue(splitter.statementAt("  -- only a comment", 3).isEmpty());
    }

    @Test
    void statementsAreFilteredAndCopiedAsAScript() {
        List<SqlStatement> statements = new SqlScriptSplitter().split(
                "INSERT INTO tbl_users VALUES (1);\ninsert into TBL_USERS_HIST VALUES (1);\n"
                        + "UPDATE tbl_users SET total = 2 -- why\n;\nINSERT INTO other VALUES (2);");
        // The phrases are "insert" and "tbl_users"; the trailing blank phrase is ignored. "_hist"
        // knocks out the upper-case TBL_USERS_HIST row. The UPDATE lacks "insert", and the last
        // INSERT lacks "tbl_users".
        List<SqlStatement> kept = StatementFilter.apply(statements,
                StatementFilter.Criteria.of("insert, TBL_USERS ,", "_hist"));
        assertEquals(List.of("INSERT INTO tbl_users VALUES (1)"), kept.stream().map(SqlStatement::text).toList());

        // "set total" is one phrase, because only commas separate phrases.
        List<SqlStatement> update = StatementFilter.apply(statements, StatementFilter.Criteria.of("set total", ""));
        // The statement ends in a -- comment, so its ";" goes on a line of its own.
        assertEquals("UPDATE tbl_users SET total = 2 -- why\n;\n", StatementFilter.asScript(update, StatementDelimiter.SEMICOLON));
        // With one statement per line, the -- comment becomes a block comment.
        assertEquals("UPDATE tbl_users SET total = 2 /* why */\n", StatementFilter.asScript(update, StatementDelimiter.NEW_LINE));
        assertEquals("INSERT INTO tbl_users VALUES (1)\n/\n", StatementFilter.asScript(kept, StatementDelimiter.SLASH));
        // GO keeps the ";", SEMICOLON does not add a second one, and SLASH strips it.
        assertEquals("x;\nGO\n", StatementTerminator.apply("x;", StatementDelimiter.GO));
        assertEquals("x;\n", StatementTerminator.apply("x;", StatementDelimiter.SEMICOLON));
        assertEquals("x\n/\n", StatementTerminator.apply("x;", StatementDelimiter.SLASH));
    }

    @Test
    void valueListToggledBothWays() {
        // The values include a blank line and a trailing line break.
        String lines = "002\nO'Brien\n'Smith, John'\n\n";
        assertTrue(ValueList.becomesList(lines));
        String list = ValueList.toggle(lines);
        // Every value is quoted and the quote in O'Brien is doubled. 'Smith, John' was already
        // quoted and is kept as it is. The blank line is dropped, and the final line break stays.
        assertEquals("'002', 'O''Brien', 'Smith, John'\n", list);
        // The list is one line plus its kept line break, so toggling it again splits it.
        assertFalse(ValueList.becomesList(list));
        // It splits at commas outside quotes, removes the quotes and undoes the doubled quote.
        assertEquals("002\nO'Brien\nSmith, John\n", ValueList.toggle(list));
        // One value with no comma comes back unchanged.
        assertEquals("'one'", ValueList.toggle("'one'"));
    }

    @Test
    void sqlFromPastedRows() {
        // The first row ends in CRLF. The quoted cell holds a tab and doubled quotes. The "\t\n"
        // line is blank and is dropped, and row 3 has a single cell.
        List<List<String>> rows = TabularText.parse("1\tO'Brien\r\n2\t\"a\tb \"\"c\"\"\"\n\t\n3\n");
        assertEquals(List.of(List.of("1", "O'Brien"), List.of("2", "a\tb \"c\""), List.of("3")), rows);
        // {0} and {1} pick cells by position. The quote in O'Brien is doubled in the SQL, and row
        // 3 keeps {1} as written.
        SqlTemplate.Result result = SqlTemplate.expand("INSERT INTO t VALUES ({0}, '{1}');", rows);
        assertEquals("INSERT INTO t VALUES (1, 'O''Brien');\nINSERT INTO t VALUES (2, 'a\tb \"c\"');\n"
                + "INSERT INTO t VALUES (3, '{1}');\n", result.sql());
        // The missing cell is reported instead of being filled in.
        assertEquals(List.of("Row 3 has 1 column(s), so {1} has no value."), result.problems());
    }

    @Test
    void variablesReplaced() {
        // The commented-out line defines nothing, so port stays as it is.
        Map<String, String> variables = QueryVariables.parse("host = 'db1'\n-- port = 1\nhostname = 'db1.local'");
        // host and hostname are replaced only as whole words, so hostname takes its own value and
        // does not get host's value with "name" after it.
        assertEquals("SELECT * FROM servers WHERE name IN ('db1', 'db1.local') AND port = port",
                QueryVariables.apply("SELECT * FROM servers WHERE name IN (host, hostname) AND port = port", variables));
    }

    @Test
    void defaultWhereIsAddedOnlyWhereItBelongs() {
        // The commented-out rule is ignored, which leaves two rules.
        List<DefaultWhere.Rule> rules = DefaultWhere.parse("IsDeleted = 0\n-- Region = 'EU'\nCO = '01'");
        java.util.function.Function<String, List<String>> columnsOf = table -> switch (table) {
            case "Sales" -> List.of("id", "IsDeleted", "CO");
            case "Customers" -> List.of("id", "co");
            default -> List.of();
        };
        // IsDeleted belongs only to Sales, so it is qualified with s. CO is in both tables and is
        // skipped.
        DefaultWhere.Applied joined = DefaultWhere.apply(
                "SELECT * FROM Sales s JOIN Customers c ON c.id = s.cid WHERE s.note = 'x ORDER BY' OR s.id = 1;",
                rules, columnsOf);
        // The existing condition is wrapped in parentheses and the ";" stays at the end. The 'x
        // ORDER BY' literal is not taken for a clause.
        assertEquals("SELECT * FROM Sales s JOIN Customers c ON c.id = s.cid WHERE (s.note = 'x ORDER BY' OR s.id = 1)\n"
                + "   AND s.IsDeleted = 0;", joined.sql());
        assertEquals(List.of("CO is in 2 of the tables read, so it was left alone"), joined.skipped());
        // With no WHERE, one is added before the trailing comment, and the comment moves to its
        // own line.
        assertEquals("SELECT * FROM Sales\n WHERE IsDeleted = 0 AND CO = '01'\n -- (note)",
                DefaultWhere.apply("SELECT * FROM Sales -- (note)", rules, columnsOf).sql());
        // The new conditions go in before ORDER BY.
        assertEquals("SELECT * FROM Sales WHERE (id > 1)\n   AND IsDeleted = 0 AND CO = '01'\n ORDER BY id",
                DefaultWhere.apply("SELECT * FROM Sales WHERE id > 1 ORDER BY id", rules, columnsOf).sql());
        // A query over a subquery is left unchanged.
        assertFalse(DefaultWhere.apply("SELECT * FROM (SELECT * FROM Sales) x", rules, columnsOf).changed());
        // A rule containing OR is wrapped in parentheses, and the rules keep their listed order.
        assertEquals("SELECT * FROM Sales WHERE (id > 1)\n   AND (CO = '01' OR CO IS NULL) AND IsDeleted = 0",
                DefaultWhere.apply("SELECT * FROM Sales WHERE id > 1",
                        DefaultWhere.parse("CO = '01' OR CO IS NULL\nIsDeleted = 0"), columnsOf).sql());
    }

    @Test
    void singleTableOfAQueryIsFoundUnquoted() {
        // The brackets are removed, and the alias and the quoted comma are ignored.
        assertEquals(Optional.of("dbo.Sales"), SqlTableReference.singleTableOf("SELECT * FROM [dbo].[Sales] s WHERE a = ','"));
        // A JOIN, a STRAIGHT_JOIN and a UNION each read more than one table, so each gives empty.
        assertTrue(SqlTableReference.singleTableOf("SELECT * FROM a JOIN b ON a.id = b.id").isEmpty());
        assertTrue(SqlTableReference.singleTableOf("SELECT * FROM a STRAIGHT_JOIN b ON a.id = b.id").isEmpty());
        assertTrue(SqlTableReference.singleTableOf("SELECT * FROM a UNION SELECT * FROM b").isEmpty());
        // The dot inside the quoted part does not split it.
        assertEquals(List.of("db", "sales.x", "orders"), List.of(SqlTableReference.parts("db.\"sales.x\".orders")));
    }

    @Test
    void layoutExpandsAndFolds() {
        String one = "SELECT a, 'x, y' AS b FROM t WHERE c = ')' AND d = 2 -- done";
        // Expanding puts the commas at the start of lines and adds "WHERE 1 = 1" so that every
        // condition starts with AND. The comma and the ")" inside literals are left alone.
        String expanded = SqlLayout.toggle(one);
        assertEquals("SELECT a\n     , 'x, y' AS b\nFROM t\nWHERE 1 = 1\n   AND c = ')'\n   AND d = 2 -- done", expanded);
        // Folding back turns the -- comment into a block comment and leaves " , " where the line
        // break was.
        assertEquals("SELECT a , 'x, y' AS b FROM t WHERE c = ')' AND d = 2 /* done */", SqlLayout.toggle(expanded));
        // Text that looks like a clause inside a literal is not touched.
        assertTrue(SqlLayout.toggle("SELECT * FROM t\nWHERE note = 'where 1=1 and x'").endsWith("'where 1=1 and x'"));
        String spanning = SqlLayout.toggle("SELECT 'a\n  -- b' AS c\nFROM t");
        // A literal that spans lines keeps its line break when the statement is folded.
        assertEquals("SELECT 'a\n  -- b' AS c FROM t", spanning);
        assertEquals("SELECT 'a\n  -- b' AS c\nFROM t", SqlLayout.toggle(spanning));
    }

    @Test
    void bracketMatchSkipsLiteralsAndComments() {
        // The "(" at index 11 opens the whole list. The ")" in a literal and the "(" in a comment
        // are not counted.
        String sql = "WHERE a IN (1, ')', /* ( */ (2))";
        // The match ends one past the closing bracket, so its end here is sql.length().
        assertEquals(new BracketMatch.Match(11, sql.length()), BracketMatch.at(sql, 11).orElseThrow());
        // A caret just after the closing bracket finds the same pair.
        assertEquals(new BracketMatch.Match(11, sql.length()), BracketMatch.at(sql, sql.length()).orElseThrow());
        // The inner "(" at 28 closes at 30, so the end is 31.
        assertEquals(new BracketMatch.Match(28, 31), BracketMatch.at(sql, 28).orElseThrow());
        // The "(" at index 1 is never closed, so there is no match.
        assertTrue(BracketMatch.at("f((1)", 1).isEmpty());
    }

    @Test
    void filesAreReadInTheirEncodingAndPastedPathsFound(@TempDir Path dir) throws Exception {
        Path latin = dir.resolve("old script.sql");
        Files.write(latin, "SELECT 'café'".getBytes(Charset.forName("windows-1252")));
        Path bom = dir.resolve("bom.sql");
        Files.write(bom, ("\uFEFFSELECT 'café'").getBytes(StandardCharsets.UTF_8));
        // A file with no byte order mark is detected as windows-1252.
        assertEquals("windows-1252", SqlFile.encodingOf(latin).name());
        assertEquals("SELECT 'café'", SqlFile.read(latin));
        assertEquals(StandardCharsets.UTF_8, SqlFile.encodingOf(bom));
        // The UTF-8 byte order mark is detected and is not part of the text read.
        assertEquals("SELECT 'café'", SqlFile.read(bom));

        // A path in double quotes, with surrounding spaces and a line break, is still found.
        assertEquals(Optional.of(latin), SqlFile.pathIn(" \"" + latin + "\"\n"));
        // Spaces escaped with backslashes are accepted.
        assertEquals(Optional.of(latin), SqlFile.pathIn(latin.toString().replace(" ", "\\ ")));
        // A file URI is accepted.
        assertTrue(SqlFile.pathIn(latin.toUri().toString()).isPresent());
        // Two paths give none.
        assertTrue(SqlFile.pathIn(latin + "\n" + latin).isEmpty());
        assertTrue(SqlFile.pathIn("/ 2").isEmpty());
    }
}
