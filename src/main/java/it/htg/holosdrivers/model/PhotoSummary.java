/*
 * Pairs two strings, pathimage and nameimage, and makes them Parcelable so they can travel between
 * Android components. writeToParcel and CREATOR must stay in step field for field.
 */
package it.htg.holosdrivers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoSummary implements Parcelable {
    private String pathimage;
    private String nameimage;

    public PhotoSummary(String pathimage, String nameimage) {
        this.pathimage = pathimage;
        this.nameimage = nameimage;
    }

    public String getPathimage() {
        return pathimage;
    }

    public void setPathimage(String pathimage) {
        this.pathimage = pathimage;
    }

    public String getNameimage() {
        return nameimage;
    }

    public void setNameimage(String nameimage) {
        this.nameimage = nameimage;
    }

    public static final Parcelable.Creator<PhotoSummary> CREATOR = new Parcelable.Creator<PhotoSummary>() {

        @SuppressWarnings("unchecked")
        @Override
        public PhotoSummary[] newArray(int size) {
            return new PhotoSummary[size];
        }

        @Override
        public PhotoSummary createFromParcel(Parcel source) {
            // Reads back in the order writeToParcel writes, path first and then name. Swapping
            // either side would silently exchange the two values.
            return new PhotoSummary(source.readString(), source.readString());
        }
    };


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pathimage);
        dest.writeString(nameimage);
    }
}
