/*
 * Draws one animation frame from either an Image or a packed pixel array, clipped to that frame's
 * rectangle. Frames come from a uniform grid of cells or, with the byte-data constructor, from
 * rows stacked at x 0 whose tops and widths are listed per frame. setFrame or seekTime choose
 * frameIndex, updateMappedFrame turns it into mappedFrame through the optional sequence, and paint
 * reads mappedFrame to find the source region and the screen position.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Widget
{

  public Image image;
  /**
   * Optionally used pixels instead of an image.
   * 0xAARRGGBB format.
   */
  public int[] pixels;

  /**
   * Full image width/height.
   */
  private int imageWidth, imageHeight;

  /**
   * Animation frame source layout properties.
   */
  public int columns, rows, frameCount;
  /**
   * Number of animation frames.
   */
  public int sequenceLength;
  /**
   * Current animation frame.
   */
  public int frameIndex, mappedFrame;
  /**
   * Animation speed in milliseconds per frame.
   */
  public int frameDuration=67, offsetX, offsetY;
  /**
   * Optional frame sequence to use.
   * When null, this maps to frame numbers directly.
   */
  public int[] sequence;

  /**
   * Animation frame source region definitions.
   */
  public int[] frameX, frameY, frameTop, frameWidth;

  /**
   * If false, automatically stop at end of sequence and don't loop.
   * Applies from the seekTime method.
   */
  public boolean looping=false;

  public int drawX, drawY, sourceX, sourceY, drawWidth, drawHeight;

  public Sprite(Image image)
  {
    super();

    this.image=image;
    width=imageWidth=image.getWidth();
    height=imageHeight=image.getHeight();
    rows=1;
    columns=1;
    frameCount=1;
    sequenceLength=1;
  }

  public Sprite(Image image, int cellWidth, int cellHeight)
  {
    super();

    this.image=image;
    width=cellWidth;
    height=cellHeight;
    imageWidth=image.getWidth();
    imageHeight=image.getHeight();
    // Integer division drops partial cells: a 50-pixel-wide image with 16-pixel cells gives 3
    // columns.
    columns=imageWidth/cellWidth;
    rows=imageHeight/cellHeight;
    frameCount=columns*rows;
    sequenceLength=frameCount;
  }

  public Sprite(short[] pixels)
  {
    super();

    this.pixels=new int[pixels.length];

    // Expand 0xARGB to 0xAARRGGBB format.
    for (int i=pixels.length-1;i>=0;i--)
    {
      short v=pixels[i];
      // Each nibble is doubled into a full byte, so 0x1234 becomes 0x11223344; masking before the
      // shift drops the sign extension of a negative short.
      this.pixels[i]=((v&0xf000)<<16)+((v&0xf000)<<12);
      this.pixels[i]+=((v&0xf00)<<12)+((v&0xf00)<<8);
      this.pixels[i]+=((v&0xf0)<<8)+((v&0xf0)<<4);
      this.pixels[i]+=((v&0x0f)<<4)+(v&0x0f);
    }

    // Width and height come from the first two entries of the unconverted short array; image data
    // starts at index 2.
    width=imageWidth=pixels[0];
    height=imageHeight=pixels[1];
    rows=1;
    columns=1;
    frameCount=1;
    sequenceLength=1;
  }

  public Sprite(short[] pixels, int cellWidth, int cellHeight)
  {
    super();

    this.pixels=new int[pixels.length];

    // Expand 0xARGB to 0xAARRGGBB format.
    for (int i=pixels.length-1;i>=0;i--)
    {
      short v=pixels[i];
      this.pixels[i]=((v&0xf000)<<16)+((v&0xf000)<<12);
      this.pixels[i]+=((v&0xf00)<<12)+((v&0xf00)<<8);
      this.pixels[i]+=((v&0xf0)<<8)+((v&0xf0)<<4);
      this.pixels[i]+=((v&0x0f)<<4)+(v&0x0f);
    }

    this.width=cellWidth;
    this.height=cellHeight;
    this.imageWidth=pixels[0];
    this.imageHeight=pixels[1];
    columns=imageWidth/cellWidth;
    rows=imageHeight/cellHeight;
    frameCount=columns*rows;
    sequenceLength=frameCount;
  }

  public Sprite(short[] pixels, byte[] data)
  {
    super();

    this.pixels=new int[pixels.length];

    // Expand 0xARGB to 0xAARRGGBB format.
    for (int i=pixels.length-1;i>=0;i--)
    {
      short v=pixels[i];
      this.pixels[i]=((v&0xf000)<<16)+((v&0xf000)<<12);
      this.pixels[i]+=((v&0xf00)<<12)+((v&0xf00)<<8);
      this.pixels[i]+=((v&0xf0)<<8)+((v&0xf0)<<4);
      this.pixels[i]+=((v&0x0f)<<4)+(v&0x0f);
    }

    this.imageWidth=pixels[0];
    this.imageHeight=pixels[1];
    columns=1;

    DataInputStream dataStream=null;
    ByteArrayInputStream byteStream=null;

    try
    {
      // Create byte stream.
      byteStream=new ByteArrayInputStream(data);
      // The data holds big-endian shorts: frame width, frame height, frame count, then for each
      // frame its x offset, y offset, source top and width.
      dataStream=new DataInputStream(byteStream);

      // Width and height of whole autoset.
      width=dataStream.readShort();
      height=dataStream.readShort();

      // Read total number of frames.
      int frames=dataStream.readShort();

      // Frames sit in a single column, so rows equals the frame count, and paint uses rows-1 to
      // recognise the last frame.
      rows=frames;
      frameCount=frames;
      sequenceLength=frameCount;

      // Allocate memory.
      frameX=new int[frameCount];
      frameY=new int[frameCount];
      frameTop=new int[frameCount];
      frameWidth=new int[frameCount];

      // Read values into animation layout arrays.
      for (int n=0;n<frameCount;n++)
      {
        frameX[n]=dataStream.readShort();
        frameY[n]=dataStream.readShort();
        frameTop[n]=dataStream.readShort();
        frameWidth[n]=dataStream.readShort();
      }
    }
    catch (IOException e)
    {
    }
  }

  public void setFrameRate(int rate)
  {
    // Whole milliseconds per frame: a rate of 15 gives 66, and a rate of 0 throws
    // ArithmeticException.
    frameDuration=1000/rate;
  }

  public void seekTime(int idx)
  {
    // With frameDuration 67 and idx 500, frameIndex is 7; for 5 entries a looping sprite shows
    // index 2 and a non-looping one stops at 4.
    frameIndex=idx/frameDuration;
    if (looping)
    {
      frameIndex%=sequenceLength;
    }
    else
    {
      frameIndex=(frameIndex<=0)?0:(frameIndex>=sequenceLength-1)?sequenceLength-1:frameIndex;
    }

    updateMappedFrame();
  }
  
  public void setFrame(int idx)
  {
    frameIndex=(idx<=0)?0:(idx>=sequenceLength-1)?sequenceLength-1:idx;

    updateMappedFrame();
  }

  public void setSequence(int[] sequence)
  {
    this.sequence=sequence;
    frameIndex=0;
    // mappedFrame is set to 0 directly rather than looked up in the new sequence, and stays so
    // until the next setFrame or seekTime.
    mappedFrame=0;

    if (this.sequence!=null)
    {
      sequenceLength=this.sequence.length;
    }
    else
    {
      sequenceLength=frameCount;
    }
  }
  
  private void updateMappedFrame()
  {
    if (sequence!=null)
    {
      mappedFrame=sequence[frameIndex];
    }
    else
    {
      mappedFrame=frameIndex;
    }
  }

  public void paint(Graphics g)
  {
    if (frameTop!=null)
    {
      // Autoset positioning.
      drawX=x-offsetX+frameX[mappedFrame];
      drawY=y-offsetY+frameY[mappedFrame];
      // A frame's height runs from its own frameTop to the next frame's frameTop; the last frame
      // runs to the bottom of the image.
      if (mappedFrame==rows-1)
      {
        drawHeight=imageHeight-frameTop[mappedFrame];
      }
      else
      {
        drawHeight=frameTop[mappedFrame+1]-frameTop[mappedFrame];
      }
      drawWidth=frameWidth[mappedFrame];
    }
    else
    {
      drawX=x-offsetX;
      drawY=y-offsetY;
      drawWidth=width;
      drawHeight=height;
    }

    // Frames whose rectangle lies wholly off the screen are not drawn.
    if (drawX<GameCanvas.screenWidth&&drawY<GameCanvas.screenHeight
      &&drawX+drawWidth>0&&drawY+drawHeight>0)
    {

      if (frameTop!=null)
      {
        sourceX=0;
        sourceY=frameTop[mappedFrame];
      }
      else
      {
        // Grid frames are numbered row by row: with 4 columns of 16x16 cells, frame 6 starts at
        // sourceX 32, sourceY 16.
        sourceX=width*(mappedFrame%columns);
        sourceY=height*(mappedFrame/columns);
      }

      int clipX=g.getClipX();
      int clipY=g.getClipY();
      int clipWidth=g.getClipWidth();
      int clipHeight=g.getClipHeight();

      // Narrowing the clip to the frame and drawing the whole image shifted by the source offset
      // leaves only the wanted cell visible; the saved clip is restored afterwards so later
      // drawing is not cut to this frame.
      g.clipRect(drawX, drawY, drawWidth, drawHeight);
      if (image!=null)
      {
        g.drawImage(image, drawX-sourceX, drawY-sourceY, Graphics.LEFT+Graphics.TOP);
      }
      else
      {
        // Offset 2 skips the width and height entries, scanlength imageWidth moves one image row
        // per drawn row, and alpha is processed.
        g.drawRGB(pixels, 2+sourceX+sourceY*imageWidth, imageWidth, drawX, drawY, drawWidth, drawHeight,
          true);
      }
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

}
