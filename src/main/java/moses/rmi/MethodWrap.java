package moses.rmi;

/**
 * Gives a skeleton the arguments of a call, and a stub the result of its reply.
 */
public class MethodWrap {

	public MethodObj mo;

	public MethodWrap(MethodObj mo) {
		this.mo = mo;
	}

	public Object getObject(int i) {
		return mo.args[i];
	}

	public Object getObject() {
		return mo.retval;
	}
}
