package moses.security;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A certificate: the issuer states attributes of the holder of the subject key and signs that
 * statement with its private key. Secu checks the signature.
 */
public class LGICert implements Serializable {

    private static final long serialVersionUID = 1L;

    private PublicKey issuer;
    private PublicKey subject;
    private String attributes;
    private byte[] signature;   // the issuer's signature of getContent()

    /**
     * Makes a certificate signed with issuerKey, the private key of issuer.
     */
    public LGICert(PublicKey issuer, PublicKey subject, String attributes, PrivateKey issuerKey)
        throws GeneralSecurityException {
        this.issuer = issuer;
        this.subject = subject;
        this.attributes = attributes;
        signature = Secu.sign(getContent(), issuerKey);
    }

    public PublicKey getIssuer() {
        return issuer;
    }

    public PublicKey getSubject() {
        return subject;
    }

    public String getAttributes() {
        return attributes;
    }

    byte[] getSignature() {
        return signature;
    }

    /**
     * The signed bytes: the encoded issuer and subject keys, each after its length, then the
     * attributes.
     */
    byte[] getContent() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] ik = issuer.getEncoded(), sk = subject.getEncoded();
            dos.writeInt(ik.length);
            dos.write(ik);
            dos.writeInt(sk.length);
            dos.write(sk);
            dos.writeUTF(attributes);
            dos.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
