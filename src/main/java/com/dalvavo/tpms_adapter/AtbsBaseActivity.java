package com.dalvavo.tpms_adapter;

import android.app.Activity;

/**
 * Base of the app's screens.
 */
public class AtbsBaseActivity extends Activity {
}
