/*
 * Names the task table's columns and creates it: zone, summary and description are required text,
 * while last_completed and room are nullable text. Upgrading only logs, so existing task rows are
 * kept across versions.
 */
package database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TaskTable {

  // Database table
  public static final String TABLE_NAME = "task";
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_ZONE= "zone";
  public static final String COLUMN_LAST_COMPLETED = "last_completed";
  public static final String COLUMN_SUMMARY = "summary";
  public static final String COLUMN_DESCRIPTION = "description";
  /**
   * Holds text: a room _id written as a string by importBackup, or a numeric room name after
   * fixNumericRoomNames.
   */
  public static final String COLUMN_ROOM = "room";

  // Database creation SQL statement
  private static final String DATABASE_CREATE = "create table "
          + TABLE_NAME + "(" + COLUMN_ID
          + " integer primary key autoincrement, " + COLUMN_ZONE
          + " text not null, " + COLUMN_SUMMARY
          + " text not null, "+ COLUMN_DESCRIPTION
          + " text not null, "+ COLUMN_LAST_COMPLETED
          + " text, "+ COLUMN_ROOM
          + " text);";

  public static void createTable(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.i(TaskTable.class.getName(), "Upgrading - NOT dropping task table");
  }
}
