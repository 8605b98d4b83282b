/*
 * A tab that shows browsing history as a tree in a RecyclerView. A HistoryGroups root holds five
 * date-range HistoryGroup nodes, and each group holds HistoryItem leaves built from
 * HistoryDatabase records. initViews builds the groups before the adapter, because the adapter's
 * createRoot returns the groups field. Building the groups expands the recent group and loads its
 * first page. When the user scrolls down to the last row, the next page is loaded into the
 * expanded group and inserted through the adapter. Tapping a row toggles it and, for an item,
 * opens its URL. A long press shows a delete or copy-link menu at the touch point. The trash tool
 * button clears all history after a confirmation.
 */
package app;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.favicon.FaviconCache;
import app.history.HistoryDatabase;
import app.history.HistoryRecord;
import app.tabs.Tab;
import app.ui.dialog.CustomDialog;
import app.ui.dialog.WarningDialog;
import app.ui.popup.PopupMenu;
import app.recycler.TreeAdapterTypes.TreeAdapter;
import app.recycler.TreeAdapterTypes.TreeItemHolder;
import app.recycler.TreeAdapterTypes.TreeNode;
import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;
import app.util.TouchPoint;
import app.util.UiUtils;

import com.news.quwen.MenuButton;
import com.news.quwen.R;
import com.news.quwen.views.tool_buttons.ToolButton;

import java.util.ArrayList;
import java.util.List;

public class HistoryPage extends Tab
{

	public View 				rootLayout;
	public View                topContent;
	public RecyclerView        recyclerView;
	public LinearLayoutManager layoutManager;
	public HistoryAdapter      adapter;
	public HistoryGroups       groups;
	/**
	 * Set only through setListener. It is a separate field from the host passed to the Tab
	 * constructor.
	 */
	public Tab.Host listener;

	public HistoryPage(Tab.Host host, TabOptions options)
	{
		super(host, options);

		initViews();
    }

	/**
	 * The cast is unchecked, so a view of the wrong type fails with ClassCastException where the
	 * result is assigned.
	 */
	private <T extends View>  T    findView(int resId){
		return (T) this.rootLayout.findViewById(resId);
	}

    /**
     * Any exception is logged and stops setup partway, which can leave recyclerView, layoutManager
     * or adapter null.
     */
    private void    initViews(){

		try{

			// create views from layout resource
			LayoutInflater inflater = LayoutInflater.from(getContext());
			this.rootLayout = inflater.inflate(R.layout.histories, null);

			// The groups must exist before the adapter, because the adapter's createRoot returns
			// them. Building them also loads the first page of the recent group.
			this.groups = new HistoryGroups();

			// top bar
					this.topContent = findView(R.id.histories_top_content_normal);


			// content
				this.recyclerView 	= (RecyclerView) findView(R.id.histories_list);

				// linear layout manager
				this.layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
				recyclerView.setLayoutManager(this.layoutManager);

				// divider decoration
				DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
				// A result of 0 means the theme has no dividerDrawable attribute, and the
				// decoration then keeps the default drawable of DividerItemDecoration.
				int dividerRes = UiUtils.resolveThemeResourceId(getContext().getTheme(), R.attr.dividerDrawable, 0);
				if (dividerRes != 0) {
					decoration.setDrawable(getContext().getResources().getDrawable(dividerRes));
				}

				this.recyclerView.addItemDecoration(decoration);

				// create and setup adapter
				this.adapter = new HistoryAdapter();
				recyclerView.setAdapter(this.adapter);

				// A dy of zero or more (downward or no vertical movement) tries to load more.
				// Upward scrolls never do.
				this.recyclerView.addOnScrollListener(new UiUtils.RecyclerScrollListener(){
					@Override
					public void onScrollSettled(@NonNull RecyclerView view, int dx, int dy) {
						Logger.log(String.format("in: %s, %s", dx, dy));
						if(dy >= 0){
							// try load more
							loadMore();
						}
					}
				});

		}catch(Throwable thr){
			Logger.error(thr);
		}
	}

	public void setListener(Tab.Host host){
    	this.listener = host;
    }

    @Override
	public boolean isLoading(){
    	return false;
	}

	/**
	 * Back is always allowed and simply closes this tab, so the back action leaves the history
	 * page instead of navigating within it.
	 */
	@Override
	public boolean canGoBack(){
    	return true;
	}

	@Override
	public boolean canGoForward(){
		return false;
	}

	@Override
	public void reload(){
	}

	@Override
	public void goBack(){
		close();
	}

	@Override
	public void goForward(){
	}

	@Override
	public void goHome(){
	}

	@Override
	public void loadUrl2(String url){
	}

	@Override
	public void onActivated()
	{
		// ignores
	}

	@Override
	public void onDeactivated()
	{
		// ignores
	}

	@Override
	public void onDestroyed()
	{
		// ignores
	}


	/**
	 * A load needs two conditions: the last row must be visible, and some group must be expanded.
	 * loadGroup is called with notify true so that the new rows are inserted into the adapter.
	 */
	private void 	loadMore(){
		if(!this.adapter.isLastItemVisible(this.layoutManager)){
			Logger.log("NOT reached bottom");
		}else{

			// When several groups are expanded, the one latest in groupList is chosen.
			HistoryGroup group = HistoryGroups.getExpandedGroup(this.groups);
			if(group == null){
				Logger.log("no expanded group, bye");
			}else{
				Logger.log("load more...");
				HistoryGroup.loadGroup(group, true);
			}
		}
	}

	@Override
	public View getView()
	{
		return this.rootLayout;
	}

	@Override
	public String getTitle2()
	{
		return null;
	}

	/**
	 * A new list is built on each call. It holds a single trash button whose debounced click opens
	 * the clear confirmation.
	 */
	@Override
	public List<ToolButton> getToolButtons(){
    	List<ToolButton> buttons = new ArrayList<>();

    	buttons.add(createButton(R.drawable.ic_trash, null, new DebouncedViewClickListener()
		{
			@Override
			public void onDebouncedClick(View v)
			{
				onClearClick(HistoryPage.this);
			}
		}));

		return buttons;
	}

	@Override
	public void onPause()
	{

	}

	@Override
	public void onResume()
	{

	}

	@Override
	public void onStop()
	{

	}

	private String getText(int resId){
    	return getContext().getString(resId);
	}

	/**
	 * On confirmation the database is cleared first, and then the groups field is replaced. The
	 * new HistoryGroups reloads the recent group from the now-empty database. The field is
	 * replaced before refresh because createRoot returns whatever the field holds when it is
	 * called.
	 */
	private void confirmClear(){
    	WarningDialog dialog = new WarningDialog(getContext());
    	dialog.setMessage(R.string.warning_clean_history);
    	dialog.setConfirmListener(new CustomDialog.OnConfirmListener(){

			@Override
			public boolean onConfirm(CustomDialog dialog)
			{
				HistoryDatabase.getInstance().clearHistories();
				HistoryPage.this.groups = new HistoryGroups();
				HistoryPage.this.adapter.refresh();

				return true;
			}
		});

    	dialog.show();
	}

	/**
	 * A date-range folder whose children are pages of records. startTime and endTime are passed to
	 * queryHistories unchanged, and the constructor does not put them in order.
	 */
	public class HistoryGroup extends TreeNode{
		public String title;
		public long startTime;
		public long endTime;

		public List<HistoryItem> items = new ArrayList<>();

		public HistoryGroup(String title, long startTime, long endTime){
			this.title = title;
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public static String 	getTitle(HistoryGroup group){
			return group.title;
		}

		public static void		loadGroup(HistoryGroup group, boolean notify){
			group.loadItems(notify);
		}

		/**
		 * Fetches up to getItemLimit() records starting at startAt, wraps each one in a
		 * HistoryItem owned by this group, and appends them to items.
		 */
		private void			loadItems(boolean notify){

			int maxItems = getItemLimit();

			// find last item
			long lastTime = 0;
			try{
				if(!this.items.isEmpty()){
					HistoryRecord lastRecord = HistoryItem.getRecord(this.items.get(this.items.size()-1));
					// The next page starts 1 ms before the last loaded record's time so that
					// record is not fetched again. For example, updatedAt 1,700,000 gives startAt
					// 1,699,999.
					lastTime = lastRecord.getUpdatedAt() - 1;
				}
			}catch(Throwable thr){
				Logger.log(thr, "get last item time error: " + thr);
			}

			// A lastTime of 0 (no items yet, a lookup error, or updatedAt of at most 1) falls back
			// to the group's startTime.
			long startAt = (lastTime > 0)?(lastTime):(this.startTime);
			List<HistoryRecord> records = HistoryDatabase.getInstance().queryHistories(startAt, this.endTime, maxItems);
			// An empty or null result leaves items and the adapter untouched, so scrolling past
			// the last page only logs.
			if(records == null || records.isEmpty()){
				Logger.log("no more");
			}else{
				List<HistoryItem> newItems = new ArrayList<>();
				for(HistoryRecord record: records){
					newItems.add(new HistoryItem(this, record));
				}

				// add to items list
				this.items.addAll(newItems);
				Logger.log("more: " + newItems.size());

				// expand passes false and loadMore passes true. With false, the rows appear only
				// when the adapter next reads the tree.
				if(notify){
					// notify adapter to update tree
					Logger.log("notify adapter");
					HistoryAdapter adapter = getAdapter(HistoryPage.this);
					adapter.insertChildren(this, newItems);
				}else{
					Logger.log("do NOT notify adapter");
				}
			}
		}

		/**
		 * The page size is fixed at 100 here, not taken from the paging constants in AppConfig.
		 */
		private int getItemLimit(){
			return 100;
		}

		/**
		 * Returns null after logging for a null list, an out-of-range position or any exception.
		 * For example, pos 5 with 5 items logs "bad position: 5/5".
		 */
		@Override
		public TreeNode getChild(int pos) {
			try{
				if(this.items == null){
					Logger.error("no children");
					return null;
				}

				if(pos < 0 || pos >= this.items.size()){
					Logger.error(String.format("bad position: %s/%s", pos, this.items.size()));
					return null;
				}

				// get sub node directly
				return this.items.get(pos);
			}catch (Throwable thr){
				Logger.error(thr);
			}

			return null;
		}

		/**
		 * Removes the first matching element from items only. A null item is ignored.
		 */
		public void removeItem(HistoryItem item) {
			if(item == null){
				return;
			}

			try{
				this.items.remove(item);
			}catch (java.lang.Exception thr){
				Logger.error(thr);
			}
		}

		@Override
		public int getChildCount() {
			int ct = (this.items != null)?(this.items.size()):(0);
			Logger.log("out: " + ct);
			return ct;
		}

		/**
		 * The first page is loaded only when items is empty, so expanding again keeps the pages
		 * already loaded and does not fetch them twice. The group is marked expanded even when the
		 * query returns nothing.
		 */
		@Override
		public void expand() {
			try{
				if(this.items.isEmpty()){
					loadItems(false);
				}

				setExpanded(true);
			}catch (Throwable thr){
				Logger.error(thr);
			}
		}

		@Override
		public boolean isExpandable() {
			return true;
		}
	}

	/**
	 * The tree root. Its five children are built once per instance, and confirmClear builds a
	 * fresh instance.
	 */
	public class HistoryGroups extends TreeNode{
		public List<HistoryGroup> groupList = new ArrayList<>();

		public HistoryGroups(){
			long day = 86400000L;	// one day in milliseconds
			// The other boundaries subtract whole days from today: yesterday = today - 86,400,000,
			// sevenDaysAgo = today - 604,800,000 and monthAgo = today - 2,592,000,000. The last
			// value exceeds int range, which is why day is a long.
			long today = AppUtils.truncateToDay(System.currentTimeMillis());

			HistoryGroup group = new HistoryGroup(getStringOf(HistoryPage.this, R.string.history_group_recent), 0, today);
			// expand loads the first page with notify false. This matters during initViews, where
			// the adapter field is still null at this point.
			group.expand();	// expand recent
			this.groupList.add(group);

			long yesterday = today - 1*day;
			this.groupList.add(new HistoryGroup(getStringOf(HistoryPage.this, R.string.history_group_yesterday), today, yesterday));

			long sevenDaysAgo = today - 7*day;
			this.groupList.add(new HistoryGroup(getStringOf(HistoryPage.this, R.string.history_group_7_days_ago), yesterday, sevenDaysAgo));

			long monthAgo = today - 30*day;
			this.groupList.add(new HistoryGroup(getStringOf(HistoryPage.this, R.string.history_group_last_month), sevenDaysAgo, monthAgo));
			// The last group ends at 0, and its range is given with the larger bound first, as for
			// the groups before it.
			this.groupList.add(new HistoryGroup(getStringOf(HistoryPage.this, R.string.history_group_earlier), monthAgo, 0));

		}

		@Override
		public TreeNode getChild(int pos) {

			if(pos < 0 || pos >= this.groupList.size()){
				return null;
			}

			// get sub node directly
			return this.groupList.get(pos);
		}

		@Override
		public int getChildCount() {
			Logger.log("in: " + this.groupList.size());
			return this.groupList.size();
		}

		public static HistoryGroup	getExpandedGroup(HistoryGroups groups){
			return groups.findExpandedGroup();
		}

		/**
		 * Scans every group and keeps the last one that is expanded, or returns null if none is.
		 */
		private HistoryGroup    findExpandedGroup(){
			HistoryGroup group = null;
			for(HistoryGroup item: this.groupList){
				if(item.isExpandable() && item.isExpanded()){
					group = item;
				}
			}

			return group;
		}

		@Override
		public void expand() {
			setExpanded(true);
		}

		@Override
		public boolean isExpandable() {
			return true;
		}
	}


	/**
	 * A leaf node tied to one record and to the group whose items list contains it.
	 */
	public class HistoryItem extends TreeNode
	{
		public HistoryGroup group;
		public HistoryRecord record;

		public HistoryItem(HistoryGroup group, HistoryRecord record){
			this.group = group;
			this.record = record;
		}

		@Override
		public TreeNode getChild(int pos) {
			return null;
		}

		@Override
		public int getChildCount() {
			return 0;
		}

		public static HistoryRecord     getRecord(HistoryItem item){
			return item.record;
		}

		@Override
		public void expand(){
			// not a folder
		}

		@Override
		public boolean isExpandable(){
			return false;
		}

		/**
		 * Removes this item only from its group's list. The delete menu action separately removes
		 * the database record and the adapter row.
		 */
		public void markRead(){
			try{
				if(this.group != null){
					this.group.removeItem(this);
				}

			}catch(Throwable thr){
				Logger.error(thr);
			}
		}
	}

	// history adapter

	public class HistoryAdapter extends TreeAdapter<HistoryAdapter.HistoryViewHolder>
	{

		public HistoryAdapter()
		{
			super(getContext());
		}

		/**
		 * Returns the current groups field of the page.
		 */
		@Override
		public TreeNode createRoot() {
			Logger.log("in");
			return HistoryPage.getGroups(HistoryPage.this);
		}

		public static void		openItemStatic(HistoryAdapter adapter, HistoryViewHolder holder){
			adapter.openItem(holder);
		}

		public static void		showMenuStatic(HistoryAdapter adapter, HistoryViewHolder holder, TouchPoint pt){
			adapter.showMenuAt(holder, pt);
		}


		/**
		 * Toggles the node at the holder's current position, which expands or collapses a group.
		 * If the bound node is an item, it then opens that item's URL.
		 */
		private void		openItem(HistoryViewHolder holder){
			try{
				if(holder == null){
					Logger.error("bad holder");
				}else{
					toggleNode(holder.getAdapterPosition());

					TreeNode node = HistoryViewHolder.getBoundNode(holder);
					if(node instanceof HistoryItem){
						applyRecord((HistoryItem) node);
					}
				}
			}catch(Throwable thr){
				Logger.error(thr);
			}
		}

		/**
		 * Only item rows get a menu. A long press on a group row does nothing.
		 */
		private void 	showMenuAt(HistoryViewHolder holder, TouchPoint pt){
			try{
				int position = holder.getAdapterPosition();
				TreeNode node = HistoryViewHolder.getBoundNode(holder);
				if(node instanceof HistoryItem){
					showItemMenu(position, (HistoryItem) node, pt);

				}
			}catch(Throwable thr){
				Logger.error(thr);
			}
		}

		@Override
		public boolean isRootExpanded() {
			return false;
		}

		/**
		 * position is captured when the menu opens, and the delete action later uses it unchanged.
		 */
		private void		showItemMenu(int position, HistoryItem item, TouchPoint pt){

			try{
				Logger.log("in");

				if(item == null){
					Logger.error("bad item");
					return;
				}

				if(pt == null){
					// invalid
					Logger.log("bad point");
					return;
				}

				PopupMenu menu = new PopupMenu(getContext2());
				menu.addItem(R.string.action_delete)
						.setClickListener(new PopupMenu.OnItemClickListener()
						{
							@Override
							public boolean onItemClick(PopupMenu.MenuItem2 item2)
							{
								try{
									// Delete takes three steps in order: remove from the group
									// list, remove the database record, then remove the adapter
									// row.
									item.markRead();
									HistoryDatabase.getInstance().removeHistory(HistoryItem.getRecord(item));
									getAdapter(HistoryPage.this).removeAt(position, true);

								}catch(Throwable thr){
									Logger.error(thr);
								}

								return true;
							}

						});

				menu.addItem(R.string.action_copy_link).setClickListener(new PopupMenu.OnItemClickListener()
				{
					@Override
					public boolean onItemClick(PopupMenu.MenuItem2 item2)
					{
						try{
							StringUtils.copyLink(HistoryItem.getRecord(item).getTitle(), HistoryItem.getRecord(item).getUrl());

						}catch(Throwable thr){
							Logger.error(thr);
						}
						return true;
					}
				});

				// pt.x is a raw screen x, and pt.y is the row's window top plus the touch offset
				// inside the row. Both are recorded by the touch listener.
				menu.showAtOffset(getRecyclerView(HistoryPage.this), pt.getX(), pt.getY());

			}catch(Throwable thr){
				Logger.error(thr);
			}
		}

		private void	applyRecord(HistoryItem item){

			try {
				if(item == null){
					Logger.error("bad item");
					return;
				}

				final	HistoryRecord record = item.record;

				if(record == null){
					Logger.error("bad record");
					return;
				}

				Logger.log("apply record: " + record);

				String url = record.getUrl();
				// Only strings that pass looksLikeUrl are opened. They open in a foreground tab with
				// reuse set.
				if(!StringUtils.looksLikeUrl(url)){
					Logger.error("bad url");
					return;
				}

				// load url
				HistoryPage.this.openUrl(url, new TabOptions().setForeground(true).setReuse(true));

			} catch (Throwable thr) {
				Logger.error(thr);
			}
		}

		/**
		 * One layout serves both groups and items. bindNode shows either the group section or the
		 * content section.
		 */
		public class HistoryViewHolder extends TreeItemHolder{
			// attributes

				public TreeNode 		boundNode;
				public View	    	contentView, groupView;
				public MenuButton treeIcon;
				public TextView		titleView, urlView, groupTitleView;
				public MenuButton iconView, checkBox;

				/**
				 * Written on each ACTION_DOWN and read by the long-click listener to place the
				 * popup.
				 */
				public TouchPoint	menuState = new TouchPoint();

			public HistoryViewHolder(@NonNull View view){
				super(view);

				this.contentView = findViewById(R.id.history_content);
				this.groupView = findViewById(R.id.history_group);
				this.treeIcon  = findViewById(R.id.history_tree_icon);
				this.titleView = (TextView)findViewById(R.id.history_title);
				this.urlView   = (TextView)findViewById(R.id.history_url);

				this.iconView = (MenuButton)findViewById(R.id.history_icon);

				this.checkBox = (MenuButton) findViewById(R.id.history_checkbox);
				this.groupTitleView = (TextView)findViewById(R.id.history_group_title);

				// handle click
				view.setOnClickListener(new DebouncedViewClickListener()
				{
					@Override
					public void onDebouncedClick(View v)
					{
						openItemStatic(HistoryAdapter.this, HistoryViewHolder.this);
					}
				});

				// long click
				view.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						showMenuStatic(HistoryAdapter.this, HistoryViewHolder.this, getMenuState(HistoryViewHolder.this));
						return true;
					}
				});

				// save touch point
				view.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// Returning false leaves the event unconsumed, so click and long-click
						// still fire. For example, a row at window y 300 touched 20 px below its
						// top stores y = 320.
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							// save the touch point
							int[] loc = new int[]{0, 0};
							v.getLocationInWindow(loc);

							Logger.log(String.format("[item][touch][%s](%s, %s) window: (%s, %s)", event.getAction(), event.getRawX(), event.getY(), loc[0], loc[1]));

							// use item location (top view location). for popup menu binding
							getMenuState(HistoryViewHolder.this).x = event.getRawX();
							getMenuState(HistoryViewHolder.this).y = loc[1] + event.getY();
						}

						return false;
					}
				});
			}

			// methods

				public static TreeNode     getBoundNode(HistoryViewHolder holder){
					return holder.boundNode;
				}

				public static TouchPoint	getMenuState(HistoryViewHolder holder){
					return holder.menuState;
				}


				// find sub view by id
				private <T extends View>	T findViewById(int resId){
					return ((ViewGroup)this.itemView).findViewById(resId);
				}

			@Override
			public void setExpandState(boolean isFolder, boolean isExpanded){
				// Only folders update the tree icon. For leaves the icon is left as it was.
				if(isFolder){
					this.treeIcon.setIcon(isExpanded?R.drawable.ic_tree_drop:R.drawable.ic_tree_next);
				}
			}

			@Override
			public void setIndentLevel(int level){
			}

			public static void		bindNodeStatic(HistoryViewHolder holder, TreeNode node){
				holder.bindNode(node);
			}

			/**
			 * Both sections are hidden first because recycled holders move between group and item
			 * rows. A node of any other type stays fully hidden.
			 */
			private void				bindNode(TreeNode node){
				this.boundNode = node;

				// hide all tag views
				this.contentView.setVisibility(View.GONE);
				this.groupView.setVisibility(View.GONE);

				if(node instanceof HistoryGroup){
					bindGroup((HistoryGroup) node);

				}else if(node instanceof HistoryItem){
					bindItem((HistoryItem) node);
				}
			}

			private void			bindGroup(HistoryGroup group){
				this.groupView.setVisibility(View.VISIBLE);
				this.groupTitleView.setText(HistoryGroup.getTitle(group));
			}

			private void			bindItem(HistoryItem item){

				try{
					if(item == null){
						Logger.error("bad item");
						return;
					}else{
						// A null item or record returns before the content section is made
						// visible, so such rows stay blank.
						HistoryRecord record = HistoryItem.getRecord(item);
						if(record == null){
							Logger.error("bad record");
							return;
						}
					}

					this.contentView.setVisibility(View.VISIBLE);

					String url = HistoryItem.getRecord(item).getUrl();

					this.titleView.setText(HistoryItem.getRecord(item).getTitle());
					this.urlView.setText(url);

					// set icon
					Bitmap iconBitmap = FaviconCache.getInstance().fetchIcon(url);
					// A cached favicon is shown without the color filter. Otherwise the generic
					// history icon is used with the filter enabled.
					if(iconBitmap != null){
						this.iconView.setIcon(new BitmapDrawable(getContext2().getResources(), iconBitmap));
						this.iconView.setColorFilterEnabled(false);
					}else{
						this.iconView.setIcon(R.drawable.ic_history);
						this.iconView.setColorFilterEnabled(true);
					}

				}catch(Throwable thr){
					Logger.error(thr);
				}

			}
		}

		@NonNull
		@Override
		public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			HistoryViewHolder holder = null;

			LayoutInflater inflater = LayoutInflater.from(getContext2());
			View itemView = inflater.inflate(R.layout.history_item, null);
			holder = new HistoryViewHolder(itemView);

			return holder;
		}

		@Override
		public void onBindViewHolder(@NonNull HistoryViewHolder holder, int pos)
		{

			try{
				// The base binding runs first. If no node exists at pos, the holder keeps the
				// state the base left it in, plus whatever an earlier bind set.
				super.onBindViewHolder(holder, pos);

				// get item node
				TreeNode item = this.getNode(pos);
				if(item == null){
					Logger.error("no item at " + pos);
					return;
				}

				// bind to item view
				HistoryViewHolder.bindNodeStatic(holder, item);

			} catch(Throwable thr){
				Logger.error(thr);
			}
		}
	}

	/**
	 * Static helpers that expose fields and private methods of a given HistoryPage instance.
	 */
	public static RecyclerView 	getRecyclerView(HistoryPage history){
		return history.recyclerView;
	}

	public static HistoryAdapter     getAdapter(HistoryPage history){
		return history.adapter;
	}

	public static HistoryGroups		getGroups(HistoryPage history){
		return history.groups;
	}

	public static String getStringOf(HistoryPage history, int stringResId){
    	return history.getText(stringResId);
	}

	public static void		onClearClick(HistoryPage history){
		history.confirmClear();
	}

	public static void		openUrl(HistoryPage history, String url, TabOptions tabOptions){
		history.openUrl(url, tabOptions);
	}

	public static void		triggerLoadMore(HistoryPage history){
		history.loadMore();
	}

}
