/*
 * Runs a startup logo sequence as a panel with stages 0 to 3, each entered through advanceStage,
 * which swaps in that stage's images and restarts the stage clock. onShow drives the timing: stage
 * 0 slides the title in and widens the subtitle reveal, stages 1 and 2 wait STAGE_DURATION, and
 * stage 3 blinks a status label before showStartScene. onPress lets keys skip ahead. paint draws
 * from the shared fields barX, revealWidth and the image arrays. With showCredits set, keys or a
 * timeout set runState to 3 instead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

//////////////////////////////////////////////////////////////////
/// Logo scene.
///

public class LoadingScreen extends Panel
{
	private final static int ANIMATION_DURATION = 3000;
	private final static int STAGE_DURATION = 2000;
	private final static int FLYING_SPEED = 160;

	/**
	 * Each image is an int array with width at [0], height at [1] and pixels from [2], row by row,
	 * which is how paint hands them to drawRGB (offset 2, scan length [0]).
	 */
	public int[] centerImage;
	public int[] titleImage;
	public int[] subtitleImage;

	public int stage = -1;
	public int backgroundColor = 0;
	public TextLabel statusLabel;
	/**
	 * Left edge of the sliding title strip: it starts at the panel's right edge and moves down to
	 * barTargetX, the x that centers the title.
	 */
	public int barX;
	public int barTargetX;
	/**
	 * Width in pixels of the subtitle's visible middle band, from 0 up to the subtitle width.
	 */
	private int revealWidth;

	private int startTime = -1;
	public int barReachedTime = -1;
	public int lastUpdate = -1;
	public int stageStartTime = -1;

	public LoadingScreen( GameCanvas canvas ) throws IOException
	{
		super( canvas );

		setSize( GameCanvas.screenWidth, screen.getScreenHeight() );

		// With showCredits set, the staged sequence is skipped: the labels show, and runState
		// becomes 3 on any key or once STAGE_DURATION has passed since startTime.
		if ( screen.showCredits )
		{
			TextLabel label;
			int y;

			// Copyright line
			label = new TextLabel( screen.smallFont, 0, 0, 0, 0xffffff, 0, 0 );
			addFirst( label );
			// Alignment 6 centers this line horizontally and pins it to the top, 2 below centers
			// the next one horizontally at y, and 14 centers the last label at the bottom.
			label.setAlignment( 6 );
			label.setTextAndLayout( "©2004 Samplesoft" );
			y = label.y + label.height - 3;

			label = new TextLabel( screen.smallFont, 0, 0, 0, 0xffffff, 0, 0 );
			addFirst( label );
			label.setPosition( 0, y );
			label.setAlignment( 2 );
			label.setTextAndLayout( "Studios, Ltd." );

			label = new TextLabel( screen.smallFont, 0, 0, 0, 0xffffff, 0, 0 );
			addFirst( label );
			label.setAlignment( 14 );
			label.setTextIdAndLayout( 95 );

			screen.repaintNeeded = true;
		}

		advanceStage();

		if ( screen.showCredits )
		{
			barX = barTargetX;
		}
	}

	public void onHide()
	{
		statusLabel = null;
		centerImage = null;
		titleImage = null;
		subtitleImage = null;
		clearChildren();
	}

	/**
	 * Drops the previous stage's images before loading the new ones. At stage 3 it returns at
	 * once, so further calls change nothing.
	 */
	private void advanceStage() throws IOException
	{
		if ( stage == 3 )
		{
			return;
		}
		++stage;			//0, 1, 2, 3

		int loadId = 0;				//0: /I3; 1: /I4; 2: /I0; 5: /I5
		centerImage = null;

		titleImage = null;
		subtitleImage = null;

		backgroundColor = 0;

		switch ( stage )
		{
			case 0:
				// Load initial images.
				loadId = 2;
				revealWidth = 0;
				titleImage = GameCanvas.loadResourceInts( "/I1" );
				subtitleImage = GameCanvas.loadResourceInts( "/I2" );
				barX = width;
				barTargetX = ( width - titleImage[0] ) >> 1;
				if ( screen.showCredits )
				{
					startTime = GameCanvas.timeMillis();
				}
				break;
			case 1:
				// Load class "g" ahead of its use.
				try
				{
					Class.forName( "g" );
				} catch ( ClassNotFoundException e )
				{
				}

				// Load next images.
				loadId = 0;
				break;
			case 2:
				// Load final images.
				loadId = 1;
				break;
			case 3:
				loadId = 5;
			{
				// Create status label.
				TextLabel label;
				label = statusLabel =
						new TextLabel( screen.smallFont, 0, 0, 0, 0xffffff, 0, 2 );
				label.setPosition( 0, height - label.height - 8 );
				label.setAlignment( 2 );
				addFirst( label );

				backgroundColor = 0xC1CCF5;

				break;
			}
		}
		switch ( loadId )
		{
			case 0:
				centerImage = GameCanvas.loadResourceInts( "/I3" );
				break;
			case 1:
				centerImage = GameCanvas.loadResourceInts( "/I4" );
				break;
			case 2:
				centerImage = GameCanvas.loadResourceInts( "/I0" );
				break;
			case 5:
				centerImage = GameCanvas.loadResourceInts( "/I5" );
				break;
		}

		// Every stage change restarts the clock that onShow measures dT against.
		stageStartTime = GameCanvas.timeMillis();
		screen.clearEvents();
		screen.repaintNeeded = true;
	}

	public void onPress( int index,
						 int keys ) throws IOException
	{
		if ( screen.showCredits )
		{
			screen.runState = 3;
			return;
		}
		switch ( keys )
		{
			case 4194304:
				screen.runState = 3;
				break;
			// Any other key moves one stage forward, or opens the start scene from stage 3.
			default:
				if ( stage == 3 )
				{
					screen.showStartScene();
				} else
				{
					advanceStage();
				}
				break;
		}
	}

	public void onShow() throws IOException
	{
		int dT;
		int t = GameCanvas.timeMillis();

		if ( screen.showCredits )
		{
			dT = t - startTime;
			if ( dT > STAGE_DURATION )
			{
				screen.runState = 3;
			}
			return;
		}

		// Transition to next state when duration expires.
		dT = t - stageStartTime;
		boolean blink;
		switch ( stage )
		{
			default:
				if ( dT > STAGE_DURATION )
				{
					advanceStage();
				}
				break;
			case 0:
				if ( lastUpdate == -1 )
				{
					lastUpdate = t;
				}
				// The time since the previous frame drives the slide, and the first frame sees 0
				// because lastUpdate is seeded with t.
				int frameDT = t - lastUpdate;
				lastUpdate = t;
				final int maxProgress = subtitleImage[0];
				if ( dT > ANIMATION_DURATION &&
						barX == barTargetX &&
						( subtitleImage == null ||
								revealWidth == maxProgress ) )
				{
					advanceStage();
					return;
				}

				if ( barX > barTargetX )
				{
					// At 160 pixels per second a 50 ms frame moves 8 pixels; frames under 7 ms
					// give a dx of 0, so barX still moves one pixel.
					final int dx = frameDT * FLYING_SPEED / 1000;
					if ( dx > 0 )
					{
						barX -= dx;
					} else
					{
						--barX;
					}
					if ( barX <= barTargetX )
					{
						barX = barTargetX;
						barReachedTime = t;
					}
				} else if ( subtitleImage != null &&
						revealWidth < maxProgress )
				{
					// The reveal grows from the moment the bar landed: 500 ms later it is 80
					// pixels wide, capped at the subtitle width.
					revealWidth = ( t - barReachedTime ) * FLYING_SPEED / 1000;
					if ( revealWidth > maxProgress )
					{
						revealWidth = maxProgress;
					}
				}
				screen.repaintNeeded = true;
				break;
			case 3:
				// The label is shown while dT/500 is odd, so it is hidden for 0-499 ms, shown for
				// 500-999 ms, and so on.
				blink = ( (dT / 500) & 1 ) != 0;
				if ( blink != statusLabel.visible )
				{
					statusLabel.visible = blink;
					screen.repaintNeeded = true;
				}
				if ( dT > STAGE_DURATION )
				{
					screen.showStartScene();
				}
				break;
		}
	}

	public void paint( Graphics g )
	{
		g.setClip( 0, 0, width, height );
		g.setColor( backgroundColor );
		g.fillRect( 0, 0, width, height );
		int imageY;
		imageY = 0;
		if ( centerImage != null )
		{
			int centerX = ( width - centerImage[0] ) >> 1;
			if ( stage == 3 )
			{
				imageY = 0;
			} else
			{
				imageY = ( height - centerImage[1] ) >> 1;
			}
			g.drawRGB( centerImage, 2, centerImage[0], centerX, imageY, centerImage[0], centerImage[1], true );
		}

		if ( titleImage != null )
		{
			imageY = ( height - titleImage[1] ) >> 1;
			if ( !screen.showCredits )
			{
				g.setClip( barX, imageY, 24, titleImage[1] );
			}
			g.drawRGB( titleImage, 2, titleImage[0], barX, imageY, 24, titleImage[1], true );
			int restX = barX + 24;
			// restWidth is how much of the title lies right of the 24-pixel strip, and the source
			// offset picks the title's rightmost columns. For a title 100 wide with barTargetX 40
			// and barX 100, restWidth is 16 and columns 84-99 appear at x 124. Once barX reaches
			// 40, restWidth is 76 and the offset is 26, so the whole title shows.
			int restWidth = barTargetX + titleImage[0] - barX - 24;
			if ( restWidth > 0 || screen.showCredits )
			{
				if ( !screen.showCredits )
				{
					g.setClip( restX, imageY, restWidth, titleImage[1] );
				}
				int imageOffset = 2 + ( titleImage[0] - restWidth );
				g.drawRGB( titleImage, imageOffset, titleImage[0],
						restX, imageY, restWidth, titleImage[1], true );
			}
		}

		if ( subtitleImage != null )
		{
			int subtitleY = imageY + titleImage[1];
			int subtitleX = ( width - subtitleImage[0] ) >> 1;
			if ( ( subtitleImage != null && revealWidth > 0 ) ||
					screen.showCredits )
			{
				// reveal the subtitle from its center outwards
				int clipX = subtitleX + ( subtitleImage[0] >> 1 ) - ( revealWidth >> 1 );
				if ( !screen.showCredits )
				{
					g.setClip( clipX, subtitleY, revealWidth, subtitleImage[1] );
				}
				g.drawRGB( subtitleImage, 2, subtitleImage[0],
						subtitleX,
						subtitleY, subtitleImage[0], subtitleImage[1], true );
			}
		}
		super.paint( g );
	}

}
