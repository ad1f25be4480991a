/*
 * Holds the fixed usage text for command-line help.
 */
package com.pririvo;

public class Constants {
    /**
     * Hand-written rather than built from ArgParser.Arg, so option keys and defaults listed here
     * must be kept in step with it by hand.
     */
    public static final String HELP_MESSAGE = """
            Usage: java -jar flowixsql.jar [OPTION]...
                -help   Show this message
                -path   Specify mocks path (default: mocks)
                -lp     Specify local flowix.sql port number (default: 10001)
                -mp     Specify management port number (default: 7777)
                -mf     Specify management configuration file (default: manage.yaml)
                -tp     Specify target connection port number (default: 5432)
                -th     Specify connection host (default: localhost)
                -ll     Specify log level: SEVERE, INFO (default), FINEST, OFF
            """;
}
