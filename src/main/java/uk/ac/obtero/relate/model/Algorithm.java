/*
 * Base for components that take measurements through eventAction and publish the resulting service
 * events to registered listeners. A subclass implements eventAction and calls fireEvent with each
 * event it builds. fireEvent first writes every service's coordinate data to a separate data
 * logger, then hands the same event to each listener.
 */
package uk.ac.obtero.relate.model;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.core.Measurement;
import uk.ac.obtero.relate.ip.RelateServiceEvent;
import uk.ac.obtero.relate.ip.RelateServiceListener;
import uk.ac.obtero.relate.ip.Service;

public abstract class Algorithm implements MeasurementListener {
    protected static Logger logger = Logger.getLogger(Algorithm.class ) ;
    protected static Logger finalDataLogger =
        Logger.getLogger( "finalDataLogger" ) ;
    protected Vector listeners = new Vector() ;
    protected Configuration config ;


    protected Algorithm( Configuration config ) {
        this.config = config ;
    }

    public void addListener( RelateServiceListener rsl ) {
        // A listener already in the list is not added again, so registering it twice still gives
        // it each event only once.
        if( !listeners.contains( rsl )) {
            logger.debug( "adding a listener" ) ;
            listeners.add( rsl ) ;
        }
    }

    public void removeListener( RelateServiceListener rsl ) {
        listeners.remove( rsl ) ;
    }

    /**
     * Fire the given event to all listeners.
     */
    protected void fireEvent( RelateServiceEvent e ) {
        logger.debug( "firing an event to all " + listeners.size() +
                      " listeners" ) ;
        // Coordinates are written to the data log before any listener runs.
        Service[] services = e.getServices() ;
        for( int i = 0 ; i < services.length ; i++ ) {
            finalDataLogger.info( services[i].getCoordinate().toData() ) ;
        }

        // Listeners are called one after another in the order they were added, on the thread that
        // fired the event.
        for( Enumeration enumeration = listeners.elements() ;
            enumeration.hasMoreElements() ; ) {
            RelateServiceListener l =
                (RelateServiceListener) enumeration.nextElement() ;
            l.eventAction( e ) ;
        }
    }

    public abstract void eventAction( Measurement m ) ;
}
