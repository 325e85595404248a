/*
 * Runs LearnQRCodeActivity from the ID page's QR buttons. The scanner's answer is given directly
 * and car4t gets its result back in Android's order. The tests check that scanned tyre IDs are
 * shown, confirmed and written, that a scan without IDs changes nothing, and that a scanned
 * adapter address is connected and saved.
 */
package com.dalvavo.tpms_adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class QrTest extends TpmsTest {
	/**
	 * Taps a QR button of the ID page, answers the scan with text and brings car4t back with the
	 * result as Android does.
	 */
	void scan(int button, String text) {
		click(R.id.mbtl2);
		click(button);
		ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
		// car4t is paused and stopped while the scanner is on top, as on a device.
		controller.pause().stop();
		LearnQRCodeActivity qr = Robolectric.buildActivity(LearnQRCodeActivity.class, asked.intent).setup().get();
		Intent scan = shadowOf(qr).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(qr).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		assertTrue(qr.isFinishing());
		// Restart, the result, then resume: the order in which Android returns to an activity.
		controller.restart();
		shadowOf(app).receiveResult(asked.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
		controller.resume();
		idle(300);
	}

	@Test
	public void learnedIdsAreShownAndWritten() throws Exception {
		connected(car4t.car);
		// candID110 scans in mode 0, so the four comma-separated IDs fill tyres 0 to 3 in order.
		scan(R.id.candID110, "FA020311,0A020312,7A020313,8A020314");
		assertEquals("FA020311", text(R.id.textView13));
		assertEquals("0A020312", text(R.id.textView14));
		assertEquals("8A020314", text(R.id.textView16));
		// A confirm dialog comes before anything is written.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ok();
		assertEquals("ATDFA0203110A0203127A0203138A020314", readApp().substring(0, 35));
		assertEquals(0x0A020312, prefs().getInt(car4t.CarId2, 0));
	}

	@Test
	public void aScanWithoutIdsChangesNone() throws Exception {
		connected(car4t.car);
		// No eight-digit hex token is present, so the result stays cancelled and the defaults
		// stay.
		scan(R.id.candID110, "no sensor here");
		click(R.id.mbtl1);
		assertEquals("FA020304", text(R.id.textView13));
		assertEquals(0, car4t.tIds[0]);
	}

	@Test
	public void aScannedAdapterIsConnected() {
		start(car4t.car, true);
		// Discards the picker request from the first start.
		shadowOf(app).getNextStartedActivityForResult();
		// candID111 scans in mode 1, so ADDR is checked, connected and saved.
		scan(R.id.candID111, ADDR);
		assertEquals(BTService.STATE_CONNECTED, car4t.mioOBDIIService.getState());
		assertEquals(ADDR, prefs().getString("BTMAC address", null));
	}
}
