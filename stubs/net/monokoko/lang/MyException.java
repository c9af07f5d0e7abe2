/*
 * Checked exception with a message and an int pos, which stays 0 unless given.
 */
package net.monokoko.lang;

/**
 * 外部ライブラリの代わり: 出品シートの列番号を持つ例外。
 */
public class MyException extends Exception {

	public int pos;

	public MyException(String message) {
		super(message);
	}

	public MyException(int pos, String message) {
		super(message);
		this.pos = pos;
	}
}
