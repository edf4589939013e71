/*
 * Stack-trace helpers: merging a rethrow site into an exception's trace, formatting traces and
 * cause chains as text, and finding the first frame outside the logging wrapper.
 */
package com.seldetia.platform.commons.util;

import java.util.Vector;

public class CallstackUtils
{
    /**
     * Increases completeness of the callstack to get details about places where
     * the exception was thrown (rethrown).
     */
    public static void upgradeCallstack(Throwable exception)
    {
        // The original trace is saved first, because fillInStackTrace overwrites it with the
        // current position.
        StackTraceElement[] stInner = exception.getStackTrace();
        exception.fillInStackTrace();
        StackTraceElement[] stOuter = exception.getStackTrace();
        int lenInner = (stInner == null) ? 0 : stInner.length;
        int lenOuter = (stOuter == null) ? 0 : stOuter.length;

        StackTraceElement[] stNew = new StackTraceElement[lenOuter + lenInner];
        if (lenOuter > 0)
        {
            // Outer frame 0 is this method and is skipped; the freed slot holds a ".." throw
            // marker. Example: 4 outer and 3 inner frames give outer[1..3] at 0..2, the marker at
            // 3 and inner frames at 4..6.
            System.arraycopy(stOuter, 1, stNew, 0, lenOuter - 1);
            stNew[(lenOuter - 1)] = new StackTraceElement("..", "throw", "", -1);
        }
        if (lenInner > 0)
        {
            System.arraycopy(stInner, 0, stNew, lenOuter, lenInner);
        }
        exception.setStackTrace(stNew);
    }


    public static String getCallstackInfo()
    {
        StringBuilder sb = new StringBuilder(8192);
        // Skips the Thread.getStackTrace frame and this method's own frame.
        appendCallstackInfo(sb, Thread.currentThread().getStackTrace(), 2);
        return sb.toString();
    }

    public static String getCallstackInfo(int ignoreLevels)
    {
        StringBuilder sb = new StringBuilder(8192);
        // The +1 always hides the getStackTrace frame, so getCallstackInfo(1) gives the same
        // output as the no-argument form.
        appendCallstackInfo(sb, Thread.currentThread().getStackTrace(), ignoreLevels + 1);
        return sb.toString();
    }

    public static String getCallstackInfo(StackTraceElement[] elements)
    {
        StringBuilder sb = new StringBuilder(8192);
        appendCallstackInfo(sb, elements, 0);
        return sb.toString();
    }

    public static String getCallstackInfo(Throwable e)
    {
        return getCallstackInfo(e, 0);
    }

    public static String getCallstackInfo(Throwable e, int ignoreLevels)
    {
        // Causes already printed stop the walk, so a cycle in the cause chain can't loop forever.
        Vector<Throwable> used = new Vector<>();
        StringBuilder sb = new StringBuilder(8192);
        while (e != null)
        {
            used.add(e);

            String message = e.getMessage();
            sb.append(e.getClass().getName() + ": " + (message != null ? message : "") + "\n");
            appendCallstackInfo(sb, e.getStackTrace(), ignoreLevels);
            // Frames are skipped only for the outermost throwable, never for its causes.
            ignoreLevels = 0;

            e = e.getCause();
            if (e == null || used.contains(e))
            {
                break;
            }
            sb.append("Caused by: ");
        }
        return sb.toString();
    }

    public static void appendCallstackInfo(StringBuilder sb, StackTraceElement[] elements, int ignoreLevels) {
        for (StackTraceElement e : elements)
        {
        // Post-decrement skips exactly ignoreLevels elements; for example, 2 drops elements 0 and
        // 1. Zero or a negative value skips none.
        if (ignoreLevels-- <= 0) {
                sb.append("       at ");
                sb.append(e.getClassName());
                sb.append('.');
                sb.append(e.getMethodName());
                sb.append('(');
                sb.append(e.getFileName());
                sb.append(':');
                sb.append(e.getLineNumber());
                sb.append(") ");
                if (e.isNativeMethod())
                    sb.append(" [native]");
                sb.append('\n');
            }
        }
    }

    public static StackTraceElement getStackElementBeforeLog() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            if ( stack != null ) {
                boolean lookingForLogger = true;
                // Starts past the getStackTrace frame and this method, then returns the first
                // frame after the wrapper frames; it returns null if no wrapper frame is found or
                // if anything throws.
                for ( int ix = 2; ix < stack.length; ix++ ) {
                    StackTraceElement elem = stack[ix];
                    String cname = elem.getClassName();
                    if ( lookingForLogger ) {
                        if ( isLoggerImpl(cname) ) {
                            lookingForLogger = false;
                        }
                    }
                    else if ( !isLoggerImpl(cname) ) {
                        return elem;
                    }
                }
            }
        }
        catch ( Exception ignored ) {}
        return null;
    }

    private static boolean isLoggerImpl( String classname ) {
        return classname.endsWith(".Log$WrappedLogger");
    }
}
