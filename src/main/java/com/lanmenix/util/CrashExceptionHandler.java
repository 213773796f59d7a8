/*
 * Reports crashes by email and then passes each exception on to whatever default handler was
 * installed before. init stores the previous default handler and installs the singleton in its
 * place. uncaughtException builds a report with app, device and stack-trace details, saves the
 * thread and throwable in fields, and starts a new thread that runs run. run sends the report
 * through EMailManager.sendMail and then, in a finally block, clears the message and calls the
 * stored handler whether or not sending succeeded.
 */
package com.lanmenix.util;

import android.content.Context;
import android.os.Build;

import com.lanmenix.scp50.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * 程序崩溃异常处理器
 */

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler, Runnable {
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String message;
    private Thread t;
    private Throwable e;

    /**
     * The only instance is the one made in HOLDER and returned by getInstance.
     */
    private CrashExceptionHandler() {

    }

    @Override
    public void run() {
        // With no pending report, run returns without forwarding to the previous handler.
        if (message == null) return;
        try {
            EMailManager.sendMail(context.getString(R.string.app_name), "crash-report@mail.example", message,
                    "crash-report@mail.example", "EMAIL_PASSWORD_PLACEHOLDER", "smtp.163.com");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            message = null;
            // This e is the throwable field, because the catch variable is no longer in scope
            // inside finally.
            defaultHandler.uncaughtException(t, e);
        }
    }

    public static CrashExceptionHandler getInstance() {
        return HOLDER.handler;
    }

    /**
     * init must run before any crash, because uncaughtException reads context for the app name and
     * device ID.
     */
    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private void addItem(StringBuilder builder, String subject, String content) {
        // Entries are joined with "<br>", so the report displays one line per item when viewed as
        // HTML.
        builder.append(subject).append(": ").append(content).append("<br>");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringBuilder builder = new StringBuilder();
        addItem(builder, "name", context.getResources().getString(R.string.app_name));
        addItem(builder, "versionName", "5.1.20.0909");
        addItem(builder, "appID", "com.lanmenix.scp50.school");
        addItem(builder, "model", Build.MODEL);
        addItem(builder, "brand", Build.BRAND);
        addItem(builder, "deviceID", new Utility(context).getDeviceID());
        addItem(builder, "error", getErrorInfo(e));
        // the sending thread reads these, so they must be set before it starts
        this.t = t;
        this.e = e;
        sendMessage(builder.toString());
    }

    private void sendMessage(String message) {
        this.message = message;
        new Thread(this).start();
    }

    private String getErrorInfo(Throwable e) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }

    /**
     * The JVM initialises this holder class, and creates the singleton, on the first call to
     * getInstance.
     */
    private static class HOLDER {
        private static CrashExceptionHandler handler = new CrashExceptionHandler();
    }
}
