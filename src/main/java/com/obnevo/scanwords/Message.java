/*
 * Holds one message's id, text, read flag, and author id and name, all set once by the
 * constructor.
 */
package com.obnevo.scanwords;

/**
 * Message
 *
 */
public class Message {

	String text;
	
	int author_id;
	
	int id;
	
	String author_name;
	
	int has_read;
	
	/**
	 * Create message
	 */
	public Message(int id, String text, int has_read, int author_id, String author_name){
		this.text = text;
		this.id = id;
		this.author_id = author_id;
		this.author_name = author_name;
		this.has_read = has_read;
	}
	
}
