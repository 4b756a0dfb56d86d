/*
 * Defines the zone table and the upgrade that adds zone_id to databases at version 16 or earlier.
 * That upgrade rebuilds the table through a temporary copy, using getColumnNames and
 * joinWithSeparator to move only the columns the old and new tables share. It then sets each row's
 * zone_id from the digits at the end of its summary. All of it runs in one transaction, so a
 * failure at any step leaves the table as it was.
 */
package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZoneTable {
  // Database table
  public static final String TABLE_NAME = "zone";
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_ZONE_ID = "zone_id";
  public static final String COLUMN_SUMMARY = "summary";
  public static final String COLUMN_DESCRIPTION = "description";
  public static final String COLUMN_CURRENT = "current";


  // Database creation SQL statement
  private static final String DATABASE_CREATE = "create table "
          + TABLE_NAME + "(" + COLUMN_ID
          + " integer primary key autoincrement, " + COLUMN_ZONE_ID
          + " integer, " + COLUMN_SUMMARY
          + " text not null, "+ COLUMN_DESCRIPTION
          + " text not null, " + COLUMN_CURRENT
          + " integer "
          + ");";

  /**
   * Get a list of field names for the specified table.
   */
  public static List<String> getColumnNames(SQLiteDatabase db, String tableName) {
    // Names come from a query limited to one row, so they are returned even for an empty table.
    // tableName is placed into the SQL unchanged, and on any exception the stack trace is printed
    // and null is returned.
    List<String> columnNames = null;
    Cursor cursor = null;
    try {
      String query = "select * from " + tableName + " limit 1";
      cursor = db.rawQuery(query, null);
      if (cursor != null) {
        columnNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return columnNames;
  }

  /**
   * Construct a string representing a list of field names from
   * an array.
   */
  public static String joinWithSeparator(List<String> list, String delim) {
    // Example: ["_id","summary"] with "," gives "_id,summary"; an empty list gives "".
    StringBuilder buffer = new StringBuilder();
    int len = list.size();
    for (int i = 0; i < len; i++) {
      if (i != 0) {
        buffer.append(delim);
      }
      buffer.append(list.get(i));
    }
    return buffer.toString();
  }

  public static void createTable(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.i(ZoneTable.class.getName(), "Upgrading database NOT dropping zone table");
    // From 16 or earlier (no zone_id yet): rebuilds the table in one transaction, copies shared
    // columns, then fills zone_id from each summary.
    if(oldVersion<=16){
      Log.w(ZoneTable.class.getName(), "Upgrading database to add zone id from version " + oldVersion
              + " to " + newVersion);
      db.beginTransaction();
      String table = TABLE_NAME;
      try {

        // Makes sure a zone table exists so the rename below has something to move; an existing
        // table is left as it is.
        String sql = "CREATE TABLE IF NOT EXISTS " + "zone" + "("

                + COLUMN_ID + " integer primary key autoincrement, "

                + COLUMN_ZONE_ID+ " integer, "
                + COLUMN_SUMMARY + " text not null, "
                + COLUMN_DESCRIPTION + " text not null, "
                + COLUMN_CURRENT + " integer "
                + ");";
        db.execSQL(sql);

        List<String> columns = getColumnNames(db, table);
        String temp = "temp_" + table;
        // Old rows are set aside under temp_zone while a fresh zone table with the current columns
        // is created under the original name.
        db.execSQL("ALTER table " + table + " RENAME TO '" + temp + "'");
        String newTableSql = "create table " + table + "(" + COLUMN_ID
                + " integer primary key autoincrement, " + COLUMN_ZONE_ID
                + " integer, " + COLUMN_SUMMARY
                + " text not null, "+ COLUMN_DESCRIPTION
                + " text not null, " + COLUMN_CURRENT
                + " integer "
                + ");";
        db.execSQL(newTableSql);
        // figure out new columns that may not have been
        // in the old database
        List<String> newcolumns = getColumnNames(db, table);
        // Only columns in both tables are copied, _id included, so row ids stay the same. An old
        // table of _id, summary, description and current copies those four and leaves zone_id null
        // until the loop below.
        columns.retainAll(newcolumns);
        String cols = joinWithSeparator(columns, ",");
        db.execSQL(String
                .format(
                        "INSERT INTO %s (%s) SELECT %s from temp_%s",
                        table, cols, cols,
                        table));
        db.execSQL("DROP table 'temp_" + table + "'");

        Cursor zones = db.rawQuery("SELECT * FROM "+TABLE_NAME,null);
        zones.moveToFirst();
        while(!zones.isAfterLast()) {

          Integer id = zones.getInt(zones.getColumnIndexOrThrow(COLUMN_ID));
          String summary = zones.getString(zones.getColumnIndexOrThrow(COLUMN_SUMMARY));
          // the zone id is the number that ends the summary
          Integer zoneId = Integer.parseInt(summary.replaceAll("^.*?(\\d+)$", "$1"));

          Log.w(ZoneTable.class.getName(), "Zone number from "+summary+" is "+zoneId);
          ContentValues values = new ContentValues();
          values.put(ZoneTable.COLUMN_ZONE_ID,zoneId);

          String where = COLUMN_ID + "='"+ id+"'";

          db.update(TABLE_NAME,values,where,null);
          zones.moveToNext();
        }
        zones.close();
        // Marked successful only after every row is updated; the endTransaction in finally then
        // commits, and otherwise it rolls back everything, including the rename and the drop.
        db.setTransactionSuccessful();
      } finally {

        db.endTransaction();
      }
    }
  }
}
