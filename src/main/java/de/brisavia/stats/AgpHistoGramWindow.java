/*
 * Draws a histogram or cumulative distribution of the values held by an AgpMapClasses object, with
 * a box-and-whisker strip above the bars and a text summary of statistics below them. show places
 * the frame on the desktop of the data view's spread, or hides it when the view's histogram flag
 * is off. showMe builds the controls, drawing panel and text area, and each control changes a
 * setting field and then calls updateMe to redraw. The inner panel reads every value, statistic
 * and class limit from myAMC on each paint. dispose clears the text area and resets the data
 * view's histogram flag.
 */
package de.brisavia.stats;

import de.brisavia.GUIElements.AgpDesktopManager;
import de.brisavia.map.AgpMapClasses;
import de.brisavia.tableView.AgpDataView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AgpHistoGramWindow extends JInternalFrame {
	private static final long serialVersionUID = 1L;
	private AgpMapClasses myAMC;
	private distPanel myDistPanel;
	private JTextArea JT;
	private AgpDataView ADVT;
	private DecimalFormat DF;
	/**
	 * These values are indexes into distGraphModes and the combo box selection; fill only tests
	 * for CUMMULATIVE, so any other value draws plain frequencies.
	 */
	public final static int CUMMULATIVE = 0;
	public final static int FREQUENCY = 1;


	/**
	 * Only the number format and title are taken here; myDistPanel and JT stay null until show
	 * builds the content.
	 */
	public AgpHistoGramWindow(AgpMapClasses Parent, AgpDataView ADVT) {
		myAMC = Parent;
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		DF = ADVT.getDF();
		this.setTitle("Histogram for : " + ADVT.getTitle());
		this.ADVT = ADVT;
	}

	public void setAgpMapClasses(AgpMapClasses v) {
		myAMC = v;
	}

	/**
	 * Requires that showMe has run, since it sets JT and myDistPanel; DF is re-read so that a
	 * format change in the data view shows up.
	 */
	private void updateMe() {
		DF = ADVT.getDF();
		JTUpdate();
		myDistPanel.invalidate();
		myDistPanel.repaint();
	}

	// marks the histogram as hidden in the owning data view
	public void dispose() {
		// With JT null, the next showMe creates a fresh text area.
		JT = null;
		ADVT.setShowHistogram(false);

	}

	/**
	 * Paints the whole chart in paint; fill works on a copy of the Graphics so its color and
	 * stroke changes stay local, and the copy is disposed at the end.
	 */
	private class distPanel extends JPanel {

		private static final long serialVersionUID = 5549079483117040491L;

		public void paint(Graphics g) {
			Rectangle bounds = this.getBounds();
			fill(g, 0, 0, (int) bounds.getWidth(), (int) bounds.getHeight());
		}

		void fill(Graphics g, int x, int y, int w, int h) {
			Graphics2D ng =(Graphics2D) g.create();
			ng.setColor(Color.white);
			ng.fillRect(x, y, w, h);
			float maxClassSize = 0;
			// The bin count is nFreqCols capped at Xn-1 but never below 3; e.g. nFreqCols 100 with
			// 20 values gives 19 bins, while 2 values still give 3.
			int nDistClass = Math.round(Math.max(3, Math.min(getnFreqCols(),
					myAMC.getXn() - 1)));
			float[] distClassSize = new float[nDistClass];
			float[] xs = myAMC.getXs();
			float[] ws = myAMC.getWs();
			float[] ss = myAMC.getSs();
			float xMin, xMax, xSpread;
			// The axis range is clamped to Q1-3*IQR..Q3+3*IQR inside the data range; e.g. Q1=10,
			// Q3=20, Xmin=0, Xmax=100 gives xMin=max(0,-20)=0 and xMax=min(100,50)=50.
			if (legendToIQR3) {
				xMin = Math.max(myAMC.getXmin(), myAMC.getQ1() - 3
						* (myAMC.getQ3() - myAMC.getQ1()));
				xMax = Math.min(myAMC.getXmax(), myAMC.getQ3() + 3
						* (myAMC.getQ3() - myAMC.getQ1()));
			} else {
				xMax = myAMC.getXmax();
				xMin = myAMC.getXmin();
			}
			xSpread = xMax - xMin;

			boolean useAreaWeights = myAMC.getBoolean("UseAreaWeights");
			boolean usePolygonScale = myAMC.getBoolean("UsePolygonScale");

			// Each bin covers [xLow, xUp), but the first bin also takes every value below it and
			// the last every value at or above it, so values outside a clamped range pile into the
			// end bins. With area weights each value counts ws[j], or ws[j]*ss[j] when polygon
			// scale is also on.
			for (int iClass = 0; iClass < nDistClass; iClass++) {
				float xLow = (xSpread * iClass) / nDistClass + xMin;
				float xUp = (xSpread * (iClass + 1)) / nDistClass + xMin;
				distClassSize[iClass] = 0;
				try {
					for (int j = 0; j < myAMC.getXn(); j++) {
						if ((xs[j] >= xLow || iClass == 0)
								&& (xs[j] < xUp || iClass == nDistClass - 1))
							if (useAreaWeights && usePolygonScale)
								distClassSize[iClass] += ws[j] * ss[j];
							else if (useAreaWeights)
								distClassSize[iClass] += ws[j];
							else
								distClassSize[iClass]++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// In cumulative mode each bin carries the running total, so maxClassSize ends up
				// equal to the last bin.
				if (iClass != 0 && getDistGraphMode() == CUMMULATIVE)
					distClassSize[iClass] += distClassSize[iClass - 1];
				maxClassSize = Math.max(maxClassSize, distClassSize[iClass]);
			}
			// Vertical space is split into four text lines of legend, 50 px for the box plot and
			// hh for the bars; the bars get 80% of the width with a 10% margin each side, and
			// origin is their bottom-left corner.
			int legendHeight = (ng.getFontMetrics().getAscent() + ng
					.getFontMetrics().getDescent()) * 4;
			int boxAndWhiskerHeight = 50;
			int ww = w - 2 * w / 10;
			int hh = h - legendHeight - boxAndWhiskerHeight;
			Point origin = new Point(Math.round(x + w / 10), Math
					.round(y + hh + legendHeight * 15 / 40
							+ boxAndWhiskerHeight));
			int xpos;
			String S;
			// create the axes
			ng.setColor(Color.black);
			ng.drawLine(origin.x - 5, origin.y, (origin.x + ww
					+ 5), origin.y);
			ng.drawLine(origin.x, origin.y + 5, origin.x,
					origin.y - hh - 5);
			// label Y axis
			S = Integer.valueOf(Math.round(maxClassSize)).toString();
			ng.drawString(S, (origin.x - ng.getFontMetrics().stringWidth(
					S) - 10), (origin.y - hh + ng.getFontMetrics()
					.getAscent() / 2));
			ng.drawLine(origin.x, origin.y - hh,
					(origin.x - 5), origin.y - hh);
			// label xAxis
			xpos = origin.x + ww;
			S = myAMC.getDecimalFormat().format(xMax);
			ng.drawString(S, (xpos - ng.getFontMetrics()
					.stringWidth(S) / 2), (origin.y
					+ ng.getFontMetrics().getAscent() * 15 / 10));
			ng.drawLine(xpos, (origin.y
					+ ng.getFontMetrics().getAscent() / 2), xpos,
					origin.y);
			S = myAMC.getDecimalFormat().format(xMin);
			xpos = origin.x;
			ng.drawString(S, (xpos - ng.getFontMetrics()
					.stringWidth(S) / 2), (origin.y
					+ ng.getFontMetrics().getAscent() * 15 / 10));
			ng.drawLine(xpos, (origin.y
					+ ng.getFontMetrics().getAscent() / 2), xpos,
					origin.y);
			xpos = origin.x + ww / 2;
			S = myAMC.getDecimalFormat().format((xMin + xMax) / 2);
			ng.drawString(S, (xpos -
					ng.getFontMetrics()
							.stringWidth(S) / 2),
					(origin.y + ng
							.getFontMetrics().getAscent() * 15 / 10));
			ng.drawLine(xpos, (origin.y
					+ ng.getFontMetrics().getAscent() / 2), xpos,
					origin.y);

			ng.setColor(Color.black);
			BasicStroke myStroke = (BasicStroke) (ng.getStroke());
			ng.setStroke(myStroke);
			int height;
			// Bar width is the integer share of ww, at least 2 px; e.g. ww=400 with 19 bins gives
			// 21 px, covering 399 px.
			int spread = Math.max(2, Math.round(ww / nDistClass));
			float xLow = myAMC.getXmin();
			for (int iClass = 0; iClass < nDistClass; iClass++) {
				height = Math.round((hh * distClassSize[iClass])
						/ maxClassSize);
				xLow = (xSpread * iClass) / nDistClass + xMin;
				float xUp = (xSpread * (iClass + 1)) / nDistClass + xMin;
				xpos = origin.x
						+ Math.round((ww * (xLow - xMin)) / xSpread);
				float xMid = (xLow + xUp) / 2;
				// End bins take the color of their outer limit, inner bins the color of their
				// midpoint.
				if (iClass == 0)
					ng.setColor(myAMC.colorForValue(xLow));
				else if (iClass == nDistClass - 1)
					ng.setColor(myAMC.colorForValue(xUp));
				else
					ng.setColor(myAMC.colorForValue(xMid));
				ng.fillRect(xpos, origin.y - height, spread, height);
				// Outlines are skipped on bars 3 px wide or less so narrow bars keep their fill
				// color.
				if (spread > 3) {
					ng.setColor(Color.black);
					ng.drawRect(xpos, origin.y - height, spread, height);
				}
			}
			ng.setColor(Color.black);
			// Dashed stroke for the class limit lines drawn over the bars.
			float[] dash = new float[3];
			dash[0] = 2; // dash length
			dash[1] = 0;
			dash[2] = 1;
			ng.setStroke(new BasicStroke(myStroke.getLineWidth(), myStroke
					.getEndCap(), myStroke.getLineJoin(), myStroke
					.getMiterLimit(), dash, 5.0f));
			Vector<Float> ClassLimits = myAMC.getClassLimits();
			int oldpos = -10;
			// Draws the interior limits ClassLimits[1..nClasses-1], clamped into the plot; the
			// loop does not run when getXmax equals getXmin.
			for (int iClass = 0; iClass < myAMC.getInt("nClasses") - 1
					&& myAMC.getXmax() != myAMC.getXmin(); iClass++) {
				float xLimit = (ClassLimits.get(iClass + 1)).floatValue();
				S = DF.format(xLimit);
				xpos = origin.x
						+ Math.round((ww * (xLimit - xMin)) / xSpread);
				xpos = Math.max(xpos, origin.x);
				xpos = Math.min(xpos, origin.x + ww);
				// A label is drawn only if its left edge lies more than 2 px past the previous
				// label's right edge (oldpos starts at -10); the limit line is drawn either way.
				if (xpos - ng.getFontMetrics().stringWidth(S) / 2 > oldpos + 2) { // check
					// we
					// put
					// labels
					// not
					// too
					// close
					ng.drawString(S, (xpos - (ng.getFontMetrics()
							.stringWidth(S) / 2)), origin.y - hh - 10);
					oldpos = xpos + ng.getFontMetrics().stringWidth(S) / 2;
				}
				ng.drawLine(xpos, origin.y,
						xpos, origin.y - hh - 5);
			}
			ng.setStroke(myStroke);
			ng.setColor(Color.green);
			int iLow, xStart, xEnd, xMid;
			// Moves origin up above the bars and their labels for the box plot.
			origin.y = (int) (origin.y - (hh + 40 + ng.getFontMetrics()
					.getAscent() * 1.5));
			// Green box from Q1 to Q3, 30 px high, with a line at the median.
			xStart = origin.x
					+ Math.round((ww * (myAMC.getQ1() - xMin)) / xSpread);
			xEnd = origin.x
					+ Math.round((ww * (myAMC.getQ3() - xMin)) / xSpread);
			xMid = origin.x
					+ Math.round((ww * (myAMC.getXmedian() - xMin))
							/ xSpread);
			ng.drawRect(xStart, origin.y, xEnd - xStart, 30);
			ng.drawLine(xMid, origin.y, xMid, origin.y + 30);
			ng.setColor(Color.blue);
			int iHi;
			// Blue whiskers reach 1.5 box widths beyond the box, clamped to the plot; e.g. a box
			// from 100 to 140 px gives whiskers at 40 and 200.
			iLow = Math.max(origin.x, xStart - 3 * (xEnd - xStart) / 2);
			ng.drawLine(iLow, origin.y + 15, xStart, origin.y + 15);
			ng.drawLine(iLow, origin.y, iLow, origin.y + 30);
			iHi = Math.min(origin.x + ww, xEnd + 3 * (xEnd - xStart) / 2);
			ng.drawLine(xEnd, origin.y + 15, iHi, origin.y + 15);
			ng.drawLine(iHi, origin.y, iHi, origin.y + 30);
			float[] dash2 = new float[3];
			dash2[0] = 1; // dash length
			dash2[1] = 0;
			dash2[2] = 2;
			ng.setStroke(new BasicStroke(myStroke.getLineWidth(), myStroke
					.getEndCap(), myStroke.getLineJoin(), myStroke
					.getMiterLimit(), dash2, 5.0f));
			ng.setColor(Color.red);
			// Red dotted extension out to 3 box widths; the end tick appears only when 3*IQR
			// reaches past the data limit or the range is not clamped.
			int iLow2 = Math.max(origin.x, xStart - 3 * (xEnd - xStart));
			if (myAMC.getQ1() - 3 * (myAMC.getQ3() - myAMC.getQ1()) <= myAMC
					.getXmin()
					|| !legendToIQR3)
				ng.drawLine(iLow2, origin.y + 10, iLow2, origin.y + 20);
			ng.drawLine(iLow2, origin.y + 15, iLow, origin.y + 15);
			int iHi2 = Math.min(origin.x + ww, xEnd + 3 * (xEnd - xStart));
			if (myAMC.getQ3() + 3 * (myAMC.getQ3() - myAMC.getQ1()) >= myAMC
					.getXmax()
					|| !legendToIQR3)
				ng.drawLine(iHi2, origin.y + 10, iHi2, origin.y + 20);
			ng.drawLine(iHi, origin.y + 15, iHi2, origin.y + 15);
			ng.setColor(Color.blue);
			// Blue ticks at mean-stddev, mean and mean+stddev (i = -1, 0, 1), each drawn only if
			// it falls within xMin..xMax.
			float i = -1;
			float xLimit;
			while (i < 2) {
				xLimit = myAMC.getXmean() + i * myAMC.getXstddev();
				if (xLimit >= xMin && xLimit <= xMax) {
					xpos = origin.x
							+ Math.round((ww * (xLimit - xMin)) / xSpread);
					ng.drawLine(xpos, origin.y, xpos, origin.y + 30);
				}
				i++;
			}
			ng.dispose();
		}
	}

	/**
	 * Rewrites the tab-separated summary from myAMC; the area sum line appears only with area
	 * weights. JT must not be null.
	 */
	private void JTUpdate() {
		JT.setText("");
		JT.append("n\t" + (int) myAMC.getXn() + "\n");
		if (myAMC.getBoolean("UseAreaWeights"))
			JT.append("Area sum\t" + DF.format(myAMC.getXnw()) + "\n");
		JT.append("Min\t" + DF.format(myAMC.getXmin()) + " \n");
		JT.append("Q1\t" + DF.format(myAMC.getQ1()) + " \n");
		JT.append("Median\t" + DF.format(myAMC.getXmedian()) +
				"\t\t" + "Mean\t" +
				DF.format(myAMC.getXmean()) + "\n");
		JT.append("Q3\t" + DF.format(myAMC.getQ3()) + "\n");
		JT.append("Max\t" + DF.format(myAMC.getXmax()) + "\n");
		JT.append("IQR\t" +
				DF.format(myAMC.getQ3() - myAMC.getQ1()) + "\t\t" +
				"Std.Dev\t" +
				DF.format(myAMC.getXstddev()) + "\n");
		JT.setEditable(false);
	}

	/**
	 * Rebuilds the content pane from scratch so that repeated show calls do not stack components:
	 * row 0 holds the controls, row 1 the chart and row 2 the text area, which is reused if it
	 * exists.
	 */
	private void showMe(Container cPane) {
		cPane.removeAll();
		GridBagLayout GL = new GridBagLayout();
		cPane.setLayout(GL);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;

		c.weightx = 1.0;
		c.gridy = 0;
		JPanel JFrequ = new JPanel();
		c.gridwidth = GridBagConstraints.REMAINDER; // start new row
		GL.setConstraints(JFrequ, c);
		cPane.add(JFrequ);
		
		
		final JComboBox<String> compoB = new JComboBox<String>(getDistGraphModes());
		compoB.setSelectedIndex(getDistGraphMode());
		compoB.setToolTipText("Define how the distribution graph is drawn");
		compoB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setDistGraphMode(((JComboBox<?>) e.getSource()).getSelectedIndex());
				updateMe();
			}
		});
		JPanel jp = new JPanel();
		jp.add(compoB);
		JFrequ.add(jp);
		JLabel JL;
		JL = new JLabel("Frequency groups: ");
		JFrequ.add(JL);
		// The spinner allows 2 to 500 groups; fill still caps the count by the number of values.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(getnFreqCols(),
				2, 500, 1));
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setnFreqCols(((Integer) ((JSpinner) e.getSource()).getValue())
						.intValue());
				updateMe();
			}
		});
		JFrequ.add(spinner);

		final JCheckBox JCheckB = new JCheckBox(
				"Restrict legend to Q1-3*IQR/Q3+3*IQR", legendToIQR3);
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Toggles the field rather than reading the box, relying on one item event per
				// change to keep both in step.
				legendToIQR3 = !legendToIQR3;
				updateMe();
			}
		});
		JFrequ.add(JCheckB);

		c.weightx = 1.0;
		myDistPanel = new distPanel();
		myDistPanel.setBackground(Color.white);
		myDistPanel.setPreferredSize(new Dimension(200, 250));

		c.weighty = 1.0; // request any extra vertical space
		c.gridy++;
		c.gridwidth = GridBagConstraints.REMAINDER; // start new row
		GL.setConstraints(myDistPanel, c);
		cPane.add(myDistPanel);

		if (JT == null)
			JT = new JTextArea(8, 25);
		JT.setFont(this.getFont());
		c.weighty = 1.0; // request any extra vertical space
		c.gridy++;
		GL.setConstraints(JT, c);
		cPane.add(JT);

		JTUpdate();

	}

	/**
	 * Always removes the frame from the desktop first so that re-adding it cannot duplicate it;
	 * when the view's flag is off the frame is hidden and only the windows menu is rebuilt.
	 */
	public void show(Container owner) {
		Container cPane = getContentPane();

		ADVT.getMyAgpSpread().getMyDesktopPane().remove(this);
		if (!ADVT.getShowHistogram()) {
			this.setVisible(false);
			ADVT.getMyAgpSpread().rebuildWindowsMenu();
			return;
		}
		showMe(cPane);
		pack();
		this.setVisible(true);
		ADVT.getMyAgpSpread().getMyDesktopPane().add(this);
		// A new AgpDesktopManager built around this frame is installed on the desktop pane each
		// time the frame is shown.
		ADVT.getMyAgpSpread().getMyDesktopPane().setDesktopManager(new AgpDesktopManager( this ));
		ADVT.getMyAgpSpread().rebuildWindowsMenu();
		toFront();
	}

	/**
	 * Starts in cumulative mode; the value is the combo box index.
	 */
	private int distGraphMode = CUMMULATIVE;

	public int getDistGraphMode() {
		return distGraphMode;
	}

	public void setDistGraphMode(int value) {
		distGraphMode = value;
	}

	/**
	 * Order must match CUMMULATIVE and FREQUENCY, since the selected index is stored as the mode.
	 */
	final String[] distGraphModes = { "Cummulative distribution graph",
			"Frequency graph" };

	public String[] getDistGraphModes() {
		return distGraphModes;
	}

	/**
	 * Requested number of bins, default 100, before fill caps it.
	 */
	private int nFreqCols = 100;

	public int getnFreqCols() {
		return nFreqCols;
	}

	public void setnFreqCols(int value) {
		nFreqCols = value;
	}

	/**
	 * False draws the full data range; true clamps the axis to three IQRs around the box.
	 */
	private boolean legendToIQR3 = false;

}
