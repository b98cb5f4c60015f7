/*
 * Checked exception for all storage-client failures; server messages become the message, transport
 * exceptions the cause.
 */
package com.obvoMex.service;

public class FileStorageException extends Exception{

	private static final long serialVersionUID = -460068782288026492L;

	public FileStorageException(){
		super();
	}
	
	
	public FileStorageException(String message){
		super(message);
	}
	
	public FileStorageException(Throwable t){
		super(t);
	}
	
	public FileStorageException(String message, Throwable t){
		super(message,t);
	}
	
	
}
