/*
 * Draws every screen of the game and turns key presses into state changes, with the static
 * currentState byte driving both. Each paint call picks a drawing routine by state. Most routines
 * queue text, shapes and images in GraphicsCache, and flushDrawQueue then sorts that queue by
 * priority and draws it, so queued items land over anything painted straight onto the Graphics.
 * keyPressed reads the same state to move a cursor or call setState, which resets the shared
 * selectedIndex and animFrame. Dialogue moves on through the textAdvance flag, which a key press
 * sets and the next drawDialogue call consumes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 * Draws every screen state (menus, story screens, dialogue, gameplay)
 * and routes key input according to the current state.
 */
public final class GameCanvas extends Canvas {
  // -----------------------------------------------------------------------
  //  Display constants
  // -----------------------------------------------------------------------
  public static final int WIDTH = 176;
  /**
   * WIDTH and HEIGHT size every full-screen fill and panel, and place the soft-key labels along
   * the bottom edge.
   */
  public static final int HEIGHT = 220;

  // -----------------------------------------------------------------------
  //  Fonts
  // -----------------------------------------------------------------------
  protected static final Font smallFont = Font.getFont(
      Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  protected static final Font plainFont = Font.getFont(
      Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  protected static final Font largeFont = Font.getFont(
      Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

  // -----------------------------------------------------------------------
  //  MIDP key constants (passed to keyPressed)
  // -----------------------------------------------------------------------
  public static final int KEY_UP = -1;
  public static final int KEY_DOWN = -2;
  public static final int KEY_LEFT = -3;
  public static final int KEY_RIGHT = -4;
  public static final int KEY_SOFT_LEFT = -6;  // Menu key
  public static final int KEY_SOFT_RIGHT = -7; // Pause key
  public static final int KEY_FIRE = -5;  // OK/Fire
  public static final int KEY_ALT_RIGHT = -4;  // Alternate right key

  /**
   * The numeric keys are held as character codes, so keyPressed matches them against the raw int
   * key. For example, KEY_NUM5 is '5', which is 53.
   */
  public static final byte KEY_NUM0 = (byte) '0';
  public static final byte KEY_NUM1 = (byte) '1';
  public static final byte KEY_NUM2 = (byte) '2';
  public static final byte KEY_NUM3 = (byte) '3';
  public static final byte KEY_NUM4 = (byte) '4';
  public static final byte KEY_NUM5 = (byte) '5';
  public static final byte KEY_NUM6 = (byte) '6';
  public static final byte KEY_NUM7 = (byte) '7';
  public static final byte KEY_NUM8 = (byte) '8';
  public static final byte KEY_NUM9 = (byte) '9';
  public static final byte KEY_STAR = (byte) '*';
  public static final byte KEY_POUND = (byte) '#';

  // -----------------------------------------------------------------------
  //  Game states
  // -----------------------------------------------------------------------
  protected static final byte STATE_INTRO_IMAGE_A = -3;    // Intro image
  protected static final byte STATE_INTRO_IMAGE_B = -2;    // Intro image
  protected static final byte STATE_INTRO_IMAGE_C = -1;    // Intro image
  /**
   * Negative states form the intro chain A, then B, then C, then 0. keyPressed moves one step
   * along this chain on any key.
   */
  protected static final byte STATE_PRESS_ANY_KEY = 0;    // wait for key
  protected static final byte STATE_TRANSITION = 1;    // transition animation
  protected static final byte STATE_MAIN_MENU = 2;    // main menu
  protected static final byte STATE_OPTIONS_MENU = 3;    // in-game options
  protected static final byte STATE_SETTINGS = 4;    // sound settings
  protected static final byte STATE_HELP = 5;    // help screen
  protected static final byte STATE_ABOUT = 6;    // about screen
  protected static final byte STATE_GAMEPLAY = 7;    // main gameplay
  protected static final byte STATE_DEATH = 8;    // player death/continue
  protected static final byte STATE_PAUSED = 9;    // game paused
  protected static final byte STATE_DIALOGUE = 10;    // conversation
  protected static final byte STATE_LEVEL_SELECT = 12;    // level select
  protected static final byte STATE_CHAPTER_INTRO = 14;    // chapter intro
  protected static final byte STATE_STAGE_END = 15;    // end-of-stage animation
  protected static final byte STATE_RESERVED = 17;
  protected static final byte STATE_END_CREDITS = 18;   // ending credits
  // State 25: save and exit to menu
  protected static final byte STATE_EXIT_GAME = 25;
  protected static final byte STATE_STORY_TEXT = 26;    // story text screen
  // State 27: soul/skill gain screen
  protected static final byte STATE_SOUL_GAIN = 27;

  // -----------------------------------------------------------------------
  //  Screen state
  // -----------------------------------------------------------------------
  static byte currentState = STATE_INTRO_IMAGE_A;
  /**
   * Settings, Help and About return to previousState when closed, so it must hold the menu that
   * opened them.
   */
  static byte previousState = STATE_INTRO_IMAGE_A;
  /**
   * The meaning of selectedIndex depends on the state. It is the menu or level cursor, the help
   * page, or a per-frame counter for the intro images, the transition, the circle animations and
   * the credits. setState sets it to 0 on each change, or to saveMode for level select.
   */
  static int selectedIndex = 0;
  static String[] labels;
  GameState game;

  /**
   * playMusic(0) is used on menu and level-select screens and playMusic(1) when a stage starts.
   * Settings chooses between them based on previousState.
   */
  DialogController music = new DialogController();
  /**
   * The constructor sets instance, so it refers to the most recently built canvas.
   */
  static GameCanvas instance;

  /**
   * There are fourteen stage names, one per level-select row 0..13. The wrap bound of 13 in
   * keyPressed matches this length.
   */
  static String[] stageNames = {
    "序幕", "洞穴1", "雪地1", "洞穴2", "雪地2", "危机1",
    "洞穴3", "洞穴4", "洞穴5", "危机2", "巢穴1", "巢穴2", "巢穴3", "危机3"
  };

  /**
   * animFrame counts title-backdrop frames up to 63. setState puts it back to 0.
   */
  static byte animFrame = 0;
  /**
   * A pendingReward of 0 selects the scroll message in drawSoulGain. Any other value shows a skill
   * name chosen by game.progress.
   */
  static int pendingReward = 0;

  String text = "";
  byte textCursor = 0;

  // About screen lines
  private static final String[] aboutLines = { "示例工作室荣誉出品",
    "客服电话：", "000-00000000", "客服Email:", "help@studio.example" };

  /**
   * The 24 help lines are shown six per page, which gives drawHelp four pages.
   */
  static final String[] helpTexts = {
    "操作说明", "方向键左:左走", "方向键右:右走", "方向键上:上走", "方向键下:下走", "数字1键:转向",
    "数字3键:转向", "数字5键:拾取/放下", "数字0键:人物切换", "#键:女主角得到技", "能-离魂后变身",
    "左软键:菜单", "右软键:暂停", "", "技能说明", "游戏中女主角能够", "获得一些特殊技能",
    "离魂：女主角可变", "成幽魂穿越木门", "移魂：女主角可以", "推动大块的石头", "吸魂：女主角可以", "吸取石像之魂，使",
    "石像碎开"
  };

  /**
   * drawHelp recomputes menuPageCount on every help frame. keyPressed reads it as the upper bound
   * for the right key.
   */
  private int menuPageCount;

  /**
   * lastKey is written before the state switch, so the cases that switch on lastKey see the same
   * value as key.
   */
  int lastKey;
  boolean keyHeld = false;

  // Gameplay flags
  static byte pendingState;
  /**
   * keyPressed sets textAdvance in dialogue, and drawDialogue clears it after acting on it once.
   */
  boolean textAdvance = false;
  /**
   * showNotify sets resumePending. The next gameplay paint turns it into a pause, and the paused
   * paint clears it.
   */
  boolean resumePending = false;

  // -----------------------------------------------------------------------
  //  Constructor
  // -----------------------------------------------------------------------
  public GameCanvas() {
    // Full-screen mode lets the game draw across the whole 176x220 area.
    setFullScreenMode(true);
    instance = this;
    game = new GameState();
  }

  // -----------------------------------------------------------------------
  //  Switches to a state, resetting selectedIndex and animFrame
  // -----------------------------------------------------------------------
  public static void setState(byte newState) {
    // Like every method here, setState does nothing unless its checkToken field equals the
    // matching Integrity.tokens entry.
    if (checkToken11 != Integrity.tokens[11])
      return;
    selectedIndex = 0;
    animFrame = 0;
    // previousState is overwritten on every call, including returns to a previous state.
    previousState = currentState;
    currentState = newState;

    // Level select opens with the cursor on the furthest unlocked stage.
    if (newState == STATE_LEVEL_SELECT) {
      // Set default selectedIndex to current progress (saveMode)
      selectedIndex = GameState.saveMode;
    }
  }

  // -----------------------------------------------------------------------
  //  Sound settings drawing
  // -----------------------------------------------------------------------
  private void drawSoundSettings(Graphics g, int x, int y) {
    if (checkToken10 != Integrity.tokens[10])
      return;
    // The black fill is drawn directly, while the title, rule line and marker are queued and drawn
    // over it at flush time.
    fillBackground(g, 0x000000);
    GraphicsCache.addTextEntry((byte) 4, "声音设置", 89 + x, 10 + y, 0x11, 0xFF0000, 1);
    GraphicsCache.addShapeWithFill((byte) 1, x - 1, y + 30, 0xB2, 1, false, 0x14, 0xFFFFFF, 1);
    GraphicsCache.drawText(g, "声音开", 88 + x, 60 + y, 0x11, 0xF0F0FF);
    // The queued marker is placed at y 62 + 30 * selectedIndex. That gives 62 for "on" and 92 for
    // "off", just beside the two option rows at 60 and 90.
    GraphicsCache.drawText(g, "声音关", 88 + x, 90 + y, 0x11, 0xF0F0FF);
    // Selection marker next to the chosen option
    GraphicsCache.addImageEntry(27, 0x14 + x, 62 + 30 * selectedIndex + y, 0x14,
           (byte) 0, 10);
  }

  // -----------------------------------------------------------------------
  //  Main menu
  // -----------------------------------------------------------------------
  private void drawMainMenu(int x, int y) {
    if (checkToken13 != Integrity.tokens[13])
      return;
    // Only the selected item is drawn, as a single caption that the left and right keys cycle
    // through 0..5.
    String[] menuItems = { "新游戏", "继续游戏", "设置", "帮助", "关于", "退出游戏" };
    // The backdrop and caption are queued at priority 1000, and the arrows at 2000, so the arrows
    // are drawn last.
    drawTitleBackdrop(x, y);
    int cx = 88;
    int cy = 160;
    GraphicsCache.addTextEntry((byte) 4, menuItems[selectedIndex], cx, cy, 0x11, 0xFFFFFF, 1000);
    // The arrows sit 40 pixels to either side of the caption and 10 pixels below it.
    drawArrows(cx, cy + 10, 40);
  }

  // -----------------------------------------------------------------------
  //  Menu arrows animation
  // -----------------------------------------------------------------------
  public void drawArrows(int cx, int cy, int offset) {
    if (checkToken11 != Integrity.tokens[11])
      return;
    byte[] frames = { 0, 1, 2, 1 };
    // frameCounter % 8 / 2 gives 0..3, which maps to frames 0, 1, 2, 1. Each frame lasts two
    // ticks, giving an eight-tick back-and-forth cycle.
    byte frameIdx = frames[(GameMIDlet.frameCounter % 8) / 2];
    for (int i = 0; i < 2; i++) {
      // i = 0 places the arrow left of centre and i = 1 places it right. They are queued with
      // different flag values (1 and 0).
      int dx = offset * (i == 0 ? -1 : 1);
      // Each arrow is an 8x7 cut from image 26, taken at source x 8 * frameIdx, so frames 0, 1 and
      // 2 read x = 0, 8 and 16.
      GraphicsCache.addImageRegionEntry(26, cx + dx, cy, 8 * frameIdx,
          0, 8, 7, 3,
          (byte) (i == 0 ? 1 : 0), 2000);
    }
  }

  // -----------------------------------------------------------------------
  //  Options menu (in-game)
  // -----------------------------------------------------------------------
  private void drawOptionsMenu(int x, int y) {
    if (checkToken11 != Integrity.tokens[11])
      return;
    // There are four entries, so the cursor in keyPressed wraps over 0..3.
    String[] menuItems = { "继续游戏", "设置", "帮助", "返回菜单" };
    drawTitleBackdrop(x, y);
    int cx = x + 88;
    int cy = y + 160;
    GraphicsCache.addTextEntry((byte) 4, menuItems[selectedIndex], cx, cy, 0x11, 0xFFFFFF, 1000);
    drawArrows(cx, cy + 10, 40);
  }

  // -----------------------------------------------------------------------
  //  Fill background helper
  // -----------------------------------------------------------------------
  public void fillBackground(Graphics g, int color) {
    if (checkToken8 != Integrity.tokens[8])
      return;
    g.setColor(color);
    // The fill starts at the camera origin. Callers that first translate by the negative camera
    // offset therefore cover exactly the visible screen.
    g.fillRect(TileMap.cameraX, TileMap.cameraY, WIDTH, HEIGHT);
  }

  // -----------------------------------------------------------------------
  //  Ending credits scroller
  // -----------------------------------------------------------------------
  private void drawEndCredits(Graphics g, int x, int y) {
    if (checkToken10 != Integrity.tokens[10])
      return;
    String[] credits = { "全剧终" };
    // selectedIndex acts as the credits frame counter. Frames 1..50 draw the text, and frame 51
    // returns to the main menu.
    if (++selectedIndex <= 0x32) {
      g.setFont(smallFont);
      // The text rises 6 pixels per frame from y 220 and then stops at 50. Frame 10 gives 160, and
      // from frame 29 on, 220 - 174 = 46 is clamped to 50.
      int startY = y + Math.max(220 - selectedIndex * 6, 50);
      for (int i = 0; i < credits.length; i++) {
        GraphicsCache.addTextEntry((byte) 4, credits[i], x + 88,
            startY + i * 20, 0x10 | 1, 0xFFFFFF, 1);
      }
    } else {
      // setState resets selectedIndex, so the next time credits are entered they start again from
      // the bottom.
      setState(STATE_MAIN_MENU);
    }
  }

  // -----------------------------------------------------------------------
  //  Level select screen
  // -----------------------------------------------------------------------
  public void drawLevelSelect(int x, int y) {
    if (checkToken9 != Integrity.tokens[9])
      return;
    int PRI = 100;
    GraphicsCache.addShapeWithFill((byte) 1, x, y, WIDTH, HEIGHT, true, 20, 0x000000, PRI);

    GraphicsCache.addTextEntry((byte) 4, "请选择关卡", x + 88, y + 7, 0x11, 0xFFFFFF, PRI);
    // Seven rows are visible, with the window starting three rows above the cursor and clamped to
    // 0..7. Cursor 5 shows stages 2..8, and cursor 13 shows 7..13.
    int scrollOffset = Math.min(7, Math.max(0, selectedIndex - 3));

    for (int idx = scrollOffset; idx < scrollOffset + 7; idx++) {
      // Rows are 24 pixels apart starting at y + 30. Each row frame is image 9, and the name sits
      // 2 pixels lower.
      GraphicsCache.addImageEntry(9, x + 88, y + 30 + (idx - scrollOffset) * 24,
          0x11, (byte) 0, PRI);
      // Stages past saveMode show a placeholder instead of a name. The selected row is white and
      // the others are black.
      GraphicsCache.addTextEntry((byte) 4,
          idx > this.game.saveMode ? "????" : stageNames[idx],
          x + 88,
          y + 30 + (idx - scrollOffset) * 24 + 2,
          0x11,
          selectedIndex == idx ? 0xFFFFFF : 0,
          PRI);
    }

    GraphicsCache.addImageShortsEntry(16, x + 0x44, y + HEIGHT - 1,
        Creature.sprites[0x11], 0x24, (byte) 0, PRI);
    StringBuffer sb = new StringBuffer();
    // unlockCount is shown over a fixed total of 17.
    sb.append(this.game.unlockCount);
    sb.append("/17");
    GraphicsCache.addTextEntry((byte) 4, sb.toString(),
        x + 88, y + HEIGHT - 1, 0x24, 0xFFFFF, PRI);

    // The labels sit 6 pixels above the bottom edge, with the confirm label at the left and the
    // back label at the right, matching the soft keys handled in keyPressed.
    GraphicsCache.addTextEntry((byte) 4, "选择", x + 10, y + HEIGHT - 6,
        0x24, 0xFFFFFF, PRI);
    GraphicsCache.addTextEntry((byte) 4, "返回", x + WIDTH - 10, y + HEIGHT - 6,
        0x28, 0xFFFFFF, PRI);
  }

  // -----------------------------------------------------------------------
  //  Title backdrop (animated)
  // -----------------------------------------------------------------------
  final public void drawTitleBackdrop(int x, int y) {
    if (checkToken11 != Integrity.tokens[11])
      return;
    // An opaque black panel with the title image (image 8) on top. Both are queued at priority
    // 1000.
    GraphicsCache.addShapeWithFill((byte) 1, x, y, WIDTH, HEIGHT, true, 20, 0x000000, 1000);
    GraphicsCache.addImageEntry(8, x, y + 40, 0x14, (byte) 0, 1000);

    // Animated title element, revealed as animFrame grows
    GraphicsCache.addImageRegionEntry(34, x + 113, y + 40 + 20, 0, 0, 0x18,
        animFrame / 3, 0x24, (byte) 0, 1000);

    // animFrame stops at 63, so the revealed height of the title region (animFrame / 3) grows from
    // 0 to 21 pixels.
    if (animFrame < 0x3F) {
      animFrame++;
    }
  }

  // -----------------------------------------------------------------------
  //  Press any key screen
  // -----------------------------------------------------------------------
  final public void drawPressAnyKey(int x, int y) {
    if (checkToken8 != Integrity.tokens[8])
      return;
    GraphicsCache.addImageEntry(17, x, y, 0x14, (byte) 0, 1000);
    // frameCounter % 4 / 2 is 0 for two ticks and 1 for two ticks, so the prompt shows and hides
    // every two ticks.
    boolean blink = (GameMIDlet.frameCounter % 4) / 2 == 0;
    if (blink) {
      GraphicsCache.addTextEntry((byte) 4, "按任意键继续", x + 88, y + 188,
          0x11, 0xFFFFFF, 1000);
    }
  }

  // -----------------------------------------------------------------------
  //  Game over screen
  // -----------------------------------------------------------------------
  public void drawGameOver(Graphics g) {
    if (checkToken9 != Integrity.tokens[9])
      return;
    // The background is filled directly. Everything else is queued, and the prompt uses priority
    // 10 so it sorts above the rule line at 1.
    fillBackground(g, 0);
    GraphicsCache.addTextEntry((byte) 4, "主角死亡", 89, 10, 0x11, 0xFF0000, 111);
    GraphicsCache.addShapeWithFill((byte) 1, -1, 30, 178, 1,
        false, 20, 0xFFFFFF, 1);
    GraphicsCache.addTextEntry((byte) 4, "要再试一次吗？", 88, 160,
              0x11, 0xFFFFFF, 10);
    // The yes and no labels sit over the left and right soft keys, matching the STATE_DEATH
    // handling in keyPressed.
    GraphicsCache.addTextEntry((byte) 4, "是", 10, 214, 0x24, 0xFFFFFF, 10);
    GraphicsCache.addTextEntry((byte) 4, "否", 166, 214, 0x28, 0xFFFFFF, 10);
  }

  // -----------------------------------------------------------------------
  //  Intro image screens
  // -----------------------------------------------------------------------
  private void drawIntroImage(Graphics g, int stateVal) {
    if (checkToken8 != Integrity.tokens[8])
      return;
    Image img = null;
    switch (stateVal) {
      case STATE_INTRO_IMAGE_A:
        img = GraphicsCache.getImage(18);
        break;
      case STATE_INTRO_IMAGE_B:
        img = GraphicsCache.getImage(28);
        break;
      case STATE_INTRO_IMAGE_C:
        img = GraphicsCache.getImage(10);
        break;
      default:
        break;
    }
    // selectedIndex counts frames. Frames 1..9 draw the image centred at (88, 110) on white, and
    // frame 10 acts as a key press.
    if (++selectedIndex < 10) {
      fillBackground(g, 0xFFFFFF);
      g.drawImage(img, 0x58, 0x6E, Graphics.VCENTER | Graphics.HCENTER);
    } else {
      // Auto-advance to next state by calling keyPressed
      keyPressed(KEY_NUM0);
    }
  }

  // -----------------------------------------------------------------------
  //  Set pending reward and advance to soul gain state
  // -----------------------------------------------------------------------
  public static void setPendingReward(int reward) {
    if (checkToken10 != Integrity.tokens[10])
      return;
    // pendingReward must be set before the state change, because drawSoulGain reads it on the
    // following frames.
    pendingReward = reward;
    setState(STATE_SOUL_GAIN);
  }

  // -----------------------------------------------------------------------
  //  Skill gain / soul gain screen
  // -----------------------------------------------------------------------
  public void drawSoulGain(int x, int y) {
    if (checkToken12 != Integrity.tokens[12])
      return;
    String[] skills = { "离魂", "移魂", "吸魂" };
    String text = null;

    // Skill mode indexes skills by progress - 1, so it needs game.progress in 1..3.
    if (pendingReward == 0) {
      // Sutra scroll reward
      text = "得到金刚经卷";
    } else {
      // Skill gain: progress index 1-3 maps to skill names
      text = new StringBuffer().append("得到技能：")
          .append(skills[this.game.progress - 1])
          .toString();
    }

    // The message is queued over the gameplay frame that paint renders first.
    GraphicsCache.addTextEntry((byte) 4, text, x + 88, y + 110,
        0x11, 0xFFFFFF, 1000);
  }

  // -----------------------------------------------------------------------
  //  Stage exit handler
  // -----------------------------------------------------------------------
  public void onStageExit() {
    if (checkToken10 != Integrity.tokens[10])
      return;
    // Any exception from saveGame is discarded, and the menu is still entered.
    try {
      this.game.saveGame();
    } catch (Exception e) {
      // save failed silently
    }
    setState(STATE_MAIN_MENU);
  }

  // -----------------------------------------------------------------------
  //  Main paint method (called every frame)
  // -----------------------------------------------------------------------
  protected void paint(Graphics g) {
    if (checkToken12 != Integrity.tokens[12])
      return;
    // Text drawn directly with g uses the small font. Queued text goes through GraphicsCache.
    g.setFont(smallFont);

    // Each branch either draws directly or queues entries. The queue is drawn once, after the
    // switch.
    switch (currentState) {
      case STATE_INTRO_IMAGE_A:
        drawIntroImage(g, STATE_INTRO_IMAGE_A);
        break;
      case STATE_INTRO_IMAGE_B:
        drawIntroImage(g, STATE_INTRO_IMAGE_B);
        break;
      case STATE_INTRO_IMAGE_C:
        drawIntroImage(g, STATE_INTRO_IMAGE_C);
        break;
      case STATE_PRESS_ANY_KEY:
        drawPressAnyKey(0, 0);
        break;
      case STATE_TRANSITION:
        drawTransition(g);
        break;
      case STATE_MAIN_MENU:
        // Resetting the camera to 0,0 puts camera-relative drawing at the screen origin for the
        // menu.
        this.game.map.setCamera(0, 0);
        drawMainMenu(0, 0);
        break;
      case STATE_OPTIONS_MENU:
        // The translate cancels the camera offset, and the menu is then drawn at camera
        // coordinates, so it appears at the screen's top-left.
        g.translate(-TileMap.cameraX, -TileMap.cameraY);
        drawOptionsMenu(TileMap.cameraX, TileMap.cameraY);
        break;
      case STATE_SETTINGS:
        g.translate(-TileMap.cameraX, -TileMap.cameraY);
        drawSoundSettings(g, TileMap.cameraX, TileMap.cameraY);
        break;
      case STATE_HELP:
        g.translate(-TileMap.cameraX, -TileMap.cameraY);
        fillBackground(g, 0);
        drawHelp(g);
        break;
      case STATE_ABOUT:
        fillBackground(g, 0);
        drawAbout(g);
        break;
      case STATE_GAMEPLAY:
        // Game logic advances only in this state. The dialogue, chapter-intro and soul-gain states
        // render the world without updating it.
        this.game.updateFrame();
        this.game.render(g);
        // Right after showNotify, one gameplay frame is drawn and then the game pauses again, so
        // the player must press the right soft key to resume.
        if (resumePending) {
          setState(STATE_PAUSED);
        }
        break;
      case STATE_DEATH:
        this.game.map.setCamera(0, 0);
        drawGameOver(g);
        break;
      case STATE_PAUSED:
        g.setColor(0xFFFF00);
        // The pause text is drawn directly with the Graphics, so it sits beneath any queued
        // entries.
        g.drawString("暂停", 88, 110, 0x10 | 1); // Pause text
        resumePending = false;
        break;
      case STATE_DIALOGUE:
        // The world is rendered first, and the dialogue text is queued at priority 1003 to overlay
        // it.
        this.game.render(g);
        drawDialogue(g, TileMap.cameraX, TileMap.cameraY);
        break;
      case STATE_LEVEL_SELECT:
        g.translate(-TileMap.cameraX, -TileMap.cameraY);
        drawLevelSelect(TileMap.cameraX, TileMap.cameraY);
        break;
      case STATE_CHAPTER_INTRO:
        this.game.render(g);
        drawChapterIntro(g, TileMap.cameraX, TileMap.cameraY);
        break;
      case STATE_STAGE_END:
        drawStageEnd(g, TileMap.cameraX, TileMap.cameraY);
        break;
      case STATE_END_CREDITS:
        g.translate(-TileMap.cameraX, -TileMap.cameraY);
        fillBackground(g, 0);
        drawEndCredits(g, TileMap.cameraX, TileMap.cameraY);
        break;
      case STATE_EXIT_GAME:
        // onStageExit saves and switches straight to the main menu, so this state lasts a single
        // paint.
        onStageExit();
        break;
      case STATE_STORY_TEXT:
        g.translate(-TileMap.cameraX, -TileMap.cameraY);
        drawStoryScene(TileMap.cameraX, TileMap.cameraY, storyIndex);
        break;
      case STATE_SOUL_GAIN:
        this.game.render(g);
        drawSoulGain(TileMap.cameraX, TileMap.cameraY);
        break;
      default:
        break;
    }

    // Every state ends by draining the queue, so entries never carry over to the next frame.
    flushDrawQueue(g);
  }

  // -----------------------------------------------------------------------
  //  Transition animation
  // -----------------------------------------------------------------------
  private void drawTransition(Graphics g) {
    if (checkToken11 != Integrity.tokens[11])
      return;
    // selectedIndex counts transition frames. Frames 5, 10 and 15 send commands 0, 1 and 2 to the
    // game, and frame 20 leaves the transition.
    switch (selectedIndex) {
      case 5:
        this.game.handleCommand((byte) 0);
        break;
      case 10:
        this.game.handleCommand((byte) 1);
        break;
      case 15:
        this.game.handleCommand((byte) 2);
        break;
      case 20:
        // On level 0, setStoryIndex switches the state straight on to the story screen. Its story
        // 0 then leads to the chapter intro through keyPressed.
        setState(STATE_CHAPTER_INTRO);
        this.music.playMusic(1);
        if (GameState.level == 0) {
          setStoryIndex(0);
          if (chapterIndex == 0) {
            // A save is made here only for level 0 while chapterIndex is 0.
            this.game.saveGame();
          }
        }
        // Returning here skips drawing on the exit frame, and the counter is not advanced.
        return;
      default:
        break;
    }

    g.translate(-TileMap.cameraX, -TileMap.cameraY);
    fillBackground(g, 0);
    // The progress bar starts at x = 88 - 40 = 48 and is 4 * selectedIndex pixels wide, so frame
    // 19 gives 76 pixels. A lighter outline one pixel narrower follows it.
    GraphicsCache.addShapeWithFill((byte) 1,
        0x58 + TileMap.cameraX - 40,
        HEIGHT + TileMap.cameraY - 25,
          selectedIndex * 4,
                3, true, 20, 0x848484, 0);
    GraphicsCache.addShapeWithFill((byte) 1,
      0x58 + TileMap.cameraX - 40,
        HEIGHT + TileMap.cameraY - 25,
          selectedIndex * 4 - 1,
            2, false, 20, 0xA0A0A0, 0);
    // Because the counter is incremented after drawing, the command frames still show the bar.
    selectedIndex++;
  }

  // -----------------------------------------------------------------------
  //  Stage end (circular expand)
  // -----------------------------------------------------------------------
  private void drawStageEnd(Graphics g, int x, int y) {
    if (checkToken10 != Integrity.tokens[10])
      return;
    // The circle is drawn from camera-relative coordinates passed in before the reset, so it
    // covers the screen as last seen.
    this.game.map.setCamera(0, 0);

    // Frame s draws a filled circle of diameter 30 * s centred on (88, 110), since its top-left is
    // 15 * s up and left. Frame 10 reaches 300 pixels, enough to cover the 176x220 screen.
    if (selectedIndex < 11) {
      // Circle expand animation
      GraphicsCache.addFilledShape((byte) 2,
          0x58 + x - 15 * selectedIndex,
          0x6E + y - 15 * selectedIndex,
          30 * selectedIndex, 30 * selectedIndex,
          0, 360, true, 20, 0, 2000);
      selectedIndex++;
    } else {
      // Check that both characters survived
      if (this.game.sprites[0].hp > 0 &&
          this.game.sprites[1].hp > 0) {
        // Unlock the next level when the furthest one was cleared
        if (this.game.saveMode < 0xD &&
        this.game.saveMode <= this.game.level)
          this.game.saveMode++;

        // Progress is saved after saveMode may have been raised, so the newly unlocked stage is
        // kept.
        this.game.saveGame();
        setState(STATE_LEVEL_SELECT);
        this.music.playMusic(0);
      } else {
        // The death screen follows if either character has no hp left.
        setState(STATE_DEATH);
      }
    }
  }

  // -----------------------------------------------------------------------
  //  Chapter intro transition (circular contract)
  // -----------------------------------------------------------------------
  private void drawChapterIntro(Graphics g, int x, int y) {
    if (checkToken11 != Integrity.tokens[11])
      return;
    // This is the reverse of drawStageEnd: the diameter shrinks from 300 to 0 over frames 0..10,
    // then gameplay starts.
    if (selectedIndex < 11) {
      // The centre stays at (88, 110) relative to the camera, and frame 10 gives a zero-size
      // circle.
      GraphicsCache.addFilledShape((byte) 2,
          0x58 + x - 15 * (10 - selectedIndex),
          0x6E + y - 15 * (10 - selectedIndex),
          30 * (10 - selectedIndex), 30 * (10 - selectedIndex),
          0, 360, true, 20, 0, 2000);
      selectedIndex++;
    } else {
      setState(STATE_GAMEPLAY);
    }
  }

  // -----------------------------------------------------------------------
  //  About screen
  // -----------------------------------------------------------------------
  private void drawAbout(Graphics g) {
    if (checkToken9 != Integrity.tokens[9])
      return;
    // The title is red and the rule line sits at y 30. The lines follow every 20 pixels from y 45.
    GraphicsCache.addTextEntry((byte) 4, "关      于", 88, 10,
        0x10 | 1, 0xFF0000, 1);
    GraphicsCache.addShapeWithFill((byte) 1, -1, 30, 178, 1,
        false, 20, 0xFFFFFF, 1);
    for (int i = 0; i < aboutLines.length; i++) {
      GraphicsCache.addTextEntry((byte) 4, aboutLines[i], 88, 45 + i * 20,
          0x10 | 1, 0xFFFFFF, 1);
    }
  }

  // -----------------------------------------------------------------------
  //  Help screen (with page navigation)
  // -----------------------------------------------------------------------
  private void drawHelp(Graphics g) {
    if (checkToken13 != Integrity.tokens[13])
      return;
    int page;
    int linesPerPage = 6;
    // For 24 lines at six per page this gives (24 - 1) / 6 + 1 = 4 pages.
    menuPageCount = (helpTexts.length - 1) / linesPerPage + 1;

    // Wrap page when beyond bounds
    if (selectedIndex >= menuPageCount || selectedIndex < 0) {
      // An out-of-range page is wrapped back into range. For example, -1 becomes (-1 + 4) % 4 = 3.
      selectedIndex = (selectedIndex + menuPageCount) % menuPageCount;
    }

    page = selectedIndex * linesPerPage;
    GraphicsCache.addTextEntry((byte) 4, "游戏帮助", 89 + TileMap.cameraX, 10 + TileMap.cameraY,
        0x11, 0xFF0000, 111);
    GraphicsCache.addShapeWithFill((byte) 1, TileMap.cameraX - 1, 30 + TileMap.cameraY,
        178, 1, false, 20, 0xFFFFFF, 1);

    // The second bound stops a short last page at the end of helpTexts.
    for (int i = 0; i < linesPerPage && page + i < helpTexts.length; i++) {
      GraphicsCache.addTextEntry((byte) 4, helpTexts[page + i],
          88 + TileMap.cameraX, 55 + i * 20 + TileMap.cameraY,
          0x11, 0xFFFFFF, 111);
    }

    // Page navigation arrows
    if (selectedIndex != 0) {
      // The back arrow appears on every page after the first, and the forward arrow on every page
      // before the last.
      GraphicsCache.addTextEntry((byte) 4, "<<", 87 + TileMap.cameraX, 174 + TileMap.cameraY,
          0x18, 0xFFFFFF, 111);
    }
    if (selectedIndex != menuPageCount - 1) {
      GraphicsCache.addTextEntry((byte) 4, ">>", 89 + TileMap.cameraX, 174 + TileMap.cameraY,
          0x14, 0xFFFFFF, 111);
    }
  }

  // -----------------------------------------------------------------------
  //  Key pressed handler
  // -----------------------------------------------------------------------
  public void keyPressed(int key) {
    if (checkToken9 != Integrity.tokens[9])
      return;
    lastKey = key;

    // Each state reacts only to the keys it lists. Other keys are ignored, except in the intro,
    // press-any-key and soul-gain states, which accept any key.
    switch (currentState) {
      case STATE_INTRO_IMAGE_A:
        // Each intro image is released as its screen is left.
        GraphicsCache.clearImage(18);
        setState(STATE_INTRO_IMAGE_B);
        break;
      case STATE_INTRO_IMAGE_B:
        GraphicsCache.clearImage(28);
        // Auto-advance to STATE_INTRO_IMAGE_C
        setState(STATE_INTRO_IMAGE_C);
        break;
      case STATE_INTRO_IMAGE_C:
        GraphicsCache.clearImage(10);
        setState(STATE_PRESS_ANY_KEY);
        this.music.playMusic(0);
        break;
      case STATE_PRESS_ANY_KEY:
        setState(STATE_MAIN_MENU);
        break;
      case STATE_MAIN_MENU:
        // Both the left soft key and fire confirm. The action depends on which of the six captions
        // is showing.
        if (key == KEY_SOFT_LEFT || key == KEY_FIRE) {
          switch (selectedIndex) {
            case 0: // New game
              // Image 17, the press-any-key art, is released once play begins.
              GraphicsCache.clearImage(17);
              this.game.resetProgress();
              setState(STATE_LEVEL_SELECT);
              break;
            case 1: // Continue game
              GraphicsCache.clearImage(17);
              this.game.loadGame();
              setState(STATE_LEVEL_SELECT);
              break;
            case 2: // Settings
              setState(STATE_SETTINGS);
              break;
            case 3: // Help
              setState(STATE_HELP);
              break;
            case 4: // About
              setState(STATE_ABOUT);
              break;
            case 5: // Exit game
              GameMIDlet.exitGame();
              break;
            default:
              break;
          }
        } else if (key == KEY_LEFT) {
          // Left and right cycle the caption with wraparound. For example, left from 0 goes to 5.
          selectedIndex = (selectedIndex - 1 < 0) ? 5 : selectedIndex - 1;
        } else if (key == KEY_RIGHT) {
          selectedIndex = (selectedIndex + 1 > 5) ? 0
              : selectedIndex + 1;
        }
        break;
      case STATE_OPTIONS_MENU:
        if (key == KEY_SOFT_LEFT || key == KEY_FIRE) {
          switch (selectedIndex) {
            case 0: // Continue game
              setState(STATE_GAMEPLAY);
              break;
            case 1: // Settings
              setState(STATE_SETTINGS);
              break;
            case 2: // Help
              setState(STATE_HELP);
              break;
            // Camera reset and menu music must happen here, because level select draws at camera
            // coordinates.
            case 3: // Return to level select
              setState(STATE_LEVEL_SELECT);
              this.music.playMusic(0);
              this.game.map.setCamera(0, 0);
              break;
            default:
              break;
          }
        } else if (key == KEY_SOFT_RIGHT) {
          // The right soft key closes the options menu and resumes play.
          setState(STATE_GAMEPLAY);
        } else if (key == KEY_LEFT) {
          // Left and right wrap over the four options.
          selectedIndex = (selectedIndex - 1 < 0) ? 3 : selectedIndex - 1;
        } else if (key == KEY_RIGHT) {
          selectedIndex = (selectedIndex + 1 > 3) ? 0
              : selectedIndex + 1;
        }
        break;
      case STATE_SETTINGS:
        if (key == KEY_SOFT_LEFT || key == KEY_FIRE) {
          // Picking "off" always mutes. Picking "on" restarts music only if sound was off,
          // choosing track 0 if settings was opened from the main menu and track 1 otherwise.
          if (selectedIndex == 1) {
            // turn sound off
            DialogController.soundEnabled = false;
            this.music.stopMusic();
          } else if (!DialogController.soundEnabled) {
            // turn sound on if it was off
            DialogController.soundEnabled = true;
            if (previousState == STATE_MAIN_MENU) {
              this.music.playMusic(0);
            } else {
              this.music.playMusic(1);
            }
          }
          // Confirming and cancelling both return to the screen that opened settings.
          setState(previousState);
        } else if (key == KEY_SOFT_RIGHT) {
          setState(previousState);
        } else if (key == KEY_UP) {
          selectedIndex = 0;
        } else if (key == KEY_DOWN) {
          selectedIndex = 1;
        }
        break;
      case STATE_HELP:
        if (key == KEY_SOFT_LEFT || key == KEY_FIRE ||
            key == KEY_SOFT_RIGHT) {
          // Leaving help resets the page so it reopens on page one.
          selectedIndex = 0;
          setState(previousState);
        } else if (key == KEY_LEFT) {
          // Unlike the menus, help pages do not wrap. The cursor stops at the first and last page.
          if (selectedIndex > 0) {
            selectedIndex--;
          }
        } else if (key == KEY_RIGHT) {
          if (selectedIndex < menuPageCount - 1) {
            selectedIndex++;
          }
        }
        break;
      case STATE_ABOUT:
        if (key == KEY_SOFT_LEFT || key == KEY_FIRE ||
            key == KEY_SOFT_RIGHT) {
          setState(previousState);
        }
        break;
      case STATE_GAMEPLAY:
        // Every key reaches moveCurrentSprite first, including the left soft key that then opens
        // the options menu.
        this.game.moveCurrentSprite(key);
        switch (key) {
          case KEY_SOFT_LEFT:
            // Open options menu
            setState(STATE_OPTIONS_MENU);
            break;
          default:
            break;
        }
        break;
      case STATE_DEATH:
        switch (lastKey) {
          case KEY_SOFT_LEFT:
          case KEY_FIRE:
          case KEY_NUM5:
            // Reload save and replay the stage
            this.game.loadGame();
            setState(STATE_TRANSITION);
            break;
          case KEY_SOFT_RIGHT:
            // Quit to stage select
            setState(STATE_LEVEL_SELECT);
            this.music.playMusic(0);
            break;
          default:
            break;
        }
        break;
      case STATE_PAUSED:
        switch (key) {
          case KEY_SOFT_RIGHT:
            setState(STATE_GAMEPLAY);
            break;
          default:
            break;
        }
        break;
      case STATE_DIALOGUE:
        switch (lastKey) {
          case KEY_FIRE:
          case KEY_NUM5:
            // Only the flag is set here. drawDialogue performs the advance on its next frame.
            textAdvance = true;
            break;
          default:
            break;
        }
        break;
      case STATE_LEVEL_SELECT:
        switch (key) {
          case KEY_SOFT_RIGHT:
            setState(STATE_MAIN_MENU);
            break;
          case KEY_SOFT_LEFT:
          case KEY_FIRE:
            // Locked stages cannot be started, and confirming one does nothing.
            if (selectedIndex <= this.game.saveMode) {
              // The chosen row becomes the level that the transition then loads.
              this.game.level = (byte) selectedIndex;
              setState(STATE_TRANSITION);
            }
            break;
          case KEY_UP:
            // The cursor wraps over all fourteen rows, locked ones included.
            selectedIndex = (selectedIndex - 1 < 0) ? 13 : selectedIndex - 1;
            break;
          case KEY_DOWN:
            selectedIndex = (selectedIndex + 1 > 13) ? 0
                : selectedIndex + 1;
            break;
          default:
            break;
        }
        break;
      case STATE_STORY_TEXT:
        switch (lastKey) {
          case KEY_SOFT_LEFT:
          case KEY_FIRE:
          case KEY_NUM5:
            // Advance based on the story screen shown
            switch (storyIndex) {
              case 0:
                setState(STATE_CHAPTER_INTRO);
                break;
              case 6:
              case 9:
                setState(STATE_END_CREDITS);
                break;
              case 10:
                setState(STATE_STAGE_END);
                break;
              default:
                setState(STATE_GAMEPLAY);
                break;
            }
            break;
          default:
            break;
        }
        break;
      case STATE_SOUL_GAIN:
        // Any key closes the reward message.
        setState(STATE_GAMEPLAY);
        break;
      default:
        break;
    }
  }

  // -----------------------------------------------------------------------
  //  Key released handler
  // -----------------------------------------------------------------------
  public void keyReleased(int key) {
    if (checkToken11 != Integrity.tokens[11])
      return;
    // keyHeld is cleared on every release, whatever the state.
    keyHeld = false;
    // In gameplay a key release ends the current hero's walk.
    if (currentState == STATE_GAMEPLAY) {
      // Releasing any key stops the current character's walk.
      this.game.stopCurrentSprite();
    }
  }

  // -----------------------------------------------------------------------
  //  Flush draw queue to screen
  // -----------------------------------------------------------------------
  private void flushDrawQueue(Graphics g) {
    if (checkToken13 != Integrity.tokens[13])
      return;
    // The queue is sorted before drawing, so lower priority values are drawn first and higher ones
    // land on top.
    sortDrawQueue();
    // queueOrder holds indices into the GraphicsCache arrays, and only those indices are
    // reordered.
    for (int i = 0; i < GraphicsCache.queueCount; i++) {
      GraphicsCache.drawEntry(g, GraphicsCache.queueOrder[i]);
    }
    // Resetting the count empties the queue for the next frame.
    GraphicsCache.queueCount = 0;
  }

  // -----------------------------------------------------------------------
  //  Sort draw queue by Z (insertion sort)
  // -----------------------------------------------------------------------
  private void sortDrawQueue() {
    if (checkToken10 != Integrity.tokens[10])
      return;
    // This is an insertion sort on extraParam, the priority. Only strict less-than moves an entry,
    // so entries with equal priority keep their queued order.
    int key = 0;
    for (int i = 1; i < GraphicsCache.queueCount; i++) {
      // An entry is moved only when it sorts below its left neighbour.
      if (GraphicsCache.extraParam[GraphicsCache.queueOrder[i]] <
          GraphicsCache.extraParam[GraphicsCache.queueOrder[i - 1]]) {
        key = GraphicsCache.queueOrder[i];
        int j = i - 1;
        // The do-while shifts at least once, which is safe because the test above already found
        // the neighbour greater. It stops at index 0 or at the first priority not above the key.
        do {
          GraphicsCache.queueOrder[j + 1] = GraphicsCache.queueOrder[j];
        } while (--j >= 0 &&
            GraphicsCache.extraParam[key] <
            GraphicsCache.extraParam[GraphicsCache.queueOrder[j]]);
        // j + 1 is the gap left by the shifting, and the moved index goes there.
        GraphicsCache.queueOrder[j + 1] = key;
      }
    }
  }

  // -----------------------------------------------------------------------
  //  Show/hide notify (for MIDlet pause/resume)
  // -----------------------------------------------------------------------
  public void showNotify() {
    if (checkToken12 != Integrity.tokens[12])
      return;
    // Returning to the foreground from pause shows gameplay for one frame. resumePending then
    // makes paint pause again.
    if (currentState == STATE_PAUSED) {
      setState(STATE_GAMEPLAY);
      resumePending = true;
      repaint();
    }
  }

  public void hideNotify() {
    if (checkToken13 != Integrity.tokens[13])
      return;
    if (currentState == STATE_GAMEPLAY) {
      // Going into the background during gameplay pauses it. Other states are left as they are.
      setState(STATE_PAUSED);
      repaint();
    }
  }

  // -----------------------------------------------------------------------
  //  Dialogue text, one array of lines per chapter
  // -----------------------------------------------------------------------
  String[][] dialogTexts = {
    // Chapter 0: waking up in the lair
    { "十方：……这是哪里？我不是在采药吗？为什么会在这里？",
      "？？？：这里是树妖的巢穴……",
      "十方：！！ 什么！树…树妖！",
      "？？？：是的。她为了修行需要隔一段时间就派地狼抓一名人类男子来供她吸取阳刚之气以提高功力……",
      "十方：！！啊！怎么会这样！我不要死啊！！",
      "？？？：不要害怕。我会帮助你逃出去的。" },
    // Chapter 1: hint on switching characters
    { "提示:0键或右软键可以控制在十方和小翠两名主角之间切换,注意,小翠进入有光的地方后会受到光线冲击而受到伤害，生命值以下方蓝色的火焰表示" },
    // Chapter 2: meeting Xiaocui
    { "十方：多谢女侠相救。...敢问女侠贵姓？听你的声音总觉得有种似曾相识的感觉。",
      "？？？：……我只是被树妖抓来的一名丫鬟。公子可否答应我一件事？",
      "十方：小翠姑娘但说无妨。只要我可以逃出去一定带人回来剿灭树妖救你出去！",
      "小翠：我并非请你回来救我。只是我多年来已经习惯黑暗中的魔物环境。不敢面对阳光。可能无法与公子照面，请公子不要介怀。",
      "十方：小翠姑娘言重了。" },
    // Chapter 3: hint on darkness
    { "提示:十方进入黑暗后会受到黑暗中的魔物的攻击，生命值以下方红色的火焰表示,," },
    // Chapter 4: hint on the stone tablets
    { "提示:两名主角各站在一个石碑面前便可以通过该地区" },
    // Chapter 5: hint on braziers and candlesticks
    { "火盆可以点燃熄灭的烛台，烛台也可以点燃熄灭的火盆" },
    // Chapter 6: the illusions
    { "十方：啊……好恐怖啊……",
      "小翠：公子不用怕，这些都是树妖变成的幻觉！",
      "十方：我该怎么办！？",
      "小翠：公子，他们之中只有一个是真身,试着用烛台攻击他" },
    // Chapter 7: Cuiyu recognised
    { "十方：翠羽，真的是你吗？",
      "小翠：是我…相公……",
      "十方：翠羽，你…你不是……",
      "小翠：你是不是想说，我应该在5年前我们一起上山采药的时候落下山崖了，是吗？",
      "十方：是啊！翠羽，原来你没死！为什么不来找我？我等了你整整五年啊！",
      "小翠：唉……总之，我们先逃出这里吧。",
      "十方：嗯，这里太危险了。咦，翠羽，你为什么还在黑暗里面不肯出来？",
      "小翠：相公，我久居黑暗之中，一时对阳光不能适应。而且这里的魔物也伤不了我，等逃出去后我再与你相见吧。",
      "十方：……好，那我们尽快找到出去的路！" },
    // Chapter 8: the earth wolf
    { "小翠：相公小心！",
      "十方：啊！这只妖怪是什么东西啊！？",
      "小翠：这是地狼。是树妖的忠实走狗。相公，你用东西把它引到门的位置，我再将门关上就可以让它受伤了。",
      "十方：好，我尽量吧！",
      "小翠：相公千万小心不要让它走到你的脚下！不然就危险啦！" },
    // Chapter 9: confronting the tree demon
    { "树妖：小翠，你居然为了这个男人背叛我！",
      "小翠：婆婆！你怎么样惩罚我都可以，他是我在世时的相公，求你放过他吧。",
      "树妖：小翠，还记得你以前对我说的话吗？",
      "小翠：是……我愿与婆婆一起修炼直至得道成仙……",
      "十方：翠羽！你！？",
      "树妖：哼！当初我把你的元神从黑白无常那里抢过来，就是看中了你有得道成仙的天赋。想不到你竟如此受不了诱惑！",
      "小翠：婆婆！我只是一个平凡的鬼魂，怎敢奢望得道成仙。我只盼有朝一日能得到实体，与自己所爱的人在一起就足够了。",
      "十方：翠羽……",
      "树妖：不成器的东西，你已经修炼出身体了，只是不能接触阳光而已。看来我得现在就将这个男人给杀了，让你断绝这条心思！",
      "小翠：婆婆不要！！" },
    // Chapter 10: hint on the tree demon's weak point
    { "提示：树妖的弱点是其背后大树原形部分" },
  };

  // -----------------------------------------------------------------------
  //  Dialogue rendering state
  // -----------------------------------------------------------------------
  // Characters per dialogue line bubble
  static int charsPerLine = 9;
  // Current dialogue state
  static byte chapterIndex = 0;  // currently displayed chapter
  static byte lineIndex = 0;  // currently displayed text line
  static byte textPage = 0;  // first visible row of the current line
  static boolean textEnd = false;  // last line of the chapter reached
  static boolean lineEnd = false;  // last rows of the current line reached
  static int revealedChars = 0;  // incremental number of characters to draw

  /**
   * storyIndex selects the story screen drawn by drawStoryScene and the next state chosen in
   * keyPressed.
   */
  static byte storyIndex = 0;  // story hint/cutscene index

  /**
   * Each method compares one of these fields with the same-numbered Integrity.tokens entry, and
   * returns without acting on any mismatch.
   */
  public static int checkToken8 = 17531, checkToken9 = 59787, checkToken10 = 12073, checkToken11 = 49541, checkToken12 = 32258, checkToken13 = 13614;

  // -----------------------------------------------------------------------
  //  setStoryIndex -- navigate to story text screen with given story index
  // -----------------------------------------------------------------------
  public static void setStoryIndex(int index) {
    if (checkToken9 != Integrity.tokens[9])
      return;
    // The index must be set before the state change, because paint reads it on the next frame.
    storyIndex = (byte) index;
    setState(STATE_STORY_TEXT);
  }

  // -----------------------------------------------------------------------
  //  drawStoryScene -- story cutscene art + text for each storyIndex
  // -----------------------------------------------------------------------
  public void drawStoryScene(int x, int y, int storyIdx) {
    if (checkToken8 != Integrity.tokens[8])
      return;
    // Black panel covering the full screen
    GraphicsCache.addShapeWithFill((byte) 1, x, y, WIDTH, HEIGHT, true, 20, 0x000000, 1000);
    // Bottom-left "OK" hint
    GraphicsCache.addTextEntry((byte) 4, "确定", x + 2, y + HEIGHT - 2,
        0x24, 0xFFFFFF, 1000);

    // Every screen is a black panel with an OK label. Text starts at a screen-specific height, and
    // screens 1 to 8 add icons 0 to 7 above it.
    switch (storyIdx) {
      case 0:
        // Screen 0 has no icon, so its text starts higher, at y 40.
        drawTextLines(x + 88, y + 0x28, new String[] {
          "傍晚,我在采药回",
          "去的途中,突然一",
          "只狼形妖兽出现在",
          "我的面前,我一下",
          "被吓昏过去..."
        });
        break;
      case 1:
        drawTextLines(x + 88, y + 0x82, new String[] {
          "这是什么！为什么",
          "在我前面会出现三",
          "个一样的人"
        });
        drawIcon(0, x + 88, y + 0x2D);
        break;
      case 2:
        drawTextLines(x + 88, y + 0x82, new String[] {
          "当光线映照到小翠",
          "的脸上那一瞬间,",
          "我终于明白了那种",
          "似曾相识的感觉"
        });
        drawIcon(1, x + 88, y + 0x2D);
        break;
      case 3:
        drawTextLines(x + 88, y + 0xA0, new String[] {
          "一只黑色的巨狼！"
        });
        drawIcon(2, x + 88, y + 0x19);
        break;
      case 4:
        drawTextLines(x + 88, y + 0x82, new String[] {
          "正当我们打开最后",
          "一道巨门，迎接我",
          "们的却是..."
        });
        drawIcon(3, x + 88, y + 0x2D);
        break;
      case 5:
        drawTextLines(x + 88, y + 0x82, new String[] {
          "熊熊的烈火中,树",
          "妖慢慢的倒下了。"
        });
        drawIcon(4, x + 88, y + 0x2D);
        break;
      case 6:
        drawTextLines(x + 88, y + 0x82, new String[] {
          "我拥着翠羽，她是",
          "人？是鬼？这一切",
          "都已不重要."
        });
        drawIcon(5, x + 88, y + 0x2D);
        break;
      case 7:
        drawTextLines(x + 88, y + 0x82, new String[] {
          "突然,树妖拼尽她",
          "最后的力量甩出那", "根粗壮的树干"
        });
        drawIcon(6, x + 88, y + 0x2D);
        break;
      case 8:
        drawTextLines(x + 88, y + 0x82, new String[] {
          "我眼睁睁的看着翠",
          "羽清秀的脸庞在我", "面前渐渐凝固"
        });
        drawIcon(7, x + 88, y + 0x2D);
        break;
      case 9:
        drawTextLines(x + 88, y + 0x82, new String[] {
          "幽幽春梦随风散",
          "片片冬雪逐水流", "……"
        });
        break;
      // Screen 10 is reached from dialogue chapter 7, and its key press leads to the stage-end
      // animation.
      case 10:
        drawTextLines(x + 88, y + 0x32, new String[] {
          "任务完成"
        });
        break;
      default:
        break;
    }
  }

  // -----------------------------------------------------------------------
  //  drawTextLines -- draw array of lines at (x, baseY + i*18), centered
  // -----------------------------------------------------------------------
  public void drawTextLines(int x, int baseY, String[] lines) {
    if (checkToken13 != Integrity.tokens[13])
      return;
    // Lines are 18 pixels apart and centred on x, all at priority 1000.
    for (int i = 0; i < lines.length; i++) {
      GraphicsCache.addTextEntry((byte) 4, lines[i], x, baseY + i * 18, 0x11, 0xFFFFFF, 1000);
    }
  }

  // -----------------------------------------------------------------------
  //  drawIcon -- draw a sprite icon at (x, y) centered
  // -----------------------------------------------------------------------
  public void drawIcon(int iconIdx, int x, int y) {
    if (checkToken10 != Integrity.tokens[10])
      return;
    // The icon is centred on (x, y) and queued at priority 1000 with the text.
    GraphicsCache.addImageEntry(iconIdx, x, y, 0x11, (byte) 0, 1000);
  }

  // -----------------------------------------------------------------------
  //  advanceAfterDialogue -- post-dialogue chapter advance logic
  //   Called when the last line of the current chapter has been shown
  //   and the player advances.
  // -----------------------------------------------------------------------
  public void advanceAfterDialogue() {
    if (checkToken12 != Integrity.tokens[12])
      return;
    // Chapter 7 is followed by story screen 10. Every other chapter returns to gameplay, and
    // scriptStep advances in both cases.
    switch (chapterIndex) {
      // scriptStep is incremented after setStoryIndex has already switched the state.
      case 7:
        // After chapter 7 the mission-complete story screen follows
        setStoryIndex(10);
        this.game.scriptStep++;
        break;
      default:
        setState(STATE_GAMEPLAY);
        this.game.scriptStep++;
        break;
    }
  }

  // -----------------------------------------------------------------------
  //  drawDialogue -- core dialogue text rendering with animation
  // -----------------------------------------------------------------------
  public void drawDialogue(Graphics g, int x, int y) {
    if (checkToken8 != Integrity.tokens[8])
      return;

    // An advance request either ends the chapter, moves to the next line, or shows the next two
    // rows of the current line.
    if (textAdvance) {
      // textEnd is cleared here so that the next chapter does not end at once.
      if (textEnd) {
        advanceAfterDialogue();
        textEnd = false;
        textAdvance = false;
        return;
      }
      // Moving to a new line restarts the reveal from its first character.
      if (lineEnd) {
        lineIndex++;
        textPage = 0;
        revealedChars = 0;
        lineEnd = false;
      } else {
        // Moving on two rows marks those characters as already shown. For example, page 2 with 9
        // per row sets revealedChars to 18.
        textPage += 2;
        revealedChars = textPage * charsPerLine;
      }
      textAdvance = false;
    }

    Font f = smallFont;
    // The current line is chosen by chapterIndex and lineIndex, so both must be within
    // dialogTexts.
    int fullLen = dialogTexts[chapterIndex][lineIndex].length();
    // The row width is charsPerLine times the width of a fixed character in the small font. It is
    // used to centre the text block.
    int lineW = charsPerLine * f.charWidth((char) 0x5B57);

    g.setFont(f);
    // startChar is the number of the row being drawn, not a character offset. It is multiplied by
    // charsPerLine below.
    byte startChar = textPage;

    // Increment revealed chars each frame
    if (revealedChars < Math.min((textPage + 2) * charsPerLine, fullLen)) {
      // One more character is revealed each frame, up to the end of the two visible rows or of the
      // line. For a 25-character line on page 2, that limit is 25.
      revealedChars++;
    }

    // Draw 2 lines of text bubble
    for (int line = 0; line < 2; line++) {
      // endChar stops at the row end or at the revealed count, so a row is typed out gradually.
      int endChar = Math.min((startChar + 1) * charsPerLine, revealedChars);

      // Check if we're at the end of this dialogue line
      if (startChar >= (fullLen + charsPerLine - 1) / charsPerLine - 1) {
        // This runs once the row reaches the last row of the line, which is ceil(fullLen / 9) - 1.
        // A 25-character line has rows 0..2, so row 2 sets lineEnd, or textEnd on the chapter's
        // last line, even while that row is still typing.
        if (lineIndex < dialogTexts[chapterIndex].length - 1) {
          lineEnd = true;
        } else {
          textEnd = true;
        }
      }

      // Stop drawing if we haven't typed this line yet
      if (revealedChars < startChar * charsPerLine) {
        // A row whose first character is not yet revealed ends drawing for this frame, along with
        // any row after it.
        return;
      }

      // The row is centred by shifting half of the leftover width, and rows sit 18 pixels apart
      // from y 110. Priority 1003 keeps the text above the world.
      GraphicsCache.addTextEntry((byte) 4,
          dialogTexts[chapterIndex][lineIndex].substring(
              startChar * charsPerLine, endChar),
          x + (WIDTH - lineW >>> 1),   // center horizontally
          y + 0x6E + 0x12 * line,     // 110 + 18*line pixels down
          0x14,
          0xFFFFFF,
          1003);
      // The next pass draws the following row, so each frame shows at most two rows.
      startChar++;
    }
  }
}
