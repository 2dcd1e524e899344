/*
 * Holds the driver app's in-memory working state for a run of shipments as one shared singleton,
 * and derives filtered views of that state. setSpeList takes the full shipment list and rebuilds
 * the shared shipment, reclamation, tax and pre-call lists in place, pushing delivered or
 * confirmed entries to the end. The remove methods reorder entries, some after marking them, and
 * then call setSpeList again. Commitment helpers group open shipments that share sender reference,
 * address, locality and name prefix, and small filters pick notes, documents, contacts and
 * accessories per shipment. Other managers are reached through their own getInstance(context),
 * using the context kept from the first call.
 */
package it.htg.holosdrivers.manager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import it.htg.holosdrivers.Constants;
import it.htg.holosdrivers.R;
import it.htg.holosdrivers.db.HtgDbHelper;
import it.htg.holosdrivers.model.Acc;
import it.htg.holosdrivers.model.AccConfirm;
import it.htg.holosdrivers.model.Brd;
import it.htg.holosdrivers.model.Cfg;
import it.htg.holosdrivers.model.Contacts;
import it.htg.holosdrivers.model.Documents;
import it.htg.holosdrivers.model.Msg;
import it.htg.holosdrivers.model.Note;
import it.htg.holosdrivers.model.NoteConfirm;
import it.htg.holosdrivers.model.Smstxt;
import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.model.SpeConfirmAcc;
import it.htg.holosdrivers.model.SpeNoteCarico;
import it.htg.holosdrivers.model.Sps;
import it.htg.holosdrivers.model.Tdc;
import it.htg.holosdrivers.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class BordereauManager {
    private static final String TAG = "BordereauManager";

    /**
     * The single instance, created lazily by getInstance; every caller shares its lists and flags.
     */
    private static BordereauManager instance;
    /**
     * Static and written by the constructor, so it keeps the context passed to the first
     * getInstance call for as long as the instance lives. Every manager lookup in this class goes
     * through it.
     */
    private static Context context;
    /**
     * Resources from that context, used to read the "si"/"no" values and the shipment-type strings
     * that every filter compares against.
     */
    private Resources res;
    private HtgDbHelper helper;
    /**
     * Public boxed flags, read and written both directly and through the getters and setters
     * below. They start with the defaults shown.
     */
    public Boolean isFotoScan = true;
    public Boolean isAccess = false;
    public Boolean isChecked = false;
    public Boolean isRefresh = false;
    public Boolean isAccessSpe = false;
    public Boolean isLog = false;
    /**
     * Index of messages by id. setMessagesList uses it to spot repeats, so it has to hold exactly
     * the messages in messagesList.
     */
    private HashMap<String, Msg> messages;
    /**
     * Messages in order of first arrival. The field is final, so getMessagesList hands out the
     * live list.
     */
    private final ArrayList<Msg> messagesList;

    /**
     * Backing list for getShipmentsList. setSpeList clears and refills it in place rather than
     * replacing it, so views handed out earlier stay current.
     */
    private final ArrayList<Spe> shipmentsList;
    private ArrayList<String> speNumber;
    /**
     * Open reclamation entries, rebuilt by setSpeList and trimmed by the remove methods.
     */
    private final ArrayList<Spe> reclamationList;
    /**
     * Replaced by setTaxList and cleared and refilled by setSpeList. The clear acts on whatever
     * list setTaxList last stored.
     */
    private List<Spe> TaxList = new ArrayList<>();
    private List<Spe> PreCallList = new ArrayList<>();
    /**
     * After setSpeList runs with a non-null list, this holds the synchronized view over
     * shipmentsList, so getSpeList and getShipmentsList show the same entries.
     */
    private List<Spe> speListReload = new ArrayList<>();
    /**
     * Written only by setAllSpeList, independently of shipmentsList.
     */
    private List<Spe> allList = new ArrayList<>();
    private ArrayList<Spe> speListCommitment = new ArrayList<>();
    private ArrayList<Note> noteListCommitment = new ArrayList<>();
    private ArrayList<Note> noteUpdateList;
    /**
     * Result of setSpeListFilter; null until that method has run with a non-null list.
     */
    private ArrayList<Spe> filterList;
    /**
     * The SPE and PEI template buckets are filled by setIniSmstxtSpePeiList. smstxtList points at
     * one of them after setSmstxtSpeList or setSmstxtPeiList.
     */
    private final ArrayList<Smstxt> smstxtSpeList;
    private final ArrayList<Smstxt> smstxtPeiList;
    private ArrayList<Cfg> cfgList;
    private ArrayList<Acc> accList;
    private ArrayList<Acc> accRtList;
    private ArrayList<Sps> spsconList;
    private ArrayList<Sps> spsritList;
    private ArrayList<Tdc> tdcList;
    private ArrayList<SpeNoteCarico> speFlagCaricoList;
    private ArrayList<Tdc> itemPhotoList;
    private ArrayList<Note> noteList;
    private ArrayList<NoteConfirm> noteListConfirm;
    private ArrayList<AccConfirm> accListConfirm;
    private Set<Acc> accListObbligatorySI;
    private ArrayList<Acc> accListAlwaysObbligatory;
    private ArrayList<Acc> accListConfirmAlwaysObbligatory;
    private ArrayList<Acc> accListHomologyAlwaysObbligatory;
    private ArrayList<Acc> accListConfirmHomologyAlwaysObbligatory;
    private String totEpal;
    private String namePhotoUnauthorized;
    private ArrayList<Documents> documentsList;
    private ArrayList<Contacts> contactsList;
    private ArrayList<Brd> brdList;

    private int nSpeSizeMultibolla = 0;
    private ArrayList<SpeConfirmAcc> AccListSelected;
    private ArrayList<Smstxt> smstxtList;
    /**
     * Label text returned by getTextWork. It starts at the fixed value and changes only through
     * setTextwork.
     */
    private String btnwork = "INIZIO LAVORO";
    private String operatoreCode;

    /**
     * Only getInstance calls this. The final lists are created here once; the other list fields
     * start null unless they have an initializer, so their getters return null until set.
     */
    private BordereauManager(Context context) {
        messages = new HashMap<>();
        messagesList = new ArrayList<>();
        shipmentsList = new ArrayList<>();
        speNumber = new ArrayList<>();
        reclamationList = new ArrayList<>();
        this.smstxtSpeList = new ArrayList<>();
        this.smstxtPeiList = new ArrayList<>();
        // Writes the static field, so this first context is the one used by every later manager
        // lookup.
        this.context = context;
        res = context.getResources();
        helper = new HtgDbHelper(context);
    }

    /**
     * Synchronized so two threads cannot build two instances. The context argument matters only on
     * the first call; later calls get the existing instance whatever context they pass.
     */
    public static synchronized BordereauManager getInstance(Context context){
        if(instance==null){
            instance=new BordereauManager(context);
        }
        return instance;
    }

    public ArrayList<String> getSpeNumber() {
        return speNumber;
    }
    /**
     * Replaces the list reference, so a caller still holding the list from an earlier getSpeNumber
     * call no longer sees changes made through the manager.
     */
    public void setSpeNumber(ArrayList<String> s){
        speNumber=s;
    }
    public Boolean getLog()
    {
        return isLog;
    }
    public void setLog(Boolean log){
        isLog=log;
    }
    public Boolean getRefresh(){
        return isRefresh;
    }
    public void setRefresh(Boolean refresh){
        isRefresh=refresh;
    }

    public Boolean getChecked() {
        return isChecked;
    }

    public void setChecked(Boolean checked) {
        isChecked = checked;
    }

    public ArrayList<Msg> getMessagesList() {
        return messagesList;
    }


    public void setNamePhotoUnauthorized(String photoS){
        this.namePhotoUnauthorized = photoS;
    }

    public String getNamePhotoUnauthorized(){
        return this.namePhotoUnauthorized;
    }

    /**
     * Merges incoming messages by id. A new id is indexed and appended. An id already held is not
     * replaced; the stored message is marked unread again instead. Example: held {A}, incoming [A,
     * B] leaves messagesList [A, B] with A unread. The incoming list must not be null.
     */
    public void setMessagesList(ArrayList<Msg> messageList) {
        for(Msg m : messageList){
            if(messages.containsKey(m.getId())){
                messages.get(m.getId()).setRead(false);
            }
            else{
                messages.put(m.getId(), m);
                messagesList.add(m);
            }
        }
    }


    /**
     * Each call wraps the same backing list in a new synchronized view. The view locks on itself,
     * so only calls made through one view are serialized, and iterating it still needs a
     * synchronized block on that view. The method-level lock only guards creating the wrapper.
     */
    public synchronized List<Spe> getShipmentsList() {
        return Collections.synchronizedList(shipmentsList);
    }

    /**
     * Same wrapping as getShipmentsList, over the final reclamation list.
     */
    public synchronized List<Spe> getReclamationList() {
        return Collections.synchronizedList(reclamationList);
    }
    public void setTaxList(List<Spe> lTax) {
        TaxList = lTax;
    }
    /**
     * Wraps whatever list setTaxList last stored, not a copy of it.
     */
    public synchronized List<Spe> getTaxList() {
        return Collections.synchronizedList(TaxList);
    }

    public void setPreCallList(List<Spe> lTax) {
        PreCallList = lTax;
    }

    public synchronized List<Spe> getPreCallList() {
        return Collections.synchronizedList(PreCallList);
    }

    /**
     * Returns the list setSpeList last built (the view over shipmentsList), or the initial empty
     * list if setSpeList has not yet run with a non-null list.
     */
    public List<Spe> getSpeList() {
        return speListReload;
    }
    /**
     * Stores the given list as the commitment list that getSpeListCommitment() returns. It has the
     * same effect as setSpeListCommitment(ArrayList).
     */
    public void getSpeListCommitment(ArrayList<Spe> speListCommitment){
        this.speListCommitment = speListCommitment;
    }

    /**
     * Builds a new list of open shipments for one sender reference. An entry is kept when its
     * delivered value equals the "no" string, its sender reference equals CommitRef ignoring case,
     * and its original type is SL, SR, IT, RT or PR. The input is not changed. A call with a list
     * plus a reference picks this overload, while a lone ArrayList goes to the setter.
     */
    public ArrayList<Spe> setSpeListCommitment(List<Spe> speList,String CommitRef){
        ArrayList<Spe> spes = new ArrayList<>();
        for(int i = 0; i < speList.size(); i++){
            if((speList.get(i).getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)))&&(speList.get(i).getSenderReference().equalsIgnoreCase(CommitRef)) &&
                    (speList.get(i).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_IT))||
                            speList.get(i).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SL))||
                            speList.get(i).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SR))||
                            speList.get(i).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_RT))||
                            speList.get(i).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_PR))))
            {
                spes.add(speList.get(i));
            }
        }
        return spes;
    }

    /**
     * True when the first two entries fall in the same type family: both in SL/SR/IT, or both in
     * RT/PR. Because && binds tighter than ||, the expression reads (A0 && A1) || (B0 && B1).
     * Example: SL and IT give true; SL and RT give false. Only indexes 0 and 1 are read, so the
     * list needs at least two entries or get throws IndexOutOfBoundsException.
     */
    public boolean checkSameType(ArrayList<Spe> s){
        return (s.get(0).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SL))||
                s.get(0).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SR))||
                s.get(0).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_IT)))
                &&
                (s.get(1).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SL))||
                        s.get(1).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_SR))||
                        s.get(1).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_IT))) ||
                (s.get(0).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_RT))||
                        s.get(0).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_PR)))
                        &&
                        (s.get(1).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_RT))||
                                s.get(1).getSpe_type_originale().equalsIgnoreCase(res.getString(R.string.str_type_PR)));
    }


    /**
     * Returns the comma-separated numbers of shipments whose photo flag and photo document type
     * disagree for the phase named by checkFoto. A mismatch is either a flag of "true" with an
     * empty type, or any other flag with a non-empty type. The damage phase looks only at RT and
     * PR entries, by spedition type, using the RT start-of-work fields. Start and end of work
     * check every entry with their own fields. Example: mismatches on 101 and 205 build
     * "101,205,", which chop trims to "101,205". A checkFoto that matches no phase gives "".
     */
    public String checkSameTypeFoto(String checkFoto, ArrayList<Spe> s,Context context){
        String spedazioni ="";
        for( int i = 0; i< s.size(); i++ ){
            if(checkFoto.equals(context.getResources().getString(R.string.str_danni))){
                if((s.get(i).getSpeditionType().equalsIgnoreCase(res.getString(R.string.str_type_RT)) || s.get(i).getSpeditionType().equalsIgnoreCase(res.getString(R.string.str_type_PR)))&&(
                        (s.get(i).getSpe_check_pulsante_rt_inizio_lavoro().equalsIgnoreCase("true") && s.get(i).getSpe_tipo_doc_foto_rt_inizio_lavoro().equals(""))
                                ||(!s.get(i).getSpe_check_pulsante_rt_inizio_lavoro().equalsIgnoreCase("true") && !s.get(i).getSpe_tipo_doc_foto_rt_inizio_lavoro().equalsIgnoreCase(""))
                )){
                    spedazioni= spedazioni + s.get(i).getSpeditionNumber() + ",";
                }
            }
            if(checkFoto.equals(context.getResources().getString(R.string.str_iniziolavoro))){
                if((s.get(i).getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true")&& s.get(i).getSpe_tipo_doc_foto_inizio_lavoro().equals(""))
                        ||(!s.get(i).getSpe_check_foto_inizio_lavoro().equalsIgnoreCase("true") &&!s.get(i).getSpe_tipo_doc_foto_inizio_lavoro().equalsIgnoreCase("")))
                {
                    spedazioni= spedazioni + s.get(i).getSpeditionNumber() + ",";
                }
            }
            if(checkFoto.equals(context.getResources().getString(R.string.str_finelavoro))){
                if((s.get(i).getSpe_check_foto_fine_lavoro().equalsIgnoreCase("true")&& s.get(i).getSpe_tipo_doc_foto_fine_lavoro().equals(""))
                        ||(!s.get(i).getSpe_check_foto_fine_lavoro().equalsIgnoreCase("true") && !s.get(i).getSpe_tipo_doc_foto_fine_lavoro().equalsIgnoreCase("")))
                {
                    spedazioni= spedazioni + s.get(i).getSpeditionNumber() + ",";
                }
            }
        }

        // toglie la virgola finale
        return StringUtils.chop(spedazioni);
    }



    /**
     * Walks the list and, per type family, takes the locality and a three-character name prefix
     * from either the receiver fields (SL/SR/IT) or the sender fields (RT/PR). These values live
     * in variables declared outside the loop, so each entry overwrites the previous one's.
     */
    public ArrayList<Spe> setSpeListCommitmentTax(List<Spe> speList){

        // Tipi di spedizione che usano i dati del destinatario (RAGIONE_SOCIALE e LOCALITA)
        String[] addressesToValidateRagSoc = {
                res.getString(R.string.str_type_SL),
                res.getString(R.string.str_type_SR),
                res.getString(R.string.str_type_IT)
        };

        // Tipi di spedizione che usano i dati del mittente (CompanyName e Place)
        String[] addressesToValidateLoc = {
                res.getString(R.string.str_type_RT),
                res.getString(R.string.str_type_PR)
        };

        String SL = res.getString(R.string.str_type_SL);
        String SR = res.getString(R.string.str_type_SR);
        String RT = res.getString(R.string.str_type_RT);
        String PR = res.getString(R.string.str_type_PR);
        String IT = res.getString(R.string.str_type_IT);

        String codeToValidate = "";
        String locToValidate = "";
        String ragSocToValidate = "";

        ArrayList<Spe> spesCommitment = new ArrayList<>();
        for( int i = 0; i< speList.size(); i++ ){
            codeToValidate = speList.get(i).getSenderReference();
            if(Arrays.stream(addressesToValidateRagSoc).anyMatch(speList.get(i).getSpe_type_originale()::equals)){
                locToValidate = speList.get(i).getDestinatario_localita();
                // A name shorter than three characters leaves ragSocToValidate at the value from
                // an earlier entry.
                if(speList.get(i).getDestinatario_ragione_sociale().length() >= 3){
                    ragSocToValidate = speList.get(i).getDestinatario_ragione_sociale().substring(0,3);
                }
            }

            if(Arrays.stream(addressesToValidateLoc).anyMatch(speList.get(i).getSpe_type_originale()::equals)){
                locToValidate = speList.get(i).getPlace();
                if(speList.get(i).getCompanyName().length() >= 3){
                    ragSocToValidate = speList.get(i).getCompanyName().substring(0,3);
                }
            }
        }
        return spesCommitment;
    }

    /**
     * Drops everything up to and including the first space, so "Via A 10" becomes "A 10" and " A"
     * becomes "A". A string without a space comes back unchanged, and an empty string stays empty.
     * Addresses are compared this way without their leading word. A null input throws
     * NullPointerException from indexOf.
     */
    public static String rimuoviPrimaParola(String input) {
        // Trova l'indice del primo spazio nella stringa
        int indiceSpazio = input.indexOf(' ');

        // Se c'è uno spazio, elimina la prima parola
        if (indiceSpazio != -1) {
            // Rimuovi la sottostringa fino allo spazio, compreso
            input = input.substring(indiceSpazio + 1);
        }

        // Ritorna la stringa modificata
        return input;
    }


    /**
     * Finds the open shipments that belong to the same stop as s. An entry matches when it is not
     * delivered, has one of the five commitment types, and agrees with s, ignoring case, on sender
     * reference, locality, address without its first word, and the first three characters of the
     * company name. Receiver fields are used for SL/SR/IT and sender fields for RT/PR, on both
     * sides. Any exception is logged and the matches found so far are returned.
     */
    public ArrayList<Spe> setSpeListCommitment2(List<Spe> speList, Spe s,String speCommitment){

        ArrayList<Spe> spesCommitment = new ArrayList<>();
        // The list holds one entry per package; each shipment counts once.
        speList = getSingleSpeditionNumberList(speList);

        try {
            // Tipi di spedizione che usano i dati del destinatario (RAGIONE_SOCIALE e LOCALITA)
            String[] addressesToValidateRagSoc = {
                    res.getString(R.string.str_type_SL),
                    res.getString(R.string.str_type_SR),
                    res.getString(R.string.str_type_IT)
            };

            // Tipi di spedizione che usano i dati del mittente (CompanyName e Place)
            String[] addressesToValidateLoc = {
                    res.getString(R.string.str_type_RT),
                    res.getString(R.string.str_type_PR)
            };

            // Tipi di spedizione validi per il commitment
            String[] addressesValid = {
                    res.getString(R.string.str_type_SL),
                    res.getString(R.string.str_type_SR),
                    res.getString(R.string.str_type_RT),
                    res.getString(R.string.str_type_PR),
                    res.getString(R.string.str_type_IT)
            };

            // Reference values come from s itself. If its type is in neither family, they stay
            // null; since equalsIgnoreCase(null) is false, nothing matches. A name shorter than
            // three characters also leaves ragSocToValidate1 null, with the same result.
            String codeToValidate = s.getSenderReference();
            String addressToValidate1 = null;
            String locToValidate1 = null;
            String ragSocToValidate1 = null;

            if(Arrays.stream(addressesToValidateRagSoc).anyMatch(s.getSpe_type_originale()::equals)){
                addressToValidate1 = rimuoviPrimaParola(s.getDestinatario_indirizzo());
                locToValidate1 = s.getDestinatario_localita();
                if(s.getDestinatario_ragione_sociale().length() >= 3){
                    ragSocToValidate1 = s.getDestinatario_ragione_sociale().substring(0,3);
                }
            }

            if(Arrays.stream(addressesToValidateLoc).anyMatch(s.getSpe_type_originale()::equals)){
                addressToValidate1 = rimuoviPrimaParola(s.getAddress());
                locToValidate1 = s.getPlace();
                if(s.getCompanyName().length() >= 3){
                    ragSocToValidate1 = s.getCompanyName().substring(0,3);
                }
            }

            // These hold each candidate's values and are declared outside the loop. Every type in
            // addressesValid belongs to one of the two families, so each checked entry overwrites
            // all three.
            String addressToValidate = null;
            String locToValidate = null;
            String ragSocToValidate = null;

            for( int i = 0; i< speList.size(); i++ ){
                if(speList.get(i).getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) &&
                   Arrays.stream(addressesValid).anyMatch(speList.get(i).getSpe_type_originale()::equals)) {

                    String speCodeToValidate = speList.get(i).getSenderReference();
                    if (Arrays.stream(addressesToValidateRagSoc).anyMatch(speList.get(i).getSpe_type_originale()::equals)) {
                        locToValidate = speList.get(i).getDestinatario_localita();
                        addressToValidate = rimuoviPrimaParola(speList.get(i).getDestinatario_indirizzo());
                        // The full name is stored first. A name shorter than three characters
                        // therefore keeps its short length and fails the length >= 3 test below;
                        // for example, "AB" can never match.
                        ragSocToValidate = speList.get(i).getDestinatario_ragione_sociale();
                        if (speList.get(i).getDestinatario_ragione_sociale().length() >= 3) {
                            ragSocToValidate = speList.get(i).getDestinatario_ragione_sociale().substring(0, 3);
                        }
                    }

                    if (Arrays.stream(addressesToValidateLoc).anyMatch(speList.get(i).getSpe_type_originale()::equals)) {
                        locToValidate = speList.get(i).getPlace();
                        addressToValidate = rimuoviPrimaParola(speList.get(i).getAddress());
                        ragSocToValidate = speList.get(i).getCompanyName();
                        if (speList.get(i).getCompanyName().length() >= 3) {
                            ragSocToValidate = speList.get(i).getCompanyName().substring(0, 3);
                        }
                    }


                    // Example: s has reference R1, address "Via A 10" and company "Abcde". A
                    // candidate with reference "r1", the same locality in upper case, address
                    // "Viale A 10" and company "ABCxy" matches, because "A 10" and "Abc" are
                    // compared ignoring case.
                    if (speCodeToValidate.equalsIgnoreCase(codeToValidate) &&
                            locToValidate.equalsIgnoreCase(locToValidate1) &&
                            addressToValidate.equalsIgnoreCase(addressToValidate1) &&
                            (ragSocToValidate.length() >= 3 && ragSocToValidate.equalsIgnoreCase(ragSocToValidate1))) {
                        spesCommitment.add(speList.get(i));
                    }
                }
            }

            // senza provenienza esclude le spedizioni con richiesta carico non ancora caricate
            if(null == speCommitment) {
                // With no speCommitment given, entries whose load-request flag is "si" are dropped
                // when FlagLoadingManager finds no load record for their unit. After a removal the
                // index steps back, so the entry shifted into slot i is not skipped.
                for (int i = 0; i < spesCommitment.size(); i++) {
                    if (spesCommitment.get(i).getSpe_request_flag_carico().equalsIgnoreCase(res.getString(R.string.str_si))) {
                        // An id of 0 means no record was found for this unit with the "si" flag,
                        // and the entry is removed. The Long is unboxed for the comparison.
                        Long id = FlagLoadingManager.getInstance(context).findSpeFlagLoading(spesCommitment.get(i).getSpe_unique(),res.getString(R.string.str_si));
                        if (id == 0) {
                            spesCommitment.remove(i);
                            i--;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.appendLog(context, "setSpeListCommitment2: " + Utils.getCurrentTimestamp() + "_" + e.toString());
        }

        return spesCommitment;
    }

    public ArrayList<Spe> getSpeListCommitment(){
        return speListCommitment;
    }

    /**
     * Setter paired with getSpeListCommitment(). The same field is also written by
     * getSpeListCommitment(ArrayList).
     */
    public void setSpeListCommitment(ArrayList<Spe> speListCommitment) {
        this.speListCommitment = speListCommitment;
    }

    public ArrayList<Note> getNoteListCommitment() {
        return noteListCommitment;
    }

    public void setNoteListCommitment(ArrayList<Note> noteListCommitment) {
        this.noteListCommitment = noteListCommitment;
    }

    public ArrayList<Note> getNoteUpdateList() {
        return noteUpdateList;
    }

    public void setNoteUpdateList(ArrayList<Note> noteUpdateList) {
        this.noteUpdateList = noteUpdateList;
    }

    public ArrayList<SpeConfirmAcc> getListAccSelected(){
        return AccListSelected;
    }

    public void setCommitmentAccConfirm(ArrayList<SpeConfirmAcc> acc){ this.AccListSelected = acc; }


    public String getTotEpal() {
        return totEpal;
    }

    public void setTotEpal(String epal) {
        this.totEpal = epal;
    }

    /**
     * Rebuilds the shared lists from speList. The four shared lists are cleared in place before
     * refilling, so views handed out earlier show the new content. Callers passing entries taken
     * from those lists must first copy them into a separate list, as the remove methods do. A null
     * speList leaves everything cleared and speListReload as it was.
     */
    public void setSpeList(ArrayList<Spe> speList) {
        List<Spe> spes = getShipmentsList();
        List<Spe> speRec = getReclamationList();
        List<Spe> spesTax = getTaxList();
        List<Spe> spesPreCall = getPreCallList();

        List<Spe> speListUp = new ArrayList<>();

        spes.clear();
        speRec.clear();
        spesTax.clear();
        spesPreCall.clear();

        if(null != speList) {
            for (Spe iter : speList) {
                // The confirmation id from ConfirmManager for this spedition id. A value above 0
                // counts as confirmed for the ordering below and keeps the entry out of the tax
                // and pre-call lists, which require 0.
                long id = ConfirmManager.getInstance(context).findSpeCons(iter.getSpeditionId());

                // Reclamations are kept unless their delivered value is the "si" string. Any other
                // value keeps them, not only "no".
                if (iter.isReclamation()) {
                    if (!iter.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_si)))
                        speRec.add(iter);
                }
                // Tax candidates need a non-empty modified mandatory time, the "no" delivered
                // value, no confirmation id, and an original type that does not contain the TR
                // string. Pre-call candidates below pass the same test on the pre-call start
                // field.
                if (StringUtils.isNotEmpty(iter.getTassativa_alle_modificato())) {
                    if (iter.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && id == 0 && !iter.getSpe_type_originale().contains(res.getString(R.string.str_type_TR))) {
                        spesTax.add(iter);
                    }
                }
                if (StringUtils.isNotEmpty(iter.getSpe_dalle_pre_call())) {
                    if (iter.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && id == 0 && !iter.getSpe_type_originale().contains(res.getString(R.string.str_type_TR))) {
                        spesPreCall.add(iter);
                    }
                }
                // Delivered entries are collected to be moved to the end, and so are confirmed
                // ones while SetWorkManager.listFine() is false. Example: [A open, B delivered, C
                // open] ends as [A, C, B].
                if (iter.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_si)) || (id > 0 && !SetWorkManager.getInstance(context).listFine())) {
                    speListUp.add(iter);
                }
                spes.add(iter);
            }

            for (Spe i : speListUp) {
                // remove(Object) takes out the first equal element. Removing and then re-adding
                // all of speListUp puts those entries after the open ones, in their original
                // relative order.
                spes.remove(i);
            }

            spes.addAll(speListUp);
            // Stores the synchronized view, so speListReload and shipmentsList share content.
            speListReload = spes;
        }
    }

    public ArrayList<Spe> getSpeListFilter() {
        return filterList;
    }

    /**
     * Applies the same partition rules as setSpeList, but on local lists. Only the reordered list
     * is kept, in filterList; the shared shipment, reclamation, tax and pre-call lists are not
     * touched. The reclamation test differs: here an entry must carry the "no" value, while
     * setSpeList keeps anything that is not "si". A null list leaves filterList as it was.
     */
    public void setSpeListFilter(ArrayList<Spe> speList) {
        ArrayList<Spe> spes = new ArrayList<>();
        ArrayList<Spe> speRec = new ArrayList<>();
        ArrayList<Spe> spesTax = new ArrayList<>();
        ArrayList<Spe> spesPreCall = new ArrayList<>();
        ArrayList<Spe> speListUp = new ArrayList<>();

        spes.clear();
        speRec.clear();
        spesTax.clear();
        spesPreCall.clear();
        speListUp.clear();

        if(null != speList) {
            for (Spe iter : speList) {
                long id = ConfirmManager.getInstance(context).findSpeCons(iter.getSpeditionId());
                if (iter.isReclamation()) {
                    if (iter.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)))
                        speRec.add(iter);
                }
                if (StringUtils.isNotEmpty(iter.getTassativa_alle_modificato())) {
                    if (iter.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && id == 0 && !iter.getSpe_type_originale().contains(res.getString(R.string.str_type_TR))) {
                        spesTax.add(iter);
                    }
                }
                if (StringUtils.isNotEmpty(iter.getSpe_dalle_pre_call())) {
                    if (iter.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && id == 0 && !iter.getSpe_type_originale().contains(res.getString(R.string.str_type_TR))) {
                        spesPreCall.add(iter);
                    }
                }
                if (iter.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_si)) || (id > 0 && !SetWorkManager.getInstance(context).listFine())) {
                    speListUp.add(iter);
                }
                spes.add(iter);
            }
            for (Spe i : speListUp) {
                spes.remove(i);
            }
            spes.addAll(speListUp);

            filterList = spes;
        }
    }

    /**
     * Keeps the first entry for each spe_unique value, preserving input order. Example: units [U1,
     * U1, U2] give [U1, U2], with the first U1 kept. A null key counts as one more distinct key.
     * The input list is not changed.
     */
    public ArrayList<Spe> getSingleSpeditionNumberList(List<Spe> shipmentsList) {
        Map<String, Spe> uniquetItems = new HashMap<>();
        ArrayList<Spe> speList = new ArrayList<>();
        for (Spe s: shipmentsList) {
            if (!uniquetItems.containsKey(s.getSpe_unique())) {
                speList.add(s);
                uniquetItems.put(s.getSpe_unique(),s);
            }
        }
        return speList;
    }

    /**
     * Collects the barcode to read from every entry whose spedition number equals codiceSpedizione
     * exactly, case-sensitively, in list order. One shipment with three packages gives three
     * barcodes; no match gives an empty list.
     */
    public List<String> getColliFromCodiceSpedizione(List<Spe> shipmentsList, String codiceSpedizione) {

        List<String> listColli = new ArrayList<>();
        for (Spe s: shipmentsList) {
            if (s.getSpeditionNumber().equals(codiceSpedizione)) {
                listColli.add(s.getBarcodeSegnacolloDaLeggere());
            }
        }
        return listColli;
    }


    /**
     * Moves shipment-list entries whose spe_unique matches any entry of s, ignoring case, to the
     * end without changing their status. When the first entry of s is a reclamation, it also drops
     * those units from the reclamation list. s must be non-empty, since s.get(0) is read first. An
     * entry matching several elements of s is collected once per match.
     */
    public void removeSpeMultibollaResulDeliverFalse(ArrayList<Spe> s)
    {

        final boolean isRif = s.get(0).isReclamation();
        List<Spe> spes = getShipmentsList();
        ArrayList<Spe> speListUp = new ArrayList<>();
        List<Spe> speExec = new ArrayList<>();

        for ( int k = 0 ; k < spes.size() ; k++ ){
            for ( int i = 0 ; i < s.size() ; i++ ){
                if((spes.get(k).getSpe_unique()).equalsIgnoreCase(s.get(i).getSpe_unique()))
                {
                    speExec.add(spes.get(k));
                }
            }
        }

        for (Spe i : speExec) {
            spes.remove(i);
        }

        // The entries are copied into a new list before setSpeList clears the shared lists;
        // passing spes itself would leave nothing to rebuild from. Example: shipment list [A, B,
        // C] with s = [B] gives [A, C, B].
        speListUp.addAll(spes);
        speListUp.addAll(speExec);

        setSpeList(speListUp);

        // setSpeList has just rebuilt the reclamation list, and this pass takes the handled units
        // out of it. Only the first entry of s decides whether the pass runs.
        if(isRif){
            speExec.clear();
            List<Spe> speRec = getReclamationList();

            for ( int k = 0 ; k < speRec.size() ; k++ ){
                for ( int i = 0 ; i < s.size() ; i++ ){
                    if((speRec.get(k).getSpe_unique()).equalsIgnoreCase(s.get(i).getSpe_unique())){
                        speExec.add(speRec.get(k));
                    }
                }
            }

            for (Spe i : speExec) {
                speRec.remove(i);
            }

        }
    }





    /**
     * Closes one shipment unit. Every entry with s's spe_unique is marked delivered. Every entry
     * with s's spedition id gets the RTR value in spe_tr_eseguito, and those of original type
     * TR_SL are also marked delivered when resulDeliver is false. The unit is then moved to the
     * end through setSpeList and, when s is a reclamation, dropped from the reclamation list.
     * resulDeliver is unboxed, so null throws NullPointerException.
     */
    public void removeSpe(Spe s,Boolean resulDeliver)
    {
        final boolean isRif = s.isReclamation();
        String speditionTypeUnique = s.getSpe_unique();
        List<Spe> spes = getShipmentsList();
        ArrayList<Spe> speListUp = new ArrayList<>();
        List<Spe> speExec = new ArrayList<>();
        List<Spe> speExecMultypack = new ArrayList<>();

        for (Spe iter : spes) {
            if (iter.getSpe_unique().equalsIgnoreCase(speditionTypeUnique)) {
                iter.setConsegnata(res.getString(R.string.str_si));
                speExec.add(iter);
            }
        }


        // Matching by spedition id reaches every unit of the same shipment, not only the one with
        // s's spe_unique.
        for ( int i = 0 ; i < spes.size() ; i++ ){
        if((spes.get(i).getSpeditionId()).equals(s.getSpeditionId())) {
                    speExecMultypack.add(spes.get(i));
            }
        }

        for ( int i = 0 ; i < speExecMultypack.size() ; i++ ) {
            speExecMultypack.get(i).setSpe_tr_eseguito(res.getString(R.string.str_type_RTR));

            if((speExecMultypack.get(i).getSpe_type_originale()).equalsIgnoreCase(res.getString(R.string.str_type_TR_SL)))
            {
                if(resulDeliver == false)
                {
                    speExecMultypack.get(i).setConsegnata(res.getString(R.string.str_si));
                }
            }
        }


        for (Spe i : speExec) {
            spes.remove(i);
        }

        // The entries are copied into a new list before setSpeList clears the shared lists it
        // reads from.
        speListUp.addAll(spes);
        speListUp.addAll(speExec);

        setSpeList(speListUp);

        if(isRif){
            speExec.clear();
            List<Spe> speRec = getReclamationList();

            for (Spe iter : speRec) {
                if (iter.getSpe_unique().equalsIgnoreCase(speditionTypeUnique)) {
                    speExec.add(iter);
                }
            }
            for (Spe i : speExec) {
                speRec.remove(i);
            }
        }
    }





    /**
     * Closes a set of units in one pass. Each shipment-list entry matching an element of s by
     * spe_unique gets a multibolla record saved with the "si" and "no" strings, resulDeliver as
     * text, today's date and "false"; its tax and pre-call enabled flags are also updated by
     * spedition id. Entries of s with original type TR or TR_SL get RTR, and TR_SL ones are marked
     * delivered when resulDeliver is false. Matched entries then move to the end and leave the
     * reclamation list, as in removeSpe.
     */
    public void removeSpeMultibolla(ArrayList<Spe> s,Boolean resulDeliver)
    {

        final boolean isRif = s.get(0).isReclamation();
        List<Spe> spes = getShipmentsList();
        ArrayList<Spe> speListUp = new ArrayList<>();
        List<Spe> speExec = new ArrayList<>();
        List<Spe> speExecTR = new ArrayList<>();

        for ( int k = 0 ; k < spes.size() ; k++ ){
            for ( int i = 0 ; i < s.size() ; i++ ){
                if((spes.get(k).getSpe_unique()).equalsIgnoreCase(s.get(i).getSpe_unique()))
                {

                    speExec.add(spes.get(k));
                    // Saves happen once per matching element of s, so a unit listed twice in s is
                    // saved twice.
                    MultibollaManager.getInstance(context).saveSpeMultibolla(spes.get(k).getSpe_unique(), spes.get(k).getSpeditionId(),
                            res.getString(R.string.str_si),res.getString(R.string.str_no),String.valueOf(resulDeliver),Utils.getTodayDate(),"false");
                    OrarioTaxManager.getInstance(context).updateAbilitatoOrarioTax(spes.get(k).getSpeditionId());
                    OrarioPreCallManager.getInstance(context).updateAbilitatoOrarioPreCall(spes.get(k).getSpeditionId());
                }
            }
        }

        // Only the objects in s are marked here, not other shipment-list entries that share their
        // spedition id. Shipment-list entries change only when they are those same objects.
        for ( int i = 0 ; i < s.size() ; i++ ){
            Spe Tr = s.get(i);
            if((s.get(i).getSpe_type_originale()).equalsIgnoreCase(res.getString(R.string.str_type_TR))
                    || (s.get(i).getSpe_type_originale()).equalsIgnoreCase(res.getString(R.string.str_type_TR_SL)))
            {
                speExecTR.add(Tr);
            }
        }

        for ( int i = 0 ; i < speExecTR.size() ; i++ ) {
            speExecTR.get(i).setSpe_tr_eseguito(res.getString(R.string.str_type_RTR));
            if((speExecTR.get(i).getSpe_type_originale()).equalsIgnoreCase(res.getString(R.string.str_type_TR_SL)))
            {
                if(resulDeliver == false)
                {
                    speExecTR.get(i).setConsegnata(res.getString(R.string.str_si));
                }
            }
        }


        for (Spe i : speExec) {
            spes.remove(i);
        }

        speListUp.addAll(spes);
        speListUp.addAll(speExec);

        setSpeList(speListUp);

        if(isRif){
            speExec.clear();
            List<Spe> speRec = getReclamationList();

            for ( int k = 0 ; k < speRec.size() ; k++ ){
                for ( int i = 0 ; i < s.size() ; i++ ){
                    if((speRec.get(k).getSpe_unique()).equalsIgnoreCase(s.get(i).getSpe_unique())){
                        speExec.add(speRec.get(k));
                    }
                }
            }

            for (Spe i : speExec) {
                speRec.remove(i);
            }
        }
    }


    public List<Spe> getAllSpeList() {
        return allList;
    }

    /**
     * Runs the same partition as setSpeList on local lists and stores only the reordered list in
     * allList. The local speListReload shadows the field, so getSpeList and the shared lists are
     * left alone. A null list leaves allList unchanged.
     */
    public void setAllSpeList(ArrayList<Spe> speList) {
        List<Spe> speListReload = new ArrayList<>();
        List<Spe> speRec = new ArrayList<>();
        List<Spe> spesTax = new ArrayList<>();
        List<Spe> spesPreCall = new ArrayList<>();
        List<Spe> speListUp = new ArrayList<>();

        speListReload.clear();
        speRec.clear();
        spesTax.clear();
        spesPreCall.clear();

        if(null != speList)
        {
            for (Spe iter : speList) {
                long id = ConfirmManager.getInstance(context).findSpeCons(iter.getSpeditionId());

                if (iter.isReclamation()) {
                    if (!iter.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_si)))
                        speRec.add(iter);
                }
                if (StringUtils.isNotEmpty(iter.getTassativa_alle_modificato())) {
                    if (iter.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && id == 0 && !iter.getSpe_type_originale().contains(res.getString(R.string.str_type_TR))) {
                        spesTax.add(iter);
                    }
                }
                if (StringUtils.isNotEmpty(iter.getSpe_dalle_pre_call())) {
                    if (iter.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && id == 0 && !iter.getSpe_type_originale().contains(res.getString(R.string.str_type_TR))) {
                        spesPreCall.add(iter);
                    }
                }
                if (iter.getConsegnata().equalsIgnoreCase(res.getString(R.string.str_si)) || (id > 0 && !SetWorkManager.getInstance(context).listFine())) {
                    speListUp.add(iter);
                }
                speListReload.add(iter);
            }
            for (Spe i : speListUp) {
                speListReload.remove(i);
            }

            speListReload.addAll(speListUp);
            allList = speListReload;
        }
    }

    public int getnSpeSizeMultibolla() {
        return nSpeSizeMultibolla;
    }

    public void setnSpeSizeMultibolla(int n) {
        this.nSpeSizeMultibolla = n;
    }

    public void setCfgList(ArrayList<Cfg> cfgList) {
        this.cfgList = cfgList;
    }

    public ArrayList<Smstxt> getSmstxtList() {
        return smstxtList;
    }
    public void setSmstxtList(ArrayList<Smstxt> spePeiList) {
        this.smstxtList = spePeiList;
    }

    public synchronized List<Smstxt> getSmstxtSpeList() {
        return Collections.synchronizedList(smstxtSpeList);
    }

    public synchronized List<Smstxt> getSmstxtPeiList() {
        return Collections.synchronizedList(smstxtPeiList);
    }

    /**
     * Points smstxtList at the final non-PEI bucket, so getSmstxtList and removeSmstxt then work
     * on that list itself.
     */
    public void setSmstxtSpeList() {
        this.smstxtList = smstxtSpeList;
    }

    /**
     * Same as setSmstxtSpeList, for the PEI bucket.
     */
    public void setSmstxtPeiList() {
        this.smstxtList = smstxtPeiList;
    }

    /**
     * Sorts templates into the PEI bucket when isPEI() is true and into the other bucket
     * otherwise. It appends without clearing, so a second call with the same templates stores them
     * twice. A null list does nothing.
     */
    public void setIniSmstxtSpePeiList(ArrayList<Smstxt> s)
    {
        if(s != null){
            for(Smstxt iter : s)
            if(iter.isPEI()) {
                smstxtPeiList.add(iter);
            }
            else
            {
                smstxtSpeList.add(iter);
            }
        }
    }

    /**
     * Removes from the current smstxtList every template whose message equals s's message,
     * ignoring case. The index steps back after each removal so the next entry is not skipped.
     * smstxtList is null until one of its setters has run, and then this throws
     * NullPointerException.
     */
    public void removeSmstxt(Smstxt s)
    {
        String messageUnique = s.getMessage();
        List<Smstxt> listSms = getSmstxtList();
        for ( int i = 0 ; i < listSms.size() ; i++ ){
            if((listSms.get(i).getMessage()).equalsIgnoreCase(messageUnique))
            {
                listSms.remove(i);
                i--;
            }
        }
    }

    /**
     * Returns the contacts whose idspe equals the commitment's spedition id, in order; a null
     * input gives an empty list. The comparison calls equals on the commitment's id, so that id
     * must not be null.
     */
    public ArrayList<Contacts> getContact(ArrayList<Contacts> spesContact, Spe speCommitment) {
        ArrayList<Contacts> spes = new ArrayList<>();
        if(null!=spesContact) {
            for (int i = 0; i < spesContact.size(); i++) {
                if(speCommitment.getSpeditionId().equals(spesContact.get(i).getIdspe())) {
                    spes.add(spesContact.get(i));
                }
            }
        }
        else{
            return spes;
        }
        return spes;
    }


    /**
     * Same filter as getContact, for documents by idSpe; a null input gives an empty list.
     */
    public ArrayList<Documents> getDocument(ArrayList<Documents> docs, Spe speDoc) {
        ArrayList<Documents> spes = new ArrayList<>();
        if(null!=docs) {
            for (int i = 0; i < docs.size(); i++) {
                if(speDoc.getSpeditionId().equals(docs.get(i).getIdSpe())) {
                    spes.add(docs.get(i));
                }
            }
        }
        else{
            return spes;
        }
        return spes;
    }


    /**
     * Same filter as getContact, for notes by idspe.
     */
    public ArrayList<Note> getNote(ArrayList<Note> notes, Spe speNote) {
        ArrayList<Note> spes = new ArrayList<>();
        if(null!=notes) {
            for (int i = 0; i < notes.size(); i++) {
                if(speNote.getSpeditionId().equals(notes.get(i).getIdspe())) {
                    spes.add(notes.get(i));
                }
            }
        }
        else{
            return spes;
        }
        return spes;
    }



    /**
     * Keeps accessories of type RITCON, CON or CONIT. RITCON also passes the RIT filter and CONIT
     * the IT filter, so one accessory can appear in more than one result. A null input gives an
     * empty list.
     */
    public ArrayList<Acc> getAccessoriesSL(ArrayList<Acc> accessories) {
        ArrayList<Acc> acc = new ArrayList<>();
        if(null!=accessories) {
            for (int a = 0; a < accessories.size(); a++) {
                if(accessories.get(a).getAccTypeSpe().equalsIgnoreCase(res.getString(R.string.str_type_RITCON))||
                        accessories.get(a).getAccTypeSpe().equalsIgnoreCase(res.getString(R.string.str_type_CON))||
                        accessories.get(a).getAccTypeSpe().equalsIgnoreCase(res.getString(R.string.str_type_CONIT)))
                {
                    acc.add(accessories.get(a));
                }
            }
        }
        else{
            return acc;
        }
        return acc;
    }

    /**
     * Keeps accessories of type CONIT or IT; a null input gives an empty list.
     */
    public ArrayList<Acc> getAccessoriesIT(ArrayList<Acc> accessories) {
        ArrayList<Acc> acc = new ArrayList<>();
        if(null!=accessories) {
            for (int a = 0; a < accessories.size(); a++) {
                if(accessories.get(a).getAccTypeSpe().equalsIgnoreCase(res.getString(R.string.str_type_CONIT))||
                        accessories.get(a).getAccTypeSpe().equalsIgnoreCase(res.getString(R.string.str_type_IT)))
                {
                    acc.add(accessories.get(a));
                }
            }
        }
        else{
            return acc;
        }
        return acc;
    }
    /**
     * Keeps accessories of type RITCON or RIT; a null input gives an empty list.
     */
    public ArrayList<Acc> getAccessoriesRIT(ArrayList<Acc> accessories) {
        ArrayList<Acc> acc = new ArrayList<>();
        if(null!=accessories) {
            for (int a = 0; a < accessories.size(); a++) {
                if(accessories.get(a).getAccTypeSpe().equalsIgnoreCase(res.getString(R.string.str_type_RITCON))||
                        accessories.get(a).getAccTypeSpe().equalsIgnoreCase(res.getString(R.string.str_type_RIT)))
                {
                    acc.add(accessories.get(a));
                }
            }
        }
        else{
            return acc;
        }
        return acc;
    }

    /**
     * Builds "id-description" keys for accessories whose warning limit is "si"; for example, id 7
     * with description "Sponda" gives "7-Sponda". getSpeMultibollaAccesoriesSelected uses the same
     * key format.
     */
    public ArrayList<String> getIdAccessoriesWarningSI(ArrayList<Acc> accList) {
        ArrayList<String> idAcc = new ArrayList<>();
        if(null!=accList) {
            for (int a = 0; a < accList.size(); a++) {
                if(accList.get(a).getAccWarningLimit().equalsIgnoreCase(res.getString(R.string.str_si))){
                    idAcc.add(accList.get(a).getId() + "-"+ accList.get(a).getDescription());
                }
            }
        }
        else{
            return idAcc;
        }
        return idAcc;
    }

    /**
     * Places a time from oraServizioSpeOrario on the day of oraMin. The string is split on ":" and
     * parts 1 and 2 are joined, so "X:08:30" keeps "08:30"; fewer than three parts throw
     * ArrayIndexOutOfBoundsException. The date is written day/month/year without zero padding, for
     * example "5/3/<year> 08:30" for day 5 of month 3. The formatter must accept that layout, or
     * parseDateTime throws IllegalArgumentException.
     */
    public DateTime oraBetweenSpeOrario(String oraServizioSpeOrario, DateTime oraMin, DateTimeFormatter formatter) {

        String separator = ":";
        String[] subStr;
        subStr = oraServizioSpeOrario.split (separator);
        String orarioConSecondi = subStr[1] + ":" + subStr[2];

        String data = String.format("%s/%s/%s %s", oraMin.dayOfMonth().get(), oraMin.monthOfYear().get(), oraMin.year().get(), orarioConSecondi);
        DateTime speOra = formatter.parseDateTime(data);

        return speOra;
    }

    /**
     * Turns confirmed accessories into "idAcc-description" strings, in order. A null list throws
     * NullPointerException.
     */
    public ArrayList<String> getSpeMultibollaAccesoriesSelected(ArrayList<AccConfirm> accListConfirm) {
        ArrayList<String> fAccList = new ArrayList<>();
        for ( int i = 0 ; i < accListConfirm.size() ; i++ ){
            fAccList.add(accListConfirm.get(i).getIdAcc()+"-"+accListConfirm.get(i).getDescrizioneAcc());
        }

        return fAccList;
    }

    /**
     * Reads from getSpeList, so it reflects the last setSpeList call. It keeps entries whose
     * delivered value is "no" and whose load-request flag is "si".
     */
    public List<Spe> getSpeListRequestFlagCarico( ) {
        List<Spe> spes = new ArrayList<>();
        List<Spe> spesList = getSpeList();

        for ( int i = 0 ; i < spesList.size() ; i++ ){
            if( (spesList.get(i).getConsegnata().equalsIgnoreCase(res.getString(R.string.str_no)) && spesList.get(i).getSpe_request_flag_carico().equalsIgnoreCase(res.getString(R.string.str_si))) )
            {
                spes.add(spesList.get(i));
            }
        }
        return spes;
    }

    public ArrayList<Acc> getAccList() {
        return accList;
    }

    public void setAccList(ArrayList<Acc> accList) {
        this.accList = accList;
    }

    public ArrayList<Acc> getAccRtList() {
        return accRtList;
    }

    public void setAccRtList(ArrayList<Acc> accRtList) {
        this.accRtList = accRtList;
    }

    public ArrayList<Sps> getSpsconList() {
        return spsconList;
    }

    public void setSpsconList(ArrayList<Sps> spsconList) {
        this.spsconList = spsconList;
    }

    public ArrayList<Sps> getSpsritList() {
        return spsritList;
    }

    public void setSpsritList(ArrayList<Sps> spsritList) {
        this.spsritList = spsritList;
    }

    public ArrayList<Tdc> getTdcList() {
        return tdcList;
    }

    public void setTdcList(ArrayList<Tdc> tdcList) {
        this.tdcList = tdcList;
    }

    public  ArrayList<SpeNoteCarico> getSpeFlagCaricoList() {
        return speFlagCaricoList;
    }

    public void setSpeFlagCaricoList(ArrayList<SpeNoteCarico> speFlagCaricoList) {
        this.speFlagCaricoList = speFlagCaricoList;
    }

    public ArrayList<Tdc> getItemPhotoList() {
        return itemPhotoList;
    }

    public void setItemPhotoList(ArrayList<Tdc> itemPhotoList) {
        this.itemPhotoList = itemPhotoList;
    }

    public ArrayList<Note> getNoteList() {
        return noteList;
    }

    public void setNoteList(ArrayList<Note> noteList) {
        this.noteList = noteList;
    }

    public ArrayList<NoteConfirm> getNoteListConfirm() {
        return noteListConfirm;
    }

    public void setNoteListConfirm(ArrayList<NoteConfirm> noteListConfirm) {
        this.noteListConfirm = noteListConfirm;
    }

    public ArrayList<AccConfirm> getAccListConfirm() {return accListConfirm;}

    public void setAccListConfirm(ArrayList<AccConfirm> accListConfirm) {this.accListConfirm = accListConfirm;}

    public Set<Acc> getAccListObbligatorySI() {return accListObbligatorySI;}

    public void setAccListObbligatorySI(Set<Acc> accListObbligatorySI) { this.accListObbligatorySI = accListObbligatorySI;}

    public ArrayList<Acc> getAccListAlwaysObbligatory() {
        return accListAlwaysObbligatory;
    }

    public void setAccListAlwaysObbligatory(ArrayList<Acc> accListAlwaysObbligatory) {
        this.accListAlwaysObbligatory = accListAlwaysObbligatory;
    }

    public ArrayList<Acc> getAccListConfirmAlwaysObbligatory() {
        return accListConfirmAlwaysObbligatory;
    }

    public void setAccListConfirmAlwaysObbligatory(ArrayList<Acc> accListConfirmAlwaysObbligatory) {
        this.accListConfirmAlwaysObbligatory = accListConfirmAlwaysObbligatory;
    }

    public ArrayList<Acc> getAccListHomologyAlwaysObbligatory() {
        return accListHomologyAlwaysObbligatory;
    }

    public void setAccListHomologyAlwaysObbligatory(ArrayList<Acc> accListHomologyAlwaysObbligatory) {
        this.accListHomologyAlwaysObbligatory = accListHomologyAlwaysObbligatory;
    }

    public ArrayList<Acc> getAccListConfirmHomologyAlwaysObbligatory() {
        return accListConfirmHomologyAlwaysObbligatory;
    }

    public void setAccListConfirmHomologyAlwaysObbligatory(ArrayList<Acc> accListConfirmHomologyAlwaysObbligatory) {
        this.accListConfirmHomologyAlwaysObbligatory = accListConfirmHomologyAlwaysObbligatory;
    }


    /**
     * Keeps confirmed accessories whose mandatory value is "si"; a null input gives an empty list.
     */
    public ArrayList<AccConfirm> getListAccConfirmObbligatorySI(ArrayList<AccConfirm> accListConfirm) {
        ArrayList<AccConfirm> fAccList = new ArrayList<>();
        if(null!=accListConfirm) {
            for (int a = 0; a < accListConfirm.size(); a++) {
                if(accListConfirm.get(a).getObbligatorio().equalsIgnoreCase(res.getString(R.string.str_si))){
                    fAccList.add(accListConfirm.get(a));
                }
            }
        }
        return fAccList;
    }

    public ArrayList<Documents> getDocumentsList() {
        return documentsList;
    }

    public void setDocumentsList(ArrayList<Documents> documentsList) {
        this.documentsList = documentsList;
    }

    public ArrayList<Contacts> getContactsList() {
        return contactsList;
    }

    public void setContactsList(ArrayList<Contacts> contactsList) {
        this.contactsList = contactsList;
    }

    public ArrayList<Brd> getBrdList() {
        return brdList;
    }

    public void setBrdList(ArrayList<Brd> brdList) {
        this.brdList = brdList;
    }

    public void setFotoScan(Boolean isFotoScan) { }

    public void setTextwork(String txt)
    {
        this.btnwork=txt;
    }
    public String getTextWork()
    {
        return this.btnwork;
    }

    public Boolean getAccess(){ return isAccess; }
    public void setAccess(Boolean access) { this.isAccess = access; }

    public Boolean getFotoScan() { return isFotoScan; }

    /**
     * Keeps entries with a non-empty original mandatory time. The tax list built by setSpeList
     * uses the modified time instead.
     */
    public List<Spe> getSpeListTax(List<Spe> speList) {
        List<Spe> spes = new ArrayList<>();
        if(null != speList) {
            for(int i = 0 ; i < speList.size() ; i++ ){

                if( !speList.get(i).getTassativa_alle_originale().isEmpty() )
                {
                    spes.add(speList.get(i));
                }
            }
        }
        return spes;
    }

    /**
     * Uses spe_alle_pre_call, while setSpeList picks pre-call entries by spe_dalle_pre_call.
     */
    public List<Spe> getSpeListPreCall(List<Spe> speList) {
        List<Spe> spes = new ArrayList<>();
        if(null != speList) {
            for(int i = 0 ; i < speList.size() ; i++ ){
                if( !speList.get(i).getSpe_alle_pre_call().isEmpty() )
                {
                    spes.add(speList.get(i));
                }
            }
        }
        return spes;
    }

    public Boolean getAccessSpe(){ return isAccessSpe; }
    public void setAccessSpe(Boolean access) { this.isAccessSpe = access; }

    /**
     * Keeps documents marked editable with "si" that belong to spe, comparing the id ignoring
     * case. A null docUpdate throws NullPointerException.
     */
    public ArrayList<Documents> getDocumentSpeEditable(ArrayList<Documents> docUpdate, Spe spe) {
        ArrayList<Documents> docPdfEditable = new ArrayList<>();
        for(int i = 0 ; i < docUpdate.size() ; i++ ){
            if(docUpdate.get(i).getUploadDocMod().equalsIgnoreCase(res.getString(R.string.str_si)) && docUpdate.get(i).getIdSpe().equalsIgnoreCase(spe.getSpeditionId())){
                docPdfEditable.add(docUpdate.get(i));
            }
        }
        return docPdfEditable;
    }

    /**
     * Maps each document link to a local path under the public Constants.DOWNLOAD_PDF_FOLDER
     * directory, in a subfolder named by the document's idSpe, keeping only the link's last path
     * segment. Links are URL-decoded with the charset named by str_encodingUTF8. The extra "%20"
     * replacement handles double-encoded spaces: "a%2520b.pdf" decodes to "a%20b.pdf" and then
     * becomes "a b.pdf". Nothing checks that the file exists.
     */
    public ArrayList<String> getPathPDFEditable(ArrayList<Documents> docPdf) throws UnsupportedEncodingException {
        ArrayList<String> docPdfPath = new ArrayList<>();
        for(int i = 0 ; i < docPdf.size(); i++ ){
            final String decodedUrl = URLDecoder.decode(docPdf.get(i).getLink(), res.getString(R.string.str_encodingUTF8)).replace("%20"," ");
            File PDFfile = new File(decodedUrl);
            String targetFile = new File(Environment.getExternalStoragePublicDirectory(Constants.DOWNLOAD_PDF_FOLDER) + File.separator +docPdf.get(i).getIdSpe())+File.separator+PDFfile.getName();
            docPdfPath.add(targetFile);
        }
        return docPdfPath;
    }


    /**
     * True only when ConfirmManager reports a record count of 0.
     */
    public boolean completeTrasmissionOk(){

        long prevRecordsCountConfirm = ConfirmManager.getInstance(context).getRecordsCount();
        return (prevRecordsCountConfirm == 0);
    }

    /**
     * Calls each manager's write method in a fixed sequence: BRD init (when getTabbrd is on),
     * document log, GPS, accessories, notes, set-work, confirmations, tax times and pre-call
     * times. After those come packages, when getColscan is on, and end-of-app and refueling, when
     * getStart is on. An exception from any call stops the calls after it.
     */
    public void chiamate_Backup_reload() throws InterruptedException {
        if(SettingsManager.getInstance(context).getTabbrd()) ConfirmBRDInitManager.getInstance(context).write_confirmBRDINIT();
        DocLogManager.getInstance(context).write_doclog();
        GpsManager.getInstance(context).write_Gps();
        AccessoriesManager.getInstance(context).write_accessories();
        NoteManager.getInstance(context).write_notes();
        SetWorkManager.getInstance(context).write_setwork();
        ConfirmManager.getInstance(context).write_confirm();
        OrarioTaxManager.getInstance(context).write_orarioTax();
        OrarioPreCallManager.getInstance(context).write_orarioPreCall();

        if (SettingsManager.getInstance(context).getColscan()) PackagesManager.getInstance(context).write_packages();
        if (SettingsManager.getInstance(context).getStart()) {
            EndAppManager.getInstance(context).write_EndApp();
            RefuelingManager.getInstance(context).write_Refueling();
        }

    }

    public String getOperatoreCode() {
        return operatoreCode;
    }

    public void setOperatoreCode(String operatoreCode) {
        this.operatoreCode = operatoreCode;
    }

}
