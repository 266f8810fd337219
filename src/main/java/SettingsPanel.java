/*
 * Shows the controller's firmware settings from IArduino.settings as an editable two-column table
 * and sends each edited value back. LoadBeans rebuilds the rows from the array, one "$N" row per
 * non-null entry, and the table listener turns a value edit into an array update plus a "$N=value"
 * write through GoodCut2.ar.
 */
import common.IArduino;
import common.IPanel;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * Настройки прошивки: значения $N из ответа контроллера на $$; измененное значение отправляется как $N=value
 */
public class SettingsPanel extends PPanel implements IPanel {

	private DefaultTableModel model = new DefaultTableModel(new Object[][] {}, new String[] { "Параметр", "Значение" }) {
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the value column is editable, so the "$N" name that the listener parses back
			// into an index stays intact.
			return columnIndex == 1;
		}
	};
	private JTable table = new JTable(model);

	public SettingsPanel() {
		setLayout(null);

		JLabel lblNewLabel = new JLabel("Настройки прошивки контроллера");
		lblNewLabel.setBounds(10, 11, 356, 14);
		add(lblNewLabel);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBounds(10, 36, 430, 330);
		add(scrollPane);

		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				if (e.getType() == TableModelEvent.UPDATE && e.getColumn() == 1) {
					// For a row named "$12", substring(1) gives "12", so index 12 is updated and
					// sent.
					int n = Integer.parseInt(model.getValueAt(e.getFirstRow(), 0).toString().substring(1));
					IArduino.settings[n] = model.getValueAt(e.getFirstRow(), 1).toString();
					GoodCut2.ar.Write("$" + n + "=" + IArduino.settings[n]);
				}
			}
		});
	}

	public void LoadBeans() {
		// Clearing and adding rows fire delete and insert events rather than UPDATE, so reloading
		// sends nothing to the controller.
		model.setRowCount(0);
		for (int i = 0; i < IArduino.settings.length; i++)
			if (IArduino.settings[i] != null)
				model.addRow(new Object[] { "$" + i, IArduino.settings[i] });
	}

	public void rightSketch() {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}

	public void wrongSketch() {
		JOptionPane.showMessageDialog(null, "Wrong sketch1");
	}

	public void setRGB(int x, int y, int rgb) {
	}

	public void RepaintImage() {
	}

	public void GoOn() {
	}

	public void JobIsFinished() {
	}

	public int SelfProcess() {
		return 1;
	}

	public void Process(String s) {
		// Incoming text is only echoed to standard output.
		System.out.print(s);
	}
}
