/*
 * Checks the Bluetooth path end to end through Robolectric's Bluetooth: the enable request,
 * connecting to a saved adapter, frames fed in through the socket and shown on screen, commands
 * written out and their replies toasted, a lost link and a failed connect. TpmsTest starts car4t
 * and waits for its worker thread.
 */
package com.dalvavo.tpms_adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;

public class BluetoothTest extends TpmsTest {
	@Test
	public void refusingToEnableBluetoothCloses() {
		// Bluetooth is off, so car4t must ask to enable it first.
		start(car4t.truck, false);
		Intent ask = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(app).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.bt_not_enabled_leaving), toast());
		assertTrue(app.isFinishing());
	}

	@Test
	public void savedAdapterConnectsAndShowsFrames() throws Exception {
		connected(car4t.truck);
		assertEquals(app.getString(R.string.title_connected_to) + "TPMS-1", text(R.id.tv_title_state));
		assertEquals(app.getString(R.string.connect2) + "TPMS-1", toast());
		// 0xFA020304 at position 1 is the ID that StartTest shows as the first tyre's default.
		tpv(1, 0xFA020304, 25, 32);
		assertEquals("25", text(R.id.textView2));
		assertEquals("32 psi", text(R.id.textView1));
		assertEquals("3 V", text(R.id.textView3));
		assertEquals(R.drawable.btcnt, icon(R.id.btcnt0));
		// The frame's checksum is off by one, so it is dropped and the temperature stays 25 rather
		// than 40.
		feed(tpv(1, 0xFA020304, 40, 20, 150, true));
		assertEquals("25", text(R.id.textView2));
	}

	@Test
	public void idsAndLimitsAreWrittenAndTheRepliesToasted() throws Exception {
		connected(car4t.truck);
		click(R.id.mbtl2);
		click(R.id.buttonsave);
		ok();
		String atd = readApp();
		assertEquals(53, atd.length());
		assertTrue(atd.startsWith("ATD"));
		// A reply of "ATD\r\nOK" counts as a successful ID write.
		feed("ATD\r\nOK".getBytes());
		assertEquals(app.getString(R.string.idwok), toast());
		click(R.id.mbtl3);
		click(R.id.mbtl1);
		String atb = readApp();
		assertEquals(23, atb.length());
		assertEquals("ATB412D1B412D1B12", atb.substring(0, 17));
		// A reply to the limits command that is not OK gives the limit warning toast.
		feed("ERROR!!".getBytes());
		assertEquals(app.getString(R.string.Limwng), toast());
	}

	@Test
	public void aLostLinkIsToldAndShown() throws Exception {
		connected(car4t.car);
		// Closing the feeder ends the stream, so read gets -1 and failed runs in STATE_CONNECTED,
		// which toasts a lost connection and stops.
		toApp.close();
		while (car4t.mioOBDIIService.getState() == BTService.STATE_CONNECTED) Thread.sleep(10);
		idle(300);
		assertEquals(app.getString(R.string.connection_lost), toast());
		assertEquals(R.drawable.btlos, icon(R.id.btcnt0));
		assertEquals(BTService.STATE_NONE, car4t.mioOBDIIService.getState());
	}

	@Test
	public void aFailedConnectIsToldAndLeavesNoLink() throws Exception {
		// The socket that dev hands out is closed before car4t starts, so car4t's connect fails.
		dev.createRfcommSocketToServiceRecord(car4t.BT_UUID_SECURE).close();
		prefs().edit().putString("BTMAC address", ADDR).commit();
		start(car4t.car, true);
		assertEquals(app.getString(R.string.connect_failed), toast());
		assertEquals(app.getString(R.string.title_not_connected), text(R.id.tv_title_state));
		// stop, called by failed, resets the flag to 0.
		assertEquals(0, car4t.Btconnection);
	}
}
