/*
 * Shows a list of tasks from the task content provider, filtered by one of three modes taken from
 * the fragment arguments: a single room, a text search, or a zone that hides recently completed
 * tasks. onActivityCreated starts loader 0 and installs a TaskCursorAdapter. onCreateLoader builds
 * the selection and sort order, and onLoadFinished and onLoaderReset swap cursors into the
 * adapter. A tap opens the detail screen for the row's task, and a long press marks the task
 * completed through TaskManager. Each row shows the summary, the completion date or an uncompleted
 * label, and a circle tinted with the room's colour.
 */
package app.rooms;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;

import uk.co.seltalin.cleaningorganiser.R;
import uk.co.seltalin.cleaningorganiser.TaskDetailActivity;
import uk.co.seltalin.cleaningorganiser.contentprovider.MyTaskContentProvider;

public class TaskListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onActivityCreated; both loader callbacks swap cursors into it, so it must exist
     * before the first load finishes.
     */
    public SimpleCursorAdapter adapter;
    public String sortOrder;
    public Activity hostActivity;
    /**
     * Kept between loader creations: an unrecognised sortOrder hits the default branch and leaves
     * the previous value, which is null on first use, so the provider's own order applies.
     */
    public String sortClause;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor, so swapCursor is used instead of changeCursor to avoid
        // closing a cursor the loader still manages.
        adapter.swapCursor(data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hostActivity = getActivity();

        // Columns and view ids pair by index (summary to label, last_completed to completed);
        // TaskCursorAdapter.bindView fills these same views itself.
        String[] from = new String[]{"summary", "last_completed"};

        // No args bundle is passed; onCreateLoader reads its filters from the fragment arguments
        // instead.
        getLoaderManager().initLoader(0, null, this);

        int[] to = new int[]{R.id.label, R.id.completed};

        adapter = new TaskCursorAdapter(getActivity(), R.layout.task_row, null, from, to);
        setListAdapter(adapter);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // The row id is the task's _id, because the loader projection includes _id, so the
                // URI names that single task.
                Uri uri = Uri.parse(MyTaskContentProvider.TASKS_URI + "/" + id);
                // Re-read here because the listener runs long after setup, when the fragment may
                // be attached to a new activity.
                hostActivity = getActivity();
                new TaskManager().markCompleted(uri, hostActivity);
                // Returning true consumes the long press, so onListItemClick is not also triggered
                // for the same touch.
                return true;
            }

        });

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String zone = getArguments().getString("zone");
        String query = getArguments().getString("query");
        String filterRoom = getArguments().getString("filterRoom");
        String listType = getArguments().getString("listType");

        // showCompleted comes from the default preferences, while sortOrder comes from the named
        // preferences file with "comp_old" as its default.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("com.example.cleaningorganiser", Context.MODE_PRIVATE);
        boolean showCompleted = prefs.getBoolean("showCompleted", false);
        sortOrder = sharedPrefs.getString("sortOrder", "comp_old");

        String whereClause;
        // Starts with a single slot; the room and zone branches fill it, and the search branch
        // replaces the array.
        String[] selectionArgs = new String[1];
        selectionArgs[0] = "";
        // The room filter wins over search and zone. For a room named Kitchen with id 3, the query
        // becomes "room= ?" bound to "3".
        if(filterRoom != null && !filterRoom.isEmpty()) {

            //filter by room
            RoomRepository rp = new RoomRepository();
            Long roomId = rp.getRoomId(filterRoom, getActivity());
            selectionArgs[0] = String.valueOf(roomId);
            whereClause = "room" + "= ?";

        } else if(zone == null && query != null) {
            //used to do search where zone is null
            selectionArgs[0] = "%" + query + "%";
            //one argument for each placeholder
            selectionArgs = new String[]{selectionArgs[0], selectionArgs[0], selectionArgs[0]};

            whereClause = "description" + " like ? OR " + "summary" + " like ? OR " + "room" + " like ?";
        } else {
            // The time cutoffs below are concatenated as literal numbers instead of bound as
            // arguments, so selectionArgs keeps exactly one slot for the zone.
            whereClause = "zone" + " = ?";

            // Unless completed tasks are shown, tasks done since the cutoff are hidden: weekly
            // from the week start on, daily from midnight on, other zones within three weeks. A never
            // completed task has last_completed 0 and always passes. Both the stored English name
            // and the localised string are matched.
            if (!showCompleted && (zone.equals("Weekly") || zone.equals(getString(R.string.weekly)))) {
                Context context = getActivity();
                TaskManager zm = new TaskManager();
                Long cutoff = zm.getWeekStartMillis(context);
                whereClause += " AND " + "last_completed" + " < " + String.valueOf(cutoff);
            }

            if (!showCompleted && (zone.equals("Daily") || zone.equals(getString(R.string.daily)))) {
                Context context = getActivity();
                TaskManager zm = new TaskManager();
                //calculate midnight
                long cutoff = zm.getLastMidnightMillis();
                whereClause += " AND " + "last_completed" + " < " + String.valueOf(cutoff);
            }

            // Three weeks is 21 × 86,400,000 = 1,814,400,000 ms. Here the comparison is <=, so a
            // task completed exactly at the cutoff still shows.
            if (!showCompleted && !zone.equals("Weekly") && !zone.equals("Daily") && !zone.equals(getString(R.string.weekly)) && !zone.equals(getString(R.string.daily))) {
                long cutoff = Calendar.getInstance().getTimeInMillis() - TaskManager.THREE_WEEKS_MILLIS;
                whereClause += " AND " + "last_completed" + " <= " + String.valueOf(cutoff);
            }

            // "All" drops both the clause and the arguments, discarding any cutoff appended above,
            // so every task is listed.
            if (zone.equals("All") || zone.equals(getString(R.string.all))) {

                whereClause = null;
                selectionArgs = null;

            } else {
                selectionArgs[0] = zone;
            }
        }
        switch (sortOrder) {
            case "comp_old":
                sortClause = "last_completed";
                break;
            case "comp_new":
                sortClause = "last_completed" + " DESC";
                break;
            case "name_asc":
                sortClause = "summary";
                break;
            case "name_desc":
                sortClause = "summary" + " DESC";
                break;
            case "room":
                sortClause = "room";
                break;
            default:
                break;

        }
        // _id must be in the projection, since CursorAdapter requires that column and the click
        // handlers use it as the row id.
        String[] projection = new String[]{"_id", "summary", "last_completed", "room"};
        return new CursorLoader(getActivity(), MyTaskContentProvider.TASKS_URI, projection, whereClause, selectionArgs, sortClause);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The default ListFragment view is inserted at the index the layout's own list occupies,
        // which shifts that list one place later inside task_list.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.task_list, container, false);
        ListView lv = (ListView) vg.findViewById(android.R.id.list);
        int index = vg.indexOfChild(lv);
        vg.addView(v, index);
        return vg;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(getActivity(), TaskDetailActivity.class);
        //pass uri to detail activity
        Uri todoUri = Uri.parse(MyTaskContentProvider.TASKS_URI + "/" + id);
        // The detail activity reads the task URI back under this exact extra key.
        i.putExtra("vnd.android.cursor.item/task", todoUri);
        startActivity(i);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Binds each row by hand instead of relying on the from/to mapping, so it can format dates and
     * tint the room circle.
     */
    public class TaskCursorAdapter extends SimpleCursorAdapter {

        public TaskCursorAdapter(Context context, int layout, Cursor c,
                                 String[] from, int[] to) {
            // Flags 0 turns off auto-requery and content observers; fresh cursors come only from
            // the loader.
            super(context, layout, c, from, to, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            TextView summaryView = view.findViewById(R.id.label);
            summaryView.setText(summary);
            String completed = getString(R.string.uncompleted);
            Long dt = cursor.getLong(cursor.getColumnIndexOrThrow("last_completed"));
            // A value of 0 marks a never-completed or undone task, and 1 is also excluded, so both
            // keep the uncompleted label; larger values are formatted with the user's locale date
            // format.
            if (dt > 1) {
                java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
                completed = dateFormat.format(dt);
            }

            TextView completedView = view.findViewById(R.id.completed);
            completedView.setText(completed);

            String room = cursor.getString(cursor.getColumnIndexOrThrow("room"));
            RoomRepository roomPersistence = new RoomRepository();
            // Returns the room's details for the stored room value: index 0 holds the name and
            // index 1 holds the colour as a decimal integer string.
            String[] details = roomPersistence.getRoomDetails(room, context);
            String name = details[0];
            String colour = details[1];

            // The row background must be a GradientDrawable. The colour string is parsed as a
            // signed int, so "-65536" gives opaque red (0xFFFF0000).
            ImageView circleView = view.findViewById(R.id.room_circle);
            ((GradientDrawable) circleView.getBackground()).setColor(Integer.parseInt(colour));
        }
    }
}
