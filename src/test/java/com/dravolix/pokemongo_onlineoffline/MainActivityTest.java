/*
 * Runs the whole app under Robolectric against StandInSite, which answers the app's requests
 * through the JVM proxy setting. It builds its pages from servers.txt and countries.txt, which are
 * written to a fresh temporary folder before each test. Each test starts the activity and runs the
 * main looper until both pages have finished a read. It then checks the rows that the
 * RecyclerViews lay out. Helpers type into the search action view, trigger a pull by calling the
 * fragment's own refresh listener, and poll the looper against a wall-clock deadline; the site is
 * stopped after every test.
 */
package com.dravolix.pokemongo_onlineoffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webpages.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    StandInSite site;
    MainActivity activity;
    ServerStatusFragment servers;
    CountriesAvailableFragment countries;

    @Before
    public void startSite() throws Exception {
        // The fields are region, icon class, status text and name, so "Europe | red | 5m | Paris"
        // becomes the row Paris|5m OFFLINE|EUROPE that is checked below.
        write("servers.txt", "Europe | green | | London", "Europe | red | 5m | Paris", "Asia | grey | | Tokyo");
        write("countries.txt", "Chile | available", "France | no");
        site = new StandInSite(folder.getRoot().toPath());
        site.useAsProxy();
    }

    @After
    public void stopSite() {
        // stop releases any held answers before shutting down, so a test that ends while the site
        // holds requests leaves no request threads blocked.
        site.stop();
    }

    void write(String file, String... lines) throws Exception {
        // Files.write replaces an existing file, so rewriting a data file in the middle of a test
        // changes what the next read gets.
        Files.write(folder.getRoot().toPath().resolve(file), Arrays.asList(lines));
    }

    void start() throws Exception {
        activity = startApp();
        servers = page(activity, ServerStatusFragment.class);
        countries = page(activity, CountriesAvailableFragment.class);
    }

    /** Starts the app as its launcher does, and waits for both pages to read their page. */
    static MainActivity startApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ServerStatusFragment servers = page(activity, ServerStatusFragment.class);
        CountriesAvailableFragment countries = page(activity, CountriesAvailableFragment.class);
        await(servers.loadingLayout, servers.swipeRefresh);
        await(countries.loadingLayout, countries.swipeRefresh);
        return activity;
    }

    @Test
    public void startsOnTwoTitledPages() throws Exception {
        start();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Server status", pager.getAdapter().getPageTitle(0));
        assertEquals("Countries available", pager.getAdapter().getPageTitle(1));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void serverRowsShowNameStatusInColourAndRegion() throws Exception {
        start();
        // A green icon gives ONLINE, a red icon with text 5m gives 5m OFFLINE, and the grey icon
        // gives an empty label, while the region is shown in upper case.
        assertEquals(Arrays.asList("London|ONLINE|EUROPE", "Paris|5m OFFLINE|EUROPE", "Tokyo||ASIA"),
                rows(servers.recyclerView));
        int green = activity.getResources().getColor(R.color.green);
        int red = activity.getResources().getColor(R.color.red);
        // An icon neither green nor red leaves the server offline, so its label is red too.
        assertEquals(Arrays.asList(green, red, red), statusColours(servers.recyclerView));
    }

    @Test
    public void countryRowsShowTheirIcon() throws Exception {
        start();
        assertEquals(Arrays.asList("Chile", "France"), rows(countries.recyclerView));
        // France's data line is not "available", so the site renders its row without that class,
        // and the row shows the offline icon.
        assertEquals(Arrays.asList(true, false), icons(countries));
    }

    @Test
    public void searchFiltersServersAndCollapseRestores() throws Exception {
        start();
        MenuItem item = search(activity);
        // Matching ignores case: PAR finds Paris here, lon finds London below, and an empty query
        // brings all three rows back.
        assertEquals(Arrays.asList("Paris|5m OFFLINE|EUROPE"), type(item, "PAR", servers.recyclerView));
        assertEquals(3, type(item, "", servers.recyclerView).size());
        type(item, "lon", servers.recyclerView);
        // Collapsing the search while lon is still typed must restore the full list rather than
        // keep the last filter.
        item.collapseActionView();
        shadowOf(getMainLooper()).idle();
        assertEquals(3, rows(servers.recyclerView).size());
    }

    @Test
    public void searchFiltersCountriesKeepingEachStatus() throws Exception {
        start();
        MenuItem item = showPage(1);
        assertEquals(Arrays.asList("France"), type(item, "fr", countries.recyclerView));
        // The filtered row keeps France's offline icon, so an icon follows its country and not the
        // position the row had before filtering.
        assertEquals(Arrays.asList(false), icons(countries));
        assertEquals(2, type(item, "", countries.recyclerView).size());
        type(item, "chi", countries.recyclerView);
        item.collapseActionView();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false), icons(countries));
    }

    @Test
    public void pullReadsEachPageAgainAfterASearchIsClosed() throws Exception {
        start();
        // The site reads its files anew for each request, so these new lines reach the lists only
        // through the pulls below.
        write("servers.txt", "Asia | green | | Seoul");
        write("countries.txt", "Peru | available");
        MenuItem item = search(activity);
        type(item, "lon", servers.recyclerView);
        item.collapseActionView();
        pull(servers.swipeRefresh);
        await(servers.loadingLayout, servers.swipeRefresh);
        assertEquals(Arrays.asList("Seoul|ONLINE|ASIA"), rows(servers.recyclerView));

        item = showPage(1);
        type(item, "chi", countries.recyclerView);
        item.collapseActionView();
        pull(countries.swipeRefresh);
        await(countries.loadingLayout, countries.swipeRefresh);
        assertEquals(Arrays.asList("Peru"), rows(countries.recyclerView));
    }

    @Test
    public void readsRunningAtOnceOrDuringASearchKeepEachRowOnce() throws Exception {
        // A pull while the first read still waits starts a second read of the same page.
        site.hold();
        // The activity is built directly rather than through startApp, which would wait for reads
        // that the site is now holding back.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        servers = page(activity, ServerStatusFragment.class);
        countries = page(activity, CountriesAvailableFragment.class);
        int[] reads = {0};
        RecyclerView.AdapterDataObserver ended = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                reads[0]++;
            }
        };
        servers.serverStatusAdapter.registerAdapterDataObserver(ended);
        countries.countryAdapter.registerAdapterDataObserver(ended);
        pull(servers.swipeRefresh);
        pull(countries.swipeRefresh);
        // Four requests are held: the first read of each page plus the read that each pull starts.
        assertTrue(site.awaitHeld(4));
        site.letGo();
        // The single observer, registered on both adapters, counts four onChanged calls, which the
        // test takes as all four reads having ended. The item counts then show that the second
        // reads replaced the rows instead of adding to them.
        until(() -> reads[0] == 4);
        // The rows that the lists hold, shown or below the screen's end.
        assertEquals(3, servers.recyclerView.getAdapter().getItemCount());
        assertEquals(2, countries.recyclerView.getAdapter().getItemCount());

        // A search while a pull's read waits still finds the rows shown.
        site.hold();
        pull(servers.swipeRefresh);
        pull(countries.swipeRefresh);
        // The earlier awaitHeld already took its four permits, so this call waits only for the two
        // newly held requests.
        assertTrue(site.awaitHeld(2));
        MenuItem item = search(activity);
        assertEquals(Arrays.asList("Paris|5m OFFLINE|EUROPE"), type(item, "par", servers.recyclerView));
        item.collapseActionView();
        assertEquals(Arrays.asList("France"), type(showPage(1), "fr", countries.recyclerView));
        site.letGo();
    }

    @Test
    public void siteNotAnsweringLeavesListsEmptyAndHidesLoading() throws Exception {
        // Stopping the site first leaves nothing listening, so each read fails. start still
        // returns because await needs only the loading view gone and the spinner off.
        site.stop();
        start();
        assertEquals(0, rows(servers.recyclerView).size());
        assertEquals(0, rows(countries.recyclerView).size());
    }

    MenuItem showPage(int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
        shadowOf(getMainLooper()).idle();
        return search(activity);
    }

    static MenuItem search(MainActivity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
    }

    /** Types the text into the expanded search, and returns the rows that the page then shows. */
    static List<String> type(MenuItem item, String text, RecyclerView list) {
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        // Runs the main-looper tasks due within the next 100 ms of looper time, so any work that
        // the query change posted has run before the rows are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return rows(list);
    }

    /** True for each country row that shows the online icon, false for the offline one. */
    static List<Boolean> icons(CountriesAvailableFragment countries) {
        List<Boolean> icons = new ArrayList<>();
        RecyclerView list = countries.recyclerView;
        // getChildCount counts only the rows that are laid out, so rows below the screen's end are
        // not seen.
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView icon = list.getChildAt(i).findViewById(R.id.serverStatusIc);
            assertTrue(icon.getDrawable() == countries.countryAdapter.icOnline
                    || icon.getDrawable() == countries.countryAdapter.icOffline);
            icons.add(icon.getDrawable() == countries.countryAdapter.icOnline);
        }
        return icons;
    }

    static List<Integer> statusColours(RecyclerView list) {
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            colours.add(((TextView) list.getChildAt(i).findViewById(R.id.serverStatusLbl)).getCurrentTextColor());
        }
        return colours;
    }

    /**
     * Pulls the list down: the spinner shows and the listener that the fragment set is called, as
     * SwipeRefreshLayout does when its spinner settles (an animation end that Robolectric does not
     * deliver).
     */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // mListener is a private field of SwipeRefreshLayout; if it were renamed, getDeclaredField
        // would throw and every test that pulls would fail.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is shown before the listener runs, as in a real pull, so await can wait for
        // the fragment to turn it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Runs the main looper until the page's read has ended. */
    static void await(View loading, SwipeRefreshLayout swipe) throws InterruptedException {
        // A read counts as ended only when the loading view is gone and the spinner is off; the
        // extra 100 ms then runs whatever the end of the read posted.
        until(() -> loading.getVisibility() == View.GONE && !swipe.isRefreshing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the reads have ended as the check says. */
    static void until(BooleanSupplier ended) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!ended.getAsBoolean()) {
            assertTrue("the read did not end", System.currentTimeMillis() < end);
            // Sleeping gives the background reading threads time to work, and idle then runs on
            // the main looper whatever they posted.
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The texts of each row that the list shows, its text views joined by "|". */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                // Only TextView children count, so the icon is skipped while an empty label still
                // keeps its place; that is how Tokyo's row reads Tokyo||ASIA.
                if (row.getChildAt(j) instanceof TextView) {
                    texts.add(((TextView) row.getChildAt(j)).getText().toString());
                }
            }
            rows.add(String.join("|", texts));
        }
        return rows;
    }
}
