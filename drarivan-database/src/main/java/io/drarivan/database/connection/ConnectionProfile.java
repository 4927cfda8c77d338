package io.drarivan.database.connection;

import io.drarivan.database.driver.JdbcUrl;
import io.drarivan.database.metadata.MetadataStrategy;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Everything needed to open a connection, as the user saved it: driver, URL, credentials, how the
 * connection is filed, and the options that override the global settings.
 *
 * <p>A JavaBean, persisted by {@link ConnectionProfileStore} under its property names. Text
 * properties are never {@code null}: a null is stored as {@code ""}. Lists and the property map are
 * never null either. The numeric options, auto-commit and the metadata strategy are {@code null}
 * when the profile inherits the global setting.
 *
 * <p><b>Thread safety:</b> not thread-safe; the store hands out copies.
 */
public final class ConnectionProfile {

    private String id = UUID.randomUUID().toString();
    private String name = "";
    private String driverId = "";
    private String driverClassName = "";
    /** The profile's own driver files; empty uses the files of the driver definition. */
    private List<String> driverJarPaths = new ArrayList<>();
    private String url = "";
    private String username = "";
    /** The plain password, in memory only; the store writes {@link #encryptedPassword} instead. */
    private String password = "";
    private String encryptedPassword = "";
    private boolean savePassword = true;
    private String environmentId = Environment.DEFAULT_ID;
    private String folder = "";
    private String location = "";
    private List<String> projects = new ArrayList<>();
    private String description = "";
    private String defaultCatalog = "";
    private String defaultSchema = "";
    /** Run on every new physical connection. */
    private String bootstrapSql = "";
    /** Driver properties, added to the definition's defaults. */
    private Map<String, String> properties = new LinkedHashMap<>();
    private Integer poolMaximumSize;
    private Integer fetchSize;
    private Integer queryTimeoutSeconds;
    private Boolean autoCommit;
    private MetadataStrategy metadataStrategy;
    /** Whether modifying statements are checked before they run. */
    private boolean protectAgainstAccidents;
    /** The largest count of changed rows an undo file is written for; 0 turns undo off. */
    private int undoRowLimit;
    /** The condition offered when a table is opened. */
    private String defaultWhere = "";
    private Instant updatedAt;
    private Instant lastConnectedAt;

    /**
     * Creates an empty profile with a fresh id.
     */
    public ConnectionProfile() {
    }

    /**
     * A deep copy that keeps the id.
     *
     * @return an independent profile with the same values
     */
    public ConnectionProfile copy() {
        final ConnectionProfile copy = new ConnectionProfile();
        copy.id = id;
        copy.name = name;
        copy.driverId = driverId;
        copy.driverClassName = driverClassName;
        copy.driverJarPaths = new ArrayList<>(driverJarPaths);
        copy.url = url;
        copy.username = username;
        copy.password = password;
        copy.encryptedPassword = encryptedPassword;
        copy.savePassword = savePassword;
        copy.environmentId = environmentId;
        copy.folder = folder;
        copy.location = location;
        copy.projects = new ArrayList<>(projects);
        copy.description = description;
        copy.defaultCatalog = defaultCatalog;
        copy.defaultSchema = defaultSchema;
        copy.bootstrapSql = bootstrapSql;
        copy.properties = new LinkedHashMap<>(properties);
        copy.poolMaximumSize = poolMaximumSize;
        copy.fetchSize = fetchSize;
        copy.queryTimeoutSeconds = queryTimeoutSeconds;
        copy.autoCommit = autoCommit;
        copy.metadataStrategy = metadataStrategy;
        copy.protectAgainstAccidents = protectAgainstAccidents;
        copy.undoRowLimit = undoRowLimit;
        copy.defaultWhere = defaultWhere;
        copy.updatedAt = updatedAt;
        copy.lastConnectedAt = lastConnectedAt;
        return copy;
    }

    /**
     * The name to show: the profile's name, or when that is blank a short description of the URL,
     * or the URL itself.
     *
     * @return never {@code null}
     */
    public String displayName() {
        if (!name.isBlank()) {
            return name.strip();
        }
        // "jdbc:postgresql://db1:5432/sales" gives "sales@db1".
        return JdbcUrl.describe(url).orElse(url.strip());
    }

    /**
     * The profile's own auto-commit choice.
     *
     * @return empty when the profile inherits it
     */
    public Optional<Boolean> autoCommitOverride() {
        return Optional.ofNullable(autoCommit);
    }

    /**
     * Whether the profile names driver files of its own, which then win over the driver
     * definition's.
     *
     * @return {@code true} when at least one jar path is not blank, whether or not the file exists
     */
    public boolean hasOwnDriverJars() {
        return driverJarPaths.stream().anyMatch(path -> path != null && !path.isBlank());
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        // The store keys by id, so a profile is never left without one.
        this.id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = text(name);
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(final String driverId) {
        this.driverId = text(driverId);
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(final String driverClassName) {
        this.driverClassName = text(driverClassName);
    }

    public List<String> getDriverJarPaths() {
        return driverJarPaths;
    }

    public void setDriverJarPaths(final List<String> driverJarPaths) {
        this.driverJarPaths = driverJarPaths == null ? new ArrayList<>() : new ArrayList<>(driverJarPaths);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = text(url);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = text(username);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = text(password);
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public void setEncryptedPassword(final String encryptedPassword) {
        this.encryptedPassword = text(encryptedPassword);
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(final boolean savePassword) {
        this.savePassword = savePassword;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public void setEnvironmentId(final String environmentId) {
        // A profile always belongs to an environment.
        this.environmentId = environmentId == null || environmentId.isBlank() ? Environment.DEFAULT_ID : environmentId;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(final String folder) {
        this.folder = text(folder);
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(final String location) {
        this.location = text(location);
    }

    public List<String> getProjects() {
        return projects;
    }

    public void setProjects(final List<String> projects) {
        this.projects = projects == null ? new ArrayList<>() : new ArrayList<>(projects);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = text(description);
    }

    public String getDefaultCatalog() {
        return defaultCatalog;
    }

    public void setDefaultCatalog(final String defaultCatalog) {
        this.defaultCatalog = text(defaultCatalog);
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    public void setDefaultSchema(final String defaultSchema) {
        this.defaultSchema = text(defaultSchema);
    }

    public String getBootstrapSql() {
        return bootstrapSql;
    }

    public void setBootstrapSql(final String bootstrapSql) {
        this.bootstrapSql = text(bootstrapSql);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(final Map<String, String> properties) {
        this.properties = properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
    }

    public Integer getPoolMaximumSize() {
        return poolMaximumSize;
    }

    public void setPoolMaximumSize(final Integer poolMaximumSize) {
        this.poolMaximumSize = poolMaximumSize;
    }

    public Integer getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(final Integer fetchSize) {
        this.fetchSize = fetchSize;
    }

    public Integer getQueryTimeoutSeconds() {
        return queryTimeoutSeconds;
    }

    public void setQueryTimeoutSeconds(final Integer queryTimeoutSeconds) {
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }

    public Boolean getAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(final Boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public MetadataStrategy getMetadataStrategy() {
        return metadataStrategy;
    }

    public void setMetadataStrategy(final MetadataStrategy metadataStrategy) {
        this.metadataStrategy = metadataStrategy;
    }

    public boolean isProtectAgainstAccidents() {
        return protectAgainstAccidents;
    }

    public void setProtectAgainstAccidents(final boolean protectAgainstAccidents) {
        this.protectAgainstAccidents = protectAgainstAccidents;
    }

    public int getUndoRowLimit() {
        return undoRowLimit;
    }

    public void setUndoRowLimit(final int undoRowLimit) {
        this.undoRowLimit = Math.max(0, undoRowLimit);
    }

    public String getDefaultWhere() {
        return defaultWhere;
    }

    public void setDefaultWhere(final String defaultWhere) {
        this.defaultWhere = text(defaultWhere);
    }

    public Instant getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(final Instant updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Instant getLastConnectedAt() {
        return lastConnectedAt;
    }

    public void setLastConnectedAt(final Instant lastConnectedAt) {
        this.lastConnectedAt = lastConnectedAt;
    }

    /** Null becomes {@code ""}, so callers can call string methods on every text property. */
    private static String text(final String value) {
        return value == null ? "" : value;
    }
}
