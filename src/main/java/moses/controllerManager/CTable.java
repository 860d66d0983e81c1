/*
 * Holds CRecords in a Hashtable keyed by "host:port". A later addRecord with the same host and
 * port replaces the earlier record.
 */
package moses.controllerManager;

import java.util.Hashtable;
import java.util.Vector;

/**
A table of controllers (indigenous, alien or pending), by host and port.
*/

public class CTable {
    Hashtable records;
    ControllerManager gs;

    public CTable(ControllerManager gs){
	this.gs=gs;
	records=new Hashtable();
    }

    String key(String host,int port){
	return host+":"+port;
    }

    public synchronized void addRecord(CRecord cr){
	records.put(key(cr.host,cr.port),cr);
    }

    public synchronized CRecord getRecord(String host,int port){
	return (CRecord)records.get(key(host,port));
    }

    public synchronized CRecord removeRecord(String host,int port){
	CRecord cr=(CRecord)records.remove(key(host,port));
	if(cr!=null && gs!=null && gs.debug)
	    System.out.println("removed "+host+":"+port);
	return cr;
    }

    /**
     * Returns a copy, so callers can loop over it and call back into the table without holding its
     * lock or meeting concurrent changes.
     */
    public synchronized Vector getRecords(){
	return new Vector(records.values());
    }
}
