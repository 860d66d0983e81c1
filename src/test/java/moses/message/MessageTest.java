/*
 * Each test writes messages onto one byte stream with Message.write and reads them back in order
 * into the reused Message r through next. The input stream is made on the first next from a
 * snapshot of the bytes, so every write must come before the first read.
 */
package moses.message;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Vector;

import moses.security.LGICert;
import moses.security.Secu;
import moses.security.SecuTest;
import org.junit.Test;

/** Messages a member sends, written to one stream and read back into one reused Message. */
public class MessageTest {

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    DataInputStream in;
    /**
     * Each read overwrites r, so a check on one message must run before the next call to next.
     */
    Message r = new Message();

    Message msg(int type, int seq) {
        Message m = new Message();
        m.type = type;
        m.seq_no = seq;
        m.source = "alice@127.0.0.1";
        m.dest = "bob@127.0.0.1";
        return m;
    }

    Message next() throws Exception {
        if (in == null) in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        r.read(in);
        return r;
    }

    @Test
    public void dataMessages() throws Exception {
        for (int p = 0; p < 3; p++) {
            // For p = 2 the type is 1 and seq_no is 2, which the third read checks; p_type runs 0,
            // 1, 2, one for each payload kind.
            Message m = msg(p == 2 ? 1 : 0, p);
            m.p_type = p;
            m.s_payload = "hello";
            m.b_payload = new byte[] {1, 2, 3};
            m.o_payload = new Vector(Arrays.asList("x", 7));
            m.s_lname = "list";
            m.write(out);
        }
        assertEquals("hello", next().s_payload);
        assertArrayEquals(new byte[] {1, 2, 3}, next().b_payload);
        next();
        assertEquals(1, r.type);
        assertEquals(2, r.seq_no);
        assertEquals(new Vector(Arrays.asList("x", 7)), r.o_payload);
        assertEquals("list", r.s_lname);
        assertEquals("bob@127.0.0.1", r.dest);
    }

    @Test
    public void certificateMessages() throws Exception {
        KeyPair ca = SecuTest.keys(), me = SecuTest.keys();
        LGICert c = new LGICert(ca.getPublic(), me.getPublic(), "member", ca.getPrivate());
        Message m = msg(3, 1);
        m.cert = c;
        m.write(out);
        // The same object is written again with type 4 and a signature; the first copy on the
        // stream keeps type 3.
        m.type = 4;
        m.sign = Secu.signCertificate(c, me.getPrivate());
        m.write(out);
        assertTrue(Secu.verifyCertificate(next().cert));
        assertEquals(3, r.type);
        // The second read carries the holder's signature over the certificate, which
        // verifySelfCertificate checks against the certified key.
        assertTrue(Secu.verifySelfCertificate(next().cert, r.sign));
        assertEquals("member", r.cert.getAttributes());
    }
}
