package it.htg.holosdrivers.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import it.htg.holosdrivers.Config;
import it.htg.holosdrivers.Constants;
import it.htg.holosdrivers.interfaces.NetworkObserver;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton di processo per tutto il traffico verso il server.
 * <ul>
 * <li>la coda Volley delle richieste al web service (addToRequestQueue), creata alla prima
 * richiesta e fermata da destroy();</li>
 * <li>lo stato della rete (isOnline, isAirplaneModeOn) e la notifica dei NetworkObserver, sempre
 * sul main thread;</li>
 * <li>sendDati: lo svuotamento in background di tutte le code del database, poi l'invio in ftp
 * dei file GPS e, se richiesto da BordereauManager.getLog(), dei file di log;</li>
 * <li>l'invio delle foto: zip al web service importZip2.php e, in alternativa, jpg in ftp.</li>
 * </ul>
 * Tre flag bloccano l'invio: sendDatiRunning (alzato dalle schermate) e sendDatiInCorso per
 * sendDati e invioFotoRunning per l'invio delle foto (alzato dalle schermate foto mentre è in
 * corso uno scatto).
 */
public class NetworkManager {

    private static final String TAG = NetworkManager.class.getSimpleName();

    /**
     * Pagina del web service che importa lo zip delle foto.
     */
    private static final String IMPORT_ZIP_PHP = "/importZip2.php";

    /**
     * Nome del campo multipart con il file zip.
     */
    private static final String IMPORT_ZIP_FIELD = "file";

    /**
     * Risposta del web service per uno zip importato correttamente.
     */
    private static final String IMPORT_ZIP_OK = "OK";

    /**
     * Valore di FTPMODE per la modalità passiva; ogni altro valore usa la modalità attiva.
     */
    private static final String FTP_MODE_PASSIVE = "PASSIVE";

    /**
     * Sottocartella della cache che ospita la cache di Volley.
     */
    private static final String VOLLEY_CACHE_FOLDER = "volley";

    private static NetworkManager instance;

    /**
     * Sempre il contesto dell'applicazione, così il singleton non trattiene nessuna activity.
     */
    private final Context context;

    private RequestQueue requestQueue;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<NetworkObserver> observers = new CopyOnWriteArrayList<>();
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * true mentre una schermata blocca l'invio dei dati.
     */
    private volatile boolean sendDatiRunning = false;

    /**
     * true mentre sendDati è in corso.
     */
    private volatile boolean sendDatiInCorso = false;

    /**
     * Un solo invio dei file di log alla volta, da sendDati o dall'invio delle foto.
     */
    private final Object logLock = new Object();

    /**
     * true mentre una schermata foto blocca l'invio delle foto.
     */
    private volatile boolean invioFotoRunning = false;

    /**
     * Thread di sendDati: i metodi write_* dei manager bloccano chi li chiama.
     */
    private final ExecutorService sendDatiExecutor = Executors.newSingleThreadExecutor();

    /**
     * Un solo thread per zip, chiamate php e ftp delle foto, così due invii non lavorano mai sugli
     * stessi file nello stesso momento.
     */
    private volatile Thread fotoThread;
    private final ExecutorService fotoExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG + "-foto");
        fotoThread = thread;
        return thread;
    });

    private NetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Il contesto passato viene usato solo per ricavare quello dell'applicazione alla creazione.
     * Dopo destroy() la chiamata successiva crea una nuova istanza.
     */
    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager(context);
        }
        return instance;
    }

    // - - -   C O D A   V O L L E Y   - - - - - - - - - - - - - - -

    /**
     * Creata alla prima richiesta, con HurlStack (HttpURLConnection) e la cache su disco.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            File cacheDir = new File(context.getCacheDir(), VOLLEY_CACHE_FOLDER);
            requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * Accoda la richiesta con il tag indicato (TAG se vuoto). La retry policy impostata dal
     * chiamante non viene toccata.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        DLog.d(TAG, "addToRequestQueue tag " + req.getTag() + " url " + req.getUrl());
        getRequestQueue().add(req);
    }

    /**
     * Annulla tutte le richieste in coda (nessuna risposta arriverà più ai chiamanti), ferma la
     * coda e il controllo della rete e libera il singleton: la prossima getInstance ne crea uno
     * nuovo.
     */
    public void destroy() {
        DLog.d(TAG, "destroy");
        synchronized (NetworkManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        synchronized (this) {
            if (requestQueue != null) {
                requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
                requestQueue.stop();
                requestQueue = null;
            }
        }
        observers.clear();
        stopNetworkCallback();
        // i lavori già partiti terminano, i nuovi vanno alla nuova istanza
        sendDatiExecutor.shutdown();
        fotoExecutor.shutdown();
    }

    // - - -   S T A T O   D E L L A   R E T E   - - - - - - - - - - - - - - -

    /**
     * true se c'è una rete attiva e connessa. Può essere chiamato da qualsiasi thread.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isAirplaneModeOn() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * true se l'errore è di rete (nessuna connessione, errore di rete o timeout), false se è un
     * errore del server.
     */
    public static boolean isNetworkProblem(VolleyError error) {
        return (error instanceof NoConnectionError)
                || (error instanceof NetworkError)
                || (error instanceof TimeoutError);
    }

    /**
     * L'osservatore riceve onNetworkEnabled/onNetworkDisabled sul main thread a ogni cambio di
     * connettività, finché non viene tolto.
     */
    public void registerNetworkObserver(NetworkObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
        startNetworkCallback();
    }

    public void unregisterNetworkObserver(NetworkObserver observer) {
        observers.remove(observer);
        if (observers.isEmpty()) {
            stopNetworkCallback();
        }
    }

    private synchronized void startNetworkCallback() {
        if (networkCallback != null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyObservers();
            }

            @Override
            public void onLost(Network network) {
                notifyObservers();
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        try {
            cm.registerNetworkCallback(request, callback);
            networkCallback = callback;
        } catch (RuntimeException e) {
            DLog.e(TAG, "startNetworkCallback " + e.getMessage());
        }
    }

    private synchronized void stopNetworkCallback() {
        if (networkCallback == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try {
                cm.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException e) {
                DLog.e(TAG, "stopNetworkCallback " + e.getMessage());
            }
        }
        networkCallback = null;
    }

    /**
     * Le callback di rete arrivano su un thread di sistema: lo stato viene riletto e passato agli
     * osservatori sul main thread, perché cambiano le icone del menù.
     */
    private void notifyObservers() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean online = isOnline();
                DLog.d(TAG, "notifyObservers online " + online);
                for (NetworkObserver observer : observers) {
                    if (online) {
                        observer.onNetworkEnabled();
                    } else {
                        observer.onNetworkDisabled();
                    }
                }
            }
        });
    }

    // - - -   I N V I O   D A T I   - - - - - - - - - - - - - - -

    /**
     * true blocca sendDati, false lo sblocca: da quel momento sendDati parte subito, anche con un
     * invio ancora in corso.
     */
    public void setSendDatiRunning(boolean running) {
        DLog.d(TAG, "setSendDatiRunning " + running);
        sendDatiRunning = running;
        if (!running) {
            sendDatiInCorso = false;
        }
    }

    /**
     * Invia al server tutto quello che è in coda. Se l'invio è bloccato o già in corso ritorna
     * subito; altrimenti alza il flag e in background svuota le code nell'ordine di
     * BordereauActivity.chiamate_Backup, poi invia in ftp i file GPS della cartella files e, se
     * BordereauManager.getLog() è true, i file di log (e rimette getLog a false). Alla fine il flag
     * viene abbassato.
     */
    public void sendDati() {
        synchronized (this) {
            if (sendDatiRunning || sendDatiInCorso) {
                log("sendDati: invio dei dati BLOCCATO o già in corso, nessun invio");
                return;
            }
            sendDatiInCorso = true;
        }
        log("sendDati: INIZIO invio dei dati al server, invio BLOCCATO fino alla fine");
        try {
            sendDatiExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        chiamateBackup();
                        inviaFileGpsFtp();
                        if (BordereauManager.getInstance(context).getLog()) {
                            inviaLogFtp();
                        }
                    } catch (Exception e) {
                        DLog.e(TAG, "sendDati eccezione " + e.getMessage());
                        log("sendDati: eccezione durante l'invio dei dati " + e);
                    } finally {
                        sendDatiInCorso = false;
                        log("sendDati: fine invio, SBLOCCATO L'INVIO DEI DATI AL SERVER");
                    }
                }
            });
        } catch (RuntimeException e) {
            // istanza distrutta: l'esecutore non accetta più lavori
            sendDatiInCorso = false;
            DLog.e(TAG, "sendDati " + e.getMessage());
        }
    }

    /**
     * Stessa sequenza e stesse condizioni di BordereauActivity.chiamate_Backup. Ogni write_*
     * blocca finché le richieste della sua coda sono accodate.
     */
    private void chiamateBackup() {
        final SettingsManager settings = SettingsManager.getInstance(context);

        if (settings.getTabbrd()) {
            backup("write_confirmBRDINIT", new Runnable() {
                public void run() {
                    ConfirmBRDInitManager.getInstance(context).write_confirmBRDINIT();
                }
            });
        }
        backup("write_setflagloading", new Runnable() {
            public void run() {
                FlagLoadingManager.getInstance(context).write_setflagloading();
            }
        });
        backup("write_doclog", new Runnable() {
            public void run() {
                DocLogManager.getInstance(context).write_doclog();
            }
        });
        backup("write_Gps", new Runnable() {
            public void run() {
                GpsManager.getInstance(context).write_Gps();
            }
        });
        backup("write_accessories", new Runnable() {
            public void run() {
                AccessoriesManager.getInstance(context).write_accessories();
            }
        });
        backup("write_notes", new Runnable() {
            public void run() {
                NoteManager.getInstance(context).write_notes();
            }
        });
        backup("write_setwork", new Runnable() {
            public void run() {
                SetWorkManager.getInstance(context).write_setwork();
            }
        });
        backup("write_confirm", new Runnable() {
            public void run() {
                ConfirmManager.getInstance(context).write_confirm();
            }
        });
        backup("write_orarioTax", new Runnable() {
            public void run() {
                OrarioTaxManager.getInstance(context).write_orarioTax();
            }
        });
        backup("write_orarioPreCall", new Runnable() {
            public void run() {
                OrarioPreCallManager.getInstance(context).write_orarioPreCall();
            }
        });
        if (settings.getColscan()) {
            backup("write_packages", new Runnable() {
                public void run() {
                    PackagesManager.getInstance(context).write_packages();
                }
            });
        }
        if (settings.getStart()) {
            backup("write_EndApp", new Runnable() {
                public void run() {
                    EndAppManager.getInstance(context).write_EndApp();
                }
            });
            backup("write_Refueling", new Runnable() {
                public void run() {
                    RefuelingManager.getInstance(context).write_Refueling();
                }
            });
        }
    }

    private void backup(String nome, Runnable write) {
        log("sendDati: chiamata backup " + nome + " INIZIO");
        write.run();
        log("sendDati: chiamata backup " + nome + " FINE");
    }

    /**
     * File GPS (files/GPSPLM_*.CSV) scritti da BordereauService quando la chiamata importGPS non
     * va a buon fine. Il file GPS_ è quello in scrittura e viene saltato.
     */
    private void inviaFileGpsFtp() {
        File[] listaGps = Utils.getFilesFolder(context, Constants.FILE_FOLDER).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toUpperCase().endsWith(Constants.FILE_EXTENSION)
                        && !name.startsWith(Constants.FILE_PREFIX);
            }
        });
        if (listaGps == null || listaGps.length == 0) {
            log("sendDati: nessun file GPS da inviare in ftp");
            return;
        }
        log("sendDati: invio in ftp di " + listaGps.length + " file GPS");
        inviaFileFtp(Arrays.asList(listaGps), false);
    }

    /**
     * File di log (logs/LOGPLM_*.LOG) scritti da Utils.appendLog. Sul server vengono accodati al
     * file con lo stesso nome, perché il file del giorno continua a crescere dopo l'invio; poi
     * getLog torna a false.
     */
    private void inviaLogFtp() {
        synchronized (logLock) {
            File[] listaLog = Utils.getFilesFolder(context, Constants.FILE_FOLDER_LOG).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(Constants.FILE_PREFIXLOG)
                            && name.toUpperCase().endsWith(Constants.FILE_EXTENSION_LOG);
                }
            });
            int inviati = 0;
            int totale = listaLog != null ? listaLog.length : 0;
            if (totale > 0) {
                // nessuna scrittura sul log tra l'invio e la cancellazione dei file
                DLog.i(TAG, "inviaLogFtp invio in ftp di " + totale + " file di log");
                inviati = inviaFileFtp(Arrays.asList(listaLog), true);
            }
            BordereauManager.getInstance(context).setLog(false);
            log("invio LOG in ftp: inviati " + inviati + " file di log su " + totale);
        }
    }

    // - - -   I N V I O   F O T O   - - - - - - - - - - - - - - -

    /**
     * true blocca l'invio delle foto (inviaFotoChiamataPhp e invioFotoTramiteFtp), false lo
     * sblocca.
     */
    public void setInvioFotoRunning(boolean running) {
        DLog.d(TAG, "setInvioFotoRunning " + running);
        invioFotoRunning = running;
    }

    /**
     * Se l'invio delle foto non è bloccato, in background: Utils.verificaImageForZIP crea gli zip
     * delle jpg della cartella image e li invia a importZip2.php, poi Utils.checkFotoAndCallPhp
     * ritenta gli zip rimasti o invia in ftp le jpg rimaste.
     */
    public void inviaFotoChiamataPhp() {
        if (invioFotoRunning) {
            log("inviaFotoChiamataPhp: ASYNCTASK INVIAPHOTOTASK BLOCCATO, nessun invio foto");
            return;
        }
        eseguiFoto(new Runnable() {
            @Override
            public void run() {
                log("inviaFotoChiamataPhp: INIZIO invio foto");
                Utils.verificaImageForZIP(context);
                Utils.checkFotoAndCallPhp(context);
                log("inviaFotoChiamataPhp: FINE invio foto");
            }
        });
    }

    /**
     * Invia lo zip a SettingsManager.getWs() + "/importZip2.php" (WS2 se WS non risponde) con un
     * POST multipart, campo "file". Con risposta "OK" lo zip viene cancellato. Se la risposta
     * d'errore nomina una jpg, quella foto viene estratta nella cartella image e inviata in ftp; se
     * l'ftp riesce lo zip viene cancellato, altrimenti resta per un nuovo tentativo.
     */
    public void chiamataPHPFoto(final String zipAbsolutePath) {
        eseguiFoto(new Runnable() {
            @Override
            public void run() {
                inviaZipPhp(zipAbsolutePath);
            }
        });
    }

    private void inviaZipPhp(String zipAbsolutePath) {
        File zip = new File(zipAbsolutePath);
        if (!zip.exists()) {
            // già inviato da un lavoro precedente
            DLog.d(TAG, "chiamataPHPFoto zip non più presente " + zipAbsolutePath);
            return;
        }
        SettingsManager settings = SettingsManager.getInstance(context);
        log("chiamataPHPFoto: chiamata importZip2.php per il file " + zip.getName());

        String risposta;
        try {
            risposta = postZip(settings.getWs(), zip);
        } catch (IOException e) {
            log("chiamataPHPFoto: importZip2.php su WS non raggiungibile (" + e.getMessage() + "), nuovo tentativo su WS2");
            try {
                risposta = postZip(settings.getWs2(), zip);
            } catch (IOException e2) {
                log("chiamataPHPFoto: importZip2.php non raggiungibile (" + e2.getMessage() + "), lo zip " + zip.getName() + " resta sul dispositivo");
                return;
            }
        }

        if (IMPORT_ZIP_OK.equalsIgnoreCase(risposta.trim())) {
            boolean cancellato = zip.delete();
            log("chiamataPHPFoto: risposta OK da importZip2.php per " + zip.getName() + ", zip cancellato = " + cancellato);
            return;
        }

        log("chiamataPHPFoto: risposta di errore da importZip2.php per " + zip.getName() + ": " + risposta);
        String nameJpg = Utils.checkImageFromError(context, risposta);
        if (nameJpg.isEmpty()) {
            return;
        }
        File imageFolder = Utils.getFilesFolder(context, Constants.IMAGE_FOLDER);
        if (!Utils.unZipSingleImage(context, zip.getAbsolutePath(), imageFolder.getAbsolutePath(), nameJpg)) {
            log("chiamataPHPFoto: immagine " + nameJpg + " non estratta dallo zip " + zip.getName());
            return;
        }
        File jpg = new File(imageFolder, nameJpg);
        if (inviaFileFtp(Collections.singletonList(jpg), false) == 1) {
            boolean cancellato = zip.delete();
            log("chiamataPHPFoto: immagine " + nameJpg + " inviata in ftp, zip " + zip.getName() + " cancellato = " + cancellato);
        } else {
            // la foto resta solo nello zip, che verrà ritentato
            jpg.delete();
            log("chiamataPHPFoto: invio in ftp dell'immagine " + nameJpg + " non riuscito, lo zip " + zip.getName() + " resta sul dispositivo");
        }
    }

    /**
     * POST multipart/form-data con il solo campo "file" (application/zip, nome del file = nome
     * dello zip). Restituisce il testo della risposta; per uno stato HTTP diverso da 200 il testo
     * è preceduto da "HTTP codice".
     */
    private String postZip(String ws, File zip) throws IOException {
        String boundary = "----HolosDrivers" + System.currentTimeMillis();
        byte[] head = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + IMPORT_ZIP_FIELD + "\"; filename=\"" + zip.getName() + "\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        URL url = new URL(ws + IMPORT_ZIP_PHP);
        DLog.i(TAG, "postZip url " + url + " file " + zip.getName());
        int timeout = getTimeout();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(head.length + zip.length() + tail.length);

            try (OutputStream out = connection.getOutputStream();
                 InputStream in = new BufferedInputStream(new FileInputStream(zip))) {
                out.write(head);
                byte[] buffer = new byte[8192];
                int letti;
                while ((letti = in.read(buffer)) != -1) {
                    out.write(buffer, 0, letti);
                }
                out.write(tail);
                out.flush();
            }

            int code = connection.getResponseCode();
            InputStream risposta = code >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            String testo = leggi(risposta);
            return code == HttpURLConnection.HTTP_OK ? testo : "HTTP " + code + " " + testo;
        } finally {
            connection.disconnect();
        }
    }

    private static String leggi(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int letti;
            while ((letti = stream.read(buffer)) != -1) {
                out.write(buffer, 0, letti);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Se l'invio delle foto non è bloccato, in background invia in ftp tutte le jpg della
     * cartella image (cancellando quelle inviate) e, se BordereauManager.getLog() è true, i file
     * di log.
     */
    public void invioFotoTramiteFtp() {
        if (invioFotoRunning) {
            log("invioFotoTramiteFtp: ASYNCTASK INVIAPHOTOTASK BLOCCATO, nessun invio foto in ftp");
            return;
        }
        eseguiFoto(new Runnable() {
            @Override
            public void run() {
                inviaImmaginiFtp();
                if (BordereauManager.getInstance(context).getLog()) {
                    inviaLogFtp();
                }
            }
        });
    }

    /**
     * In background: estrae lo zip nella cartella image, lo cancella e invia in ftp le jpg della
     * cartella. Se l'estrazione non riesce lo zip resta.
     */
    public void unZipFileAndSendFtp(final File zip) {
        eseguiFoto(new Runnable() {
            @Override
            public void run() {
                if (!zip.exists()) {
                    return;
                }
                File imageFolder = Utils.getFilesFolder(context, Constants.IMAGE_FOLDER);
                try {
                    Utils.unzipFile(zip.getAbsolutePath(), imageFolder.getAbsolutePath());
                } catch (IOException e) {
                    log("unZipFileAndSendFtp: estrazione dello zip " + zip.getName() + " non riuscita: " + e.getMessage());
                    return;
                }
                boolean cancellato = zip.delete();
                log("unZipFileAndSendFtp: zip " + zip.getName() + " estratto nella cartella image, zip cancellato = " + cancellato);
                inviaImmaginiFtp();
            }
        });
    }

    private void inviaImmaginiFtp() {
        File[] listaImg = Utils.getlistFileImage(context);
        if (listaImg == null || listaImg.length == 0) {
            log("invioFotoTramiteFtp: nessuna immagine da inviare in ftp");
            return;
        }
        int inviate = inviaFileFtp(Arrays.asList(listaImg), false);
        log("invioFotoTramiteFtp: inviate in ftp " + inviate + " immagini su " + listaImg.length);
    }

    /**
     * I lavori sulle foto girano uno alla volta sul thread foto. Se la chiamata arriva già dal
     * thread foto (per esempio Utils.verificaImageForZIP che chiama chiamataPHPFoto) il lavoro
     * viene eseguito subito, nell'ordine delle chiamate.
     */
    private void eseguiFoto(Runnable lavoro) {
        if (Thread.currentThread() == fotoThread) {
            lavoro.run();
            return;
        }
        try {
            fotoExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        lavoro.run();
                    } catch (Exception e) {
                        DLog.e(TAG, "invio foto eccezione " + e.getMessage());
                        log("invio foto: eccezione " + e);
                    }
                }
            });
        } catch (RuntimeException e) {
            // istanza distrutta: l'esecutore non accetta più lavori
            DLog.e(TAG, "eseguiFoto " + e.getMessage());
        }
    }

    // - - -   F T P   - - - - - - - - - - - - - - -

    /**
     * Carica i file, in binario e con il loro nome, nella cartella FTPREMOTEDIR del server
     * FTPIP:FTPPORT (FTPS esplicito se FTPS è true, modalità passiva se FTPMODE è PASSIVE). Con
     * append = true il file viene accodato a quello remoto con lo stesso nome. Ogni file caricato
     * viene cancellato dal dispositivo. Restituisce il numero di file caricati.
     */
    private int inviaFileFtp(List<File> files, boolean append) {
        SettingsManager settings = SettingsManager.getInstance(context);
        boolean ftps = Boolean.TRUE.equals(settings.getFtps());
        FTPClient ftpClient = ftps ? new FTPSClient() : new FTPClient();
        int timeout = getTimeout();
        ftpClient.setConnectTimeout(timeout);
        ftpClient.setDefaultTimeout(timeout);
        ftpClient.setDataTimeout(Duration.ofMillis(timeout));

        List<String> inviati = new ArrayList<>();
        String errore = null;
        try {
            ftpClient.connect(settings.getFtpip(), settings.getFtpport());
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                errore = "connessione rifiutata: " + ftpClient.getReplyString();
                return 0;
            }
            if (!ftpClient.login(settings.getFtplogin(), settings.getFtppwd())) {
                errore = "login non riuscito: " + ftpClient.getReplyString();
                return 0;
            }
            if (ftps) {
                ((FTPSClient) ftpClient).execPBSZ(0);
                ((FTPSClient) ftpClient).execPROT("P");
            }
            String ftpMode = settings.getFtpmode();
            if (ftpMode != null && FTP_MODE_PASSIVE.equalsIgnoreCase(ftpMode.trim())) {
                ftpClient.enterLocalPassiveMode();
            } else {
                ftpClient.enterLocalActiveMode();
            }
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            String remoteDir = settings.getFtpremotedir();
            if (!TextUtils.isEmpty(remoteDir) && !ftpClient.changeWorkingDirectory(remoteDir.trim())) {
                errore = "cartella remota " + remoteDir + " non disponibile: " + ftpClient.getReplyString();
                return 0;
            }

            for (File file : files) {
                boolean caricato;
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    caricato = append ? ftpClient.appendFile(file.getName(), in) : ftpClient.storeFile(file.getName(), in);
                }
                if (caricato) {
                    file.delete();
                    inviati.add(file.getName());
                } else {
                    DLog.e(TAG, "inviaFileFtp file " + file.getName() + " non caricato: " + ftpClient.getReplyString());
                }
            }
            ftpClient.logout();
        } catch (IOException e) {
            errore = "eccezione " + e;
        } finally {
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    DLog.e(TAG, "inviaFileFtp disconnect " + e.getMessage());
                }
            }
            if (errore != null) {
                log("ftp " + settings.getFtpip() + ":" + settings.getFtpport() + " " + errore);
            }
            if (!inviati.isEmpty()) {
                log("ftp " + settings.getFtpip() + ":" + settings.getFtpport() + " file inviati e cancellati: " + TextUtils.join(",", inviati));
            }
        }
        return inviati.size();
    }

    /**
     * Timeout di rete in millisecondi: TIMEOUTSOCK dalle impostazioni, Config.MY_SOCKET_TIMEOUT_MS
     * se non è un numero.
     */
    private int getTimeout() {
        try {
            return Integer.parseInt(SettingsManager.getInstance(context).getTimeoutsock().trim());
        } catch (RuntimeException e) {
            return Config.MY_SOCKET_TIMEOUT_MS;
        }
    }

    /**
     * DLog e, se il log è attivo nelle impostazioni, Utils.appendLog.
     */
    private void log(String testo) {
        DLog.i(TAG, testo);
        if (SettingsManager.getInstance(context).isChklog()) {
            Utils.appendLog(context, Utils.getCurrentTimestamp() + " - NetworkManager: " + testo);
        }
    }
}
