package de.velnelix.gcodes;

import de.velnelix.Constants;

/**
 * A GCode that keeps its text as one byte a char.
 */
public class GCodeMemSave extends GCode {

	private final MemoryEfficientString codeline;

	public GCodeMemSave(String line, Constants.GCDEF gcode) {
		super(gcode);
		// Only the text is held here; the axis values stay in GCode.
		codeline = new MemoryEfficientString(line);
	}

	public MemoryEfficientString getCodeline() {
		return codeline;
	}
}
