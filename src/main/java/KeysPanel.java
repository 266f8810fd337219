/*
 * Panel for editing key bindings. Descriptions read from lang/ru_keys.txt fill an index-keyed
 * array. LoadBeans turns each filled slot into a SettingBean whose value is the current binding
 * label from GoodCut2.ini, and SettingsTableModel shows these in the shared table
 * GoodCut2.jTable2. Column 1 is edited by KeysTableCellEditor, which captures a key press, refuses
 * a code already stored under another of $0 to $15, and writes the new code to ini and saves it to
 * ac.ini. The IPanel callbacks mostly show a dialog, and Process collects incoming text line by
 * line.
 */
import common.IPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class KeysPanel extends PPanel implements IPanel {
	
	/**
	 * Slot n holds the description of action "$n"; null slots get no row, and an index of 200 or
	 * more in the file throws ArrayIndexOutOfBoundsException.
	 */
	private String[] descriptions = new String[200];
	private JScrollPane scrollPane;
	private ArrayList<SettingBean> beans = new ArrayList<SettingBean>();
	private JTable table;
	private KeysPanel me;
	/**
	 * Static, so the loop in the key handler of KeysTableCellEditor counts with this one field
	 * shared by all instances.
	 */
	static int i = 0;
	private JLabel lblNewLabel;
	
	static String readFile(String path, Charset encoding) 
			  throws IOException 
			{
			  byte[] encoded = Files.readAllBytes(Paths.get(path));
			  return new String(encoded, encoding);
			}
	private void LoadDescriptions(){
		String s = "";
		try {
			// If the read fails, s stays "", the split gives one empty part, parts.length/2 is 0
			// and no descriptions are loaded.
			s = readFile("lang/ru_keys.txt",Charset.defaultCharset());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Removing line breaks leaves only # and = to separate entries, so each entry's fields
		// must be delimited by them alone.
		s = s.replace("\n", "");
		s = s.replace("\r", "");
		s = s.replace("$", "#");
		// protect " = " inside descriptions from being taken as the key separator
		s = s.replace(" = ", " eq ");
		

		// entries are "$<index>=<description>"
		Pattern pattern = Pattern.compile("#|=");		
		String[] parts = pattern.split(s);
		// E.g. "$3=Up\n$4=Stop" becomes "#3=Up#4=Stop" and splits into ["", "3", "Up", "4",
		// "Stop"]; the leading empty part is why the index is read at 2*i+1 and the text at 2*i+2.
		// A non-numeric index makes parseInt throw out of the constructor.
		for(int i = 0;i<parts.length/2;i++){				
			descriptions[Integer.parseInt(parts[2*i+1])] = parts[2*i+2].replace(" eq ", " = ");						
		}
	}	
	/**
	 * Rows come out in ascending index order, named "$"+index; an unbound action reads 0 from ini
	 * and so shows an empty value.
	 */
	private void LoadBeans()
	{
		beans.clear();
		for(int i = 0; i<descriptions.length;i++)
			if(	descriptions[i] != null)	
				beans.add(new SettingBean("$"+i,descriptions[i],GoodCut2.ini.getIntProperty("$"+i)));		

    	// The table is only refreshed once it has been assigned.
    	if (null != table){
    		table.revalidate();
    		table.repaint();  //repaint the table
    	}  
	}
	public KeysPanel() {		
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent arg0) {
			}
		});
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent arg0) {
				// Only sizes above 400x200 are applied, which keeps the height of width-10 by
				// height-195 positive; e.g. a 600x500 panel gives a 590x305 scroll pane.
				if((getSize().width>400)&&(getSize().height>200)){
				scrollPane.setBounds(scrollPane.getX(), scrollPane.getY(),
						getSize().width-10, getSize().height-195);
				table.revalidate();
				}
			}
		});

		GoodCut2.ar.SetContext(this);
		
		// This table is shared through GoodCut2, so its model, renderer and editor are replaced on
		// it for every KeysPanel built.
		table = GoodCut2.jTable2;
		
		LoadDescriptions();
		LoadBeans();
		
		// The model keeps a reference to this same beans list, so rows added or removed by
		// LoadBeans show up in the table.
		TableModel model = new SettingsTableModel(beans);
		
		table.setModel(model);
		this.setLayout(null);
		scrollPane = new JScrollPane(table);
		scrollPane.setBounds(10, 10, 480, 300);
		add(scrollPane);
		table.setDefaultRenderer(String.class, new SettingsRenderer());	
		// With auto-resize off the preferred widths of 350 and 120 are kept instead of being
		// stretched to fit.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getColumnModel().getColumn(0).setPreferredWidth(350);
		table.getColumnModel().getColumn(1).setPreferredWidth(120);

        TableColumn column;
            column = table.getColumnModel().getColumn(1);
				// The editor gets the same ini and beans list, so it can map the edited row back
				// to its "$n" key.
				column.setCellEditor(new KeysTableCellEditor(GoodCut2.ini,beans));
	}
	public class SettingsTableModel implements TableModel {
		/**
		 * A set, so registering the same listener twice keeps a single entry.
		 */
		private Set<TableModelListener> listeners = new HashSet<TableModelListener>();
		private java.util.List<SettingBean> beans;

		public SettingsTableModel(java.util.List<SettingBean> beans) {
			this.beans = beans;
		}

		@Override
		public void addTableModelListener(TableModelListener listener) {
			listeners.add(listener);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Every column reports String, so the renderer registered for String.class draws every
			// cell.
			return String.class;
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return "Действия";
			case 1:
				return "Сочетание клавиш";
			default:
				return "";
			}
		}

		@Override
		public int getRowCount() {
			return beans.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			SettingBean bean = beans.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return bean.getDescription();
			case 1:
				return bean.getValue();
			default:
				return "";
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (columnIndex == 1)
				return true;
			
			return false;
		}

		@Override
		public void removeTableModelListener(TableModelListener listener) {
			listeners.remove(listener);
		}
		
		public boolean isChangedAt(int rowIndex)
		{
			SettingBean bean = beans.get(rowIndex);		
			
			return bean.isChanged();
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			SettingBean bean = beans.get(rowIndex);
			if (columnIndex == 1){
				bean.setValue((String)value);
			}
		}
	}
	
	/**
	 * One row: name is the "$n" key, value is the display label of the bound key rather than its
	 * code.
	 */
	public class SettingBean{
		private String name;
		private String value;
		private String description;
		private boolean is_changed = false;
		
		public SettingBean(String name,String description,int i){
			setName(name);
			setDescription(description);
			setValue(GoodCut2.ini.getKeyString(i));
		}
		
		public void setName(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
		/**
		 * The changed flag is set only when a non-empty previous value is replaced by a different
		 * one; e.g. "A" then "B" sets it, while the constructor's first value or "" then "B" does
		 * not. Nothing clears the flag.
		 */
		public void setValue(String value) {
			if(this.value != null)
				if(!this.value.equals(""))
					if(!this.value.equals(value))
						is_changed = true;

			this.value = value;
		}
		public String getValue() {
			return value;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getDescription() {
			return description;
		}
		public boolean isChanged(){
			return is_changed;
		}		
	}	
	private static class SettingsRenderer extends DefaultTableCellRenderer {
		/**
		 * Captured once, when the renderer is constructed.
		 */
		Color backgroundColor = getBackground();
		
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			Component c = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
			return c;
		}
	}	
	@Override
	public void rightSketch() {
		JOptionPane.showMessageDialog(null, "Right sketch1");		
	}
	@Override
	public void wrongSketch() {
		JOptionPane.showMessageDialog(null, "Wrong sketch1");
	}
	@Override
	public void setRGB(int x, int y, int rgb) {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}
	@Override
	public void RepaintImage() {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}
	@Override
	public void GoOn() {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}
	@Override
	public void JobIsFinished() {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}
	@Override
	public int SelfProcess() {
		return 1;
	}	
	/**
	 * s1 buffers the current partial line across Process calls; is_updating becomes 2 when a
	 * completed line contains "ok".
	 */
	private String s1 = "";
	private int is_updating = 0;
	@Override
	public void Process(String s){
			for(int i = 0;i<s.length();i++){
				// E.g. "ok\n" builds s1 = "ok", and the newline then sets is_updating and resets
				// s1. The check compares references, so a newline that arrives while s1 still
				// holds the "" literal is appended to the buffer instead of ending a line.
				if((s.charAt(i)=='\n')&&(s1!="")){
					if(s1.contains("ok")){is_updating = 2;}
					s1 = "";
				}
				else {
					s1 = s1+s.charAt(i);
				}
			}
			
			
			// The raw input is always echoed to standard output, whatever the line handling did.
			System.out.print(s);
		
	}		
	/**
	 * Editor for the binding column: the text field is not editable, so typing inserts no text and
	 * the key listener alone decides the new binding.
	 */
	private static class KeysTableCellEditor extends AbstractCellEditor implements TableCellEditor {
		JTextField edit = new JTextField();	
		
		JComponent component = edit;
        Ini ini;
        ArrayList<SettingBean> beans;
        /**
         * Key of the row being edited; set in getTableCellEditorComponent before any key can reach
         * the listener.
         */
        String cs = "";
		public KeysTableCellEditor(Ini ini,ArrayList<SettingBean> beans){
	        this.beans = beans;
	        this.ini = ini;
	        
			edit.setEditable(false);
			edit.setBackground(Color.WHITE);
			
			  edit.addKeyListener(
					  new KeyAdapter() {
					        public void keyPressed(KeyEvent e) {
					        	boolean flg = true;
					        	// The key code as a decimal string, the same form that
					        	// getIntProperty parses back.
					        	String s = Integer.toString(e.getKeyCode());
					        	// reject a key code already bound to another action
					        	for(i = 0;i<16;i++){
					        		// Only $0 to $15 are compared, skipping the row being edited;
					        		// e.g. editing $3 with a code already stored under $5 leaves
					        		// flg false and nothing changes.
					        		if(!cs.equals("$"+Integer.toString(i)))
					        			if(s.equals(ini.getProperty("$"+Integer.toString(i))))
					        				flg = false;
					        		}
					        	
					        	if(flg){
					        		// The whole ini is saved to ac.ini on every accepted key; the
					        		// bean's value is updated later, when the table reads
					        		// getCellEditorValue.
					        		ini.setProperty(cs, s);
									ini.Save("ac.ini");
									edit.setText(ini.getKeyString(e.getKeyCode()));
					        	}
					       }
					     });		
		}
		
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
			SettingBean bean = beans.get(rowIndex);	
			
			cs = bean.getName();

			((JTextField)component).setText((String)value);	
			return component;
        }
		@Override
		public Object getCellEditorValue() {
			// Returns the label shown in the field, which setValueAt stores as the bean's value.
			return ((JTextField)component).getText();
		}
	}
}
