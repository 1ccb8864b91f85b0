package stubs.host;

import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Part of the snest host stand-in: the records of one model, kept in memory by id, in creation order. */
public final class Records {
    private final Map<String, Map<String, Object>> rows = new LinkedHashMap<>();

    /** Adds a record; a given {@code id} is kept, else a new one is made. Returns the id. */
    public synchronized String create(Map<String, Object> values) {
        Map<String, Object> row = new LinkedHashMap<>(values);
        Object id = row.get("id");
        String key = id == null || String.valueOf(id).isEmpty() ? IdGenerator.nextId() : String.valueOf(id);
        row.put("id", key);
        rows.put(key, row);
        return key;
    }

    public synchronized void update(String id, Map<String, Object> values) {
        Map<String, Object> row = rows.get(id);
        if (row != null) {
            row.putAll(values);
            row.put("id", id);
        }
    }

    /** The given fields ({@code *} for all) of the records that exist, in the order of the ids. */
    public synchronized List<Map<String, Object>> read(List<String> ids, List<String> fields) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> row = rows.get(id);
            if (row != null) {
                result.add(project(row, fields));
            }
        }
        return result;
    }

    /**
     * The records that match, ordered by {@code order} ("field [asc|desc], …"; blank keeps creation order),
     * from {@code offset}, at most {@code limit} of them (0 or less: no limit).
     */
    public synchronized List<Map<String, Object>> search(Filter filter, List<String> fields, int limit, int offset,
                                                         String order) {
        List<Map<String, Object>> found = rows.values().stream()
                .filter(row -> filter == null || filter.matches(row))
                .collect(Collectors.toList());
        Comparator<Map<String, Object>> comparator = null;
        if (order != null && !order.isBlank()) {
            for (String part : order.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<Map<String, Object>> next = Comparator.comparing(
                        row -> row.get(words[0]) == null ? "" : String.valueOf(row.get(words[0])));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    next = next.reversed();
                }
                comparator = comparator == null ? next : comparator.thenComparing(next);
            }
            found.sort(comparator);
        }
        return found.stream()
                .skip(Math.max(offset, 0))
                .limit(limit > 0 ? limit : Long.MAX_VALUE)
                .map(row -> project(row, fields))
                .collect(Collectors.toList());
    }

    private static Map<String, Object> project(Map<String, Object> row, List<String> fields) {
        if (fields == null || fields.contains("*")) {
            return new LinkedHashMap<>(row);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", row.get("id"));
        for (String field : fields) {
            result.put(field, row.get(field));
        }
        return result;
    }
}
