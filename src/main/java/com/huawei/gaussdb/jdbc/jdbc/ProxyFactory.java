/*
 * Wraps JDBC driver objects in generated proxy classes when a delegate-to-interface mapping and a
 * registered annotation configuration both exist for them. proxyFor maps the delegate's runtime
 * class to an interface and asks the annotations registry for that interface's entry. It then
 * resolves a proxy constructor taking (interface, ProxyFactory) and invokes it with the delegate
 * and this factory. Constructors are cached per delegate class, and generated proxy classes per
 * interface/superclass key. Reflection failures are logged and rethrown as SQLException.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.copy.Copy;
import com.huawei.gaussdb.jdbc.copy.CopyManager;
import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.AnnotationsRegistry;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.GeneratedProxyRegistry;
import com.huawei.gaussdb.jdbc.jdbc.alt.replay.Replayable;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.replication.PGReplicationConnection;
import com.huawei.gaussdb.jdbc.replication.PGReplicationConnectionImpl;
import com.huawei.gaussdb.jdbc.replication.fluent.ChainedStreamBuilder;
import com.huawei.gaussdb.jdbc.replication.fluent.ReplicationStreamBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyFactory {
    // Maps a concrete delegate class to the interface its proxy implements.
    private static final Map<Class<?>, Class<?>> delegateToInterface;
    private static Log LOGGER = Logger.getLogger(PgStatement.class.getName());

    static {
        delegateToInterface = new ConcurrentHashMap<>();

        delegateToInterface.put(PgConnection.class, BaseConnection.class);
        delegateToInterface.put(PgStatement.class, GsStatement.class);
        delegateToInterface.put(PgPreparedStatement.class, GsPreparedStatement.class);
        // Two delegate classes share GsPreparedStatement, so they resolve to the same
        // generated-proxy key whenever the registered superclass matches.
        delegateToInterface.put(MPreparedStatement.class, GsPreparedStatement.class);
        delegateToInterface.put(PgCallableStatement.class, GsCallableStatement.class);
        delegateToInterface.put(PgResultSet.class, ResultSet.class);
        delegateToInterface.put(CopyManager.class, Copy.class);
        delegateToInterface.put(PGReplicationConnectionImpl.class, PGReplicationConnection.class);
        delegateToInterface.put(PgResultSetMetaData.class, ResultSetMetaData.class);
        delegateToInterface.put(ReplicationStreamBuilder.class, ChainedStreamBuilder.class);
    }

    /**
     * Only interfaces covered by the registered configuration classes get proxies; proxyFor hands
     * back any other delegate unwrapped.
     */
    public static ProxyFactory createProxyFactory(List<Class<? extends Replayable>> proxyConfigClasses) {
        final ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.annotationsRegistry.register(proxyConfigClasses);
        return proxyFactory;
    }

    public final AnnotationsRegistry annotationsRegistry = new AnnotationsRegistry();
    private final GeneratedProxyRegistry generatedRegistry = new GeneratedProxyRegistry();
    /**
     * Filled only at the put below, when a generated-registry lookup succeeds.
     */
    private final Map<Class<?>, Constructor<?>> delegateClassToProxyConstructor = new ConcurrentHashMap<>();

    public final <T> T proxyFor(final T delegate) throws SQLException {
        // A null delegate yields null, so nullable results can be passed straight through.
        if (Objects.isNull(delegate)) {
            return null;
        }
        final Class<?> delegateClass = delegate.getClass();
        // The lookup uses the exact runtime class, so an unlisted subclass of, say, PgStatement
        // finds no interface and is returned as is.
        Class<?> mostSuitableInterface = delegateToInterface.get(delegateClass);
        if (Objects.isNull(mostSuitableInterface)) {
            return delegate;
        }

        final AnnotationsRegistry.Value annotationsRegistryValue = annotationsRegistry.get(mostSuitableInterface);
        if (Objects.isNull(annotationsRegistryValue)) {
            return delegate;
        }

        try {
            // First call for a class loads the proxy and stores it only in generatedRegistry; the
            // second call hits that registry and fills this cache; the third is served from here.
            Constructor<?> cachedConstructor = delegateClassToProxyConstructor.get(delegateClass);
            if (Objects.nonNull(cachedConstructor)) {
                return (T) cachedConstructor.newInstance(delegate, this);
            }

            final Class<?> superclass = annotationsRegistryValue.getSuperclass();
            final GeneratedProxyRegistry.Key key = new GeneratedProxyRegistry.Key(mostSuitableInterface, superclass);

            GeneratedProxyRegistry.Value generatedProxyRegistryValue = generatedRegistry.get(key);
            if (generatedProxyRegistryValue != null) {
                Constructor<?> constructor = generatedProxyRegistryValue.getConstructor();
                delegateClassToProxyConstructor.put(delegateClass, constructor);

                return (T) constructor.newInstance(delegate, this);
            }

            // The generated class name is key.toString(), loaded and initialized through the
            // superclass's class loader; an absent class raises ClassNotFoundException.
            final Class<?> proxyClass = Class.forName(key.toString(), true, superclass.getClassLoader());
            // The proxy must expose a public constructor taking the mapped interface and a
            // ProxyFactory, matching the newInstance(delegate, this) calls.
            final Constructor<?> constructor = proxyClass.getConstructor(mostSuitableInterface, ProxyFactory.class);

            generatedRegistry.put(key, new GeneratedProxyRegistry.Value(constructor));

            return (T) constructor.newInstance(delegate, this);
        } catch (final InstantiationException | IllegalAccessException | InvocationTargetException
                       | ClassNotFoundException | NoSuchMethodException exception) {
            // Every reflective failure is logged with its cause before being wrapped, so callers
            // only have to handle SQLException.
            LOGGER.error(exception.getMessage(), exception);
            throw new SQLException(exception);
        }
    }

}
