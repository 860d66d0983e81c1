package moses.rmi;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Reference to the object oid exported by member lgisname; calls go through the local member pm.
 */
public class LgiRemoteRef {

	String lgisname;
	int oid;
	PMember pm;

	public LgiRemoteRef(String lgisname, int oid, PMember pm) {
		this.lgisname = lgisname;
		this.oid = oid;
		this.pm = pm;
	}

	public String get_lgisname() {
		return lgisname;
	}

	public int get_oid() {
		return oid;
	}

	/**
	 * Sends the call of method with args to the object and waits for the reply.
	 * opnum is not used: the skeleton tells methods apart by msig.
	 */
	public Object invoke(Remote obj, Method method, Object[] args, long opnum) throws RemoteException {
		StringBuffer sig = new StringBuffer(method.getReturnType().getName());
		sig.append(" ").append(method.getName());
		Class[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++)
			sig.append(" ").append(types[i].getName());

		return new MethodWrap(pm.call(new MethodObj(new String(sig), args, oid), lgisname));
	}
}
