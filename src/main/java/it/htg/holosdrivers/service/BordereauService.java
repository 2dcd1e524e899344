/*
 * Runs as a bound Android service that, once bound, drives up to three java.util.Timer loops: one
 * polls the server for driver messages and can trigger a reload of the Spe list, one reads the
 * device location and posts it (falling back to CSV files), and one pushes pending data and logs.
 * Results reach the activities by local broadcasts, while the payload itself is stored in
 * BordereauManager first, so receivers read it from there. onBind reads the operator code and
 * starts the timers, and onDestroy cancels them. The binder's client can pause message polling
 * through startBordereauRequest, which shares speRequestLock with the polling task.
 */
package it.htg.holosdrivers.service;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.BordereauActivity;
import it.htg.holosdrivers.handler.GPSHandler;
import it.htg.holosdrivers.manager.AccessoriesManager;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.ConfirmBRDInitManager;
import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.manager.EndAppManager;
import it.htg.holosdrivers.manager.FlagLoadingManager;
import it.htg.holosdrivers.manager.GpsManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.NoteManager;
import it.htg.holosdrivers.manager.OrarioPreCallManager;
import it.htg.holosdrivers.manager.OrarioTaxManager;
import it.htg.holosdrivers.manager.PackagesManager;
import it.htg.holosdrivers.manager.RefuelingManager;
import it.htg.holosdrivers.manager.SetWorkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Msg;
import it.htg.holosdrivers.model.RigaLineaGps;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.request.SettingsRequest;
import it.htg.holosdrivers.request.SpeRequest;
import it.htg.holosdrivers.response.MsgResponse;
import it.htg.holosdrivers.response.SpeResponse;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound service whose work starts in onBind, not in onStartCommand; clients reach it through
 * BordereauBinder.
 */
public class BordereauService extends Service {

	/**
	 * Local-broadcast action names; the broadcasts sent here carry no extras, so receivers fetch
	 * the lists from BordereauManager, and ACTION_NOTIFICATION_CLICKED is set on the activity
	 * intent of the message notification.
	 */
	public static final String ACTION_MESSAGES_AVAILABLE = "ActionMessagesAvailable";
	public static final String ACTION_SPE_AVAILABLE = "ActionSpeAvailable";
	public static final String ACTION_SPETAX_AVAILABLE = "ActionSpeTaxAvailable";
	public static final String ACTION_NOTIFICATION_CLICKED = "ActionNotificationClicked";
	public static final String ACTION_IMAGE_AVAILABLE = "ActionImageAvailable";
	public static final String ACTION_FOTOSCAN_AVAILABLE = "ActionFotoScanAvailable";
	public static final String SPE = "Spe";
	public static final String SPE_LIST = "SpeList";

	private static final String TAG = BordereauService.class.getSimpleName();
	private static final String CHANNEL_ID = "CHANNEL_MESSAGES";
	
	/**
	 * Matches one to ten digits, then optionally a dot with exactly one digit, then an optional
	 * percent sign: "12.5%" and "7" match, "12.55" and ".5" do not.
	 */
	private final Pattern sPattern = Pattern.compile("^[0-9]\\d{0,9}(\\.\\d{1,1})?%?$");
	
	/**
	 * Guards startSpeRequest between the binder caller and the message timer thread; the timer
	 * holds it for a whole polling tick.
	 */
	private final Object speRequestLock = new Object();
	
	/**
	 * Version string from the bind intent, passed unchanged on every SpeRequest.
	 */
	private String VersionP;

	private LocalBroadcastManager localBroadcastManager;
	private Resources res;
	/**
	 * Upper-cased in onBind; the GPS code substitutes "" while it is null.
	 */
	private String operatorCode;
	private BordereauBinder binder = null;
	//	PARAMETRI GENERAZIONE FILE GPS
	public File fileToSend = null;
	/**
	 * Counterpart of fileToSend under the GPSPLM_ name; after each write fileToSend is renamed to
	 * this file.
	 */
	public File fileToSend_N = null;
	private String wFileGPS = null;
	private String wFileGPS_N = null;
	/**
	 * Position counter for creaFileGPSFTP_2: a batch is written and the counter reset each time it
	 * reaches a multiple of five.
	 */
	private int iCtr;
	/**
	 * Incremented alongside iCtr but never reset in this class.
	 */
	private int iCtr_backup;
	/**
	 * GPS rows keyed by Utils.getDataGPS(); insertion order is kept for writing, and a row with an
	 * existing key replaces the earlier one. Created in onBind, so GPS writing relies on the
	 * service having been bound.
	 */
	private LinkedHashMap<String, RigaLineaGps> listaGps = null;
	private Timer samplingTimer = null;
	private Timer samplingTimerGPS = null;
	private Timer samplingTimerLOG = null;
	/**
	 * Starts true, so message polling runs from the first tick until a client turns it off.
	 */
	private boolean startSpeRequest = true;
	private Vibrator vibrator;
	private MediaPlayer mediaPlayer;
	/**
	 * Three states: null until a live fix is seen, "true" once one is, and "false" after the BRD
	 * access point has been saved.
	 */
	private String startGPS = null;
	private GPSHandler gpsHandler = null;
	/**
	 * Last list parsed by doSpeResponse, also handed to BordereauManager.
	 */
	private ArrayList<Spe> speList = null;
	private List<Spe> speListReload = null;
	protected AlertDialog dialog = null;

	/**
	 * Creates the binder and the GPS handler once, before any bind, so both exist for onBind and
	 * onDestroy.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		DLog.v(TAG, "onCreate");
		res = getResources();
		binder = new BordereauBinder();
		gpsHandler = new GPSHandler(this, null);
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed; the intent itself
	 * is not used.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DLog.v(TAG, "onStartCommand");

		// ignora i comandi passati al servizio con invocazioni di startService
		return START_STICKY;
	}

	/**
	 * Cancels the timers before unregistering the GPS handler and releasing the player, so no tick
	 * runs against released resources; stopSamplingGPS is null-safe, so the setting check only
	 * skips a no-op.
	 */
	@Override
	public void onDestroy() {
		DLog.v(TAG, "onDestroy");
		stopSampling();
		//startGPSService
		if (SettingsManager.getInstance(getApplicationContext()).isChkgps()) {
			stopSamplingGPS();
		}
		stopSamplingLOG();
		//Arresto servizio GPS
		if(gpsHandler != null)
			gpsHandler.unregister();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Requires an "OperatorCode" extra: toUpperCase is called on it directly, so a bind intent
	 * without it throws here before any timer starts.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		DLog.v(TAG, "onBind");
		operatorCode = intent.getStringExtra("OperatorCode").toUpperCase();
		VersionP = intent.getStringExtra("VersionP");
		localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

		// The alert sound played on new messages; released and nulled in onDestroy.
		mediaPlayer = MediaPlayer.create(this, R.raw.alert);
		mediaPlayer.setVolume(1, 1);

		listaGps = new LinkedHashMap<String, RigaLineaGps>();

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		startSampling();
		//startGPSService
		if (SettingsManager.getInstance(getApplicationContext()).isChkgps()) {
			startSamplingGPS();
		} else {
			if(SettingsManager.getInstance(getApplicationContext()).isChklog()){
				Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: Servizio GPS NON attivo, configurazione HTG impostata a false");
			}
		}
		startSamplingLog();
		return binder;
	}

	/**
	 * Called by the bound client; because it takes speRequestLock it waits until a polling tick in
	 * progress has finished.
	 */
	public void startBordereauRequest(boolean start) {
		DLog.v(TAG, "startBordereauRequest");
		synchronized (speRequestLock) {
			this.startSpeRequest = start;
		}
	}

	// - - -   F U N Z I O N I   P R I V A T E  - - - - - - - - - - - - - - -
	private void startSampling() {

		DLog.v(TAG, "startSampling");

		// Stays 0 when the setting is not a number, in which case no polling timer is created at
		// all.
		long tmrmsg = 0;
		if (SettingsManager.getInstance(getApplicationContext()).isChklog()){
			Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: entra in startSampling per chiamare doMsgRequest");
		}
		// in millisecondi
		try{
			tmrmsg = Long.parseLong(SettingsManager.getInstance(getApplicationContext()).getTmrmsg());
		} catch (NumberFormatException e) {
			DLog.e(TAG, "startSampling NumberFormatException "+e.getMessage());
		}

		// The setting is a period in milliseconds; the task is scheduled with zero delay, so the
		// first poll happens at once, then every tmrmsg ms on the timer's own thread.
		if(tmrmsg > 0) {

			final TimerTask doSamplingTask = new TimerTask() {
				@Override
				public void run() {
					// doMsgRequest only enqueues the request, so the lock is held briefly; the
					// response is handled later by the Volley callbacks, outside this lock.
					synchronized (speRequestLock) {
						if (startSpeRequest) {
							// ... faccio la richiesta dei messaggi
							if(NetworkManager.getInstance(getApplicationContext()).isOnline()){
								if (SettingsManager.getInstance(getApplicationContext()).isChklog()){
									Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: chiamata doMsgRequest");
								}
								doMsgRequest();
							}else{
								if (SettingsManager.getInstance(getApplicationContext()).isChklog()){
									Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: il palmare è OFFLINE sulla chiamata doMsgRequest");
								}
							}
						}
					}
				}
			};

			samplingTimer = new Timer();
			DLog.v(TAG, "startSampling -"+SettingsManager.getInstance(getApplicationContext()).getTmrmsg());
			samplingTimer.schedule(doSamplingTask, 0, tmrmsg);
		}
	}

	//startGPSService
	private void startSamplingGPS() {
		DLog.v(TAG, "startSamplingGPS");
		// Left at 0 on a non-numeric setting, which disables GPS sampling.
		long tmrgps=0;
		if (SettingsManager.getInstance(getApplicationContext()).isChklog()){
			Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: entra in startSamplingGPS");
		}

		// in millisecondi
		try {
			tmrgps = Long.parseLong(SettingsManager.getInstance(getApplicationContext()).getTmrgps());
		}catch(NumberFormatException e){
			DLog.e(TAG, "startSamplingGPS NumberFormatException "+e.getMessage());
		}
		if (tmrgps > 0) {

			final TimerTask doSamplingTask = new TimerTask() {
				@Override
				public void run() {
					//opzione 2 FTP
					creaFileGPSFTP();
					if (SettingsManager.getInstance(getApplicationContext()).isChklog()){
						Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: fine metodo doGPSRequest per scrittura file GPS");
					}
					// ... solo al BRK-BRD facciamo partire la serie di richieste GPS
					if(startGPS != null) {
						// startGPS becomes "true" in creaFileGPSFTP on the first live location;
						// after one doGPSRequest it becomes "false" and nothing here sets it
						// back, so the BRD access point is saved once per service instance.
						if (startGPS.equals("true")) {
							doGPSRequest(res.getString(R.string.str_accessoBRD));
							// dopo la prima volta passa a false
							startGPS = "false";
						}
					}
				}
			};

			samplingTimerGPS = new Timer();
			DLog.v(TAG, "startSamplingGPS -"+SettingsManager.getInstance(getApplicationContext()).getTmrgps());
			samplingTimerGPS.schedule(doSamplingTask, 0, tmrgps);
		}
	}

	// startLOGService
	private void startSamplingLog() {
		DLog.v(TAG, "startSamplingLog");
		// Reads the same setting as the message timer, so logs are sent at the message polling
		// period.
		long logSec = 0;
		if (SettingsManager.getInstance(getApplicationContext()).isChklog()){
			Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: entra in startSamplingLog");
		}
		// in millisecondi
		try {
			logSec = Long.parseLong(SettingsManager.getInstance(getApplicationContext()).getTmrmsg());
		}	catch(NumberFormatException e){
			DLog.e(TAG, "startSamplingLog NumberFormatException "+e.getMessage());
		}

		if (logSec > 0) {

			final TimerTask doLogTask = new TimerTask() {
				@Override
				public void run() {
					// invio del file di Log
					BordereauManager.getInstance(getApplicationContext()).setLog(true);
					if(NetworkManager.getInstance(getApplicationContext()).isOnline() && SettingsManager.getInstance(getApplicationContext()).isChklog()) {
						NetworkManager.getInstance(getApplicationContext()).sendDati();
					}
				}
			};

			samplingTimerLOG = new Timer();
			DLog.v(TAG, "startSamplingLog -"+SettingsManager.getInstance(getApplicationContext()).getTmrgps());
			samplingTimerLOG.schedule(doLogTask, 0, logSec);
		}
	}

	/**
	 * Cancel then null, so a second call, as from onDestroy after an earlier stop, does nothing.
	 */
	private void stopSampling() {
		DLog.v(TAG, "stopSampling");
		if (samplingTimer != null) {
			samplingTimer.cancel();
			samplingTimer = null;
		}
	}

	//startGPSService
	private void stopSamplingGPS() {
		DLog.v(TAG, "stopSamplingGPS");
		if (samplingTimerGPS != null) {
			samplingTimerGPS.cancel();
			samplingTimerGPS = null;
		}
	}

	private void stopSamplingLOG() {
		DLog.v(TAG, "stopSamplingLOG");
		if (samplingTimerLOG != null) {
			samplingTimerLOG.cancel();
			samplingTimerLOG = null;
		}
	}


	/**
	 * Refreshes the position held by gpsHandler, from the live location or else the passive
	 * provider's last known fix, then posts it as encrypted JSON; when the post fails the live
	 * position is appended to a CSV file instead. Returns early, sending nothing, when location
	 * permission is missing or no last known fix exists.
	 */
	private void creaFileGPSFTP() {
		Location currentLocation = gpsHandler.getCurrentLocation();
		if (currentLocation == null) {
			LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(getApplicationContext().LOCATION_SERVICE);
			// Permission check
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			// A last-known fix feeds the values but leaves startGPS alone, so only a live location
			// arms the one-time BRD access record.
			Location pnt1 = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (pnt1 == null) {
				return;
			}
			gpsHandler.setLatitude(pnt1.getLatitude());
			gpsHandler.setLongitude(pnt1.getLongitude());
			// The speed is always formatted with nine decimals, e.g. 3.5 gives "3.500000000";
			// replacing commas keeps a dot separator in locales that write decimals with a comma.
			gpsHandler.setSpeed(String.valueOf(pnt1.getSpeed()) != null ? String.format("%.9f", pnt1.getSpeed()).replace(",", ".") : "0.0");
			gpsHandler.setAltitude(pnt1.getAltitude());
			gpsHandler.setAccuracy(pnt1.getAccuracy());
		} else {
			//ATTENZIONE SETTARE SEMPRE I VALORI
			gpsHandler.setLatitude(gpsHandler.getCurrentLocation().getLatitude());
			gpsHandler.setLongitude(gpsHandler.getCurrentLocation().getLongitude());
			gpsHandler.setSpeed(String.valueOf(gpsHandler.getCurrentLocation().getSpeed()) != null ? String.format("%.9f", gpsHandler.getCurrentLocation().getSpeed()).replace(",", ".") : "0.0");
			gpsHandler.setAltitude(gpsHandler.getCurrentLocation().getAltitude());
			gpsHandler.setAccuracy(gpsHandler.getCurrentLocation().getAccuracy());
			// Arms the BRD access record; the GPS timer reads this right after this method
			// returns.
			if(startGPS == null){
				startGPS = "true";
			}
		}
		if (gpsHandler != null) {

			if (SettingsManager.getInstance(getApplicationContext()).isChklog()){
				Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: inizio metodo creaFileGPSFTP per scrittura file GPS");
			}

			// A fresh queue per tick; both listeners stop it, so its worker threads end after this
			// single request.
			final RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

			//genero il JSON con lat, lon, speed, ecc..
			final JSONObject objectGenericGps = new JSONObject();
			final JSONObject genericData = new JSONObject();

			// Every value, including the FTP target and credentials, goes through Utils.encrypt;
			// position fields sit in the nested "data" object.
			try {
				String LATEnc = Utils.encrypt(String.valueOf(gpsHandler.getLatitude()));
				String LONGEnc = Utils.encrypt(String.valueOf(gpsHandler.getLongitudine()));
				String NOTEEnc = Utils.encrypt("");
				String SPEEDEnc = Utils.encrypt(gpsHandler.getSpeed());
				String ALTEnc = Utils.encrypt(String.valueOf(gpsHandler.getAltitude()));


				genericData.put("IMEI", Utils.encrypt(Utils.getDeviceId(getApplicationContext())));
				genericData.put("DATA", Utils.encrypt(Utils.getCurrentTimestamp()));
				genericData.put("LATITUDINE", LATEnc);
				genericData.put("LONGITUDINE", LONGEnc);
				genericData.put("SPEED", SPEEDEnc);
				genericData.put("ALTITUDINE", ALTEnc);
				genericData.put("NOTE", NOTEEnc);
				genericData.put("OPERATORE", Utils.encrypt(operatorCode != null ? operatorCode : ""));
				genericData.put("ACCURACY", Utils.encrypt(String.valueOf(gpsHandler.getAccuracy())));

				objectGenericGps.put("serverFtp", Utils.encrypt(SettingsManager.getInstance(getApplicationContext()).getFtpip() + ":" + SettingsManager.getInstance(getApplicationContext()).getFtpport()));
				objectGenericGps.put("ftpWrite", Utils.encrypt(SettingsManager.getInstance(getApplicationContext()).getFtpremotedir()));
				objectGenericGps.put("usr", Utils.encrypt(SettingsManager.getInstance(getApplicationContext()).getFtplogin()));
				objectGenericGps.put("pwd", Utils.encrypt(SettingsManager.getInstance(getApplicationContext()).getFtppwd()));
				// The server-side file name combines the device id with Utils.getDataGPS(), the
				// same value used as the row key.
				objectGenericGps.put("filename", Utils.encrypt("GPSPLM_"  + Utils.getDeviceId(BordereauService.this)+ "_" + Utils.getDataGPS() + ".CSV"));
				objectGenericGps.put("data", genericData);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// just to increment the timeout
			final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.gps-import.example/importGPS2.php", objectGenericGps, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					requestQueue.stop();

					try {
						// A missing "Result" key throws JSONException, caught below; a non-"OK"
						// result is only logged, and no CSV fallback happens for it.
						if (!response.get("Result").equals("OK")) {
							if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
								// solo i dati di posizione, senza le credenziali FTP
								Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauService: risposta api importGPS response.get(Result) KO" + genericData.toString());
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					requestQueue.stop();
					if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
						// Any Volley error, such as a timeout, no network or an HTTP error status,
						// leads to the CSV fallback, which uses the handler's live location only,
						// not the passive fix.
						Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauService: risposta api importGPS, entra in onErrorResponse , assenza di rete, crea il file csv con una riga delle posizioni");
					}
					Location currentLocation1 = gpsHandler.getCurrentLocation();
					if (currentLocation1 != null) {
						// A new GPS_/GPSPLM_ file pair is made only when this instance has no
						// fileToSend yet or the files folder holds no .CSV file at all; otherwise
						// the line is appended to the fileToSend from an earlier call, and
						// listaGps is cleared only when a new pair is made.
						if (fileToSend == null || Utils.getFilesFolder(getApplicationContext(), "files").listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								return name.toUpperCase().endsWith(".CSV");
							}
						}).length == 0) {
							// For example "GPS_123_x.CSV" gives the pair name "GPSPLM_123_x.CSV".
							wFileGPS = "GPS_" + Utils.getDeviceId(getApplicationContext()) + "_" + Utils.getDataGPS() + ".CSV";
							wFileGPS_N = wFileGPS.replace("GPS", "GPSPLM");
							// createFile only builds the path and returns null if a file with that
							// name already exists.
							fileToSend = createFile(wFileGPS, Utils.getFilesFolder(getApplicationContext(), "files").getAbsolutePath());
							fileToSend_N = createFile(wFileGPS_N, Utils.getFilesFolder(getApplicationContext(), "files").getAbsolutePath());
							listaGps.clear();
						}

						RigaLineaGps fileGPS = new RigaLineaGps();
						fileGPS.setIMEI(Utils.getDeviceId(getApplicationContext()));
						fileGPS.setsDATAIst(Utils.getCurrentTimestamp());
						fileGPS.setsLAT(Double.toString(currentLocation1.getLatitude()));
						fileGPS.setsLONG(Double.toString(currentLocation1.getLongitude()));
						fileGPS.setsSPEED(gpsHandler.getSpeed());
						fileGPS.setsALTI(Double.toString(currentLocation1.getAltitude()));
						fileGPS.setsNote("");
						fileGPS.setsOPER(operatorCode != null ? operatorCode : "");
						fileGPS.setsACCUR(Float.toString(currentLocation1.getAccuracy()));
						// Rows with the same getDataGPS() value overwrite each other instead of
						// adding a line.
						listaGps.put(Utils.getDataGPS(), fileGPS);

						try {
							// Appends every row still in listaGps, not just the new one; after the
							// rename below the path is free again, so each failure rewrites the
							// whole list before renaming.
							scriviFile(fileToSend, listaGps);
						} catch (IOException e) {
							DLog.e(TAG, "creaFileGPSFTP IOException " + e.getMessage());
							if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
								Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauService: metodo creaFileGPSFTP scriviFile, IOException");
							}
						}
						// Renaming hands the finished rows over under the GPSPLM_ name; the
						// boolean result is ignored.
						fileToSend.renameTo(fileToSend_N);

					} else {
						if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
							Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauService: metodo creaFileGPSFTP, currentLocation=null");
						}
					}
				}
			});
			// Timeout in milliseconds from settings with zero retries; a non-numeric setting
			// throws NumberFormatException here, out of the timer task.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			requestQueue.add(jsonObjectRequest);
			// Runs right after enqueuing, before the post's outcome is known, so a CSV written by
			// this tick's failure is sent on a later call.
			if (NetworkManager.getInstance(getApplicationContext()).isOnline()) {
				NetworkManager.getInstance(this).sendDati();
			}
		} else {
			if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
				Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - BordereauService: metodo creaFileGPSFTP, gpsHandler=null");
			}
		}
	}


	//startGPSService
	// OPZ. 2: FILE FTP
	private void creaFileGPSFTP_2() {

		if (gpsHandler != null) {

			if (SettingsManager.getInstance(getApplicationContext()).isChklog()){
				Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: inizio metodo doGPSRequest per scrittura file GPS");
			}

			// RECUPERO LA POSIZIONE per il file gps
			Location currentLocation = gpsHandler.getCurrentLocation();

			// file GPS - CREAZIONE
			if (iCtr == 0) {

				wFileGPS = "GPS_" + Utils.getDeviceId(this) + "_" + Utils.getDataGPS() + ".CSV";
				wFileGPS_N = wFileGPS.replace("GPS", "GPSPLM");

				fileToSend = createFile(wFileGPS, Utils.getFilesFolder(this,"files").getAbsolutePath());
				fileToSend_N = createFile(wFileGPS_N, Utils.getFilesFolder(this,"files").getAbsolutePath());

			}

			if(currentLocation != null) {

				if(startGPS == null){
					startGPS = "true";
				}
			} else {
				if (SettingsManager.getInstance(getApplicationContext()).isChklog()){
					Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: metodo doGPSRequest, currentLocation=null");
				}
				return;
			}

			//log
			DLog.i(TAG, "doGPSRequest currentLocation " + currentLocation);

			// uscita file GPS
			RigaLineaGps fileGPS = new RigaLineaGps();
			fileGPS.setIMEI(Utils.getDeviceId(this));
			fileGPS.setsDATAIst(Utils.getCurrentTimestamp());
			fileGPS.setsLAT(Double.toString(currentLocation.getLatitude()));
			fileGPS.setsLONG(Double.toString(currentLocation.getLongitude()));
			// Unlike creaFileGPSFTP, the speed here is the raw float converted with
			// Double.toString, not the nine-decimal form.
			fileGPS.setsSPEED(Double.toString(currentLocation.getSpeed()));
			fileGPS.setsALTI(Double.toString(currentLocation.getAltitude()));
			fileGPS.setsNote("");
			fileGPS.setsOPER(operatorCode != null ? operatorCode : "");
			fileGPS.setsACCUR(Float.toString(currentLocation.getAccuracy()));
			listaGps.put(Utils.getDataGPS(), fileGPS);

			// salvo e spedisco ogni 5 posizioni
			iCtr++;
			iCtr_backup++;
			if (iCtr % 5 == 0) {

				try {
					scriviFile(fileToSend, listaGps);
				} catch (IOException e) {
					DLog.e(TAG, "doGPSRequest IOException "+e.getMessage());
				}

				fileToSend.renameTo(fileToSend_N);

				if(NetworkManager.getInstance(getApplicationContext()).isOnline()) {
					NetworkManager.getInstance(this).sendDati();
				}

				// riparto da capo con un nuovo file
				iCtr = 0;
				listaGps.clear();

			}
		} else {
			if (SettingsManager.getInstance(getApplicationContext()).isChklog()){
				Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: metodo doGPSRequest, gpsHandler=null");
			}
		}
	}

	/**
	 * Asks each persistence manager in turn to write its pending records; the confirm-init,
	 * packages and end-app/refueling writes happen only when their settings are on.
	 */
	public void chiamate_Backup() throws InterruptedException{


		if(SettingsManager.getInstance(getApplicationContext()).getTabbrd()){
			ConfirmBRDInitManager.getInstance(getApplicationContext()).write_confirmBRDINIT();
		}

		GpsManager.getInstance(getApplicationContext()).write_Gps();

		AccessoriesManager.getInstance(getApplicationContext()).write_accessories();

		NoteManager.getInstance(getApplicationContext()).write_notes();

		SetWorkManager.getInstance(getApplicationContext()).write_setwork();

		ConfirmManager.getInstance(getApplicationContext()).write_confirm();


		OrarioTaxManager.getInstance(getApplicationContext()).write_orarioTax();

		OrarioPreCallManager.getInstance(getApplicationContext()).write_orarioPreCall();

		if(SettingsManager.getInstance(getApplicationContext()).getColscan()){
			PackagesManager.getInstance(getApplicationContext()).write_packages();
		}

		if(SettingsManager.getInstance(getApplicationContext()).getStart()) {

			EndAppManager.getInstance(getApplicationContext()).write_EndApp();

			RefuelingManager.getInstance(getApplicationContext()).write_Refueling();

		}
	}

	// - - -   C O N   P A R A M E T R I   D A  T E N E R E  - - - - - - - - - - - - - - -

	private File createFile(String filename, String filepath) {

		if (!filepath.endsWith(System.getProperty("file.separator")))
			filepath += System.getProperty("file.separator");

		filepath += filename;

		File fileToCreate = new File(filepath);

		if (fileToCreate.exists())
			return null;

		return fileToCreate;
	}


	/**
	 * Appends each row's getLineaGPS() text in map order, in the platform default charset, adding
	 * no separator of its own. The stream is closed in finally even when a write fails, and the
	 * same File is returned.
	 */
	public File scriviFile(File fname, Map<String, RigaLineaGps> mapGps) throws IOException {

		RigaLineaGps rigaPWay;
		FileOutputStream fos = new FileOutputStream(fname, true);

		try {
			for (Map.Entry<String, RigaLineaGps> entry : mapGps.entrySet()) {

				rigaPWay = entry.getValue();
				byte[] datoBuffer = (rigaPWay.getLineaGPS()).getBytes();
				fos.write(datoBuffer);

			}

			fos.flush();
		} finally {
			fos.close();
		}

		return fname;
	}

	// - - -   RICHIESTA  GPS    - - - - - - - - - - - - - - -
	private void doGPSRequest(String str) {

		if (SettingsManager.getInstance(getApplicationContext()).isChklog()){
			Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: registrazione gps ACCESSO BRD");
		}

		// RECUPERO LA POSIZIONE
		Location currentLocation = gpsHandler.getCurrentLocation();
		if (currentLocation == null) {
			LocationManager locationManager = (LocationManager) getApplicationContext()
					.getSystemService(getApplicationContext().LOCATION_SERVICE);

			// Permission check
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			Location pnt1 = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (pnt1 == null) {
				return;
			}
			gpsHandler.setLatitude(pnt1.getLatitude());
			gpsHandler.setLongitude(pnt1.getLongitude());
			gpsHandler.setSpeed(String.valueOf(pnt1.getSpeed()) != null ? String.format("%.9f", pnt1.getSpeed()).replace(",", ".") : "0.0");
			gpsHandler.setAltitude(pnt1.getAltitude());

			gpsHandler.setAccuracy(pnt1.getAccuracy());
		} else {
			//ATTENZIONE SETTARE SEMPRE I VALORI
			gpsHandler.setLatitude(gpsHandler.getCurrentLocation().getLatitude());
			gpsHandler.setLongitude(gpsHandler.getCurrentLocation().getLongitude());
			gpsHandler.setSpeed(String.valueOf(gpsHandler.getCurrentLocation().getSpeed()) != null ? String.format("%.9f", gpsHandler.getCurrentLocation().getSpeed()).replace(",", ".") : "0.0");

			gpsHandler.setAltitude(gpsHandler.getCurrentLocation().getAltitude());

			gpsHandler.setAccuracy(gpsHandler.getCurrentLocation().getAccuracy());

		}

		// Replaces a null operator code in the field itself, so later callers see "" too.
		if (operatorCode == null)
			operatorCode = "";

		GpsManager.getInstance(getApplicationContext()).saveGps(Utils.getDeviceId(getApplication()),
				gpsHandler.getLatitude(),
				gpsHandler.getLongitudine(),
				Utils.getCurrentTimestamp(),
				gpsHandler.getSpeed(),
				gpsHandler.getAccuracy(),
				res.getString(R.string.str_START),
				operatorCode,
				gpsHandler.getAltitude(),
				str, "true");
	}

	// - - -  R I C H I E S T A    A P   - - - - - - - - - - - - - - - - - - - -
	private void doMsgRequest() {
		SettingsRequest payazzi = SettingsRequest.buildRequest(this, SettingsManager.getInstance(getApplicationContext()).getWs(), SettingsManager.getInstance(getApplicationContext()).getPeimsg(),
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				doMsgResponse(response);
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				SettingsRequest payazzi = SettingsRequest.buildRequest(getApplicationContext(), SettingsManager.getInstance(getApplicationContext()).getWs2(), SettingsManager.getInstance(getApplicationContext()).getPeimsg(),
						new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						doMsgResponse(response);
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						DLog.e(TAG, "doMsgRequest onErrorResponse error " + error);
						if(SettingsManager.getInstance(getApplicationContext()).isChklog()){
							Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: eccezione doMsgRequest "+getString(R.string.message_reload_no_connect)+", error = "+error);
						}
						Toast.makeText(getApplicationContext(), R.string.message_reload_no_connect, Toast.LENGTH_SHORT).show();
					}
				});
				payazzi.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				// This logs the primary failure after the fallback request has been built.
				DLog.e(TAG, "doMsgRequest onErrorResponse error " + error);

				NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(payazzi, TAG);
			}
		});
		payazzi.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(payazzi, TAG);
	}

	/**
	 * Parses the reply, broadcasts the image refresh on every reply, and notifies only when the
	 * message list is non-empty. The network check here only chooses the log text.
	 */
	private void doMsgResponse(String response) {

		if(SettingsManager.getInstance(getApplicationContext()).isChklog()){
			Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: chiama metodo doMsgResponse");
		}
		MsgResponse resp = new MsgResponse(response);

		final ArrayList<Msg> msgList = resp.getMsgList();


		// CONTROLLO DI PRESENZA RETE
		if(!NetworkManager.getInstance(getApplicationContext()).isOnline()){
			if (SettingsManager.getInstance(getApplicationContext()).isChklog()){
				Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: chiama metodo doMsgResponse PALMARE OFF-LINE, copertura rete = "+NetworkManager.getInstance(getApplicationContext()).isOnline());
			}
		}else{
			if (SettingsManager.getInstance(getApplicationContext()).isChklog()){
				Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: chiama metodo doMsgResponse PALMARE ON-LINE, copertura rete = "+NetworkManager.getInstance(getApplicationContext()).isOnline());
			}
		}


		notifyImageAvailable(); // aggiornamento bandiera per immagine sul messaggio se è presente l'immagine sul server

		if ((msgList == null) || (msgList.isEmpty())) {
			if(SettingsManager.getInstance(getApplicationContext()).isChklog()){
				Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: doMsgResponse msgList=null e msgList.size=0");
			}
		}else{
			DLog.i(TAG, "doMsgRequest msgList size " + msgList.size());

			notifyMessagesAvailable(msgList);

		}

		
		// A reload is fetched only when the server asks for it and nothing is waiting to be
		// transmitted, so local unsent work is not overtaken by a fresh list.
		if (resp.getDoReload() && trasmissioneOK()) {

			if(SettingsManager.getInstance(getApplicationContext()).isChklog()){
				Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp()+" - BordereauService: doMsgResponse resp.getDoReload=true e trasmissioneOK=true, chiama doSpeRequest");
			}
			doSpeRequest();

		}

	}

	// true se non ci sono dati in attesa di trasmissione
	public boolean trasmissioneOK() {
		// Because of &&, the counting stops at the first manager with a non-zero count;
		// FlagLoadingManager must have both no flagged records and no records at all.
		final boolean trasmissioneOK;

		trasmissioneOK = 
				ConfirmBRDInitManager.getInstance(this).getRecordsCount()==0
				&& SetWorkManager.getInstance(this).getRecordsCount()==0
				&& AccessoriesManager.getInstance(this).getRecordsCount()==0
				&& NoteManager.getInstance(this).getRecordsCount()==0
				&& ConfirmManager.getInstance(this).getRecordsCount()==0
				&& FlagLoadingManager.getInstance(this).getListFlagLoadingTrue()==0
				&& FlagLoadingManager.getInstance(this).getRecordsCount()==0
				&& RefuelingManager.getInstance(this).getRecordsCount()==0
				&& PackagesManager.getInstance(this).getRecordsCount()==0
				&& EndAppManager.getInstance(this).getRecordsCount()==0;

		return trasmissioneOK;
	}


	// - -  R I C H I E S T A    S P E - - - - - - - - - - # - - - - - - - - - - - - -
	private void doSpeRequest() {
		SpeRequest payazzi = SpeRequest.buildRequest(this, SettingsManager.getInstance(getApplicationContext()).getWs(), operatorCode, null, null,
				null, VersionP, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				doSpeResponse(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DLog.e(TAG, "doSpeRequest onErrorResponse error " + error);
				SpeRequest payazzi = SpeRequest.buildRequest(getApplicationContext(), SettingsManager.getInstance(getApplicationContext()).getWs2(), operatorCode, null, null,
						null, VersionP, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						doSpeResponse(response);
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						DLog.e(TAG, "doSpeRequest onErrorResponse error " + error);
					}
				});
				payazzi.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(payazzi, TAG);
			}
		});
		payazzi.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(payazzi, TAG);
	}

	/**
	 * Stores and broadcasts whatever the parser returns, even a null or empty list.
	 */
	private void doSpeResponse(String response) {
		SpeResponse resp = new SpeResponse(response);
		speList = resp.getSpeList();

		notifySpeAvailable(speList);
	}

	/**
	 * Plays the alert, vibrates for 4000 ms and posts a notification whose count is the number of
	 * messages; the list is stored in BordereauManager before the broadcast, so receivers find it
	 * there.
	 */
	private void notifyMessagesAvailable(ArrayList<Msg> messagesList) {
		DLog.v(TAG, "notifyMessagesAvailable");

		if (mediaPlayer != null)
			mediaPlayer.start();
		vibrator.vibrate(4000);

		// crea notifica
		Notification.Builder builder = new Notification.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(getString(R.string.app_name))
		.setContentText(getString(R.string.bordereau_notification_message))
		.setTicker(getString(R.string.bordereau_notification_message))
		.setNumber(messagesList.size())
		.setAutoCancel(true)
		.setLights(Color.RED, 500, 300);

		// From Android 8 a notification is shown only on a registered channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			// Re-creating an existing channel with the same id does not create a duplicate, so
			// this is safe to repeat on every notification.
			builder.setChannelId(CHANNEL_ID);
		}

		Intent notificationIntent = new Intent(getApplicationContext(), BordereauActivity.class);
		notificationIntent.setAction(ACTION_NOTIFICATION_CLICKED);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
		// required by Android 12 and later.
		PendingIntent notificationPendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(notificationPendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(1, builder.build());

		Intent messagesIntent = new Intent(BordereauService.ACTION_MESSAGES_AVAILABLE);
		BordereauManager.getInstance(getApplicationContext()).setMessagesList(messagesList);

		localBroadcastManager.sendBroadcast(messagesIntent);
	}

	/**
	 * Same pattern as messages: store the list in BordereauManager, then send the extra-less
	 * broadcast.
	 */
	private void notifySpeAvailable(ArrayList<Spe> speList) {
		DLog.v(TAG, "notifySpeAvailable");
		Intent intent = new Intent(BordereauService.ACTION_SPE_AVAILABLE);
		BordereauManager.getInstance(getApplicationContext()).setSpeList(speList);

		localBroadcastManager.sendBroadcast(intent);
	}


	// notifica nuove immagini disponibili nella cache
	private void notifyImageAvailable() {
		DLog.v(TAG, "notifyImageAvailable");
		Intent intent = new Intent(BordereauService.ACTION_IMAGE_AVAILABLE);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Returned from onBind; getService gives clients the running instance so they can call its
	 * public methods directly.
	 */
	public class BordereauBinder extends Binder {
		public BordereauService getService() {
			DLog.v(TAG, "BordereauBinder getService");
			return BordereauService.this;
		}
	}


}
