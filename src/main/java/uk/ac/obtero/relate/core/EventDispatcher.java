/*
 * A lazily created singleton that owns one worker thread: events put on its MessageQueue are
 * drained in batches and handed to every listener registered for the event's exact class. Each
 * listener list is created on first lookup and guarded by its own monitor, while delivery runs
 * only on the worker thread; close stops the loop.
 */
package uk.ac.obtero.relate.core;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.events.EventListener;
import uk.ac.obtero.relate.events.RelateEvent;

/**
 * EventDispatcher
 *
 * Delivers queued relate events to the listeners registered for their type,
 * on its own thread.
 */
public class EventDispatcher implements Runnable {

	/**
	 * Maps an event Class to a LinkedList of listeners; lookup uses event.getClass(), so a
	 * listener registered for a superclass gets no subclass events.
	 */
	Hashtable eventListener;

	private static Logger logger = Logger.getLogger(EventDispatcher.class);

	private MessageQueue events;
	
	boolean isDisposed= false;

	private static EventDispatcher dispatcher;

	public static EventDispatcher getDispatcher() {
		if (dispatcher == null) {
			dispatcher = new EventDispatcher();
		}
		return dispatcher;
	}

	/**
	 * The worker thread starts here, so the first getDispatcher call also begins polling the
	 * queue.
	 */
	private EventDispatcher() {
		eventListener = new Hashtable();
		events= new MessageQueue();
		Thread thread= new Thread(this);
		thread.start();
	}

	private synchronized LinkedList getEventListeners(Class type) {

		if (!eventListener.containsKey(type)) {
			eventListener.put(type, new LinkedList());
		}

		return (LinkedList) eventListener.get(type);
	}

	/**
	 * The running loop reads this field on each pass, so a replaced queue is used from its next
	 * check.
	 */
	public void setEventQueue(MessageQueue events) {
		this.events=events;
	}

	public MessageQueue getEventQueue() {
		return events;
	}
	
	public void addEventListener(Class type, EventListener listener) {

		LinkedList listeners = getEventListeners(type);

		synchronized (listeners) {
			// A listener already in the list is not added twice.
			if (!listeners.contains(listener)) {
				logger.debug("adding listener " + listener + " for type " + type);
				listeners.add(listener);
			}
		}
	}

	public void removeEventListener(Class type, EventListener listener) {
		LinkedList listeners = getEventListeners(type);
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private void fireEventReceived(RelateEvent event) {
		logger.debug("firing event to "+getEventListeners(event.getClass()).size()+" event listeners");
		LinkedList listeners = getEventListeners(event.getClass());
		Iterator iterator;
		// a copy, so listeners added or removed meanwhile, even by a listener, don't end this loop
		synchronized (listeners) {
			iterator = ((LinkedList) listeners.clone()).iterator();
		}
		while (iterator.hasNext()) {
			EventListener listener = (EventListener) iterator.next();
			listener.eventReceived(event);
		}
	}

	public void run() {
		while (!isDisposed) {
				// Waits in slices of 500 so that close is noticed even when no events arrive.
				while (events.isEmpty()&&!isDisposed){
						events.waitForMessage(500);
				}
				
				// Takes the whole batch at once and delivers it in the order returned.
				Object[] relateEvents= events.getAllMessages();
				
				if (relateEvents!=null){
					for (int i = 0; i < relateEvents.length; i++) {
						fireEventReceived((RelateEvent)relateEvents[i]);
					}
				}
				else{
					logger.warn("no messages, strange");
				}
		}
	}

	/**
	 * Only sets the flag; the worker leaves after its current batch or wait.
	 */
	public void close(){
		isDisposed= true;
	}
}
