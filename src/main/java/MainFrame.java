import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.deri.iris.Configuration;
import org.deri.iris.KnowledgeBaseFactory;

/**
 * Main window. Execute evaluates the program text, optionally prefixed by every database row as a
 * fact. Setup opens the options window.
 */
public class MainFrame extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;
	
    /** Panel for input text. */
    public JTextArea mProgram = new JTextArea();
    /** Panel for output text. */
    public JTextArea mOutput = new JTextArea();
    /** button that start the evaluation*/
    public JButton mRun;
    /** button that stop the evaluation*/
    public JButton mAbort;
    /** button that open the window to set the configuration */
    public JButton mSet;
    
    /*Setup Window variables*/
    //frame of the setup window
    public JFrame bdConfig = new JFrame();
    //CheckBox to determine whether the program use the Database or not.
    public JCheckBox bd = new JCheckBox();
    //label to set text of the CheckBox
    public JLabel bdName = new JLabel();
    //button to close or confirm the configuration in setup window
    public JButton bClose = new JButton();
    //label to set text of the script textfield
    public JLabel labelScript = new JLabel();
    //textfield that contain the filename of the script that will be use to fill the database
    public JTextField scriptField =new JTextField();
    //button that execute the script in the textfield
    public JButton bExec;
    //label that explain the message
    public JLabel message = new JLabel();
    
    //variable that determine if we use the DataBase or not.
    public boolean useBD;

    //database connector to derby
    public DerbyConnector connector;
    //extractor to extract facts from a derby database and transform them into datalog for the inference engine that use Iris library
    public FactExtractor extractor;

   
    // The thread that executes the reasoning process.
    public Thread mExecutionThread; 

    /**
     * Throws if the Derby database cannot be opened, so no window is built.
     */
    public MainFrame(String dbName) throws SQLException {

        super("IRIS - new");
       
        // The buttons must exist before setup, which attaches listeners and labels to them.
        this.bExec = new JButton();
        this.mRun = new JButton();
        this.mAbort = new JButton();
        this.mSet = new JButton();
        
        setup(dbName);

    }
    
    /**
     * Opens the window on the Derby database named by the first argument, "factsdb" by default.
     */
    public static void main(String[] args) throws SQLException {
        MainFrame frame = new MainFrame(args.length > 0 ? args[0] : "factsdb");
        frame.setSize(800, 600);
        frame.setVisible(true);
    }

    /**
     * Method used to initialize the window and the database connector
     * @param dbName name of the derby database
     * @throws SQLException
     */
    private void setup(String dbName) throws SQLException{
    	
        getContentPane().setLayout(new java.awt.BorderLayout());
        
        useBD = false;
       
        connector = new DerbyConnector();
        connector.Connect(dbName);

        extractor = new FactExtractor(this.connector);
        
        // Set up the button.
        mRun.addActionListener(this);
        mRun.setLabel("Execute");

        mAbort.addActionListener(this);
        mAbort.setLabel("Abord");

        mSet.addActionListener(this);
        mSet.setLabel("Setup");

        bClose.addActionListener(this);
        bExec.addActionListener(this);
        // Closing the options window by its title bar, like Ok, enables Setup again.
        bdConfig.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                mSet.setEnabled(true);
            }
        });


        mAbort.setEnabled(false);

        // Set up the input and output panels.
        JScrollPane programScroller = new JScrollPane(mProgram);
        JScrollPane outputScroller = new JScrollPane(mOutput);

        Font f = new Font("courier", Font.PLAIN, 12);
        mProgram.setFont(f);
        mOutput.setFont(f);

        JSplitPane mainSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT,              
	        false,
	        programScroller, outputScroller);
        mainSplitter.setDividerLocation(300);
        getContentPane().add(mainSplitter, java.awt.BorderLayout.CENTER);

        // Add the buttons to the main window.

        JPanel panel = new JPanel();
        panel.add(mRun);
        panel.add(mAbort);
        panel.add(mSet);

        getContentPane().add(panel, java.awt.BorderLayout.SOUTH);

        // Exiting the JVM also ends any running evaluation thread.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });

    }


	/**
	 * One listener serves every button, and the source object selects the action.
	 */
	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) {
		if (e.getSource() == mRun) {
			run();
		} else if (e.getSource() == mAbort) {
			abort();
		}else if(e.getSource() == mSet){
			setBD();
			// Setup stays disabled until the options window is closed, by Ok or by its title bar.
			mSet.setEnabled(false);
		}else if (e.getSource() == bClose){
			bdConfig.setVisible(false);
			boolean selected = bd.isSelected();
		    if(selected)
		    	System.out.println("it's true");
		    else
		    	System.out.println("it's false");
		    // The checkbox takes effect only here, when Ok is pressed.
		    useBD = selected;
		    mSet.setEnabled(true);
		} else if (e.getSource() == bExec){
			execScript();
		}
	}

	//Execute a Sql Script 
	private void execScript() {
		boolean succeeded=true;
		try (RandomAccessFile file = new RandomAccessFile(scriptField.getText(), "r")) {
			String query=""; 
			String line = file.readLine();
			while(line!=null){	
				// Each line keeps its line break, so a statement may be split across lines.
				query+=line+"\n";
				line = file.readLine();
			}
			// Every ";" splits, including one inside a string literal. A trailing ";" adds no
			// empty statement because trim drops the last line break and split drops trailing
			// empty strings.
			String[] queries = query.trim().split(";");

			for(int i=0;i<queries.length;i++){
				// Statements run in file order. The first SQLException skips all later ones.
				connector.querying(queries[i]);
			}
		} catch (FileNotFoundException e) {
			succeeded=false;
			this.message.setText("File not found");
		} catch (IOException e) {
			succeeded=false;
			this.message.setText("Bad SQL File");
		
		} catch (SQLException e) {
			succeeded=false;
			this.message.setText("DataBase Error");
		}
		if(succeeded) this.message.setText("Script executed succesfully");
	}
	
	//Open and setup the setup Window. Allow the user to select the script to execute or to chose if the DB is selected or not
	private void setBD(){
		
		bdConfig.setName("Options");
		// A null layout means each component is placed only by its setBounds values.
		bdConfig.setLayout(null);
		bdConfig.setLocationRelativeTo(null);
		bdConfig.setSize(450,150);
		
		bdName.setText("Using Derby Database");
		bdName.setBounds(35, 86, 200, 20);
		bdConfig.add(bdName);
		
		bd.setBounds(10, 80, 30, 30);
		bd.setSelected(useBD);
		bdConfig.add(bd);
		
		bClose.setBounds(320, 100, 100, 20);
		bdConfig.add(bClose);
		bClose.setLabel("Ok");
		
		labelScript.setText("SQL Script");
		labelScript.setBounds(20, 10, 200, 20);
		bdConfig.add(labelScript);
		
		scriptField.setBounds(10, 30, 300, 20);
		bdConfig.add(scriptField);
		
		message.setBounds(20, 60, 300, 20);
		message.setText("");
		bdConfig.add(message);
		
		bExec.setBounds(320, 30, 100, 20);
		bdConfig.add(bExec);
		bExec.setLabel("Execute Script");
		
		bdConfig.setVisible(true);
		bdConfig.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
	}
	
	 // Synchronized method called (by the event dispatch thread) to
    // set the output text.
	  synchronized void setOutput(String output) {
        mRun.setEnabled(true);
        mAbort.setEnabled(false);
        mOutput.setText(output);
	  }

	 // Runs the "reasoner".
	  synchronized void run() {
		  mOutput.setText("");
		  //check for special commands
		  if (mProgram.getText().contains("\\fdisplay")){
			  try {
				String facts = extractor.extract();
				if(facts == null)
					mOutput.setText("No facts in database.");
				else
					mOutput.setText(facts);
			} catch (SQLException e) {
				e.printStackTrace();
				mOutput.setText(e.getMessage());
			}
		  }
		  else if (mProgram.getText().equalsIgnoreCase("\\resetdb")){
			  try {
				connector.eraseDB();
			} catch (SQLException e) {
				e.printStackTrace();
				mOutput.setText(e.getMessage());
			}
		  }
		  else{
	        mRun.setEnabled(false);
	        mAbort.setEnabled(true);
	        //Contain the Program
	        String program = "";
	        if(useBD){
	        	System.out.println("Using Derby DB");
				try {
					String facts = extractor.extract();
					// With no tables nothing is evaluated, even if the program has its own facts.
					// The buttons are reset because no thread is started.
					if(facts == null){
						mOutput.setText("No facts in database.");
						mRun.setEnabled(true);
				        mAbort.setEnabled(false);
					}
					else{
						// Facts come first and each ends with a newline, so the program text
						// starts on its own line.
						program += facts;
						program += mProgram.getText();
						System.out.println(program);
						Configuration config = KnowledgeBaseFactory.getDefaultConfiguration();
						
				        // Run the reasoner program in its own thread.
				        mExecutionThread =
				          new Thread(new ExecutionTask(this, program, config),
				                     "Evaluation task");
				        // The lowest priority gives the evaluation thread less precedence than the
				        // event dispatch thread.
				        mExecutionThread.setPriority(Thread.MIN_PRIORITY);
				        mExecutionThread.start();
					}
				} catch (SQLException e) {
					e.printStackTrace();
					// No thread was started, so Execute and Abord are reset here with the error.
					setOutput(e.getMessage());
				}
	        	
	        }
	        else{
				program += mProgram.getText();
				System.out.println(program);
				Configuration config = KnowledgeBaseFactory.getDefaultConfiguration();
				
		        // Run the reasoner program in its own thread.
		        mExecutionThread =
		          new Thread(new ExecutionTask(this, program, config),
		                     "Evaluation task");
		        mExecutionThread.setPriority(Thread.MIN_PRIORITY);
		        mExecutionThread.start();

	        }


	      }
	  }


	 // Aborts the "reasoning".
	  synchronized void abort() {
	        mRun.setEnabled(true);
	        mAbort.setEnabled(false);
	        mExecutionThread.stop();

	  }

}
