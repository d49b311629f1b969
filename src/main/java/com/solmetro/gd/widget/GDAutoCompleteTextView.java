/*
 * Autocomplete text field that registers itself with the shared view registry when built and again
 * whenever it becomes visible. It also attaches a text change listener and routes every context
 * menu action through an edit action handler.
 */
package com.solmetro.gd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class GDAutoCompleteTextView extends AutoCompleteTextView
{
    public GDAutoCompleteTextView(final Context ctx)
    {
        super(ctx);
        initialize();
    }
    
    public GDAutoCompleteTextView(final Context ctx, final AttributeSet attrs)
    {
        super(ctx, attrs);
        initialize();
    }
    
    public GDAutoCompleteTextView(final Context ctx, final AttributeSet attrs, final int def_style)
    {
        super(ctx, attrs, def_style);
        initialize();

    }
    
    /**
     * Every constructor calls this, so each instance is registered and gets a listener however it
     * was created.
     */
    private void initialize()
    {
        
        final ViewRegistry viewRegistry = ViewRegistry.getInstance();
        
        viewRegistry.register(this);
        
        addTextChangedListener(new TextChangeListener());
    }

    @Override
    public boolean onTextContextMenuItem(final int id)
    {
        // A new handler is made on each call, so no enable or disable settings persist here
        // between menu actions.
        return new EditActionHandler(this).handleTextContextMenuItem(id);
    }
    
    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE)
        {
            final ViewRegistry viewRegistry = ViewRegistry.getInstance();
            
            viewRegistry.register(this);
        }
    }
}
