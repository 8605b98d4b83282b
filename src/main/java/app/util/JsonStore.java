/*
 * Wraps a JSONObject with getters and setters that accept missing data and log failures instead of
 * throwing. Reads fall back to caller defaults, zero or null, and list reads convert array items
 * through a ValueGetter, skipping items that map to null. mergeFrom fills gaps in this store from
 * another store of the same class, recursing into nested objects and keeping values already
 * present here.
 */
package app.util;

import androidx.annotation.NonNull;

import app.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonStore {
	private JSONObject json;
	
	/**
	 * A null argument is replaced by an empty object, so a store built here always holds an
	 * object.
	 */
	public JsonStore(JSONObject json) {
		this.json = json;
		if (this.json == null) {
			this.json = new JSONObject();
		}
	}
	
	public String toJsonString() {
		if (json == null) {
			return null;
		}
		return json.toString();
	}

	@NonNull
	@Override
	public String toString() {
		if (json != null) { 
			return json.toString();
		}
		return "<empty>";
	}

	public JSONObject getJson() {
		return json == null ? new JSONObject() : json;
	}
	
	public int getInt(String name, int defVal) {
		if (json == null) {
			return defVal;}
		return json.optInt(name, defVal);
	}

	public long getLong(String name, long defVal) {
		if (json == null) {
			return defVal;}
		return json.optLong(name, defVal);
	}

	public String getString(String name, String defVal) {
		if (json == null) {
			return defVal;}
		return json.optString(name, defVal);
	}

	public int getArrayLength(String name) {
		JSONArray array = getArray(name);
		return array != null ? array.length() : 0;
	}

	public JSONArray getArray(String name) {
		if (json == null) {
			return null;}
		return json.optJSONArray(name);
	}
	
	public void appendToArray(String name, Object obj) {
		try {
			if (!StringUtils.isNotEmpty(name)) {
				Logger.error("bad name");
				return;
			}
			if (obj == null) {
				Logger.error("bad item");
				return;
			}
			// A missing array is stored under name before the item is added; the store keeps that
			// same array object, so the item still shows up in it.
			JSONArray array = getArray(name);
			if (array == null) {
				array = new JSONArray();
				put(name, array);
			}
			array.put(obj);
		} catch (Throwable e) {
			Logger.error(e);
		}
	}
	
	/**
	 * putOpt skips a null name or value, so putting null leaves an existing entry in place rather
	 * than removing it.
	 */
	public JsonStore put(String name, Object obj) {
		try {
			if (json != null) {
				json.putOpt(name, obj);
			}
		} catch (Throwable e) {
			Logger.error(e);
		}
		return this;
	}

	public Object remove(String name) {
		if (json != null && StringUtils.isNotEmpty(name)) {
			return json.remove(name);
		}
		return null;
	}
	
	public boolean merge(JsonStore from) {
		return mergeFrom(from, true, null);}
	
	/**
	 * With checkClass set, different runtime classes are allowed only when clazz is given and both
	 * stores are instances of it. A null source or a class mismatch throws AppException, which is
	 * caught and logged at debug level, giving false.
	 */
	public boolean mergeFrom(JsonStore from, boolean checkClass, Class<? extends JsonStore> clazz) {
		try {
			if (from == null) {
				throw new AppException("bad from");
			}
			if (this == from) {
				Logger.debug("same instance");
				return true;
			}
			if (checkClass && this.getClass() != from.getClass()) {
				if (clazz == null || !clazz.isInstance(this) || !clazz.isInstance(from)) {
					throw new AppException(String.format("class mismatch: %s/%s/%s", this.getClass().getName(), from.getClass().getName(), clazz != null ? clazz.getName(): "null"));}
				//allow sub class
			}
			Object json2 = mergeObject(from.json, this.json);
			if (json2 instanceof JSONObject) {
				this.json = (JSONObject)json2;
				return true;
			}
			Logger.error("merge json object failed");
		} catch (Throwable e) {
			Logger.debug(e);}
		return false;
	}
	
	/**
	 * Copies each non-empty key of from into to through mergeValue, using a fresh object when to
	 * isn't a JSONObject; to is changed in place and returned.
	 */
	public Object mergeObject(JSONObject from, Object to) {
		if (from == null) {
			return to;
		}
		try {
			if (!(to instanceof JSONObject)) {
				to = new JSONObject();}
			JSONObject result = (JSONObject)to;
			JSONArray array = from.names();
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					String name = array.optString(i);
					if (!StringUtils.isNotEmpty(name)) {
						continue;
					}
					Object obj = mergeValue(from.opt(name), result.opt(name));
					result.putOpt(name, obj);
				}
			}
			return to;
		} catch (Throwable e) {
			Logger.error(e);
		}
		return to;
	}
	
	/**
	 * Existing values win unless missing or empty: a nested object is merged key by key, an array
	 * or string replaces to only when to isn't a non-empty value of that type, and other types
	 * fill in only a null to. For example from {"a":"x","n":1} onto {"a":"","n":2} gives
	 * {"a":"x","n":2}.
	 */
	public Object mergeValue(Object from, Object to) {
		if (from == null) {
			return to;
		}
		try {
			if (from instanceof JSONObject) {
				to = mergeObject((JSONObject)from, to);
			} else if (from instanceof JSONArray) {
				to = (to instanceof JSONArray) && (((JSONArray)to).length() > 0) ? to: from;
			} else if (from instanceof String) {
				to = (to instanceof String) && (StringUtils.isNotEmpty((String)to)) ? to: from;
			} else if (to == null) {
				to = from;
			}
		} catch (Throwable e) {
			Logger.error(e);}
		return to;
	}
	
	public JSONObject getObjectField(String name) {
		if (json == null) {
			return null;
		}
		return json.optJSONObject(name);
	}
	
	/**
	 * Builds T through its public constructor taking a JSONObject; with force set, a missing field
	 * still constructs T, passing null. Reflection failures are logged and give null.
	 */
	public <T extends JsonStore> T getObjectOf(String name, Class<T> clazz, boolean force) {
		try {
			JSONObject data = getObjectField(name);
			return data != null || force ? (T)clazz.getConstructor(JSONObject.class).newInstance(data): null;
		} catch (Throwable e) {
			Logger.error(e);}
		return null;
	}
	
	public <T extends JsonStore> T getObject(String name, @NonNull Converter<T> cv) {
		try {
			return StringUtils.isNotEmpty(name) ? cv.convert(getObjectField(name)): null;
		} catch (Throwable e) {
			Logger.error(e);}
		return null;
	}
	
	/**
	 * Each item is converted in its own try, so a failing item is logged and skipped without
	 * ending the loop; result is filled in place and returned.
	 */
	public <T> List<T> getList(String name, @NonNull List<T> result, @NonNull ValueGetter<T> getter) {
		try {
			if (!StringUtils.isNotEmpty(name)) {
				return result;
			}
			JSONArray array = getArray(name);
			if (array == null) {
				return result;
			}
			for (int i = 0; i < array.length(); i++) {
				try {
					T t = getter.get(array.opt(i));
					if (t != null) {
						result.add(t);
					}
				} catch (Throwable e) {
					Logger.error(e);
				}
			}
		} catch (Throwable e) {
			Logger.error(e);
		}
		return result;
	}
	
	public List<String> getStringList(String name) {
		return parseStringList(name, false);
	}
	
	public List<String> parseStringList(String name, boolean withEmpty) {
		return getList(name, new ArrayList<String>(), new StringGetter(withEmpty));
	}
	
	@NonNull
	public JSONObject copyJson() {
		try {
			// Round-tripping through the JSON text yields a deep copy, so later edits to either
			// side aren't shared.
			String old = toJsonString();	
			old = StringUtils.isNotEmpty(old) ? old: "{}";
			return new JSONObject(old);
		} catch (Throwable e) {
			Logger.error(e);
		}
		return new JSONObject();
	}
	
	public static class StringGetter implements ValueGetter<String> {
		private boolean withEmpty = false;

		public StringGetter() {
			this(false);
		}

		public StringGetter(boolean withEmpty) {
			this.withEmpty = withEmpty;
		}

		@Override
		public String get(Object obj) {
			// Non-string items and, unless withEmpty is set, empty strings map to null, which
			// getList drops.
			if (!(obj instanceof String)) {
				return null;
			}
			if (((String)obj).isEmpty() && !withEmpty) {
				return null;
			}
			return (String)obj;
		}
	}
	
	public static interface ValueGetter<T> {
		T get(Object obj);}
	
}
