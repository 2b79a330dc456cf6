/*
 * Shows a form for creating or editing one bike, keyed by its airpair string: its name, a photo,
 * and recommended, minimum and maximum pressure for up to four tire positions, plus pressure and
 * temperature unit choices and two alert switches. onCreate either takes the key from the intent
 * or generates a free one. initForm then either loads the stored bike or fills in defaults, binds
 * only the tire rows the bike type uses, and puts them in display order. Pressures stay as longs
 * in a stored unit. toStoredPressure, formatLimit and showPressure convert them only at the dialog
 * and display edges, using the current pressureUnit. Saving from the menu writes the bike,
 * deactivates sensors of positions whose limits changed and opens SensorsActivity; the back path
 * writes unit and switch preferences; the activity finishes while a MySpin connection is present.
 */
package com.norrarix.bike.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.norrarix.bike.R;
import com.norrarix.bike.dialogs.ConfirmDialogs;
import com.norrarix.bike.dialogs.ItemListDialog;
import com.norrarix.bike.dialogs.MessageDialogs;
import com.norrarix.bike.dialogs.PressurePickerDialog;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.BikeSensor;
import com.norrarix.bike.data.User;
import com.norrarix.bike.internet.FileUploadTask;
import com.norrarix.bike.internet.WebAsyncTask;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.ConversionFormulas;
import com.norrarix.bike.utils.ImageSaver;
import com.norrarix.bike.utils.Logger2;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BikeSettings extends BaseActivity
                implements MySpinServerSDK.ConnectionStateListener, ItemListDialog.ItemListener,
                PressurePickerDialog.PressureListener {
    /**
     * Also set as the photo view's tag in onCreate.
     */
    public static final String TAG=BikeSettings.class.getSimpleName();
    /**
     * Set to this in onCreate so the anonymous click listeners can pass the activity to
     * ItemListDialog as its listener.
     */
    private BikeSettings settingsActivity;
    /**
     * True only when onCreate generated a key instead of receiving one. It makes initForm use
     * defaults, makes saveBike create instead of update, and turns off limit-change detection.
     */
    private boolean isNewBike=false;
    private boolean uploadStarted=false;
    /**
     * One flag per tire index 0 to 3, set in onSet. While a new bike's flag is false,
     * PressureClickListener prefills the dialog with the 200/185/250 defaults instead of the
     * fields.
     */
    private boolean[] pressureSetByUser={false,false,false,false};
    /**
     * Index into the ConversionFormulas arrays and R.array.pressureUnit; read from preferences in
     * onCreate and replaced by onItemSelected.
     */
    private int pressureUnit;
    /**
     * Appended to the resource array names tirePosLabel, tirePosSeq and tirePosAcronym, and tested
     * by the copy rules in onSet; replaced by the intent extra or by the loaded bike.
     */
    private int bikeType=1;
    /**
     * The bike's airpair value; it also names the photo file, the PICUPLOAD preference and the
     * sensor lookup.
     */
    private String bikeKey;
    private Bike bike;
    /**
     * Starts as the file URI for this key in takePhoto and is replaced by the cropped image URI.
     */
    private Uri photoUri;
    private ImageView photoView;
    private TextView pressureUnitView, tempUnitView;
    private EditText bikeNameField;
    private EditText bikeIdField;
    /**
     * Recommended, minimum and maximum for each tire index in stored units: index 0 uses the fr
     * group, 1 rr, 2 rl, 3 fl. Only saveBike copies them into bike.
     */
    private long frRec,frMin,frMax,
                 rrRec,rrMin,rrMax,
                 rlRec,rlMin,rlMax,
                 flRec,flMin,flMax;
    /**
     * Four entries each, one per tire index; an empty entry marks a position the type lacks.
     * Labels gate refresh and limitsChanged, sequences gate view binding and give a one-based
     * display slot, and acronyms gate loading and saving.
     */
    private String[] tirePosLabels,
                     tirePosSeqs,
                     tirePosAcronyms;
    private RelativeLayout frBox,flBox,rrBox,rlBox,
                           frRow,flRow,rrRow,rlRow;
    private TextView frRecView,frMinView,frMaxView,
                     rrRecView,rrMinView,rrMaxView,
                     rlRecView,rlMinView,rlMaxView,
                     flRecView,flMinView,flMaxView;
    /**
     * Unit choices captured in onCreate; saveSettings writes these back, not picks made later in
     * onItemSelected.
     */
    private int savedPressureUnit,savedTempUnit;
    /**
     * Read from preferences in initForm and written back by saveSettings; the switch listeners
     * commit to preferences without touching these fields.
     */
    boolean gaugePressure;
    boolean longAlert;

    /**
     * Evaluates the current unit's reverse formula on a value picked in display units; this undoes
     * what formatLimit does.
     */
    private long toStoredPressure(float val){
        return DeviceInfo.TimeUtils.evaluateToLong(ConversionFormulas.reverseFormulas[this.pressureUnit],val);
    }

    /**
     * Evaluates the current unit's linear formula on a stored value and returns it as a
     * whole-number string for prefilling the pressure dialog.
     */
    private String formatLimit(long limit){
        return String.valueOf(
                DeviceInfo.TimeUtils.evaluateToInteger(ConversionFormulas.linearFormulas[this.pressureUnit],limit));
    }

    /**
     * Deactivates the sensor mapped to the given tire position of your bike,
     * if there exists one and if it is active.
     * @param tirePos the zero-based index of a tire position
     */
    private void deactivateSensor(int tirePos){
        BikeSensor sensor;
        try{
            // Sensor records number tire positions from one, hence tirePos+1; a matching sensor
            // with status 1 is moved to status 5 and saved with notification, and failures are
            // only printed.
            sensor=BikeSensor.getOneBy(true,true,"airpair", bikeKey, "tirePos",tirePos+1);
            if (sensor!=null && sensor.status ==1) {
                sensor.status =5;
                sensor.saveAndNotify(true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rounds a stored value into display text for the current unit. Every branch rounds to a fixed
     * step, so the view can differ slightly from the stored long.
     */
    private void showPressure(TextView pressureView, long pressureInt){
        String pressureStr;
        String unitFormula=ConversionFormulas.unitIdentityFormulas[this.pressureUnit];
        // Unit 0 rounds to a multiple of 5: 203/5=40.6, rounded 41, times 5 gives "205". Unit 2
        // evaluates the identity formula and rounds to halves with one decimal. Unit 3 first
        // rounds to 5, scales, then rounds to 0.05. Any other unit scales by 0.01 and rounds to
        // 0.05: 203 gives 2.03/0.05=40.6, rounded 41, times 0.05 shows "2.05".
        if(this.pressureUnit==0)
            pressureStr = Integer.toString((int)(5d*Math.round((double)pressureInt/5)));
        else if(this.pressureUnit==2)
            pressureStr = String.format("%.1f", 0.5f*Math.round(2f*DeviceInfo.TimeUtils.evaluateToFloat(unitFormula,pressureInt)));
        else if(this.pressureUnit==3)
            pressureStr = new DecimalFormat("0.00").format(
                    0.05d*Math.round(0.0101972d*(int)(5d*Math.round((double)pressureInt/5))/0.05d));
        else
            pressureStr = new DecimalFormat("0.00").format(0.05d*Math.round((double)pressureInt*0.01/0.05d));
        pressureView.setText(pressureStr);
    }

    /**
     * Copies the stored bike into the form: name and key into the fields, its type into bikeType,
     * the three per-type arrays, and the limits of each position with a non-empty acronym. An
     * OutOfMemoryError is swallowed without logging; other exceptions are printed and skip the
     * remaining steps.
     */
    private void loadBike(){
        int i;

        try{
            this.bike = Bike.getOneAndNotify("airpair", this.bikeKey, true);
            this.bikeNameField.setText(bike.name);
            this.bikeIdField.setText(bike.airpair);
            this.bikeType = bike.type;
            // The arrays must be fetched before the loop below, which reads four entries of
            // tirePosAcronyms.
            this.tirePosLabels = Application.getStringArray("tirePosLabel"+ this.bikeType);
            this.tirePosSeqs = Application.getStringArray("tirePosSeq"+this.bikeType);
            this.tirePosAcronyms = Application.getStringArray("tirePosAcronym"+this.bikeType);
            for(i=0;i<4;i++)
            {
                if(tirePosAcronyms[i].isEmpty()) continue;
                switch(i){
                case 0:
                    this.frRec=bike.frRec;
                    this.frMin=bike.frMin;
                    this.frMax=bike.frMax;
                    break;
                case 1:
                    this.rrRec=bike.rrRec;
                    this.rrMin=bike.rrMin;
                    this.rrMax=bike.rrMax;
                    break;
                case 2:
                    this.rlRec=bike.rlRec;
                    this.rlMin=bike.rlMin;
                    this.rlMax=bike.rlMax;
                    break;
                case 3:
                    this.flRec=bike.flRec;
                    this.flMin=bike.flMin;
                    this.flMax=bike.flMax;
                }
            }
            // Shows the saved photo for this key, or the camera placeholder.
            showPhoto();
        }catch(OutOfMemoryError ignored){
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on every back press. It re-saves the stored bike and writes the unit values captured in
     * onCreate and the switch values read in initForm back to preferences.
     */
    private void saveSettings(){
        try {
            if(this.bike==null)
                this.bike = new Bike();
            // This lookup replaces the object created above, so the update below writes the stored
            // record as loaded, without form edits, which only saveBike copies in.
            this.bike=Bike.getOneAndNotify("airpair",bikeKey,true);
            this.bike.updateAndNotify(true);
            Application.getPreferencesEditor().putInt("pressureUnit",this.savedPressureUnit)
                          .putInt("tempUnit",this.savedTempUnit)
                          .putBoolean("GAUGEPRESSURE",gaugePressure)
                          .putBoolean("LONGALERT", longAlert).commit();
        }catch(Exception e){
            Logger2.writeExceptionLog(e);
            e.printStackTrace();
        }
    }

    /**
     * Copies the form into bike and stores it. It returns true on success or when a save already
     * ran, and false after an exception, which also clears the guard so a later tap can retry.
     */
    private boolean saveBike() {
        int i;
        boolean limitsModified;

        try{
            // A second call while the flag is set returns true without saving again, so repeated
            // taps do not store the bike twice. initForm clears the flag after loading an
            // existing bike.
            if(this.uploadStarted) return this.uploadStarted;
            this.uploadStarted=true;

            // The photo is uploaded only while its PICUPLOAD flag is still false and a file
            // exists; the flag turns true only when the upload succeeds in uploadPicture.
            if(Application.getAppPreferences().getBoolean(bikeKey+"PICUPLOAD",false)==false &&
                    DeviceInfo.getExternalFile(bikeKey).exists())
            {
                uploadPicture();
            }

            if(bike==null)
                bike=new Bike();

            for(i=0;i<4;i++)
            {
                if(tirePosAcronyms[i].isEmpty()) continue;
                // Reset for each position so that one changed position does not deactivate the
                // sensors of the next.
                limitsModified=false;
                switch(i){
                    case 0:
                        // An existing bike counts a position as changed when the sum of its three
                        // values differs: a form sum of 210+185+250=645 against a stored
                        // 200+185+250=635 is a change. The check must come before the copy below.
                        if(isNewBike==false &&
                                (frRec + frMin + frMax) !=
                                (bike.frRec+bike.frMin+bike.frMax))
                            limitsModified=true;
                        bike.frRec=this.frRec;
                        bike.frMin=this.frMin;
                        bike.frMax=this.frMax;
                        break;
                    case 1:
                        if(isNewBike==false &&
                                (rrRec + rrMin + rrMax) !=
                                (bike.rrRec+bike.rrMin+bike.rrMax))
                            limitsModified=true;
                        bike.rrRec=this.rrRec;
                        bike.rrMin=this.rrMin;
                        bike.rrMax=this.rrMax;
                        break;
                    case 2:
                        if(isNewBike==false &&
                                (rlRec + rlMin + rlMax) !=
                                (bike.rlRec+bike.rlMin+bike.rlMax))
                            limitsModified=true;
                        bike.rlRec=this.rlRec;
                        bike.rlMin=this.rlMin;
                        bike.rlMax=this.rlMax;
                        break;
                    case 3:
                        if(isNewBike==false &&
                                (flRec + flMin + flMax) !=
                                (bike.flRec+bike.flMin+bike.flMax))
                            limitsModified=true;
                        bike.flRec=this.flRec;
                        bike.flMin=this.flMin;
                        bike.flMax=this.flMax;
                        break;
                }
                // Runs after the new values are copied, once for each changed position; a new bike
                // never reaches it.
                if(limitsModified)
                    deactivateSensor(i);
            }

            // Stored trimmed.
            bike.name = this.bikeNameField.getText().toString().trim();
            // Key, owner email, type and photo name are set on every save, so an existing bike
            // also takes the current user's email.
            bike.airpair = this.bikeKey;
            bike.email = User.getCurrentUser().email;
            bike.type=this.bikeType;
            bike.picName = this.bikeKey;

            if (isNewBike) {
                // Creation time is recorded in unix time for new bikes only.
                bike.createdOn=String.valueOf(DeviceInfo.TimeUtils.currentUnixTime());
                bike.createAndNotify(true);
            }
            else {
                bike.updateAndNotify(true);
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            this.uploadStarted=false;
            return false;
        }
    }

    /**
     * Re-renders all three values of each present position in the current unit; called after
     * initForm binds views, after a dialog edit and after a unit change.
     */
    private void refreshPressureViews(){
        int i;
        for(i=0;i<4;i++) {
            // Skips by empty label, while initForm binds views by empty sequence, so the
            // label and sequence arrays must be empty at the same positions. Otherwise
            // showPressure gets a null view.
            if(this.tirePosLabels[i].isEmpty()) continue;
            switch(i){
                case 0:
                    this.showPressure(frRecView, this.frRec);
                    this.showPressure(frMinView, this.frMin);
                    this.showPressure(frMaxView, this.frMax);
                    break;
                case 1:
                    this.showPressure(rrRecView, this.rrRec);
                    this.showPressure(rrMinView, this.rrMin);
                    this.showPressure(rrMaxView, this.rrMax);
                    break;
                case 2:
                    this.showPressure(rlRecView, this.rlRec);
                    this.showPressure(rlMinView, this.rlMin);
                    this.showPressure(rlMaxView, this.rlMax);
                    break;
                case 3:
                    this.showPressure(flRecView, this.flRec);
                    this.showPressure(flMinView, this.flMin);
                    this.showPressure(flMaxView, this.flMax);
                    break;
            }
        }
    }

    /**
     * Receives the values picked in PressurePickerDialog, converts them to stored units into the
     * group for that tire index, applies the bike-type copy rules and refreshes the views.
     */
    @Override
    public void onSet(DialogFragment dialog){
        PressurePickerDialog dlg=(PressurePickerDialog)dialog;
        int tirePos;
        float[] pd;

        // This key must match the one PressureClickListener puts into the dialog arguments.
        tirePos=dlg.getArguments().
                getInt("com.norrarix.bike.dialogs.PressurePicker.BUNDLE_KEY_TIRE_POS");
        // Entries 0, 1 and 2 are read as recommended, minimum and maximum, the order in which
        // PressureClickListener fills pdArray.
        pd = dlg.getSelectedPressures();
        this.pressureSetByUser[tirePos]=true;

        switch(tirePos){
        case 0:
            this.frRec= toStoredPressure(pd[0]);
            this.frMin= toStoredPressure(pd[1]);
            this.frMax= toStoredPressure(pd[2]);
            break;
        case 1:
            this.rrRec= toStoredPressure(pd[0]);
            this.rrMin= toStoredPressure(pd[1]);
            this.rrMax= toStoredPressure(pd[2]);
            break;
        case 2:
            this.rlRec= toStoredPressure(pd[0]);
            this.rlMin= toStoredPressure(pd[1]);
            this.rlMax= toStoredPressure(pd[2]);
            break;
        case 3:
            this.flRec= toStoredPressure(pd[0]);
            this.flMin= toStoredPressure(pd[1]);
            this.flMax= toStoredPressure(pd[2]);
        }

        // Types 7 and 9 copy index 0 into index 3 and index 1 into index 2; the next branch copies
        // only 0 into 3, and type 3 copies only 1 into 2. Under these types, values set on a
        // target index are replaced by those of its source.
        if(this.bikeType == 7 || this.bikeType == 9){
            this.flRec=this.frRec;
            this.flMin=this.frMin;
            this.flMax=this.frMax;
            this.rlRec=this.rrRec;
            this.rlMin=this.rrMin;
            this.rlMax=this.rrMax;
        }
        else if(this.bikeType == 4 || this.bikeType == 5 || this.bikeType==10 || this.bikeType==17 || this.bikeType==18){
            this.flRec=this.frRec;
            this.flMin=this.frMin;
            this.flMax=this.frMax;
        }
        else if(this.bikeType == 3){
            this.rlRec=this.rrRec;
            this.rlMin=this.rrMin;
            this.rlMax=this.rrMax;
        }
        // Redraws every position, since the copies above may change groups other than the edited
        // one.
        this.refreshPressureViews();
    }

    /**
     * Opens an image chooser for the bike photo, asking for the camera permission first on Android
     * 6 and later.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void takePhoto() {
        if(isAtLeastMarshmallow()) {
            if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                // Request code 2 is matched in onRequestPermissionsResult, which calls takePhoto
                // again once the permission is granted; this call returns without opening the
                // chooser.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},2);
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    Toast.makeText(getActivity(),
                            R.string.msg_permission_camera_needed, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }

        final File file = DeviceInfo.getExternalFile(bikeKey);
        photoUri = Uri.fromFile(file);
		// Result code 13 is handled in onActivityResult, which passes the picked image on to the
		// cropper.
		startActivityForResult(CropImage.getPickImageChooserIntent(this,null,false), 13);
    }

    /**
     * Dismisses the pressure dialog when it reports a dismissal.
     */
    @Override
    public void onDismiss(DialogFragment dialog){
        dialog.dismiss();
    }

    /**
     * Decodes the file saved for this key. A missing or undecodable file yields null and shows the
     * camera drawable; visibility is set only when a bitmap loads.
     */
    protected void showPhoto(){
        Bitmap photoBitmap;
        photoBitmap=BitmapFactory.decodeFile(DeviceInfo.getExternalFile(bikeKey).getAbsolutePath());
        if(photoBitmap==null) {
            photoView.setImageResource(R.drawable.camera);
        }
        else {
            photoView.setImageBitmap(photoBitmap);
            photoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the keep-screen-on window flag and shows the key in the id field.
     */
    protected void resetIdField(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bikeIdField.setText(this.bikeKey);
    }

    protected void goBack(){
        onBackPressed();
    }

    /**
     * Passes the key to SensorsActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this form, so
     * back from the sensor screen does not return here.
     */
    protected void openSensors(){
        Intent intent=new Intent(BikeSettings.this,SensorsActivity.class);
        intent.putExtra("airpair", this.bikeKey);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Handles the two steps of picking a photo: code 13 from the chooser starts the cropper, and
     * the cropper's own code delivers the final image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Cancelled or failed results for either step are ignored and leave the old photo.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 13:
                try {
                    // Crops to a fixed 1:1 square, asking for 200 by 200 pixels in PNG; failures
                    // to start are ignored.
                    CropImage.activity(CropImage.getPickImageResultUri(this, result))
                        .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                        .setAspectRatio(1, 1)
                        .setRequestedSize(200, 200)
                        .setFixAspectRatio(true)
                        .start(this);
                }catch(Exception ignored){
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        photoUri = CropImage.getActivityResult(result).getUri();
                        if(photoUri!=null){
                            try {
                                Bitmap croppedBitmap;
                                croppedBitmap = MediaStore.Images.Media.
                                                     getBitmap(getContentResolver(), photoUri);
                                // Saves the crop under the bike key and clears PICUPLOAD so the
                                // next saveBike uploads the new picture.
                                ImageSaver.saveCroppedBitmap(this.bikeKey, croppedBitmap, this);
                                Application.getPreferencesEditor().putBoolean(this.bikeKey+"PICUPLOAD",false).commit();
                                showPhoto();
                            } catch (OutOfMemoryError ignored) {

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }catch(Exception ignored){
                    }
                }
                break;
        }
    }

    /**
     * Applies a unit picked in ItemListDialog: id 3 is pressure and id 4 is temperature, matching
     * the ids passed in onCreate. Each choice is committed at once. Only the pressure choice
     * changes pressureUnit and redraws, while the stored longs stay as they are.
     */
    @Override
    public void onItemSelected(int itemId, int selectedItem) {
        switch (itemId) {
        case 3:
            pressureUnitView.setText(getResources().getStringArray(R.array.pressureUnit)[selectedItem]);
            Application.getPreferencesEditor().putInt("pressureUnit",selectedItem).commit();
            this.pressureUnit=selectedItem;
            this.refreshPressureViews();
            break;
        case 4:
            tempUnitView.setText(getResources().getStringArray(R.array.tempUnit)[selectedItem]);
            Application.getPreferencesEditor().putInt("tempUnit",selectedItem).commit();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        saveSettings();
        super.onBackPressed();
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
        if(connected) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An already connected MySpin session closes the form before any layout or data work.
        if(MySpinServerSDK.sharedInstance().isConnected()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_bikeform);

        // The app context and database are set up before any Bike or User lookup below.
        Application.setAppContext(this);

        Application.setupDatabase();

        Bundle extras = getIntent().getExtras();
        // An "airpair" extra means the existing bike with that key is edited; otherwise a new key
        // is generated only on devices with BLE.
        if(extras!=null && extras.containsKey("airpair"))
            this.bikeKey=extras.getString("airpair");
        else if(DeviceInfo.hasBleFeature()){
            try{
                // A new bike takes its type from the "type" extra, keeping 1 when that extra is
                // absent.
                this.bikeType=getIntent().getIntExtra("type", this.bikeType);
                // Lists the current user's bikes with ownership 1 so their keys can be excluded.
                List<Bike> bikes=Bike.listBy("email", User.getCurrentUser().email,"ownership", 1);
                if(bikes.isEmpty()==false){
                    List<String> keys=new ArrayList<>();
                    this.bikeKey=Application.getAppPreferences().getString(User.getCurrentUser().email+"BIKEID",null);
                    for (Bike teamEntry : bikes) keys.add(teamEntry.airpair);
                    // first unused key: stored base id plus one suffix character
                    for(int i=1;i<62;i++) {
                        // Tries suffix characters from index 1 to 61; if all are taken, bikeKey
                        // stays the stored base id with no suffix.
                        String candidate=this.bikeKey+"0123456789abcdefghigklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(i, i+1);
                        if(keys.contains(candidate)==false) {
                            this.bikeKey=candidate;
                            break;
                        }
                    }
                }
                else
                    this.bikeKey=Application.getAppPreferences().getString(User.getCurrentUser().email+"BIKEID",null)+"0123456789abcdefghigklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(0, 1);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Set even when the lookup threw, so the form still opens in create mode.
            this.isNewBike=true;
        }

        this.settingsActivity=this;
        this.pressureUnit=Application.getAppPreferences().getInt("pressureUnit",0);
        savedPressureUnit=this.pressureUnit;
        savedTempUnit=Application.getAppPreferences().getInt("tempUnit",0);

        getActionBar().setTitle(R.string.title_settings);

        photoView=(ImageView)findViewById(R.id.tagPhoto);
        photoView.setTag(TAG);
        photoView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        pressureUnitView=(TextView) findViewById(R.id.pressureUnitValue);
        // The stored preference value indexes the string array directly, so it must lie inside the
        // array's range.
        pressureUnitView.setText(getResources().getStringArray(R.array.pressureUnit)[Application.getAppPreferences().getInt("pressureUnit",0)]);
        pressureUnitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item id 3 routes the pick to the pressure branch of onItemSelected.
                ItemListDialog.showItems(R.string.text_unitPressure, R.array.pressureUnit,
                        3, settingsActivity);
            }
        });

        tempUnitView=(TextView) findViewById(R.id.tempUnitValue);
        tempUnitView.setText(getResources().getStringArray(R.array.tempUnit)[Application.getAppPreferences().getInt("tempUnit",0)]);
        tempUnitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item id 4 routes the pick to the temperature branch of onItemSelected.
                ItemListDialog.showItems(R.string.text_unitTemp,R.array.tempUnit,
                        4,settingsActivity);
            }
        });

        bikeNameField = (EditText)findViewById(R.id.bikeName);
        bikeIdField = (EditText)findViewById(R.id.bikeId);
        // Bind the fields before initForm, because loadBike writes into them.
        resetIdField();

        // initForm reads isNewBike, bikeKey and bikeType, which were set above.
        initForm();
    }

    /**
     * Rejects a name that is empty or only whitespace with a warning dialog; saveBike stores the
     * trimmed name.
     */
    private boolean validateName() {
        String bikeName = bikeNameField.getText().toString();

        if (bikeName == null || bikeName.trim().isEmpty()) {
            MessageDialogs.showMessage(R.string.title_warning,
                    R.string.msg_bikeEmptyName, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            return false;
        }
        return true;
    }

    /**
     * The save item validates the name, then either saves and opens the sensors, or first asks for
     * confirmation when limits of an existing bike changed; cancel goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            switch (item.getItemId()) {
                case R.id.tag_save:
                    if(validateName()==false) break;
                    if(limitsChanged()==false) {
                        if(saveBike())
                            openSensors();
                    }
                    else
                        ConfirmDialogs.showConfirm(R.string.title_warning,
                                R.string.msg_bikeConfirmChangeLimits,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sensors open only if saveBike returned true.
                                    if(saveBike())
                                        openSensors();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Declining leaves without storing the bike; goBack still runs
                                    // saveSettings through onBackPressed.
                                    goBack();
                                }
                            }
                    );
                    break;
                case R.id.tag_cancel:
                    goBack();
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Reached for every item, including after a handled save or cancel.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the listener is active only while the form is
        // in front.
        MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // Only request code 2 from takePhoto is handled; a denial does nothing further.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Hides the soft keyboard if a view still holds focus when the form stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        InputMethodManager lManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            lManager.hideSoftInputFromWindow(focusedView
                    .getWindowToken(), 0);
        }
    }

    /**
     * Uses the same sum comparison as saveBike but skips positions by label instead of acronym,
     * and returns true at the first changed position. It is always false for a new bike, and an
     * existing bike needs bike loaded.
     */
    private boolean limitsChanged(){
        boolean limitsModified=false;
        int i;

        for(i=0;i<4;i++)
        {
            if(this.tirePosLabels[i].isEmpty()) continue;
            switch(i){
                case 0:
                    if(this.isNewBike==false &&
                            this.frRec + this.frMax + this.frMin !=
                            (this.bike.frRec+this.bike.frMin+this.bike.frMax))
                        limitsModified=true;
                    break;
                case 1:
                    if(this.isNewBike==false &&
                            this.rrRec + this.rrMax + this.rrMin !=
                            (this.bike.rrRec+this.bike.rrMin+this.bike.rrMax))
                        limitsModified=true;
                    break;
                case 2:
                    if(this.isNewBike==false &&
                            this.rlRec + this.rlMin + this.rlMax !=
                                    (this.bike.rlRec+this.bike.rlMin+this.bike.rlMax))
                        limitsModified=true;
                    break;
                case 3:
                    if(this.isNewBike==false &&
                            this.flRec + this.flMin + this.flMax !=
                                    (this.bike.flRec+this.bike.flMin+this.bike.flMax))
                        limitsModified=true;
                    break;
            }
            if(limitsModified) return true;
        }
        return limitsModified;
    }

    /**
     * Starts an asynchronous upload of the photo for this key; only success sets PICUPLOAD, so
     * after a cancel or failure the next saveBike tries again while the file exists.
     */
    private void uploadPicture(){
        try {
            FileUploadTask task=new FileUploadTask(this,this.bikeKey);
            task.setDoneListener(new WebAsyncTask.DoneListener() {
                // Captures the key when the listener is created, so the flag marks the bike whose
                // upload finished.
                final String airpairCopy= bikeKey;
                @Override
                public void onTaskCancelled(Object controller) {
                }
                @Override
                public void onResultSuccessful(Object controller) {
                    Application.getPreferencesEditor().putBoolean(airpairCopy+"PICUPLOAD",true).commit();
                }
                @Override
                public void onResultFailed(Object controller) {
                }
            });
            task.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the bike or sets defaults, binds and orders the tire rows, draws the pressures, and
     * wires the two alert switches. It must run after bikeKey, isNewBike and bikeType are set.
     */
    public void initForm(){
        int i;

        if(isNewBike==false) {
            loadBike();
            // Re-opens saveBike's guard for the loaded bike.
            uploadStarted=false;
        }
        else{
            this.tirePosLabels = Application.getStringArray("tirePosLabel" + this.bikeType);
            this.tirePosSeqs = Application.getStringArray("tirePosSeq" + this.bikeType);
            this.tirePosAcronyms = Application.getStringArray("tirePosAcronym" + this.bikeType);
            // Defaults in stored units, the same 200/185/250 that PressureClickListener shows for
            // untouched positions of a new bike.
            frRec=rrRec=rlRec=flRec=200;
            frMin=rrMin=rlMin=flMin=185;
            frMax=rrMax=rlMax=flMax=250;
        }

        // Holds each bound row at slot sequence minus one, so display order follows the sequence
        // values, not the tire index. For example, a sequence of "1" at index 1 puts the rr row
        // first.
        RelativeLayout[] bikePressureSeq=new RelativeLayout[4];
        for(i=0;i<4;i++) {
            // Views are bound only where the sequence is non-empty; views of other positions stay
            // null.
            if(this.tirePosSeqs[i].isEmpty()) continue;
            switch(i){
                case 0:
                    frBox=(RelativeLayout)findViewById(R.id.pressureBoxFR);
                    frBox.setOnClickListener(new PressureClickListener(i));
                    frRow=(RelativeLayout)findViewById(R.id.pressureRowFR);
                    frRow.setVisibility(View.VISIBLE);
                    frRecView=(TextView)findViewById(R.id.pressureRecFR);
                    frMinView=(TextView)findViewById(R.id.pressureMinFR);
                    frMaxView=(TextView)findViewById(R.id.pressureMaxFR);
                    ((TextView) findViewById(R.id.pressureLabelFR)).setText(this.tirePosLabels[i]);
                    // Sequence strings must parse as 1 to 4; an equal value at two indexes leaves
                    // only the later row in that slot.
                    bikePressureSeq[Integer.valueOf(this.tirePosSeqs[i])-1]=frRow;
                    break;
                case 1:
                    rrBox=(RelativeLayout)findViewById(R.id.pressureBoxRR);
                    rrBox.setOnClickListener(new PressureClickListener(i));
                    rrRow=(RelativeLayout)findViewById(R.id.pressureRowRR);
                    rrRow.setVisibility(View.VISIBLE);
                    rrRecView=(TextView)findViewById(R.id.pressureRecRR);
                    rrMinView=(TextView)findViewById(R.id.pressureMinRR);
                    rrMaxView=(TextView)findViewById(R.id.pressureMaxRR);
                    ((TextView) findViewById(R.id.pressureLabelRR)).setText(this.tirePosLabels[i]);
                    bikePressureSeq[Integer.valueOf(this.tirePosSeqs[i])-1]=rrRow;
                    break;
                case 2:
                    rlBox=(RelativeLayout)findViewById(R.id.pressureBoxRL);
                    rlBox.setOnClickListener(new PressureClickListener(i));
                    rlRow=(RelativeLayout)findViewById(R.id.pressureRowRL);
                    rlRow.setVisibility(View.VISIBLE);
                    rlRecView=(TextView)findViewById(R.id.pressureRecRL);
                    rlMinView=(TextView)findViewById(R.id.pressureMinRL);
                    rlMaxView=(TextView)findViewById(R.id.pressureMaxRL);
                    ((TextView) findViewById(R.id.pressureLabelRL)).setText(this.tirePosLabels[i]);
                    bikePressureSeq[Integer.valueOf(this.tirePosSeqs[i])-1]=rlRow;
                    break;
                case 3:
                    flBox=(RelativeLayout)findViewById(R.id.pressureBoxFL);
                    flBox.setOnClickListener(new PressureClickListener(i));
                    flRow=(RelativeLayout)findViewById(R.id.pressureRowFL);
                    flRow.setVisibility(View.VISIBLE);
                    flRecView=(TextView)findViewById(R.id.pressureRecFL);
                    flMinView=(TextView)findViewById(R.id.pressureMinFL);
                    flMaxView=(TextView)findViewById(R.id.pressureMaxFL);
                    ((TextView) findViewById(R.id.pressureLabelFL)).setText(this.tirePosLabels[i]);
                    bikePressureSeq[Integer.valueOf(this.tirePosSeqs[i])-1]=flRow;
            }
        }
        LinearLayout bikePressureParent=(LinearLayout)findViewById(R.id.pressureSetting);
        // Rebuilds the container from the filled slots only, so rows without a sequence are left
        // out.
        bikePressureParent.removeAllViews();
        for(i=0;i<4;i++) {
            if(bikePressureSeq[i] !=null)
                bikePressureParent.addView(bikePressureSeq[i]);
        }
        this.refreshPressureViews();

        // Switching on first shows a notice, and the true value is committed only in that dialog's
        // click listener; switching off commits false at once.
        gaugePressure=Application.getAppPreferences().getBoolean("GAUGEPRESSURE",false);
        ((Switch)findViewById(R.id.switch_gaugePressure)).setChecked(Application.getAppPreferences().getBoolean("GAUGEPRESSURE",false));
        ((Switch)findViewById(R.id.switch_gaugePressure)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    MessageDialogs.showMessage(R.string.title_notice, R.string.msg_gaugeOn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Application.getPreferencesEditor().putBoolean("GAUGEPRESSURE",true).commit();
                            }
                    });
                }
                else
                    Application.getPreferencesEditor().putBoolean("GAUGEPRESSURE",false).commit();
            }
        });

        // Same pattern as the gauge switch, stored under "LONGALERT".
        longAlert=Application.getAppPreferences().getBoolean("LONGALERT",false);
        ((Switch)findViewById(R.id.switch_longAlert)).setChecked(
                Application.getAppPreferences().getBoolean("LONGALERT",false));
        ((Switch)findViewById(R.id.switch_longAlert)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    MessageDialogs.showMessage(R.string.title_notice, R.string.msg_longAlertOn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Application.getPreferencesEditor().putBoolean("LONGALERT",true).commit();
                            }
                    });
                }
                else
                    Application.getPreferencesEditor().putBoolean("LONGALERT",false).commit();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_carform, menu);
        return true;
    }

    /**
     * Opens PressurePickerDialog for one tire index, prefilled in the current unit; onSet receives
     * the result.
     */
    public class PressureClickListener implements View.OnClickListener{
        private int tirePos;

        public PressureClickListener(int tirePos){
            this.tirePos=tirePos;
        }

        @Override
        public void onClick(View v) {
            String[] pdArray=new String[3];
            // A new bike shows the defaults until the user has set this position; all other cases
            // show the current fields.
            if(isNewBike==true && pressureSetByUser[this.tirePos]==false){
                pdArray[0]=formatLimit(200);
                pdArray[1]=formatLimit(185);
                pdArray[2]=formatLimit(250);
            }
            else {
                switch(this.tirePos){
                    case 0:
                        pdArray[0]=formatLimit(frRec);
                        pdArray[1]=formatLimit(frMin);
                        pdArray[2]=formatLimit(frMax);
                        break;
                    case 1:
                        pdArray[0]=formatLimit(rrRec);
                        pdArray[1]=formatLimit(rrMin);
                        pdArray[2]=formatLimit(rrMax);
                        break;
                    case 2:
                        pdArray[0]=formatLimit(rlRec);
                        pdArray[1]=formatLimit(rlMin);
                        pdArray[2]=formatLimit(rlMax);
                        break;
                    case 3:
                        pdArray[0]=formatLimit(flRec);
                        pdArray[1]=formatLimit(flMin);
                        pdArray[2]=formatLimit(flMax);
                        break;
                }
            }
            // The view id, tire index, unit and the three values go in under fixed keys; onSet
            // reads the tire index back under the same key.
            Bundle dialogArgs=new Bundle();
            dialogArgs.putInt("com.norrarix.bike.dialogs.PressurePicker.BUNDLE_KEY_VIEW_ID", v.getId());
            dialogArgs.putInt("com.norrarix.bike.dialogs.PressurePicker.BUNDLE_KEY_TIRE_POS", this.tirePos);
            dialogArgs.putInt("com.norrarix.bike.dialogs.PressurePicker.BUNDLE_KEY_PRESSURE_UNIT", pressureUnit);
            dialogArgs.putStringArray("com.norrarix.bike.dialogs.PressurePicker.BUNDLE_KEY_PRESSURE_VAL",pdArray);
            DialogFragment dlg=new PressurePickerDialog();
            dlg.setArguments(dialogArgs);
            dlg.show(getFragmentManager(),"com.norrarix.tire.dialogs.PressurePicker.TAG");
            }
    }
}
