package moses.member;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.apache.xerces.dom.TextImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Converts between XML and the bracketed Prolog form. <a x="1"><b>hi</b></a> becomes
 * a([attrib(x(1)),b([hi])]). All working state lives in static fields, so calls must not overlap.
 */
public class Prolog2Xml {
    
    protected static String xmlMessage_;
    protected static String prologMessage_;
    protected static DocumentImpl txdoc_;
    protected static int status;
    
    protected final static int NONE = 0;
    protected final static int PAROPEN = 1;
    protected final static int PARCLOSED = 2;
    protected final static int COMMA = 3;  
    protected final static String ATTRIB = "attrib";

    /* ******************************************************************************** 
     * The following method returns the position of the next operator in the string
     * and sets status to its kind. All operators are defined in the final static
     * variables
     * ********************************************************************************/
    protected static int getNextOperator(String intxt)
    {   
        int i;
        // Side effect: status records which operator was found, and stays NONE when -1 is
        // returned. traversePrologMessage switches on it right after the call.
        status = NONE;
        boolean quoted = false; // inside a quoted text, as quoted() writes it
        for(i=0; i < intxt.length(); i++){
            if(intxt.charAt(i) == '\'') quoted = !quoted;
            if(quoted) continue;
            if(intxt.charAt(i) == '('){
                status = PAROPEN;
                return(i);
            }
            if(intxt.charAt(i) == ')'){
                status = PARCLOSED;
                return (i);
            }
            if(intxt.charAt(i) == ','){
                status = COMMA;
                return(i);
            }
            }
        return(-1); 
    }
    
    /**
     * This variant leaves status unchanged. It too passes over quoted text.
     */
    protected static int getNextOperator(String intxt, char goal)
    {   
        int i;
        boolean quoted = false;
        for(i=0; i < intxt.length(); i++) {
            if(intxt.charAt(i) == '\'') quoted = !quoted;
            if(!quoted && intxt.charAt(i) == goal)
                return(i);
        }
        return(-1); 
    }

    /**
     * A text or attribute value that holds a delimiter ( ) , [ ] or a quote is written in quotes,
     * each quote in it doubled, as a Prolog atom; unquoted() reads it back.
     */
    protected static String quoted(String text) {
        if (text.matches("[^(),\\[\\]']*")) return text;
        return "'" + text.replace("'", "''") + "'";
    }

    protected static String unquoted(String text) {
        if (text.length() < 2 || text.charAt(0) != '\'' || text.charAt(text.length() - 1) != '\'') return text;
        return text.substring(1, text.length() - 1).replace("''", "'");
    }
    /* *********************************************************************
     * The nethod below parses a string that has Prolog message format to 
     * an XML message format. This method does not use an XML parser, 
     * instead it uses parsing technique that looks for parentheses. It then
     * splits the elements and create an XML document object tree and 
     * serializes the XML document. 
     ***********************************************************************  */
    
    public static String Prolog2XML(String intxt){
        int i;
        xmlMessage_=new String();
        prologMessage_=new String();
        boolean quoted = false;
        for(i=0;i<intxt.length();i++) {
            char c=intxt.charAt(i);
            if (c=='\'') quoted = !quoted;
            // Brackets outside quotes are dropped, so a([b([hi]),c([x])]) is parsed as a(b(hi),c(x)).
            if (!quoted && (c=='['||c==']')) continue;
            prologMessage_+=intxt.substring(i,i+1);
        }
        txdoc_ = new DocumentImpl();
        // parse the string and create an XML documents tx
        
        if(getNextOperator(prologMessage_)==-1) {
            System.out.println("Nothing to parse");
            xmlMessage_="<"+intxt+"> </"+intxt+">";
            return xmlMessage_;
        }
        prologMessage_ = prologMessage_.trim();
        traversePrologMessage(null);
        
        // serialize the document model to produce the XML
        
        StringWriter writer = new StringWriter();
        try{
            new XMLSerializer(writer, null).serialize(txdoc_);
        }
        catch(IOException e)
        {
            System.err.println(e);
        }
        xmlMessage_ =  writer.toString();
        return xmlMessage_;
    }
    /* **********************************************************************
    *   The method below traverses the Prolog message
     */
    protected static void traversePrologMessage(Element ce)
    {   
        String tmp;
        int i;
        if(prologMessage_== null) return;
        if (ce==null) {
            // On the top call, the text before the first operator names the root element.
            i = getNextOperator(prologMessage_);
            if(i == -1) return;
            tmp = prologMessage_.substring(0, i);

            Element rootElement = txdoc_.createElement(tmp);
            txdoc_.appendChild(rootElement);
            prologMessage_ = prologMessage_.substring(i+1, prologMessage_.length() );            
            traversePrologMessage(rootElement);
        }
        // Each pass consumes one token from prologMessage_. A closing parenthesis ends the current
        // element and returns to the parent.
        while(prologMessage_.length()> 0){
            i = getNextOperator(prologMessage_);
            switch(status){
            case PAROPEN:
                tmp = prologMessage_.substring(0, i);
                // check if this is an attribute 
                if (tmp.compareToIgnoreCase(ATTRIB)==0) {
                    prologMessage_ =  prologMessage_.substring(i+1, prologMessage_.length() );
                    i=getNextOperator(prologMessage_,'(');
                    String attrName=null;
                    String attrValue=null;
                    if (i>=0) {
                        attrName=prologMessage_.substring(0,i);
                        prologMessage_ =  prologMessage_.substring(i+1, prologMessage_.length() );
                        i=getNextOperator(prologMessage_,')');
                        if (i>=0) {
                            attrValue=prologMessage_.substring(0,i);
                            // i+2 skips the two closing parentheses of "7))", leaving the
                            // following comma for the next pass.
                            prologMessage_ =  prologMessage_.substring(i+2, prologMessage_.length() );
                            ce.setAttribute(attrName,unquoted(attrValue));
                        } 
                    }
                } else {
                    Element childElement = txdoc_.createElement(tmp);                          
                    ce.appendChild(childElement);
                    prologMessage_ =  prologMessage_.substring(i+1, prologMessage_.length() );
                    traversePrologMessage(childElement);                    
                }
                break;
            case PARCLOSED:
                tmp = prologMessage_.substring(0, i);
                // Text before a closing parenthesis or comma becomes a text child. Empty text, as
                // between ")," pairs, is skipped.
                if (tmp.length()>0) ce.appendChild(txdoc_.createTextNode(unquoted(tmp)));
                prologMessage_ =  prologMessage_.substring(i+1, prologMessage_.length() );
                return;
            case COMMA:
                tmp= prologMessage_.substring(0, i);
                if (tmp.length()>0) ce.appendChild(txdoc_.createTextNode(unquoted(tmp)));
                prologMessage_ =  prologMessage_.substring(i+1, prologMessage_.length() );
                break;
            // No operator is left, so the remaining text is dropped.
            case NONE:
                return;
            default:
            }
        } //while
    }
    
    
    /* **********************************************************************
     * The method below XML2Prolog parses an XML message and as it parses it converts 
     * it to a Prolog format
     ***********************************************************************/
    public static String XML2Prolog(String intxt){
        xmlMessage_ = intxt;     
        prologMessage_ = new String();   
        StringReader sr = new StringReader(xmlMessage_);
        InputSource isource = new InputSource(sr);
        DOMParser parser = new DOMParser();      
        // The handler records nothing. Parse failure is seen only through the exception.
        parser.setErrorHandler(new Errors());       
        // do not resolve external entities or DTDs
        try {
            // External entities and DTDs are not loaded, so parsing reads only the given string.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (Exception e){
            // feature not supported by this parser version
        }
        try {  
            parser.parse(isource); 
        }
        catch (Exception e){
            // On a parse failure, returns what was built so far, which is nothing.
            return(prologMessage_);
        }
        
        // retrieve the data
                        
        traverseTX( parser.getDocument().getDocumentElement() );
        // Removes the comma that traverseTX appends after the root element.
        trimComma();
        return(prologMessage_);
    }
    /* *************************************************************************** 
        method trimComma - trims the additional comma as this is not accepted by Prolog
     ***************************************************************************** */
    protected static void trimComma() {
        // Assumes a non-empty string. Every call here follows an append.
        if (prologMessage_.charAt(prologMessage_.length() - 1)==',') {
            prologMessage_ = prologMessage_.substring(0, prologMessage_.length() - 1);
        }
    }

    /* ******************************************************************************** 
     * A ErrorHandler class used during the XML parsing      
     * ********************************************************************************** */
    
    protected static class Errors implements ErrorHandler {
        // used for storing the errors
        Hashtable errorNodes = new Hashtable();
        // Warning handler
        
        public void warning(SAXParseException ex) {
            store(ex, "[Warning]"); 
        }
        
        public void error(SAXParseException ex){
            store(ex, "[Error]"); 
        }
        
        public void fatalError(SAXParseException ex) throws SAXException{
            store(ex, "[Fatal Error]"); 
        }
        public Hashtable getErrorNodes() {
            return(errorNodes);
        } 
        public Object getError(Node n) {
            return errorNodes.get(n);
        }
        public void clearErrors() {
            errorNodes.clear();
        }
        
        // method to store information about an error
        
        void store(SAXParseException ex, String errorType){
        //  ignore individual errors
        }        
    }
    /* ************************************************************************************
       method traverseTX
       The method below traverses the XML message. To controll how the output should look
       it is necessary to reconfigure the three modules labeled with comments.
       ************************************************************************************* */
    
    protected static void traverseTX( Node currentNode){
        if(currentNode instanceof ElementImpl) {
            ElementImpl currentElement = (ElementImpl) currentNode;
            // Each element opens as name([ and closes as ]),. Children and attributes go between,
            // separated by commas.
            prologMessage_ += currentNode.getNodeName() + "([";
            
            // Configuration modul 1. Below is ilustrated the handling of attributes
            NamedNodeMap attributes = currentElement.getAttributes();
            if(currentElement != null) {
                for(int i=0; i< attributes.getLength(); i++){
                    Node nde = attributes.item(i);
                    prologMessage_ += ATTRIB + "(";
                    // An attribute x="1" becomes attrib(x(1)),.
                    prologMessage_ += nde.getNodeName() + '(' + quoted(nde.getNodeValue()) + ")),"; 
                }
            }
            if( currentNode.hasChildNodes() ){
                NodeList nl = currentNode.getChildNodes();
                int len = nl.getLength();
                for(int i = 0; i < len; i++) 
                    traverseTX( nl.item(i) );
            }
            // Configuration modul 2. Below is ilustrated the closing of an element
            trimComma();
            prologMessage_  += "]),";
        }
        
        else if(currentNode instanceof TextImpl){
            // type casted to the specific DOM implementation
            TextImpl tx = (TextImpl) currentNode;
            String currentText = currentNode.getNodeValue();
            // Whitespace-only text, such as indentation between elements, adds nothing.
            currentText = currentText.trim();
            // Configuration modul 3.
            if(currentText.length() > 0){
                prologMessage_ += quoted(currentText) + ","; 
            }
        }
   }
    
    public static void main(String[] args){
        Prolog2Xml tx = new Prolog2Xml();
        
        // Round trip: XML to Prolog, back to XML, and again to Prolog, for comparing the outputs.
        String prolog = tx.XML2Prolog(args[0]);
        System.out.println("Prolog Message " + prolog);
        
        String xml = tx.Prolog2XML(prolog);
        System.out.println("XML Message " + xml);
       
        String prolog2=tx.XML2Prolog(xml);
        System.out.println("Prolog Message " + prolog2);
        
    }
}
