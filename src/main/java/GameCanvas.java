/*
 * Runs the whole game on one full-screen canvas. A thread in run calls update to turn the latest
 * key action into state changes, then tick to advance timers, walking, battle turns and scripted
 * events, then flush to repaint, and paint hands off to renderState, which picks a draw method by
 * gameState. Most shared state is kept in fields (player, fighters, camera position, the message
 * ring, story flags) that the update, tick and draw paths all read and write; drawFight also moves
 * battle animations forward through m_nCurAniStep. Map tiles are pre-rendered into a background
 * image, and sprites are drawn over it in y order. Script commands from ScriptReader drive
 * dialogs, stage changes, shops, boss fights and sprite visibility, and saveGame and loadGame keep
 * progress in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 * 游戏画布
 * 游戏状态: 0 片头 1 地图 3 暂停逻辑 4 失败 5 章节过场 6 战斗 7 商店 8 系统菜单
 * 9 物品栏 10 装备 11 任务 12 帮助 13 主菜单 14 片尾 15 说明页 16 剧情对话 17 转场
 * 按键动作: 1-4 方向, 5/6 确定, 7 返回, -50 无
 */
public class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Raw code of the last key pressed; -100 means none. tick, the system menu and the battle
	 * starters reset it.
	 */
	private int nKeyPressed;
	/**
	 * Action mapped from the key code through GameData.keyCodes and keyActions; -50 means no
	 * action. tick clears it at the end of every frame except while the player keeps walking on
	 * the map with a key held.
	 */
	private int m_nKeyAction;
	/**
	 * Set in keyPressed and cleared in keyReleased. While it stays true, update keeps running and
	 * tick keeps a walking player moving.
	 */
	public static boolean isKeyPressed;
	/* 主循环运行标志 */
	public boolean m_bRunning;
	/* 为 false 时主循环不做逻辑处理 */
	public static boolean isRunning;

	/**
	 * Selects the handler in update, tick and renderState; the values are listed in the class
	 * comment.
	 */
	public byte gameState = 0;

	/*
	 * 战斗子状态
	 * 0 回合选择
	 * 1 选择目标
	 * 2 选择内功
	 * 3 选择药品
	 * 4 主角攻击中
	 * 5 敌人攻击中
	 */
	public static byte subState = 0;
	/**
	 * Shop page: 0 main shop menu, 1 buy equipment, 2 buy expendables, 3 sell list.
	 */
	public byte m_nShopType = 0;
	private boolean bFirstStart = true;
	/**
	 * Script index from startEvent or player.move; -1 and -100 both mean no event to run.
	 */
	private int m_nEventIndex = 0;
	/**
	 * Script source passed to ScriptReader.load; runEvent also uses it as an index into flag to
	 * read that source's story progress.
	 */
	public static int m_nEventSrcType;
	public ScriptReader m_spEvent;
	/**
	 * One-based id of the stage the chapter screen leads to: tick loads stage m_nCurStageId - 1,
	 * and drawChapter takes the title at that same index.
	 */
	private byte m_nCurStageId;
	/**
	 * Command id of the most recent script action 2 or 3, passed on to runEvent.
	 */
	private byte m_nEventAction;
	/**
	 * Screen width in pixels, set to 176 by the constructor; DOWNY below is the height, set to
	 * 208.
	 */
	public static int RIGHTX;
	public static int DOWNY;
	/**
	 * Set by update and tick so that run repaints this frame; flush clears it.
	 */
	public boolean m_bRepaintScr;
	/**
	 * Top-left corner of the view in map pixels, with each tile 20 pixels square; tiles are drawn
	 * at their map position minus these values.
	 */
	public static int curX;
	public static int curY;
	/**
	 * Offsets at which renderMapLayer draws the buffer copy back onto the background.
	 */
	public static int scrollX;
	public static int scrollY;
	private Midlet midlet;
	/**
	 * Single instance handed out by getInstance.
	 */
	private static GameCanvas self;
	public static Player player;

	// 背景图层
	private static Image imgBackground;
	// 缓冲图层
	private static Image image;
	/**
	 * Drawing context of the background image, where drawTile renders the map; grFull draws into
	 * the second buffer image used by renderMapLayer.
	 */
	private static Graphics grBackground;
	private static Graphics grFull;
	/**
	 * Every sprite of the current stage, rebuilt by loadSprites; ms_vcDrawTemp holds only the
	 * on-screen ones sorted by y for drawing.
	 */
	public static Vector classVCharacter = new Vector();
	public static Vector ms_vcDrawTemp = new Vector();
	/**
	 * Index of the current stage into the per-stage GameData tables and the ImageBank slot tables.
	 */
	public static byte curStage;
	/**
	 * Two enemy slots for the current battle; a null slot is empty or its enemy has been defeated.
	 */
	public static Enemy[] fighters = new Enemy[2];
	/**
	 * Incremented once per tick; blinking text, menu unfolding, transitions and idle animation are
	 * all timed from it.
	 */
	public static int frameCounter = 0;
	/**
	 * frameCounter value when the current transition began; drawTransition sweeps 10 pixels per
	 * frame from here.
	 */
	public int m_nTransitionStart = 0;
	public byte m_nTransitionType;
	/**
	 * Ticks spent on the chapter screen: the next stage loads at 30, and drawChapter reveals one
	 * more character every 3 steps.
	 */
	public byte m_nStoryStep;
	/**
	 * Frame within the current battle animation; drawFight adds one on each paint, and tick
	 * compares it against the move length to know when the animation is done.
	 */
	public byte m_nCurAniStep;
	/**
	 * frameCounter value when the main menu first took input; drawList unfolds its rows over the
	 * 11 frames after it.
	 */
	private int m_nMenuOpenTime = 0;
	/**
	 * Credits scroll counter: drawCredits moves the text up one pixel per tick, and tick returns
	 * to the map once it passes 250.
	 */
	private int m_nCreditsTime = 0;
	/**
	 * Current page of the help screen (0 to 3) or of the text page (0 to 1).
	 */
	public byte m_nShowPage = 0;
	/**
	 * Display time used up by the message at the head of the ring; drawMessageBar adds 3 per draw
	 * and moves to the next message at 30.
	 */
	private int m_nShowRemain = 0;
	/**
	 * Ring of six pending messages: showMessage fills the first empty slot after the head, and
	 * drawMessageBar shows the head and clears it when its time is up.
	 */
	private static String[] ms_strlayer = new String[6];
	private static int m_nHeadPointer = 0;
	/**
	 * Story progress flags, 58 entries, written to and read from the save record at this length.
	 */
	public static byte[] flag;
	/**
	 * Cursor shared by every menu, list and the battle target choice; each state change that opens
	 * a new list resets it, usually to 0.
	 */
	public static int ms_nMenuItemID = 0;
	/**
	 * Inventory tab: 0 character stats, 1 equipment kinds, 2 expendables. The battle item menu
	 * forces tab 2.
	 */
	public int m_nItemTab = 0;
	/**
	 * Index of the first row shown in a scrolling list; the list drawers move it so that the
	 * cursor stays inside the visible window.
	 */
	public int m_nScrollCount = 0;
	/**
	 * State that the help screen returns to, 13 from the main menu or 8 from the system menu.
	 */
	public byte returnState = 0;
	/* 当前动画序号 */
	public byte m_nCurAniIndex;
	/*
	 * 下一轮做的事情:0 普通攻击 1 技能 2 药品
	 */
	public byte m_nextDo;
	/* 下一轮要做事的具体细节 */
	public byte m_nextDoDetail;
	/**
	 * Number of non-null enemies as counted by countAlive; settleWin subtracts one per defeated
	 * enemy.
	 */
	public byte m_nAliveEnem;
	/**
	 * Number of enemies the battle started with; money drops and mission item rolls are multiplied
	 * or repeated by it.
	 */
	public byte m_nExistEnemyNum;
	/* 选择攻击哪个敌人 */
	public byte m_nChoose;
	/**
	 * Inclusive range of fighter indexes the target cursor can move over, set by countAlive.
	 */
	public byte m_nChoiceIndexStart;
	public byte m_nChoiceIndexEnd;
	/**
	 * Experience collected from enemies killed so far in this battle; it is paid out and zeroed
	 * when the last enemy falls.
	 */
	public int m_expBuff;
	/**
	 * Damage of the last hit; drawFight shows 0 as a miss, and -100 (a skill without damage) hides
	 * the number. m_nLastHurt2 is the second enemy's damage for a multi-target skill and -1
	 * otherwise.
	 */
	public int m_nLastHurt;
	public int m_nLastHurt2;
	// 当前行动的敌人编号
	public byte m_nCurEnemyIndex;
	public byte m_nTrimPartState;
	/**
	 * True for a scripted fight: fleeing is refused, no experience is given, and the script
	 * continues whether the player wins or loses.
	 */
	public boolean m_bFightForBoss;
	/**
	 * Enemy type for a scripted fight, taken from the script's boss id.
	 */
	public byte m_nBossId;
	public MusicPlayer sound;
	public boolean m_bSoundOn = true;

	/**
	 * Creates the player and two off-screen images the size of the screen; both images and their
	 * Graphics must exist before any tile or map drawing. Key state starts at its none values.
	 */
	public GameCanvas(Midlet midlet) {
		this.midlet = midlet;
		RIGHTX = 176;
		DOWNY = 208;
		player = new Player(0, 0, (byte) 0, (byte) 3, (byte) 20, (byte) 30);
		imgBackground = Image.createImage(RIGHTX, DOWNY);
		grBackground = imgBackground.getGraphics();

		image = Image.createImage(RIGHTX, DOWNY);
		grFull = image.getGraphics();

		nKeyPressed = -100;
		m_nKeyAction = -50;
		curStage = 0;
		// The save layout writes and reads exactly this many flag bytes, so changing the size
		// makes older records unreadable.
		flag = new byte[58];
		/* 初始化游戏状态 */
		gameState = 0;
		sound = new MusicPlayer();
	}

	/**
	 * Lazily creates the single canvas; the midlet argument is only used on the first call.
	 */
	public static GameCanvas getInstance(Midlet midlet) {
		if (self == null) {
			self = new GameCanvas(midlet);
		}
		return self;
	}

	/**
	 * Enters curStage: swaps in that stage's image group, places the player, loads stage data,
	 * puts the camera on the player, renders the tiles and builds the sprite list. The camera must
	 * be set before drawMap and loadSprites, because both work from curX and curY.
	 */
	public void loadStage() {
		ImageBank.unloadAll();
		ImageBank.loadGroup(curStage);
		player.initPosition();
		GameData.loadStageData(curStage);

		// Camera target is the centre of the player's box, so the player sits mid-screen unless
		// the map edge stops the view.
		int tmpRoleCurX = player.x + player.width / 2;
		int tmpRoleCurY = player.y + player.height / 2;
		int newX = tmpRoleCurX - RIGHTX / 2;
		int newY = tmpRoleCurY - DOWNY / 2;
		// Clamp to the map in 20-pixel tiles. With 30 columns the map is 600 pixels wide, so newX
		// stays within 0 to 424; a player centre at x 50 gives 50 - 88 = -38, which becomes 0.
		if (newX < 0)
			newX = 0;
		else if (newX > 20 * GameData.mapCols[curStage] - RIGHTX)
			newX = 20 * GameData.mapCols[curStage] - RIGHTX;
		if (newY < 0)
			newY = 0;
		else if (newY > 20 * GameData.mapRows[curStage] - DOWNY)
			newY = 20 * GameData.mapRows[curStage] - DOWNY;
		curX = newX;
		curY = newY;

		drawMap();

		// Built after the camera moves so the visibility filter in loadSprites uses the new view.
		loadSprites();
		gameState = 1;
	}

	/**
	 * Renders every tile that overlaps the view into the background image, which drawBackground
	 * later copies to the screen.
	 */
	public void drawMap() {
		grBackground.setColor(0, 0, 0);
		grBackground.drawRect(0, 0, RIGHTX, DOWNY);
		// The loops below run from the tile holding the top-left pixel to the ceiling of the far
		// edge over 20; with curY 30 that is rows 1 to 11, and row 1 is drawn at y -10, so partly
		// visible tiles at both edges are covered.
		player.toTileCoords(curX, curY);
		/*
		 * 将地图画到背景层中
		 */
		for (int rowCount = curY / 20; rowCount < (curY + DOWNY + 20 - 1) / 20; rowCount++)
			for (int colCount = curX / 20; colCount < (curX + RIGHTX + 20 - 1) / 20; colCount++)
				drawTile(grBackground, rowCount, colCount);
	}

	/**
	 * 游戏开始
	 * 
	 * @param ifFromSave
	 *            是否为从存档开始
	 */
	public void startGame(boolean ifFromSave) {
		// A save is read through loadGame before the stats are recomputed from the loaded level,
		// equipment and boosts. A new game instead clears every story flag and copies the initial
		// sprite states back, undoing any sprite that an earlier game hid or showed.
		if (ifFromSave) {
			loadGame();
			/* 计算游戏的角色的属性 */
			player.recalcStats();
		} else {
			curStage = 0;
			for (byte temp = 0; temp < flag.length; temp++)
				flag[temp] = 0x00;

			/* 恢复游戏数据 */
			for (byte temp = 0; temp < GameData.initialStates.length; temp++)
				System.arraycopy(GameData.initialStates[temp], 0,
						GameData.spriteStates[temp], 0,
						GameData.initialStates[temp].length);

			/* 复位游戏主角信息 */
			player.reset();
		}
		// Both paths end in loadStage, which switches to the map state.
		loadStage();
	}

	/**
	 * 退出游戏
	 */
	public void exit() {
		// Clearing the flag stops the run loop; the resources are then released and the MIDlet is
		// told to finish.
		m_bRunning = false;
		/* 释放资源 */
		player = null;
		sound = null;
		// 释放Display对象
		Display.getDisplay(midlet).setCurrent(null);
		// 通知MIDlet退出
		midlet.notifyDestroyed();
	}

	/**
	 * 屏幕强制刷新
	 */
	public void flush() {
		// serviceRepaints blocks until paint has finished, so the frame is drawn on the game
		// thread's schedule before the next update.
		repaint();
		serviceRepaints();
		m_bRepaintScr = false;
	}

	/**
	 * The font and clip are set on each paint because the draw methods assume a full-screen clip
	 * and this font.
	 */
	protected void paint(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_LARGE));
		g.setClip(0, 0, RIGHTX, DOWNY);
		renderState(g);
	}

	/**
	 * 处理键盘输入
	 * 
	 * @param keyCode
	 *            按键值
	 */
	protected void keyPressed(int keyCode) {
		// Every entry of the key table is checked and the last match wins. A key missing from the
		// table still sets isKeyPressed, so update runs while m_nKeyAction keeps its old value.
		nKeyPressed = keyCode;
		isKeyPressed = true;
		// 遍历键盘定义，设置按键对应的动作，取最后一个匹配项
		for (int c = 0; c < GameData.keyCodes.length; c++)
			if (GameData.keyCodes[c] == keyCode) {
				m_nKeyAction = GameData.keyActions[c];
			}
	}

	/**
	 * Only the held flag is cleared; the action is left for tick to reset.
	 */
	protected void keyReleased(int keyCode) {
		isKeyPressed = false;
	}

	protected void keyRepeated(int keyCode) {
	}

	/**
	 * 游戏主循环函数
	 */
	public void run() {
		// Fixed-step loop of about 100 milliseconds: the work time is measured and the rest of the
		// 100 is slept. A 30 ms frame sleeps 70 ms, and a frame that takes 100 ms or more does not
		// sleep at all.
		while (m_bRunning) {
			int nCostTime = 0;
			// In state 3 nothing runs and the cost stays 0, so the loop just sleeps 100 ms per
			// pass.
			if (gameState != 3) {
				long nStartTime = System.currentTimeMillis();
				if (isRunning) {
					// 按键分析，状态变更
					update();
					// 更新计数器，状态处理
					tick();
					// 重绘屏幕
					if (m_bRepaintScr)
						flush();
				}
				nCostTime = (int) (System.currentTimeMillis() - nStartTime);
			}
			// 每帧约100毫秒
			if (nCostTime < 100) {
				try {
					Thread.sleep(100 - nCostTime);
				} catch (Exception e) {
				}
			}
		}
		// Reached only after m_bRunning turns false.
		exit();
	}

	/**
	 * 键盘处理和事件分析,运行在线程内
	 */
	public void update() {
		/* 判断键盘是否有输入 */
		if (m_nKeyAction == -50 && !isKeyPressed)
			return;
		// Runs only when some action or held key is present; the chosen handler reads m_nKeyAction
		// and changes state. States 3 and 17 have no input handler.
		switch (gameState) {
		case 0:
			updateIntro();
			break;
		case 1:
			updateMap();
			break;
		case 4:
			updateGameOver();
			break;
		case 5:
			updateChapter();
			break;
		case 6:
			updateFight();
			break;
		case 7:
			updateShop();
			break;
		case 8:
			updateSystemMenu();
			break;
		case 9:
			updateInventory();
			break;
		case 10:
			updateEquip();
			break;
		case 11:
			updateMission();
			break;
		case 12:
			updateHelp();
			break;
		case 13:
			updateMainMenu();
			break;
		case 14:
			updateCredits();
			break;
		case 15:
			updateTextPage();
			break;
		case 16:
			updateDialog();
			break;
		default:
			break;
		}

		// Any handled input forces a repaint this frame.
		m_bRepaintScr = true;
	}

	/**
	 * 片头按任意键进入主菜单
	 */
	public void updateIntro() {
		// Any key skips the intro straight to the main menu, the same steps tick takes when the
		// intro times out.
		if (m_nKeyAction != -50 || isKeyPressed) {
			curX = 0;
			curY = 0;
			ImageBank.unloadAll();
			// Image group 6 holds the main-menu art drawn by drawStartScreen.
			ImageBank.loadGroup(6);
			gameState = 13;
			if (m_bSoundOn) {
				sound.play();
			}
		}
	}

	/**
	 * Only the back action (7) leaves the credits early.
	 */
	public void updateCredits() {
		if ((m_nKeyAction != -50 || isKeyPressed) && m_nKeyAction == 7) {
			gameState = 1;
		}
	}

	/**
	 * Records which script to run and starts it, unless the index is -1 or -100. The state becomes
	 * the dialog state either way.
	 */
	public void startEvent(int src, int type) {
		m_nEventSrcType = src;
		m_nEventIndex = type;
		if (m_nEventIndex != -1 && m_nEventIndex != -100) {
			processEvent();
		}
		gameState = 16;
	}

	public void updateMainMenu() {
		// The first call only records the opening frame and clears bFirstStart, so the key that
		// opened the menu does not also pick an entry; drawStartScreen also shows its title lines
		// only while bFirstStart is true.
		if (bFirstStart) {
			bFirstStart = false;
			m_nMenuOpenTime = frameCounter;
		} else {
			// Up and down move the cursor cyclically over the main menu items; confirm (5 or 6)
			// acts on the current one.
			switch (m_nKeyAction) {
			case 1:
				ms_nMenuItemID--;
				if (ms_nMenuItemID < 0) {
					ms_nMenuItemID = GameData.mainMenuItems.length - 1;
				}
				break;
			case 2:
				ms_nMenuItemID++;
				if (ms_nMenuItemID > GameData.mainMenuItems.length - 1) {
					ms_nMenuItemID = 0;
				}
				break;
			case 5:
			case 6:
				switch (ms_nMenuItemID) {
				case 0:
					// New game: reset state and load stage 0, then run script 1 of source 1, which
					// puts the canvas into the dialog state.
					startGame(false);
					startEvent(1, 1);
					break;
				case 1:
					/* 从存档游戏 */
					if (!loadGame()) {
						// loadGame returning false (no record store or a failed read) leaves the
						// menu in place with a message.
						showMessage("没有存档");
						break;
					}
					startGame(true);
					gameState = 1;
					break;
				case 2:
					returnState = 13;
					m_nShowPage = 0;
					gameState = 12;// 帮助
					break;
				case 3:
					// The label at index 5 of the system menu and index 3 of the main menu are
					// both rewritten, so the two menus keep showing the same sound state.
					m_bSoundOn = !m_bSoundOn;
					if (m_bSoundOn) {
						sound.play();
						GameData.systemMenuItems[5] = "音效 开";
						GameData.mainMenuItems[3] = "音效 开";
					} else {
						sound.stop();
						GameData.systemMenuItems[5] = "音效 关";
						GameData.mainMenuItems[3] = "音效 关";
					}
					break;
				case 4:
					sound.close();
					midlet.destroyApp(true);
					break;
				default:
					break;
				}
				break;
			case 7:
				sound.close();
				midlet.destroyApp(true);
				break;
			default:
				break;
			}
		}
	}

	public void updateDialog() {
		// Dialog pages turn only while the player is in the talk state (2).
		if (m_nKeyAction != -50 && isKeyPressed) {
			if (player.state == 2)
				advanceEvent();
		}
	}

	/**
	 * Turns one page of the current script text. Once the page count is reached, the next command
	 * runs; any action other than 0 (dialog) ends the talk state and handleEvent takes it from
	 * there.
	 */
	public void advanceEvent() {
		m_spEvent.curPage++;
		if (m_spEvent.curPage == m_spEvent.pageCount)
			m_spEvent.executeNext();
		if (m_spEvent.action != 0) {
			player.state = 0;
			handleEvent();
		}
	}

	public void updateMap() {
		if (m_nKeyAction != -50 && isKeyPressed) {
			// Player state 0 is idle on the map and 2 is talking; while walking (1), tick handles
			// movement instead.
			switch (player.state) {
			case 0:
				// 第一次按方向键只转身，再按则移动
				switch (m_nKeyAction) {
				// The first press in a new direction only turns the player; pressing the same
				// direction again sets state 1, and tick then walks while the key is held. Actions
				// 1 to 4 map to directions 0 to 3.
				case 1:
					if (player.direction != 0)
						player.direction = 0;
					else
						player.state = 1;
					break;
				case 2:
					if (player.direction != 1)
						player.direction = 1;
					else
						player.state = 1;
					break;
				case 3:
					if (player.direction != 2)
						player.direction = 2;
					else
						player.state = 1;
					break;
				case 4:
					if (player.direction != 3)
						player.direction = 3;
					else
						player.state = 1;
					break;
				case 5:
				case 6:
					// Confirm on the map opens the system menu with the cursor on its first entry.
					ms_nMenuItemID = 0;
					gameState = 8;
					break;
				default:
					break;
				}
				break;
			case 2:
				advanceEvent();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Battle input, dispatched by subState. Picking a command only prepares the turn; the hit
	 * itself is applied by applyHit at once, and tick waits for the animation before moving on.
	 */
	public void updateFight() {
		// subState 0: the command wheel. Left and up turn it one way, right and down the other,
		// wrapping over GameData.wheelSlots.
		switch (subState) {
		case 0:
			switch (m_nKeyAction) {
			case 1:
			case 3:
				ms_nMenuItemID--;
				if (ms_nMenuItemID < 0) {
					ms_nMenuItemID = GameData.wheelSlots.length - 1;
				}
				break;
			case 2:
			case 4:
				ms_nMenuItemID++;
				if (ms_nMenuItemID > GameData.wheelSlots.length - 1) {
					ms_nMenuItemID = 0;
				}
				break;
			case 5:
			case 6:
				switch (ms_nMenuItemID) {
				case 0:
					/* 攻击 */
					subState = 1;
					// A normal attack uses animation row 0; countAlive sets the target range and
					// moves the cursor onto a living enemy.
					m_nextDo = 0;
					m_nCurAniIndex = 0;
					countAlive();
					break;
				case 1:
					/* 内功 */
					subState = 2;
					m_nextDo = 1;
					ms_nMenuItemID = 0;
					break;
				case 2:
					/* 药品 */
					m_nextDo = 2;
					ms_nMenuItemID = 0;
					// The list is rebuilt with the argument true before the battle item menu
					// opens; with nothing listed, the command is refused with a message.
					player.inventory.collectUsable(true);
					if (player.inventory.expendCount > 0) {
						subState = 3;
						ms_nMenuItemID = 0;
						m_nItemTab = 2;
						break;
					}
					showMessage("没有药品");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					System.out.println("hava no expendable!!");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					break;
				// Flee: (nextInt >>> 1) is never negative, so the remainder is 0 to 99 and values
				// up to 50 succeed, 51 in 100. Scripted fights always fail. A successful escape
				// ages the stat boosts one round, just as winning a fight does, and returns to the
				// map.
				case 3:
					/* 逃跑: 非剧情战斗时约一半概率成功 */
					if ((player.random.nextInt() >>> 1) % 100 <= 50 && !m_bFightForBoss) {
						/* 回合结束，减少各状态的剩余回合 */
						player.boostDefenseTurns--;
						if (player.boostDefenseTurns <= 0) {
							player.boostDefenseTurns = 0;
							player.boostDefense = 0;
						}
						player.boostAttackTurns--;
						if (player.boostAttackTurns <= 0) {
							player.boostAttackTurns = 0;
							player.boostAttack = 0;
						}
						player.boostPowerTurns--;
						if (player.boostPowerTurns <= 0) {
							player.boostPowerTurns = 0;
							player.boostPower = 0;
						}
						player.recalcStats();
						gameState = 1;
						player.state = 0;
						break;
					}
					/* 逃跑失败，轮到敌人攻击 */
					m_nCurAniStep = 0;
					// A failed escape hands the turn to the first enemy still present: its damage
					// is applied now, and the animation row is 1 for a plain hit or 0 when the
					// enemy has an effect animation.
					findActiveIndex();
					subState = 5;
					applyHit();
					if (!fighters[m_nCurEnemyIndex].hasEffect)
						m_nCurAniIndex = 1;
					else
						m_nCurAniIndex = 0;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		// subState 1: target choice, cycling between m_nChoiceIndexStart and m_nChoiceIndexEnd.
		case 1:
			switch (m_nKeyAction) {
			case 1:
				ms_nMenuItemID--;
				if (ms_nMenuItemID < m_nChoiceIndexStart) {
					ms_nMenuItemID = m_nChoiceIndexEnd;
				}
				break;
			case 2:
				ms_nMenuItemID++;
				if (ms_nMenuItemID > m_nChoiceIndexEnd) {
					ms_nMenuItemID = m_nChoiceIndexStart;
				}
				break;
			case 5:
			case 6:
				// Confirm stores the target, restarts the animation and applies the player's
				// action at once; the damage text that drawFight shows comes from this call.
				subState = 4;
				m_nChoose = (byte) ms_nMenuItemID;
				ms_nMenuItemID = 0;
				m_nCurAniStep = 0;
				System.out.println("1111111111111111111");
				applyHit();
				break;
			case 7:
				subState = 0;
				break;
			default:
				break;
			}
			break;
		// subState 2: skill list over the player's learned skills.
		case 2:
			/* 内功选项列表的操作 */
			switch (m_nKeyAction) {
			case 1:
				ms_nMenuItemID--;
				if (ms_nMenuItemID < 0) {
					ms_nMenuItemID = player.skillCount - 1;
				}
				break;
			case 2:
				ms_nMenuItemID++;
				if (ms_nMenuItemID > player.skillCount - 1) {
					ms_nMenuItemID = 0;
				}
				break;
			case 5:
			case 6:
				m_nextDoDetail = (byte) ms_nMenuItemID;
				// Row 0 of playerMoves is the plain attack, so skill n uses animation row n + 1.
				m_nCurAniIndex = (byte) (m_nextDoDetail + 1);
				System.out.println("m_nextDoDetail is:" + m_nextDoDetail);
				/* 当前内力是否足够 */
				if (player.curMp >= GameData.skillCost[m_nextDoDetail]) {
					// MP is only checked here; applySkill deducts it when the hit lands.
					countAlive();
					if (GameData.skillMultiTarget[m_nextDoDetail]) {
						/* 连带攻击无需选择目标，直接确认 */
						subState = 1;
						// A multi-target skill skips target choice: the action is briefly set to
						// confirm (5) and updateFight is re-entered in subState 1, taking the
						// cursor that countAlive just set as target, and the real action is then
						// restored so that tick clears it as usual.
						int keyAction = m_nKeyAction;
						m_nKeyAction = 5;
						updateFight();
						m_nKeyAction = keyAction;
						break;
					}
					subState = 1;
					break;
				}
				showMessage("内功不足");
				System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				System.out.println("MP error!!!!");
				System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				break;
			case 7:
				subState = 0;
				break;
			default:
				break;
			}
			break;
		// subState 3: battle item list over the expendables counted by collectUsable.
		case 3:
			/* 战斗物品选项的操作 */
			switch (m_nKeyAction) {
			case 1:
				ms_nMenuItemID--;
				if (ms_nMenuItemID < 0) {
					ms_nMenuItemID = player.inventory.expendCount - 1;
				}
				System.out.println("ms_nMenuItemID" + ms_nMenuItemID);
				break;
			case 2:
				ms_nMenuItemID++;
				if (ms_nMenuItemID > player.inventory.expendCount - 1) {
					ms_nMenuItemID = 0;
				}
				System.out.println("ms_nMenuItemID" + ms_nMenuItemID);
				break;
			case 5:
			case 6:
				// The cursor row becomes the expendable slot index that useExpendable later reads.
				m_nextDoDetail = (byte) ms_nMenuItemID;
				System.out.println("m_nextDoDetail is:" + m_nextDoDetail);
				System.out.println("4444444444444444444");
				System.out.println("m_nextDo is:" + m_nextDo);
				/* 判断角色等级是不是大于或等于药品的等级需求 */
				if (player.level >= GameData.expendLevelReq[player.inventory.expendSlots[m_nextDoDetail][0]][player.inventory.expendSlots[m_nextDoDetail][1]]) {
					// Item use needs no target; tick waits a fixed 8 animation steps for items.
					subState = 4;
					applyHit();
					ms_nMenuItemID = 0;
					m_nCurAniStep = 0;
					break;
				}
				showMessage("等级不足");
				System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				System.out.println("level error!!!!");
				System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				break;
			case 7:
				subState = 0;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * System menu: cyclic cursor over GameData.systemMenuItems, confirm acts, back returns to the
	 * map.
	 */
	public void updateSystemMenu() {
		switch (m_nKeyAction) {
		case 1:
			ms_nMenuItemID--;
			if (ms_nMenuItemID < 0) {
				ms_nMenuItemID = GameData.systemMenuItems.length - 1;
			}
			break;
		case 2:
			ms_nMenuItemID++;
			if (ms_nMenuItemID > GameData.systemMenuItems.length - 1) {
				ms_nMenuItemID = 0;
			}
			break;
		case 5:
		case 6:
			switch (ms_nMenuItemID) {
			case 0:
				gameState = 1;// 返回地图
				// The key state is cleared because tick keeps the action alive on the map while a
				// key is held with the player idle, which would otherwise reopen this menu on the
				// next frame.
				nKeyPressed = -100;
				m_nKeyAction = -50;
				break;
			case 1:
				gameState = 9;// 物品菜单
				// The inventory list is rebuilt with the argument false before the inventory
				// opens.
				player.inventory.collectUsable(false);
				ms_nMenuItemID = 0;
				m_nItemTab = 0;
				break;
			case 2:
				/* 当前有任务的情况下显示任务说明 */
				if (player.missionId != -1) {
					gameState = 11;
					break;
				}
				showMessage("当前没有任务");
				break;
			// Save: the message reports whether saveGame returned true.
			case 3:
				/* 执行存档操作 */
				if (saveGame()) {
					showMessage("存档完成");
					break;
				}
				showMessage("存档失败");
				break;
			case 4:
				returnState = 8;
				m_nShowPage = 0;
				gameState = 12;// 帮助
				break;
			case 5:
				m_bSoundOn = !m_bSoundOn;
				if (m_bSoundOn) {
					sound.play();
					GameData.systemMenuItems[5] = "音效 开";
					GameData.mainMenuItems[3] = "音效 开";
					break;
				}
				sound.stop();
				GameData.systemMenuItems[5] = "音效 关";
				GameData.mainMenuItems[3] = "音效 关";
				break;
			case 6:
				sound.close();
				midlet.destroyApp(true);
				break;
			default:
				break;
			}
			break;
		case 7:
			gameState = 1;
			nKeyPressed = -100;
			m_nKeyAction = -50;
			break;
		default:
			break;
		}
	}

	/**
	 * The mission page only reacts to back, which returns to the system menu.
	 */
	public void updateMission() {
		switch (m_nKeyAction) {
		case 7:
			ms_nMenuItemID = 0;
			gameState = 8;
			break;
		default:
			break;
		}
	}

	/**
	 * Two-page text screen: up and down move between pages 0 and 1 and stop at the ends, and
	 * action 6 returns to the intro state.
	 */
	public void updateTextPage() {
		switch (m_nKeyAction) {
		case 1:
			m_nShowPage--;
			if (m_nShowPage < 0) {
				m_nShowPage = 0;
			}
			break;
		case 2:
			m_nShowPage++;
			if (m_nShowPage >= 2) {
				m_nShowPage = 1;
			}
			break;
		case 6:
			gameState = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Help pages 0 to 3, clamped at both ends; back returns to whichever menu opened help.
	 */
	public void updateHelp() {
		switch (m_nKeyAction) {
		case 1:
			m_nShowPage--;
			if (m_nShowPage < 0) {
				m_nShowPage = 0;
			}
			break;
		case 2:
			m_nShowPage++;
			if (m_nShowPage >= 4) {
				m_nShowPage = 3;
			}
			break;
		case 7:
			ms_nMenuItemID = 0;
			gameState = returnState;
			break;
		default:
			break;
		}
	}

	public void updateInventory() {
		// Size of the cursor range for the active tab: 2 on the stats tab, one row per equipment
		// kind, or the number of expendable slots.
		byte itemCount = 0;
		if (m_nItemTab == 0) {
			/* 属性页面 */
			itemCount = 2;
		} else if (m_nItemTab == 1) {
			/* 装备页面 */
			itemCount = (byte) GameData.kindNames.length;
		} else if (m_nItemTab == 2) {
			/* 药品页面 */
			itemCount = player.inventory.expendCount;
		}
		switch (m_nKeyAction) {
		case 1:
			ms_nMenuItemID--;
			if (ms_nMenuItemID < 0) {
				ms_nMenuItemID = itemCount - 1;
			}
			break;
		case 2:
			ms_nMenuItemID++;
			if (ms_nMenuItemID > itemCount - 1) {
				ms_nMenuItemID = 0;
			}
			break;
		// Left and right change tabs cyclically, but the expendables tab is skipped when there are
		// none: moving left from tab 0 lands on 2 and drops to 1, moving right from 1 lands on 2
		// and wraps to 0.
		case 3:
			m_nItemTab--;
			if (m_nItemTab < 0) {
				m_nItemTab = 2;
			}
			if (m_nItemTab == 2 && player.inventory.expendCount <= 0) {
				m_nItemTab = 1;
				showMessage("没有药品");
			}
			ms_nMenuItemID = 0;
			break;
		case 4:
			m_nItemTab++;
			if (m_nItemTab > 2) {
				m_nItemTab = 0;
			}
			if (m_nItemTab == 2 && player.inventory.expendCount <= 0) {
				m_nItemTab = 0;
				showMessage("没有药品");
			}
			ms_nMenuItemID = 0;
			break;
		case 5:
		case 6:
			switch (m_nItemTab) {
			case 1:
				// On the equipment tab the cursor row is an equipment kind; setCurrentEquip
				// gathers the owned pieces of that kind, and the detail screen opens only when
				// there is at least one.
				player.inventory.setCurrentEquip(player, (byte) ms_nMenuItemID);
				/* 有对应装备时进入装备页面 */
				if (player.inventory.equipCount > 0) {
					gameState = 10;
					ms_nMenuItemID = 0;
					break;
				}
				showMessage("没有对应装备");
				break;
			case 2:
				// The level requirement is looked up by the item's kind and id from its slot;
				// after use the slot list is rebuilt and the cursor returns to the top, since the
				// used item may be gone.
				if (player.level >= GameData.expendLevelReq[player.inventory.expendSlots[ms_nMenuItemID][0]][player.inventory.expendSlots[ms_nMenuItemID][1]]) {
					useExpendable((byte) ms_nMenuItemID);
					player.inventory.collectUsable(false);
					ms_nMenuItemID = 0;
					break;
				}
				showMessage("等级不足");
				break;
			default:
				break;
			}
			break;
		case 7:
			ms_nMenuItemID = 0;
			gameState = 8;
			break;
		default:
			break;
		}
	}

	/**
	 * Equipment detail: choose one owned piece of the current kind and wear it in place of the
	 * current one.
	 */
	public void updateEquip() {
		switch (m_nKeyAction) {
		case 1:
			ms_nMenuItemID--;
			if (ms_nMenuItemID < 0) {
				ms_nMenuItemID = player.inventory.equipCount - 1;
			}
			break;
		case 2:
			ms_nMenuItemID++;
			if (ms_nMenuItemID > player.inventory.equipCount - 1) {
				ms_nMenuItemID = 0;
			}
			break;
		case 5:
		case 6: {
			// Kind and id of the chosen piece, and the grade of whatever is worn in that kind now
			// (an equips value of 0 means nothing is worn).
			byte tempKind = (byte) player.inventory.equipSlots[ms_nMenuItemID][0];
			byte tempID = (byte) player.inventory.equipSlots[ms_nMenuItemID][1];
			byte curID = (byte) player.inventory.getGrade(player.equips[tempKind]);
			/* 判断当前玩家等级是否大于或等于装备需要 */
			if (player.level >= GameData.equipLevelReq[tempKind][tempID]) {
				/* 将玩家当前装备放回物品栏 */
				if (player.equips[tempKind] != 0)
					player.inventory.addAmount(tempKind, curID, 1, true);
				// The equipped value is the inventory entry for that kind and id, and one copy is
				// then taken out of the inventory. The worn piece goes back into the inventory
				// only when one was worn.
				player.equips[tempKind] = player.inventory.equipment[tempKind][tempID];
				player.inventory.reduceAmount(tempKind, tempID, true);
				/* 更新角色的属性值 */
				player.recalcStats();
				// Stats are recomputed before the list is rebuilt, so the same kind's list now
				// includes the piece that came off and leaves out the one put on.
				player.inventory.setCurrentEquip(player, tempKind);
				ms_nMenuItemID = 0;
				break;
			}
			showMessage("等级不足");
			break;
		}
		case 7:
			ms_nMenuItemID = 0;
			gameState = 9;
			break;
		default:
			break;
		}
	}

	/**
	 * Shop input by page. Buying checks money against the price table before adding the item and
	 * subtracting the price; selling removes one item and pays a quarter of its price.
	 */
	public void updateShop() {
		switch (m_nShopType) {
		case 0:
			switch (m_nKeyAction) {
			case 1:
				ms_nMenuItemID--;
				if (ms_nMenuItemID < 0) {
					ms_nMenuItemID = GameData.shopMenuItems.length - 1;
				}
				break;
			case 2:
				ms_nMenuItemID++;
				if (ms_nMenuItemID > GameData.shopMenuItems.length - 1) {
					ms_nMenuItemID = 0;
				}
				break;
			case 5:
			case 6:
				switch (ms_nMenuItemID) {
				case 0:
					ms_nMenuItemID = 0;
					m_nShopType = 1;
					break;
				case 1:
					ms_nMenuItemID = 0;
					m_nShopType = 2;
					break;
				case 2:
					ms_nMenuItemID = 0;
					player.inventory.collectUsable(false);
					player.inventory.setCurrentEquip(player, (byte) -1);
					if (player.inventory.expendCount + player.inventory.equipCount > 0) {
						m_nShopType = 3;
						break;
					}
					showMessage("没有物品");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					System.out.println("hava no prop!!");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					break;
				default:
					break;
				}
				break;
			case 7:
				gameState = 1;
				player.state = 0;
				break;
			default:
				break;
			}
			break;
		case 1:
			/* 购买装备 */
			switch (m_nKeyAction) {
			case 1:
				ms_nMenuItemID--;
				if (ms_nMenuItemID < 0) {
					ms_nMenuItemID = GameData.shopEquips.length - 1;
				}
				break;
			case 2:
				ms_nMenuItemID++;
				if (ms_nMenuItemID > GameData.shopEquips.length - 1) {
					ms_nMenuItemID = 0;
				}
				break;
			case 5:
			case 6:
				// Prices are indexed by the kind and id stored in the shop's item table; the item
				// is added to the inventory before the money is taken.
				if (player.money >= GameData.equipPrices[GameData.shopEquips[ms_nMenuItemID][0]][GameData.shopEquips[ms_nMenuItemID][1]]) {
					player.inventory.addAmount(GameData.shopEquips[ms_nMenuItemID][0], GameData.shopEquips[ms_nMenuItemID][1], 1, true);
					System.out.println("buy equip kind:" + GameData.shopEquips[ms_nMenuItemID][0]
							+ "id:" + GameData.shopEquips[ms_nMenuItemID][1] + "*" + 1);
					System.out.println("this.m_role.m_nMoney is:" + player.money);
					player.money -= GameData.equipPrices[GameData.shopEquips[ms_nMenuItemID][0]][GameData.shopEquips[ms_nMenuItemID][1]];
					System.out.println("this.m_role.m_nMoney is:" + player.money);
					break;
				}
				showMessage("金钱不足");
				System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				System.out.println("money error!!!");
				System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				break;
			case 7:
				ms_nMenuItemID = 0;
				m_nShopType = 0;
				break;
			default:
				break;
			}
			break;
		case 2:
			/* 购买药品 */
			switch (m_nKeyAction) {
			case 1:
				ms_nMenuItemID--;
				if (ms_nMenuItemID < 0) {
					ms_nMenuItemID = GameData.shopExpends.length - 1;
				}
				break;
			case 2:
				ms_nMenuItemID++;
				if (ms_nMenuItemID > GameData.shopExpends.length - 1) {
					ms_nMenuItemID = 0;
				}
				break;
			case 5:
			case 6:
				if (player.money >= GameData.expendPrices[GameData.shopExpends[ms_nMenuItemID][0]][GameData.shopExpends[ms_nMenuItemID][1]]) {
					player.inventory.addAmount(GameData.shopExpends[ms_nMenuItemID][0], GameData.shopExpends[ms_nMenuItemID][1], 1, false);
					System.out.println("buy extendable kind:" + GameData.shopExpends[ms_nMenuItemID][0]
							+ "id:" + GameData.shopExpends[ms_nMenuItemID][1] + "*" + 1);
					System.out.println("this.m_role.m_nMoney is:" + player.money);
					player.money -= GameData.expendPrices[GameData.shopExpends[ms_nMenuItemID][0]][GameData.shopExpends[ms_nMenuItemID][1]];
					System.out.println("this.m_role.m_nMoney is:" + player.money);
					break;
				}
				showMessage("金钱不足");
				System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				System.out.println("money error!!!");
				System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				break;
			case 7:
				ms_nMenuItemID = 0;
				m_nShopType = 0;
				break;
			default:
				break;
			}
			break;
		// Sell page: one combined list with equipment rows first and expendables after, matching
		// the drawing order in drawShop.
		case 3:
			/* 出售物品，售价为原价的四分之一 */
			switch (m_nKeyAction) {
			case 1:
				ms_nMenuItemID--;
				if (ms_nMenuItemID < 0) {
					ms_nMenuItemID = player.inventory.expendCount + player.inventory.equipCount - 1;
				}
				break;
			case 2:
				ms_nMenuItemID++;
				if (ms_nMenuItemID > player.inventory.expendCount + player.inventory.equipCount - 1) {
					ms_nMenuItemID = 0;
				}
				break;
			case 5:
			case 6: {
				int slotIndex = ms_nMenuItemID;
				boolean isEquip = true;
				int[][] slots = player.inventory.equipSlots;
				int[][] prices = GameData.equipPrices;
				// Cursor rows past the equipment part index the expendables: with 3 equipment
				// rows, cursor 4 is expendable slot 1.
				if (ms_nMenuItemID >= player.inventory.equipCount) {
					slotIndex = ms_nMenuItemID - player.inventory.equipCount;
					isEquip = false;
					slots = player.inventory.expendSlots;
					prices = GameData.expendPrices;
				}
				int kind = slots[slotIndex][0];
				int id = slots[slotIndex][1];
				player.inventory.reduceAmount(kind, id, isEquip);
				System.out.println("this.m_role.m_nMoney is:" + player.money);
				// Integer quarter of the list price: a price of 30 pays 7.
				player.money += prices[kind][id] / 4;
				System.out.println("this.m_role.m_nMoney is:" + player.money);
				ms_nMenuItemID = 0;
				// Both lists are rebuilt after a sale because the sold slot may have emptied; when
				// nothing is left the shop returns to its main menu.
				player.inventory.collectUsable(false);
				player.inventory.setCurrentEquip(player, (byte) -1);
				if (player.inventory.expendCount + player.inventory.equipCount <= 0) {
					m_nShopType = 0;
					showMessage("没有物品");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					System.out.println("hava no prop!!");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}
				break;
			}
			case 7:
				ms_nMenuItemID = 0;
				m_nShopType = 0;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * On the game-over screen only action 6 reacts, returning to the intro state.
	 */
	public void updateGameOver() {
		switch (m_nKeyAction) {
		case 6:
			gameState = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * The chapter screen ignores input; tick moves it on by time.
	 */
	public void updateChapter() {
	}

	/**
	 * 状态处理
	 */
	public void tick() {
		// Per-frame work that does not depend on input, followed by the key reset at the end.
		frameCounter++;
		switch (gameState) {
		/* 片头超时自动进入主菜单 */
		case 0:
			// After 40 frames without a key, the intro moves on by itself, with the same steps as
			// updateIntro.
			if (frameCounter > 40) {
				curX = 0;
				curY = 0;
				ImageBank.unloadAll();
				ImageBank.loadGroup(6);
				gameState = 13;
				if (m_bSoundOn) {
					sound.play();
				}
			}
			break;
		case 1:
			switch (player.state) {
			// Walking: releasing the key stops the player; otherwise every frame first rolls for a
			// random encounter and only moves when none starts.
			case 1:
				if (m_nKeyAction == -50 && !isKeyPressed) {
					player.state = 0;
					break;
				}
				// 没有遇敌时移动角色并检查事件
				if (!tryEncounter()) {
					// move returns the script index of any event the step triggers; the
					// visible-sprite list is rebuilt because the camera may have moved.
					m_nEventIndex = player.move();
					filterVisibleSprites();
					if (m_nEventIndex == -1 || m_nEventIndex == -100) {
						// A -100 result leaves tick at once, so the key reset and repaint flag at
						// the end are skipped for this frame; -1 just goes on.
						if (m_nEventIndex == -100) {
							return;
						}
					} else {
						processEvent();
					}
				}
				break;
			default:
				break;
			}
			break;
		/* 章节过场结束后加载新关卡 */
		case 5:
			// Chapter screen: after 30 ticks the stage chosen by the script loads and the finished
			// script is dropped.
			m_nStoryStep++;
			if (m_nStoryStep >= 30) {
				m_nStoryStep = 0;
				curStage = (byte) (m_nCurStageId - 1);
				loadStage();
				m_spEvent = null;
			}
			break;
		case 6:
			switch (subState) {
			/* 主角攻击结算 */
			case 4: {
				// The player's attack animation lasts its move length plus 2 extra frames for the
				// damage text; item use has no move row and takes a fixed 8 steps.
				byte last = 8;
				if (m_nextDo == 0 || m_nextDo == 1)
					last = (byte) (GameData.playerMoves[m_nCurAniIndex].length + 2);

				if (m_nCurAniStep >= last) {
					m_nCurAniStep = 0;
					// When the battle is over, a scripted fight goes back to its script, and a
					// random fight starts the transition back to the map. Otherwise the first
					// remaining enemy attacks.
					if (settleWin()) {
						if (m_bFightForBoss) {
							m_spEvent.executeNext();
							handleEvent();
						} else {
							startFight((byte) 1);
						}
					} else {
						findActiveIndex();
						subState = 5;
						applyHit();
						if (!fighters[m_nCurEnemyIndex].hasEffect)
							m_nCurAniIndex = 1;
						else
							m_nCurAniIndex = 0;
					}
				}
				break;
			}
			/* 敌人攻击结算 */
			case 5:
				// Enemy attack finished: a dead player continues a scripted fight's script but
				// ends a random fight on the game-over screen.
				if (m_nCurAniStep >= GameData.enemyMoves[m_nCurAniIndex].length + 2) {
					m_nCurAniStep = 0;
					if (checkPlayerDead()) {
						if (m_bFightForBoss) {
							System.out.println("enemyWin()-----m_bFightForGut");
							m_spEvent.executeNext();
							handleEvent();
						} else {
							System.out.println("enemyWin()-----not m_bFightForGut");
							gameState = 4;
						}
					} else {
						// The next occupied slot after the current attacker takes its turn; with
						// two slots at most one more enemy acts. When none is found, notFinish
						// stays true and the round returns to the command wheel.
						boolean notFinish = true;
						while (m_nCurEnemyIndex < fighters.length - 1) {
							m_nCurEnemyIndex++;
							if (fighters[m_nCurEnemyIndex] != null) {
								System.out.println("33333333333333333");
								applyHit();
								notFinish = false;
								if (!fighters[m_nCurEnemyIndex].hasEffect)
									m_nCurAniIndex = 1;
								else
									m_nCurAniIndex = 0;
							}
						}
						if (notFinish)
							subState = 0;
					}
				}
				break;
			default:
				break;
			}
			break;
		/* 片尾滚动 */
		case 14:
			// Credits run for 250 ticks and then return to the map.
			m_nCreditsTime++;
			if (m_nCreditsTime > 250) {
				m_nCreditsTime = 0;
				gameState = 1;
			}
			break;
		default:
			break;
		}

		// Input is one-shot: the action and key code are cleared every frame, except when on the
		// map with the player idle and a key held, so that holding a direction turns and then
		// walks without a second press.
		if (gameState != 1 || player.state != 0 || !isKeyPressed) {
			nKeyPressed = -100;
			m_nKeyAction = -50;
		}
		m_bRepaintScr = true;
	}

	/**
	 * 状态绘制
	 * 
	 * @param g
	 *            要绘制画笔对象
	 */
	public void renderState(Graphics g) {
		// States 3 and 17 have no update handler; state 3 draws nothing, so the screen keeps its
		// last frame.
		switch (gameState) {
		case 0:
			drawIntro(g);
			break;
		case 1:
			drawMap(g);
			break;
		case 4:
			drawLose(g);
			break;
		case 5:
			drawChapter(g);
			break;
		case 6:
			drawFight(g);
			break;
		case 7:
			drawShop(g);
			break;
		case 8:
			drawSystemMenu(g);
			break;
		case 9:
			drawInventory(g);
			break;
		case 10:
			drawEquipDetail(g);
			break;
		case 11:
			drawMission(g);
			break;
		case 12:
			drawHelp(g);
			break;
		case 13:
			drawStartScreen(g);
			break;
		case 14:
			drawCredits(g);
			break;
		case 15:
			drawTextPage(g);
			break;
		case 16:
			drawDialog(g);
			break;
		case 17:
			drawTransition(g);
			break;
		default:
			break;
		}
	}

	public void drawIntro(Graphics g) {
		// Three intro screens by frame: the first runs until frame 19; since frames below 20 are
		// taken by the first branch, the second covers 20 to 29 and the third 30 to 39. The prompt
		// blinks, shown in 2 of every 4 frames.
		if (frameCounter < 20) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, RIGHTX, DOWNY);
			g.drawImage(ImageBank.images[0], RIGHTX / 2, DOWNY / 2, Graphics.HCENTER | Graphics.VCENTER);
			if (frameCounter % 4 < 2) {
				g.setColor(0x00FF00);
				g.drawString("按任意键继续", RIGHTX / 2, 153, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (frameCounter >= 10 && frameCounter < 30) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, RIGHTX, DOWNY);
			g.drawImage(ImageBank.images[3], RIGHTX / 2, DOWNY / 2 - 30, Graphics.HCENTER | Graphics.VCENTER);
			if (frameCounter % 4 < 2) {
				g.setColor(0x00FF00);
				g.drawString("按任意键继续", RIGHTX / 2, 146, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (frameCounter < 40) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, RIGHTX, DOWNY);
			g.drawImage(ImageBank.images[2], 2, 2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(ImageBank.images[1], RIGHTX / 2, DOWNY / 2, Graphics.HCENTER | Graphics.VCENTER);
			if (frameCounter % 4 < 2) {
				g.setColor(0x00FF00);
				g.drawString("按任意键继续", RIGHTX / 2, 146, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	public void drawCredits(Graphics g) {
		drawHud(g);
		g.setClip(0, 10, 176, 188);
		int top = 190 - m_nCreditsTime;
		int line = 0;
		if (top < 0) {
			line = Math.abs(top / 15);
		}
		int lineEnd = (Math.abs(top) + 208 + 15 - 1) / 15;
		if (lineEnd > GameData.creditsLines.length)
			lineEnd = GameData.creditsLines.length;
		for (; line < lineEnd; line++) {
			g.setColor(0);
			g.drawString(GameData.creditsLines[line], 15, line * 15 + top,
					Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, RIGHTX, DOWNY);
	}

	public void drawStartScreen(Graphics g) {
		// Frame entry 133 is the full menu background. The corner pieces below use frameCounter %
		// 5 / 3 * 2, which is 0 for remainders 0 to 2 and 2 for 3 and 4, so they step 2 pixels in
		// or out for two frames of every five.
		ImageBank.drawImage(0, g, 0, 0, GameData.frameX[133], GameData.frameY[133], GameData.frameWidth[133], GameData.frameHeight[133], Graphics.TOP | Graphics.LEFT, 0);
		if (!bFirstStart) {
			ImageBank.drawImage(0, g, 46 + frameCounter % 5 / 3 * 2, 159 + frameCounter % 5 / 3 * 2, GameData.frameX[145], GameData.frameY[145], GameData.frameWidth[145], GameData.frameHeight[145], Graphics.TOP | Graphics.LEFT, 0);
			ImageBank.drawImage(0, g, 118 - frameCounter % 5 / 3 * 2, 183 - frameCounter % 5 / 3 * 2, GameData.frameX[146], GameData.frameY[146], GameData.frameWidth[146], GameData.frameHeight[146], Graphics.TOP | Graphics.LEFT, 0);
			ImageBank.drawImage(0, g, 118 - frameCounter % 5 / 3 * 2, 160 + frameCounter % 5 / 3 * 2, GameData.frameX[147], GameData.frameY[147], GameData.frameWidth[147], GameData.frameHeight[147], Graphics.TOP | Graphics.LEFT, 0);
			ImageBank.drawImage(0, g, 46 + frameCounter % 5 / 3 * 2, 183 - frameCounter % 5 / 3 * 2, GameData.frameX[148], GameData.frameY[148], GameData.frameWidth[148], GameData.frameHeight[148], Graphics.TOP | Graphics.LEFT, 0);

			// Only the current main-menu item is shown, drawn as outlined text.
			drawOutlinedText(g, GameData.mainMenuItems[ms_nMenuItemID],
					RIGHTX >> 1, 168, 252, 254, 175, 0, 0, 0, Graphics.TOP
							| Graphics.HCENTER);
		}
		// These title lines appear only before the menu has taken its first input.
		if (bFirstStart) {
			drawOutlinedText(g, "根据金庸原著", RIGHTX >> 1, 170, 255, 255, 255,
					0, 0, 0, Graphics.TOP | Graphics.HCENTER);
			drawOutlinedText(g, "<<神雕侠侣>>授权开发", RIGHTX >> 1, 188, 255, 255,
					255, 0, 0, 0, Graphics.TOP | Graphics.HCENTER);
		}
		drawMessageBar(g);
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int outlineR, int outlineG, int outlineB, int fillR, int fillG,
			int fillB, int anchor) {
		// The outline colour is drawn one pixel up, down, left and right, and the fill colour then
		// goes on top at the exact position.
		g.setColor(outlineR, outlineG, outlineB);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.setColor(fillR, fillG, fillB);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Dialog state: a plain white screen with the player, and the text panel while the player is
	 * talking.
	 */
	public void drawDialog(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, RIGHTX, DOWNY);
		player.draw(g);
		if (player.state == 2) {
			drawEventPanel(g);
		}
		drawMessageBar(g);
	}

	public void drawEventPanel(Graphics g) {
		// The translucent box fills the bottom 48 rows, and the two rectangle pairs frame the
		// whole panel and the text area to the right of the portrait.
		DirectUtils.getDirectGraphics(g).fillPolygon(new int[] { 0, 176, 176, 0 },
				0, new int[] { 160, 160, 208, 208 }, 0, 4, 0xCC5A00A7);
		g.setColor(223, 190, 35);
		g.drawRect(0, 158, 175, 49);
		g.drawRect(1, 159, 173, 47);
		g.setColor(70, 36, 46);
		g.drawRect(37, 158, 138, 49);
		g.drawRect(37, 160, 136, 45);
		ImageBank.drawImage(1, g, 0, 158, GameData.frameX[137], GameData.frameY[137], GameData.frameWidth[137], GameData.frameHeight[137], Graphics.TOP | Graphics.LEFT, 0);
		g.setColor(255, 255, 255);
		// 最后一页只画剩余的行，其余每页两行
		if (m_spEvent.curPage == m_spEvent.pageCount - 1) {
			for (byte temp = 0; temp < m_spEvent.pages.length - m_spEvent.curPage * 2; temp++)
				g.drawString(m_spEvent.pages[m_spEvent.curPage * 2 + temp], 42,
						164 + temp * 18, Graphics.TOP | Graphics.LEFT);
		} else {
			for (byte temp = 0; temp < 2; temp++)
				g.drawString(m_spEvent.pages[m_spEvent.curPage * 2 + temp], 42,
						164 + temp * 18, Graphics.TOP | Graphics.LEFT);
		}
		int nTempFlags = 0;

		/* 说话人头像 */
		int[] tempInfo = Sprite.getFrameInfo(m_spEvent.speaker);
		// Portrait of the current speaker, when Sprite.getFrameInfo has one. Speaker 0 is drawn
		// from image slot 0 as is; other speakers come from their stage slot and are flipped
		// horizontally.
		if (tempInfo != null) {
			int group = tempInfo[0];
			int nFrameId = tempInfo[1];
			int picture = group + 1;
			int slot = ImageBank.groupSlots[curStage][group];
			int nTempX;
			if (m_spEvent.speaker != 0) {
				nTempFlags = DirectGraphics.FLIP_HORIZONTAL;
				// With a horizontal flip, the source x is taken in mirrored sheet coordinates:
				// sheet width minus frame x minus frame width.
				nTempX = ImageBank.widths[picture]
						- GameData.frameX[nFrameId] - GameData.frameWidth[nFrameId];
			} else {
				slot = 0;
				nTempX = GameData.frameX[nFrameId];
			}
			ImageBank.drawImage(slot, g, 11, 170, nTempX,
					GameData.frameY[nFrameId], GameData.frameWidth[nFrameId],
					GameData.frameHeight[nFrameId], Graphics.TOP
							| Graphics.LEFT, nTempFlags);
		}
	}

	/**
	 * 绘制地图状态
	 * 
	 * @param g
	 *            要绘制画笔对象
	 */
	public void drawMap(Graphics g) {
		// Map drawing for player states 0 to 3: background copy, then sprites and player in y
		// order, then the dialog panel while talking.
		switch (player.state) {
		case 0:
		case 1:
		case 2:
		case 3: {
			drawBackground(g);
			// 按纵坐标决定主角与精灵的前后关系
			boolean firstDraw = true;
			// The player is drawn just before the first sprite whose y is greater than the
			// player's, so sprites lower on screen overlap the player; when none is lower, the
			// player is drawn last.
			for (byte j = 0; j < ms_vcDrawTemp.size(); j++) {
				if (player.y < ((Sprite) ms_vcDrawTemp.elementAt(j)).y
						&& firstDraw) {
					player.draw(g);
					firstDraw = false;
				}
				((Sprite) ms_vcDrawTemp.elementAt(j)).draw(g);
			}
			if (firstDraw) {
				player.draw(g);
			}

			if (player.state == 2) {
				drawEventPanel(g);
			}
			break;
		}
		default:
			break;
		}
		// The message bar is hidden in player state 3, which enterFightMode sets for battles.
		if (player.state != 3) {
			drawMessageBar(g);
		}
	}

	/**
	 * Type 0 sweeps into a battle and type 1 sweeps back to the map; drawTransition performs the
	 * state change once the sweep has crossed the screen.
	 */
	public void startFight(byte eventStyle) {
		m_nTransitionType = eventStyle;
		m_nTransitionStart = frameCounter;
		gameState = 17;
	}

	public void drawTransition(Graphics g) {
		// The sweep moves 10 pixels per frame, so it crosses the 176-pixel screen in 18 frames.
		int time = (frameCounter - m_nTransitionStart) * 10;
		if (time < RIGHTX) {
			switch (m_nTransitionType) {
			case 0: {
				drawFight(g);
				g.setColor(0, 0, 0);
				byte i;
				// Three thin bars 15 pixels apart (widths 3, 6, 9) lead a solid black area that
				// starts at 45 + time. At time 50 the bars sit at 50, 65 and 80 and the solid area
				// starts at 95.
				for (i = 0; i < 3; i++) {
					g.fillRect(i * 15 + time, 0, i * 3 + 3, DOWNY);
				}
				g.fillRect(i * 15 + time, 0, RIGHTX - (i * 15 + time), DOWNY);
				break;
			}
			case 1: {
				drawMap(g);
				g.setColor(0, 0, 0);
				byte i;
				for (i = 0; i < 3; i++) {
					g.fillRect(i * 15 + time, 0, i * 3 + 3, DOWNY);
				}
				g.fillRect(i * 15 + time, 0, RIGHTX - (i * 15 + time), DOWNY);
				break;
			}
			default:
				break;
			}
		} else {
			// The state change happens inside paint: type 0 enters the battle state, type 1
			// returns to the idle map.
			switch (m_nTransitionType) {
			case 0:
				enterFightMode();
				break;
			case 1:
				gameState = 1;
				player.state = 0;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the battle scene and, through the last step, drives the battle animation: every paint
	 * adds one to m_nCurAniStep, which tick reads to end attacks.
	 */
	public void drawFight(Graphics g) {
		drawBackground(g);
		ImageBank.drawImage(1, g, 0, 0, GameData.frameX[135],
				GameData.frameY[135], GameData.frameWidth[135],
				GameData.frameHeight[135], Graphics.TOP | Graphics.LEFT, 0);
		ImageBank.drawImage(1, g, 0, 169, GameData.frameX[136],
				GameData.frameY[136], GameData.frameWidth[136],
				GameData.frameHeight[136], Graphics.TOP | Graphics.LEFT, 0);
		ImageBank.drawImage(1, g, 0, 31, GameData.frameX[156],
				GameData.frameY[156], GameData.frameWidth[156],
				GameData.frameHeight[156], Graphics.TOP | Graphics.LEFT, 0);
		ImageBank.drawImage(1, g, 0, 158, GameData.frameX[156],
				GameData.frameY[156], GameData.frameWidth[156],
				GameData.frameHeight[156], Graphics.TOP | Graphics.LEFT, 0);
		/* 主角位置 */
		int xx = 20;
		// The player normally stands at 20,90; during the first steps of an attack or skill the
		// player is drawn 30 pixels left of the target, except for skill 2, which stays in place.
		int yy = 90;
		switch (subState) {
		case 4:
			if (m_nextDo == 0) {
				if (m_nCurAniStep < GameData.playerMoves[m_nCurAniIndex].length) {
					xx = fighters[m_nChoose].x - 30;
					yy = fighters[m_nChoose].y;
				}
				break;
			}
			if (m_nextDo == 1 && m_nCurAniStep < GameData.playerMoves[m_nCurAniIndex].length) {
				if (m_nextDoDetail == 2) {
					break;
				}
				xx = fighters[m_nChoose].x - 30;
				yy = fighters[m_nChoose].y;
			}
			break;
		// While an enemy hits, the player is pushed back 4 pixels from step 2 until the last step,
		// unless the attacker is iced.
		case 5:
			/* 被攻击时后退 */
			if (m_nCurAniStep >= 2
					&& m_nCurAniStep < GameData.enemyMoves[m_nCurAniIndex].length - 1
					&& !fighters[m_nCurEnemyIndex].iced) {
				xx -= 4;
			}
			break;
		default:
			break;
		}
		// Frame 8 is the idle pose; on every fifth frame it shows frame 9, except while the player
		// is attacking.
		byte playerFrame = 8;
		if (frameCounter % 5 == 0 && subState != 4) {
			playerFrame++;
		}
		ImageBank.drawImage(0, g, xx, yy, GameData.frameX[playerFrame],
				GameData.frameY[playerFrame], GameData.frameWidth[playerFrame],
				GameData.frameHeight[playerFrame], Graphics.TOP | Graphics.LEFT, 0);

		g.setColor(255, 255, 255);
		g.drawString("体力: " + player.curHp + "/" + player.maxHp, 17, 168,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("内功: " + player.curMp + "/" + player.maxMp, 17, 188,
				Graphics.TOP | Graphics.LEFT);
		for (byte rendercount = 0; rendercount < fighters.length; rendercount++) {
			if (fighters[rendercount] != null) {
				int fillX;
				int fillY;
				// The attacking enemy is drawn beside the player at 20 plus the player's width, 4
				// pixels further back at the start and end of its move or for its whole move when
				// it has an effect animation.
				if (subState == 5 && m_nCurEnemyIndex == rendercount
						&& !fighters[m_nCurEnemyIndex].iced
						&& m_nCurAniStep < GameData.enemyMoves[m_nCurAniIndex].length) {
					if (m_nCurAniStep >= 2
							&& m_nCurAniStep < GameData.enemyMoves[m_nCurAniIndex].length - 1
							&& !fighters[rendercount].hasEffect) {
						fillX = 20 + player.width;
						fillY = yy;
					} else {
						fillX = 20 + player.width + 4;
						fillY = yy;
					}
				} else if (subState == 4 && m_nextDo != 2
						&& m_nCurAniStep >= 2
						&& m_nCurAniStep < GameData.playerMoves[m_nCurAniIndex].length - 1
						&& (m_nextDo == 1 && GameData.skillMultiTarget[m_nextDoDetail]
								|| m_nChoose == rendercount)) {
					// Enemies being hit by the player shake 4 pixels right during the middle of
					// the move: the chosen target, or every enemy for a multi-target skill.
					fillX = fighters[rendercount].x + 4;
					fillY = fighters[rendercount].y;
				} else {
					fillX = fighters[rendercount].x;
					fillY = fighters[rendercount].y;
				}
				g.setColor(0, 255, 255);
				fighters[rendercount].drawAt(g, fillX, fillY);
				// An attacker with an effect animation gets its effect frames drawn at offsets
				// from the player; move entries below 0 are gaps with nothing drawn.
				if (subState == 5 && m_nCurEnemyIndex == rendercount
						&& !fighters[m_nCurEnemyIndex].iced
						&& fighters[rendercount].hasEffect
						&& m_nCurAniStep < GameData.enemyMoves[m_nCurAniIndex].length
						&& GameData.enemyMoves[m_nCurAniIndex][m_nCurAniStep] >= 0
						&& m_nCurAniStep < GameData.enemyMoves[m_nCurAniIndex].length) {
					ImageBank.drawImage(1, g, xx
							+ GameData.enemyEffectX[m_nCurAniIndex][m_nCurAniStep], yy
							+ GameData.enemyEffectY[m_nCurAniIndex][m_nCurAniStep],
							GameData.frameX[GameData.enemyMoves[m_nCurAniIndex][m_nCurAniStep]],
							GameData.frameY[GameData.enemyMoves[m_nCurAniIndex][m_nCurAniStep]],
							GameData.frameWidth[GameData.enemyMoves[m_nCurAniIndex][m_nCurAniStep]],
							GameData.frameHeight[GameData.enemyMoves[m_nCurAniIndex][m_nCurAniStep]],
							Graphics.TOP | Graphics.LEFT, 0);
				}
			}
		}
		// Command wheel: the four slot positions are fixed, and slot 0 at the front shows the
		// current command.
		switch (subState) {
		/* 回合选择转轮 */
		case 0: {
			int offSet = 111;
			int offI = 0;
			int offJ = 0;
			int offA = 0;
			int offB = 0;
			// Slots are drawn from the last to 0 so that the front slot ends up on top.
			for (byte sort = (byte) (GameData.wheelSlots.length - 1); sort >= 0; sort--) {
				switch (sort) {
				case 0:
					offI = 71;
					offJ = 128;
					break;
				case 1:
					offI = 99;
					offJ = 125;
					break;
				case 2:
					offI = 79;
					offJ = 113;
					break;
				case 3:
					offI = 60;
					offJ = 125;
					break;
				default:
					break;
				}
				byte i;
				int selection;
				if (sort == 0) {
					// Labels rotate with the cursor: slot s shows command (cursor + s) mod length.
					// The front slot adds 4 to use the highlighted label frames and takes base
					// frame 9 instead of 8. With cursor 1, the front label is frame 111 + 1 + 4 =
					// 116.
					i = (byte) ((ms_nMenuItemID + sort) % GameData.wheelSlots.length + 4);
					selection = 9;
					offA = 7;
					offB = 8;
				} else {
					i = (byte) ((ms_nMenuItemID + sort) % GameData.wheelSlots.length);
					selection = 8;
					offA = 2;
					offB = 3;
				}

				// 绘制转轮底图
				ImageBank.drawImage(1, g, offI, offJ,
						GameData.frameX[offSet + selection],
						GameData.frameY[offSet + selection],
						GameData.frameWidth[offSet + selection],
						GameData.frameHeight[offSet + selection], Graphics.TOP | Graphics.LEFT, 0);
				// 绘制文字
				ImageBank.drawImage(1, g, offI + offA, offJ + offB,
						GameData.frameX[offSet + i],
						GameData.frameY[offSet + i],
						GameData.frameWidth[offSet + i],
						GameData.frameHeight[offSet + i], Graphics.TOP | Graphics.LEFT, 0);
			}
			break;
		}
		/* 选择攻击目标 */
		case 1: {
			// Target marker: a red triangle with a white outline just above the enemy under the
			// cursor.
			DirectUtils.getDirectGraphics(g).fillTriangle(
					fighters[ms_nMenuItemID].x + 3,
					fighters[ms_nMenuItemID].y - 6,
					fighters[ms_nMenuItemID].x + 13,
					fighters[ms_nMenuItemID].y - 6,
					fighters[ms_nMenuItemID].x + 8,
					fighters[ms_nMenuItemID].y - 1, 0xFFFF0000);
			DirectUtils.getDirectGraphics(g).drawTriangle(
					fighters[ms_nMenuItemID].x + 3,
					fighters[ms_nMenuItemID].y - 6,
					fighters[ms_nMenuItemID].x + 13,
					fighters[ms_nMenuItemID].y - 6,
					fighters[ms_nMenuItemID].x + 8,
					fighters[ms_nMenuItemID].y - 1, 0xFFFFFFFF);

			g.setColor(255, 255, 255);
			/* 按敌人等级得到最大体力 */
			int maxHp;
			// Max HP shown beside the current HP: fixed values for levels 34 to 41, otherwise 276
			// + (level - 20) * 6, so level 25 shows 306.
			if (fighters[ms_nMenuItemID].level == 34)
				maxHp = 300;
			else if (fighters[ms_nMenuItemID].level == 35)
				maxHp = 350;
			else if (fighters[ms_nMenuItemID].level == 36)
				maxHp = 360;
			else if (fighters[ms_nMenuItemID].level == 37)
				maxHp = 360;
			else if (fighters[ms_nMenuItemID].level == 38)
				maxHp = 380;
			else if (fighters[ms_nMenuItemID].level == 39)
				maxHp = 480;
			else if (fighters[ms_nMenuItemID].level == 40)
				maxHp = 640;
			else if (fighters[ms_nMenuItemID].level == 41)
				maxHp = 800;
			else
				maxHp = 276 + (fighters[ms_nMenuItemID].level - 20) * 6;
			g.drawString(GameData.typeNames[fighters[ms_nMenuItemID].type]
					+ "  " + fighters[ms_nMenuItemID].hp + "/" + maxHp,
					17, 9, Graphics.TOP | Graphics.LEFT);
			break;
		}
		/* 选择内功 */
		case 2:
			drawHud(g);
			// Skill list with each skill's MP cost, and the selected skill's description lines
			// below it.
			drawItemList(g, GameData.skillNames, GameData.skillCost, 40, 47, 104, 5, player.skillCount, 20, 65, false, true);
			ImageBank.drawImage(1, g, 5, 130, GameData.frameX[152],
					GameData.frameY[152], GameData.frameWidth[152],
					GameData.frameHeight[152], Graphics.TOP | Graphics.LEFT, 0);
			g.setColor(0, 0, 0);
			for (byte line = 0; line < GameData.skillDescs[ms_nMenuItemID].length; line++) {
				g.drawString(GameData.skillDescs[ms_nMenuItemID][line], RIGHTX >> 1,
						150 + line * 20, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		/* 选择药品 */
		case 3:
			drawInventory(g);
			break;
		/* 主角攻击中 */
		case 4:
			// Damage text for the player's hit: one number over the chosen enemy, or one per enemy
			// when a multi-target skill hits two; -100 hides it and 0 reads as a miss.
			if (m_nextDo != 2) {
				if (m_nLastHurt != -100) {
					int[] v = { m_nLastHurt, m_nLastHurt2 };
					byte start;
					byte end;
					if (m_nextDo == 1
							&& GameData.skillMultiTarget[m_nextDoDetail]
							&& m_nAliveEnem == 2) {
						start = 0;
						end = (byte) (fighters.length - 1);
					} else {
						start = end = m_nChoose;
					}
					byte count = start;
					byte offset = 0;
					while (count <= end) {
						String displayDamage;
						if (v[offset] == 0) {
							displayDamage = "Miss";
						} else {
							displayDamage = "" + v[offset];
						}
						g.setColor(255, 0, 0);
						g.drawString(displayDamage, fighters[count].x,
								fighters[count].y - 10, Graphics.TOP | Graphics.LEFT);
						count++;
						offset++;
					}
				}
				if (m_nCurAniStep < GameData.playerMoves[m_nCurAniIndex].length) {
					int effX = 0;
					int effY = 0;
					// Skill 2 draws seven copies of its effect for steps 0 to 2, each moving 37
					// pixels right and 36 down per step; after that a single effect is drawn at
					// the screen position from playerEffectX and playerEffectY.
					if (m_nextDo == 1 && m_nextDoDetail == 2) {
						if (m_nCurAniStep <= 2) {
							/* 前三步同时画七个效果 */
							for (byte part = 0; part < 7; part++) {
								switch (part) {
								case 0:
									effX = -74 + m_nCurAniStep * 37;
									effY = -50 + m_nCurAniStep * 36;
									break;
								case 1:
									effX = -74 + m_nCurAniStep * 37;
									effY = -25 + m_nCurAniStep * 36;
									break;
								case 2:
									effX = -41 + m_nCurAniStep * 37;
									effY = -8 + m_nCurAniStep * 36;
									break;
								case 3:
									effX = -34 + m_nCurAniStep * 37;
									effY = 15 + m_nCurAniStep * 36;
									break;
								case 4:
									effX = -7 + m_nCurAniStep * 37;
									effY = -7 + m_nCurAniStep * 36;
									break;
								case 5:
									effX = -7 + m_nCurAniStep * 37;
									effY = 9 + m_nCurAniStep * 36;
									break;
								case 6:
									effX = 6 + m_nCurAniStep * 37;
									effY = 33 + m_nCurAniStep * 36;
									break;
								default:
									break;
								}
								if (GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep] >= 0
										&& m_nCurAniStep < GameData.playerMoves[m_nCurAniIndex].length)
									ImageBank.drawImage(1, g, effX, effY,
											GameData.frameX[GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep]],
											GameData.frameY[GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep]],
											GameData.frameWidth[GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep]],
											GameData.frameHeight[GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep]],
											Graphics.TOP | Graphics.LEFT, 0);
							}
						} else if (GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep] >= 0
								&& m_nCurAniStep < GameData.playerMoves[m_nCurAniIndex].length) {
							ImageBank.drawImage(1, g,
									GameData.playerEffectX[m_nCurAniIndex][m_nCurAniStep],
									GameData.playerEffectY[m_nCurAniIndex][m_nCurAniStep],
									GameData.frameX[GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep]],
									GameData.frameY[GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep]],
									GameData.frameWidth[GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep]],
									GameData.frameHeight[GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep]],
									Graphics.TOP | Graphics.LEFT, 0);
						}
					} else if (GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep] >= 0
							&& m_nCurAniStep < GameData.playerMoves[m_nCurAniIndex].length) {
						// Every other attack effect is placed relative to the chosen target.
						ImageBank.drawImage(1, g,
								fighters[m_nChoose].x
										+ GameData.playerEffectX[m_nCurAniIndex][m_nCurAniStep],
								fighters[m_nChoose].y
										+ GameData.playerEffectY[m_nCurAniIndex][m_nCurAniStep],
								GameData.frameX[GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep]],
								GameData.frameY[GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep]],
								GameData.frameWidth[GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep]],
								GameData.frameHeight[GameData.playerMoves[m_nCurAniIndex][m_nCurAniStep]],
								Graphics.TOP | Graphics.LEFT, 0);
					}
				}
			}
			break;
		/* 敌人攻击中 */
		case 5:
			// An iced attacker shows no damage number.
			if (!fighters[m_nCurEnemyIndex].iced) {
				String displayDamage;
				if (m_nLastHurt == 0) {
					displayDamage = "Miss";
				} else {
					displayDamage = "" + m_nLastHurt;
				}
				g.setColor(255, 0, 0);
				g.drawString(displayDamage, xx, yy - 10, Graphics.TOP | Graphics.LEFT);
			}
			break;
		default:
			break;
		}
		// The only place the battle animation advances, so animations are timed by paints; tick
		// waits for this counter.
		m_nCurAniStep++;// 显示结束后当前动画自动增一
		drawMessageBar(g);
	}

	/**
	 * 物品栏页面
	 */
	public void drawInventory(Graphics g) {
		// Stats tab: level, experience and each stat. A stat with an active boost is drawn in red,
		// and any suit bonus is split out as base + bonus.
		drawHud(g);
		switch (m_nItemTab) {
		/* 属性页面 */
		case 0:
			g.drawString("级别：" + player.level, 34, 35, Graphics.TOP | Graphics.LEFT);
			g.drawString("经验：" + player.curExp + "/" + player.nextLevelExp, 34, 55,
					Graphics.TOP | Graphics.LEFT);
			if (player.boostAttack != 0) {
				g.setColor(255, 0, 0);
			} else {
				g.setColor(0, 0, 0);
			}
			if (player.suitAttack != 0) {
				// attack - suitAttack is the base part, so an attack of 60 with a suit bonus of 8
				// reads 52+8.
				g.drawString("攻击：" + (player.attack - player.suitAttack) + "+" + player.suitAttack,
						34, 75, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString("攻击：" + (player.attack - player.suitAttack), 34, 75,
						Graphics.TOP | Graphics.LEFT);
			}
			if (player.boostDefense != 0) {
				g.setColor(255, 0, 0);
			} else {
				g.setColor(0, 0, 0);
			}
			if (player.suitDefense != 0) {
				g.drawString("防御：" + (player.defense - player.suitDefense) + "+" + player.suitDefense,
						34, 95, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString("防御：" + (player.defense - player.suitDefense), 34, 95,
						Graphics.TOP | Graphics.LEFT);
			}
			if (player.boostPower != 0) {
				g.setColor(255, 0, 0);
			} else {
				g.setColor(0, 0, 0);
			}
			if (player.suitPower != 0) {
				g.drawString("内力：" + (player.innerPower - player.suitPower) + "+" + player.suitPower,
						34, 115, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString("内力：" + (player.innerPower - player.suitPower), 34, 115,
						Graphics.TOP | Graphics.LEFT);
			}
			g.drawString("体力：" + player.curHp + "/" + player.maxHp, 34, 135,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("内功：" + player.curMp + "/" + player.maxMp, 34, 155,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("金钱：" + player.money, 34, 175, Graphics.TOP | Graphics.LEFT);
			break;
		/* 装备页面 */
		case 1: {
			// Equipment tab: one row per kind, followed by the name of what is worn in each slot;
			// an equips value of 0 shows as none.
			drawItemList(g, GameData.kindNames, null, 40, 40, 0, 5, GameData.kindNames.length, 25, 65, false, false);
			g.setColor(0, 0, 0);
			byte[] kindIndex = new byte[5];
			byte[] idIndex = new byte[5];

			/* 绘制当前各部位装备 */
			for (byte pos = 0; pos < player.equips.length; pos++) {
				String equipText;
				if (player.equips[pos] != 0) {
					kindIndex[pos] = (byte) player.inventory.getKind(player.equips[pos]);
					idIndex[pos] = (byte) player.inventory.getGrade(player.equips[pos]);
					equipText = ": " + GameData.equipNames[kindIndex[pos]][idIndex[pos]];
				} else {
					equipText = ": 无";
				}
				g.drawString(equipText, 65, 44 + pos * 25, Graphics.TOP | Graphics.LEFT);
			}
			break;
		}
		/* 药品页面 */
		case 2:
			// Expendables tab: each owned slot with its count, and the selected one's description
			// at the bottom.
			ImageBank.drawImage(1, g, 5, 175, GameData.frameX[152],
					GameData.frameY[152], GameData.frameWidth[152],
					GameData.frameHeight[152], Graphics.TOP | Graphics.LEFT, 0);
			drawEquipList(g, GameData.expendNames, player.inventory.expendSlots,
					player.inventory.expendables, 40, 5, player.inventory.expendCount, 25, 65, false, (byte) 0);
			g.setColor(132, 90, 0);
			g.drawString(
					GameData.expendDescs[player.inventory.expendSlots[ms_nMenuItemID][0]][player.inventory.expendSlots[ms_nMenuItemID][1]],
					RIGHTX / 2, 182, Graphics.TOP | Graphics.HCENTER);
			break;
		default:
			break;
		}
		drawMessageBar(g);
	}

	/* 界面边框 */
	public void drawHud(Graphics g) {
		// Common frame around menu screens. The tab strip appears only in the inventory and
		// equipment-detail states, where the active tab uses frame 140 and the others 139, placed
		// 58 pixels apart.
		ImageBank.drawImage(1, g, 0, 0, GameData.frameX[134],
				GameData.frameY[134], GameData.frameWidth[134],
				GameData.frameHeight[134], Graphics.TOP | Graphics.LEFT, 0);
		if (gameState == 9 || gameState == 10) {
			for (byte tab = 0; tab < 3; tab++) {
				/* 选中页签使用高亮图 */
				int off = 139;
				if (tab == m_nItemTab)
					off = 140;
				ImageBank.drawImage(1, g, 1 + tab * 58, 2,
						GameData.frameX[off],
						GameData.frameY[off],
						GameData.frameWidth[off],
						GameData.frameHeight[off],
						Graphics.TOP | Graphics.LEFT, 0);
			}
			g.setColor(0, 0, 0);
			g.drawString("属性", 18, 6, Graphics.TOP | Graphics.LEFT);
			g.drawString("装备", 74, 6, Graphics.TOP | Graphics.LEFT);
			g.drawString("药品", 130, 6, Graphics.TOP | Graphics.LEFT);
		}
		int setXA, setYA, setXB, setYB;
		// Pass 0 draws the top strip and the left side, pass 1 the bottom strip and the right
		// side, 4 pixels in from the screen edges.
		for (byte turn = 0; turn < 2; turn++) {
			if (turn == 0) {
				setXA = 0;
				setYA = 0;
				setXB = 0;
				setYB = 4;
			} else {
				setXA = 0;
				setYA = DOWNY - 4;
				setXB = RIGHTX - 4;
				setYB = 4;
			}
			ImageBank.drawImage(1, g, setXA, setYA, GameData.frameX[153],
					GameData.frameY[153],
					GameData.frameWidth[153],
					GameData.frameHeight[153], Graphics.TOP | Graphics.LEFT, 0);

			ImageBank.drawImage(1, g, setXB, setYB, GameData.frameX[149],
					GameData.frameY[149],
					GameData.frameWidth[149],
					GameData.frameHeight[149], Graphics.TOP | Graphics.LEFT, 0);
		}
		// 四角，右侧为左侧的水平翻转
		int rawA, rawB;
		// Corner pieces: the right-hand pair reuses the left-hand frames flipped horizontally,
		// with the source x mirrored against the width of image 13.
		for (byte turn2 = 0; turn2 < 2; turn2++) {
			int flipFlags;
			if (turn2 == 0) {
				setXA = 0;
				setYA = 0;
				setXB = 0;
				setYB = DOWNY - 17;
				flipFlags = 0;
				rawA = GameData.frameX[141];
				rawB = GameData.frameX[142];
			} else {
				setXA = RIGHTX - 19;
				setYA = 0;
				setXB = RIGHTX - 19;
				setYB = DOWNY - 17;
				flipFlags = DirectGraphics.FLIP_HORIZONTAL;
				rawA = ImageBank.widths[13] - GameData.frameX[141] - GameData.frameWidth[141];
				rawB = ImageBank.widths[13] - GameData.frameX[142] - GameData.frameWidth[142];
			}
			ImageBank.drawImage(1, g, setXA, setYA, rawA, GameData.frameY[141], GameData.frameWidth[141],
					GameData.frameHeight[141], Graphics.TOP | Graphics.LEFT, flipFlags);
			ImageBank.drawImage(1, g, setXB, setYB, rawB, GameData.frameY[142], GameData.frameWidth[142],
					GameData.frameHeight[142], Graphics.TOP | Graphics.LEFT, flipFlags);
		}
	}

	public void drawMission(Graphics g) {
		drawHud(g);
		g.setColor(0, 0, 0);
		String mission = "需要取得";
		String missionDetail = "已经取得 ";

		g.drawString(mission, RIGHTX >> 1, 58, Graphics.TOP | Graphics.HCENTER);
		// Mission page: the target item and count to collect, then how many are held.
		g.drawString(GameData.missionNames[player.missionItem] + ""
				+ player.missionTarget + " 个", RIGHTX >> 1, 76, Graphics.TOP | Graphics.HCENTER);
		g.drawString(missionDetail + player.missionCount + " 个",
				RIGHTX >> 1, 94, Graphics.TOP | Graphics.HCENTER);
	}

	public void drawTextPage(Graphics g) {
		drawHud(g);
		for (int str = 0; str < GameData.endingPages[m_nShowPage].length; str++) {
			g.setColor(0, 46, 139);
			g.drawString(GameData.endingPages[m_nShowPage][str], 15, str * 18 + 10, Graphics.TOP | Graphics.LEFT);
		}
		// Page arrows blink, shown in 2 of every 3 frames: up only when an earlier page exists,
		// down only when a later one does.
		if (m_nShowPage > 0 && frameCounter % 3 != 0) {
			ImageBank.drawImage(1, g, 77, 190,
					GameData.frameX[121], GameData.frameY[121],
					GameData.frameWidth[121], GameData.frameHeight[121],
					Graphics.TOP | Graphics.LEFT, 0);
		}
		if (m_nShowPage < 1 && frameCounter % 3 != 0) {
			ImageBank.drawImage(1, g, 89, 190,
					GameData.frameX[122], GameData.frameY[122],
					GameData.frameWidth[122], GameData.frameHeight[122],
					Graphics.TOP | Graphics.LEFT, 0);
		}
	}

	public void drawHelp(Graphics g) {
		drawHud(g);
		for (int str = 0; str < GameData.helpPages[m_nShowPage].length; str++) {
			g.setColor(0, 46, 139);
			g.drawString(GameData.helpPages[m_nShowPage][str], 15, str * 18 + 10, Graphics.TOP | Graphics.LEFT);
		}
		if (m_nShowPage > 0 && frameCounter % 3 != 0) {
			ImageBank.drawImage(1, g, 77, 190,
					GameData.frameX[121], GameData.frameY[121],
					GameData.frameWidth[121], GameData.frameHeight[121],
					Graphics.TOP | Graphics.LEFT, 0);
		}
		// Help has four pages, so the down arrow shows on pages 0 to 2.
		if (m_nShowPage < 3 && frameCounter % 3 != 0) {
			ImageBank.drawImage(1, g, 89, 190,
					GameData.frameX[122], GameData.frameY[122],
					GameData.frameWidth[122], GameData.frameHeight[122],
					Graphics.TOP | Graphics.LEFT, 0);
		}
	}

	public void drawEquipDetail(Graphics g) {
		drawHud(g);
		ImageBank.drawImage(1, g, 5, 65, GameData.frameX[152],
				GameData.frameY[152], GameData.frameWidth[152],
				GameData.frameHeight[152], Graphics.TOP | Graphics.LEFT, 0);
		ImageBank.drawImage(1, g, 5, 175, GameData.frameX[152],
				GameData.frameY[152], GameData.frameWidth[152],
				GameData.frameHeight[152], Graphics.TOP | Graphics.LEFT, 0);

		// Owned pieces of the current kind with their counts, and the selected piece's description
		// at the bottom.
		drawEquipList(g, GameData.equipNames, player.inventory.equipSlots, player.inventory.equipment, 85, 4, player.inventory.equipCount, 25, 65, false, (byte) 0);
		g.setColor(128, 128, 0);
		/* 选中装备的说明 */
		g.drawString(GameData.equipDescs[player.inventory.equipSlots[ms_nMenuItemID][0]][player.inventory.equipSlots[ms_nMenuItemID][1]],
				RIGHTX / 2, 182, Graphics.TOP | Graphics.HCENTER);
		g.setColor(255, 0, 0);
		String equipDesc;
		String equipName;
		// The worn piece's kind is taken from the first listed piece; its name and description are
		// shown at the top for comparison, or a none message when that slot is empty.
		byte kind = (byte) player.inventory.equipSlots[0][0];
		if (player.equips[kind] != 0) {
			equipDesc = GameData.equipDescs[player.inventory.getKind(player.equips[kind])][player.inventory.getGrade(player.equips[kind])];
			equipName = GameData.equipNames[player.inventory.getKind(player.equips[kind])][player.inventory.getGrade(player.equips[kind])];
		} else {
			equipDesc = "";
			equipName = "当前无装备";
		}
		/* 当前装备的说明 */
		g.drawString(equipDesc, RIGHTX / 2, 47, Graphics.TOP | Graphics.HCENTER);
		/* 当前装备的名称 */
		g.drawString(equipName, RIGHTX / 2, 28, Graphics.TOP | Graphics.HCENTER);
		drawMessageBar(g);
	}

	public void drawShop(Graphics g) {
		drawHud(g);
		// Buy and sell pages get the two extra panels; the main shop menu does not.
		if (m_nShopType != 0) {
			ImageBank.drawImage(1, g, 5, 24, GameData.frameX[152],
					GameData.frameY[152], GameData.frameWidth[152],
					GameData.frameHeight[152], Graphics.TOP | Graphics.LEFT, 0);
			ImageBank.drawImage(1, g, 5, 164, GameData.frameX[152],
					GameData.frameY[152], GameData.frameWidth[152],
					GameData.frameHeight[152], Graphics.TOP | Graphics.LEFT, 0);
		}

		switch (m_nShopType) {
		case 0:
			drawList(g, GameData.shopMenuItems, 66, 3, GameData.shopMenuItems.length, 20, 74, true);
			break;
		case 1:
			drawEquipList(g, GameData.equipNames, GameData.shopEquips, GameData.equipPrices, 35, 6, GameData.shopEquips.length, 21, 65, false, (byte) 1);
			g.setColor(128, 128, 0);
			g.drawString("现有金钱" + player.money, RIGHTX / 2, 8, Graphics.TOP | Graphics.HCENTER);
			g.drawString(GameData.equipDescs[GameData.shopEquips[ms_nMenuItemID][0]][GameData.shopEquips[ms_nMenuItemID][1]],
					RIGHTX / 2, 178, Graphics.TOP | Graphics.HCENTER);
			break;
		case 2:
			drawEquipList(g, GameData.expendNames, GameData.shopExpends, GameData.expendPrices, 35, 6, GameData.shopExpends.length, 21, 65, false, (byte) 1);
			g.setColor(128, 128, 0);
			g.drawString("现有金钱" + player.money, RIGHTX / 2, 8, Graphics.TOP | Graphics.HCENTER);
			g.drawString(GameData.expendDescs[GameData.shopExpends[ms_nMenuItemID][0]][GameData.shopExpends[ms_nMenuItemID][1]],
					RIGHTX / 2, 178, Graphics.TOP | Graphics.HCENTER);
			break;
		case 3: {
			/* 出售列表：先装备后药品 */
			int startPoint = 35;
			int yOffset = 21;
			// The sell list shows up to 6 rows and scrolls to keep the cursor visible: with cursor
			// 8 and scroll 0 the window becomes rows 3 to 8.
			int nTotalItemNum = Math.min(6, player.inventory.equipCount + player.inventory.expendCount);
			if (ms_nMenuItemID - m_nScrollCount > nTotalItemNum - 1) {
				m_nScrollCount = ms_nMenuItemID - (nTotalItemNum - 1);
			} else if (ms_nMenuItemID - m_nScrollCount < 0) {
				m_nScrollCount = ms_nMenuItemID;
			}

			for (int i = 0; i < nTotalItemNum; i++) {
				int yValue = startPoint + yOffset * i;
				// Row indexes run over the combined list, equipment first; the modulo only matters
				// when the list is shorter than the window, which Math.min already prevents.
				int nSelectedID = (m_nScrollCount + i)
						% (player.inventory.equipCount + player.inventory.expendCount);
				int slotIndex;
				int[][] slots;
				int[][] prices;
				String[][] names;
				String[][] descs;
				int[][] counts;
				if (nSelectedID >= player.inventory.equipCount) {
					slotIndex = nSelectedID - player.inventory.equipCount;
					slots = player.inventory.expendSlots;
					prices = GameData.expendPrices;
					names = GameData.expendNames;
					descs = GameData.expendDescs;
					counts = player.inventory.expendables;
				} else {
					slotIndex = nSelectedID;
					slots = player.inventory.equipSlots;
					prices = GameData.equipPrices;
					names = GameData.equipNames;
					descs = GameData.equipDescs;
					counts = player.inventory.equipment;
				}
				int type = slots[slotIndex][0];
				int id = slots[slotIndex][1];

				if (nSelectedID == ms_nMenuItemID) {
					g.setColor(255, 224, 127);
					g.fillRect(6, yValue + 2, RIGHTX - 12, 19);
				}
				g.setColor(0, 0, 0);
				// Each row shows the owned count and the selling price, a quarter of the list
				// price, matching what updateShop pays.
				String line = " *" + player.inventory.getCount(counts[type][id])
						+ " " + prices[type][id] / 4;
				g.drawString(names[type][id] + line, RIGHTX / 2,
						yValue + 4, Graphics.TOP | Graphics.HCENTER);

				if (nSelectedID == ms_nMenuItemID) {
					g.setColor(128, 128, 0);
					g.drawString(descs[type][id], RIGHTX / 2, 178,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			g.setColor(128, 128, 0);
			g.drawString("现有金钱" + player.money, RIGHTX / 2, 8,
					Graphics.TOP | Graphics.HCENTER);
			break;
		}
		default:
			break;
		}

		drawMessageBar(g);
	}

	public void drawSystemMenu(Graphics g) {
		// The menu is drawn over the live map; drawMap already draws the message bar once, so in
		// this state the bar's timer advances twice per frame.
		drawMap(g);
		drawList(g, GameData.systemMenuItems, 65, 3, GameData.systemMenuItems.length, 20, 74, true);
		drawMessageBar(g);
	}

	public void drawChapter(Graphics g) {
		drawHud(g);
		/* 章节名 */
		g.setColor(0, 0, 0);
		// Chapter title at the same one-based offset that tick uses to pick the stage.
		g.drawString(GameData.chapterTitles[m_nCurStageId - 1], RIGHTX / 2, DOWNY / 2 - 30, Graphics.TOP | Graphics.HCENTER);
		/* 逐字显示 */
		byte showRemain = (byte) (m_nStoryStep / 3 + 1);
		// One more character of the line appears every 3 story steps (step 0 shows one, step 6
		// shows three), capped at the line's length.
		if (showRemain > "问世间情为何物".length()) {
			showRemain = (byte) "问世间情为何物".length();
		}
		g.drawString("问世间情为何物".substring(0, showRemain), 30, 160,
				Graphics.TOP | Graphics.LEFT);
		drawMessageBar(g);
	}

	public void drawLose(Graphics g) {
		drawHud(g);
		g.setColor(0, 0, 0);
		g.drawString("胜败乃兵家常事", RIGHTX >> 1, (DOWNY >> 1) - 12 - 20,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("大侠请重新来过", RIGHTX >> 1, (DOWNY >> 1) - 13,
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws one map tile into g at its map position minus the camera. The tile id comes from the
	 * row-major tileMap, and Math.abs makes a negative entry draw the same picture as its positive
	 * value.
	 */
	public static void drawTile(Graphics g, int row, int col) {
		player.toTileCoords(curX, curY);
		int tileId = Math.abs(GameData.tileMap[row * GameData.mapCols[curStage] + col]);
		// getTileInfo returns the frame offset, image slot, flip flag and source x; the frame
		// entries for tiles start at 50.
		int[] info = getTileInfo((byte) tileId);
		ImageBank.drawImage(info[1], g, col * 20 - curX,
				row * 20 - curY, info[3],
				GameData.frameY[50 + info[0]],
				GameData.frameWidth[50 + info[0]],
				GameData.frameHeight[50 + info[0]],
				Graphics.TOP | Graphics.LEFT, info[2]);
	}

	/**
	 * Copies the pre-rendered tile layer; sprites and panels are drawn over it afterwards.
	 */
	public void drawBackground(Graphics g) {
		g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Centered cyclic menu: row 0 always shows the current item and the following rows show the
	 * next items, wrapping. With 7 items, cursor 5 and 3 rows, it shows items 5, 6 and 0.
	 */
	private void drawList(Graphics g, String[] items, int y0, int maxRows,
			int count, int rowHeight, int arrowOffset, boolean drawFrame) {
		int y_interval = rowHeight;
		int y_loop = Math.min(maxRows, count);
		for (int i = 0; i < y_loop; i++) {
			// 菜单打开时逐渐展开，展开后显示上下箭头
			if (frameCounter - m_nMenuOpenTime < 11) {
				// For 11 frames after m_nMenuOpenTime, the row spacing grows 2 pixels per frame
				// from 0 to 20, so the menu unfolds; after that, up and down arrows bob by 2
				// pixels on alternate frames.
				y_interval = (frameCounter - m_nMenuOpenTime) * 2;
			} else {
				int x1 = 83;
				int y1 = y0 - 20 + frameCounter % 2 * 2;
				int y2 = y0 + arrowOffset - frameCounter % 2 * 2;
				ImageBank.drawImage(1, g, x1, y1,
						GameData.frameX[121], GameData.frameY[121], GameData.frameWidth[121],
						GameData.frameHeight[121], Graphics.TOP | Graphics.LEFT, 0);
				ImageBank.drawImage(1, g, x1, y2,
						GameData.frameX[122], GameData.frameY[122], GameData.frameWidth[122],
						GameData.frameHeight[122], Graphics.TOP | Graphics.LEFT, 0);
			}
			int y_offset = y0 + y_interval * i;
			// The frame and its corner pieces are drawn once, on the first row, so the text rows
			// land on top of it.
			if (drawFrame && i == 0) {
				g.setColor(211, 165, 77);
				g.fillRect(46, 62, 86, 72);
				g.setColor(236, 205, 104);
				g.fillRect(45, 63, 86, 25);
				for (byte temp = 0; temp < 4; temp++) {
					int mAx = 0;
					int mAy = 0;
					int mAi = 149;
					switch (temp) {
					case 0:
						mAx = 45;
						mAy = 62;
						mAi = 155;
						break;
					case 1:
						mAx = 45;
						mAy = 128;
						mAi = 154;
						break;
					case 2:
						mAx = 45;
						mAy = 68;
						mAi = 150;
						break;
					case 3:
						mAx = 126;
						mAy = 68;
						mAi = 151;
						break;
					default:
						break;
					}
					ImageBank.drawImage(1, g, mAx, mAy,
							GameData.frameX[mAi], GameData.frameY[mAi], GameData.frameWidth[mAi],
							GameData.frameHeight[mAi], Graphics.TOP | Graphics.LEFT, 0);
				}

				for (byte temp = 0; temp < 2; temp++) {
					int mBx = 0;
					int mBy = 0;
					int mBi = 141;
					switch (temp) {
					case 0:
						mBx = 45;
						mBy = 62;
						mBi = 143;
						break;
					case 1:
						mBx = 119;
						mBy = 124;
						mBi = 144;
						break;
					default:
						break;
					}
					ImageBank.drawImage(1, g, mBx, mBy,
							GameData.frameX[mBi], GameData.frameY[mBi], GameData.frameWidth[mBi],
							GameData.frameHeight[mBi], Graphics.TOP | Graphics.LEFT, 0);
				}
			}
			int itemID = (ms_nMenuItemID + i) % count;
			if (i == 0) {
				// 当前选项
				g.setColor(96, 52, 0);
			} else {
				g.setColor(0, 0, 0);
			}
			g.drawString(items[itemID], 89, y_offset + 4,
					Graphics.TOP | Graphics.HCENTER);
			// The confirm and back soft-key labels blink, shown in 2 of every 4 frames.
			if (frameCounter % 4 < 2) {
				g.setColor(96, 52, 0);
				drawOutlinedText(g, "确定", 21, 189, 255, 255, 255, 16, 0, 116,
						Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText(g, "返回", 158, 189, 255, 255, 255, 16, 0, 116,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Scrolling list with an optional MP-cost column; rows start at y0 and are rowHeight apart.
	 */
	private void drawItemList(Graphics g, String[] items, byte[] values, int y0, int textX, int valueX,
			int maxRows, int count, int rowHeight, int length, boolean drawFrame, boolean drawValue) {
		int x = 59;
		int y_interval = rowHeight;
		// Keeps the cursor inside the window: with 5 rows, cursor 7 and scroll 0, the scroll
		// becomes 3 and rows 3 to 7 show.
		int y_loop = Math.min(maxRows, count);
		// 保证选中项在可见范围内
		if (ms_nMenuItemID - m_nScrollCount > y_loop - 1) {
			m_nScrollCount = ms_nMenuItemID - (y_loop - 1);
		} else if (ms_nMenuItemID - m_nScrollCount < 0) {
			m_nScrollCount = ms_nMenuItemID;
		}

		if (drawFrame) {
			g.setColor(96, 52, 0);
			g.drawRect(x, y0, 83, 61);
			g.drawRect(x + 2, y0 + 2, 55, 57);
			g.setColor(178, 121, 0);
			g.drawRect(x + 1, y0 + 1, 57, 59);
			g.setColor(225, 183, 94);
			g.fillRect(x + 3, y0 + 3, 54, 56);
		}
		for (int i = 0; i < y_loop; i++) {
			int y_offset = y0 + y_interval * i;
			int itemID = (m_nScrollCount + i) % count;

			if (itemID == ms_nMenuItemID) {
				g.setColor(255, 224, 127);
				g.fillRect(6, y_offset + 2, RIGHTX - 12, 19);
			}
			g.setColor(0, 0, 0);
			g.drawString(items[itemID], textX + 5, y_offset + 4,
					Graphics.TOP | Graphics.HCENTER);
			// The value column is labelled as an MP cost, since this list is used for skills.
			if (drawValue)
				g.drawString("内功" + values[itemID], valueX + 27,
						y_offset + 4, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Scrolling list of items named by a two-level table; each entry of conIndexes holds a kind
	 * and an id into the name and value tables.
	 */
	private void drawEquipList(Graphics g, String[][] conNames,
			int[][] conIndexes, int[][] conIntValues, int y0, int maxRows,
			int count, int rowHeight, int length, boolean highlight, byte mode) {
		int y_interval = rowHeight;
		int y_loop = Math.min(maxRows, count);
		if (ms_nMenuItemID - m_nScrollCount > y_loop - 1) {
			m_nScrollCount = ms_nMenuItemID - (y_loop - 1);
		} else if (ms_nMenuItemID - m_nScrollCount < 0) {
			m_nScrollCount = ms_nMenuItemID;
		}

		if (highlight) {
			g.setColor(255, 248, 87);
			g.drawRect(6, y0 + ms_nMenuItemID * 20, 164, 6);
		}
		for (int i = 0; i < y_loop; i++) {
			int y_offset = y0 + y_interval * i;
			int itemID = (m_nScrollCount + i) % count;

			// mode 0 显示数量, mode 1 显示价格
			String value;
			// Mode 0 shows the owned count through inventory.getCount, mode 1 shows the raw value
			// (a shop price), and any other mode shows nothing.
			if (mode == 0) {
				value = " *" + player.inventory.getCount(conIntValues[conIndexes[itemID][0]][conIndexes[itemID][1]]);
			} else if (mode == 1) {
				value = " " + conIntValues[conIndexes[itemID][0]][conIndexes[itemID][1]];
			} else {
				value = "";
			}

			if (itemID == ms_nMenuItemID) {
				g.setColor(255, 224, 127);
				g.fillRect(6, y_offset + 2, RIGHTX - 12, 19);
			}

			g.setColor(0, 0, 0);
			g.drawString(conNames[conIndexes[itemID][0]][conIndexes[itemID][1]]
					+ value, RIGHTX / 2, y_offset + 4,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Updates the background after a scroll: copy the background into the buffer, render the two
	 * tile rows or columns on the side given by layer (0 top, 1 bottom, 2 left, 3 right) at the
	 * new camera position, then draw the buffer copy back at scrollX, scrollY.
	 */
	public static void renderMapLayer(byte layer) {
		grFull.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		int startColumn = curX / 20;
		int endColumn = (curX + RIGHTX + 20 - 1) / 20;
		int startRow = curY / 20;
		int endRow = (curY + DOWNY + 20 - 1) / 20;
		// 只重画新露出的两行或两列
		switch (layer) {
		case 0:
			for (int i = startRow; i < startRow + 2; i++) {
				for (int j = startColumn; j < endColumn; j++) {
					// Failures while drawing a top or left strip are swallowed, so the rest of the
					// strip is still drawn.
					try {
						drawTile(grBackground, i, j);
					} catch (Exception e) {
					}
				}
			}
			break;
		case 1:
			for (int i = endRow - 2; i < endRow; i++) {
				for (int j = startColumn; j < endColumn; j++) {
					drawTile(grBackground, i, j);
				}
			}
			break;
		case 2:
			for (int i = startColumn; i < startColumn + 2; i++) {
				for (int j = startRow; j < endRow; j++) {
					try {
						drawTile(grBackground, j, i);
					} catch (Exception e) {
					}
				}
			}
			break;
		case 3:
			for (int i = startRow; i < endRow; i++) {
				for (int j = endColumn - 2; j < endColumn; j++) {
					drawTile(grBackground, i, j);
				}
			}
			break;
		default:
			break;
		}
		// The shifted copy is drawn last, so the freshly drawn edge tiles stay visible only in the
		// strip the shift leaves uncovered.
		grBackground.drawImage(image, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 返回图块信息: 帧号, 图片组, 翻转标志, 图内横坐标
	 */
	public static int[] getTileInfo(byte tileId) {
		int flipFlag = 0;
		int tileSet = 0;
		int[] tileInfo = new int[4];

		// 61 以上为水平翻转的图块
		if (tileId >= 61) {
			// Ids from 61 up are the tiles at id - 61 drawn mirrored: 65 becomes tile 4 with a
			// horizontal flip.
			tileId -= 61;
			flipFlag = DirectGraphics.FLIP_HORIZONTAL;
		}
		// Tile id ranges pick one of three tile sets: 0 to 2 set 0, 3 to 28 and 59 to 60 set 1, 29
		// to 58 set 2. The set's picture is image 10 + set.
		if (tileId >= 0 && tileId <= 2)
			tileSet = 0;
		else if (tileId >= 3 && tileId <= 28 || tileId >= 59 && tileId <= 60)
			tileSet = 1;
		else if (tileId >= 29 && tileId <= 58)
			tileSet = 2;
		int imageId = tileSet + 10;
		// Each stage maps a tile set to an ImageBank slot; a negative slot is only logged here and
		// is still returned in the result.
		byte imageSlot = ImageBank.tileSlots[curStage][tileSet];
		if (imageSlot < 0) {
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println("tuSuId " + tileId);
			System.out.println("KCanvas.m_curStage " + curStage);
			System.out.println("pic id error!!!");
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!");
		}
		int srcX;
		// A flipped tile reads its source x in mirrored coordinates, the image width minus the
		// frame's x and width.
		if (flipFlag > 0)
			srcX = ImageBank.widths[imageId]
					- GameData.frameX[50 + tileId] - GameData.frameWidth[50 + tileId];
		else
			srcX = GameData.frameX[50 + tileId];
		tileInfo[0] = tileId;
		tileInfo[1] = imageSlot;
		tileInfo[2] = flipFlag;
		tileInfo[3] = srcX;
		return tileInfo;
	}

	/**
	 * Rebuilds the stage's sprite list from the per-stage tables, including the stored state
	 * table, so sprites hidden or shown by scripts keep that state across stage reloads.
	 */
	public void loadSprites() {
		classVCharacter.removeAllElements();
		for (byte temp = 0; temp < GameData.spriteCount[curStage]; temp++) {
			classVCharacter.addElement(new Sprite(GameData.spriteType[curStage][temp],
					GameData.spriteWidths[curStage][temp], GameData.spriteHeights[curStage][temp],
					GameData.spriteX[curStage][temp], GameData.spriteY[curStage][temp],
					GameData.spriteDirection[curStage][temp], GameData.spriteStates[curStage][temp], GameData.spriteImages[curStage][temp]));
		}
		filterVisibleSprites();
	}

	/**
	 * 挑出屏幕内可见的精灵
	 */
	public void filterVisibleSprites() {
		// Keeps sprites that are not hidden and whose box lies within the view widened by their
		// own size on the top and left, and by viewCols and viewRows tiles from the camera on the
		// right and bottom.
		ms_vcDrawTemp.removeAllElements();
		for (byte temp = 0; temp < classVCharacter.size(); temp++) {
			// State 4 marks a hidden sprite. Such sprites are never drawn or checked for
			// visibility.
			if (((Sprite) classVCharacter.elementAt(temp)).state != 4
					&& ((Sprite) classVCharacter.elementAt(temp)).x >= curX
							- ((Sprite) classVCharacter.elementAt(temp)).width
					&& ((Sprite) classVCharacter.elementAt(temp)).x <= curX
							+ GameData.viewCols * 20
					&& ((Sprite) classVCharacter.elementAt(temp)).y >= curY
							- ((Sprite) classVCharacter.elementAt(temp)).height
					&& ((Sprite) classVCharacter.elementAt(temp)).y <= curY
							+ GameData.viewRows * 20)
				ms_vcDrawTemp.addElement(classVCharacter.elementAt(temp));
		}
		sortSpritesByY();
	}

	/**
	 * Bubble sort by ascending y: each pass moves a smaller-y sprite one place earlier, and
	 * sprites with equal y keep their order.
	 */
	public void sortSpritesByY() {
		for (byte temp = 0; temp < ms_vcDrawTemp.size() - 1; temp++)
			for (byte j = (byte) (ms_vcDrawTemp.size() - 1); j > temp; j--) {
				if (((Sprite) ms_vcDrawTemp.elementAt(j)).y < ((Sprite) ms_vcDrawTemp.elementAt(j - 1)).y) {
					// Inserting the copy at j - 1 pushes the original to j + 1, which is then
					// removed.
					ms_vcDrawTemp.insertElementAt(ms_vcDrawTemp.elementAt(j), j - 1);
					ms_vcDrawTemp.removeElementAt(j + 1);
				}
			}
	}

	/**
	 * Loads the script chosen by m_nEventSrcType and m_nEventIndex, runs commands until one yields
	 * an action other than -1, then dispatches it. The ScriptReader instance is created once and
	 * reused until an event ends or fails.
	 */
	public void processEvent() {
		try {
			if (m_nEventIndex == -1 || m_nEventIndex == -100)
				return;
			if (m_spEvent == null) {
				m_spEvent = new ScriptReader();
			}
			m_spEvent.load((byte) m_nEventSrcType, m_nEventIndex);
			for (;;) {
				m_spEvent.executeNext();
				if (m_spEvent.action != -1)
					break;
			}
			handleEvent();
		} catch (Exception e) {
			// On any failure the script is dropped, so the next event starts with a fresh reader.
			m_spEvent = null;
			e.printStackTrace();
			System.out.println("====in processEvent====");
		}
	}

	public void handleEvent() {
		// Acts on the script's current action. Actions 1, 2, 3 and 5 run the next command and
		// recurse, so a chain of commands runs within one call until a dialog, a fight or the end
		// is reached.
		switch (m_spEvent.action) {
		// The event ends when the script is no longer running or is paused; the player returns to
		// idle and the reader is released.
		case -1:
			/* 事件结束 */
			if (!m_spEvent.running) {
				player.state = 0;
				m_spEvent = null;
			}
			if (m_spEvent != null && m_spEvent.paused) {
				player.state = 0;
				m_spEvent = null;
			}
			break;
		// Dialog: outside the dialog state the panel is drawn over the map, so the state switches
		// to the map; player state 2 routes keys to advanceEvent.
		case 0:
			/* 对话 */
			if (gameState != 16) {
				gameState = 1;
			}
			player.state = 2;
			break;
		// Stage change: the spawn point comes from the script, and the chapter screen loads the
		// stage after its 30 ticks.
		case 1:
			/* 切换章节 */
			m_nCurStageId = m_spEvent.nextStage;
			player.startX = m_spEvent.x;
			player.startY = m_spEvent.y;
			gameState = 5;
			m_spEvent.executeNext();
			handleEvent();
			break;
		case 2:
			m_nEventAction = m_spEvent.commandId;
			runEvent(m_nEventAction);
			m_spEvent.executeNext();
			handleEvent();
			break;
		case 3:
			m_nEventAction = m_spEvent.commandId;
			runEvent(m_nEventAction);
			m_spEvent.executeNext();
			handleEvent();
			break;
		// Scripted fight: the chain stops here; tick resumes the script when the fight ends.
		case 4:
			/* 剧情战斗 */
			m_nBossId = m_spEvent.bossId;
			startBossFight();
			break;
		// Move within the current stage: the stage is reloaded with the new spawn point.
		case 5:
			/* 本关内跳转位置 */
			player.startX = m_spEvent.x;
			player.startY = m_spEvent.y;
			loadStage();
			m_spEvent.executeNext();
			handleEvent();
			break;
		default:
			break;
		}
	}

	public boolean rollEncounter() {
		// 约4%的概率遇敌
		if ((player.random.nextInt() >>> 1) % 100 <= 3) {
			// (nextInt >>> 1) % 100 is 0 to 99, and values 0 to 3 start a fight, a chance of 4 in
			// 100 per step.
			return true;
		}
		return false;
	}

	public boolean tryEncounter() {
		if (rollEncounter()) {
			// The zone gives the base enemy type at the player's position; -1 means this place has
			// no random fights.
			int zone = findEncounterZone();
			if (zone == -1)
				return false;
			for (byte count = 0; count < fighters.length; count++) {
				fighters[count] = null;
			}

			// 单个敌人或两个敌人
			if ((player.random.nextInt() >>> 1) % 100 <= 40) {
				// Values 0 to 40 give two enemies (41 in 100). Each enemy is the zone type or the
				// next one, chosen at random, placed at x 140 and y 60 or 110.
				m_nExistEnemyNum = 2;
				for (byte count = 0; count < fighters.length; count++) {
					int randResult = (player.random.nextInt() >>> 1) % 2;
					fighters[count] = new Enemy((byte) (zone + randResult), 140, 60 + count * 50);
				}
			} else {
				m_nExistEnemyNum = 1;
				int randResult = (player.random.nextInt() >>> 1) % 2;
				fighters[0] = new Enemy((byte) (zone + randResult), 140, 60);
			}
			subState = 0;
			m_bFightForBoss = false;
			// Pending input is cleared so the key that caused the step does not act in the battle.
			nKeyPressed = -100;
			m_nKeyAction = -50;
			startFight((byte) 0);
			return true;
		}
		return false;
	}

	public void startBossFight() {
		// Bosses 14, 16 and 18 come with a partner of type id + 1 in the second slot; any other
		// boss fights alone.
		if (m_nBossId != 14 && m_nBossId != 16 && m_nBossId != 18) {
			m_nExistEnemyNum = 1;
			fighters[0] = new Enemy(m_nBossId, 140, 60);
			fighters[1] = null;
		} else {
			m_nExistEnemyNum = 2;
			fighters[0] = new Enemy(m_nBossId, 140, 60);
			fighters[1] = new Enemy((byte) (m_nBossId + 1), 140, 110);
		}
		subState = 0;
		m_bFightForBoss = true;
		nKeyPressed = -100;
		m_nKeyAction = -50;
		startFight((byte) 0);
	}

	/*
	 * 进入战斗模式
	 */
	public void enterFightMode() {
		// Player state 3 marks the battle: the map drawer then hides the message bar.
		player.state = 3;
		gameState = 6;
		subState = 0;
		m_nTrimPartState = 0;
		ms_nMenuItemID = 0;
	}

	/**
	 * 按主角所在区域返回遇到的敌人类型，-1 表示不遇敌
	 */
	public int findEncounterZone() {
		// Returns the base enemy type for the rectangle in map pixels that holds the player's
		// position; rectangles are checked in order, so an overlap goes to the earlier zone.
		// Stages not listed never start random fights.
		switch (curStage) {
		case 0:
			if (player.x >= 0 && player.x <= 80 && player.y >= 0
					&& player.y <= 340
					|| player.x >= 100 && player.x <= 200 && player.y >= 0
					&& player.y <= 260
					|| player.x >= 220 && player.x <= 320 && player.y >= 0
					&& player.y <= 160)
				return 0;
			if (player.x >= 140 && player.x <= 240 && player.y >= 320
					&& player.y <= 420
					|| player.x >= 260 && player.x <= 380 && player.y >= 180
					&& player.y <= 420
					|| player.x >= 400 && player.x <= 420 && player.y >= 60
					&& player.y <= 420) {
				return 2;
			}
			break;
		case 1:
			if (player.x >= 0 && player.x <= 180 && player.y >= 0
					&& player.y <= 340) {
				return 4;
			}
			if (player.x >= 0 && player.x <= 280 && player.y >= 360
					&& player.y <= 420
					|| player.x >= 200 && player.x <= 260 && player.y >= 0
					&& player.y <= 340
					|| player.x >= 280 && player.x <= 340 && player.y >= 0
					&& player.y <= 260) {
				return 6;
			}
			if (player.x >= 360 && player.x <= 420 && player.y >= 0
					&& player.y <= 420
					|| player.x >= 280 && player.x <= 340 && player.y >= 280
					&& player.y <= 420) {
				return 8;
			}
			break;
		case 3:
			if (player.x >= 0 && player.x <= 240 && player.y >= 0
					&& player.y <= 440) {
				return 10;
			}
			if (player.x >= 241 && player.x <= 440 && player.y >= 0
					&& player.y <= 440) {
				return 12;
			}
			break;
		default:
			return -1;
		}
		return -1;
	}

	/*
	 * 结算胜利，返回战斗是否结束
	 */
	public boolean settleWin() {
		System.out.println("=========================win================================");

		// Decides whether the player's last action ended the battle. Item use never does, so after
		// an item the enemies always get their turn.
		boolean fightFinish = false;
		if (m_nextDo != 2) {
			byte minIndex = m_nChoose;
			byte maxIndex = m_nChoose;
			// Enemies checked for death: only the chosen target, or both slots when a multi-target
			// skill hit with every slot alive.
			if (m_nextDo == 1 && GameData.skillMultiTarget[m_nextDoDetail]
					&& m_nAliveEnem == fighters.length) {
				minIndex = 0;
				maxIndex = (byte) (fighters.length - 1);
			}
			for (byte l = minIndex; l <= maxIndex; l++) {
				if (fighters[l].hp <= 0) {
					// In a scripted fight a dead enemy gives no experience, and the reward comes
					// only when the last enemy falls: types 14 and 15 give 5 of an expendable,
					// types 16 to 20 one piece of equipment.
					if (m_bFightForBoss) {
						/* 剧情战斗只在最后一个敌人倒下时掉落 */
						if (m_nAliveEnem <= 1) {
							if (fighters[l].type == 14 || fighters[l].type == 15) {
								player.inventory.addAmount(
										GameData.expendDropKinds[fighters[l].type][0],
										GameData.expendDropIds[fighters[l].type][0],
										5, false);
								showMessage("得到" + GameData.expendNames[GameData.expendDropKinds[fighters[l].type][0]][GameData.expendDropIds[fighters[l].type][0]]
										+ "*5");
								System.out.println("generate Expendable kind:"
										+ GameData.expendDropKinds[fighters[l].type][0] + "id:"
										+ GameData.expendDropIds[fighters[l].type][0] + "*" + 1);
								System.out.println("144444444444444444444444");
							} else if (fighters[l].type >= 16 && fighters[l].type <= 20) {
								player.inventory.addAmount(
										GameData.equipDropKinds[fighters[l].type][0],
										GameData.equipDropIds[fighters[l].type][0],
										1, true);
								showMessage("得到"
										+ GameData.equipNames[GameData.equipDropKinds[fighters[l].type][0]][GameData.equipDropIds[fighters[l].type][0]]
										+ "*1");
								System.out.println("generate equip kind:"
										+ GameData.equipDropKinds[fighters[l].type][0] + "id:"
										+ GameData.equipDropIds[fighters[l].type][0] + "*" + 1);
								System.out.println("16666666666666666666666666");
							}
							fightFinish = true;
						}
						fighters[l] = null;
					} else {
						// Experience is collected per kill and paid with the loot and mission roll
						// only when the last enemy falls; the stat boosts also age one round at
						// that point.
						m_expBuff += calcExpGain(fighters[l]);
						System.out.println("this.m_expBuff is:" + m_expBuff);
						/* 最后一个敌人倒下时结算 */
						if (m_nAliveEnem <= 1) {
							dropLoot(fighters[l]);
							addMissionAward(fighters[l]);
							player.curExp += m_expBuff;
							showMessage("得到" + m_expBuff + "经验");
							m_expBuff = 0;
							System.out.println("this.m_role.m_nCurExp is:" + player.curExp);
							fightFinish = true;

							/* 减少各状态的剩余回合 */
							player.boostDefenseTurns--;
							if (player.boostDefenseTurns <= 0) {
								player.boostDefenseTurns = 0;
								player.boostDefense = 0;
							}
							player.boostAttackTurns--;
							if (player.boostAttackTurns <= 0) {
								player.boostAttackTurns = 0;
								player.boostAttack = 0;
							}
							player.boostPowerTurns--;
							if (player.boostPowerTurns <= 0) {
								player.boostPowerTurns = 0;
								player.boostPower = 0;
							}
							player.recalcStats();
						}
						fighters[l] = null;

						/* 升级 */
						if (player.curExp >= player.nextLevelExp) {
							// Reaching the threshold raises the level by one, resets experience to
							// 0 and fully heals HP and MP after the stats are recomputed.
							player.level++;
							player.recalcStats();
							player.curExp = 0;
							player.curHp = player.maxHp;
							player.curMp = player.maxMp;
							System.out.println("------------------upgrade--------");
							showMessage("恭喜升级");
						}
						player.onInit();
					}
					// Counted down per kill so that the last-enemy checks above see the remaining
					// number.
					m_nAliveEnem--;
				}
			}
		}
		return fightFinish;
	}

	/*
	 * 检查玩家是否死亡
	 */
	public boolean checkPlayerDead() {
		// onInit runs before the HP check.
		player.onInit();
		if (player.curHp <= 0) {
			return true;
		}
		return false;
	}

	/*
	 * 计算经验，等级差越大得到的经验越少
	 */
	public int calcExpGain(Enemy enemy) {
		/* 已达上限等级则不再增加经验 */
		if (player.level >= 34) {
			// From level 34 on, no more experience is given.
			return 0;
		}
		// Reward scales with how far the player's level is above the enemy's: up to 2 levels above
		// gives 100%, 3 gives 80%, 4 gives 60%, 5 gives 40%, and 6 or more gives a flat 1.
		int temp = player.level - enemy.level;
		int rate = 0;
		if (temp <= 2) {
			rate = 100;
		} else if (temp == 3) {
			rate = 80;
		} else if (temp == 4) {
			rate = 60;
		} else if (temp == 5) {
			rate = 40;
		} else if (temp >= 6) {
			return 1;
		}
		// Example: player level 10 against a level 6 enemy worth 50 gives 50 * 60 / 100 = 30.
		return enemy.exp * rate / 100;
	}

	/*
	 * 战斗结束后的掉落: 10% 装备, 20% 药品, 30% 金钱
	 */
	public void dropLoot(Enemy enemy) {
		// A roll of 0 to 99 picks the drop: 0 to 9 equipment, 10 to 29 expendables, 30 to 59
		// money, 60 to 99 nothing.
		int roll = (player.random.nextInt() >>> 1) % 100;
		int lowerBound = 0;
		int itemCount = 1;

		if (roll >= 0 && roll <= 9) {
			int pick = (player.random.nextInt() >>> 1) % 100;
			for (byte i = 0; i < GameData.equipDropWeights[enemy.type].length; i++) {
				// Weighted pick over the enemy's equipment table: entry i covers the values from
				// the running total up to total + weight - 1. With weights 60 and 40, a pick of 70
				// gives the second entry; picks past the total weight give nothing.
				if (pick >= lowerBound
						&& pick <= lowerBound + GameData.equipDropWeights[enemy.type][i] - 1) {
					player.inventory.addAmount(
							GameData.equipDropKinds[enemy.type][i],
							GameData.equipDropIds[enemy.type][i],
							1, true);
					showMessage("得到"
							+ GameData.equipNames[GameData.equipDropKinds[enemy.type][i]][GameData.equipDropIds[enemy.type][i]]
							+ "*1");
					System.out.println("generate equip kind:"
							+ GameData.equipDropKinds[enemy.type][i] + "id:"
							+ GameData.equipDropIds[enemy.type][i] + "*" + 1);
					return;
				}
				lowerBound += GameData.equipDropWeights[enemy.type][i];
			}
		} else if (roll >= 10 && roll <= 29) {
			// Values 0 to 69 give one expendable draw and 70 to 99 give two.
			int pick = (player.random.nextInt() >>> 1) % 100;
			int times;
			if (pick >= 0 && pick <= 69) {
				times = 1;
			} else {
				times = 2;
			}
			for (byte n = 0; n < times; n++) {
				int bound = 0;
				int countRoll = (player.random.nextInt() >>> 1) % 100;
				// Each draw gives a count of 1 (50 in 100), 2 (40 in 100) or 3 (10 in 100), and
				// then picks the kind with the same weighted scheme.
				if (countRoll >= 0 && countRoll <= 49) {
					itemCount = 1;
				} else if (countRoll >= 50 && countRoll <= 89) {
					itemCount = 2;
				} else if (countRoll >= 90 && countRoll <= 99) {
					itemCount = 3;
				}
				int kindRoll = (player.random.nextInt() >>> 1) % 100;
				for (byte k = 0; k < GameData.expendDropWeights[enemy.type].length; k++) {
					if (kindRoll >= bound
							&& kindRoll <= bound + GameData.expendDropWeights[enemy.type][k] - 1) {
						player.inventory.addAmount(
								GameData.expendDropKinds[enemy.type][k],
								GameData.expendDropIds[enemy.type][k],
								itemCount, false);
						showMessage("得到"
								+ GameData.expendNames[GameData.expendDropKinds[enemy.type][k]][GameData.expendDropIds[enemy.type][k]]
								+ "*" + itemCount);
						System.out.println("generate expendable kind:"
								+ GameData.expendDropKinds[enemy.type][k] + "id:"
								+ GameData.expendDropIds[enemy.type][k] + "*" + itemCount);
						break;
					}
					bound += GameData.expendDropWeights[enemy.type][k];
				}
			}
		} else if (roll >= 30 && roll <= 59) {
			// Money pick out of 150: 0 to 49 pays 100%, 50 to 89 90%, 90 to 119 80%, 120 to 139
			// 70%, the rest 60%.
			int pick = (player.random.nextInt() >>> 1) % 150;
			int percent;
			if (pick >= 0 && pick <= 49) {
				percent = 100;
			} else if (pick >= 50 && pick <= 89) {
				percent = 90;
			} else if (pick >= 90 && pick <= 119) {
				percent = 80;
			} else if (pick >= 120 && pick <= 139) {
				percent = 70;
			} else {
				percent = 60;
			}
			// Paid once per starting enemy, using integer division: money 25, a pick of 95 (80%)
			// and two enemies give 25 * 80 / 100 * 2 = 40.
			player.money += enemy.money * percent / 100 * m_nExistEnemyNum;
			if (enemy.money * percent / 100 * m_nExistEnemyNum > 0) {
				showMessage("得到" + enemy.money * percent / 100 * m_nExistEnemyNum + "金币");
			}
			System.out.println("generate expendable m_nMoney");
			System.out.println("this.m_role.m_nMoney is:" + player.money);
		} else {
			System.out.println("generate NOTHING!!!!");
		}
	}

	/**
	 * 统计场上活着的敌人数，并确定可选目标范围
	 */
	public void countAlive() {
		// Counts the living enemies and sets the target range and cursor. Two alive gives the
		// range 0 to 1; one alive in slot 0 gives 0 to 0.
		int k = 0;
		m_nAliveEnem = 0;
		for (byte index = 0; index < fighters.length; index++) {
			if (fighters[index] != null)
				m_nAliveEnem++;
		}

		if (m_nAliveEnem == 1) {
			if (fighters[0] != null)
				k = 0;
			else
				k = 1;
		}

		// Only the second slot left: the cursor and both range ends are 1 (m_nAliveEnem is 1
		// here), so the cursor cannot move onto the empty first slot.
		if (m_nAliveEnem == 1 && k == 1) {
			/* 只剩第二个敌人 */
			ms_nMenuItemID = 1;
			m_nChoiceIndexStart = 1;
			m_nChoiceIndexEnd = m_nAliveEnem;
		} else {
			ms_nMenuItemID = 0;
			m_nChoiceIndexStart = 0;
			m_nChoiceIndexEnd = (byte) (m_nAliveEnem - 1);
		}
	}

	/**
	 * 找到第一个非null的敌人
	 */
	public void findActiveIndex() {
		// First occupied slot, or 0 when every slot is empty.
		m_nCurEnemyIndex = 0;
		for (byte temp = 0; temp < fighters.length; temp++) {
			if (fighters[temp] != null) {
				m_nCurEnemyIndex = temp;
				break;
			}
		}
	}

	/**
	 * 计算本次攻击的伤害
	 */
	public void applyHit() {
		// Applies the current hit to HP at once, before its animation plays. m_nLastHurt2 keeps -1
		// unless a multi-target skill sets it.
		m_nLastHurt = 0;
		m_nLastHurt2 = -1;

		if (subState == 4) {
			System.out.println("m_nextDo is:" + m_nextDo);
			if (m_nextDo == 0) {
				// A plain attack passes -1 where applySkill passes a precomputed skill damage.
				// Only positive damage is subtracted, and HP stops at 0.
				m_nLastHurt = fighters[m_nChoose].calcHurtToEnemy(player, -1);
				System.out.println("this.m_hurt is : " + m_nLastHurt);
				if (m_nLastHurt > 0)
					fighters[m_nChoose].hp -= m_nLastHurt;
				if (fighters[m_nChoose].hp < 0) {
					fighters[m_nChoose].hp = 0;
				}
			} else if (m_nextDo == 1) {
				System.out.println("this.m_nextDo == 1");
				applySkill();
			} else if (m_nextDo == 2) {
				System.out.println("this.m_nextDo == 2");
				useExpendable(m_nextDoDetail);
			}
		} else if (subState == 5) {
			// Enemy turn: the current attacker's damage to the player, again subtracted only when
			// positive and with HP kept at 0 or above.
			m_nLastHurt = player.takeHurt(fighters[m_nCurEnemyIndex]);
			System.out.println("this.m_hurt is : " + m_nLastHurt);
			if (m_nLastHurt > 0)
				player.curHp -= m_nLastHurt;
			if (player.curHp < 0) {
				player.curHp = 0;
			}
		}
	}

	/**
	 * 计算使用内功以后的效果
	 */
	public void applySkill() {
		// Computes raw damage for the selected skill, passes it through calcHurtToEnemy for each
		// target, then deducts the skill's MP cost.
		int hurtToEnemy = 0;
		int hurtToEnemyB = 0;
		boolean ifEnd = false;

		System.out.println("this.m_nextDoDetail is: " + m_nextDoDetail);

		switch (m_nextDoDetail) {
		case 0:
			// Skill 0: (attack * 1.2 - defense) * 2 in integer arithmetic; attack 50 against
			// defense 20 gives (60 - 20) * 2 = 80.
			hurtToEnemy = (player.attack * 12 / 10 - fighters[m_nChoose].defense) * 2;
			break;
		case 1:
			// 使敌人进入隐形状态，不造成伤害
			fighters[m_nChoose].setIceTurns((byte) 2);
			// This skill only sets two ice turns on the target; the -100 result hides the damage
			// text.
			ifEnd = true;
			break;
		// Skill 2: (attack * 1.1 - defense) * 2, worked out for both enemies when two are alive,
		// otherwise for the chosen one.
		case 2:
			if (m_nAliveEnem == 2) {
				hurtToEnemy = (player.attack * 11 / 10 - fighters[0].defense) * 2;
				hurtToEnemyB = (player.attack * 11 / 10 - fighters[1].defense) * 2;
				break;
			}
			hurtToEnemy = (player.attack * 11 / 10 - fighters[m_nChoose].defense) * 2;
			break;
		default:
			break;
		}
		if (ifEnd) {
			m_nLastHurt = -100;
		} else if (GameData.skillMultiTarget[m_nextDoDetail] && m_nAliveEnem == 2) {
			// 两个敌人且当前武功能够连带攻击时分别计算伤害
			m_nLastHurt = fighters[0].calcHurtToEnemy(player, hurtToEnemy);
			// Each enemy's damage is worked out and applied on its own, and shown as a separate
			// number.
			m_nLastHurt2 = fighters[1].calcHurtToEnemy(player, hurtToEnemyB);
			if (m_nLastHurt > 0)
				fighters[0].hp -= m_nLastHurt;
			if (m_nLastHurt2 > 0)
				fighters[1].hp -= m_nLastHurt2;
		} else {
			m_nLastHurt = fighters[m_nChoose].calcHurtToEnemy(player, hurtToEnemy);
			if (m_nLastHurt > 0)
				fighters[m_nChoose].hp -= m_nLastHurt;
		}
		// MP is deducted even for the damage-free skill and stops at 0.
		player.curMp -= GameData.skillCost[m_nextDoDetail];
		if (player.curMp < 0) {
			player.curMp = 0;
		}
	}

	/**
	 * Applies the expendable in the given list slot and consumes one. Kind 0 restores HP (120, 160
	 * or 200 by id), kind 1 restores MP (90, 120 or 150), kinds 2 to 4 set attack, defense or
	 * power boosts with a turn count.
	 */
	public void useExpendable(byte index) {
		System.out.println("-------------------in expendableEffect");
		System.out.println("this.m_role.m_prop.m_curExpenableNum is:"
				+ player.inventory.expendCount);
		// Kind and id are read before reduceAmount, since the slot may no longer hold this item
		// once the count drops.
		int kind = player.inventory.expendSlots[index][0];
		int id = player.inventory.expendSlots[index][1];
		System.out.println("tempKind is: " + kind);
		System.out.println("tempID is: " + id);
		// Boost turns count down only when a battle is won or fled, so a boost of 2 turns lasts
		// two battles.
		switch (kind) {
		case 0:
			switch (id) {
			case 0:
				player.curHp += 120;
				break;
			case 1:
				player.curHp += 160;
				break;
			case 2:
				player.curHp += 200;
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (id) {
			case 0:
				player.curMp += 90;
				break;
			case 1:
				player.curMp += 120;
				break;
			case 2:
				player.curMp += 150;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (id) {
			case 0:
				player.boostAttack = 10;
				player.boostAttackTurns = 2;
				break;
			case 1:
				player.boostAttack = 12;
				player.boostAttackTurns = 2;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (id) {
			case 0:
				player.boostDefense = 10;
				player.boostDefenseTurns = 2;
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (id) {
			case 0:
				player.boostPower = 30;
				player.boostPowerTurns = 4;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		player.inventory.reduceAmount(kind, id, false);
		// Restores are clamped to the maximums after the item is consumed: 900 of 1000 HP plus 200
		// ends at 1000.
		if (player.curHp > player.maxHp)
			player.curHp = player.maxHp;
		if (player.curMp > player.maxMp)
			player.curMp = player.maxMp;
		player.recalcStats();
	}

	/**
	 * 击败任务要求的敌人时按概率获得任务物品
	 */
	public void addMissionAward(Enemy enemy) {
		// Clearing the lowest bit of the enemy type (5 becomes 4) lets both variants of a zone
		// count for the mission's enemy type.
		if (player.missionId != -1 && player.missionEnemyType == enemy.type >> 1 << 1) {
			byte counter = 0;
			// One roll per starting enemy, each succeeding with the mission's percentage rate.
			for (byte k = 0; k < m_nExistEnemyNum; k++) {
				if ((player.random.nextInt() >>> 1) % 100 < GameData.missionRate[player.missionId]) {
					counter++;
				}
			}
			// The message appears only while the mission is still short of its target; the count
			// is then capped at the target.
			if (player.missionCount < player.missionTarget && counter > 0)
				showMessage(GameData.missionNames[player.missionItem] + "*" + counter);

			player.missionCount += counter;
			if (player.missionCount > player.missionTarget) {
				player.missionCount = player.missionTarget;
			}
			System.out.println("added missionAward[0] num is:" + counter);
			System.out.println("this.m_role.m_curMission.m_nCurMissionNum is:"
					+ player.missionCount);
		}
	}

	/**
	 * 将消息放入消息队列的空位
	 */
	public static void showMessage(String message) {
		// Searches the six slots starting just after the head and wrapping around (with head 2: 3,
		// 4, 5, 0, 1, 2) and stores the message in the first empty one; when every slot is full
		// the message is dropped.
		int i = m_nHeadPointer;
		for (int j = 0; j < ms_strlayer.length; j++) {
			i++;
			if (i >= ms_strlayer.length)
				i = 0;
			if (ms_strlayer[i] == null) {
				ms_strlayer[i] = message;
				break;
			}
		}
	}

	private void drawMessageBar(Graphics g) {
		// 每条消息显示一段时间后轮到下一条
		synchronized (ms_strlayer) {
			// Each draw adds 3 to the shown time, so a normal message stays for 10 draws before
			// the slot is cleared and the head moves on.
			if (m_nShowRemain < 30) {
				m_nShowRemain += 3;
				// Messages starting with one of the three time-jump texts are shown as a centered
				// card instead of the top bar; subtracting 1 makes their net gain 2 per draw, so
				// they stay 15 draws.
				if (ms_strlayer[m_nHeadPointer] != null) {
					if (!ms_strlayer[m_nHeadPointer].startsWith("次日清晨")
							&& !ms_strlayer[m_nHeadPointer].startsWith("几日后")
							&& !ms_strlayer[m_nHeadPointer].startsWith("一夜之后")) {
						DirectUtils.getDirectGraphics(g).fillPolygon(new int[] { 0, 0, 176, 176 },
								0, new int[] { 15, 31, 31, 15 }, 0, 4, 0xCC5A00A7);
						g.setColor(255, 252, 0);
						g.drawRect(0, 13, RIGHTX - 1, 19);
						g.setColor(0, 0, 0);
						g.drawRect(1, 14, RIGHTX - 3, 17);
						g.setColor(0xFFFFFF);
						g.drawString(ms_strlayer[m_nHeadPointer], RIGHTX >> 1, 15,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						/* 时间过渡提示在屏幕中央显示得更久 */
						m_nShowRemain--;
						g.setColor(255, 248, 187);
						g.fillRect(0, 70, 176, 60);
						g.setColor(0);
						g.drawString(ms_strlayer[m_nHeadPointer], RIGHTX >> 1,
								DOWNY >> 1, Graphics.TOP | Graphics.HCENTER);
					}
				}
			} else {
				// When the next slot is empty the timer stays at 30 or more, so each later draw
				// steps the head one slot further until a message turns up.
				ms_strlayer[m_nHeadPointer] = null;
				m_nHeadPointer++;
				if (m_nHeadPointer >= ms_strlayer.length) {
					m_nHeadPointer = 0;
				}
				if (ms_strlayer[m_nHeadPointer] != null) {
					m_nShowRemain = 0;
				}
			}
		}
	}

	/**
	 * Serializes progress into one byte array: stage, flags, every sprite state, position,
	 * equipment, boosts and their turns, level, HP, MP, experience, money, skill count, mission,
	 * then both inventory tables. loadGame reads the same fields in the same order, so the two
	 * must change together.
	 */
	private boolean saveGame() {
		RecordStore store = null;
		ByteArrayOutputStream ous = new ByteArrayOutputStream();
		DataOutputStream dous = new DataOutputStream(ous);
		try {
			dous.writeByte(curStage);

			// The flag array and the state table are written at their current lengths. loadGame
			// must see the same sizes when it reads them back.
			for (byte temp = 0; temp < flag.length; temp++)
				dous.writeByte(flag[temp]);
			for (byte t = 0; t < GameData.spriteStates.length; t++)
				for (byte u = 0; u < GameData.spriteStates[t].length; u++)
					dous.writeByte(GameData.spriteStates[t][u]);

			dous.writeInt(player.x);
			dous.writeInt(player.y);

			for (byte temp = 0; temp < player.equips.length; temp++)
				dous.writeInt(player.equips[temp]);

			dous.writeInt(player.boostAttack);
			dous.writeInt(player.boostDefense);
			dous.writeInt(player.boostPower);

			// 状态剩余回合
			dous.writeByte(player.boostAttackTurns);
			dous.writeByte(player.boostDefenseTurns);
			dous.writeByte(player.boostPowerTurns);
			// 玩家级别
			dous.writeByte(player.level);

			dous.writeInt(player.curHp);
			dous.writeInt(player.curMp);
			dous.writeInt(player.curExp);
			dous.writeInt(player.money);
			dous.writeByte(player.skillCount);

			// 任务
			dous.writeByte(player.missionId);
			// The mission count is written only when a mission is active; loadGame reads it under
			// the same condition.
			if (player.missionId != -1) {
				dous.writeByte(player.missionCount);
			}

			for (byte t = 0; t < player.inventory.equipment.length; t++)
				for (byte u = 0; u < player.inventory.equipment[t].length; u++)
					dous.writeInt(player.inventory.equipment[t][u]);

			for (byte t = 0; t < player.inventory.expendables.length; t++)
				for (byte u = 0; u < player.inventory.expendables[t].length; u++)
					dous.writeInt(player.inventory.expendables[t][u]);

			byte[] b = ous.toByteArray();

			// 删除旧记录后重新写入
			store = RecordStore.openRecordStore("jy", true);
			// The store is opened, closed and deleted, then created again, so the new data becomes
			// the only record, the record 1 that loadGame reads.
			store.closeRecordStore();
			RecordStore.deleteRecordStore("jy");

			store = RecordStore.openRecordStore("jy", true);
			store.addRecord(b, 0, b.length);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Each close is tried on its own, so one failing does not skip the rest; a store that
			// never opened fails its close inside the catch.
			try {
				ous.close();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			try {
				dous.close();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			try {
				store.closeRecordStore();
				store = null;
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Reads record 1 of the store without creating it; a missing store or record returns false at
	 * once. A read that fails partway also returns false, but the fields read before the failure
	 * keep their new values.
	 */
	private boolean loadGame() {
		RecordStore store = null;
		ByteArrayInputStream ins = null;
		DataInputStream dins = null;
		byte[] data = null;
		try {
			store = RecordStore.openRecordStore("jy", false);
			data = store.getRecord(1);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("aaaaaaaaaaaaaaa");
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			return false;
		}
		try {
			ins = new ByteArrayInputStream(data);
			dins = new DataInputStream(ins);

			// Fields come back in saveGame's order; the saved position goes into startX and startY
			// rather than the current position.
			curStage = dins.readByte();

			for (byte temp = 0; temp < flag.length; temp++)
				flag[temp] = dins.readByte();
			for (byte turn = 0; turn < GameData.spriteStates.length; turn++)
				for (byte j = 0; j < GameData.spriteStates[turn].length; j++)
					GameData.spriteStates[turn][j] = dins.readByte();

			// 主角位置
			player.startX = dins.readInt();
			player.startY = dins.readInt();
			for (byte turn = 0; turn < player.equips.length; turn++)
				player.equips[turn] = dins.readInt();

			player.boostAttack = dins.readInt();
			player.boostDefense = dins.readInt();
			player.boostPower = dins.readInt();

			// 状态剩余回合
			player.boostAttackTurns = dins.readByte();
			player.boostDefenseTurns = dins.readByte();
			player.boostPowerTurns = dins.readByte();
			// 玩家级别
			player.level = dins.readByte();
			player.curHp = dins.readInt();
			player.curMp = dins.readInt();
			player.curExp = dins.readInt();
			player.money = dins.readInt();
			player.skillCount = dins.readByte();

			// 任务
			player.missionId = dins.readByte();
			if (player.missionId != -1) {
				// setMission runs before the count is read, so the saved count is the value that
				// remains.
				player.setMission(player.missionId);
				player.missionCount = dins.readByte();
			}

			for (byte t = 0; t < player.inventory.equipment.length; t++)
				for (byte u = 0; u < player.inventory.equipment[t].length; u++)
					player.inventory.equipment[t][u] = dins.readInt();

			for (byte t = 0; t < player.inventory.expendables.length; t++)
				for (byte u = 0; u < player.inventory.expendables[t].length; u++)
					player.inventory.expendables[t][u] = dins.readInt();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				dins.close();
				dins = null;
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			try {
				ins.close();
				ins = null;
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			try {
				store.closeRecordStore();
				store = null;
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * 剧情脚本命令的处理函数
	 */
	public void runEvent(byte eventId) {
		switch (eventId) {
		// Command 0 opens the shop on its main menu.
		case 0:
			// 商店
			gameState = 7;
			ms_nMenuItemID = 0;
			break;
		case 1:
			// Here and below, flag indexed by the script source holds that source's progress, and
			// the branch taken depends on it.
			switch (flag[(byte) m_nEventSrcType]) {
			case 0:
				flag[1] = 1;
				gameState = 1;
				break;
			case 1:
				hideSprite((byte) 1, (byte) 0, (byte) 0);
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (flag[(byte) m_nEventSrcType]) {
			case 0:
				player.setMission((byte) 0);
				showMessage("接到新任务");
				flag[2] = 1;
				flag[3] = 1;
				break;
			// Progress 1 or 2: opcode 4 hands out the reward and marks the mission done, while
			// opcode 5 picks the next script line by whether the mission is complete.
			case 1:
				// Opcode 4 takes the accept branch and opcode 5 the chooseByMission branch. A decline
				// jumps the script to the line id given in the event arguments.
				if (ScriptReader.opcode == 4) {
					// 给予奖励
					giveReward();
					player.missionId = -1;
					showMessage("任务完成");
					showMessage("取得 豹纹腰带*1");
					player.setMission((byte) 1);
					showMessage("接到新任务");
					flag[2] = 2;
					flag[3] = 2;
					break;
				}
				if (ScriptReader.opcode == 5) {
					chooseByMission();
				}
				break;
			case 2:
				if (ScriptReader.opcode == 4) {
					giveReward();
					player.missionId = -1;
					showMessage("任务完成");
					showMessage("取得 1000金");
					flag[2] = 3;
					flag[3] = 3;
					break;
				}
				if (ScriptReader.opcode == 5) {
					chooseByMission();
				}
				break;
			case 3:
				if (ScriptReader.opcode == 4) {
					// Commands in this pattern check the result of a scripted fight: with HP left,
					// the defeated sprites are hidden and the next ones shown; otherwise the
					// game-over screen opens. Opcode 5 instead picks the script line by survival.
					if (player.curHp > 0) {
						hideSprite((byte) 2, (byte) 0, (byte) 1);
						hideSprite((byte) 3, (byte) 0, (byte) 2);
						showSprite((byte) 11, (byte) 1, (byte) 55);
						break;
					}
					gameState = 4;// 失败
					break;
				}
				if (ScriptReader.opcode == 5) {
					chooseBySurvival();
				}
				break;
			default:
				break;
			}
			break;
		case 3:
			hideSprite((byte) 11, (byte) 1, (byte) 55);
			showSprite((byte) 12, (byte) 1, (byte) 56);
			showSprite((byte) 13, (byte) 1, (byte) 57);
			break;
		case 4:
			if (ScriptReader.opcode == 4) {
				if (player.curHp > 0) {
					hideSprite((byte) 12, (byte) 1, (byte) 56);
					hideSprite((byte) 13, (byte) 1, (byte) 57);
					showSprite((byte) 14, (byte) 1, (byte) 58);
					showSprite((byte) 15, (byte) 1, (byte) 59);
					break;
				}
				gameState = 4;// 失败
				break;
			}
			if (ScriptReader.opcode == 5) {
				chooseBySurvival();
			}
			break;
		case 5:
			if (ScriptReader.opcode == 4) {
				if (player.curHp > 0) {
					hideSprite((byte) 14, (byte) 1, (byte) 58);
					hideSprite((byte) 15, (byte) 1, (byte) 59);
					showSprite((byte) 16, (byte) 2, (byte) 0);
					showSprite((byte) 17, (byte) 2, (byte) 1);
					showSprite((byte) 18, (byte) 2, (byte) 2);
					showSprite((byte) 19, (byte) 2, (byte) 3);
					showSprite((byte) 20, (byte) 2, (byte) 4);
					break;
				}
				gameState = 4;// 失败
				break;
			}
			if (ScriptReader.opcode == 5) {
				chooseBySurvival();
			}
			break;
		// The remaining commands are fixed steps of the story: each hides or shows particular
		// sprites, sets flags read later through flag[m_nEventSrcType], or queues a message.
		case 6:
			hideSprite((byte) 16, (byte) 2, (byte) 0);
			break;
		case 7:
			if (ScriptReader.opcode == 4) {
				if (player.curHp > 0) {
					hideSprite((byte) 17, (byte) 2, (byte) 1);
					hideSprite((byte) 18, (byte) 2, (byte) 2);
					showSprite((byte) 21, (byte) 2, (byte) 5);
					flag[19] = 1;
					flag[20] = 1;
					break;
				}
				gameState = 4;// 失败
				break;
			}
			if (ScriptReader.opcode == 5) {
				chooseBySurvival();
			}
			break;
		case 8:
			switch (flag[(byte) m_nEventSrcType]) {
			case 1:
				showSprite((byte) 22, (byte) 2, (byte) 6);
				flag[19] = 2;
				flag[20] = 2;
				break;
			case 4:
				hideSprite((byte) 24, (byte) 2, (byte) 8);
				flag[23] = 2;
				flag[19] = 5;
				break;
			default:
				break;
			}
			break;
		case 9:
			flag[19] = 3;
			flag[20] = 3;
			showMessage("小龙女加入队伍");
			hideSprite((byte) 22, (byte) 2, (byte) 6);
			showSprite((byte) 25, (byte) 2, (byte) 9);
			break;
		case 10:
			showMessage("小龙女离开队伍");
			showSprite((byte) 23, (byte) 2, (byte) 7);
			hideSprite((byte) 20, (byte) 2, (byte) 4);
			hideSprite((byte) 25, (byte) 2, (byte) 9);
			break;
		case 11:
			switch (flag[(byte) m_nEventSrcType]) {
			case 0:
				showSprite((byte) 24, (byte) 2, (byte) 8);
				flag[19] = 4;
				flag[23] = 1;
				break;
			case 2:
				hideSprite((byte) 23, (byte) 2, (byte) 7);
				// The visible list is rebuilt between hiding and showing, and the time-jump
				// message queued after it is drawn as a centered card.
				filterVisibleSprites();
				showSprite((byte) 26, (byte) 2, (byte) 10);
				flag[19] = 6;
				showMessage("次日清晨");
				break;
			default:
				break;
			}
			break;
		case 12:
			hideSprite((byte) 26, (byte) 2, (byte) 10);
			flag[21] = 1;
			break;
		case 13:
			flag[21] = 0;
			showSprite((byte) 38, (byte) 3, (byte) 0);
			showSprite((byte) 40, (byte) 3, (byte) 2);
			showSprite((byte) 41, (byte) 3, (byte) 3);
			break;
		case 14:
			hideSprite((byte) 19, (byte) 2, (byte) 3);
			hideSprite((byte) 21, (byte) 2, (byte) 5);
			hideSprite((byte) 38, (byte) 3, (byte) 0);
			break;
		case 15:
			if (ScriptReader.opcode == 4) {
				if (player.curHp > 0) {
					hideSprite((byte) 40, (byte) 3, (byte) 2);
					hideSprite((byte) 41, (byte) 3, (byte) 3);
					showSprite((byte) 42, (byte) 4, (byte) 0);
					break;
				}
				gameState = 4;// 失败
				break;
			}
			if (ScriptReader.opcode == 5) {
				chooseBySurvival();
			}
			break;
		case 16:
			hideSprite((byte) 42, (byte) 4, (byte) 0);
			showSprite((byte) 43, (byte) 4, (byte) 1);
			filterVisibleSprites();
			showMessage("几日后");
			break;
		case 17:
			switch (flag[(byte) m_nEventSrcType]) {
			case 0:
				hideSprite((byte) 43, (byte) 4, (byte) 1);
				showSprite((byte) 44, (byte) 4, (byte) 2);
				break;
			case 1:
				hideSprite((byte) 43, (byte) 4, (byte) 1);
				break;
			default:
				break;
			}
			break;
		case 18:
			showSprite((byte) 45, (byte) 4, (byte) 3);
			flag[44] = 1;
			break;
		case 19:
			switch (flag[(byte) m_nEventSrcType]) {
			case 0:
				hideSprite((byte) 44, (byte) 4, (byte) 2);
				flag[45] = 1;
				break;
			case 1:
				showSprite((byte) 46, (byte) 4, (byte) 4);
				flag[45] = 2;
				break;
			default:
				break;
			}
			break;
		case 20:
			switch (flag[(byte) m_nEventSrcType]) {
			case 0:
				hideSprite((byte) 45, (byte) 4, (byte) 3);
				flag[46] = 1;
				break;
			case 1:
				showMessage("一夜之后…");
				showSprite((byte) 43, (byte) 4, (byte) 1);
				flag[43] = 1;
				flag[46] = 2;
				break;
			case 2:
				// Progress 2 of this source opens the two-page text screen.
				gameState = 15;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The live sprite and the stored state table are both updated. The table entry is what saveGame
	 * writes and what a stage reload uses.
	 */
	public void hideSprite(byte sType, byte sGroup, byte sIndex) {
		// Only the first live sprite of the given type is changed; the table entry at the given
		// group and index is set as well.
		for (byte temp = 0; temp < classVCharacter.size(); temp++)
			if (((Sprite) classVCharacter.elementAt(temp)).type == sType) {
				((Sprite) classVCharacter.elementAt(temp)).state = 4;
				break;
			}
		GameData.spriteStates[sGroup][sIndex] = 4;
	}

	/**
	 * Makes a sprite visible again (state 0) both in the live list and in the stored table, the
	 * reverse of hideSprite.
	 */
	public void showSprite(byte sType, byte sGroup, byte sIndex) {
		for (byte temp = 0; temp < classVCharacter.size(); temp++)
			if (((Sprite) classVCharacter.elementAt(temp)).type == sType) {
				((Sprite) classVCharacter.elementAt(temp)).state = 0;
				break;
			}
		GameData.spriteStates[sGroup][sIndex] = 0;
	}

	/* 按任务是否完成选择后续对话 */
	public void chooseByMission() {
		// Jumps the script to the line in args[2] when the mission count has reached its target,
		// otherwise to args[1].
		if (player.missionCount >= player.missionTarget) {
			ScriptReader.lineIndex = (short) Integer.parseInt(ScriptReader.args[2]);
		} else {
			ScriptReader.lineIndex = (short) Integer.parseInt(ScriptReader.args[1]);
		}
	}

	/* 按主角是否存活选择后续对话 */
	public void chooseBySurvival() {
		// Same jump rule as chooseByMission, chosen by whether the player still has HP.
		if (player.curHp > 0) {
			ScriptReader.lineIndex = (short) Integer.parseInt(ScriptReader.args[2]);
		} else {
			ScriptReader.lineIndex = (short) Integer.parseInt(ScriptReader.args[1]);
		}
	}

	/**
	 * 按任务奖励的类型、ID和数量给予玩家金钱或物品
	 */
	public void giveReward() {
		// A negative reward type pays rewardAmount in money. Types 0 to 4 are equipment kinds, and
		// higher types are expendable kinds offset by 5, so type 6 adds expendable kind 1.
		if (player.rewardType < 0) {
			player.money += player.rewardAmount;
		} else {
			byte kind = player.rewardType;
			boolean isEquip = true;
			// 类型大于4时为药品
			if (player.rewardType > 4) {
				kind = (byte) (player.rewardType - 5);
				isEquip = false;
			}
			player.inventory.addAmount(kind, player.rewardId, player.rewardAmount, isEquip);
		}
	}
}
