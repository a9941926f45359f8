/*
 * Runs a turn-based battle. onShow loads the battle images, puts up to five party units and up to
 * three monsters into fixed slots, and starts the stage music; onHide undoes all of this and
 * restores the field map. onKey drives every frame: it updates all actors, advances the head step
 * of each unit's effect queue (the GameMap steps kept in unitEffects), and then either passes the
 * key to the top layer or runs handleState. handleState is a small state machine: 3 fills gauges
 * until a unit is ready, 4 runs that unit's turn, 0 waits for the command menu, 1 waits until the
 * queued animations end, and 2 shows the results. The player's menu and target choices come back
 * through onResult and onPop, which read mode, targetSide, targetScope and selectedIndex; package
 * helpers also set these through the static accessors at the end. Every method except the
 * constructor first compares a guardSeed field with a ChecksumTable entry and returns a default
 * value at once when they differ.
 */
package app.battle;

import game.item.Item;
import game.item.Armor;
import game.item.Skill;
import game.item.Material;
import action.Technique;

import anim.Animation;
import anim.AnimationFrame;

import game.data.Actor;
import data.Combatant;
import data.FloatingText;
import game.data.GameData;
import game.data.MapObject;
import data.Monster;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.BaseScreen;
import main.GameCanvas;
import main.GameMap;
import main.Listener;

import res.PakArchive;

import app.screen.Dialog;
import app.screen.IconMenu;
import app.screen.Layer;
import app.screen.MenuEntry;
import ui.SpriteEffect;

import unnamed.ChecksumTable;

import util.DrawUtil;
import util.TextRenderer;

/**
 * Implements Listener so that every dialog, icon menu and the target board can report back to this
 * screen; each one is given this screen as its listener before or after it is pushed.
 */
public final class BattleScreen extends BaseScreen implements Listener {
  /** アイテムメニューのカテゴリ（アイコン番号） */
  private static byte[] itemCategories = { 1, 2, 5 };
  /** 味方ユニット位置 */
  private static final short[][] unitSlots = { { 160, 90 }, { 140, 110 }, { 160, 130 }, { 118, 84 }, { 118, 134 } };
  /** 敵ユニット位置 */
  private static final short[][] enemySlots = { { 40, 90 }, { 60, 120 }, { 30, 140 } };

  /// ビジュアルアセット
  private Image topImage = null;
  private Image bottomImage = null;
  private Image backgroundImage = null;
  private Image pointerImage = null;
  private Image statusBorderImage = null;
  private Image missImage = null;
  private Image angryImage = null;
  /**
   * Static so that code outside this instance can draw with them; onHide sets them back to null,
   * so they can only be used while a battle is showing.
   */
  public static Image statusImage = null;
  public static Image[] iconImages = null;
  public static Image upImage = null;
  public static Image downImage = null;

  /** 表示待ちのダイアログ */
  private Vector pendingDialogs = new Vector();
  /// 味方ユニット配列
  private Combatant[] playerUnits = null;
  /// 敵ユニット配列
  public Monster[] enemyUnits = null;
  /** 前面に描画する演出アクター */
  private Actor[] extraUnits = null;
  /** スキルの演出アクター */
  private Actor skillEffect = null;
  /// 敵の平均レベル
  private int averageLevel = 0;
  /** 戦闘前の主人公の座標 */
  private int[] unitCoords = null;
  /**
   * The leader's action, direction and loop count are saved before the battle, and onHide gives
   * these same values back to every party member, not only to the leader.
   */
  private int savedAction = -1;
  private int savedDirection = -1;
  private int savedLoops = -1;
  /// 戦闘データ
  private GameMap stageInfo = null;
  /// ユニットごとの演出キュー
  private Hashtable unitEffects = null;
  /// コマンドメニュー
  private Dialog commandMenu = null;
  /**
   * Each menu field keeps the last menu built, because onResult and onPop compare the reporting
   * layer against these references.
   */
  private IconMenu itemMenu = null;
  private IconMenu skillMenu = null;
  private IconMenu specialMenu = null;
  /// 現在行動中のユニット
  private Combatant currentUnit = null;
  /// ターゲットユニット
  private Combatant targetUnit = null;
  /// 現在のスキル
  private Skill currentSkill = null;
  /// 現在の必殺技
  private Armor currentAttack = null;
  /// 現在の技
  private Technique currentTechnique = null;
  /// 現在のアクション
  private Item currentAction = null;
  /// 行動の種類
  private byte mode = 0;
  /// ターゲットの陣営
  private byte targetSide = 1;
  /// ターゲットの範囲
  private byte targetScope = 1;
  /** 選択ユニットインデックス */
  private int selectedIndex = 0;
  /** ターゲット選択 */
  private BoardRenderer boardRenderer = null;
  /// 行動中のユニットが味方側か
  private boolean playerTurn = true;
  /// ダイアログ閉鎖後の状態
  private byte nextState = 3;
  /// 戦闘前の BGM
  private int savedMusic = -1;
  /** 召喚先の選択ダイアログ */
  private Dialog activeDialog = null;
  /** 攻撃が外れたか */
  private boolean missed = false;
  /**
   * Current state of handleState. It is -1 only until the constructor sets it. State 5 is never
   * stored; handleState and onKey use 5 to mean "no change".
   */
  private byte state = -1;
  /**
   * Scan positions for the gauge pass in state 3. They keep their value between frames, so after a
   * ready unit takes its turn the next pass continues with the following slot instead of going
   * back to slot 0.
   */
  private int playerScan = 0;
  private int enemyScan = 0;
  /**
   * Each of the eight values is compared with the ChecksumTable.checksums entry of the same index
   * at the top of the methods. They are public and static, so a change anywhere affects every
   * method that checks that index.
   */
  public static int guardSeed0 = 52393;
  public static int guardSeed1 = 34548;
  public static int guardSeed2 = 30710;
  public static int guardSeed3 = 13515;
  public static int guardSeed4 = 22913;
  public static int guardSeed5 = 13233;
  public static int guardSeed6 = 33691;
  public static int guardSeed7 = 21015;

  /**
   * The battle starts in state 3, so the first update scans gauges. The board reports its choice
   * back through onResult and onPop.
   */
  public BattleScreen(GameMap stageInfo) {
    super((byte) 4);
    this.stageInfo = stageInfo;
    // The target board is created once and reused: showTargetMenu pushes this same instance every
    // time, and onResult and onPop recognize it by reference.
    this.boardRenderer = new BoardRenderer(this);
    this.boardRenderer.setListener(this);
    this.state = 3;
  }

  /**
   * 戦闘開始時の読み込み
   */
  public final void onShow() {
    // When guardSeed7 does not match, the method returns before loading anything, so all images
    // and unit arrays stay null.
    if (guardSeed7 != ChecksumTable.checksums[7]) {
      return;
    }
    // While loading is true, paint draws only the background and the overlay image, so no
    // half-loaded battle is ever drawn.
    loading = true;
    GameData.pickRandomTip();
    // The field tiles are released and the objects ticked before the battle images are read, and
    // the collector is run, so both sets of images are never in memory together.
    GameData.player.unloadTiles();
    GameData.player.tickObjects();
    System.gc();
    DrawUtil.sleep(100L);
    super.showProgress(10);
    GameCanvas.instance.flush();
    // The start time is measured after the first progress frame, so the minimum wait at the end
    // counts only the loading itself.
    long startTime = System.currentTimeMillis();
    // The queue table must exist before setupPlayerUnits and setupEnemies run, because both put
    // one empty Vector into it for each unit.
    this.unitEffects = new Hashtable();
    PakArchive archive = PakArchive.open("/b.pak");
    this.topImage = archive.getImage(this.stageInfo.topBackground + "_t.png");
    this.bottomImage = archive.getImage(this.stageInfo.bottomBackground + "_b.png");
    // If either half of the stage's background is missing, both halves are replaced by the "0"
    // pair, so the top and the bottom always come from the same set.
    if (this.topImage == null || this.bottomImage == null) {
      this.bottomImage = archive.getImage("0_b.png");
      this.topImage = archive.getImage("0_t.png");
    }
    this.backgroundImage = archive.getImage("bg.png");
    this.pointerImage = archive.getImage("pointer.png");
    statusImage = archive.getImage("status.png");
    // Index 0, 1 and 2 are read from a.png, d.png and s.png; code that uses iconImages relies on
    // this order.
    iconImages = new Image[3];
    iconImages[0] = archive.getImage("a.png");
    iconImages[1] = archive.getImage("d.png");
    iconImages[2] = archive.getImage("s.png");
    upImage = archive.getImage("up.png");
    downImage = archive.getImage("down.png");
    this.missImage = archive.getImage("miss.png");
    this.statusBorderImage = archive.getImage("statusBorder.png");
    this.angryImage = archive.getImage("angry.png");
    super.showProgress(20);
    GameCanvas.instance.flush();
    // The position and pose come from equippedItems[0] alone, because every party member is moved
    // back to this one spot when the battle ends.
    this.unitCoords = new int[2];
    this.unitCoords[0] = GameData.equippedItems[0].getX();
    this.unitCoords[1] = GameData.equippedItems[0].getY();
    this.savedAction = GameData.equippedItems[0].action;
    this.savedDirection = GameData.equippedItems[0].getDirection();
    this.savedLoops = GameData.equippedItems[0].getLoops();
    // Party units are set up before enemies; setupEnemies then leaves selectedIndex on the last
    // enemy slot that is present.
    this.setupPlayerUnits();
    this.setupEnemies();
    // The current music id is saved even when the stage keeps playing it, so onHide always has a
    // value to restore.
    this.savedMusic = GameData.currentMusicId;
    // A negative musicId leaves the field music playing during the battle.
    if (this.stageInfo.musicId >= 0) {
      GameData.playMusic(this.stageInfo.musicId, -1);
    }
    super.showProgress(100);
    GameCanvas.instance.flush();
    loading = false;
    long wait;
    // The loading screen stays up for at least 1.5 seconds. For example, if loading took 400 ms
    // the thread sleeps 1100 ms more, and if it took 1500 ms or longer it still sleeps 100 ms.
    DrawUtil.sleep(((wait = 1500L - (System.currentTimeMillis() - startTime)) <= 0L) ? 100L : wait);
  }

  /**
   * 戦闘終了時の後片付け
   */
  public final void onHide() {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return;
    }
    // onHide runs in the opposite order to onShow: it shows progress, drops the battle images,
    // restores the units, reloads the field and then restores the music.
    loading = true;
    GameData.pickRandomTip();
    super.showProgress(0);
    super.onHide();
    bottomImage = null;
    topImage = null;
    backgroundImage = null;
    pointerImage = null;
    statusImage = null;
    iconImages = null;
    statusImage = null;
    iconImages = null;
    upImage = null;
    downImage = null;
    this.unitEffects = null;
    commandMenu = null;
    // ユニットを戦闘前の状態に戻す
    for (int i = 0; i < GameData.equippedItems.length; i++) {
      // A unit that fell in battle leaves with stat 2 set to 1 rather than staying dead.
      if (this.playerUnits[i].isDead()) {
        this.playerUnits[i].setStat((byte) 2, 1);
      }
      this.playerUnits[i].setAction(this.savedAction, this.savedLoops);
      this.playerUnits[i].setDirection(this.savedDirection);
      // Every member is put on the leader's saved coordinates, so the party stands on one spot on
      // the field again.
      GameData.equippedItems[i].setX(this.unitCoords[0]);
      GameData.equippedItems[i].setY(this.unitCoords[1]);
    }
    // Makes the field player follow the leader actor again after the battle moved it to a battle
    // slot.
    GameData.player.followActor(GameData.equippedItems[0]);
    this.playerUnits = null;
    // Empty enemy slots stay null, so only the monsters that were read in setupEnemies are
    // released.
    for (int i = 0; i < this.enemyUnits.length; i++) {
      if (this.enemyUnits[i] != null) {
        this.enemyUnits[i].release();
      }
    }
    this.enemyUnits = null;
    super.showProgress(30);
    GameCanvas.instance.flush();
    long startTime = System.currentTimeMillis();
    GameData.player.loadTiles();
    GameData.player.detachObjects();
    super.showProgress(60);
    GameCanvas.instance.flush();
    GameData.player.stepObjects();
    super.showProgress(100);
    GameCanvas.instance.flush();
    // The map object whose id equals currentMapId is made inactive, visible and not solid, so the
    // object that started this battle cannot be collided with again right away.
    short objectId = GameData.currentMapId;
    MapObject mapObject;
    if ((mapObject = GameData.player.findObject(objectId)) != null) {
      mapObject.setActive(false);
      mapObject.setVisible(true);
      mapObject.setSolid(false);
    }
    // finish() is called before the music is restored, so whatever the stage does on ending runs
    // while the battle music is still set.
    this.stageInfo.finish();
    GameData.playMusic(this.savedMusic, -1);
    long wait;
    // Same minimum 1.5-second wait as in onShow, but here loading is cleared only after the sleep,
    // so the overlay stays up for the whole wait.
    DrawUtil.sleep(((wait = 1500L - (System.currentTimeMillis() - startTime)) <= 0L) ? 100L : wait);
    loading = false;
  }

  /**
   * 敵ユニットの初期化
   */
  private void setupEnemies() {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return;
    }
    // There are always three slots. A stage enemy id of 0 leaves its slot null, so every loop over
    // enemyUnits has to skip nulls.
    this.enemyUnits = new Monster[3];
    this.enemyUnits[0] = (this.stageInfo.enemyId1 == 0) ? null : GameData.readMonsterDef(this.stageInfo.enemyId1);
    this.enemyUnits[1] = (this.stageInfo.enemyId2 == 0) ? null : GameData.readMonsterDef(this.stageInfo.enemyId2);
    this.enemyUnits[2] = (this.stageInfo.enemyId3 == 0) ? null : GameData.readMonsterDef(this.stageInfo.enemyId3);
    int count = 0;
    int levelSum = 0;
    for (int k = 0; k < this.enemyUnits.length; k++) {
      if (this.enemyUnits[k] != null) {
        // After the loop, selectedIndex points at the highest slot that holds a monster, which
        // gives the target cursor its first position.
        this.selectedIndex = k;
        // Stat 0 is summed and then averaged into averageLevel, which the flee chance compares
        // with the fleeing unit's stat 0.
        levelSum += this.enemyUnits[k].getStat(0);
        count++;
        this.unitEffects.put(this.enemyUnits[k], new Vector());
        // The monster is placed at its fixed slot and its gauge is reset, so every monster starts
        // filling from empty when state 3 first runs.
        this.enemyUnits[k].setArchive(null);
        this.enemyUnits[k].setAction(0, -1);
        this.enemyUnits[k].setX(enemySlots[k][0]);
        this.enemyUnits[k].setY(enemySlots[k][1]);
        this.enemyUnits[k].resetGauge();
      }
    }
    // Integer average. For example, monsters with stat 0 equal to 5 and 8 give 13 / 2 = 6.
    this.averageLevel = levelSum / count;
  }

  public final void paint(Graphics g) {
    if (guardSeed3 != ChecksumTable.checksums[3]) {
      return;
    }
    // The background is drawn in both cases, so the loading overlay sits on top of it.
    drawBackground(g);
    if (loading) {
      drawOverlay(g, overlayImage);
      return;
    }
    if (this.topImage != null)
      g.drawImage(this.topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    // The bottom image starts at the top image's height; this uses topImage even though only
    // bottomImage was checked, so the two halves must be loaded as a pair, as onShow makes sure.
    if (this.bottomImage != null)
      g.drawImage(this.bottomImage, 0, this.topImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    int dx;
    int dy;
    // Each status panel has the size of bg.png. Without it a square of a third of the screen width
    // is used; for example, a 240-pixel screen gives 80 by 80.
    if (this.backgroundImage != null) {
      dx = this.backgroundImage.getWidth();
      dy = this.backgroundImage.getHeight();
    }
    else {
      dx = GameCanvas.screenWidth / 3;
      dy = GameCanvas.screenWidth / 3;
    }
    // 味方ステータス欄
    for (int i = 0; i < 3; i++) {
      int offsetX = i * dx;
      int offsetY = GameCanvas.screenHeight - dy;
      Combatant unit = this.playerUnits[i];
      if (this.backgroundImage != null)
        g.drawImage(this.backgroundImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
      else {
        g.setColor(15454341);
        g.fillRect(offsetX, offsetY, GameCanvas.screenWidth / 3, GameCanvas.screenWidth / 3);
      }
      if (unit != null) {
        int gaugeX = offsetX + 5;
        int gaugeY = offsetY + 4;
        // The gauge (0 to 100) is scaled to 27 pixels. For example, gauge 50 gives 50 * 27 / 100 =
        // 13 filled columns.
        int gauge = unit.getGauge();
        g.setColor(0);
        g.fillRect(gaugeX, gaugeY, 27, 6);
        int fill = gauge * 27 / 100;
        int endColor = 16775680;
        if (fill != 0) {
          // 開始色から終了色へ列ごとに色を変える
          int stepRed;
          // A step that works out to 0 is replaced by a fixed step of -1 or +1, so every channel
          // still changes from column to column.
          if ((stepRed = 0 / fill) == 0) {
            stepRed = -1;
          }
          int stepGreen;
          if ((stepGreen = 180 / fill) == 0) {
            stepGreen = 1;
          }
          int stepBlue;
          if ((stepBlue = -1 / fill) == 0) {
            stepBlue = -1;
          }
          int color = 16729601;
          // Each column is drawn in the current color, and then the next color is made from the
          // start values (red 255, green 70, blue 1) plus col times each step, with every channel
          // clamped to 0..255. Once the color equals endColor it stops changing.
          for (int col = 0; col < fill; col++) {
            g.setColor(color);
            g.drawLine(gaugeX + col, gaugeY, gaugeX + col, gaugeY + 6 - 1);
            if (color != endColor) {
              int red;
              if ((red = 255 + col * stepRed) > 255) {
                red = 255;
              } else if (red < 0) {
                red = 0;
              }
              int green;
              if ((green = 70 + col * stepGreen) > 255) {
                green = 255;
              } else if (green < 0) {
                green = 0;
              }
              int blue;
              if ((blue = 1 + col * stepBlue) > 255) {
                blue = 255;
              } else if (blue < 0) {
                blue = 0;
              }
              color = red << 16 | green << 8 | blue;
            }
          }
        }
        // The charge bar is drawn 9 pixels below the gauge, which leaves space for the 6-pixel
        // gauge and a gap.
        gaugeY += 9;
        drawBar(g, 27, gaugeX, gaugeY, unit.getCharge(), GameData.chargeBarColors);
        // 能力ボーダー
        g.drawImage(GameData.statusImage, offsetX + 6, offsetY + 18, Graphics.TOP | Graphics.LEFT);
        int textX = offsetX + 23;
        int textY = offsetY + 23;
        // The number is drawn first and the bar just below it, at 6 pixels right of the number's
        // left edge.
        DrawUtil.drawNumber(g, GameData.hudImage, unit.getStat(2), textX, textY);
        textY += GameData.hudImage.getHeight();
        // The bars show current value against maximum as a percentage: stats 2/3 with hpBarColors,
        // 4/5 with mpBarColors, 6/7 with spBarColors.
        drawBar(g, 27, textX + 6, textY, unit.getStat(2) * 100 / unit.getStat(3), GameData.hpBarColors);
        // drawBar draws a bar c.length + 2 pixels high, so moving down by that amount puts the
        // next number right under the frame of the bar.
        textY += 2 + GameData.hpBarColors.length;
        DrawUtil.drawNumber(g, GameData.hudImage, unit.getStat(4), textX, textY);
        textY += GameData.hudImage.getHeight();
        drawBar(g, 27, textX + 6, textY, unit.getStat(4) * 100 / unit.getStat(5), GameData.mpBarColors);
        textY += 2 + GameData.mpBarColors.length;
        DrawUtil.drawNumber(g, GameData.hudImage, unit.getStat(6), textX, textY);
        drawBar(g, 27, textX + 6, textY + GameData.hudImage.getHeight(),
            unit.getStat(6) * 100 / unit.getStat(7), GameData.spBarColors);
        // The portrait is anchored near the panel's right side; the offsets are fixed relative to
        // the panel's corner.
        unit.drawPortrait(g, offsetX + 59 - 12, offsetY + 21 + 5, (short) 20);
      }
    }
    // The side that is acting is drawn last, so its units appear on top of the other side.
    if (this.playerTurn) {
      paintUnits(g, this.enemyUnits, this.currentUnit);
      paintUnits(g, this.playerUnits, this.currentUnit);
    }
    else {
      paintUnits(g, this.playerUnits, this.currentUnit);
      paintUnits(g, this.enemyUnits, this.currentUnit);
    }
    // 行動中のユニットは最前面
    if (this.currentUnit != null)
      this.currentUnit.paint(g, this.currentUnit.getX(), this.currentUnit.getY());
    // Overlay actors such as skill effects are drawn after every unit, including the acting one,
    // so spell sprites cover the units.
    if (this.extraUnits != null) {
      for (int i = 0; i < this.extraUnits.length; i++)
        if (this.extraUnits[i] != null)
          this.extraUnits[i].paint(g, this.extraUnits[i].getX(), this.extraUnits[i].getY());
    }
    // Status icons are hidden in state 1, while attack and skill animations play.
    if (this.state != 1) {
      for (int i = 0; i < this.enemyUnits.length; i++) {
        // Monster icons are centered above the sprite's top. Party icons sit to the left of the
        // sprite, three quarters of its height up, and are drawn mirrored.
        if (this.enemyUnits[i] != null && !this.enemyUnits[i].isDead() && this.enemyUnits[i].animation != null)
          this.paintStatusIcon(g, this.enemyUnits[i],
              this.enemyUnits[i].getX() + this.enemyUnits[i].width / 2,
              this.enemyUnits[i].getY() - this.enemyUnits[i].height, false);
      }
      for (int i = 0; i < this.playerUnits.length; i++) {
        if (this.playerUnits[i] != null && !this.playerUnits[i].isDead() && this.playerUnits[i].animation != null)
          this.paintStatusIcon(g, this.playerUnits[i],
              this.playerUnits[i].getX() - this.playerUnits[i].width / 2 - this.statusBorderImage.getWidth() / 2,
              this.playerUnits[i].getY() - this.playerUnits[i].height * 3 / 4, true);
      }
    }
    if (this.currentUnit != null)
      TextRenderer.drawText(g, 0, this.currentUnit.name, GameCanvas.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
    // paintContent is called last, so whatever it draws lies over the whole battle scene.
    paintContent(g);
  }

  private static void paintUnits(Graphics g, Actor[] actors, Actor skip) {
    if (guardSeed2 != ChecksumTable.checksums[2]) {
      return;
    }
    // A null array draws nothing. The skip actor is left out because paint draws the acting unit
    // separately afterwards, on top of everything.
    if (actors == null) return;
    for (int i = 0; i < actors.length; i++) {
      if (actors[i] != null && actors[i] != skip)
        actors[i].paint(g, actors[i].getX(), actors[i].getY());
    }
  }

  /**
   * ゲージ描画
   * @param g グラフィックス
   * @param dx 横幅
   * @param x X座標
   * @param y Y座標
   * @param i 割合（0〜100）
   * @param c 行ごとの色
   */
  public static void drawBar(Graphics g, int dx, int x, int y, int i, int[] c) {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return;
    }
    // With no row colors nothing is drawn, not even the dark frame.
    if (c == null)
      return;
    // The frame is filled before the value checks, so an empty or zero value still shows a dark
    // trough 2 pixels taller than the rows.
    g.setColor(3739672);
    g.fillRect(x, y, dx, c.length + 2);
    if (i <= 0)
      return;
    if (i > 100)
      i = 100;
    // The fill uses the inner width. For example, dx 27 and i 50 give 25 * 50 / 100 = 12, so each
    // row goes from x+1 to x+12. Values above 100 are clamped and fill all 25 inner pixels.
    int length = (dx - 2) * i / 100;

    for (int j = 0; j < c.length; j++) {
      g.setColor(c[j]);
      g.drawLine(x + 1, y + 1 + j, x + length, y + 1 + j);
    }
  }

  /**
   * 召喚したユニットを選んだ枠に配置する
   */
  private void placeUnit() {
    if (guardSeed3 != ChecksumTable.checksums[3]) {
      return;
    }
    // nextState 1 makes onKey enter the effect-wait state once the layers are closed, so the
    // summon animation plays before the next gauge scan.
    nextState = 1;
    // Every layer in the stack is closed, not only the slot dialog, because the item menu and the
    // command menu are still open beneath it.
    Vector layers = stack();
    for (int i = 0; i < layers.size(); i++) {
      ((Layer) layers.elementAt(i)).close();
    }
    // The item's power is taken from stat 6 (the third bar in the panel) before the monster is
    // read.
    this.currentUnit.addStat((byte) 6, -((Material) this.currentAction).power);
    Monster monster;
    // A negative param holds the monster id. For example, param -12 reads monster 12.
    if ((monster = GameData.readMonsterDef((short) -this.currentAction.param)) == null)
      return;
    GameData.useItem(this.currentAction, 1);
    // Dialog choice 0 or 1 is mapped to party slot 3 or 4, the two summon slots.
    int slot = this.activeDialog.getSelectedIndex();
    slot += 3;
    // A monster that is replaced loses its effect queue, and if it is still alive it goes back to
    // the inventory under its negative id, as captures do.
    if (this.playerUnits[slot] != null) {
      this.unitEffects.remove(this.playerUnits[slot]);
      // 生きている召喚ユニットはアイテムに戻す
      if (!this.playerUnits[slot].isDead())
        GameData.getItemSlotValue(-this.playerUnits[slot].id, 1);
    }
    this.playerUnits[slot] = monster;
    // summoned marks the monster as belonging to the party. It joins with no archive and is placed
    // at its slot's coordinates.
    this.playerUnits[slot].summoned = true;
    this.playerUnits[slot].setArchive(null);
    this.playerUnits[slot].setAction(-1, -1);
    this.playerUnits[slot].setX(unitSlots[slot][0]);
    this.playerUnits[slot].setY(unitSlots[slot][1]);
    // The new monster needs its own queue before any later addEffect or onKey pass uses it as a
    // key.
    this.unitEffects.put(this.playerUnits[slot], new Vector());
    Combatant summoner = this.currentUnit;
    // All steps go into the summoner's queue, so they play one after another: the monster's
    // entrance, the summoner's pose 17, its idle pose, effect 1002 drawn 25 pixels below the slot,
    // and finally the monster's action 0.
    if (summoner != null) {
      if (this.playerUnits[slot] != null && !this.playerUnits[slot].isDead())
        this.addEffect(summoner, GameMap.playAction(this.playerUnits[slot], -1, -1, -1, null, false));
      this.addEffect(summoner, GameMap.playAction(summoner, 17, 0, 8, null, false));
      this.addEffect(summoner, buildIdlePose(summoner));
      this.addEffect(summoner, GameMap.playEffect(1002, unitSlots[slot][0], (short) (unitSlots[slot][1] + 25), 2));
      this.addEffect(summoner, GameMap.playAction(this.playerUnits[slot], 0, -1, -1, null, true));
    }
  }

  public final void onResult(Layer layer) {
    if (guardSeed4 != ChecksumTable.checksums[4]) {
      return;
    }
    // The chosen command is found by comparing the menu's title with the message strings that
    // showCommandMenu put into it.
    if (layer == this.commandMenu) {
      String cmd;
      if ((cmd = this.commandMenu.getTitle()).equals(GameData.messages[16])) {
        // 通常攻撃
        if (this.selectedIndex >= this.enemyUnits.length
            || this.enemyUnits[this.selectedIndex] == null
            || this.enemyUnits[this.selectedIndex].isDead())
          this.selectedIndex = cycleIndex(this.selectedIndex, this.enemyUnits, false);
        // targetSide 1 makes the board pick from enemyUnits, and targetScope 1 means a single
        // target.
        this.targetSide = 1;
        this.targetScope = 1;
        this.mode = 0;
        this.showTargetMenu();
      }
      else if (cmd.equals(GameData.messages[17])) {
        // These checks return without closing the command menu, so after the message times out the
        // player is back in the same menu.
        if (this.currentUnit.isSealed()) {
          Dialog box;
          (box = Dialog.create(GameData.messages[61], 3000L, null)).setListener(this);
          push(box);
          return;
        }
        // The special needs a full charge; any charge below 100 shows message 62 instead.
        if (this.currentUnit.getCharge() != 100) {
          Dialog box;
          (box = Dialog.create(GameData.messages[62], 2000L, null)).setListener(this);
          push(box);
          return;
        }
        this.showSpecialMenu();
      }
      else if (cmd.equals(GameData.messages[18])) {
        // 逃走
        if (this.isRandomBattle()) {
          Combatant unit = this.currentUnit;
          boolean success;
          if (unit != null) {
            int level;
            int rate;
            // The chance depends on how the unit's stat 0 compares with the enemies' average. The
            // same value gives 100 - 2500/50 = 50%; a unit 10 above gives 100 - 2500/60 = 59%; a
            // unit 5 below gives 2500/55 = 45%.
            if ((level = unit.getStat(0)) >= this.averageLevel) {
              rate = 100 - 2500 / (level - this.averageLevel + 50);
            } else {
              rate = 2500 / (50 - level + this.averageLevel);
            }
            success = DrawUtil.random(100) < rate;
          } else {
            success = false;
          }
          Layer message;
          if (success) {
            message = Dialog.create(GameData.messages[27], 3000L, null);
            // On success, state 2 runs the result handling with neither side wiped out, which only
            // returns summons and leaves. On failure the turn simply ends through state 1.
            this.nextState = 2;
          }
          else {
            message = Dialog.create(GameData.messages[63], 3000L, null);
            this.nextState = 1;
          }
          message.setListener(this);
          push(message);
          this.commandMenu.close();
          return;
        }
        Dialog box;
        (box = Dialog.create(GameData.messages[64], 3000L, null)).setListener(this);
        push(box);
        return;
      }
      else if (cmd.equals(GameData.messages[7])) {
        if (this.currentUnit.isSealed()) {
          Dialog box;
          (box = Dialog.create(GameData.messages[71], 3000L, null)).setListener(this);
          push(box);
          return;
        }
        this.showSkillMenu();
      }
      else if (cmd.equals(GameData.messages[60])) {
        // 防御
        this.currentUnit.setAction(9, 0);
        this.nextState = 1;
        this.currentUnit.defending = true;
      }
      else if (cmd.equals(GameData.messages[8])) {
        this.showItemMenu();
      }
      else if (cmd.equals(GameData.getMessage(77))) {
        // 捕獲
        if (this.selectedIndex >= this.enemyUnits.length
            || this.enemyUnits[this.selectedIndex] == null
            || this.enemyUnits[this.selectedIndex].isDead())
          this.selectedIndex = cycleIndex(this.selectedIndex, this.enemyUnits, false);
        this.targetSide = 1;
        this.targetScope = 1;
        this.mode = 4;
        this.showTargetMenu();
      }
      else if (cmd.equals(GameData.getMessage(25))) {
        Image[] icons = new Image[1];
        icons[0] = GameData.itemIcons[3];
        MenuEntry[] candidates = new MenuEntry[1];
        candidates[0] = new ItemChoice(this, this.currentUnit);
        this.itemMenu = new IconMenu(icons, candidates, (GameCanvas.screenWidth << 2) / 5, GameCanvas.screenHeight * 3 / 4, null);
        this.itemMenu.setListener(this);
        push(this.itemMenu);
      }
      // Every branch that did not return above closes the command menu, because it was replaced by
      // a submenu, the board, or the end of the turn.
      this.commandMenu.close();
      return;
    }
    // The board reports a choice by closing with a result; selectedIndex has already been moved by
    // the board through the static setters.
    if (layer == this.boardRenderer) {
      // targetSide decides which side selectedIndex indexes.
      if (this.targetSide == 1)
        this.targetUnit = this.enemyUnits[this.selectedIndex];
      else
        this.targetUnit = this.playerUnits[this.selectedIndex];
      switch (this.mode) {
        case 0:
          // The plain attack queues its whole animation, including movement and damage, on the
          // attacker's queue.
          this.performAttack(this.currentUnit, this.targetUnit);
          break;
        case 1: {
          Combatant caster = this.currentUnit;
          Combatant target = this.targetUnit;
          Skill skill = this.currentSkill;
          // targetScope 0 hits the whole side and 1 a single target, which must then exist.
          if (caster != null && skill != null && (skill.targetScope != 1 || target != null)) {
            this.addEffect(caster, GameMap.playAction(caster, 16, -1, 8, null, false));
            short effectX = 0;
            short effectY = 0;
            switch (skill.targetScope) {
              case 0:
                // A skill that hits the whole side is drawn at a third of the screen width and
                // half its height, over the enemy side; a single-target skill is drawn on the
                // target.
                effectX = (short) (GameCanvas.screenWidth / 3);
                effectY = (short) (GameCanvas.screenHeight / 2);
                break;
              case 1:
                effectX = (short) target.getX();
                effectY = (short) target.getY();
                break;
              default:
                break;
            }
            // The sprite is named "r" plus the effect id and removes itself when done. addOverlay
            // makes paint draw it above the units, and checkSkillHits reads its frames.
            this.skillEffect = new SpriteEffect("r" + skill.effectId);
            this.skillEffect.setX(effectX);
            this.skillEffect.setY(effectY);
            this.skillEffect.setArchive(null);
            this.skillEffect.setAutoRemove(true);
            this.skillEffect.setAction(-1, -1);
            this.addOverlay(this.skillEffect);
            this.addEffect(caster, GameMap.playAction(this.skillEffect, 0, 0, -1, null, false));
            // The side is taken from skill.side: 1 means enemyUnits and any other value
            // playerUnits. targetSide is not used here.
            Combatant[] targets = skill.side == 1 ? this.enemyUnits : this.playerUnits;
            this.addEffect(caster, GameMap.useAction(skill, caster, target, targets));
            GameMap[][] hitSteps = null;
            switch (skill.targetScope) {
              case 0:
                // Every slot gets an entry; buildHitSteps returns null for empty or dead slots, so
                // those slots add nothing to the parallel step.
                hitSteps = new GameMap[targets.length][];
                for (int i = 0; i < targets.length; i++) {
                  hitSteps[i] = this.buildHitSteps(skill, caster, targets[i]);
                }
                break;
              case 1:
                hitSteps = new GameMap[1][];
                hitSteps[0] = this.buildHitSteps(skill, caster, target);
                break;
              default:
                break;
            }
            this.addEffect(caster, GameMap.parallel(hitSteps));
            this.addEffect(caster, buildIdlePose(caster));
          }
          break;
        }
        case 2:
          this.performSpecial(this.currentUnit, this.targetUnit, this.enemyUnits, this.currentAttack);
          // The charge is emptied as soon as the special is queued, so it has to fill again before
          // the next special.
          this.currentUnit.setCharge(0);
          break;
        case 3: {
          // The item count drops by one before the checks below run.
          GameData.useItem(this.currentAction, 1);
          Combatant user = this.currentUnit;
          Combatant target = this.targetUnit;
          // The side comes from targetSide as set for this item, so items can aim at either side.
          Combatant[] targets = this.targetSide == 1 ? this.enemyUnits : this.playerUnits;
          Item item = this.currentAction;
          if (user != null && item != null && (item.targetScope != 0 || targets != null)
              && (item.targetScope != 1 || target != null)) {
            this.addEffect(user, GameMap.playAction(user, 17, 0, 8, null, false));
            this.addEffect(user, buildIdlePose(user));
            this.addEffect(user, GameMap.useAction(item, user, target, targets));
            this.addEffect(user, this.buildActionEffect(target, targets, item));
          }
          break;
        }
        // A capture can only succeed in a battle with flag bit 1 set, and only when the catcher's
        // stat 0 is at least the target's and the target's HP is below 50%.
        case 4: {
          boolean captured;
          if (this.isRandomBattle()) {
            Combatant catcher = this.currentUnit;
            Combatant target = this.targetUnit;
            boolean success;
            if (catcher != null && target != null) {
              int levelDiff = catcher.getStat(0) - target.getStat(0);
              int hpPercent = target.getHpPercent();
              // The chance is (50 + diff*2/100) * (50 - hp%) * 2 / 100. For example, a difference
              // of 10 adds 20/100 = 0, and 20% HP gives 50 * 30 * 2 / 100 = 30, so the capture
              // succeeds when random(100) is at most 30. The difference term adds 1 only once diff
              // reaches 50.
              success = levelDiff >= 0 && hpPercent < 50
                  ? ((50 + levelDiff * 2 / 100) * (50 - hpPercent) << 1) / 100 >= DrawUtil.random(100)
                  : false;
            } else {
              success = false;
            }
            if (success) {
              captured = true;
              // A captured monster is added to the inventory under its negative id, the same form
              // placeUnit reads back.
              GameData.getItemSlotValue(-this.targetUnit.id, 1);
            } else {
              captured = false;
            }
          } else {
            captured = false;
          }
          Combatant catcher = this.currentUnit;
          Combatant target = this.targetUnit;
          if (catcher != null && target != null) {
            int popupY = target.getY() - target.height / 2;
            this.addEffect(catcher, GameMap.playAction(catcher, 17, 1, 8, null, false));
            this.addEffect(catcher, buildIdlePose(catcher));
            if (captured) {
              // On success, the target's action 3 and its move to the catcher run in parallel,
              // then a message is shown and a changeStat step on stat 2 follows.
              GameMap[][] steps = new GameMap[2][1];
              steps[0][0] = GameMap.playAction(target, 3, 0, -1, null, false);
              steps[1][0] = GameMap.moveTo(catcher.getX(), catcher.getY(), target, 2, 1);
              this.addEffect(catcher, GameMap.parallel(steps));
              this.addEffect(catcher, GameMap.showMessage(
                  GameData.getMessage(77) + GameData.getMessage(78), (byte) 0));
              this.addEffect(catcher, GameMap.changeStat(target, (byte) 2, (short) 0, (byte) 1));
              break;
            }
            // On failure, a miss image rises above the target, followed by the failure message.
            int missX = target.getX() - this.missImage.getWidth() / 2;
            FloatingText miss = FloatingText.fromImage(this.missImage, missX, popupY);
            addActor(miss);
            this.addEffect(catcher, GameMap.moveTo(missX, popupY - target.height / 2, miss, 2, 1));
            this.addEffect(catcher, GameMap.showMessage(
                GameData.getMessage(77) + GameData.getMessage(79), (byte) 0));
          }
          break;
        }
        case 5:
          this.performTechnique(this.currentUnit, this.targetUnit);
          break;
        default:
          break;
      }
      // Whatever the mode, the turn goes on to state 1 so the queued effects play, and the board
      // is closed.
      this.nextState = 1;
      this.boardRenderer.close();
      return;
    }
    // The summon slot dialog is recognized by reference; its choice goes straight to placeUnit.
    if (layer == this.activeDialog) {
      this.placeUnit();
      return;
    }
    // Any other layer that reports a result, such as a message dialog, is simply closed.
    layer.close();
  }

  public final void onRemove(Layer layer) {
    if (guardSeed2 != ChecksumTable.checksums[2]) {
      return;
    }
    // Layers are taken off the stack when they report removal, whichever layer it is.
    removeLayer(layer);
  }

  /**
   * アイテム・スキルの対象ごとの演出
   */
  private GameMap buildActionEffect(Combatant target, Combatant[] targets, Item action) {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return null;
    }
    // Scope 0 needs the targets array and scope 1 needs a single target; any other scope, or a
    // failed check, gives null.
    if (action != null && (action.targetScope != 0 || targets != null) && (action.targetScope != 1 || target != null)) {
      GameMap[][] steps;
      switch (action.targetScope) {
        case 0:
          steps = new GameMap[targets.length][];
          for (int i = 0; i < targets.length; i++) {
            // Empty slots, and dead slots unless canTargetDead allows them, leave a null entry in
            // steps, so those slots add nothing to the parallel step.
            if (targets[i] != null && (!targets[i].isDead() || action.canTargetDead())) {
              steps[i] = this.buildTargetSteps(targets[i], action);
            }
          }
          break;
        case 1:
          steps = new GameMap[1][];
          steps[0] = this.buildTargetSteps(target, action);
          break;
        default:
          return null;
      }
      return GameMap.parallel(steps);
    }
    return null;
  }

  private GameMap[] buildTargetSteps(Combatant target, Item action) {
    if (guardSeed6 != ChecksumTable.checksums[6]) {
      return null;
    }
    if (action != null && target != null) {
      Vector steps = new Vector();
      GameMap first;
      // With side 1 the target plays action 2; with any other side, effect 576 is played at the
      // target's position.
      if (action.side == 1) {
        first = GameMap.playAction(target, 2, 0, 0, null, false);
      } else {
        first = GameMap.playEffect(576, (short) target.getX(), (short) target.getY(), 0);
      }
      steps.addElement(first);
      Actor[] effects;
      // The item's effect actors, if any, are added to the scene and all rise by half the target's
      // height together. The target then goes back to its idle pose, so the result has two or
      // three steps.
      if ((effects = action.createEffects(null, target)) != null) {
        for (int i = 0; i < effects.length; i++) {
          addActor(effects[i]);
        }
        GameMap[][] moves = new GameMap[effects.length][1];
        for (int i = 0; i < moves.length; i++) {
          moves[i][0] = GameMap.moveTo(effects[i].getX(), effects[i].getY() - target.height / 2, effects[i], 2, 1);
        }
        steps.addElement(GameMap.parallel(moves));
      }
      steps.addElement(buildIdlePose(target));
      GameMap[] result = new GameMap[steps.size()];
      steps.copyInto(result);
      return result;
    }
    return null;
  }

  /**
   * 相手の横まで移動して攻撃する（fromRight が真なら右側から）
   */
  private void performMonsterAttack(Combatant attacker, Combatant target, boolean fromRight) {
    if (guardSeed3 != ChecksumTable.checksums[3]) {
      return;
    }
    if (attacker != null && target != null) {
      int startX = attacker.getX();
      int startY = attacker.getY();
      // A miss happens when DrawUtil.random(100) is above 95, or above 20 when the attacker is
      // blind.
      this.missed = DrawUtil.random(100) > 95 - (attacker.isBlind() ? 75 : 0);
      short destX;
      // The attacker moves so that its edge meets the target's edge. For example, a target at x 40
      // and 30 wide, and an attacker 20 wide, give 40 + 15 + 10 = 65 when coming from the right.
      if (fromRight) {
        destX = (short) (target.getX() + target.width / 2 + attacker.width / 2);
      } else {
        destX = (short) (target.getX() - target.width / 2 - attacker.width / 2);
      }
      this.addEffect(attacker, GameMap.moveTo(destX, target.getY(), attacker, 999, 2));
      // On a miss, the target first steps half its width away from the attacker; the move near the
      // end of the miss branch brings it back to its place.
      if (this.missed) {
        if (fromRight) {
          this.addEffect(attacker, GameMap.moveTo(target.getX() - target.width / 2, target.getY(), target, 4, 2));
        } else {
          this.addEffect(attacker, GameMap.moveTo(target.getX() + target.width / 2, target.getY(), target, 4, 2));
        }
      }
      this.addEffect(attacker, GameMap.playAction(attacker, 1, 0, 0, null, false));
      int popupY = target.getY() - target.height / 2;
      if (!this.missed) {
        // The damage is queued as a changeStat on stat 2, so HP only drops when the step runs,
        // after the approach and the swing.
        int damage = attacker.calcDamage(target, false);
        this.addEffect(attacker, GameMap.changeStat(target, (byte) 2, (short) -damage, (byte) 0));
        // Stat 13 gets the damage as a percent of the target's maximum, at least 1. For example,
        // 12 damage against a maximum of 60 gives 20.
        int percent = damage * 100 / this.targetUnit.getStat(3);
        this.addEffect(attacker, GameMap.changeStat(target, (byte) 13, (short) (percent <= 0 ? 1 : percent), (byte) 0));
        Image digits = GameData.arrowImage;
        // arrowImage holds ten digit glyphs side by side, so the number is centered by moving left
        // half its total width. For example, 123 with an 80-pixel strip moves 3 * 8 / 2 = 12
        // pixels.
        int popupX = target.getX() - String.valueOf(damage).length() * digits.getWidth() / 10 / 2;
        Actor[] popups = new Actor[1];
        popups[0] = FloatingText.fromNumber(damage, popupX, popupY, GameData.arrowImage);
        addActor(popups[0]);
        GameMap[] steps;
        if ((steps = this.buildPopupSteps(popups, target)) != null) {
          for (int i = 0; i < steps.length; i++) {
            this.addEffect(attacker, steps[i]);
          }
        }
      } else {
        int missX = target.getX() - this.missImage.getWidth() / 2;
        FloatingText miss = FloatingText.fromImage(this.missImage, missX, popupY);
        addActor(miss);
        this.addEffect(attacker, GameMap.moveTo(missX, popupY - target.height / 2, miss, 2, 1));
        this.addEffect(attacker, GameMap.moveTo(target.getX(), target.getY(), target, 4, 2));
      }
      // The monster always goes back to its start position and to action 0, whether it hit or
      // missed.
      this.addEffect(attacker, GameMap.moveTo((short) startX, (short) startY, attacker, 999, 2));
      this.addEffect(attacker, GameMap.playAction(attacker, 0, -1, -1, null, false));
    }
  }

  private void performSpecial(Combatant user, Combatant target, Combatant[] targets, Armor special) {
    if (guardSeed7 != ChecksumTable.checksums[7]) {
      return;
    }
    // Like items, scope 0 needs the targets array and scope 1 a single target.
    if (user != null && special != null && (special.targetScope != 0 || targets != null)
        && (special.targetScope != 1 || target != null)) {
      int startX = user.getX();
      int startY = user.getY();
      this.addEffect(user, GameMap.playAction(user, 13, -1, -1, null, false));
      short destX = 0;
      short destY = 0;
      // An attack on the whole side is made from the screen center; a single-target attack is made
      // from the target's right, measured from targetUnit.
      switch (special.targetScope) {
        case 0:
          destX = (short) GameCanvas.centerX;
          destY = (short) GameCanvas.centerY;
          break;
        case 1:
          destX = (short) (this.targetUnit.getX() + this.targetUnit.width / 2 + user.width / 2);
          destY = (short) this.targetUnit.getY();
          break;
        default:
          break;
      }
      this.addEffect(user, GameMap.moveTo(destX, destY, user, 8, 2));
      // The special plays its own animation id. checkSpecialHits watches the frames of this
      // animation to make the targets flinch.
      this.addEffect(user, GameMap.playAction(user, special.animationId, 0, 8, null, false));
      this.addEffect(user, GameMap.useAction(special, user, target, targets));
      GameMap[][] hitSteps = null;
      switch (special.targetScope) {
        case 0:
          hitSteps = new GameMap[targets.length][];
          for (int i = 0; i < targets.length; i++) {
            hitSteps[i] = this.buildHitSteps(special, user, targets[i]);
          }
          break;
        case 1:
          hitSteps = new GameMap[1][];
          hitSteps[0] = this.buildHitSteps(special, user, target);
          break;
        default:
          break;
      }
      // The user plays action 14, then walks back to where it started and goes to its idle pose
      // after all hit popups have run.
      this.addEffect(user, GameMap.parallel(hitSteps));
      this.addEffect(user, GameMap.playAction(user, 14, -1, -1, null, false));
      this.addEffect(user, GameMap.moveTo((short) startX, (short) startY, user, 8, 2));
      this.addEffect(user, buildIdlePose(user));
    }
  }

  private GameMap[] buildPopupSteps(Actor[] popups, Combatant target) {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return null;
    }
    // All popups rise by half the target's height in parallel, and then the target goes back to
    // its idle pose, so the result always has exactly two steps.
    if (target != null && popups != null) {
      Vector steps = new Vector();
      GameMap[][] moves = new GameMap[popups.length][1];
      for (int i = 0; i < popups.length; i++) {
        moves[i][0] = GameMap.moveTo(popups[i].getX(), popups[i].getY() - target.height / 2, popups[i], 2, 1);
      }
      steps.addElement(GameMap.parallel(moves));
      steps.addElement(buildIdlePose(target));
      GameMap[] result = new GameMap[steps.size()];
      steps.copyInto(result);
      return result;
    }
    return null;
  }

  /**
   * HP に応じた待機ポーズへ戻す演出
   */
  private static GameMap buildIdlePose(Combatant unit) {
    if (guardSeed6 != ChecksumTable.checksums[6]) {
      return null;
    }
    if (unit == null) {
      return null;
    }
    // Kind 8 units use monster actions, and all other kinds use the party actions that
    // updateIdleActions also uses (8 normal, 10 low HP).
    boolean isMonster = unit.kind == 8;
    GameMap[] steps = new GameMap[3];
    // Three checks run in order. Each one compares stat 2 with a threshold, and each has a pose
    // branch and a branch that loops back to the same check. For example, a maximum (stat 3) of 60
    // gives thresholds of 1, 12 and 11.
    steps[0] = GameMap.branchIf(unit, (byte) 2, (byte) 2, 1, null);
    steps[0].branches = new GameMap[2];
    if (isMonster) {
      steps[0].branches[0] = GameMap.playAction(unit, 3, 0, -1, null, false);
    } else {
      steps[0].branches[0] = GameMap.playAction(unit, 11, -1, -1, null, false);
    }
    steps[0].branches[1] = GameMap.loopTo(steps[0]);
    steps[1] = GameMap.branchIf(unit, (byte) 2, (byte) 2, (short) (unit.getStat(3) / 5), null);
    steps[1].branches = new GameMap[2];
    if (isMonster) {
      steps[1].branches[0] = GameMap.playAction(unit, 0, -1, -1, null, false);
    } else {
      steps[1].branches[0] = GameMap.playAction(unit, 10, -1, -1, null, false);
    }
    steps[1].branches[1] = GameMap.loopTo(steps[1]);
    steps[2] = GameMap.branchIf(unit, (byte) 2, (byte) 0, (short) (unit.getStat(3) / 5 - 1), null);
    steps[2].branches = new GameMap[2];
    if (isMonster) {
      steps[2].branches[0] = GameMap.playAction(unit, 0, -1, -1, null, false);
    } else {
      steps[2].branches[0] = GameMap.playAction(unit, 8, -1, -1, null, false);
    }
    steps[2].branches[1] = GameMap.loopTo(steps[2]);
    return GameMap.sequence(steps);
  }

  /**
   * 相手の右側まで移動して通常攻撃する
   */
  private void performAttack(Combatant attacker, Combatant target) {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return;
    }
    // The player's plain attack always comes from the target's right side, unlike
    // performMonsterAttack, which can approach from either side.
    if (attacker != null && target != null) {
      int startX = attacker.getX();
      int startY = attacker.getY();
      this.missed = DrawUtil.random(100) > 95 - (attacker.isBlind() ? 75 : 0);
      // A critical is rolled on its own, also when random(100) is above 95. It counts only if the
      // attack did not miss; then an angry mark rises above the attacker and swing 21 is used in
      // place of 15.
      boolean critical = DrawUtil.random(100) > 95;
      if (critical && !this.missed) {
        FloatingText angry = FloatingText.fromImage(this.angryImage, attacker.getX() - attacker.width / 2,
            attacker.getY() - attacker.height / 2);
        addActor(angry);
        this.addEffect(attacker, GameMap.moveTo(angry.getX(), angry.getY() - attacker.height, angry, 2, 1));
      }
      this.addEffect(attacker, GameMap.playAction(attacker, 13, -1, -1, null, false));
      this.addEffect(attacker,
          GameMap.moveTo((short) (target.getX() + target.width / 2 + attacker.width / 2), target.getY(), attacker, 8, 2));
      if (this.missed) {
        // On a miss, the target first steps half its width to the left; the miss branch below
        // moves it back afterwards.
        this.addEffect(attacker, GameMap.moveTo(target.getX() - target.width / 2, target.getY(), target, 4, 2));
      }
      if (!this.missed && critical) {
        this.addEffect(attacker, GameMap.playAction(attacker, 21, 0, 8, null, false));
      } else {
        this.addEffect(attacker, GameMap.playAction(attacker, 15, 0, 8, null, false));
      }
      int popupY = target.getY() - target.height / 2;
      if (this.missed) {
        int missX = target.getX() - this.missImage.getWidth() / 2;
        FloatingText miss = FloatingText.fromImage(this.missImage, missX, popupY);
        addActor(miss);
        this.addEffect(attacker, GameMap.moveTo(missX, popupY - target.height / 2, miss, 2, 1));
        this.addEffect(attacker, GameMap.moveTo(target.getX(), target.getY(), target, 4, 2));
      } else {
        // The critical flag is passed to calcDamage, so the damage formula itself decides how much
        // a critical adds.
        int damage = attacker.calcDamage(target, critical);
        this.addEffect(attacker, GameMap.changeStat(target, (byte) 2, (short) -damage, (byte) 0));
        Actor[] popups = new Actor[1];
        Image digits = GameData.arrowImage;
        // The popup is centered in the same way as in performMonsterAttack: a tenth of the strip
        // width per digit, halved.
        popups[0] = FloatingText.fromNumber(damage,
            target.getX() - String.valueOf(damage).length() * digits.getWidth() / 20, popupY, digits);
        for (int i = 0; i < popups.length; i++) {
          addActor(popups[i]);
        }
        GameMap[] steps;
        if ((steps = this.buildPopupSteps(popups, target)) != null) {
          for (int i = 0; i < steps.length; i++) {
            this.addEffect(attacker, steps[i]);
          }
        }
      }
      this.addEffect(attacker, GameMap.playAction(attacker, 14, -1, -1, null, false));
      this.addEffect(attacker, GameMap.moveTo((short) startX, (short) startY, attacker, 8, 2));
      this.addEffect(attacker, buildIdlePose(attacker));
    }
  }

  private void performTechnique(Combatant user, Combatant target) {
    if (guardSeed6 != ChecksumTable.checksums[6]) {
      return;
    }
    // No miss is rolled here, so missed keeps whatever value it has now; the end of each turn
    // resets it to false.
    if (user != null && target != null && this.currentTechnique != null) {
      int startX = user.getX();
      int startY = user.getY();
      this.addEffect(user, GameMap.playAction(user, 13, -1, -1, null, false));
      this.addEffect(user,
          GameMap.moveTo((short) (target.getX() + target.width / 2 + user.width / 2), target.getY(), user, 8, 2));
      if (this.missed) {
        this.addEffect(user, GameMap.moveTo(target.getX() - target.width / 2, target.getY(), target, 4, 2));
      }
      this.addEffect(user, GameMap.playAction(user, 21, 0, 8, null, false));
      // useAction gets no targets array, so a technique only ever affects the single target.
      this.addEffect(user, GameMap.useAction(this.currentTechnique, user, target, null));
      GameMap[] steps;
      if ((steps = this.buildHitSteps(this.currentTechnique, user, target)) != null) {
        for (int i = 0; i < steps.length; i++) {
          this.addEffect(user, steps[i]);
        }
      }
      this.addEffect(user, GameMap.playAction(user, 14, -1, -1, null, false));
      this.addEffect(user, GameMap.moveTo((short) startX, (short) startY, user, 8, 2));
      this.addEffect(user, buildIdlePose(user));
    }
  }

  private GameMap[] buildHitSteps(Item action, Combatant user, Combatant target) {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return null;
    }
    // Null or dead targets give null, so in a parallel step they contribute nothing.
    if (action != null && target != null && !target.isDead()) {
      Actor[] effects;
      if ((effects = action.createEffects(user, target)) == null) {
        return null;
      }
      // Null entries in the effects array are skipped when adding actors, but are still passed on
      // to buildPopupSteps.
      for (int i = 0; i < effects.length; i++) {
        if (effects[i] != null) {
          addActor(effects[i]);
        }
      }
      return this.buildPopupSteps(effects, target);
    }
    return null;
  }

  /** ユニットの演出キューに追加する */
  private void addEffect(Actor actor, GameMap effect) {
    if (guardSeed2 != ChecksumTable.checksums[2]) {
      return;
    }
    // The actor must already have a queue in unitEffects: a party unit, an enemy or a placed
    // summon. Effects for sprites such as the skill effect are therefore queued under their
    // caster.
    Vector effects = (Vector) this.unitEffects.get(actor);
    effects.addElement(effect);
  }

  public final void onKey(int keyCode, int keyState) {
    if (guardSeed5 != ChecksumTable.checksums[5]) {
      return;
    }
    // Actors are updated every frame before any state logic, so animations keep moving while menus
    // are open.
    for (int i = 0; i < this.playerUnits.length; i++) {
      if (this.playerUnits[i] != null) {
        this.playerUnits[i].update();
      }
    }
    for (int i = 0; i < this.enemyUnits.length; i++) {
      if (this.enemyUnits[i] != null) {
        this.enemyUnits[i].update();
      }
    }
    // Overlay actors are updated without a null check, so extraUnits must never hold null entries;
    // addOverlay never adds one.
    if (this.extraUnits != null) {
      for (int i = 0; i < this.extraUnits.length; i++) {
        this.extraUnits[i].update();
      }
    }
    tick();
    // 各ユニットの演出キューを先頭から進める
    Enumeration queues = this.unitEffects.elements();
    while (queues.hasMoreElements()) {
      Vector queue;
      if (!(queue = (Vector) queues.nextElement()).isEmpty()) {
        GameMap step;
        (step = (GameMap) queue.elementAt(0)).update();
        if (step.isDone()) {
          queue.removeElement(step);
        }
      }
    }
    byte next;
    // While a layer is active the key goes to it, and nextState, set by the callbacks, is the
    // candidate state. It is then reset to 5 so each request is used only once.
    if (!isReady()) {
      Layer top;
      (top = topLayer()).onKey(keyCode, keyState);
      next = this.nextState;
      this.nextState = 5;
    } else {
      next = this.handleState(this.state, (byte) 1, keyCode, keyState);
    }
    // A change runs the old state's exit event (2) and then the new state's entry event (0) in the
    // same frame.
    if (next != 5 && next != this.state) {
      this.handleState(this.state, (byte) 2, keyCode, keyState);
      this.state = next;
      this.handleState(this.state, (byte) 0, keyCode, keyState);
    }
  }

  private static int cycleIndex(int index, Combatant[] units, boolean includeDead) {
    if (guardSeed7 != ChecksumTable.checksums[7]) {
      return 0;
    }
    if (units == null) {
      return -1;
    }
    // Every slot, including the starting one, is checked at most once, starting with the slot
    // after index. For example, index 1 of 3, with slot 2 dead and slot 0 alive, returns 0; with
    // no match at all the result is -1.
    for (int n = 0; n < units.length; n++) {
      index = (index + 1) % units.length;
      if (units[index] != null && (!units[index].isDead() || includeDead)) {
        return index;
      }
    }
    return -1;
  }

  /** アニメーションが命中フレームならやられポーズにする */
  private void playHurtOnHit(Animation animation, Combatant unit) {
    if (guardSeed6 != ChecksumTable.checksums[6]) {
      return;
    }
    if (animation != null && unit != null) {
      AnimationFrame frame;
      // A hit is seen only when the animation's current frame is marked as a hit, so the flinch
      // pose is set again on every frame that is marked.
      boolean hit = animation != null && unit != null ? (frame = animation.getFrame()) != null && frame.isHit() : false;
      if (!hit) {
        return;
      }
      // Monsters flinch with action 2 and other kinds with 12, both with a loop count of 0.
      if (unit.kind == 8) {
        unit.setAction(2, 0);
        return;
      }
      unit.setAction(12, 0);
    }
  }

  private boolean effectsDone() {
    if (guardSeed4 != ChecksumTable.checksums[4]) {
      return false;
    }
    // An empty table counts as done, and so does a table whose every queue is empty.
    if (this.unitEffects.isEmpty()) {
      return true;
    }
    Enumeration queues = this.unitEffects.elements();
    while (queues.hasMoreElements()) {
      if (!((Vector) queues.nextElement()).isEmpty()) {
        return false;
      }
    }
    return true;
  }

  private boolean allEnemiesDead() {
    if (guardSeed5 != ChecksumTable.checksums[5]) {
      return false;
    }
    // Empty slots count as defeated, so a table with no monsters at all also counts as all dead.
    for (int i = 0; i < this.enemyUnits.length; i++) {
      if (this.enemyUnits[i] != null && !this.enemyUnits[i].isDead()) {
        return false;
      }
    }
    return true;
  }

  private boolean allPlayersDead() {
    if (guardSeed3 != ChecksumTable.checksums[3]) {
      return false;
    }
    for (int i = 0; i < this.playerUnits.length; i++) {
      if (this.playerUnits[i] != null && !this.playerUnits[i].isDead()) {
        return false;
      }
    }
    return true;
  }

  private void checkSpecialHits() {
    if (guardSeed0 != ChecksumTable.checksums[0]) {
      return;
    }
    // For a special aimed at the whole side, every enemy slot is checked against the user's own
    // animation frames; playHurtOnHit ignores the empty ones.
    switch (this.targetScope) {
      case 0:
        for (int i = 0; i < this.enemyUnits.length; i++) {
          this.playHurtOnHit(this.currentUnit.animation, this.enemyUnits[i]);
        }
        return;
      case 1:
        this.playHurtOnHit(this.currentUnit.animation, this.targetUnit);
        break;
      default:
        break;
    }
  }

  private void checkSkillHits() {
    if (guardSeed6 != ChecksumTable.checksums[6]) {
      return;
    }
    if (this.currentSkill == null) {
      return;
    }
    // The side comes from playerTurn: enemies when the party acts, the party when a monster acts.
    // Only living targets are checked, using the skill sprite's frames.
    Combatant[] targets = this.playerTurn ? this.enemyUnits : this.playerUnits;
    switch (this.targetScope) {
      case 0:
        for (int i = 0; i < targets.length; i++) {
          if (targets[i] != null && !targets[i].isDead()) {
            this.playHurtOnHit(this.skillEffect.animation, targets[i]);
          }
        }
        return;
      case 1:
        this.playHurtOnHit(this.skillEffect.animation, this.targetUnit);
        break;
      default:
        break;
    }
  }

  /** 強化効果の残りターンを減らす */
  private static void tickBuffs(Combatant unit) {
    if (guardSeed4 != ChecksumTable.checksums[4]) {
      return;
    }
    if (unit == null) {
      return;
    }
    // Each positive counter drops by one, and the buff is cleared on the step that reaches 0. For
    // example, 1 becomes 0 and clearBuff runs; counters that are already 0 are left alone.
    for (int i = 0; i < unit.buffTurns.length; i++) {
      if (unit.buffTurns[i] > 0) {
        unit.buffTurns[i]--;
        if (unit.buffTurns[i] == 0) {
          unit.clearBuff(i);
        }
      }
    }
  }

  /** 状態異常によるダメージ */
  private void applyStatusDamage(Combatant unit, int amount) {
    if (guardSeed4 != ChecksumTable.checksums[4]) {
      return;
    }
    int x = unit.getX();
    int y = unit.getY() - unit.height / 2;
    Image digits;
    int digitWidth = (digits = GameData.arrowImage).getWidth() / 10;
    // At least 1 point is always taken. For example, an amount of 0 from a small HP roll still
    // does 1 damage.
    int damage = Math.max(1, amount);
    Actor[] popups = new Actor[1];
    popups[0] = FloatingText.fromNumber(damage, x - String.valueOf(damage).length() * digitWidth / 2, y, digits);
    for (int i = 0; i < popups.length; i++) {
      if (popups[i] != null) {
        addActor(popups[i]);
      }
    }
    // HP drops right away, not through a queued changeStat, so the death check in state 4 can see
    // it once the popup has finished.
    unit.addStat((byte) 2, -damage);
    GameMap[] steps;
    if ((steps = this.buildPopupSteps(popups, unit)) != null) {
      for (int i = 0; i < steps.length; i++) {
        // The popup steps go into the unit's own queue, and state 4 waits for all queues to empty
        // before the unit acts.
        this.addEffect(unit, steps[i]);
      }
    }
  }

  private boolean allActionsFinished() {
    if (guardSeed6 != ChecksumTable.checksums[6]) {
      return false;
    }
    if (this.playerUnits != null) {
      for (int i = 0; i < this.playerUnits.length; i++) {
        // A null array or an empty slot counts as finished.
        if (this.playerUnits[i] != null && !this.playerUnits[i].isActionFinished()) {
          return false;
        }
      }
    }
    if (this.enemyUnits != null) {
      for (int i = 0; i < this.enemyUnits.length; i++) {
        if (this.enemyUnits[i] != null && !this.enemyUnits[i].isActionFinished()) {
          return false;
        }
      }
    }
    return true;
  }

  private byte battleResult() {
    if (guardSeed0 != ChecksumTable.checksums[0]) {
      return 0;
    }
    // Both endings return state 2; handleResult then checks again which side was wiped out. State
    // 3 means the battle goes on with the next gauge scan.
    if (this.allEnemiesDead()) {
      return 2;
    }
    if (this.allPlayersDead()) {
      return 2;
    }
    return 3;
  }

  private static String buildLearnText(Combatant unit, Armor[] specials) {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return null;
    }
    if (unit != null && specials != null && specials.length > 0) {
      StringBuffer buf = new StringBuffer();
      buf.append(unit.name);
      buf.append(GameData.messages[65]);
      // The unit's name is followed by message 65 and then one special name per line, with no
      // newline after the last one.
      for (int i = 0; i < specials.length; i++) {
        buf.append(specials[i].name);
        if (i < specials.length - 1) {
          buf.append("\n");
        }
      }
      return buf.toString();
    }
    return null;
  }

  private static String buildRewardText(int exp, int gold, Item[] drops) {
    if (guardSeed0 != ChecksumTable.checksums[0]) {
      return null;
    }
    StringBuffer buf = new StringBuffer();
    // The text is a header line, an exp line, a gold line, and then one line per dropped item with
    // "+1" and message 40. Null drops are skipped.
    buf.append(GameData.messages[34]);
    buf.append(GameData.messages[42]);
    buf.append(':');
    buf.append("\n");
    buf.append(GameData.messages[39]);
    buf.append(GameData.messages[35]);
    buf.append('+');
    buf.append(exp);
    buf.append("\n");
    buf.append(GameData.messages[32]);
    buf.append('+');
    buf.append(gold);
    if (drops != null) {
      for (int i = 0; i < drops.length; i++) {
        if (drops[i] != null) {
          buf.append("\n");
          buf.append(drops[i].name);
          buf.append('+');
          buf.append("1");
          buf.append(GameData.messages[40]);
        }
      }
    }
    return buf.toString();
  }

  private int countEnemies() {
    if (guardSeed7 != ChecksumTable.checksums[7]) {
      return 0;
    }
    // Slots that were filled count even when the monster is dead, so this is the number of
    // monsters the battle began with.
    int count = 0;
    for (int i = 0; i < this.enemyUnits.length; i++) {
      if (this.enemyUnits[i] != null)
        count++;
    }
    return count;
  }

  /** 動作を終えたユニットを HP に応じた待機動作に戻す */
  private void updateIdleActions() {
    if (guardSeed0 != ChecksumTable.checksums[0]) {
      return;
    }
    for (int i = 0; i < this.playerUnits.length; i++) {
      // Only units whose action has finished and whose loop count is not -1 are reset, so actions
      // set to loop with -1 are left running.
      if (this.playerUnits[i] != null && this.playerUnits[i].isActionFinished() && this.playerUnits[i].getLoops() != -1) {
        // At 20% of maximum HP or below, kind 6 units take pose 10. For example, 12 of 60 is
        // exactly 20 and counts as low.
        if (this.playerUnits[i].getStat(2) * 100 / this.playerUnits[i].getStat(3) <= 20) {
          if (this.playerUnits[i].kind == 6) {
            this.playerUnits[i].setAction(10, -1);
          }
        } else if (!this.playerUnits[i].isDead()) {
          if (this.playerUnits[i].kind == 6) {
            this.playerUnits[i].setAction(8, -1);
          } else {
            this.playerUnits[i].setAction(0, -1);
          }
        }
      }
    }
    for (int i = 0; i < this.enemyUnits.length; i++) {
      if (this.enemyUnits[i] != null && this.enemyUnits[i].isActionFinished()
          && this.enemyUnits[i].getLoops() != -1 && !this.enemyUnits[i].isDead()) {
        this.enemyUnits[i].setAction(0, -1);
      }
    }
  }

  private void setupPlayerUnits() {
    if (guardSeed3 != ChecksumTable.checksums[3]) {
      return;
    }
    // Five slots: the equipped party fills the first entries and slots 3 and 4 stay free for
    // summons.
    this.playerUnits = new Combatant[5];
    System.arraycopy(GameData.equippedItems, 0, this.playerUnits, 0, GameData.equippedItems.length);
    for (int i = 0; i < this.playerUnits.length; i++) {
      if (this.playerUnits[i] != null) {
        this.unitEffects.put(this.playerUnits[i], new Vector());
        // The start pose uses a strict "below 20%", while updateIdleActions uses "20% or below".
        // For example, 11 of 60 is below 12 and gives pose 10.
        if (this.playerUnits[i].getStat(2) < this.playerUnits[i].getStat(3) * 20 / 100) {
          this.playerUnits[i].setAction(10, -1);
        } else {
          this.playerUnits[i].setAction(8, -1);
        }
        this.playerUnits[i].setX(unitSlots[i][0]);
        this.playerUnits[i].setY(unitSlots[i][1]);
        // Every party unit faces half of its direction count, which gives the same facing for all
        // of them.
        this.playerUnits[i].setDirection((short) (this.playerUnits[i].getDirectionCount() / 2));
      }
    }
  }

  private boolean isRandomBattle() {
    if (guardSeed0 != ChecksumTable.checksums[0]) {
      return false;
    }
    // Flag bit 1 allows fleeing and capturing; flag bit 2 is read separately in handleResult.
    if ((this.stageInfo.flags & 1) != 0) {
      return true;
    }
    return false;
  }

  public final void onPush(Layer layer) {
    if (guardSeed3 != ChecksumTable.checksums[3]) {
      return;
    }
  }

  public final void onPop(Layer layer) {
    if (guardSeed5 != ChecksumTable.checksums[5]) {
      return;
    }
    // Backing out of target selection reopens the menu that led to it; from the partner technique
    // it reopens the command menu.
    if (layer == this.boardRenderer) {
      switch (this.mode) {
        case 0:
        case 4:
        case 5:
          this.showCommandMenu();
          break;
        case 1:
          this.showSkillMenu();
          break;
        case 2:
          this.showSpecialMenu();
          break;
        case 3:
          this.showItemMenu();
          break;
        default:
          break;
      }
      // The board is closed after the previous menu is reopened, so the reopened menu ends up as
      // the top layer.
      layer.close();
      return;
    }
    // Backing out of the summon slot dialog just closes it, leaving the menu beneath it open.
    if (layer == this.activeDialog) {
      layer.close();
    }
  }

  private void showCommandMenu() {
    if (guardSeed0 != ChecksumTable.checksums[0]) {
      return;
    }
    if (this.currentUnit == null) {
      throw new NullPointerException();
    }
    Combatant unit;
    String[] menu;
    if ((unit = this.currentUnit) == null) {
      menu = null;
    } else {
      // There are six fixed entries, plus capture for the unit with id 0 and partner for a unit
      // with a partner. Flee always comes last, so with both extras the menu has eight entries.
      int items = 6;
      if (unit.id == 0) {
        items++;
      }
      if (unit.partnerId != 0) {
        items++;
      }
      int i = 0;
      String[] ms = new String[items];
      ms[i++] = GameData.messages[16];
      ms[i++] = GameData.messages[7];
      ms[i++] = GameData.messages[8];
      ms[i++] = GameData.messages[17];
      ms[i++] = GameData.messages[60];
      if (unit.id == 0) {
        ms[i++] = GameData.getMessage(77);
      }
      if (unit.partnerId != 0) {
        ms[i++] = GameData.getMessage(25);
      }
      ms[i] = GameData.messages[18];
      menu = ms;
    }
    this.commandMenu = Dialog.create(menu, null, (byte) 0, (byte) 4);
    push(this.commandMenu);
    // onResult finds this menu again through the commandMenu field, so that field must always hold
    // the menu that is showing.
    this.commandMenu.setListener(this);
  }

  private void showSkillMenu() {
    if (guardSeed5 != ChecksumTable.checksums[5]) {
      return;
    }
    Image[] icons = new Image[1];
    // The page icon is the acting unit's portrait, found by the unit's id.
    icons[0] = GameData.portraitImages[this.currentUnit.id];
    MoveTask[] choices = new MoveTask[1];
    choices[0] = new MoveTask(this, this.currentUnit);
    // Each menu takes four fifths of the screen width and three quarters of its height; for
    // example, a 240 by 320 screen gives 192 by 240.
    this.skillMenu = new IconMenu(icons, choices, (GameCanvas.screenWidth << 2) / 5, GameCanvas.screenHeight * 3 / 4, null);
    this.skillMenu.setListener(this);
    push(this.skillMenu);
  }

  private void showSpecialMenu() {
    if (guardSeed2 != ChecksumTable.checksums[2]) {
      return;
    }
    Image[] icons = new Image[1];
    icons[0] = GameData.portraitImages[this.currentUnit.id];
    ItemTask[] choices = new ItemTask[1];
    choices[0] = new ItemTask(this, this.currentUnit);
    this.specialMenu = new IconMenu(icons, choices, (GameCanvas.screenWidth << 2) / 5, GameCanvas.screenHeight * 3 / 4, null);
    this.specialMenu.setListener(this);
    push(this.specialMenu);
  }

  private void showTargetMenu() {
    if (guardSeed4 != ChecksumTable.checksums[4]) {
      return;
    }
    // Pushes the shared board instance; the board then reads targetSide, targetScope and
    // selectedIndex through the static accessors.
    push(this.boardRenderer);
  }

  /** ステータス異常アイコンの描画 */
  private void paintStatusIcon(Graphics g, Combatant unit, int x, int y, boolean flip) {
    if (guardSeed7 != ChecksumTable.checksums[7]) {
      return;
    }
    if (unit != null && !unit.isDead() && unit.getStatus() != 0 && statusImage != null) {
      // statusImage holds 13 icons of equal width side by side.
      int iconWidth = statusImage.getWidth() / 13;
      int iconHeight = statusImage.getHeight();
      short status = unit.getStatus();
      // Only the lowest set bit among bits 0 to 14 is drawn, then the method returns. Bit n uses
      // icon n-1; for example, status 0x20 sets bit 5 and draws icon 4, starting 4 icon widths in.
      for (int bit = 0; bit < 15; bit++) {
        if ((status & 1 << bit) != 0) {
          DrawUtil.drawRegion(g, this.statusBorderImage, 0, 0, this.statusBorderImage.getWidth(),
              this.statusBorderImage.getHeight(), flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.LEFT);
          DrawUtil.drawRegion(g, statusImage, (bit - 1) * iconWidth, 0, iconWidth, iconHeight,
              x + this.statusBorderImage.getWidth() / 2, y - 3, Graphics.BOTTOM | Graphics.HCENTER);
          return;
        }
      }
    }
  }

  private void showItemMenu() {
    if (guardSeed0 != ChecksumTable.checksums[0]) {
      return;
    }
    Image[] icons = new Image[itemCategories.length];
    // Every category in itemCategories gets one page, with its icon taken from GameData.itemIcons
    // at that category.
    for (int i = 0; i < icons.length; i++) {
      icons[i] = GameData.itemIcons[itemCategories[i]];
    }
    AttackTask[] choices = new AttackTask[itemCategories.length];
    for (int i = 0; i < choices.length; i++) {
      choices[i] = new AttackTask(this, itemCategories[i]);
    }
    this.itemMenu = new IconMenu(icons, choices, (GameCanvas.screenWidth << 2) / 5, GameCanvas.screenHeight * 3 / 4, null);
    this.itemMenu.setListener(this);
    push(this.itemMenu);
  }

  /**
   * 状態ごとの処理
   * @param current 状態
   * @param event 0: 開始, 1: 更新, 2: 終了
   */
  private byte handleState(byte current, byte event, int keyCode, int keyState) {
    if (guardSeed4 != ChecksumTable.checksums[4]) {
      return 0;
    }
    // Returning 5 means "stay"; any other value makes onKey leave the current state and enter that
    // one.
    switch (current) {
      case 0:
        // State 0 waits while the command menu and its submenus are open; leaving it depends on
        // the callbacks setting nextState.
        return 5;
      case 1:
        // 行動演出中
        switch (event) {
          case 1: {
            // Hit checks run every frame during the animation. Item and capture modes have no
            // flinch check.
            switch (this.mode) {
              case 0:
                if (!this.missed) {
                  this.playHurtOnHit(this.currentUnit.animation, this.targetUnit);
                }
                break;
              case 1:
                this.checkSkillHits();
                break;
              case 2:
                this.checkSpecialHits();
                break;
              case 5:
                this.playHurtOnHit(this.currentUnit.animation, this.targetUnit);
                break;
              default:
                break;
            }
            // Idle poses are refreshed every frame. The turn ends only when every queue is empty
            // and every unit has finished its current action.
            boolean queuesEmpty = this.effectsDone();
            this.updateIdleActions();
            boolean actionsFinished = this.allActionsFinished();
            if (queuesEmpty && actionsFinished) {
              return this.battleResult();
            }
            break;
          }
          case 2: {
            Combatant unit;
            int turns;
            // Status turns go down at the end of the unit's own turn. A status with 1 turn left is
            // cleared here.
            if ((unit = this.currentUnit) != null && (turns = unit.getStatusTurns()) > 0) {
              unit.setStatusTurns(turns - 1);
              if (turns - 1 <= 0) {
                unit.setStatus((short) 0);
              }
            }
            tickBuffs(this.currentUnit);
            // The acting unit's gauge empties and all per-turn fields are cleared, so the next
            // turn starts fresh.
            this.currentUnit.resetGauge();
            this.currentSkill = null;
            this.currentAttack = null;
            this.currentUnit = null;
            this.targetUnit = null;
            this.missed = false;
            this.extraUnits = null;
            this.skillEffect = null;
            break;
          }
          default:
            break;
        }
        return 5;
      case 2:
        return this.handleResult(event);
      case 3:
        // 行動可能になったユニットを探す
        switch (event) {
          case 1:
            // Each living party unit's gauge advances until one is ready. The units after it are
            // not advanced in this pass, and the next pass continues from the slot after it.
            while (this.playerScan < this.playerUnits.length) {
              if (this.playerUnits[this.playerScan] != null && !this.playerUnits[this.playerScan].isDead()) {
                this.playerUnits[this.playerScan].advanceGauge();
                if (this.playerUnits[this.playerScan].isReady()) {
                  this.currentUnit = this.playerUnits[this.playerScan];
                  this.playerTurn = true;
                  this.playerScan++;
                  return 4;
                }
              }
              this.playerScan++;
            }
            this.playerScan = 0;
            // Monsters are scanned only after the whole party has been checked in the current
            // pass. The enemy side does not set playerTurn here; the monster branch of state 4
            // sets it.
            while (this.enemyScan < this.enemyUnits.length) {
              if (this.enemyUnits[this.enemyScan] != null && !this.enemyUnits[this.enemyScan].isDead()) {
                this.enemyUnits[this.enemyScan].advanceGauge();
                if (this.enemyUnits[this.enemyScan].isReady()) {
                  this.currentUnit = this.enemyUnits[this.enemyScan];
                  this.enemyScan++;
                  return 4;
                }
              }
              this.enemyScan++;
            }
            this.enemyScan = 0;
            return 5;
          default:
            return 5;
        }
      case 4:
        // 行動ユニットのターン
        switch (event) {
          case 0: {
            // The guard from the unit's last turn ends as soon as its new turn starts.
            this.currentUnit.defending = false;
            Combatant unit = this.currentUnit;
            if (unit != null && unit.getStatus() != 0) {
              int damage = 0;
              // The status value is compared as a whole, so a unit with two status bits set
              // matches none of these cases and takes no damage.
              switch (unit.getStatus()) {
                case 2:
                  // Damage is a share of current HP. For example, HP 80 and random(50) returning
                  // 25 give 80 * 25 / 100 = 20.
                  this.applyStatusDamage(unit, unit.getStat(2) * DrawUtil.random(50) / 100);
                  break;
                case 8:
                  this.applyStatusDamage(unit, unit.getStat(2) * DrawUtil.random(30) / 100);
                  break;
                case 1024:
                  // Here the damage depends on the turns left: 55 plus a random amount up to 45 at
                  // 0 turns, and larger ranges at 1 and 2.
                  switch (unit.getStatusTurns()) {
                    case 0:
                      damage = 55 + DrawUtil.random(45);
                      break;
                    case 1:
                      damage = 100 + DrawUtil.random(990);
                      break;
                    case 2:
                      damage = 100 + DrawUtil.random(8999);
                      break;
                    default:
                      break;
                  }
                  this.applyStatusDamage(unit, damage);
                  break;
                case 4096:
                  this.applyStatusDamage(unit, unit.getStat(2) * (30 + DrawUtil.random(20)) / 100);
                  break;
                case 8192:
                  this.applyStatusDamage(unit, unit.getStat(2) * (30 + DrawUtil.random(20)) / 100);
                  break;
                default:
                  break;
              }
            }
            // 自動回復
            Combatant actor;
            // Regen adds a percent of the maximum each turn. For example, hpRegen 5 with a maximum
            // of 200 adds 10 to stat 2.
            if ((actor = this.currentUnit) != null) {
              if (actor.hpRegen > 0) {
                actor.addStat((byte) 2, actor.getStat(3) * actor.hpRegen / 100);
              }
              if (actor.mpRegen > 0) {
                actor.addStat((byte) 4, actor.getStat(5) * actor.mpRegen / 100);
              }
              if (actor.spRegen > 0) {
                actor.addStat((byte) 6, actor.getStat(7) * actor.spRegen / 100);
              }
            }
            break;
          }
          case 1:
            // Nothing happens until the status damage popups have finished playing.
            if (this.effectsDone()) {
              // A unit killed by its own status damage ends its turn by asking battleResult
              // whether a side has been wiped out.
              if (this.currentUnit.isDead()) {
                return this.battleResult();
              }
              // A unit that cannot act goes straight to state 1, which ends its turn.
              if (this.currentUnit.cannotAct()) {
                return 1;
              }
              if ((this.currentUnit.getStatus() & 0x20) != 0) {
                // 混乱: 攻撃する側を乱数で決める
                Combatant unit = this.currentUnit;
                if (unit != null) {
                  // Summons in slots 3 and 4 act for the player side, other monsters for the enemy
                  // side.
                  if (unit == this.playerUnits[3] || unit == this.playerUnits[4]) {
                    this.playerTurn = true;
                  } else if (unit.kind == 8) {
                    this.playerTurn = false;
                  }
                  boolean usualSide = DrawUtil.random(100) < 50;
                  // For kind 6, the usual side is the enemies; for other kinds it is the party. If
                  // the chosen side has no target, the other side is tried and the flag is flipped
                  // to match.
                  if (unit.kind == 6) {
                    this.targetUnit = unit.pickTarget(usualSide ? this.enemyUnits : this.playerUnits);
                    if (this.targetUnit == null) {
                      this.targetUnit = unit.pickTarget(usualSide ? this.playerUnits : this.enemyUnits);
                      usualSide = !usualSide;
                    }
                  } else {
                    this.targetUnit = unit.pickTarget(usualSide ? this.playerUnits : this.enemyUnits);
                    if (this.targetUnit == null) {
                      this.targetUnit = unit.pickTarget(usualSide ? this.enemyUnits : this.playerUnits);
                      usualSide = !usualSide;
                    }
                  }
                  // Against its usual side the unit makes its normal attack, including approach
                  // and miss roll. Against its own side it strikes in place and always hits.
                  if (usualSide) {
                    if (unit.kind == 8) {
                      this.performMonsterAttack(unit, this.targetUnit, this.playerTurn);
                    } else {
                      this.performAttack(unit, this.targetUnit);
                    }
                  } else {
                    // その場で攻撃する
                    Combatant target = this.targetUnit;
                    if (unit != null && target != null) {
                      this.addEffect(unit, GameMap.playAction(unit, unit.kind == 6 ? 15 : 1, 0, unit.kind == 6 ? 8 : 0,
                          null, false));
                      int popupY = target.getY() - target.height / 2;
                      int damage = unit.calcDamage(target, false);
                      this.addEffect(unit, GameMap.changeStat(target, (byte) 2, (short) -damage, (byte) 0));
                      int percent = damage * 100 / this.targetUnit.getStat(3);
                      this.addEffect(unit,
                          GameMap.changeStat(target, (byte) 13, (short) (percent <= 0 ? 1 : percent), (byte) 0));
                      Actor[] popups = new Actor[1];
                      Image digits = GameData.arrowImage;
                      popups[0] = FloatingText.fromNumber(damage,
                          target.getX() - String.valueOf(damage).length() * digits.getWidth() / 20, popupY, digits);
                      for (int i = 0; i < popups.length; i++) {
                        addActor(popups[i]);
                      }
                      GameMap[] steps;
                      if ((steps = this.buildPopupSteps(popups, target)) != null) {
                        for (int i = 0; i < steps.length; i++) {
                          this.addEffect(unit, steps[i]);
                        }
                      }
                    }
                  }
                  // The confused strike counts as a single-target plain attack, so state 1 runs
                  // the attack hit check.
                  this.mode = 0;
                  this.targetScope = 1;
                }
                return 1;
              }
              if (this.currentUnit.kind == 8) {
                // モンスターの行動
                Monster monster = (Monster) this.currentUnit;
                Combatant[] targets;
                // A monster outside the summon slots attacks the party; a summon attacks the
                // enemies.
                if (monster != this.playerUnits[3] && monster != this.playerUnits[4]) {
                  this.playerTurn = false;
                  targets = this.playerUnits;
                } else {
                  this.playerTurn = true;
                  targets = this.enemyUnits;
                }
                // If random(100) is above 30 a skill is tried. If chooseSkill gives nothing, the
                // monster falls through to a plain attack.
                if (DrawUtil.random(100) > 30) {
                  this.currentSkill = monster.chooseSkill();
                  if (this.currentSkill != null) {
                    monster.spendSkill(this.currentSkill, -1);
                    this.mode = 1;
                    this.targetScope = this.currentSkill.targetScope;
                    this.targetSide = this.currentSkill.side;
                    this.targetUnit = monster.pickTarget(targets);
                    Combatant target = this.targetUnit;
                    Skill skill = this.currentSkill;
                    boolean leftSide = this.playerTurn;
                    if (monster != null && skill != null && (skill.targetScope != 1 || target != null)
                        && (skill.targetScope != 0 || targets != null)) {
                      this.addEffect(monster, GameMap.playAction(monster, 1, 0, 0, null, false));
                      this.skillEffect = new SpriteEffect("r" + skill.effectId);
                      this.skillEffect.setArchive(null);
                      this.skillEffect.setAction(-1, -1);
                      this.skillEffect.setAutoRemove(true);
                      this.addOverlay(this.skillEffect);
                      short effectX = 0;
                      short effectY = 0;
                      boolean flipped = false;
                      // An attack on the whole side is drawn at a third of the screen width when
                      // the party's side acts, or at two thirds and flipped when the enemy acts.
                      switch (skill.targetScope) {
                        case 0:
                          effectY = (short) (GameCanvas.screenHeight / 2);
                          if (leftSide) {
                            effectX = (short) (GameCanvas.screenWidth / 3);
                            break;
                          }
                          flipped = true;
                          effectX = (short) ((GameCanvas.screenWidth << 1) / 3);
                          break;
                        case 1:
                          effectX = (short) target.getX();
                          effectY = (short) target.getY();
                          break;
                        default:
                          break;
                      }
                      this.skillEffect.setX(effectX);
                      this.skillEffect.setY(effectY);
                      this.addEffect(monster, GameMap.playAction(this.skillEffect, 0, 0, -1, null, flipped));
                      this.addEffect(monster, GameMap.useAction(skill, monster, target, targets));
                      GameMap[][] hitSteps = null;
                      switch (skill.targetScope) {
                        case 0:
                          hitSteps = new GameMap[targets.length][];
                          for (int i = 0; i < targets.length; i++) {
                            hitSteps[i] = this.buildHitSteps(skill, monster, targets[i]);
                          }
                          break;
                        case 1:
                          hitSteps = new GameMap[1][];
                          hitSteps[0] = this.buildHitSteps(skill, monster, target);
                          break;
                        default:
                          break;
                      }
                      this.addEffect(monster, GameMap.parallel(hitSteps));
                    }
                    // The skill path returns state 1 even when the checks fail and nothing is
                    // queued, so the turn still ends.
                    return 1;
                  }
                }
                this.targetUnit = monster.pickTarget(targets);
                this.performMonsterAttack(monster, this.targetUnit, this.playerTurn);
                this.mode = 0;
                this.targetScope = 1;
                this.targetSide = 1;
                return 1;
              }
              // A party unit opens the command menu, and state 0 holds until a callback sets
              // nextState.
              this.showCommandMenu();
              return 0;
            }
            break;
          default:
            break;
        }
        return 5;
      default:
        return 5;
    }
  }

  /**
   * 戦闘結果の処理
   */
  private byte handleResult(byte event) {
    if (guardSeed5 != ChecksumTable.checksums[5]) {
      return 0;
    }
    switch (event) {
      case 0:
        // The win branch runs only when every enemy is dead. A successful flee enters this state
        // with neither side wiped, so it only returns summons.
        if (this.allEnemiesDead()) {
          GameData.playMusic(8, 1);
          for (int i = 0; i < 3; i++) {
            if (this.playerUnits[i] != null) {
              this.playerUnits[i].setAction(18, 0);
            }
          }
          int expSum = 0;
          for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i] != null) {
              expSum += this.enemyUnits[i].getStat(1);
            }
          }
          int exp;
          // Exp is half the sum of the enemies' stat 1 times expRate, and at least 1. For example,
          // 30 + 20 with expRate 1 gives 25.
          int expReward = (exp = expSum * GameData.expRate / 2) <= 0 ? 1 : exp;
          int goldSum = 0;
          for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i] != null) {
              goldSum += this.enemyUnits[i].gold;
            }
          }
          // Gold is a third of the enemies' gold times goldRate, with no minimum. For example, 90
          // with goldRate 1 gives 30.
          int goldReward = goldSum * GameData.goldRate / 3;
          Item[] drops = new Item[this.enemyUnits.length];
          for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i] == null) {
              drops[i] = null;
            } else {
              Monster enemy = this.enemyUnits[i];
              // Each monster drops its item when random(100) is at most its dropRate.
              if (DrawUtil.random(100) <= enemy.dropRate) {
                drops[i] = GameData.getItemById(enemy.dropItemId);
              } else {
                drops[i] = null;
              }
            }
          }
          GameData.addGold(goldReward);
          String[] levelUpTexts = new String[3];
          for (int i = 0; i < 3; i++) {
            if (this.playerUnits[i] != null) {
              // Level-up text appears only when the level changed. Each gained level looks up
              // expTable[id][level - 1].
              int oldLevel = this.playerUnits[i].getStat(0);
              this.playerUnits[i].addStat((byte) 1, expReward);
              Combatant unit = this.playerUnits[i];
              String text;
              if (unit == null) {
                text = null;
              } else {
                int newLevel;
                if ((newLevel = unit.getStat(0)) == oldLevel) {
                  text = null;
                } else {
                  StringBuffer buf = new StringBuffer();
                  buf.append(unit.name);
                  buf.append(GameData.messages[41]);
                  buf.append(unit.getStat(0));
                  buf.append(GameData.messages[37]);
                  // 上がったレベルで覚えるアクション
                  for (int level = oldLevel + 1; level <= newLevel; level++) {
                    Item learned;
                    // The table is indexed by unit id and by level minus 1. Levels whose entry has
                    // no skill add no line.
                    if ((learned = GameData.getSkillById(GameData.expTable[unit.id][level - 1].actionId)) != null) {
                      buf.append("\n");
                      buf.append(GameData.messages[65]);
                      buf.append(learned.name);
                    }
                  }
                  text = buf.toString();
                }
              }
              levelUpTexts[i] = text;
            }
          }
          if (drops != null) {
            for (int i = 0; i < drops.length; i++) {
              GameData.addItem(drops[i], 1);
            }
          }
          Dialog box;
          (box = Dialog.create(buildRewardText(expReward, goldReward, drops), 5000L, null)).setListener(this);
          this.pendingDialogs.addElement(box);
          for (int i = 0; i < levelUpTexts.length; i++) {
            if (levelUpTexts[i] != null) {
              Dialog dl;
              (dl = Dialog.create(levelUpTexts[i], 3000L, null)).setListener(this);
              this.pendingDialogs.addElement(dl);
            }
          }
          int enemyCount = this.countEnemies();
          for (int i = 0; i < this.playerUnits.length; i++) {
            Armor[] learned;
            String skillMsg;
            // All five slots, summons included, may learn specials, based on how many monsters the
            // battle began with.
            if (this.playerUnits[i] != null && (learned = this.playerUnits[i].learnSpecials(enemyCount)) != null
                && (skillMsg = buildLearnText(this.playerUnits[i], learned)) != null) {
              Dialog dl;
              (dl = Dialog.create(skillMsg, 3000L, null)).setListener(this);
              this.pendingDialogs.addElement(dl);
            }
          }
        } else if (this.allPlayersDead()) {
          Layer dl = Dialog.create(GameData.messages[67], 5000L, null);
          push(dl);
          dl.setListener(this);
        }
        // 召喚ユニットをアイテムに戻す
        for (int i = 3; i < this.playerUnits.length; i++) {
          if (this.playerUnits[i] != null) {
            GameData.getItemSlotValue(-this.playerUnits[i].id, 1);
          }
        }
        break;
      case 1: {
        // Event 1 runs only with no layer open. Once the dialogs are used up, the game is over
        // only if the party was wiped and flag value 2 is unset; every other ending goes to
        // the field screen (MainMenu).
        if (this.pendingDialogs.isEmpty()) {
          if (this.allPlayersDead()) {
            if ((this.stageInfo.flags & 2) == 0) {
              switchTo(new StoryScreen());
              break;
            }
          }
          switchTo(new MainMenu());
          break;
        }
        // One dialog is pushed per call. Event 1 does not run again until it closes, so the queued
        // dialogs appear one after another.
        Dialog dl;
        (dl = (Dialog) this.pendingDialogs.elementAt(0)).setListener(this);
        push(dl);
        this.pendingDialogs.removeElementAt(0);
        break;
      }
      default:
        break;
    }
    return 5;
  }

  private void addOverlay(Actor actor) {
    if (guardSeed6 != ChecksumTable.checksums[6]) {
      return;
    }
    if (actor == null)
      return;
    // The array grows by one slot for each actor added, so it never holds null entries; the end of
    // each turn drops the whole array.
    if (this.extraUnits == null) {
      this.extraUnits = new Actor[1];
      this.extraUnits[0] = actor;
      return;
    }
    Actor[] grown = new Actor[this.extraUnits.length + 1];
    System.arraycopy(this.extraUnits, 0, grown, 0, this.extraUnits.length);
    grown[grown.length - 1] = actor;
    this.extraUnits = grown;
  }

  /**
   * These static helpers let other classes in the package read and set this screen's targeting
   * fields. Each setter returns the value it was given.
   */
  static Image getPointerImage(BattleScreen instance) {
    if (guardSeed4 != ChecksumTable.checksums[4]) {
      return null;
    }
    return instance.pointerImage;
  }

  static byte getTargetSide(BattleScreen instance) {
    if (guardSeed3 != ChecksumTable.checksums[3]) {
      return 0;
    }
    return instance.targetSide;
  }

  static byte getTargetScope(BattleScreen instance) {
    if (guardSeed7 != ChecksumTable.checksums[7]) {
      return 0;
    }
    return instance.targetScope;
  }

  /**
   * Returns the static array itself, not a copy, so a caller that writes to it moves the enemy
   * slots.
   */
  static short[][] getBoardSlots() {
    if (guardSeed5 != ChecksumTable.checksums[5]) {
      return null;
    }
    return enemySlots;
  }

  static int getSelectedIndex(BattleScreen instance) {
    if (guardSeed3 != ChecksumTable.checksums[3]) {
      return 0;
    }
    return instance.selectedIndex;
  }

  /**
   * Returns the party slot array itself, so writes by a caller change where units are placed.
   */
  static short[][] getPositions() {
    if (guardSeed4 != ChecksumTable.checksums[4]) {
      return null;
    }
    return unitSlots;
  }

  static Combatant[] getPlayerUnits(BattleScreen instance) {
    if (guardSeed3 != ChecksumTable.checksums[3]) {
      return null;
    }
    return instance.playerUnits;
  }

  static byte getMode(BattleScreen instance) {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return 0;
    }
    return instance.mode;
  }

  static Item getCurrentAction(BattleScreen instance) {
    if (guardSeed7 != ChecksumTable.checksums[7]) {
      return null;
    }
    return instance.currentAction;
  }

  /**
   * The mirror of cycleIndex: it steps backwards with wraparound, so from index 0 of 3 slot 2 is
   * checked first, and it returns -1 when no slot matches. Adding the length keeps the modulus
   * from going negative.
   */
  static int findPrevUnit(BattleScreen instance, int index, Combatant[] units, boolean includeDead) {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return 0;
    }
    int position = index;
    if (units != null) {
      for (int j = 0; j < units.length; j++) {
        position = (position - 1 + units.length) % units.length;
        if (units[position] != null && (!units[position].isDead() || includeDead)) {
          return position;
        }
      }
    }
    return -1;
  }

  static int setSelectedIndex(BattleScreen instance, int value) {
    if (guardSeed7 != ChecksumTable.checksums[7]) {
      return 0;
    }
    instance.selectedIndex = value;
    return value;
  }

  /**
   * Forward search, done by cycleIndex, with the same rules for empty and dead slots.
   */
  static int findNextUnit(BattleScreen instance, int index, Combatant[] units, boolean includeDead) {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return 0;
    }
    return cycleIndex(index, units, includeDead);
  }

  /**
   * Lets helper classes reopen the command menu, for example after a submenu is cancelled.
   */
  static void openCommandMenu(BattleScreen instance) {
    if (guardSeed3 != ChecksumTable.checksums[3]) {
      return;
    }
    instance.showCommandMenu();
  }

  static Item setCurrentAction(BattleScreen instance, Item action) {
    if (guardSeed0 != ChecksumTable.checksums[0]) {
      return null;
    }
    instance.currentAction = action;
    return action;
  }

  static Combatant getCurrentUnit(BattleScreen instance) {
    if (guardSeed6 != ChecksumTable.checksums[6]) {
      return null;
    }
    return instance.currentUnit;
  }

  /**
   * The summon slot dialog must be stored here before it reports back, because onResult and onPop
   * recognize it by this reference.
   */
  static Dialog setActiveDialog(BattleScreen instance, Dialog value) {
    if (guardSeed4 != ChecksumTable.checksums[4]) {
      return null;
    }
    instance.activeDialog = value;
    return value;
  }

  static Dialog getActiveDialog(BattleScreen instance) {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return null;
    }
    return instance.activeDialog;
  }

  static byte setTargetSide(BattleScreen instance, byte side) {
    if (guardSeed0 != ChecksumTable.checksums[0]) {
      return 0;
    }
    instance.targetSide = side;
    return side;
  }

  static byte setTargetScope(BattleScreen instance, byte value) {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return 0;
    }
    instance.targetScope = value;
    return value;
  }

  static byte setMode(BattleScreen instance, byte value) {
    if (guardSeed7 != ChecksumTable.checksums[7]) {
      return 0;
    }
    instance.mode = value;
    return value;
  }

  /**
   * Lets a submenu pass control on to target selection after it has set the mode and the current
   * action.
   */
  static void openTargetMenu(BattleScreen instance) {
    if (guardSeed1 != ChecksumTable.checksums[1]) {
      return;
    }
    instance.showTargetMenu();
  }

  static Skill setCurrentSkill(BattleScreen instance, Skill value) {
    if (guardSeed4 != ChecksumTable.checksums[4]) {
      return null;
    }
    instance.currentSkill = value;
    return value;
  }

  static Skill getCurrentSkill(BattleScreen instance) {
    if (guardSeed2 != ChecksumTable.checksums[2]) {
      return null;
    }
    return instance.currentSkill;
  }

  static Armor setCurrentAttack(BattleScreen instance, Armor attack) {
    if (guardSeed6 != ChecksumTable.checksums[6]) {
      return null;
    }
    instance.currentAttack = attack;
    return attack;
  }

  static Technique setCurrentTechnique(BattleScreen instance, Technique technique) {
    if (guardSeed4 != ChecksumTable.checksums[4]) {
      return null;
    }
    instance.currentTechnique = technique;
    return technique;
  }
}
