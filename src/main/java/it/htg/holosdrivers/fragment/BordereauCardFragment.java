/*
 * Shows the vehicle and driver card of the current bordereau and runs its start-of-day and
 * end-of-day confirmations. Fields are filled from the first Brd of BordereauManager and kept
 * read-only. Each edit button unlocks one field or opens a time picker, and setDatiL64_Confirm
 * reads the fields back, validates them and passes them to doConfirmModifyBRDRequest. That method
 * saves the record through ConfirmBRDInitManager with the current position, starts a send when
 * online, and either switches the card to end mode or, after the end of day, starts a transmission
 * loop. The loop calls the web service, falls back to a second address, and retries until
 * trasmissioneOK reports every local queue empty and no zip or image files remain; then the
 * activity closes.
 */
package it.htg.holosdrivers.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import it.htg.holosdrivers.R;
import it.htg.holosdrivers.activity.BordereauActivity;
import it.htg.holosdrivers.activity.CustomTimePickerDialog;
import it.htg.holosdrivers.handler.GPSHandler;
import it.htg.holosdrivers.manager.AccessoriesManager;
import it.htg.holosdrivers.manager.BordereauManager;
import it.htg.holosdrivers.manager.ConfirmBRDInitManager;
import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.manager.DocLogManager;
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
import it.htg.holosdrivers.model.Brd;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.request.TrasmissionInitRequest;
import it.htg.holosdrivers.response.BaseResponse;
import it.htg.holosdrivers.utils.DLog;
import it.htg.holosdrivers.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Every button and the pause checkbox report to the single onClick switch, keyed on the view ids
 * wired in onViewCreated; the host activity must be a BordereauActivity for the confirm paths to
 * work.
 */
public class BordereauCardFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument keys read in onCreate: BORDEREAU_TYPE goes to tag, OPERATOR_CODE to operatorCode
     * (used in log lines) and VERSIONP_CODE to versionp.
     */
    public static final String BORDEREAU_TYPE = "BordereauType";
    public static final String OPERATOR_CODE = "OperatorCode";
    public static final String SPE = "Spe";
    public static final String VERSIONP_CODE = "VersionP";

    /**
     * Created in onCreate with the fragment's context; doConfirmModifyBRDRequest writes the chosen
     * coordinates, speed, altitude and accuracy into it and reads latitude and longitude back for
     * the saved record.
     */
    protected GPSHandler gpsHandler;
    private static final String TAG = "BordereauCardFragment";

    /**
     * Delay in milliseconds, 10 seconds, before the end-of-day transmission is tried again while
     * data are still pending; a KO answer from the server uses its own five-minute delay instead.
     */
    private static final int TIME_OUT = 10000; /*Time out request*/

    /**
     * Set in onAttach only when the host is a BordereauActivity; init, showkeyBoard, the confirm
     * flow and the final dialogs call into it, so all of them need that cast to have succeeded.
     */
    private BordereauActivity activity;
    private String tag = null;
    private String operatorCode;
    private TextView card_PltPackages;
    private TextView card_Epal;
    private TextView card_BrdNum;
    private TextView card_company_first_driver;
    private EditText card_license_plate;
    private TextView card_half_company;
    private EditText card_start_km;
    private EditText card_end_km;
    private EditText card_nominative_first_driver;
    private EditText cardoraInizioPrimoAutista;
    private EditText cardoraRientroPrimoAutista;
    private EditText card_nominative_second_driver;
    private TextView card_company_second_driver;
    private EditText cardoraInizioSecondoAutista;
    private EditText cardoraRientroSecondoAutista;
    private EditText card_nominative_third_driver;
    private TextView card_company_third_driver;
    private EditText cardoraInizioTerzoAutista;
    private EditText cardoraRientroTerzoAutista;
    private EditText cardoraDallePausa;
    private EditText cardoraAllePausa;
    private EditText card_autorizzatoDa;
    private EditText card_edit_nota;
    private CardView cardViewSecondDriver;
    private CardView cardViewThirdDriver;
    private View viewSecondDriver;
    private View viewThirdDriver;
    private CardView cardViewNota;
    private Button mod_card_licenseVehicle;
    private Button modcard_KmIniziali;
    private Button modcard_KmRientro;
    private Button modcard_NominativoPrimoAutista;
    private Button modcard_NominativoSecondoAutista;
    private Button modcard_NominativoTerzoAutista;
    private Button modcard_OraInizioPrimoAutista;
    private Button modcard_OraInizioSecondoAutista;
    private Button modcard_OraInizioTerzoAutista;
    private Button modcard_OraRientroPrimoAutista;
    private Button modcard_OraRientroSecondoAutista;
    private Button modcard_OraRientroTerzoAutista;
    private Button mod_card_nota;
    private Button confirmStartDayButton;
    private Button confirmEndDayButton;
    private Button modcard_OraDallePausa;
    private Button modcard_OraAllePausa;
    private CheckBox modcard_check_continued;
    private CardView cardview_check_pausa;

    /**
     * Whatever list BordereauManager.getBrdList returns in onCreate; every read and both
     * day-confirmation flags use element 0 only, so the list must hold at least one Brd when the
     * view is built.
     */
    private ArrayList<Brd> brdCard;
    private String versionp;
    /**
     * Internal code of the first Brd, set at the start of init; it keys every confirm record sent
     * from this card and appears in the log lines.
     */
    private String codeBrd;
    /**
     * Assigned only when arguments exist; the validation messages and every str_si, str_no and
     * str_nessuno comparison read through it.
     */
    Resources res;
    private LinearLayout linear_card_home;
    private ImageButton card_home;
    /**
     * Holds the latest validation popup so that its own OK button can dismiss it.
     */
    private AlertDialog dialogPopupBrd;
    /**
     * Assigned only by showMessagesDialogPopup; the confirm and transmission code shows or
     * dismisses whatever dialog it holds, so a wait message is closed before a new request is
     * queued or the final message appears.
     */
    private AlertDialog dialog;

    /**
     * Reads the arguments and the shared bordereau list. With no arguments none of this runs, so
     * brdCard and res stay null and init later drops into its catch block at the first brdCard
     * read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {

            res = getResources();
            tag = args.getString(BORDEREAU_TYPE);
            operatorCode = args.getString(OPERATOR_CODE);
            versionp = args.getString(VERSIONP_CODE);
            // The list is fetched once here; later changes made through the manager are seen only
            // if it hands back the same list object.
            brdCard = BordereauManager.getInstance(getContext()).getBrdList();

            // GPSHandler is built with a null second argument; this fragment only uses its
            // location getters and setters.
            gpsHandler = new GPSHandler(getContext(), null);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the card layout without attaching it to the container; the views are looked up
        // in onViewCreated.
        return inflater.inflate(R.layout.fragment_bordereau_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Buttons and the pause checkbox are looked up and given this fragment as click listener
        // before init fills the data fields.
        super.onViewCreated(view, savedInstanceState);

        linear_card_home = (LinearLayout) view.findViewById(R.id.linear_card_home);
        card_home = (ImageButton) view.findViewById(R.id.card_home);
        card_home.setOnClickListener(this);
        confirmStartDayButton = (Button) view.findViewById(R.id.BtnConfirmStartDay);
        confirmStartDayButton.setOnClickListener(this);
        confirmEndDayButton = (Button) view.findViewById(R.id.BtnConfirmEndDay);
        confirmEndDayButton.setOnClickListener(this);

        card_autorizzatoDa = (EditText) view.findViewById(R.id.txtAutoizzatoDaPausa);
        card_edit_nota = (EditText) view.findViewById(R.id.txtNota);
        // The authorizer field starts hidden; it appears only when the continued-pause box is
        // ticked, see visibleDivPause.
        card_autorizzatoDa.setVisibility(View.GONE);

        confirmEndDayButton.setOnClickListener(this);

        mod_card_licenseVehicle = (Button) view.findViewById(R.id.modcard_Targa);
        mod_card_licenseVehicle.setOnClickListener(this);

        modcard_KmIniziali = (Button) view.findViewById(R.id.modcard_KmIniziali);
        modcard_KmIniziali.setOnClickListener(this);
        modcard_KmRientro = (Button) view.findViewById(R.id.modcard_KmRientro);
        modcard_KmRientro.setOnClickListener(this);

        confirmEndDayButton.setOnClickListener(this);
        modcard_NominativoPrimoAutista = (Button) view.findViewById(R.id.modcard_NominativoPrimoAutista);
        modcard_NominativoPrimoAutista.setOnClickListener(this);
        modcard_NominativoSecondoAutista = (Button) view.findViewById(R.id.modcard_NominativoSecondoAutista);
        modcard_NominativoSecondoAutista.setOnClickListener(this);
        modcard_NominativoTerzoAutista = (Button) view.findViewById(R.id.modcard_NominativoTerzoAutista);
        modcard_NominativoTerzoAutista.setOnClickListener(this);

        modcard_OraInizioPrimoAutista = (Button) view.findViewById(R.id.modOraInizioPrimoAutista);
        modcard_OraInizioPrimoAutista.setOnClickListener(this);
        modcard_OraRientroPrimoAutista = (Button) view.findViewById(R.id.modOraRientroPrimoAutista);
        modcard_OraRientroPrimoAutista.setOnClickListener(this);

        modcard_OraInizioSecondoAutista = (Button) view.findViewById(R.id.modOraInizioSecondoAutista);
        modcard_OraInizioSecondoAutista.setOnClickListener(this);
        modcard_OraRientroSecondoAutista = (Button) view.findViewById(R.id.modOraRientroSecondoAutista);
        modcard_OraRientroSecondoAutista.setOnClickListener(this);

        modcard_OraInizioTerzoAutista = (Button) view.findViewById(R.id.modOraInizioTerzoAutista);
        modcard_OraInizioTerzoAutista.setOnClickListener(this);
        modcard_OraRientroTerzoAutista = (Button) view.findViewById(R.id.modOraRientroTerzoAutista);
        modcard_OraRientroTerzoAutista.setOnClickListener(this);

        cardview_check_pausa = (CardView) view.findViewById(R.id.cardview_check_pausa);

        // The checkbox reports through onClick rather than a change listener, so only user taps
        // switch the pause block.
        modcard_check_continued = (CheckBox) view.findViewById(R.id.check_pausa);
        modcard_check_continued.setOnClickListener(this);
        modcard_OraDallePausa = (Button) view.findViewById(R.id.modOraDallePausa);
        modcard_OraDallePausa.setOnClickListener(this);

        modcard_OraAllePausa = (Button) view.findViewById(R.id.modOraAllePausa);
        modcard_OraAllePausa.setOnClickListener(this);

        mod_card_nota = (Button) view.findViewById(R.id.modNota);
        mod_card_nota.setOnClickListener(this);

        // init needs every button above to exist already, as it sets the confirm buttons'
        // visibility.
        init(view);
    }

    /**
     * Fills each field from the first Brd, disables them all, logs each value when logging is on
     * and picks the confirm button from the two day flags. Everything runs in one try block, so an
     * exception anywhere, such as an empty list or a null value reaching isEmpty or
     * equalsIgnoreCase, stops filling at that point and only writes a log line.
     */
    private void init(View view) {
        try {
            codeBrd = brdCard.get(0).getBrdIntCode();
            // Each log line in this method is written only when the chklog setting is on; the
            // fields are filled either way.
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - BordereauCardFragment: SCHEDA MEZZI: " +
                                "Inizio caricamento campi coidicebrd= " + codeBrd + " per l'operatore " + operatorCode);
            }

            card_BrdNum = (TextView) view.findViewById(R.id.txtcard_brd_num);
            // The bordereau number, packages and epal values are plain TextViews and have no edit
            // button.
            card_BrdNum.setText(brdCard.get(0).getBrdId());
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - BordereauCardFragment: SCHEDA MEZZI: numbrd= " + brdCard.get(0).getBrdId());
            }
            card_PltPackages = (TextView) view.findViewById(R.id.txtcard_plt_packages);
            card_PltPackages.setText(brdCard.get(0).getPltPackages());
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - BordereauCardFragment: SCHEDA MEZZI: colli-ptl= " + brdCard.get(0).getPltPackages());
            }
            card_Epal = (TextView) view.findViewById(R.id.txtcard_epal);
            card_Epal.setText(brdCard.get(0).getEpalIncasso());
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - BordereauCardFragment: SCHEDA MEZZI: epal= " + brdCard.get(0).getEpalIncasso());
            }
            card_license_plate = (EditText) view.findViewById(R.id.txtcard_license_plate);
            // Data fields start disabled; the matching edit button in onClick is the only way to
            // enable one, and the Done key or the time picker disables it again.
            card_license_plate.setEnabled(false);
            card_license_plate.setText(brdCard.get(0).getLicenzeVehicule());
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - BordereauCardFragment: SCHEDA MEZZI: targa= " + brdCard.get(0).getLicenzeVehicule());
            }
            card_half_company = (TextView) view.findViewById(R.id.txtcard_half_company);
            card_half_company.setText(brdCard.get(0).getOwnerVehicule());
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - BordereauCardFragment: SCHEDA MEZZI: società= " + brdCard.get(0).getOwnerVehicule());
            }
            card_start_km = (EditText) view.findViewById(R.id.txtcard_start_km);
            card_start_km.setEnabled(false);
            // Start and end km are shown as stored; setDatiL64_Confirm later compares them as
            // numbers at the end of the day.
            card_start_km.setText(brdCard.get(0).getStartkmbrd());
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - BordereauCardFragment: SCHEDA MEZZI: km iniziali= " + brdCard.get(0).getStartkmbrd());
            }
            card_end_km = (EditText) view.findViewById(R.id.txtcard_end_km);
            card_end_km.setEnabled(false);
            card_end_km.setText(brdCard.get(0).getEndkmbrd());
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - BordereauCardFragment: SCHEDA MEZZI: km finali= " + brdCard.get(0).getEndkmbrd());
            }
            card_nominative_first_driver = (EditText) view.findViewById(R.id.txtNominativoPrimoAutista);
            card_nominative_first_driver.setEnabled(false);
            card_nominative_first_driver.setText(brdCard.get(0).getFirstDriverName());
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: nominativo primo autista= " + brdCard.get(0).getFirstDriverName());
            }
            card_company_first_driver = (TextView) view.findViewById(R.id.txtSocietaPrimoAutista);
            // The company views are disabled too, and setDatiL64_Confirm never reads them.
            card_company_first_driver.setEnabled(false);
            card_company_first_driver.setText(brdCard.get(0).getAnagraficaFirstDriver());
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: società primo autista= " + brdCard.get(0).getAnagraficaFirstDriver());
            }
            cardoraInizioPrimoAutista = (EditText) view.findViewById(R.id.oraInizioPrimoAutista);
            cardoraInizioPrimoAutista.setEnabled(false);
            // The start time is written after the bordereau_card_time_start label; an empty value
            // leaves the field blank, which setDatiL64_Confirm treats as a missing start time.
            if (!brdCard.get(0).getStartWorkFirstDriver().isEmpty()) {
                cardoraInizioPrimoAutista.setText(getString(R.string.bordereau_card_time_start) + brdCard.get(0).getStartWorkFirstDriver());
                cardoraInizioPrimoAutista.selectAll();
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: ora inizio primo autista= " + brdCard.get(0).getStartWorkFirstDriver());
                }
            }
            cardoraRientroPrimoAutista = (EditText) view.findViewById(R.id.oraRientroPrimoAutista);
            cardoraRientroPrimoAutista.setEnabled(false);
            if (!brdCard.get(0).getEndWorkFirstDriver().isEmpty()) {
                // Return time follows the same rule with the bordereau_card_time_end label; until
                // the day is started, setVisibleDiv has not yet been called to show it.
                cardoraRientroPrimoAutista.setText(getString(R.string.bordereau_card_time_end) + brdCard.get(0).getEndWorkFirstDriver());
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: ora rientro primo autista= " + brdCard.get(0).getEndWorkFirstDriver());
                }
            }

            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: secondo autista visibile?= " + brdCard.get(0).getSecondDriverVisibleYesNo());
            }
            // The second driver's views are filled and shown only when the flag equals str_si,
            // ignoring case; they are looked up either way, as the edit and confirm code reads them.
            cardViewSecondDriver = (CardView) view.findViewById(R.id.cardViewSecondDriver);
            card_nominative_second_driver = (EditText) view.findViewById(R.id.txtNominativoSecondoAutista);
            cardoraInizioSecondoAutista = (EditText) view.findViewById(R.id.oraInizioSecondoAutista);
            cardoraRientroSecondoAutista = (EditText) view.findViewById(R.id.oraRientroSecondoAutista);
            if (brdCard.get(0).getSecondDriverVisibleYesNo().equalsIgnoreCase(res.getString(R.string.str_si))) {
                cardViewSecondDriver.setVisibility(View.VISIBLE);
                // viewSecondDriver is looked up only inside this branch, so it stays null when the
                // second driver is hidden.
                viewSecondDriver = (View) view.findViewById(R.id.viewSecondDriver);
                viewSecondDriver.setVisibility(View.VISIBLE);
                card_nominative_second_driver.setEnabled(false);
                card_nominative_second_driver.setText(brdCard.get(0).getSecondDriverName());
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: nominativo secondo autista= " + brdCard.get(0).getSecondDriverName());
                }
                card_company_second_driver = (TextView) view.findViewById(R.id.txtSocietaSecondoAutista);
                card_company_second_driver.setEnabled(false);
                card_company_second_driver.setText(brdCard.get(0).getAnagraficaSecondDriver());
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: società secondo autista= " + brdCard.get(0).getAnagraficaSecondDriver());
                }
                // Times are disabled only inside this branch; for a hidden driver the fields keep
                // the layout's enabled state but sit in a card that isShown reports as hidden.
                cardoraInizioSecondoAutista.setEnabled(false);
                if (!brdCard.get(0).getStartWorkSecondDriver().isEmpty()) {
                    cardoraInizioSecondoAutista.setText(getString(R.string.bordereau_card_time_start) + brdCard.get(0).getStartWorkSecondDriver());
                    if (SettingsManager.getInstance(getContext()).isChklog()) {
                        Utils.appendLog(getContext(),
                                Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: ora inizio secondo autista= " + brdCard.get(0).getStartWorkSecondDriver());
                    }
                }
                cardoraRientroSecondoAutista.setEnabled(false);
                if (!brdCard.get(0).getEndWorkSecondDriver().isEmpty()) {
                    cardoraRientroSecondoAutista.setText(getString(R.string.bordereau_card_time_end) + brdCard.get(0).getEndWorkSecondDriver());
                    if (SettingsManager.getInstance(getContext()).isChklog()) {
                        Utils.appendLog(getContext(),
                                Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: ora rientro secondo autista= " + brdCard.get(0).getEndWorkSecondDriver());
                    }
                }
            }

            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: terzo autista visibile?= " + brdCard.get(0).getThirdDriverVisibleYesNo());
            }
            // Same rule as the second driver: the card and fields are always looked up, but they
            // are filled and shown only when the third-driver flag equals str_si, ignoring case.
            cardViewThirdDriver = (CardView) view.findViewById(R.id.cardViewThirdDriver);
            card_nominative_third_driver = (EditText) view.findViewById(R.id.txtNominativoTerzoAutista);
            cardoraInizioTerzoAutista = (EditText) view.findViewById(R.id.oraInizioTerzoAutista);
            cardoraRientroTerzoAutista = (EditText) view.findViewById(R.id.oraRientroTerzoAutista);
            if (brdCard.get(0).getThirdDriverVisibleYesNo().equalsIgnoreCase(res.getString(R.string.str_si))) {
                cardViewThirdDriver.setVisibility(View.VISIBLE);
                viewThirdDriver = (View) view.findViewById(R.id.viewThirdDriver);
                viewThirdDriver.setVisibility(View.VISIBLE);
                card_nominative_third_driver.setEnabled(false);
                card_nominative_third_driver.setText(brdCard.get(0).getThirdDriverName());
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: nominativo terzo autista= " + brdCard.get(0).getThirdDriverName());
                }
                card_company_third_driver = (TextView) view.findViewById(R.id.txtSocietaTerzoAutista);
                card_company_third_driver.setEnabled(false);
                card_company_third_driver.setText(brdCard.get(0).getAnagraficaThirdDriver());
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: società terzo autista= " + brdCard.get(0).getAnagraficaThirdDriver());

                }
                // The third driver's start and return times get the same labels and empty checks
                // as the other drivers.
                cardoraInizioTerzoAutista.setEnabled(false);
                if (!brdCard.get(0).getStartWorkThirdDriver().isEmpty()) {
                    cardoraInizioTerzoAutista.setText(getString(R.string.bordereau_card_time_start) + brdCard.get(0).getStartWorkThirdDriver());
                    if (SettingsManager.getInstance(getContext()).isChklog()) {
                        Utils.appendLog(getContext(),
                                Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: ora inizio terzo autista= " + brdCard.get(0).getStartWorkThirdDriver());
                    }
                }
                cardoraRientroTerzoAutista.setEnabled(false);
                if (!brdCard.get(0).getEndWorkThirdDriver().isEmpty()) {
                    cardoraRientroTerzoAutista.setText(getString(R.string.bordereau_card_time_end) + brdCard.get(0).getEndWorkThirdDriver());
                    if (SettingsManager.getInstance(getContext()).isChklog()) {
                        Utils.appendLog(getContext(),
                                Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: ora rientro terzo autista= " + brdCard.get(0).getEndWorkThirdDriver());
                    }
                }
            }

            cardoraDallePausa = (EditText) view.findViewById(R.id.oraDallePausa);
            cardoraDallePausa.setEnabled(false);
            // The pause start is shown only when it is non-empty and does not contain the str_no
            // text; a stored value containing str_no leaves the field blank.
            if (!brdCard.get(0).getStartedPauseTime().isEmpty() &&
                    !brdCard.get(0).getStartedPauseTime().contains(res.getString(R.string.str_no))) {
                cardoraDallePausa.setText(brdCard.get(0).getStartedPauseTime());
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: ora inizio paura autista= " + brdCard.get(0).getStartedPauseTime());
                }
            }

            cardoraAllePausa = (EditText) view.findViewById(R.id.oraAllePausa);
            cardoraAllePausa.setEnabled(false);
            // Same filter as the pause start, but against the literal "NO", which contains matches
            // case-sensitively.
            if (!brdCard.get(0).getEndedPauseTime().isEmpty() &&
                    !brdCard.get(0).getEndedPauseTime().contains("NO")) {
                cardoraAllePausa.setText(brdCard.get(0).getEndedPauseTime());
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: ora fine paura autista= " + brdCard.get(0).getEndedPauseTime());
                }
            }


            // cardViewNota is only looked up here; setVisibleDiv reveals it once the day has been
            // started.
            cardViewNota = (CardView) view.findViewById(R.id.cardview_check_nota);
            // The note field comes from the layout with no stored value; it starts empty and is
            // locked until the note button is pressed.
            card_edit_nota.setEnabled(false);

            /**** SE PREMUTO "CONFERMA INIZIA GIORNATA" SAREBBE GIà SETTATO "SI" ****/
            if (brdCard.get(0).getStartDayConfirmYesNo().equalsIgnoreCase(res.getString(R.string.str_si))
                    && brdCard.get(0).getEndDayConfirmYesNo().equalsIgnoreCase(res.getString(R.string.str_no))) {
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: VISIBILE IL PULSANTE CONFERMA FINE GIORNATA, " +
                                    "codicebrd " + codeBrd + " per l'operatore " + operatorCode);
                }
                // Start confirmed and end not yet: the card loads in end-of-day mode, so the end
                // button replaces the start button, the return fields appear and the activity
                // moves to its next tab.
                confirmEndDayButton.setVisibility(View.VISIBLE);
                confirmStartDayButton.setVisibility(View.GONE);
                setVisibleDiv();
                activity.showNextTab();

            } else if (brdCard.get(0).getStartDayConfirmYesNo().equalsIgnoreCase(res.getString(R.string.str_si))
                    && brdCard.get(0).getEndDayConfirmYesNo().equalsIgnoreCase(res.getString(R.string.str_si))) {
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: NESSUNO DEI DUE PULSANTI VISIBILI, premuto sia inizio che fine giornata, " +
                                    "codicebrd=" + codeBrd + " per l'operatore " + operatorCode);
                }
                // Both flags str_si: the day is closed, neither button is shown and the end-of-day
                // fields stay visible for reading only.
                confirmEndDayButton.setVisibility(View.GONE);
                confirmStartDayButton.setVisibility(View.GONE);
                setVisibleDiv();
            } else {
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: VISIBILE IL PULSANTE CONFERMA INIZIO GIORNATA, codicebrd= " + codeBrd + " per l'operatore " + operatorCode);
                }
                // Any other pair of flags, including a start flag other than str_si, leaves the
                // card in start-of-day mode with only the start button.
                confirmEndDayButton.setVisibility(View.GONE);
                confirmStartDayButton.setVisibility(View.VISIBLE);
            }


            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };

            // The same watcher instance is attached to every editable field; its three callbacks
            // have empty bodies.
            card_license_plate.addTextChangedListener(textWatcher);
            card_start_km.addTextChangedListener(textWatcher);
            card_end_km.addTextChangedListener(textWatcher);
            card_nominative_first_driver.addTextChangedListener(textWatcher);
            cardoraInizioPrimoAutista.addTextChangedListener(textWatcher);
            cardoraRientroPrimoAutista.addTextChangedListener(textWatcher);
            card_nominative_second_driver.addTextChangedListener(textWatcher);
            cardoraInizioSecondoAutista.addTextChangedListener(textWatcher);
            cardoraRientroSecondoAutista.addTextChangedListener(textWatcher);
            card_nominative_third_driver.addTextChangedListener(textWatcher);
            cardoraInizioTerzoAutista.addTextChangedListener(textWatcher);
            cardoraRientroTerzoAutista.addTextChangedListener(textWatcher);
            cardoraAllePausa.addTextChangedListener(textWatcher);
            cardoraDallePausa.addTextChangedListener(textWatcher);
            card_edit_nota.addTextChangedListener(textWatcher);

            // Every editable field gets the same Done handler, which locks it again once the
            // keyboard's Done action is pressed.
            setEnableText(card_license_plate,"");
            setEnableText(card_start_km,"");
            setEnableText(card_end_km,"");
            setEnableText(card_nominative_first_driver,"");
            setEnableText(cardoraInizioPrimoAutista, getString(R.string.bordereau_card_time_start));
            setEnableText(cardoraRientroPrimoAutista,getString(R.string.bordereau_card_time_end));
            setEnableText(card_nominative_second_driver,"");
            setEnableText(cardoraInizioSecondoAutista, getString(R.string.bordereau_card_time_start));
            setEnableText(cardoraRientroSecondoAutista, getString(R.string.bordereau_card_time_end));
            setEnableText(card_nominative_third_driver,"");
            setEnableText(cardoraInizioTerzoAutista, getString(R.string.bordereau_card_time_start));
            setEnableText(cardoraRientroTerzoAutista, getString(R.string.bordereau_card_time_end));
            setEnableText(cardoraAllePausa, getString(R.string.bordereau_card_time_end_pause));
            setEnableText(cardoraDallePausa, getString(R.string.bordereau_card_time_start_pause));
            setEnableText(card_edit_nota,"");

            // Reached only if no step above threw, so this end line in the log marks a full load.
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: fine caricamento campi coidicebrd= " + codeBrd +
                                " per l'operatore " + operatorCode);
            }

        } catch (Exception ex) {
            // Failures while filling are only logged, with operator, code and device id, and only
            // when logging is on; the screen keeps whatever was filled before the exception.
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: eccezione: " + ex.getMessage() +
                                ", operatore=" + operatorCode +
                                ", codicebrd=" + codeBrd +
                                " -" + Utils.getCurrentTimestamp() + "-" + Utils.getDeviceId(getContext()));
            }
        }
    }

    /**
     * Adds an editor-action listener: on IME_ACTION_DONE the current text is set again and the
     * field is disabled. Returning false lets the system's default Done handling still run, such
     * as closing the keyboard.
     */
    private void setEnableText(EditText card_text_enabled, String etichetta){

        card_text_enabled.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    card_text_enabled.setText(card_text_enabled.getText().toString());
                    card_text_enabled.setEnabled(false);
                }
                return false;
            }
        });
    }


    /**
     * Routes each click by view id. Every edit case enables only its own field and disables the
     * others in the list, so one field at a time can be edited and a confirm reads fields that are
     * locked again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_home:
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: premuto il pulsante NAVIGAZIONE");
                }
                // Navigation uses the home coordinates of the first Brd; see startNavigator for
                // the case with no app to open them.
                startNavigator();
                break;

            case R.id.BtnConfirmStartDay:
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: premuto il pulsante CONFERMA INIZIO GIORNATA");
                }
                // Start km is checked before anything else, so an empty start km shows its message
                // without reading the rest of the card; setDatiL64_Confirm repeats the check in
                // its own order.
                if (card_start_km.getText().toString().trim().equalsIgnoreCase("")){
                    createPopupDialogMessageBordereau(res.getString(R.string.request_kminiziale_mezzo));
                }else {
                    setDatiL64_Confirm();
                }
                break;

            case R.id.BtnConfirmEndDay:
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: premuto il pulsante CONFERMA FINE GIORNATA");
                }
                // The end-of-day checks live in setDatiL64_Confirm, which tells the two modes
                // apart by whether the start button is shown.
                setDatiL64_Confirm();

                break;
            case R.id.modcard_KmIniziali:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica KM INIZIALI");
                }
                // Enables, focuses and selects start km so typing replaces the old value, then
                // locks every other field and forces the keyboard.
                card_start_km.setEnabled(true);
                card_start_km.requestFocus();
                card_start_km.selectAll();
                card_license_plate.setEnabled(false);
                card_end_km.setEnabled(false);
                card_nominative_first_driver.setEnabled(false);
                card_nominative_second_driver.setEnabled(false);
                card_nominative_third_driver.setEnabled(false);
                cardoraInizioPrimoAutista.setEnabled(false);
                cardoraInizioSecondoAutista.setEnabled(false);
                cardoraInizioTerzoAutista.setEnabled(false);
                cardoraRientroPrimoAutista.setEnabled(false);
                cardoraRientroSecondoAutista.setEnabled(false);
                cardoraRientroTerzoAutista.setEnabled(false);
                cardoraDallePausa.setEnabled(false);
                cardoraAllePausa.setEnabled(false);
                card_edit_nota.setEnabled(false);
                showkeyBoard();

                break;
            case R.id.modcard_KmRientro:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica KM RIENTRO");
                }
                // Same pattern for end km, which is only visible once the day is started; at the
                // end of the day it must be greater than start km.
                card_end_km.setEnabled(true);
                card_end_km.requestFocus();
                card_end_km.selectAll();
                card_license_plate.setEnabled(false);
                card_start_km.setEnabled(false);
                card_nominative_first_driver.setEnabled(false);
                card_nominative_second_driver.setEnabled(false);
                card_nominative_third_driver.setEnabled(false);
                cardoraInizioPrimoAutista.setEnabled(false);
                cardoraInizioSecondoAutista.setEnabled(false);
                cardoraInizioTerzoAutista.setEnabled(false);
                cardoraRientroPrimoAutista.setEnabled(false);
                cardoraRientroSecondoAutista.setEnabled(false);
                cardoraRientroTerzoAutista.setEnabled(false);
                cardoraDallePausa.setEnabled(false);
                cardoraAllePausa.setEnabled(false);
                card_edit_nota.setEnabled(false);
                showkeyBoard();

                break;
            case R.id.modcard_NominativoPrimoAutista:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica NOME PRIMO AUTISTA");
                }
                // Names are typed freely and upper-cased when read back in setDatiL64_Confirm.
                card_nominative_first_driver.setEnabled(true);
                card_nominative_first_driver.requestFocus();
                card_nominative_first_driver.selectAll();
                card_license_plate.setEnabled(false);
                card_start_km.setEnabled(false);
                card_end_km.setEnabled(false);
                card_nominative_second_driver.setEnabled(false);
                card_nominative_third_driver.setEnabled(false);
                cardoraInizioPrimoAutista.setEnabled(false);
                cardoraInizioSecondoAutista.setEnabled(false);
                cardoraInizioTerzoAutista.setEnabled(false);
                cardoraRientroPrimoAutista.setEnabled(false);
                cardoraRientroSecondoAutista.setEnabled(false);
                cardoraRientroTerzoAutista.setEnabled(false);
                cardoraDallePausa.setEnabled(false);
                cardoraAllePausa.setEnabled(false);
                card_edit_nota.setEnabled(false);
                showkeyBoard();

                break;
            case R.id.modcard_NominativoSecondoAutista:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica NOME SECONDO AUTISTA");
                }

                // The second driver's name can be edited even when its card is hidden, but checks
                // on it run only while the card is shown.
                card_nominative_second_driver.setEnabled(true);
                card_nominative_second_driver.requestFocus();
                card_nominative_second_driver.selectAll();
                card_license_plate.setEnabled(false);
                card_start_km.setEnabled(false);
                card_end_km.setEnabled(false);
                card_nominative_first_driver.setEnabled(false);
                card_nominative_third_driver.setEnabled(false);
                cardoraInizioPrimoAutista.setEnabled(false);
                cardoraInizioSecondoAutista.setEnabled(false);
                cardoraInizioTerzoAutista.setEnabled(false);
                cardoraRientroPrimoAutista.setEnabled(false);
                cardoraRientroSecondoAutista.setEnabled(false);
                cardoraRientroTerzoAutista.setEnabled(false);
                cardoraDallePausa.setEnabled(false);
                cardoraAllePausa.setEnabled(false);
                card_edit_nota.setEnabled(false);
                showkeyBoard();

                break;
            case R.id.modcard_NominativoTerzoAutista:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica NOME TERZO AUTISTA");
                }
                // Same pattern for the third driver's name.
                card_nominative_third_driver.setEnabled(true);
                card_nominative_third_driver.requestFocus();
                card_nominative_third_driver.selectAll();
                card_license_plate.setEnabled(false);
                card_start_km.setEnabled(false);
                card_end_km.setEnabled(false);
                card_nominative_first_driver.setEnabled(false);
                card_nominative_second_driver.setEnabled(false);
                cardoraInizioPrimoAutista.setEnabled(false);
                cardoraInizioSecondoAutista.setEnabled(false);
                cardoraInizioTerzoAutista.setEnabled(false);
                cardoraRientroPrimoAutista.setEnabled(false);
                cardoraRientroSecondoAutista.setEnabled(false);
                cardoraRientroTerzoAutista.setEnabled(false);
                cardoraDallePausa.setEnabled(false);
                cardoraAllePausa.setEnabled(false);
                card_edit_nota.setEnabled(false);
                showkeyBoard();

                break;
            case R.id.modOraInizioPrimoAutista:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica ORA INIZIO PRIMO AUTISTA");
                }
                // Time fields are not typed: the field is enabled only while the picker from
                // setTimeMod is open, and the picker's set or cancel action disables it again.
                cardoraInizioPrimoAutista.setEnabled(true);
                cardoraInizioPrimoAutista.selectAll();

                setTimeMod(cardoraInizioPrimoAutista, getString(R.string.bordereau_card_time_start));

                card_license_plate.setEnabled(false);
                card_start_km.setEnabled(false);
                card_end_km.setEnabled(false);
                card_nominative_first_driver.setEnabled(false);
                card_nominative_second_driver.setEnabled(false);
                card_nominative_third_driver.setEnabled(false);
                cardoraInizioSecondoAutista.setEnabled(false);
                cardoraInizioTerzoAutista.setEnabled(false);
                cardoraRientroPrimoAutista.setEnabled(false);
                cardoraRientroSecondoAutista.setEnabled(false);
                cardoraRientroTerzoAutista.setEnabled(false);
                cardoraDallePausa.setEnabled(false);
                cardoraAllePausa.setEnabled(false);
                card_edit_nota.setEnabled(false);

                break;
            case R.id.modOraRientroPrimoAutista:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica ORA RIENTRO PRIMO AUTISTA");
                }
                // Return times use the bordereau_card_time_end label, so the text written back
                // follows the same label-then-time layout that init uses.
                cardoraRientroPrimoAutista.setEnabled(true);
                cardoraRientroPrimoAutista.selectAll();

                setTimeMod(cardoraRientroPrimoAutista, getString(R.string.bordereau_card_time_end));

                card_license_plate.setEnabled(false);
                card_start_km.setEnabled(false);
                card_end_km.setEnabled(false);
                card_nominative_first_driver.setEnabled(false);
                card_nominative_second_driver.setEnabled(false);
                card_nominative_third_driver.setEnabled(false);
                cardoraInizioPrimoAutista.setEnabled(false);
                cardoraInizioSecondoAutista.setEnabled(false);
                cardoraInizioTerzoAutista.setEnabled(false);
                cardoraRientroSecondoAutista.setEnabled(false);
                cardoraRientroTerzoAutista.setEnabled(false);
                cardoraDallePausa.setEnabled(false);
                cardoraAllePausa.setEnabled(false);
                card_edit_nota.setEnabled(false);

                break;
            case R.id.modOraInizioSecondoAutista:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica ORA INIZIO SECONDO AUTISTA");
                }
                // The second driver's start time uses the same picker flow and start label as the
                // first driver's.
                cardoraInizioSecondoAutista.setEnabled(true);
                cardoraInizioSecondoAutista.selectAll();

                setTimeMod(cardoraInizioSecondoAutista, getString(R.string.bordereau_card_time_start));

                card_license_plate.setEnabled(false);
                card_start_km.setEnabled(false);
                card_end_km.setEnabled(false);
                card_nominative_first_driver.setEnabled(false);
                card_nominative_second_driver.setEnabled(false);
                card_nominative_third_driver.setEnabled(false);
                cardoraInizioPrimoAutista.setEnabled(false);
                cardoraInizioTerzoAutista.setEnabled(false);
                cardoraRientroPrimoAutista.setEnabled(false);
                cardoraRientroSecondoAutista.setEnabled(false);
                cardoraRientroTerzoAutista.setEnabled(false);
                cardoraDallePausa.setEnabled(false);
                cardoraAllePausa.setEnabled(false);
                card_edit_nota.setEnabled(false);

                break;
            case R.id.modOraRientroSecondoAutista:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica ORA RIENTRO SECONDO AUTISTA");
                }
                // The second driver's return time uses the same picker flow as the first driver's.
                cardoraRientroSecondoAutista.setEnabled(true);
                cardoraRientroSecondoAutista.selectAll();

                setTimeMod(cardoraRientroSecondoAutista,getString(R.string.bordereau_card_time_end));

                card_license_plate.setEnabled(false);
                card_start_km.setEnabled(false);
                card_end_km.setEnabled(false);
                card_nominative_first_driver.setEnabled(false);
                card_nominative_second_driver.setEnabled(false);
                card_nominative_third_driver.setEnabled(false);
                cardoraInizioPrimoAutista.setEnabled(false);
                cardoraInizioSecondoAutista.setEnabled(false);
                cardoraInizioTerzoAutista.setEnabled(false);
                cardoraRientroPrimoAutista.setEnabled(false);
                cardoraRientroTerzoAutista.setEnabled(false);
                cardoraDallePausa.setEnabled(false);
                cardoraAllePausa.setEnabled(false);
                card_edit_nota.setEnabled(false);

                break;
            case R.id.modOraInizioTerzoAutista:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica ORA INIZIO TERZO AUTISTA");
                }
                // The third driver's start time follows the same picker flow.
                cardoraInizioTerzoAutista.setEnabled(true);
                cardoraInizioTerzoAutista.selectAll();

                setTimeMod(cardoraInizioTerzoAutista, getString(R.string.bordereau_card_time_start));

                card_license_plate.setEnabled(false);
                card_start_km.setEnabled(false);
                card_end_km.setEnabled(false);
                card_nominative_first_driver.setEnabled(false);
                card_nominative_second_driver.setEnabled(false);
                card_nominative_third_driver.setEnabled(false);
                cardoraInizioPrimoAutista.setEnabled(false);
                cardoraInizioSecondoAutista.setEnabled(false);
                cardoraRientroPrimoAutista.setEnabled(false);
                cardoraRientroSecondoAutista.setEnabled(false);
                cardoraRientroTerzoAutista.setEnabled(false);
                cardoraDallePausa.setEnabled(false);
                cardoraAllePausa.setEnabled(false);
                card_edit_nota.setEnabled(false);

                break;
            case R.id.modOraRientroTerzoAutista:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica ORA RIENTRO TERZO AUTISTA");
                }
                // The third driver's return time follows the same picker flow.
                cardoraRientroTerzoAutista.setEnabled(true);
                cardoraRientroTerzoAutista.selectAll();

                setTimeMod(cardoraRientroTerzoAutista, getString(R.string.bordereau_card_time_end));

                card_license_plate.setEnabled(false);
                card_start_km.setEnabled(false);
                card_end_km.setEnabled(false);
                card_nominative_first_driver.setEnabled(false);
                card_nominative_second_driver.setEnabled(false);
                card_nominative_third_driver.setEnabled(false);
                cardoraInizioPrimoAutista.setEnabled(false);
                cardoraInizioSecondoAutista.setEnabled(false);
                cardoraInizioTerzoAutista.setEnabled(false);
                cardoraRientroPrimoAutista.setEnabled(false);
                cardoraRientroSecondoAutista.setEnabled(false);
                cardoraDallePausa.setEnabled(false);
                cardoraAllePausa.setEnabled(false);
                card_edit_nota.setEnabled(false);

                break;
            case R.id.check_pausa:
                // Ticked means continued pause: the authorizer field replaces the pause times.
                // Unticked brings back the times and hides the authorizer. setDatiL64_Confirm
                // reads the checkbox state again when confirming.
                if (modcard_check_continued.isChecked()){
                    visibleDivPause();
                }else {
                    NotVisibleDivPause();
                }
                break;
            case R.id.modOraDallePausa:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica ORA DALLE PAUSA");
                }
                // The pause start uses the bordereau_card_time_start_pause label;
                // setDatiL64_Confirm reads it only while the pause card is shown.
                cardoraDallePausa.setEnabled(true);
                cardoraDallePausa.selectAll();

                setTimeMod(cardoraDallePausa, getString(R.string.bordereau_card_time_start_pause));

                card_license_plate.setEnabled(false);
                card_start_km.setEnabled(false);
                card_end_km.setEnabled(false);
                card_nominative_first_driver.setEnabled(false);
                card_nominative_second_driver.setEnabled(false);
                card_nominative_third_driver.setEnabled(false);
                cardoraInizioPrimoAutista.setEnabled(false);
                cardoraInizioSecondoAutista.setEnabled(false);
                cardoraInizioTerzoAutista.setEnabled(false);
                cardoraRientroPrimoAutista.setEnabled(false);
                cardoraRientroSecondoAutista.setEnabled(false);
                cardoraRientroTerzoAutista.setEnabled(false);
                cardoraAllePausa.setEnabled(false);
                card_edit_nota.setEnabled(false);

                break;
            case R.id.modOraAllePausa:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica ORA ALLE PAUSA");
                }
                // The pause end uses the bordereau_card_time_end_pause label and the same picker
                // flow.
                cardoraAllePausa.setEnabled(true);
                cardoraAllePausa.selectAll();

                setTimeMod(cardoraAllePausa, getString(R.string.bordereau_card_time_end_pause));

                card_license_plate.setEnabled(false);
                card_start_km.setEnabled(false);
                card_end_km.setEnabled(false);
                card_nominative_first_driver.setEnabled(false);
                card_nominative_second_driver.setEnabled(false);
                card_nominative_third_driver.setEnabled(false);
                cardoraInizioPrimoAutista.setEnabled(false);
                cardoraInizioSecondoAutista.setEnabled(false);
                cardoraInizioTerzoAutista.setEnabled(false);
                cardoraRientroPrimoAutista.setEnabled(false);
                cardoraRientroSecondoAutista.setEnabled(false);
                cardoraRientroTerzoAutista.setEnabled(false);
                cardoraDallePausa.setEnabled(false);
                card_edit_nota.setEnabled(false);

                break;
            case R.id.modNota:
                if (SettingsManager.getInstance(getContext()).isChklog()){
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: modifica NOTA");
                }
                // The note is the only free-text field sent in both modes; it is upper-cased when
                // read back.
                card_edit_nota.setEnabled(true);
                card_edit_nota.requestFocus();
                card_edit_nota.selectAll();
                card_license_plate.setEnabled(false);
                card_start_km.setEnabled(false);
                card_end_km.setEnabled(false);
                card_nominative_first_driver.setEnabled(false);
                card_nominative_second_driver.setEnabled(false);
                card_nominative_third_driver.setEnabled(false);
                cardoraInizioPrimoAutista.setEnabled(false);
                cardoraInizioSecondoAutista.setEnabled(false);
                cardoraInizioTerzoAutista.setEnabled(false);
                cardoraRientroPrimoAutista.setEnabled(false);
                cardoraRientroSecondoAutista.setEnabled(false);
                cardoraRientroTerzoAutista.setEnabled(false);
                cardoraDallePausa.setEnabled(false);
                cardoraAllePausa.setEnabled(false);
                showkeyBoard();

                break;

        }
    }


    /**
     * toggleSoftInput flips the soft keyboard's state with the SHOW_FORCED flag rather than only
     * opening it; it goes through the host activity, so onAttach must have set it.
     */
    private void showkeyBoard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    /**
     * Switches the pause block to continued mode. The hidden time fields keep their text, and
     * setDatiL64_Confirm still reads them while the pause card is shown.
     */
    private void visibleDivPause() {
        card_autorizzatoDa.setVisibility(View.VISIBLE);
        card_autorizzatoDa.requestFocus();
        cardoraDallePausa.setVisibility(View.GONE);
        cardoraAllePausa.setVisibility(View.GONE);
        modcard_OraDallePausa.setVisibility(View.GONE);
        modcard_OraAllePausa.setVisibility(View.GONE);
    }

    /**
     * Reverse of visibleDivPause; text typed in the authorizer stays in the field and is still
     * read on confirm.
     */
    private void NotVisibleDivPause() {
        card_autorizzatoDa.setVisibility(View.GONE);
        cardoraDallePausa.setVisibility(View.VISIBLE);
        cardoraAllePausa.setVisibility(View.VISIBLE);
        modcard_OraDallePausa.setVisibility(View.VISIBLE);
        modcard_OraAllePausa.setVisibility(View.VISIBLE);
    }


    private void modTimeWorkStartEnd(String strValueeditText) {
        if (!strValueeditText.contains(":") &&
                (strValueeditText.contains(" ") ||
                        strValueeditText.contains("."))) {

            strValueeditText.replace(" ", ":").replace(".", ":");

        }
    }


    /**
     * Returns the second dash-separated piece of a field's text: "A-08:30" gives "08:30", "A-B-C"
     * gives "B", and text with no dash gives "", which the checks then treat as a missing time.
     */
    private String splitValue(String value) {
        if (value.split("-").length > 1)
            return value.split("-")[1];
        else
            return "";
    }


    /**
     * Collects the card values, checks them in a fixed order and sends them through
     * doConfirmModifyBRDRequest; the first failed check shows its message and nothing is saved.
     * Start mode sends operation str_inizio and end mode sends str_fine; which mode applies
     * depends on whether the start button is shown.
     */
    private void setDatiL64_Confirm() {
        String targaMezzo = card_license_plate.getText().toString().trim();
        String kmIniziali = card_start_km.getText().toString().trim();
        String kmFinali = card_end_km.getText().toString().trim();

        // Names are trimmed and upper-cased here, so the later str_nessuno comparisons see
        // upper-case text.
        String nameFirstDriver = card_nominative_first_driver.getText().toString().trim().toUpperCase();
        String startTimeFirstDriver = "";
        // A time field is parsed only when it is not blank; the result is the text after the dash,
        // see splitValue.
        if (!cardoraInizioPrimoAutista.getText().toString().trim().equalsIgnoreCase("")) {
            startTimeFirstDriver = splitValue(cardoraInizioPrimoAutista.getText().toString().trim());
            modTimeWorkStartEnd(startTimeFirstDriver);
        }

        String endTimeFirstDriver = "";
        if (!cardoraRientroPrimoAutista.getText().toString().trim().equalsIgnoreCase("")) {
            endTimeFirstDriver = splitValue(cardoraRientroPrimoAutista.getText().toString().trim());
            modTimeWorkStartEnd(endTimeFirstDriver);
        }

        // Second and third driver values are read even when their cards are hidden; the checks
        // below decide whether they matter.
        String nameSecondDriver = card_nominative_second_driver.getText().toString().trim().toUpperCase();
        String startTimeSecondDriver = "";
        if (!cardoraInizioSecondoAutista.getText().toString().trim().equalsIgnoreCase("")) {
            startTimeSecondDriver = splitValue(cardoraInizioSecondoAutista.getText().toString().trim());
            modTimeWorkStartEnd(startTimeSecondDriver);
        }

        String endTimeSecondDriver = "";
        if (!cardoraRientroSecondoAutista.getText().toString().trim().equalsIgnoreCase("")) {
            endTimeSecondDriver = splitValue(cardoraRientroSecondoAutista.getText().toString().trim());
            modTimeWorkStartEnd(endTimeSecondDriver);
        }

        String nameThirdDriver = card_nominative_third_driver.getText().toString().trim().toUpperCase();
        String startTimeThirdDriver = "";
        if (!cardoraInizioTerzoAutista.getText().toString().trim().equalsIgnoreCase("")) {
            startTimeThirdDriver = splitValue(cardoraInizioTerzoAutista.getText().toString().trim());
            modTimeWorkStartEnd(startTimeThirdDriver);
        }

        String endTimeThirdDriver = "";
        if (!cardoraRientroTerzoAutista.getText().toString().trim().equalsIgnoreCase("")) {
            endTimeThirdDriver = splitValue(cardoraRientroTerzoAutista.getText().toString().trim());
            modTimeWorkStartEnd(endTimeThirdDriver);
        }

        // Pause values default to empty strings and are sent that way whenever the pause card is
        // not on screen.
        String startTimeBreak = "";
        String endTimeBreak = "";
        String continued = "";
        String timeContinuedAuthorizeBY = "";

        // Pause data are read only while the pause card is on screen, which needs setVisibleDiv to
        // have run; before that, continued, the authorizer and both break times go out empty.
        if (cardview_check_pausa.isShown()) {
            // continued becomes the str_si or str_no resource text, following the checkbox.
            if (modcard_check_continued.isChecked())
                continued = res.getString(R.string.str_si);
            else
                continued = res.getString(R.string.str_no);

            // The authorizer is read even when its field is hidden, so text left from an earlier
            // tick is still sent.
            timeContinuedAuthorizeBY = card_autorizzatoDa.getText().toString().trim();

            if (!cardoraDallePausa.getText().toString().trim().equalsIgnoreCase("")) {
                startTimeBreak = splitValue(cardoraDallePausa.getText().toString().trim());
                modTimeWorkStartEnd(startTimeBreak);
            }

            if (!cardoraAllePausa.getText().toString().trim().equalsIgnoreCase("")) {
                endTimeBreak = splitValue(cardoraAllePausa.getText().toString().trim());
                modTimeWorkStartEnd(endTimeBreak);
            }
        }

        // The note is sent in both modes without any check.
        String nota = card_edit_nota.getText().toString().trim().toUpperCase();

        // isShown is true only if the button and every ancestor are visible, so this branch is
        // start-of-day mode.
        if (confirmStartDayButton.isShown()) {

            // Start-mode order: plate, start km, first driver's name, first driver's start time,
            // named second and third drivers' start times, then the authorizer for a continued
            // pause.
            if (targaMezzo.trim().equalsIgnoreCase("")) {
                createPopupDialogMessageBordereau(res.getString(R.string.request_targa_mezzo));
            } else if (kmIniziali.trim().equalsIgnoreCase("")) {
                createPopupDialogMessageBordereau(res.getString(R.string.request_kminiziale_mezzo));
            } else if (nameFirstDriver.contains(res.getString(R.string.str_nessuno)) || nameFirstDriver.equalsIgnoreCase("")) {
                createPopupDialogMessageBordereau(res.getString(R.string.insert_name_first_driver));
            } else if (startTimeFirstDriver.equalsIgnoreCase("")) {
                createPopupDialogMessageBordereau(res.getString(R.string.insert_time_work_first_driver));
            } else if (cardViewSecondDriver.isShown()
                    && !nameSecondDriver.equalsIgnoreCase(res.getString(R.string.str_nessuno))
                    && !nameSecondDriver.equalsIgnoreCase("")
                    && startTimeSecondDriver.equalsIgnoreCase("")) {
                // A hidden second-driver card, an empty name or the str_nessuno name skips this
                // check; otherwise a named second driver needs a start time.
                createPopupDialogMessageBordereau(res.getString(R.string.insert_name_second_driver));
            } else if (cardViewThirdDriver.isShown()
                    && !nameThirdDriver.equalsIgnoreCase(res.getString(R.string.str_nessuno))
                    && !nameThirdDriver.equalsIgnoreCase("")
                    && startTimeThirdDriver.equalsIgnoreCase("")) {
                // Same rule for the third driver.
                createPopupDialogMessageBordereau(res.getString(R.string.insert_name_third_driver));
            } else if (continued.equalsIgnoreCase(res.getString(R.string.str_si)) && timeContinuedAuthorizeBY.equalsIgnoreCase("")) {
                // Before the day starts the pause card is hidden, continued is empty, and this
                // check cannot fail.
                createPopupDialogMessageBordereau(res.getString(R.string.request_autorizzedBy));
            } else {
                // The plate is upper-cased here. In start mode the end km and any return times go
                // out as they are, often empty.
                doConfirmModifyBRDRequest(codeBrd, targaMezzo.toUpperCase(), kmIniziali, kmFinali,
                        nameFirstDriver.toUpperCase(), startTimeFirstDriver, endTimeFirstDriver,
                        nameSecondDriver.toUpperCase(), startTimeSecondDriver, endTimeSecondDriver,
                        nameThirdDriver.toUpperCase(), startTimeThirdDriver, endTimeThirdDriver, continued,
                        timeContinuedAuthorizeBY.toUpperCase(), startTimeBreak, endTimeBreak,
                        res.getString(R.string.str_inizio), nota);
            }

        } else {

            // End of day first checks that every shipment that counts has been delivered.
            // Shipments of type str_type_NN, and those with a loading-flag count above zero for
            // str_no, are excluded. Delivered shipments are those whose consegnata equals str_si
            // and whose type is not NN.
            int numSpeTot;
            List<Spe> speListNoNN = new ArrayList<>();
            List<Spe> speListConsegnate = new ArrayList<>();

            List<Spe> spelistTot = BordereauManager.getInstance(getContext()).getSpeList();

            // This loop only logs each shipment's number, delivery state and the network state
            // when logging is on.
            for (int i = 0; i < spelistTot.size(); i++) {
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI FINE GIORNATA elenco spedizioni lista spelistTot: " +
                            "numero spedizione = " + spelistTot.get(i).getSpeditionNumber() + ", consegnata = " + spelistTot.get(i).getConsegnata()
                            + ", numero totale lista = " + spelistTot.size() + ", connessione presente = " + NetworkManager.getInstance(getContext()).isOnline());
                }
            }

            for (Spe spe : spelistTot) {
                // A shipment that meets both exclusion rules is still added once, after both log
                // lines.
                if (spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_NN)) ||
                        FlagLoadingManager.getInstance(getContext()).findSpeFlagLoading(spe.getSpe_unique(),res.getString(R.string.str_no)) > 0){

                    if (spe.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_NN))) {
                        if (SettingsManager.getInstance(getContext()).isChklog()) {
                            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI FINE GIORNATA: aggiunta spedizione NN " +
                                    "nella lista speListNoNN da escludere in numSpeTot = " + spe.getSpeditionNumber());
                        }
                    }

                    if (FlagLoadingManager.getInstance(getContext()).findSpeFlagLoading(spe.getSpe_unique(),res.getString(R.string.str_no)) > 0){
                        if (SettingsManager.getInstance(getContext()).isChklog()) {
                            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI FINE GIORNATA: aggiunta spedizione con flag carico NO " +
                                    "nella lista speListNoNN da escludere in numSpeTot = " + spe.getSpeditionNumber());

                        }
                    }

                    speListNoNN.add(spe);
                }

            }

            // Counts delivered shipments, leaving out the NN ones.
            for (Spe spe1 : spelistTot) {
                if (spe1.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_si)) &&
                        !spe1.getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_NN))) {
                    if (SettingsManager.getInstance(getContext()).isChklog()) {
                        Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI FINE GIORNATA: aggiunta spedizione nella lista " +
                                "speListConsegnate che non sia NN = " + spe1.getSpeditionNumber());
                    }
                    speListConsegnate.add(spe1);
                }
            }
            // Example: 12 shipments, 2 of type NN and 1 more with a str_no loading flag, give
            // numSpeTot 12 - 3 = 9; the end of day goes ahead only if exactly 9 non-NN shipments
            // are delivered.
            numSpeTot = spelistTot.size() - speListNoNN.size();
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI FINE GIORNATA: spelistTot: " + spelistTot.size() + " - speListNN + Flag carico NO: " + speListNoNN.size() +
                        " = numSpeTot: " + numSpeTot + ", speListConsegnate = " + speListConsegnate.size());
            }

            if (numSpeTot != speListConsegnate.size()) {
                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI FINE GIORNATA ERRORE: " + res.getString(R.string.confirm_all_delivery_forendday));
                }
                // On a mismatch the popup is shown and the activity moves to its next tab, so that
                // the deliveries can be completed.
                createPopupDialogMessageBordereau(res.getString(R.string.confirm_all_delivery_forendday));
                activity.showNextTab();

            } else if (targaMezzo.trim().equalsIgnoreCase("")) {
                // End-mode order after deliveries: plate, km pair, first driver's times, named
                // second and third drivers' times, then the pause rules.
                createPopupDialogMessageBordereau(res.getString(R.string.request_targa_mezzo));

            } else if (kmFinali.isEmpty() || !(Double.parseDouble(kmFinali) > Double.parseDouble(kmIniziali))) {
                // End km must be filled and strictly greater than start km, both read as doubles:
                // 1200 to 1350 passes, 1200 to 1200 fails. Both fields are expected to hold text
                // that Double.parseDouble accepts.
                createPopupDialogMessageBordereau(res.getString(R.string.request_km_iniziali_finali));

            } else if (startTimeFirstDriver.equalsIgnoreCase("") || endTimeFirstDriver.equalsIgnoreCase("")) {
                // Unlike start mode, the first driver needs both a start and a return time; the
                // name is not checked again here.
                createPopupDialogMessageBordereau(res.getString(R.string.request_ora_inizio_fine_firstDriver));

            } else if (cardViewSecondDriver.isShown()
                    && !nameSecondDriver.equalsIgnoreCase("NESSUNO") && !nameSecondDriver.equalsIgnoreCase("")
                    && (startTimeSecondDriver.equalsIgnoreCase("") || endTimeSecondDriver.equalsIgnoreCase(""))) {
                // Named second and third drivers need both times; here the name is compared with
                // the literal NESSUNO rather than the str_nessuno text.
                createPopupDialogMessageBordereau(res.getString(R.string.request_ora_inizio_fine_secondDriver));
            } else if (cardViewThirdDriver.isShown()
                    && !nameThirdDriver.equalsIgnoreCase("NESSUNO") && !nameThirdDriver.equalsIgnoreCase("")
                    && (startTimeThirdDriver.equalsIgnoreCase("") || endTimeThirdDriver.equalsIgnoreCase(""))) {
                createPopupDialogMessageBordereau(res.getString(R.string.request_ora_inizio_fine_thirdDriver));
            } else if (cardview_check_pausa.isShown() && continued.equalsIgnoreCase("NO")
                    && (startTimeBreak.equalsIgnoreCase("") || endTimeBreak.equalsIgnoreCase(""))) {
                // With the pause card shown and continued equal to the literal NO, both break
                // times are required; with str_si an authorizer is required instead.
                createPopupDialogMessageBordereau(res.getString(R.string.request_ora_inizio_fine_break));
            } else if (cardview_check_pausa.isShown() && continued.equalsIgnoreCase(res.getString(R.string.str_si)) && timeContinuedAuthorizeBY.equalsIgnoreCase("")) {
                createPopupDialogMessageBordereau(res.getString(R.string.request_autorizzedBy));
            } else {

                // End-of-day call: the plate goes out trimmed but not upper-cased, with operation
                // code str_fine.
                doConfirmModifyBRDRequest(codeBrd, targaMezzo, kmIniziali, kmFinali,
                        nameFirstDriver.toUpperCase(), startTimeFirstDriver, endTimeFirstDriver,
                        nameSecondDriver.toUpperCase(), startTimeSecondDriver, endTimeSecondDriver,
                        nameThirdDriver.toUpperCase(), startTimeThirdDriver, endTimeThirdDriver, continued,
                        timeContinuedAuthorizeBY.toUpperCase(), startTimeBreak, endTimeBreak, res.getString(R.string.str_fine), nota);

            }
        }
    }


    /**
     * Saves the confirm record locally, starts a send when online and moves the card to its next
     * state. The position comes from gpsHandler's current location, or else from the passive
     * provider's last known location; with neither location permission granted the method returns
     * before anything is saved or changed.
     */
    public void doConfirmModifyBRDRequest(String codiceBrd, String targaMezzo, String KmIniziali, String KmFinali,
                                          String nameFirstDriver, String startTimeFirstDriver, String endTimeFirstDriver,
                                          String nameSecondDriver, String startTimeSecondDriver, String endTimeSecondDriver,
                                          String nameThirdDriver, String startTimeThirdDriver, String endTimeThirdDriver,
                                          String Continuated, String timeContinuedAuthorizeBY, String startTimeBreak,
                                          String endTimeBreak, String OperationCode, String nota) {

        // Fallback speed text used by the speed assignments below.
        String speed = "0.0";
        // Shows the wait dialog held in dialog, if showMessagesDialogPopup has built one earlier.
        if (dialog != null) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        Location loc = gpsHandler.getCurrentLocation();
        if (loc == null){
            LocationManager locationManager =
                    (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // Early exit: no record, no state change and no message, and a dialog shown just above
            // stays open.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The passive provider returns a cached position without requesting a new fix.
            loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            // no cached position: keep the previous coordinates
            if (loc != null) {
                gpsHandler.setLatitude(loc.getLatitude());
                gpsHandler.setLongitude(loc.getLongitude());
                // Speed is formatted with nine decimals in the default locale and commas turned
                // into dots, so 3.5 in a locale with a comma separator becomes 3.500000000.
                gpsHandler.setSpeed(String.valueOf(loc.getSpeed()) != null ? String.format("%.9f", loc.getSpeed()).replace(",",".") : speed);
                gpsHandler.setAltitude(loc.getAltitude());
                gpsHandler.setAccuracy(loc.getAccuracy());
            }
        } else {
            // Each getter call here reads getCurrentLocation again; the non-null check above is
            // what makes these calls valid.
            gpsHandler.setLatitude(gpsHandler.getCurrentLocation().getLatitude());
            gpsHandler.setLongitude(gpsHandler.getCurrentLocation().getLongitude());
            gpsHandler.setSpeed(String.valueOf(gpsHandler.getCurrentLocation().getSpeed()) != null ? String.format("%.9f", gpsHandler.getCurrentLocation().getSpeed()).replace(",",".") : speed);
            gpsHandler.setAltitude(gpsHandler.getCurrentLocation().getAltitude());
            gpsHandler.setAccuracy(gpsHandler.getCurrentLocation().getAccuracy());
        }

        // The record is written before any network work, so an offline device keeps it for a later
        // send; the last argument is the text false.
        ConfirmBRDInitManager.getInstance(activity.getApplicationContext()).saveConfirmBRDInit(
                codiceBrd, targaMezzo, KmIniziali, KmFinali,
                nameFirstDriver, startTimeFirstDriver, endTimeFirstDriver,
                nameSecondDriver, startTimeSecondDriver, endTimeSecondDriver,
                nameThirdDriver, startTimeThirdDriver, endTimeThirdDriver,
                Continuated, timeContinuedAuthorizeBY, startTimeBreak,
                endTimeBreak, OperationCode, nota, gpsHandler.getLatitude(), gpsHandler.getLongitudine(), Utils.getCurrentTime(), "false");

        // Only the online case starts sending here; offline, the record stays in the local
        // database, as the log line says.
        if (NetworkManager.getInstance(getContext()).isOnline()) {
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata diretta per inserimento SCHEDA MEZZI " + OperationCode + " GIORNATA a sistema.");
            }

            NetworkManager.getInstance(getContext()).setSendDatiRunning(false);
            NetworkManager.getInstance(getContext()).sendDati();
        }else {
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI " + OperationCode + " GIORNATA: il palmare risulta OFFLINE, i dati rimangono sul db.");
            }
        }

        // Start of day: the first Brd's start flag becomes str_si, the same state init reads to
        // load the card in end-of-day mode.
        if (OperationCode.equalsIgnoreCase(res.getString(R.string.str_inizio))) {
            brdCard.get(0).setStartDayConfirmYesNo(res.getString(R.string.str_si));
            confirmEndDayButton.setVisibility(View.VISIBLE);
            confirmStartDayButton.setVisibility(View.GONE);
            // Reveals the return, pause and note fields that the end-of-day checks read.
            setVisibleDiv();

            // Unless the device is set as corrispondente, an ActionSpeAvailable local broadcast is
            // sent and RESULT_OK is set on the activity for its caller.
            if (!SettingsManager.getInstance(getContext()).isCorrispondente()) {
                Intent intent = new Intent("ActionSpeAvailable");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                intent = new Intent();
                activity.setResult(Activity.RESULT_OK, intent);
            }

            // The move to the next tab happens whether or not the record was sent.
            activity.showNextTab();
        } else {
            // End of day: settingsReloadSpe is hidden, the activity's bordereau service is stopped
            // and the end button disappears before the transmission loop starts.
            activity.settingsReloadSpe.setVisible(false);
            activity.stopBordereauService();

            confirmEndDayButton.setVisibility(View.GONE);

            // Marking the end flag str_si means a reload of this card shows neither button.
            brdCard.get(0).setEndDayConfirmYesNo(res.getString(R.string.str_si));

            doTrasmissionInitRequest();

        }
    }

    /**
     * Sends a TrasmissionInitRequest to the ws address. A Volley error sends the same request to
     * ws2, and an error there too leads either to the final message or to a retry after TIME_OUT.
     * Answers from either address go to doTrasmissionInitResponse, which schedules further rounds,
     * so this method is entered again until everything has been sent.
     */
    private void doTrasmissionInitRequest() {
        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(),
                    Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA:sta per chiamare doTrasmissionInitRequest");
        }
        TrasmissionInitRequest request = TrasmissionInitRequest.buildRequest(getContext(),
                SettingsManager.getInstance(getContext()).getWs(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            doTrasmissionInitResponse(response);
                        } catch (InterruptedException e) {
                            if (SettingsManager.getInstance(getContext()).isChklog()) {
                                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA: eccezione chiamata a WS doTrasmissionInitResponse " + e.getMessage());
                            }
                            if (NetworkManager.getInstance(getContext()).isOnline()) {
                                BordereauManager.getInstance(getContext()).setLog(true);
                                NetworkManager.getInstance(getContext()).sendDati();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Fallback request to the ws2 address, with the same handling as the
                        // first.
                        TrasmissionInitRequest request2 = TrasmissionInitRequest.buildRequest(getContext(),
                                SettingsManager.getInstance(getContext()).getWs2(),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            doTrasmissionInitResponse(response);
                                        } catch (InterruptedException e) {
                                            if (SettingsManager.getInstance(getContext()).isChklog()) {
                                                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA: eccezione chiamata a WS2 doTrasmissionInitResponse " + e.getMessage());
                                            }
                                            if (NetworkManager.getInstance(getContext()).isOnline()) {
                                                BordereauManager.getInstance(getContext()).setLog(true);
                                                NetworkManager.getInstance(getContext()).sendDati();
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        // The counts here are for the log line only; the decision
                                        // below reads them again.
                                        if (SettingsManager.getInstance(getContext()).isChklog()) {
                                            int size = Utils.dateZip(getContext()).size();
                                            int size1 = Utils.getlistFileImage(getContext()).length;
                                            boolean trasmOK = trasmissioneOK();
                                            Utils.appendLog(getContext(),
                                                    Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA doTrasmissionInitResponse KO: " + error +
                                                            ". Il palmare NON è in linea, visualizza messaggio di attendere il ripristino della rete. File zip presenti =" + size +
                                                            ". Numero file img presenti nella cartella immagini del dispositivo = " + size1 +
                                                            ". Metodo trasmissioneOK = " + trasmOK);
                                        }

                                        // Both addresses failed. If no local record and no zip or
                                        // image file is left, the closing message appears;
                                        // otherwise a wait message is shown and another round
                                        // starts 10 seconds later.
                                        if (trasmissioneOK() && Utils.dateZip(getContext()).size() == 0 && Utils.getlistFileImage(getContext()).length == 0) {
                                            if (SettingsManager.getInstance(getContext()).isChklog()) {
                                                Utils.appendLog(getContext(),
                                                        Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA doTrasmissionInitResponse KO: messaggio " + getString(R.string.trasmission_ok_card));
                                            }

                                            showMessageCard(getString(R.string.trasmission_ok_card));

                                        } else {
                                            if (SettingsManager.getInstance(getContext()).isChklog()) {
                                                Utils.appendLog(getContext(),
                                                        Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA doTrasmissionInitResponse doTrasmissionInitResponse KO:il palmare NON è in linea, visualizza messaggio di attendere il " +
                                                                "ripristino della rete senza chiudere l'app");
                                            }
                                            showMessagesDialogPopup(getString(R.string.message_reload_no_connect_card));
                                            // The delayed round goes through runTask, which posts
                                            // doTrasmissionInitRequest again.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    runTask();
                                                }
                                            }, TIME_OUT);

                                        }

                                    }
                                });

                        // Zero retries with backoff 1.0: each address is tried once, timing out
                        // after the timeoutsock setting in milliseconds, which must parse as an
                        // integer.
                        request2.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getContext()).getTimeoutsock()),
                                0, 1.0f));

                        // Queued under TAG, like the first request.
                        NetworkManager.getInstance(getContext()).addToRequestQueue(request2, TAG);
                    }
                });

        request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(SettingsManager.getInstance(getContext()).getTimeoutsock()),
                0, 1.0f));

        // The wait dialog is closed before the first request is queued; later rounds show a new
        // wait popup through showMessagesDialogPopup when needed.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        NetworkManager.getInstance(getContext()).addToRequestQueue(request, TAG);

    }

    /**
     * Final message of the end-of-day flow; it cannot be cancelled, and its OK button finishes the
     * host activity.
     */
    private void showMessageCard(String messaggio) {

        // Closes any wait popup first so only the final message is on screen.
        if (dialog != null)
            if (dialog.isShowing())
                dialog.dismiss();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(messaggio);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA: dati trasmessi e premuto pulsante " +
                                    "OK, torna alla pagina di login");
                }
                // Finishing the activity ends the retry loop's visible part; the log line says the
                // app returns to the login page.
                activity.finish();
            }
        });
        builder.show();

    }

    /**
     * Posts doTrasmissionInitRequest to a Handler on the calling thread's looper, so the new round
     * starts after the current message has finished.
     */
    private void runTask() {
        final Handler delayedTracking = new Handler();
        delayedTracking.post(new Runnable() {
            @Override
            public void run() {

                doTrasmissionInitRequest();
            }
        });
    }

    /**
     * Ends the loop only when trasmissioneOK holds and no zip or image files remain; otherwise it
     * schedules another doTrasmissionInitRequest. A KO answer waits 5 minutes. Pending data while
     * online wait 10 seconds after the backups and photo upload run, and pending data while
     * offline wait 10 seconds after the wait popup appears.
     */
    private void doTrasmissionInitResponse(String response) throws InterruptedException {

        // Parses the raw answer text; only isOk is used from it.
        BaseResponse resp = new BaseResponse(response);

        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(),
                    Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA doTrasmissionInitResponse: resp.isOk()= " + resp.isOk() +
                            ", isOnline= " + NetworkManager.getInstance(getContext()).isOnline());
        }

        if (resp.isOk()) {

            if (NetworkManager.getInstance(getContext()).isOnline()) {

                if (SettingsManager.getInstance(getContext()).isChklog()) {
                    int size = Utils.dateZip(getContext()).size();
                    int size1 = Utils.getlistFileImage(getContext()).length;
                    boolean trasmOK = trasmissioneOK();
                    Utils.appendLog(getContext(),
                            Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA doTrasmissionInitResponse: Il palmare è in rete e messaggio: " + getString(R.string.logout_trasmission) +
                                    " File zip presenti =" + size + ". Numero file img presenti nella cartella immagini del dispositivo = " + size1 +
                                    ". Metodo trasmissioneOK = " + trasmOK);
                }

                // This toast is shown on every OK round while online, before checking whether all
                // data have gone.
                Toast.makeText(getContext(), R.string.logout_trasmission, Toast.LENGTH_LONG).show();

                // Done only when every manager queue is empty, as trasmissioneOK defines it, and
                // both the zip list and the image folder are empty.
                if (trasmissioneOK() && Utils.dateZip(getContext()).size() == 0 &&
                        Utils.getlistFileImage(getContext()).length == 0) {
                    if (SettingsManager.getInstance(getContext()).isChklog()) {
                        Utils.appendLog(getContext(),
                                Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA: messaggio " + getString(R.string.trasmission_ok_card));
                    }

                    showMessageCard(getString(R.string.trasmission_ok_card));

                } else {
                    if (SettingsManager.getInstance(getContext()).isChklog()) {
                        Utils.appendLog(getContext(),
                                Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA: esegue chiamate_backup e metodo per invio foto a sistema. " +
                                        "Riprova dopo " + TIME_OUT + " millisecondi per verificare se tutto e passato a sistema");
                    }
                    // Writes every local table through the managers and uploads photos before the
                    // next check.
                    chiamate_Backup();
                    Utils.checkFotoAndCallPhp(getContext());

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runTask();
                        }
                    }, TIME_OUT);

                }
            } else { //NON ONLINE

                // Offline with an OK answer: the same completion test decides between the final
                // message and another wait-and-retry round.
                if (trasmissioneOK() && Utils.dateZip(getContext()).size() == 0 &&
                        Utils.getlistFileImage(getContext()).length == 0) {
                    if (SettingsManager.getInstance(getContext()).isChklog()) {
                        Utils.appendLog(getContext(),
                                Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA: messaggio " + getString(R.string.trasmission_ok_card));
                    }

                    showMessageCard(getString(R.string.trasmission_ok_card));

                } else {
                    if (SettingsManager.getInstance(getContext()).isChklog()) {
                        Utils.appendLog(getContext(),
                                Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA doTrasmissionInitResponse: il palmare NON è in linea, visualizza messaggio di attendere il " +
                                        "ripristino della rete senza chiudere l'app. Riprova dopo " + TIME_OUT + " millisecondi per verificare se tutto e passato a sistema");
                    }

                    // The wait popup is stored in dialog, so the next round's request can dismiss
                    // it.
                    showMessagesDialogPopup(getString(R.string.message_reload_no_connect_card));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runTask();
                        }
                    }, TIME_OUT);
                }
            }
        } else {
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(),
                        Utils.getCurrentTimestamp() + " - SCHEDA MEZZI CONFERMA FINE GIORNATA: Il palmare NON è in rete e server non raggiungibile, " +
                                "messaggio errore del sistema");
            }
            // KO answer from the server: a toast, then a new request after the delay below, with
            // no completion check.
            Toast.makeText(getContext(), R.string.loginko_trasmission_card, Toast.LENGTH_LONG).show();

            // 5 * 60 * 1000 = 300000 ms between attempts after a KO answer.
            int time_millis = 5 * 60 * 1000; /*ogni 5 minuti*/
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doTrasmissionInitRequest();
                }
            }, time_millis);
        }
    }


    /**
     * True only when no confirm-init record is left; the set-work, accessories, note and confirm
     * managers each have no records or listRete returns false; getListFlagLoadingTrue is zero; and
     * the doc-log, refueling, packages and end-app managers are empty. Example: one pending note
     * with listRete true makes it false, while the same note with listRete false does not.
     */
    public boolean trasmissioneOK() {

        return (ConfirmBRDInitManager.getInstance(getContext()).getRecordsCount() == 0 &&
                (SetWorkManager.getInstance(getContext()).getRecordsCount() == 0 || !SetWorkManager.getInstance(getContext()).listRete())
                && (AccessoriesManager.getInstance(getContext()).getRecordsCount() == 0 || !AccessoriesManager.getInstance(getContext()).listRete()) &&
                (NoteManager.getInstance(getContext()).getRecordsCount() == 0 || !NoteManager.getInstance(getContext()).listRete()) &&
                (ConfirmManager.getInstance(getContext()).getRecordsCount() == 0 || !ConfirmManager.getInstance(getContext()).listRete()) &&
                FlagLoadingManager.getInstance(getContext()).getListFlagLoadingTrue() == 0 && DocLogManager.getInstance(getContext()).getRecordsCount() == 0 &&
                RefuelingManager.getInstance(getContext()).getRecordsCount() == 0 && PackagesManager.getInstance(getContext()).getRecordsCount() == 0
                && EndAppManager.getInstance(getContext()).getRecordsCount() == 0);
    }

    /**
     * Calls each manager's write method in turn, logging before and after each when logging is on.
     * The confirm-init write runs only with the tabbrd setting, packages only with colscan, and
     * end-app plus refueling only with start; the other nine writes run every time.
     */
    public void chiamate_Backup() {

        if (SettingsManager.getInstance(getContext()).getTabbrd()) {
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_confirmBRDINIT INIZIO");
            }
            // This write uses getActivity as its context while the rest use getContext; both refer
            // to the host while the fragment is attached.
            ConfirmBRDInitManager.getInstance(getActivity()).write_confirmBRDINIT();
            if (SettingsManager.getInstance(getActivity()).isChklog()) {
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_confirmBRDINIT FINE");
            }
        }

        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_orarioTax INIZIO");
        }
        // The time-tax and pre-call writes have no setting guard.
        OrarioTaxManager.getInstance(getContext()).write_orarioTax();
        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_orarioTax FINE");
        }

        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_orarioPreCall INIZIO");
        }
        OrarioPreCallManager.getInstance(getContext()).write_orarioPreCall();
        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_orarioPreCall FINE");
        }

        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_setflagloading INIZIO");
        }
        FlagLoadingManager.getInstance(getContext()).write_setflagloading();
        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_setflagloading FINE");
        }

        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_doclog INIZIO");
        }
        DocLogManager.getInstance(getContext()).write_doclog();
        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_doclog FINE");
        }

        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_Gps INIZIO");
        }
        GpsManager.getInstance(getContext()).write_Gps();
        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_Gps FINE");
        }


        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_accessories INIZIO");
        }
        AccessoriesManager.getInstance(getContext()).write_accessories();
        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_accessories FINE");
        }

        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_notes INIZIO");
        }
        NoteManager.getInstance(getContext()).write_notes();
        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_notes FINE");
        }

        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_setwork INIZIO");
        }
        SetWorkManager.getInstance(getContext()).write_setwork();
        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_setwork FINE");
        }

        if (SettingsManager.getInstance(getContext()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_confirm INIZIO");
        }
        ConfirmManager.getInstance(getContext()).write_confirm();

        if (SettingsManager.getInstance(getActivity()).isChklog()) {
            Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_confirm FINE");
        }

        // Packages are written only when the colscan setting is on.
        if (SettingsManager.getInstance(getContext()).getColscan()) {
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_packages INIZIO");
            }
            PackagesManager.getInstance(getContext()).write_packages();
            if (SettingsManager.getInstance(getActivity()).isChklog()) {
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_packages FINE");
            }
        }

        // End-app and refueling records are written only when the start setting is on.
        if (SettingsManager.getInstance(getContext()).getStart()) {
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_EndApp INIZIO");
            }
            EndAppManager.getInstance(getContext()).write_EndApp();
            if (SettingsManager.getInstance(getActivity()).isChklog()) {
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_EndApp FINE");
            }

            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_Refueling INIZIO");
            }
            RefuelingManager.getInstance(getContext()).write_Refueling();
            if (SettingsManager.getInstance(getContext()).isChklog()) {
                Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: chiamata backup dopo CONFERMA FINE GIORNATA write_Refueling FINE");
            }

        }
    }


    /**
     * Replaces the dialog field with a non-cancellable message whose OK only dismisses it; keeping
     * it in dialog lets the next request or the final message close it.
     */
    public void showMessagesDialogPopup(String messaggio) {

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (SettingsManager.getInstance(getActivity()).isChklog()) {
                    Utils.appendLog(getContext(), Utils.getCurrentTimestamp() + " - SCHEDA MEZZI: CONFERMA FINE GIORNATA metodo showMessagesDialogPopup: premuto OK su messaggio " + messaggio);
                }

                // dialog here is the callback parameter, the same popup as the field.
                dialog.dismiss();
            }
        });
        builder.setMessage(messaggio);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * A host that is not a BordereauActivity is only logged, leaving activity null for every later
     * call through it.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = (BordereauActivity) activity;
        } catch (ClassCastException e) {
            DLog.e(TAG, "onAttach ClassCastException " + e.getMessage());
        }
    }


    /**
     * Opens navigation to the first Brd's home coordinates through a google.navigation: URI, with
     * latitude and longitude separated by a space; if no app handles it, a popup asks to check the
     * installation.
     */
    private void startNavigator() {

        Intent navigation = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + brdCard.get(0).getHomeAddressLatitudine()
                        + " " + brdCard.get(0).getHomeAddressLongitudine()));

        try {
            startActivity(navigation);
        } catch (ActivityNotFoundException e) {
            createPopupDialogMessageBordereau(res.getString(R.string.verificare_instal_google));
        }
    }

    /**
     * Reveals the end-of-day parts: end km and the three return times with their edit buttons, the
     * pause card and the note card. It runs when start is confirmed or when the card loads after
     * the start.
     */
    private void setVisibleDiv() {
        card_end_km.setVisibility(View.VISIBLE);
        modcard_KmRientro.setVisibility(View.VISIBLE);
        cardoraRientroPrimoAutista.setVisibility(View.VISIBLE);
        modcard_OraRientroPrimoAutista.setVisibility(View.VISIBLE);
        cardoraRientroSecondoAutista.setVisibility(View.VISIBLE);
        modcard_OraRientroSecondoAutista.setVisibility(View.VISIBLE);
        cardoraRientroTerzoAutista.setVisibility(View.VISIBLE);
        modcard_OraRientroTerzoAutista.setVisibility(View.VISIBLE);
        cardview_check_pausa.setVisibility(View.VISIBLE);
        cardViewNota.setVisibility(View.VISIBLE);
    }


    /**
     * Shows a non-cancellable popup and keeps it in dialogPopupBrd so its OK button can dismiss
     * it; each failed check returns right after calling this.
     */
    public void createPopupDialogMessageBordereau(String msgPopup){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.attention);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);

        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogPopupBrd.dismiss();
            }
        });

        builder.setMessage(msgPopup);

        dialogPopupBrd = builder.create();
        dialogPopupBrd.show();

    }

    /**
     * Opens a 24-hour picker set to the current time. On set, the field gets etichetta followed by
     * the hour and minute through the separatore_due_punti_card pattern and is locked; cancel also
     * locks it.
     */
    private void  setTimeMod(EditText mtext_time, String etichetta){

        Calendar currentTime = Calendar.getInstance();
        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
        int minute = currentTime.get(Calendar.MINUTE);

        CustomTimePickerDialog mTimePicker = new CustomTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

                String strMinute = String.valueOf(selectedMinute);

                // Only the minute is padded with str_numeroZero: picking 7:05 passes hour 7 and
                // minute 05 to the pattern.
                if (strMinute.length() == 1) {
                    strMinute = res.getString(R.string.str_numeroZero) + strMinute;
                }
                mtext_time.setText(etichetta + String.format(res.getString(R.string.separatore_due_punti_card), String.valueOf(selectedHour),
                        String.valueOf(strMinute)));

                // Locking the field after a pick matches the Done handler, so confirm always reads
                // locked fields.
                mtext_time.setEnabled(false);
            }

        }, hour, minute, true);//Yes 24 hour time

        // The cancel button leaves the field's text unchanged and only locks it.
        mTimePicker.setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mtext_time.setEnabled(false);
                dialog.dismiss();
            }

        });

        mTimePicker.setTitle(R.string.title_time_card);
        // The picker cannot be cancelled by back or outside taps, so it is closed only through set
        // or cancel, and both of these disable the field.
        mTimePicker.setCancelable(false);
        mTimePicker.show();
    }

}
