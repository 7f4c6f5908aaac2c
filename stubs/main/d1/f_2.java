// Stand-in for the call options parcel sent to the cloud messaging service.
package d1;

import android.os.Parcel;
import android.os.Parcelable;

public final class f_2 implements Parcelable {
    public static final Parcelable.Creator<f_2> CREATOR = new Parcelable.Creator<f_2>() {
        @Override
        public f_2 createFromParcel(Parcel in) {
            g_2 config = new g_2(in.readInt(), in.readInt(), in.readInt(), in.readInt() != 0);
            f_2 options = new f_2(config, in.readInt() != 0);
            options.d = in.readInt() != 0;
            return options;
        }

        @Override
        public f_2[] newArray(int size) {
            return new f_2[size];
        }
    };

    public final g_2 b;
    public final boolean c;
    public boolean d;

    public f_2(g_2 config, boolean flag) {
        this.b = config;
        this.c = flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(b.a);
        out.writeInt(b.b);
        out.writeInt(b.c);
        out.writeInt(b.d ? 1 : 0);
        out.writeInt(c ? 1 : 0);
        out.writeInt(d ? 1 : 0);
    }
}
