/*
 * Fills a new bean by reflection from a JSON object. Any failure makes parse log the error and
 * return null, such as bad JSON, no usable no-arg constructor, or a value that cannot be read as
 * an int.
 */
package app.util;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * JSON text to a bean: each int or String field of the class takes the value of the key of its
 * name. Keys missing from the text leave the field as it is.
 */
public class JsonParser {

	public static <T> T parse(String json, Class<T> cls) {
		try {
			JSONObject obj = new JSONObject(json);
			T bean = cls.newInstance();
			for (Field field : cls.getDeclaredFields()) {
				String name = field.getName();
				// Static fields are skipped; fields of types other than int and String are left
				// untouched.
				if (Modifier.isStatic(field.getModifiers()) || !obj.has(name)) {
					continue;
				}
				field.setAccessible(true);
				if (field.getType() == int.class) {
					field.set(bean, obj.getInt(name));
				} else if (field.getType() == String.class) {
					// A JSON null gives a null String rather than the text "null".
					field.set(bean, obj.isNull(name) ? null : obj.getString(name));
				}
			}
			return bean;
		} catch (Throwable e) {
			Logger.error(e);
			return null;
		}
	}
}
