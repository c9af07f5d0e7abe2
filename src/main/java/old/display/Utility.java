/*
 * Small file and console helpers; I/O failures are rethrown as UncheckedIOException, so callers
 * need no throws clause.
 */
package old.display;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class Utility {

	/**
	 * テキストをファイルに書き込む。appendがtrueなら末尾に追加する。
	 */
	public static void writeFile(String path, String text, boolean append) {
		try {
			// CREATE makes a missing file but not its folders; with append false,
			// TRUNCATE_EXISTING replaces the old content, and Files.writeString encodes the text
			// as UTF-8.
			Files.writeString(Path.of(path), text, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String getJarFilePath() {
		// A URL path, so characters such as spaces stay percent-encoded.
		return Utility.class.getProtectionDomain().getCodeSource().getLocation().getPath();
	}

	public static void print(String text) {
		System.out.println(text);
	}

	/**
	 * ファイルまたはフォルダを移動する。
	 */
	public static void move(String from, String to) {
		try {
			// to must have a parent folder, since getParent returns null otherwise; Files.move
			// without options fails when the target already exists.
			Files.createDirectories(Path.of(to).getParent());
			Files.move(Path.of(from), Path.of(to));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
