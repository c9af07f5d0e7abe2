/*
 * Lists one spreadsheet row on the marketplace's listing page through a browser page object, and
 * covers the login, browser start and shutdown around that work. newDisplay checks for a pending
 * registration, checks for duplicate supplier URLs through the API session, converts the row into
 * an Item and has exhibitItem fill the form. It then lists the item or saves a draft, records the
 * new item id, and turns failures into status codes and errors written back on the row. Every
 * method shares the one salePage, which startBrowser or login must start first.
 */
package com.almevan.newDisplayTool;

import java.io.File;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.buyerassist.api.ApiException;
import net.buyerassist.api.ApiSession;
import net.monokoko.lang.MyException;

import old.display.Utility;

/**
 * Holds the page object used by every method; setSalePage swaps it, so it should be replaced only
 * before the browser is started.
 */
public class NewDisplay {

	protected SalePage2018 salePage = new SalePage2018();

	private boolean beforeSaleCheck = false;

	private boolean userFilter = false;

	private static String csvErrorMessage = "<html>出品シートにエラーが見つかりました。<br>" + "<a href='http://goo.gl/nb3RZ8'>出品ツールの利用診断をお試しください。</a></html>";

	public SalePage getSalePage() {
		return salePage;
	}

	public boolean isBeforeSaleCheck() {
		return beforeSaleCheck;
	}

	public boolean isUserFilter() {
		return userFilter;
	}

	/**
	 * BUYMAへ商品登録、商品確認を行う。
	 *
	 * @return 出品結果のステータス
	 */
	public int newDisplay(CsvItem csvItem, User user, int dateRange) {

		// A row whose earlier registration is still pending is only retried, and that result is
		// returned; the page is not filled again.
		if (ItemRegistration.hasPending(csvItem)) {
			return ItemRegistration.retry(csvItem, ApiSession.current().accountId(),
					(id, url) -> ApiSession.current().createItem(id, url));
		}

		// This flag gates both duplicate checks and the registration of the new item id further
		// down.
		boolean item_registration = ItemRegistration.validUrl(csvItem.url);

		if (!item_registration) {
			salePage.getLog().getLogger().warning("仕入先URLが空欄またはHTTP(S) URLでないため商品登録を省略します。在庫・件数の照合対象になりません。");
		}

		salePage.getLog().getLogger()
				.info(String.format("[出品開始] フォルダ:%s 商品名:%s URL:%s", csvItem.folder, csvItem.itemName, csvItem.url != null ? csvItem.url : "なし"));

		if (item_registration) {
			// The duplicate check runs before any browser work. With dateRange 30 and the same URL
			// listed 20 days ago, the row gets error 8 and DUPLICATION_ERROR is returned.
			if (ApiSession.current().countByUrl(dateRange, csvItem.url) > 0) {
				csvItem.addError(8, dateRange + "日以内に出品した商品と「仕入先URL」が同じです。\n"
						+ "この商品を出品する場合はツールの画面下にある「xx日以内に出品した商品は除外する」の期間を0にしてください。");
				csvItem.update();
				salePage.getLog().getLogger().info("[スキップ] 既に出品済みの商品です。 フォルダ:" + csvItem.folder);
				return SalePage.DUPLICATION_ERROR;
			}
		}

		ItemConverter itemConverter = new ItemConverter();

		Item item = new Item();

		try {
			item = itemConverter.convertToItem(csvItem);
		} catch (MyException e) {
			salePage.getLog().getLogger().log(Level.WARNING, e.getMessage(), e);

			// 変換エラー時のスクリーンショット
			File errorImage = new File(Config.ERROR_IMG_FOLDER + File.separator + csvItem.folder + ".png");
			salePage.takeScreenShot(errorImage);

			item.setStatus(SalePage.ERROR);
			csvItem.addError(e.pos, e.getMessage());
			csvItem.update();
			// The error is recorded at the position carried by the exception, and the row is saved
			// before INVALID is returned.
			return SalePage.INVALID;

		}

		try {

			long start = System.currentTimeMillis();
			// A failure while opening or filling the page is retried once after five seconds; a
			// second failure goes to the outer catches.
			try {
				salePage.openExhibitPage();
				if (salePage.isLimit()) {
					return SalePage.LIMIT_ERROR;
				}

				exhibitItem(item); // 新出品画面への出品
			} catch (Exception e) {
				// 失敗したら一度だけやり直す
				salePage.getLog().getLogger().log(Level.WARNING, e.getMessage(), e);
				salePage.sleep(5000);
				salePage.openExhibitPage();
				exhibitItem(item);
			}
			long end = System.currentTimeMillis();
			// Elapsed time is logged in whole seconds, so 12500 ms logs as 12.
			salePage.getLog().getLogger().info(String.format("[出品処理] %dsec フォルダ:%s", (end - start) / 1000, csvItem.folder));

			salePage.interval(); // 出品間隔をあける

			// Only an item whose status is still 0 after filling goes on to submission.
			if (item.getStatus() == 0) {

				// 重複チェック
				if (item_registration) {
					// The check is repeated after filling and the interval, to catch a listing
					// with the same URL that appeared in the meantime.
					if (ApiSession.current().countByUrl(dateRange, csvItem.url) > 0) {
						csvItem.addError(8, "既に出品済みの商品です。");
						csvItem.update();
						salePage.getLog().getLogger().info("[スキップ] 出品処理中に重複検出。フォルダ:" + csvItem.folder);
						return SalePage.DUPLICATION_ERROR; // 重複エラー
					}
				}

				int status = 0;

				if (Config.isDisplay()) {
					// Without the listing setting, status stays 0 and the draft branch below
					// decides the result.
					status = salePage.sale(item.getItemId()); // 出品ボタンを押す
				}

				// 出品しなかった、または出品に失敗した場合は下書き保存する
				if (status != SalePage.SALE_SUCCESS) {
					status = salePage.save(); // 下書きボタンを押す
				}

				// 端末からのアクセス確認画面が終わるまで待機する。
				salePage.waitThisPage("ご利用の端末からアクセス", 600000);

				item.setStatus(status);
				// A positive status means the item was listed or saved, so its new id is read back
				// from the page by title.
				if (item.getStatus() > 0) {

					String newItemId = salePage.readNewItemId(item.getTitle().getName());
					item.setItemId(ItemRegistration.itemId(newItemId));
					if (item_registration) {
						// The row is marked pending before insertNewItem and completed after it.
						// If registration throws, the row stays pending and the hasPending branch
						// retries it on the next run.
						ItemRegistration.pending(csvItem, item.getItemId(), item.getStatus(), ApiSession.current().accountId());
						insertNewItem(item, user.getUserId());
						ItemRegistration.completed(csvItem);
					}

					// 処理した商品をログする
					String line = item.getItemId() + "," + csvItem.folder + "," + csvItem.itemName + "\n";
					// Appends one line of item id, folder and item name to the processed-item
					// file.
					Utility.writeFile(Config.ERROR_DISPLAY_FILE, line, true);

				}

				// エラーが起きた場合は画面のエラーを読み取って例外にする
				if (item.getStatus() == SalePage.ERROR || item.getStatus() == SalePage.DRAFT_ERROR) {

					// The header is prefixed only when the page showed an error text; the thrown
					// MyException is caught below and stored on the row.
					String message = salePage.readErrorMessages();
					if (message.length() != 0) {
						message = "BUYMAの出品画面に表示されていたエラーは以下の通りです。\n\n" + message;
					}

					message += "\n画面左下の「エラーを確認」のimgからエラー発生時BUYMAの出品画面をご確認いただけます。\n"
							+ "また、再出品-ファイル名.csv はエラーが発生した商品だけをまとめた出品シートです。修正・再出品がスムーズに行なえます。\n"
							+ "\n※ 画面が切り替わるタイミングと自動操作のタイミングでエラーが発生することがあります。\n"
							+ "再出品シートで出品し直していただくことで問題なく出品が行なえます。\n"
							+ "\n出品シートの入力方法は出品シートの画面下にある「使い方」シートをご確認ください。\n"
							+ "\n出品シートを修正しても問題が解決しない場合は「再出品シート」を添付のうえSAMPLE SUPPORTまでお問い合わせください。";
					throw new MyException(message);
				}
			}

		} catch (ApiException e) {
			// API failures are rethrown unchanged, so they abort the caller instead of being
			// counted as an item error.
			throw e;
		} catch (MyException e) {
			salePage.getLog().getLogger().log(Level.WARNING, e.getMessage(), e);
			takeScreenshot(csvItem.folder);
			item.setStatus(SalePage.ERROR);
			csvItem.addError(e.pos, e.getMessage());
			csvItem.update();
		} catch (Exception e) {
			// Unexpected exceptions close the tab and mark ERROR, but add no error to the row.
			salePage.getLog().getLogger().log(Level.SEVERE, "[出品エラー] フォルダ:" + csvItem.folder, e);

			takeScreenshot(csvItem.folder);

			// 例外エラーが起きた場合はタブを閉じて次の画面への準備をする
			salePage.removeThisPage();
			item.setStatus(SalePage.ERROR);
		} finally {
			// Runs on every path, including the early returns inside the try, where the logged
			// item status can differ from the value returned.
			salePage.getLog().getLogger()
					.info(String.format("[出品結果] フォルダ:%s ステータス:%d", csvItem.folder, item.getStatus()));
		}
		return item.getStatus();

	}

	private void takeScreenshot(String filename) {
		File errorItemImage = new File(Config.ERROR_IMG_FOLDER + File.separator + filename + ".png");
		salePage.takeScreenShot(errorItemImage);
	}

	public String login(String mail, String token) {

		// The browser starts before the token check, so a null token or a rejected cookie still
		// leaves it running. On ApiException the driver quits before the rethrow.
		startBrowser(Config.isHeadlessMode());

		if (token == null) {
			return null;
		}

		if (!salePage.setAlmevanCookie(token)) {
			return null;
		}
		Almevan.saveCookie(mail, token);

		String userId = salePage.readUserId();
		salePage.getLog().getLogger().info("userId:" + userId);
		try {
			ApiSession.current().verifyAlmevanId(userId);
		} catch (ApiException e) {
			salePage.getDriver().quit();
			throw e;
		}

		salePage.getLog().getLogger().info(String.format("JarFilePath:%s", Utility.getJarFilePath()));

		return userId;
	}

	/**
	 * ダイアログを表示する。
	 */
	public static void showDialog(String message) {
		JFrame frame = new JFrame();
		// The temporary frame is kept on top so the dialog appears above other windows, then
		// reset.
		frame.setAlwaysOnTop(true);
		JOptionPane.showMessageDialog(frame, message);
		frame.setAlwaysOnTop(false);
	}

	/**
	 * SalePageを設定する。
	 */
	public void setSalePage(SalePage2018 salePage) {
		this.salePage = salePage;
	}

	/**
	 * 出品処理を行う。
	 */
	public boolean exhibitItem(Item item) {

		// Fields are filled in a fixed order: photos first with the guide closed, brand before
		// style number, color and size selection before their description, and price before
		// reference price. Failures surface as exceptions, not as a false return.
		salePage.uploadImage(item.getItemId());
		salePage.closeGuide(); // 写真アップロードガイドを閉じる
		salePage.writeTitle(item.title.getName());
		salePage.writeComment(item.comment.getText());
		salePage.selectCategory(item.getCategory());
		salePage.selectBrand(item.brand.getName(), false);
		salePage.selectModel(item.getModel());
		salePage.selectSeason(item.season.getTerm());
		salePage.selectTag(item.getTag().getTags());
		salePage.writeStyleNo(item.brand.getName(), item.getStyleNo());
		salePage.selectTheme(item.theme.name);
		salePage.selectColorSize(item.colorSize);
		salePage.writeColorSize(item.colorSize.getColorDesc());
		salePage.writeStock(item.getAmount());
		salePage.selectMethod(item.shipping.getShippingNames());
		salePage.writeDeadLine(item.date.getDeadline());
		salePage.selectImportFrom(item.getImportFrom());
		salePage.writeShopName(item.getShipping().getBuyShopName());
		salePage.selectShipFrom(item.getShipFrom());
		salePage.writePrice(item.price.getPrice());
		salePage.setReferencePrice(item.price.getPrice(), item.price.getReferencePrice());
		salePage.selectTariff(item.getTariff());
		salePage.writeMemo(item.getMemo());
		salePage.writeBuyingInfo(item.getWriteBuying(), item.getBuying());
		return true;

	}

	/**
	 * 出品した商品のうち、過去daysの範囲に絞り出品件数をカウントして返す。
	 *
	 */
	public int countUserItems(String userId, int days) {
		// The count comes from the current API session for the last days days.
		int count = ApiSession.current().countRecent(days);
		salePage.getLog().getLogger().info(String.format("User listed %d items within %d days", count, days));
		return count;
	}

	/**
	 * 後処理を行う。
	 *
	 */
	public void finallySetting(JFrame frame) {
		String message = "%s処理が終わりました。%sができていない商品をクリックすると解決方法が画面下に表示されます。\n\nエラー発生時の解決方法は「Q&A」をご確認ください\n"
				+ "「エラーを確認」からエラーが出た商品だけをまとめた再出品シートをご利用いただけます。商品情報の編集・再出品をスムーズに行なえます。\n"
				+ "「img」フォルダにはエラー発生時のBUYMAの画面が保存されています。\n\n"
				+ "出品エラーに関するお問い合わせの際は次の情報を添えてLINEか support@mail.example にお問い合わせください。\n"
				+ "１．どのような時にどんなエラーが出たか　２．(再)出品シート　３．画面下のエラーメッセージ　４．エラー発生時のBUYMAの画面";

		// The word fills both %s placeholders of the message.
		String condition = null;
		if (Config.isDisplay()) {
			condition = "出品";
		} else {
			condition = "下書き";
		}

		JOptionPane.showMessageDialog(frame, String.format(message, condition, condition));
		finallySetting();
	}

	/**
	 * 後処理を行う。
	 *
	 */
	public void finallySetting() {
		// A short pause comes before the driver quits, and the browser is unusable after this.
		salePage.sleep(500);
		salePage.getDriver().quit();
		Utility.print("Finish!");
	}

	/**
	 * Webブラウザを開き、設定を行う
	 *
	 */
	public void startBrowser(boolean headless) {
		// The OS name is only logged.
		String os = System.getProperty("os.name").toLowerCase();
		salePage.getLog().getLogger().info("OS: " + os);
		salePage.startChrome(headless);
		salePage.setWindowSize(1200, 1200);
	}

	/**
	 * 指定した画面のスクリーンショットを撮り、outに保存する。
	 */
	public void screen(File out, String url) {
		salePage.takeScreenShot(out, url);
	}

	public void insertNewItem(Item item, String userId) {
		// The item id and buying value go to createItem through a callback.
		ItemRegistration.register(item.getItemId(), item.getBuying(), (id, url) -> ApiSession.current().createItem(id, url));
	}

	/**
	 * 出品完了した商品IDのフォルダをdisplayからfinishに動かす。
	 *
	 * @param item
	 */
	public void moveToFinish(Item item) {
		// Moves the folder named by the item id from the display folder to the finish folder.
		Utility.move(Config.DISPLAY_FOLDER + File.separator + item.getItemId(),
				Config.FINISH_FOLDER + File.separator + item.getItemId());
	}

	public boolean isTooMuchDisplay(String userId) {
		// 30日 5000件超え
		if (countUserItems(userId, 30) > 5000) {
			return true;
		}
		// 直近1日 500件超え
		if (countUserItems(userId, 1) > 500) {
			return true;
		}
		return false;
	}

}
