/*
 * Draws an optional debug grid across the whole of its parent. On every draw it reads
 * LayoutOptionsDialog's stored preferences: whether the grid is on, how many dp apart the lines
 * are, and how many thin lines sit between thick ones. Setting changes show up on the next redraw.
 */
package de.velbefen.android.generic.debug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.LinearLayout;

import de.velbefen.android.generic.app.GenericAppContext;

public class GridView extends LinearLayout {

	private final Paint	gridPaintThin;
	private final Paint	gridPaintThick;

	public GridView(Context context) {
		super(context);

		gridPaintThin = new Paint();
		gridPaintThin.setColor(Color.parseColor("#44000000"));
		gridPaintThin.setStyle(Paint.Style.STROKE);
		gridPaintThin.setStrokeWidth(1);

		gridPaintThick = new Paint();
		gridPaintThick.setColor(Color.parseColor("#FF000000"));
		gridPaintThick.setStyle(Paint.Style.STROKE);
		gridPaintThick.setStrokeWidth(1);

		// A background, even a fully transparent one, makes the layout draw itself, so onDraw is
		// called.
		setBackgroundColor(Color.parseColor("#00FFFFFF"));
	}

	public static LayoutParams getDefaultLayoutParams () {
		return new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (LayoutOptionsDialog.getPrefs(LayoutOptionsDialog.PREFS_SHOW_GRID)) {
			int pxBetweenLines = GenericAppContext.dp2px(LayoutOptionsDialog
					.getGridDpBetweenLines());
			// Every thin-th line uses the thick paint. With the default of 4, thin is 5, so
			// counters 0, 5 and 10 draw thick lines with four thin ones between them.
			int thin = LayoutOptionsDialog.getGridThinLinesBetweenThickLines() + 1;
			int i = 0;
			int counter = 0;
			while (i < canvas.getWidth()) {
				canvas.drawLine(i, 0, i, canvas.getHeight(),
						(counter % thin == 0 ? gridPaintThick : gridPaintThin));
				i += pxBetweenLines;
				counter++;
			}
			i = 0;
			counter = 0;
			while (i < canvas.getHeight()) {
				canvas.drawLine(0, i, canvas.getWidth(), i,
						(counter % thin == 0 ? gridPaintThick : gridPaintThin));
				i += pxBetweenLines;
				counter++;
			}
		}
	}

}
