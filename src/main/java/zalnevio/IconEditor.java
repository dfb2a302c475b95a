package zalnevio;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

// Редактор ячеек таблицы рекордов: таблица только показывает
// результаты, поэтому ни одна ячейка не редактируется.

public class IconEditor extends AbstractCellEditor implements TableCellEditor {

	public boolean isCellEditable(EventObject evt) {
		return false;
	}

	public Object getCellEditorValue() {
		return null;
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		return null;
	}
}
