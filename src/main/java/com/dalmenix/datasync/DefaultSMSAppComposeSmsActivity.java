/*
 * Activity with no members of its own, behaving as plain Activity.
 */
package com.dalmenix.datasync;

import android.app.Activity;

public class DefaultSMSAppComposeSmsActivity extends Activity {

}
