/*
 * Runs the app's startup sequence. Once the disclaimer is accepted and phone permission is
 * granted, it deletes stale log files and fetches the remote configuration, trying the primary web
 * service and then the secondary one. It stores that configuration through SettingsManager while
 * the device checks run alongside it. The flags checksFinished and timeoutFinished, guarded by
 * lock, let whichever of the config response and the checks callback finishes second pick the next
 * screen: the mail activation popup when the stored authorization is "NO", otherwise login. A
 * correspondent device first goes through a transmission-init call and a Spe call, each with the
 * same primary/secondary fallback. The single dialog field holds the current progress or check
 * dialog, so each step can dismiss the one before it.
 */
package it.htg.holosdrivers.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.honeywell.aidc.AidcManager;

import it.htg.holosdrivers.Constants;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.interfaces.OnChecksListener;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.manager.MultibollaManager;
import it.htg.holosdrivers.manager.NetworkManager;
import it.htg.holosdrivers.manager.SettingsManager;
import it.htg.holosdrivers.model.Cfg;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.request.CfgRequest;
import it.htg.holosdrivers.request.MailRequest;
import it.htg.holosdrivers.request.SpeRequest;
import it.htg.holosdrivers.request.TrasmissionInitRequest;
import it.htg.holosdrivers.response.BaseResponse;
import it.htg.holosdrivers.response.BaseResponseRelease;
import it.htg.holosdrivers.response.CfgResponse;
import it.htg.holosdrivers.response.SpeResponse;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * Relies on the PermissionActivity base class for the permission checks and for the
 * permissionsOK/permissionsKO callbacks that drive performChecks again.
 */
public class SplashActivity extends PermissionActivity {
  private static final String TAG = SplashActivity.class.getSimpleName();
  private static final String ACTIVITY = "activity";
  /**
   * Request code passed to startActivityForResult for DisclaimerActivity; onActivityResult matches
   * on it.
   */
  private static final int DISCLAIMER_ACTIVITY_ID = 5;
  /**
   * SharedPreferences file holding the "accepted" flag; isDisclaimerAccepted reads it with a
   * default of false, so a fresh install always shows the disclaimer first.
   */
  public static final String PREFS_NAME = "user_conditions";
  // digits, a separator, then a second group of digits
  private static final Pattern p = Pattern.compile("[^\\d]*[\\d]+[^\\d]+([\\d]+)");
  /**
   * Shared slot for whichever dialog is current: the config progress dialog, a KO dialog from the
   * device checks, or the Spe error dialog. Every step that replaces it dismisses the old one
   * first, and onDestroy closes it.
   */
  private AlertDialog dialog = null;
  private AlertDialog dialogActivateMail = null;
  private AlertDialog dialogConnectionError = null;
  private final AlertDialog dialogAuthorizedMail = null;
  private AlertDialog.Builder builderAuthorized;
  private AlertDialog.Builder builderConnectionError;
  private AlertDialog.Builder builderActivateMail;
  public static final String OPERATOR_CODE = "OperatorCode";
  public static final String VERSIONP_CODE = "VersionP";
  /**
   * Set under lock by onChecksOK; doCfgResponse reads it to decide whether it is the second of the
   * two events and must route.
   */
  private boolean checksFinished = false;
  /**
   * Set under lock by doCfgResponse once the configuration has been processed, whatever the name
   * suggests; onChecksOK reads it to decide whether it must route.
   */
  private boolean timeoutFinished = false;
  /**
   * Cleared by doCfgRequest so that later runs of performChecks, for example from permissionsOK or
   * after the disclaimer, do not send a second config request.
   */
  private boolean firstCfgCall = true;
  private Resources res;
  /**
   * Becomes true when deviceId matches p. From then on the IMEI field of the note dialog is shown
   * and must be filled before a mail request is sent.
   */
  private boolean isTrue = false;
  /**
   * Monitor shared by doCfgResponse and onChecksOK so that the two flags are set and read
   * atomically and routing happens at most once per pair of events.
   */
  private final Object lock = new Object();
  private AidcManager manager;
  /**
   * Read once in onCreate and used as the identifier sent with the activation mail when no IMEI
   * has to be typed.
   */
  private String deviceId = null;
  private ProgressDialog progressDialog;
  private Matcher m = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DLog.i(TAG, "onCreate");
    setContentView(R.layout.activity_splash);
    res = getResources();
    // The barcode manager is created asynchronously. Constants.barcodeReader is set only when the
    // callback fires, and nothing here waits for it.
    AidcManager.create(this, new AidcManager.CreatedCallback() {
      @Override
      public void onCreated(AidcManager aidcManager) {
        manager = aidcManager;
        Constants.barcodeReader = manager.createBarcodeReader();
      }
    });
    deviceId = Utils.getDeviceId(getApplicationContext());
    // Settings are initialised before any getter such as isChklog or getWs is used below.
    SettingsManager.getInstance(getApplicationContext()).init();
    ConfirmManager.getInstance(getApplicationContext());
    MultibollaManager.getInstance(getApplicationContext());
    // The preference is still false after showDisclaimer only starts the activity, so exactly one
    // of these two branches runs. In the disclaimer case performChecks comes later from
    // onActivityResult.
    if (!isDisclaimerAccepted()) {
      // check if disclaimer has been agreed
      showDisclaimer();
    }
    if (isDisclaimerAccepted()) {
      performChecks();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Closes whatever dialog is still held so it is not left attached to a destroyed activity.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  /**
   * Sends the configuration request to the primary service. A Volley error there triggers one
   * identical request to getWs2, and an error on that one shows the settings error dialog. Each
   * attempt uses the timeoutsock setting as its timeout in milliseconds, with zero retries and a
   * backoff multiplier of 1.0, so each service is tried exactly once. timeoutsock must parse as an
   * integer, or Integer.parseInt throws here.
   */
  private void doCfgRequest() {
    DLog.i(TAG, "doCfgRequest");
    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
      Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - SplashActivity: Sta per chiamare doCfgRequest");

    final CfgRequest request = CfgRequest.buildRequest(this,SettingsManager.getInstance(getApplicationContext()).getWs(),SettingsManager.getInstance(getApplicationContext()).getCfg(),new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        try {
          // doCfgResponse already catches Exception itself, so this handler runs only if its own
          // error handling throws. Then data is sent when the device is online.
          doCfgResponse(response);
        }catch (Exception e){
          if (SettingsManager.getInstance(getApplicationContext()).isChklog())
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- SplashActivity: eccezione chiamata a WS doCfgResponse " + e.getMessage() + ". E on line il palmare? " + NetworkManager.getInstance(getApplicationContext()).isOnline());
          if (NetworkManager.getInstance(getApplicationContext()).isOnline()){
            BordereauManager.getInstance(getApplicationContext()).setLog(true);
            NetworkManager.getInstance(getApplicationContext()).sendDati();
          } else if (SettingsManager.getInstance(getApplicationContext()).isChklog()) {
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- BordereauDetailActivity: OFFLINE, NON chiama metodo inviaFotoChiamataPhp e sendDati");
          }
        }
      }
    },new Response.ErrorListener(){
      @Override
      public void onErrorResponse(VolleyError error) {
        // retry on the secondary web service
        final CfgRequest request1 = CfgRequest.buildRequest(SplashActivity.this.getBaseContext(),SettingsManager.getInstance(getApplicationContext()).getWs2(),SettingsManager.getInstance(getApplicationContext()).getCfg(),new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              doCfgResponse(response);
            }catch (Exception e){
              if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- SplashActivity: eccezione chiamata a WS2 doCfgResponse " + e.getMessage()  + ". E on line il palmare? " + NetworkManager.getInstance(getApplicationContext()).isOnline());
              if (NetworkManager.getInstance(getApplicationContext()).isOnline()){
                BordereauManager.getInstance(getApplicationContext()).setLog(true);
                NetworkManager.getInstance(getApplicationContext()).sendDati();
              }
            }
          }
        },new Response.ErrorListener(){
          @Override
          public void onErrorResponse(VolleyError error) {
            if (SettingsManager.getInstance(getApplicationContext()).isChklog())
              Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - SplashActivity: Chiamata CfGRequest: il palmare è OFFLINE");
            showSettingsErrorDialog(error);
          }
        });
        // Same single-attempt policy as the primary request, using the timeout stored in settings.
        request1.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()), 0, 1.0f));
        DLog.e(TAG, "doCfgRequest onErrorResponse error " + error);
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request1, TAG);
      }
    });

    // DefaultRetryPolicy(timeoutMs, maxRetries, backoff): with maxRetries 0 a timeout is reported
    // straight to the error listener, which moves on to the secondary service.
    request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()), 0, 1.0f));

    // The old dialog is dismissed before the field is overwritten. Otherwise it would stay on
    // screen with no reference left to close it.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }

    // The progress dialog cannot be cancelled. It is closed only by showSettingsErrorDialog,
    // performChecks, doCfgResponse on failure, doSpeResponse or onDestroy.
    dialog = new ProgressDialog(this);
    dialog.setMessage(getString(R.string.login_loading));
    dialog.setCancelable(false);
    dialog.show();
    // Cleared before enqueueing, so a re-entry into performChecks while this request is in flight
    // does not start another one.
    firstCfgCall = false;

    // Tagged with TAG in the shared request queue, like every other request from this activity.
    NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
  }

  /**
   * Reads only the first Cfg row. An empty list throws IndexOutOfBoundsException, which the outer
   * catch turns into an error popup, so neither the login nor the mail popup is reached.
   */
  private void doCfgResponse(String response) {
    try {
      // Every decoded field starts empty. If decoding throws partway through, the fields not yet
      // decoded stay empty, which fails the check below and skips saving.
      String spe = "";
      String acc = "";
      String smstxt = "";
      String endapp = "";
      String spsrit = "";
      String spscon = "";
      String conferma = "";
      String peimsg = "";
      String peirsp = "";
      String plmgps = "";
      String ftppwd = "";
      String mtrchk = "";
      String mtrrif = "";
      String wsstart = "";
      String wselentdc = "";
      String wsinifinecons = "";
      String wselennote = "";
      String wselendoc = "";
      String wselencont = "";
      String wsconftass = "";
      String wsconfnote = "";
      String wsconfacc = "";
      String accrt = "";
      String wsdatibrd = "";
      String wsmodifybrd = "";
      String wsinsbrdcorrispondente = "";
      String wselenconotecarico = "";
      String scrivinotacarico = "";
      String arrdest = "";
      CfgResponse cfgResponse = new CfgResponse(response);
      ArrayList<Cfg> cfgList = cfgResponse.getCfgList();
      Context ctx = getApplicationContext();
      // The whole list is handed to BordereauManager before any row is read, so it is stored even
      // when row 0 then throws.
      BordereauManager.getInstance(ctx).setCfgList(cfgResponse.getCfgList());
      cfgList.size();
      // A null getter result makes trim() throw NullPointerException, which lands in the outer
      // catch and shows the server error popup.
      String db = cfgList.get(0).getDB().trim();
      String deviceauthorized = cfgList.get(0).getDEVICE_AUTHORIZED().trim();
      String ftpport = cfgList.get(0).getFTPPORT().trim();
      String ftpip = cfgList.get(0).getFTPIP().trim();
      String ftplogin = cfgList.get(0).getFTPLOGIN().trim();
      // ftpmode and ftpremotedir are not trimmed, so a value of only spaces passes the non-empty
      // check below.
      String ftpmode = cfgList.get(0).getFTPMODE();
      String ftpremotedir = cfgList.get(0).getFTPREMOTEDIR();
      String ws = cfgList.get(0).getWS().trim();
      String ws2 = cfgList.get(0).getWS2().trim();
      // Boolean.parseBoolean yields true only for "true" in any letter case. "1", "SI" or an empty
      // string all give false.
      Boolean call = Boolean.parseBoolean(cfgList.get(0).getCALL().trim());
      Boolean sms = Boolean.parseBoolean(cfgList.get(0).getSMS().trim());
      Boolean start = Boolean.parseBoolean(cfgList.get(0).getSTART().trim());
      Boolean end = Boolean.parseBoolean(cfgList.get(0).getEND().trim());
      Boolean fotoobb = Boolean.parseBoolean(cfgList.get(0).getFOTOOBB().trim());
      Boolean firma = Boolean.parseBoolean(cfgList.get(0).getFIRMA().trim());
      Boolean tabfirmart = Boolean.parseBoolean(cfgList.get(0).getTAB_FIRMA_RT().trim());
      Boolean timbro = Boolean.parseBoolean(cfgList.get(0).getTIMBRO().trim());
      Boolean menuenab = Boolean.parseBoolean(cfgList.get(0).getMENUENAB().trim());
      Boolean spesemvis = Boolean.parseBoolean(cfgList.get(0).getSPESEMVIS().trim());
      Boolean fotoestadesi = Boolean.parseBoolean(cfgList.get(0).getFOTOESTADESI().trim());
      Boolean rchinifinecons = Boolean.parseBoolean(cfgList.get(0).getRCHINIFINECONS().trim());
      Boolean gestabnote = Boolean.parseBoolean(cfgList.get(0).getGESTABNOTE().trim());
      Boolean gestabdoc = Boolean.parseBoolean(cfgList.get(0).getGESTABDOC().trim());
      Boolean gestabcont = Boolean.parseBoolean(cfgList.get(0).getGESTABCONT().trim());
      Boolean abilalltass = Boolean.parseBoolean(cfgList.get(0).getABILALLTASS().trim());
      Boolean abilitaprecall = Boolean.parseBoolean(cfgList.get(0).getABILITAPRECALL().trim());

      // Each text field is URL-decoded with the charset named in resources. For example
      // "Ciao+a%20tutti" becomes "Ciao a tutti". A malformed escape such as "%G1" throws
      // IllegalArgumentException, which this catch does not handle, so it reaches the outer catch.
      try {
        spe = cfgList.get(0).getSPE();
        spe = URLDecoder.decode(spe, res.getString(R.string.str_encodingUTF8));
        acc = cfgList.get(0).getACC();
        acc = URLDecoder.decode(acc, res.getString(R.string.str_encodingUTF8));
        smstxt = cfgList.get(0).getSMSTXT();
        smstxt = URLDecoder.decode(smstxt, res.getString(R.string.str_encodingUTF8));
        endapp = cfgList.get(0).getENDAPP();
        endapp = URLDecoder.decode(endapp, res.getString(R.string.str_encodingUTF8));
        spsrit = cfgList.get(0).getSPSRIT();
        spsrit = URLDecoder.decode(spsrit, res.getString(R.string.str_encodingUTF8));
        spscon = cfgList.get(0).getSPSCON();
        spscon = URLDecoder.decode(spscon, res.getString(R.string.str_encodingUTF8));
        conferma = cfgList.get(0).getCONFERMA();
        conferma = URLDecoder.decode(conferma, res.getString(R.string.str_encodingUTF8));
        peimsg = cfgList.get(0).getPEIMSG();
        peimsg = URLDecoder.decode(peimsg, res.getString(R.string.str_encodingUTF8));
        peirsp = cfgList.get(0).getPEIRSP();
        peirsp = URLDecoder.decode(peirsp, res.getString(R.string.str_encodingUTF8));
        plmgps = cfgList.get(0).getPLMGPS();
        plmgps = URLDecoder.decode(plmgps, res.getString(R.string.str_encodingUTF8));
        ftppwd = cfgList.get(0).getFTPPWD();
        ftppwd = URLDecoder.decode(ftppwd, res.getString(R.string.str_encodingUTF8));
        mtrchk = cfgList.get(0).getMTRCHK();
        mtrchk = URLDecoder.decode(mtrchk, res.getString(R.string.str_encodingUTF8));
        mtrrif = cfgList.get(0).getMTRRIF();
        mtrrif = URLDecoder.decode(mtrrif, res.getString(R.string.str_encodingUTF8));
        wsstart = cfgList.get(0).getWSSTART();
        wsstart = URLDecoder.decode(wsstart, res.getString(R.string.str_encodingUTF8));
        wselentdc = cfgList.get(0).getWSELENTDC();
        wselentdc = URLDecoder.decode(wselentdc, res.getString(R.string.str_encodingUTF8));
        wsinifinecons = cfgList.get(0).getWSINIFINECONS();
        wsinifinecons = URLDecoder.decode(wsinifinecons, res.getString(R.string.str_encodingUTF8));
        wselennote = cfgList.get(0).getWSELENNOTE();
        wselennote = URLDecoder.decode(wselennote, res.getString(R.string.str_encodingUTF8));
        wselendoc = cfgList.get(0).getWSELENDOC();
        wselendoc = URLDecoder.decode(wselendoc, res.getString(R.string.str_encodingUTF8));
        wselencont = cfgList.get(0).getWSELENCONT();
        wselencont = URLDecoder.decode(wselencont, res.getString(R.string.str_encodingUTF8));
        wsconftass = cfgList.get(0).getWSCONFTASS();
        wsconftass = URLDecoder.decode(wsconftass, res.getString(R.string.str_encodingUTF8));
        wsconfnote = cfgList.get(0).getWSCONFNOTE();
        wsconfnote = URLDecoder.decode(wsconfnote, res.getString(R.string.str_encodingUTF8));
        wsconfacc = cfgList.get(0).getWSCONFACC();
        wsconfacc = URLDecoder.decode(wsconfacc, res.getString(R.string.str_encodingUTF8));
        accrt = cfgList.get(0).getACCRT();
        accrt = URLDecoder.decode(accrt, res.getString(R.string.str_encodingUTF8));
        wsdatibrd = cfgList.get(0).getWSDATIBRD();
        wsdatibrd = URLDecoder.decode(wsdatibrd, res.getString(R.string.str_encodingUTF8));
        wsmodifybrd = cfgList.get(0).getWSMODIFYBRD();
        wsmodifybrd = URLDecoder.decode(wsmodifybrd, res.getString(R.string.str_encodingUTF8));
        wsinsbrdcorrispondente = cfgList.get(0).getWSINSBRDCORRISPONDENTE();
        wsinsbrdcorrispondente = URLDecoder.decode(wsinsbrdcorrispondente, res.getString(R.string.str_encodingUTF8));
        wselenconotecarico = cfgList.get(0).getWSELENCONOTECARICO();
        wselenconotecarico = URLDecoder.decode(wselenconotecarico, res.getString(R.string.str_encodingUTF8));
        scrivinotacarico = cfgList.get(0).getSCRIVINOTACARICO();
        scrivinotacarico = URLDecoder.decode(scrivinotacarico, res.getString(R.string.str_encodingUTF8));
        arrdest = cfgList.get(0).getARRDEST();
        arrdest = URLDecoder.decode(arrdest, res.getString(R.string.str_encodingUTF8));
      } catch (UnsupportedEncodingException e) {
        // Only logged: execution continues with whatever fields were decoded before the failure.
        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
          Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- SplashActivity: SplashActivity: eccezione metodo doCfgResponse " + e.getMessage() + ". E on line il palmare? " + NetworkManager.getInstance(getApplicationContext()).isOnline());

        e.toString();
      }

      String titoloapp = cfgList.get(0).getTITOLOAPP().trim();
      String chiavelicenzascanner = cfgList.get(0).getCHIAVELICENZASCANNER().trim();
      String tmrgps = cfgList.get(0).getTMRGPS().trim();
      String tmrmsg = cfgList.get(0).getTMRMSG().trim();
      String tmrtax = cfgList.get(0).getTMRTAX().trim();
      String timerprecall = cfgList.get(0).getTIMERPRECALL().trim();
      Boolean accobb = Boolean.parseBoolean(cfgList.get(0).getACCOBB().trim());
      Boolean colscan = Boolean.parseBoolean(cfgList.get(0).getCOLSCAN().trim());
      Boolean fotanobb = Boolean.parseBoolean(cfgList.get(0).getFOTANOBB().trim());
      Boolean scancolobb = Boolean.parseBoolean(cfgList.get(0).getSCANCOLOBB().trim());
      Boolean ftps = Boolean.parseBoolean(cfgList.get(0).getFTPS().trim());
      String timeoutsock = cfgList.get(0).getTIMEOUTSOCK().trim();
      Boolean notertv = Boolean.parseBoolean(cfgList.get(0).getNOTERTV().trim());
      Boolean tabbrd = Boolean.parseBoolean(cfgList.get(0).getTABBRD().trim());
      Boolean requestpanedoctype = Boolean.parseBoolean(cfgList.get(0).getREQUESTPANEDOCTYPE().trim());
      Boolean chkmultibolla = Boolean.parseBoolean(cfgList.get(0).getCHKMULTIBOLLA().trim());
      Boolean chklog = Boolean.parseBoolean(cfgList.get(0).getCHKLOG().trim());
      Boolean iscorrispondente = Boolean.parseBoolean(cfgList.get(0).getISCORRISPONDENTE().trim());
      Boolean chkconsreg = Boolean.parseBoolean(cfgList.get(0).getCHKCONSREG().trim());
      // Unlike the other flags this value is not trimmed, so " true" parses as false.
      Boolean attivascanner = Boolean.parseBoolean(cfgList.get(0).getATTIVASCANNER());
      Boolean chkarrdest = Boolean.parseBoolean(cfgList.get(0).getCHKARRDEST().trim());
      Boolean chkgps = Boolean.parseBoolean(cfgList.get(0).getCHKGPS().trim());

      // Settings are saved only when every listed text field is non-empty; the Boolean flags take
      // no part in this test. If any field is empty nothing is saved, and routing below runs on
      // the previously stored settings.
      if (!deviceauthorized.isEmpty() && !db.isEmpty() && !spe.isEmpty() && !acc.isEmpty() && !smstxt.isEmpty() &&
          !endapp.isEmpty() && !spsrit.isEmpty() && !spscon.isEmpty() && !conferma.isEmpty() && !peimsg.isEmpty() && !peirsp.isEmpty() &&
          !plmgps.isEmpty() && !tmrgps.isEmpty() && !tmrtax.isEmpty() && !tmrmsg.isEmpty() && !mtrchk.isEmpty() && !mtrrif.isEmpty() &&
          !wsstart.isEmpty() && !ftpport.isEmpty() && !ftpip.isEmpty() && !ftplogin.isEmpty() && !ftppwd.isEmpty() && !ftpmode.isEmpty() && !ftpremotedir.isEmpty() &&
          !ws.isEmpty() && !ws2.isEmpty() && !wselentdc.isEmpty() && !wsinifinecons.isEmpty() && !wselennote.isEmpty() && !wselendoc.isEmpty() && !wselencont.isEmpty() &&
          !wsconftass.isEmpty() && !wsconfnote.isEmpty() && !wsconfacc.isEmpty() && !timeoutsock.isEmpty() && !accrt.isEmpty() && !wsdatibrd.isEmpty() && !wsmodifybrd.isEmpty() && !wsinsbrdcorrispondente.isEmpty() &&
          !wselenconotecarico.isEmpty() && !scrivinotacarico.isEmpty() && !titoloapp.isEmpty() && !chiavelicenzascanner.isEmpty() &&
          !timerprecall.isEmpty()){
        // Falls back to 21 when the port is not an integer. "2121" gives 2121, while "21a" logs
        // the error and keeps 21.
        int ftpPortTmp = 21;
        try {
          ftpPortTmp = Integer.parseInt(ftpport);
        }catch (NumberFormatException nfe){
          DLog.e(TAG, "save NumberFormatException " + nfe.getMessage());
        }
        // Arguments are positional. A new configuration field must be inserted at the same
        // position here as in the saveSettings parameter list.
        SettingsManager.getInstance(getApplicationContext()).saveSettings(deviceauthorized, db, spe, acc, smstxt, endapp, spsrit, spscon,
            conferma, peimsg, peirsp, plmgps, ftpPortTmp, ftpip,
            ftplogin, ftppwd, ftpmode, ftpremotedir, ws, ws2, call, sms, start, end, fotoobb, firma, tabfirmart, timbro, menuenab, mtrchk, tmrgps,
            tmrmsg, mtrrif, wsstart, accobb, colscan, fotanobb, scancolobb, spesemvis, fotoestadesi, wselentdc, wsinifinecons, rchinifinecons, wselennote,
            wselendoc, wselencont, gestabnote, gestabdoc, gestabcont, abilalltass, wsconftass, wsconfnote, wsconfacc, ftps, tmrtax, timeoutsock, notertv, accrt,
            tabbrd, wsdatibrd, wsmodifybrd, requestpanedoctype, chkmultibolla, chklog, iscorrispondente, wsinsbrdcorrispondente, chkconsreg, attivascanner,
            wselenconotecarico, scrivinotacarico, titoloapp, chiavelicenzascanner, abilitaprecall, timerprecall, chkarrdest, arrdest, chkgps);
      }
      // Pairs with onChecksOK. If the checks succeed first, checksFinished is true and
      // timeoutFinished false, so nothing routes. When this response then arrives, it sets
      // timeoutFinished, sees checksFinished and routes. In the opposite order onChecksOK does the
      // routing.
      synchronized (lock) {
        timeoutFinished = true;

        if (checksFinished) {
          // Reads the stored value, which is the fresh one only if it was saved above. The
          // comparison ignores case, so "no" and "No" also lead to the mail popup.
          if (SettingsManager.getInstance(getApplicationContext()).getDeviceauthorized().equalsIgnoreCase("NO")) {
            showAlertPopupMail();
          }else{
            goToLogin();
          }
        }
      }
    }catch ( Exception e){
      if (SettingsManager.getInstance(getApplicationContext()).isChklog())
        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- SplashActivity: eccezione chiamata doCfgResponse " + e.getMessage() + ". E on line il palmare? " + NetworkManager.getInstance(getApplicationContext()).isOnline());
      if (NetworkManager.getInstance(getApplicationContext()).isOnline()){
        BordereauManager.getInstance(getApplicationContext()).setLog(true);
        NetworkManager.getInstance(getApplicationContext()).invioFotoTramiteFtp();
      }
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
      showMessagesDialogPopup(getString(R.string.login_server_error));
    }
  }

  /**
   * Closes the progress dialog before showing the error, so the two are never stacked.
   */
  private void showSettingsErrorDialog(VolleyError error) {
    if (dialog != null) {
      if (dialog.isShowing())
        dialog.dismiss();
    }
    showErrorDialog(error, getString(R.string.login_network_error), getString(R.string.login_server_error));
  }

  /**
   * A network problem gives two buttons: OK finishes the activity and Settings opens the network
   * settings. Any other error gives a single OK that finishes it. The dialog is not cancelable, so
   * one of the buttons must be pressed.
   */
  public void showErrorDialog(VolleyError error, String messageNetworkError, String messageServerError) {
    AlertDialog.Builder builder1 = new AlertDialog.Builder(SplashActivity.this);
    builder1.setTitle(R.string.attention);
    builder1.setIcon(android.R.drawable.ic_dialog_alert);
    builder1.setCancelable(false);
    if (NetworkManager.isNetworkProblem(error)) {
      builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          SplashActivity.this.finish();
        }
      });
      builder1.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Utils.startNetworkSettings(SplashActivity.this);
        }
      });
      builder1.setMessage(messageNetworkError);
    } else {
      builder1.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          SplashActivity.this.finish();
        }
      });
      builder1.setMessage(messageServerError);
    }
    builder1.create();
    builder1.show();
  }

  /**
   * Can run several times: from onCreate, after the disclaimer, and from permissionsOK. The
   * firstCfgCall guard keeps the config request to a single send.
   */
  private void performChecks() {
    DLog.i(TAG, "performChecks");
    // Closes a KO dialog left by an earlier run of the checks before starting again.
    if (dialog != null) {
      if (dialog.isShowing())
        dialog.dismiss();
    }
    if (checkPhonePermissions()) {
      // delete log files not modified today
      File logFiles = new File(String.valueOf(Utils.getFilesFolder(this, "logs")));
      if (logFiles.exists()) {
        // Each file's last-modified day is formatted as dd/MM/yyyy and compared with
        // Utils.getTodayDate, so that method must use the same padded format.
        File[] arrFiles = logFiles.listFiles();
        for (int i = 0; i < arrFiles.length; i++) {
          DateTime dateTime = new DateTime(arrFiles[i].lastModified());
          int dayOfMonth = dateTime.getDayOfMonth();
          int monthOfYear = dateTime.monthOfYear().get();
          // Each of the following branches overwrites finalDate, so the branch that pads both
          // parts has to come last. Day 5, month 3 and year Y give "5/3/Y", then "05/3/Y", then
          // "5/03/Y", and finally "05/03/Y".
          String finalDate = String.format("%s/%s/%s", dayOfMonth, monthOfYear, dateTime.year().get());
          if (String.valueOf(dayOfMonth).length() == 1) {
            finalDate = String.format("0%s/%s/%s", dayOfMonth, monthOfYear, dateTime.year().get());
          }
          if (String.valueOf(monthOfYear).length() == 1) {
            finalDate = String.format("%s/0%s/%s", dayOfMonth, monthOfYear, dateTime.year().get());
          }
          if (String.valueOf(dayOfMonth).length() == 1 && String.valueOf(monthOfYear).length() == 1) {
            finalDate = String.format("0%s/0%s/%s", dayOfMonth, monthOfYear, dateTime.year().get());
          }
          // Any file whose date differs from today is deleted, including files dated after today.
          if (!(finalDate.equals(Utils.getTodayDate())))
            arrFiles[i].delete();
        }

      }
      if (SettingsManager.getInstance(getApplicationContext()).isChklog())
        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - SplashActivity: checkPhonePermissions OK");
      // The config request goes out as soon as phone permission is granted, even if GPS or camera
      // permission is still missing.
      if (firstCfgCall) {
        doCfgRequest();
      }
      // Without both GPS and camera permission the checks never run, checksFinished stays false,
      // and the config response alone never routes.
      if (checkGPSPermissions() && checkCameraPermissions()) {
        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
          Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - SplashActivity: checkGPSPermissions e checkCameraPermissions OK");

        Utils.performChecks(this, new OnChecksListener() {
          @Override
          public void onChecksOK() {
            // Mirror of the block in doCfgResponse: the side that finds the other flag already set
            // decides between the mail popup and login.
            synchronized (lock) {
              checksFinished = true;

              if (timeoutFinished) {
                if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                  Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- SplashActivity: controllo se il palmare è autorizzato: valore " + SettingsManager.getInstance(getApplicationContext()).getDeviceauthorized());

                if (SettingsManager.getInstance(getApplicationContext()).getDeviceauthorized().equalsIgnoreCase("NO")) {
                  showAlertPopupMail();
                }else {
                  goToLogin();
                }
              }
            }
          }

          @Override
          public void onChecksKO(AlertDialog dialog, int koType) {
            // The KO dialog is kept in the shared field so that onDestroy or the next
            // performChecks can dismiss it. checksFinished stays false.
            SplashActivity.this.dialog = dialog;
            SplashActivity.this.dialog.show();
          }
        });
      } else {
        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
          Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- SplashActivity: checkGPSPermissions e checkCameraPermissions KO");
      }
    } else {
      if (SettingsManager.getInstance(getApplicationContext()).isChklog())
        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- SplashActivity: checkPhonePermissions KO");
    }
  }

  /**
   * Reached only from goToLogin for correspondent devices. It uses the same primary-then-secondary
   * fallback and single-attempt timeout as doCfgRequest. A successful response continues in
   * doSpeRequest.
   */
  private void doTrasmissionInitRequest() {

    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
      Utils.appendLog(SplashActivity.this, Utils.getCurrentTimestamp() + " - SplashActivity: Sta per chiamare doTrasmissionInitRequest");

    final TrasmissionInitRequest request = TrasmissionInitRequest.buildRequest(SplashActivity.this, SettingsManager.getInstance(getApplicationContext()).getWs(), new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        try {
          // A failure here is logged, and buffered data is sent when the device is online.
          doTrasmissionInitResponse(response);
        } catch (InterruptedException e) {
          if (SettingsManager.getInstance(getApplicationContext()).isChklog())
            Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- SplashActivity: eccezione chiamata a WS doTrasmissionInitResponse " + e.getMessage());
          if (NetworkManager.getInstance(getApplicationContext()).isOnline()) {
            BordereauManager.getInstance(getApplicationContext()).setLog(true);
            NetworkManager.getInstance(getApplicationContext()).sendDati();
          }
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        DLog.e(TAG, "doTrasmissionInitRequest onErrorResponse error " + error);

        // retry on the secondary web service
        final TrasmissionInitRequest request1 = TrasmissionInitRequest.buildRequest(getApplicationContext(), SettingsManager.getInstance(getApplicationContext()).getWs2(), new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              doTrasmissionInitResponse(response);
            } catch (InterruptedException e) {
              if (SettingsManager.getInstance(getApplicationContext()).isChklog())
                Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- SplashActivity: eccezione chiamata a WS2 doTrasmissionInitResponse " + e.getMessage());
              if (NetworkManager.getInstance(getApplicationContext()).isOnline()) {
                BordereauManager.getInstance(getApplicationContext()).setLog(true);
                NetworkManager.getInstance(getApplicationContext()).sendDati();
              }
            }
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            DLog.e(TAG, "doTrasmissionInitRequest onErrorResponse error " + error);
            showSettingsErrorDialog(error);
          }
        });
        request1.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()), 0, 1.0f));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request1, TAG);
      }
    });

    request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()), 0, 1.0f));

    // No progress dialog is shown for this request; any dialog still held is simply closed.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }

    NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
  }

  /**
   * An OK response moves on to the Spe request. A negative response or a parse exception shows the
   * transmission error popup, which ends the activity when closed, and the exception path also
   * sends data when online.
   */
  private void doTrasmissionInitResponse(String response) throws InterruptedException {
    try {
      BaseResponse baseResponse = new BaseResponse(response);
      if (baseResponse.isOk()) {
        if (SettingsManager.getInstance(getApplicationContext()).isChklog())
          Utils.appendLog(SplashActivity.this, Utils.getCurrentTimestamp() + " - SplashActivity: metodo doTrasmissionInitResponse _" + response);
        doSpeRequest();
      } else {
        showMessagesDialogPopup(getString(R.string.loginko_trasmission));
      }
    } catch (Exception e) {
      if (SettingsManager.getInstance(getApplicationContext()).isChklog())
        Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + "- SplashActivity: eccezione doTrasmissionInitResponse " + e.getMessage());
      showMessagesDialogPopup(getString(R.string.loginko_trasmission));
      if (NetworkManager.getInstance(getApplicationContext()).isOnline()) {
        BordereauManager.getInstance(getApplicationContext()).setLog(true);
        NetworkManager.getInstance(getApplicationContext()).sendDati();
      }
    }
  }

  /**
   * Checks the disclaimer again, because this can run after the mail popup. A correspondent device
   * must pass the transmission-init and Spe calls first. Every other device opens LoginActivity
   * and finishes, so Back does not return to the splash.
   */
  private void goToLogin(){

    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
      Utils.appendLog(getApplicationContext(), Utils.getCurrentTimestamp() + " - SplashActivity: isDisclaimerAccepted (se è false chiede i permessi)=" + isDisclaimerAccepted());

    if (!isDisclaimerAccepted()) {
      // check if disclaimer has been agreed
      showDisclaimer();
    } else {
      if (SettingsManager.getInstance(getApplicationContext()).isCorrispondente()){
        doTrasmissionInitRequest();
      }else{
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
      }


    }
  }

  /**
   * The result comes back through onActivityResult under DISCLAIMER_ACTIVITY_ID.
   */
  private void showDisclaimer() {
    Intent intent = new Intent(SplashActivity.this, DisclaimerActivity.class);
    startActivityForResult(intent, DISCLAIMER_ACTIVITY_ID);
  }

  private boolean isDisclaimerAccepted() {
    // Mode 0 is Context.MODE_PRIVATE.
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

    return settings.getBoolean("accepted", false);
  }

  /**
   * Sends the correspondent operator code from resources, three null arguments and the formatted
   * app version. It falls back to getWs2 on error, with the same single-attempt timeout.
   */
  private void doSpeRequest(){

      if (SettingsManager.getInstance(getApplicationContext()).isChklog())
        Utils.appendLog(SplashActivity.this, Utils.getCurrentTimestamp() + " - SplashActivity: doSpeRequest Corrispondenti " + "SplashActivity: " + Utils.getDeviceId(SplashActivity.this) + "_" + "Parametro OperatorCode: CORRISPONDENTE");

      final SpeRequest request = SpeRequest.buildRequest(SplashActivity.this, SettingsManager.getInstance(getApplicationContext()).getWs(), res.getString(R.string.str_corrispondente), null, null, null, getString(R.string.version_number, Utils.VersionName(getApplicationContext())),
              new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                  doSpeResponse(response);
                }
              }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          DLog.e(TAG, "doSpeRequest Corrispondenti onErrorResponse error " + error);

          // retry on the secondary web service
          final SpeRequest request1 = SpeRequest.buildRequest(getApplicationContext(), SettingsManager.getInstance(getApplicationContext()).getWs2(), res.getString(R.string.str_corrispondente), null, null, null, getString(R.string.version_number, Utils.VersionName(getApplicationContext())),
                  new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                      doSpeResponse(response);
                    }
                  }, new Response.ErrorListener() {
            // A failure on ws2 is logged and shown through the settings error dialog.
            @Override
            public void onErrorResponse(VolleyError error) {
              DLog.e(TAG, "doSpeRequest Corrispondenti onErrorResponse error " + error);
              showSettingsErrorDialog(error);
            }
          });
          request1.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()), 0, 1.0f));
          NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request1, TAG);
        }
      });

      request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()), 0, 1.0f));

      NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);

  }

  /**
   * Closes any held dialog and reads only the first Spe row. If that row is OK the device goes to
   * login; otherwise InsSpeCorrispondentiActivity opens. The splash finishes either way.
   */
  private void doSpeResponse(String response){

    if (dialog != null) {
      if (dialog.isShowing())
        dialog.dismiss();
    }

    if (SettingsManager.getInstance(getApplicationContext()).isChklog())
      Utils.appendLog(SplashActivity.this, Utils.getCurrentTimestamp() + " - SplashActivity: doSpeResponse Corrispondenti: " + Utils.getDeviceId(SplashActivity.this) + "_" + response + "_" + "Parametro OperatorCode: CORRISPONDENTE");

    SpeResponse spe = new SpeResponse(response);
    ArrayList<Spe> speList = spe.getSpeList();
    // A null or empty list shows the transmission error popup.
    if (speList != null && !speList.isEmpty()) {
      if (speList.get(0).isOk()) {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
      } else {
        Intent intent = new Intent(SplashActivity.this, InsSpeCorrispondentiActivity.class);
        // An empty string under the "activity" key.
        intent.putExtra(ACTIVITY, "");
        startActivity(intent);
        finish();
      }
    } else {
      showMessagesDialogPopup(getString(R.string.loginko_trasmission));
    }
  }

  /**
   * Modal dialog whose OK button destroys the NetworkManager instance and then runs the superclass
   * back handling.
   */
  public void showDialogErrorSpe(String message){
    AlertDialog.Builder builder;

    builder = new AlertDialog.Builder(SplashActivity.this);
    builder.setTitle(R.string.attention);
    builder.setIcon(android.R.drawable.ic_dialog_alert);
    builder.setCancelable(false);
    builder.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        NetworkManager.getInstance(getApplicationContext()).destroy();
        SplashActivity.super.onBackPressed();
      }
    });
    builder.setMessage(message);
    dialog = builder.create();
    dialog.show();
  }

  /**
   * Method used to show popup dialog, manage data via mail
   */
  public void showAlertPopupMail() {
    // Not cancelable and built from a layout. Its buttons must lead to popupDemoMail or
    // popupNoteActivateMail, since nothing else here closes it.
    builderActivateMail = new AlertDialog.Builder(SplashActivity.this);
    builderActivateMail.setTitle(R.string.attention);
    builderActivateMail.setIcon(android.R.drawable.ic_dialog_alert);
    builderActivateMail.setCancelable(false);
    builderActivateMail.setView(R.layout.popup_activation_mail);
    dialogActivateMail = builderActivateMail.create();
    dialogActivateMail.show();
  }

  /**
   * Method used to show popup dialog, manage data via mail
   */
  public void popupDemoMail(View view){
    // Assumes showAlertPopupMail has already run; otherwise dialogActivateMail is still null.
    dialogActivateMail.dismiss();
    // Proceeds to the login flow even though the stored authorization is "NO".
    goToLogin();
  }

  /**
   * Method used to show popup dialog, manage data via mail
   */
  public void popupNoteActivateMail(View view) {
    // This local variable hides the field of the same name; only this local dialog is used below.
    final Dialog dialogAuthorizedMail = new Dialog(SplashActivity.this);
    dialogAuthorizedMail.setContentView(R.layout.popup_activate_mail_note);
    dialogAuthorizedMail.setCancelable(false);
    dialogAuthorizedMail.setTitle(R.string.hint_Note);

    // p needs at least one digit, a non-digit, then another digit. "ab12-34" matches, while
    // "12345" has no separator and does not match. A match makes the IMEI field visible and
    // required.
    m = p.matcher(deviceId);
    if(m.find()){
      isTrue = true;
      ((TextView) dialogAuthorizedMail.findViewById(R.id.itemMessageImeiActivateMailClient))
              .setVisibility(View.VISIBLE);
      ((EditText) dialogAuthorizedMail.findViewById(R.id.itemImeiActivateMailClient))
              .setVisibility(View.VISIBLE);
    }

    dialogAuthorizedMail.show();

    //Set gestione evento chiamata click per "CONFERMA" + inserito controllo digitazione CAMPI
    Button confirmButtonActivateMail = dialogAuthorizedMail.findViewById(R.id.confirmButtonActivateMailClient);
    confirmButtonActivateMail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With isTrue false, a non-empty note is enough. With isTrue true, both note and IMEI are
        // needed. For example, note "X" with an empty IMEI skips the first four branches and only
        // turns the IMEI hint red. Nothing is sent until the fields are valid.
        String imei = "";
        EditText cmpImei = dialogAuthorizedMail.findViewById(R.id.itemImeiActivateMailClient);
        if(isTrue) {
          // Both inputs are upper-cased and trimmed, so an input of only spaces counts as empty.
          imei = cmpImei.getText().toString().toUpperCase().trim();
        }
        EditText cmpNote = dialogAuthorizedMail.findViewById(R.id.itemNoteActivateMailClient);
        String note = cmpNote.getText().toString().toUpperCase().trim();
        if ((!note.isEmpty()) && (!isTrue)) {
          // When deviceId is null the fallback is imei, which is always the empty string in this
          // branch because isTrue is false.
          doMailRequest(note, (deviceId != null ? deviceId : imei));
        }else if ((!note.isEmpty()) && (!imei.isEmpty())) {
          //IMEI ok
          doMailRequest(note, imei);
        }  else if ((note.isEmpty()) && (imei.isEmpty())) {
          cmpNote.setHintTextColor(Color.RED);
          cmpNote.requestFocus();
          cmpNote.setHint(res.getString(R.string.activation_note));
          cmpImei.setHintTextColor(Color.RED);
          // The IMEI field asks for focus last, so it keeps the focus when both fields are
          // flagged.
          cmpImei.requestFocus();
          cmpImei.setHint(res.getString(R.string.activation_imei));
        } else if (note.isEmpty()) {
          cmpNote.setHintTextColor(Color.RED);
          cmpNote.requestFocus();
          cmpNote.setHint(res.getString(R.string.activation_note));
        } else if ((imei.isEmpty()) && (isTrue)) {
          cmpImei.setHintTextColor(Color.RED);
          cmpImei.requestFocus();
          cmpImei.setHint(res.getString(R.string.activation_imei));
        }
      }
    });

    //Set gestione evento chiamata click per "BACK"
    Button backButtonActivateMail = dialogAuthorizedMail.findViewById(R.id.backButtonActivateMailClient);
    // Closes only the note dialog; the activation popup underneath stays open.
    backButtonActivateMail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialogAuthorizedMail.dismiss();
      }
    });
  }

  /**
   * The app name from resources is sent with its hyphens removed, so "A-B" becomes "AB". It uses
   * the same primary-then-secondary fallback and single-attempt timeout as the other requests.
   */
  private void doMailRequest(String nameclient, final String imei) {
    final MailRequest request = MailRequest.buildRequest(SplashActivity.this, SettingsManager.getInstance(getApplicationContext()).getWs(), getString(R.string.app_name).replace("-", ""), nameclient, imei,
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                doMailResponse(response);
              }
            }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // retry on the secondary web service
        final MailRequest request1 = MailRequest.buildRequest(getApplicationContext(), SettingsManager.getInstance(getApplicationContext()).getWs2(), getString(R.string.app_name).replace("-", ""), nameclient, imei,
                new Response.Listener<String>() {
                  @Override
                  public void onResponse(String response) {
                    doMailResponse(response);
                  }
                }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            DLog.e(TAG, "doLogin onErrorResponse error " + error);
            showSettingsErrorDialog(error);
          }
        });
        DLog.e(TAG, "doLogin onErrorResponse error " + error);
        request1.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()), 0, 1.0f));
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request1, TAG);
      }
    });

    request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getApplicationContext()).getTimeoutsock()), 0, 1.0f));

    NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(request, TAG);
  }

  private void doMailResponse(String response){
    // The code field of the response is shown directly as the popup text.
    showMessagesDialogPopup(new BaseResponseRelease(response).getCode());
  }

  /**
   * Not cancelable, and its only button finishes the activity, so every error or result shown this
   * way ends the splash screen.
   */
  private void showMessagesDialogPopup(String message){
    final Dialog dialog = new Dialog(SplashActivity.this);
    dialog.setContentView(R.layout.popup_success_mail);
    dialog.setCancelable(false);
    dialog.setTitle(R.string.ok);

    TextView text = dialog.findViewById(R.id.itemSuccessMessageMail);
    text.setText(message);

    dialog.show();

    Button exitButtonActivateMail = dialog.findViewById(R.id.exitButtonActivateMailClient);
    exitButtonActivateMail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // OK resumes the startup checks and Cancel closes the app. Any other result code is ignored.
    if (requestCode == DISCLAIMER_ACTIVITY_ID) {
      if (resultCode == RESULT_OK) {
        performChecks();
      } else if (resultCode == RESULT_CANCELED) {
        finish();
      }
    }
    // The superclass is called after the disclaimer result is handled.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void permissionsOK(int requestCode) {
    DLog.i(TAG, "permissionsOK");
    performChecks();
  }

  @Override
  protected void permissionsKO(int requestCode) {
    DLog.i(TAG, "permissionsKO");
    // Request code 0 shows the GPS permission error and 1 shows the phone permission error. Any
    // other code is ignored.
    switch (requestCode) {
      case 0: {
        showErrorDialog(R.string.error_gps_permission, requestCode, true);
        return;
      }
      case 1: {
        showErrorDialog(R.string.error_phone_permission, requestCode, true);
        return;
      }
      default:
        return;
    }
  }
}
