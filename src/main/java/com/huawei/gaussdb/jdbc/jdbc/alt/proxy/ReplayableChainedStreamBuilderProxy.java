/*
 * Forwards ChainedStreamBuilder calls to a delegate builder, extending
 * ReplayableChainedStreamBuilder. getConnection passes the delegate's connection through the
 * shared ProxyFactory, while logical and physical return the delegate's builders directly.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.proxy;

import com.huawei.gaussdb.jdbc.jdbc.ProxyFactory;
import com.huawei.gaussdb.jdbc.jdbc.alt.replay.ReplayableChainedStreamBuilder;
import com.huawei.gaussdb.jdbc.replication.fluent.ChainedStreamBuilder;

public class ReplayableChainedStreamBuilderProxy extends ReplayableChainedStreamBuilder implements ChainedStreamBuilder {

    private ChainedStreamBuilder delegate;

    private final ProxyFactory proxyFactory;

    public ReplayableChainedStreamBuilderProxy(ChainedStreamBuilder delegate, ProxyFactory proxyFactory) {
        this.delegate = delegate;
        this.proxyFactory = proxyFactory;
    }

    public com.huawei.gaussdb.jdbc.core.BaseConnection getConnection() {
        // getConnection declares no checked exception, so any Throwable raised by the delegate or
        // the factory is rethrown unchanged through rethrow instead of being wrapped.
        try {
            return (com.huawei.gaussdb.jdbc.core.BaseConnection) proxyFactory.proxyFor(delegate.getConnection());
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public com.huawei.gaussdb.jdbc.replication.fluent.logical.ChainedLogicalStreamBuilder logical() {
        // The logical and physical builders come back exactly as the delegate returns them and do
        // not pass through the factory.
        return delegate.logical();
    }

    public com.huawei.gaussdb.jdbc.replication.fluent.physical.ChainedPhysicalStreamBuilder physical() {
        return delegate.physical();
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T does nothing at runtime, so the original throwable
        // propagates with its own type; the RuntimeException return type only lets callers write
        // "throw rethrow(e)" and is never actually returned.
        throw (T) thrown;
    }
}
