/*
 * Opens the SQLite database "fortumo.db" at schema version 6 and creates its single messages
 * table. The table has an autoincrement id, required service, app, user, shortcode, keyword,
 * status and timestamp columns, and optional price, credit, opt-in pattern, sku and request id
 * columns.
 */
package payment.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessagesDbHelper extends SQLiteOpenHelper {

    public MessagesDbHelper(Context context) {

        super(context, "fortumo.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // product_type defaults to 0; the pattern columns, sku and request_id default to NULL when
        // a row omits them.
        db.execSQL("CREATE TABLE messages (id INTEGER NOT NULL PRIMARY KEY ASC AUTOINCREMENT,service_id VARCHAR(32) NOT NULL,app_id VARCHAR(32) NOT NULL,user_id VARCHAR(256) NOT NULL,shortcode VARCHAR(64) NOT NULL,keyword VARCHAR(64) NOT NULL,pricecode VARCHAR(64),product VARCHAR(64),service_name VARCHAR(64),billing_status INTEGER NOT NULL,optin_status INTEGER NOT NULL,optin_keyword VARCHAR(256),optin_shortcode VARCHAR(64),created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL,product_type INTEGER NOT NULL DEFAULT 0,credit_name VARCHAR(256),credit_amount VARCHAR(256),price_currency VARCHAR(256),price_amount VARCHAR(256),optin_mtpattern VARCHAR(256) DEFAULT NULL,optin_mopattern VARCHAR(256) DEFAULT NULL,confirm_pattern VARCHAR(256) DEFAULT NULL,failed_pattern VARCHAR(256) DEFAULT NULL,sku VARCHAR(256) DEFAULT NULL,request_id VARCHAR(128) DEFAULT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // An upgrade from any older version drops the table and recreates it at the current
        // schema, so all stored rows are lost.
        Logger.logger.debug("Upgrading db from " + oldVersion + " to " + newVersion);
        db.execSQL("DROP TABLE IF EXISTS messages");
        onCreate(db);
    }
}
