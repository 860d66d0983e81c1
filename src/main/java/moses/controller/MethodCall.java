/*
 * Wraps a MethodObj and keeps a parsed copy of its msig, a whitespace-separated string of return
 * type, method name and argument types. The name, argument-type and result-type setters update the
 * parsed fields and then rebuild msig from them, while setSig writes msig without reparsing. Other
 * accessors read or write the MethodObj's fields directly, and the argument, result and exception
 * setters also set its fb and nr flags.
 */
package moses.controller;

import java.util.StringTokenizer;
import java.util.Vector;

import moses.rmi.MethodObj;

public class MethodCall{

	public MethodObj mo;
	
	public String name;
	public String[] argtypes;
	public String retype;
	
	
	/**
	 * Parsing example: msig "int add int int" gives retype "int", name "add" and argtypes
	 * {"int","int"}. With fewer than two tokens, or a null msig, the exception is swallowed and
	 * argtypes stays null, with name and retype left as "" or holding only what was read before
	 * the failure.
	 */
	public MethodCall(MethodObj mo){
		this.mo = mo;
		
		name = "";
		retype = "";
		try{
			StringTokenizer st = new StringTokenizer(mo.msig);
			retype = st.nextToken();
			name = st.nextToken();
			
			Vector types = new Vector();
			while(st.hasMoreTokens()){
				types.add(st.nextToken());
			}
			
			argtypes = new String[types.size()];
			for(int i =0; i < types.size(); i++){
				argtypes[i] = (String) types.elementAt(i);
			}
		}catch(Exception e){
			return;
		}
	}
	
	public String getSig(){
		return mo.msig;
	}
	
	public void setSig(String sig){
		this.mo.msig = sig;
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * The rebuilt signature puts single spaces between tokens, so any other whitespace in the
	 * original msig is normalised.
	 */
	public void setName(String name){
		this.name = name;
		
		StringBuffer sb = new StringBuffer(retype);
		sb.append(" ");
		sb.append(this.name);
		for(int i =0; i < argtypes.length; i++){
			sb.append(" ");
			sb.append(argtypes[i]);
		}
		mo.msig = new String(sb);
	}
	
	public String getArgType(int index){
		try{
			return argtypes[index];
		}catch(Exception e){
			return "";
		}
	}
	
	/**
	 * An out-of-range index returns before the rebuild, leaving msig unchanged.
	 */
	public void setArgType(String type, int index){
		try{
			argtypes[index] = type;	
		}catch(Exception e){
			return;
		}
		
		StringBuffer sb = new StringBuffer(retype);
		sb.append(" ");
		sb.append(name);
		for(int i =0; i < argtypes.length; i++){
			sb.append(" ");
			sb.append(argtypes[i]);
		}
		mo.msig = new String(sb);
	}
	
	public Object getArg(int index){
		try{
			return mo.args[index];
		}catch(Exception e){
			return null;
		}
	}
	
	public void setArg(Object arg, int index){
		try{
			mo.args[index] = arg;
			mo.fb = true;
		}catch(Exception e){
			return;
		}
		
	}
	
	public String getResType(){
		return retype;
	}
	
	public void setResType(String type){
		this.retype = type;
		
		StringBuffer sb = new StringBuffer(retype);
		sb.append(" ");
		sb.append(name);
		for(int i =0; i < argtypes.length; i++){
			sb.append(" ");
			sb.append(argtypes[i]);
		}
		mo.msig = new String(sb);
	}

	public Object getResult(){
		return mo.retval;
	}
	
	/**
	 * setResult and setException both clear fb; setResult sets nr and setException clears it, and
	 * isException is just the negation of isReturn.
	 */
	public void setResult(Object retval){
		mo.retval = retval;
		mo.fb = false;
		mo.nr = true;
	}
	
	public Exception getException(){
		return mo.e;
	}
	
	public void setException(Exception e){
		mo.e = e;
		mo.nr = false;
		mo.fb = false;
	}
	
	protected boolean isCall(){
		return mo.fb;
	}
	
	public boolean isReturn(){
		return mo.nr;
	}
	
	public boolean isException(){
		return !mo.nr;
	}
	
	public void setReturn(){
		mo.fb = false;
	}
	
	public void setCall(){
		mo.fb = true;
	}
	
	public void setArgs(Object[] args){
		mo.args = args;
	}
	
	public Object getExtra(){
		return mo.extra;
	}
	
	public void setExtra(Object o){
		mo.extra = o;
	}
}
