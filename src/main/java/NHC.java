/*
 * Runs a tile-based dungeon game on a MIDP canvas. startCanvas creates the hero and sizes the
 * screen, then starts a thread whose run method builds the visible map window and four off-screen
 * map images, loads images and enters gameThread. gameThread loops for as long as the MIDlet's
 * canvas is this object, acting on the shared state code nState: it handles death, stair changes,
 * saving and loading. Key presses pass through a one-at-a-time gate into keyCommand, which changes
 * state or calls lleRun for moves, attacks and pickups. paint draws whatever nState selects.
 * Nearly all data (hero, monsters, items, map, messages) lives in inherited fields that the
 * thread, key handler and painter all share.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run can serve as the body of the game thread. Besides on_key and the
 * double-attack position, all state is held in inherited fields.
 */
public class NHC extends SplitCanvas
		implements Runnable {
	/**
	 * The owning MIDlet. gameThread keeps looping only while sfapp.canvas refers to this canvas,
	 * and destroyApplication calls destroyApp and notifyDestroyed on it.
	 */
	Feanor sfapp;

	/**
	 * keyPressed sets this flag before calling keyCommand, and keyCommand clears it after its
	 * switch. A key that arrives while another key is still being handled is therefore dropped.
	 */
	boolean on_key = false; // 키 사용 제어.

	/**
	 * Map coordinates of the monster struck by a double attack. drawMap uses them to place the
	 * double-hit marker.
	 */
	private int da_x;
	private int da_y;

	/**
	 * Saves the current state in nPreState so it can be returned to, then switches to the title
	 * state 69.
	 */
	private void upTitle() {
		super.nPreState = super.nState;
		super.nState = 69;
		repaint();
	}

	/**
	 * tvalue picks the menu layout. It is 1 when the menu opens from the title, which adds the
	 * play/continue rows, and 0 when it opens from the main game. Coming from any other state, the
	 * previous tvalue is kept.
	 */
	private void upStart() {
		if (super.nState == 69)
			super.tvalue = 1;
		else if (super.nState == 80)
			super.tvalue = 0;
		super.nPreState = super.nState;
		super.nState = 70;
		repaint();
	}

	/**
	 * Narrows the value to a byte and sets it as the state without touching nPreState, then asks
	 * for a repaint.
	 */
	private void updateCommands(int nState_) {
		this.nState = (byte) nState_;
		repaint();
	}

	/**
	 * Only stores the MIDlet. startCanvas has to run before the canvas can be used.
	 */
	NHC(Feanor sfmid) {
		sfapp = sfmid;
	}

	// 초기화 및 처음 표시될 화면 결정
	public void startCanvas() {
		// The hero must exist before the score record is opened and before anything paints,
		// because paint and the menu read man fields.
		super.man = new Man();
		super.man.init();
		openScoreRecord();
		super.startCanvasChain();
		// State 68 is set just before the check below, so the game thread is started every time.
		super.nState = 68;

		// sWidth and sHeight are the drawing area. paint centres that area on the real screen, and
		// here the offset is zero because both pairs are equal.
		super.SCREEN_WIDTH = getWidth();
		super.SCREEN_HEIGHT = getHeight();
		super.sWidth = SCREEN_WIDTH;
		super.sHeight = SCREEN_HEIGHT;

		if (this.nState == 68)
			startGame();
	}

	protected void startGame() {
		// run executes on its own thread, so map setup and the game loop do not block the event
		// thread that delivers keys and paints.
		new Thread(this).start();
	}

	public void run() {
		// visible map size in 12-pixel cells
		super.MAP_X = super.sWidth / 12;
		super.MAP_Y = super.sHeight / 12;
		// Worked example with a 128x128 screen: MAP_X = 10 and MAP_X_LEFT = 10/2-1 = 4, so
		// MAP_X_RIGHT = 5. MAP_Y_UP = (128-20)/12/2 = 4 and MAP_Y_DOWN = 5. The player's row is
		// centred in the height less 20 pixels.
		super.MAP_X_LEFT = super.sWidth / 12 / 2 - 1;
		super.MAP_Y_UP = (super.sHeight - 20) / 12 / 2;
		super.MAP_X_RIGHT = super.MAP_X - super.MAP_X_LEFT - 1;
		super.MAP_Y_DOWN = super.MAP_Y - super.MAP_Y_UP - 1;

		// Holds only the window around the player, indexed [row][column]. Absolute coordinates are
		// converted with y - (man.y - MAP_Y_UP) and x - (man.x - MAP_X_LEFT).
		super.map_dungeon = new short[super.MAP_Y][super.MAP_X];

		try {
			// calculate required drawing place and create offscreenimage
			int p = (26 + super.MAP_X) / 2;
			int q = (20 + super.MAP_Y) / 2;
			super.offScreenImage1 = Image.createImage(p * 12, q * 12);
			super.offScreenImage2 = Image.createImage(p * 12, q * 12);
			super.offScreenImage3 = Image.createImage(p * 12, q * 12);
			super.offScreenImage4 = Image.createImage(p * 12, q * 12);
		} catch (Exception e) {
			destroyApplication();
			return;
		}

		// paint has no case for state 67, so nothing new is drawn while the images load.
		super.nState = 67;
		init_game();

		gameThread();
	}

	private void init_game() {
		System.gc();
		System.gc();

		// An exception from any getImage call skips that image and every one after it, but the
		// monster setup below still runs.
		try {
			super.gifTITLE = getImage("title");
			super.gifCOM2US = getImage("com2us");
			super.gifSTA = getImage("sta");
			super.gifU = getImage("u");

			for (int i = 0; i < 2; i++)
				super.gifSTR[i] = getImage("str" + i);

			super.gifAGAIN = getImage("again");
			super.gifOK = getImage("ok");
			super.gifCMD = getImage("cmd");
			super.gifARROW = getImage("arrow");
			super.gif2X = getImage("double");
			super.gifABOUT = getImage("about");

		} catch (Exception e) {
		}
		// Every monster slot is allocated once here. loadMap refills the same objects for each
		// level instead of creating new ones.
		for (int i = 0; i < super.allmons.length; i++)
			super.allmons[i] = new Monster();
		// A value of -1 marks a slash slot as free. drawMonster fills the first free slot for a
		// monster that was hit.
		super.slashX[0] = -1;
		super.slashX[1] = -1;
	}

	/**
	 * Waits half a second, shows the title, then polls nState. Only the states handled below cause
	 * work or sleeping in this thread.
	 */
	public void gameThread() {
		sleepFor(500);
		upTitle();
		while (sfapp.canvas == this) { // until the MIDlet is destroyed
			if (super.nState == 80) // main game
			{
				// Once the hero's hp reaches 0, maxrange is set to the largest distance from the
				// centre of the player's cell to any screen edge. Example on a 128x128 screen: the
				// centre is (56,56), the distances are 56 and 72, so maxrange is 72. The shrinking
				// squares of state 79 therefore begin at the screen edge.
				if (super.man.hp <= 0) // 1.죽었는지 검사.
				{
					sleepFor(100);
					super.linemsg1 = "О... Госоди...!";
					super.linemsg2 = "Спаси и сохрани..";
					super.linemsgcnt = 1;
					super.maxrange = Math.max(Math.max(super.MAP_Y_UP * 12 + 8,
							super.sHeight - (super.MAP_Y_UP * 12 + 8)), Math.max(super.MAP_X_LEFT * 12 + 8,
									super.sWidth - (super.MAP_X_LEFT * 12 + 8)));
					super.nState = 79;

				}
				// lleRun sets bDrawmap after each move or pickup. While it is set, lleRun ignores
				// keys, so the level change and redraw below finish before the next input.
				if (super.bDrawmap) // 2. redraw requested
				{
					if (super.stair == 18) // 2-1.아래층 내려가기.
					{
						// Increments the level, stepping back if the result reaches 18, so the
						// level never goes above 17.
						super.man.dungeon = (++super.man.dungeon < 18) ? super.man.dungeon : (--super.man.dungeon);
						// dir false makes setMan place the hero at (0,1). dir true places the hero
						// on the seed stair position of the new level.
						super.dir = false;
						DownLoad();
						sleepFor(50);
						super.stair = 0;
					} else if (super.stair == 19) // 2-2.위 층 올라가기.
					{
						// Decrements the level and clamps it at 0.
						super.man.dungeon = (--super.man.dungeon < 0) ? 0 : super.man.dungeon;
						super.dir = true;
						DownLoad();
						sleepFor(50);
						super.stair = 0;
					}
					// The repaint is forced and given time to show before bDrawmap is cleared, so
					// keys are not accepted against a stale screen.
					repaint();
					serviceRepaints();
					sleepFor(50); // show map...
					super.bDrawmap = false;
					// boss reaches 3 after three bumps into tiles 26 to 29 with weapon code 13.
					// Setting it to 4 makes this block run only once. hp -1 hides every monster,
					// because drawMonster draws only hp above 0 or equal to 0, and lleTake only
					// picks from hp 0.
					if (super.man.boss == 3) // ==3 : Feanot보스 격파.
					{
						sleepFor(1000);
						super.man.boss = 4;
						for (int i = 0; i < super.allmons.length; i++)
							// remove the remaining monsters
							super.allmons[i].hp = -1;
						makeSection();
						repaint();
						serviceRepaints();
						sleepFor(50);
					}
				}
			} else if (super.nState == 79) // death animation
			{
				sleepFor(100);
				if (super.maxrange > 12)
					repaint();
			} else if (super.nState == 14) // save, then show the result
			{
				sleepFor(100);
				repaint();
				serviceRepaints();
				if (lleSave())
					super.nState = 16;
				else
					super.nState = 17;
				repaint();
				serviceRepaints();
				sleepFor(1000); // show the result
				super.nState = super.nPreState;
				repaint();
			} else if (super.nState == 21) {
				repaint();
				serviceRepaints();
				fetchdata();
				super.dir = false;
				DownLoad();
				updateCommands(80);
			}
		} // while
	}

	/**
	 * Decodes a cell number from the 26-column grid as y = k/26 and x = k%26; for example, 57
	 * gives (5,2). Returns true if any of the first mon_cnt monsters already stands on that cell.
	 */
	private boolean dup(int _k) {
		int y = 0, x = 0;
		y = _k / 26;
		x = _k % 26;
		for (int i = 0; i < super.mon_cnt; i++)
			if (super.allmons[i].x == x && super.allmons[i].y == y)
				return (true);
		return (false);
	}

	/**
	 * With dir true the hero stands on this level's seed stair position, the same cell where
	 * loadMap puts the down stair item 18. Otherwise the hero stands at (0,1), next to the up
	 * stair item 19 at (0,0).
	 */
	private void setMan() {
		if (super.dir == true) {
			super.man.x = super.seed[super.man.dungeon][2]; // 위로 올라와서.
			super.man.y = super.seed[super.man.dungeon][3];
		} else {
			super.man.x = 0;
			super.man.y = 1; // 시작_왼쪽귀퉁이
		}
	}

	/**
	 * The order matters: counters are reset, the hero is placed, makeSection runs, stairs are
	 * added, monsters fill every slot, and only then does makeMapfile run.
	 */
	private void loadMap() // Make a map.
	{
		int j, k;
		Item t_item;
		Monster t_mon;
		super.item_total = 0;
		super.mon_cnt = super.mon_total = 0;

		setMan();

		makeSection();

		// The down stair is placed only on levels below 17, and the up stair only above level 0,
		// which keeps stair travel within levels 0 to 17.
		if (super.man.dungeon < 17) // 계단 놔두기.
		{
			t_item = STR.getItem(18, super.allitems[super.item_total]);
			super.allitems[super.item_total] = t_item;
			super.allitems[super.item_total].x = super.seed[super.man.dungeon][2];
			super.allitems[super.item_total].y = super.seed[super.man.dungeon][3];
			super.item_total++;
		}
		if (super.man.dungeon > 0) {
			t_item = STR.getItem(19, super.allitems[super.item_total]);
			super.allitems[super.item_total] = t_item;
			super.allitems[super.item_total].x = 0;
			super.allitems[super.item_total].y = 0;
			super.item_total++;
		}

		// Repeats passes over 4 pages of 5 sections until every monster slot is filled. Each pass
		// asks getValid for one candidate cell per section and skips section 0 of page 0.
		for (j = super.allmons.length; super.mon_cnt < j;) {
			for (int pag = 0; pag < 4; pag++) {
				for (int sec = 0; sec < 5 && super.mon_cnt < j; sec++) {
					if (pag == 0 && sec == 0)
						continue; // 0구간에서는 출현하지 않는다.
					k = getValid(pag, sec);
					// While the level is at most 17, level/20 is 0, so the divisor is slots/3 + 1.
					// With 20 slots the divisor is 7, so monsters 0 to 6 get type level, 7 to 13
					// get level+1 and 14 to 19 get level+2. The type is capped at 19.
					int monindex = super.man.dungeon + (super.mon_cnt / ((j / (3 + super.man.dungeon / 20)) + 1));
					if (monindex > 19)
						monindex = 19;
					// On the first level, type 2 is replaced with type 0.
					if (super.man.dungeon == 0 && monindex == 2)
						monindex = 0;
					// A negative k means getValid found no cell. dup rejects a cell that already
					// holds a monster.
					if (k > -1 && dup(k) == false) {
						t_mon = super.allmons[super.mon_cnt];
						// The slot's previous item is cleared first, so leftovers from the last
						// level are not carried over before setItem assigns a new one.
						t_mon.item.invalid();
						t_mon.type = monindex;
						t_mon.x = (byte) (k % 26);
						t_mon.y = (byte) (k / 26);
						// MonTab columns 0 to 4 give level, damage, damagebase, image index (which
						// also indexes the STR.mon names) and speed. Column 7 is hp and column 8
						// is exp; columns 5 and 6 are not read here.
						t_mon.level = (byte) super.MonTab[monindex][0];
						t_mon.damage = (byte) super.MonTab[monindex][1];
						t_mon.damagebase = (byte) super.MonTab[monindex][2];
						t_mon.gifinx = (byte) super.MonTab[monindex][3];
						t_mon.monname = STR.mon[super.MonTab[monindex][3]];
						t_mon.speed = (byte) super.MonTab[monindex][4];
						// Example: at hero level 5, survive = 80 + 12/2 = 86. This value is copied
						// into tick when the monster's corpse is marked in cutoff or lleTake.
						t_mon.survive = (short) (80 + (3 * (super.man.level - 1)) / 2);
						t_mon.tick = 0;
						t_mon.trigger = false;
						t_mon.gotHit = false;
						t_mon.hp = super.MonTab[monindex][7];
						t_mon.maxhp = super.MonTab[monindex][7];
						t_mon.exp = super.MonTab[monindex][8];
						t_mon.hidden = false;
						setItem(t_mon);
						super.mon_cnt++;
					}

				}
			}
		}
		// mon_total fixes how many slots drawMonster and lleTake will scan.
		super.mon_total = super.mon_cnt;
		makeMapfile();
	}

	/**
	 * Resets the hero for a new game and keeps the str, dex and con that shuffle rolled. maxhp is
	 * con + 5; for example, con 14 gives 19. Each equipment slot is cleared; arm and body slots
	 * whose code is -1 get codes 7 and 14, and then all three are rebuilt from their codes through
	 * STR.getItem.
	 */
	private void man_init() {
		super.man.x = 0;
		super.man.y = 0;
		super.man.ac = 0;
		super.man.damage = 0;
		super.man.damagebase = 0;
		super.man.gifinx = 0;
		super.man.dungeon = 0;
		super.man.exp = 0;
		super.man.level = 1;
		super.man.maxhp = super.man.con + 5;
		super.man.hp = super.man.maxhp;
		super.man.gold = 100;
		super.man.potion = 5;
		super.man.bodyitem.invalid();
		super.man.shoesitem.invalid();
		super.man.armitem.invalid();
		if (super.man.armitem.code == -1)
			super.man.armitem.code = 7;
		if (super.man.bodyitem.code == -1)
			super.man.bodyitem.code = 14;
		super.man.bodyitem = STR.getItem(super.man.bodyitem.code, super.man.bodyitem);
		super.man.armitem = STR.getItem(super.man.armitem.code, super.man.armitem);
		super.man.shoesitem = STR.getItem(super.man.shoesitem.code, super.man.shoesitem);
	}

	/**
	 * Builds the level, shows the level number message for 5 frames (drawMap counts linemsgcnt
	 * down), and enters main play with nPreState set to 69.
	 */
	private void DownLoad() {
		loadMap();
		super.linemsgcnt = 5;
		super.linemsg1 = "Подземелье N:" + Integer.toString(super.man.dungeon + 1);
		super.linemsg2 = "";
		super.nState = 80;
		super.nPreState = 69;
	}

	/**
	 * Subtracts the damage and clamps hp at 0. When a monster dies with no item, its corpse is
	 * marked to expire with tick = survive.
	 */
	private void cutoff(Monster _mon, int _avatt) {
		_mon.hp -= _avatt;
		if (_mon.hp <= 0) {
			_mon.hp = 0;
			_mon.gotHit = false;
			if (_mon.item.code == -1) {
				_mon.trigger = true;
				_mon.tick = _mon.survive;
			}
			// The gain is exp * m * 10 / 100, where m = 2 * (6 - heroLevel + monLevel) when that
			// sum is positive and 1 otherwise. Example: a monster with 50 exp and level 2, against
			// hero level 3, gives m = 10 and a gain of 50.
			super.man.exp += ((_mon.exp * (((6 - super.man.level + _mon.level) > 0) ? (6 - super.man.level + _mon.level)
					* 2 : 1)) * 10) / 100;
			// The threshold is (3L² + 47L + 226)·L·(L+1)/12 + 24L, computed left to right. At L =
			// 1 it is 276·2/12 + 24 = 70; at L = 2 it is 332·6/12 + 48 = 214. drawState shows the
			// same formula, so the two must be kept in step.
			if (super.man.exp >= ((3 * super.man.level * super.man.level) + 47 * super.man.level + 226)
					* super.man.level * (super.man.level + 1) / 12 + 24 * super.man.level) {
				super.man.exp = 0;
				super.man.level++;
				// On level-up exp restarts at 0 and maxhp grows by con + body wattr - 6 +
				// rnd_int(6). The hero is fully healed, one of str, dex or con is raised at
				// random, and the game is saved.
				super.man.maxhp += (super.man.con + super.man.bodyitem.wattr) - 6 + rnd_int(6);
				super.man.hp = super.man.maxhp;
				int key = rnd_int(3);
				if (key == 0)
					super.man.str++;
				else if (key == 1)
					super.man.dex++;
				else
					super.man.con++;
				super.itemmsg = "Уровень !";
				lleSave();
			}
		} // if
		else if (super.man.armitem.code == 12 && getPoss(25, 100))
			_mon.tick = 5;
	}

	// map cell: low 6 bits are the tile, the rest is monster index + 1
	private Monster getMon(int y, int x) {
		// Example: with the hero at (10,7) and MAP_X_LEFT = MAP_Y_UP = 4, the absolute cell (11,7)
		// maps to window [4][5]. A cell value of 192 has tile 0 and monster id 3, which is
		// allmons[2]. Any cell whose tile is not 0 gives null.
		int xx = super.man.x;
		int yy = super.man.y;
		int _id = super.map_dungeon[y - (yy - super.MAP_Y_UP)][x - (xx - super.MAP_X_LEFT)] & 63;
		int monid = super.map_dungeon[y - (yy - super.MAP_Y_UP)][x - (xx - super.MAP_X_LEFT)] / 64;
		if (_id == 0) {
			return (monid > 0) ? super.allmons[monid - 1] : null;
		}
		return (null);
	}

	/**
	 * keyCode is either a Canvas game action or a digit key code. Each of the four ifs moves one
	 * step, so only one axis changes per key.
	 */
	private void lleMove(int keyCode) {
		int x = super.man.x;
		int y = super.man.y;
		boolean t = true;
		Monster _mon;

		if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
			x--;

		if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
			x++;

		if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2)
			y--;

		if (keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
			y++;

		// A target outside the map does not count toward the healing counter below.
		if (inMap(x, y) == false) {
			if (super.attacked)
				super.linemsg1 = ""; // 부딛혔을 경우 메시지 지우기.
			return;
		}

		// Reads the target cell from the visible window. Its low 6 bits pick the branch below.
		int idx = super.map_dungeon[y - (super.man.y - super.MAP_Y_UP)][x - (super.man.x - super.MAP_X_LEFT)];
		switch (idx & 63) {
		case 0:// ------공백-------------
		{
			// Only a living monster standing exactly on the target cell is attacked. An empty tile
			// 0, or a corpse with hp 0, leaves t true, so the hero walks onto it; that is how
			// lleTake later finds corpses under the hero.
			if ((_mon = getMon(y, x)) != null) {
				// A double attack needs dex plus shoe bonus of at least 18. The chance is (50 +
				// (d-18)·30) in 1000, for example 110 at d = 20.
				super.doubleAttack = ((_mon != null && _mon.hp > 0)
						&& ((super.man.dex + super.man.shoesitem.wattr) >= 18) && getPoss(
								50 + (((super.man.dex + super.man.shoesitem.wattr) - 18) * 30), 1000));
				// There are at most two swings. The break below ends the loop after the first
				// swing unless doubleAttack is still set.
				for (int turn = 0; turn < 2; turn++) {
					if (_mon != null && _mon.hp > 0 && x == _mon.x && y == _mon.y) {
						// A critical needs str of at least 18. It raises the weapon's wattr by 2
						// only for the dice roll, and the bonus is taken off again right after, so
						// the two lines must stay paired.
						super.criticalAttack = (_mon != null && _mon.hp > 0) && super.man.str >= 18 && getPoss(
								50 + (((super.man.str - 18) * 30)), 1000);
						if (super.criticalAttack)
							super.man.armitem.wattr += 2;
						int za = 0;
						// Hit chance in 1000 is 550 + 40·(heroLevel - monLevel) + 10·(d - 17) when
						// d is over 17, plus 4·uval². Example: equal levels, d = 19 and uval 2
						// give 586.
						if (getPoss(550 + (super.man.level - _mon.level) * 40
								+ (((super.man.dex + super.man.shoesitem.wattr) <= 17) ? 0
										: (((super.man.dex + super.man.shoesitem.wattr) - 17) * 10))
								+ (super.man.armitem.uval * super.man.armitem.uval) * 4,
								1000)) {
							// Damage is max(dice, 1)·str/10 using integer division. A roll of 7
							// with str 15 gives 10, but a roll of 1 with str 9 gives 0, which
							// falls into the miss branch.
							za = Math.max(getDice(super.man.armitem.wattr,
									super.man.armitem.wval + super.man.armitem.uval), 1) * super.man.str / 10;
						}
						if (super.criticalAttack)
							super.man.armitem.wattr -= 2;

						if (za > 0) {
							_mon.gotHit = true;
							if (super.doubleAttack) {
								da_x = x;
								da_y = y;
							}
							cutoff(_mon, za);
							super.linemsgcnt = 1;
							super.linemsg1 = "Ты удaрил (" + za + ")";
							super.linemsg2 = ""; // main line message.
							// Weapon code 11 also strikes a visible living monster one cell
							// further in the move direction, for half the damage but at least 1.
							// For example, 7 gives 3.
							if (super.man.armitem.code == 11) // weapon 11 also hits the monster behind
							{
								int qx = x, qy = y;
								if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
									qx = x + 1;
								if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
									qx = x - 1;
								if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2)
									qy = y - 1;
								if (keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
									qy = y + 1;
								Monster _mon2;
								if (inMap(qx, qy) && (_mon2 = getMon(qy, qx)) != null && _mon2.hidden == false
										&& _mon2.hp > 0) {
									int tmp1 = Math.max((int) (za * 0.5), 1);
									_mon2.gotHit = true;
									cutoff(_mon2, tmp1);
									super.linemsg1 = "Ты увернулся(" + za + "+" + tmp1 + ")";
								} // if
							} // if
						} else {
							// A miss clears both effect flags, so drawMap shows no marker.
							super.linemsgcnt = 1;
							super.linemsg1 = "Ты промахнулся";
							super.linemsg2 = "";
							_mon.gotHit = false;
							super.criticalAttack = false;
							super.doubleAttack = false;
						}
						// Any swing, hit or miss, keeps the hero in place.
						t = false;
					}

					if (super.doubleAttack) {
						if (turn >= 1)
							break;
					} else
						break;
				} // for

				// If the last swing did not hit, the double-attack marker is cancelled.
				if (_mon.gotHit == false) // 공격중인지 판별
					super.doubleAttack = false;
				_mon = null;

			} // if
		}
			break;

		// Stepping onto tile 25 opens the shop state instead of moving.
		case 25: {
			t = false;
			updateCommands(75); // 상점.
		}
			break;

		// Bumping tiles 26 to 29 with weapon code 13 adds to man.boss, and gameThread acts once it
		// reaches 3. With any other weapon the hero loses half the current hp, at least 1.
		// Example: 9 hp becomes 5, and 1 hp becomes 0, which gameThread then treats as death.
		case 26:
		case 27:
		case 28:
		case 29: {
			t = false;
			super.linemsgcnt = 1;
			super.linemsg1 = "Проклятый дракон";
			if (super.man.armitem.code == 13) {
				super.man.boss++;
				if (super.man.boss == 1)
					super.linemsg1 = "Feanot удар (" + (1000 + rnd_int(1000)) + ")";
				else if (super.man.boss == 2)
					super.linemsg1 = "Feanot удар (" + (1000 + rnd_int(1000)) + ")";
				else if (super.man.boss == 3)
					super.linemsg1 = "Feanot удар (" + (1000 + rnd_int(1000)) + ")";
				super.linemsgcnt = 1;
			} else {
				super.linemsg2 = "Feanor HP: -" + Math.max(1, super.man.hp / 2);
				super.man.hp -= Math.max(1, super.man.hp / 2);
				if (super.man.hp < 0)
					super.man.hp = 0;
			}
		}
			break;

		// Every other tile blocks movement.
		default: {
			t = false;
			if (super.attacked)
				super.linemsg1 = "";
		}
			break;
		} // switch

		// The move is committed only when nothing blocked it or was attacked.
		if (t) {
			super.man.x = (byte) x;
			super.man.y = (byte) y;
		}
		// movecnt runs from 1 to 5, so every fifth call that reaches here restores 2 hp.
		if ((++super.man.movecnt) > 4) {
			super.man.movecnt = 0;
			super.man.addHp(2);
		}
	}

	/**
	 * Returns true when the item was dealt with, including when it was destroyed. Codes below 1
	 * return false. Stairs only set stair and dir, and gameThread performs the level change on the
	 * next redraw.
	 */
	private boolean itemTake(Item _t_item) {
		boolean f = false;
		if (_t_item.code < 1)
			return (f);
		if (_t_item.code == 18) // 아래로 내려가는 계단.
		{
			super.dir = false;
			f = true;
			super.stair = 18;
		} else if (_t_item.code == 19) // 위 층으로 올라가는 계단.
		{
			super.dir = true;
			f = true;
			super.stair = 19;
		} else {
			// Picks up a copy of the item. If there is no free space, changeItem may swap it, and
			// the item it returns is put down with putItem. If neither works, a message chosen by
			// code is shown and true is still returned, so callers discard the item.
			Item _item = new Item(_t_item);
			if (super.man.addItem(_item)) {
				super.itemmsg = _item.itemname;
				super.itemmsggif = _item.code;
				super.linemsg1 = "";
				super.linemsg2 = "";
				super.linemsgcnt = 1;
				f = true;
			} else {
				Item _changed = super.man.changeItem(_item);
				if (_changed != null) {
					putItem(_changed);
					super.itemmsg = _item.itemname;
					super.itemmsggif = _item.code;
					super.linemsg1 = "";
					super.linemsg2 = "";
					super.linemsgcnt = 1;
					f = true;
				} else {
					if (_item.code == 2)
						super.linemsg1 = "Бутылка разбилась!";
					else if (_item.code == 3 || _item.code == 4)
						super.linemsg1 = "Свиок рассыпался!";
					else
						super.linemsg1 = "НЕВОЗМОЖНО!";
					super.linemsg2 = ""; // main line message.
					super.linemsgcnt = 1;
					f = true;
				}
			}
		}
		return (f);
	}

	/**
	 * Corpses (hp 0) under the hero are checked first, scanning from the last monster down, and
	 * ground items are checked only if nothing was taken. An item with a code above 1 takes
	 * priority over gold.
	 */
	private void lleTake() {
		Item _t_item;
		Monster _mon;
		boolean f = false;
		int k = 0;
		int i;
		for (k = super.mon_total - 1; k >= 0 && f == false; k--) {
			if (super.allmons[k] == null)
				continue;
			_mon = super.allmons[k];
			if (_mon.hp == 0 && _mon.x == super.man.x && _mon.y == super.man.y) {
				if (_mon.item.code > 1) {
					if ((f = itemTake(_mon.item)) == true) // if(take item)
					{
						// Finds the corpse's slot and retires it with hp -1. The _mon.hp >= 0
						// condition ends the scan once that is done.
						for (i = 0; _mon.hp >= 0 && i < super.mon_total; i++) {
							if (super.allmons[i] == null)
								continue;
							if (_mon == super.allmons[i]) {
								_mon.trigger = true;
								_mon.tick = _mon.survive;
								_mon.hp = -1;
								break;
							}
						}
						break;
					}
				} else if (_mon.gold > 0) {
					super.man.gold += _mon.gold;
					super.itemmsg = "" + _mon.gold + " золото";
					super.itemmsggif = 1;
					super.linemsg1 = "";
					super.linemsg2 = "";
					super.linemsgcnt = 1;
					f = true;
					for (i = 0; _mon.hp >= 0 && i < super.mon_total; i++) {
						if (super.allmons[i] == null)
							continue;
						if (_mon == super.allmons[i]) {
							_mon.trigger = true;
							_mon.tick = _mon.survive;
							_mon.hp = -1;
							break;
						}
					}
					break;
				}
			} // if
		}
		// A matching ground item is removed by shifting later entries down one and nulling the
		// last one, even when itemTake returned false.
		for (k = super.item_total - 1; k >= 0 && f == false; k--) {
			if (super.allitems[k] == null)
				continue;
			_t_item = super.allitems[k];
			if (_t_item.hidden == false && _t_item.x == super.man.x && _t_item.y == super.man.y) {
				f = itemTake(_t_item);
				for (i = k; i < super.item_total - 1; i++)
					super.allitems[i] = super.allitems[i + 1];
				super.allitems[super.item_total - 1] = null;
				super.item_total--;
			} // if
		}
		if (f == false && super.attacked)
			super.linemsg1 = ""; // 부딛혔을 경우 메시지 지우기.
	}

	/**
	 * Keys are ignored while bDrawmap is true, which lasts until gameThread or drawMap finishes
	 * the redraw. Canvas game-action constants and KEY_NUM codes have different values, so both
	 * can be tested in the same comparison.
	 */
	private void lleRun(int keyCode) {

		if (super.bDrawmap)
			return;

		if (keyCode == -4) {
			upStart();
		} else if (keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT || keyCode == Canvas.UP || keyCode == Canvas.DOWN
				|| keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM2
				|| keyCode == Canvas.KEY_NUM8) {
			// After a move, makeSection and actionMon run before bDrawmap is set, so the monsters
			// act once for each hero step.
			super.linemsg1 = "";
			super.linemsg2 = "";
			lleMove(keyCode);
			makeSection();
			actionMon();
			super.bDrawmap = true;
			return;
		}
		switch (keyCode) {
		// gameThread picks up state 14, saves, and returns to nPreState.
		case Canvas.KEY_POUND: // '#': save, 14->16
		{
			super.nPreState = super.nState;
			super.nState = 14;
		}
			break;
		case Canvas.KEY_STAR:
			super.nPreState = super.nState;
			super.nState = 76;
			updateCommands(super.nState);
			break;

		case Canvas.KEY_NUM0:
			super.nPreState = super.nState;
			super.nState = 77;
			updateCommands(super.nState);
			break;
		// Key 5 picks up whatever lies under the hero and gives the monsters a turn, just as a
		// move does.
		case Canvas.KEY_NUM5:
			lleTake();
			makeSection();
			actionMon();
			super.bDrawmap = true;
			break;

		default:
			super.keyon = true;
			break;
		} // switch
	}

	/**
	 * Keys 1 to 6 select inventory slots 0 to 5 through man.getItem, and nothing happens if
	 * puttable() is false. Keys 4, 5 and 6 use the item in place; keys 1 to 3 put the item down.
	 */
	private void dropItem(int keyCode) {
		int i;
		if (Canvas.KEY_NUM1 <= keyCode && keyCode <= Canvas.KEY_NUM6) {
			if (puttable() == false)
				return;
			Item _item = super.man.getItem(keyCode - Canvas.KEY_NUM1);
			if (_item != null) {
				if (Canvas.KEY_NUM4 == keyCode) {
					// Heals rnd_int(10) + 5·(level+1), capped at the missing hp. Example: level
					// index 2 with a roll of 4 gives 19, but only 10 if 10 hp are missing.
					int hp = Math.min(rnd_int(10) + 5 * (super.man.dungeon + 1), super.man.maxhp - super.man.hp);
					if (super.man.addHp(hp))
						super.linemsg1 = "" + Integer.toString(hp) + " вылечено";
					else
						super.linemsg1 = "На вкус ниче!";
					super.linemsg2 = ""; // main line message.
					super.linemsgcnt = 1;
					super.nState = super.nPreState;
				} else if (Canvas.KEY_NUM5 == keyCode) {
					i = super.man.bodyitem.uval;
					// The chance in 1000 is 1000 while uval is below 5. After that it is max(1000
					// - 800 - 50·(uval-5), 5): 200 at uval 5 and the floor of 5 from uval 9. The
					// slot must hold an item with a code other than -1.
					if (getPoss(Math.max(1000 - ((i - 5) < 0 ? 0 : 1) * (800 + (i - 5) * 50), 5), 1000)
							&& super.man.bodyitem.code != -1) {
						super.man.bodyitem.uval++;
						super.man.bodyitem.itemname = STR.getName(super.man.bodyitem);
						super.linemsg1 = "+" + i + " -> " + super.man.bodyitem.itemname;
					} else
						super.linemsg1 = "Шипение";

					super.linemsg2 = ""; // main line message.
					super.linemsgcnt = 1;
					// setData stores the new enhancement level and scroll count under indices 17
					// to 20.
					setData(super.man.bodyitem.uval, 17);
					setData(super.man.armorscroll, 19);
					super.nState = super.nPreState;
				} else if (Canvas.KEY_NUM6 == keyCode) // 무기.
				{
					i = super.man.armitem.uval;
					if (getPoss(Math.max(1000 - ((i - 5) < 0 ? 0 : 1) * (800 + (i - 5) * 50), 5), 1000)
							&& super.man.armitem.code != -1) {
						super.man.armitem.uval++;
						super.man.armitem.itemname = STR.getName(super.man.armitem);
						super.linemsg1 = "+" + i + " -> " + super.man.armitem.itemname;
					} else
						super.linemsg1 = "Шипение!";

					super.linemsg2 = ""; // main line message.
					super.linemsgcnt = 1;
					setData(super.man.armitem.uval, 18);
					setData(super.man.weaponscroll, 20);
					super.nState = super.nPreState;
				} else
					putItem(_item);
			}
		}
	}

	/**
	 * The score record is closed before the MIDlet is destroyed and the system is notified.
	 */
	private void destroyApplication() {
		closeScoreRecord();
		sfapp.destroyApp(false); // close application
		sfapp.notifyDestroyed(); // finalize application
	}

	protected void keyCommand() {
		// The game action is worked out once here. Some states accept either the digit key or the
		// matching action.
		int action = getGameAction(super.keyCode);
		if (on_key) {
			switch (super.nState) {
			// Any key dismisses the save-error message.
			case 17: {
				super.nState = super.nPreState;
				repaint();
			}
				break;
			// Key -4 continues a saved game (state 21) when showcontinue is 1, and otherwise rolls
			// a new hero. Every other key opens the menu.
			case 69: {
				if (super.keyCode == -4) {
					if (super.man.showcontinue == 1)
						super.nState = 21;
					else {
						shuffle();
						updateCommands(71);
					}
				} else
					upStart();
			}
				break;

			case 70: {
				// The number of rows is 3 + (1 + showcontinue)·tvalue: 5 from the title with a
				// save, 4 from the title without one, and 3 in game. Moving up from row 0 with 4
				// rows gives (0 + 4 - 1) % 4 = 3, which wraps to the bottom.
				int maxval = 3 + (1 + super.man.showcontinue) * super.tvalue;
				if (super.keyCode == -12) {
					if (super.tvalue == 0)
						updateCommands(80);
					else
						upTitle();
				} else if (super.keyCode == Canvas.KEY_NUM4) {
					super.menuval = (super.menuval + maxval - 1) % maxval;
					repaint();
				} else if (super.keyCode == Canvas.KEY_NUM6) {
					super.menuval = (super.menuval + maxval + 1) % maxval;
					repaint();
				} else if (super.keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
					super.menuval = (super.menuval + maxval - 1) % maxval;
					repaint();
				} else if (super.keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
					super.menuval = (super.menuval + maxval + 1) % maxval;
					repaint();
				} else if (super.keyCode == Canvas.KEY_NUM5 || super.keyCode == -4) {
					// Subtracting the offset keeps Story, Info and Exit at 1, 2 and 3 in every
					// layout. From the title with a save, row 0 maps to -1 (continue) and row 1 to
					// 0 (new game). In game, row 0 is already 1.
					int key = super.menuval + 1 - (1 + super.man.showcontinue) * super.tvalue;
					if (key == -1) {
						super.nState = 21; // continue the saved game
					} else if (key == 0) {
						shuffle();
						updateCommands(71);
					} else if (key == 1)
						updateCommands(72);
					else if (key == 2)
						updateCommands(73);
					else if (key == 3) // 나가기
					{
						// Exit returns to the title from the in-game menu and shuts the
						// application down from the title menu.
						if (super.tvalue == 0)
							upTitle();
						else if (super.tvalue == 1) {
							super.menuval = 0;
							destroyApplication();
						}
					}
					super.menuval = 0;
				}
			}
				break;

			case 71: // new game
			{
				if (super.keyCode == Canvas.KEY_NUM5 || super.keyCode == -4 || super.keyCode == Canvas.KEY_NUM6
						|| action == Canvas.RIGHT) {
					// Accepting the rolled stats resets the hero and builds level 0 with the hero
					// at (0,1).
					man_init();
					super.dir = false;
					DownLoad();
					updateCommands(80);
				} else if (super.keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT || super.keyCode == -1) {
					shuffle();
					repaint();
				}
			}
				break;

			case 72: // story
			{
				// Story pages run from 0 to 3. Up or down at a limit does nothing, and any other
				// key returns to the menu at page 0.
				if ((super.keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) && super.page < 3) {
					super.page++;
					repaint();
				} else if ((super.keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) && super.page > 0) {
					super.page--;
					repaint();
				} else if (super.keyCode == Canvas.KEY_NUM8 || super.keyCode == Canvas.KEY_NUM2 || action == Canvas.DOWN
						|| action == Canvas.UP) {
				} else {
					super.page = 0;
					upStart();
				}
			}
				break;

			case 73: // info
			{
				super.page = 0;
				upStart();
			}
				break;

			case 75: // shop
			{
				if (super.keyCode == Canvas.KEY_NUM4 && super.page == 0) {
					CursorLeft();
					repaint();
				} else if (super.keyCode == Canvas.KEY_NUM6 && super.page == 0) {
					CursorRight();
					repaint();
				} else if (super.keyCode == Canvas.KEY_NUM2 && super.page == 0) {
					CursorUp();
					repaint();
				} else if (super.keyCode == Canvas.KEY_NUM8 && super.page == 0) {
					CursorDown();
					repaint();
				} else if (super.keyCode == Canvas.KEY_NUM1) {
					// Paints the key help once in state 91, then restores 75 without another
					// repaint, so the help stays on screen until the next repaint.
					super.nState = 91;
					super.linemsg1 = "*:Статы 0:Инвентарь";
					super.linemsg2 = "#:Выход   5:Купить";
					repaint();
					serviceRepaints();
					super.nState = 75;
				} else if (super.keyCode == Canvas.KEY_STAR) {
					super.nPreState = super.nState;
					super.nState = 76;
					repaint();
				} else if (super.keyCode == Canvas.KEY_NUM0) {
					super.nPreState = super.nState;
					super.nState = 77;
					repaint();
				} else if (super.keyCode == Canvas.KEY_POUND) {
					// Leaving the shop resets the cursor and gives the monsters a turn before main
					// play resumes.
					super.linemsg1 = "";
					super.linemsg2 = "";
					super.cx = super.cy = 0;
					makeSection();
					actionMon();
					updateCommands(80);
				} else if (super.keyCode == Canvas.KEY_NUM5 || super.keyCode == -4) {
					// When confirmWhenbuy passes, a confirmation opens with nPreState set to the
					// shop. Otherwise state 91 shows the message text.
					if (confirmWhenbuy()) {
						super.nPreState = super.nState;
						updateCommands(90);
					} else {
						super.nState = 91;
						repaint();
					}
				}
			}
				break;

			case 90: {
				// Only the accept keys call bought. Any key then returns to the shop.
				if (super.keyCode == Canvas.KEY_NUM5 || super.keyCode == -4 || super.keyCode == Canvas.KEY_NUM6) {
					bought();
					super.nState = super.nPreState;
					updateCommands(super.nPreState);
				} else
					updateCommands(super.nPreState);
			}
				break;

			case 76: // STATE
			{
				// Closing the stats screen gives the monsters a turn before the previous state is
				// restored.
				super.nState = super.nPreState;
				makeSection();
				actionMon();
				updateCommands(super.nState);
			}
				break;

			case 77: // ITEM
			{
				// nState is restored before dropItem runs, and dropItem reads nPreState as well.
				if (super.keyCode >= Canvas.KEY_NUM1 && super.keyCode <= Canvas.KEY_NUM6) {
					super.nState = super.nPreState;
					dropItem(super.keyCode);
					updateCommands(super.nState);
				} else {
					super.nState = super.nPreState;
					makeSection();
					actionMon();
					updateCommands(super.nState);
				}
			}
				break;

			case 79: { // revive after death
				// Revives on the current level at the position dir selects, with 90 percent of exp
				// (55 becomes 49) and half of maxhp. The level is rebuilt with fresh monsters, and
				// the slash slots are freed.
				setMan();
				super.man.exp = (super.man.exp * 9) / 10;
				super.man.hp = super.man.maxhp / 2;
				loadMap();
				super.linemsg1 = "У-ух.. а-аа.. че..";
				super.linemsg2 = "ГДЕ МОЕ ПИВО?!";
				super.page = 0;
				super.linemsgcnt = 1;
				super.slashX[0] = -1;
				super.slashX[1] = -1;
				updateCommands(80);
			}
				break;

			case 91: {
				super.nState = 75;
				repaint();
			}
				break;

			case 80: // main game
			{
				// Keys stay ignored until drawMap sets keyon. Directional keys are passed on as
				// game actions, and everything else as the raw code.
				if (super.keyon == false)
					break;
				if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
					lleRun(action);
				} else {
					lleRun(super.keyCode);
				}
			}
			} // switch
			on_key = false;
		}
	}

	protected void keyPressed(int keyCode) {
		// Takes the gate and stores the key code for keyCommand.
		if (!on_key) {// 키 사용 가능
			on_key = true;
			super.keyCode = keyCode;
			keyCommand();// 키 입력 명령
		}
	}

	private void drawMonster(Graphics g) {
		short _map[][] = super.map_dungeon;
		int cur_x = super.man.x;
		int cur_y = super.man.y;
		int sx, sy;
		int ax = 0;

		// Only monsters inside the visible window are drawn, at the screen cell offset from the
		// hero's fixed position.
		for (int id = 0; id < super.mon_total; id++) {
			Monster mon = super.allmons[id];
			if (mon == null || mon.hidden == true)
				continue;
			if (cur_x - super.MAP_X_LEFT <= mon.x && mon.x <= cur_x + super.MAP_X_RIGHT
					&& cur_y - super.MAP_Y_UP <= mon.y && mon.y <= cur_y + super.MAP_Y_DOWN) {
				sx = (mon.x - cur_x + super.MAP_X_LEFT) * 12;
				sy = (mon.y - cur_y + super.MAP_Y_UP) * 12;
				if (mon.hp > 0) {
					drawMonsterOn(g, sx, sy, mon.gifinx);
					// A hit monster takes the first free slash slot, or the second one. Its hp is
					// scaled to 12 pixels; for example, 5 of 20 hp gives 3. gotHit is then cleared
					// so the slash is drawn once.
					if (mon.gotHit) {
						if (super.slashX[0] == -1) {
							super.slashX[0] = sx;
							super.slashmon_hp_maxhp[0] = 12 * mon.hp / mon.maxhp;
						} else {
							super.slashX[1] = sx;
							super.slashmon_hp_maxhp[1] = 12 * mon.hp / mon.maxhp;
						}
						mon.gotHit = false;
					}
				} else if (mon.hp == 0) {
					// A corpse is drawn only when its cell holds no living monster. It shows as
					// gold, as its item, or is retired with hp -1 when it has neither.
					ax = _map[mon.y - (cur_y - super.MAP_Y_UP)][mon.x - (cur_x - super.MAP_X_LEFT)] / 64;
					if (ax > 100 || ax <= 0 || super.allmons[ax - 1].hp <= 0) {
						if (mon.gold <= 0) {
							if (mon.item.code != -1)
								drawUserOn(g, sx, sy, STR.getgifinx(mon.item.code));
							else
								mon.hp = -1;
						} else if (mon.gold > 0)
							drawUserOn(g, sx, sy, 1);
						else
							mon.hp = -1;
					}
				}
			}
		}
	}

	private void drawMenu(Graphics g) {
		clearScreen(g);
		g.setColor(0x00, 0x00, 0x00);
		int t;
		// Row spacing is the height less 9, divided by the number of rows. Example: a height of
		// 128 with 4 rows gives 29.
		t = (super.sHeight - 2 - 7) / (3 + (1 + super.man.showcontinue) * super.tvalue);
		if (super.tvalue == 1) {
			if (super.man.showcontinue == 1) {

				g.drawString("Продолжать ", super.sWidth / 2, 2 + t * 0, Graphics.HCENTER | Graphics.TOP);
				g.drawString("Новая Игра ", super.sWidth / 2, 2 + t * 1, Graphics.HCENTER | Graphics.TOP);
			} else
				g.drawString("Играть ", super.sWidth / 2, 2 + t * 0, Graphics.HCENTER | Graphics.TOP);
		}

		g.drawString("История ", super.sWidth / 2, 2 + t * ((1 + super.man.showcontinue) * super.tvalue),
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("Инфа ", super.sWidth / 2, 2 + t * (1 + (1 + super.man.showcontinue) * super.tvalue),
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("Выйти ", super.sWidth / 2, 2 + t * (2 + (1 + super.man.showcontinue) * super.tvalue),
				Graphics.HCENTER | Graphics.TOP);

		// Each cursor is clipped to 12x12 and drawn 12 pixels higher, so the image's second
		// 12-pixel row is the part that shows.
		g.setClip(4, 0 + t * super.menuval, 12, 12);
		g.drawImage(super.gifU, 4, 0 + t * super.menuval - 12, 0);

		g.setClip(super.sWidth - 20, 0 + t * super.menuval, 12, 12);
		g.drawImage(super.gifU, super.sWidth - 20, 0 + t * super.menuval - 12, 0);

		g.setClip(0, 0, super.sWidth, super.sHeight);
	}

	public void paint(Graphics g) {
		// Subtracting the current translation makes the centring offset absolute, whatever
		// translation the Graphics object arrives with.
		g.translate((SCREEN_WIDTH - super.sWidth) / 2 - g.getTranslateX(),
				(SCREEN_HEIGHT - super.sHeight) / 2 - g.getTranslateY());

		switch (super.nState) {
		// The save states draw only the message box, on top of the screen that was already there.
		case 14: {
			drawBox2(g, 1, super.sHeight - 22, super.sWidth - 3, 21);
			g.drawString("Сохраняю", super.sWidth / 2, super.sHeight - 30 + 10, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0);
		}
			break;
		case 16: {
			drawBox2(g, 1, super.sHeight - 22, super.sWidth - 3, 21);
			g.drawString("Сохранено", super.sWidth / 2, super.sHeight - 30 + 10, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0);
		}
			break;
		case 17: {
			drawBox2(g, 1, super.sHeight - 22, super.sWidth - 3, 21);
			g.drawString("Ошибка сохранения", super.sWidth / 2, super.sHeight - 30 + 10, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0);
		}
			break;
		case 21: {
			int x = super.sWidth, y = super.sHeight;
			drawBox2(g, (x - 78) / 2, y / 2 - 7, 77, 29);
			g.drawString("Загрузка...", x / 2, y / 2 + 5, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0);
		}
			break;

		case 69: {
			g.setFont(super.SFont);
			clearScreen(g);
			g.drawImage(super.gifTITLE, (super.sWidth - 78) / 2, (super.sHeight - 11 - 8 - 34) / 2, 0);
			g.drawImage(super.gifCOM2US, (super.sWidth - 82) / 2, (super.sHeight) - 10 - 8, 0);
			// gifCMD is a strip of command labels. Each clip shows a 7-pixel band, and the
			// vertical offset (0, 7, 14 or 21 up) picks which band.
			g.setClip(0, super.sHeight - 7, 34, 7);
			g.drawImage(super.gifCMD, 0, super.sHeight - 7, 0);
			g.setClip(super.sWidth - 34, super.sHeight - 7, 34, 7);
			g.drawImage(super.gifCMD, super.sWidth - 34, super.sHeight - 7 - 14, 0);
			g.setClip(0, 0, super.sWidth, super.sHeight);
		}
			break;

		case 70: {
			drawMenu(g);
			g.setClip(super.sWidth - 34, super.sHeight - 7, 34, 7);
			g.drawImage(super.gifCMD, super.sWidth - 34, super.sHeight - 7 - 7, 0);
			g.setClip(0, 0, super.sWidth, super.sHeight);
		}
			break;

		case 71: {
			drawCreate(g);
		}
			break;

		case 72: {
			drawHelp(g);
			g.setClip(super.sWidth - 34, super.sHeight - 7, 34, 7);
			g.drawImage(super.gifCMD, super.sWidth - 34, super.sHeight - 7 - 21, 0);
			g.setClip(0, 0, super.sWidth, super.sHeight);
		}
			break;

		case 73: {
			clearScreen(g);
			g.drawImage(super.gifABOUT, (super.sWidth - 95) / 2, (super.sHeight - 53 - 8) / 2, 0);
			g.setClip(super.sWidth - 34, super.sHeight - 7, 34, 7);
			g.drawImage(super.gifCMD, super.sWidth - 34, super.sHeight - 7 - 21, 0);
			g.setClip(0, 0, super.sWidth, super.sHeight);
		}
			break;

		case 75: // SHOP
		{
			// There is no break, so the shop also draws the message box and the linemsg texts of
			// states 90 and 91.
			drawShop(g);
		} // continue
		case 90: // confirm
		case 91: {
			drawBox2(g, 1, super.sHeight - 22, super.sWidth - 3, 21);
			g.drawString(super.linemsg0, 7, 3, Graphics.LEFT | Graphics.TOP);
			g.drawString(super.linemsg1, super.sWidth / 2, super.sHeight - 30 + 10, Graphics.HCENTER | Graphics.TOP);
			g.drawString(super.linemsg2, super.sWidth / 2, super.sHeight - 30 + 20, Graphics.HCENTER | Graphics.TOP);
		}
			break;

		case 76: // STATES
		{
			drawState(g);
		}
			break;

		case 77: // ITEMS
		{
			drawHaving(g);
		}
			break;

		case 79: // death animation: shrinking squares
		{
			// Three squares around the hero's cell centre are drawn, each one pixel smaller, so
			// every frame shrinks maxrange by 3.
			int p = super.MAP_X_LEFT * 12 + 8, q = super.MAP_Y_UP * 12 + 8;
			g.setClip(0, 0, super.sWidth, super.sHeight);
			g.drawRect(p - super.maxrange, q - super.maxrange, 2 * super.maxrange, 2 * super.maxrange);
			super.maxrange--;
			g.drawRect(p - super.maxrange, q - super.maxrange, 2 * super.maxrange, 2 * super.maxrange);
			super.maxrange--;
			g.drawRect(p - super.maxrange, q - super.maxrange, 2 * super.maxrange, 2 * super.maxrange);
			super.maxrange--;
			drawBox2(g, 1, super.sHeight - 22, super.sWidth - 3, 21);
			g.drawString(super.linemsg1, super.sWidth / 2, super.sHeight - 30 + 10, Graphics.HCENTER | Graphics.TOP);
			g.drawString(super.linemsg2, super.sWidth / 2, super.sHeight - 30 + 20, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0);
		}
			break;

		case 80: { // main game map
			drawMap(g);
		}
			break;
		}
	}

	// ================= STATS==============================================================================
	public void drawState(Graphics g) {

		int cwp = 46;
		int p, q, t;
		int interval = (super.sHeight - 1) / 6;

		p = 1;
		q = super.sWidth;
		t = interval;
		clearScreen(g);

		g.setColor(0x00, 0x00, 0x00);
		g.drawString("Уров", 4, p + t * 0, Graphics.LEFT | Graphics.TOP);
		g.drawString("Сила", 4, p + t * 1, Graphics.LEFT | Graphics.TOP);
		g.drawString("Внлв", 4, p + t * 2, Graphics.LEFT | Graphics.TOP);
		g.drawString("Ловк", 4, p + t * 3, Graphics.LEFT | Graphics.TOP);
		g.drawString("Здор", 4, p + t * 4, Graphics.LEFT | Graphics.TOP);
		g.drawString("Опыт", 4, p + t * 5, Graphics.LEFT | Graphics.TOP);

		g.drawString("" + super.man.level, cwp, p + t * 0, Graphics.RIGHT | Graphics.TOP);
		g.drawString("" + super.man.str, cwp, p + t * 1, Graphics.RIGHT | Graphics.TOP);
		g.drawString("" + (super.man.con + super.man.bodyitem.wattr), cwp, p + t * 2, Graphics.RIGHT | Graphics.TOP);
		g.drawString("" + (super.man.dex + super.man.shoesitem.wattr), cwp, p + t * 3, Graphics.RIGHT | Graphics.TOP);

		if (super.man.bodyitem.wattr > 0)
			g.drawString("(+ " + super.man.bodyitem.wattr + ")", cwp + 8, p + t * 2, Graphics.LEFT | Graphics.TOP);
		if (super.man.shoesitem.wattr > 0)
			g.drawString("(+ " + super.man.shoesitem.wattr + ")", cwp + 8, p + t * 3, Graphics.LEFT | Graphics.TOP);

		g.drawString("" + super.man.hp + "/" + super.man.maxhp, q - 4, p + t * 4,
				Graphics.RIGHT | Graphics.TOP);
		// This is the same level-up threshold as in cutoff.
		int tmp = (3 * super.man.level * super.man.level) + 47 * super.man.level + 226;
		g.drawString("" + super.man.exp + "/" + (tmp * super.man.level * (super.man.level + 1) / 12 + 24 * super.man.level),
				q - 4, p + t * 5, Graphics.RIGHT | Graphics.TOP);

		g.drawString("AC", cwp + 18, p + t * 0, Graphics.LEFT | Graphics.TOP);
		g.drawString("" + super.man.gold + "$", q - 4, p + t * 1, Graphics.RIGHT | Graphics.TOP);
		// AC is the body item's wval plus uval, plus the shoes' wval.
		tmp = super.man.bodyitem.wval + super.man.bodyitem.uval + super.man.shoesitem.wval;
		g.drawString("" + tmp, q - 4, p + t * 0, Graphics.RIGHT | Graphics.TOP);
	}

	// ================= ITEMS==============================================================================
	public void drawHaving(Graphics g) {

		int cwp = 1 + 1;
		int p, q, t;
		int interval = (super.sHeight - 1) / 6;
		p = 1;
		q = super.sWidth;
		t = interval;
		clearScreen(g);

		g.setColor(0x00, 0x00, 0x00);

		g.drawString("1.тел", cwp, p + t * 0, Graphics.LEFT | Graphics.TOP);
		if (super.man.bodyitem.code != -1) {
			drawUserOn(g, cwp * 15, p - 1 + t * 0, STR.getgifinx(super.man.bodyitem.code));
			g.drawString(super.man.bodyitem.itemname, cwp * 22 + (q - cwp * 22) / 2, p + t * 0, Graphics.HCENTER | Graphics.TOP);
		}

		g.drawString("2.ног", cwp, p + t * 1, Graphics.LEFT | Graphics.TOP);
		if (super.man.shoesitem.code != -1) {
			drawUserOn(g, cwp * 15, p - 1 + t * 1, STR.getgifinx(super.man.shoesitem.code));
			g.drawString(super.man.shoesitem.itemname, cwp * 22 + (q - cwp * 22) / 2, p + t * 1, Graphics.HCENTER | Graphics.TOP);
		}
		g.drawString("3.рук", cwp, p + t * 2, Graphics.LEFT | Graphics.TOP);
		if (super.man.armitem.code != -1) {
			drawUserOn(g, cwp * 15, p - 1 + t * 2, STR.getgifinx(super.man.armitem.code));
			g.drawString(super.man.armitem.itemname, cwp * 22 + (q - cwp * 22) / 2, p + t * 2, Graphics.HCENTER | Graphics.TOP);
		}
		g.drawString("4.Зелье", cwp, p + t * 3, Graphics.LEFT | Graphics.TOP);
		if (super.man.potion > 0)
			g.drawString("" + super.man.potion + "/30 шт", cwp * 28 + (q - cwp * 28) / 2, p + t * 3,
					Graphics.HCENTER | Graphics.TOP);
		else
			g.drawString("Ничего", cwp * 28 + (q - cwp * 28) / 2, p + t * 3, Graphics.HCENTER | Graphics.TOP);
		g.drawString("5.Св_Брн", cwp, p + t * 4, Graphics.LEFT | Graphics.TOP);
		if (super.man.armorscroll > 0)
			g.drawString("" + super.man.armorscroll + "/30 шт", cwp * 28 + (q - cwp * 28) / 2, p + t * 4,
					Graphics.HCENTER | Graphics.TOP);
		else
			g.drawString("Ничего", cwp * 28 + (q - cwp * 28) / 2, p + t * 4, Graphics.HCENTER | Graphics.TOP);
		g.drawString("6.Св_Оруж", cwp, p + t * 5, Graphics.LEFT | Graphics.TOP);
		if (super.man.weaponscroll > 0)
			g.drawString("" + super.man.weaponscroll + "/30 шт", cwp * 28 + (q - cwp * 28) / 2, p + t * 5,
					Graphics.HCENTER | Graphics.TOP);
		else
			g.drawString("Ничего", cwp * 28 + (q - cwp * 28) / 2, p + t * 5, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Shows the stats from the most recent shuffle. The first image offers a reroll and the second
	 * accepts.
	 */
	public void drawCreate(Graphics g) {
		int p, q;
		p = super.sHeight / 2 - 15;
		q = super.sWidth;
		clearScreen(g);

		g.setColor(0x00, 0x00, 0x00);

		g.drawString("Создать героя", q / 2, 3, Graphics.HCENTER | Graphics.TOP);
		g.drawString("Сила", 10, p, Graphics.LEFT | Graphics.TOP);
		g.drawString("Вынослив", 10, p + 12, Graphics.LEFT | Graphics.TOP);
		g.drawString("Ловкость", 10, p + 24, Graphics.LEFT | Graphics.TOP);

		g.drawString("" + super.man.str, q - 10, p, Graphics.RIGHT | Graphics.TOP); // random
		g.drawString("" + super.man.con, q - 10, p + 12, Graphics.RIGHT | Graphics.TOP);
		g.drawString("" + super.man.dex, q - 10, p + 24, Graphics.RIGHT | Graphics.TOP);

		g.drawImage(gifAGAIN, 0, super.sHeight - 10, 0);
		g.drawImage(gifOK, super.sWidth - 32, super.sHeight - 10, 0);
	}

	public void shuffle() {
		// Each stat is 10 plus rnd_int(8). man_init keeps these values for the new game.
		super.man.str = 10 + rnd_int(8);
		super.man.dex = 10 + rnd_int(8);
		super.man.con = 10 + rnd_int(8);
	}

	// --------------- draw map-------------------.
	private void drawMap(Graphics g) {
		int p, q;
		p = (26 + super.MAP_X) / 2;
		q = (20 + super.MAP_Y) / 2;

		g.setClip(0, 0, super.sWidth, super.sHeight);

		g.drawImage(offScreenImage1, -super.man.x * 12, -super.man.y * 12, 0);

		g.drawImage(offScreenImage2, -super.man.x * 12 + p * 12, -super.man.y * 12, 0);

		g.drawImage(offScreenImage3, -super.man.x * 12, -super.man.y * 12 + q * 12, 0);

		g.drawImage(offScreenImage4, -super.man.x * 12 + p * 12, -super.man.y * 12 + q * 12, 0);

		drawItem(g);

		drawMonster(g);
		drawUserOn(g, super.MAP_X_LEFT * 12, super.MAP_Y_UP * 12, 0);
		// Drawing the map re-enables input for the main game state.
		super.keyon = true;

		// The critical and double markers are drawn for one frame, and their flags are cleared
		// here.
		if (super.criticalAttack) {
			int p_, q_;
			p_ = super.MAP_X_LEFT * 12 + 1;
			q_ = super.MAP_Y_UP * 12 - 2;
			g.setColor(0xffb655);
			g.fillRect(p_ - 1, q_ - 1, 5, 5);
			g.setColor(0, 0, 0);
			g.drawLine(p_ + 1, q_, p_ + 1, q_ + 2);
			g.drawLine(p_, q_ + 1, p_ + 2, q_ + 1);
			super.criticalAttack = false;
		}
		if (super.doubleAttack) {
			p = (da_x - super.man.x + super.MAP_X_LEFT) * 12 + 10;
			q = (da_y - super.man.y + super.MAP_Y_UP) * 12 - 3;
			g.drawImage(super.gif2X, p + 3 - 17, q + 1 - 4, 0);
			super.doubleAttack = false;
		}
		drawPoint(g);

		// linemsgcnt counts frames. When it reaches 0 both lines are cleared, so a message set
		// with count 1 lasts two frames.
		if (super.linemsgcnt == 0) {
			super.linemsg1 = "";
			super.linemsg2 = "";
		} else
			super.linemsgcnt--;
		g.setClip(0, 0, super.sWidth, super.sHeight);

		// The item popup is shown for a single frame. The level-up text is drawn without an icon.
		if (super.itemmsg != "") {
			int i = 40;
			g.setColor(0xffffff);
			g.fillRect(11, 11, 32 + i - 1, 14);
			g.setColor(0, 0, 0);
			g.drawLine(11, 10, 42 + i - 1, 10);
			g.drawLine(10, 11, 10, 24);
			g.drawLine(42 + i, 11, 42 + i, 24);
			g.drawLine(11, 25, 42 + i - 1, 25);

			if (super.itemmsg != "Уровень !") {
				drawUserOn(g, 1 + 12, 11 + 1, STR.getgifinx(super.itemmsggif));
				g.drawString(super.itemmsg, 55, 14, Graphics.HCENTER | Graphics.TOP);
			} else {
				g.setColor(0, 0, 0);
				g.drawString(super.itemmsg, 45, 14, Graphics.HCENTER | Graphics.TOP);
			}
			super.itemmsg = "";
		}

		// With no messages the command strip is shown; otherwise the message box is drawn.
		if (super.linemsg1 == "" && super.linemsg2 == "") {

			g.setClip(super.sWidth - 34, super.sHeight - 7, 34, 7);
			g.drawImage(super.gifCMD, super.sWidth - 34, super.sHeight - 7, 0);
			g.setClip(0, 0, super.sWidth, super.sHeight);
		} else {
			drawBox2(g, 1, super.sHeight - 22, super.sWidth - 3, 21);
			g.setColor(0xffffff);
			g.drawString(super.linemsg1, super.sWidth / 2, super.sHeight - 30 + 10, Graphics.HCENTER | Graphics.TOP);
			g.drawString(super.linemsg2, super.sWidth / 2, super.sHeight - 30 + 20, Graphics.HCENTER | Graphics.TOP);
		}

		// Clearing bDrawmap lets lleRun accept keys again.
		super.bDrawmap = false;
	}
}
