package database;

import android.database.sqlite.SQLiteDatabase;

public class RoomTable {

  // Database table
  public static final String TABLE_NAME = "room";
  public static final String COLUMN_ID = "_id";
  /**
   * Only the name is required; colour may be null.
   */
  public static final String ROOM_COLUMN_NAME = "room_name";
  public static final String COLUMN_COLOUR = "colour";

  // Database creation SQL statement
  private static final String DATABASE_CREATE = "create table "
          + TABLE_NAME + "(" + COLUMN_ID
          + " integer primary key autoincrement, " + ROOM_COLUMN_NAME
          + " text not null, " + COLUMN_COLOUR
          + " text);";

  public static void createTable(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  /**
   * Empty; the room table is created by onUpgrade when upgrading from 17 or earlier.
   */
  public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
