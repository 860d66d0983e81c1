/*
 * A one-shot timer: each constructor records a time-of-day stamp, either given or read from the
 * clock, and starts its own thread at once. run waits on this object's monitor for deadline
 * milliseconds and then reports the obligation to its ObligationTable through obligationDue.
 * interrupt takes the same monitor, marks the timer interrupted and wakes the thread so that
 * nothing is reported. getObligationTerm turns the stored fields back into a term.
 */
package moses.controller;

import java.util.Calendar;

import moses.controlState.Term;

public class Obligation implements Runnable{
		public int hour;
		public int minute;
		public int second;
		public int milisecond;
		
		public Term obligationType;
		
		public int deadline;
		
		/**
		 * Moves from Timer_Created to Timer_Expired or Timer_Interrupted, and both moves happen
		 * only while holding this object's monitor.
		 */
		private int status;
    	public static final int Timer_Created = 0;
    	public static final int Timer_Expired = 1;
    	public static final int Timer_Interrupted = 2;
	
		ObligationTable handler;
	
		/**
		 * The given time is stored only for getObligationTerm; the wait in run still counts
		 * deadline from construction.
		 */
		public Obligation(int hour, int minute, int second, int ms, Term obliType, int deadlineVal, ObligationTable src){
			this.hour = hour;
			this.minute = minute;
			this.second = second;
			this.milisecond = ms;
			
			this.obligationType = obliType;
			
			deadline = deadlineVal;
			this.status = Timer_Created;
			
			handler = src;
			
			Thread t = new Thread(this);
			t.start();
		}

		public Obligation(Term obliType, int deadlineVal, ObligationTable src){
			
			Calendar rightNow = Calendar.getInstance();
			this.hour = rightNow.get(Calendar.HOUR_OF_DAY);
			this.minute = rightNow.get(Calendar.MINUTE);
			this.second = rightNow.get(Calendar.SECOND);
			this.milisecond = rightNow.get(Calendar.MILLISECOND);
			
			obligationType = obliType;
			

			deadline = deadlineVal;
			this.status = Timer_Created;
			
			handler = src;
			
			Thread t = new Thread(this);
			t.start();
		}
		
		/**
		 * Returns false once run has marked the timer expired, since obligationDue is then about
		 * to be called; otherwise the status becomes interrupted, also on a repeated call.
		 */
		public synchronized boolean interrupt(){
			
			if(status == Timer_Expired)
				return false;
		
			status = Timer_Interrupted;
			notifyAll();
		
			return true;
		}
		
		public void run(){	
		
			try{
			
				synchronized(this){
					
					// interrupt() can win the lock before this thread does, so the status is
					// checked before waiting. A zero deadline is due at once, and a negative
					// deadline throws and ends the thread silently.
					if(status == Timer_Created && deadline != 0){
					
						wait(deadline);		
					}	
				
					if(status == Timer_Interrupted)
						return;
				
					status = Timer_Expired;
				}
			
				// Called after leaving the synchronized block, so this object's monitor is not
				// held while waiting for the table's lock.
				handler.obligationDue(this);

			}catch(Exception e){
				return;
			}
		}
		
		public Term getObligationTerm(){
			//Term obligation(type,time(h,m,s,ms),deadline)
			Term obligationTerm = new Term("obligation", 4);
			Term timeInstant = new Term("time",4);
			timeInstant.addSubTerm(new Term(hour));
			timeInstant.addSubTerm(new Term(minute));
			timeInstant.addSubTerm(new Term(second));
			timeInstant.addSubTerm(new Term(milisecond));
			
			Term deadlineTerm = new Term(deadline);
			
			
			
			obligationTerm.addSubTerm(obligationType);
			obligationTerm.addSubTerm(timeInstant);
			obligationTerm.addSubTerm(deadlineTerm);
			
			return obligationTerm;	
		}
		
	}
