// Stand-in for Google Analytics v4's com.google.android.gms.analytics.StandardExceptionParser (not served): turns a
// crash into the short description sent with the exception hit; the app overrides getDescription.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    /** "ExceptionClass (@Class:method:line) {thread}", from the innermost cause. */
    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        StackTraceElement[] trace = cause.getStackTrace();
        String where = trace.length == 0 ? "" : " (@" + trace[0].getClassName() + ":" + trace[0].getMethodName()
                + ":" + trace[0].getLineNumber() + ")";
        return cause.getClass().getSimpleName() + where + " {" + threadName + "}";
    }
}
