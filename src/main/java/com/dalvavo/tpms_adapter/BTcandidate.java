/*
 * Fills one list from the bonded devices at once and, when discover is true, adds the devices that
 * later ACTION_FOUND broadcasts report. onCreate sets RESULT_CANCELED before anything else, so
 * leaving without a tap returns cancel. A tap returns the row's address and finishes. Subclasses
 * must set discover before super.onCreate, because onCreate and onDestroy both read it to decide
 * whether to register the receiver and run discovery.
 */
package com.dalvavo.tpms_adapter;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and those that discovery finds, one "name\naddress" row each. A tapped
 * row is returned to car4t as its address under EXTRA_DEVICE_ADDRESS; Back returns RESULT_CANCELED.
 */
public class BTcandidate extends ListActivity {
	/**
	 * LearnQRCodeActivity and the tests use this same key for an address.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	BluetoothAdapter mBtAdapter;
	ArrayAdapter<String> mDevices;
	/**
	 * BTdelete lists the paired devices only.
	 */
	boolean discover = true;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String row = device.getName() + "\n" + device.getAddress();
			// Matches the exact row text, so a device reported twice, or one that is already
			// listed as bonded, is added only once.
			if (mDevices.getPosition(row) < 0) mDevices.add(row);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_CANCELED);
		// Each row is drawn with the R.layout.message view.
		mDevices = new ArrayAdapter<String>(this, R.layout.message);
		setListAdapter(mDevices);
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices())
			mDevices.add(device.getName() + "\n" + device.getAddress());
		if (discover) {
			registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
			mBtAdapter.startDiscovery();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		if (discover) {
			// Undoes only what onCreate set up, because unregistering a receiver that was never
			// registered throws.
			mBtAdapter.cancelDiscovery();
			unregisterReceiver(mReceiver);
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The address is the row's last 17 characters.
		String row = mDevices.getItem(position);
		// A row such as "TPMS-1\n00:11:22:33:44:55" yields "00:11:22:33:44:55"; a colon-separated
		// address always has 17 characters, whatever the name.
		setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, row.substring(row.length() - 17)));
		finish();
	}
}
