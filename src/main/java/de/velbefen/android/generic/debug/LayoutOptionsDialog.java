/*
 * Shows a full-screen debug dialog with device and display facts, checkbox rows and grid sliders.
 * Each checkbox stores a boolean and each slider stores an int in one shared preferences file,
 * which is opened once when the class loads. Other code, such as the grid view on every draw,
 * reads these values through the static getters. Some checkbox rows also copy their new value into
 * static flags of CustomTypeFaceTextView, and a restart button relaunches the owner activity.
 */
package de.velbefen.android.generic.debug;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import de.velbefen.android.generic.R;
import de.velbefen.android.generic.app.GenericAppContext;
import de.velbefen.android.generic.ui.view.CustomTypeFaceTextView;

public class LayoutOptionsDialog extends Dialog {

	public static final String PREFS_SHOW_SPACE_INFO = "pref_show_space_info";
	public static final String PREFS_SHOW_FONT_SIZE = "pref_show_font_size";
	public static final String PREFS_SHOW_FONT_TYPE_FACE = "pref_show_font_type_face";
	public static final String PREFS_SHOW_GRID = "pref_show_grid";
	public static final String PREFS_GRID_DP = "pref_grid_dp_between_lines";
	public static final String PREFS_GRID_LINES = "pref_grid_thin_lines_between_thick_lines";

	private static final String SHARED_PREFS = "VELBEFEN_PREFS";
	private static final SharedPreferences prefs;

	protected ViewGroup inflateCheckBoxRow(ViewGroup root, String desc,
			String prefskey) {
		return inflateCheckBoxRow(root, desc, prefskey,
				new CheckBoxOnClickListener());
	}

	protected ViewGroup inflateCheckBoxRow(ViewGroup root, String desc,
			String prefskey,
			CheckBoxOnClickListener listener) {
		// Inflating with attachToRoot returns the root rather than the row, so the new row is
		// taken as the root's last child.
		getLayoutInflater().inflate(
				R.layout.dialog_layout_options_row_checkbox, root, true);
		ViewGroup row = (ViewGroup) root.getChildAt(root.getChildCount() - 1);

		((TextView) row.findViewById(R.id.text)).setText(desc);
		CheckBox check = ((CheckBox) row.findViewById(R.id.check));
		boolean current = prefs.getBoolean(prefskey, false);
		check.setChecked(current);
		check.setOnClickListener(listener
				.setPrefsKey(prefskey));

		return row;
	}

	/**
	 * The slider works in offsets from min: progress runs from 0 to max and the stored value is
	 * min + progress. With min 1 and max 19 the values span 1 to 20, and a current value of 10
	 * sets progress 9.
	 */
	private void inflateSubSettings(ViewGroup root, String desc, int min,
			int max, final String prefskey, int current) {
		getLayoutInflater().inflate(
				R.layout.dialog_layout_options_row_subsettings, root, true);
		ViewGroup row = (ViewGroup) root.getChildAt(root.getChildCount() - 1);

		((TextView) row.findViewById(R.id.text)).setText(desc);

		final SeekBar seek = ((SeekBar) row.findViewById(R.id.progress));
		seek.setMax(max);
		seek.setProgress(current - min);

		final TextView currentText = ((TextView) row.findViewById(R.id.current));
		currentText.setText("" + current);

		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@SuppressLint("CommitPrefEdits")
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				currentText.setText("" + (min + progress));
				// Every slider movement writes the value synchronously with commit, and readers
				// see it on their next read.
				prefs.edit().putInt(prefskey, min + progress)
						.commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}
		});

	}

	public LayoutOptionsDialog(final Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		// The no-title feature must be requested before setContentView, because Android refuses
		// window features once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_layout_options);

		// The shown dpi is density times the default 160, and the smallest width is the smaller
		// real screen side divided by density. For example, 1080 x 1920 at density 3.0 shows 480
		// dpi and 360 dp.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		((TextView) findViewById(R.id.common_info)).setText(String
				.format("Manufacturer: %s, Model: %s, CodeName: %s\nApp version: %s\nPlatform: %s\nResolution: %s, Density: %s dpi\nSW DP: %s dp, 1dp is %s pixels",
						Build.MANUFACTURER,
						Build.MODEL,
						Build.DEVICE,
						GenericAppContext.getAppVersion(),
						GenericAppContext.isAmazon() ?
								"AMAZON" : "ANDROID",
						GenericAppContext.getDisplayRealSize().x
								+ " x "
								+ GenericAppContext.getDisplayRealSize().y,
						(int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT),
						Math.min(GenericAppContext.getDisplayRealSize().x
								/ metrics.density,
								GenericAppContext.getDisplayRealSize().y
										/ metrics.density),
						metrics.density));
		ViewGroup options = (ViewGroup) this.findViewById(R.id.options);
		// These rows override onClickExtended to copy the value just stored into the matching
		// static flag of CustomTypeFaceTextView.
		inflateCheckBoxRow(options, "Show font size (in dp)", PREFS_SHOW_FONT_SIZE,
				new CheckBoxOnClickListener() {
					@Override
					public void onClickExtended() {
						CustomTypeFaceTextView.DEBUG_SHOW_FONT_INFO = LayoutOptionsDialog
								.getPrefs(PREFS_SHOW_FONT_SIZE);
					}
				});

		inflateCheckBoxRow(options, "Show type face",
				PREFS_SHOW_FONT_TYPE_FACE,
				new CheckBoxOnClickListener() {
					@Override
					public void onClickExtended() {
						CustomTypeFaceTextView.DEBUG_SHOW_FONT_INFO_TYPE_FACE = LayoutOptionsDialog
								.getPrefs(PREFS_SHOW_FONT_TYPE_FACE);
					}
				});

		inflateCheckBoxRow(options, "Show space info (in dp)",
				PREFS_SHOW_SPACE_INFO,
				new CheckBoxOnClickListener() {
					@Override
					public void onClickExtended() {
						CustomTypeFaceTextView.DEBUG_SHOW_SPACE_INFO = LayoutOptionsDialog
								.getPrefs(PREFS_SHOW_SPACE_INFO);
					}
				});

		ViewGroup grid = inflateCheckBoxRow(options, "Show grid", PREFS_SHOW_GRID);

		// The checkbox row layout holds a nested options container, which is made visible here to
		// host the two grid sliders.
		ViewGroup grid_options = (ViewGroup) grid.findViewById(R.id.options);

		grid_options.setVisibility(View.VISIBLE);

		inflateSubSettings(grid_options, "Dp between lines", 1, 19, PREFS_GRID_DP,
				getGridDpBetweenLines());
		inflateSubSettings(grid_options, "Thin lines between thick lines", 0, 14,
				PREFS_GRID_LINES, getGridThinLinesBetweenThickLines());
		
		findViewById(R.id.restart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on an owner activity having been set on this dialog. The current activity
				// is finished and a new instance of the same class is started.
				Intent i = new Intent(context, getOwnerActivity().getClass());
				getOwnerActivity().finish();
				getOwnerActivity().startActivity(i);
			}
		});

	}

	/**
	 * Bound to one preference key through setPrefsKey, which returns the listener itself so it can
	 * be chained when the listener is created.
	 */
	private class CheckBoxOnClickListener implements View.OnClickListener {

		private String	prefsKey;

		public CheckBoxOnClickListener setPrefsKey(String val) {
			prefsKey = val;
			return this;
		}

		public void onClickExtended() {

		}

		@Override
		public final void onClick(View v) {
			prefs.edit().putBoolean(prefsKey, ((CheckBox) v).isChecked())
					.apply();
			onClickExtended();
		}

	};

	public static boolean getPrefs(String preference) {
		return prefs.getBoolean(preference, false);
	}

	/**
	 * Uses a default spacing of 10 dp when the slider has never been moved.
	 */
	public static int getGridDpBetweenLines() {
		return prefs.getInt(PREFS_GRID_DP, 10);
	}

	/**
	 * The default of 4 thin lines makes every fifth line thick.
	 */
	public static int getGridThinLinesBetweenThickLines() {
		return prefs.getInt(PREFS_GRID_LINES, 4);
	}

	static {
		// Runs once, on first use of the class, so GenericAppContext.context() must already return
		// a context by then.
		final Context context = GenericAppContext.context();
		prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
	}

}
