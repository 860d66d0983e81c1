/*
 * Tests Term parsing and printing, pattern unification with %-variables, ControlState edits
 * reported through an Audit, and disclosure and removal through CSIterator. Every term comes from
 * t, which only wraps Term.parse. Each edit takes the audit plus two list terms (type 3, printed
 * as [...]), and the tests read the watched additions and deletions back from those lists.
 */
package moses.controlState;

import static org.junit.Assert.*;

import org.junit.Test;

public class ControlStateTest
{
	static Term t(String s)
	{
		return Term.parse(s);
	}

	@Test
	public void parsesAndPrintsTermsThatReadBack()
	{
		// The trailing " ." and the blanks are accepted. The doubled quote in 'it''s' survives
		// printing. [a|[b]] prints flat as [a,b], and subterm 2 is that list, with the same type 3
		// as the empty lists built below.
		Term t = t("sent('bob@127.0.0.1','it''s',[a|[b]],-3,X) .");
		assertEquals(4, t.type);
		assertEquals(3, t.getSubTerm(2).type);
		assertEquals(-3, t.getSubTerm(3).IValue);
		assertEquals("sent('bob@127.0.0.1','it''s',[a,b],-3,X)", t.toString());
		Term op = t("a:-b,c;\\+ d-1");
		assertEquals("':-'(a,';'(','(b,c),'\\\\+'('-'(d,1))))", op.toString());
		assertTrue(t(op.toString()).deep_equals(op));
		// An unclosed parenthesis and two terms separated by a blank both give null rather than a
		// partial term.
		assertNull(Term.getTerm("f(a"));
		assertNull(Term.getTerm("a b"));
	}

	@Test
	public void unifiesAgainstPatterns()
	{
		Term p = t("obligation(%Type,time(%H,%M,%M,_),%Dt)");
		UnifyResult ur = t("obligation(k(io(3)),time(8,4,4,9),6000)").unify(p);
		assertEquals("k(io(3))", ur.getTVar("%Type").toString());
		assertEquals(6000, ur.getTVar("%Dt").getInteger());
		assertNull(t("obligation(k,time(8,4,5,9),6000)").unify(p));
		assertNull(t("obligation(k,time(8,4,4),6000)").unify(p));
		assertEquals("http://h/k", t("keyURL('http://h/k')").unify(t("keyURL(%Url)")).getSVar("%Url"));
	}

	@Test
	public void changesReportOnlyWatchedTerms()
	{
		ControlState cs = new ControlState("[role(manager),balance(10),count(1)]");
		Audit audit = new Audit();
		// Only balance and level terms are watched. The trace: balance 10+5 reports add
		// balance(15) and del balance(10). level(2) is added and then removed, so it shows in both
		// lists. count 1-3=-2, x and role(boss) change the state silently.
		audit.imposeStateObligation(t("[balance(_),level(_)]"));
		Term add = new Term("", 3), del = new Term("", 3);

		cs.incr(t("balance(_)"), 5, audit, add, del);
		cs.decr(t("count(_)"), 3, audit, add, del);
		cs.add(t("level(2)"), audit, add, del);
		cs.add(t("x"), audit, add, del);
		cs.replace(t("role(_)"), t("role(boss)"), audit, add, del);
		cs.remove(t("level(2)"), audit, add, del);
		assertEquals("[role(boss),balance(15),count(-2),x]", cs.csList.toString());
		assertEquals("[balance(15),level(2)]", add.toString());
		assertEquals("[balance(10),level(2)]", del.toString());
		assertEquals("audited([balance(_),level(_)])", audit.getAuditedList().toString());

		audit.repealStateObligation(t("[balance(_)]"));
		add = new Term("", 3);
		del = new Term("", 3);
		// balance is no longer watched, so raising 15 to 16 leaves both lists empty.
		cs.incr(t("balance(15)"), 1, audit, add, del);
		assertEquals(0, add.getArity() + del.getArity());

		audit.imposeStateObligationAll();
		// With everything watched, replaceCS reports the whole old state as deleted and [a] as
		// added; addCS then appends b and c to the same add list.
		cs.replaceCS(t("[a]"), audit, add, del);
		cs.addCS(t("[b,c]"), audit, add, del);
		assertEquals("[a,b,c]", add.toString());
		assertEquals("[role(boss),balance(16),count(-2),x]", del.toString());
		assertEquals("audited(all)", audit.getAuditedList().toString());
		audit.repealStateObligationAll();
		assertFalse(audit.isAudited(t("a")));
	}

	@Test
	public void disclosesAndIteratesTheState()
	{
		ControlState cs = new ControlState("[role(a),role(b),count(1),x]");
		Term out = new Term("", 3);
		// A bare name such as role selects every term with that functor, while count(2) matches
		// nothing because the state holds count(1).
		cs.discloseEnhCS(t("[role,x,count(2)]"), out);
		assertEquals("[role(a),role(b),x]", out.toString());
		// Removing through the iterator changes cs.csList itself.
		CSIterator it = new CSIterator(cs);
		while (it.hasNext())
			if (it.next().functor.equals("role"))
				it.remove();
		assertEquals("[count(1),x]", cs.csList.toString());
	}
}
