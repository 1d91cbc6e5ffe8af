/*
 * Runs a TCP server on port 5678 that relays XML position messages among connected clients. main
 * starts one thread per accepted socket. Each thread first sends the newcomer the users already
 * known, then registers itself in the shared static table under the name from its first line, and
 * rebroadcasts that line and every later one. sendToAll writes each message, followed by a zero
 * character, to every registered socket. When a connection ends, the thread closes its socket and,
 * if it still owns its table entry, tells everyone that user is gone.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

	public class LocationServer implements Runnable {

	static Map table;
	static ServerSocket listener;
	Socket mySocket;
	String username;
	float x, y;

	public LocationServer(Socket mySocket) {
		this.mySocket = mySocket;
	}

	public void run() {
		try {
			// This runs before the put below, so the newcomer's own entry is not yet in the list
			// it receives.
			sendOthers();
			InputStream in = mySocket.getInputStream();
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					in, Charset.forName("UTF-8")));
			String data = bReader.readLine();
			String name = getAtt(data, "name");
			username = name;
			// A duplicate name replaces the older handler's entry, so from then on broadcasts
			// reach only the newer socket.
			table.put(username, this);
			sendToAll(data);
			while (mySocket.isConnected()) {
				data = bReader.readLine();
				// At end of stream readLine returns null, so the indexOf call throws too; either
				// way control drops to the finally block.
				if (data.indexOf("name") < 0)
					throw new Exception("離線");
				name = getAtt(data, "name");
				float x = Float.parseFloat(getAtt(data, "x"));
				float y = Float.parseFloat(getAtt(data, "y"));
				// The entry to update is chosen by the name inside the message, not by this
				// connection's username; an unknown name yields null and ends this connection.
				LocationServer target = (LocationServer) table.get(name);
				target.x = x;
				target.y = y;
				sendToAll(data);
			}
		} catch (Exception ex) {
		} finally {
			try {
				mySocket.close();
			} catch (IOException ex) {
			}
			System.out.println("移除:" + username);
			// With duplicate names, an older handler finds the entry mapped to the newer one,
			// removes nothing and sends no kill message.
			if (username != null && table.remove(username, this)) // 只移除自己登入的項目
				sendToAll("<user name=\"" + escape(username) + "\" kill=\"true\" />");
		}
	}

	// 取得 XML 根元素的屬性值
	String getAtt(String xml, String attName) throws Exception {
		// Any NUL characters become spaces before parsing.
		xml = xml.replace((char) 0, ' ');
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// 不接受 DOCTYPE，避免外部實體
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new InputSource(new StringReader(xml)));
		return doc.getDocumentElement().getAttribute(attName);
	}

	// 將屬性值中的 XML 特殊字元換成實體
	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Static synchronized calls share one class lock, so concurrent broadcasts cannot interleave
	 * their bytes on the same socket.
	 */
	synchronized static void sendToAll(String msg) {
		Iterator iterator = table.values().iterator();
		while (iterator.hasNext()) {
			try {
				LocationServer locServer = (LocationServer) iterator.next();
				OutputStream out = locServer.mySocket.getOutputStream(); 
				BufferedWriter bWriter = new BufferedWriter(
						new OutputStreamWriter(out, Charset.forName("UTF-8")));
				bWriter.write(msg); // 傳送訊息
				bWriter.write(0); // 寫入結束字元
				bWriter.flush(); // 清空緩衝區
			} catch (IOException ex) {
				System.out.println("發生例外：" + ex);
			}
		}
	}

	void sendOthers ( ) throws Exception { // 傳送已有使用者
		String allUsers = "" ;
		Iterator iterator = table.values().iterator();
		while (iterator.hasNext() ) { // 走訪所有的 LocServer
			LocationServer locServer = (LocationServer)iterator.next( ); // 目前 LocServer
			// For example, user a at (1.0, 2.0) adds <user name="a" x="1.0" y="2.0" />; all users
			// go out as one string with one terminator.
			allUsers = allUsers + "<user name=\"" + escape(locServer.username) + "\" x=\"" + locServer.x + "\" y=\"" + locServer.y + "\" />"; // 某使用者的 XML
		}
			if (allUsers.length( ) > 0) { // 若有其它使用者
			OutputStream out = mySocket.getOutputStream( ); // 目前 Socket 的輸出串流
			BufferedWriter bWriter = new BufferedWriter(new OutputStreamWriter(out, Charset.forName("UTF-8")));
			bWriter.write(allUsers); // 傳送訊息
			bWriter.write(0); // 寫入結束字元
			bWriter.flush(); // 清空緩衝區
		}
	}

	public static void main(String[] arg) {
		table = new ConcurrentHashMap(); // 建立 ConcurrentHashMap，走訪時可同時增刪
		try {
			listener = new ServerSocket(5678); // 建立伺服端 Socket
			System.out.println("伺服器啟動，欲停止請按 Ctrl-C。");
			while (true) {
				Socket mySocket = listener. accept(); // 等待客戶端連線
				LocationServer myServer = new LocationServer(mySocket);
				Thread myThread = new Thread(myServer);
				myThread.start();
			}

		} catch (IOException ex) {
			System.out.println("連結錯誤！");
		} catch (Exception ex) {
			System.out.println("發生例外：" + ex. toString());
		} finally {
			try {
				listener.close();
			} catch (IOException ex) {
			}
		}
	}
}
