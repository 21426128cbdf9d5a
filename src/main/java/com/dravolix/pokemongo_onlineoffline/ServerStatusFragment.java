/*
 * Shows a searchable list of game servers scraped from a status web page. When the view is
 * created, and on each swipe-to-refresh, readWebpage fetches and parses the page on a background
 * thread. It then replaces the contents of servers on the main thread and hides the loading views.
 * The menu's SearchView filters by server name by swapping in an adapter over a new list of
 * matches. Collapsing the search or destroying the menu swaps back to an adapter over servers.
 */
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

import com.dravolix.pokemongo_onlineoffline.model.Server;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ServerStatusFragment extends Fragment implements SearchView.OnQueryTextListener{

    /**
     * Key under which newInstance stores the page number in the arguments bundle.
     */
    public static final String ARG_PAGE = "ARG_PAGE";

    private static final String TAG = "ServerStatusFragment";

    RecyclerView recyclerView;

    /**
     * Replaced on every search change, so at any moment it wraps either servers or a filtered
     * list. A read that ends while a filter is shown refreshes servers, but the filtered rows stay
     * until the query changes or clears.
     */
    ServerStatusAdapter serverStatusAdapter;

    /**
     * This list is shared with the original adapter, and is cleared and refilled in place on the
     * main thread when a read ends.
     */
    List<Server> servers = new ArrayList<Server>();

    View loadingLayout;

    SwipeRefreshLayout swipeRefresh;

    /**
     * Fetched once when the view is created and again on every swipe refresh.
     */
    private static final String URL = "http://www.mmoserverstatus.com/pokemon_go";

    public static ServerStatusFragment newInstance(int page){
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        ServerStatusFragment fragment = new ServerStatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, layout_* attributes on the layout's root are not resolved against
        // the container.
        return inflater.inflate(R.layout.fragment_server_status, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize widget views
        recyclerView = view.findViewById(R.id.recycleview);
        loadingLayout = view.findViewById(R.id.loading_layout);
        swipeRefresh = view.findViewById(R.id.swipe);

        // Create the adapter
        serverStatusAdapter = new ServerStatusAdapter(getActivity(),servers);
        // Attach the adapter to the recyclerview to populate items
        recyclerView.setAdapter(serverStatusAdapter);
        // Gives the list a vertical, single-column layout.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Each pull starts another thread, so reads can overlap. Each one clears and refills
        // servers, and the last to finish wins.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ServerStatusFragment.this.readWebpage(URL);
            }
        });

        // Parse page in background
        readWebpage(URL);
    }

    /**
     * Runs the scrape on a new thread, since network access is not allowed on the main thread.
     * The servers are read into a list of the thread's own, which then replaces the contents of
     * servers on the main thread, so a failed load leaves it empty or partly filled.
     */
    private void readWebpage(final String url) {
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                final List<Server> read = new ArrayList<Server>();
                try {

                    // Blocking GET with a 20-second timeout, sent with a desktop browser user
                    // agent. Any network or HTTP failure throws into the catch below.
                    Document doc = Jsoup.connect(url)
                            .userAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.75 Safari/537.36")
                            .timeout(20 * 1000)
                            .get();

                    // Get elements page
                    Elements counter = doc.getElementsByClass("counter"); //Get ul for each country

                    // Headers are paired with the "counter" lists by index j. If the page has
                    // fewer "s-header" elements than lists, get(j) throws and the loop ends with
                    // the servers read so far.
                    Element header;
                    Elements lis;
                    // For each country
                    for (int j = 0; j < counter.size(); j++){
                        header = doc.getElementsByClass("s-header").get(j);
                        // Each li in the j-th list becomes one Server.
                        lis = counter.get(j).getElementsByTag("li");

                        Log.d(TAG, header.getElementsByTag("a").text());

                        // Get list of servers
                        for (int i = 0; i < lis.size(); i++) {

                            Server server = new Server();
                            // Getting availability
                            String availability = header.getElementsByTag("a").text();
                            // Every server under the same header gets the header link's text,
                            // upper-cased, as its availability.
                            server.setAvailability(availability.toUpperCase());

                            // Getting status
                            Element tagI = lis.get(i).getElementsByTag("i").get(0);
                            // The icon's class attribute carries the colour that encodes the
                            // server's state.
                            String classname = tagI.attr("class");

                            // Checked with contains, so "green" anywhere in the class string means
                            // online. A class with neither colour leaves the status fields unset.
                            if (classname.contains("green")) {
                                server.setStatusInfo("ONLINE");
                                server.setIsOnline(true);
                            } else if (classname.contains("red")) {
                                // For an offline server, the icon's own text is put in front, as
                                // in "<icon text> OFFLINE".
                                server.setStatusInfo(tagI.text() + " OFFLINE");
                                server.setIsOnline(false);
                            }

                            // Getting name
                            tagI.remove(); //been extracted, dont need anymore
                            // Read only after the icon element was removed from the li, so the
                            // icon's text is kept out of the name.
                            server.setName(lis.get(i).text());
                            Log.d(TAG, "Name: " + lis.get(i).text());

                            read.add(server);

                        }
                    }



                    Log.d(TAG, doc.title());

                } catch (Exception e) {
                    // Any failure, including a missing element, is only printed. The main-thread
                    // update still runs with whatever was read.
                    e.printStackTrace();
                }

                // The fragment may have been detached while loading
                Activity activity = getActivity();
                // getActivity() returns null once the fragment is detached, and then there is no
                // UI to update.
                if (activity == null) {
                    return;
                }

                // The list is swapped on the main thread because the adapter reads servers during
                // layout, and views may only be changed there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing data
                        servers.clear();
                        servers.addAll(read);
                        // Notifies whichever adapter is current, which may be a filtered one.
                        serverStatusAdapter.notifyDataSetChanged(); // Or just invalidate the list
                        // Stops the pull-to-refresh spinner, which also covers the first load
                        // started from onViewCreated.
                        swipeRefresh.setRefreshing(false);
                        loadingLayout.setVisibility(View.GONE); // Hiding
                        Log.d(TAG, "TotalCountries: " + serverStatusAdapter.getItemCount());
                    }
                });
            }
        });

        thread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        // Returning true from both callbacks lets the search view expand and collapse.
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


    @Override
    public void onDestroyOptionsMenu() {
        Log.e(TAG, "onDestroyOptionsMenu");
        // Restores the full list when the menu goes away, so no filtered adapter outlives the
        // search.
        setUpOriginalAdapter();
        super.onDestroyOptionsMenu();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "onQueryTextSubmit");

        // The filter already runs per keystroke in onQueryTextChange, so submit adds nothing.
        // False lets the SearchView do its default.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text, also set when the search collapses, shows the original adapter over the
        // shared list, so that later reads show up.
        if (newText.isEmpty()) {
            setUpOriginalAdapter();
            return false;
        }

        // Holds the same Server objects as servers, not copies. For example, "eur" matches a name
        // "Europe West" because both sides are lower-cased.
        List<Server> matches = new ArrayList<Server>();

        for (int i = 0; i < servers.size(); i++) {

            // Case-insensitive substring match. A null name throws.
            if (servers.get(i).getName().toLowerCase().contains(newText.toLowerCase())){
                Log.d(TAG, servers.get(i).getName() + " match!");
                matches.add(servers.get(i));
            }
        }

        Log.d(TAG, "Changing adapter");
        // A fresh adapter is built per keystroke over the match list. servers itself is never
        // filtered in place.
        serverStatusAdapter = new ServerStatusAdapter(getActivity(), matches);
        // Attach the adapter to the recyclerview to populate items
        recyclerView.setAdapter(serverStatusAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return false;
    }

    /**
     * Builds a new adapter over the shared servers list, so a later read's clear-and-refill is
     * reflected through notifyDataSetChanged.
     */
    private void setUpOriginalAdapter() {
        Log.d(TAG, "Changing to original adapter");
        serverStatusAdapter = new ServerStatusAdapter(getActivity(), servers);
        recyclerView.setAdapter(serverStatusAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }
}
