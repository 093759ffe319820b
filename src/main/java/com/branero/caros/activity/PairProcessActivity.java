package com.branero.caros.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.branero.caros.R;
import com.branero.caros.adapter.BasePairAdapter;
import com.branero.caros.adapter.PairAdapter;
import com.branero.caros.adapter.PairAdapterForBP;
import com.branero.caros.dao.DeviceDAO;
import com.branero.caros.helper.TypeConversion;
import com.branero.caros.helper.Utility;
import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.PairCallback;
import com.calrovia.ble.SearchCallback;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.commom.BroadcastType;
import com.calrovia.ble.commom.DeviceType;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 *The purpose of this class is to pair multiple types of devices.
 *The pairing process consists of several pages shown one after another
 *depending upon the user's connecting progress.
 */
public class PairProcessActivity extends FragmentActivity {

    /**
     * The view pager instance
     */
    private ViewPager mPager;

    /**
     * The Caros device manager instance
     */
    private LsBleManager mLsBleManager;

    /**
     * The custom PageIndicator class instance
     */
    private PageIndicator pageIndicator;

    /**
     * @see PairAdapter
     */
    private BasePairAdapter mAdapter;

    /**
     * The state of device scanning until it gets connected
     */
    private boolean scanResult = false;

    /**
     * Flag, if shows error screen in pairing process
     */
    public boolean showErrorView = false;

    /**
     * An integer used for differentiation of bmp devices
     */
    public int userNumber = 1;

    /**
     * A String used for device type, passed in with the starting intent
     */
    private String sensorType = "";

    /**
     * progressDialog instance for while scanning devices
     */
    private ProgressDialog scanProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_process);
        setTitle("");
        getActionBar().hide();

        // The starting intent must carry DEVICE_SENSOR_TYPE. Without it sensorType is null and the
        // equalsIgnoreCase calls throw.
        sensorType = getIntent().getStringExtra("DEVICE_SENSOR_TYPE");
        userNumber = getIntent().getIntExtra("userNumber", 1);
        mPager = (ViewPager) findViewById(R.id.pager);
        // Only the first BP user gets the BP-specific page set. A second BP user, or any other
        // sensor type, uses PairAdapter.
        if(sensorType.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_SPHYGMOMANOMETER)&& userNumber == 1){
            mAdapter = new PairAdapterForBP(getSupportFragmentManager(),sensorType);
            mPager.setAdapter(mAdapter);
        }
        else{
            mAdapter = new PairAdapter(getSupportFragmentManager(), sensorType);
            mPager.setAdapter(mAdapter);
        }

        /*Notifies the fragments about userNumber, so that proper message/image can be shown*/
        mAdapter.userNumber = userNumber;

        pageIndicator = (PageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(mPager);

        /*Caros device manager instance*/
        mLsBleManager = LsBleManager.newInstance();
        mLsBleManager.initialize(getApplicationContext());
    }

    /**
     * From XML file onClick button of device pairing
     * is assign with this method
     */
    public void nextButtonListener(View view){
        blueToothClicked(sensorType);
    }

    /**
     * If any error occurs goToDevicesListScreen button is provided to navigate
     * to pair devices list screen again
     */
    public void goToDevicesListScreen(View view){
        startActivity(new Intent(PairProcessActivity.this,CarosDeviceScanActivity.class));
        finish();
    }

    /**
     * Moves the BP pairing process to the second page
     */
    public void bpNextButtonListener(View view){
        // This moves the BP flow from its first page to its second.
        pageIndicator.setCurrentItem(1);
    }

    /**
     * return pageIndicator instance
     * @return pageIndicator
     */
    public PageIndicator getPageIndicator(){
        return pageIndicator;
    }

    /**
     * Finishes the current activity
     * @param view
     */
    public void finishActivity(View view){
        finish();
    }

    /**
     * Used at the end of BP device pairing process.
     * It used to start Activity that shows the current reading of device/devices
     */
    public void goToReadingProcessActivity(View view){
        Utility.startWebActivity("user/overview",this);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utility.SHOULD_SHOW_LOGIN_DIALOG = true;
    }

    /**
     * this function handle the saving of bpm device
     * @param deviceRecord device record into ContentValues
     */
    private void addBmpDeviceInDB(ContentValues deviceRecord){

        // -1 means no BP row exists for this user number. An existing row is updated in place, so
        // each user number keeps a single BP record.
        int deviceID = DeviceDAO.isBmpDeviceExistsInDB(getApplicationContext(), "" + userNumber);

        if(deviceID != -1){
            DeviceDAO.updateBmpDevice(getApplicationContext(), deviceRecord, deviceID);
        }
        else{
            DeviceDAO.insert(this, deviceRecord);
        }
    }

    private void showAlertDialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissing any alert also stops a running search.
                        mLsBleManager.stopSearch();
                    }
                })
                .setMessage(message).create().show();
    }

    /**
     * Used at the end of PEDO device pairing process
     * It used to start Activity that shows the dashboard screen
     */
    public void goToDashboard(View view){
        Utility.startWebActivity("User/Dashboard", this);
    }

    /**
     * Whole Device/Devices pairing process starts from that method
     */
    private void startPairingProcess(){
        if(sensorType.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_SPHYGMOMANOMETER)){
            // The scanning page is index 2 in the BP flow and index 1 otherwise.
            pageIndicator.setCurrentItem(2);
        }
        else{
            pageIndicator.setCurrentItem(1);
        }
        // The timeout is never cancelled, neither on success nor on finish(). scanResult is the
        // only guard. When it fires with no discovery, it stops the search and appends the error
        // page.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                /*If no device is found in the specified time, the error page is shown*/
                if (scanResult == false) {
                    showErrorView = true;
                    mLsBleManager.stopSearch();
                    createPageIndicator();
                }
            }
        }, 20000);    //scan is set to 20 seconds
        // The flag is cleared only after the timeout is posted. The timeout reads it 20 seconds
        // later, and only a discovered device sets it back to true in between. A true value
        // therefore suppresses the error page.
        scanResult = false;
    }

    private void createPageIndicator(){
        // Each call grows the adapter by one page, revealing either the result page or the error
        // page. The BP flow has one more leading page than the others, so it lands on index 3
        // instead of 2.
        mAdapter.setCount(mAdapter.getCount()+1);

        /*PageIndicator is updated*/
        pageIndicator.notifyDataSetChanged();
        if(sensorType.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_SPHYGMOMANOMETER)){
            pageIndicator.setCurrentItem(3);
        }
        else{
            pageIndicator.setCurrentItem(2);
        }
    }

    public void retryListener(View view){
        // This only acts once createPageIndicator has raised the count to 3 or 4. No userNumber
        // extra is sent, so the restarted activity falls back to user 1.
        if(mAdapter.getCount() == 3 || mAdapter.getCount() == 4){
            Intent mIntent = new Intent(PairProcessActivity.this, PairProcessActivity.class).putExtra("DEVICE_SENSOR_TYPE",sensorType);
            startActivity(mIntent);
            finish();
        }
    }


    public void startBPPairProcessStepTwo(View view){
        if(mAdapter.getCount() == 3 || mAdapter.getCount() == 4){
            // userNumber is forwarded. After a successful first BP pairing it is 2, so onCreate
            // picks PairAdapter instead of PairAdapterForBP.
            Intent mIntent = new Intent(PairProcessActivity.this, PairProcessActivity.class);
            mIntent.putExtra("DEVICE_SENSOR_TYPE",sensorType);
            mIntent.putExtra("userNumber",userNumber);
            startActivity(mIntent);
            finish();
        }
    }

    private  void createSleepDialog(){

        AlertDialog.Builder dailogBuilder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        View layoutView = layoutInflater.inflate(R.layout.sleep_timings_layout,null);
        dailogBuilder.setView(layoutView);
        dailogBuilder.setPositiveButton("Ok",null);
        AlertDialog dailog = dailogBuilder.create();
        dailog.show();
    }

    public void ShowDateTimeDialog(View view){
        Utility.showTimeDialog(this, view);
    }

    /**
     * check whether bluetooth is available or not
     * @param sensorType A String used for device
     */
    public void blueToothClicked(String sensorType) {
        try {
            if (null != mLsBleManager && mLsBleManager.isSupportLowEnergy()) {
                boolean openBluetooth = mLsBleManager.isOpenBluetooth();
                if (openBluetooth) {
                    /*Sets the data receive service off before pairing*/
                    mLsBleManager.stopDataReceiveService();
                    boolean result = mLsBleManager.searchLsDevice(mLsScanCallback, getScanDeviceList(), BroadcastType.PAIR);

                    // If the search does not start, the pairing pages are not advanced and no
                    // timeout is posted.
                    if (!result) {
                        showAlertDialog("Error!","Other tasks are running, please try again later");
                    }
                    else {
                        startPairingProcess();
                    }
                } else {
                    showAlertDialog("Prompt!", "Please turn on the Bluetooth.");
                }
            } else {
                showAlertDialog("Prompt!","Bluetooth 4.0 not supported on your Android device.");
            }
        } catch (Exception ex) {
        }
    }

    private PairCallback pairCallback = new PairCallback() {
        @Override
        public void onReceiveWeightDataWithOperatingMode2(WeightData_A2 arg0) {
            // Not used
        }


        @SuppressLint("SimpleDateFormat")
        @Override
        public void onPairResults(final LsDeviceInfo lsDevice, int status) {
            // The callback is moved to the main thread because the page indicator and dialogs are
            // views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Status 0 stores the device and shows success. Discovery has already
                        // defused the 20-second timeout, so any other status shows the error page
                        // here.
                        if (status == 0) {
                            String deviceCode = lsDevice.getDeviceType();

                            // BP devices are always written, either as an update or an insert per
                            // user. Any other device type is stored only if no row with its type
                            // code exists yet. Measurement registration and the page advance below
                            // happen either way.
                            if (deviceCode.equals(TypeConversion.getCodeOfDeviceType(DeviceType.SPHYGMOMANOMETER)) || (!DeviceDAO.isDeviceExistsInDB(PairProcessActivity.this, deviceCode))) {

                                ContentValues deviceRecord = new ContentValues();
                                deviceRecord.put("device_brocastID", lsDevice.getBroadcastID());
                                deviceRecord.put("device_id", lsDevice.getDeviceId());
                                deviceRecord.put("device_name", lsDevice.getDeviceName());
                                deviceRecord.put("device_sn",lsDevice.getDeviceSn());
                                deviceRecord.put("caros_device_type",deviceCode);
                                deviceRecord.put("device_user_number", lsDevice.getDeviceUserNumber());
                                deviceRecord.put("firmware_version", lsDevice.getFirmwareVersion());
                                deviceRecord.put("hardware_version", lsDevice.getHardwareVersion());
                                deviceRecord.put("manufacture_name", lsDevice.getManufactureName());
                                deviceRecord.put("max_User_quantity", lsDevice.getMaxUserQuantity());
                                deviceRecord.put("device_modelnumber", lsDevice.getModelNumber());
                                deviceRecord.put("device_pairflags", lsDevice.getPairStatus());
                                deviceRecord.put("device_password",lsDevice.getPassword());
                                deviceRecord.put("protocol_type", lsDevice.getProtocolType());
                                deviceRecord.put("software_version", lsDevice.getSoftwareVersion());
                                deviceRecord.put("device_systemID", lsDevice.getSystemId());

                                if (lsDevice.getDeviceType().equals(TypeConversion.getCodeOfDeviceType(DeviceType.SPHYGMOMANOMETER))) {
                                    // Both branches store the record under the current userNumber.
                                    // The only difference is that the first user bumps the number
                                    // to 2 afterwards, for the second-user pass.
                                    if (userNumber == 1) {
                                        addBmpDeviceInDB(deviceRecord);
                                        userNumber++;
                                    } else {
                                        addBmpDeviceInDB(deviceRecord);
                                    }
                                } else {
                                    DeviceDAO.insert(PairProcessActivity.this, deviceRecord);
                                }
                            }

                            mLsBleManager.addMeasureDevice(lsDevice);
                            createPageIndicator();
                        } else {
                            showErrorView = true;
                            createPageIndicator();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        @Override
        public void onDiscoverUserInfo(List infoList) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The user slot bound matches userNumber. Values other than 1 or 2 bind
                    // nothing.
                    if (userNumber == 1) {
                        mLsBleManager.bindDeviceUser(1, "User1");
                    }
                    if (userNumber == 2) {
                        mLsBleManager.bindDeviceUser(2, "User2");
                    }
                }
            });
        }
    };

    private SearchCallback mLsScanCallback = new SearchCallback() {
        @Override
        public void onSearchResults(final LsDeviceInfo mLsDevice) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The search stops on the first device found, and pairing proceeds with that
                    // device. Setting scanResult here keeps the pending timeout from showing the
                    // error page.
                    if (null != mLsDevice) {
                        //stop scan
                        mLsBleManager.stopSearch();
                        scanResult = true;
                        /*Dismiss process dialog only on device successfully discovered*/
                        if (scanProgressDialog != null) {
                            scanProgressDialog.dismiss();
                        }

                        boolean result = mLsBleManager.startPairing(mLsDevice, pairCallback);
                        // A rejected pairing start shows an alert and, as the timeout no longer
                        // will, the error page with its retry.
                        if (!result) {
                            showAlertDialog("Device Pairing Status", getString(R.string.failed_pairing));
                            showErrorView = true;
                            createPageIndicator();
                        }
                    }
                }
            });
        }
    };

    /**
     * A new list is built on each call. The search always covers all three types, regardless of
     * sensorType.
     */
    private List<DeviceType> getScanDeviceList() {

        /*Device types to scan for while pairing*/
        List<DeviceType> deviceList = new ArrayList<DeviceType>();
        deviceList.add(DeviceType.SPHYGMOMANOMETER);
        deviceList.add(DeviceType.WEIGHT_SCALE);
        deviceList.add(DeviceType.PEDOMETER);

        return deviceList;
    }
}
