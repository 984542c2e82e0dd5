/*
 * Rows of the result table, one per browsed message, in the order they arrived. Column 0 holds
 * the put time as an Instant (rendered by the table in the display zone), the numeric columns
 * are Integers so the sorter compares them as numbers.
 */
package de.obtalio.ui;

import de.obtalio.model.BrowsedMessage;

import javax.swing.table.AbstractTableModel;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MessageTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {"Put time", "Queue manager", "Position", "Queue", "Type",
            "Content", "Bytes", "Format", "Application"};

    private final List<BrowsedMessage> rows = new ArrayList<>();

    public BrowsedMessage get(int row) {
        return rows.get(row);
    }

    public List<BrowsedMessage> all() {
        return Collections.unmodifiableList(rows);
    }

    public void addAll(List<BrowsedMessage> messages) {
        if (messages.isEmpty()) return;
        int first = rows.size();
        rows.addAll(messages);
        fireTableRowsInserted(first, rows.size() - 1);
    }

    public void clear() {
        rows.clear();
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return switch (column) {
            case 0 -> Instant.class;
            case 2, 6 -> Integer.class;
            default -> String.class;
        };
    }

    @Override
    public Object getValueAt(int row, int column) {
        BrowsedMessage m = rows.get(row);
        return switch (column) {
            case 0 -> m.time();
            case 1 -> m.qmgr().name();
            case 2 -> m.position();
            case 3 -> m.queue();
            case 4 -> m.typeLabel();
            case 5 -> m.parsed().summary();
            case 6 -> m.data().length;
            case 7 -> m.mqmd().format.trim();
            default -> m.mqmd().putApplName.trim();
        };
    }
}
