package com.tormevex.base.util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReflectionUtil {

    /**
     * The map's "datas" list of maps (as Gson reads JSON into a HashMap, numbers as Double) as a
     * List of clazz, field by field.
     */
    public static List<?> fillMapByReflect(Class<?> clazz, Map<String, Object> map) {
        List<Object> list = new ArrayList<Object>();
        Object datas = map == null ? null : map.get("datas");
        if (!(datas instanceof List))
            return list;
        for (Object item : (List<?>) datas) {
            if (!(item instanceof Map))
                continue;
            try {
                Object target = clazz.getDeclaredConstructor().newInstance();
                for (Field field : fields(clazz)) {
                    Object value = convert(((Map<?, ?>) item).get(field.getName()), field.getType());
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(target, value);
                    }
                }
                list.add(target);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot fill " + clazz.getName(), e);
            }
        }
        return list;
    }

    /** The object's non-null fields, or a Map's entries, as request pairs. */
    public static List<NameValuePair> getPostUrlDataByReflect(Object input) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (input instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) input).entrySet()) {
                if (e.getValue() != null)
                    pairs.add(new BasicNameValuePair(String.valueOf(e.getKey()), String.valueOf(e.getValue())));
            }
        } else if (input != null) {
            for (Field field : fields(input.getClass())) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(input);
                    if (value != null)
                        pairs.add(new BasicNameValuePair(field.getName(), String.valueOf(value)));
                } catch (IllegalAccessException e) {
                    XiaoYouLog.d("field not read: " + field.getName(), e);
                }
            }
        }
        return pairs;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : clazz.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m))
                fields.add(f);
        }
        return fields;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Long.class || type == long.class)
                return n.longValue();
            if (type == Integer.class || type == int.class)
                return n.intValue();
            if (type == Float.class || type == float.class)
                return n.floatValue();
            if (type == Double.class || type == double.class)
                return n.doubleValue();
            if (type == String.class)
                return String.valueOf(n.longValue());
            return null;
        }
        return type.isInstance(value) || (type == boolean.class && value instanceof Boolean) ? value : null;
    }
}
