/*
 * Contract for each registry-managed service: a name that serves as its registry key, plus
 * initialize and destroy hooks.
 */
package nl.solleria.jimbo.services;

import android.app.Application;

public interface Service {

    public enum SyncStatus {
        start,
        finish,
        error
    }

    abstract public String getName();

    public abstract void initialize(Application application);

    public abstract void destroy();
}
