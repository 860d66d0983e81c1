package moses.controller;

import java.lang.reflect.Method;
import java.util.Vector;

import moses.compiler.CompilationException;
import moses.compiler.MemoryCompiler;
import moses.controlState.Term;
import moses.message.Message;
import moses.tester.Law;
import moses.tester.TesterConst;

/**
 * Interpreter of a law written in Java: a class named after the law that extends
 * moses.tester.Law. Each event calls the public method named after the event with the parts of
 * the event as Strings, on a new instance whose Self is the member; the do methods it called give
 * the do-list. An event the class has no such method for gives an empty do-list.
 */
public class JavaInterpretor implements LawInterpretor {
  Class lawClass;

  /**
   * Compiles the law text after its preamble, with TesterConst.JAVA_FRONT in front of it.
   */
  public JavaInterpretor(PreparedLaw law) throws CompilationException {
    lawClass = new MemoryCompiler().compile(law.lawname, TesterConst.JAVA_FRONT + javaText(law.lawtext));
    if (!Law.class.isAssignableFrom(lawClass))
      throw new CompilationException(law.lawname + " does not extend moses.tester.Law");
  }

  /**
   * The law text less its leading preamble lines, such as law(Name,language(java)) and
   * initialCS([...]), and blank lines.
   */
  static String javaText(String text) {
    String[] lines = text.split("\n", -1);
    int i = 0;
    while (i < lines.length && lines[i].trim().matches("|[a-z]\\w*\\(.*\\)\\s*\\.?"))
      i++;
    StringBuffer body = new StringBuffer();
    for (; i < lines.length; i++)
      body.append(lines[i]).append('\n');
    return body.toString();
  }

  public synchronized Vector evalEvent(Event e) {
    String evt = Event.makeEventString(e);
    int par = evt.indexOf('(');
    String name = par < 0 ? evt : evt.substring(0, par);
    String[] parts;
    switch (e.type) {
      case 2 :
        Message m = (Message) e.payload;
        parts = new String[] {m.source, payload(m), m.dest, m.type == 1 ? m.s_lname : "null"};
        break;
      case 3 :
        Message mm = (Message) e.payload;
        parts = new String[] {mm.source, mm.s_hash, payload(mm), mm.dest};
        break;
      case 7 :
        parts = new String[] {((CertVerifierList) e.payload).m.arg1};
        break;
      default :
        parts = parts(Term.getTerm(evt));
    }
    return call(e.mr.full_name, name, parts);
  }

  static String payload(Message m) {
    return m.p_type == 0 ? m.s_payload : "nonstring";
  }

  static String[] parts(Term t) {
    String[] parts = new String[t == null ? 0 : t.getArity()];
    for (int i = 0; i < parts.length; i++)
      parts[i] = t.getSubTerm(i).type == 0 ? t.getSubTerm(i).functor : t.getSubTerm(i).toString();
    return parts;
  }

  /**
   * Runs method name of a new law instance for member self, and returns its do-list, which is
   * empty when the method throws.
   */
  Vector call(String self, String name, String[] parts) {
    Method method;
    try {
      Class[] sig = new Class[parts.length];
      java.util.Arrays.fill(sig, String.class);
      method = lawClass.getMethod(name, sig);
    } catch (NoSuchMethodException e) {
      return new Vector();
    }
    try {
      Law law = (Law) lawClass.newInstance();
      law.Self = self;
      method.invoke(law, (Object[]) parts);
      return law.doList;
    } catch (Exception e) {
      System.out.println("Exception in law " + lawClass.getName() + "." + name + ": " + (e.getCause() != null ? e.getCause() : e));
      return new Vector();
    }
  }

  /**
   * A Java law has no rule texts to show, so no event has a possible-event answer.
   */
  public String queryEvent(MemberRecord mr, String evt) {
    return "[]";
  }

  /**
   * Slot 0 holds the do-list of event evt at mr, slot 1 (the rule text) and slot 2 (the
   * repertoire, for "query") stay null and "[]". The method sees no control state, so cs is not
   * used.
   */
  public synchronized Vector testEvent(MemberRecord mr, String evt, String cs) {
    Vector res = new Vector(3);
    res.setSize(3);
    if (evt.equals("query")) {
      res.set(2, "[]");
      return res;
    }
    Term t = Term.getTerm(evt);
    if (t == null)
      return null;
    res.set(0, call(mr.full_name, t.functor, parts(t)));
    return res;
  }

  /**
   * Nothing runs apart from the calls: the class and its loader go with this interpreter.
   */
  public void destroy() {
  }
}
