package nl.solleria.jimbo;

import java.io.File;
import java.io.IOException;

import server.StandInServer;

/**
 * The stand-in server that the app's configuration points at, started once for all tests.
 */
public final class StandIn {

    private static StandInServer server;

    /**
     * Synchronized so that two first calls cannot both start a server on 8089.
     */
    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(8089, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Stops the server, so that the app finds it unreachable; the next server() starts it again. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            // Cleared so the next server() starts a new one.
            server = null;
        }
    }
}
