package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Allows editing the ParsedTask objects.
 *
 */
public class TasksEditor extends JPanel{

	private static final long serialVersionUID = 1L;
	private ParsedTask curTask;
	private ParsedTask oldTask;
	private JTextField resdirField;
	private JTextField gamsNameField;
	private TaskParser cp;

	private void setCurTask(String name){
		this.curTask = cp.getTask(name);
		if(curTask==null){
			// A name typed into the editable combo box that is not yet known starts a task that
			// has only a name.
			curTask  = new ParsedTask("name="+name);
		}
	}

	public TasksEditor(Frame frame, TaskParser cp, AgpCapriIniFile iniFile){
		this.cp=cp;
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				checkForSaveDlg();
			}});
		BorderLayout BL = new BorderLayout();
		BL.setHgap(20);
		BL.setVgap(20);
		setLayout(BL);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		JPanel p= new JPanel();

		//Add a list of available tasks
		p.add(new JLabel("Select tasks or add a new one"));
		// The list is in name order.
		JComboBox<String> taskList = new JComboBox<String>(cp.getMyTasks());
		taskList.setEditable(true);
		p.add(taskList);
		taskList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				JComboBox<String> cb = (JComboBox<String>)e.getSource();
				setCurTask(cb.getSelectedItem().toString());
				updateToNewTask();
			}
		});
		// Requires at least one task. An empty list throws here.
		setCurTask(cp.getMyTasks().elementAt(0));
		this.add(p);

		//Add GAMS model file name
		p = new JPanel();
		p.add(new JLabel("Gams process"));
		gamsNameField = new JTextField(50);
		p.add(gamsNameField);
		this.add(p);

		//Add the result dir
		p = new JPanel();
		p.add(new JLabel("Result directory"));
		resdirField = new JTextField(50);
		p.add(resdirField);
		this.add(p);

		//Save button
		p = new JPanel();
		AgpPushButton saveButton = new AgpPushButton("Save");
		saveButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				store();
			}});
		//Delete button
		AgpPushButton delButton = new AgpPushButton("Delete");
		delButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				delete();
			}});
		BorderLayout bl = new BorderLayout();
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(bl);
		bottomPanel.add(p,BorderLayout.CENTER );
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(saveButton);
		buttonPanel.add(delButton);
		bottomPanel.add(buttonPanel,BorderLayout.SOUTH );
		this.add(bottomPanel,BorderLayout.SOUTH);

		// oldTask is still null here, so the first load asks nothing.
		updateToNewTask();
		frame.add(this);
	}

	private void updateToNewTask(){
		//assure that we check for changes in the older version of the ParsedTask
		if(oldTask!=null){
			checkForSaveDlg();
		}
		oldTask = curTask;

		String gamsName = curTask.getGamsFile();
		if(gamsName!=null){
			gamsNameField.setText(gamsName);
		}else{
			gamsNameField.setText("");
		}
		gamsNameField.setEnabled(true);

		String resDir = curTask.getResDir();
		if(resDir!=null){
			resdirField.setText(resDir);
		}else{
			resdirField.setText("");
		}
		resdirField.setEnabled(true);

		this.updateUI();
	}


	/**
	 * Asks the user whether the task should be saved to the settings file.
	 * This is done if some parameters have changed and the the new task is selected
	 * from the combo box or the frame is closed.
	 */
	private void checkForSaveDlg() {
		boolean hasChanged = false;
		//check whether any setting has changed
		if(!oldTask.getGamsFile().equals(gamsNameField.getText())) hasChanged = true;
		if(!oldTask.getResDir().equals(resdirField.getText())) hasChanged = true;

		if(hasChanged){
			// Only OK stores. No or Cancel discards the edits.
			int ok = JOptionPane.showConfirmDialog(null,"Some settings have changed.\nDo you want to store them to the XML definition file?");
			//If we need to persist the new settings, we have to construct them
			if(ok==JOptionPane.OK_OPTION){
				store();
			}
		}
	}

	private void delete() {
		cp.removeTask(curTask.getName());
	}

	private void store(){
		// oldTask is the task whose values are shown in the fields. addTask then rewrites all task
		// entries in the ini file.
		oldTask.setGamsFile(gamsNameField.getText());
		oldTask.setResDir(resdirField.getText());
		cp.addTask(oldTask);
	}


}
