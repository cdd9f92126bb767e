/*
 * Shows macros in a list: the base ArrayAdapter fills each row's main text view, and getView then
 * adds the macro text as a second line and picks an icon from the macro's type.
 */
package de.velnelix.gcodesimulator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MacroAdapter extends ArrayAdapter<GCodeMacro> {

	public MacroAdapter(Context context, int resource, GCodeMacro[] array) {
		super(context, resource, array);
	}

	public MacroAdapter(Context context, int resource, int textViewResourceId, GCodeMacro[] array) {
		super(context, resource, textViewResourceId, array);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		TextView tv = (TextView) row.findViewById(R.id.secondLine);
		GCodeMacro gi = this.getItem(position);
		tv.setText(gi.getMacro());
		// icon by macro type
		switch (gi.getType()) {
		case 1:
			ImageView iv = (ImageView) row.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.gcode);
			break;
		case 2:
			iv = (ImageView) row.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.mcode);
			break;
		case 3:
			iv = (ImageView) row.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.tcode);
			break;
		case 4:
			iv = (ImageView) row.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.unknown);
			break;
		case 5:
			iv = (ImageView) row.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.multi);
			break;

		case 6:
			iv = (ImageView) row.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.lastcode);
			break;

		}

		return row;
	}
}
