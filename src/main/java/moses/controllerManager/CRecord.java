package moses.controllerManager;

import java.io.PrintWriter;
import java.util.Vector;

/**
A controller known to the manager: its host and port, the Rexec that
runs it (null for a controller started elsewhere), its load and the
result of its last test, and the sessions that watch its output.
*/

public class CRecord {
    public String host;
    public int port;
    public Rexec rexec;
    public String load;
    public int test;
    Vector watchers;

    public CRecord(String host,int port,Rexec rexec){
	this.host=host;
	this.port=port;
	this.rexec=rexec;
	load="unknown";
	test=1;
	watchers=new Vector();
    }

    public synchronized void addWatcher(PrintWriter pw){
	if(!watchers.contains(pw))
	    watchers.add(pw);
    }

    public synchronized void removeWatcher(PrintWriter pw){
	watchers.remove(pw);
    }

    // sends a line of the controller's output to the sessions that watch it
    public synchronized void broadcastWriter(String line){
	for(int i=watchers.size()-1;i>=0;i--){
	    PrintWriter pw=(PrintWriter)watchers.get(i);
	    pw.println(host+":"+port+"> "+line);
	    if(pw.checkError())
		watchers.remove(i);
	}
    }

    public String toString(){
	return host+" "+port+" load "+load+" test "+test;
    }
}
