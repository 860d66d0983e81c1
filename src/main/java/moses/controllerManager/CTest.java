/*
 * Runs a one-shot smoke test against a controller. Test starts a thread whose run calls
 * Testroutine, which builds a Member from one of two embedded law texts, adopts it, exchanges a
 * getCS message and closes it, storing its status in ret. Test polls ret so callers get a bounded,
 * synchronous result.
 */
package moses.controllerManager;

import moses.member.Member;

public class CTest implements Runnable{


    String myPolicy;
    String myCHost;
    String ruleFile;
    String name;
    String csString;
    int controllerPort;
    /**
     * Written by the worker thread and read by the polling loop in Test, hence volatile; 1 means
     * the routine has not finished yet.
     */
    volatile int ret;

    /**
     * Prolog law used when ruleFile is testlaw; it answers getCS by disclosing the whole control
     * state and forwards or delivers everything else.
     */
    String testlaw= "law(testlaw,language(prolog)).\n\n" +
		      "adopted(par(A),cert(C)):-do(deliver(Self,adopted,Self)).\n" +
		      "sent(X,getCS,Y):-do(discloseCS(all)).\n"+
		      "sent(X,M,Y):-do(forward).\n"+
		      "arrived(X,M,Y):-do(deliver).\n"+
		      "disconnected:-do(quit).\n";


   /**
    * Java-language counterpart of testlaw, used for any other ruleFile value.
    */
   String testjava="law(testjava,language(java))\n"+
	           "initialCS([test(0)])\n\n"+
	           "import java.util.*;\n"+
	           "import java.io.*;\n\n"+
	           "public class testjava extends Law{\n" +
		   "public void adopted(String args) {\n" +
		   "System.out.println(\"ADOPTED \" + \" \"+args);\n"+
		   "doDeliver(Self,\"adopted\",Self);\n }\n"+
		   "public void sent(String source, "   +
		   "String message, String dest, String destlaw) {\n" +
      		   "System.out.println(\"SENT \" + source + \" \" + message + \" \" + dest);\n"+
      		   "if(message.equals(\"getCS\"))\n"+
                   "doDiscloseAllCS();\n"+
                   " else\n"+
                   "doForward();\n }\n"+
		   "public void arrived(String source, String sourcelaw, String message, String dest) {\n"+
		   "System.out.println(\"ARRIVED \" + source + \" \" + message + \" \" + dest);\n"+
		   "doDeliver();\n"+
		   "}\n"+
		   "public void disconnected() {\n"+
		   "doQuit();\n" +
		   "}\n"+
	   	   "}\n";



   public CTest(String policy, String cHost, String ruleFile, String name, String csString, int controllerPort) {

	this.myPolicy=policy;
        this.myCHost=cHost;
        this.ruleFile=ruleFile;
        this.name=name;
        this.csString=csString;
        this.controllerPort=controllerPort;

	//just to debug controller script
	System.out.println("testlaw string: "+testlaw);
	System.out.println("testjava string: "+testjava);
   }


   public int Test(){
      // Reset the sentinel before starting the worker, so a result from an earlier call is not
      // taken as this one's.
      ret=1;
      int i;
      try{
        new Thread(this).start();
        // 40 rounds of 2 seconds give the routine roughly 80 seconds; a finished run is noticed at
        // the next check.
        for(i=0;i<40;i++){
	  Thread.yield();
          Thread.sleep(2000);
          if(ret!=1)break;
        }
        System.out.println("in CTest.Test(): ret is: "+ret);
        // Still 1 means a timeout, reported as -1 like an exception; otherwise the routine's own
        // 0, -2 or -3 is returned.
        if(ret==1)return -1;
        else return ret;
      }
      catch(Exception e){return -1;}
   }




   //Testroutine simulates a moses session by creating a member
   //in order to load it.
   public int Testroutine(){

      Member m=null;

      try{
	 if(ruleFile.equalsIgnoreCase("testlaw"))
	    m=new Member(testlaw,1,myCHost,controllerPort,name);
         else
	    m=new Member(testjava,1,myCHost,controllerPort, name);
	 System.out.println("m is instantiated.");

         int status;
         status=m.adopt("pwd","arg");
	 System.out.println("adopt returns: "+status);
         // The session continues only when adopt returns -1; any other status closes the member
         // and yields -2.
         if(status!=-1){
	   m.close();
           System.out.println("return status is -2");
           return -2;
         }
	 System.out.println("after m is adopted.");

         m.receive_lg();
	 System.out.println("after m receive_lg");
	 m.send_lg("getCS","anonymous");
	 System.out.println("after m send_lg");
	 m.receive_lg();
	 System.out.println("after m receive_lg");
	 m.close();

         System.out.println("return status is 0");
         return 0;
      }
      catch(Exception e){
         // m is still null if the Member constructor threw, so only a built member is closed.
         if(m!=null)m.close();
         System.out.println("return status is -3");
         return -3;
      }
   }



   //run the routine in a kind of synchronous fashion so the Test 
   //method can check the status.
   public void run(){
      ret= Testroutine();
   }


}
