/**
 * Plain monster record of stats, position and flags, holding its own carried Item.
 */
public class Monster {
	byte x, y, level, damage, damagebase, gifinx, speed;
	int hp, maxhp, exp, type, tick, gold;
	short survive;
	boolean trigger, gotHit, hidden;
	String monname = "";
	Item item = new Item();
}
