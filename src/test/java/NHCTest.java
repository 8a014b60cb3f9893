/*
 * Runs the real Feanor MIDlet in a headless MicroEmulator and plays it through keyPressed,
 * checking states, maps, combat, loot, the shop and saving. All tests share the static canvas c.
 * game() restarts the MIDlet when an earlier test exited it, and the in-memory record store
 * carries over between restarts. Helpers place the hero, monsters and levels directly, then wait
 * in idle() for the game thread to finish its turn, so each check reads settled state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// The real Feanor MIDlet in MicroEmulator headless, driven by keys as a player presses them.
public class NHCTest {
	static NHC c;

	// the running game; started (again after an exit) in the same emulator, with its record store
	static NHC game() throws Exception {
		// After exitGame the current MIDlet is no longer Feanor: a running emulator restarts it,
		// and otherwise the first call boots one with an in-memory record store.
		if (!(MIDletBridge.getCurrentMIDlet() instanceof Feanor)) {
			if (MIDletBridge.getMicroEmulator() instanceof Common)
				((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
			else
				Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--quiet", "--device",
						"org/microemu/device/default/siemens.xml", "Feanor" });
			// Waits up to 10 s (500 x 20 ms) for the canvas to reach the title state 69.
			for (int i = 0; i < 500 && !(MIDletBridge.getCurrentMIDlet() instanceof Feanor
					&& ((Feanor) MIDletBridge.getCurrentMIDlet()).canvas != null
					&& ((Feanor) MIDletBridge.getCurrentMIDlet()).canvas.nState == 69); i++)
				Thread.sleep(20);
		}
		c = ((Feanor) MIDletBridge.getCurrentMIDlet()).canvas;
		return c;
	}

	static void idle() throws Exception {
		// Counts as busy while a map redraw is pending in play, in states 14, 16 or 21, or while
		// play is not yet taking keys. It gives up after 5 s.
		for (int i = 0; i < 500 && (c.bDrawmap && c.nState == 80 || c.nState == 14 || c.nState == 16 || c.nState == 21
				|| c.nState == 80 && !c.keyon); i++)
			Thread.sleep(10);
		Thread.sleep((c.nState == 80) ? 80 : 20); // the game thread's pause after a redraw
	}

	static void key(int... keys) throws Exception {
		for (int k : keys) {
			// Calls the handler directly, off the game thread. Keys 48..57 are the digits 0..9, 42
			// is * and 35 is #.
			c.keyPressed(k);
			idle();
		}
	}

	static void newGame() throws Exception {
		game();
		// Jumps straight to hero creation from wherever the game is.
		c.nState = 71;
		key(52, 53); // rolled, then taken
		clear();
		// 10000 hp so stray monster hits never end a test.
		c.man.hp = c.man.maxhp = 10000;
	}

	static void clear() {
		for (int i = 0; i < 30; i++) {
			// hp -1 with trigger off leaves every monster dead and never revived, so none
			// interferes.
			c.allmons[i].hp = -1;
			c.allmons[i].trigger = false;
		}
	}

	static void at(int x, int y) {
		c.man.x = (byte) x;
		c.man.y = (byte) y;
		c.makeSection();
	}

	static Monster mon(int i, int x, int y, int hp) {
		Monster m = c.allmons[i];
		m.x = (byte) x;
		m.y = (byte) y;
		m.hp = m.maxhp = hp;
		// No stun, loot or gold, and visible, so the monster acts on the next turn.
		m.tick = m.gold = 0;
		m.trigger = m.hidden = false;
		m.item.invalid();
		c.makeSection();
		return m;
	}

	static void goDown(int dungeon) throws Exception {
		// Sets one level above the target, stair 18 and a pending redraw. The later checks expect
		// the game thread to leave the hero in dungeon.
		c.man.dungeon = dungeon - 1;
		c.stair = 18;
		c.bDrawmap = true;
		idle();
		// The new level's monsters are killed too.
		clear();
	}

	static void exitGame() throws Exception {
		c.nState = 69;
		key(49, 50, 53); // any key: the menu; up wraps to Выйти
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Feanor);
	}

	// the cells reachable on foot from the start (0, 1)
	static boolean[] reach() {
		// Breadth-first search in which each cell enters the queue once, so 520 entries suffice.
		// Index 26 is (0, 1).
		boolean r[] = new boolean[520];
		int q[] = new int[520], n = 0;
		r[26] = true;
		q[n++] = 26;
		for (int i = 0; i < n; i++) {
			// Left and right neighbours at row ends become -1, and up and down ones outside 0..519
			// are filtered below.
			int k = q[i], nb[] = { k - 26, k + 26, (k % 26 > 0) ? k - 1 : -1, (k % 26 < 25) ? k + 1 : -1 };
			for (int m : nb)
				if (m >= 0 && m < 520 && !r[m] && c.level[m] == 0) {
					r[m] = true;
					q[n++] = m;
				}
		}
		return r;
	}

	static boolean beside(boolean r[], int k) {
		// 494 is the first cell of the last row, 19 * 26.
		return k % 26 > 0 && r[k - 1] || k % 26 < 25 && r[k + 1] || k > 25 && r[k - 26] || k < 494 && r[k + 26];
	}

	// a floor cell with n floor cells after it toward 6 or 8: {x, y, dx, dy, key}
	static int[] run(int n) {
		for (int k = 0; k < 520; k++)
			for (int dx = 0; dx < 2; dx++) {
				int x = k % 26, y = k / 26, i = 0;
				// i counts floor cells from (x, y) along the direction. Reaching n + 1 means the
				// start plus n more, so run(1) wants two floor cells in a row.
				while (i <= n && c.inMap(x + dx * i, y + (1 - dx) * i) && c.level[(y + (1 - dx) * i) * 26 + x + dx * i] == 0)
					i++;
				// Rightward runs are walked with key 6 and downward ones with key 8.
				if (i > n)
					return new int[] { x, y, dx, 1 - dx, (dx == 1) ? 54 : 56 };
			}
		fail("no straight floor");
		return null;
	}

	@Test
	public void titleMenuWithoutSaveAndExit() throws Exception {
		game();
		exitGame();
		try {
			// Starts from no save, so the menu has no continue entry.
			RecordStore.deleteRecordStore("NHC");
		} catch (Exception e) { // none yet
		}
		game();
		assertEquals(69, c.nState);
		assertEquals(0, c.man.showcontinue);
		key(-4);
		assertEquals(71, c.nState);
		c.nState = 69;
		key(49);
		assertEquals(70, c.nState);
		assertEquals(1, c.tvalue);
		// Without a save there are four entries: four downs return to 0, and up from 0 wraps to 3.
		key(56, 56, 56, 56); // Играть, История, Инфа, Выйти: wraps
		assertEquals(0, c.menuval);
		key(50);
		assertEquals(3, c.menuval);
		key(54, 54);
		assertEquals(1, c.menuval);
		key(52);
		assertEquals(0, c.menuval);
		key(-4);
		assertEquals(71, c.nState);
		exitGame();
	}

	@Test
	public void storyAndInfo() throws Exception {
		game();
		c.nState = 69;
		key(49);
		// A save adds an entry at the top, moving История down by one.
		for (int i = 0; i < 1 + c.man.showcontinue; i++)
			key(56);
		key(53);
		assertEquals(72, c.nState);
		// There are four pages, and the fourth press stays on page 3.
		key(56, 56, 56, 56);
		assertEquals(3, c.page);
		key(50);
		assertEquals(2, c.page);
		// Leaving the story returns to the menu with the page reset.
		key(49);
		assertEquals(70, c.nState);
		assertEquals(0, c.page);
		for (int i = 0; i < 2 + c.man.showcontinue; i++)
			key(56);
		key(53);
		assertEquals(73, c.nState);
		key(42);
		assertEquals(70, c.nState);
	}

	@Test
	public void createHeroAndEnter() throws Exception {
		game();
		c.nState = 71;
		// Rerolls alternate keys 4 and -1, and every roll keeps all three stats within 10..17.
		for (int i = 0; i < 20; i++) {
			key((i % 2 == 0) ? 52 : -1);
			assertEquals(71, c.nState);
			assertTrue(c.man.str >= 10 && c.man.str <= 17 && c.man.con >= 10 && c.man.con <= 17
					&& c.man.dex >= 10 && c.man.dex <= 17);
		}
		key(53);
		assertEquals(80, c.nState);
		assertEquals(0, c.man.dungeon);
		assertEquals(0, c.man.x);
		assertEquals(1, c.man.y);
		assertEquals(c.man.con + 5, c.man.maxhp);
		assertEquals(7, c.man.armitem.code);
		assertEquals("Подземелье N:1", c.linemsg1);
	}

	@Test
	public void gameMenuBackAndOut() throws Exception {
		newGame();
		key(-4);
		assertEquals(70, c.nState);
		assertEquals(0, c.tvalue);
		key(-12);
		assertEquals(80, c.nState);
		key(-4, 56, 56, 53); // История, Инфа, Выйти
		assertEquals(69, c.nState);
	}

	@Test
	public void levelsAreWholeAndComeBack() throws Exception {
		newGame();
		// Every monster slot is filled, none lies in the first strip by the start, and no two
		// share a cell.
		assertEquals(30, c.mon_total);
		for (int i = 0; i < 30; i++) {
			Monster m = c.allmons[i];
			assertFalse(m.y < 2 && m.x < 13);
			for (int j = 0; j < i; j++)
				assertFalse(m.x == c.allmons[j].x && m.y == c.allmons[j].y);
		}
		byte kept[] = null;
		for (int d = 0; d < 18; d++) {
			if (d > 0) {
				// Pressing 5 on the down stair of the level above descends.
				at(c.seed[d - 1][2], c.seed[d - 1][3]);
				key(53);
				clear();
			}
			assertEquals(d, c.man.dungeon);
			assertEquals(0, c.man.x);
			assertEquals(1, c.man.y);
			boolean r[] = reach();
			assertTrue(r[0]);
			boolean shop = false;
			for (int k = 0; k < 520; k++)
				shop |= c.level[k] == 25 && beside(r, k);
			assertTrue(shop);
			int codes = 0;
			for (int i = 0; i < c.item_total; i++)
				codes += c.allitems[i].code;
			// The sum of item codes pins the items laid on each level.
			assertEquals((d == 0) ? 18 : (d == 17) ? 19 : 37, codes);
			// The down stair is reachable on foot. On the last level the dragon's corner touches
			// reachable floor instead.
			if (d < 17)
				assertTrue(r[c.seed[d][3] * 26 + c.seed[d][2]]);
			else
				assertTrue(c.level[18 * 26 + 24] == 26 && beside(r, 18 * 26 + 24));
			if (d == 16)
				kept = (byte[]) c.level.clone();
		}
		// Pressing 5 on (0, 0) climbs back to dungeon 16, onto its down stair, and the rebuilt
		// level equals the copy.
		at(0, 0);
		key(53);
		assertEquals(16, c.man.dungeon);
		assertEquals(c.seed[16][2], c.man.x);
		assertEquals(c.seed[16][3], c.man.y);
		assertTrue(java.util.Arrays.equals(kept, c.level));
	}

	@Test
	public void walkingAndTheView() throws Exception {
		newGame();
		// At x 0 a step left is refused.
		key(52);
		assertEquals(0, c.man.x); // the level's edge
		int r[] = run(1);
		at(r[0], r[1]);
		key(r[4]);
		assertEquals(r[0] + r[2], c.man.x);
		assertEquals(r[1] + r[3], c.man.y);
		boolean walled = false, floor[] = reach();
		for (int k = 0; k < 520 && !walled; k++)
			if (floor[k] && k % 26 < 25 && c.level[k + 1] == 1) {
				at(k % 26, k / 26);
				key(54);
				assertEquals(k % 26, c.man.x); // a wall stops him
				walled = true;
			}
		assertTrue(walled);
		c.makeMapfile();
		Image img[] = { c.offScreenImage1, c.offScreenImage2, c.offScreenImage3, c.offScreenImage4 };
		// Level cell (x, y) sits at picture cell (x + MAP_X_LEFT, y + MAP_Y_UP). Its quarter is i
		// / p + 2 * (j / q), and the sampled pixel is the cell's centre.
		int p = (26 + c.MAP_X) / 2, q = (20 + c.MAP_Y) / 2, rgb[] = new int[1];
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 26; x++) {
				int t = c.level[y * 26 + x], i = x + c.MAP_X_LEFT, j = y + c.MAP_Y_UP;
				img[(i / p) + (j / q) * 2].getRGB(rgb, 0, 1, (i % p) * 12 + 6, (j % q) * 12 + 6, 1, 1);
				assertEquals(t == 0, (rgb[0] & 0xffffff) == 0);
				// The low six bits of the view hold the tile, whatever monster bits sit above
				// them.
				if (Math.abs(x - c.man.x) <= c.MAP_X_LEFT && Math.abs(y - c.man.y) <= c.MAP_Y_UP)
					assertEquals(t, c.map_dungeon[y - c.man.y + c.MAP_Y_UP][x - c.man.x + c.MAP_X_LEFT] & 63);
			}
	}

	@Test
	public void hitMissKillAndLevelUp() throws Exception {
		newGame();
		// Low stats make both hits and misses turn up within 200 tries.
		c.man.str = c.man.dex = 10;
		int r[] = run(1);
		at(r[0], r[1]);
		Monster m = mon(0, r[0] + r[2], r[1] + r[3], 1000);
		boolean hit = false, miss = false;
		for (int i = 0; i < 200 && !(hit && miss); i++) {
			int hp = m.hp;
			key(r[4]);
			if (c.linemsg1.startsWith("Ты удaрил (")) {
				hit = true;
				assertEquals("Ты удaрил (" + (hp - m.hp) + ")", c.linemsg1);
			} else {
				miss |= c.linemsg1.equals("Ты промахнулся");
				assertEquals(hp, m.hp);
			}
		}
		assertTrue(hit && miss);
		assertEquals(r[0], c.man.x); // he stays where he fights
		m.hp = 1;
		c.man.exp = 69; // level 1 ends at 70
		for (int i = 0; i < 300 && m.hp > 0; i++)
			key(r[4]);
		assertEquals(2, c.man.level);
		assertEquals(0, c.man.exp);
		assertEquals(c.man.maxhp, c.man.hp);
		// The killed monster is set to come back.
		assertTrue(m.trigger);
	}

	@Test
	public void weaponsThatHitTwoAndStun() throws Exception {
		newGame();
		int r[] = run(2);
		at(r[0], r[1]);
		// run(2) leaves room for a second monster right behind the first.
		Monster m = mon(0, r[0] + r[2], r[1] + r[3], 1000), behind = mon(1, r[0] + 2 * r[2], r[1] + 2 * r[3], 1000);
		c.man.armitem = STR.getItem(11, new Item());
		for (int i = 0; i < 300 && m.hp == 1000; i++)
			key(r[4]);
		// Weapon 11 hits the monster behind for half the damage, at least 1.
		assertEquals(Math.max((1000 - m.hp) / 2, 1), 1000 - behind.hp);
		assertTrue(c.linemsg1.startsWith("Ты увернулся("));
		c.man.armitem = STR.getItem(12, new Item());
		for (int i = 0; i < 300 && m.tick == 0; i++)
			key(r[4]);
		assertEquals(4, m.tick); // stunned for 5, one turn gone
		key(48, 57); // the inventory and out: a turn
		assertEquals(3, m.tick);
		// A stunned monster neither hits nor misses, so no message starts with its name.
		assertFalse(c.linemsg2.startsWith(m.monname));
	}

	@Test
	public void monstersComeStrikeAndReturn() throws Exception {
		newGame();
		int r[] = run(4);
		at(r[0], r[1]);
		Monster m = mon(0, r[0] + 4 * r[2], r[1] + 4 * r[3], 5);
		// Speed 3 beats rnd_int(3) every turn, so from 4 cells away three waits bring the monster
		// next to the hero.
		m.speed = 3;
		key(53, 53, 53);
		assertEquals(r[0] + r[2], m.x);
		assertEquals(r[1] + r[3], m.y);
		int hp = c.man.hp;
		key(53);
		assertTrue(c.attacked);
		assertTrue(c.linemsg2.startsWith(m.monname));
		// A miss leaves hp unchanged, and a hit costs at least 1.
		assertEquals(c.linemsg2.endsWith("мимо"), hp == c.man.hp);
		m.hp = 0;
		m.trigger = true;
		// For revival, the first turn takes tick to 1 and the second to 0, with the cell free and
		// the hero off it.
		m.tick = 2;
		key(53);
		assertTrue(m.hp <= 0);
		key(53);
		assertEquals(m.maxhp, m.hp);
	}

	@Test
	public void lootAndTaking() throws Exception {
		newGame();
		int r[] = run(0), gold = c.man.gold;
		at(r[0], r[1]);
		// hp 0 with trigger off is a body on the hero's cell. Key 5 takes its gold and leaves hp
		// at -1.
		Monster m = mon(0, r[0], r[1], 0);
		m.gold = 50;
		key(53);
		assertEquals(gold + 50, c.man.gold);
		assertEquals(-1, m.hp);
		m = mon(0, r[0], r[1], 0);
		STR.getItem(2, m.item);
		key(53);
		// A new game starts with 5 potions, so one picked up makes 6.
		assertEquals(6, c.man.potion);
		m = mon(0, r[0], r[1], 0);
		STR.getItem(10, m.item);
		key(53);
		assertEquals(10, c.man.armitem.code);
		assertEquals(7, c.allitems[c.item_total - 1].code); // the old weapon lies here
		// A second 5 picks up the dropped weapon and swaps back.
		key(53);
		assertEquals(7, c.man.armitem.code);
		assertEquals(10, c.allitems[c.item_total - 1].code);
		c.man.armorscroll = 30;
		// With 30 scrolls held, a scroll picked up is destroyed.
		c.putItem(STR.getItem(3, null));
		key(53);
		assertEquals("Свиок рассыпался!", c.linemsg1);
		assertEquals(30, c.man.armorscroll);
	}

	@Test
	public void inventoryAndStats() throws Exception {
		newGame();
		key(42);
		assertEquals(76, c.nState);
		key(49);
		assertEquals(80, c.nState);
		// Inventory key 4 drinks a potion, which is spent even at full hp.
		key(48, 52);
		assertEquals("На вкус ниче!", c.linemsg1);
		assertEquals(4, c.man.potion);
		c.man.hp = 1;
		key(48, 52);
		assertEquals(3, c.man.potion);
		assertEquals(c.linemsg1, (c.man.hp - 1) + " вылечено");
		c.man.armorscroll = 1;
		key(48, 53); // below +5 a scroll always works
		assertEquals(1, c.man.bodyitem.uval);
		assertEquals("+1 Халат", c.man.bodyitem.itemname);
		// Inventory key 3 takes off the weapon and drops it at the hero's cell.
		key(48, 51);
		assertEquals(-1, c.man.armitem.code);
		assertEquals(7, c.allitems[c.item_total - 1].code);
		assertEquals(c.man.x, c.allitems[c.item_total - 1].x);
		c.man.weaponscroll = 1;
		key(48, 54); // no weapon to read it on
		assertEquals("Шипение!", c.linemsg1);
		assertEquals(0, c.man.weaponscroll);
		key(48);
		assertEquals(77, c.nState);
		key(57);
		assertEquals(80, c.nState);
	}

	@Test
	public void deathAndRevival() throws Exception {
		newGame();
		goDown(3);
		c.man.exp = 50;
		c.man.maxhp = 21;
		c.man.hp = 0;
		// The game thread notices hp 0 on its own, and the test waits up to 1 s.
		for (int i = 0; i < 100 && c.nState != 79; i++)
			Thread.sleep(10);
		assertEquals(79, c.nState);
		key(53);
		assertEquals(80, c.nState);
		assertEquals(3, c.man.dungeon);
		// The test expects revival to give half of maxhp 21, rounded down, and to take a tenth of
		// exp 50.
		assertEquals(10, c.man.hp);
		assertEquals(45, c.man.exp);
	}

	@Test
	public void theDragon() throws Exception {
		newGame();
		goDown(17);
		at(23, 18);
		c.man.hp = 100;
		key(54);
		// Bumping the dragon costs 50 hp and shows its name.
		assertEquals(50, c.man.hp);
		assertEquals("Проклятый дракон", c.linemsg1);
		c.man.armitem = STR.getItem(13, new Item());
		key(54, 54, 54);
		// The last blow resolves on the game thread, and the test polls up to 3 s.
		for (int i = 0; i < 300 && c.man.boss != 4; i++)
			Thread.sleep(10);
		assertEquals(4, c.man.boss);
		for (int i = 0; i < 30; i++)
			assertEquals(-1, c.allmons[i].hp);
		// The dragon's tile east of the hero is now floor.
		assertEquals(0, c.map_dungeon[c.MAP_Y_UP][c.MAP_X_LEFT + 1]);
		key(54);
		assertEquals(24, c.man.x);
	}

	@Test
	public void shop() throws Exception {
		newGame();
		int k = 0;
		while (c.level[k] != 25)
			k++;
		// Picks an open side of the shop (left, right, above, else below) and steps into the shop
		// from there.
		int x = k % 26, y = k / 26, dx = (x > 0 && c.level[k - 1] == 0) ? -1 : (x < 25 && c.level[k + 1] == 0) ? 1 : 0,
				dy = (dx != 0) ? 0 : (y > 0 && c.level[k - 26] == 0) ? -1 : 1;
		at(x + dx, y + dy);
		key((dx == 1) ? 52 : (dx == -1) ? 54 : (dy == 1) ? 50 : 56);
		assertEquals(75, c.nState);
		for (int i = 0; i < 100 && !c.linemsg0.endsWith(c.man.gold + "$"); i++)
			Thread.sleep(10);
		assertEquals("Лавка  100$", c.linemsg0);
		// The cursor stops at 3 in both directions.
		key(54, 54, 54, 54, 56, 56, 56, 56);
		assertEquals(3, c.cx);
		assertEquals(3, c.cy);
		key(50); // code 13, the Супермеч
		key(53);
		// Code 13 costs 3000 against 100 gold, so the game enters the refusal state.
		assertEquals(91, c.nState);
		assertEquals("Мало золота", c.linemsg1);
		key(53);
		assertEquals(75, c.nState);
		c.man.gold = 5000;
		key(53);
		assertEquals(90, c.nState);
		// Key 1 cancels the confirmation without paying.
		key(49);
		assertEquals(75, c.nState);
		assertEquals(5000, c.man.gold);
		key(53, 53);
		assertEquals(2000, c.man.gold);
		assertEquals(13, c.man.armitem.code);
		assertEquals(7, c.allitems[c.item_total - 1].code);
		// From (3, 2), two ups and three lefts reach (0, 0), the potion.
		key(50, 50, 52, 52, 52); // the potion
		c.man.potion = 30;
		// Here -4 asks to buy just as 5 does, and with 30 potions the stack is full.
		key(-4);
		assertEquals("Некуда класть", c.linemsg1);
		key(53);
		c.man.potion = 5;
		key(53, 54);
		assertEquals(6, c.man.potion);
		// A potion costs 20, so 2000 - 20 = 1980.
		assertEquals(1980, c.man.gold);
		key(49);
		assertEquals("*:Статы 0:Инвентарь", c.linemsg1);
		key(42);
		assertEquals(76, c.nState);
		key(53, 48);
		assertEquals(77, c.nState);
		key(57);
		assertEquals(75, c.nState);
		// # leaves the shop.
		key(35);
		assertEquals(80, c.nState);
	}

	@Test
	public void saveScrollAndContinue() throws Exception {
		newGame();
		c.man.gold = 777;
		c.man.hp = c.man.maxhp = 33;
		goDown(4);
		// # in play saves and stays in play.
		key(35);
		assertEquals(80, c.nState);
		c.man.gold = 1;
		c.man.weaponscroll = 1;
		// The scroll's count and the weapon's upgrade reach the record, while gold 1 stays
		// unsaved.
		key(48, 54); // stored at once
		exitGame();
		game();
		assertEquals(1, c.man.showcontinue);
		key(49);
		assertEquals(70, c.nState);
		// Up from 0 wraps to the fifth entry, index 4.
		key(50); // Продолжать, Новая Игра, История, Инфа, Выйти
		assertEquals(4, c.menuval);
		key(56);
		c.nState = 69;
		// With a save the same key continues, and the saved values come back: gold is 777, not the
		// unsaved 1.
		key(-4);
		assertEquals(80, c.nState);
		assertEquals(777, c.man.gold);
		assertEquals(33, c.man.maxhp);
		assertEquals(4, c.man.dungeon);
		assertEquals(1, c.man.armitem.uval);
		assertEquals(0, c.man.weaponscroll);
		assertEquals("+1 Дротик", c.man.armitem.itemname);
	}
}
