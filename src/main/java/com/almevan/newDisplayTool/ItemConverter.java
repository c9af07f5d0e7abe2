/*
 * Builds an Item from a CsvItem row, checking the item name, the numeric columns and the deadline
 * date. Each failure throws MyException whose position is the sheet column at fault, so the
 * message can be labelled with CsvItem.HEADER. Slash-separated cells become lists, and blank
 * optional numbers become 0.
 */
package com.almevan.newDisplayTool;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import net.monokoko.lang.MyException;

public class ItemConverter {

	/**
	 * @throws MyException 値に変換できない列、または必須なのに空欄の列があるとき。posはその列
	 */
	public Item convertToItem(CsvItem row) throws MyException {
		String[] c = row.cells;
		// Checked before anything else; position 1 is the item-name column.
		if (row.itemName.isBlank()) {
			throw new MyException(1, "商品名を入力してください。");
		}
		Item item = new Item();
		item.itemId = row.folder;
		item.title = new Item.Text(row.itemName);
		item.comment = new Item.Text(c[2]);
		item.category = c[3];
		item.brand = new Item.Text(c[4]);
		item.model = c[5];
		item.season = new Item.Text(c[6]);
		item.tag = new Item.Tag(list(c[7]));
		item.buying = row.url;
		item.styleNo = c[9];
		item.theme = new Item.Theme(c[10]);
		item.colorSize = new Item.ColorSize(list(c[11]), list(c[12]), c[13]);
		item.amount = number(c, 14, false);
		item.shipping = new Item.Shipping(list(c[15]), c[18]);
		item.date = new Item.DeadLine(c[16].strip());
		try {
			if (!c[16].isBlank()) {
				// Parsing only validates, and the stripped text is what gets stored; "2027-01-31"
				// fails here and is reported at column 16.
				LocalDate.parse(item.date.deadline(), DateTimeFormatter.ofPattern("yyyy/MM/dd"));
			}
		} catch (DateTimeParseException e) {
			throw new MyException(16, "日付はyyyy/MM/ddの形式で入力してください。");
		}
		item.importFrom = c[17];
		item.shipFrom = c[19];
		// Price is required, so a blank price cell is an error at column 20; a blank reference
		// price becomes 0.
		item.price = new Item.Price(number(c, 20, true), number(c, 21, false));
		item.tariff = !c[22].isEmpty();
		item.memo = row.memo;
		item.writeBuying = !c[24].isEmpty();
		return item;
	}

	private static List<String> list(String cell) {
		// "S/M" gives [S, M]; split drops trailing empty parts, so "S/M/" gives the same, while a
		// blank cell gives an empty list.
		return cell.isBlank() ? List.of() : List.of(cell.split("/"));
	}

	private static int number(String[] c, int pos, boolean required) throws MyException {
		// Only optional blanks return 0; a required blank cell strips to "" and fails parsing
		// below.
		if (c[pos].isBlank() && !required) {
			return 0;
		}
		try {
			// Surrounding spaces are allowed, but "1,000" or "abc" throws with this column's
			// position.
			return Integer.parseInt(c[pos].strip());
		} catch (NumberFormatException e) {
			throw new MyException(pos, "数値を入力してください。");
		}
	}
}
