/*
 * ProtoFind.find tries to unify a pattern with each term of a list in order. On the first match it
 * fills Result with the matched term and the variable bindings, and it returns false when no term
 * matches.
 */
package moses.unification;

import static org.junit.Assert.*;

import org.junit.Test;

public class ProtoFindTest {

    @Test
    public void firstMatchingTermGivesItsBindings() {
        Result r = new Result();
        // q(A,a,123) is skipped since its name differs; p(f('Y'),W) gives X = f('Y') and W =
        // g(a,Z), and the term is returned with W filled in.
        assertTrue(ProtoFind.find("p(X,g(a,Z))", "[q(A,a,123),p(f('Y'),W)]", r));
        assertEquals("p(f('Y'),g(a,Z))", r.getTerm());
        assertEquals("f('Y')", r.getValue("X"));
        assertEquals("g(a,Z)", r.getValue("W"));
    }

    @Test
    public void listsAndEmptyListsUnify() {
        Result r = new Result();
        assertTrue(ProtoFind.find("attrib(X,Y,u(Z,W,Q))",
            "[a([1,2],good),attrib(a(100),[x,y],u([],[z,w],[m(7),n([0,10,100])])),hi(ok,[a,b,c])]", r));
        assertEquals("[x,y]", r.getValue("Y"));
        assertEquals("[]", r.getValue("Z"));
        assertEquals("[m(7),n([0,10,100])]", r.getValue("Q"));
    }

    @Test
    public void noMatchingTerm() {
        // p(a,c) fails on b against c, and q(b) has another name and arity.
        assertFalse(ProtoFind.find("p(X,b)", "[p(a,c),q(b)]", new Result()));
    }
}
