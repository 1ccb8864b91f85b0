/*
 * Opens a gns connection to one of the hosts listed in the properties, trying them in random order
 * and returning the first one that accepts the socket and the startup packet.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.connection;

import com.huawei.gaussdb.jdbc.PGProperty;
import com.huawei.gaussdb.jdbc.core.SocketFactoryFactory;
import com.huawei.gaussdb.jdbc.jdbc.alt.exception.ALTException;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.LoggerUtil;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.SocketFactory;

public class GnsConnectionFactoryImpl implements GnsConnectionFactory {
    private static final Log LOGGER = Logger.getLogger(GnsConnectionFactoryImpl.class.getName());

    /**
     * Creates a GnsConnection.
     *
     * @param properties               properties
     * @param timeout                  timeout
     * @return gnsConnection           gnsConnection
     * @throws ALTException connection error
     */
    @Override
    public GnsConnection openGnsConnection(Properties properties, long timeout)
            throws ALTException {
        SocketFactory socketFactory;
        try {
            // Socket factory errors are rethrown as ALTException with the original cause kept, so
            // callers only handle the method's one checked exception.
            socketFactory = SocketFactoryFactory.getSocketFactory(properties);
        } catch (PSQLException e) {
            throw new ALTException(e.getMessage(), e.getCause());
        }
        String altClusterId = GnsConnectionPropParser.getAltClusterId(properties);
        List<HostSpec> gnsServers = GnsConnectionPropParser.getGnsHostSpecs(properties);
        // Checked before shuffling, so an empty host list fails with a message that shows the
        // configured gns property.
        if (gnsServers.isEmpty()) {
            throw new ALTException("No gns is available. Check whether "
                    + PGProperty.GNS.get(properties) + " are correct.");
        }

        // Ignore the client's order and shuffle it , which makes sure,every gns has even opportunities.
        Collections.shuffle(gnsServers);
        // Failures are handled per host: an IOException is logged and the next host is tried. With
        // hosts A and B shuffled to B, A, a refused B still ends with a connection to A.
        for (HostSpec hostSpec : gnsServers) {
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Connect to gns: " + hostSpec + ".");
                }
                GnsConnection connection = new GnsConnectionImpl(altClusterId, hostSpec, properties);
                connection.connect(socketFactory, timeout);
                return connection;
            } catch (IOException ace) {
                LoggerUtil.warn(LOGGER, "Can't connect to gns: " + hostSpec + ".");
            }
        }
        // Reached only when the connection to every host has failed.
        throw new ALTException("Could not find a active gns:"
                + PGProperty.GNS.get(properties));
    }
}
