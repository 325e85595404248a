/*
 * Starts a separate JVM that runs stubs/UploadServer.java on a free local port with the expected
 * key, and points Util.upTPMSAPI at it for every test in the class. Each test stores wheel ids in
 * preferences, sends readings and waits for a toast. It then checks the toast text and the
 * "reading" lines that the server prints to the shared log file.
 */
package com.dalvavo.tpms_adapter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Uploads go to the upload service's stand-in, stubs/UploadServer.java, run on this machine.
 */
public class UploadTest extends TpmsTest {
	static final String KEY = Util.tpmsPOST_KEY;
	static Process server;
	static File log;

	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		// Binding to port 0 gets a free port, which is released before the server process binds
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		log = File.createTempFile("upload", ".log");
		// Merging stderr into the log lets the startup wait and readings() read all server output
		// from one file.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UploadServer.java",
				"" + port, KEY).redirectErrorStream(true).redirectOutput(log).start();
		while (!Files.readString(log.toPath()).contains("listening")) Thread.sleep(100);
		Util.upTPMSAPI = "http://127.0.0.1:" + port + "/upTPMS";
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * The key is static and aRefusedPostIsToldAsAFailure overwrites it, so it is restored for
	 * later tests.
	 */
	@After
	public void keepKey() {
		Util.tpmsPOST_KEY = KEY;
	}

	List<String> readings() throws Exception {
		return Files.readAllLines(log.toPath()).stream().filter(l -> l.startsWith("reading"))
				.collect(Collectors.toList());
	}

	/**
	 * Sends a reading and waits for the toast of its upload.
	 */
	void upload(int pos, int id) throws Exception {
		// Clearing old toasts makes toast() null until this upload answers; the loop gives up
		// after 200 × 10 = 2000 ms without failing.
		ShadowToast.reset();
		tpv(pos, id, 25, 32);
		for (int i = 0; i < 200 && toast() == null; ++i) idle(10);
	}

	@Test
	public void eachWheelPostsOnceUnderItsOwnId() throws Exception {
		prefs().edit().putInt(car4t.BusId1, 0x1A020304).putInt(car4t.BusId3, 0x3A020304)
				.putInt(car4t.BusId4, 0x4A020304).commit();
		// The log is kept for the whole class, so only lines after this count are checked.
		int before = readings().size();
		connected(car4t.truck);
		upload(1, 0x1A020304);
		assertEquals("資料上傳成功！", toast());
		String posted = readings().get(before);
		assertEquals("reading {minuteAverageBattery=3, minuteAverageTireTemperature=25, driverId=, "
				+ "minuteAverageTirePressure=32, minuteAverageNotes=, wheelNumber=1a020304}", posted);
		// Repeating wheel 1's reading must not post again, since only two new lines are expected.
		tpv(1, 0x1A020304, 25, 32);
		upload(3, 0x3A020304);
		List<String> all = readings();
		assertEquals(before + 2, all.size());
		assertEquals(true, all.get(before + 1).endsWith("wheelNumber=3a020304}"));
	}

	@Test
	public void aRefusedPostIsToldAsAFailure() throws Exception {
		prefs().edit().putInt(car4t.BusId2, 0x2A020304).commit();
		Util.tpmsPOST_KEY = "wrong";
		connected(car4t.truck);
		upload(2, 0x2A020304);
		assertEquals("資料上傳失敗!!!!!", toast());
	}
}
