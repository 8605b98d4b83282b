/*
 * Single-method contract that turns a parsed JSONObject into a T.
 */
package app.util;

import org.json.JSONObject;

/**
 * Builds an object from its JSON form.
 */
public interface Converter<T>
{
    T convert(JSONObject json);
}
