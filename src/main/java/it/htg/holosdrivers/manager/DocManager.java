/*
 * Manages the documents table and the PDF files it points to. downloadFolderFile drives the flow:
 * it parses a server response and hands the document list to BordereauManager. It wipes the PDF
 * folder and the table when the stored date is not today or the stored bordereau code differs from
 * the current one. Then, for each document flagged for download, it records the document with
 * addDocLink or updateDocLink and queues new ones through the system DownloadManager. On Android Q
 * and later the file lands in Downloads and is then moved into a folder named after its idspe.
 */
package it.htg.holosdrivers.manager;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import it.htg.holosdrivers.Constants;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.model.DocLink;
import it.htg.holosdrivers.response.DocumentsResponse;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;

public class DocManager {
	private Resources res;
	private static final String TAG = DocManager.class.getSimpleName();
	public static final String TABLE_NAME = "documents";
	private static DocManager instance;
	/**
	 * Static, so the context from the first getInstance call serves every later call.
	 */
	private static Context context;
	private HtgDbHelper helper;

	protected AlertDialog dialog = null;

	private String file = "";
	private String link = "";
	private String idSpe = "";
	private String dataOdierna = "";
	private String rete = "";
	/**
	 * Public and filled only by the Cursor constructor; the instance methods take the code from
	 * BordereauManager or from the table instead.
	 */
	public String codicebrd = "";

	// ########## CONSTRUCTOR ##############
	private DocManager(Context ctx) {
		context = ctx;
		// Resources supply the charset name used for URL decoding and the str_si value compared
		// against each document's download flag.
		res = context.getResources();
		helper = new HtgDbHelper(context);

	}

	/**
	 * Builds a row holder from the cursor's current row by column name; the cursor must already be
	 * on a row.
	 */
	private DocManager(Cursor cursor) {
		file = cursor.getString(cursor.getColumnIndex("file"));
		link = cursor.getString(cursor.getColumnIndex("link"));
		idSpe = cursor.getString(cursor.getColumnIndex("idspe"));
		dataOdierna = cursor.getString(cursor.getColumnIndex("dataodierna"));
		codicebrd = cursor.getString(cursor.getColumnIndex("codicebrd"));
		rete = cursor.getString(cursor.getColumnIndex("rete"));
	}

	// ########### SINGLETON ##############

	public static synchronized DocManager getInstance(Context context) {
		if (instance == null) {
			instance = new DocManager(context);

		}

		return instance;
	}

	// ########### DB OPERATIONS

	public void addDocLink(DocLink docLink) throws UnsupportedEncodingException {

		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();

		// The text is URL-decoded with the charset named in str_encodingUTF8, then any remaining
		// "%20" becomes "_"; that literal survives decoding only if the input was encoded twice,
		// e.g. "a%2520b" decodes to "a%20b" and is stored as "a_b".
		values.put("file", URLDecoder.decode(docLink.getFile(), res.getString(R.string.str_encodingUTF8))
				.replace("%20", "_"));
		values.put("link", URLDecoder.decode(docLink.getLink(), res.getString(R.string.str_encodingUTF8))
				.replace("%20", "_"));
		values.put("idspe", docLink.getIdSpe());
		values.put("dataodierna", docLink.getDataOdierna());
		// The bordereau code comes from the first entry of BordereauManager's list, so that list
		// must hold at least one element when this runs.
		values.put("codicebrd", BordereauManager.getInstance(context).getBrdList().get(0).getBrdIntCode());
		values.put("rete", docLink.getRete());
		db.insert(TABLE_NAME, null, values);
		DLog.d("addDocLink :" + docLink.getFile() + "-" + docLink.getIdSpe() + "-" + docLink.getLink());
		db.close();
	}

	public int updateDocLink(DocLink docLink) throws UnsupportedEncodingException {
		SQLiteDatabase db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		// Same value transformation as addDocLink, and the row is matched on the transformed file,
		// so it finds rows addDocLink stored from the same DocLink file; returns how many rows
		// changed.
		values.put("file", URLDecoder.decode(docLink.getFile(), res.getString(R.string.str_encodingUTF8))
				.replace("%20", "_"));
		values.put("link", URLDecoder.decode(docLink.getLink(), res.getString(R.string.str_encodingUTF8))
				.replace("%20", "_"));
		values.put("idspe", docLink.getIdSpe());
		values.put("dataodierna", docLink.getDataOdierna());
		values.put("codicebrd", BordereauManager.getInstance(context).getBrdList().get(0).getBrdIntCode());
		values.put("rete", docLink.getRete());
		// updating row
		int updated = db.update("documents", values, "file=?", new String[] { URLDecoder.decode(
				docLink.getFile(), res.getString(R.string.str_encodingUTF8)).replace("%20", "_") });
		return updated;
	}

	private ContentValues getDocValues(String file, String link, String idSpe, String dataOdierna, String codicebrd,
			String rete) {
		ContentValues val = new ContentValues();

		val.put("file", file);
		val.put("link", link);
		val.put("idspe", idSpe);
		val.put("dataodierna", dataOdierna);
		val.put("codicebrd", codicebrd);
		val.put("rete", rete);

		return val;
	}

	public String getValueCodBrd() {
		String value = "";

		SQLiteDatabase db = new HtgDbHelper(context).getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		qb.setDistinct(true);
		Cursor cursor = qb.query(db, new String[] { "codicebrd" }, null, null, null, null, null);
		// DISTINCT gives one row per code and the loop keeps the last, so the result is "" on an
		// empty table and just one of the codes when several are stored.
		while (cursor.moveToNext()) {
			value = cursor.getString(cursor.getColumnIndex("codicebrd"));
		}
		cursor.close();
		db.close();
		return value;

	}

	/**
	 * Removes only the rows carrying the given bordereau code and returns that count; the helper
	 * is built from the passed context, not the stored one.
	 */
	public int deleteTable(Context context, String codbrd) {

		String codbrd1 = codbrd;
		String where = "codicebrd=? ";
		String[] whereArgs = { codbrd1 };
		HtgDbHelper dbHelper = new HtgDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int records = db.delete(TABLE_NAME, where, whereArgs);
		db.close();
		return records;

	}

	public void saveDoc(String file, String link, String idSpe, String dataOdierna, String codicebrd, String rete) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues val = getDocValues(file, link, idSpe, dataOdierna, codicebrd, rete);

		// Upsert keyed on link alone: an existing row with that link gets all six values
		// overwritten, otherwise one row is inserted.
		String selection = "link=?";
		String[] selectionArgs = { link };
		Cursor cursor = db.query(TABLE_NAME, new String[] { "*" }, selection, selectionArgs, null, null, null);

		long count = cursor.getCount();
		cursor.close();
		long result;

		if (count > 0) {

			result = db.update(TABLE_NAME, val, selection, selectionArgs);

		} else {
			result = db.insert(TABLE_NAME, null, val);
		}

		DLog.d(TAG, "saveNoteResponse " + result);

		db.close();

	}

	/**
	 * Both delete overloads remove every row with that link; this one opens the database through
	 * the caller's context.
	 */
	public void delete(Context context, String link) {
		String linkc = link;
		String whereC = "link= ?";
		String[] whereArgsC = { linkc };
		HtgDbHelper dbHelper = new HtgDbHelper(context);
		SQLiteDatabase dbw = dbHelper.getWritableDatabase();
		dbw.delete(TABLE_NAME, whereC, whereArgsC);

		dbw.close();
	}

	public void delete(String link) {
		String linkc = link;
		String whereC = "link= ?";
		String[] whereArgsC = { linkc };
		HtgDbHelper dbHelper = new HtgDbHelper(context);
		SQLiteDatabase dbw = dbHelper.getWritableDatabase();
		dbw.delete(TABLE_NAME, whereC, whereArgsC);
		dbw.close();
	}

	/**
	 * Counts rows by loading a full select into a cursor; getRecordsCount gives the same number
	 * through a COUNT query.
	 */
	public int getCount() {
		String selectQuery = "SELECT * FROM documents";
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		int docCount = 0;
		docCount = cursor.getCount();
		cursor.close();

		return docCount;
	}

	/**
	 * Despite the parameter name, the value is matched against the file column; downloadFolderFile
	 * passes the decoded link plus idspe, and a result above zero means that document is already
	 * recorded.
	 */
	public long findDocID(String idSpe) {
		String selectQuery = "SELECT * FROM documents WHERE file = ?";
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { idSpe });

		long count = cursor.getCount();
		cursor.close();
		return count;
	}

	public String findDataDistinct() {

		String dataDoc = "";
		SQLiteDatabase db = helper.getReadableDatabase();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		qb.setDistinct(true);

		Cursor cursor = qb.query(db, new String[] { "dataodierna" }, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		// The table count decides whether the cursor's first row is read, so an empty table
		// returns null; with several dates stored, only the first one the cursor yields is
		// returned.
		if(getRecordsCount() > 0 ) {
			dataDoc = cursor.getString(cursor.getColumnIndex("dataodierna"));
			cursor.close();
			return dataDoc;
		}
		cursor.close();
		return null;
	}

	public long getRecordsCount() {
		SQLiteDatabase db = helper.getReadableDatabase();
		long counts = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
		db.close();
		return counts;
	}

	public int delete() {
		HtgDbHelper dbHelper = new HtgDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int records = db.delete(TABLE_NAME, null, null);

		db.close();
		return records;
	}

	/**
	 * Depth-first: children go before their directory, because File.delete does not remove a
	 * non-empty directory.
	 */
	public void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();

	}

	public void listRowdb() {

		HtgDbHelper dbHelper = new HtgDbHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Reads columns by position 1 to 6, so each log line depends on the table's column order;
		// the total row count is appended to every line.
		Cursor c = db.query(TABLE_NAME, new String[] { "*" }, null, null, null, null, null);

		while (c.moveToNext()) {

			if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {

				Utils.appendLog(
						context,
						Utils.getCurrentTimestamp()
								+ " - Record presenti a db tabella documenti: "
								+ "file=" + c.getString(1) + ", link=" + c.getString(2) + ", idspe=" + c.getString(3)
								+ ", dataodierna=" + c.getString(4) + ", codicebrd=" + c.getString(5) + ",  rete="
								+ c.getString(6) + "-" + c.getCount());
			}

		}
		c.close();
		db.close();
	}

	public int deleteOldDate(String dataoggi) {
		String dataoggi1 = dataoggi;
		// Deletes rows dated other than the given day; rows with a NULL date stay, as NULL != ? is
		// not true in SQL.
		String where = "dataodierna!=? ";
		String[] whereArgs = { dataoggi1 };
		HtgDbHelper dbHelper = new HtgDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int records = db.delete(TABLE_NAME, where, whereArgs);
		db.close();
		return records;
	}

	public void downloadFile(String link, String nomecartellaIdspe) throws IOException {

		// The folder name is checked before anything is queued, so a name holding a path
		// separator, or equal to "." or "..", ends in an IOException.
		if (!isFolderName(nomecartellaIdspe)) {
			throw new IOException("Invalid folder name: " + nomecartellaIdspe);
		}

		// The decoded link serves both as the download URI and as a path whose last segment names
		// the file; a link ending in /docs/a.pdf gives the title and file name a.pdf.
		String uri2 = URLDecoder.decode(link, res.getString(R.string.str_encodingUTF8));
		Uri uri = Uri.parse(uri2);
		File pdfFile = new File(uri2);

		DownloadManager.Request req = new DownloadManager.Request(uri);
		req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		req.setTitle(pdfFile.getName());
		req.allowScanningByMediaScanner();
		req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		// Before Q the file goes straight to the idspe folder, with the name appended directly to
		// DOWNLOAD_PDF_FOLDER; from Q on it goes to the public Downloads directory, and
		// downloadFolderFile moves it afterwards.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

			req.setDestinationInExternalPublicDir(Constants.DOWNLOAD_PDF_FOLDER + nomecartellaIdspe,
					pdfFile.getName());

		} else {
			req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pdfFile.getName());

		}

		DownloadManager dwm = (DownloadManager) context.getApplicationContext()
				.getSystemService(Context.DOWNLOAD_SERVICE);

		// enqueue only queues the request; the download completes later inside the system service.
		dwm.enqueue(req);
	}

	public void downloadFolderFile(String response) throws Exception {

		// Constructing the response parses the text into the document list used for the rest of
		// this method.
		DocumentsResponse docsresponse = new DocumentsResponse(response);

		/* Imposto la lista dei documenti scaricati in BordereauManager */
		BordereauManager.getInstance(context).setDocumentsList(docsresponse.getDocList());

		/*
		 * cancellazioni cartelle e tabella documenti
		 * controllo num record giorno precedente, cancello tabella e cartella documenti
		 * - Se ci sono dati non della data odierna cancello tutto senza controllare il codice brd.
		 * - Altrimenti confronto il codice brd salvato con quello in arrivo al momento.
		 * Se è lo stesso, stessa consegna, non cancello nulla.
		 * Se è diverso preleva consegna nuova quindi cancello folder download e cancello la tabella
		 */

		String dataDoc = findDataDistinct();
		String prevcodicebrd = getValueCodBrd();

		// An empty table yields a null date and the "" code that getValueCodBrd starts with, so
		// both tests fail and nothing is wiped; otherwise a stale date or a new bordereau code
		// triggers the cleanup.
		if ((dataDoc != null && !Utils.getTodayDate().equalsIgnoreCase(dataDoc)) ||
				(prevcodicebrd != "" && prevcodicebrd != null && !prevcodicebrd
						.equalsIgnoreCase(BordereauManager.getInstance(context).getBrdList().get(0).getBrdIntCode()))) {

			///// inizio cancellazione cartella se data vecchia
			File delpdffolder = new File(Environment.getExternalStoragePublicDirectory(Constants.DOWNLOAD_PDF_FOLDER)
					+ File.separator);

			// The public PDF folder is removed with Commons IO first, and deleteRecursive then
			// walks the same path again.
			FileUtils.deleteDirectory(delpdffolder);

			deleteRecursive(delpdffolder);

			// logg conta record
			if (SettingsManager.getInstance(context).isChklog()) {
				// The count is logged before delete() empties the table below.
				Utils.appendLog(context.getApplicationContext(), Utils.getCurrentTimestamp()
						+ " - DOCMANAGER: n record in tabella DOCUMENTI del giorno precedente " + dataDoc + ": "
						+ DocManager.getInstance(context.getApplicationContext()).getRecordsCount());
			}
			// fine logg conta record

			//////// inizio delete tabella
			int record_delete = delete();
			//////// fine delete tabella

			/////// logg cancellazione cartella
			if (prevcodicebrd != "" && prevcodicebrd != null
					&& !prevcodicebrd.equalsIgnoreCase(BordereauManager.getInstance(context).getBrdList().get(0)
							.getBrdIntCode())) {

				// The bordereau change is tested first, so when both the date and the code differ,
				// only this message is logged.
				if (SettingsManager.getInstance(context).isChklog()) {
					Utils.appendLog(
							context.getApplicationContext(),
							Utils.getCurrentTimestamp()
									+ " - DOCMANAGER: cancellate cartelle su palmare e cancellati record in tabella DOCUMENTI per brd diverso nella stessa giornata "
									+ ", record cancellati = " + record_delete + ", vecchio brd= " + prevcodicebrd
									+ ", nuovo brd= "
									+ BordereauManager.getInstance(context).getBrdList().get(0).getBrdIntCode());
				}

			}

			else if ((dataDoc != null && !Utils.getTodayDate().equalsIgnoreCase(dataDoc))) {

				if (SettingsManager.getInstance(context).isChklog()) {
					Utils.appendLog(
							context.getApplicationContext(),
							Utils.getCurrentTimestamp()
									+ " - DOCMANAGER: cancellate cartelle su palmare e cancellati record in tabella DOCUMENTI del giorno precedente "
									+ ", record cancellati = " + record_delete + ", data= " + dataDoc);

				}
			}

			////// fine loggg cancellazione cartella

			////// fine cancellazioni tabella e cartelle

		}

		for (int i = 0; i < docsresponse.getDocList().size(); i++) {
			// se il documento è stato ricevuto vuol dire che posso creare cartella con il suo
			// idspe e prima controllo che non sia già stata creata

			String nomecartella = docsresponse.getDocList().get(i).getIdSpe().trim();

			// A document whose idspe, trimmed or raw, fails isFolderName is skipped, so no folder,
			// row or download is made for it.
			if (!isFolderName(nomecartella) || !isFolderName(docsresponse.getDocList().get(i).getIdSpe())) {
				continue;
			}

			File createdpdffolder = new File(
					Environment.getExternalStoragePublicDirectory(Constants.DOWNLOAD_PDF_FOLDER) + File.separator
							+ nomecartella);

			// mkdirs also creates any missing parent folders, including the base PDF folder wiped
			// above.
			if (!createdpdffolder.exists()) {
				createdpdffolder.mkdirs();
			}

			// Only documents whose download flag matches the str_si resource, ignoring case, are
			// recorded and downloaded; the others only get their folder.
			if (docsresponse.getDocList().get(i).getDownloadDoc()
					.equalsIgnoreCase(res.getString(R.string.str_si))) {

				// controllo se il documento è già stato scaricato
				String file = URLDecoder.decode(docsresponse.getDocList().get(i).getLink(),
						res.getString(R.string.str_encodingUTF8)).replace("%20", "_");

				// Appending the trimmed idspe makes the key per document and idspe, so the same
				// link under two idspe values gives two rows and two downloads.
				String file2 = file + docsresponse.getDocList().get(i).getIdSpe().trim();
				// addDocLink and updateDocLink decode this key again, so the stored file value
				// equals file2 with any "%20" turned into "_", which is what findDocID looks up.
				String file2Key = URLEncoder.encode(file2, res.getString(R.string.str_encodingUTF8));

				// se long doc id è maggiore di 0 è stato già scaricato
				long doc_id = DocManager.getInstance(context).findDocID(file2);
				// A known document only has its row refreshed with today's date; a new one is
				// recorded first and then queued for download.
				if (doc_id > 0) {

					// aggiornare db per tenere aperto
					updateDocLink(new DocLink(file2Key, docsresponse.getDocList().get(i).getLink(), docsresponse
							.getDocList().get(i).getIdSpe(), Utils.getTodayDate(), "true"));

				}

				else {

					// aggiorna db per flag aperto, addDoclink fa record ogni volta che scarico
					// qualcosa
					addDocLink(new DocLink(file2Key, docsresponse.getDocList().get(i).getLink(), docsresponse
							.getDocList().get(i).getIdSpe(), Utils.getTodayDate(), "true"));

					// scarica doc
					downloadFile(docsresponse.getDocList().get(i).getLink(), docsresponse.getDocList().get(i)
							.getIdSpe());
					// FINE scarica doc

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						// Here "%20" becomes a space to rebuild the name the download was saved
						// under; only its last segment is used for the Downloads path.
						File origine = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+File.separator+URLDecoder
								.decode(docsresponse.getDocList().get(i).getLink(),
										res.getString(R.string.str_encodingUTF8)).replace("%20", " "));
						// su Q il download finisce in Downloads, poi lo sposto nella cartella dell'idspe
						File originefin=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+File.separator+origine.getName());
						
						
						File destinazione = new File(Environment.getExternalStoragePublicDirectory(
								Constants.DOWNLOAD_PDF_FOLDER)
								+ File.separator
								+ nomecartella
								+ File.separator
								+ origine.getName());

						// The fixed two-second pause gives the queued download time to land in
						// Downloads; renameTo returns false if the file is not there yet.
						Thread.sleep(2000);
					
						boolean spostato = originefin.renameTo(destinazione);
						
						

						if (SettingsManager.getInstance(context.getApplicationContext()).isChklog()) {

							// Only a successful move is logged.
							if (spostato) {
								Utils.appendLog(context.getApplicationContext(), Utils.getCurrentTimestamp()
										+ " - DOCMANAGER downloadFile: " + "creata cartella " + createdpdffolder
										+ " - " + Build.VERSION.SDK_INT
										+ ">=29 - documento spostato da " + originefin+ " a "+ destinazione);
							}

						}
					}
				}

			} /* closing if */
		} /* closing for */

	}

	/**
	 * null counts as valid; otherwise any name holding "/" or "\" is rejected, as are the exact
	 * names "." and "..", e.g. "123" and "..x" pass while "a/b" and ".." fail.
	 */
	private static boolean isFolderName(String name) {
		return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.equals(".") && !name.equals(".."));
	}

	// ############### GETTER AND SETTER

	public String getFile() {
		return file;
	}

	public String getLink() {
		return link;
	}

	public String getIdSpe() {
		return idSpe;
	}

	public String getDataOdierna() {
		return dataOdierna;
	}

	public void setDataOdierna(String dataOdierna) {
		this.dataOdierna = dataOdierna;
	}

	public String getRete() {
		return rete;
	}

}
