/*
 * Shows a modal, fixed-size 300 by 220 dialog listing high-score records in a three-column table
 * of ten rows. The constructor picks the title from Type, builds the table, copies the records in
 * with UpdateHiScr and then centres the dialog over the area given by Pnt and Dm. Because the
 * dialog is modal, setVisible blocks the constructor until the user closes it.
 */
package zalnevio;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class HiScrDlg extends JDialog {
	
	private JTable HiScrTbl;

	public HiScrDlg(Scr Parent, Point Pnt, Dimension Dm, Vector<Record> HiScrDt, int Type) {
		super(Parent, true);
		
		setResizable(false);
		
		initComp(Type);
		UpdateHiScr(HiScrDt);
		setSize(new Dimension(300, 220));
		
		// Half of Dm minus half the dialog size centres it; the passed Point is changed in place.
		Pnt.x = Pnt.x + Dm.width / 2 - 150;
		Pnt.y = Pnt.y + Dm.height / 2 - 110;
		
		setLocation(Pnt);
		
		
		setVisible(true);
	}
	
	private void initComp(int Type) {
		// Types other than 0, 1 and 2 leave the dialog untitled.
		switch(Type) {
		case 0 :
			setTitle("Таблица рекордов : Классика");
			break;
		case 1 :
			setTitle("Таблица рекордов : Любим покупателей");
			break;
		case 2 :
			setTitle("Таблица рекордов : Контролируем прибыль");
			break;
		}
		setLayout(new BorderLayout());
		
		
		HiScrTbl = new JTable();
		DefaultTableModel TblMod = new DefaultTableModel();
	    TblMod.addColumn("N");		
	    TblMod.addColumn("Имя");		
	    TblMod.addColumn("Время");		
	    Object[] Row = new Object[3];
	    // Ten empty rows are made up front, so UpdateHiScr can fill at most ten records; an
	    // eleventh row index would be out of range.
	    for(int i = 0; i < 10; i++)
	    {
	    	TblMod.addRow(Row);
	    }
	    HiScrTbl.setModel(TblMod);
	    IconEditor IEd = new IconEditor();
	    HiScrTbl.getColumnModel().getColumn(0).setPreferredWidth(10);
	    HiScrTbl.getColumnModel().getColumn(0).setCellEditor(IEd);
	    HiScrTbl.getColumnModel().getColumn(1).setPreferredWidth(100);
	    HiScrTbl.getColumnModel().getColumn(1).setCellEditor(IEd);
	    HiScrTbl.getColumnModel().getColumn(2).setPreferredWidth(100);
	    HiScrTbl.getColumnModel().getColumn(2).setCellEditor(IEd);
	    
		JScrollPane HiScrS = new JScrollPane();
		HiScrS.setViewportView(HiScrTbl);
		HiScrTbl.setFillsViewportHeight(true);
		HiScrS.setPreferredSize(new Dimension(200, 100));
    	
		add(HiScrS, BorderLayout.CENTER);
		
		
	}
	
	void UpdateHiScr(Vector<Record> HiScrDt)
	{
		int num = HiScrDt.size();

		
		for(int i = 0; i < num; i++) {
			HiScrTbl.setValueAt(new Integer(i + 1), i, 0);			
			HiScrTbl.setValueAt(HiScrDt.get(i).GetName(), i, 1);			
			HiScrTbl.setValueAt(HiScrDt.get(i).GetTimeStr(), i, 2);			
		}
		
	}
	
}
