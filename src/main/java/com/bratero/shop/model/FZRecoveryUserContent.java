/*
 * Account-recovery data: id, username, password and two tokens. The password has no getter and
 * leaves this class only as a form parameter.
 */
package com.bratero.shop.model;

import com.bratero.shop.dao.FZWebServicePost;

public class FZRecoveryUserContent {

	private int id;
	private String username;
	private String password;

	private String tokenLink;
	private String tokenMail;

	public void setId(int id) {
		this.id = id;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTokenLink(String token_link) {
		this.tokenLink = token_link;
	}

	public void setTokenMail(String token_mail) {
		this.tokenMail = token_mail;
	}

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public FZWebServicePost addParamPassword(FZWebServicePost post) {
		// Adds the password under the key consumer[password] and returns what addParam returns, so
		// the call can sit in a chain.
		return post.addParam("consumer[password]", password);
	}

	public String getTokenLink() {
		return tokenLink;
	}

	public String getTokenMail() {
		return tokenMail;
	}
}
