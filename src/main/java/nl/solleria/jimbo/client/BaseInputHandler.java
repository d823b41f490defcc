/*
 * Turns a response body stream into a value of type T.
 */
package nl.solleria.jimbo.client;

import java.io.IOException;
import java.io.InputStream;

public interface BaseInputHandler<T> {
    T process(InputStream is) throws IOException;
}
