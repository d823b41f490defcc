package nl.solleria.jimbo;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

import server.StandInServer;

/**
 * The stand-in server that the app's configuration points at, started once for all tests.
 */
public final class StandIn {

    private static StandInServer server;

    public static synchronized StandInServer server() {
        if (server == null) {
            // Another build on this machine may hold the port for a while: wait for it, up to 10 minutes.
            long end = System.currentTimeMillis() + 600_000;
            while (server == null) {
                try {
                    server = StandInServer.start(8089, new File("stubs/server/data"));
                } catch (BindException e) {
                    if (System.currentTimeMillis() > end) {
                        throw new IllegalStateException(e);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        throw new IllegalStateException(ie);
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return server;
    }

    /** Stops the server, so that the app finds it unreachable; the next server() starts it again. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
