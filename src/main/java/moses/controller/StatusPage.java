/*
 * Serves a controller's status over HTTP on port 8500 of its host. start binds the server and
 * routes every path to a handler that holds the controller. /certificate gets the bytes Tools.O2b
 * makes of the first entry in controllerCert_list, or a 404 for an uncertified controller. Any
 * other path gets an HTML table.
 */
package moses.controller;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import moses.util.Tools;

/** The controller's status page: http port 8500 of its address; / the load, /certificate its certificate. */
public class StatusPage implements HttpHandler {
	public static final int PORT = 8500;
	Controller c;

	StatusPage(Controller c) {
		this.c = c;
	}

	static HttpServer start(Controller c) {
		try {
			// Returns null after printing the reason when binding or starting fails, so callers
			// must allow for having no server.
			HttpServer server = HttpServer.create(new InetSocketAddress(c.my_host, PORT), 0);
			server.createContext("/", new StatusPage(c));
			server.start();
			return server;
		} catch (Exception e) {
			System.out.println("No status page on " + c.my_host + ":" + PORT + ": " + e);
			return null;
		}
	}

	public void handle(HttpExchange x) {
		try {
			byte[] body;
			int code = 200;
			if (x.getRequestURI().getPath().equals("/certificate")) {
				if (c.isCertified) {
					body = Tools.O2b(c.controllerCert_list.get(0));
				} else {
					code = 404;
					body = "not a certified controller\n".getBytes();
				}
				x.getResponseHeaders().set("Content-Type", "application/octet-stream");
			} else {
				// The label text "No of Users </TD><TD>" must stay exactly as written:
				// GenericConnection.getLoad finds the user count by searching for it.
				body = ("<HTML><HEAD><TITLE>Controller " + c.my_host + ":" + c.my_port + "</TITLE></HEAD><BODY>\n"
					+ "<TABLE>\n<TR><TD>Controller </TD><TD>" + c.my_host + ":" + c.my_port + "</TD></TR>\n"
					+ "<TR><TD>No of Users </TD><TD>" + c.mtable.size() + "</TD></TR>\n"
					+ "<TR><TD>Certified </TD><TD>" + c.isCertified + "</TD></TR>\n"
					+ "</TABLE>\n</BODY></HTML>\n").getBytes();
				x.getResponseHeaders().set("Content-Type", "text/html");
			}
			x.sendResponseHeaders(code, body.length);
			OutputStream out = x.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			// Any failure while building or sending the reply just closes the exchange, so the
			// client sees no error body.
			x.close();
		}
	}
}
