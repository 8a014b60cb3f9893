/*
 * Shared state and rules behind the game canvas: the hero, up to 30 monsters and 20 floor items,
 * the current level's 26x20 tile grid and each level's seed. A level is rebuilt from its seed
 * whenever man.dungeon changes, so a revisited level gets the same tiles. makeSection then copies
 * the cells around the hero into map_dungeon with monster numbers packed in, and makeMapfile
 * paints the whole level into four offscreen images. actionMon plays the monsters' turn, and the
 * shop, message and drawing helpers work on the same fields. Progress is kept in record 1 as 21
 * big-endian ints followed by the 72 seed bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class SplitCanvas extends Canvas {
	volatile byte nState; // read by the game thread while keys change it
	byte nPreState;
	int tvalue, menuval, page, cx, cy, keyCode, stair, maxrange, linemsgcnt, itemmsggif;
	int item_total, mon_cnt, mon_total;
	int SCREEN_WIDTH, SCREEN_HEIGHT, sWidth, sHeight;
	int MAP_X, MAP_Y, MAP_X_LEFT, MAP_Y_UP, MAP_X_RIGHT, MAP_Y_DOWN;
	boolean bDrawmap, dir, attacked, doubleAttack, criticalAttack, keyon;
	String linemsg0 = "", linemsg1 = "", linemsg2 = "", itemmsg = "";

	Man man;
	short map_dungeon[][];
	Monster allmons[] = new Monster[30];
	Item allitems[] = new Item[20];
	int slashX[] = new int[2], slashmon_hp_maxhp[] = new int[2];
	byte seed[][] = new byte[18][4]; // a level's random seed (0, 1) and its down stairs (2, 3)

	// level, damage dice, dice sides, sprite and name, speed (acts 1..3 turns of 3), -, -, hp, exp
	int MonTab[][] = { { 1, 1, 2, 0, 2, 0, 0, 4, 5 }, { 1, 1, 3, 1, 1, 0, 0, 6, 6 }, { 2, 1, 4, 2, 1, 0, 0, 9, 8 },
			{ 2, 1, 4, 3, 3, 0, 0, 7, 8 }, { 3, 1, 5, 4, 2, 0, 0, 12, 11 }, { 4, 2, 3, 5, 2, 0, 0, 15, 14 },
			{ 5, 2, 4, 6, 2, 0, 0, 18, 18 }, { 6, 2, 4, 7, 2, 0, 0, 22, 22 }, { 6, 2, 5, 8, 3, 0, 0, 20, 24 },
			{ 7, 2, 5, 9, 1, 0, 0, 30, 28 }, { 8, 3, 4, 10, 2, 0, 0, 34, 33 }, { 9, 3, 5, 11, 2, 0, 0, 38, 38 },
			{ 10, 3, 5, 12, 2, 0, 0, 44, 44 }, { 11, 3, 6, 13, 3, 0, 0, 48, 50 }, { 12, 4, 5, 14, 2, 0, 0, 55, 56 },
			{ 13, 4, 6, 15, 3, 0, 0, 60, 63 }, { 14, 4, 7, 16, 2, 0, 0, 68, 70 }, { 15, 5, 6, 17, 1, 0, 0, 80, 78 },
			{ 16, 5, 7, 18, 2, 0, 0, 90, 86 }, { 18, 6, 7, 19, 2, 0, 0, 110, 100 } };

	// the shop's goods are the item codes 2..17, four a row; their prices by code - 2
	int shopPrice[] = { 20, 100, 100, 80, 300, 50, 150, 300, 600, 1000, 1500, 3000, 50, 200, 600, 1500 };

	String help[][] = { { "Под городом лежит", "подземелье в 18", "уровней. На самом", "дне спит", "проклятый дракон." },
			{ "Феанор спускается", "за ним. Монстры", "стерегут каждый", "уровень и", "возвращаются." },
			{ "Дракона берет", "только Супермеч.", "Его носят монстры", "глубин, его", "продает лавка." },
			{ "Три удара", "Супермечом", "убьют дракона.", "Зелья, свитки и", "золото в помощь." } };

	Image offScreenImage1, offScreenImage2, offScreenImage3, offScreenImage4;
	Image gifTITLE, gifCOM2US, gifSTA, gifU, gifAGAIN, gifOK, gifCMD, gifARROW, gif2X, gifABOUT;
	Image gifSTR[] = new Image[2]; // 12 px cells: 0 the man and items by STR.getgifinx, 1 the monsters
	Font SFont;

	byte level[] = new byte[26 * 20]; // the tiles of level levelno
	int levelno = -1;
	Random rnd = new Random();
	RecordStore rs;

	void startCanvasChain() {
		setFullScreenMode(true);
		SFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Each level gets two layout seed bytes and a down stair at x 13..25, y 0..19, so its
		// stairs lie in the right half.
		for (int i = 0; i < 18; i++) {
			seed[i][0] = (byte) rnd_int(256);
			seed[i][1] = (byte) rnd_int(256);
			seed[i][2] = (byte) (13 + rnd_int(13));
			seed[i][3] = (byte) rnd_int(20);
		}
	}

	// ================= RECORD: values by index, then the levels' seeds
	void openScoreRecord() {
		try {
			// Opening creates the store if needed, and any record means a game can be continued.
			// Failures are swallowed, and rs keeps its old value.
			rs = RecordStore.openRecordStore("NHC", true);
			if (rs.getNumRecords() > 0)
				man.showcontinue = 1;
		} catch (Exception e) {
		}
	}

	void closeScoreRecord() {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	boolean lleSave() {
		Man m = man;
		// The index order is the record layout that setData writes into: 21 ints, with 14..16
		// always zero. For example, index 20 is weaponscroll at bytes 80..83.
		int v[] = { m.str, m.dex, m.con, m.level, m.hp, m.maxhp, m.exp, m.gold, m.dungeon, m.boss, m.potion,
				m.bodyitem.code, m.shoesitem.code, m.armitem.code, 0, 0, 0, m.bodyitem.uval, m.armitem.uval,
				m.armorscroll, m.weaponscroll };
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			for (int i = 0; i < v.length; i++)
				out.writeInt(v[i]);
			for (int i = 0; i < 18; i++)
				out.write(seed[i]);
			byte d[] = b.toByteArray();
			// The first addRecord gets id 1, which every later setRecord, getRecord and setData
			// uses. Any failure returns false and leaves showcontinue unchanged.
			if (rs.getNumRecords() == 0)
				rs.addRecord(d, 0, d.length);
			else
				rs.setRecord(1, d, 0, d.length);
			man.showcontinue = 1;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	void fetchdata() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			int v[] = new int[21];
			for (int i = 0; i < 21; i++)
				v[i] = in.readInt();
			for (int i = 0; i < 18; i++)
				in.readFully(seed[i]);
			// New seeds make the built level stale, and -1 forces buildLevel on the next
			// makeSection.
			levelno = -1;
			Man m = man;
			m.str = v[0];
			m.dex = v[1];
			m.con = v[2];
			m.level = v[3];
			m.hp = v[4];
			m.maxhp = v[5];
			m.exp = v[6];
			m.gold = v[7];
			m.dungeon = v[8];
			m.boss = v[9];
			m.potion = v[10];
			// Each worn slot is cleared, given its saved upgrade value and then filled by code
			// through STR.getItem. A failing read keeps the fields set so far.
			m.bodyitem.invalid();
			m.bodyitem.uval = v[17];
			STR.getItem(v[11], m.bodyitem);
			m.shoesitem.invalid();
			STR.getItem(v[12], m.shoesitem);
			m.armitem.invalid();
			m.armitem.uval = v[18];
			STR.getItem(v[13], m.armitem);
			m.armorscroll = v[19];
			m.weaponscroll = v[20];
		} catch (Exception e) {
		}
	}

	void setData(int value, int index) {
		try {
			byte d[] = rs.getRecord(1);
			for (int i = 0; i < 4; i++)
				d[index * 4 + i] = (byte) (value >> (24 - 8 * i));
			rs.setRecord(1, d, 0, d.length);
		} catch (Exception e) {
		}
	}

	Image getImage(String name) throws java.io.IOException {
		return Image.createImage("/" + name + ".png");
	}

	// ================= RULES
	void sleepFor(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	int rnd_int(int n) {
		return rnd.nextInt(n);
	}

	boolean getPoss(int p, int base) {
		// True with chance p in base, so getPoss(400, 1000) succeeds 40% of the time. A p at or
		// below 0 never succeeds, and a p at or above base always does.
		return rnd_int(base) < p;
	}

	int getDice(int n, int sides) {
		// Sum of n rolls of 1..sides: getDice(2, 4) gives 2..8, and n 0 gives 0.
		int s = 0;
		for (int i = 0; i < n; i++)
			s += 1 + rnd_int(sides);
		return s;
	}

	boolean inMap(int x, int y) {
		return x >= 0 && x < 26 && y >= 0 && y < 20;
	}

	private int tileAt(int x, int y) {
		// Cells outside the grid count as wall, so view edges draw walls and neighbour tests at
		// the border need no bounds checks.
		return inMap(x, y) ? level[y * 26 + x] : 1;
	}

	// a walkable cell with no living monster on it
	private boolean free(int x, int y) {
		if (tileAt(x, y) != 0)
			return false;
		for (int k = 0; k < mon_total; k++)
			if (allmons[k].hp > 0 && allmons[k].x == x && allmons[k].y == y)
				return false;
		return true;
	}

	// ================= LEVEL
	// walls cut by paths from the start to the stairs and to random cells, so that all floor is one;
	// the last level keeps its lower right corner for the dragon
	private void buildLevel() {
		levelno = man.dungeon;
		boolean last = levelno == 17;
		// A private generator seeded for each level makes the layout the same on every rebuild and
		// leaves rnd's sequence alone.
		Random r = new Random(seed[levelno][0] * 256 + seed[levelno][1]);
		for (int k = 0; k < 26 * 20; k++)
			level[k] = 1;
		// The walk starts at (0,1), and the cell above it is opened as well.
		level[0] = 0;
		// The first target is the down stair, or (23,18) beside the dragon on the last level. Each
		// later walk starts where the previous one ended.
		int x = 0, y = 1, tx = last ? 23 : seed[levelno][2], ty = last ? 18 : seed[levelno][3];
		for (int n = 0; n < 12; n++) {
			while (true) {
				level[y * 26 + x] = 0;
				if (x == tx && y == ty)
					break;
				// Each step moves one cell along x or y toward the target, so the carved path is
				// 4-connected. Once y matches, only x moves; while both differ, a coin picks the
				// axis.
				if (y == ty || x != tx && r.nextInt(2) == 0)
					x += (tx > x) ? 1 : -1;
				else
					y += (ty > y) ? 1 : -1;
			}
			// On the last level targets stay below x 24 and y 18. Every walk stays inside the box
			// between its ends, so no path enters the dragon's 2x2 corner, which is overwritten
			// below.
			tx = r.nextInt(last ? 24 : 26);
			ty = r.nextInt(last ? 18 : 20);
		}
		if (last) {
			level[18 * 26 + 24] = 26;
			level[18 * 26 + 25] = 27;
			level[19 * 26 + 24] = 28;
			level[19 * 26 + 25] = 29;
		}
		// Scans all 520 cells from a random start, wrapping, and turns the first wall with a floor
		// neighbour into the shop. Here k % 26 is x and k / 26 is y.
		for (int n = 0, k = r.nextInt(26 * 20); n < 26 * 20; n++, k = (k + 1) % (26 * 20))
			if (level[k] == 1 && (tileAt(k % 26 - 1, k / 26) == 0 || tileAt(k % 26 + 1, k / 26) == 0
					|| tileAt(k % 26, k / 26 - 1) == 0 || tileAt(k % 26, k / 26 + 1) == 0)) {
				level[k] = 25; // the shop, in a wall beside the floor
				break;
			}
	}

	// a free floor cell of strip sec (two rows) of quarter pag, or -1
	int getValid(int pag, int sec) {
		// Quarters are 13x10 (pag 0..3, left to right, then down), and strips are two rows. For
		// pag 3, sec 4 the strip starts at (13, 18), and k 14 is cell (14, 19). The scan starts at
		// a random k and wraps, and it skips the down stair cell.
		int x0 = pag % 2 * 13, y0 = pag / 2 * 10 + sec * 2;
		for (int n = 0, k = rnd_int(26); n < 26; n++, k = (k + 1) % 26) {
			int x = x0 + k % 13, y = y0 + k / 13;
			if (level[y * 26 + x] == 0 && (x != seed[levelno][2] || y != seed[levelno][3]))
				return y * 26 + x;
		}
		return -1;
	}

	void makeSection() {
		if (levelno != man.dungeon)
			buildLevel();
		// Clears the four dragon tiles once after its death and repaints the overview images to
		// match.
		if (man.boss == 4 && level[18 * 26 + 24] == 26) { // the dragon is dead: it leaves the level
			level[18 * 26 + 24] = level[18 * 26 + 25] = level[19 * 26 + 24] = level[19 * 26 + 25] = 0;
			makeMapfile();
		}
		// View cell (i, j) shows level cell (man.x - MAP_X_LEFT + i, man.y - MAP_Y_UP + j), so the
		// hero sits at (MAP_X_LEFT, MAP_Y_UP).
		for (int j = 0; j < MAP_Y; j++)
			for (int i = 0; i < MAP_X; i++)
				map_dungeon[j][i] = (short) tileAt(man.x - MAP_X_LEFT + i, man.y - MAP_Y_UP + j);
		for (int k = 0; k < mon_total; k++) {
			Monster m = allmons[k];
			int i = m.x - man.x + MAP_X_LEFT, j = m.y - man.y + MAP_Y_UP;
			if (m.hp > 0 && !m.hidden && i >= 0 && i < MAP_X && j >= 0 && j < MAP_Y)
				map_dungeon[j][i] |= (k + 1) * 64;
		}
	}

	// the level at 12 px a cell, shifted by MAP_X_LEFT, MAP_Y_UP cells, in four quarters
	void makeMapfile() {
		Image img[] = { offScreenImage1, offScreenImage2, offScreenImage3, offScreenImage4 };
		// The painted area is 26 + MAP_X cells wide and 20 + MAP_Y high, split into quarters. With
		// MAP_X 11 each quarter is 18 cells wide, and level column 0 lands at picture column
		// MAP_X_LEFT.
		int p = (26 + MAP_X) / 2, q = (20 + MAP_Y) / 2;
		for (int n = 0; n < 4; n++) {
			Graphics g = img[n].getGraphics();
			for (int j = 0; j < q; j++)
				for (int i = 0; i < p; i++) {
					int t = tileAt(n % 2 * p + i - MAP_X_LEFT, n / 2 * q + j - MAP_Y_UP);
					// Floor is black, the shop blue, dragon tiles red and walls brown. Cells
					// outside the level read as wall.
					g.setColor((t == 0) ? 0x000000 : (t == 25) ? 0x2040c0 : (t > 25) ? 0xc02020 : 0x806040);
					g.fillRect(i * 12, j * 12, 12, 12);
				}
		}
	}

	// ================= MONSTERS AND ITEMS
	void setItem(Monster m) {
		// Half the time the loot is gold of 1..10 * (dungeon + 1). Otherwise it is code 2 20% of
		// the time, code 3 or 4 20% of the time, and 10% a code from 5 up: 5..7 on dungeon 0, and
		// 5..17 from dungeon 10 on.
		int r = rnd_int(10);
		m.gold = 0;
		if (r < 5)
			m.gold = 1 + rnd_int(10 * (man.dungeon + 1));
		else if (r < 7)
			STR.getItem(2, m.item);
		else if (r < 9)
			STR.getItem(3 + rnd_int(2), m.item);
		else
			STR.getItem(5 + rnd_int(Math.min(13, 3 + man.dungeon)), m.item);
	}

	void actionMon() {
		// Armor class is the body item's base and upgrade plus the shoes' base.
		int ac = man.bodyitem.wval + man.bodyitem.uval + man.shoesitem.wval;
		attacked = false;
		for (int k = 0; k < mon_total; k++) {
			Monster m = allmons[k];
			if (m.hidden)
				continue;
			if (m.hp <= 0) {
				// A dead monster with trigger set counts tick down. It returns on its own cell,
				// with fresh loot, only when that cell is free and the hero is not on it.
				if (m.trigger && --m.tick <= 0 && free(m.x, m.y) && (m.x != man.x || m.y != man.y)) {
					m.trigger = false; // back to life
					m.hp = m.maxhp;
					m.item.invalid();
					setItem(m);
				}
				continue;
			}
			// For a living monster tick is a stun; dead ones use it as the revival countdown.
			if (m.tick > 0) { // stunned
				m.tick--;
				continue;
			}
			int dx = man.x - m.x, dy = man.y - m.y;
			int sx = (dx > 0) ? 1 : (dx < 0) ? -1 : 0, sy = (dy > 0) ? 1 : (dy < 0) ? -1 : 0;
			if (Math.abs(dx) + Math.abs(dy) == 1) {
				attacked = true;
				linemsgcnt = 1;
				// The hit chance is per mille. Equal levels and ac 4 give 500 - 100 = 400, or 40%,
				// and each level the monster is above the hero adds 4%.
				if (getPoss(500 + (m.level - man.level) * 40 - ac * 25, 1000)) {
					int d = getDice(m.damage, m.damagebase);
					man.hp -= d;
					linemsg2 = m.monname + " бьет (" + d + ")";
				} else
					linemsg2 = m.monname + " мимо";
			} else if (Math.abs(dx) < 6 && Math.abs(dy) < 6 && rnd_int(3) < m.speed) {
				// Beyond reach, a monster within 5 cells on both axes moves on speed of every 3
				// turns, so speed 3 moves every turn. It steps along x when the x gap is at least
				// the y gap or y is blocked, else along y, never diagonally. free keeps two living
				// monsters off one cell.
				if (sx != 0 && free(m.x + sx, m.y) && (Math.abs(dx) >= Math.abs(dy) || !free(m.x, m.y + sy)))
					m.x += sx;
				else if (sy != 0 && free(m.x, m.y + sy))
					m.y += sy;
			}
		}
	}

	boolean puttable() {
		return item_total < allitems.length;
	}

	void putItem(Item itm) {
		// There are twenty slots, and a drop made while the list is full is lost.
		if (puttable()) {
			itm.x = man.x;
			itm.y = man.y;
			itm.hidden = false;
			allitems[item_total++] = itm;
		}
	}

	// ================= SHOP
	private int shopCode() {
		// The 4x4 cursor maps to codes 2..17: cx 3, cy 2 gives 2 + 8 + 3 = 13.
		return 2 + cy * 4 + cx;
	}

	/**
	 * Each cursor move clears linemsg1, so drawShop shows the good under the cursor again.
	 */
	void CursorLeft() {
		if (cx > 0)
			cx--;
		linemsg1 = "";
	}

	void CursorRight() {
		if (cx < 3)
			cx++;
		linemsg1 = "";
	}

	void CursorUp() {
		if (cy > 0)
			cy--;
		linemsg1 = "";
	}

	void CursorDown() {
		if (cy < 3)
			cy++;
		linemsg1 = "";
	}

	boolean confirmWhenbuy() {
		int code = shopCode();
		// Only the three counted goods can be full. Wearables count as 0, and a wearable already
		// worn is swapped in bought.
		int n = (code == 2) ? man.potion : (code == 3) ? man.armorscroll : (code == 4) ? man.weaponscroll : 0;
		linemsg2 = "";
		// Gold is checked first, so a buyer short of gold with a full stack sees Мало золота.
		if (man.gold < shopPrice[code - 2])
			linemsg1 = "Мало золота";
		else if (n >= 30)
			linemsg1 = "Некуда класть";
		else {
			linemsg1 = "Купить " + STR.items[code - 1] + "?";
			linemsg2 = "5:Да";
			return true;
		}
		return false;
	}

	void bought() {
		int code = shopCode();
		Item itm = STR.getItem(code, new Item());
		man.gold -= shopPrice[code - 2];
		linemsg1 = "";
		// A filled worn slot makes addItem fail, and the new item is then worn and the old one
		// dropped at the hero's cell.
		if (!man.addItem(itm))
			putItem(man.changeItem(itm));
	}

	void drawShop(Graphics g) {
		int code = shopCode();
		g.setClip(0, 0, sWidth, sHeight);
		g.setColor(0);
		g.fillRect(0, 0, sWidth, sHeight);
		// Icons sit on a 36 by 28 pixel grid from (24, 22). The cursor frame starts 3 pixels up
		// and left of each 12-pixel icon and spans 17.
		for (int k = 0; k < 16; k++)
			drawUserOn(g, 24 + k % 4 * 36, 22 + k / 4 * 28, STR.getgifinx(k + 2));
		g.setColor(0xffffff);
		g.drawRect(21 + cx * 36, 19 + cy * 28, 17, 17);
		linemsg0 = "Лавка  " + man.gold + "$";
		if (linemsg1 == "") { // the good under the cursor, where no message stands
			linemsg1 = STR.items[code - 1];
			linemsg2 = shopPrice[code - 2] + "$";
		}
	}

	// ================= DRAWING
	void clearScreen(Graphics g) {
		g.setClip(0, 0, sWidth, sHeight);
		g.setFont(SFont);
		g.setColor(0xffffff);
		g.fillRect(0, 0, sWidth, sHeight);
	}

	// the message box: dark, written on in white
	void drawBox2(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x303030);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		g.drawRect(x, y, w, h);
	}

	void drawHelp(Graphics g) {
		clearScreen(g);
		g.setColor(0);
		for (int i = 0; i < help[page].length; i++)
			g.drawString(help[page][i], sWidth / 2, 4 + i * 14, Graphics.HCENTER | Graphics.TOP);
		// The page number sits below the five text lines, in line slot 6.
		g.drawString((page + 1) + "/4", sWidth / 2, 4 + 6 * 14, Graphics.HCENTER | Graphics.TOP);
	}

	void drawItem(Graphics g) {
		for (int k = 0; k < item_total; k++) {
			Item itm = allitems[k];
			int i = itm.x - man.x + MAP_X_LEFT, j = itm.y - man.y + MAP_Y_UP;
			if (!itm.hidden && i >= 0 && i < MAP_X && j >= 0 && j < MAP_Y)
				drawUserOn(g, i * 12, j * 12, STR.getgifinx(itm.code));
		}
	}

	// the man's HP, and the bars of the monsters hit
	void drawPoint(Graphics g) {
		g.setColor(0xffffff);
		g.drawString("HP " + man.hp + "/" + man.maxhp, 2, 2, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xff0000);
		for (int k = 0; k < 2; k++) {
			if (slashX[k] != -1)
				g.fillRect(slashX[k], 16, slashmon_hp_maxhp[k], 3);
			// Each red bar is drawn once because its slot is reset right after, so a bar shows
			// only when slashX is set again before the next frame.
			slashX[k] = -1;
		}
	}

	void drawUserOn(Graphics g, int x, int y, int i) {
		drawCell(g, gifSTR[0], x, y, i);
	}

	void drawMonsterOn(Graphics g, int x, int y, int i) {
		drawCell(g, gifSTR[1], x, y, i);
	}

	private void drawCell(Graphics g, Image sheet, int x, int y, int i) {
		g.setClip(x, y, 12, 12);
		// The sheet is a strip of 12-pixel cells. Shifting it left by i * 12 under a 12x12 clip
		// shows cell i alone, so i 3 draws the sheet at x - 36. The clip is then reset to the
		// whole screen.
		g.drawImage(sheet, x - i * 12, y, 0);
		g.setClip(0, 0, sWidth, sHeight);
	}
}
