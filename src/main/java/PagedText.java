import java.io.IOException;

public class PagedText extends Panel
{

  /**
   * Panel holding the currently shown page.
   */
  private Panel currentPage;

  /**
   * Current page, page count, line count and layout settings.
   */
  private int pageIndex, pageCount, lineCount, lineWidth, textColor, textStyle, mode;

  /**
   * Fixed capacity: at most 100 lines and 100 page starts.
   */
  private String[] lines=new String[100];
  private int[] pageStarts=new int[100];

  public PagedText(GameCanvas screen)
  {
    super(screen);
  }

  /**
   * Split a long string into lines and pages and show the first page.
   * A '$' in the text forces a line break.
   * Mode 2 pages the text and adds page arrows; modes 0 and 1 shrink to fit the text.
   * @param text
   * @param mode
   * @param textStyle
   * @param textColor
   * @throws java.io.IOException
   */
  public void layoutText(String text, int mode, int textStyle, int textColor)
    throws IOException
  {
    this.textColor=textColor;
    this.mode=mode;
    this.textStyle=textStyle;

    // Reduce max width according to the mode.
    lineWidth=width;
    switch (mode)
    {
      case 0:
      case 1:
        // 4 px margin; mode 2 reserves 13 px for the arrow column.
        lineWidth-=4;
        break;

      case 2:
        lineWidth-=13;
        break;
    }

    // Split the text into multiple lines.
    int index;
    String nextLine;
    lineCount=0;
    nextLine=null;
    String string=new String(text);
    int space=-1, dollar=-1;
    dollar=string.indexOf('$');
    while (screen.smallFont.stringWidth(string)>lineWidth||dollar!=-1)
    {
      index=0;
      space=0;
      while (screen.smallFont.substringWidth(string, 0, space)<=lineWidth&&(dollar==-1||dollar>=index))
      {
        // Move on to the next whitespace character.
        index=space;
        space=string.indexOf(' ', space);

        if (space==-1&&dollar==-1) space=string.length();
        else if (dollar!=-1&&(space==-1||dollar<space)) space=dollar+1; // Forced line break found.
        else space++;
      }
      // A single word wider than the line is still placed on its own line; the text's last word
      // has nothing after it to drop, so it is left whole to the end below.
      if (index==0&&space==string.length()&&dollar==-1) break;
      if (index==0) index=space;
      // index-1 drops the trailing space or '$' that ends the line.
      nextLine=string.substring(0, index-1);

      // Store the line.
      lines[lineCount]=nextLine;
      lineCount++;

      // Cut into the string until there is none left.
      if (index<string.length())
        string=string.substring(index);
      else
        string="";

      dollar=string.indexOf('$');
    }

    if (string.length()>0)
    {
      lines[lineCount]=string;
      lineCount++;
    }

    // Pagination.
    pageStarts[0]=0;
    pageCount=1;

    if (mode==2)
    {
      // Line height including spacing.
      int linesPerPage=(screen.smallFont.getHeight()+2);

      // Labels overlap by 3 px (gap -3), so each line takes font height minus 1, e.g. height 80
      // and font 12 give 77/11 = 7 lines.
      linesPerPage=((height-3)/(linesPerPage-3));

      // Consecutive pages share one line.
      while (lineCount-pageStarts[pageCount-1]>linesPerPage)
      {
        // A page starts on the last line of the previous one, e.g. 7 lines per page gives starts
        // 0, 6, 12.
        pageStarts[pageCount]=pageStarts[pageCount-1]+linesPerPage-1;
        pageCount++;
      }
    }

    // -1 makes sure showPage(0) is not skipped by its same-page check.
    pageIndex=-1;
    showPage(0);

    if (mode==0||mode==1)
    {
      // Shrinks the height to the text but keeps the original width.
      int oldWidth=width;
      fitToChildren();
      setSize(oldWidth, height);
    }
  }

  /**
   * Display the specified page.
   * @param page
   * @throws java.io.IOException
   */
  public void showPage(int page)
    throws IOException
  {
    // Out-of-range pages and the page already shown are ignored.
    if (page<0||page>=pageCount||page==pageIndex) return;

    // Remove old page.
    if (currentPage!=null)
    {
      removeChild(currentPage);
      currentPage=null;
    }

    // Create the page.
    currentPage=new Panel(screen);

    currentPage.layoutMode=Panel.HORIZONTAL;
    currentPage.setAlignment(10);
    currentPage.setSize(width-4, height);
    currentPage.setGap(2);
    addFirst(currentPage);

    // Add the lines of text that comprise the page.
    Panel linePanel=new Panel(screen);
    linePanel.layoutMode=Panel.VERTICAL;
    linePanel.setAlignment(8);
    linePanel.setSize(lineWidth, height);
    linePanel.setGap(-3);
    currentPage.addLast(linePanel);
    TextLabel textLabel;
    // The +1 repeats the shared line at the bottom of each page but the last.
    for (int line=pageStarts[page],end=page==pageCount-1 ? lineCount:pageStarts[page+1]+1; line<end;line++)
    {
      textLabel=new TextLabel(screen.smallFont, 0, 0, 0, textColor, 0, textStyle);
      textLabel.setAlignment(mode==1 ? 2:1);
      linePanel.addLast(textLabel);
      textLabel.setTextAndLayout(lines[line]);
    }

    // Add page turn arrows for paged text.
    if (pageCount>1&&mode==2)
    {
      Panel arrowPanel=new Panel(screen);
      arrowPanel.setSize(currentPage.width-lineWidth, currentPage.height-4);
      arrowPanel.setAlignment(8);
      currentPage.addLast(arrowPanel);

      // Load in the sprite frame for the arrows.
      short[] png=GameCanvas.loadIndexedFrames(110, 0, 110, 1);

      // Left arrow.
      if (page>0)
      {
        Widget w;
        w=new Sprite(png, 7, 5);
        w.setAlignment(6);
        arrowPanel.addFirst(w);
      }

      // Right arrow.
      if (page<pageCount-1)
      {
        Sprite s=new Sprite(png, 7, 5);
        // Frame 0 is the left arrow, frame 1 the right arrow.
        s.setFrame(1);
        s.setAlignment(14);
        arrowPanel.addFirst(s);
      }
    }
    else if (mode==0||mode==1)
    {
      linePanel.fitToChildren();
      linePanel.setSize(lineWidth, linePanel.height);

      currentPage.fitToChildren();
      currentPage.setSize(width-4, currentPage.height);
    }

    pageIndex=page;
  }

  /**
   * Move ahead one page.
   * @throws java.io.IOException
   */
  public void nextPage()
    throws IOException
  {
    if (pageIndex<pageCount-1) showPage(pageIndex+1);
  }

  /**
   * Move back one page.
   * @throws java.io.IOException
   */
  public void previousPage()
    throws IOException
  {
    if (pageIndex>0) showPage(pageIndex-1);
  }

}
