package de.velnelix.gcodes;

import de.velnelix.Constants;

/**
 * A parsed G-code line: its code, the values it sets and the text to send.
 */
public abstract class GCode {

	/** Masks for setInitialized: which of E, F, X, Y, Z the line sets */
	public static final short E = 1, F = 2, X = 4, Y = 8, Z = 16;

	protected final Constants.GCDEF gcode;

	/**
	 * A bit set of the masks above. A value counts only where its bit is set; otherwise it stays
	 * 0.
	 */
	protected short initialized = 0;

	protected float x, y, z, e, f;

	protected GCode(Constants.GCDEF gcode) {
		this.gcode = gcode;
	}

	public void setInitialized(short mask, float value) {
		initialized |= mask;
		// mask must be a single flag: a combined mask sets its bits but stores the value nowhere.
		switch (mask) {
		case E:
			e = value;
			break;
		case F:
			f = value;
			break;
		case X:
			x = value;
			break;
		case Y:
			y = value;
			break;
		case Z:
			z = value;
			break;
		}
	}

	public boolean isInitialized(short mask) {
		// True when any bit of mask is set.
		return (initialized & mask) != 0;
	}

	public Constants.GCDEF getGcode() {
		return gcode;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public float getE() {
		return e;
	}

	public float getF() {
		return f;
	}

	/** The line's text to send, without a trailing newline */
	public abstract MemoryEfficientString getCodeline();

	public String toString() {
		return getCodeline().toString();
	}
}
