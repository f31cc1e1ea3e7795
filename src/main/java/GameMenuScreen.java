/*
 * Drives the game's menu screens as one panel whose content changes with menuState. enterState
 * sets the title, clears the previous state's widgets from the shared menu panel and runs the
 * builder for the new state. onPress then sends each key to that state's handler, which changes
 * fields of the shared gameState and either moves to another menu state or returns control to the
 * canvas through setScene or setSubState. Builders keep the labels they will later restyle or
 * retext in fields, and the handlers expect those fields to be set for the current state. In name
 * entry (state 6) the cursor blink and the commit of a multi-tap letter advance only when onShow
 * runs, and paint draws the cursor over the children.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameMenuScreen extends Panel {
    /**
     * title text id for each menu state, indexed by state; 6, 11 and 12 pick their own title in
     * enterState
     */
    private static final int[] titleIds = new int[]{4, 42, 12, 20, 21, 0, 19, 23, 14, 24, 102, 0, 0, 0, 16, 0, 96, 0, 0, 3, 17, 7};
    /**
     * Same object as the canvas's gameData, assigned once in the constructor. Handlers read the
     * flow fields (gameMode, event, runInProgress, championshipInProgress, pickingRecord) and
     * write them before each state change, so the next builder sees the new values.
     */
    private GameState gameState;
    /**
     * Current menu state, -1 until the first enterState call. onPress, onShow and paint switch on
     * it, and it must already hold the new state while a builder runs, which enterState arranges.
     */
    public int menuState = -1;
    /**
     * in the options and score-table states this holds the row or table index rather than a list
     * position
     */
    private int selectedItem = 0;
    private int lastIndex;
    /**
     * Height of the band between the two frame sprites: panel height minus both sprite heights,
     * kept between 110 and height - 2 by the constructor.
     */
    private int splitY;
    /**
     * Y where the upper frame sprite ends; the menu area runs from just below here down to footerY
     * + splitY.
     */
    private int footerY;
    /**
     * Y of the title label, three pixels below footerY; every state's menu placement is measured
     * from it.
     */
    private int listTop;
    /**
     * Number of record rows that fit on screen, computed in buildRecordTable from the free height
     * and the font height and capped at totalRows.
     */
    private int visibleRows;
    /**
     * Index of the table entry shown in the first visible row; showRows shows entries scrollOffset
     * to scrollOffset + visibleRows - 1.
     */
    private int scrollOffset;
    /**
     * Entries per record table, set to 10 in buildRecordTable; both scroll limits compare
     * scrollOffset + visibleRows with it.
     */
    private int totalRows;
    /**
     * Table entry (0..9) currently picked while pickingRecord is set. showRows highlights it and
     * the confirm key copies its name and score.
     */
    private int selectedRow;
    private int lastState = -1;
    /**
     * Time of the last cursor blink toggle in name entry; -1 makes the next tickTimer call start
     * timing from that moment.
     */
    private int blinkStart;
    /**
     * Time of the most recent key in name entry, set at the top of handleTextInput. tickTimer
     * commits the pending letter once more than a second has passed since then.
     */
    private int lastKeyTime;
    /**
     * Key mask of the multi-tap letter still open for cycling at cursorPos, or -1 when none. A
     * different letter key, a cursor key, delete or the timeout closes it.
     */
    private int pendingKey;
    /**
     * Pixel offset of the text cursor from nameField's left edge, the font width of the first
     * cursorPos characters; paint draws the cursor line there.
     */
    private int cursorX;
    /**
     * Character index of the cursor in nameText; a new letter is written at this index.
     */
    private int cursorPos;
    /**
     * Presses of the pending key so far. The letter used is row[cycleIndex % row length], so a
     * fifth press of a four-letter key wraps back to the first letter.
     */
    private int cycleIndex;
    /**
     * Rows in the options list (5), the wrap bound for keys 16384 and 32768 in handleOptionsKey.
     */
    private int rowCount;
    /**
     * Entries added by addMenuItem in the current state; handleVerticalKey uses it as the wrap
     * modulus and moveSelection as the clamp.
     */
    private int itemCount;
    private PagedText pagedText;
    private Panel menu;
    private TextLabel titleLabel;
    private Panel rowList;
    /**
     * List entries in the order they were added, indexed like selectedItem. The array has room for
     * 6, the length of startItems, which is the longest list passed to addMenuItems.
     */
    private TextLabel[] menuItems;
    private TextLabel[] rowNameLabels;
    private TextLabel[] rowValueLabels;
    private TextLabel countryLabel;
    private TextLabel headerLabel;
    private TextLabel footerLabel;
    private Sprite leftArrow;
    private Sprite rightArrow;
    private Sprite flagSprite;
    /**
     * Frames for the small flags in the standings rows; the frame index is the slot's country, as
     * with flagSprite.
     */
    private static short[] flagFrames;
    private TextLabel tableLabel;
    private TextLabel nameField;
    private TextLabel playerLabel;
    /**
     * Working copy of the slot's name during name entry. It is written back to slotNames only on
     * confirm, so leaving by the back key keeps the stored name unchanged.
     */
    private String nameText;
    private String[] rowNames;
    private String[] rowTexts;
    private int[] rowScores;
    private int[] rowIds;
    /**
     * Slot indices in display order for buildStandings and buildResults, filled with
     * 0..playerCount-1 and then sorted.
     */
    private int[] sortOrder = new int[4];
    private Panel eventPanel;
    private Sprite bannerSprite;
    private boolean flagOne;
    /**
     * Blink phase of the name entry cursor; paint draws the cursor only while this is true and
     * menuState is 6.
     */
    private boolean cursorVisible = false;
    /**
     * True while the clear-records confirmation replaces the options list; handleOptionsKey then
     * handles only the keys of the yes/no pair.
     */
    private boolean confirming;
    /**
     * Which confirmation answer is highlighted; only true clears the records on confirm.
     */
    private boolean yesSelected;
    private Panel optionsPanel;
    private TextLabel difficultyLabel;
    private TextLabel difficultyValue;
    private TextLabel soundLabel;
    private TextLabel soundValue;
    private TextLabel hintsLabel;
    private TextLabel hintsValue;
    private TextLabel languageLabel;
    private TextLabel clearRecordsLabel;
    private Panel confirmPanel;
    private TextLabel yesLabel;
    private TextLabel noLabel;
    /**
     * Start menu entries, in the index order handleStartKey acts on: 0 opens state 19, 1 the
     * records (11), 2 options (9), 3 and 4 the message states 7 and 8, and 5 sub-state 20.
     */
    private static final int[] startItems = new int[]{22, 16, 24, 15, 14, 17};
    /**
     * State 10 entries: index 0 continues and index 1 ends the session and returns to the start
     * menu.
     */
    private static final int[] inProgressItems = new int[]{103, 104};
    /**
     * State 12 list for gameMode values other than 1 and 3 while event < 4. Indices 0..3 map to
     * the first four cases of the event < 4 switch in handleEventMenuKey.
     */
    private static final int[] championshipEventItems = new int[]{22, 23, 24, 13};
    /**
     * State 12 list once event reaches 4 outside gameMode 1 and 3; indices 0..2 map to the event
     * >= 4 switch in handleEventMenuKey.
     */
    private static final int[] championshipEndItems = new int[]{22, 24, 13};
    /**
     * Practice list for gameMode 1; index 4 leads back to the event list (state 3) in
     * handleEventMenuKey.
     */
    private static final int[] practiceItems = new int[]{22, 23, 24, 4, 25};
    /**
     * Challenge list for gameMode 3, the same ids as practiceItems; index 4 also returns to the
     * event list.
     */
    private static final int[] challengeItems = new int[]{22, 23, 24, 4, 25};
    /**
     * Mode list of state 19: index 0 sets gameMode 2, index 1 sets gameMode 1 and index 2 sets
     * gameMode 3.
     */
    private static final int[] gameModeItems = new int[]{6, 5, 7};
    // characters cycled through by each number key, indexed by key
    private static final char[][] keyLetters = new char[][]{{'0'}, {'1', '.', '@', '?', '!', '-', ',', '&', ':', '\''}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6', 'Ñ'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}, {' '}};

    /**
     * Builds the fixed frame: two frame sprites, the title label and the empty menu panel that
     * enterState fills. The geometry fields splitY, footerY and listTop are computed once here and
     * reused by every state.
     */
    public GameMenuScreen(GameCanvas canvas) throws IOException {
        super(canvas);
        // The panel covers the full canvas width and the screen height reported by the canvas; all
        // layout below is derived from these two values.
        this.setSize(GameCanvas.screenWidth, this.screen.getScreenHeight());
        this.gameState = this.screen.gameData;
        short[] topFrames = GameCanvas.loadIndexedFrames(110, 6, 110, 7);
        Sprite topSprite = new Sprite(topFrames);
        this.addFirst(topSprite);
        short[] bottomFrames = GameCanvas.loadIndexedFrames(110, 8, 110, 9);
        Sprite bottomSprite = new Sprite(bottomFrames);
        this.addFirst(bottomSprite);
        // Example: a height of 208 with sprites 40 (topSprite) and 30 (bottomSprite) high gives
        // splitY 138, already inside the 110..206 range.
        this.splitY = this.height - topSprite.height - bottomSprite.height;
        if (this.splitY < 110) {
            this.splitY = 110;
        }

        if (this.splitY > this.height - 2) {
            this.splitY = this.height - 2;
        }

        // lowerY becomes topSprite's y. It starts one pixel below splitY and moves down so the
        // sprite's bottom meets the panel's bottom when that is lower. With the numbers above, 139
        // + 40 = 179 < 208, so lowerY becomes 168.
        int lowerY = this.splitY + 1;
        if (lowerY + topSprite.height < this.height) {
            lowerY = this.height - topSprite.height;
        }

        // this makes lowerY equal footerY + splitY; the menu sizing in enterState and
        // buildStartMenu uses footerY + splitY as the bottom edge
        int upperY = lowerY - this.splitY - bottomSprite.height;
        // Continuing the example: upperY = 168 - 138 - 30 = 0, so bottomSprite sits at y 0 and
        // footerY is 30, the y where that sprite ends.
        this.footerY = upperY + bottomSprite.height;
        bottomSprite.setPosition(0, upperY);
        topSprite.setPosition(0, lowerY);
        bottomSprite.setAlignment(2);
        topSprite.setAlignment(2);
        // In the example listTop is 33; the title label is placed there.
        this.listTop = this.footerY + 3;
        this.titleLabel = this.createTextItem(0);
        this.titleLabel.style |= 8;
        this.titleLabel.setPosition(0, this.listTop);
        this.titleLabel.setAlignment(2);
        // titleLabel.height, read on the next line and again in enterState, comes from this layout
        // with no text; enterState later sets each state's text with setTextId.
        this.titleLabel.setTextAndLayout(null);
        this.titleLabel.setSize(this.width - 4, this.titleLabel.height);
        this.addFirst(this.titleLabel);
        // Holds each state's widgets. enterState moves and resizes it and clears its children, and
        // the builders add to it.
        this.menu = new Panel(this.screen);
        this.menu.layoutMode = Panel.VERTICAL;
        this.addFirst(this.menu);
        this.screen.repaintNeeded = true;
    }

    /**
     * Creates an unpositioned small-font label in one of three styles. Type 0 is used for the
     * title and an empty standings line, type 1 for normal entries and type 2 for highlighted
     * ones. The type 2 colour 10333437 is the one selectItem and moveSelection give the selection,
     * and the type 1 colour 7436967 is the unselected one. Any type other than 0 and 2 gives type
     * 1.
     */
    public TextLabel createTextItem(int type) {
        switch(type) {
            case 0:
                return new TextLabel(this.screen.smallFont, 0, 0, 0, 3252224, 3685978, 0);
            case 1:
            default:
                return new TextLabel(this.screen.smallFont, 0, 0, 0, 7436967, 3685978, 0);
            case 2:
                return new TextLabel(this.screen.smallFont, 0, 0, 0, 10333437, 3685978, 2);
        }
    }

    /**
     * stops the music and drops every widget. titleLabel and menu are only created in the
     * constructor, and enterState uses both
     */
    public void onHide() {
        this.screen.releaseMidiTracks();
        this.clearReferences();
        this.titleLabel = null;
        this.menuItems = null;
        this.menu = null;
        this.clearChildren();
    }

    /**
     * Drops the per-state widget references before a new state is built. headerLabel must be null
     * at this point, because buildMessageMenu sizes the paged text by testing headerLabel != null
     * after it may have created one.
     */
    private void clearReferences() {
        this.rowNameLabels = null;
        this.eventPanel = null;
        this.rowValueLabels = null;
        this.rowIds = null;
        this.rowTexts = null;
        this.countryLabel = null;
        this.difficultyLabel = null;
        this.difficultyValue = null;
        this.tableLabel = null;
        this.flagSprite = null;
        this.optionsPanel = null;
        this.headerLabel = null;
        this.nameField = null;
        this.noLabel = null;
        this.confirmPanel = null;
        this.languageLabel = null;
        this.clearRecordsLabel = null;
        this.rowList = null;
        this.soundLabel = null;
        this.soundValue = null;
        this.playerLabel = null;
        this.pagedText = null;
        this.hintsLabel = null;
        this.hintsValue = null;
        this.yesLabel = null;
    }

    /**
     * switches to the given menu state: sets the title, resizes the menu, discards the previous
     * state's widgets and builds the new ones. state must index titleIds (0..21) unless it is
     * 6, 11 or 12, which pick their title here
     */
    public void enterState(int state) throws IOException {
        switch(state) {
            case 6:
                this.titleLabel.setTextId(19);
                break;
            case 11:
                if (this.gameState.gameMode == 0 || this.gameState.pickingRecord) {
                    this.titleLabel.setTextId(16);
                } else {
                    this.titleLabel.setTextId(11);
                }
                break;
            case 12:
                if (this.gameState.event < 4) {
                    // events 0..3 map to text ids 26..29, the same mapping showRows uses; event 4
                    // or more uses text 6
                    this.titleLabel.setTextId(26 + this.gameState.event);
                } else {
                    this.titleLabel.setTextId(6);
                }
                break;
            default:
                this.titleLabel.setTextId(titleIds[state]);
        }

        // Only the start menu hides the title; the banner sprite added by buildStartMenu takes its
        // place.
        if (state == 0) {
            this.titleLabel.visible = false;
        } else {
            this.titleLabel.visible = true;
        }

        // The menu starts 3 pixels above the title's bottom edge and ends at footerY + splitY.
        // With the constructor example (listTop 33, footerY 30, splitY 138) and a title 15 high,
        // the menu is at y 45 with height 30 + 138 - 33 - 15 + 3 = 123, so its bottom is at 168.
        this.menu.setPosition(0, this.listTop + this.titleLabel.height - 3);
        this.menu.setSize(this.width, this.footerY + this.splitY - this.listTop - this.titleLabel.height + 3);
        // the banner exists only for state 0 and is a child of this panel, not of menu, so
        // menu.clearChildren would not remove it
        if (this.bannerSprite != null) {
            this.removeChild(this.bannerSprite);
            this.bannerSprite = null;
        }

        // Gap, items and selection are reset for every state, so each builder starts from an empty
        // menu with gap 0. layoutMode is not reset here, so each case below that adds widgets sets
        // its own.
        this.clearReferences();
        this.menu.clearChildren();
        this.menu.setGap(0);
        this.menuItems = null;
        this.itemCount = 0;
        this.selectedItem = 0;
        // leaving the score table (state 11) clears every highlight flag, 5 tables by 10 rows.
        // This has to run before menuState is overwritten below
        if (this.menuState == 11) {
            for(int col = 0; col < 10; ++col) {
                for(int row = 0; row <= 4; ++row) {
                    this.gameState.rankFlags[row][col] = false;
                }
            }
        }

        // set before building, because builders such as buildMessageMenu and buildRecordTable read
        // menuState
        this.menuState = state;
        switch(state) {
            case 0:
                this.buildStartMenu();
                break;
            case 1:
                this.menu.layoutMode = Panel.VERTICAL;
                this.menu.setGap(-3);
                // four entries labelled 1 to 4; the first uses text 43, the rest text 44. onPress
                // turns the chosen index plus one into humanCount
                for(int idx = 0; idx < 4; ++idx) {
                    this.addMenuItem(Integer.toString(idx + 1) + " " + GameCanvas.getString(idx == 0 ? 43 : 44));
                }

                // Most list states use soft keys 106 and 105; -1 on either side in other states
                // leaves that key empty.
                this.screen.setSoftKeys(106, 105);
                break;
            case 2:
                this.buildCountryMenu();
                break;
            case 3:
                this.menu.layoutMode = Panel.VERTICAL;
                this.menu.setGap(-3);
                // Event list: entries 0..3 show texts 26..29, and handleEventKey stores the chosen
                // index as gameState.event.
                for(int idx = 0; idx < 4; ++idx) {
                    this.addMenuItem(GameCanvas.getString(26 + idx));
                }

                // Entering the event list clears runInProgress, which handleEventMenuKey's back
                // branch and its item 0 hints check read.
                this.gameState.runInProgress = false;
                this.screen.setSoftKeys(106, 105);
                break;
            case 4:
                this.buildResults();
                break;
            case 5:
                this.buildStandings();
                break;
            case 6:
                this.buildNameEntry();
                break;
            case 7:
            case 8:
                this.buildMessageMenu();
                break;
            case 9:
                this.buildOptionsMenu();
                break;
            case 10:
                // Continue-or-quit list with no back soft key; handleLanguageKey opens it after
                // the first language choice while a run or championship is in progress.
                this.screen.setSoftKeys(106, -1);
                this.addMenuItems(inProgressItems);
                break;
            case 11:
                if (this.gameState.gameMode == 0) {
                    this.screen.setSoftKeys(-1, 105);
                }

                this.buildRecordTable();
                break;
            case 12:
                // gameMode picks the item list, and with it the meaning of selectedItem in
                // handleEventMenuKey: 5 items for gameMode 3 or 1, otherwise 4 when event < 4 and
                // 3 when not
                if (this.gameState.gameMode == 3) {
                    this.screen.setSoftKeys(106, 105);
                    this.addMenuItems(challengeItems);
                } else if (this.gameState.gameMode == 1) {
                    this.screen.setSoftKeys(106, 105);
                    this.addMenuItems(practiceItems);
                } else {
                    this.screen.setSoftKeys(106, 22);
                    if (this.gameState.event < 4) {
                        this.addMenuItems(championshipEventItems);
                    } else {
                        this.addMenuItems(championshipEndItems);
                    }
                }
                break;
            case 16:
                this.buildLanguageMenu();
                break;
            case 19:
                this.addMenuItems(gameModeItems);
                this.screen.setSoftKeys(106, 105);
                break;
            case 20:
                // State 20 is a single centred text (id 40, the same text as the options
                // confirmation) with soft keys 62 and 63. onPress answers 4194304 with sub-state 0
                // and 2097152 with the credits scene.
                this.screen.setSoftKeys(62, 63);
                this.menu.layoutMode = Panel.NO_LAYOUT;
                TextLabel label = this.createTextItem(1);
                label.setAlignment(10);
                this.menu.addLast(label);
                label.setTextIdAndLayout(40);
        }

        this.screen.clearEvents();
        this.screen.repaintNeeded = true;
    }

    /**
     * state 0. gameMode, runInProgress, championshipInProgress and pickingRecord are reset every
     * time the start menu is built
     */
    private void buildStartMenu() throws IOException {
        this.screen.setSoftKeys(106, 17);
        // Track 0 is loaded every time, but playMidiTrack runs only when it is not already the
        // current track with soundState 1.
        this.screen.loadMidiTrack(0);
        if (this.screen.currentTrack != 0 || this.screen.soundState != 1) {
            this.screen.playMidiTrack(0, -1);
        }

        // The banner sits just below footerY, where the hidden title would be. It is kept in
        // bannerSprite so enterState can remove it from this panel when the state changes.
        short[] frames = GameCanvas.loadIndexedFrames(110, 4, 110, 5);
        this.bannerSprite = new Sprite(frames);
        this.bannerSprite.setPosition(0, this.footerY + 1);
        this.bannerSprite.setAlignment(2);
        this.addFirst(this.bannerSprite);
        // overrides the placement made in enterState: the list starts below the banner, and its
        // bottom lands 3 pixels below footerY + splitY
        this.menu.setPosition(0, this.listTop + this.bannerSprite.height);
        this.menu.setSize(this.width, this.footerY + this.splitY - this.listTop - this.bannerSprite.height + 3);
        this.addMenuItems(startItems);
        this.gameState.gameMode = 0;
        this.gameState.runInProgress = false;
        this.gameState.championshipInProgress = false;
        this.gameState.pickingRecord = false;
    }

    /**
     * Vertical list with one entry per text id and rows overlapping by 3 pixels (gap -3); the
     * first entry added becomes the highlighted selection in addMenuItem.
     */
    private void addMenuItems(int[] textIds) {
        this.menu.layoutMode = Panel.VERTICAL;
        this.menu.setGap(-3);

        for(int idx = 0; idx < textIds.length; ++idx) {
            this.addMenuItem(GameCanvas.getString(textIds[idx]));
        }

    }

    /**
     * state 9: three label/value rows, then two single labels, plus a hidden confirm panel that
     * replaces the list while confirming is true
     */
    private void buildOptionsMenu() {
        this.menu.layoutMode = Panel.NO_LAYOUT;
        this.flagOne = false;
        this.confirming = false;
        // yesSelected starts false, matching noLabel being created in the type 2 highlight
        this.yesSelected = false;
        // optionsPanel holds the five option rows in selectItem order: difficulty 0, sound 1,
        // hints 2, language 3, clear records 4.
        this.optionsPanel = new Panel(this.screen);
        this.optionsPanel.layoutMode = Panel.VERTICAL;
        this.optionsPanel.setSize(this.width - 4, 0);
        this.menu.addFirst(this.optionsPanel);
        this.optionsPanel.setAlignment(2);
        this.optionsPanel.setGap(-3);
        // Each of the first three rows is a panel of the content width holding a label aligned 9
        // and its value aligned 11; fitToChildren then sets the row's height from them.
        Panel row = new Panel(this.screen);
        row.setSize(this.width - 4, 0);
        row.setAlignment(2);
        this.optionsPanel.addLast(row);
        this.difficultyLabel = this.createTextItem(1);
        this.difficultyLabel.setAlignment(9);
        row.addLast(this.difficultyLabel);
        this.difficultyLabel.setTextIdAndLayout(64);
        this.difficultyValue = this.createTextItem(1);
        this.difficultyValue.setAlignment(11);
        row.addLast(this.difficultyValue);
        // difficulty 0..2 shows texts 65..67; handleOptionsKey keeps the value in that range.
        this.difficultyValue.setTextIdAndLayout(65 + this.gameState.difficulty);
        row.fitToChildren();
        row = new Panel(this.screen);
        row.setSize(this.width - 4, 0);
        row.setAlignment(2);
        this.optionsPanel.addLast(row);
        this.soundLabel = this.createTextItem(1);
        this.soundLabel.setAlignment(9);
        row.addLast(this.soundLabel);
        this.soundLabel.setTextIdAndLayout(35);
        this.soundValue = this.createTextItem(1);
        this.soundValue.setAlignment(11);
        row.addLast(this.soundValue);
        // musicOff true shows text 38 and false shows text 37; the hints row below uses the same
        // pair.
        if (this.gameState.musicOff) {
            this.soundValue.setTextIdAndLayout(38);
        } else {
            this.soundValue.setTextIdAndLayout(37);
        }

        row.fitToChildren();
        row = new Panel(this.screen);
        row.setSize(this.width - 4, 0);
        row.setAlignment(2);
        this.optionsPanel.addLast(row);
        this.hintsLabel = this.createTextItem(1);
        this.hintsLabel.setAlignment(9);
        row.addLast(this.hintsLabel);
        this.hintsLabel.setTextIdAndLayout(39);
        this.hintsValue = this.createTextItem(1);
        this.hintsValue.setAlignment(11);
        row.addLast(this.hintsValue);
        if (this.gameState.hintsOff) {
            this.hintsValue.setTextIdAndLayout(38);
        } else {
            this.hintsValue.setTextIdAndLayout(37);
        }

        row.fitToChildren();
        this.languageLabel = this.createTextItem(1);
        this.languageLabel.setAlignment(1);
        this.optionsPanel.addLast(this.languageLabel);
        // The two single labels are widened to width - 4, the same width as the paired rows.
        this.languageLabel.setSize(this.width - 4, this.languageLabel.height);
        this.languageLabel.setTextId(96);
        this.clearRecordsLabel = this.createTextItem(1);
        this.clearRecordsLabel.setAlignment(1);
        this.optionsPanel.addLast(this.clearRecordsLabel);
        this.clearRecordsLabel.setSize(this.width - 4, this.clearRecordsLabel.height);
        this.clearRecordsLabel.setTextId(36);
        // Five rows, matching cases 0..4 of selectItem and handleOptionsKey.
        this.rowCount = 5;
        this.optionsPanel.fitToChildren();
        // confirmPanel shares the menu with optionsPanel and starts hidden. handleOptionsKey swaps
        // the two visible flags when item 4 is confirmed and again when the confirmation closes.
        this.confirmPanel = new Panel(this.screen);
        this.confirmPanel.layoutMode = Panel.VERTICAL;
        this.menu.addFirst(this.confirmPanel);
        this.confirmPanel.setAlignment(10);
        this.confirmPanel.setGap(-3);
        this.confirmPanel.visible = false;
        TextLabel label = this.createTextItem(1);
        label.setAlignment(2);
        this.confirmPanel.addLast(label);
        label.setTextIdAndLayout(40);
        Panel buttons = new Panel(this.screen);
        // The yes/no pair sits in a panel 72 pixels wide, with yesLabel aligned 9 and noLabel
        // aligned 11.
        buttons.setSize(72, 0);
        buttons.setAlignment(2);
        this.confirmPanel.addLast(buttons);
        this.yesLabel = this.createTextItem(1);
        this.yesLabel.setAlignment(9);
        buttons.addLast(this.yesLabel);
        this.yesLabel.setTextIdAndLayout(62);
        this.noLabel = this.createTextItem(2);
        this.noLabel.setAlignment(11);
        buttons.addLast(this.noLabel);
        this.noLabel.setTextIdAndLayout(63);
        buttons.fitToChildren();
        this.confirmPanel.fitToChildren();
        // With selectedItem at -1, selectItem(0) passes its change test, and since no case matches
        // -1 it highlights row 0 without clearing any other row.
        this.selectedItem = -1;
        this.selectItem(0);
        this.screen.setSoftKeys(106, 105);
        this.screen.repaintNeeded = true;
    }

    /**
     * Moves the options highlight: the old row's labels get colour 7436967 and style 0, and the
     * new row's labels get colour 10333437 and style 10. Calling it with the current index does
     * nothing, and an index outside 0..4 is stored without highlighting anything.
     */
    private void selectItem(int index) {
        if (index != this.selectedItem) {
            switch(this.selectedItem) {
                case 0:
                    this.difficultyLabel.textColor = 7436967;
                    this.difficultyValue.textColor = 7436967;
                    this.difficultyLabel.style = 0;
                    this.difficultyValue.style = 0;
                    break;
                case 1:
                    this.soundLabel.textColor = 7436967;
                    this.soundValue.textColor = 7436967;
                    this.soundLabel.style = 0;
                    this.soundValue.style = 0;
                    break;
                case 2:
                    this.hintsLabel.textColor = 7436967;
                    this.hintsValue.textColor = 7436967;
                    this.hintsLabel.style = 0;
                    this.hintsValue.style = 0;
                    break;
                case 3:
                    this.languageLabel.textColor = 7436967;
                    this.languageLabel.style = 0;
                    break;
                case 4:
                    this.clearRecordsLabel.textColor = 7436967;
                    this.clearRecordsLabel.style = 0;
            }

            switch(index) {
                case 0:
                    this.difficultyLabel.textColor = 10333437;
                    this.difficultyValue.textColor = 10333437;
                    this.difficultyLabel.style = 10;
                    this.difficultyValue.style = 10;
                    break;
                case 1:
                    this.soundLabel.textColor = 10333437;
                    this.soundValue.textColor = 10333437;
                    this.soundLabel.style = 10;
                    this.soundValue.style = 10;
                    break;
                case 2:
                    this.hintsLabel.textColor = 10333437;
                    this.hintsValue.textColor = 10333437;
                    this.hintsLabel.style = 10;
                    this.hintsValue.style = 10;
                    break;
                case 3:
                    this.languageLabel.textColor = 10333437;
                    this.languageLabel.style = 10;
                    break;
                case 4:
                    this.clearRecordsLabel.textColor = 10333437;
                    this.clearRecordsLabel.style = 10;
            }

            this.selectedItem = index;
        }
    }

    /**
     * state 2 screen: the country of slot currentSlot as a sprite frame between two arrow sprites,
     * its text below, and text 43 plus the one-based slot number as title
     */
    private void buildCountryMenu() throws IOException {
        this.menu.layoutMode = Panel.NO_LAYOUT;
        // A vertical column holding the arrow-flag-arrow row above the country name.
        Panel row = new Panel(this.screen);
        row.layoutMode = Panel.VERTICAL;
        row.setAlignment(10);
        row.setGap(3);
        this.menu.addFirst(row);
        Panel controls = new Panel(this.screen);
        controls.layoutMode = Panel.HORIZONTAL;
        controls.setAlignment(2);
        controls.setGap(8);
        row.addLast(controls);
        // Both arrows use the same two frames; the right one shows frame 1.
        short[] frames = GameCanvas.loadIndexedFrames(110, 2, 110, 3);
        Sprite leftSprite = new Sprite(frames, 5, 7);
        leftSprite.setAlignment(8);
        controls.addLast(leftSprite);
        Panel flagPanel = new Panel(this.screen);
        flagPanel.setAlignment(8);
        flagPanel.borderColor = 7436967;
        flagPanel.flags = Panel.OUTLINE;
        Sprite rightSprite = new Sprite(frames, 5, 7);
        rightSprite.setFrame(1);
        rightSprite.setAlignment(8);
        frames = GameCanvas.loadIndexedFrames(111, 15, 111, 16);
        // flagSprite's frame is the slot's country index (0..10), the same index setCountry
        // writes.
        this.flagSprite = new Sprite(frames, frames[0], 36);
        this.flagSprite.setAlignment(10);
        this.flagSprite.setFrame(this.gameState.slotCountries[this.gameState.currentSlot]);
        flagPanel.addFirst(this.flagSprite);
        flagPanel.fitToChildren();
        controls.addLast(flagPanel);
        controls.addLast(rightSprite);
        controls.fitToChildren();
        this.countryLabel = this.createTextItem(2);
        this.countryLabel.setAlignment(2);
        row.addLast(this.countryLabel);
        // Country names are texts 68..78, offset by the same index as the flag frame.
        this.countryLabel.setTextIdAndLayout(68 + this.gameState.slotCountries[this.gameState.currentSlot]);
        row.fitToChildren();
        TextLabel playerTitle = this.createTextItem(1);
        playerTitle.setAlignment(14);
        this.menu.addFirst(playerTitle);
        // Player heading: text 43 plus the one-based slot, so currentSlot 1 shows the text
        // followed by " 2".
        playerTitle.setTextAndLayout(GameCanvas.getString(43) + " " + Integer.toString(this.gameState.currentSlot + 1));
        this.screen.setSoftKeys(106, 105);
    }

    /**
     * five languages, text ids 97..101; the chosen index becomes gameState.language. The back soft
     * key appears only once languageChosen is set
     */
    private void buildLanguageMenu() {
        this.menu.layoutMode = Panel.VERTICAL;
        this.menu.setGap(-3);

        // Index i shows text 97 + i. The selection starts at 0, not at the current language.
        for(int i = 0; i < 5; ++i) {
            this.addMenuItem(GameCanvas.getString(97 + i));
        }

        if (this.gameState.languageChosen) {
            this.screen.setSoftKeys(106, 105);
        } else {
            this.screen.setSoftKeys(106, -1);
        }

    }

    /**
     * states 7 and 8 share the paged text. When instructionsBeforeRun is set a header label is
     * added and the text area ends at its top
     */
    private void buildMessageMenu() throws IOException {
        this.menu.layoutMode = Panel.NO_LAYOUT;
        if (this.gameState.instructionsBeforeRun) {
            this.headerLabel = this.createTextItem(2);
            this.headerLabel.setAlignment(14);
            this.menu.addFirst(this.headerLabel);
            this.headerLabel.setTextAndLayout(GameCanvas.getString(2));
            // A header wider than the menu is narrowed to menu.width - 2.
            if (this.headerLabel.width > this.menu.width - 2) {
                this.headerLabel.setSize(this.menu.width - 2, this.headerLabel.height);
            }
        }

        // pagedText.y is read after addLast, so the height below is measured from the position it
        // takes in the menu: down to the header's top when there is a header, otherwise down to
        // the menu's bottom.
        this.pagedText = new PagedText(this.screen);
        this.menu.addLast(this.pagedText);
        if (this.headerLabel != null) {
            this.pagedText.setSize(this.menu.width, this.headerLabel.y - this.pagedText.y);
        } else {
            this.pagedText.setSize(this.menu.width, this.menu.height - this.pagedText.y);
        }

        String message;
        if (this.menuState == 8) {
            // State 8 joins texts 90 to 95 and the version string with "$" and "$$" markers, and
            // layoutText receives the result as it is.
            message = GameCanvas.getString(90) + "$$" + GameCanvas.getString(94) + "$" + GameCanvas.getString(91) + " " + "1.1.9" + "$" + GameCanvas.getString(95) + "$" + GameCanvas.getString(92) + GameCanvas.getString(93);
        } else if (this.gameState.gameMode == 0) {
            message = GameCanvas.getString(34);
        } else {
            // For a game mode the text follows the event: event 0 gives text 30 and event 3 gives
            // text 33.
            message = GameCanvas.getString(30 + this.gameState.event);
        }

        // layoutText receives the assembled string, the values 2 and 0, and colour 7436967, the
        // unselected label colour.
        this.pagedText.layoutText(message, 2, 0, 7436967);
        if (this.gameState.instructionsBeforeRun) {
            this.screen.setSoftKeys(106, 105);
        } else {
            this.screen.setSoftKeys(-1, 105);
        }

    }

    private void buildNameEntry() {
        this.menu.layoutMode = Panel.NO_LAYOUT;
        // nameText is a new String made from the slotNames entry for currentSlot; edits stay in it
        // until confirm.
        this.nameText = new String(this.gameState.slotNames[this.gameState.currentSlot]);
        this.nameField = this.createTextItem(1);
        this.nameField.setAlignment(10);
        this.nameField.setTextAndLayout(this.nameText);
        this.menu.addFirst(this.nameField);
        this.playerLabel = this.createTextItem(1);
        this.playerLabel.setAlignment(14);
        this.playerLabel.style |= 8;
        this.playerLabel.setSize(this.width - 4, this.playerLabel.height);
        this.menu.addFirst(this.playerLabel);
        // Timing and cursor state restart for each name: no blink yet, no pending letter, and the
        // cursor at index 0 with x 0.
        this.blinkStart = -1;
        this.lastKeyTime = -1;
        this.pendingKey = -1;
        this.cursorX = 0;
        this.cursorPos = 0;
        this.cycleIndex = 0;
        this.screen.setSoftKeys(106, 105);
        // playerLabel stays without text in gameMode 3 when rated is set; in every other case it
        // names the slot as text 43 plus the one-based number.
        if (this.gameState.gameMode != 3 || !this.gameState.rated) {
            this.playerLabel.setText(GameCanvas.getString(43) + " " + Integer.toString(this.gameState.currentSlot + 1));
        }

    }

    /**
     * state 5: slots ranked by slotTotals, highest first, each with a flag, name and number.
     * An event panel with the event's text is added when event < 4
     */
    private void buildStandings() throws IOException {
        this.screen.setSoftKeys(106, 108);
        this.menu.layoutMode = Panel.NO_LAYOUT;
        // Track 1 is loaded each time and replayed only when it is not already the current track
        // with soundState 1, as in buildResults.
        this.screen.loadMidiTrack(1);
        if (this.screen.currentTrack != 1 || this.screen.soundState != 1) {
            this.screen.playMidiTrack(1, -1);
        }

        Panel scoreList = new Panel(this.screen);
        scoreList.layoutMode = Panel.VERTICAL;
        this.menu.addFirst(scoreList);
        scoreList.setAlignment(2);
        scoreList.setGap(-3);

        int idx;
        // sortOrder starts as the identity 0..playerCount-1 before sorting.
        for(idx = 0; idx < this.gameState.playerCount; ++idx) {
            this.sortOrder[idx] = idx;
        }

        int rankCount = this.gameState.playerCount;

        int j;
        // exchange sort on indices: slotTotals stays untouched and sortOrder[j] is the slot shown
        // in row j
        for(idx = 0; idx < rankCount - 1; ++idx) {
            for(j = idx + 1; j < rankCount; ++j) {
                // Example: slotTotals 10, 30, 20 sort to slots 1, 2, 0, so slot 1 is shown first
                // with 30.
                if (this.gameState.slotTotals[this.sortOrder[idx]] < this.gameState.slotTotals[this.sortOrder[j]]) {
                    int temp = this.sortOrder[idx];
                    this.sortOrder[idx] = this.sortOrder[j];
                    this.sortOrder[j] = temp;
                }
            }
        }

        // flagFrames is static, so the frames are loaded once and shared with later instances
        if (flagFrames == null) {
            flagFrames = GameCanvas.loadIndexedFrames(111, 13, 111, 14);
        }

        Panel scoreRow = null;
        TextLabel nameLabel = null;
        TextLabel scoreLabel = null;
        Sprite rowFlag = null;

        for(j = 0; j < rankCount; ++j) {
            scoreRow = new Panel(this.screen);
            // Rows are 116 pixels wide, the same width buildResults uses and the width
            // buildRecordTable splits between its rows and the arrow column.
            scoreRow.setSize(116, 0);
            scoreRow.setAlignment(2);
            scoreList.addLast(scoreRow);
            Panel firstCol = new Panel(this.screen);
            firstCol.layoutMode = Panel.HORIZONTAL;
            firstCol.setAlignment(9);
            firstCol.setGap(2);
            scoreRow.addLast(firstCol);
            // Each row starts with a flag sprite whose frame is that slot's country.
            rowFlag = new Sprite(flagFrames, flagFrames[0], 9);
            rowFlag.setAlignment(8);
            firstCol.addLast(rowFlag);
            rowFlag.setFrame(this.gameState.slotCountries[this.sortOrder[j]]);
            // Slots below humanCount get type 2 labels in the highlight colour for both name and
            // total; the other slots get type 1.
            if (this.sortOrder[j] < this.gameState.humanCount) {
                nameLabel = this.createTextItem(2);
            } else {
                nameLabel = this.createTextItem(1);
            }

            nameLabel.setAlignment(8);
            firstCol.addLast(nameLabel);
            nameLabel.setTextAndLayout(this.gameState.slotNames[this.sortOrder[j]]);
            if (this.sortOrder[j] < this.gameState.humanCount) {
                scoreLabel = this.createTextItem(2);
            } else {
                scoreLabel = this.createTextItem(1);
            }

            scoreLabel.setAlignment(11);
            scoreRow.addLast(scoreLabel);
            scoreLabel.setTextAndLayout(Integer.toString(this.gameState.slotTotals[this.sortOrder[j]]));
            scoreRow.fitToChildren();
        }

        scoreList.fitToChildren();
        if (this.gameState.event < 4) {
            this.eventPanel = new Panel(this.screen);
            this.eventPanel.layoutMode = Panel.VERTICAL;
            this.menu.addFirst(this.eventPanel);
            this.eventPanel.setAlignment(14);
            this.eventPanel.setGap(-3);
            // An empty type 0 label sits above the event name in the event panel.
            Widget statsText = this.createTextItem(0);
            statsText.setAlignment(2);
            this.eventPanel.addLast(statsText);
            TextLabel eventLabel = this.createTextItem(2);
            eventLabel.setAlignment(2);
            this.eventPanel.addLast(eventLabel);
            eventLabel.setTextIdAndLayout(26 + this.gameState.event);
            this.eventPanel.fitToChildren();
        }

    }

    /**
     * state 11: a window of visibleRows over the 10 entries of one table, with arrows
     * shown when more rows lie before or after the window
     */
    private void buildRecordTable() throws IOException {
        this.menu.layoutMode = Panel.NO_LAYOUT;
        this.visibleRows = 0;
        this.scrollOffset = 0;
        this.totalRows = 0;
        this.selectedRow = 0;
        if (this.gameState.gameMode == 2) {
            this.screen.setSoftKeys(106, 108);

            // rankFlags is indexed with event - 1 here, so the gameMode 2 flow needs event >= 1.
            // Track 4 plays once if any entry of that table is flagged
            for(int i = 0; i < 10; ++i) {
                if (this.gameState.rankFlags[this.gameState.event - 1][i]) {
                    this.screen.loadMidiTrack(4);
                    this.screen.playMidiTrack(4, 0);
                    break;
                }
            }
        }

        // Only gameMode 2 and 3 get the 106 soft key here; other modes show only 105.
        if (this.gameState.gameMode != 2 && this.gameState.gameMode != 3) {
            this.screen.setSoftKeys(-1, 105);
        } else {
            this.screen.setSoftKeys(106, 105);
        }

        // This -1 does not last: every branch at the end of this method calls showRows, which sets
        // selectedItem to the table shown.
        this.selectedItem = -1;
        this.lastIndex = -1;
        Panel titlePanel = new Panel(this.screen);
        titlePanel.layoutMode = Panel.VERTICAL;
        titlePanel.setAlignment(2);
        titlePanel.setGap(-3);
        this.menu.addLast(titlePanel);
        Panel titleRow = new Panel(this.screen);
        titleRow.layoutMode = Panel.HORIZONTAL;
        titleRow.setAlignment(2);
        titleRow.setGap(3);
        titlePanel.addLast(titleRow);
        short[] arrowFrames = null;
        Sprite arrowSprite;
        // the arrows around the table name appear only before a game (gameMode 0), the only case in
        // which 4096 and 8192 switch tables in handleRecordTableKey
        if (this.gameState.gameMode == 0) {
            arrowFrames = GameCanvas.loadIndexedFrames(110, 2, 110, 3);
            arrowSprite = new Sprite(arrowFrames, 5, 7);
            arrowSprite.setAlignment(8);
            titleRow.addLast(arrowSprite);
        }

        this.tableLabel = this.createTextItem(2);
        this.tableLabel.setAlignment(8);
        titleRow.addLast(this.tableLabel);
        this.tableLabel.setTextIdAndLayout(6);
        if (this.gameState.gameMode == 0) {
            arrowSprite = new Sprite(arrowFrames, 5, 7);
            arrowSprite.setFrame(1);
            arrowSprite.setAlignment(8);
            titleRow.addLast(arrowSprite);
        }

        titleRow.fitToChildren();
        // rowList holds the visible rows. It sits beside a narrow column that carries leftArrow
        // and rightArrow.
        this.rowList = new Panel(this.screen);
        this.rowList.layoutMode = Panel.VERTICAL;
        this.rowList.setGap(-3);
        Panel arrowRow = new Panel(this.screen);
        arrowRow.layoutMode = Panel.HORIZONTAL;
        arrowRow.gap = 2;
        arrowRow.setAlignment(2);
        arrowRow.addLast(this.rowList);
        Panel arrowCol = new Panel(this.screen);
        arrowRow.addLast(arrowCol);
        // The scroll arrows use a second pair of frames, and both start hidden until showRows
        // decides which to show.
        arrowFrames = GameCanvas.loadIndexedFrames(110, 0, 110, 1);
        this.leftArrow = new Sprite(arrowFrames, 7, 5);
        this.leftArrow.setAlignment(6);
        arrowCol.addLast(this.leftArrow);
        this.rightArrow = new Sprite(arrowFrames, 7, 5);
        this.rightArrow.setFrame(1);
        this.rightArrow.setAlignment(14);
        arrowCol.addLast(this.rightArrow);
        this.leftArrow.visible = false;
        this.rightArrow.visible = false;
        titlePanel.addLast(arrowRow);
        this.totalRows = 10;
        // space is the height left below the title row: the title row's height is taken off and 3
        // pixels are added back for the overlap.
        int space = this.menu.height - titleRow.height + 3;
        // outside gameMode 0 and 3 a prompt label is added below the rows, so one line of font
        // height + 2 is reserved for it
        if (this.gameState.gameMode != 0 && this.gameState.gameMode != 3) {
            space -= this.screen.smallFont.getHeight() + 2;
        }

        // Each row advances font height + 2 - 3 pixels because rows overlap by 3. Example: font
        // height 14 and space 120 give (120 - 3) / 13 = 9 rows; a taller screen is capped at 10.
        this.visibleRows = (space - 3) / (this.screen.smallFont.getHeight() + 2 - 3);
        if (this.visibleRows > this.totalRows) {
            this.visibleRows = this.totalRows;
        }

        this.rowNameLabels = new TextLabel[this.visibleRows];
        this.rowValueLabels = new TextLabel[this.visibleRows];

        int row;
        for(row = 0; row < this.visibleRows; ++row) {
            Panel rowPanel = new Panel(this.screen);
            // The row width is 116 minus the arrow column and the gap, so a row plus its arrow
            // column spans the same 116 pixels as the standings and results rows.
            rowPanel.setSize(116 - this.leftArrow.width - arrowRow.gap, 0);
            rowPanel.setAlignment(2);
            this.rowList.addLast(rowPanel);
            this.rowNameLabels[row] = this.createTextItem(1);
            this.rowNameLabels[row].setAlignment(9);
            rowPanel.addLast(this.rowNameLabels[row]);
            // Rows start blank; showRows fills in the names and values.
            this.rowNameLabels[row].setTextAndLayout(null);
            this.rowValueLabels[row] = this.createTextItem(1);
            this.rowValueLabels[row].setAlignment(11);
            rowPanel.addLast(this.rowValueLabels[row]);
            rowPanel.fitToChildren();
        }

        this.rowList.fitToChildren();
        // arrowCol spans rowList's full height, with leftArrow aligned 6 and rightArrow aligned 14
        // inside it.
        arrowCol.setSize(this.leftArrow.width, this.rowList.height);
        arrowRow.fitToChildren();
        titlePanel.fitToChildren();
        // before a game the records open on table 4; gameMode 3 shows the current event, other
        // flows show event - 1
        if (this.gameState.gameMode == 0) {
            this.showRows(4);
        } else if (this.gameState.gameMode == 3) {
            this.showRows(this.gameState.event);
            // an empty gameMode 3 table (first score 0) hides the rows and title and shows texts 2
            // and 10 instead; handleRecordTableKey then leaves on any key
            if (this.menuState != 15 && this.gameState.rankScores[this.gameState.event][0] == 0) {
                for(row = 0; row < this.visibleRows; ++row) {
                    titleRow.visible = false;
                    this.rowNameLabels[row].visible = false;
                    this.rowValueLabels[row].visible = false;
                }

                this.headerLabel = this.createTextItem(2);
                this.headerLabel.setAlignment(14);
                this.menu.addFirst(this.headerLabel);
                this.headerLabel.setTextAndLayout(GameCanvas.getString(2));
                this.footerLabel = this.createTextItem(2);
                this.footerLabel.setAlignment(10);
                this.menu.addFirst(this.footerLabel);
                this.footerLabel.setTextAndLayout(GameCanvas.getString(10));
            }
        } else {
            this.showRows(this.gameState.event - 1);
            TextLabel promptLabel = this.createTextItem(2);
            promptLabel.setAlignment(14);
            this.menu.addFirst(promptLabel);
            promptLabel.setTextAndLayout(GameCanvas.getString(2));
        }

    }

    /**
     * loads table (0..4) into the visible rows starting at scrollOffset, so
     * scrollOffset + visibleRows must stay within 10. table is stored in selectedItem, which
     * handleRecordTableKey reads as the current table
     */
    private void showRows(int table) {
        int textId;
        if (table == 4) {
            textId = 6;
        } else {
            textId = 26 + table;
        }

        // The table name is laid out again and its title row refitted around the new text.
        this.tableLabel.setTextIdAndLayout(textId);
        this.tableLabel.parent.fitToChildren();
        // rowScores and rowNames refer to gameState's arrays for this table, so
        // handleRecordTableKey reads the same entries the rows show.
        this.rowScores = this.gameState.rankScores[table];
        this.rowNames = this.gameState.rankNames[table];
        this.rightArrow.visible = false;
        this.leftArrow.visible = false;
        // Example: visibleRows 9 with scrollOffset 1 shows leftArrow and hides rightArrow, since 1
        // + 9 is not below 10.
        if (this.scrollOffset > 0) {
            this.leftArrow.visible = true;
        }

        if (this.scrollOffset + this.visibleRows < this.totalRows) {
            this.rightArrow.visible = true;
        }

        for(int row = 0; row < this.visibleRows; ++row) {
            // flagged entries are highlighted first; the pickingRecord check below runs afterwards,
            // so the picked row is always highlighted
            if (this.gameState.rankFlags[table][row + this.scrollOffset]) {
                this.rowNameLabels[row].textColor = 10333437;
                this.rowNameLabels[row].style = 2;
                this.rowValueLabels[row].textColor = 10333437;
                this.rowValueLabels[row].style = 2;
            } else {
                this.rowNameLabels[row].textColor = 7436967;
                this.rowNameLabels[row].style = 0;
                this.rowValueLabels[row].textColor = 7436967;
                this.rowValueLabels[row].style = 0;
            }

            this.rowNameLabels[row].setTextAndLayout(this.rowNames[row + this.scrollOffset]);
            // Values go through formatValue with the table index, the same call buildResults makes
            // with its event index.
            this.rowValueLabels[row].setTextAndLayout(GameCanvas.formatValue(table, this.rowScores[row + this.scrollOffset]));
            if (this.gameState.pickingRecord && row + this.scrollOffset == this.selectedRow) {
                this.rowNameLabels[row].textColor = 10333437;
                this.rowValueLabels[row].textColor = 10333437;
                this.rowNameLabels[row].style = 2;
                this.rowValueLabels[row].style = 2;
            }
        }

        this.selectedItem = table;
        this.screen.repaintNeeded = true;
    }

    /**
     * state 4: per-slot results for one event, sorted, with slots below humanCount drawn in the
     * type 2 style
     */
    private void buildResults() throws IOException {
        this.menu.layoutMode = Panel.NO_LAYOUT;
        this.screen.setSoftKeys(106, 108);
        this.screen.loadMidiTrack(1);
        if (this.screen.currentTrack != 1 || this.screen.soundState != 1) {
            this.screen.playMidiTrack(1, -1);
        }

        Panel scoreList = new Panel(this.screen);
        scoreList.layoutMode = Panel.VERTICAL;
        scoreList.setAlignment(6);
        scoreList.setGap(-3);
        this.menu.addFirst(scoreList);
        TextLabel eventLabel = this.createTextItem(2);
        eventLabel.setAlignment(2);
        scoreList.addLast(eventLabel);
        // the gameMode 2 flow shows event - 1, every other flow shows event; the header and event
        // below make the same choice
        if (this.gameState.gameMode == 2) {
            eventLabel.setTextIdAndLayout(26 + this.gameState.event - 1);
        } else {
            eventLabel.setTextIdAndLayout(26 + this.gameState.event);
        }

        int idx;
        // sortOrder holds 4 entries, so playerCount must not exceed 4
        for(idx = 0; idx < this.gameState.playerCount; ++idx) {
            this.sortOrder[idx] = idx;
        }

        int swap = 0;
        int[] results = new int[4];
        int rankCount = this.gameState.playerCount;
        int event;
        if (this.gameState.gameMode == 2) {
            event = this.gameState.event - 1;
        } else {
            event = this.gameState.event;
        }

        int row;
        for(idx = 0; idx < rankCount; ++idx) {
            // Each slot's result is entry 0 for its event; for event 1 the highest non-zero of
            // entries 0..2 is used instead. Example: entries 4, 0, 7 give 7.
            results[idx] = this.gameState.slotResults[idx][event][0];
            if (event == 1) {
                for(row = 1; row < 3; ++row) {
                    if (this.gameState.slotResults[idx][event][row] != 0 && results[idx] < this.gameState.slotResults[idx][event][row]) {
                        results[idx] = this.gameState.slotResults[idx][event][row];
                    }
                }
            }
        }

        // event 1 is sorted highest first; every other event lowest first with zero results moved
        // to the end. Example: results 0, 5, 3 for slots 0..2 sort to slots 2, 1, 0, showing 3, 5,
        // 0
        for(idx = 0; idx < rankCount - 1; ++idx) {
            for(int innerIdx = idx + 1; innerIdx < rankCount; ++innerIdx) {
                if (event == 1) {
                    if (results[this.sortOrder[idx]] < results[this.sortOrder[innerIdx]]) {
                        swap = this.sortOrder[idx];
                        this.sortOrder[idx] = this.sortOrder[innerIdx];
                        this.sortOrder[innerIdx] = swap;
                    }
                } else if (results[this.sortOrder[idx]] > results[this.sortOrder[innerIdx]] && results[this.sortOrder[innerIdx]] != 0 || results[this.sortOrder[idx]] == 0) {
                    swap = this.sortOrder[idx];
                    this.sortOrder[idx] = this.sortOrder[innerIdx];
                    this.sortOrder[innerIdx] = swap;
                }
            }
        }

        for(idx = 0; idx < rankCount; ++idx) {
            Panel scoreRow = new Panel(this.screen);
            scoreRow.setSize(116, 0);
            scoreRow.setAlignment(2);
            scoreList.addLast(scoreRow);
            TextLabel firstCol;
            if (this.sortOrder[idx] < this.gameState.humanCount) {
                firstCol = this.createTextItem(2);
            } else {
                firstCol = this.createTextItem(1);
            }

            firstCol.setAlignment(9);
            scoreRow.addLast(firstCol);
            firstCol.setTextAndLayout(this.gameState.slotNames[this.sortOrder[idx]]);
            TextLabel secondCol;
            if (this.sortOrder[idx] < this.gameState.humanCount) {
                secondCol = this.createTextItem(2);
            } else {
                secondCol = this.createTextItem(1);
            }

            secondCol.setAlignment(11);
            scoreRow.addLast(secondCol);
            // The value is formatted with the event index shown, as showRows formats the same
            // index for a record table.
            secondCol.setTextAndLayout(GameCanvas.formatValue(event, results[this.sortOrder[idx]]));
            scoreRow.fitToChildren();
        }

        // A type 2 header with text 2, the same header that buildMessageMenu and buildRecordTable
        // add.
        this.headerLabel = this.createTextItem(2);
        this.headerLabel.setAlignment(14);
        this.menu.addFirst(this.headerLabel);
        this.headerLabel.setTextAndLayout(GameCanvas.getString(2));
    }

    /**
     * Only name entry needs periodic work: state 6 runs tickTimer and then falls through to the
     * repaint request that every state gets.
     */
    public void onShow() throws IOException {
        switch(this.menuState) {
            case 6:
                this.tickTimer();
            default:
                this.screen.repaintNeeded = true;
        }
    }

    /**
     * Toggles the cursor every 500 ms and commits a pending letter after 1000 ms without keys.
     * Neither happens between onShow calls.
     */
    private void tickTimer() throws IOException {
        int time = GameCanvas.timeMillis();
        if (this.blinkStart == -1) {
            this.blinkStart = time;
        }

        // Example: with blinkStart 1000 and time 1600, cursorVisible flips and blinkStart becomes
        // 1600.
        if (time - this.blinkStart > 500) {
            this.cursorVisible = !this.cursorVisible;
            this.blinkStart = time;
        }

        // a pending multi-tap letter is committed after a second without key presses
        if (time - this.lastKeyTime > 1000 && this.pendingKey != -1) {
            // The commit moves the cursor past the letter unless the cursor is at index 7 or at
            // the end of the text. Example: nameText "AB" with the cursor at index 1 gives
            // cursorPos 2.
            if (this.cursorPos < 7 && this.cursorPos < this.nameText.length()) {
                ++this.cursorPos;
            }

            this.pendingKey = -1;
            this.cursorX = this.screen.smallFont.substringWidth(this.nameText, 0, this.cursorPos);
            this.screen.repaintNeeded = true;
        }

        this.screen.repaintNeeded = true;
    }

    /**
     * Sends each key to the current state's handler. Where a handler tests them, 65536 and 2097152
     * share the confirm branch, 4194304 is back, and 16384 and 32768 move the selection; state 20
     * reacts to 2097152 alone.
     */
    public void onPress(int keyCode, int key) throws IOException {
        switch(this.menuState) {
            case 0:
                this.handleStartKey(keyCode, key);
                break;
            case 1:
                switch(key) {
                    case 65536:
                    case 2097152:
                        // entries 0..3 give humanCount 1..4
                        this.gameState.humanCount = this.selectedItem + 1;
                        // rated is cleared before the name screen, because buildNameEntry reads it
                        // for the player heading.
                        this.gameState.rated = false;
                        this.enterState(6);
                        break;
                    case 4194304:
                        this.enterState(19);
                        break;
                    default:
                        this.handleVerticalKey(keyCode, key);
                }
                break;
            case 2:
                this.handleCountryKey(keyCode, key);
                break;
            case 3:
                this.handleEventKey(keyCode, key);
                break;
            case 4:
                this.handleResultsKey(keyCode, key);
                break;
            case 5:
                this.handleStandingsKey(keyCode, key);
                break;
            case 6:
                this.handleTextInput(keyCode, key);
                break;
            case 7:
            case 8:
                this.handleMessageKey(keyCode, key);
                break;
            case 9:
                this.handleOptionsKey(keyCode, key);
                break;
            case 10:
                switch(key) {
                    case 65536:
                    case 2097152:
                        // the first entry continues (scene 2 with runInProgress, otherwise state
                        // 5); the second resets the session, saves and returns to the start menu
                        if (this.selectedItem == 0) {
                            if (this.gameState.runInProgress) {
                                this.screen.setScene(2);
                            } else {
                                this.enterState(5);
                            }
                        } else {
                            this.gameState.gameMode = 0;
                            this.gameState.runInProgress = false;
                            this.gameState.championshipInProgress = false;
                            this.screen.saveGame(false);
                            this.enterState(0);
                        }
                        break;
                    default:
                        this.handleVerticalKey(keyCode, key);
                }
                break;
            case 11:
                this.handleRecordTableKey(keyCode, key);
                break;
            case 12:
                this.handleEventMenuKey(keyCode, key);
                break;
            case 16:
                this.handleLanguageKey(keyCode, key);
                break;
            case 19:
                switch(key) {
                    case 65536:
                    case 2097152:
                        // each entry sets the gameMode flow: 0 gives 2 and the count list, 1 gives
                        // 1, 2 gives 3, the last two going to the event list
                        switch(this.selectedItem) {
                            case 0:
                                this.gameState.gameMode = 2;
                                this.gameState.championshipInProgress = false;
                                this.screen.initRound();
                                this.enterState(1);
                                break;
                            case 1:
                                this.gameState.gameMode = 1;
                                this.enterState(3);
                                break;
                            case 2:
                                this.gameState.gameMode = 3;
                                this.screen.initRound();
                                this.enterState(3);
                        }
                        break;
                    case 4194304:
                        this.enterState(0);
                        break;
                    default:
                        this.handleVerticalKey(keyCode, key);
                }
                break;
            case 20:
                // State 20: 4194304 hands control to sub-state 0, and 2097152 sets showCredits and
                // switches to scene 1.
                if (key == 4194304) {
                    this.screen.setSubState(0);
                } else if (key == 2097152) {
                    this.screen.showCredits = true;
                    this.screen.setScene(1);
                }
                break;
            default:
                // States without their own case, such as 13, 14 and 15, only move the list
                // selection.
                this.handleVerticalKey(keyCode, key);
        }

    }

    /**
     * Start menu: confirm opens the entry's target in startItems order, and back goes to sub-state
     * 20, the same as entry 5.
     */
    private void handleStartKey(int keyCode, int key) throws IOException {
        switch(key) {
            case 65536:
            case 2097152:
                switch(this.selectedItem) {
                    case 0:
                        this.enterState(19);
                        break;
                    case 1:
                        this.enterState(11);
                        break;
                    case 2:
                        this.enterState(9);
                        break;
                    case 3:
                        this.enterState(7);
                        break;
                    case 4:
                        this.enterState(8);
                        break;
                    case 5:
                        this.screen.setSubState(20);
                }
                break;
            case 4194304:
                this.screen.setSubState(20);
                break;
            default:
                this.handleVerticalKey(keyCode, key);
        }

    }

    private void handleOptionsKey(int keyCode, int key) throws IOException {
        // while the confirm panel is shown, 4096 highlights yesLabel (yesSelected true) and
        // 8192 highlights noLabel
        if (this.confirming) {
            switch(key) {
                case 4096:
                    if (!this.yesSelected) {
                        this.yesSelected = true;
                        this.yesLabel.textColor = 10333437;
                        this.yesLabel.style = 2;
                        this.noLabel.textColor = 7436967;
                        this.noLabel.style = 0;
                        this.screen.repaintNeeded = true;
                    }
                    break;
                case 8192:
                    if (this.yesSelected) {
                        this.yesSelected = false;
                        this.yesLabel.textColor = 7436967;
                        this.yesLabel.style = 0;
                        this.noLabel.textColor = 10333437;
                        this.noLabel.style = 2;
                        this.screen.repaintNeeded = true;
                    }
                    break;
                case 65536:
                case 2097152:
                    // records are cleared and saved only with yesLabel highlighted; either way
                    // control falls through and closes the panel
                    if (this.yesSelected) {
                        this.screen.clearRecords();
                        this.screen.saveGame(false);
                    }
                case 4194304:
                    this.confirming = false;
                    this.optionsPanel.visible = true;
                    this.confirmPanel.visible = false;
                    this.screen.repaintNeeded = true;
            }
        } else {
            switch(key) {
                case 16384:
                    // 16384 steps to the previous row and wraps from 0 to rowCount - 1 (4); 32768
                    // below steps to the next row and wraps from 4 to 0. From -1 both highlight
                    // row 0.
                    if (this.selectedItem == -1) {
                        this.selectItem(0);
                    } else if (this.selectedItem == 0) {
                        this.selectItem(this.rowCount - 1);
                    } else {
                        this.selectItem(this.selectedItem - 1);
                    }

                    this.screen.repaintNeeded = true;
                    break;
                case 32768:
                    if (this.selectedItem == -1) {
                        this.selectItem(0);
                    } else if (this.selectedItem == this.rowCount - 1) {
                        this.selectItem(0);
                    } else {
                        this.selectItem(this.selectedItem + 1);
                    }

                    this.screen.repaintNeeded = true;
                    break;
                case 65536:
                case 2097152:
                    switch(this.selectedItem) {
                        case 0:
                            // difficulty cycles 0, 1, 2, 0, and the value text follows it.
                            this.gameState.difficulty = (this.gameState.difficulty + 1) % 3;
                            this.difficultyValue.setTextIdAndLayout(65 + this.gameState.difficulty);
                            break;
                        case 1:
                            // Turning music off stops the sound at once; turning it on only
                            // changes the text here.
                            this.gameState.musicOff = !this.gameState.musicOff;
                            if (this.gameState.musicOff) {
                                this.screen.stopSound();
                                this.soundValue.setTextIdAndLayout(38);
                            } else {
                                this.soundValue.setTextIdAndLayout(37);
                            }
                            break;
                        case 2:
                            this.gameState.hintsOff = !this.gameState.hintsOff;
                            if (this.gameState.hintsOff) {
                                this.hintsValue.setTextIdAndLayout(38);
                            } else {
                                this.hintsValue.setTextIdAndLayout(37);
                            }
                            break;
                        case 3:
                            // Language opens state 16, which comes back here once languageChosen
                            // is set.
                            this.enterState(16);
                            break;
                        case 4:
                            // Opening the confirmation keeps yesSelected and the yes/no colours
                            // from the last time it closed; buildOptionsMenu starts them on no.
                            this.optionsPanel.visible = false;
                            this.confirmPanel.visible = true;
                            this.confirming = true;
                            break;
                        default:
                            break;
                    }

                    this.screen.repaintNeeded = true;
                    break;
                // back leaves to the start menu before a game (gameMode 0), otherwise to state 12.
                // There is no break, but default does nothing
                case 4194304:
                    if (this.gameState.gameMode == 0) {
                        this.enterState(0);
                    } else {
                        this.enterState(12);
                    }
                default:
                    break;
            }
        }

    }

    /**
     * state 16. languageChosen records that a language has been chosen once: the first confirm sets
     * it and leaves for state 10 or 0, later confirms and back return to options (9). Before that
     * back does nothing, matching the empty soft key in buildLanguageMenu
     */
    private void handleLanguageKey(int keyCode, int key) throws IOException {
        switch(key) {
            case 65536:
            case 2097152:
                // The string table is reloaded only when the language changes; labels built
                // afterwards by enterState use the new strings.
                if (this.gameState.language != this.selectedItem) {
                    this.gameState.language = this.selectedItem;
                    this.screen.loadStringTable(this.gameState.language);
                }

                if (this.gameState.languageChosen) {
                    this.enterState(9);
                } else {
                    this.gameState.languageChosen = true;
                    if (this.gameState.runInProgress || this.gameState.championshipInProgress) {
                        this.enterState(10);
                    } else {
                        this.enterState(0);
                    }
                }
                break;
            case 4194304:
                if (this.gameState.languageChosen) {
                    this.enterState(9);
                }

                return;
            default:
                this.handleVerticalKey(keyCode, key);
        }

    }

    /**
     * state 2: the country of slot currentSlot cycles 0..10 both ways; 4096 from 0 goes to 10, 8192
     * from 10 goes to 0
     */
    private void handleCountryKey(int keyCode, int key) throws IOException {
        switch(key) {
            case 4096:
                int country;
                if (this.gameState.slotCountries[this.gameState.currentSlot] > 0) {
                    country = this.gameState.slotCountries[this.gameState.currentSlot] - 1;
                } else {
                    country = 10;
                }

                this.setCountry(country);
                this.screen.repaintNeeded = true;
                break;
            case 8192:
                if (this.gameState.slotCountries[this.gameState.currentSlot] < 10) {
                    country = this.gameState.slotCountries[this.gameState.currentSlot] + 1;
                } else {
                    country = 0;
                }

                this.setCountry(country);
                this.screen.repaintNeeded = true;
                break;
            case 65536:
            case 2097152:
                // confirm moves to the next slot's name entry until currentSlot reaches humanCount
                // - 1; after the last slot assignRivals takes over
                if (this.gameState.currentSlot < this.gameState.humanCount - 1) {
                    ++this.gameState.currentSlot;
                    this.gameState.rated = false;
                    this.enterState(6);
                } else {
                    this.screen.assignRivals();
                }
                break;
            case 4194304:
                // Back returns to name entry for the same slot.
                this.enterState(6);
        }

    }

    /**
     * keeps slotCountries, the sprite frame and the text (68 + index, so 68..78) in step; an
     * unchanged value skips the relayout
     */
    private void setCountry(int country) {
        if (country != this.gameState.slotCountries[this.gameState.currentSlot]) {
            this.gameState.slotCountries[this.gameState.currentSlot] = country;
            this.flagSprite.setFrame(country);
            this.countryLabel.setTextIdAndLayout(68 + country);
        }

    }

    /**
     * Multi-tap name editor. A number-key mask picks a row of keyLetters, repeated presses of the
     * same key cycle through that row at the cursor, and the other keys move the cursor, confirm
     * or delete. keyMask is the number-key mask and key the action code.
     */
    private void handleTextInput(int keyMask, int key) throws IOException {
        this.lastKeyTime = GameCanvas.timeMillis();
        // Names hold at most 8 characters, because letters are only written at indices 0..7.
        int maxLength = 8;
        int index = -1;
        // map the number-key mask to its row in keyLetters
        switch(keyMask) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 1;
                break;
            case 4:
                index = 2;
                break;
            case 8:
                index = 3;
                break;
            case 16:
                index = 4;
                break;
            case 32:
                index = 5;
                break;
            case 64:
                index = 6;
                break;
            case 128:
                index = 7;
                break;
            case 256:
                index = 8;
                break;
            case 512:
                index = 9;
                break;
            case 2048:
                index = 10;
        }

        // Keys that are not number keys act on the cursor or on the whole name.
        if (index == -1) {
            switch(key) {
                case 4096:
                    // Moving the cursor closes any pending letter, so the next letter key starts a
                    // new character.
                    this.pendingKey = -1;
                    if (this.cursorPos > 0) {
                        --this.cursorPos;
                        this.cursorX = this.screen.smallFont.substringWidth(this.nameText, 0, this.cursorPos);
                        this.screen.repaintNeeded = true;
                    }
                    break;
                case 8192:
                    this.pendingKey = -1;
                    // The cursor may stand just after the last character, where the next letter is
                    // appended.
                    if (this.cursorPos < this.nameText.length()) {
                        ++this.cursorPos;
                        this.cursorX = this.screen.smallFont.substringWidth(this.nameText, 0, this.cursorPos);
                        this.screen.repaintNeeded = true;
                    }
                    break;
                case 65536:
                case 2097152:
                    this.cursorVisible = false;
                    if (this.nameText == null || this.nameText.length() == 0) {
                        // an empty name becomes the slot number plus "UP", e.g. "1UP" for
                        // currentSlot 0
                        this.nameText = Integer.toString(this.gameState.currentSlot + 1) + "UP";
                    }

                    this.gameState.slotNames[this.gameState.currentSlot] = new String(this.nameText);
                    // For other gameMode values the name is stored and the name screen stays.
                    if (this.gameState.gameMode == 2) {
                        this.enterState(2);
                    } else if (this.gameState.gameMode == 3) {
                        this.enterState(3);
                    }
                    break;
                case 4194304:
                    this.pendingKey = -1;
                    // deletes the character before the cursor, or the first character when the
                    // cursor is at 0. With the name already empty, the key steps back to the
                    // previous slot's country screen (state 2), or from the first slot to the count
                    // list (state 1)
                    if (this.nameText.length() > 0) {
                        int pos;
                        // Example: "ABC" with cursorPos 2 deletes index 1, giving "AC" with
                        // cursorPos 1.
                        if (this.cursorPos > 0) {
                            pos = this.cursorPos - 1;
                            this.nameText = this.nameText.substring(0, pos) + this.nameText.substring(this.cursorPos, this.nameText.length());
                            --this.cursorPos;
                        } else {
                            this.nameText = this.nameText.substring(1, this.nameText.length());
                        }

                        this.nameField.setTextAndLayout(this.nameText);
                        this.cursorX = this.screen.smallFont.substringWidth(this.nameText, 0, this.cursorPos);
                        this.screen.repaintNeeded = true;
                    } else if (this.gameState.currentSlot > 0) {
                        --this.gameState.currentSlot;
                        this.enterState(2);
                    } else {
                        this.enterState(1);
                    }
            }
        } else if (this.cursorPos < maxLength) {
            // A different letter key while a letter is pending first moves past that letter and
            // restarts the cycle. At index 7 the cursor stays put, so the new key replaces the
            // letter there. The same key, or the first key after none was pending, takes the else
            // branch.
            if (this.cursorPos != maxLength - 1 && this.pendingKey != -1 && this.pendingKey != keyMask) {
                ++this.cursorPos;
                this.cycleIndex = 0;
            } else {
                // Example from an empty name: mask 4 (row 2: A, B, C, 2) pressed twice writes A
                // and then B at index 0; mask 8 next moves one place on and appends D, giving
                // "BD".
                ++this.cycleIndex;
                if (keyMask != this.pendingKey) {
                    this.cycleIndex = 0;
                }
            }

            char letter = keyLetters[index][this.cycleIndex % keyLetters[index].length];
            // At the end of the text the letter is appended; inside the text it replaces the
            // character at the cursor.
            if (this.nameText.length() == this.cursorPos) {
                this.nameText = this.nameText + letter;
            } else {
                char[] oldText = this.nameText.toCharArray();
                oldText[this.cursorPos] = letter;
                this.nameText = new String(oldText);
            }

            this.pendingKey = keyMask;
            this.nameField.setTextAndLayout(this.nameText);
            this.cursorX = this.screen.smallFont.substringWidth(this.nameText, 0, this.cursorPos);
            this.screen.repaintNeeded = true;
        }

    }

    /**
     * Event list: confirm stores the index as event. gameMode 1 then goes to state 12, and other
     * modes go to the record table with pickingRecord set so an entry can be picked. Back returns
     * to the mode list.
     */
    private void handleEventKey(int keyCode, int key) throws IOException {
        switch(key) {
            case 65536:
            case 2097152:
                this.gameState.event = this.selectedItem;
                if (this.gameState.gameMode == 1) {
                    this.enterState(12);
                } else {
                    this.gameState.pickingRecord = true;
                    this.enterState(11);
                }
                break;
            case 4194304:
                if (this.gameState.gameMode == 3) {
                    this.gameState.rated = false;
                    this.enterState(19);
                } else {
                    this.enterState(19);
                }
                break;
            default:
                this.handleVerticalKey(keyCode, key);
        }

    }

    /**
     * state 12. selectedItem indexes championshipEndItems when event >= 4, otherwise
     * championshipEventItems, practiceItems or challengeItems, as chosen in enterState
     */
    private void handleEventMenuKey(int keyCode, int key) throws IOException {
        switch(key) {
            case 65536:
            case 2097152:
                if (this.gameState.event >= 4) {
                    switch(this.selectedItem) {
                        case 0:
                            // returnState >= 0 holds a state to return to, set by handleResultsKey,
                            // handleStandingsKey or handleRecordTableKey; scene 2 is used otherwise
                            if (this.gameState.gameMode != 1 && this.screen.returnState >= 0) {
                                this.enterState(this.screen.returnState);
                            } else {
                                this.screen.setScene(2);
                            }
                            break;
                        case 1:
                            this.enterState(9);
                            break;
                        case 2:
                            if (this.gameState.gameMode == 1) {
                                this.enterState(3);
                            } else {
                                this.enterState(0);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                // With event < 4: 0 continues, through returnState when one is set outside
                // gameMode 1 and 3, through the instructions when hints are on and no run is in
                // progress, and to scene 2 otherwise. 1 shows the instructions, 2 opens options, 3
                // the start menu, and 4 the event list in gameMode 1 and 3.
                switch(this.selectedItem) {
                    case 0:
                        if (this.gameState.gameMode != 3 && this.gameState.gameMode != 1 && this.screen.returnState >= 0) {
                            this.enterState(this.screen.returnState);
                        } else if (!this.gameState.hintsOff && !this.gameState.runInProgress) {
                            // instructionsBeforeRun makes state 7 add its header and lets any
                            // non-paging key there go on to scene 2 in handleMessageKey.
                            this.gameState.instructionsBeforeRun = true;
                            this.enterState(7);
                        } else {
                            this.screen.setScene(2);
                        }
                        break;
                    case 1:
                        // Cleared here, so the instructions show without the header and only back
                        // leaves them.
                        this.gameState.instructionsBeforeRun = false;
                        this.enterState(7);
                        break;
                    case 2:
                        this.enterState(9);
                        break;
                    case 3:
                        this.enterState(0);
                        break;
                    case 4:
                        if (this.gameState.gameMode == 1 || this.gameState.gameMode == 3) {
                            this.enterState(3);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // back saves and returns to the event list in the single-player gameMode 1 and 3 flows;
            // otherwise it goes to the remembered state, or scene 2 when there is none
            case 4194304:
                if (this.gameState.gameMode == 1 && !this.gameState.runInProgress) {
                    this.screen.saveGame(false);
                    this.enterState(3);
                } else if (this.gameState.gameMode == 3 && !this.gameState.runInProgress) {
                    this.screen.saveGame(false);
                    this.enterState(3);
                } else if (this.screen.returnState < 0) {
                    this.screen.setScene(2);
                } else {
                    this.enterState(this.screen.returnState);
                }
                break;
            default:
                this.handleVerticalKey(keyCode, key);
        }

    }

    /**
     * Results: back remembers state 4 and opens sub-state 12. Any other key moves on: gameMode 3
     * goes to scene 2, event 4 with a flagged table 4 entry goes to the record table, and every
     * other case goes to the standings.
     */
    private void handleResultsKey(int keyCode, int key) throws IOException {
        if (key == 4194304) {
            this.screen.returnState = this.menuState;
            this.screen.setSubState(12);
            return;
        }

        // Scans table 4's ten flags; the result only matters when event is 4.
        boolean hasRankFlag = false;
        for(int i = 0; i < 10; ++i) {
            if (this.gameState.rankFlags[4][i]) {
                hasRankFlag = true;
            }
        }

        if (this.gameState.gameMode == 3) {
            this.screen.setScene(2);
            return;
        }

        // with a flagged table 4 entry event becomes 5, and buildRecordTable then shows event - 1,
        // table 4, outside gameMode 0 and 3
        if (hasRankFlag && this.gameState.event == 4) {
            ++this.gameState.event;
            this.gameState.pickingRecord = false;
            this.enterState(11);
            return;
        }

        this.enterState(5);
    }

    private void handleMessageKey(int keyCode, int key) throws IOException {
        switch(key) {
            case 16384:
                // 16384 and 32768 page through the text without leaving the state.
                this.pagedText.previousPage();
                this.screen.repaintNeeded = true;
                break;
            case 32768:
                this.pagedText.nextPage();
                this.screen.repaintNeeded = true;
                break;
            // back goes to the start menu before a game or from state 8; gameMode 2 without
            // runInProgress goes to state 5, everything else to state 12
            case 4194304:
                if (this.gameState.gameMode != 0 && this.menuState != 8) {
                    if (this.gameState.gameMode == 2 && !this.gameState.runInProgress) {
                        this.enterState(5);
                    } else {
                        this.enterState(12);
                    }
                } else {
                    this.enterState(0);
                }
                break;
            // while instructionsBeforeRun is set, any other key clears instructionsBeforeRun and
            // switches to scene 2
            default:
                if (this.gameState.instructionsBeforeRun) {
                    this.gameState.instructionsBeforeRun = false;
                    this.screen.setScene(2);
                }
        }

    }

    /**
     * Standings: back remembers state 5 and opens state 12. Other keys move on: while event < 4
     * they go to scene 2 directly when hints are off, or through the instructions otherwise; from
     * event 4 on, the session is reset and saved and the record table opens.
     */
    private void handleStandingsKey(int keyCode, int key) throws IOException {
        if (key == 4194304) {
            this.screen.returnState = this.menuState;
            this.enterState(12);
            return;
        }

        if (this.gameState.event < 4) {
            if (this.gameState.hintsOff) {
                this.screen.setScene(2);
            } else {
                this.gameState.instructionsBeforeRun = true;
                this.enterState(7);
            }
        } else {
            this.gameState.gameMode = 0;
            this.gameState.runInProgress = false;
            this.gameState.championshipInProgress = false;
            this.screen.saveGame(false);
            this.gameState.pickingRecord = false;
            // gameMode is already 0 here, so buildRecordTable takes its gameMode 0 branch: it
            // opens on table 4 with table switching enabled and flagged entries highlighted.
            this.enterState(11);
        }

    }

    private void handleRecordTableKey(int keyCode, int key) throws IOException {
        boolean keyHandled = false;
        // an empty gameMode 3 table sends any key back to the event list
        if (this.gameState.gameMode == 3 && (this.menuState == 11 || this.menuState == 15) && this.rowScores[0] == 0) {
            this.enterState(3);
            return;
        }

        // outside gameMode 0 and the pickingRecord gameMode 3 flow, every key except 16384 and
        // 32768 leaves the table. Back goes to state 12, table 4 goes to state 5 and any other
        // table to state 4
        if (this.gameState.gameMode != 0 && (this.gameState.gameMode != 3 || !this.gameState.pickingRecord) && key != 16384 && key != 32768) {
            if (key == 4194304) {
                // returnState remembers this state so state 12 can come back to it
                this.screen.returnState = this.menuState;
                this.screen.setSubState(12);
            } else if (this.selectedItem == 4) {
                this.enterState(5);
            } else {
                this.enterState(4);
            }
        } else {
            switch(key) {
                case 4096:
                    // tables can only be switched before a game and without a record pick; they
                    // cycle 0..4 in both directions
                    if (!this.gameState.pickingRecord && this.gameState.gameMode == 0) {
                        int table;
                        // Example: table 0 with 4096 wraps to 4, and table 4 with 8192 wraps to 0;
                        // scrolling restarts at the top of the new table.
                        if (this.selectedItem == 0) {
                            table = 4;
                        } else {
                            table = this.selectedItem - 1;
                        }

                        this.scrollOffset = 0;
                        this.showRows(table);
                        this.screen.repaintNeeded = true;
                    }
                    break;
                case 8192:
                    if (!this.gameState.pickingRecord && this.gameState.gameMode == 0) {
                        int table;
                        if (this.selectedItem == 4) {
                            table = 0;
                        } else {
                            table = this.selectedItem + 1;
                        }

                        this.scrollOffset = 0;
                        this.showRows(table);
                        this.screen.repaintNeeded = true;
                    }
                    break;
                case 16384:
                    // with pickingRecord set, the key moves selectedRow and scrolls only as far as
                    // needed to keep it in the window; otherwise it just scrolls
                    if (this.gameState.pickingRecord && this.selectedRow > 0) {
                        // Example: selectedRow 3 with scrollOffset 3 moves to row 2 and scrolls to
                        // 2, keeping the pick in the first visible row.
                        --this.selectedRow;
                        if (this.scrollOffset > 0 && this.selectedRow < this.scrollOffset) {
                            --this.scrollOffset;
                        }

                        keyHandled = true;
                    } else if (this.scrollOffset > 0) {
                        --this.scrollOffset;
                        keyHandled = true;
                    }

                    if (keyHandled) {
                        this.showRows(this.selectedItem);
                        this.screen.repaintNeeded = true;
                    }
                    break;
                case 32768:
                    if (this.gameState.pickingRecord && this.selectedRow < 9) {
                        // The pick only moves onto a following entry with a non-zero score.
                        // Example: visibleRows 9, scrollOffset 0 and selectedRow 8 give
                        // selectedRow 9 and scrollOffset 1.
                        if (this.rowScores[this.selectedRow + 1] != 0) {
                            ++this.selectedRow;
                            if (this.scrollOffset + this.visibleRows < this.totalRows && this.selectedRow >= this.scrollOffset + this.visibleRows) {
                                ++this.scrollOffset;
                            }

                            keyHandled = true;
                        }
                    } else if (this.scrollOffset + this.visibleRows < this.totalRows) {
                        ++this.scrollOffset;
                        keyHandled = true;
                    }

                    if (keyHandled) {
                        this.showRows(this.selectedItem);
                        this.screen.repaintNeeded = true;
                    }
                    break;
                case 65536:
                case 2097152:
                    // the picked entry's name and score are copied; in the gameMode 3 flow they
                    // also fill slot 1 for the current event
                    if (this.gameState.pickingRecord) {
                        this.gameState.challengeName = new String(this.rowNames[this.selectedRow]);
                        this.gameState.challengeValue = this.rowScores[this.selectedRow];
                        if (this.gameState.gameMode == 3) {
                            this.gameState.slotNames[1] = new String(this.gameState.challengeName);
                            this.gameState.slotResults[1][this.gameState.event][0] = this.gameState.challengeValue;
                        }

                        this.enterState(12);
                    }
                    break;
                case 4194304:
                    // Back returns to the event list while an entry is being picked, or to the
                    // start menu before a game.
                    if (this.gameState.pickingRecord) {
                        this.enterState(3);
                    } else if (this.gameState.gameMode == 0) {
                        this.enterState(0);
                    }
            }
        }

    }

    /**
     * Wraps the list selection: 16384 steps back and 32768 forward. Example: itemCount 6 with
     * selectedItem 0 gives (6 + 0 - 1) % 6 = 5. itemCount must be above zero, since it is the
     * modulus.
     */
    private void handleVerticalKey(int keyCode, int key) {
        if (key == 16384) {
            this.moveSelection((this.itemCount + this.selectedItem - 1) % this.itemCount);
            this.screen.repaintNeeded = true;
        } else if (key == 32768) {
            this.moveSelection((this.selectedItem + 1) % this.itemCount);
            this.screen.repaintNeeded = true;
        }

    }

    /**
     * Appends one full-width entry. The first entry of a state is a type 2 label with style bit 8
     * added and becomes selectedItem 0; later entries are type 1. The array holds 6, so a list may
     * have at most 6 entries.
     */
    private void addMenuItem(String text) {
        if (this.menuItems == null) {
            this.menuItems = new TextLabel[6];
        }

        TextLabel item;
        if (this.itemCount == 0) {
            item = this.createTextItem(2);
            item.style |= 8;
            this.selectedItem = 0;
        } else {
            item = this.createTextItem(1);
        }

        item.setAlignment(2);
        this.menu.addLast(item);
        item.setTextAndLayout(text);
        item.setSize(this.width - 4, item.height);
        this.menuItems[this.itemCount] = item;
        ++this.itemCount;
    }

    /**
     * Clamps index to 0..itemCount - 1, then gives the new entry colour 10333437 and style 10 and
     * resets the old one to colour 7436967 and style 0. After the wrap in handleVerticalKey the
     * clamp changes nothing.
     */
    private void moveSelection(int index) {
        int target = index <= 0 ? 0 : (index >= this.itemCount - 1 ? this.itemCount - 1 : index);
        if (target != this.selectedItem) {
            this.menuItems[this.selectedItem].textColor = 7436967;
            this.menuItems[this.selectedItem].style = 0;
            this.menuItems[target].textColor = 10333437;
            this.menuItems[target].style = 10;
            this.selectedItem = target;
        }

    }

    /**
     * Fills the panel with black, lets Panel draw the children, then draws the name cursor on top
     * of them. The cursor is a vertical line in nameField's colour at cursorX, from the field's
     * top to its bottom, drawn only in state 6 during the visible blink phase.
     */
    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        super.paint(g);
        if (this.menuState == 6 && this.cursorVisible) {
            g.setColor(this.nameField.textColor);
            g.drawLine(this.nameField.getAbsoluteX() + this.cursorX, this.nameField.getAbsoluteY(), this.nameField.getAbsoluteX() + this.cursorX, this.nameField.getAbsoluteY() + this.nameField.height);
        }

    }
}
