package moses.rmi;

import java.io.Serializable;

/**
 * A remote call as it travels between members in an Object message, and its reply.
 * msig holds the return type, the method name and the parameter types, space-separated.
 */
public class MethodObj implements Serializable {

	public String msig;        // signature of the called method
	public Object[] args;      // arguments of a call; null in a reply
	public boolean fb;         // true for a call, false for a reply
	public boolean nr;         // true for a normal return, false when e is set
	public Object retval;      // value returned by the method
	public Exception e;        // exception thrown by the call
	public Object extra;

	public int oid;            // id of the called object in its member
	public int callno;         // number of the call in the calling member, copied into the reply

	public MethodObj(String msig, Object[] args, int oid) {
		this.msig = msig;
		this.args = args;
		this.oid = oid;
		fb = true;
	}
}
