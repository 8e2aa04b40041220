/*
 * Keeps one application-wide cart behind a lazily created singleton that is reached only through
 * static methods. The upload file is built by handing the cart's lines and an id to
 * FZFileManager.setUploadFolder.
 */
package com.bratero.shop.manager;

import com.bratero.shop.model.FZCart;

import java.io.File;

public class FZCartManager {

	private static FZCartManager instance;
	private FZCart cart;

	public static FZCart getCart() {
		if (instance == null)
			instance = new FZCartManager();
		return instance.getCartInstance();
	}

	/**
	 * Empties the lines but keeps the same cart object.
	 */
	public static void clear() {
		if (getCart() != null)
			getCart().clear();
	}

	private FZCartManager() {
		cart = new FZCart();
	}

	private FZCart getCartInstance() {
		return cart;
	}

	public static File makeUploadZipFile(String id) {
		FZFileManager fileManager = new FZFileManager();
		return fileManager.setUploadFolder(getCart().line(), id);
	}

}
