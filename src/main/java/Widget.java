/*
 * Base of the UI tree. A widget holds a position relative to its parent panel, a size, visibility
 * and sibling links, and it places itself inside the parent from alignFlags whenever its size,
 * parent or flags change. Absolute coordinates come from summing x or y up the parent chain.
 */
import javax.microedition.lcdui.Graphics;

//////////////////////////////////////////////////////////////////
/// Widget
///

public class Widget
{
	/**
	 * Widgets form a tree: a panel's children are a list linked by sibling (the next child) and
	 * previousSibling.
	 */
	public boolean visible = true;

	public int x, y;
	public int width, height;
	private int alignFlags = 0;		// bits 0-1: horizontal, bits 2-3: vertical; 0 disables alignment

	public Panel parent;
	public Widget sibling;

	public Widget		previousSibling;

	public void setPosition( int x, int y ) {
		this.x = x;
		this.y = y;
	}

	public void setSize( int width, int height ) {
		this.width = width;
		this.height = height;

		applyAlignment();
		if ( parent != null )
			parent.layoutChildren();
	}

	public void setParent( Panel parent ) {
		this.parent = parent;
		applyAlignment();
	}

	public void setAlignment( int alignFlags )	{
		this.alignFlags = alignFlags;
		applyAlignment();
	}

	public void applyAlignment() {
		if ( parent == null || alignFlags == 0 )
			return;
		// A horizontal value of 0 leaves x alone: flags 12 only pin the widget to the bottom.
		switch ( alignFlags & 3 ) {
		case 1:		// left
			x = 0;
			break;
		case 3:		// right
			x = parent.width - width;
			break;
		case 2:		// center
			// For a parent 176 wide and a widget 60 wide, x becomes 58.
			x = (parent.width - width) >> 1;
			break;
		}
		switch ( alignFlags & 0xc ) {
		case 4:		// top
			y = 0;
			break;
		case 12:	// bottom
			y = parent.height - height;
			break;
		case 8:		// middle
			y = (parent.height - height) >> 1;
			break;
		}
	}

	public final int getAbsoluteX() {
		if ( parent != null )
			return parent.getAbsoluteX() + x;
		else
			return x;
	}

	public final int getAbsoluteY() {
		if ( parent != null )
			return parent.getAbsoluteY() + y;
		else
			return y;
	}

	public void paint( Graphics g ) {
	}

	/**
	 * Offsets x and y only for the paint call and restores them once it returns, so the stored
	 * position is unchanged.
	 */
	public void paintAt( Graphics g, int xOfs, int yOfs ) {
		x += xOfs;
		y += yOfs;
		paint( g );
		x -= xOfs;
		y -= yOfs;
	}
}
