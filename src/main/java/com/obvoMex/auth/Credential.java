/*
 * Mutable holder of the system id and secret that AuthHelper sends to the storage server to obtain
 * a token.
 */
package com.obvoMex.auth;

/**
 * 认证的口令
 */
public class Credential {

	/**系统编号*/
	private String systemId;
	
	/**系统的秘钥**/
	private String sysSecret;
	
	public Credential(){}
	
	public Credential(String systemId,String sysSecret){
		this.systemId=systemId;
		this.sysSecret=sysSecret;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getSysSecret() {
		return sysSecret;
	}

	public void setSysSecret(String sysSecret) {
		this.sysSecret = sysSecret;
	}
	
	
	
}
