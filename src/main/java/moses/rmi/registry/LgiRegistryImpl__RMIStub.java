/*
 * Acts as the client-side proxy for the registry. Each method finds its own Method on this class
 * by reflection, packs its arguments into an array and passes both to _ref.invoke, which returns
 * the reply MethodWrap. A reply with nr false becomes a RemoteException wrapping the remote
 * exception. The exceptions are that lookup and unbind rethrow NotBoundException, and bind
 * rethrows AlreadyBoundException, as they are. Failures of reflection or of invoke itself are
 * reported as MarshalException. Every method is synchronized, so calls on one stub run one at a
 * time.
 */
package moses.rmi.registry;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.MarshalException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Vector;

import moses.rmi.LgiRemoteRef;
import moses.rmi.LgiRemoteStub;
import moses.rmi.MethodWrap;

public class LgiRegistryImpl__RMIStub extends LgiRemoteStub implements LgiRegistryInt
{
	public LgiRegistryImpl__RMIStub(LgiRemoteRef r) throws RemoteException
	{
		super(r);
	}
	
	public synchronized String[] list(String name) throws RemoteException,MalformedURLException		
	{
	    Method method=null;
	    Object [] args=null;

		MethodWrap mw=null;
		
		try
		{
			Class [] types={Class.forName("java.lang.String")};
			args=new Object[1];
			args[0]=name;
			// The Method sent to invoke is looked up by name and parameter types on this class.
			// Renaming or retyping a method here makes getMethod throw, which is reported as a
			// MarshalException.
			method=Class.forName("moses.rmi.registry.LgiRegistryImpl__RMIStub").getMethod("list",types);
		}
		catch(Exception e)
		{
			throw new MarshalException("Error marshaling arguments",e);
		}
		
		try
		{
			// Any exception from invoke, including a RemoteException, is rewrapped as a
			// MarshalException.
			mw=(MethodWrap)this._ref.invoke(this,method,args,(long)0);
		}
		catch(Exception e)
		{
			throw new MarshalException("Unexpected RMI exception",e);
		}
		
		// Remote failure is checked before the result is read, so a failed call never returns a
		// value.
		if(!mw.mo.nr)
			throw new RemoteException("Exception in remote method",mw.mo.e);
		
		try
		{
			// A result of the wrong type fails the cast and is reported as a MarshalException.
			return (String[])mw.getObject();
		}
		catch(Exception e)
		{
			throw new MarshalException("Error marshaling arguments",e);
		}
	}
	

	public synchronized Vector lookup(String name) throws RemoteException,NotBoundException,MalformedURLException
	{		
		Object [] args=null;
		Method method=null;
		MethodWrap mw=null;
		
		try
		{
			Class [] types={Class.forName("java.lang.String")};
			args=new Object[1];
			args[0]=name;
			method=Class.forName("moses.rmi.registry.LgiRegistryImpl__RMIStub").getMethod("lookup",types);
		}
		catch(Exception e)
		{
			throw new MarshalException("Error marshaling arguments",e);
		}
		
		try
		{
			mw=(MethodWrap)this._ref.invoke(this,method,args,(long)0);
		}
		catch(Exception e)
		{
			throw new MarshalException("Unexpected RMI exception",e);
		}
		
		// This check has to precede the nr test. Otherwise a missing name would arrive as a
		// generic RemoteException, and LgiNaming's callers could no longer catch
		// NotBoundException.
		if(mw.mo.e instanceof NotBoundException)
			throw (NotBoundException)mw.mo.e;
		if(!mw.mo.nr)
			throw new RemoteException("Exception in remote method",mw.mo.e);
		
		try
		{
			return (Vector)mw.getObject();
		}
		catch(Exception e)
		{
			throw new MarshalException("Error marshaling arguments",e);
		}
	}
	
	
	public synchronized void bind(String name,Vector ref) throws RemoteException,AlreadyBoundException,MalformedURLException
	{
	    Method method=null;
	    Object [] args=null;
	    
		MethodWrap mw=null;
		
		try
		{
			Class [] types={Class.forName("java.lang.String"),Class.forName("java.util.Vector")};
			args=new Object[2];
			args[0]=name;
			args[1]=ref;
			method=Class.forName("moses.rmi.registry.LgiRegistryImpl__RMIStub").getMethod("bind",types);
		}
		catch(Exception e)
		{
			throw new MarshalException("Error marshaling arguments",e);
		}
		

		try
		{
			mw=(MethodWrap)this._ref.invoke(this,method,args,(long)0);
		}
		catch(Exception e)
		{
			throw new MarshalException("Unexpected RMI exception",e);
		}
		
		// Uses the same ordering as lookup, so a duplicate name reaches callers as
		// AlreadyBoundException.
		if(mw.mo.e instanceof AlreadyBoundException)
			throw (AlreadyBoundException)mw.mo.e;
		if(!mw.mo.nr)
			throw new RemoteException("Exception in remote method",mw.mo.e);
		
	}

	public synchronized void rebind(String name,Vector ref) throws RemoteException,MalformedURLException
	{
		Method method=null;
	    Object [] args=null;
	     
		MethodWrap mw=null;
		
		try
		{
			Class [] types={Class.forName("java.lang.String"),Class.forName("java.util.Vector")};
			args=new Object[2];
			args[0]=name;
			args[1]=ref;
			method=Class.forName("moses.rmi.registry.LgiRegistryImpl__RMIStub").getMethod("rebind",types);
		}
		catch(Exception e)
		{
			throw new MarshalException("Error marshaling arguments",e);
		}
		
		try
		{
			mw=(MethodWrap)this._ref.invoke(this,method,args,(long)0);
		}
		catch(Exception e)
		{
			throw new MarshalException("Unexpected RMI exception",e);
		}
		
		// rebind declares no specific remote exception, so every server failure, including
		// MalformedURLException, arrives wrapped in RemoteException.
		if(!mw.mo.nr)
			throw new RemoteException("Exception in remote method",mw.mo.e);
	}
	

	public synchronized void unbind(String name) throws RemoteException,NotBoundException,MalformedURLException
	{
		Method method=null;
	    Object [] args=null;
	     
		MethodWrap mw=null;
		
		try
		{
			Class [] types={Class.forName("java.lang.String")};
			args=new Object[1];
			args[0]=name;
			method=Class.forName("moses.rmi.registry.LgiRegistryImpl__RMIStub").getMethod("unbind",types);
		}
		catch(Exception e)
		{
			throw new MarshalException("Error marshaling arguments",e);
		}
		try
		{
			mw=(MethodWrap)this._ref.invoke(this,method,args,(long)0);
		}
		catch(Exception e)
		{
			throw new MarshalException("Unexpected RMI exception",e);
		}
		if(mw.mo.e instanceof NotBoundException)
			throw (NotBoundException)mw.mo.e;
		if(!mw.mo.nr)
			throw new RemoteException("Exception in remote method",mw.mo.e);
		
	}
}
