/*
 * Starts the program: an optional "d3d" argument selects Java 3D's Direct3D renderer before Scr is
 * built, then Scr is shown at point 0, 0 with size 800 by 550.
 */
package zalnevio;

import java.awt.Dimension;
import java.awt.Point;

public class Main {
	
	public static void main(String[] args) {

		// Аргумент "d3d" включает рендерер Direct3D.
		if(args.length > 0 && (args[0].compareTo("d3d") == 0))
			System.setProperty("j3d.rend", "d3d");

		Scr m_Scr = new Scr();
		
		m_Scr.Show(new Point(0, 0), new Dimension(800, 550));

	}

}
