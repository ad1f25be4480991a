/*
 * Lazily builds one shared AppConfig from an ArgParser, using double-checked locking on a volatile
 * field. The parser overload must run first. The no-argument overload only returns the existing
 * holder and throws if none was built.
 */
package com.pririvo;

public class AppConfigHolder {

    private static volatile AppConfigHolder instance;

    public final AppConfig appConfig;

    private AppConfigHolder(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Only the first call parses; later calls ignore their parser and return that same holder.
     */
    public static AppConfigHolder getInstance(ArgParser argParser) {
        if (instance == null) {
            synchronized (AppConfigHolder.class) {
                if (instance == null) {
                    instance = new AppConfigHolder(argParser.parse());
                }
            }
        }
        return instance;
    }

    public static AppConfigHolder getInstance() {
        if (instance == null) {
            throw new RuntimeException("instance is null");
        }
        return instance;
    }

}
