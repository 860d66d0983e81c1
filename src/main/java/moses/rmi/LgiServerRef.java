package moses.rmi;

import java.rmi.RemoteException;

/**
 * An exported object with the member it answers through; hands calls to its skeleton.
 */
public class LgiServerRef {

	public LgiRemoteObject remote;
	public PMember member;
	public int oid;
	LgiSkeleton skel;

	public LgiServerRef(LgiRemoteObject remote, PMember member, int oid) {
		this.remote = remote;
		this.member = member;
		this.oid = oid;
	}

	/**
	 * Runs the call mo from sender; when the skeleton cannot be had or fails, the exception goes
	 * back to sender as the reply.
	 */
	public void dispatch(MethodObj mo, String sender) {
		try {
			synchronized (this) {
				if (skel == null) {
					String name = remote.getClass().getName() + "__RMISkel";
					skel = (LgiSkeleton) Class.forName(name, true, remote.getClass().getClassLoader()).newInstance();
				}
			}
			skel.dispatch(this, new MethodWrap(mo), sender);
		} catch (Exception e) {
			member.reply(mo, e instanceof RemoteException ? e : new RemoteException("Dispatch failed", e), sender);
		}
	}
}
