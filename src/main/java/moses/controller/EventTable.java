package moses.controller;

import java.util.LinkedList;

/** The queue of a member's events; its handler (the event thread) is told of each new one. */
public class EventTable {
	LinkedList events = new LinkedList();
	EventThread handler;

	public void put(Event e) {
		EventThread h;
		synchronized (this) {
			events.add(e);
			h = handler;
		}
		if (h != null)
			h.wake();
	}

	public synchronized Event get() {
		return events.isEmpty() ? null : (Event) events.removeFirst();
	}

	public void setHandler(EventThread h) {
		synchronized (this) {
			handler = h;
		}
		if (h != null)
			h.wake();
	}
}
