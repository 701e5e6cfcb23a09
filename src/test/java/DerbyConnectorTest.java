/*
 * Tests DerbyConnector on a database under a JUnit temporary folder, connected before and
 * disconnected after each test. They check the table list, the text form of query rows, and
 * erasing every table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DerbyConnectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DerbyConnector connector = new DerbyConnector();

	@Before
	public void connect() throws Exception {
		// TemporaryFolder gives each test a new root, so each test uses its own database path.
		connector.Connect(tmp.getRoot() + "/db");
	}

	@After
	public void disconnect() throws Exception {
		connector.disconnect();
	}

	@Test
	public void createMakesATableThatGetTableLists() {
		connector.create("CREATE TABLE person (id INT, name VARCHAR(20))");
		// Derby stores unquoted identifiers in upper case, so person is listed as PERSON.
		assertEquals(Arrays.asList("PERSON"), connector.getTable());
	}

	@Test
	public void queryingQuotesEachValueAndReturnsNullForNonSelects() throws Exception {
		assertNull(connector.querying("CREATE TABLE person (id INT, name VARCHAR(20))"));
		assertNull(connector.querying("INSERT INTO person VALUES (1, 'bob'), (2, NULL)"));
		// Each row comes back as one string of comma-joined, single-quoted values, and a SQL NULL
		// appears as the quoted text null.
		assertEquals(Arrays.asList("'1','bob'", "'2','null'"), connector.querying("select * from person"));
	}

	@Test
	public void eraseDBLeavesNoTable() throws Exception {
		connector.create("CREATE TABLE a (x INT)");
		connector.create("CREATE TABLE b (x INT)");
		connector.eraseDB();
		assertTrue(connector.getTable().isEmpty());
	}
}
