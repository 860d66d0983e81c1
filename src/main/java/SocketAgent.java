import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import moses.member.Agent;
import moses.member.Member;
import moses.member.Receiver;

/**
 * This class is a protocol/policy agent that can be interacted with over a (telnet) socket.
 * The interface for the MOSES controller is called Agent.java.
 * 
 * To run multiple ends, start multiple agents on different ports and with different names and args.
 *
 */
public class SocketAgent implements Agent {

	private boolean isConnected = false;
	private Member member;	
	private Receiver receiver;
	private PrintWriter socketWriter;
	
	private static class ServerThread implements Runnable {

		private SocketAgent socketAgent;
		private Socket socket;

		public ServerThread(SocketAgent socketAgent, Socket socket){
			this.socketAgent = socketAgent;
			this.socket = socket;
		}
		
		@Override
		public synchronized void run() {
			
			try {
				BufferedReader input = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
				
				PrintWriter output = new PrintWriter(this.socket.getOutputStream(), true);
				
				// the check and the bind are one step, so two clients cannot both bind
				synchronized (this.socketAgent) {
				if (this.socketAgent.isConnected()){
					System.out.println("Conflict");
					output.println(409);
					output.flush();
					output.close();
					return;
				}
				
				System.out.println("Connected");
				this.socketAgent.bind(output);
				}
				output.println(200);
				output.println(this.socketAgent.getName());
				output.flush();
				
				try {
					String userInput = null;
					while ((userInput = input.readLine()) != null)
						this.socketAgent.send(userInput);
				} catch (Exception e){
					System.out.println("Dropped");
				} finally {
					this.socketAgent.unbind();
					this.socket.close();
					System.out.println("Closed");
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Constructor loads law, adopts agent and makes it start receiving messages.
	 */
	public SocketAgent(String remoteName, int remotePort, String lawPath, String name, String args) throws Exception {

		FileInputStream fstream = new FileInputStream(lawPath);		
		byte[] data = new byte[fstream.available()];
		fstream.read(data);						
		fstream.close();
		String law = new String(data);

		member = new Member(law, 1, remoteName, remotePort, name);						
				
		System.out.println(member.adopt("mypassword", args));
				
		receiver = new Receiver(this, member);		
		receiver.start();
	}
	
	public String getName(){
		return this.member.longName;
	}
	
	public void send(String req){
		try{
			String [] temp = req.split(" ", 2);
			member.send_lg(temp[1], temp[0]);
		} catch (Exception e){
			(this.socketWriter).println(400);
		}
	}
	
	public void bind(PrintWriter socketWriter){
		this.socketWriter = socketWriter;
		this.isConnected = true;
	}
	
	public void unbind(){
		this.socketWriter = null;
		this.isConnected = false;
	}
	
	public boolean isConnected(){
		return this.isConnected;
	}
	
	/**
	 * The callback for sent (own) messages.
	 */
	@Override
	public void processRequest(Member member, String req, String short_receiver)  {
		System.out.println("Sent to " + short_receiver + ": " + req);
	}
	
	/**
	 * The callback for received messages (with primitive type content).
	 */
	@Override
	public void processReply(Member member, String reply) {
		System.out.println("Received: " + reply);
		PrintWriter w = this.socketWriter; // unbind may clear the field meanwhile
		if (w != null) w.println(reply);
	}

	/**
	 * The callback for received messages (with byte[] content).
	 */
	@Override
	public void processReply(Member member, byte[] reply) {
		System.out.println("Received: " + new String(reply));
		PrintWriter w = this.socketWriter; // unbind may clear the field meanwhile
		if (w != null) w.println(new String(reply));
	}
	
	/**
	 * The callback for received messages (with Object content).
	 */
	@Override
	public void processReply(Member member, Object reply) {
		System.out.println("Received: " + reply);
	}

	public static void main(String[] args) throws Exception{

		if (args.length < 6){
			System.out.println("> java SocketAgent port controller_name controller_port law_path agent_name args");
			return;
		}

		SocketAgent socketAgent = new SocketAgent(args[1], Integer.parseInt(args[2]), args[3], args[4], args[5]);

		ServerSocket serverSocket = null;
		
		try {
			serverSocket = new ServerSocket(Integer.parseInt(args[0]));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		while (true) {
			Socket incomingSocket = null;

			try {
				incomingSocket = serverSocket.accept();
				incomingSocket.setSoTimeout(0);
				new Thread (new ServerThread(socketAgent, incomingSocket)).start();
			} catch (IOException e) {
				e.printStackTrace();

			}
		}
	}
}
