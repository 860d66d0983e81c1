package moses.controllerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

    public class Rexec implements Runnable{
    Runtime r;
    Process p;
    PrintWriter out;
    BufferedReader in;
    ControllerManager gs;
    CRecord cr;
    CTable ct;
    int state;
    String h_name;
    String command;
    int port;
    
    public Rexec(String h_name, int port, CRecord cr, CTable ct,
		 ControllerManager gs){
	this.h_name=h_name;
	this.command="";
	this.port=port;
	this.cr=cr;
	this.ct=ct;
	this.gs=gs;
    }

    public void setHost(String h_name){
	this.h_name=h_name;}

    public String getHost(){
	return h_name;}

    public void setPort(int port){
	this.port=port;}

    public void setCommand(String command){
	this.command=command;}

    public void setGeneric(ControllerManager gs){
	this.gs=gs;}

    public void setCRecord(CRecord cr){
	this.cr=cr;}

    public void setCTable(CTable ct){
	this.ct=ct;}
    
    public String getCommand(){
	return this.command;}
    
    // only a launching and setting streams function
    // the rest is done in run
    public int runProcess(String command){
	this.command=command;
	String realcmd="ssh -t "+h_name+" "+this.command;
        try{
	    r=Runtime.getRuntime();
	    p=r.exec(realcmd);
	    in=new BufferedReader(new InputStreamReader(p.getInputStream()));
	    out=new PrintWriter(p.getOutputStream(),true);
	    new Thread(this).start();
	    return 0;
	}
	catch (Exception e){
	    if(gs.debug)
		System.out.println("Exception in ssh execution");
	    return -1;
	}
    }
    
    // the same of runProcess, but blocks for a while to check for failure
    public int runProcessFT(String command){
	int status=-1, wait=0;

	// first call runProcess and if it didn't work, quit with value
	if((status=runProcess(command))!=0)
	    return status;
	try{
	    // the reading thread sets state to -1 once the process ends
	    while(wait<10){
		wait++;
		Thread.sleep(1000);
		if(this.state<0)
		    return this.state;
	    }
	}
	catch(Exception e){
	}
	return this.state;
    }

    public void run(){
	state=0;
	String line="";
	try{
	    while((line=in.readLine())!=null){
		if(cr!=null)
		    cr.broadcastWriter(line);
		else System.out.println(line);
	    }
	}
	catch(Exception e){
	    try{
		p.destroy();
	    }
	    catch(Exception ex){
		if(gs.debug)
		    System.out.println("cannot destroy");
	    }
	}	
	state=-1;
	try{
	    p.destroy();
	    if(gs.debug)
		System.out.println("destroyed");
	}
	catch(Exception e){
	    if(gs.debug)
		System.out.println("cannot destroy");
	}
	if(ct!=null)
	    ct.removeRecord(h_name,port);
    }

    // return 0 in case everything works ok 
    //   and -1 if the exit command cannot be sent
    public int killProcess(){
	try{
	    out.println("exit");
	    out.flush();
	    p.destroy();
	    if(gs.debug)
		System.out.println("send exit command");
	    if(gs.debug)
		System.out.println("destroyed");
	    return 0;
	}
	catch(Exception e){
	    if(gs.debug)
		System.out.println("cannot destroy");
	    return -1;
	}	
    }

    public static void main(String args[]){
	Rexec rexec=new Rexec(null,0,null,null,null);
	rexec.setHost("testhost.example");
	System.out.println("Run returns "+rexec.runProcessFT(
	    "java -cp target/moses.jar Moses"));
    }
}
