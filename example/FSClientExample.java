/*
 * FSClient 的示例：登录，上传文件和它的字节，用 getObject 和 getObjectAsStream 取回并与文件比较，再删除。
 * 运行：java -cp "target/classes:target/dependency/*" example/FSClientExample.java IP PORT SYSTEM_ID SYS_SECRET FILE
 */
import com.obvoMex.auth.Credential;
import com.obvoMex.service.FSClient;
import com.obvoMex.service.MetaDataKey;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class FSClientExample {
	public static void main(String[] args) throws Exception {
		// Arguments are taken by position: IP, port, system id, secret, then the file path; a
		// non-numeric port makes Integer.parseInt throw before anything is sent.
		FSClient client = FSClient.getInstance(args[0], Integer.parseInt(args[1]), new Credential(args[2], args[3]));
		File file = new File(args[4]);
		byte[] content = Files.readAllBytes(file.toPath());
		Map<String, String> metaMap = new HashMap<>();
		metaMap.put(MetaDataKey.FILE_NAME, file.getName());
		metaMap.put(MetaDataKey.FILE_SIZE, String.valueOf(content.length));
		metaMap.put(MetaDataKey.USER_ID, "example");
		// Uploads the same content twice, once from the File and once from the bytes read above,
		// with one metadata map, so the loop checks both upload paths through their row keys.
		String[] rowKeys = { client.putObject(file, metaMap), client.putObject(content, metaMap) };
		for (String rowKey : rowKeys) {
			System.out.println(rowKey + " getObject equals file: " + Arrays.equals(content, client.getObject(rowKey)));
			byte[] streamed = IOUtils.toByteArray(client.getObjectAsStream(rowKey));
			System.out.println(rowKey + " getObjectAsStream equals file: " + Arrays.equals(content, streamed));
			client.deleteObject(rowKey);
			// Reading again after the delete shows what getObject gives for a missing key; the
			// tests expect null there.
			System.out.println(rowKey + " getObject after deleteObject: " + client.getObject(rowKey));
		}
	}
}
