/**
 * Plain record of one item's slot, name, values, position and hidden flag; the copy constructor
 * duplicates all fields.
 */
public class Item {
	int code = -1; // -1: nothing
	int place; // 0 body, 1 shoes, 2 arm, 3 potion, 4 scroll
	String itemname = "";
	int wattr, wval, uval;
	int x, y;
	boolean hidden;

	Item() {
	}

	Item(Item itm) {
		code = itm.code;
		place = itm.place;
		itemname = itm.itemname;
		wattr = itm.wattr;
		wval = itm.wval;
		uval = itm.uval;
		x = itm.x;
		y = itm.y;
		hidden = itm.hidden;
	}

	/**
	 * Resets to the empty state but leaves place, x and y unchanged.
	 */
	public void invalid() {
		code = -1;
		itemname = "";
		wattr = wval = uval = 0;
		hidden = false;
	}
}
