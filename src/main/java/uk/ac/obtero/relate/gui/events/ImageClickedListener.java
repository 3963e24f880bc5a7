package uk.ac.obtero.relate.gui.events;

import java.util.EventListener;

/**
 * This class is a very simple interface for listening to
 * {@link ImageClickedEvent}.
 * 
 */
public interface ImageClickedListener extends EventListener {
    
    /**
     * This method gets called if an {@link ImageClickedEvent} is dispatched.
     * 
     * @param event
     *        the dispatched event
     */
    public void imageClicked(ImageClickedEvent event);
}
