// Stand-in for the Play services API exception: a failure carrying its Status.
package d1;

import com.google.android.gms.common.api.Status;

public class e_2 extends Exception {
    public final Status a;

    public e_2(Status status) {
        super(status.getStatusCode() + ": "
                + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        this.a = status;
    }
}
