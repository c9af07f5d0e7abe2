package net.buyerassist.api;

import java.util.UUID;

/**
 * 買付支援APIの代わり: APIの呼び出しが失敗したことを表す例外。
 */
public class ApiException extends RuntimeException {

	public enum Result {
		PROTOCOL_ERROR, FORBIDDEN, INVALID_ARGUMENT
	}

	private final Result result;

	private final String requestId = UUID.randomUUID().toString();

	public ApiException(Result result) {
		super(result.name());
		this.result = result;
	}

	public Result result() {
		return result;
	}

	public String requestId() {
		return requestId;
	}
}
