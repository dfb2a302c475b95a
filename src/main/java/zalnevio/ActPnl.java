/*
 * Builds a Swing control panel that steers a shared Java 3D TransformGroup: four arrow buttons
 * turn the view by one degree, a "0" button clears rotation and translation, and "+", "-" and a
 * text field set the uniform scale. Every action reads the group's current transform, changes one
 * part and writes it back, so steps build on whatever the group already holds. The zoom text field
 * is the only stored zoom value; each zoom step parses it through ZoomVal, applies the new scale
 * and rewrites the field.
 */
package zalnevio;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.vecmath.Vector3f;

public class ActPnl extends JPanel {

	private JTextField dZoom;
	/**
	 * Transform group changed by every action here; if it is live, its owner must have granted
	 * transform read and write capabilities.
	 */
	private TransformGroup seeTrans;
	
	public ActPnl(TransformGroup seeTrans) {
		super();
		
		this.seeTrans = seeTrans;
		InitComponent();
	}
	
	void InitComponent() {
		
		setLayout(new BorderLayout());

		// Icons are looked up next to this class in its package and scaled to 12 by 18 pixels.
		URL picURL = this.getClass().getResource("ArR.gif");
		 ImageIcon ArR = new ImageIcon(picURL);
		 ArR = new ImageIcon(ArR.getImage()
			        .getScaledInstance(12, 18, java.awt.Image.SCALE_DEFAULT));
			 		
		picURL = this.getClass().getResource("ArL.gif");
		 ImageIcon ArL = new ImageIcon(picURL);
		 ArL = new ImageIcon(ArL.getImage()
			        .getScaledInstance(12, 18, java.awt.Image.SCALE_DEFAULT));

		picURL = this.getClass().getResource("ArD.gif");
		 ImageIcon ArD = new ImageIcon(picURL);
		 ArD = new ImageIcon(ArD.getImage()
			        .getScaledInstance(12, 18, java.awt.Image.SCALE_DEFAULT));
		picURL = this.getClass().getResource("ArU.gif");
		ImageIcon ArU = new ImageIcon(picURL);
		 ArU = new ImageIcon(ArU.getImage()
			        .getScaledInstance(12, 18, java.awt.Image.SCALE_DEFAULT));
		 
		 JPanel jPl = new JPanel();
		 this.add(jPl, BorderLayout.SOUTH);
		 jPl.setLayout(new BorderLayout());
		 jPl.setBorder(BorderFactory.createTitledBorder("Вид"));

		 // Arrow buttons sit at the compass sides of a BorderLayout, with the reset button in the
		 // middle.
		 JPanel jPl11 = new JPanel();
		 jPl.add(jPl11, BorderLayout.EAST);
		 jPl11.setLayout(new BorderLayout());
		 JButton Tmp = new JButton(ArU);
		 Tmp.addActionListener(new ActionListener() {
			 
				public void actionPerformed(ActionEvent evt) {
					
					ViewUpAction(evt);
				}
			});
		 jPl11.add(Tmp, BorderLayout.NORTH);
		 Tmp = new JButton(ArD);
		 Tmp.addActionListener(new ActionListener() {
			 
				public void actionPerformed(ActionEvent evt) {
					
					ViewDownAction(evt);
				}
			});
		 jPl11.add(Tmp, BorderLayout.SOUTH);
		 Tmp = new JButton(ArL);
		 Tmp.addActionListener(new ActionListener() {
			 
				public void actionPerformed(ActionEvent evt) {
					
					ViewLeftAction(evt);
				}
			});
		 jPl11.add(Tmp, BorderLayout.WEST);
		 Tmp = new JButton(ArR);
		 Tmp.addActionListener(new ActionListener() {
			 
				public void actionPerformed(ActionEvent evt) {
					
					ViewRightAction(evt);
				}
			});
		 jPl11.add(Tmp, BorderLayout.EAST);
		 Tmp = new JButton("0");
		 Tmp.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent evt) {
					
					ZeroView(evt);
				}
		 });
		 jPl11.add(Tmp, BorderLayout.CENTER);
		 
		 JPanel jPl12 = new JPanel();
		 jPl.add(jPl12, BorderLayout.WEST);
		 jPl12.setLayout(new BorderLayout());
		 Tmp = new JButton("+");
		 Tmp.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent evt) {
					ZoomInAction(evt);
					
				}
				
		 	});
		 jPl12.add(Tmp, BorderLayout.NORTH);
		 // The zoom field keeps the "N%" form. ZoomInAction and ZoomOutAction read it through
		 // ZoomVal.
		 dZoom = new JTextField("100%");
		 dZoom.setAlignmentX(JTextField.CENTER_ALIGNMENT);
		 dZoom.setHorizontalAlignment(SwingConstants.CENTER);
		 dZoom.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent evt) {
					
					ZoomKeyTyped(evt);
				}				
		 });
		 
		 jPl12.add(dZoom, BorderLayout.CENTER);
		 Tmp = new JButton("-");
		 Tmp.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent evt) {
					ZoomOutAction(evt);
					
				}
				
		 	});
		 jPl12.add(Tmp, BorderLayout.SOUTH);
		 

	}

	public void ViewUpAction(ActionEvent evt) {
		Transform3D NewPos = new Transform3D();
		// One degree about X; MakeTrans multiplies it onto the current transform, so each press
		// turns further from the last position.
		NewPos.rotX(-Math.PI / 180);
		MakeTrans(NewPos);
	}
	
	public void ViewDownAction(ActionEvent evt) {
		Transform3D NewPos = new Transform3D();
		NewPos.rotX(Math.PI / 180);
		MakeTrans(NewPos);
	}
	
	public void ViewLeftAction(ActionEvent evt) {
		Transform3D NewPos = new Transform3D();
		NewPos.rotY(-Math.PI / 180);
		MakeTrans(NewPos);
	}
	
	public void ViewRightAction(ActionEvent evt) {
		Transform3D NewPos = new Transform3D();
		NewPos.rotY(Math.PI / 180);
		MakeTrans(NewPos);
	}
	
	/**
	 * A fresh Transform3D is the identity, so rotation and translation are dropped; only the scale
	 * read by GetScale is put back, which keeps the zoom.
	 */
	public void MakeZeroTrans() {
		// Зануляем текущие преобразования.
		Transform3D Pos = new Transform3D();
		Pos.setTranslation(new Vector3f(0.0f, 0.f, 0.0f));
		Pos.setScale(GetScale());
		seeTrans.setTransform(Pos);
	}
	
	/**
	 * The value is read through ZoomVal, which tolerates a missing '%' and non-digits. Example:
	 * "100%" becomes 101, which gives scale 1.01.
	 */
	public void ZoomInAction(ActionEvent evt) {
		int Zk = ZoomVal();
		Zk++;
		MakeZoom((double)Zk / 100);
		// Writing the new number back makes the next click start from it, e.g. a second click
		// turns "101%" into 102.
		dZoom.setText(String.format("%d", Zk) + "%");
	}

	public void ZoomOutAction(ActionEvent evt) {
		int Zk = ZoomVal();
		// The floor is zero: "1%" becomes 0 and scale 0.0, and from "0%" the method returns
		// without change.
		if (Zk < 1) return;
		Zk--;
		MakeZoom((double)Zk / 100);
		dZoom.setText(String.format("%d", Zk) + "%");
	}

	private void MakeZoom(double Zk) {
		Transform3D pos = new Transform3D();
		seeTrans.getTransform(pos);
		// setScale replaces only the scale, leaving the rotation and translation already on the
		// group.
		pos.setScale(Zk);
		seeTrans.setTransform(pos);
	}

	void MakeTrans(Transform3D NewTrans) {
		Transform3D pos = new Transform3D();
		seeTrans.getTransform(pos);
		// Post-multiplying, pos = pos * NewTrans, composes the new rotation with the present one
		// while the translation and uniform scale stay as they are.
		pos.mul(NewTrans);
		seeTrans.setTransform(pos);		
	}
	
	public void ZoomKeyTyped(KeyEvent evt) {
		
		
		char Tmp = evt.getKeyChar();
		// Only Enter applies the typed value; other keys just edit the text until then.
		if(Tmp == '\n') {
			int Zk = ZoomVal();
			MakeZoom((double)Zk / 100);
		}
		
	}
	
	/**
	 * Keeps only the digits of the field, e.g. "1a2 %" gives "12", and an empty or digit-free
	 * field gives "0"; the field is then rewritten as that number plus "%". A digit run past int
	 * range makes the Integer constructor throw NumberFormatException.
	 */
	int ZoomVal() {
		String Dg = "0123456789";
		
		char[] Tmp = dZoom.getText().toCharArray();
		
		String Zm = new String();
		
		// Оставляем в тексте только цифры.
		for(int i = 0; i < Tmp.length; i++) {
			if(Dg.indexOf(Tmp[i]) > (-1))
				Zm += Tmp[i];
		}
		if(Zm.length() == 0) Zm = "0";
		
		
		dZoom.setText(Zm + "%");
		return(new Integer(Zm));
	}


	float GetScale() {
		Transform3D Tr = new Transform3D();
		seeTrans.getTransform(Tr);
		
		// Read straight from the group, so MakeZeroTrans keeps whatever zoom is applied.
		return (float)Tr.getScale();
	}
	
	void SetScale(float Zm) {
		// The field shows the percentage cut to an int, e.g. 1.257 shows "125%", while the group
		// gets the exact 1.257.
		dZoom.setText(Integer.toString((int)(Zm * 100)) + "%");
		MakeZoom(Zm);
	}
	
	public void ZeroView(ActionEvent evt) {
		
		MakeZeroTrans();
	}
}
