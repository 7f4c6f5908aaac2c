// Stand-in for the cloud messaging request parcel; versionCode is the caller's app version code.
package cloudmessaging;

import android.os.Parcel;
import android.os.Parcelable;

public final class MessagingRequest implements Parcelable {
    public static final Parcelable.Creator<MessagingRequest> CREATOR = new Parcelable.Creator<MessagingRequest>() {
        @Override
        public MessagingRequest createFromParcel(Parcel in) {
            MessagingRequest request = new MessagingRequest();
            request.versionCode = in.readInt();
            return request;
        }

        @Override
        public MessagingRequest[] newArray(int size) {
            return new MessagingRequest[size];
        }
    };

    public int versionCode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(versionCode);
    }
}
