/*
 * Plain data for one listing, filled field by field by ItemConverter from a sheet row. Fields are
 * package-private and set directly, with setters only for itemId and status. The nested records
 * group values taken from one or more sheet cells.
 */
package com.almevan.newDisplayTool;

import java.util.List;

public class Item {

	String itemId;
	int status;
	Text title;
	Text comment;
	Text brand;
	Text season;
	Theme theme;
	ColorSize colorSize;
	Shipping shipping;
	DeadLine date;
	Price price;
	String category;
	String model;
	Tag tag;
	String styleNo;
	/**
	 * 0 when the stock cell is blank.
	 */
	int amount;
	String importFrom;
	String shipFrom;
	/**
	 * True when the tariff cell holds any text; writeBuying follows the same rule for its own
	 * cell.
	 */
	boolean tariff;
	String memo;
	boolean writeBuying;
	String buying;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Text getTitle() {
		return title;
	}

	public String getCategory() {
		return category;
	}

	public String getModel() {
		return model;
	}

	public Tag getTag() {
		return tag;
	}

	public String getStyleNo() {
		return styleNo;
	}

	public int getAmount() {
		return amount;
	}

	public Shipping getShipping() {
		return shipping;
	}

	public String getImportFrom() {
		return importFrom;
	}

	public String getShipFrom() {
		return shipFrom;
	}

	public boolean getTariff() {
		return tariff;
	}

	public String getMemo() {
		return memo;
	}

	public boolean getWriteBuying() {
		return writeBuying;
	}

	public String getBuying() {
		return buying;
	}

	/**
	 * getName, getText and getTerm all return the same wrapped string.
	 */
	record Text(String text) {
		public String getName() {
			return text;
		}

		public String getText() {
			return text;
		}

		public String getTerm() {
			return text;
		}
	}

	/**
	 * Empty when the tag cell is blank, otherwise the cell split at "/".
	 */
	record Tag(List<String> tags) {
		public List<String> getTags() {
			return tags;
		}
	}

	/**
	 * A plain class with one final field and no accessor, unlike the records beside it.
	 */
	static class Theme {
		final String name;

		Theme(String name) {
			this.name = name;
		}
	}

	/**
	 * colors and sizes are slash-separated cells split into lists; colorDesc is the raw supplement
	 * cell.
	 */
	record ColorSize(List<String> colors, List<String> sizes, String colorDesc) {
		public String getColorDesc() {
			return colorDesc;
		}
	}

	/**
	 * buyShopName comes from the purchase-shop column, not from any shipping column.
	 */
	record Shipping(List<String> shippingNames, String buyShopName) {
		public List<String> getShippingNames() {
			return shippingNames;
		}

		public String getBuyShopName() {
			return buyShopName;
		}
	}

	/**
	 * Kept as stripped text; ItemConverter checks it against yyyy/MM/dd only when it is non-blank.
	 */
	record DeadLine(String deadline) {
		public String getDeadline() {
			return deadline;
		}
	}

	/**
	 * referencePrice is 0 when its cell is blank, and SalePage2018.setReferencePrice enters it
	 * only when it is above price.
	 */
	record Price(int price, int referencePrice) {
		public int getPrice() {
			return price;
		}

		public int getReferencePrice() {
			return referencePrice;
		}
	}
}
