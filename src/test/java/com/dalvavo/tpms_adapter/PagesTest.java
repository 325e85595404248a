/*
 * Drives car4t's pages through clicks: assigning candidate IDs to tyres and saving them, the limit
 * page's units and how saved limits judge readings, choosing the alarm sound, closing with Back,
 * and rotating or re-creating the screen.
 */
package com.dalvavo.tpms_adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PagesTest extends TpmsTest {
	@Test
	public void idPageAssignsCandidatesAndSavesThem() throws Exception {
		connected(car4t.car);
		click(R.id.mbtl2);
		// Two unknown IDs at position 0 become candidates rather than tyre IDs.
		tpv(0, 0x0B000001, 25, 32);
		tpv(0, 0x0B000002, 25, 32);
		assertEquals("0B000001", text(R.id.candID0));
		assertEquals("0B000002", text(R.id.candID1));
		click(R.id.candID1);
		assertEquals("0B000002", text(R.id.tirID0));
		// A second tap moves the same candidate on to the next tyre and frees the first slot.
		click(R.id.candID1);
		assertEquals("0B000002", text(R.id.tirID1));
		assertEquals("0", text(R.id.tirID0));
		click(R.id.candID0);
		assertEquals("0B000001", text(R.id.tirID0));
		// Tapping a tyre slot clears it.
		click(R.id.tirID1);
		assertEquals("0", text(R.id.tirID1));
		// Reset clears the candidates but not the tyres that are already assigned.
		app.findViewById(R.id.buttonreset).performClick();
		assertEquals("0", text(R.id.candID0));
		assertEquals("0", text(R.id.candID1));
		click(R.id.buttonsave);
		assertEquals("0B000001", text(R.id.textView13));
		// The confirm dialog lists empty tyre slots as FFFFFFFF.
		assertEquals("FFFFFFFF", text(R.id.textView14));
		// Declining saves nothing, and reopening the page starts with empty slots.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertFalse(prefs().contains(car4t.CarId1));
		click(R.id.mbtl2);
		assertEquals("0", text(R.id.tirID0));
		click(R.id.candID0);
		click(R.id.buttonsave);
		ok();
		// Confirming writes ATD with the chosen ID first, and the saved ID survives a full
		// restart.
		assertEquals("ATD0B000002", readApp().substring(0, 11));
		controller.pause().stop().destroy();
		start(car4t.car, true);
		assertEquals("0B000002", text(R.id.textView13));
	}

	@Test
	public void limitsShowInTheirUnitsAndJudgeReadingsOnceSaved() throws Exception {
		connected(car4t.car);
		click(R.id.mbtl3);
		((SeekBar) app.findViewById(R.id.TUSeekBar)).setProgress(70);
		assertEquals("70 \u2103", text(R.id.TUTextView));
		click(R.id.buttonDeg);
		// 70 °C converts to 70*9/5+32 = 158 °F, and the unit choice is saved as TempUnit 1.
		assertEquals("158 \u2109", text(R.id.TUTextView));
		assertEquals(1, prefs().getInt("TempUnit", 0));
		String[] units = {"310 kPa", "3.16 kg", "3.1 Bar", "45 psi"};
		// Each press moves to the next pressure unit; five presses go round all four once and land
		// on the one after psi, which is saved as 1.
		for (String u : units) {
			click(R.id.buttonPres);
			assertEquals(u, text(R.id.fPUTextView));
		}
		click(R.id.buttonPres);
		assertEquals(1, prefs().getInt("PressUnit", 0));
		click(R.id.mbtl1);
		assertEquals(70, prefs().getInt("Temperature_High_Limit", 0));
		// 68 is under the saved limit of 70, so it shows green; it reads 68*9/5+32 = 154.4, shown
		// as 154 °F, and 32 psi * 6.895 = 220.6, shown as 220 kPa.
		tpv(1, 0xFA020304, 68, 32);
		assertEquals(Color.GREEN, color(R.id.textView2));
		assertEquals("220 kPa", text(R.id.textView1));
		assertEquals("154 \u2109", text(R.id.textView2));
	}

	@Test
	public void theChosenSoundIsPlayedAndIsTheAlarm() throws Exception {
		connected(car4t.car);
		click(R.id.mbtl4);
		// Tapping a sound plays it at once as a preview.
		click(R.id.EditText03);
		assertEquals(R.raw.alarm15, shadowOf(Music.player).getSourceResId());
		click(R.id.mbtl1);
		assertEquals(R.raw.alarm15, prefs().getInt("Alarm_No", 0));
		// 50 psi trips an alarm, which plays the chosen sound.
		tpv(1, 0xFA020304, 25, 50);
		assertEquals(R.raw.alarm15, shadowOf(Music.player).getSourceResId());
	}

	@Test
	public void backClosesStopsTheLinkAndKeepsLearnedIds() throws Exception {
		// Counts the timer threads before the test, so that closing is shown to leave none behind.
		long timers = timers();
		connected(car4t.car);
		tpv(2, 0x12345678, 25, 32);
		click(R.id.goback0);
		assertTrue(app.isFinishing());
		controller.pause().stop().destroy();
		assertNull(car4t.mioOBDIIService);
		assertEquals(0, car4t.Btconnection);
		// The ID learned at position 2 is stored under CarId2 when car4t closes.
		assertEquals(0x12345678, prefs().getInt(car4t.CarId2, 0));
		Thread.sleep(100);
		assertEquals(timers, timers());
	}

	static long timers() {
		// java.util.Timer names its threads "Timer-" plus a number by default.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void rotationKeepsThePageTheLimitsAndTheSound() throws Exception {
		connected(car4t.car);
		click(R.id.mbtl3);
		((SeekBar) app.findViewById(R.id.TUSeekBar)).setProgress(80);
		click(R.id.mbtl4);
		click(R.id.EditText05);
		car4t before = app;
		rotate();
		// Same instance: car4t handles the configuration change itself, without being re-created.
		assertSame(before, controller.get());
		assertTrue(shown(R.id.alarmll));
		click(R.id.mbtl1);
		assertEquals(80, prefs().getInt("Temperature_High_Limit", 0));
		assertEquals(R.raw.alarm17, prefs().getInt("Alarm_No", 0));
		Bundle saved = new Bundle();
		// A real re-create from saved state opens the main page again, not the page that was
		// showing.
		controller.saveInstanceState(saved).pause().stop().destroy();
		controller = Robolectric.buildActivity(car4t.class).setup(saved);
		app = controller.get();
		assertTrue(shown(R.id.ll1));
	}
}
