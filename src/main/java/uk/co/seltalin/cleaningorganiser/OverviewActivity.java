/*
 * Builds the home screen's cleaning-progress summary: the current zone's name and description,
 * plus weekly, zone and, if enabled, daily counts with percentages and progress bars, all taken
 * from TaskManager in refreshStats. onCreate picks the layout from the "showdaily" preference,
 * runs first-launch setup (offering to load example data on a worker thread, then restarting the
 * screen), records the run count and the changelog version seen in private settings, then
 * refreshes the stats and starts billing and the daily alarm. onResume repeats the layout choice
 * and the refresh, so a preference change shows on return. Menu items and the three view methods
 * open other screens, the view methods passing a zone extra to MainListActivity.
 */
package uk.co.seltalin.cleaningorganiser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import analytics.AnalyticsTracker;

import java.util.Date;


import startup.AppInitializer;

import app.rooms.TaskManager;

import database.BackupManager;

public class OverviewActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * One editor is reused across onCreate, so values put through it stay pending until the next
     * apply or commit; the first-run date put at the first launch is written by a later apply.
     */
    public SharedPreferences.Editor editor;
    public w5.f_2 backgroundTask;
    public final String defaultData = "default";
    /**
     * Compared with the stored "changelogVersionViewed"; raising it lets the changelog dialog show
     * once more.
     */
    public int changelogVersion  = 29;
    public String zone;
    /**
     * Both this field and the next refer to this activity, so anonymous listeners and the loader
     * thread can reach it where plain this would mean the listener.
     */
    public final Context context = this;
    public final Activity activity = this;
    /**
     * Percentages set by refreshStats, from 0 to 100, rounded down by integer division.
     */
    public int dailyPercent = 0;
    public int weeklyPercent = 0;
    public int zonePercent = 0;
    public AnalyticsTracker analyticsTracker;

    /**
     * Refreshed from the "showdaily" preference; it picks the layout and decides whether
     * refreshStats looks up the daily views, so the two always agree.
     */
    public boolean showDaily = true;
    /**
     * The changelog dialog is offered only when this is true.
     */
    public boolean showChangelog = false;


    /**
     * The positive button hands off to TaskManager to buy ad removal; the negative button only
     * closes the dialog.
     */
    public final void showChangelogDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Add the buttons
        builder.setTitle(getString(R.string.new_version));
        builder.setMessage(getString(R.string.changelog_text));
        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User chose to upgrade
                dialog.dismiss();
                TaskManager tedTaskManager = new TaskManager();
                tedTaskManager.purchaseRemoveAds(context);

            }
        });
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }


    public final void refreshStats() {
        TaskManager taskManager = new TaskManager();
        // Kept in the field so viewZoneTasks can open the same zone the screen shows.
        zone = taskManager.getCurrentZoneSummary(this);

        TextView weekNoField = (TextView) findViewById(R.id.weeks_zone);
        weekNoField.setText(getString(R.string.this_weeks_zone) + " " + zone);

        // In each count array, index 1 is the number shown first in the text and index 0 is the
        // total it is out of.
        int[] weekCount = taskManager.getWeeklyCounts(context);
        int[] threeWeekCount = taskManager.getThreeWeekCounts(context, zone);
        String weekDesc = taskManager.getZoneDescription(activity, zone);

        TextView weeklyInfo = (TextView) findViewById(R.id.weekly_tasks_info);
        TextView weeksInfo = (TextView) findViewById(R.id.zone_tasks_info);
        TextView weekDescription = (TextView) findViewById(R.id.zone_description);

        String weekText;
        String threeWeeksText;

        // The singular string is used only for exactly one; zero and two or more take the plural.
        if(weekCount[1]==1){
            weekText = String.valueOf(weekCount[1]) + getString(R.string.task_out_of) + String.valueOf(weekCount[0]) + getString(R.string.completed_string);
        }else{
            weekText = String.valueOf(weekCount[1]) + getString(R.string.tasks_out_of) + String.valueOf(weekCount[0]) + getString(R.string.completed_string);
        }
        if(threeWeekCount[1]==1){
            threeWeeksText = String.valueOf(threeWeekCount[1]) + getString(R.string.task_out_of) + String.valueOf(threeWeekCount[0]) + getString(R.string.completed_string);
        }else{
            threeWeeksText = String.valueOf(threeWeekCount[1]) + getString(R.string.tasks_out_of) + String.valueOf(threeWeekCount[0]) + getString(R.string.completed_string);
        }

        weeklyInfo.setText(weekText);
        weeksInfo.setText(threeWeeksText);
        weekDescription.setText(weekDesc);

        TextView weeklyPercentText = (TextView) findViewById(R.id.weeklyPercent);
        TextView zonePercentText = (TextView) findViewById(R.id.zonePercent);

        // A total of zero gives 0% instead of dividing by zero; otherwise, for example, 3 of 7
        // gives 300 / 7 = 42.
        if(weekCount[0]!=0){
            this.weeklyPercent = 100 * weekCount[1] / weekCount[0] ;
        }else{
            this.weeklyPercent = 0;
        }


        if(threeWeekCount[0]!=0){
            this.zonePercent = 100 * threeWeekCount[1] / threeWeekCount[0] ;
        }else{
            this.zonePercent = 0;
        }
        String threeWeekPer = zonePercent+"%";
        String weekPer = weeklyPercent+"%";

        weeklyPercentText.setText(weekPer);
        zonePercentText.setText(threeWeekPer);


        ProgressBar weeklyProgressBar = (ProgressBar) findViewById(R.id.weeklyProgressBar);
        weeklyProgressBar.setProgress(weeklyPercent);
        ProgressBar zoneProgressBar = (ProgressBar) findViewById(R.id.zoneProgressBar);
        zoneProgressBar.setProgress(zonePercent);

        // Runs only with the daily layout, so daily counts are neither fetched nor shown
        // otherwise.
        if(showDaily) {
            TextView dailyInfo = (TextView) findViewById(R.id.daily_tasks_info);
            int[] dailyCount = taskManager.getDailyCounts(context);
            String dailyText;

            if (dailyCount[1] == 1) {
                dailyText = String.valueOf(dailyCount[1]) + getString(R.string.task_out_of) + String.valueOf(dailyCount[0]) + getString(R.string.completed_string);
            } else {
                dailyText = String.valueOf(dailyCount[1]) + getString(R.string.tasks_out_of) + String.valueOf(dailyCount[0]) + getString(R.string.completed_string);
            }

            dailyInfo.setText(dailyText);
            TextView dailyPercentText = (TextView) findViewById(R.id.dailyPercent);

            if(dailyCount[0]!=0){
                this.dailyPercent = 100 * dailyCount[1] / dailyCount[0] ;
            }else{
                this.dailyPercent = 0;
            }
            dailyPercentText.setText(dailyPercent + "%");
            ProgressBar dailyProgressBar = (ProgressBar) findViewById(R.id.dailyProgressBar);
            dailyProgressBar.setProgress(dailyPercent);

        }


    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "showdaily" option lives in the default preferences, while run-tracking flags live
        // in the named private settings below.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        final SharedPreferences settings = getSharedPreferences("uk.co.seltalin.cleaningorganiser", Context.MODE_PRIVATE);

        showDaily = prefs.getBoolean("showdaily", true);

        // The layout must be set before refreshStats, because it finds its views in it.
        if(!showDaily){
            setContentView(R.layout.overview);
        }else{
            setContentView(R.layout.overview_with_daily);
        }

        AppInitializer.initialize(this);
        analyticsTracker = AnalyticsTracker.getInstance();
        analyticsTracker.setEnabled(true);

        // Defaults to true, so a missing key means this is the first launch.
        boolean firstTime = settings.getBoolean("firstTime", true);
        editor = settings.edit();
        if (firstTime) {
            editor.putBoolean("firstTime", false);
            // Setting firstTimeListShown makes MainListActivity show its list help toast once, on
            // its first opening, after which it clears the flag.
            editor.putBoolean("firstTimeListShown", true);
            editor.apply();
            editor.putLong("dateOfFirstRun", new Date().getTime());
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.load_example_data));
            // Add the buttons
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    //Load default data
                    final ProgressDialog progress = ProgressDialog.show(activity, getString(R.string.please_wait),getString(R.string.loading_tasks), false);
                    // The example data is loaded off the UI thread while the progress dialog is
                    // showing.
                    Thread nt = new Thread(new Runnable(){
                        public void run () {
                            BackupManager backupManager =  new BackupManager();
                            backupManager.populateFromFile(defaultData, context);

                            progress.dismiss();
                            // Finishing and restarting with the same intent runs onCreate again so
                            // the stats show the loaded data; firstTime is already false, so the
                            // prompt does not return.
                            finish();
                            startActivity(getIntent());
                        }
                    });
                    nt.start();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();

            dialog.show();

        }

        //Add the date of first run if it isn't there already
        Long dateOfFirstRun = settings.getLong("dateOfFirstRun", 0);

        //If date of first run hasn't been set then set it
        if(dateOfFirstRun == 0){
            // On the first launch, the earlier put has not been applied yet, so the stored value
            // reads 0 and a fresh time is written here; installs that never stored the key get one
            // too.
            editor.putLong("dateOfFirstRun", new Date().getTime());
            editor.apply();
        }

        //Increment the times run data
        Integer timesRun = settings.getInt("timesRun", 0);
        // For example, a stored 9 becomes 10 for this launch.
        timesRun++;
        editor.putInt("timesRun", timesRun);
        editor.apply();

        //If the times run number divides by 10 then output information
        if(timesRun % 10 == 0){
            // Reached on the 10th, 20th and every later tenth launch.
            StringBuilder sb = new StringBuilder();
            sb.append("Sending analytics data because times run is: ").append(timesRun);

        }

        int versionInSettings = settings.getInt("changelogVersionViewed", 0);

        if(versionInSettings<changelogVersion && showChangelog){
            // The version is stored with a synchronous commit before the dialog opens, so it will
            // not show again until changelogVersion is raised.
            editor.putInt("changelogVersionViewed",changelogVersion);
            editor.commit();
            //Show Changelog
            showChangelogDialog();

        }

        refreshStats();

        TaskManager taskManager = new TaskManager();

        // Billing and the daily alarm are set up on every creation, after the stats are drawn.
        taskManager.initBilling(context);

        taskManager.scheduleDailyAlarm(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        getMenuInflater().inflate(R.menu.search_icon, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposed only if it was set; the field is cleared either way.
        if(backgroundTask != null){
            backgroundTask.dispose();
        }
        backgroundTask = null;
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
            case R.id.action_search:
                this.onSearchRequested();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read because the option may have changed in settings; setContentView replaces every
        // view, so refreshStats must run afterwards to fill the new ones.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        showDaily = prefs.getBoolean("showdaily", true);

        if(!showDaily){
            setContentView(R.layout.overview);
        }else{
            setContentView(R.layout.overview_with_daily);
        }

        refreshStats();
    }
    /** Opens the list of daily tasks */
    public void viewDailyTasks(View view) {
        Intent intent = new Intent(this, MainListActivity.class);
        // The English keyword is passed; MainListActivity maps "Daily" and "Weekly" to their
        // translated titles and spinner entries.
        intent.putExtra("uk.co.seltalin.cleaningorganiser.ZONE", "Daily");
        startActivity(intent);

    }
    /** Opens the list of weekly tasks */
    public void viewWeeklyTasks(View view) {
        Intent intent = new Intent(this, MainListActivity.class);
        intent.putExtra("uk.co.seltalin.cleaningorganiser.ZONE", "Weekly");
        startActivity(intent);

    }

    /** Opens the list of tasks for the current zone */
    public void viewZoneTasks(View view) {
        Intent intent = new Intent(this, MainListActivity.class);
        // Uses the zone from the last refreshStats; for a zone other than Daily, Weekly or All,
        // MainListActivity looks up its title by summary.
        intent.putExtra("uk.co.seltalin.cleaningorganiser.ZONE", this.zone);
        startActivity(intent);

    }
}
