// Stand-in for the cloud messaging request parcel; g is the caller's app version code.
package b1;

import android.os.Parcel;
import android.os.Parcelable;

public final class b_2 implements Parcelable {
    public static final Parcelable.Creator<b_2> CREATOR = new Parcelable.Creator<b_2>() {
        @Override
        public b_2 createFromParcel(Parcel in) {
            b_2 request = new b_2();
            request.g = in.readInt();
            return request;
        }

        @Override
        public b_2[] newArray(int size) {
            return new b_2[size];
        }
    };

    public int g;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(g);
    }
}
