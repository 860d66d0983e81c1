package moses.controller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import moses.controlState.Term;
import moses.tester.TesterConst;
import moses.util.Tools;

/**
 * A law as the controller keeps it. The first clause names it: law(Name,language(prolog)) or
 * law(Name,language(java)). Its preamble clauses authority(...), portal(...), alias(...) and
 * initialCS([...]) fill authorities, portals, alias and initialCS. The rules of a Prolog law are
 * its clauses whose head is an event; they are numbered 1, 2, ... in text order, and
 * comments.get(n) is the comment written before rule n. For the engines (see
 * engine/somePrologFront) lawtext holds the other clauses as written and, for rule n,
 * lawRule(n, Head, context(...), Body, [RuleText]), the context holding the rule's context
 * variables and RuleText the rule with each variable as hereVar('Name'). A Java law keeps its
 * text in lawtext. status is 20, or 102 for a law that cannot be read.
 */
public class PreparedLaw {

  public int status = 20;
  public int language = TesterConst.PROLOG_LAW;

  public String lawname;
  public String lawtext;
  public String lawtext_long;
  public String lawhash;
  public Vector lawhash_path = new Vector();
  public String hier_lawname;
  public int total_law_levels = 1;

  public Vector alias = new Vector();
  public Vector authorities = new Vector();
  public Vector portals = new Vector();
  public String initialCS = null;
  public Vector comments = new Vector();

  static final Pattern JAVA_HEAD = Pattern.compile("\\A\\s*law\\s*\\(\\s*(\\w+)\\s*,\\s*language\\s*\\(\\s*java\\s*\\)\\s*\\)\\s*\\.?");

  /**
   * type 1: law is the law's text; type 0: law is its URL (or a file name).
   */
  public PreparedLaw(String law, int type) {
    comments.add("");
    try {
      lawtext_long = type == 0 ? read(law) : law;
      lawhash = Tools.byte2Hex(MessageDigest.getInstance("MD5").digest(lawtext_long.getBytes("UTF-8")));
      lawhash_path.add(lawhash);
      Matcher m = JAVA_HEAD.matcher(lawtext_long);
      if (m.find()) {
        language = TesterConst.JAVA_LAW;
        lawname = m.group(1);
        lawtext = lawtext_long;
        // preamble lines up to the Java text
        String[] lines = lawtext_long.substring(m.end()).split("\n");
        for (int i = 0; i < lines.length && lines[i].trim().matches("|[a-z]\\w*\\(.*\\)\\s*\\.?"); i++) {
          if (lines[i].trim().length() > 0 && !preamble(Term.parse(lines[i].trim()), lines[i].trim().replaceAll("\\.$", ""))) {
            break;
          }
        }
      } else {
        prepare(lawtext_long);
      }
      hier_lawname = lawname;
    } catch (Exception e) {
      status = ControllerConnection.LAW_INVALID;
    }
  }

  static String read(String url) throws Exception {
    InputStream in;
    try {
      in = new URL(url).openStream();
    } catch (MalformedURLException e) {
      in = new java.io.FileInputStream(new File(url));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0; ) { out.write(b, 0, n); }
    in.close();
    return out.toString("UTF-8");
  }

  // Takes a preamble clause t (text s); false if t is none.
  boolean preamble(Term t, String s) {
    String f = t.type == 4 ? t.functor + "/" + t.getArity() : "";
    if (f.equals("authority/2")) {
      authorities.add(s);
    } else if (f.equals("portal/2") || f.equals("portal/3")) {
      portals.add(s);
    } else if (f.equals("alias/2")) {
      alias.add(s);
    } else if (f.equals("initialCS/1")) {
      initialCS = t.getSubTerm(0).toString();
    } else {
      return false;
    }
    return true;
  }

  void prepare(String text) {
    Vector toks = tokens(text);
    StringBuffer out = new StringBuffer();
    StringBuffer comment = new StringBuffer();
    String[] ctx = TesterConst.PROLOG_CONTEXT_TEMPLATE.replaceAll(".*\\((.*)\\)", "$1").split(",");
    int start = 0;
    boolean rule = false;
    for (int i = 0; i < toks.size(); i++) {
      int[] k = (int[]) toks.get(i);
      if (k[0] == 'c' && start == i && i > 0 && ((int[]) toks.get(i - 1))[0] == 'e' && rule
          && text.substring(((int[]) toks.get(i - 1))[2], k[1]).indexOf('\n') < 0) {
        // a comment on the line where a rule ends is that rule's
        String last = (String) comments.lastElement();
        comments.set(comments.size() - 1, (last.length() > 0 ? last + " " : "") + commentText(text.substring(k[1], k[2])));
        start = i + 1;
        continue;
      }
      if (k[0] == 'c' && start == i) {
        comment.append(comment.length() > 0 ? " " : "").append(commentText(text.substring(k[1], k[2])));
        start = i + 1;
        continue;
      }
      if (k[0] != 'e') {
        continue;
      }
      String clause = render(text, toks, start, i, false);
      Term t = Term.parse(clause);
      Term head = t.type == 4 && t.functor.equals(":-") && t.getArity() == 2 ? t.getSubTerm(0) : t;
      if (lawname == null) {
        if (!(head.type == 4 && head.functor.equals("law") && head.getArity() == 2)) {
          throw new IllegalArgumentException("no law(Name,language(prolog)) clause");
        }
        lawname = head.getSubTerm(0).functor;
      }
      rule = isEvent(head);
      if (rule) {
        // a rule: split it at its top :- and name its context variables
        int neck = i;
        int depth = 0;
        Hashtable vars = new Hashtable();
        for (int j = start; j < i; j++) {
          int[] kj = (int[]) toks.get(j);
          String s = text.substring(kj[1], kj[2]);
          if (kj[0] == 'v') { vars.put(s, s); }
          if (kj[0] == 'p') { depth += "([{".indexOf(s) >= 0 ? 1 : ")]}".indexOf(s) >= 0 ? -1 : 0; }
          if (kj[0] == 's' && s.equals(":-") && depth == 0 && neck == i) { neck = j; }
        }
        StringBuffer c = new StringBuffer("context(");
        for (int j = 0; j < ctx.length; j++) { c.append(j > 0 ? "," : "").append(vars.get(ctx[j]) != null ? ctx[j] : "_"); }
        comments.add(comment.toString());
        out.append("lawRule(").append(comments.size() - 1).append(", (").append(render(text, toks, start, neck, false))
           .append("), ").append(c).append("), (").append(neck == i ? "true" : render(text, toks, neck + 1, i, false))
           .append("), [(").append(render(text, toks, start, i, true)).append(")]).\n");
      } else {
        preamble(t, clause.trim());
        out.append(clause).append(".\n");
      }
      comment.setLength(0);
      start = i + 1;
    }
    if (lawname == null || start < toks.size()) { throw new IllegalArgumentException("no law, or a clause without its end"); }
    lawtext = out.toString();
  }

  static boolean isEvent(Term head) {
    for (int i = 0; i < Event.NAMES.length; i++) {
      if ((head.type == 0 || head.type == 4) && head.functor.equals(Event.NAMES[i])) { return true; }
    }
    return false;
  }

  static String commentText(String c) {
    return (c.startsWith("%") ? c.substring(1) : c.substring(2, c.length() - 2)).replaceAll("\\s+", " ").trim();
  }

  /**
   * The text of tokens from..to-1, comments as blanks, and each variable as hereVar('Name') if
   * hereVars.
   */
  static String render(String text, Vector toks, int from, int to, boolean hereVars) {
    StringBuffer b = new StringBuffer();
    for (int i = from; i < to; i++) {
      int[] k = (int[]) toks.get(i);
      if (i > from) { b.append(text.substring(((int[]) toks.get(i - 1))[2], k[1])); }
      String s = text.substring(k[1], k[2]);
      b.append(k[0] == 'c' ? " " : hereVars && k[0] == 'v' ? "hereVar('" + s + "')" : s);
    }
    return b.toString();
  }

  /**
   * The tokens of Prolog text as {kind, start, end}: kinds 'v' variable, 'a' name, 'q' quoted,
   * 'n' number, 's' symbol characters, 'p' punctuation, 'c' comment, 'e' the end of a clause.
   */
  static Vector tokens(String s) {
    Vector v = new Vector();
    int i = 0;
    int n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      int j = i + 1;
      char kind;
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      } else if (c == '%') {
        kind = 'c';
        while (j < n && s.charAt(j) != '\n') { j++; }
      } else if (c == '/' && j < n && s.charAt(j) == '*') {
        kind = 'c';
        j = s.indexOf("*/", i + 2);
        if (j < 0) { throw new IllegalArgumentException("unclosed comment"); }
        j += 2;
      } else if (c == '\'' || c == '"' || c == '`') {
        kind = 'q';
        while (j < n && !(s.charAt(j) == c && (j + 1 >= n || s.charAt(j + 1) != c))) { j += s.charAt(j) == '\\' || s.charAt(j) == c ? 2 : 1; }
        if (j >= n) { throw new IllegalArgumentException("unclosed quote"); }
        j++;
      } else if (Character.isDigit(c)) {
        kind = 'n';
        if (c == '0' && j < n && s.charAt(j) == '\'') {
          j += j + 1 < n && (s.charAt(j + 1) == '\\' || s.charAt(j + 1) == '\'') ? 3 : 2;
        } else {
          while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.' && j + 1 < n && Character.isDigit(s.charAt(j + 1)))) { j++; }
        }
      } else if (Character.isLetter(c) || c == '_') {
        kind = Character.isUpperCase(c) || c == '_' ? 'v' : 'a';
        while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) { j++; }
      } else if ("+-*/\\^<>=~:.?@#&$".indexOf(c) >= 0) {
        kind = 's';
        while (j < n && "+-*/\\^<>=~:.?@#&$".indexOf(s.charAt(j)) >= 0) { j++; }
        if (j == i + 1 && c == '.' && (j == n || Character.isWhitespace(s.charAt(j)) || s.charAt(j) == '%')) { kind = 'e'; }
      } else {
        kind = 'p';
      }
      v.add(new int[] {kind, i, j});
      i = j;
    }
    return v;
  }

  /**
   * Name -> value of alias(Name,Value) clauses.
   */
  public static Hashtable getHashtableAlias(Vector alias) {
    Hashtable h = new Hashtable();
    for (int i = 0; alias != null && i < alias.size(); i++) {
      Term t = Term.getTerm((String) alias.get(i));
      if (t != null && t.getArity() == 2) { h.put(t.getSubTerm(0).functor, t.getSubTerm(1).toString()); }
    }
    return h;
  }

  /**
   * The law text with each atom named by an alias, other than a functor, replaced by its value.
   */
  public static String replaceAliasInLaw(Hashtable alias, String text) {
    if (alias == null || alias.isEmpty()) { return text; }
    Vector toks = tokens(text);
    StringBuffer b = new StringBuffer();
    int last = 0;
    for (int i = 0; i < toks.size(); i++) {
      int[] k = (int[]) toks.get(i);
      String value = k[0] == 'a' ? (String) alias.get(text.substring(k[1], k[2])) : null;
      if (value != null && !(k[2] < text.length() && text.charAt(k[2]) == '(')) {
        b.append(text.substring(last, k[1])).append(value);
        last = k[2];
      }
    }
    return b.append(text.substring(last)).toString();
  }
}
