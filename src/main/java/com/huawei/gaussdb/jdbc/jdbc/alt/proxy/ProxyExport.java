/*
 * Command-line entry point that writes the generated proxy classes to disk as .class files. It
 * loads a fixed list of Replayable config classes and builds a ProxyFactory from them. For every
 * registered interface it asks ClassGenerator for bytecode keyed by interface and config class,
 * then writes each result into this package's directory as found through the context class loader.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.proxy;

import com.huawei.gaussdb.jdbc.jdbc.ProxyFactory;
import com.huawei.gaussdb.jdbc.jdbc.alt.replay.Replayable;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProxyExport {
    public static void main(String[] args) throws IOException, ClassNotFoundException, SQLException {
        List<Class<? extends Replayable>> proxyConfigClasses = loadProxyConfigClasses();
        ProxyFactory proxyFactory = ProxyFactory.createProxyFactory(proxyConfigClasses);
        AnnotationsRegistry annotationsRegistry = proxyFactory.annotationsRegistry;

        // Because values() holds a Value once per interface, a config class proxying several
        // interfaces has all its files generated again on each visit, and each rewrite replaces
        // the earlier file.
        for (AnnotationsRegistry.Value value : annotationsRegistry.values()) {
            Class<?> superclass = value.getSuperclass();
            List<Class<?>> interfacesToProxy = value.getInterfacesToProxy();
            for (Class<?> iface : interfacesToProxy) {
                GeneratedProxyRegistry.Key key = new GeneratedProxyRegistry.Key(iface, superclass);
                // The key pairs the interface with its config class, and its toString gives the
                // class name used for the output file.
                byte[] bytes = ClassGenerator.generateByteCode(key, annotationsRegistry);
                generateClassFile(bytes, key.toString());
            }
        }
    }

    private static void generateClassFile(byte[] bytes, String className) throws IOException, SQLException {
        // find out com.huawei.gaussdb.jdbc.jdbc.alt.proxy path, and get proxy
        // path from Thread.currentThread().getContextClassLoader(), then we will have file location.
        String proxyPackage = ProxyExport.class.getPackage().getName();

        // Resource lookup takes slash-separated names, so the dotted package name becomes a
        // directory path.
        String targetPath = proxyPackage.replace('.', '/');

        // getResource returns the first location the class loader finds for this package, so the
        // files are written there.
        URL targetUrl = Thread.currentThread().getContextClassLoader().getResource(targetPath);
        assert targetUrl != null;

        // Only the simple name after the last dot is used: a key string a.b.Foo yields Foo.class,
        // and a name with no dot is used whole because lastIndexOf returns -1.
        String classFilePath = String.format("%s%s%s.class",
                new File(targetUrl.getPath()).getPath(),
                System.getProperty("file.separator"),
                className.substring(className.lastIndexOf('.') + 1));

        Path path = Paths.get(classFilePath);
        // if file exist, remove it.
        File file = new File(classFilePath);
        // The old file has to be removed first because CREATE_NEW below fails when the file
        // already exists; a failed delete is reported as an SQLException.
        if (file.exists()) {
            boolean delete = file.delete();
            if (!delete) {
                String message = String.format("delete class file failed! file path %s", classFilePath);
                ExceptionUtil.logAndThrowSQLException(new SQLException(message));
            }
        }

        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(Files.newOutputStream(path, StandardOpenOption.CREATE_NEW))) {
            bufferedOutputStream.write(bytes);
        }
    }

    /**
     * Returns only the names that load, implement Replayable and are not abstract. A name that
     * cannot be loaded stops the whole export with ClassNotFoundException instead of being
     * skipped.
     */
    private static List<Class<? extends Replayable>> loadProxyConfigClasses() throws ClassNotFoundException {
        ArrayList<String> classPaths = new ArrayList<>();
        classPaths.add("com.huawei.gaussdb.jdbc.jdbc.alt.replay.ReplayableCallableStatement");
        classPaths.add("com.huawei.gaussdb.jdbc.jdbc.alt.replay.ReplayableChainedStreamBuilder");
        classPaths.add("com.huawei.gaussdb.jdbc.jdbc.alt.replay.ReplayableConnection");
        classPaths.add("com.huawei.gaussdb.jdbc.jdbc.alt.replay.ReplayableCopyManager");
        classPaths.add("com.huawei.gaussdb.jdbc.jdbc.alt.replay.ReplayablePreparedStatement");
        classPaths.add("com.huawei.gaussdb.jdbc.jdbc.alt.replay.ReplayableReplicationConnection");
        classPaths.add("com.huawei.gaussdb.jdbc.jdbc.alt.replay.ReplayableResultSet");
        classPaths.add("com.huawei.gaussdb.jdbc.jdbc.alt.replay.ReplayableResultSetMetaData");
        classPaths.add("com.huawei.gaussdb.jdbc.jdbc.alt.replay.ReplayableStatement");

        List<Class<? extends Replayable>> proxyConfigClasses = new ArrayList<>();
        for (String classPath : classPaths) {
            Class<?> clazz = Class.forName(classPath);
            if (Replayable.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
                proxyConfigClasses.add(clazz.asSubclass(Replayable.class));
            }
        }

        return proxyConfigClasses;
    }
}
