package moses.controller;

import moses.message.Message;
import moses.security.Secu;

public class CertVerifier {

    public int status;
    public String subject;
    public String subhash;
    public String issuer;
    public String attributes;
    public String sender;
    public Message m;

    public CertVerifier(Message mm, MemberRecord recipient) {
        try {
            m = mm;
            sender = recipient.full_name;
            switch(m.type) {
                case(3) : {
                    if (!Secu.verifyCertificate(m.cert)) {
                        status = 3;
                        return;
                    }
	            break;
                }
                case(4) :
                case(19) : {
                    if (!Secu.verifySelfCertificate(m.cert,m.sign)) {
                        status = 4;
                        return;
                    }
	            break;
                }
            }
            // Computing hash of the issuer of the certificate
            String hash = Secu.getHashOfKey(m.cert.getIssuer());
            // Getting the issuer name
            issuer = recipient.at.getNameByKeyHash(hash);
            if (issuer == null) {
                // an issuer must be a local authority
                status = 5;
                return;
            }
            // Computing hash of the authority for the subject in the certificate
            subhash = Secu.getHashOfKey(m.cert.getSubject());
            // Getting the authority name, creating a temporary name if necessary
            subject = recipient.at.getAnyAuthorityName(subhash, null);
	    if (m.type == 4) {
		subject = sender;
	    }
            // Getting the attributes
            attributes = m.cert.getAttributes();
            status = 0;
        }
        catch (Exception e) {
            status = 6;
        }
    }
}
