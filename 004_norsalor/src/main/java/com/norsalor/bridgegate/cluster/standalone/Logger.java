/*
 * Adapts Hazelcast's ILogger interface to the project's Log facade, with each instance tied to one
 * class. Instances are cached per class, so getLogger returns the same object for repeated calls.
 * The named methods map straight across: finest to trace, fine to debug, warning to warn and
 * severe to error. The generic log calls and getLevel convert between java.util.logging and log4j
 * levels through a two-way table.
 */
package com.norsalor.bridgegate.cluster.standalone;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Maps;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.LogEvent;
import com.norsalor.util.log.Log;

import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Level;

class Logger implements ILogger {

    private final Class<?> clazz;

    /**
     * One Logger per class, created on first request and never evicted.
     */
    private static ConcurrentMap<Class<?>, Logger> loggers = Maps.newConcurrentMap();


    /**
     * A bidirectional map, so log() uses the inverse to turn JUL levels into log4j levels and
     * getLevel() uses the forward side.
     */
    private static final ImmutableBiMap<org.apache.log4j.Level, java.util.logging.Level> LEVELS = new ImmutableBiMap.Builder<org.apache.log4j.Level, java.util.logging.Level>()
            .put(org.apache.log4j.Level.ALL, java.util.logging.Level.ALL)
            .put(org.apache.log4j.Level.DEBUG, java.util.logging.Level.FINE)
            .put(org.apache.log4j.Level.ERROR, java.util.logging.Level.SEVERE)
            .put(org.apache.log4j.Level.INFO, java.util.logging.Level.INFO)
            .put(org.apache.log4j.Level.OFF, java.util.logging.Level.OFF)
            .put(org.apache.log4j.Level.TRACE, java.util.logging.Level.FINEST)
            .put(org.apache.log4j.Level.WARN, java.util.logging.Level.WARNING)
            .build();

    /**
     * computeIfAbsent guarantees that concurrent callers for the same class receive a single
     * shared instance.
     */
    public static Logger getLogger(Class<?> clazz){
        return loggers.computeIfAbsent(clazz, Logger::new);
    }


    private Logger(Class<?> clazz){
        this.clazz = clazz;
    }

    @Override
    public void finest(String message) {
        Log.trace(clazz, message);
    }

    @Override
    public void finest(Throwable thrown) {
        Log.trace(clazz, thrown);
    }

    @Override
    public void finest(String message, Throwable thrown) {
        Log.trace(clazz, message, thrown);
    }

    @Override
    public boolean isFinestEnabled() {
        return Log.isTrace(clazz);
    }

    @Override
    public void fine(String message) {
        Log.debug(clazz, message);
    }

    @Override
    public boolean isFineEnabled() {
        return Log.isDebug(clazz);
    }

    @Override
    public void info(String message) {
        Log.info(clazz, message);
    }

    @Override
    public void info(Throwable thrown){
        Log.info(clazz, thrown);
    }

    @Override
    public void info(String message, Throwable thrown) {
        Log.info(clazz, message, thrown);
    }

    @Override
    public void warning(String message) {
        Log.warn(clazz, message);
    }

    @Override
    public void warning(Throwable thrown) {
        Log.warn(clazz, "", thrown);
    }

    @Override
    public void warning(String message, Throwable thrown) {
        Log.warn(clazz, message, thrown);
    }

    @Override
    public void severe(String message) {
        Log.error(clazz, message);
    }

    @Override
    public void severe(Throwable thrown) {
        Log.error(clazz, thrown);
    }

    @Override
    public void severe(String message, Throwable thrown) {
        Log.error(clazz, message, thrown);
    }

    @Override
    public void log(java.util.logging.Level level, String message) {
        // Converts through the LEVELS map like the overload that takes a Throwable; a JUL level
        // missing from it, such as CONFIG or FINER, is logged at DEBUG.
        Log.log(LEVELS.inverse().getOrDefault(level, org.apache.log4j.Level.DEBUG), null, clazz, message);
    }

    @Override
    public void log(java.util.logging.Level level, String message, Throwable thrown) {
        // Unlike the overload without a Throwable, this does a plain get with no default level.
        Log.log(LEVELS.inverse().get(level), null, clazz, message, thrown);
    }

    @Override
    public void log(LogEvent logEvent) {
        // Chooses the overload by whether the record carries a throwable, so both paths go through
        // the LEVELS conversion.
        Throwable thrown = logEvent.getLogRecord().getThrown();

        if(thrown != null){
            log(logEvent.getLogRecord().getLevel(), logEvent.getLogRecord().getMessage(), thrown);
        } else {
            log(logEvent.getLogRecord().getLevel(), logEvent.getLogRecord().getMessage());
        }

    }

    @Override
    public boolean isSevereEnabled() {
        return Log.isGreaterOrEqual(clazz, org.apache.log4j.Level.ERROR);
    }

    @Override
    public java.util.logging.Level getLevel() {
        // Log4j levels outside LEVELS, such as FATAL, have no JUL counterpart and are reported as
        // SEVERE.
        return LEVELS.getOrDefault(org.apache.log4j.Level.toLevel(Log.getLevel(clazz)), java.util.logging.Level.SEVERE);
    }

    @Override
    public boolean isLoggable(java.util.logging.Level level) {
        // Compares JUL integer levels: for example, WARNING (900) is loggable when the current
        // level maps to INFO (800), but FINE (500) is not.
        return level.intValue() >= getLevel().intValue();
    }

    @Override
    public void fine(Throwable thrown) {
        Log.debug(clazz, thrown);
    }

    @Override
    public void fine(String message, Throwable thrown) {
        Log.debug(clazz, message, thrown);
    }

    @Override
    public boolean isInfoEnabled() {
        return Log.isGreaterOrEqual(clazz, org.apache.log4j.Level.INFO);
    }

    @Override
    public boolean isWarningEnabled() {
        return Log.isGreaterOrEqual(clazz, org.apache.log4j.Level.WARN);
    }
}
