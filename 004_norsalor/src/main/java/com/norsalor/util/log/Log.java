/*
 * Static logging facade over log4j 1.x that hands each call to a per-class Logger kept in a Guava
 * cache, or to its own class logger when no class is given. Methods that take a string key first
 * check a shared concurrent map of keys to levels. When the key is registered, the message goes to
 * a child logger named after the class with the key in brackets, and it is logged at the key's
 * level. The remaining methods administer the live configuration: they list root appenders and
 * current loggers, change levels and thresholds, and gather the files behind file appenders.
 */
package com.norsalor.util.log;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.RollingFileAppender;

public class Log {

    /**
     * Fallback logger named after this class: the deprecated class-less methods write here, and
     * getClazzLogger returns it when a cache load fails.
     */
    static final Logger log = Logger.getLogger(Log.class);
    /**
     * Maps each registered key to the level its messages are logged at; ConcurrentHashMap rejects
     * null keys and values. The getter exposes the live instance, and clearCustomLogList may
     * replace it, so readers reach it through getCustomLoggerMap.
     */
    static Map<String, Level> customLoggerMap = new ConcurrentHashMap<String, Level>();

    /**
     * Holds at most 1000 class loggers and evicts beyond that. Once an entry is a minute old, the
     * next access triggers a reload through load below. Because log4j hands back the same Logger
     * for the same name, a reload or eviction does not lose level settings made on that logger.
     */
    private static LoadingCache<Class<?>, Logger> loggerCache = CacheBuilder.newBuilder()
            .maximumSize(1000) // maximum 1000 loggers can be cached
            .refreshAfterWrite(1, TimeUnit.MINUTES) // cache will refresh
                                                    // value of a key, only if
                                                    // it has been cached for at
                                                    // least 1 min
            .build(new CacheLoader<Class<?>, Logger>() {
                // Resolves the logger by the class's fully qualified name in the log4j repository.
                public Logger load(Class<?> clazz) throws Exception {

                    Logger clazzLogger = log;
                    if (clazz != null) {
                        clazzLogger = Logger.getLogger(clazz);
                    }
                    return clazzLogger;
                }
            });

    @Deprecated
    public static void debug(Object message) {
        log.debug(message);
    }

    @Deprecated
    public static void debug(Object message, Throwable err) {
        log.debug(message, err);
    }

    /**
     * Logs the message at the lowest possible priority (ALL).
     **/
    @Deprecated
    public static void println(Object message) {
        // Priority.toPriority(Integer.MIN_VALUE) resolves to ALL, so the message passes only when
        // this logger's effective level is ALL.
        log.log(Priority.toPriority(Integer.MIN_VALUE), message);
    }

    @Deprecated
    public static void info(Object message) {
        log.info(message);
    }

    @Deprecated
    public static void warn(Object message) {
        log.warn(message);
    }

    @Deprecated
    public static void warn(Object message, Throwable err) {
        log.warn(message, err);
    }

    @Deprecated
    public static void error(Object message) {
        log.error(message);
    }

    @Deprecated
    public static void exception(Throwable e) {
        if (e != null) {
            // The printed stack trace, including any causes, is followed directly by the localized
            // message with no separator; a null message adds the text "null".
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            log.error(s.toString() + e.getLocalizedMessage());
        }
    }

    @Deprecated
    public static void debug(Throwable e) {
        if (e != null) {
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            log.debug(s.toString() + e.getLocalizedMessage());
        }
    }

    /**
     * True only for a non-null class whose logger's effective level is DEBUG or finer. For
     * example, with an effective level of INFO, DEBUG is not greater or equal to INFO, so this
     * returns false.
     */
    public static boolean isDebug(Class<?> clazz) {
        boolean retVal = false;
        if (clazz != null) {
            retVal = isGreaterOrEqual(clazz, Level.DEBUG);
        }
        return retVal;
    }

    /**
     * The supplier runs only after isDebug passes, so building the message is skipped when DEBUG
     * is off. A null class also skips it and logs nothing.
     */
    public static void debug(Class<?> clazz, Supplier<Object> message) {
        if (isDebug(clazz)) {
            debug(clazz, message.get());
        }
    }

    public static void debug(Class<?> clazz, Supplier<Object> message, Throwable err) {
        if (isDebug(clazz)) {
            debug(clazz, message.get(), err);
        }
    }

    /**
     * Unlike the supplier overloads there is no pre-check here; the class logger filters by its
     * own effective level.
     */
    public static void debug(Class<?> clazz, Object message) {
        getClazzLogger(clazz).debug(message);
    }

    public static void debug(Class<?> clazz, Object message, Throwable err) {
        getClazzLogger(clazz).debug(message, err);
    }

    public static void println(Class<?> clazz, Object message) {
        // Level.toLevel(Integer.MIN_VALUE) yields ALL, the same lowest level as the deprecated
        // println.
        getClazzLogger(clazz).log(Level.toLevel(Integer.MIN_VALUE), message);
    }

    public static void info(Class<?> clazz, Object message) {
        getClazzLogger(clazz).info(message);
    }

    public static void info(Class<?> clazz, Object message, Throwable err) {
        getClazzLogger(clazz).info(message, err);
    }

    public static void warn(Class<?> clazz, Object message) {
        getClazzLogger(clazz).warn(message);
    }

    public static void warn(Class<?> clazz, Object message, Throwable err) {
        getClazzLogger(clazz).warn(message, err);
    }

    public static void error(Class<?> clazz, Object message, Throwable err) {
        getClazzLogger(clazz).error(message, err);
    }

    public static void error(Class<?> clazz, Object message) {
        getClazzLogger(clazz).error(message);
    }

    public static void error(Class<?> clazz, Throwable err) {
        getClazzLogger(clazz).error(err);
    }

    public static void fatal(Class<?> clazz, Object message, Throwable err) {
        getClazzLogger(clazz).fatal(message, err);
    }

    public static void fatal(Class<?> clazz, Object message) {
        getClazzLogger(clazz).fatal(message);
    }

    public static void fatal(Class<?> clazz, Throwable err) {
        getClazzLogger(clazz).fatal(err);
    }

    /**
     * Same shape as isDebug, with TRACE as the bar: a class at DEBUG gives false, a class at TRACE
     * or ALL gives true.
     */
    public static boolean isTrace(Class<?> clazz) {
        boolean retVal = false;
        if (clazz != null) {
            retVal = isGreaterOrEqual(clazz, Level.TRACE);
        }
        return retVal;
    }

    public static void trace(Class<?> clazz, Object message, Throwable err) {
        getClazzLogger(clazz).trace(message, err);
    }

    public static void trace(Class<?> clazz, Object message) {
        getClazzLogger(clazz).trace(message);
    }

    public static void trace(Class<?> clazz, Throwable err) {
        getClazzLogger(clazz).trace(err);
    }

    /**
     * Renders the throwable into the message text at DEBUG on the class logger instead of passing
     * it as a throwable; a null throwable logs nothing.
     */
    public static void debug(Class<?> clazz, Throwable e) {
        if (e != null) {
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            getClazzLogger(clazz).debug(s.toString() + e.getLocalizedMessage());
        }
    }

    public static void exception(Class<?> clazz, Throwable e) {
        if (e != null) {
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            getClazzLogger(clazz).error(s.toString() + e.getLocalizedMessage());
        }
    }

    /**
     * The gate is isEnabledFor, so a registered key whose level is the very same Level as logLevel
     * passes even when the class logger is set higher. Otherwise the class's effective level
     * decides. A registered, non-empty key then routes to a logger named like "com.a.Foo [db]",
     * and the class itself must be non-null there. Example: key "db" at INFO, class at DEBUG, a
     * DEBUG call passes the gate, the child is set to INFO, and the message is written at INFO.
     */
    public static void log(Level logLevel, String customLoggerKey, Class<?> clazz, Object message) {
        // 1.) Is logLevel (e.g. TRACE) greater or equal to the base logger
        // settings. If TRUE, continue to custom logging
        if (isEnabledFor(clazz, logLevel, customLoggerKey)) {

            if (customLoggerKey != null && !customLoggerKey.isEmpty()
                    && getCustomLoggerMap().containsKey(customLoggerKey)) {

                // 1.a) PRIMARY: Create child logger and set to its value
                Logger bgCustomLogger = getClazzLogger(clazz.getName() + " [" + customLoggerKey + "]");

                // 1.a.1) SECONDARY: Set custom logger value to child logger
                Level customLoggerLevel = getCustomLoggerMap().get(customLoggerKey);

                // 1.a.2 1.) What is highest logging threshold of base/custom
                // logger
                if (customLoggerLevel.isGreaterOrEqual(logLevel)) {
                    // 1.a.3 2.) Is current hierarchy the same as custom logger,
                    // yes then let it continue
                    if (bgCustomLogger.getEffectiveLevel() != customLoggerLevel) {
                        // The child gets an explicit level only when the key's level is at or
                        // above the requested one and the child's effective level is not already
                        // that level. In that case the branch is skipped on repeat calls.
                        bgCustomLogger.setLevel(customLoggerLevel); // set to
                                                                    // custom
                                                                    // logger
                                                                    // level
                    }
                }
                // Logged at the key's level, not logLevel. For example, a WARN call under a key
                // registered at INFO skips the setLevel above and is written at INFO, subject to
                // the child's current effective level.
                bgCustomLogger.log(customLoggerLevel, message);

            } else { // 1.b) ELSE Forward back to parent logging
                // Keys that are null, empty or not registered fall through to the class logger at
                // the requested level.
                getClazzLogger(clazz).log(logLevel, message);
            }
        }
    }

    /**
     * Same routing as the four-argument log, with the throwable passed on to whichever logger is
     * chosen.
     */
    public static void log(Level logLevel, String customLoggerKey, Class<?> clazz, Object message, Throwable err) {
        // 1.) Is logLevel (e.g. TRACE) greater or equal to the base logger
        // settings. If TRUE, continue to custom logging
        if (isEnabledFor(clazz, logLevel, customLoggerKey)) {

            if (customLoggerKey != null && !customLoggerKey.isEmpty()
                    && getCustomLoggerMap().containsKey(customLoggerKey)) {

                // 1.a) PRIMARY: Create child logger and set to its value
                Logger bgCustomLogger = getClazzLogger(clazz.getName() + " [" + customLoggerKey + "]");

                // 1.a.1) SECONDARY: Set custom logger value to child logger
                Level customLoggerLevel = getCustomLoggerMap().get(customLoggerKey);

                // 1.a.2 1.) What is highest logging threshold of base/custom
                // logger
                if (customLoggerLevel.isGreaterOrEqual(logLevel)) {
                    // 1.a.3 2.) Is current hierarchy the same as custom logger,
                    // yes then let it continue
                    if (bgCustomLogger.getEffectiveLevel() != customLoggerLevel) {
                        bgCustomLogger.setLevel(customLoggerLevel); // set to
                                                                    // custom
                                                                    // logger
                                                                    // level
                    }
                }
                bgCustomLogger.log(customLoggerLevel, message, err);

            } else { // 1.b) ELSE Forward back to parent logging
                getClazzLogger(clazz).log(logLevel, message, err);
            }
        }
    }

    /**
     * Routes through log at BGTraceLevel.BG_TRACE. With a key registered at exactly that Level
     * instance, the class logger's own level does not stop the message.
     */
    public static void bgTrace(String loggerKey, Class<?> clazz, Object message) {
        log(BGTraceLevel.BG_TRACE, loggerKey, clazz, message);
    }

    public static void bgTrace(String loggerKey, Class<?> clazz, Object message, Throwable err) {
        log(BGTraceLevel.BG_TRACE, loggerKey, clazz, message, err);
    }

    /**
     * The supplier is gated on this class's own logger having DEBUG enabled, not on clazz or the
     * key. log then applies its own check to the produced message.
     */
    public static void debug(String loggerKey, Class<?> clazz, Supplier<?> message, Throwable err) {
        if (log.isDebugEnabled()) {
            debug(loggerKey, clazz, message.get(), err);
        }
    }

    public static void debug(String loggerKey, Class<?> clazz, Supplier<?> message) {
        if (log.isDebugEnabled()) {
            debug(loggerKey, clazz, message.get());
        }
    }

    public static void debug(String loggerKey, Class<?> clazz, Object message) {
        log(Level.DEBUG, loggerKey, clazz, message);
    }

    public static void debug(String loggerKey, Class<?> clazz, Object message, Throwable err) {
        log(Level.DEBUG, loggerKey, clazz, message, err);
    }

    /**
     * Level.ALL here means that, without a registered key, the message passes only when the
     * class's effective level is ALL.
     */
    public static void println(String loggerKey, Class<?> clazz, Object message) {
        log(Level.ALL, loggerKey, clazz, message);
    }

    public static void info(String loggerKey, Class<?> clazz, Object message) {
        log(Level.INFO, loggerKey, clazz, message);
    }

    public static void info(String loggerKey, Class<?> clazz, Object message, Throwable err) {
        log(Level.INFO, loggerKey, clazz, message, err);
    }

    public static void warn(String loggerKey, Class<?> clazz, Object message) {
        log(Level.WARN, loggerKey, clazz, message);
    }

    public static void warn(String loggerKey, Class<?> clazz, Object message, Throwable err) {
        log(Level.WARN, loggerKey, clazz, message, err);
    }

    public static void error(String loggerKey, Class<?> clazz, Object message, Throwable err) {
        log(Level.ERROR, loggerKey, clazz, message, err);
    }

    public static void error(String loggerKey, Class<?> clazz, Object message) {
        log(Level.ERROR, loggerKey, clazz, message);
    }

    /**
     * An empty string stands in for the message so that only the throwable carries content.
     */
    public static void error(String loggerKey, Class<?> clazz, Throwable err) {
        log(Level.ERROR, loggerKey, clazz, "", err);
    }

    public static void fatal(String loggerKey, Class<?> clazz, Object message, Throwable err) {
        log(Level.FATAL, loggerKey, clazz, message, err);
    }

    public static void fatal(String loggerKey, Class<?> clazz, Object message) {
        log(Level.FATAL, loggerKey, clazz, message);
    }

    public static void fatal(String loggerKey, Class<?> clazz, Throwable err) {
        log(Level.FATAL, loggerKey, clazz, "", err);
    }

    public static void trace(String loggerKey, Class<?> clazz, Object message, Throwable err) {
        log(Level.TRACE, loggerKey, clazz, message, err);
    }

    public static void trace(String loggerKey, Class<?> clazz, Object message) {
        log(Level.TRACE, loggerKey, clazz, message);
    }

    public static void trace(String loggerKey, Class<?> clazz, Throwable err) {
        log(Level.TRACE, loggerKey, clazz, "", err);
    }

    /**
     * Unlike debug(String, Class, Object, Throwable), the stack trace is flattened into the
     * message text, so it reaches appenders as plain text and not as a throwable.
     */
    public static void debug(String loggerKey, Class<?> clazz, Throwable e) {
        if (e != null) {
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            log(Level.DEBUG, loggerKey, clazz, s.toString() + e.getLocalizedMessage());
        }
    }

    public static void exception(String loggerKey, Class<?> clazz, Throwable e) {
        if (e != null) {
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            log(Level.ERROR, loggerKey, clazz, s.toString() + e.getLocalizedMessage());
        }
    }

    /**
     * The catch handles only a failed load wrapped in ExecutionException and falls back to the
     * shared logger. Guava's LoadingCache rejects a null key with NullPointerException, which
     * passes through, so callers supply a non-null class.
     */
    private static Logger getClazzLogger(Class<?> clazz) {

        try {
            return loggerCache.get(clazz);
        } catch (ExecutionException e) {
            log.warn("Could not get logger for " + clazz.toString());
        }
        return log;
    }

    /**
     * Bypasses the cache; log4j returns the one logger registered under this name, creating it on
     * first use, so repeated calls share its level. A null name gives the fallback logger.
     */
    private static Logger getClazzLogger(String clazzName) {

        Logger clazzLogger = log;
        if (clazzName != null) {
            clazzLogger = Logger.getLogger(clazzName);
        }

        return clazzLogger;
    }

    /**
     * Returns the live map, so puts and removes by callers change routing in log and isEnabledFor
     * immediately.
     */
    public static Map<String, Level> getCustomLoggerMap() {
        return customLoggerMap;
    }

    /**
     * Copies the current entries into a new list, so later additions or removals in the map do not
     * change the list's size.
     */
    public static List<Map.Entry<String, Level>> getCustomLoggerList() {

        List<Map.Entry<String, Level>> customLoggerList = new ArrayList<Map.Entry<String, Level>>(getCustomLoggerMap().entrySet());
        return customLoggerList;
    }

    /**
     * Strips the package: "com.a.Foo" becomes "Foo", and a nested "com.a.Outer$Inner" becomes
     * "Outer$Inner". A name without dots is returned unchanged.
     */
    private static String getClassName(Class<?> clazz) {
        String className = clazz.getName();
        try {
            if (className.indexOf(".") > -1) {
                className = className.substring(className.lastIndexOf(".") + 1);
            }
        } catch (Exception e) {
            className = clazz.getName();
        }
        return className;
    }

    /**
     * Only appenders attached directly to the root logger are examined, and of those only
     * FileAppenders whose file exists. Any exception in the scan, such as an appender with no file
     * set, ends it, and the files gathered so far are returned.
     */
    public static List<FileProperties> getLogFilesList() {

        List<FileProperties> retVal = new ArrayList<FileProperties>();
        try {
            File file = null;
            File[] fileList = null;
            FileProperties fileProps = null;
            Logger root = LogManager.getRootLogger();
            @SuppressWarnings("rawtypes")
            Enumeration e;
            Object appender = null;
            try {
                e = root.getAllAppenders();
                if (e != null) {
                    while (e.hasMoreElements()) {
                        appender = e.nextElement();
                        // The null check after instanceof can never be false, because instanceof
                        // already fails for null.
                        if (appender instanceof FileAppender) {
                            if ((appender != null)) {
                                file = new File(((FileAppender) appender).getFile());
                                if ((file != null) && file.exists()) {
                                    String dir = file.getAbsolutePath();
                                    if (dir != null) {
                                        // The absolute path of the appender's file is made
                                        // consistent and listed with the "*" filter by FileUtil; a
                                        // null result adds nothing.
                                        fileList = FileUtil.getFileListingFiltered(FileUtil.makePathConsistant(dir), "*");

                                        if (fileList != null) {
                                            for (int idx = 0; idx < fileList.length; idx++) {
                                                file = fileList[idx];
                                                if (file != null) {
                                                    if (file.isFile()) {
                                                        fileProps = new FileProperties(file.getName(), file.getParent(),
                                                                new Date(file.lastModified()), file.length());
                                                        // Entries already gathered through an earlier
                                                        // appender are skipped, as judged by FileProperties
                                                        // equality.
                                                        if ((fileProps != null) && !retVal.contains(fileProps)) {
                                                            retVal.add(fileProps);
                                                        }
                                                    } // NOT a file, could be a
                                                      // directory, skip it...
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                // Do nothing (just exit the method)
                e2.printStackTrace();
            }
            file = null;
            fileList = null;
        } catch (Exception e) {
            // Do nothing (just exit the method)
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * True when lvl is at or above the class logger's effective level. Example: a class at WARN
     * gives true for ERROR and false for INFO. A null lvl gives false.
     */
    public static boolean isGreaterOrEqual(Class<?> clazz, Level lvl) {
        boolean retVal = false;
        Level clazzLoggerlevel = getClazzLogger(clazz).getEffectiveLevel();
        if ((clazzLoggerlevel != null) && (lvl != null)) {
            if (lvl.isGreaterOrEqual(clazzLoggerlevel)) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * The key check compares by identity. Level.toLevel returns the shared constants for standard
     * names, so a key added as "trace" matches Level.TRACE. Example: key "db" at TRACE, class at
     * INFO, a TRACE call is enabled through the key although the class alone would refuse it.
     */
    public static boolean isEnabledFor(Class<?> clazz, Level lvl, String loggerKey) {
        boolean retVal = false;
        // the custom logger map does not accept null keys
        if (loggerKey != null && getCustomLoggerMap().containsKey(loggerKey) && (getCustomLoggerMap().get(loggerKey) == lvl)) {
            retVal = true;
        } else {
            retVal = isGreaterOrEqual(clazz, lvl);
        }
        return retVal;
    }

    /**
     * Returns the effective level's name, e.g. "INFO" for a class that inherits INFO from root.
     */
    public static String getLevel(Class<?> clazz) {

        return getClazzLogger(clazz).getEffectiveLevel().toString();

    }

    /**
     * Collects only appenders attached directly to the root logger that extend AppenderSkeleton;
     * on an exception the list holds those found so far.
     */
    @SuppressWarnings("unchecked")
    public static List<AppenderSkeleton> getAllAppenders() {

        List<AppenderSkeleton> appenderList = new ArrayList<AppenderSkeleton>();

        try {

            Logger root = LogManager.getRootLogger();
            Enumeration<Appender> e;
            Object appender = null;
            try {
                e = root.getAllAppenders();
                if (e != null) {
                    while (e.hasMoreElements()) {
                        appender = e.nextElement();
                        if (appender instanceof AppenderSkeleton) {
                            if (appender != null) {
                                appenderList.add((AppenderSkeleton) appender);
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                // Do nothing (just exit the method)
                e2.printStackTrace();
            }
        } catch (Exception e) {
            // Do nothing (just exit the method)
            e.printStackTrace();
        }

        return appenderList;
    }

    @SuppressWarnings("unchecked")
    public static void setAllAppendersThreshold(Level threshold) {
        try {

            Logger root = LogManager.getRootLogger();
            // Runs before the appender loop, so the root level changes even if the loop later
            // fails.
            LogManager.getRootLogger().setLevel(threshold);
            Enumeration<Appender> e;
            Object appender = null;
            try {
                e = root.getAllAppenders();
                if (e != null) {
                    while (e.hasMoreElements()) {
                        appender = e.nextElement();
                        if (appender instanceof AppenderSkeleton) {
                            if (appender != null) {
                                ((AppenderSkeleton) appender).setThreshold(threshold);
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                // Do nothing (just exit the method)
                e2.printStackTrace();
            }
        } catch (Exception e) {
            // Do nothing (just exit the method)
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static void setAppenderThreshold(String targetAppender, Level threshold) {

        try {

            Logger root = LogManager.getRootLogger();
            LogManager.getRootLogger().setLevel(threshold);
            Enumeration<Appender> e;
            Object appender = null;
            try {
                e = root.getAllAppenders();
                if (e != null) {
                    while (e.hasMoreElements()) {
                        appender = e.nextElement();
                        if (appender instanceof AppenderSkeleton) {
                            if ((appender != null) && ((targetAppender != null) && targetAppender.equals(((AppenderSkeleton) appender).getName()))) {
                                ((AppenderSkeleton) appender).setThreshold(threshold);
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                // Do nothing (just exit the method)
                e2.printStackTrace();
            }
        } catch (Exception e) {
            // Do nothing (just exit the method)
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getLoggersMap() {

        Map<String, Object> loggerInfoMap = new HashMap<String, Object>(2);

        try {

            Map<String, Logger> loggersMap = new HashMap<String, Logger>(1);
            Enumeration<Logger> loggers = LogManager.getCurrentLoggers();
            Logger rootLogger = LogManager.getRootLogger();
            Logger logger = null;
            // The root logger is put in separately; the current-loggers enumeration does not yield
            // it.
            if (!loggersMap.containsKey(rootLogger.getName())) {
                loggersMap.put(rootLogger.getName(), rootLogger);
            }
            String[] keys = null;
            while (loggers.hasMoreElements()) {
                logger = loggers.nextElement();
                loggersMap.put(logger.getName(), logger);
            }
            Set<String> loggerKeys = loggersMap.keySet();
            keys = new String[loggerKeys.size()];
            // The keys array is taken before package loggers are added, so it lists only root and
            // existing loggers, while the map also gains the package prefixes. Looping over this
            // array rather than the key set lets the loop add to loggersMap safely.
            keys = loggerKeys.toArray(keys);

            String[] pakElements = null;

            String pakName;
            for (int i = 0; i < keys.length; i++) {
                // For "com.norsalor.socap.robot.test.TestClass" this adds "com.norsalor",
                // "com.norsalor.socap", "com.norsalor.socap.robot" and "com.norsalor.socap.robot.test".
                // Neither "com" alone nor the full name is added. Names with fewer than three
                // parts add nothing.
                pakElements = keys[i].split("\\."); // e.g.
                                                    // com.norsalor.socap.robot.test.TestClass
                if (pakElements.length > 0) {
                    pakName = pakElements[0];
                    if (pakElements.length > 2) {
                        for (int j = 1; j < (pakElements.length - 1); j++) {
                            pakName = pakName + "." + pakElements[j]; // e.g.
                                                                      // com.norsalor.socap.robot.test
                            if (!loggersMap.containsKey(pakName)) {
                                // Logger.getLogger registers the package logger in the repository,
                                // so later enumerations of current loggers include it.
                                logger = Logger.getLogger(pakName);
                                loggersMap.put(pakName, logger);
                            }
                        }
                    }
                }
            }

            loggerInfoMap.put("LOGGERSMAP", loggersMap);
            loggerInfoMap.put("LOGGERKEYS", keys);
        } catch (Exception e) {
            // Do nothing (just exit the method)
            e.printStackTrace();
        }
        return loggerInfoMap;
    }

    /**
     * "changeLogLevel" applies only when targetLogger equals this logger's name, while
     * "setAllLoggingTo" and "turnAllLoggingOFF" apply to any logger. Other operations leave the
     * logger unchanged. Level.toLevel maps an unknown or null name to DEBUG. A null targetLogger
     * with "changeLogLevel" throws NullPointerException, which is caught and printed. The same
     * logger is returned.
     */
    public static Logger setLoggerLevel(Logger logger, String targetLogger, String targetLogLevel, String targetOperation) {

        try {
            if (("changeLogLevel".equals(targetOperation)) && (targetLogger.equals(logger.getName()))) {
                logger.setLevel(Level.toLevel(targetLogLevel));
            } else if ("setAllLoggingTo".equals(targetOperation)) {
                logger.setLevel(Level.toLevel(targetLogLevel));
            } else if ("turnAllLoggingOFF".equals(targetOperation)) {
                logger.setLevel(Level.OFF);
            }
        } catch (Exception e) {
            // Do nothing (just exit the method)
            e.printStackTrace();
        }
        return logger;
    }

    @SuppressWarnings("unchecked")
    public static void setAllLoggersLevel(Level level) {
        try {

            LogManager.getRootLogger().setLevel(level);
            Enumeration<Logger> loggers;
            Object logger = null;
            try {
                loggers = LogManager.getCurrentLoggers();
                if (loggers != null) {
                    while (loggers.hasMoreElements()) {
                        logger = loggers.nextElement();
                        if (logger instanceof Logger) {
                            if (logger != null) {
                                ((Logger) logger).setLevel(level);
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                // Do nothing (just exit the method)
                e2.printStackTrace();
            }
        } catch (Exception e) {
            // Do nothing (just exit the method)
            e.printStackTrace();
        }
    }

    /**
     * First registration wins: a key already present keeps its level, so changing it takes a
     * removeCustomLogger call first. Level.toLevel ignores case and maps unknown names to DEBUG,
     * e.g. "trace" becomes TRACE. A null key fails in containsKey and is caught and printed.
     */
    public static void addCustomLogger(String loggerKey, String level) {
        try {
            if (!getCustomLoggerMap().containsKey(loggerKey)) {
                getCustomLoggerMap().put(loggerKey, Level.toLevel(level));
            }
        } catch (Exception e) {
            // Do nothing (just exit the method)
            e.printStackTrace();
        }
    }

    /**
     * Removing an absent key does nothing; a null key throws inside the try and is caught and
     * printed.
     */
    public static void removeCustomLogger(String loggerKey) {
        try {
            if (getCustomLoggerMap().containsKey(loggerKey)) {
                getCustomLoggerMap().remove(loggerKey);
            }
        } catch (Exception e) {
            // Do nothing (just exit the method)
            e.printStackTrace();
        }
    }

    /**
     * If clearing throws, the map is replaced with a new empty one, so every registered key ends
     * up removed either way.
     */
    public static void clearCustomLogList() {
        try {
            getCustomLoggerMap().clear();
        } catch (Throwable th) {
            customLoggerMap = new ConcurrentHashMap<String, Level>(); // throw
                                                                      // away
                                                                      // list
        }
    }

    /**
     * A null key throws NullPointerException from the concurrent map, and it is not caught here.
     */
    public static boolean isCustomLogger(String loggerKey) {

        return getCustomLoggerMap().containsKey(loggerKey);
    }

    /**
     * finds the maximum number of files for the appender, by looking into the
     * log4j config
     */
    public static int getMaxLogFilesForAppender(String appenderName) {
        // The default of 10 is returned when no root appender matches, when the match is not a
        // RollingFileAppender, or when any exception occurs, for example a null appenderName.
        int maxBackupFiles = 10;
        try {
            List<AppenderSkeleton> log4jAppendersList = getAllAppenders();
            if (log4jAppendersList != null && !log4jAppendersList.isEmpty()) {
                for (AppenderSkeleton appender : log4jAppendersList) {
                    // Names match ignoring case. If several appenders match, the last
                    // RollingFileAppender among them supplies the value.
                    if (appenderName.equalsIgnoreCase(appender.getName())) {
                        if (appender instanceof RollingFileAppender) {
                            maxBackupFiles = ((RollingFileAppender) appender).getMaxBackupIndex();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return maxBackupFiles;
    }

}
