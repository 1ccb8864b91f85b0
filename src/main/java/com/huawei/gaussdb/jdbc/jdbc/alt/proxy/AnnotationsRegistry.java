/*
 * Maps each proxied interface to the parsed annotation data of the config class that names it in
 * @ProxyFor. register builds one Value per config class, which reads its @ProxyFor interfaces and
 * @Pre methods once by reflection, and files that Value under each of those interfaces. A Value
 * then answers which pre method applies to a given interface and method signature: a
 * signature-specific pre from @Methods first, otherwise the class's general pre when the interface
 * is a subtype of one it proxies.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.proxy;

import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Methods;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Pre;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.ProxyFor;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Signature;
import com.huawei.gaussdb.jdbc.jdbc.alt.replay.Replayable;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AnnotationsRegistry {
    private final HashMap<Class<?>, Value> interfacesToAnnotatedSuperClasses = new HashMap<>();

    /**
     * Registers each config class under every interface listed in its @ProxyFor annotation.
     */
    public void register(List<Class<? extends Replayable>> proxyConfigClasses) {
        // If two config classes name the same interface, the one registered later replaces the
        // earlier entry; a class without @ProxyFor adds nothing.
        for (Class<?> configClass : proxyConfigClasses) {
            Value value = new Value(configClass);
            List<Class<?>> interfacesToProxy = value.getInterfacesToProxy();
            for (Class<?> iface : interfacesToProxy) {
                interfacesToAnnotatedSuperClasses.put(iface, value);
            }
        }
    }

    /**
     * Returns null for an interface no registered class names; only exact keys match here, not
     * subinterfaces.
     */
    public Value get(Class<?> iface) {
        return interfacesToAnnotatedSuperClasses.get(iface);
    }

    Set<Class<?>> keySet() {
        return interfacesToAnnotatedSuperClasses.keySet();
    }

    /**
     * A Value appears once for every interface it is registered under, so the same Value can occur
     * several times.
     */
    Collection<Value> values() {
        return interfacesToAnnotatedSuperClasses.values();
    }

    public static class Value {
        private final Class<?> superclass;
        private final List<Class<?>> interfacesToProxy = new ArrayList<>();
        private final Rest rest;
        private Method pre;
        private final MethodSpecific.Pres pres = new MethodSpecific.Pres();

        /**
         * The order matters: parseAnnotations stores the general pre in the pre field while
         * scanning and captures it in Rest, so once the field is reset the general pre is
         * reachable only through rest.
         */
        Value(Class<?> superclass) {
            this.superclass = superclass;
            this.rest = parseAnnotations();
            this.pre = null;
        }

        /**
         * Returns the method-specific pre, or the general pre if the interface is proxied.
         */
        Method getMethodPre(Class<?> iface, MethodSignature methodSignature) throws SQLException {
            // The lookup matches on MethodSignature equality, so both the name and the args must
            // agree with an @Signature entry.
            Method method = pres.get(methodSignature);
            if (Objects.nonNull(method)) {
                return method;
            }

            // Falls back to the general pre, which is null when the class has no @Pre method
            // without @Methods.
            if (belongsToIfaceToProxy(iface)) {
                return rest.getPre();
            }

            String errorMsg = String.format("the method does not have pre, %s", methodSignature.getName());
            ExceptionUtil.logAndThrowSQLException(new SQLException(errorMsg));

            // Will never run here.
            return null;
        }

        public Class<?> getSuperclass() {
            return superclass;
        }

        public List<Class<?>> getInterfacesToProxy() {
            return interfacesToProxy;
        }

        private Rest parseAnnotations() {
            parseAnnotationProxyFor();
            Method[] declaredMethods = superclass.getDeclaredMethods();
            for (Method method : declaredMethods) {
                parseAnnotationPre(method);
            }
            return new Rest(pre);
        }

        private void parseAnnotationPre(Method method) {
            if (!method.isAnnotationPresent(Pre.class)) {
                return;
            }

            // a pre with @Methods applies only to the listed signatures
            if (method.isAnnotationPresent(Methods.class)) {
                Signature[] signatures = method.getAnnotation(Methods.class).signatures();
                for (Signature signature : signatures) {
                    // A signature listed on two methods maps to whichever of them is processed
                    // last.
                    pres.put(new MethodSignature(signature.name(), signature.args()), method);
                }
                return;
            }

            // If several @Pre methods lack @Methods, the one seen last in getDeclaredMethods order
            // is kept.
            this.pre = method;
        }

        private void parseAnnotationProxyFor() {
            if (!superclass.isAnnotationPresent(ProxyFor.class)) {
                return;
            }

            ProxyFor annotation = superclass.getAnnotation(ProxyFor.class);
            // Entries in @ProxyFor that are not interfaces are dropped without notice.
            for (Class<?> clazz : annotation.value()) {
                if (clazz.isInterface()) {
                    interfacesToProxy.add(clazz);
                }
            }
        }

        /**
         * 判定一个接口是否为需要代理的某接口的子类.
         */
        boolean belongsToIfaceToProxy(Class<?> iface) {
            // asSubclass throws ClassCastException when iface is not assignable to the candidate,
            // so a normal return counts as a match. For example, an interface equal to or
            // extending a proxied interface gives true, and an unrelated one falls through to
            // false.
            for (Class<?> interfaceToProxy : interfacesToProxy) {
                try {
                    iface.asSubclass(interfaceToProxy);
                    return true;
                }
                catch (ClassCastException exception) {
                    // not a subtype of this interface, try the next one
                }
            }
            return false;
        }

        private static class Rest {
            private final Method pre;

            Rest(Method pre) {
                this.pre = pre;
            }

            Method getPre() {
                return pre;
            }
        }

        /**
         * Maps a method signature to the method that handles it; Pres fixes T to Method.
         */
        private static class MethodSpecific<T extends Method> {
            private final Map<MethodSignature, T> ref = new HashMap<>();

            void put(MethodSignature methodSignature, T clazz) {
                ref.put(methodSignature, clazz);
            }

            T get(MethodSignature methodSignature) {
                return ref.get(methodSignature);
            }

            final static class Pres extends MethodSpecific<Method> {
                Pres() {
                }
            }
        }
    }
}
