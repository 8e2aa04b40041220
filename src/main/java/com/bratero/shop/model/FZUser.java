package com.bratero.shop.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratero.shop.dao.FZWebServicePost;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the currently logged user information
 *
 */
public class FZUser {
	
	/**
	 * Key of the stored password inside the FZ_USER_INFO preferences file. It is written apart
	 * from the user JSON, which leaves it out, so storeUser() can leave an older password in place.
	 */
	private static final String FZ_PASSWORD = "PASSWORD";	///< preferences key of the stored password

	/**
	 * One string serves as both the preferences file name and the key of the user JSON inside it.
	 */
	private static final String FZ_USER_INFO = "FZ_USER_INFO";	///< preferences name and key of the stored user


	private String userName;	///< field of the user username

	private transient String password;	///< field of the user password, kept out of the user JSON

	private boolean isLogged;	///< field indicating whether user is logged or not

	private String error;	///< field of the user error

	private String role;	///< field of the user role

	private List<FZAddress> addresses;	///< field of the user addresses

	private int id;	///< field of the user id

	FZCart cart;	///< field of the user cart
	
	
	/**
	 * The class constructor.
	 */
	public FZUser(String username) {
		userName = username;
		isLogged = false;
		// Every user built here starts logged out with an empty cart.
		cart = new FZCart();
	}
	
	/**
	 * Getter of the user username.
	 * 
	 * @return The username
	 */
	public String getUsername() {
		return userName;
	}
	
	/**
	 * Setter of the username.
	 * 
	 * Set a user name.
	 * 
	 * @param _username The new username.
	 * 
	 * @return The FZUser
	 */
	public FZUser setUsername(String _username) {
		this.userName = _username;
		return this;
	}
	
	/**
	 * Compare user password with the provided password.
	 * 
	 * @param pwd Password to compare user's own password with.
	 * 
	 * @return A boolean which will be true if the passwords match, false otherwise.
	 */
	public boolean comparePassword(String pwd)
	{
		// Null on either side gives false, even when both are null.
		if(this.password == null || pwd == null) return false;
		
		return pwd.equals(this.password);
	}
	
	/**
	 * Setting of the user password.
	 * 
	 * @return The FZUser instance with a new password.
	 */
	public FZUser setPassword(String _password)
	{
		password = _password;
		return this;
	}
	
	/**
	 * Checking is user undefined.
	 * 
	 * @return A boolean which will be true if the username is not set or blank.
	 */
	public boolean isEmpty() {
		// Only a null or "" name counts as empty. A blank of spaces does not.
		return userName == null || userName.equals("");
	}
	
	/**
	 * Checking is user logged in.
	 * 
	 * @return A boolean value which will be true if user is logged in.
	 */
	public boolean isLogged() {
		return isLogged ;
	}

	/**
	 * Logging user out.
	 * 
	 * This method sets the the state of the isLogged field to false.
	 * 
	 * @return void
	 */
	public void logout() {
		isLogged = false;
	}
	
	/**
	 * Logging user in.
	 * 
	 * This method sets the the state of the isLogged field to true.
	 * 
	 * @return void
	 */
	public void login() {
		isLogged = true;
	}
	
	/**
	 * Getting the user from {@link SharedPreferences}.
	 * 
	 * @param context Application {@link Context}.
	 * 
	 * @return The user.
	 */
	public static FZUser getUser(Context context) {
	     FZUser user;
	     SharedPreferences settings = context.getSharedPreferences(FZ_USER_INFO, Context.MODE_PRIVATE);
	     String json = settings.getString(FZ_USER_INFO, "");
	     // The password is stored apart from the JSON, which leaves it out; "" sets none.
	     String pwd = settings.getString(FZ_PASSWORD, "");
	     Gson gson = new Gson();
	     user = gson.fromJson(json, FZUser.class);
	     
	     if(pwd != null && !pwd.equals("")) user.setPassword(pwd);
	     // Nothing stored gives a user with a blank name instead of null.
	     if(user == null) user = new FZUser("");
	     
	     return user;
	}
	
	/**
	 * Storing the user to the {@link SharedPreferences}.
	 * 
	 * @param context Application {@link Context}.
	 * 
	 * @return void
	 */
	public void storeUser(Context context) {
	    Gson gson = new Gson();
	    String json = gson.toJson(this);
	    SharedPreferences settings = context.getSharedPreferences(FZ_USER_INFO, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(FZ_USER_INFO, json);
	    
	    // A null or "" password is not written, so the previously stored password stays.
	    if(password != null && !(password.equals(""))) editor.putString(FZ_PASSWORD, password);
	    // commit() writes synchronously, so the data is on disk when this returns.
	    editor.commit();
	}
	
	/**
	 * Writes the current password to the stored preferences.
	 * 
	 * @param context Application context
	 * 
	 * @return void
	 */
	private void clearStoredPassword(Context context) {
         SharedPreferences settings = context.getSharedPreferences(FZ_USER_INFO, Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = settings.edit();
         editor.putString(FZ_PASSWORD, password);
         editor.commit();
	}
	
	/**
	 * Destroying the user.
	 * 
	 * This method allows the destruction of the user's information
	 * 	by setting all fields to the empty value.
	 * 
	 * @param context Application {@link Context}.
	 * 
	 * @return void
	 */
	public void destroy(Context context) {
		userName = "";
	    password = "";
		isLogged = false;
		role = "";
		addresses = new ArrayList<FZAddress>();
		
		storeUser(context);
		// This must run after storeUser(). That call skips the now empty password, and this one
		// writes "" over the old one.
		clearStoredPassword(context);
	}

	/**
	 * Adds user's password as the POST parameter.
	 * 
	 * @param post FZWebService POST container instance.
	 * 
	 * @return The Post with new parameters added.
	 */
	public FZWebServicePost addParamPassword(FZWebServicePost post) {
		return post.addParam("consumer[password]", this.password);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean hasAddresses() {
		return addresses != null && addresses.size() > 0;
	}
	
	public void initAddresses() {
		// An existing list is kept.
		if(addresses == null) this.addresses = new ArrayList<FZAddress>();
	}
	
	public List<FZAddress> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<FZAddress> addresses) {
		this.addresses = addresses;
	}

	public String getError() {
		return error;
	}
	
	/*
	 * This method will check if the user has login or not
	 */
	public boolean logged() {
		// This overwrites the flag set by login() or logout(). Any non-empty error means logged
		// out.
		this.isLogged = (this.error == null || this.error.equals("")) && this.userName != null;
		return this.isLogged;
	}
	
	/*
	 * Check if user is well defined
	 */
	public boolean isDefined() {
		// Empty strings still count as defined. Only null fails.
		return userName != null && password != null;
	}
}
