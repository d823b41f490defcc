/*
 * Declares a callback that takes a parameter together with a BaseInputHandler for type T.
 */
package nl.solleria.jimbo.client;

public interface RequestResponseHandler<ParamType, T> {
    void handle(ParamType resultUri, BaseInputHandler<T> baseInputHandler);
}
