/*
 * Entry point that starts a SocketProxy with the raw command-line arguments.
 */
package com.pririvo;

import java.io.IOException;

public class App {
    public static void main(String[] args) throws IOException {
        new SocketProxy().start(args);
    }
}
