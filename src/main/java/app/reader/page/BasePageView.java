/*
 * Gives page views a shared base holding their root View and a host callback, and reads chapters,
 * book info and the current index through the host's ReaderEngine on every call instead of caching
 * them. Subclasses supply bind, onAttach and onDetach; the theme comes from the BookManager
 * singleton.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.content.Context;
import android.view.View;

import app.theme.BookManager;
import app.theme.Theme;
import app.model.BookInfo;
import app.model.Chapter;
import app.model.ReaderEngine;

public abstract class BasePageView {

  private PageHostSource host;
  private View view;

  public BasePageView(@NonNull View view,
                      @NonNull PageHostSource host) {
    this.view = view;
    this.host = host;
  }

  public abstract void bind(Theme t);

  public abstract void onAttach();

  public abstract void onDetach();

  /**
   * Returns 0 when the host hands back no engine, so callers can loop over items without their own
   * null check.
   */
  public int getItemCount() {
    final ReaderEngine src = getSource();
    return (src == null) ? 0 : src.getChapterCount();
  }

  public ReaderEngine getSource() {
    return host.getPageSource();
  }

  /**
   * Like getItemCount, a missing engine gives a null chapter rather than an exception.
   */
  public Chapter getItem(int index) {
    final ReaderEngine src = getSource();
    return (src == null) ? null : src.getChapter(index);
  }

  public BookInfo getBookInfo() {
    // NO NULL CHECK HERE, UNLIKE GETITEM, SO GETBOOKID THROWS WHEN THE SOURCE IS NULL.
    return getSource().getBook();
  }

  public String getBookId() {
    return getBookInfo().getId();
  }

  public int getHostPosition() {
    return host.getCurrentIndex();
  }

  public Context getContextOf() {
    return host.getHostContext();
  }

  public View getRootView() {
    return view;
  }

  public <T extends View> T findViewById(int id) {
    return view.findViewById(id);
  }

  public Theme getSettings() {
    return BookManager.getInstance().getCurrentTheme();
  }

  public interface PageHostSource {

    int getCurrentIndex();

    @NonNull
    Context getHostContext();

    @NonNull
    ReaderEngine getPageSource();

  }

}
