/*
 * Writes a report of each uncaught exception to lastFatalCrash.log under the application's files
 * path. It then passes the thread and exception on to the default handler that was in place when
 * this handler was created.
 */
package com.calderex.leadscanner;

import java.io.File;

public class CrashLogHandler implements Thread.UncaughtExceptionHandler {

    // Previous default handler, still called after the crash log is written.
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable exc) {
        String exceptionLog;
        BaseApplication application = BaseApplication.getInstance();
        String filesPath = application.getFilesPath();
        exceptionLog = Utils.buildExceptionReport(exc);
        File logLocation = new File(filesPath, "lastFatalCrash.log");
        FileHelper.writeFile(exceptionLog, logLocation);

        defaultHandler.uncaughtException(thread, exc);
    }
}
