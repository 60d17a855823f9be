package com.zallara.veilmine.storage;

import com.zallara.veilmine.VeilMinePlugin;
import com.zallara.veilmine.util.JsonUtil;

import java.io.IOException;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Appends one JSON line a record to logs/violations-DATE.jsonl or logs/mining-DATE.jsonl. Failures
 * are logged, never thrown.
 */
public final class JsonLogWriter {
    private final VeilMinePlugin plugin;
    private final Path logs;

    public JsonLogWriter(VeilMinePlugin plugin) {
        this.plugin = plugin;
        this.logs = plugin.getDataFolder().toPath().resolve("logs");
    }

    public void start() {
        try {
            Files.createDirectories(logs);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not create " + logs + ".", exception);
        }
    }

    public void writeViolation(StorageManager.ViolationRecord record) {
        write("violation", "violations", record);
    }

    public void writeMining(StorageManager.MiningRecord record) {
        write("mining", "mining", record);
    }

    /**
     * Every record component becomes a field, after the type. Synchronized so lines from several
     * threads never interleave.
     */
    private synchronized void write(String type, String filePrefix, Record record) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("type", type);
        try {
            for (RecordComponent component : record.getClass().getRecordComponents()) {
                values.put(component.getName(), component.getAccessor().invoke(record));
            }
            Path file = logs.resolve(filePrefix + "-" + LocalDate.now() + ".jsonl");
            Files.writeString(file, JsonUtil.object(values) + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not write a " + type + " log line.", exception);
        }
    }
}
