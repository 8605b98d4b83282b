/*
 * Drives a book search screen with three lists: a grid of keyword chips loaded from BookManager, a
 * list of past searches, and a result list filled in batches. Typing and pressing the editor
 * action, the search button, a keyword chip and a history row all end in performSearch.
 * performSearch records the query in history, clears the old results and asks BookManager for
 * books with a new SearchListener. Each search increments the static searchId, and a listener
 * drops its callbacks once a newer search has started. The adapters read the fragment's lists
 * directly, so every change to a list must be followed by a matching notify call on its adapter.
 */
package app.theme;

import androidx.annotation.NonNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.DebouncedViewClickListener;
import app.model.BookInfo;
import app.model.BookSource;
import app.recycler.NodeViewHolder;
import app.recycler.SpacingItemDecoration;
import app.util.Logger;
import app.util.StringUtils;
import app.util.UiUtils;

import com.news.quwen.MenuButton;
import com.news.quwen.R;
import com.news.quwen.views.BookCoverView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registered as BookManager's keyword listener in initViews, so onItems receives the keyword
 * sources shown as chips.
 */
public class SearchFragment extends TabScreen implements BookManager.ItemsListener {
	
	/**
	 * View types for the result list; itemType yields TYPE_BOOK for BookInfo rows and TYPE_NONE
	 * otherwise, and onCreateViewHolder maps each type to a layout.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_BOOK = 1;
	public static final int TYPE_AD = 2;
	/**
	 * Passed to every UiUtils expand and collapse call for the hint bar and the result message.
	 */
	public static final long ANIM_DURATION = 200L;

	/**
	 * Search counter shared by all instances because it is static; performSearch increments it
	 * before fetching. For example, a listener created at value 3 goes stale once a new search
	 * raises the value to 4, and its later batches return early.
	 */
	public static int searchId = 0;
	public RecyclerView keywordsRecycler;
	public RecyclerView historyRecycler;
	/**
	 * Only ever appended to by onItems; KeywordAdapter and KeywordSpanSizeLookup both index into
	 * it.
	 */
	public List<BookSource> keywords = new ArrayList<>();
	public List<String> historyList = new ArrayList<>();
	/**
	 * Held as Object, so itemType and getBook check each entry with instanceof; onBatch adds only
	 * non-null BookInfo items.
	 */
	public List<Object> resultItems = new ArrayList<>();
	/**
	 * Ids of the books already in resultItems for the current search; resetResults clears it
	 * together with the rows so duplicate checks start fresh.
	 */
	public Set<String> seenNames = new HashSet<>();
	public int pageIndex = 0;
	public int pendingCount;
	public EditText searchInput;
	public MenuButton cleanButton;
	public RecyclerView resultRecycler;
	public ResultAdapter resultAdapter;
	public HistoryAdapter historyAdapter;
	public GridLayoutManager keywordLayoutManager;
	public LinearLayoutManager historyLayoutManager;
	public LinearLayoutManager resultLayoutManager;
	public KeywordAdapter keywordAdapter;
	public TextView resultMessage;
	
	@Override
	public void onCreate() {
		super.onCreate();
		setContentLayout(R.layout.book_search);
		initViews();
	}
	
	@Override
	public void onResume() {
		// Re-reads history on every resume, so the list matches what BookManager stores at that
		// moment.
		super.onResume();
		refreshHistory();
	}
	
	@Override
	public void onItems(List<BookSource> data) {
		try {
			Logger.debug("in");
			if(data == null || data.isEmpty()) {
				Logger.debug("no data");
				return;
			}
			int insertStart = keywords.size();
			keywords.addAll(data);
			keywordAdapter.notifyItemRangeInserted(insertStart, data.size());
		}
		catch(Throwable e) {
			Logger.error(e);
		}
	}
	
	/**
	 * The text and focus listeners read cleanButton only when they fire, after the assignment
	 * further down has run.
	 */
	private void initViews() {
		Context context = getContext();
		findViewById(R.id.btn_back).setOnClickListener(new DebouncedViewClickListener() {
			@Override
			public void onDebouncedClick(View tv) {
				pop();
			}
		});
		searchInput = (EditText) findViewById(R.id.search_input);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action, whatever its actionId, hides the keyboard and searches;
				// returning true marks the action as consumed.
				UiUtils.hideKeyboard(getContext(), v);
				performSearch();
				return true;
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// The clear button shows only while the field has focus and holds text;
					// INVISIBLE keeps its layout space, so the input does not shift as it toggles.
					cleanButton.setVisibility(searchInput.hasFocus() && s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
				}
				catch(Throwable e) {
					Logger.error(e);
				}
			}
		});
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					// The same rule applied when focus changes, so the button hides when focus
					// leaves even though text remains.
					cleanButton.setVisibility(hasFocus && searchInput.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
				}
				catch(Throwable e) {
					Logger.error(e);
				}
			}
		});
		cleanButton = (MenuButton) findViewById(R.id.btn_clean_search);
		cleanButton.setOnClickListener(new DebouncedViewClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				try {
					// Emptying the text fires afterTextChanged, which hides the clear button
					// because the length is now 0.
					searchInput.setText("");
				}
				catch(Throwable e) {
					Logger.error(e);
				}
			}
		});
		findViewById(R.id.search_button).setOnClickListener(new DebouncedViewClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				performSearch();
			}
		});

		// Keyword sources come back through onItems, which appends them to keywords and notifies
		// keywordAdapter.
		BookManager.getInstance().fetchItems(this);

		keywordsRecycler = (RecyclerView) findViewById(R.id.search_keywords_recycler);
		// Twelve columns, so KeywordSpanSizeLookup can give each chip between 1 and 12 of them and
		// short keywords share a row.
		keywordLayoutManager = new GridLayoutManager(context, 12);
		keywordLayoutManager.setSpanSizeLookup(new KeywordSpanSizeLookup());
		keywordsRecycler.setLayoutManager(keywordLayoutManager);
		keywordsRecycler.addItemDecoration(new SpacingItemDecoration(UiUtils.dpToPx(5.0F)));
		keywordAdapter = new KeywordAdapter();
		keywordsRecycler.setAdapter(keywordAdapter);

		historyRecycler = (RecyclerView) findViewById(R.id.search_history_recycler);
		historyLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
		historyRecycler.setLayoutManager(historyLayoutManager);
		DividerItemDecoration historyDivider = new DividerItemDecoration(getContext(), historyLayoutManager.getOrientation());
		historyDivider.setDrawable(context.getResources().getDrawable(R.drawable.transparent_divider));
		historyRecycler.addItemDecoration(historyDivider);
		historyAdapter = new HistoryAdapter();
		historyRecycler.setAdapter(historyAdapter);

		resultRecycler = (RecyclerView) findViewById(R.id.search_result_recycler);
		resultLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
		resultRecycler.setLayoutManager(resultLayoutManager);
		DividerItemDecoration resultDivider = new DividerItemDecoration(getContext(), historyLayoutManager.getOrientation());
		resultDivider.setDrawable(context.getResources().getDrawable(R.drawable.transparent_divider));
		resultRecycler.addItemDecoration(resultDivider);
		resultAdapter = new ResultAdapter();
		resultRecycler.setAdapter(resultAdapter);
		
		findViewById(R.id.search_history_clean).setOnClickListener(new DebouncedViewClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				try {
					Logger.debug("in");
					// Clears the stored history, then re-reads it; the now empty list makes
					// refreshHistory hide the history bar.
					BookManager.getInstance().clearSearchHistory();
					refreshHistory();
				}
				catch(Throwable e) {
					Logger.error(e);
				}
			}
		});
		resultMessage = (TextView) findViewById(R.id.search_result_message);
	}
	
	/**
	 * Rebuilds historyList from BookManager instead of editing it in place; a null list counts as
	 * empty, and the bar is GONE when there are no entries.
	 */
	private void refreshHistory() {
		try {
			historyList.clear();
			List<String> data = BookManager.getInstance().getSearchHistory();
			if(data != null) {
				historyList.addAll(data);
			}
			historyAdapter.notifyDataSetChanged();
			findViewById(R.id.search_history_bar).setVisibility(historyList.isEmpty() ? View.GONE : View.VISIBLE);
		}
		catch(Throwable e) {
			Logger.error(e);
		}
	}

	/**
	 * Input that StringUtils.hasText rejects returns before anything changes, so the counter,
	 * history and results stay as they were.
	 */
	private void performSearch() {
		try {
			String keywords = searchInput.getText().toString();
			if(!StringUtils.hasText(keywords)) {
				Logger.debug("no input");
				return;
			}
			// Raised first so that any listener from an earlier search is stale before the new
			// fetch starts.
			SearchFragment.searchId++;
			showProgress();
			// Stored and re-read at once, so the new query appears in the history list before any
			// result arrives.
			BookManager.getInstance().addSearchHistory(keywords);
			refreshHistory();
			// Clears old rows before fetchBooks, so the new listener's first batch appends to an
			// empty list.
			startSearch();
			// The new listener copies the searchId value that was just incremented.
			BookManager.getInstance().fetchBooks(keywords, new SearchListener());
		}
		catch(Throwable e) {
			Logger.error(e);
		}
	}
	
	/**
	 * Leaves only the spinner visible: rows are cleared, and the list, the message and the hint
	 * bar are hidden.
	 */
	private void startSearch() {
		try {
			resetResults();
			hideResults();
			showProgress();
			hideResultMessage();
			hideHintBar();
		}
		catch(Throwable e) {
			Logger.error(e);
		}
	}
	
	/**
	 * Fills the format string with the current input text, so the message names the query that
	 * found nothing.
	 */
	private void showNoResult() {
		try {
			Context context = getContext();
			hideProgress();
			String hint = String.format(context.getString(R.string.warning_no_result_for), searchInput.getText().toString());
			showResultMessage(hint);
		}
		catch(Throwable e) {
			Logger.error(e);
		}
	}

	/**
	 * Called only from onFinished. An empty result shows the no-result message and expands the
	 * hint bar; otherwise onBatch has already inserted and shown the rows.
	 */
	private void refreshResultState() {
		hideProgress();
		if(resultItems.isEmpty()) {
			showNoResult();
			showSearchHint();
		}
		else if(pageIndex <= 0) {
			int position = resultItems.size();
			if(resultItems.size() > position) {
				resultAdapter.notifyItemInserted(position);
			}
		}
	}

	/**
	 * Clears the rows and the seen ids together and resets both counters; notifyDataSetChanged is
	 * used because the whole list is replaced.
	 */
	private void resetResults() {
		try {
			resultItems.clear();
			seenNames.clear();
			pendingCount = 0;
			resultAdapter.notifyDataSetChanged();
			pageIndex = 0;
		}
		catch(Throwable e) {
			Logger.error(e);
		}
	}
	
	private void showSearchHint() {
		UiUtils.expandView(findViewById(R.id.search_hint_bar), ANIM_DURATION, null);
	}
	
	private void hideHintBar() {
		UiUtils.collapseView(findViewById(R.id.search_hint_bar), ANIM_DURATION, null);
	}
	
	private void showProgress() {
		View progress = findViewById(R.id.search_progress_icon);
		progress.setVisibility(View.VISIBLE);
		// The spin runs until hideProgress clears it.
		UiUtils.startSpinAnimation(progress, 800L);
	}

	private void hideProgress() {
		View progress = findViewById(R.id.search_progress_icon);
		// The animation is cleared before the view is hidden, so it does not keep running on a
		// gone view.
		progress.clearAnimation();
		progress.setVisibility(View.GONE);
	}

	private void showResults() {
		resultRecycler.setVisibility(View.VISIBLE);
	}
	
	private void hideResults() {
		resultRecycler.setVisibility(View.GONE);
	}
	
	/**
	 * The text is updated on every call, but the expand animation runs only when the view is not
	 * already visible, so repeated calls do not replay it.
	 */
	private void showResultMessage(String msg) {
		try {
			hideProgress();
			resultMessage.setText(msg);
			if(resultMessage.getVisibility() != View.VISIBLE) {
				UiUtils.expandView(resultMessage, ANIM_DURATION, null);
			}
		}
		catch(Throwable e) {
			Logger.error(e);
		}
	}
	
	private void hideResultMessage() {
		UiUtils.collapseView(resultMessage, ANIM_DURATION, null);
	}
	
	public class KeywordAdapter extends RecyclerView.Adapter<KeywordAdapter.KeywordViewHolder> {
		@NonNull
		@Override
		public KeywordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			Context context = getContext();
			TextView view = new TextView(context);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0F);
			UiUtils.setTextColorCompat(context, view, UiUtils.resolveThemeResourceId(context.getTheme(), R.attr.colorText, 0));
			view.setGravity(Gravity.CENTER);
			view.setPadding(UiUtils.dpToPx(10.0F), UiUtils.dpToPx(5.0F), UiUtils.dpToPx(10.0F), UiUtils.dpToPx(5.0F));
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(Color.TRANSPARENT);
			bg.setStroke(1, UiUtils.getThemeColor(context, context.getTheme(), R.attr.colorText, 0));
			bg.setCornerRadius(UiUtils.dpToPx(5.0F));
			view.setBackground(bg);
			RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			return new KeywordViewHolder(view);
		}
		
		@Override
		public void onBindViewHolder(@NonNull KeywordViewHolder holder, int position) {
			holder.bind(position);
		}
		
		@Override
		public int getItemCount() {
			return keywords.size();
		}

		public class KeywordViewHolder extends NodeViewHolder {
			public KeywordViewHolder(@NonNull View itemView) {
				super(itemView);
				itemView.setOnClickListener(new DebouncedViewClickListener() {
					@Override
					public void onDebouncedClick(View v) {
						searchFromKeyword();
					}
				});
			}
			
			private TextView getTextView() {
				return (TextView) itemView;
			}

			/**
			 * Reads the keyword at the holder's position when it is clicked; a keyword without
			 * text does nothing. Otherwise it fills the field and follows the same path as a typed
			 * search.
			 */
			private void searchFromKeyword() {
				try {
					BookSource item = keywords.get(getPosition());
					String text = item.getKey();
					if(!StringUtils.hasText(text)) {
						return;
					}
					searchInput.setText(text);
					performSearch();
				}
				catch(Throwable e) {
					Logger.error(e);
				}
			}

			@Override
			public void onBind(int position) {
				try {
					BookSource item = keywords.get(position);
					getTextView().setText(item.getKey());
				}
				catch(Throwable e) {
					Logger.error(e);
				}
			}
		}
	}
	
	public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

		@NonNull
		@Override
		public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.book_search_history_item, parent, false);
			return new HistoryViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
			holder.bind(position);
		}

		@Override
		public int getItemCount() {
			return historyList.size();
		}

		public class HistoryViewHolder extends NodeViewHolder {
			public TextView titleView;
			
			public HistoryViewHolder(@NonNull View itemView) {
				super(itemView);
				titleView = (TextView) findViewById(R.id.item_title);
				itemView.setOnClickListener(new DebouncedViewClickListener() {
					@Override
					public void onDebouncedClick(View v) {
						// Takes the text the row displays, so a tap repeats exactly the shown
						// query.
						searchInput.setText(titleView.getText());
						performSearch();
					}
				});
			}

			@Override
			public void onBind(int position) {
				try {
					titleView.setText(historyList.get(position));
				}
				catch(Throwable e) {
					Logger.error(e);
				}
			}
		}
	}
	
	public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.BaseViewHolder> {

		@NonNull
		@Override
		public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			if(viewType == TYPE_BOOK) {
				View view = LayoutInflater.from(getContext()).inflate(R.layout.book_search_item, parent, false);
				return new BookViewHolder(view);
			}
			else if(viewType == TYPE_AD) {
				View view = LayoutInflater.from(getContext()).inflate(R.layout.book_search_item_ad, parent, false);
				return new AdViewHolder(view);
			}
			else {
				FrameLayout view = new FrameLayout(getContext());
				view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				return new PlaceholderViewHolder(view);
			}
		}

		@Override
		public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
			holder.bind(position);
		}

		@Override
		public int getItemCount() {
			return resultItems.size();
		}

		@Override
		public int getItemViewType(int position) {
			// itemType also yields TYPE_NONE when the lookup throws, so the adapter always
			// receives a known type.
			return itemType(position);
		}
		
		public class PlaceholderViewHolder extends BaseViewHolder {
			public PlaceholderViewHolder(@NonNull View itemView) {
				super(itemView);
			}

			@Override
			public void onBind(int position) {

			}
		}
		
		public class AdViewHolder extends BaseViewHolder {
			public FrameLayout adContainer;

			public AdViewHolder(@NonNull View itemView) {
				super(itemView);
				// The ad layout's root is cast to FrameLayout, so a different root class throws in
				// this constructor.
				adContainer = (FrameLayout) itemView;
			}

			@Override
			public void onBind(int position) {

			}
		}
		
		public abstract class BaseViewHolder extends NodeViewHolder {
			public BaseViewHolder(@NonNull View itemView) {
				super(itemView);
			}
		}
		
		public class BookViewHolder extends BaseViewHolder {
			public BookCoverView coverView;
			public TextView titleView;
			public TextView authorView;
			public TextView summaryView;

			public BookViewHolder(@NonNull View itemView) {
				super(itemView);
				coverView = (BookCoverView) findViewById(R.id.item_cover);
				titleView = (TextView) findViewById(R.id.item_title);
				authorView = (TextView) findViewById(R.id.item_author);
				summaryView = (TextView) findViewById(R.id.item_summary);
				itemView.setOnClickListener(new DebouncedViewClickListener() {
					@Override
					public void onDebouncedClick(View v) {
						openBook();
					}
				});
			}

			/**
			 * Resolves the book when clicked rather than when bound; a non-book row or an invalid
			 * position gives null, and nothing opens.
			 */
			private void openBook() {
				try {
					BookInfo book = getBook(getPosition());
					if(book == null) {
						return;
					}
					getTabModel().openReader(book, 0);
				}
				catch(Throwable e) {
					Logger.error(e);
				}
			}

			@Override
			public void onBind(int position) {
				try {
					BookInfo book = getBook(position);
					if(book == null) {
						return;
					}
					// The bound book is captured by reference, so the callbacks can tell whether
					// this recycled holder has since moved to another book.
					final BookInfo boundBook = book;
					// Cleared first, so a recycled row does not show the previous book's cover
					// while the new one loads.
					coverView.setCover((Drawable) null);
					BookManager.getInstance().loadCover(book, new NodeViewHolder.ImageLoadListener() {
						@Override
						public void onLoaded(BookInfo book, Bitmap bitmap) {
							// The cover is replaced only when a bitmap arrives for the book this
							// row still shows, and a null bitmap leaves the cleared cover in place.
							if(bitmap != null && getBook(getPosition()) == boundBook) {
								try {
									coverView.setCover(new BitmapDrawable(getContext().getResources(), bitmap));
								}
								catch(Throwable e) {
									Logger.error(e);
								}
							}
						}

						@Override
						public void onFailed(BookInfo book) {
							try {
								// Compared by identity; a failure for a book this row no longer
								// shows is ignored.
								if(getBook(getPosition()) != boundBook) {
									return;
								}
								titleView.setText(StringUtils.orEmpty(book.getTitle()));
								authorView.setText(StringUtils.orEmpty(book.getAuthor()));
								summaryView.setText(StringUtils.orEmpty(book.getSummary()));
							}
							catch(Throwable e) {
								Logger.error(e);
							}
						}
					});
					// The text fields are filled right after the cover request, whenever the cover
					// callbacks arrive.
					titleView.setText(StringUtils.orEmpty(book.getTitle()));
					authorView.setText(StringUtils.orEmpty(book.getAuthor()));
					summaryView.setText(StringUtils.orEmpty(book.getSummary()));
				}
				catch(Throwable e) {
					Logger.error(e);
				}
			}
		}
	}

	/**
	 * Text width is measured in units, and three units make one column. "abc" is 3 units, giving 1
	 * column; "Harry Potter" is 12 units, giving 4. Two non-ASCII characters are 6 units, giving
	 * 2. Forty ASCII characters round up to 14 and are clamped to 12.
	 */
	public class KeywordSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

		@Override
		public int getSpanSize(int position) {
			try {
				BookSource book = keywords.get(position);
				String text = book.getKey();
				if(!StringUtils.hasText(text)) {
					// Keywords with no text and lookups that throw both take one column.
					return 1;
				}
				// Non-ASCII characters are counted as three units wide
				int width = 0;
				for(int i = 0; i < text.length(); i++) {
					char c = text.charAt(i);
					width += c < 128 ? 1 : 3;
				}
				int span = (int) (Math.ceil((double) width / 3));
				if(span > 12) span = 12;
				if(span < 1) span = 1;
				return span;
			}
			catch(Throwable e) {
				Logger.error(e);
			}
			return 1;
		}
	}

	/**
	 * Copies the static counter when constructed, which ties every callback to the search that
	 * created the listener.
	 */
	public class SearchListener implements BookManager.LoadCallback {
		public int searchId;

		public SearchListener() {
			this.searchId = SearchFragment.searchId;
		}

		@Override
		public void onBatch(List<BookInfo> data) {
			try {
				// Ignore results of a search that has been superseded
				if(searchId != SearchFragment.searchId) {
					return;
				}
				// An empty batch changes nothing here, and the empty-result message is left to
				// onFinished.
				if(data == null || data.isEmpty()) {
					return;
				}
				// Taken before the loop so the range notification covers only the items appended
				// by this batch. onBatch may run several times for one search, and each batch is
				// appended.
				int insertStart = resultItems.size();
				int insertCount = 0;
				for(BookInfo item : data) {
					if(item == null) {
						continue;
					}

					if(pendingCount > 0) {
						resultItems.size();
					}

					// Duplicates are detected by getId, so a book is skipped even when its repeat
					// arrives in the same batch as the first copy.
					String key = item.getId();
					if(seenNames.contains(key)) {
						continue;
					}

					resultItems.add(item);
					seenNames.add(key);
					insertCount++;
				}
				// The list is notified and shown only when something new was added; a batch of
				// only nulls or duplicates leaves the view as it was.
				if(insertCount > 0) {
					resultAdapter.notifyItemRangeInserted(insertStart, insertCount);
					showResults();
				}
			}
			catch(Throwable e) {
				Logger.error(e);
			}
		}

		@Override
		public void onFinished() {
			// A stale finish is ignored, so it cannot put a no-result message over the rows of a
			// newer search.
			if(searchId != SearchFragment.searchId) {
				return;
			}
			refreshResultState();
		}
	}
	
	/**
	 * An out-of-range position is caught and logged and gives TYPE_NONE instead of an exception.
	 */
	private int itemType(int position) {
		try {
			Object item = resultItems.get(position);
			if(item instanceof BookInfo) {
				return TYPE_BOOK;
			}
			else {
				return TYPE_NONE;
			}
		}
		catch(Throwable e) {
			Logger.error(e);
		}
		return TYPE_NONE;
	}

	/**
	 * Returns null for rows that are not BookInfo and for bad positions; for example,
	 * RecyclerView.NO_POSITION (-1) from a detached holder makes get throw, and the catch turns
	 * that into null.
	 */
	private BookInfo getBook(int position) {
		try {
			Object item = resultItems.get(position);
			if(item instanceof BookInfo) {
				return (BookInfo) item;
			}
			return null;
		}
		catch(Throwable e) {
			Logger.error(e);
		}
		return null;
	}
}
