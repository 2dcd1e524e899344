/*
 * Polls shipments that need a pre-call alert on a timer and, once a shipment's pre-call time has
 * come, plays an alarm, vibrates, wakes the screen and opens PreCallAlertActivity. Binding
 * prepares the player, vibrator and local broadcaster, then starts the timer; the timer task runs,
 * under a shared lock, a filter on the loading flag, sorts by start time and passes the list to
 * gestionePreCall. gestionePreCall skips duplicate recipients within one pass. It decides each
 * alert either from a stored modified time or from the shipment's own start time compared with
 * now. A bound client uses TaxBinder to reach the service and pause or resume polling, and
 * onDestroy stops the timer and releases the player.
 */
package it.htg.holosdrivers.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.PreCallAlertActivity;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.FlagLoadingManager;
import it.htg.holosdrivers.manager.OrarioPreCallManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;

public class PreCallService extends Service{

    private static final String TAG = "PreCallService";

    /**
     * Extra key under which the Spe is passed to PreCallAlertActivity.
     */
    public static final String SPE = "Spe";
    /**
     * Channel for the foreground notification, created only on Android 8 and later.
     */
    private static final String CHANNEL_ID = "CHANNEL_ID";

    /**
     * Guards startPreCallRequest, the whole body of each timer run, and the release of the player
     * in onDestroy, since the timer thread and the binder client run on different threads.
     */
    private final Object preCallRequestLock = new Object();

    /**
     * Created by startSamplingPreCall; cancelled and reset to null by stopSamplingPreCall.
     */
    private Timer samplingTimerPreCall = null;
    /**
     * Shipments read on the latest timer run; overwritten on every run.
     */
    private List<Spe> spePreCall = null;


    /**
     * Built once in onCreate and returned by every onBind.
     */
    private TaxBinder binderPreCall = null;

    private LocalBroadcastManager broadcaster;

    private Vibrator vibrator;
    private MediaPlayer mpPreCall;

    /**
     * Starts true, so polling begins as soon as the service is bound, until a client calls
     * startPreCallRequest(false).
     */
    private boolean startPreCallRequest = true;
    /**
     * Keys already handled in the current gestionePreCall pass, mapped to a shipment's unique id;
     * cleared at the start of each pass, so duplicates are only detected within one pass.
     */
    private HashMap<String, String> committentiPreCallSuonati = new HashMap<>();
    private Resources res;

    @Override
    public void onCreate() {
        super.onCreate();
        DLog.v(TAG, "onCreate");
        // Cached for the type codes and yes/no strings read on every timer run.
        res = getResources();
        binderPreCall = new TaxBinder();

    }
    @Override
    public IBinder onBind(Intent intent) {
        // Sets up everything notifySpePrecallAvailable uses before the timer starts, because the
        // first timer run is immediate (delay 0).
        broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        mpPreCall = MediaPlayer.create(this, R.raw.alarm);
        mpPreCall.setVolume(1.0f, 1.0f);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        startSamplingPreCall();

        return binderPreCall; //Binder per la comunicazione locale col service per startare/stoppare la richiesta pre-call
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DLog.v(TAG, "onStartCommand");
        // Started with startForegroundService: from Android 8 it must go to the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            // Foreground with notification id 3 on a low-importance channel; below Android 8 the
            // service is not moved to the foreground here.
            startForeground(3, new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).build());
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    /**
     * Decides, for each shipment in start-time order, whether to ring: it builds a recipient key,
     * skips keys already seen this pass, then compares now with either the stored modified time
     * (when a pre-call record exists) or the shipment's own start time.
     */
    private void gestionePreCall(List<Spe> spePRECALL)
    {
        // Shipment types in the first group take recipient fields from the destinatario getters,
        // those in the second from address, place and company name.
        String[] arrayString1 = {res.getString(R.string.str_type_SL), res.getString(R.string.str_type_SR), res.getString(R.string.str_type_IT)};
        String[] arrayString2 = {res.getString(R.string.str_type_RT), res.getString(R.string.str_type_PR)};

        // Read in parallel with spePRECALL: the sender reference and unique id used below come
        // from speList at the same index i.
        List<Spe> speList = BordereauManager.getInstance(getApplicationContext()).getSpeListPreCall(spePRECALL);

        committentiPreCallSuonati.clear();

        for(int i=0; i < spePRECALL.size(); i++) {
            String destinatario_indirizzo = "";
            String destinatario_ragione_sociale = "";
            String destinatario_ragione_sociale_3 = "";
            String destinatario_localita = "";
            String destinatario_commitment = spePRECALL.get(i).getSenderReference();

            String destinatario_indirizzo_1 = "";

            // A type in neither group leaves every field empty, so its key is just the sender
            // reference followed by four dashes, and all such shipments with the same sender
            // reference collide.
            if (Arrays.stream(arrayString1).anyMatch(spePRECALL.get(i).getSpe_type_originale()::equals)){
                destinatario_indirizzo = spePRECALL.get(i).getDestinatario_indirizzo();
                // The address with its first word removed is what goes into the key; the full
                // address is only logged.
                destinatario_indirizzo_1 = BordereauManager.getInstance(getApplicationContext()).rimuoviPrimaParola(spePRECALL.get(i).getDestinatario_indirizzo());
                destinatario_localita = spePRECALL.get(i).getDestinatario_localita();
                destinatario_ragione_sociale = spePRECALL.get(i).getDestinatario_ragione_sociale();

                // First three characters only when the name has at least three; otherwise the
                // prefix stays empty.
                if (destinatario_ragione_sociale.length() >= 3)
                    destinatario_ragione_sociale_3 = destinatario_ragione_sociale.substring(0, 3);
            }

            if(Arrays.stream(arrayString2).anyMatch(spePRECALL.get(i).getSpe_type_originale()::equals)) {
                destinatario_indirizzo = spePRECALL.get(i).getAddress();
                destinatario_indirizzo_1 = BordereauManager.getInstance(getApplicationContext()).rimuoviPrimaParola(spePRECALL.get(i).getAddress());
                destinatario_localita = spePRECALL.get(i).getPlace();

                destinatario_ragione_sociale = spePRECALL.get(i).getCompanyName();
                if(destinatario_ragione_sociale.length() >= 3)
                    destinatario_ragione_sociale_3 = destinatario_ragione_sociale.substring(0, 3);
            }

            // Example key: reference "C1", place "Roma", name "ACME", trimmed address A gives
            // "C1-Roma-ACME-A-ACM"; a later shipment with the same key is logged and gets no
            // alert. The key is stored before any timing check, so a duplicate is skipped even
            // when the first shipment did not ring.
            if(committentiPreCallSuonati.containsKey(destinatario_commitment + "-"
                    + destinatario_localita + "-"
                    + destinatario_ragione_sociale + "-"
                    + destinatario_indirizzo_1 + "-"
                    + (destinatario_ragione_sociale.length() >= 3 ? destinatario_ragione_sociale_3 : "")) == true){

                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - PRE-CALL PreCallService: " + "spedizione " + spePRECALL.get(i).getSpeditionNumber() + " con lo stesso committente " + speList.get(i).getSenderReference() + ", ALERT NON SUONA");

                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - PRE-CALL PreCallService: " + "spedizione " + spePRECALL.get(i).getSpeditionNumber() + " con lo stesso committente " + destinatario_commitment +
                            ", localita " + destinatario_localita + ", indirizzo completo " + destinatario_indirizzo + ", indirizzo " + destinatario_indirizzo_1  + ", ragione sociale completa " + destinatario_ragione_sociale + ", primi tre caratteri ragione sociale " + destinatario_ragione_sociale_3 +
                            ", ALERT NON SUONA");

            }else{

                committentiPreCallSuonati.put(destinatario_commitment + "-"
                        + destinatario_localita + "-"
                        + destinatario_ragione_sociale + "-"
                        + destinatario_indirizzo_1 + "-"
                        + (destinatario_ragione_sociale.length() >= 3 ? destinatario_ragione_sociale_3 : ""), speList.get(i).getSpe_unique());

                // A non-zero id means a stored pre-call time record exists for the shipment; zero
                // selects the branch that uses the shipment's own start time.
                long id = OrarioPreCallManager.getInstance(getApplication()).findOrarioPreCallSpeID(spePRECALL.get(i).getSpeditionId());

                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                    Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - PRE-CALL PreCallService: " + "gestione pre-call " + spePRECALL.get(i).getSpeditionNumber() +
                            ", id=" + id + ", speListCommitmentAlertati = " + speList.get(i).getSenderReference());

                try {
                    DLog.i(TAG, "PRE- CALL SERVICE SPEDIZIONE = " + spePRECALL.get(i).getSpeditionNumber());

                    if (id != 0) {
                        String orarioPreCallAbilitato = OrarioPreCallManager.getInstance(getApplication()).findOrarioPreCallAbilitato(spePRECALL.get(i).getSpeditionId());

                        if (!StringUtils.isBlank(orarioPreCallAbilitato)) {
                            // Only an explicit "false" (any case) disables the alert; blank or any
                            // other value goes on to the time check.
                            if (orarioPreCallAbilitato.equalsIgnoreCase("false")) continue;
                        }

                        // Modified time against which the current time is compared and which the
                        // alert screen receives.
                        String orarioPreCallMod = OrarioPreCallManager.getInstance(getApplication()).getOrarioPreCallMod(spePRECALL.get(i).getSpeditionId());

                        //LOG SUONERIA
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - PRE-CALL PreCallService: " + "oraNow = " + Utils.getCurrentTime() + ", orarioModL64 = " + orarioPreCallMod +
                                    ", spedizione = " + spePRECALL.get(i).getSpeditionNumber() + ", id=" + id + " suona se " + Utils.getCurrentTime() + " >= " + orarioPreCallMod);

                        //Alert non suona se e' prima dell'orario precall, suona se e' uguale o dopo
                        if (Utils.getCurrentTime().compareTo(orarioPreCallMod) >= 0) {

                            //LOG CHIAMATA notifySpeTaxAvailable
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - PRE-CALL PreCallService: " + "inserito committente " + speList.get(i).getSenderReference() +
                                        ", entra nel metodo notifySpeTaxAvailable " + spePRECALL.get(i).getSpeditionNumber() + ", id=" + id);

                            // Also stores the bare sender reference, a key of a different shape
                            // from the composite keys checked above.
                            committentiPreCallSuonati.put(speList.get(i).getSenderReference(), speList.get(i).getSpe_unique());

                            notifySpePrecallAvailable(spePRECALL.get(i), orarioPreCallMod);
                        } else {
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - PRE-CALL PreCallService: " + "allarme non suona per la spedizione " + spePRECALL.get(i).getSpeditionNumber() +
                                        ", id=" + id + ", ora dalle = " + spePRECALL.get(i).getSpe_dalle_pre_call() + ", ora alle originale = " + spePRECALL.get(i).getSpe_alle_pre_call() +
                                        ", ora alle modificato = " + spePRECALL.get(i).getSpe_alle_modificato_pre_call() + ", ora corrente = " + Utils.getCurrentTime() + ", orarioModL64 = " + orarioPreCallMod);
                        }
                    } else {

                        // Builds today's date with the shipment's start time, e.g. now 10:20 and
                        // start "10:00" gives minutesDiff 20 and the alert rings, while start
                        // "10:45" gives -25 and it does not.
                        org.joda.time.DateTime dateNow = new org.joda.time.DateTime(new Date().getTime());

                        org.joda.time.format.DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");

                        org.joda.time.DateTime dateDalle = formatter.parseDateTime(String.format("%s/%s/%s %s", dateNow.dayOfMonth().get(), dateNow.monthOfYear().get(), dateNow.year().get(), spePRECALL.get(i).getSpe_dalle_pre_call()));

                        // Joda counts whole minutes, truncating, so at 09:59:30 a start of "10:00"
                        // gives 0 and already rings.
                        long minutesDiff = Minutes.minutesBetween(dateDalle, dateNow).getMinutes();

                        //LOG SUONERIA
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - PRE-CALL PreCallService: " + "minutesDiff = " + minutesDiff
                                    + ", spedizione = " + spePRECALL.get(i).getSpeditionNumber() + ", id=" + id + " suona se " + minutesDiff + " >= 0");

                        //Alert non suona se e' prima dell'orario precall, suona se e' uguale o dopo
                        if (minutesDiff >= 0) {

                            //LOG CHIAMATA notifySpeTaxAvailable
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - PRE-CALL PreCallService: " + "inserito committente " + speList.get(i).getSenderReference() +
                                        ", entra nel metodo notifySpeTaxAvailable " + spePRECALL.get(i).getSpeditionNumber() + ", id=" + id);

                            committentiPreCallSuonati.put(speList.get(i).getSenderReference(), speList.get(i).getSpe_unique());

                            // This branch hands the alert screen the shipment's original end time
                            // rather than a modified one.
                            notifySpePrecallAvailable(spePRECALL.get(i), spePRECALL.get(i).getSpe_alle_pre_call());
                        } else {
                            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - PRE-CALL PreCallService: " + "allarme non suona, spedizione " + spePRECALL.get(i).getSpeditionNumber() +
                                        ", id=" + id + ", ora dalle = " + spePRECALL.get(i).getSpe_dalle_pre_call() + ", ora alle originale = " + spePRECALL.get(i).getSpe_alle_pre_call() +
                                        ", ora alle modificato = " + spePRECALL.get(i).getSpe_alle_modificato_pre_call() + ", minutesDiff = " + minutesDiff);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as an unparsable start time, is logged and the loop moves
                    // on; the shipment's key stays recorded, so duplicates of it are still skipped
                    // this pass.
                    DLog.v(TAG, "Exception " + e.getMessage());
                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - PRE-CALL PreCallService: " + "eccezione gestione pre-call THG "
                                + spePRECALL.get(i).getSpeditionNumber() + ", id=" + id + " exception =" + e.getMessage());
                }
            }
        }

    }

    /**
     * Plays the alarm, vibrates for 4 seconds, wakes the screen if it is off, then opens the alert
     * screen with the shipment and the time string.
     */
    private void notifySpePrecallAvailable(Spe spePreCall, String orariosrv) {

        DLog.v(TAG, "notifySpePrecallAvailable");

        // Uses the player created in onBind, so the service must have been bound first.
        mpPreCall.start();

        vibrator.vibrate(4000);

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);

        boolean isScreenOn = powerManager.isScreenOn();

        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - PRE-CALL PreCallService: " + "isScreenOn = " + isScreenOn);

        // The bright screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on; both locks are
        // taken with a 10-second timeout, after which they are released.
        if(!isScreenOn) {

            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MyLock");
            wl.acquire(10000);
            PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            wl_cpu.acquire(10000);
        }

        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - PRE-CALL PreCallService: " + "SUONA ALERT ed entra in PreCallAlertActivity, spedizione = " + spePreCall.getSpeditionNumber() + ", orariosrv = " + orariosrv);

        Intent intent = new Intent(this, PreCallAlertActivity.class);

        intent.putExtra(SPE, spePreCall);

        intent.putExtra("orariosrv", orariosrv);

        // NEW_TASK is required to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        // The same intent is also sent as a local broadcast, so receivers registered in the app
        // are told of the alert.
        broadcaster.sendBroadcast(intent);

    }

    /**
     * Schedules the polling task at the period read from settings.
     */
    private void startSamplingPreCall() {

        DLog.v(TAG, "startSamplingPreCall");

        long millis = 0;

        try{
            // A setting that is not a number leaves millis at 0, and with zero or negative values
            // no timer is scheduled.
            millis = Long.parseLong(SettingsManager.getInstance(getApplicationContext()).getTmrprecall());
        }catch(NumberFormatException e){
            DLog.e(TAG, "startSamplingPreCall NumberFormatException " + e.getMessage());
        }

        if (millis > 0) {
            TimerTask samplingTask = new TimerTask() {
                @Override
                public void run() {
                    // Holding the lock for the whole run keeps a pause request or onDestroy from
                    // interleaving with a pass in progress.
                    synchronized (preCallRequestLock) {

                        if(startPreCallRequest) {
                            if(SettingsManager.getInstance(getApplicationContext()).isAbilitaprecall()) {

                                spePreCall = BordereauManager.getInstance(getApplicationContext()).getSingleSpeditionNumberList(BordereauManager.getInstance(getApplicationContext()).getPreCallList());

                                List<Spe> preCallList = new ArrayList<Spe>();

                                for (int i = 0; i < spePreCall.size(); i++) {
                                    // Keeps a shipment when its load flag is "si" and at least one
                                    // loading-flag record exists for it, or when the flag is "no";
                                    // any other value drops it.
                                    if( (spePreCall.get(i).getSpe_request_flag_carico().equalsIgnoreCase(res.getString(R.string.str_si)) && FlagLoadingManager.getInstance(getApplicationContext()).findSpeFlagLoading(spePreCall.get(i).getSpe_unique(), res.getString(R.string.str_si)) > 0)
                                            || spePreCall.get(i).getSpe_request_flag_carico().equalsIgnoreCase(res.getString(R.string.str_no)))
                                    {
                                        preCallList.add(spePreCall.get(i));

                                    }
                                }
                                //order list by dalle orario
                                preCallList.sort(Comparator.comparing(Spe::getSpe_dalle_pre_call));

                                if(preCallList.size() > 0) {

                                    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                                        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - PRE-CALL PreCallService: " + "spedizioni pre-call da gestire = " + preCallList.size() + " - " + Utils.getCurrentTimestamp());

                                    gestionePreCall(preCallList);
                                }
                            }
                        }
                    }
                }

            };

            samplingTimerPreCall = new Timer();

            DLog.v(TAG, "startSamplingPreCall -" + SettingsManager.getInstance(getApplicationContext()).getTmrtax());

            // No initial delay, then repeats every millis; a Timer uses one thread, so runs never
            // overlap.
            samplingTimerPreCall.schedule(samplingTask, 0, millis);

        }
    }

    /**
     * Cancels and drops the timer; with no timer the call does nothing.
     */
    private void stopSamplingPreCall() {

        // arresta il campionamento pre-call
        DLog.v(TAG, "stopSamplingTAX");
        if (samplingTimerPreCall != null) {
            samplingTimerPreCall.cancel();
            samplingTimerPreCall = null;
        }
    }

    /**
     * Called by a bound client; false pauses processing while the timer keeps firing.
     */
    public void startPreCallRequest(boolean start) {
        synchronized (preCallRequestLock) {
            startPreCallRequest = start;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        DLog.v(TAG, "onDestroy");
        // The timer is stopped first; taking the lock then waits for a run in progress to finish
        // before the player is released.
        stopSamplingPreCall();
        synchronized (preCallRequestLock) {
            if (mpPreCall != null) {
                mpPreCall.release();
                mpPreCall = null;
            }
        }
    }

    /**
     * Hands back the service instance itself, so it works only for clients in the same process.
     */
    public class TaxBinder extends Binder {
        public PreCallService getService()
        {
            DLog.v(TAG, "TaxBinder getService");
            return PreCallService.this;
        }
    }
}
