/*
 * Checks how connection profiles, connections and environments behave over a scratch home.
 * Profiles are saved through a store that encrypts passwords with a key file and are read back by
 * fresh stores. A PostgreSQL profile is tested, connected, reused and disconnected while its open
 * and close events are counted. Broken setups, namely an unreachable port, a missing jar and a
 * driver refusing the URL, must fail, and a legacy JSON connection list and a custom environment
 * must survive import and reload.
 */
package io.drarivan.database.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drarivan.database.DatabaseException;
import io.drarivan.database.TestHome;
import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.metadata.MetadataStrategy;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionsTest {

    @TempDir
    Path home;

    TestHome app;

    @BeforeEach
    void start() {
        app = new TestHome(home);
    }

    @AfterEach
    void stop() {
        app.close();
    }

    /**
     * A new store on each call, started before use, so every read below goes through what an
     * earlier store saved.
     */
    private ConnectionProfileStore store(Path keyFile) {
        ConnectionProfileStore store = new ConnectionProfileStore(app.config, new LocalCredentialVault(keyFile), app.events);
        store.start();
        return store;
    }

    @Test
    void profileIsSavedWithItsPasswordEncryptedAndReadBackPlain() throws Exception {
        Path key = app.paths.config().resolve("credentials.key");
        ConnectionProfile profile = TestHome.postgres();
        profile.setPassword("s3cret-pw");
        profile.setMetadataStrategy(MetadataStrategy.JDBC_API);
        profile.setProjects(List.of("billing"));
        store(key).save(profile);

        // The saved connections document must not hold the password as plain text.
        String document = Files.readString(app.config.fileOf("connections"));
        assertFalse(document.contains("s3cret-pw"), document);
        ConnectionProfile loaded = store(key).find(profile.getId()).orElseThrow();
        assertEquals("s3cret-pw", loaded.getPassword());
        assertEquals(MetadataStrategy.JDBC_API, loaded.getMetadataStrategy());
        assertEquals(List.of("billing"), store(key).projects());
        // Under another key the ciphertext does not decrypt: the profile still loads, without it.
        assertEquals("", store(home.resolve("other.key")).find(profile.getId()).orElseThrow().getPassword());
    }

    @Test
    void postgresIsTestedConnectedAndDisconnected() {
        List<Object> events = new ArrayList<>();
        // Only open and close events are collected.
        app.events.subscribe(ConnectionEvents.ConnectionOpened.class, events::add);
        app.events.subscribe(ConnectionEvents.ConnectionClosed.class, events::add);
        ConnectionProfile profile = TestHome.postgres();

        ConnectionManager.ConnectionTestResult tested = app.connections.test(profile);
        assertTrue(tested.successful(), tested.message());
        assertEquals(DatabaseFamily.POSTGRESQL, tested.info().family());

        DatabaseSession session = app.connections.connect(profile);
        // Connecting again with the same profile hands back the open session instead of a second
        // one.
        assertSame(session, app.connections.connect(profile));
        assertEquals(1L, TestHome.count(session, "SELECT 1"));
        assertTrue(app.connections.disconnect(profile.getId()));
        assertFalse(session.isOpen());
        assertFalse(app.connections.isConnected(profile.getId()));
        // Two events in all: the test call and the second connect add nothing to the one open and
        // one close.
        assertEquals(2, events.size());

        profile.setUrl(profile.getUrl().replaceFirst(":\\d+/", ":1/"));
        assertFalse(app.connections.test(profile).successful());
        // A jar path that does not exist must stop connect with a message saying so.
        profile.setDriverJarPaths(List.of(home.resolve("gone.jar").toString()));
        assertTrue(assertThrows(DatabaseException.class, () -> app.connections.connect(profile))
                .getMessage().contains("do not exist"));
    }

    @Test
    void aDriverRefusingTheUrlIsAnError() {
        // The proxy returns null from every call, so connect returns null, which in JDBC means the
        // driver does not accept the URL; the data source must turn that into an SQLException.
        Driver refusing = (Driver) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Driver.class}, (proxy, method, args) -> null);
        assertThrows(SQLException.class, () -> new DriverDataSource(refusing, "jdbc:x:y", new Properties()).getConnection());
    }

    @Test
    void legacyConnectionListIsImported() throws Exception {
        // The text block halves the backslashes and JSON halves them again, so GeoLocation arrives
        // as EU, two backslashes and Prod, which the import turns into the folder EU/Prod.
        LegacyConnectionImport.Outcome outcome = LegacyConnectionImport.read(new StringReader("""
                [
                {"Description":"Orders","DatabaseProvider":3,"Server":"db1:3307","DatabaseName":"shop","UserName":"app","UserPassword":"pw","GeoLocation":"EU\\\\\\\\Prod","Tags":"a, b,,a"},
                {"Description":"Odd","DatabaseProvider":99}
                ]
                """));
        assertEquals(2, outcome.lines());
        // Both entries are counted, but provider 99 is not usable, so one profile comes out.
        assertEquals(1, outcome.usable());
        ConnectionProfile profile = outcome.entries().get(0).profile();
        assertEquals("Orders", profile.getName());
        assertEquals("mysql", profile.getDriverId());
        assertTrue(profile.getUrl().contains("db1:3307/shop"), profile.getUrl());
        assertEquals("EU/Prod", profile.getFolder());
        // Tags are trimmed and the empty and repeated ones dropped: "a, b,,a" gives a and b.
        assertEquals(List.of("a", "b"), profile.getProjects());
        assertTrue(profile.isSavePassword());
        // The imported profile gets a generated id of its own.
        assertNotEquals(profile.getId(), new ConnectionProfile().getId());
        assertTrue(outcome.entries().get(1).failure().contains("99"));
    }

    @Test
    void environmentsAreSavedAndReadBack() {
        app.environments.save(new Environment("qa", "QA", "#123456", 25, false, true, true));
        // A registry built from the config alone, started, reads back what the first one saved.
        EnvironmentRegistry reread = new EnvironmentRegistry(app.config);
        reread.start();
        // qa lands between test and uat though it was saved last, so the list is not in order of
        // saving.
        assertEquals(List.of("dev", "test", "qa", "uat", "staging", "prod"),
                reread.all().stream().map(Environment::id).toList());
        assertTrue(reread.resolve("qa").readOnlyByDefault());
        assertTrue(reread.remove("qa"));
        // Once removed, qa resolves to dev instead of failing.
        assertEquals("dev", reread.resolve("qa").id());
    }
}
