/*
 * Adapter for a list of search suggestions that are fetched asynchronously. Filtering on a
 * constraint only sends a request to the suggestion manager, tagged with the current session and a
 * fresh request id. The answer later arrives through a SearchResultCallback. It replaces the items
 * only if it belongs to the current session and is newer than the results on screen. Calling
 * nextSession makes every pending answer stale. Tapping a row's goto button reports that row's
 * title to the selection listener.
 */
package app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import app.net.suggest.SearcherManager;
import app.net.suggest.Suggester;
import app.util.Logger;

import com.news.quwen.MenuButton;
import com.news.quwen.R;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends BaseAdapter implements Filterable
{
 public Context context;
 public List<String> items = new ArrayList<>();
 /**
  * Last request id issued; ids count up from 1.
  */
 public int requestCounter;
 /**
  * Id of the request whose results are on screen; 0 before any results arrive.
  */
 public int resultVersion;
 public OnSuggestionSelectedListener selectionListener;
 /**
  * Incremented by nextSession. Answers tagged with an older session are dropped.
  */
 public int sessionId;

 public SuggestionAdapter(Context context)
 {
  this.context = context;
 }

 // drops results of another session and results older than the ones shown
 private void applyResults(int session, int requestId, List<String> suggestions)
 {
  try{
   if (session != sessionId){
    Logger.warn(String.format("session mismatch: %s/%s", session, sessionId));
    return;
   }

   // For example, if requests 4 and 5 are pending and 5 answers first, resultVersion becomes 5 and
   // the later answer to 4 is dropped.
   if (requestId <= resultVersion){
    Logger.warn(String.format("result out of date: %s/%s", requestId, resultVersion));
    return;
   }

   if (suggestions == null){
    Logger.warn("bad results");
    return;
   }

   resultVersion = requestId;
   items.clear();
   items.addAll(suggestions);
   notifyDataSetChanged();
  }catch (Throwable e) {Logger.error(e);}
 }

 private void requestSuggestions(String query)
 {
  // The session and id are captured now, because the answer may arrive after either one has
  // changed.
  int id = nextRequestId();

  SearcherManager.getInstance().suggest(query,
    new SearchResultCallback(sessionId, id), 0);
 }

 public int nextRequestId()
 {
  // Wraps back to 1 when incrementing overflows past Integer.MAX_VALUE.
  if (++requestCounter < 0)
   requestCounter = 1;

  return requestCounter;
 }

 public void setSelectionListener(OnSuggestionSelectedListener selectionListener)
 {
  this.selectionListener = selectionListener;
 }

 public void nextSession()
 {
  // Wraps back to 1 on overflow, the same way request ids do.
  if (++sessionId < 0)
   sessionId = 1;
 }

 @Override
 public int getCount()
 {
  int size = items.size();

  Logger.debug("out: " + size);
  return size;
 }

 @Override
 public Filter getFilter()
 {
  return new SuggestionFilter();
 }

 @Override
 public Object getItem(int position)
 {
  if (position >= 0 && position < items.size())
   return items.get(position);

  Logger.warn(String.format("bad position: %s/%s", position, items.size()));
  return null;
 }

 @Override
 public long getItemId(int position)
 {
  return 0;
 }

 @Override
 public View getView(int position, View convertView, ViewGroup parent)
 {
  try{
   if (position < 0 || position >= items.size()){
    Logger.warn(String.format("bad position: %s/%s", position, items.size()));
    return null;
   }

   String title = items.get(position);
   SuggestionViewHolder holder = null;

   // A recycled row is reused when its tag holds a holder; the holder's constructor sets that tag.
   if (convertView != null && convertView.getTag() instanceof SuggestionViewHolder)
    holder = (SuggestionViewHolder) convertView.getTag();

   if (holder == null)
    holder = new SuggestionViewHolder();

   holder.setTitle(title);
   return holder.itemView;
  } catch (Throwable e) {
   Logger.error(e);
   return null;
  }
 }

 public interface OnSuggestionSelectedListener
 {
  void onSuggestionSelected(String title);
 }

 public class SearchResultCallback implements Suggester.Callback2
 {
  public int sessionId;
  public int requestId;

  public SearchResultCallback(int sessionId, int requestId)
  {
   this.sessionId = sessionId;
   this.requestId = requestId;
  }

  @Override
  public void onResults(boolean quick, String query, List<String> suggestions)
  {
   applyResults(sessionId, requestId, suggestions);
  }
 }

 public class SuggestionFilter extends Filter
 {
  /**
   * Filter calls this on a worker thread. It only starts the request and always reports a count of
   * 1; the real items arrive later through applyResults. A null constraint sends no request.
   */
  @Override
  public FilterResults performFiltering(CharSequence constraint)
  {
   Logger.debug("constraint: " + constraint);

   if (constraint != null)
    requestSuggestions(constraint.toString());

   FilterResults results = new FilterResults();

   results.count = 1;
   return results;
  }

  @Override
  public void publishResults(CharSequence constraint, FilterResults results)
  {
   Logger.debug(String.format("constraint(%s), results: %s", constraint, results));
   notifyDataSetChanged();
  }
 }

 public class SuggestionViewHolder
 {
  public TextView titleView;
  public MenuButton searchButton;
  public MenuButton gotoButton;
  public ViewGroup itemView;

  public SuggestionViewHolder()
  {
   itemView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.suggestion_item, null);
   titleView = itemView.findViewById(R.id.suggestion_title);
   searchButton = itemView.findViewById(R.id.suggestion_btn_search);
   gotoButton = itemView.findViewById(R.id.suggestion_btn_goto);
   // The title is read from the text view at click time, so it matches what this row shows even
   // after the row has been rebound.
   gotoButton.setOnClickListener(new DebouncedViewClickListener()
   {
    @Override
    public void onDebouncedClick(View view)
    {
     try {
      String title = titleView.getText().toString();

      if (selectionListener != null)
       selectionListener.onSuggestionSelected(title);
     } catch (Throwable e) {Logger.error(e); }
    }
   });
   itemView.setTag(this);
  }

  private void setTitle(String title)
  {
   titleView.setText(title);
  }
 }
}
