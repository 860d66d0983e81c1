package moses.member;

import moses.message.Message;

/**
 * A message received from the controller, copied out of the receive buffer that the next read
 * overwrites.
 */
public class Answer {

    public int type;          // message type (0 / 1 data, 9, 10, 20 replies, ...)
    public int p_type;        // payload type: 0 String, 1 byte[], 2 Object
    public String source;
    public String dest;
    public String s_payload;
    public byte[] b_payload;
    public Object o_payload;
    public String lname;      // list name of a type 1 message
    public int status;        // status of a reply

    public Answer(Message m) {
        type = m.type;
        p_type = m.p_type;
        source = m.source;
        dest = m.dest;
        s_payload = m.s_payload;
        b_payload = m.b_payload;
        o_payload = m.o_payload;
        lname = m.s_lname;
        status = m.status;
    }
}
