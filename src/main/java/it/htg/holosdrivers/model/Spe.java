/*
 * Holds one package row of the shipment list as 94 positional fields, taken from the server tags
 * E_100 to E_193, and carries it between Android components inside a Parcel. Data enters only
 * through the constructor. Afterwards only consegnata and spe_tr_eseguito can change, through
 * their two setters; every other field keeps its received value. writeToParcel flattens the fields
 * in declaration order, and CREATOR.createFromParcel reads them back in that same order into the
 * same constructor. isOk tests the E_100 status text, and collection lookups depend only on
 * spe_unique through equals and hashCode.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the shipment list (spe command), built by SpeResponse: one Spe per package, so the
 * same shipment (speditionNumber) can appear several times with different spe_unique and
 * barcodeSegnacolloDaLeggere. All text fields are kept as received; SpeResponse turns missing tags
 * into "", so the getters never return null. epal is an int, totalReceivable a Double, and the
 * four flags (reclamation, bollino ADR/GDO/TAX) are booleans.
 * <p>
 * The constructor, writeToParcel and createFromParcel all use the same positional field order,
 * which is also the wire order E_100..E_193 of SpeResponse. A field added, removed or moved must
 * be changed in all three at the same position, or every later field shifts on unparcel.
 * <p>
 * equals and hashCode use only spe_unique, so a copy that came through a Parcel still matches the
 * shipment held in BordereauManager's lists (contains/remove).
 */
public class Spe implements Parcelable {

    /**
     * Each field's tag is 100 plus its zero-based position in this list. This first field is
     * E_100, the status or error text; spe_unique, third, is E_102; epal, at position 32, is
     * E_132; the last field, packagesWeightVolume at position 93, is E_193.
     */
    private String resultOperation_errorMessage;
    private String speditionId;
    /**
     * The only field that equals and hashCode read, so it must be set for each row. Rows built
     * from the same shipment number differ here.
     */
    private String spe_unique;
    private String speditionNumber;
    private String barcode;
    private String barcodeSegnacolloDaLeggere;
    private String primo_segnacollo;
    private String ultimo_segnacollo;
    private String speditionType;
    private String spe_type_originale;
    private String consegnata;
    /**
     * The four booleans, E_111 to E_114, are the only primitive flags in the object. In the parcel
     * each takes one byte between consegnata and companyName.
     */
    private boolean reclamation;
    private boolean bollinoADR;
    private boolean bollinoGDO;
    private boolean bollinoTAX;
    private String companyName;
    private String address;
    private String zipCode;
    private String place;
    private String district;
    private String zipCodePlaceDistrict;
    private String destinatario_ragione_sociale;
    private String destinatario_indirizzo;
    private String destinatario_cap;
    private String destinatario_localita;
    private String destinatario_provincia;
    private String destinatario_cap_localita_prov;
    private String senderReference;
    private String callNumber;
    private String packages;
    private String weight;
    private String pallet;
    /**
     * E_132, the only int field. It is parcelled with writeInt and readInt, not as text like
     * packages, weight or pallet.
     */
    private int epal;
    /**
     * E_133, held as a boxed Double. writeToParcel unboxes it, so it must be non-null whenever the
     * object is parcelled.
     */
    private Double totalReceivable;
    private String contrassegno;
    private String ddt1;
    private String ddt2;
    private String ddtOriginale;
    private String note1;
    private String tassativa_DALLE;
    private String tassativa_alle_originale;
    private String tassativa_alle_modificato;
    private String descrizione_tassativa;
    private String spe_dalle_pre_call;
    private String spe_alle_pre_call;
    private String spe_alle_modificato_pre_call;
    private String spe_desc_pre_call;
    private String tel_destinatario_ritardo;
    private String tel_ufficio_ritardo;
    private String note_tab;
    private String acc_tab;
    private String firma_tab;
    private String doc_tab;
    private String msg_acc;
    private String chk_foto_avv_consegna;
    private String chk_foto_mancata_consegna;
    private String chk_firma_avv_consegna;
    private String chk_firma_mancata_consegna;
    private String chk_pulsante_esito;
    private String opzioneConsegnata;
    private String opzioneAnomalia;
    private String spe_doc_obb_pos;
    private String spe_doc_obb_neg;
    private String spe_esiti_inibiti;
    private String spe_lbl_cons_eseguita;
    private String spe_limit_minutes_check_acc;
    private String spe_warning_limit_acc;
    private String spe_request_flag_carico;
    private String spe_check_foto_inizio_lavoro;
    private String spe_check_foto_fine_lavoro;
    private String spe_check_pulsante_rt_inizio_lavoro;
    private String spe_check_pulsante_foto_obb_inizio_lavoro;
    private String spe_check_pulsante_foto_obb_fine_lavoro;
    private String spe_desc_pulsante_foto_obb_inizio_lavoro;
    private String spe_desc_pulsante_foto_obb_fine_lavoro;
    private String spe_label_popup_foto_inizio_lavoro;
    private String spe_label_popup_rt_inizio_lavoro;
    private String spe_label_popup_confirm_rt_inizio_lavoro;
    private String spe_num_min_foto_inizio_lavoro;
    private String spe_num_min_foto_fine_lavoro;
    private String spe_num_min_foto_rt_inizio_lavoro;
    private String spe_primo_titolo_foto_inizio_lavoro;
    private String spe_secondo_titolo_foto_inizio_lavoro;
    private String spe_primo_titolo_foto_fine_lavoro;
    private String spe_secondo_titolo_foto_fine_lavoro;
    private String spe_primo_titolo_foto_danni;
    private String spe_secondo_titolo_foto_danni;
    private String spe_tipo_doc_foto_inizio_lavoro;
    private String spe_tipo_doc_foto_fine_lavoro;
    private String spe_tipo_doc_foto_rt_inizio_lavoro;
    private String spe_tr_eseguito;
    private String commandConfirmWeb;
    private String startTime;
    private String packagesWeightVolume;

    /**
     * Only this exact, case-sensitive value of resultOperation_errorMessage (E_100) makes isOk()
     * true; any other text is the error message from the server.
     */
    private static final String SPE_OK = "OK";

    /**
     * The parameter order is the parcel order, because createFromParcel passes its reads to this
     * constructor by position. Most parameters are Strings: two swapped here still compile but
     * silently swap data.
     */
    public Spe(String resultOperation_errorMessage,
               String speditionId,
               String spe_unique,
               String speditionNumber,
               String barcode,
               String barcodeSegnacolloDaLeggere,
               String primo_segnacollo,
               String ultimo_segnacollo,
               String speditionType,
               String spe_type_originale,
               String consegnata,
               boolean reclamation,
               boolean bollinoADR,
               boolean bollinoGDO,
               boolean bollinoTAX,
               String companyName,
               String address,
               String zipCode,
               String place,
               String district,
               String zipCodePlaceDistrict,
               String destinatario_ragione_sociale,
               String destinatario_indirizzo,
               String destinatario_cap,
               String destinatario_localita,
               String destinatario_provincia,
               String destinatario_cap_localita_prov,
               String senderReference,
               String callNumber,
               String packages,
               String weight,
               String pallet,
               int epal,
               Double totalReceivable,
               String contrassegno,
               String ddt1,
               String ddt2,
               String ddtOriginale,
               String note1,
               String tassativa_DALLE,
               String tassativa_alle_originale,
               String tassativa_alle_modificato,
               String descrizione_tassativa,
               String spe_dalle_pre_call,
               String spe_alle_pre_call,
               String spe_alle_modificato_pre_call,
               String spe_desc_pre_call,
               String tel_destinatario_ritardo,
               String tel_ufficio_ritardo,
               String note_tab,
               String acc_tab,
               String firma_tab,
               String doc_tab,
               String msg_acc,
               String chk_foto_avv_consegna,
               String chk_foto_mancata_consegna,
               String chk_firma_avv_consegna,
               String chk_firma_mancata_consegna,
               String chk_pulsante_esito,
               String opzioneConsegnata,
               String opzioneAnomalia,
               String spe_doc_obb_pos,
               String spe_doc_obb_neg,
               String spe_esiti_inibiti,
               String spe_lbl_cons_eseguita,
               String spe_limit_minutes_check_acc,
               String spe_warning_limit_acc,
               String spe_request_flag_carico,
               String spe_check_foto_inizio_lavoro,
               String spe_check_foto_fine_lavoro,
               String spe_check_pulsante_rt_inizio_lavoro,
               String spe_check_pulsante_foto_obb_inizio_lavoro,
               String spe_check_pulsante_foto_obb_fine_lavoro,
               String spe_desc_pulsante_foto_obb_inizio_lavoro,
               String spe_desc_pulsante_foto_obb_fine_lavoro,
               String spe_label_popup_foto_inizio_lavoro,
               String spe_label_popup_rt_inizio_lavoro,
               String spe_label_popup_confirm_rt_inizio_lavoro,
               String spe_num_min_foto_inizio_lavoro,
               String spe_num_min_foto_fine_lavoro,
               String spe_num_min_foto_rt_inizio_lavoro,
               String spe_primo_titolo_foto_inizio_lavoro,
               String spe_secondo_titolo_foto_inizio_lavoro,
               String spe_primo_titolo_foto_fine_lavoro,
               String spe_secondo_titolo_foto_fine_lavoro,
               String spe_primo_titolo_foto_danni,
               String spe_secondo_titolo_foto_danni,
               String spe_tipo_doc_foto_inizio_lavoro,
               String spe_tipo_doc_foto_fine_lavoro,
               String spe_tipo_doc_foto_rt_inizio_lavoro,
               String spe_tr_eseguito,
               String commandConfirmWeb,
               String startTime,
               String packagesWeightVolume) {
        // Arguments are stored as given, with no null check, trimming or parsing. Any conversion
        // of the raw tag text happens before this call.
        this.resultOperation_errorMessage = resultOperation_errorMessage;
        this.speditionId = speditionId;
        // The identity key is assigned like any other field, and nothing later reassigns it. The
        // hash of an Spe placed in a HashSet or HashMap therefore stays valid.
        this.spe_unique = spe_unique;
        this.speditionNumber = speditionNumber;
        this.barcode = barcode;
        this.barcodeSegnacolloDaLeggere = barcodeSegnacolloDaLeggere;
        this.primo_segnacollo = primo_segnacollo;
        this.ultimo_segnacollo = ultimo_segnacollo;
        this.speditionType = speditionType;
        this.spe_type_originale = spe_type_originale;
        // This initial value from E_110 can later be overwritten by setConsegnata. After that, the
        // object no longer reflects what the server sent.
        this.consegnata = consegnata;
        // The booleans arrive here already decoded, because the constructor never sees the raw tag
        // text.
        this.reclamation = reclamation;
        this.bollinoADR = bollinoADR;
        this.bollinoGDO = bollinoGDO;
        this.bollinoTAX = bollinoTAX;
        this.companyName = companyName;
        this.address = address;
        this.zipCode = zipCode;
        this.place = place;
        this.district = district;
        this.zipCodePlaceDistrict = zipCodePlaceDistrict;
        this.destinatario_ragione_sociale = destinatario_ragione_sociale;
        this.destinatario_indirizzo = destinatario_indirizzo;
        this.destinatario_cap = destinatario_cap;
        this.destinatario_localita = destinatario_localita;
        this.destinatario_provincia = destinatario_provincia;
        this.destinatario_cap_localita_prov = destinatario_cap_localita_prov;
        this.senderReference = senderReference;
        this.callNumber = callNumber;
        this.packages = packages;
        this.weight = weight;
        this.pallet = pallet;
        this.epal = epal;
        // The Double reference is stored as it is. A null passed here is accepted now and fails
        // only later, when writeToParcel unboxes it.
        this.totalReceivable = totalReceivable;
        this.contrassegno = contrassegno;
        this.ddt1 = ddt1;
        this.ddt2 = ddt2;
        this.ddtOriginale = ddtOriginale;
        this.note1 = note1;
        this.tassativa_DALLE = tassativa_DALLE;
        this.tassativa_alle_originale = tassativa_alle_originale;
        this.tassativa_alle_modificato = tassativa_alle_modificato;
        this.descrizione_tassativa = descrizione_tassativa;
        this.spe_dalle_pre_call = spe_dalle_pre_call;
        this.spe_alle_pre_call = spe_alle_pre_call;
        this.spe_alle_modificato_pre_call = spe_alle_modificato_pre_call;
        this.spe_desc_pre_call = spe_desc_pre_call;
        this.tel_destinatario_ritardo = tel_destinatario_ritardo;
        this.tel_ufficio_ritardo = tel_ufficio_ritardo;
        this.note_tab = note_tab;
        this.acc_tab = acc_tab;
        this.firma_tab = firma_tab;
        this.doc_tab = doc_tab;
        this.msg_acc = msg_acc;
        this.chk_foto_avv_consegna = chk_foto_avv_consegna;
        this.chk_foto_mancata_consegna = chk_foto_mancata_consegna;
        this.chk_firma_avv_consegna = chk_firma_avv_consegna;
        this.chk_firma_mancata_consegna = chk_firma_mancata_consegna;
        this.chk_pulsante_esito = chk_pulsante_esito;
        this.opzioneConsegnata = opzioneConsegnata;
        this.opzioneAnomalia = opzioneAnomalia;
        this.spe_doc_obb_pos = spe_doc_obb_pos;
        this.spe_doc_obb_neg = spe_doc_obb_neg;
        this.spe_esiti_inibiti = spe_esiti_inibiti;
        this.spe_lbl_cons_eseguita = spe_lbl_cons_eseguita;
        this.spe_limit_minutes_check_acc = spe_limit_minutes_check_acc;
        this.spe_warning_limit_acc = spe_warning_limit_acc;
        this.spe_request_flag_carico = spe_request_flag_carico;
        this.spe_check_foto_inizio_lavoro = spe_check_foto_inizio_lavoro;
        this.spe_check_foto_fine_lavoro = spe_check_foto_fine_lavoro;
        this.spe_check_pulsante_rt_inizio_lavoro = spe_check_pulsante_rt_inizio_lavoro;
        this.spe_check_pulsante_foto_obb_inizio_lavoro = spe_check_pulsante_foto_obb_inizio_lavoro;
        this.spe_check_pulsante_foto_obb_fine_lavoro = spe_check_pulsante_foto_obb_fine_lavoro;
        this.spe_desc_pulsante_foto_obb_inizio_lavoro = spe_desc_pulsante_foto_obb_inizio_lavoro;
        this.spe_desc_pulsante_foto_obb_fine_lavoro = spe_desc_pulsante_foto_obb_fine_lavoro;
        this.spe_label_popup_foto_inizio_lavoro = spe_label_popup_foto_inizio_lavoro;
        this.spe_label_popup_rt_inizio_lavoro = spe_label_popup_rt_inizio_lavoro;
        this.spe_label_popup_confirm_rt_inizio_lavoro = spe_label_popup_confirm_rt_inizio_lavoro;
        this.spe_num_min_foto_inizio_lavoro = spe_num_min_foto_inizio_lavoro;
        this.spe_num_min_foto_fine_lavoro = spe_num_min_foto_fine_lavoro;
        this.spe_num_min_foto_rt_inizio_lavoro = spe_num_min_foto_rt_inizio_lavoro;
        this.spe_primo_titolo_foto_inizio_lavoro = spe_primo_titolo_foto_inizio_lavoro;
        this.spe_secondo_titolo_foto_inizio_lavoro = spe_secondo_titolo_foto_inizio_lavoro;
        this.spe_primo_titolo_foto_fine_lavoro = spe_primo_titolo_foto_fine_lavoro;
        this.spe_secondo_titolo_foto_fine_lavoro = spe_secondo_titolo_foto_fine_lavoro;
        this.spe_primo_titolo_foto_danni = spe_primo_titolo_foto_danni;
        this.spe_secondo_titolo_foto_danni = spe_secondo_titolo_foto_danni;
        this.spe_tipo_doc_foto_inizio_lavoro = spe_tipo_doc_foto_inizio_lavoro;
        this.spe_tipo_doc_foto_fine_lavoro = spe_tipo_doc_foto_fine_lavoro;
        this.spe_tipo_doc_foto_rt_inizio_lavoro = spe_tipo_doc_foto_rt_inizio_lavoro;
        // E_190, the second mutable field, changed later through setSpe_tr_eseguito.
        this.spe_tr_eseguito = spe_tr_eseguito;
        this.commandConfirmWeb = commandConfirmWeb;
        this.startTime = startTime;
        // The last assignment, at position 93. Keeping all 94 in the same order as the parameters
        // makes it easy to compare against writeToParcel line by line.
        this.packagesWeightVolume = packagesWeightVolume;
    }

    /**
     * Calling equals on the constant keeps a null message from throwing; null simply yields false.
     */
    public boolean isOk() {
        // The comparison is exact. "OK" gives true, while "ok", " OK", "" and null all give false,
        // so a status with trailing spaces counts as an error.
        if (SPE_OK.equals(resultOperation_errorMessage)) return true;
        // Reached for every value other than "OK", including the empty string and null.
        return false;
    }

    /**
     * The E_100 text: the error shown when isOk() is false.
     */
    public String getErrorMessage() {
        // When isOk() is true this returns the literal "OK", so callers should check isOk() before
        // showing it as an error.
        return resultOperation_errorMessage;
    }

    /**
     * Same E_100 text as getErrorMessage(); ConfirmBordereauActivity shows it as the shipment
     * message when it is not empty.
     */
    public String getMessage() {
        // Returns the same reference as getErrorMessage(). The two getters cannot disagree,
        // because there is no setter for the field.
        return resultOperation_errorMessage;
    }

    public String getSpeditionId() {
        return speditionId;
    }

    /**
     * This key decides whether two Spe objects are the same package row. It is what list contains
     * and remove calls effectively match on.
     */
    public String getSpe_unique() {
        return spe_unique;
    }

    /**
     * Several rows can return the same value here, one per package, so this is not a unique key.
     */
    public String getSpeditionNumber() {
        return speditionNumber;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getBarcodeSegnacolloDaLeggere() {
        return barcodeSegnacolloDaLeggere;
    }

    public String getPrimo_segnacollo() {
        return primo_segnacollo;
    }

    public String getUltimo_segnacollo() {
        return ultimo_segnacollo;
    }

    public String getSpeditionType() {
        return speditionType;
    }

    public String getSpe_type_originale() {
        return spe_type_originale;
    }

    /**
     * Returns the current local value, which may have been replaced by setConsegnata since the row
     * was received.
     */
    public String getConsegnata() {
        return consegnata;
    }

    /**
     * Only consegnata and spe_tr_eseguito change after construction: the app marks a shipment
     * delivered (SI/NO) or its transfer done locally, before the next reload from the server.
     */
    public void setConsegnata(String consegnata) {
        // Changing this field does not affect equals or hashCode, so the object can be updated in
        // place while it sits in a set or list used for lookups.
        this.consegnata = consegnata;
    }

    public boolean isReclamation() {
        return reclamation;
    }

    public boolean isBollinoADR() {
        return bollinoADR;
    }

    public boolean isBollinoGDO() {
        return bollinoGDO;
    }

    public boolean isBollinoTAX() {
        return bollinoTAX;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getAddress() {
        return address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getPlace() {
        return place;
    }

    public String getDistrict() {
        return district;
    }

    public String getZipCodePlaceDistrict() {
        return zipCodePlaceDistrict;
    }

    public String getDestinatario_ragione_sociale() {
        return destinatario_ragione_sociale;
    }

    public String getDestinatario_indirizzo() {
        return destinatario_indirizzo;
    }

    public String getDestinatario_cap() {
        return destinatario_cap;
    }

    public String getDestinatario_localita() {
        return destinatario_localita;
    }

    public String getDestinatario_provincia() {
        return destinatario_provincia;
    }

    public String getDestinatario_cap_localita_prov() {
        return destinatario_cap_localita_prov;
    }

    public String getSenderReference() {
        return senderReference;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public String getPackages() {
        return packages;
    }

    public String getWeight() {
        return weight;
    }

    public String getPallet() {
        return pallet;
    }

    /**
     * A primitive int, so it is never null, unlike totalReceivable.
     */
    public int getEpal() {
        return epal;
    }

    /**
     * Returns the boxed Double itself. Unboxing it, or comparing it with == instead of equals,
     * gives results that differ from comparing the numeric value.
     */
    public Double getTotalReceivable() {
        return totalReceivable;
    }

    public String getContrassegno() {
        return contrassegno;
    }

    public String getDdt1() {
        return ddt1;
    }

    public String getDdt2() {
        return ddt2;
    }

    public String getDdtOriginale() {
        return ddtOriginale;
    }

    public String getNote1() {
        return note1;
    }

    public String getTassativa_DALLE() {
        return tassativa_DALLE;
    }

    public String getTassativa_alle_originale() {
        return tassativa_alle_originale;
    }

    public String getTassativa_alle_modificato() {
        return tassativa_alle_modificato;
    }

    public String getDescrizione_tassativa() {
        return descrizione_tassativa;
    }

    public String getSpe_dalle_pre_call() {
        return spe_dalle_pre_call;
    }

    public String getSpe_alle_pre_call() {
        return spe_alle_pre_call;
    }

    public String getSpe_alle_modificato_pre_call() {
        return spe_alle_modificato_pre_call;
    }

    public String getSpe_desc_pre_call() {
        return spe_desc_pre_call;
    }

    public String getTel_destinatario_ritardo() {
        return tel_destinatario_ritardo;
    }

    public String getTel_ufficio_ritardo() {
        return tel_ufficio_ritardo;
    }

    public String getNote_tab() {
        return note_tab;
    }

    public String getAcc_tab() {
        return acc_tab;
    }

    public String getFirma_tab() {
        return firma_tab;
    }

    public String getDoc_tab() {
        return doc_tab;
    }

    public String getMsg_acc() {
        return msg_acc;
    }

    public String getChk_foto_avv_consegna() {
        return chk_foto_avv_consegna;
    }

    public String getChk_foto_mancata_consegna() {
        return chk_foto_mancata_consegna;
    }

    public String getChk_firma_avv_consegna() {
        return chk_firma_avv_consegna;
    }

    public String getChk_firma_mancata_consegna() {
        return chk_firma_mancata_consegna;
    }

    public String getChk_pulsante_esito() {
        return chk_pulsante_esito;
    }

    public String getOpzioneConsegnata() {
        return opzioneConsegnata;
    }

    public String getOpzioneAnomalia() {
        return opzioneAnomalia;
    }

    public String getSpe_doc_obb_pos() {
        return spe_doc_obb_pos;
    }

    public String getSpe_doc_obb_neg() {
        return spe_doc_obb_neg;
    }

    public String getSpe_esiti_inibiti() {
        return spe_esiti_inibiti;
    }

    public String getSpe_lbl_cons_eseguita() {
        return spe_lbl_cons_eseguita;
    }

    public String getSpe_limit_minutes_check_acc() {
        return spe_limit_minutes_check_acc;
    }

    public String getSpe_warning_limit_acc() {
        return spe_warning_limit_acc;
    }

    public String getSpe_request_flag_carico() {
        return spe_request_flag_carico;
    }

    public String getSpe_check_foto_inizio_lavoro() {
        return spe_check_foto_inizio_lavoro;
    }

    public String getSpe_check_foto_fine_lavoro() {
        return spe_check_foto_fine_lavoro;
    }

    public String getSpe_check_pulsante_rt_inizio_lavoro() {
        return spe_check_pulsante_rt_inizio_lavoro;
    }

    public String getSpe_check_pulsante_foto_obb_inizio_lavoro() {
        return spe_check_pulsante_foto_obb_inizio_lavoro;
    }

    public String getSpe_check_pulsante_foto_obb_fine_lavoro() {
        return spe_check_pulsante_foto_obb_fine_lavoro;
    }

    public String getSpe_desc_pulsante_foto_obb_inizio_lavoro() {
        return spe_desc_pulsante_foto_obb_inizio_lavoro;
    }

    public String getSpe_desc_pulsante_foto_obb_fine_lavoro() {
        return spe_desc_pulsante_foto_obb_fine_lavoro;
    }

    public String getSpe_label_popup_foto_inizio_lavoro() {
        return spe_label_popup_foto_inizio_lavoro;
    }

    public String getSpe_label_popup_rt_inizio_lavoro() {
        return spe_label_popup_rt_inizio_lavoro;
    }

    public String getSpe_label_popup_confirm_rt_inizio_lavoro() {
        return spe_label_popup_confirm_rt_inizio_lavoro;
    }

    public String getSpe_num_min_foto_inizio_lavoro() {
        return spe_num_min_foto_inizio_lavoro;
    }

    public String getSpe_num_min_foto_fine_lavoro() {
        return spe_num_min_foto_fine_lavoro;
    }

    public String getSpe_num_min_foto_rt_inizio_lavoro() {
        return spe_num_min_foto_rt_inizio_lavoro;
    }

    public String getSpe_primo_titolo_foto_inizio_lavoro() {
        return spe_primo_titolo_foto_inizio_lavoro;
    }

    public String getSpe_secondo_titolo_foto_inizio_lavoro() {
        return spe_secondo_titolo_foto_inizio_lavoro;
    }

    public String getSpe_primo_titolo_foto_fine_lavoro() {
        return spe_primo_titolo_foto_fine_lavoro;
    }

    public String getSpe_secondo_titolo_foto_fine_lavoro() {
        return spe_secondo_titolo_foto_fine_lavoro;
    }

    public String getSpe_primo_titolo_foto_danni() {
        return spe_primo_titolo_foto_danni;
    }

    public String getSpe_secondo_titolo_foto_danni() {
        return spe_secondo_titolo_foto_danni;
    }

    public String getSpe_tipo_doc_foto_inizio_lavoro() {
        return spe_tipo_doc_foto_inizio_lavoro;
    }

    public String getSpe_tipo_doc_foto_fine_lavoro() {
        return spe_tipo_doc_foto_fine_lavoro;
    }

    public String getSpe_tipo_doc_foto_rt_inizio_lavoro() {
        return spe_tipo_doc_foto_rt_inizio_lavoro;
    }

    /**
     * Returns either the E_190 value or whatever setSpe_tr_eseguito last stored. The parcel
     * carries the current value, so both survive a round trip.
     */
    public String getSpe_tr_eseguito() {
        return spe_tr_eseguito;
    }

    /**
     * Like setConsegnata, this does not touch spe_unique, so equality and hash stay stable after
     * the change.
     */
    public void setSpe_tr_eseguito(String spe_tr_eseguito) {
        this.spe_tr_eseguito = spe_tr_eseguito;
    }

    public String getCommandConfirmWeb() {
        return commandConfirmWeb;
    }

    /**
     * Returned as the raw text received. No parsing into a time value happens in this class.
     */
    public String getStartTime() {
        return startTime;
    }

    /**
     * Ready-made "packages / weight / volume" text for the multibolla cards; "" hides it.
     */
    public String getPackagesWeightVolume() {
        // Read only from E_193, the last parcelled field, so it is also the last value
        // createFromParcel reads.
        return packagesWeightVolume;
    }

    /**
     * Two rows are the same shipment package when their spe_unique matches; the other fields
     * (consegnata, times modified by the server, ...) may differ between an old and a reloaded
     * copy.
     */
    @Override
    public boolean equals(Object o) {
        // Identity shortcut: an object always equals itself, whatever its fields hold.
        if (this == o) return true;
        // The test uses getClass rather than instanceof, so a subclass instance is never equal to
        // a plain Spe. This keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        Spe other = (Spe) o;
        // Two rows with the same spe_unique are equal even if every other field differs. Two rows
        // that both have a null spe_unique are also equal to each other.
        return spe_unique != null ? spe_unique.equals(other.spe_unique) : other.spe_unique == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal keys give equal hashes, and a null key hashes to 0, the same for
        // every row without a key.
        return spe_unique != null ? spe_unique.hashCode() : 0;
    }

    /** The shipment as the list names it: its number (after the branch) and the consignee. */
    @Override
    public String toString() {
        // String concatenation turns a null part into the text "null". For example,
        // speditionNumber "123" and consignee "Shop" give "123 Shop".
        return speditionNumber + " " + destinatario_ragione_sociale;
    }

    /**
     * Part of the Parcelable contract, called by the platform. No subclass flags are needed here.
     */
    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    /**
     * The write order here is the whole format. The parcel stores no names or tags, only the
     * values one after another.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes every field in constructor order. The booleans go as one byte each, epal as an
        // int and totalReceivable as a double (SpeResponse never leaves it null).
        dest.writeString(resultOperation_errorMessage);
        // The string fields go out with writeString, which can carry null and read it back as
        // null. This is unlike the double further down.
        dest.writeString(speditionId);
        dest.writeString(spe_unique);
        dest.writeString(speditionNumber);
        dest.writeString(barcode);
        dest.writeString(barcodeSegnacolloDaLeggere);
        dest.writeString(primo_segnacollo);
        dest.writeString(ultimo_segnacollo);
        dest.writeString(speditionType);
        dest.writeString(spe_type_originale);
        // Writes the current consegnata, so a value set locally survives being passed in a Parcel.
        dest.writeString(consegnata);
        // Writes true as 1 and false as 0. The reader checks != 0, so any non-zero byte would come
        // back as true.
        dest.writeByte((byte) (reclamation ? 1 : 0));
        dest.writeByte((byte) (bollinoADR ? 1 : 0));
        dest.writeByte((byte) (bollinoGDO ? 1 : 0));
        dest.writeByte((byte) (bollinoTAX ? 1 : 0));
        dest.writeString(companyName);
        dest.writeString(address);
        dest.writeString(zipCode);
        dest.writeString(place);
        dest.writeString(district);
        dest.writeString(zipCodePlaceDistrict);
        dest.writeString(destinatario_ragione_sociale);
        dest.writeString(destinatario_indirizzo);
        dest.writeString(destinatario_cap);
        dest.writeString(destinatario_localita);
        dest.writeString(destinatario_provincia);
        dest.writeString(destinatario_cap_localita_prov);
        dest.writeString(senderReference);
        dest.writeString(callNumber);
        dest.writeString(packages);
        dest.writeString(weight);
        dest.writeString(pallet);
        // epal sits between pallet and totalReceivable in the stream, and createFromParcel reads
        // it with readInt at the same spot.
        dest.writeInt(epal);
        // writeDouble takes a primitive, so the Double is unboxed here and a null value throws at
        // this point.
        dest.writeDouble(totalReceivable);
        dest.writeString(contrassegno);
        dest.writeString(ddt1);
        dest.writeString(ddt2);
        dest.writeString(ddtOriginale);
        dest.writeString(note1);
        dest.writeString(tassativa_DALLE);
        dest.writeString(tassativa_alle_originale);
        dest.writeString(tassativa_alle_modificato);
        dest.writeString(descrizione_tassativa);
        dest.writeString(spe_dalle_pre_call);
        dest.writeString(spe_alle_pre_call);
        dest.writeString(spe_alle_modificato_pre_call);
        dest.writeString(spe_desc_pre_call);
        dest.writeString(tel_destinatario_ritardo);
        dest.writeString(tel_ufficio_ritardo);
        dest.writeString(note_tab);
        dest.writeString(acc_tab);
        dest.writeString(firma_tab);
        dest.writeString(doc_tab);
        dest.writeString(msg_acc);
        dest.writeString(chk_foto_avv_consegna);
        dest.writeString(chk_foto_mancata_consegna);
        dest.writeString(chk_firma_avv_consegna);
        dest.writeString(chk_firma_mancata_consegna);
        dest.writeString(chk_pulsante_esito);
        dest.writeString(opzioneConsegnata);
        dest.writeString(opzioneAnomalia);
        dest.writeString(spe_doc_obb_pos);
        dest.writeString(spe_doc_obb_neg);
        dest.writeString(spe_esiti_inibiti);
        dest.writeString(spe_lbl_cons_eseguita);
        dest.writeString(spe_limit_minutes_check_acc);
        dest.writeString(spe_warning_limit_acc);
        dest.writeString(spe_request_flag_carico);
        dest.writeString(spe_check_foto_inizio_lavoro);
        dest.writeString(spe_check_foto_fine_lavoro);
        dest.writeString(spe_check_pulsante_rt_inizio_lavoro);
        dest.writeString(spe_check_pulsante_foto_obb_inizio_lavoro);
        dest.writeString(spe_check_pulsante_foto_obb_fine_lavoro);
        dest.writeString(spe_desc_pulsante_foto_obb_inizio_lavoro);
        dest.writeString(spe_desc_pulsante_foto_obb_fine_lavoro);
        dest.writeString(spe_label_popup_foto_inizio_lavoro);
        dest.writeString(spe_label_popup_rt_inizio_lavoro);
        dest.writeString(spe_label_popup_confirm_rt_inizio_lavoro);
        dest.writeString(spe_num_min_foto_inizio_lavoro);
        dest.writeString(spe_num_min_foto_fine_lavoro);
        dest.writeString(spe_num_min_foto_rt_inizio_lavoro);
        dest.writeString(spe_primo_titolo_foto_inizio_lavoro);
        dest.writeString(spe_secondo_titolo_foto_inizio_lavoro);
        dest.writeString(spe_primo_titolo_foto_fine_lavoro);
        dest.writeString(spe_secondo_titolo_foto_fine_lavoro);
        dest.writeString(spe_primo_titolo_foto_danni);
        dest.writeString(spe_secondo_titolo_foto_danni);
        dest.writeString(spe_tipo_doc_foto_inizio_lavoro);
        dest.writeString(spe_tipo_doc_foto_fine_lavoro);
        dest.writeString(spe_tipo_doc_foto_rt_inizio_lavoro);
        // Writes the current local value, so a value set through setSpe_tr_eseguito reaches the
        // receiving side.
        dest.writeString(spe_tr_eseguito);
        dest.writeString(commandConfirmWeb);
        dest.writeString(startTime);
        // Last of the 94 values. createFromParcel must read exactly this many, or the next item in
        // a shared parcel is misread.
        dest.writeString(packagesWeightVolume);
    }

    /**
     * Android finds the unparcelling factory through this public static field named CREATOR, so
     * its name and modifiers must stay as they are.
     */
    public static final Creator<Spe> CREATOR = new Creator<Spe>() {
        // newArray is called when a parcel holds an array of Spe. It only allocates the array,
        // which is filled with nulls until elements are read.
        @Override
        public Spe[] newArray(int size) {
            // The size comes from the parcel itself. The method does not create or read any
            // elements.
            return new Spe[size];
        }

        // Each read consumes the next value in the stream. One read of the wrong type, such as
        // readString where writeByte was used, shifts every later field.
        @Override
        public Spe createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the reads happen in the order
            // writeToParcel wrote them. The comment on each line gives the E_ tag of its first
            // field.
            return new Spe(
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_100
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_104
                    source.readString(), source.readString(), source.readString(), source.readByte() != 0, // E_108
                    source.readByte() != 0, source.readByte() != 0, source.readByte() != 0, source.readString(), // E_112
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_116
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_120
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_124
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_128
                    source.readInt(), source.readDouble(), source.readString(), source.readString(), // E_132
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_136
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_140
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_144
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_148
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_152
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_156
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_160
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_164
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_168
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_172
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_176
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_180
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_184
                    source.readString(), source.readString(), source.readString(), source.readString(), // E_188
                    source.readString(), source.readString()); // E_192
        }
    };
}
