// Stand-in for lib.startup.init's StartupInitializer: the library is not known or served, and the
// app uses nothing it would set up, so init does nothing.
package lib.startup.init;

import android.app.Application;

public class StartupInitializer {
    public static void init(Application application) {
    }
}
