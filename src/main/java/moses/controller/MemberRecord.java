package moses.controller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.LinkedList;

import moses.controlState.Audit;
import moses.controlState.ControlState;

/** All a controller keeps of one member. */
public class MemberRecord {
	public String full_name;
	public String pwd;
	public Controller controller;

	public PreparedLaw pl;
	public Interpretor interpretor;
	public ControlState cs;
	public Audit audit = new Audit();
	public ObligationTable ot = new ObligationTable();
	public AuthorityTable at;
	public PortalTable pt;
	public EventTable et = new EventTable();
	public JSControlState jsControlState = new JSControlState();
	public int fingerPrint;

	/** 0 connected, 2 logged off (or connection lost), 3 quit */
	public int conn_status = 2;
	/** 1 while in test mode */
	public int test_status;

	public Socket s;
	public DataInputStream dis;
	public DataOutputStream dos;

	/** IO: number of the last message sent, and the messages held while logged off */
	int seq_no;
	LinkedList held = new LinkedList();

	/** status 20, or the AuthorityTable's or PortalTable's status when the law's preamble fails */
	public int status = 20;

	public MemberRecord(String full_name, String pwd, PreparedLaw pl, Controller controller) {
		this.full_name = full_name;
		this.pwd = pwd;
		this.pl = pl;
		this.controller = controller;
		cs = new ControlState(pl.initialCS == null ? "[]" : pl.initialCS);
		at = new AuthorityTable(pl.authorities);
		pt = new PortalTable(pl.portals, at);
		at.setPortal(pt);
		if (at.status != 20)
			status = at.status;
		else if (pt.status != 20)
			status = pt.status;
		ot.setHandler(et, this);
	}
}
