package com.lanrilor.snest.engine.container;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.Arrays;

/**
 * Stand-in for the snest platform's unit of work (the platform cannot be had here). The host keeps records in
 * memory and writes them at once, so flush, commit and close have nothing to do; use after close is allowed.
 */
public class Meta implements AutoCloseable {

    public RecordSet get(String model, String... ids) {
        return new RecordSet(this, model, Arrays.asList(ids));
    }

    public Meta createNewMeta() {
        return new Meta();
    }

    public void flush() {
    }

    public void commit() {
    }

    @Override
    public void close() {
    }
}
