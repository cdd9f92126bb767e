package de.velnelix.gcodesimulator;

import de.velnelix.Constants;
import de.velnelix.gcodes.GCode;
import de.velnelix.gcodes.GCodeFactory;
import de.velnelix.gcodes.MemoryEfficientString;

/**
 * A G-code line for the SQLite store: the parsed line and its line index.
 */
public class GCodeDB {

	private final int lineindex;

	private final GCode gc;

	public GCodeDB(String line, int lineindex) {
		this.lineindex = lineindex;
		// The line is parsed once here; lineindex is kept in this class, since GCode does not keep
		// it.
		this.gc = GCodeFactory.getGCode(line, lineindex);
	}

	public int getLineindex() {
		return lineindex;
	}

	/** The line's bytes for the blob column */
	public byte[] getData() {
		// Each call makes a new array of exactly the line's length.
		return gc.getCodeline().getBytes();
	}

	public MemoryEfficientString getCodeline() {
		return gc.getCodeline();
	}

	public Constants.GCDEF getGcode() {
		return gc.getGcode();
	}

	public float getX() {
		return gc.getX();
	}

	public float getY() {
		return gc.getY();
	}

	public float getZ() {
		return gc.getZ();
	}

	public float getE() {
		return gc.getE();
	}

	public float getF() {
		return gc.getF();
	}
}
