/*
 * Starts at most one MediaHost in this JVM, on port 8765, with the class lock stopping two callers
 * from racing. A BindException leaves host null, so a later call tries the port again.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import java.io.IOException;
import java.net.BindException;

import mediahost.MediaHost;

/** Starts the local media host once, on the default port that the track arrays name. */
final class DefaultMediaHost {
    private static MediaHost host;

    static synchronized void start() throws IOException {
        if (host == null) {
            try {
                host = MediaHost.start(8765);
            } catch (BindException alreadyServed) {
                // another test JVM or sandbox serves the same folder there
            }
        }
    }
}
