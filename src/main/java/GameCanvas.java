import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * The GameCanvas is the screen of the MIDlet.  It receives key-presses
 * and draw requests from the device and passes them on to the current
 * scene (a Panel), which interprets them depending on the kind of
 * screen it is presenting.
 *
 * The GameCanvas also loads the string table and the resource files
 * from the MIDlet bundle, keeps the score records in the RecordStore
 * and plays the MIDI music.
 */
public class GameCanvas extends Canvas implements Runnable,
                                                  CommandListener,
                                                  PlayerListener     {

    /**
     * Base skill for difficulty 0..2.
     */
    private static final int[] baseSkills = {400, 600, 800};
    private final Display        display;
    public final Torino        app;

    public static int screenHeight;
    public static int screenWidth;

    private Panel currentScene;
    private int sceneId = -1;

    public GameState gameData;
    public Font smallFont;
    public Font largeFont;

    private Random random = new Random();
    private Command okCommand;
    private Command backCommand;

    private int[] eventQueue;
    private int queueHead = 0, queueCount = 0;

    private static byte[]              stringData;

    public int runState = 0;

    public static Object                    pauseLock = new Object();
    public static Object                    paintLock = new Object();

    private boolean unusedFlag = false;
    private boolean paused    = false;
    public boolean repaintNeeded  = true;

    public boolean repaintPending = false;
    public boolean showCredits = false;
    public int     returnState;

    /**
     * Eleven rows, picked by a slot's slotCountries value, and four columns, one per event. Each
     * unit adds 40 to a computer slot's skill in fillComputerResults.
     */
    public static final int[][] countrySkills = {
               {10, 8, 6, 8},
               {6, 5, 6, 9},
               {5, 5, 8, 4},
               {5, 4, 6, 7},
               {7, 5, 10, 4},
               {2, 3, 3, 10},
               {8, 6, 6, 6},
               {9, 2, 2, 3},
               {4, 7, 3, 4},
               {3, 10, 5, 4},
               {8, 10, 7, 7} };

	/** A number between 0 and 100 inclusive indicating how much progress
	  * has been made in loading the current resource.  100 means the loading
	  * is complete.
	  */
	public int              loadProgress = 100;

	private TextLabel loadingText;

	/** A buffer for reading the contents of resource files. */
	private static byte[]              readBuffer = new byte[0x15f90];
	private static Hashtable   resourceCache = new Hashtable();

       private byte[][] midiTracks = new byte[6][];
       public  int soundState = 0,
                             currentTrack  = -1;
       private int loopsRemaining = 0;
       private Player player;


    public GameCanvas(Torino app, Display display) {

        // Setup environment and resources for this Canvas
        this.display = display;
        this.app = app;

        screenWidth = getWidth();
        screenHeight = getHeight();

        setCommandListener(this);
        try {
            // The size must match the modulo 32 in postEvent and pollEvent.
            eventQueue = new int[32];	// 32 is the max # of events we can handle
            queueCount = 0;
            queueHead = 0;

            gameData = new GameState();

            smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                   Font.STYLE_PLAIN,
                                   Font.SIZE_SMALL);

            largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                   Font.STYLE_PLAIN,
                                   Font.SIZE_LARGE);

            gameData.gameMode      = 0;
            gameData.event      = -1;
            gameData.runInProgress     = false;
            gameData.rated      = false;
            gameData.pickingRecord      = false;

            clearRecords();

            for (int i=0; i < 4; i++) gameData.slotNames[i] = (Integer.toString(i+1) + "UP");

            gameData.languageChosen   = false;

            // pick the language from the phone's locale
            gameData.language = 0;
            try { 
            	// getProperty returns null when the locale is unset. The exception that follows is
            	// caught and language stays 0. language also serves as the language index for
            	// loadStringTable.
            	String loc = System.getProperty("microedition.locale");
            	
            	if(loc.startsWith("es"))
            		gameData.language = 1;
            	else if(loc.startsWith("fr"))
            		gameData.language = 2;
            	else if(loc.startsWith("de"))
            		gameData.language = 3;
            	else if(loc.startsWith("it"))
            		gameData.language = 4;
            }catch(Exception e){}

            gameData.musicOff = false;
            gameData.hintsOff = false;
            // All defaults above are set before the saved state is read, so loaded values replace
            // them. A new store is created holding these defaults.
            gameData.difficulty = 1;

            // create the record store if no saved data exists yet
            if(!loadGame())
                saveGame(true);
            
            // initialize localization (L10N)
            loadStringTable(gameData.language);
            
            // preload the resource files
            loadResourceBytes(0x72);
            // These loads need the string table loaded above, since each path is the string with
            // that id. The cached files stay usable after showStartScene drops readBuffer.
            loadResourceBytes(0x73);
            loadResourceBytes(0x74);
            loadResourceBytes(0x75);
            loadResourceBytes(0x6F);
            loadResourceBytes(0x79);
            loadResourceBytes(0x76);
            loadResourceBytes(0x6E);
            loadResourceBytes(0x77);
            loadResourceBytes(0x70);

            // Scene 1 is the loading screen.
            setScene(1);
        } catch(IOException ioe) { }
    }


    
    /**
     * Called by the AMS to indicate that it is no longer necessary to
     * display this Canvas.
     */
    public void hideNotify() {

        pause();

    }


    /**
     * Called by the AMS to indicate that this Canvas is ready to be
     * displayed.
     */
    public void showNotify() {

        resume();

    }


    /**
     * Pauses the game when the canvas is hidden: pauses the gameplay
     * scene if it is showing and stops the sound.
     */
    public void pause() {

        synchronized(pauseLock) {

            // The flag makes repeated hideNotify calls pause the scene and the sound only once.
            // sceneId 2 is the gameplay scene cast here.
            if (!paused) {

                paused = true;

                if (currentScene != null) {
                    if (sceneId == 2) {
                    	((GameplayScene) currentScene).pauseGame();
                    }
                }

                pauseSound();

            }

            pauseLock.notify();
        }

    }


    /**
     * Reenables the game's activity once the game thread has been
     * suspended.  This is one half of the suspend/resume methods.
     */
    public void resume() {

        synchronized(pauseLock) {

            paused = false;

            // Forces a repaint on the next loop pass.
            repaintNeeded = true;

            resumeSound();

            pauseLock.notify();
        }

    }

    
    /** 
     * Displays an alert dialog telling the user that the phone must be
     * restarted, then waits five seconds.
     */
    public final void showMemoryError() {

        Alert alrt = new Alert("Memory Error");
        alrt.setTimeout(5000);
        alrt.setString(
               "You must recycle the power on your phone before continuing to play this game.  Please turn the power off, then on, then restart the game.");
        alrt.setType(AlertType.ERROR);
        display.setCurrent(alrt);

        // Blocks the calling thread for the alert's full timeout.
        try { Thread.currentThread().sleep(5000); } catch (InterruptedException ie) { }
    }

    
    public int randomInt(int mod) {
        // A modulus of zero or less gives 0 instead of an ArithmeticException.
        return mod > 0 ? Math.abs(random.nextInt()) % mod : 0;
    }

    public final int getScreenHeight() {
        // Reads the current height, unlike screenHeight, which is captured once in the
        // constructor.
        return getHeight();
    }

    
    /**
     * Returns the current time in ms.
     */
    public static final int timeMillis() {

        // The cast wraps, but the int difference of two values stays correct while they are less
        // than 2^31 ms apart.
        return (int)System.currentTimeMillis();

    }



    public void clearRecords() {

        // Five tables of ten places: events 0..3, with table 4 for totals. A zero score and "---"
        // mark an empty place.
        for (int b = 0; b < 10; b++) {
            for (int a = 0; a <= 4; a++) {
                gameData.rankNames[a][b] = "---";
                gameData.rankScores[a][b]  = 0;
                gameData.rankFlags[a][b]   = false;
            }
        }

    }


    public void showStartScene() throws IOException {

        // Preloaded files stay in resourceCache, and loadResourceInts allocates a new buffer when
        // needed.
        readBuffer = null; 

        if (!gameData.languageChosen) 
            setSubState(16);
        else {
            if (gameData.runInProgress || gameData.championshipInProgress)
                setSubState(10);
            else
                setSubState(0);
        }

    }


    /**
     * Replaces the current scene.
     *
     * @param scene  0 for the menu, 1 for the loading screen,
     *               2 for the gameplay scene.
     */
    public void setScene(int scene) throws IOException {

        if (currentScene != null) {
            // The old scene is told first. An id other than 0..2 leaves currentScene null, which
            // paint and the key handlers skip.
            currentScene.onHide();
            currentScene = null;
        }

        sceneId = scene;

        switch(scene) {
          case 0:
        	  currentScene = new GameMenuScreen(this);
            break;

          case 1:
              currentScene = new LoadingScreen(this);
            break;

          case 2:
        	  currentScene = new GameplayScene(this);
            break;
        }

    }
    
    public void setSubState(int subState) throws IOException {

        // The cast below needs the menu scene, so any other scene is replaced first.
        if (sceneId != 0) {
            setScene(0);
        }

        ((GameMenuScreen) currentScene).enterState(subState);

    }
    

    public void initRound() {

        // gameMode 2 gives four slots; any other value gives two.
        if (gameData.gameMode == 2) gameData.playerCount = 4;
        else gameData.playerCount = 2;
        // In a challenge slot 0 is the only player; slot 1 holds the record. A championship sets
        // humanCount in menu state 1.
        if (gameData.gameMode != 2) gameData.humanCount = 1;

        // Otherwise the event index, current slot, cells, totals and attempt counters are all
        // cleared.
        if (!gameData.championshipInProgress) {
            gameData.event = 0;
            gameData.currentSlot = 0;

            for (int i=0; i < gameData.playerCount; i++) {

                for (int j=0; j < 4; j++)
                    for (int k=0; k < 3; k++)
                        gameData.slotResults[i][j][k] = 0;

                gameData.slotTotals[i]     = 0;
                gameData.slotAttempts[i]     = 0;
            }
        }

    }


    public void assignRivals() throws IOException {

        for (int i=gameData.humanCount; i < gameData.playerCount; i++) {

            int k;

            // pick a value not used by an earlier player
            do {
                k = 0;
                gameData.slotCountries[i] = randomInt(11);

                for (int j = 0; j < i; j++) {
                    if (gameData.slotCountries[i] == gameData.slotCountries[j]) k = 1;
                }

            } while (k != 0);

            // The same value picks the slot's name from string ids 79..89 and its row in
            // countrySkills.
            gameData.slotNames[i] = getString(79 + gameData.slotCountries[i]);
        }

        gameData.currentSlot = 0;
        // While championshipInProgress is set, initRound keeps this round's results. showStartScene
        // also reads it.
        gameData.championshipInProgress = true;
        setSubState(5);

    }


    /** 
     * Moves on to the next player.
     *
     * @return  True once every player has had all the turns of this round.
     */
    public boolean advanceTurn() throws IOException {

        // Counts the current slot's attempt before moving on. setResult uses this counter as the
        // cell index, so it must be called first.
        gameData.slotAttempts[gameData.currentSlot]++;

        if (gameData.currentSlot < gameData.humanCount - 1) {
            gameData.currentSlot++;
            return false;
        } else {
            gameData.currentSlot = 0;
            // After the last slot, event 1 goes round again until slot 0 has three attempts, one
            // per cell; other events end after one pass. Example: with humanCount 2, event 1 ends
            // on the sixth call.
            if (gameData.event != 1 || gameData.slotAttempts[gameData.currentSlot] >= 3) {
                return true;
            }
        }

        return false;
    }
                                        
          
    public void finishTurn() throws IOException {
        boolean newRecord = false;

        if (gameData.gameMode != 3) {
            // fillComputerResults must run before event is incremented, because it fills the event
            // at index event. computeTotals then treats event as the number of finished events.
            fillComputerResults();

            gameData.event++;

            newRecord = computeTotals();

            // After the fourth event the totals enter table 4. Its return value is ignored, so a
            // new total alone does not lead to state 11.
            if (gameData.event == 4) updateRecords(gameData.event);
        }
        else {
            // With gameMode 3, event is not advanced and only that event's table is updated.
            newRecord = updateRecords(gameData.event);
        }

        // Resets every slot's attempt counter and the current slot for the next event.
        for (int i=0; i < gameData.playerCount; i++)
            gameData.slotAttempts[i] = 0;

        gameData.currentSlot = 0;

        if (newRecord) {
            gameData.pickingRecord = false;
            setSubState(11);

        } else {
            setSubState(4);
        }

    }


    public void setResult(int slot, int event, int value) {

        // The cell index is the slot's attempt count: 0..2 for event 1, 0 otherwise. A zero value
        // reads as no result.
        gameData.slotResults[slot][event][gameData.slotAttempts[slot]] = value;
    
    }


    // Fills in a random result for every computer-controlled player.
    private void fillComputerResults() {

        for (int i=gameData.humanCount; i < gameData.playerCount; i++) {
            // A zero cell means no result yet, so only empty cells are filled. Direction 0 of
            // convertScore returns a table value or a blend of two, never zero, so a filled cell
            // stays filled.
            if (gameData.slotResults[i][gameData.event][0] == 0) {
                // Worked range: difficulty 1 with a table entry of 8 gives 600 + 320 + 0..200, so
                // 920..1120. The extremes are 400 + 2*40 + 0 = 480 and 800 + 10*40 + 200 = 1400,
                // the top of convertScore's skill range. slotCountries must be 0..10 for the eleven
                // rows, and event 0..3 for the four columns.
                int skill = baseSkills[gameData.difficulty] + countrySkills[gameData.slotCountries[i]][gameData.event] * 40 + randomInt(200 + 1);
                gameData.slotResults[i][gameData.event][0] = convertScore(0, gameData.event, skill);
            }
        }

    }


    private boolean computeTotals() {

        for (int i=0; i < gameData.playerCount; i++) {

            gameData.slotTotals[i] = 0;

            for (int j=0; j < gameData.event; j++) {

                int best = 0;

                // Event 1 holds three attempts and keeps the best; the others hold one. Direction
                // 1 of convertScore makes higher better for every event.
                int attempts = (j == 1) ? 3 : 1;

                for (int k=0; k < attempts; k++) {

                    if (gameData.slotResults[i][j][k] != 0) {
                        int skill = convertScore(1, j, gameData.slotResults[i][j][k]);
                        if (skill > best) best = skill;
                    }
                }

                // Sums events 0..event-1, so a full total is at most 4 * 1400 = 5600.
                gameData.slotTotals[i] += best;
            }
        }

        // Only the table of the event just finished is updated here; finishTurn handles table 4.
        return updateRecords(gameData.event - 1);

    }


    private boolean updateRecords(int table) {

        boolean inserted = false;

        // Only slots below humanCount enter the tables; slots filled by fillComputerResults never
        // do. For table 1 each of a slot's three cells is tried on its own, so one player can take
        // several places.
        for (int i = 0; i < gameData.humanCount; i++) {

            int attempts = (table == 1) ? 3 : 1;

            for (int j = 0; j < attempts; j++) {

                int value = (table == 4 ? gameData.slotTotals[i] : gameData.slotResults[i][table][j]);

                if (value != 0) {
                    int k = 0;

                    // tables 1 and 4 rank higher values first, the others lower values first
                    while (k < 10) {
                        // A stored zero is an empty place, so a new value lands in the first empty
                        // place at the latest. The comparisons are strict, so a tie stays behind
                        // the older entry.
                        if ((table == 1 || table == 4) ?
                            (gameData.rankScores[table][k] < value || gameData.rankScores[table][k] == 0) :
                            (gameData.rankScores[table][k] > value || gameData.rankScores[table][k] == 0))
                            break;
                        k++;
                    }

                    if (k < 10) {
                        // Moves places k..8 down by one and drops the old tenth entry.
                        for (int m = 9; m > k; m--) {
                            gameData.rankScores[table][m] = gameData.rankScores[table][m-1];
                            gameData.rankFlags[table][m]  = gameData.rankFlags[table][m-1];
                            gameData.rankNames[table][m]  = gameData.rankNames[table][m-1];
                        }

                        gameData.rankScores[table][k] = value;
                        // The flag is set on every inserted entry and moves with it when later
                        // entries push it down.
                        gameData.rankFlags[table][k]  = true;
                        gameData.rankNames[table][k]  = new String(gameData.slotNames[i]);
                        inserted               = true;
                    }
                }
            }
        }

        // True when any entry was inserted. finishTurn uses this to clear pickingRecord and pick
        // menu state 11.
        return inserted;

    }
    
    
    /*
     * Converts between a skill value (1..1400) and a result in the
     * given event's table: dir 0 turns a skill value into a result,
     * any other dir turns a result back into a skill value.
     */
    private static final int convertScore(int direction, int event, int value) {

        int[][] resultTable = { {34000, 34500, 35000, 35500, 36000, 37000, 38000, 39000,
                            40000, 42000, 44000, 46000, 48000, 50000, 63000},
                           { 8519680, 8192000, 7864320, 7536640, 7208960, 6881280, 6553600, 6225920, 
                            5898240,  5570560, 5242880, 4915200, 4587520, 4259840, 3932160},
                           { 65000,  69000,  73000,  77000,  81000,  85000, 90000,  95000, 
                            100000,  105000, 110000, 120000, 140000, 160000, 180000},
                           { 70000,  72000,  75000,  78000,  81000,  84000, 88000,  92000, 
                            97000,  101000, 105000, 110000, 115000, 125000, 150000} };

        int hundredPart, entry, result;

      if (direction == 0) {
          if (value <= 0) 
              value = 0;
          else if (value >= 14*100) value = 14*100;

          // Skill runs backwards through the table: 1400 gives entry 0 exactly and 100 gives entry
          // 13; between two hundreds entry - 1 is the next hundred up. Worked
          // example for event 0 and 1250: entry is 2 and hundredPart is 50, so (50*34500 +
          // 50*35000)/100 = 34750, which direction 1 turns back into 1250.
          entry = 14 - value/100;

          if (value <= 1)
              result = resultTable[event][14];
          else if (value >= 14*100)
              result = resultTable[event][0];
          else  {
              hundredPart = value%100;
              // The largest product here is 100 * 8519680 = 851968000, which still fits in an int.
              result = (hundredPart*resultTable[event][entry-1] + (100-hundredPart)*resultTable[event][entry])/100;
          }

          return result;

      } else if (event == 1) {

            // Page 1 falls as skill rises, so this branch searches falling intervals. A value of
            // 8519680 or more gives 1400, and 3932160 or less gives 1. Example: 8028160 lies in
            // interval 1, so (163840*100)/327680 + 1200 = 1250.
            if (value >= resultTable[event][0])
                return 14*100;
            else if (value <= resultTable[event][14])
                return 1;
            else {
                for (int i=0; i < 14; i++) {
                    if (value < resultTable[event][i] &&
                        value >= resultTable[event][i+1]) {
                        int diff = resultTable[event][i] - resultTable[event][i+1];
                        return ((value - resultTable[event][i+1])*100)/diff + (13-i)*100;
                    }
                }
            }
      } else if (value <= resultTable[event][0]) {
            return 14*100;
        } else if (value >= resultTable[event][14]) {
            return 1;
        } else {
            for (int i=0; i < 14; i++) {
                if (value > resultTable[event][i] &&
                    value <= resultTable[event][i+1]) {
                    int diff = resultTable[event][i+1] - resultTable[event][i];
                    return ((resultTable[event][i+1] - value)*100)/diff + (13-i)*100;
                }
            }
      }

      return 0;

    }


    public final static String formatValue(int type, int value) {

        // Type 4 prints the number as is, so zero shows as 0.
        if (type == 4)
            return Integer.toString(value);

        if (type != 1) {

            // Zero is an empty rank value and prints like clearRecords' names.
            if (value == 0)
                return "---";

            // These are digits of a millisecond count. 83450 gives m 1, s1 2, s2 3, s3 4, s4 5,
            // printed as 1:23.45 for type 0 and 1:23.4 for the others. Lower digits are cut, not
            // rounded.
            int m = value/60000,
                s1 = (value/10000) % 6,
                s2 = (value/1000)  % 10,
                s3 = (value/100)   % 10,
                s4 = (value/10)    % 10;

            if (type == 0) {
                return m + ":" + s1 + s2 + "." + s3 + s4;
            } else {
                return m + ":" + s1 + s2 + "." + s3;
            }

        }

        if (value == 0)
            return "---";

        int a = FixedMath.integerPart(value),
            x = FixedMath.integerPart(FixedMath.fractionPart(value)*10);

        return a + "." + x;
    }

    
    public void startLoading(Runnable r) {
    	// While loadProgress is under 100, paint shows the bar instead of the scene. The runnable
    	// must report 100 through setLoadProgress to bring the scene back.
    	loadProgress = 0;
    	loadingText = new TextLabel(smallFont, 0, 
    						  0, 0, 0xFFFFFF, 0, 0);
    	loadingText.setTextAndLayout(getString(0x6D));
    	loadingText.setPosition((getWidth() - loadingText.width) >> 1,
    				(getScreenHeight() >> 1) - loadingText.height - 1);
    	new Thread(r).start();
    	repaintNeeded = true;
    }
    /**
     * Records the percent completion of the currently loaded resource.
     */
    public void setLoadProgress(int progress) 
    {	loadProgress = progress;	
    	repaintNeeded = true;
    	if (loadProgress >= 100) loadingText = null;
    }

    /**
     * Called while loading a resource to draw a progress bar.
     * <p>
     * Paints the loading text and a progress bar showing the value of
     * the {@link #loadProgress} field in the middle of the screen.
     */
    public void paintLoadingBar(Graphics g) 
    {
      int         width, height, x, y, a, b;
      
      g.setColor(0x000000);
      g.fillRect(0,0,getWidth(),getScreenHeight());
      
      if(loadingText != null) loadingText.paint(g);
      // drawRect covers width+1 pixels, so the border is 52 by 8 around a 50 by 6 inside.
      width = 52 - 1;             // width of loading-progress border
      height = 8 - 1;
      x = (getWidth() - 52) >> 1;    // center progress bar on screen
      y = (getScreenHeight() >> 1) + 1;

      g.setColor(0x9499AE);
      g.drawRect(x, y, width, height);

      x++;    // shift right for border
      y++;    //     down  
      height--;
    
      // Maps 0..100 to 0..50 pixels; at 60 there are 30 lit pixels and 20 grey.
      a = loadProgress>>1;
      if (a > 0) {
        g.setColor(0xEE9D00);
        g.fillRect(x, y, a, height);
      }
      x += a;
      b = 50 - a;
      if (b > 0) {
        g.setColor(0x565656);
        g.fillRect(x, y, b, height);
      }
    }

	/**
	* Called to start game execution.  The execution is performed in a
	* new thread so the caller can continue.
	*/
	public void startGameThread() 
	{
	  runState = 1;
	  new Thread(this).start();
	}
	
    /**
     * Game loop: handles queued key events, updates the current scene
     * and waits for each repaint to finish.
     */
    public void run() {
        for(;;) {
            if(!paused) {
	            synchronized(paintLock) {
	              try {
	                // Keys are handled and the scene updated only while the canvas is shown and
	                // not paused.
	                if((!paused)&&(isShown()))
	                {  processEvents();      
	                	if(currentScene != null) currentScene.onShow();
	                }
	
	                if (runState < 2)    
	                {
	                    if(!paused && isShown() && repaintNeeded)
	                    {	repaintPending = true;
	                    	repaint();
	                    	paintLock.notify();
	                    	paintLock.wait();
	                    	Thread.yield();
	                    }
	                } else {
	                    app.quit();
	                    return;
	                }
	
	              } catch(Exception e) {
	                e.printStackTrace();
	                app.memoryErrorOnExit = true;
	                app.quit();
	              } 
	              catch(OutOfMemoryError oome) {
	                app.memoryErrorOnExit = true;
	                app.quit();
	              }
	            }  // end synch block
            }else{
            	// While paused, the loop only polls every 10 ms.
            	try{	Thread.currentThread().sleep(10); } catch(InterruptedException ie){}
            }
        }
    }


    /**
     * Sets the labels of the two soft keys from string ids; -1 gives an
     * empty label.  The commands are only replaced when a label changes.
     */
    public void setSoftKeys(int m1, int m2) {

        // An unused key gets a single space rather than null, so both commands are still created.
        String text1 = (m1 == -1) ? " " : getString(m1);
        String text2 = (m2 == -1) ? " " : getString(m2);

        // If both labels already match, the commands stay as they are.
        if ((okCommand == null && text1 == null ||
            (okCommand != null && text1 != null && text1.equals(okCommand.getLabel()))) &&
            (backCommand  == null && text2 == null ||
            (backCommand  != null && text2 != null && text2.equals(backCommand.getLabel()))))
            return;

        if (backCommand != null) {  
        	removeCommand(backCommand);  backCommand = null;
        }

        if (okCommand != null) {  
        	removeCommand(okCommand);    okCommand = null;
        }

        if (text1 != null) {
            // commandAction tells the keys apart by these types.
            okCommand = new Command(text1, Command.OK, 1);
            addCommand(okCommand);
        }

        if (text2 != null) {
            backCommand = new Command(text2, Command.BACK, 2);
            addCommand(backCommand);
        }

    }


    /**
     * Called when a command was invoked by soft key press.
     */
    public void commandAction(Command c, Displayable d) {
        synchronized(eventQueue) {

            // Two free places are needed, one for the press and one for the release.
            if (queueCount < 31)  {

                int gameKey = 0;

                switch (c.getCommandType()) {
                    // These bits lie above the low 12 key bits, so scenes get them as actions with
                    // key 0.
                    case Command.BACK: gameKey = 0x400000; break;
                    case Command.OK:   gameKey = 0x200000; break;
                }

                // post a press and a release
                if (gameKey != 0) {
                    postEvent(gameKey);
                    postEvent(gameKey | 0x1000000);
                }
            }

        }

    }


    private void postEvent(int keyAndBits) {

        synchronized (eventQueue) {
            // When the queue is full, the event is dropped.
            if (queueCount < 32 )  {
                eventQueue[(queueHead + queueCount) % 32] =  keyAndBits;
                queueCount++;
            }
        }

    }


    public void clearEvents() {

        synchronized (eventQueue) {  queueCount = 0;  }

    }


    private int pollEvent() {

        synchronized (eventQueue) { 

            // 0 means the queue is empty, so keyPressed and keyReleased never post a zero value.
            int poll = 0;

            if (queueCount > 0) { 
                poll = eventQueue[queueHead];
                queueCount--;
                queueHead++;
                if (queueHead == 32)  queueHead = 0;

            }

            return poll;
        }
    }
    

    // Bit 0x1000000 marks a key release.
    private void processEvents() throws IOException {
        int evt = pollEvent();

        while (evt != 0) {
            if ((evt & 0x1000000) == 0)
                handleKeyDown(evt);
            else
                handleKeyUp(evt & ~0x1000000); 

            evt = pollEvent(); 
        } 
    }

    public void keyPressed(int keyCode) {
        if (paused) return;

        int keyAndBits = keyToAction(keyCode);

        if (keyAndBits != 0) postEvent(keyAndBits);

    }


    public void keyReleased(int keyCode) {
        if (paused) return;

        int keyAndBits = keyToAction(keyCode);

        if (keyAndBits != 0) postEvent(keyAndBits | 0x1000000);

    }

    
    public int getGameAction (int keyCode) {
        // 5 is FIRE even where the platform maps it otherwise. Codes that the platform rejects
        // give 0.
        if (keyCode == KEY_NUM5)  
            return Canvas.FIRE;
        else
            try {
                return super.getGameAction(keyCode);
            } catch (Exception e) {
                return 0;
            }
    }

     
    /*
     * Maps a key code to event bits: the low 12 bits stand for keys,
     * the bits above for game actions.  Number keys also carry the bits
     * of the direction they usually stand for.
     */
    private final int keyToAction(int keyCode) {

        int result = 0;

        switch (getGameAction(keyCode)) {

            case Canvas.UP:    result |= 0x4000;  break;
            case Canvas.RIGHT: result |= 0x2000;  break;
            case Canvas.LEFT:  result |= 0x1000;  break;
            case Canvas.DOWN:  result |= 0x8000;  break;
            case Canvas.FIRE:  result |= 0x10000; break;
        }

        // Number keys replace the game-action bits instead of adding to them. Each carries a key
        // bit plus a direction bit; 0x4004 for 2 is key bit 0x4 with UP. Other keys without a game
        // action give 0 and are dropped.
        switch (keyCode) {

            case KEY_NUM0:     result = 0x0001;      break;
            case KEY_NUM1:     result = 0x0002;      break;
            case KEY_NUM2:     result = 0x4004;      break;
            case KEY_NUM3:     result = 0x0008;      break;
            case KEY_NUM4:     result = 0x1010;      break;
            case KEY_NUM5:     result = 0x10020;     break;
            case KEY_NUM6:     result = 0x2040;      break;
            case KEY_NUM7:     result = 0x0080;      break;
            case KEY_NUM8:     result = 0x8100;      break;
            case KEY_NUM9:     result = 0x0200;      break;

            case KEY_POUND:    result = 0x0800;      break;
            case KEY_STAR:     result = 0x0400;      break;
  
        }

        return result;

    }   


    private void handleKeyDown(int keyData) throws IOException {
        // The low 12 bits are the key and the rest are actions; the release bit has already been
        // removed.
        if (currentScene != null) currentScene.onPress(keyData & 0x0FFF, keyData & 0xFFFFF000);
    }


    private void handleKeyUp(int keyData) throws IOException {
        if (currentScene != null) currentScene.onRelease(keyData & 0x0FFF, keyData & 0xFFFFF000);
    }


    public void paint(Graphics g) {
	      synchronized(paintLock) {
	        if (repaintNeeded) {
	          // Drawing happens only on request. The flag reset and the notify below run on every
	          // call, so run() is woken each time.
	          repaintNeeded = false;      // repainting now
	          if(loadProgress < 100)            	paintLoadingBar(g);
	          else if (currentScene != null)   currentScene.paint(g);
	        }
	        repaintPending = false;             // painting is complete 
	        paintLock.notify();              // notify game loop thread 
	      }
    }

    
    // FILESYSTEM FUNCTIONS

    public boolean loadGame() throws IOException {

        boolean success = false;

        DataInputStream fileStream;
        ByteArrayInputStream byteIn;
        byte[] inBuff;
        RecordStore fileDesc = null;

        try {
            // With create false, a missing store throws. The exception is caught and false is
            // returned, and the constructor then creates the store. All state lives in record 1.
            fileDesc = RecordStore.openRecordStore("torino.dat", false);

            if (fileDesc != null) {
                // fetch record into inBuff, then wrap a stream around it
                inBuff = new byte[fileDesc.getRecordSize(1)];
                fileDesc.getRecord(1, inBuff, 0);
                byteIn = new ByteArrayInputStream(inBuff);
                fileStream = new DataInputStream(byteIn);

                gameData.readState(fileStream);

                success = true;
            }
        } catch (Exception err) {
            System.out.println("hh4 " + err);
        } finally {
            try {
                if (fileDesc != null) fileDesc.closeRecordStore();
            } catch (Exception err) {
                System.out.println("hh5 " + err);
            }
        }

        return success;
    }


    public boolean saveGame(boolean create) throws IOException {

        boolean success = false;

        byte[] outBuff;
        ByteArrayOutputStream byteOut;
        DataOutputStream fileStream;
        RecordStore fileDesc = null;

        try {

            if (create)
            {
                // Deleting first leaves a new, empty store, so addRecord yields record id 1, which
                // loadGame and setRecord use.
                try { RecordStore.deleteRecordStore("torino.dat"); } catch (RecordStoreException rse) { }
            }

            fileDesc = RecordStore.openRecordStore("torino.dat", create);

            if (fileDesc != null) {
                byteOut = new ByteArrayOutputStream();
                fileStream = new DataOutputStream(byteOut);

                gameData.writeState(fileStream);

                outBuff = byteOut.toByteArray();

                if (create) fileDesc.addRecord(outBuff, 0, outBuff.length);
                else        fileDesc.setRecord(1, outBuff, 0, outBuff.length);

                success = true;
            }

        } catch (RecordStoreException err) {
        } finally {
            try {if (fileDesc != null) fileDesc.closeRecordStore();} catch (RecordStoreException err) { }
        }

        return success;

    }
    
    // END FILESYSTEM

    
    // RESOURCE LOADING FUNCTIONS

    
    /**
     * Reads a table of packed colours from a resource file.  Every
     * entry holds four 4-bit channels, which are expanded to 8 bits
     * each.  The first two entries hold the table's dimensions.
     *
     * @param   path the resource path
     * @throws  IOException if an I/O error occured reading data from
     *          the resource file.
     */
    public static final int[] loadResourceInts(String path) throws IOException {

        DataInputStream stream = null;
        ByteArrayInputStream byteIn;

        if (readBuffer == null) readBuffer = new byte[90000];
        // path.getClass() is String's class, so only an absolute path ("/...") resolves at the
        // bundle root.
        InputStream in = path.getClass().getResourceAsStream(path);
        in.read(readBuffer);
        in.close();
        byteIn = new ByteArrayInputStream(readBuffer);
        stream = new DataInputStream(byteIn);

        short[] rawInput;

        int width  = stream.readShort();
        int height = stream.readShort();
        rawInput  = new short[2 + width*height];
 
        rawInput[0]             = (short)width;
        rawInput[1]             = (short)height;

        for (int a = 2; a < rawInput.length; a++) rawInput[a] = stream.readShort();

        // Unpack the encoded shorts
        int[] results = new int[rawInput.length + rawInput[0]];

        results[0] = rawInput[0];
        results[1] = rawInput[1];

        for (int f = rawInput.length - 1; f >= 2; f--) {

            short inShort = rawInput[f];

            // Each 4-bit channel is repeated into both halves of a byte, so 0x8F0C becomes
            // 0x88FF00CC. The masks drop the short's sign extension.
            results[f] =  ((inShort & 0xF000) << 16) + ((inShort & 0xF000) << 12);
            results[f] += ((inShort & 0x0F00) << 12) + ((inShort & 0x0F00) << 8);
            results[f] += ((inShort & 0x00F0) << 8)  + ((inShort & 0x00F0) << 4);
            results[f] += ((inShort & 0x000F) << 4)  +  (inShort & 0x000F);
        }

        return results;
    }

    
    /** 
     * Loads and returns the bytes contained in a resource file.  If the
     * file whose name is provided as an argument has previously been
     * loaded, its contents are retrieved from a cache instead of being
     * reloaded.  The name of the file is the string with the given id.
     *
     * @param   id The string id of the resource file's name.
     * @return  an array of bytes containing the file's contents.
     * @throw   IOException if an I/O error occurs while loading the
     *          file.
     */
    private static final byte[] loadResourceBytes(int id) throws IOException {

        byte[] cache  = null;
        String path = getString(id);   

        // try the cache first
        cache = (byte[])resourceCache.get(path);   

        if (cache == null) {
            // One read fills at most readBuffer's 90000 bytes, so a file must fit in it.
            InputStream in = path.getClass().getResourceAsStream(path);
            int length = in.read(readBuffer);
            in.close();

            cache = new byte[length];
            System.arraycopy(readBuffer, 0, cache, 0, length);

            // The cached array is shared by all callers and by openSubEntry's streams, so it must
            // not be changed.
            resourceCache.put(path, cache);

            return cache;
        }

        return cache;
    }
    
    /*
     * Opens one entry of a packed resource file.  The file starts with
     * the number of entries, the total length and the entry offsets.
     */
    public static final ByteArrayInputStream openSubEntry(int resourceID, int entry) throws IOException {

        ByteArrayInputStream byteIn = null;
        DataInputStream      stream = null;

        // find and load the given resource from the cache
        byte[] data   = loadResourceBytes(resourceID);   

        byteIn = new ByteArrayInputStream(data);

        stream = new DataInputStream(byteIn);

        // The layout is an int count, an int total length, then count int offsets from the file
        // start. Entry n runs to offset n+1, and the last entry runs to the total length. Example:
        // offsets 16 and 40 with length 100 give bytes 16..39 and 40..99.
        int count = stream.readInt();

        if (entry < count) {
            int length = stream.readInt();

            // read the entry offsets stored at the resource head

            int offsets[] = new int[count + 1];

            for (int a = 0; a < count; a++) offsets[a] = stream.readInt();

            offsets[count] = length;

            // skip the head section and any earlier entries
            stream.skipBytes(offsets[entry] - (8 + 4*count));

            // The stream reads the cached array directly, without a copy.
            return new ByteArrayInputStream(data, offsets[entry], offsets[entry+1] - offsets[entry]);

        } else {
            throw new IOException();
        }
    }

    /* Same as openSubEntry, but returns a copy of the entry's bytes. */
    public static final byte[] readSubEntry(int resourceID, int entry) throws IOException {

        ByteArrayInputStream byteIn = null;
        DataInputStream      stream = null;

        // find and load the given resource from the cache
        byte[] data   = loadResourceBytes(resourceID);   

        byteIn = new ByteArrayInputStream(data);

        stream = new DataInputStream(byteIn);

        int count = stream.readInt();

        if (entry < count) {
            int length = stream.readInt();

            // read the entry offsets stored at the resource head

            int offsets[] = new int[count + 1];

            for (int a = 0; a < count; a++) offsets[a] = stream.readInt();
                offsets[count] = length;

            // skip the head section and any earlier entries
            stream.skipBytes(offsets[entry] - (8 + 4*count));

            // The 8 + 4*count header bytes have already been read, so the skip lands on the entry.
            // This copy belongs to the caller.
            data = new byte[offsets[entry+1] - offsets[entry]];
            stream.read(data);

            return data;

        } else {
            throw new IOException();
        }
    }

    
    /**
     * Loads an image from an entry of a packed resource file. 
     *
     * @param   imgID the string id of the resource file's name
     * @param   imgIndex the entry number
     * @throws  IOException if an I/O error occured reading data from
     *          the resource file.
     * @return  the loaded image
     */
    public static final Image loadImage(int imgID, int imgIndex) throws IOException {

        byte [] imgBuffer = readSubEntry(imgID, imgIndex);

        return Image.createImage(imgBuffer, 0, imgBuffer.length);

    }


    /**
     * Reads an image made of palette indices and maps every index
     * through the palette.  The result starts with the width and
     * height of the image.
     *
     * @throws  IOException if an I/O error occured reading data from
     *          the resource file.
     * @return  the colours of the image
     */
    public static final short[] loadIndexedFrames(int frameID, int frameIndex, int paletteID, int paletteIndex) throws IOException {

        DataInputStream stream = null;
        ByteArrayInputStream byteIn = null;

        // read the palette

        byteIn = openSubEntry(paletteID, paletteIndex);
        stream = new DataInputStream(byteIn);

        short   paletteSize = stream.readShort();
        short[] palette = new short[paletteSize];

        for (int a = 0; a < paletteSize; a++)
            palette[a] = stream.readShort();


        // read the indices and look up their colours

        byteIn = openSubEntry(frameID, frameIndex);
        stream = new DataInputStream(byteIn);

        short width = stream.readShort();
        short height = stream.readShort();

        // The result holds width, height, then width*height colours in file order.
        short[] colours = new short[2 + width*height];

        colours[0] = width;
        colours[1] = height;

        for (int a = 2; a < colours.length; a++) {
            // Bytes are read unsigned, so 0xFF is index 255. The palette needs an entry for every
            // index used.
            colours[a] = palette[stream.readUnsignedByte()];
        }

        return colours;

    }


    //Music code

    public void playerUpdate(Player p, String e, Object d) {

        if (e == PlayerListener.END_OF_MEDIA) {

            // Counts media ends down and returns soundState to 0 at zero. With -1, neither branch
            // runs.
            if (loopsRemaining == 0)
                soundState = 0;
            else if (loopsRemaining > 0)
                loopsRemaining--;
        }

    }



    public void loadMidiTrack(int trackNum) throws IOException {

        // Out-of-range numbers and tracks already held are ignored. The bytes are a copy of an
        // entry of resource 0x79.
        if (trackNum >= 0 && trackNum < 6 && midiTracks[trackNum] == null) {
            midiTracks[trackNum] = readSubEntry(0x79, trackNum);
    }

  }



    public void playMidiTrack(int trackNum, int loopCount) {

        if (gameData.musicOff) return;

        if (trackNum != -1) {

            if (midiTracks[trackNum] != null) {

                // Create a new Player instance if trackNum != currentTrack.  Else,
                // rewind the Player.  We store trackNum in currentTrack and set
                // it to -1 on error.

                if (currentTrack != trackNum) {

                    // Only one Player is kept; switching tracks closes the old one.
                    if (currentTrack != -1) {
                        currentTrack = -1;
                        soundState = 0;
                        player.close();
                        player = null;
                    }

                    InputStream byteIn = null;

                    try {
                        byteIn = new ByteArrayInputStream(midiTracks[trackNum]);
                        player = Manager.createPlayer(byteIn, "audio/midi");
                        player.addPlayerListener(this);
                        player.realize();
                        currentTrack = trackNum;

                    } catch (Exception e) {

                        currentTrack = -1;
                        soundState = 0;
                        if (player != null) { player.close(); player = null; }
                        return;
                    }
                } else {
		  try {
                  // setLoopCount throws IllegalStateException on a started Player, so it is
                  // stopped first. Media time 1 is one microsecond in.
                  try { player.stop(); } catch (MediaException me) { }
                      player.setMediaTime(1);
		      
		  } catch (MediaException me){
		      System.err.println(me.toString());
		  }
		}

                try {

                    loopsRemaining = loopCount;
                    // setLoopCount counts plays, so n repeats become n+1 plays, and -1 loops
                    // forever. loopsRemaining keeps the repeat count for playerUpdate.
                    if (loopCount != -1) loopCount++;

                    player.setLoopCount(loopCount);

                    player.start();

                    soundState = 1;

                } catch (MediaException me) {  
                    currentTrack = -1;
                    soundState = 0;
                    if (player != null) { player = null; }
                }

            } 

        }
    }



    public void pauseSound() {

        try {
            if (soundState == 1 && player != null) {
                player.stop();
                soundState = 2;
            }
        } catch (Exception e) {

        }

    }



    public void resumeSound() {

        try {

            // Only a Player left in state 2 by pauseSound restarts.
            if (soundState == 2 && player != null) {

                player.start();
                soundState = 1;
            }
        } catch (Exception e) {
        }
    }


    public void stopSound() {

        try {
            if (currentTrack != -1) {
                player.close();
                player = null;
                currentTrack = -1;
                soundState = 0;
            }
        } catch (Exception e) { }
    }


    public void releaseMidiTracks() {

        stopSound();

        for (int a = 0; a < 6; a++) {
            if (midiTracks[a] != null) {
                midiTracks[a] = null;
            }
        }
    }


    // FILE I/O TOOLS

    /**
     * Loads the string table for the given language (0 en, 1 es, 2 fr,
     * 3 de, 4 it), falling back to the file /Z.
     *
     * @throws IOException if an I/O error occurs while loading the
     *         string table file.
     */
    public void loadStringTable(int language) throws IOException {

        DataInputStream stream = null;

        try {

            // Out-of-range languages fall back to 0, "en"; a missing "/Z." file falls back to
            // "/Z".
            if (language < 0 || language >= 5) language = 0;    

            InputStream rawStream = getClass().getResourceAsStream("/Z." + localeCodes[language]);

            if (rawStream == null) 
                rawStream = getClass().getResourceAsStream("/Z");

            stream = new DataInputStream(rawStream);

            // The leading int counts its own 4 bytes. Failures are only printed, leaving
            // stringData unchanged.
            stringData = new byte[stream.readInt() - 4];
            stream.readFully(stringData);            
        }


        catch(Exception e) { System.out.println("except "+e); }

        finally { try { stream.close(); } catch(Exception e) { } }
    }


    private static final String localeCodes[] = { "en", "es", "fr", "de", "it" };

    
    /* Returns the string with the given id.  The table starts with
     * 16-bit offsets; string n runs from offset n up to offset n+1.
     */
    public static final String getString(int id) {

        // Offsets are big-endian unsigned 16-bit values counted from the start of stringData; the
        // masks undo byte sign extension. Id 3 reads bytes 6..9. The bytes are decoded with the
        // platform default encoding.
        int offset    = ((stringData[2*id]<<8) & 0x0000ff00) | (stringData[2*id + 1] & 0x000000ff);
        int offset2 = ((stringData[2*id+2]<<8) & 0x0000ff00) | (stringData[2*id + 3] & 0x000000ff);

        return new String(stringData, offset, offset2-offset);
    }
    
	
} // GameCanvas object
