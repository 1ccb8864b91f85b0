package com.lanrilor.snest.engine.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Stand-in for the snest platform's settings (the platform cannot be had here): the properties file the host
 * was started with, with system properties over it; other files are read from the same folder.
 */
public final class ConfigUtils {
    private static Properties settings = new Properties();
    private static Path folder = Paths.get(".");

    private ConfigUtils() {
    }

    /** Host side: loads the settings file. */
    public static void init(Path settingsFile) {
        settings = load(settingsFile);
        folder = settingsFile.toAbsolutePath().getParent();
    }

    public static String get(String key) {
        return System.getProperty(key, settings.getProperty(key));
    }

    public static String getOrDefault(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    public static Properties load(String fileName) {
        return load(folder.resolve(fileName));
    }

    private static Properties load(Path file) {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
