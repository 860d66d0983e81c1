/*
 * Decodes the certificate list carried in a message's sign field and verifies each certificate.
 * Issuer and subject key hashes are resolved to names from the recipient's AuthorityTable. Issuer,
 * subject, subject hash and attributes are collected into parallel lists, then copied into arrays.
 * Issued certificates are checked with Secu.verifyCertificate. Self-signed certificates are
 * checked against their accompanying signature and always take the sender's name as subject.
 * makeEventString and makeContextString render the arrays as bracketed term lists, and
 * writeCertList builds the byte layout that readCertList parses.
 */
package moses.controller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import moses.message.Message;
import moses.security.LGICert;
import moses.security.Secu;
import moses.util.Tools;

public class CertVerifierList {

    /**
     * Set to 20 after a successful parse and left at 20 once the constructor finishes. Set to 6 on
     * a malformed list or on any exception.
     */
    public int status;
    /**
     * certl holds issued certificates. scertl holds self-signed ones, and the signl entry at the
     * same index is each one's signature.
     */
    public Vector certl, scertl, signl;
    public Message m;
    public String sender;
    public Vector subjectl;
    public Vector subhashl;
    public Vector issuerl;
    public Vector attributesl;
    /**
     * Temporary names given within this list to subject hashes the AuthorityTable does not know,
     * so that a repeated subject key gets the same name each time.
     */
    Hashtable keyhash_name;
    /**
     * Index i of all four arrays describes the same accepted certificate, with issued certificates
     * first and self-signed ones after.
     */
    public String[] subjecta;
    public String[] subhasha;
    public String[] issuera;
    public String[] attributesa;
    
    /**
     * Layout: an int count of issued certificates, an int count of self-signed ones, then the
     * issued certificates. Each self-signed certificate follows, with an int signature length and
     * that many bytes.
     */
    public void readCertList(byte[] b) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);
            int nbPKC = dis.readInt();
            int nbPKSC = dis.readInt();
            certl = new Vector();
            scertl = new Vector();
            signl = new Vector();
            for (int i = 0; i < nbPKC; i++) {
                certl.add(Tools.dis2cert(dis));
            }
            for (int i = 0; i < nbPKSC; i++) {
                scertl.add(Tools.dis2cert(dis));
                int sl = dis.readInt();
                // Bounds the signature length by the bytes left, so a corrupt length fails before
                // allocating. A negative length makes the array allocation throw, which also ends
                // in status 6.
                if (sl > bais.available()) throw new IOException("certificate list too short");
                byte[] sigb = new byte[sl];
                dis.readFully(sigb);
                signl.add(sigb);
            }
            status = 20;
        }
        catch (Exception e) {
            status = 6;
        }
    }

    /**
     * static byte[] writeCertList
     * - write a list of certificates into a byte array
     */ 
    public static byte[] writeCertList(Vector cl, Vector scl, Vector sigl) {
	try {
	    int nbPKC = cl.size();
	    int nbPKSC = scl.size();
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
	    DataOutputStream dos = new DataOutputStream(baos);
	    dos.writeInt(nbPKC);
	    dos.writeInt(nbPKSC);
	    for (int i = 0; i < nbPKC; i++) {
		// Certificates are written with no length prefix of their own, unlike the signatures.
		dos.write(Tools.O2b(cl.get(i)));
	    }
	    for (int i = 0; i < nbPKSC; i++) {
		// sigl needs at least scl.size() byte[] entries. Anything shorter, or an element of
		// another type, throws and makes the method return null.
		byte[] sigb = (byte[])sigl.get(i);
		dos.write(Tools.O2b(scl.get(i)));
		dos.writeInt(sigb.length);
		dos.write(sigb);
	    }
	    dos.flush();
	    return baos.toByteArray();
	}
	catch (Exception e) {
	    return null;
	}
    }

    public CertVerifierList(Message mm, MemberRecord recipient) {
        try {
            subjectl = new Vector();
            subhashl = new Vector();
            issuerl = new Vector();
            attributesl = new Vector();
            keyhash_name = new Hashtable();
            m = mm;
            sender = recipient.full_name;
            // On a parse failure the lists are already empty, so both make methods return [].
            readCertList(m.sign);
            if (status != 20) return;
            for (int i = 0; i < certl.size(); i++) {
                LGICert cert = (LGICert)certl.get(i);
                // A failed check stops processing of the remaining issued certificates. Earlier
                // ones stay accepted, and the self-signed certificates are still processed.
                if (!Secu.verifyCertificate(cert)) break;
                // Computing hash of the issuer of the certificate
                String hash = Secu.getHashOfKey(cert.getIssuer());
                // Getting the issuer name
                String issuer = recipient.at.getNameByKeyHash(hash);
                // The issuer must be a known authority; an unknown issuer also stops the loop.
                if (issuer == null) break;
                // Getting the attributes
                String attributes = cert.getAttributes();
                // Computing hash of the authority for the subject in the certificate
                String subhash = Secu.getHashOfKey(cert.getSubject());
                // Getting the authority name, creating a temporary name if necessary
                String subject = recipient.at.getNameByKeyHash(subhash);
                // Lookup order for the subject: the AuthorityTable, then names already assigned in
                // this list, then a fresh random temppk name.
                if (subject == null) {
                    subject = (String)keyhash_name.get(subhash);
                    if (subject == null) {
                        String prefix = "temppk";
                        while (true) {
                            int val = Math.abs((new Random()).nextInt());
                            // Hashtable.contains tests values, that is, temp names already handed
                            // out in this list. The AuthorityTable check keeps the temp name from
                            // colliding with a registered authority. Temp names stay local and are
                            // not added to the AuthorityTable.
                            if ((recipient.at.getKeyHashByName(prefix + val) == null) &&
                                (keyhash_name.contains(prefix + val) == false)) {
                                subject = prefix + val;
                                break;
                            }
                        }
                        keyhash_name.put(subhash, subject);
                    }
                }
                subjectl.add(new String(subject));
                subhashl.add(new String(subhash));
                issuerl.add(new String(issuer));
                attributesl.add(new String(attributes));
            }
            for (int i = 0; i < scertl.size(); i++) {
                LGICert cert = (LGICert)scertl.get(i);
                // signl.get(i) is the signature read immediately after the i-th self-signed
                // certificate.
                if (!Secu.verifySelfCertificate(cert, (byte[])signl.get(i))) break;
                // Computing hash of the issuer of the certificate
                String hash = Secu.getHashOfKey(cert.getIssuer());
                // Getting the issuer name
                String issuer = recipient.at.getNameByKeyHash(hash);
                if (issuer == null) break;
                // Getting the attributes
                String attributes = cert.getAttributes();
                // Computing hash of the authority for the subject in the certificate
                String subhash = Secu.getHashOfKey(cert.getSubject());
                // Getting the authority name
                String subject = (new String(sender));
                subjectl.add(new String(subject));
                subhashl.add(new String(subhash));
                issuerl.add(new String(issuer));
                attributesl.add(new String(attributes));
            }
            
            // All arrays are sized from subjectl, since the four lists grow together.
            subjecta = new String[subjectl.size()];
            subhasha = new String[subjectl.size()];
            issuera = new String[subjectl.size()];
            attributesa = new String[subjectl.size()];
            for (int i = 0; i < subjectl.size(); i++) {
                subjecta[i] = (String)subjectl.get(i);
                subhasha[i] = (String)subhashl.get(i);
                issuera[i] = (String)issuerl.get(i);
                attributesa[i] = (String)attributesl.get(i);
            }
        }
        catch (Exception e) {
            status = 6;
        }
    }


    /*
     * String makeEventString() -
     * create a string for the list of certificates
     *  that will be used in further inference
     */ 
    public String makeEventString() {
        // Example: issuer ca, subject alice equal to the sender and attributes role(x) give
        // [certificate(issuer(ca),subject('alice'),attributes(role(x)))].
        StringBuffer codesb = new StringBuffer("[");
        int i, j = 0;
        try {
	    // This check also covers a failed parse, where the arrays were never built.
	    if (subjectl.size() <= 0) return("[]");
            // First element is written without a leading comma
            codesb.append("certificate(issuer(");
            codesb.append(issuera[j]);
            codesb.append("),");
            codesb.append("subject(");
            // this allows non-atom principal names to be prefixed by quote
	    if (subjecta[j].equals(sender)) {
		codesb.append("'");
		codesb.append(subjecta[j]);
		codesb.append("'");
	    }
	    else {
		codesb.append(subjecta[j]);
	    }
            codesb.append("),attributes(");
            codesb.append(attributesa[j]);
            codesb.append("))");
            for (i=1; i < subjectl.size(); i++) {
                codesb.append(",certificate(issuer(");
                codesb.append(issuera[i]);
                codesb.append("),");
                codesb.append("subject(");
	        if (subjecta[i].equals(sender)) {
	    	    codesb.append("'");
	    	    codesb.append(subjecta[i]);
	    	    codesb.append("'");
	        }
	        else {
	    	    codesb.append(subjecta[i]);
	        }
                codesb.append("),attributes(");
                codesb.append(attributesa[i]);
                codesb.append("))");
            }
            codesb.append("]");
            return (codesb.toString());
        }
        catch (Exception e) {
            return ("[]");
        }
    }

    /*
     * String makeContextString() -
     * create a string for the subjects of the certificates
     *  that will be used in further inference
     */ 
    public String makeContextString() {
        // Example: subject bob with hash h1, not the sender, gives [subject(bob,'h1')].
        StringBuffer codesb = new StringBuffer("[");
        int i, j = 0;
        try {
	    if (subjectl.size() <= 0) return("[]");
            // First element is written without a leading comma
            codesb.append("subject(");
            // this allows non-atom principal names to be prefixed by quote
	    if (subjecta[j].equals(sender)) {
		codesb.append("'");
		codesb.append(subjecta[j]);
		codesb.append("'");
	    }
	    else {
		codesb.append(subjecta[j]);
	    }
            // The hash is always wrapped in single quotes. The subject is quoted only when it
            // equals the sender.
            codesb.append(",'");
            codesb.append(subhasha[j]);
            codesb.append("')");
            for (i=1; i < subjectl.size(); i++) {
                codesb.append(",subject(");
	        if (subjecta[i].equals(sender)) {
	    	    codesb.append("'");
	    	    codesb.append(subjecta[i]);
	    	    codesb.append("'");
	        }
	        else {
	    	    codesb.append(subjecta[i]);
	        }
                codesb.append(",'");
                codesb.append(subhasha[i]);
                codesb.append("')");
            }
            codesb.append("]");
            return (codesb.toString());
        }
        catch (Exception e) {
            return ("[]");
        }
    }

}
