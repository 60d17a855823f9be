package com.zallara.veilmine.storage;

import com.zallara.veilmine.VeilMinePlugin;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

/**
 * The SQLite side of StorageManager. Not thread-safe: only the storage thread calls it, apart from
 * start and close.
 */
public final class SQLiteStorage {
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, edition TEXT, last_seen INTEGER)",
            "CREATE TABLE IF NOT EXISTS violations (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, name TEXT, edition TEXT,"
                    + " check_name TEXT, vl REAL, world TEXT, x INTEGER, y INTEGER, z INTEGER, ping INTEGER, tps REAL,"
                    + " details TEXT, created_at INTEGER, reviewed INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS mining (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, name TEXT, edition TEXT,"
                    + " block_type TEXT, world TEXT, x INTEGER, y INTEGER, z INTEGER, tool_type TEXT, direct_score REAL, created_at INTEGER)",
            "CREATE TABLE IF NOT EXISTS alerts (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, alert_type TEXT, message TEXT,"
                    + " severity TEXT, created_at INTEGER)",
            "CREATE TABLE IF NOT EXISTS reports (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, path TEXT, created_at INTEGER)",
            "CREATE INDEX IF NOT EXISTS violations_uuid ON violations (uuid)",
            "CREATE INDEX IF NOT EXISTS mining_uuid ON mining (uuid)"
    };
    private final VeilMinePlugin plugin;
    private Connection connection;

    public SQLiteStorage(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    public void start() throws SQLException {
        connection = DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "veilmine.db").getPath());
        try (Statement statement = connection.createStatement()) {
            for (String sql : SCHEMA) {
                statement.executeUpdate(sql);
            }
        }
    }

    public void close() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not close the SQLite database.", exception);
        }
    }

    public void insertViolation(StorageManager.ViolationRecord r) throws SQLException {
        seen(r.uuid(), r.name(), r.editionType(), r.createdAt());
        update("INSERT INTO violations (uuid, name, edition, check_name, vl, world, x, y, z, ping, tps, details, created_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                r.uuid().toString(), r.name(), r.editionType(), r.checkName(), r.vl(), r.world(), r.x(), r.y(), r.z(),
                r.ping(), r.tps(), r.detailsJson(), r.createdAt());
    }

    public void insertMining(StorageManager.MiningRecord r) throws SQLException {
        seen(r.uuid(), r.name(), r.editionType(), r.createdAt());
        update("INSERT INTO mining (uuid, name, edition, block_type, world, x, y, z, tool_type, direct_score, created_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                r.uuid().toString(), r.name(), r.editionType(), r.blockType(), r.world(), r.x(), r.y(), r.z(),
                r.toolType(), r.directToOreScore(), r.createdAt());
    }

    public void insertAlert(StorageManager.AlertRecord r) throws SQLException {
        update("INSERT INTO alerts (uuid, alert_type, message, severity, created_at) VALUES (?, ?, ?, ?, ?)",
                r.uuid().toString(), r.alertType(), r.message(), r.severity(), r.createdAt());
    }

    public void insertReport(UUID uuid, Path path) throws SQLException {
        update("INSERT INTO reports (uuid, path, created_at) VALUES (?, ?, ?)", uuid.toString(), path.toString(), System.currentTimeMillis());
    }

    /**
     * Names match case-insensitively. When several players have used the name, the one seen most
     * recently wins.
     */
    public Optional<StorageManager.PlayerIdentity> findPlayer(String name) throws SQLException {
        return query("SELECT uuid, name, edition FROM players WHERE name = ? COLLATE NOCASE ORDER BY last_seen DESC LIMIT 1",
                rs -> new StorageManager.PlayerIdentity(UUID.fromString(rs.getString(1)), rs.getString(2), rs.getString(3)),
                name).stream().findFirst();
    }

    public List<StorageManager.ViolationSummary> recentViolations(UUID uuid, int limit) throws SQLException {
        return query("SELECT check_name, vl, world, x, y, z, details, created_at FROM violations WHERE uuid = ? ORDER BY id DESC LIMIT ?",
                rs -> new StorageManager.ViolationSummary(rs.getString(1), rs.getDouble(2), rs.getString(3), rs.getInt(4),
                        rs.getInt(5), rs.getInt(6), rs.getString(7), rs.getLong(8)),
                uuid.toString(), limit);
    }

    /**
     * Leaves out violations already marked reviewed.
     */
    public List<StorageManager.NamedViolationSummary> recentViolations(int limit) throws SQLException {
        return query("SELECT id, uuid, name, check_name, vl, world, x, y, z, details, created_at FROM violations"
                        + " WHERE reviewed = 0 ORDER BY id DESC LIMIT ?",
                rs -> new StorageManager.NamedViolationSummary(rs.getLong(1), UUID.fromString(rs.getString(2)), rs.getString(3),
                        rs.getString(4), rs.getDouble(5), rs.getString(6), rs.getInt(7), rs.getInt(8), rs.getInt(9),
                        rs.getString(10), rs.getLong(11)),
                limit);
    }

    public void markAlertReviewed(long id) throws SQLException {
        update("UPDATE violations SET reviewed = 1 WHERE id = ?", id);
    }

    public List<StorageManager.MiningSummary> recentMining(UUID uuid, int limit) throws SQLException {
        return query("SELECT block_type, world, x, y, z, tool_type, direct_score, created_at FROM mining WHERE uuid = ? ORDER BY id DESC LIMIT ?",
                rs -> new StorageManager.MiningSummary(rs.getString(1), rs.getString(2), rs.getInt(3), rs.getInt(4),
                        rs.getInt(5), rs.getString(6), rs.getDouble(7), rs.getLong(8)),
                uuid.toString(), limit);
    }

    public int alertsSince(long since) throws SQLException {
        return query("SELECT COUNT(*) FROM alerts WHERE created_at >= ?", rs -> rs.getInt(1), since).get(0);
    }

    /**
     * The name is the player's latest known one, or the UUID when the player was never recorded.
     */
    public List<StorageManager.ReportSummary> reports(int limit) throws SQLException {
        return query("SELECT r.id, r.uuid, COALESCE(p.name, r.uuid), r.path, r.created_at FROM reports r"
                        + " LEFT JOIN players p ON p.uuid = r.uuid ORDER BY r.id DESC LIMIT ?",
                rs -> new StorageManager.ReportSummary(rs.getLong(1), UUID.fromString(rs.getString(2)), rs.getString(3),
                        rs.getString(4), rs.getLong(5)),
                limit);
    }

    private void seen(UUID uuid, String name, String edition, long time) throws SQLException {
        update("INSERT OR REPLACE INTO players (uuid, name, edition, last_seen) VALUES (?, ?, ?, ?)", uuid.toString(), name, edition, time);
    }

    private void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            statement.executeUpdate();
        }
    }

    private <T> List<T> query(String sql, Row<T> row, Object... values) throws SQLException {
        List<T> results = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                results.add(row.map(rs));
            }
        }
        return results;
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    private interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }
}
