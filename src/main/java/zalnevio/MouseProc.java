/*
 * A Java 3D mouse behavior that turns right-button drags into one-degree view turns on Scr and
 * right-button wheel moves into zoom steps. processStimulus handles only the last AWT event of
 * each wake-up and rearms the same criterion, so the behavior keeps receiving events. BPr marks a
 * held right button, and Xdt, Ydt the last seen pointer position.
 */
package zalnevio;

import com.sun.j3d.utils.behaviors.mouse.MouseBehavior;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Enumeration;

import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;

//Предназначен для задания преобразований
//посредством мыши. Он лишь только вызывает
//функции класса Scr.

public class MouseProc extends MouseBehavior {
	
	private Scr BScr;
	private boolean BPr;
	private int Xdt;
	private int Ydt;
	
    public MouseProc(Scr BScr)
    {
    	super(0);
        this.BScr = BScr;
        BPr = false;
    }

    public void initialize() {

    	super.initialize();
    	
    }

    public void processStimulus(Enumeration criteria) {
    	WakeupCriterion    theEvent;
    	AWTEvent[]         evt;
    	MouseEvent mEvent;

        while (criteria.hasMoreElements()) {
        	theEvent = (WakeupCriterion) criteria.nextElement();
            if (theEvent instanceof WakeupOnAWTEvent) {
            	
            	evt = ((WakeupOnAWTEvent)theEvent).getAWTEvent();
               
            	if (evt.length > 0) {
                	// Earlier events in the same batch are skipped.
                	mEvent = (MouseEvent) evt[evt.length-1];
                    doProcess(mEvent);
                }
            }
        }
        
        wakeupOn(mouseCriterion);

    }

    private void doProcess(MouseEvent evt)
    {
    	
    	// Lets the MouseBehavior base class update its own state from the event first.
    	processMouseEvent(evt);
    	
    	int id = evt.getID();
    	if(id == MouseEvent.MOUSE_PRESSED && evt.getButton() == MouseEvent.BUTTON3)
    	{
    		BPr = true;
    		Xdt = evt.getX();
    		Ydt = evt.getY();
    	}
    	else if(id == MouseEvent.MOUSE_RELEASED && evt.getButton() == MouseEvent.BUTTON3)
    	{
    		BPr = false;
    	}
    	else if(id == MouseEvent.MOUSE_DRAGGED && BPr)
    	{
    		int x = evt.getX();
    		int y = evt.getY();
    		
    		// Only the direction counts: a horizontal move of any length gives exactly one degree
    		// per event.
    		if(x > Xdt)
    		{
    			BScr.ViewRightAction(null);
    			
    		}
    		else if(x < Xdt)
    		{
    			BScr.ViewLeftAction(null);
    		}
    		
      		if(y > Ydt)
    		{
    			BScr.ViewDownAction(null);
    			
    		}
    		else if(y < Ydt)
    		{
    			BScr.ViewUpAction(null);
    		}

    		// Storing the new position makes the next drag event compare with this one, not with
    		// the press point.
    		Xdt = x;
    		Ydt = y;
    	}
    	else if(id == MouseEvent.MOUSE_WHEEL && BPr)
    	{
    		// A positive wheel rotation zooms in; zero or negative zooms out.
    		if(((MouseWheelEvent)evt).getWheelRotation() > 0)
    		{
    			BScr.ZoomInAction();
    		}
    		else
    		{
    			BScr.ZoomOutAction();
    		}
    	}
    }
    
}
