/*
 * Loads every messages row with billing status 1 as a Payment, ordered by creation time, both at
 * construction and on each refresh. The rows are held as an array snapshot that a refresh replaces
 * whole. Each refresh opens and closes the database through DatabaseManager.
 */
package mp.lib.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import payment.lib.DatabaseManager;

/**
 * The payments of the store whose billing status is still pending (1), oldest first.
 */
public class PaymentQueue {

	private final Context context;
	private Payment[] payments = new Payment[0];

	public PaymentQueue( Context context ) {
		this.context = context.getApplicationContext();
		refresh();
	}

	public int size() {
		return payments.length;
	}

	/**
	 * The internal array itself is returned, so an array handed out earlier keeps the old snapshot
	 * after a refresh.
	 */
	public Payment[] getPayments() {
		return payments;
	}

	/**
	 * Reads the pending payments again.
	 */
	public void refresh() {
		DatabaseManager manager = DatabaseManager.getInstance( context );
		try {
			SQLiteDatabase db = manager.openDatabase();
			Cursor c = db.query( "messages", null, "billing_status = ?", new String[] { "1" }, null, null, "created_at" );
			List list = new ArrayList();
			// The cursor and the database are closed in finally blocks, so a failing row read
			// still releases both and leaves the previous payments in place.
			try {
				while ( c.moveToNext() ) {
					list.add( new Payment( c ) );
				}
			} finally {
				c.close();
			}
			payments = (Payment[]) list.toArray( new Payment[list.size()] );
		} finally {
			manager.closeDatabase();
		}
	}
}
