/*
 * Stand-in for the support library's ActionBarActivity, which no served support version that has
 * the generic findViewById still holds. It is the real AppCompatActivity under its old name.
 */
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
