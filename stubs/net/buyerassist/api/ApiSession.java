package net.buyerassist.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * 買付支援APIのクライアントとサービスの代わり: 商品の記録をローカルのファイルに保存する。
 * 設定はシステムプロパティ buyerassist.account, buyerassist.almevan, buyerassist.store。
 */
public class ApiSession {

	private final String accountId = System.getProperty("buyerassist.account");

	private final Path store = Path.of(System.getProperty("buyerassist.store", "buyerassist.tsv"));

	public static ApiSession current() {
		return new ApiSession();
	}

	public String accountId() {
		return accountId;
	}

	public void verifyAlmevanId(String userId) {
		if (!System.getProperty("buyerassist.almevan", "").equals(userId)) {
			throw new ApiException(ApiException.Result.FORBIDDEN);
		}
	}

	public void createItem(String itemId, String url) {
		if (itemId == null || !itemId.matches("[1-9][0-9]{0,9}") || url == null || url.isBlank()) {
			throw new ApiException(ApiException.Result.INVALID_ARGUMENT);
		}
		try {
			Files.writeString(store, accountId + "\t" + itemId + "\t" + System.currentTimeMillis() + "\t" + url + "\n",
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new ApiException(ApiException.Result.PROTOCOL_ERROR);
		}
	}

	public int countByUrl(int days, String url) {
		return (int) records(days).stream().filter(r -> r[3].equals(url)).count();
	}

	public int countRecent(int days) {
		return records(days).size();
	}

	private List<String[]> records(int days) {
		long since = System.currentTimeMillis() - days * 86400000L;
		try {
			if (days <= 0 || !Files.exists(store)) {
				return List.of();
			}
			return Files.readAllLines(store).stream().map(l -> l.split("\t", 4))
					.filter(r -> r[0].equals(accountId) && Long.parseLong(r[2]) > since).toList();
		} catch (IOException e) {
			throw new ApiException(ApiException.Result.PROTOCOL_ERROR);
		}
	}
}
