package jinni.kernel;

/**
 * Stand-in for the logic variable of the Jinni Prolog API (jinni.kernel). Each object is one
 * variable; the number only names it (an answer numbers its free variables 1, 2, ... in order).
 */
public class Var {
  public final int n;

  public Var(int n) {
    this.n = n;
  }

  public String toString() {
    return "_" + n;
  }
}
