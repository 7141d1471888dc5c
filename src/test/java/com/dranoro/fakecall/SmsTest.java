package com.dranoro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	/**
	 * A GSM SMS-DELIVER PDU: no SMSC, sender +15551234567 (international), GSM 7-bit default
	 * alphabet (plain letters, digits and spaces map to themselves), packed eight septets in seven
	 * bytes.
	 */
	static byte[] smsDeliverPdu(String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER, no more messages to send
		pdu.write(11); // sender address length in digits
		pdu.write(0x91); // international number
		pdu.writeBytes(new byte[] {0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7}); // 15551234567, swapped nibbles
		pdu.write(0x00); // protocol identifier
		pdu.write(0x00); // data coding scheme: GSM 7-bit
		pdu.writeBytes(new byte[] {0x03, 0x40, 0x51, 0x21, 0x43, 0x00, 0x00}); // 2030-04-15 12:34:00 UTC
		pdu.write(body.length()); // user data length in septets
		byte[] packed = new byte[(body.length() * 7 + 7) / 8];
		for (int i = 0; i < body.length(); i++) {
			int bit = i * 7, septet = body.charAt(i) & 0x7f;
			packed[bit / 8] |= (byte) (septet << (bit % 8));
			if (bit % 8 > 1) packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
		}
		pdu.writeBytes(packed);
		return pdu.toByteArray();
	}

	@Test
	public void receivedSmsIsShownInAToast() {
		Context context = RuntimeEnvironment.getApplication();
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", new Object[] {smsDeliverPdu("Meet me at 5 pm")});
		sms.putExtra("format", "3gpp");

		context.sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("SMS Received : Meet me at 5 pm", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void composeSmsOpensUnderTheAppCompatTheme() {
		ComposeSmsActivity screen = Robolectric.buildActivity(ComposeSmsActivity.class).setup().get();
		assertFalse(screen.isFinishing());
		assertEquals("Fake Call", screen.getSupportActionBar().getTitle().toString());
	}
}
