/*
 * Plain text view that registers with the shared view registry when constructed and again on
 * becoming visible. It listens for text changes and passes each context menu action to a newly
 * created edit action handler.
 */
package com.solmetro.gd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class GDTextView extends TextView
{
    
    public GDTextView(final Context ctx)
    {
        super(ctx);
        initialize();
    }
    
    public GDTextView(final Context ctx, final AttributeSet attrs)
    {
        super(ctx, attrs);
        initialize();
    }
    
    public GDTextView(final Context ctx, final AttributeSet attrs, final int def_style)
    {
        super(ctx, attrs, def_style);
        initialize();
        
    }
    
    /**
     * Called from each constructor after the superclass has finished its own setup.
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
        return new EditActionHandler(this).handleTextContextMenuItem(id);
    }
    
    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility)
    {
        // The superclass call comes first so the platform's own visibility handling runs before
        // the view is registered again.
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE)
        {
            final ViewRegistry viewRegistry = ViewRegistry.getInstance();
            
            viewRegistry.register(this);
        }
    }
}
