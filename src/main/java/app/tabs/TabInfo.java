/*
 * Holds the title and icon shown for a tab; both start as null and are public fields with plain
 * getters and setters.
 */
package app.tabs;

import android.graphics.Bitmap;

public class TabInfo {

  public Bitmap getIcon() {
    return icon;
  }

  public void setIcon(Bitmap icon) {
    this.icon = icon;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public String title;
  public Bitmap icon;

  public TabInfo() {

  }

}
