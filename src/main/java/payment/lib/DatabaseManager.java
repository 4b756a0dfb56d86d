/*
 * Process-wide reference-counted access to one writable SQLite connection. Each openDatabase
 * raises the count and the first one opens the connection; each closeDatabase lowers it and the
 * last one closes it. All methods are synchronized, so the count and the connection change
 * together.
 */
package payment.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One shared connection to the payment store (MessagesDbHelper). Each openDatabase is matched by a
 * closeDatabase; the connection closes when the last user is done.
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private final Context context;
    private final MessagesDbHelper helper;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase.
     */
    private int openCount;
    private SQLiteDatabase database;

    private DatabaseManager(Context context) {
        this.context = context.getApplicationContext();
        helper = new MessagesDbHelper(this.context);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        // A different application context replaces the instance, and the old instance keeps its
        // own count and connection.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Only the first open of a cycle opens the connection; later openers share it.
        if (openCount++ == 0) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        // For example, two opens then two closes close it on the second; a close at count 0 does
        // nothing.
        if (openCount > 0 && --openCount == 0) {
            database.close();
            database = null;
        }
    }
}
