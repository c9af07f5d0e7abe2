package market;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 出品サイトの代わりの簡易サーバ。引数: ポート ログイントークン ユーザーID 出品上限数
 */
public class MarketSite {

	private static final String[] FIELDS = { "title", "comment", "category", "brand", "model", "season", "tag", "styleNo",
			"theme", "color", "size", "colorDesc", "stock", "method", "deadline", "importFrom", "shop", "shipFrom", "price",
			"referencePrice", "tariff", "memo", "writeBuying", "buying" };

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]));
	}

	public static HttpServer start(int port, String token, String userId, int limit) throws IOException {
		List<String> items = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ex -> {
			String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
			send(ex, cookie.contains("almevan=" + token) ? "<span id=userId>" + userId + "</span>" : "ログインしてください");
		});
		server.createContext("/items", ex -> send(ex, String.join("<br>", items)));
		server.createContext("/exhibit", ex -> {
			if (!ex.getRequestMethod().equals("POST")) {
				send(ex, items.size() >= limit ? "<p id=limit>出品数の上限に達しました</p>" : form(Map.of()));
				return;
			}
			Map<String, String> values = new HashMap<>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
			}
			String errors = (values.getOrDefault("image", "").isEmpty() ? "<p class=error>商品画像を登録してください</p>" : "")
					+ (values.getOrDefault("title", "").isEmpty() ? "<p class=error>商品名を入力してください</p>" : "");
			if (!errors.isEmpty()) {
				send(ex, errors + form(values));
				return;
			}
			int id = 1001 + items.size();
			items.add(0, "<a href='/items/" + id + "'>" + values.get("title").replace("<", "&lt;") + "</a>");
			send(ex, "<p id=done>" + id + (values.get("action").equals("sale") ? " 出品しました" : " 下書き保存しました") + "</p>");
		});
		server.start();
		return server;
	}

	private static String form(Map<String, String> values) {
		StringBuilder html = new StringBuilder(values.isEmpty() ? "<div id=guide style='position:fixed;inset:0;background:#fff'>"
				+ "写真アップロードガイド<button id=closeGuide onclick='guide.remove()'>閉じる</button></div>" : "");
		html.append("<form method=post>画像 <input type=file name=image multiple><br>");
		for (String field : FIELDS) {
			String value = values.getOrDefault(field, "");
			html.append(field).append(field.equals("tariff") || field.equals("writeBuying")
					? " <input type=checkbox name=" + field + (value.isEmpty() ? "" : " checked") + "><br>"
					: " <textarea name=" + field + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</textarea><br>");
		}
		return html + "<button name=action value=sale>出品する</button><button name=action value=draft>下書き保存</button></form>";
	}

	private static void send(HttpExchange ex, String body) throws IOException {
		byte[] bytes = ("<html><meta charset=utf-8><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
