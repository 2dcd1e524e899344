/*
 * Carries one set of 77 text settings as a single value that Android can pass between components
 * as a Parcelable. Values enter only through the 77-argument constructor and are read back through
 * one plain getter per field. They cross process or component boundaries through writeToParcel and
 * CREATOR.createFromParcel. No method changes a field after construction. The constructor, the
 * writes and the reads share one positional order, and nothing else ties a value to its name, so
 * writing and then reading in that order rebuilds each field in its place.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Configuration record of the @PLM.CFG.E01 reply, built by CfgResponse. All 77 fields are Strings
 * kept exactly as received: SplashActivity trims, URL-decodes or parses them (booleans with
 * Boolean.parseBoolean, FTPPORT as an int) before saving them in SettingsManager. CfgResponse
 * turns missing tags into "", so no getter returns null. The getter names are "get" plus the
 * upper-case setting name.
 * <p>
 * The constructor, writeToParcel and createFromParcel use the same positional order, which is the
 * wire order E_101..E_177 of CfgResponse.
 */
public class Cfg implements Parcelable {

    /**
     * Fields are declared in the same order as the constructor parameters, the writes and the
     * reads, so field n of this list carries tag E_(100+n): db is E_101, and ftppwd, the 37th, is
     * E_137. No method in this class assigns a field outside the constructor, so each value stays
     * as first given for the object's lifetime.
     */
    private String db;
    private String device_authorized;
    private String ftpport;
    private String ftpip;
    private String ftplogin;
    private String ftpmode;
    private String ftpremotedir;
    private String ws;
    private String ws2;
    private String call;
    private String sms;
    private String start;
    private String end;
    private String fotoobb;
    private String firma;
    private String tab_firma_rt;
    private String timbro;
    private String menuenab;
    private String spesemvis;
    private String fotoestadesi;
    private String rchinifinecons;
    private String gestabnote;
    private String gestabdoc;
    private String gestabcont;
    private String abilalltass;
    private String abilitaprecall;
    private String spe;
    private String acc;
    private String smstxt;
    private String endapp;
    private String spsrit;
    private String spscon;
    private String conferma;
    private String peimsg;
    private String peirsp;
    private String plmgps;
    private String ftppwd;
    private String mtrchk;
    private String mtrrif;
    private String wsstart;
    private String wselentdc;
    private String wsinifinecons;
    private String wselennote;
    private String wselendoc;
    private String wselencont;
    private String wsconftass;
    private String wsconfnote;
    private String wsconfacc;
    private String accrt;
    private String wsdatibrd;
    private String wsmodifybrd;
    private String wsinsbrdcorrispondente;
    private String wselenconotecarico;
    private String scrivinotacarico;
    private String arrdest;
    private String titoloapp;
    private String chiavelicenzascanner;
    private String tmrgps;
    private String tmrmsg;
    private String tmrtax;
    private String timerprecall;
    private String accobb;
    private String colscan;
    private String fotanobb;
    private String scancolobb;
    /**
     * The order follows the reply, not the names: the fields prefixed ftp sit at positions 3 to 7,
     * 37 and 66 (this one). Regrouping fields by name here without doing the same in the
     * constructor, writeToParcel and the read list would put values under the wrong settings.
     */
    private String ftps;
    private String timeoutsock;
    private String notertv;
    private String tabbrd;
    private String requestpanedoctype;
    private String chkmultibolla;
    private String chklog;
    private String iscorrispondente;
    private String chkconsreg;
    private String attivascanner;
    private String chkarrdest;
    /**
     * chkgps is the 77th and last value in every order. Adding a setting after it in all four
     * places (field, constructor, write, read) leaves every existing position and E_ tag
     * unchanged, while inserting one in the middle shifts every later one.
     */
    private String chkgps;

    /**
     * The parameter order is the parcel order, because createFromParcel passes its reads to this
     * constructor by position. All parameters are Strings, so a swapped pair compiles and silently
     * swaps settings.
     */
    public Cfg(String db,
               String device_authorized,
               String ftpport,
               String ftpip,
               String ftplogin,
               String ftpmode,
               String ftpremotedir,
               String ws,
               String ws2,
               String call,
               String sms,
               String start,
               String end,
               String fotoobb,
               String firma,
               String tab_firma_rt,
               String timbro,
               String menuenab,
               String spesemvis,
               String fotoestadesi,
               String rchinifinecons,
               String gestabnote,
               String gestabdoc,
               String gestabcont,
               String abilalltass,
               String abilitaprecall,
               String spe,
               String acc,
               String smstxt,
               String endapp,
               String spsrit,
               String spscon,
               String conferma,
               String peimsg,
               String peirsp,
               String plmgps,
               String ftppwd,
               String mtrchk,
               String mtrrif,
               String wsstart,
               String wselentdc,
               String wsinifinecons,
               String wselennote,
               String wselendoc,
               String wselencont,
               String wsconftass,
               String wsconfnote,
               String wsconfacc,
               String accrt,
               String wsdatibrd,
               String wsmodifybrd,
               String wsinsbrdcorrispondente,
               String wselenconotecarico,
               String scrivinotacarico,
               String arrdest,
               String titoloapp,
               String chiavelicenzascanner,
               String tmrgps,
               String tmrmsg,
               String tmrtax,
               String timerprecall,
               String accobb,
               String colscan,
               String fotanobb,
               String scancolobb,
               String ftps,
               String timeoutsock,
               String notertv,
               String tabbrd,
               String requestpanedoctype,
               String chkmultibolla,
               String chklog,
               String iscorrispondente,
               String chkconsreg,
               String attivascanner,
               String chkarrdest,
               String chkgps) {
        // Each assignment stores the argument reference as given, with no trimming, checking or
        // default, so an empty string stays empty. A null stays null, is returned as null by its
        // getter and is written to the parcel as null.
        this.db = db;
        this.device_authorized = device_authorized;
        this.ftpport = ftpport;
        this.ftpip = ftpip;
        this.ftplogin = ftplogin;
        this.ftpmode = ftpmode;
        this.ftpremotedir = ftpremotedir;
        this.ws = ws;
        this.ws2 = ws2;
        this.call = call;
        this.sms = sms;
        this.start = start;
        this.end = end;
        this.fotoobb = fotoobb;
        this.firma = firma;
        this.tab_firma_rt = tab_firma_rt;
        this.timbro = timbro;
        this.menuenab = menuenab;
        this.spesemvis = spesemvis;
        this.fotoestadesi = fotoestadesi;
        this.rchinifinecons = rchinifinecons;
        this.gestabnote = gestabnote;
        this.gestabdoc = gestabdoc;
        this.gestabcont = gestabcont;
        this.abilalltass = abilalltass;
        this.abilitaprecall = abilitaprecall;
        this.spe = spe;
        this.acc = acc;
        this.smstxt = smstxt;
        this.endapp = endapp;
        this.spsrit = spsrit;
        this.spscon = spscon;
        this.conferma = conferma;
        this.peimsg = peimsg;
        this.peirsp = peirsp;
        this.plmgps = plmgps;
        this.ftppwd = ftppwd;
        this.mtrchk = mtrchk;
        this.mtrrif = mtrrif;
        this.wsstart = wsstart;
        this.wselentdc = wselentdc;
        this.wsinifinecons = wsinifinecons;
        this.wselennote = wselennote;
        this.wselendoc = wselendoc;
        this.wselencont = wselencont;
        this.wsconftass = wsconftass;
        this.wsconfnote = wsconfnote;
        this.wsconfacc = wsconfacc;
        this.accrt = accrt;
        this.wsdatibrd = wsdatibrd;
        this.wsmodifybrd = wsmodifybrd;
        this.wsinsbrdcorrispondente = wsinsbrdcorrispondente;
        this.wselenconotecarico = wselenconotecarico;
        this.scrivinotacarico = scrivinotacarico;
        this.arrdest = arrdest;
        this.titoloapp = titoloapp;
        this.chiavelicenzascanner = chiavelicenzascanner;
        this.tmrgps = tmrgps;
        this.tmrmsg = tmrmsg;
        this.tmrtax = tmrtax;
        this.timerprecall = timerprecall;
        this.accobb = accobb;
        this.colscan = colscan;
        this.fotanobb = fotanobb;
        this.scancolobb = scancolobb;
        this.ftps = ftps;
        this.timeoutsock = timeoutsock;
        this.notertv = notertv;
        this.tabbrd = tabbrd;
        this.requestpanedoctype = requestpanedoctype;
        this.chkmultibolla = chkmultibolla;
        this.chklog = chklog;
        this.iscorrispondente = iscorrispondente;
        this.chkconsreg = chkconsreg;
        this.attivascanner = attivascanner;
        this.chkarrdest = chkarrdest;
        // Nothing runs after the assignments, so the object is complete when the constructor
        // returns; the constructor does no validation and throws nothing of its own.
        this.chkgps = chkgps;
    }

    /**
     * Every getter returns the stored String unchanged, so a caller that needs a boolean or number
     * does the conversion itself. For example, a value "1" comes back as "1", and
     * Boolean.parseBoolean on it yields false, since only a case-insensitive "true" parses as
     * true.
     */
    public String getDB() {
        return db;
    }

    public String getDEVICE_AUTHORIZED() {
        return device_authorized;
    }

    /**
     * FTPPORT is still text here. Integer.parseInt on it returns 21 for "21" but throws
     * NumberFormatException for "" or "21a", so any caller that parses it has to handle that case.
     */
    public String getFTPPORT() {
        return ftpport;
    }

    public String getFTPIP() {
        return ftpip;
    }

    public String getFTPLOGIN() {
        return ftplogin;
    }

    public String getFTPMODE() {
        return ftpmode;
    }

    public String getFTPREMOTEDIR() {
        return ftpremotedir;
    }

    public String getWS() {
        return ws;
    }

    public String getWS2() {
        return ws2;
    }

    public String getCALL() {
        return call;
    }

    public String getSMS() {
        return sms;
    }

    public String getSTART() {
        return start;
    }

    public String getEND() {
        return end;
    }

    public String getFOTOOBB() {
        return fotoobb;
    }

    public String getFIRMA() {
        return firma;
    }

    /**
     * Getter names, like this one with its underscore, play no part in parcelling, which is purely
     * positional; renaming a getter only affects its callers.
     */
    public String getTAB_FIRMA_RT() {
        return tab_firma_rt;
    }

    public String getTIMBRO() {
        return timbro;
    }

    public String getMENUENAB() {
        return menuenab;
    }

    public String getSPESEMVIS() {
        return spesemvis;
    }

    public String getFOTOESTADESI() {
        return fotoestadesi;
    }

    public String getRCHINIFINECONS() {
        return rchinifinecons;
    }

    public String getGESTABNOTE() {
        return gestabnote;
    }

    public String getGESTABDOC() {
        return gestabdoc;
    }

    public String getGESTABCONT() {
        return gestabcont;
    }

    public String getABILALLTASS() {
        return abilalltass;
    }

    public String getABILITAPRECALL() {
        return abilitaprecall;
    }

    public String getSPE() {
        return spe;
    }

    public String getACC() {
        return acc;
    }

    public String getSMSTXT() {
        return smstxt;
    }

    public String getENDAPP() {
        return endapp;
    }

    public String getSPSRIT() {
        return spsrit;
    }

    public String getSPSCON() {
        return spscon;
    }

    public String getCONFERMA() {
        return conferma;
    }

    public String getPEIMSG() {
        return peimsg;
    }

    public String getPEIRSP() {
        return peirsp;
    }

    public String getPLMGPS() {
        return plmgps;
    }

    /**
     * getFTPPWD returns the same string that writeToParcel copies into the parcel at position 37,
     * so this value travels with the object wherever the parcel goes, like every other field.
     */
    public String getFTPPWD() {
        return ftppwd;
    }

    public String getMTRCHK() {
        return mtrchk;
    }

    public String getMTRRIF() {
        return mtrrif;
    }

    public String getWSSTART() {
        return wsstart;
    }

    public String getWSELENTDC() {
        return wselentdc;
    }

    public String getWSINIFINECONS() {
        return wsinifinecons;
    }

    public String getWSELENNOTE() {
        return wselennote;
    }

    public String getWSELENDOC() {
        return wselendoc;
    }

    public String getWSELENCONT() {
        return wselencont;
    }

    public String getWSCONFTASS() {
        return wsconftass;
    }

    public String getWSCONFNOTE() {
        return wsconfnote;
    }

    public String getWSCONFACC() {
        return wsconfacc;
    }

    public String getACCRT() {
        return accrt;
    }

    public String getWSDATIBRD() {
        return wsdatibrd;
    }

    public String getWSMODIFYBRD() {
        return wsmodifybrd;
    }

    public String getWSINSBRDCORRISPONDENTE() {
        return wsinsbrdcorrispondente;
    }

    public String getWSELENCONOTECARICO() {
        return wselenconotecarico;
    }

    public String getSCRIVINOTACARICO() {
        return scrivinotacarico;
    }

    public String getARRDEST() {
        return arrdest;
    }

    public String getTITOLOAPP() {
        return titoloapp;
    }

    public String getCHIAVELICENZASCANNER() {
        return chiavelicenzascanner;
    }

    public String getTMRGPS() {
        return tmrgps;
    }

    public String getTMRMSG() {
        return tmrmsg;
    }

    public String getTMRTAX() {
        return tmrtax;
    }

    public String getTIMERPRECALL() {
        return timerprecall;
    }

    public String getACCOBB() {
        return accobb;
    }

    public String getCOLSCAN() {
        return colscan;
    }

    public String getFOTANOBB() {
        return fotanobb;
    }

    public String getSCANCOLOBB() {
        return scancolobb;
    }

    public String getFTPS() {
        return ftps;
    }

    public String getTIMEOUTSOCK() {
        return timeoutsock;
    }

    public String getNOTERTV() {
        return notertv;
    }

    public String getTABBRD() {
        return tabbrd;
    }

    public String getREQUESTPANEDOCTYPE() {
        return requestpanedoctype;
    }

    public String getCHKMULTIBOLLA() {
        return chkmultibolla;
    }

    public String getCHKLOG() {
        return chklog;
    }

    public String getISCORRISPONDENTE() {
        return iscorrispondente;
    }

    public String getCHKCONSREG() {
        return chkconsreg;
    }

    public String getATTIVASCANNER() {
        return attivascanner;
    }

    public String getCHKARRDEST() {
        return chkarrdest;
    }

    public String getCHKGPS() {
        return chkgps;
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    /**
     * flags is ignored: every field is written the same way whatever the flags say.
     * Parcel.writeString records a null distinctly and readString returns it as null, so null
     * fields survive the round trip instead of turning into empty strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes all 77 fields in constructor order.
        dest.writeString(db);
        dest.writeString(device_authorized);
        // Each write must sit at the same position as its field in the constructor. Swapping two
        // lines still compiles but swaps those two settings on read. For example, writing ftpip
        // before ftpport would make the rebuilt object's getFTPPORT return the value that was in
        // ftpip.
        dest.writeString(ftpport);
        dest.writeString(ftpip);
        dest.writeString(ftplogin);
        dest.writeString(ftpmode);
        dest.writeString(ftpremotedir);
        dest.writeString(ws);
        dest.writeString(ws2);
        dest.writeString(call);
        dest.writeString(sms);
        dest.writeString(start);
        dest.writeString(end);
        dest.writeString(fotoobb);
        dest.writeString(firma);
        dest.writeString(tab_firma_rt);
        dest.writeString(timbro);
        dest.writeString(menuenab);
        dest.writeString(spesemvis);
        dest.writeString(fotoestadesi);
        dest.writeString(rchinifinecons);
        dest.writeString(gestabnote);
        dest.writeString(gestabdoc);
        dest.writeString(gestabcont);
        dest.writeString(abilalltass);
        dest.writeString(abilitaprecall);
        dest.writeString(spe);
        dest.writeString(acc);
        dest.writeString(smstxt);
        dest.writeString(endapp);
        dest.writeString(spsrit);
        dest.writeString(spscon);
        dest.writeString(conferma);
        dest.writeString(peimsg);
        dest.writeString(peirsp);
        dest.writeString(plmgps);
        dest.writeString(ftppwd);
        dest.writeString(mtrchk);
        dest.writeString(mtrrif);
        dest.writeString(wsstart);
        dest.writeString(wselentdc);
        dest.writeString(wsinifinecons);
        dest.writeString(wselennote);
        dest.writeString(wselendoc);
        dest.writeString(wselencont);
        dest.writeString(wsconftass);
        dest.writeString(wsconfnote);
        dest.writeString(wsconfacc);
        dest.writeString(accrt);
        dest.writeString(wsdatibrd);
        dest.writeString(wsmodifybrd);
        dest.writeString(wsinsbrdcorrispondente);
        dest.writeString(wselenconotecarico);
        dest.writeString(scrivinotacarico);
        dest.writeString(arrdest);
        dest.writeString(titoloapp);
        dest.writeString(chiavelicenzascanner);
        dest.writeString(tmrgps);
        dest.writeString(tmrmsg);
        dest.writeString(tmrtax);
        dest.writeString(timerprecall);
        dest.writeString(accobb);
        dest.writeString(colscan);
        dest.writeString(fotanobb);
        dest.writeString(scancolobb);
        dest.writeString(ftps);
        dest.writeString(timeoutsock);
        dest.writeString(notertv);
        dest.writeString(tabbrd);
        dest.writeString(requestpanedoctype);
        dest.writeString(chkmultibolla);
        dest.writeString(chklog);
        dest.writeString(iscorrispondente);
        dest.writeString(chkconsreg);
        dest.writeString(attivascanner);
        dest.writeString(chkarrdest);
        // This last write pairs with the last read in createFromParcel. One write too many or too
        // few leaves the reader offset by one field, so every later read gets its neighbour's
        // value or runs past the end of what was written.
        dest.writeString(chkgps);
    }

    /**
     * Android unparcels a Parcelable by looking up a public static field named CREATOR of type
     * Parcelable.Creator, so this field's name and modifiers cannot change without breaking reads
     * from a Parcel.
     */
    public static final Creator<Cfg> CREATOR = new Creator<Cfg>() {
        @Override
        public Cfg[] newArray(int size) {
            // Returns an array of nulls of the requested size, which Parcel fills when it reads a
            // typed array of Cfg; a size of 0 gives an empty array.
            return new Cfg[size];
        }

        // To find a field's read: the field at position n has tag E_(100+n) and is read on the
        // line whose tag is the largest E_(100+7k+1) not above it. ftppwd, position 37 and E_137,
        // is the second read on the E_136 line, and chkgps, E_177, is the last read on the E_171
        // line. The compiler rejects a wrong count of reads, since the constructor takes exactly
        // 77 Strings, but not a wrong order.
        @Override
        public Cfg createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the 77 reads happen in the order
            // writeToParcel wrote them. The comment on each line gives the E_ tag of its first
            // field.
            return new Cfg(
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), // E_101
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), // E_108
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), // E_115
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), // E_122
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), // E_129
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), // E_136
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), // E_143
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), // E_150
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), // E_157
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), // E_164
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString()); // E_171
        }
    };
}
