/*
 * A bound Android service that, on a fixed timer, selects shipments with a mandatory delivery time
 * ("tassativa") from the local store and raises an alarm for each one whose time window has been
 * reached. onBind loads the alarm sound and vibrator and starts the timer. Each tick reads the
 * list through BordereauManager, filters it by the load-flag rule, sorts it and hands it to
 * gestioneTax. gestioneTax collapses shipments that share a sender and destination into one alarm
 * per tick, then picks the time rule that applies: a stored OrarioTax row, or the original
 * deadline minus 30 minutes. The tick and startTaxRequest share one lock, so a bound client can
 * pause checking between ticks.
 */
package it.htg.holosdrivers.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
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
import it.htg.holosdrivers.activity.MandatoryAlertActivity;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.FlagLoadingManager;
import it.htg.holosdrivers.manager.OrarioTaxManager;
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
import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Clients get this instance through TaxBinder and can then call startTaxRequest to pause or resume
 * the periodic check.
 */
public class TaxService extends Service{

    /**
     * Created in onBind and released in onDestroy; notifySpeTaxAvailable calls start on it, so a
     * tick needs a bind to have happened first.
     */
    private MediaPlayer mediaPlayerTax;
    private static final String TAG = "TaxService";
    public final static String SPE = "Spe";
    private static final String CHANNEL_ID = "CHANNEL_ID";
	private Timer samplingTimerTax = null;
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the list from the latest tick after same-number shipments are removed, before the
	 * load-flag filter; it is overwritten on every tick.
	 */
	private List<Spe> speTax = null;
	private Resources res;
    /**
     * Guards startTaxRequest and the whole tick, so a pause request waits for a running tick to
     * finish, and onDestroy cannot release the player while an alarm is being raised.
     */
    private final Object taxRequestLock = new Object();
	private TaxBinder binderTax = null;
    /**
     * Starts true, so the first tick after binding already processes shipments until a client sets
     * it to false.
     */
    private boolean startTaxRequest = true;
    private Vibrator vibrator;
    /**
     * Maps a sender/destination key to the spe_unique of the first shipment seen with that key;
     * cleared at the start of each gestioneTax call, so duplicates are only suppressed within one
     * tick.
     */
    private HashMap<String, String> committentiSuonati = new HashMap<>();


    @Override
    public void onCreate() {
        super.onCreate();
        DLog.v(TAG, "onCreate");
        res = getResources();
        binderTax = new TaxBinder();
    }

    /**
     * Each bind builds a new player and calls startSamplingTax, which creates and schedules a new
     * Timer if the interval is valid.
     */
    public IBinder onBind(Intent intent) {
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mediaPlayerTax = MediaPlayer.create(this, R.raw.alarm2);
        mediaPlayerTax.setVolume(1.0f,1.0f);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        startSamplingTax();
        return binderTax;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed for memory.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        DLog.v(TAG, "onStartCommand");
        // Started with startForegroundService: from Android 8 it must go to the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            // Creating a channel that already exists with the same id does not make a second
            // channel, so repeated start commands are harmless; 2 is the notification id of the
            // foreground notification.
            startForeground(2, new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).build());
        }
        return START_STICKY;
    }

    /**
     * Receives shipments already sorted by modified deadline and raises at most one alarm per
     * sender/destination key, so the earliest deadline in a group is the one that gets checked. A
     * shipment is checked only when its key is new in this call. After that, a stored OrarioTax
     * record decides the rule; without one, the rule is 30 minutes before the original deadline.
     * Errors from either rule are caught and logged for that shipment only, and the loop goes on.
     */
    private void gestioneTax(List<Spe> speTAX) {

        String strSL = res.getString(R.string.str_type_SL);
        String strSR = res.getString(R.string.str_type_SR);
        String strIT = res.getString(R.string.str_type_IT);
        // These types take the destination from the destinatario_* fields, while RT and PR below
        // use address, place and companyName; a type in neither list leaves every destination
        // field empty.
        String[] listaTipoSpeditionalteAltratipi = {strSL, strSR, strIT};
        String strRT = res.getString(R.string.str_type_RT);
        String strPR = res.getString(R.string.str_type_PR);
        String[] listaTipoSpeditionalteNONalteAltratipi = {strRT, strPR};
        String destinatario_indirizzo = "";
        String destinatario_indirizzo_modificato = "";
        String destinatario_localita = "";
        String destinatario_ragione_sociale = "";
        String primi_tre_caratteri_ragione_sociale = "";
        String chiave_committente_tipo_indirizzo_localita_ragionesociale_tax = "";

        // The result is read with the same index i as speTAX, so it must have one entry per input
        // shipment in the same order.
        List<Spe> speListCommitmentAlertati = BordereauManager.getInstance(getApplicationContext()).getSpeListTax(speTAX);

        committentiSuonati.clear();

        for (int i = 0; i < speTAX.size(); i++) {

            // Reset on each pass so values from the previous shipment never leak into this key
            // when the type matches neither list.
            primi_tre_caratteri_ragione_sociale = "";
            destinatario_indirizzo = "";
            destinatario_indirizzo_modificato = "";
            destinatario_localita = "";
            destinatario_ragione_sociale = "";


            // Recuper valori per spedizioni type IT, SL, SR
            if (Arrays.stream(listaTipoSpeditionalteAltratipi).anyMatch(speTAX.get(i).getSpe_type_originale()::equals)) {
                destinatario_indirizzo = speTAX.get(i).getDestinatario_indirizzo();
                destinatario_indirizzo_modificato = BordereauManager.getInstance(getApplicationContext()).rimuoviPrimaParola(speTAX.get(i).getDestinatario_indirizzo());
                destinatario_localita = speTAX.get(i).getDestinatario_localita();
                destinatario_ragione_sociale = speTAX.get(i).getDestinatario_ragione_sociale();
                if (destinatario_ragione_sociale.length() >= 3) {
                    primi_tre_caratteri_ragione_sociale = destinatario_ragione_sociale.substring(0, 3);
                }
            }

            // Recuper valori per spedizioni type RT e PR
            if (Arrays.stream(listaTipoSpeditionalteNONalteAltratipi).anyMatch(speTAX.get(i).getSpe_type_originale()::equals)) {
                destinatario_indirizzo = speTAX.get(i).getAddress();
                destinatario_indirizzo_modificato = BordereauManager.getInstance(getApplicationContext()).rimuoviPrimaParola(speTAX.get(i).getAddress());
                destinatario_localita = speTAX.get(i).getPlace();
                destinatario_ragione_sociale = speTAX.get(i).getCompanyName();
                if (destinatario_ragione_sociale.length() >= 3) {
                    primi_tre_caratteri_ragione_sociale = destinatario_ragione_sociale.substring(0, 3);
                }

            }

            // Example: sender "C01", place "Roma", company "Alfa Spa" and the value returned by
            // rimuoviPrimaParola give "C01-Roma-Alfa Spa-<that value>-Alf". For a type in neither
            // list the key is just the sender followed by "----", so all such shipments of one
            // sender share one alarm.
            chiave_committente_tipo_indirizzo_localita_ragionesociale_tax = speTAX.get(i).getSenderReference() +
                    "-" + destinatario_localita +
                    "-" + destinatario_ragione_sociale +
                    "-" + destinatario_indirizzo_modificato +
                    "-";

            // With fewer than 3 characters the prefix is still empty, so the key simply ends with
            // the dash.
            if (destinatario_ragione_sociale.length() >= 3) {
                chiave_committente_tipo_indirizzo_localita_ragionesociale_tax += primi_tre_caratteri_ragione_sociale;
            }

            // Any key that already appears earlier in this tick is only logged and never alarms.
            if (committentiSuonati.containsKey(chiave_committente_tipo_indirizzo_localita_ragionesociale_tax)) {

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    String logtax =  "TaxService TASSATIVA: spedizione " + speTAX.get(i).getSpeditionNumber() +
                            " con lo stesso committente " + speTAX.get(i).getSenderReference() +
                            ", localita " + destinatario_localita +
                            ", indirizzo completo " + destinatario_indirizzo +
                            ", indirizzo " + destinatario_indirizzo_modificato +
                            ", ragione sociale completa " + destinatario_ragione_sociale +
                            ", primi tre caratteri ragione sociale " + primi_tre_caratteri_ragione_sociale +
                            ", ALERT NON SUONA";
                    logtax = Utils.getCurrentTimestamp() + " - " + logtax;
                    Utils.appendLog(getApplicationContext(), logtax);
                }

            } else {

                // The key is recorded before any time check, so a later shipment with the same key
                // stays silent in this tick even when this one is not due yet.
                committentiSuonati.put(chiave_committente_tipo_indirizzo_localita_ragionesociale_tax, speListCommitmentAlertati.get(i).getSpe_unique());

                // A return of 0 means there is no stored OrarioTax record for the shipment, which
                // selects the 30-minute rule in the else branch.
                long id = OrarioTaxManager.getInstance(getApplication()).findOrarioTaxSpeID(speTAX.get(i).getSpeditionId());

                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                    String logtax =  "TaxService TASSATIVA: gestione tax " + speTAX.get(i).getSpeditionNumber() +
                            ", id=" + id + ", " +
                            "speListCommitmentAlertati = " +
                            speListCommitmentAlertati.get(i).getSenderReference();
                    logtax = Utils.getCurrentTimestamp() + " - " + logtax;
                    Utils.appendLog(getApplicationContext(), logtax);
                }

                if (id != 0) {

                    try {

                        // Only a stored value equal to "false", ignoring case, turns off the
                        // alarm; blank, null or any other text lets the time check go ahead.
                        String abilAlarmTax = OrarioTaxManager.getInstance(getApplication()).findOrarioTaxAbilitato(speTAX.get(i).getSpeditionId());
                        boolean existsAbilAlarmTax = false;

                        if (!StringUtils.isBlank(abilAlarmTax)) {
                            if (abilAlarmTax.equalsIgnoreCase("false")) {
                                existsAbilAlarmTax = true;
                            }
                        }
                        if (existsAbilAlarmTax) {
                            // non entra in questo caso
                        } else {

                            String orarioModL64 = OrarioTaxManager.getInstance(getApplication()).getOrarioTaxMod(speTAX.get(i).getSpeditionId());

                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                String logtax = "TaxService TASSATIVA: oraNow = " + Utils.getCurrentTime() + ", " +
                                        "orarioModL64 = " + orarioModL64 +
                                        ", spedizione = " + speTAX.get(i).getSpeditionNumber() +
                                        ", id=" + id +
                                        " suona se " + Utils.getCurrentTime() + " >= " + orarioModL64;
                                logtax = Utils.getCurrentTimestamp() + " - " + logtax;
                                Utils.appendLog(getApplicationContext(), logtax);
                            }

                            // Times are compared as strings, so the order is lexicographic; this
                            // matches clock order only when both share one zero-padded format,
                            // e.g. "09:05" before "10:00", and equality already triggers the
                            // alarm.
                            if ((Utils.getCurrentTime().compareTo(orarioModL64) >= 0)) {

                                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                    String logtax = "TaxService TASSATIVA: inserito committente " + speListCommitmentAlertati.get(i).getSenderReference() +
                                            ", entra nel metodo notifySpeTaxAvailable " + speTAX.get(i).getSpeditionNumber() +
                                            ", id=" + id;
                                    logtax = Utils.getCurrentTimestamp() + " - " + logtax;
                                    Utils.appendLog(getApplicationContext(), logtax);
                                }

                                committentiSuonati.put(chiave_committente_tipo_indirizzo_localita_ragionesociale_tax, speListCommitmentAlertati.get(i).getSpe_unique());
                                // The stored modified time is passed on as orariosrv and shown
                                // with the alert.
                                notifySpeTaxAvailable(speTAX.get(i), orarioModL64);

                            } else {
                                if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                    String logtax = "TaxService TASSATIVA: allarme non suona per la spedizione " + speTAX.get(i).getSpeditionNumber() +
                                            ", id=" + id +
                                            ", ora dalle = " + speTAX.get(i).getTassativa_DALLE() +
                                            ", ora alle originale = " + speTAX.get(i).getTassativa_alle_originale() +
                                            ", ora alle modificato = " + speTAX.get(i).getTassativa_alle_modificato() +
                                            ", ora corrente = " + Utils.getCurrentTime() + ", orarioModL64 = " + orarioModL64;

                                    logtax = Utils.getCurrentTimestamp() + " - " + logtax;
                                    Utils.appendLog(getApplicationContext(), logtax);
                                }
                            }
                        }

                    } catch (Exception e) {

                        DLog.v(TAG, "Exception " + e.getMessage());
                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            String logtax = "TaxService TASSATIVA: eccezione gestione tax " + speTAX.get(i).getSpeditionNumber() +
                                    ", id=" + id + " exception =" + e.getMessage();
                            logtax = Utils.getCurrentTimestamp() + " - " + logtax;
                            Utils.appendLog(getApplicationContext(), logtax);
                        }
                    }
                } else {

                    try {

                        // The alarm time is today's date combined with the original deadline
                        // string, so a deadline text that does not fit "HH:mm" makes the parse
                        // throw, and the catch below handles it.
                        DateTime currentDateTime = new DateTime(new Date().getTime());
                        DateTimeFormatter dtf = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
                        DateTime alarmDateTime = dtf.parseDateTime(String.format("%s/%s/%s %s", currentDateTime.dayOfMonth().get(),
                                currentDateTime.monthOfYear().get(),
                                currentDateTime.year().get(),
                                speTAX.get(i).getTassativa_alle_originale()));
                        // Minutes from now to the deadline, negative once it has passed.
                        Minutes minutesDif = Minutes.minutesBetween(currentDateTime, alarmDateTime);
                        long minutesDiff = minutesDif.getMinutes();

                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            String logtax = "TaxService TASSATIVA: minutesDiff = " + minutesDiff +
                                    ", spedizione = " + speTAX.get(i).getSpeditionNumber() + ", id=" + id +
                                    "- currentDateTime:" + currentDateTime +
                                    ", alarmDateTime: " + alarmDateTime +
                                    "- suona se " + minutesDiff + " <= 30 ";
                            logtax = Utils.getCurrentTimestamp() + " - " + logtax;
                            Utils.appendLog(getApplicationContext(), logtax);
                        }

                        // Example: at 14:10 with a deadline of "14:30" the difference is 20, so
                        // the alarm goes off; at 13:50 it is 40 and stays silent until a later
                        // tick. A deadline already past gives a negative value and also goes off,
                        // on every tick in which it is still in the list.
                        if (minutesDiff <= 30) {

                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                String logtax = "TaxService TASSATIVA: oraNow = " + Utils.getCurrentTime() +
                                        ", inserito committente " + speListCommitmentAlertati.get(i).getSenderReference() +
                                        ", entra nel metodo notifySpeTaxAvailable " + speTAX.get(i).getSpeditionNumber() +
                                        ", id=" + id;
                                logtax = Utils.getCurrentTimestamp() + " - " + logtax;
                                Utils.appendLog(getApplicationContext(), logtax);
                            }

                            committentiSuonati.put(chiave_committente_tipo_indirizzo_localita_ragionesociale_tax, speListCommitmentAlertati.get(i).getSpe_unique());
                            // Unlike the stored-record path, the original deadline is sent as
                            // orariosrv here.
                            notifySpeTaxAvailable(speTAX.get(i), speTAX.get(i).getTassativa_alle_originale());

                        } else {

                            if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                String logtax = "TaxService TASSATIVA: allarme non suona, spedizione " + speTAX.get(i).getSpeditionNumber() +
                                        ", id=" + id + ", ora dalle = " + speTAX.get(i).getTassativa_DALLE() +
                                        ", ora alle originale = " + speTAX.get(i).getTassativa_alle_originale() +
                                        ", ora alle modificato = " + speTAX.get(i).getTassativa_alle_modificato() +
                                        ", currentDateTime:" + currentDateTime +
                                        ", alarmDateTime: " + alarmDateTime +
                                        ", minutesDiff = " + minutesDiff;

                                logtax = Utils.getCurrentTimestamp() + " - " + logtax;
                                Utils.appendLog(getApplicationContext(), logtax);
                            }
                        }

                    } catch (Exception e) {

                        DLog.v(TAG, "Exception " + e.getMessage());

                        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                            String logtax = "TaxService TASSATIVA: eccezione gestione tax " + speTAX.get(i).getSpeditionNumber() +
                                    ", id=" + id + " exception =" + e.getMessage();
                            logtax = Utils.getCurrentTimestamp() + " - " + logtax;
                            Utils.appendLog(getApplicationContext(), logtax);
                        }
                    }

                }
            } // end else
        } // end for
    } // end gestioneTax

    /**
     * Plays the sound, vibrates for 4 seconds, wakes the screen if it is off, then opens
     * MandatoryAlertActivity with the shipment and the time string as extras. It runs on the timer
     * thread while the tick holds taxRequestLock.
     */
    private void notifySpeTaxAvailable(final Spe speTassativa, String orariosrv) {

        mediaPlayerTax.start();
        vibrator.vibrate(4000);

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // isScreenOn reports whether the screen is currently on; it is the same check the log line
        // records.
        boolean isScreenOn = pm.isScreenOn();

        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            String logtax ="TaxService TASSATIVA: isScreenOn = "+isScreenOn;
            logtax = Utils.getCurrentTimestamp() + " - " + logtax;
            Utils.appendLog(getApplicationContext(), logtax);
        }

        if (!isScreenOn){
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
            // Both locks have a 10-second timeout, so they release themselves without an explicit
            // release call; ON_AFTER_RELEASE keeps the screen on a little longer after that.
            wl.acquire(10000);
            PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyCpuLock");
            wl_cpu.acquire(10000);
        }

        if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            String logtax = "TaxService TASSATIVA: SUONA ALERT ed entra in MandatoryAlertActivity, " +
                    "spedizione = " + speTassativa.getSpeditionNumber() +
                    ", orariosrv = " + orariosrv;
            logtax = Utils.getCurrentTimestamp() + " - " + logtax;
            Utils.appendLog(getApplicationContext(), logtax);
        }

        Intent intent = new Intent(this, MandatoryAlertActivity.class);
        intent.putExtra(SPE, speTassativa);
        intent.putExtra("orariosrv", orariosrv);
        // NEW_TASK is required because the activity is started from a service context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // The same intent, with the SPE and orariosrv extras, is also sent as a local broadcast to
        // receivers in this app.
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * The period comes from the tmrtax setting, in milliseconds as Timer expects. If it is not a
     * number, or is zero or negative, no timer is created and no shipment is ever checked.
     */
    private void startSamplingTax() {
        DLog.v(TAG, "startSamplingTax");
        long samplingInterval = 0;
        try {
            samplingInterval = Long.parseLong(SettingsManager.getInstance(getApplicationContext()).getTmrtax());
        } catch (NumberFormatException e) {
            DLog.e(TAG, "startSamplingTax NumberFormatException " + e.getMessage());
        }

        if (samplingInterval > 0) {
            TimerTask doAsynchronousTax = new TimerTask() {
                @Override
                public void run() {
                    // Holding the lock for the whole tick lets startTaxRequest and onDestroy wait
                    // for a running check to finish.
                    synchronized (taxRequestLock) {

                        // se true, gestico spedizioni tax
                        if (startTaxRequest) {
                            // The abilalltass setting turns the whole feature on or off, and it is
                            // read again on every tick.
                            if (SettingsManager.getInstance(getApplicationContext()).getAbilalltass()) {
                                //recuper dal database local le spedizioni tax da contattare
                                List<Spe> taxList = BordereauManager.getInstance(getApplicationContext()).getTaxList();
                                // estraggo sole le spedizioni che non hanno spedizioni con stesso speditionNumber
                                speTax = BordereauManager.getInstance(getApplicationContext()).getSingleSpeditionNumberList(taxList);
                                List<Spe> speTaxDaGestire = new ArrayList<>();

                                for (int i = 0; i < speTax.size(); i++) {
                                    // la richiesta flag carico deve essere SI
                                    if (speTax.get(i).getSpe_request_flag_carico().equalsIgnoreCase(res.getString(R.string.str_si))) {

                                        long foundflag = FlagLoadingManager.getInstance(getApplicationContext()).findSpeFlagLoading(speTax.get(i).getSpe_unique(), res.getString(R.string.str_si));

                                        if (foundflag > 0) {
                                            speTaxDaGestire.add(speTax.get(i));
                                        }

                                    } else if (speTax.get(i).getSpe_request_flag_carico().equalsIgnoreCase("NO")) {
                                        // se non richiesto flag carico -> entra direttamente in gestione tax
                                        speTaxDaGestire.add(speTax.get(i));
                                    }
                                }

                                // ordino per oraMOD, prima quella da nofitficare
                                speTaxDaGestire.sort(Comparator.comparing(Spe::getTassativa_alle_modificato));

                                // An empty list skips gestioneTax, so committentiSuonati keeps the
                                // keys from the last non-empty tick.
                                if (speTaxDaGestire.size() > 0) {
                                    if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
                                        String logtax = "TaxService TASSATIVA: esegue servizio TaxService, spedizioni tax da gestire = " + speTaxDaGestire.size();
                                        logtax = Utils.getCurrentTimestamp() + " - " + logtax;
                                        Utils.appendLog(getApplicationContext(), logtax);
                                    }
                                    gestioneTax(speTaxDaGestire);
                                }
                            }
                        }
                    }
                }
            };
            samplingTimerTax = new Timer();
            DLog.v(TAG, "startSamplingTax -" + SettingsManager.getInstance(getApplicationContext()).getTmrtax());
            // A delay of 0 runs the first check at once; later runs follow on the Timer's own
            // background thread at the configured period.
            samplingTimerTax.schedule(doAsynchronousTax, 0, samplingInterval);
        }
    }

    /**
     * A cancelled Timer cannot be reused, so it is dropped and a later startSamplingTax builds a
     * new one.
     */
    private void stopSamplingTax() {
        DLog.v(TAG, "stopSamplingTAX");
        if (samplingTimerTax != null) {
            samplingTimerTax.cancel();
            samplingTimerTax = null;
        }
    }

    /**
     * The flag is set under the same lock as the tick, so the change takes effect from the next
     * tick and never midway through one.
     */
    public void startTaxRequest(boolean start) {
        synchronized(taxRequestLock) {
            startTaxRequest = start;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DLog.v(TAG, "onDestroy");
        stopSamplingTax();
        // The player is released under the lock so it cannot happen while a running tick is inside
        // notifySpeTaxAvailable; the timer is cancelled first so no new tick starts.
        synchronized (taxRequestLock) {
            if (mediaPlayerTax != null) {
                mediaPlayerTax.release();
                mediaPlayerTax = null;
            }
        }
    }

    /**
     * Returned from onBind; getService hands the bound client a direct reference to this running
     * instance.
     */
    public class TaxBinder extends Binder {
        public TaxService getService() {
            DLog.v(TAG, "TaxBinder getService");
            return TaxService.this;
        }
    }
}
