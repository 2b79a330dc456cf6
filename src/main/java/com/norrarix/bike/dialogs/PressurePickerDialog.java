/*
 * Lets the user choose recommended, minimum and maximum pressure on three NumberPickers that share
 * one table of pressure steps, built from the unit index in the fragment arguments. Picker
 * positions, not pressures, come in as the string array [recommended, minimum, maximum]. Moving
 * the recommended picker repositions minimum and maximum through the unit's formulas, while the
 * minimum and maximum pickers reject moves that reach or pass the recommended one. The Set and
 * Dismiss buttons call back the hosting Activity as a PressureListener, and getSelectedPressures
 * turns positions back into pressures.
 */
package com.norrarix.bike.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.norrarix.bike.R;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.ConversionFormulas;

public class PressurePickerDialog extends DialogFragment {

	private NumberPicker minPicker;
	private NumberPicker recPicker;
	private NumberPicker maxPicker;
	private PressureListener listener;
	private int unitIndex;
	private String[] displayedValues;
	private float[] pressureValues;
	private String[] initialValues;
	private String formattedValue;

	public final int defaultUnitIndex = 0;

	public final int iconIds[] = { 112, 112, 163, 112 };

	public final int altIconIds[] = { 114, 114, 165, 114 };

	public static interface PressureListener {

		public void onSet(DialogFragment dialog);

		public void onDismiss(DialogFragment dialog);

	}

	// recommended, minimum and maximum pressure
	public float[] getSelectedPressures() {
		// Reads the live picker positions, so it only works after onCreateDialog has built the
		// pickers and the table.
		return new float[] { pressureValues[recPicker.getValue()],
				pressureValues[minPicker.getValue()],
				pressureValues[maxPicker.getValue()] };
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// If the activity does not implement PressureListener, the cast fails, the exception
			// is printed and listener stays null.
			listener = (PressureListener) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		View dialogView = inflater.inflate(R.layout.dialog_numberpicker, null);

		unitIndex = getArguments().getInt(
				"com.norrarix.bike.dialogs.PressurePicker.BUNDLE_KEY_PRESSURE_UNIT");

		initialValues = getArguments().getStringArray(
				"com.norrarix.bike.dialogs.PressurePicker.BUNDLE_KEY_PRESSURE_VAL");

		// unitIndex must be 0 to 3, the size of altIconIds; any other value throws
		// ArrayIndexOutOfBoundsException here.
		displayedValues = new String[altIconIds[unitIndex]];

		pressureValues = new float[altIconIds[unitIndex]];
		// 0.35 is the start for units 1 and 3, which only override stop.
		float start = 0.35f;
		float stop = 0;
		float step = 0;

		if (unitIndex == 0) {
			start = 35;
			stop = 595;
			step = 5;
		} else if (unitIndex == 2) {
			start = 4.5f;
			stop = 86.5f;
			step = 0.5f;
		}

		else {
			if (unitIndex == 1) {
				stop = 5.95f;
			} else {
				stop = 6.05f;
			}
			step = 0.05f;
		}

		// Math.round absorbs float error in the division. Unit 0 gives (595 - 35) / 5 + 1 = 113
		// steps and unit 2 gives (86.5 - 4.5) / 0.5 + 1 = 165; unit 1 gives 113 and unit 3 gives
		// 115.
		int length = Math.round((stop - start) / step) + 1;
		displayedValues = new String[length];
		pressureValues = new float[length];

		for (int i = 0; i < length; i++) {
			if (unitIndex == 0) {
				// Unit 0 values are whole numbers, e.g. index 3 is 35 + 3 * 5 = 50. Other units
				// keep the float sum, whose small error the fixed-decimal format hides.
				// String.format uses the default locale, so the decimal separator may be a comma.
				pressureValues[i] = Math.round(start + (i * step));
				formattedValue = String.format("%.0f", pressureValues[i]);
			} else {
				pressureValues[i] = start + (i * step);
				if (unitIndex == 2) {
					formattedValue = String.format("%.1f", pressureValues[i]);
				} else {
					formattedValue = String.format("%.2f", pressureValues[i]);
				}
			}
			displayedValues[i] = formattedValue;
		}

		minPicker = (NumberPicker) dialogView.findViewById(R.id.npMin);
		minPicker.setDisplayedValues(displayedValues);

		minPicker.setMaxValue(length - 1);
		minPicker.setMinValue(0);
		// Integer.valueOf throws NumberFormatException if the argument is not a whole number.
		minPicker.setValue(Integer.valueOf(initialValues[1]));
		minPicker.setWrapSelectorWheel(false);
		// This callback reads recPicker, which is only assigned below; it runs on user scrolling,
		// after all three pickers exist.
		minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				// A minimum at or above the recommended position is undone.
				if (newVal > recPicker.getValue() - 1) {
					picker.setValue(oldVal);
					return;
				}

				com.norrarix.bike.utils.DeviceInfo.TimeUtils
						.evaluateToInteger("i - (i * 15 / 100)",
								pressureValues[recPicker.getValue()]).intValue();
			}
		});
		recPicker = (NumberPicker) dialogView.findViewById(R.id.npRec);
		recPicker.setDisplayedValues(displayedValues);
		recPicker.setMaxValue(length - 1);
		recPicker.setMinValue(0);
		recPicker.setValue(Integer.valueOf(initialValues[0]));
		recPicker.setWrapSelectorWheel(false);

		recPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {

				// Both arrays are indexed by unitIndex, so each must hold one formula per unit.
				String lowEquation = ConversionFormulas.scale092AltFormulas[unitIndex];
				String highEquation = ConversionFormulas.scale125AltFormulas[unitIndex];

				// Keeps at least one step below the recommended value for the minimum.
				if (minPicker.getValue() == 0 && recPicker.getValue() == 0) {
					recPicker.setValue(1);
					newVal = 1;
				}

				// Likewise keeps one step above the recommended value for the maximum.
				if (maxPicker.getValue() == maxPicker.getMaxValue()
						&& recPicker.getValue() == recPicker.getMaxValue()) {

					int desiredPickerValue = recPicker.getMaxValue() - 1;
					recPicker.setValue(desiredPickerValue);
					newVal = desiredPickerValue;

				}

				if (unitIndex == 2) {
					if (newVal == recPicker.getMaxValue() - 1) {
						recPicker.setValue(recPicker.getMaxValue() - 2);
					}
				}

				// The formulas receive the recommended pressure, and the rounded result is set
				// directly as a picker position.
				minPicker.setValue(Math
						.round(com.norrarix.bike.utils.DeviceInfo.TimeUtils
								.evaluateToFloat(lowEquation,
										pressureValues[newVal])));
				maxPicker.setValue(Math
						.round(com.norrarix.bike.utils.DeviceInfo.TimeUtils
								.evaluateToFloat(highEquation,
										pressureValues[newVal])));
			}
		});

		maxPicker = (NumberPicker) dialogView.findViewById(R.id.npMax);
		maxPicker.setDisplayedValues(displayedValues);

		maxPicker.setMaxValue(length - 1);
		maxPicker.setMinValue(0);
		maxPicker.setValue(Integer.valueOf(initialValues[2]));
		maxPicker.setWrapSelectorWheel(false);
		maxPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				// A maximum at or below the recommended position is undone.
				if (newVal < recPicker.getValue() + 1) {
					picker.setValue(oldVal);
					return;
				}

				com.norrarix.bike.utils.DeviceInfo.TimeUtils
						.evaluateToInteger("i + (i * 35 / 100)",
								pressureValues[recPicker.getValue()]).intValue();
			}
		});

		// Clamps a restored minimum to one below the top. With 113 steps, an initial minimum of
		// 112 becomes 111.
		if (Integer.valueOf(initialValues[1]) >= (minPicker.getMaxValue() - 1)) {
			minPicker.setValue(minPicker.getMaxValue() - 1);
		}

		int rec = Integer.valueOf(initialValues[0]);
		int min = minPicker.getValue();

		// Keeps the recommended position below the top so the maximum can sit above it.
		if (rec >= recPicker.getMaxValue()) {
			rec = recPicker.getMaxValue() - 1;
			recPicker.setValue(rec);
		}

		// rec here is the clamped value, so a minimum equal to it is pushed one step down.
		if (rec == min) {
			int recVal = recPicker.getValue() - 1;
			minPicker.setValue(recVal);
		}

		// A restored maximum past the last position is moved to the top.
		if (Integer.valueOf(initialValues[2]) > maxPicker.getMaxValue()) {
			maxPicker.setValue(maxPicker.getMaxValue());
		}

		String title = Application
				.getStringRes(R.string.title_selectPressure);

		builder.setView(dialogView)
				.setTitle(title)
				.setPositiveButton(R.string.btn_set,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Passing the fragment lets the host call getSelectedPressures on
								// it.
								listener.onSet(PressurePickerDialog.this);
							}
						})
				.setNegativeButton(R.string.btn_dismiss,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								listener.onDismiss(PressurePickerDialog.this);

							}
						});

		return builder.create();

	}
}
