/*
 * Builds the main window on the Swing event thread, then presses its buttons and reads its fields.
 * The tests check Datalog evaluation, loading scripts through the options window, database rows
 * used as facts, the backslash commands and aborting a run. Every Swing access goes through onEdt.
 * Because a run happens on mExecutionThread, execute polls until mRun is enabled again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the main window as a user does, each test on a fresh Derby database. */
public class MainFrameTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainFrame frame;

	@Before
	public void open() throws Exception {
		frame = onEdt(() -> {
			MainFrame f = new MainFrame(tmp.getRoot() + "/db");
			f.setSize(800, 600);
			f.setVisible(true);
			return f;
		});
	}

	@After
	public void close() throws Exception {
		onEdt(() -> {
			// The options dialog is its own window, so it is disposed separately, and the
			// connector is disconnected once both windows are gone.
			frame.bdConfig.dispose();
			frame.dispose();
			return null;
		});
		frame.connector.disconnect();
	}

	/**
	 * Blocks until the callable has run on the event thread; task.get rethrows anything it raised,
	 * an assertion failure included, wrapped in ExecutionException, so the test still fails.
	 */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	private void click(JButton button) throws Exception {
		onEdt(() -> {
			button.doClick();
			return null;
		});
	}

	/** Types the program, presses Execute and waits until Execute is enabled again. */
	private String execute(String program) throws Exception {
		onEdt(() -> {
			frame.mProgram.setText(program);
			return null;
		});
		click(frame.mRun);
		// Waits at most 200 × 50 ms, about ten seconds; the assertion below then fails a run that
		// is still going.
		for (int i = 0; i < 200 && !onEdt(() -> frame.mRun.isEnabled()); i++)
			Thread.sleep(50);
		assertTrue(onEdt(() -> frame.mRun.isEnabled()));
		return onEdt(() -> frame.mOutput.getText());
	}

	/** Setup, then Execute Script on a file of the given lines; returns the options window's message. */
	private String runScript(String... lines) throws Exception {
		File script = tmp.newFile();
		Files.write(script.toPath(), Arrays.asList(lines));
		return runScriptFile(script.getPath());
	}

	private String runScriptFile(String name) throws Exception {
		// mSet opens the options window, whose script field and Execute Script button are used
		// next, and whose message label carries the result.
		click(frame.mSet);
		onEdt(() -> {
			frame.scriptField.setText(name);
			return null;
		});
		click(frame.bExec);
		return onEdt(() -> frame.message.getText());
	}

	private void fillPersons() throws Exception {
		// The INSERT split over two lines checks that a statement runs to its semicolon, and the
		// later queries expect exactly these two rows.
		assertEquals("Script executed succesfully", runScript("CREATE TABLE person (id INT, name VARCHAR(20));",
				"INSERT INTO person VALUES (1, 'bob');", "INSERT INTO person", "VALUES (2, 'ann');"));
		click(frame.bClose);
	}

	@Test
	public void executeAnswersTheQuery() throws Exception {
		String output = execute("p('a').\np('b').\nq(?X) :- p(?X).\n?- q(?X).");
		assertTrue(output, output.contains("?X = 'a'") && output.contains("?X = 'b'"));
	}

	@Test
	public void scriptRunsOnceAfterTheOptionsWindowIsReopened() throws Exception {
		// The window is closed once by button and once by its close event, then reopened, and the
		// script must still insert each row only once.
		click(frame.mSet);
		click(frame.bClose);
		click(frame.mSet);
		onEdt(() -> {
			frame.bdConfig.dispatchEvent(new WindowEvent(frame.bdConfig, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		// The close event must leave mSet enabled so the options can be opened again.
		assertTrue(onEdt(() -> frame.mSet.isEnabled()));
		fillPersons();
		assertEquals(Arrays.asList("'1','bob'", "'2','ann'"), frame.connector.querying("select * from PERSON"));
	}

	@Test
	public void scriptReportsAMissingFileAndABadStatement() throws Exception {
		assertEquals("File not found", runScriptFile(tmp.getRoot() + "/missing.sql"));
		assertEquals("DataBase Error", runScript("CREATE TABLE t (a INT);", "INSERT INTO nowhere VALUES (1);"));
	}

	@Test
	public void usingTheDatabasePrefixesItsRowsAsFacts() throws Exception {
		click(frame.mSet);
		onEdt(() -> {
			// With bd selected the database's rows count as facts; no table exists yet, so the
			// query gets the no-facts message.
			frame.bd.setSelected(true);
			return null;
		});
		click(frame.bClose);
		assertEquals("No facts in database.", execute("?- p(?X)."));

		fillPersons();
		// PERSON must be written in upper case, as Derby stores it, for the rule to match the
		// table's rows.
		String output = execute("named(?N) :- PERSON(?I, ?N).\n?- named(?N).");
		assertTrue(output, output.contains("?N = 'bob'") && output.contains("?N = 'ann'"));
	}

	@Test
	public void fdisplayShowsEachRowAsAFact() throws Exception {
		assertEquals("No facts in database.", execute("\\fdisplay"));
		fillPersons();
		// Each row becomes a fact named after its table, with every value single-quoted, one fact
		// per line.
		assertEquals("PERSON('1','bob').\nPERSON('2','ann').\n", execute("\\fdisplay"));
	}

	@Test
	public void resetdbDropsEveryTable() throws Exception {
		fillPersons();
		execute("\\resetdb");
		assertEquals(0, frame.connector.getTable().size());
	}

	@Test
	public void abortStopsTheEvaluation() throws Exception {
		StringBuilder program = new StringBuilder("path(?X, ?Y) :- edge(?X, ?Y).\n"
				+ "path(?X, ?Y) :- edge(?X, ?Z), path(?Z, ?Y).\n?- path(0, ?Y).\n");
		// 300 chained edges make the path query slow enough to still be running when Abort is
		// pressed 300 ms later.
		for (int i = 0; i < 300; i++)
			program.append("edge(" + i + ", " + (i + 1) + ").\n");
		onEdt(() -> {
			frame.mProgram.setText(program.toString());
			return null;
		});
		click(frame.mRun);
		Thread.sleep(300);
		click(frame.mAbort);
		// Abort must swap the buttons at once, even before the thread has stopped.
		assertTrue(onEdt(() -> frame.mRun.isEnabled()));
		assertFalse(onEdt(() -> frame.mAbort.isEnabled()));
		frame.mExecutionThread.join(5000);
		assertFalse(frame.mExecutionThread.isAlive());
		// The extra wait gives a late result time to reach the window, which must stay empty after
		// an abort.
		Thread.sleep(200);
		assertEquals("", onEdt(() -> frame.mOutput.getText()));
	}
}
