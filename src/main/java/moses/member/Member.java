package moses.member;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.PublicKey;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import moses.message.Message;
import moses.security.LGICert;
import moses.security.Secu;
import moses.util.Tools;

/**
*  TCP Client interface to the LGI server. This class provides a method
*  of communication to the server. Besides socket maintenance, this class 
*  includes methods to log on and away from a server, to receive and 
*  and send messages to other members.
*/

public class Member implements Runnable { 

  /*=======================================*/
  /*        I N S T A N C E   D A T A      */
  /*=======================================*/

  private Socket mySocket;
  private DataOutputStream out;
  private DataInputStream in;

  public String shortName;                // short pseudo
  public String longName;                 // long pseudo
  public String law;                      // LG belonged to
  public String controllerHost;           // LG Controller hostname
  public String controllerLongName;
  public int controllerPort;              // LG Controller port

  /**
   * Reused buffer for every outgoing message. Each write to out happens while holding its lock, so
   * two senders never interleave bytes on the stream. Fields set by an earlier send stay set until
   * a later send overwrites them.
   */
  private Message ms;                      // send message
  /**
   * Reused buffer for incoming messages. The reader thread holds its lock while blocked in read.
   * adopt and reconnect take mr before ms, and the reader takes ms inside mr through send_ack, so
   * both use the same order.
   */
  private Message mr;                      // member message receiver
  private Message ackm;                    // ack message

  private boolean acked;                   // ack was sent

  /**
   * Counts data messages received since the last ack. last_seq_no is the sequence number the next
   * ack will report.
   */
  private int nack;                        // number of messages to ack
  private int last_seq_no;                 // seq_no of last message received

  /**
   * Other values set here are 3 (unexpected reply), 8 (controller certificate rejected) and
   * statuses reported by the controller. The loops in run, run1 and the receive methods continue
   * only while this is -1.
   */
  int status;                              // -1 = connected, 12 = not connected

  /**
   * Set to false by the first thread that enters run, so the two threads started per connection
   * take different roles.
   */
  protected boolean isReceiver = true;

  protected LinkedList messages;           
  protected LinkedList controlMessages;
  int lawType=0;
  PublicKey controllerAuPk=null;

  private Vector certv;                    // vector of certificates
  private Vector signv;                    // vector of signatures 

  /**
   * With 200, the reader acks after the 200th, 400th, ... data message. The ack thread sends any
   * remainder within MAX_SLEEP (100 s), and close sends any remainder too.
   */
  public static final int MAX_NACK = 200; // ack every MAX_NACK msgs received
  public static final int MAX_SLEEP = 100000;  // wakeup every MAX_SLEEP milliseconds to ack


  /*=======================================*/
  /*            I N I T I A L I Z E        */
  /*=======================================*/

  public Member(String l, int type, String ch, int cp, String sn, PublicKey cpk) {
    law = l;
    lawType = type;
    controllerHost = ch;
    controllerLongName = ch;
    controllerPort = cp;
    shortName = sn;
    controllerAuPk=cpk;
    ms = new Message();
    mr = new Message();
    nack = 0;
    last_seq_no = 0;
    ackm = new Message();
    // Type 2 is the ack. Only seq_no changes after construction.
    ackm.type = 2;
    ackm.seq_no = 0;
    // Stays 12 until generic_connect accepts the controller's answer.
    status = 12;  // currently not connected
    certv = new Vector();
    signv = new Vector();
    messages = new LinkedList();
    controlMessages = new LinkedList();
  }

  public Member(String l, int type, String ch, int cp, String sn) {
    this(l,type,ch,cp,sn,null);
  }

  public Member(String l, String ch, int cp, String sn) {
    this(l,0,ch,cp,sn);
  }


  /*=======================================*/
  /*             P U B L I C               */
  /*=======================================*/

  // ************************************************
  // method:   clearCertificateList
  // function: clears the list of certificates
  // ************************************************
  public void clearCertificateList() {
    // certv and signv are parallel, with signature i belonging to certificate i, so both are
    // always replaced together.
    certv = new Vector();
    signv = new Vector();
  }

  // ************************************************
  // method:   addCertificate
  // function: adds a certificate and the corresponding 
  //           signature to the certificate list to be
  //           presented during logon. Both self-signed
  //           certificates and certificate with a 
  //           valid signature can be added
  // ************************************************
  public void addCertificate(LGICert cert, byte[] sign) {
    // A null signature puts the certificate in the unsigned group when serialized.
    certv.add(cert);
    signv.add(sign);
  }

  // ************************************************
  // method:   serializeCertificates
  // function: transforms certificate vector to
  //           a byte array consisting of objects
  // ************************************************
  private byte[] serializeCertificates() {

    // Layout is: int unsigned count, int signed count, each unsigned certificate as object bytes,
    // then for each signed one its object bytes, an int signature length and the signature.
    // Example: three certificates with one null signature gives header 1, 2.
    try {
      Vector unsignedCerts = new Vector();
      Vector signedCerts = new Vector();
      Vector signatures = new Vector();
      for(int i=0; i<certv.size(); i++)
        if (signv.get(i) == null)
          unsignedCerts.add(certv.get(i));
        else {
          signedCerts.add(certv.get(i));
          signatures.add(signv.get(i));
        }
      int unsignedCount = unsignedCerts.size(), signedCount = signedCerts.size();
      ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(unsignedCount);
      dos.writeInt(signedCount);
      for(int i=0; i<unsignedCount; i++)
        dos.write(Tools.O2b(unsignedCerts.get(i)));
      for(int i=0; i<signedCount; i++) {
        byte[] sign = (byte[]) signatures.get(i);       
        dos.write(Tools.O2b(signedCerts.get(i)));
        dos.writeInt(sign.length);
        dos.write(sign);
      }
      dos.flush();
      return baos.toByteArray();
    }
    catch (Exception e) {
      // Any failure yields null, and that null is what adopt sends in ms.sign.
      return null;
    }
  }

  // **************************************************************
  // method:   generic_connect
  // function: establishes a connection to the LGI server
  //           to log on (adopt/reconnect)
  // ***************************************************************
  private int generic_connect(Message m) {

    // Reset before connecting so the ack count and the status from an earlier session do not carry
    // over.
    nack = 0;
    status = 12;

    try {

      // create connection to the LG Agent controller

      mySocket = new Socket(controllerHost, controllerPort);
      // Turns off Nagle buffering so small messages and acks go out at once.
      mySocket.setTcpNoDelay(true);
      out = new DataOutputStream( mySocket.getOutputStream() );
      in = new DataInputStream( mySocket.getInputStream() );

      // write message

      m.write(out);
      // The first reply is read here, before any reader thread exists for this socket.
      mr.read(in);

      // Check whether we received a status or a controller cert

      if(mr.type != 10 && mr.type != 11) {
        System.out.println("Controller runs amok! Unknown answer.");
        out.close(); in.close(); mySocket.close();
        status = 3;
        return status;
      }

      // A status was received

      if (mr.type == 10) {
        // Should be one of ok or some invalid status.
        status = mr.status;
      }

      // Try to interpret this as a controller certificate

      if( mr.type == 11 ) {
        // Certificate and signature counts must match. The loop stops at the first pair whose
        // check returns 0 and marks the connection accepted.
        if(controllerAuPk!=null) {          
          if(mr.cert_number != mr.sign_number) {
            status = 8;
          } else {
            // Now verify signatures
            for(int i=0; i<mr.cert_number; i++)
              if(Secu.verifyControllerCert(((LGICert)mr.cert_list.get(i)),((byte[]) mr.sign_list.get(i)), controllerAuPk)==0) {
                status = -1;
                break;
              }
          }
          // status was set to 12 at the top, so it becomes 8 unless the loop set -1.
          if(status != -1) {
            status = 8;
          }
        } else {
          // Without a controller public key, a certificate reply is accepted unchecked.
          status = -1;
        }
      }

      // All ok?

      if(status == -1) {
        controllerLongName = Tools.getName(mySocket.getInetAddress());
        longName = Tools.addr(shortName,controllerLongName);
        // Two threads on the same Runnable: run makes the first one the ack thread and the second
        // one the reader (run1).
        isReceiver = true;
        new Thread(this).start();
        new Thread(this).start();
        return status;
      }

      // Rejected: the socket is closed here and no threads are started.
      out.close();
      in.close();
      mySocket.close();
      return status;
    }
    catch (Exception e) {
      // Returns the status reached before the failure, usually 12.
      System.out.println("Error in connect " + status);
      try { mySocket.close(); } catch (Exception ee) {}
      return status;
    }
  }

  // *************************************************************
  // method:   adopt
  // function: sends a Message asking for adoption
  // *************************************************************
  public int adopt(String pwd, String arg1) {

    int status;

    synchronized(mr) {
      synchronized(ms) {

        // Type 5 asks for adoption. The certificate list travels in the sign field.
        ms.type = 5;
        ms.l_type = lawType;
        ms.source = shortName;
        ms.pwd = pwd;
        ms.law = law;
        ms.arg1 = arg1;
        ms.arg2 = "";
        ms.sign = serializeCertificates();

        status = generic_connect(ms);
      }
    }

    return status;
  }

  // *************************************************************
  // method:   reconnect
  // function: sends a Message asking for connect 
  // *************************************************************
  public int reconnect(String pwd) {

    int status;

    synchronized(mr) {
      synchronized(ms) {

        // Type 6 asks to reconnect an existing member.
        ms.type = 6;
        // longName is known only after a successful connect. Otherwise the name is built from the
        // configured controller host.
        if(longName!=null)
          ms.source = longName;
        else
          ms.source = Tools.addr(shortName,controllerHost);
        ms.pwd = pwd;

        status = generic_connect(ms);
      }
    }

    return status;
  }

  // *********************************************************************
  // method:   send_lg
  // function: sends a String message. the String is wrapped in a Message
  //           together with other information like the sender and
  //           recipient s name to form a grammatically correct prolog
  //           literal.
  // *********************************************************************
  public boolean send_lg(String payload, String dest) {

    synchronized(ms) {

      // Type 0 is a single recipient. p_type 0 is a String payload, 1 a byte[] and 2 an Object.
      ms.type = 0;
      ms.p_type = 0;
      ms.source = longName;
      ms.dest = dest;
      ms.s_payload = payload;

      try {
        ms.write(out);
      } 
      catch (Exception e) {
        // Marks the member disconnected. A receiver waiting on an empty queue returns null once it
        // is woken.
        status = 12;
        return false;
      }
    }

    return true;
  }

  // **********************************************************************
  // method:   send_lg
  // function: sends a byte message. the byte[] is wrapped in a Message
  //           together with other information like the sender and
  //           recipient s name to form a grammatically correct prolog
  //           literal.
  // **********************************************************************
  public boolean send_lg(byte[] payload, String dest) {

    synchronized(ms) {

      ms.type = 0;
      ms.p_type = 1;
      ms.source = longName;
      ms.dest = dest;
      ms.b_payload = payload;

      try {
        ms.write(out);
      } 
      catch (Exception e) {
        status = 12;
        return false;
      }

    }

    return true;
  }

  // **********************************************************************
  // method:   send_lg
  // function: sends a object message. the Object is wrapped in a Message,
  //           together with other information like the sender and
  //           recipient s name to form a grammatically correct prolog
  //           literal.
  // **********************************************************************
  public boolean send_lg(Object payload, String dest) {

    synchronized(ms) {

      ms.type = 0;
      ms.p_type = 2;
      ms.source = longName;
      ms.dest = dest;
      ms.o_payload = payload;

      try {
        ms.write(out);
      } 
      catch (Exception e) {
        status = 12;
        return false;
      }

    }

    return true;
  }

  // **********************************************************************
  // method:   sendXML_lg
  // function: sends a String message to be interpreted as xml. 
  //           the String is wrapped in a Message together with other 
  //           information like the sender and
  //           recipient s name to form a grammatically correct prolog
  //           literal.
  // **********************************************************************

  public boolean sendXML_lg(String msg, String dest) {
    synchronized(ms) {

      ms.type = 0;
      ms.p_type = 0;
      ms.source = longName;
      ms.dest = dest;
      // The XML is converted to the Prolog form before sending. If parsing fails, only what was
      // built before the failure is sent.
      ms.s_payload = Prolog2Xml.XML2Prolog(msg);

      try {
        ms.write(out);
      } 
      catch (Exception e) {
        status = 12;
        return false;
      }

    }

    return true;
  }


  // *********************************************************************
  // method:   sendCertificate
  // function: sends a certificate to the LG controller
  // *********************************************************************
  public synchronized int sendCertificate(LGICert cert) {

    // The controller's reply is awaited after ms is released, so the reader can ack the messages
    // that arrive before it.
    synchronized(ms) {

      ms.type = 3;
      ms.source = longName;
      ms.cert = cert;

      try {
        ms.write(out);
      } catch (Exception e) {
        status = 12;
        // 6 means the certificate could not be sent or no reply came.
        return 6;
      }
    }

    Answer a = control_receive_lg();
    if (a==null)
      return 6;
    else
      return a.status;
  }

  // ********************************************************************
  // method:   sendSelfCertificate
  // function: sends a self-signed certificate and its signature
  //           to the LG controller
  // ********************************************************************
  public synchronized int sendSelfCertificate(LGICert cert, byte[] sign) {

    synchronized(ms) {

      // Type 4 sends a self-signed certificate together with its signature.
      ms.type = 4;
      ms.source = longName;
      ms.cert = cert;
      ms.sign = sign;

      try {
        ms.write(out);
      } catch (Exception e) {
        status = 12;
        return 6;
      }
    }

    Answer a = control_receive_lg();
    if (a==null) 
      return 6;
    else
      return a.status;
  }


  // **************************************************************
  // method:   send_lg
  // function: sends a String message to a mailing list. the String 
  //           is wrapped in a Message together with other 
  //           information like the sender and
  //           recipient s name to form a grammatically correct prolog
  //           literal.
  // ***************************************************************
  public boolean send_lg(String payload, String dest, String lname) {

    synchronized(ms) {

      // Type 1 sends to a mailing list named by s_lname.
      ms.type = 1;
      ms.p_type = 0;
      ms.source = longName;
      ms.dest = dest;
      ms.s_payload = payload;
      ms.s_lname = lname;

      try {
        ms.write(out);
      } 
      catch (Exception e) {
        status = 12;
        return false;
      }

    }

    return true;
  }

  // ************************************************************
  // method:   send_lg
  // function: sends a byte[] message to a mailing list. byte[] 
  //           is wrapped in a Message together with other 
  //           information like the sender and
  //           recipient s name to form a grammatically correct prolog
  //           literal.
  // ************************************************************
  public boolean send_lg(byte[] payload, String dest, String lname) {

    synchronized(ms) {

      ms.type = 1;
      ms.p_type = 1;
      ms.source = longName;
      ms.dest = dest;
      ms.b_payload = payload;
      ms.s_lname = lname;

      try {
        ms.write(out);
      } 
      catch (Exception e) {
        status = 12;
        return false;
      }

    }
    return true;
  }

  // ************************************************************
  // method:   send_lg
  // function: sends an Object message to a mailing list. the Object 
  //           is wrapped in a Message together with other 
  //           information like the sender and
  //           recipient s name to form a grammatically correct prolog
  //           literal.
  // ************************************************************
  public boolean send_lg(Object payload, String dest, String lname) {

    synchronized(ms) {

      ms.type = 1;
      ms.p_type = 2;
      ms.source = longName;
      ms.dest = dest;
      ms.o_payload = payload;
      ms.s_lname = lname;

      try {
        ms.write(out);
      } 
      catch (Exception e) {
        status = 12;
        return false;
      }

    }
    return true;
  }

  public boolean sendXML_lg(String msg, String dest, String lname) {
    synchronized(ms) {

      ms.type = 1;
      ms.p_type = 0;
      ms.source = longName;
      ms.dest = dest;
      ms.s_payload = Prolog2Xml.XML2Prolog(msg);
      ms.s_lname = lname;
      
      try {
        ms.write(out);
      } 
      catch (Exception e) {
        status = 12;
        return false;
      }

    }
    return true;
  }


  // ****************************************************************
  // method:   generic_receive_lg
  // function: returns raw answer received from server. Not to be
  //           used for applications (only for the receiver
  // ****************************************************************
  public Answer generic_receive_lg() {

    // Blocks only while connected. When disconnected, it returns null once the queue is empty.
    synchronized(messages) {
      
      while (messages.size()==0) {
        if (status==-1)
          try { messages.wait(); } catch (Exception e) { return null; }
        else
          return null;
      }

      // Messages queued before a disconnect are still handed out.
      return (Answer) messages.removeFirst();
    }
  }

  // *************************************************************
  // method:   receive_lg
  // function: returns answer received from server, converted
  //           to intermediate format to understand on the 
  //           prolog side
  // *************************************************************
  public String receive_lg() {

    Answer a;
 
    a = generic_receive_lg();

    // Returns the text "null" when nothing arrived, and a Java null for an unknown message type.
    if(a==null)
      return "null";
    else if(a.type==0) {
      if (a.p_type == 0)
        return "arrived("+a.source+","+a.s_payload+","+a.dest+")";
      else
        return "arrived("+a.source+",Payload not a String,"+a.dest+")";
    } else if(a.type==1) {
      if (a.p_type == 0)
        return "arrived([" + a.source+","+a.lname+"]," + a.s_payload + "," + a.dest + ")";
      else
        return "arrived([" + a.source + "," + a.lname + "],Payload not a String," + a.dest + ")";
    } else
      return null;   
  }

  // **************************************************************
  // method:   receiveXML_lg
  // function: returns answer received from server, and translates payload
  //           to XML format
  // **************************************************************
  public Answer receiveXML_lg() {

    Answer a;

    a = generic_receive_lg();
    if(a==null) return null;
    // Only String payloads are converted. Byte and Object payloads are returned unchanged.
    if(a.p_type==0)
      a.s_payload = Prolog2Xml.Prolog2XML(a.s_payload);
    return a;
  } 



  private Answer control_receive_lg() {

    // Holds replies of types 10, 9 and 20, which run1 routes here instead of to messages.
    synchronized(controlMessages) {
      while (controlMessages.size()==0) {
        if (status==12)
          return null;
        else 
          try { controlMessages.wait(); } catch (Exception e) { return null; }
      }
      return (Answer) controlMessages.removeFirst();
    }
   
  }

  // *************************************************************
  // method:   changePassword
  // function: sends a Message asking for password change 
  // *************************************************************
  public synchronized int changePassword(String pwd, String opwd) {

    synchronized(ms) {

      ms.type = 8;
      ms.pwd = pwd;
      ms.opwd = opwd;

      try {
        ms.write(out);
      } catch (Exception e) {
        status = 12;
        // 3 means the request could not be sent or no reply came.
        return 3;
      }
    }

    Answer a = control_receive_lg();
    if (a==null)
      return 3;
    else
      return a.status;
  }

  // *************************************************************
  // method:   test
  // function: sends a Message asking for echo reply
  // *************************************************************
  public boolean test(String arg1, String arg2) {

    synchronized(ms) {

      ms.type = 7;
      ms.source = longName;
      ms.arg1 = arg1;
      ms.arg2 = arg2;

      try {
        ms.write(out);
      } 
      catch (Exception e) {
        status = 12;
        return false;
      }
    }

    return true;
  }

  // *************************************************************
  // method:   send_ack
  // function: acknowledge the last message that was received;
  // *************************************************************
  private void send_ack(int seq_no, DataOutputStream out) {

    synchronized(ms) {
      
      // Called on the reader thread for each data message.
      last_seq_no = seq_no;
      nack++;
      if(nack >= MAX_NACK) {        
        nack = 0;
        ackm.seq_no = last_seq_no;
        // Tells the ack thread that an ack already went out during its current cycle.
        acked = true;
        try {
          ackm.write(out);
        } 
        catch (Exception e) {
          status = 12;
        }
      }
    }
  }


  // *************************************************************
  // method:   close
  // function: closes the socket connection
  // *************************************************************
  public synchronized void close() {

    synchronized(ms) {

      // Set first so the ack thread, once woken below, sees the member closed and exits.
      status = 12;
 
      try {
        // Sends the ack for any messages not yet acknowledged before the socket closes.
        if(nack > 0) {
          nack = 0;
          ackm.seq_no = last_seq_no;
          ackm.write(out);
        }
      } catch (Exception e) {}
      try {
        out.close();
        in.close();
        mySocket.close();
      } catch (Exception e) {}
      try {
        // Wakes the ack thread from its timed wait.
        ms.notifyAll();
      } catch (Exception e) {}
    }  
  }


  // *************************************************************
  // method:   run
  // function: is used to send acks to the server, as only the
  //           receiver thread can send LG_ACK messages; when the
  //           client is in a waiting state and a maximum number of
  //           messages has been received, no additional aknowledgement
  //           is sent to the server; hence if there were sent MAX_NACK
  //           messages but not at least MAX_NACK messages are received 
  //           after the last MAX_NACK-wave, the client is contained 
  //           in a waiting state and the server will never receive the ack. 
  //           the receiver therefore goes to sleep after a predetermined
  //           period of waiting time and wakes up merely for the sake
  //           of sending the acknowledgements.
  // *************************************************************
  public void run() {

    boolean first;

    // the first thread started becomes the ack thread, the second one reads. The choice locks
    // ackm, not this, which sendCertificate, sendSelfCertificate and changePassword hold while
    // they wait for the reply that the reader brings.
    synchronized(ackm) {
      first = isReceiver;
      if(isReceiver)
        isReceiver = false;
    }
    if(!first)
      run1();
    else
      while(true) {
        synchronized(ms) {
          // Cleared at the start of each cycle. send_ack sets it if the reader acks during the
          // wait.
          acked = false;
          try {
            if(status == -1)
              ms.wait(MAX_SLEEP);  // snooze
          } catch (Exception e) {}
          try {
            // Acks a partial batch that the reader would otherwise hold until the 200th message.
            if(nack > 0 && !acked) {
              nack = 0;
              ackm.seq_no = last_seq_no;
              ackm.write(out);
            }
          } 
          catch (Exception e) {}
          try {
            // After close or a failed write, this thread closes the streams and ends.
            if(status != -1) {
              out.close();
              in.close();
              mySocket.close();
              return;
            }
          } catch (Exception e) { return; }
          try {
            ms.notifyAll();
          } catch (Exception e) {}
        }
      }
  }

  protected void run1() {
    while (status==-1) {
      synchronized(mr) {
        // Reset before each read, so a field the next read leaves untouched is empty rather than
        // kept from the previous message.
        mr.type = 0;
        mr.seq_no = 0;
        mr.p_type = 0;
        mr.source = null;
        mr.dest = null;
        mr.s_payload = null;
        mr.o_payload = null;
        mr.b_payload = null;
        mr.s_lname = null;

        Answer a;
        int seq_no;
        try {
          mr.read(in);
          if(mr == null) {
            status = 12;
            return;
          }
          // Built while mr is still locked, since mr is overwritten on the next pass.
          a = new Answer(mr);
          seq_no = mr.seq_no;
        } 
        catch (Exception e) {
          // Wakes waiters on both queues so they see status 12 and return null instead of
          // blocking.
          status = 12;
          try {
            synchronized(controlMessages) {
              controlMessages.notifyAll();
            }
            synchronized(messages) {
              messages.notifyAll();
            }
          } catch (Exception ee) {}
          return;
        }
        // Types 10, 9 and 20 are control replies and are not acked. All other messages count
        // toward the ack batch.
        if(a.type != 10 && 
           a.type != 9 && 
           a.type != 20) {
          send_ack(seq_no, out);
          synchronized(messages) {
            messages.add(a);
            messages.notifyAll();
          }
        } else {
          synchronized(controlMessages) {
            controlMessages.add(a);
            controlMessages.notifyAll();
          }
        }
      }		
    }
  } 


  /*=======================================*/
  /*             MAIN Method for testing   */
  /*=======================================*/

  public static void main (String args[]) throws Exception {

    System.out.println("Member starts");

    // Test client with an empty law name.
    Member m = new Member("", 1, "lgi-host.example", 9000, "Johnny");

    System.out.println(m.adopt("mine", "yours"));

    int MESSAGENUM = 100000;
    long start = 0, stop = 0;
    for(int i=0; i<5; i++) {
      m.send_lg("asdfa","asddf");
      start = (new Date()).getTime();
      for(int j=0; j<MESSAGENUM; j++) {
        Answer a = m.generic_receive_lg();
        m.send_lg(a.s_payload, a.dest);
      }
      // Each round sends one message before the timed loop, so one reply is still outstanding and
      // is drained here.
      m.generic_receive_lg();
      stop = (new Date()).getTime();
      // Prints microseconds per message. Example: 5000 ms for 100000 messages gives 50.
      System.out.println("RTT is " + ((stop-start)*1000)/MESSAGENUM);
    }

    m.close();
  }
}
