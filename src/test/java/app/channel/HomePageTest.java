/*
 * Exercises the home tab from the browser's start on a 360 by 640 dp screen: quick links, book
 * covers, the channel bar and its feeds, feed refresh and paging, channel editing, the local
 * channel's city, and the config switches for news and books. Helpers read the channel strip's
 * titles, find the pager page now in view, and collect the texts of that feed's rows on screen.
 * Content comes from servers that StubServers runs, so tests poll with Waits.until or idle. Some
 * tests point the "stub.data" system property at a temporary folder to change what is served, and
 * clear it in finally so later tests get the usual data.
 */
package app.channel;

import static app.BrowserSteps.drag;
import static app.BrowserSteps.row;
import static app.BrowserSteps.startBrowser;
import static app.BrowserSteps.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stub.Waits.idle;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.BrowserSteps;
import app.WebTab;
import app.ads.config.AdLoader;
import app.ads.config.FeatureKeys;
import app.theme.ReaderTab;
import app.util.AppConfig;

import com.news.quwen.MainActivity;
import com.news.quwen.R;
import com.news.quwen.home.MyChannelItemView;
import com.news.quwen.home.UCChannelContentsView;
import com.news.quwen.views.BookCoverView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServers;
import stub.Waits;

/**
 * The home tab's jobs from the browser's start, on a phone-sized screen, against the stand-in
 * config, news, ad and book sites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HomePageTest {

    /**
     * Tests check these with containsAll, so the titles on screen must all come from this list, in
     * any order and not necessarily all of it.
     */
    private static final List<String> SPORTS = Arrays.asList("篮球季后赛半决赛 抢七大战今晚打响",
            "游泳锦标赛落幕 新人打破全国纪录", "联赛第十五轮 主队主场两球取胜", "城市马拉松周日开跑 三万人参赛");

    private static final List<String> CARS = Arrays.asList("驾考新规下月实施 科目三有变化",
            "二手车交易量回暖 年轻人成主力", "高速服务区充电桩年内翻番", "新款电动轿车上市 续航超过七百公里");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity browser;

    /** The first start's home tab, which shows what the config kept at the splash switches on. */
    private HomePage startHome() {
        browser = startBrowser();
        return (HomePage) browser.getCurrentTab();
    }

    /** The user starts the browser again from the launcher. */
    private HomePage restart() {
        browser = BrowserSteps.restart();
        return (HomePage) browser.getCurrentTab();
    }

    /**
     * Throws ClassCastException if the view is not a TextView, or NullPointerException if no view
     * has that id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> channelTitles(HomePage home) {
        LinearLayout strip = home.getView().findViewById(R.id.home_flow_channels);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((MyChannelItemView) strip.getChildAt(i)).getTitle());
        }
        return titles;
    }

    private static View channelTab(HomePage home, String title) {
        // indexOf gives -1 for an unknown title, and getChildAt(-1) returns null, so a missing
        // channel shows up later as a NullPointerException.
        return ((LinearLayout) home.getView().findViewById(R.id.home_flow_channels)).getChildAt(channelTitles(home).indexOf(title));
    }

    /** The feed the pager shows, or null. */
    private static UCChannelContentsView shownFeed(HomePage home) {
        // The page in view is the pager child whose left edge equals the pager's horizontal
        // scroll. With pages w pixels wide, the second page has left w and is shown once scrollX
        // is w.
        ViewPager pager = home.getView().findViewById(R.id.home_flow_content_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX() && child instanceof UCChannelContentsView) {
                return (UCChannelContentsView) child;
            }
        }
        return null;
    }

    /** The texts of the given view in the feed's rows on screen, top down. */
    private static List<String> shownTexts(UCChannelContentsView feed, int id) {
        List<String> texts = new ArrayList<>();
        // A null feed gives an empty list, so waits can poll before the pager has made the feed.
        for (int i = 0; feed != null && i < feed.recyclerView.getChildCount(); i++) {
            TextView text = feed.recyclerView.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static List<String> shownTitles(HomePage home) {
        return shownTexts(shownFeed(home), R.id.uc_article_title);
    }

    /** Waits until the feed on screen has loaded and shows articles; gives their titles. */
    private static List<String> waitForArticles(HomePage home) {
        // shownFeed is called again on each poll because the page in view can change while the
        // test waits.
        Waits.until(() -> shownFeed(home) != null && !shownFeed(home).recyclerView.isRefreshing() && !shownTitles(home).isEmpty());
        return shownTitles(home);
    }

    @Test
    public void quickLinkOpensItsSiteInAWebTab() {
        browser = startBrowser();
        browser.getCurrentTab().getView().findViewById(R.id.tv_weather).performClick();
        idle(100);

        assertTrue(browser.getCurrentTab() instanceof WebTab);
        // The quick link opens the fixed URL it carries in a web tab.
        assertEquals("http://www.weather.com.cn/weather/101020100.shtml", ((WebTab) browser.getCurrentTab()).getCurrentUrl());
    }

    @Test
    public void bookCoverOpensThatBookInTheReadingTab() {
        HomePage home = startHome();
        LinearLayout covers = home.getView().findViewById(R.id.home_novels);
        // Covers are added asynchronously once the book list arrives.
        Waits.until(() -> covers.getChildCount() > 0);
        BookCoverView cover = (BookCoverView) covers.getChildAt(0);
        String title = cover.titleView.getText().toString();
        cover.performClick();

        assertTrue(browser.getCurrentTab() instanceof ReaderTab);
        View reader = browser.getCurrentTab().getView();
        String loading = browser.getString(R.string.loading);
        // The page text may be missing, empty or still showing the loading string. The wait moves
        // past all three before the title is compared with the tapped cover's.
        Waits.until(() -> reader.findViewById(R.id.page_text) != null
                && !text(reader, R.id.page_text).isEmpty() && !text(reader, R.id.page_text).equals(loading));
        assertEquals(title, text(reader, R.id.toc_title));
    }

    @Test
    public void channelBarListsMyChannelsAndEachShowsItsArticles() {
        HomePage home = startHome();
        // channels is set once the registry has answered, and only then is the bar filled.
        Waits.until(() -> home.channels != null);
        assertEquals(Arrays.asList("推荐", "娱乐", "体育", "科技", "财经", "本地"), channelTitles(home));

        // tapped while the first channel's feed still loads: both feeds get their articles and ads
        channelTab(home, "体育").performClick();
        List<String> sports = waitForArticles(home);
        assertTrue(sports.toString(), SPORTS.containsAll(sports));
        // 23 rows: the 20 articles a feed shows without ads, as the failing-ad test shows, plus 3
        // ads.
        assertEquals(23, shownFeed(home).displayItems.size());
        // contentsViews is keyed by channel id, and 100 is the first channel, whose feed keeps
        // loading in the background.
        Waits.until(() -> home.contentsViews.get(100).displayItems.size() == 23);

        // An article opens in a web tab.
        row(shownFeed(home).recyclerView, R.id.uc_article_title, SPORTS.get(0)).performClick();
        idle(100);
        assertTrue(browser.getCurrentTab() instanceof WebTab);
        // The tapped article's link opens in the web tab.
        assertEquals("https://open.uczzd.cn/article/s04", ((WebTab) browser.getCurrentTab()).getCurrentUrl());
    }

    @Test
    public void feedRefreshesOnPullAndLoadsMoreAtTheEnd() {
        HomePage home = startHome();
        List<String> before = waitForArticles(home);
        UCChannelContentsView feed = shownFeed(home);
        // The row count before refresh, used both for the refresh check and the doubled count
        // after paging.
        int rows = feed.displayItems.size();
        idle(1000);

        // pull the list down from its top
        stroke(feed.recyclerView, 100, 100, 100, 600, 0);
        assertTrue(feed.recyclerView.isRefreshing());
        // the next articles in place of the first
        Waits.until(() -> !feed.recyclerView.isRefreshing() && !shownTitles(home).isEmpty() && !shownTitles(home).get(0).equals(before.get(0)));
        // A refresh replaces the rows and does not add to them.
        assertEquals(rows, feed.displayItems.size());

        feed.recyclerView.scrollBy(0, 100000);
        // Scrolling far past the end loads the next page and appends it: 23 rows become 46.
        Waits.until(() -> feed.displayItems.size() == 2 * rows && !feed.recyclerView.isLoadingMore());
    }

    @Test
    public void aFeedWhoseAdRequestFailsStillShowsItsArticles() throws Exception {
        // The stand-in data without its ad list: the ad server drops each request unanswered.
        File data = temp.newFolder();
        Path from = StubServers.dataDir().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Copies every served file except the ad list, keeping its relative path. Without
                // that file the ad server drops every request.
                if (Files.isRegularFile(file) && !file.endsWith("ads/ads.txt")) {
                    Path to = data.toPath().resolve(from.relativize(file).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(file, to);
                }
            }
        }
        System.setProperty("stub.data", data.getPath());
        try {
            HomePage home = startHome();
            waitForArticles(home);
            // Only the 20 articles, with no ad rows, yet the feed still loads.
            assertEquals(20, shownFeed(home).displayItems.size());
        } finally {
            System.clearProperty("stub.data");
        }
    }

    /** The list's row on screen that is itself a text view showing the text. */
    private static View textRow(RecyclerView list, String text) {
        // Fails the test with the missing text rather than returning null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static View channelRow(RecyclerView grid, String name) {
        return row(grid, R.id.mcs_item_name, name);
    }

    @Test
    public void editedChannelsShowInTheBarAndAreKept() {
        HomePage home = startHome();
        waitForArticles(home);
        home.getView().findViewById(R.id.home_btn_add_channel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ChannelEditDialog);
        RecyclerView grid = dialog.findViewById(R.id.mcs_recycler);
        idle(500);

        // add 汽车; in edit mode remove 娱乐 and move 汽车 before 体育; then pick 汽车
        channelRow(grid, "汽车").performClick();
        idle(500);
        dialog.findViewById(R.id.mcs_header_button).performClick();
        idle(500);
        channelRow(grid, "娱乐").performClick();
        idle(500);
        drag(grid, channelRow(grid, "汽车"), channelRow(grid, "体育"));
        dialog.findViewById(R.id.mcs_header_button).performClick();
        idle(500);
        channelRow(grid, "汽车").performClick();
        idle(100);

        assertFalse(dialog.isShowing());
        List<String> mine = Arrays.asList("推荐", "汽车", "体育", "科技", "财经", "本地");
        assertEquals(mine, channelTitles(home));
        // The pointer view marks the selected channel in the bar.
        assertEquals(View.VISIBLE, ((MyChannelItemView) channelTab(home, "汽车")).pointerView.getVisibility());
        List<String> cars = waitForArticles(home);
        assertTrue(cars.toString(), CARS.containsAll(cars));

        HomePage next = restart();
        Waits.until(() -> next.channels != null);
        // After a restart the edited order is the same, so it is saved across starts.
        assertEquals(mine, channelTitles(next));
    }

    @Test
    public void cityChosenForTheLocalChannelReloadsItsFeed() {
        HomePage home = startHome();
        Waits.until(() -> home.channels != null);
        channelTab(home, "本地").performClick();
        waitForArticles(home);
        // the token's city names the tab and picks the articles
        assertEquals("上海", channelTitles(home).get(5));
        assertEquals(Collections.singleton("上海新闻"), new HashSet<>(shownTexts(shownFeed(home), R.id.uc_lb_src)));

        shownFeed(home).findViewById(R.id.cc_switch_city).performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof CitySetupDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        idle(500);
        // the list opens at the current city; the index's letter B brings 北京 up
        row(dialog.findViewById(R.id.citysetup_index_recycler), R.id.csi_label, "B").performClick();
        idle(500);
        textRow(dialog.findViewById(R.id.citysetup_content_recycler), "北京").performClick();
        idle(100);

        // Choosing a city renames the tab at once, and the feed reloads with that city's source.
        assertEquals("北京", channelTitles(home).get(5));
        Waits.until(() -> !shownTitles(home).isEmpty()
                && new HashSet<>(shownTexts(shownFeed(home), R.id.uc_lb_src)).equals(Collections.singleton("北京晚报")));
    }

    @Test
    public void configSwitchesDecideWhetherNewsAndBooksShow() throws Exception {
        // The first start gets a config that turns both off, served in place of the usual one.
        File data = temp.newFolder();
        File config = new File(data, "bucket.storage.example/app/config.json");
        config.getParentFile().mkdirs();
        // A config that turns ads and novels on and news and books off, written at the path the
        // config server serves from the data folder.
        Files.write(config.toPath(), "{\"ads_enable\":1,\"novel_enable\":1,\"news_enable\":0,\"books_enable\":0}".getBytes());
        System.setProperty("stub.data", data.getPath());
        try {
            startBrowser();
            // Ads reading 1 shows this config was loaded. Its switches only take effect at the
            // next start.
            Waits.until(() -> AppConfig.getInt(FeatureKeys.ADS_KEY) == 1);
            // Both off at the next start: the quick links only.
            View off = restart().getView();
            assertEquals(View.VISIBLE, off.findViewById(R.id.linear).getVisibility());
            assertEquals(View.GONE, off.findViewById(R.id.home_flow_channel_bar).getVisibility());
            assertEquals(View.GONE, off.findViewById(R.id.home_flexible_bar).getVisibility());
            // Waits until no AdLoader call is running, so no request made under the temporary data
            // is still open when the property is cleared.
            Waits.until(() -> AdLoader.httpClient.dispatcher().runningCallsCount() == 0);
        } finally {
            System.clearProperty("stub.data");
        }

        // A start that gets the usual config, which turns both on for the start after it.
        restart();
        // Waits until the usual config has been loaded. Only the following restart shows its
        // effect, with both bars visible and channels and book covers filled.
        Waits.until(() -> AppConfig.getInt(FeatureKeys.NEWS_KEY) == 1 && AppConfig.getInt(FeatureKeys.BOOKS_KEY) == 1);
        HomePage on = restart();
        assertEquals(View.VISIBLE, on.getView().findViewById(R.id.home_flow_channel_bar).getVisibility());
        assertEquals(View.VISIBLE, on.getView().findViewById(R.id.home_flexible_bar).getVisibility());
        Waits.until(() -> !channelTitles(on).isEmpty() && ((LinearLayout) on.getView().findViewById(R.id.home_novels)).getChildCount() > 0);
    }
}
