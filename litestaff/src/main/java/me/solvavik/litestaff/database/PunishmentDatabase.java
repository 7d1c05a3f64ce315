/*
 * Stores a moderation plugin's data over JDBC, in SQLite by default or in MySQL when the config
 * enables it, through one shared Connection that getConnection reopens on demand. Bans, mutes and
 * warns are written twice. Rows in punishments carry the live active state and are scoped by the
 * configured server id. Rows in infractions form the history, and their duration text is rewritten
 * when a punishment ends or its expiry moves. IP bans keep their live state in ip_bans and their
 * history through separate record methods. Expiry is lazy: several reads first flip timed-out rows
 * inactive. Staff logs, cross-server chat, last locations and a staff roster use the same
 * connection.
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

public class PunishmentDatabase {

    /**
     * Supplies the config, the data folder and the logger. Nearly every method here catches
     * SQLException and reports it through this logger instead of throwing, so callers see failures
     * only as null, -1, 0, false or empty results.
     */
    private final Litestaff plugin;
    /**
     * The single connection every query goes through. It is null until the first successful
     * connect and is replaced on reconnect. Because it is shared, the autocommit switch made by
     * addIpBan and upsertPunishment holds for the whole connection until their finally blocks
     * restore it.
     */
    private Connection connection;
    /**
     * Read once at construction. It picks the JDBC URL, the id column type in createTables and the
     * upsert syntax in the upsert methods, so changing the config afterwards does not switch
     * dialect for this instance.
     */
    private final boolean mysqlEnabled;

    public PunishmentDatabase(Litestaff plugin) {
        this.plugin = plugin;
        this.mysqlEnabled = plugin.getConfig().getBoolean("database.enabled", false);
    }

    /**
     * The early return means repeated calls neither reopen the connection nor rerun the schema
     * step. Failures are logged, not thrown, so getConnection hands back whatever the field then
     * holds.
     */
    public synchronized void connect() {
        try {
            if (isConnected()) {
                return;
            }

            if (mysqlEnabled) {
                connectMysql();
            } else {
                connectSqlite();
            }

            // createTables calls getConnection, which now sees an open connection and does not
            // recurse back into connect. The synchronized monitor is reentrant, so this nested
            // call does not block.
            createTables();
            plugin.getLogger().info("Database connected (" + (mysqlEnabled ? "MYSQL" : "SQLITE") + ").");
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to connect database: " + ex.getMessage());
        }
    }

    /**
     * The field is left pointing at the closed connection. isConnected then reports false, so the
     * next getConnection reconnects and runs createTables again.
     */
    public synchronized void disconnect() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.getLogger().info("Database disconnected.");
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to disconnect database: " + ex.getMessage());
        }
    }

    public synchronized boolean isConnected() {
        try {
            // An exception from isClosed is treated as not connected, which makes getConnection
            // try a fresh connect.
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Every query method obtains its connection here, so a closed or never-opened connection is
     * reopened lazily on first use, including the schema step in connect.
     */
    public synchronized Connection getConnection() throws SQLException {
        if (!isConnected()) {
            connect();
        }
        return connection;
    }

    /**
     * The database is the file data.db inside the plugin's data folder. When the folder cannot be
     * created, only a warning is logged and the driver call below still runs.
     */
    private void connectSqlite() throws SQLException {
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder.");
        }
        File databaseFile = new File(dataFolder, "data.db");
        connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
    }

    private void connectMysql() throws SQLException {
        // Each database.mysql.* key has its own fallback. With an empty config the URL targets
        // localhost:3306 and the litestaff database.
        String host = plugin.getConfig().getString("database.mysql.host", "localhost");
        int port = plugin.getConfig().getInt("database.mysql.port", 3306);
        String database = plugin.getConfig().getString("database.mysql.database", "litestaff");
        String username = plugin.getConfig().getString("database.mysql.username", "root");
        String password = plugin.getConfig().getString("database.mysql.password", "password");

        String url = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?autoReconnect=true&useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC";
        connection = DriverManager.getConnection(url, username, password);
    }

    /**
     * Every statement here can be repeated: tables and indexes use IF NOT EXISTS, and addColumn
     * discards its error. That lets it run on each fresh connection. All statements share one
     * Statement inside one try, so the first one that fails stops the rest, and that failure is
     * logged once.
     */
    private void createTables() {
        // Both forms yield database-generated ids, which insertInfraction reads back through
        // getGeneratedKeys.
        String idType = mysqlEnabled ? "INT AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT";

        // Live punishment state. Across this class, expires_at at or below zero means permanent,
        // and active is stored as 1 or 0.
        String punishments = "CREATE TABLE IF NOT EXISTS punishments ("
                + "id " + idType + ", "
                + "uuid VARCHAR(36) NOT NULL, "
                + "player_name VARCHAR(16) NOT NULL, "
                + "type VARCHAR(20) NOT NULL, "
                + "server_id VARCHAR(64) NOT NULL DEFAULT 'default-server', "
                + "reason TEXT NOT NULL, "
                + "staff VARCHAR(16) NOT NULL, "
                + "issued_at BIGINT NOT NULL, "
                + "expires_at BIGINT NOT NULL, "
                + "active BOOLEAN NOT NULL DEFAULT 1)";

        // History table. duration is free text; this class writes an end time in milliseconds, or
        // "-1", as text.
        String infractions = "CREATE TABLE IF NOT EXISTS infractions ("
                + "id " + idType + ", "
                + "uuid VARCHAR(36) NOT NULL, "
                + "player_name VARCHAR(16) NOT NULL, "
                + "type VARCHAR(20) NOT NULL, "
                + "server_id VARCHAR(64) NOT NULL DEFAULT 'default-server', "
                + "reason TEXT NOT NULL, "
                + "staff VARCHAR(16) NOT NULL, "
                + "timestamp BIGINT NOT NULL, "
                + "duration VARCHAR(50))";

        // One row per uuid, overwritten on each login update. last_ip is sized to 45 characters,
        // enough for the longest textual IPv6 form.
        String playerData = "CREATE TABLE IF NOT EXISTS player_data ("
                + "uuid VARCHAR(36) PRIMARY KEY, "
                + "player_name VARCHAR(16) NOT NULL, "
                + "last_ip VARCHAR(45) NOT NULL, "
                + "last_seen BIGINT NOT NULL)";

        String ipBans = "CREATE TABLE IF NOT EXISTS ip_bans ("
                + "id " + idType + ", "
            + "ip VARCHAR(45) NOT NULL, "
            + "reason TEXT NOT NULL, "
                + "staff VARCHAR(16) NOT NULL, "
            + "issued_at BIGINT NOT NULL, "
            + "expires_at BIGINT NOT NULL, "
            + "active BOOLEAN NOT NULL DEFAULT 1)";

        // Ids only grow, so readers poll each channel by remembering the last id they saw.
        String crossServerChat = "CREATE TABLE IF NOT EXISTS cross_server_chat ("
            + "id " + idType + ", "
            + "channel VARCHAR(16) NOT NULL, "
            + "sender_name VARCHAR(16) NOT NULL, "
            + "message TEXT NOT NULL, "
            + "server_id VARCHAR(64) NOT NULL, "
            + "created_at BIGINT NOT NULL)";

        String playerLocations = "CREATE TABLE IF NOT EXISTS player_locations ("
            + "uuid VARCHAR(36) PRIMARY KEY, "
            + "player_name VARCHAR(16) NOT NULL, "
            + "world VARCHAR(64) NOT NULL, "
            + "x DOUBLE NOT NULL, "
            + "y DOUBLE NOT NULL, "
            + "z DOUBLE NOT NULL, "
            + "yaw FLOAT NOT NULL, "
            + "pitch FLOAT NOT NULL, "
            + "updated_at BIGINT NOT NULL)";

        // One row per staff uuid. server_id records the server of the latest upsert.
        String staffMembers = "CREATE TABLE IF NOT EXISTS staff_members ("
            + "uuid VARCHAR(36) PRIMARY KEY, "
            + "player_name VARCHAR(16) NOT NULL, "
            + "server_id VARCHAR(64) NOT NULL DEFAULT 'default-server', "
            + "last_seen BIGINT NOT NULL)";

        // staff_uuid is the one nullable identity column, because logStaffAction stores SQL NULL
        // when no uuid is given.
        String staffLogs = "CREATE TABLE IF NOT EXISTS staff_logs ("
            + "id " + idType + ", "
            + "staff_name VARCHAR(16) NOT NULL, "
            + "staff_uuid VARCHAR(36), "
            + "command VARCHAR(32) NOT NULL, "
            + "category VARCHAR(32) NOT NULL, "
            + "details TEXT NOT NULL, "
            + "server_id VARCHAR(64) NOT NULL, "
            + "created_at BIGINT NOT NULL)";

        // Each index matches a WHERE clause used below. For example, idx_ip_bans_ip_active serves
        // getIpBan's lookup by ip and active, and idx_cross_server_chat_channel_id serves the
        // per-channel polling by id.
        String idxPlayerDataIp = "CREATE INDEX IF NOT EXISTS idx_player_data_ip ON player_data(last_ip)";
        String idxIpBansIpActive = "CREATE INDEX IF NOT EXISTS idx_ip_bans_ip_active ON ip_bans(ip, active)";
        String idxCrossServerChatChannelId = "CREATE INDEX IF NOT EXISTS idx_cross_server_chat_channel_id ON cross_server_chat(channel, id)";
        String idxStaffMembersLastSeen = "CREATE INDEX IF NOT EXISTS idx_staff_members_last_seen ON staff_members(last_seen)";
        String idxStaffLogsCreatedAt = "CREATE INDEX IF NOT EXISTS idx_staff_logs_created_at ON staff_logs(created_at)";
        String idxStaffLogsCommandCreatedAt = "CREATE INDEX IF NOT EXISTS idx_staff_logs_command_created_at ON staff_logs(command, created_at)";
        String idxStaffLogsCategoryCreatedAt = "CREATE INDEX IF NOT EXISTS idx_staff_logs_category_created_at ON staff_logs(category, created_at)";
        String idxPunishmentsUuidTypeActive = "CREATE INDEX IF NOT EXISTS idx_punishments_uuid_type_active ON punishments(uuid, type, active)";
        String idxPunishmentsUuidTypeServerActive = "CREATE INDEX IF NOT EXISTS idx_punishments_uuid_type_server_active ON punishments(uuid, type, server_id, active)";
        String idxInfractionsUuidTimestamp = "CREATE INDEX IF NOT EXISTS idx_infractions_uuid_timestamp ON infractions(uuid, timestamp)";

        try (Statement statement = getConnection().createStatement()) {
            statement.executeUpdate(punishments);
            statement.executeUpdate(infractions);
            // The server_id columns are added before the indexes on the next lines because
            // idx_punishments_uuid_type_server_active names server_id. If that column were absent,
            // that CREATE INDEX would fail and the shared try would skip every statement after it.
            addColumn(statement, "punishments", "server_id", "VARCHAR(64) NOT NULL DEFAULT 'default-server'");
            addColumn(statement, "infractions", "server_id", "VARCHAR(64) NOT NULL DEFAULT 'default-server'");
            statement.executeUpdate(idxPunishmentsUuidTypeActive);
            statement.executeUpdate(idxPunishmentsUuidTypeServerActive);
            statement.executeUpdate(idxInfractionsUuidTimestamp);
            statement.executeUpdate(playerData);
            statement.executeUpdate(ipBans);
            statement.executeUpdate(crossServerChat);
            statement.executeUpdate(playerLocations);
            statement.executeUpdate(staffMembers);
            addColumn(statement, "staff_members", "server_id", "VARCHAR(64) NOT NULL DEFAULT 'default-server'");
            statement.executeUpdate(staffLogs);
            statement.executeUpdate(idxPlayerDataIp);
            statement.executeUpdate(idxIpBansIpActive);
            statement.executeUpdate(idxCrossServerChatChannelId);
            statement.executeUpdate(idxStaffMembersLastSeen);
            statement.executeUpdate(idxStaffLogsCreatedAt);
            statement.executeUpdate(idxStaffLogsCommandCreatedAt);
            statement.executeUpdate(idxStaffLogsCategoryCreatedAt);
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to create tables/indexes: " + ex.getMessage());
        }
    }

    /**
     * ALTER TABLE ADD COLUMN fails when the column already exists. The exception is discarded so
     * this step can run on every connect. Any other kind of failure is discarded the same way.
     */
    private void addColumn(Statement statement, String table, String column, String definition) {
        try {
            statement.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        } catch (SQLException ignored) {
        }
    }

    /**
     * Read from the config on every call, so a reloaded config takes effect on the next query.
     * Methods that take a server id substitute the same "default-server" for null, so rows match
     * either way.
     */
    private String getServerId() {
        return plugin.getConfig().getString("server-id", "default-server");
    }

    /**
     * Substituted wherever a reason arrives null or blank, both in punishments and in history
     * rows.
     */
    private String getDefaultReason() {
        return plugin.getConfig().getString("punishments.default-reason", "No reason provided");
    }

    /**
     * Writes the live ban first: upsertPunishment retires any active ban for this uuid on this
     * server. Then a history row is added. The return value is the history id, or -1 if that
     * insert failed. A failure of the live write is only logged, so a positive id does not prove
     * the ban row exists. The duration text is expiresAt as written: -1 becomes "-1", and 90000
     * becomes "90000".
     */
    public int addBan(UUID uuid, String playerName, String staff, String reason, long expiresAt) {
        String serverId = getServerId();
        upsertPunishment(uuid, playerName, "BAN", reason, staff, expiresAt, serverId);
        return insertInfraction(uuid, playerName, staff, "BAN", reason, String.valueOf(expiresAt), serverId);
    }

    /**
     * Retires every active ban for this uuid on this server, then overwrites the newest BAN
     * history row's duration with the current time. Example: a ban due to end at 90000, lifted at
     * 50000, leaves the history reading "50000".
     */
    public void unbanPlayer(UUID uuid) {
        String serverId = getServerId();
        deactivatePunishment(uuid, "BAN", serverId);
        syncHistoryDuration(uuid, "BAN", System.currentTimeMillis(), serverId);
    }

    /**
     * Goes through isActivePunishment, so this check can also write, flipping timed-out bans
     * inactive.
     */
    public boolean isBanned(UUID uuid) {
        return isActivePunishment(uuid, "BAN", getServerId());
    }

    /**
     * findActivePunishment does not look at expires_at, so this returns the newest active ban row
     * even after its time has passed, unless an isBanned call has already flipped it.
     */
    public Ban getBan(UUID uuid) {
        ActivePunishment active = findActivePunishment(uuid, "BAN", getServerId());
        if (active == null) {
            return null;
        }
        return new Ban(active.id, active.playerName, active.staff, active.reason, active.issuedAt, active.expiresAt, active.serverId);
    }

    /**
     * The duration is added to the current expiry in milliseconds. Permanent bans are left
     * unchanged inside adjustExpiry.
     */
    public void extendBan(UUID uuid, long duration) {
        adjustExpiry(uuid, "BAN", duration, getServerId());
    }

    /**
     * The duration is negated, so adjustExpiry shortens the ban. If the result falls at or before
     * now, the ban is ended.
     */
    public void reduceBan(UUID uuid, long duration) {
        adjustExpiry(uuid, "BAN", -duration, getServerId());
    }

    /**
     * Keeps one row per uuid: the dialect-specific upsert overwrites name, ip and last_seen on
     * every call. A null name becomes "Unknown". A null ip is not defaulted, so it breaks the NOT
     * NULL rule on last_ip and the failure is logged.
     */
    public void upsertPlayerIp(UUID uuid, String playerName, String ip) {
        String sql;
        if (mysqlEnabled) {
            sql = "INSERT INTO player_data (uuid, player_name, last_ip, last_seen) VALUES (?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE player_name = VALUES(player_name), last_ip = VALUES(last_ip), last_seen = VALUES(last_seen)";
        } else {
            sql = "INSERT INTO player_data (uuid, player_name, last_ip, last_seen) VALUES (?, ?, ?, ?) "
                    + "ON CONFLICT(uuid) DO UPDATE SET player_name=excluded.player_name, last_ip=excluded.last_ip, last_seen=excluded.last_seen";
        }

        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, playerName == null ? "Unknown" : playerName);
            statement.setString(3, ip);
            statement.setLong(4, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to upsert player ip: " + ex.getMessage());
        }
    }

    /**
     * Returns null both when the uuid has no row and when the query fails.
     */
    public String getLastIp(UUID uuid) {
        String sql = "SELECT last_ip FROM player_data WHERE uuid = ? LIMIT 1";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("last_ip");
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to get last ip: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Lists every name whose stored last_ip equals this ip exactly, most recently seen first. Only
     * each player's latest ip is kept, so a player who has since connected from another address no
     * longer matches. A null excludeUuid keeps every row; otherwise the one uuid is skipped by
     * string comparison.
     */
    public List<String> getAlts(String ip, UUID excludeUuid) {
        List<String> names = new ArrayList<>();
        String sql = "SELECT player_name, uuid FROM player_data WHERE last_ip = ? ORDER BY last_seen DESC";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, ip);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    String uuidValue = rs.getString("uuid");
                    if (excludeUuid != null && excludeUuid.toString().equals(uuidValue)) {
                        continue;
                    }
                    names.add(rs.getString("player_name"));
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to fetch alts: " + ex.getMessage());
        }
        return names;
    }

    /**
     * -1 marks the ban as permanent, which the expires_at <= 0 checks below rely on.
     */
    public void banIp(String ip, String reason, String staff) {
        addIpBan(ip, reason, staff, -1L);
    }

    /**
     * Runs as one transaction: any active ban on the ip is retired, then the new row is inserted,
     * so the ip has a single active row after commit. On failure the transaction is rolled back
     * and the exception rethrown to the outer catch, which logs it. The finally restores the
     * caller's autocommit mode on the shared connection. No history row is written here;
     * addIpBanRecord does that separately.
     */
    public void addIpBan(String ip, String reason, String staff, long expiresAt) {
        String deactivate = "UPDATE ip_bans SET active = 0 WHERE ip = ? AND active = 1";
        String insert = "INSERT INTO ip_bans (ip, reason, staff, issued_at, expires_at, active) VALUES (?, ?, ?, ?, ?, 1)";

        try {
            Connection connection = getConnection();
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);

            try (PreparedStatement deactivateStatement = connection.prepareStatement(deactivate);
                 PreparedStatement insertStatement = connection.prepareStatement(insert)) {
                deactivateStatement.setString(1, ip);
                deactivateStatement.executeUpdate();

                insertStatement.setString(1, ip);
                insertStatement.setString(2, reason == null || reason.isBlank() ? getDefaultReason() : reason);
                insertStatement.setString(3, staff == null ? "Console" : staff);
                insertStatement.setLong(4, System.currentTimeMillis());
                insertStatement.setLong(5, expiresAt);
                insertStatement.executeUpdate();

                connection.commit();
            } catch (SQLException ex) {
                connection.rollback();
                throw ex;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to add ip ban: " + ex.getMessage());
        }
    }

    /**
     * Retires every active ban on the ip, then stamps the newest matching IPBAN history row with
     * the current time. The history step runs even when no row was active, and is skipped only if
     * the UPDATE throws.
     */
    public void unbanIp(String ip) {
        String sql = "UPDATE ip_bans SET active = 0 WHERE ip = ? AND active = 1";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, ip);
            statement.executeUpdate();
            syncIpBanHistoryDuration(ip, System.currentTimeMillis());
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to remove ip ban: " + ex.getMessage());
        }
    }

    /**
     * Delegates to getIpBan, so this check also runs the expired-ban cleanup write.
     */
    public boolean isIpBanned(String ip) {
        return getIpBan(ip) != null;
    }

    public IpBan getIpBan(String ip) {
        // Cleaning first lets the query below rely on active = 1 alone, without its own expiry
        // test.
        cleanExpiredIpBans();
        // Picks the newest active row by issued_at. addIpBan normally leaves just one active row
        // per ip.
        String sql = "SELECT * FROM ip_bans WHERE ip = ? AND active = 1 ORDER BY issued_at DESC LIMIT 1";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, ip);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return new IpBan(
                            rs.getString("ip"),
                            rs.getString("staff"),
                            rs.getString("reason"),
                            rs.getLong("issued_at"),
                            rs.getLong("expires_at")
                    );
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to get ip ban: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Returns active IP bans for all ips, newest first. Expiry is handled twice: by the cleanup
     * write and again by the time filter in the query.
     */
    public List<IpBan> getActiveIpBans() {
        cleanExpiredIpBans();
        List<IpBan> result = new ArrayList<>();
        String sql = "SELECT * FROM ip_bans WHERE active = 1 AND (expires_at <= 0 OR expires_at > ?) ORDER BY issued_at DESC";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setLong(1, System.currentTimeMillis());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    result.add(new IpBan(
                            rs.getString("ip"),
                            rs.getString("staff"),
                            rs.getString("reason"),
                            rs.getLong("issued_at"),
                            rs.getLong("expires_at")
                    ));
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to fetch active ip bans: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Snapshot of one active ip_bans row. It carries no id or active flag, because only active
     * rows are turned into this type. expiresAt at or below zero means permanent.
     */
    public static class IpBan {
        public final String ip;
        public final String staff;
        public final String reason;
        public final long issuedAt;
        public final long expiresAt;

        public IpBan(String ip, String staff, String reason, long issuedAt, long expiresAt) {
            this.ip = ip;
            this.staff = staff;
            this.reason = reason;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Same two-step write as addBan, for mutes: any active mute on this server is replaced, then a
     * history row is added, and the history id or -1 is returned.
     */
    public int addMute(UUID uuid, String playerName, String staff, String reason, long expiresAt) {
        String serverId = getServerId();
        upsertPunishment(uuid, playerName, "MUTE", reason, staff, expiresAt, serverId);
        return insertInfraction(uuid, playerName, staff, "MUTE", reason, String.valueOf(expiresAt), serverId);
    }

    /**
     * Writes only a history row with a permanent expiry of -1. Live IP-ban state in ip_bans is not
     * touched.
     */
    public int addPermanentIpBanRecord(UUID uuid, String playerName, String staff, String reason) {
        return addIpBanRecord(uuid, playerName, staff, reason, -1L);
    }

    /**
     * Adds an IPBAN history row and leaves ip_bans alone. A null uuid is replaced so that
     * uuid.toString in insertInfraction cannot fail. The name is defaulted and cut to 16
     * characters to fit player_name: a 20-character target keeps its first 16. getIpBanHistory and
     * syncIpBanHistoryDuration apply the same cut to an ip, so they can find these rows.
     */
    public int addIpBanRecord(UUID uuid, String playerName, String staff, String reason, long expiresAt) {
        UUID safeUuid = uuid == null ? new UUID(0L, 0L) : uuid;
        String safeName = playerName == null || playerName.isBlank() ? "Unknown" : playerName;
        if (safeName.length() > 16) {
            safeName = safeName.substring(0, 16);
        }
        return insertInfraction(
                safeUuid,
                safeName,
                staff,
                "IPBAN",
                reason == null || reason.isBlank() ? getDefaultReason() : reason,
                String.valueOf(expiresAt),
                getServerId()
        );
    }

    /**
     * Records the lifting of an IP ban as its own IPUNBAN history row, with a fixed reason and
     * duration "-1". It changes neither ip_bans nor the earlier IPBAN row's duration. unbanIp does
     * the latter.
     */
    public int removeIpBanRecord(UUID uuid, String playerName, String staff) {
        UUID safeUuid = uuid == null ? new UUID(0L, 0L) : uuid;
        String safeName = playerName == null || playerName.isBlank() ? "Unknown" : playerName;
        if (safeName.length() > 16) {
            safeName = safeName.substring(0, 16);
        }
        return insertInfraction(safeUuid, safeName, staff, "IPUNBAN", "Removed IP ban", "-1", getServerId());
    }

    /**
     * removeActivePunishment retires only the newest active warn for this server; older active
     * warns stay active. Then the newest WARN history row's duration is set to the current time.
     */
    public void clearWarns(UUID uuid) {
        String serverId = getServerId();
        removeActivePunishment(uuid, "WARN", serverId);
        syncHistoryDuration(uuid, "WARN", System.currentTimeMillis(), serverId);
    }

    /**
     * Mirrors unbanPlayer for mutes: every active mute on this server is retired, and the newest
     * MUTE history row gets the current time as its end.
     */
    public void unmute(UUID uuid) {
        String serverId = getServerId();
        deactivatePunishment(uuid, "MUTE", serverId);
        syncHistoryDuration(uuid, "MUTE", System.currentTimeMillis(), serverId);
    }

    /**
     * Goes through isActivePunishment, so a timed-out mute is flipped inactive here and the next
     * active one, if any, is checked.
     */
    public boolean isMuted(UUID uuid) {
        return isActivePunishment(uuid, "MUTE", getServerId());
    }

    /**
     * Like getBan, this reads the newest active row without testing expires_at.
     */
    public Mute getMute(UUID uuid) {
        ActivePunishment active = findActivePunishment(uuid, "MUTE", getServerId());
        if (active == null) {
            return null;
        }
        return new Mute(active.id, active.playerName, active.staff, active.reason, active.issuedAt, active.expiresAt, active.serverId);
    }

    public void extendMute(UUID uuid, long duration) {
        adjustExpiry(uuid, "MUTE", duration, getServerId());
    }

    public void reduceMute(UUID uuid, long duration) {
        adjustExpiry(uuid, "MUTE", -duration, getServerId());
    }

    /**
     * Unlike bans and mutes, warns use insertPunishment, which retires nothing. Each warn stays as
     * its own active row, so warns accumulate. The two writes are not in a transaction.
     */
    public int addWarn(UUID uuid, String playerName, String staff, String reason, long expiresAt) {
        String serverId = getServerId();
        insertPunishment(uuid, playerName, "WARN", reason, staff, expiresAt, serverId);
        return insertInfraction(uuid, playerName, staff, "WARN", reason, String.valueOf(expiresAt), serverId);
    }

    /**
     * adjustExpiry acts only on the newest active warn; older warns keep their expiry.
     */
    public void extendWarn(UUID uuid, long duration) {
        adjustExpiry(uuid, "WARN", duration, getServerId());
    }

    public void reduceWarn(UUID uuid, long duration) {
        adjustExpiry(uuid, "WARN", -duration, getServerId());
    }

    /**
     * Matches case-insensitively against the trimmed argument; the stored reason itself is not
     * trimmed. Example: a stored "Spam" and an argument " spam " both lower to "spam", so that
     * warn is retired. Every matching active warn is retired, and the count is returned: 0 means
     * no match or a failure. History rows are left as they are.
     */
    public int removeWarnByReason(UUID uuid, String reason) {
        String serverId = getServerId();
        String sql = "UPDATE punishments SET active = 0 WHERE uuid = ? AND type = 'WARN' AND server_id = ? AND active = 1 AND LOWER(reason) = LOWER(?)";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, serverId == null ? "default-server" : serverId);
            statement.setString(3, reason == null ? "" : reason.trim());
            return statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to remove warning by reason: " + ex.getMessage());
            return 0;
        }
    }

    /**
     * Filters out expired warns in the query itself without flipping them inactive. Reasons come
     * back newest first, one per active warn, so duplicates are possible.
     */
    public List<String> getActiveWarnReasons(UUID uuid) {
        List<String> reasons = new ArrayList<>();
        long now = System.currentTimeMillis();
        String serverId = getServerId();
        String sql = "SELECT reason FROM punishments WHERE uuid = ? AND type = 'WARN' AND server_id = ? AND active = 1 AND (expires_at <= 0 OR expires_at > ?) ORDER BY issued_at DESC";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, serverId == null ? "default-server" : serverId);
            statement.setLong(3, now);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    reasons.add(rs.getString("reason"));
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to fetch active warn reasons: " + ex.getMessage());
        }
        return reasons;
    }

    /**
     * Goes through isActivePunishment, so it can flip timed-out warns inactive before answering.
     */
    public boolean hasWarn(UUID uuid) {
        return isActivePunishment(uuid, "WARN", getServerId());
    }

    public Warn getWarn(UUID uuid) {
        ActivePunishment active = findActivePunishment(uuid, "WARN", getServerId());
        if (active == null) {
            return null;
        }
        return new Warn(active.id, active.playerName, active.staff, active.reason, active.issuedAt, active.expiresAt, active.serverId);
    }

    /**
     * A kick has no live state, so only a history row is written, with duration "-1".
     */
    public int addKick(UUID uuid, String playerName, String staff, String reason) {
        return insertInfraction(uuid, playerName, staff, "KICK", reason, "-1", getServerId());
    }

    /**
     * Convenience overload that stamps the row with the configured server id.
     */
    public int insertInfraction(UUID uuid, String playerName, String staff, String type, String reason, String duration) {
        return insertInfraction(uuid, playerName, staff, type, reason, duration, getServerId());
    }

    /**
     * uuid must not be null: its toString runs before anything is guarded, and only SQLException
     * is caught. Null name, reason, staff, duration and server id fall back to defaults, and the
     * timestamp is always the current time. The return value is the generated id, or -1 when the
     * insert fails or the driver returns no key.
     */
    public int insertInfraction(UUID uuid, String playerName, String staff, String type, String reason, String duration, String serverId) {
        String sql = "INSERT INTO infractions (uuid, player_name, type, reason, staff, timestamp, duration, server_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement statement = getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, playerName == null ? "Unknown" : playerName);
            statement.setString(3, type);
            statement.setString(4, reason == null || reason.isBlank() ? getDefaultReason() : reason);
            statement.setString(5, staff == null ? "Console" : staff);
            statement.setLong(6, System.currentTimeMillis());
            statement.setString(7, duration == null ? "-1" : duration);
            statement.setString(8, serverId == null ? "default-server" : serverId);
            statement.executeUpdate();
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeys.getInt(1);
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to insert history: " + ex.getMessage());
        }
        return -1;
    }

    /**
     * History across all server ids, not just this one, newest first.
     */
    public List<Infraction> getInfractions(UUID uuid) {
        List<Infraction> list = new ArrayList<>();
        String sql = "SELECT * FROM infractions WHERE uuid = ? ORDER BY timestamp DESC";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    list.add(new Infraction(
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
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to fetch history: " + ex.getMessage());
        }
        return list;
    }

    /**
     * A null or blank ip returns an empty list without querying. A row matches either when its
     * player_name equals the ip cut to 16 characters, as addIpBanRecord stores it, or when its
     * uuid joins a player_data row whose last_ip equals the ip. The LEFT JOIN keeps rows with no
     * player_data row, so the name branch still works for them.
     */
    public List<Infraction> getIpBanHistory(String ip) {
        List<Infraction> list = new ArrayList<>();
        if (ip == null || ip.isBlank()) {
            return list;
        }

        String sql = "SELECT DISTINCT i.* FROM infractions i "
                + "LEFT JOIN player_data p ON i.uuid = p.uuid "
            + "WHERE i.type = 'IPBAN' "
                + "AND (i.player_name = ? OR p.last_ip = ?) "
                + "ORDER BY i.timestamp DESC";

        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, ip.length() > 16 ? ip.substring(0, 16) : ip);
            statement.setString(2, ip);

            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    list.add(new Infraction(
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
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to fetch IP-ban history: " + ex.getMessage());
        }

        return list;
    }

    /**
     * Returns null when the id is absent or the query fails.
     */
    public Infraction getInfraction(int id) {
        String sql = "SELECT * FROM infractions WHERE id = ? LIMIT 1";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setInt(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return new Infraction(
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
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to fetch history by id: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Rewrites one history row's reason, then carries the new reason into the matching live row. A
     * null or blank reason becomes the default. An unknown id gives failure. A stored uuid that
     * does not parse becomes null: the live sync is then skipped, except for IPBAN, which falls
     * back to player_name. Errors inside the sync are logged there and still leave the result as
     * success, carrying the row's name and type.
     */
    public ChangeResult changePunishmentReason(int id, String reason) {
        String newReason = reason == null || reason.isBlank() ? getDefaultReason() : reason;
        String selectSql = "SELECT * FROM infractions WHERE id = ? LIMIT 1";
        String updateSql = "UPDATE infractions SET reason = ? WHERE id = ?";

        try {
            try (PreparedStatement selectStatement = getConnection().prepareStatement(selectSql)) {
                selectStatement.setInt(1, id);
                try (ResultSet rs = selectStatement.executeQuery()) {
                    if (!rs.next()) {
                        return ChangeResult.failure();
                    }

                    UUID uuid;
                    try {
                        uuid = UUID.fromString(rs.getString("uuid"));
                    } catch (Exception ex) {
                        uuid = null;
                    }

                    String playerName = rs.getString("player_name");
                    String type = rs.getString("type");
                    String serverId = rs.getString("server_id");
                    long timestamp = rs.getLong("timestamp");

                    try (PreparedStatement updateStatement = getConnection().prepareStatement(updateSql)) {
                        updateStatement.setString(1, newReason);
                        updateStatement.setInt(2, id);
                        updateStatement.executeUpdate();
                    }

                    syncPunishmentReason(uuid, playerName, type, serverId, timestamp, newReason);
                    return new ChangeResult(true, playerName, type);
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to change punishment reason: " + ex.getMessage());
            return ChangeResult.failure();
        }
    }

    /**
     * Only BAN, MUTE, WARN and IPBAN have live rows to update, matched case-insensitively. For any
     * other type, such as KICK or IPUNBAN, only the history row changes.
     */
    private void syncPunishmentReason(UUID uuid, String playerName, String type, String serverId, long timestamp, String reason) {
        if (type == null) {
            return;
        }

        switch (type.toUpperCase()) {
            case "BAN":
            case "MUTE":
            case "WARN":
                syncActiveReason(uuid, type.toUpperCase(), serverId, timestamp, reason);
                break;
            case "IPBAN":
                // IPBAN history rows keep the target in player_name (the ip or the player name,
                // cut to 16 characters). A named player's last recorded ip is the key into
                // ip_bans; a raw ip target, stored under the all-zero uuid, is keyed by that value.
                String ip = uuid == null ? null : getLastIp(uuid);
                syncIpBanReason(ip == null ? playerName : ip, reason);
                break;
            default:
                break;
        }
    }

    /**
     * Finds the live row that the history row describes. It picks an active, unexpired row of the
     * same type and server issued no later than the history timestamp, and among those the one
     * nearest in time. The add methods write the live row before the history row, so the pair
     * satisfies issued_at <= timestamp, while a punishment issued later is excluded. Example:
     * timestamp 5000, with active warns issued at 4990 and 3000, gives distances 10 and 2000, so
     * 4990 is chosen.
     */
    private void syncActiveReason(UUID uuid, String type, String serverId, long timestamp, String reason) {
        if (uuid == null) {
            return;
        }

        long now = System.currentTimeMillis();
        String selectSql = "SELECT id FROM punishments WHERE uuid = ? AND type = ? AND server_id = ? AND active = 1 "
                + "AND (expires_at <= 0 OR expires_at > ?) AND issued_at <= ? ORDER BY ABS(issued_at - ?) ASC LIMIT 1";
        String updateSql = "UPDATE punishments SET reason = ? WHERE id = ?";

        try (PreparedStatement selectStatement = getConnection().prepareStatement(selectSql)) {
            selectStatement.setString(1, uuid.toString());
            selectStatement.setString(2, type);
            selectStatement.setString(3, serverId == null ? "default-server" : serverId);
            selectStatement.setLong(4, now);
            selectStatement.setLong(5, timestamp);
            selectStatement.setLong(6, timestamp);

            try (ResultSet rs = selectStatement.executeQuery()) {
                if (!rs.next()) {
                    return;
                }

                int id = rs.getInt("id");
                try (PreparedStatement updateStatement = getConnection().prepareStatement(updateSql)) {
                    updateStatement.setString(1, reason);
                    updateStatement.setInt(2, id);
                    updateStatement.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to sync active punishment reason: " + ex.getMessage());
        }
    }

    /**
     * Updates every active row for the ip. addIpBan retires older active rows before inserting, so
     * this normally touches one row.
     */
    private void syncIpBanReason(String ip, String reason) {
        if (ip == null || ip.isBlank()) {
            return;
        }

        String sql = "UPDATE ip_bans SET reason = ? WHERE ip = ? AND active = 1";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, reason);
            statement.setString(2, ip);
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to sync active IP-ban reason: " + ex.getMessage());
        }
    }

    /**
     * The expires_at > 0 test keeps permanent bans out, so only timed bans whose moment has passed
     * are flipped.
     */
    private void cleanExpiredIpBans() {
        String sql = "UPDATE ip_bans SET active = 0 WHERE active = 1 AND expires_at > 0 AND expires_at <= ?";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setLong(1, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to clean expired ip bans: " + ex.getMessage());
        }
    }

    /**
     * Flips expired rows of this type on this server before listing them, so the select sees only
     * live punishments and the database is updated as a side effect. Each name appears once even
     * if several rows are active, as can happen with warns.
     */
    public List<String> getActivePunishmentPlayers(String type) {
        List<String> names = new ArrayList<>();
        long now = System.currentTimeMillis();
        String serverId = getServerId();
        String cleanupSql = "UPDATE punishments SET active = 0 WHERE type = ? AND server_id = ? AND active = 1 "
                + "AND expires_at > 0 AND expires_at <= ?";
        String selectSql = "SELECT DISTINCT player_name FROM punishments WHERE type = ? AND server_id = ? AND active = 1 "
                + "AND (expires_at <= 0 OR expires_at > ?) ORDER BY issued_at DESC";

        try (PreparedStatement cleanupStatement = getConnection().prepareStatement(cleanupSql);
             PreparedStatement selectStatement = getConnection().prepareStatement(selectSql)) {
            cleanupStatement.setString(1, type);
            cleanupStatement.setString(2, serverId);
            cleanupStatement.setLong(3, now);
            cleanupStatement.executeUpdate();

            selectStatement.setString(1, type);
            selectStatement.setString(2, serverId);
            selectStatement.setLong(3, now);
            try (ResultSet rs = selectStatement.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString("player_name"));
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to fetch active punishments: " + ex.getMessage());
        }

        return names;
    }

    public List<PunishmentEntry> getActivePunishments(String filter) {
        List<PunishmentEntry> entries = new ArrayList<>();
        long now = System.currentTimeMillis();
        String serverId = getServerId();
        List<String> types;

        // Singular and plural filters map to the same type, case-insensitively: "bans" and "BAN"
        // both give BAN. Null or any other word selects all three types.
        String normalized = filter == null ? "ALL" : filter.toUpperCase(Locale.ROOT);
        switch (normalized) {
            case "BANS":
            case "BAN":
                types = List.of("BAN");
                break;
            case "MUTES":
            case "MUTE":
                types = List.of("MUTE");
                break;
            case "WARNS":
            case "WARN":
                types = List.of("WARN");
                break;
            default:
                types = List.of("BAN", "MUTE", "WARN");
                break;
        }

        // The cleanup covers every type on this server, whatever the filter, while the type filter
        // is applied in Java on the rows returned.
        String cleanupSql = "UPDATE punishments SET active = 0 WHERE server_id = ? AND active = 1 "
                + "AND expires_at > 0 AND expires_at <= ?";
        String selectSql = "SELECT * FROM punishments WHERE server_id = ? AND active = 1 "
                + "AND (expires_at <= 0 OR expires_at > ?) ORDER BY issued_at DESC";

        try (PreparedStatement cleanupStatement = getConnection().prepareStatement(cleanupSql);
             PreparedStatement selectStatement = getConnection().prepareStatement(selectSql)) {
            cleanupStatement.setString(1, serverId);
            cleanupStatement.setLong(2, now);
            cleanupStatement.executeUpdate();

            selectStatement.setString(1, serverId);
            selectStatement.setLong(2, now);
            try (ResultSet rs = selectStatement.executeQuery()) {
                while (rs.next()) {
                    String type = rs.getString("type");
                    if (!types.contains(type)) {
                        continue;
                    }

                    UUID uuid;
                    try {
                        uuid = UUID.fromString(rs.getString("uuid"));
                    } catch (Exception ex) {
                        continue;
                    }

                    entries.add(new PunishmentEntry(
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
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to fetch active punishment list: " + ex.getMessage());
        }

        // IP bans are added only when BAN is among the chosen types, after all punishment rows.
        // The list is therefore newest first within each group but not across them. IP bans are
        // not scoped by server, so each one is stamped with the current server id.
        if (types.contains("BAN")) {
            for (IpBan ipBan : getActiveIpBans()) {
                entries.add(new PunishmentEntry(
                        -1,
                        new UUID(0L, 0L),
                        ipBan.ip,
                        "IPBAN",
                        ipBan.staff,
                        ipBan.reason,
                        ipBan.issuedAt,
                        ipBan.expiresAt,
                        getServerId()
                ));
            }
        }

        return entries;
    }

    /**
     * One row of the combined active-punishment list. Entries built from IP bans carry id -1, a
     * uuid made from two zero longs, the ip in playerName and type IPBAN. expiresAt at or below
     * zero means permanent.
     */
    public static class PunishmentEntry {
        public final int id;
        public final UUID uuid;
        public final String playerName;
        public final String type;
        public final String staff;
        public final String reason;
        public final long issuedAt;
        public final long expiresAt;
        public final String serverId;

        public PunishmentEntry(int id, UUID uuid, String playerName, String type, String staff,
                String reason, long issuedAt, long expiresAt, String serverId) {
            this.id = id;
            this.uuid = uuid;
            this.playerName = playerName;
            this.type = type;
            this.staff = staff;
            this.reason = reason;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.serverId = serverId;
        }
    }

    /**
     * Command and category are lower-cased before storage, which getStaffLogs relies on when it
     * filters. A null uuid is stored as SQL NULL; other nulls fall back to fixed defaults.
     */
    public void logStaffAction(UUID uuid, String staffName, String command, String category, String details) {
        String sql = "INSERT INTO staff_logs (staff_name, staff_uuid, command, category, details, server_id, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, staffName == null ? "Console" : staffName);
            statement.setString(2, uuid == null ? null : uuid.toString());
            statement.setString(3, command == null ? "unknown" : command.toLowerCase(Locale.ROOT));
            statement.setString(4, category == null ? "other" : category.toLowerCase(Locale.ROOT));
            statement.setString(5, details == null ? "" : details);
            statement.setString(6, getServerId());
            statement.setLong(7, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to insert staff action log: " + ex.getMessage());
        }
    }

    /**
     * The category is lower-cased to match what logStaffAction stores. Null or "all" drops the
     * filter. The limit is clamped to at least 1, so 0 or -5 both fetch one row. Results are
     * newest first.
     */
    public List<StaffLog> getStaffLogs(String category, int limit) {
        List<StaffLog> logs = new ArrayList<>();
        String normalized = category == null ? "all" : category.toLowerCase(Locale.ROOT);
        boolean all = normalized.equals("all");

        String sql = all
                ? "SELECT * FROM staff_logs ORDER BY created_at DESC LIMIT ?"
                : "SELECT * FROM staff_logs WHERE category = ? ORDER BY created_at DESC LIMIT ?";

        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            if (all) {
                statement.setInt(1, Math.max(1, limit));
            } else {
                statement.setString(1, normalized);
                statement.setInt(2, Math.max(1, limit));
            }

            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // An unparseable or blank staff_uuid yields null and the row is still
                    // returned, unlike getStaffMembers, which skips such rows.
                    UUID staffUuid = null;
                    try {
                        String raw = rs.getString("staff_uuid");
                        if (raw != null && !raw.isBlank()) {
                            staffUuid = UUID.fromString(raw);
                        }
                    } catch (Exception ignored) {
                    }

                    logs.add(new StaffLog(
                            rs.getInt("id"),
                            staffUuid,
                            rs.getString("staff_name"),
                            rs.getString("command"),
                            rs.getString("category"),
                            rs.getString("details"),
                            rs.getString("server_id"),
                            rs.getLong("created_at")
                    ));
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to fetch staff action logs: " + ex.getMessage());
        }

        return logs;
    }

    public static class StaffLog {
        public final int id;
        public final UUID staffUuid;
        public final String staffName;
        public final String command;
        public final String category;
        public final String details;
        public final String serverId;
        public final long createdAt;

        public StaffLog(int id, UUID staffUuid, String staffName, String command, String category, String details, String serverId, long createdAt) {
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
     * The channel is upper-cased, with null meaning STAFF, and getChatMessages and getLatestChatId
     * apply the same rule when reading. The server id comes from the argument, not the config.
     */
    public void sendChatMessage(String channel, String senderName, String message, String serverId) {
        String sql = "INSERT INTO cross_server_chat (channel, sender_name, message, server_id, created_at) VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, channel == null ? "STAFF" : channel.toUpperCase(Locale.ROOT));
            statement.setString(2, senderName == null ? "Unknown" : senderName);
            statement.setString(3, message == null ? "" : message);
            statement.setString(4, serverId == null ? "default-server" : serverId);
            statement.setLong(5, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to insert cross-server chat message: " + ex.getMessage());
        }
    }

    /**
     * Returns up to 200 messages with ids above afterId, oldest first. The caller passes the last
     * id it has seen to continue. Example: afterId 57 gives ids 58 onward, at most 200 of them. A
     * negative afterId is treated as 0.
     */
    public List<ChatMessage> getChatMessages(String channel, int afterId) {
        List<ChatMessage> messages = new ArrayList<>();
        String sql = "SELECT id, sender_name, message, server_id FROM cross_server_chat WHERE channel = ? AND id > ? ORDER BY id ASC LIMIT 200";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, channel == null ? "STAFF" : channel.toUpperCase(Locale.ROOT));
            statement.setInt(2, Math.max(afterId, 0));
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    messages.add(new ChatMessage(
                            rs.getInt("id"),
                            rs.getString("sender_name"),
                            rs.getString("message"),
                            rs.getString("server_id")
                    ));
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to fetch cross-server chat messages: " + ex.getMessage());
        }
        return messages;
    }

    /**
     * Returns 0 when the channel is empty or the query fails. As an afterId, 0 makes the next poll
     * start from the channel's first message.
     */
    public int getLatestChatId(String channel) {
        String sql = "SELECT id FROM cross_server_chat WHERE channel = ? ORDER BY id DESC LIMIT 1";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, channel == null ? "STAFF" : channel.toUpperCase(Locale.ROOT));
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("id");
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to fetch latest cross-server chat id: " + ex.getMessage());
        }
        return 0;
    }

    public static class ChatMessage {
        public final int id;
        public final String senderName;
        public final String message;
        public final String serverId;

        public ChatMessage(int id, String senderName, String message, String serverId) {
            this.id = id;
            this.senderName = senderName;
            this.message = message;
            this.serverId = serverId;
        }
    }

    /**
     * Keeps one row per uuid, overwritten on each call through the dialect-specific upsert. A null
     * world breaks the NOT NULL rule and the failure is logged.
     */
    public void upsertPlayerLocation(UUID uuid, String playerName, String world, double x, double y, double z, float yaw, float pitch) {
        String sql;
        if (mysqlEnabled) {
            sql = "INSERT INTO player_locations (uuid, player_name, world, x, y, z, yaw, pitch, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE player_name=VALUES(player_name), world=VALUES(world), x=VALUES(x), y=VALUES(y), z=VALUES(z), "
                    + "yaw=VALUES(yaw), pitch=VALUES(pitch), updated_at=VALUES(updated_at)";
        } else {
            sql = "INSERT INTO player_locations (uuid, player_name, world, x, y, z, yaw, pitch, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) "
                    + "ON CONFLICT(uuid) DO UPDATE SET player_name=excluded.player_name, world=excluded.world, x=excluded.x, y=excluded.y, "
                    + "z=excluded.z, yaw=excluded.yaw, pitch=excluded.pitch, updated_at=excluded.updated_at";
        }

        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, playerName == null ? "Unknown" : playerName);
            statement.setString(3, world);
            statement.setDouble(4, x);
            statement.setDouble(5, y);
            statement.setDouble(6, z);
            statement.setFloat(7, yaw);
            statement.setFloat(8, pitch);
            statement.setLong(9, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to upsert player location: " + ex.getMessage());
        }
    }

    /**
     * Returns null when no location is stored for the uuid or the query fails.
     */
    public PlayerLocation getPlayerLocation(UUID uuid) {
        String sql = "SELECT world, x, y, z, yaw, pitch FROM player_locations WHERE uuid = ? LIMIT 1";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return new PlayerLocation(
                            rs.getString("world"),
                            rs.getDouble("x"),
                            rs.getDouble("y"),
                            rs.getDouble("z"),
                            rs.getFloat("yaw"),
                            rs.getFloat("pitch")
                    );
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to get last location: " + ex.getMessage());
        }
        return null;
    }

    /**
     * A null uuid is ignored. Otherwise the row is inserted or overwritten, so server_id and
     * last_seen reflect the latest call.
     */
    public void upsertStaffMember(UUID uuid, String playerName) {
        if (uuid == null) {
            return;
        }

        String serverId = getServerId();
        String sql;
        if (mysqlEnabled) {
            sql = "INSERT INTO staff_members (uuid, player_name, server_id, last_seen) VALUES (?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE player_name=VALUES(player_name), server_id=VALUES(server_id), last_seen=VALUES(last_seen)";
        } else {
            sql = "INSERT INTO staff_members (uuid, player_name, server_id, last_seen) VALUES (?, ?, ?, ?) "
                    + "ON CONFLICT(uuid) DO UPDATE SET player_name=excluded.player_name, server_id=excluded.server_id, last_seen=excluded.last_seen";
        }

        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, playerName == null ? "Unknown" : playerName);
            statement.setString(3, serverId == null ? "default-server" : serverId);
            statement.setLong(4, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to upsert staff member: " + ex.getMessage());
        }
    }

    /**
     * Deletes the roster row outright. A null uuid is ignored, and deleting an absent uuid changes
     * nothing.
     */
    public void removeStaffMember(UUID uuid) {
        if (uuid == null) {
            return;
        }

        String sql = "DELETE FROM staff_members WHERE uuid = ?";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to remove staff member: " + ex.getMessage());
        }
    }

    /**
     * Lists staff from every server, most recently seen first. Rows whose uuid does not parse are
     * skipped.
     */
    public List<StaffMember> getStaffMembers() {
        List<StaffMember> members = new ArrayList<>();
        String sql = "SELECT uuid, player_name, server_id, last_seen FROM staff_members ORDER BY last_seen DESC";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    UUID uuid;
                    try {
                        uuid = UUID.fromString(rs.getString("uuid"));
                    } catch (Exception ignored) {
                        continue;
                    }

                    members.add(new StaffMember(
                            uuid,
                            rs.getString("player_name"),
                            rs.getString("server_id"),
                            rs.getLong("last_seen")
                    ));
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to fetch staff members: " + ex.getMessage());
        }
        return members;
    }

    /**
     * Runs as one transaction: active rows of this type for this uuid and server are retired, then
     * the new row is inserted, so a ban or mute never has two active rows from this path. On
     * failure it rolls back, rethrows to the outer catch, which logs, and the finally restores the
     * shared connection's autocommit mode.
     */
    private void upsertPunishment(UUID uuid, String playerName, String type, String reason, String staff, long expiresAt, String serverId) {
        String deactivate = "UPDATE punishments SET active = 0 WHERE uuid = ? AND type = ? AND server_id = ? AND active = 1";
        String insert = "INSERT INTO punishments (uuid, player_name, type, server_id, reason, staff, issued_at, expires_at, active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)";

        try {
            Connection connection = getConnection();
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);

            try (PreparedStatement deactivateStatement = connection.prepareStatement(deactivate);
                 PreparedStatement insertStatement = connection.prepareStatement(insert)) {
                deactivateStatement.setString(1, uuid.toString());
                deactivateStatement.setString(2, type);
                deactivateStatement.setString(3, serverId == null ? "default-server" : serverId);
                deactivateStatement.executeUpdate();

                insertStatement.setString(1, uuid.toString());
                insertStatement.setString(2, playerName == null ? "Unknown" : playerName);
                insertStatement.setString(3, type);
                insertStatement.setString(4, serverId == null ? "default-server" : serverId);
                insertStatement.setString(5, reason == null || reason.isBlank() ? getDefaultReason() : reason);
                insertStatement.setString(6, staff == null ? "Console" : staff);
                insertStatement.setLong(7, System.currentTimeMillis());
                insertStatement.setLong(8, expiresAt);
                insertStatement.executeUpdate();

                connection.commit();
            } catch (SQLException ex) {
                connection.rollback();
                throw ex;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to upsert punishment: " + ex.getMessage());
        }
    }

    /**
     * A plain insert in autocommit mode that retires nothing. Used for warns, which can stack.
     */
    private void insertPunishment(UUID uuid, String playerName, String type, String reason, String staff, long expiresAt, String serverId) {
        String sql = "INSERT INTO punishments (uuid, player_name, type, server_id, reason, staff, issued_at, expires_at, active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, playerName == null ? "Unknown" : playerName);
            statement.setString(3, type);
            statement.setString(4, serverId == null ? "default-server" : serverId);
            statement.setString(5, reason == null || reason.isBlank() ? getDefaultReason() : reason);
            statement.setString(6, staff == null ? "Console" : staff);
            statement.setLong(7, System.currentTimeMillis());
            statement.setLong(8, expiresAt);
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to insert punishment: " + ex.getMessage());
        }
    }

    /**
     * Retires every active row of this type for this uuid and server, not only the newest.
     */
    private void deactivatePunishment(UUID uuid, String type, String serverId) {
        String sql = "UPDATE punishments SET active = 0 WHERE uuid = ? AND type = ? AND server_id = ? AND active = 1";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, type);
            statement.setString(3, serverId == null ? "default-server" : serverId);
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to deactivate punishment: " + ex.getMessage());
        }
    }

    /**
     * Only the newest active row is retired, because findActivePunishment returns one row. Nothing
     * happens when none is active.
     */
    private void removeActivePunishment(UUID uuid, String type, String serverId) {
        ActivePunishment active = findActivePunishment(uuid, type, serverId);
        if (active == null) {
            return;
        }
        deactivateById(active.id);
    }

    /**
     * Public form of isActivePunishment with an explicit server id, so it can check another
     * server's punishments and still flip timed-out rows inactive.
     */
    public boolean hasActivePunishment(UUID uuid, String type, String serverId) {
        return isActivePunishment(uuid, type, serverId);
    }

    /**
     * Besides answering, this lazily expires. An active row whose time has passed is flipped to
     * inactive here, so later queries stop seeing it. A read therefore can write. Active rows are
     * checked newest first until one has not expired.
     */
    private boolean isActivePunishment(UUID uuid, String type, String serverId) {
        ActivePunishment active = findActivePunishment(uuid, type, serverId);
        if (active == null) {
            return false;
        }

        // A non-positive expiry means permanent, so such a row stays active whatever the time.
        if (active.expiresAt <= 0) {
            return true;
        }

        if (System.currentTimeMillis() < active.expiresAt) {
            return true;
        }

        // Each pass retires one timed-out row, so the recursion stops once a live row is found or
        // findActivePunishment returns null.
        deactivateById(active.id);
        return isActivePunishment(uuid, type, serverId);
    }

    /**
     * Like getBan, but for any server id instead of the configured one, and also without an expiry
     * check.
     */
    public Ban getBanForServer(UUID uuid, String serverId) {
        ActivePunishment active = findActivePunishment(uuid, "BAN", serverId);
        if (active == null) {
            return null;
        }
        return new Ban(active.id, active.playerName, active.staff, active.reason, active.issuedAt, active.expiresAt, active.serverId);
    }

    /**
     * The mute counterpart of getBanForServer: the newest active mute on the given server, with no
     * expiry check.
     */
    public Mute getMuteForServer(UUID uuid, String serverId) {
        ActivePunishment active = findActivePunishment(uuid, "MUTE", serverId);
        if (active == null) {
            return null;
        }
        return new Mute(active.id, active.playerName, active.staff, active.reason, active.issuedAt, active.expiresAt, active.serverId);
    }

    /**
     * Returns the newest active row by issued_at without testing expires_at; callers that need
     * expiry handled go through isActivePunishment. Returns null when none exists or the query
     * fails. A null server id is matched as "default-server".
     */
    private ActivePunishment findActivePunishment(UUID uuid, String type, String serverId) {
        String sql = "SELECT * FROM punishments WHERE uuid = ? AND type = ? AND server_id = ? AND active = 1 ORDER BY issued_at DESC LIMIT 1";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, type);
            statement.setString(3, serverId == null ? "default-server" : serverId);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return new ActivePunishment(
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
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to fetch active punishment: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Moves the expiry of the newest active row by a signed number of milliseconds. Example: an
     * expiry of 100000, with now at 60000 and +30000, gives 130000, which is written to both the
     * live row and the history. With -50000 the result is 50000, at or before now, so the
     * punishment is ended and the history gets now as its end.
     */
    private void adjustExpiry(UUID uuid, String type, long duration, String serverId) {
        ActivePunishment active = findActivePunishment(uuid, type, serverId);
        if (active == null) {
            return;
        }

        if (active.expiresAt <= 0) {
            return; // permanent punishments cannot be adjusted
        }

        long now = System.currentTimeMillis();
        long newExpiry = active.expiresAt + duration;

        // Shortening to the present or earlier ends the punishment here instead of storing an
        // expiry already in the past.
        if (newExpiry <= now) {
            deactivateById(active.id);
            syncHistoryDuration(uuid, type, now, serverId);
            return;
        }

        String sql = "UPDATE punishments SET expires_at = ? WHERE id = ?";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setLong(1, newExpiry);
            statement.setInt(2, active.id);
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to adjust punishment: " + ex.getMessage());
            return;
        }

        // Runs only after the live row was updated; the early return above skips it if that update
        // failed.
        syncHistoryDuration(uuid, type, newExpiry, serverId);
    }

    /**
     * Updates only the newest history row of this type for this uuid and server, which the add
     * methods wrote last, and stores endsAt as text in duration.
     */
    private void syncHistoryDuration(UUID uuid, String type, long endsAt, String serverId) {
        String selectQuery = "SELECT id FROM infractions WHERE uuid = ? AND type = ? AND server_id = ? ORDER BY timestamp DESC LIMIT 1";
        String updateSql = "UPDATE infractions SET duration = ? WHERE id = ?";

        try (PreparedStatement query = getConnection().prepareStatement(selectQuery)) {
            query.setString(1, uuid.toString());
            query.setString(2, type);
            query.setString(3, serverId == null ? "default-server" : serverId);
            try (ResultSet rs = query.executeQuery()) {
                if (!rs.next()) {
                    return;
                }
                int id = rs.getInt("id");
                try (PreparedStatement update = getConnection().prepareStatement(updateSql)) {
                    update.setString(1, String.valueOf(endsAt));
                    update.setInt(2, id);
                    update.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to sync history duration: " + ex.getMessage());
        }
    }

    /**
     * Uses the same match as getIpBanHistory, including the 16-character cut of the ip, and
     * updates only the newest matching IPBAN row.
     */
    private void syncIpBanHistoryDuration(String ip, long endsAt) {
        if (ip == null || ip.isBlank()) {
            return;
        }

        String normalizedPlayerName = ip.length() > 16 ? ip.substring(0, 16) : ip;
        String selectQuery = "SELECT i.id FROM infractions i "
                + "LEFT JOIN player_data p ON i.uuid = p.uuid "
            + "WHERE i.type = 'IPBAN' "
                + "AND (i.player_name = ? OR p.last_ip = ?) "
                + "ORDER BY i.timestamp DESC LIMIT 1";
        String updateSql = "UPDATE infractions SET duration = ? WHERE id = ?";

        try (PreparedStatement query = getConnection().prepareStatement(selectQuery)) {
            query.setString(1, normalizedPlayerName);
            query.setString(2, ip);
            try (ResultSet rs = query.executeQuery()) {
                if (!rs.next()) {
                    return;
                }
                try (PreparedStatement update = getConnection().prepareStatement(updateSql)) {
                    update.setString(1, String.valueOf(endsAt));
                    update.setInt(2, rs.getInt("id"));
                    update.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to sync IP-ban history duration: " + ex.getMessage());
        }
    }

    /**
     * Retires one live row by id, whatever its state. Used by lazy expiry, clearWarns and
     * adjustExpiry.
     */
    private void deactivateById(int id) {
        String sql = "UPDATE punishments SET active = 0 WHERE id = ?";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setInt(1, id);
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to deactivate by id: " + ex.getMessage());
        }
    }

    /**
     * Internal snapshot of one live row, copied by getBan, getMute, getWarn and the per-server
     * getters into their public types.
     */
    private static class ActivePunishment {
        final int id;
        final String playerName;
        final String staff;
        final String reason;
        final long issuedAt;
        final long expiresAt;
        final String serverId;

        private ActivePunishment(int id, String playerName, String staff, String reason, long issuedAt, long expiresAt, String serverId) {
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
     * Public view of one live ban row. expiresAt at or below zero means permanent; Mute and Warn
     * have the same shape.
     */
    public static class Ban {
        public final int id;
        public final String playerName;
        public final String staff;
        public final String reason;
        public final long issuedAt;
        public final long expiresAt;
        public final String serverId;

        public Ban(int id, String playerName, String staff, String reason, long issuedAt, long expiresAt, String serverId) {
            this.id = id;
            this.playerName = playerName;
            this.staff = staff;
            this.reason = reason;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.serverId = serverId;
        }
    }

    public static class Mute {
        public final int id;
        public final String playerName;
        public final String staff;
        public final String reason;
        public final long issuedAt;
        public final long expiresAt;
        public final String serverId;

        public Mute(int id, String playerName, String staff, String reason, long issuedAt, long expiresAt, String serverId) {
            this.id = id;
            this.playerName = playerName;
            this.staff = staff;
            this.reason = reason;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.serverId = serverId;
        }
    }

    public static class Warn {
        public final int id;
        public final String playerName;
        public final String staff;
        public final String reason;
        public final long issuedAt;
        public final long expiresAt;
        public final String serverId;

        public Warn(int id, String playerName, String staff, String reason, long issuedAt, long expiresAt, String serverId) {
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
     * One history row. duration holds an end time in milliseconds as text, or "-1", and is
     * rewritten when the live punishment ends or its expiry moves.
     */
    public static class Infraction {
        public final int id;
        public final String playerName;
        public final String staff;
        public final String type;
        public final String reason;
        public final long timestamp;
        public final String duration;
        public final String serverId;

        public Infraction(int id, String playerName, String staff, String type, String reason, long timestamp, String duration, String serverId) {
            this.id = id;
            this.playerName = playerName;
            this.staff = staff;
            this.type = type;
            this.reason = reason;
            this.timestamp = timestamp;
            this.duration = duration;
            this.serverId = serverId;
        }
    }

    /**
     * Result of changePunishmentReason. On failure, playerName and type are empty strings, not
     * null. Both constructors are private, so only this class creates instances.
     */
    public static class ChangeResult {
        public final boolean success;
        public final String playerName;
        public final String type;

        private ChangeResult(boolean success, String playerName, String type) {
            this.success = success;
            this.playerName = playerName;
            this.type = type;
        }

        private static ChangeResult failure() {
            return new ChangeResult(false, "", "");
        }
    }

    /**
     * A stored last location: world name, coordinates and facing, as written by
     * upsertPlayerLocation.
     */
    public static class PlayerLocation {
        public final String world;
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;
        public final float pitch;

        public PlayerLocation(String world, double x, double y, double z, float yaw, float pitch) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    /**
     * One roster row from staff_members. serverId and lastSeen reflect the latest
     * upsertStaffMember call for that uuid.
     */
    public static class StaffMember {
        public final UUID uuid;
        public final String playerName;
        public final String serverId;
        public final long lastSeen;

        public StaffMember(UUID uuid, String playerName, String serverId, long lastSeen) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.serverId = serverId;
            this.lastSeen = lastSeen;
        }
    }
}
