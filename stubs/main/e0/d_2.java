// Stand-in for a saved-state provider: a() returns the state to save.
package e0;

import android.os.Bundle;

public interface d_2 {
    Bundle a();
}
