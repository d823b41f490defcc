/*
 * Keeps one Service instance per name for the application and creates services the first time they
 * are requested. A known name returns the cached instance. Otherwise the registry builds the class
 * through a constructor, initializes the service with the application and stores it.
 */
package nl.solleria.jimbo.services;

import android.app.Application;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class ServicesRegistry {

    private Map<String, Service> serviceMap;

    private Application application;

    public ServicesRegistry(Application application) {
        this.serviceMap = new HashMap<String, Service>(10);
        this.application = application;
    }

    protected void registerService(Service service) {
        String serviceName = service.getName();
        // The service is stored under the name it reports itself, so the cache is hit only when
        // callers pass that same name.
        this.serviceMap.put(serviceName, service);
    }

    public Service getOrCreateService(String serviceName, Class clazz) {
        Service service;
        if(this.serviceMap.containsKey(serviceName)) {
            return this.serviceMap.get(serviceName);
        }
        else{
            // getConstructors lists public constructors only, and newInstance is called with no
            // arguments, so the constructor chosen here must take none.
            Constructor[] constructors = clazz.getConstructors();
            // there should be only one for each service
            Constructor constructor = constructors[0];
            try {
                service = (Service) constructor.newInstance();
                // The service is initialized before it is registered, so if initialize throws,
                // nothing is cached and the next request tries again.
                service.initialize(this.application);
                this.registerService(service);
                return service;
            } catch (InvocationTargetException e) {
                throw new RuntimeException();
            } catch (IllegalAccessException e) {
                throw new RuntimeException();
            } catch (InstantiationException e) {
                throw new RuntimeException();
            }
        }
    }

}
