/*
 * Lets the user view and edit a list template: a Table holding one sub-table of settings under
 * "_GLOBAL_" plus one per other key, shown as TAG/VALUE rows in a JTable. The constructor loads
 * two row layouts from a resource named after this class, takes the current template from the
 * MJList, fills the combo box with the template's keys and shows "_GLOBAL_" first. Choosing a key
 * swaps the table model's layout (global or column) and its values (that key's sub-table), and
 * cell edits are written into that values Table. Apply hands the working template back to the
 * MJList and Reset hands back the one captured at construction; both then reread the template from
 * the MJList and redisplay the selected key.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.CellEditorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Midas;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.prim.list2;

/**
 * A configurator that allows the user to customize the list
 * template.
 *
 */
public class MJListConfig extends JPanel implements MJPopup.HasValue {

	private final Midas midas;

	/**
	 * The list whose template is read at construction, replaced by Apply and Reset, and reread by
	 * refreshTemplate.
	 */
	private final MJList mjlist;
	private final list2 list2;

	/**
	 * The one model object also serves as the renderer and editor of the VALUE column.
	 */
	private final TemplateTableModel templTableModel;
	/**
	 * Row descriptions used when the "_GLOBAL_" key is shown; columnLayout is used for every other
	 * key.
	 */
	private final Table globalLayout;
	private final Table columnLayout;

	/**
	 * Working template whose sub-tables feed the table model; it is reread from the MJList after
	 * each Apply or Reset.
	 */
	private Table template;
	/**
	 * Template taken when the panel was built; Reset restores the MJList to it.
	 */
	private Table saveTemplate;

	/**
	 * Creates new form MJListConfig
	 */
	public MJListConfig(Midas midas, list2 list, MJList mjlist) {
		// Layout descriptions come from this class's full name plus ".tbl", resolved through
		// midas; the sub-tables GLOBAL and COLUMN are taken from the result.
		final Table instances = Convert.o2t(MJListConfig.class.getName()+".tbl", midas);
		this.midas = midas;
		this.list2 = list;
		this.mjlist = mjlist;

		this.globalLayout = instances.getTable("GLOBAL");
		this.columnLayout = instances.getTable("COLUMN");
		this.templTableModel = new TemplateTableModel();
		this.saveTemplate = mjlist.getTemplate();
		this.template = mjlist.getTemplate();
		
		// The components must exist before the code below replaces the placeholder table model and
		// combo box items set by initComponents.
		initComponents();

		// A temporary combo box is built only to measure its preferred height, so rows are tall
		// enough to hold the CHOICE editors.
		JComboBox<?> dcbm = new JComboBox<>();
		int ht = Math.max(templateTable.getRowHeight(), dcbm.getPreferredSize().height);

		templateTable.setRowHeight(ht);
		templateTable.setModel(templTableModel);
		templateTable.getColumnModel().getColumn(1).setCellRenderer(templTableModel);
		templateTable.getColumnModel().getColumn(1).setCellEditor(templTableModel);

		// The combo box items are the template's keys, and each one selects a sub-table to show.
		columnSelector.setModel(new DefaultComboBoxModel<>(template.getKeys()));

		// The display starts on the global entry, and showTemplate also selects that key in the
		// combo box.
		showTemplate("_GLOBAL_");
	}

	/* (non-Javadoc)
	 * @see nxm.sys.libg.MJPopup.HasValue#getName()
	 */
	@Override
	public String getName() {
		return "MJList";
	}

	/* (non-Javadoc)
	 * @see nxm.sys.libg.MJPopup.HasValue#getValue()
	 */
	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public int getInfo() {
		return 0;
	}

	/**
	 * Rereads the template so the table shows what the MJList holds now, keeping the key currently
	 * chosen in the combo box.
	 */
	private void refreshTemplate() {
		template = mjlist.getTemplate();
		showTemplate(columnSelector.getSelectedItem().toString());
	}

	/**
	 * Any key other than "_GLOBAL_" is shown with the column layout, so rows come from the layout
	 * while values come from template.getTable(key).
	 */
	private void showTemplate(String key) {
		if (key.equals("_GLOBAL_")) {
			templTableModel.setLayout(globalLayout);
		} else {
			templTableModel.setLayout(columnLayout);
		}
		templTableModel.setValues(template.getTable(key));
		columnSelector.setSelectedItem(key);
	}

	/**
	 * Table model with one row per layout key and two columns, TAG and VALUE. Each row's sub-table
	 * in the layout may supply LABEL, DEFVALUE, EDITABLE, TYPE and CHOICES. It also renders the
	 * VALUE column and edits it by handing off to an editor picked per row type; the listener and
	 * stop/cancel calls go to that current editor.
	 */
	private class TemplateTableModel extends AbstractTableModel implements TableCellRenderer, TableCellEditor {

		/**
		 * These checkbox icons are shared by the renderer and the toggle editor, so a toggle looks
		 * the same whether it is being edited or not.
		 */
		private final Icon SELECTED = new Symbol.CheckBox(true);
		private final Icon DESELECTED = new Symbol.CheckBox(false);

		private DefaultTableCellRenderer cellRenderer;
		private DefaultCellEditor toggleEditor;
		private DefaultCellEditor textEditor;

		private TableCellEditor cellEditor;

		private String[] rowNames;
		private Table layout;
		private Table values;

		public TemplateTableModel() {
			this(null, null);
		}

		public TemplateTableModel(Table layout, Table values) {
			JCheckBox jcb = new JCheckBox();
			jcb.setSelectedIcon(SELECTED);
			jcb.setDisabledIcon(DESELECTED);

			this.cellRenderer = new DefaultTableCellRenderer();
			this.toggleEditor = new DefaultCellEditor(jcb);
			this.textEditor = new DefaultCellEditor(new JTextField());
			// The toggle editor stays current only until the first edit, when
			// getTableCellEditorComponent picks an editor for the row's TYPE.
			this.cellEditor = toggleEditor;
			setLayout(layout);
			setValues(values);
		}

		public Table getLayout() {
			return layout;
		}

		/**
		 * A null layout becomes an empty Table, so the model then has zero rows rather than
		 * failing on rowNames. The table is refreshed only when a different object is given, so
		 * showing the same key again does not reset the view.
		 */
		public void setLayout(Table layout) {
			if (layout == null) {
				layout = new Table();
			}
			if (this.layout != layout) {
				this.layout = layout;
				// rowNames caches the layout keys, so the row count and row order follow getKeys
				// of the current layout.
				this.rowNames = layout.getKeys();
				fireTableDataChanged();
			}
		}

		public Table getValues() {
			return this.values;
		}

		/**
		 * Refreshes only when a different Table object is given, as setLayout does.
		 */
		public void setValues(Table values) {
			if (this.values != values) {
				this.values = values;
				fireTableDataChanged();
			}
		}

		/**
		 * A row with no layout entry gets an empty Table, so lookups such as getState("EDITABLE",
		 * true) fall back to their defaults.
		 */
		private Table rowLayout(int row) {
			Table rowLayout = layout.getTable(rowNames[row]);
			return (rowLayout == null ? new Table() : rowLayout);
		}

		public int getRowCount() {
			return rowNames.length;
		}

		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			return (column == 0 ? "TAG" : "VALUE");
		}

		public boolean isCellEditable(int row, int column) {
			// Only the VALUE column can be edited, and a row is editable unless its layout sets
			// EDITABLE to false.
			return (column == 1 && rowLayout(row).getState("EDITABLE", true));
		}

		/**
		 * TAG shows the row's LABEL, or else the layout key. VALUE shows the stored value, or else
		 * the layout's DEFVALUE, so a row with no stored value still shows its default.
		 */
		public Object getValueAt(int row, int column) {
			Object o = null;
			if (column == 0) {
				o = rowLayout(row).getO("LABEL");
				if (o == null) {
					o = rowNames[row];
				}
			} else {
				if (values != null) {
					o = values.getO(rowNames[row]);
				}
				if (o == null) {
					o = rowLayout(row).getO("DEFVALUE");
				}
			}
			return o;
		}

		@Override
		public void setValueAt(Object newValue, int row, int column) {
			// TAG cells are never stored. A VALUE edit on a model with no values Table first
			// creates one, then stores the value under the row's layout key.
			if (column != 0) {
				if (values == null) {
					values = new Table();
				}
				values.put(rowNames[row], newValue);
				fireTableCellUpdated(row, column);
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable jt, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// DefaultTableCellRenderer hands back itself, so the branch below runs for each cell
			// and changes that single shared component.
			Component o = cellRenderer.getTableCellRendererComponent(jt, value, isSelected, hasFocus, row, column);

			if (o instanceof DefaultTableCellRenderer) {
				DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) o;
				String type = rowLayout(row).getS("TYPE");

				// Icon and colours are reset on every call because the same component paints every
				// cell; without this, a COLOR cell's background or a toggle icon would carry over
				// into the cells painted after it.
				dtcr.setIcon(null);
				dtcr.setBackground(jt.getBackground());
				dtcr.setForeground(jt.getForeground());

				if (type != null) {
					if (type.equals("TOGGLE")) {
						// Any value that StringUtil.isTrue does not accept, null included, shows
						// the unchecked icon.
						if (value != null && StringUtil.isTrue(value.toString())) {
							dtcr.setIcon(SELECTED);
						} else {
							dtcr.setIcon(DESELECTED);
						}
					} else if (type.equals("COLOR")) {
						// An empty or null colour value keeps the table's normal colours.
						if (value != null && value.toString().length() > 0) {
							Color c = MColor.getColor(value);
							dtcr.setBackground(c);
							// Text uses the inverse of the cell colour so it stays readable; for
							// example, red 0xFFFF0000 inverts to 0x0000FFFF, and with alpha
							// ignored the text is cyan.
							dtcr.setForeground(new Color((~c.getRGB()),false));
						}
					}
				}
			}
			return o;
		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#getCellEditorValue()
		 */
		@Override
		public Object getCellEditorValue() {
			// Like the other CellEditor methods below, this goes to whichever editor
			// getTableCellEditorComponent chose last. Listeners must therefore be added and
			// removed while that same editor is current.
			return cellEditor.getCellEditorValue();
		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#isCellEditable(java.util.EventObject)
		 */
		@Override
		public boolean isCellEditable(EventObject anEvent) {
			return true;
		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#shouldSelectCell(java.util.EventObject)
		 */
		@Override
		public boolean shouldSelectCell(EventObject anEvent) {
			return true;
		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#stopCellEditing()
		 */
		@Override
		public boolean stopCellEditing() {
			return cellEditor.stopCellEditing();
		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#cancelCellEditing()
		 */
		@Override
		public void cancelCellEditing() {
			cellEditor.cancelCellEditing();
		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#addCellEditorListener(javax.swing.event.CellEditorListener)
		 */
		@Override
		public void addCellEditorListener(CellEditorListener l) {
			cellEditor.addCellEditorListener(l);
		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#removeCellEditorListener(javax.swing.event.CellEditorListener)
		 */
		@Override
		public void removeCellEditorListener(CellEditorListener l) {
			cellEditor.removeCellEditorListener(l);
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// The editor is picked per row from the layout's TYPE. A missing TYPE or "TEXT" gives
			// a text field, "TOGGLE" gives the checkbox, and a TYPE starting with "CHOICE" gives a
			// combo box. Any other TYPE falls back to the text field.
			String type = rowLayout(row).getS("TYPE");

			if (type == null || type.equals("TEXT")) {
				cellEditor = textEditor;
			} else if (type.equals("TOGGLE")) {
				cellEditor = toggleEditor;
			} else {
				if (type.startsWith("CHOICE")) {
					// CHOICES is split on commas or vertical bars; for example "A,B|C" gives the
					// three items A, B and C. A missing CHOICES defaults to an empty string.
					String choices[] = rowLayout(row).getS("CHOICES", "").split("[,|]");
					JComboBox jcb = new JComboBox<>(choices);
					// A "/E" suffix, as in "CHOICE/E", lets the user type a value that is not in
					// the list.
					if (type.indexOf("/E") > 0) {
						jcb.setEditable(true);
					}
					// A fresh combo box editor is made for each CHOICE edit, so its items always
					// match that row's CHOICES.
					cellEditor = new DefaultCellEditor(jcb);
				} else {
					cellEditor = textEditor;
				}
			}

			return cellEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	//GEN-BEGIN:initComponents
    private void initComponents()
    {
        modSwitch = new javax.swing.ButtonGroup();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        columnSelector = new javax.swing.JComboBox<>();
        jScrollPane1 = new javax.swing.JScrollPane();
        templateTable = new javax.swing.JTable();
        applyChanges = new javax.swing.JButton();
        resetChanges = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();

        jLabel1.setText("Show Template For:");

        // These placeholder items are replaced by the template keys in the constructor.
        columnSelector.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        columnSelector.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                columnSelectorActionPerformed(evt);
            }
        });

        // This placeholder four-column model is replaced by templTableModel in the constructor.
        templateTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][]
            {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String []
            {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        templateTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
        templateTable.setRowSelectionAllowed(false);
        jScrollPane1.setViewportView(templateTable);

        applyChanges.setText("Apply");
        applyChanges.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                applyChangesActionPerformed(evt);
            }
        });

        resetChanges.setText("Reset");
        resetChanges.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                resetChangesActionPerformed(evt);
            }
        });

        jPanel3.setLayout(new java.awt.GridLayout(1, 0, 4, 0));

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(24, 24, 24)
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(resetChanges)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(applyChanges))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGap(172, 172, 172)
                                .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(columnSelector, 0, 265, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(columnSelector, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(applyChanges)
                    .addComponent(resetChanges))
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }//GEN-END:initComponents

	private void resetChangesActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_resetChangesActionPerformed
	{//GEN-HEADEREND:event_resetChangesActionPerformed
		// Restores the template captured at construction; refreshTemplate then reads it back from
		// the MJList and shows it.
		mjlist.setTemplate(saveTemplate);
		refreshTemplate();
	}//GEN-LAST:event_resetChangesActionPerformed

	private void applyChangesActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_applyChangesActionPerformed
	{//GEN-HEADEREND:event_applyChangesActionPerformed
		// Hands the working template, which carries the edits made in the table, to the MJList,
		// then reloads it for display.
		mjlist.setTemplate(template);
		refreshTemplate();
	}//GEN-LAST:event_applyChangesActionPerformed

	private void columnSelectorActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_columnSelectorActionPerformed
	{//GEN-HEADEREND:event_columnSelectorActionPerformed
		// Switches the table to the chosen key, picking the global or column layout to suit.
		showTemplate(columnSelector.getSelectedItem().toString());
	}//GEN-LAST:event_columnSelectorActionPerformed


	//GEN-BEGIN:variables
    private javax.swing.JButton applyChanges;
    private javax.swing.JComboBox columnSelector;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.ButtonGroup modSwitch;
    private javax.swing.JButton resetChanges;
    private javax.swing.JTable templateTable;
    //GEN-END:variables
}
