package moses.rmi;

import java.rmi.Remote;

/**
 * Client side of a remote object (<class>__RMIStub): its methods invoke through _ref.
 */
public abstract class LgiRemoteStub implements Remote {

	protected LgiRemoteRef _ref;

	public LgiRemoteStub(LgiRemoteRef r) {
		_ref = r;
	}

	public LgiRemoteRef getLgiRemoteRef() {
		return _ref;
	}

	public String getStubClassName() {
		return getClass().getName();
	}
}
