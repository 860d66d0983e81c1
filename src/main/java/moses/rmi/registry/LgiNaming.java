/*
 * Gives clients a naming API over a remote registry. Each method splits a name such as
 * "registry/foo" at its first slash into the registry's member name and the object name. It then
 * builds a fresh LgiRegistryImpl__RMIStub addressed to that member through the local PMember and
 * forwards the call. bind and rebind flatten the object's stub into a three-element Vector of lgis
 * name, oid as decimal text and stub class name. lookup turns such a Vector back into a stub by
 * loading the class reflectively. Each call replaces the shared lri field, so it holds the stub of
 * the most recent call.
 */
package moses.rmi.registry;

import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

import moses.rmi.LgiRemoteObject;
import moses.rmi.LgiRemoteRef;
import moses.rmi.LgiRemoteStub;
import moses.rmi.PMember;

public class LgiNaming 
{
	public LgiNaming(PMember pm){
		
		myMember=pm;
	}
	
	/**
	 * Reassigned at the start of every remote call below, so no call reads a stub left over from
	 * an earlier one.
	 */
	LgiRegistryInt lri=null;
	LgiRemoteRef ref;
	PMember myMember;

	public void bind(String name, Remote obj) throws RemoteException,AlreadyBoundException,MalformedURLException 
	{
		// For "registry/foo/bar" this yields member "registry" and name "foo/bar". A name without
		// a slash gives null for both and is rejected below.
		String registryName=getMember(name);
		String remoteObjectName=getName(name);
		
		if(registryName == null & remoteObjectName ==null)
				throw new MalformedURLException("required name:registry@computer.com/name");
		
		// The registry's oid is taken as the hash code of its member name, for example
		// "registry".hashCode().
		lri= new LgiRegistryImpl__RMIStub(new LgiRemoteRef(registryName,registryName.hashCode(), myMember));
		
		// Only LgiRemoteObject instances carry a stub to describe, so anything else fails before
		// the remote call is made.
		if(! (obj instanceof LgiRemoteObject))
			throw new ClassCastException("Not a LgiRemoteObject"); 
		
		LgiRemoteStub stub=((LgiRemoteObject)obj).getStub();
		LgiRemoteRef r=stub.getLgiRemoteRef();
		String name_r=r.get_lgisname();
		String oid=new Integer(r.get_oid()).toString();
		String className=stub.getStubClassName();
		
		// Order matters: lookup reads index 0 as the lgis name, index 1 as the oid parsed back
		// with parseInt, and index 2 as the stub class name.
		Vector objDetails=new Vector(3);
		
		objDetails.add(name_r);
		objDetails.add(oid);
		objDetails.add(className);

		lri.bind(remoteObjectName,objDetails);
	}
	
	public String[] list(String name) throws RemoteException, MalformedURLException {
		
		String registryName=getMember(name);
		String remoteObjectName=getName(name);
		
		if(registryName == null & remoteObjectName ==null)
				throw new MalformedURLException("required name:registry@computer.com/name");
		
		lri= new LgiRegistryImpl__RMIStub(new LgiRemoteRef(registryName,registryName.hashCode(), myMember));
		
		return lri.list(remoteObjectName);
	}

	public Remote lookup(String name) throws RemoteException,NotBoundException,MalformedURLException{
		
		String registryName=getMember(name);
		String remoteObjectName=getName(name);
		
		if(registryName == null & remoteObjectName ==null)
				throw new MalformedURLException("required name:registry@computer.com/name");
		
		lri= new LgiRegistryImpl__RMIStub(new LgiRemoteRef(registryName,registryName.hashCode(), myMember));
		
		
		// This call is outside the try, so a NotBoundException from the registry reaches the
		// caller unwrapped.
		Vector objDetails=lri.lookup(remoteObjectName);
		
		try
		{
			String lgiSname=(String)objDetails.get(0);
			int oid=Integer.parseInt((String)objDetails.get(1));
			String className=(String)objDetails.get(2);
			
			// The class is loaded without initialization and checked before any constructor runs.
			// It must also have a public constructor taking one LgiRemoteRef.
			Class c=Class.forName(className, false, LgiNaming.class.getClassLoader());
			if(!LgiRemoteStub.class.isAssignableFrom(c) || !Remote.class.isAssignableFrom(c))
				throw new ClassCastException("Not a LgiRemoteStub: " + className);
			Class c1=Class.forName("moses.rmi.LgiRemoteRef");
			Class [] constrArgs= {c1};
			Constructor constr=c.getConstructor(constrArgs);
			LgiRemoteRef ref=new LgiRemoteRef(lgiSname,oid,myMember);
			Object [] args={ref};
			return (Remote)constr.newInstance(args);
			
		}
		catch(Exception e)
		{
			// Any failure above, including a bad oid string or a class that is not a stub,
			// surfaces as one RemoteException with the cause attached.
			throw new RemoteException("Cannot create the stub", e);
		}
	}

	public void rebind(String name, Remote obj)throws RemoteException,MalformedURLException{

		String registryName=getMember(name);
		String remoteObjectName=getName(name);
		
		if(registryName == null & remoteObjectName ==null)
				throw new MalformedURLException("required name:registry@computer.com/name");
		
		lri= new LgiRegistryImpl__RMIStub(new LgiRemoteRef(registryName,registryName.hashCode(), myMember));
		
		if(! (obj instanceof LgiRemoteObject))
			throw new ClassCastException("Not a LgiRemoteObject");  
		
		LgiRemoteStub stub=((LgiRemoteObject)obj).getStub();
		LgiRemoteRef r=stub.getLgiRemoteRef();
		String name_r=r.get_lgisname();
		String oid=new Integer(r.get_oid()).toString();
		String className=stub.getStubClassName();
		
		Vector objDetails=new Vector(3);
		
		objDetails.add(name_r);
		objDetails.add(oid);
		objDetails.add(className);

		lri.rebind(remoteObjectName,objDetails);
	}

	public void unbind(String name)throws RemoteException,NotBoundException,MalformedURLException{
		
		String registryName=getMember(name);
		String remoteObjectName=getName(name);
		
		if(registryName == null & remoteObjectName ==null)
				throw new MalformedURLException("required name:registry@computer.com/name");
		
		lri= new LgiRegistryImpl__RMIStub(new LgiRemoteRef(registryName,registryName.hashCode(), myMember));
		lri.unbind(remoteObjectName);
	}
	  
	// each part is null in a name without "/"
	public String getMember(String s){
		return s.indexOf("/")<0 ? null : s.substring(0,s.indexOf("/"));
		}
	public String getName(String s){
		return s.indexOf("/")<0 ? null : s.substring(s.indexOf("/")+1);
		}
}
