/*
 * Runs a law as a Prolog program on a jinni Machine and evaluates events against it. The
 * constructor first cleans the database on a separate machine. It then loads two fixed Prolog
 * files, asserts policyTotalHeight(1) and consults the law text once aliases are replaced,
 * recording the outcome in status. Every goal is sent as ':-'(Template, Goal) through load_engine,
 * and answers are pulled with get_answer until it returns null. evalEvent, queryEvent and
 * testEvent build a goal from an event plus a 13-slot context term, read at most MAXANS answers,
 * and replace the machine when that cap is hit or an exception answer appears.
 */
package moses.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import jinni.kernel.Fun;
import jinni.kernel.Machine;
import jinni.kernel.Top;
import jinni.kernel.Var;

import moses.controlState.CSIterator;
import moses.controlState.Term;
import moses.message.Message;

public class PJInterpretor implements LawInterpretor {
  /**
   * Static, so every instance shares one machine; init and initeval replace it, which swaps the
   * machine under all other instances too.
   */
  public static Machine M = null;

  /**
   * Stays 20 after a successful constructor, becomes 65 when loading fails and 26 when the law
   * file cannot be written or a later evaluation fails; no evaluation method sets it back to 20.
   */
  public int status = 20;

  PreparedLaw plr;
  Controller cntrl;
  /**
   * Cap on answers read per goal; reaching it makes evalEvent, queryEvent and testEvent replace
   * the machine before returning.
   */
  public static final int MAXANS = 200;

  /**
   * Each step needs the one before it: the front file and the height fact come before the later
   * file, and the law is consulted last. A failing step sets status and returns at once, leaving
   * the remaining steps undone.
   */
  public PJInterpretor(PreparedLaw law, Controller cont) {
    plr = law;
    cntrl = cont;
    try {
      // cleanup runs on its own machine before M is replaced; a non-numeric database name throws
      // out to the outer catch, giving status 65.
      cleanup();
      init();
      if (!consult(cont.path+cont.separator+"somePrologFront" )) {
        status = 65;
        return;
      }
      if (!assertHeight(1)) {
        status = 65;
        return;
      }
      if (!consult(cont.path+cont.separator+"somePrologLater" )) {
        status = 65;
        System.out.println("Error in consult prolog front") ;
        return;
      }
      // The random suffix makes it unlikely that two instances loading the same law name write the
      // same file; Math.abs of Integer.MIN_VALUE stays negative, so the suffix can start with a
      // minus sign.
      String randomSuffix= new Integer(Math.abs((new Random()).nextInt())).toString();

      // The alias substitution is stored back into lawtext, so plr keeps the expanded text after
      // construction.
      plr.lawtext = PreparedLaw.replaceAliasInLaw( PreparedLaw.getHashtableAlias(plr.alias)   , plr.lawtext ) ;

      // getBytes uses the JVM default charset, so any non-ASCII law text is written in that
      // encoding.
      byte[] bt   = (plr.lawtext).getBytes()   ;

      String textFILE = plr.lawname + randomSuffix ;

      try {
        // The file is written relative to the working directory; a failure here gives status 26,
        // not 65.
        FileOutputStream out = new FileOutputStream(textFILE) ;
        out.write(bt) ;
        out.flush();
        out.close();
      } catch (Exception e)
        {
        status = 26 ;
        return ;
        }
      // done writing to text file, now consult the text file and delete it

      String Consult = textFILE + "consult" ;
      // consultLaw reads textFILE at height 1 and is given Consult as its output name; both files
      // are deleted afterwards.
      if ( !consultLaw(1, textFILE, Consult ) ) {
        status = 65;
        System.out.println("Error in consult law");
        return;
      }

      try {
        File lawTextFile = new File(textFILE) ;
        File consultFile = new File(Consult ) ;
        // File.delete returns false rather than throwing when a file cannot be removed, so the
        // message below appears only for other exceptions.
        lawTextFile.delete() ;
        consultFile.delete() ;
      }catch(Exception e) {System.out.println("Fails to remove the following lawrule files "+ textFILE + " "  + Consult) ;}

      // Done with deleting text file and consult file
      status = 20;

    } catch (Exception e) {
      // Any exception from the steps above, including one thrown by cleanup, leaves status at 65.
      status = 65;
    }
  }

  /**
   * The first call creates the machine with initJinni; each later call stops the current machine
   * before taking a new_machine.
   */
  public void init() {
    if (M == null) {
      M = Top.initJinni(null);
    } else {
      M.stop();
      M = Top.new_machine();
    }
  }

  /**
   * Same steps as init; evalEvent calls it before each evaluation, so every event starts on a new
   * machine.
   */
  public void initeval() {
    if (M == null) {
      M = Top.initJinni(null);
    } else {
      M.stop();
      M = Top.new_machine();
    }
  }

  /**
   * The goal ':-'("Result", consult(File)) yields the string Result for each solution; all answers
   * are drained and true is returned if at least one arrived. A false load_engine returns false
   * without reading answers.
   */
  public boolean consult(String fileName) {
    boolean retVal = false;
    Fun goal = new Fun("consult", fileName);
    Object[] temp = new Object[2];
    temp[0] = "Result";
    temp[1] = goal;
    Fun topGoal =new Fun(":-",temp);
    boolean load_return =  M.load_engine(topGoal);
    if (load_return == false) { return false; }
    while (true){
      Object answer = M.get_answer();
      if (null == answer) { break; }
      if (answer.equals("Result")) { retVal = true; }
    }
    return retVal;
  }

  /**
   * Same template as consult with Hgt as the first argument, but reading stops at the first
   * Result, leaving any further solutions unread.
   */
  public boolean consultLaw(int Hgt, String Input, String Output) {
    boolean retVal = false;
    Fun goal = new Fun("consultLaw", new Integer(Hgt), Input, Output);
    Object[] temp = new Object[2];
    temp[0] = "Result";
    temp[1] = goal;
    Fun topGoal =new Fun(":-",temp);
    boolean load_return =  M.load_engine(topGoal);
    if (load_return == false) { return false; }
    while (true){
      Object answer = M.get_answer();
      if (null == answer) { break; }
      if (answer.equals("Result")) { retVal = true;  break ;}
    }
    return retVal;
  }

  /**
   * Asserts policyTotalHeight(n) as a fact; the constructor calls it with 1 between the two
   * front-file consults.
   */
  public boolean assertHeight(int n) {
    boolean retVal = false;

    Fun goal =new Fun("assert", new Fun("policyTotalHeight", new Integer(n)));
    Object[] temp = new Object[2];
    temp[0] = "Result";
    temp[1] = goal;
    Fun topGoal =new Fun(":-",temp);
    boolean load_return =  M.load_engine(topGoal);
    if (load_return == false) { return false; }
    while (true){
      Object answer = M.get_answer();
      if (null == answer) { break; }
      if (answer.equals("Result")) { retVal = true; }
    }
    return retVal;
  }

  /**
   * Slots 0 to 5 are filled the same way for every event: member name, control state list, the
   * term from makeDCS, the current time, an empty type-3 term and the parsed event. Slots 6 to 12
   * depend on e.type, and each one not taken from the payload holds the string null, so the goal
   * always has 13 arguments.
   */
  public Fun makeContext(Event e) {
    MemberRecord mr = e.mr;
    Object[] context = new Object[13];
    context[0]   = mr.full_name;
    context[1]  = PJTools.t2f(mr.cs.csList) ;
    context[2]  = PJTools.t2f(makeDCS(mr)) ;
    context[3]  = PJTools.t2f(makeTime())   ;
    context[4]  = PJTools.t2f(new Term("", 3)) ;
    context[5]  = PJTools.t2f(Term.parse(Event.makeEventString(e)))   ;
    // Types 2, 3 and 8 put the message source in slot 6, types 4 and 5 the destination; 3 and 8
    // take slot 7 from the message's s_hash, while 2, 4 and 5 repeat the member's law hash there.
    // A payload that does not match its cast throws, which evalEvent turns into status 26 and an
    // empty Vector.
    switch (e.type)
      {
      case 2 :
        Message m = (Message) e.payload   ;
        context[6]= m.source  ;
        context[7]= mr.pl.lawhash ;
        context[8]= mr.pl.lawname ;
        context[9]= mr.pl.lawhash ;
        context[10]= "null" ;
        context[11]= "null"   ;
        context[12]= "null"    ;
        break ;
      case 0 :
        context[6]= "null"  ;
        context[7]= "null" ;
        context[8]= "null" ;
        context[9]= "null" ;
        context[10]= "null" ;
        context[11]= "null"   ;
        context[12]= "null"    ;  ;
        break ;

      case 3 :
        Message mm = (Message) e.payload   ;
        context[6]= mm.source ;
        context[7]= mm.s_hash ;
        context[8]= mr.pl.lawname ;
        context[9]= mr.pl.lawhash ;
        context[10]= "null" ;
        context[11]= "null"   ;
        context[12]= "null"   ;
        break ;

      case 4 :
        Message mmm = (Message) e.payload   ;
        context[6]= mmm.dest ;
        context[7]= mr.pl.lawhash ;
        context[8]= mr.pl.lawname ;
        context[9]= mr.pl.lawhash ;
        context[10]= "null" ;
        context[11]= "null"   ;
        context[12]= "null"   ;
        break ;

      case 5 :
        Message mmmm = (Message) e.payload   ;
        context[6]= mmmm.dest ;
        context[7]= mr.pl.lawhash ;
        context[8]= mr.pl.lawname ;
        context[9]= mr.pl.lawhash ;
        context[10]= "null" ;
        context[11]= "null"   ;
        context[12]= "null"   ;
        break ;

      case 1 :
        // The StateEvent's RList and AList go to slots 11 and 12.
        StateEvent se = (StateEvent) e.payload ;
        context[6]= "null" ;
        context[7]= "null" ;
        context[8]= "null" ;
        context[9]= "null" ;
        context[10]= "null" ;
        context[11]= PJTools.t2f(se.RList)   ;
        context[12]= PJTools.t2f(se.AList)   ;
        break ;

      case 6     :
        // Only the verifier's subhash is passed, in slot 10.
        CertVerifier cv = (CertVerifier) e.payload  ;
        context[6]     = "null" ;
        context[7]     = "null" ;
        context[8]     = "null" ;
        context[9]     = "null" ;
        context[10]    = cv.subhash ;
        context[11]    = "null"   ;
        context[12]    = "null"   ;
        break ;
      case 7       :
        CertVerifierList cvl =  (CertVerifierList) e.payload ;
        context[6]= "null" ;
        context[7]= "null" ;
        context[8]= "null" ;
        context[9]= "null" ;
        // Slot 10 comes from parsing the verifier list's context string, so that string must be
        // valid Term syntax.
        context[10]= PJTools.t2f(  (Term.parse(cvl.makeContextString())  ) ) ;
        context[11]= "null"   ;
        context[12]= "null"  ;
        break ;
      case 8       :
        Message mme = (Message) e.payload;
        context[6]= mme.source  ;
        context[7]= mme.s_hash ;
        context[8]= mr.pl.lawname ;
        context[9]= mr.pl.lawhash ;
        context[10]= "null" ;
        context[11]= "null"    ;
        context[12]= "null"     ;
        break ;

      // Type 0 and every unlisted type leave slots 6 to 12 all null.
      default :
        context[6]= "null"  ;
        context[7]= "null" ;
        context[8]= "null" ;
        context[9]= "null" ;
        context[10]= "null" ;
        context[11]= "null"   ;
        context[12]= "null"    ;
        break ;


      }

    return new Fun("context", context) ;
  }



  /**
   * Builds a type-3 term whose elements, in order, are each obligation, the authority term, the
   * port term, the audited list and fingerPrint(FP); the order of the adds fixes the order of the
   * elements.
   */
  public  Term makeDCS(MemberRecord mr) {
    Term dcs = new  Term("", 3);

    CSIterator it = new CSIterator(mr.ot.getObligationList());
    while (it.hasNext()) { dcs.addSubTerm(it.next()); }

    // put the real authority
    dcs.addSubTerm( mr.at.getAuthTerm() ) ;

    // put the real port
    dcs.addSubTerm( mr.pt.getPortTerm() ) ;

    dcs.addSubTerm( mr.audit.getAuditedList() );
    // fingerPrint is a type-4 term holding one subterm, the same type makeTime uses for time(...).
    Term FP = new  Term("fingerPrint", 4);
    FP.addSubTerm( new Term( mr.fingerPrint ) );
    dcs.addSubTerm( FP );
    return dcs;
  }

  // returns time(day number, milliseconds since midnight)
  public Term makeTime() {
    Calendar cal = Calendar.getInstance() ;
    // Integer division of epoch milliseconds by 86400000 gives whole days since the epoch in UTC.
    long d = Math.abs(cal.getTime().getTime() ) ;
    d = Math.round(d / (24*3600*1000));
    long h = cal.get(cal.HOUR_OF_DAY)    ;
    long min = cal.get(cal.MINUTE)    ;
    long sec = cal.get(cal.SECOND)   ;
    long ms = cal.get(cal.MILLISECOND)  ;

    // The time of day is rebuilt from local calendar fields: at 14:30:05.250 it is 14*3600000 +
    // 30*60000 + 5*1000 + 250 = 52205250, and since a day has at most 86400000 ms the int
    // conversion below cannot overflow.
    h =  min * 60*1000 + sec * 1000 + ms  + h * (60 * 60 * 1000) ;
    int i_d = new Long(d).intValue() ;
    int i_h = new Long(h).intValue()    ;
    Term time = new Term("time", 4) ;
    time.addST(new Term(i_d)) ;
    time.addST(new Term(i_h)) ;
    return time ;

  }

  /**
   * Create an object for the "do" variable, a query, fill the events, and throw it out
   */
  public Fun makeQuery(Event e, Object DoL) {

    // The event goes through its string form and back to a term; the same parsed event also fills
    // context slot 5.
    Object EVT =    PJTools.t2f(Term.parse(Event.makeEventString(e))) ;

    Fun Cntxt = makeContext(e);
    return new Fun("query", EVT, Cntxt, DoL);
  }

  /**
   * Loads ':-'(V, query(Event, Context, V)) on a fresh machine and returns the DoOperations of the
   * first list answer. If an empty-list answer comes first, later lists are ignored and the result
   * is empty. A load failure or any exception gives status 26 and an empty Vector.
   */
  public synchronized Vector evalEvent(Event e) {
    try {
      initeval();
      Var V  =  new Var(1) ;
      Fun Q = makeQuery(e, V);

      if (Q == null) {
        status = 26;
        if (e.mr.controller.pdebug) { System.out.println("Do List is :\n[]"); }
        return new Vector();
      }
      Object[] temp = new Object[2];
      temp[0] = V;
      temp[1] = Q;

      Fun topGoal = new Fun(":-", temp);
      if (e.mr.controller.pdebug) { System.out.println("Sending query :\n"+PJTools.toString(Q)); }
      boolean load_return = M.load_engine(topGoal);
      if (load_return == false) {
        System.out.println("Cannot evaluate event "+e);
        status = 26;
        if (e.mr.controller.pdebug) { System.out.println("Do List is :\n[]"); }
        return new Vector();
      }
      Vector res = new Vector();
      boolean no_answer = true ;
      boolean no_answerException = false ;
      int i;
      for  (i=0; i<MAXANS; i++) {
        Object answer = M.get_answer();
        if (null == answer) {  // no more answers
          break;
        }
        if (answer instanceof Fun) {
          String n1 =  ((Fun) answer).name ;

          // An exception answer only marks the run; reading continues until answers run out or the
          // cap is reached.
          if (n1.startsWith("exception")) { no_answerException = true ; }
          else if (n1.equals(".")) {
            Term dolist = PJTools.f2t((Fun) answer);
            if (no_answer == true ) {
              if (e.mr.controller.pdebug) { System.out.println("Do List is :\n"+dolist); }
              res = parseDoList(dolist);
              no_answer = false ;
            }
          }
        } else if (answer instanceof String) {
          if (answer.equals("[]")) {
            if (e.mr.controller.pdebug) { System.out.println("Do List is :\n[]"); }
            no_answer = false ;
          }
        }
      }
      // if too many answers, or has exception, stop and restart Prolog engine
      if (i != MAXANS && no_answerException == false ) {
        return res;
      } else {
        // The loop leaves i equal to MAXANS only when the cap is hit, so either the cap or an
        // exception answer replaces the machine; res is returned in both branches.
        init();
      }
      return res;
    } catch (Exception er) {
      status = 26;
      return new Vector();
    }

  }

  /**
   * Null or non-type-3 input yields an empty Vector; otherwise each element goes to
   * DoOperation.parseDoOp, and elements that give null or throw are dropped without discarding the
   * rest.
   */
  private static Vector parseDoList(Term dolist) {

    Vector res = new Vector();
    if (dolist == null)  { return res; }
    if (dolist.type != 3)  { return res; }
    CSIterator it = new CSIterator(dolist);
    while (it.hasNext()) {
      try {
        DoOperation dop=DoOperation.parseDoOp(it.next());
        if (dop != null) { res.add(dop); }
      }
      catch (Exception ex) {}
    }
    return res;
    }




  // Worker part for the query event
  //
  public Fun makePevContext(MemberRecord mr, String evt) {
    // Unlike makeContext, slots 6 to 12 do not depend on an event type: only 8 and 9 are set, to
    // the member's law name and hash.
    Object[] context = new Object[13];
    context[0]   = mr.full_name  ;
    context[1]  = PJTools.t2f((mr.cs.csList)) ;
    context[2]  = PJTools.t2f(makeDCS(mr)) ;
    context[3]  = PJTools.t2f(makeTime())   ;
    context[4]  = PJTools.t2f(new Term("", 3)) ;
    context[5]  = PJTools.t2f(Term.parse(evt))   ;
    context[6]  =    "null"  ;
    context[7]  = "null"    ;
    context[8]  = mr.pl.lawname ;
    context[9]  = mr.pl.lawhash ;
    context[10]  = "null"   ;
    context[11]  = "null"    ;
    context[12]  = "null"     ;

    return new Fun("context", context) ;
  }

  /**
   * Create a pevQuery goal whose answer is bound to pev
   */
  public Fun makePevQuery(MemberRecord mr, String evt, Object pev) {
    // The event string is parsed here for the query argument and again inside makePevContext for
    // slot 5.
    Object EVT =    PJTools.t2f(Term.parse(evt)) ;
    Fun Cntxt = makePevContext(mr, evt);
    return new Fun("pevQuery", EVT, Cntxt, pev);
  }

  /**
   * Unlike evalEvent, this keeps the current machine. A load failure returns null rather than
   * "[]", and getRepertoire skips both; an exception falls through to "[]" with status 26.
   */
  public synchronized String queryEvent( MemberRecord mr , String evt) {

    try {
      Var answerVar  =  new Var(1) ;
      Fun Q = makePevQuery(mr, evt, answerVar);
      if (Q == null) {
        status = 26;
        return "[]";
      }
      Object[] temp = new Object[2];
      temp[0] = answerVar;
      temp[1] = Q;

      Fun topGoal = new Fun(":-", temp);
      if ( mr.controller.pdebug )
        System.out.println("Sending pev query :\n" +  PJTools.toString(Q) ) ;

      boolean load_return = M.load_engine(topGoal);
      if (load_return == false) {
        System.out.println("Cannot query event "+evt);
        status = 26;
        return null ;
      }

      // get pev term titled pev(+Event,[Msg],Rule number)
      String res = "[]" ;
      // pev is overwritten by each list answer, so the last one wins; an empty-list answer leaves
      // it unchanged.
      String pev  = null ;
      boolean no_ansExcp = false ;
      int i;
      for  (i=0; i<MAXANS; i++) {
        Object answer = M.get_answer();
        if (null == answer) {  // no more answers
          break;
        }
        if (answer instanceof Fun) {
          String n1 =  ((Fun) answer).name ;

          if (n1.startsWith("exception")) { no_ansExcp = true;  }
          else if (n1.equals(".")) {
            pev  = PJTools.toString((Fun) answer) ;
            if ( mr.controller.pdebug )
              System.out.println("Pev is :\n"+pev) ;
          }
        } else if (answer instanceof String) {
          if (answer.equals("[]")) {
           if ( mr.controller.pdebug )
            System.out.println("Pev is :\n[]") ;
          }
        }
      }

      // if too many answers, or has exception, stop and restart Prolog engine
      if (i == MAXANS || no_ansExcp) init();
      // A missing or empty answer yields "[]", which getRepertoire treats as nothing for this
      // event.
      if (pev == null) return "[]" ;
      else if (pev.equals("[]"))
        return "[]" ;
      else {
       pev = replaceJWithX(pev) ;
       return massageQueryResult(pev, mr.pl) ;
      }
    } catch (Exception er) {status = 26; }
    return "[]";
  }

/**
 * process the query result to languagish form
 *  pev( VarList, [RULE], COMMENT)
*/

  private static String massageQueryResult(String pev, PreparedLaw pl)  {
      // Each pev(...) is copied with its rule list and trailing number replaced by one quoted rule
      // string. For pev(e,[p(a)],3) with comments.get(3) = C the element becomes pev(e,"p(a).C"),
      // and the whole output is wrapped in brackets. A number past the end of comments, or one
      // that does not parse, leaves the comment empty.
      StringBuffer massaged = new StringBuffer("[") ;
      int start = 0 ;
      int end   = 0 ;
      int nl_index  = 0 ;

      while( (start = pev.indexOf("pev(", start)) >= 0  )  {
        massaged.append("pev(") ;
        int j = 0 ;
        start += 4 ;
        j = start ;
        int param_count = 1 ;
        // Counting starts at 1 for the parenthesis of pev( and stops at its match, so parentheses
        // nested in the arguments are skipped; unbalanced text runs off the end and throws, which
        // queryEvent catches.
        while( param_count > 0)  {
            if( pev.charAt(j) == '(' ) param_count ++ ;
            else if ( pev.charAt(j) == ')' ) param_count -- ;
            j++;
        } // j now points just past the closing ")"
        end = j ;
        // The last comma inside pev(...) separates the rule list from the rule number, so the
        // number is the text between it and the closing parenthesis.
        int comma = pev.lastIndexOf(",", end-1) ;
        String comment = "" ;
        try  {
          nl_index = Integer.parseInt(pev.substring(comma +1, end-1)) ;
          if (pl.comments.size() <= nl_index)
              comment = "" ;
          else
              comment = (String)pl.comments.get(nl_index) ;
        }catch(Exception e){}
        // walk back from before the comment index to the opening bracket of the rule
        j = comma - 2 ;
        // Starting at -1 counts the list's closing bracket at comma-1 as already passed; scanning
        // back, the count reaches 0 at the matching opening bracket and j stops one before it.
        param_count = -1 ;
        while( param_count  < 0 ) {
            if( pev.charAt(j) == ']' )
                param_count -- ;
            else if ( pev.charAt(j) == '[')
                param_count ++ ;
            j--;
        }

        // The text before the rule list, here the event and its comma, is copied unchanged; the
        // list with its brackets goes to massageRuleTerm, which drops them.
        massaged.append(pev.substring(start, j + 1 ));
        massaged.append(massageRuleTerm(pev.substring(j+1, comma), comment)).append(')');
        // A comma right after this pev(...) means another element follows in the output list.
        if( pev.charAt(end) == ',' )
            massaged.append(',');

        // Searching again from the comma finds the next pev( after this one's closing parenthesis.
        start = comma ;
      }  // while
      massaged.append(']') ;
      return massaged.toString() ;
    }


  /**
   * Drops the first and last characters, the list brackets, writes each hereVar('N') as N and
   * turns @< into @ in the text before each hereVar, then appends a period, the comment and a
   * closing quote. For [p(hereVar('A'))] with comment C the result is "p(A).C".
   */
  private static String massageRuleTerm(String pevrule, String comment) {
     StringBuffer massaged = new StringBuffer("\"") ;
    int i, k, m ;
    int j =k= i = 1 ;
    k = 0 ;
    // Starting at 1 skips the opening bracket; j+9 is the first character after hereVar(' and the
    // name runs up to the next ').
    while(  (j = pevrule.indexOf( "hereVar('", i)) > 0 && j < pevrule.length() ) {
        String substring = pevrule.substring( i, j ) ;
        k = 0 ;
        m = k ;
        while( (k = substring.indexOf("@<", k)) >= 0 )  {
            massaged.append(substring.substring(m, k)).append('@') ;
            m = k + 2 ;
            k += 2 ;
        }
        massaged.append(substring.substring(m)) ;
        k = pevrule.indexOf( "')", j) ;
        massaged.append(pevrule.substring( j+ 9, k ) ) ;
        i = k + 2 ;
    }
    String substring = pevrule.substring( i, pevrule.length()-1 ) ;
    massaged.append(substring).append('.').append(comment).append('\"') ;
    return massaged.toString() ;
  }

  /**
   * Every j directly after an underscore becomes x, so _j12 becomes _x12 and other characters stay
   * as they are.
   */
  private String replaceJWithX(String s ) {
    char[] sa = s.toCharArray() ;
    int J = 1 ;
    int lengths = sa.length ;
    while( J < lengths ) {
        if(sa[J-1] == '_')
            if(sa[J] == 'j')
                sa[J] = 'x' ;
        J++ ;
    }

    return new String(sa) ;
  }





  // Worker part for the testQuery event
//
public Fun makeTestContext(MemberRecord mr, String evt, String cs) {
  // Laid out like makePevContext except slot 1: the literal use_current takes the member's live
  // control state, and any other string is parsed as the control state to test against.
  Object[] context = new Object[13];
  context[0]   = mr.full_name  ;
  if (cs.equals("use_current"))
    context[1]  = PJTools.t2f(mr.cs.csList) ;
  else
    context[1]  = PJTools.t2f(Term.parse(cs)) ;
  context[2]  = PJTools.t2f(makeDCS(mr)) ;
  context[3]  = PJTools.t2f(makeTime())   ;
  context[4]  = PJTools.t2f(new Term("", 3)) ;
  context[5]  = PJTools.t2f(Term.parse(evt))   ;
  context[6]  =    "null"  ;
  context[7]  = "null"    ;
  context[8]  = mr.pl.lawname ;
  context[9]  = mr.pl.lawhash ;
  context[10]  = "null"   ;
  context[11]  = "null"    ;
  context[12]  = "null"     ;
  return new Fun("context", context) ;
}

/**
 * Create a testQuery goal whose answer is bound to answerVar
 */
public Fun makeTestQuery(MemberRecord mr, String evt, String cs, Object answerVar) {
  Object EVT =    PJTools.t2f(Term.parse(evt)) ;
  Fun Cntxt = makeTestContext(mr, evt, cs);
  return new Fun("testQuery", EVT, Cntxt, answerVar);
}


/**
 * For the event "query", only slot 2 is set, to the repertoire. Otherwise slot 0 holds the
 * DoOperations, slot 1 the rule text and slot 2 null. Each answer is [DoList, Rule, RuleNo], the
 * rule number giving its comment index, and the last answer wins.
 */
public synchronized Vector testEvent(MemberRecord mr, String evt, String cs) {
  if (evt.equals("query")) {
    Vector res1 = new Vector(3);
    res1.setSize(3);
    res1.set(0, null);
    res1.set(1, null);
    res1.set(2, getRepertoire(mr));
    if ( mr.controller.pdebug )
      System.out.println("Result is\n" + res1.get(2)) ;
    return res1;
  }

  try {
    Var answerVar  =  new Var(1) ;
    Fun Q = makeTestQuery(mr, evt, cs, answerVar);
    if (Q == null) {
      status = 26;
      // Unlike evalEvent and queryEvent, failures here return null, so callers must check for it.
      return null;
    }
    Object[] temp = new Object[2];
    temp[0] = answerVar;
    temp[1] = Q;

    Fun topGoal = new Fun(":-", temp);
    if ( mr.controller.pdebug )
     System.out.println("Sending test query :\n" +  PJTools.toString(Q) ) ;
    boolean load_return = M.load_engine(topGoal);
    if (load_return == false) {
      status = 26;
      return null ;
    }

    Vector result_vec = new Vector(3) ;
    result_vec.setSize(3);
    boolean has_excp = false ;
    int i;
    for  (i=0; i<MAXANS; i++) {
      Object answer = M.get_answer();
      if (null == answer) {  // no more answers
        break;
      }
      if (answer instanceof Fun) {
        String n1 =  ((Fun) answer).name ;

        if (n1.startsWith("exception")) { has_excp = true ; }
        else if (n1.equals(".")) {
          // A rule number past the end of comments gives an empty comment; the rule text is
          // rewritten by massageRuleTerm just as queryEvent's rules are.
          Term TT = PJTools.f2t((Fun) answer)  ;
          Term do_term = TT.getSubTerm(0)   ;
          String res_rule = TT.getSubTerm(1).toString() ;
          int comment_index = TT.getSubTerm(2).IValue   ;
          String comment = null ;
          if (mr.pl.comments.size() <= comment_index)
                 comment = ""  ;
          else
                 comment =  (String)mr.pl.comments.get(comment_index) ;
          result_vec.set(0,  parseDoList(do_term) );
          result_vec.set(1, massageRuleTerm(res_rule, comment) ) ;
          result_vec.set(2, null)   ;
          if ( mr.controller.pdebug )
          System.out.println("Test result is :\n"+  do_term + "\n" + res_rule + "\n" + comment ) ;
        }
      }
    } // for


    // if too many answers, or has exception, stop and restart Prolog engine
    if (i != MAXANS && has_excp == false)   {
      return result_vec ;
    } else init();
    // The machine is replaced only after the answers are read, so result_vec still holds the last
    // answer.
    return result_vec;
  } catch (Exception er) {
    status = 26;
    System.out.println("Exception in testing event "+er);
    return null ;
  }
}

/**
 * Calls queryEvent for eleven fixed event names in a fixed order and keeps each result that is
 * neither null nor "[]". Each kept result is already a bracketed list, so joining them with commas
 * inside one more pair of brackets gives a list of lists; with none kept it returns "[]".
 */
public synchronized String getRepertoire(MemberRecord mr) {
  // go over all the events and see what we get
  Vector repertoire = new Vector();
  String thisR = "";
  thisR = queryEvent(mr, "sent");
  if (thisR != null)
    if (!thisR.equals("[]"))
      repertoire.addElement(thisR);
  thisR = queryEvent(mr, "arrived");
  if (thisR != null)
    if (!thisR.equals("[]"))
      repertoire.addElement(thisR);
  thisR = queryEvent(mr, "certified");
  if (thisR != null)
    if (!thisR.equals("[]"))
      repertoire.addElement(thisR);
  thisR = queryEvent(mr, "obligationDue");
  if (thisR != null)
    if (!thisR.equals("[]"))
      repertoire.addElement(thisR);
  thisR = queryEvent(mr, "stateChanged");
  if (thisR != null)
    if (!thisR.equals("[]"))
      repertoire.addElement(thisR);
  thisR = queryEvent(mr, "adopted");
  if (thisR != null)
    if (!thisR.equals("[]"))
      repertoire.addElement(thisR);
  thisR = queryEvent(mr, "created");
  if (thisR != null)
    if (!thisR.equals("[]"))
      repertoire.addElement(thisR);
  thisR = queryEvent(mr, "submitted");
  if (thisR != null)
    if (!thisR.equals("[]"))
      repertoire.addElement(thisR);
  thisR = queryEvent(mr, "reconnected");
  if (thisR != null)
    if (!thisR.equals("[]"))
      repertoire.addElement(thisR);
  thisR = queryEvent(mr, "disconnected");
  if (thisR != null)
    if (!thisR.equals("[]"))
      repertoire.addElement(thisR);
  thisR = queryEvent(mr, "exception");
  if (thisR != null)
    if (!thisR.equals("[]"))
      repertoire.addElement(thisR);
  // return the repertoire list
  int n = repertoire.size();
  if (n == 0) return "[]";
  StringBuffer rep = new StringBuffer("[");
  rep.append((String) repertoire.elementAt(0));
  for (int i=1; i<n; i++) {
    rep.append(',');
    rep.append((String) repertoire.elementAt(i));
  }
  rep.append("]");
  return rep.toString();
}


  /**
   * Stops the static machine, which other instances use as well.
   */
  public void destroy() {
    M.stop();
  }

  /**
   * Uses its own machine. It asks this_db for the database name, defaulting to "0", and passes it
   * to db_clean, then stops that machine. A non-numeric name throws, which the constructor turns
   * into status 65.
   */
  public void cleanup() {
    Machine P = Top.initJinni(null);
    String db_name = "0";
    Var answerVar = new Var(1);
    Fun goal = new Fun("this_db",answerVar);
    Object[] temp = new Object[2];
    temp[0] = answerVar ;
    temp[1] = goal ;

    Fun topGoal = new Fun(":-", temp) ;
    boolean load_return =  P.load_engine(topGoal) ;
    // Each String answer overwrites db_name, so the last one is used; if load_engine fails, the
    // default "0" is kept.
    if (load_return == true) {
      while (true) {
        Object answer = P.get_answer();
        if (null == answer) {
          break;
        }
        if (answer instanceof String) {
          db_name = (String)answer;
        }
      }
    }
    try {
      goal = new Fun("db_clean",new Integer(db_name));
    } catch (NumberFormatException e) {
      P.stop();
      throw e;
    }
    temp = new Object[2];
    temp[0] = "Result";
    temp[1] = goal;
    topGoal = new Fun(":-", temp);
    load_return = P.load_engine(topGoal);
    if (load_return == false) {
      System.out.println("Cannot db_clean ");
      P.stop();
      return;
    }
    // Answers to db_clean are drained but not checked.
    while (true) {
      Object answer = P.get_answer();
      if (null == answer) { break;}
    }
    P.stop();
  }



  public static void main(String[] argv) {
  }

  /**
   * Loads somePrologFront from the working directory on a new machine and prints each answer both
   * raw and converted with f2t.
   */
  public static void main1(String[] argv) {
    Machine M = Top.initJinni(null);

    Term arg = Term.parse("consult('somePrologFront')");
    Fun consultGoal =  (Fun) PJTools.t2f(arg);
    System.out.println(consultGoal);
    Object[] temp1= new Object[2];
    temp1[0] = "Result";
    temp1[1]= consultGoal ;
    Fun topGoal =new Fun(":-",temp1);
    boolean load_return =  M.load_engine(topGoal);
    if (load_return == false) { System.out.println("returns false"); return; }
    while (true){
      Object answer= M.get_answer();
      System.out.println("Ans "+answer);
      if (null == answer) {System.out.println("Kill"); break;}
      System.out.println( "\n" +  PJTools.f2t(answer) );
    }
    System.out.println("Some prolog front loaded");
    if (true) { return; }


    // here we are doing a testevent
    Object event = PJTools.t2f(Term.parse("adopted(par(yours),cert([]))"));

    Object cnxt = PJTools.t2f((Term.parse("context(ag,[],[authorityTable([]),portalTable([]),audited([]),fingerPrint(0)],time(11,5,45,100),[],adopted,null,null,null,null,[],null,null)"))) ;
    Var result = new Var(1);
    Object[] queryArgs = new Object[3];
    queryArgs[0] = event;
    queryArgs[1] = cnxt;
    queryArgs[2] = result;
    Fun query = new Fun("testQuery",queryArgs);
    Object[] goalArgs = new Object[2];
    goalArgs[0] = result;
    goalArgs[1]= query ;
    topGoal =new Fun(":-",goalArgs);
    load_return =  M.load_engine(topGoal);
    if (load_return == false) { System.out.println("returns false"); return; }
    while (true){
      Object answer= M.get_answer();
      System.out.println("Ans "+answer);
      if (null == answer) {System.out.println("Kill"); break;}
      System.out.println( "\n" +  PJTools.f2t(answer) );
    }
  }

}
