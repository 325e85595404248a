/*
 * Holds the most recent tyre reading and car battery value in static fields, each paired with a
 * flag. Storing a value and setting its flag are separate calls, as are checking, reading and
 * clearing. A new value stored before the flag is cleared overwrites the old one. Nothing here
 * locks.
 */
package com.dalvavo.tpms_adapter;

/**
 * The latest frame from the adapter. car4t's mHandler stores it, and its runnables read it on the
 * same UI thread.
 */
public class Constants {
	/**
	 * The position byte of the latest frame, as putpos stored it.
	 */
	private static int pos;
	/**
	 * 0 ID, 1 temperature, 2 pressure, 3 voltage.
	 */
	private static int tpmsData[] = new int[4];
	private static boolean newreceived = false, newBattery = false;
	private static int carBattery;

	public static void putpos(int p) {
		pos = p;
	}

	public static int getpos() {
		return pos;
	}

	public static void putTpmsData(int index, int value) {
		// index must be 0 to 3, or the array throws.
		tpmsData[index] = value;
	}

	public static int getTpmsData(int index) {
		return tpmsData[index];
	}

	public static void setnewreceived() {
		newreceived = true;
	}

	public static boolean isnewreceived() {
		return newreceived;
	}

	public static void clearnewreceived() {
		newreceived = false;
	}

	/**
	 * In tenths of a volt.
	 */
	public static void putCarBattery(int b) {
		carBattery = b;
	}

	public static int getCarBattery() {
		return carBattery;
	}

	public static void setBattery() {
		newBattery = true;
	}

	public static boolean isnewBattery() {
		return newBattery;
	}

	public static void clearBattery() {
		newBattery = false;
	}
}
