/*
 * Feeds TPV and CAR frames to a connected car4t and checks the screen. An unknown sensor is
 * learned by its position. Rear tyres are judged by the rear limits on redraw. A frame whose
 * checksum byte is 0 is shown. A slow pressure fall is shown as a leak. A fault raises an alarm, a
 * sound and a notification. The car battery changes only when all three of its bytes agree.
 */
package com.dalvavo.tpms_adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;

public class TyreTest extends TpmsTest {
	View alarmImage() {
		return app.findViewById(R.id.imageView2);
	}

	@Test
	public void anUnknownSensorIsLearnedByPositionWithItsReading() throws Exception {
		connected(car4t.truck);
		tpv(1, 0xFA020304, 25, 32);
		// An unknown ID at position 3 takes tyre 3's slot, and its reading is shown there without
		// disturbing tyre 1.
		tpv(3, 0x12345678, 30, 40);
		assertEquals("12345678", text(R.id.textView15));
		assertEquals("40 psi", text(R.id.textView7));
		assertEquals("30", text(R.id.textView8));
		assertEquals("32 psi", text(R.id.textView1));
		// Frames at positions 0x2C and 7 leave the first tyre's ID in place.
		tpv(0x2C, 0x11111111, 30, 40);
		tpv(7, 0x22222222, 30, 40);
		assertEquals("FA020304", text(R.id.textView13));
		controller.pause().stop().destroy();
		// The learned ID is stored under BusId3 when car4t closes.
		assertEquals(0x12345678, prefs().getInt(car4t.BusId3, 0));
	}

	@Test
	public void aRedrawJudgesRearTyresByTheRearLimitsOnTheirOwnIcons() throws Exception {
		connected(car4t.truck);
		tpv(1, 0xFA020304, 25, 50);
		tpv(3, 0x7A020304, 25, 40);
		rotate();
		assertEquals(R.drawable.tflf, icon(R.id.imageView3));
		tpv(5, 0x0A020305, 25, 40);
		// Lowering the rear high limit below 40 psi, then pause and resume, makes the rear tyre's
		// 40 psi an alarm on the next redraw.
		prefs().edit().putInt("Rear_Pressure_High_Limit", 35).commit();
		controller.pause().resume();
		rotate();
		assertEquals(Color.RED, color(R.id.textView7));
		assertEquals(R.drawable.trr1f, icon(R.id.imageView7));
		// The front tyre keeps its own icon through the redraw.
		assertEquals(R.drawable.tflf, icon(R.id.imageView3));
	}

	@Test
	public void aFrameWhoseChecksumIsZeroIsShown() throws Exception {
		connected(car4t.car);
		byte[] frame = tpv(2, 0x0A020304, 5, 32, 150, false);
		// Per tpv's sum 10+2+3+4+55+32+150 = 256, the checksum byte is 0.
		assertEquals(0, frame[11]);
		feed(frame);
		assertEquals("5", text(R.id.textView5));
	}

	@Test
	public void aFallingPressureShowsTheLeakUntilItStops() throws Exception {
		connected(car4t.car);
		tpv(1, 0xFA020304, 25, 32);
		// Five readings at 30 after 32 show no leak; the sixth shows it, in orange (0xFFFF8000).
		for (int i = 0; i < 5; ++i) tpv(1, 0xFA020304, 25, 30);
		assertFalse(shown(R.id.leakage));
		tpv(1, 0xFA020304, 25, 30);
		assertTrue(shown(R.id.leakage));
		assertEquals(0xFFFF8000, color(R.id.textView1));
		tpv(1, 0xFA020304, 25, 30);
		assertTrue(shown(R.id.leakage));
		// Pressure back at 32 hides the leak.
		tpv(1, 0xFA020304, 25, 32);
		assertFalse(shown(R.id.leakage));
	}

	@Test
	public void aFaultSoundsTheAlarmAndNotifiesUntilItClears() throws Exception {
		connected(car4t.car);
		// 70 is above the default temperature limit: red text, the alarm background, the notify
		// sound and notification 6.
		tpv(1, 0xFA020304, 70, 32);
		assertEquals(Color.RED, color(R.id.textView2));
		assertEquals(R.drawable.alarm, shadowOf(alarmImage().getBackground()).getCreatedFromResId());
		assertEquals(R.raw.notify, shadowOf(Music.player).getSourceResId());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(6);
		assertEquals(app.getString(R.string.NoticesFault), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A normal reading clears the alarm image and turns the text green again.
		tpv(1, 0xFA020304, 25, 32);
		assertNull(alarmImage().getBackground());
		assertEquals(Color.GREEN, color(R.id.textView2));
	}

	@Test
	public void theCarBatteryIsShownWhenItsBytesAgree() throws Exception {
		connected(car4t.car);
		// Three equal bytes of 126 give 12.6 V, in tenths of a volt, shown with the next TPV
		// frame.
		feed(new byte[] {'C', 'A', 'R', 126, 126, 126});
		tpv(1, 0xFA020304, 25, 32);
		assertTrue(shown(R.id.BatteryField));
		assertEquals("12.6 V", text(R.id.textBattery));
		assertEquals(Color.BLUE, color(R.id.textBattery));
		// 118, 117, 118 disagree, so the shown value stays 12.6 V.
		feed(new byte[] {'C', 'A', 'R', 118, 117, 118});
		tpv(1, 0xFA020304, 25, 32);
		assertEquals("12.6 V", text(R.id.textBattery));
		// 118 three times gives 11.8 V, shown in red.
		feed(new byte[] {'C', 'A', 'R', 118, 118, 118});
		tpv(1, 0xFA020304, 25, 32);
		assertEquals("11.8 V", text(R.id.textBattery));
		assertEquals(Color.RED, color(R.id.textBattery));
	}
}
