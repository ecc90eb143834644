// Stand-in for the BlackBerry device API (net.rim.device.api.ui.UiApplication), which no registry
// serves: the one application of the JVM (see Application).
package net.rim.device.api.ui;

import net.rim.device.api.system.Application;

public class UiApplication extends Application {
    public static UiApplication getUiApplication() {
        return (UiApplication) getApplication();
    }
}
