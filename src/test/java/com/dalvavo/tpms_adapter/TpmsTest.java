/*
 * Supplies the shared setup and helpers for car4t's tests. reset clears the static state kept in
 * car4t and Constants and names the fake adapter. start and connected launch the activity, the
 * second with a saved address. The helpers then feed bytes through the socket, read what car4t
 * wrote, click views and read their text, colour, icon or visibility. Each step ends in idle,
 * which waits for the Bluetooth thread before running the main looper.
 */
package com.dalvavo.tpms_adapter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts car4t as Android does, with Robolectric's Bluetooth standing in for the phone's and its
 * socket for the TPMS adapter.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TpmsTest {
	/**
	 * The address of dev, the fake adapter that tests connect to.
	 */
	static final String ADDR = "00:11:22:33:44:55";
	ActivityController<car4t> controller;
	car4t app;
	BluetoothAdapter adapter;
	BluetoothDevice dev;
	BluetoothSocket socket;
	InputStream fromApp;
	OutputStream toApp;

	@Before
	public void reset() {
		car4t.mioOBDIIService = null;
		car4t.Btconnection = 0;
		car4t.Machinestate = 0;
		Arrays.fill(car4t.carIds, 0);
		Arrays.fill(car4t.tIds, 0);
		for (int i = 0; i < 4; ++i) Constants.putTpmsData(i, 0);
		Constants.clearnewreceived();
		Constants.clearBattery();
		// Gives every media source an empty info, so MediaPlayer.create finds every raw sound.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		adapter = BluetoothAdapter.getDefaultAdapter();
		dev = adapter.getRemoteDevice(ADDR);
		shadowOf(dev).setName("TPMS-1");
	}

	@After
	public void stopLink() {
		// Stops the worker so that it does not outlive the test.
		if (car4t.mioOBDIIService != null) car4t.mioOBDIIService.stop();
	}

	static SharedPreferences prefs() {
		// The preferences file whose saved values the tests inspect.
		return RuntimeEnvironment.getApplication().getSharedPreferences("iTPMS.dat", Context.MODE_PRIVATE);
	}

	car4t start(int type, boolean bt) {
		// VType is static and must be set before the activity is created.
		car4t.VType = type;
		shadowOf(adapter).setEnabled(bt);
		controller = Robolectric.buildActivity(car4t.class).setup();
		app = controller.get();
		idle(200);
		return app;
	}

	/**
	 * Starts with a saved adapter address, so car4t connects to it at once.
	 */
	car4t connected(int type) throws Exception {
		prefs().edit().putString("BTMAC address", ADDR).commit();
		start(type, true);
		// The test relies on this socket being the one car4t connected with, so its feeder and
		// sink are car4t's input and output.
		socket = dev.createRfcommSocketToServiceRecord(car4t.BT_UUID_SECURE);
		toApp = shadowOf(socket).getInputStreamFeeder();
		fromApp = shadowOf(socket).getOutputStreamSink();
		idle(200);
		return app;
	}

	/**
	 * Lets the Bluetooth thread end its connect and hand on what it read, then runs the UI thread
	 * for ms.
	 */
	void idle(int ms) {
		try {
			// Sleeps at least once, then waits while a connect is still running or fed bytes
			// remain unread; && binds tighter than ||.
			do Thread.sleep(50);
			while (car4t.mioOBDIIService != null && car4t.mioOBDIIService.getState() == BTService.STATE_CONNECTING
					|| socket != null && socket.getInputStream().available() > 0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The main looper is paused, so posted messages and delayed runnables run only here, up to
		// ms ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Turns the screen; car4t handles the change itself.
	 */
	void rotate() {
		Configuration turned = new Configuration(app.getResources().getConfiguration());
		// Flips between landscape and portrait.
		turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		idle(200);
	}

	void feed(byte[] bytes) throws Exception {
		// Flushed, then idle lets the worker read the bytes and the UI handle them.
		toApp.write(bytes);
		toApp.flush();
		idle(300);
	}

	/**
	 * A TPV frame with a correct checksum, unless bad.
	 */
	static byte[] tpv(int pos, int id, int temp, int psi, int volt, boolean bad) {
		// Twelve bytes: "TPV", the position, the ID with its high byte first, temp+50, psi, volt
		// and a checksum.
		byte[] f = {'T', 'P', 'V', (byte) pos, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id,
				(byte) (temp + 50), (byte) psi, (byte) volt, 0};
		int sum = 0;
		for (int i = 4; i < 11; ++i) sum += f[i] & 0xFF;
		// The checksum is the low byte of the sum of bytes 4 to 10; for (2, 0x0A020304, 5, 32,
		// 150) that is 10+2+3+4+55+32+150 = 256, so the byte is 0.
		f[11] = (byte) (bad ? sum + 1 : sum);
		return f;
	}

	void tpv(int pos, int id, int temp, int psi) throws Exception {
		feed(tpv(pos, id, temp, psi, 150, false));
	}

	String readApp() throws Exception {
		byte[] b = new byte[fromApp.available()];
		fromApp.read(b);
		// ISO-8859-1 maps each byte to one char, so lengths equal byte counts.
		return new String(b, "ISO-8859-1");
	}

	String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	int color(int id) {
		return ((TextView) app.findViewById(id)).getCurrentTextColor();
	}

	void click(int id) {
		app.findViewById(id).performClick();
		idle(200);
	}

	/**
	 * Answers the latest dialog with its positive button.
	 */
	void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	int icon(int id) {
		// The resource id the drawable was made from.
		return shadowOf(((ImageView) app.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	boolean shown(int id) {
		View v = app.findViewById(id);
		// A view that does not exist counts as not shown.
		return v != null && v.getVisibility() == View.VISIBLE;
	}
}
