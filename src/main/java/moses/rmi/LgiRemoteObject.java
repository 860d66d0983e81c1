package moses.rmi;

import java.rmi.RemoteException;
import java.rmi.StubNotFoundException;

/**
 * A remote object: exported by its member under an id when made.
 */
public class LgiRemoteObject {

	protected LgiServerRef ref;

	public LgiRemoteObject(PMember pm) throws RemoteException {
		ref = pm.export(this);
	}

	/**
	 * Makes the <class>__RMIStub of this object.
	 */
	public LgiRemoteStub getStub() throws RemoteException {
		String name = getClass().getName() + "__RMIStub";
		try {
			Class c = Class.forName(name, true, getClass().getClassLoader());
			Object [] args = {new LgiRemoteRef(ref.member.longName, ref.oid, ref.member)};
			return (LgiRemoteStub) c.getConstructor(new Class[] {LgiRemoteRef.class}).newInstance(args);
		} catch (Exception e) {
			throw new StubNotFoundException("Cannot create " + name, e);
		}
	}
}
