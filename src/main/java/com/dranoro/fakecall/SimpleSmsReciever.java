/*
 * Logs the body of an incoming SMS and shows it in a long toast, reading the raw messages from the
 * intent's "pdus" extra.
 */
package com.dranoro.fakecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

public class SimpleSmsReciever extends BroadcastReceiver 
{
	private static final String TAG = "Hello";

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Bundle bundle = intent.getExtras();
		Object[] pdus = (Object[]) bundle.get("pdus");
		// Only the first PDU is decoded, so a message that arrives split into several parts shows
		// just its first part's body.
		SmsMessage messages = SmsMessage.createFromPdu((byte[]) pdus[0]);
		Log.e(TAG, messages.getMessageBody());
		Toast.makeText(context, "SMS Received : "+messages.getMessageBody(), Toast.LENGTH_LONG).show();
	}
}
