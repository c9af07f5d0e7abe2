/*
 * Records in a row's memo whether a listed item still needs registering with its supplier URL, so
 * that a rerun can finish the registration without listing the item again. After listing, pending
 * appends a trailer holding status, item id and account id; retry reads that trailer, checks the
 * account, registers, and then strips it. failed and runnable use the memo trailers and apiFailed
 * to decide whether a row may run again. A trailer saying the item id was unreadable blocks any
 * rerun.
 */
package com.almevan.newDisplayTool;

import java.net.URI;
import java.util.function.BiConsumer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.buyerassist.api.ApiException;

final class ItemRegistration {
    private static final Logger LOG = Logger.getLogger("com.almevan.newDisplayTool.api");
    // Memo trailer: listing status, item id, account id of a listing whose registration is still pending
    private static final Pattern PENDING =
            Pattern.compile("\\n\\[BUYER_ASSIST_PENDING:(20|30):([1-9][0-9]{0,9}):([1-9][0-9]{0,9})\\]$");
    /**
     * Must stay the memo's last text, because listedUnknown checks it with endsWith.
     */
    private static final String LISTED_UNKNOWN = "\n[BUYER_ASSIST_LISTED_UNKNOWN_ID]";

    private ItemRegistration() {
    }

    /**
     * URI.create throws IllegalArgumentException on bad syntax, which becomes false. getPort is -1
     * when no port is given, so default ports pass.
     */
    static boolean validUrl(String url) {
        if (url == null || url.isBlank() || url.length() > 4096) {
            return false;
        }
        try {
            URI uri = URI.create(url);
            return ("http".equalsIgnoreCase(uri.getScheme())
                    || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getUserInfo() == null && uri.getPort() <= 65535;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * An invalid URL only logs and returns, so retry checks the URL itself first and turns it into
     * an error.
     */
    static void register(String itemId, String url, BiConsumer<String, String> create) {
        if (!validUrl(url)) {
            LOG.warning("仕入先URLが空欄またはHTTP(S) URLでないため商品登録を省略します。在庫・件数の照合対象になりません。");
            return;
        }
        create.accept(itemId, url);
    }

    static String itemId(String value) {
        if (value == null) {
            return null;
        }
        // For example, " 00123 " becomes "123". "000" strips to "", fails the match and is
        // returned as given.
        String result = value.strip().replaceFirst("^0+", "");
        return result.matches("[1-9][0-9]{0,9}") ? result : value;
    }

    static void pending(CsvItem row, String itemId, int status, String accountId) {
        String memo = row.memo == null ? "" : row.memo;
        // The ids must fit the PENDING groups, so that the trailer written below can be found
        // later.
        if (itemId == null || !itemId.matches("[1-9][0-9]{0,9}")
                || accountId == null || !accountId.matches("[1-9][0-9]{0,9}")) {
            LOG.warning("出品後に読んだ商品IDが不正です itemId=\"" + itemId + "\"");
            // The memo is marked before throwing so that failed sees listedUnknown and stops
            // reruns.
            row.memo = memo + LISTED_UNKNOWN;
            throw new ApiException(ApiException.Result.PROTOCOL_ERROR);
        }
        row.memo = memo + "\n[BUYER_ASSIST_PENDING:" + status + ":" + itemId + ":" + accountId + "]";
    }

    static boolean listedUnknown(CsvItem row) {
        return row.memo != null && row.memo.endsWith(LISTED_UNKNOWN);
    }

    static boolean hasPending(CsvItem row) {
        return PENDING.matcher(row.memo == null ? "" : row.memo).find();
    }

    static int retry(CsvItem row, String accountId, BiConsumer<String, String> create) {
        Matcher matcher = PENDING.matcher(row.memo == null ? "" : row.memo);
        if (!matcher.find()) {
            throw new IllegalStateException();
        }
        if (!matcher.group(3).equals(accountId)) {
            throw new ApiException(ApiException.Result.FORBIDDEN);
        }
        if (!validUrl(row.url)) {
            throw new ApiException(ApiException.Result.INVALID_ARGUMENT);
        }
        // The trailer is removed only after create returns without throwing, so a failed
        // registration keeps it for the next retry.
        register(matcher.group(2), row.url, create);
        int status = Integer.parseInt(matcher.group(1));
        completed(row);
        row.apiFailed = false;
        LOG.info("出品済み商品の登録を完了しました。BUYMAへの再出品は行っていません。");
        return status;
    }

    static void completed(CsvItem row) {
        Matcher matcher = PENDING.matcher(row.memo == null ? "" : row.memo);
        if (matcher.find()) {
            // The cut starts at the trailer's leading newline, so the memo is restored exactly.
            row.memo = row.memo.substring(0, matcher.start());
        }
    }

    static boolean runnable(CsvItem row) {
        if (listedUnknown(row)) {
            return false;
        }
        // An unknown-id trailer overrides WAIT, apiFailed and a pending trailer.
        return row.status == SalePage.WAIT || row.apiFailed || hasPending(row);
    }

    static void failed(CsvItem row, ApiException error) {
        row.status = SalePage.ERROR;
        if (listedUnknown(row)) {
            // A false apiFailed together with the unknown-id trailer keeps runnable false.
            row.apiFailed = false;
            row.label = "出品済み・商品ID不明";
            row.error = row.label
                    + ": ALMEVAN の出品一覧で確かめてください。重複を防ぐため再実行しません。";
            row.addWarn(8, row.error);
            LOG.warning(row.label + " result=" + error.result() + " requestId=" + error.requestId());
            return;
        }
        // A true apiFailed lets runnable admit the row again. With a pending trailer, that rerun
        // goes through retry.
        row.apiFailed = true;
        row.label = hasPending(row) ? "出品済み・登録失敗" : "エラー";
        row.error = row.label + ": " + error.getMessage();
        row.addWarn(8, row.error
                + (hasPending(row) ? " 再実行では商品登録だけを再試行します。" : " 再実行できます。"));
        LOG.warning(row.label + " result=" + error.result() + " requestId=" + error.requestId());
    }
}
