/*
 * Keeps the pending Obligation timers of one member and turns each expiry into an Event handed to
 * an EventTable. The impose methods create an Obligation, which starts its timer thread at once,
 * and add it to the list; the repeal methods interrupt and remove timers; obligationDue is the
 * callback a timer thread makes when its deadline passes. All these methods synchronize on the
 * table, so a timer that fires early still waits until its impose call has added it. setHandler
 * must be called before expirations become events; until then obligationDue blocks in wait.
 */
package moses.controller;

import java.util.LinkedList;
import java.util.ListIterator;

import moses.controlState.CSIterator;
import moses.controlState.ControlState;
import moses.controlState.Term;
import moses.controlState.UnifyResult;

public class ObligationTable {
      
       /**
        * Holds Obligation objects; each is removed when repealed or when it fires.
        */
       LinkedList obligation_list;
       
       MemberRecord mr;
       
       EventTable handler;      

       public ObligationTable(){
              obligation_list = new LinkedList();
       }
       

		/**
		 * Rebuilds timers from obligation(...) terms stored in a control state, the shape
		 * getObligationTerm produces. Each matching term is removed from the control state whether
		 * or not it is re-imposed, so a match with a non-integer field is dropped. The stored
		 * deadline is used as milliseconds and counted again from now, not from the stored time.
		 */
		public ObligationTable(ControlState cs){
			obligation_list = new LinkedList();
			
			Term obligationPattern = Term.getTerm("obligation(%Type,time(%H,%M,%S,%MS),%Dt)");
			CSIterator csi = new CSIterator(cs); 
			
			while(csi.hasNext()){
				Term oblis = csi.next();
				
				UnifyResult ur = oblis.unify(obligationPattern);
				if(ur != null){	
					csi.remove();
					
					Term obligationType = ur.getTVar("%Type");
					Term hourTerm = ur.getTVar("%H");
					Term minuteTerm = ur.getTVar("%M");
					Term secondTerm = ur.getTVar("%S");
					Term milisecondTerm = ur.getTVar("%MS");
					Term deadlineValTerm = ur.getTVar("%Dt");
					// only re-impose when all time fields and the deadline are integer terms
					if(hourTerm.type == 1 && minuteTerm.type == 1 && secondTerm.type == 1 && milisecondTerm.type == 1 && deadlineValTerm.type == 1){
						imposeObligation(hourTerm.getInteger(), minuteTerm.getInteger(), secondTerm.getInteger(), milisecondTerm.getInteger(), obligationType, deadlineValTerm.getInteger());
					}	
				}
			}
			
		}
		
		
		/**
		 * The deadline value is in seconds.
		 */
		synchronized public boolean imposeObligation(String obliType, int deadlineValue){
			
			Term calltype = Term.getTerm(obliType);
			if(calltype == null)
				return false;
			else{	
				// The product is int arithmetic: above 2147483 seconds it overflows to a negative
				// value, Object.wait throws on a negative timeout, and that timer thread ends
				// without firing while its entry stays in the list.
				Obligation ob = new Obligation(calltype, deadlineValue*1000, this);
				return obligation_list.add(ob);
			}
		}
		
		/**
		 * The deadline value is in seconds.
		 */
		synchronized public boolean imposeObligation(Term obliType, int deadlineValue){
			
			if(obliType == null)
				return false;
			else{
				Obligation ob = new Obligation(obliType, deadlineValue*1000, this);
				return obligation_list.add(ob);
			}
			
		}
		
		/**
		 * unit can be "ms", "sec", "min", "h"
		 */
		synchronized public boolean imposeObligation(String obliType, int deadlineValue, String unit){
			
			Term calltype = Term.getTerm(obliType);
			if(calltype == null)
				return false;
			else{	
				if(unit.equals("ms")){
					Obligation ob = new Obligation(calltype, deadlineValue, this);
					return obligation_list.add(ob);
				}
				else if(unit.equals("sec")){
					Obligation ob = new Obligation(calltype, deadlineValue*1000, this);
					return obligation_list.add(ob);
				}
				else if(unit.equals("min")){	
					Obligation ob = new Obligation(calltype, deadlineValue*60000, this);
					return obligation_list.add(ob);
				}
				else if(unit.equals("h")){	
					Obligation ob = new Obligation(calltype, deadlineValue*3600000, this);
					return obligation_list.add(ob);
				}		
				else{
					return false;
				}	
			}
		}
		
		/**
		 * unit can be "ms", "sec", "min", "h"
		 */
		synchronized public boolean imposeObligation(Term obliType, int deadlineValue, String unit){
			
			if(obliType == null)
				return false;
			else{
			
				if(unit.equals("ms")){
					Obligation ob = new Obligation(obliType, deadlineValue, this);
					return obligation_list.add(ob);
				}	
				else if(unit.equals("sec")){
					Obligation ob = new Obligation(obliType, deadlineValue*1000, this);
					return obligation_list.add(ob);
				}
				else if(unit.equals("min")){
					Obligation ob = new Obligation(obliType, deadlineValue*60000, this);
					return obligation_list.add(ob);
				}	
				else if(unit.equals("h")){
					Obligation ob = new Obligation(obliType, deadlineValue*3600000, this);
					return obligation_list.add(ob);
				}	
				else{
					return false;
				}	
			}
		}

       /**
        *
        * The deadline value is to be in ms.
        *
        */
       synchronized public boolean imposeObligation(int hour, int minute, int second, int ms, String obliType, int deadlineValue){
              
              Term calltype = Term.getTerm(obliType);
              if(calltype == null)
                     return false;
       	
              Obligation ob = new Obligation(hour, minute, second, ms, calltype, deadlineValue, this);
              
              return obligation_list.add(ob);
       }

	
       synchronized public boolean imposeObligation(int hour, int minute, int second, int ms, Term callType, int deadlineValue){
		      if(callType == null)
				return false;
		      
		      Obligation ob = new Obligation(hour, minute, second, ms, callType, deadlineValue, this);
              
		      return obligation_list.add(ob);
	       }
          
       
       /**
        * Matches by the type term's toString text. An obligation whose interrupt returns false has
        * already expired and is left for obligationDue to remove, and the result is true only if
        * at least one timer was stopped.
        */
       synchronized public boolean repealObligation(String callType){
              boolean retVal = false;
              
              ListIterator li = obligation_list.listIterator(0);
              while(li.hasNext()){
                     Obligation ob = (Obligation) li.next();
                     if(ob.obligationType.toString().equals(callType)){
                            if(ob.interrupt()){
                                   retVal = true;
                                   li.remove();
                            }
                     }
              }
              
              return retVal;
       }
       
       /**
        * Same as the String form, but compares with deep_equals on the term.
        */
       synchronized public boolean repealObligation(Term obli){
              boolean retVal = false;
              
              ListIterator li = obligation_list.listIterator(0);
              while(li.hasNext()){
                     Obligation ob = (Obligation) li.next();
                     if(ob.obligationType.deep_equals(obli)){
                            if(ob.interrupt()){
                                   retVal = true;
                                   li.remove();
                            }
                     }
              }
              
              return retVal;
       }
       
       /**
        * Returns true when every pending timer was stopped, which includes an empty list; an
        * already-expired entry makes it false, but the rest are still interrupted.
        */
       synchronized public boolean repealAllObligations(){
              boolean retVal = true;
              
              ListIterator li = obligation_list.listIterator(0);
              while(li.hasNext()){
                     Obligation ob = (Obligation) li.next();
                     if(ob.interrupt()){
                            li.remove();
                     }
                     else{
                            retVal = false;
                     }	
              }
              
              return retVal;
       }
       
       /**
        * Runs on the timer's own thread. wait releases the table's monitor, so setHandler and the
        * other methods can still run, and setHandler's notifyAll wakes it.
        */
       synchronized public void obligationDue(Obligation ob){
              obligation_list.remove(ob);

              // wait until setHandler supplies the event table
              if(handler == null){
                     try{
                            wait();
                     }catch(Exception e){
                            System.out.println("Obligation Table does not have access to Event Table. Obligation event lost!");
                            return;
                     }
              }

              Event e = new Event(0, ob, mr);
              handler.put(e);
       }
       
       /**
        * Returns the count of pending obligations rather than a boolean; zero means none.
        */
       synchronized public int isObligation(){
	       return obligation_list.size();
       }
       
       /**
        * Unlike repealAllObligations, returns true if at least one timer was stopped, so an empty
        * list gives false.
        */
       synchronized public boolean repealObligations(){
	       boolean retVal = false;
	       
	       ListIterator li = obligation_list.listIterator(0);
                while(li.hasNext()){
                     Obligation ob = (Obligation) li.next();
                     if(ob.interrupt()){
                    	 li.remove();
                    	 retVal = true;
                     }
                }
		
		return retVal;
	}
	
	/**
	 * Collects each pending obligation's term, in list order, as subterms of one new term; timers
	 * already fired or repealed are absent.
	 */
	synchronized public Term getObligationList(){
		Term retTerm = new Term("", 3);
		
		ListIterator li = obligation_list.listIterator(0);
                while(li.hasNext()){
                     Obligation ob = (Obligation) li.next();
                     retTerm.addSubTerm(ob.getObligationTerm());
                }
		
		return retTerm;
	}
	
       /**
        * Wakes any timer thread blocked in obligationDue waiting for the event table.
        */
       synchronized public void setHandler(EventTable src, MemberRecord mr){
              handler = src;
              this.mr = mr;
              notifyAll();
       }

	/**
	 * Restores three obligations, two of them identical, from a control state; the table does no
	 * de-duplication, so equal terms get separate timers. After 6.5 seconds the 6000 ms timer has
	 * fired, removed itself and blocked in obligationDue because no handler was set, so the last
	 * print shows the 7000 ms ones.
	 */
	public static void main(String args[]){
		
		ControlState cs = new ControlState("[manager1(0),seed1(1),obligation(kjhlkj(io(3),2),time(8,41,17,809),6000),obligation(kjzxj(4),time(8,41,17,811),7000),obligation(kjzxj(4),time(8,41,17,811),7000)]");
		
		ObligationTable ot = new ObligationTable(cs);
		ot.getObligationList().deep_clone();
		System.out.println(cs.csList);
		System.out.println(cs.csList);
		
		System.out.println(ot.obligation_list.size());
		

		try{
			
			Thread.sleep(6500);
		}catch(Exception e){}
		
		System.out.println(ot.getObligationList());
		
	}
}
