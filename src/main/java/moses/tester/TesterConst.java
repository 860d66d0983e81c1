/*
 * Shared integer codes and text pieces for the law tester: language kinds, result and
 * configuration status codes, two upper limits, Prolog file names, a Java import header, a block
 * of Prolog do/1 rules and a context/10 term pattern. Every member is a static final constant, so
 * nothing here holds state that changes.
 */
package moses.tester;

public class TesterConst {
	// Now we define language types there
	public static final int JAVA_LAW = 0;
	public static final int PROLOG_LAW = 1;
	public static final int NO_LANGUAGE_LAW = 2;

	/**
	 * QUIT is 0, the same number as JAVA_LAW, so a bare int does not show which of the two sets it
	 * came from.
	 */
	public static final int QUIT = 0;

	public static final int OK = 10;
	/**
	 * The input error codes sit in the twenties, 21 to 23, apart from OK at 10.
	 */
	public static final int WRONG_INPUT_EVENTNAME = 21;
	// means that "such-and-such" operation is not supported by this prepared
	// law.
	public static final int WRONG_INPUT_PARAMETER = 22;
	// means a parameter is invalid in some way
	public static final int WRONG_INPUT_CS = 23;
	// means a control state is not supported for such-and-such type prepared
	// law
	public static final int CONFIG_NO_FILE = 10;
	/**
	 * With CONFIG_NO_FILE above, the configuration codes step by ten: 10, 20, 30. The first of
	 * these equals OK.
	 */
	public static final int CONFIG_READ_OK = 20;
	public static final int CONFIG_READ_OKWITHERROR = 30;

	public static final int MAXIMUM_TIMES = 10;

	public static final int MAXIMUM_ANSWERS = 200;

	/**
	 * File names for the Prolog law, context and do rules.
	 */
	public static final String LAW_PL_FILE = "law.pl";
	public static final String CONTEXT_PL_FILE = "context.pl";
	public static final String DO_PL_FILE = "do.pl";

	/**
	 * Five import lines, each ending in a newline, so Java source placed after it can name
	 * PreparedLaw, Law and the controlState, util and message packages without qualifying them.
	 */
	public static final String JAVA_FRONT = "import moses.controller.PreparedLaw;\nimport moses.tester.Law;\nimport moses.controlState.*;\nimport moses.util.*; \nimport moses.message.*;\n";
	/**
	 * Each rule matches one do/1 action form, prints a single number, then prints the action
	 * itself. The control state operations add, remove, replace, incr, decr, replaceCS and addCS
	 * print 1, and the other listed forms print 0. The last clause, do(Op), catches any remaining
	 * form and prints 2. Prolog tries clauses in order, so the catch-all must stay last, and more
	 * specific forms such as deliver([X,L],M,Y) must come before deliver(X,M,Y).
	 */
	public static final String PROLOG_FRONT = "do(deliver([X,L],M,Y)) :- println(0),println(do(deliver([X,L],M,Y))).\n"
			+ "do(deliver(X,M,Y)) :- println(0),println(do(deliver(X,M,Y))).\n"
			+ "do(deliver) :- println(0),println(do(deliver)).\n"
			+ "do(forward(X,M,[Y,L])) :- println(0),println(do(forward(X,M,[Y,L]))).\n"
			+ "do(forward(X,M,Y)) :- println(0),println(do(forward(X,M,Y))).\n"
			+ "do(forward) :- println(0),println(do(forward)).\n"
			+ "do(multicast(X,M,DestList)) :- println(0),println(do(multicast(X,M,DestList))).\n"
			+ "do(multicast(DestList)) :- println(0),println(do(multicast(DestList))).\n"
			+ "do(release(X,M,[H,P])) :- println(0),println(do(release(X,M,[H,P]))).\n"
			+ "do(add(T)) :- println(1),println(do(add(T))).\n"
			+ "do(remove(T)) :- println(1),println(do(remove(T))).\n"
			+ "do(replace(T1,T2)) :- println(1),println(do(replace(T1,T2))).\n"
			+ "do(incr(T,D)) :- println(1),println(do(incr(T,D))).\n"
			+ "do(decr(T,D)) :- println(1),println(do(decr(T,D))).\n"
			+ "do(replaceCS(TermList)) :- println(1),println(do(replaceCS(TermList))).\n"
			+ "do(addCS(TermList)) :- println(1),println(do(addCS(TermList))).\n"
			+ "do(imposeObligation(Type,Dt,TimeUnit)) :- println(0),println(do(imposeObligation(Type,Dt,TimeUnit))).\n"
			+ "do(imposeObligation(Type,Dt)) :- println(0),println(do(imposeObligation(Type,Dt))).\n"
			+ "do(repealObligation(Type)) :- println(0),println(do(repealObligation(Type))).\n"
			+ "do(imposeStateObligation(TermList)) :- println(0),println(do(imposeStateObligation(TermList))).\n"
			+ "do(repealStateObligation(TermList)) :- println(0),println(do(repealStateObligation(TermList))).\n"
			+ "do(addPortal(PName,lawHash(H))) :- println(0),println(do(addPortal(PName,lawHash(H)))).\n"
			+ "do(addPortal(PName,lawURL(U))) :- println(0),println(do(addPortal(PName,lawURL(U)))).\n"
			+ "do(addPortal(PName,lawHash(H),authority(Name))) :- println(0),println(do(addPortal(PName,lawHash(H),authority(Name)))).\n"
			+ "do(addPortal(PName,lawURL(U),authority(Name))) :- println(0),println(do(addPortal(PName,lawURL(U),authority(Name)))).\n"
			+ "do(delPortal(PName)) :- println(0),println(do(delPortal(PName))).\n"
			+ "do(addAuthority(Name,keyHash(H))) :- println(0),println(do(addAuthority(Name,keyHash(H)))).\n"
			+ "do(addAuthority(Name,keyURL(U))) :- println(0),println(do(addAuthority(Name,keyURL(U)))).\n"
			+ "do(delAuthority(Name)) :- println(0),println(do(delAuthority(Name))).\n"
			+ "do(quit) :- println(0),println(do(quit)).\n"
			+ "do(createFingerPrint) :- println(0),println(do(createFingerPrint)).\n"
			+ "do(setPassword(P)) :- println(0),println(do(setPassword(P))).\n"
			+ "do(create(name(N),password(W),host(H),law(L),arg(List))) :- println(0),println(do(create(name(N),password(W),host(H),law(L),arg(List)))).\n"
			+ "do(show(P,C)) :- println(0),println(do(show(P,C))).\n"
			+ "do(discloseLaw) :- println(0),println(do(discloseLaw)).\n"
			+ "do(discloseCS(L)) :- println(0),println(do(discloseCS(L))).\n"
			+ "do(enterTest) :- println(0),println(do(enterTest)).\n"
			+ "do(exitTest) :- println(0),println(do(exitTest)).\n"
			+ "do(Op) :- println(2),println(do(Op)).\n"
			+ "\n"
			+ "/************Note: The above rules are added for testing purpose.*********/\n"
			+ "\n";

	/**
	 * Ten names in a fixed order, each starting with an uppercase letter. That makes them
	 * variables both in Prolog and under LTerm.isOfVar, so matching this template against a
	 * context term binds each one by its position.
	 */
	public static final String PROLOG_CONTEXT_TEMPLATE = "context(CS,DCS,Peer,PeerHash,RList,AList,Self,ThisLawName,ThisLawHash,Clock)";

}
