// Stand-in for the jsqlite (SpatiaLite Android binding) class of the same name: a prepared statement, run
// through sqlite-jdbc. Columns count from 0.
package jsqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * No bind calls here, unlike jsqlite's Stmt.
 */
public class Stmt {

    protected PreparedStatement statement;
    protected ResultSet resultSet;

    Stmt(PreparedStatement statement) {
        this.statement = statement;
    }

    // Runs the statement on the first call; true while there is a row.
    public boolean step() throws Exception {
        try {
            if (resultSet == null) {
                if (!statement.execute()) {
                    return false;
                }
                resultSet = statement.getResultSet();
            }
            return resultSet.next();
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public String column_string(int column) throws Exception {
        try {
            return resultSet.getString(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public int column_int(int column) throws Exception {
        try {
            return resultSet.getInt(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public double column_double(int column) throws Exception {
        try {
            return resultSet.getDouble(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public void close() throws Exception {
        try {
            statement.close();
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }
}
