/*
 * Holds connection and pool options as a mutable bean. Numeric setters pull out-of-range input
 * into range instead of rejecting it, and boolean setters store what they are given. The field
 * initializers set the defaults directly, without going through the setters, and every numeric
 * default already lies inside its setter's range.
 */
package io.drarivan.settings;

public class ConnectionSettings {

    private int connectTimeoutSeconds = 30;
    private int queryTimeoutSeconds = 0;

    private int poolMaximumSize = 10;
    private int poolMinimumIdle = 1;
    private int poolIdleTimeoutSeconds = 600;
    private int poolMaxLifetimeSeconds = 1800;

    private boolean autoCommit = true;
    private boolean confirmDataModifications = true;
    private boolean autoReconnect = true;
    private int keepAliveSeconds = 0;
    private boolean allowLegacyCryptography = false;

    /** Metadata loading strategy; blank or null falls back to "AUTOMATIC". */
    private String metadataStrategy = "AUTOMATIC";

    public ConnectionSettings() {
    }

    public int getConnectTimeoutSeconds() {
        return connectTimeoutSeconds;
    }

    public void setConnectTimeoutSeconds(int connectTimeoutSeconds) {
        // Clamped to 1–3600, so 0 becomes 1 and 7200 becomes 3600. A zero connect timeout can
        // therefore never be stored through this setter.
        this.connectTimeoutSeconds = Math.clamp(connectTimeoutSeconds, 1, 3600);
    }

    public int getQueryTimeoutSeconds() {
        return queryTimeoutSeconds;
    }

    public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
        // Negative input becomes 0. Unlike the connect timeout there is no upper bound, and 0 is
        // both the default and the smallest stored value.
        this.queryTimeoutSeconds = Math.max(0, queryTimeoutSeconds);
    }

    public int getPoolMaximumSize() {
        return poolMaximumSize;
    }

    public void setPoolMaximumSize(int poolMaximumSize) {
        // Clamped to 1–100: 0 becomes 1 and 250 becomes 100.
        this.poolMaximumSize = Math.clamp(poolMaximumSize, 1, 100);
    }

    public int getPoolMinimumIdle() {
        return poolMinimumIdle;
    }

    public void setPoolMinimumIdle(int poolMinimumIdle) {
        // Clamped to 0–100 on its own. Nothing here ties it to poolMaximumSize, so 20 is kept even
        // when the maximum is 10.
        this.poolMinimumIdle = Math.clamp(poolMinimumIdle, 0, 100);
    }

    public int getPoolIdleTimeoutSeconds() {
        return poolIdleTimeoutSeconds;
    }

    public void setPoolIdleTimeoutSeconds(int poolIdleTimeoutSeconds) {
        // Only a floor of 0 is applied, as for the lifetime and keep-alive setters. Large values
        // pass through unchanged.
        this.poolIdleTimeoutSeconds = Math.max(0, poolIdleTimeoutSeconds);
    }

    public int getPoolMaxLifetimeSeconds() {
        return poolMaxLifetimeSeconds;
    }

    public void setPoolMaxLifetimeSeconds(int poolMaxLifetimeSeconds) {
        this.poolMaxLifetimeSeconds = Math.max(0, poolMaxLifetimeSeconds);
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public boolean isConfirmDataModifications() {
        return confirmDataModifications;
    }

    public void setConfirmDataModifications(boolean confirmDataModifications) {
        this.confirmDataModifications = confirmDataModifications;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public void setKeepAliveSeconds(int keepAliveSeconds) {
        this.keepAliveSeconds = Math.max(0, keepAliveSeconds);
    }

    public String getMetadataStrategy() {
        return metadataStrategy;
    }

    public void setMetadataStrategy(String metadataStrategy) {
        // The isBlank check also resets whitespace-only input. Any other string is stored
        // untrimmed, so " X " keeps its spaces.
        this.metadataStrategy = metadataStrategy == null || metadataStrategy.isBlank()
                ? "AUTOMATIC" : metadataStrategy;
    }

    public boolean isAllowLegacyCryptography() {
        return allowLegacyCryptography;
    }

    public void setAllowLegacyCryptography(boolean allowLegacyCryptography) {
        this.allowLegacyCryptography = allowLegacyCryptography;
    }
}
