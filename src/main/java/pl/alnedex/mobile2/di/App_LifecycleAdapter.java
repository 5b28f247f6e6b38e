/*
 * Routes lifecycle events to App: ON_STOP calls onAppBackgrounded and ON_START calls
 * onAppForegrounded. ON_ANY passes and all other events do nothing.
 */
package pl.alnedex.mobile2.di;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class App_LifecycleAdapter implements GeneratedAdapter {

    final App receiver;

    App_LifecycleAdapter(App app) {
        this.receiver = app;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            if (event == Lifecycle.Event.ON_STOP) {
                // When a logger is given, it must approve each call by method name, which keeps a
                // method from running twice in one dispatch. With no logger, the call always goes
                // through.
                if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                    this.receiver.onAppBackgrounded();
                }
            } else if (event == Lifecycle.Event.ON_START && (!hasLogger || logger.approveCall("onAppForegrounded", 1))) {
                this.receiver.onAppForegrounded();
            }
        }
    }
}
