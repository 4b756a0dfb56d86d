/*
 * Defines the history table, one row per recorded completion with required task_id and completed
 * text; TaskDatabaseHelper creates it on a fresh install and fills it from tasks when upgrading
 * from version 15. Its upgrade does nothing.
 */
package database;

import android.database.sqlite.SQLiteDatabase;

public class HistoryTable {

  // Database table
  public static final String TABLE_NAME = "history";
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_TASKID = "task_id";
  public static final String COLUMN_COMPLETED = "completed";

  // Database creation SQL statement
  private static final String DATABASE_CREATE = "create table "
          + TABLE_NAME + "(" + COLUMN_ID
          + " integer primary key autoincrement, " + COLUMN_TASKID
          + " text not null, " + COLUMN_COMPLETED
          + " text not null);";

  public static void createTable(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
