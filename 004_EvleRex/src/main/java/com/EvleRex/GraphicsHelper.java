/*
 * Wraps MIDP Graphics drawing calls and adds text output through a shared BitmapFont2. drawText
 * reverses runs of characters from the 0x06xx block. It then either places glyphs one by one from
 * the font's image when the font is custom, or delegates to Graphics.drawString with the font's
 * native font. drawMultiLineText splits on newlines and hands the lines to drawLines, which shifts
 * y for vertical anchors and draws each line one font height below the last. The static font is
 * shared by every caller until setFont replaces it.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsHelper
{
  /**
   * Bit values match the Graphics anchors (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM
   * 32, BASELINE 64); the combined names are sums of the low bits, e.g. 5 is HCENTER|LEFT and 7 is
   * HCENTER|VCENTER|LEFT.
   */
  public static final int ANCHOR_NONE          = 0;
  public static final int ANCHOR_LEFT_HCENTER  = 5;
  public static final int ANCHOR_CENTER        = 3;
  public static final int ANCHOR_LEFT_VCENTER  = 6;
  public static final int ANCHOR_VCENTER       = 2;
  public static final int ANCHOR_RIGHT_VCENTER = 7;
  public static final int ANCHOR_HCENTER_ONLY  = ( 1 << 0 );
  public static final int ANCHOR_LEFT          = ( 1 << 2 );
  public static final int ANCHOR_HCENTER       = ( 1 << 0 );
  public static final int ANCHOR_VCENTER_ONLY  = ( 1 << 1 );
  public static final int ANCHOR_LEFT_ONLY     = ( 1 << 2 );
  public static final int ANCHOR_RIGHT         = ( 1 << 3 );
  public static final int ANCHOR_TOP           = ( 1 << 4 );
  public static final int ANCHOR_BOTTOM        = ( 1 << 5 );
  public static final int ANCHOR_BASELINE      = ( 1 << 6 );
  
  public static void reset()
  {
  }
  
  public static void drawImageRegion( final Graphics graphics, Image image, int src_x, int src_y, int srcWidth, int srcHeight, final int transform, int x_dest, int y_dest, final int anchor)
  {
    // Clips the source rectangle to the image while keeping the visible pixels in place, e.g.
    // src_x -3, srcWidth 10, x_dest 20 becomes src_x 0, width 7, x_dest 23.
    if (src_x < 0) {
      // Part of the rectangle to paint is out of the image
      srcWidth += src_x;
      x_dest -= src_x;
      src_x = 0;
    }
  
    if (src_y < 0) {
      srcHeight += src_y;
      y_dest -= src_y;
      src_y = 0;
    }
  
    // The right and bottom edges are cut to what remains of the image, e.g. image width 16, src_x
    // 10, srcWidth 10 gives width 6.
    if (src_x + srcWidth > image.getWidth()) {
      srcWidth = image.getWidth() - src_x;
    }
  
    if (src_y + srcHeight > image.getHeight()) {
      srcHeight = image.getHeight() - src_y;
    }
  
    graphics.drawRegion(image, src_x, src_y, srcWidth, srcHeight, transform, x_dest, y_dest, anchor);
  }
  
  public static void fillTriangle( final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3 )
  {
    graphics.fillTriangle( x1,  y1,  x2,  y2,  x3,  y3 );
  }
  
  /**
   * A line whose two ends coincide paints one pixel.
   */
  public static void drawPoint( final Graphics graphics, final int x, final int y )
  {
    graphics.drawLine( x, y, x, y );
  }
  
  public static void translate( final Graphics graphics, final int x, final int y )
  {
    graphics.translate( x, y );
  }
  
  public static void setColor( final Graphics graphics, final int red, final int green, final int blue )
  {
    graphics.setColor( red, green, blue );
  }
  
  /**
   * Read by drawText and drawLines; set from BitmapFont2.getDefault when the class loads.
   */
  private static BitmapFont2   font                    = BitmapFont2.getDefault();
  
  public static void setFont( BitmapFont2 f )
  {
    font = f;
  }
  
  public static BitmapFont2 getFont()
  {
    return font;
  }
  
  public static void drawText( final Graphics graphics, final String s, int x, int y, final int anchor )
  {
    // Reverse runs of Arabic (0x06xx) characters for right-to-left display
    final char chs[] = new char[s.length()];
    int path = 1;
    int count = 0;
    int runLength = 0;
    int i;
    // A char whose high byte is 6 (U+0600 to U+06FF) belongs to a right-to-left run. path 1 means
    // the current run is left-to-right and path 2 right-to-left. When the kind changes, the
    // finished run is copied into chs, straight for path 1 and reversed for path 2, so "ab"
    // followed by X Y and then "c" becomes "abYXc".
    for( i = 0; i < s.length(); i++ )
    {
      final char c = ( char )( ( s.charAt( i ) >> 8 ) & 0xff);
      if( c == 6 )
      {
        if( path == 1 )
        {
          for( int k = count; k < count + runLength; k++ )
          {
            chs[k] = s.charAt( k );
          }
          count = count + runLength;
          path = 2;
          runLength = 0;
        }
        runLength++;
      }
      else
      {
        if( path == 2 )
        {
          for( int k = count; k < count + runLength; k++ )
          {
            chs[k] = s.charAt( ( i - 1 - ( k - count ) ) );
          }
          count = count + runLength;
          path = 1;
          runLength = 0;
        }
        runLength++;
      }
    }
    // Flushes the last run; i equals s.length() here, so the reversed copy reads back from the
    // final character.
    if( path == 1 )
    {
      for( int k = count; k < count + runLength; k++ )
      {
        chs[k] = s.charAt( k );
      }
    }
    else
    {
      for( int k = count; k < count + runLength; k++ )
      {
        chs[k] = s.charAt( ( i - 1 - ( k - count ) ) );
      }
    }
    
    final String rightText = new String( chs );
    // With a custom font each glyph is drawn from its top-left, so the anchor is applied by hand:
    // VCENTER lifts y by half the font height, HCENTER moves x left by half the string width, and
    // BOTTOM and RIGHT shift by the full height and width.
    if( font.isCustom )
    {
      if( ( ( anchor & GraphicsHelper.ANCHOR_VCENTER_ONLY ) != 0 ) )
      {
        y -= font.getHeight() / 2;
      }
      if( ( ( anchor & GraphicsHelper.ANCHOR_HCENTER_ONLY ) != 0 ) )
      {
        x -= font.stringWidth( rightText ) / 2;
      }
      if( ( ( anchor & GraphicsHelper.ANCHOR_BOTTOM ) != 0 ) )
      {
        y -= font.getHeight();
      }
      if( ( ( anchor & GraphicsHelper.ANCHOR_RIGHT ) != 0 ) )
      {
        x -= font.stringWidth( rightText );
      }
      
      int curX = x;
      for( int curChar = 0; curChar < rightText.length(); curChar++ )
      {
        // When s has a space at this index, the pen advances by spaceWidth plus letterSpacing and
        // nothing is drawn.
        if( s.charAt( curChar ) == ' ' )
        {
          curX += font.spaceWidth + font.letterSpacing;
          continue;
        }
        final Character key = new Character( rightText.charAt( curChar ) );
        final ShortBlock glyphInfo = ( ShortBlock )font.glyphs.get( key );
        // A character with no glyph entry is skipped without moving the pen.
        if( glyphInfo != null )
        {
          GraphicsHelper.drawImageRegion( graphics, font.image, glyphInfo.flags, glyphInfo.width, glyphInfo.height, glyphInfo.offsetX, 0, curX, y + glyphInfo.offsetY, GraphicsHelper.ANCHOR_TOP | GraphicsHelper.ANCHOR_LEFT );
          curX += glyphInfo.height + font.letterSpacing;
        }
      }
      return;
    }
    // Get the old color as we need to re-set it
    final int oldColor = graphics.getColor();
    
    graphics.setFont( font.font );
    // A selection of -1 keeps the current colour; any other value applies to this string only,
    // because the old colour is restored after drawing.
    if( font.selection != -1 )
    {
      graphics.setColor( font.selection );
    }
    // Y is at the top, change it to the baseline
    y += font.getBaseline();
    graphics.drawString( rightText, x, y, anchor );
    
    // restore color
    graphics.setColor( oldColor );
    
  }
  
  public static int drawMultiLineText( final Graphics graphics, final String s, int x, int y, final int anchor )
  {
    int lineCount = 0;

    int pos = 0;
    
    // Counts lines as one more than the newlines found from index 1 onward, e.g. "a\nb\nc" finds
    // newlines at 1 and 3, giving 3 lines.
    do
    {
      pos++;
      pos = s.indexOf( "\n", pos );
      lineCount++;
    } while( pos != -1 );
    
    final String[] lines = new String[lineCount];
    
    int start = 0;
    // Cuts the string at each newline and moves start past it; the last line takes the rest of the
    // string.
    for( int i = 0; i < lineCount; i++ )
    {
      final int nextPos = s.indexOf( "\n", start );
      if( nextPos == -1 )
      {
        lines[i] = s.substring( start );
        continue;
      }
      try
      {
        lines[i] = s.substring( start, nextPos );
        start = nextPos + 1;
      }
      catch( final Exception e )
      {
        return -1;
      }
    }

    // Returns the number of lines drawn, or -1 if a substring call threw.
    return drawLines( graphics, lines, x, y, anchor );
  }
  
  public static int drawLines( final Graphics graphics, final String[] lines, int x, int y, int anchor )
  {
    final int lineHeight = font.getHeight();
    // Y = BASELINE, change to center or top
    if( lines.length > 1 )
    {
      // center...
      if( ( anchor & GraphicsHelper.ANCHOR_VCENTER_ONLY ) != 0 )
      {
        y -= ( lines.length * lineHeight ) / 2;
        anchor &= ~GraphicsHelper.ANCHOR_VCENTER_ONLY;
      }
      // bottom...
      if( ( anchor & GraphicsHelper.ANCHOR_BOTTOM ) != 0 )
      {
        y -= ( lines.length * lineHeight );
        anchor &= ~GraphicsHelper.ANCHOR_BOTTOM;
      }
      // set anchor to be top-aligned...
      anchor &= ~GraphicsHelper.ANCHOR_BASELINE;
      anchor |= GraphicsHelper.ANCHOR_TOP;
    }
    for( int i = 0; i < lines.length; i++ )
    {
      drawText( graphics, lines[i], x, y + ( i * lineHeight ), anchor );
    }
    return lines.length;
  }
  
  public static Image createImage( final byte[] tmpData, final int offset, final int length )
  {
    return Image.createImage( tmpData, offset, length );
  }
  
  public static void drawRoundRect( final Graphics graphics, final int rx, final int ry, final int rwidth, final int rheight, final int arcWidth, final int arcHeight )
  {
    if( ( rwidth <= 0 ) || ( rheight <= 0 ) )
    {
      // Don't draw anything with zero or negative size.
      return;
    }
    // Width and height are each increased by a value from GameApplication.getWhileRunValue, using
    // keys 4 and 5 here and 6 and 7 in fillRoundRect.
    graphics.drawRoundRect( rx, ry, rwidth + GameApplication.getWhileRunValue( 4 ), rheight + GameApplication.getWhileRunValue( 5 ), arcWidth, arcHeight );
  }
  
  public static void fillRoundRect( final Graphics graphics, final int rx, final int ry, final int rwidth, final int rheight, final int arcWidth, final int arcHeight )
  {
    if( ( rwidth <= 0 ) || ( rheight <= 0 ) )
    {
      // Don't draw anything with zero or negative size.
      return;
    }
    graphics.fillRoundRect( rx, ry, rwidth + GameApplication.getWhileRunValue( 6 ), rheight + GameApplication.getWhileRunValue( 7 ), arcWidth, arcHeight );
  }
  
}
