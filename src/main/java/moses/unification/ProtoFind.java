package moses.unification;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// It does pattern matching over terms.
public class ProtoFind {
	private static final int DEBUG=2;
		//unify term with each of setOfTerms; on the first match store the term and its bindings in result
		@SuppressWarnings("unchecked")
		public static boolean find(LTerm term, LTerm[] setOfTerms, Result result) {
			//A hashtable for saving unification result.
			LTerm trg; // a copy of term, unified with each of setOfTerms
			// Each candidate gets a fresh clone of term and a fresh table, so bindings from a
			// failed attempt never carry into the next try. Only the first match is stored in
			// result.
			for (int i=0; i<setOfTerms.length; i++) {
				if (setOfTerms[i] == null) continue; // a candidate that failed to parse is skipped
				trg = (LTerm) term.clone();
				Hashtable s= new Hashtable();
				if (trg.unify(setOfTerms[i], s)) { //match
					result.setTerm(trg); //dynamic binding
					Enumeration tmpenum = s.keys();
					while (tmpenum.hasMoreElements()) {
						// Only variables are ever put as keys in s, so this cast holds.
						LVar key = (LVar) tmpenum.nextElement();
						result.putKV(key, (LTerm) s.get(key));
					}
					return true;
				}
			}
			return false;
		}
		
		//return the first match
		public static boolean  find(String messageTerm, String[] setOfStrings, Result result) {
			LTerm term = LTerm.genTerm(messageTerm);
			if (term==null) {
				System.out.println("ProtoFind.find: given term cannot be parsed: "+messageTerm);
				return false;
			}
			// A candidate that fails to parse stays as a null entry, which the match skips.
			LTerm[] setOfTerms = new LTerm[setOfStrings.length];
			for (int i=0; i<setOfStrings.length; i++) {
				setOfTerms[i] = LTerm.genTerm(setOfStrings[i]);//getting a list of LTerms
				if (setOfTerms[i]==null) System.out.println("find: LTerm.genTerm returned null for:"+setOfStrings[i]);  
			}
			return find(term, setOfTerms, result);
		}
		
		//Does the extracting.
		//Notice for consistent extraction of substitutions, we shall give the same variable of the same name
		//For example, we should not give X and _X, because of the way we pair variables between programming language (like java) and prolog.
		public static boolean find(String term, String setOfTerms, Result result) {
			String[] setOfStrings= str2Array(setOfTerms);
			if (setOfStrings==null) {
				System.out.println("something wrong with the input list string: "+setOfTerms);
				return false;
			}
			return find(term, setOfStrings, result);
		}
		
		//[.........], should always be starting from '[' and ending at ']'
		public static String[] str2Array(String str) {
			// Splits the list text into its top-level elements, keeping nested brackets and
			// parentheses whole: "[q(A,a,123),p(f('Y'),W)]" gives "q(A,a,123)" and "p(f('Y'),W)".
			// Returns null if either outer bracket is missing or an inner one is unmatched.
			int head = str.indexOf('[');
			if (head<0) return null;
			head++;
			int tail = str.lastIndexOf(']');
			if (tail<0) return null;
			// oldPos marks where the current element starts in myStr, so compound elements are cut
			// out as written.
			int curPos=0, oldPos=0;
			String myStr = str.substring(head,tail);
			ProtoLexer myLexer = new ProtoLexer (myStr);
			
			System.out.println("str2Array: myStr="+myStr);
			Vector list = new Vector(10,5);
			String arg;
			while (true) {
				arg = myLexer.readID();
				if (arg==null)
					return new String[0];
				else if (arg.equals("[")) {
					int tmpcurPos = myLexer.findMatchingRBRKT();
					if (tmpcurPos<0) return null; //could not read.
					myLexer.readRBRKT(); //skip the position..
					curPos=myLexer.curIdx;				
					// curPos can lie past the end of myStr, so the cut falls back to the rest of
					// the string.
					if (curPos<=myStr.length()) arg = myStr.substring(oldPos,curPos);
					else arg = myStr.substring(oldPos);
				}
				else {
					if (myLexer.readLPAR()) {
					 	int tmpcurPos = myLexer.findMatchingRPAR();
						if (tmpcurPos<0) return null;  
					 	myLexer.readRPAR(); //skip the position.
						curPos=myLexer.curIdx;
						if (curPos<=myStr.length()) arg = myStr.substring(oldPos,curPos);
						else arg = myStr.substring(oldPos);
					}
				}
				// A plain constant or variable is stored as the name readID returned.
				list.add(arg);
				if (!myLexer.readCOMMA()) {
					break; //get out.
				}
				// the next arg starts right after the ","
				oldPos = myLexer.curIdx; //passed ","
			}
			//converting it to array. 
			String[] result = new String[list.size()];
			for (int i=0; i<list.size(); i++)
				result[i] = (String)list.elementAt(i);
			return result;
		}
		
//		for testing:
		public static void main(String[] args) {
			String setOfTerms= "[q(A,a,123),p(f('Y'),W)]";
			
			String[] setOfStrings= str2Array(setOfTerms);
			if (setOfStrings==null) {
				System.out.println("something wrong with the input list string: "+setOfTerms);
				return;
			}
			for (int i=0; i<setOfStrings.length-1; i++)
				System.out.print("list["+i+"]="+setOfStrings[i]+"; ");
			System.out.println("list["+(setOfStrings.length-1)+"]="+setOfStrings[setOfStrings.length-1]);
		
			Result result= new Result();
			if (find("p(X,g(a,Z)", setOfStrings, result)) {
				System.out.println("unified!");
				System.out.println("Term: "+result.getTerm());
				System.out.println("X: "+result.getValue("X"));
				System.out.println("W: "+result.getValue("W"));
			}else {
				System.out.println ("something is wrong!");
				System.out.println(result.toString());
			}
			
			System.out.println ("----------------------------------------");
			setOfTerms = "[a([1,2],good),attrib(a(100),[x,y],u([],[z,w],[m(7),n([0,10,100])])),hi(ok,[a,b,c])]";
			Result result1= new Result();
			
			if (find("attrib(X,Y,u(Z,W,Q))", setOfTerms, result1)) {
				System.out.println("unified!");
				System.out.println("Term: "+result1.getTerm());
				System.out.println("X: "+result1.getValue("X"));
				System.out.println("Y: "+result1.getValue("Y"));
				System.out.println("Z: "+result1.getValue("Z"));
				System.out.println("W: "+result1.getValue("W"));
				System.out.println("Q: "+result1.getValue("Q"));
			}else {
				System.out.println ("something is wrong!");
				System.out.println(result1.toString());
			}

		}
}
