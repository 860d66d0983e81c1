package moses.tester;

import java.util.Vector;

import moses.controlState.Term;
import moses.controller.DoOperation;
import moses.util.Tools;

/**
 * Base class of a law written in Java. Its methods named after events are called by the Java
 * interpreter, and each do method below adds the DoOperation that do(...) adds in a Prolog law.
 */
public class Law {
	/**
	 * Full name of the member at which the event happens.
	 */
	public String Self;

	/**
	 * The operations added so far, in order: the do-list of the event.
	 */
	public Vector doList = new Vector();

	/** do(deliver(Source,Message,Dest)) */
	public void doDeliver(String source, String message, String dest) {
		DoOperation p = new DoOperation();
		p.type = 20; p.subtype = 22;
		p.source = Tools.atom2addr(source);
		p.dest = Tools.atom2addr(dest);
		p.sm = message;
		doList.add(p);
	}

	/** do(deliver) */
	public void doDeliver() {
		add("deliver");
	}

	/** do(forward) */
	public void doForward() {
		add("forward");
	}

	/** do(discloseCS(all)) */
	public void doDiscloseAllCS() {
		add("discloseCS(all)");
	}

	/** do(quit) */
	public void doQuit() {
		add("quit");
	}

	// adds the operation that do(op) gives in a Prolog law
	private void add(String op) {
		doList.add(DoOperation.parseDoOp(Term.parse(op)));
	}
}
