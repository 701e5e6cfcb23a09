import java.sql.SQLException;
import java.util.List;

public class FactExtractor {
	
	DerbyConnector connector;
	
	public FactExtractor(DerbyConnector connector) {
		this.connector = connector;
	}
	
	//return all facts in the DataBase as datalog, or null if there are no tables.
	public String extract() throws SQLException {
		StringBuffer out = new StringBuffer();
		List<String> relations = connector.getTable();
		if(relations.size() == 0)
			return null;
		for(String r: relations){
			// Tuples arrive already quoted and comma-joined, so row "'1','bob'" of table T becomes
			// the fact T('1','bob').
			List<String> tuples = connector.querying("select * from "+r);
			System.out.println(tuples.toString());
			for(String t : tuples)
				out.append(r+"("+t+").\n");
		}
		
		return out.toString();
	}

}
