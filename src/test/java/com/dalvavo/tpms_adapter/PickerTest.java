/*
 * Covers choosing the adapter from the device list: the first start picks and saves an address,
 * later starts connect to it without asking, Back connects nothing, the menu offers a connect only
 * while unlinked, and removing a bond either unpairs the device or toasts why it could not.
 */
package com.dalvavo.tpms_adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.Menu;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class PickerTest extends TpmsTest {
	/**
	 * A second bonded device named TPMS-2, next to dev (TPMS-1).
	 */
	static final String OTHER = "66:77:88:99:AA:BB";

	void pair() {
		Set<BluetoothDevice> bonded = new HashSet<>();
		bonded.add(dev);
		bonded.add(adapter.getRemoteDevice(OTHER));
		shadowOf(adapter.getRemoteDevice(OTHER)).setName("TPMS-2");
		shadowOf(adapter).setBondedDevices(bonded);
	}

	/**
	 * Opens the picker that car4t asked for, taps the row of address and hands the answer back.
	 */
	void pick(Class<? extends BTcandidate> picker, String address) {
		ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
		// Fails unless car4t asked for exactly this picker class.
		assertEquals(picker.getName(), asked.intent.getComponent().getClassName());
		BTcandidate list = Robolectric.buildActivity(picker, asked.intent).setup().get();
		int row = 0;
		while (!list.mDevices.getItem(row).endsWith(address)) ++row;
		shadowOf(list.getListView()).performItemClick(row);
		// Hands the picker's result back the way Android would.
		shadowOf(app).receiveResult(asked.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		idle(300);
	}

	@Test
	public void firstStartPicksTheAdapterAndTheNextStartConnectsToIt() {
		pair();
		start(car4t.car, true);
		// Picking saves the address under "BTMAC address" and connects.
		pick(BTcandidate.class, OTHER);
		assertEquals(OTHER, prefs().getString("BTMAC address", null));
		assertEquals(BTService.STATE_CONNECTED, car4t.mioOBDIIService.getState());
		controller.pause().stop().destroy();
		// Clears Robolectric's static device state before the second start.
		ShadowBluetoothDevice.reset();
		start(car4t.car, true);
		// With an address saved, no picker is asked for.
		assertNull(shadowOf(app).getNextStartedActivityForResult());
		assertEquals(BTService.STATE_CONNECTED, car4t.mioOBDIIService.getState());
	}

	@Test
	public void backInThePickerConnectsNothing() {
		pair();
		start(car4t.car, true);
		ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
		BTcandidate list = Robolectric.buildActivity(BTcandidate.class, asked.intent).setup().get();
		// Discovery runs while BTcandidate is open.
		assertTrue(adapter.isDiscovering());
		list.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		shadowOf(app).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		// A cancelled pick leaves the link at STATE_NONE.
		assertEquals(BTService.STATE_NONE, car4t.mioOBDIIService.getState());
	}

	@Test
	public void menuConnectsOnlyWhileNotConnected() throws Exception {
		connected(car4t.car);
		Menu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		app.onPrepareOptionsMenu(menu);
		// The first menu item is disabled while connected and enabled once the link is stopped.
		assertFalse(menu.getItem(0).isEnabled());
		car4t.mioOBDIIService.stop();
		app.onPrepareOptionsMenu(menu);
		assertTrue(menu.getItem(0).isEnabled());
		app.onOptionsItemSelected(menu.getItem(0));
		assertEquals(BTcandidate.class.getName(),
				shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void removeBondUnpairsTheChosenDeviceOrToldWhyNot() {
		pair();
		shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
		// dev is bonded, so removing its bond can succeed.
		shadowOf(dev).setCreatedBond(true);
		start(car4t.car, true);
		shadowOf(app).getNextStartedActivityForResult();
		Menu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		app.onOptionsItemSelected(menu.findItem(R.id.removebond));
		pick(BTdelete.class, ADDR);
		assertEquals(BluetoothDevice.BOND_NONE, dev.getBondState());
		app.onOptionsItemSelected(menu.findItem(R.id.removebond));
		// OTHER throws a SecurityException; because the call goes through reflection, it arrives
		// wrapped in InvocationTargetException, whose text is toasted.
		shadowOf(adapter.getRemoteDevice(OTHER)).setShouldThrowSecurityExceptions(true);
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(BTdelete.EXTRA_DEVICE_ADDRESS, OTHER));
		assertTrue(toast().startsWith("java.lang.reflect.InvocationTargetException"));
	}
}
