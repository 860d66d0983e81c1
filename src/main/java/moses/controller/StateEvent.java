package moses.controller;

import moses.controlState.Term;

/** Payload of a stateChanged event: the audited terms a do-list removed and added. */
public class StateEvent {
	public Term RList;
	public Term AList;

	public StateEvent(Term added, Term removed) {
		AList = added;
		RList = removed;
	}
}
