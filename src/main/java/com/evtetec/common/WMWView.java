/*
 * Hosts the native renderer in a GLSurfaceView and turns Android touch events into calls on it,
 * with positions divided by the view size. Single-pointer down, move and up map directly; extra
 * pointers are sent as a one-touch began or ended call plus a move for the other pointers. Touch
 * data lives in static arrays shared by every instance, and the size recorded in onLayout is the
 * base for setSizeAsPercentOfOriginal.
 */
package com.evtetec.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

public class WMWView extends GLSurfaceView
{	
	// private variables //
	private WMWRenderer _renderer;
	/**
	 * Caps the touch arrays; more pointers than this would overrun them.
	 */
	private static final int MAX_TOUCHES = 10;

	private static int _originalWidth;
	private static int _originalHeight;
	
	private static float[] _xPos = new float[MAX_TOUCHES];  
	private static float[] _yPos = new float[MAX_TOUCHES];
	private static float[] _xLastPos = new float[MAX_TOUCHES];  
	private static float[] _yLastPos = new float[MAX_TOUCHES];
	private static int[] _ids = new int[MAX_TOUCHES];

	public WMWView(Context context, String activityPackageName)
	{
		super(context);
		
		// Before layout these are normally 0; onLayout supplies the real values.
		_originalWidth = this.getWidth();
		_originalHeight = this.getHeight();
		
		_renderer = new WMWRenderer(context, activityPackageName);
        setRenderer(_renderer);
	}
	
	@Override  
    protected void onLayout(boolean changed, int left, int top, int right,  
            int bottom)  
	{
		// right and bottom equal the width and height only when the view sits at left=0, top=0.
		_originalWidth = right;
		_originalHeight = bottom;
    }	
	
	/**
	 * Writes one pointer into slot 0 with coordinates scaled to 0..1, e.g. x=540 on a 1080-wide
	 * view gives 0.5.
	 */
	private final void copyTouch(MotionEvent event, int idx)
	{	
		// The oldest historical sample serves as the previous position; with no history the slot's
		// last current position is reused.
		if(event.getHistorySize() >= 1)
		{
			_xLastPos[0] = event.getHistoricalX(idx, 0)/getWidth();
			_yLastPos[0] = event.getHistoricalY(idx, 0)/getHeight();
		}
		else 
		{
			_xLastPos[0] = _xPos[0];
			_yLastPos[0] = _yPos[0];		
		}
		
		_xPos[0] = event.getX(idx)/getWidth();
		_yPos[0] = event.getY(idx)/getHeight();
		_ids[0] = event.getPointerId(idx);	
	}
		
	/**
	 * Fills the slots in order, skipping exceptIdx so the remaining pointers stay contiguous; -1
	 * keeps every pointer.
	 */
	private final void copyTouches(MotionEvent event, int exceptIdx)
	{	
		int count = 0;
		
		for(int i=0; i < event.getPointerCount(); i++)
		{
			if(i != exceptIdx)
			{
				if(event.getHistorySize() >= 1)
				{
					_xLastPos[count] = event.getHistoricalX(i, 0)/getWidth();				
					_yLastPos[count] = event.getHistoricalY(i, 0)/getHeight();
				}
				else 
				{
					_xLastPos[count] = _xPos[count];
					_yLastPos[count] = _yPos[count];
				}
				
				_xPos[count] = event.getX(i)/getWidth();				
				_yPos[count] = event.getY(i)/getHeight();
				_ids[count] = event.getPointerId(i);
				count++;
			}
		}
	}	
	
    @Override  
	 public boolean onTouchEvent(MotionEvent event)
	 { 	
		int usedTouches = event.getPointerCount();
		assert(usedTouches <= MAX_TOUCHES);
    	
    	int action = event.getAction();
    	int maskedAction = (action & MotionEvent.ACTION_MASK);
    			    	
		// Index of the pointer that went down or up, taken from the action's high bits.
		int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    	
    	switch(maskedAction)
    	{
	    	case MotionEvent.ACTION_DOWN:
	    	{
				copyTouches(event, -1);
	    		_renderer.rendererTouchBegan(usedTouches,_xPos,_yPos,_ids);
	    		break;
	    	}
	        case MotionEvent.ACTION_MOVE://+=============DRAG MOVE
	        {                    	
				copyTouches(event, -1);
	        	_renderer.rendererTouchMoved(usedTouches,_xPos,_yPos,_xLastPos,_yLastPos,_ids);
	        	break;
	        }
	    	case MotionEvent.ACTION_UP:
	    	{
				copyTouches(event, -1);
	    		_renderer.rendererTouchEnded(usedTouches,_xPos,_yPos,_ids);				
	    		break;
	    	}
    			    					    					
	    	////////////////////////////
	    	// secondary touchpoints
	    	////////////////////////////
	    	case MotionEvent.ACTION_POINTER_DOWN:
	    	{	    			    		    		    		
	    		// first, having a down call for the current event, then a moved for the whole group
	    		copyTouch(event, pointerIndex);

				// Reports the new pointer alone, then the other usedTouches - 1 pointers as a
				// move.
				_renderer.rendererTouchBegan(1, _xPos, _yPos, _ids);

				copyTouches(event, pointerIndex);
				_renderer.rendererTouchMoved(usedTouches -1 , _xPos, _yPos, _xLastPos, _yLastPos, _ids);
				
				break;
	    	}
	    	case MotionEvent.ACTION_POINTER_UP:
	    	{
    			// first, having moved for the whole group, a final up call for the current event
				copyTouches(event,pointerIndex);
				// The order is the reverse of pointer down: move the pointers that stay, then end
				// the lifted one.
				_renderer.rendererTouchMoved(usedTouches -1, _xPos, _yPos, _xLastPos, _yLastPos, _ids);

				copyTouch(event, pointerIndex);

				_renderer.rendererTouchEnded(1, _xPos, _yPos, _ids);
				
				break;				
	    	}
    	}
    	// throttle touch events
    	SystemClock.sleep(20);
        return true;
    }
    
    @Override
    public void onResume()
    {
		super.onResume();
	}
	
	@Override
    public void onPause()
    {
		super.onPause();
	}
	
	public void setSizeAsPercentOfOriginal(float percentAsRatio)
	{
		// Truncates toward zero, e.g. 1080x1920 at 0.5 becomes 540x960.
		int newWidth = (int) (_originalWidth * percentAsRatio);
		int newHeight = (int) (_originalHeight * percentAsRatio);
		
		getHolder().setFixedSize(newWidth, newHeight );
	}	

	public WMWRenderer getRenderer() 
	{
		return _renderer;
	}
    
}
