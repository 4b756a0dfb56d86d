/*
 * Stores and looks up rooms in the room table reached through TaskDatabaseHelper. Each method
 * opens its own helper and closes its cursor and the helper before returning, so no database
 * handle outlives a call. addRoom relies on getRoomId to avoid a second row for a known name, and
 * getRoomDetails turns the room id stored with a task into the name and colour shown for it.
 */
package app.rooms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import database.RoomTable;
import database.TaskDatabaseHelper;

/**
 * Reads and adds rooms in the room table. Tasks hold a room's _id as text.
 */
public class RoomRepository {

    /**
     * Returns every name, ordered as SQLite compares text; an empty table gives an empty list,
     * never null.
     */
    public List<String> getRoomNames(Context context) {
        TaskDatabaseHelper helper = new TaskDatabaseHelper(context);
        Cursor cursor = helper.getReadableDatabase().query(RoomTable.TABLE_NAME,
                new String[]{RoomTable.ROOM_COLUMN_NAME}, null, null, null, null, RoomTable.ROOM_COLUMN_NAME);
        List<String> roomNames = new ArrayList<String>();
        while (cursor.moveToNext()) {
            roomNames.add(cursor.getString(0));
        }
        cursor.close();
        helper.close();
        return roomNames;
    }

    /**
     * The _id of the first room with this name, or null when there is none (as for "not set").
     */
    public Long getRoomId(String roomName, Context context) {
        TaskDatabaseHelper helper = new TaskDatabaseHelper(context);
        // Matching is exact, and ordering by _id makes the oldest room win when names repeat.
        // String.valueOf turns a null name into the text "null", so it only matches a room stored
        // under that text.
        Cursor cursor = helper.getReadableDatabase().query(RoomTable.TABLE_NAME,
                new String[]{RoomTable.COLUMN_ID}, RoomTable.ROOM_COLUMN_NAME + " = ?",
                new String[]{String.valueOf(roomName)}, null, null, RoomTable.COLUMN_ID);
        Long roomId = null;
        if (cursor.moveToFirst()) {
            roomId = cursor.getLong(0);
        }
        cursor.close();
        helper.close();
        return roomId;
    }

    /**
     * {name, colour} of the room with this _id. The colour is a packed colour as decimal text;
     * a task without a room, or a room without a colour, gets an empty name and a transparent
     * colour.
     */
    public String[] getRoomDetails(String roomId, Context context) {
        // Defaults are filled in first, so an unknown id, a missing row or an empty colour still
        // yields two entries.
        String[] details = {"", String.valueOf(Color.TRANSPARENT)};
        if (roomId == null) {
            return details;
        }
        TaskDatabaseHelper helper = new TaskDatabaseHelper(context);
        Cursor cursor = helper.getReadableDatabase().query(RoomTable.TABLE_NAME,
                new String[]{RoomTable.ROOM_COLUMN_NAME, RoomTable.COLUMN_COLOUR}, RoomTable.COLUMN_ID + " = ?",
                new String[]{roomId}, null, null, null);
        if (cursor.moveToFirst()) {
            details[0] = cursor.getString(0);
            // A stored colour is returned as its text unchanged; a null or empty column keeps the
            // transparent default, 0.
            if (cursor.getString(1) != null && !cursor.getString(1).isEmpty()) {
                details[1] = cursor.getString(1);
            }
        }
        cursor.close();
        helper.close();
        return details;
    }

    /**
     * Adds a room with this name and returns its _id; a name already present gives that room's
     * _id, so importing many tasks of one room makes one room. An empty name is no room: null.
     */
    public Long addRoom(String roomName, Context context) {
        if (roomName == null || roomName.isEmpty()) {
            return null;
        }
        Long roomId = getRoomId(roomName, context);
        if (roomId != null) {
            return roomId;
        }
        TaskDatabaseHelper helper = new TaskDatabaseHelper(context);
        ContentValues values = new ContentValues();
        values.put(RoomTable.ROOM_COLUMN_NAME, roomName);
        // insert returns the new row id, or -1 when SQLite rejects the row, and that value is
        // returned as is.
        roomId = helper.getWritableDatabase().insert(RoomTable.TABLE_NAME, null, values);
        helper.close();
        return roomId;
    }
}
