/*
 * End-to-end tests that run NewDisplay in headless Chrome against MarketSite on a free local port,
 * with API records written to a temp file. start writes sheet.csv and the display folders in the
 * working directory and logs in once. All tests share that NewDisplay, sheet and user and use
 * different rows, and a test that changes a system property restores it afterwards.
 */
package com.almevan.newDisplayTool;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.remote.RemoteWebDriver;

import com.sun.net.httpserver.HttpServer;

import market.MarketSite;
import net.buyerassist.api.ApiException;
import net.buyerassist.api.ApiSession;

public class NewDisplayTest {

	private static HttpServer site;
	private static NewDisplay newDisplay = new NewDisplay();
	private static List<CsvItem> sheet;
	private static User user;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port; the login token is "token", the user id 777 and
		// the listing limit 100.
		site = MarketSite.start(0, "token", "777", 100);
		System.setProperty("site", "http://localhost:" + site.getAddress().getPort());
		System.setProperty("headless", "true");
		// Account 5 owns the records written by the tests, and the linked id 777 matches the
		// site's user, so login passes.
		System.setProperty("buyerassist.account", "5");
		System.setProperty("buyerassist.almevan", "777");
		System.setProperty("buyerassist.store", Files.createTempFile("records", ".tsv").toString());
		String csv = "header\n";
		// Six rows, a to f, each with an image except d. Row b reuses a's source URL, and row c
		// has price "abc" in column 20; the memo sits in column 23.
		for (String folder : "abcdef".split("")) {
			if (!folder.equals("d")) {
				Files.createDirectories(Path.of("display", folder));
				Files.writeString(Path.of("display", folder, "1.jpg"), "x");
			}
			csv += folder + ",鞄" + folder + ",,,,,,,https://shop.example/" + folder.replace('b', 'a') + ",,,,,,,,,,,,"
					+ (folder.equals("c") ? "abc" : "1000") + ",,,メモ\n";
		}
		Files.writeString(Path.of("sheet.csv"), csv);
		sheet = CsvItem.read(new File("sheet.csv"));
		// Later tests rely on this single login.
		user = new User(newDisplay.login("mail@example.com", "token"));
		assertEquals("777", user.getUserId());
	}

	@AfterClass
	public static void stop() {
		newDisplay.finallySetting();
		site.stop(0);
	}

	private static int display(int row) {
		return newDisplay.newDisplay(sheet.get(row), user, 30);
	}

	@Test
	public void loginRefusesAMissingOrWrongTokenAndAnUnlinkedUser() {
		for (String token : new String[] { null, "wrong" }) {
			NewDisplay other = new NewDisplay();
			// Both a missing and a wrong token must make login return null rather than throw.
			assertNull(other.login("mail@example.com", token));
			other.finallySetting();
		}
		// With a different linked id, login must throw and end its browser session; the id is
		// restored before the check so later logins still work.
		System.setProperty("buyerassist.almevan", "778");
		NewDisplay other = new NewDisplay();
		assertThrows(ApiException.class, () -> other.login("mail@example.com", "token"));
		System.setProperty("buyerassist.almevan", "777");
		assertNull(((RemoteWebDriver) other.getSalePage().getDriver()).getSessionId());
	}

	@Test
	public void listsOrDraftsARowAndRejectsItsDuplicate() throws Exception {
		assertEquals(SalePage.SALE_SUCCESS, display(0));
		// Row a's URL is recorded exactly once, and the display log gains a line with its folder
		// and name.
		assertEquals(1, ApiSession.current().countByUrl(30, "https://shop.example/a"));
		assertTrue(Files.readString(Path.of(Config.ERROR_DISPLAY_FILE)).contains(",a,鞄a\n"));
		// Row b repeats a's URL within 30 days, so it is refused; rereading the file shows the
		// error was saved with the source-URL column label.
		assertEquals(SalePage.DUPLICATION_ERROR, display(1));
		assertTrue(CsvItem.read(new File("sheet.csv")).get(1).error.startsWith("仕入先URL: 30日以内"));

		// display=false turns listing into a draft save; clearing it afterwards keeps other tests
		// listing.
		System.setProperty("display", "false");
		assertEquals(SalePage.DRAFT_SUCCESS, display(4));
		System.clearProperty("display");
	}

	@Test
	public void reportsABadCellAndASiteErrorWithAScreenshot() {
		// Row c's bad price gives INVALID with a price-labelled error and a screenshot named after
		// the folder.
		assertEquals(SalePage.INVALID, display(2));
		assertTrue(sheet.get(2).error.startsWith("価格: "));
		assertTrue(new File("img/c.png").exists());
		// Row d has no images, so the site's missing-image error ends up on its own line in the
		// row's error, with a screenshot.
		assertEquals(SalePage.ERROR, display(3));
		assertTrue(sheet.get(3).error.contains("\n商品画像を登録してください\n"));
		assertTrue(new File("img/d.png").exists());
	}

	@Test
	public void retriesOnlyTheRegistrationThatFailedAndTakesAScreenshot() {
		String store = System.getProperty("buyerassist.store");
		// A store path inside a missing folder makes recording fail; the second run must then
		// succeed, keep the memo and record the URL once.
		System.setProperty("buyerassist.store", "missing/records.tsv");
		assertThrows(ApiException.class, () -> display(5));
		System.setProperty("buyerassist.store", store);
		assertEquals(SalePage.SALE_SUCCESS, display(5));
		assertEquals("メモ", sheet.get(5).memo);
		assertEquals(1, ApiSession.current().countByUrl(30, "https://shop.example/f"));
		// A single link titled 鞄f on the items page shows that the retry did not list the item
		// twice on the site.
		newDisplay.screen(new File("img/items.png"), System.getProperty("site") + "/items");
		assertTrue(new File("img/items.png").exists());
		assertEquals(1, newDisplay.getSalePage().getDriver().findElements(By.linkText("鞄f")).size());
	}

	@Test
	public void stopsAtTheListingLimits() throws Exception {
		String url = System.getProperty("site");
		// A second site with limit 0 makes the exhibit page report the limit at once.
		HttpServer full = MarketSite.start(0, "token", "777", 0);
		System.setProperty("site", "http://localhost:" + full.getAddress().getPort());
		assertEquals(SalePage.LIMIT_ERROR, display(3));
		System.setProperty("site", url);
		full.stop(0);

		// Records under account 9 go to the same store without touching account 5's counts: 500 of
		// them stay within the limit, and the 501st exceeds it.
		System.setProperty("buyerassist.account", "9");
		for (int i = 1; i <= 500; i++) {
			ApiSession.current().createItem(String.valueOf(i), "https://shop.example/" + i);
		}
		assertFalse(newDisplay.isTooMuchDisplay("777"));
		ApiSession.current().createItem("501", "https://shop.example/501");
		assertTrue(newDisplay.isTooMuchDisplay("777"));
		System.setProperty("buyerassist.account", "5");
	}

	@Test
	public void movesAFinishedFolder() throws Exception {
		Item item = new Item();
		// A unique name, so no folder from an earlier run already sits in finish or display.
		item.setItemId("m" + System.nanoTime());
		Files.createDirectories(Path.of("display", item.getItemId()));
		newDisplay.moveToFinish(item);
		assertTrue(new File("finish", item.getItemId()).isDirectory());
		assertFalse(new File("display", item.getItemId()).exists());
	}
}
