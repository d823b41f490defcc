// Stand-in for the jsqlite (SpatiaLite Android binding) interface of the same name: receives the rows of Database.exec.
package jsqlite;

public interface Callback {

    void columns(String[] coldata);

    void types(String[] types);

    // Returning true stops the rows.
    boolean newrow(String[] rowdata);
}
