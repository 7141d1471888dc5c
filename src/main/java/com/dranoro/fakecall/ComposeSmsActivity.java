/*
 * Declares an empty activity with an action bar, adding no behavior.
 */
package com.dranoro.fakecall;

import android.support.v7.app.ActionBarActivity;

public class ComposeSmsActivity extends ActionBarActivity {
}
