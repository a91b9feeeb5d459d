/*
 * Builds and shows a modal dialog whose spinners and check boxes write directly into the chart
 * object's named int and boolean settings. The public show method fills the content pane by
 * calling showMe, which first clears the pane. showMe then stacks grouped panels for bar, line,
 * spider, pie, heat map/histogram/scatter and general options, and adds a final row of buttons.
 * Each spinner and check box listener stores its value under a string key with putInt or
 * putBoolean, then passes the data view its own current draw mode through setDrawmode. The ok
 * button repaints the chart panel and disposes the dialog. The color button opens a separate color
 * dialog built from the same frame, chart and view.
 */
package de.brisavia.graphics;

import de.brisavia.ggig.HelpSystem;
import de.brisavia.tableView.AgpDataView;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
* Dialog to change settings for {@link AgpJFreeChart}
*
*/

public class AgpJFreeChartDLG extends JDialog {


	private static final long serialVersionUID = 1911337936953034502L;

	/**
	 * Chart whose key-value settings the controls read when the dialog is built and write when
	 * they change. okPressed also repaints its chart panel.
	 */
	private AgpJFreeChart myAgpJFreeChart;

	/**
	 * Data view that every control listener calls setDrawmode on after storing a value. It is also
	 * handed to the color dialog.
	 */
	private AgpDataView myAgpDataView;
	
	/**
	 * Owner frame, read only by choseColors to parent the color dialog.
	 */
	private Frame frame;
	//OK Button pressed.
	public void okPressed() {
		// Only repaints. The listeners already stored each setting as the user changed it, so
		// nothing is committed or rolled back here.
		myAgpJFreeChart.getChartPanel().repaint();
	}

	/**
	 * Stores the chart and view but creates no components. The content exists only after show has
	 * called showMe, so this dialog must be opened through show(Container); setVisible alone would
	 * show an empty pane.
	 */
	public AgpJFreeChartDLG(Frame frame, AgpDataView ADV, AgpJFreeChart AJFC) {
		// The third argument makes the dialog modal, so the setVisible call in show blocks its
		// caller until the dialog is disposed.
		super(frame, "Graphics settings", true);
		myAgpJFreeChart = AJFC;
		myAgpDataView = ADV;
		this.frame=frame;
		// Binds help for the whole root pane to a named section of the user guide PDF.
		HelpSystem.registerHelp(this.getRootPane(),"jars//GGIG_user_guide.pdf#Working with graphics");

	}

	/**
	 * Build the dialog.
	 *
	 */
	private void showMe(Container cPane) {

		// Clearing first lets show be called again on the same dialog without stacking a second
		// copy of every panel under the first.
		cPane.removeAll();

		// The GridBag rows stretch to the full dialog width because fill is BOTH and weightx is 1.
		// Rows are ordered only by gridy, which is raised by one before each row's constraints are
		// registered.
		GridBagLayout GL = new GridBagLayout();
		JPanel content = new JPanel(GL);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.gridy=0;
		// Two-column row that puts the bar chart panel and the line chart panel side by side. It
		// is registered at gridy 1.
		JPanel  buttonPanel = new JPanel(new GridLayout(1,2));
		c.gridy= c.gridy+1;
		// setConstraints copies the constraints object, so later changes to c.gridy do not move
		// rows already registered.
		GL.setConstraints(buttonPanel,c);
		
		content.add(buttonPanel);

		// Six rows by two columns, 12 cells: four label/spinner pairs take eight cells, then four
		// nested panels each take one cell with two check boxes inside.
		JPanel JP = new JPanel(new GridLayout(6, 2));
		TitledBorder tb = new TitledBorder("Options for bar charts and histograms");
		// The title uses the dialog's own font, as every label and box here does, so the whole
		// dialog renders in one font.
		tb.setTitleFont(this.getFont());
		JP.setBorder(tb);
		
		buttonPanel.add(JP);
		

		JLabel jl = new JLabel("Maximal number of plots");
		jl.setFont(this.getFont());
		JP.add(jl);

		// The spinner starts at the stored value and is bounded 1 to 20 in steps of 1.
		// SpinnerNumberModel throws IllegalArgumentException if the stored value lies outside that
		// range, so showMe would fail before the dialog appears.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("BarChartMaxPlots"), 1, 20, 1));
			
		// Takes 10 pixels off the preferred height so the spinner fits the tight grid rows. The
		// width stays as computed.
		spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.setFont(this.getFont());

		// Fires on every value change, including each arrow click, so the setting is stored
		// immediately and not on ok.
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The model was built from int arguments, so its value is an Integer.
				// Integer.hashCode returns the int itself, so for example 7 yields 7.
				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("BarChartMaxPlots", newSize);

				// Passing back the unchanged draw mode is the only step after storing the value.
				// Any redraw that uses the new limit therefore comes from setDrawmode.
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);
			
			
			
			jl = new JLabel("Maximal number of bar blocks");
		jl.setFont(this.getFont());
		JP.add(jl);

			 // Same pattern as above for a different key, bounded 1 to 25.
			 spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("BarChartMaxSeries"), 1, 25, 1));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.setFont(this.getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("BarChartMaxSeries", newSize);

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);
		
		
		
		jl = new JLabel("Maximal number of bars per blocks");
		jl.setFont(this.getFont());
		JP.add(jl);

			spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("BarChartMaxDomains"), 1, 25, 1));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.setFont(this.getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("BarChartMaxDomains", newSize);

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);

			jl = new JLabel("Foreground transparency in %");
		jl.setFont(this.getFont());
		JP.add(jl);

			spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("BarChartForegroundTransparency"), 0, 100,10));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.setFont(this.getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("BarChartForegroundTransparency", newSize);

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);

	
		
	   // A one-row, two-column nested panel lets two check boxes share a single cell of the
	   // six-by-two grid.
	   JPanel jp=new JPanel(new GridLayout(1, 2, 0, 0));
	   JP.add(jp);
				
		// The initial tick comes from the stored flag, so the box and the setting start out in
		// agreement.
		JCheckBox JCheckB = new JCheckBox("3D effect", myAgpJFreeChart
			.getBoolean("BarChart3D"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Flips the stored flag instead of reading the box. An ItemListener fires once per
				// select or deselect, so for this key the flag tracks the tick: stored false,
				// first click gives true, second click gives false.
				myAgpJFreeChart.putBoolean("BarChart3D", !myAgpJFreeChart
					.getBoolean("BarChart3D"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);

		JCheckB = new JCheckBox("Stacked", myAgpJFreeChart
			.getBoolean("BarChartStacked"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("barChartStacked",
					!myAgpJFreeChart.getBoolean("BarChartStacked"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);
		
		 jp=new JPanel(new GridLayout(1, 2, 0, 0));
	   JP.add(jp);
		
		JCheckB = new JCheckBox("Plot vertical", myAgpJFreeChart
			.getBoolean("BarChartVertical"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("barChartVertical",
					!myAgpJFreeChart.getBoolean("BarChartVertical"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);


		JCheckB = new JCheckBox("Cylinder", myAgpJFreeChart
			.getBoolean("BarChartCylinder"));
		JCheckB.setFont(this.getFont());
		// The tooltip limits the option to 3D, non-stacked charts. The dialog itself does not
		// disable the box in other states.
		JCheckB.setToolTipText("only for 3D, non stacked");
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("barChartCylinder",
					!myAgpJFreeChart.getBoolean("BarChartCylinder"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);

		jp=new JPanel(new GridLayout(1, 2, 0, 0));
	   JP.add(jp);
		
		JCheckB = new JCheckBox("Draw outline", myAgpJFreeChart
			.getBoolean("BarChartDrawOutline"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("barChartDrawOutline",
					!myAgpJFreeChart.getBoolean("BarChartDrawOutline"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);



		JCheckB = new JCheckBox("Draw shadow", myAgpJFreeChart
			.getBoolean("BarChartDrawShadow"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("barChartDrawShadow",
					!myAgpJFreeChart.getBoolean("BarChartDrawShadow"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);
		
		 jp=new JPanel(new GridLayout(1, 2, 0, 0));
	   JP.add(jp);
		
		JCheckB = new JCheckBox("Filled bars", myAgpJFreeChart
			.getBoolean("BarChartFilledBars"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("BarChartFilledBars",
					!myAgpJFreeChart.getBoolean("BarChartFilledBars"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);
		

		JCheckB = new JCheckBox("Mean/median/q1/q3", myAgpJFreeChart
			.getBoolean("ShowMarkers"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("showMarkers",
					!myAgpJFreeChart.getBoolean("ShowMarkers"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);


		// Reassigning JP and tb starts the line chart panel. The bar chart panel is already inside
		// buttonPanel, so only the local variable moves on.
		JP = new JPanel(new GridLayout(6, 2));
		tb = new TitledBorder("Options for line and area charts");
		tb.setTitleFont(this.getFont());
		JP.setBorder(tb);
		buttonPanel.add(JP);
		jl = new JLabel("Maximal number of plots");
		jl.setFont(this.getFont());
		JP.add(jl);

		// Line chart plots are bounded 1 to 10, half the bar chart limit.
		spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("LineChartMaxPlots"), 1, 10, 1));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.setFont(this.getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				// Same Integer-to-int conversion as the other spinners, so the stored value equals
				// the displayed number.
				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("LineChartMaxPlots", newSize);

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);



		jl = new JLabel("Maximal number of series");
		jl.setFont(this.getFont());
		JP.add(jl);

		spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("LineChartMaxSeries"), 1, 30, 1));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.setFont(this.getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("LineChartMaxSeries", newSize);

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);


		jl = new JLabel("Maximal number of observations");
		jl.setFont(this.getFont());
		JP.add(jl);

			 // Observations range from 1 to 8000 in single steps, a much wider range than the
			 // other limits in this dialog.
			 spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("LineChartMaxObs"), 1, 8000, 1));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.setFont(this.getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("LineChartMaxObs", newSize);

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);
		
			jl = new JLabel("Foreground transparency in %");
		jl.setFont(this.getFont());
		JP.add(jl);

			spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("LineChartForegroundTransparency"), 0, 100,10));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.setFont(this.getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("LineChartForegroundTransparency", newSize);

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);
		
	
		
	   // Line chart check boxes follow the same nested two-per-cell pattern: four inner panels
	   // fill the last four cells of the six-by-two grid.
	   jp=new JPanel(new GridLayout(1, 2, 0, 0));
	   JP.add(jp);
	   
		JCheckB = new JCheckBox("3D effect", myAgpJFreeChart
			.getBoolean("LineChart3D"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("LineChart3D", !myAgpJFreeChart
					.getBoolean("LineChart3D"));

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);


		JCheckB = new JCheckBox("Plot vertical", myAgpJFreeChart
			.getBoolean("LineChartVertical"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("LineChartVertical",
					!myAgpJFreeChart.getBoolean("LineChartVertical"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});

			jp.add(JCheckB);
			
			jp=new JPanel(new GridLayout(1, 2, 0, 0));
	   JP.add(jp);

		JCheckB = new JCheckBox("Draw lines", myAgpJFreeChart
			.getBoolean("LineChartDrawLines"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("LineChartDrawLines",
					!myAgpJFreeChart.getBoolean("LineChartDrawLines"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);

		JCheckB = new JCheckBox("Draw Shapes", myAgpJFreeChart
			.getBoolean("LineChartDrawShapes"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("LineChartDrawShapes",
					!myAgpJFreeChart.getBoolean("LineChartDrawShapes"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);
		
		   jp=new JPanel(new GridLayout(1, 2, 0, 0));
	   JP.add(jp);


		// The stored flag flips on each click, and the view is then told its draw mode again, as
		// with every other box.
		JCheckB = new JCheckBox("Sort values", myAgpJFreeChart
			.getBoolean("LineChartSort"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("LineChartSort",
					!myAgpJFreeChart.getBoolean("LineChartSort"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);


		JCheckB = new JCheckBox("Draw cummulative", myAgpJFreeChart
			.getBoolean("LineChartCumulative"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("LineChartCumulative",
					!myAgpJFreeChart.getBoolean("LineChartCumulative"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);
		
		   jp=new JPanel(new GridLayout(1, 2, 0, 0));
	   JP.add(jp);


		JCheckB = new JCheckBox("Show cummulative mean", myAgpJFreeChart
			.getBoolean("LineChartCumulativeMean"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("LineChartCumulativeMean",
					!myAgpJFreeChart.getBoolean("LineChartCumulativeMean"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add(JCheckB);

		JCheckB = new JCheckBox("Common range for plots", myAgpJFreeChart
			.getBoolean("CommonRange"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("CommonRange",
					!myAgpJFreeChart.getBoolean("CommonRange"));

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});

		jp.add(JCheckB);
		
	 	// A fresh two-column row for the spider chart and pie chart panels, registered at gridy 2.
	 	buttonPanel = new JPanel(new GridLayout(1,2));
		c.gridy= c.gridy+1;
		GL.setConstraints(buttonPanel,c);
		
		


		content.add(buttonPanel);
		
		
		// Four rows by two columns: three label/spinner pairs and then the filled check box, which
		// fill seven of the eight cells.
		JP = new JPanel(new GridLayout(4, 2));
		tb = new TitledBorder("Options for spider charts");
		tb.setTitleFont(this.getFont());
		JP.setBorder(tb);
		
		buttonPanel.add(JP);


		jl = new JLabel("Maximal number of axis");
		jl.setFont(this.getFont());
		JP.add(jl);

		// Axes are bounded 1 to 20. The value read for the initial state comes from the stored
		// SpiderChartMaxAxis setting.
		spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("SpiderChartMaxAxis"), 1, 20, 1));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.setFont(this.getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("spiderChartMaxAxis", newSize);

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);

		jl = new JLabel("Maximal number of series");
		jl.setFont(this.getFont());
		JP.add(jl);

		spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("SpiderChartMaxObs"), 1, 25, 1));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.setFont(this.getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("SpiderChartMaxObs", newSize);

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);

		jl = new JLabel("Foreground transparency in %");
		jl.setFont(this.getFont());
		JP.add(jl);

			spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("SpiderChartForegroundTransparency"), 0, 100,10));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("SpiderChartForegroundTransparency", newSize);

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);

		// This check box sits directly in the grid instead of in a nested panel, so it takes a
		// whole cell.
		JCheckB = new JCheckBox("Filled shapes", myAgpJFreeChart
			.getBoolean("SpiderChartFilled"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("SpiderChartFilled",
					!myAgpJFreeChart.getBoolean("SpiderChartFilled"));
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(JCheckB);
	

		// Five rows by two columns, with 10-pixel horizontal and 2-pixel vertical gaps. Three
		// label/spinner pairs, one cell holding the transparency pair, and three check boxes fill
		// all 10 cells.
		JP = new JPanel(new GridLayout(5, 2,10,2));
		tb = new TitledBorder("Options for pie charts");
		tb.setTitleFont(this.getFont());
		JP.setBorder(tb);
		
		buttonPanel.add(JP);
		
		jl = new JLabel("Maximal number of plots");
		jl.setFont(this.getFont());
		JP.add(jl);

		spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("PieChartMaxPlots"), 1, 10, 1));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("PieChartMaxPlots", newSize);

				

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);
		
			jl = new JLabel("Maximal number of observations");
		jl.setFont(this.getFont());
		JP.add(jl);

		spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("PieChartMaxPies"), 1, 100, 1));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.setFont(this.getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("PieChartMaxPies", newSize);

				

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);

		

		jl = new JLabel("Minimum percentage to draw label");
		jl.setFont(this.getFont());
		JP.add(jl);

			// Bounded 0 to 101 in single steps, starting from the stored PieChartLabelMinimum.
			spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("PieChartLabelMinimum"), 0, 101, 1));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.setFont(this.getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("PieChartLabelMinimum", newSize);
				

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(spinner);
		
		

				// A BorderLayout keeps the transparency label and spinner inside one grid cell.
				// The label is added without a constraint, so it goes to CENTER and takes the
				// spare width.
				JPanel jp1=new JPanel();
				jp1.setLayout(new BorderLayout());
			 
		jl = new JLabel("Foreground transparency in %");
		jl.setFont(this.getFont());
		jp1.add(jl);

			spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("PieChartForegroundTransparency"), 0, 100,10));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));
		spinner.setFont(this.getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("PieChartForegroundTransparency", newSize);
				

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		// "After" is the string value of BorderLayout.AFTER_LINE_ENDS. It puts the spinner at the
		// line end, which is the right side in a left-to-right layout.
		jp1.add("After",spinner);
		
		JP.add(jp1);
		

		// The pie check boxes go straight into the grid, one per cell, after the transparency
		// cell.
		JCheckB = new JCheckBox("3D effect", myAgpJFreeChart
			.getBoolean("PieChart3D"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("PieChart3D", !myAgpJFreeChart
					.getBoolean("PieChart3D"));

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(JCheckB);

		JCheckB = new JCheckBox("Labels inside of pies", myAgpJFreeChart
			.getBoolean("PieChartSimpleLabels"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("PieChartSimpleLabels",
					!myAgpJFreeChart.getBoolean("PieChartSimpleLabels"));
				

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(JCheckB);

		JCheckB = new JCheckBox("Circular pie", myAgpJFreeChart
			.getBoolean("PieChartCircular"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("PieChartCircular",
					!myAgpJFreeChart.getBoolean("PieChartCircular"));
				

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		JP.add(JCheckB);
		
		

	    // Four rows by two columns, 8 cells: four panels of paired check boxes, then four one-row
	    // panels each holding a label and a spinner.
	    jp=new JPanel();
	    jp.setLayout(new GridLayout(4, 2,10,2));
		
		c.gridy=c.gridy+1;
		GL.setConstraints(JP,c);
		
		
		// The border goes on jp, the panel that is added to content further down.
		tb = new TitledBorder("Options for Heat Maps, Histograms and Scatter Plots");
		tb.setTitleFont(this.getFont());
		jp.setBorder(tb);
		
		// Each jp1 holds two check boxes side by side and takes one cell of the four-by-two grid.
		jp1=new JPanel();
		jp1.setLayout(new GridLayout(1, 2, 0, 0));
		jp.add(jp1);
		
		
		
		JCheckB=new JCheckBox("Show last column in Heat maps",myAgpJFreeChart.getBoolean("ShowlastColumn"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					myAgpJFreeChart.putBoolean("ShowlastColumn", !myAgpJFreeChart.getBoolean("ShowlastColumn"));

					myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
				}
			});
		jp1.add(JCheckB);
		
		JCheckB=new JCheckBox("Show regression line in scatter plots",myAgpJFreeChart.getBoolean("showRegressionLine"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					myAgpJFreeChart.putBoolean("showRegressionLine", !myAgpJFreeChart.getBoolean("showRegressionLine"));

					myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
				}
			});
		jp1.add(JCheckB);
		
		jp1=new JPanel();
		jp1.setLayout(new GridLayout(1, 2, 0, 0));
		jp.add(jp1);
		
		
		JCheckB=new JCheckBox("Show 50% prediction band in scatter plots",myAgpJFreeChart.getBoolean("show50PredBand"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					myAgpJFreeChart.putBoolean("show50PredBand", !myAgpJFreeChart.getBoolean("show50PredBand"));

					myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
				}
			});
		jp1.add(JCheckB);
		
		JCheckB=new JCheckBox("Show 75% prediction band in scatter plots",myAgpJFreeChart.getBoolean("show75PredBand"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					myAgpJFreeChart.putBoolean("show75PredBand", !myAgpJFreeChart.getBoolean("show75PredBand"));

					myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
				}
			});
		jp1.add(JCheckB);
		
			jp1=new JPanel();
		jp1.setLayout(new GridLayout(1, 2, 0, 0));
		jp.add(jp1);
		
		
		JCheckB=new JCheckBox("Show 90% prediction band in scatter plots",myAgpJFreeChart.getBoolean("show90PredBand"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					myAgpJFreeChart.putBoolean("show90PredBand", !myAgpJFreeChart.getBoolean("show90PredBand"));

					myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
				}
			});
		jp1.add(JCheckB);
		
		JCheckB=new JCheckBox("Show 95% prediction band in scatter plots",myAgpJFreeChart.getBoolean("show95PredBand"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					myAgpJFreeChart.putBoolean("show95PredBand", !myAgpJFreeChart.getBoolean("show95PredBand"));

					myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
				}
			});
		jp1.add(JCheckB);
		
		jp1=new JPanel();
		jp1.setLayout(new GridLayout(1, 2, 0, 0));
		jp.add(jp1);
		
		
		JCheckB=new JCheckBox("Show moving average in scatter plots",myAgpJFreeChart.getBoolean("showMovg"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					myAgpJFreeChart.putBoolean("showMovg", !myAgpJFreeChart.getBoolean("showMovg"));

					myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
				}
			});
		jp1.add(JCheckB);
		
		JCheckB=new JCheckBox("Show scatter plots above diagonal",myAgpJFreeChart.getBoolean("flipScatter"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					myAgpJFreeChart.putBoolean("flipScatter", !myAgpJFreeChart.getBoolean("flipScatter"));

					myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
				}
			});
		jp1.add(JCheckB);
		
		jp1=new JPanel();
		// Ten-pixel gaps separate label and spinner. These spinners keep their full preferred
		// height, unlike the spinners in the chart-type panels.
		jp1.setLayout(new GridLayout(1, 2, 10, 10));
		
			jl=new JLabel("Bins for xy-scatter (zero=default rule)");
			jl.setFont(this.getFont());
			jp1.add(jl);

			spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("NBinsScatter"), 0, 1000, 10));
			spinner.setFont(this.getFont());
			spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("NBinsScatter", newSize);

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp1.add(spinner);
		
		jp.add(jp1);
		
		
		jp1=new JPanel();
		jp1.setLayout(new GridLayout(1, 2, 10, 10));
		
			jl=new JLabel("Dot size for scatter plots");
			jl.setFont(this.getFont());
			jp1.add(jl);

			spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("dotSize"), 1, 10, 1));
			spinner.setFont(this.getFont());
			spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("dotSize", newSize);

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp1.add(spinner);
		
		jp.add(jp1);
		
		jp1=new JPanel();
		jp1.setLayout(new GridLayout(1, 2, 10, 10));
		
			jl=new JLabel("Bins for histograms (zero=default rule)");
			jl.setFont(this.getFont());
			jp1.add(jl);

			spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("NBins"), 0, 1000, 10));
			spinner.setFont(this.getFont());
			spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("NBins", newSize);

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp1.add(spinner);
		
		jp.add(jp1);
		
		jp1=new JPanel();
		jp1.setLayout(new GridLayout(1, 2, 10, 10));
		
			jl=new JLabel("Quantile around median");
			jl.setFont(this.getFont());
			jp1.add(jl);

			spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("Quantile"), 0, 100, 1));
			spinner.setFont(this.getFont());
			spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("Quantile", newSize);

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp1.add(spinner);
		
		jp.add(jp1);
		
		
		
		// GridBagLayout places rows only by the relative order of gridy values, so this panel goes
		// below the spider/pie row.
		c.gridy=c.gridy+1;
		GL.setConstraints(jp,c);
		
		
		// Adds the heat map, histogram and scatter panel as the next full-width row of content.
		content.add(jp);
		

		// Two rows by two columns: the font panel plus three panels of paired check boxes fill the
		// four cells.
		JP = new JPanel(new GridLayout(2, 2));
		c.gridy= c.gridy+1;
		GL.setConstraints(JP,c);
		tb = new TitledBorder("Options for all charts");
		tb.setTitleFont(this.getFont());
		JP.setBorder(tb);
		content.add(JP);

		jp=new JPanel();
		// A BorderLayout again keeps the label at CENTER and the spinner at the line end within
		// one cell.
		jp.setLayout(new BorderLayout());
		JP.add(jp);
	
		jl = new JLabel("Font size relative to tables in %");
		jl.setFont(this.getFont());
		jp.add(jl);

			 spinner = new JSpinner(new SpinnerNumberModel(
			myAgpJFreeChart.getInt("FontSizeRelative"), 10, 200, 10));
			spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,spinner.getPreferredSize().height-10));

		spinner.setFont(this.getFont());
		
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
				myAgpJFreeChart.putInt("FontSizeRelative", newSize);
				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp.add("After",spinner);

		jp1=new JPanel();
			jp1.setLayout(new GridLayout(1, 2, 10, 10));
			JP.add(jp1);
		
		


		JCheckB = new JCheckBox("Use shades of blue", myAgpJFreeChart
			.getBoolean("BlueishColors"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("BlueishColors", !myAgpJFreeChart
					.getBoolean("BlueishColors"));
				
				

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp1.add(JCheckB);



		// Like the other boxes, this one flips its stored flag and then hands the view its current
		// draw mode.
		JCheckB = new JCheckBox("Treat zeros as missing values",
			myAgpJFreeChart.getBoolean("ZerosAsMissingValues"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("ZerosAsMissingValues",
					!myAgpJFreeChart.getBoolean("ZerosAsMissingValues"));

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp1.add(JCheckB);
		
		jp1=new JPanel();
			jp1.setLayout(new GridLayout(1, 2, 10, 10));
			JP.add(jp1);
		

		JCheckB = new JCheckBox("Include zero in value axis range",
			myAgpJFreeChart.getBoolean("AutoRangeIncludesZero"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("AutoRangeIncludesZero",
					!myAgpJFreeChart.getBoolean("AutoRangeIncludesZero"));

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp1.add(JCheckB);

		JCheckB = new JCheckBox("Show axis titles", myAgpJFreeChart
			.getBoolean("ShowAxisTitles"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("ShowAxisTitles", !myAgpJFreeChart
					.getBoolean("ShowAxisTitles"));

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp1.add(JCheckB);
		
		jp1=new JPanel();
			jp1.setLayout(new GridLayout(1, 2, 10, 10));
			JP.add(jp1);

		JCheckB = new JCheckBox("Show domain grid lines",
			myAgpJFreeChart.getBoolean("DomainGridLinesVisible"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("DomainGridLinesVisible",
					!myAgpJFreeChart.getBoolean("DomainGridLinesVisible"));
				

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
		jp1.add(JCheckB);

		JCheckB = new JCheckBox("Show range grid lines",
			myAgpJFreeChart.getBoolean("RangeGridLinesVisible"));
		JCheckB.setFont(this.getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myAgpJFreeChart.putBoolean("RangeGridLinesVisible",
					!myAgpJFreeChart.getBoolean("RangeGridLinesVisible"));
				

				

				myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
			}
		});
	
		jp1.add(JCheckB);



		// The last row uses FlowLayout, which centers the ok and color buttons at their preferred
		// sizes.
		buttonPanel = new JPanel(new FlowLayout());
		JButton okB = new JButton("ok");
		okB.setFont(this.getFont());
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The repaint must come before dispose, while the chart panel still shows the
				// settings stored through the listeners.
				okPressed(); //repaint plots
				// Disposing ends the modal dialog, which lets the blocked setVisible call in show
				// return.
				dispose();
			}
		});
		buttonPanel.add(okB);

		JButton colorB = new JButton("Set color");
		colorB.setFont(this.getFont());
		colorB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the color dialog on top of this still-open modal dialog.
				choseColors();
				
			}
		});
		buttonPanel.add(colorB);
		// The color button gets its own help target, separate from the dialog-wide entry
		// registered in the constructor.
		HelpSystem.registerHelp(colorB,"jars//GGIG_user_guide.pdf#Setting colors manually");
		
		
		c.gridy=c.gridy+1;
		GL.setConstraints(buttonPanel,c);
		
		
		content.add(buttonPanel);
		// Adds a 10-pixel empty margin around the whole content.
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		// "South" is BorderLayout.SOUTH. The content pane uses BorderLayout by default, so content
		// takes that region and pack sizes the dialog around it.
		cPane.add("South", content);
	}
	private void choseColors() {
		// A new color dialog is built on each click, from the owner frame, chart and view this
		// dialog holds, and shown with this dialog as its argument.
		ColorsChoserDialogue dlg = new ColorsChoserDialogue(frame,myAgpJFreeChart, myAgpDataView);
		dlg.show(this);
	}
	/**
	 * Make the dialog visible.
	 *
	 * @param owner
	 *            the owner of the dialog, that is the thing to which it is
	 *            relative.
	 */
	public void show(Container owner) {
		Container cPane = getContentPane();
		// Content is rebuilt on every call, so reopening the dialog shows the chart's current
		// stored values.
		showMe(cPane);

		setLocationRelativeTo(owner);
		setLocation(new Point(100, 100));

		// pack sizes the window to the preferred sizes of the freshly built panels. It has to
		// follow showMe, or the dialog would size itself to an empty pane.
		pack();
		// Because the dialog is modal, this call blocks until ok disposes it or the window is
		// closed.
		setVisible(true);
		toFront();
	}

}
