/*
 * 文件存储服务的替身（stand-in），不是真正的存储服务：只实现 AuthHelper 和 FSClient 发送和读取的部分，
 * 对象只保存在内存里。用 ServerSocket 写成，因为 FSClient 按小写的 "code" 读取响应头，
 * 而 com.sun.net.httpserver 会把它改写成 "Code"。
 * 启动：java stubs/FileStorageServer.java PORT SYSTEM_ID SYS_SECRET
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Answers HTTP requests on a loopback ServerSocket, handling one connection at a time on a single
 * background thread that the constructor starts and stop ends by closing the socket. getToken
 * checks the system id and secret given in the query and records a random token. Every other path
 * needs a recorded token. POST on the object path keeps the multipart fileObject part in memory
 * under a new key. DELETE on a keyed object path removes that object, and any other method returns
 * it. Replies always carry status 200, with the result in a lowercase code header and, except for
 * returned objects, in a JSON body.
 */
public class FileStorageServer {
	private static final String OBJECT_PATH = "/api/fs/object";

	private final ServerSocket socket;
	private final Thread thread = new Thread(this::serve);
	private final String systemId;
	private final String sysSecret;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

	public FileStorageServer(int port, String systemId, String sysSecret) throws IOException {
		this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.systemId = systemId;
		this.sysSecret = sysSecret;
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() throws IOException, InterruptedException {
		socket.close();
		thread.join();
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket connection = socket.accept()) {
				handle(connection.getInputStream(), connection.getOutputStream());
			} catch (IOException e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void handle(InputStream in, OutputStream out) throws IOException {
		String[] requestLine = readLine(in).split(" ");
		Map<String, String> headers = new HashMap<>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
		new DataInputStream(in).readFully(body);

		String method = requestLine[0];
		String[] target = requestLine[1].split("\\?", 2);
		String path = target[0];
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : (target.length > 1 ? target[1] : "").split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				params.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
			}
		}

		if (path.equals("/api/security/getToken")) {
			if (systemId.equals(params.get("systemId")) && sysSecret.equals(params.get("sysSecret"))) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				sendJson(out, "0", "\"data\":{\"token\":\"" + token + "\"}");
			} else {
				sendError(out, "101", "系统编号或秘钥错误");
			}
		} else if (!tokens.contains(params.remove("token"))) {
			sendError(out, "102", "token无效");
		} else if (method.equals("POST") && path.equals(OBJECT_PATH)) {
			byte[] bytes = filePart(body, headers.get("content-type"));
			if (bytes == null) {
				sendError(out, "104", "缺少fileObject");
				return;
			}
			String rowKey = UUID.randomUUID().toString().replace("-", "");
			objects.put(rowKey, bytes);
			System.out.println(rowKey + " " + bytes.length + " " + params);
			sendJson(out, "0", "\"data\":{\"rowKey\":\"" + rowKey + "\"}");
		} else if (path.startsWith(OBJECT_PATH + "/")) {
			String rowKey = path.substring(OBJECT_PATH.length() + 1);
			byte[] bytes = method.equals("DELETE") ? objects.remove(rowKey) : objects.get(rowKey);
			if (bytes == null) {
				sendError(out, "103", "对象不存在");
			} else if (method.equals("DELETE")) {
				sendJson(out, "0", "\"msg\":\"ok\"");
			} else {
				send(out, "0", "application/octet-stream", bytes);
			}
		} else {
			sendError(out, "404", "未知的请求");
		}
	}

	/** 取出 multipart 请求体中名为 fileObject 的部分 */
	private static byte[] filePart(byte[] body, String contentType) {
		if (contentType == null || !contentType.contains("boundary=")) {
			return null;
		}
		String boundary = "--" + contentType.replaceAll(".*boundary=([^;]+).*", "$1");
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			if (start > 0 && part.substring(0, start).contains("name=\"fileObject\"")) {
				return part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new IOException("连接已关闭");
			}
			line.write(b);
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1).replace("\r", "");
	}

	private static void sendError(OutputStream out, String code, String msg) throws IOException {
		sendJson(out, code, "\"msg\":\"" + msg + "\"");
	}

	private static void sendJson(OutputStream out, String code, String member) throws IOException {
		String json = "{\"code\":\"" + code + "\"," + member + "}";
		send(out, code, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(OutputStream out, String code, String contentType, byte[] body) throws IOException {
		String head = "HTTP/1.1 200 OK\r\ncode: " + code + "\r\nContent-Type: " + contentType
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	public static void main(String[] args) throws IOException {
		FileStorageServer server = new FileStorageServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("FileStorageServer (stand-in) on 127.0.0.1:" + server.getPort());
	}
}
