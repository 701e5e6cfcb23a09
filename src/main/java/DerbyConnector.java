import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one embedded Derby connection and one shared Statement used for every query. Connect must
 * be called before querying, getTable or disconnect.
 */
public class DerbyConnector {


    Connection db;

    Statement readStatement;
    PreparedStatement insertStatement;

    public DerbyConnector(){

        try {
            // Loading this class registers the embedded driver for "jdbc:derby:" URLs. A failure
            // here is only printed, and Connect then throws an SQLException.
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            System.out.println("Driver loaded. ");
        }
        catch (Exception e) {
            System.err.print("ClassNotFoundException: ");
            System.err.println(e.getMessage());
            System.out.println("\n    >>> Please check your CLASSPATH variable   <<<\n");
        }

    }

    public void Connect(String database) throws SQLException{
        // create=true opens the database, creating it first if it does not exist.
        db = DriverManager.getConnection("jdbc:derby:"+ database + ";create=true");
        System.out.println("Connected to database " + database);
        readStatement = db.createStatement();
    }

    public void disconnect() throws SQLException{
        readStatement.close();
        db.close();
    }

    public void create(String s) {
        try {
            readStatement.execute(s);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only text containing "select" that the database answers with rows returns them; everything
     * else returns null. Each row becomes one string of quoted values, e.g. (1, bob) gives
     * "'1','bob'". An SQL NULL appears as 'null'.
     */
    public List<String> querying(String query) throws SQLException{
        List<String> out = null;

        System.out.println("Now executing query: \"" + query + "\"\n");

        // The match is case-sensitive and checked first. Text such as an INSERT with a subselect
        // also contains "select" but gives no rows, so results is then null.
        if (query.contains("select")) {
            ResultSet results = readStatement.execute(query) ? readStatement.getResultSet() : null;
            if(results != null)	{
                out = new ArrayList<String>();
                ResultSetMetaData metaData = results.getMetaData();
                while (results.next()){
                	out.add("'"+results.getString(1)+"'");

                    // get the value of each column for this row
                    for(int i = 2; i <= metaData.getColumnCount(); i++){
                    	out.set(out.size()-1,out.get(out.size()-1)+",'"+results.getString(i)+"'");
                    }
                }
                results.close();
            }
        }
        else if (query.contains("create")) {
            readStatement.execute(query);
        }
        else if (query.contains("update")) {
            readStatement.executeUpdate(query);
        }
        else {
            readStatement.execute(query);
        }
        return out;
    }

    
    // Return a list of all the tables in the database
    public List<String> getTable(){
    	List<String> out = new ArrayList<String>();
    	try {
    	    // Null catalog, schema and name patterns list base tables of every schema. Column 3 is
    	    // TABLE_NAME.
    	    ResultSet result = db.getMetaData().getTables(null, null, null, new String[] {"TABLE"});
    	    while(result.next()) {
    	        out.add(result.getString(3));
    	    }
    	    result.close();
    	}
    	catch (SQLException e) {
    	    e.printStackTrace();
    	}
    	return out;
    }
    
    //delete all tables
    public void eraseDB() throws SQLException{
    	// The first DROP that fails throws and leaves the remaining tables in place.
    	List<String> tables = getTable();
    	for(String s : tables)
    		querying("DROP TABLE "+s);
    }

}
