// Stand-in for the jsqlite (SpatiaLite Android binding) class of the same name: the open flag the app passes.
package jsqlite;

public final class Constants {

    // Same value as SQLite's own SQLITE_OPEN_READWRITE flag.
    public static final int SQLITE_OPEN_READWRITE = 2;
}
