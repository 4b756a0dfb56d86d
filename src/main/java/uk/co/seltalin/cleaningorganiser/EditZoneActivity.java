/*
 * Lists every zone's summary and description from the provider's zones URI and lets the user
 * rewrite a description in a dialog. onCreate binds the cursor from loadZones to the list. A tap
 * passes the row's _id and its two texts to showEditDialog, whose OK button writes the description
 * back through the provider and swaps in a fresh cursor from loadZones. The adapter always owns
 * whichever cursor is current, and onDestroy closes the last one.
 */
package uk.co.seltalin.cleaningorganiser;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.seltalin.cleaningorganiser.contentprovider.MyTaskContentProvider;

/**
 * Lists the zones with their summaries and descriptions; a tap edits the description in a dialog.
 * The summary is the zone's key (tasks and the action bar's zone list name it), so it is only shown.
 */
public class EditZoneActivity extends AppCompatActivity {

    /**
     * Holds the open zones cursor; every replacement goes through changeCursor, which closes the
     * previous cursor.
     */
    public SimpleCursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_zones);

        String[] from = new String[]{"summary", "description"};
        int[] to = new int[]{android.R.id.text1, android.R.id.text2};
        // Flag 0 registers no content observer, so the list changes only when a new cursor is
        // swapped in.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, loadZones(), from, to, 0);

        ListView zoneList = (ListView) findViewById(R.id.zone_list);
        zoneList.setAdapter(adapter);
        zoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a cursor adapter the item is the cursor moved to this row, and id is that
                // row's _id.
                Cursor zone = (Cursor) parent.getItemAtPosition(position);
                showEditDialog(id, zone.getString(zone.getColumnIndexOrThrow("summary")),
                        zone.getString(zone.getColumnIndexOrThrow("description")));
            }
        });
    }

    /**
     * A CursorAdapter takes each row's id from the _id column, so it must be in the projection;
     * rows come ordered by zone_id.
     */
    public final Cursor loadZones() {
        String[] projection = {"_id", "summary", "description"};
        return getContentResolver().query(MyTaskContentProvider.ZONES_URI, projection, null, null, "zone_id");
    }

    public final void showEditDialog(final long id, String summary, String description) {
        // The view is built fresh for each tap, so an earlier unsaved edit never carries over.
        final View editView = getLayoutInflater().inflate(R.layout.zone_edit, null);
        final TextView summaryText = (TextView) editView.findViewById(R.id.zone_edit_summary);
        final EditText descriptionText = (EditText) editView.findViewById(R.id.zone_edit_description);
        summaryText.setText(summary);
        descriptionText.setText(description);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.edit_zone);
        builder.setView(editView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ContentValues values = new ContentValues();
                values.put("description", descriptionText.getText().toString());
                // The row is addressed as ZONES_URI followed by "/3" for id 3, which the provider
                // turns into "_id = ?" with "3"; only description is in the values, so the summary
                // stays as it was.
                getContentResolver().update(Uri.parse(MyTaskContentProvider.ZONES_URI + "/" + id), values, null, null);
                // A cursor's contents are fixed once read, so the edit shows only after a new
                // query; changeCursor closes the old cursor.
                adapter.changeCursor(loadZones());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onDestroy() {
        // Closes the cursor the adapter still holds.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
