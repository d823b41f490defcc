package nl.solleria.jimbo;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

import server.StandInServer;

/**
 * The stand-in server that the app's configuration points at, started once for all tests. Other
 * builds on the machine may hold its port for a while: then it waits (up to ten minutes).
 */
public final class StandIn {

    private static StandInServer server;

    public static synchronized StandInServer server() {
        for (long deadline = System.currentTimeMillis() + 600_000; server == null; ) {
            try {
                server = StandInServer.start(8089, new File("stubs/server/data"));
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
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
        return server;
    }

    /** Stops the server (the app then can't reach it); the next server() starts it again. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
