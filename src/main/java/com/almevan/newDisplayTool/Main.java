/*
 * Command-line run: reads the sheet, logs in, refuses to start when the account is over its
 * listing limit, then lists each runnable row in order. The sheet file is saved after every row,
 * so a crash keeps earlier results. Setup failures show a dialog and exit with status 1.
 */
package com.almevan.newDisplayTool;

import java.io.File;
import java.util.List;

import javax.swing.JFrame;

import net.buyerassist.api.ApiException;

/**
 * 出品シートの商品を順に出品する。
 * 引数: 出品シート メールアドレス ログイントークン [重複チェックの日数]
 */
public class Main {

	public static void main(String[] args) throws Exception {
		List<CsvItem> sheet = CsvItem.read(new File(args[0]));
		// Duplicate-check window in days: the optional fourth argument, else 30; non-numeric text
		// throws.
		int days = args.length > 3 ? Integer.parseInt(args[3]) : 30;
		NewDisplay newDisplay = new NewDisplay();
		String userId = null;
		try {
			userId = newDisplay.login(args[1], args[2]);
		} catch (ApiException e) {
			// stop exits the JVM, so after this the null check below is never reached.
			stop(newDisplay, "このユーザーIDは買付支援のアカウントと連携していません。");
		}
		if (userId == null) {
			stop(newDisplay, "ログインできませんでした。ログイントークンを確認してください。");
		}
		if (newDisplay.isTooMuchDisplay(userId)) {
			stop(newDisplay, "出品件数が上限を超えています。時間をおいてから出品してください。");
		}
		User user = new User(userId);
		for (CsvItem row : sheet) {
			if (!ItemRegistration.runnable(row)) {
				continue;
			}
			try {
				int status = newDisplay.newDisplay(row, user, days);
				// Leaves the loop before storing the status or saving, so this row and all later
				// ones stay as they were.
				if (status == SalePage.LIMIT_ERROR) {
					break;
				}
				row.status = status;
				row.apiFailed = false;
				// Every error code in SalePage is negative, so only positive results move the
				// item's folder to finish.
				if (status > 0) {
					Item item = new Item();
					item.setItemId(row.folder);
					newDisplay.moveToFinish(item);
				}
			} catch (ApiException e) {
				ItemRegistration.failed(row, e);
			}
			// Rewrites the whole sheet file, not just this row.
			row.update();
		}
		JFrame frame = new JFrame();
		frame.setAlwaysOnTop(true);
		newDisplay.finallySetting(frame);
		System.exit(0);
	}

	private static void stop(NewDisplay newDisplay, String message) {
		NewDisplay.showDialog(message);
		newDisplay.getSalePage().getDriver().quit();
		System.exit(1);
	}
}
