package de.velnelix.print;

import de.velnelix.gcodes.MemoryEfficientString;

/**
 * Holds the bytes last received from the controller, up to its size.
 */
public class ReceiveBuffer {

	private final byte[] buffer;

	private int length = 0;

	public ReceiveBuffer(int size) {
		buffer = new byte[size];
	}

	public void put(byte[] received) {
		// Longer input is cut to the buffer size, and each put replaces the content rather than
		// appending.
		length = Math.min(received.length, buffer.length);
		System.arraycopy(received, 0, buffer, 0, length);
	}

	public void copyInto(MemoryEfficientString target) {
		// The target grows if it is shorter than length.
		target.setBytes(buffer, length);
	}
}
