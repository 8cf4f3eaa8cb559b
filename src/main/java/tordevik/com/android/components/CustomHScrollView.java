/*
 * Horizontal scroll view that signals when the scroll position comes within two viewport widths of
 * either end of its first child. Each signal fires once, then stays off until the caller calls
 * setUpdateDone(true).
 */
package tordevik.com.android.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

public class CustomHScrollView extends HorizontalScrollView {
    private OnScrollListener listener;
    /**
     * Width of the first child, re-read on every scroll; -1 when there is no child.
     */
    int child_width=-1;
    int lastChildWidth = 0;
    /**
     * Shared gate for both callbacks: cleared when either one fires and reopened only by
     * setUpdateDone.
     */
    boolean isUpdateDone=true;
	public CustomHScrollView(Context context) {
		super(context);
	}
	
	public CustomHScrollView(Context context, AttributeSet atts){
	    super(context,atts);
	}
	
	public void setOnScrollListener(OnScrollListener listener){
		this.listener = listener;
	}
	
	public interface OnScrollListener {
	     void onScrollEnd(View v);
	     void onScrollStart(View v);
	}
	
	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh){
	    super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setUpdateDone(boolean isUpdateDone){
	    this.isUpdateDone = isUpdateDone;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	    	if(getChildAt(0)!=null){
	    	    child_width = getChildAt(0).getWidth();
	    	}else{
	    	    child_width = -1;
	    	}
	    	Log.i("Scrolling","X from ["+oldl+"] to ["+l+"]" + 
	                              "Width -> "+getWidth() + " - "+child_width);
	        super.onScrollChanged(l, t, oldl, oldt);
	        
	        // Fires when less than two viewport widths of content remain right of the left edge.
	        // Example: child 3000, view 500 and scroll 2100 leave 900 < 1000. With no child,
	        // child_width is -1 and this always holds.
	        if (child_width - l < getWidth() * 2 && isUpdateDone)
	        {
	            isUpdateDone = false;
	            Toast.makeText(getContext(), "Reached the end of the scroll",
	                    Toast.LENGTH_SHORT).show();
	            if (this.listener != null) {
	            	listener.onScrollEnd(this);
				}
	        }

	        // Tested after the end check, which has already closed the gate, so when both hold
	        // only onScrollEnd fires in that call.
	        if (l < getWidth() * 2 && isUpdateDone)
	        {
	            isUpdateDone = false;
	            if (this.listener != null) {
	            	listener.onScrollStart(this);
				}
	        }

	       
	}
}
