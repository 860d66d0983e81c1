import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class is merely an empty protocol agent to be launched on a remote machine.
 * It awaits messages on the port given as first argument and sends messages typed on the console.
 */
public class ExternalAgent {
	
	/* Message frame:
		< FRAME SIZE (int) >
		17
		0 (int)
		0
		< SENDER (utf string) >
		< RECEIVER (utf string) >
		< PORT (int) >
		< MESSAGE CONTENT (utf string) >
	 */
	
	private static class Message {
		
		public int size, sequenceNumber;
		public String sender, receiverHost;
		public int port;
		public String payload;
		
		public Message(DataInputStream stream) throws IOException {
			// parse from the stream; a frame cut short throws, and is not shown
			size = stream.readInt();
			stream.readByte();
			sequenceNumber = stream.readInt();
			stream.readByte();
			sender = stream.readUTF();
			receiverHost = stream.readUTF();
			port = stream.readInt();
			payload = stream.readUTF();
		}
		
		public static void write(DataOutputStream stream, String sender, String receiverHost, int port, String message) {
			try {
				ByteArrayOutputStream array = new ByteArrayOutputStream();
				DataOutputStream temp = new DataOutputStream(array);
				temp.writeByte(17);
				temp.writeInt(0);
				temp.writeByte(0);
				temp.writeUTF(sender);
				temp.writeUTF(receiverHost);
				temp.writeInt(port);
				temp.writeUTF(message);				
				byte[] bArray = array.toByteArray();
				stream.writeInt(bArray.length);
				stream.write(bArray);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String toString() {
			return "" + sender + " " + payload;
		}
		
	}
	

	private static class ServerThread implements Runnable {

		private int port;

		public ServerThread(int port) {
			this.port = port;
		}

		private class ServerThreadWorker implements Runnable {
			private Socket incomingSocket;

			public ServerThreadWorker(Socket socket) throws IOException {
				this.incomingSocket = socket;
			}

			@Override
			public void run() {
				try {
					
					DataInputStream stream = new DataInputStream(this.incomingSocket.getInputStream());
					Message message = new Message(stream);
					System.out.println(message);
					this.incomingSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			
			ServerSocket serverSocket = null;
			try {
				serverSocket = new ServerSocket(port);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			while (true) {
				Socket incomingSocket = null;
				try {
					incomingSocket = serverSocket.accept();
					new Thread(new ServerThreadWorker(incomingSocket)).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private static class ClientThread implements Runnable {

		@Override
		public void run() {
			
			// one reader for the whole console, so no line it reads ahead is lost
			BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
			while (true) {
				
				try {					
					String userInput = console.readLine();
					
					// the end of the input ends the console part; what is released still prints
					if (userInput == null)
						return;
					if (userInput.equals("exit")) {
						System.out.println("The Agent is shutting down...");
						System.exit(0);
					}

					// input format: receiver@host:port message
					String[] firstPass = userInput.split(" ", 2);
					String[] secondPass = firstPass[0].split("@", 2);
					String receiver = secondPass[0];
					String token = secondPass[1];

					secondPass = token.split(":", 2);
					String receiverHost = secondPass[0];
					int port = Integer.parseInt(secondPass[1]);
					
					String payload = firstPass[1];
					
					System.out.println("sending to "+receiverHost+"at port: "+port+" with the message: "+payload);
					
					Socket socket = new Socket(receiverHost, port);
					DataOutputStream stream = new DataOutputStream(socket.getOutputStream());
					String senderIP = socket.getLocalAddress().getHostAddress();
					int senderPort = socket.getLocalPort();
					
					Message.write(stream, senderIP, receiver + "@" + receiverHost, senderPort, payload);
					socket.close();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
		}
		
	}

	public static void main(String args[]) {

		// a thread to receive messages from peers
		Thread server = new Thread(new ServerThread(Integer.parseInt(args[0])));

		// a thread to transmit messages between two peers
		Thread client = new Thread(new ClientThread());

		server.start();
		client.start();
	}

}
