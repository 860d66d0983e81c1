package jinni.kernel;

/**
 * Stand-in for the entry point of the Jinni Prolog API (jinni.kernel): makes machines, which all
 * solve over one shared clause database (see Machine).
 */
public class Top {
  public static Machine initJinni(Object args) {
    return new Machine();
  }

  public static Machine new_machine() {
    return new Machine();
  }
}
