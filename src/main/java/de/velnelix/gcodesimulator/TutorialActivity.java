package de.velnelix.gcodesimulator;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the tutorial text; opened from the About settings.
 */
public class TutorialActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tutorial lives entirely in the layout; nothing else is set up here.
		setContentView(R.layout.activity_tutorial);
	}
}
