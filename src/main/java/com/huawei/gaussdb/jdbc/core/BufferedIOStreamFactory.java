/*
 * Supplies the buffered input and output streams wrapped around a connection's raw streams.
 * getBufferedIOStreamFactory either instantiates by reflection a class named in the
 * IO_STREAM_FACTORY property, or falls back to one of two shared default factories. Which default
 * is used depends on whether DBConnectionTracker reports unplanned ALT as enabled for the given
 * properties. The two defaults differ only on the input side, a plain VisibleBufferedInputStream
 * or a UALTVisibleBufferedInputStream; both wrap output in a BufferedOutputStream of the requested
 * size.
 */
package com.huawei.gaussdb.jdbc.core;

import com.huawei.gaussdb.jdbc.PGProperty;
import com.huawei.gaussdb.jdbc.core.v3.UALTVisibleBufferedInputStream;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.DBConnectionTracker;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.ObjectFactory;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Creates the buffered input and output streams used by a connection.
 * A custom factory can be configured through IO_STREAM_FACTORY; otherwise
 * a default factory is chosen depending on whether unplanned ALT is enabled.
 */
public abstract class BufferedIOStreamFactory {
    /**
     * Holder class, so each default factory is created by JVM class initialization only when first
     * requested, then shared by every caller.
     */
    private static class SingletonHolder {
        private static final DefaultUaltBufferedIOStreamFactory DEFAULT_UALT_BUFFERED_IO_STREAM_FACTORY =
                    new DefaultUaltBufferedIOStreamFactory();
        private static final DefaultBufferedIOStreamFactory DEFAULT_BUFFERED_IO_STREAM_FACTORY =
                    new DefaultBufferedIOStreamFactory();

    }

    public abstract VisibleBufferedInputStream createVisibleBufferedInputStream(InputStream in, int size);

    public abstract OutputStream createOutputStream(OutputStream rawStream, int defaultBufferSize);


    /**
     * Instantiates a BufferedIOStreamFactory class as specified by the IO_STREAM_FACTORY property.
     *
     * @param info the connection properties
     * @return a BufferedIOStreamFactory
     * @throws PSQLException if class cannot be instantiated
     */
    public static BufferedIOStreamFactory getBufferedIOStreamFactory(Properties info)
            throws PSQLException {
        String ioStreamFactoryClassName = PGProperty.IO_STREAM_FACTORY.get(info);
        // A missing or empty property means no custom class, so the default is chosen from these
        // same properties.
        if (ioStreamFactoryClassName == null || ioStreamFactoryClassName.isEmpty()) {
            return getDefault(info);
        }

        try {
            // Any reflection failure in the catch below is reported as a CONNECTION_FAILURE
            // PSQLException that names the configured class and carries the cause.
            return ObjectFactory.instantiate(BufferedIOStreamFactory.class,
                    ioStreamFactoryClassName, info, false, null);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException("The BufferedIOStreamFactory class provided " + ioStreamFactoryClassName
                            + " could not be instantiated.",
                    PSQLState.CONNECTION_FAILURE, e));
            return null;
        }
    }

    /**
     * Passes empty properties, so the UALT choice rests only on what
     * DBConnectionTracker.enableUALT returns when no settings are given.
     */
    public static BufferedIOStreamFactory getDefault() {
        return getDefault(new Properties());
    }

    private static BufferedIOStreamFactory getDefault(Properties info) {
        // Example: when enableUALT returns true, every caller gets the same UALT factory instance;
        // otherwise every caller gets the same plain one.
        boolean isUnplannedAltEnabled = DBConnectionTracker.enableUALT(info);
        if (isUnplannedAltEnabled) {
            return SingletonHolder.DEFAULT_UALT_BUFFERED_IO_STREAM_FACTORY;
        }
        return SingletonHolder.DEFAULT_BUFFERED_IO_STREAM_FACTORY;
    }

    private static class DefaultBufferedIOStreamFactory extends BufferedIOStreamFactory {
        @Override
        public VisibleBufferedInputStream createVisibleBufferedInputStream(InputStream in, int size) {
            return new VisibleBufferedInputStream(in, size);
        }

        @Override
        public OutputStream createOutputStream(OutputStream rawStream, int defaultBufferSize) {
            return new BufferedOutputStream(rawStream, defaultBufferSize);
        }
    }

    private static class DefaultUaltBufferedIOStreamFactory extends BufferedIOStreamFactory {
        @Override
        public VisibleBufferedInputStream createVisibleBufferedInputStream(InputStream in, int size) {
            return new UALTVisibleBufferedInputStream(in, size);
        }

        @Override
        public OutputStream createOutputStream(OutputStream rawStream, int defaultBufferSize) {
            return new BufferedOutputStream(rawStream, defaultBufferSize);
        }
    }
}
