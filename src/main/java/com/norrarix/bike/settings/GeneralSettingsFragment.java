/*
 * Builds the in-app settings screen from XML, titles each entry from stored preferences and wires
 * its listeners. The unit pickers and the alarm tone open dialogs with request codes 3, 4 and 2;
 * the dialogs call back into onItemSelected, onPositive and onNegative with the same codes. A unit
 * choice is saved at once. An alarm tone is only previewed and held in alarmToneIndex until
 * confirmed. Other entries handle sign-out, auto night mode, the zero-pressure alert, overlay
 * permission and emailing log files.
 */
package com.norrarix.bike.settings;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrarix.bike.R;
import com.norrarix.bike.activities.BaseActivity;
import com.norrarix.bike.dialogs.ChoiceDialog;
import com.norrarix.bike.dialogs.ConfirmDialogs;
import com.norrarix.bike.dialogs.ItemListDialog;
import com.norrarix.bike.data.User;
import com.norrarix.bike.services.BTScanner;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.DeviceInfo.ServiceUtils;
import com.norrarix.bike.utils.Messages;
import com.norrarix.bike.utils.SoundPlayer;

import java.io.File;
import java.util.ArrayList;

public class GeneralSettingsFragment extends PreferenceFragment implements ItemListDialog.ItemListener, ChoiceDialog.ChoiceListener {

	protected static final String TAG = "GeneralSettingsFragment";

	private Preference pressureUnitPref;
	private Preference tempUnitPref;
	private Preference alarmTonePref;

	/**
	 * Pending alarm tone choice: loaded from "alarmTone" in onCreate, changed on each tap in the
	 * dialog, saved only by onPositive and reset by onNegative.
	 */
	private int alarmToneIndex = 0;
	/**
	 * Gives the anonymous listeners in onCreate a reference to the fragment, since this inside
	 * them is the inner listener.
	 */
	private GeneralSettingsFragment selectionListener = this;
	private CheckBoxPreference autoNightModePref;
	private CheckBoxPreference alertAtZeroPref;
	private CheckBoxPreference overlayServicePref;

	/**
	 * Returns "" for null or empty input and otherwise uppercases only the first character, e.g.
	 * "abc x" gives "Abc x".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public String getDeviceName() {
		final String manufacturer = Build.MANUFACTURER;
		final String model = Build.MODEL;
		// The check is case sensitive: manufacturer "abc" with model "abc X1" gives "Abc X1", with
		// model "X1" gives "Abc X1" too, but model "ABC X1" gives "Abc ABC X1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	@Override
	public void onItemSelected(int requestCode, int which) {
		
		String filename;
		SharedPreferences.Editor editor;
		String key;
		
		// which is the tapped index into the string array shown. The stored index is later used to
		// index the same arrays in onCreate, so the arrays' order must not change.
		switch (requestCode) {
		case 4:
			editor = Application.getPreferencesEditor();
			tempUnitPref.setTitle(getResources().getStringArray(R.array.tempUnit)[which]);
			key = "tempUnit";
			break;
		case 3:
			editor = Application.getPreferencesEditor();
			pressureUnitPref.setTitle(getResources().getStringArray(R.array.pressureUnit)[which]);
			key = "pressureUnit";
			break;
		case 2:
			// Maps the index to a raw resource name and plays it as a preview, returning before
			// any preference is written.
			filename = getResources().getStringArray(R.array.alarmToneRawFiles)[which];
			alarmToneIndex = which;
			SoundPlayer.playSound(Application.getResourceId(filename,"raw"));
			return;
		default:
			return;
		}
		// Only cases 3 and 4 reach this point; commit writes the index synchronously.
		editor.putInt(key, which).commit();
	}

	@Override
	public void onPositive(int requestCode, int which) {
		// Ignores requestCode and which and saves the index last set by onItemSelected, then
		// retitles the entry from the picker array.
		Application.getPreferencesEditor().putInt("alarmTone", alarmToneIndex).commit();
		alarmTonePref.setTitle(getResources().getStringArray(R.array.alarmTonePicker)[alarmToneIndex]);
	}

	@Override
	public void onNegative(int requestCode, int which) {
		// Restores the saved tone so the next dialog opens on the stored choice, not on the
		// cancelled preview.
		alarmToneIndex = Application.getAppPreferences().getInt("alarmTone", 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Application.setAppContext(getActivity());
		
		addPreferencesFromResource(R.xml.preferences_inapp);
		
		Application.setAppContext(getActivity());
		Preference appVersion = findPreference("appVersion");
		appVersion.setTitle(getString(R.string.text_vesion) + ServiceUtils.getAppVersionName());
		appVersion.setSelectable(false);

		Preference accountEmail = findPreference("accountEmail");
		accountEmail.setSelectable(false);
		// The title is the email held in preferences, or null when none is stored.
		accountEmail.setTitle(Application.getAppPreferences().getString("email", null));

		Preference accountSignout = findPreference("accountSignout");
		accountSignout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference pref) {
				try {
					// Any exception is logged and stops the later steps, so a failed deactivate
					// leaves the scanner running and the activity open.
					User activeUser = User.getOneBy("active", true);
					if (activeUser != null)
						activeUser.deactivate();
					ServiceUtils.stopServiceOf(BTScanner.class);
					getActivity().finish();
				} catch (Exception e) {
					Messages.logError(TAG, e);
				}
				return false;
			}
		});

		// The stored index is used directly as an array index; a value outside the array throws
		// ArrayIndexOutOfBoundsException.
		int pressureUnitIndex = Application.getAppPreferences().getInt("pressureUnit", 0);
		pressureUnitPref = findPreference("pressureUnit");
		pressureUnitPref.setTitle(getResources().getStringArray(R.array.pressureUnit)[pressureUnitIndex]);
        pressureUnitPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			@Override
			public boolean onPreferenceClick(Preference pref) 
			{
				// Request code 3 is routed to the pressure case in onItemSelected.
				ItemListDialog.showItems(R.string.text_unitPressure, R.array.pressureUnit, 3, selectionListener);
				return true;
			}
        });
		
		int tempUnitIndex = Application.getAppPreferences().getInt("tempUnit", 0);
		tempUnitPref = findPreference("tempUnit");
		tempUnitPref.setTitle(getResources().getStringArray(R.array.tempUnit)[tempUnitIndex]);
        tempUnitPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			@Override
			public boolean onPreferenceClick(Preference pref) 
			{
				// Request code 4 is routed to the temperature case in onItemSelected.
				ItemListDialog.showItems(R.string.text_unitTemp, R.array.tempUnit, 4, selectionListener);
				return true;
			}
        });
        
		alarmToneIndex = Application.getAppPreferences().getInt("alarmTone", 0);
		String alarmToneTitle = getResources().getStringArray(R.array.alarmTonePicker)[alarmToneIndex];
		alarmTonePref = findPreference("alarmTone");
		alarmTonePref.setTitle(alarmToneTitle);
		alarmTonePref.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference pref)
			{
				// Opens with the current alarmToneIndex preselected; request code 2 selects the
				// preview branch of onItemSelected.
				ChoiceDialog.showSingleChoice(R.string.text_alarmTone,
						R.array.alarmTonePicker, alarmToneIndex,
						2, selectionListener);
				return true;
			}
		});

		autoNightModePref = (CheckBoxPreference) findPreference("ISAUTONIGHTMODEENABLED");
        autoNightModePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference arg0, Object autoNightModeEnabled) {
				boolean newValue = (Boolean)autoNightModeEnabled;
	        	// The cast assumes the hosting activity is a BaseActivity. Enabling asks it for
	        	// sun times; disabling only turns screen dimming off.
	        	BaseActivity parent = (BaseActivity)getActivity();
	        	if (newValue) {
	        		parent.requestSunTimes();
	        	} else {
	        		parent.setScreenDimmed(false);
	        	}
				return true;
			}
		});

		alertAtZeroPref = (CheckBoxPreference) findPreference("ISALERTATZEROPRESSURE");
		alertAtZeroPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference arg0, Object alertAtZeroEnabled) {
				boolean newValue = (Boolean)alertAtZeroEnabled;
				// Turning the option off returns true, so the box unchecks at once; the dialog's
				// first listener keeps it off and the second checks it again. Turning it on shows
				// no dialog.
				if (!newValue) {
					ConfirmDialogs.showConfirm(R.string.title_warning,
							R.string.msg_close_alert_zero, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									alertAtZeroPref.setChecked(false);
								}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertAtZeroPref.setChecked(true);
						}
					});
				}
				return true;
			}
		});

		overlayServicePref = (CheckBoxPreference) findPreference("ISOVERLAYSERVICEENABLED");
		overlayServicePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newVal) {
				// Enabling the option needs permission to draw over other apps. Where
				// BaseActivity.isAtLeastMarshmallow() holds and that permission is missing, the system
				// settings screen opens. Returning false leaves the checkbox unchecked until the
				// user enables it again.
				if ((Boolean)newVal) {
					if (BaseActivity.isAtLeastMarshmallow()) {
						if (!Settings.canDrawOverlays(getActivity())) {
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 
													Uri.parse("package:"+getActivity().getPackageName()));
							startActivityForResult(intent, -12);
							return false;
						}
					}
				}
				return true;
			}
		});

		Preference sendLog = findPreference("sendLog");
		sendLog.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				ArrayList<Uri> uriList = new ArrayList<>();

				// Each of the five log files is attached only if it exists as a regular file, so
				// the list may be empty and the email is still offered.
				File logFile = new File(DeviceInfo.getExternalFile("log.csv").getPath());
				if (logFile.exists() && !logFile.isDirectory()) {
					// The authority "com.norrarix.bike" must match a FileProvider declared for the
					// app, or getUriForFile throws.
					uriList.add(FileProvider.getUriForFile(Application.getAppContext(), "com.norrarix.bike", logFile));
				}

				File detailedFile = new File(DeviceInfo.getExternalFile("detailedLog.csv").getPath());
				if (detailedFile.exists() && !detailedFile.isDirectory()) {
					uriList.add(FileProvider.getUriForFile(Application.getAppContext(), "com.norrarix.bike", detailedFile));
				}

				File errorFile = new File(DeviceInfo.getExternalFile("errorLog.csv").getPath());
				if (errorFile.exists() && !errorFile.isDirectory()) {
					uriList.add(FileProvider.getUriForFile(Application.getAppContext(), "com.norrarix.bike", errorFile));
				}

				File batteryFile = new File(DeviceInfo.getExternalFile("battery.csv").getPath());
				if (batteryFile.exists() && !batteryFile.isDirectory()) {
					uriList.add(FileProvider.getUriForFile(Application.getAppContext(), "com.norrarix.bike", batteryFile));
				}

				File pressureFile = new File(DeviceInfo.getExternalFile("pressure.csv").getPath());
				if (pressureFile.exists() && !pressureFile.isDirectory()) {
					uriList.add(FileProvider.getUriForFile(Application.getAppContext(), "com.norrarix.bike", pressureFile));
				}

				Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				// The message/rfc822 type limits the chooser to apps that handle email.
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@vendor.example"});
				intent.putExtra(Intent.EXTRA_SUBJECT, "FOBO Bike Log File - Android");
				// The body carries the stored email (string concatenation prints "null" when none
				// is stored), the device name, the Android release and the app version, then a
				// blank comment area for the user.
				intent.putExtra(Intent.EXTRA_TEXT   ,
								new StringBuffer().append("Email: " + Application.getAppPreferences().getString("email", null) + "\n")
										.append("Model: " + getDeviceName() + "\n")
										.append("Os version: Android " + Build.VERSION.RELEASE + "\n")
										.append("App version: " + ServiceUtils.getAppVersionName() + "\n\n")
										.append("Comment: \n" + "------------------------------------------\n").toString());
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
				startActivity(Intent.createChooser(intent, "Email"));
				return true;
			}
		});
        
    	//setup action bar
        
		ActionBar actionBar = getActivity().getActionBar();
		// Sets up up-navigation and the screen title on the host activity's action bar.
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.text_generalSettings);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Only delegates, so the view is the standard preference list.
	    return super.onCreateView(inflater, container,
	        savedInstanceState);
	}

}
