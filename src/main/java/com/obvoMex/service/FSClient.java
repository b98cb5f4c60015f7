package com.obvoMex.service;

import com.obvoMex.auth.AuthHelper;
import com.obvoMex.auth.Credential;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 客户端，记录一个连接
 */
public class FSClient {
	private String ip;
	private int port=80;
	private Credential credential;
	/**
	 * The cached token and its fetch time in milliseconds are written only by getToken.
	 */
	private String token;
	private long lastTime=0;
	/**
	 * 3,300,000 ms is 3,300 s, which is 55 minutes.
	 */
	private static final long CACHE_TIME=3300000l;//token缓存时间，55分钟
	
	private static final String ENCODING="UTF-8";
	
	private static final String SUCCESS_CODE="0";
	private static final String DEFAULT_ERROR_MSG="出现异常，服务端未给出进一步信息";
	private static final String CODE = "code";
	private static final String MESSAGE = "msg";
	private static final String DATA = "data";
	/**
	 * The server code getObject turns into a null result instead of an exception.
	 */
	public static final String ERR_103="103";

	/**
	 * Private, so instances are created only through getInstance, which authenticates first.
	 */
	private FSClient(String ip,int port,Credential credential){
		this.ip=ip;
		this.port=port;
		this.credential=credential;
	}
	
	public static FSClient getInstance(String ip,int port,Credential credential) throws FileStorageException{
		FSClient instance = new FSClient(ip, port, credential); 
		boolean valid=true;
		try {
			valid = AuthHelper.authenticate(instance);
		} catch (ClientProtocolException e) {
			throw new FileStorageException(e);
		} catch (IOException e) {
			throw new FileStorageException(e);
		}
		// authenticate returns false only when the server answers success without a token. Error
		// codes have already thrown from AuthHelper.
		if(!valid){
			throw new FileStorageException("认证失败，证书无效");
		}
		
		return instance;
	}
	
	/**
	 * Sends the bytes as the multipart part "fileObject" with filename "temp". metaMap entries
	 * travel as query parameters. Returns data.rowKey, or null when the reply has no body or no
	 * rowKey.
	 */
	public String putObject(byte[] bytes,Map<String,String> metaMap) throws FileStorageException{
		HttpClient hc = new DefaultHttpClient();
		String rowKey=null;
		try {
			HttpPost post = new HttpPost(genPutObjUrl(metaMap));
			
			ByteArrayBody byteBody = new ByteArrayBody(bytes, "application/octet-stream", "temp");
	        
	        MultipartEntity entity = new MultipartEntity();
	        entity.addPart("fileObject", byteBody);
	 
	        post.setEntity(entity);
	        HttpResponse res = hc.execute(post);
	    	HttpEntity en = res.getEntity();
	    	if(en != null){
	    		InputStream is = en.getContent();
	    		JsonObject object = Json.parse(IOUtils.toString(is)).asObject();
				// A reply without a code field is treated as success.
				String code = object.getString(CODE,SUCCESS_CODE);
				System.out.println(code);
				if(!SUCCESS_CODE.equals(code)){
					String msg = object.getString(MESSAGE,DEFAULT_ERROR_MSG);
					throw new FileStorageException(msg);
				}else{
					JsonObject dataObj = object.get(DATA).asObject();
					rowKey=dataObj.getString("rowKey", null);
				}
	    	}
			return rowKey;
		} catch (ClientProtocolException e) {
			throw new FileStorageException(e);
		} catch (IOException e) {
			throw new FileStorageException(e);
		} finally {
			// Runs on every path, including a thrown server error, so each call's connection
			// manager is released.
			hc.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Same flow as the byte-array upload, but the file is streamed through FileBody with the
	 * part's filename and content type left to FileBody's defaults.
	 */
	public String putObject(File file,Map<String,String> metaMap) throws FileStorageException{
		HttpClient hc = new DefaultHttpClient();
		String rowKey=null;
		try {
			HttpPost post = new HttpPost(genPutObjUrl(metaMap));
			FileBody fb = new FileBody(file);

	        MultipartEntity entity = new MultipartEntity();
	        entity.addPart("fileObject", fb);
	 
	        post.setEntity(entity);
	        HttpResponse res = hc.execute(post);
	    	HttpEntity en = res.getEntity();
	    	if(en != null){
	    		InputStream is = en.getContent();
	    		JsonObject object = Json.parse(IOUtils.toString(is)).asObject();
				String code = object.getString(CODE,SUCCESS_CODE);
				System.out.println(code);
				if(!SUCCESS_CODE.equals(code)){
					String msg = object.getString(MESSAGE,DEFAULT_ERROR_MSG);
					throw new FileStorageException(msg);
				}else{
					JsonObject dataObj = object.get(DATA).asObject();
					rowKey=dataObj.getString("rowKey", null);
				}
	    	}
			return rowKey;
		} catch (ClientProtocolException e) {
			throw new FileStorageException(e);
		} catch (IOException e) {
			throw new FileStorageException(e);
		} finally {
			hc.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * 通过对象的rowKey获取流
	 * @throws FileStorageException
	 */
	public InputStream getObjectAsStream(String rowKey) throws FileStorageException{
		// Here errors come as a response header named code instead of a JSON body. Any such header
		// with a value other than "0" throws, with that value as the message. On success the
		// entity's stream is returned unread, so the caller reads it and must close it.
		try {
			HttpClient hc = new DefaultHttpClient();
			String rowKeyUrl = genGetObjUrl(rowKey);
			HttpGet hg = new HttpGet(rowKeyUrl);
			HttpResponse res = hc.execute(hg);
			Header[] headers = res.getAllHeaders();
			for(Header h:headers){
				if(CODE.equals(h.getName()) && !SUCCESS_CODE.equals(h.getValue())){
					hc.getConnectionManager().shutdown();
					throw new FileStorageException(h.getValue());
				}
			}
			HttpEntity en = res.getEntity();
			return en.getContent();
		} catch (ClientProtocolException e) {
			throw new FileStorageException(e);
		} catch (IOException e) {
			throw new FileStorageException(e);
		}
	}
	
	/**
	 * 通过对象的rowKey获取对象
	 * @param rowKey 对象的唯一标识
	 * @return 对象字节数组表示
	 * @throws FileStorageException 错误则抛出异常，文件不存在不会报错
	 */
	public byte[] getObject(String rowKey) throws FileStorageException{
		// Reads the whole body into memory, then tries JSON only to spot an error reply. For
		// example, image bytes fail to parse and are returned as-is. {"code":"103"} returns null,
		// and {"code":"5","msg":"x"} throws with message "x".
		byte[] bytes=null;
		HttpClient hc = new DefaultHttpClient();
		try {
			String rowKeyUrl = genGetObjUrl(rowKey);
			HttpGet hg = new HttpGet(rowKeyUrl);
			HttpResponse res = hc.execute(hg);
		 	HttpEntity en = res.getEntity();
	    	if(en == null){
	    		return bytes;
	    	}
    		InputStream is = en.getContent();
    		bytes = IOUtils.toByteArray(is);
    		JsonObject object = null;
    		try{
    			// Decodes with the platform default charset. A parse failure is deliberately
    			// swallowed, so object stays null and the bytes count as content.
    			object = Json.parse(new String(bytes)).asObject();
    		}catch(Exception e){
    			
    		}
    		if(object==null){
    			return bytes;
    		}
    		String code = object.getString(CODE,SUCCESS_CODE);
    		if(SUCCESS_CODE.equals(code)){
    			return bytes;
    		}else if(ERR_103.equals(code)){
    			return null;
    		}else{
    			String msg = object.getString(MESSAGE,DEFAULT_ERROR_MSG);
				throw new FileStorageException(msg);
    		}
		} catch (ClientProtocolException e) {
			throw new FileStorageException(e);
		} catch (IOException e) {
			throw new FileStorageException(e);
		} finally {
			hc.getConnectionManager().shutdown();
		}
	}
	
	
	/**
	 * A reply without a body counts as a successful delete. A JSON reply with a non-"0" code
	 * throws with its msg.
	 */
	public void deleteObject(String rowKey) throws FileStorageException{
		HttpClient hc = new DefaultHttpClient();
		try {
			String rowKeyUrl = genDeleteObjUrl(rowKey);
			HttpDelete hd = new HttpDelete(rowKeyUrl);
		    HttpResponse res = hc.execute(hd);
		    HttpEntity entity = res.getEntity();
		    if(entity!=null){
		    	JsonObject object = Json.parse(IOUtils.toString(entity.getContent())).asObject();
		    	if(!SUCCESS_CODE.equals(object.getString(CODE,SUCCESS_CODE))){
		    		throw new FileStorageException(object.getString(MESSAGE,DEFAULT_ERROR_MSG));
		    	}
		    }
		} catch (ClientProtocolException e) {
			throw new FileStorageException(e);
		} catch (IOException e) {
			throw new FileStorageException(e);
		} finally {
			hc.getConnectionManager().shutdown();
		}
	}
	
	
	
	private String genPutObjUrl(Map<String,String> metaMap) throws ClientProtocolException, IOException, FileStorageException{
		StringBuilder bud = new StringBuilder(this.genServerpath());
		bud.append("api/fs/object");
		bud.append("?token="+this.getToken());
		if(metaMap!=null){
			Set<Map.Entry<String, String>> entrySet = metaMap.entrySet();
			for(Map.Entry<String, String> entry :entrySet){
				bud.append("&");
				bud.append(entry.getKey());
				bud.append("=");
				String value = entry.getValue();
				bud.append(value==null ? null : URLEncoder.encode(value, ENCODING));
			}
		}
		return bud.toString();
	}
	
	private String genGetObjUrl(String rowKey) throws ClientProtocolException, IOException, FileStorageException{
		StringBuilder bud = new StringBuilder(this.genServerpath());
		bud.append("api/fs/object/");
		// The rowKey is placed in the path without encoding.
		bud.append(rowKey);
		bud.append("?token="+this.getToken());
		return bud.toString();
	}
	
	
	/**
	 * Builds the same URL as genGetObjUrl; only the HTTP method used with it differs.
	 */
	private String genDeleteObjUrl(String rowKey) throws ClientProtocolException, IOException, FileStorageException{
		StringBuilder bud = new StringBuilder(this.genServerpath());
		bud.append("api/fs/object/");
		bud.append(rowKey);
		bud.append("?token="+this.getToken());
		return bud.toString();
	}
	
	/**
	 * Always ends in "/", so callers can append relative paths such as api/fs/object directly.
	 */
	public String genServerpath(){
		StringBuilder bud = new StringBuilder("http://");
		bud.append(ip);
		bud.append(":");
		bud.append(port);
		bud.append("/");
		return bud.toString();
	}
	
	
	
	/**
	 * 如果token没有过期则直接取缓存的，否则重新获取
	 */
	private String getToken() throws ClientProtocolException, IOException, FileStorageException{
		long currentTime = System.currentTimeMillis();
		long durTime = currentTime-this.lastTime;
		// Refetches when no token is cached or its age has reached CACHE_TIME. For example, with a
		// fetch at t=0, a call at 3,299,999 ms reuses the token and a call at 3,300,000 ms
		// refetches it. Because lastTime starts at 0, the age is huge on first use.
		if(this.token==null || this.token.length()<=0 || durTime >= CACHE_TIME){
			this.token=AuthHelper.getToken(this);
			this.lastTime=currentTime;
		}
		return this.token;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public Credential getCredential() {
		return credential;
	}
	
}
