package stubs.host;

import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.SDK;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-ins for the snest platform's own models that the apps call by name (the platform cannot be had here).
 * Each keeps only the behaviour the apps rely on.
 */
public final class PlatformModels {
    private static final Logger LOGGER = LoggerFactory.getLogger("iiot_log_loki");

    private PlatformModels() {
    }

    public static void register() {
        Host.register(BaseMonitor.class);
        Host.register(ApiProxy.class);
        Host.register(LogLoki.class);
        Host.register(SystemConfiguration.class);
        Host.register(BaseDbDatasource.class);
        Host.register(ImportExportExcel.class);
        Host.register(Poland.class);
        Host.register(InfluxdbFlux.class);
    }

    /** App start-up status, kept as records of {@code iiot_base_monitor} whose id is the app name. */
    @SDK.Model(name = "iiot_base_monitor")
    public static class BaseMonitor {
        public void initApp(RecordSet rs, String app) {
            updateAppStartupStatus(rs, app, "启动中", "");
        }

        public void updateAppStartupStatus(RecordSet rs, String app, String status, String message) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", app);
            row.put("app", app);
            row.put("status", status);
            row.put("message", message);
            rs.create(row);
        }
    }

    /** The name of this service in a distributed deployment: setting {@code engine.service.name}. */
    @SDK.Model(name = "ApiProxy")
    public static class ApiProxy {
        public String getCurServiceName(RecordSet rs) {
            return ConfigUtils.getOrDefault("engine.service.name", "server");
        }
    }

    /** Key logs with labels, written to the log. */
    @SDK.Model(name = "iiot_log_loki")
    public static class LogLoki {
        public void debugWithLabels(RecordSet rs, String content, Map<String, String> labels) {
            LOGGER.debug("{} {}", labels, content);
        }

        public void infoWithLabels(RecordSet rs, String content, Map<String, String> labels) {
            LOGGER.info("{} {}", labels, content);
        }

        public void warnWithLabels(RecordSet rs, String content, Map<String, String> labels) {
            LOGGER.warn("{} {}", labels, content);
        }

        public void errorWithLabels(RecordSet rs, String content, Map<String, String> labels) {
            LOGGER.error("{} {}", labels, content);
        }
    }

    /** System settings: records with {@code key} and {@code value}. */
    @SDK.Model(name = "iiot_system_configuration")
    public static class SystemConfiguration {
        public String getByKey(RecordSet rs, String key) {
            List<Map<String, Object>> rows = rs.search(Filter.equal("key", key), Collections.singletonList("value"), 1, 0, "");
            return rows.isEmpty() || rows.get(0).get("value") == null ? null : String.valueOf(rows.get(0).get("value"));
        }

        public String getByKeyWithoutCache(RecordSet rs, String key) {
            return getByKey(rs, key);
        }
    }

    /**
     * The platform database: settings {@code iiot.datasource.url/username/password}, else the url, username
     * and password of {@code dbcp.properties}.
     */
    @SDK.Model(name = "iiot_base_db_datasource")
    public static class BaseDbDatasource {
        public Map<String, Object> getIiotDatasource(RecordSet rs) {
            Properties dbcp = ConfigUtils.load("dbcp.properties");
            Map<String, Object> result = new LinkedHashMap<>();
            for (String key : new String[]{"url", "username", "password"}) {
                result.put(key, ConfigUtils.getOrDefault("iiot.datasource." + key, dbcp.getProperty(key)));
            }
            return result;
        }
    }

    /** Exports sheets of rows as CSV to a file of that name in the folder of setting {@code export.dir}. */
    @SDK.Model(name = "iiot_importexportexcel")
    public static class ImportExportExcel {
        public String fileExport(RecordSet rs, Map<String, List<Map<String, Object>>> sheets, String fileName) {
            Path file = Paths.get(ConfigUtils.getOrDefault("export.dir", "target/exports")).resolve(fileName);
            List<String> lines = new ArrayList<>();
            for (Map.Entry<String, List<Map<String, Object>>> sheet : sheets.entrySet()) {
                lines.add("# " + sheet.getKey());
                Set<String> columns = new LinkedHashSet<>();
                sheet.getValue().forEach(row -> columns.addAll(row.keySet()));
                lines.add(csv(new ArrayList<>(columns)));
                for (Map<String, Object> row : sheet.getValue()) {
                    List<Object> cells = new ArrayList<>();
                    columns.forEach(column -> cells.add(row.get(column)));
                    lines.add(csv(cells));
                }
            }
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.write(file, lines, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return file.toString();
        }

        private static String csv(List<?> cells) {
            List<String> quoted = new ArrayList<>();
            for (Object cell : cells) {
                String text = cell == null ? "" : String.valueOf(cell);
                quoted.add(text.matches(".*[\",\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text);
            }
            return String.join(",", quoted);
        }
    }

    /**
     * Condition filtering: the spans of time in which a condition over property values holds, per entity.
     */
    @SDK.Model(name = "iiot_poland")
    public static class Poland {
        /**
         * Replays the rows ({@code entity_id, custom_property_id, value, time}: last values before the window, then
         * state changes) per entity in time order, evaluates the condition (the syntax of {@code Filter.parse},
         * over property ids) after each change, and returns {@code [{entity_id, start_time, end_time}]} for the
         * spans where it holds; {@code end_time} is null for a span still open at the end.
         */
        public List<Map<String, Object>> parsePolandList(RecordSet rs, String condition, List<Map<String, Object>> rows,
                                                         Long endTime) {
            Filter filter = Filter.parse(condition);
            Map<String, List<Map<String, Object>>> byEntity = new LinkedHashMap<>();
            rows.forEach(row -> byEntity.computeIfAbsent(String.valueOf(row.get("entity_id")), k -> new ArrayList<>()).add(row));
            List<Map<String, Object>> spans = new ArrayList<>();
            for (Map.Entry<String, List<Map<String, Object>>> entity : byEntity.entrySet()) {
                List<Map<String, Object>> changes = new ArrayList<>(entity.getValue());
                changes.sort(java.util.Comparator.comparingLong(row -> millis(row.get("time"))));
                Map<String, Object> state = new LinkedHashMap<>();
                Long start = null;
                for (int i = 0; i < changes.size(); i++) {
                    long time = millis(changes.get(i).get("time"));
                    state.put(String.valueOf(changes.get(i).get("custom_property_id")), changes.get(i).get("value"));
                    if (i + 1 < changes.size() && millis(changes.get(i + 1).get("time")) == time) {
                        continue;
                    }
                    boolean holds = filter.matches(state);
                    if (holds && start == null) {
                        start = time;
                    } else if (!holds && start != null) {
                        spans.add(span(entity.getKey(), start, time));
                        start = null;
                    }
                }
                if (start != null) {
                    spans.add(span(entity.getKey(), start, null));
                }
            }
            return spans;
        }

        private static Map<String, Object> span(String entityId, Long start, Long end) {
            Map<String, Object> span = new LinkedHashMap<>();
            span.put("entity_id", entityId);
            span.put("start_time", start);
            span.put("end_time", end);
            return span;
        }

        private static long millis(Object time) {
            return time instanceof java.util.Date ? ((java.util.Date) time).getTime() : Long.parseLong(String.valueOf(time));
        }
    }

    /** Reads the Flux tables of the InfluxDB store's condition-filter jobs into rows. */
    @SDK.Model(name = "iiot_influxdb_flux")
    public static class InfluxdbFlux {
        /** One row per series and time: {@code time} in ms, the tags, and each field's value under its name. */
        public List<Map<String, Object>> parseFluxList(RecordSet rs, List<FluxTable> tables) {
            Map<List<Object>, Map<String, Object>> rows = new LinkedHashMap<>();
            for (FluxTable table : tables) {
                for (FluxRecord record : table.getRecords()) {
                    Map<String, Object> tags = new LinkedHashMap<>();
                    record.getValues().forEach((column, value) -> {
                        if (!column.startsWith("_") && !"result".equals(column) && !"table".equals(column)) {
                            tags.put(column, value);
                        }
                    });
                    Long time = record.getTime() == null ? null : record.getTime().toEpochMilli();
                    Map<String, Object> row = rows.computeIfAbsent(Arrays.asList(tags, time), k -> {
                        Map<String, Object> created = new LinkedHashMap<>();
                        created.put("time", time);
                        created.putAll(tags);
                        return created;
                    });
                    row.put(record.getField() == null ? "value" : record.getField(), record.getValue());
                }
            }
            return new ArrayList<>(rows.values());
        }

        /** The total of {@code _value} over every record. */
        public Long parseFluxCount(RecordSet rs, List<FluxTable> tables) {
            long total = 0;
            for (FluxTable table : tables) {
                for (FluxRecord record : table.getRecords()) {
                    total += record.getValue() == null ? 0 : ((Number) record.getValue()).longValue();
                }
            }
            return total;
        }

        /** {@code [{entity_id, custom_property_id, value, time = startTime}]}, the tag split once at "_". */
        public List<Map<String, Object>> parseFluxAgg(RecordSet rs, List<FluxTable> tables, Long startTime) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (FluxTable table : tables) {
                for (FluxRecord record : table.getRecords()) {
                    String[] ids = String.valueOf(record.getValueByKey("custom_property_id")).split("_", 2);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("entity_id", ids[0]);
                    row.put("custom_property_id", ids.length > 1 ? ids[1] : null);
                    row.put("value", record.getValue());
                    row.put("time", startTime);
                    rows.add(row);
                }
            }
            return rows;
        }
    }
}
