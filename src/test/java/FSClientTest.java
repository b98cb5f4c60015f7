/*
 * Runs FSClient against an in-process FileStorageServer that is started on a free port before each
 * test and stopped after it, so each test begins with no objects and no tokens. Setup logs the
 * shared client in with the credential the server accepts, and failures are checked by the exact
 * FileStorageException message.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obvoMex.auth.Credential;
import com.obvoMex.service.FSClient;
import com.obvoMex.service.FileStorageException;
import com.obvoMex.service.MetaDataKey;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FSClientTest {
	private static final Credential CREDENTIAL = new Credential("sys", "secret");
	/**
	 * Holds each byte value once, 0 to 255 cast to byte (200 becomes -56), so a round trip that
	 * drops or alters any value fails the array comparison.
	 */
	private static final byte[] BYTES = new byte[256];
	static {
		for (int i = 0; i < BYTES.length; i++) {
			BYTES[i] = (byte) i;
		}
	}

	private FileStorageServer server;
	private FSClient client;

	@Before
	public void start() throws Exception {
		server = new FileStorageServer(0, "sys", "secret");
		client = FSClient.getInstance("127.0.0.1", server.getPort(), CREDENTIAL);
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Test
	public void wrongSecretFailsWithServerMessage() {
		try {
			FSClient.getInstance("127.0.0.1", server.getPort(), new Credential("sys", "wrong"));
			fail();
		} catch (FileStorageException e) {
			assertEquals("系统编号或秘钥错误", e.getMessage());
		}
	}

	@Test
	public void secretWithReservedCharactersLogsIn() throws Exception {
		// Uses its own server with this secret; login succeeds only if the client encodes &, + and
		// =, which the stub splits on or decodes.
		FileStorageServer other = new FileStorageServer(0, "sys", "a&b+c=d");
		try {
			FSClient.getInstance("127.0.0.1", other.getPort(), new Credential("sys", "a&b+c=d"));
		} finally {
			other.stop();
		}
	}

	@Test
	public void putBytesThenGetObject() throws Exception {
		assertArrayEquals(BYTES, client.getObject(client.putObject(BYTES, null)));
	}

	@Test
	public void putFileWithMetadataThenGetObjectAsStream() throws Exception {
		File file = File.createTempFile("fsclient", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), BYTES);
		Map<String, String> metaMap = new HashMap<>();
		metaMap.put(MetaDataKey.FILE_NAME, "文件 1.bin");
		metaMap.put(MetaDataKey.FILE_SIZE, "256");
		String rowKey = client.putObject(file, metaMap);
		assertArrayEquals(BYTES, IOUtils.toByteArray(client.getObjectAsStream(rowKey)));
	}

	@Test
	public void deletedObjectIsGone() throws Exception {
		String rowKey = client.putObject(BYTES, null);
		client.deleteObject(rowKey);
		assertNull(client.getObject(rowKey));
		try {
			client.deleteObject(rowKey);
			fail();
		} catch (FileStorageException e) {
			assertEquals("对象不存在", e.getMessage());
		}
	}

	@Test
	public void missingRowKeyGivesNullOrStreamError() throws Exception {
		// A missing key gives null from getObject but an exception from getObjectAsStream, whose
		// message is the code 103 rather than the text.
		assertNull(client.getObject("missing"));
		try {
			client.getObjectAsStream("missing");
			fail();
		} catch (FileStorageException e) {
			assertEquals("103", e.getMessage());
		}
	}

	@Test
	public void uploadWithCachedTokenTheServerNoLongerKnowsFails() throws Exception {
		client.putObject(BYTES, null);
		int port = server.getPort();
		// Restarting on the same port keeps the address but empties the token set, so the token
		// the client got before the restart is rejected instead of a new login happening.
		server.stop();
		server = new FileStorageServer(port, "sys", "secret");
		try {
			client.putObject(BYTES, null);
			fail();
		} catch (FileStorageException e) {
			assertEquals("token无效", e.getMessage());
		}
	}
}
