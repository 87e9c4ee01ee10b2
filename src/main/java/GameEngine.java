import external.TextLabel;

public final class GameEngine
{
  public static final int gameWidth = GameCanvas.width;
  public static final int viewHeight = GameCanvas.height - 20 - 60;
  private int baseY;
  public static byte tileSize = 6;
  public static GameEngine instance;
  SortedList cells[];   // cell row
  Camera camera;
  MoveValidator status;
  ScriptRunner spriteSet;
  TileMap level;
  Hero player;
  Enemy enemies[];
  HitTester backBuffer;
  PathFinder backdrop;
  public short width;
  public short height;
  boolean firstRun;
  boolean finished;
  byte offset;
  byte transitionTimer;
  byte stepIndex;
  byte stage;
  byte lastStage;
  byte mapIndex;
  byte mapSub;
  byte roundNumber;
  byte state;
  byte stepTable[];
  byte animTick;
  byte stepsLeft;
  byte offsetX;
  short spriteIndex;
  long phaseStart;
  long lastTime;
  int  score;
  String grade;
  byte energy;
  byte messageTimer;
  boolean autoAct;
  public byte spawnX;
  public byte spawnY;
  public byte keySlots[];
  boolean needsRedraw;


  public GameEngine()
  {
    baseY = (GameCanvas.height - 60);
    messageTimer = 0;
    state = 2;
    stepTable = (new byte[] {
      3, 3, 5, 1
    });
    width = (short)gameWidth;
    height = (short)viewHeight;
    firstRun = true;
    instance = this;
    player = new Hero();
    backdrop = new PathFinder();
    backBuffer = new HitTester();
    spriteSet = new ScriptRunner();
    camera = new Camera();
    status = new MoveValidator();
    level = new TileMap();
    keySlots = new byte[6];
    GameCanvas.instance.game.loadSprite(0);
  }

  final void updateCells()
  {
      // only the rows visible above the status bar are drawn
      byte span = (byte)(4 * tileSize);
      // The row count rounds up, so a partial row of tiles at the bottom still gets its own row.
      byte mapRows = (byte)((level.height / tileSize) + (level.height % tileSize <= 0?0:1));
      byte firstRow = (byte)(camera.tileY / tileSize);
      // offsetY is how much of the first span is still on screen. The number of spans that fit
      // above baseY then gives the number of rows to draw, plus one row for each partly visible
      // span at the top and bottom.
      byte offsetY = (byte)(span - (camera.getY() % span));
      byte spans = (byte)((baseY - offsetY) / span);
      byte lastRow = (byte)(firstRow + spans + (offsetY <= 0?0:1) + (spans * span + offsetY >= baseY?0:1));
      // The loop is clamped to the number of map rows so that it never indexes past the end of
      // cells.
      if(lastRow >= mapRows)
          lastRow = mapRows;
      for(int row = firstRow; row < lastRow; row++)
      {
          if(cells[row].size() <= 0)
              continue;
          MapObject unit = cells[row].head;
          for(int pos = 0; pos < cells[row].size(); pos++)
          {
              switch(unit.kind)
                  {
                    case 10: 
                        player.draw();
                    break;
                    default:
                        // Tiles are stored with unitIndex equal to their array index plus 1 (0 is
                        // the player, see rebuildCells). The & 255 reads the byte as unsigned,
                        // which allows indexes above 127.
                        level.tiles[(unit.unitIndex & 255) - 1].draw();
                    break;
                  }
              unit = unit.next;
            }
          
      }
  }
  final void rebuildCells()
  {
      int count = 1 + level.tiles.length;//all objects，not only player
      byte rowCount = (byte)((level.height / tileSize) + (((level.height % tileSize) <= 0)?0:1));
      cells = new SortedList [rowCount];
      for(int row = 0; row < rowCount; row++)
      {
          cells[row] = new SortedList();
      }

      // Index 0 is always the player and indexes 1 to count-1 are tiles. updateCells depends on
      // this numbering.
      for(int idx = 0; idx < count; idx++)
      {
          if(idx == 0)
          {
              //first node is player
              player.kind = 10;
              player.unitIndex = 0;
              player.updateRow();
              // Each unit is added to the row from updateRow first. relocate then moves it to the
              // row that matches posY and sorts it within that row.
              cells[player.gridRow].add(player);
              relocate(player);
              continue;
          }
          MapObject unit;
          (unit = level.tiles[idx - 1]).unitIndex = (byte)idx;
          unit.updateRow();
          cells[unit.gridRow].add(unit);
          relocate(unit);
      }
  }
  public final void tick()
  {
      switch(state)
      {
        case 0: 
            // While the round banner is running, the game logic is frozen.
            if(messageTimer > 0) return;
            if(spriteSet.state != 0){
              spriteSet.stepScript();
                // A script step can change state (for example, to a result or a load). If it does,
                // the updates below are skipped for this tick.
                if(state != 0) return;
            } else
            {
                // With no script running, only tiles of kind 5 and the player take input-driven
                // updates. Every tile still steps below.
                for(int index = 0; index < level.tiles.length; index++)
                {
                    if(level.tiles[index].kind != 5)
                        continue;
                    level.tiles[index].update();
                }

                player.applyQueued();
            }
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
      // The name is built from mapIndex and mapSub, so both must be set before this runs. In the
      // loading sequence, step 2 sets them and step 3 calls this method.
      String mapName = (new StringBuffer()).append("x3_s42_m").append(mapIndex).append("_").append(mapSub).toString();//x3_s42_m0_0
      byte sd[] = GameCanvas.instance.game.readResource((new StringBuffer()).append(mapName).append(".x3").toString());
      int idx = 0;
      spriteSet.loadSprites(mapName);
      // The script data starts at byte 4. Each parser returns the index where the next section
      // begins, so the script, then the commands, then the map header must be read in this order.
      idx = spriteSet.parseScript(4, sd);
      idx = spriteSet.parseCommands(idx,sd);
      if(firstRun || lastStage != mapIndex)
      {
          lastStage = stage;
      }
      level.readMapHeader(idx,sd);

  }

  final void saveState()
  {
      player.initSprite(0,GameCanvas.instance.game.getFrames((byte)0),GameCanvas.instance.game.getInfo(0),GameCanvas.instance.game.getImages((byte)0),0,player.facing,spawnX,spawnY,0,0);
      player.setLife((int)player.maxLife);
      restoreEnemies();
  }

  final void drawStatusBar(byte mode)
  {
      int obj1 = 0;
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
      int obj1 = 0;
      drawBar(0x393939, (byte)(player.maxLife / 10), (byte)10, (byte)1);
      // This rounds up: a value of 23 gives 3 segments. drawBar then trims the last segment.
      drawBar(0xFF7800, (byte)(player.life % 10 == 0?player.life / 10:player.life / 10 + 1), (byte)10, (byte)2);
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, GameCanvas.fontNames[player.spriteId + 1], 1, baseY - 22, 20);
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, String.valueOf(GameCanvas.instance.menus.score), GameCanvas.width - 2, baseY - 16, 24);
      if(!finished)
          GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, (new StringBuffer()).append("# ").append(LocalizedText.getString(33)).toString(), GameCanvas.width - 2, baseY - 8, 24);
      else
      {
          GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, (new StringBuffer()).append("* ").append(LocalizedText.getString(13)).toString(), 2, baseY - 8, 20);
          GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, (new StringBuffer()).append("# ").append(LocalizedText.getString(16)).toString(), GameCanvas.width - 2, baseY - 8, 24);
      }
  }

  final void drawBar(int color,byte segments,byte rowOffset,byte flags)
  {
      int obj1 = 0;
      byte lastWidth;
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
          // Segments are 14 px wide and spaced 15 px apart, leaving a 1 px gap.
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

  final void setSprite(short sprite)
  {
      spriteIndex = sprite;
      // Each step shifts the sprite by 2 px in onKey, so half of the remaining lines can still be
      // scrolled.
      stepsLeft = (byte)((spriteSet.sprites[spriteIndex].getLineCount() - 1) / 2);
      offsetX = 0;
  }

  final void drawPlayerSprite()
  {
      int obj = 0;
      if(animTick < 100)
      {
          animTick++;
      } else
      {
          animTick = 0;
      }
      spriteSet.sprites[spriteIndex].drawScaled(GameCanvas.instance.screenGraphics, 2, baseY - 15, offsetX, 2);
      // The prompt marker blinks. It is shown on 2 ticks out of every 4.
      if(animTick % 4 < 2)
      {
          GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, "`", GameCanvas.width - 20, baseY - 11, 20);
      }
  }

  final void drawResultScreen()
  {
      int obj = 0;
      GameCanvas.instance.fillScreen(0x000000);

      GameCanvas.instance.screenGraphics.setColor(0x399EA5);
      GameCanvas.instance.screenGraphics.fillRect(0, 27, GameCanvas.width, 9);//9 pixel high,title lines

      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, LocalizedText.getString(34), GameCanvas.width >> 1, 29, 17);
      //result
      GameCanvas.instance.screenGraphics.setColor(0x304A);
      GameCanvas.instance.screenGraphics.fillRect(0, 37, GameCanvas.width, 62);//62 pixel high,result lines
      //result label
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, LocalizedText.getString(35), 22, 43, 20);
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics,(new StringBuffer()).append(GameCanvas.instance.menus.level).append(" / ").append(level.groundTile).append("  (").append(formatPercent(GameCanvas.instance.menus.level,level.groundTile)).append("%)").toString(), 22, 49, 20);
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, Integer.toString(score), 105, 55, 24);
      GameCanvas.instance.screenGraphics.setColor(0x319AA5);
      GameCanvas.instance.screenGraphics.fillRect(18, 63, 91, 1);//91 lines
//grade
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, LocalizedText.getString(36), 22, 70, 20);
      GameCanvas.instance.screenGraphics.setColor(0x319AA5);
      GameCanvas.instance.screenGraphics.drawRoundRect(99, 68, 7, 8, 5, 5);//round rect
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, grade, 101, 70, 20);
      GameCanvas.instance.screenGraphics.setColor(0x319AA5);
      GameCanvas.instance.screenGraphics.fillRect(18, 81, 91, 1);//91 lines
      GameCanvas.instance.screenGraphics.setColor(0x319CA5);
      GameCanvas.instance.screenGraphics.fillRoundRect(18, 86, 91, 7, 5, 5);//round rect
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, LocalizedText.getString(37), 22, 87, 20);
      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, Integer.toString(GameCanvas.instance.menus.score), 105, 87, 24);
      GameCanvas.instance.screenGraphics.setColor(0x399EA5);
      GameCanvas.instance.screenGraphics.fillRect(0, 100, GameCanvas.width, 1);

      lastTime = System.currentTimeMillis();
      // The title bar (and the key in onKey) stay inactive until 3 seconds after setState(1) has
      // set phaseStart.
      if(lastTime - phaseStart > 3000L)
      {
          GameCanvas.instance.screenGraphics.translate(0, -60);
          MenuScreen.instance.drawTitleBar(LocalizedText.getString(26), null, null);
          GameCanvas.instance.screenGraphics.translate(0, 60);
      }
  }

  final void updateTransition()
  {
      if(transitionTimer > 0)
      {
          GameCanvas.instance.screenGraphics.setColor(0);
          byte band;
          // The black band grows by one pixel on each side per frame, up to 7. The text appears
          // only at full height.
          band = (byte)((byte)(transitionTimer < 7?transitionTimer:7));
          GameCanvas.instance.screenGraphics.fillRect(0, (baseY >> 1) + 3 - band, GameCanvas.width, band + band);
          if(band == 7)
          {
              GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, LocalizedText.getString(38), GameCanvas.width >> 1, baseY >> 1, 17);
          }
          drawStatusBar((byte)0);
          drawHud();
          // After 40 frames, the game is marked finished and the game-over text is prepared for
          // the popup.
          if(transitionTimer >= 40)
          {
              finished = true;
              MenuScreen.instance.text = new TextLabel(LocalizedText.getString(28));
              MenuScreen.instance.liuyan_len = (byte)MenuScreen.instance.text.getLineCount();
          } else
          {
              transitionTimer++;
          }
      }
  }

  public final void render()
  {
      switch(state)
      {
          case 0: 
              if(needsRedraw)
              {
                  needsRedraw = false;
                  // The map is drawn once into the off-screen buffer, which is then blitted with
                  // the camera offset every frame. needsRedraw is set after a level loads.
                  GameCanvas.instance.screenGraphics = GameCanvas.instance.bufferGraphics;
                  level.drawMap();
                  GameCanvas.instance.screenGraphics = GameCanvas.instance.paintGraphics;
              }
              else
                GameCanvas.instance.fillScreen(0);

              System.out.println("byWidth " + level.width + " gamewidth " + gameWidth);
              // This centres a map narrower than the screen, at 8 px per map column.
              int centerX = (GameCanvas.width - (8*level.width)) / 2;
              GameCanvas.instance.screenGraphics.translate(centerX, 0);
              GameCanvas.instance.screenGraphics.drawImage(GameCanvas.instance.buffer, -instance.camera.getX(), -instance.camera.getY(), 20);
              updateCells();

              GameCanvas.instance.screenGraphics.translate(-centerX, 0);
//-- status line

              GameCanvas.instance.screenGraphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
              if(transitionTimer > 0)
              {
                  updateTransition();
                  if(finished)
                  {
              
                      GameCanvas.instance.screenGraphics.translate(0, -60);
                      MenuScreen.instance.drawPopup((short)(GameCanvas.width - 38 >> 1), 40, (byte)1);
                      GameCanvas.instance.screenGraphics.translate(0, 60);
                      return;
                  }
                  break;
              } else
              if(spriteSet.state == 2)
              {
                  drawStatusBar((byte)1);
                  drawPlayerSprite();
              } else
              {
                  drawStatusBar((byte)0);
                  drawHud();
              }
              if(messageTimer > 0)
              {
                  byte band;
                  GameCanvas.instance.fillScreen(0);
                  // The banner opens over frames 1 to 5, holds at 6 during frames 6 to 24, closes
                  // as 30 - timer, and resets after 30. This is the same window in which onKey
                  // ignores keys.
                  if(messageTimer < 6)
                      band = messageTimer;
                  else
                  if(messageTimer < 25)
                      band = 6;
                  else
                  band = (byte)((byte)(30 - messageTimer));
                  GameCanvas.instance.screenGraphics.setColor(0x393C39);
                  GameCanvas.instance.screenGraphics.fillRect(0, (baseY >> 1) + 3 - band, GameCanvas.width, band + band);
                  if(band == 6)
                  {
                      GameCanvas.instance.screenGraphics.setColor(0xADB2AD);
                      GameCanvas.instance.screenGraphics.fillRect(0, (baseY >> 1) + 3 - band - 2, GameCanvas.width, 1);
                      GameCanvas.instance.screenGraphics.fillRect(0, (baseY >> 1) + 3 - band + (band << 1) + 1, GameCanvas.width, 1);
                  }
                  if(messageTimer > 5 && messageTimer < 25)
                      GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, (new StringBuffer()).append(LocalizedText.getString(55)).append(" ").append((roundNumber - 1) / 4 + 1).append(" - ").append((roundNumber - 1) % 4 + 1).toString(), gameWidth >> 1, baseY>> 1, 17);
                  messageTimer++;
                  if(messageTimer > 30)
                      messageTimer =0;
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
              // Loading runs one step per frame while a progress bar is shown. Steps 7 and 9 do
              // nothing. Step 10 finishes the sequence and switches to state 0.
              GameCanvas.instance.drawBar((byte)stepIndex, 66, (byte)9);
              try
              {
                  System.gc();
                  Thread.sleep(50L);
              }
              catch(Exception e) { }
              switch(stepIndex)
              {
                
                  case 0: 
                      // Resources are released only when the stage changes. Within the same stage,
                      // the images are kept for step 2.
                      if(stage != lastStage)
                          restart();
                  break;

                case 10: 
                    if(!firstRun)
                        GameCanvas.instance.menus.saveGame(offset, spawnX, spawnY);
                    else
                        firstRun = false;
                    camera.first = true;
                    // Starting messageTimer at 1 starts the round banner, and roundNumber advances
                    // for the label.
                    messageTimer = 1;
                    roundNumber++;
                    state = 0;
                    GameCanvas.instance.menus.updateSound();
                    GameCanvas.instance.menus.playSound(2);
                break;

                case 1:
                    unload();
                break;
                case 2:
                    // Stages 3 and above use map 0 with sub-map 3.
                    mapIndex = (byte)(stage < 3?stage:0);
                    mapSub = (byte)(stage < 3?offset:3);
                    if(stage != lastStage || firstRun)
                        level.loadImages();
                break;
                case 3:
                    // The flag group that gets reset depends on whether this is the first round of
                    // the stage and on script flag 1.
                    if(offset != 0 || spriteSet.getFlag((short)1))
                    {
                        spriteSet.resetFlags((byte)2);
                    }
                    else
                    {
                        spriteSet.resetFlags((byte)1);
                    }
                    loadLevel();
                    needsRedraw = true;
                break;
                case 4:
                    // On the first run, the player is fully initialised with full life. Later
                    // loads only move the player to the spawn point.
                    if(firstRun)
                    {
                        saveState();
                    } else
                    {
                        player.setStartPos(spawnX, spawnY);
                        restoreEnemies();
                    }
                break;
                case 5:
                    rebuildCells();
                    break;
                case 6:
                    if(firstRun)
                        ;
                    break;
                case 8:
                    spriteSet.finishEvent();
                break;
              }
              stepIndex++;
          break;
      }
  }

  /**
   * The soft keys -7 and -6 become '#' (35) and '*' (42), so every check below compares character
   * codes.
   */
  public final void onKey(int gameAct)
  {
      // soft keys are treated as '#' and '*'
      if(gameAct == -7)
          gameAct = 35;
      else
      if(gameAct == -6)
          gameAct = 42;
      GameCanvas.instance.getGameAction(gameAct);
      switch(state)
      {
          case 0:
            // A key press during the banner's hold or close phase skips it. During the opening
            // frames 1 to 6, keys are ignored.
            if(messageTimer > 6)
            { messageTimer = 0; return;}
            if(messageTimer <= 6 && messageTimer > 0)
                return;
            if(finished)
            {
                if(gameAct == 35){ setState((byte)3); return;} //QUIT
                
                if(gameAct == 42)
                {
                    GameCanvas.instance.menus.clearState();
                    GameCanvas.instance.menus.loadGame();
                    firstRun = true;
                    setState((byte)2);// restart fromgame over
                    return;
                }
                return;
            } else
            if(spriteSet.state == 2)
            {
                if(gameAct != 35)
                {
                    // The shown sprite scrolls by 2 px per key press until no lines are left, then
                    // the script advances.
                    if(stepsLeft > 0)
                    {
                        stepsLeft--;
                        offsetX += 2;
                    } else
                    {
                        animTick = 0;
                        spriteSet.advanceStep();
                    }
                }
            } else
            {
                player.mapKey(gameAct);
            }
            if(gameAct == 35)
            {
                GameCanvas.instance.setState((byte)0);
                MenuScreen.instance.setPendingState((byte)6);
            } else
            if(gameAct == 42 && autoAct)
            {
                // When autoAct is set, '*' hits every visible enemy for 100.
                for(int index = 0; index < level.entryCount; index++)
                    if(enemies[index].visible)
                    {
                        enemies[index].damage(100, (byte)0);
                    }
            }
        break;
        case 1: 
            if(gameAct == 42)
            {
                lastTime = System.currentTimeMillis();
                if(lastTime - phaseStart > 3000L)
                {
                    MenuScreen.instance.showScoreDialog = true;
                    MenuScreen.instance.addScore(GameCanvas.instance.menus.score);
                    setState((byte)3);
                }
            }
        break;
      }
  }

  public final void onKeyReleased(int gameAct)
  {
    if(state==0)
        player.releaseKey();
 }

  final void relocate(MapObject unit)
  {
      byte oldRow;
      byte newRow;
      oldRow = unit.gridRow;
      newRow = (byte)(unit.posY / tileSize);
      // gridRow changes only when transfer reports success, so the row recorded on the unit stays
      // in step with the list that holds it.
      if(newRow != oldRow && cells[oldRow].transfer(cells[newRow], unit))
          unit.gridRow = newRow;
      cells[newRow].sortNode(unit);
  }

  final void setState(byte newState)
  {
      // exitState runs before state is reassigned, so it still sees the state being left.
      if(newState != state)
          exitState(newState);
      switch(newState) {
        case 1: 
            phaseStart = System.currentTimeMillis();
        break;
        case 2: 
          stepIndex = 0;
        break;
        case 3: 
            transitionTimer = 0;
            firstRun = true;
            spriteSet.reset();
            GameCanvas.instance.setState((byte)0);
            MenuScreen.instance.show_total_score = false;
            MenuScreen.instance.changeState((byte)4);
        break;
      }
      state = newState;
  }

  public final void exitState(byte flag)
  {
      if(state == 0)
      {
          // Moving to loading (2) keeps the level images so they can be reused. Any other target
          // releases them too.
          if(flag != 2)
              restart();
          unload();
          if(finished)
          {
              transitionTimer = 0;
              finished = false;
              spriteSet.reset();
          }
      }
  }

  final void pickStage(byte progress)
  {
      // stepTable holds the number of rounds in each stage
      byte i = 1;
      // stepTable holds the round count of each stage. This loop adds them up until the total
      // passes progress. With {3,3,5,1} and progress 4, the total goes 3 then 6, so stage = 1 and
      // offset = 4 - (6 - 3) = 1. With progress 2, the loop never runs, so stage = 0 and offset =
      // 2. A progress of 12 or more would read past the end of the table.
      byte t = stepTable[0];
      while(t <= progress)
     {
        t += stepTable[i];
        i++;
      }
      // Inside the loop, i has already moved one past the stage that matched, hence the minus one
      // here.
      stage = (byte)(i - 1);
      if(stage == 0)
         offset = progress;
      else
          offset = (byte)(progress - (t - stepTable[i - 1]));
      setState((byte)2);
      spriteSet.resetFlags((byte)2);
  }

  final void startFade()
  {
      transitionTimer = 1;
  }

  final void restart()
  {
      level.releaseImages();
      spriteSet.clearResources();
  }

  final void unload()
  {
      spriteSet.clearScript();
      enemies = null;
      // Resource slots 10 to 18 belong to the level and are released with it. cells is rebuilt at
      // load step 5.
      for(int index = 10; index < 19; index++)
          GameCanvas.instance.game.unload(index);
      level.releaseTiles();

      cells = null;
      System.gc();
  }

  final void computeResult()
  {
    GameCanvas.instance.menus.playSound(4);
    byte found=0;
    // Only flags 131 to 150 are counted, so found is at most 20.
    for(int index = 131; index <= 150; index++)
    if(spriteSet.getFlag((short)index)) found++;
    GameCanvas.instance.menus.level = found;
    // The score is a ratio scaled by 10000, so 10000 means everything was found. With 15 of 20
    // found, score = 7500 and pct = 75, which gives grade "C". A groundTile of 0 would throw here.
    score = GameCanvas.instance.menus.level * 10000 /level.groundTile;
    GameCanvas.instance.menus.score = GameCanvas.instance.menus.addScore(score);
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
    // Finding everything earns an extra 5000 through addScore.
    if(level.groundTile == GameCanvas.instance.menus.level)
        GameCanvas.instance.menus.score = GameCanvas.instance.menus.addScore(5000);
      setState((byte)1);
  }

  final void restoreEnemies()
  {
      // keySlots ends at the first -1
      for(int index = 0; index < 6;index++){
          // keySlots ends at the first -1. If there is no -1, all 6 entries are loaded.
          if(keySlots[index] == -1) break;
          GameCanvas.instance.game.loadSprite((int)keySlots[index]);
      }
      for(int index = 0; index < level.entryCount; index++)
      {
          byte spriteId = enemies[index].spriteId;
          MapObject tile = level.tiles[enemies[index].slot&255];
          // Each enemy takes its position and visibility from the tile at its slot. It takes its
          // partner from the enemy index stored in that tile's enemyIndex field.
          Enemy partner = enemies[level.tiles[enemies[index].slot&255].enemyIndex];
          enemies[index].initSprite(energy, GameCanvas.instance.game.getFrames(spriteId), GameCanvas.instance.game.getInfo(spriteId), GameCanvas.instance.game.getImages(spriteId), 0, partner.facing, tile.posX, tile.posY, tile.subX, tile.subY);
          enemies[index].init(spriteId,partner.state);
      }
      // The link is made only when there are at least 3 entries, so that enemies[2] exists.
      if(level.entryCount > 2){
          if(enemies[1].spriteId == 17)
              enemies[1].linkPartners((byte)2, (byte)0);
      }
    }
  
  final void resetScore()
  {
    GameCanvas.instance.menus.score = GameCanvas.instance.menus.addScore(100);
  }
   
  final String formatPercent(long a, long b) {
    if (b == 0) {
      return "DivideByZero";
    }
    // The ratio is scaled by 10000 and the last two digits become decimals. For a = 7 and b = 20,
    // c = 3500, which prints as "35.00".
    long c = a*10000/b;
    String cc = String.valueOf(c);
    while (cc.length()<3) {
      cc = "0"+cc;
    }
    String ccc;
    if (c==0) {
      ccc = "0.00";
    } else {
      ccc = cc.substring(0, cc.length()-2)+"."+cc.substring(cc.length()-2, cc.length());
    }
    return ccc;
  }

}
