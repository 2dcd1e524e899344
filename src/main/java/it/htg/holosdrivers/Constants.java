/*
 * Collects app-wide constants: storage folder names, file prefixes and extensions for CSV, log,
 * PDF, image and zip files, server URL fragments and separators, SharedPreferences keys,
 * notification ids and LED timings. It also holds one static barcode-reader slot. getBarcodeObject
 * returns whatever was last assigned to barcodeReader, which is null until some code sets it.
 */
package it.htg.holosdrivers;

import android.os.Environment;

import com.honeywell.aidc.BarcodeReader;

import java.io.File;

public class Constants {
    //DOWNLOAD DEI PDF
    public static final String DOWNLOAD_PDF_FOLDER = Environment.DIRECTORY_DOWNLOADS + File.separator + "HolosDrivers" + File.separator;

    /* CREAZIONE DELL'URL */
    public static final String URL_PROTOCOL = "http://";

    /**
     * The leading slash means these two names are meant to be appended straight onto a directory
     * path.
     */
    public static final String FileNameZip = "/Foto.zip";
    public static final String FileNameFolderGallery = "/Gallery";
    public static final String URL_CONCAT = "§";
    /**
     * This is a format pattern: String.format(URL_PARAMS, "x") gives "&params=x".
     */
    public static final String URL_PARAMS = "&params=%s";

    public static final String URL_NOTES_CONCAT = "_";
    public static final String URL_ACCESSORIES_CONCAT = "_";
    public static final String URL_DOCUMENTS_CONCAT = "_";
    public static final String URL_CONTACTS_CONCAT = "_";
    public static final String URL_CONCAT_XML = "&";


    /* Notification Ids */
    public static final int MSG_NOTIFICATION_ID = 1;
    /**
     * Notifications posted with the same id replace each other, so the message and upload
     * notifications need distinct ids.
     */
    public static final int UPLOADING_NOTIFICATION_ID = 2;

    /* Suffissi files */
    public static final String FILE_EXTENSION = ".CSV";
    public static final String FILE_EXTENSION_ZIP = ".zip";
    public static final String FILE_EXTENSION_LOG = ".LOG";
    public static final String FILE_PREFIX = "GPS_";
    public static final String FILE_PREFIXLOG = "LOGPLM_";
    public static final String PDF_EXTENSION = ".pdf";
    public static final String IMAGE_EXTENSION = ".jpg";
    public static final String IMAGE_FOLDER = "image";
    /**
     * This resolves to "image/tmp", a relative path under the image folder.
     */
    public static final String IMAGE_TMP_FOLDER = IMAGE_FOLDER + "/tmp";

    public static final String FILE_FOLDER = "files";
    public static final String FILE_FOLDER_PDF = "pdf";
    public static final String FILE_FOLDER_LOG = "logs";


    /* Varie */
    public static final String URL = "/shwl.aspx?database=%s&command=%s";


    /* Costanti preferenze in sharedPreferences */
    public static final String PREF_PHOTO_INDEX = "PrefPhotoIndex";
    public static final String PREF_PHOTO_CAS_INDEX = "PrefPhotoCasIndex";
    public static final String PREF_PHOTO_DDT_INDEX = "PrefPhotoDdtIndex";
    public static final String PREF_HOLOS_DRIVERS = "PrefHolosDrivers";

    /* TAG VARI*/
    public static final String LOG_TAG = "HTG";

    /* LED */
    public static final int LED_ON_MS = 500;
    public static final int LED_OFF_MS = 300;

    /**
     * This is public, static and mutable, so any code can replace the reader that getBarcodeObject
     * hands out.
     */
    public static BarcodeReader barcodeReader;

    public static BarcodeReader getBarcodeObject() {
        return barcodeReader;
    }

}
