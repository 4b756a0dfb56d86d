/*
 * Broadcast receiver that splits an SMS broadcast into its messages and offers each one to a
 * single replaceable listener. Broadcasts that arrive while no listener is set are dropped.
 */
package mp.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands each incoming SMS (SMS_RECEIVED) to its listener.
 */
public class SmsReceiver extends BroadcastReceiver {

	public interface SmsListener {
		/**
		 * True when the message was one the listener waited for.
		 */
		boolean onSmsReceived( SmsMessage message );
	}

	/**
	 * Volatile, so a listener set or cleared from another thread is seen by the next onReceive.
	 */
	private volatile SmsListener listener;

	public SmsReceiver() {
	}

	public void setListener( SmsListener listener ) {
		this.listener = listener;
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		// Read once into a local, so a concurrent setListener(null) between the check and the loop
		// cannot cause a NullPointerException.
		SmsListener current = listener;
		if ( current == null ) {
			return;
		}
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent( intent );
		// getMessagesFromIntent may give null, which is treated as no messages.
		for ( int i = 0; messages != null && i < messages.length; i++ ) {
			if ( messages[i] != null ) {
				// The boolean answer is ignored, so every non-null part is offered whether or not
				// an earlier one matched.
				current.onSmsReceived( messages[i] );
			}
		}
	}
}
