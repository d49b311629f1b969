/*
 * Web view that, once inflated from a layout, asks the clipboard manager whether it handles copy
 * and paste. If it does, the view turns off long click handling so the page's built-in selection
 * cannot be started by a long press.
 */
package com.solmetro.gd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class GDWebView extends WebView
{
    
    public GDWebView(final Context context)
    {
        super(context);
    }   
 
    public GDWebView(final Context context, final AttributeSet attrs)
    {
        super(context,attrs);
    }
    
    public GDWebView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context,attrs, defStyle);
    }

    public GDWebView(final Context context, final AttributeSet attrs, final int defStyle, final boolean privateBrowsing)
    {
		super(context, attrs, defStyle, privateBrowsing);
    }
    
	/**
	 * The platform calls this only for views inflated from XML, so instances built with a
	 * constructor in code keep normal long click behavior.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();		
        final com.solmetro.gd.ndkproxy.clipboard.GDClipboardManager clipboardManager = com.solmetro.gd.ndkproxy.clipboard.GDClipboardManager.getInstance();
       
        final boolean canHandleCopyPaste = clipboardManager.canHandleCopyPaste();
        
        if(canHandleCopyPaste){
        	
            // Swallow long clicks so the default text selection menu never appears
            this.setOnLongClickListener(new OnLongClickListener()
    		{	
    			@Override
    			public boolean onLongClick(final View view)
    			{
    				// Returning true marks the long click as consumed, so nothing else reacts to
    				// it.
    				return true;
    			}
    		});
            this.setLongClickable(false);
        }
	}

}
