/*
 * Shows a modal dialog for choosing which indices of one view dimension of the data cube are
 * selected, by mouse or by typed patterns. Each list column (labels, plus keys when any key
 * differs from its label) has a text field and three buttons whose listeners run parse to build
 * selTreeSet and then copy it into the list selection. Both lists share one selection model, so
 * every read and write through myList[CODES] also covers the keys list. The constructor waits in
 * the modal setVisible call until OK or Cancel disposes the dialog, and getSelectedIndices writes
 * the shared selection into the list the caller passed in.
 */
package de.brisavia.tableView;

import de.brisavia.ggig.HelpSystem;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

public class AgpCodeSel extends JDialog
{

	private static final long	serialVersionUID	= 1L;

	/**
	 * Index of the labels list and field, and the mode under which parse and indexOf compare
	 * against getCode.
	 */
	final int							CODES					= 0;

	/**
	 * Index of the keys list and field; comparisons in this mode use getKey.
	 */
	final int							KEYS					= 1;

	/**
	 * parse mode: start from an empty set and add matches.
	 */
	final int							CLEAR					= 0;

	/**
	 * parse mode: start from the current list selection and add matches.
	 */
	final int							ADD					= 1;

	/**
	 * parse mode: start from the current list selection and remove matches.
	 */
	final int							REMOVE				= 2;

	/**
	 * Number of selectable entries, indices 0..nCodes-1; when the dimension has stats, getNStats()
	 * entries are left out.
	 */
	private int							nCodes;

	/**
	 * Working set filled by parse and copied into the list selection by the button listeners.
	 */
	private TreeSet<Integer>		selTreeSet;

	/**
	 * The caller's list itself; getSelectedIndices clears and refills this same object.
	 */
	private ArrayList<Integer>		sel;

	/**
	 * Copy of the selection at construction, restored by Cancel, and by OK when nothing is
	 * selected.
	 */
	private int[]						oriSel;

	/**
	 * Where the next indexOf search begins; set to each hit, so tokens given in list order are
	 * found after few comparisons.
	 */
	private int							oldpos				= 0;

	private int							viewDim;

	/**
	 * Labels list at CODES and, if shown, keys list at KEYS; the keys list uses the labels list's
	 * selection model.
	 */
	private JList<String>[]			myList				= new JList[2];

	private AgpDataView				myAgpDataView;

	/**
	 * Finds an entry equal to tok, in labels or keys per mode, searching circularly from oldpos to
	 * nCodes-1 and then from 0; returns its index and stores it in oldpos, or returns -1 with
	 * oldpos unchanged. E.g. with oldpos 5 and a match only at 2, entries 5..nCodes-1 are checked
	 * first, then 0..2.
	 */
	int indexOf(String tok, int mode)
	{
		int i;
		for (i = oldpos; i < nCodes; i++)
		{
			String compare;
			if (mode == CODES)
				compare = myAgpDataView.getAgpDataCube().getCode(viewDim, i);
			else
				compare = myAgpDataView.getAgpDataCube().getKey(viewDim, i);
			if (compare.equals(tok))
			{
				oldpos = i;
				return i;
			}
		}
		for (i = 0; i < oldpos; i++)
		{
			String compare;
			if (mode == CODES)
				compare = myAgpDataView.getAgpDataCube().getCode(viewDim, i);
			else
				compare = myAgpDataView.getAgpDataCube().getKey(viewDim, i);
			if (compare.equals(tok))
			{
				oldpos = i;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Turns a wildcard string into a regex: '*' becomes '.*', '?' becomes '.', regex
	 * metacharacters are backslash-escaped, and '^' or '$' is added when the first or last
	 * character is a wildcard. E.g. 'X*Z' gives 'X.*Z' and '*a.b' gives '^.*a\.b'. The input must
	 * be non-empty, since its first character is read unconditionally.
	 */
	public static String wildCardsToPattern(String wCards)
	{
		StringBuffer b = new StringBuffer();
		char[] wCardsChar = wCards.toCharArray();

		if ("*?".indexOf(wCardsChar[0]) != -1)
			b.append("^");
		for (int i = 0; i < wCardsChar.length; i++)
		{
			if (wCardsChar[i] == '*')
				b.append(".*");
			else if (wCardsChar[i] == '?')
				b.append(".");
			else if ("+()^$.{}[]|\\".indexOf(wCardsChar[i]) != -1)
				b.append('\\').append(wCardsChar[i]);
			else
				b.append(wCardsChar[i]);
		}
		if ("*?".indexOf(wCardsChar[wCardsChar.length - 1]) != -1)
			b.append("$");
		return b.toString();
	}

	/**
	 * Applies the pattern in input to selTreeSet per selMode and returns the set's size. Tokens
	 * are split on ':' and ' ' with the delimiters kept as tokens. A lone '*' token selects all
	 * nCodes (CLEAR, ADD) or empties the set (REMOVE) and returns at once. If the input contains
	 * '*' or '?' anywhere, each token is matched as a wildcard pattern; otherwise tokens are exact
	 * names and 'A : C' forms a range: with A at 3 and C at 7, A marks 3, ':' sets start to 3, and
	 * C marks 4..7.
	 */
	private int parse(String input, int mode, int selMode)
	{
		final String MINUS = ":";
		final String STAR = "*";
		final String FRAGEZEICHEN = "?";
		final String DELIMS = ": ";

		// start is -2 while no range is open; after ':' it holds the last matched index. last is
		// the index of the previous exact-name match.
		int start = -2;
		int last = -1;
		// only a fresh selection starts from an empty set
		if (selMode == ADD || selMode == REMOVE)
		{
			selTreeSet.clear();
			// Reading the labels list also serves KEYS mode, since both lists share one selection
			// model.
			for (int i : myList[CODES].getSelectedIndices())
				selTreeSet.add(i);
		}
		else
			selTreeSet.clear();

		StringTokenizer tokStr = new StringTokenizer(input, DELIMS, true);
		while (tokStr.hasMoreTokens())
		{
			String tok = tokStr.nextToken();
			if (tok.equals(STAR))
			{
				if (selMode == ADD || selMode == CLEAR)
				{
					selTreeSet.clear();
					for (int i = 0; i < nCodes; i++)
						selTreeSet.add(i);
					return nCodes;
				}
				else if (selMode == REMOVE)
				{
					selTreeSet.clear();
					return 0;
				}
			}
			else
			{
				int index;
				// The check is on the whole input, so once any wildcard is present even plain
				// names and the ' ' and ':' tokens are matched as patterns, and no range can form.
				if (input.indexOf(STAR) != -1 || input.indexOf(FRAGEZEICHEN) != -1)
				{
					// here we need wildcard extended to regulare expressions
					String regex = wildCardsToPattern(tok);
					Pattern p = Pattern.compile(regex);
					for (int i = 0; i < nCodes; i++)
					{
						String compare;
						if (mode == CODES)
							compare = myAgpDataView.getAgpDataCube().getCode(viewDim, i);
						else
							compare = myAgpDataView.getAgpDataCube().getKey(viewDim, i);
						Matcher m = p.matcher(compare);
						if (m.matches())
						{
							if (selMode == ADD || selMode == CLEAR)
							{
								if (!selTreeSet.contains(i))
									selTreeSet.add(i);
							}
							else if (selMode == REMOVE)
							{
								if (selTreeSet.contains(i))
									selTreeSet.remove(i);
							}

						}
					}
					// A wildcard token closes any open range.
					start = -2;
				}
				else if ((index = indexOf(tok, mode)) == -1)
				{
					// Tokens that match no entry are skipped, except ':', which opens a range from
					// the last matched index.
					if (tok.equals(MINUS))
						start = last;
				}
				else
				{
					// Without an open range only index itself is marked; after ':' marking resumes
					// just past the previous match, which was already marked.
					if (start == -2)
						start = index;
					else
						start = last + 1;
					for (int i = start; i <= index; i++)
					{
						if (selMode == ADD || selMode == CLEAR)
						{
							if (!selTreeSet.contains(i))
								selTreeSet.add(i);
						}
						else if (selMode == REMOVE)
						{
							if (selTreeSet.contains(i))
								selTreeSet.remove(i);
						}
					}
					last = index;
					start = -2;
				}
			}
		}
		return this.selTreeSet.size();
	}

	/**
	 * Pattern field of each list, indexed by CODES or KEYS.
	 */
	private JTextField[] parseField		= new JTextField[2];

	// Standardkonstruktor: Maskentitel und Vaterframe werden übergeben
	public AgpCodeSel(Frame owner, String title, AgpDataView myAgpDataView1, int viewDim1, ArrayList<Integer> sel)
	{
		super(owner, title, true);
		HelpSystem.registerHelp(getRootPane(), "jars//GGIG_user_guide.pdf#Column and row selection");

		// speichere das Vaterprogramm zum zugriff auf anzeigeparameter
		this.myAgpDataView = myAgpDataView1;
		this.viewDim = viewDim1;
		// selTreeSet starts from the caller's selection; sel is kept to write back into, and
		// oriSel is a separate int copy that later changes to sel do not alter.
		selTreeSet = new TreeSet<Integer>(sel);
		this.sel = sel;
		int n = sel.size();
		this.oriSel = new int[n];
		for (int i = 0; i < n; i++)
			oriSel[i] = sel.get(i);

		// Same count as the list model's getSize, so parse and indexOf stay below the stats
		// entries.
		nCodes = myAgpDataView.getAgpDataCube().getFullLengthOfViewDim(viewDim);
		if (myAgpDataView.getAgpDataCube().hasViewDimStats(viewDim))
			nCodes -= myAgpDataView.getAgpDataCube().getNStats();

		// *************************** Panel ****************************************

		Container contentPane = this.getContentPane();
		GridBagLayout layout = new GridBagLayout();
		contentPane.setLayout(layout);
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 1;
		constraints.weightx = 0;
		constraints.gridy = 0;

		// informtext
		JLabel label = new JLabel("Enter search pattern in field and use buttons, or use mouse to define selections");
		constraints.fill = GridBagConstraints.NONE;
		layout.setConstraints(label, constraints);
		contentPane.add(label);

		// a second list is only shown if some key differs from its code
		boolean hasKeys = false;
		for (int j = 0; j < nCodes && !hasKeys; j++)
			if (!myAgpDataView.getAgpDataCube().getCode(viewDim, j).equals(myAgpDataView.getAgpDataCube().getKey(viewDim, j)))
				hasKeys = true;

		// One grid column for labels, plus one for keys when any key differs.
		int lstMode = CODES + 1;
		if (hasKeys)
			lstMode++;

		JPanel selPanel = new JPanel(new GridLayout(1, lstMode));
		final int NROWS = 20;
		constraints.gridy++;
		constraints.weighty = 20;
		constraints.gridheight = NROWS;
		constraints.fill = GridBagConstraints.BOTH;
		layout.setConstraints(selPanel, constraints);
		for (int i = CODES; i < lstMode; i++)
		{
			// ############ Panel ####################
			GridBagConstraints constraints2 = new GridBagConstraints();
			constraints2.fill = GridBagConstraints.BOTH;
			constraints2.weighty = 1;
			constraints2.weightx = 0;
			constraints2.gridy = 0;
			JPanel curPanel = new JPanel();
			GridBagLayout layout2 = new GridBagLayout();

			curPanel.setLayout(layout2);
			// Captured so the list model below knows whether to show codes or keys.
			final int curMode = i;

			// ##################Parse FeldVerbindung
			parseField[i] = new JTextField();
			parseField[i].setToolTipText("Select either with name, by '*' for all, by wildcards as 'XY?' or 'X*Z' or with ranges as 'XXX : YXZ'");
			final int NCOL = 30;
			parseField[i].setColumns(NCOL);
			parseField[i].setEditable(true);
			constraints2.gridy++;
			constraints2.fill = GridBagConstraints.HORIZONTAL;
			layout2.setConstraints(parseField[i], constraints2);
			curPanel.add(parseField[i]);

			JButton applyButton;
			if (i == CODES)
				applyButton = new JButton("Clear selection, add pattern to labels");
			else
				applyButton = new JButton("Clear selection, add pattern to keys");
			applyButton.setToolTipText("Clear list of selected items, and define the selected items according to the selection pattern entered in the text field");

			if (i == CODES)
			{
				applyButton.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						int rc = parse(parseField[CODES].getText(), CODES, CLEAR);
						if (rc != -1)
						{

							// Clearing first lets indices missing from selTreeSet be deselected;
							// each remaining index is then added singly.
							myList[CODES].clearSelection();
							for (Integer iEle : selTreeSet)
								myList[CODES].addSelectionInterval(iEle, iEle);
						}
					}
				});
			}
			else{
			applyButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					int rc = parse(parseField[KEYS].getText(), KEYS, CLEAR);
					if (rc != -1)
					{
						// myList[KEYS] shares the labels list's selection model, so this updates
						// both lists.
						myList[KEYS].clearSelection();
						for (Integer iEle : selTreeSet)
							myList[KEYS].addSelectionInterval(iEle, iEle);
					}
				}
			});
			}

			constraints2.gridy++;
			constraints2.fill = GridBagConstraints.NONE;
			layout2.setConstraints(applyButton, constraints2);
			curPanel.add(applyButton);

			JButton addButton;
			if (i == CODES)
				addButton = new JButton("Add pattern to labels");
			else
				addButton = new JButton("Add pattern to keys");
			addButton.setToolTipText("Add items to the selection according to the pattern entered in the text field");
			if (i == CODES)
			{
				addButton.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						int rc = parse(parseField[CODES].getText(), CODES, ADD);
						if (rc != -1)
						{

							myList[CODES].clearSelection();
							for (Integer iEle : selTreeSet)
								myList[CODES].addSelectionInterval(iEle, iEle);
						}
					}
				});
			}
			else{
			addButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					int rc = parse(parseField[KEYS].getText(), KEYS, ADD);
					if (rc != -1)
					{
						myList[KEYS].clearSelection();
						for (Integer iEle : selTreeSet)
							myList[KEYS].addSelectionInterval(iEle, iEle);
					}
				}
			});}
			constraints2.gridy++;
			constraints2.fill = GridBagConstraints.NONE;
			layout2.setConstraints(addButton, constraints2);
			curPanel.add(addButton);

			JButton remButton;
			if (i == CODES)
				remButton = new JButton("Remove pattern from labels");
			else
				remButton = new JButton("Remove pattern from keys");
			remButton.setToolTipText("Remove items from the selection according to the pattern entered in the text field");
			if (i == CODES)
			{
				remButton.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						int rc = parse(parseField[CODES].getText(), CODES, REMOVE);
						if (rc != -1)
						{
							myList[CODES].clearSelection();
							// parse seeded the set from the current selection before removing, so
							// re-applying it deselects only the removed indices.
							for (Integer iEle : selTreeSet)
								myList[CODES].addSelectionInterval(iEle, iEle);
						}
					}
				});
			}
			else{
			remButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					int rc = parse(parseField[KEYS].getText(), KEYS, REMOVE);
					if (rc != -1)
					{
						myList[KEYS].clearSelection();
						for (Integer iEle : selTreeSet)
							myList[KEYS].addSelectionInterval(iEle, iEle);
					}
				}
			});
			}
			
			constraints2.gridy++;
			constraints2.fill = GridBagConstraints.NONE;
			layout2.setConstraints(remButton, constraints2);
			curPanel.add(remButton);

			// neues ListModel
			ListModel<String> myListModel = new AbstractListModel<String>()
			{

				private static final long serialVersionUID = 4559012319574991736L;

				@Override
				public int getSize()
				{
					// Gives the same count as nCodes, so list rows and parse indices line up.
					return myAgpDataView.getAgpDataCube().getFullLengthOfViewDim(viewDim)
							- (myAgpDataView.getAgpDataCube().hasViewDimStats(viewDim) ? myAgpDataView.getAgpDataCube().getNStats() : 0);
				}

				@Override
				public String getElementAt(int index)
				{
					if (curMode == CODES)
						return myAgpDataView.getAgpDataCube().getCode(viewDim, index);
					else
						return myAgpDataView.getAgpDataCube().getKey(viewDim, index);
				}

			};

			myList[i] = new JList<String>(myListModel);
			// Sharing the model ties a row in the keys list to the same row in the labels list,
			// and lets getSelectedIndices, OK and copyOriginalSelection work through myList[CODES]
			// alone.
			if (i == KEYS)
				myList[1].setSelectionModel(myList[CODES].getSelectionModel());
			myList[i].setToolTipText("Codes can be selected with the mouse");

			// compute required width of list
			if (i == CODES)
				myList[i].setPrototypeCellValue(myAgpDataView.getAgpDataCube().getCode(viewDim, 0));
			else
				myList[i].setPrototypeCellValue(myAgpDataView.getAgpDataCube().getKey(viewDim, 0));

			final int NVROWS = 20;
			myList[i].setVisibleRowCount(NVROWS);
			// On the shared model the second pass sets the same indices again.
			myList[i].setSelectedIndices(oriSel);

			JScrollPane scrollPane = new JScrollPane(myList[i]);
			constraints2.gridy++;
			final int HOFFSET = 40;
			constraints2.weighty = HOFFSET;
			constraints2.gridheight = HOFFSET;
			constraints2.fill = GridBagConstraints.BOTH;
			layout2.setConstraints(scrollPane, constraints2);

			curPanel.add(scrollPane);
			selPanel.add(curPanel);
		}
		contentPane.add(selPanel);

		// ******************************** Buttons ********************************
		JPanel buttonPanel = new JPanel();
		// Moves to row 41, below rows 1..20 spanned by selPanel, so the buttons sit under the
		// lists.
		constraints.gridy += 40;
		constraints.weighty = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		layout.setConstraints(buttonPanel, constraints);
		contentPane.add(buttonPanel);

		// ok Button
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// re-add the original selection if nothing is selected
				if (myList[CODES].getSelectedIndices().length == 0)
					copyOriginalSelection();
				// dispose ends the modal wait in the constructor's setVisible call.
				dispose();
			}
		});
		buttonPanel.add(okButton);

		// cancel Button
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// re-add the original selection
				copyOriginalSelection();
				dispose();
			}
		});
		buttonPanel.add(cancelButton);

		setLocationRelativeTo(owner);
		setLocation(new Point(100, 100));
		setSize(500, 400);
		// Each call only queues a focus request for the labels field on the event thread; the call
		// before setVisible lets it run while the modal dialog is open.
		changeFocus();
		setVisible(true);
		changeFocus();
		toFront();
		changeFocus();
	}

	/**
	 * Restores the original indices as the shared selection.
	 */
	private void copyOriginalSelection()
	{
		// Working on the shared model restores the keys list as well.
		myList[CODES].clearSelection();
		for (Integer iEle : oriSel)
			myList[CODES].addSelectionInterval(iEle, iEle);
	}

	@Override
	public void paint(Graphics g)
	{
		// Paints only the child components, via paintComponents.
		paintComponents(g);
	}

	/**
	 * Returns nothing: it replaces the contents of the caller's sel with the shared selection,
	 * sets the dimension's first table index to 0 when that array covers viewDim, calls addStats
	 * for dimensions with stats, and for dimension 1 with more than 500 selected also passes sel
	 * to the cube through setSelItems; then it disposes the dialog.
	 */
	public void getSelectedIndices()
	{
		int[] curSel = myList[CODES].getSelectedIndices();
		sel.clear();
		if (myAgpDataView.getFirstTableIndex().length > viewDim)
			myAgpDataView.getFirstTableIndex()[viewDim] = 0;
		for (int i = 0; i < curSel.length; i++)
			if (curSel[i] != -1)
				sel.add(curSel[i]);
		if (myAgpDataView.getAgpDataCube().hasViewDimStats(viewDim))
			myAgpDataView.getAgpDataCube().addStats(viewDim);
		if (viewDim == 1 && curSel.length > 500)
		{
			myAgpDataView.getAgpDataCube().setSelItems(sel, viewDim);
		}

		dispose();

	}

	private void changeFocus()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				parseField[CODES].requestFocusInWindow();
			}
		});

	}

}
