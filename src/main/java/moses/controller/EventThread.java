package moses.controller;

import java.util.Vector;

/**
 * The one thread that judges events: it takes them in turn from the members' event tables, asks
 * the member's interpreter for the do-list and carries it out.
 */
public class EventThread extends Thread {
	Controller controller;
	Vector lists = new Vector();
	boolean pending;

	public EventThread(Controller controller) {
		super("events");
		this.controller = controller;
		setDaemon(true);
	}

	public synchronized void add_list(EventTable et) {
		lists.add(et);
		et.setHandler(this);
	}

	public synchronized void remove_list(EventTable et) {
		lists.remove(et);
	}

	public synchronized void wake() {
		pending = true;
		notifyAll();
	}

	public void run() {
		while (true) {
			Object[] tables;
			synchronized (this) {
				while (!pending)
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				pending = false;
				tables = lists.toArray();
			}
			for (int i = 0; i < tables.length; i++) {
				Event e = ((EventTable) tables[i]).get();
				if (e == null)
					continue;
				synchronized (this) {
					pending = true;
				}
				handle(e);
			}
		}
	}

	void handle(Event e) {
		if (e.mr.conn_status == 3)
			return;
		try {
			Vector doList = e.mr.interpretor.evalEvent(e);
			Do.doList(controller, doList, e);
		} catch (Exception ex) {
			System.out.println("Event " + Event.makeEventString(e) + " of " + e.mr.full_name + " failed: " + ex);
		}
	}
}
