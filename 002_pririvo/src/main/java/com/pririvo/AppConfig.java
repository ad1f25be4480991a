/*
 * Immutable record of the parsed settings: three ports, target host, mock and trace paths, filter
 * list, log level and the force-exit switch.
 */
package com.pririvo;

import java.util.List;
import java.util.logging.Level;

public record AppConfig(int LOCAL_PORT, int TARGET_PORT, int MANAGE_PORT,
                        String TARGET_HOST,
                        String MOCK_PATH,
                        String LOG_PATH,
                        List<String> FILTERS,
                        Level LOG_LEVEL,
                        boolean DISABLE_FORCE_EXIT) {

}
