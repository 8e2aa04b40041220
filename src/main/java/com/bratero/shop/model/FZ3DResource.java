/*
 * Serializable description of one 3D model: its name, model path and preview image. It also holds
 * a local folder path, worked out from the model path on first use and then cached.
 */
package com.bratero.shop.model;

import com.bratero.shop.manager.FZFileManager;

import java.io.Serializable;

public class FZ3DResource implements Serializable {

	private static final long serialVersionUID = 3785426635334164811L;

	/**
	 * Empty or null means not yet computed. The three-argument constructor leaves it null, and the
	 * no-argument one sets it empty.
	 */
	private String localPath;

	/**
	 * Path of the 3D object.
	 */
	private String path;

	/**
	 * Name of the 3D object.
	 */
	private String name;

	/**
	 * Image to use as preview.
	 */
	private String preview;

	public FZ3DResource() {
		localPath = "";
	}

	public FZ3DResource(String name, String path, String preview) {
		super();
		this.name = name;
		this.path = path;
		this.preview = preview;
	}

	/**
	 * @return Name of the 3D object.
	 */
	public String get3DModelName() {
		return name;
	}

	/**
	 * @param name
	 *            - Name of the 3D object.
	 */
	public void set3DModelName(String name) {
		this.name = name;
	}

	/**
	 * @return Path of the 3D object.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param remoteResourcePath
	 *            Path of the 3D object.
	 */
	public void setPath(String remoteResourcePath) {
		this.path = remoteResourcePath;
	}

	/**
	 * @return Image to use as preview.
	 */
	public String getForPreview() {
		return preview;
	}

	/**
	 * @param preview
	 *            Image to use as preview.
	 */
	public void setPreview(String preview) {
		this.preview = preview;
	}

	public boolean isPathRemote() {
		return path != null && (path.startsWith("http://") || path.startsWith("https://"));
	}

	public String getLocalFolderPath() {
		if (localPath == null || localPath.equals("")) {
			FZFileManager manager = new FZFileManager();
			// Computed only once, so later changes to path do not refresh the cached folder.
			localPath = FZFileManager.getFolderPath() + manager.getObjectFolder(path) + "/";
		}
		return localPath;
	}

}
