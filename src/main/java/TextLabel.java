/*
 * Draws one line of text in a font with an optional shadow or outline; with style bit 8 it slides
 * text that is wider than the label back and forth. setText measures the string into textWidth,
 * and the layout variants also resize the widget to that width. paint clips to the widget
 * rectangle and restores the caller's clip and colour.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//////////////////////////////////////////////////////////////////
/// A static/animated text label.
///

public class TextLabel extends Widget {

	public Font		font;
	public String		text;
	public int			textWidth;
	public int			textColor;		// 00RRGGBB
	public int			outlineColor;	// 00RRGGBB
	public int			style;			// bit flags: 1 shadow, 2 outline, 8 scroll when wider than the label
	public int			alignment;		// 0 centers the text, any other value aligns it left

	public TextLabel( Font font, int x, int y, int width, int textColor, int outlineColor, int style ) {
		this.font = font;
		this.x = x;
		this.y = y;
		this.width = width;
		this.textWidth = width;
		this.height = font.getHeight() + 2;
		this.textColor = textColor;
		this.outlineColor = outlineColor;
		this.style = style;
	}

	public void setTextId( int textId ) {
		if ( textId != -1 )
			setText( GameCanvas.getString(textId) );
		else
			setText( null );
	}

	public void setText( String text ) {
		if ( text != null ) {
			this.text = new String(text);
			// The 2 extra pixels match the one-pixel inset paint uses at x + 1; null text still
			// counts those 2.
			textWidth = font.stringWidth(this.text) + 2;
		} else {
			this.text = null;
			textWidth = 2;
		}
	}

	public void setTextIdAndLayout( int textId ) {
		if ( textId != -1 )
			setTextAndLayout( GameCanvas.getString(textId) );
		else
			setTextAndLayout( null );
	}

	public void setTextAndLayout( String text ) {
		setText( text );
		// setSize also re-applies alignment and has the parent lay out its children, so the label
		// takes its measured width.
		setSize( textWidth, height );
	}

	public void paint( Graphics g ) {
		if ( text == null ||
			 text.compareTo("") == 0)
			return;
		int prevClipX = g.getClipX();
		int prevClipY = g.getClipY();
		int prevClipW = g.getClipWidth();
		int prevClipH = g.getClipHeight();
		g.clipRect( x, y, width, height );
		g.setFont( font );
		int prevColor = g.getColor();
		int textX, textY;
		textY = y + 1;
		if ( (style & 8) != 0 && textWidth > width+2 ) {
			// scroll the text back and forth over time
			int t = (GameCanvas.timeMillis() >> 1);
			if ( t < 0 )
				t = -t;
			// t advances every 2 ms, so (t%2000)+1000 runs 1000-2999 over 4 seconds and the factor
			// falls from 1000 to -999. Its absolute value sweeps the offset from the full overflow
			// to 0 and back: textWidth 150 in width 100 scrolls between 0 and 50 pixels.
			t = (2000 - ((t%2000)+1000)) * (textWidth - width - 0) / 1000;
			if ( t < 0 )
				t = -t;
			textX = x + 1 - t;
		} else if ( alignment == 0 )		//align center
			textX = x + 1 + ((width - textWidth + 1) >> 1);
		else
			textX = x + 1;
		// The outline pass draws eight copies around the text in outlineColor, the shadow pass
		// three copies down and right, and the text then goes on top at textY + 1.
		if ( (style & 2) != 0 ) {
			g.setColor( outlineColor );
			g.drawString( text, textX + 1, textY, Graphics.LEFT | Graphics.TOP  );
			g.drawString( text, textX + 1, textY + 1, Graphics.LEFT | Graphics.TOP  );
			g.drawString( text, textX + 1, textY + 2, Graphics.LEFT | Graphics.TOP  );
			g.drawString( text, textX, textY + 2, Graphics.LEFT | Graphics.TOP  );
			g.drawString( text, textX, textY, Graphics.LEFT | Graphics.TOP  );
			g.drawString( text, textX - 1, textY, Graphics.LEFT | Graphics.TOP  );
			g.drawString( text, textX - 1, textY + 1, Graphics.LEFT | Graphics.TOP  );
			g.drawString( text, textX - 1, textY + 2, Graphics.LEFT | Graphics.TOP  );
		} else if ( (style & 1) != 0 ) {
			g.setColor( outlineColor );
			g.drawString( text, textX + 1, textY + 1, Graphics.LEFT | Graphics.TOP  );
			g.drawString( text, textX + 1, textY + 2, Graphics.LEFT | Graphics.TOP  );
			g.drawString( text, textX, textY + 2, Graphics.LEFT | Graphics.TOP  );
		}
		g.setColor( textColor );
		g.drawString( text, textX, textY + 1, Graphics.LEFT | Graphics.TOP  );
		g.setColor( prevColor );
		g.setClip( prevClipX, prevClipY, prevClipW, prevClipH );
	}

}
