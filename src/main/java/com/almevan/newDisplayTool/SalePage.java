/*
 * Base Selenium driver for the listing site: starts Chrome, logs in by cookie, reads the user id
 * shown on the page, and offers waiting, tab and screenshot helpers. startChrome must run first,
 * since driver stays null until then. The status codes are shared with the sheet, where CsvItem
 * stores them as text in the status column.
 */
package com.almevan.newDisplayTool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;

import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WindowType;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

public class SalePage {

	/**
	 * Positive codes mean waiting or success and negative ones mean failure; sheets saved earlier
	 * hold these numbers, so changing a value would misread them.
	 */
	public static final int WAIT = 10;
	public static final int SALE_SUCCESS = 20;
	public static final int DRAFT_SUCCESS = 30;
	public static final int ERROR = -1;
	public static final int DRAFT_ERROR = -2;
	public static final int DUPLICATION_ERROR = -3;
	public static final int INVALID = -4;
	public static final int LIMIT_ERROR = -5;

	protected WebDriver driver;

	private final Log log = new Log();

	public Log getLog() {
		return log;
	}

	public WebDriver getDriver() {
		return driver;
	}

	public void startChrome(boolean headless) {
		ChromeOptions options = new ChromeOptions().addArguments("--no-sandbox", "--disable-background-networking");
		if (headless) {
			options.addArguments("--headless=new");
		}
		driver = new ChromeDriver(options);
	}

	public void setWindowSize(int width, int height) {
		driver.manage().window().setSize(new Dimension(width, height));
	}

	/**
	 * ログインCookieを設定する。
	 *
	 * @return ログインできたらtrue
	 */
	public boolean setAlmevanCookie(String token) {
		// Selenium can only add a cookie for the domain of the loaded page, so a site page is
		// opened first and then refreshed to send the cookie.
		driver.get(Config.getSite() + "/");
		driver.manage().addCookie(new Cookie("almevan", token));
		driver.navigate().refresh();
		// Login counts as successful when the reloaded page shows an element with id userId.
		return readUserId() != null;
	}

	public String readUserId() {
		List<WebElement> userId = driver.findElements(By.id("userId"));
		// Text of the first matching element, or null when there is none.
		return userId.isEmpty() ? null : userId.get(0).getText();
	}

	public void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it; the sleep just ends early.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 設定した出品間隔だけ待つ。
	 */
	public void interval() {
		// With the default interval of 0 this returns at once.
		sleep(Config.getInterval());
	}

	/**
	 * 画面にtextが表示されている間、最大timeoutミリ秒待つ。
	 */
	public void waitThisPage(String text, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		// Waits while the text is still on the page and returns at once if it is already gone. It
		// checks once per second, so the wait can run about a second past timeout.
		while (driver.getPageSource().contains(text) && System.currentTimeMillis() < end) {
			sleep(1000);
		}
	}

	/**
	 * 今のタブを閉じ、新しいタブに切り替える。
	 */
	public void removeThisPage() {
		String current = driver.getWindowHandle();
		// Opens the new tab before closing the current one, so the browser keeps a window and the
		// session stays usable.
		String fresh = driver.switchTo().newWindow(WindowType.TAB).getWindowHandle();
		driver.switchTo().window(current).close();
		driver.switchTo().window(fresh);
	}

	public void takeScreenShot(File file) {
		try {
			// getAbsoluteFile ensures that a bare file name still has a parent folder to create.
			file.getAbsoluteFile().getParentFile().mkdirs();
			File shot = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
			Files.copy(shot.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | RuntimeException e) {
			log.getLogger().log(Level.WARNING, "スクリーンショットを保存できませんでした: " + file, e);
		}
	}

	public void takeScreenShot(File file, String url) {
		// Navigates the current tab away from whatever page it showed.
		driver.get(url);
		takeScreenShot(file);
	}
}
