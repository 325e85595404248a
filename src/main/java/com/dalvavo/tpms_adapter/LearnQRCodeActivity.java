/*
 * onCreate presets RESULT_CANCELED and starts the scan only on a fresh create. A re-created
 * activity therefore waits for the pending result instead of starting a second scan.
 * onActivityResult reads the static workingMode when the result arrives, so the mode in force at
 * that moment decides the parsing.
 */
package com.dalvavo.tpms_adapter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the phone's QR scanner app for one scan. Mode 0 learns the tyre IDs into car4t.tIds and
 * returns 100; mode 1 returns the adapter's address with RESULT_OK. Anything else returns
 * RESULT_CANCELED and changes nothing.
 */
public class LearnQRCodeActivity extends Activity {
	public static int workingMode = 0;
	private static final int REQUEST_SCAN = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_CANCELED);
		if (savedInstanceState == null)
			startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled scan gives null text, and the activity finishes with RESULT_CANCELED.
		String text = resultCode == Activity.RESULT_OK ? data.getStringExtra("SCAN_RESULT") : null;
		if (text != null && workingMode == 0) {
			// Eight hex digits a sensor, in tyre order, between anything that is not a hex digit.
			int n = 0;
			// For "FA020311,0A020312" this gives tIds[0]=0xFA020311 and tIds[1]=0x0A020312; the
			// int cast keeps IDs with the top bit set as negative ints. Tokens of other lengths,
			// and tokens past TireMax, are skipped.
			for (String s : text.split("[^0-9A-Fa-f]+")) {
				if (s.length() == 8 && n < car4t.TireMax) car4t.tIds[n++] = (int) Long.parseLong(s, 16);
			}
			// Slots beyond n keep their old values, and a scan with no eight-digit token leaves
			// tIds untouched.
			if (n > 0) setResult(100);
		} else if (text != null && BluetoothAdapter.checkBluetoothAddress(text.trim().toUpperCase())) {
			setResult(Activity.RESULT_OK, new Intent().putExtra(BTcandidate.EXTRA_DEVICE_ADDRESS, text.trim().toUpperCase()));
		}
		finish();
	}
}
