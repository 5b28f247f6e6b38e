/*
 * Ends the whole app process when any thread throws an uncaught exception: it kills its own
 * process ID, then calls System.exit with status 2, and does not log, report or pass the exception
 * on.
 */
package pl.alnedex.mobile2.utils;

import android.content.Context;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context;

    private final String lineSeparator = "\n";

    private final StringBuilder logBuffer = new StringBuilder();
    private final StringBuilder infoBuffer = new StringBuilder();
    private final StringBuilder errorBuffer = new StringBuilder();

    public CrashHandler(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(2);
    }


}
