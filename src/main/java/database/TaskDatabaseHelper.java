/*
 * Owns the tasktable.db database at schema version 19. A fresh install creates the task, zone,
 * history and room tables. An upgrade lets each table class adjust itself, then runs one-off data
 * repairs chosen by the old version. The repair methods work on the database handed to onUpgrade
 * and open none of their own.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

public class TaskDatabaseHelper extends SQLiteOpenHelper {

  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on next open with the stored version as
   * oldVersion, and the version checks in onUpgrade depend on it.
   */
  private static final int DATABASE_VERSION = 19;

  private static final String DATABASE_NAME = "tasktable.db";

  public TaskDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * For each room whose name is digits with an optional decimal part, the name is copied into the
   * tasks and the room row is removed. Example: room _id 7 named "12" makes tasks with room "7"
   * read "12", then room 7 is deleted. Names like "Kitchen" or "12a" are left alone; a null name
   * makes matches throw.
   */
  public final void fixNumericRoomNames(SQLiteDatabase database) {
    Cursor roomToFix = database.rawQuery("SELECT * FROM room",null);
    roomToFix.moveToFirst();
    while(!roomToFix.isAfterLast()) {
      String roomNameToFix = roomToFix.getString(roomToFix.getColumnIndex(RoomTable.ROOM_COLUMN_NAME));

      if (roomNameToFix.matches("\\d+(?:\\.\\d+)?")) {
        int id = roomToFix.getInt(roomToFix.getColumnIndexOrThrow(RoomTable.COLUMN_ID));
        ContentValues values = new ContentValues();
        values.put(TaskTable.COLUMN_ROOM,roomNameToFix);
        String roomId = String.valueOf(id);
        String[] taskQueryArgs = new String[1];
        taskQueryArgs[0]=roomId;
        database.update(TaskTable.TABLE_NAME, values, TaskTable.COLUMN_ROOM + " = ?", taskQueryArgs);
        database.delete(RoomTable.TABLE_NAME,RoomTable.COLUMN_ID +" = ?",taskQueryArgs);
      }
      roomToFix.moveToNext();
    }
    roomToFix.close();

  }

  /**
   * Acts only when the zone table has more than five rows. Each row whose summary equals an
   * earlier row's is then deleted, keeping the first in cursor order. With summaries A,B,A,C,D,A
   * the third and sixth rows go. The sixth id is listed twice, once per earlier match, and its
   * second delete finds nothing.
   */
  public final void removeDuplicateZones(SQLiteDatabase database) {

    Cursor repeatedZones = database.rawQuery("SELECT "+ ZoneTable.COLUMN_ID + ", "+ZoneTable.COLUMN_ZONE_ID+", "+ZoneTable.COLUMN_SUMMARY+" FROM "+ZoneTable.TABLE_NAME,null);

    if(repeatedZones.getCount()>5) {
      ArrayList<String> foundContents = new ArrayList<String>();
      ArrayList<String> duplicateIds = new ArrayList<String>();
      while(repeatedZones.moveToNext()) {
        String thisContents = repeatedZones.getString(repeatedZones.getColumnIndexOrThrow(ZoneTable.COLUMN_SUMMARY));
        for(String s : foundContents) {
          if(thisContents.equals(s)) {
            duplicateIds.add(repeatedZones.getString(repeatedZones.getColumnIndexOrThrow(ZoneTable.COLUMN_ID)));//add this to list of ids to remove
          }
        }
        foundContents.add(thisContents);//add in all cases, so we can compare against all previous values

      }
      for(String idtoDelete : duplicateIds) {
        String[] zoneQueryArgs = new String[1];
        zoneQueryArgs[0]=idtoDelete;
        database.delete(ZoneTable.TABLE_NAME,ZoneTable.COLUMN_ID + "=?" ,zoneQueryArgs);

      }
    }

    repeatedZones.close();

  }


  public final void copyCompletedTasksToHistory(SQLiteDatabase database) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    String[] columns = { TaskTable.COLUMN_ID,
            TaskTable.COLUMN_LAST_COMPLETED };

    // Tasks whose last_completed compares at or above this fixed value each get one history row,
    // in last_completed order, holding the task id and that value.
    String whereAutoComplete = TaskTable.COLUMN_LAST_COMPLETED+" >= "+"1398934851000";
    qb.setTables(TaskTable.TABLE_NAME);
    Cursor cursor = qb.query(database, columns, whereAutoComplete, null, null, null,
            TaskTable.COLUMN_LAST_COMPLETED);
    while(cursor.moveToNext()){
      int id = cursor.getInt(cursor.getColumnIndexOrThrow(TaskTable.COLUMN_ID));
      String completed = cursor.getString(cursor.getColumnIndexOrThrow(TaskTable.COLUMN_LAST_COMPLETED));
      ContentValues values = new ContentValues();
      values.put(HistoryTable.COLUMN_TASKID,id);
      values.put(HistoryTable.COLUMN_COMPLETED,completed);
      database.insert(HistoryTable.TABLE_NAME,null,values);
    }
    cursor.close();
  }

  /**
   * Runs only when no database file exists yet, so a table added here must also be created in
   * onUpgrade for existing installs, as the room table is.
   */
  @Override
  public void onCreate(SQLiteDatabase database) {
    TaskTable.createTable(database);
    ZoneTable.createTable(database);
    HistoryTable.createTable(database);
    RoomTable.createTable(database);

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    TaskTable.upgrade(db, oldVersion, newVersion);
    ZoneTable.upgrade(db, oldVersion, newVersion);
    HistoryTable.upgrade(db, oldVersion, newVersion);
    RoomTable.upgrade(db, oldVersion, newVersion);
    // One-off steps run after all table upgrades: each from the version that lacks what it adds
    // (the room table came with 18, so it is made for 17 and earlier).
    if(oldVersion==15){
      //copy completed tasks into the history table
      copyCompletedTasksToHistory(db);
    }
    if(oldVersion<=17) {
      RoomTable.createTable(db);
    }
    // Versions up to 17 only get an empty room table above, so only 18 can hold room and zone rows
    // that need these repairs.
    if(oldVersion==18){
      fixNumericRoomNames(db);
      removeDuplicateZones(db);
    }

  }

}
