/*
 * Holds one anime entry that Gson fills from JSON and that can be passed between Android
 * components as a Parcelable. Every field has a default, so keys missing from the JSON keep them.
 * The Parcel constructor and writeToParcel must stay in step field by field, and CREATOR is the
 * entry point Android uses to rebuild instances.
 */
package com.fenrora.DataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AnimeModel implements Parcelable {

    /**
     * Type codes; movies use 128, separate from the 1–3 animation codes.
     */
    public static final int TYPE_CHINA_ANIMATION = 1;
    public static final int TYPE_JAPAN_ANIMATION = 2;
    public static final int TYPE_WEST_ANIMATION = 3;
    public static final int TYPE_MOVIE = 128;

    /**
     * Region codes are distinct powers of two.
     */
    public static final int REGION_CHINA = 1;
    public static final int REGION_JAPAN = 2;
    public static final int REGION_AMERICA = 4;
    public static final int REGION_EUROPE = 8;

    public static final int STATUS_IN_FEATURE = 0; // 未开播
    public static final int STATUS_NOT_READY = -1; // 资料补充中
    public static final int STATUS_BROADCASTING = 1; // 放送中
    public static final int STATUS_END = 2; // 完结

    public int id = 0;
    public int status = 0;
    public String title = "";
    public int type = 0;
    public int region = 0;
    /**
     * Parsing accepts both the lowercase and the camelCase key; output uses the lowercase one.
     */
    @SerializedName(value = "startingtime", alternate = "startingTime")
    public int startingtime = 0;
    @SerializedName(value = "updatetime", alternate = "updateTime")
    public int updatetime = 0;
    @SerializedName(value = "updatecycle", alternate = "updateCycle")
    public int updatecycle = 0;
    @SerializedName(value = "shortintroduce", alternate = "shortIntroduce")
    public String shortintroduce = "";
    public String introduce = "";
    public String cover = "";
    public String tag = "";
    /**
     * The only double field, so it is the only one written with writeDouble.
     */
    public double score = 0.0d;
    public int episode = 0;
    public String keyword = "";

    @SerializedName(value = "createtime", alternate = "createTime")
    public int createtime = 0;
    @SerializedName(value = "edittime", alternate = "editTime")
    public int edittime = 0;
    public String download = "";

    @SerializedName(value = "viewtime", alternate = "viewTime")
    public int viewtime = 0;
    public int rank = 0;
    public String no = "";

    /**
     * Gson can call this no-arg constructor, which lets the field initialisers supply defaults for
     * absent keys.
     */
    public AnimeModel() {

    }

    /**
     * Must read exactly the sequence writeToParcel writes, or every later field shifts.
     */
    protected AnimeModel(Parcel in) {
        this.id = in.readInt();
        this.status = in.readInt();
        this.title = in.readString();
        this.type = in.readInt();
        this.region = in.readInt();
        this.startingtime = in.readInt();
        this.updatetime = in.readInt();
        this.updatecycle = in.readInt();
        this.shortintroduce = in.readString();
        this.introduce = in.readString();
        this.cover = in.readString();
        this.tag = in.readString();
        this.score = in.readDouble();
        this.episode = in.readInt();
        this.keyword = in.readString();
        this.createtime = in.readInt();
        this.edittime = in.readInt();
        this.download = in.readString();
        this.viewtime = in.readInt();
        this.rank = in.readInt();
        this.no = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must be added here and in the Parcel constructor at the same position;
        // strings may be null and read back as null.
        dest.writeInt(this.id);
        dest.writeInt(this.status);
        dest.writeString(this.title);
        dest.writeInt(this.type);
        dest.writeInt(this.region);
        dest.writeInt(this.startingtime);
        dest.writeInt(this.updatetime);
        dest.writeInt(this.updatecycle);
        dest.writeString(this.shortintroduce);
        dest.writeString(this.introduce);
        dest.writeString(this.cover);
        dest.writeString(this.tag);
        dest.writeDouble(this.score);
        dest.writeInt(this.episode);
        dest.writeString(this.keyword);
        dest.writeInt(this.createtime);
        dest.writeInt(this.edittime);
        dest.writeString(this.download);
        dest.writeInt(this.viewtime);
        dest.writeInt(this.rank);
        dest.writeString(this.no);
    }

    /**
     * Android looks up this static field by name to rebuild instances; newArray backs typed arrays
     * of parcelled objects.
     */
    public static final Parcelable.Creator<AnimeModel> CREATOR = new Parcelable.Creator<AnimeModel>() {
        public AnimeModel createFromParcel(Parcel source) {
            return new AnimeModel(source);
        }

        public AnimeModel[] newArray(int size) {
            return new AnimeModel[size];
        }
    };
}
