package it.htg.holosdrivers;

public class Config {
    /**
     * Network defaults in milliseconds: 2.5 s timeout, one retry, backoff multiplier 1.
     */
    public static final int DEFAULT_TIMEOUT_MS = 2500;
    public static final int DEFAULT_MAX_RETRIES = 1;
    public static final float DEFAULT_BACKOFF_MULT = 1f;
    public static final int MY_SOCKET_TIMEOUT_MS = 5000;

    /* Costanti splash screen */
    public static final int SPLASH_TIME_OUT = 2000;

    /**
     * 60000 ms is one minute.
     */
    public static final int APP_TIME_OUT = 60000;

    /* Costanti preferenze in share preferences */
    public static final String PREFS_NAME = "MyPrefsFiles";

    /* true = mostra un dialog un messaggio di attenzione  in seguito a eventi o errori */
    public static final boolean SHOW_MESSAGE_DIALOG = true;

    /* true = emette un segnalo acustico per errori */
    public static final boolean PLAY_NOTIFICATION_SOUND = true;

    /**
     * 5 * 60000 = 300000 ms, five minutes.
     */
    public static final long SAMPLING_PERIOD = 5 * 60000;
}
