package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message for the driver, built by MsgResponse from E_101 id, E_102 text, E_103 reload and
 * E_104 confirm. Only the read flag changes after construction: it is set when the driver opens
 * the message and cleared again when the server sends the same id once more.
 */
public class Msg implements Parcelable {

    private String id;
    private String text;
    private String reload;
    private String confirm;
    private boolean read;

    /**
     * The parameter order is the parcel order, because createFromParcel passes its reads to this
     * constructor by position.
     */
    public Msg(String id, String text, String reload, String confirm, boolean read) {
        this.id = id;
        this.text = text;
        this.reload = reload;
        this.confirm = confirm;
        this.read = read;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(text);
        dest.writeString(reload);
        dest.writeString(confirm);
        dest.writeByte((byte) (read ? 1 : 0));
    }

    public static final Creator<Msg> CREATOR = new Creator<Msg>() {

        @Override
        public Msg[] newArray(int size) {
            return new Msg[size];
        }

        @Override
        public Msg createFromParcel(Parcel source) {
            // Read order id, text, reload, confirm, read must match writeToParcel.
            return new Msg(source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readByte() != 0);
        }
    };
}
