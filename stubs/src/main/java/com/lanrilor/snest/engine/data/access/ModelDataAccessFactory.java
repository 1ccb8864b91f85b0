package com.lanrilor.snest.engine.data.access;

import com.lanrilor.snest.engine.container.Meta;

/** Stand-in for the snest platform's data access registry (the platform cannot be had here). */
public final class ModelDataAccessFactory {

    private ModelDataAccessFactory() {
    }

    public static ModelDataAccess getDataAccess(ModelTypeEnum type) {
        return Meta::close;
    }

    /** Releases what a Meta holds. */
    public interface ModelDataAccess {
        void close(Meta meta);
    }
}
