import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

// Starts the server once, as its main does, and talks to it as clients do; each test has its own user names.
public class LocationServerTest {

	static final String START_LINE = "伺服器啟動，欲停止請按 Ctrl-C。";
	static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	@BeforeClass
	public static void startServer() throws Exception {
		// Redirecting output before the thread starts lets printed() capture the start line;
		// autoflush pushes each println into the buffer at once.
		System.setOut(new PrintStream(output, true, "UTF-8"));
		Thread server = new Thread(() -> LocationServer.main(new String[0]));
		// As a daemon thread, the server does not keep the JVM alive after the tests finish.
		server.setDaemon(true);
		server.start();
		// Polls up to 50 times at 100 ms, about 5 seconds. If the line never appears, setup still
		// returns, and startPrintsItsLineAndListens then fails.
		for (int i = 0; i < 50 && !printed().contains(START_LINE); i++)
			Thread.sleep(100);
	}

	static String printed() {
		return new String(output.toByteArray(), StandardCharsets.UTF_8);
	}

	static Socket connect() throws IOException {
		Socket socket = new Socket("127.0.0.1", 5678);
		// With this timeout, a read that gets no data throws after 5 seconds instead of blocking
		// the test forever.
		socket.setSoTimeout(5000);
		return socket;
	}

	static void send(Socket socket, String line) throws IOException {
		socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
	}

	// Reads NUL-terminated messages until one contains the part; null when the server closes first.
	static String expect(Socket socket, String part) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		InputStream in = socket.getInputStream();
		// Bytes are decoded only once a whole message has arrived, so multi-byte UTF-8 characters
		// such as 班 are never split.
		for (int b; (b = in.read()) >= 0;) {
			if (b != 0) {
				message.write(b);
				continue;
			}
			String text = new String(message.toByteArray(), StandardCharsets.UTF_8);
			if (text.contains(part))
				return text;
			// Messages that do not contain the part are dropped, so earlier relays cannot satisfy
			// a later expect.
			message.reset();
		}
		return null;
	}

	static Socket login(String name) throws IOException {
		Socket socket = connect();
		send(socket, "<user name=\"" + name + "\" />");
		// The server relays each login to every user, including the sender, so this echo confirms
		// the login was accepted.
		assertNotNull(expect(socket, "<user name=\"" + name + "\" />"));
		return socket;
	}

	@Test
	public void startPrintsItsLineAndListens() throws Exception {
		assertTrue(printed().contains(START_LINE));
		connect().close();
	}

	@Test
	public void loginIsRelayedToAllUsers() throws Exception {
		try (Socket ann = login("ann"); Socket ben = login("班")) {
			assertEquals("<user name=\"班\" />", expect(ann, "班"));
		}
	}

	@Test
	public void newClientGetsRosterOfLoggedInUsers() throws Exception {
		// The entity text in the name checks that the roster returns the name exactly as it was
		// sent.
		try (Socket cat = login("cat"); Socket dan = login("d&lt;an"); Socket newcomer = connect()) {
			String roster = expect(newcomer, "name=\"cat\"");
			assertTrue(roster, roster.contains("<user name=\"cat\" x=\"0.0\" y=\"0.0\" />"));
			assertTrue(roster, roster.contains("<user name=\"d&lt;an\" x=\"0.0\" y=\"0.0\" />"));
		}
	}

	@Test
	public void moveIsStoredAndRelayed() throws Exception {
		try (Socket amy = login("amy"); Socket bob = login("bob")) {
			send(amy, "<user name=\"amy\" x=\"3.5\" y=\"-2\" />");
			assertEquals("<user name=\"amy\" x=\"3.5\" y=\"-2\" />", expect(bob, "x=\"3.5\""));
			try (Socket newcomer = connect()) {
				String roster = expect(newcomer, "name=\"amy\"");
				// The relay echoed "-2" as sent, but the roster shows "-2.0", which shows the
				// stored position is kept as a number.
				assertTrue(roster, roster.contains("<user name=\"amy\" x=\"3.5\" y=\"-2.0\" />"));
			}
		}
	}

	@Test
	public void closingOrLineWithoutNameRemovesUser() throws Exception {
		try (Socket eli = login("e&amp;li"); Socket fay = login("fay"); Socket gus = login("gus")) {
			eli.close();
			assertEquals("<user name=\"e&amp;li\" kill=\"true\" />", expect(gus, "\"e&amp;li\" kill"));
			send(fay, "<user x=\"1\" y=\"1\" />");
			assertEquals("<user name=\"fay\" kill=\"true\" />", expect(gus, "\"fay\" kill"));
			// This read returns null only when the server has closed fay's connection.
			assertNull(expect(fay, "never sent"));
			try (Socket newcomer = connect()) {
				String roster = expect(newcomer, "name=\"gus\"");
				assertFalse(roster, roster.contains("\"e&amp;li\"") || roster.contains("\"fay\""));
			}
		}
	}

	@Test
	public void badFirstLineClosesOnlyThatClient() throws Exception {
		try (Socket notXml = connect(); Socket doctype = connect()) {
			send(notXml, "hello");
			send(doctype, "<!DOCTYPE user [<!ENTITY e \"x\">]><user name=\"ivy\" />");
			assertNull(expect(notXml, "never sent"));
			assertNull(expect(doctype, "never sent"));
		}
		// A successful login afterwards shows that rejecting those clients did not stop the
		// server.
		login("jon").close();
	}
}
