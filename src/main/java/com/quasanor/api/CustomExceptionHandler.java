/*
 * Handles uncaught throwables by joining their stack frames into text and reporting it as an
 * unknown system analytics event.
 */
package com.quasanor.api;

import com.quasanor.api.analytics.AnalyticsSender;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StackTraceElement[] theStack = throwable.getStackTrace();
        StringBuffer concat = new StringBuffer();
        for (int i = 0; i < theStack.length ; i++){
            concat.append(theStack[i].toString() + "\n"); 
        }
        // Only the frames go out; the throwable's class and message are not in the text.
        AnalyticsSender.SEND_EXCEPTION(concat.toString());
    }
}
