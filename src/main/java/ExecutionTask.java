import javax.swing.SwingUtilities;

import org.deri.iris.Configuration;
import org.deri.iris.demo.ProgramExecutor;

/**
 * 
 * Runnable thread that executes a given program with given configuration
 *
 */
public class ExecutionTask implements Runnable {
	
	/**
	 * datalog program.
	 */
	private String program;
	/**
	 * Configuration used to evaluate the program.
	 */
	private Configuration configuration;

	private MainFrame frame;
	
	/**
	 * Constructor
	 * @param frame frame to update the output string after execution
	 * @param program datalog program
	 * @param configuration configuration object to solve the program
	 */
	ExecutionTask(MainFrame frame, String program, Configuration configuration) {
		this.program = program;
		this.configuration = configuration;
		this.frame = frame;
	}

	/**
	 * Runs on the worker thread. The output is handed back through invokeLater because Swing
	 * components are updated only on the event dispatch thread.
	 */
	public void run() {
		ProgramExecutor executor = new ProgramExecutor(program, configuration);
		SwingUtilities.invokeLater(new NotifyOutput(frame, executor.getOutput()));
	}
}
