/*
 * Holds a book's JSON record on the JsonStore base. Flat fields such as title, author, cover,
 * descriptions and tags sit under top-level keys. Per-source links (downloads, novel and main
 * URLs) sit in a nested object chosen by a caller-supplied key. Writes reach that nested object
 * through getOrCreateJson with creation on, and reads use it with creation off, so a read never
 * adds an empty object. setSource keeps the source only in a plain field, outside the JSON.
 */
package app.model;

import app.util.JsonStore;
import app.util.Logger;
import app.util.StringUtils;

import java.util.List;

import org.json.JSONObject;

public class BookInfo extends JsonStore {
	
	public  static final String KEY_DOWNLOADS_URL = "downloads_url";
	public  static final String KEY_NOVEL_URL     = "novel_url";
	public  static final String KEY_MAIN          = "main";

	public  String  source;
	
	public  BookInfo() {
		super(null);
	}
	
	public  BookInfo(JSONObject json) {
		super(json);
	}
	
	public  BookInfo(JSONObject json, String source) {
		super(json);
		
		setSource(source);
	}
	
	public  void      setId(String id) {
		put("id", id);
	}
	
	/**
	 * With pref true, the stored id is returned as is, even when empty or null. With pref false,
	 * an empty or missing id falls back to the title. Example: id "" and title "Foo" give "" for
	 * true and "Foo" for false; getId uses the false form.
	 */
	public  String    getBookId(boolean pref) {
		final String id = getString("id", (String) null);
		
		if (!pref && !StringUtils.isNotEmpty(id))
			return getTitle();
		else
			return id;
	}
	
	/* misc */
	
	public  void      writeValue(String key, String name, Object value) {
		// org.json's putOpt skips a null name or value, so writing null leaves any earlier entry
		// in place. Any exception is logged and swallowed, so the caller gets no sign that nothing
		// was stored.
		try {
			getOrCreateJson(key, true).putOpt(name, value);
		} catch (Throwable t) {
			Logger.logError(t);
		}
	}
	
	/**
	 * Both a missing nested object and a missing or unconvertible entry yield def, and so does any
	 * thrown error after it is logged; readLong and readString follow the same pattern.
	 */
	public  int       readInt(String key, String name, int def) {
		try {
			JSONObject json = getOrCreateJson(key, false);
			return json == null ? def : json.optInt(name, def);
		} catch (Throwable t) {
			Logger.logError(t);
		}
		
		return def;
	}
	
	public  long      readLong(String key, String name, long def) {
		try {
			JSONObject json = getOrCreateJson(key, false);
			return json == null ? def : json.optLong(name, def);
		} catch (Throwable t) {
			Logger.logError(t);
		}
		
		return def;
	}
	
	public  String    readString(String key, String name, String def) {
		try {
			JSONObject json = getOrCreateJson(key, false);
			return json == null ? def : json.optString(name, def);
		} catch (Throwable t) {
			Logger.logError(t);
		}
		
		return def;
	}
	
	/**
	 * An empty or null key returns null even when autocreate is true, so writeValue then fails
	 * inside its try and only logs. With autocreate, a missing object is created and stored under
	 * key before it is returned.
	 */
	public  JSONObject  getOrCreateJson(String key, boolean autocreate) {
		if ( !StringUtils.isNotEmpty(key) )
			return null;
		
		JSONObject json = getObjectField(key);
		
		if ( json == null && autocreate )
			put(key, (json=new JSONObject()));
		
		return json;
	}
	
	public  void        setDownloadsUrl(String key, String url) {
		writeValue(key, KEY_DOWNLOADS_URL, url);
	}
	
	public  void        setMainUrl(String key, String url) {
		writeValue(key, KEY_MAIN, url);
	}
	
	public  String      getAuthor() {
		return getString("author", (String) null);
	}
	
	public  void        setNovelUrl(String key, String url) {
		writeValue(key, KEY_NOVEL_URL, url);
	}
	
	public  String      getCover() {
		return getString("cover", (String) null);
	}
	
	public  String      getDesc() {
		return getString("desc", (String) null);
	}

	public  String      getDownloadsUrl(String key) {
		return readString(key, KEY_DOWNLOADS_URL, null);
	}
	
	public  String      getId() {
		return getBookId(false);
	}
	
	public  String      getMainUrl(String key) {
		return readString(key, KEY_MAIN, null);
	}
	
	public  String      getRichDesc() {
		return getString("rich_desc", (String) null);
	}
	
	public  String      getNovelUrl(String key) {
		return readString(key, KEY_NOVEL_URL, null);
	}

	public  String      getSource() {
		return source;
	}
	
	public  List<String> getTags() {
		return getStringList("tags");
	}
	
	public  String      getSummary() {
		return getString("summary", (String) null);
	}
	
	public  String      getTitle() {
		return getString("title", (String) null);
	}
	
	public  boolean     hasTitle() {
		return StringUtils.isNotEmpty(getTitle());
	}
	
	/* setters */
	
	public  void      setAuthor(String author) {
		put("author", author);
	}
	
	public  void      setCover(String cover) {
		put("cover", cover);
	}
	
	public  void      setDesc(String desc) {
		put("desc", desc);
	}
	
	public  void      setRichDesc(String richDesc) {
		put("rich_desc", richDesc);
	}
	
	public  void      setSource(String source) {
		this.source = source;
	}
	
	public  void      setSummary(String summary) {
		put("summary", summary);
	}
	
	public  void      setTitle(String title) {
		put("title", title);
	}
	
	@Override
	public  boolean   merge(JsonStore rhs) {
		return mergeFrom(rhs, true, BookInfo.class);
	}
}
