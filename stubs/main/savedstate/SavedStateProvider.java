// Stand-in for a saved-state provider: saveState() returns the state to save.
package savedstate;

import android.os.Bundle;

public interface SavedStateProvider {
    Bundle saveState();
}
