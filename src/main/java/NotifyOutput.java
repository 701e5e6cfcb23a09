/**
 *
 * A class adding a string to the main window.
 */
class NotifyOutput implements Runnable {
	/**
	 * Output from the main rule engine, to be added
	 * to the main window.
	 */
	String output;
	/**
	 * Frame to the main window.
	 */
	MainFrame frame;

	/**
	 * Constructor.
	 * @param mainFrame Main window of the application.
	 * @param output output from the main rule engine
	 * to be added to the main window.
	 */
	NotifyOutput(MainFrame mainFrame, String output) {
		this.output = output;
		this.frame = mainFrame;
	}

	/**
	 * Posted through invokeLater, so this runs on the event dispatch thread. setOutput also
	 * re-enables Execute and disables Abort.
	 */
	public void run() {
		frame.setOutput(output);
	}
}
