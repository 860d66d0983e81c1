/*
 * Builds MemberRecords under two laws and runs one list of Events through PJInterpretor and
 * through PInterpretor. Each do-list is compared as the string ops renders. The queryEvent and
 * testEvent texts must also be equal from both engines. Each PInterpretor is destroyed in a
 * finally block. The Controller is only constructed, with an address, and never run.
 */
package moses.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import moses.controlState.Term;
import moses.message.Message;

import org.junit.Test;

/**
 * Laws judged by the embedded engine (PJInterpretor) and the gprolog process (PInterpretor).
 */
public class LawEngineTest {

  static final String TESTLAW = "law(testlaw,language(prolog)).\n\n"
      + "adopted(par(A),cert(C)):-do(deliver(Self,adopted,Self)).\n"
      + "sent(X,getCS,Y):-do(discloseCS(all)).\n"
      + "sent(X,M,Y):-do(forward).\n"
      + "arrived(X,M,Y):-do(deliver).\n"
      + "disconnected:-do(quit).\n";

  static final String COUNTER = "law(counter,language(prolog)).\ninitialCS([count(2)]).\nalias(boss,'b@h').\n"
      + "% joins and counts\n"
      + "adopted(par(A),cert(C)) :- do(add(member(Self))), do(imposeObligation(tick,5)).\n"
      + "/* counted while\n   under 3 */\n"
      + "sent(X,M,Y) :- CS = [count(N)|_], do(incr(count(N),1)), N < 3, do(forward(X,M,boss)).\n"
      + "sent(X,M,Y) :- (do(add(tried)), Y = nobody ; do(deliver(Self,tooMany,Self))).   % refused\n"
      + "obligationDue(tick) :- do(decr(count(3),1)).\n"
      + "stateChanged :- member(count(5), AList), do(deliver(Self,five,Self)).\n";

  Controller c = new Controller(new String[] {"-a127.0.0.1"});

  MemberRecord member(String law) {
    MemberRecord mr = new MemberRecord("a@127.0.0.1", "pwd", new PreparedLaw(law, 1), c);
    // 20 is the status a member gets when its law prepared without error.
    assertEquals(20, mr.status);
    return mr;
  }

  static Message msg(String payload) {
    Message m = new Message();
    m.source = "a@127.0.0.1";
    m.dest = "b@127.0.0.1";
    m.s_payload = payload;
    m.s_hash = "H";
    return m;
  }

  Event adopted(MemberRecord mr) {
    Message m = msg(null);
    m.arg1 = "arg";
    // Event type 7 carries a CertVerifierList and triggers the adopted clause.
    return new Event(7, new CertVerifierList(m, mr), mr);
  }

  /** each operation as subtype, source>dest:message and term */
  static String ops(Vector v) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < v.size(); i++) {
      DoOperation d = (DoOperation) v.get(i);
      b.append(i > 0 ? " " : "").append(d.subtype).append(d.source == null ? "" : " " + d.source + ">" + d.dest + ":" + d.sm)
       .append(d.t == null ? "" : " " + d.t);
    }
    return b.toString();
  }

  @Test
  public void testlawThroughBothEngines() {
    MemberRecord mr = member(TESTLAW);
    Event[] events = {adopted(mr), new Event(2, msg("getCS"), mr), new Event(2, msg("hello"), mr),
        new Event(3, msg("hello"), mr), new Event(14, null, mr), new Event(11, null, mr)};
    // The entries match the events in order; event type 11 yields an empty do-list.
    String[] done = {"22 a@127.0.0.1>a@127.0.0.1:adopted", "40", "11", "21", "73", ""};
    PJInterpretor pj = new PJInterpretor(mr.pl, c);
    assertEquals(20, pj.status);
    for (int i = 0; i < events.length; i++) { assertEquals(done[i], ops(pj.evalEvent(events[i]))); }
    Vector test = pj.testEvent(mr, "sent(a,getCS,b)", "use_current");
    // Element 0 of testEvent's result is the do-list and element 1 the quoted clause that fired.
    // For the "query" event, element 2 is the repertoire of the law's events.
    assertEquals("\"':-'(sent(X,getCS,Y),do(discloseCS(all))).\"", test.get(1));
    PInterpretor p = new PInterpretor(new PreparedLaw(TESTLAW, 1), c);
    try {
      for (int i = 0; i < events.length; i++) { assertEquals(done[i], ops(p.evalEvent(events[i]))); }
      Vector t = p.testEvent(mr, "sent(a,getCS,b)", "use_current");
      assertEquals(ops((Vector) test.get(0)) + test.get(1), ops((Vector) t.get(0)) + t.get(1));
    } finally {
      p.destroy();
    }
    PInterpretor none = new PInterpretor(new PreparedLaw("law(none,language(prolog)).\n", 1), c);
    try {
      // A law with no rules has the empty repertoire "[]".
      assertEquals("[]", none.testEvent(mr, "query", "use_current").get(2));
    } finally {
      none.destroy();
    }
    // Text without a law(...) header is rejected with status 102.
    assertEquals(102, new PreparedLaw("sent(X,M,Y) :- do(forward).\n", 1).status);
    // A java-language law takes its header lines without dots. The name and initial state come
    // from those lines.
    PreparedLaw java = new PreparedLaw("law(j,language(java))\ninitialCS([test(0)])\n\nimport java.util.*;\n", 1);
    assertEquals("j [test(0)] " + java.lawtext_long, java.lawname + " " + java.initialCS + " " + java.lawtext);
  }

  @Test
  public void counterLawThroughBothEngines() throws Exception {
    MemberRecord mr = member(COUNTER);
    PJInterpretor pj = new PJInterpretor(mr.pl, c);
    String pev = pj.queryEvent(mr, "sent");
    Vector test = pj.testEvent(mr, "sent(a,hi,b)", "[count(1)]");
    String repertoire = (String) pj.testEvent(mr, "query", "use_current").get(2);
    Obligation tick = new Obligation(Term.parse("tick"), 3600000, mr.ot);
    Event[] events = {adopted(mr), new Event(2, msg("hi"), mr), new Event(0, tick, mr),
        new Event(1, new StateEvent(Term.parse("[count(5)]"), Term.parse("[count(4)]")), mr),
        new Event(1, new StateEvent(Term.parse("[count(6)]"), Term.parse("[count(5)]")), mr)};
    // Trace: adopted adds member(Self) and imposes tick. sent with count(2) increments it, 2<3
    // holds, and it forwards to the alias b@h. tick decrements count(3). The first StateEvent has
    // count(5) in its added list, so five is delivered; the second does not.
    String[] done = {"31 member('a@127.0.0.1') 51 tick", "34 count(2) 12 a@127.0.0.1>b@h:hi", "35 count(3)",
        "22 a@127.0.0.1>a@127.0.0.1:five", ""};
    for (int i = 0; i < events.length; i++) { assertEquals(done[i], ops(pj.evalEvent(events[i]))); }
    // With count(3) the first clause fails at 3<3, dropping its increment. In the second clause
    // Y=nobody fails, so add(tried) is dropped too, and only the deliver of tooMany remains.
    mr.cs.csList = Term.parse("[count(3)]");
    assertEquals("22 a@127.0.0.1>a@127.0.0.1:tooMany", ops(pj.evalEvent(events[1])));
    assertTrue(pev, pev.startsWith("[pev(sent(_x1,_x2,_x3),\"':-'(sent(X,M,Y),','('='(CS,'.'(count(N),_)),"));
    assertTrue(pev, pev.endsWith("do(deliver(Self,tooMany,Self)))).refused\")]"));
    assertTrue(pev, pev.contains(".counted while under 3\"),pev(sent(_x4,"));
    // Here testEvent uses the given state [count(1)] instead of the member's state, with the short
    // names a and b.
    assertEquals("34 count(1) 12 a>b@h:hi", ops((Vector) test.get(0)));
    assertTrue(repertoire.startsWith("[[pev(sent(") && repertoire.contains("[pev(obligationDue(tick),"));

    // the same through gprolog
    mr.cs.csList = Term.parse("[count(2)]");
    PInterpretor p = new PInterpretor(new PreparedLaw(COUNTER, 1), c);
    try {
      assertEquals(20, p.status);
      for (int i = 0; i < events.length; i++) { assertEquals(done[i], ops(p.evalEvent(events[i]))); }
      mr.cs.csList = Term.parse("[count(3)]");
      assertEquals("22 a@127.0.0.1>a@127.0.0.1:tooMany", ops(p.evalEvent(events[1])));
      assertEquals(pev, p.queryEvent(mr, "sent"));
      Vector t = p.testEvent(mr, "sent(a,hi,b)", "[count(1)]");
      assertEquals(ops((Vector) test.get(0)), ops((Vector) t.get(0)));
      assertTrue((String) t.get(1), ((String) t.get(1)).endsWith("do(forward(X,M,'b@h')))))).counted while under 3\""));
      assertEquals(t.get(1), test.get(1));
      assertEquals(repertoire, p.testEvent(mr, "query", "use_current").get(2));
    } finally {
      p.destroy();
      tick.interrupt();
    }
  }
}
