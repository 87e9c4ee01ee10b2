/*
 * Runs one play session as a state machine: state 2 loads a stage one step per render call, state
 * 0 plays and draws it, state 1 shows the result screen, and state 3 hands control back to the
 * menu. tick advances game logic, render draws, and onKey and onKeyReleased take input; each
 * switches on state, and setState with exitState handles the changes between states. The player
 * and tiles are kept in rowLists, one list per band of rows chosen from their posY, so drawRows
 * draws only the bands near the camera, and relocate keeps each object in the right list. Screen,
 * sound, save and menu state are reached through the GameCanvas and MenuScreen singletons.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import external.TextLabel;

public final class GameEngine
{
  public static final int gameWidth = GameCanvas.width;
  /**
   * The playfield height is the screen height minus 80 pixels (20 plus 60). The constructor copies
   * it into height.
   */
  public static final int viewHeight = GameCanvas.height - 20 - 60;
  /**
   * The bottom edge of the play area, set to screen height minus 60 in the constructor. The status
   * bar, HUD, dialogue, fade band and banner are all placed relative to it; for example, the HUD
   * background spans baseY - 22 to baseY - 1.
   */
  private int baseY;
  /**
   * The height of one draw band. An object with posY p goes in rowLists[p / rowsPerGroup], so posY
   * 14 lands in band 2.
   */
  public static byte rowsPerGroup = 6;
  /**
   * Set by the constructor to the newest engine. render reads the camera through it.
   */
  public static GameEngine instance;
  /**
   * One list per band. buildRows builds them and unload sets the array to null, so drawRows and
   * relocate can only run after load step 5.
   */
  SortedList rowLists[];   // cell row
  Camera camera;
  MoveValidator moveValidator;
  ScriptRunner script;
  TileMap level;
  Hero player;
  Enemy enemies[];
  HitTester hitTester;
  PathFinder pathFinder;
  public short width;
  public short height;
  /**
   * True until load step 10 of a first load. Steps 2 and 4 use it to reload images and fully set
   * up the player. setState(3) and a restart after game over set it again.
   */
  boolean firstRun;
  boolean gameOver;
  byte stageRound;
  /**
   * 0 means no fade. startFade sets it to 1, and updateFade counts it up to 40, where it stops and
   * the game is over.
   */
  byte fadeTimer;
  /**
   * The next load action render runs while state is 2. It grows by one each frame, and step 10
   * switches to play.
   */
  byte loadStep;
  byte stage;
  /**
   * The stage whose images are loaded. loadLevel sets it, and load steps 0 and 2 compare it with
   * stage.
   */
  byte lastStage;
  byte mapIndex;
  byte mapSub;
  byte roundNumber;
  /**
   * Values are 0 playing, 1 result screen, 2 loading and 3 returned to the menu. render acts on 0
   * to 2, onKey on 0 and 1, and tick only on 0.
   */
  byte state;
  byte roundsPerStage[];
  byte blinkTick;
  /**
   * pagesLeft counts the two-line dialogue pages still to come after the one shown.
   */
  byte pagesLeft;
  byte firstLine;
  short dialogueIndex;
  /**
   * The time setState(1) opened the result screen. The title bar and the * key both wait 3000 ms
   * after it.
   */
  long resultStart;
  long lastTime;
  int  score;
  String grade;
  byte energy;
  /**
   * 0 means no banner. Values 1 to 30 are the frame of the round banner, which pauses tick and
   * holds back keys.
   */
  byte bannerTimer;
  /**
   * When set, the * key during play deals 100 damage to each visible enemy.
   */
  boolean autoAct;
  public byte spawnX;
  public byte spawnY;
  /**
   * Sprite ids that restoreEnemies loads, read up to the first -1.
   */
  public byte enemySprites[];
  /**
   * Set at load step 3 so the next play frame draws the map once into the off-screen buffer.
   */
  boolean needsRedraw;


  /**
   * Starts in state 2, so the first render calls run the load steps. It also loads sprite slot 0,
   * which initPlayer reads later.
   */
  public GameEngine()
  {
    baseY = (GameCanvas.height - 60);
    bannerTimer = 0;
    state = 2;
    roundsPerStage = (new byte[] {
      3, 3, 5, 1
    });
    width = (short)gameWidth;
    height = (short)viewHeight;
    firstRun = true;
    instance = this;
    player = new Hero();
    pathFinder = new PathFinder();
    hitTester = new HitTester();
    script = new ScriptRunner();
    camera = new Camera();
    moveValidator = new MoveValidator();
    level = new TileMap();
    enemySprites = new byte[6];
    GameCanvas.instance.spriteBank.loadSprite(0);
  }

  final void drawRows()
  {
      // only the rows visible above the status bar are drawn
      byte span = (byte)(4 * rowsPerGroup);
      // The band count rounds up. A map height of 20 gives 20 / 6 = 3, plus 1 for the remainder,
      // so 4 bands, the same count buildRows creates.
      byte mapRows = (byte)((level.height / rowsPerGroup) + (level.height % rowsPerGroup <= 0?0:1));
      byte firstRow = (byte)(camera.tileY / rowsPerGroup);
      // span is 4 * rowsPerGroup = 24. offsetY is the distance from the camera y to the next
      // multiple of 24, from 1 to 24 for a y of 0 or more.
      byte offsetY = (byte)(span - (camera.getY() % span));
      byte spans = (byte)((baseY - offsetY) / span);
      // Worked case with baseY 100 and camera y 30: offsetY = 24 - 6 = 18 and spans = (100 - 18) /
      // 24 = 3. One band is added because offsetY is positive, and one more because 3 * 24 + 18 =
      // 90 is below 100, so lastRow = firstRow + 5.
      byte lastRow = (byte)(firstRow + spans + (offsetY <= 0?0:1) + (spans * span + offsetY >= baseY?0:1));
      // The loop is clamped to the number of map rows so that it never indexes past the end of
      // rowLists.
      if(lastRow >= mapRows)
          lastRow = mapRows;
      for(int row = firstRow; row < lastRow; row++)
      {
          if(rowLists[row].size() <= 0)
              continue;
          MapObject unit = rowLists[row].head;
          // The list is walked by following next from head for exactly size() nodes.
          for(int pos = 0; pos < rowLists[row].size(); pos++)
          {
              switch(unit.kind)
                  {
                    // buildRows gives the player kind 10, so it is drawn through the Hero; every
                    // other kind is looked up in the tile table.
                    case 10: 
                        player.draw();
                    break;
                    default:
                        // Tiles are stored with unitIndex equal to their array index plus 1 (0 is
                        // the player, see buildRows). The & 255 reads the byte as unsigned,
                        // which allows indexes above 127.
                        level.tiles[(unit.unitIndex & 255) - 1].draw();
                    break;
                  }
              unit = unit.next;
            }
          
      }
  }
  final void buildRows()
  {
      int count = 1 + level.tiles.length;//all objects，not only player
      // This is the same rounded-up band count that drawRows computes, so the two always agree on
      // the array length.
      byte rowCount = (byte)((level.height / rowsPerGroup) + (((level.height % rowsPerGroup) <= 0)?0:1));
      rowLists = new SortedList [rowCount];
      for(int row = 0; row < rowCount; row++)
      {
          rowLists[row] = new SortedList();
      }

      // Index 0 is always the player and indexes 1 to count-1 are tiles. drawRows depends on
      // this numbering.
      for(int idx = 0; idx < count; idx++)
      {
          if(idx == 0)
          {
              //first node is player
              player.kind = 10;
              player.unitIndex = 0;
              // updateRow sets gridRow so that the first add has a list to go into. relocate then
              // works the band out again from posY and sorts the node within it.
              player.updateRow();
              rowLists[player.gridRow].add(player);
              relocate(player);
              continue;
          }
          MapObject unit;
          (unit = level.tiles[idx - 1]).unitIndex = (byte)idx;
          unit.updateRow();
          rowLists[unit.gridRow].add(unit);
          relocate(unit);
      }
  }
  public final void tick()
  {
      switch(state)
      {
        case 0: 
            // The round banner freezes all play logic until it ends or a key cuts it short.
            if(bannerTimer > 0) return;
            // While a script runs, it drives the frame in place of the kind-5 tile updates and the
            // queued player input. If stepScript changed the engine state, the rest of the frame
            // is skipped.
            if(script.state != 0){
              script.stepScript();
                if(state != 0) return;
            } else
            {
                for(int index = 0; index < level.tiles.length; index++)
                {
                    if(level.tiles[index].kind != 5)
                        continue;
                    level.tiles[index].update();
                }

                player.applyQueued();
            }
            // Every tile steps each frame whether or not a script is running. After that the
            // player, camera and level camera update, in that order.
            for(int index = 0; index < level.tiles.length; index++)
            {
                level.tiles[index].step();
            }

            player.refreshState();
            camera.update();
            level.updateCamera();
        break;
       }
       
  }

  final void loadLevel()
  {
      // The name joins mapIndex and mapSub, so map 1, sub 2 reads x3_s42_m1_2.x3 and loads
      // dialogues under x3_s42_m1_2.
      String mapName = (new StringBuffer()).append("x3_s42_m").append(mapIndex).append("_").append(mapSub).toString();//x3_s42_m0_0
      byte sd[] = GameCanvas.instance.spriteBank.readResource((new StringBuffer()).append(mapName).append(".x3").toString());
      int idx = 0;
      script.loadDialogues(mapName);
      // Each parser returns the offset where the next section begins. The script (from offset 4),
      // the commands and the map header must therefore be read in this order from the same buffer.
      idx = script.parseScript(4, sd);
      idx = script.parseCommands(idx,sd);
      // lastStage is only updated here, at load step 3. Steps 0 and 2 run earlier, so they still
      // see the previous stage when deciding whether to free and reload images.
      if(firstRun || lastStage != mapIndex)
      {
          lastStage = stage;
      }
      level.readMapHeader(idx,sd);

  }

  final void initPlayer()
  {
      // Called only at load step 4 on a first run. It sets up the hero from sprite slot 0, which
      // the constructor loaded, at the spawn point, then gives full life and places the enemies.
      player.initSprite(0,GameCanvas.instance.spriteBank.getFrames((byte)0),GameCanvas.instance.spriteBank.getInfo(0),GameCanvas.instance.spriteBank.getImages((byte)0),0,player.facing,spawnX,spawnY,0,0);
      player.setLife(player.maxLife);
      restoreEnemies();
  }

  final void drawStatusBar(byte mode)
  {
      // Mode 0 paints the HUD background: a 1-pixel light line at baseY - 22, a 13-pixel grey
      // band, and an 8-pixel black strip ending at baseY. Mode 1 paints the dialogue panel from
      // baseY - 20. Any other mode draws nothing.
      switch(mode)
      {
          case 0:
              GameCanvas.instance.screenGraphics.setColor(0xADBEAD);
              GameCanvas.instance.screenGraphics.fillRect(0, baseY - 22, GameCanvas.width, 1);
              GameCanvas.instance.screenGraphics.setColor(0x737573);
              GameCanvas.instance.screenGraphics.fillRect(0, baseY - 21, GameCanvas.width, 13);
            

              GameCanvas.instance.screenGraphics.setColor(0);
              GameCanvas.instance.screenGraphics.fillRect(0, baseY - 8, GameCanvas.width, 8);
          break;
        case 1:
            GameCanvas.instance.screenGraphics.setColor(0xD6DBD6);
            GameCanvas.instance.screenGraphics.fillRect(0, baseY - 20, GameCanvas.width, 1);
            GameCanvas.instance.screenGraphics.setColor(0);
            GameCanvas.instance.screenGraphics.fillRect(0, baseY - 19, GameCanvas.width, 1);
            GameCanvas.instance.screenGraphics.setColor(0x394139);
            GameCanvas.instance.screenGraphics.fillRect(0, baseY - 18, GameCanvas.width, 18);

        break;
      }
  }

  final void drawHud()
  {
      // Both bars use rowOffset 10, so the orange life bar is painted over the dark max-life bar
      // at y = baseY - 14.
      drawBar(0x393939, (byte)(player.maxLife / 10), (byte)10, (byte)1);
      // Life segments round up: life 37 gives 4 segments, life 40 also gives 4, and life 0 gives
      // none, so nothing orange is drawn.
      drawBar(0xFF7800, (byte)(player.life % 10 == 0?player.life / 10:player.life / 10 + 1), (byte)10, (byte)2);
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, GameCanvas.characterNames[player.spriteId + 1], 1, baseY - 22, Graphics.TOP | Graphics.LEFT);
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, String.valueOf(GameCanvas.instance.saveManager.score), GameCanvas.width - 2, baseY - 16, Graphics.TOP | Graphics.RIGHT);
      // The footer labels match onKey. During play # opens the menu; after game over * restarts
      // and # quits.
      if(!gameOver)
          GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, (new StringBuffer()).append("# ").append(LocalizedText.getString(33)).toString(), GameCanvas.width - 2, baseY - 8, Graphics.TOP | Graphics.RIGHT);
      else
      {
          GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, (new StringBuffer()).append("* ").append(LocalizedText.getString(13)).toString(), 2, baseY - 8, Graphics.TOP | Graphics.LEFT);
          GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, (new StringBuffer()).append("# ").append(LocalizedText.getString(16)).toString(), GameCanvas.width - 2, baseY - 8, Graphics.TOP | Graphics.RIGHT);
      }
  }

  final void drawBar(int color,byte segments,byte rowOffset,byte flags)
  {
      byte lastWidth;
      // Only flag 2, the life bar, shortens the last segment to the life left in it. Life 37 with
      // 4 segments gives 14 * (37 - 30) / 10 = 9 pixels, while a multiple of 10 keeps it at the
      // full 14.
      if((flags & 2) > 0)
      {
          if(player.life % 10 == 0)
              lastWidth = 14;
          else
              lastWidth = (byte)(14 * (player.life - 10 * (segments - 1)) / 10);
      } else
      {
          lastWidth = 14;
      }
      for(int seg = 0; seg < segments; seg++)
      {
          // Segments are 14 pixels wide on a 15-pixel pitch, which leaves a 1-pixel gap between
          // them.
          int x = 15 * seg;
          int y = baseY - (4 + rowOffset);
          if(seg < segments - 1)
          {
              GameCanvas.instance.screenGraphics.setColor(color);
              GameCanvas.instance.screenGraphics.fillRect(x, y, 14, 2);
          } else
          {
              GameCanvas.instance.screenGraphics.setColor(color);
              GameCanvas.instance.screenGraphics.fillRect(x, y, lastWidth, 2);
          }
      }
  }

  final void showDialogue(short index)
  {
      dialogueIndex = index;
      // Two lines show at a time. A 5-line dialogue has the first page plus (5 - 1) / 2 = 2 more,
      // which onKey steps through by adding 2 to firstLine.
      pagesLeft = (byte)((script.dialogues[dialogueIndex].getLineCount() - 1) / 2);
      firstLine = 0;
  }

  final void drawDialogue()
  {
      // blinkTick runs from 0 to 100 and wraps. The arrow glyph is drawn when blinkTick % 4 is 0
      // or 1, so it is on for two frames and off for two.
      if(blinkTick < 100)
      {
          blinkTick++;
      } else
      {
          blinkTick = 0;
      }
      script.dialogues[dialogueIndex].drawLines(GameCanvas.instance.screenGraphics, 2, baseY - 15, firstLine, 2);
      if(blinkTick % 4 < 2)
      {
          GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, "`", GameCanvas.width - 20, baseY - 11, Graphics.TOP | Graphics.LEFT);
      }
  }

  final void drawResultScreen()
  {
      // Lays out the result card at fixed pixel positions: the item count with its percentage,
      // this round's score, the grade from computeResult, and the saved total.
      GameCanvas.instance.fillScreen(0x000000);

      GameCanvas.instance.screenGraphics.setColor(0x399EA5);
      GameCanvas.instance.screenGraphics.fillRect(0, 27, GameCanvas.width, 9);//9 pixel high,title lines

      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, LocalizedText.getString(34), GameCanvas.width >> 1, 29, Graphics.TOP | Graphics.HCENTER);
      //result
      GameCanvas.instance.screenGraphics.setColor(0x304A);
      GameCanvas.instance.screenGraphics.fillRect(0, 37, GameCanvas.width, 62);//62 pixel high,result lines
      //result label
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, LocalizedText.getString(35), 22, 43, Graphics.TOP | Graphics.LEFT);
      // formatPercent gives two decimals, so 7 of 20 items shows as 7 / 20  (35.00%).
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics,(new StringBuffer()).append(GameCanvas.instance.saveManager.itemsFound).append(" / ").append(level.itemCount).append("  (").append(formatPercent(GameCanvas.instance.saveManager.itemsFound,level.itemCount)).append("%)").toString(), 22, 49, Graphics.TOP | Graphics.LEFT);
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, Integer.toString(score), 105, 55, Graphics.TOP | Graphics.RIGHT);
      GameCanvas.instance.screenGraphics.setColor(0x319AA5);
      GameCanvas.instance.screenGraphics.fillRect(18, 63, 91, 1);//91 lines
//grade
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, LocalizedText.getString(36), 22, 70, Graphics.TOP | Graphics.LEFT);
      GameCanvas.instance.screenGraphics.setColor(0x319AA5);
      GameCanvas.instance.screenGraphics.drawRoundRect(99, 68, 7, 8, 5, 5);//round rect
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, grade, 101, 70, Graphics.TOP | Graphics.LEFT);
      GameCanvas.instance.screenGraphics.setColor(0x319AA5);
      GameCanvas.instance.screenGraphics.fillRect(18, 81, 91, 1);//91 lines
      GameCanvas.instance.screenGraphics.setColor(0x319CA5);
      GameCanvas.instance.screenGraphics.fillRoundRect(18, 86, 91, 7, 5, 5);//round rect
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, LocalizedText.getString(37), 22, 87, Graphics.TOP | Graphics.LEFT);
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, Integer.toString(GameCanvas.instance.saveManager.score), 105, 87, Graphics.TOP | Graphics.RIGHT);
      GameCanvas.instance.screenGraphics.setColor(0x399EA5);
      GameCanvas.instance.screenGraphics.fillRect(0, 100, GameCanvas.width, 1);

      lastTime = System.currentTimeMillis();
      // The title bar (and the key in onKey) stay inactive until 3 seconds after setState(1) has
      // set resultStart.
      if(lastTime - resultStart > 3000L)
      {
          // The title bar is drawn 60 pixels above its own coordinates, the same shift render uses
          // for the game-over popup.
          GameCanvas.instance.screenGraphics.translate(0, -60);
          MenuScreen.instance.drawTitleBar(LocalizedText.getString(26), null, null);
          GameCanvas.instance.screenGraphics.translate(0, 60);
      }
  }

  final void updateFade()
  {
      // render calls this each frame while fadeTimer is above 0.
      if(fadeTimer > 0)
      {
          GameCanvas.instance.screenGraphics.setColor(0);
          byte band;
          band = (byte)(fadeTimer < 7?fadeTimer:7);
          // The black band grows by one pixel on each side per frame, up to 7, centred on baseY /
          // 2 + 3. At fadeTimer 3 it covers the 6 rows starting at baseY / 2.
          GameCanvas.instance.screenGraphics.fillRect(0, (baseY >> 1) + 3 - band, GameCanvas.width, band + band);
          // The text appears once the band reaches full height, from fadeTimer 7 on.
          if(band == 7)
          {
              GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, LocalizedText.getString(38), GameCanvas.width >> 1, baseY >> 1, Graphics.TOP | Graphics.HCENTER);
          }
          drawStatusBar((byte)0);
          drawHud();
          // After 40 frames, the game is marked gameOver and the game-over text is prepared for
          // the popup.
          if(fadeTimer >= 40)
          {
              gameOver = true;
              MenuScreen.instance.text = new TextLabel(LocalizedText.getString(28));
              MenuScreen.instance.lineCount = (byte)MenuScreen.instance.text.getLineCount();
          } else
          {
              // The count stops at 40, so every later call keeps gameOver set.
              fadeTimer++;
          }
      }
  }

  public final void render()
  {
      switch(state)
      {
          case 0: 
              // After a level load the map is drawn once into the off-screen buffer.
              // screenGraphics points at the buffer only for drawMap, so all later drawing goes to
              // the screen again.
              if(needsRedraw)
              {
                  needsRedraw = false;
                  GameCanvas.instance.screenGraphics = GameCanvas.instance.bufferGraphics;
                  level.drawMap();
                  GameCanvas.instance.screenGraphics = GameCanvas.instance.paintGraphics;
              }
              else
                GameCanvas.instance.fillScreen(0);

              System.out.println("byWidth " + level.width + " gamewidth " + gameWidth);
              // Centres the map horizontally, treating it as 8 * level.width pixels wide. With a
              // 128-pixel screen and a width of 12, centerX = (128 - 96) / 2 = 16.
              int centerX = (GameCanvas.width - (8*level.width)) / 2;
              GameCanvas.instance.screenGraphics.translate(centerX, 0);
              GameCanvas.instance.screenGraphics.drawImage(GameCanvas.instance.buffer, -instance.camera.getX(), -instance.camera.getY(), Graphics.TOP | Graphics.LEFT);
              // drawRows runs under the same translation as the map image, so objects line up with
              // the scrolled map.
              drawRows();

              GameCanvas.instance.screenGraphics.translate(-centerX, 0);
//-- status line

              GameCanvas.instance.screenGraphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
              // During a fade, the fade band and HUD replace the normal status area; once gameOver
              // is set, the popup is drawn and the frame ends. Otherwise the dialogue panel shows
              // while the script is in state 2, and the HUD shows in all other cases.
              if(fadeTimer > 0)
              {
                  updateFade();
                  if(gameOver)
                  {
              
                      GameCanvas.instance.screenGraphics.translate(0, -60);
                      MenuScreen.instance.drawPopup(GameCanvas.width - 38 >> 1, 40, (byte)1);
                      GameCanvas.instance.screenGraphics.translate(0, 60);
                      return;
                  }
                  break;
              } else
              if(script.state == 2)
              {
                  drawStatusBar((byte)1);
                  drawDialogue();
              } else
              {
                  drawStatusBar((byte)0);
                  drawHud();
              }
              if(bannerTimer > 0)
              {
                  byte band;
                  GameCanvas.instance.fillScreen(0);
                  // The band grows from 1 to 5 over frames 1 to 5, holds at 6 for frames 6 to 24,
                  // then shrinks as 30 - bannerTimer to 0 at frame 30. The outline lines and the
                  // label show only while it holds.
                  if(bannerTimer < 6)
                      band = bannerTimer;
                  else
                  if(bannerTimer < 25)
                      band = 6;
                  else
                  band = (byte)(30 - bannerTimer);
                  GameCanvas.instance.screenGraphics.setColor(0x393C39);
                  GameCanvas.instance.screenGraphics.fillRect(0, (baseY >> 1) + 3 - band, GameCanvas.width, band + band);
                  if(band == 6)
                  {
                      GameCanvas.instance.screenGraphics.setColor(0xADB2AD);
                      GameCanvas.instance.screenGraphics.fillRect(0, (baseY >> 1) + 3 - band - 2, GameCanvas.width, 1);
                      GameCanvas.instance.screenGraphics.fillRect(0, (baseY >> 1) + 3 - band + (band << 1) + 1, GameCanvas.width, 1);
                  }
                  if(bannerTimer > 5 && bannerTimer < 25)
                      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, (new StringBuffer()).append(LocalizedText.getString(55)).append(" ").append((roundNumber - 1) / 4 + 1).append(" - ").append((roundNumber - 1) % 4 + 1).toString(), gameWidth >> 1, baseY>> 1, Graphics.TOP | Graphics.HCENTER);
                  bannerTimer++;
                  // The counter runs to 31 and then drops to 0, which ends the banner and lets
                  // tick run again.
                  if(bannerTimer > 30)
                      bannerTimer =0;
                  return;
              } else
              {
                  return;
              }
          case 1: 
              drawResultScreen();
          return;
          case 2: 
              //display progress
             GameCanvas.instance.fillScreen(0);
              // Loading runs one step per render call. Each call draws progress from loadStep,
              // then waits 50 ms after a garbage collection.
              GameCanvas.instance.drawBar((byte)loadStep, 66, (byte)9);
              try
              {
                  System.gc();
                  Thread.sleep(50L);
              }
              catch(Exception e) { }
              // Steps 6, 7 and 9 change nothing but still take a frame each.
              switch(loadStep)
              {
                
                  case 0: 
                      if(stage != lastStage)
                          releaseStage();
                  break;

                case 10: 
                    // This is the last step. It saves progress except on a first run, clears
                    // firstRun, starts the round banner and switches to play.
                    if(!firstRun)
                        GameCanvas.instance.saveManager.saveGame(stageRound, spawnX, spawnY);
                    else
                        firstRun = false;
                    camera.first = true;
                    // Starting bannerTimer at 1 starts the round banner, and roundNumber advances
                    // for the label.
                    bannerTimer = 1;
                    roundNumber++;
                    state = 0;
                    GameCanvas.instance.saveManager.stopSound();
                    GameCanvas.instance.saveManager.playSound(2);
                break;

                case 1:
                    unload();
                break;
                case 2:
                    // Stages 0 to 2 use their own map, with the round as the sub map. Any later
                    // stage loads map 0, sub 3.
                    mapIndex = (byte)(stage < 3?stage:0);
                    mapSub = (byte)(stage < 3?stageRound:3);
                    if(stage != lastStage || firstRun)
                        level.loadImages();
                break;
                case 3:
                    // Script flags are reset with mode 2 for a later round or when flag 1 is set,
                    // and with mode 1 otherwise.
                    if(stageRound != 0 || script.getFlag((short)1))
                    {
                        script.resetFlags((byte)2);
                    }
                    else
                    {
                        script.resetFlags((byte)1);
                    }
                    loadLevel();
                    needsRedraw = true;
                break;
                case 4:
                    // A first run builds the player from scratch. Later loads only move it to the
                    // spawn point and reset the enemies.
                    if(firstRun)
                    {
                        initPlayer();
                    } else
                    {
                        player.setStartPos(spawnX, spawnY);
                        restoreEnemies();
                    }
                break;
                case 5:
                    buildRows();
                    break;
                case 6:
                    if(firstRun)
                        ;
                    break;
                case 8:
                    script.finishEvent();
                break;
              }
              // After step 10 this still increments, but state is then 0, so the value is unused
              // until setState(2) resets it.
              loadStep++;
          break;
      }
  }

  public final void onKey(int keyCode)
  {
      // soft keys are treated as '#' and '*'
      if(keyCode == -7)
          keyCode = Canvas.KEY_POUND;
      else
      if(keyCode == -6)
          keyCode = Canvas.KEY_STAR;
      GameCanvas.instance.getGameAction(keyCode);
      switch(state)
      {
          case 0:
            // A key pressed after the banner's sixth frame cuts it short. During frames 1 to 6
            // keys are ignored.
            if(bannerTimer > 6)
            { bannerTimer = 0; return;}
            if(bannerTimer <= 6 && bannerTimer > 0)
                return;
            if(gameOver)
            {
                if(keyCode == Canvas.KEY_POUND){ setState((byte)3); return;} //QUIT
                
                // Restart clears and reloads the saved game and sets firstRun. setState(2) then
                // leaves play through exitState, which unloads the level and clears gameOver, and
                // loading runs the full first-run path.
                if(keyCode == Canvas.KEY_STAR)
                {
                    GameCanvas.instance.saveManager.clearState();
                    GameCanvas.instance.saveManager.loadGame();
                    firstRun = true;
                    setState((byte)2);// restart fromgame over
                    return;
                }
                return;
            } else
            if(script.state == 2)
            {
                // In a dialogue, any key but # turns the page, or on the last page advances the
                // script. The key is not passed to the player.
                if(keyCode != Canvas.KEY_POUND)
                {
                    if(pagesLeft > 0)
                    {
                        pagesLeft--;
                        firstLine += 2;
                    } else
                    {
                        blinkTick = 0;
                        script.advanceStep();
                    }
                }
            } else
            {
                player.mapKey(keyCode);
            }
            // # opens the menu both in dialogue and in normal play; in normal play it has already
            // been passed to mapKey.
            if(keyCode == Canvas.KEY_POUND)
            {
                GameCanvas.instance.setState((byte)0);
                MenuScreen.instance.setPendingState((byte)6);
            } else
            if(keyCode == Canvas.KEY_STAR && autoAct)
            {
                for(int index = 0; index < level.enemyCount; index++)
                    if(enemies[index].visible)
                    {
                        enemies[index].damage(100, (byte)0);
                    }
            }
        break;
        case 1: 
            // On the result screen only * acts, and only 3 seconds after resultStart. This is the
            // same delay drawResultScreen waits before showing its title bar.
            if(keyCode == Canvas.KEY_STAR)
            {
                lastTime = System.currentTimeMillis();
                if(lastTime - resultStart > 3000L)
                {
                    MenuScreen.instance.showScoreDialog = true;
                    MenuScreen.instance.addScore(GameCanvas.instance.saveManager.score);
                    setState((byte)3);
                }
            }
        break;
      }
  }

  public final void onKeyReleased(int keyCode)
  {
    // Key releases reach the player only during play.
    if(state==0)
        player.releaseKey();
 }

  final void relocate(MapObject unit)
  {
      byte oldRow;
      byte newRow;
      oldRow = unit.gridRow;
      // The target band comes from posY. gridRow changes only when transfer reports success, and
      // the node is then re-sorted in the new band's list.
      newRow = (byte)(unit.posY / rowsPerGroup);
      if(newRow != oldRow && rowLists[oldRow].transfer(rowLists[newRow], unit))
          unit.gridRow = newRow;
      rowLists[newRow].sortNode(unit);
  }

  final void setState(byte newState)
  {
      // Changing to a different state runs exitState first. Setting the same state skips exitState
      // but still runs the entry action, so setState(2) during loading restarts at step 0.
      if(newState != state)
          exitState(newState);
      switch(newState) {
        case 1: 
            resultStart = System.currentTimeMillis();
        break;
        case 2: 
          loadStep = 0;
        break;
        // State 3 returns control to the menu: canvas state 0, menu state 4, and gameRunning
        // cleared. This engine then ignores tick, render and keys until a new state is set.
        case 3: 
            fadeTimer = 0;
            firstRun = true;
            script.reset();
            GameCanvas.instance.setState((byte)0);
            MenuScreen.instance.gameRunning = false;
            MenuScreen.instance.changeState((byte)4);
        break;
      }
      state = newState;
  }

  public final void exitState(byte newState)
  {
      // Only leaving play has cleanup. Stage resources are kept when going to loading, because
      // load step 0 frees them itself if the stage changed. The level is always unloaded, and any
      // game over is cleared.
      if(state == 0)
      {
          if(newState != 2)
              releaseStage();
          unload();
          if(gameOver)
          {
              fadeTimer = 0;
              gameOver = false;
              script.reset();
          }
      }
  }

  final void pickStage(byte progress)
  {
      // roundsPerStage holds the number of rounds in each stage
      byte i = 1;
      // roundsPerStage holds the round count of each stage. This loop adds them up until the total
      // passes progress. With {3,3,5,1} and progress 4, the total goes 3 then 6, so stage = 1 and
      // stageRound = 4 - (6 - 3) = 1. With progress 2, the loop never runs, so stage = 0 and
      // stageRound = 2. A progress of 12 or more would read past the end of the table.
      byte total = roundsPerStage[0];
      while(total <= progress)
     {
        total += roundsPerStage[i];
        i++;
      }
      stage = (byte)(i - 1);
      if(stage == 0)
         stageRound = progress;
      else
          stageRound = (byte)(progress - (total - roundsPerStage[i - 1]));
      // With stage and round chosen, loading restarts at step 0.
      setState((byte)2);
      script.resetFlags((byte)2);
  }

  final void startFade()
  {
      fadeTimer = 1;
  }

  final void releaseStage()
  {
      // Frees the resources shared by all rounds of a stage. It is called at load step 0 on a
      // stage change and by exitState.
      level.releaseImages();
      script.clearResources();
  }

  final void unload()
  {
      script.clearScript();
      // enemies is null from here on. restoreEnemies indexes it, so the array must be set again
      // before load step 4.
      enemies = null;
      // Resource slots 10 to 18 belong to the level and are released with it. rowLists is rebuilt
      // at load step 5.
      for(int index = 10; index < 19; index++)
          GameCanvas.instance.spriteBank.unload(index);
      level.releaseTiles();

      rowLists = null;
      System.gc();
  }

  final void computeResult()
  {
    GameCanvas.instance.saveManager.playSound(4);
    byte found=0;
    // Flags 131 to 150, 20 in all, mark the items found.
    for(int index = 131; index <= 150; index++)
    if(script.getFlag((short)index)) found++;
    GameCanvas.instance.saveManager.itemsFound = found;
    // The score is a ratio scaled by 10000, so 10000 means everything was found. With 15 of 20
    // found, score = 7500 and pct = 75, which gives grade "C". A itemCount of 0 would throw here.
    score = GameCanvas.instance.saveManager.itemsFound * 10000 /level.itemCount;
    GameCanvas.instance.saveManager.score = GameCanvas.instance.saveManager.addScore(score);
    int pct;
    if((pct = score / 100) >= 95)
        grade = "A";
    else
    if(pct >= 80)
        grade = "B";
    else
    if(pct >= 60)
        grade = "C";
    else
        grade = "D";
    // The 5000 bonus goes only to the saved total, not to score, so the round score on the result
    // screen does not include it.
    if(level.itemCount == GameCanvas.instance.saveManager.itemsFound)
        GameCanvas.instance.saveManager.score = GameCanvas.instance.saveManager.addScore(5000);
      // Entering state 1 records resultStart, which starts the 3-second wait on the result screen.
      setState((byte)1);
  }

  final void restoreEnemies()
  {
      // enemySprites ends at the first -1
      for(int index = 0; index < 6;index++){
          // enemySprites ends at the first -1. If there is no -1, all 6 entries are loaded.
          if(enemySprites[index] == -1) break;
          GameCanvas.instance.spriteBank.loadSprite(enemySprites[index]);
      }
      for(int index = 0; index < level.enemyCount; index++)
      {
          // slot is read with & 255 so that slots above 127 index the tile table as unsigned
          // values.
          byte spriteId = enemies[index].spriteId;
          MapObject tile = level.tiles[enemies[index].slot&255];
          // Each enemy takes its position and visibility from the tile at its slot. It takes its
          // partner from the enemy index stored in that tile's enemyIndex field.
          Enemy partner = enemies[level.tiles[enemies[index].slot&255].enemyIndex];
          enemies[index].initSprite(energy, GameCanvas.instance.spriteBank.getFrames(spriteId), GameCanvas.instance.spriteBank.getInfo(spriteId), GameCanvas.instance.spriteBank.getImages(spriteId), 0, partner.facing, tile.posX, tile.posY, tile.subX, tile.subY);
          enemies[index].init(spriteId,partner.state);
      }
      // The second enemy links partners 2 and 0, but only when there are more than two enemies and
      // it uses sprite 17.
      if(level.enemyCount > 2){
          if(enemies[1].spriteId == 17)
              enemies[1].linkPartners((byte)2, (byte)0);
      }
    }
  
  final void addItemScore()
  {
    // Adds 100 to the saved total, and whatever addScore returns becomes the new total.
    GameCanvas.instance.saveManager.score = GameCanvas.instance.saveManager.addScore(100);
  }
   
  final String formatPercent(long part, long whole) {
    // A zero whole returns a marker text instead of dividing.
    if (whole == 0) {
      return "DivideByZero";
    }
    // The ratio is scaled by 10000 and the last two digits become decimals. For part = 7 and whole
    // = 20, scaled = 3500, which prints as "35.00".
    long scaled = part*10000/whole;
    String digits = String.valueOf(scaled);
    // Padding to three digits keeps a digit before the point, so scaled 5 becomes 005 and prints
    // as 0.05.
    while (digits.length()<3) {
      digits = "0"+digits;
    }
    String text;
    if (scaled==0) {
      text = "0.00";
    } else {
      text = digits.substring(0, digits.length()-2)+"."+digits.substring(digits.length()-2, digits.length());
    }
    return text;
  }

}
