package com.news.quwen.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.channel.Channel;
import app.channel.ChannelRegistry;
import app.channel.CityChannel;
import app.channel.KeyValue;

import com.news.quwen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServers;
import stub.Waits;

/** The news feed of one channel, fetched from the stand-in news API with the stand-in ads. */
@RunWith(RobolectricTestRunner.class)
public class UCChannelContentsViewTest {

    /** The four articles of the 娱乐 channel, newest first; a page of 20 repeats them. */
    private static final List<String> SHOW_TITLES = Arrays.asList("综艺节目新一季开录 嘉宾阵容公布",
            "音乐节门票开售 半小时售罄", "老剧翻拍引热议 观众更看重剧情", "暑期档新片定档 多部影片同日上映");

    private UCChannelContentsView view;
    /**
     * Every city the view reports through onCityPicked, in order, so the last entry is the city it
     * shows now.
     */
    private final List<String> pickedCities = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @Before
    public void setUp() {
        // Cleared so that no instance an earlier test left in the static field carries over.
        ChannelRegistry.sInst = null;
        Activity activity = Robolectric.setupActivity(Activity.class);
        view = new UCChannelContentsView(activity);
        activity.setContentView(view);
        view.setClient(new UCChannelContentsView.ChannelListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onArticleShown(CityChannel.ArticleItem articleItem) {
            }

            @Override
            public void onCityChanged(String cityName) {
            }

            @Override
            public void onArticleAction(CityChannel.ArticleItem articleItem) {
            }

            @Override
            public void onCityPicked(String cityName) {
                pickedCities.add(cityName);
            }
        });
    }

    private void showChannel(int id, String name) throws Exception {
        view.setChannel(new Channel(new JSONObject().put("id", id).put("name", name)));
        view.refresh();
        // 23 rows are the page's 20 articles plus three ads; waiting for the spinner too makes
        // sure the refresh has ended, not just that rows arrived.
        Waits.until(() -> view.displayItems.size() == 23 && !view.recyclerView.isRefreshing());
    }

    /**
     * from is inclusive and to exclusive, as in subList; every entry that is not an ArticleItem is
     * listed as "ad".
     */
    private List<String> titles(int from, int to) {
        List<String> titles = new ArrayList<>();
        for (Object item : view.displayItems.subList(from, to)) {
            titles.add(item instanceof CityChannel.ArticleItem ? ((CityChannel.ArticleItem) item).getTitle() : "ad");
        }
        return titles;
    }

    /** 20 articles with the feed slot's ad in rows 5, 11 and 17; the first article's row shows it. */
    @Test
    public void refreshShowsTheChannelsArticlesWithAds() throws Exception {
        showChannel(179223212, "娱乐");

        List<String> titles = titles(0, 23);
        assertEquals(SHOW_TITLES, titles.subList(0, 4));
        // An ad follows every five articles: rows 0-4 are articles, 5 is an ad, 6-10 are articles,
        // 11 is an ad, and so on to row 22, which gives 20 articles in 23 rows.
        assertEquals(Arrays.asList("ad", "ad", "ad"), Arrays.asList(titles.get(5), titles.get(11), titles.get(17)));
        assertTrue(((KeyValue) view.displayItems.get(5)).getKey().startsWith("http://ad.provider.example/media/feed-"));
        Waits.until(() -> view.recyclerView.findViewHolderForAdapterPosition(1) != null);
        // Adapter positions run one ahead of displayItems: position 1 shows displayItems[0], the
        // first article.
        View row = view.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(SHOW_TITLES.get(0), ((TextView) row.findViewById(R.id.uc_article_title)).getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        showChannel(179223212, "娱乐");
        Waits.until(() -> view.recyclerView.getChildCount() > 0);

        // A scroll far past the end reaches the last row, which makes the view load the next page.
        view.recyclerView.scrollBy(0, 100000);
        Waits.until(() -> view.displayItems.size() == 46 && !view.recyclerView.isLoadingMore());

        assertEquals(titles(0, 23), titles(23, 46));
    }

    /** The local channel starts on the token's city; a city chosen in the dialog reloads it. */
    @Test
    public void cityChosenInTheDialogReloadsTheLocalFeed() throws Exception {
        showChannel(200, "本地");
        // Before any choice is made, the view has already reported its starting city, and the feed
        // is that city's.
        assertEquals("上海", pickedCities.get(pickedCities.size() - 1));
        assertEquals("体育公园篮球场免费开放", titles(0, 1).get(0));

        view.findViewById(R.id.cc_switch_city).performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() != null);
        RecyclerView cities = ShadowDialog.getLatestDialog().findViewById(R.id.citysetup_content_recycler);
        // The dialog's list is scrolled to its top and laid out before position 0 is read, since
        // only laid-out rows have views.
        cities.scrollToPosition(0);
        Waits.until(() -> cities.getLayoutManager().findViewByPosition(0) != null);
        TextView first = (TextView) cities.getLayoutManager().findViewByPosition(0);
        assertEquals("北京", first.getText().toString());
        first.performClick();

        Waits.until(() -> !view.displayItems.isEmpty() && titles(0, 1).get(0).equals("长城景区实行分时预约"));
        assertEquals("北京", pickedCities.get(pickedCities.size() - 1));
        // Still 23 rows after the reload, so the new city's page replaced the old one instead of
        // being appended to it.
        assertEquals(23, view.displayItems.size());
    }
}
