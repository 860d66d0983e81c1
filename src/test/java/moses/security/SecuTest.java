/*
 * Checks certificates: a CA key pair signs an LGICert that binds the holder's public key to
 * attribute text, and the holder signs that certificate with its own private key. JUnit makes a
 * new instance for each test, so each test gets fresh keys, a fresh certificate and a fresh
 * signature from the constructor.
 */
package moses.security;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import moses.util.Tools;
import org.junit.Test;

public class SecuTest {

    public static KeyPair keys() throws Exception {
        // EC with the provider's default parameters.
        return KeyPairGenerator.getInstance("EC").generateKeyPair();
    }

    KeyPair ca, holder;
    LGICert cert;
    byte[] sign;

    public SecuTest() throws Exception {
        ca = keys();
        holder = keys();
        cert = new LGICert(ca.getPublic(), holder.getPublic(), "role(admin)", ca.getPrivate());
        sign = Secu.signCertificate(cert, holder.getPrivate());
    }

    @Test
    public void validCertificatePasses() throws Exception {
        assertTrue(Secu.verifyCertificate(cert));
        assertTrue(Secu.verifySelfCertificate(cert, sign));
        // verifyControllerCert gives codes, as these tests assert: 0 when all checks pass, 1 for a
        // key that is not the CA's, 2 for an altered certificate, and 3 for a wrong holder
        // signature.
        assertEquals(0, Secu.verifyControllerCert(cert, sign, ca.getPublic()));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(ca.getPublic().getEncoded());
        // The key hash must equal the MD5 of the encoded key as 32 uppercase hex digits, with
        // leading zeros kept.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), Secu.getHashOfKey(ca.getPublic()));
    }

    @Test
    public void tamperedCertificateFails() throws Exception {
        byte[] b = Tools.O2b(cert);
        // ISO-8859-1 maps each byte to one char and back, so only the attribute bytes change; both
        // attribute strings are 11 characters, so the lengths in the serialized stream stay valid.
        String s = new String(b, "ISO-8859-1").replace("role(admin)", "role(owner)");
        LGICert forged = (LGICert) new ObjectInputStream(
            new ByteArrayInputStream(s.getBytes("ISO-8859-1"))).readObject();
        assertEquals("role(owner)", forged.getAttributes());
        assertFalse(Secu.verifyCertificate(forged));
        assertFalse(Secu.verifySelfCertificate(forged, sign));
        assertEquals(2, Secu.verifyControllerCert(forged, sign, ca.getPublic()));
    }

    @Test
    public void wrongSignerFails() throws Exception {
        // Signed with the CA's private key instead of the holder's.
        byte[] bySomeoneElse = Secu.signCertificate(cert, ca.getPrivate());
        assertFalse(Secu.verifySelfCertificate(cert, bySomeoneElse));
        assertEquals(3, Secu.verifyControllerCert(cert, bySomeoneElse, ca.getPublic()));
        assertEquals(1, Secu.verifyControllerCert(cert, sign, holder.getPublic()));
    }
}
