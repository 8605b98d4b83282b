/*
 * Builds the home tab. The tab inflates one layout and reads two config flags. Depending on them
 * it either shows two static layouts or loads a channel strip, a ViewPager of per-channel contents
 * views and a row of book covers. The strip and the pager stay in step through currentIndex, and
 * contents views are cached in contentsViews by channel id. A touch mask drags a flexible bar by
 * giving it a negative top margin, then snaps it open or shut. Searches, shortcuts and article
 * taps open URLs in other tabs.
 */
package app.channel;

import androidx.annotation.NonNull;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.DebouncedViewClickListener;
import app.model.BookInfo;
import app.tabs.Tab;
import app.tabs.TabRecord;
import app.theme.BookManager;
import app.theme.ReaderTab;
import app.util.Logger;
import app.util.StringUtils;
import app.util.UiUtils;
import app.util.AppConfig;

import com.news.quwen.MenuButton;
import com.news.quwen.R;
import com.news.quwen.home.MyChannelItemView;
import com.news.quwen.home.UCChannelContentsView;
import com.news.quwen.views.BookCoverView;
import com.news.quwen.views.SearchBoxView;
import com.news.quwen.views.tool_buttons.ToolButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomePage extends Tab implements Tab.Host.TitleListener
{
	/**
	 * Each page comes from getOrCreateContentsView. When no view exists for a position, an empty
	 * FrameLayout is added instead, so the ViewPager still has an object for every position that
	 * getCount reports.
	 */
	public class ChannelPagerAdapter extends PagerAdapter
	{
		private Object createPlaceholder(@NonNull ViewGroup container)
		{
			FrameLayout placeholder = new FrameLayout(getContext());
			container.addView(placeholder);
			return placeholder;
		}

		@Override
		public int getCount()
		{
			return getChannelCountOf(HomePage.this);
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position)
		{
			View view = getContentsView(HomePage.this, position);
			if (view == null)
				return createPlaceholder(container);

			view.setTag(position);

			// Contents views are cached and reused across calls, so one may still sit in the
			// container from an earlier instantiateItem. ViewGroup.addView throws on a child that
			// already has a parent, so the detach step must come before addView.
			UiUtils.detachView(view);

			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
		{
			// Only the container loses the view. It stays in contentsViews and is handed back the
			// next time its channel's page is instantiated.
			container.removeView((View) object);
		}

		/**
		 * Returning POSITION_NONE for every object makes notifyDataSetChanged in onChannelsLoaded
		 * destroy and re-instantiate all pages, not just shift them.
		 */
		@Override
		public int getItemPosition(@NonNull Object object)
		{
			// Pages are cached per channel id, so after the channels change each is placed again.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
		{
			// Identity is enough here, because instantiateItem returns the very view it added,
			// either the contents view or the placeholder.
			return (view == object);
		}
	}

	/**
	 * Only onPageSelected acts; the other two callbacks just log. A swipe moves the strip
	 * selection to the new page and refreshes that page's contents.
	 */
	public class ChannelPageListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
			Logger.info("in: " + state);
		}

		@Override
		public void onPageScrolled(int position, float percentage, int offset)
		{
			Logger.info(String.format("in: %s %s %s", position, percentage, percentage));
		}

		@Override
		public void onPageSelected(int page)
		{
			try
			{
				Logger.info("in: " + page);

				// False because the pager is already on this page; passing true would call
				// setCurrentItem again from inside the pager's own callback.
				selectChannel(HomePage.this, page, false);

				UCChannelContentsView view = getContentsView(HomePage.this, page);
				if (view == null)
				{
					Logger.error("view NOT found: " + page);
					return;
				}

				// Runs on every selection, including the one posted by syncPagerPosition, so the
				// shown channel reloads each time it comes into view.
				view.refresh();
			}
			catch(Throwable e)
			{
				Logger.error(e);
			}
		}
	}

	/**
	 * Offset 0 means the flexible bar is fully shown (top margin 0), and an offset equal to its
	 * height means it is pushed fully up. ACTION_DOWN records the raw finger y and the bar's
	 * offset; later events move the bar by how far the finger has travelled since then.
	 */
	public class ChannelDragListener implements View.OnTouchListener
	{
		public float    downY       = 0;
		public int      startOffset = 0;

		/**
		 * Example with a bar 300 px tall: startOffset 0, downY 500, finger now at 380 gives 120. A
		 * finger at 100 gives 400, clamped to 300. A finger at 600 gives -100, clamped to 0.
		 */
		private void moveTo(float y)
		{
			// y坐标增大，偏移量减小，反之亦然。
			int offset = ((int)(downY - y)) + startOffset;

			// 顶部：
			if(offset < 0)
			{
				offset = 0;
			}
			// 底部：
			else if(offset > getFlexibleBarOf(HomePage.this).getHeight())
			{
				offset = getFlexibleBarOf(HomePage.this).getHeight();
			}

			scrollFlexibleBarTo(HomePage.this, offset);
		}

		@Override
		public boolean onTouch(View v, MotionEvent oEvent)
		{
			try
			{
				int iAction = oEvent.getAction();
				switch (iAction)
				{
					case MotionEvent.ACTION_DOWN:
					{
						downY = oEvent.getRawY();

						startOffset = getFlexibleBarOffsetOf(HomePage.this);
						break;
					}

					// On release, the bar snaps using a threshold of a third of its height. With a
					// 300 px bar the threshold is 100: an offset of 120 collapses it (animated to
					// 300, then GONE), and 60 springs it back to 0. At offset 0 nothing is
					// animated.
					case MotionEvent.ACTION_UP:
					{
						if(isFlexibleBarShown(HomePage.this))
						{
							moveTo(oEvent.getRawY());

							int offset = getFlexibleBarOffsetOf(HomePage.this);

							if (offset > 0)
							{
								// 下拉弹层不到几分之一就收起：
								int delta = getFlexibleBarOf(HomePage.this).getHeight() / 3;
								if (offset >= delta)
								{
									collapseFlexibleBar(HomePage.this);
								}
								else
								{
									//展开：
									expandFlexibleBar(HomePage.this);
								}
							}
						}
						break;
					}

					// Drags only move the bar while it is VISIBLE; once a collapse has set it to
					// GONE, these moves are ignored.
					case MotionEvent.ACTION_MOVE:
					{
						if(isFlexibleBarShown(HomePage.this))
						{
							moveTo(oEvent.getRawY());
						}
						break;
					}
				}
				// Returning false leaves each event unconsumed by this listener, so the view's own
				// touch handling still runs.
				return false;
			}
			catch (Throwable e)
			{
				Logger.error(e);
				return false;
			}
		}
	}

	/**
	 * Focus changes are ignored. Submitted keywords go to loadUrl2 unchanged, which opens them as
	 * a URL in a reused foreground tab.
	 */
	public class SearchListener implements SearchBoxView.SearchEventListener
	{
		@Override
		public void onFocusChange2(SearchBoxView box, boolean got)
		{

		}

		@Override
		public void onSearch(String keywords)
		{
			loadUrl2(keywords);
		}
	}

	public RelativeLayout rootLayout;

	/**
	 * Replaced as a whole by onChannelsLoaded. Its order matches the children of the channel
	 * strip, since rebuildChannelTabs adds one child per channel in list order.
	 */
	public List<Channel>            channels;
	/**
	 * Index into both channels and the strip's children; onChannelsLoaded and rebuildChannelTabs
	 * clamp it to 0 when out of range.
	 */
	public int                      currentIndex = 0;
	public ChannelPageListener      pageListener;
	public ChannelPagerAdapter      pagerAdapter;
	/**
	 * Keyed by channel id, not position, so a channel keeps its view when the list is reordered or
	 * rebuilt.
	 */
	public final Map<Integer, UCChannelContentsView> contentsViews = new HashMap<>();

	/**
	 * One listener instance is set on every contents view that getOrCreateContentsView creates.
	 */
	public UCChannelContentsView.ChannelListener contentsClient = new UCChannelContentsView.ChannelListener()
	{
		@Override
		public void onRefresh()
		{
			Logger.info("in");

			try
			{
				// A refresh in any channel collapses the flexible bar if it is still showing.
				if(HomePage.isFlexibleBarShown(HomePage.this))
				{
					collapseFlexibleBar(HomePage.this);
				}
			}
			catch (Throwable e)
			{
				Logger.error(e);
			}
		}

		@Override
		public void onArticleAction(CityChannel.ArticleItem article)
		{
			try
			{
				if (article == null)
				{
					Logger.error("bad item");
					return;
				}

				String uri = article.getUrl();
				if (!StringUtils.isNotEmpty(uri))
				{
					Logger.info("no url");
					return;
				}

				// reload snapshots the home layout as this tab's icon, so the snapshot is taken
				// before the new tab is opened.
				reload();

				// The article opens in a new foreground tab that is closed again on back.
				TabOptions options = new TabOptions().setNewTab(true).setForeground(true).setCloseOnBack(true);

				openUrlInPage(HomePage.this, uri, options);
				return;
			}
			catch (Throwable e)
			{
				Logger.error(e);
			}
		}

		@Override
		public void onArticleShown(CityChannel.ArticleItem article)
		{
			try
			{
				if (article == null)
				{
					Logger.error("bad item");
					return;
				}

				// Unlike onArticleAction, this reacts to the article's app download URL and opens
				// it in a new tab; articles without one are skipped.
				String uri = article.getAppDownloadUrl();
				if (!StringUtils.isNotEmpty(uri))
				{
					Logger.info("no app download url");
					return;
				}

				reload();

				TabOptions options = new TabOptions().setNewTab(true).setForeground(true).setCloseOnBack(true);

				openUrlInTab(HomePage.this, uri, options);

				return;
			}
			catch (Throwable e)
			{
				Logger.error(e);
			}
		}

		@Override
		public void onCityChanged(String city)
		{
		}

		@Override
		public void onCityPicked(String city)
		{
			try
			{
				if(!StringUtils.isNotEmpty(city))
				{
					return;
				}

				// Looks up the channel with id 200. The same index i addresses both channels and
				// the strip's children, because rebuildChannelTabs keeps the two aligned. The new
				// name is applied in memory only; nothing here saves it.
				int i = findChannelIndex(HomePage.this, 200);
				if(i < 0)
				{
					Logger.error("LOCAL channel not found");
					return;
				}

				Channel channel = getChannelAt(HomePage.this, i);
				if(channel == null)
				{
					Logger.error("no channel info at " + i);
					return;
				}

				channel.setName(city);

				MyChannelItemView view = (MyChannelItemView)getChannelLayoutOf(HomePage.this).getChildAt(i);

				view.setTitle(city);
			}
			catch (Throwable e)
			{
				Logger.error(e);
			}
		}
	};

	/**
	 * Read once in setupContent. Only the value 1 loads content; 0 for both flags shows the static
	 * layouts instead.
	 */
	public int newsEnabled;
	public int booksEnabled;
	/**
	 * The content is built here, so getView can return the inflated layout as soon as the tab
	 * exists.
	 */
	public HomePage(Host host2, TabOptions options)
	{
		super(host2, options);

		// 构造时就创建内容：

		setupContent();
	}

	/**
	 * inflateLayout has to run first, because every getter below looks its view up through
	 * rootLayout. With both flags 0, the static layouts are shown and the mask, channel bar and
	 * flexible bar are hidden. Otherwise each flag set to 1 loads its own section independently;
	 * for example news 1 and books 0 loads only channels.
	 */
	private void setupContent()
	{
		try
		{
			inflateLayout();

			newsEnabled = AppConfig.getInt("NEWS_ENABLE");
			booksEnabled = AppConfig.getInt("BOOKS_ENABLE");

			if(newsEnabled == 0 && booksEnabled == 0){
				getLinearLayout().setVisibility(View.VISIBLE);
				getLinearLayout2().setVisibility(View.VISIBLE);

				getTouchMask().setVisibility(View.GONE);
				getChannelBar().setVisibility(View.GONE);
				getFlexibleBar().setVisibility(View.GONE);

				return;
			}

			if(newsEnabled == 1){
				loadNewsChannels();
			}
			if(booksEnabled == 1){
				loadBookChannels();
			}

		}
		catch(Throwable e)
		{
			Logger.error(e);
		}
	}

	/**
	 * Hides the message first; if the callback delivers a null or empty list, onChannelsLoaded
	 * shows the message again. Loaded channels start at index 0.
	 */
	private void loadNewsChannels(){
		hideFlowMessage();

		ChannelRegistry.getInstance().getChannels(new ChannelRegistry.ChannelsCallback()
		{
			@Override
			public void onChannels(List<Channel> channels)
			{
				Logger.info("<init>");

				// 有数据就显示，没有就算了：
				showChannels(HomePage.this, channels, 0);
			}
		}, true);
	}

	/**
	 * Each book delivered by the callback becomes one cover in the novels row.
	 */
	private void loadBookChannels(){
		try{
			BookManager.getInstance().fetchRandomBooks(new BookManager.BooksListener()
			{
				@Override
				public void onBooks(List<BookInfo> books)
				{
					showBooks(HomePage.this, books);
				}
			});
		}
		catch(Throwable e)
		{
			Logger.error(e);
		}
	}

	/**
	 * Inflated with a null parent; the Tab host attaches rootLayout through getView. The adapter
	 * and page listener are set here, before any channels exist, so getCount starts at 0.
	 */
	private void inflateLayout()
	{
		try
		{
			rootLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.home_tab, null);
			ViewPager pager = getPager();

			pagerAdapter = new ChannelPagerAdapter();
			pager.setAdapter(pagerAdapter);

			pageListener = new ChannelPageListener();
			pager.addOnPageChangeListener(pageListener);

			syncPagerPosition();

			info.setTitle(getContext().getString(R.string.title_home));

			getAddChannelButton().setOnClickListener(new DebouncedViewClickListener()
			{
				@Override
				public void onDebouncedClick(View view)
				{
					handleMoreChannels(HomePage.this);
				}
			});

			setupSearchBox();

			getMessageView().setOnClickListener(new DebouncedViewClickListener()
			{
				@Override
				public void onDebouncedClick(View v)
				{
				}
			});

			// Each shortcut opens a fixed address in a foreground tab with reuse set.
			getJdView().setOnClickListener(
					(view) -> openUrl("https://www.jd.com/",new TabOptions().setForeground(true).setReuse(true)));
			getWeiboView().setOnClickListener(
					(view) -> openUrl("https://weibo.com/",new TabOptions().setForeground(true).setReuse(true)));
			getTaobaoView().setOnClickListener(
					(view) -> openUrl("https://www.taobao.com/",new TabOptions().setForeground(true).setReuse(true)));
			getCalendarView().setOnClickListener(
					(view) -> openUrl("https://www.rili.com.cn/",new TabOptions().setForeground(true).setReuse(true)));
			getQunaerView().setOnClickListener(
					(view) -> openUrl("https://www.qunar.com/",new TabOptions().setForeground(true).setReuse(true)));
			getWeatherView().setOnClickListener(
					(view) -> openUrl("http://www.weather.com.cn/weather/101020100.shtml",new TabOptions().setForeground(true).setReuse(true)));
			getCtripView().setOnClickListener(
					(view) -> openUrl("https://www.ctrip.com/",new TabOptions().setForeground(true).setReuse(true)));
			getIqiyiView().setOnClickListener(
					(view) -> openUrl("https://www.iqiyi.com/",new TabOptions().setForeground(true).setReuse(true)));
			getTouchMask().setOnTouchListener(new ChannelDragListener());
			// The "more" button opens a ReaderTab with no book set, as a child of this page.
			rootLayout.findViewById(R.id.home_novels_more).setOnClickListener(new DebouncedViewClickListener()
			{
				@Override
				public void onDebouncedClick(View v)
				{
					try
					{
						ReaderTab tab = new ReaderTab(getHost(), new TabOptions().setForeground(true));
						attachPage(HomePage.this, tab);
					}
					catch (Throwable e)
					{
						Logger.error(e);
					}
				}
			});
		}
		catch(Throwable e)
		{
			Logger.error(e);
		}
	}

	/**
	 * Checks only visibility, not the offset: a bar pushed fully up by dragging still counts as
	 * shown until a collapse animation sets it to GONE.
	 */
	private boolean isFlowBarVisible()
	{
		return (getFlexibleBar().getVisibility() == View.VISIBLE);
	}

	private void onMoreChannelsClick()
	{
		Logger.info("in");

		showChannelDialog();
	}

	private void hideFlowMessage()
	{
		try
		{
			getMessageView().setVisibility(View.GONE);
		}
		catch(Throwable e)
		{
			Logger.error(e);
		}
	}

	/**
	 * ViewPager does not report onPageSelected for its initial page or for setCurrentItem to the
	 * page it is already on. The post re-fires the listener for the current item after the pending
	 * layout pass, so the strip selection and the page refresh still happen.
	 */
	private void syncPagerPosition()
	{
		try
		{
			getPager().post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						getPageListenerOf(HomePage.this).onPageSelected(getPagerOf(HomePage.this).getCurrentItem());
					}
					catch (Throwable e)
					{
						Logger.error(e);
					}
				}
			});
		}
		catch (Throwable e)
		{
			Logger.error(e);
		}
	}

	/**
	 * Animates the offset from its current value to 0 over 300 ms, applying each frame through
	 * scrollFlexibleBarTo. A repeat count of 0 plays it once, so the repeat mode has no effect.
	 */
	private void animateFlexibleBarOpen()
	{
		ValueAnimator animator = ValueAnimator.ofInt(getFlexibleBarOffset(), 0);

		animator.setDuration(300);
		animator.setRepeatCount(0);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				int offset = (int) animation.getAnimatedValue();

				scrollFlexibleBarTo(HomePage.this, offset);
			}
		});

		animator.start();
	}

	/**
	 * Clears the strip and adds one item per channel, tagging each with its index; the click
	 * handler reads that tag back in handleChannelTab. An out-of-range currentIndex is reset
	 * first, for example 7 with 5 channels becomes 0. With channels null, the strip is left empty.
	 */
	private void rebuildChannelTabs()
	{
		try
		{
			Logger.info("in");

			LinearLayout layout = getChannelLayout();

			layout.removeAllViews();

			if (channels == null)
				return;

			if (currentIndex < 0 || currentIndex >= channels.size())
			{
				//重新给索引：
				currentIndex = 0;
			}

			for(int i = 0; i < channels.size(); i++)
			{
				Channel channel = channels.get(i);

				MyChannelItemView view = new MyChannelItemView(getContext());

				view.setActive(i == currentIndex);
				view.setTitle(channel.getName2());

				layout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				view.setTag(i);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						selectChannelTab(HomePage.this, (MyChannelItemView)v);
					}
				});
			}
		}
		catch(Throwable e)
		{
			Logger.error(e);
		}
	}

	private void showFlowMessage()
	{
		try
		{
			getMessageView().setVisibility(View.VISIBLE);
		}
		catch(Throwable e)
		{
			Logger.error(e);
		}
	}

	/**
	 * The dialog gets the registry's cached list, the current channels and the active index. Its
	 * result goes through onChannelsSelected, which shows the new list and then saves it.
	 */
	private void showChannelDialog()
	{
		ChannelEditDialog dialog = new ChannelEditDialog(getContext());

		List<Channel> cached = ChannelRegistry.getInstance().getCachedChannels();

		dialog.setData(cached, channels, currentIndex);

		dialog.setListener(new ChannelEditDialog.ChangeListener()
		{
			@Override
			public void onChanged(List<Channel> selected, int active)
			{
				showChannelsAndSelect(HomePage.this, selected, active);
			}
		});
		dialog.show();
	}

	/**
	 * Animates toward the bar's full height, then sets the bar GONE on end or on cancel, so it
	 * ends hidden however the animation stops.
	 */
	private void animateFlexibleBarClosed()
	{
		ValueAnimator animator = ValueAnimator.ofInt(getFlexibleBarOffset(), getFlexibleBar().getHeight());

		animator.setDuration(300);
		animator.setRepeatCount(0);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				int offset = (int) animation.getAnimatedValue();

				scrollFlexibleBarTo(HomePage.this, offset);
			}
		});

		animator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				try
				{
					getFlexibleBarOf(HomePage.this).setVisibility(View.GONE);
				}
				catch (Throwable e)
				{
					Logger.error(e);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				try
				{
					getFlexibleBarOf(HomePage.this).setVisibility(View.GONE);
				}
				catch (Throwable e)
				{
					Logger.error(e);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}
		});
		animator.start();
	}

	/**
	 * This and the other public static methods forward to private instance methods; the inner
	 * listeners and callbacks call these forwarders.
	 */
	public static int getChannelCountOf(HomePage page)
	{
		return page.channelCount();
	}

	/**
	 * Matches by reference (==), not equals, so an equal but distinct Channel object is not found.
	 * Returns -1 on null input, on an empty list or on no match.
	 */
	private int indexOfChannel(Channel oChannel)
	{
		try
		{
			if(oChannel == null)
			{
				Logger.error("bad info");
				return -1;
			}

			if(channels == null || channels.isEmpty())
			{
				Logger.error("bad or empty channels");
				return -1;
			}

			for(int i = 0; i < channels.size(); i++)
			{
				if(channels.get(i) == oChannel)
				{
					return i;
				}
			}

			Logger.error("NOT found: " + oChannel);

			return -1;
		}
		catch(Throwable e)
		{
			Logger.error(e);
			return -1;
		}
	}

	/**
	 * Looks up the cached view by the channel's id and creates one, wired to contentsClient, on
	 * the first request for that id. setChannel runs on every call, even for a cached view, so the
	 * view always holds the Channel object currently in the list. Returns null for an index
	 * outside channels.
	 */
	private UCChannelContentsView getOrCreateContentsView(int index)
	{
		try
		{
			Channel channel = getChannel(index);
			if (channel == null)
			{
				Logger.error("no channel at " + index);
				return null;
			}

			int id = channel.getId();

			UCChannelContentsView view = contentsViews.get(id);
			if(view == null)
			{
				Logger.info("create view: " + index);

				view = new UCChannelContentsView(HomePage.this.getContext());

				view.setClient(contentsClient);

				contentsViews.put(id, view);
			}
			else
			{
				Logger.info("got view: " + index);
			}

			view.setChannel(channel);

			return view;
		}
		catch (Throwable e)
		{
			Logger.error(e);
			return null;
		}
	}

	public static UCChannelContentsView getContentsView(HomePage page, int index)
	{
		return page.getOrCreateContentsView(index);
	}

	public static void selectChannel(HomePage page, int index, boolean scroll)
	{
		page.selectChannelAt(index, scroll);
	}

	/**
	 * The scan button passes this page itself, so a title reported later arrives in onTitleChanged
	 * below and is opened as a URL.
	 */
	public static void setScanListener(HomePage page, Host.TitleListener client)
	{
		page.addTitleListener(client);
	}

	public static void attachPage(HomePage page, Tab tab)
	{
		page.openChildTab(tab);
	}

	public static void openBook(HomePage page, BookInfo book)
	{
		page.openBookInReader(book);
	}

	public static void selectChannelTab(HomePage page, MyChannelItemView tab)
	{
		page.handleChannelTab(tab);
	}

	public static void openUrlInPage(HomePage page, String url, TabOptions options)
	{
		page.openUrl(url, options);
	}

	public static void showBooks(HomePage page, List<BookInfo> books)
	{
		page.addBookCovers(books);
	}

	public static void showChannelsAndSelect(HomePage page, List<Channel> selected, int active)
	{
		page.onChannelsSelected(selected, active);
	}

	/**
	 * The book is stored as the cover's tag, and the click handler reads it back from there. The
	 * cover bitmap loads through a callback and is applied only when non-null; otherwise the cover
	 * keeps just its title. Each cover gets 5 dp of margin on either side.
	 */
	private void attachTo(BookInfo book)
	{
		try
		{
			if(book == null)
			{
				Logger.error("bad book");
				return;
			}

			BookCoverView cover = new BookCoverView(getContext());

			cover.setTag(book);
			cover.setTitle(book.getTitle());

			BookManager.getInstance().loadCover(book, new BookManager.CoverListener()
			{
				@Override
				public void onCoverLoaded(BookInfo b, Bitmap bmp)
				{
					if(bmp != null)
					{
						try
						{
							BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bmp);

							cover.setCover(drawable);
						}
						catch (Throwable e)
						{
							Logger.error(e);
						}
					}
				}

				@Override
				public void onInfoLoaded(BookInfo b)
				{

				}
			});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.setMarginStart(UiUtils.dpToPx(5.0F));
			params.setMarginEnd(UiUtils.dpToPx(5.0F));

			getNovelsContainer().addView(cover, params);

			cover.setOnClickListener(new DebouncedViewClickListener()
			{
				@Override
				public void onDebouncedClick(View view)
				{
					try
					{
						Object tag = view.getTag();
						if(tag instanceof BookInfo)
						{
							openBook(HomePage.this, (BookInfo)tag);
						}
					}
					catch(Throwable e)
					{
						Logger.error(e);
					}

				}
			});
		}
		catch(Throwable e)
		{
			Logger.error(e);
		}
	}

	/**
	 * The tag holds the index set in rebuildChannelTabs. scrollPage is true, so the pager follows
	 * the tapped tab.
	 */
	private void handleChannelTab(MyChannelItemView oTab)
	{
		try
		{
			if (oTab == null)
			{
				Logger.error("bad item");
				return;
			}

			selectChannelAt((int) oTab.getTag(), true);
		}
		catch (Throwable e)
		{
			Logger.error(e);
		}
	}

	/**
	 * Appends covers without clearing the container, so a second call adds a second set. A null
	 * list adds nothing.
	 */
	private void addBookCovers(List<BookInfo> books)
	{
		try
		{
			Logger.info("in: " + (books != null ? books.size() : "null"));

			if(books == null)
			{
				return;
			}

			for(int i = 0; i < books.size(); i++)
			{
				BookInfo b = books.get(i);

				attachTo(b);
			}
		}
		catch(Throwable e)
		{
			Logger.error(e);
		}
	}

	/**
	 * An empty or null selection is dropped and nothing is saved, so the previous channels stay.
	 * Otherwise the list is shown first and then saved through the registry.
	 */
	private void onChannelsSelected(List<Channel> channels, int active)
	{
		try
		{
			Logger.info(String.format("in: active: %s, selected: %s", active, channels));

			if(channels == null || channels.isEmpty())
			{
				Logger.error("no selected");
				return;
			}

			onChannelsLoaded(channels, active);

			ChannelRegistry.getInstance().saveMyChannels(channels);
		}
		catch (Throwable e)
		{
			Logger.error(e);
		}
	}

	/**
	 * Treats a null list as 0, so the adapter's getCount works before any channels load.
	 */
	private int channelCount()
	{
		List<Channel> c = channels;

		return ((c == null) ? 0 : c.size());
	}

	public static int findChannelIndex(HomePage page, int channelId)
	{
		return page.indexOfChannelId(channelId);
	}

	public static LinearLayout getChannelLayoutOf(HomePage page)
	{
		return page.getChannelLayout();
	}

	private Channel getChannel(int index)
	{
		try
		{
			if (channels == null || channels.isEmpty())
			{
				return null;
			}

			if (index < 0 || index >= channels.size())
			{
				return null;
			}

			return channels.get(index);
		}
		catch (Throwable e)
		{
			Logger.error(e);
			return null;
		}
	}

	/**
	 * Out-of-range indexes are logged and ignored. The previous strip item is deactivated, the new
	 * one activated and scrolled into view, and with scrollPage the pager jumps without animation.
	 * That jump fires onPageSelected, which calls back here with false; currentIndex already
	 * equals index then, so only the page refresh is new.
	 */
	private void selectChannelAt(int index, boolean scrollPage)
	{
		try
		{
			int iSize = channelCount();
			if (index < 0 || index >= iSize)
			{
				Logger.error(String.format("bad index: %s/%s", index, iSize));
				return;
			}

			if (currentIndex != index)
			{
				setChannelActive(currentIndex, false);
			}

			setChannelActive(index, true);
			currentIndex = index;

			//让选中的内容可见：
			scrollChannelIntoView(currentIndex);

			if (scrollPage)
			{
				getPager().setCurrentItem(currentIndex, false);
			}
		}
		catch (Throwable e)
		{
			Logger.error(e);
		}
	}

	public static void openUrlInTab(HomePage page, String url, TabOptions options)
	{
		page.openUrl(url, options);
	}

	public static void showChannels(HomePage page, List<Channel> selected, int active)
	{
		page.onChannelsLoaded(selected, active);
	}

	private void openBookInReader(BookInfo book)
	{
		try
		{
			Logger.info("in: " + book);

			ReaderTab tab = new ReaderTab(getHost(), new TabOptions().setForeground(true));

			tab.setBook(book);

			openChildTab(tab);
		}
		catch(Throwable e)
		{
			Logger.error(e);
		}
	}

	/**
	 * Step order matters. Store the list, clamp active (3 with 2 channels becomes 0), rebuild the
	 * strip, and notify the adapter so every page is rebuilt. Then select with a pager move, and
	 * post a sync so the current page refreshes even when the pager index did not change. A null
	 * or empty list shows the message and keeps the old channels.
	 */
	private void onChannelsLoaded(List<Channel> selected, int active)
	{
		try
		{
			Logger.info("in: " + selected);

			if(selected == null||selected.isEmpty())
			{
				Logger.info("failed");
				showFlowMessage();
				return;
			}

			hideFlowMessage();

			channels = selected;

			if(active >= 0 && active < channels.size())
			{
				currentIndex = active;
			}
			else
			{
				currentIndex = 0;
			}

			rebuildChannelTabs();

			pagerAdapter.notifyDataSetChanged();

			selectChannelAt(currentIndex, true);

			syncPagerPosition();
		}
		catch(Throwable e)
		{
			Logger.error(e);
		}
	}

	private MenuButton getAddChannelButton()
	{
		return (MenuButton)rootLayout.findViewById(R.id.home_btn_add_channel);
	}

	/**
	 * Returns the first channel whose id matches, or -1 when the list is empty or holds no such
	 * id.
	 */
	private int indexOfChannelId(int channelId)
	{
		try
		{
			if(channels == null || channels.isEmpty())
			{
				Logger.error("bad or empty channels");
				return -1;
			}

			for(int i = 0; i < channels.size(); i++)
			{
				Channel channel = channels.get(i);

				if(channel.getId() == channelId)
				{
					return i;
				}
			}

			Logger.error("NOT found: " + channelId);

			return -1;
		}
		catch(Throwable e)
		{
			Logger.error(e);
			return -1;
		}
	}

	public static Channel getChannelAt(HomePage page, int index)
	{
		return page.getChannel(index);
	}

	/**
	 * Bounds are checked against the strip's child count, not the channel list, so an index with
	 * no strip item is ignored silently.
	 */
	private void setChannelActive(int index, boolean active)
	{
		try
		{
			LinearLayout layout = getChannelLayout();
			if (index < 0 || index >= layout.getChildCount())
				return;

			MyChannelItemView view = (MyChannelItemView) layout.getChildAt(index);

			view.setActive(active);
		}
		catch (Throwable e)
		{
			Logger.error(e);
		}
	}

	public static void handleMoreChannels(HomePage page)
	{
		page.onMoreChannelsClick();
	}


	private TextView getIqiyiView()
	{
		return (TextView)rootLayout.findViewById(R.id.tv_iqy);
	}

	/**
	 * The item's rect is compared with scrollX, so it is taken in the strip's coordinates. delta2
	 * is the scroll that aligns the item's right edge with the scroller's, and delta1 aligns its
	 * left edge. Example: width 400, item 500 to 600, scrollX 0, so delta2 is 200 and it scrolls
	 * forward to 200. An item at 50 to 120 with scrollX 100 gives delta2 -280, so it scrolls back
	 * to 50.
	 */
	private void scrollChannelIntoView(int index)
	{
		try
		{
			String sMsg = String.format("[%s]", index);

			LinearLayout layout = getChannelLayout();

			int iSize = layout.getChildCount();
			if (index < 0 || index >= iSize)
			{
				Logger.error(String.format("bad index: %s/%s", index, iSize));
				return;
			}

			HorizontalScrollView scroller = getChannelScrollView();

			View item = layout.getChildAt(index);

			if(item instanceof MyChannelItemView)
			{
				sMsg += String.format("[%s]", ((MyChannelItemView)item).getTitle());
			}

			Rect hitRect = UiUtils.getHitRectCopy(item);

			int delta1 = hitRect.left;
			int delta2 = hitRect.right - scroller.getWidth();

			int vx = scroller.getScrollX();
			if (vx < delta2)
			{
				Logger.info(sMsg + "scroll forward");
				//需要往右边翻：
				scroller.smoothScrollTo(delta2, 0);
			}
			else if (vx > delta1)
			{
				Logger.info(sMsg + "scroll backward");
				//需要往左边翻:
				scroller.smoothScrollTo(delta1, 0);
			}
			else
			{
				Logger.info(sMsg + "no need to scroll");
			}
		}
		catch (Throwable e)
		{
			Logger.error(e);
		}
	}


	public static void scrollFlexibleBarTo(HomePage page, int offset)
	{
		page.scrollFlexibleBar(offset);
	}

	public static boolean isFlexibleBarShown(HomePage page)
	{
		return page.isFlowBarVisible();
	}

	private TextView getCalendarView()
	{
		return (TextView)rootLayout.findViewById(R.id.tv_calendar);
	}

	/**
	 * The params are set back on the bar because changing topMargin alone does not trigger a new
	 * layout; setLayoutParams requests one.
	 */
	private void setFlexibleBarMargin(int margin)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getFlexibleBar().getLayoutParams();

		params.topMargin = margin;

		getFlexibleBar().setLayoutParams(params);
	}

	public static void collapseFlexibleBar(HomePage page)
	{
		page.animateFlexibleBarClosed();
	}

	private ViewPager getPager()
	{
		return (ViewPager)rootLayout.findViewById(R.id.home_flow_content_pager);
	}

	public static int getFlexibleBarOffsetOf(HomePage page)
	{
		return page.getFlexibleBarOffset();
	}

	/**
	 * Example: an offset of 120 becomes a top margin of -120, moving the bar 120 px up.
	 */
	private void scrollFlexibleBar(int offset)
	{
		//topMargin 是负值。
		setFlexibleBarMargin(-offset);
	}

	private LinearLayout getChannelLayout()
	{
		return  (LinearLayout)rootLayout.findViewById(R.id.home_flow_channels);
	}

	public static View getFlexibleBarOf(HomePage page)
	{
		return page.getFlexibleBar();
	}

	private HorizontalScrollView getChannelScrollView()
	{
		return (HorizontalScrollView)rootLayout.findViewById(R.id.home_flow_channels_scrollview);
	}

	public static void expandFlexibleBar(HomePage page)
	{
		page.animateFlexibleBarOpen();
	}

	private Channel getCurrentChannel()
	{
		try
		{
			return getChannel(currentIndex);
		}
		catch(Throwable e)
		{
			Logger.error(e);
			return null;
		}
	}

	public static ViewPager getPagerOf(HomePage page)
	{
		return page.getPager();
	}

	private View getFlexibleBar()
	{
		return rootLayout.findViewById(R.id.home_flexible_bar);
	}

	public static ChannelPageListener getPageListenerOf(HomePage page)
	{
		return page.pageListener;
	}

	private int getFlexibleBarTopMargin()
	{
		return ((RelativeLayout.LayoutParams)getFlexibleBar().getLayoutParams()).topMargin;
	}

	/**
	 * The inverse of scrollFlexibleBar: a top margin of -120 reads back as an offset of 120.
	 */
	private int getFlexibleBarOffset()
	{
		return -getFlexibleBarTopMargin();
	}

	private RelativeLayout getChannelBar()
	{
		return (RelativeLayout)rootLayout.findViewById(R.id.home_flow_channel_bar);
	}

	private TextView getMessageView()
	{
		return (TextView)rootLayout.findViewById(R.id.home_flow_message);
	}

	private TextView getJdView()
	{
		return (TextView)rootLayout.findViewById(R.id.tv_jingdong);
	}

	private LinearLayout getLinearLayout()
	{
		return (LinearLayout)rootLayout.findViewById(R.id.linear);
	}
	private LinearLayout getLinearLayout2()
	{
		return (LinearLayout)rootLayout.findViewById(R.id.linear2);
	}
	/**
	 * Returns a new list, empty when channels is null, so callers can change it without touching
	 * channels.
	 */
	private List<Channel> copyChannels()
	{
		List<Channel> copy = new ArrayList<>();

		try
		{
			if(channels == null)
			{
				return copy;
			}

			copy.addAll(channels);
		}
		catch(Throwable e)
		{
			Logger.error(e);
		}

		return copy;
	}

	private LinearLayout getNovelsContainer()
	{
		return (LinearLayout)rootLayout.findViewById(R.id.home_novels);
	}

	private TextView getQunaerView()
	{
		return (TextView)rootLayout.findViewById(R.id.tv_qunaer);
	}

	private MenuButton getSearchEndButton()
	{
		return getSearchBox().getEndButton1();
	}

	private SearchBoxView getSearchBox()
	{
		return (SearchBoxView)rootLayout.findViewById(R.id.home_search);
	}

	private TextView getTaobaoView()
	{
		return (TextView)rootLayout.findViewById(R.id.tv_taobao);
	}

	private View getTouchMask()
	{
		return rootLayout.findViewById(R.id.home_touch_mask);
	}

	private TextView getWeatherView()
	{
		return (TextView)rootLayout.findViewById(R.id.tv_weather);
	}

	
	private TextView getWeiboView()
	{
		return (TextView)rootLayout.findViewById(R.id.tv_weibo);
	}

	private TextView getCtripView()
	{
		return (TextView)rootLayout.findViewById(R.id.tv_xiecheng);
	}

	@Override
	public void onActivated()
	{

	}

	@Override
	public void onAttached()
	{
		super.onAttached();
	}

	@Override
	public void onViewAttached()
	{
		Logger.info("in");
	}

	@Override
	public void onDeactivated()
	{

	}

	/**
	 * Releases the contents view of the channel at index 0, obtained through
	 * getOrCreateContentsView. With no channels there is no view and nothing is released.
	 */
	@Override
	public void onDestroyed()
	{
		try
		{
			UCChannelContentsView view = getOrCreateContentsView(0);
			if(view == null)
			{
				Logger.error("view NOT found: " + 0);
				return;
			}

            view.release();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDetached()
	{
		super.onDetached();
	}

	@Override
	public void onViewDetached()
	{
		Logger.info("in");
	}

	@Override
	public void onPause()
	{

	}

	@Override
	public void onResume()
	{
		UCChannelContentsView view = getOrCreateContentsView(0);
		if(view == null)
		{
			Logger.error("view NOT found: " + 0);
			return;
		}
	}

	@Override
	public void onStop()
	{
		applyOptions(new TabOptions().setForeground(true).setReuse(true));
	}

	/**
	 * Every home tab produces the same record, and restoreFrom ignores the record it is given and
	 * reports success.
	 */
	@Override
	public TabRecord getRecord()
	{
		return new TabRecord(1);
	}

	/**
	 * Draws rootLayout into a bitmap at half its width and height and sets it as the tab icon;
	 * RGB_565 stores two bytes per pixel with no alpha. For example, a 1080 by 1920 layout gives a
	 * 540 by 960 icon.
	 */
	@Override
	public void reload()
	{
		try
		{
			Logger.info("in");

			Bitmap bmp = UiUtils.createViewBitmap(rootLayout, rootLayout.getWidth()/2, rootLayout.getHeight()/2, false, Bitmap.Config.RGB_565);

			Logger.info("bmp: " + bmp);

			info.setIcon(bmp);
		}
		catch(Throwable e)
		{
			Logger.error(e);
		}
	}

	@Override
	public boolean isLoading()
	{
		return false;
	}

	/**
	 * An empty title is ignored; any other title is opened as a URL in a reused foreground tab.
	 */
	@Override
	public void onTitleChanged(String title)
	{
		try
		{
			Logger.info("in: " + title);

			if(!StringUtils.isNotEmpty(title))
			{
				Logger.info("failed");
				return;
			}

			TabOptions options = new TabOptions().setForeground(true).setReuse(true);

			openUrl(title, options);
		}
		catch(Exception e)
		{
			Logger.error(e);
		}
	}

	@Override
	public boolean canGoBack()
	{
		return false;
	}

	@Override
	public boolean restoreFrom(TabRecord record)
	{
		return true;
	}

	/**
	 * Also the target of SearchListener.onSearch, so search keywords arrive here as the URL.
	 */
	@Override
	public void loadUrl2(String url)
	{
		openUrl(url, new TabOptions().setForeground(true).setReuse(true));
	}

	@Override
	public boolean canGoForward()
	{
		return false;
	}

	/**
	 * Null if inflation failed, since inflateLayout catches the error and rootLayout then stays
	 * unset.
	 */
	@Override
	public View getView()
	{
		return rootLayout;
	}

	@Override
	public String getTitle2()
	{
		return null;
	}

	public void setupSearchBox()
	{
		SearchBoxView it = getSearchBox();
		it.setOnSearchEventListener(new SearchListener());
		it.setDropDownAnchor(R.id.home_search_bar);
		it.getStartButton().setIcon(R.drawable.ic_search);

		// Both end buttons are hidden, then getSearchEndButton shows the first one again as the
		// scan button.
		it.getEndButton1().setVisibility(View.GONE);
		it.getEndButton2().setVisibility(View.GONE);

		MenuButton endButton = getSearchEndButton();
		endButton.setVisibility(View.VISIBLE);
		endButton.setIcon(R.drawable.ic_scan);
		endButton.setOnClickListener(new DebouncedViewClickListener()
		{
			@Override
			public void onDebouncedClick(View v)
			{
				setScanListener(HomePage.this, HomePage.this);
			}
		});

		it.adjustInputPadding();
	}


	/**
	 * Buttons are added in a fixed order. If creating one throws, the buttons already added are
	 * kept and the later ones are skipped.
	 */
	@Override
	public List<ToolButton> getToolButtons()
	{
		List<ToolButton> buttons = new ArrayList<>();
		try
		{
			buttons.add(createBookButton());
			buttons.add(createHomeButton());
			buttons.add(getHostButton());
			buttons.add(createMoreButton());

		}
		catch(Throwable e)
		{
			Logger.error(e);
		}

		return buttons;
	}

	@Override
	public void goBack()
	{

	}

	@Override
	public void goForward()
	{

	}

	@Override
	public void goHome()
	{
		setOptions(new TabOptions().setForeground(true).setReuse(true));
	}

}
