/*
 * Maps content URIs onto the SQLite tables behind TaskDatabaseHelper. Each operation matches the
 * URI to a code, and tableFor turns the code into a table. For a single-row URI, withId and
 * withIdArg put "_id = ?" and the URI's last segment in front of the caller's selection. query
 * registers its cursor on the table's URI, and insert, update and delete notify that same URI, so
 * any cursor on a table hears a change to any row in it. One database helper, created in onCreate,
 * serves every call.
 */
package uk.co.seltalin.cleaningorganiser.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import database.HistoryTable;
import database.TaskDatabaseHelper;
import database.TaskTable;
import database.ZoneTable;

/**
 * Gives the task, zone and history tables as content URIs; "/#" addresses one row by _id.
 * Projections are passed on as given, so aggregates such as MAX(current) work. Every change
 * notifies the table's URI so open lists reload.
 */
public class MyTaskContentProvider extends ContentProvider {

  public static final String AUTHORITY = "uk.co.seltalin.cleaningorganiser.contentprovider";

  public static final Uri TASKS_URI = Uri.parse("content://" + AUTHORITY + "/" + TaskTable.TABLE_NAME);
  public static final Uri ZONES_URI = Uri.parse("content://" + AUTHORITY + "/" + ZoneTable.TABLE_NAME);
  public static final Uri HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/" + HistoryTable.TABLE_NAME);

  /**
   * Each table has a whole-table code and a single-row code; tableFor, tableUri and isSingleRow
   * all rely on these exact pairs.
   */
  private static final int TASKS = 10;
  private static final int TASK_ID = 20;
  private static final int ZONES = 30;
  private static final int ZONE_ID = 40;
  private static final int HISTORY = 50;
  private static final int HISTORY_ID = 60;

  /**
   * Any other URI gets NO_MATCH, and tableFor then throws.
   */
  private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    URI_MATCHER.addURI(AUTHORITY, TaskTable.TABLE_NAME, TASKS);
    // "/#" matches only a numeric last segment, so a row URI ending in letters gets NO_MATCH.
    URI_MATCHER.addURI(AUTHORITY, TaskTable.TABLE_NAME + "/#", TASK_ID);
    URI_MATCHER.addURI(AUTHORITY, ZoneTable.TABLE_NAME, ZONES);
    URI_MATCHER.addURI(AUTHORITY, ZoneTable.TABLE_NAME + "/#", ZONE_ID);
    URI_MATCHER.addURI(AUTHORITY, HistoryTable.TABLE_NAME, HISTORY);
    URI_MATCHER.addURI(AUTHORITY, HistoryTable.TABLE_NAME + "/#", HISTORY_ID);
  }

  private TaskDatabaseHelper database;

  @Override
  public boolean onCreate() {
    database = new TaskDatabaseHelper(getContext());
    return true;
  }

  /**
   * The table a URI names; for a single row the _id is added to the selection.
   */
  private String tableFor(int match) {
    // An unknown code throws here, and every operation calls this before touching the database.
    switch (match) {
      case TASKS:
      case TASK_ID:
        return TaskTable.TABLE_NAME;
      case ZONES:
      case ZONE_ID:
        return ZoneTable.TABLE_NAME;
      case HISTORY:
      case HISTORY_ID:
        return HistoryTable.TABLE_NAME;
      default:
        throw new IllegalArgumentException("Unknown URI");
    }
  }

  /**
   * Every caller has already passed the code through tableFor, so the default branch is reached
   * only by HISTORY and HISTORY_ID.
   */
  private Uri tableUri(int match) {
    switch (match) {
      case TASKS:
      case TASK_ID:
        return TASKS_URI;
      case ZONES:
      case ZONE_ID:
        return ZONES_URI;
      default:
        return HISTORY_URI;
    }
  }

  private static boolean isSingleRow(int match) {
    return match == TASK_ID || match == ZONE_ID || match == HISTORY_ID;
  }

  private static String withId(Uri uri, int match, String selection) {
    if (!isSingleRow(match)) {
      return selection;
    }
    String idClause = "_id = ?";
    // Example: selection "done = ?" on the row URI for task 5 becomes "_id = ? AND (done = ?)";
    // the brackets keep an OR in the caller's selection from escaping the id test.
    return (selection == null || selection.isEmpty()) ? idClause : idClause + " AND (" + selection + ")";
  }

  /** The arguments that go with withId's clause: a single row's id comes first. */
  private static String[] withIdArg(Uri uri, int match, String[] selectionArgs) {
    if (!isSingleRow(match)) {
      return selectionArgs;
    }
    // Example: args {"1"} on the row URI for task 5 become {"5", "1"}, in the same order as the
    // placeholders withId builds.
    String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
    args[0] = uri.getLastPathSegment();
    if (selectionArgs != null) {
      System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
    }
    return args;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    int match = URI_MATCHER.match(uri);
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables(tableFor(match));
    SQLiteDatabase db = database.getWritableDatabase();
    // No group-by or having is used, and the projection is passed on unchanged.
    Cursor cursor = queryBuilder.query(db, projection, withId(uri, match, selection), withIdArg(uri, match, selectionArgs), null, null, sortOrder);
    // The cursor watches the table's URI, the one every change below notifies, even when it was
    // opened for a single row.
    cursor.setNotificationUri(getContext().getContentResolver(), tableUri(match));
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    int match = URI_MATCHER.match(uri);
    // A zone row URI, for example, gives "vnd.android.cursor.item/" followed by the zones table
    // name.
    return (isSingleRow(match) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + tableFor(match);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    int match = URI_MATCHER.match(uri);
    long id = database.getWritableDatabase().insert(tableFor(match), null, values);
    getContext().getContentResolver().notifyChange(tableUri(match), null);
    // The returned URI is the table URI plus "/" and the new row id, which this provider's "/#"
    // pattern matches again.
    return Uri.parse(tableUri(match) + "/" + id);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int match = URI_MATCHER.match(uri);
    // The returned count is what SQLite deleted; the notification is sent whatever the count.
    int rowsDeleted = database.getWritableDatabase().delete(tableFor(match), withId(uri, match, selection), withIdArg(uri, match, selectionArgs));
    getContext().getContentResolver().notifyChange(tableUri(match), null);
    return rowsDeleted;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int match = URI_MATCHER.match(uri);
    int rowsUpdated = database.getWritableDatabase().update(tableFor(match), values, withId(uri, match, selection), withIdArg(uri, match, selectionArgs));
    getContext().getContentResolver().notifyChange(tableUri(match), null);
    return rowsUpdated;
  }
}
