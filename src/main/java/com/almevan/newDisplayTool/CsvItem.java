/*
 * Holds one listing-sheet row: all raw cells plus parsed copies of the columns the tool reads or
 * changes. read gives every row the same list and file, so update on any row rewrites the whole
 * sheet. Before writing, it copies memo, status, the API-failure flag, error and warning back into
 * their cells. addError and addWarn append messages labelled with the column header.
 */
package com.almevan.newDisplayTool;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvException;

public class CsvItem {

	/**
	 * The index of each header is the cell index used throughout, and addError and addWarn label
	 * messages with HEADER[col], so col must lie in 0..28.
	 */
	static final String[] HEADER = { "フォルダ", "商品名", "商品コメント", "カテゴリ", "ブランド", "モデル", "シーズン", "タグ", "仕入先URL", "型番",
			"テーマ", "色", "サイズ", "色・サイズ補足", "在庫", "配送方法", "購入期限", "買付地", "購入店", "発送地", "価格", "参考価格", "関税込み", "メモ", "買付先を記入",
			"ステータス", "API失敗", "エラー", "警告" };

	final String[] cells;
	String folder;
	String itemName;
	String url;
	String memo;
	int status;
	boolean apiFailed;
	String label;
	String error;
	String warning;
	private File file;
	private List<CsvItem> sheet;

	CsvItem(String... row) {
		// Short rows are padded to the 29 header columns, and the next line turns the padding
		// nulls into empty strings, so the fixed indices never overflow; a one-cell row "a" gets
		// 28 empty cells.
		cells = Arrays.copyOf(row, Math.max(row.length, HEADER.length));
		Arrays.setAll(cells, i -> cells[i] == null ? "" : cells[i]);
		folder = cells[0];
		itemName = cells[1];
		url = cells[8];
		memo = cells[23];
		// An empty status cell means WAIT (10); any other text must parse as an integer or the
		// constructor throws NumberFormatException.
		status = cells[25].isEmpty() ? SalePage.WAIT : Integer.parseInt(cells[25]);
		// Any text counts as a failed API call; update writes "1" or an empty cell back.
		apiFailed = !cells[26].isEmpty();
		error = cells[27];
		warning = cells[28];
	}

	/**
	 * 出品シートを読み込む。
	 */
	public static List<CsvItem> read(File file) throws IOException, CsvException {
		List<CsvItem> sheet = new ArrayList<>();
		try (CSVReader reader = new CSVReader(Files.newBufferedReader(file.toPath()))) {
			// Drops the first line whatever it holds, since update always writes HEADER there.
			reader.skip(1);
			for (String[] line : reader.readAll()) {
				CsvItem row = new CsvItem(line);
				row.file = file;
				row.sheet = sheet;
				sheet.add(row);
			}
		}
		return sheet;
	}

	/**
	 * 出品シート全体をファイルに書き戻す。
	 */
	public void update() {
		// Only works on rows made by read, which set file and sheet; the file is truncated and
		// every row of the shared list is rewritten.
		try (CSVWriter writer = new CSVWriter(Files.newBufferedWriter(file.toPath()))) {
			writer.writeNext(HEADER);
			for (CsvItem row : sheet) {
				row.cells[23] = row.memo;
				row.cells[25] = String.valueOf(row.status);
				row.cells[26] = row.apiFailed ? "1" : "";
				row.cells[27] = row.error;
				row.cells[28] = row.warning;
				writer.writeNext(row.cells);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void addError(int col, String message) {
		error = join(error, HEADER[col] + ": " + message);
	}

	public void addWarn(int col, String message) {
		warning = join(warning, HEADER[col] + ": " + message);
	}

	private static String join(String text, String line) {
		// An empty text yields just the new line, otherwise lines are joined by "\n": addError(20,
		// "x") on an empty error gives "価格: x", and a second call appends after a line break.
		return text.isEmpty() ? line : text + "\n" + line;
	}
}
