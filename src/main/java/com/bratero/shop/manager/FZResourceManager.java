/*
 * Holds the shared list of 3D resources, the index of the selected one and a load state, and tells
 * registered listeners each time that state changes. Resources come either from a list handed in
 * or from JSON fetched with a GET request and parsed by Gson. Both paths go to LOADING, then to
 * LOADED or LOADING_ERROR, and both drop the current selection. Listeners added before a load see
 * all of its transitions.
 */
package com.bratero.shop.manager;

import android.content.Context;

import com.bratero.shop.dao.FZWebServiceGet;
import com.bratero.shop.dao.FZWebServiceListener;
import com.bratero.shop.model.FZ3DResource;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZResourceState;
import com.bratero.shop.utils.FZLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class FZResourceManager {

	private static FZResourceManager instance;
	private static final String LOG_TAG = FZResourceManager.class.getSimpleName();

	private List<FZ3DResource> resources;
	private FZResourceState state = FZResourceState.NOT_DEFINED;
	/**
	 * -1 means nothing is selected. The value indexes resources and is reset whenever the list is
	 * replaced.
	 */
	private int selectedIndex = -1;
	private List<FZResourceStateChangeListener> listeners;

	private FZResourceManager() {
		super();
	}

	public static FZResourceManager getInstance() {
		if (instance == null)
			instance = new FZResourceManager();
		return instance;
	}

	/**
	 * Adding the same listener twice keeps a single entry. Registering before any load only logs a
	 * warning; the listener is still added.
	 */
	public void addListener(FZResourceStateChangeListener l) {
		if (listeners == null) {
			listeners = new ArrayList<FZResourceStateChangeListener>();
		}

		synchronized (listeners) {
			if (!listeners.contains(l))
				listeners.add(l);
		}

		if (state == FZResourceState.NOT_DEFINED)
			FZLogger
					.w(LOG_TAG,
							"Resources are not defined. Have you called setRessources or setDistantRessources?");

	}

	public void removeListener(FZResourceStateChangeListener l) {
		if (listeners != null)
			synchronized (listeners) {
				if (listeners != null && listeners.contains(l))
					listeners.remove(l);
			}
	}

	private void notifyListeners() {
		if (listeners != null)
			synchronized (listeners) {
				// A copy, as a listener may remove itself when told.
				for (FZResourceStateChangeListener l : new ArrayList<FZResourceStateChangeListener>(listeners))
					try {
						l.onStateChanged(state);
					} catch (final Exception e) {
						// A failing listener is logged and skipped, so the remaining listeners
						// still receive the new state.
						e.printStackTrace();
						FZLogger
								.w(LOG_TAG,
										"ResourceStateChangeListener error. Have unused callbacks been removed?");
					}
			}
	}

	public List<FZ3DResource> getResources() {
		return resources;
	}

	public boolean isEmpty() {
		return resources == null || resources.size() == 0;
	}

	/**
	 * indexOf compares with equals, which FZ3DResource does not override, so only the very object
	 * from the list is found. Any other object gives -1, and getSelectedResource then returns
	 * null. With no list, the old selection stays.
	 */
	public void setSelectedresource(FZ3DResource _res) {
		if (resources != null) {
			selectedIndex = resources.indexOf(_res);
		}
	}

	public FZ3DResource getSelectedResource() {
		if (selectedIndex >= 0 && resources != null)
			return resources.get(selectedIndex);
		return null;
	}

	public FZResourceState getState() {
		return state;
	}

	private void setState(FZResourceState state) {
		// Only a real change notifies listeners. Both loaders pass through LOADING first, so a
		// second load still reports LOADED again.
		if (state != this.state) {
			this.state = state;
			notifyListeners();
		}
	}

	public void loadRemoteResources(Context context, String url) {
		setState(FZResourceState.LOADING);
		new FZWebServiceGet(context, url).doNotReconnect().noSSL()
				.setListener(new FZWebServiceListener() {
					@Override
					public void onReceiveUI(String jsonReponse) {
					}

					@Override
					public void onReceive(String jsonReponse) {
						// A malformed reply makes Gson throw, and that is turned into
						// LOADING_ERROR, the same as a network failure in onError.
						try {
							Gson gson = new Gson();
							TypeToken<List<FZ3DResource>> token = new TypeToken<List<FZ3DResource>>() {
							};
							resources = gson.fromJson(jsonReponse, token.getType());
							// The selection indexed the list that was replaced.
							selectedIndex = -1;
							FZLogger.d(LOG_TAG, "Resources loaded");
							FZResourceManager.this.setState(FZResourceState.LOADED);
						} catch (Exception e) {
							e.printStackTrace();
							FZLogger.e(LOG_TAG, "Error loading resources");
							FZResourceManager.this.setState(FZResourceState.LOADING_ERROR);
						}
					}

					@Override
					public void onError(FZException fze) {
						FZLogger.e(LOG_TAG, "Error loading resources : " + fze.getMessage());
						FZResourceManager.this.setState(FZResourceState.LOADING_ERROR);
					}
				}).execute();
	}

	public void loadLocalResources(List<FZ3DResource> res) {
		setState(FZResourceState.LOADING);
		this.resources = res;
		selectedIndex = -1;
		setState(FZResourceState.LOADED);
	}

	public interface FZResourceStateChangeListener {
		void onStateChanged(FZResourceState state);
	}

	/**
	 * True only for a list of exactly one resource.
	 */
	public boolean hasSingleResource() {
		return resources != null && resources.size() == 1;
	}

}
