package com.lanrilor.snest.engine.data;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.rule.Filter;
import stubs.host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the snest platform's record set (the platform cannot be had here): the ids of some records of
 * one model, bound to a Meta. Services are dispatched by the host; records live in the host's memory.
 */
public class RecordSet {
    private final Meta meta;
    private final String model;
    private final List<String> ids;

    public RecordSet(Meta meta, String model, List<String> ids) {
        this.meta = meta;
        this.model = model;
        this.ids = Collections.unmodifiableList(new ArrayList<>(ids));
    }

    public Meta getMeta() {
        return meta;
    }

    public String getModel() {
        return model;
    }

    /** Runs a service of this model (its own method, its parent's, or a built-in one). */
    @SuppressWarnings("unchecked")
    public <T> T call(String service, Object... args) {
        return (T) Host.call(this, service, args, false);
    }

    /** Runs the built-in operation, skipping the model's own method of that name. */
    @SuppressWarnings("unchecked")
    public <T> T callSuper(Class<?> ignored, String service, Object... args) {
        return (T) Host.call(this, service, args, true);
    }

    public List<Map<String, Object>> search(Filter filter, List<String> fields, int limit, int offset, String order) {
        return Host.records(model).search(filter, fields, limit, offset, order);
    }

    public RecordSet find(Filter filter, int limit, int offset, String order) {
        List<String> found = new ArrayList<>();
        for (Map<String, Object> row : search(filter, Collections.singletonList("id"), limit, offset, order)) {
            found.add(String.valueOf(row.get("id")));
        }
        return browse(found);
    }

    public RecordSet create(Map<String, Object> values) {
        return create(Collections.singletonList(values));
    }

    public RecordSet create(List<Map<String, Object>> valuesList) {
        List<String> created = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            created.add(Host.records(model).create(values));
        }
        return browse(created);
    }

    public boolean update(Map<String, Object> values) {
        for (String id : ids) {
            Host.records(model).update(id, values);
        }
        return true;
    }

    public RecordSet browse(String... ids) {
        return browse(Arrays.asList(ids));
    }

    public RecordSet browse(List<String> ids) {
        return new RecordSet(meta, model, ids);
    }

    public List<Map<String, Object>> read(List<String> fields) {
        return Host.records(model).read(ids, fields);
    }

    /** The field of the first record. */
    public Object get(String field) {
        List<Map<String, Object>> rows = ids.isEmpty() ? Collections.emptyList() : read(Collections.singletonList(field));
        return rows.isEmpty() ? null : rows.get(0).get(field);
    }

    public String getStr(String field) {
        Object value = get(field);
        return value == null ? null : String.valueOf(value);
    }

    /** Sets the field on every record of the set. */
    public void set(String field, Object value) {
        update(Collections.singletonMap(field, value));
    }

    public String getId() {
        return ids.isEmpty() ? null : ids.get(0);
    }

    public String[] getIds() {
        return ids.toArray(new String[0]);
    }

    public int size() {
        return ids.size();
    }

    public boolean any() {
        return !ids.isEmpty();
    }

    @Override
    public String toString() {
        return model + ids;
    }
}
