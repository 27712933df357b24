/*
 * Stand-in for the carrier-billing SDK's CustomDialogColours (the SDK is not served): the
 * background and text colours an app may hand MpActivity for its dialogs.
 */
package mp.lib.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomDialogColours implements Parcelable {

    final int background;
    final int text;

    public CustomDialogColours(int background, int text) {
        this.background = background;
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(background);
        dest.writeInt(text);
    }

    public static final Creator<CustomDialogColours> CREATOR = new Creator<CustomDialogColours>() {
        @Override
        public CustomDialogColours createFromParcel(Parcel in) {
            return new CustomDialogColours(in.readInt(), in.readInt());
        }

        @Override
        public CustomDialogColours[] newArray(int size) {
            return new CustomDialogColours[size];
        }
    };
}
