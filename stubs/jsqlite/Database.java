// Stand-in for the jsqlite (SpatiaLite Android binding) class of the same name: opens the file with sqlite-jdbc
// and loads Debian's mod_spatialite into it.
package jsqlite;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteConnection;

public class Database {

    protected Connection connection;

    // Mode holds SQLite open flags (Constants); without the create flag a missing file fails.
    public void open(String filename, int mode) throws Exception {
        try {
            Properties properties = new Properties();
            properties.setProperty("open_mode", String.valueOf(mode));
            SQLiteConfig config = new SQLiteConfig(properties);
            config.enableLoadExtension(true);
            connection = config.createConnection("jdbc:sqlite:" + filename);
            try (Statement statement = connection.createStatement()) {
                statement.execute("select load_extension('mod_spatialite')");
            }
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public void close() throws Exception {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public Stmt prepare(String sql) throws Exception {
        try {
            return new Stmt(connection.prepareStatement(sql));
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Formats sql like sqlite3_mprintf with args (%q, %Q, %s, %%) and runs it. Without a callback every
     * statement in sql runs; with one only the first, and the callback gets the column names and types,
     * then each row as strings until newrow returns true.
     */
    public void exec(String sql, Callback callback, String[] args) throws Exception {
        String query = format(sql, args);
        try (Statement statement = connection.createStatement()) {
            if (callback == null) {
                ((SQLiteConnection) connection).getDatabase()._exec(query);
                return;
            }
            // Only the first statement runs here; the binding runs every statement and reports the
            // rows of each.
            if (!statement.execute(query)) {
                return;
            }
            ResultSet resultSet = statement.getResultSet();
            ResultSetMetaData meta = resultSet.getMetaData();
            String[] columns = new String[meta.getColumnCount()];
            String[] types = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = meta.getColumnName(i + 1);
                types[i] = meta.getColumnTypeName(i + 1);
            }
            callback.columns(columns);
            callback.types(types);
            while (resultSet.next()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = resultSet.getString(i + 1);
                }
                if (callback.newrow(row)) {
                    return;
                }
            }
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    protected static String format(String sql, String[] args) {
        StringBuilder result = new StringBuilder();
        int next = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            char kind = i + 1 < sql.length() ? sql.charAt(i + 1) : 0;
            // Any other conversion, %d included, is copied as written; sqlite3_mprintf would
            // format it.
            if (c != '%' || (kind != 'q' && kind != 'Q' && kind != 's' && kind != '%')) {
                result.append(c);
                continue;
            }
            i++;
            if (kind == '%') {
                result.append('%');
                continue;
            }
            String arg = args != null && next < args.length ? args[next] : null;
            next++;
            if (kind == 's') {
                result.append(arg == null ? "" : arg);
            } else if (kind == 'q') {
                result.append(arg == null ? "(NULL)" : arg.replace("'", "''"));
            } else {
                result.append(arg == null ? "NULL" : "'" + arg.replace("'", "''") + "'");
            }
        }
        return result.toString();
    }
}
