package uk.ac.obtero.relate.core;

import java.util.Vector;

import junit.framework.TestCase;
import uk.ac.obtero.relate.events.EventListener;
import uk.ac.obtero.relate.events.RelateEvent;

public class TestEventDispatcher extends TestCase {

	/** An event type of its own, so other tests' listeners don't see it. */
	static class Ping extends RelateEvent {
	}

	/**
	 * A listener that removes itself on its first event: the other listener still gets every event.
	 */
	public void testListenerRemovedWhileFiring() throws Exception {
		final EventDispatcher dispatcher = EventDispatcher.getDispatcher();
		final Vector received = new Vector();
		EventListener once = new EventListener() {
			public void eventReceived(RelateEvent event) {
				dispatcher.removeEventListener(Ping.class, this);
			}
		};
		EventListener other = new EventListener() {
			public void eventReceived(RelateEvent event) {
				received.add(event);
			}
		};
		dispatcher.addEventListener(Ping.class, once);
		dispatcher.addEventListener(Ping.class, other);
		try {
			dispatcher.getEventQueue().add(new Ping());
			dispatcher.getEventQueue().add(new Ping());
			for (int i = 0; i < 100 && received.size() < 2; i++) {
				Thread.sleep(50);
			}
			assertEquals(2, received.size());
		} finally {
			dispatcher.removeEventListener(Ping.class, other);
		}
	}
}
