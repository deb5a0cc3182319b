// Stand-in for the host server's query data set: fetches the rows of a ResultSet; toString gives
// the column names, then one line a row.
package weblogic.db.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class QueryDataSet implements DataSet {
    private final ResultSet rs;
    private final StringBuilder text = new StringBuilder();

    public QueryDataSet(ResultSet rs) {
        this.rs = rs;
    }

    public void fetchRecords() throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            text.append(i > 1 ? "\t" : "").append(meta.getColumnName(i));
        }
        text.append('\n');
        while (rs.next()) {
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                text.append(i > 1 ? "\t" : "").append(rs.getString(i));
            }
            text.append('\n');
        }
    }

    public void close() {
        try {
            rs.close();
        } catch (SQLException ignored) {
        }
    }

    public String toString() {
        return text.toString();
    }
}
