/*
 * Writes a value of type T as bytes onto a stream.
 */
package nl.solleria.jimbo.client;

import java.io.IOException;
import java.io.OutputStream;

public interface BaseOutputHandler<T> {
    void process(OutputStream os, T data) throws IOException;
}
