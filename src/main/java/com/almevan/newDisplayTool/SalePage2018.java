/*
 * Fills the listing form on the exhibit page and submits it as a sale or a draft, then reads back
 * the result page, the new item id and the error messages. Every field is found by its name
 * attribute. Text goes through input, which clears before typing so a second write replaces the
 * value, and checkboxes go through check. openExhibitPage must come first, because each write
 * looks up elements on the current page and findElement throws when a field is missing.
 */
package com.almevan.newDisplayTool;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class SalePage2018 extends SalePage {

	public void openExhibitPage() {
		driver.get(Config.getSite() + "/exhibit");
	}

	public boolean isLimit() {
		// The page reports the listing limit by showing an element with id limit.
		return !driver.findElements(By.id("limit")).isEmpty();
	}

	/**
	 * displayフォルダ内の商品フォルダにある画像をすべてアップロードする。
	 */
	public void uploadImage(String folder) {
		// Only regular files in display/<folder> are sent; a missing folder gives null and an
		// empty one gives nothing, so in both cases no upload happens.
		File[] images = new File(Config.DISPLAY_FOLDER, folder).listFiles(File::isFile);
		if (images != null && images.length > 0) {
			// Selenium sends several files to one multiple file input as absolute paths joined by
			// newlines.
			String paths = Arrays.stream(images).map(File::getAbsolutePath).collect(Collectors.joining("\n"));
			driver.findElement(By.name("image")).sendKeys(paths);
		}
	}

	public void closeGuide() {
		// findElements avoids an exception when no guide is shown, and every match is clicked.
		driver.findElements(By.id("closeGuide")).forEach(WebElement::click);
	}

	public void writeTitle(String title) {
		input("title", title);
	}

	public void writeComment(String comment) {
		input("comment", comment);
	}

	public void selectCategory(String category) {
		input("category", category);
	}

	public void selectBrand(String brand, boolean retry) {
		input("brand", brand);
	}

	public void selectModel(String model) {
		input("model", model);
	}

	public void selectSeason(String season) {
		input("season", season);
	}

	public void selectTag(List<String> tags) {
		// Joins with "/", reversing how ItemConverter split the tag cell.
		input("tag", String.join("/", tags));
	}

	public void writeStyleNo(String brand, String styleNo) {
		input("styleNo", styleNo);
	}

	public void selectTheme(String theme) {
		input("theme", theme);
	}

	public void selectColorSize(Item.ColorSize colorSize) {
		input("color", String.join("/", colorSize.colors()));
		input("size", String.join("/", colorSize.sizes()));
	}

	public void writeColorSize(String colorDesc) {
		input("colorDesc", colorDesc);
	}

	public void writeStock(int amount) {
		// input writes the number's decimal text, for example 3 as "3".
		input("stock", amount);
	}

	public void selectMethod(List<String> shippingNames) {
		input("method", String.join("/", shippingNames));
	}

	public void writeDeadLine(String deadline) {
		input("deadline", deadline);
	}

	public void selectImportFrom(String importFrom) {
		input("importFrom", importFrom);
	}

	public void writeShopName(String shopName) {
		input("shop", shopName);
	}

	public void selectShipFrom(String shipFrom) {
		input("shipFrom", shipFrom);
	}

	public void writePrice(int price) {
		input("price", price);
	}

	/**
	 * 参考価格は価格より高いときだけ入力する。
	 */
	public void setReferencePrice(int price, int referencePrice) {
		// With price 1000, a reference price of 1000 or the blank-cell value 0 is skipped, while
		// 1200 is entered.
		if (referencePrice > price) {
			input("referencePrice", referencePrice);
		}
	}

	public void selectTariff(boolean tariff) {
		check("tariff", tariff);
	}

	public void writeMemo(String memo) {
		input("memo", memo);
	}

	public void writeBuyingInfo(boolean writeBuying, String buying) {
		// The buying text is written only when the checkbox ends up ticked.
		check("writeBuying", writeBuying);
		if (writeBuying) {
			input("buying", buying);
		}
	}

	public int sale(String itemId) {
		getLog().getLogger().info("出品: " + itemId);
		// The status comes only from whether the response page shows the success text.
		return submit("sale", "出品しました") ? SALE_SUCCESS : ERROR;
	}

	public int save() {
		return submit("draft", "下書き保存しました") ? DRAFT_SUCCESS : DRAFT_ERROR;
	}

	/**
	 * 出品した商品一覧から、titleの商品のうち最も新しいものの商品IDを読む。
	 */
	public String readNewItemId(String title) {
		driver.get(Config.getSite() + "/items");
		// Takes the first link whose text equals the title exactly; it is the newest only if the
		// page lists the newest items first. The id is the href after its last slash, so
		// ".../items/1001" gives "1001".
		List<WebElement> links = driver.findElements(By.linkText(title));
		if (links.isEmpty()) {
			return null;
		}
		String href = links.get(0).getAttribute("href");
		return href.substring(href.lastIndexOf('/') + 1);
	}

	/**
	 * 画面に表示されたエラーを改行でつないで返す。
	 */
	public String readErrorMessages() {
		// Joins the text of every element with class error; with no errors the result is an empty
		// string.
		return driver.findElements(By.className("error")).stream().map(WebElement::getText).collect(Collectors.joining("\n"));
	}

	private boolean submit(String action, String done) {
		// The old html element becomes stale once the response page replaces it, which is how the
		// wait knows the submit finished; after 30 seconds the wait throws TimeoutException
		// instead.
		WebElement page = driver.findElement(By.tagName("html"));
		driver.findElement(By.cssSelector("button[value=" + action + "]")).click();
		new WebDriverWait(driver, Duration.ofSeconds(30)).until(ExpectedConditions.stalenessOf(page));
		return driver.getPageSource().contains(done);
	}

	private void input(String name, Object value) {
		WebElement element = driver.findElement(By.name(name));
		// Clearing first makes each write replace the old value; null is typed as empty text.
		element.clear();
		element.sendKeys(value == null ? "" : value.toString());
	}

	private void check(String name, boolean on) {
		WebElement element = driver.findElement(By.name(name));
		// Clicks only when the state differs, so repeated calls leave the box as requested.
		if (element.isSelected() != on) {
			element.click();
		}
	}
}
