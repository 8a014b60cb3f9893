/**
 * Holds the hero's stats, gold and dragon progress, three worn slots by place 0..2, and counters
 * for potions (place 3) and scrolls (place 4, with code 3 for armor and any other code for
 * weapon). addItem fills an empty slot or raises a counter below 30. changeItem swaps a worn item
 * and returns the old one. getItem empties a slot or spends one charge, building the spent item
 * again through STR.getItem.
 */
public class Man {
	byte x, y;
	int hp, maxhp, exp, gold;
	int level, str, dex, con, ac, damage, damagebase, gifinx;
	int dungeon; // 0..17
	int boss; // blows on the dragon, 4: killed
	int potion, armorscroll, weaponscroll; // at most 30 each
	int movecnt, showcontinue;
	Item bodyitem = new Item(), shoesitem = new Item(), armitem = new Item();

	public void init() {
		level = 1;
		boss = potion = armorscroll = weaponscroll = movecnt = showcontinue = 0;
		bodyitem.invalid();
		shoesitem.invalid();
		armitem.invalid();
	}

	public boolean addHp(int n) {
		if (hp >= maxhp)
			return false;
		// Healing stops at maxhp, so hp 8 of 10 with n 5 gives 10. A hero already at full hp gets
		// false and no change.
		hp = Math.min(hp + n, maxhp);
		return true;
	}

	// the counter of a potion or scroll, -1 for wearable items
	private int count(Item itm) {
		if (itm.place == 3)
			return potion;
		if (itm.place == 4)
			return (itm.code == 3) ? armorscroll : weaponscroll;
		return -1;
	}

	private Item worn(int place) {
		return (place == 0) ? bodyitem : (place == 1) ? shoesitem : armitem;
	}

	private void wear(Item itm) {
		if (itm.place == 0)
			bodyitem = itm;
		else if (itm.place == 1)
			shoesitem = itm;
		else
			armitem = itm;
	}

	public boolean addItem(Item itm) {
		int n = count(itm);
		if (n == -1) {
			if (worn(itm.place).code != -1)
				return false;
			wear(itm);
		} else if (n >= 30)
			return false;
		else if (itm.place == 3)
			potion++;
		else if (itm.code == 3)
			armorscroll++;
		else
			weaponscroll++;
		return true;
	}

	public Item changeItem(Item itm) {
		if (count(itm) != -1)
			return null;
		Item old = worn(itm.place);
		wear(itm);
		return old;
	}

	// inventory keys 1..6: take off a worn item, or spend a potion or scroll
	public Item getItem(int i) {
		if (i < 3) {
			Item old = worn(i);
			if (old.code == -1)
				return null;
			// The slot gets a new Item with only its place set, so later wear and worn calls still
			// find slot i.
			Item none = new Item();
			none.place = i;
			wear(none);
			return old;
		}
		if (i == 3 && potion > 0) {
			potion--;
			return STR.getItem(2, null);
		}
		if (i == 4 && armorscroll > 0) {
			armorscroll--;
			return STR.getItem(3, null);
		}
		if (i == 5 && weaponscroll > 0) {
			weaponscroll--;
			return STR.getItem(4, null);
		}
		return null;
	}
}
