// Part of the stand-in for Firebase Realtime Database (com.google.firebase.database), which talks
// to the replacement server in stubs/server: converts between app objects and stored values.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain values are what is stored: null, String, Boolean, Long, Double, Map (String keys) and
 * List. Beans are read through public getters and public fields and filled through setters or
 * fields; @PropertyName on the accessor or on the field renames the key.
 */
final class Mapper {
    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private Mapper() {
    }

    // ---------------------------------------------------------------- app object -> plain

    static Object toPlain(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) {
            if (v instanceof java.math.BigDecimal || v instanceof java.math.BigInteger) {
                throw new DatabaseException("Numbers of type " + v.getClass().getSimpleName() + " are not supported");
            }
            // Short, Byte and other whole Number types become Long here; Firebase accepts only
            // Integer, Long, Float and Double and throws for the rest.
            return ((Number) v).longValue();
        }
        // A char is stored as a one-letter string in this stub, unlike Firebase's own mapper,
        // which rejects Characters.
        if (v instanceof Character) return v.toString();
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                Object x = toPlain(e.getValue());
                if (x != null) out.put((String) e.getKey(), x);
            }
            return out;
        }
        // Any Collection, a Set included, is written as a list here; Firebase writes only Lists
        // and throws for other Collections.
        if (v instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object x : (Collection<?>) v) out.add(toPlain(x));
            return out;
        }
        if (v.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Accessor> e : bean(v.getClass()).getters.entrySet()) {
            Object x = toPlain(e.getValue().get(v));
            if (x != null) out.put(e.getKey(), x);
        }
        return out;
    }

    // ---------------------------------------------------------------- plain -> app object

    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object x : (List<?>) v) out.add(copy(x));
            return out;
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Class<T> type) {
        return (T) convert(v, (Type) type);
    }

    private static Object convert(Object v, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (raw == Object.class) return copy(v);
        if (v == null) return raw.isPrimitive() ? defaultOf(raw) : null;
        if (raw == String.class) return expect(v, String.class, raw);
        if (raw == Boolean.class || raw == boolean.class) return expect(v, Boolean.class, raw);
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) return number(v, raw);
        if (raw.isEnum()) {
            String name = expect(v, String.class, raw);
            for (Object c : raw.getEnumConstants()) if (((Enum<?>) c).name().equals(name)) return c;
            throw new DatabaseException("Could not find enum value of " + raw.getName() + " for value \"" + name + "\"");
        }
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (Map.class.isAssignableFrom(raw)) {
            Map<?, ?> in = expect(v, Map.class, raw);
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : in.entrySet()) {
                out.put((String) e.getKey(), convert(e.getValue(), args != null ? args[1] : Object.class));
            }
            return out;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            List<?> in = expect(v, List.class, raw);
            List<Object> out = new ArrayList<>();
            for (Object x : in) out.add(convert(x, args != null ? args[0] : Object.class));
            return out;
        }
        if (raw.isArray()) throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        Map<?, ?> in = expect(v, Map.class, raw);
        Bean b = bean(raw);
        Object target = b.create();
        for (Map.Entry<?, ?> e : in.entrySet()) {
            Accessor a = b.setters.get((String) e.getKey());
            // Keys with no setter or field are skipped silently in this stub, where Firebase logs
            // a warning, or throws under @ThrowOnExtraProperties.
            if (a != null) a.set(target, convert(e.getValue(), a.type));
        }
        return target;
    }

    @SuppressWarnings("unchecked")
    private static <X> X expect(Object v, Class<X> want, Class<?> target) {
        if (!want.isInstance(v)) {
            throw new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + target.getName());
        }
        return (X) v;
    }

    /** Whole numbers convert to any numeric type that holds them; fractions only to float/double. */
    private static Object number(Object v, Class<?> raw) {
        Number n = expect(v, Number.class, raw);
        if (raw == Double.class || raw == double.class) return n.doubleValue();
        if (raw == Float.class || raw == float.class) return n.floatValue();
        if (raw == Number.class) return n;
        double d = n.doubleValue();
        long l = n.longValue();
        // A Double with a fraction fails here for whole-number targets; Firebase's mapper instead
        // truncates any Double within range.
        if (n instanceof Double && (d != Math.rint(d) || Double.isInfinite(d))) {
            throw new DatabaseException("Failed to convert a value of type java.lang.Double to " + raw.getName());
        }
        if (raw == Long.class || raw == long.class) return l;
        if (raw == Integer.class || raw == int.class) {
            if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + l);
            }
            return (int) l;
        }
        // short, byte and char are filled by a narrowing cast here, so 300 gives 44 as a byte;
        // Firebase rejects these types.
        if (raw == Short.class || raw == short.class) return (short) l;
        if (raw == Byte.class || raw == byte.class) return (byte) l;
        if (raw == Character.class || raw == char.class) return (char) l;
        throw new DatabaseException("Deserializing values to " + raw.getName() + " is not supported");
    }

    private static Object defaultOf(Class<?> p) {
        if (p == boolean.class) return false;
        if (p == char.class) return (char) 0;
        return number(0L, p);
    }

    // ---------------------------------------------------------------- bean properties

    private static Bean bean(Class<?> c) {
        Bean b = BEANS.get(c);
        if (b == null) {
            b = new Bean(c);
            BEANS.put(c, b);
        }
        return b;
    }

    /** Reads or writes one property through a method or a field. */
    private static final class Accessor {
        final Method method;
        final Field field;
        final Type type;

        Accessor(Method m, Field f, Type type) {
            this.method = m;
            this.field = f;
            this.type = type;
        }

        Object get(Object o) {
            try {
                return method != null ? method.invoke(o) : field.get(o);
            } catch (Exception e) {
                throw new DatabaseException("Could not read property of " + o.getClass().getName(), e);
            }
        }

        void set(Object o, Object v) {
            try {
                if (method != null) method.invoke(o, v);
                else field.set(o, v);
            } catch (Exception e) {
                throw new DatabaseException("Could not set property of " + o.getClass().getName(), e);
            }
        }
    }

    private static final class Bean {
        final Class<?> type;
        final Map<String, Accessor> getters = new LinkedHashMap<>();
        final Map<String, Accessor> setters = new HashMap<>();

        Bean(Class<?> c) {
            type = c;
            Map<String, Field> fields = new HashMap<>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                    if (!fields.containsKey(f.getName())) fields.put(f.getName(), f);
                }
            }
            for (Method m : c.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()
                        || m.getDeclaringClass() == Object.class) continue;
                String n = m.getName();
                int params = m.getParameterTypes().length;
                if (params == 0 && m.getReturnType() != void.class) {
                    String prop = n.startsWith("get") && n.length() > 3 ? decap(n.substring(3))
                            : n.startsWith("is") && n.length() > 2 && isBool(m.getReturnType()) ? decap(n.substring(2)) : null;
                    if (prop != null) {
                        getters.put(name(m, prop, fields, n), new Accessor(m, null, m.getGenericReturnType()));
                    }
                } else if (params == 1 && n.startsWith("set") && n.length() > 3) {
                    String prop = decap(n.substring(3));
                    setters.put(name(m, prop, fields, "is" + n.substring(3)), new Accessor(m, null, m.getGenericParameterTypes()[0]));
                }
            }
            for (Field f : fields.values()) {
                PropertyName pn = f.getAnnotation(PropertyName.class);
                String key = pn != null ? pn.value() : f.getName();
                if (Modifier.isPublic(f.getModifiers()) && !getters.containsKey(key)) {
                    getters.put(key, new Accessor(null, f, f.getGenericType()));
                }
                // Fields also take values that no setter takes (Kotlin val properties, for one).
                if (!setters.containsKey(key) && !Modifier.isFinal(f.getModifiers())) {
                    try {
                        f.setAccessible(true);
                        setters.put(key, new Accessor(null, f, f.getGenericType()));
                    } catch (RuntimeException notOpen) {
                        // a field of a platform class: left out
                    }
                }
            }
        }

        /** The stored key: @PropertyName on the accessor, else on the field behind it, else prop. */
        private static String name(Method m, String prop, Map<String, Field> fields, String altField) {
            PropertyName pn = m.getAnnotation(PropertyName.class);
            if (pn != null) return pn.value();
            Field f = fields.get(prop);
            if (f == null) f = fields.get(altField); // Kotlin "isX" properties keep the "is"
            pn = f != null ? f.getAnnotation(PropertyName.class) : null;
            return pn != null ? pn.value() : prop;
        }

        private static boolean isBool(Class<?> t) {
            return t == boolean.class || t == Boolean.class;
        }

        /**
         * getURL gives the key URL here, because a leading run of capitals is kept; Firebase
         * lowers the whole run and gives url.
         */
        private static String decap(String s) {
            if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1))) return s;
            return Character.toLowerCase(s.charAt(0)) + s.substring(1);
        }

        Object create() {
            try {
                Constructor<?> k = type.getDeclaredConstructor();
                k.setAccessible(true);
                return k.newInstance();
            } catch (NoSuchMethodException e) {
                throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
            } catch (Exception e) {
                throw new DatabaseException("Could not create " + type.getName(), e);
            }
        }
    }
}
