/*
 * Load states of the resource manager, starting at NOT_DEFINED before any load.
 */
package com.bratero.shop.model;

/**
 * All possible states of the resource manager
 * 
 */
public enum FZResourceState {
	NOT_DEFINED, LOADING, LOADING_ERROR, LOADED
}
