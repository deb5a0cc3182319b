// Stand-in for the host server's data set: rows fetched from a source, shown as text.
package weblogic.db.jdbc;

public interface DataSet {
    void fetchRecords() throws Exception;

    void close();
}
