/*
 * Writes each message as one line on System.out: timestamp, upper-case level, logger name and
 * message, followed by the throwable's stack trace when one is given.
 */
package com.seldetia.platform.commons.log;

import com.seldetia.platform.commons.PsdkCustomization;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The "console" backend: a line a message on System.out, at or above the level that the option
 * {@link PsdkCustomization.PsdkOption#PsdkLoggerConsoleLevel} names (debug when unset or unknown).
 */
public class SimpleLoggerFactoryImpl extends AbstractLoggerFactory {
    private static final List<String> LEVELS = Arrays.asList("debug", "info", "warn", "error", "fatal");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public ILogger getLogger(final String name) {
        final String option = PsdkCustomization.getOption(PsdkCustomization.PsdkOption.PsdkLoggerConsoleLevel, null, "debug");
        // The level name is trimmed and lower-cased before lookup. "Warn" gives index 2, so info
        // is hidden and warn is shown, while an unknown name gives -1, which max raises to 0,
        // debug. The threshold is fixed when the logger is created.
        final int threshold = Math.max(0, LEVELS.indexOf(option.trim().toLowerCase(Locale.ENGLISH)));
        return new AbstractLogger(name, this) {
            @Override
            protected boolean isEnabled(final int level) {
                return level >= threshold;
            }

            @Override
            protected void log(final int level, final Object message, final Throwable e) {
                // System.out is read on each call, so a stream set later with System.setOut
                // receives the line.
                System.out.println(LocalDateTime.now().format(TIME_FORMAT) + " "
                        + LEVELS.get(level).toUpperCase(Locale.ENGLISH) + " " + name + " " + message);
                if (e != null) {
                    e.printStackTrace(System.out);
                }
            }
        };
    }
}
