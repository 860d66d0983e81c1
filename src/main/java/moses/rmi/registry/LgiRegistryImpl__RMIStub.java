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
	
	public synchronized String[] list(String name5) throws RemoteException,MalformedURLException		
	{
	    Method method=null;
	    Object [] args=null;

		String nr[]= new String[0];
		Object nr1=null;
		MethodWrap mw=null;
		
		try
		{
			Class [] eras={Class.forName("java.lang.String")};
			args=new Object[1];
			args[0]=name5;
			method=Class.forName("moses.rmi.registry.LgiRegistryImpl__RMIStub").getMethod("list",eras);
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
		
		if(!mw.mo.nr)
			throw new RemoteException("Exception in remote method",mw.mo.e);
		
		try
		{
			nr1=mw.getObject();
			nr=(String[])nr1;
			return nr;
		}
		catch(Exception e)
		{
			throw new MarshalException("Error marshaling arguments",e);
		}
	}
	

	public synchronized Vector lookup(String name6) throws RemoteException,NotBoundException,MalformedURLException
	{		
		Object [] args=null;
		Method method=null;
		Vector nr=null;
		Object nr1=null;
		MethodWrap mw=null;
		
		try
		{
			Class [] eras={Class.forName("java.lang.String")};
			args=new Object[1];
			args[0]=name6;
			method=Class.forName("moses.rmi.registry.LgiRegistryImpl__RMIStub").getMethod("lookup",eras);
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
		
		try
		{
			nr1=mw.getObject();
			nr=(Vector)nr1;
			return nr;
		}
		catch(Exception e)
		{
			throw new MarshalException("Error marshaling arguments",e);
		}
	}
	
	
	public synchronized void bind(String name7,Vector ref2) throws RemoteException,AlreadyBoundException,MalformedURLException
	{
	    Method method=null;
	    Object [] args=null;
	    
		MethodWrap mw=null;
		
		try
		{
			Class [] eras={Class.forName("java.lang.String"),Class.forName("java.util.Vector")};
			args=new Object[2];
			args[0]=name7;
			args[1]=ref2;
			method=Class.forName("moses.rmi.registry.LgiRegistryImpl__RMIStub").getMethod("bind",eras);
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
		
		if(mw.mo.e instanceof AlreadyBoundException)
			throw (AlreadyBoundException)mw.mo.e;
		if(!mw.mo.nr)
			throw new RemoteException("Exception in remote method",mw.mo.e);
		
	}

	public synchronized void rebind(String name8,Vector ref3) throws RemoteException,MalformedURLException
	{
		Method method=null;
	    Object [] args=null;
	     
		MethodWrap mw=null;
		
		try
		{
			Class [] eras={Class.forName("java.lang.String"),Class.forName("java.util.Vector")};
			args=new Object[2];
			args[0]=name8;
			args[1]=ref3;
			method=Class.forName("moses.rmi.registry.LgiRegistryImpl__RMIStub").getMethod("rebind",eras);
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
		
		if(!mw.mo.nr)
			throw new RemoteException("Exception in remote method",mw.mo.e);
	}
	

	public synchronized void unbind(String name9) throws RemoteException,NotBoundException,MalformedURLException
	{
		Method method=null;
	    Object [] args=null;
	     
		MethodWrap mw=null;
		
		try
		{
			Class [] eras={Class.forName("java.lang.String")};
			args=new Object[1];
			args[0]=name9;
			method=Class.forName("moses.rmi.registry.LgiRegistryImpl__RMIStub").getMethod("unbind",eras);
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
