/*
 * Metadata key names. Used as metaMap keys in FSClient.putObject, each becomes a query-parameter
 * name appended to the upload URL without encoding.
 */
package com.obvoMex.service;

/**
 * 存储的key
 */
public class MetaDataKey {
	public final static String USER_ID="user_id";
	public final static String FILE_NAME="fileName";
	public final static String CREATE_TIME="createTime";
	public final static String FILE_SIZE = "fileSize";
	public final static String FILE_TYPE = "fileType";
	public final static String MODIFY_TIME = "modifyTime";
	public final static String REMARK1 = "remark1";
	public final static String REMARK2 = "remark2";
	public final static String REMARK3 = "remark3";
}
