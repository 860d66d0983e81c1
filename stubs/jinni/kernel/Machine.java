package jinni.kernel;

import java.util.IdentityHashMap;
import java.util.Map;

import alice.tuprolog.Int;
import alice.tuprolog.Library;
import alice.tuprolog.Prolog;
import alice.tuprolog.SolveInfo;
import alice.tuprolog.Struct;
import alice.tuprolog.Term;

/**
 * Stand-in for the Prolog machine of the Jinni Prolog API (jinni.kernel), which no package
 * registry serves. The solving is handed to tuProlog. Every machine works on one shared engine,
 * so all machines see one clause database; this_db/1 gives its name and db_clean/1 empties it.
 * A goal is loaded as ':-'(Answer, Goal); get_answer gives Answer for each solution of Goal in
 * turn, a Fun named "exception" for an uncaught error, and null after the last. One goal is
 * solved at a time: a machine whose goal another machine has taken over gets no more answers.
 */
public class Machine {
  static final Prolog engine = newEngine();
  static Machine owner;

  Term goal;
  boolean started;
  boolean done = true;

  static Prolog newEngine() {
    Prolog p = new Prolog();
    try {
      p.loadLibrary(new DbLibrary());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return p;
  }

  /** this_db/1 and db_clean/1 */
  public static class DbLibrary extends Library {
    public boolean this_db_1(Term db) {
      return engine.unify(db, new Struct("0"));
    }

    public boolean db_clean_1(Term db) {
      engine.clearTheory();
      return true;
    }
  }

  public boolean load_engine(Fun topGoal) {
    synchronized (engine) {
      try {
        Map vars = new IdentityHashMap();
        Term answer = toTerm(topGoal.args[0], vars);
        Term g = toTerm(topGoal.args[1], vars);
        Term solve = new Struct(",", g, new Struct("=", new alice.tuprolog.Var("Answer_"), answer));
        goal = new Struct("catch", solve, new alice.tuprolog.Var("Error_"), new Struct("true"));
        started = false;
        done = false;
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }

  public Object get_answer() {
    synchronized (engine) {
      if (done || (started && owner != this)) {
        return null;
      }
      Object error = null;
      try {
        SolveInfo info = null;
        if (!started) {
          started = true;
          owner = this;
          // file names are relative to the working directory, whatever an earlier consult set
          engine.resetDirectoryList(System.getProperty("user.dir"));
          info = engine.solve(goal);
        } else if (engine.hasOpenAlternatives()) {
          info = engine.solveNext();
        }
        if (info != null && info.isSuccess()) {
          Term e = info.getTerm("Error_").getTerm();
          if (!(e instanceof alice.tuprolog.Var)) {
            error = toObject(e, new IdentityHashMap());
          } else {
            return toObject(info.getTerm("Answer_"), new IdentityHashMap());
          }
        }
      } catch (Exception e) {
        error = String.valueOf(e);
      }
      stop();
      return error == null ? null : new Fun("exception", error);
    }
  }

  public void stop() {
    synchronized (engine) {
      done = true;
      if (owner == this) {
        owner = null;
        engine.solveEnd();
      }
    }
  }

  static Term toTerm(Object o, Map vars) {
    if (o instanceof String) {
      return o.equals("[]") ? new Struct() : new Struct((String) o);
    } else if (o instanceof Integer) {
      return new Int(((Integer) o).intValue());
    } else if (o instanceof Long) {
      return new alice.tuprolog.Long(((Long) o).longValue());
    } else if (o instanceof Double) {
      return new alice.tuprolog.Double(((Double) o).doubleValue());
    } else if (o instanceof Var) {
      Term v = (Term) vars.get(o);
      if (v == null) {
        v = new alice.tuprolog.Var();
        vars.put(o, v);
      }
      return v;
    } else if (o instanceof Fun) {
      Fun f = (Fun) o;
      Term[] args = new Term[f.args.length];
      for (int i = 0; i < args.length; i++) {
        args[i] = toTerm(f.args[i], vars);
      }
      return args.length == 0 ? new Struct(f.name) : new Struct(f.name, args);
    }
    throw new IllegalArgumentException("not a term: " + o);
  }

  static Object toObject(Term t, Map vars) {
    t = t.getTerm();
    if (t instanceof alice.tuprolog.Var) {
      Object v = vars.get(t);
      if (v == null) {
        v = new Var(vars.size() + 1);
        vars.put(t, v);
      }
      return v;
    } else if (t instanceof Int) {
      return Integer.valueOf(((Int) t).intValue());
    } else if (t instanceof alice.tuprolog.Long) {
      return Long.valueOf(((alice.tuprolog.Long) t).longValue());
    } else if (t instanceof alice.tuprolog.Number) {
      return Double.valueOf(((alice.tuprolog.Number) t).doubleValue());
    }
    Struct s = (Struct) t;
    if (s.getArity() == 0) {
      return s.getName();
    }
    Object[] args = new Object[s.getArity()];
    for (int i = 0; i < args.length; i++) {
      args[i] = toObject(s.getArg(i), vars);
    }
    return new Fun(s.getName(), args);
  }
}
