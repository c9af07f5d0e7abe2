/*
 * Immutable holder of the user id that login returned.
 */
package com.almevan.newDisplayTool;

public class User {

	private final String userId;

	public User(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
