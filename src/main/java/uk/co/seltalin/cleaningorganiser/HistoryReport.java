/*
 * Reads the history table joined to the tasks table and lists each completion as a short local
 * date followed by the task's summary, newest first. Every row is copied into a string list in
 * onCreate, and the cursor and database are closed before the list is shown, so the screen does
 * not follow later changes while it is open.
 */
package uk.co.seltalin.cleaningorganiser;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import database.HistoryTable;
import database.TaskDatabaseHelper;
import database.TaskTable;

/**
 * Lists every completion in the history table with the task it belongs to, newest first.
 */
public class HistoryReport extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_report);

        TaskDatabaseHelper dbHelper = new TaskDatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // completed holds milliseconds as text, so it is ordered as a number.
        String rawQuery = "SELECT " + HistoryTable.TABLE_NAME + "." + HistoryTable.COLUMN_COMPLETED + ", "
                + TaskTable.TABLE_NAME + "." + TaskTable.COLUMN_SUMMARY
                + " FROM " + HistoryTable.TABLE_NAME
                + " JOIN " + TaskTable.TABLE_NAME
                + " ON " + HistoryTable.TABLE_NAME + "." + HistoryTable.COLUMN_TASKID
                + "=" + TaskTable.TABLE_NAME + "." + TaskTable.COLUMN_ID
                + " ORDER BY CAST(" + HistoryTable.TABLE_NAME + "." + HistoryTable.COLUMN_COMPLETED + " AS INTEGER) DESC";
        // The inner join drops history rows whose task id matches no task; without the cast, text
        // order would put "9000" before "10000" in descending order.
        Cursor cursor = db.rawQuery(rawQuery, null);

        // getDateFormat gives the user's short date format, so two completions on one day show the
        // same date and no time.
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(getApplicationContext());
        List<String> historyList = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // Column 0 is completed and column 1 the summary, in the SELECT's order.
            Date date = new Date(Long.parseLong(cursor.getString(0)));
            historyList.add(dateFormat.format(date) + "  " + cursor.getString(1));
        }
        // Everything the list needs is already in historyList, so both can be closed here.
        cursor.close();
        dbHelper.close();

        ListView historyView = (ListView) findViewById(R.id.history_list);
        historyView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, historyList));
    }
}
