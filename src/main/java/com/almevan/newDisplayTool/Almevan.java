/*
 * Saves a login token as cookie/<mail> in the working directory, replacing any token saved earlier
 * for that address.
 */
package com.almevan.newDisplayTool;

import java.io.File;

import old.display.Utility;

public class Almevan {

	/**
	 * ログインに使ったトークンをメールアドレスごとにcookieフォルダへ保存する。
	 */
	public static void saveCookie(String mail, String token) {
		new File("cookie").mkdirs();
		Utility.writeFile("cookie" + File.separator + mail, token, false);
	}
}
