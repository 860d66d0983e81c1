/*
 * Encodes and decodes one framed binary message. The write method turns the public fields chosen
 * by type into bytes in a reusable in-memory buffer, puts the body length in front, and sends the
 * frame. The read method takes that length, loads exactly that many bytes, and fills the same
 * fields in the same order. Each layout branch in read mirrors the branch for the same type in
 * write, so a change to one must be made in the other. Frames kept by read can be resent unchanged
 * through write_cached, and forwardMessageToString renders the routing fields as text.
 * Certificates and serialised objects are converted to and from bytes by Tools.
 */
package moses.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import moses.security.LGICert;
import moses.util.Tools;

/**
 * One mutable record for every message kind. Only the fields named by the branch for type are
 * encoded or filled, and the other fields keep whatever they held before.
 */
public class Message implements Cloneable {
    
    /**
     * Output buffer reused by every write call. It starts at DEFAULT_AS bytes and grows as needed,
     * and dos1 wraps it so each field written lands here before the frame is sent.
     */
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(DEFAULT_AS);
    /**
     * Set by read to a view over recv that skips the 4-byte length, so available() counts only the
     * body bytes still unread; readLength depends on this.
     */
    ByteArrayInputStream bytesi;
    DataOutputStream dos1 = new DataOutputStream(bytes);
    /**
     * Reads the body through bytesi; readLength and every read branch take bytes from it in
     * sequence.
     */
    DataInputStream dis1;
    /**
     * The last frame taken by read, with its length prefix, kept so write_cached can resend it
     * without encoding it again.
     */
    byte[] recv;

    /**
     * Selects the layout in both write and read. It is sent as one byte, so values survive the
     * round trip only within -128 to 127, and a type with no branch carries just the header.
     */
    public int type;
    
    public int seq_no; // sequence number of a message
    /**
     * Payload form for the types that carry one: 0 for s_payload as a UTF string, 1 for b_payload
     * with an int length, 2 for o_payload through Tools. Any other value sends and reads no
     * payload.
     */
    public int p_type;
    public String source;
    public String dest;
    public String s_payload;
    public Object o_payload;
    public byte[] b_payload;
    
    public LGICert cert;
    /**
     * Count written ahead of the cert_list entries. Write takes exactly this many items from the
     * list, so the list must hold at least cert_number certificates.
     */
    public int cert_number;
    public Vector cert_list;
    public byte[] sign;
    /**
     * Count written ahead of the sign_list byte arrays, used the same way as cert_number.
     */
    public int sign_number;
    public Vector sign_list;
    
    public int l_type;
    public String pwd;
    public String opwd;
    public String law;
    public String arg1;
    public String arg2;
    
    public int status;
    
    public String s_hash;
    /**
     * Number of strings taken from s_hash_path; d_hash_number plays the same role for d_hash_path.
     */
    public int s_hash_number;
    public Vector s_hash_path;
    public String s_lname;
    public String d_hash;
    public int d_hash_number;
    public Vector d_hash_path;
    
    /**
     * Inner type for type 16, choosing whether the type 15 layout or the reduced type 12 layout
     * comes before fcause.
     */
    public int ex_po;
    /**
     * Trailing string of type 16, sent after whichever inner layout ex_po selects.
     */
    public String fcause;
    /**
     * Int carried by types 17, 18, 19 and 30, and by type 21 where its comment calls it the port.
     */
    public int sport;
    /**
     * Initial capacity of the output buffer. Larger messages make it grow, so this value only
     * affects reallocation.
     */
    public static final int DEFAULT_AS = 64;
    /**
     * Largest body length read accepts, 1048576 bytes (1 MiB); longer frames are refused before
     * any buffer is allocated.
     */
    public static final int DEFAULT_MAXS = 1048576;



    /**
     * Sends one frame: a 4-byte body length, one type byte, the seq_no int, then the fields for
     * type. Every String the chosen branch writes must be non-null, since
     * DataOutputStream.writeUTF rejects null, and each adds 2 length bytes before its modified
     * UTF-8 bytes. For example, type 6 with source "ab" and pwd "x" gives a body of 1+4+4+3 = 12
     * bytes and a 16-byte frame.
     */
    public void write(DataOutputStream out) throws IOException{
        
            // Clears bytes left over from an earlier write so they do not end up in front of this
            // frame.
            bytes.reset();
            // Reserves the length slot so the body can be sized after encoding; the slot is
            // overwritten at the end.
            dos1.writeInt(0); // placeholder for the length
            dos1.writeByte(type);

            dos1.writeInt(seq_no); // for all messages
            // Each case writes its fields in the exact order read expects for that type. Cases 0,
            // 1, 12, 17, 18, 19 and 30 share the same payload block and add their own fields
            // before or after it.
            switch(type){
                case 0:
                    dos1.writeByte(p_type);
                    dos1.writeUTF(source);
                    dos1.writeUTF(dest);
                    switch (p_type){
                        case 0:
                            dos1.writeUTF(s_payload);
                            break;
                        case 1:
                            // The length goes first so read can size b_payload and check it
                            // against the bytes left.
                            dos1.writeInt(b_payload.length);
                            dos1.write(b_payload);
                            break;
                        case 2:
                            // No length is written for an object payload. Every later field is
                            // read correctly only if Tools.dis2o consumes exactly the bytes
                            // Tools.O2b produces here.
                            dos1.write(Tools.O2b(o_payload));
                    }
                    break;
                case 1:
                    dos1.writeByte(p_type);
                    dos1.writeUTF(source);
                    dos1.writeUTF(dest);
                    switch (p_type){
                        case 0:
                            dos1.writeUTF(s_payload);
                            break;
                        case 1:
                            dos1.writeInt(b_payload.length);
                            dos1.write(b_payload);
                            break;
                        case 2:
                            dos1.write(Tools.O2b(o_payload));
                    }
                    // Type 1 is the type 0 layout with s_lname added after the payload.
                    dos1.writeUTF(s_lname);
                    break;
                    
                case 3:
                    dos1.writeUTF(source);
                    // The certificate bytes come from Tools with no length prefix of their own;
                    // read parses them back with Tools.dis2cert.
                    dos1.write(Tools.O2b(cert));
                    break;
                    
                case 4: 
                    dos1.writeUTF(source);
                    dos1.write(Tools.O2b(cert));
                    // The signature length comes before its bytes so read can size the array; sign
                    // must be non-null here.
                    dos1.writeInt(sign.length);
                    dos1.write(sign);
                    break;
                    
                case 5:
                    // l_type is sent as a single byte, so it has the same -128 to 127 range as
                    // type.
                    dos1.writeByte(l_type);
                    dos1.writeUTF(source);
                    dos1.writeUTF(pwd);
                    dos1.writeUTF(law);
                    dos1.writeUTF(arg1);
                    dos1.writeUTF(arg2);
                    dos1.writeInt(sign.length);
                    dos1.write(sign);
                    break;
                    
                case 6:
                    dos1.writeUTF(source);
                    dos1.writeUTF(pwd);
                    break;
                    
                case 7:
                    dos1.writeUTF(source);
                    dos1.writeUTF(arg1);
                    dos1.writeUTF(arg2);
                    break;
                    
                case 8:
                    dos1.writeUTF(pwd);
                    dos1.writeUTF(opwd);
                    break;
                case 9:
                    // Types 9, 10 and 20 each carry only this status byte after the header.
                    dos1.writeByte(status);
                    break;
                case 10:
                    dos1.writeByte(status);
                    break;
                    
                case 11:
                    // The loops run to cert_number and sign_number, not to the list sizes. A list
                    // shorter than its count makes Vector.get throw, and entries past the count
                    // are not sent.
                    dos1.writeInt(cert_number);
                    for(int i=0; i<cert_number; i++){
                        dos1.write(Tools.O2b((LGICert)cert_list.get(i)));
                    }
                    dos1.writeInt(sign_number);
                    for(int i=0; i<sign_number; i++){
                        byte[] b = (byte[])sign_list.get(i);
                        // Each signature gets its own int length so read can split the signatures
                        // apart.
                        dos1.writeInt(b.length);
                        dos1.write(b);
                    }
                    break;
                    
                case 12:
                    dos1.writeByte(p_type);
                    dos1.writeUTF(source);
                    dos1.writeUTF(dest);
                    switch (p_type){
                        case 0:
                            dos1.writeUTF(s_payload);
                            break;
                        case 1:
                            dos1.writeInt(b_payload.length);
                            dos1.write(b_payload);
                            break;
                        case 2:
                            dos1.write(Tools.O2b(o_payload));
                    }
                    // After the payload come the source hash path, s_lname, then the destination
                    // hash path; each path is a count followed by that many UTF strings.
                    dos1.writeUTF(s_hash);
                    dos1.writeInt(s_hash_number);
                    for(int i=0; i<s_hash_number; i++){
                        dos1.writeUTF((String)s_hash_path.get(i));
                    }
                    dos1.writeUTF(s_lname);
                    dos1.writeUTF(d_hash);
                    dos1.writeInt(d_hash_number);
                    for(int i=0; i<d_hash_number; i++){
                        dos1.writeUTF((String)d_hash_path.get(i));
                    }
                    
                    break;
                    
                case 14:
                    // Type 14 is the type 11 certificate and signature lists with source in front.
                    dos1.writeUTF(source);
                    dos1.writeInt(cert_number);
                    for(int i=0; i<cert_number; i++){
                        dos1.write(Tools.O2b((LGICert)cert_list.get(i)));
                    }
                    dos1.writeInt(sign_number);
                    for(int i=0; i<sign_number; i++){
                        byte[] b = (byte[])sign_list.get(i);
                        dos1.writeInt(b.length);
                        dos1.write(b);
                    }
                    break;
                    
                case 15:
                    // Type 15 puts dest before source, unlike the other types; read keeps the same
                    // order.
                    dos1.writeByte(l_type);
                    dos1.writeUTF(dest);
                    dos1.writeUTF(pwd);
                    dos1.writeUTF(law);
                    dos1.writeUTF(arg1);
                    dos1.writeUTF(arg2);
                    
                    dos1.writeUTF(source);
                    dos1.writeUTF(s_lname);
                    dos1.writeUTF(s_hash);
                    dos1.writeInt(s_hash_number);
                    for(int i=0; i<s_hash_number; i++){
                        dos1.writeUTF((String)s_hash_path.get(i));
                    }
                    break;
                    
                case 16:
                    // ex_po selects one of two inner layouts. Any other ex_po value writes no
                    // inner fields, and fcause follows in every case.
                    dos1.writeByte(ex_po);
                    switch (ex_po){
                        case 15:
                            dos1.writeByte(l_type);
                            dos1.writeUTF(dest);
                            dos1.writeUTF(pwd);
                            dos1.writeUTF(law);
                            dos1.writeUTF(arg1);
                            dos1.writeUTF(arg2);

                            dos1.writeUTF(source);
                            dos1.writeUTF(s_lname);
                            dos1.writeUTF(s_hash);
                            dos1.writeInt(s_hash_number);
                            for(int i=0; i<s_hash_number; i++){
                                dos1.writeUTF((String)s_hash_path.get(i));
                            }
                            break;
                        case 12:
                            // The same as the type 12 body, but without s_hash, s_hash_path and
                            // s_lname.
                            dos1.writeByte(p_type);
                            dos1.writeUTF(source);
                            dos1.writeUTF(dest);
                            switch (p_type){
                                case 0:
                                    dos1.writeUTF(s_payload);
                                    break;
                                case 1:
                                    dos1.writeInt(b_payload.length);
                                    dos1.write(b_payload);
                                    break;
                                case 2:
                                    dos1.write(Tools.O2b(o_payload));
                            }

                            dos1.writeUTF(d_hash);
                            dos1.writeInt(d_hash_number);
                            for(int i=0; i<d_hash_number; i++){
                                dos1.writeUTF((String)d_hash_path.get(i));
                            }
                            break;
                    }
                    dos1.writeUTF(fcause);
                    break;
                case 17:
                    dos1.writeByte(p_type);
                    dos1.writeUTF(source);
                    dos1.writeUTF(dest);
                    // Types 17, 18, 19 and 30 put sport between dest and the payload. After the
                    // payload they add pwd (18), cert and sign (19), or the certificate and
                    // signature lists (30).
                    dos1.writeInt(sport);
                    switch (p_type){
                        case 0:
                            dos1.writeUTF(s_payload);
                            break;
                        case 1:
                            dos1.writeInt(b_payload.length);
                            dos1.write(b_payload);
                            break;
                        case 2:
                            dos1.write(Tools.O2b(o_payload));
                    }
                    break;
                case 18:
                    dos1.writeByte(p_type);
                    dos1.writeUTF(source);
                    dos1.writeUTF(dest);
                    dos1.writeInt(sport);
                    switch (p_type){
                        case 0:
                            dos1.writeUTF(s_payload);
                            break;
                        case 1:
                            dos1.writeInt(b_payload.length);
                            dos1.write(b_payload);
                            break;
                        case 2:
                            dos1.write(Tools.O2b(o_payload));
                    }
                    dos1.writeUTF(pwd);
                    break;
                case 19:
                    dos1.writeByte(p_type);
                    dos1.writeUTF(source);
                    dos1.writeUTF(dest);
                    dos1.writeInt(sport);
                    switch (p_type){
                        case 0:
                            dos1.writeUTF(s_payload);
                            break;
                        case 1:
                            dos1.writeInt(b_payload.length);
                            dos1.write(b_payload);
                            break;
                        case 2:
                            dos1.write(Tools.O2b(o_payload));
                    }
                    dos1.write(Tools.O2b(cert));
                    dos1.writeInt(sign.length);
                    dos1.write(sign);
                    break;

                case 20:
                    dos1.writeByte(status);
                    break;
                   
                case 21:
                    dos1.writeUTF(dest); // host
                    dos1.writeInt(sport); // port
                    break;

                case 30:
                    dos1.writeByte(p_type);
                    dos1.writeUTF(source);
                    dos1.writeUTF(dest);
                    dos1.writeInt(sport);
                    switch (p_type){
                        case 0:
                            dos1.writeUTF(s_payload);
                            break;
                        case 1:
                            dos1.writeInt(b_payload.length);
                            dos1.write(b_payload);
                            break;
                        case 2:
                            dos1.write(Tools.O2b(o_payload));
                    }
                    dos1.writeInt(cert_number);
                    for(int i=0; i<cert_number; i++){
                        dos1.write(Tools.O2b((LGICert)cert_list.get(i)));
                    }
                    dos1.writeInt(sign_number);
                    for(int i=0; i<sign_number; i++){
                        byte[] b = (byte[])sign_list.get(i);
                        dos1.writeInt(b.length);
                        dos1.write(b);
                    }
                    break;
                    
            }

            
            // Pushes everything written through dos1 into bytes before the array is copied.
            dos1.flush();
            byte[] t = bytes.toByteArray();
            // The prefix does not count itself, so a 16-byte frame stores 12.
            Tools.i2b(t.length - 4, t, 0); // fill in the length of that message
            // The whole frame goes out in one write, then out is flushed so the frame is not held
            // in a buffer.
            out.write(t);
            out.flush();
    }

    // the length of an array read next: never more than the bytes left in this message
    private int readLength() throws IOException {
        int n = dis1.readInt();
        // Example: with 10 body bytes left, a length of 20 is refused here instead of allocating
        // an array that readFully could never fill.
        if (n > bytesi.available()) {
            throw new IOException("Message too short: ignore.");
        }
        return n;
    }

    /**
     * Reads one frame from in and fills the fields for its type, in the order write put them. For
     * a type with no branch, only type and seq_no change. The body is loaded into recv before
     * parsing, so parsing never waits on in and cannot go past the frame. A readInt or readUTF
     * that runs off the end of the body throws EOFException.
     */
    public void read(DataInput in)  throws Exception{
        
            int i = in.readInt();
            // Rejects an oversized body before anything is allocated: a length of 2000000 is
            // refused, while 1048576 is accepted.
            if(i > DEFAULT_MAXS) {
                throw new NullPointerException("Message too large: ignore.");
            }
            // Four extra bytes hold the length again, so recv is a complete frame, length first,
            // that write_cached can resend.
            recv = new byte[i + 4];
            Tools.i2b(i, recv, 0);
            
            in.readFully(recv, 4, i); 
            // The view starts after the prefix, so dis1 sees only the body and bytesi.available()
            // counts what remains of it.
            bytesi = new ByteArrayInputStream(recv, 4, i);
            dis1 = new DataInputStream(bytesi);
            
            // readByte sign-extends, so a type byte above 127 reads as negative and matches no
            // case.
            type = dis1.readByte(); // type of message
            seq_no = dis1.readInt(); // sequence number of message
            
            switch(type){
                case 0:
                    p_type = dis1.readByte();
                    source = dis1.readUTF();
                    dest = dis1.readUTF();
                    switch (p_type){
                        case 0:
                            s_payload = dis1.readUTF();
                            break;
                        case 1:
                            // readLength checks the count against the remaining body before the
                            // array is made.
                            b_payload = new byte[readLength()];
                            dis1.readFully(b_payload);
                            break;
                        case 2:
                            // The object is read straight from dis1, which is left wherever
                            // Tools.dis2o stops.
                            o_payload = Tools.dis2o(dis1);
                    }
                    break;
                case 1:
                    p_type = dis1.readByte();
                    source = dis1.readUTF();
                    dest = dis1.readUTF();
                    switch (p_type){
                        case 0:
                            s_payload = dis1.readUTF();
                            break;
                        case 1:
                            b_payload = new byte[readLength()];
                            dis1.readFully(b_payload);
                            break;
                        case 2:
                            o_payload = Tools.dis2o(dis1);
                    }
                    // s_lname follows the payload, as in write.
                    s_lname = dis1.readUTF();
                    break;
                    
                case 3:
                    source = dis1.readUTF();
                    cert = Tools.dis2cert(dis1);
                    break;
                    
                case 4: 
                    source = dis1.readUTF();
                    cert = Tools.dis2cert(dis1);
                    // The signature length is checked against the remaining body before the array
                    // is allocated.
                    sign = new byte[readLength()];
                    dis1.readFully(sign);
                    break;
                    
                case 5:   
                    l_type = dis1.readByte();
                    source = dis1.readUTF();
                    pwd = dis1.readUTF();
                    law = dis1.readUTF();
                    arg1 = dis1.readUTF();
                    arg2 = dis1.readUTF();
                    sign = new byte[readLength()];
                    dis1.readFully(sign);
                    break;
                    
                case 6:
                    source = dis1.readUTF();
                    pwd = dis1.readUTF();
                    break;
                    
                case 7:
                    source = dis1.readUTF();
                    arg1 = dis1.readUTF();
                    arg2 = dis1.readUTF();
                    break;
                    
                case 8:
                    pwd = dis1.readUTF();
                    opwd = dis1.readUTF();
                    break;
                    
                case 9:
                    status = dis1.readByte();
                    break;
                case 10:
                    status = dis1.readByte();
                    break;
                    
                case 11:
                    // New Vectors replace any earlier lists, so entries from a previous read are
                    // not kept. The list ends with exactly cert_number certificates unless parsing
                    // throws.
                    cert_number = dis1.readInt();
                    cert_list = new Vector();
                    for(int j=0; j<cert_number; j++){
                        cert_list.add(Tools.dis2cert(dis1));
                    }
                    sign_number = dis1.readInt();
                    sign_list = new Vector();
                    for(int j=0; j<sign_number; j++){
                        // Each signature length is checked separately against what is left of the
                        // body.
                        byte[] b = new byte[readLength()];
                        dis1.readFully(b);
                        sign_list.add(b);
                    }
                    break;
                    
                case 12:
                    p_type = dis1.readByte();
                    source = dis1.readUTF();
                    dest = dis1.readUTF();
                    switch (p_type){
                        case 0:
                            s_payload = dis1.readUTF();
                            break;
                        case 1:
                            b_payload = new byte[readLength()];
                            dis1.readFully(b_payload);
                            break;
                        case 2:
                            o_payload = Tools.dis2o(dis1);
                    }
                    // The hash paths are read in write's order: s_hash, its count and strings,
                    // s_lname, then d_hash with its count and strings.
                    s_hash = dis1.readUTF();
                    s_hash_number = dis1.readInt();
                    s_hash_path = new Vector();
                    for(int j=0; j<s_hash_number; j++){
                        s_hash_path.add(dis1.readUTF());
                    }
                    s_lname = dis1.readUTF();
                    d_hash = dis1.readUTF();
                    d_hash_number = dis1.readInt();
                    d_hash_path = new Vector();
                    for(int j=0; j<d_hash_number; j++){
                        d_hash_path.add(dis1.readUTF());
                    }
                    break;
                    
                case 14:
                    source = dis1.readUTF();
                    cert_number = dis1.readInt();
                    cert_list = new Vector();
                    for(int j=0; j<cert_number; j++){
                        cert_list.add(Tools.dis2cert(dis1));
                    }
                    sign_number = dis1.readInt();
                    sign_list = new Vector();
                    for(int j=0; j<sign_number; j++){
                        byte[] b = new byte[readLength()];
                        dis1.readFully(b);
                        sign_list.add(b);
                    }
                    break;
                    
                case 15:
                    // dest comes before source here, matching write.
                    l_type = dis1.readByte();
                    dest = dis1.readUTF();
                    pwd = dis1.readUTF();
                    law = dis1.readUTF();
                    arg1 = dis1.readUTF();
                    arg2 = dis1.readUTF();
                    
                    source = dis1.readUTF();
                    s_lname = dis1.readUTF();
                    s_hash = dis1.readUTF();
                    s_hash_number = dis1.readInt();
                    s_hash_path = new Vector();
                    for(int j=0; j<s_hash_number; j++){
                        s_hash_path.add(dis1.readUTF());
                    }

                    break;
                    
                case 16:
                    // An ex_po other than 15 or 12 reads nothing more before fcause, matching
                    // write.
                    ex_po = dis1.readByte();
                    switch (ex_po){
                        case 15:
                            l_type = dis1.readByte();
                            dest = dis1.readUTF();
                            pwd = dis1.readUTF();
                            law = dis1.readUTF();
                            arg1 = dis1.readUTF();
                            arg2 = dis1.readUTF();

                            source = dis1.readUTF();
                            s_lname = dis1.readUTF();
                            s_hash = dis1.readUTF();
                            s_hash_number = dis1.readInt();
                            s_hash_path = new Vector(); 
                            for (int j = 0; j < s_hash_number; j++) {
                                s_hash_path.add(dis1.readUTF());
                            }
                            break;
                        case 12:
                            p_type = dis1.readByte();
                            source = dis1.readUTF();
                            dest = dis1.readUTF();
                            switch (p_type){
                                case 0:
                                    s_payload = dis1.readUTF();
                                    break;
                                case 1:
                                    b_payload = new byte[readLength()];
                                    dis1.readFully(b_payload);
                                    break;
                                case 2:
                                    o_payload = Tools.dis2o(dis1);
                            }

                            // The inner type 12 body has no s_hash, s_hash_path or s_lname, so
                            // d_hash follows the payload directly.
                            d_hash = dis1.readUTF();
                            d_hash_number = dis1.readInt();
                            d_hash_path = new Vector();
                            for(int j=0; j<d_hash_number; j++){
                                d_hash_path.add(dis1.readUTF());
                            }
                            break;
                    }                   
                    fcause = dis1.readUTF();
                    break;
                case 17:
                    p_type = dis1.readByte();
                    source = dis1.readUTF();
                    dest = dis1.readUTF();
                    // sport sits between dest and the payload for types 17, 18, 19 and 30.
                    sport = dis1.readInt();
                    switch (p_type){
                        case 0:
                            s_payload = dis1.readUTF();
                            break;
                        case 1:
                            b_payload = new byte[readLength()];
                            dis1.readFully(b_payload);
                            break;
                        case 2:
                            o_payload = Tools.dis2o(dis1);
                    }
                    break;
                case 18:
                    p_type = dis1.readByte();
                    source = dis1.readUTF();
                    dest = dis1.readUTF();
                    sport = dis1.readInt();
                    switch (p_type){
                        case 0:
                            s_payload = dis1.readUTF();
                            break;
                        case 1:
                            b_payload = new byte[readLength()];
                            dis1.readFully(b_payload);
                            break;
                        case 2:
                            o_payload = Tools.dis2o(dis1);
                    }
                    // Type 18 ends with pwd after the payload.
                    pwd = dis1.readUTF();
                    break;
                case 19:
                    p_type = dis1.readByte();
                    source = dis1.readUTF();
                    dest = dis1.readUTF();
                    sport = dis1.readInt();
                    switch (p_type){
                        case 0:
                            s_payload = dis1.readUTF();
                            break;
                        case 1:
                            b_payload = new byte[readLength()];
                            dis1.readFully(b_payload);
                            break;
                        case 2:
                            o_payload = Tools.dis2o(dis1);
                    }
                    // Type 19 ends with a certificate and a length-checked signature.
                    cert = Tools.dis2cert(dis1);
                    sign = new byte[readLength()];
                    dis1.readFully(sign);
                    break;

                case 20:
                    status = dis1.readByte();
                    break;
                    
                case 21:
                    dest = dis1.readUTF(); // host
                    sport = dis1.readInt(); // port
                    break;

                case 30:
                    p_type = dis1.readByte();
                    source = dis1.readUTF();
                    dest = dis1.readUTF();
                    sport = dis1.readInt();
                    switch (p_type){
                        case 0:
                            s_payload = dis1.readUTF();
                            break;
                        case 1:
                            b_payload = new byte[readLength()];
                            dis1.readFully(b_payload);
                            break;
                        case 2:
                            o_payload = Tools.dis2o(dis1);
                    }
                    // Type 30 ends with the certificate and signature lists in the same form as
                    // type 11.
                    cert_number = dis1.readInt();
                    cert_list = new Vector();
                    for(int j=0; j<cert_number; j++){
                        cert_list.add(Tools.dis2cert(dis1));
                    }
                    sign_number = dis1.readInt();
                    sign_list = new Vector();
                    for(int j=0; j<sign_number; j++){
                        byte[] b = new byte[readLength()];
                        dis1.readFully(b);
                        sign_list.add(b);
                    }
                    break;

            }
    }
    
    /**
     * Resends recv, the frame last filled by read, including its length prefix, without encoding
     * again, so field changes made since that read are not sent. Locking on out keeps this frame
     * from interleaving with other writers that lock on the same object.
     */
    public void write_cached(DataOutput out) throws IOException{
        synchronized (out) {
            out.write(recv); // directly send the raw information
        }
    }
    
    /**
     * Returns a shallow clone made by Object.clone. The clone shares the buffer, streams, recv,
     * payload arrays and lists with this message, so a later write on either one refills the same
     * bytes buffer.
     */
    public Message copy(){
        try {
            return ((Message) this.clone());

        } catch (Exception ex) {
            // The class implements Cloneable, so clone does not throw CloneNotSupportedException;
            // any exception still yields null.
            return null;
        }
    }
    
    /**
     * Builds multi-line log text from the routing fields of m, as name = value pairs; a null field
     * appears as "null" through string concatenation.
     */
    public static String forwardMessageToString(Message m){
        String a = "sent message: type = " + m.type +
                "\nseq_no = " + m.seq_no +
                "\np_type = " + m.p_type +
                "\nsource = " + m.source +
                "\ndest = " + m.dest +
                "\ns_payload = " + m.s_payload +
                "\ns_hash = " + m.s_hash +
                "\ns_lname = " + m.s_lname +
                "\nd_hash = " + m.d_hash +
                "\ns_hash_number = " + m.s_hash_number +
                "\ns_hash_path = ";
        // The loops run to the stored counts, not the list sizes, so each path list must hold at
        // least that many entries. Each entry is followed by ", ", so a path of a and b with count
        // 2 prints "a, b, ".
        for (int j = 0; j < m.s_hash_number; j++)
            a = a + m.s_hash_path.get(j) + ", ";
        a = a +
                "\nd_hash_number = " + m.d_hash_number +
                "\nd_hash_path = ";
        for (int j = 0; j < m.d_hash_number; j++)
            a = a + m.d_hash_path.get(j) + ", ";
        // A blank line ends the entry so consecutive messages stay apart in a log.
        a = a + "\n\n";
        return a;
    }
    
    public static void main(String args[]) throws Exception{
        
    }
    
}
