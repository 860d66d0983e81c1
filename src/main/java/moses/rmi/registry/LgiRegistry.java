/*
 * Starts a registry process from the command line. It reads the law URL, host, port and an
 * optional registry name (default "registry"), creates a PMember with them and adopts it. It then
 * creates the LgiRegistryImpl that serves the registry calls.
 */
package moses.rmi.registry;

import moses.rmi.PMember;

class LgiRegistry 
{
	public static void main(String[] args)
	{
		String lawURL;
		String computerName;
		int portNumber;
		String registryName="registry";

		if(args.length<3)
		{
			System.out.println("Invalid arguments:\njava LgiRegistry lawURL chost cport [registry name -default \"registry\"]");
			return;
		}
		
		lawURL=args[0];
		computerName=args[1];
		try
		{
			portNumber=Integer.parseInt(args[2]);
		}
		catch(Exception e)
		{
			System.out.println("Port must be integer:\njava LgiRegistry lawURL chost cport [registry name -default \"registry\"]");
			return;
		}
		
		if(args.length>3)
			registryName=args[3];
			
		try
		{
			PMember pm;

			pm=new PMember(lawURL, computerName, portNumber, registryName);
			// Any adopt result other than -1 is treated as a failed connection, and the registry
			// is not created.
			if(pm.adopt("pwd", "somearg")!=-1)
			{
				System.out.println("Registry failed to connect");
				return;
			}
			new LgiRegistryImpl(pm);
			System.out.println("Registry ready");
	    }
	    catch(Exception e)
	    {
	    	System.out.println("LgiRegistry exception: " + e.getMessage() );
	    	e.printStackTrace();
	    }
	}
}
