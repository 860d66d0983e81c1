/*
 * Turns an operation term into a flat DoOperation record and prints such a record back as
 * term-like text. parseDoOp accepts a bare name (type 0) or a functor with arguments (type 4) and
 * picks a private parser by functor name. Each parser checks arity and argument shapes, then sets
 * a family code in type (e.g. 10 forward, 30 control-state change), an exact form code in subtype,
 * and only the fields that form uses. Any mismatch returns null rather than throwing. optoString
 * switches on type and then subtype to rebuild text from the same fields, so the two halves share
 * only the numeric codes listed in the class comment. Addresses pass through Tools.atom2addr;
 * messages, labels and names keep their Term.toString text, and pattern arguments stay as Term
 * objects.
 */
package moses.controller;

import moses.controlState.Term;
import moses.message.Message;
import moses.util.Tools;

import org.mozilla.javascript.NativeObject;

/**
 * Class DoOperation.
 *
 * It contains the different types of operations of the different controllers,
 * as well as the parameters needed to instantiate operation-specific actions.
 *
 * Given a term, parseDoOp builds a DoOperation object.
 *
 */
public final class DoOperation
{
    // DO OPERATIONS
    /* 10 : forward */
    /* 11 : forward */
    /* 12 : forward(A,S,B) */
    /* 16 : forward(A,S,[B,L]) */

    /* 20 : deliver */
    /* 21 : deliver */
    /* 22 : deliver(A,S,B) */
    /* 26 : deliver([A,L],S,B) */

    /* 120 : release */
    /* 121 : release(A,S,[B,Port]) */

    /* 130 : multicast */
    /* 131 : multicast([DL1,...,DLn]) */
    /* 136 : multicast(A,S,[DL1,...,DLn]) */

    /* 30 : add | remove | replace | incr | decr |
            replaceCS | addCS | createFingerPrint |
            discloseCS | discloseLaw */
    /* 31 : add(T) */
    /* 32 : remove(T) */
    /* 33 : replace(T,Tnew) */
    /* 34 : incr(T,D) */
    /* 35 : decr(T,D) */
    /* 36 : replaceCS(Term) */
    /* 37 : addCS(Term) */
    /* 38 : createFingerPrint */
    /* 39 : discloseCS(Term) */
    /* 40 : discloseCS(all) */
    /* 41 : discloseLaw */

    /* 50 : imposeObligation | repealObligation */
    /* 51 : imposeObligation(T,D) */
    /* 52 : imposeObligation(T,D,U) */
    /* 53 : repealObligation(T) */

    /* 60 : imposeStateObligation | repealStateObligation */
    /* 61 : imposeStateObligation(T) */
    /* 62 : imposeStateObligation(all) */
    /* 63 : repealStateObligation(T) */
    /* 64 : repealStateObligation(all) */

    /* 70 : create | quit | change password */
    /* 71 : create(name(N),password(P),host(H),law(L),arg(A)) */
    /* 72 : setPassword(P) */
    /* 73 : quit */

    /* 80 : add | del AUTHORITY */
    /* 82 : addAuthority(Auth,keyHash(H)) */
    /* 83 : addAuthority(Auth,keyURL(U)) */
    /* 84 : delAuthority(Auth) */

    /* 90 : add | del PORTAL */
    /* 92 : addPortal(Port,lawHash(H)) */
    /* 93 : addPortal(Port,lawHash(H),Auth) */
    /* 94 : addPortal(Port,lawURL(U)) */
    /* 95 : addPortal(Port,lawURL(U),Auth) */
    /* 96 : delPortal(Port) */

    /* 100 : testing */
    /* 101 : show(possibleEvent(T),cs(S)) */
    /* 102 : enterTest */
    /* 103 : exitTest */

    // FORWARD
    /* MESSAGE (S)*/
    /**
     * Message to be delivered.
     */
    public String sm;

    public Object om;

    public byte[] bm;

    public Message mm;

    /**
     * Label, or the law of an agent to be created.
     */
    public String lname;

    /* PATTERN (T) */
    /**
     * Term argument of the operation.
     */
    public Term t;

    /**
     * Second term argument: the replacement term, or the cs of a show.
     */
    public Term ts;

    /* VALUE (D) */
    /**
     * Increment, decrement or obligation value.
     */
    public int d;


    /* UNITS (U) */
    /**
     * Units.
     */
    public String units;


    /* AGENT PROTOCOL */
    /* CREATE and SETPWD */
    public String jsKey;
    public String jsValue;
    public NativeObject json;

    public Object signal_message;

    /**
     * Name of the agent to be created, or of an authority or portal.
     */
    public String name;

    /**
     * Password.
     */
    public String pwd;

    /**
     * Home address of the agent.
     */
    public String home;

    /**
     * Argument of the agent.
     */
    public String arg;

    /**
     * Name of the authority of a portal.
     */
    public String aname;

    /**
     * Hash of a key or law.
     */
    public String hash;

    /**
     * URL.
     */
    public String url;

    /**
     * Printed as the second argument of subtype 81 by authToString and of subtype 91 by
     * portToString.
     */
    public String expression;

    /**
     * Type of the command.
     */
    public int type;

    /**
     * Subtype of the command.
     */
    public int subtype;

    /**
     * Port.
     */
    public int port;

    /* FORWARD (a,m,b) and DELIVER (a,m,b)
     * Delivery Location: may or may not contain a label */
    /* RELEASE (a,m,[b,port]) */
    /**
     * Source of the message.
     */
    public String source;

    /**
     * Destination of the message.
     */
    public String dest;

    /* MULTICAST (b1,...,bn) or (a,m,b1,...,bn), where each
       destination may be [b,l]
       Delivery list
     */
    /**
     * Destinations in MultiCast.
     */
    public String[] destinations;

    /**
     * Laws. Corresponds to the labels in MultiCast.
     */
    public String[] laws;

    /**
     * Do Operation.
     *
     * @param t do operation given as a Term
     * @return operation
     */
    public static DoOperation parseDoOp(final Term t)
    {
        // Integers (type 1), bracketed lists (type 3) and any other term type yield null before
        // the functor is read.
        if (t.type != 0 && t.type != 4)
        {
            return null;
        }

        // Functor names are compared exactly and case-sensitively with String.equals. Each branch
        // leaves every shape check to its parser, so the arguments are not inspected here.
        if (t.functor.equals("forward"))
        {
            return parseForward(t);
        }
        else if (t.functor.equals("deliver"))
        {
            return parseDeliver(t);
        }
        else if (t.functor.equals("release"))
        {
            return parseRelease(t);
        }
        else if (t.functor.equals("multicast"))
        {
            return parseMulticast(t);
        }
        else if (t.functor.equals("add"))
        {
            return parseAdd(t);
        }
        else if (t.functor.equals("remove"))
        {
            return parseRemove(t);
        }
        else if (t.functor.equals("replace"))
        {
            return parseReplaceT(t);
        }
        else if (t.functor.equals("incr"))
        {
            return parseIncr(t);
        }
        else if (t.functor.equals("decr"))
        {
            return parseDecr(t);
        }
        else if (t.functor.equals("replaceCS"))
        {
            return parseReplaceCS(t);
        }
        else if (t.functor.equals("addCS"))
        {
            return parseAddCS(t);
        }
        else if (t.functor.equals("createFingerPrint"))
        {
            return parseCreateFP(t);
        }
        else if (t.functor.equals("discloseCS"))
        {
            return parseDiscloseCS(t);
        }
        else if (t.functor.equals("discloseLaw"))
        {
            return parseDiscloseLaw(t);
        }
        else if (t.functor.equals("imposeObligation"))
        {
            return parseImposeObligation(t);
        }
        else if (t.functor.equals("repealObligation"))
        {
            return parseRepealObligation(t);
        }
        else if (t.functor.equals("imposeStateObligation"))
        {
            return parseImposeStateObligation(t);
        }
        else if (t.functor.equals("repealStateObligation"))
        {
            return parseRepealStateObligation(t);
        }
        else if (t.functor.equals("create"))
        {
            return parseCreate(t);
        }
        else if (t.functor.equals("setPassword"))
        {
            return parseSetPwd(t);
        }
        else if (t.functor.equals("quit"))
        {
            return parseQuit(t);
        }
        else if (t.functor.equals("addAuthority"))
        {
            return parseAddAuthority(t);
        }
        else if (t.functor.equals("delAuthority"))
        {
            return parseDelAuthority(t);
        }
        else if (t.functor.equals("addPortal"))
        {
            return parseAddPortal(t);
        }
        else if (t.functor.equals("delPortal"))
        {
            return parseDelPortal(t);
        }
        else if (t.functor.equals("show"))
        {
            return parseShow(t);
        }
        else if (t.functor.equals("enterTest"))
        {
            return parseEnterTest(t);
        }
        else if (t.functor.equals("exitTest"))
        {
            return parseExitTest(t);
        }
        else
        {
            // An unknown functor gives null, the same result as a malformed argument list, so
            // callers cannot tell the two apart.
            return null;
        }
    }

    /**
     * Three shapes are handled. A bare forward gives type 10 subtype 11 with all fields at their
     * defaults; forward(A,S,B) gives subtype 12; forward(A,S,[B,L]) gives subtype 16 with L in
     * lname. For example, forward(a,hello,[b,l1]) sets source and dest from atom2addr of a and b,
     * sm to hello and lname to l1.
     */
    private static DoOperation parseForward(final Term t)
    {
        DoOperation p = new DoOperation();
        String a, b, m;

        // The bare-name case is tested before getArity, so a name without arguments never reaches
        // the subterm reads.
        if (t.type == 0)
        {
            // Forward message
            p.type = 10;
            p.subtype = 11;
        }
        else if (t.getArity() != 3)
        {
            return null;
        }
        else
        {
            Term t1 = t.getSubTerm(0);
            Term t2 = t.getSubTerm(1);
            Term t3 = t.getSubTerm(2);

            // Source and message are taken as toString text whatever their shape; only the third
            // argument's shape decides the subtype.
            a = t1.toString();
            m = t2.toString();

            // A bare-name destination is read through functor rather than toString, and it carries
            // no label.
            if (t3.type == 0)
            {
                b = t3.functor;
                p.type = 10; p.subtype = 12;
                p.source = Tools.atom2addr(a);
                p.dest = Tools.atom2addr(b);
                p.sm = m;
            }
            else
            {
                // A destination that is neither a bare name nor a two-element bracketed list, such
                // as a three-element list or an integer, rejects the whole term.
                if (t3.type != 3 || t3.getArity() != 2)
                {
                    return null;
                }
                else
                {
                    b = t3.getSubTerm(0).toString();
                    String l = t3.getSubTerm(1).toString();

                    // forward(A,S,[B,L])
                    p.type = 10; p.subtype = 16;
                    p.source = Tools.atom2addr(a);
                    p.dest = Tools.atom2addr(b);
                    p.lname = l;
                    p.sm = m;
                }
            }
        }
        return p;
    }

    /**
     * Mirrors parseForward, except that the optional label is attached to the source:
     * deliver([A,L],S,B) gives subtype 26. The destination B is always taken as toString text,
     * with no shape check.
     */
    private static DoOperation parseDeliver(final Term t)
    {
        DoOperation p = new DoOperation();
        String a, b, m;

        if (t.type == 0)
        {
            // deliver
            p.type = 20; p.subtype = 21;
        }
        else if (t.getArity() != 3)
        {
            return null;
        }
        else
        {
            // The subterms are fetched out of order. t3 is the first argument, the source, because
            // its shape picks the subtype; t1 is the message and t2 the destination.
            Term t1 = t.getSubTerm(1);
            Term t2 = t.getSubTerm(2);
            Term t3 = t.getSubTerm(0);

            m = t1.toString();
            b = t2.toString();

            // Case: deliver(A,S,B)
            if (t3.type == 0)
            {
                // delivery without label
                a = t3.functor;
                p.type = 20; p.subtype = 22;
                p.source = Tools.atom2addr(a);
                p.dest = Tools.atom2addr(b);
                p.sm = m;
            }
            else
            {
                if (t3.type != 3 || t3.getArity() != 2)
                {
                    return null;
                }
                else
                {
                    // With deliver([a,l1],msg,b), a becomes a, lname becomes l1, and sm becomes
                    // msg.
                    a = t3.getSubTerm(0).toString();
                    String l = t3.getSubTerm(1).toString();

                    p.type = 20; p.subtype = 26;
                    p.source = Tools.atom2addr(a);
                    p.dest = Tools.atom2addr(b);
                    p.lname = l;
                    p.sm = m;
                }
            }
        }
        return p;
    }

    /**
     * Only release(A,S,[B,Port]) is accepted, giving type 120 subtype 121. A bare release, another
     * arity, a non-list third argument or a non-integer port each return null.
     */
    private static DoOperation parseRelease(final Term t)
    {
        DoOperation p = new DoOperation();
        String a, b, m;
        int port;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 3)
        {
            return null;
        }
        else
        {
            Term t3 = t.getSubTerm(2);
            if (t3.type != 3)
            {
                return null;
            }

            if (t3.getArity() != 2)
            {
                return null;
            }

            Term t4 = t3.getSubTerm(1);
            // The port must be an integer term so that IValue can be read. For example, [b,8080]
            // sets port to 8080, while [b,p] is rejected.
            if (t4.type != 1)
            {
                return null;
            }

            a = t.getSubTerm(0).toString();
            m = t.getSubTerm(1).toString();

            b = t3.getSubTerm(0).toString();
            port = t4.IValue;

            p.type = 120; p.subtype = 121;
            p.source = Tools.atom2addr(a);
            p.dest = Tools.atom2addr(b);
            p.port = port;
            p.sm = m;
        }
        return p;
    }

    /**
     * multicast([DL1,...,DLn]) gives subtype 131 and multicast(A,S,[DL1,...,DLn]) gives subtype
     * 136; a bare multicast and other arities give null. destinations and laws are parallel arrays
     * of length n: laws[i] is null for a plain entry and holds L for a [B,L] entry.
     */
    private static DoOperation parseMulticast(final Term t)
    {
        DoOperation p = new DoOperation();
        String a, m;
        String[] destinations;
        String[] laws;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() == 1)
        {
            Term t1 = t.getSubTerm(0);
            if (t1.type != 3)
            {
                return null;
            }

            // An empty list gives zero-length arrays, and the parse still succeeds.
            int arity = t1.getArity();
            destinations = new String[arity];
            laws = new String[arity];

            // One malformed entry discards the whole operation, even after earlier entries were
            // converted. For example, [b,[c,l2]] gives destinations {atom2addr(b), atom2addr(c)}
            // and laws {null, l2}.
            for (int i = 0; i < arity; i++)
            {
                Term t2 = t1.getSubTerm(i);
                if (t2.type == 0)
                {
                    destinations[i] = Tools.atom2addr(t2.functor);
                    laws[i] = null;
                }
                else if (t2.type != 3
                         || t2.getArity() != 2)
                {
                    return null;
                }
                else
                {
                    destinations[i] =
                        Tools.atom2addr(t2.getSubTerm(0).toString());
                    laws[i] = t2.getSubTerm(1).toString();
                }
            }

            p.type = 130; p.subtype = 131;
            p.destinations = destinations;
            p.laws = laws;
        }
        else if (t.getArity() == 3)
        {
            a = t.getSubTerm(0).toString();
            m = t.getSubTerm(1).toString();

            Term t2 = t.getSubTerm(2);
            if (t2.type != 3)
            {
                return null;
            }
            // The per-entry rules are the same as in the one-argument form; this form only adds
            // the source and the message.
            int arity = t2.getArity();
            destinations = new String[arity];
            laws = new String[arity];
            for (int i = 0; i < arity; i++)
            {
                Term t3 = t2.getSubTerm(i);
                if (t3.type == 0)
                {
                    destinations[i] = Tools.atom2addr(t3.functor);
                    laws[i] = null;
                }
                else if (t3.type != 3
                         || t3.getArity() != 2)
                {
                    return null;
                }
                else
                {
                    destinations[i] =
                        Tools.atom2addr(t3.getSubTerm(0).toString());
                    laws[i] = t3.getSubTerm(1).toString();
                }
            }

            // The source goes through atom2addr, while sm keeps the message as toString text.
            p.type = 130;  p.subtype = 136;
            p.source = Tools.atom2addr(a);
            p.sm = m;

            p.destinations = destinations;
            p.laws = laws;
        }
        else
        {
            return null;
        }

        return p;
    }

    /**
     * add(T) stores the subterm T itself in t, with no shape check; any other arity, or a bare
     * add, gives null.
     */
    private static DoOperation parseAdd(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 1)
        {
            return null;
        }

        t1 = t.getSubTerm(0);

        p.type = 30; p.subtype = 31;
        p.t = t1;
        return p;
    }

    /**
     * remove(T) has the same checks as add and differs only in subtype 32.
     */
    private static DoOperation parseRemove(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 1)
        {
            return null;
        }

        t1 = t.getSubTerm(0);

        p.type = 30; p.subtype = 32;
        p.t = t1;

        return p;
    }

    /**
     * replace(T,Tnew) stores the old pattern in t and the replacement in ts, both as subterms with
     * no shape check.
     */
    private static DoOperation parseReplaceT(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1, t2;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 2)
        {
            return null;
        }

        t1 = t.getSubTerm(0);
        t2 = t.getSubTerm(1);

        p.type = 30; p.subtype = 33;
        p.t = t1;
        p.ts = t2;

        return p;
    }

    /**
     * incr(T,D) requires D to be an integer term, so incr(count(X),x) gives null. D is copied into
     * d with no range or sign check, so a negative amount is kept as given.
     */
    private static DoOperation parseIncr(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1, t2;
        int d;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 2)
        {
            return null;
        }

        t1 = t.getSubTerm(0);

        t2 = t.getSubTerm(1);
        if (t2.type != 1)
        {
            return null;
        }

        d = t2.IValue;

        p.type = 30; p.subtype = 34;
        p.t = t1;
        p.d = d;

        return p;
    }

    /**
     * Same checks as parseIncr; only subtype 35 differs.
     */
    private static DoOperation parseDecr(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1, t2;
        int d;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 2)
        {
            return null;
        }

        t1 = t.getSubTerm(0);

        t2 = t.getSubTerm(1);
        if (t2.type != 1)
        {
            return null;
        }
        d = t2.IValue;

        p.type = 30; p.subtype = 35;
        p.t = t1;
        p.d = d;

        return p;
    }

    /**
     * replaceCS(Term) and addCS(Term) below differ only in subtype (36 versus 37), and neither
     * checks the shape of its argument.
     */
    private static DoOperation parseReplaceCS(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 1)
        {
            return null;
        }

        t1 = t.getSubTerm(0);

        p.type = 30; p.subtype = 36;
        p.t = t1;

        return p;
    }

    private static DoOperation parseAddCS(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 1)
        {
            return null;
        }

        t1 = t.getSubTerm(0);

        p.type = 30; p.subtype = 37;
        p.t = t1;

        return p;
    }

    /**
     * t is never read, so createFingerPrint is accepted as a bare name or with any arguments,
     * which are dropped.
     */
    private static DoOperation parseCreateFP(final Term t)
    {
        DoOperation p = new DoOperation();

        p.type = 30; p.subtype = 38;

        return p;
    }

    /**
     * The argument must be either the bare name all (subtype 40, t left null) or a bracketed list
     * (type 3, subtype 39, kept in t). Any other bare name, or a functor term, gives null.
     */
    private static DoOperation parseDiscloseCS(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 1)
        {
            return null;
        }

        t1 = t.getSubTerm(0);

        if (t1.type == 0)
        {
            if (t1.functor.equals("all"))
            {
                p.type = 30; p.subtype = 40;
            }
            else
            {
                return null;
            }
        }
        else if (t1.type == 3)
        {
            p.type = 30; p.subtype = 39;
            p.t = t1;
        }
        else
        {
            return null;
        }

        return p;
    }

    /**
     * Like parseCreateFP, this ignores t and accepts discloseLaw with or without arguments.
     */
    private static DoOperation parseDiscloseLaw(final Term t)
    {
        DoOperation p = new DoOperation();
        p.type = 30; p.subtype = 41;

        return p;
    }

    /**
     * imposeObligation(T,D) is subtype 51, and imposeObligation(T,D,U) is subtype 52 with U kept
     * as text in units. In both forms D must be an integer term; for example,
     * imposeObligation(timeout(x),5,sec) sets d to 5 and units to sec.
     */
    private static DoOperation parseImposeObligation(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1, t2, t3;
        int d;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() == 2)
        {
            t1 = t.getSubTerm(0);
            t2 = t.getSubTerm(1);
            if (t2.type != 1)
            {
                return null;
            }

            d = t2.IValue;

            p.type = 50; p.subtype = 51;
            p.t = t1;
            p.d = d;

            return p;
        }
        else if (t.getArity() == 3)
        {
            t1 = t.getSubTerm(0);
            t2 = t.getSubTerm(1);
            t3 = t.getSubTerm(2);
            if (t2.type != 1)
            {
                return null;
            }

            d = t2.IValue;

            p.type = 50; p.subtype = 52;
            p.t = t1;
            p.d = d;
            p.units = t3.toString();

            return p;
        }

        return null;
    }

    /**
     * repealObligation(T) keeps T in t and needs only arity 1.
     */
    private static DoOperation parseRepealObligation(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 1)
        {
            return null;
        }

        t1 = t.getSubTerm(0);

        p.type = 50; p.subtype = 53;
        p.t = t1;

        return p;
    }

    /**
     * The argument follows the same rules as in parseDiscloseCS: all gives subtype 62 with t null,
     * and a bracketed list gives subtype 61.
     */
    private static DoOperation parseImposeStateObligation(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 1)
        {
            return null;
        }

        t1 = t.getSubTerm(0);

        if (t1.type == 0)
        {
            if (t1.functor.equals("all"))
            {
                p.type = 60; p.subtype = 62;
            }
            else
            {
                return null;
            }
        }
        else if (t1.type == 3)
        {
            p.type = 60; p.subtype = 61;
            p.t = t1;
        }
        else
        {
            return null;
        }

        return p;
    }

    /**
     * The argument follows the same rules as in parseImposeStateObligation: all gives 64 and a
     * bracketed list gives 63.
     */
    private static DoOperation parseRepealStateObligation(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 1)
        {
            return null;
        }

        t1 = t.getSubTerm(0);

        if (t1.type == 0)
        {
            if (t1.functor.equals("all"))
            {
                p.type = 60; p.subtype = 64;
            }
            else
            {
                return null;
            }
        }
        else if (t1.type == 3)
        {
            p.type = 60; p.subtype = 63;
            p.t = t1;
        }
        else
        {
            return null;
        }

        return p;
    }

    /**
     * Arguments are matched by position. Four arguments must be name,host,law,arg, and five must
     * be name,password,host,law,arg, each a single-argument functor term with exactly that
     * functor. Both forms give subtype 71, and the four-argument form leaves pwd null. Reordered
     * wrappers, such as host before name, give null.
     */
    private static DoOperation parseCreate(final Term t)
    {
        DoOperation p = new DoOperation();
        String name = null, pwd = null, host = null, law = null, arg = null;
        Term t1, t2, t3, t4, t5;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() == 4)
        {
            t1 = t.getSubTerm(0);
            t2 = t.getSubTerm(1);
            t3 = t.getSubTerm(2);
            t4 = t.getSubTerm(3);
            // name
            if (t1.type != 4)
            {
                return null;
            }
            if (!t1.functor.equals("name"))
            {
                return null;
            }
            if (t1.getArity() != 1)
            {
                return null;
            }
            // Only the inner argument is kept, so name(agent1) stores agent1 as text.
            name = t1.getSubTerm(0).toString();

            // host
            if (t2.type != 4)
            {
                return null;
            }
            if (!t2.functor.equals("host"))
            {
                return null;
            }
            if (t2.getArity() != 1)
            {
                return null;
            }
            host = t2.getSubTerm(0).toString();

            // law
            if (t3.type != 4)
            {
                return null;
            }
            if (!t3.functor.equals("law"))
            {
                return null;
            }
            if (t3.getArity() != 1)
            {
                return null;
            }
            law = t3.getSubTerm(0).toString();

            // arg
            if (t4.type != 4)
            {
                return null;
            }
            if (!t4.functor.equals("arg"))
            {
                return null;
            }
            if (t4.getArity() != 1)
            {
                return null;
            }
            arg = t4.getSubTerm(0).toString();

            // home is stored after atom2addr, while name, the law (in lname) and arg remain
            // toString text.
            p.type = 70; p.subtype = 71;
            p.name = name;
            p.home = Tools.atom2addr(host);
            p.lname = law;
            p.arg = arg;
        }
        else if (t.getArity() == 5)
        {
            t1 = t.getSubTerm(0);
            t2 = t.getSubTerm(1);
            t3 = t.getSubTerm(2);
            t4 = t.getSubTerm(3);
            t5 = t.getSubTerm(4);
            // name
            if (t1.type != 4)
            {
                return null;
            }
            if (!t1.functor.equals("name"))
            {
                return null;
            }
            if (t1.getArity() != 1)
            {
                return null;
            }
            name = t1.getSubTerm(0).toString();

            // password
            if (t2.type != 4)
            {
                return null;
            }
            if (!t2.functor.equals("password"))
            {
                return null;
            }
            if (t2.getArity() != 1)
            {
                return null;
            }
            pwd = t2.getSubTerm(0).toString();

            // host
            if (t3.type != 4)
            {
                return null;
            }
            if (!t3.functor.equals("host"))
            {
                return null;
            }
            if (t3.getArity() != 1)
            {
                return null;
            }
            host = t3.getSubTerm(0).toString();

            // law
            if (t4.type != 4)
            {
                return null;
            }
            if (!t4.functor.equals("law"))
            {
                return null;
            }
            if (t4.getArity() != 1)
            {
                return null;
            }
            law = t4.getSubTerm(0).toString();

            // arg
            if (t5.type != 4)
            {
                return null;
            }
            if (!t5.functor.equals("arg"))
            {
                return null;
            }

            if (t5.getArity() != 1)
            {
                return null;
            }
            arg = t5.getSubTerm(0).toString();

            p.type = 70; p.subtype = 71;
            p.name = name;
            p.pwd = pwd;
            p.home = Tools.atom2addr(host);
            p.lname = law;
            p.arg = arg;
        }
        else
        {
            return null;
        }

        return p;
    }

    /**
     * pwd is the argument's toString text, with no check on its type.
     */
    private static DoOperation parseSetPwd(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 1)
        {
            return null;
        }

        t1 = t.getSubTerm(0);
        p.type = 70; p.subtype = 72;
        p.pwd = t1.toString();

        return p;
    }

    /**
     * t is never read, so quit is accepted with or without arguments; only the codes are set.
     */
    private static DoOperation parseQuit(final Term t)
    {
        DoOperation p = new DoOperation();
        p.type = 70; p.subtype = 73;

        return p;
    }

    /**
     * The authority name is the first argument's text. The second argument must be keyURL(U),
     * giving subtype 83 with U in url, or keyHash(H), giving subtype 82 with H in hash. Both
     * values pass through atom2addr, the hash as well as the URL.
     */
    private static DoOperation parseAddAuthority(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1, t2;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 2)
        {
            return null;
        }

        t1 = t.getSubTerm(0);
        t2 = t.getSubTerm(1);

        String auth = t1.toString();

        if (t2.type != 4)
        {
            return null;
        }
        else if (t2.getArity() != 1)
        {
            return null;
        }
        else if (t2.functor.equals("keyURL"))
        {
            p.type = 80; p.subtype = 83;
            p.name = auth;
            p.url = Tools.atom2addr(t2.getSubTerm(0).toString());
            return p;
        }
        else if (t2.functor.equals("keyHash"))
        {
            p.type = 80; p.subtype = 82;
            p.name = auth;
            p.hash = Tools.atom2addr(t2.getSubTerm(0).toString());
            return p;
        }
        else
        {
            return null;
        }
    }

    /**
     * delAuthority(Auth) stores the argument's text in name.
     */
    private static DoOperation parseDelAuthority(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 1)
        {
            return null;
        }

        t1 = t.getSubTerm(0);

        p.type = 80; p.subtype = 84;
        p.name = t1.toString();

        return p;
    }

    /**
     * With two arguments, lawURL(U) gives 94 and lawHash(H) gives 92. With three arguments, an
     * authority is added and the codes are 95 and 93, with aname set. The port name goes into name
     * as text; the URL or hash goes through atom2addr.
     */
    private static DoOperation parseAddPortal(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1, t2, t3;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() == 2)
        {
            t1 = t.getSubTerm(0);
            t2 = t.getSubTerm(1);
            String port = t1.toString();

            if (t2.type != 4)
            {
                return null;
            }
            else if (t2.getArity() != 1)
            {
                return null;
            }
            else if (t2.functor.equals("lawURL"))
            {
                p.type = 90; p.subtype = 94;
                p.name = port;
                p.url = Tools.atom2addr(t2.getSubTerm(0).toString());
                return p;
            }
            else if (t2.functor.equals("lawHash"))
            {
                p.type = 90; p.subtype = 92;
                p.name = port;
                p.hash = Tools.atom2addr(t2.getSubTerm(0).toString());
                return p;
            }
            else
            {
                return null;
            }
        }
        else if (t.getArity() == 3)
        {
            t1 = t.getSubTerm(0);
            t2 = t.getSubTerm(1);
            t3 = t.getSubTerm(2);

            String port = t1.toString();

            if (t2.type != 4)
            {
                return null;
            }
            else if (t2.getArity() != 1)
            {
                return null;
            }
            else if (t3.type != 4)
            {
                return null;
            }
            else if (t3.getArity() != 1)
            {
                return null;
            }
            else
            {
                String auth = t3.getSubTerm(0).toString();

                if (t2.functor.equals("lawURL"))
                {
                    p.type = 90; p.subtype = 95;
                    p.name = port;
                    p.url = Tools.atom2addr(t2.getSubTerm(0).toString());
                    p.aname = auth;
                    return p;
                }
                else if (t2.functor.equals("lawHash"))
                {
                    p.type = 90; p.subtype = 93;
                    p.name = port;
                    p.hash = Tools.atom2addr(t2.getSubTerm(0).toString());
                    p.aname = auth;
                    return p;
                }
                else
                {
                    return null;
                }
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * delPortal(Port) stores the argument's text in name.
     */
    private static DoOperation parseDelPortal(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 1)
        {
            return null;
        }

        t1 = t.getSubTerm(0);

        p.type = 90; p.subtype = 96;
        p.name = t1.toString();

        return p;
    }

    /**
     * Only show(possibleEvent(E),cs(S)) is accepted; the wrappers are stripped so that t holds E
     * and ts holds S. The codes set first are dropped along with p when any check fails.
     */
    private static DoOperation parseShow(final Term t)
    {
        DoOperation p = new DoOperation();
        Term t1, t2;

        p.type = 100; p.subtype = 101;

        if (t.type != 4)
        {
            return null;
        }
        else if (t.getArity() != 2)
        {
            return null;
        }

        t1 = t.getSubTerm(0);
        t2 = t.getSubTerm(1);

        if (t1.type != 4)
        {
            return null;
        }
        else if (t2.type != 4)
        {
            return null;
        }
        else if (t1.getArity() != 1)
        {
            return null;
        }
        else if (t2.getArity() != 1)
        {
            return null;
        }
        else if (!t1.functor.equals("possibleEvent"))
        {
            return null;
        }
        else if (!t2.functor.equals("cs"))
        {
            return null;
        }
        else
        {
            p.t = t1.getSubTerm(0);
            p.ts = t2.getSubTerm(0);
        }

        return p;
    }

    /**
     * t is never read, so enterTest is accepted with or without arguments.
     */
    private static DoOperation parseEnterTest(final Term t)
    {
        DoOperation p = new DoOperation();
        p.type = 100; p.subtype = 102;

        return p;
    }

    /**
     * t is never read, so exitTest is accepted with or without arguments.
     */
    private static DoOperation parseExitTest(final Term t)
    {
        DoOperation p = new DoOperation();
        p.type = 100; p.subtype = 103;

        return p;
    }

    /**
     * Do Operation to String.
     *
     * @param o do operation
     * @return a String with the do operation information.
     */
    public static String optoString(final DoOperation o)
    {
        // Only the family code is used here; each helper switches on subtype and returns null for
        // a subtype it does not handle, as this switch does for an unknown type. For example, a
        // parsed deliver([a,l1],msg,b) has type 20 subtype 26, so delToString prints the source
        // and label in brackets, then msg, then the destination.
        switch (o.type)
        {
          case 10 :
              return fwdToString(o);

          case 20 :
              return delToString(o);

          case 120 :
              return relToString(o);

          case 130 :
              return mulToString(o);

          case 30 :
              return csToString(o);

          case 50 :
              return oblToString(o);

          case 60 :
              return soblToString(o);

          case 70 :
              return agToString(o);

          case 80 :
              return authToString(o);

          case 90 :
              return portToString(o);

          case 100 :
              return testToString(o);

          default :
              return null;
        }
    }

    /**
     * Subtypes 12 and 16 print sm between source and destination. Subtypes 13, 14, 17 and 18 print
     * the word nonstring in place of the message, and 15 prints forward(immediatemessage); none of
     * these read sm.
     */
    private static String fwdToString(final DoOperation o)
    {
        switch (o.subtype)
        {
          case 11 :
              return "forward";

          case 12 :
              return "forward(" + o.source + "," + o.sm + "," + o.dest + ")";

          case 13 :
          case 14 :
              return "forward(" + o.source + ",nonstring," + o.dest + ")";

          case 15 :
              return "forward(immediatemessage)";

          // The label is printed inside the destination bracket, matching the forward(A,S,[B,L])
          // input form.
          case 16 :
              return "forward(" + o.source + "," + o.sm + ",["
                     + o.dest + "," + o.lname + "])";

          case 17 :
          case 18 :
              return "forward(" + o.source + ",nonstring,["
                     + o.dest + "," + o.lname + "])";

          default :
              return null;
        }
    }

    /**
     * Same layout as fwdToString, except that in subtypes 26 to 28 the label is bracketed with the
     * source, matching deliver([A,L],S,B).
     */
    private static String delToString(final DoOperation o)
    {
        switch (o.subtype)
        {
          case 21 :
              return "deliver";

          case 22 :
              return "deliver(" + o.source + "," + o.sm + "," + o.dest + ")";

          case 23 :
          case 24 :
              return "deliver(" + o.source + ",nonstring," + o.dest + ")";

          case 25 :
              return "deliver(immediatemessage)";

          case 26 :
              return "deliver([" + o.source + "," + o.lname + "],"
                     + o.sm + "," + o.dest + ")";

          case 27 :
          case 28 :
              return "deliver([" + o.source + "," + o.lname + "],nonstring,"
                     + o.dest + ")";

          default :
              return null;
        }
    }

    /**
     * port is printed as a decimal int inside the destination bracket. Subtypes 122 and 123 print
     * nonstring in place of the message, and 124 prints immediatemessage.
     */
    private static String relToString(final DoOperation o)
    {
        switch (o.subtype)
        {
          case 121 :
              return "release(" + o.source + "," + o.sm + ",["
                     + o.dest + "," + o.port + "])";

          case 122 :
          case 123 :
              return "release(" + o.source + ",nonstring,["
                     + o.dest + "," + o.port + "])";

          case 124 :
              return "release(immediatemessage)";

          default :
              return null;
        }
    }

    /**
     * Rebuilds the delivery list from the parallel arrays. An entry with a null law prints as a
     * plain address, one with a law as [address,law], and later entries whose destination is null
     * are skipped. A zero-length array or a null first destination yields [] whatever follows.
     * laws must have at least as many entries as destinations. Example: {b,c} with {null,l2} gives
     * [b,[c,l2]].
     */
    private static String getMultDLList(final String[] destinations,
                                        final String[] laws)
    {
        StringBuffer text = new StringBuffer("[");

        if (destinations.length == 0)
        {
            return "[]";
        }

        if (destinations[0] == null)
        {
            return "[]";
        }
        else if (destinations[0] != null && laws[0] == null)
        {
            text.append(destinations[0]);
        }

        // The null-first case has already returned, so exactly one of this test and the previous
        // branch appends the first entry.
        if (destinations[0] != null && laws[0] != null)
        {
            text.append("[" + destinations[0] + "," + laws[0] + "]");
        }

        // The first entry is emitted before the loop so that each later entry can carry a leading
        // comma without the list starting with one.
        for (int i = 1; i < destinations.length; i++)
        {
            if (destinations[i] != null)
            {
                if (laws[i] == null)
                {
                    text.append("," + destinations[i]);
                }
                else
                {
                    text.append(",["
                                + destinations[i] + "," + laws[i] + "]");
                }
            }
        }

        text.append("]");
        return text.toString();
    }

    /**
     * Prints the addresses only and never reads laws; for example, {b,c} gives [b,c]. The empty
     * and null-first rules are the same as in the two-argument version.
     */
    private static String getMultDLList(final String[] destinations)
    {
        StringBuffer text = new StringBuffer("[");

        if (destinations.length == 0)
        {
            return "[]";
        }

        if (destinations[0] == null)
        {
            return "[]";
        }
        else
        {
            text.append(destinations[0]);
        }

        for (int i = 1; i < destinations.length; i++)
        {
            if (destinations[i] != null)
            {
                text.append("," + destinations[i]);
            }
        }

        text.append("]");
        return text.toString();
    }

    /**
     * Subtypes 131 and 136 to 139 print labels through the two-argument getMultDLList, while 132
     * to 135 use the address-only form. nonstring and immediatemessage replace the message as they
     * do in fwdToString.
     */
    private static String mulToString(final DoOperation o)
    {
        switch (o.subtype)
        {
          // This form has no source or message, matching multicast([DL1,...,DLn]).
          case 131 :
              return "multicast(" + getMultDLList(o.destinations,
                                                  o.laws) + ")";

          case 132 :
              return "multicast(" + o.source + "," + o.sm + ","
                     + getMultDLList(o.destinations) + ")";

          case 133 :
          case 134 :
              return "multicast(" + o.source + ",nonstring,"
                     + getMultDLList(o.destinations) + ")";

          case 135 :
              return "multicast(immediatemessage,"
                     + getMultDLList(o.destinations) + ")";

          case 136 :
              return "multicast(" + o.source + "," + o.sm + ","
                     + getMultDLList(o.destinations,  o.laws) + ")";

          case 137 :
          case 138 :
              return "multicast(" + o.source + ",nonstring,"
                     + getMultDLList(o.destinations,  o.laws) + ")";

          case 139 :
              return "multicast(immediatemessage,"
                     + getMultDLList(o.destinations, o.laws) + ")";

          default :
              return null;
        }
    }

    /**
     * Terms are appended by string concatenation, which calls Term.toString; incr and decr print d
     * as a decimal int, e.g. incr(count,3).
     */
    private static String csToString(final DoOperation o)
    {
        switch (o.subtype)
        {
          case 31 :
              return "add(" + o.t + ")";

          case 32 :
              return "remove(" + o.t + ")";

          case 33 :
              return "replace(" + o.t + "," + o.ts + ")";

          case 34 :
              return "incr(" + o.t + "," + o.d + ")";

          case 35 :
              return "decr(" + o.t + "," + o.d + ")";

          case 36 :
              return "replaceCS(" + o.t + ")";

          case 37 :
              return "addCS(" + o.t + ")";

          // createFingerPrint and discloseLaw print as bare names whatever arguments the parsed
          // term had, because their parsers keep none.
          case 38 :
              return "createFingerPrint";

          case 39 :
              return "discloseCS(" + o.t + ")";

          case 40 :
              return "discloseCS(all)";

          case 41 :
              return "discloseLaw";

          default :
              return null;
        }
    }

    /**
     * units is printed only for subtype 52, as the third argument.
     */
    private static String oblToString(final DoOperation o)
    {
        switch (o.subtype)
        {
          case 51 :
              return "imposeObligation(" + o.t + "," + o.d + ")";

          case 52 :
              return "imposeObligation(" + o.t + "," + o.d + "," + o.units
                     + ")";

          case 53 :
              return "repealObligation(" + o.t + ")";

          default :
              return null;
        }
    }

    /**
     * The all forms print the literal word all, because t is null for them.
     */
    private static String soblToString(final DoOperation o)
    {
        switch (o.subtype)
        {
          case 61 :
              return "imposeStateObligation(" + o.t + ")";

          case 62 :
              return "imposeStateObligation(all)";

          case 63 :
              return "repealStateObligation(" + o.t + ")";

          case 64 :
              return "repealStateObligation(all)";

          default :
              return null;
        }
    }

    /**
     * The password wrapper is printed as pwd(...), not the password(...) that parseCreate accepts,
     * and host shows the atom2addr result. When pwd is null, as after a four-argument create,
     * string concatenation prints pwd(null).
     */
    private static String agToString(final DoOperation o)
    {
        switch (o.subtype)
        {
          case 71 :
              return "create(name(" + o.name
                     + "),pwd(" + o.pwd
                     + "),host(" + o.home
                     + "),law(" + o.lname
                     + "),arg(" + o.arg + "))";

          case 72 :
              return "setPassword(" + o.pwd + ")";

          case 73 :
              return "quit";

          default :
              return null;
        }
    }

    /**
     * Subtypes 82 and 83 restore the keyHash or keyURL wrapper around the stored value, while 81
     * prints expression as the second argument.
     */
    private static String authToString(final DoOperation o)
    {
        switch (o.subtype)
        {
          case 81 :
              return "addAuthority(" + o.name + "," + o.expression + ")";

          case 82 :
              return "addAuthority(" + o.name + "," + "keyHash"
                     + "(" + o.hash + "))";

          case 83 :
              return "addAuthority(" + o.name + "," + "keyURL"
                     + "(" + o.url + "))";

          case 84 :
              return "delAuthority(" + o.name + ")";

          default :
              return null;
        }
    }

    /**
     * The three-argument forms, 93 and 95, print the authority name wrapped as authority(...).
     */
    private static String portToString(final DoOperation o)
    {
        switch (o.subtype)
        {
          case 91 :
              return "addPortal(" + o.name + "," + o.expression + ")";

          case 92 :
              return "addPortal(" + o.name + "," + "lawHash"
                     + "(" + o.hash + "))";

          case 93 :
              return "addPortal(" + o.name + "," + "lawHash"
                     + "(" + o.hash + "),authority("
                     + o.aname + "))";

          case 94 :
              return "addPortal(" + o.name + "," + "lawURL"
                     + "(" + o.url + "))";

          case 95 :
              return "addPortal(" + o.name + "," + "lawURL"
                     + "(" + o.url + "),authority("
                     + o.aname + "))";

          case 96 :
              return "delPortal(" + o.name + ")";

          default :
              return null;
        }
    }

    /**
     * t and ts are printed back inside possibleEvent(...) and cs(...), restoring the wrappers that
     * parseShow stripped.
     */
    private static String testToString(final DoOperation o)
    {
        switch (o.subtype)
        {
          case 101 :
              return "show(possibleEvent(" + o.t + ")," + "cs" + "("
                     + o.ts + "))";

          case 102 :
              return "enterTest";

          case 103 :
              return "exitTest";

          default :
              return null;
        }
    }
}
