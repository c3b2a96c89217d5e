/*
 * Makes the first viewer started by a user own a loopback port, so that later launches forward
 * their URLs to it. connect reads the last used port from a lock file in the user home and tries
 * to bind a Listener there; if the port is taken, it connects a Sender, which must pass a HELO
 * handshake. The port that worked is written back to the file. Each accepted connection gets an
 * Agent thread that parses one Header line and then Request lines, opening each GET URL in a new
 * tab of the active viewer and answering every line with a status-code line.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.Random;
import java.util.StringTokenizer;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

class RequestBroker {
	/**
	 * Sent in HELO; a listener rejects with 505 any peer whose version is greater than this.
	 */
	private static final long CURRENT_VERSION = 1L;
	private static final String PREFIX = "lock.";
	private static final String ENCODING = "SJIS";
	private static final String COMMAND_HELO = "HELO";
	private static final String COMMAND_GET = "GET";
	private static final String COMMAND_QUIT = "QUIT";
	private static final String COMMAND_EXIT = "EXIT";
	private static final String RESPONSE_OK = "200";
	private static final String RESPONSE_BAD_REQUEST = "400";
	private static final String RESPONSE_FORBIDDEN = "403";
	private static final String RESPONSE_BAD_METHOD = "405";
	private static final String RESPONSE_INTERNAL_ERROR = "500";
	private static final String RESPONSE_VERSION = "505";
	
	private ViewerOption option;
	private String userName;
	private Listener listener;
	private Sender sender;
	
	RequestBroker(final ViewerOption option) {
		this.option = option;
		userName = System.getProperty("user.name", "?");
		// The result is ignored: if connect fails, listener and sender both stay null and
		// isServerMode reports true.
		connect();
	}

	private boolean connect() {
		// ${home}/lock.${version}を使用
		String home = option.getUserHome();
		if (!ViewerOption.ensureDirectory(home)) return false;
		String version = Resource.getMessage("kagetaka.version", null);
		RandomAccessFile raf = null;
		int port = -1;
		Random random = null;
		try {
			// lock.${version}の使用
			for (int i=0; i<5; i++) {
				// The file is opened up to five times, 200 ms apart, on IOException;
				// FileNotFoundException must be caught first because it is a subclass, and it
				// means the path cannot be opened, so it gives up at once.
				try {
					raf = new RandomAccessFile(
							home + File.separator + PREFIX + version, "rw");
					break;
				} catch (FileNotFoundException e) {
					Debug.out.println(e);
					return false;
				} catch (IOException e) {
					Debug.out.println(e);
				}
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					return false;
				}
			}
			if (raf == null) return false;
			// ポートの取得
			try {
				// The port is the file's first four bytes; an empty new file ends in EOFException
				// and leaves port at -1, so a random port is drawn below.
				port = raf.readInt();
			} catch (EOFException e) {
			} catch (IOException e) {
				e.printStackTrace(Debug.out);
			}
			// ポートの割り当て
			try {
				// Up to 100 ports are tried: the stored one first, then draws from a generator
				// seeded with the user name hash, so every launch by the same user probes the same
				// port sequence and can reach the same running instance.
				for (int i=0; i<100; i++) {
					if (port <= 0) {
						if (random == null) random = new Random(userName.hashCode());
						port = getPort(random);
					}
					try {
						// リスナースレッドを立てるか、
						listener = new Listener(this, port);
						listener.start();
						return true;
					} catch (BindException e) {
						try {
							// メッセージを送る
							sender = new Sender(port);
							return true;
						} catch (IllegalArgumentException ex) {
							Debug.out.println(ex);
						}
					}
					port = 0;
				}
				return false;
			} catch (IOException e) {
				e.printStackTrace(Debug.out);
				return false;
			}
		} finally {
			// ポートの記録
			if (raf != null) {
				// The port is written back only when a listener or sender exists, so the next
				// launch starts from the port that worked.
				if (listener != null || sender != null) {
					try {
						raf.seek(0);
						raf.writeInt(port);
					} catch (IOException e) {
						e.printStackTrace(Debug.out);
					}
				}
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private int getPort(Random random) {
		int min = option.getPropertyInteger("system.listener.min", 26201);
		int max = option.getPropertyInteger("system.listener.max", 26500);
		// Adds to min a fraction of the span and truncates: with the defaults and nextDouble 0.5,
		// 26201 + 149.5 = 26350.5 becomes 26350; max itself is never returned because nextDouble
		// is below 1.
		return (int)(random.nextDouble() * (double)(max - min) + (double)min);
	}
	
	/**
	 * Also true when connect failed and neither side exists.
	 */
	synchronized boolean isServerMode() {
		return sender == null;
	}
	
	synchronized void send(final String url) {
		// Only valid in client mode, after connect found another instance.
		if (sender == null) throw new IllegalStateException("server mode");
		sender.send(url);
	}

	synchronized void stop() {
		if (listener != null) {
			// Interrupting alone does not unblock accept; closing the server socket makes accept
			// throw, which ends run.
			listener.interrupt();
			try {
				listener.server.close();
			} catch (IOException e) {
			}
			listener = null;
		}
		if (sender != null) {
			sender.close();
			sender = null;
		}
	}
	
	private static final class Listener extends Thread {
		private ServerSocket server;
		private final RequestBroker broker;
		
		private Listener(final RequestBroker broker, final int port) throws IOException {
			this.broker = broker;
			setName("RequestBroker-Listener-" + port);
			InetAddress local = null;
			try {
				// If the lookup fails, local stays null and the ServerSocket binds to all local
				// addresses instead of loopback only.
				local = InetAddress.getByName("127.0.0.1");
			} catch(UnknownHostException e) {
				Debug.out.println(e);
			}
			// Throws BindException when the port is already taken, which connect uses to switch to
			// client mode; the backlog is 10 pending connections.
			server = new ServerSocket(port, 10, local);
		}
		
		public void run() {
			try {
				// The loop only ends through an IOException, such as the one raised when stop
				// closes the socket.
				while (true) {
					Socket accept = server.accept();
					new Agent(broker, accept).start();
				}
			} catch (IOException e) {
				e.printStackTrace(Debug.out);
			} finally {
				try {
					server.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private final class Header {
		private long version;
		private String userName;
		
		/**
		 * Each exception message begins with a status code, because Agent sends the message as its
		 * reply line and Sender reads the code before the first space.
		 */
		private Header(final String line) throws IllegalArgumentException {
			StringTokenizer st = new StringTokenizer(line, " ");
			// Tokens are command, version and user; the first two are upper-cased, so "helo" is
			// accepted, while the user name stays case-sensitive.
			String hello = st.hasMoreTokens() ? st.nextToken().toUpperCase() : null;
			String version = st.hasMoreTokens() ? st.nextToken().toUpperCase() : null;
			String user = st.hasMoreTokens() ? st.nextToken() : null;
			// QUIT or EXIT があれば、バージョンに-1を設定しconstructorを終わる。
			if (hello != null && (hello.compareTo(COMMAND_QUIT) == 0
					|| hello.compareTo(COMMAND_EXIT) == 0)) {
				// A version of -1 marks a quit header; the Agent replies 200 and closes the
				// connection.
				this.version = -1L;
				return;
			}
			// hello, version, user がそろっていなければerror
			if (hello == null || version == null || user == null)
				throw new IllegalArgumentException(
						RESPONSE_BAD_REQUEST + " Bad Request (no hello, version and user)");
			// HELO 以外のコマンドはerror
			if (hello.compareTo(COMMAND_HELO) != 0)
				throw new IllegalArgumentException(
						RESPONSE_BAD_REQUEST + " Bad Request (invalid hello " + hello + ")");
			// versionチェック
			DecimalFormat df = new DecimalFormat("0");
			ParsePosition pp = new ParsePosition(0);
			Number number = df.parse(version, pp);
			// "1" parses to a Long with the index at 1 and passes; "1.5" parses to a Double and
			// "1x" stops at index 1, so both are rejected with 400.
			if (number == null || pp.getIndex() != version.length() || !(number instanceof Long))
				throw new IllegalArgumentException(
						RESPONSE_BAD_REQUEST + " Bad Request (invalid version " + version + ")");
			long versionNumber = number.longValue();
			// Versions up to CURRENT_VERSION pass; a greater one gets 505.
			if (versionNumber > CURRENT_VERSION)
				throw new IllegalArgumentException(RESPONSE_VERSION
						+ " Version Not Supported (version " + versionNumber + " > " + CURRENT_VERSION + ")");
			// userNameチェック
			if (user.compareTo(RequestBroker.this.userName) != 0)
				throw new IllegalArgumentException(
						RESPONSE_FORBIDDEN + " Forbidden (invalid user " + user + ")");
			this.version = versionNumber;
			this.userName = user;
		}
	}
	
	private final class Request {
		private final String url;
		
		private Request(final String line) throws IllegalArgumentException {
			// The command is the text before the first space, matched case-insensitively; for GET
			// the spaces after it are skipped and the rest of the line, inner spaces included,
			// becomes the URL, so "get   a b" yields "a b".
			int p = line.indexOf(' ');
			String command = p == -1 ? line.trim().toUpperCase()
									 : line.substring(0, p).trim().toUpperCase();
			if (command.compareTo(COMMAND_GET) == 0) {
				if (p != -1) {
					int l = line.length();
					while (++p < l) if (line.charAt(p) != ' ') break;
					if (p < l) {url = line.substring(p); return;}
				}
			} else if (command.compareTo(COMMAND_QUIT) == 0
					|| command.compareTo(COMMAND_EXIT) == 0) {
				// A null url signals QUIT or EXIT; the Agent answers 200 and closes.
				url = null;
				return;
			} else throw new IllegalArgumentException(RESPONSE_BAD_METHOD + " Method Not Allowed");
			// Reached only by a GET without a URL, such as "GET" or "GET   ", which is answered
			// with 400.
			throw new IllegalArgumentException(RESPONSE_BAD_REQUEST + " Bad Request");
		}
	}
	
	private static final class FlushWriter extends BufferedWriter {
		private IOException exception;
		private final RequestBroker broker;
		
		private FlushWriter(final RequestBroker broker, final Writer w) {
			super(w);
			this.broker = broker;
		}
		
		/**
		 * Each line ends in CRLF and is flushed at once so the peer's blocking readLine returns;
		 * only the first IOException is kept in exception, and callers are not told of it.
		 */
		private void println(final String value) {
			try {
				write(value, 0, value.length());
				write("\r\n");
				flush();
			} catch (IOException e) {
				if (exception == null) exception = e;
			}
		}
	}
	
	private static final class Agent extends Thread {
		private Socket accept;
		private final RequestBroker broker;

		private Agent(final RequestBroker broker, final Socket accept) {
			this.broker = broker;
			this.accept = accept;
			setName("RequestBroker-Agent-" + accept.getLocalPort());
		}

		public void run() {
			BufferedReader br = null;
			FlushWriter fw = null;
			try {
				fw = new FlushWriter(broker,
						new OutputStreamWriter(accept.getOutputStream(), ENCODING));
				br = new BufferedReader(new InputStreamReader(accept.getInputStream(), ENCODING));
				String line;
				// Lines are read as headers until one parses; a bad header gets its error reply
				// and the next line is tried as a header again.
				for (;(line = br.readLine()) != null;) {
					// HEDER
					try {
						Header header = broker.new Header(line);
						fw.println(RESPONSE_OK + " OK");
						// A QUIT or EXIT header is answered with 200 and ends the connection.
						if (header.version < 0L) break;
					} catch (IllegalArgumentException e) {
						fw.println(e.getMessage());
						continue;
					}
					// REQUEST*
					for (;(line = br.readLine()) != null;) {
						try {
							Request request = broker.new Request(line);
							if (request.url == null) {
								fw.println(RESPONSE_OK + " OK");
								return;
							}
							// Without an active viewer the URL is dropped and 500 is returned.
							HawkViewer viewer = WindowManager.getInstance().getActiveViewer();
							if (viewer != null) {
								viewer.open(HawkViewer.NEW_TAB, request.url);
								// A new tab becomes the active one on the event queue; the next opens to its right.
								try {
									EventQueue.invokeAndWait(new Runnable() {public void run() {}});
								} catch (Exception e) {
								}
								fw.println(RESPONSE_OK + " OK");
								continue;
							}
							fw.println(RESPONSE_INTERNAL_ERROR + " Internal Error");
						} catch (IllegalArgumentException e) {
							fw.println(e.getMessage());
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace(Debug.out);
			} finally {
				// Reader, writer and socket are closed on every exit, including the return after
				// QUIT.
				if (br != null)
					try {br.close();} catch (IOException e) {}
				if (fw != null)
					try {
						fw.flush();
						fw.close();
					} catch (IOException e) {}
				try {accept.close();} catch (IOException e) {}
			}
		}
	}
	
	private final class Sender {
		private Socket client;
		private FlushWriter fw;
		private BufferedReader br;
		
		private Sender(final int port) throws IOException, IllegalArgumentException {
			// A refused connection or other IOException escapes to connect, unlike a bad reply.
			client = new Socket("127.0.0.1", port);
			fw = new FlushWriter(RequestBroker.this,
					new OutputStreamWriter(client.getOutputStream(), ENCODING));
			br = new BufferedReader(new InputStreamReader(client.getInputStream(), ENCODING));
			// Sends for example "HELO 1 <user>" with this broker's user name, so the listener's
			// user check passes only for the same account.
			fw.println(COMMAND_HELO + " " + CURRENT_VERSION + " " + userName);
			String response = null;
			try {
				if ((response = br.readLine()) != null) {
					String code = getCode(response);
					// Only a reply code of 200 keeps the connection; otherwise it is closed, and
					// an IllegalArgumentException carrying the reply, or null if the stream ended,
					// makes connect try another port.
					if (code.compareTo(RESPONSE_OK) == 0) return;
				}
			} catch (IOException e) {
				e.printStackTrace(Debug.out);
			}
			close();
			throw new IllegalArgumentException("response is " + response);
		}
		
		private void send(final String url) {
			// Blocks for one reply line; a non-200 reply or end of stream is only logged and read
			// errors are ignored, so the caller never learns of a failure.
			fw.println(COMMAND_GET + " " + url);
			try {
				String response = br.readLine();
				if (response == null || getCode(response).compareTo(RESPONSE_OK) != 0)
					Debug.out.println("Response is " + response + " for " + COMMAND_GET);
			} catch (IOException e) {
			}
		}
		
		private String getCode(String line) {
			int p = line.indexOf(' ');
			// "403 Forbidden (invalid user x)" gives "403"; a line without a space is returned
			// whole.
			return p != -1 ? line.substring(0, p) : line;
		}
		
		private void close() {
			try {fw.close();} catch (IOException e) {}
			try {client.close();} catch (IOException e) {}
		}
	}
}
