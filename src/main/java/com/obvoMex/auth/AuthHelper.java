/*
 * Obtains an access token from the storage server by sending the client's system id and secret as
 * query parameters of a GET to api/security/getToken, and reports whether one was issued. The JSON
 * reply's code field decides the path: any value other than "0" throws with the reply's msg,
 * otherwise the token is read from data.token.
 */
package com.obvoMex.auth;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.obvoMex.service.FSClient;
import com.obvoMex.service.FileStorageException;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AuthHelper {

	/**
	 * A reply with no code field counts as success, because getString falls back to this value.
	 */
	private static final String SUCCESS_CODE="0";
	private static final String DEFAULT_ERROR_MSG="出现异常，服务端为给出进一步信息";
	private static final String CODE = "code";
	private static final String MESSAGE = "msg";
	private static final String DATA = "data";
	
	/**
	 * 利用存储平台的认证，判断身份
	 * @return true 表示认证成功，false 标识检验失败
	 */
	public static boolean authenticate(FSClient client) throws ClientProtocolException, IOException, FileStorageException{
		String token = AuthHelper.getToken(client);
		// A missing or empty token, such as when the reply has no body or data lacks a token
		// field, means failed authentication rather than an error.
		if(token==null || token.length()<=0){
			return false;
		}
		return true;
	}
	
	
	/**
	 * Uses a fresh HttpClient per call and shuts its connection manager down both before throwing
	 * on an error code and before the normal return. Returns null when the response has no entity
	 * or data has no token field.
	 */
	public static String getToken(FSClient client) throws ClientProtocolException, IOException, FileStorageException{
		HttpClient hc = new DefaultHttpClient();
		StringBuilder bud = new StringBuilder(client.genServerpath());
		bud.append("api/security/getToken?systemId=");
		// Both credential values are URL-encoded as UTF-8, so characters such as & or = in them
		// cannot split the query string.
		bud.append(URLEncoder.encode(client.getCredential().getSystemId(), "UTF-8"));
		bud.append("&sysSecret=");
		bud.append(URLEncoder.encode(client.getCredential().getSysSecret(), "UTF-8"));
		String tokenReqUrl = bud.toString();
		HttpGet httpGet = new HttpGet(tokenReqUrl);
		HttpResponse res = hc.execute(httpGet);
		String token=null;
		HttpEntity en = res.getEntity();
    	if(en != null){
    		InputStream is = en.getContent();
    		JsonObject object = Json.parse(IOUtils.toString(is)).asObject();
			String code = object.getString(CODE,SUCCESS_CODE);
			if(!SUCCESS_CODE.equals(code)){
				String msg = object.getString(MESSAGE,DEFAULT_ERROR_MSG);
				hc.getConnectionManager().shutdown();
				throw new FileStorageException(msg);
			}else{
				JsonObject dataObj = object.get(DATA).asObject();
				token=dataObj.getString("token", null);
			}
    	}
		hc.getConnectionManager().shutdown();
		return token;
	}
}
