/*
 * Keeps a two-way mapping between authority names and public-key hashes, so that a key hash found
 * in a certificate can be turned into a local authority name and back. Entries come from authority
 * terms given to the constructor or from the add methods. Each entry either names a hash directly
 * or gives a URL from which a serialized public key is fetched and hashed with Secu. Both
 * hashtables are updated together so that a name maps to one hash and that hash maps back to it.
 * Deleting a name also asks the PortalTable attached by setPortal, if any, to drop that
 * authority's portals.
 */
package moses.controller;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import moses.controlState.Term;
import moses.controlState.UnifyResult;
import moses.security.Secu;

public class AuthorityTable {

    Hashtable name_keyhash;
    Hashtable keyhash_name = new Hashtable();
    /**
     * The Vector constructor leaves 20 on success. Otherwise it stops at the first bad entry with
     * 31, 32, 33 or 34, and earlier entries stay in the table.
     */
    public int status;
    PortalTable portalTable;
    /**
     * atu1 and atu2 match whole authority(...) terms in the constructor, while rtu1 and rtu2 match
     * the bare keyURL(...) or keyHash(...) term given to addAuthority. Only the Vector constructor
     * sets these four.
     */
    Term atu1, atu2, rtu1, rtu2;

    public AuthorityTable() {
        name_keyhash = new Hashtable();
        status = 20;
    }

    public AuthorityTable(Vector s) {
        name_keyhash = new Hashtable();
        status = 20;
        atu1 = Term.getTerm("authority(%Name,keyURL(%Url))");
        atu2 = Term.getTerm("authority(%Name,keyHash(%Hash))");
        rtu1 = Term.getTerm("keyURL(%Url)");
        rtu2 = Term.getTerm("keyHash(%Hash)");

        // Status codes: 31 means an unmatched term, a name already present or any exception; 32
        // means the key could not be loaded; 33 means hashing failed; 34 means the hash is already
        // bound to a name.
        for (int i = 0; i < s.size(); i++) {
            try {
                Term pt = Term.getTerm((String)(s.elementAt(i)));
                UnifyResult ur = pt.unify(atu1);
                if (ur != null) {
                    String name = ur.getSVar("%Name");
                    PublicKey pk = getKeyFromUrl(ur.getSVar("%Url"));
                    if (pk == null) {
                        status = 32;
                        return;
                    }
                    String hash = Secu.getHashOfKey(pk);
                    if (hash == null) {
                        status = 33;
                        return;
                    }
                    // The reverse map is updated first, so an entry whose hash and name both
                    // repeat reports 34 rather than 31.
                    if (keyhash_name.put(hash, name) != null) {
                        status = 34;
                        return;
                    }
                    if (name_keyhash.put(name, hash) != null) {
                        status = 31;
                        return;
                    }
                }
                else {
                ur = pt.unify(atu2);
                if (ur != null) {
                    String name = ur.getSVar("%Name");
                    String hash = ur.getSVar("%Hash");
                    if (keyhash_name.put(hash, name) != null) {
                        status = 34;
                        return;
                    }
                    if (name_keyhash.put(name, hash) != null) {
                        status = 31;
                        return;
                    }
                }
                else {
                    status = 31;
                    return;
                }
                }
            }
            catch(Exception e) {
                status = 31;
                return;
            }
        }
    }

    public synchronized String getNameByKeyHash(String keyhash) {
        return (String) keyhash_name.get(keyhash);
    }

    public synchronized String getKeyHashByName(String name) {
        return (String) name_keyhash.get(name);
    }

    /**
     * The result is all-or-nothing: null input, empty input or any name without a hash yields null
     * rather than a partial set. For example, {a, b} where only a is known returns null.
     */
    public synchronized HashSet getKeyHashSetByNameSet(HashSet names) {
        if (names == null) return null;
        if (names.size() == 0) return null;
        Iterator iten = names.iterator();
        String s;
        HashSet hashes = new HashSet();
        while (iten.hasNext()) {
            s = getKeyHashByName((String)(iten.next()));
            if (s == null) return null;
            else hashes.add(s);
        }
        return hashes;
    }

    /**
     * Rejects a hash already bound to any name, even the same name. Rebinding an existing name
     * removes its old hash from the reverse map: a→h1 followed by addPair(a, h2) leaves a→h2 and
     * h2→a only. The method is not synchronized itself; the add methods call it while holding the
     * table lock.
     */
    public boolean addPair(String name, String hash) {
        if (hash == null) return false;
        if (name == null) return false;
        if (keyhash_name.get(hash) != null) return false;
        String oldhash;
        if ((oldhash = (String) name_keyhash.put(name, hash)) != null) {
            keyhash_name.remove(oldhash);
        }
        if (keyhash_name.put(hash, name) != null) return false;
        return true;
    }

    public synchronized boolean addAuthorityH(String name, String keyHash) {
        return addPair(name, keyHash);
    }

    public synchronized boolean addAuthorityU(String name, String keyURL) {
        PublicKey pk = getKeyFromUrl(keyURL);
        if (pk == null) return false;
        String hash = Secu.getHashOfKey(pk);
        return addPair(name, hash);
    }

    /**
     * auth must be a keyURL(...) or keyHash(...) term; anything else returns false. It is matched
     * against rtu1 and rtu2.
     */
    public synchronized boolean addAuthority(String name, String auth) {
        Term pt = Term.getTerm(auth);
        UnifyResult ur = pt.unify(rtu1);
        if (ur != null) {
            PublicKey pk = getKeyFromUrl(ur.getSVar("%Url"));
            if (pk == null) {
                return false;
            }
            String hash = Secu.getHashOfKey(pk);
            return addPair(name, hash);
        }
        else {
        ur = pt.unify(rtu2);
        if (ur != null) {
            return addPair(name, ur.getSVar("%Hash"));
        }
        return false;
        }
    }

    /**
     * Removes both directions of the binding and then cascades to portalTable. An unknown name
     * returns false and changes nothing.
     */
    public synchronized boolean delAuthority(String name) {
        String keyHash = (String) name_keyhash.remove(name);
        if (keyHash == null) return false;
        keyhash_name.remove(keyHash);
        if (portalTable != null) {
            portalTable.delPortalByAuthority(name);
        }
        return true;
    }

    /**
     * The names appear in Hashtable enumeration order, which is unspecified.
     */
    public synchronized Term getAuthTerm() {
        Term terms = new Term("authorityTable", 4);
        Term term = new Term("", 3);
        String s;
        Enumeration enu = name_keyhash.keys();
        while (enu.hasMoreElements()) {
            s = (String) enu.nextElement();
            term.addSubTerm(new Term(s, 0));
        }
        terms.addSubTerm(term);
        return terms;
    }

    /**
     * Reads one Java-serialized object from the URL and expects a PublicKey. A malformed URL, an
     * I/O error or an object of another type all return null. The finally block closes the stream
     * even when readObject throws.
     */
    public static PublicKey getKeyFromUrl(String keyURL) {
        URL url;
        try {
            url = new URL(keyURL);
            ObjectInputStream in = new ObjectInputStream(url.openStream());
            PublicKey pk;
            try {
                pk = (PublicKey) in.readObject();
            } finally {
                in.close();
            }
            return pk;
        } catch (Exception e) {
            return null;
        }
    }

    public void setPortal(PortalTable pt) {
        portalTable = pt;
    }

    /**
     * Returns the existing name bound to pkh when there is one. Otherwise it keeps drawing random
     * suffixes until prefix+suffix is not a registered name, for example temppk123456. The chosen
     * name is not added to the table.
     */
    public synchronized String getAnyAuthorityName(String pkh, String prefix) {
        if (prefix == null) prefix = "temppk";
        if (pkh != null) {
            String name = getNameByKeyHash(pkh);
            if (name != null) return name;
        }
        while (true) {
            int val = Math.abs((new Random()).nextInt());
            if (getKeyHashByName(prefix + val) == null) {
                return prefix + val;
            }
        }
    }

    /**
     * Prints one (name,hash) line for each entry in name_keyhash.
     */
    public void printAll() {
        System.out.println("AuthorityTable entries:");
        Enumeration enu = name_keyhash.keys();
        while (enu.hasMoreElements()) {
            String name = (String) enu.nextElement();
            String hash = (String) name_keyhash.get(name);
            System.out.println("(" + name + "," + hash + ") ");
        }
    }

    /**
     * Command-line helper that takes one argument: -f followed by a file path, or -u followed by a
     * URL. For example, -fkey.ser reads key.ser. The key is hashed with Secu.getHashOfKey and the
     * hash is printed.
     */
    public static void main(String[] args) {
        PublicKey pk = null;
        String pkName = null;
        int pkmode = -1;
        System.out.println("Computing the hash of a key. Syntax :\n\t> java AuthorityTable -fkeyfile \n\t> java AuthorityTable -ukeyURL");
        if (args.length != 1) {
            System.out.println("Wrong arguments");
            return;
        }
        if (args[0].startsWith("-f")) {
            pkName = args[0].substring(2);
            pkmode = 0;
        }
        if (args[0].startsWith("-u")) {
            pkName = args[0].substring(2);
            pkmode = 1;
        }
        // Any argument not starting with -f or -u leaves pkName null and is rejected here.
        if (pkName == null) {
            System.out.println("Wrong option: must be -f or -u");
            return;
        }
        if (pkmode == 0) {
            try {
                FileInputStream keyfis = new FileInputStream(pkName);
                ObjectInputStream in = new ObjectInputStream(keyfis);
                pk = (PublicKey) in.readObject();
            } catch (Exception e) {
                System.out.println(" Error reading key from the file:\n file unavailabe or content not PublicKey Java object");
                return;
            }
        }
        if (pkmode == 1) {
            pk = getKeyFromUrl(pkName);
            if (pk == null) {
                System.out.println(" Error reading key from the URL:\n file unavailabe or content not PublicKey Java object");
                return;
            }
        }
        String hash = Secu.getHashOfKey(pk);
        if (hash == null) {
            System.out.println(" cannot compute the MD5 hash");
            return;
        }
        System.out.println("Hash of the law is :\n" + hash);
    }
}
