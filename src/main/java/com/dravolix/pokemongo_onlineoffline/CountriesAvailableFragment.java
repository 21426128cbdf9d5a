package com.dravolix.pokemongo_onlineoffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shows countries scraped from a web page, each with an availability flag. Typing in the search
 * box replaces the list with a filtered copy, and collapsing the search restores the full list.
 */
public class CountriesAvailableFragment extends Fragment implements SearchView.OnQueryTextListener {

    public static final String ARG_PAGE = "ARG_PAGE";

    public static final String TAG = "CountriesAvailable";

    RecyclerView recyclerView;
    CountryAvailableAdapter countryAdapter;
    /**
     * countryNames and countryStatus are parallel lists, so index i of one belongs with index i of
     * the other. The original adapter holds these same instances, so clearing or adding here
     * changes what it shows.
     */
    List<String> countryNames = new ArrayList<String>();
    List<Boolean> countryStatus = new ArrayList<>();
    View loadingLayout;
    SwipeRefreshLayout swipeRefresh;


    /**
     * Parsing depends on this page's markup: the first element with class "table", whose rows each
     * hold at least two td cells.
     */
    private static final String URL = "http://ispokemongoavailableyet.com/";

    public static CountriesAvailableFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        CountriesAvailableFragment fragment = new CountriesAvailableFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_countries_available, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize widget views
        recyclerView = view.findViewById(R.id.recycleview);
        loadingLayout = view.findViewById(R.id.loading_layout);
        swipeRefresh = view.findViewById(R.id.swipe);

        // Create the adapter
        countryAdapter = new CountryAvailableAdapter(getActivity(),countryNames, countryStatus);
        // Attach the adapter to the recyclerview to populate items
        recyclerView.setAdapter(countryAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CountriesAvailableFragment.this.readWebpage(URL);
            }
        });

        // Parse page in background
        readWebpage(URL);
    }


    /**
     * Scrapes on a new thread because Android does not allow network access on the main thread.
     * The rows are read into lists of the thread's own, which then replace the contents of the
     * shared lists on the main thread, so after a failure they are empty or hold only the rows read
     * before it.
     */
    private void readWebpage(final String url) {
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                final List<String> names = new ArrayList<String>();
                final List<Boolean> status = new ArrayList<>();
                try {

                    // The timeout is 20 * 1000 = 20000 ms. A desktop browser user agent is sent.
                    Document doc = Jsoup.connect(url)
                            .userAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.75 Safari/537.36")
                            .timeout(20 * 1000)
                            .get();

                    // Get elements page
                    Elements trs = doc.getElementsByClass("table").get(0).getElementsByTag("tr");

                    // Get list of countries
                    for (int i = 0; i < trs.size(); i++) {
                        // The second cell holds the country name. A row with fewer than two td
                        // cells throws IndexOutOfBoundsException, which ends parsing, and rows
                        // added before it are kept.
                        Element td = trs.get(i).getElementsByTag("td").get(1);
                        String country = td.text();
                        names.add(country);

                        // Only an exact class attribute of "available" counts. A row with
                        // class="available odd" is stored as false.
                        if (trs.get(i).attr("class").equals("available")) {
                            status.add(true);
                        } else {
                            status.add(false);
                        }
                    }

                    Log.d(TAG, doc.title());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The fragment may have been detached while loading
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing previous data
                        countryNames.clear();
                        countryNames.addAll(names);
                        countryStatus.clear();
                        countryStatus.addAll(status);
                        // This notifies whichever adapter is current. A search adapter holds its
                        // own filtered lists, so it shows no new data until the original adapter
                        // is restored.
                        countryAdapter.notifyDataSetChanged(); // Or just invalidate the list
                        swipeRefresh.setRefreshing(false);
                        loadingLayout.setVisibility(View.GONE); // Hiding
                    }
                });
            }
        });

        thread.start();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The menu item's action view must be a support SearchView, or this cast fails.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        // Returning true lets the expand or collapse happen. Collapsing brings back the unfiltered
        // list.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.e(TAG, "ActionExpand");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.e(TAG, "ActionCollapse");
                setUpOriginalAdapter();
                return true;
            }
        });
    }


    /**
     * Restores the full list so a filtered adapter does not outlive the menu.
     */
    @Override
    public void onDestroyOptionsMenu() {
        Log.e(TAG, "onDestroyOptionsMenu");
        setUpOriginalAdapter();
        super.onDestroyOptionsMenu();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "onQueryTextSubmit");
        return false;
    }

    /**
     * Does a case-insensitive substring match on every keystroke and builds a new adapter each
     * time. Empty text, also set when the search collapses, brings back the original adapter over
     * the shared lists. Returning false leaves default handling to the SearchView.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.isEmpty()) {
            setUpOriginalAdapter();
            return false;
        }

        // Refine data

        List<String> matchesNames = new ArrayList<String>();
        List<Boolean> matchesStatus = new ArrayList<>();

        for (int i = 0; i < countryNames.size(); i++) {

            if (countryNames.get(i).toLowerCase().contains(newText.toLowerCase())){
                Log.d(TAG, countryNames.get(i) + " match!");
                matchesNames.add(countryNames.get(i));
                // The status is taken by the same index, which keeps each name paired with its
                // flag.
                matchesStatus.add(countryStatus.get(i));
            }
        }

        Log.d(TAG, "Changing adapter");
        countryAdapter = new CountryAvailableAdapter(getActivity(),matchesNames, matchesStatus);
        // Attach the adapter to the recyclerview to populate items
        recyclerView.setAdapter(countryAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return false;
    }

    /**
     * A fresh adapter over the shared lists, so later scrapes show up after notifyDataSetChanged.
     */
    private void setUpOriginalAdapter(){
        Log.d(TAG, "Changing to original adapter");
        countryAdapter = new CountryAvailableAdapter(getActivity(),countryNames, countryStatus);
        // Attach the adapter to the recyclerview to populate items
        recyclerView.setAdapter(countryAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }
}
