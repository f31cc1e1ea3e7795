/*
 * Holds the persisted app and game state as public fields and converts it to and from a flat
 * binary stream. writeState emits the fields through DataOutputStream in one fixed order, and
 * readState reads them back through DataInputStream in that same order. Midway through, each
 * player's animation state is handed to AnimatorState's own readState and writeState on the same
 * stream. The constructor fills the string slots and player objects so both methods work on a
 * fresh instance, and callers read and change the fields directly.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//////////////////////////////////////////////////////////////////
/// State information for app/game persistence.
///

public class GameState {

	/**
	 * Sets the row count of the rank tables, levelStars and unlockedLevels, and so the stream
	 * layout; data written with another value no longer lines up.
	 */
	static final int MAX_LEVELS = 5;
	/**
	 * Length of players and of the per-player arrays; like MAX_LEVELS it sets how many entries
	 * readState and writeState loop over.
	 */
	static final int MAX_PLAYERS = 2;

	public int mode;
	public int gameMode;
	public int humanCount, currentSlot;
	public int playerCount;		// slots taking part: 4 in a championship, 2 otherwise
	public boolean championshipInProgress = false;
	public boolean languageChosen;
	public int language;
	public int[] slotCountries = new int[ 4 ];
	/**
	 * Indexed [slot][i][k] as 4 by 4 by 3; the 12 ints of one slot are stored ahead of its
	 * country, total, attempts and name.
	 */
	public int[][][] slotResults = new int[ 4 ][ 4 ][ 3 ];
	public int[] slotTotals = new int[ 4 ];
	public int[] slotAttempts = new int[ 4 ];
	public String[] slotNames = new String[ 4 ];
	/**
	 * One rank table per level index below MAX_LEVELS, ten entries each, with score, name and flag
	 * kept in parallel arrays at the same [level][entry] position.
	 */
	public int[][] rankScores = new int[ MAX_LEVELS ][ 10 ];
	public String[][] rankNames = new String[ MAX_LEVELS ][ 10 ];
	public boolean[][] rankFlags = new boolean[ MAX_LEVELS ][ 10 ];
	public boolean musicOff;
	public boolean hintsOff;
	public int difficulty;
	public int event;
	public int combo;
	public int pickups;
	public int bestScore;
	public int totalScore;
	/**
	 * One animation state per player slot; the objects are created in the constructor and filled
	 * in place by readState rather than replaced.
	 */
	public AnimatorState[] players = new AnimatorState[ MAX_PLAYERS ];
	public int[] playerLives = new int[ MAX_PLAYERS ];
	public boolean isPlayerTurn;
	public boolean gameFinished;
	public int[] playerShields = new int[ MAX_PLAYERS ];
	public int[] playerAmmo = new int[ MAX_PLAYERS ];
	public int[] playerHealth = new int[ MAX_PLAYERS ];
	public int bossHp, bossPhase;
	public int ticks;
	public int bullets;
	public int timeLeft;
	public int spawnRate;
	public boolean hasKey;
	public boolean hasMap;
	public boolean[] flagSet = new boolean[ MAX_PLAYERS ];
	public int weather;
	public int roundNumber;
	public int[] roundStats = new int[ MAX_PLAYERS ];
	public int cameraX, cameraY;
	public int scrollPos;
	public int tileSize;
	public int hudAlpha;
	public int volume;
	public int musicTrack;
	public int sfxTrack;
	public int[] playerWeapons = new int[ MAX_PLAYERS ];
	public int menuIndex;
	public int selectedItem;
	public int pageIndex;
	public int xOffset;
	public int yOffset;
	public int fuel;
	public int[] levelStars = new int[ MAX_LEVELS ];
	public int armor;
	public int radius;
	public int ammoCount;
	public int stamina;
	public int coins;
	public int keysFound;
	public int mapSeed;
	public int[] doorStates = new int[ MAX_PLAYERS ];
	public int kills;
	public int deaths;
	public int[] targetIds = new int[ MAX_PLAYERS ];
	public int[] targetHp = new int[ MAX_PLAYERS ];
	public int lastKey;
	/**
	 * Its length of 20 is repeated as a literal in both stream loops, so resizing it means
	 * changing both.
	 */
	public int[] eventLog = new int[ 20 ];
	public int gatesMissed;
	public boolean introShown;
	public boolean endingShown;
	public boolean[] unitAlive = new boolean[ MAX_PLAYERS ];
	public boolean[] unitVisible = new boolean[ MAX_PLAYERS ];
	public boolean[] unlockedLevels = new boolean[ MAX_LEVELS ];
	public boolean tutorialDone;
	public boolean cheatEnabled;
	public int checkpoint;
	public int waveNumber;
	public int shotDelay;
	public int weaponTier;
	public int nearTiles;
	public int itemCount;
	public int lootValue;
	public int hintIndex;
	public boolean shopOpen;
	public int[] rewards = new int[ MAX_PLAYERS ];
	/**
	 * itemIds, itemCounts and itemPrices are parallel arrays of 8, stored entry by entry as id,
	 * count, price; the 8 is a literal in both stream methods.
	 */
	public int[] itemIds = new int[ 8 ];
	public int[] itemCounts = new int[ 8 ];
	public int[] itemPrices = new int[ 8 ];
	public boolean runInProgress, instructionsBeforeRun;
	/**
	 * Starts non-null so writeState can emit it before any challenge is set.
	 */
	public String challengeName = new String();
	public int challengeValue;
	public boolean rated;
	public boolean pickingRecord;
	public int bonusPoints;

	/**
	 * Replaces the null default of each slot and rank name with a String, because writeUTF cannot
	 * write null, and creates every AnimatorState so that readState has objects to fill.
	 */
	public GameState() {
		for ( int i = 0; i < 4; ++i )
			slotNames[i] = new String();		//varible length
		for ( int x = 0; x < MAX_LEVELS; ++x )
			for ( int y = 0; y < 10; ++y )
				rankNames[x][y] = new String();		//varible length

		for ( int i = 0; i < MAX_PLAYERS; i++ )
			players[i] = new AnimatorState();
	}

	/**
	 * Fields are read in exactly the order writeState emits them, with no length or version header;
	 * a change to one method must be mirrored in the other. languageChosen, language and menuIndex
	 * are not stored and keep their current values. A truncated stream throws EOFException partway,
	 * leaving earlier fields replaced and later ones unchanged.
	 */
	public void readState( DataInputStream dis ) throws IOException {
		// Read persisted fields.
		mode		= dis.readInt();
		gameMode		= dis.readInt();
		humanCount	= dis.readInt();
		currentSlot	= dis.readInt();
		playerCount	= dis.readInt();
		championshipInProgress		= dis.readBoolean();
		// Each slot is one block: 12 result ints, then country, total and attempts, then the name,
		// which is 60 bytes plus the name's 2-byte length prefix and encoded text.
		for ( int s = 0; s < 4; ++s ) {
			for ( int i = 0; i < 4; ++i )
				for ( int k = 0; k < 3; ++k )
					slotResults[s][i][k] = dis.readInt();
			slotCountries[s]		= dis.readInt();
			slotTotals[s]			= dis.readInt();
			slotAttempts[s]			= dis.readInt();
			slotNames[s]		= dis.readUTF();
		}
		// Ranks are stored table by table, ten entries each, as score, name and flag.
		for ( int y = 0; y < MAX_LEVELS; ++y )
			for ( int x = 0; x < 10; ++x ) {
				// With 5 tables of 10 this reads 50 entries, each 5 bytes plus the encoded name.
				rankScores[y][x]	= dis.readInt();
				rankNames[y][x]	= dis.readUTF();
				rankFlags[y][x]	= dis.readBoolean();
			}
		musicOff			= dis.readBoolean();
		hintsOff			= dis.readBoolean();
		difficulty			= dis.readInt();
		event				= dis.readInt();
		combo				= dis.readInt();
		pickups				= dis.readInt();
		bestScore			= dis.readInt();
		totalScore			= dis.readInt();
		// Player blocks are interleaved, so all of player 0's AnimatorState data and its five
		// counters come before any of player 1's. AnimatorState must consume exactly what its
		// writeState wrote, or every later field shifts.
		for ( int i = 0; i < MAX_PLAYERS; i++ ) {
			players[i].readState( dis );
			playerLives[i]		= dis.readInt();
			playerShields[i]	= dis.readInt();
			playerAmmo[i]		= dis.readInt();
			playerHealth[i]		= dis.readInt();
			playerWeapons[i]	= dis.readInt();
		}
		isPlayerTurn		= dis.readBoolean();
		gameFinished		= dis.readBoolean();
		bossHp			= dis.readInt();
		bossPhase			= dis.readInt();
		ticks				= dis.readInt();
		bullets				= dis.readInt();
		timeLeft				= dis.readInt();
		spawnRate			= dis.readInt();
		hasKey				= dis.readBoolean();
		hasMap			= dis.readBoolean();
		weather			= dis.readInt();
		roundNumber		= dis.readInt();
		cameraX				= dis.readInt();
		cameraY				= dis.readInt();
		scrollPos				= dis.readInt();
		tileSize			= dis.readInt();
		hudAlpha			= dis.readInt();
		volume				= dis.readInt();
		musicTrack			= dis.readInt();
		sfxTrack			= dis.readInt();
		selectedItem				= dis.readInt();
		pageIndex				= dis.readInt();
		xOffset				= dis.readInt();
		yOffset				= dis.readInt();
		// flagSet and roundStats share one loop, so the stream alternates a boolean and an int per
		// player.
		for ( int i = 0; i < MAX_PLAYERS; i++ ) {
			flagSet[i] = dis.readBoolean();
			roundStats[i] = dis.readInt();
		}
		fuel			= dis.readInt();
		armor				= dis.readInt();
		radius			= dis.readInt();
		ammoCount					= dis.readInt();
		stamina				= dis.readInt();
		coins				= dis.readInt();
		keysFound				= dis.readInt();
		mapSeed				= dis.readInt();
		kills					= dis.readInt();
		deaths				= dis.readInt();
		lastKey				= dis.readInt();
		gatesMissed			= dis.readInt();
		introShown			= dis.readBoolean();
		endingShown				= dis.readBoolean();
		tutorialDone				= dis.readBoolean();
		cheatEnabled			= dis.readBoolean();
		// All 20 entries are stored regardless of gatesMissed.
		for ( int i = 0; i < 20; i++ )
			eventLog[i]	= dis.readInt();
		// Three ints and two booleans per player make 14 bytes each, 28 bytes for both players.
		for ( int i = 0; i < MAX_PLAYERS; i++ ) {
			doorStates[i]			= dis.readInt();
			targetIds[i]			= dis.readInt();
			targetHp[i]				= dis.readInt();
			unitAlive[i]			= dis.readBoolean();
			unitVisible[i]			= dis.readBoolean();
		}
		// levelStars and unlockedLevels alternate per level: 5 bytes per level, 25 bytes for
		// MAX_LEVELS of 5.
		for ( int i = 0; i < MAX_LEVELS; i++ ) {
			levelStars[i] = dis.readInt();
			unlockedLevels[i] = dis.readBoolean();
		}
		checkpoint			= dis.readInt();
		waveNumber			= dis.readInt();
		shotDelay			= dis.readInt();
		weaponTier			= dis.readInt();
		nearTiles			= dis.readInt();
		itemCount			= dis.readInt();
		lootValue			= dis.readInt();
		hintIndex			= dis.readInt();
		shopOpen			= dis.readBoolean();
		for ( int i = 0; i < MAX_PLAYERS; i++ )
			rewards[i]	= dis.readInt();
		// Each of the 8 shop entries is 12 bytes: id, count and price.
		for ( int i = 0; i < 8; i++ ) {
			itemIds[i] = dis.readInt();
			itemCounts[i] = dis.readInt();
			itemPrices[i] = dis.readInt();
		}
		runInProgress			= dis.readBoolean();
		instructionsBeforeRun					= dis.readBoolean();
		// readUTF throws UTFDataFormatException on a malformed encoding.
		challengeName				= dis.readUTF();
		challengeValue				= dis.readInt();
		rated				= dis.readBoolean();
		pickingRecord				= dis.readBoolean();
		// bonusPoints is the final field, so anything appended must come after it in both methods
		// to keep reader and writer aligned.
		bonusPoints			= dis.readInt();
	}

	/**
	 * Emits the layout readState expects, field for field. Any field added or reordered here must
	 * be matched there. writeUTF prefixes a 2-byte length and throws UTFDataFormatException when
	 * the encoded text exceeds 65535 bytes. The stream is neither flushed nor closed here, so the
	 * caller owns it.
	 */
	public void writeState( DataOutputStream dos ) throws IOException {
		// Write persisted fields.
		dos.writeInt( mode );
		dos.writeInt( gameMode );
		dos.writeInt( humanCount );
		dos.writeInt( currentSlot );
		dos.writeInt( playerCount );
		dos.writeBoolean( championshipInProgress );
		for ( int s = 0; s < 4; ++s ) {
			for ( int i = 0; i < 4; ++i )
				for ( int k = 0; k < 3; ++k )
					dos.writeInt( slotResults[s][i][k] );
			dos.writeInt( slotCountries[s] );
			dos.writeInt( slotTotals[s] );
			dos.writeInt( slotAttempts[s] );
			// A null stored into slotNames after construction makes writeUTF throw
			// NullPointerException here.
			dos.writeUTF( slotNames[s] );
		}
		for ( int y = 0; y < MAX_LEVELS; ++y )
			for ( int x = 0; x < 10; ++x ) {
				dos.writeInt( rankScores[y][x] );
				dos.writeUTF( rankNames[y][x] );
				dos.writeBoolean( rankFlags[y][x] );
			}
		dos.writeBoolean( musicOff );
		dos.writeBoolean( hintsOff );
		dos.writeInt( difficulty );
		dos.writeInt( event );
		dos.writeInt( combo );
		dos.writeInt( pickups );
		dos.writeInt( bestScore );
		dos.writeInt( totalScore );
		// Each player's AnimatorState is written before its five counters, matching the
		// interleaving readState expects.
		for ( int i = 0; i < MAX_PLAYERS; i++ ) {
			players[i].writeState( dos );
			dos.writeInt( playerLives[i] );
			dos.writeInt( playerShields[i] );
			dos.writeInt( playerAmmo[i] );
			dos.writeInt( playerHealth[i] );
			dos.writeInt( playerWeapons[i] );
		}
		dos.writeBoolean( isPlayerTurn );
		dos.writeBoolean( gameFinished );
		dos.writeInt( bossHp );
		dos.writeInt( bossPhase );
		dos.writeInt( ticks );
		dos.writeInt( bullets );
		dos.writeInt( timeLeft );
		dos.writeInt( spawnRate );
		dos.writeBoolean( hasKey );
		dos.writeBoolean( hasMap );
		dos.writeInt( weather );
		dos.writeInt( roundNumber );
		dos.writeInt( cameraX );
		dos.writeInt( cameraY );
		dos.writeInt( scrollPos );
		dos.writeInt( tileSize );
		dos.writeInt( hudAlpha );
		dos.writeInt( volume );
		dos.writeInt( musicTrack );
		dos.writeInt( sfxTrack );
		dos.writeInt( selectedItem );
		dos.writeInt( pageIndex );
		dos.writeInt( xOffset );
		dos.writeInt( yOffset );
		for ( int i = 0; i < MAX_PLAYERS; i++ ) {
			dos.writeBoolean(flagSet[i] );
			dos.writeInt(roundStats[i] );
		}
		dos.writeInt( fuel );
		dos.writeInt( armor );
		dos.writeInt( radius );
		dos.writeInt( ammoCount );
		dos.writeInt( stamina );
		dos.writeInt( coins );
		dos.writeInt( keysFound );
		dos.writeInt( mapSeed );
		dos.writeInt( kills );
		dos.writeInt( deaths );
		dos.writeInt( lastKey );
		dos.writeInt( gatesMissed );
		dos.writeBoolean( introShown );
		dos.writeBoolean( endingShown );
		dos.writeBoolean( tutorialDone );
		dos.writeBoolean( cheatEnabled );
		// All 20 log entries are written whatever they hold, 80 bytes in all.
		for ( int i = 0; i < 20; i++ )
			dos.writeInt( eventLog[i] );
		for ( int i = 0; i < MAX_PLAYERS; i++ ) {
			dos.writeInt( doorStates[i] );
			dos.writeInt( targetIds[i] );
			dos.writeInt( targetHp[i] );
			dos.writeBoolean( unitAlive[i] );
			dos.writeBoolean( unitVisible[i] );
		}
		for ( int i = 0; i < MAX_LEVELS; i++ ) {
			dos.writeInt( levelStars[i] );
			dos.writeBoolean( unlockedLevels[i] );
		}
		dos.writeInt( checkpoint );
		dos.writeInt( waveNumber );
		dos.writeInt( shotDelay );
		dos.writeInt( weaponTier );
		dos.writeInt( nearTiles );
		dos.writeInt( itemCount );
		dos.writeInt( lootValue );
		dos.writeInt( hintIndex );
		dos.writeBoolean( shopOpen );
		for ( int i = 0; i < MAX_PLAYERS; i++ )
			dos.writeInt( rewards[i] );
		for ( int i = 0; i < 8; i++ ) {
			dos.writeInt( itemIds[i] );
			dos.writeInt( itemCounts[i] );
			dos.writeInt( itemPrices[i] );
		}
		dos.writeBoolean( runInProgress );
		dos.writeBoolean( instructionsBeforeRun );
		// challengeName must be non-null here, or writeUTF throws.
		dos.writeUTF( challengeName );
		dos.writeInt( challengeValue );
		dos.writeBoolean( rated );
		dos.writeBoolean( pickingRecord );
		dos.writeInt( bonusPoints );
	}

}
