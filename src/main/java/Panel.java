import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Panel extends Widget
{

  public final GameCanvas screen;
  /**
   * First and last child in the list of children.
   * Children reference their neighbours.
   */
  private Widget firstChild, lastChild;
  /**
   * Methods by which sibling components are assigned positions.
   */
  public int layoutMode=NO_LAYOUT;
  public static final int NO_LAYOUT=0, VERTICAL=1, HORIZONTAL=2;
  /**
   * Gap between siblings.
   */
  public int gap=0;
  /**
   * Optional settings.
   */
  public int flags=0;
  /**
   * Colors.
   */
  public int fillColor=0, borderColor=0, accentColor=0;
  /**
   * Panel's optional settings.
   * @see #flags
   */
  public static final int FILL=1, OUTLINE=2, ROUNDED=4;

  public Panel(GameCanvas screen)
  {
    super();

    this.screen=screen;
  }

  /**
   * Modify the gap.
   * @param g
   */
  public void setGap(int g)
  {
    if (gap!=g)
    {
      gap=g;
      layoutChildren();
    }
  }

  public void addFirst(Widget w)
  {
    if (w==null) return;

    // Children form a doubly linked list: sibling points to the next child and previousSibling to
    // the previous one; the panel keeps both ends.
    w.sibling=firstChild;
    w.previousSibling=null;
    if (firstChild!=null)
    {
      firstChild.previousSibling=w;
    }
    firstChild=w;
    if (lastChild==null) lastChild=w;

    w.setParent(this);
    // Every add runs a full relayout.
    layoutChildren();
  }

  public void addLast(Widget w)
  {
    if (w==null) return;

    w.previousSibling=lastChild;
    w.sibling=null;
    if (lastChild!=null)
    {
      lastChild.sibling=w;
    }
    lastChild=w;
    if (firstChild==null) firstChild=w;
    
    w.setParent(this);
    layoutChildren();
  }

  public void removeChild(Widget w)
  {
    if (w==null) return;

    // w must be a child of this panel; its own links are left as they are.
    if (firstChild==w) firstChild=w.sibling;
    if (lastChild==w) lastChild=w.previousSibling;
    if (w.previousSibling!=null)
    {
      w.previousSibling.sibling=w.sibling;
    }
    if (w.sibling!=null)
    {
      w.sibling.previousSibling=w.previousSibling;
    }

    w.setParent(null);
    layoutChildren();
  }

  /**
   * Clear the list of child widgets.
   * Doesn't free memory allocated by children or this panel.
   */
  public void clearChildren()
  {
    // Walk to the end of the list, de-referencing children as you go.
    Widget nextChild, currentChild;
    nextChild=firstChild;
    // Parents are not reset and no relayout happens.
    while (nextChild!=null)
    {
      currentChild=nextChild;
      nextChild=currentChild.sibling;

      currentChild.previousSibling=null;
      currentChild.sibling=null;
    }

    firstChild=null;
    lastChild=null;
  }

  /**
   * Change the width/height of this panel.
   * @param width
   * @param height
   */
  public void setSize(int width, int height)
  {
    this.width=width;
    this.height=height;

    Widget widget=firstChild;
    while (widget!=null)
    {
      // Correct child widget's x/y.
      widget.applyAlignment();

      // Move to next widget.
      widget=widget.sibling;
    }

    layoutChildren();
  }

  /**
   * Position the children according to the layout mode.
   */
  public void layoutChildren()
  {
    switch (layoutMode)
    {
      case VERTICAL:
      {
        int y=0;

        // Allow top and bottom border with flags.OUTLINE set.
        if ((flags&OUTLINE)!=0)
        {
          // Starts at 1 so children clear the 1 px border.
          y++;
        }

        // A simple arrangement.
        Widget widget=firstChild;
        while (widget!=null)
        {
          // Only y is set; x keeps the value from alignment.
          widget.setPosition(widget.x, y);
          y+=widget.height+gap;

          // Move to next widget.
          widget=widget.sibling;
        }
        break;
      }

      case HORIZONTAL:
      {
        int x=0;

        // Allow left and right border with flags.OUTLINE set.
        if ((flags&OUTLINE)!=0)
        {
          x++;
        }

        // A simple arrangement.
        Widget widget=firstChild;
        while (widget!=null)
        {
          // Only x is set; y keeps the value from alignment.
          widget.setPosition(x, widget.y);
          x+=widget.width+gap;

          // Move to next widget.
          widget=widget.sibling;
        }
        break;
      }
    }
  }

  /**
   * Move the children to the top left and resize this panel to fit them.
   */
  public void fitToChildren()
  {
    // Find the top left of the children and shift them there.
    int minX=5000, minY=5000;
    Widget widget=firstChild;
    while (widget!=null)
    {
      if (minX>widget.x) minX=widget.x;
      if (minY>widget.y) minY=widget.y;

      widget=widget.sibling;
    }
    if ((flags&OUTLINE)!=0)
    {
      // Leaves a 1 px margin for the border.
      minX-=1;
      minY-=1;
    }
    if (minX!=0||minY!=0)
    {
      widget=firstChild;
      while (widget!=null)
      {
        if (minX!=0) widget.x-=minX;
        if (minY!=0) widget.y-=minY;

        widget=widget.sibling;
      }
    }

    // Measure child widgets and set panel size to fit.
    int maxX=0, maxY=0;
    widget=firstChild;
    while (widget!=null)
    {
      maxX=Math.max(maxX, widget.x+widget.width);
      maxY=Math.max(maxY, widget.y+widget.height);
      
      widget=widget.sibling;
    }
    if ((flags&OUTLINE)!=0)
    {
      maxX+=1;
      maxY+=1;
    }
    if ((flags&ROUNDED)!=0)
    {
      // Extra pixel for the accent lines on the right and bottom edges.
      maxX+=1;
      maxY+=1;
    }
    setSize(maxX, maxY);
    // Own position is recomputed because the size changed.
    applyAlignment();
  }

  public void paint(Graphics g)
  {
    // Background fill.
    if ((flags&FILL)!=0)
    {
      g.setColor(fillColor);
      if ((flags&ROUNDED)!=0)
      {
        // One pixel smaller so the accent lines are not covered.
        g.fillRect(x, y, width-1, height-1);
      }
      else
      {
        g.fillRect(x, y, width, height);
      }
    }

    // Border outline.
    if ((flags&OUTLINE)!=0)
    {
      g.setColor(borderColor);
      if ((flags&ROUNDED)!=0)
      {
        g.drawRect(x, y, width-2, height-2);
      }
      else
      {
        g.drawRect(x, y, width-1, height-1);
      }
    }

    // Accent lines on the bottom and right edges.
    if ((flags&ROUNDED)!=0)
    {
      // Bottom edge.
      g.setColor(accentColor);
      g.drawLine(x+1, y+height-1, x+width-1, y+height-1);
      // Right edge.
      g.drawLine(x+width-1, y+1, x+width-1, y+height-1);
    }

    // Render children.
    // In reverse so the first ones are on top.
    drawChildren(g);
  }

  /**
   * Pass the render command to visible child widgets in reverse.
   * @param g
   */
  public void drawChildren(Graphics g)
  {
    Widget widget=lastChild;
    while (widget!=null)
    {
      if (widget.visible)
      {
        widget.paintAt(g, x, y);
      }
      widget=widget.previousSibling;
    }
  }

  /**
   * Hook for subclasses; does nothing here.
   */
  public void onShow()
    throws IOException
  {
  }

  public void onPress(int key, int actions)
    throws IOException
  {
  }

  public void onRelease(int key, int actions)
    throws IOException
  {
  }

  /**
   * Hook for subclasses; does nothing here.
   */
  public void onHide()
  {
  }

}
