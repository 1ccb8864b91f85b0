package stubs.host;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Stand-in for the snest platform that loads the apps (the platform cannot be had here): a registry of model
 * classes by their annotation name, one instance per model, dispatch of {@code rs.call(service, args…)} to the
 * model's public {@code (RecordSet, …)} methods, and in-memory records for every model.
 */
public final class Host {
    private static final Map<String, ModelEntry> MODELS = new ConcurrentHashMap<>();
    private static final Map<String, Records> RECORDS = new ConcurrentHashMap<>();
    private static final Object NO = new Object();

    private Host() {
    }

    /** Registers the model classes of the given packages that are on the class path (without loading them). */
    public static List<String> registerPackages(String... packages) {
        List<String> names = new ArrayList<>();
        ClassLoader loader = Host.class.getClassLoader();
        for (String pkg : packages) {
            try {
                Enumeration<URL> roots = loader.getResources(pkg.replace('.', '/'));
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    if (!"file".equals(root.getProtocol())) {
                        continue;
                    }
                    Path dir = Paths.get(root.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            String rel = dir.relativize(file).toString();
                            if (rel.endsWith(".class") && !rel.contains("$")) {
                                String className = pkg + "." + rel.substring(0, rel.length() - 6).replace(File.separatorChar, '.');
                                String name = register(Class.forName(className, false, loader));
                                if (name != null) {
                                    names.add(name);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException | ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return names;
    }

    /** Registers one model class; returns its model name, or null when the class is not a model. */
    public static String register(Class<?> cls) {
        String name;
        String parent;
        SDK.Model sdk = cls.getAnnotation(SDK.Model.class);
        Model meta = cls.getAnnotation(Model.class);
        if (sdk != null) {
            name = sdk.name();
            parent = sdk.parent();
        } else if (meta != null) {
            name = meta.name();
            parent = meta.parent();
        } else {
            return null;
        }
        MODELS.put(name, new ModelEntry(cls, parent));
        return name;
    }

    /** Whether the model's class has a public method of that name. */
    public static boolean hasMethod(String model, String name) {
        ModelEntry entry = MODELS.get(model);
        return entry != null && Arrays.stream(entry.cls.getMethods()).anyMatch(m -> m.getName().equals(name));
    }

    /** The in-memory records of a model. */
    public static Records records(String model) {
        return RECORDS.computeIfAbsent(model, m -> new Records());
    }

    /** Runs {@code rs.call}: the model's method, then its parent's, then a built-in operation. */
    public static Object call(RecordSet rs, String service, Object[] args, boolean builtInOnly) {
        Object[] actual = args == null ? new Object[0] : args;
        if (BaseContextHandler.getMeta() == null) {
            BaseContextHandler.setMeta(rs.getMeta());
        }
        if (!builtInOnly) {
            for (ModelEntry entry = MODELS.get(rs.getModel()); entry != null; entry = MODELS.get(entry.parent)) {
                Object[] converted = new Object[actual.length + 1];
                Method method = pick(entry.cls.getMethods(), service, actual, converted, true);
                if (method != null) {
                    converted[0] = rs;
                    return invoke(method, entry.instance(), converted);
                }
            }
        }
        Object[] converted = new Object[actual.length];
        Method method = pick(RecordSet.class.getMethods(), service, actual, converted, false);
        if (method == null || method.getDeclaringClass() != RecordSet.class) {
            if (actual.length == 1 && (actual[0] instanceof List || actual[0] instanceof Object[])) {
                // one argument holding the arguments of the service, as the task scheduler passes them
                Object[] spread = actual[0] instanceof List ? ((List<?>) actual[0]).toArray() : (Object[]) actual[0];
                return call(rs, service, spread, builtInOnly);
            }
            throw new AppException("model {} has no service {} for {} argument(s)", rs.getModel(), service, actual.length);
        }
        return invoke(method, rs, converted);
    }

    private static Object invoke(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new AppException(cause);
        } catch (IllegalAccessException e) {
            throw new AppException(e);
        }
    }

    /**
     * The public method of that name whose parameters (after a leading RecordSet when withRecordSet) take the
     * arguments; the closest match wins. The converted arguments are written into {@code out}.
     */
    private static Method pick(Method[] methods, String name, Object[] args, Object[] out, boolean withRecordSet) {
        int skip = withRecordSet ? 1 : 0;
        Method best = null;
        int bestScore = -1;
        Object[] candidate = new Object[args.length];
        for (Method method : methods) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length + skip || Modifier.isStatic(method.getModifiers())
                    || withRecordSet && types[0] != RecordSet.class) {
                continue;
            }
            int score = 0;
            for (int i = 0; i < args.length && score >= 0; i++) {
                Class<?> type = types[i + skip];
                Object value = convert(args[i], type);
                if (value == NO) {
                    score = -1;
                } else {
                    candidate[i] = value;
                    score += args[i] == null ? 1 : type == args[i].getClass() ? 3 : type.isInstance(args[i]) ? 2 : 1;
                }
            }
            if (score > bestScore) {
                best = method;
                bestScore = score;
                System.arraycopy(candidate, 0, out, skip, args.length);
            }
        }
        return best;
    }

    /** The value as the parameter type, or NO when it cannot be. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object convert(Object value, Class<?> type) {
        Class<?> boxed = type.isPrimitive() ? box(type) : type;
        if (value == null) {
            return type.isPrimitive() ? NO : null;
        }
        if (boxed.isInstance(value)) {
            return value;
        }
        if (value instanceof Number && Number.class.isAssignableFrom(boxed)) {
            Number n = (Number) value;
            boolean integral = !(n instanceof Double || n instanceof Float) || n.doubleValue() == Math.rint(n.doubleValue());
            if (boxed == Integer.class && integral) {
                return n.intValue();
            } else if (boxed == Long.class && integral) {
                return n.longValue();
            } else if (boxed == Short.class && integral) {
                return n.shortValue();
            } else if (boxed == Double.class) {
                return n.doubleValue();
            } else if (boxed == Float.class) {
                return n.floatValue();
            }
            return NO;
        }
        if (type == String.class && (value instanceof Number || value instanceof Boolean)) {
            return String.valueOf(value);
        }
        if (boxed == Boolean.class && value instanceof String && ((String) value).matches("true|false")) {
            return Boolean.valueOf((String) value);
        }
        if (type.isEnum() && value instanceof String) {
            try {
                return Enum.valueOf((Class<Enum>) type, (String) value);
            } catch (IllegalArgumentException e) {
                return NO;
            }
        }
        if (type == Filter.class && value instanceof List) {
            Filter filter = new Filter();
            for (Object condition : (List<?>) value) {
                List<?> triple = (List<?>) condition;
                filter.and(new Filter(String.valueOf(triple.get(0)), String.valueOf(triple.get(1)), triple.get(2)));
            }
            return filter;
        }
        List<?> items = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                : value.getClass().isArray() && !(value instanceof byte[]) ? Arrays.asList((Object[]) value) : null;
        if (type == String[].class && items != null) {
            return items.stream().map(v -> v == null ? null : String.valueOf(v)).toArray(String[]::new);
        }
        if (type == byte[].class && value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        if (type == byte[].class && items != null && items.stream().allMatch(v -> v instanceof Number)) {
            byte[] bytes = new byte[items.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = ((Number) items.get(i)).byteValue();
            }
            return bytes;
        }
        if (type.isAssignableFrom(List.class) && items != null) {
            return items;
        }
        return NO;
    }

    private static Class<?> box(Class<?> primitive) {
        if (primitive == int.class) {
            return Integer.class;
        } else if (primitive == long.class) {
            return Long.class;
        } else if (primitive == double.class) {
            return Double.class;
        } else if (primitive == float.class) {
            return Float.class;
        } else if (primitive == short.class) {
            return Short.class;
        } else if (primitive == boolean.class) {
            return Boolean.class;
        } else if (primitive == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    /** A model class and its single instance, made on first use with a context Meta on the thread. */
    private static final class ModelEntry {
        final Class<?> cls;
        final String parent;
        private volatile Object instance;

        ModelEntry(Class<?> cls, String parent) {
            this.cls = cls;
            this.parent = parent;
        }

        Object instance() {
            if (instance == null) {
                synchronized (this) {
                    if (instance == null) {
                        Meta previous = BaseContextHandler.getMeta();
                        if (previous == null) {
                            BaseContextHandler.setMeta(new Meta());
                        }
                        try {
                            instance = cls.getConstructor().newInstance();
                        } catch (InvocationTargetException e) {
                            throw new AppException("cannot create model " + cls.getName(), e.getCause());
                        } catch (ReflectiveOperationException e) {
                            throw new AppException("cannot create model " + cls.getName(), e);
                        } finally {
                            BaseContextHandler.setMeta(previous);
                        }
                    }
                }
            }
            return instance;
        }
    }
}
