/*
 * Saves the zone and task tables to a JSON file and loads such JSON back. exportBackup reads zones
 * through the content provider, and reads tasks joined to their room names straight from the
 * database. It nests both arrays under "cleaning data" and writes them to a timestamped file in
 * the app's external files directory. importBackup parses that shape from a stream, inserts every
 * task through the content provider after turning room names into ids, then updates zones matched
 * by zone_id. loadDefaultData, importFile and populateFromFile only choose the stream for
 * importBackup, while populateZonesFromFile reads just the zones and inserts them.
 */
package database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.rooms.RoomRepository;
import uk.co.seltalin.cleaningorganiser.R;
import uk.co.seltalin.cleaningorganiser.contentprovider.MyTaskContentProvider;

/**
 * Handles exporting and importing data to JSON files
 */
public class BackupManager {

  /**
   * Gets all the tasks and zones and returns a JSON file
   */
  public File exportBackup(Context context) {
    ContentResolver cr = context.getContentResolver();

    Cursor zoneCursor = null;

    // current is exported, but the importers read only zone_id, summary and description from each
    // zone.
    List<String> zoneCols = Arrays.asList(ZoneTable.COLUMN_ZONE_ID, ZoneTable.COLUMN_SUMMARY,
            ZoneTable.COLUMN_DESCRIPTION, ZoneTable.COLUMN_CURRENT);

    JSONObject out = new JSONObject();
    JSONArray jsonZones = new JSONArray();
    JSONArray jsonTasks = new JSONArray();

    zoneCursor = cr.query(MyTaskContentProvider.ZONES_URI, null, null, null,
            null);
    // On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped and the array
    // stays empty.
    zoneCursor.moveToFirst();
    while (!zoneCursor.isAfterLast()) {
      JSONObject row = new JSONObject();

      for (String col : zoneCols) {
        try {
          // Null values become "" so each row carries every key. A column the cursor lacks gives
          // index -1, getString throws, and the exception is logged with that key left out of the
          // row.
          if (zoneCursor.getString(zoneCursor.getColumnIndex(col)) != null) {
            row.put(col, zoneCursor.getString(zoneCursor.getColumnIndex(col)));
          } else {
            row.put(col, "");
          }
        } catch (Exception ex) {
          Log.e(BackupManager.class.getName(), ex.getMessage());

        }
      }
      jsonZones.put(row);
      zoneCursor.moveToNext();
    }
    zoneCursor.close();

    TaskDatabaseHelper dbHelper = new TaskDatabaseHelper(
            context);
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    // The LEFT OUTER JOIN keeps tasks whose room matches no room _id; their room_name comes back
    // null and is written as "".
    String rawQuery = "SELECT " + TaskTable.TABLE_NAME + "." + TaskTable.COLUMN_ZONE + ", "
            + TaskTable.TABLE_NAME + "." + TaskTable.COLUMN_SUMMARY + ", "
            + TaskTable.TABLE_NAME + "." + TaskTable.COLUMN_DESCRIPTION + ", "
            + TaskTable.TABLE_NAME + "." + TaskTable.COLUMN_LAST_COMPLETED + ", "
            + RoomTable.TABLE_NAME + "." + RoomTable.ROOM_COLUMN_NAME+
            " FROM " + TaskTable.TABLE_NAME
            +" LEFT OUTER JOIN " + RoomTable.TABLE_NAME
            +" ON "+ TaskTable.TABLE_NAME+"."+TaskTable.COLUMN_ROOM
            +"="+RoomTable.TABLE_NAME+"."+RoomTable.COLUMN_ID;

    Cursor taskCursor = db.rawQuery(rawQuery, null);
    List<String> taskCols = Arrays.asList(TaskTable.COLUMN_ZONE, TaskTable.COLUMN_SUMMARY,
            TaskTable.COLUMN_DESCRIPTION, TaskTable.COLUMN_LAST_COMPLETED,
            RoomTable.ROOM_COLUMN_NAME);

    taskCursor.moveToFirst();
    while (!taskCursor.isAfterLast()) {
      JSONObject row = new JSONObject();

      for (String col : taskCols) {
        String data = taskCursor.getString(taskCursor.getColumnIndex(col));
        // The lookup above needs the real column name, so the key is swapped only after reading.
        // Import reads it back through TaskTable.COLUMN_ROOM, which is also "room".
        if(col.equals(RoomTable.ROOM_COLUMN_NAME)){
          col = "room";//the room name is exported under the "room" key
        }
        try {
          if (data != null) {
            row.put(col, data);
          } else {
            row.put(col, "");
          }
        } catch (Exception ex) {
          Log.e(BackupManager.class.getName(), ex.getMessage());
        }
      }
      jsonTasks.put(row);
      taskCursor.moveToNext();
    }
    taskCursor.close();

    JSONObject content = new JSONObject();
    try {
      content.put("zones", jsonZones);
      content.put("tasks", jsonTasks);
    } catch (JSONException e1) {
      Log.e(BackupManager.class.getName(), "JSON error" + e1);
    }
    try {
      // Final shape is {"cleaning data":{"zones":[...],"tasks":[...]}}, which importBackup and
      // populateZonesFromFile both expect.
      out.put("cleaning data", content);
    } catch (JSONException e) {
      Log.e(BackupManager.class.getName(), "JSON error" + e);
    }

    String str = out.toString();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    Date now = new Date();
    String date = sdf.format(now);
    // The name is a 14-digit local timestamp followed by backup.json, so two exports in the same
    // second write to the same file and the later one replaces it.
    String filename = date+"backup.json";
    File file = new File(context.getExternalFilesDir(null), filename);
    // A write failure is only logged, and the File is still returned even though it may be missing
    // or partly written.
    try (FileWriter writer = new FileWriter(file)) {
      writer.write(str);
    } catch (IOException e) {
      Log.e(BackupManager.class.getName(), "Problem opening / writing to file");
    }

    // The database is closed only after both cursors have been read and closed.
    db.close();
    return file;
  }

  /**
   * Reads JSON backup data from the stream, inserts its tasks and updates its zones.
   */
  public final void importBackup(Context context, InputStream file) {
    int ch;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Reads the whole stream into memory one byte at a time and closes it. On a read failure the
    // error is logged and toasted, and parsing still goes ahead with whatever bytes were read.
    try {
      ch = file.read();
      while (ch != -1) {
        bytes.write(ch);
        ch = file.read();
      }
      file.close();
    } catch (IOException e1) {
      Log.e(BackupManager.class.getName(), "Error reading file " + e1);
      Toast.makeText(context, context.getResources().getString(R.string.error_reading_file) + e1,
              Toast.LENGTH_LONG).show();
    }
    RoomRepository roomRepository = new RoomRepository();
    try {
      // A missing key or wrong type throws here or in the loops and is caught at the end. Tasks
      // inserted before the failure stay, because the inserts are not grouped in a transaction.
      JSONObject jRoot = new JSONObject(bytes.toString());
      JSONObject raw = jRoot.getJSONObject("cleaning data");
      JSONArray zones = raw.getJSONArray("zones");
      JSONArray tasks = raw.getJSONArray("tasks");
      String summary = "";
      String description = "";
      String zone = "";
      String completed = "";
      String roomName = "";
      for (int i = 0; i < tasks.length(); i++) {
        summary = tasks.getJSONObject(i).getString(TaskTable.COLUMN_SUMMARY);
        description = tasks.getJSONObject(i).getString(TaskTable.COLUMN_DESCRIPTION);
        zone = tasks.getJSONObject(i).getString(TaskTable.COLUMN_ZONE);
        completed = tasks.getJSONObject(i).getString(TaskTable.COLUMN_LAST_COMPLETED);
        roomName = tasks.getJSONObject(i).getString(TaskTable.COLUMN_ROOM);

        // Text with a slash is parsed as dd/MM/yyyy in the default time zone and replaced by its
        // millisecond count as decimal text. Other values, including "", are stored unchanged, and
        // a parse failure keeps the original text.
        if (!completed.equals("") && completed.contains("/")) {
          SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
          try {
            Date date = sdf.parse(completed);
            completed = String.valueOf(date.getTime());

          } catch (ParseException ex) {
            Log.e(BackupManager.class.getName(), "Error reading file " + ex);
          }
        }
        Long roomId = null;
        // A whole number is taken as an existing room id; any other name goes to addRoom and the
        // returned id is stored as text.
        if (roomName.matches("\\d+")) {
          roomId = Long.valueOf(roomName);
        } else {
          roomId = roomRepository.addRoom(roomName, context);
        }
        // Each task is inserted as a new row, so importing the same file twice leaves two copies
        // of its tasks.
        ContentValues values = new ContentValues();
        values.put(TaskTable.COLUMN_SUMMARY, summary);
        values.put(TaskTable.COLUMN_DESCRIPTION, description);
        values.put(TaskTable.COLUMN_ZONE, zone);
        values.put(TaskTable.COLUMN_LAST_COMPLETED, completed);
        values.put(TaskTable.COLUMN_ROOM, String.valueOf(roomId));
        context.getContentResolver()
                .insert(MyTaskContentProvider.TASKS_URI, values);
      }

      int zone_id;
      String zoneSummary;
      String zoneDescription;
      ArrayList<String[]> zonesToAdd = new ArrayList<>();
      // Zones are not inserted here. Each entry updates the rows whose zone_id equals its own, so
      // an entry with no matching row changes nothing. getInt also accepts the numeric strings
      // that exportBackup writes, such as "3".
      for (int i = 0; i < zones.length(); i++) {
        zone_id = zones.getJSONObject(i).getInt(ZoneTable.COLUMN_ZONE_ID);
        zoneSummary = zones.getJSONObject(i).getString(ZoneTable.COLUMN_SUMMARY);
        zoneDescription = zones.getJSONObject(i).getString(ZoneTable.COLUMN_DESCRIPTION);
        String[] zonePair = new String[2];
        zonePair[0] = zoneSummary;
        zonePair[1] = zoneDescription;
        zonesToAdd.add(zonePair);
        ContentValues values = new ContentValues();
        values.put(ZoneTable.COLUMN_SUMMARY, zoneSummary);
        values.put(ZoneTable.COLUMN_DESCRIPTION, zoneDescription);
        String include = ZoneTable.COLUMN_ZONE_ID + "='" + zone_id + "'";

        context.getContentResolver().update(MyTaskContentProvider.ZONES_URI,
                values, include, null);
      }
    } catch (Exception ex) {
      Log.e(BackupManager.class.getName(), "Error reading file " + ex);
      Toast.makeText(context, context.getResources().getString(R.string.error_reading_file) + ex,
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Imports the bundled default data resource; importBackup closes the stream.
   */
  public void loadDefaultData(Context context) {
    Resources res = context.getResources();
    InputStream raw = res.openRawResource(R.raw.defaultdata);
    importBackup(context, raw);
  }

  /**
   * A missing or unreadable file fails in FileInputStream, so importBackup is not called and the
   * catch reports the error.
   */
  public void importFile(File backupFile, Context context) {
    try {
      InputStream file = new BufferedInputStream(new FileInputStream(backupFile));
      importBackup(context, file);
      file.close();
    } catch (IOException ex) {
      Log.e(BackupManager.class.getName(), "Error reading file " + ex);
      Toast.makeText(context, context.getResources().getString(R.string.error_reading_file) + ex,
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * "default" selects the bundled resource; any other name is a file in the external files
   * directory, where exportBackup writes.
   */
  public void populateFromFile(String filename, Context context) {
    Log.i(BackupManager.class.getName(), "Populating database from filename " + filename);
    if (filename.equals("default")) {
      Resources res = context.getResources();
      InputStream raw = res.openRawResource(R.raw.defaultdata);
      importBackup(context, raw);
    } else {
      File backupFile = new File(context.getExternalFilesDir(null), filename);
      try {
        InputStream file = new BufferedInputStream(new FileInputStream(backupFile));
        importBackup(context, file);
        file.close();
      } catch (IOException ex) {
        Log.e(BackupManager.class.getName(), "Error reading file " + ex);
        Toast.makeText(context, context.getResources().getString(R.string.error_reading_file) + ex,
                Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Uses the same choice of source as populateFromFile, but it reads only zones and inserts each
   * one as a new row with its zone_id. Failures here are only logged, never toasted.
   */
  public void populateZonesFromFile(String filename, Context context) {
    Log.i(BackupManager.class.getName(), "Populating Zone table from file " + filename);
    InputStream file = null;

    //get the input steam
    if (filename.equals("default")) {
      Resources res = context.getResources();
      file = res.openRawResource(R.raw.defaultdata);
    } else {
      File backupFile = new File(context.getExternalFilesDir(null), filename);
      try {
        file = new BufferedInputStream(new FileInputStream(backupFile));
      } catch (IOException ex) {
        Log.e(BackupManager.class.getName(), "Error loading file " + ex);
      }
    }

    //get the raw data into a byte array stream
    int ch;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      // If the file could not be opened, bytes stays empty and the JSON parse below fails and is
      // logged.
      if (file != null) {
        ch = file.read();
        while (ch != -1) {
          bytes.write(ch);
          ch = file.read();
        }
        file.close();
      }
    } catch (IOException e1) {
      Log.e(BackupManager.class.getName(), "Error reading file " + e1);
    }

    //variables for the JSON import data
    int zone_id;
    String zoneSummary;
    String zoneDescription;

    //import the data
    try {
      JSONObject jRoot = new JSONObject(bytes.toString());
      JSONObject raw = jRoot.getJSONObject("cleaning data");
      JSONArray zones = raw.getJSONArray("zones");
      ArrayList<String[]> zonesToAdd = new ArrayList<>();
      for (int i = 0; i < zones.length(); i++) {
        zone_id = zones.getJSONObject(i).getInt(ZoneTable.COLUMN_ZONE_ID);
        zoneSummary = zones.getJSONObject(i).getString(ZoneTable.COLUMN_SUMMARY);
        zoneDescription = zones.getJSONObject(i).getString(ZoneTable.COLUMN_DESCRIPTION);
        String[] zonePair = new String[2];
        zonePair[0] = zoneSummary;
        zonePair[1] = zoneDescription;
        zonesToAdd.add(zonePair);
        ContentValues values = new ContentValues();
        values.put(ZoneTable.COLUMN_ZONE_ID, zone_id);
        values.put(ZoneTable.COLUMN_SUMMARY, zoneSummary);
        values.put(ZoneTable.COLUMN_DESCRIPTION, zoneDescription);
        context.getContentResolver().insert(MyTaskContentProvider.ZONES_URI,
                values);
      }
    } catch (Exception ex) {
      Log.e(BackupManager.class.getName(), "Error parsing data" + ex);
    }
  }
}
