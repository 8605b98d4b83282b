/*
 * Runs a three-slot ViewPager of reader pages, moving the current PageView into the slot that
 * matches which neighbours it reports as cached. PageChangeListener watches scrolling: the swipe
 * direction triggers preloadAdjacent into the neighbouring slot, and a return to idle calls
 * updatePages, which re-slots and activates the current page and reports shifts and settling to
 * the PageHost. Each PageHolder wraps one slot's FrameLayout and turns taps into scrolls or centre
 * taps. Pages are created only through PageHost.createPage, and most entry points catch throwables
 * and log them.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.DebouncedViewClickListener;
import app.theme.Theme;
import app.model.Segment;
import app.util.Logger;
import app.util.TouchPoint;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class PagerController {

  private PageAdapter adapter;
  private PageChangeListener pageListener;

  /**
   * Tracks scroll state and the sign of offset changes; it is the only place that notices a
   * finished swipe, by comparing the pager item with currentPosition once scrolling is idle.
   */
  public class PageChangeListener implements ViewPager.OnPageChangeListener {

    private float lastOffset = 0;
    private int direction = 0;
    /**
     * Holds the last scroll state despite its name; its initial 0 equals SCROLL_STATE_IDLE, so
     * isIdle is true before any callback.
     */
    private int oldPosition;

    private PageChangeListener() {
    }

    private boolean isIdle() {
      return oldPosition == ViewPager.SCROLL_STATE_IDLE;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      oldPosition = state;

      // Resetting lastOffset and direction makes the next swipe start fresh, so its first
      // onPageScrolled call only records an offset.
      if (isIdle()) {
        lastOffset = 0f;
        direction = 0;

        // DETECT PAGE CHANGE HERE
        final int page = pager.getCurrentItem();
        // The shift is taken before updatePages, which may move the page to another slot and
        // change the current item.
        final int shift = page - currentPosition;
        updatePages();
        currentPosition = pager.getCurrentItem();

        if (shift != 0) {
          Logger.info("page changed: " + shift);
          host.onPageShifted(shift);
        }
      }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // Skipped while lastOffset is 0, so a direction needs two samples: offsets 0.30 then 0.20
      // give face -1 and preload the previous page.
      if (lastOffset != 0f) {
        final int face = (positionOffset < lastOffset) ? -1 : 1;

        // Preloading fires only when the sign flips, not on every scroll frame.
        if (face != direction) {
          Logger.info(String.format("direction changed: %s -> %s", direction, face));
          direction = face;
          notifyDirection(direction);
        }
      }

      lastOffset = positionOffset;
    }

    private void notifyDirection(int direction) {
      preloadAdjacent(currentPosition, direction);
    }

    @Override
    public void onPageSelected(int position) {

    }

  }

  public class PageAdapter extends PagerAdapter {

    private PageAdapter() {
    }

    @Override
    public int getCount() {
      // One item while singlePage is set, so the pager cannot be swiped; otherwise all three
      // slots.
      return pages.isEmpty() ? 0 : (singlePage ? 1 : pages.size());
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
      PageHolder page = pages.get(position);
      // Holders live as long as the controller, so their container is pulled off any earlier
      // parent before being added.
      UiUtils.detachView(page.container);
      container.addView(page.container);
      return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
      try {
        PageHolder page = (PageHolder) object;
        container.removeView(page.container);
      } catch (Throwable e) {
        Logger.warn(e);
      }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
      return view.getTag() == object;
    }

  }

  /**
   * One pager slot: a FrameLayout whose tag points back at the holder, plus at most one attached
   * PageView that can be handed to another holder.
   */
  public class PageHolder {

    private PageView page;
    private FrameLayout container;
    private TouchPoint touch = new TouchPoint();
    /**
     * Slot index, equal to this holder's index in pages and to the pager item it is shown as.
     */
    private int position;

    @SuppressLint("ClickableViewAccessibility")
    public PageHolder(int position) {
      this.position = position;
      container = new FrameLayout(getContext());
      container.setTag(this); // FOR isViewFromObject()
      // Only records the raw down position for handleTap and returns false so the click listener
      // still fires.
      container.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              touch.x = event.getRawX();
              touch.y = event.getRawY();
            }
          } catch (Throwable e) {
            Logger.warn(e);
          }

          return false;
        }
      });

      container.setOnClickListener(new DebouncedViewClickListener() {
        @Override
        public void onDebouncedClick(View v) {
          handleTap();
        }
      });
    }

    /**
     * Empties the slot first, then takes the view from whatever container held it, since one
     * PageView moves between holders; the page is returned even if a step throws.
     */
    private PageView attachPage(PageView source) {
      try {
        detachPage();
        page = source;

        if (page != null) {
          final View pv = page.getRootView();
          UiUtils.detachView(pv);
          container.addView(pv);
          page.applyTheme(null);
        }
      } catch (Throwable e) {
        Logger.warn(e);
      }

      return page;
    }

    /**
     * Returns the removed PageView so updatePages can hand it to another holder without recreating
     * it.
     */
    private PageView detachPage() {
      final PageView dead = page;
      container.removeAllViews();
      page = null;
      return dead;
    }

    private void pause() {
      if (page != null) {
        page.showContent();
      }
    }

    /**
     * Walks from the attached page toward seg by asking the host for neighbouring pages, and
     * highlights seg on the first page whose getPage() compares equal to it.
     */
    private void handleEventOnPage(Segment seg) {
      Logger.info("in");

      if (seg == null)
        return;

      if (page == null || !page.isReady()) {
        Logger.info("current page not ready, bye");
        return;
      }

      page.showContent();
      int test = MAX_PAGES;
      PageView p = page;

      // Stops when a neighbour can't be made, isn't ready after loading, or MAX_PAGES steps pass;
      // pages passed over are never attached.
      while (p != null && p.isReady() && test-- > 0) {

        final int cmp = p.getPage().compareTo(seg);

        if (cmp == 0) {
          Logger.info("current page");
          p.highlight(seg);

          // A match on another page replaces this slot's page, then updatePages re-slots it for
          // its own cached neighbours.
          if (p != page) {
            attachPage(p);
            updatePages();
          }
          break;
        } else if (cmp < 0) {
          Logger.info("try previous page");
          p = host.createPage(p.getPrevIndex(), p.getLastPart());
        } else {
          Logger.info("try next page");
          p = host.createPage(p.getNextIndex(), p.getFirstPart());
        }

        if (p != null) {
          p.loadPage(false);
        }

        Logger.info("p: " + (p == null ? "null" : p.getPage()));
      }
    }

    private void applyStyle(Theme t) {
      try {
        if (page != null)
          page.applyTheme(t);
      } catch (Throwable e) {
        Logger.warn(e);
      }
    }

    /**
     * Bit 0x01 means a previous page is cached, 0x02 a next page; updatePages turns these into a
     * slot. Any throw yields 0, the single-page case.
     */
    private int getPageFlags() {
      int flags = 0;

      try {
        if (page == null) {
          Logger.warn(logTag() + "no page");
          return flags;
        }

        if (page.isPrevCached())
          flags |= 0x01;

        if (page.isNextCached())
          flags |= 0x02;

        Logger.info(logTag() + "out: " + flags);
      } catch (Throwable e) {
        Logger.warn(e);
        return 0;
      }

      return flags;
    }

    private boolean loadPage(int chapterId, Segment segment,
                             boolean activateNow) {
      // The attached page is kept when its getPageIndex equals chapterId, and segment is then
      // ignored.
      if (page == null || page.getPageIndex() != chapterId)
        attachPage(host.createPage(chapterId, segment));

      return activate(activateNow, false);
    }

    /**
     * Returns whether the page is ready after loading; with no page attached it first asks the
     * host for chapter 0 with no segment. Any throw returns false.
     */
    private boolean activate(boolean activateNow, boolean fresh) {
      try {
        Logger.info(logTag() + "in");

        if (page == null) {
          attachPage(host.createPage(0, null));
        }

        if (page.loadPage(fresh)) {
          Logger.info(logTag() + "ready");
          host.onPageReady(page);

          // Only callers passing true get re-slotting here; updatePages passes false so it doesn't
          // call itself.
          if (activateNow) {
            updatePages();
          }

          return true;
        }

        Logger.info(logTag() + "NOT ready");
        return false;
      } catch (Throwable e) {
        Logger.warn(e);
        return false;
      }
    }

    /**
     * Unlike handleEventOnPage this never searches other pages.
     */
    private void dispatchEvent(Segment seg) {
      if (page == null || !page.isReady()) {
        Logger.info("current page not ready, bye");
        return;
      }

      page.highlight(seg);
    }

    private int getPageIndex() {
      return page == null ? -1 : page.getChapterId();
    }

    private float getOffset() {
      return page == null ? -1f : page.getProgress();
    }

    private boolean hasPrevious() {
      return page != null && page.isPrevCached();
    }

    private boolean hasNext() {
      return page != null && page.isNextCached();
    }

    private boolean isPageReady() {
      return page != null && page.isReady();
    }

    private void handleTap() {
      try {
        // Ignored mid-scroll so a tap can't start a second scroll.
        if (!pageListener.isIdle()) {
          Logger.info("NOT idle, bye");
          return;
        }

        Logger.info("in: " + touch);

        // GET RAW X
        float x = touch.getX();

        // CONVERT TO CONTAINER'S RELATIVE X
        Rect r = UiUtils.getHitRectCopy(container);
        // Subtracting the container's window position turns the raw x into container coordinates.
        int[] loc = new int[]{0, 0};
        container.getLocationInWindow(loc);
        x -= loc[0];

        if (x < 0 || x >= r.width()) {
          Logger.info(String.format("out of bound: %s / %s / %s", touch.getX(), x, (float) r.width()));
          return;
        }

        Logger.info(String.format("x: %s, w: %s", x, (float) r.width()));

        // LEFT AND RIGHT ZONES EACH TAKE 3/8 OF THE WIDTH
        float m = (r.width() - r.width() * 0.25f) / 2f;

        // With width 800, m is 300: x below 300 goes back, x from 500 goes forward, and 300 to 499
        // is a centre tap.
        if (x < m) {
          Logger.info("left");
          scrollToPrevious();
        } else if (x >= r.width() - m) {
          Logger.info("right");
          scrollToNext();
        } else {
          Logger.info("middle");
          host.onCenterTap();
        }
      } catch (Throwable e) {
        Logger.warn(e);
      }
    }

    /**
     * Called by updatePages once a page settles, so progress is saved for the page now shown.
     */
    private void release() {
      if (page != null)
        page.saveProgress();
    }

    private String logTag() {
      return String.format("[%s]", position);
    }

  }

  /**
   * Scroller whose five-argument startScroll doubles a duration of exactly 600 ms to 1200 and
   * passes any other duration through.
   */
  public class FixedScroller extends Scroller {

    public FixedScroller(Context context) {
      super(context);
    }

    public FixedScroller(Context context, Interpolator interpolator) {
      super(context, interpolator);
    }

    public FixedScroller(Context context, Interpolator interpolator, boolean flywheel) {
      super(context, interpolator, flywheel);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
      super.startScroll(startX, startY, dx, dy);
    }

    @Override
    public void startScroll(int cxStart, int cyStart, int xDirection, int yDirection, int duration) {
      super.startScroll(cxStart, cyStart, xDirection, yDirection, (duration == 600) ? 2 * duration : duration);
    }

  }

  /**
   * Always three holders for slots 0 to 2, created once in setupPager.
   */
  private List<PageHolder> pages = new ArrayList<>();

  private boolean singlePage = true;
  private ViewPager pager;
  private final PageHost host;
  /**
   * Pager item at the last settle; the idle handler subtracts it from the new item to get the
   * shift, and it is the slot preloadAdjacent loads beside.
   */
  private int currentPosition = 0;

  private static final int MAX_PAGES = 10;

  public PagerController(@NonNull PageHost host) {
    this.host = host;
    setupPager();
  }

  /**
   * Holders must exist before the adapter is set, since getCount and instantiateItem read pages.
   */
  private void setupPager() {
    // INIT PAGES
    pages.add(new PageHolder(0));
    pages.add(new PageHolder(1));
    pages.add(new PageHolder(2));

    pager = new ViewPager(getContext());

    initHook();

    pager.addOnPageChangeListener(pageListener = new PageChangeListener());
    // Passing true makes ViewPager draw pages in reverse order, so the left page draws on top.
    // Pages right of centre are shifted back by their own offset and stay still, so the current
    // page slides away over the next.
    pager.setPageTransformer(true, new ViewPager.PageTransformer() {
      @Override
      public void transformPage(@NonNull View page, float position) {
        try {
          if (position <= 0f) {
            page.setTranslationX(0f);
          } else {
            page.setTranslationX(-page.getWidth() * position);
          }
        } catch (Throwable e) {
          Logger.warn(e);
        }
      }
    });

    adapter = new PageAdapter();
    pager.setAdapter(adapter);
  }

  private void initHook() {
  }

  public void pauseCurrentPage() {
    try {
      getCurrentPage().pause();
    } catch (Throwable e) {
      Logger.warn(e);
    }
  }

  /**
   * Drops every slot's page, loads chapter 0 into the current slot from a segment built with
   * index, then re-slots it.
   */
  public void resetToPage(int index) {
    // CLEAR ALL PAGES AND JUMP
    for (PageHolder p : pages)
      p.detachPage();

    getCurrentPage().loadPage(0, new Segment(2, index, 0L, 0L, null), false);
    updatePages();
  }

  public void handleEvent(Segment seg) {
    try {
      Logger.info("in");
      getCurrentPage().handleEventOnPage(seg);
    } catch (Throwable e) {
      Logger.warn(e);
    }
  }

  public void setConfig(Theme t) {
    for (PageHolder p : pages)
      p.applyStyle(t);
  }

  public View getView() {
    return pager;
  }

  /**
   * The current page's chapter id, or -1 when the slot is empty.
   */
  public int getCurrentPageType() {
    return getCurrentPage().getPageIndex();
  }

  public float getCurrentOffset() {
    return getCurrentPage().getOffset();
  }

  public void activateCurrentPage() {
    try {
      Logger.info("in");
      getCurrentPage().activate(true, false);
    } catch (Throwable e) {
      Logger.warn(e);
    }
  }

  /**
   * Reloads the current slot's page fresh and empties the other slots, which are refilled only by
   * later preloading.
   */
  public void refresh() {
    try {
      int current = pager.getCurrentItem();

      for (PageHolder p : pages) {
        if (current == p.position) {
          p.activate(false, true);
        } else {
          p.detachPage();
        }
      }

      updatePages();
    } catch (Throwable e) {
      Logger.warn(e);
    }
  }

  public void onStart() {
    Logger.info("started");
    activateCurrentPage();
  }

  /**
   * Fills the slot beside position: slot-1 gets the previous chapter from its last part, slot+1
   * the next from its first part. Slot 0 has nothing to its left and slot 2 nothing to its right.
   */
  private void preloadAdjacent(int position, int direction) {
    try {
      PageHolder current = pages.get(position);

      // ONLY LOAD ADJACENT PAGES AFTER CURRENT PAGE IS READY
      if (!current.isPageReady()) {
        Logger.warn("not ready: " + position);
        return;
      }

      PageHolder dest;
      int chapterId;
      Segment seg;

      if (direction < 0) {
        if (current.position < 1) {
          Logger.info("can NOT scroll left");
          return;
        }

        dest = pages.get(current.position - 1);
        chapterId = current.page.getPrevIndex();
        seg = current.page.getLastPart();
        Logger.info("preload previous page: " + chapterId);
      } else {
        if (current.position > 1) {
          Logger.info("can NOT scroll right");
          return;
        }

        dest = pages.get(current.position + 1);
        chapterId = current.page.getNextIndex();
        seg = current.page.getFirstPart();
        Logger.info("preload next page: " + chapterId);
      }

      dest.loadPage(chapterId, seg, false);
    } catch (Throwable e) {
      Logger.warn(e);
    }
  }

  /**
   * Runs only when idle: reads the current page's cache flags, moves its PageView to the matching
   * slot, activates it, highlights the host's target and saves progress before calling onSettled.
   */
  private void updatePages() {
    try {
      if (!pageListener.isIdle()) {
        Logger.info("NOT idle, bye");
        return;
      }

      Logger.info("in");

      // Activation that just made the page ready may change its flags, so the slot is chosen
      // again; after two such rounds the loop ends without dispatch, release or onSettled.
      int i = 0;

      // MAX ATTEMPTS: EACH TIME WILL RETRY IF CURRENT PAGE CHANGED A STATUS
      while (i < 2) {
      /*
       *  NO CACHED: SINGLE PAGE IN SLOT 0
       *  PREV CACHED: CURRENT PAGE MOVES TO SLOT 2
       *  NEXT CACHED: CURRENT PAGE MOVES TO SLOT 0
       *  BOTH CACHED: CURRENT PAGE MOVES TO SLOT 1
       */
        PageHolder current = getCurrentPage();
        PageHolder target;
        int flags = current.getPageFlags() & 0x03;
        boolean singlePage;

        // With flags 1 (only previous cached) the page goes to slot 2, leaving slot 1 for the
        // previous page and nothing to the right.
        switch (flags) {
          case 0:
            singlePage = true;
            target = pages.get(0);
            break;

          case 1:
            singlePage = false;
            target = pages.get(2);
            break;

          case 2:
            singlePage = false;
            target = pages.get(0);
            break;

          default:
            singlePage = false;
            target = pages.get(1);
            break;
        }

        setSinglePage(singlePage);
        Logger.info("single: " + singlePage);

        // The target's own page is dropped by attachPage; moving without animation keeps the jump
        // unseen.
        if (target != current) {
          Logger.info(String.format("translate %s --> %s", current.position, target.position));
          PageView dead = current.detachPage();
          target.attachPage(dead);
          pager.setCurrentItem(target.position, false);

          current = target;
        }

        // RETRY ONLY IF CURRENT PAGE JUST CHANGED TO READY
        if (!current.isPageReady() && current.activate(false, false)) {
          Logger.info("ready status changed");
          ++i;
          continue;
        }

        try {
          current.dispatchEvent(host.getTarget());
        } catch (Throwable e) {
          Logger.warn(e);
        }

        // UPDATE POSITION AFTER NEW PAGE IS ACTIVATED
        currentPosition = pager.getCurrentItem();

        current.release();
        host.onSettled();
        return;
      }
    } catch (Throwable e) {
      Logger.warn(e);
    }
  }

  private void setSinglePage(boolean singlePage) {
    // Notifies only on a real change, which switches getCount between 1 and 3.
    if (singlePage != this.singlePage) {
      this.singlePage = singlePage;
      adapter.notifyDataSetChanged();
    }
  }

  private void scrollToPage(int position) {
    pager.setCurrentItem(position, true);
  }

  /**
   * Scrolls one slot right with animation only when idle, not single-page, not in slot 2, and the
   * page reports its next page cached.
   */
  private void scrollToNext() {
    try {
      if (!pageListener.isIdle()) {
        Logger.info("not idle, bye");
        return;
      }

      if (singlePage) {
        Logger.info("single page, bye");
        return;
      }

      PageHolder current = getCurrentPage();

      if (current.position >= pages.size() - 1) {
        Logger.info("no next: position");
        return;
      }

      if (current.hasNext()) {
        scrollToPage(current.position + 1);
      } else {
        Logger.info("no next");
      }
    } catch (Throwable e) {
      Logger.warn(e);
    }
  }

  private void scrollToPrevious() {
    try {
      if (!pageListener.isIdle()) {
        Logger.info("not idle, bye");
        return;
      }

      if (singlePage) {
        Logger.info("single page, bye");
        return;
      }

      PageHolder current = getCurrentPage();

      if (current.position <= 0) {
        Logger.info("no previous: position");
        return;
      }

      if (current.hasPrevious()) {
        scrollToPage(current.position - 1);
      } else {
        Logger.info("no previous");
      }
    } catch (Throwable e) {
      Logger.warn(e);
    }
  }

  /**
   * The pager item indexes pages directly; the adapter never reports more than pages.size() items.
   */
  private PageHolder getCurrentPage() {
    return pages.get(pager.getCurrentItem());
  }

  private Context getContext() {
    return host.getContext();
  }

  /**
   * Supplies pages and receives callbacks: onPageShifted after a swipe lands on another item,
   * onPageReady when a page loads, onSettled after updatePages, onCenterTap for middle taps;
   * getTarget is the segment highlighted on settle.
   */
  public interface PageHost {

    @NonNull
    Context getContext();

    PageView createPage(int chapterId, Segment seg);

    void onCenterTap();

    void onPageShifted(int shift);

    void onSettled();

    void onPageReady(PageView page);

    Segment getTarget();

  }

}
