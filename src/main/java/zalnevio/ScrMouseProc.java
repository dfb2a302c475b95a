/*
 * A Java 3D behavior that turns left-button mouse actions into object moves on Scr. It wakes on
 * drag, press, release and click, handles only the last event of each batch, and rearms itself
 * afterwards. A press starts a drag only when Scr.FindObj accepts it; drags then pass half the
 * pointer movement per axis, and the release hands the event to Scr.TryFindObj and ends the drag.
 * A double click goes to Scr.MoveObj.
 */
package zalnevio;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;

//Предназначен для перемещения объектов сцены
//посредством мыши. Он лишь только вызывает
//функции класса Scr.

public class ScrMouseProc extends Behavior {
	
	private boolean BPr;
	private int Xdt;
	private int Ydt;
	private Scr ScrObj;
	protected WakeupCriterion[] mouseEvents;
    protected WakeupOr mouseCriterion;
	
    public ScrMouseProc(Scr ScrObj)
    {
    	super();
        this.ScrObj = ScrObj;
    }

    public void initialize() {

    	mouseEvents = new WakeupCriterion[4];
        mouseEvents[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
        mouseEvents[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);
        mouseEvents[2] = new WakeupOnAWTEvent(MouseEvent.MOUSE_RELEASED);
        mouseEvents[3] = new WakeupOnAWTEvent(MouseEvent.MOUSE_CLICKED);

        mouseCriterion = new WakeupOr(mouseEvents);
        // This first wakeupOn starts the behavior; processStimulus must rearm it after each batch
        // or no more events arrive.
        wakeupOn(mouseCriterion);
    	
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
                	mEvent = (MouseEvent) evt[evt.length-1];
                    doProcess(mEvent);
                }
            }
        }
        
        wakeupOn(mouseCriterion);

    }

    private void doProcess(MouseEvent evt)
    {
    	int id = evt.getID();
    	// AWT sends press and release before the click, so a double click also runs the press and
    	// release branches.
    	if(id == MouseEvent.MOUSE_CLICKED && evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() > 1)
    	{
    		ScrObj.MoveObj(evt);
    	}
    	else if(id == MouseEvent.MOUSE_PRESSED && evt.getButton() == MouseEvent.BUTTON1)
    	{
    		if(ScrObj.FindObj(evt))
    		{
    			BPr = true;
    			Xdt = evt.getX();
    			Ydt = evt.getY();
    		}
    	}
    	else if(id == MouseEvent.MOUSE_RELEASED && evt.getButton() == MouseEvent.BUTTON1 && BPr)
    	{
    		// Reaching here needs BPr, so a release after a refused press is ignored; the event
    		// goes to TryFindObj before the drag ends.
    		ScrObj.TryFindObj(evt);
    		BPr = false;
    	}
    	else if(id == MouseEvent.MOUSE_DRAGGED && BPr)
    	{
    		int x = evt.getX();
    		int y = evt.getY();
    		
    		if(x > Xdt)
    		{
    			// Half the pixel distance is passed, e.g. x from 100 to 110 gives
    			// RightAction(5.0).
    			ScrObj.RightAction((float)(x - Xdt) / 2);
    			
    		}
    		else if(x < Xdt)
    		{
    			ScrObj.LeftAction((float)(Xdt - x) / 2);
    		}
    		
      		if(y > Ydt)
    		{
      			ScrObj.DownAction((float)(y - Ydt) / 2);
    			
    		}
    		else if(y < Ydt)
    		{
      			ScrObj.UpAction((float)(Ydt - y) / 2);
    		}

    		Xdt = x;
    		Ydt = y;
    	}
    }
    
}
