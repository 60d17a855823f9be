/*
 * Sends plugin records to two stores. Violation and mining records are always appended through the
 * JSONL writer on the caller's thread. SQLite inserts, queries, report generation and review
 * updates run as tasks on one single-threaded executor, so database work runs one task at a time
 * in submission order. start must run first: if SQLite fails to open, the started flag stays
 * false, so writes go only to JSONL, alerts are dropped and queries return already-failed futures.
 * stop lets queued work drain for up to five seconds, then closes the database.
 */
package com.zallara.veilmine.storage;

import com.zallara.veilmine.LogManager;
import com.zallara.veilmine.SchedulerAdapter;
import com.zallara.veilmine.VeilMinePlugin;
import com.zallara.veilmine.util.JsonUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public final class StorageManager {
    private final VeilMinePlugin plugin;
    private final SchedulerAdapter scheduler;
    private final LogManager logManager;
    /**
     * After start, every SQLite call except close in stop runs on this executor's single worker.
     */
    private final ExecutorService queue;
    private final SQLiteStorage sqliteStorage;
    private final JsonLogWriter jsonLogWriter;
    /**
     * Volatile because start sets it on one thread while the record and query methods read it from
     * other threads.
     */
    private volatile boolean started;

    public StorageManager(VeilMinePlugin plugin, SchedulerAdapter scheduler, LogManager logManager) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.logManager = logManager;
        this.sqliteStorage = new SQLiteStorage(plugin);
        this.jsonLogWriter = new JsonLogWriter(plugin);
        // One core and one maximum thread with an unbounded LinkedBlockingQueue, so execute does
        // not reject tasks before shutdown and tasks run strictly in order.
        this.queue = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new StorageThreadFactory());
    }

    public void start() {
        // The JSONL writer is started before, and regardless of, the SQLite attempt, so file
        // logging works even when the database does not.
        jsonLogWriter.start();
        try {
            sqliteStorage.start();
            started = true;
        } catch (SQLException exception) {
            started = false;
            plugin.getLogger().log(Level.SEVERE, "SQLite storage could not start. JSONL logging will continue.", exception);
        }
    }

    /**
     * shutdown still runs tasks already queued, and the database is closed only after that wait,
     * so those inserts can finish on an open connection. A timeout or interruption calls
     * shutdownNow, which drops whatever is still queued.
     */
    public void stop() {
        queue.shutdown();
        try {
            if (!queue.awaitTermination(5, TimeUnit.SECONDS)) {
                queue.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
            queue.shutdownNow();
        }
        sqliteStorage.close();
    }

    public void recordViolation(ViolationRecord record) {
        jsonLogWriter.writeViolation(record);
        if (!started) {
            return;
        }
        // A failed insert is logged by runSql and never reaches the caller; the JSONL line has
        // already been written.
        queue.execute(() -> runSql(() -> sqliteStorage.insertViolation(record)));
    }

    public void recordMining(MiningRecord record) {
        jsonLogWriter.writeMining(record);
        if (!started) {
            return;
        }
        queue.execute(() -> runSql(() -> sqliteStorage.insertMining(record)));
    }

    public void recordAlert(AlertRecord record) {
        // Alerts have no JSONL path, so when SQLite is down they are not stored anywhere.
        if (!started) {
            return;
        }
        queue.execute(() -> runSql(() -> sqliteStorage.insertAlert(record)));
    }

    public CompletableFuture<Optional<PlayerIdentity>> findPlayer(String name) {
        return supply(() -> sqliteStorage.findPlayer(name));
    }

    public CompletableFuture<List<ViolationSummary>> recentViolations(UUID uuid, int limit) {
        return supply(() -> sqliteStorage.recentViolations(uuid, limit));
    }

    public CompletableFuture<List<NamedViolationSummary>> recentViolations(int limit) {
        return supply(() -> sqliteStorage.recentViolations(limit));
    }

    public CompletableFuture<List<MiningSummary>> recentMining(UUID uuid, int limit) {
        return supply(() -> sqliteStorage.recentMining(uuid, limit));
    }

    public CompletableFuture<Integer> alertsToday() {
        // Start of today at local midnight in the system zone, computed on the caller's thread.
        // For example, a call at 14:30 counts alerts created since 00:00 of the same local day.
        long start = java.time.LocalDate.now(java.time.ZoneId.systemDefault())
                .atStartOfDay(java.time.ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli();
        return supply(() -> sqliteStorage.alertsSince(start));
    }

    public CompletableFuture<List<ReportSummary>> reports(int limit) {
        return supply(() -> sqliteStorage.reports(limit));
    }

    public CompletableFuture<Void> markAlertReviewed(long id) {
        // Unlike supply, this has no started check, and a SQLException is only logged, so the
        // future completes normally even when the update fails.
        return CompletableFuture.runAsync(() -> runSql(() -> sqliteStorage.markAlertReviewed(id)), queue);
    }

    public CompletableFuture<Path> generateReport(PlayerIdentity identity) {
        // The whole report runs as one queue task, so its reads and its report-row insert cannot
        // interleave with queued writes. It uses at most 100 violations and 200 mining events. Any
        // failure, including IO, is rethrown as IllegalStateException, and the future then
        // completes exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<ViolationSummary> violations = sqliteStorage.recentViolations(identity.uuid(), 100);
                List<MiningSummary> mining = sqliteStorage.recentMining(identity.uuid(), 200);
                Path dir = plugin.getDataFolder().toPath().resolve("reports");
                Files.createDirectories(dir);
                // Each character outside letters, digits, underscore, dot and hyphen becomes an
                // underscore, so "a b!" becomes "a_b_".
                String safeName = identity.name().replaceAll("[^A-Za-z0-9_.-]", "_");
                // The name is the player name, a hyphen and the local ISO date. A second report
                // for the same player on the same day therefore replaces the first, because
                // writeString truncates an existing file.
                Path file = dir.resolve(safeName + "-" + java.time.LocalDate.now(java.time.ZoneId.systemDefault()) + ".html");
                Files.writeString(file, renderHtml(identity, violations, mining), java.nio.charset.StandardCharsets.UTF_8);
                // The report row is inserted only after the file has been written successfully.
                sqliteStorage.insertReport(identity.uuid(), file);
                return file;
            } catch (Exception exception) {
                throw new IllegalStateException("Could not generate report: " + exception.getMessage(), exception);
            }
        }, queue);
    }

    public int queuedWrites() {
        // Counts tasks waiting behind the one currently running. The constructor always builds a
        // ThreadPoolExecutor, so the pattern match takes the first branch.
        return queue instanceof ThreadPoolExecutor executor ? executor.getQueue().size() : -1;
    }

    public boolean isStarted() {
        return started;
    }

    public String statusLine() {
        return started ? "SQLite active, JSONL active" : "JSONL active, SQLite disabled";
    }

    public List<String> recentLogLines(String type, int maxLines) {
        // Runs on the caller's thread, not the queue, and reads the whole chosen file into memory.
        Path logs = plugin.getDataFolder().toPath().resolve("logs");
        if (!Files.isDirectory(logs)) {
            return List.of();
        }
        // A null or blank type becomes an empty prefix, which matches every file, so the newest
        // log of any kind is returned.
        String prefix = type == null || type.isBlank() ? "" : type;
        try (var stream = Files.list(logs)) {
            Optional<Path> newest = stream
                    .filter(path -> path.getFileName().toString().startsWith(prefix))
                    .max(java.util.Comparator.comparingLong(path -> path.toFile().lastModified()));
            if (newest.isEmpty()) {
                return List.of();
            }
            List<String> lines = Files.readAllLines(newest.get(), java.nio.charset.StandardCharsets.UTF_8);
            int from = Math.max(0, lines.size() - Math.max(1, maxLines));
            // Copied into a new list because subList is only a view over the full list that was
            // read.
            return new ArrayList<>(lines.subList(from, lines.size()));
        } catch (IOException exception) {
            // Read errors are returned as a single message line rather than thrown.
            return List.of("Could not read logs: " + exception.getMessage());
        }
    }

    private <T> CompletableFuture<T> supply(SqlSupplier<T> supplier) {
        // Fails at once without queueing anything when SQLite never started.
        if (!started) {
            CompletableFuture<T> failed = new CompletableFuture<>();
            failed.completeExceptionally(new IllegalStateException("SQLite storage is not available."));
            return failed;
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                return supplier.get();
            } catch (SQLException exception) {
                // Wrapped because the supplyAsync lambda cannot throw a checked SQLException;
                // callers see it as the cause of a CompletionException.
                throw new IllegalStateException(exception);
            }
        }, queue);
    }

    /**
     * Logs and swallows SQLException, so a failed insert neither stops the worker nor reaches the
     * code that recorded the data.
     */
    private void runSql(SqlRunnable runnable) {
        try {
            runnable.run();
        } catch (SQLException exception) {
            logManager.warn("SQLite write failed.", exception);
        }
    }

    /**
     * Text fields go through JsonUtil.escape before insertion, while numbers are appended
     * directly. Timestamps are printed as Instant values in ISO-8601 UTC, VL with one decimal and
     * the score with two.
     */
    private String renderHtml(PlayerIdentity identity, List<ViolationSummary> violations, List<MiningSummary> mining) {
        StringBuilder builder = new StringBuilder();
        builder.append("<!doctype html><html><head><meta charset=\"utf-8\"><title>VeilMineX Report</title>\n");
        builder.append("<style>body{font-family:Inter,Arial,sans-serif;background:#101319;color:#e7edf5;margin:32px}");
        builder.append("table{border-collapse:collapse;width:100%;margin:16px 0}td,th{border-bottom:1px solid #293241;padding:8px;text-align:left}");
        builder.append("h1,h2{color:#7dd3fc}.pill{display:inline-block;background:#163244;color:#b8ecff;padding:4px 8px;border-radius:6px}</style>\n");
        builder.append("</head><body>\n");
        builder.append("<h1>VeilMineX Player Report</h1>");
        builder.append("<p><span class=\"pill\">").append(JsonUtil.escape(identity.name())).append("</span> ");
        builder.append(JsonUtil.escape(identity.uuid().toString())).append(" ").append(JsonUtil.escape(identity.editionType())).append("</p>");
        builder.append("<h2>Recent Violations</h2><table><tr><th>Time</th><th>Check</th><th>VL</th><th>World</th><th>Coords</th><th>Details</th></tr>");
        for (ViolationSummary violation : violations) {
            builder.append("<tr><td>").append(Instant.ofEpochMilli(violation.createdAt())).append("</td><td>")
                    .append(JsonUtil.escape(violation.checkName())).append("</td><td>")
                    .append(String.format("%.1f", violation.vl())).append("</td><td>")
                    .append(JsonUtil.escape(violation.world())).append("</td><td>")
                    .append(violation.x()).append(",").append(violation.y()).append(",").append(violation.z()).append("</td><td>")
                    .append(JsonUtil.escape(violation.detailsJson())).append("</td></tr>");
        }
        builder.append("</table><h2>Recent Mining Events</h2><table><tr><th>Time</th><th>Block</th><th>World</th><th>Coords</th><th>Tool</th><th>Direct Score</th></tr>");
        for (MiningSummary event : mining) {
            builder.append("<tr><td>").append(Instant.ofEpochMilli(event.createdAt())).append("</td><td>")
                    .append(JsonUtil.escape(event.blockType())).append("</td><td>")
                    .append(JsonUtil.escape(event.world())).append("</td><td>")
                    .append(event.x()).append(",").append(event.y()).append(",").append(event.z()).append("</td><td>")
                    .append(JsonUtil.escape(event.toolType())).append("</td><td>")
                    .append(String.format("%.2f", event.directToOreScore())).append("</td></tr>");
        }
        builder.append("</table></body></html>");
        return builder.toString();
    }

    /**
     * Lets lambdas passed to supply throw SQLException, which Supplier does not allow.
     */
    private interface SqlSupplier<T> {
        T get() throws SQLException;
    }

    /**
     * Same purpose as SqlSupplier for tasks with no result, used by runSql.
     */
    private interface SqlRunnable {
        void run() throws SQLException;
    }

    public record PlayerIdentity(UUID uuid, String name, String editionType) {
    }

    public record ViolationRecord(UUID uuid, String name, String editionType, String checkName, double vl, String world,
                                  int x, int y, int z, int ping, double tps, String detailsJson, long createdAt) {
    }

    public record MiningRecord(UUID uuid, String name, String editionType, String blockType, String world,
                               int x, int y, int z, String toolType, double directToOreScore, long createdAt) {
    }

    public record AlertRecord(UUID uuid, String alertType, String message, String severity, long createdAt) {
    }

    public record ViolationSummary(String checkName, double vl, String world, int x, int y, int z,
                                   String detailsJson, long createdAt) {
    }

    public record NamedViolationSummary(long id, UUID uuid, String name, String checkName, double vl, String world,
                                        int x, int y, int z, String detailsJson, long createdAt) {
    }

    public record MiningSummary(String blockType, String world, int x, int y, int z, String toolType,
                                double directToOreScore, long createdAt) {
    }

    public record ReportSummary(long id, UUID uuid, String name, String path, long createdAt) {
    }

    /**
     * Daemon threads do not keep the JVM alive, and the fixed name marks the worker in thread
     * dumps.
     */
    private static final class StorageThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "VeilMineX-SQLite");
            thread.setDaemon(true);
            return thread;
        }
    }
}
