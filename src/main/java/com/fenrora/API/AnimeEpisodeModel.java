/*
 * Holds one anime episode's data and makes it Parcelable so it can be passed between Android
 * components. writeToParcel writes the ten fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package com.fenrora.API;

import android.os.Parcel;
import android.os.Parcelable;

/**番剧剧集数据
 *
 */

public class AnimeEpisodeModel implements Parcelable {
    public int id = 0;
    public int aid = 0;
    public int source = 0;
    public String no = "";
    public String url = "";
    public int time = 0;
    public String name = "";
    public String download = "";
    public int rank = 0;
    public int view = 0;

    /**
     * Android rebuilds instances and arrays through this field, so it has to stay public static
     * final and keep the name CREATOR.
     */
    public static final Creator<AnimeEpisodeModel> CREATOR = new Creator<AnimeEpisodeModel>() {
        @Override
        public AnimeEpisodeModel createFromParcel(Parcel in) {
            return new AnimeEpisodeModel(in);
        }

        @Override
        public AnimeEpisodeModel[] newArray(int size) {
            return new AnimeEpisodeModel[size];
        }
    };

    /**
     * Leaves every field at its default of 0 or empty string, for building an instance without a
     * Parcel.
     */
    public AnimeEpisodeModel(){

    }

    /**
     * Reads have to match writeToParcel one for one: swapping only the id and aid reads would give
     * each field the other's number, and a missing read shifts every later value.
     */
    protected AnimeEpisodeModel(Parcel in) {
        id = in.readInt();
        aid = in.readInt();
        source = in.readInt();
        no = in.readString();
        url = in.readString();
        time = in.readInt();
        name = in.readString();
        download = in.readString();
        rank = in.readInt();
        view = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(aid);
        dest.writeInt(source);
        dest.writeString(no);
        dest.writeString(url);
        dest.writeInt(time);
        dest.writeString(name);
        dest.writeString(download);
        dest.writeInt(rank);
        dest.writeInt(view);
    }
}
