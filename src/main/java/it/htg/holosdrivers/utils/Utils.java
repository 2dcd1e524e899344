/*
 * Static helpers for a delivery app, most of them about photo files and logging. performChecks
 * reports the first failed check (network, then GPS) to a listener together with a prepared
 * dialog, and the start* methods open confirmation activities with shipment extras. Photos flow
 * from the cache (renameFileCache, moveFilesFotoCache) into files/image as .jpg.
 * verificaImageForZIP packs them into zips of up to 25 named img_<n>_<sid>_<timestamp>.zip, and
 * dateZip later parses that name, so the two must stay in step. checkFotoAndCallPhp retries
 * leftover zips, or FTP for loose jpgs, through NetworkManager. Every helper logs through
 * appendLog, whose file name is recomputed into the shared static wFileLog on each call.
 */
package it.htg.holosdrivers.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.BordereauMultibollaActivity;
import it.htg.holosdrivers.activity.ConfirmBordereauActivity;
import it.htg.holosdrivers.activity.ConfirmMultibollaBordereauActivity;
import it.htg.holosdrivers.fragment.NoteDetailsFragment;
import it.htg.holosdrivers.handler.GPSHandler;
import it.htg.holosdrivers.interfaces.OnChecksListener;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.FlagLoadingManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Brd;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.PhotoSummary;
import it.htg.holosdrivers.model.Spe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

public class Utils {

    /**
     * Receives the log file name computed by each appendLog call just before that call uses it, so
     * its earlier value is never read.
     */
    private static String wFileLog;

    /**
     * Checks connectivity before GPS and reports only the first failure: onChecksKO gets an
     * AlertDialog that is built but not shown, with code 0 for no network or 1 for GPS off;
     * otherwise onChecksOK runs. Showing the dialog is left to the listener. A null context
     * returns without calling the listener at all.
     */
    public static void performChecks(final Context context, OnChecksListener listener) {
        if (context == null) return;

        if(!(NetworkManager.getInstance(context.getApplicationContext()).isOnline())){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.attention);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(true);

            // This is reached only once the device is known to be offline, so the settings button
            // leads to airplane settings when airplane mode is the cause and to data roaming
            // settings otherwise.
            if (NetworkManager.getInstance(context.getApplicationContext()).isAirplaneModeOn()) {
                builder.setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.startAirplaneSettings(context);
                    }
                });
                builder.setMessage(R.string.splash_error_airplane_mode);

            } else {
                builder.setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.startNetworkSettings(context);
                    }
                });

                builder.setMessage(R.string.splash_error_no_connection);
            }

            AlertDialog alertDialog = builder.create();
            if (listener != null) listener.onChecksKO(alertDialog, 0);

        }
        else if(!GPSHandler.isGPSEnabled(context)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.attention);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            // Unlike the network dialog, this one can't be dismissed with the back key, so it
            // stays until the settings button is used or the listener dismisses it.
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Utils.startGpsSettings(context);
                }
            });
            builder.setMessage(R.string.splash_error_no_gps);


            AlertDialog alertDialog = builder.create();
            if (listener != null) listener.onChecksKO(alertDialog, 1);

        }
        else {

            if (listener != null)
                listener.onChecksOK();

        }



    }


    /**
     * No FLAG_ACTIVITY_NEW_TASK is set, so context must be an Activity; Android refuses
     * startActivity from a non-Activity context without that flag.
     */
    public static void startGpsSettings(Context context) {

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);

    }

    public static void startNetworkSettings(Context context) {

        // The no-connection dialog sends the user to the data roaming screen rather than the
        // general wireless settings.
        final Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        context.startActivity(intent);

    }

    public static void startAirplaneSettings(Context context) {

        final Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        context.startActivity(intent);

    }


    /**
     * The extra keys are the contract with ConfirmBordereauActivity and must match the names it
     * reads exactly; numEpal travels as an int extra, the rest as booleans, strings or objects.
     */
    public static void startConfirmBordereau(Context context, boolean resultDeliver, Spe bolla , ArrayList<Note> listaNote, String type, String startTime, int numEpal, String operatoreCode, String deliveryType) {

        final Intent intent = new Intent(context, ConfirmBordereauActivity.class);
        intent.putExtra("ResultDeliver",resultDeliver);
        intent.putExtra("Spe", bolla);
        intent.putExtra(NoteDetailsFragment.NOTES, listaNote);
        intent.putExtra("WithdrawalType", type);
        intent.putExtra("StartTime", startTime);
        intent.putExtra("NumEpal", numEpal);
        intent.putExtra("operatorCode", operatoreCode);
        intent.putExtra("DeliveryType", deliveryType);
        context.startActivity(intent);

    }




    /**
     * Carries the same extras as startConfirmBordereau plus the full committed list under
     * "ListSpeCommitmentTot"; putParcelableArrayListExtra only compiles because Spe is Parcelable.
     */
    public static void startMultibollaBordereau(Context context,  boolean resultDeliver, Spe bolla , ArrayList<Note> listaNote,String type, String startTime, int numEpal, String operatoreCode, String deliveryType, ArrayList<Spe> listMercCommit) {

        final Intent intent = new Intent(context, BordereauMultibollaActivity.class);
        intent.putParcelableArrayListExtra("ListSpeCommitmentTot",listMercCommit);
        intent.putExtra("ResultDeliver",resultDeliver);
        intent.putExtra("Spe", bolla);
        intent.putExtra(NoteDetailsFragment.NOTES, listaNote);
        intent.putExtra("WithdrawalType", type);
        intent.putExtra("StartTime", startTime);
        intent.putExtra("NumEpal", numEpal);
        intent.putExtra("operatorCode", operatoreCode);
        intent.putExtra("DeliveryType", deliveryType);
        context.startActivity(intent);

    }


    /**
     * Adds to the multi-bolla extras the sub-list still to update, the raw reply text under
     * "RispostaAcc" and the visibility flag under "MultiBollaType".
     */
    public static void startConfirmMultibollaBordereau(Context context,  boolean resultDeliver, Spe bolla , ArrayList<Note> listaNote, String type, String startTime, int numEpal, String operatoreCode, String deliveryType, ArrayList<Spe> listMerceCommitDaAggiornare, ArrayList<Spe> listMercCommit, String risposta_acc, boolean flagVisibilityMultibolla) {

        final Intent intent = new Intent(context, ConfirmMultibollaBordereauActivity.class);
        intent.putParcelableArrayListExtra("ListSpeCommitmentUpdate",listMerceCommitDaAggiornare);
        intent.putParcelableArrayListExtra("ListSpeCommitmentTot",listMercCommit);
        intent.putExtra("ResultDeliver",resultDeliver);
        intent.putExtra("Spe", bolla);
        intent.putExtra(NoteDetailsFragment.NOTES, listaNote);
        intent.putExtra("WithdrawalType", type);
        intent.putExtra("StartTime", startTime);
        intent.putExtra("NumEpal", numEpal);
        intent.putExtra("operatorCode", operatoreCode);
        intent.putExtra("DeliveryType", deliveryType);
        intent.putExtra("RispostaAcc", risposta_acc);
        intent.putExtra("MultiBollaType",flagVisibilityMultibolla);
        context.startActivity(intent);
    }

    /**
     * Each date helper builds a new SimpleDateFormat in the default locale and time zone, so no
     * formatter instance is shared between threads; this one gives two-digit day and month, then a
     * four-digit year, separated by slashes.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTodayDate() {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTodayDateLog() {
        // appendLog puts this separator-free day stamp in log file names, so a new log file starts
        // on each calendar day.
        return new SimpleDateFormat("ddMMyyyy").format(new Date());
    }

    @SuppressLint("SimpleDateFormat")
    public static String getMessageTimestamp() {
        // The quoted ' alle ' is written literally between the date and the 24-hour time.
        return new SimpleDateFormat("dd/MM/yyyy' alle 'HH:mm:ss").format(new Date());
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        // From Android 10 (Q) onward getDeviceId throws SecurityException for ordinary apps even
        // with READ_PHONE_STATE, so the SDK test sends those devices to ANDROID_ID. appendLog puts
        // whichever value comes back into every log file name.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } else {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentTimestamp() {
        // A colon separates the date from the time, so the result holds slashes and colons and
        // can't be used in file names on most file systems.
        return new SimpleDateFormat("dd/MM/yyyy:HH:mm:ss").format(new Date());
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentTimestampF() {
        // yyyyMMddHHmmss sorts as text in time order and has one-second resolution. Zip names and
        // renamed cache photos use it, and renameFileCache appends an index to tell apart files
        // stamped in the same second.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }


    @SuppressLint("SimpleDateFormat")
    public static String getDataGPS() {
        // Same pattern as getCurrentTimestampF, so both produce identical strings within the same
        // second.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentTimestampGPS() {
        // Day-first with no separators, so unlike getCurrentTimestampF its text order doesn't
        // follow time order across months or years.
        return new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());


    }




    @SuppressLint("SimpleDateFormat")
    public static String getCurrentTime() {

        // HH makes this a 24-hour clock, for example 09:05 or 21:40.
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    /**
     * Falls back to "Unknown" only when the package lookup throws NameNotFoundException; otherwise
     * it returns whatever versionName the installed package declares.
     */
    public static String VersionName(Context context) {
        String version = "Unknown";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static File getFilesFolder(Context context, String subfolder) {
        File folder = new File(context.getFilesDir(), subfolder);
        // mkdir creates one level only, so subfolder must be a single name directly under
        // filesDir. A failed mkdir is not reported, and the caller then gets a File for a
        // directory that does not exist.
        if (!folder.exists()) folder.mkdir();
        return folder;
    }

    /**
     * Returns false only when the file was empty and got deleted, true when it has content. A
     * missing file makes Files.size throw IOException to the caller, and java.nio.file needs API
     * level 26.
     */
    public static boolean deleteEmptyFileCache(File filecache, Context context) throws IOException {
        boolean flag= true;

            Path path = Paths.get(filecache.getAbsolutePath());
            long bytes = Files.size(path);
            if(bytes == 0){

                if(SettingsManager.getInstance(context).isChklog()){
                    String testo = getCurrentTimestamp() + " - Utils: metodo deleteEmptyFileCache: cancellata foto: " + path + " , dimensione: " + bytes;
                    Utils.appendLog(context, testo);
                }
                Files.delete(path);
                flag= false;
            }

        return flag;
    }

    /**
     * Renames each regular file into the cache dir as <prefix>_<speditionId>_<timestamp><index>.
     * For example "FOTO_old" at index 3 with id "77" becomes "FOTO_77_" plus the 14-digit stamp
     * plus "3". Entries that are not regular files are deleted instead; File.delete fails on a
     * non-empty directory, and only the log records that.
     */
    public static void renameFileCache(File[] c, Context context, Spe spedizioneIstanceAll) {
        for (int i = 0; i < c.length; i++) {
                if(c[i].isFile()){
                        int identificativo=i;
                        String currentTimestamp=Utils.getCurrentTimestampF()+identificativo;
                        File orginal= new File(String.valueOf(c[i]));
                        // split keeps the whole name when there is no underscore, so such a file
                        // keeps its full old name as the prefix.
                        File to = new File(context.getCacheDir() + File.separator +c[i].getName().split("_")[0]+"_"+spedizioneIstanceAll.getSpeditionId()+"_"+currentTimestamp);

                        // renameTo returns false rather than throwing, so a failed rename leaves
                        // the file unchanged and is visible only in the log when chklog is on.
                        if (orginal.renameTo(to)) {
                            if (SettingsManager.getInstance(context).isChklog()) {
                                String testo = getCurrentTimestamp()+" - Utils metodo renameFileCache: foto rinominata da "+orginal+" a "+to;
                                Utils.appendLog(context, testo);
                            }
                        } else {
                            if (SettingsManager.getInstance(context).isChklog()) {
                                String testo = getCurrentTimestamp()+" - Utils metodo renameFileCache: foto NON rinominata da "+orginal+" a "+to;
                                Utils.appendLog(context, testo);
                            }

                        }

                    }  else{
                         if(c[i].delete()){
                             if (SettingsManager.getInstance(context).isChklog()) {
                                 String testo = getCurrentTimestamp()+" - Utils metodo renameFileCache: cancellato file "+c[i].getName();
                                 Utils.appendLog(context, testo);
                             }
                         }else{
                             if (SettingsManager.getInstance(context).isChklog()) {
                                 String testo = getCurrentTimestamp()+" - Utils metodo renameFileCache: NON cancellato file "+c[i].getName();
                                 Utils.appendLog(context, testo);
                             }
                         }
                     }

            }

    }

// move files foto from cache to image folder (files directory)
public static void moveFilesFotoCache(File[] c, Context context) {
    // Regular files whose lower-cased name contains neither the str_map nor the str_maps resource
    // text move to files/image; everything else, map files and directories alike, is deleted. The
    // resource texts are compared as stored, so they only match if they are lower case.
    for (int i = 0; i < c.length; i++) {
        if(c[i].isFile() && (!c[i].getName().toLowerCase().contains(context.getResources().getString(R.string.str_maps)) && !c[i].getName().toLowerCase().contains(context.getResources().getString(R.string.str_map)))){
            File orginal= new File(String.valueOf(c[i]));
            // ".jpg" is always appended, so a cache file "FOTO_77_x" becomes image/FOTO_77_x.jpg,
            // the form that verificaImageForZIP and getlistFileImage look for.
            File to = new File(getFilesFolder(context, "image"), c[i].getName()+ ".jpg");

            // A false result leaves the file in the cache, where a later deleteFileCache can
            // remove it.
            if (orginal.renameTo(to)) {
                if (SettingsManager.getInstance(context).isChklog()) {
                    String testo = getCurrentTimestamp()+" - Utils metodo moveFileFotoCache: foto spostata da "+orginal+" a "+to;
                    Utils.appendLog(context, testo);
                }

            } else {
                if (SettingsManager.getInstance(context).isChklog()) {
                    String testo = getCurrentTimestamp()+" - Utils metodo moveFileFotoCache: foto NON spostata da "+orginal+" a "+to;
                    Utils.appendLog(context, testo);
                }

            }

        }  else{
            if(c[i].delete()){
                if (SettingsManager.getInstance(context).isChklog()) {
                    String testo = getCurrentTimestamp()+" - Utils metodo moveFileFotoCache: cancellato file "+c[i].getName();
                    Utils.appendLog(context, testo);
                }
            }else{
                if (SettingsManager.getInstance(context).isChklog()) {
                    String testo = getCurrentTimestamp()+" - Utils metodo moveFileFotoCache: NON cancellato file "+c[i].getName();
                    Utils.appendLog(context, testo);
                }
            }
        }

    }

}
// end move files foto from cache to image folder (files directory)

    public static void deleteFileCacheExit(Context context, String prefisso_foto, Spe spedizioneIstanceAll) {


        // The prefix is matched anywhere in the name, and case-insensitively because both sides
        // are upper-cased, unlike getlistFileCache which upper-cases only the file name.
        File[] listaImgCache = context.getCacheDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File direcotry, String fileName) {
                return fileName.toUpperCase().contains(prefisso_foto.toUpperCase());
            }
        });

        for (int i = 0; i < listaImgCache.length; i++) {
           // Only files whose name also contains this shipment's id are removed, so cached photos
           // of other shipments with the same prefix are kept.
           if(listaImgCache[i].getName().contains(spedizioneIstanceAll.getSpeditionId())){
               if(listaImgCache[i].delete()){
                   if (SettingsManager.getInstance(context).isChklog()){
                       appendLog(context, Utils.getCurrentTimestamp() + " - Utils: eliminato file " +listaImgCache[i].getAbsolutePath() + " dalla cache");
                   }
               }else{
                   if (SettingsManager.getInstance(context).isChklog()){
                       appendLog(context, Utils.getCurrentTimestamp() + " - Utils: eliminazione file " +listaImgCache[i].getAbsolutePath() + " dalla cache NON riuscita");
                   }
               }
           }
        }
    }

    public static void deleteFileGalleryExit(Context context, Spe spedizioneIstanceAll) {

        // This is the same per-shipment path that createDirectoryAndAddJpgs writes to:
        // image/Gallery, plus a TR subfolder when getFolderTR returns one.
        String path = Utils.getFilesFolder(context, "image") + "/Gallery" + Utils.getFolderTR(spedizioneIstanceAll);
        ArrayList<PhotoSummary> listaImgGallery = searchInDirectory((new File(path)),spedizioneIstanceAll.getSpeditionId());
        if(listaImgGallery.size() > 0){
            for (int i = 0; i < listaImgGallery.size(); i++) {
                // searchInDirectory already matched on the id; the check is repeated on each name
                // before its file is deleted.
                if(listaImgGallery.get(i).getNameimage().contains(spedizioneIstanceAll.getSpeditionId())){
                    File fileImgGallery = new File(listaImgGallery.get(i).getPathimage());
                    if(fileImgGallery.delete()){
                        if (SettingsManager.getInstance(context).isChklog()){
                            appendLog(context, Utils.getCurrentTimestamp() + " - Utils: eliminato file " + fileImgGallery.getName() + " dalla gallery");
                        }
                    }else{
                        if (SettingsManager.getInstance(context).isChklog()){
                            appendLog(context, Utils.getCurrentTimestamp() + " - Utils: eliminazione file " + fileImgGallery.getName() + " dalla gallery NON riuscita");
                        }
                    }
                }
            }
        }

    }

    public static void deleteFileCache(Context context){

        // Only regular files directly in the cache dir are deleted; subdirectories and their
        // contents are left in place.
        File[] listFile = context.getCacheDir().listFiles();
        for (int i = 0; i < listFile.length; i++) {
            if(listFile[i].isFile()){
                if(listFile[i].delete()){
                    if (SettingsManager.getInstance(context).isChklog()){
                        appendLog(context, Utils.getCurrentTimestamp() + " - Utils: eliminato file " +listFile[i].getAbsolutePath() + " dalla cache");
                    }
                }else{
                    if (SettingsManager.getInstance(context).isChklog()){
                        appendLog(context, Utils.getCurrentTimestamp() + " - Utils: eliminazione file " +listFile[i].getAbsolutePath() + " dalla cache NON riuscita");
                    }
                }
            }
        }


    }

/**
 * Deletes every path in listaImg, ignoring each delete result, then logs the whole list joined by
 * commas; StringUtils.chop drops the trailing comma. The list is only read here, so a subList view
 * passed by the caller is not changed.
 */
public static void deleteFileFolderImageAfterZip(Context context, List<String> listaImg){
    String lista = "";
    for (int i = 0; i < listaImg.size(); i++) {
        lista = lista + listaImg.get(i) + ",";
        File fileImge = new File(listaImg.get(i));
        fileImge.delete();

    }
    if (SettingsManager.getInstance(context).isChklog()){
        appendLog(
                context, Utils.getCurrentTimestamp() + " - Utils: cancellate le seguenti immagini dopo aver creato lo zip: " + StringUtils.chop(lista)
        );
    }
}

    /**
     * Returns the first bordereau id from its first digit to the end: "BR00123" gives "00123",
     * while "ABC" (no digit), a null or empty list, or an empty first id all give "".
     */
    public static String getNumBrd(Context context){

        ArrayList<Brd> resultBrd = BordereauManager.getInstance(context).getBrdList();
        if (resultBrd != null && !resultBrd.isEmpty() && !resultBrd.get(0).getBrdId().isEmpty()) {

            String brdId = resultBrd.get(0).getBrdId();
            Pattern compile = Pattern.compile("\\d");
            Matcher matcher = compile.matcher(brdId);
            if (matcher.find())
                return brdId.substring(matcher.start(), brdId.length());
        }
        return "";

    }

    /**
     * Writes with no chklog test of its own; every caller in this file checks isChklog before
     * calling.
     */
    public static void appendLog(Context context,String text){

        // A null operator code sends the line to a per-day file marked CFG; otherwise the
        // bordereau number decides the name.
        final String operatoreCode = BordereauManager.getInstance(context).getOperatoreCode();
        if(operatoreCode!= null){

            // With a bordereau number the name is
            // LOGPLM_<deviceId>_<numBrd>_<version>_<ddMMyyyy>.LOG. Without one it is
            // LOGPLM_<deviceId>_<operatorCode>.LOG, which holds no date or version, so those lines
            // go to one file whatever the day. getNumBrd is evaluated twice, each time querying
            // BordereauManager.
            wFileLog="LOGPLM_"+ Utils.getDeviceId(context) +"_"+(!getNumBrd(context).equals("") ? getNumBrd(context)+"_"+Utils.VersionName(context)+"_"+Utils.getTodayDateLog():operatoreCode)+".LOG";

            File file = new File(Utils.getFilesFolder(context, "logs").getAbsolutePath(),wFileLog);
            if(!file.exists()){

                try {
                    // A createNewFile failure is only printed; FileWriter below still creates the
                    // file when it can.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Append mode plus one newLine per call keeps one entry per line, and
            // try-with-resources flushes and closes the writer after every call. FileWriter uses
            // the platform default charset.
            try (BufferedWriter buffer = new BufferedWriter(new FileWriter(file, true))) {
                // Every "Â" character is removed from the text before it is written.
                buffer.append(text.replace("Â", ""));
                buffer.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{

            wFileLog="LOGPLM_"+ Utils.getDeviceId(context) +"_CFG_"+Utils.VersionName(context)+"_"+Utils.getTodayDateLog()+".LOG";
            File file = new File(Utils.getFilesFolder(context, "logs").getAbsolutePath(),wFileLog);
            if(!file.exists()){
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try (BufferedWriter buffer = new BufferedWriter(new FileWriter(file, true))) {
                buffer.append(text.replace("Â", ""));
                buffer.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }



/**
 * Encrypts the bytes of data in the platform default charset with the getAESKey key, in ECB mode
 * with PKCS5 padding. No IV is produced, so decrypting needs only the same key. Base64.DEFAULT
 * wraps lines and ends with a newline: a 5-byte input pads to one 16-byte block, giving 24
 * characters plus the newline. Any exception returns null.
 */
public static String encrypt(String data) {
    try {
        SecretKeySpec secretKey = getAESKey();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encryptedBytes = cipher.doFinal(data.getBytes());
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    } catch (Exception e) {
        e.printStackTrace();
        return null;
    }
}

    public static SecretKeySpec getAESKey() throws Exception {

        String key = "AES_KEY_PLACEHOLDER";
        // la chiave viene troncata o completata con zeri fino a 16 byte
        byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 16);
        // A 16-byte key means AES-128, and each call rebuilds the same key from the same bytes.
        return new SecretKeySpec(keyBytes, "AES");

    }

/**
 * When files/image holds jpgs and the device is online, packs them into zips of at most 25,
 * deletes the photos of each zip that completes, and hands each zip that holds a jpg to
 * NetworkManager.chiamataPHPFoto. Offline or with no photos, it only logs.
 */
public static void verificaImageForZIP(Context context) {

    File path = Utils.getFilesFolder(context, "image");
    if (path.exists()) {

        File[] listaImg = path.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The .jpg match is case-insensitive here, while containsImage accepts only
                // entries ending in lower-case ".jpg".
                return (name.toLowerCase().endsWith(".jpg"));
            }
        });
        ArrayList<String> listaFoto = new ArrayList<>();
        String sid = "";
        String nameImg = "";
        for (int i = 0; i < listaImg.length; i++) {
            if (i == 0) {
                // sid is the second underscore-separated part of whichever file listFiles returns
                // first, for example "77" from "FOTO_77_x.jpg". listFiles guarantees no order, and
                // every zip of this run carries that one sid.
                sid = listaImg[i].getName().split("_")[1];
            }
            listaFoto.add(listaImg[i].toString());
            // nameImg collects every photo path, so each batch's log line lists all photos, not
            // just that batch.
            nameImg = nameImg + listaImg[i].toString() + ",";
        }

        // The else branch runs both when there are no jpgs and when the device is offline, even
        // though its log text mentions only missing jpgs.
        if (listaFoto.size() > 0 && NetworkManager.getInstance(context).isOnline()) {

            File imgZip = null;
            List<String> listaFotoToZip = new ArrayList<>();
            int imageLimit = 25 ;
            int totalImages = listaFoto.size();
            // For example, 60 photos with a limit of 25 give ceil(2.4) = 3 zips holding 25, 25 and
            // 10.
            int numZip = (int) Math.ceil((double) totalImages / imageLimit) ;

            for (int i = 0; i < numZip; i++) {
                boolean zipCompleto = false;

                try {

                    // Log di controllo
                    if (SettingsManager.getInstance(context).isChklog()) {
                        String testo = Utils.getCurrentTimestamp() + " - Utils metodo verificaImageForZIP: elenco immagini da trasmettere e da inserire nello zip: "+ StringUtils.chop(nameImg);;
                        appendLog(context, testo);
                    }

                    // svuotare la sottolista precedente rimuove da listaFoto le foto già inserite nello zip
                    listaFotoToZip.clear();
                    // listaFotoToZip is a subList view of listaFoto, so each pass takes the next
                    // photos (up to 25) from the head. The clear on the following pass drops this
                    // batch from listaFoto whether or not its zip succeeded. On the first pass it
                    // is still the empty ArrayList, so clear does nothing.
                    listaFotoToZip = listaFoto.subList(0, Math.min(imageLimit, listaFoto.size()));

                    // The name is img_<n>_<sid>_<yyyyMMddHHmmss>.zip. dateZip reads the part at
                    // index 2 as the sid, so a sid containing an underscore would be split there.
                    imgZip = new File(path + "/" + "img_" + (i + 1) + "_" + sid + "_"+Utils.getCurrentTimestampF() + ".zip");
                    // The zip is written under another name and renamed when complete: dateZip, run on
                    // the main thread by checkWsFoto, deletes a .zip that holds no jpg yet.
                    File zipInCorso = new File(imgZip + ".part");
                    createZipImages(listaFotoToZip, zipInCorso.toString(), context);
                    // The rename result is the only success signal: the batch's photos are deleted
                    // only when the finished zip has its final .zip name.
                    zipCompleto = zipInCorso.renameTo(imgZip);


                }  catch (IOException e) {
                    // After a failed zip the .part file is removed; the batch's photos stay in
                    // files/image on disk.
                    new File(imgZip + ".part").delete();
                    if (SettingsManager.getInstance(context).isChklog()) {
                        String testo = Utils.getCurrentTimestamp() + " - " + "Utils metodo verificaImageForZIP: eccezione IOException metodo createZipImages: " + e.getMessage();
                        Utils.appendLog(context, testo);
                    }
                } finally {

                    try {
                        if (zipCompleto) deleteFileFolderImageAfterZip(context, listaFotoToZip);
                    }catch (Exception e) {
                        if (SettingsManager.getInstance(context).isChklog()) {
                            String testo = Utils.getCurrentTimestamp() + " - " + "Utils metodo verificaImageForZIP: eccezione IOException metodo deleteFileFolderImageAfterZip: " + e.getMessage();
                            Utils.appendLog(context, testo);
                        }
                    }
                    // containsImage also deletes a zip that has no jpg entry. If the rename
                    // failed, imgZip doesn't exist, so containsImage logs a read error and returns
                    // false, and no upload is attempted.
                    if(Utils.containsImage(context, imgZip) && NetworkManager.getInstance(context).isOnline()){
                        NetworkManager.getInstance(context).chiamataPHPFoto(imgZip.toString());
                    }
                }

            }

        }else{
            if (SettingsManager.getInstance(context).isChklog()) {
                String testo1 = Utils.getCurrentTimestamp() + " - Utils: metodo verificaImageForZIP: non sono presenti jpg " + " nella cartella image, quindi non crea nessuno zip per trasmettere le foto";
                appendLog(context, testo1);
            }

        }

    }

}

    /**
     * Adds each existing path as a top-level entry named by file name only, skipping missing paths
     * without notice. The output is opened in append mode, so an existing file at zipPath gets the
     * new archive written after its bytes. Closing the stream writes the zip's central directory,
     * and IOException propagates to the caller.
     */
    public static void createZipImages(List<String> imagePaths, String zipPath, Context context) throws IOException {


        try (FileOutputStream fileOutputStream = new FileOutputStream(zipPath, true);
             ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream))) {
            byte[] buffer = new byte[4096];
            String nameImg = "Creato file zip con le seguenti immagini: ";
            for (String imagePath : imagePaths) {
                File file = new File(imagePath);
                if (file.exists()) {
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zipOutputStream.putNextEntry(zipEntry);

                    try (FileInputStream inputStream = new FileInputStream(file);
                         BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                        int bufferRead;
                        while ((bufferRead = bufferedInputStream.read(buffer)) != -1) {
                            zipOutputStream.write(buffer, 0, bufferRead);
                        }
                    }
                    // Only files actually added to the zip enter the logged list.
                    nameImg = nameImg + file.getName() +",";
                    zipOutputStream.closeEntry();
                }
            }
            if(SettingsManager.getInstance(context).isChklog()){
                Utils.appendLog(context, Utils.getCurrentTimestamp() + " - Utils: "+StringUtils.chop(nameImg));
            }
        }

    }

    /**
     * Extracts every entry under destDirectory, creating folders as needed and overwriting files
     * that already exist there.
     */
    public static void unzipFile(String zipFilePath, String destDirectory) throws IOException {

        byte[] buffer = new byte[4096];
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // The trailing separator makes the prefix test exact: with destination /x/img, an entry
        // resolving to /x/img2/a.jpg doesn't start with "/x/img/" and is skipped.
        String destCanonicalPath = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            while (zipEntry != null) {
                String fileName = zipEntry.getName();
                File newFile = new File(destDirectory, fileName);
                // le voci che puntano fuori dalla cartella di destinazione vengono ignorate
                if (!newFile.getCanonicalPath().startsWith(destCanonicalPath)) {
                    zipInputStream.closeEntry();
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                }
                if (!zipEntry.isDirectory()) {
                    // Parent folders are created here because a file entry can come before, or
                    // without, an entry for its directory.
                    File parentDir = newFile.getParentFile();
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    try (FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                         BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
                        int bufferRead;
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive, so each loop copies exactly one file.
                        while ((bufferRead = zipInputStream.read(buffer)) != -1) {
                            bufferedOutputStream.write(buffer, 0, bufferRead);
                        }
                    }
                } else {
                    newFile.mkdirs();
                }
                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }
        }
    }

    /**
     * Returns the last match and logs each one. For "err a_1.jpg, b-2.jpg" it finds "a_1.jpg" and
     * then "2.jpg", since \w excludes the hyphen, and returns "2.jpg". The match is
     * case-sensitive, so ".JPG" names are not found; with no match it returns "".
     */
    public static String checkImageFromError(Context context, String str){

        // Crea il pattern per cercare "nome_immagine.jpg"
        String regex = "\\b\\w+\\.jpg\\b";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);

        String nameImg = "";
        // Estrai i nomi delle immagini dalla stringa
        while (matcher.find()) {
            nameImg = matcher.group();
            if (SettingsManager.getInstance(context).isChklog()){
                appendLog(context, Utils.getCurrentTimestamp() + " - Utils: metodo checkImageFromError per importZip.php andato in errore: foto da trasmettere in ftp " + nameImg );
            }
        }

        if (nameImg.isEmpty() && SettingsManager.getInstance(context).isChklog()) {
            appendLog(context, "Metodo checkImageFromError:  immagine non trovata nello zip: " + str + " - "+ Utils.getCurrentTimestamp());
        }

        return nameImg;

    }

    /**
     * Copies only the entry whose name equals nameJpg exactly to destDirectory, which must already
     * exist or FileOutputStream throws. It stops at the first match and returns true once the file
     * is written. A missing entry or any IOException returns false, and the error is logged.
     */
    public static boolean unZipSingleImage(Context context, String zipFilePath, String destDirectory, String nameJpg) {
        boolean flag = false;
        try (FileInputStream fis = new FileInputStream(zipFilePath);
             BufferedInputStream bis = new BufferedInputStream(fis);
             ZipInputStream zis = new ZipInputStream(bis)) {

            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                if (fileName.equals(nameJpg)) {
                    String filePath = destDirectory + File.separator + fileName;
                    try (FileOutputStream fos = new FileOutputStream(filePath);
                         BufferedOutputStream bos = new BufferedOutputStream(fos)) {

                        // A 1 KB buffer here, against 4 KB in unzipFile; the size affects speed
                        // only.
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                    }
                    flag = true;
                    break;
                }
                zis.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (SettingsManager.getInstance(context).isChklog()) {
                appendLog(context, "Metodo unZipSingleImage:  errore nell'estrazione dell'immagine " + nameJpg + " dal file zip: " + zipFilePath + " ERRORE: " + e.getMessage() + " - " + Utils.getCurrentTimestamp());
            }
        }
        return flag;
    }

    /**
     * "a.b.jpg" gives "jpg"; ".profile" gives "" because its only dot is at index 0; "name." gives
     * ""; "readme" gives "".
     */
    public static String getFileExtension(String fileName) {
        if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
            return fileName.substring(fileName.lastIndexOf(".") + 1);
        else return "";

    }

    /**
     * Returns true at the first entry ending in lower-case ".jpg". Otherwise it deletes the file
     * and returns false. A file that can't be opened or read, including one that doesn't exist,
     * ends in the catch and returns false without being deleted.
     */
    public static boolean containsImage(Context context, File file) {
        try (FileInputStream fis = new FileInputStream(file);
             ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                if (entryName.endsWith(".jpg")) {
                    return true;
                }
            }
            // The loop ends only with zipEntry null, so every readable archive without a jpg gets
            // here. The "does not exist" log line also appears when the file exists but delete
            // fails.
            if(zipEntry == null){
                if(file.exists() &&  file.delete()){
                    if (SettingsManager.getInstance(context).isChklog()) {
                        String testo = Utils.getCurrentTimestamp() + " - " + "Metodo containsImage al login dell'operatore il giorno dopo alla gestione di un nuovo brd:  il file zip " + file + " non contiene immagini jpg quindi viene cancellato";
                        Utils.appendLog(context, testo);
                    }

                }else {
                    if (SettingsManager.getInstance(context).isChklog()) {
                        String testo = Utils.getCurrentTimestamp() + " - " + "Metodo containsImage al login dell'operatore il giorno dopo alla gestione di un nuovo brd:  il file zip " + file + " non esiste nella cartella image del palmare";
                        Utils.appendLog(context, testo);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (SettingsManager.getInstance(context).isChklog()) {
                String testo = Utils.getCurrentTimestamp() + " - " + "Metodo containsImage: errore nella lettura del file zip " + file + ": " + e.getMessage();
                Utils.appendLog(context, testo);
            }
        }
        return false;
    }

    /**
     * Returns the sid of each zip in files/image that still holds a jpg, one per zip, so a sid can
     * repeat. Zips without a jpg are deleted along the way, and .part files are skipped because
     * they don't end in .zip.
     */
    public static ArrayList<String> dateZip(Context context){

        ArrayList<String> listaSid = new ArrayList<>();
        File path = Utils.getFilesFolder(context, "image");
        if (path.exists()) {

            File[] listaZip = path.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (name.toLowerCase().endsWith(".zip"));
                }
            });
            String nameZip = "";
            for (int i = 0; i < listaZip.length; i++) {
                if (Utils.containsImage(context, listaZip[i])) {
                    // For "img_2_77_<stamp>.zip" split gives img, 2, 77 and "<stamp>.zip", so
                    // index 2 is "77". The replace matters only for a name like "img_2_77.zip",
                    // and a name with fewer than three parts throws.
                    listaSid.add(listaZip[i].getName().split("_")[2].replace(".zip", ""));
                    nameZip = nameZip + listaZip[i] + ",";
                }
            }
            if (!nameZip.isEmpty()) {
                if(SettingsManager.getInstance(context).isChklog()){
                    Utils.appendLog(                context, Utils.getCurrentTimestamp() + " - Utils metodo dateZip: elenco file zip presenti nella cartella image:" + StringUtils.chop(nameZip));
                }

            }

        }

        return listaSid;

    }


    public static File[] getlistFileCache(String prefisso_foto, Context context){

        // Only the file name is upper-cased, so prefisso_foto must be upper case to match; it
        // matches anywhere in the name. The result is null if the cache dir can't be listed.
        return context.getCacheDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File direcotry, String fileName) {
                return fileName.toUpperCase().contains(prefisso_foto);
            }
        });

    }


    public static File[] getlistFileGallery(String prefisso_foto, Context context){

        String path = Utils.getFilesFolder(context, "image") + "/Gallery";
        // Only files directly in image/Gallery are checked, not the TR subfolders. listFiles
        // returns null when Gallery doesn't exist.
        return (new File(path)).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File direcotry, String fileName) {
                return fileName.toUpperCase().startsWith(prefisso_foto);
            }
        });

    }


public static File[] getlistFileZip(Context context){

    File pathcollector = Utils.getFilesFolder(context, "image");

    // Returns every .zip name in files/image, case-insensitively, including zips that hold no
    // image.
    return pathcollector.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File direcotry, String fileName) {
            return (fileName.toLowerCase().endsWith(".zip"));
        }
    });
}

    public static File[] getlistFileImage(Context context) {

        File pathcollector = Utils.getFilesFolder(context, "image");

        // Returns the jpgs still waiting in files/image; checkFotoAndCallPhp uses the array length
        // as the count of photos to send.
        return pathcollector.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File direcotry, String fileName) {
                return (fileName.toLowerCase().endsWith(".jpg"));
            }
        });
    }

    /**
     * Shipments whose consegnata equals str_si (ignoring case) keep their gallery photos. For
     * every other shipment, each file in its gallery folder whose name contains its spedition id
     * is deleted. Nothing happens when image/Gallery is missing.
     */
    public static void deleteFileGalleryNoSpeCons(Context context, List<Spe> speList) {

        ArrayList<PhotoSummary> listaFotoGallery = new ArrayList<>();
        String path = Utils.getFilesFolder(context, "image") + "/Gallery";
        if(new File(path).exists()){

            for (int i = 0; i < speList.size(); i++) {

                if(speList.get(i).getConsegnata().equalsIgnoreCase(context.getResources().getString(R.string.str_si))){
                    if(SettingsManager.getInstance(context).isChklog()) {
                        String testo = Utils.getCurrentTimestamp() + " - Metodo deleteFileGalleryNoSpeCons: spedizione " + speList.get(i).getSpeditionNumber() + " consegnata , le immagini rimangono nella gallery";
                        Utils.appendLog(context, testo);
                    }

                }else{


                    // getFolderTR chooses the folder, so non-TR shipments are searched in the
                    // Gallery root itself.
                    listaFotoGallery = searchInDirectory((new File(path + Utils.getFolderTR(speList.get(i)))), speList.get(i).getSpeditionId());
                    if(listaFotoGallery.size()>0){
                        for (int j = 0; j < listaFotoGallery.size(); j++) {

                            File fileImgGalleryDaCancellare = new File(listaFotoGallery.get(j).getPathimage());
                            if(fileImgGalleryDaCancellare.delete()){
                                if(SettingsManager.getInstance(context).isChklog()) {
                                    String testo = Utils.getCurrentTimestamp() + " - Metodo deleteFileGalleryNoSpeCons: spedizione " + speList.get(i).getSpeditionNumber() + " NON consegnata , ma sono presenti foto nella gallery. Foto cancellata "+listaFotoGallery.get(j).getNameimage()+" - " + Utils.getCurrentTimestamp();
                                    Utils.appendLog(context, testo);
                                }

                            }else{
                                if(SettingsManager.getInstance(context).isChklog()) {
                                    String testo = Utils.getCurrentTimestamp() + " - Metodo deleteFileGalleryNoSpeCons: spedizione " + speList.get(i).getSpeditionNumber() + " NON consegnata , ma sono presenti foto nella gallery. Foto NON cancellata "+listaFotoGallery.get(j).getNameimage()+" - " + Utils.getCurrentTimestamp();
                                    Utils.appendLog(context, testo);
                                }

                            }

                        }
                    }


                }


            }
        }
    }

    /**
     * The target is folderName plus getFolderTR(sped), created with mkdirs including missing
     * parents. If creation fails the method returns without copying. Names already present are
     * skipped, not overwritten, and a failed copy is logged while the loop goes on.
     */
    public static void createDirectoryAndAddJpgs(String folderName, File[] lisyFoto, Context context, Spe sped) {

        String directoryPath = folderName+getFolderTR(sped); // Specificate il percorso della directory che si desidera creare
        // Crea un oggetto File per rappresentare la directory
        File directory = new File(directoryPath);

        // Controlla se la directory esiste già, altrimenti creala
        if (!directory.exists()) {

            if (directory.mkdirs()) {
                if (SettingsManager.getInstance(context).isChklog()) {
                    String testo = Utils.getCurrentTimestamp() + " - Utils: Metodo createDirectoryAndAddJpgs per la galleria foto: Directory creata con successo: " + directory.getAbsolutePath();
                    Utils.appendLog(context, testo);
                }
            } else {
                if (SettingsManager.getInstance(context).isChklog()) {
                    String testo = Utils.getCurrentTimestamp() + " - Utils: Metodo createDirectoryAndAddJpgs per la galleria foto: Errore durante la creazione della directory " + directory.getAbsolutePath();
                    Utils.appendLog(context, testo);
                }
                return;
            }
        }

        // Scrivi il file di destinazione nella nuova directory
        for(File jpgFile: lisyFoto){
            try {
                File sourceFile = new File(jpgFile.toURI()); // Specificate il percorso del file sorgente
                File destinationFile = new File(directory, sourceFile.getName());
                // Controlla se  il file non esiste già nella cartella
                if (!(new File(directory, sourceFile.getName())).exists()) {

                    // Copia il file dalla sorgente alla destinazione
                    copyFile(sourceFile, destinationFile);
                    if (SettingsManager.getInstance(context).isChklog()) {
                        String testo = Utils.getCurrentTimestamp() + " - Utils: Metodo createDirectoryAndAddJpgs per la galleria foto: File " + sourceFile + " copiato in " + destinationFile;
                        Utils.appendLog(context, testo);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (SettingsManager.getInstance(context).isChklog()) {
                    String testo = Utils.getCurrentTimestamp() + " - Utils: Metodo createDirectoryAndAddJpgs per la galleria foto: errore durante la copia del file " + jpgFile + ": " + e.getMessage();
                    Utils.appendLog(context, testo);
                }
            }
        }

    }

    /**
     * Deletes each given path; only successful deletes are logged, and their message says "cache"
     * whatever folder the path is in.
     */
    public static void deleteJpgGalleryOnBackPressed(ArrayList<String> fileCacheDaEliminare, Context contex){

        for (int i = 0; i < fileCacheDaEliminare.size(); i++) {
            // Crea un oggetto File corrispondente al percorso fornito
            File file =new File(fileCacheDaEliminare.get(i));
            // Elimina il file
            if (file.delete()) {
                if (SettingsManager.getInstance(contex).isChklog()) {

                    String testo = Utils.getCurrentTimestamp() + " - Utils: cancellata immagine dalla cache = " + file.getAbsolutePath();
                    Utils.appendLog(contex, testo);
                }
            }
        }

    }

    /**
     * For original type "TR_X" and id "42" it returns "/TR_X_42". "TR" may appear anywhere in the
     * type; without it, or with a null shipment, it returns "" and the Gallery root is used.
     */
    public static String getFolderTR(Spe spedizioneDaControllare){

        return (spedizioneDaControllare != null && spedizioneDaControllare.getSpe_type_originale().contains("TR")) ? "/" + spedizioneDaControllare.getSpe_type_originale() + "_" + spedizioneDaControllare.getSpeditionId() : "";

    }

// Funzione per copiare un file dalla sorgente alla destinazione
    private static void copyFile(File sourceFile, File destinationFile) throws IOException {
        // The destination is created or truncated before the source is read; bytes are copied 1 KB
        // at a time.
        try (
            FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
            FileInputStream fileInputStream = new FileInputStream(sourceFile)
        ) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fileInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }
        }
    }

    /**
     * Returns PhotoSummary(absolute path, name) for each file whose name contains searchTerm. A
     * missing folder or a plain file makes listFiles return null, which gives an empty list.
     */
    public static ArrayList<PhotoSummary> searchInDirectory(File directory, String searchTerm) {
        File[] files = directory.listFiles();
        ArrayList<PhotoSummary> listaPhotoDir = new ArrayList<>();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Se c'è una directory, chiama ricorsivamente la funzione per cercare all'interno di essa
                    searchInDirectory(file, searchTerm);
                } else if (file.getName().contains(searchTerm)) {
                    // Se il file contiene la stringa cercata, aggiungilo alla lista
                    listaPhotoDir.add(new PhotoSummary(file.getAbsolutePath(),file.getName()));
                }
            }
        }
        // The returned list holds only files that sit directly in directory.
        return listaPhotoDir;
    }

    /**
     * Removes the folder and all its contents; a path that doesn't exist is left alone.
     */
    public static void deleteFolderGallery(String folderPath) {

        // Crea un oggetto File corrispondente al percorso fornito
        File folder = new File(folderPath);

        // Verifica se la cartella esiste
        if (folder.exists()) {
            // Elimina la cartella ricorsivamente
            deleteRecursive(folder);

        }
    }

    // Metodo ricorsivo per eliminare la cartella e il suo contenuto
    private static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a non-empty directory; each
        // failure is ignored.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * dateZip runs first, which removes zips with no jpg and counts the rest. If any remain and
     * the device is online, every .zip left in files/image is sent. With none left, the method
     * clears the running flag and falls back to FTP for loose jpgs.
     */
    public static void checkFotoAndCallPhp(Context context){
        ArrayList<String> listaSID = Utils.dateZip(context);

        if(SettingsManager.getInstance(context).isChklog()) {
            String testo2 = Utils.getCurrentTimestamp() + " - Utils: numero zip da trasmettere al server: "+listaSID.size();
            Utils.appendLog(context, testo2);
        }
        if(listaSID.size() > 0){
            // controlla se c'è copertura rete
            if(NetworkManager.getInstance(context).isOnline()) {
                // Listed after dateZip has deleted the jpg-less zips, so this holds the zips it
                // kept, plus any it couldn't read.
                File[] zipPresenti = Utils.getlistFileZip(context);
                for (int i = 0; i < zipPresenti.length; i++) {

                    if(SettingsManager.getInstance(context).isChklog()) {
                        String testo2 = Utils.getCurrentTimestamp() + " - Utils: esegue metodo chiamataPHPFoto per invio file zip " + zipPresenti[i].getName();
                        Utils.appendLog(context, testo2);
                    }

                    // The running flag is cleared before each call, so every chiamataPHPFoto
                    // starts with it false.
                    NetworkManager.getInstance(context).setInvioFotoRunning(false);
                    NetworkManager.getInstance(context).chiamataPHPFoto(zipPresenti[i].getAbsolutePath());

                }
            }else{
                if(SettingsManager.getInstance(context).isChklog()) {
                    String testo2 = Utils.getCurrentTimestamp() + " - Utils: sono presenti file zip da trasmettere dopo login ma la copertura rete = false, quindi la chiamata importZip2.php non viene eseguita ";
                    Utils.appendLog(context, testo2);
                }

            }
        }else{

            if(SettingsManager.getInstance(context).isChklog()) {
                String testo2 = Utils.getCurrentTimestamp() + " - Utils: non sono presenti file zip da trasmettere. Controlla ed esegue l'invio tramite ftp nel caso siano presenti foto nella cartella image.";
                Utils.appendLog(context, testo2);
            }
            NetworkManager.getInstance(context).setInvioFotoRunning(false);
            int numImageDaSpedire = Utils.getlistFileImage(context).length;
            if(numImageDaSpedire > 0){

                if(SettingsManager.getInstance(context).isChklog()) {
                    String testo3 = Utils.getCurrentTimestamp() + " - Utils: sono presenti " + numImageDaSpedire + " immagini da spedire al server, esegue metodo invioFotoTramiteFtp";
                    Utils.appendLog(context, testo3);
                }

                NetworkManager.getInstance(context).invioFotoTramiteFtp();
            }
        }
    }

    /**
     * For each shipment with consegnata "NO" (ignoring case) whose spe_unique is in
     * FlagLoadingManager's delivered list, deletes that flag. A count of exactly 1 is logged as
     * success and anything else as KO.
     */
    public static void deleteFlagLoadingForSpeOpen(Context context, ArrayList<Spe> listaSpediziniIstanceDb) {

        for (Spe spedizioneIstanceAll : listaSpediziniIstanceDb) {

            // The list is fetched again on each pass, so it reflects deletions made in earlier
            // passes.
            ArrayList<String> listaFlag = FlagLoadingManager.getInstance(context).getListFlagLoadingConsegnate();
            if(spedizioneIstanceAll.getConsegnata().equalsIgnoreCase("NO") && listaFlag.contains(spedizioneIstanceAll.getSpe_unique())){

                int deletedCount = FlagLoadingManager.getInstance(context).delete(context, spedizioneIstanceAll.getSpe_unique());
                if(deletedCount == 1){
                    if(SettingsManager.getInstance(context).isChklog()) {
                        String testo = Utils.getCurrentTimestamp() + " - Utils effettuato login: riaperta la spedizione chiusa "+spedizioneIstanceAll.getSpeditionNumber()+" e cancellata sul FLAG CARICO OK, numero record cancellati = "+deletedCount;
                        Utils.appendLog(context,testo);
                    }
                }else{
                    if(SettingsManager.getInstance(context).isChklog()) {
                        String testo = Utils.getCurrentTimestamp() + " - Utils  effettuato login: riaperta la spedizione chiusa "+spedizioneIstanceAll.getSpeditionNumber()+" e cancellazione KO sul FLAG CARICO, numero record cancellati ="+deletedCount;
                        Utils.appendLog(context,testo);
                    }

                }
            }

        }

    }


    /**
     * Maps the type case-insensitively against string resources: IT, SP, RT or PR (shared), and SL
     * or SR (shared). Any other type returns null, which callers must handle.
     */
    public static Drawable getBorderColorMultibolla(String type, Context context){

        if(type.equalsIgnoreCase(context.getString(R.string.str_type_IT))){

            return  ContextCompat.getDrawable(context, R.drawable.border_it);

        }else if(type.equalsIgnoreCase(context.getString(R.string.str_type_SP))){

            return  ContextCompat.getDrawable(context, R.drawable.border_sp);

        }else if(type.equalsIgnoreCase(context.getString(R.string.str_type_RT)) || type.equalsIgnoreCase(context.getString(R.string.str_type_PR))){

            return  ContextCompat.getDrawable(context, R.drawable.border_pr_rt);

        }else if(type.equalsIgnoreCase(context.getString(R.string.str_type_SL)) || type.equalsIgnoreCase(context.getString(R.string.str_type_SR))){

            return  ContextCompat.getDrawable(context, R.drawable.border_sl_sr);

        }

        return null;

    }


    /**
     * The first matching branch wins; NN/NS and the TR variants have colours here but no border in
     * getBorderColorMultibolla, and any unknown type falls back to activity_bg.
     */
    public static int getColor(String type, Context context) {

        if (type.equalsIgnoreCase(context.getString(R.string.str_type_SL)) || type.equalsIgnoreCase(context.getString(R.string.str_type_SR))) {
            return context.getResources().getColor(R.color.colorSpeSLSR);
        } else if (type.equalsIgnoreCase(context.getString(R.string.str_type_NN)) || type.equalsIgnoreCase(context.getString(R.string.str_type_NS))) {
            return context.getResources().getColor(R.color.colorSpeNNNS);
        } else if (type.equalsIgnoreCase(context.getString(R.string.str_type_IT))) {
            return context.getResources().getColor(R.color.colorSpeIT);
        } else if (type.equalsIgnoreCase(context.getString(R.string.str_type_SP))) {
            return context.getResources().getColor(R.color.colorSpeSP);
        } else if (type.equalsIgnoreCase(context.getString(R.string.str_type_TR_RT)) || type.equalsIgnoreCase(context.getString(R.string.str_type_RT)) || type.equalsIgnoreCase(context.getString(R.string.str_type_PR))) {
            return context.getResources().getColor(R.color.reclamation_bg);
        }else if (type.equalsIgnoreCase(context.getString(R.string.str_type_TR_SL))) {
            return context.getResources().getColor(R.color.colorSpeTRSL);
        }

        return context.getResources().getColor(R.color.activity_bg);

    }


    public static int getWidthScreen(Context context){

        // Pixels in the current orientation, so width and height swap when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeightScreen(Context context){

        return context.getResources().getDisplayMetrics().heightPixels;
    }
    //return true if the screen diagonal is at least 7 inches
    public static boolean isTablet(Context context) {

        // For example 1200×1920 px at 240 dpi on both axes gives 5 and 8 inches, and sqrt(25 + 64)
        // ≈ 9.43 returns true; 720×1280 at 320 dpi gives 2.25 and 4 inches, and sqrt(21.06) ≈ 4.59
        // returns false.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        // An int pixel count divided by the float dpi gives a float, so fractional inches are
        // kept.
        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        if (screenInches >= 7.0){
            return true;
        }else{
            return false;
        }

    }


    //return the screen diagonal in inches
    public static double screenSize(Context context) {

        // Same diagonal formula as isTablet, returning the value instead of comparing it with 7.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        return screenInches ;

    }

    //return true if the screen layout size is large or xlarge
    public static boolean isTablet2(Context context) {

        // The mask keeps only the size bits of screenLayout: LARGE and XLARGE give true, and
        // SMALL, NORMAL or UNDEFINED give false. This uses the configuration bucket, not physical
        // size, so it can disagree with isTablet.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean flag = false;

        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                flag = true;
                break;
        }

        return flag;

    }
}
