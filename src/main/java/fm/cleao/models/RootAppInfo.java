/*
 * Describes one app entry that Gson fills from JSON using the SerializedName keys, such as "pname"
 * for the package name. The object can be passed between Android components as a Parcelable, which
 * writes and reads its five strings in one fixed order.
 */
package fm.cleao.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RootAppInfo implements Parcelable {
    /**
     * Android calls this creator to rebuild instances from a parcel through the package-private
     * constructor.
     */
    public static final Parcelable.Creator<RootAppInfo> CREATOR = new Parcelable.Creator<RootAppInfo>() {
        @Override
        public RootAppInfo createFromParcel(Parcel source) {
            return new RootAppInfo(source);
        }

        @Override
        public RootAppInfo[] newArray(int size) {
            return new RootAppInfo[size];
        }
    };

    @SerializedName("app_name")
    private String appName;

    @SerializedName("description")
    private String description;

    @SerializedName("url")
    private String url;

    @SerializedName("icon")
    private String iconUri;

    @SerializedName("pname")
    private String packageName;

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    /**
     * Fields are read in the order writeToParcel writes them: name, description, url, icon, then
     * package. Changing one order without the other puts each value into the wrong field.
     */
    RootAppInfo(Parcel in) {
        this.appName = in.readString();
        this.description = in.readString();
        this.url = in.readString();
        this.iconUri = in.readString();
        this.packageName = in.readString();
    }

    public String getAppName() {
        return appName;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUri() {
        return iconUri;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.appName);
        dest.writeString(this.description);
        dest.writeString(this.url);
        dest.writeString(this.iconUri);
        dest.writeString(this.packageName);
    }
}
