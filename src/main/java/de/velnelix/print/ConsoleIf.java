package de.velnelix.print;

/**
 * Where printer traffic and messages are shown; may be called from any thread.
 */
public interface ConsoleIf {

	/**
	 * Implementations must accept calls from background threads.
	 */
	void appendText(String txt);
}
