package uk.co.seltalin.cleaningorganiser;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.rooms.RoomFilterDialog;
import app.rooms.TaskManager;
import app.rooms.TaskListFragment;

import uk.co.seltalin.cleaningorganiser.contentprovider.MyTaskContentProvider;

/**
 * Task list screen. What it shows depends on listType ("zone", "search" or "filtered") together
 * with zone, searchQuery and filterRoom. The list fragment is always rebuilt from these fields.
 */
public class MainListActivity extends android.support.v7.app.AppCompatActivity
        implements android.support.v7.app.ActionBar.OnNavigationListener,
        SortDialogFragment.SortOrderListener {
    public AdView headerAdView;
    public LinearLayout adFooter;
    public AdView adView;
    public String listType;
    public boolean skipInitialSelection = true;
    public String zone = null;
    public String searchQuery = null;
    public String filterRoom = null;
    public boolean adsRemoved  = false;

    /**
     * Rebuilds the list fragment from the current fields. replace() keeps a single list in
     * fragment_container, so each call discards the previous list.
     */
    public final void loadListFragment(){
        Bundle args = new Bundle();
        args.putString("zone", zone);
        args.putString("query", searchQuery);
        args.putString("filterRoom", filterRoom);
        args.putString("listType", listType);
        TaskListFragment taskListFragment = new TaskListFragment();
        taskListFragment.setArguments(args);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment_container, taskListFragment).commit();

    }

    /**
     * Reads "removeads" every time it runs. It is called from both onCreate and onResume, so a
     * change to that preference takes effect on return to this screen. When ads are removed, the
     * view is hidden, so it is still there if they come back.
     */
    public void setupAds(SharedPreferences prefs){
        adsRemoved = prefs.getBoolean("removeads",false);
        adView = (AdView)findViewById(R.id.adView);
        adFooter = (LinearLayout) findViewById(R.id.ad_footer);
        if(!adsRemoved){
            adView.setVisibility(View.VISIBLE);
            adView=(AdView)findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        else{
            adView.setVisibility(View.GONE);
        }
    }


    public final void logSearch(String query) {
        StringBuilder sb = new StringBuilder();
        sb.append("Search query:").append(query);
    }

    /**
     * Show a dialog fragment to let the user select a Room
     */
    public final void showRoomFilterDialog() {
        // Create an instance of RoomFilterDialog
        DialogFragment dialog = new RoomFilterDialog();
        dialog.show(getFragmentManager(),"roomFilter");
    }

    /**
     * Work out what to display as zone title
     */
    public final void resolveZoneTitle(){
        String zoneTitle = null;
        // listType must be set before this runs, because a switch on a null String throws
        // NullPointerException. Any other value leaves the title null. In the "zone" branch, zone
        // must also be non-null. Daily, Weekly and All match either the English keyword or the
        // translated string, and they always get the translated title. Other zones are looked up
        // in the provider.
        switch(listType){
            case "search":
                // No separator is added here. With the query "oven", the title is the
                // search_results_for text followed directly by "oven".
                zoneTitle = getString(R.string.search_results_for)+searchQuery;
                break;
            case "filtered":
                zoneTitle = filterRoom;
                break;
            case "zone":
                //"Description" isn't a zone title so change to match reality
                if(!zone.equals(getString(R.string.weekly))&&!zone.equals("Weekly")){
                    if(!zone.equals(getString(R.string.daily))&&!zone.equals("Daily")){
                        if(!zone.equals(getString(R.string.all))&&!zone.equals("All")) {
                            // For any other zone, the title is the description of the first row
                            // whose summary equals zone. If no row matches, the title stays null.
                            String[] MY_COLUMNS = {"description"};
                            String zoneSelection = "summary = ?";
                            String[] zoneSelectionArgs = {zone};
                            ContentResolver contentResolver = getContentResolver();
                            Cursor zoneTitles = contentResolver.query(MyTaskContentProvider.ZONES_URI, MY_COLUMNS, zoneSelection, zoneSelectionArgs, null);

                            if (zoneTitles != null && zoneTitles.moveToFirst()) {
                                int descColIndex = zoneTitles.getColumnIndexOrThrow("description");
                                zoneTitle = zoneTitles.getString(descColIndex);
                            }
                            // The cursor is closed whether or not a row was found.
                            if (zoneTitles != null) {
                                zoneTitles.close();
                            }
                        }
                    }
                }
                //Get around the localisation issues with Weekly and "Weekly" keyword for weekly zone
                if(zone.equals("Weekly")||zone.equals(getString(R.string.weekly))){
                    zoneTitle = getString(R.string.weekly);
                }
                //Get around the localisation issues with Daily and "Daily" keyword for daily zone
                if(zone.equals("Daily")||zone.equals(getString(R.string.daily))){
                    zoneTitle = getString(R.string.daily);
                }
                //Get around the localisation issues with All and "All" keyword for all tasks zone
                if(zone.equals("All")||zone.equals(getString(R.string.all))){
                    zoneTitle = getString(R.string.all);
                }
        }
        setZoneTitle(zoneTitle);
    }

    public final void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchQuery = query;
            listType = "search";
            logSearch(query);
        }
    }

    public final void showSortDialog() {
        // Create an instance of the dialog fragment and show it
        DialogFragment dialog = new SortDialogFragment();
        dialog.show(getFragmentManager(),"sortFilter");
    }

    /**
     * Set the title according to the input string
     */
    public final void setZoneTitle(String zoneTitle){
        StringBuilder sb = new StringBuilder();
        sb.append("Zone description: ").append(zoneTitle);
        TextView zoneNameField = (TextView) findViewById(R.id.zone_name);
        zoneNameField.setText(zoneTitle);

    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        if (skipInitialSelection) {
            // On Create has always triggered a selection event, which we don't respond to
            skipInitialSelection = false;
            return true;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Selected item ").append(position).append(" ").append(itemId);

            //Set the name of the zone
            listType = "zone";
            TaskListFragment taskListFragment = new TaskListFragment();
            Bundle args = new Bundle();
            // The adapter in onCreate is built from the same R.array.zones, so position picks the
            // entry the user saw. Translated Daily, All and Weekly are then turned back into the
            // English keywords. This keeps zone comparable with stored data and with the extras
            // sent by OverviewActivity.
            zone = getResources().getStringArray(R.array.zones)[position];
            //Get around English/Translation issue - map translated to English as that's what the database will have
            if(zone.equals(getString(R.string.daily))){
                zone="Daily";
            }
            if(zone.equals(getString(R.string.all))){
                zone="All";
            }
            if(zone.equals(getString(R.string.weekly))){
                zone="Weekly";
            }

            // A zone selection replaces any search and any room filter, so neither this list nor
            // one that loadListFragment builds later is room-filtered.
            searchQuery = null;
            filterRoom = null;
            args.putString("zone", zone);
            args.putString("query", searchQuery);
            args.putString("listType", listType);
            // resolveZoneTitle accepts the English keywords, so calling it after the mapping still
            // yields the translated title.
            resolveZoneTitle();
            taskListFragment.setArguments(args);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, taskListFragment);
            //avoid IllegalStateException: Can not perform this action after onSaveInstanceState
            transaction.commitAllowingStateLoss();
        }
        return true;
    }

    @Override
    public void onSortOrderChanged(DialogFragment dialog) {
        loadListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        SharedPreferences settings = getSharedPreferences("uk.co.seltalin.cleaningorganiser", Context.MODE_PRIVATE);


        //Set the zone or filter query
        zone = intent.getStringExtra("uk.co.seltalin.cleaningorganiser.ZONE");
        filterRoom = intent.getStringExtra("filterRoom");


        // Order sets precedence between the list sources. handleIntent may set "search", a zone
        // extra then overrides that with "zone", and a filterRoom extra overrides both. "Current"
        // is swapped for the current zone summary before the title is resolved.
        handleIntent(intent);

        //If zone is current then just use standard weekly list
        if(zone != null && !zone.isEmpty()){
            listType ="zone";
            if(zone.equals("Current")){
                TaskManager tm = new TaskManager();
                zone = tm.getCurrentZoneSummary(this);
            }
        }
        if (filterRoom != null && !filterRoom.isEmpty()){
            listType = "filtered";
            // zone takes the room name, so the initial selection and any new task started from
            // here use the room.
            zone = filterRoom;
            StringBuilder sb = new StringBuilder();
            sb.append("Filtered for room:").append(filterRoom);
        }
        resolveZoneTitle();
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Context actionBarContext = actionBar.getThemedContext();
        String[] zones  = MainListActivity.this.getResources().getStringArray(R.array.zones);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(actionBarContext,android.R.layout.simple_spinner_item, android.R.id.text1, zones);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        actionBar.setListNavigationCallbacks(adapter, this);
        //If we've loaded the list from a different source such as an overview button set the initial selected index appropriately.
        int initialIndex = -1;
        // initialIndex stays -1 when zone is not an entry of R.array.zones, for example a room
        // name or a custom zone summary. The English keywords match their translated entries.
        String shownZone = "Daily".equals(zone) ? getString(R.string.daily) : "Weekly".equals(zone)
                ? getString(R.string.weekly) : "All".equals(zone) ? getString(R.string.all) : zone;
        for (int i=0; i<zones.length; i++) {
            if (zones[i].equals(shownZone)) {
                initialIndex =  i;
                break;
            }
        }
        actionBar.setSelectedNavigationItem(initialIndex);

        loadListFragment();

        setupAds(getSharedPreferences("com.example.cleaningorganiser", 0));
        //Show the list help only once
        Boolean firstTime = settings.getBoolean("firstTimeListShown", false);

        StringBuilder sb = new StringBuilder();
        sb.append("First time is:").append(firstTime);

        // OverviewActivity sets "firstTimeListShown" to true on first run, and it is cleared here,
        // so the help toast shows only once.
        if(firstTime){
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstTimeListShown", false);
            editor.apply();
            Toast.makeText(this, getString(R.string.first_list_view_help), Toast.LENGTH_LONG).show();

        }


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sort_icon, menu);
        getMenuInflater().inflate(R.menu.search_icon, menu);
        getMenuInflater().inflate(R.menu.filter_icon, menu);
        getMenuInflater().inflate(R.menu.add_icon, menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Ad views are released before super.onDestroy().
        if (headerAdView != null) {
            headerAdView.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();

    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent. handleIntent then updates
        // the search fields from it, and the title and list are rebuilt from them.
        setIntent(intent);
        handleIntent(intent);
        resolveZoneTitle();
        loadListFragment();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.edit_rooms:
                startActivity(new Intent(this, EditRoomActivity.class));
                break;
            case R.id.edit_zones:
                startActivity(new Intent(this, EditZoneActivity.class));
                break;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.history:
                startActivity(new Intent(this, HistoryReport.class));
                break;
            case R.id.add_new_task:
                Intent taskDetail = new Intent(this, TaskDetailActivity.class);
                // The task screen receives the current zone, which may be an English keyword, a
                // zone summary or a room name.
                taskDetail.putExtra("uk.co.seltalin.cleaningorganiser.zone", zone);
                startActivity(taskDetail);
                break;
            case R.id.action_search:
                this.onSearchRequested();
                break;
            case R.id.action_sort:
                showSortDialog();
                break;
            case R.id.action_filter:
                showRoomFilterDialog();
                break;
            case android.R.id.home:
                android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        if (headerAdView != null) {
            headerAdView.pause();
        }
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences settings = getSharedPreferences("com.example.cleaningorganiser", 0);
        setupAds(settings);

        if (headerAdView != null) {
            headerAdView.resume();
        }
        if (adView != null) {
            adView.resume();
        }
    }

}
