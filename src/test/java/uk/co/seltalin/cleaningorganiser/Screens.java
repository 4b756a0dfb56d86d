package uk.co.seltalin.cleaningorganiser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.rooms.TaskManager;
import database.BackupManager;
import uk.co.seltalin.cleaningorganiser.contentprovider.MyTaskContentProvider;

/** Shared steps of the screen tests. */
final class Screens {

    /** As after the first run's "load example data": zones, example tasks and rooms, Zone 1 current. */
    static void exampleDataLoaded(Context context) {
        // Clearing firstTime keeps the overview from offering example data.
        context.getSharedPreferences("uk.co.seltalin.cleaningorganiser", 0).edit().putBoolean("firstTime", false).commit();
        new TaskManager().getCurrentZoneSummary(context);
        // "default" is passed where other callers pass a backup file name such as "old.json".
        new BackupManager().populateFromFile("default", context);
    }

    static void idle() {
        // This runs every main-looper task that is already due, including ones posted while
        // running.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Uri taskUri(Context context, String summary) {
        Cursor c = context.getContentResolver().query(MyTaskContentProvider.TASKS_URI, new String[]{"_id"}, "summary = ?", new String[]{summary}, null);
        // The summary must match a task; the first row returned is used. With no match, getLong
        // throws.
        c.moveToFirst();
        // The Uri is the tasks Uri plus "/" and the id, so id 5 gives TASKS_URI/5.
        Uri uri = Uri.parse(MyTaskContentProvider.TASKS_URI + "/" + c.getLong(0));
        c.close();
        return uri;
    }

    static void completedAt(Context context, String summary, String lastCompleted) {
        ContentValues values = new ContentValues();
        values.put("last_completed", lastCompleted);
        // The update is addressed by the task's item Uri, so no selection is needed.
        context.getContentResolver().update(taskUri(context, summary), values, null, null);
    }

    static String column(Context context, Uri uri, String column) {
        Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        // null means the Uri matched no row.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /** The texts shown in the view tree, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Only TextViews that are shown, with every ancestor visible, and that have text are
        // collected. The walk is depth first, parent before children.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static File png(Activity activity, String name) throws Exception {
        View v = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The path is relative to the working directory, and target/ must already exist, since
        // FileOutputStream won't create it.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream o = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return file;
    }
}
