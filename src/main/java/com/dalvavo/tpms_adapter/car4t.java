/*
 * Runs a tyre-pressure monitor screen. A Bluetooth service sends framed sensor readings to
 * mHandler, which checks them and hands the latest one to Constants. The Runnable task then
 * matches that reading to a tyre slot by sensor ID and colours its temperature, pressure and
 * voltage fields against user limits. Four tabs share the container masterView, and
 * ProcessOnClickScreen swaps in the monitor, ID-learning, limit and sound pages while starting or
 * stopping the repeating taskID poller. Sensor IDs, limits, units and the alarm sound are kept in
 * SharedPreferences, and IDs and limits are sent to the adapter as ASCII-hex command frames. Fault
 * bits in tirefault drive a repeating alarm sound and notification, and each slot's reading is
 * also posted to a web endpoint behind flags that a timer re-enables every 120 seconds.
 */
package com.dalvavo.tpms_adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Several fields here are static (VType, carIds, tIds, TireMax, handler, settings,
 * mioOBDIIService, Machinestate), so their values belong to the class rather than to one activity
 * instance and are still there when the activity is recreated.
 */
public class car4t extends 	AtbsBaseActivity {
	/**
	 * Vehicle layout codes held in VType. The code sets the tyre count from them: 2 for motor, 3
	 * for motor21 and motor12, 4 for car and 6 for truck, as assigned in Initial, onResume and
	 * onConfigurationChanged.
	 */
	public static final int motor=1,car=2,truck=3,motor21=4,motor12=5,truckhead10=6,truckhead6=7,trailer8=8;
	public static int VType = 3;
	/**
	 * nindex serves two roles: ProcessOnClickScreen uses it as a loop counter, and myListenerID
	 * uses it as the code of the field that was tapped.
	 */
	int nindex = 0, uindex = 0;
	/**
	 * Static, so one service outlives the activity instance. onDestroy stops it and sets it back
	 * to null so the next onStart builds a new one.
	 */
	public static BTService mioOBDIIService = null;
	/**
	 * Values of Machinestate. Save_Lim and Save_ID are set just before a command frame is written.
	 * mHandler then reads the next frame that is neither TPV nor CAR as the reply and moves the
	 * state to LimSaveOk or IDSaveOk.
	 */
	public static final int LimSaveOk = 16;
	public static final int Save_Lim = 15;
	public static final int IDSaveOk = 18;
	public static final int Save_ID = 17;
	boolean alarmstatus;
	int notifyID = 0;
	/**
	 * Sensor ID per tyre slot, indexed 0 to TireMax-1. A value of 0 means no sensor, and the ID
	 * labels then show FFFFFFFF.
	 */
	public static int carIds[] = new int[6];
    /**
     * Coldest temperature seen per slot, used as the leak baseline. It starts at 255 so the first
     * real reading is lower and sets the baseline.
     */
    private int carColdT[] = {255,255,255,255,255,255};
    /**
     * Pressure recorded together with carColdT. A later reading more than 1 psi below it counts
     * towards a leak.
     */
    private int carColdP[] = new int[6];
    private int carleakCount[] = new int[6]; // 洩漏累計
    private boolean carleaking[] = new boolean[6]; // 洩漏旗標1：已進入洩漏警報，0：沒有進入洩漏警報
    private static final int leakthreshold = 5; // 連續leakCount次洩漏才觸發警報
	/**
	 * Drives task_tpms on a background thread once a second. onDestroy cancels it.
	 */
	Timer timer = new Timer();
	/**
	 * IDUpDate marks carIds as changed but not yet saved, and LimUpdate marks the limits as moved
	 * on the limit page. match is a scratch flag that taskID uses on each pass.
	 */
	boolean IDUpDate = false,match = false, LimUpdate = false;
	/**
	 * Working copy of the slot IDs while the ID page is open. It is copied into carIds only on
	 * save or on a QR code result of 100.
	 */
	public static int tIds[] = new int[6];
	/**
	 * Runs of task since each slot last got a reading. Each run of task adds 1, and a matching
	 * reading resets the count to 0.
	 */
	private static  int TireTimer[] = new int[6];
	/**
	 * Number of slots in use for the current VType. Loops over carIds, tIds and TireTimer stop
	 * here, so it must not exceed 6.
	 */
	public static int TireMax = 4;
	/**
	 * Limit for TireTimer, 30*400 = 12000. It counts runs of task, not milliseconds, so how long
	 * it takes depends on how often task is posted.
	 */
	private static final int TimeOutTime = 30*400;
	TextView lTT1,lTT2,lTT3,lTT4,lTT5,lTT6,lTP1,lTP2,lTP3,lTP4,lTP5,lTP6,lTV1,lTV2,lTV3,lTV4,lTV5,lTV6,
	lID1,lID2,lID3,lID4,lID5,lID6,leaking;
	private TextView TempUnitShow,PressUnitShow,carBattery;
	EditText[] mcandIDs,tireIds,tireDatas;
	/**
	 * tDatas, pDatas and vDatas hold readings shown on the ID page. ptDatas, ppDatas and pvDatas
	 * hold the last temperature, pressure and voltage code per slot that updateTireShow redraws
	 * from.
	 */
	int[] newIDs, pIDs = new int[6], tDatas = new int[6], pDatas = new int[6], vDatas = new int[6], ptDatas = new int[6],
			pvDatas = new int[6],ppDatas = new int[6];
	int tmpRPM = 0;
	/**
	 * Holds one of Save_Lim, LimSaveOk, Save_ID or IDSaveOk. It picks how mHandler reads a frame
	 * that is neither TPV nor CAR.
	 */
	public static int Machinestate;
	ImageView imr6,imfr,imrl5,imf,imrr3,imrr4,lTW;
	ImageView mbt1,mbt2,mbt3,mbt4;
    TextView tv_title_accountname;
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_CONNECTION_UNSUCCESS = 6;
	/**
	 * A nonzero value shows the connected Bluetooth icon. task and taskID read it each run.
	 */
	public static int Btconnection = 0;
	BluetoothDevice device;
	/**
	 * Page codes kept in PAGE. They select the content of masterView and the highlighted tab in
	 * UpdateMainicon.
	 */
	private static final int TAB_TPMS=1,TAB_LIMIT=3,TAB_ID=2,TAB_AUDIO=4;
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_UNBOND_DEVICE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int REQUEST_QRCODE = 4;   
	/**
	 * Turns on the Log.i call in the state-change branch of mHandler.
	 */
	private static final boolean D = true;
    private TextView mTitle;
    private ArrayAdapter<String> mConversationArrayAdapter;
    private BluetoothAdapter mBluetoothAdapter = null;    
    private String btMACaddress = null;
    private String mConnectedDeviceName = null;
    private static final String TAG = "iTpms";
    /**
     * Slot index of the most recent matched or learned reading. The leak check and the per-slot
     * switch in task read it.
     */
    private int matchId=0;
	private static final int NoticesTH=1,NoticesFPH=2,NoticesFVL=3,NoticesRPH=4,NoticesRVL=5,NoticesFault=6;
    /**
     * These preference keys are also used as keys in the instance-state Bundle. The same string
     * names a limit in both places, so the save and restore paths must stay in step.
     */
    private static final String TemperatureHigh = "Temperature_High_Limit";
    private static final String fPressureHigh = "Front_Pressure_High_Limit";
    private static final String fPressureLow = "Front_Pressure_Low_Limit";
    private static final String PressureHigh = "Rear_Pressure_High_Limit";
    private static final String PressureLow = "Rear_Pressure_Low_Limit";
	/**
	 * Each vehicle type stores its slot IDs under its own keys, and truck uses the Bus keys.
	 * onCreate also reads the six Bus keys to build the upload IDs in Util.
	 */
	private static final String MotorId1 = "Motor_ID1";
	private static final String MotorId2 = "Motor_ID2";
    public static final String CarId1 = "Car_ID1";
    public static final String CarId2 = "Car_ID2";
    public static final String CarId3 = "Car_ID3";
    public static final String CarId4 = "Car_ID4";
    public static final String BusId1 = "Bus_ID1";
    public static final String BusId2 = "Bus_ID2";
    public static final String BusId3 = "Bus_ID3";
    public static final String BusId4 = "Bus_ID4";
    public static final String BusId5 = "Bus_ID5";
    public static final String BusId6 = "Bus_ID6";
    private static final String Trailer8Id1 = "Trailer8_ID1";
    private static final String Trailer8Id2 = "Trailer8_ID2";
    private static final String Trailer8Id3 = "Trailer8_ID3";
    private static final String Trailer8Id4 = "Trailer8_ID4";
    private static final String Trailer8Id5 = "Trailer8_ID5";
    private static final String Trailer8Id6 = "Trailer8_ID6";
    private static final String Trailer8Id7 = "Trailer8_ID7";
    private static final String Trailer8Id8 = "Trailer8_ID8";
    private static final String Motor21Id1 = "Motor21_ID1";
    private static final String Motor21Id2 = "Motor21_ID2";
    private static final String Motor21Id3 = "Motor21_ID3";
    private static final String Motor12Id1 = "Motor12_ID1";
    private static final String Motor12Id2 = "Motor12_ID2";
    private static final String Motor12Id3 = "Motor12_ID3";
    private static final String BT_ADDRESS = "BTMAC address";
    private static final String VTYPE = "V_TYPE";
    private static final String AlarmStatus = "Alarm_onoff";
    private static final String AlarmNo = "Alarm_No";
    private static final String PAGENOW = "Page_Now";
    static final UUID BT_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Static handle to the "iTPMS.dat" preferences file, opened in onCreate. Every read and write
     * of limits, units, IDs and the alarm goes through it.
     */
    public static SharedPreferences settings;
    public static Context context;
	/**
	 * Static handler that task, taskID, taskAlarm and taskNotify all use.
	 * removeCallbacksAndMessages(null) in onDestroy and on the QR buttons drops every pending post
	 * at once.
	 */
	public static Handler handler = new Handler();
    /**
     * Limits in psi for pressure and in °C for temperature. The f-prefixed pair checks slots 0 and
     * 1, and the other pair checks slots 2 to 5.
     */
    private int pressureLow, pressureHigh, fpressureLow, fpressureHigh,temperatureHigh;
    /**
     * tempUnit is 0 for °C and 1 for °F. fpUnit is 0 for psi, 1 for kPa, 2 for kgf/cm² and 3 for
     * bar. Both are stored as "TempUnit" and "PressUnit".
     */
    private int tempUnit, fpUnit;
	/**
	 * alarmno is a raw resource ID passed to Music.play by taskAlarm. alarmtemp holds the choice
	 * made on the sound page.
	 */
	private int alarmno, alarmtemp;
	ImageButton backBtn,btBtn,infoBtn,QrCode;
	/**
	 * Starting values only; Initial overwrites both with the display size before any page is sized
	 * from them.
	 */
	public static int dheight =240,dwidth =320;
	private View activity_main;
	private LinearLayout masterView,ll1;
	private View main1,main2,main3,main4;
	private LinearLayout View1,View2,View3,View4;
    /**
     * Up to two decimals with no trailing zeros. For example 32 psi × 0.07031 = 2.24992 shows as
     * "2.25", and 150/50.0 = 3.0 shows as "3".
     */
    DecimalFormat weightFormat = new DecimalFormat("#.##"); 
	Button Deg,Press;
    private SeekBar TUSeekBar, PUSeekBar, PDSeekBar,fPUSeekBar, fPDSeekBar;
    private TextView TUTextView, PUTextView, PDTextView,fPUTextView, fPDTextView;
	LayoutInflater inflater ;
	ViewGroup.LayoutParams frame;
	Display display;
	String bestProv;
	boolean notifystatus;
	/**
	 * Fault bits, one nibble per slot: slot i uses bit 4i for high temperature, bit 4i+1 for
	 * pressure out of range and bit 4i+2 for low voltage. Slot 2, for example, uses 0x100, 0x200
	 * and 0x400. Any nonzero value starts the alarm and the notification in task.
	 */
	long tirefault = 0;
	/**
	 * Current page. It is saved in the instance state and restored in onCreate and
	 * onRestoreInstanceState.
	 */
	private int PAGE = TAB_TPMS;
	
	/*********************************TouchButton****************/
	private View.OnClickListener myListener = new View.OnClickListener(){
		// Handles the back button, the info button and the four tab buttons, and plays the key
		// sound before any of them. A tab tap stores PAGE before calling ProcessOnClickScreen,
		// which onResume and onConfigurationChanged also call to rebuild the current page.
		// Infobun0 has no case here, so tapping it only plays the sound.
		public void onClick(View v){
			Music.play(getApplicationContext(), R.raw.lockey);
			switch (v.getId()){
			case R.id.goback0:
				finish();
				break;
			case R.id.mbtl1:
				PAGE = TAB_TPMS;
				ProcessOnClickScreen(PAGE);
				break;
			case R.id.mbtl2:
				PAGE = TAB_ID;
				ProcessOnClickScreen(PAGE);
				break;
			case R.id.mbtl3:
				PAGE = TAB_LIMIT;
				ProcessOnClickScreen(PAGE);
				break;
			case R.id.mbtl4:
				PAGE = TAB_AUDIO;
				ProcessOnClickScreen(PAGE);
				break;
			}
		}
	};

	/**
	 * Puts one page in masterView and sets up its controls and pollers. Leaving the ID or limit
	 * pages saves pending IDs, and entering the monitor saves pending limits and the alarm choice.
	 * Each branch removes the old page first, so exactly one of View1 to View4 is attached.
	 */
	private void ProcessOnClickScreen(int PAGE){
		UpdateMainicon(PAGE);
		switch(PAGE){
		case TAB_TPMS:
			// saveLimiters also sends the limits to the adapter, so this runs only when a seek bar
			// moved since the last save.
			if(LimUpdate) saveLimiters();

			// The alarm sound picked on the sound page and the alarm on/off state are saved
			// whenever the monitor page is entered.
			SharedPreferences.Editor PE = settings.edit();
			PE.putInt(AlarmNo , alarmno);
			PE.putBoolean(AlarmStatus, alarmstatus);
			PE.commit();
			// taskID clears the new-reading flag on every pass. It must stop before task starts,
			// or it could consume readings that task is waiting for.
			handler.removeCallbacks(taskID);
			handler.postDelayed(task, 100);
			masterView.removeAllViews();
			masterView.addView(View2);

			break;
		case TAB_LIMIT:
			masterView.removeAllViews();
			masterView.addView(View1);
			// A slot learned by position on the monitor sets IDUpDate, and that ID is saved on the
			// way out here.
			if(IDUpDate) {
				savIDs();
				IDUpDate = false;
			}
			// The limit page shows no live data, so both pollers are stopped.
			handler.removeCallbacks(taskID);
			handler.removeCallbacks(task);
			frame = View1.getLayoutParams();
			frame.width = dwidth;
			frame.height = dheight;
			View1.setLayoutParams(frame);
			// The controls live in the separately inflated limit layout. findViewById on the
			// activity finds them only after View1 has been added to masterView above.
			TempUnitShow = (TextView) findViewById(R.id.textViewT);
			PressUnitShow = (TextView) findViewById(R.id.textViewP);
			Deg = (Button) findViewById(R.id.buttonDeg);
			Press = (Button) findViewById(R.id.buttonPres);
			TUTextView = (TextView) findViewById(R.id.TUTextView);
			fPUTextView = (TextView) findViewById(R.id.fPUTextView);
			PUTextView = (TextView) findViewById(R.id.PUTextView);
			fPDTextView = (TextView) findViewById(R.id.fPDTextView);
			PDTextView = (TextView) findViewById(R.id.PDTextView);
			TUSeekBar = (SeekBar) findViewById(R.id.TUSeekBar);
			TUSeekBar.setOnSeekBarChangeListener(TUSeekBarListener);
			fPUSeekBar = (SeekBar) findViewById(R.id.fPUSeekBar);
			fPUSeekBar.setOnSeekBarChangeListener(fPUSeekBarListener);
			fPDSeekBar = (SeekBar) findViewById(R.id.fPDSeekBar);
			fPDSeekBar.setOnSeekBarChangeListener(fPDSeekBarListener);
			PUSeekBar = (SeekBar) findViewById(R.id.PUSeekBar);
			PUSeekBar.setOnSeekBarChangeListener(PUSeekBarListener);
			PDSeekBar = (SeekBar) findViewById(R.id.PDSeekBar);
			PDSeekBar.setOnSeekBarChangeListener(PDSeekBarListener);
			findViewById(R.id.buttonDeg).setOnClickListener(ButtonListener);
			findViewById(R.id.buttonPres).setOnClickListener(ButtonListener);
			if (tempUnit == 0)
				TempUnitShow.setText(" \u2103");
			else
				TempUnitShow.setText(" \u2109");
			if (fpUnit == 0)
				PressUnitShow.setText("psi");
			else if (fpUnit == 1)
				PressUnitShow.setText("kPa");
			else if (fpUnit == 2)
				PressUnitShow.setText("kgf/cm"+ (char) 0x00B2);
			else if (fpUnit == 3)
				PressUnitShow.setText("Bar");
			// updateCustom writes the value labels and updateStandard moves the seek bars to the
			// stored limits.
			updateCustom();
			updateStandard();

			break;
		case TAB_ID:
			masterView.removeAllViews();
			masterView.addView(View3);
			if(IDUpDate) {
				savIDs();
				IDUpDate = false;
			}
			// task stops while the ID page is open; taskID takes over at the end of this branch.
			handler.removeCallbacks(task);
			// Twelve candidate slots, rebuilt on each visit. Slot order follows the order in which
			// taskID first sees each ID.
			newIDs = new int[12];
			mcandIDs[0] = (EditText) findViewById(R.id.candID0);
			mcandIDs[1] = (EditText) findViewById(R.id.candID1);
			mcandIDs[2] = (EditText) findViewById(R.id.candID2);
			mcandIDs[3] = (EditText) findViewById(R.id.candID3);
			mcandIDs[4] = (EditText) findViewById(R.id.candID4);
			mcandIDs[5] = (EditText) findViewById(R.id.candID5);
			mcandIDs[6] = (EditText) findViewById(R.id.candID6);
			mcandIDs[7] = (EditText) findViewById(R.id.candID7);
			mcandIDs[8] = (EditText) findViewById(R.id.candID8);
			mcandIDs[9] = (EditText) findViewById(R.id.candID9);
			mcandIDs[10] = (EditText) findViewById(R.id.candID10);
			mcandIDs[11] = (EditText) findViewById(R.id.candID11);
			tireIds[0] = (EditText) findViewById(R.id.tirID0);
			tireIds[1] = (EditText) findViewById(R.id.tirID1);
			tireDatas[0] = (EditText) findViewById(R.id.tirData0);
			tireDatas[1] = (EditText) findViewById(R.id.tirData1);
			fpUnit = settings.getInt("PressUnit", 0);

			// The tyre fields beyond index 1 are looked up only for layouts that have them. Truck
			// loads all six IDs, car four, and the three-wheel types three.
			switch (VType){
				case motor:
					tIds[0] = settings.getInt(MotorId1, 0);
					tIds[1] = settings.getInt(MotorId2, 0);
					break;
				case motor21:
					tIds[0] = settings.getInt(Motor21Id1, 0);
					tIds[1] = settings.getInt(Motor21Id2, 0);
					tIds[2] = settings.getInt(Motor21Id3, 0);
					tireIds[2] = (EditText) findViewById(R.id.tirID2);					
					tireDatas[2] = (EditText) findViewById(R.id.tirData2);

					break;
				case motor12:
					tIds[0] = settings.getInt(Motor12Id1, 0);
					tIds[1] = settings.getInt(Motor12Id2, 0);
					tIds[2] = settings.getInt(Motor12Id3, 0);
					tireIds[2] = (EditText) findViewById(R.id.tirID2);					
					tireDatas[2] = (EditText) findViewById(R.id.tirData2);
					break;
				case car:
					tIds[0] = settings.getInt(CarId1, 0);
					tIds[1] = settings.getInt(CarId2, 0);
					tIds[2] = settings.getInt(CarId3, 0);
					tIds[3] = settings.getInt(CarId4, 0);
					tireIds[2] = (EditText) findViewById(R.id.tirID2);
					tireIds[3] = (EditText) findViewById(R.id.tirID3);
					tireDatas[2] = (EditText) findViewById(R.id.tirData2);
					tireDatas[3] = (EditText) findViewById(R.id.tirData3);					
					break;
				case truck:
					tireIds[2] = (EditText) findViewById(R.id.tirID2);
					tireIds[3] = (EditText) findViewById(R.id.tirID3);
					tireDatas[2] = (EditText) findViewById(R.id.tirData2);
					tireDatas[3] = (EditText) findViewById(R.id.tirData3);
					tireIds[4] = (EditText) findViewById(R.id.tirID4);
					tireIds[5] = (EditText) findViewById(R.id.tirID5);
					tireDatas[4] = (EditText) findViewById(R.id.tirData4);
					tireDatas[5] = (EditText) findViewById(R.id.tirData5);
					tIds[0] = settings.getInt(BusId1, 0);
					tIds[1] = settings.getInt(BusId2, 0);
					tIds[2] = settings.getInt(BusId3, 0);
					tIds[3] = settings.getInt(BusId4, 0);
					tIds[4] = settings.getInt(BusId5, 0);
					tIds[5] = settings.getInt(BusId6, 0);
					break;
			}
			// Clears the candidates and the shown pressures, so readings from an earlier visit do
			// not carry over.
			for (char i=0;i<12;++i) newIDs[i] = 0;
			for (char i=0;i<TireMax;++i) tDatas[i] = pDatas[i] = 0;

			// Shows each ID as upper-case hex. Positive IDs below 0x10000000 get one leading zero:
			// 0x0A020304 becomes "A020304" and then "0A020304". Negative IDs already have eight
			// digits.
			for (char i=0;i<TireMax;++i){
				tireIds[i].setText((tIds[i] < 268435456 && tIds[i] > 0 ?"0":"") + Integer
						.toHexString(tIds[i]).toUpperCase());
				frame = tireIds[i].getLayoutParams();
				// Each field is a third of the display width and a twelfth of its height.
				frame.width = display.getWidth() / 3;
				frame.height = display.getHeight() / 12;
				tireIds[i].setLayoutParams(frame);
				frame = tireDatas[i].getLayoutParams();
				frame.width = display.getWidth() / 3;
				frame.height = display.getHeight() / 12;
				tireDatas[i].setLayoutParams(frame);
			}

			findViewById(R.id.buttonreset).setOnClickListener(myListenerID);
			findViewById(R.id.buttonsave).setOnClickListener(myListenerID);
			findViewById(R.id.candID110).setOnClickListener(myListenerID);
			findViewById(R.id.candID111).setOnClickListener(myListenerID);
			// These loops leave nindex at TireMax and then 12, but myListenerID resets it to 12 on
			// each tap before using it.
			for (nindex=0;nindex<TireMax;++nindex)
				tireIds[nindex].setOnClickListener(myListenerID);
			for (nindex=0;nindex<12;++nindex){
				frame = mcandIDs[nindex].getLayoutParams();
				frame.width = display.getWidth() / 3;
				frame.height = display.getHeight() / 12;
				mcandIDs[nindex].setLayoutParams(frame);
				mcandIDs[nindex].setTextColor(Color.DKGRAY);
				mcandIDs[nindex].setOnClickListener(myListenerID);
			}
			// Starts the ID poller. It reposts itself every 100 ms until a
			// removeCallbacks(taskID).
			handler.postDelayed(taskID, 100);


			break;
		case TAB_AUDIO:
			masterView.removeAllViews();
			masterView.addView(View4);
			if(IDUpDate) {
				savIDs();
				IDUpDate = false;
			}
			// 21 fields in the order of sounds alarm1 to alarm21. The loop below labels them
			// "Sound 1" to "Sound 21" in the same order.
			EditText[] alarmIDs = {(EditText) findViewById(R.id.alarmID0),(EditText) findViewById(R.id.alarmID1),
					(EditText) findViewById(R.id.alarmID2),(EditText) findViewById(R.id.alarmID3),
					(EditText) findViewById(R.id.alarmID4),(EditText) findViewById(R.id.alarmID5),
					(EditText) findViewById(R.id.alarmID6),(EditText) findViewById(R.id.alarmID7),
					(EditText) findViewById(R.id.alarmID8),(EditText) findViewById(R.id.alarmID9),
					(EditText) findViewById(R.id.alarmID10),(EditText) findViewById(R.id.alarmID11),
					(EditText) findViewById(R.id.EditText01),(EditText) findViewById(R.id.EditText02),
					(EditText) findViewById(R.id.EditText03),(EditText) findViewById(R.id.EditText04),
					(EditText) findViewById(R.id.EditText05),(EditText) findViewById(R.id.EditText06),
					(EditText) findViewById(R.id.EditText07),(EditText) findViewById(R.id.EditText08),
					(EditText) findViewById(R.id.EditText09)};
			// One listener per field, each with the same view-ID to sound mapping. A tap previews
			// the sound and makes it the alarm.
			for (nindex=0;nindex<21;++nindex){
				alarmIDs[nindex].setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						switch (v.getId()){
						case R.id.alarmID0:
							alarmtemp = R.raw.alarm1;
							break;
						case R.id.alarmID1:
							alarmtemp = R.raw.alarm2;
							break;
						case R.id.alarmID2:
							alarmtemp = R.raw.alarm3;
							break;
						case R.id.alarmID3:
							alarmtemp = R.raw.alarm4;
							break;
						case R.id.alarmID4:
							alarmtemp = R.raw.alarm5;
							break;
						case R.id.alarmID5:
							alarmtemp = R.raw.alarm6;
							break;
						case R.id.alarmID6:
							alarmtemp = R.raw.alarm7;
							break;
						case R.id.alarmID7:
							alarmtemp = R.raw.alarm8;
							break;
						case R.id.alarmID8:
							alarmtemp = R.raw.alarm9;
							break;
						case R.id.alarmID9:
							alarmtemp = R.raw.alarm10;
							break;
						case R.id.alarmID10:
							alarmtemp = R.raw.alarm11;
							break;
						case R.id.alarmID11:
							alarmtemp = R.raw.alarm12;
							break;
						case R.id.EditText01:
							alarmtemp = R.raw.alarm13;
							break;
						case R.id.EditText02:
							alarmtemp = R.raw.alarm14;
							break;
						case R.id.EditText03:
							alarmtemp = R.raw.alarm15;
							break;
						case R.id.EditText04:
							alarmtemp = R.raw.alarm16;
							break;
						case R.id.EditText05:
							alarmtemp = R.raw.alarm17;
							break;
						case R.id.EditText06:
							alarmtemp = R.raw.alarm18;
							break;
						case R.id.EditText07:
							alarmtemp = R.raw.alarm19;
							break;
						case R.id.EditText08:
							alarmtemp = R.raw.alarm20;
							break;
						case R.id.EditText09:
							alarmtemp = R.raw.alarm21;
							break;
						}
						// alarmno changes at once for taskAlarm, but it is written to preferences
						// only when the monitor tab is entered again.
						Music.play(getApplicationContext(), alarmtemp);
						alarmno = alarmtemp;
					}
				});
				alarmIDs[nindex].setText( "Sound "+ (nindex+1));
				frame = alarmIDs[nindex].getLayoutParams();
				// The sound buttons are sized from dwidth and dheight, which Initial set to the
				// display size.
				frame.width = dwidth /3;
				frame.height = dheight / 10;
				alarmIDs[nindex].setLayoutParams(frame);
			}

			break;
		}
	}

	/**
	 * Restores limits, alarm settings and the page from the Bundle, with defaults of 45/27 psi, 65
	 * °C, alarm number 1 and alarm on.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		fpressureHigh = savedInstanceState.getInt(fPressureHigh, 45);
		fpressureLow = savedInstanceState.getInt(fPressureLow, 27);
		pressureHigh = savedInstanceState.getInt(PressureHigh, 45);
		pressureLow = savedInstanceState.getInt(PressureLow, 27);
		temperatureHigh = savedInstanceState.getInt(TemperatureHigh, 65);
		alarmno = savedInstanceState.getInt(AlarmNo, 1);
		alarmstatus = savedInstanceState.getBoolean(AlarmStatus, true);
		PAGE = savedInstanceState.getInt(PAGENOW, TAB_TPMS);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The limit labels exist only after the limit page has been built, so TUTextView being
		// non-null gates the refresh, together with an enabled Bluetooth adapter.
		if (adapter != null && adapter.isEnabled() && TUTextView != null) {
			updateCustom();
			updateStandard();
		}
	}

	/**
	 * Saves the in-memory limits, the alarm, VType and PAGE. onCreate reads VType back from here,
	 * and onRestoreInstanceState reads PAGE.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(fPressureHigh, fpressureHigh);
		outState.putInt(fPressureLow, fpressureLow);
		outState.putInt(PressureHigh, pressureHigh);
		outState.putInt(PressureLow, pressureLow);
		outState.putInt(TemperatureHigh, temperatureHigh);
		outState.putBoolean(AlarmStatus, alarmstatus);
		outState.putInt(AlarmNo, alarmno);
		outState.putInt(VTYPE, VType);
		outState.putInt(PAGENOW, PAGE);
	}

	/*******************************************onConfigurationChanged*****************/
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the current page, the header button and the ID labels after a configuration
		// change, mirroring onResume without reloading limits or units.
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged " +VType);
		Log.d(TAG, "onConfigurationChanged " +VType+" "+PAGE);
		ProcessOnClickScreen(PAGE);
		// On the monitor page the info button shows the alarm state, on the ID page an info icon,
		// and elsewhere it is made unclickable.
		if(PAGE == TAB_TPMS) {
			if(alarmstatus) infoBtn.setImageResource(R.drawable.upload_icon);
			else infoBtn.setImageResource(R.drawable.speaker_mute);
		} else if(PAGE == TAB_ID) {
			infoBtn.setImageResource(R.drawable.get_info_48);
		} else { 
			infoBtn.setClickable(false);
			infoBtn.setImageResource(1);
		} 
		// Reloads slot IDs from preferences, with fixed defaults when none are stored, and resets
		// TireMax for the vehicle type. truckhead6 and trailer8 keep the current values.
		switch (VType){
		case motor:
			TireMax = 2;
			carIds[0] = settings.getInt(MotorId1,0xFA020304);
			carIds[1] = settings.getInt(MotorId2,0x0A020304);
			break;
		case motor21:
			TireMax = 3;
			carIds[0] = settings.getInt(Motor21Id1, 0xFA020304);
			carIds[1] = settings.getInt(Motor21Id2, 0x0A020304);
			carIds[2] = settings.getInt(Motor21Id3, 0x7A020304);
			break;
		case motor12:
			TireMax = 3;
			carIds[0] = settings.getInt(Motor12Id1, 0xFA020304);
			carIds[1] = settings.getInt(Motor12Id2, 0x0A020304);
			carIds[2] = settings.getInt(Motor12Id3, 0x7A020304);
			break;
		case car:
			TireMax = 4;
			carIds[0] = settings.getInt(CarId1, 0xFA020304);
			carIds[1] = settings.getInt(CarId2, 0x0A020304);
			carIds[2] = settings.getInt(CarId3, 0x7A020304);
			carIds[3] = settings.getInt(CarId4, 0x8A020304);
			break;
		case truck:
			TireMax = 6;
			carIds[0] = settings.getInt(BusId1, 0xFA020304);
			carIds[1] = settings.getInt(BusId2, 0x0A020304);
			carIds[2] = settings.getInt(BusId3, 0x7A020304);
			carIds[3] = settings.getInt(BusId4, 0xFA020305);
			carIds[4] = settings.getInt(BusId5, 0x0A020305);
			carIds[5] = settings.getInt(BusId6, 0x7A020305);
			break;
		case truckhead6:
			break;
		case trailer8:
			break;
		}
		// An ID of 0 is shown as FFFFFFFF. Other IDs are shown in hex with the leading zero rule
		// used on the ID page.
		for (int ii = 0; ii < TireMax; ++ii) {
			String Sbuf1 = "FFFFFFFF";
			if (carIds[ii] != 0)
				Sbuf1 = Integer.toHexString(carIds[ii]).toUpperCase();
			if (ii == 0)
				lID1.setText((carIds[ii] < 268435456 && carIds[ii] > 0 ?"0":"") + Sbuf1);
			else if (ii == 1)
				lID2.setText((carIds[ii] < 268435456 && carIds[ii] > 0 ?"0":"") + Sbuf1);
			else if (ii == 2)
				lID3.setText((carIds[ii] < 268435456 && carIds[ii] > 0 ?"0":"") + Sbuf1);
			else if (ii == 3)
				lID4.setText((carIds[ii] < 268435456 && carIds[ii] > 0 ?"0":"") + Sbuf1);
			else if(ii == 4)
				lID5.setText( (carIds[ii] < 268435456 && carIds[ii] > 0 ?"0":"") + Sbuf1);
			else if(ii == 5)
				lID6.setText( (carIds[ii] < 268435456 && carIds[ii] > 0 ?"0":"") + Sbuf1);
		}
		// Redraws from the stored readings right away, and then lets task take over 100 ms later.
		updateTireShow();
		handler.postDelayed(task, 100);
	}

	/*****************************************updateTireShow****************************************/
	void updateTireShow()
	{
		// Redraws each slot from ptDatas, ppDatas and pvDatas and rebuilds its tirefault bits. A
		// slot counts as live only when it has an ID and its voltage code is above 100, which is
		// 2.0 V; otherwise its three fields show "---". Slots 0 and 1 use the front pressure
		// limits and slots 2 to 5 the rear ones, and slots 4 and 5 are drawn only when TireMax is
		// 6.
		if (carIds[0] != 0 && pvDatas[0] > 100) {
			// Above the limit the field turns red and sets bit 0x1. At or below it the field turns
			// green and clears that bit.
			if (ptDatas[0] > temperatureHigh) {
				lTT1.setTextColor(Color.RED);
				tirefault |= 1L;
			} else {
				lTT1.setTextColor(Color.GREEN);
				tirefault &= ~1L;
			}
			// The °F value is worked out in whole numbers. For example 23 °C gives 23*9/5 = 41,
			// plus 32 = 73 °F.
			if (tempUnit == 0)
				lTT1.setText(ptDatas[0] + " \u2103");
			else if (tempUnit == 1)
				lTT1.setText(ptDatas[0] * 9 / 5 + 32 + " \u2109");
			int psitpms = ppDatas[0];
			
			Log.e("updateTireShow", "psitpms----1----->"+psitpms);			
			// Both limits are inclusive, so 27 and 45 psi still count as in range with the
			// defaults.
			if (psitpms <= fpressureHigh && psitpms >= fpressureLow) {
				// When the pressure is in range but the slot is flagged as leaking, the field
				// turns orange (0xFFFF8000) and bit 0x2 is left as it was.
				if(carleaking[0]) {
					lTP1.setTextColor(0xFFFF8000);
				}else {
					lTP1.setTextColor(Color.GREEN);
					tirefault &= ~2L;
				}
			} else {
				lTP1.setTextColor(Color.RED);
				tirefault |= 2L;
			}
			// The stored pressure is in psi. For 32 psi the field shows 32 psi, 220 kPa ((int)
			// 220.63), 2.25 kgf/cm² or 2.21 bar.
			if (fpUnit == 0) { // psi
				lTP1.setText(psitpms + " psi");
			} else if (fpUnit == 1) { // kpa
				lTP1.setText((int) (psitpms * 6.8948) + " kPa");
			} else if (fpUnit == 2) { // kgf/cm㎡
				lTP1.setText(weightFormat.format(psitpms * 0.07031) + " \u338F");
			} else if (fpUnit == 3) {
				lTP1.setText(weightFormat.format(psitpms * 0.068948) + " Bar");
			}
			// The voltage code is in fiftieths of a volt, so below 133 means below 2.66 V. That
			// turns the field yellow and sets bit 0x4.
			psitpms = pvDatas[0];
			if (psitpms < 133) {			//2.66V 損壞
				lTV1.setTextColor(Color.YELLOW);
				tirefault |= 4L;
			} else {
				lTV1.setTextColor(Color.LTGRAY);
				tirefault &= ~4L;
			}
			lTV1.setText(weightFormat.format(psitpms / 50.0) + " V");
			// For car and truck the wheel image follows the temperature and pressure bits only
			// (mask 3), not the voltage bit.
			if (VType == car) {
				if ((tirefault & 3) == 0) imf.setImageResource(R.drawable.calln);
				else imf.setImageResource(R.drawable.cflf);
			} else if (VType == truck) {
				if ((tirefault & 3) == 0) imf.setImageResource(R.drawable.tfln);
				else imf.setImageResource(R.drawable.tflf);
			}
		} else {
			// When a slot has no ID or no usable voltage its fields go black with "---". Its fault
			// bits keep their last values here.
			if (VType == car) imf.setImageResource(R.drawable.calln);
			lTT1.setTextColor(Color.BLACK);
			lTT1.setText("---");
			lTP1.setTextColor(Color.BLACK);
			lTP1.setText("---");
			lTV1.setTextColor(Color.BLACK);
			lTV1.setText("---");
		}
		if (carIds[1] != 0 && pvDatas[1] > 100) {
			if (ptDatas[1] > temperatureHigh) {
				lTT2.setTextColor(Color.RED);
				tirefault |= 0x10;
			} else {
				lTT2.setTextColor(Color.GREEN);
				tirefault &= ~0x10;
			}
			if (tempUnit == 0)
				lTT2.setText(ptDatas[1] + " \u2103");
			else if (tempUnit == 1)
				lTT2.setText(ptDatas[1] * 9 / 5 + 32 + " \u2109");
			int psitpms = ppDatas[1];
			if (psitpms <= fpressureHigh && psitpms >= fpressureLow) {
				if(carleaking[1]) {
					lTP2.setTextColor(0xFFFF8000);
				}else {
					lTP2.setTextColor(Color.GREEN);
					tirefault &= ~0x20;
				}
			} else {
				lTP2.setTextColor(Color.RED);
				tirefault |= 0x20;
			}
			if (fpUnit == 0) { // psi
				lTP2.setText(psitpms + " psi");
			} else if (fpUnit == 1) { // kpa
				lTP2.setText((int) (psitpms * 6.8948) + " kPa");
			} else if (fpUnit == 2) { // kgf/cm㎡
				lTP2.setText(weightFormat.format(psitpms * 0.07031) + " \u338F");
			} else if (fpUnit == 3) { // Bar
				lTP2.setText(weightFormat.format(psitpms * 0.068948) + " Bar");
			}
			psitpms = pvDatas[1];
			if (psitpms < 133) {
				lTV2.setTextColor(Color.YELLOW);
				tirefault |= 0x40;
			} else {
				lTV2.setTextColor(Color.LTGRAY);
				tirefault &= ~0x40;
			}
			lTV2.setText(weightFormat.format(psitpms / 50.0) + " V");
			if (VType == car) {
				if ((tirefault & 0x30) == 0) imfr.setImageResource(R.drawable.calln);
				else imfr.setImageResource(R.drawable.cfrf);
			} else if (VType == truck) {
				if ((tirefault & 0x30) == 0) imfr.setImageResource(R.drawable.tfrn);
				else imfr.setImageResource(R.drawable.tfrf);
			}
		} else {
			if (VType == car) imfr.setImageResource(R.drawable.calln);
			lTT2.setTextColor(Color.BLACK);
			lTT2.setText("---");
			lTP2.setTextColor(Color.BLACK);
			lTP2.setText("---");
			lTV2.setTextColor(Color.BLACK);
			lTV2.setText("---");
		}
		if (carIds[2] != 0 && pvDatas[2] > 100) {
			if (ptDatas[2] > temperatureHigh) {
				lTT3.setTextColor(Color.RED);
				tirefault |= 0x100;
			} else {
				lTT3.setTextColor(Color.GREEN);
				tirefault &= ~0x100;
			}
			if (tempUnit == 0)
				lTT3.setText(ptDatas[2] + " \u2103");
			else if (tempUnit == 1)
				lTT3.setText((ptDatas[2]*9/5+32) + " \u2109");
			int psitpms = ppDatas[2];
			Log.e("updateTireShow", "psitpms----2----->"+psitpms);
			if (psitpms <= pressureHigh
					&& psitpms >= pressureLow) {
				if(carleaking[2]) {
					lTP3.setTextColor(0xFFFF8000);
				}else {
					lTP3.setTextColor(Color.GREEN);
					tirefault &= ~0x200;
				}
			} else {
				lTP3.setTextColor(Color.RED);
				tirefault |= 0x200;
			}
			if (fpUnit == 0) { // psi
				lTP3.setText(psitpms + " psi");
			} else if (fpUnit == 1) { // kpa
				lTP3.setText((int) (psitpms * 6.8948) + " kPa");
			} else if (fpUnit == 2) { // kgf/cm㎡
				lTP3.setText(weightFormat.format(psitpms * 0.07031) + " \u338F");
			} else if (fpUnit == 3)
				lTP3.setText(weightFormat.format(psitpms * 0.068948)+" Bar");
			psitpms = pvDatas[2];
			if (psitpms < 133) {
				lTV3.setTextColor(Color.YELLOW);
				tirefault |= 0x400;
			} else {
				lTV3.setTextColor(Color.LTGRAY);
				tirefault &= ~0x400;
			}
			lTV3.setText(weightFormat.format(psitpms / 50.0) + " V");
			if (VType == car) {
				if ((tirefault & 0x300) == 0) imrr3.setImageResource(R.drawable.calln);
				else imrr3.setImageResource(R.drawable.crrf);
			} else if (VType == truck) {
				if ((tirefault & 0x300) == 0) imrr3.setImageResource(R.drawable.trln);
				else imrr3.setImageResource(R.drawable.trlf);
			}
		} else {
			if (VType == car) imrr3.setImageResource(R.drawable.calln);
			lTT3.setTextColor(Color.BLACK);
			lTT3.setText("---");
			lTP3.setTextColor(Color.BLACK);
			lTP3.setText("---");
			lTV3.setTextColor(Color.BLACK);
			lTV3.setText("---");
		}
		if (carIds[3] != 0 && pvDatas[3] > 100) {
			if (ptDatas[3] > temperatureHigh) {
				lTT4.setTextColor(Color.RED);
				tirefault |= 0x1000;
			} else {
				lTT4.setTextColor(Color.GREEN);
				tirefault &= ~0x1000;
			}
			if (tempUnit == 0)
				lTT4.setText(ptDatas[3] + " \u2103");
			else if (tempUnit == 1)
				lTT4.setText((ptDatas[3]*9/5+32) + " \u2109");
			int psitpms = ppDatas[3];
			if (psitpms <= pressureHigh && psitpms >= pressureLow) {
				if(carleaking[3]) {
					lTP4.setTextColor(0xFFFF8000);
				}else {
					lTP4.setTextColor(Color.GREEN);
					tirefault &= ~0x2000;
				}
			} else {
				lTP4.setTextColor(Color.RED);
				tirefault |= 0x2000;
			}
			if (fpUnit == 0) { // psi
				lTP4.setText(psitpms + " psi");
			} else if (fpUnit == 1) { // kpa
				lTP4.setText((int) (psitpms * 6.8948) + " kPa");
			} else if (fpUnit == 2) { // kgf/cm㎡
				lTP4.setText(weightFormat.format(psitpms * 0.07031) + " \u338F");
			} else if (fpUnit == 3)
				lTP4.setText(weightFormat.format(psitpms * 0.068948) + " Bar");
			psitpms = pvDatas[3];
			if (psitpms < 133) {
				lTV4.setTextColor(Color.YELLOW);
				tirefault |= 0x4000;
			} else {
				lTV4.setTextColor(Color.LTGRAY);
				tirefault &= ~0x4000;
			}
			lTV4.setText(weightFormat.format(psitpms / 50.0) + " V");
			if (VType == car) {
				if ((tirefault & 0x3000) == 0) imr6.setImageResource(R.drawable.calln);
				else imr6.setImageResource(R.drawable.crlf);
			} else if (VType == truck) {
				if ((tirefault & 0x3000) == 0) imrr4.setImageResource(R.drawable.trl1n);
				else imrr4.setImageResource(R.drawable.trl1f);
			}
		} else {
			if (VType == car) imr6.setImageResource(R.drawable.calln);
			lTT4.setTextColor(Color.BLACK);
			lTT4.setText("---");
			lTP4.setTextColor(Color.BLACK);
			lTP4.setText("---");
			lTV4.setTextColor(Color.BLACK);
			lTV4.setText("---");
		}
		// The fifth and sixth slots exist only in the six-tyre layout.
		if (TireMax == 6) {
			if (carIds[4] != 0 && pvDatas[4] > 100) {
				if (ptDatas[4] > temperatureHigh) {
					lTT5.setTextColor(Color.RED);
					tirefault |= 0x10000;
				} else {
					lTT5.setTextColor(Color.GREEN);
					tirefault &= ~0x10000;
				}
				if (tempUnit == 0)
					lTT5.setText(ptDatas[4] + " \u2103");
				else if (tempUnit == 1)
					lTT5.setText((ptDatas[4]*9/5+32) + " \u2109");
				int psitpms = ppDatas[4];
				if (psitpms <= pressureHigh
						&& psitpms >= pressureLow) {
					if(carleaking[4]) {
						lTP5.setTextColor(0xFFFF8000);
					}else {
						lTP5.setTextColor(Color.GREEN);
						tirefault &= ~0x20000;
					}
				} else {
					lTP5.setTextColor(Color.RED);
					tirefault |= 0x20000;
				}
				if (fpUnit == 0) { // psi
					lTP5.setText(psitpms + " psi");
				} else if (fpUnit == 1) { // kpa
					lTP5.setText((int) (psitpms * 6.8948) + " kPa");
				} else if (fpUnit == 2) { // kgf/cm㎡
					lTP5.setText(weightFormat.format(psitpms * 0.07031) + " \u338F");
				} else if (fpUnit == 3)
					lTP5.setText(weightFormat.format(psitpms * 0.068948)+" Bar");
				psitpms = pvDatas[4];
				if (psitpms < 133) {
					lTV5.setTextColor(Color.YELLOW);
					tirefault |= 0x40000;
				} else {
					lTV5.setTextColor(Color.LTGRAY);
					tirefault &= ~0x40000;
				}
				lTV5.setText(weightFormat.format(psitpms / 50.0) + " V");
				if (VType == truck) {
					if ((tirefault & 0x30000) == 0) imrl5.setImageResource(R.drawable.trr1n);
					else imrl5.setImageResource(R.drawable.trr1f);
				}
			} else {imrl5.setImageResource(R.drawable.trr1n);
			lTT5.setTextColor(Color.BLACK);
			lTT5.setText("---");
			lTP5.setTextColor(Color.BLACK);
			lTP5.setText("---");
			lTV5.setTextColor(Color.BLACK);
			lTV5.setText("---");
			}
			if (carIds[5] != 0 && pvDatas[5] > 100) {
				if (ptDatas[5] > temperatureHigh) {
					lTT6.setTextColor(Color.RED);
					tirefault |= 0x100000;
				} else {
					lTT6.setTextColor(Color.GREEN);
					tirefault &= ~0x100000;
				}
				if (tempUnit == 0)
					lTT6.setText(ptDatas[5] + " \u2103");
				else if (tempUnit == 1)
					lTT6.setText((ptDatas[5]*9/5+32) + " \u2109");
				int psitpms = ppDatas[5];
				if (psitpms <= pressureHigh
						&& psitpms >= pressureLow) {
					if(carleaking[5]) {
						lTP6.setTextColor(0xFFFF8000);
					}else {
						lTP6.setTextColor(Color.GREEN);
						tirefault &= ~0x200000;
					}
				} else {
					lTP6.setTextColor(Color.RED);
					tirefault |= 0x200000;
				}
				if (fpUnit == 0) { // psi
					lTP6.setText(psitpms + " psi");
				} else if (fpUnit == 1) { // kpa
					lTP6.setText((int) (psitpms * 6.8948) + " kPa");
				} else if (fpUnit == 2) { // kgf/cm㎡
					lTP6.setText(weightFormat.format(psitpms * 0.07031) + " \u338F");
				} else if (fpUnit == 3)
					lTP6.setText(weightFormat.format(psitpms * 0.068948)+" Bar");
				psitpms = pvDatas[5];
				if (psitpms < 133) {
					lTV6.setTextColor(Color.YELLOW);
					tirefault |= 0x400000;
				} else {
					lTV6.setTextColor(Color.LTGRAY);
					tirefault &= ~0x400000;
				}
				lTV6.setText(weightFormat.format(psitpms / 50.0) + " V");
				if (VType == truck) {
					if ((tirefault & 0x300000) == 0) imr6.setImageResource(R.drawable.trrn);
					else imr6.setImageResource(R.drawable.trrf);
				}
			} else {imr6.setImageResource(R.drawable.trrn);
			lTT6.setTextColor(Color.BLACK);
			lTT6.setText("---");
			lTP6.setTextColor(Color.BLACK);
			lTP6.setText("---");
			lTV6.setTextColor(Color.BLACK);
			lTV6.setText("---");
			}
		}
	}

	/**
	 * Receives BTService events on the main thread: connection state changes update the title,
	 * MESSAGE_READ carries a frame in msg.obj, and the device name and toast messages show short
	 * toasts.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				// A connection clears the message adapter and shows the connected device name, and
				// a listen or idle state shows not connected.
				switch (msg.arg1) {
				case BTService.STATE_CONNECTED:
					mTitle.setText(R.string.title_connected_to);
                    mTitle.append(mConnectedDeviceName);
                    mConversationArrayAdapter.clear();
					break;
				case BTService.STATE_CONNECTING:
					mTitle.setText(R.string.title_connecting);
					break;
				case BTService.STATE_LISTEN:
				case BTService.STATE_NONE:
                    mTitle.setText(R.string.title_not_connected);
					break;
				}
				break;
			case MESSAGE_READ:
				// TPV frame layout: bytes 0 to 2 are "TPV", byte 3 is a position, bytes 4 to 7 are
				// the ID with the high byte first, byte 8 is the temperature + 50, byte 9 the
				// pressure, byte 10 the voltage code and byte 11 the checksum.
				int ii,ibuf,si;
				byte[] readBuf_OBDII = (byte[]) msg.obj;
				if (readBuf_OBDII[0] == 'T' && readBuf_OBDII[1] == 'P' &&
						readBuf_OBDII[2] == 'V'){
					// The checksum is the unsigned sum of bytes 4 to 10, modulo 256. For example
					// 0x0A, 2, 3, 4, 75, 32 and 150 add up to 276, and 276 % 256 = 20, so byte 11
					// must be 20. A frame that fails the check is dropped.
					for (ii=4,ibuf = 0;ii<11;++ii) ibuf +=B2I(readBuf_OBDII[ii]);
					if (ibuf % 256 == B2I(readBuf_OBDII[11])%256){
						Constants.putpos(readBuf_OBDII[3]);
						long li = 0;
						// Java bytes are signed, so negative values get 256 added to turn them
						// back into 0 to 255, as B2I does.
						if (readBuf_OBDII[4] < 0) si = readBuf_OBDII[4]+256;
						else si = readBuf_OBDII[4];
						li |= si;
						if (readBuf_OBDII[5] < 0) si = readBuf_OBDII[5]+256;
						else si = readBuf_OBDII[5];
						li = (li << 8) | si;
						if (readBuf_OBDII[6] < 0) si = readBuf_OBDII[6]+256;
						else si = readBuf_OBDII[6];
						li = (li << 8) | si;
						if (readBuf_OBDII[7] < 0) si = readBuf_OBDII[7]+256;
						else si = readBuf_OBDII[7];
						// The four ID bytes are packed high byte first. For example 0A 02 03 04
						// gives 0x0A020304. The later (int) cast keeps the 32-bit pattern, so IDs
						// with the top bit set, such as 0xFA020304, become negative ints and still
						// compare equal to carIds.
						li = ((li << 8) | si) & 0xFFFFFFFF;
						// An ID of zero is ignored, so no data is stored and task is not posted.
						if(li != 0) {
							Constants.putTpmsData(0, (int)li); // ID
							// The temperature byte has 50 added, so 75 means 25 °C and 0 means -50
							// °C.
							ii = B2I(readBuf_OBDII[8]) - 50;
							Constants.putTpmsData(1, ii);	// 溫度
							ii = B2I(readBuf_OBDII[9]);
							Constants.putTpmsData(2, ii);	// 壓力
							ii = B2I(readBuf_OBDII[10]);
							Constants.putTpmsData(3,ii);	// 電壓
							Constants.setnewreceived();
							// Posting task 50 ms later makes each accepted reading get processed
							// on the main thread.
							handler.postDelayed(task, 50);
						}
					}
				} else if (readBuf_OBDII[0] == 'C' && readBuf_OBDII[1] == 'A' &&
						readBuf_OBDII[2] == 'R'){
					// The battery value is sent three times, in bytes 3, 4 and 5, and is accepted
					// only when all three are equal.
					if(readBuf_OBDII[3] == readBuf_OBDII[4] && readBuf_OBDII[3] == readBuf_OBDII[5]) {
						Constants.putCarBattery(B2I(readBuf_OBDII[3]));
						Constants.setBattery();
					}
				} else switch (Machinestate) {
					case Save_ID:
						// The reply is checked only when arg1 is at least 7. "AT" followed by 'D'
						// at index 2 or 'O' at index 5 shows the success toast, and anything else
						// shows the failure toast.
						if (msg.arg1 >= 7) {
							if (readBuf_OBDII[0] == 'A' && readBuf_OBDII[1] == 'T'
									&& (readBuf_OBDII[2] == 'D' || readBuf_OBDII[5] == 'O')) {
								Toast.makeText(getApplicationContext(),
										R.string.idwok, Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(getApplicationContext(),
										R.string.idwng, Toast.LENGTH_SHORT)
										.show();
							}
						}
						// After a command reply, truck wheel images go back to their normal
						// pictures and the warning image is cleared, whatever the reply said.
						if (VType == truck) {
							imf.setImageResource(R.drawable.tfln);
							imr6.setImageResource(R.drawable.trrn);
							imfr.setImageResource(R.drawable.tfrn);
							imrr3.setImageResource(R.drawable.trln);
							imrr4.setImageResource(R.drawable.trl1n);
							imrl5.setImageResource(R.drawable.trr1n);
						}
						lTW.setBackgroundResource(0);
						Machinestate = IDSaveOk;
						break;
					case Save_Lim:
						// Same check as for IDs, except that the limit reply looks for 'B' at
						// index 2 or 'N' at index 5.
						if (msg.arg1 >= 7) {
							if (readBuf_OBDII[0] == 'A' && readBuf_OBDII[1] == 'T'
									&& (readBuf_OBDII[2] == 'B' || readBuf_OBDII[5] == 'N')) {
								Toast.makeText(getApplicationContext(),
										R.string.Limwok, Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(getApplicationContext(),
										R.string.Limwng, Toast.LENGTH_SHORT)
										.show();
							}
						}
						if (VType == truck) {
							imf.setImageResource(R.drawable.tfln);
							imr6.setImageResource(R.drawable.trrn);
							imfr.setImageResource(R.drawable.tfrn);
							imrr3.setImageResource(R.drawable.trln);
							imrr4.setImageResource(R.drawable.trl1n);
							imrl5.setImageResource(R.drawable.trr1n);
						}
						lTW.setBackgroundResource(0);
						Machinestate = LimSaveOk;
						break;
				}
				break;
			case MESSAGE_DEVICE_NAME:
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(),
						getString(R.string.connect2) + mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				break;
			// Any MESSAGE_TOAST also switches the Bluetooth icon to the lost picture.
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST),
						Toast.LENGTH_SHORT).show();
				btBtn.setImageResource(R.drawable.btlos);
				break;
			case MESSAGE_CONNECTION_UNSUCCESS:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Runs on the main thread each time it is posted, by mHandler, onResume,
	 * onConfigurationChanged, the ID save paths and the monitor tab. It does not repost itself.
	 * Each run ages every slot, greys out slots with no reading past TimeOutTime, shows a new car
	 * battery value, and applies a pending reading to its slot, learning an unknown ID by position
	 * when it can. It then runs the leak check, redraws that slot, starts an upload when allowed,
	 * and schedules or cancels the alarm and the notification.
	 */
	Runnable task = new Runnable(){
		@SuppressLint("ResourceAsColor")
		public void run(){
			boolean Id_match = false;
			if (Btconnection != 0) btBtn.setImageResource(R.drawable.btcnt);
			else btBtn.setImageResource(R.drawable.btlos);
			// Every run ages every slot, so the timeout is counted in runs of task, not in
			// seconds.
			for (int i = 0; i < TireMax; ++i){
				TireTimer[i]++;
			}
			// A slot past the timeout shows "???" and loses its three fault bits (mask 0x07
			// shifted by 4 per slot), so it no longer keeps the alarm going.
			if (TireTimer[0] > TimeOutTime) {
				lTT1.setTextColor(Color.LTGRAY);lTT1.setText("???");
				lTP1.setTextColor(Color.LTGRAY);lTP1.setText("???");
				lTV1.setTextColor(Color.LTGRAY);lTV1.setText("???");
				tirefault &= ~0x07;
			}
			if (TireTimer[1] > TimeOutTime) {
				lTT2.setTextColor(Color.LTGRAY);lTT2.setText("???");
				lTP2.setTextColor(Color.LTGRAY);lTP2.setText("???");
				lTV2.setTextColor(Color.LTGRAY);lTV2.setText("???");
				tirefault &= ~0x70;
			}
			if (TireTimer[2] > TimeOutTime) {
				lTT3.setTextColor(Color.LTGRAY);lTT3.setText("???");
				lTP3.setTextColor(Color.LTGRAY);lTP3.setText("???");
				lTV3.setTextColor(Color.LTGRAY);lTV3.setText("???");
				tirefault &= ~0x700;
			}
			if (TireTimer[3] > TimeOutTime) {
				lTT4.setTextColor(Color.LTGRAY);lTT4.setText("???");
				lTP4.setTextColor(Color.LTGRAY);lTP4.setText("???");
				lTV4.setTextColor(Color.LTGRAY);lTV4.setText("???");
				tirefault &= ~0x7000;
			}
			if (TireTimer[4] > TimeOutTime) {
				lTT5.setTextColor(Color.LTGRAY);lTT5.setText("???");
				lTP5.setTextColor(Color.LTGRAY);lTP5.setText("???");
				lTV5.setTextColor(Color.LTGRAY);lTV5.setText("???");
				tirefault &= ~0x70000;
			}
			if (TireTimer[5] > TimeOutTime) {
				lTT6.setTextColor(Color.LTGRAY);lTT6.setText("???");
				lTP6.setTextColor(Color.LTGRAY);lTP6.setText("???");
				lTV6.setTextColor(Color.LTGRAY);lTV6.setText("???");
				tirefault &= ~0x700000;
			} 
			// The battery field is shown only for car on the monitor page. clearBattery makes each
			// CAR frame show once.
			if(VType==car && PAGE==TAB_TPMS && Constants.isnewBattery()) {
				Constants.clearBattery();
				findViewById(R.id.BatteryField).setVisibility(View.VISIBLE);
				int b = Constants.getCarBattery();
				carBattery = (TextView) findViewById(R.id.textBattery);
				// The value is in tenths of a volt, so 125 shows "12.5 V" in blue and 120 or less
				// shows in red.
				if(b <= 120) carBattery.setTextColor(Color.RED);
				else carBattery.setTextColor(Color.BLUE);
				carBattery.setText(weightFormat.format(b/10.0)+ " V");
				Log.i(TAG, "task Battery : "+Constants.getCarBattery());
			}
			// The flag is cleared first, so each reading is handled once even when task is posted
			// several times.
			if (Constants.isnewreceived()) {
				Constants.clearnewreceived();
				// Setting i to 6 ends the loop at the first slot whose ID matches, and that slot's
				// timer and stored readings are refreshed.
				for (int i=0;i<TireMax;++i){
					if (carIds[i] == Constants.getTpmsData(0)) {
						Id_match = true;
						TireTimer[i] = 0;
						matchId = i;
						ptDatas[i] = Constants.getTpmsData(1);
						ppDatas[i] = Constants.getTpmsData(2);
						pvDatas[i] = Constants.getTpmsData(3);
						i = 6;
					}
				}
				// An unknown ID is learned into the slot given by the frame's 1-based position
				// when that position is 1 to TireMax and not 0x2C. For example position 3 replaces
				// carIds[2]. IDUpDate makes the new ID get saved later.
				if (!Id_match && Constants.getpos()!=0x2C && Constants.getpos()>=1 && Constants.getpos()<=TireMax)
				{
					int id = Constants.getpos() -1;
					carIds[id] = Constants.getTpmsData(0);
					matchId = id;
					Id_match = true;
					TireTimer[id] = 0;
					IDUpDate = true;
					String Sbuf1 = "FFFFFFFF";
					if (carIds[id] != 0)
						Sbuf1 = Integer.toHexString(carIds[id]).toUpperCase();
					if(id==0)
						lID1.setText((carIds[id]<268435456 && carIds[id]>0 ?"0":"") + Sbuf1);
					else if(id==1)
						lID2.setText((carIds[id]<268435456 && carIds[id]>0 ?"0":"") + Sbuf1);
					else if(id==2)
						lID3.setText((carIds[id]<268435456 && carIds[id]>0 ?"0":"") + Sbuf1);
					else if(id==3)
						lID4.setText((carIds[id]<268435456 && carIds[id]>0 ?"0":"") + Sbuf1);
					else if(id==4)
						lID5.setText((carIds[id]<268435456 && carIds[id]>0 ?"0":"") + Sbuf1);
					else if(id==5)
						lID6.setText((carIds[id]<268435456 && carIds[id]>0 ?"0":"") + Sbuf1);
				}
				// Leak check for the matched slot. The flag is cleared first and set again only if
				// the drop is confirmed on this reading. A colder reading becomes the new
				// baseline, a reading more than 1 psi below the baseline pressure adds to the
				// count, and any other reading resets the count. For example, with a baseline of
				// 20 °C and 32 psi, a reading of 21 °C and 30 psi counts, while 31 psi resets the
				// count.
				if(Id_match) {
	                carleaking[matchId]=false;									// 先設定此胎無洩漏
            		if(carColdT[matchId] > Constants.getTpmsData(1)) {
            			carleakCount[matchId] = 0;								// 溫度更低時，重新記錄基準溫度與壓力
            			carColdT[matchId] = Constants.getTpmsData(1);
            			carColdP[matchId] = Constants.getTpmsData(2);
            		
            		}else if(Constants.getTpmsData(2) < carColdP[matchId]-1) {	// 低於記錄壓力超過 1 Psi
            			// With a threshold of 5, the sixth straight low reading is the first to set
            			// the flag. The count is then held at the threshold, so each later low
            			// reading sets it again.
            			if(++carleakCount[matchId] > leakthreshold) {			// 連續累計超過門檻，判定洩漏
            				// The count is held at the threshold rather than growing further.
            				carleakCount[matchId] = leakthreshold;
                			carleaking[matchId] = true;
                			Log.d(TAG, carColdT[matchId]+" 2 "+matchId+" "+carleakCount[matchId]);
            			}
            		}else {														// 壓力沒有下降，重置洩漏累計
            			carleakCount[matchId] = 0;
            		}

					Log.e("matchId", "matchId----------->"+matchId);
					// The matched slot is redrawn straight from the current reading rather than
					// from ptDatas, ppDatas and pvDatas. The limits and fault bits are the same as
					// in updateTireShow.
					switch (matchId) {
					case 0:
						if (Constants.getTpmsData(1) > temperatureHigh) {
							lTT1.setTextColor(Color.RED);
							tirefault |= 1L;
						} else {
							lTT1.setTextColor(Color.GREEN);
							tirefault &= ~1L;
						}
						// strTemp_n, strPsi_n and strVoltage_n keep the raw °C, psi and volt
						// strings for the upload, whatever unit is shown.
						strTemp_1 = ""+Constants.getTpmsData(1);
						// In °C mode the field gets the bare number in strTemp_1, without a unit
						// sign.
						lTT1.setText(tempUnit == 1 ? Constants.getTpmsData(1) * 9 / 5 + 32 + " \u2109" : strTemp_1);
						int psitpms = Constants.getTpmsData(2);
						strPsi_1 = ""+Constants.getTpmsData(2);
						if (psitpms <= fpressureHigh
								&& psitpms >= fpressureLow) {
							if(carleaking[matchId]) {
								lTP1.setTextColor(0xFFFF8000);
							}else {
								lTP1.setTextColor(Color.GREEN);
								tirefault &= ~2L;
							}
						} else {
							lTP1.setTextColor(Color.RED);
							tirefault |= 2L;
						}
						if (fpUnit == 0) { // psi
							lTP1.setText(psitpms + " psi");
						} else if (fpUnit == 1) { // kpa
							lTP1.setText((int) (psitpms * 6.8948) + " kPa");
						} else if (fpUnit == 2) { // kgf/cm²
							lTP1.setText(weightFormat.format(psitpms * 0.07031) + "kgf/cm"
									+ (char) 0x00B2);
						} else if (fpUnit == 3)
							lTP1.setText(weightFormat.format(psitpms * 0.068948)+" Bar");
						psitpms = Constants.getTpmsData(3);
						strVoltage_1 = ""+weightFormat.format(psitpms / 50.0);
						if (psitpms < 133) {
							lTV1.setTextColor(Color.YELLOW);
							tirefault |= 4L;
						} else {
							lTV1.setTextColor(Color.LTGRAY);
							tirefault &= ~4L;
						}
						lTV1.setText(weightFormat.format(psitpms / 50.0) + " V");
						if (VType == truck){
							if ((tirefault & 3) == 0) imf.setImageResource(R.drawable.tfln);
							else imf.setImageResource(R.drawable.tflf);
						}
						
						Log.e("", "tpms_ID_1---->//--------tirefault--------------//"+ (tirefault & 3));
						Log.e("", "tpms_ID_1---->"+Util.tpms_ID_1);
						Log.e("", "strTemp_1---->"+strTemp_1);
						Log.e("", "strPsi_1---->"+strPsi_1);
						Log.e("", "strVoltage_1---->"+strVoltage_1);
						// An upload starts only when the slot's upload ID is not "0" and its flag
						// is true. The flag is cleared in onPostExecute and set again by task_tpms
						// every 120 seconds.
						if(!Util.tpms_ID_1.equals("0") && bool_tpms_1) {
 							 // The arguments are context, slot number 1 to 6, sensor ID text,
 							 // member ID, temperature, pressure, voltage and an empty note.
 							 LoadingDataAsyncTask mLoadingDataAsyncTask = new LoadingDataAsyncTask(car4t.this, 1, Util.tpms_ID_1, Util.memberID, strTemp_1, strPsi_1, strVoltage_1, "");
 							 mLoadingDataAsyncTask.execute("");
 	                     }

						break;
					case 1:
						if (Constants.getTpmsData(1) > temperatureHigh) {
							lTT2.setTextColor(Color.RED);
							tirefault |= 0x10;
						} else {
							lTT2.setTextColor(Color.GREEN);
							tirefault &= ~0x10;
						}
						strTemp_2 = ""+Constants.getTpmsData(1);
						lTT2.setText(tempUnit == 1 ? Constants.getTpmsData(1) * 9 / 5 + 32 + " \u2109" : strTemp_2);
						psitpms = Constants.getTpmsData(2);
						strPsi_2 = ""+Constants.getTpmsData(2);
						if (psitpms <= fpressureHigh && psitpms >= fpressureLow) {
							if(carleaking[matchId]) {
								lTP2.setTextColor(0xFFFF8000);
							}else {
								lTP2.setTextColor(Color.GREEN);
								tirefault &= ~0x20;
							}
						} else {
							lTP2.setTextColor(Color.RED);
							tirefault |= 0x20;
						}
						if (fpUnit == 0) { // psi
							lTP2.setText(psitpms + " psi");
						} else if (fpUnit == 1) { // kpa
							lTP2.setText((int) (psitpms * 6.8948) + " kPa");
						} else if (fpUnit == 2) { // kgf/cm㎡
							lTP2.setText(weightFormat.format(psitpms * 0.07031) + " \u338F");
						} else if (fpUnit == 3)
							lTP2.setText(weightFormat.format(psitpms * 0.068948)+" Bar");
						psitpms = Constants.getTpmsData(3);
						strVoltage_2 = ""+weightFormat.format(psitpms / 50.0);
						if (psitpms < 133) {
							lTV2.setTextColor(Color.YELLOW);
							tirefault |= 0x40;
						} else {
							lTV2.setTextColor(Color.LTGRAY);
							tirefault &= ~0x40;
						}
						lTV2.setText(weightFormat.format(psitpms / 50.0) + " V");
						if (VType == truck){
							if ((tirefault & 0x30) == 0) imfr.setImageResource(R.drawable.tfrn);
							else imfr.setImageResource(R.drawable.tfrf);
						}
						Log.e("", "tpms_ID_2---->//--------tirefault--------------//"+(tirefault & 0x30));
						Log.e("", "tpms_ID_2---->"+Util.tpms_ID_2);
						Log.e("", "strTemp_2---->"+strTemp_2);
						Log.e("", "strPsi_2---->"+strPsi_2);
						Log.e("", "strVoltage_2---->"+strVoltage_2);
						if(!Util.tpms_ID_2.equals("0") && bool_tpms_2) {
 							 LoadingDataAsyncTask mLoadingDataAsyncTask = new LoadingDataAsyncTask(car4t.this, 2, Util.tpms_ID_2, Util.memberID, strTemp_2, strPsi_2, strVoltage_2, "");
 							 mLoadingDataAsyncTask.execute("");
 	                     }

						break;
					case 2:
						if (Constants.getTpmsData(1) > temperatureHigh) {
							lTT3.setTextColor(Color.RED);
							tirefault |= 0x100;
						} else {
							lTT3.setTextColor(Color.GREEN);
							tirefault &= ~0x100;
						}
						strTemp_3 = ""+Constants.getTpmsData(1);
						lTT3.setText(tempUnit == 1 ? Constants.getTpmsData(1) * 9 / 5 + 32 + " \u2109" : strTemp_3);
						psitpms = Constants.getTpmsData(2);
						strPsi_3 =  ""+Constants.getTpmsData(2);
						if (psitpms <= pressureHigh && psitpms >= pressureLow) {
							if(carleaking[matchId]) {
								lTP3.setTextColor(0xFFFF8000);
							}else {
								lTP3.setTextColor(Color.GREEN);
								tirefault &= ~0x200;
							}
						} else {
							lTP3.setTextColor(Color.RED);
							tirefault |= 0x200;
						}
						if (fpUnit == 0) { // psi
							lTP3.setText(psitpms + " psi");
						} else if (fpUnit == 1) { // kpa
							lTP3.setText((int) (psitpms * 6.8948) + " kPa");
						} else if (fpUnit == 2) { // kgf/cm㎡
							lTP3.setText(weightFormat.format(psitpms * 0.07031) + " \u338F");
						} else if (fpUnit == 3)
							lTP3.setText(weightFormat.format(psitpms * 0.068948)+" Bar");
						psitpms = Constants.getTpmsData(3);
						strVoltage_3 = ""+weightFormat.format(psitpms / 50.0);
						if (psitpms < 133) {
							lTV3.setTextColor(Color.YELLOW);
							tirefault |= 0x400;
						} else {
							lTV3.setTextColor(Color.LTGRAY);
							tirefault &= ~0x400;
						}
						lTV3.setText(weightFormat.format(psitpms / 50.0) + " V");
						if (VType == truck){
							if ((tirefault & 0x300) == 0) imrr3.setImageResource(R.drawable.trln);
							else imrr3.setImageResource(R.drawable.trlf);
						}
						Log.e("", "strTemp_3---->"+strTemp_3);
						Log.e("", "strPsi_3---->"+strPsi_3);
						Log.e("", "strVoltage_3---->"+strVoltage_3);
						if(!Util.tpms_ID_3.equals("0") && bool_tpms_3) {
							Log.e("", "strVoltage_3---->LoadingDataAsyncTask");
 							 LoadingDataAsyncTask mLoadingDataAsyncTask = new LoadingDataAsyncTask(car4t.this, 3, Util.tpms_ID_3, Util.memberID, strTemp_3, strPsi_3, strVoltage_3, "");
 							 mLoadingDataAsyncTask.execute("");
 	                     }

						break;
					case 3:
						if (Constants.getTpmsData(1) > temperatureHigh) {
							lTT4.setTextColor(Color.RED);
							tirefault |= 0x1000;
						} else {
							lTT4.setTextColor(Color.GREEN);
							tirefault &= ~0x1000;
						}
						strTemp_4 = ""+Constants.getTpmsData(1);
						lTT4.setText(tempUnit == 1 ? Constants.getTpmsData(1) * 9 / 5 + 32 + " \u2109" : strTemp_4);
						psitpms = Constants.getTpmsData(2);
						strPsi_4 = ""+Constants.getTpmsData(2);
						if (psitpms <= pressureHigh
								&& psitpms >= pressureLow) {
							if(carleaking[matchId]) {
								lTP4.setTextColor(0xFFFF8000);
							}else {
								lTP4.setTextColor(Color.GREEN);
								tirefault &= ~0x2000;
							}
						} else {
							lTP4.setTextColor(Color.RED);
							tirefault |= 0x2000;
						}
						if (fpUnit == 0) { // psi
							lTP4.setText(psitpms + " psi");
						} else if (fpUnit == 1) { // kpa
							lTP4.setText((int) (psitpms * 6.8948) + " kPa");
						} else if (fpUnit == 2) { // kgf/cm㎡
							lTP4.setText(weightFormat.format(psitpms * 0.07031) + " \u338F");
						} else if (fpUnit == 3)
							lTP4.setText(weightFormat.format(psitpms * 0.068948)+" Bar");
						psitpms = Constants.getTpmsData(3);
						strVoltage_4 = ""+weightFormat.format(psitpms / 50.0);
						if (psitpms < 133) {
							lTV4.setTextColor(Color.YELLOW);
							tirefault |= 0x4000;
						} else {
							lTV4.setTextColor(Color.LTGRAY);
							tirefault &= ~0x4000;
						}
						lTV4.setText(weightFormat.format(psitpms / 50.0)+ " V");
						if (VType == truck){
							if ((tirefault & 0x3000) == 0 ) imrr4.setImageResource(R.drawable.trl1n);
							else imrr4.setImageResource(R.drawable.trl1f);
						}
						Log.e("", "tpms_ID_4---->"+Util.tpms_ID_4);
						Log.e("", "strTemp_4---->"+strTemp_4);
						Log.e("", "strPsi_4---->"+strPsi_4);
						Log.e("", "strVoltage_4---->"+strVoltage_4);
						if(!Util.tpms_ID_4.equals("0") && bool_tpms_4) {
 							 LoadingDataAsyncTask mLoadingDataAsyncTask = new LoadingDataAsyncTask(car4t.this, 4, Util.tpms_ID_4, Util.memberID, strTemp_4, strPsi_4, strVoltage_4, "");
 							 mLoadingDataAsyncTask.execute("");
 	                     }

						break;
					case 4:
						if (Constants.getTpmsData(1) > temperatureHigh) {
							lTT5.setTextColor(Color.RED);
							tirefault |= 0x10000;
						} else {
							lTT5.setTextColor(Color.GREEN);
							tirefault &= ~0x10000;
						}
						strTemp_5 = ""+Constants.getTpmsData(1);
						lTT5.setText(tempUnit == 1 ? Constants.getTpmsData(1) * 9 / 5 + 32 + " \u2109" : strTemp_5);
						psitpms = Constants.getTpmsData(2);
						strPsi_5 = ""+Constants.getTpmsData(2);
						if (psitpms <= pressureHigh
								&& psitpms >= pressureLow) {
							if(carleaking[matchId]) {
								lTP5.setTextColor(0xFFFF8000);
							}else {
								lTP5.setTextColor(Color.GREEN);
								tirefault &= ~0x20000;
							}
						} else {
							lTP5.setTextColor(Color.RED);
							tirefault |= 0x20000;
						}
						if (fpUnit == 0) { // psi
							lTP5.setText(psitpms + " psi");
						} else if (fpUnit == 1) { // kpa
							lTP5.setText((int) (psitpms * 6.8948) + " kPa");
						} else if (fpUnit == 2) { // kgf/cm㎡
							lTP5.setText(weightFormat.format(psitpms * 0.07031) + " \u338F");
						} else if (fpUnit == 3)
							lTP5.setText(weightFormat.format(psitpms * 0.068948)+" Bar");
						psitpms = Constants.getTpmsData(3);
						strVoltage_5 = ""+weightFormat.format(psitpms / 50.0);
						if (psitpms < 133) {
							lTV5.setTextColor(Color.YELLOW);
							tirefault |= 0x40000;
						} else {
							lTV5.setTextColor(Color.LTGRAY);
							tirefault &= ~0x40000;
						}
						lTV5.setText(weightFormat.format(psitpms / 50.0)+ " V");
						// For slots 4 and 5 the wheel image is updated without a VType check,
						// since only the six-tyre layout has these slots.
						if ((tirefault & 0x30000) == 0 ) imrl5.setImageResource(R.drawable.trr1n);
						else imrl5.setImageResource(R.drawable.trr1f);
						Log.e("", "tpms_ID_5---->"+Util.tpms_ID_5);
						Log.e("", "strTemp_5---->"+strTemp_5);
						Log.e("", "strPsi_5---->"+strPsi_5);
						Log.e("", "strVoltage_5---->"+strVoltage_5);
						if(!Util.tpms_ID_5.equals("0") && bool_tpms_5) {
 							 LoadingDataAsyncTask mLoadingDataAsyncTask = new LoadingDataAsyncTask(car4t.this, 5, Util.tpms_ID_5, Util.memberID, strTemp_5, strPsi_5, strVoltage_5, "");
 							 mLoadingDataAsyncTask.execute("");
 	                     }

						break;
					case 5:
						if (Constants.getTpmsData(1) > temperatureHigh) {
							lTT6.setTextColor(Color.RED);
							tirefault |= 0x100000;
						} else {
							lTT6.setTextColor(Color.GREEN);
							tirefault &= ~0x100000;
						}
						strTemp_6 = ""+Constants.getTpmsData(1);
						lTT6.setText(tempUnit == 1 ? Constants.getTpmsData(1) * 9 / 5 + 32 + " \u2109" : strTemp_6);
						psitpms = Constants.getTpmsData(2);
						strPsi_6 = ""+Constants.getTpmsData(2);
						if (psitpms <= pressureHigh
								&& psitpms >= pressureLow) {
							if(carleaking[matchId]) {
								lTP6.setTextColor(0xFFFF8000);
							}else {
								lTP6.setTextColor(Color.GREEN);
								tirefault &= ~0x200000;
							}
						} else {
							lTP6.setTextColor(Color.RED);
							tirefault |= 0x200000;
						}
						if (fpUnit == 0) { // psi
							lTP6.setText(psitpms + " psi");
						} else if (fpUnit == 1) { // kpa
							lTP6.setText((int) (psitpms * 6.8948) + " kPa");
						} else if (fpUnit == 2) { // kgf/cm㎡
							lTP6.setText(weightFormat.format(psitpms * 0.07031) + " \u338F");
						} else if (fpUnit == 3)
							lTP6.setText(weightFormat.format(psitpms * 0.068948)+" Bar");
						psitpms = Constants.getTpmsData(3);
						strVoltage_6 = ""+weightFormat.format(psitpms / 50.0);
						if (psitpms < 133) {
							lTV6.setTextColor(Color.YELLOW);
							tirefault |= 0x400000;
						} else {
							lTV6.setTextColor(Color.LTGRAY);
							tirefault &= ~0x400000;
						}
						lTV6.setText(weightFormat.format(psitpms / 50.0)+ " V");
						if ((tirefault & 0x300000) == 0 ) imr6.setImageResource(R.drawable.trrn);
						else imr6.setImageResource(R.drawable.trrf);
						Log.e("", "tpms_ID_6---->//--------tirefault--------------//"+(tirefault & 0x300000));
						Log.e("", "tpms_ID_6---->"+Util.tpms_ID_6);
						Log.e("", "strTemp_6---->"+strTemp_6);
						Log.e("", "strPsi_6---->"+strPsi_6);
						Log.e("", "strVoltage_6---->"+strVoltage_6);
						
						if(!Util.tpms_ID_6.equals("0") && bool_tpms_6) {
 							 LoadingDataAsyncTask mLoadingDataAsyncTask = new LoadingDataAsyncTask(car4t.this, 6, Util.tpms_ID_6, Util.memberID, strTemp_6, strPsi_6, strVoltage_6, "");
 							 mLoadingDataAsyncTask.execute("");
 	                     }

						break;
						
					}
					// removeCallbacks before postDelayed keeps a single pending copy of each
					// runner. The alarm is sounded only when it is switched on, and the
					// notification only when taskNotify has not already set notifystatus.
					if (tirefault > 0) {
						if (alarmstatus) {
							handler.removeCallbacks(taskAlarm);
							handler.postDelayed(taskAlarm, 10);
						}
						if (!notifystatus) {
							handler.removeCallbacks(taskNotify);
							handler.postDelayed(taskNotify, 10);
						}
						lTW.setBackgroundResource(R.drawable.alarm);
					} else {
						// With no fault bits set, the warning image is cleared, both runners are
						// stopped and notifystatus is reset, so the next fault notifies again.
						lTW.setBackgroundResource(0);
						handler.removeCallbacks(taskAlarm);
						handler.removeCallbacks(taskNotify);
						notifystatus = false;
					}
					
					// 有洩漏才顯示洩漏訊息
					if(carleaking[0] || carleaking[1] || carleaking[2] || carleaking[3] || carleaking[4] || carleaking[5] ) {
						leaking.setVisibility(View.VISIBLE);	// 洩漏訊息
					}else {
						leaking.setVisibility(View.INVISIBLE);
					}
				} 
			}  
		}    
	};

    /**
     * Posts one slot's reading to Util.upTPMSAPI off the main thread, then reports the result and
     * clears that slot's upload flag on the main thread.
     */
    class LoadingDataAsyncTask extends AsyncTask<String, Integer, Integer>{
    	String stdata;
    	Context context;
    	int id=0;
    	String tpmsID, userID, temp, tpmspsi, battery, note;
    	public LoadingDataAsyncTask(Context ct, int id, String tpmsid, String uid, String tt, String tmppsi, String bat, String n){
    		context = ct; // 取得activity的Context
    		this.id = id;
    		tpmsID = tpmsid;
    		userID = uid;
    		tpmspsi = tmppsi;
    		temp = tt;
    		battery = bat;
    		note = n;
    	}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	} 


    	@Override
    	protected Integer doInBackground(String... param) {

    		// The result code is not used. The response body is passed to onPostExecute through
    		// stdata, and getHtmlByPost returns an empty string on failure.
    		stdata = getHtmlByPost(Util.upTPMSAPI, tpmsID, userID, tpmspsi, temp, battery, note, Util.tpmsPOST_KEY);
    		return null;
    	} 

    	@Override
    	protected void onPostExecute(Integer result) {
    		super.onPostExecute(result);
    		Log.e("stdata", "stdata---------->"+stdata);
    		// The success test looks only at the text before the first comma. A failed request
    		// gives "", so s[0] is "" and the failure toast is shown.
    		String[] s= stdata.split(",");
    		Log.e("stdata", "---------->"+s[0]);
    		try {

    			if(s[0].contains("200")){
        			Toast.makeText(car4t.this, "資料上傳成功！", Toast.LENGTH_SHORT).show();
        		} else {
        			Toast.makeText(car4t.this, "資料上傳失敗!!!!!", Toast.LENGTH_SHORT).show();
        		}

    			// The flag is cleared after either toast, so a failed upload is not retried until
    			// task_tpms sets the flag again.
    			if(id==1) {
    				bool_tpms_1 = false;
    			} else if(id==2) {
    				bool_tpms_2 = false;
    			} else if(id==3) {
    				bool_tpms_3 = false;
    			} else if(id==4) {
    				bool_tpms_4 = false;
    			} else if(id==5) {
    				bool_tpms_5 = false;
    			} else if(id==6) {
    				bool_tpms_6 = false;
    			}

    		} catch (Exception e2) {
    			Toast.makeText(car4t.this, "網路異常，上傳失敗！", Toast.LENGTH_SHORT).show();
    		}
    	} 
    }


	/*********************************ID SAVE************************************/
	private View.OnClickListener myListenerID = new View.OnClickListener(){
		// Handles the ID page. nindex below 12 means a candidate was tapped, and 20 to 25 means a
		// tyre field. The buttons leave it at 12, so they move no ID.
		public void onClick(View v){
			Music.play(getApplicationContext(), R.raw.lockey);
			nindex = 12;
			switch (v.getId()){
			case R.id.buttonreset:
				// Sets every candidate to 0 and shows "0" in each field.
				for (char i=0;i<12;++i) {
					newIDs[i] = 0;
					mcandIDs[i].setText(Integer.toHexString(newIDs[i]).toUpperCase());
				}
				Toast.makeText(car4t.this, "reset!",
						Toast.LENGTH_SHORT).show();
				break;
			case R.id.buttonsave:
				// Save copies the working IDs into carIds, stops the ID poller and goes back to
				// the monitor, then asks in IDSaveDialog whether to store and send them.
				for (char i=0;i<TireMax;++i) carIds[i] = tIds[i];
				handler.removeCallbacks(taskID);
				handler.postDelayed(task, 200);
				masterView.removeAllViews();
				masterView.addView(View2);
				PAGE = TAB_TPMS;
				UpdateMainicon(PAGE);
				for (int ii=0;ii<TireMax;++ii){
					TireTimer[ii] = 0;
					String Sbuf1 = "FFFFFFFF";
					if (carIds[ii] != 0)
						Sbuf1 = Integer.toHexString(carIds[ii]).toUpperCase();
					if(ii==0)
						lID1.setText((carIds[ii]<268435456 && carIds[ii]>0?"0":"") +Sbuf1);
					else if(ii==1)
						lID2.setText((carIds[ii]<268435456 && carIds[ii]>0?"0":"") +Sbuf1);
					else if(ii==2)
						lID3.setText((carIds[ii]<268435456 && carIds[ii]>0?"0":"") +Sbuf1);
					else if(ii==3)
						lID4.setText((carIds[ii]<268435456 && carIds[ii]>0?"0":"") +Sbuf1);
					else if(ii==4)
						lID5.setText((carIds[ii]<268435456 && carIds[ii]>0?"0":"") +Sbuf1);
					else if(ii==5)
						lID6.setText((carIds[ii]<268435456 && carIds[ii]>0?"0":"") +Sbuf1);
				}
				// The readings of the old IDs are zeroed, so updateTireShow shows "---" until new
				// data arrives.
				for(int i=0; i < TireMax; i++){
					ptDatas[i]= pvDatas[i]=ppDatas[i] =0;
				}
				// Clears all 24 fault bits (six slots × four bits) before the redraw.
				tirefault &= ~0xFFFFFF;
				updateTireShow();
				lTW.setBackgroundResource(0);
				handler.removeCallbacks(taskAlarm);
				handler.removeCallbacks(taskNotify);
				notifystatus = false;
				IDSaveDialog();
				break;
			case R.id.candID110:
				// removeCallbacksAndMessages(null) stops task, taskID and the alarm runners before
				// the QR code screen opens. workingMode 0 or 1 is set before the start, depending
				// on the button.
				handler.removeCallbacksAndMessages(null);
				LearnQRCodeActivity.workingMode = 0;
				startActivityForResult(new Intent(car4t.this, LearnQRCodeActivity.class), REQUEST_QRCODE);
				break;
			case R.id.candID111:
				handler.removeCallbacksAndMessages(null);
				LearnQRCodeActivity.workingMode = 1;
				startActivityForResult(new Intent(car4t.this, LearnQRCodeActivity.class), REQUEST_QRCODE);
				break;
			case R.id.candID1:
				nindex = 1;
				break;
			case R.id.candID2:
				nindex = 2;
				break;
			case R.id.candID0:
				nindex = 0;
				break;
			case R.id.candID3:
				nindex = 3;
				break;
			case R.id.candID4:
				nindex = 4;
				break;
			case R.id.candID5:
				nindex = 5;
				break;
			case R.id.candID6:
				nindex = 6;
				break;
			case R.id.candID7:
				nindex = 7;
				break;
			case R.id.candID8:
				nindex = 8;
				break;
			case R.id.candID9:
				nindex = 9;
				break;
			case R.id.candID10:
				nindex = 10;
				break;
			case R.id.candID11:
				nindex = 11;
				break;
			case R.id.tirID0:
				nindex = 20;
				break;
			case R.id.tirID2:
				nindex = 22;
				break;
			case R.id.tirID3:
				nindex = 23;
				break;
			case R.id.tirID1:
				nindex = 21;
				break;
			case R.id.tirID5:
				nindex = 25;
				break;
			case R.id.tirID4:
				nindex = 24;
				break;
			}
			// A candidate tap moves its ID into the first slot whose ID is 0, then clears that
			// candidate. If every slot is in use, nothing changes.
			if (nindex < 12){
				for (int j=0;j<TireMax;++j){
					if (tIds[j] == 0){
						tIds[j] = newIDs[nindex];
						tireIds[j].setText((tIds[j] < 268435456 && tIds[j] > 0 ? "0" :"") +
								Integer.toHexString(tIds[j]).toUpperCase());
						// The slot's pressure text is filled from pDatas, which taskID last set
						// for this slot.
						if (fpUnit == 0)
							tireDatas[j].setText(pDatas[j] + "psi");
						else if (fpUnit == 1)
							tireDatas[j].setText((int)(6.8948*pDatas[j])+"kPa");
						else if (fpUnit == 2)
							tireDatas[j].setText(weightFormat.format(pDatas[j]*0.07031)+" \u338F");
						else if (fpUnit == 3)
							tireDatas[j].setText(weightFormat.format(pDatas[j]*0.068948)+"Bar");
						newIDs[nindex] = 0;
						mcandIDs[nindex].setText(Integer.toHexString(newIDs[nindex]).toUpperCase());
						// Any other slot that held the same ID is cleared, so an ID sits in at
						// most one slot. For example, moving 0A020304 into slot 2 empties slot 0
						// if slot 0 had it.
						for (int i=0;i<TireMax;++i){
							if(i!=j && tIds[i]==tIds[j]){
								tIds[i]=0;
								tireIds[i].setText(Integer.toHexString(tIds[i]).toUpperCase());
								tireDatas[i].setText("");
							}
						}
						// Setting j to 100 ends the outer loop after the first empty slot is
						// filled.
						j=100;
					}
				}
			} else if(nindex >= 20 && nindex < 26) {
				// Tyre field codes 20 to 25 map to slots 0 to 5. The tapped slot is emptied so the
				// next candidate tap can fill it.
				nindex -=20;
				tIds[nindex] = 0;
				tireIds[nindex].findFocus();
				tireIds[nindex].setText(Integer.toHexString(tIds[nindex]).toUpperCase());
			}
		}
	};

	/**
	 * ID-page poller, running every 100 ms. It shows the latest pressure for any slot whose ID it
	 * matches and collects unseen IDs into the twelve candidate fields.
	 */
	Runnable taskID = new Runnable(){
		public void run(){
			// Reposting first keeps the poll going until a removeCallbacks(taskID) or
			// removeCallbacksAndMessages.
			handler.postDelayed(this, 100);
			if (Btconnection != 0) btBtn.setImageResource(R.drawable.btcnt);
			else btBtn.setImageResource(R.drawable.btlos);
			// It reads the last stored reading whether or not it is new, so one reading can be
			// seen on many passes. The duplicate check below keeps it from filling more than one
			// candidate.
			int indbuf = Constants.getTpmsData(0);
			int t = Constants.getTpmsData(1);
			int p = Constants.getTpmsData(2);
			int v =Constants.getTpmsData(3);
			// Clearing the flag keeps task from handling this reading later if it starts again.
			Constants.clearnewreceived();
			match = false;
			// Setting ii to 100 ends the search at the first matching slot. The pressure text
			// turns blue when the sensor reports a pressure above 0.
			for (int ii=0;ii<TireMax;++ii){
				if (	(tIds[ii] != 0) && (indbuf == tIds[ii]) ) {
					tDatas[ii] = t;
					pDatas[ii] = p;
					vDatas[ii] = v;
					if (p > 0) tireDatas[ii].setTextColor(Color.BLUE);
					else tireDatas[ii].setTextColor(Color.DKGRAY);
					if (fpUnit == 0)
						tireDatas[ii].setText(pDatas[ii] + " psi");
					else if (fpUnit == 1) {
						tireDatas[ii].setText((int)(6.8948*pDatas[ii])+" kPa");
					} else if (fpUnit == 2) {
						tireDatas[ii].setText(weightFormat.format(pDatas[ii]*0.07031)+" \u338F");
					} else if (fpUnit == 3)
						tireDatas[ii].setText(weightFormat.format(pDatas[ii]*0.068948)+" Bar");
					ii=100;
				}
			}
			// An ID that is already a candidate is not added a second time.
			for (int ii=0;ii<12;++ii){
				if ( (newIDs[ii] != 0 ) && (indbuf == newIDs[ii])  ) {
					match = true;
					ii=100;
				}
			}
			// A new ID fills the first empty candidate, red if it reports pressure and dark grey
			// if not. With all twelve full, the ID is dropped.
			if (!match){
				for (int ii=0;ii<12;++ii){
					if (newIDs[ii] == 0){
						newIDs[ii] = indbuf;
						if (p > 0) mcandIDs[ii].setTextColor(Color.RED);
						else mcandIDs[ii].setTextColor(Color.DKGRAY);
						mcandIDs[ii].setText((indbuf < 268435456 && indbuf > 0 ?"0":"")
								+ Integer.toHexString(newIDs[ii]).toUpperCase());
						ii=100;
					}
				}			
			}
		}
	};

	/**
	 * Writes carIds under the key set for the current VType. truckhead6 and trailer8 write
	 * nothing, though the commit still runs.
	 */
	private void savIDs() {
		SharedPreferences.Editor  PE = settings.edit();
		switch (VType){
		case motor:
			PE.putInt(MotorId1, carIds[0]);
			PE.putInt(MotorId2, carIds[1]);
			break;
		case motor21:
			PE.putInt(Motor21Id1, carIds[0]);
			PE.putInt(Motor21Id2, carIds[1]);
			PE.putInt(Motor21Id3, carIds[2]);
			break;
		case motor12:
			PE.putInt(Motor12Id1, carIds[0]);
			PE.putInt(Motor12Id2, carIds[1]);
			PE.putInt(Motor12Id3, carIds[2]);
			break;
		case car:
			PE.putInt(CarId1, carIds[0]);
			PE.putInt(CarId2, carIds[1]);
			PE.putInt(CarId3, carIds[2]);
			PE.putInt(CarId4, carIds[3]);
			break;
		case truck:
			PE.putInt(BusId1, carIds[0]);
			PE.putInt(BusId2, carIds[1]);
			PE.putInt(BusId3, carIds[2]);
			PE.putInt(BusId4, carIds[3]);
			PE.putInt(BusId5, carIds[4]);
			PE.putInt(BusId6, carIds[5]);
			break;
		case truckhead6:
			break;
		case trailer8:
			break;
		}
		PE.commit();
	}

	/*********************************OnCreate*****************************/
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState){
		// Opens preferences, sets up the edit-field arrays, loads the upload identity, starts the
		// upload timer, restores saved state and builds the views in Initial.
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // MODE_PRIVATE keeps the file to this app. The same file backs the static settings field
        // used everywhere.
        settings = getSharedPreferences("iTPMS.dat", MODE_PRIVATE);
        mcandIDs = new EditText[12];
        tireIds = new EditText[6];
        tireDatas = new EditText[6];

        if (settings != null){

            Util.memberID = settings.getString(Util.Shared_memberID, "");
            Util.accountName = settings.getString(Util.Shared_accountName, "17TPMS-Adapter");
            // Upload IDs come from the six Bus keys as lower-case hex text. A missing key gives
            // "0", which task treats as not uploading.
            Util.tpms_ID_1 = Integer.toString(settings.getInt(BusId1, 0),16);
            Util.tpms_ID_2 = Integer.toString(settings.getInt(BusId2, 0),16);
    	    Util.tpms_ID_3 = Integer.toString(settings.getInt(BusId3, 0),16);
    	    Util.tpms_ID_4 = Integer.toString(settings.getInt(BusId4, 0),16);
    	    Util.tpms_ID_5 = Integer.toString(settings.getInt(BusId5, 0),16);
    	    Util.tpms_ID_6 = Integer.toString(settings.getInt(BusId6, 0),16);

            Log.e("", "UserID---->"+Util.memberID);
            Log.e("", "accountName---->"+Util.accountName);

            Log.e("", "Util.tpms_ID_1--->"+Util.tpms_ID_1);
            Log.e("", "Util.tpms_ID_2--->"+Util.tpms_ID_2);
            Log.e("", "Util.tpms_ID_3--->"+Util.tpms_ID_3);
            Log.e("", "Util.tpms_ID_4--->"+Util.tpms_ID_4);
            Log.e("", "Util.tpms_ID_5--->"+Util.tpms_ID_5);
            Log.e("", "Util.tpms_ID_6--->"+Util.tpms_ID_6);
            
            // Drives the 120-second upload window. onDestroy cancels it.
            timer.schedule(task_tpms, 1, 1000);

        }
        // Each value is restored only when its key is in the Bundle. VType must be known before
        // Initial picks the layouts.
        if (savedInstanceState != null){
            if (savedInstanceState.get(fPressureHigh) != null)
            	fpressureHigh = savedInstanceState.getInt(fPressureHigh, 45);
            if (savedInstanceState.get(fPressureLow) != null)
            	fpressureLow = savedInstanceState.getInt(fPressureLow, 27);
            if (savedInstanceState.get(PressureHigh) != null)
            	pressureHigh = savedInstanceState.getInt(PressureHigh, 45);
            if (savedInstanceState.get(PressureLow) != null)
            	pressureLow = savedInstanceState.getInt(PressureLow, 27);
            if (savedInstanceState.get(TemperatureHigh) != null)
            	temperatureHigh = savedInstanceState.getInt(TemperatureHigh, 65);
            if (savedInstanceState.get(AlarmNo) != null)
            	alarmno = savedInstanceState.getInt(AlarmNo, R.raw.notify);
            if (savedInstanceState.get(AlarmStatus) != null)
            	alarmstatus = savedInstanceState.getBoolean(AlarmStatus, true);
            if (savedInstanceState.get(BT_ADDRESS) != null)
            	btMACaddress = savedInstanceState.getString(BT_ADDRESS);
            if (savedInstanceState.get(VTYPE) != null)
            	VType = savedInstanceState.getInt(VTYPE);
            if (savedInstanceState.get(PAGENOW) != null)
            	PAGE = savedInstanceState.getInt(PAGENOW);
            Log.d(TAG, TireMax+" "+VType+" "+PAGE+" "+Constants.getTpmsData(0));
		}		        
		Initial();
	}

	/**
	 * Builds the activity's view tree. The outer layout holds masterView, and the limit, sound,
	 * monitor and ID pages are inflated separately and attached to masterView as needed. The
	 * monitor and ID layouts and TireMax depend on VType.
	 */
	private void Initial(){
        btMACaddress = settings.getString(BT_ADDRESS, null);
		inflater = getLayoutInflater();
		activity_main = inflater.inflate(R.layout.carlayout,null);
		masterView = (LinearLayout) activity_main.findViewById(R.id.mll1);
		main1 = inflater.inflate(R.layout.limit,null);
		View1 = (LinearLayout) main1.findViewById(R.id.limitll1);
		main4 = inflater.inflate(R.layout.alarmary,null);
		View4 = (LinearLayout) main4.findViewById(R.id.alarmll);
		// setContentView must come before the findViewById calls that follow.
		setContentView(activity_main);
		
		mbt1 = (ImageView) findViewById(R.id.main_tab_addExam);
		mbt2 = (ImageView) findViewById(R.id.main_tab_message);
		mbt3 = (ImageView) findViewById(R.id.main_tab_myExam);
		mbt4 = (ImageView) findViewById(R.id.main_tab_settings);
		
		infoBtn = (ImageButton) findViewById(R.id.Infobun0);
		tv_title_accountname = (TextView) findViewById(R.id.tv_title_accountname);
		findViewById(R.id.Infobun0).setOnClickListener(myListener);
		backBtn = (ImageButton) findViewById(R.id.goback0); 
		findViewById(R.id.goback0).setOnClickListener(myListener);
		btBtn = (ImageButton) findViewById(R.id.btcnt0);
		mTitle = (TextView) findViewById(R.id.tv_title_state);
		mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
		
		tv_title_accountname.setText("歡迎登入，" +Util.accountName);
		
		// Only motor, car, truck, motor21 and motor12 have layouts here.
		switch (VType){
		case motor:
			main2 = inflater.inflate(R.layout.car2t,null);
			main3 = inflater.inflate(R.layout.infomotor, null);
			View2 = (LinearLayout) main2.findViewById(R.id.m2ll1);
			View3 = (LinearLayout) main3.findViewById(R.id.infom2tll);
			TireMax = 2;
			break;
		case car:
			main2 = inflater.inflate(R.layout.car4tn1,null);
			main3 = inflater.inflate(R.layout.infocar, null);
			View2 = (LinearLayout) main2.findViewById(R.id.ll1);
			View3 = (LinearLayout) main3.findViewById(R.id.infocarll);
			TireMax = 4;
			break;
			case truck:
			main2 = inflater.inflate(R.layout.bus6t,null);
			main3 = inflater.inflate(R.layout.infobus6t, null);
			View2 = (LinearLayout) main2.findViewById(R.id.m6ll1);
			View3 = (LinearLayout) main3.findViewById(R.id.info6tll);
			TireMax = 6;
			break;
			case motor21:
			main2 = inflater.inflate(R.layout.car3tn1,null);
			main3 = inflater.inflate(R.layout.infom21, null);
			View2 = (LinearLayout) main2.findViewById(R.id.m21ll1);
			View3 = (LinearLayout) main3.findViewById(R.id.infom3t21ll);
			TireMax = 3;
			break;
			case motor12:
			main2 = inflater.inflate(R.layout.car3tn2,null);
			main3 = inflater.inflate(R.layout.infom12, null);
			View2 = (LinearLayout) main2.findViewById(R.id.m12ll1);
			View3 = (LinearLayout) main3.findViewById(R.id.infom3t12ll);
			TireMax = 3;
			break;
		}
		// The monitor page is attached first so that the tyre image and text views below can be
		// found.
		masterView.removeAllViews();
		masterView.addView(View2);
		imf = (ImageView) findViewById(R.id.imageView3);
		imfr = (ImageView) findViewById(R.id.imageView4);
		imrr3 = (ImageView) findViewById(R.id.imageView5);
		imrr4 = (ImageView) findViewById(R.id.imageView6);
		imrl5 = (ImageView) findViewById(R.id.imageView7);
		imr6 = (ImageView) findViewById(R.id.imageView8);
		lID1 = (TextView) findViewById(R.id.textView13);
		lID2 = (TextView) findViewById(R.id.textView14);
		lID3 = (TextView) findViewById(R.id.textView15);
		lID4 = (TextView) findViewById(R.id.textView16);
		lID5 = (TextView) findViewById(R.id.textView17);
		lID6 = (TextView) findViewById(R.id.textView21);
		lTP1 = (TextView) findViewById(R.id.textView1);
		lTP2 = (TextView) findViewById(R.id.textView4);
		lTP3 = (TextView) findViewById(R.id.textView7);
		lTP4 = (TextView) findViewById(R.id.textView10);
		lTP5 = (TextView) findViewById(R.id.textView18);
		lTP6 = (TextView) findViewById(R.id.textView22);
		lTT1 = (TextView) findViewById(R.id.textView2);
		lTT2 = (TextView) findViewById(R.id.textView5);
		lTT3 = (TextView) findViewById(R.id.textView8);
		lTT4 = (TextView) findViewById(R.id.textView11);
		lTT5 = (TextView) findViewById(R.id.textView19);
		lTT6 = (TextView) findViewById(R.id.textView23);
		lTV1 = (TextView) findViewById(R.id.textView3);
		lTV2 = (TextView) findViewById(R.id.textView6);
		lTV3 = (TextView) findViewById(R.id.textView9);
		lTV4 = (TextView) findViewById(R.id.textView12);
		lTV5 = (TextView) findViewById(R.id.textView20);
		lTV6 = (TextView) findViewById(R.id.textView24);
		lTW =  (ImageView) findViewById(R.id.imageView2);
		leaking = (TextView) findViewById(R.id.leakage);
			
		// The screen size drives page sizes: the monitor gets 9/10 of the height and the tab bar
		// 1/10.
		display = getWindowManager().getDefaultDisplay();
		dwidth = display.getWidth();
		dheight = display.getHeight();

		frame = View2.getLayoutParams();
		frame.width = dwidth;
		frame.height = dheight*9/10;
		View2.setLayoutParams(frame);
		
		ll1 = (LinearLayout) findViewById(R.id.button_group);
		frame = ll1.getLayoutParams();
		frame.width = dwidth;
		frame.height = dheight / 10;
		ll1.setLayoutParams(frame);
		
		findViewById(R.id.mbtl1).setOnClickListener(myListener);
		findViewById(R.id.mbtl2).setOnClickListener(myListener);
		findViewById(R.id.mbtl3).setOnClickListener(myListener);
		findViewById(R.id.mbtl4).setOnClickListener(myListener);
		
		// Without an adapter only a toast is shown; onStart then skips all Bluetooth setup.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.nonBT, Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Creates the service with mHandler as its callback, then opens the device picker. Its result
     * arrives as REQUEST_CONNECT_DEVICE_SECURE.
     */
    private void setupChat() {
        mioOBDIIService = new BTService(this, mHandler);

        Intent serverIntent = new Intent(this, BTcandidate.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
    }

    /**
     * Turns a signed byte into 0 to 255. For example 0xFA is read as -6, bit 0x80 is set, and -6 +
     * 256 = 250.
     */
    private int B2I(byte Bd){
    	int ii = Bd;
    	if ( (Bd & 0x80) != 0) ii = ii + 256;
    	return ii;
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.option, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
    /**
     * The scan item opens the device picker, and the remove-bond item opens the unbond list. Their
     * results are handled in onActivityResult.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.secure_connect_scan:
            Intent serverIntent = new Intent(this, BTcandidate.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
            return true;
        case R.id.removebond:
            Intent serverIntent2 = new Intent(this, BTdelete.class);
            startActivityForResult(serverIntent2, REQUEST_UNBOND_DEVICE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
    @SuppressWarnings("deprecation")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Handles the device picker, unbonding, the Bluetooth enable prompt and the QR code
    	// screen.
    	Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE_SECURE:
            if (resultCode == Activity.RESULT_OK) {
                connectDevice(data, true);
            }
            break;		
		case REQUEST_UNBOND_DEVICE:
            if (resultCode == Activity.RESULT_OK) {
                String address = data.getExtras()
                        .getString(BTdelete.EXTRA_DEVICE_ADDRESS);
                // Unbonding goes through reflection in removeBond. Any failure is printed and
                // shown as a toast.
                device = mBluetoothAdapter.getRemoteDevice(address);
                try {
	                removeBond(device.getClass(), device);
	            } catch (Exception e) {
	                e.printStackTrace();
	                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG)
	                        .show();
	            }
            }
            break;
        case REQUEST_ENABLE_BT:
            if (resultCode == Activity.RESULT_OK) {
                // Once Bluetooth is on, the service is set up. If the user declines, the activity
                // finishes.
                setupChat();
            } else {
                Log.d(TAG, "BT not enabled");
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                finish();
            }
            break;
        case REQUEST_QRCODE:
    		// A QR result of 100 commits the working IDs, saves them and goes back to the monitor
    		// the same way the save button does. A RESULT_OK result is treated as a device choice
    		// instead.
    		if (resultCode == 100) {
    			for (int ii=0;ii<TireMax;++ii) carIds[ii] = tIds[ii];
    			savIDs();
    			handler.removeCallbacks(taskID);
    			handler.postDelayed(task, 200);
    			masterView.removeAllViews();
    			masterView.addView(View2);
    			PAGE = TAB_TPMS;
    			UpdateMainicon(PAGE);

    			for (int ii=0;ii<TireMax;++ii){
    				TireTimer[ii] = 0;
    				String Sbuf1 = "FFFFFFFF";
    				if (carIds[ii] != 0)
    					Sbuf1 = Integer.toHexString(carIds[ii]).toUpperCase();
    				if(ii==0)
						lID1.setText((carIds[ii]<268435456 && carIds[ii]>0?"0":"") +Sbuf1);
					else if(ii==1)
						lID2.setText((carIds[ii]<268435456 && carIds[ii]>0?"0":"") +Sbuf1);
					else if(ii==2)
						lID3.setText((carIds[ii]<268435456 && carIds[ii]>0?"0":"") +Sbuf1);
					else if(ii==3)
						lID4.setText((carIds[ii]<268435456 && carIds[ii]>0?"0":"") +Sbuf1);
					else if(ii==4)
						lID5.setText((carIds[ii]<268435456 && carIds[ii]>0?"0":"") +Sbuf1);
					else if(ii==5)
						lID6.setText((carIds[ii]<268435456 && carIds[ii]>0?"0":"") +Sbuf1);
    			}
    			for(int i=0; i < TireMax; i++) ptDatas[i]= pvDatas[i]=ppDatas[i] = 0;
    			tirefault &= ~0xFFFFFF;
       			updateTireShow();
       			lTW.setBackgroundResource(0);
       			handler.removeCallbacks(taskAlarm);
				handler.removeCallbacks(taskNotify);
				notifystatus = false;
    			IDSaveDialog();

    		}
            if (resultCode == Activity.RESULT_OK) {
                connectDevice(data, true);
            }
    		break;
        }		
    }
	
    private void connectDevice(Intent data, boolean secure) {
        // The address is saved so that onStart can reconnect to the same device without the
        // picker.
        String address = data.getExtras().getString(BTcandidate.EXTRA_DEVICE_ADDRESS);

        // save bluetooth address
        SharedPreferences.Editor PE = settings.edit();
        PE.putString(BT_ADDRESS, address);
        PE.commit();

        device = mBluetoothAdapter.getRemoteDevice(address);
        mioOBDIIService.connect(device, secure);
    }
	
    /**
     * If Bluetooth is off, the user is asked to turn it on. Otherwise the first start connects to
     * the saved address, or opens the picker when none is saved, and later starts restart a
     * service that is in STATE_NONE.
     */
    public void onStart() {
        super.onStart();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
	            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            } else {
	            if (mioOBDIIService == null){            // 尚未建立藍牙服務
	            	if (btMACaddress != null){
	                    device = mBluetoothAdapter.getRemoteDevice(btMACaddress);
	                    mioOBDIIService = new BTService(this, mHandler);
	                    mioOBDIIService.connect(device, true);
	            	} else setupChat();
	            }
	            else {
	            	if (mioOBDIIService != null && mioOBDIIService.getState() == BTService.STATE_NONE) {
	            		mioOBDIIService.start();
	            	}
	            }
            }
        }
    }
 
	/**
	 * Reloads limits, units and alarm settings from preferences, which may differ from the
	 * instance state. It then redraws the header, reloads slot IDs for VType, refreshes the ID
	 * labels and rebuilds the current page.
	 */
	public synchronized void onResume() {
		super.onResume();
        fpressureHigh = settings.getInt(fPressureHigh, 45);
        fpressureLow = settings.getInt(fPressureLow, 27);
        pressureHigh = settings.getInt(PressureHigh, 45);
        pressureLow = settings.getInt(PressureLow, 27);
        temperatureHigh = settings.getInt(TemperatureHigh, 65);
        tempUnit = settings.getInt("TempUnit", 0);
        fpUnit = settings.getInt("PressUnit", 0);
        // With no stored alarm, the notify sound is used.
        alarmno = settings.getInt(AlarmNo, R.raw.notify);
        alarmstatus = settings.getBoolean(AlarmStatus, true);
        if(PAGE == TAB_TPMS) {
			if(alarmstatus) infoBtn.setImageResource(R.drawable.upload_icon);
			else infoBtn.setImageResource(R.drawable.speaker_mute);
		} else if(PAGE == TAB_ID) {
			infoBtn.setImageResource(R.drawable.get_info_48);
		} else { 
			infoBtn.setClickable(false);
			infoBtn.setImageResource(1);
		} 
		switch (VType){
		case motor:
			TireMax = 2;
			carIds[0] = settings.getInt(MotorId1,0xFA020304);
			carIds[1] = settings.getInt(MotorId2,0x0A020304);
			break;
		case motor21:
			TireMax = 3;
			carIds[0] = settings.getInt(Motor21Id1, 0xFA020304);
			carIds[1] = settings.getInt(Motor21Id2, 0x0A020304);
			carIds[2] = settings.getInt(Motor21Id3, 0x7A020304);
			break;
		case motor12:
			TireMax = 3;
			carIds[0] = settings.getInt(Motor12Id1, 0xFA020304);
			carIds[1] = settings.getInt(Motor12Id2, 0x0A020304);
			carIds[2] = settings.getInt(Motor12Id3, 0x7A020304);
			break;
		case car:
			TireMax = 4;
			carIds[0] = settings.getInt(CarId1, 0xFA020304);
			carIds[1] = settings.getInt(CarId2, 0x0A020304);
			carIds[2] = settings.getInt(CarId3, 0x7A020304);
			carIds[3] = settings.getInt(CarId4, 0x8A020304);
			break;
		case truck:
			TireMax = 6;
			carIds[0] = settings.getInt(BusId1, 0xFA020304);
			carIds[1] = settings.getInt(BusId2, 0x0A020304);
			carIds[2] = settings.getInt(BusId3, 0x7A020304);
			carIds[3] = settings.getInt(BusId4, 0xFA020305);
			carIds[4] = settings.getInt(BusId5, 0x0A020305);
			carIds[5] = settings.getInt(BusId6, 0x7A020305);
			break;
		case truckhead6:
			break;
		case trailer8:
			break;
		}
		for (int ii = 0; ii < TireMax; ++ii) {
			String Sbuf1 = "FFFFFFFF";
			if (carIds[ii] != 0)
				Sbuf1 = Integer.toHexString(carIds[ii]).toUpperCase();
			if (ii == 0)
				lID1.setText((carIds[ii] < 268435456 && carIds[ii] > 0 ?"0":"") + Sbuf1);
			else if (ii == 1)
				lID2.setText((carIds[ii] < 268435456 && carIds[ii] > 0 ?"0":"") + Sbuf1);
			else if (ii == 2)
				lID3.setText((carIds[ii] < 268435456 && carIds[ii] > 0 ?"0":"") + Sbuf1);
			else if (ii == 3)
				lID4.setText((carIds[ii] < 268435456 && carIds[ii] > 0 ?"0":"") + Sbuf1);
			else if(ii == 4)
				lID5.setText((carIds[ii] < 268435456 && carIds[ii] > 0 ?"0":"") + Sbuf1);
			else if(ii == 5)
				lID6.setText((carIds[ii] < 268435456 && carIds[ii] > 0 ?"0":"") + Sbuf1);
		}
		// Starts task for an immediate refresh. If the page is the monitor, ProcessOnClickScreen
		// posts it again.
		handler.postDelayed(task, 100);
        ProcessOnClickScreen(PAGE);
	}

	/***********************************OnPAUSE*******************************/
	public synchronized void onPause() {
		super.onPause();
	}
	
	public void onStop() {
		super.onStop();
		// Only the alarm sound stops when the activity is hidden. The notification runner and the
		// Bluetooth service keep going.
		handler.removeCallbacks(taskAlarm);
	}

	public void onDestroy() {
	    // The service is stopped and set to null, the timer is cancelled and every pending handler
	    // post is dropped. Slot IDs learned by position and not yet saved are written last.
	    super.onDestroy();
        if (mioOBDIIService != null) {
        	mioOBDIIService.stop();
        	mioOBDIIService = null;
        }
        timer.cancel();
        if(mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        btBtn.setImageResource(R.drawable.btlos); 
        handler.removeCallbacksAndMessages(null);
		if(IDUpDate) {
			savIDs();
			IDUpDate = false;
		}
	}
	
	/*************************Activity_LIMIT*******************************************/
	private SeekBar.OnSeekBarChangeListener TUSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		// The five seek bars write their progress straight into a limit in psi or °C, mark
		// LimUpdate and refresh the labels. The limits are saved and sent when the monitor tab is
		// opened again.
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean isUser) {
			temperatureHigh = seekBar.getProgress();
			LimUpdate = true;
			updateCustom();
		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};
	private SeekBar.OnSeekBarChangeListener PUSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean isUser) {
			pressureHigh = seekBar.getProgress();
			LimUpdate = true;
			updateCustom();
		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};
	private SeekBar.OnSeekBarChangeListener PDSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean isUser) {
			pressureLow = seekBar.getProgress();
			LimUpdate = true;
			updateCustom();
		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};
	private SeekBar.OnSeekBarChangeListener fPUSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean isUser) {
			fpressureHigh = seekBar.getProgress();
			LimUpdate = true;
			updateCustom();

		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};
	private SeekBar.OnSeekBarChangeListener fPDSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean isUser) {
			fpressureLow = seekBar.getProgress();
			LimUpdate = true;
			updateCustom();

		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};

	/**
	 * The temperature button switches between °C and °F. The pressure button cycles psi, kPa,
	 * kgf/cm² and bar. Each choice is saved at once and the labels and bars are redrawn.
	 */
	private View.OnClickListener ButtonListener = new View.OnClickListener(){
		public void onClick(View v){
			Music.play(getApplicationContext(), R.raw.lockey);
			SharedPreferences.Editor PE = settings.edit();
			switch (v.getId()){
			case R.id.buttonDeg:
				if (tempUnit == 0) {
					tempUnit = 1;
					TempUnitShow.setText(" \u2109");
				} else {
					tempUnit = 0;
					TempUnitShow.setText(" \u2103");
				}
				PE.putInt("TempUnit", tempUnit);
				PE.commit();
				break;
			case R.id.buttonPres:
				// Wraps from 3 back to 0, so bar is followed by psi.
				if (++fpUnit >= 4) fpUnit = 0;
				if (fpUnit == 0)
					PressUnitShow.setText("psi");
				else if (fpUnit == 1)
					PressUnitShow.setText("kPa");
				else if (fpUnit == 2)
					PressUnitShow.setText("kgf/cm"+ (char) 0x00B2);
				else if (fpUnit == 3)
					PressUnitShow.setText("Bar");
				PE.putInt("PressUnit", fpUnit);
				PE.commit();
				break;
			}
			updateCustom();
			updateStandard();
		}
	};

	/**
	 * Moves each seek bar to the limit it controls, which is always in psi or °C.
	 */
	private void updateStandard() {
			TUSeekBar.setProgress(temperatureHigh);
			fPUSeekBar.setProgress(fpressureHigh);
			fPDSeekBar.setProgress(fpressureLow);
			PUSeekBar.setProgress(pressureHigh);
			PDSeekBar.setProgress(pressureLow);
	}

	/**
	 * Converts the stored limits for display only. For example 65 °C shows as 149 °F and 45 psi
	 * shows as 310 kPa.
	 */
	private void updateCustom() {
		if (tempUnit == 0)
			TUTextView.setText(temperatureHigh + " \u2103");
		else if (tempUnit == 1)
			TUTextView.setText(((temperatureHigh*9)/5+32) + " \u2109");
		if (fpUnit == 0) {
			fPUTextView.setText(fpressureHigh + " psi");
			fPDTextView.setText(fpressureLow + " psi");
			PUTextView.setText(pressureHigh + " psi");
			PDTextView.setText(pressureLow + " psi");
		} else if (fpUnit == 1) {
			fPUTextView.setText((int) (fpressureHigh * 6.8948) + " kPa");		
			fPDTextView.setText((int) (fpressureLow * 6.8948) + " kPa");
			PUTextView.setText((int) (pressureHigh * 6.8948) + " kPa");
			PDTextView.setText((int) (pressureLow * 6.8948) + " kPa");
		} else if (fpUnit == 2) {
			// In the kgf/cm² mode these labels show the converted number with a " kg" suffix.
			fPUTextView.setText(weightFormat.format(fpressureHigh * 0.07031) + " kg");
			fPDTextView.setText(weightFormat.format(fpressureLow * 0.07031) + " kg");
			PUTextView.setText(weightFormat.format(pressureHigh * 0.07031) + " kg");
			PDTextView.setText(weightFormat.format(pressureLow * 0.07031) + " kg");
		} else if (fpUnit == 3) {
			fPUTextView.setText(weightFormat.format(fpressureHigh * 0.068948) + " Bar");			
			fPDTextView.setText(weightFormat.format(fpressureLow * 0.068948) + " Bar");
			PUTextView.setText(weightFormat.format(pressureHigh * 0.068948) + " Bar");
			PDTextView.setText(weightFormat.format(pressureLow * 0.068948) + " Bar");
		}
	}
	/**
	 * Saves the five limits, then sends them to the adapter as an "ATB" frame in ASCII hex.
	 * Machinestate is set to Save_Lim so that mHandler reads the next reply as the limit reply.
	 */
	private void saveLimiters(){
		LimUpdate =false;
		SharedPreferences.Editor PE = settings.edit();
		PE.putInt(fPressureHigh, fpressureHigh);
		PE.putInt(fPressureLow, fpressureLow);
		PE.putInt(PressureHigh, pressureHigh);
		PE.putInt(PressureLow, pressureLow);
		PE.putInt(TemperatureHigh, temperatureHigh);
		PE.commit();
		int idt=0;
		byte[] idb = new byte[23];
		int[] idint = new int[10];
		idb[0] = 'A';
		idb[1] = 'T';
		idb[2] = 'B';
		// The value layout in idint[3..8] is temperature, front high, front low, temperature
		// again, rear high and rear low, each cut to 8 bits.
		idint[3] = idint[6] = temperatureHigh &0xFF;
		idint[4] = fpressureHigh &0xFF; // 前高壓
		idint[5] = fpressureLow &0xFF;	// 前低壓
		idint[7] = pressureHigh &0xFF;	// 後高壓
		idint[8] = pressureLow &0xFF; 	// 後低壓
		// The checksum is the low byte of the sum. With the defaults, 65+45+27+65+45+27 = 274, and
		// 274 & 0xFF = 0x12.
		for (int i=3;i<9;++i) idt+=idint[i];
		idint[9] = idt &0xFF;
		// each byte is sent as two ASCII hex digits
		for (int i=9;i>2;--i) {
			// idint[i] fills idb[2i-3] and idb[2i-2], so values 3 to 9 fill bytes 3 to 16. A
			// nibble above 9 adds 0x37 to give 'A' to 'F'. For example 45 = 0x2D becomes '2','D'
			// and 65 = 0x41 becomes '4','1'. Bytes 17 to 22 of the 23-byte buffer stay 0.
			idb[(i-3)*2+3] = (byte) (idint[i]>>4 > 9 ?(idint[i]>>4)+0x37 : (idint[i]>>4)+0x30);
			idb[(i-3)*2+4] = (byte) ((idint[i]&0x0F)>9 ?(idint[i]&0x0F)+0x37 : (idint[i]&0x0F)+0x30);
		}
		// The state is set before the write so that the reply is read with the right check.
		Machinestate = Save_Lim;
		mioOBDIIService.write(idb);

	}

	/**
	 * Asks whether to store and send the new slot IDs. Cancel closes the dialog and does nothing,
	 * so carIds keeps the new IDs for this session without saving them.
	 */
	private void IDSaveDialog(){
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
		MyAlertDialog.setTitle(R.string.idsave);

		DialogInterface.OnClickListener CancelClick =
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,
					int which){
			}
		};
		DialogInterface.OnClickListener OkClick =
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				// OK saves carIds to preferences, stops the ID poller and builds an "ATD" frame
				// from tIds, four bytes per ID, followed by a checksum byte, all sent as ASCII
				// hex.
				savIDs();
				handler.removeCallbacks(taskID);
				byte[] idb;
				int[] idint;
				// Truck sends six IDs: 24 bytes plus a checksum makes 25 values, which fill 5 +
				// 6*8 = 53 frame bytes. Other types always send four IDs: 17 values in 37 bytes.
				if(VType==truck){
					idb = new byte[5+TireMax*8];
					idint = new int[4+TireMax*4];
				} else {
					idb = new byte[37];
					idint = new int[20];
				}
				idb[0] = 'A';
				idb[1] = 'T';
				idb[2] = 'D';
				int idt=0,i;
				// Each ID is split high byte first. For example 0x0A020304 fills idint[3..6] with
				// 0x0A, 0x02, 0x03, 0x04. Because only the low 8 bits are kept at each step, a
				// negative ID such as 0xFA020304 still gives FA, 02, 03, 04.
				idt = tIds[0];
				for (i=6;i>2;--i){
					idint[i] = idt & 0xFF;
					idt = idt >> 8;
				}
				idt = tIds[1];
				for (i=10;i>6;--i){
					idint[i] = idt & 0xFF;
					idt = idt >> 8;
				}
				idt = tIds[2];
				for (i=14;i>10;--i){
					idint[i] = idt & 0xFF;
					idt = idt >> 8;
				}
				idt = tIds[3];
				for (i=18;i>14;--i){
					idint[i] = idt & 0xFF;
					idt = idt >> 8;
				}
				if(VType==truck) {
					idt = tIds[4];
					for (i=22;i>18;--i){
						idint[i] = idt & 0xFF;
						idt = idt >> 8;
					}
					idt = tIds[5];
					for (i=26;i>22;--i){
						idint[i] = idt & 0xFF;
						idt = idt >> 8;
					}
					idt = 0;
					// The checksum is the low byte of the sum of all 24 ID bytes. It is encoded
					// with the same nibble-to-hex rule as the limits frame.
					for (i=3;i<27;++i) idt+=idint[i];
					idint[27] = idt &0xFF;
					for (i=27;i>2;--i) {
						idb[(i-3)*2+3] = (byte) (idint[i]>>4 > 9 ?(idint[i]>>4)+0x37 : (idint[i]>>4)+0x30);
						idb[(i-3)*2+4] = (byte) ((idint[i]&0x0F)>9 ?(idint[i]&0x0F)+0x37 : (idint[i]&0x0F)+0x30);
					}
				} else {
					idt = 0;
					// Same checksum and encoding for the four-ID frame, with the checksum value at
					// index 19 ending at frame byte 36.
					for (i=3;i<19;++i) idt+=idint[i];
					idint[19] = idt &0xFF;
					for (i=19;i>2;--i) {
						idb[(i-3)*2+3] = (byte) (idint[i]>>4 > 9 ?(idint[i]>>4)+0x37 : (idint[i]>>4)+0x30);
						idb[(i-3)*2+4] = (byte) ((idint[i]&0x0F)>9 ?(idint[i]&0x0F)+0x37 : (idint[i]&0x0F)+0x30);
					}
				}
				// Set before the write so that mHandler reads the reply as the ID save result and
				// moves to IDSaveOk.
				Machinestate = Save_ID;
				mioOBDIIService.write(idb);
			}
		};
		MyAlertDialog.setPositiveButton(R.string.idbtnYes,OkClick);
		MyAlertDialog.setNegativeButton(R.string.idbtnNo,CancelClick);
		MyAlertDialog.show();
	}

    /**
     * Enables the first menu item only while the service is not connected. mioOBDIIService must
     * exist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean show = super.onPrepareOptionsMenu(menu);
        // secure scan is only enabled while not connected
        if (show) {
        	menu.getItem(0).setEnabled(mioOBDIIService.getState() < BTService.STATE_CONNECTED);
        }
        return show;
    }
    
    public static boolean removeBond(Class<?> btClass,BluetoothDevice btDevice)
   			throws Exception
   	{
   		// Looks up a public no-argument method named "removeBond" on the device's class and calls
   		// it. Lookup or call failures are thrown to the caller, and the result is unboxed as a
   		// Boolean.
   		Method removeBondMethod = btClass.getMethod( "removeBond" );
   		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
   		return returnValue.booleanValue();
   	}
   	
    /**
     * Resets all four tab backgrounds and icons, then highlights the one for iposition. The header
     * info button is made clickable with an icon on the monitor and ID pages, and unclickable with
     * no image on the limit and sound pages.
     */
    public void UpdateMainicon(int iposition){

    	findViewById(R.id.mbtl1).setBackgroundResource(0);
    	findViewById(R.id.mbtl2).setBackgroundResource(0);
    	findViewById(R.id.mbtl3).setBackgroundResource(0);
    	findViewById(R.id.mbtl4).setBackgroundResource(0);
    	mbt1.setImageResource(R.drawable.iphone_tpmsd);
		mbt2.setImageResource(R.drawable.iphone_idld);
		mbt3.setImageResource(R.drawable.iphone_setup_d);
		mbt4.setImageResource(R.drawable.iphone_sound_d);
		
    	switch (iposition){
		case TAB_TPMS:
			infoBtn.setClickable(true);
			findViewById(R.id.mbtl1).setBackgroundResource(R.drawable.iphone_button_e);
			mbt1.setImageResource(R.drawable.iphone_tpmse);
			if(alarmstatus) infoBtn.setImageResource(R.drawable.upload_icon);
			else infoBtn.setImageResource(R.drawable.speaker_mute);
			break;
		case TAB_ID:
			findViewById(R.id.mbtl2).setBackgroundResource(R.drawable.iphone_button_e);
			mbt2.setImageResource(R.drawable.iphone_idle);
			infoBtn.setClickable(true);
			infoBtn.setImageResource(R.drawable.get_info_48);
			break;
		case TAB_LIMIT:
			findViewById(R.id.mbtl3).setBackgroundResource(R.drawable.iphone_button_e);
			mbt3.setImageResource(R.drawable.iphone_setup_e);
			infoBtn.setClickable(false);
			infoBtn.setImageResource(0);
			break;
		case TAB_AUDIO:
			findViewById(R.id.mbtl4).setBackgroundResource(R.drawable.iphone_button_e);
			mbt4.setImageResource(R.drawable.iphone_sound_e);
			infoBtn.setClickable(false);
			infoBtn.setImageResource(0);
			break;
		}
    	
    }
    
    /**
     * Handles what = 1 by reducing tsec to seconds within the minute in csec.
     */
    private Handler handler_tpms = new Handler() {  
        @Override
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            switch (msg.what) {  
            case 1:  
            	
                csec = tsec % 60;
                
                break;  
            }  
  
        }  
    };
    
/**
 * tsec counts runs of task_tpms, one per second after the first 1 ms. csec is tsec modulo 60.
 */
private int tsec=0,csec = 0;
/**
 * Runs on the Timer thread. Every 120th run re-enables all six upload flags, so each slot may
 * upload again about every two minutes. The flags start true, so the first readings upload right
 * away.
 */
private TimerTask task_tpms = new TimerTask() {  
    @Override  
    public void run() {  

    	tsec++;

        if(tsec%120==0) {
			bool_tpms_1 = true;
			bool_tpms_2 = true;
			bool_tpms_3 = true;
			bool_tpms_4 = true;
			bool_tpms_5 = true;
			bool_tpms_6 = true;
			Log.e("", "---->"+bool_tpms_1);
        }
        
        // Each run also sends a what = 1 message to handler.
        Message message = new Message();  
        message.what = 1;  
        handler.sendMessage(message);  
    }     
};

/**
 * The last raw values per slot, filled in task and passed to LoadingDataAsyncTask as the upload's
 * temperature, pressure and voltage text.
 */
String strTemp_1="",strPsi_1="",strVoltage_1="";
String strTemp_2="",strPsi_2="",strVoltage_2="";
String strTemp_3="",strPsi_3="",strVoltage_3="";
String strTemp_4="",strPsi_4="",strVoltage_4="";
String strTemp_5="",strPsi_5="",strVoltage_5="";
String strTemp_6="",strPsi_6="",strVoltage_6="";

/**
 * Upload gates per slot. task starts an upload only while the flag is true, onPostExecute clears
 * it and task_tpms sets all six again every 120 seconds.
 */
private boolean bool_tpms_1=true,
bool_tpms_2=true,
bool_tpms_3=true,
bool_tpms_4=true,
bool_tpms_5=true,
bool_tpms_6=true;


/**
 * Sends a form POST with wheelNumber, driverId, the three minute-average values, notes and key,
 * and returns the response body. On any exception, or when there is no body, it returns "", and
 * the connection manager is shut down in every case.
 */
public String getHtmlByPost(String _url, String wheelNumber, String driverId, String minuteAverageTirePressure, String minuteAverageTireTemperature, String minuteAverageBattery, String minuteAverageNotes, String tpmspostkey) {
    String result = "";
    HttpClient client = new DefaultHttpClient();
    try {
        HttpPost post = new HttpPost(_url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("wheelNumber", wheelNumber));
        params.add(new BasicNameValuePair("driverId", driverId));
        params.add(new BasicNameValuePair("minuteAverageTirePressure", minuteAverageTirePressure));
        params.add(new BasicNameValuePair("minuteAverageTireTemperature", minuteAverageTireTemperature));
        params.add(new BasicNameValuePair("minuteAverageBattery", minuteAverageBattery));
        params.add(new BasicNameValuePair("minuteAverageNotes", minuteAverageNotes));
        params.add(new BasicNameValuePair("key", tpmspostkey));

        // The form body is URL-encoded as UTF-8.
        UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8);
        post.setEntity(ent);

        // 取得回應的結果
        HttpResponse resp = client.execute(post);

        // 讀取回應的資料       
        HttpEntity resEntity = resp.getEntity();
        if (resEntity != null) {
            result = EntityUtils.toString(resEntity);
        }
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        // Shut down the connection.
        client.getConnectionManager().shutdown();
    }

    return result;
}

/*******************************Alarm************************************/
Runnable taskAlarm = new Runnable(){
	// Reposts itself every 30 seconds while a fault bit is set and the alarm is on, and plays
	// alarmno on each run. When the condition has ended, the run still plays once and then stops.
	public void run(){
		if (tirefault > 0 && alarmstatus){
			handler.postDelayed(this, 30000);
		}
		Music.play(getApplicationContext(), alarmno);
	}
};

Runnable taskNotify = new Runnable(){
	// Reposts itself every 60 seconds while a fault bit is set, and sets notifystatus so that task
	// does not schedule a second copy. Each run with a fault posts a notification that reopens
	// this activity.
	public void run(){
		if (tirefault > 0){
			handler.postDelayed(this, 60000);
			notifystatus = true;
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Create an Intent to launch an Activity
		Intent notifyIntent = new Intent(car4t.this, car4t.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_IMMUTABLE stops the receiver of the PendingIntent from changing the wrapped Intent.
		PendingIntent appIntent = PendingIntent.getActivity(car4t.this, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new Notification();
		notification.icon = R.drawable.tpmsw;
		notification.tickerText = getString(R.string.NoticestickerText);
		notification.defaults = Notification.DEFAULT_ALL;

		// The notification is posted with the fixed ID NoticesFault, so repeated runs update the
		// same entry instead of adding new ones.
		if (tirefault != 0){
			notification.setLatestEventInfo(car4t.this, getString(R.string.iTpmSystem_Notices), getString(R.string.NoticesFault), appIntent);
			notifyID = NoticesFault;
			notificationManager.notify(notifyID, notification);
		}
	}
};
}
