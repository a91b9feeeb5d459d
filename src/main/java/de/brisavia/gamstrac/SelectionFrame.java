/*
 * Builds the top-left internal frame where the user picks a variable, an equation and one element
 * per dimension set, and sets two display toggles. The constructor creates the variable and
 * equation JLists and stores them into gamsTrac, with list models that read gamsTrac's name lists
 * directly. Selection listeners push the chosen symbol back through setSelectedGdxSymbol and
 * refresh the views. buildList must run after those lists exist, since it rebuilds the dimension
 * combo boxes from gamsTrac.dimSets and then refreshes both lists.
 */
package de.brisavia.gamstrac;

import de.brisavia.GUIElements.AgpGUIColors;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectionFrame extends JInternalFrame {

    private static final long serialVersionUID = 1L;

    final GamsTrac gamsTrac;

    private JPanel dimPanel;

    /**
     * Holds the dimension combo boxes in the same order as gamsTrac.dimSets; buildList replaces it
     * with a fresh vector each time.
     */
    private Vector<JComboBox<String>> selBoxes;

    /**
     * Serves items straight from the given vector, while the selected item stays in the inherited
     * DefaultComboBoxModel state; changes to the vector show up without any change event.
     */
    private class ComboBoxModelT extends DefaultComboBoxModel<String> {
        private static final long serialVersionUID = -237219647291006222L;

        Vector<String> t;

        ComboBoxModelT(Vector<String> t) {
            this.t = t;
        }

        @Override
        public String getElementAt(int index) {
            return t.elementAt(index);
        }

        @Override
        public int getSize() {
            return t.size();
        }
    }

    /**
     * Reads gamsTrac.varNameList on every call and never fires list events, so the JList shows new
     * contents only after something refreshes it, such as updateUI in buildList.
     */
    private ListModel<String> varsListModel = new AbstractListModel<String>() {
        private static final long serialVersionUID = -948086724839961793L;

        @Override
        public int getSize() {
            return gamsTrac.varNameList.size();
        }

        @Override
        public String getElementAt(int i) {
            return gamsTrac.varNameList.get(i);
        }

    };

    private ListModel<String> equListModel = new AbstractListModel<String>() {
        private static final long serialVersionUID = 6699321905771751091L;

        @Override
        public int getSize() {
            return gamsTrac.equNameList.size();
        }

        @Override
        public String getElementAt(int i) {
            return gamsTrac.equNameList.get(i);
        }
    };

    SelectionFrame(GamsTrac gamsTrac) {
        super("Selection", true, false, true, true);
        this.gamsTrac = gamsTrac;

        // The frame takes the desktop width minus 500 pixels, matching the 500-pixel strip where
        // RefFrame is placed at the right edge.
        int w = gamsTrac.myDesktopPane.getWidth() - 500;
        JPanel topPanel = new JPanel();
        topPanel.setPreferredSize(new Dimension(w, 150));
        topPanel.setBackground(AgpGUIColors.creme);

        dimPanel = new JPanel();
        dimPanel.setOpaque(false);
        dimPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        dimPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
        topPanel.add(dimPanel);

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new GridLayout(1, 2, 0, 0));
        listPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        listPanel.setOpaque(false);

        JPanel p = new JPanel();
        p.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        p.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
        p.setOpaque(false);

        JPanel p1 = new JPanel();
        p1.setLayout(new GridLayout(2, 1, 0, 0));
        p1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        p1.setOpaque(false);

        // Each toggle flips the gamsTrac flag instead of reading the box, so box and flag agree
        // only because the box starts from the flag's current value.
        JCheckBox jcb = new JCheckBox("Use indents in equation output", gamsTrac.useEquationIndents);
        jcb.setOpaque(false);
        jcb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                gamsTrac.useEquationIndents = !gamsTrac.useEquationIndents;
                gamsTrac.updateEquView();
            }
        });
        p1.add(jcb);

        jcb = new JCheckBox("Use small font for non-selected var terms", gamsTrac.useSmallFont);
        jcb.setOpaque(false);
        jcb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                gamsTrac.useSmallFont = !gamsTrac.useSmallFont;
                gamsTrac.updateEquView();
            }
        });
        p1.add(jcb);
        p.add(p1);

        p.add(new JLabel("Variable selection"));
        gamsTrac.varNameJList = new JList<String>(varsListModel);
        gamsTrac.varNameJList.setVisibleRowCount(4);
        // A selection change sets curSelectedVar only while processVarUpdates is true and a value
        // is selected, but the variable frame is refreshed on every event once it exists.
        gamsTrac.varNameJList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (gamsTrac.processVarUpdates) {
                    String s = gamsTrac.varNameJList.getSelectedValue();
                    if (s != null) {
                        gamsTrac.curSelectedVar = s;
                        gamsTrac.setSelectedGdxSymbol(s);
                    }
                }
                if (gamsTrac.varFrame != null)
                    gamsTrac.varFrame.updateVarView();
            }
        });
        JScrollPane sp = new JScrollPane(gamsTrac.varNameJList);
        // Scrolls to the selected range only when both ends of a selection exist, because
        // getCellBounds needs valid indices.
        if (gamsTrac.varNameJList.getMinSelectionIndex() != -1 && gamsTrac.varNameJList.getMaxSelectionIndex() != -1) {
            gamsTrac.varNameJList.scrollRectToVisible(
                    gamsTrac.varNameJList.getCellBounds(gamsTrac.varNameJList.getMinSelectionIndex(), gamsTrac.varNameJList.getMaxSelectionIndex()));
        }
        p.add(sp);
        listPanel.add(p);

        p = new JPanel();
        p.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        p.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
        p.setOpaque(false);
        p.add(new JLabel("Equation selection"));
        gamsTrac.equNameJList = new JList<String>(equListModel);
        gamsTrac.equNameJList.setVisibleRowCount(4);
        // Unlike the variable list, this listener has no processVarUpdates gate and redraws the
        // equation view on every event, even when the selection is cleared.
        gamsTrac.equNameJList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                String s = gamsTrac.equNameJList.getSelectedValue();
                if (s != null) {
                    gamsTrac.setSelectedGdxSymbol(s);
                }
                gamsTrac.updateEquView();
            }
        });
        sp = new JScrollPane(gamsTrac.equNameJList);
        if (gamsTrac.equNameJList.getMinSelectionIndex() != -1 && gamsTrac.equNameJList.getMaxSelectionIndex() != -1) {
            gamsTrac.equNameJList.scrollRectToVisible(
                    gamsTrac.equNameJList.getCellBounds(gamsTrac.equNameJList.getMinSelectionIndex(), gamsTrac.equNameJList.getMaxSelectionIndex()));
        }
        p.add(sp);
        listPanel.add(p);

        topPanel.add(listPanel);
        topPanel.doLayout();
        topPanel.setVisible(true);
        getContentPane().add(topPanel);
        setSize(topPanel.getPreferredSize());
        setLocation(0, 0);
        setVisible(true);

    }

    /**
     * Creates one labelled, non-editable combo box per dimension set, pairing dimSets and dimNames
     * by index, so dimNames needs at least as many entries as dimSets. Each set must be non-empty,
     * since setSelectedIndex(0) throws on an empty model. The listener is attached after the first
     * selection, so building fires no event to gamsTrac, and each box is named after its
     * dimension.
     */
    void buildList() {
        setSelBoxes(new Vector<JComboBox<String>>());
        // Drops the boxes of the previous build before the new ones are added.
        dimPanel.removeAll();
        dimPanel.validate();

        int iDim = 0;
        for (Vector<String> t : gamsTrac.dimSets) {
            JPanel jp = new JPanel();
            jp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            jp.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
            jp.setOpaque(false);
            String name = gamsTrac.dimNames.get(iDim++);
            jp.add(new JLabel(name));

            JComboBox<String> jc = new JComboBox<String>();
            jc.setModel(new ComboBoxModelT(t));
            getSelBoxes().add(jc);
            jc.setEditable(false);
            jc.setSelectedIndex(0);
            jc.setName(name);
            jc.addActionListener(gamsTrac);
            jp.add(jc);

            dimPanel.add(jp);
        }

        dimPanel.doLayout();
        // updateUI makes the lists re-read their models, which fire no events of their own.
        gamsTrac.varNameJList.updateUI();
        gamsTrac.equNameJList.updateUI();

    }

    public Vector<JComboBox<String>> getSelBoxes() {
        return selBoxes;
    }

    public void setSelBoxes(Vector<JComboBox<String>> selBoxes) {
        this.selBoxes = selBoxes;
    }

}
