package app.util;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * JSON text to a bean: each field of the class (and of its superclasses) takes the value of the
 * key of its name. Keys missing from the text leave the field as it is.
 */
public class JsonParser {

	public static <T> T parse(String json, Class<T> cls) {
		try {
			JSONObject obj = new JSONObject(json);
			T bean = cls.newInstance();
			for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || !obj.has(field.getName())) {
						continue;
					}
					field.setAccessible(true);
					Class<?> type = field.getType();
					String name = field.getName();
					if (type == int.class || type == Integer.class) {
						field.set(bean, obj.getInt(name));
					} else if (type == long.class || type == Long.class) {
						field.set(bean, obj.getLong(name));
					} else if (type == boolean.class || type == Boolean.class) {
						field.set(bean, obj.getBoolean(name));
					} else if (type == double.class || type == Double.class) {
						field.set(bean, obj.getDouble(name));
					} else if (type == String.class) {
						field.set(bean, obj.isNull(name) ? null : obj.getString(name));
					}
				}
			}
			return bean;
		} catch (Throwable e) {
			Logger.error(e);
			return null;
		}
	}
}
