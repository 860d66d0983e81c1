/*
 * Fetches pages from a fixed controller HTTP endpoint: printcert decodes the certificate resource
 * into an LGICert and prints its issuer and attributes, while printLoad, which main runs, scrapes
 * the user count from the main page.
 */
package moses.controllerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.net.URL;

import moses.security.LGICert;
import moses.util.Tools;

public class CertLoader{
    public void printcert() throws Exception{
	URL url=new URL("http://controller-host.example:8500/certificate");
        InputStream in=url.openStream();
        try{
            LGICert ct=Tools.dis2cert(in);
            System.out.println("issuer "+ct.getIssuer()+ " attributes "+ct.getAttributes());
        }finally{
            in.close();
        }
    }

    public void printLoad() throws Exception{
	System.out.println("verify the load");
	URL url=new URL("http://controller-host.example:8500/");
	StringBuffer b=new StringBuffer();
	BufferedReader rd=
	    new BufferedReader(new InputStreamReader(url.openStream()));
	String line="";
	while((line=rd.readLine())!=null){
	    line=line.trim();
	    if(line.length()>0){
		b.append(line);
		b.append("\n");}
	}
	rd.close();
	String load,page=b.toString();
	System.out.println("main controller page "+page);
	// Example: with "No of Users </TD><TD>12</TD>", where2 lands on the <TD> ending the marker,
	// and the text up to the next </TD> gives load 12.
	int where1=page.indexOf("No of Users </TD><TD>");
	if(where1<0)
	    {load="unknown"; return;}
	int where2=page.indexOf("<TD>",where1);
	if(where1<0)
	    {load="unknown"; return;}
	int where3=page.indexOf("</TD>",where2);
	if(where3<0)
	    {load="unknown"; return;}
	load=page.substring(where2+4,where3);
	System.out.println("load is "+load);
    }

    public static void main(String args[]) throws Exception{
	new CertLoader().printLoad();
    }

}
