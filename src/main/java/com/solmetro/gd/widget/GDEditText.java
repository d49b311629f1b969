/*
 * Editable text field that keeps one edit action handler for its whole lifetime, so actions
 * switched off through setEditActionEnabled stay off for later context menu clicks. Like the other
 * widgets here, it registers with the shared view registry when created and each time it becomes
 * visible again, and adds a text change listener.
 */
package com.solmetro.gd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class GDEditText extends EditText
{
    
    /**
     * Assigned first in initialize, which every constructor calls, so it is non-null by the time
     * setEditActionEnabled or onTextContextMenuItem can run.
     */
    private EditActionHandler editActionHandler;
    
    public GDEditText(final Context ctx)
    {
        super(ctx);
        initialize();
    }
    
    public GDEditText(final Context ctx, final AttributeSet attrs)
    {
        super(ctx, attrs);
        initialize();
    }
    
    public GDEditText(final Context ctx, final AttributeSet attrs, final int def_style)
    {
        super(ctx, attrs, def_style);
        initialize();
        
    }
    
    private void initialize()
    {
        editActionHandler = new EditActionHandler(this);
        
        final ViewRegistry viewRegistry = ViewRegistry.getInstance();
        viewRegistry.register(this);
        
        addTextChangedListener(new TextChangeListener());
    }
    
    public void setEditActionEnabled(final EditAction action, final boolean isEnabled)
    {
        editActionHandler.setEditActionEnabled(action, isEnabled);
    }
    
    @Override
    public boolean onTextContextMenuItem(final int id)
    {
        return editActionHandler.handleTextContextMenuItem(id);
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
