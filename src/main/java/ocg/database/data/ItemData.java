/*
 * Immutable value holding one prize's id, names in two languages, image, stock count and label
 * colour. It is Serializable so it can travel inside serialized prize lists.
 */
package ocg.database.data;

import java.io.Serializable;

/**
 * One prize of a crane: as the crane server sends it in a prize list and as the app builds it from
 * the prize API's JSON.
 */
public class ItemData implements Serializable
{
	/**
	 * Fixed at 1 so serialized instances stay readable as long as the fields keep compatible
	 * types.
	 */
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String name;
	private final String name_en;
	private final String image;
	private final int stockNum;
	private final int relational_prize_color;

	public ItemData(int id, String name, String name_en, String image, int stockNum, int relational_prize_color) {
		this.id = id;
		this.name = name;
		this.name_en = name_en;
		this.image = image;
		this.stockNum = stockNum;
		this.relational_prize_color = relational_prize_color;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getName_en() {
		return name_en;
	}

	public int getStockNum() {
		return stockNum;
	}

	/** An RGB colour for the prize's row label; 0 or below means none. */
	public int getRelational_prize_color() {
		return relational_prize_color;
	}

	public String toString() {
		// Shows for example "12:name".
		return id + ":" + name;
	}
}
