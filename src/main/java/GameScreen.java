import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Playing field of 15 columns by 5 rows in a staggered layout. Even columns are drawn 5 pixels
 * higher, so cell (x, y) touches (x±1, y), (x, y±1), and (x±1, y-1) when x is even or (x±1, y+1)
 * when x is odd. Cell values are 0 for empty and 1 to 6 for a piece colour; negative values are
 * temporary path labels or removal marks. The state values are 1 cursor, 2 piece selected, 3 piece
 * moving, 4 resolving the move, 5 clearing animation and 6 game over.
 */
public class GameScreen extends MenuCanvas {
  /**  Application class reference */
  private App app;
  /**
   *  Creates a <code>GameScreen</code> instance.
   */
  protected GameScreen(App app) {
    super(app, false);
    this.app = app;
    active = false;
    sprites = new SpriteSheet[2];
    sprites[0] = new SpriteSheet("c_game.res");
    sprites[1] = null;
    random = new Random();
    busy = false;
    soundPlayer = new SoundPlayer();
    soundPlayer.setEnabled(true);
    messageCounter = 0;
    messageTimer = 0;
    message = null;
    soundOn = true;
    transitioning = false;
    // Indexed as grid[column][row], so 15 by 5 matches the x and y bounds used throughout.
    grid = new byte[15][5];
  }

  /** Source of random numbers used for randomly seeding the game field. */
  protected Random random;

  /** Indicates whether this screen is set up and able to function. */
  protected boolean active;

  /** Indicates whether the class is currently running a resource-intensive operation or not. */
  protected boolean busy;

  /** Sound flag, switched on when the screen is created. */
  protected boolean soundOn;

  /** Indicates whether the app is in "loading" mode or not. */
  protected boolean transitioning;

  /** Current stage index. */
  protected int stage;

  /** Current score. */
  protected long score;

  /** Audio interface. */
  private SoundPlayer soundPlayer;

  /** A timer used for transitional feedback. */
  private int messageTimer;

  /** The number of feedback presentation steps remaining. */
  private int messageCounter;

  /** Transitional feedback message. */
  private String message;

  /** Value the feedback message timer is reloaded with after each step. */
  private static int messageDelay = 0; // frames

  /** Number of timer steps a feedback message stays on screen. */
  private static int messageLimit = 5;

  /** Array of all sprite sheets used by the <code>GameScreen</code> class. <code>null</code> if no images loaded. */
  protected SpriteSheet[] sprites = null;

  /** Current playfield animation or modal state. */
  protected byte state;

  /** The timer used for animation sequencing. */
  protected short animTimer;

  /** The current animation frame. */
  protected short animFrame;

  /** The text string to be displayed over the playing field. */
  protected String popupText = null;

  /** Countdown between blink steps of the popup text; reloaded with <code>5</code> when it runs out. */
  protected short popupTimer;

  /** The number of blink steps of the popup text remaining. */
  protected short popupFrames;

  /** The horizontal position of the cursor, in field cells. */
  protected short cursorX;

  /** The vertical position of the cursor, in field cells. */
  protected short cursorY;

  /** The horizontal position of the selected object, in field cells. */
  protected short selectedX;

  /** The vertical position of the selected object, in field cells. */
  protected short selectedY;

  /** The horizontal position of the target, in field cells. */
  protected short targetX;

  /** The vertical position of the target, in field cells. */
  protected short targetY;

  /** All cells of the playing field. */
  protected byte[][] grid;

  /** The size of the stock pool. */
  protected short pool;

  /** The collection of horizontal coordinates for the movement path. */
  protected short[] pathX;

  /** The collection of vertical coordinates for the movement path. */
  protected short[] pathY;

  /** Number of intermediate cells on the path found between the source and destination cells, where <code>-1</code> indicates that no path was found. <code>0</code> indicates the target is adjacent to the source. */
  protected short pathLength;

  /**
   *  Sets up for a new game.
   */
  protected void startNewGame() {
    score = 0;
    app.prefs.lastRecord = -1;
    app.prefs.save();
    startStage(0);
    // Clear the playing field
    for (int y = 4; y >= 0; y--)
      for (int x = 14; x >= 0; x--)
        grid[x][y] = 0;
    // 75 is 15 * 5, the number of cells. Pieces on the board plus pool always add up to 75, so the
    // number of empty cells always equals pool.
    pool = 75;
    spawnPieces(3);
    cursorX = 7;
    cursorY = 2;
    state = 1;
  }

  /**
   *  Prepares the specified stage: resets the feedback messages and runs the application's loading steps.
   *
   *  @return  always <code>true</code>.
   */
  protected boolean startStage(int stage) {
    busy = true;
    // Together with paint's stage check, the last stage skips the transition icon and the field
    // drawing.
    if (stage < GameText.helpTexts.length - 1) {
      transitioning = true;
      repaint();
      serviceRepaints();
      busy = false;
    }
    popupText = null;
    messageCounter = 0;
    messageTimer = 0;
    message = null;
    this.stage = stage;
    showingIcon = false;
    active = true;
    app.loadStep = 0;
    while (app.advanceLoad())
      { }
    return true;
  }

  /**
   *  Draws a message in a framed box centered on the screen.
   */
  protected void drawMessage(Graphics graf, String message) {
    int x;
    int y;
    int w;
    int h;
    final int THICKNESS = 1;

    w = App.font.stringWidth(message) + 4;
    h = App.font.getHeight() + 2;
    graf.setFont(App.font);
    graf.setClip(0, 0, 96, 65);
    graf.setColor(0xFFFFFF);
    // Example: a text 40 pixels wide gives w = 44 and x = 26. The fill covers columns 26..68 and
    // the border covers 25..69, one pixel around the fill.
    graf.fillRect(x = (96 - w) / 2, y = (65 - h) / 2 + 2, w - THICKNESS, h - THICKNESS);
    graf.setColor(0x000000);
    graf.drawRect(x - THICKNESS, y - THICKNESS, w, h);
    graf.drawString(message, 96 / 2, y + THICKNESS,
      Graphics.TOP | Graphics.HCENTER);
  }

  /**
   *  Draws the contents of the graphical user interface. Called by the
   *  window system to have this <code>Canvas</code> paint itself.
   *
   *  @param graf  The graphics context for painting on this canvas.
   */
  protected synchronized void paint(Graphics graf) {
    // While loading, only the icon is drawn.
    if (transitioning) {
      drawIcon(graf);
      return;
    } else if (stage > GameText.helpTexts.length - 2) {
      return;
    }
    graf.setClip(0, 0, 96, 65);
    graf.setColor(0x000000);
    graf.fillRect(0, 0, 96, 65);
    sprites[0].drawEntry(graf, 1, 1, 1, Graphics.LEFT | Graphics.TOP, 0);
    // Render the grid
    drawGrid(graf);
    // Draw the score
    app.text.drawText(graf, "" + score, 1, 65 - app.text.getLineHeight(), Graphics.LEFT
      | Graphics.TOP);
    // Render the cursor
    if (state == 1 || state == 2) {
      int x;
      int y;
      // The cursor sprite sits 3 pixels right of and 4 below the cell's top-left. Example: cell
      // (7, 2) is at (44, 27) and its cursor at (47, 31).
      x = 2 + (cursorX * 6) - 2 + 5;
      y = 7 + (cursorY * 10);
      y += (cursorX & 1) == 0 ? -5 : 0;
      sprites[0].drawEntry(graf, 29 + (animFrame & 3), x, y - 2 + 6, Graphics.LEFT | Graphics.TOP, 0);
    }
    // Draw the popup text
    if (popupText != null && (popupFrames & 1) == 0) {
      app.text.drawText(graf, popupText, 96 / 2, 65 - app.text.getLineHeight(), Graphics.HCENTER | Graphics.TOP);
    }
    // "Game Over" message
    if (state == 6 && animFrame == 0)
      drawMessage(graf, "КОНЕЦ ИГРЫ");
    // Draw other transitional feedback, like the sound and vibration toggles
    if (message != null)
      drawMessage(graf, message);
    app.icons.drawEntry(graf, 1, 95, 63, Graphics.BOTTOM | Graphics.RIGHT, 0);
  }

  /**
   *  Takes care of all of the gameplay mechanics on a frame by frame
   *  basis. <code>tick()</code> is called many times a second when the
   *  game is in motion and only once in a while when it is not.
   */
  protected void tick() {
    if (busy)
      return;
    else if (paused) {
      // Pausing leaves the game screen. busy stays set so no further tick or key acts on this
      // screen.
      busy = true;
      keyReleased(0);
      reset();
      app.commandAction(App.backCommand, this);
      return;
    }
    // Update player feedback
    if (message != null && --messageTimer < 0)
      if (--messageCounter < 0) {
        messageCounter = 0;
        messageTimer = 0;
        message = null;
        System.gc();
      } else
        messageTimer = messageDelay;
    // Update popup text
    if (popupText != null && --popupTimer < 0) {
      popupTimer = 5;
      if (--popupFrames < 0)
        popupText = null;
    }
    // Update the field animation
    switch (state) {
    case 1:
    case 2:
      // animFrame counts 3 down to 0, one step every 2 ticks.
      if (--animTimer < 0) {
        animTimer = 1;
        if (--animFrame < 0)
          animFrame = 3;
      }
      break;
    case 3:
      // Move the piece one step along its path
      if (--animTimer < 0) {
        animTimer = 0;
        if (--animFrame < 0) {
          animFrame = 0;
          // pathLength now serves as the index of the cell the piece occupies. With both timers
          // reloaded to 0, the piece advances one cell per tick and reaches the target from the
          // last path cell.
          if (pathLength < pathX.length - 1)
            grid[pathX[pathLength + 1]][pathY[pathLength + 1]] = grid[pathX[pathLength]][pathY[pathLength]];
          else {
            grid[targetX][targetY] = grid[pathX[pathLength]][pathY[pathLength]];
            state = 4;
          }
          // Runs after the copy, so the piece is never lost.
          grid[pathX[pathLength]][pathY[pathLength]] = 0;
          pathLength++;
        }
      }
      break;
    case 4:
      {
        // New pieces are added only when the move made no match. They are checked again because
        // they can complete a match themselves. With pool below 1 the board is full, so the game
        // ends.
        if (!resolveMatches()) {
          spawnPieces(2);
          if (resolveMatches()) {
            app.playEffect(6);
            state = 5;
            animFrame = 1;
            animTimer = 0;
          }
          else if (pool < 1) {
            animTimer = 0;
            animFrame = 7;
            state = 6;  // END OF GAME
            app.playEffect(2);
          }
          else
            state = 1;
        } else {
          state = 5;
          animFrame = 1;
          animTimer = 0;
          app.playEffect(6);
        }
      }
      break;
    case 5:
      {
        // Vibrates on every tick of the clearing animation.
        if (app.prefs.isVibrationOn()) {
          try {
            DeviceControl.startVibra(30, 30L);
          } catch (Exception e) { }
        }
        if (--animTimer < 0) {
          animTimer = 0;
          // animFrame starts at 1 and grows by one per tick, so explosion frames 1 to 3 show
          // before the cells are cleared on reaching 4.
          if (++animFrame >= 4) {
            clearMarked();
            animTimer = 0;
            animFrame = 0;
            state = 1;
          }
        }
      }
      break;
    case 6:
      // animFrame starts at 7, so the game-over box appears after 7 ticks.
      if (animFrame > 0  &&  --animTimer < 0) {
        animTimer = 0;
        animFrame--;
      }
      break;
    default:
      break;
    }
    repaint();
    serviceRepaints();
    Thread.yield();
  }  // tick

  /**
   *  Called when a key is released.
   *
   *  @param key    The code representing the released key.
   */
  public void keyReleased(int key) {
    // Clears every direction flag, whatever key was released.
    pressDown = pressUp = pressLeft = pressRight = false;
  }

  /** Directional key states from the latest key press. */
  boolean pressDown;
  boolean pressUp;
  boolean pressLeft;
  boolean pressRight;

  /**
   *  Called when a key is pressed. Moves the cursor, selects and moves
   *  pieces and toggles the sound and vibration settings.
   *
   *  @param key    The code representing the pressed key.
   */
  public void keyPressed(int key) {
    if (busy)
      return;
    else if (showingIcon) return;
    else if (!isShown()) return;
    boolean pressFire = false;
    pressRight = pressLeft = pressUp = pressDown = false;
    // During the game-over countdown a key only skips to the end; once the box is shown, a key
    // continues to the next step.
    if (state == 6) {
      if (animFrame == 0) {
        this.stage = 1;
        app.advanceLoad();
      } else
        animFrame = 0;
      return;
    }
    int action = getGameAction(key);
    // Number keys override whatever getGameAction returned for them.
    switch (key) {
    // Right soft key leaves the game
    case -7:
      app.playEffect(0);
      busy = true;
      reset();
      app.commandAction(App.backCommand, this);
      return;
    case -6:
      return;
    case KEY_NUM4:
      action = LEFT;
      break;
    case KEY_NUM2:
      action = UP;
      break;
    case KEY_NUM8:
      action = DOWN;
      break;
    case KEY_NUM6:
      action = RIGHT;
      break;
    case KEY_NUM5:
      action = FIRE; break;
    // Diagonal moves on the staggered grid
    case KEY_NUM9:
      // Diagonal keys step to the neighbour in the next column: 9 down-right, 3 up-right, 1
      // up-left, 7 down-left. The row changes only where the stagger requires it, and both axes
      // wrap around.
      if ((cursorX & 1) == 1)
        if (++cursorY >= 5)
          cursorY = 0;
      if (++cursorX >= 15)
        cursorX = 0;
      break;
    case KEY_NUM3:
      if ((cursorX & 1) == 0)
        if (--cursorY < 0)
          cursorY = 4;
      if (++cursorX >= 15)
        cursorX = 0;
      break;
    case KEY_NUM1:
      if ((cursorX & 1) == 0)
        if (--cursorY < 0)
          cursorY = 4;
      if (--cursorX < 0)
        cursorX = 15 - 1;
      break;
    case KEY_NUM7:
      if ((cursorX & 1) == 1)
        if (++cursorY >= 5)
          cursorY = 0;
      if (--cursorX < 0)
        cursorX = 15 - 1;
      break;
    case KEY_STAR:
      // The shown text comes from the setter's return value. It is also stored as an options
      // label, so the menu shows the same setting.
      message = app.options.labels[1] = "Звук" + (app.prefs.setSoundOn(!app.prefs.isSoundOn()) ? " ВКЛ" : " ВЫКЛ");
      messageTimer = messageDelay;
      messageCounter = messageLimit;
      System.gc();
      break;
    case KEY_POUND:
      message = app.options.labels[2] = "Вибрация" + (app.prefs.setVibrationOn(!app.prefs.isVibrationOn()) ? " ВКЛ" : " ВЫКЛ");
      messageTimer = messageDelay;
      messageCounter = messageLimit;
      System.gc();
      break;
    default:
      break;
    }
    switch (action) {
    case RIGHT:
      pressRight = true;
      break;
    case DOWN:
      pressDown = true;
      break;
    case UP:
      pressUp = true;
      break;
    case LEFT:
      pressLeft = true;
      break;
    case FIRE:
      pressFire = true;
    default:
      break;
    }
    // No input while a piece is moving
    if (state == 3)
      return;
    if (pressLeft)
      if (--cursorX < 0)
        cursorX = 15 - 1;
      else;
    else if (pressRight)
      if (++cursorX >= 15)
        cursorX = 0;
      else;
    if (pressUp)
      if (--cursorY < 0)
        cursorY = 4;
      else;
    else if (pressDown)
      if (++cursorY >= 5)
        cursorY = 0;
      else;
    if (pressFire) {
      switch (state) {
      case 1:
        if (grid[cursorX][cursorY] != 0) {
          selectedX = cursorX;
          selectedY = cursorY;
          state = 2;
          app.playEffect(0);
          if (app.prefs.isVibrationOn()) {
            try {
              DeviceControl.startVibra(30, 30L);
            } catch (Exception e) { }
          }
        }
        break;
      case 2:
        {
          if (grid[cursorX][cursorY] == 0) {
            targetX = cursorX;
            targetY = cursorY;
            labelRegions(selectedX, selectedY, targetX, targetY);
            if (pathLength >= 0) {
              if (pathLength == 0) {
                // Target is adjacent, so go directly to it
                grid[targetX][targetY] = grid[selectedX][selectedY];
                state = 4;
              } else {
                // The piece jumps to the first path cell at once. pathLength is reset so tick can
                // use it as a step index.
                grid[pathX[0]][pathY[0]] = grid[selectedX][selectedY];
                state = 3;
                animFrame = 0;
                animTimer = 0;
                pathLength = 0;
              }
              // Cleared only after the piece was copied to its new cell.
              grid[selectedX][selectedY] = 0;
              app.playEffect(3);
              if (app.prefs.isVibrationOn()) {
                try {
                  DeviceControl.startVibra(30, 30L);
                } catch (Exception e) { }
              }
              break;
            }
            // No valid move
            app.playEffect(4);
            if (app.prefs.isVibrationOn()) {
              try {
                DeviceControl.startVibra(30, 30L);
              } catch (Exception e) { }
            }
            break;
          }
          // Fire on another piece, or on the selected one, reselects it instead of moving.
          selectedX = cursorX;
          selectedY = cursorY;
          app.playEffect(0);
          if (app.prefs.isVibrationOn()) {
            try {
              DeviceControl.startVibra(30, 30L);
            } catch (Exception e) { }
          }
        }
        break;
      default:
        break;
      }
    }
    Thread.yield();
  }  // keyPressed

  /**
   *  Adds up to <code>count</code> new pieces from the pool to the playable area at random free locations.
   */
  protected void spawnPieces(int count) {
    // Because empty cells equal pool and n never exceeds pool, the retry loop below always has at
    // least n free cells to find.
    int n = count > pool ? pool : count;
    pool -= n;
    int x;
    int y;
    for (; n > 0; --n) {
      do {
        x = Math.abs(random.nextInt()) % 15;
        y = Math.abs(random.nextInt()) % 5;
      } while (grid[x][y] != 0);
      // Colour in 1..6.
      grid[x][y] = (byte) (Math.abs(random.nextInt()) % 6 + 1);
    }
  }

  /**
   *  Translates the contents of the dot grid into graphical form onscreen.
   */
  protected synchronized void drawGrid(Graphics graf) {
    int x;
    int y;
    int sx, sy;
    byte id;
    x = 2;
    // Cell (sx, sy) is drawn at x = 2 + 6 * sx and y = 7 + 10 * sy, minus 5 for even columns. For
    // example, (4, 1) is drawn at (26, 12).
    for (sx = 0; sx < 15; sx++, x += 6)
      for (sy = 0, y = 7 + ((sx & 1) == 0 ? -5 : 0); sy < 5; sy++, y += 10)
        if ((id = grid[sx][sy]) > 0) {
          // Colour c owns sprite entries 2 + 4 * (c - 1) to 2 + 4 * (c - 1) + 3, for example 10 to
          // 13 for colour 3. A selected piece cycles through them, and a marked cell -c adds
          // animFrame to the same base.
          if (state == 2  &&  selectedX == sx  &&  selectedY == sy)
            sprites[0].drawEntry(graf, 2 + ((id - 1) << 2) + 3 - (animFrame & 3), x, y,
              Graphics.TOP | Graphics.LEFT, 0);
          else
            sprites[0].drawEntry(graf, 2 + ((id - 1) << 2), x, y,
              Graphics.TOP | Graphics.LEFT, 0);
        } else if (state == 5 && id < 0) {
          // Cells marked for removal show the explosion frames
          sprites[0].drawEntry(graf, 2 - ((id + 1) << 2)
            + animFrame, x, y, Graphics.TOP | Graphics.LEFT, 0);
        }
  }

  /**
   *  Determines the coordinates of each tile along the movement path
   *  by walking back from the target through decreasing labels. The
   *  position information is stored in the <code>pathX</code> and
   *  <code>pathY</code> arrays.
   *
   *  @return  <code>true</code> if the path has intermediate cells.
   */
  protected boolean tracePath(int zoneLabel) {
    // cellLabel is one below the label of the cell adjacent to the target, so the path has
    // |cellLabel| - 1 intermediate cells. A label of -1 gives 0, meaning target and source are
    // adjacent and no arrays are made.
    pathLength = (short)(Math.abs(zoneLabel) - 1);
    short x;
    short y;
    int ny;
    if (pathLength > 0) {
      x = targetX;
      y = targetY;
      // The walk goes back from the target. The cell labelled -k lands at index k - 1, so pathX[0]
      // is next to the source and the last entry is next to the target. Example: pathLength 3
      // fills index 2, then 1, then 0.
      pathX = new short[pathLength];
      pathY = new short[pathLength];
      for (zoneLabel = -pathLength; zoneLabel < 0; ++zoneLabel) {
        // Recomputed on every step because a horizontal step changes the column parity.
        ny = y + ((x & 1) == 0 ? -1 : 1);
        // Right neighbors
        if (x + 1 < 15) {
          if (grid[x + 1][y] == zoneLabel) {
            pathX[-zoneLabel - 1] = (x = (short) (x + 1));
            pathY[-zoneLabel - 1] = (y = (short) y);
            continue;
          }
          if (ny >= 0 && ny < 5 && grid[x + 1][ny] == zoneLabel) {
            pathX[-zoneLabel - 1] = (x = (short) (x + 1));
            pathY[-zoneLabel - 1] = (y = (short) ny);
            continue;
          }
        }
        // Left neighbors
        if (x - 1 >= 0) {
          if (grid[x - 1][y] == zoneLabel) {
            pathX[-zoneLabel - 1] = (x = (short) (x - 1));
            pathY[-zoneLabel - 1] = (y = (short) y);
            continue;
          }
          if (ny >= 0 && ny < 5 && grid[x - 1][ny] == zoneLabel) {
            pathX[-zoneLabel - 1] = (x = (short) (x - 1));
            pathY[-zoneLabel - 1] = (y = (short) ny);
            continue;
          }
        }
        // Lower neighbor, else upper neighbor
        if (y + 1 < 5 && grid[x][y + 1] == zoneLabel) {
          pathX[-zoneLabel - 1] = (x = (short) x);
          pathY[-zoneLabel - 1] = (y = (short) (y + 1));
        } else if (y - 1 >= 0 && grid[x][y - 1] == zoneLabel) {
          pathX[-zoneLabel - 1] = (x = (short) x);
          pathY[-zoneLabel - 1] = (y = (short)(y - 1));
        }
      }
      return true;
    }
    return false;
  }

  /**
   *  Labels the empty neighbours of the given cell with <code>cellLabel</code>.
   *  If a neighbour is the target, the path is traced instead.
   *
   *  @return        <code>true</code> if at least one cell was labeled,
   *                 <code>false</code> if none was or the target was reached.
   */
  protected boolean spreadMark(int x, int y, byte cellLabel) {
    boolean marked;
    int ny;
    marked = false;
    ny = y + ((x & 1) == 0 ? -1 : 1);
    // Right neighbors
    if (x + 1 < 15) {
      // The target is checked before labelling because it is empty and would otherwise be labelled
      // like any other cell. Returning false ends the spreading.
      if (x + 1 == targetX && y == targetY) {
        tracePath(cellLabel);
        return false;
      }
      if (x + 1 == targetX && ny == targetY) {
        tracePath(cellLabel);
        return false;
      }
      if (grid[x + 1][y] == 0) {
        marked = true;
        grid[x + 1][y] = cellLabel;  // label spreads
      }
      if (ny >= 0 && ny < 5 && grid[x + 1][ny] == 0) {
        marked = true;
        grid[x + 1][ny] = cellLabel;  // label spreads
      }
    }
    // Left neighbors
    if (x - 1 >= 0) {
      if (x - 1 == targetX && y == targetY) {
        tracePath(cellLabel);
        return false;
      }
      if (x - 1 == targetX && ny == targetY) {
        tracePath(cellLabel);
        return false;
      }
      if (grid[x - 1][y] == 0) {
        marked = true;
        grid[x - 1][y] = cellLabel;  // label spreads
      }
      if (ny >= 0 && ny < 5 && grid[x - 1][ny] == 0) {
        marked = true;
        grid[x - 1][ny] = cellLabel;  // label spreads
      }
    }
    // Lower neighbor
    if (y + 1 < 5) {
      if (x == targetX && y + 1 == targetY) {
        tracePath(cellLabel);
        return false;
      }
      if (grid[x][y + 1] == 0) {
        marked = true;
        grid[x][y + 1] = cellLabel;  // label spreads
      }
    }
    // Upper neighbor
    if (y - 1 >= 0) {
      if (x == targetX && y - 1 == targetY) {
        tracePath(cellLabel);
        return false;
      }
      if (grid[x][y - 1] == 0) {
        marked = true;
        grid[x][y - 1] = cellLabel;  // label spreads
      }
    }
    return marked;
  }

  /**
   *  Labels the contents of grid array cells contiguous to cells that already have
   *  been labeled. As cells are walked and labeled in a radiating pattern we
   *  test each label value to see if the destination point has been reached.
   */
  protected void labelRegions(int nodeX1, int nodeY1, int nodeX2, int nodeY2) {
    // Breadth-first flood from the source: empty cells at distance d get label -d. It stops once
    // spreadMark reaches the target and tracePath sets pathLength, or when a whole pass labels
    // nothing, which leaves pathLength at -1. Labels fit in a byte because at most 75 cells exist.
    int zoneLabel = -1;
    boolean wasMarked;
    // Clear the maze data for later maze routing activity
    pathX = pathY = null;
    // The route doesn't start out valid
    pathLength = -1;
    System.gc();
    wasMarked = spreadMark(nodeX1, nodeY1, (byte) zoneLabel);
    while (wasMarked) {
      // Walk the array finding labeled cells and marking the steps away from those
      wasMarked = false;
      // Both loops end early once tracePath has set pathLength, and the while loop then ends
      // because wasMarked stays false.
      for (int x = 0; pathLength == -1  &&  x < 15; x++) {
        for (int y = 0; pathLength == -1  &&  y < 5; y++)
          if (grid[x][y] == zoneLabel) {
            wasMarked |= spreadMark(x, y, (byte) (zoneLabel - 1));
          } // if
      } // outer for
      --zoneLabel;
    } // while
    // Remove the labels again
    for (int x = 0; x < 15; x++)
      for (int y = 0; y < 5; y++) {
        // Pieces are positive, so this clears only the distance labels. tracePath has already read
        // them by this point.
        if (grid[x][y] < 0)
          grid[x][y] = 0;
      }
  } // labelRegions

  /**
   *  Marks the cell and its six neighbours for removal if they all hold the cell's colour.
   *
   *  @param x  The cell's horizontal location.
   *  @param y  The cell's vertical location.
   *  @return   <code>true</code> if the cells were marked.
   */
  protected boolean markMatch(int x, int y) {
    // Empty or already marked cells cannot be the centre of a match
    if (grid[x][y] <= 0)
      return false;
    // No bounds checks here, so callers must keep x in 1..13 and y in 1..3. Math.abs lets
    // neighbours already marked by an overlapping group still count.
    final int n = y + ((x & 1) == 0 ? -1 : 1);
    if (
      // Neighbouring columns
      Math.abs(grid[x + 1][y]) == grid[x][y] && Math.abs(grid[x + 1][n]) == grid[x][y] &&
      Math.abs(grid[x - 1][y]) == grid[x][y] && Math.abs(grid[x - 1][n]) == grid[x][y] &&
      // Same column
      Math.abs(grid[x][y - 1]) == grid[x][y] &&
      Math.abs(grid[x][y + 1]) == grid[x][y]) {
      // Marking negates the colour, so clearMarked and drawGrid can recognise the cell while
      // spreadMatch still knows its colour.
      grid[x][n] = grid[x][y - 1] = grid[x][y + 1] = grid[x - 1][y] = grid[x - 1][n] =
      grid[x + 1][y] = grid[x + 1][n] = grid[x][y] = (byte) -grid[x][y];
      return true;
    }
    return false;
  }

  /**
   *  Spreads the removal mark of a marked cell to neighbouring cells of the same colour.
   *
   *  @param x  The cell's horizontal location.
   *  @param y  The cell's vertical location.
   *  @return   <code>true</code> if the marking spread to at least one other cell.
   */
  protected boolean spreadMatch(int x, int y) {
    if (grid[x][y] >= 0)
      return false;
    int n = y + ((x & 1) == 0 ? -1 : 1);
    boolean wasForked = false;
    // n is -1 for an even column in the top row and 5 for an odd column in the bottom row. Mapping
    // 5 to -1 lets the single n >= 0 check exclude both.
    if (n >= 5)
      n = -1;
    // Right neighbors
    if (x + 1 < 15) {
      if (grid[x + 1][y] == -grid[x][y]) {
        grid[x + 1][y] = grid[x][y];
        wasForked = true;
      }
      if (n >= 0 && grid[x + 1][n] == -grid[x][y]) {
        grid[x + 1][n] = grid[x][y];
        wasForked = true;
      }
    }
    // Left neighbors
    if (x - 1 >= 0) {
      if (grid[x - 1][y] == -grid[x][y]) {
        grid[x - 1][y] = grid[x][y];
        wasForked = true;
      }
      if (n >= 0 && grid[x - 1][n] == -grid[x][y]) {
        grid[x - 1][n] = grid[x][y];
        wasForked = true;
      }
    }
    // Lower neighbor
    if (y + 1 < 5 && grid[x][y + 1] == -grid[x][y]) {
      grid[x][y + 1] = grid[x][y];
      wasForked = true;
    }
    // Upper neighbor
    if (y - 1 >= 0 && grid[x][y - 1] == -grid[x][y]) {
      grid[x][y - 1] = grid[x][y];
      wasForked = true;
    }
    return wasForked;
  }

  /**
   *  This method scans the grid for matches, marks them for removal and
   *  adds the points to the score.
   *
   *  @return  <code>true</code> if any cells were marked.
   */
  protected boolean resolveMatches() {
    // Find the centres of matching groups
    int match = 0;
    // Limited to inner cells, matching markMatch's precondition.
    for (int y = 1; y < 5 - 1; y += 1)
      for (int x = 1; x < 15 - 1; x += 1)
        if (markMatch(x, y)) match = 1;
    if (match == 0)
      return false;
    // Spread the marks to all connected cells of the same colour
    boolean spread;
    // Repeated until a full pass spreads nothing, because a mark can reach a cell that the scan
    // has already passed.
    do {
      spread = false;
      for (int y = 0; y < 5; ++y)
        for (int x = 0; x < 15; ++x)
          if (spreadMatch(x, y))
            spread = true;
    } while (spread);
    int count = 0;
    for (int y = 0; y < 5; ++y)
    for (int x = 0; x < 15; ++x)
      if (grid[x][y] < 0)
        ++count;
    int subTotal;
    // Groups above 7 cells earn a growing bonus. For example, 9 cells score 7 + 3 + 2 = 12 and 8
    // cells score 7 + 2 = 9.
    if (count > 7) {
      subTotal = 7;
      score += 7;
      for (int bonus = count - 6; bonus > 1; --bonus) {
        score += bonus;
        subTotal += bonus;
      }
    } else {
      subTotal = count;
      score += count;
    }
    if (subTotal > 0) {
      popupText = "+" + subTotal;
      popupTimer = 5;
      popupFrames = 8;
    }
    // Removed pieces return to the stock, which keeps pool plus board at 75.
    pool += count;
    return count > 0;
  } // resolveMatches

  /**
   *  Clear all cells marked for removal previously by resolveMatches.
   *
   */
  protected void clearMarked() {
    for (int y = 0; y < 5; ++y)
      for (int x = 0; x < 15; ++x)
        if (grid[x][y] < 0)
          grid[x][y] = 0;
  }
}  // GameScreen
