/*
 * Stores and queries a staff-moderation plugin's data over one shared JDBC connection, opened on a
 * local SQLite file or on a MySQL server depending on the configured database type. Punishments
 * are kept twice: the punishments table holds the current state (an active flag and an expiry
 * time, where zero or less means permanent), and the infractions table holds a history log whose
 * duration text is rewritten when a punishment is removed, extended or shortened. Most rows are
 * scoped by the server-id config key, which is read again on every call. Expiry is not enforced by
 * a timer: rows that have run out are switched off whenever a check or listing finds them. Each
 * SQLException is caught and logged, and the method then returns null, -1, 0, false or an empty
 * list.
 */
package me.solvavik.litestaff.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.solvavik.litestaff.Litestaff;

/**
 * One instance owns the connection field; every query goes through getConnection, which reopens
 * the connection if it is closed.
 */
public class DatabaseManager {

    private final Litestaff plugin;
    /**
     * Null until the first successful connect; disconnect closes it but leaves the closed object
     * here, which isConnected then reports as not connected.
     */
    private Connection connection;
    /**
     * Upper-cased with Locale.ROOT so "mysql" or "MySQL" in the config still select MySQL; any
     * other value, including a typo, falls through to SQLite. Read once in the constructor, so
     * changing the config type takes a new instance.
     */
    private final String databaseType;

    public DatabaseManager(Litestaff plugin) {
        this.plugin = plugin;
        this.databaseType = plugin.getConfig().getString("database.type", "SQLITE").toUpperCase(Locale.ROOT);
    }

    // ===== Connection Management =====

    public synchronized void connect() {
        try {
            // Makes connect a no-op on a live connection, so getConnection can call it freely.
            // When a closed connection is reopened, createTables runs again, which is harmless
            // because every statement uses IF NOT EXISTS.
            if (isConnected()) return;

            if ("MYSQL".equals(databaseType)) {
                connectMySQL();
            } else {
                connectSQLite();
            }

            // createTables calls getConnection, which now sees an open connection and returns it
            // directly. Because the lock is reentrant, the nested synchronized call on the same
            // thread does not block.
            createTables();
            plugin.getLogger().info("Database connected (" + databaseType + ").");

        } catch (SQLException e) {
            // The failure is only logged; the caller is not told. connection stays as it was (null
            // on a first attempt), and getConnection turns that into an SQLException for its
            // caller.
            plugin.getLogger().severe("Failed to connect database: " + e.getMessage());
        }
    }

    public synchronized void disconnect() {
        try {
            // Calling this twice, or before connect, does nothing because of the null and isClosed
            // checks.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.getLogger().info("Database disconnected.");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to disconnect database: " + e.getMessage());
        }
    }

    public synchronized boolean isConnected() {
        try {
            // isClosed reports only whether close was called or the driver marked the connection
            // closed; it does not check with the server that the link still works.
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public synchronized Connection getConnection() throws SQLException {
        // Reconnects lazily. connect() logs failures instead of throwing, so a connection that
        // never opened is reported here as an SQLException, which callers handle.
        if (!isConnected()) connect();
        // Covers the case where connect was attempted and failed before any connection existed, so
        // callers get an exception here instead of a NullPointerException later.
        if (connection == null) throw new SQLException("Database is not connected.");
        return connection;
    }

    private void connectSQLite() throws SQLException {
        File dataFolder = plugin.getDataFolder();
        // A folder that cannot be created only produces a warning; the DriverManager call below
        // will then fail and connect logs the error.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder.");
        }

        File dbFile = new File(dataFolder, "data.db");
        // The absolute path keeps the database file inside the plugin's data folder whatever the
        // process's working directory is.
        String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
        connection = DriverManager.getConnection(url);
    }

    private void connectMySQL() throws SQLException {
        // Each value falls back to its default when the key is missing from the config, so an
        // empty MySQL section still produces a complete URL.
        String host = plugin.getConfig().getString("database.mysql.host", "localhost");
        int port = plugin.getConfig().getInt("database.mysql.port", 3306);
        String database = plugin.getConfig().getString("database.mysql.database", "litestaff");
        String username = plugin.getConfig().getString("database.mysql.username", "root");
        String password = plugin.getConfig().getString("database.mysql.password", "password");

        String url = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?autoReconnect=true&useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC";

        connection = DriverManager.getConnection(url, username, password);
    }

    private void createTables() {
        // SQLite and MySQL spell auto-increment keys differently; this one string is spliced into
        // every table that has a numeric id.
        String idDef = "MYSQL".equals(databaseType) ? "INT AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT";

        // One row per issued ban, mute or warn. active = 1 marks a row still in force, and
        // expires_at is epoch milliseconds, where a value of zero or less means permanent.
        String punishmentsTable = "CREATE TABLE IF NOT EXISTS punishments (" +
                "id " + idDef + "," +
                "uuid VARCHAR(36) NOT NULL," +
                "player_name VARCHAR(16) NOT NULL," +
                "type VARCHAR(20) NOT NULL," +
                "server_id VARCHAR(64) NOT NULL DEFAULT 'default-server'," +
                "reason TEXT NOT NULL," +
                "staff VARCHAR(16) NOT NULL," +
                "issued_at BIGINT NOT NULL," +
                "expires_at BIGINT NOT NULL," +
                "active BOOLEAN NOT NULL DEFAULT 1" +
                ")";

        // Append-only history of every action. duration is text rather than a number because it
        // holds either the absolute expiry in milliseconds written as a string or "-1".
        String infractionsTable = "CREATE TABLE IF NOT EXISTS infractions (" +
                "id " + idDef + "," +
                "uuid VARCHAR(36) NOT NULL," +
                "player_name VARCHAR(16) NOT NULL," +
                "type VARCHAR(20) NOT NULL," +
                "server_id VARCHAR(64) NOT NULL DEFAULT 'default-server'," +
                "reason TEXT NOT NULL," +
                "staff VARCHAR(16) NOT NULL," +
                "timestamp BIGINT NOT NULL," +
                "duration VARCHAR(50)" +
                ")";

        // One row per player uuid, overwritten on each upsert, so only the most recent IP is kept.
        String playerDataTable = "CREATE TABLE IF NOT EXISTS player_data (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "player_name VARCHAR(16) NOT NULL," +
                "last_ip VARCHAR(45) NOT NULL," +
                "last_seen BIGINT NOT NULL" +
                ")";

        // IP bans are not scoped by server id, so an IP ban applies to every server that shares
        // this database.
        String ipBansTable = "CREATE TABLE IF NOT EXISTS ip_bans (" +
                "id " + idDef + "," +
                "ip VARCHAR(45) NOT NULL," +
                "reason TEXT NOT NULL," +
                "staff VARCHAR(16) NOT NULL," +
                "issued_at BIGINT NOT NULL," +
                "expires_at BIGINT NOT NULL," +
                "active BOOLEAN NOT NULL DEFAULT 1" +
                ")";

        // Works as a shared message queue: writers insert rows, and readers poll by increasing id
        // per channel.
        String crossServerChatTable = "CREATE TABLE IF NOT EXISTS cross_server_chat (" +
                "id " + idDef + "," +
                "channel VARCHAR(16) NOT NULL," +
                "sender_name VARCHAR(16) NOT NULL," +
                "message TEXT NOT NULL," +
                "server_id VARCHAR(64) NOT NULL," +
                "created_at BIGINT NOT NULL" +
                ")";

        // One row per uuid, replaced on each save, holding only the last recorded position.
        String playerLocationsTable = "CREATE TABLE IF NOT EXISTS player_locations (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "player_name VARCHAR(16) NOT NULL," +
                "world VARCHAR(64) NOT NULL," +
                "x DOUBLE NOT NULL," +
                "y DOUBLE NOT NULL," +
                "z DOUBLE NOT NULL," +
                "yaw FLOAT NOT NULL," +
                "pitch FLOAT NOT NULL," +
                "updated_at BIGINT NOT NULL" +
                ")";

        // Keyed by uuid alone, so a staff member appears once, with the server where they were
        // last recorded.
        String staffMembersTable = "CREATE TABLE IF NOT EXISTS staff_members (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "player_name VARCHAR(16) NOT NULL," +
                "server_id VARCHAR(64) NOT NULL DEFAULT 'default-server'," +
                "last_seen BIGINT NOT NULL" +
                ")";

        // staff_uuid may be null for console actions; it is the only nullable column besides
        // infractions.duration.
        String staffLogsTable = "CREATE TABLE IF NOT EXISTS staff_logs (" +
                "id " + idDef + "," +
                "staff_name VARCHAR(16) NOT NULL," +
                "staff_uuid VARCHAR(36)," +
                "command VARCHAR(32) NOT NULL," +
                "category VARCHAR(32) NOT NULL," +
                "details TEXT NOT NULL," +
                "server_id VARCHAR(64) NOT NULL," +
                "created_at BIGINT NOT NULL" +
                ")";

        // Each index matches the WHERE and ORDER BY of a query below, for example ip_bans(ip,
        // active) for getIpBan and cross_server_chat(channel, id) for the polling in
        // fetchStaffChatMessagesAfter.
        String playerDataIpIndex = "CREATE INDEX IF NOT EXISTS idx_player_data_ip ON player_data(last_ip)";
        String ipBansIpActiveIndex = "CREATE INDEX IF NOT EXISTS idx_ip_bans_ip_active ON ip_bans(ip, active)";
        String crossServerChatChannelIdIndex = "CREATE INDEX IF NOT EXISTS idx_cross_server_chat_channel_id ON cross_server_chat(channel, id)";
        String staffMembersLastSeenIndex = "CREATE INDEX IF NOT EXISTS idx_staff_members_last_seen ON staff_members(last_seen)";
        String staffLogsCreatedAtIndex = "CREATE INDEX IF NOT EXISTS idx_staff_logs_created_at ON staff_logs(created_at)";
        String staffLogsCommandCreatedAtIndex = "CREATE INDEX IF NOT EXISTS idx_staff_logs_command_created_at ON staff_logs(command, created_at)";
        String staffLogsCategoryCreatedAtIndex = "CREATE INDEX IF NOT EXISTS idx_staff_logs_category_created_at ON staff_logs(category, created_at)";
        String punishmentsUuidTypeActiveIndex = "CREATE INDEX IF NOT EXISTS idx_punishments_uuid_type_active ON punishments(uuid, type, active)";
        String punishmentsUuidTypeServerActiveIndex = "CREATE INDEX IF NOT EXISTS idx_punishments_uuid_type_server_active ON punishments(uuid, type, server_id, active)";
        String infractionsUuidTimestampIndex = "CREATE INDEX IF NOT EXISTS idx_infractions_uuid_timestamp ON infractions(uuid, timestamp)";

        // The order matters. CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so a
        // punishments table that lacks server_id gets the column from ensureColumnExists before
        // the index that names it is created. If any statement throws, the rest are skipped and
        // the error is logged once.
        try (Statement st = getConnection().createStatement()) {
            st.executeUpdate(punishmentsTable);
            st.executeUpdate(infractionsTable);
            ensureColumnExists(st, "punishments", "server_id", "VARCHAR(64) NOT NULL DEFAULT 'default-server'");
            ensureColumnExists(st, "infractions", "server_id", "VARCHAR(64) NOT NULL DEFAULT 'default-server'");
            st.executeUpdate(punishmentsUuidTypeActiveIndex);
            st.executeUpdate(punishmentsUuidTypeServerActiveIndex);
            st.executeUpdate(infractionsUuidTimestampIndex);
            st.executeUpdate(playerDataTable);
            st.executeUpdate(ipBansTable);
            st.executeUpdate(crossServerChatTable);
            st.executeUpdate(playerLocationsTable);
            st.executeUpdate(staffMembersTable);
            ensureColumnExists(st, "staff_members", "server_id", "VARCHAR(64) NOT NULL DEFAULT 'default-server'");
            st.executeUpdate(staffLogsTable);
            st.executeUpdate(playerDataIpIndex);
            st.executeUpdate(ipBansIpActiveIndex);
            st.executeUpdate(crossServerChatChannelIdIndex);
            st.executeUpdate(staffMembersLastSeenIndex);
            st.executeUpdate(staffLogsCreatedAtIndex);
            st.executeUpdate(staffLogsCommandCreatedAtIndex);
            st.executeUpdate(staffLogsCategoryCreatedAtIndex);
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to create tables/indexes: " + e.getMessage());
        }
    }

    /**
     * Adding a column that already exists raises an SQLException on both dialects, and it is
     * swallowed so the call can run on every start. Table and column names are joined into the SQL
     * directly, so only the fixed literals from createTables belong here.
     */
    private void ensureColumnExists(Statement st, String table, String column, String definition) {
        try {
            st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        } catch (SQLException ignored) {
            // Column likely already exists.
        }
    }

    private String currentServerId() {
        // Read from the config on each call rather than cached, so a reloaded config changes which
        // server's rows later queries see and write.
        return plugin.getConfig().getString("server-id", "default-server");
    }

    // ===== Bans =====

    public int addBan(UUID uuid, String playerName, String staffName, String reason, long expiresAt) {
        // Reads the server id once so the punishment row and the history row both carry the same
        // value.
        String serverId = currentServerId();
        // Deactivates any earlier active ban for this player on this server before inserting, so
        // one ban row at most is active from this path. This call logs its own failures, so the
        // history insert below runs either way.
        upsertActivePunishment(uuid, playerName, "BAN", reason, staffName, expiresAt, serverId);
        // Stores the absolute expiry as text, not a length: an expiresAt of 1700000000000 is
        // stored as "1700000000000", and a permanent -1 as "-1". Returns the new infraction id, or
        // -1.
        return addHistory(uuid, playerName, staffName, "BAN", reason, String.valueOf(expiresAt), serverId);
    }

    /** Removes active ban now (keeps history row). */
    public void removeBan(UUID uuid) {
        String serverId = currentServerId();
        // Deactivates every active ban row for this player on this server, not just the newest.
        deactivatePunishment(uuid, "BAN", serverId);
        // Rewrites the newest BAN history entry so its duration shows the moment of removal as the
        // end time.
        syncLatestHistoryDuration(uuid, "BAN", System.currentTimeMillis(), serverId);
    }

    public boolean isBanned(UUID uuid) {
        // Besides answering, this can write: an active ban found past its expiry is switched off
        // in isPunishmentActive.
        return isPunishmentActive(uuid, "BAN", currentServerId());
    }

    public BanData getBan(UUID uuid) {
        // Unlike isBanned, this does not compare expires_at with the clock, so a row that has run
        // out but has not yet been deactivated is still returned.
        PunishmentRow row = getActivePunishment(uuid, "BAN", currentServerId());
        if (row == null) return null;
        return new BanData(row.id, row.playerName, row.staff, row.reason, row.issuedAt, row.expiresAt, row.serverId);
    }

    public void extendBan(UUID uuid, long additionalTime) {
        // additionalTime is in milliseconds and is added to the stored expiry; permanent bans are
        // left unchanged by adjustPunishmentAndSyncHistory.
        adjustPunishmentAndSyncHistory(uuid, "BAN", additionalTime, currentServerId());
    }

    public void reduceBan(UUID uuid, long reduceTime) {
        // Negated so the shared adjust routine shortens the ban; if the new expiry falls at or
        // before now, the ban is ended instead.
        adjustPunishmentAndSyncHistory(uuid, "BAN", -reduceTime, currentServerId());
    }

    // ===== IP Management =====

    public void upsertPlayerIp(UUID uuid, String playerName, String ip) {
        String query;
        // Both branches insert or, on a clash with the uuid primary key, overwrite name, IP and
        // last-seen, each in its dialect's upsert syntax.
        if ("MYSQL".equals(databaseType)) {
            query = "INSERT INTO player_data (uuid, player_name, last_ip, last_seen) VALUES (?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE player_name = VALUES(player_name), last_ip = VALUES(last_ip), last_seen = VALUES(last_seen)";
        } else {
            query = "INSERT INTO player_data (uuid, player_name, last_ip, last_seen) VALUES (?, ?, ?, ?) " +
                    "ON CONFLICT(uuid) DO UPDATE SET player_name=excluded.player_name, last_ip=excluded.last_ip, last_seen=excluded.last_seen";
        }

        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, uuid.toString());
            // player_name is NOT NULL, so a missing name is stored as "Unknown" rather than
            // failing the insert.
            stmt.setString(2, playerName == null ? "Unknown" : playerName);
            stmt.setString(3, ip);
            stmt.setLong(4, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to upsert player ip: " + e.getMessage());
        }
    }

    public String getLastIp(UUID uuid) {
        String query = "SELECT last_ip FROM player_data WHERE uuid = ? LIMIT 1";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                // Returns null both when the player has no row and when the query fails; callers
                // cannot tell the two apart.
                if (rs.next()) return rs.getString("last_ip");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get last ip: " + e.getMessage());
        }
        return null;
    }

    public List<String> getAltsByIp(String ip, UUID exclude) {
        List<String> out = new ArrayList<>();
        // Matches only each player's last recorded IP, so accounts that have since joined from
        // another address are not listed. Newest sighting comes first.
        String query = "SELECT player_name, uuid FROM player_data WHERE last_ip = ? ORDER BY last_seen DESC";

        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, ip);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String uuidStr = rs.getString("uuid");
                    // Compares against the stored string form, which upsertPlayerIp wrote with
                    // UUID.toString, so equal UUIDs give equal strings. A null exclude keeps every
                    // match.
                    if (exclude != null && exclude.toString().equals(uuidStr)) continue;
                    out.add(rs.getString("player_name"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to fetch alts: " + e.getMessage());
        }
        return out;
    }

    // ===== IP Bans =====

    public void addIpBan(String ip, String reason, String staff) {
        // Deactivating and inserting in one transaction leaves one active row at most per IP. New
        // IP bans always get expires_at = -1, which is permanent.
        String deactivate = "UPDATE ip_bans SET active = 0 WHERE ip = ? AND active = 1";
        String insert = "INSERT INTO ip_bans (ip, reason, staff, issued_at, expires_at, active) VALUES (?, ?, ?, ?, -1, 1)";
        try {
            Connection conn = getConnection();
            // The connection is shared by every method, so the caller's auto-commit mode is saved
            // and restored in finally; otherwise later single statements would run with
            // auto-commit off and never be committed.
            boolean oldAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try (PreparedStatement d = conn.prepareStatement(deactivate);
                 PreparedStatement i = conn.prepareStatement(insert)) {
                d.setString(1, ip);
                d.executeUpdate();

                i.setString(1, ip);
                i.setString(2, reason == null ? "No reason provided" : reason);
                i.setString(3, staff == null ? "Console" : staff);
                i.setLong(4, System.currentTimeMillis());
                i.executeUpdate();

                conn.commit();
            } catch (SQLException e) {
                // Rolls back so an old ban is not left deactivated without the new row, then
                // rethrows so the outer catch logs the failure.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(oldAutoCommit);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to add ip ban: " + e.getMessage());
        }
    }

    public void removeIpBan(String ip) {
        // Clears every active row for the IP. No history row is written here; addIpUnbanHistory
        // does that separately.
        String query = "UPDATE ip_bans SET active = 0 WHERE ip = ? AND active = 1";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, ip);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to remove ip ban: " + e.getMessage());
        }
    }

    public boolean isIpBanned(String ip) {
        return getIpBan(ip) != null;
    }

    public IpBanData getIpBan(String ip) {
        // Newest active row first. expires_at is not compared with the clock, since addIpBan
        // writes only permanent rows.
        String query = "SELECT * FROM ip_bans WHERE ip = ? AND active = 1 ORDER BY issued_at DESC LIMIT 1";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, ip);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new IpBanData(rs.getString("ip"), rs.getString("staff"), rs.getString("reason"), rs.getLong("issued_at"), rs.getLong("expires_at"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get ip ban: " + e.getMessage());
        }
        return null;
    }

    /**
     * Read-only snapshot of one ip_bans row as returned by getIpBan.
     */
    public static class IpBanData {
        public final String ip;
        public final String staffName;
        public final String reason;
        public final long issuedAt;
        public final long expiresAt;

        public IpBanData(String ip, String staffName, String reason, long issuedAt, long expiresAt) {
            this.ip = ip;
            this.staffName = staffName;
            this.reason = reason;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
        }
    }

    // ===== Mutes =====

    public int addMute(UUID uuid, String playerName, String staffName, String reason, long expiresAt) {
        String serverId = currentServerId();
        // Same replace-then-log sequence as addBan, with type MUTE.
        upsertActivePunishment(uuid, playerName, "MUTE", reason, staffName, expiresAt, serverId);
        return addHistory(uuid, playerName, staffName, "MUTE", reason, String.valueOf(expiresAt), serverId);
    }

    public int addIpBanHistory(UUID targetUuid, String playerNameOrIp, String staffName, String reason) {
        UUID stored = targetUuid == null ? new UUID(0L, 0L) : targetUuid;
        // player_name is VARCHAR(16), so a blank or null name becomes "Unknown" and longer text is
        // cut to its first 16 characters: a 20-character value keeps characters 0 to 15.
        String safeName = (playerNameOrIp == null || playerNameOrIp.isBlank()) ? "Unknown" : playerNameOrIp;
        if (safeName.length() > 16) safeName = safeName.substring(0, 16);
        // Written only to infractions; the ip_bans row itself comes from addIpBan. Duration "-1"
        // matches the permanent expiry used there.
        return addHistory(stored, safeName, staffName, "IPBAN", reason, "-1", currentServerId());
    }

    public int addIpUnbanHistory(UUID targetUuid, String playerNameOrIp, String staffName) {
        UUID stored = targetUuid == null ? new UUID(0L, 0L) : targetUuid;
        String safeName = (playerNameOrIp == null || playerNameOrIp.isBlank()) ? "Unknown" : playerNameOrIp;
        if (safeName.length() > 16) safeName = safeName.substring(0, 16);
        // Mirrors addIpBanHistory with type IPUNBAN and a fixed reason, so history shows when the
        // IP ban was lifted.
        return addHistory(stored, safeName, staffName, "IPUNBAN", "Removed IP ban", "-1", currentServerId());
    }

    /** Removes active mute now (keeps history row). */
    public void removeMute(UUID uuid) {
        String serverId = currentServerId();
        // Deactivates every active mute row for this player on this server, then stamps the newest
        // MUTE history entry with the current time.
        deactivatePunishment(uuid, "MUTE", serverId);
        syncLatestHistoryDuration(uuid, "MUTE", System.currentTimeMillis(), serverId);
    }

    public boolean isMuted(UUID uuid) {
        // Same check-and-expire path as isBanned, with type MUTE.
        return isPunishmentActive(uuid, "MUTE", currentServerId());
    }

    public MuteData getMute(UUID uuid) {
        // No clock check here; a mute that has run out but was not yet deactivated is still
        // returned.
        PunishmentRow row = getActivePunishment(uuid, "MUTE", currentServerId());
        if (row == null) return null;
        return new MuteData(row.id, row.playerName, row.staff, row.reason, row.issuedAt, row.expiresAt, row.serverId);
    }

    public void extendMute(UUID uuid, long additionalTime) {
        adjustPunishmentAndSyncHistory(uuid, "MUTE", additionalTime, currentServerId());
    }

    public void reduceMute(UUID uuid, long reduceTime) {
        adjustPunishmentAndSyncHistory(uuid, "MUTE", -reduceTime, currentServerId());
    }

    // ===== Warns =====

    public int addWarn(UUID uuid, String playerName, String staffName, String reason, long expiresAt) {
        String serverId = currentServerId();
        // Uses a plain insert rather than the upsert, so warns stack: a player can hold several
        // active warns at once.
        insertActivePunishment(uuid, playerName, "WARN", reason, staffName, expiresAt, serverId);
        return addHistory(uuid, playerName, staffName, "WARN", reason, String.valueOf(expiresAt), serverId);
    }

    public void extendWarn(UUID uuid, long additionalTime) {
        adjustPunishmentAndSyncHistory(uuid, "WARN", additionalTime, currentServerId());
    }

    public void reduceWarn(UUID uuid, long reduceTime) {
        adjustPunishmentAndSyncHistory(uuid, "WARN", -reduceTime, currentServerId());
    }

    /** Removes active latest warn now (keeps history row). */
    public void removeWarn(UUID uuid) {
        String serverId = currentServerId();
        // Switches off only the newest active warn by issued_at; any older active warns stay in
        // force.
        deactivateLatestPunishment(uuid, "WARN", serverId);
        syncLatestHistoryDuration(uuid, "WARN", System.currentTimeMillis(), serverId);
    }

    public int removeWarnByReason(UUID uuid, String reason) {
        String serverId = currentServerId();
        // Matches the reason case-insensitively and deactivates every active warn with that
        // reason, returning how many rows changed. History durations are not touched.
        String query = "UPDATE punishments SET active = 0 WHERE uuid = ? AND type = 'WARN' AND server_id = ? AND active = 1 AND LOWER(reason) = LOWER(?)";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, serverId == null ? "default-server" : serverId);
            // Trimming lets "  spam " match a stored "spam"; a null reason becomes "" and matches
            // only warns with an empty reason.
            stmt.setString(3, reason == null ? "" : reason.trim());
            return stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to remove warning by reason: " + e.getMessage());
            return 0;
        }
    }

    public List<String> getActiveWarnReasons(UUID uuid) {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        String serverId = currentServerId();
        // Keeps permanent warns (expires_at <= 0) and those still in the future. Expired rows are
        // left out of the result but are not deactivated here. Newest first.
        String query = "SELECT reason FROM punishments WHERE uuid = ? AND type = 'WARN' AND server_id = ? AND active = 1 AND (expires_at <= 0 OR expires_at > ?) ORDER BY issued_at DESC";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, serverId == null ? "default-server" : serverId);
            stmt.setLong(3, now);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) out.add(rs.getString("reason"));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to fetch active warn reasons: " + e.getMessage());
        }
        return out;
    }

    public boolean isWarned(UUID uuid) {
        // Same check-and-expire path as isBanned, applied to the newest active warn.
        return isPunishmentActive(uuid, "WARN", currentServerId());
    }

    public WarnData getWarn(UUID uuid) {
        // Returns the newest active warn by issued_at, without a clock check.
        PunishmentRow row = getActivePunishment(uuid, "WARN", currentServerId());
        if (row == null) return null;
        return new WarnData(row.id, row.playerName, row.staff, row.reason, row.issuedAt, row.expiresAt, row.serverId);
    }

    // ===== Kick History =====

    public int addKick(UUID uuid, String playerName, String staffName, String reason) {
        // Kicks exist only in history; no punishments row is created, so there is nothing to
        // deactivate later.
        return addHistory(uuid, playerName, staffName, "KICK", reason, "-1", currentServerId());
    }

    // ===== History / Infraction Logs =====

    public int addHistory(UUID uuid, String playerName, String staffName, String type, String reason, String duration) {
        // Convenience overload that scopes the entry to the current server id.
        return addHistory(uuid, playerName, staffName, type, reason, duration, currentServerId());
    }

    public int addHistory(UUID uuid, String playerName, String staffName, String type, String reason, String duration, String serverId) {
        String query = "INSERT INTO infractions (uuid, player_name, type, reason, staff, timestamp, duration, server_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // RETURN_GENERATED_KEYS asks the driver for the new auto-increment id so it can be
        // returned to the caller.
        try (PreparedStatement stmt = getConnection().prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, playerName == null ? "Unknown" : playerName);
            stmt.setString(3, type);
            stmt.setString(4, reason == null ? "No reason provided" : reason);
            stmt.setString(5, staffName == null ? "Console" : staffName);
            // The entry timestamp is always the insert time; callers cannot backdate it.
            stmt.setLong(6, System.currentTimeMillis());
            stmt.setString(7, duration == null ? "-1" : duration);
            stmt.setString(8, serverId == null ? "default-server" : serverId);
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getInt(1);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to insert history: " + e.getMessage());
        }
        // -1 is returned when the insert fails or the driver supplies no key, so callers can treat
        // any negative id as "not recorded".
        return -1;
    }

    public List<HistoryEntry> getHistory(UUID uuid) {
        List<HistoryEntry> history = new ArrayList<>();
        // Not filtered by server id: a player's history from every server sharing the database is
        // returned, newest first.
        String query = "SELECT * FROM infractions WHERE uuid = ? ORDER BY timestamp DESC";

        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    history.add(new HistoryEntry(
                            rs.getInt("id"),
                            rs.getString("player_name"),
                            rs.getString("staff"),
                            rs.getString("type"),
                            rs.getString("reason"),
                            rs.getLong("timestamp"),
                            rs.getString("duration"),
                            rs.getString("server_id")
                    ));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to fetch history: " + e.getMessage());
        }
        return history;
    }

    public HistoryEntry getHistoryById(int id) {
        // Looks up across all servers by primary key; returns null when the id does not exist or
        // the query fails.
        String query = "SELECT * FROM infractions WHERE id = ? LIMIT 1";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new HistoryEntry(
                            rs.getInt("id"),
                            rs.getString("player_name"),
                            rs.getString("staff"),
                            rs.getString("type"),
                            rs.getString("reason"),
                            rs.getLong("timestamp"),
                            rs.getString("duration"),
                            rs.getString("server_id")
                    );
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to fetch history by id: " + e.getMessage());
        }
        return null;
    }

    public List<String> getActivePlayerNamesByType(String type) {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        String serverId = currentServerId();
        // Timed rows that have passed their expiry are switched off first, so the active flag in
        // the table is brought up to date for this type and server before the names are read.
        String cleanup = "UPDATE punishments SET active = 0 WHERE type = ? AND server_id = ? AND active = 1 AND expires_at > 0 AND expires_at <= ?";
        String query = "SELECT DISTINCT player_name FROM punishments WHERE type = ? AND server_id = ? AND active = 1 AND (expires_at <= 0 OR expires_at > ?) ORDER BY issued_at DESC";
        // Both statements use the one shared connection; the cleanup runs and finishes before the
        // select is executed.
        try (PreparedStatement c = getConnection().prepareStatement(cleanup);
             PreparedStatement ps = getConnection().prepareStatement(query)) {
            c.setString(1, type);
            c.setString(2, serverId);
            c.setLong(3, now);
            c.executeUpdate();

            ps.setString(1, type);
            ps.setString(2, serverId);
            ps.setLong(3, now);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(rs.getString("player_name"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to fetch active punishments: " + e.getMessage());
        }
        return out;
    }

    public List<ActivePunishmentData> getActivePunishments(String filter) {
        List<ActivePunishmentData> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        String serverId = currentServerId();
        String normalized = filter == null ? "ALL" : filter.toUpperCase(Locale.ROOT);
        // Matching is case-insensitive and accepts singular or plural forms: "mutes" becomes
        // "MUTES" and maps to MUTE. Null or any unrecognised text lists all three types.
        List<String> types = switch (normalized) {
            case "BAN", "BANS" -> List.of("BAN");
            case "MUTE", "MUTES" -> List.of("MUTE");
            case "WARN", "WARNS" -> List.of("WARN");
            default -> List.of("BAN", "MUTE", "WARN");
        };

        // Cleanup covers every type on this server, not just the ones the filter asked for.
        String cleanup = "UPDATE punishments SET active = 0 WHERE server_id = ? AND active = 1 AND expires_at > 0 AND expires_at <= ?";
        // The query returns every active type for this server, and the filter is applied in Java
        // below; rows of other types, such as a type outside BAN, MUTE and WARN, are skipped
        // there.
        String query = "SELECT * FROM punishments WHERE server_id = ? AND active = 1 AND (expires_at <= 0 OR expires_at > ?) ORDER BY issued_at DESC";
        try (PreparedStatement c = getConnection().prepareStatement(cleanup);
             PreparedStatement ps = getConnection().prepareStatement(query)) {
            c.setString(1, serverId);
            c.setLong(2, now);
            c.executeUpdate();

            ps.setString(1, serverId);
            ps.setLong(2, now);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String type = rs.getString("type");
                    if (!types.contains(type)) continue;
                    UUID uuid;
                    try {
                        // A uuid column that does not parse as a UUID makes that row be skipped
                        // rather than failing the whole list.
                        uuid = UUID.fromString(rs.getString("uuid"));
                    } catch (Exception ignored) {
                        continue;
                    }
                    out.add(new ActivePunishmentData(
                            rs.getInt("id"),
                            uuid,
                            rs.getString("player_name"),
                            type,
                            rs.getString("staff"),
                            rs.getString("reason"),
                            rs.getLong("issued_at"),
                            rs.getLong("expires_at"),
                            rs.getString("server_id")
                    ));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to fetch active punishment list: " + e.getMessage());
        }
        return out;
    }

    public void insertStaffActionLog(UUID staffUuid, String staffName, String command, String category, String details) {
        String query = "INSERT INTO staff_logs (staff_name, staff_uuid, command, category, details, server_id, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, staffName == null ? "Console" : staffName);
            stmt.setString(2, staffUuid == null ? null : staffUuid.toString());
            // Command and category are stored lower-case so getStaffActionLogs, which lower-cases
            // its filter, matches however the caller spelled them.
            stmt.setString(3, command == null ? "unknown" : command.toLowerCase(Locale.ROOT));
            stmt.setString(4, category == null ? "other" : category.toLowerCase(Locale.ROOT));
            stmt.setString(5, details == null ? "" : details);
            stmt.setString(6, currentServerId());
            stmt.setLong(7, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to insert staff action log: " + e.getMessage());
        }
    }

    public List<StaffActionLog> getStaffActionLogs(String filter, int limit) {
        List<StaffActionLog> out = new ArrayList<>();
        // Lower-casing the filter matches the stored category values; null or "all" in any case
        // lists every category.
        String normalized = filter == null ? "all" : filter.toLowerCase(Locale.ROOT);
        boolean all = normalized.equals("all");
        // The limit is always bound as a parameter; only the choice between the two fixed query
        // texts depends on the filter.
        String query = all
                ? "SELECT * FROM staff_logs ORDER BY created_at DESC LIMIT ?"
                : "SELECT * FROM staff_logs WHERE category = ? ORDER BY created_at DESC LIMIT ?";

        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            if (all) {
                // Clamps the limit to at least 1: a limit of 0 or -5 still returns one row at
                // most.
                stmt.setInt(1, Math.max(1, limit));
            } else {
                stmt.setString(1, normalized);
                stmt.setInt(2, Math.max(1, limit));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    UUID uuid = null;
                    try {
                        String raw = rs.getString("staff_uuid");
                        // Stays null for console entries (stored as NULL) and for stored text that
                        // is not a valid UUID, which is ignored rather than skipping the row.
                        if (raw != null && !raw.isBlank()) uuid = UUID.fromString(raw);
                    } catch (Exception ignored) {
                    }
                    out.add(new StaffActionLog(
                            rs.getInt("id"),
                            uuid,
                            rs.getString("staff_name"),
                            rs.getString("command"),
                            rs.getString("category"),
                            rs.getString("details"),
                            rs.getString("server_id"),
                            rs.getLong("created_at")
                    ));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to fetch staff action logs: " + e.getMessage());
        }
        return out;
    }

    public void insertStaffChatMessage(String channel, String senderName, String message, String serverId) {
        String query = "INSERT INTO cross_server_chat (channel, sender_name, message, server_id, created_at) VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            // The channel is upper-cased here and in both readers, so "staff" and "STAFF" refer to
            // the same queue; null means the STAFF channel.
            stmt.setString(1, channel == null ? "STAFF" : channel.toUpperCase(Locale.ROOT));
            stmt.setString(2, senderName == null ? "Unknown" : senderName);
            stmt.setString(3, message == null ? "" : message);
            stmt.setString(4, serverId == null ? "default-server" : serverId);
            stmt.setLong(5, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to insert cross-server chat message: " + e.getMessage());
        }
    }

    public List<CrossServerChatMessage> fetchStaffChatMessagesAfter(String channel, int afterId) {
        List<CrossServerChatMessage> out = new ArrayList<>();
        // Cursor-based polling: the caller passes the highest id it has seen and gets up to 200
        // newer messages in id order. With afterId 57 it receives ids 58 onward, and the last id
        // returned is the next cursor.
        String query = "SELECT id, sender_name, message, server_id FROM cross_server_chat WHERE channel = ? AND id > ? ORDER BY id ASC LIMIT 200";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, channel == null ? "STAFF" : channel.toUpperCase(Locale.ROOT));
            // A negative cursor is raised to 0 so it behaves like "from the start" rather than
            // passing a negative bound.
            stmt.setInt(2, Math.max(afterId, 0));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    out.add(new CrossServerChatMessage(
                            rs.getInt("id"),
                            rs.getString("sender_name"),
                            rs.getString("message"),
                            rs.getString("server_id")
                    ));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to fetch cross-server chat messages: " + e.getMessage());
        }
        return out;
    }

    public int getLatestCrossServerChatId(String channel) {
        // Gives the current end of the queue, so a reader can start from here and skip older
        // messages.
        String query = "SELECT id FROM cross_server_chat WHERE channel = ? ORDER BY id DESC LIMIT 1";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, channel == null ? "STAFF" : channel.toUpperCase(Locale.ROOT));
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return rs.getInt("id");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to fetch latest cross-server chat id: " + e.getMessage());
        }
        // 0 means an empty channel or a failed query; used as a cursor it makes the next fetch
        // start from the first message.
        return 0;
    }

    public void upsertLastLocation(UUID uuid, String playerName, String world, double x, double y, double z, float yaw, float pitch) {
        String query;
        // Both branches insert or, when the uuid already exists, overwrite every stored field,
        // each in its dialect's upsert syntax.
        if ("MYSQL".equals(databaseType)) {
            query = "INSERT INTO player_locations (uuid, player_name, world, x, y, z, yaw, pitch, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE player_name=VALUES(player_name), world=VALUES(world), x=VALUES(x), y=VALUES(y), z=VALUES(z), yaw=VALUES(yaw), pitch=VALUES(pitch), updated_at=VALUES(updated_at)";
        } else {
            query = "INSERT INTO player_locations (uuid, player_name, world, x, y, z, yaw, pitch, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                    "ON CONFLICT(uuid) DO UPDATE SET player_name=excluded.player_name, world=excluded.world, x=excluded.x, y=excluded.y, z=excluded.z, yaw=excluded.yaw, pitch=excluded.pitch, updated_at=excluded.updated_at";
        }
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, playerName == null ? "Unknown" : playerName);
            // world is not defaulted, and the column is NOT NULL, so a null world makes the insert
            // fail; the error is logged.
            stmt.setString(3, world);
            stmt.setDouble(4, x);
            stmt.setDouble(5, y);
            stmt.setDouble(6, z);
            stmt.setFloat(7, yaw);
            stmt.setFloat(8, pitch);
            stmt.setLong(9, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to upsert player location: " + e.getMessage());
        }
    }

    public LastLocation getLastLocation(UUID uuid) {
        // Returns null when no position has been saved for the player or when the query fails.
        String query = "SELECT world, x, y, z, yaw, pitch FROM player_locations WHERE uuid = ? LIMIT 1";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new LastLocation(
                            rs.getString("world"),
                            rs.getDouble("x"),
                            rs.getDouble("y"),
                            rs.getDouble("z"),
                            rs.getFloat("yaw"),
                            rs.getFloat("pitch")
                    );
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get last location: " + e.getMessage());
        }
        return null;
    }

    public void upsertStaffMember(UUID uuid, String playerName) {
        // A null uuid is ignored instead of raising a NullPointerException in uuid.toString below.
        if (uuid == null) return;
        String serverId = currentServerId();
        String query;
        if ("MYSQL".equals(databaseType)) {
            // On conflict the server id is overwritten too, so the row records the server where
            // the staff member was last recorded, not the first one.
            query = "INSERT INTO staff_members (uuid, player_name, server_id, last_seen) VALUES (?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE player_name=VALUES(player_name), server_id=VALUES(server_id), last_seen=VALUES(last_seen)";
        } else {
            query = "INSERT INTO staff_members (uuid, player_name, server_id, last_seen) VALUES (?, ?, ?, ?) " +
                    "ON CONFLICT(uuid) DO UPDATE SET player_name=excluded.player_name, server_id=excluded.server_id, last_seen=excluded.last_seen";
        }
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, playerName == null ? "Unknown" : playerName);
            stmt.setString(3, serverId == null ? "default-server" : serverId);
            stmt.setLong(4, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to upsert staff member: " + e.getMessage());
        }
    }

    public void removeStaffMember(UUID uuid) {
        // Deletes the row outright; there is no soft-delete flag for staff members.
        if (uuid == null) return;
        String query = "DELETE FROM staff_members WHERE uuid = ?";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, uuid.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to remove staff member: " + e.getMessage());
        }
    }

    public List<StaffMemberData> getStaffMembers() {
        List<StaffMemberData> out = new ArrayList<>();
        String query = "SELECT uuid, player_name, server_id, last_seen FROM staff_members ORDER BY last_seen DESC";
        // Newest activity first; rows whose uuid text does not parse are skipped so one bad row
        // does not empty the list.
        try (PreparedStatement stmt = getConnection().prepareStatement(query);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(rs.getString("uuid"));
                } catch (Exception ignored) {
                    continue;
                }
                out.add(new StaffMemberData(uuid, rs.getString("player_name"), rs.getString("server_id"), rs.getLong("last_seen")));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to fetch staff members: " + e.getMessage());
        }
        return out;
    }

    private void upsertActivePunishment(UUID uuid, String playerName, String type, String reason, String staff, long expiresAt, String serverId) {
        // Runs as one transaction with the caller's auto-commit mode saved and restored, as in
        // addIpBan. Any active row of the same type for this player and server is switched off
        // before the new row goes in.
        String deactivate = "UPDATE punishments SET active = 0 WHERE uuid = ? AND type = ? AND server_id = ? AND active = 1";
        String insert = "INSERT INTO punishments (uuid, player_name, type, server_id, reason, staff, issued_at, expires_at, active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)";
        try {
            Connection conn = getConnection();
            boolean oldAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try (PreparedStatement d = conn.prepareStatement(deactivate);
                 PreparedStatement i = conn.prepareStatement(insert)) {
                d.setString(1, uuid.toString());
                d.setString(2, type);
                d.setString(3, serverId == null ? "default-server" : serverId);
                d.executeUpdate();

                i.setString(1, uuid.toString());
                i.setString(2, playerName == null ? "Unknown" : playerName);
                i.setString(3, type);
                i.setString(4, serverId == null ? "default-server" : serverId);
                i.setString(5, reason == null ? "No reason provided" : reason);
                i.setString(6, staff == null ? "Console" : staff);
                i.setLong(7, System.currentTimeMillis());
                i.setLong(8, expiresAt);
                i.executeUpdate();

                conn.commit();
            } catch (SQLException e) {
                // Rolls back so the old punishment is not left deactivated without its
                // replacement, then rethrows to the outer catch, which logs.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(oldAutoCommit);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to upsert punishment: " + e.getMessage());
        }
    }

    private void insertActivePunishment(UUID uuid, String playerName, String type, String reason, String staff, long expiresAt, String serverId) {
        // Inserts without deactivating earlier rows, which is what lets several warns be active
        // together.
        String insert = "INSERT INTO punishments (uuid, player_name, type, server_id, reason, staff, issued_at, expires_at, active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)";
        try (PreparedStatement i = getConnection().prepareStatement(insert)) {
            i.setString(1, uuid.toString());
            i.setString(2, playerName == null ? "Unknown" : playerName);
            i.setString(3, type);
            i.setString(4, serverId == null ? "default-server" : serverId);
            i.setString(5, reason == null ? "No reason provided" : reason);
            i.setString(6, staff == null ? "Console" : staff);
            i.setLong(7, System.currentTimeMillis());
            i.setLong(8, expiresAt);
            i.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to insert punishment: " + e.getMessage());
        }
    }

    private void deactivatePunishment(UUID uuid, String type, String serverId) {
        // Affects every active row of this type for this player and server, so with stacked warns
        // it would clear all of them.
        String query = "UPDATE punishments SET active = 0 WHERE uuid = ? AND type = ? AND server_id = ? AND active = 1";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, type);
            stmt.setString(3, serverId == null ? "default-server" : serverId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to deactivate punishment: " + e.getMessage());
        }
    }

    private void deactivateLatestPunishment(UUID uuid, String type, String serverId) {
        // Resolves the newest active row by issued_at and deactivates it by id, leaving other
        // active rows of the same type untouched.
        PunishmentRow row = getActivePunishment(uuid, type, serverId);
        if (row == null) return;
        deactivateById(row.id);
    }

    /**
     * Public entry point that checks a given server's rows instead of this server's; expired rows
     * found there are deactivated as well.
     */
    public boolean isPunishmentActiveOnServer(UUID uuid, String type, String serverId) {
        return isPunishmentActive(uuid, type, serverId);
    }

    private boolean isPunishmentActive(UUID uuid, String type, String serverId) {
        PunishmentRow row = getActivePunishment(uuid, type, serverId);
        if (row == null) return false;
        // An expiry of zero or less is permanent: -1 counts as active forever, while 1700000000000
        // is active only while the current time in milliseconds is below it.
        if (row.expiresAt <= 0) return true;
        if (System.currentTimeMillis() < row.expiresAt) return true;

        // expired -> auto deactivate
        deactivateById(row.id);
        return false;
    }

    /**
     * Reads another server's active ban without comparing its expiry with the clock.
     */
    public BanData getBanOnServer(UUID uuid, String serverId) {
        PunishmentRow row = getActivePunishment(uuid, "BAN", serverId);
        if (row == null) return null;
        return new BanData(row.id, row.playerName, row.staff, row.reason, row.issuedAt, row.expiresAt, row.serverId);
    }

    /**
     * Reads another server's active mute without comparing its expiry with the clock.
     */
    public MuteData getMuteOnServer(UUID uuid, String serverId) {
        PunishmentRow row = getActivePunishment(uuid, "MUTE", serverId);
        if (row == null) return null;
        return new MuteData(row.id, row.playerName, row.staff, row.reason, row.issuedAt, row.expiresAt, row.serverId);
    }

    private PunishmentRow getActivePunishment(UUID uuid, String type, String serverId) {
        // Picks the single newest active row by issued_at. Expiry is not checked here; callers
        // decide whether a past expires_at still counts.
        String query = "SELECT * FROM punishments WHERE uuid = ? AND type = ? AND server_id = ? AND active = 1 ORDER BY issued_at DESC LIMIT 1";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, type);
            // A null server id falls back to the same default value the table columns use.
            stmt.setString(3, serverId == null ? "default-server" : serverId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new PunishmentRow(
                            rs.getInt("id"),
                            rs.getString("player_name"),
                            rs.getString("staff"),
                            rs.getString("reason"),
                            rs.getLong("issued_at"),
                            rs.getLong("expires_at"),
                            rs.getString("server_id")
                    );
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to fetch active punishment: " + e.getMessage());
        }
        return null;
    }

    /**
     * Moves a timed punishment's expiry by deltaMs, ending it if the new time is not in the
     * future, and mirrors the result in history. It has nothing to do when no active row exists or
     * the punishment is permanent.
     */
    private void adjustPunishmentAndSyncHistory(UUID uuid, String type, long deltaMs, String serverId) {
        PunishmentRow row = getActivePunishment(uuid, type, serverId);
        if (row == null) return;

        // Permanent stays permanent
        if (row.expiresAt <= 0) return;

        long now = System.currentTimeMillis();
        // Example: expiresAt 1000000 with deltaMs -400000 gives 600000. If now is 700000, that is
        // at or before now, so the row is deactivated and history records 700000 as the end.
        long newExpires = row.expiresAt + deltaMs;

        // If it would expire immediately, deactivate it
        if (newExpires <= now) {
            deactivateById(row.id);
            // History gets the current time rather than newExpires, because the punishment ends
            // now, not at the earlier computed time.
            syncLatestHistoryDuration(uuid, type, now, serverId);
            return;
        }

        // Update punishments row
        String query = "UPDATE punishments SET expires_at = ? WHERE id = ?";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setLong(1, newExpires);
            stmt.setInt(2, row.id);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to adjust punishment: " + e.getMessage());
            // Returns before the history sync so history is not changed when the punishment row
            // itself failed to update.
            return;
        }

        // Sync latest history entry duration
        syncLatestHistoryDuration(uuid, type, newExpires, serverId);
    }

    /**
     * Rewrites the duration text of the newest history entry with this type for the player and
     * server. The value is an absolute end time in milliseconds, not a length.
     */
    private void syncLatestHistoryDuration(UUID uuid, String type, long expiresAt, String serverId) {
        String select = "SELECT id FROM infractions WHERE uuid = ? AND type = ? AND server_id = ? ORDER BY timestamp DESC LIMIT 1";
        String update = "UPDATE infractions SET duration = ? WHERE id = ?";
        try (PreparedStatement s = getConnection().prepareStatement(select)) {
            s.setString(1, uuid.toString());
            s.setString(2, type);
            s.setString(3, serverId == null ? "default-server" : serverId);
            try (ResultSet rs = s.executeQuery()) {
                // With no matching history entry there is nothing to sync, and the method returns
                // quietly.
                if (!rs.next()) return;
                int id = rs.getInt("id");
                // The update runs on the same connection while the select's result set is still
                // open; only the id already read is used.
                try (PreparedStatement u = getConnection().prepareStatement(update)) {
                    u.setString(1, String.valueOf(expiresAt));
                    u.setInt(2, id);
                    u.executeUpdate();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to sync history duration: " + e.getMessage());
        }
    }

    private void deactivateById(int id) {
        // Deactivates by primary key, so it affects exactly the row chosen by the caller.
        String query = "UPDATE punishments SET active = 0 WHERE id = ?";
        try (PreparedStatement stmt = getConnection().prepareStatement(query)) {
            stmt.setInt(1, id);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to deactivate by id: " + e.getMessage());
        }
    }

    // ===== Data objects =====

    private static class PunishmentRow {
        /**
         * id is the punishments primary key that deactivateById and the expiry update use to
         * target this exact row.
         */
        final int id;
        final String playerName;
        final String staff;
        final String reason;
        final long issuedAt;
        /**
         * Epoch milliseconds; zero or less marks a permanent punishment.
         */
        final long expiresAt;
        final String serverId;

        private PunishmentRow(int id, String playerName, String staff, String reason, long issuedAt, long expiresAt, String serverId) {
            this.id = id;
            this.playerName = playerName;
            this.staff = staff;
            this.reason = reason;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.serverId = serverId;
        }
    }

    /**
     * Public, read-only view of an active ban row; expiresAt follows the same rule of zero or less
     * meaning permanent.
     */
    public static class BanData {
        public final int id;
        public final String playerName;
        public final String staffName;
        public final String reason;
        public final long issuedAt;
        public final long expiresAt;
        public final String serverId;

        public BanData(int id, String playerName, String staffName, String reason, long issuedAt, long expiresAt, String serverId) {
            this.id = id;
            this.playerName = playerName;
            this.staffName = staffName;
            this.reason = reason;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.serverId = serverId;
        }
    }

    /**
     * Public, read-only view of an active mute row, built from the same fields as BanData.
     */
    public static class MuteData {
        public final int id;
        public final String playerName;
        public final String staffName;
        public final String reason;
        public final long issuedAt;
        public final long expiresAt;
        public final String serverId;

        public MuteData(int id, String playerName, String staffName, String reason, long issuedAt, long expiresAt, String serverId) {
            this.id = id;
            this.playerName = playerName;
            this.staffName = staffName;
            this.reason = reason;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.serverId = serverId;
        }
    }

    /**
     * Public, read-only view of the newest active warn row; other active warns for the player are
     * not included.
     */
    public static class WarnData {
        public final int id;
        public final String playerName;
        public final String staffName;
        public final String reason;
        public final long issuedAt;
        public final long expiresAt;
        public final String serverId;

        public WarnData(int id, String playerName, String staffName, String reason, long issuedAt, long expiresAt, String serverId) {
            this.id = id;
            this.playerName = playerName;
            this.staffName = staffName;
            this.reason = reason;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.serverId = serverId;
        }
    }

    /**
     * One row of getActivePunishments; unlike the single-type views it carries the player's uuid
     * and the punishment type.
     */
    public static class ActivePunishmentData {
        public final int id;
        public final UUID uuid;
        public final String playerName;
        public final String type;
        public final String staffName;
        public final String reason;
        public final long issuedAt;
        public final long expiresAt;
        public final String serverId;

        public ActivePunishmentData(int id, UUID uuid, String playerName, String type, String staffName, String reason, long issuedAt, long expiresAt, String serverId) {
            this.id = id;
            this.uuid = uuid;
            this.playerName = playerName;
            this.type = type;
            this.staffName = staffName;
            this.reason = reason;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.serverId = serverId;
        }
    }

    /**
     * One staff_logs row; staffUuid is null for console actions or when the stored text was not a
     * valid UUID.
     */
    public static class StaffActionLog {
        public final int id;
        public final UUID staffUuid;
        public final String staffName;
        public final String command;
        public final String category;
        public final String details;
        public final String serverId;
        public final long createdAt;

        public StaffActionLog(int id, UUID staffUuid, String staffName, String command, String category, String details, String serverId, long createdAt) {
            this.id = id;
            this.staffUuid = staffUuid;
            this.staffName = staffName;
            this.command = command;
            this.category = category;
            this.details = details;
            this.serverId = serverId;
            this.createdAt = createdAt;
        }
    }

    /**
     * One infractions row. duration is the stored text: an absolute end time in milliseconds, or
     * "-1".
     */
    public static class HistoryEntry {
        public final int id;
        public final String playerName;
        public final String staffName;
        public final String type;
        public final String reason;
        public final long timestamp;
        public final String duration;
        public final String serverId;

        public HistoryEntry(int id, String playerName, String staffName, String type, String reason, long timestamp, String duration, String serverId) {
            this.id = id;
            this.playerName = playerName;
            this.staffName = staffName;
            this.type = type;
            this.reason = reason;
            this.timestamp = timestamp;
            this.duration = duration;
            this.serverId = serverId;
        }
    }

    /**
     * One queued chat message; id is what readers pass back as afterId to continue polling.
     */
    public static class CrossServerChatMessage {
        public final int id;
        public final String senderName;
        public final String message;
        public final String serverId;

        public CrossServerChatMessage(int id, String senderName, String message, String serverId) {
            this.id = id;
            this.senderName = senderName;
            this.message = message;
            this.serverId = serverId;
        }
    }

    /**
     * Last saved position of a player, with world as its stored name.
     */
    public static class LastLocation {
        public final String world;
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;
        public final float pitch;

        public LastLocation(String world, double x, double y, double z, float yaw, float pitch) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    /**
     * One staff_members row: the server where the member was last recorded and when, in epoch
     * milliseconds.
     */
    public static class StaffMemberData {
        public final UUID uuid;
        public final String playerName;
        public final String serverId;
        public final long lastSeen;

        public StaffMemberData(UUID uuid, String playerName, String serverId, long lastSeen) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.serverId = serverId;
            this.lastSeen = lastSeen;
        }
    }
}
