/*
 * Generic contract that turns a file path into a parsed value of type T.
 */
package com.pririvo.fs;

import java.io.IOException;
import java.nio.file.Path;

public interface Parser<T> {
    T parse(final Path path) throws IOException;
}
