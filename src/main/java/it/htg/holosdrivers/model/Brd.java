/*
 * Holds one record of 32 string values and passes it between Android components as a Parcelable.
 * The values are a result message, identifiers, home coordinates, vehicle and km values, three
 * repeated driver slots, schedule and pause values, and two day-confirmation flags. Everything is
 * set once through the constructor, and only the two confirmation flags can change afterwards.
 * isOk checks the result message against a fixed marker. writeToParcel and
 * CREATOR.createFromParcel must keep one field order, because a Parcel carries no field names and
 * each value is recovered purely by its position.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Brd implements Parcelable {
    /**
     * Every field is a String, including coordinates, km values, times and the YesNo flags.
     * Nothing here parses or validates them, so callers must convert and check them, and any field
     * may be null. This first field is the only one isOk looks at.
     */
    private String resultOperation_errorMessage;
    private String brdIntCode;
    private String brdId;
    private String pltPackages;
    private String epalIncasso;
    private String homeAddressLatitudine;
    private String homeAddressLongitudine;
    private String licenzeVehicule;
    private String ownerVehicule;
    private String startkmbrd;
    private String endkmbrd;
    /**
     * Each of the three driver slots repeats the same five values: a visibility flag, a name, an
     * anagrafica value and start and end work values. The slots are independent, and nothing here
     * requires an earlier slot to be filled before a later one.
     */
    private String firstDriverVisibleYesNo;
    private String firstDriverName;
    private String anagraficaFirstDriver;
    private String startWorkFirstDriver;
    private String endWorkFirstDriver;
    private String secondDriverVisibleYesNo;
    private String secondDriverName;
    private String anagraficaSecondDriver;
    private String startWorkSecondDriver;
    private String endWorkSecondDriver;
    private String thirdDriverVisibleYesNo;
    private String thirdDriverName;
    private String anagraficaThirdDriver;
    private String startWorkThirdDriver;
    private String endWorkThirdDriver;
    private String continuedScheduleYesNO;
    private String continuedScheduleAuthorizedBy;
    private String startedPauseTime;
    private String endedPauseTime;
    /**
     * The two confirmation flags are the only fields with setters, so they are the only state that
     * changes after construction. A changed flag is what the next writeToParcel sends.
     */
    private String startDayConfirmYesNo;
    private String endDayConfirmYesNo;

    /**
     * Compared case-sensitively and without trimming, so "ok" or "OK " does not count as success.
     */
    private static final String BRD_OK = "OK";

    /**
     * The parameters are in the exact order that createFromParcel reads values and writeToParcel
     * writes them. All 32 are Strings, so the compiler cannot catch a swap. Inserting or
     * reordering a parameter without changing both methods would silently shift every later value
     * into the wrong field.
     */
    public Brd(String resultOperation_errorMessage,
               String brdIntCode,
               String brdId,
               String pltPackages,
               String epalIncasso,
               String homeAddressLatitudine,
               String homeAddressLongitudine,
               String licenzeVehicule,
               String ownerVehicule,
               String startkmbrd,
               String endkmbrd,
               String firstDriverVisibleYesNo,
               String firstDriverName,
               String anagraficaFirstDriver,
               String startWorkFirstDriver,
               String endWorkFirstDriver,
               String secondDriverVisibleYesNo,
               String secondDriverName,
               String anagraficaSecondDriver,
               String startWorkSecondDriver,
               String endWorkSecondDriver,
               String thirdDriverVisibleYesNo,
               String thirdDriverName,
               String anagraficaThirdDriver,
               String startWorkThirdDriver,
               String endWorkThirdDriver,
               String continuedScheduleYesNO,
               String continuedScheduleAuthorizedBy,
               String startedPauseTime,
               String endedPauseTime,
               String startDayConfirmYesNo,
               String endDayConfirmYesNo) {
        this.resultOperation_errorMessage = resultOperation_errorMessage;
        this.brdIntCode = brdIntCode;
        this.brdId = brdId;
        this.pltPackages = pltPackages;
        this.epalIncasso = epalIncasso;
        this.homeAddressLatitudine = homeAddressLatitudine;
        this.homeAddressLongitudine = homeAddressLongitudine;
        this.licenzeVehicule = licenzeVehicule;
        this.ownerVehicule = ownerVehicule;
        this.startkmbrd = startkmbrd;
        this.endkmbrd = endkmbrd;
        this.firstDriverVisibleYesNo = firstDriverVisibleYesNo;
        this.firstDriverName = firstDriverName;
        this.anagraficaFirstDriver = anagraficaFirstDriver;
        this.startWorkFirstDriver = startWorkFirstDriver;
        this.endWorkFirstDriver = endWorkFirstDriver;
        this.secondDriverVisibleYesNo = secondDriverVisibleYesNo;
        this.secondDriverName = secondDriverName;
        this.anagraficaSecondDriver = anagraficaSecondDriver;
        this.startWorkSecondDriver = startWorkSecondDriver;
        this.endWorkSecondDriver = endWorkSecondDriver;
        this.thirdDriverVisibleYesNo = thirdDriverVisibleYesNo;
        this.thirdDriverName = thirdDriverName;
        this.anagraficaThirdDriver = anagraficaThirdDriver;
        this.startWorkThirdDriver = startWorkThirdDriver;
        this.endWorkThirdDriver = endWorkThirdDriver;
        this.continuedScheduleYesNO = continuedScheduleYesNO;
        this.continuedScheduleAuthorizedBy = continuedScheduleAuthorizedBy;
        this.startedPauseTime = startedPauseTime;
        this.endedPauseTime = endedPauseTime;
        this.startDayConfirmYesNo = startDayConfirmYesNo;
        this.endDayConfirmYesNo = endDayConfirmYesNo;
    }

    public String getResultOperation_errorMessage() {
        return resultOperation_errorMessage;
    }

    public String getBrdIntCode() {
        return brdIntCode;
    }

    public String getBrdId() {
        return brdId;
    }

    public String getPltPackages() {
        return pltPackages;
    }

    public String getEpalIncasso() {
        return epalIncasso;
    }

    public String getHomeAddressLatitudine() {
        return homeAddressLatitudine;
    }

    public String getHomeAddressLongitudine() {
        return homeAddressLongitudine;
    }

    public String getLicenzeVehicule() {
        return licenzeVehicule;
    }

    public String getOwnerVehicule() {
        return ownerVehicule;
    }

    public String getStartkmbrd() {
        return startkmbrd;
    }

    public String getEndkmbrd() {
        return endkmbrd;
    }

    public String getFirstDriverVisibleYesNo() {
        return firstDriverVisibleYesNo;
    }

    public String getFirstDriverName() {
        return firstDriverName;
    }

    public String getAnagraficaFirstDriver() {
        return anagraficaFirstDriver;
    }

    public String getStartWorkFirstDriver() {
        return startWorkFirstDriver;
    }

    public String getEndWorkFirstDriver() {
        return endWorkFirstDriver;
    }

    public String getSecondDriverVisibleYesNo() {
        return secondDriverVisibleYesNo;
    }

    public String getSecondDriverName() {
        return secondDriverName;
    }

    public String getAnagraficaSecondDriver() {
        return anagraficaSecondDriver;
    }

    public String getStartWorkSecondDriver() {
        return startWorkSecondDriver;
    }

    public String getEndWorkSecondDriver() {
        return endWorkSecondDriver;
    }

    public String getThirdDriverVisibleYesNo() {
        return thirdDriverVisibleYesNo;
    }

    public String getThirdDriverName() {
        return thirdDriverName;
    }

    public String getAnagraficaThirdDriver() {
        return anagraficaThirdDriver;
    }

    public String getStartWorkThirdDriver() {
        return startWorkThirdDriver;
    }

    public String getEndWorkThirdDriver() {
        return endWorkThirdDriver;
    }

    public String getContinuedScheduleYesNO() {
        return continuedScheduleYesNO;
    }

    public String getContinuedScheduleAuthorizedBy() {
        return continuedScheduleAuthorizedBy;
    }

    public String getStartedPauseTime() {
        return startedPauseTime;
    }

    public String getEndedPauseTime() {
        return endedPauseTime;
    }

    public String getStartDayConfirmYesNo() {
        return startDayConfirmYesNo;
    }

    public void setStartDayConfirmYesNo(String startDayConfirmYesNo) {
        this.startDayConfirmYesNo = startDayConfirmYesNo;
    }

    public String getEndDayConfirmYesNo() {
        return endDayConfirmYesNo;
    }

    public void setEndDayConfirmYesNo(String endDayConfirmYesNo) {
        this.endDayConfirmYesNo = endDayConfirmYesNo;
    }

    /**
     * Calls equals on the constant rather than on the field, so a null message yields false
     * instead of throwing. For example, "OK" gives true, while "ERR", "ok" or null give false.
     */
    public boolean isOk() {
        if (BRD_OK.equals(resultOperation_errorMessage)) return true;
        return false;
    }

    /**
     * Android looks this public static field up by the name CREATOR when it rebuilds a Brd from a
     * Parcel, so the field must keep that name and stay public.
     */
    public static final Creator<Brd> CREATOR = new Creator<Brd>() {

        @Override
        public Brd[] newArray(int size) {
            // Returns an array of the requested size with every slot null; the Parcel code fills
            // the slots itself.
            return new Brd[size];
        }

        @Override
        public Brd createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the 32 readString calls take values in
            // the order writeToParcel wrote them. The first becomes resultOperation_errorMessage,
            // the twelfth firstDriverVisibleYesNo and the 32nd endDayConfirmYesNo. Reading more or
            // fewer values than were written would misalign this object and anything read after it
            // in the same Parcel.
            return new Brd(source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString());
        }
    };

    @Override
    public int describeContents() {
        // Zero states that the parcel holds no file descriptors; only strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes all 32 fields in declaration order, which is also the constructor's parameter
        // order. writeString accepts null and readString gives it back as null, so absent values
        // survive the round trip. The flags argument is not used.
        dest.writeString(resultOperation_errorMessage);
        dest.writeString(brdIntCode);
        dest.writeString(brdId);
        dest.writeString(pltPackages);
        dest.writeString(epalIncasso);
        dest.writeString(homeAddressLatitudine);
        dest.writeString(homeAddressLongitudine);
        dest.writeString(licenzeVehicule);
        dest.writeString(ownerVehicule);
        dest.writeString(startkmbrd);
        dest.writeString(endkmbrd);
        dest.writeString(firstDriverVisibleYesNo);
        dest.writeString(firstDriverName);
        dest.writeString(anagraficaFirstDriver);
        dest.writeString(startWorkFirstDriver);
        dest.writeString(endWorkFirstDriver);
        dest.writeString(secondDriverVisibleYesNo);
        dest.writeString(secondDriverName);
        dest.writeString(anagraficaSecondDriver);
        dest.writeString(startWorkSecondDriver);
        dest.writeString(endWorkSecondDriver);
        dest.writeString(thirdDriverVisibleYesNo);
        dest.writeString(thirdDriverName);
        dest.writeString(anagraficaThirdDriver);
        dest.writeString(startWorkThirdDriver);
        dest.writeString(endWorkThirdDriver);
        dest.writeString(continuedScheduleYesNO);
        dest.writeString(continuedScheduleAuthorizedBy);
        dest.writeString(startedPauseTime);
        dest.writeString(endedPauseTime);
        dest.writeString(startDayConfirmYesNo);
        dest.writeString(endDayConfirmYesNo);
    }
}
