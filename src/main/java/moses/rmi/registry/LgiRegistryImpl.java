/*
 * Holds the registry's table on the server side, where names map to the Vector entries sent by
 * clients. bind refuses names already present, rebind overwrites, and unbind requires the name to
 * exist. lookup returns the stored Vector or throws NotBoundException.
 */
package moses.rmi.registry;

import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import moses.rmi.LgiRemoteObject;
import moses.rmi.PMember;

public class LgiRegistryImpl extends LgiRemoteObject implements LgiRegistryInt 
{	
	//constructor
	public LgiRegistryImpl(PMember pm)throws RemoteException
	{
		super(pm);
	}	
	
	/**
	 * Hashtable rejects null keys and values, so a null name or entry fails with
	 * NullPointerException.
	 */
	Hashtable nameref=new Hashtable();

	public void bind(String name, Vector ref) throws RemoteException, AlreadyBoundException, MalformedURLException
	{
		
		System.out.println("Bind name "+name);
		
		if(nameref.get(name)!=null)
			throw new AlreadyBoundException();
		else
			nameref.put(name,ref);
	}
	
	public void rebind(String name, Vector ref) throws RemoteException, MalformedURLException
	{
		System.out.println("Rebind name "+name);
		nameref.put(name,ref);
	}
	
	public String[] list(String name) throws RemoteException, MalformedURLException
	{	
		System.out.println("List names ");
		
		// The name argument is not used; every bound name is returned, in the Hashtable's
		// enumeration order.
		String nr[]=new String[nameref.size()];
		int k=0;
		
		for(Enumeration keys = nameref.keys(); keys.hasMoreElements();)
		{
			nr[k]=(String)keys.nextElement();
			k++;
		}
		
		return nr;
	}

	public Vector lookup(String name) throws RemoteException, NotBoundException, MalformedURLException
	{
		System.out.println("Lookup name "+name);
		Object o=nameref.get(name);
		
		if(o==null)
			throw  new NotBoundException();
		else
			return (Vector)o;
	}
	
	public void unbind(String name) throws RemoteException, NotBoundException, MalformedURLException
	{
		
		Object o=nameref.get(name);
		
		if(o==null)
			throw  new NotBoundException();
		else
			nameref.remove(name);	
	}
}
