/*
 * Shows BTcandidate's list without discovery, so only bonded devices appear.
 */
package com.dalvavo.tpms_adapter;

import android.os.Bundle;

/**
 * Lists the paired devices; car4t removes the bond of the one tapped.
 */
public class BTdelete extends BTcandidate {
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, which reads it.
		discover = false;
		super.onCreate(savedInstanceState);
	}
}
