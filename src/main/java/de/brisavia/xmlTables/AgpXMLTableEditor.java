/*
 * Builds a Swing editor, shown in six tabs, for an AgpXMLTablesDef: its table definitions, plus
 * five flat item lists (regions, region selection groups, activities, products and Dim5s). A tab
 * is rebuilt from the definition each time it is selected. The Tables tab shows the selected
 * table's fields and embeds an item editor for that table's items. Every item editor is made by
 * buildItemsPanel and shares one set of fields (itemsList, itemComboBoxModel, keyField and the
 * rest). Each build rebinds those fields, so saveItem and deleteItem always act on the most
 * recently built editor. Edits call setChanged on the definition, and closing the frame asks
 * whether to export it.
 */
package de.brisavia.xmlTables;

import de.brisavia.GUIElements.AgpJLabel;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.tableView.AgpDataView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
*
* <p>Diese Klasse
*    bereitet die Bearbeitung der in der XML-Datei gespeicherten Inhalte auf.
*    In einer Oberfläche werden die Tabellendefinitionen, Region-Definitionen,
*    Region-Zuordnungs-gruppen, Aktivitäten, Produkte und Dim5s bereitgestellt.
*    Beim Schließen des Fensters werden Änderungen nach Rückfrage in die
*    XML-Datei geschrieben.
*    </p>
 */
public class AgpXMLTableEditor extends JPanel {

    /**
     * List model that reads and writes the ArrayList handed to its constructor directly, not a
     * copy. Items added or removed here therefore change the definition's own list at once.
     */
    private class ItemComboBoxModel extends DefaultComboBoxModel<String> {
        private static final long serialVersionUID = 1L;
        
        /**
         * Backing list. getSize and getElementAt read it, so the storage inherited from
         * DefaultComboBoxModel is bypassed for everything the JList displays.
         */
        private ArrayList<AgpXMLItem> items;

        public ItemComboBoxModel(ArrayList<AgpXMLItem> items) {
            this.items = items;
        }

        /**
         * Removes from the backing list and reports a content change over rows 0..index instead of
         * a removal. The JList then re-reads getSize; for example, removing index 2 of 5 items
         * leaves a size of 4.
         */
        @Override
        public void removeElementAt(int index) {
            items.remove(index);
            fireContentsChanged(this, 0, index);
        }

        /**
         * Overload taking an AgpXMLItem rather than the inherited String version. It shifts later
         * items right, and index must lie in 0..size or ArrayList throws
         * IndexOutOfBoundsException.
         */
        public void insertElementAt(AgpXMLItem o, int index) {
            items.add(index, o);
            fireContentsChanged(this, 0, index);
        }

        @Override
        public String getElementAt(int index) {
            // The list shows each item by its "Key" value.
            return items.get(index).get("Key");
        }

        @Override
        public int getSize() {
            return items.size();
        }

        public ArrayList<AgpXMLItem> getItems() {
            return items;
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * Tab contents, filled only when their tab is selected, by the change listener in
     * buildContentPanel.
     */
    private JPanel tablesPanel = new JPanel();
    private JPanel regionsPanel = new JPanel();
    private JPanel selgroupsPanel = new JPanel();
    private JPanel activitiesPanel = new JPanel();
    private JPanel productsPanel = new JPanel();
    private JPanel dim5sPanel = new JPanel();

    private JFrame frame;

    /**
     * The definition being edited. Every tab works on lists or arrays obtained from it, and
     * setChanged marks it so that closing the window prompts for export.
     */
    private AgpXMLTablesDef agpXMLTablesDef;

    // Panel f. Einzeldefs
    private JTextField keyField;
    /**
     * Item edit fields, recreated by every buildItemsPanel call. Fields not used by the current
     * kind of editor are set to null, and updateItemPanel and saveItem test for null to decide
     * which properties to show or write.
     */
    private JTextField nameField;
    private JComboBox<String> linkComboBox;
    private JTextField unitField;
    private JTextField aggregField;
    private JTextField longtextField;
    private JTextField selField;

    /**
     * Both refer to the editor built last. Its selected index is used directly as an index into
     * itemComboBoxModel.getItems().
     */
    private JList<String> itemsList;
    private ItemComboBoxModel itemComboBoxModel;

    /**
     * Its row order is assumed to match the getXMLTables() array, because updateTablesPanel and
     * saveTable index that array with the selected row.
     */
    private JList<String> tablesList;

    // Panel f. Table selektion
    private JTextField tableNameField;
    /**
     * Table fields, filled from the selected table by updateTablesPanel and read back by
     * saveTable.
     */
    private JComboBox<String> themeField;
    private JComboBox<String> pivotComboBox;
    private JComboBox<String> viewComboBox;
    private JComboBox<String> cooComboBox;
    private JComboBox<String> proActComboBox;

    private JTextField activityField;
    private JComboBox<String> activitySel;
    private JTextField productField;
    private JComboBox<String> productSel;
    private JTextField regionField;
    private JComboBox<String> regionSel;
    private JTextField dim5Field;
    private JComboBox<String> dim5Sel;

    /**
     * Holds the item editor of the selected table. buildTablePanel creates it anew, and each
     * updateTablesPanel call rebuilds its contents.
     */
    private JPanel itemsPanel;

    /**
     * The window listener is attached before the content is built, so closing the frame always
     * runs the save prompt. The frame's own close behaviour is left as it was.
     */
    public AgpXMLTableEditor(JFrame frame, AgpXMLTablesDef xmlTables) {
        this.agpXMLTablesDef = xmlTables;
        this.frame = frame;
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                checkForSaveDlg();
            }

        });
        buildContentPanel(frame);
    }

    /**
     * Copies the selected item into the edit fields. With no selection it returns early and leaves
     * whatever text the fields held.
     */
    private void updateItemPanel() {
        int index = itemsList.getSelectedIndex();
        if (index < 0) {
            return;
        }

        AgpXMLItem item = itemComboBoxModel.getItems().get(index);
        keyField.setText(item.get("key"));
        nameField.setText(item.getName());
        // When the item has no link, the combo box shows the empty entry.
        if (linkComboBox != null) {
            if (item.get("Link") != null) {
                linkComboBox.setSelectedItem(item.get("link"));
            } else {
                linkComboBox.setSelectedItem("");
            }
        }
        if (unitField != null) {
            unitField.setText(item.getBlank("Unit"));
        }
        if (aggregField != null) {
            aggregField.setText(item.getBlank("Aggreg"));
        }
        if (longtextField != null) {
            longtextField.setText(item.getBlank("Longtext"));
        }

        if (selField != null) {
            // Shows the item's selection in its toString form; saveItem writes this text back
            // under "sel".
            selField.setText(item.getSel().toString());
        }
    }

    /**
     * Writes the fields into the selected item, or inserts a new one when the key was changed.
     * Example: with items [A, B, C] and B selected, changing the key to D inserts a new D at index
     * 1, giving [A, D, B, C], and B is left untouched.
     */
    private void saveItem() {
        // With an empty list the first item is added.
        int index = Math.max(0, itemsList.getSelectedIndex());
        AgpXMLItem item = itemComboBoxModel.getSize() == 0 ? new AgpXMLItem() : itemComboBoxModel.getItems().get(index);

        // This comparison alone decides between updating in place and inserting a new item.
        if (!keyField.getText().equals(item.get("Key"))) {
            item = new AgpXMLItem();
        }

        item.put("key", keyField.getText());
        item.put("name", nameField.getText());
        if (unitField != null) {
            item.put("unit", unitField.getText());
        }
        if (longtextField != null) {
            item.put("longtext", longtextField.getText());
        }
        if (linkComboBox != null) {
            item.put("link", linkComboBox.getSelectedItem().toString());
        }
        if (aggregField != null) {
            item.put("aggreg", aggregField.getText());
        }
        if(selField != null) {
            item.put("sel", selField.getText());
        }

        // An item taken from the list is found and has simply been edited in place. An item not
        // found is inserted at the selected position, and the fields are refreshed from the
        // current selection.
        if (!itemComboBoxModel.getItems().contains(item)) {
            itemComboBoxModel.insertElementAt(item, index);
            updateItemPanel();
        }
        // Marks the definition so that closing the window offers to export it.
        agpXMLTablesDef.setChanged();
    }

    /**
     * Builds a separate item with the five listed properties, so a new table does not share item
     * objects with the table it was copied from. "link" and "aggreg" are not among the copied
     * properties.
     */
    private AgpXMLItem copyItem(AgpXMLItem oldItem) {
        AgpXMLItem item = new AgpXMLItem();
        String[] baseProps = new String[] { "key", "name", "unit", "longtext", "sel" };
        for (String prop : baseProps) {
            item.put(prop, oldItem.get(prop));
        }
        return item;
    }

    /**
     * Removes the selected item. If it was the last row, the selection moves up one; example:
     * deleting index 2 of 3 leaves 2 items and selects index 1. Deleting a middle row leaves the
     * index as it is, so it now points at the item that followed.
     */
    private void deleteItem() {
        int index = itemsList.getSelectedIndex();
        if (index < 0) {
            return;
        }
        itemComboBoxModel.removeElementAt(index);
        if (index >= itemComboBoxModel.getSize()) {
            // Clearing first is needed when the list becomes empty. setSelectedIndex(-1) does not
            // clear a selection, and the cleared selection makes updateItemPanel return early.
            itemsList.clearSelection();
            itemsList.setSelectedIndex(index - 1);
        }
        updateItemPanel();
        agpXMLTablesDef.setChanged();
    }

    /**
     * Empties JP and rebuilds a complete item editor around the given list. isTableItem chooses
     * the field set: table items get Unit, Longtext and Link; the other lists get Aggreg and
     * Selections. The shared fields are rebound to the new components.
     */
    private void buildItemsPanel(JPanel JP, ArrayList<AgpXMLItem> items, boolean isTableItem) {
        JP.removeAll();
        BorderLayout BL = new BorderLayout();
        BL.setHgap(20);
        BL.setVgap(20);
        JP.setLayout(BL);

        itemComboBoxModel = new ItemComboBoxModel(items);
        itemsList = new JList<>(itemComboBoxModel);
        itemsList.setFixedCellWidth(300);
        itemsList.setSelectedIndex(0);
        if (isTableItem) {
            // Table items sit below the table fields, so their list is short; the flat lists fill
            // the whole tab.
            itemsList.setVisibleRowCount(5);
        } else {
            itemsList.setVisibleRowCount(30);
        }
        itemsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Row 0 is selected before the listener is attached, so no event fires here. On an empty
        // list the call is ignored, and the updateItemPanel call at the end fills the fields
        // instead.
        itemsList.setSelectedIndex(0);
        itemsList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent arg0) {
                updateItemPanel();
            }

        });

        JScrollPane scrollPane = new JScrollPane(itemsList);
        JP.add(scrollPane, BorderLayout.WEST);

        JPanel editPanel = new JPanel();
        // Table items use all five rows (Key, Name, Unit, Longtext, Link); the other lists use
        // four.
        editPanel.setLayout(new GridLayout(5, 2));
        JP.add(editPanel);

        JPanel keyPanel = new JPanel();
        AgpJLabel label = new AgpJLabel("Key");
        label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));

        keyPanel.add(label);
        keyField = new JTextField();
        keyField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
        keyPanel.add(keyField);
        editPanel.add(keyPanel);

        JPanel namePanel = new JPanel();
        label = new AgpJLabel("Name");
        label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
        namePanel.add(label);
        nameField = new JTextField();
        // Each field takes the key field's preferred height so that the rows line up.
        nameField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
        namePanel.add(nameField);
        editPanel.add(namePanel);

        if (isTableItem) {
            JPanel unitPanel = new JPanel();
            label = new AgpJLabel("Unit");
            label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
            unitPanel.add(label);
            unitField = new JTextField();
            unitField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
            unitPanel.add(unitField);
            editPanel.add(unitPanel);

            JPanel longtextPanel = new JPanel();
            label = new AgpJLabel("Longtext");
            label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
            longtextPanel.add(label);
            longtextField = new JTextField();
            longtextField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
            longtextPanel.add(longtextField);
            editPanel.add(longtextPanel);
            JPanel linkPanel = new JPanel();
            label = new AgpJLabel("Link");
            label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
            linkPanel.add(label);
            // The table names plus an appended empty entry. updateItemPanel selects that empty
            // entry for items without a link.
            linkComboBox = new JComboBox<>(agpXMLTablesDef.getTableNames());
            linkComboBox.addItem("");
            linkComboBox.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
            linkPanel.add(linkComboBox);
            editPanel.add(linkPanel);

            // The null fields tell updateItemPanel and saveItem that these properties do not
            // belong to table items.
            selField = null;
            aggregField = null;
        } else {
            JPanel aggregPanel = new JPanel();
            label = new AgpJLabel("Aggreg");
            label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
            aggregPanel.add(label);
            aggregField = new JTextField();
            aggregField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
            aggregPanel.add(aggregField);
            editPanel.add(aggregPanel);

            JPanel selPanel = new JPanel();
            label = new AgpJLabel("Selections");
            label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
            selPanel.add(label);
            selField = new JTextField();
            selField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
            selPanel.add(selField);
            editPanel.add(selPanel);

            // Likewise, the table-only fields are nulled so they are neither shown nor written for
            // the flat lists.
            linkComboBox = null;
            unitField = null;
            longtextField = null;
        }

        JPanel buttonPanel = new JPanel();
        AgpPushButton saveButton = new AgpPushButton("Save/add item");
        saveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                saveItem();
            }

        });
        buttonPanel.add(saveButton);
        AgpPushButton deleteButton = new AgpPushButton("Delete item");
        deleteButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                deleteItem();
            }

        });
        buttonPanel.add(deleteButton);

        JP.add(buttonPanel, BorderLayout.SOUTH);

        // Fills the fields from row 0, since the initial selection fired no event.
        updateItemPanel();

        if (isTableItem) {
            // Re-installing the current UI delegate makes Swing revalidate and repaint itemsPanel,
            // which is already on screen when its children are replaced.
            itemsPanel.setUI(itemsPanel.getUI());
        }

    }

    /**
     * Rebuilds the whole Tables tab from the definition and selects the first table. The final
     * updateTablesPanel call then fills the fields and builds that table's item editor. It runs on
     * tab selection, after a delete and after a new table is added.
     */
    private void buildTablePanel() {
        tablesPanel.removeAll();

        JPanel contentPanel = new JPanel();
        BorderLayout bl = new BorderLayout();
        bl.setHgap(20);
        bl.setVgap(20);
        contentPanel.setLayout(bl);
        tablesPanel.add(contentPanel);

        tablesList = new JList<>(agpXMLTablesDef.getTableNames());
        tablesList.setPreferredSize(new Dimension(300, tablesList.getPreferredSize().height));
        tablesList.setVisibleRowCount(20);
        tablesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tablesList.setSelectedIndex(0);
        tablesList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent arg0) {
                updateTablesPanel();
            }

        });

        JScrollPane scrollPane = new JScrollPane(tablesList);
        contentPanel.add(scrollPane, BorderLayout.WEST);

        JPanel eastPanel = new JPanel();
        eastPanel.setLayout(new GridLayout(10, 2));
        JPanel namePanel = new JPanel();
        AgpJLabel label = new AgpJLabel("Name");
        label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
        namePanel.add(label);
        tableNameField = new JTextField();
        tableNameField.setPreferredSize(new Dimension(600, tableNameField.getPreferredSize().height));
        namePanel.add(tableNameField);
        eastPanel.add(namePanel);

        JPanel themePanel = new JPanel();
        label = new AgpJLabel("Theme");
        label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
        themePanel.add(label);
        themeField = new JComboBox<>(agpXMLTablesDef.getThemes().stream().toArray(String[]::new));
        themeField.setPreferredSize(new Dimension(600, themeField.getPreferredSize().height));
        themePanel.add(themeField);
        eastPanel.add(themePanel);

        JPanel pivotPanel = new JPanel();
        label = new AgpJLabel("Default pivot");
        label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
        // Each entry starts with a four-character code. saveTable stores only that code, for
        // example "0ISP" from "0ISP Items in rows, ...", and updateTablesPanel matches a stored
        // code against the entries as a prefix.
        String[] pivots = {
                "0R0S Regions in rows, scenarios in columns",
                "0I0S Items in rows, scenarios in columns",
                "0ISP Items in rows, products in column, scenarios in column blocks",
                "0ISD Items in rows, dim5s in column, scenarios in column blocks",
                "0P0S Prodcuts/Activities in rows, scenarios in columns",
                "0PSD Prodcuts/Activities in rows, dim5 in columns, scenarios in column blocks",
                "0RSI Regions in rows, table items in columns, scenarios in column blocks",
                "0RSP Regions in rows, products/activities in columns, scenarios in column blocks",
                "0PSI Products/activities in rows, items in columns, scenarios in column blocks",
                "0DSR Dim5s in rows, scenarios in columns blocks, regions in columns",
                "RPSD Regions in row blocks, acticities/products in rows, scenarios in columns blocks, Dim5 in columns",
                "PRSD Products/activities in row blocks, regions in rows, scenarios in columns blocks, Dim5 in columns",
                "PISR Products/activities in row blocks, items in rows, scenarios in columns blocks, Regions in columns" };
        pivotPanel.add(label);
        pivotComboBox = new JComboBox<>(pivots);
        pivotComboBox.setPreferredSize(new Dimension(600, pivotComboBox.getPreferredSize().height));
        pivotPanel.add(pivotComboBox);
        eastPanel.add(pivotPanel);

        JPanel viewPanel = new JPanel();
        label = new AgpJLabel("Default view");
        label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
        viewPanel.add(label);
        viewComboBox = new JComboBox<>(AgpDataView.viewTypes);
        viewComboBox.setEditable(false);
        viewComboBox.setPreferredSize(new Dimension(600, viewComboBox.getPreferredSize().height));
        viewPanel.add(viewComboBox);
        eastPanel.add(viewPanel);

        JPanel cooPanel = new JPanel();
        label = new AgpJLabel("Coordinates for maps");
        label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
        cooPanel.add(label);
        // The leading empty entry lets a table have no coordinate file.
        String[] cooFiles = {"", "NUTS2.zip", "MS.zip", "RM.zip", "RMS.zip"};
        cooComboBox = new JComboBox<>(cooFiles);
        cooComboBox.setEditable(false);
        cooComboBox.setPreferredSize(new Dimension(600, cooComboBox.getPreferredSize().height));
        cooPanel.add(cooComboBox);
        eastPanel.add(cooPanel);

        JPanel proActPanel = new JPanel();
        label = new AgpJLabel("Items are from");
        label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
        proActPanel.add(label);
        String[] proActs = {"Activities", "Products"};
        proActComboBox = new JComboBox<>(proActs);
        proActComboBox.setEditable(false);
        proActComboBox.setPreferredSize(new Dimension(600, proActComboBox.getPreferredSize().height));
        proActPanel.add(proActComboBox);
        eastPanel.add(proActPanel);


        // The four dimension rows map to dimension numbers 0 (region), 1 (activity), 2 (product)
        // and 5 (Dim5) in getDimText/getDimSel and their setters.
        JPanel regionPanel = new JPanel();
        label = new AgpJLabel("Region text and selection");
        label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
        regionPanel.add(label);
        regionField = new JTextField();
        regionField.setPreferredSize(new Dimension(200, regionField.getPreferredSize().height));
        regionPanel.add(regionField);
        regionSel = new JComboBox<>(agpXMLTablesDef.getRegionSels());
        regionSel.setEditable(false);
        regionSel.setPreferredSize(new Dimension(200, regionSel.getPreferredSize().height));
        regionPanel.add(regionSel);
        eastPanel.add(regionPanel);

        JPanel activityPanel = new JPanel();
        label = new AgpJLabel("Activity text and selection");
        label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
        activityPanel.add(label);
        activityField = new JTextField();
        activityField.setPreferredSize(new Dimension(200, activityField.getPreferredSize().height));
        activityPanel.add(activityField);
        activitySel = new JComboBox<>(agpXMLTablesDef.getActivitySels());
        activitySel.setEditable(false);
        activitySel.setPreferredSize(new Dimension(200, activitySel.getPreferredSize().height));
        activityPanel.add(activitySel);
        eastPanel.add(activityPanel);


        JPanel productPanel = new JPanel();
        label = new AgpJLabel("Product text and selection");
        label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
        productPanel.add(label);
        productField = new JTextField();
        productField.setPreferredSize(new Dimension(200, productField.getPreferredSize().height));
        productPanel.add(productField);
        productSel = new JComboBox<>(agpXMLTablesDef.getProductSels());
        productSel.setEditable(false);
        productSel.setPreferredSize(new Dimension(200, productSel.getPreferredSize().height));
        productPanel.add(productSel);
        eastPanel.add(productPanel);

        JPanel dim5Panel = new JPanel();
        label = new AgpJLabel("Dim5 text and selection");
        label.setPreferredSize(new Dimension(160, label.getPreferredSize().height));
        dim5Panel.add(label);
        dim5Field = new JTextField();
        dim5Field.setPreferredSize(new Dimension(200, dim5Field.getPreferredSize().height));
        dim5Panel.add(dim5Field);
        dim5Sel = new JComboBox<>(agpXMLTablesDef.getDim5Sels());
        dim5Sel.setEditable(false);
        dim5Sel.setPreferredSize(new Dimension(200, dim5Sel.getPreferredSize().height));
        dim5Panel.add(dim5Sel);
        eastPanel.add(dim5Panel);

        contentPanel.add(eastPanel, BorderLayout.EAST);

        // Created empty here and filled by the updateTablesPanel call at the end of this method.
        itemsPanel = new JPanel();
        AgpPushButton saveButton = new AgpPushButton("Save table");
        saveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // false edits the selected table in place; the name field must still equal that
                // table's name.
                saveTable(false);
            }

        });
        AgpPushButton newButton = new AgpPushButton("New table");
        newButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // true adds a new table; the name field must differ from the selected table's
                // name.
                saveTable(true);
            }

        });
        AgpPushButton delButton = new AgpPushButton("Delete table");
        delButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                deleteTable();
            }

        });

        BorderLayout bl1 = new BorderLayout();
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(bl1);

        bottomPanel.add(itemsPanel, BorderLayout.CENTER);
        JPanel JP = new JPanel();
        JP.add(saveButton);
        JP.add(newButton);
        JP.add(delButton);
        bottomPanel.add(JP, BorderLayout.SOUTH);

        contentPanel.add(bottomPanel, BorderLayout.SOUTH);

        updateTablesPanel();

    }

    /**
     * Fills the table fields from the definition at the selected index. When the list is empty or
     * has no selection, it returns early and the item editor is not rebuilt.
     */
    private void updateTablesPanel() {
        int index = tablesList.getSelectedIndex();
        if (index < 0) {
            return;
        }
        AgpXMLTableDef agpXMLTableDef = agpXMLTablesDef.getXMLTables()[index];
        tableNameField.setText(agpXMLTableDef.getBlank("Name"));
        themeField.setSelectedItem(agpXMLTableDef.getBlank("Theme"));
        String pivot = agpXMLTableDef.getBlank("DefPivot");
        // There is no break, so if several entries matched, the last would win. Distinct prefixes
        // keep it to one match. A pivot that no entry stands for (none, or one written as
        // "rows=...;columns=...") leaves the box empty, and saveTable keeps it.
        pivotComboBox.setSelectedIndex(-1);
        for (int i = 0; i < pivotComboBox.getItemCount(); i++) {
            if (!pivot.isEmpty() && pivotComboBox.getItemAt(i).toString().startsWith(pivot)) {
                pivotComboBox.setSelectedIndex(i);
            }
        }
        // The view is read with get rather than getBlank.
        viewComboBox.setSelectedItem(agpXMLTableDef.get("Defview"));
        regionField.setText(agpXMLTableDef.getDimText(0));
        regionSel.setSelectedItem(agpXMLTableDef.getDimSel(0));
        activityField.setText(agpXMLTableDef.getDimText(1));
        activitySel.setSelectedItem(agpXMLTableDef.getDimSel(1));
        productField.setText(agpXMLTableDef.getDimText(2));
        productSel.setSelectedItem(agpXMLTableDef.getDimSel(2));
        dim5Field.setText(agpXMLTableDef.getDimText(5));
        dim5Sel.setSelectedItem(agpXMLTableDef.getDimSel(5));
        cooComboBox.setSelectedItem(agpXMLTableDef.getBlank("COO"));
        // A true isActivity flag selects "Products" here, and saveTable sets the flag when
        // "Products" is chosen. A load followed by a save therefore keeps the flag as it was.
        if (agpXMLTableDef.isActivity()) proActComboBox.setSelectedItem("Products");
        else proActComboBox.setSelectedItem("Activities");
        // Rebinds the shared item fields to this table's items. saveTable later copies exactly
        // these items into a new table.
        buildItemsPanel(itemsPanel, agpXMLTableDef.getItems(), true);
    }

    /**
     * Deletes by the name in the name field rather than by the selected row. The rebuild that
     * follows selects the first table again.
     */
    private void deleteTable() {
        agpXMLTablesDef.deleteTable(tableNameField.getText());
        agpXMLTablesDef.setChanged();

        buildTablePanel();
    }

    /**
     * Both checks compare the name field only with the selected table, so it needs a selection;
     * with index -1 the array access throws. Same name with Save edits in place. A different name
     * with New creates a table. The two other combinations only show a message.
     */
    private void saveTable(boolean newTable) {
        int index = tablesList.getSelectedIndex();
        AgpXMLTableDef tableDef = agpXMLTablesDef.getXMLTables()[index];
        boolean exists = tableDef.getBlank("Name").equals(tableNameField.getText());
        if (newTable && exists) {
            JOptionPane.showMessageDialog(frame, "Table '" + tableNameField.getText() + "' already exists");
            return;
        }
        if (!exists && !newTable) {
            JOptionPane.showMessageDialog(frame, "Table '" + tableNameField.getText() + "' does not exist. Please use 'New table'.");
            return;
        }
        if (newTable) {
            // A fresh definition; every value below is written into it instead of the selected
            // one.
            tableDef = new AgpXMLTableDef();
        }
        tableDef.put("Name", tableNameField.getText());
        Object theme = themeField.getSelectedItem();
        if (theme != null) {
            tableDef.put("Theme", theme.toString());
        }
        tableDef.put("defview", viewComboBox.getSelectedItem().toString());
        Object pivot = pivotComboBox.getSelectedItem();
        // An empty pivot box means the stored pivot matched no entry. Example: a selected table
        // holding "rows=...;columns=..." keeps that value, and a new table copies it from the
        // selected table.
        tableDef.put("defPivot", pivot == null ? agpXMLTablesDef.getTable(index).get("defPivot")
                : pivot.toString().substring(0, 4));
        tableDef.setDimText(0,regionField.getText());
        tableDef.setDimSel(0,regionSel.getSelectedItem().toString());
        tableDef.setDimText(1,activityField.getText());
        tableDef.setDimSel(1,activitySel.getSelectedItem().toString());
        tableDef.setDimText(2,productField.getText());
        tableDef.setDimSel(2,productSel.getSelectedItem().toString());
        tableDef.setDimText(5,dim5Field.getText());
        tableDef.setDimSel(5,dim5Sel.getSelectedItem().toString());
        tableDef.put("COO",cooComboBox.getSelectedItem().toString());
        tableDef.setIsActivity(proActComboBox.getSelectedItem().toString().equals("Products"));

        // The item model still holds the selected table's items, so the new table starts with
        // copies of them. It is inserted at the selected position, and the tab is rebuilt to show
        // it.
        if (newTable) {
            for (AgpXMLItem item : itemComboBoxModel.getItems()) {
                tableDef.addItem(copyItem(item));
            }
            agpXMLTablesDef.addTable(tableDef, index);
            buildTablePanel();
        }

        agpXMLTablesDef.setChanged();
    }

    /**
     * The change listener is attached before any tab is added, because adding the first tab
     * selects it and fires stateChanged, which builds the Tables tab. Every later tab switch
     * rebuilds the chosen tab from the definition. Field edits not yet saved are lost on a switch.
     */
    private void buildContentPanel(JFrame frame) {
        JTabbedPane tabPane = new JTabbedPane();
        tabPane.setPreferredSize(new Dimension(1200, 700));

        tabPane.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent arg0) {
                int index = tabPane.getSelectedIndex();
                String tabName = tabPane.getTitleAt(index);
                if (tabName.equals("Regions")) {
                    buildItemsPanel(regionsPanel, agpXMLTablesDef.getRegions(), false);
                } else if (tabName.equals("Region selection groups")) {
                    buildItemsPanel(selgroupsPanel, agpXMLTablesDef.getSelgroup(), false);
                } else if (tabName.equals("Activities")) {
                    buildItemsPanel(activitiesPanel, agpXMLTablesDef.getActivities(), false);
                } else if (tabName.equals("Products")) {
                    buildItemsPanel(productsPanel, agpXMLTablesDef.getProducts(), false);
                } else if (tabName.equals("Dim5s")) {
                    buildItemsPanel(dim5sPanel, agpXMLTablesDef.getDim5s(), false);
                } else if (tabName.equals("Tables")) {
                    buildTablePanel();
                }
            }

        });
        tabPane.addTab("Tables", tablesPanel);
        tabPane.addTab("Regions", regionsPanel);
        tabPane.addTab("Region selection groups", selgroupsPanel);
        tabPane.addTab("Activities", activitiesPanel);
        tabPane.addTab("Products", productsPanel);
        tabPane.addTab("Dim5s", dim5sPanel);
        add(tabPane);
        // The editor puts itself into the given frame; the caller does not add it.
        frame.add(this);
    }

    /**
     * Prompts only when the definition reports a change. The Yes button returns the same value as
     * OK_OPTION and triggers the export. No, Cancel or closing the dialog export nothing, and none
     * of them stops the window from closing.
     */
    private void checkForSaveDlg() {
        System.out.println(agpXMLTablesDef.getHasChanged());
        if (agpXMLTablesDef.getHasChanged()) {
            int ok = JOptionPane.showConfirmDialog(null,
                    "Some settings have changed.\nDo you want to store them to the XML definition file?");
            if (ok == JOptionPane.OK_OPTION) {
                agpXMLTablesDef.export();
            }
        }
    }
}
