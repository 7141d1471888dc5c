package com.dranoro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class SamsungS6ActivityTest extends CallScreenTest {

	@Test
	public void answeredCallTalksUntilTheTalkTime() {
		SamsungS6Activity screen = ring(SamsungS6Activity.class);
		assertEquals(NAME, ((TextView) screen.findViewById(R.id.chosenfakename)).getText().toString());
		assertEquals(NUMBER, ((TextView) screen.findViewById(R.id.chosenfakenumber)).getText().toString());

		pressAndRelease(screen.findViewById(R.id.answercall));

		assertEquals(View.VISIBLE, screen.findViewById(R.id.AnswerParentLayout).getVisibility());
		assertFalse(screen.isFinishing());
		talkUntilClosed(screen);
		assertTrue(screen.isFinishing());
		assertEquals("00:03", ((TextView) screen.findViewById(R.id.timer)).getText().toString());
	}
}
