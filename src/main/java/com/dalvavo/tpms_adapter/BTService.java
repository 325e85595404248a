/*
 * Runs one Bluetooth RFCOMM link at a time on a worker thread, which either accepts one incoming
 * connection or connects out to a given device, then reads until the stream ends or fails.
 * Everything the UI needs goes to mHandler as messages: state changes, the peer's name, each read
 * buffer and the failure toasts. begin always calls stop first, and mThread marks the current
 * worker, so a worker that is no longer mThread closes its socket and ends without reporting. The
 * blocking accept, connect and read run outside the lock, while every shared field changes under
 * it.
 */
package com.dalvavo.tpms_adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Bluetooth link to the TPMS adapter. It connects to the adapter, or listens for it, on an
 * RFCOMM socket, hands every read to car4t's mHandler and writes car4t's commands. One thread runs
 * the link at a time: connect, start and stop end the thread before them.
 */
public class BTService {
	private static final String TAG = "BTService";
	/**
	 * These values travel as arg1 of MESSAGE_STATE_CHANGE messages.
	 */
	public static final int STATE_NONE = 0, STATE_LISTEN = 1, STATE_CONNECTING = 2, STATE_CONNECTED = 3;
	private final Context mContext;
	private final Handler mHandler;
	private final BluetoothAdapter mAdapter;
	private int mState = STATE_NONE;
	/**
	 * The current worker, or null after stop; workers compare themselves with it to learn whether
	 * they were replaced.
	 */
	private Thread mThread;
	/**
	 * The server socket or socket that mThread waits on, closed when the thread is ended.
	 */
	private Closeable mSocket;
	/**
	 * Set only once a link is up; while it is null, write drops its data.
	 */
	private OutputStream mOut;

	public BTService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		// arg1 carries the new state and arg2 is unused (-1).
		mHandler.obtainMessage(car4t.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Listens for the adapter to connect.
	 */
	public synchronized void start() {
		// A null device sends the worker down the listening branch, which always uses the secure
		// server socket.
		begin(STATE_LISTEN, null, true);
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		begin(STATE_CONNECTING, device, secure);
	}

	public synchronized void stop() {
		// Interrupting does not end a blocked socket call; closing mSocket below makes accept,
		// connect or read throw.
		if (mThread != null) mThread.interrupt();
		// Clearing mThread first means the old worker's later hold or failed call sees that it is
		// stale and stays quiet.
		mThread = null;
		close(mSocket);
		mSocket = null;
		mOut = null;
		car4t.Btconnection = 0;
		// Runs even when nothing was connected, so every begin sends STATE_NONE before its own
		// state.
		setState(STATE_NONE);
	}

	/**
	 * Writes a command to the adapter. Nothing is written while not connected.
	 */
	public synchronized void write(byte[] out) {
		if (mOut == null) return;
		try {
			// Holding the lock keeps this write from overlapping stop clearing mOut; a failed
			// write is only logged and leaves the link up.
			mOut.write(out);
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	/**
	 * Callers hold the lock, so the new worker's first synchronized hold cannot run before mThread
	 * is assigned.
	 */
	private void begin(int state, final BluetoothDevice device, final boolean secure) {
		stop();
		setState(state);
		mThread = new Thread() {
			public void run() {
				try {
					BluetoothSocket socket;
					BluetoothDevice remote = device;
					if (device == null) {
						BluetoothServerSocket server = mAdapter.listenUsingRfcommWithServiceRecord(TAG, car4t.BT_UUID_SECURE);
						// Registered before accept so that stop can close it and end the wait; a
						// replaced worker closes it here and throws.
						hold(server);
						socket = server.accept();
						remote = socket.getRemoteDevice();
						// Only one client is accepted; mSocket still names the server socket until
						// read's hold replaces it.
						close(server);
					} else {
						// A running discovery slows down a connect, so it is cancelled first.
						mAdapter.cancelDiscovery();
						socket = secure ? device.createRfcommSocketToServiceRecord(car4t.BT_UUID_SECURE)
								: device.createInsecureRfcommSocketToServiceRecord(car4t.BT_UUID_SECURE);
						hold(socket);
						socket.connect();
					}
					// remote is the accepted peer when listening and the given device otherwise;
					// read returns only by throwing.
					read(socket, remote.getName());
				} catch (IOException e) {
					// Every failure lands here, including those caused by stop closing the socket;
					// failed decides whether to report it.
					failed(this);
				}
			}
		};
		mThread.start();
	}

	/**
	 * Keeps the socket of the running thread, so that stop can close it. An ended thread closes it
	 * and stops.
	 */
	private synchronized void hold(Closeable socket) throws IOException {
		// Checking and storing under one lock means stop cannot run between the check and the
		// assignment.
		if (Thread.currentThread() != mThread) {
			close(socket);
			throw new IOException("stopped");
		}
		mSocket = socket;
	}

	private void read(BluetoothSocket socket, String name) throws IOException {
		InputStream in = socket.getInputStream();
		synchronized (this) {
			// Checks again that this worker is still current before it publishes the output
			// stream.
			hold(socket);
			mOut = socket.getOutputStream();
			car4t.Btconnection = 1;
			// The name message is queued before STATE_CONNECTED, and both are sent under the lock
			// together with mOut.
			send(car4t.MESSAGE_DEVICE_NAME, car4t.DEVICE_NAME, name);
			setState(STATE_CONNECTED);
		}
		while (true) {
			// A new buffer for each read, as mHandler reads it later on the UI thread.
			byte[] buffer = new byte[1024];
			int bytes = in.read(buffer);
			// End of stream (-1) becomes an IOException, so it takes the same failed path as a
			// read error.
			if (bytes < 0) throw new IOException("end of stream");
			// arg1 is the number of valid bytes; one frame may arrive split over several messages.
			mHandler.obtainMessage(car4t.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
		}
	}

	/**
	 * The connect failed or the link was lost. A thread that was ended on purpose says nothing.
	 */
	private synchronized void failed(Thread thread) {
		if (thread != mThread) return;
		// A link that was up reports a lost connection; a failed listen or connect sends
		// MESSAGE_CONNECTION_UNSUCCESS. Both put the text under TOAST.
		if (mState == STATE_CONNECTED)
			send(car4t.MESSAGE_TOAST, car4t.TOAST, mContext.getString(R.string.connection_lost));
		else
			send(car4t.MESSAGE_CONNECTION_UNSUCCESS, car4t.TOAST, mContext.getString(R.string.connect_failed));
		// Ends in STATE_NONE and starts no new listen.
		stop();
	}

	private void send(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Accepts null so that stop works when no socket was held; close errors are only logged.
	 */
	private static void close(Closeable socket) {
		if (socket == null) return;
		try {
			socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}
}
