package de.velnelix;

import de.velnelix.gcodes.GCode;
import de.velnelix.gcodes.GCodeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The G-code commands of a file, split into layers where Z rises. Layer 0 holds the lines before the
 * first rise, so layer n is the n-th printed layer.
 */
public class Model {

	private final List<GCode> lines = new ArrayList<GCode>();

	private final List<Layer> layers = new ArrayList<Layer>();

	public Model(InputStream in) throws IOException {
		// ISO-8859-1 maps each byte to one char, so MemoryEfficientString can turn it back into
		// the same byte.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
		float z = 0;
		// Layer 0 always exists, even for an empty file.
		layers.add(new Layer(0));
		String line;
		while ((line = reader.readLine()) != null) {
			// Empty and comment-only lines get no answer from a printer, so they are not kept.
			if (line.replaceAll(";.*", "").trim().isEmpty())
				continue;
			// The index is the line's place among kept lines, since skipped lines are not counted.
			GCode gc = GCodeFactory.getGCode(line, lines.size());
			// Only a new highest Z starts a layer: Z0.2, Z0.4, Z0.2, Z0.6 starts layers at the
			// first 0.2, the 0.4 and the 0.6.
			if (gc.isInitialized(GCode.Z) && gc.getZ() > z) {
				z = gc.getZ();
				layers.add(new Layer(lines.size()));
			}
			lines.add(gc);
		}
		reader.close();
	}

	public int size() {
		return lines.size();
	}

	public GCode getLine(int idx) {
		return lines.get(idx);
	}

	public Layer getLayer(int nr) {
		return layers.get(nr);
	}
}
