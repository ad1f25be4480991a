/*
 * Turns "key=value" command-line arguments into an AppConfig, falling back to per-option defaults
 * kept in the Arg enum. parse first gathers the raw strings of recognised keys into a map keyed by
 * Arg. It then converts each one through typed helpers, which log and substitute the default on
 * bad input. containsHelp checks for the bare help flag separately from parse.
 */
package com.pririvo;

import com.pririvo.fs.FSUtils;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

@RequiredArgsConstructor
public class ArgParser {

    private static final Logger LOGGER = Logger.getLogger(ArgParser.class.getName());

    private final String[] args;

    /**
     * key is the exact text before '='. defaultVal must match the cast in the helper that reads
     * it: Integer for ports, String for host and paths, Level for the log level. HELP and FILTERS
     * default to null and are never read through the default helpers.
     */
    public enum Arg {

        LOCAL_PORT("-lp", 10001),
        TARGET_PORT("-tp", 5432),
        MANAGE_PORT("-mp", 7777),
        TARGET_HOST("-th", "localhost"),
        /**
         * Both default paths are computed once, when the enum is initialised, by resolving "mocks"
         * and "traces" against the path FSUtils.getJarPath returns.
         */
        MOCK_PATH("--mock-path", getDefaultPath("mocks")),
        LOG_PATH("--trace-path", getDefaultPath("traces")),
        HELP("-help", null),
        FILTERS("-filters", null),
        LOG_LEVEL("-ll", Level.INFO),
        DISABLE_FORCE_EXIT("--disable-force-exit", false);

        final String key;
        final Object defaultVal;

        Arg(String key, Object defaultVal) {
            this.key = key;
            this.defaultVal = defaultVal;
        }

        @SneakyThrows
        private static String getDefaultPath(String name) {
            Path jarPath = FSUtils.getJarPath();
            return jarPath.resolve(Paths.get(name)).toString();
        }
    }

    public AppConfig parse() {
        // Holds only the options actually given; a repeated key overwrites its earlier value.
        Map<Arg, String> arguments = new HashMap<>(args.length);
        for (String arg : args) {
            // Splits on every '=': "-th=a=b" gives three parts and only "a" is kept. "-lp=" gives
            // just ["-lp"] because trailing empty strings are dropped, so it is rejected below as
            // an unknown format, as is the bare "-help".
            String[] pair = arg.split("=");
            if (pair.length == 1) {
                LOGGER.warning(String.format("Unknown CL attribute format %s", pair[0]));
                LOGGER.finest(String.join(",", args));
                continue;
            }
            String key = pair[0];
            String value = pair[1];
            if (key.equals(Arg.LOCAL_PORT.key)) {
                arguments.put(Arg.LOCAL_PORT, value);
            } else if (key.equals(Arg.TARGET_PORT.key)) {
                arguments.put(Arg.TARGET_PORT, value);
            } else if (key.equals(Arg.MANAGE_PORT.key)) {
                arguments.put(Arg.MANAGE_PORT, value);
            } else if (key.equals(Arg.TARGET_HOST.key)) {
                String host;
                try {
                    // The scheme prefix makes URI read the value as an authority. "db.local:5433"
                    // yields host "db.local", while "bad host" throws and ends as null, so the
                    // default host is used. When the check passes, the raw value is stored,
                    // including any ":port" part.
                    host = URI.create("tcp://" + value).getHost();
                } catch (IllegalArgumentException e) {
                    host = null;
                }
                if (host == null) {
                    LOGGER.severe(String.format("Unknown host %s. The default value %s will be used", value, Arg.TARGET_HOST.defaultVal));
                    value = (String) Arg.TARGET_HOST.defaultVal;
                }
                arguments.put(Arg.TARGET_HOST, value);
            } else if (key.equals(Arg.MOCK_PATH.key)) {
                arguments.put(Arg.MOCK_PATH, value);
            } else if (key.equals(Arg.LOG_PATH.key)) {
                arguments.put(Arg.LOG_PATH, value);
            } else if (key.equals(Arg.FILTERS.key)) {
                arguments.put(Arg.FILTERS, value);
            } else if (key.equals(Arg.LOG_LEVEL.key)) {
                arguments.put(Arg.LOG_LEVEL, value);
            } else if (key.equals(Arg.DISABLE_FORCE_EXIT.key)) {
                arguments.put(Arg.DISABLE_FORCE_EXIT, value);
            } else {
                LOGGER.warning(String.format("Unknown CL attribute %s", key));
            }
        }
        // The log level and force-exit flag pass the raw map value, which may be null.
        // parseBoolean returns true only for "true" in any case, so an absent or other value gives
        // false.
        return new AppConfig(
                getIntArgOrDefault(Arg.LOCAL_PORT, arguments),
                getIntArgOrDefault(Arg.TARGET_PORT, arguments),
                getIntArgOrDefault(Arg.MANAGE_PORT, arguments),
                getStringArgOrDefault(Arg.TARGET_HOST, arguments),
                getStringArgOrDefault(Arg.MOCK_PATH, arguments),
                getStringArgOrDefault(Arg.LOG_PATH, arguments),
                getList(Arg.FILTERS, arguments),
                getLogLevel(arguments.get(Arg.LOG_LEVEL)),
                Boolean.parseBoolean(arguments.get(Arg.DISABLE_FORCE_EXIT))
        );
    }

    /**
     * Needs the exact token "-help"; "-help=x" does not count.
     */
    public boolean containsHelp() {
        return Arrays.stream(args).anyMatch(arg -> arg.equals(Arg.HELP.key));
    }

    /**
     * Example: "-lp=abc" fails parseInt, logs severe and returns 10001. The cast unboxes the
     * Integer default.
     */
    private int getIntArgOrDefault(Arg arg, Map<Arg, String> arguments) {
        if (!arguments.containsKey(arg)) {
            return (int) arg.defaultVal;
        }
        String value = arguments.get(arg);
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            LOGGER.severe(String.format("Unknown argument value %s. Default value %s will be used", value, arg.defaultVal));
        }
        return (int) arg.defaultVal;
    }

    /**
     * The value is returned unchecked; only the target host was validated during parse.
     */
    private String getStringArgOrDefault(Arg arg, Map<Arg, String> arguments) {
        if (!arguments.containsKey(arg)) {
            return (String) arg.defaultVal;
        }
        return arguments.get(arg);
    }

    /**
     * Matching is case-sensitive and limited to four names, so "info" or "WARNING" log severe and
     * fall back to INFO.
     */
    private Level getLogLevel(String arg) {
        if (arg == null) {
            return (Level) Arg.LOG_LEVEL.defaultVal;
        }
        Level level;
        switch (arg) {
            case "SEVERE" -> level = Level.SEVERE;
            case "INFO" -> level = Level.INFO;
            case "FINEST" -> level = Level.FINEST;
            case "OFF" -> level = Level.OFF;
            default -> {
                LOGGER.severe("Unknown log level " + arg);
                level = (Level) Arg.LOG_LEVEL.defaultVal;
            }
        }
        return level;
    }

    /**
     * "-filters=a,b" gives ["a","b"] with no trimming, so "a, b" gives " b". Both branches return
     * an unmodifiable list.
     */
    private List<String> getList(Arg arg, Map<Arg, String> arguments) {
        return arguments.containsKey(arg)
                ? Arrays.stream(arguments.get(arg).split(",")).toList()
                : Collections.emptyList();
    }

}
