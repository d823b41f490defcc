// Stand-in for the jsqlite (SpatiaLite Android binding) class of the same name: the error its calls throw.
package jsqlite;

public class Exception extends java.lang.Exception {

    public Exception(String message) {
        super(message);
    }
}
