package de.velnelix.gcodesimulator;

/**
 * A macro slot: a name and its command (one or more G-code lines and keywords).
 */
public class GCodeMacro {

	public static final String LASTCOMMAND = "LAST COMMAND";

	private String macroName;

	private String macro;

	public GCodeMacro(String macroName, String macro) {
		this.macroName = macroName;
		this.macro = macro;
	}

	public String getMacro() {
		return macro;
	}

	public void setMacro(String macro) {
		this.macro = macro;
	}

	public String getMacroName() {
		return macroName;
	}

	public void setMacroName(String macroName) {
		this.macroName = macroName;
	}

	/**
	 * 6 the last command slot, 5 several lines or a keyword such as [PAUSE], 1 G, 2 M, 3 T, 4
	 * anything else.
	 */
	public int getType() {
		String cmd = macro.trim().toUpperCase();
		// The name is checked first, so the last command slot is 6 whatever its command holds.
		if (LASTCOMMAND.equals(macroName))
			return 6;
		// Trimming comes first, so a trailing newline alone does not make a macro multi-line.
		// Uppercasing makes "g28" type 1.
		if (cmd.contains("\n") || cmd.startsWith("["))
			return 5;
		if (cmd.startsWith("G"))
			return 1;
		if (cmd.startsWith("M"))
			return 2;
		if (cmd.startsWith("T"))
			return 3;
		return 4;
	}

	public String toString() {
		return macroName;
	}
}
