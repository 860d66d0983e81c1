package moses.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import moses.security.LGICert;

public class Tools {

  /*
   *  Concatenates local and domain with an "@".
   *  @param local local part of the mail address
   *  @param domain host or domain part of the mail address
   *  @return <em>local</em>"@"<em>domain</em>
   */
   public static String addr (String local, String domain) { 
    return local+"@"+domain; 
  }

  /*
   *  Returns local part of the mail address <em>addr</em>
   */
  public static String getShort (String addr) { 
    int i = addr.indexOf ('@');
    if (i < 0)
      return null;
    return addr.substring (0, i); 
  }

  /*
   *  Returns domain part of the mail address <em>addr</em>
   */
  public static String getCName (String addr) {
    int i = addr.indexOf ('@');
    if (i < 0)
      return null;
    return addr.substring (i+1); 
  }

  /*
   *  Changes the dots in host name to underscores
   */
  public static String host2Addr (String host) { 
    StringTokenizer t=new StringTokenizer (host, ".");
    
    String addr = null;
    if (t.hasMoreTokens())
      addr = t.nextToken();
    while (t.hasMoreTokens())
      addr += "_"+t.nextToken();

    return addr; 
  }
  /*
   *  Changes the underscores in host name to dots
   */
  public static String addr2Host (String host) { 
    StringTokenizer t=new StringTokenizer (host, "_");
    
    String addr = null;
    if (t.hasMoreTokens())
      addr = t.nextToken();
    while (t.hasMoreTokens())
      addr += "."+t.nextToken();

    return addr; 
  }
  
  /*
   * Removes starting quote (') and final quote for an atom
   * Returns a String with the interior of the atom
   */
  public static String atom2addr(String addr) {
    if (addr == null) return "";
    int len = addr.length();
    if (len == 0) return "";
    if (addr.charAt(len-1)=='\'') addr = addr.substring(0,len-1);
    if (addr.length()==0) return "";
    if (addr.charAt(0)=='\'') addr = addr.substring(1);
    return addr;
  }

   public static String byte2Hex (byte[] b) {
    String myStr = "";
    for (int i=0;i<b.length; i++) {
      int bi = b[i]&0xff;
      if (bi<16) myStr += "0";
      myStr += Integer.toString(bi, 16).toUpperCase();
    }
    return myStr;
  }
  
  public static int b2i(byte[] b)
  { 
    return b[0]<<24&0xff000000|b[1]<<16&0x00ff0000|b[2]<<8&0x0000ff00|b[3]&0x000000ff;
  }
  public static byte[] i2b(int i)
  { 
    byte[] b = new byte[4];
    b[0]=(byte)(i>>24);
    b[1]=(byte)(i>>16);
    b[2]=(byte)(i>>8);
    b[3]=(byte)i;
    return b;
  }
  public static int b2i(byte[] b, int idx)
  { 
    return b[idx]<<24&0xff000000|b[idx+1]<<16&0x00ff0000|b[idx+2]<<8&0x0000ff00|b[idx+3]&0x000000ff;
  }
  public static void i2b(int i, byte[] b, int idx)
  { 
    b[idx]=(byte)(i>>24);
    b[idx+1]=(byte)(i>>16);
    b[idx+2]=(byte)(i>>8);
    b[idx+3]=(byte)i;
  }
  public static byte[] copy_bytes (byte[] b, int idx, int len) { 
    int last = idx+len;
    if (b.length<last) last = b.length;
    
    byte[] c = new byte[Math.max(0, last-idx)];
    for (int i=idx, j=0; i<last; i++, j++)
      c[j] = b[i];
    return c;
  }
    
  public static int copy_bytes (byte[] b1, int idx1, byte[] b2, int idx2, int len) { 
    int l = len;
    if ((b1.length-idx1) < l) l = b1.length - idx1;
    if ((b2.length-idx2) < l) l = b2.length - idx2;
    int last = idx1+l;
    
    int i=idx1, j=idx2;
    while (i<last) {
      b2[j]=b1[i];
      i++;
      j++;
    }
    return l;
  }

  public static byte[] O2b (Object o) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
    ObjectOutputStream o_out = new ObjectOutputStream (buffer);
    o_out.writeObject (o);
    o_out.flush();
    return buffer.toByteArray();
  }
    
  public static Object dis2o (DataInputStream dis) throws Exception {
    ObjectInputStream o_in = new ObjectInputStream (dis);
    return  o_in.readObject();
  }

  // the classes that a serialized LGICert is made of (its keys travel as KeyRep)
  static final List CERT_CLASSES = Arrays.asList (new String[] {LGICert.class.getName(),
    "java.security.KeyRep", "java.security.KeyRep$Type", "java.lang.Enum", "[B"});

  /*
   *  Reads a certificate as dis2o does, resolving no class that a certificate is not made of.
   */
  public static LGICert dis2cert (InputStream in) throws Exception {
    ObjectInputStream o_in = new ObjectInputStream (in) {
      protected Class resolveClass (ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!CERT_CLASSES.contains (desc.getName ()))
          throw new InvalidClassException (desc.getName (), "not part of a certificate");
        return super.resolveClass (desc);
      }
    };
    return (LGICert) o_in.readObject();
  }

  public static String getName (InetAddress i_addr) {
    boolean old_system = (Float.parseFloat(System.getProperty("java.version").substring(0, 3)) < new Float(1.4)) ;
    String result;
    if (old_system) { // java < 1.4
      result = i_addr.getHostName();
    } else {
      result = i_addr.getHostAddress();
    }
    return result;
  }

  /*
   * Compares two List of objects (Objects must have a function "equals")
   *
   * @param must_have_elements List that must have all elements of the other
   * @param optional_elements List with optional elements
   *
   * @return true if "must have elements" list has both size equal or greater than optional list
   *              and all elements of the optional list at the same positions
   */
  public static boolean list1ConformsList2(List must_have_elements, List optional_elements){
    if ( must_have_elements == null || optional_elements == null) return false;
    if ((must_have_elements.size() < optional_elements.size()) || (optional_elements.size() < 1)) return false;
    try{
      for (int i = 0; i < optional_elements.size(); i++){
        Object must = must_have_elements.get(i);
        Object opt = optional_elements.get(i);
        if (must != opt && !must.equals(opt)) return false;
      }
      return true;
    }catch(Exception e){
      return false;
    }
  }

  public static Vector arrayToVector(Object[] anArray)
  {
    if (anArray == null) return null;
    Vector result = new Vector(anArray.length);
    for (int i=0;i<anArray.length;i++) result.add(anArray[i]);
    return result;
  }

  public static boolean compareTwoArrays(Object[] array1, Object[] array2)
  {
    if (array1 == null) {
       if (array2 == null)
           return true;
    }
    else {
       if (array2 == null)
           return false;

       if (array1.length != array2.length) return false;

       boolean result = true;
       for (int k = 0;k < array1.length; k++) {
	  if (array1[k] == null) {
	      if (array2[k] != null) result = false;
          }
          else {
	      if (! array1[k].equals(array2[k])){
                 result = false;
                 break; }
          }
       }
       return (result);
    }
    return false;
  }

  public static void main (String [] m) 
  {
  }
}
