/*
 * Unit tests for the registration helpers and ItemConverter, using in-memory CsvItem rows and no
 * browser. They check URL and item-id normalization. They also check that a pending registration
 * is retried only from the account that made it, and only until it succeeds, and that conversion
 * errors carry the bad column.
 */
package com.almevan.newDisplayTool;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import net.buyerassist.api.ApiException;
import net.buyerassist.api.ApiException.Result;
import net.monokoko.lang.MyException;

public class ItemRegistrationTest {

	/**
	 * One shared PROTOCOL_ERROR exception stands in for any API failure.
	 */
	private static final ApiException FAILURE = new ApiException(Result.PROTOCOL_ERROR);

	@Test
	public void validUrlAndItemId() {
		assertTrue(ItemRegistration.validUrl("https://shop.example/a"));
		// Expects other schemes and URLs carrying user info to be rejected.
		assertFalse(ItemRegistration.validUrl("ftp://shop.example/a") || ItemRegistration.validUrl("https://user@shop.example/a"));
		// Expects surrounding whitespace and leading zeros to be removed, yet an all-zero id to be
		// kept as it is.
		assertEquals("7", ItemRegistration.itemId(" 007\n"));
		assertEquals("000", ItemRegistration.itemId("000"));
	}

	@Test
	public void pendingRegistrationIsRetriedByItsOwnAccountUntilItSucceeds() {
		// Column 8 holds the source URL, 23 the memo and 25 the status 20 (SALE_SUCCESS), so the
		// row counts as done and is not runnable.
		CsvItem row = new CsvItem("a", "鞄", "", "", "", "", "", "", "https://shop.example/a", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "メモ", "", "20");
		assertFalse(ItemRegistration.runnable(row));
		// A retry from another account ("6") must fail with FORBIDDEN before the null callback is
		// ever used.
		ItemRegistration.pending(row, "12", SalePage.DRAFT_SUCCESS, "5");
		assertEquals(Result.FORBIDDEN, assertThrows(ApiException.class, () -> ItemRegistration.retry(row, "6", null)).result());
		assertThrows(ApiException.class, () -> ItemRegistration.retry(row, "5", (id, url) -> {
			throw FAILURE;
		}));
		// Marking the failure sets apiFailed, makes the row runnable again and appends the warning
		// that only registration will be retried.
		ItemRegistration.failed(row, FAILURE);
		assertTrue(row.apiFailed && ItemRegistration.runnable(row));
		assertTrue(row.warning.endsWith("商品登録だけを再試行します。"));

		List<String> created = new ArrayList<>();
		// The successful retry calls the creator once with listing id 12 and the row's URL,
		// returns the pending status and leaves the memo alone.
		assertEquals(SalePage.DRAFT_SUCCESS, ItemRegistration.retry(row, "5", (id, url) -> created.add(id + " " + url)));
		assertEquals(List.of("12 https://shop.example/a"), created);
		assertEquals("メモ", row.memo);
		assertFalse(row.apiFailed);

		// An empty URL must be rejected with INVALID_ARGUMENT while the pending registration stays
		// in place.
		row.url = "";
		ItemRegistration.pending(row, "12", SalePage.SALE_SUCCESS, "5");
		assertEquals(Result.INVALID_ARGUMENT, assertThrows(ApiException.class, () -> ItemRegistration.retry(row, "5", null)).result());
		assertTrue(ItemRegistration.hasPending(row));
	}

	@Test
	public void aFailedRowRunsAgainUnlessItsListingIdIsUnknown() {
		CsvItem row = new CsvItem("a");
		ItemRegistration.failed(row, FAILURE);
		assertTrue(ItemRegistration.runnable(row));
		// A non-numeric listing id makes pending throw; recording that failure leaves the row
		// neither flagged nor runnable, since its listing id is unknown.
		ItemRegistration.failed(row, assertThrows(ApiException.class, () -> ItemRegistration.pending(row, "abc", 20, "5")));
		assertFalse(row.apiFailed || ItemRegistration.runnable(row));
	}

	@Test
	public void convertToItemReportsTheColumnOfABadOrMissingCell() throws Exception {
		// Only 21 cells are given and CsvItem pads the rest; column 16 needs a valid date.
		String[] cells = new String[21];
		Arrays.fill(cells, "1");
		cells[16] = "2027/01/31";
		assertEquals(1, new ItemConverter().convertToItem(new CsvItem(cells)).price.getPrice());
		for (int column : new int[] { 1, 16, 20 }) {
			String[] bad = cells.clone();
			// A blank name (1), a dashed date (16) and a blank required price (20) must each
			// report their own column.
			bad[column] = column == 16 ? "2027-01-31" : " ";
			assertEquals(column, assertThrows(MyException.class, () -> new ItemConverter().convertToItem(new CsvItem(bad))).pos);
		}
	}
}
