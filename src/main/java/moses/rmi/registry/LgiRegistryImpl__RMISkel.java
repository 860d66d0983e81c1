/*
 * Serves incoming registry calls on the server. dispatch picks the target method from the hash
 * code of the request's method signature and unpacks the arguments from the MethodWrap. It calls
 * the matching LgiRegistryImpl method and sends the same message object back to the sender via
 * send_lg. On success nr is set true and any return value goes into retval; on failure the
 * exception goes into e and nr is false. In both cases args is cleared and fb set false before
 * sending.
 */
package moses.rmi.registry;

import java.rmi.RemoteException;
import java.util.Vector;

import moses.rmi.LgiServerRef;
import moses.rmi.LgiSkeleton;
import moses.rmi.MethodWrap;

public class LgiRegistryImpl__RMISkel implements LgiSkeleton
{
	public void dispatch(LgiServerRef servObj,MethodWrap mo, String sendername) throws Exception
	{
		
		// Assumes the server reference wraps an LgiRegistryImpl; any other remote object causes a
		// ClassCastException before a reply is sent.
		LgiRegistryImpl s_obj=(LgiRegistryImpl)servObj.remote;
		
		// dispatch on the hash of the method signature
		switch(mo.mo.msig.hashCode())
		{
			case 1541385287:
				String n1=(String)mo.getObject(0);
				Vector ref=(Vector)mo.getObject(1);
				
				try
				{
					s_obj.bind(n1,ref);
	
					mo.mo.fb=false;
					mo.mo.nr=true;
					mo.mo.args=null;
														
					servObj.member.send_lg(mo.mo, sendername);
				}
				catch(Exception e)
				{
					mo.mo.e=e;
					mo.mo.fb=false;
					mo.mo.args=null;
					mo.mo.nr=false;
					
					servObj.member.send_lg(mo.mo, sendername);
				}
				
				break;
	
			case 465678092:
				String n2=(String)mo.getObject(0);
				
				try
				{
					String r[]=s_obj.list(n2);
						
					mo.mo.retval=r;
					mo.mo.fb=false;
					mo.mo.nr=true;
					mo.mo.args=null;
														
					servObj.member.send_lg(mo.mo, sendername);
				}
				catch(Exception e)
				{
					mo.mo.e=e;
					mo.mo.fb=false;
					mo.mo.args=null;
					mo.mo.nr=false;
					servObj.member.send_lg(mo.mo, sendername);
				}
				
				break;
			
			case 50138670:
				// n1, and ref below, are the variables declared in the first case, reused because
				// the switch body is one scope. Each case assigns them before use.
				n1=(String)mo.getObject(0);
				try
				{
					Vector r=s_obj.lookup(n1);
				
					mo.mo.retval=r;
					mo.mo.fb=false;
					mo.mo.nr=true;
					mo.mo.args=null;
														
					servObj.member.send_lg(mo.mo, sendername);
				}
				catch(Exception e)
				{
					mo.mo.e=e;
					mo.mo.fb=false;
					mo.mo.args=null;
					mo.mo.nr=false;
					servObj.member.send_lg(mo.mo, sendername);
				}
				break;
	
			case 134785338:
				n1=(String)mo.getObject(0);
				ref=(Vector)mo.getObject(1);
				
				try
				{
					s_obj.rebind(n1,ref);
					
					mo.mo.fb=false;
					mo.mo.nr=true;
					mo.mo.args=null;
														
					servObj.member.send_lg(mo.mo, sendername);
				}
				catch(Exception e)
				{
					mo.mo.e=e;
					mo.mo.fb=false;
					mo.mo.args=null;
					mo.mo.nr=false;
					
					servObj.member.send_lg(mo.mo, sendername);
				}
				
				break;
				
			case -831578013:			
				n1=(String)mo.getObject(0);

				try
				{
					s_obj.unbind(n1);
					
					mo.mo.fb=false;
					mo.mo.nr=true;
					mo.mo.args=null;
														
					servObj.member.send_lg(mo.mo, sendername);
				}
				catch(Exception e)
				{
					mo.mo.e=e;
					mo.mo.fb=false;
					mo.mo.args=null;
					mo.mo.nr=false;
					servObj.member.send_lg(mo.mo, sendername);
				}
				
				break;
				
			default:
				// An unknown signature sends no reply; the exception goes to the caller of
				// dispatch instead.
				throw new RemoteException("Method name "+mo.mo.msig+" unrecognized");
		}
	}
}
