/*
 * Part of the web service stand-in (stubs/server), a test-side replacement for the company's web
 * service that the HolosDrivers app talks to. Not the real service and not part of the app.
 * This file answers the commands of GET /shwl.aspx from the data file and the in-memory state.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One method per operation of the app. Replies use the app's envelope: root L_1, one R_65535_0
 * per record, E_nnn elements with text, in the tag layout the app's response classes read.
 * Params are the decoded "params" fields split on §; p.get(0) is the device id (the message id
 * for the message answer).
 */
final class ShwlCommands {

    /** Commands whose names are fixed in the app. */
    static final String CMD_CFG = "@PLM.CFG.E01";
    static final String CMD_ACTIVATION = "@PLM.CFG.INZ.J01";
    static final String CMD_INIT = "@WS.INIT.E01";
    static final String CMD_DOC_LOG = "@WS.DOC.LOG.J01";

    /** The package-scan command: the app takes its name from every shipment row (E_191). */
    static final String CMD_PACKAGES = "WSCONFCOLLI";

    /**
     * Configuration fields that name a command. The stand-in's command name is the field name
     * itself, as in res/raw/htg (where the field check is PMTCHK=MTRCHK): the configuration
     * reply sends these names and the dispatch below recognises them.
     */
    private static final List<String> COMMAND_FIELDS = Arrays.asList("SPE", "ACC", "SMSTXT", "ENDAPP",
            "SPSRIT", "SPSCON", "CONFERMA", "PEIMSG", "PEIRSP", "PLMGPS", "MTRCHK", "MTRRIF", "WSSTART",
            "WSELENTDC", "WSINIFINECONS", "WSELENNOTE", "WSELENDOC", "WSELENCONT", "WSCONFTASS", "WSCONFNOTE",
            "WSCONFACC", "ACCRT", "WSDATIBRD", "WSMODIFYBRD", "WSINSBRDCORRISPONDENTE", "WSELENCONOTECARICO",
            "SCRIVINOTACARICO");

    /** Configuration reply, E_101..E_177 (CfgResponse). */
    private static final String[] CFG_FIELDS = {"DB", "DEVICE_AUTHORIZED", "FTPPORT", "FTPIP", "FTPLOGIN",
            "FTPMODE", "FTPREMOTEDIR", "WS", "WS2", "CALL", "SMS", "START", "END", "FOTOOBB", "FIRMA",
            "TAB_FIRMA_RT", "TIMBRO", "MENUENAB", "SPESEMVIS", "FOTOESTADESI", "RCHINIFINECONS", "GESTABNOTE",
            "GESTABDOC", "GESTABCONT", "ABILALLTASS", "ABILITAPRECALL", "SPE", "ACC", "SMSTXT", "ENDAPP",
            "SPSRIT", "SPSCON", "CONFERMA", "PEIMSG", "PEIRSP", "PLMGPS", "FTPPWD", "MTRCHK", "MTRRIF",
            "WSSTART", "WSELENTDC", "WSINIFINECONS", "WSELENNOTE", "WSELENDOC", "WSELENCONT", "WSCONFTASS",
            "WSCONFNOTE", "WSCONFACC", "ACCRT", "WSDATIBRD", "WSMODIFYBRD", "WSINSBRDCORRISPONDENTE",
            "WSELENCONOTECARICO", "SCRIVINOTACARICO", "ARRDEST", "TITOLOAPP", "CHIAVELICENZASCANNER", "TMRGPS",
            "TMRMSG", "TMRTAX", "TIMERPRECALL", "ACCOBB", "COLSCAN", "FOTANOBB", "SCANCOLOBB", "FTPS",
            "TIMEOUTSOCK", "NOTERTV", "TABBRD", "REQUESTPANEDOCTYPE", "CHKMULTIBOLLA", "CHKLOG",
            "ISCORRISPONDENTE", "CHKCONSREG", "ATTIVASCANNER", "CHKARRDEST", "CHKGPS"};

    /** Shipment list, E_101..E_193 (SpeResponse); E_100 is the result. */
    private static final String[] SPE_FIELDS = {"speditionId", "spe_unique", "speditionNumber", "barcode",
            "barcodeSegnacolloDaLeggere", "primo_segnacollo", "ultimo_segnacollo", "speditionType",
            "spe_type_originale", "consegnata", "reclamation", "bollinoADR", "bollinoGDO", "bollinoTAX",
            "companyName", "address", "zipCode", "place", "district", "zipCodePlaceDistrict",
            "destinatario_ragione_sociale", "destinatario_indirizzo", "destinatario_cap", "destinatario_localita",
            "destinatario_provincia", "destinatario_cap_localita_prov", "senderReference", "callNumber",
            "packages", "weight", "pallet", "epal", "totalReceivable", "contrassegno", "ddt1", "ddt2",
            "ddtOriginale", "note1", "tassativa_DALLE", "tassativa_alle_originale", "tassativa_alle_modificato",
            "descrizione_tassativa", "spe_dalle_pre_call", "spe_alle_pre_call", "spe_alle_modificato_pre_call",
            "spe_desc_pre_call", "tel_destinatario_ritardo", "tel_ufficio_ritardo", "note_tab", "acc_tab",
            "firma_tab", "doc_tab", "msg_acc", "chk_foto_avv_consegna", "chk_foto_mancata_consegna",
            "chk_firma_avv_consegna", "chk_firma_mancata_consegna", "chk_pulsante_esito", "opzioneConsegnata",
            "opzioneAnomalia", "spe_doc_obb_pos", "spe_doc_obb_neg", "spe_esiti_inibiti", "spe_lbl_cons_eseguita",
            "spe_limit_minutes_check_acc", "spe_warning_limit_acc", "spe_request_flag_carico",
            "spe_check_foto_inizio_lavoro", "spe_check_foto_fine_lavoro", "spe_check_pulsante_rt_inizio_lavoro",
            "spe_check_pulsante_foto_obb_inizio_lavoro", "spe_check_pulsante_foto_obb_fine_lavoro",
            "spe_desc_pulsante_foto_obb_inizio_lavoro", "spe_desc_pulsante_foto_obb_fine_lavoro",
            "spe_label_popup_foto_inizio_lavoro", "spe_label_popup_rt_inizio_lavoro",
            "spe_label_popup_confirm_rt_inizio_lavoro", "spe_num_min_foto_inizio_lavoro",
            "spe_num_min_foto_fine_lavoro", "spe_num_min_foto_rt_inizio_lavoro",
            "spe_primo_titolo_foto_inizio_lavoro", "spe_secondo_titolo_foto_inizio_lavoro",
            "spe_primo_titolo_foto_fine_lavoro", "spe_secondo_titolo_foto_fine_lavoro",
            "spe_primo_titolo_foto_danni", "spe_secondo_titolo_foto_danni", "spe_tipo_doc_foto_inizio_lavoro",
            "spe_tipo_doc_foto_fine_lavoro", "spe_tipo_doc_foto_rt_inizio_lavoro", "spe_tr_eseguito",
            "commandConfirmWeb", "startTime", "packagesWeightVolume"};

    /** Catalogue and list layouts, from E_101 (the app's response classes). */
    private static final String[] SMSTXT_FIELDS = {"id", "text", "tipo"};
    private static final String[] ACC_FIELDS = {"id", "code", "description", "typeSpe", "obligatory",
            "requestQta", "labelQta", "requestNote", "obligatoryNote", "descriptionGroup", "typeInsertQta",
            "optionsPossible", "codeOmologue", "noteRadioButton", "noteDescription", "noteMin", "noteMax",
            "dipendenteDa", "valoreInserito", "sempreObbligatorio", "warningLimit"};
    private static final String[] TDC_FIELDS = {"code", "description", "attivaScanner",
            "attivaPulsanteDocNonRichiesto", "descrizionePulsanteDocNonRichiesto"};
    private static final String[] NOTECARICO_FIELDS = {"description", "requestNota"};
    private static final String[] SPS_FIELDS = {"order", "id", "code", "description", "positive", "negative",
            "photo", "prefixPhotoAnomaly", "descNoteAnomaly"};
    private static final String[] NOTE_FIELDS = {"spe", "code", "obligatory", "description", "color", "ddt1",
            "type"};
    private static final String[] DOC_FIELDS = {"spe", "prog", "description", "link", "download", "editable",
            "type", "readObligatory", "read"};
    private static final String[] CONTACT_FIELDS = {"spe", "riga1Pulsante1", "riga2Pulsante1",
            "riga3Pulsante1", "telPulsante1", "riga1Pulsante2", "riga2Pulsante2", "riga3Pulsante2",
            "telPulsante2", "riga1Pulsante3", "riga2Pulsante3", "riga3Pulsante3", "telPulsante3", "riga1Label1",
            "riga2Label2", "riga3Label3"};
    private static final String[] BRD_FIELDS = {"internCode", "id", "pltPackages", "epalIncassi", "homeLat",
            "homeLon", "plate", "owner", "startKm", "endKm", "driver1Visible", "driver1Name", "driver1Registry",
            "driver1Start", "driver1End", "driver2Visible", "driver2Name", "driver2Registry", "driver2Start",
            "driver2End", "driver3Visible", "driver3Name", "driver3Registry", "driver3Start", "driver3End",
            "continued", "authorizedBy", "pauseStart", "pauseEnd", "dayStarted", "dayEnded"};

    /** Words the app looks for in the field-check reply (its strings str_automezzo etc.). */
    private static final String PMT_OPERATOR = "OPERATORE";
    private static final String PMT_VEHICLE = "AUTOMEZZO";
    private static final String PMT_TRAILER = "RIMORCHIO";
    private static final String PMT_KM = "KM INIZIALI";
    /** Field types the app sends in the field check (str_ope, str_mtr, str_rim). */
    private static final String TYPE_OPERATOR = "OPE";
    private static final String TYPE_VEHICLE = "MTR";
    private static final String TYPE_TRAILER = "RIM";
    /** Operation codes of the vehicle sheet and of the time answers (str_inizio, str_fine, TAX, PRECALL). */
    private static final String OP_START = "INIZIO";
    private static final String OP_END = "FINE";
    private static final String OP_TAX = "TAX";
    private static final String OP_PRECALL = "PRECALL";
    private static final String SI = "SI";
    private static final String NO = "NO";
    private static final String OK = "OK";
    private static final String RELOAD = "RELOAD";

    private final StandInData data;
    private final StandInState state;
    private final String baseUrl;
    private final int ftpPort;
    private final String ftpUser;
    private final String ftpPassword;
    private final StandInData.Section cfg;
    private final StandInData.Section speDefaults;

    ShwlCommands(StandInData data, StandInState state, String baseUrl, int ftpPort, String ftpUser, String ftpPassword) {
        this.data = data;
        this.state = state;
        this.baseUrl = baseUrl;
        this.ftpPort = ftpPort;
        this.ftpUser = ftpUser;
        this.ftpPassword = ftpPassword;
        StandInData.Section c = data.find("cfg", "");
        this.cfg = c != null ? c : new StandInData.Section("cfg", "");
        StandInData.Section d = data.find("spe", "*");
        this.speDefaults = d != null ? d : new StandInData.Section("spe", "*");
    }

    /** Answers one request; seq is the request's sequence number in the state. */
    String handle(String database, String command, List<String> p, long seq) {
        if (command.equals(CMD_CFG)) {
            return configuration();
        }
        if (command.equals(CMD_ACTIVATION)) {
            return activation(p);
        }
        if (!database.equalsIgnoreCase(cfg.get("DB"))) {
            return error("DATABASE " + database + " SCONOSCIUTO");
        }
        if (command.equals(CMD_INIT)) {
            return rows(101, Collections.singletonList(Arrays.asList(OK, "")));
        }
        if (command.equals(CMD_DOC_LOG)) {
            return documentRead(p);
        }
        if (command.equals(CMD_PACKAGES)) {
            return packageScan(p);
        }
        String field = command.toUpperCase();
        if (!COMMAND_FIELDS.contains(field)) {
            return error("COMANDO " + command + " SCONOSCIUTO");
        }
        switch (field) {
            case "MTRCHK": return fieldCheck(p);
            case "SMSTXT": return catalogue("smstxt", SMSTXT_FIELDS);
            case "ACC": return catalogue("acc", ACC_FIELDS);
            case "ACCRT": return catalogue("accrt", ACC_FIELDS);
            case "WSELENTDC": return catalogue("tdc", TDC_FIELDS);
            case "WSELENCONOTECARICO": return catalogue("notecarico", NOTECARICO_FIELDS);
            case "SPSRIT": return catalogue("spsrit", SPS_FIELDS);
            case "SPSCON": return catalogue("spscon", SPS_FIELDS);
            case "WSELENNOTE": return notes(p);
            case "WSDATIBRD": return vehicleSheet(p);
            case "WSELENDOC": return documents(p);
            case "WSELENCONT": return contacts(p);
            case "SPE": return shipments(p, seq);
            case "PEIMSG": return messages(p, seq);
            case "PEIRSP": return messageAnswer(p);
            case "WSINIFINECONS": return work(p);
            case "CONFERMA": return confirm(p);
            case "WSCONFNOTE": return noteAnswer(p);
            case "WSCONFACC": return accessory(p);
            case "WSCONFTASS": return timeAnswer(p);
            case "SCRIVINOTACARICO": return loadFlag(p);
            case "WSMODIFYBRD": return vehicleSheetChange(p);
            case "MTRRIF": return refuel(p);
            case "ENDAPP": return endOfDay(p);
            case "PLMGPS": return gps(p);
            case "WSINSBRDCORRISPONDENTE": return corrispondente(p);
            default: return error("COMANDO " + command + " NON GESTITO");
        }
    }

    // ---------------------------------------------------------------- start-up

    private String configuration() {
        Map<String, String> values = new HashMap<>(cfg.values);
        values.put("DEVICE_AUTHORIZED", NO);
        values.put("WS", baseUrl);
        values.put("WS2", baseUrl);
        values.put("FTPIP", "127.0.0.1");
        values.put("FTPPORT", String.valueOf(ftpPort));
        values.put("FTPLOGIN", ftpUser);
        values.put("FTPPWD", ftpPassword);
        for (String field : COMMAND_FIELDS) {
            values.put(field, field);
        }
        List<String> row = new ArrayList<>();
        for (String field : CFG_FIELDS) {
            String value = values.get(field);
            row.add(value == null ? "" : value);
        }
        return rows(101, Collections.singletonList(row));
    }

    private String activation(List<String> p) {
        if (p.size() < 4) {
            return countError(CMD_ACTIVATION, p);
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("device", p.get(0));
        row.put("program", p.get(1));
        row.put("note", p.get(2));
        row.put("imei", p.get(3));
        state.put("activation", p.get(0) + "|" + p.get(2) + "|" + p.get(3), row);
        String text = "RICHIESTA DI ATTIVAZIONE REGISTRATA PER " + p.get(1) + " SUL DISPOSITIVO " + p.get(3)
                + " (" + p.get(2) + "). QUESTO SERVIZIO DI PROVA NON AUTORIZZA DISPOSITIVI.";
        return rows(100, Collections.singletonList(Collections.singletonList(text)));
    }

    private String fieldCheck(List<String> p) {
        if (p.size() < 5) {
            return countError("MTRCHK", p);
        }
        String code = p.get(1).trim();
        String type = p.get(2);
        if (type.equalsIgnoreCase(TYPE_OPERATOR)) {
            StandInData.Section operator = data.find("operator", code);
            if (operator == null) {
                return pmt(PMT_OPERATOR + " " + code + " NON RICONOSCIUTO", PMT_OPERATOR, "");
            }
            return pmt(OK, PMT_VEHICLE, operator.get("vehicle"));
        }
        if (type.equalsIgnoreCase(TYPE_VEHICLE)) {
            StandInData.Section vehicle = data.find("vehicle", code);
            if (vehicle == null) {
                return pmt(PMT_VEHICLE + " " + code + " NON RICONOSCIUTO", PMT_VEHICLE, "");
            }
            if (!vehicle.get("trailer").isEmpty()) {
                return pmt(OK, PMT_TRAILER, vehicle.get("trailer"));
            }
            return pmt(OK, PMT_KM, vehicleKm(vehicle.id));
        }
        if (type.equalsIgnoreCase(TYPE_TRAILER)) {
            if (data.find("trailer", code) == null) {
                return pmt(PMT_TRAILER + " " + code + " NON RICONOSCIUTO", PMT_TRAILER, "");
            }
            return pmt(OK, PMT_KM, vehicleKm(p.get(4).trim()));
        }
        return pmt("TIPO DI CONTROLLO " + type + " SCONOSCIUTO", "", "");
    }

    private String pmt(String result, String code, String next) {
        return rows(101, Collections.singletonList(Arrays.asList(result, code, next)));
    }

    /** The last km known for the vehicle: recorded by the writes, else the data file's. */
    private String vehicleKm(String plate) {
        Map<String, String> recorded = state.row("vehicleKm", plate.toUpperCase());
        if (recorded != null) {
            return recorded.get("km");
        }
        StandInData.Section vehicle = data.find("vehicle", plate);
        return vehicle == null ? "" : vehicle.get("km");
    }

    private void recordKm(String plate, String km) {
        if (plate.trim().isEmpty() || !km.trim().matches("\\d+")) {
            return;
        }
        String known = vehicleKm(plate.trim());
        if (known.matches("\\d+") && Long.parseLong(known) > Long.parseLong(km.trim())) {
            return;
        }
        state.put("vehicleKm", plate.trim().toUpperCase(), Collections.singletonMap("km", km.trim()));
    }

    // ---------------------------------------------------------------- catalogues and lists

    private String catalogue(String type, String[] fields) {
        List<List<String>> rows = new ArrayList<>();
        for (StandInData.Section section : data.all(type)) {
            rows.add(values(section, fields));
        }
        return rows(101, rows);
    }

    private String notes(List<String> p) {
        if (p.size() < 2) {
            return countError("WSELENNOTE", p);
        }
        if (data.find("operator", p.get(1).trim()) == null) {
            return unknownOperator(p.get(1));
        }
        List<List<String>> rows = new ArrayList<>();
        for (StandInData.Section note : sectionsOfShipments("note", shipmentIds(p.get(1)))) {
            List<String> row = new ArrayList<>();
            row.add(OK);
            row.addAll(values(note, NOTE_FIELDS));
            rows.add(row);
        }
        return rows(100, rows);
    }

    private String vehicleSheet(List<String> p) {
        if (p.size() < 2) {
            return countError("WSDATIBRD", p);
        }
        StandInData.Section brd = data.find("brd", p.get(1).trim());
        if (brd == null) {
            return unknownOperator(p.get(1));
        }
        Map<String, String> values = new HashMap<>(brd.values);
        Map<String, String> changed = state.row("brd", brd.get("internCode"));
        if (changed != null) {
            values.putAll(changed);
        }
        List<String> row = new ArrayList<>();
        row.add(OK);
        for (String field : BRD_FIELDS) {
            String value = values.get(field);
            row.add(value == null ? "" : value);
        }
        return rows(100, Collections.singletonList(row));
    }

    private String documents(List<String> p) {
        if (p.size() < 2) {
            return countError("WSELENDOC", p);
        }
        List<List<String>> rows = new ArrayList<>();
        for (StandInData.Section doc : sectionsOfShipments("doc", shipmentIds(p.get(1)))) {
            Map<String, String> values = new HashMap<>(doc.values);
            values.put("link", baseUrl + "/docs/" + documentFile(doc));
            values.put("read", state.row("docRead", doc.get("spe") + "|" + doc.get("prog")) != null ? SI : NO);
            List<String> row = new ArrayList<>();
            for (String field : DOC_FIELDS) {
                String value = values.get(field);
                row.add(value == null ? "" : value);
            }
            rows.add(row);
        }
        return rows(101, rows);
    }

    /** The file name a document is served under (route /docs/ of the stand-in). */
    static String documentFile(StandInData.Section doc) {
        return doc.get("file").isEmpty() ? "DOC_" + doc.get("spe") + "_" + doc.get("prog") + ".pdf" : doc.get("file");
    }

    private String contacts(List<String> p) {
        if (p.size() < 2) {
            return countError("WSELENCONT", p);
        }
        List<List<String>> rows = new ArrayList<>();
        for (StandInData.Section contact : sectionsOfShipments("contact", shipmentIds(p.get(1)))) {
            rows.add(values(contact, CONTACT_FIELDS));
        }
        return rows(101, rows);
    }

    // ---------------------------------------------------------------- shipments

    /**
     * One record per package of each shipment of the operator, with the state merged in. In the
     * start mode the params also carry vehicle, km and trailer, which are recorded.
     */
    private String shipments(List<String> p, long seq) {
        if (p.size() < 3) {
            return countError("SPE", p);
        }
        String device = p.get(0);
        String operator = p.get(1).trim();
        Map<String, String> login = new LinkedHashMap<>();
        login.put("operator", operator);
        if (p.size() >= 6) {
            login.put("vehicle", p.get(2));
            login.put("km", p.get(3));
            login.put("trailer", p.get(4));
            login.put("version", p.get(5));
            recordKm(p.get(2), p.get(3));
        } else {
            login.put("version", p.get(2));
        }
        state.put("login", device, login);
        state.put("speRead", device, Collections.singletonMap("seq", String.valueOf(seq)));

        List<List<String>> rows = new ArrayList<>();
        for (StandInData.Section spe : shipmentsOf(operator)) {
            List<String> packages = packagesOf(spe);
            for (String pkg : packages) {
                List<String> row = new ArrayList<>();
                row.add(OK);
                for (String field : SPE_FIELDS) {
                    row.add(speField(spe, field, pkg, packages));
                }
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            boolean known = data.find("operator", operator) != null;
            return rows(100, Collections.singletonList(Collections.singletonList(
                    known ? "NESSUNA SPEDIZIONE PER L'OPERATORE" : "OPERATORE NON RICONOSCIUTO")));
        }
        return rows(100, rows);
    }

    private String speField(StandInData.Section spe, String field, String pkg, List<String> packages) {
        String id = spe.id;
        switch (field) {
            case "speditionId":
                return id;
            case "spe_unique":
                return value(spe, field).isEmpty() ? id : value(spe, field);
            case "barcodeSegnacolloDaLeggere":
                return pkg;
            case "primo_segnacollo":
                return packages.get(0);
            case "ultimo_segnacollo":
                return packages.get(packages.size() - 1);
            case "packages":
                return value(spe, field).isEmpty() ? String.valueOf(packages.size()) : value(spe, field);
            case "consegnata":
                return state.row("confirm", id) != null ? SI : (value(spe, field).isEmpty() ? NO : value(spe, field));
            case "zipCodePlaceDistrict":
                return joinAddress(spe, field, "zipCode", "place", "district");
            case "destinatario_cap_localita_prov":
                return joinAddress(spe, field, "destinatario_cap", "destinatario_localita", "destinatario_provincia");
            case "tassativa_alle_modificato":
                return changedTime(spe, OP_TAX, field, "tassativa_alle_originale");
            case "spe_alle_modificato_pre_call":
                return changedTime(spe, OP_PRECALL, field, "spe_alle_pre_call");
            case "spe_request_flag_carico": {
                Map<String, String> load = state.row("load", id);
                if (load != null && SI.equalsIgnoreCase(load.get("loaded"))) {
                    return NO;
                }
                return value(spe, field);
            }
            case "commandConfirmWeb":
                return CMD_PACKAGES;
            default:
                return value(spe, field);
        }
    }

    private String joinAddress(StandInData.Section spe, String field, String zip, String place, String district) {
        if (!value(spe, field).isEmpty()) {
            return value(spe, field);
        }
        String line = (value(spe, zip) + " " + value(spe, place)).trim();
        return value(spe, district).isEmpty() ? line : line + " (" + value(spe, district) + ")";
    }

    /** A time changed by the driver's answer, else the data's value, else the original time. */
    private String changedTime(StandInData.Section spe, String opType, String field, String original) {
        Map<String, String> answer = state.row("time", spe.id + "|" + opType);
        if (answer != null && answer.get("newTime").matches("\\d{1,2}:\\d{2}")) {
            return answer.get("newTime");
        }
        if (!value(spe, field).isEmpty()) {
            return value(spe, field);
        }
        return value(spe, original);
    }

    /** A shipment's value: its own, else the one of the [spe *] defaults, else "". */
    private String value(StandInData.Section spe, String field) {
        String value = spe.values.get(field);
        if (value == null) {
            value = speDefaults.values.get(field);
        }
        return value == null ? "" : value;
    }

    private List<String> packagesOf(StandInData.Section spe) {
        List<String> packages = new ArrayList<>();
        for (String pkg : value(spe, "colli").split("[,\\s]+")) {
            if (!pkg.isEmpty()) {
                packages.add(pkg);
            }
        }
        if (packages.isEmpty()) {
            packages.add(value(spe, "barcode"));
        }
        return packages;
    }

    /** The shipments of the operator: their own, or given to it as corrispondente. */
    private List<StandInData.Section> shipmentsOf(String operator) {
        List<StandInData.Section> found = new ArrayList<>();
        for (StandInData.Section spe : data.all("spe")) {
            if (spe.id.equals("*")) {
                continue;
            }
            Map<String, String> assignment = state.row("assignment", spe.id);
            String owner = assignment != null ? assignment.get("operator") : value(spe, "operator");
            if (owner.equalsIgnoreCase(operator)) {
                found.add(spe);
            }
        }
        return found;
    }

    private List<String> shipmentIds(String operator) {
        List<String> ids = new ArrayList<>();
        for (StandInData.Section spe : shipmentsOf(operator.trim())) {
            ids.add(spe.id);
        }
        return ids;
    }

    private List<StandInData.Section> sectionsOfShipments(String type, List<String> ids) {
        List<StandInData.Section> found = new ArrayList<>();
        for (StandInData.Section section : data.all(type)) {
            if (ids.contains(section.get("spe"))) {
                found.add(section);
            }
        }
        return found;
    }

    /** The shipment with this speditionId or spe_unique, or null. */
    private StandInData.Section shipment(String id) {
        for (StandInData.Section spe : data.all("spe")) {
            if (!spe.id.equals("*") && (spe.id.equalsIgnoreCase(id.trim()) || value(spe, "spe_unique").equalsIgnoreCase(id.trim()))) {
                return spe;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- messages

    /**
     * The messages for the device not answered yet. A message asking for a reload asks it until
     * the device has read its shipments again after receiving it.
     */
    private String messages(List<String> p, long seq) {
        String device = p.isEmpty() ? "" : p.get(0);
        Map<String, String> read = state.row("speRead", device);
        long lastRead = read == null ? -1 : Long.parseLong(read.get("seq"));
        List<List<String>> rows = new ArrayList<>();
        for (StandInData.Section msg : data.all("msg")) {
            String target = msg.get("device");
            if (!(target.isEmpty() || target.equals("*") || target.equalsIgnoreCase(device))
                    || state.row("msgAnswer", msg.id) != null) {
                continue;
            }
            String reload = "";
            if (msg.get("reload").equalsIgnoreCase(SI)) {
                String key = msg.id + "|" + device;
                Map<String, String> delivered = state.row("msgDelivered", key);
                if (delivered == null) {
                    state.put("msgDelivered", key, Collections.singletonMap("seq", String.valueOf(seq)));
                    reload = RELOAD;
                } else if (lastRead < Long.parseLong(delivered.get("seq"))) {
                    reload = RELOAD;
                }
            }
            rows.add(Arrays.asList(msg.id, msg.get("text"), reload, msg.get("confirm")));
        }
        return rows(101, rows);
    }

    private String messageAnswer(List<String> p) {
        if (p.size() < 2) {
            return countError("PEIRSP", p);
        }
        String id = p.get(0).trim();
        String key;
        if (id.equals("0")) {
            key = "0|" + p.get(1);
        } else if (data.find("msg", id) != null) {
            key = id;
        } else {
            String text = "MESSAGGIO " + id + " NON TROVATO";
            return rows(100, Collections.singletonList(Arrays.asList(text, text)));
        }
        state.put("msgAnswer", key, Collections.singletonMap("text", p.get(1)));
        return rows(100, Collections.singletonList(Arrays.asList(OK, OK)));
    }

    // ---------------------------------------------------------------- writes of the delivery flow

    private String work(List<String> p) {
        if (p.size() < 6) {
            return countError("WSINIFINECONS", p);
        }
        if (shipment(p.get(1)) == null) {
            return unknownShipment(p.get(1));
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("speId", p.get(1));
        row.put("event", p.get(2));
        row.put("time", p.get(3));
        row.put("lat", p.get(4));
        row.put("lon", p.get(5));
        row.put("device", p.get(0));
        state.put("work", p.get(1) + "|" + p.get(2) + "|" + p.get(3), row);
        return okRelease();
    }

    /**
     * DEV § speId § date § outcome § signer § start § end § withdrawal § epal [§ accessories]
     * § regular-delivery [§ unauthorised photo name]: the two optional fields are told apart by
     * the regular-delivery value, which is "", SI, NO or starts with "SI|" / "NO|".
     */
    private String confirm(List<String> p) {
        if (p.size() < 10) {
            return countError("CONFERMA", p);
        }
        String speId = p.get(1);
        if (shipment(speId) == null) {
            return rows(101, Collections.singletonList(Arrays.asList(speId, "SPEDIZIONE " + speId + " NON TROVATA")));
        }
        String accessories = "";
        int regular = 9;
        if (p.size() == 12 || (p.size() == 11 && !isRegularDelivery(p.get(9)))) {
            accessories = p.get(9);
            regular = 10;
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("device", p.get(0));
        row.put("date", p.get(2));
        row.put("resultCode", p.get(3));
        row.put("signer", p.get(4));
        row.put("startTime", p.get(5));
        row.put("endTime", p.get(6));
        row.put("withdrawalType", p.get(7));
        row.put("epal", p.get(8));
        row.put("accessories", accessories);
        row.put("regularDelivery", p.get(regular));
        row.put("unauthorisedPhoto", p.size() > regular + 1 ? p.get(regular + 1) : "");
        boolean first = state.row("confirm", speId) == null;
        state.put("confirm", speId, row);
        return rows(101, Collections.singletonList(Arrays.asList(speId, OK, OK, first ? "1" : "0", NO, NO, SI)));
    }

    private static boolean isRegularDelivery(String value) {
        return value.isEmpty() || value.equalsIgnoreCase(SI) || value.equalsIgnoreCase(NO)
                || value.toUpperCase().startsWith(SI + "|") || value.toUpperCase().startsWith(NO + "|");
    }

    private String noteAnswer(List<String> p) {
        if (p.size() < 4) {
            return countError("WSCONFNOTE", p);
        }
        if (shipment(p.get(1)) == null) {
            return unknownShipment(p.get(1));
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("confirmed", p.get(3));
        row.put("reason", p.size() > 4 ? p.get(4) : "");
        state.put("noteAnswer", p.get(1) + "|" + p.get(2), row);
        return okRelease();
    }

    private String accessory(List<String> p) {
        if (p.size() < 6) {
            return countError("WSCONFACC", p);
        }
        if (shipment(p.get(1)) == null) {
            return unknownShipment(p.get(1));
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("qty", p.get(3));
        row.put("description", p.get(4));
        row.put("value", p.get(5));
        state.put("accessory", p.get(1) + "|" + p.get(2), row);
        return okRelease();
    }

    /** DEV § speId § new time § button [§ phone] § operation type (TAX or PRECALL). */
    private String timeAnswer(List<String> p) {
        if (p.size() < 5) {
            return countError("WSCONFTASS", p);
        }
        if (shipment(p.get(1)) == null) {
            return unknownShipment(p.get(1));
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("newTime", p.get(2));
        row.put("button", p.get(3));
        row.put("phone", p.size() > 5 ? p.get(4) : "");
        state.put("time", shipment(p.get(1)).id + "|" + p.get(p.size() - 1).toUpperCase(), row);
        return okRelease();
    }

    private String loadFlag(List<String> p) {
        if (p.size() < 4) {
            return countError("SCRIVINOTACARICO", p);
        }
        StandInData.Section spe = shipment(p.get(1));
        if (spe == null) {
            return unknownShipment(p.get(1));
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("loaded", p.get(2));
        row.put("reason", p.get(3));
        row.put("note", p.size() > 4 ? p.get(4) : "");
        state.put("load", spe.id, row);
        return okRelease();
    }

    /** DEV § package barcode § state § speId; answered with E_101 = SI. */
    private String packageScan(List<String> p) {
        if (p.size() < 4) {
            return countError(CMD_PACKAGES, p);
        }
        StandInData.Section spe = shipment(p.get(3));
        if (spe == null) {
            return unknownShipment(p.get(3));
        }
        state.put("package", spe.id + "|" + p.get(1), Collections.singletonMap("state", p.get(2)));
        return rows(101, Collections.singletonList(Collections.singletonList(SI)));
    }

    private String documentRead(List<String> p) {
        if (p.size() < 3) {
            return countError(CMD_DOC_LOG, p);
        }
        state.put("docRead", p.get(1) + "|" + p.get(2), Collections.singletonMap("device", p.get(0)));
        return okRelease();
    }

    // ---------------------------------------------------------------- vehicle sheet, vehicle, GPS

    /**
     * DEV § brd code § plate § km start § km end § (driver § start § end) x3 § continued
     * § authorised by § pause start § pause end § INIZIO|FINE § note § version § lat § lon § time.
     */
    private String vehicleSheetChange(List<String> p) {
        if (p.size() < 24) {
            return countError("WSMODIFYBRD", p);
        }
        String code = p.get(1);
        boolean known = false;
        for (StandInData.Section brd : data.all("brd")) {
            known |= brd.get("internCode").equalsIgnoreCase(code);
        }
        if (!known) {
            return error("SCHEDA MEZZO " + code + " NON TROVATA");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("plate", p.get(2));
        fields.put("startKm", p.get(3));
        fields.put("endKm", p.get(4));
        for (int driver = 0; driver < 3; driver++) {
            fields.put("driver" + (driver + 1) + "Name", p.get(5 + driver * 3));
            fields.put("driver" + (driver + 1) + "Start", p.get(6 + driver * 3));
            fields.put("driver" + (driver + 1) + "End", p.get(7 + driver * 3));
        }
        fields.put("continued", p.get(14));
        fields.put("authorizedBy", p.get(15));
        fields.put("pauseStart", p.get(16));
        fields.put("pauseEnd", p.get(17));
        String operation = p.get(18);
        if (operation.equalsIgnoreCase(OP_START)) {
            fields.put("dayStarted", SI);
            fields.put("startNote", p.get(19));
            fields.put("startTime", p.get(23));
        } else if (operation.equalsIgnoreCase(OP_END)) {
            fields.put("dayEnded", SI);
            fields.put("endNote", p.get(19));
            fields.put("endTime", p.get(23));
        } else {
            return error("OPERAZIONE " + operation + " SCONOSCIUTA");
        }
        state.merge("brd", code, fields);
        recordKm(p.get(2), operation.equalsIgnoreCase(OP_END) ? p.get(4) : p.get(3));
        return okRelease();
    }

    /** DEV § vehicle § fuel § cost § km. */
    private String refuel(List<String> p) {
        if (p.size() < 5) {
            return countError("MTRRIF", p);
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("fuel", p.get(2));
        row.put("cost", p.get(3));
        state.put("refuel", p.get(0) + "|" + p.get(1) + "|" + p.get(4), row);
        recordKm(p.get(1), p.get(4));
        return okBase();
    }

    /** DEV § km § fuel § cost; the vehicle is the one given at the device's last login. */
    private String endOfDay(List<String> p) {
        if (p.size() < 4) {
            return countError("ENDAPP", p);
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("fuel", p.get(2));
        row.put("cost", p.get(3));
        state.put("endApp", p.get(0) + "|" + p.get(1), row);
        Map<String, String> login = state.row("login", p.get(0));
        if (login != null && login.containsKey("vehicle")) {
            recordKm(login.get("vehicle"), p.get(1));
        }
        return okBase();
    }

    /** DEV § lat § lon § time § speed § accuracy § speId § operator § altitude § event. */
    private String gps(List<String> p) {
        if (p.size() < 10) {
            return countError("PLMGPS", p);
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("lat", p.get(1));
        row.put("lon", p.get(2));
        row.put("speed", p.get(4));
        row.put("accuracy", p.get(5));
        row.put("operator", p.get(7));
        row.put("altitude", p.get(8));
        state.put("gps", p.get(0) + "|" + p.get(3) + "|" + p.get(6) + "|" + p.get(9), row);
        return okBase();
    }

    /**
     * DEV § operator § barcode § NO (look up) | SI (assign). The look-up answers SI with the
     * shipment's lines separated by "|", or NO with the reason; the assignment gives the shipment
     * to the operator, whose shipment list then holds it.
     */
    private String corrispondente(List<String> p) {
        if (p.size() < 4) {
            return countError("WSINSBRDCORRISPONDENTE", p);
        }
        String operator = p.get(1).trim();
        String code = p.get(2).trim();
        StandInData.Section found = null;
        for (StandInData.Section spe : data.all("spe")) {
            if (!spe.id.equals("*") && (spe.id.equalsIgnoreCase(code) || value(spe, "barcode").equalsIgnoreCase(code)
                    || value(spe, "speditionNumber").equalsIgnoreCase(code) || packagesOf(spe).contains(code))) {
                found = spe;
            }
        }
        if (found == null) {
            return corrispondenteReply(NO, "SPEDIZIONE " + code + " NON TROVATA");
        }
        if (state.row("confirm", found.id) != null) {
            return corrispondenteReply(NO, "SPEDIZIONE " + value(found, "speditionNumber") + " GIA' CONSEGNATA");
        }
        Map<String, String> assignment = state.row("assignment", found.id);
        boolean assigned = assignment != null && assignment.get("operator").equalsIgnoreCase(operator);
        if (p.get(3).equalsIgnoreCase(SI)) {
            state.put("assignment", found.id, Collections.singletonMap("operator", operator));
            return corrispondenteReply(SI, "SPEDIZIONE " + value(found, "speditionNumber") + " ASSEGNATA A " + operator);
        }
        if (assigned) {
            return corrispondenteReply(NO, "SPEDIZIONE " + value(found, "speditionNumber") + " GIA' ASSEGNATA A " + operator);
        }
        return corrispondenteReply(SI, "SPEDIZIONE " + value(found, "speditionNumber")
                + "|" + value(found, "destinatario_ragione_sociale")
                + "|" + value(found, "destinatario_indirizzo")
                + "|" + speField(found, "destinatario_cap_localita_prov", "", packagesOf(found))
                + "|COLLI " + speField(found, "packages", "", packagesOf(found)));
    }

    private String corrispondenteReply(String code, String description) {
        return rows(101, Collections.singletonList(Arrays.asList(code, description)));
    }

    // ---------------------------------------------------------------- replies

    private static List<String> values(StandInData.Section section, String[] fields) {
        List<String> row = new ArrayList<>();
        for (String field : fields) {
            row.add(section.get(field));
        }
        return row;
    }

    /** Success for the writes read with BaseResponseRelease (E_100). */
    private static String okRelease() {
        return rows(100, Collections.singletonList(Collections.singletonList(OK)));
    }

    /** Success for the writes read with BaseResponse (E_101, E_102). */
    private static String okBase() {
        return rows(101, Collections.singletonList(Arrays.asList(OK, "")));
    }

    /** An error record every parser of the app reads as a failure with this text. */
    static String error(String text) {
        return rows(100, Collections.singletonList(Arrays.asList(text, NO, text)));
    }

    private static String countError(String command, List<String> p) {
        return error("PARAMETRI INSUFFICIENTI PER " + command + ": " + p.size());
    }

    private static String unknownShipment(String speId) {
        return error("SPEDIZIONE " + speId + " NON TROVATA");
    }

    private static String unknownOperator(String operator) {
        return rows(100, Collections.singletonList(Collections.singletonList(
                "OPERATORE " + operator.trim() + " NON RICONOSCIUTO")));
    }

    /** The envelope: each row's values become E_firstTag, E_firstTag+1, ... */
    static String rows(int firstTag, List<List<String>> rows) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><L_1>");
        for (List<String> row : rows) {
            xml.append("<R_65535_0>");
            int tag = firstTag;
            for (String value : row) {
                xml.append("<E_").append(tag).append('>').append(escape(value)).append("</E_").append(tag).append('>');
                tag++;
            }
            xml.append("</R_65535_0>");
        }
        return xml.append("</L_1>").toString();
    }

    private static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }
}
