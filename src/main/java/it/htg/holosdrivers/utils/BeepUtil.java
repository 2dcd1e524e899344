package it.htg.holosdrivers.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Segnale acustico breve di conferma per una lettura barcode andata a buon fine. Singleton legato
 * al contesto dell'applicazione: il ToneGenerator viene creato alla prima richiesta e riusato.
 */
public class BeepUtil {

    private static final String TAG = BeepUtil.class.getSimpleName();

    /**
     * Durata del beep in millisecondi.
     */
    private static final int BEEP_DURATION_MS = 150;

    private static BeepUtil instance;

    private final Context context;
    private ToneGenerator toneGenerator;

    private BeepUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BeepUtil getInstance(Context context) {
        if (instance == null) {
            instance = new BeepUtil(context);
        }
        return instance;
    }

    /**
     * Emette il beep sullo stream delle notifiche, al volume corrente di quello stream.
     */
    public synchronized void beep() {
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
        } catch (RuntimeException e) {
            // il ToneGenerator non è disponibile (audio occupato o non inizializzato): nessun beep
            DLog.e(TAG, "beep " + e.getMessage());
            toneGenerator = null;
        }
    }
}
