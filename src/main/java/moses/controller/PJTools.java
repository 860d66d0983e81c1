package moses.controller;

import java.util.Hashtable;

import jinni.kernel.Fun;
import jinni.kernel.Var;

import moses.controlState.Term;

/**
 * Conversion between moses.controlState.Term and the terms of the embedded engine (jinni.kernel):
 * an atom is a String ("[]" the empty list), an integer an Integer, a compound a Fun, a list a
 * chain of Fun "." cells, a variable a Var.
 */
public class PJTools {

  public static Object t2f(Term t) {
    return t2f(t, new Hashtable());
  }

  // vars: the Var of each named variable of the term
  static Object t2f(Term t, Hashtable vars) {
    switch (t.type) {
      case 0 :
        return t.functor;
      case 1 :
        return new Integer(t.IValue);
      case 2 :
        Object v = vars.get(t.functor);
        if (v == null) {
          v = new Var(vars.size() + 1);
          if (!t.functor.equals("_")) { vars.put(t.functor, v); }
        }
        return v;
      case 3 :
        Object l = "[]";
        for (int i = t.getArity() - 1; i >= 0; i--) { l = new Fun(".", t2f(t.getSubTerm(i), vars), l); }
        return l;
      case 4 :
        if (t.getArity() == 0) { return t.functor; }
        Object[] args = new Object[t.getArity()];
        for (int i = 0; i < args.length; i++) { args[i] = t2f(t.getSubTerm(i), vars); }
        return new Fun(t.functor, args);
      default :
        try {
          return Double.valueOf(t.functor);
        } catch (NumberFormatException e) {
          return t.functor;
        }
    }
  }

  /**
   * A free variable of an answer becomes the variable _jN, N its number in the answer.
   */
  public static Term f2t(Object o) {
    if (o == null) { return null; }
    if (o instanceof String) { return o.equals("[]") ? new Term("", 3) : new Term((String) o, 0); }
    if (o instanceof Integer) { return new Term(((Integer) o).intValue()); }
    if (o instanceof Var) { return new Term("_j" + ((Var) o).n, 2); }
    if (!(o instanceof Fun)) { return new Term(o.toString(), 5); }
    Fun f = (Fun) o;
    if (f.args.length == 0) { return new Term(f.name, 0); }
    if (isList(f)) {
      Term l = new Term("", 3);
      for (Object c = f; c instanceof Fun; c = ((Fun) c).args[1]) { l.addSubTerm(f2t(((Fun) c).args[0])); }
      return l;
    }
    Term t = new Term(f.name, 4);
    for (int i = 0; i < f.args.length; i++) { t.addSubTerm(f2t(f.args[i])); }
    return t;
  }

  // a chain of "." cells that ends in []
  static boolean isList(Object o) {
    while (o instanceof Fun && ((Fun) o).name.equals(".") && ((Fun) o).args.length == 2) { o = ((Fun) o).args[1]; }
    return "[]".equals(o);
  }

  /**
   * The term as Prolog text, the way moses.controlState.Term writes it.
   */
  public static String toString(Object o) {
    return String.valueOf(f2t(o));
  }
}
