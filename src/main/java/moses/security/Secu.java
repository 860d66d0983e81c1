package moses.security;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import moses.util.Tools;

/**
 * Key hashes and the checks of certificates. A certificate carries its issuer's signature; a
 * self certificate comes with a second signature, made with the subject's private key over the
 * same content, which shows that the sender holds that key.
 */
public class Secu {

    /**
     * MD5 of the encoded key in hex, or null if it cannot be computed.
     */
    public static String getHashOfKey(PublicKey key) {
        try {
            return Tools.byte2Hex(MessageDigest.getInstance("MD5").digest(key.getEncoded()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The holder's signature for a self certificate: subjectKey is the private key of
     * cert.getSubject().
     */
    public static byte[] signCertificate(LGICert cert, PrivateKey subjectKey)
        throws GeneralSecurityException {
        return sign(cert.getContent(), subjectKey);
    }

    /**
     * True if the certificate is signed by its issuer.
     */
    public static boolean verifyCertificate(LGICert cert) {
        return cert != null && verify(cert.getContent(), cert.getSignature(), cert.getIssuer());
    }

    /**
     * True if the certificate is signed by its issuer and sign is its subject's signature.
     */
    public static boolean verifySelfCertificate(LGICert cert, byte[] sign) {
        return verifyCertificate(cert) && verify(cert.getContent(), sign, cert.getSubject());
    }

    /**
     * Checks a controller's certificate against the controllers' authority key: 0 valid, 1 not
     * issued by that authority, 2 certificate signature invalid, 3 controller signature invalid.
     */
    public static int verifyControllerCert(LGICert cert, byte[] sign, PublicKey authority) {
        if (cert == null || authority == null ||
            !Arrays.equals(cert.getIssuer().getEncoded(), authority.getEncoded()))
            return 1;
        if (!verifyCertificate(cert))
            return 2;
        if (!verify(cert.getContent(), sign, cert.getSubject()))
            return 3;
        return 0;
    }

    static byte[] sign(byte[] data, PrivateKey key) throws GeneralSecurityException {
        Signature s = Signature.getInstance(algorithm(key));
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    static boolean verify(byte[] data, byte[] sign, PublicKey key) {
        try {
            Signature s = Signature.getInstance(algorithm(key));
            s.initVerify(key);
            s.update(data);
            return s.verify(sign);
        } catch (Exception e) {
            return false;
        }
    }

    // SHA-256 with the key's own algorithm (RSA, DSA or EC)
    private static String algorithm(Key key) {
        String a = key.getAlgorithm();
        return "SHA256with" + (a.equals("EC") ? "ECDSA" : a);
    }
}
