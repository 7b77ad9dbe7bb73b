// Stands in for the SMTP server the program mails through (LocalMailSender): a plain SMTP receiver that keeps every message in memory.
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers HELO/EHLO, MAIL, RCPT, DATA, RSET, NOOP and QUIT (no AUTH, no STARTTLS) on 127.0.0.1 at the
 * port given; each message received is kept with its sender, recipients and raw text.
 */
public class SmtpStandIn {

	/** One message as received. */
	public static class Mail {
		public String from;
		public final List<String> to = new ArrayList<>();
		public String data;
	}

	private final ServerSocket socket;
	private final List<Mail> mails = new ArrayList<>();

	public SmtpStandIn(int port) throws Exception {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket client = socket.accept();
					new Thread(() -> serve(client)).start();
				} catch (Exception e) {
					// closed
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** The messages received so far. */
	public synchronized List<Mail> getMails() {
		return new ArrayList<>(mails);
	}

	public void stop() throws Exception {
		socket.close();
	}

	private void serve(Socket client) {
		try (Socket c = client;
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(c.getOutputStream(), true)) {
			reply(out, "220 127.0.0.1 SMTP stand-in");
			Mail mail = new Mail();
			String line;
			while ((line = in.readLine()) != null) {
				String command = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
				if (command.equals("EHLO")) {
					reply(out, "250-127.0.0.1");
					reply(out, "250 8BITMIME");
				} else if (command.equals("HELO") || command.equals("NOOP")) {
					reply(out, "250 OK");
				} else if (command.equals("RSET")) {
					mail = new Mail();
					reply(out, "250 OK");
				} else if (command.equals("MAIL")) {
					mail.from = address(line);
					reply(out, "250 OK");
				} else if (command.equals("RCPT")) {
					mail.to.add(address(line));
					reply(out, "250 OK");
				} else if (command.equals("DATA")) {
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder data = new StringBuilder();
					// DATA is taken even when no MAIL or RCPT came before it, and every address is
					// accepted. A real SMTP server answers 503 when DATA arrives out of sequence.
					while ((line = in.readLine()) != null && !line.equals(".")) {
						data.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
					}
					mail.data = data.toString();
					synchronized (this) {
						mails.add(mail);
					}
					mail = new Mail();
					reply(out, "250 OK");
				} else if (command.equals("QUIT")) {
					reply(out, "221 Bye");
					return;
				} else {
					reply(out, "502 Command not implemented");
				}
			}
		} catch (Exception e) {
			// connection dropped
		}
	}

	private static void reply(PrintWriter out, String text) {
		out.print(text + "\r\n");
		out.flush();
	}

	private static String address(String line) {
		int start = line.indexOf('<');
		int end = line.indexOf('>');
		return start >= 0 && end > start ? line.substring(start + 1, end) : line.substring(line.indexOf(':') + 1).trim();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
		new SmtpStandIn(port);
		System.out.println("SMTP stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
