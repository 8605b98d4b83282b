/*
 * Wraps one saved tab as JSON and stores its type and active flag as ints. A missing key reads as
 * 0, and only a stored 1 counts as active.
 */
package app.tabs;

import app.util.JsonStore;

import org.json.JSONObject;

public class TabRecord extends JsonStore {

  public TabRecord(JSONObject json) {
    super(json);
  }

  public TabRecord(int type) {
    this(null);
    setType(type);
  }

  public void setType(int type) {
    put("type", type);
  }

  public void setActive(boolean b) { put("active", b ? 1 : 0);}

  public int getType() {
    return getInt("type", 0);
  }

  public boolean isActive() {
    return getInt("active", 0) == 1;
  }

  public static final int TYPE_KIND_1 = 1;
  public static final int TYPE_KIND_2 = 2;
  public static final int TYPE_KIND_3 = 3;

}
