package com.sun.kvem.util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Places a container's components in a table of the given number of columns, in the order they
 * are added, row by row. Set the widths and insets before adding the components.
 */
public class TableLayout extends GridBagLayout {

    private final int columns;
    private final Map columnWidths = new HashMap();
    private final Map rowInsets = new HashMap();
    private Insets insets = new Insets(0, 0, 0, 0);

    public TableLayout(int columns) {
        this.columns = columns;
    }

    /**
     * The column takes the extra width by this weight; columns with no weight keep their
     * preferred width.
     */
    public void setColumnWidth(int column, int weight) {
        columnWidths.put(column, weight);
    }

    /**
     * The insets of one row's cells.
     */
    public void setRowInsets(int row, Insets rowInsets) {
        this.rowInsets.put(row, rowInsets);
    }

    /**
     * The insets of the cells of every row that has none of its own.
     */
    public void setInsets(Insets insets) {
        this.insets = insets;
    }

    public void addLayoutComponent(Component component, Object constraints) {
        // The cell comes from the component's index in its parent, which already holds it when the
        // layout is called. With 3 columns, index 7 goes to column 1, row 2.
        int index = Arrays.asList(component.getParent().getComponents()).indexOf(component);
        GridBagConstraints cell = new GridBagConstraints();
        cell.gridx = index % columns;
        cell.gridy = index / columns;
        cell.fill = GridBagConstraints.HORIZONTAL;
        cell.anchor = GridBagConstraints.WEST;
        // Widths and insets are read as each component is added. Changing them later leaves placed
        // cells as they are.
        Integer weight = (Integer) columnWidths.get(cell.gridx);
        cell.weightx = weight == null ? 0 : weight;
        Insets row = (Insets) rowInsets.get(cell.gridy);
        cell.insets = row == null ? insets : row;
        super.addLayoutComponent(component, cell);
    }
}
