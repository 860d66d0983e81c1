package moses.rmi;

/**
 * Server side of a remote class (<class>__RMISkel): calls the method that the call names on
 * sref.remote and sends the reply to sender through sref.member.
 */
public interface LgiSkeleton {

	void dispatch(LgiServerRef sref, MethodWrap mo, String sender) throws Exception;
}
