package jinni.kernel;

/**
 * Stand-in for the compound term of the Jinni Prolog API (jinni.kernel), which no package
 * registry serves: a functor name and its arguments. Arguments are String (atom, "[]" the empty
 * list), Integer, Double, Var or Fun; a list cell is a Fun named "." of two arguments.
 */
public class Fun {
  public String name;
  public Object[] args;

  public Fun(String name, Object... args) {
    this.name = name;
    this.args = args;
  }

  public String toString() {
    StringBuffer b = new StringBuffer(name).append('(');
    for (int i = 0; i < args.length; i++) {
      b.append(i > 0 ? "," : "").append(args[i]);
    }
    return b.append(')').toString();
  }
}
