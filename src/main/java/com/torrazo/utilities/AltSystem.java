/*
 * Routes console output, input reading, environment lookups and process exit through one
 * replaceable static instance, so each can be captured, redirected or suppressed. Every public
 * static method forwards to the matching underscore method on that instance, and reset() swaps in
 * a fresh instance with default settings. Output is echoed to the real stream, appended to a
 * capture buffer that getStdOutText() or getStdErrText() drains, or both. Environment reads lay an
 * override map over the real environment. exit() counts and records each call before deciding
 * whether to really terminate.
 */
package com.torrazo.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * AltSystem is used in lieu of java.lang.System so that output, input, environment lookups and exits can be
 * intercepted and faked out.
 */
public final class AltSystem
{

    /**
     * Shared instance behind all static methods; reset() replaces it, so state set through earlier
     * static calls is dropped at that point.
     */
    private static AltSystem altSystem = new AltSystem();




    public static void setenv(String key, String value)
    {
        altSystem._setEnv(key, value);
    }




    public static void exit(int status)
    {
        altSystem._exit(status);
    }




    public static void print(String s)
    {
        altSystem._print(s);
    }




    /*
     * Synchronized so that concurrent callers neither interleave their output nor lose captured text.
     *
     * @param s
     */
    private synchronized void _print(String s)
    {
        // Echo and capture are independent: with both flags on, text reaches System.out and is
        // also kept; with both off, it is discarded.
        if (sendStdOut)
        {
            System.out.print(s);
        }

        // Captured text accumulates until _getStdOutText() returns and clears it.
        if (snagStdOut)
            stdOutText = stdOutText + s;
    }




    public static void println(String s)
    {
        altSystem._println(s);
    }




    public static void printf(String fmt, Object... args)
    {
        // The formatted text is printed without a trailing newline; callers must put one in fmt if
        // they need it.
        print(String.format(fmt, args));
    }




    private void _println(String s)
    {
        // Always appends "\n" rather than the platform line separator, so captured text has the
        // same line ending on every OS.
        _print(s + NEWLINE);
    }




    public static Map<String, String> getenv()
    {
        return altSystem._getenv();
    }




    public static String getenv(String name)
    {
        return altSystem._getenv(name);
    }




    public static void reset()
    {
        altSystem = new AltSystem();
    }




    public AltSystem()
    {
        super();
    }




    private void _exit(int status)
    {
        // The count and code are recorded before the optional System.exit so they can be inspected
        // afterwards; with exitOnExit false, control returns to the caller of exit().
        exitCount++;
        mostRecentExitCode = status;
        if (exitOnExit)
            System.exit(status);
    }




    protected Map<String, String> _getenv()
    {
        Map<String, String> result = null;
        // Each call builds a new map, so callers may modify the result without touching the real
        // environment or the overrides.
        if (isIncludeRealEnvironment())
            result = new HashMap<String, String>(System.getenv());
        else
            result = new HashMap<String, String>();

        // Overrides are applied last, so they win over a real variable with the same name.
        if (environmentOverrides != null)
            for (Map.Entry<String, String> entry : environmentOverrides.entrySet())
                result.put(entry.getKey(), entry.getValue());


        return result;
    }




    protected String _getenv(String name)
    {
        String result = null;

        boolean isOverridden = false;
        if (environmentOverrides != null)
        {
            result = environmentOverrides.get(name);
            // Presence is checked with containsKey, not by the value, so an override mapped to
            // null hides the real variable: after setenv("X", null), getenv("X") returns null even
            // if X is set in the process environment.
            isOverridden = environmentOverrides.containsKey(name);
        }

        // When real variables are excluded and no override exists, the result stays null.
        if (!isOverridden)
            if (includeRealEnvironment)
                result = System.getenv(name);

        return result;
    }




    Map<String, String> _getEnvironmentOverrides()
    {
        // Created lazily; clearenv() sets it back to null, and the next setenv() then starts an
        // empty map.
        if (environmentOverrides == null)
            environmentOverrides = new HashMap<String, String>();

        return environmentOverrides;
    }




    void _setEnvironmentOverrides(Map<String, String> environment)
    {
        // Keeps the given map itself, so later changes the caller makes to it are seen here; null
        // removes every override.
        environmentOverrides = environment;
    }




    public void _setEnv(String key, String value)
    {
        _getEnvironmentOverrides().put(key, value);
    }




    public void clearEnvOverride(String key)
    {
        // Removes only the override, letting the real variable show through again if real
        // variables are included.
        _getEnvironmentOverrides().remove(key);
    }




    public boolean isExitOnExit()
    {
        return exitOnExit;
    }




    public void _setExitOnExit(boolean exitOnExit)
    {
        this.exitOnExit = exitOnExit;
    }




    public boolean isIncludeRealEnvironment()
    {
        return includeRealEnvironment;
    }




    public void _setIncludeRealEnvironment(boolean include)
    {
        includeRealEnvironment = include;
    }




    public int _getExitCount()
    {
        // Read-and-reset: a second call with no exit() in between returns 0, while the most recent
        // exit code is kept.
        int result = exitCount;
        exitCount = 0;
        return result;
    }




    public int _getMostRecentExitCode()
    {
        return mostRecentExitCode;
    }




    @Override
    public String toString()
    {
        String s = "";
        s = s + "overridden env:\n";
        Set<Map.Entry<String, String>> entries = null;
        if (environmentOverrides != null)
            entries = environmentOverrides.entrySet();

        if ((entries != null) && (entries.size() > 0))
            for (Map.Entry<String, String> entry : entries)
            {
                String key = entry.getKey();
                String value = entry.getValue();

                s = s + "   " + key + " = " + value;
                // Shows the real value next to each override; an unset real variable appears as
                // "null" through string concatenation.
                s = s + "   (was " + System.getenv(key) + ")";

                s = s + "\n";
            }
        else
            s = s + "   (none)\n";

        return s;
    }




    private boolean _isIncludeStdInOnRead()
    {
        return includeStdInOnRead;
    }




    private void _setIncludeStdInOnRead(boolean includeStdInOnRead)
    {
        this.includeStdInOnRead = includeStdInOnRead;
    }




    public static boolean isIncludeStdInOnRead()
    {
        return altSystem._isIncludeStdInOnRead();
    }




    public static void setIncludeStdInOnRead(boolean includeStdInOnRead)
    {
        altSystem._setIncludeStdInOnRead(includeStdInOnRead);
    }




    private void _write(String s)
    {
        synchronized (this)
        {
            inputText = inputText + s;
        }
    }




    public static void sendToRead(String s)
    {
        altSystem._write(s);
    }




    public static String read()
    {
        return altSystem._read();
    }




    private String _read()
    {
        String result = ""; // TODO: not the fastest approach
        // Only bytes already waiting on System.in are drained, since available() is checked before
        // each read, so this does not wait for input; each byte becomes one char with no charset
        // decoding.
        if (includeStdInOnRead)
            try
            {
                InputStream in = System.in;
                while (in.available() > 0)
                {
                    int ch = in.read();
                    if (ch >= 0)
                        result = result + ((char) ch);
                }
            } catch (IOException e)
            {
                // A read failure propagates unchecked; queued text stays for the next read().
                throw new UncheckedIOException(e);
            }

        // Text queued through sendToRead() is returned after any stdin bytes and the queue is
        // emptied, so each queued string comes back from one read() only; the result is "" when
        // nothing is pending.
        synchronized (this)
        {
            if (inputText.length() > 0)
            {
                result = result + inputText;
                inputText = "";
            }
        }

        return result;

    }




    public static int getMostRecentExitCode()
    {
        return altSystem._getMostRecentExitCode();
    }




    public static void setExitOnExit(boolean b)
    {
        altSystem._setExitOnExit(b);
    }




    public static int getExitCount()
    {
        return altSystem._getExitCount();
    }




    public static void clearenv(String key)
    {
        altSystem.clearEnvOverride(key);
    }




    public static void clearenv()
    {
        altSystem._setEnvironmentOverrides(null);
    }




    public static void setIncludeRealEnvironment(boolean include)
    {
        altSystem._setIncludeRealEnvironment(include);
    }




    public static void printlnErr(String s)
    {
        altSystem._printlnErr(s);
    }




    public static void printErr(String s)
    {
        altSystem._printErr(s);
    }




    // This implementation has to be synchronized for same reason as _print() above
    private synchronized void _printErr(String s)
    {
        if (sendStdErr)
        {
            System.err.print(s);
        }
        if (snagStdErr)
            stdErrText = stdErrText + s;
    }




    private void _printlnErr(String s)
    {
        _printErr(s + NEWLINE);
    }




    public static void setStdOutCapture(boolean saveInBuffer, boolean sendToSystemOut)
    {
        altSystem._setStdOutCapture(saveInBuffer, sendToSystemOut);
    }




    private void _setStdOutCapture(boolean snag, boolean send)
    {
        snagStdOut = snag;
        sendStdOut = send;
    }





    public static void setStdErrCapture(boolean saveInBuffer, boolean sendToSystemErr)
    {
        altSystem._setStdErrCapture(saveInBuffer, sendToSystemErr);
    }




    private void _setStdErrCapture(boolean snag, boolean send)
    {
        snagStdErr = snag;
        sendStdErr = send;
    }




    public static String getStdOutText()
    {
        return altSystem._getStdOutText();
    }




    private synchronized String _getStdOutText()
    {
        // Returns the captured text and clears the buffer, so each captured piece is handed out
        // once.
        String result = stdOutText;
        stdOutText = "";
        return result;
    }




    public static String getStdErrText()
    {
        return altSystem._getStdErrText();
    }




    private synchronized String _getStdErrText()
    {
        String result = stdErrText;
        stdErrText = "";
        return result;
    }




    /**
     * These defaults are what reset() restores: real exits on, stdin and real environment
     * included, no overrides, output echoed but not captured.
     */
    private boolean exitOnExit = true;
    private boolean includeStdInOnRead = true;
    private int exitCount;
    private int mostRecentExitCode = 0;
    private boolean includeRealEnvironment = true;

    private Map<String, String> environmentOverrides = null;
    private String inputText = "";

    private String stdOutText = "";
    private String stdErrText = "";
    private boolean snagStdOut = false;
    private boolean sendStdOut = true;
    private boolean snagStdErr = false;
    private boolean sendStdErr = true;

    private static final String NEWLINE = "\n";

}
