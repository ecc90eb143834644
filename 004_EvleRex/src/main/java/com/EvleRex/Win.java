/*
 * Draws a framed text window on a MIDP Graphics context, either as a flat filled box or as a skin
 * of tiled images. Win_Init loads ten skin images and caches their sizes, and it must run before a
 * skinned draw or the border metrics return anything but zero. Win_SetPosSize fixes the geometry,
 * Win_Activate gates drawing, and each Win_Draw computes the inner text rectangle in the public
 * Print fields before the bitmap font lays out and paints the string at IdTexte in
 * GameCanvas.RText. Win_Free drops the image references.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Win {

    /**
     * Indexed by the position constants below; null before Win_Init and after Win_Free.
     */
    private Image[] images;
    private int posx;
    private int posy;
    /**
     * Outer size in pixels, border included; the text area is derived from it on each draw.
     */
    private int width;
    private int height;
    /**
     * L'ancre de la fenetre
     */
    private int anchor;

    /**
     * Type de la bordure de la fenetre
     */
    private int bordertype;
    /**
     * gére l'état d'affichage de la fenetre sur l'ecran
     */
    private boolean activate;
    /**
     * dimention de la region ou on va ecrire le texte
     */
    private int region_width;
    /**
     * Set to the window size by Win_SetPosSize and narrowed only by a later Win_SetRegion; passed
     * unchanged to the font paint call.
     */
    private int region_height;
    /**
     * COLOR thème
     */
    private int color_border;
    /*
     *  couleur du bas de la fenetre 
     */
    private int color_border_light;
    /**
     * Colours are 0xRRGGBB values set in Win_Init and used only by the flat border.
     */
    private int color_fill;
    private int m_r_w;//width de patern_right
    private int m_r_h;//heigh de patern_right
    private int m_l_w;//width de patern_left
    private int m_l_h;//heigh de patern_left
    private int m_c_w;//width de patern_center
    private int m_c_h;//height de patern_center
    private int t_c_w;//width de table_center
    private int t_c_h;//height de table_center
    private int b_c_w;//width de bord_center
    private int b_c_h;//height de bord_center 
    private int t_l_w;//width de table_left
    private int t_l_h;//height de table_left
    private int b_l_w;//width de bord_left
    private int b_l_h;//heigh de bord_left	
    private int t_t_w;//width de table_top
    private int t_t_h;//height de table_top
    private int b_r_w;//width de bord_right
    private int b_r_h;//heigh de bord_right
    private int t_r_w;//width de table_right
    private int t_r_h;//height de table_right
    private int game_font_height;
    /**
     * Text rectangle written by every Win_Draw and read by drawText; before the first draw all
     * four are zero.
     */
    public int Print_Coord_X;
    public int Print_Coord_Y;
    public int Print_Size_X;
    public int Print_Size_Y;
    /**
     * Index into GameCanvas.RText of the string the window shows.
     */
    public int IdTexte;
//constant
    private static final int NB_SKIN = 10;
    /**
     * Slots in the images array; SCROLL holds the up arrow in its top half and the down arrow in
     * its bottom half.
     */
    private static final int TOP_CENTER = 0;
    private static final int TOP_RIGHT = 1;
    private static final int MIDDLE_RIGHT = 2;
    private static final int BOTTOM_RIGHT = 3;
    private static final int BOTTOM_CENTER = 4;
    private static final int BOTTOM_LEFT = 5;
    private static final int MIDDLE_LEFT = 6;
    private static final int TOP_LEFT = 7;
    private static final int MIDDLE_CENTER = 8;
    private static final int SCROLL = 9;
    /**
     * Only BORDER_FLAT selects the flat box; any other bordertype value draws the skinned frame.
     */
    private static final int BORDER_FULL = 0;
    private static final int BORDER_FLAT = 1;

    /**
     * Every skin image is loaded with the same second argument, 4; the sizes cached afterwards
     * drive all tiling and inset maths, and bordertype is reset to the skinned frame.
     */
    public void Win_Init() {
        images = new Image[NB_SKIN];
        color_border = 0x404040;
        color_fill = 0xa0a0a0;
        color_border_light = 0x909090;

        int i = 4;
        images[TOP_CENTER] = ResourceLoader.loadImageBank(45, i);
        images[TOP_RIGHT] = ResourceLoader.loadImageBank(46, i);
        images[MIDDLE_RIGHT] = ResourceLoader.loadImageBank(47, i);
        images[BOTTOM_RIGHT] = ResourceLoader.loadImageBank(48, i);
        images[BOTTOM_CENTER] = ResourceLoader.loadImageBank(49, i);
        images[BOTTOM_LEFT] = ResourceLoader.loadImageBank(50, i);
        images[MIDDLE_LEFT] = ResourceLoader.loadImageBank(51, i);
        images[TOP_LEFT] = ResourceLoader.loadImageBank(52, i);
        // The centre tile is rebuilt with its alpha scaled by 0x80 out of 255, so whatever is
        // behind the window shows through the fill.
        images[MIDDLE_CENTER] = createAlphaImage(ResourceLoader.loadImageBank(53, i), 0x80);
        images[SCROLL] = ResourceLoader.loadImageBank(54, i);

        m_r_w = Utils.ImGetWidth(images[MIDDLE_RIGHT]);
        m_r_h = Utils.ImGetHeight(images[MIDDLE_RIGHT]);
        m_l_w = Utils.ImGetWidth(images[MIDDLE_LEFT]);
        m_l_h = Utils.ImGetHeight(images[MIDDLE_LEFT]);
        m_c_w = Utils.ImGetWidth(images[MIDDLE_CENTER]);
        m_c_h = Utils.ImGetHeight(images[MIDDLE_CENTER]);
        t_c_w = Utils.ImGetWidth(images[TOP_CENTER]);
        t_c_h = Utils.ImGetHeight(images[TOP_CENTER]);
        b_c_w = Utils.ImGetWidth(images[BOTTOM_CENTER]);
        b_c_h = Utils.ImGetHeight(images[BOTTOM_CENTER]);
        t_l_w = Utils.ImGetWidth(images[TOP_LEFT]);
        t_l_h = Utils.ImGetHeight(images[TOP_LEFT]);
        b_l_w = Utils.ImGetWidth(images[BOTTOM_LEFT]);
        b_l_h = Utils.ImGetHeight(images[BOTTOM_LEFT]);
        t_t_w = Utils.ImGetWidth(images[TOP_RIGHT]);
        t_t_h = Utils.ImGetHeight(images[TOP_RIGHT]);
        b_r_w = Utils.ImGetWidth(images[BOTTOM_RIGHT]);
        b_r_h = Utils.ImGetHeight(images[BOTTOM_RIGHT]);
        t_r_w = Utils.ImGetWidth(images[TOP_RIGHT]);
        t_r_h = Utils.ImGetHeight(images[TOP_RIGHT]);

        // Font height sets the flat border's bottom band and the row used by drawInfo.
        game_font_height = GameCanvas.font.Fontheight();
        bordertype = 0;
    }

    /**
     * Scales the alpha byte of every pixel by alpha / 255 and keeps its RGB, so fully transparent
     * pixels stay transparent: 0xFF336699 with alpha 0x80 becomes 0x80336699.
     */
    public Image createAlphaImage(Image image, int alpha) {
        int width = image.getWidth();
        int height = image.getHeight();

        // One ARGB int per pixel, so memory grows with width times height.
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);

        for (int i = 0; i < rgb.length; i++) {
            // The unsigned shift keeps the alpha byte positive; a signed shift would make any
            // alpha of 0x80 or more negative before scaling.
            rgb[i] = (rgb[i] & 0x00FFFFFF) | (((rgb[i] >>> 24) * alpha / 255) << 24);
        }

        // Passing true keeps the per-pixel alpha in the new image.
        return Image.createRGBImage(rgb, width, height, true);
    }

    public void Win_Free() {
        // Returns at once when already freed, so a second call does nothing.
        if (images == null) {
            return;
        }
        for (int i = 0; i < NB_SKIN; i++) {
            if (images[i] != null) {
                images[i] = null;
            }
        }
        images = null;
    }

    /**
     * While inactive, Win_Draw and drawUpandDown return without drawing.
     */
    public void Win_Activate(boolean activate) {
        this.activate = activate;
    }

    public boolean Win_GetActivate() {
        return activate;
    }

    /**
     * Also resets the text region to the full window, so Win_SetRegion must come after this call
     * to narrow it.
     */
    public void Win_SetPosSize(int posx, int posy, int width, int height,
            int anchor) {
        this.posx = posx;
        this.posy = posy;
        this.width = width;
        this.height = height;
        this.anchor = anchor;
        region_width = width;
        region_height = height;
    }

    public void Win_SetRegion(int region_width, int region_height) {
        this.region_width = region_width;
        this.region_height = region_height;
    }

    public void Win_SetTexte(int id) {
        IdTexte = id;
    }

    /**
     * Flat border is one pixel per side, hence 2; the skinned frame uses both side tile widths,
     * for example 8 plus 8 gives 16.
     */
    public int Win_Get_Border_Width() {
        if (bordertype == BORDER_FLAT) {
            return 2;
        } else {
            return m_l_w + m_r_w;
        }
    }

    public int Win_Get_Border_Height() {
        if (bordertype == BORDER_FLAT) {
            return 2;
        } else {
            return t_c_h + b_c_h;
        }
    }

    /**
     * In flat mode the bottom band is one font height tall; in skinned mode it is the bottom tile
     * height.
     */
    public int Win_Get_Border_Down() {
        if (bordertype == BORDER_FLAT) {
            return game_font_height;
        } else {
            return b_c_h;
        }
    }

    public void Win_SetBorderType(int type) {
        bordertype = type;
    }

    /**
     *
     * @param g le contexte graphique
     * @param reparse pour reparser la chaine
     * @param isTrue pour afficher l'invite en bas de la fenetre
     */
    public void Win_Draw(Graphics g, boolean reparse, boolean isTrue) {
        if (!activate) {
            return;
        }

        // Flat mode: fill, lighter bottom band, outlines, then text one pixel inside. With posy
        // 10, height 100 and font height 12, the band fills from y 99 for 11 rows, its top line
        // sits at y 98, and Print_Size_Y is 88.
        if (bordertype == BORDER_FLAT) {
            Utils.FillRectColor(g, posx, posy, width, height,
                    color_fill);
            Utils.FillRectColor(g, posx, posy + height - Win_Get_Border_Down() + 1, width,
                    Win_Get_Border_Down() - 1, color_border_light);
            Utils.DrawRectColor(g, posx, posy, width, height,
                    color_border);
            Utils.DrawRectColor(g, posx, posy + height - Win_Get_Border_Down(), width,
                    Win_Get_Border_Down() - 1, color_border);
            Print_Coord_X = posx + 1;
            Print_Coord_Y = posy + 1;
            Print_Size_X = width - Win_Get_Border_Width();
            Print_Size_Y = height - Win_Get_Border_Down();
            // Only when reparse is set is the string laid out again at the current Print_Size_X;
            // otherwise drawText paints with no new layout call.
            if (reparse) {
                GameCanvas.font.CreateStringRegion(GameCanvas.RText[IdTexte].toCharArray(), Print_Size_X, true);
            }
            drawText(g, GameCanvas.font);
            if (isTrue) {
                drawInfo(g);
            }
            return;
        }

        // The clip is saved here so the narrower clips below can be set freely and restored with
        // PopClip.
        Utils.PushClip(g);

        int yy;
        int RellX = posx;
        int RellY = posy;
        int RellW = width;
        int RellH = height;
        int ClipW = width;
        int ClipH = height;

        // Inner area excludes both side tiles and the bottom tile; text starts below the top tile.
        // With posx 0, posy 0, width 120, height 80, side tiles 8 wide and top and bottom tiles 10
        // high, text goes at (8,10) with size 104x60.
        RellX = posx + m_l_w;
        RellY = posy;
        RellW = posx + width - m_r_w - RellX;
        RellH = posy + height - b_c_h - RellY;
        Print_Coord_X = RellX;
        Print_Coord_Y = RellY + t_c_h;
        Print_Size_X = RellW;
        Print_Size_Y = RellH - t_c_h;
        // Clipping to the inner area trims the last row and column of centre tiles where they
        // overrun the frame.
        Utils.SetRelClip(g, RellX, RellY + t_c_h, RellW, RellH - t_c_h);

        yy = posx + m_r_w;
        // Centre tiles are laid from the inner corner in steps of their own size until they pass
        // the inner right and bottom edges.
        for (int i = m_l_w; i < width - m_r_w; i += m_c_w) {
            for (int j = t_c_h; j < height - b_c_h; j += m_c_h) {
                Utils.DrawImage(g, images[MIDDLE_CENTER], posx + i, posy + j);
            }
        }

        RellX = posx;
        RellY = posy;
        // The clip stops short of the right column, so top and bottom edge tiles, whose loop may
        // run past the width, cannot spill beyond it.
        RellW = ClipW - m_r_w;
        RellH = height;
        Utils.SetRelClip(g, RellX, RellY, RellW, RellH);

        //bord centre
        for (int i = m_l_w; i <= width; i += b_c_w) {
            Utils.DrawImage(g, images[TOP_CENTER], i + posx, posy);
            Utils.DrawImage(g, images[BOTTOM_CENTER], i + posx,
                    height - b_c_h + posy);
        }

        RellX = posx;
        RellY = posy;
        RellW = ClipW;
        RellH = ClipH - b_c_h;
        // Trimming the bottom tile height keeps the side tiles above the bottom corners; both
        // sides step by the right tile height.
        Utils.SetRelClip(g, RellX, RellY, RellW, RellH);

        //cote droit et gauche
        for (int i = t_l_h; i <= height - b_l_h; i += m_r_h) {
            Utils.DrawImage(g, images[MIDDLE_LEFT], posx, i + posy);
            Utils.DrawImage(g, images[MIDDLE_RIGHT], width - m_r_w + posx, i
                    + posy);
        }

        //retoure le clip a la normale
        Utils.SetRelClip(g, RellX, RellY, ClipW, ClipH);

        //pour les angles
        Utils.DrawImage(g, images[TOP_RIGHT], width - t_r_w + posx, posy);
        // Corners go on last, with the clip widened back to the whole window, covering the ends of
        // the edge tiles; each is aligned to its corner by its own width and height.
        Utils.DrawImage(g, images[BOTTOM_RIGHT], width - b_r_w + posx, height
                - b_r_h + posy);
        Utils.DrawImage(g, images[BOTTOM_LEFT], posx, height - b_l_h + posy);
        Utils.DrawImage(g, images[TOP_LEFT], posx, posy);

        // The clip is restored before text is painted, so the edge clips above do not cut the
        // text.
        Utils.PopClip(g);

        if (reparse) {
            GameCanvas.font.CreateStringRegion(GameCanvas.RText[IdTexte].toCharArray(), Print_Size_X, true);
        }
        drawText(g, GameCanvas.font);
        if (isTrue) {
            drawInfo(g);
        }
    }

    /**
     * Uses the rectangle left by the last Win_Draw, so it must follow a draw to land inside the
     * frame.
     */
    public void drawText(Graphics g, BitmapFont font) {
        font.RegionText_Paint(g, Print_Coord_X, Print_Coord_Y, Print_Size_X, Print_Size_Y, 2, region_width, region_height);
    }

    /**
     * permet d'afficher une fléche en haut et une autre en bas
     *
     * @param g le contexte graphique
     * @param isUpActive active la fléche vers le haut si c' est TRUE
     * @param isDownActive ...active la fléche vers le bas si c' est TRUE
     */
    public void drawUpandDown(Graphics g, boolean isUpActive, boolean isDownActive) {
        // Draws nothing while the window is inactive or after Win_Free.
        if (!Win_GetActivate()) {
            return;
        }

        if (images == null) {
            return;
        }

        int l_img_width = Utils.ImGetWidth(images[SCROLL]);
        // Half the SCROLL image height, since the two arrows are stacked in it.
        int l_img_height = (Utils.ImGetHeight(images[SCROLL]) >> 1);

        // Arrows sit in the bottom border just left of the bottom-right corner, centred in the
        // bottom tile height. With posy 0, height 80, bottom tile 10 high and arrow image 8 high,
        // the up arrow is at y 71 and the down arrow at y 75.
        int l_imgClipX = posx + width - b_r_w - l_img_width;
        int l_imgPosY = (posy + height - b_c_h + ((b_c_h - (l_img_height << 1)) >> 1));
        int l_imgClip2Y = l_imgPosY + l_img_height;

        if (isUpActive) {
            Utils.DrawRegion(g, images[SCROLL], l_imgClipX, l_imgPosY, 0, 0, l_img_width, l_img_height);
        }
        if (isDownActive) {
            Utils.DrawRegion(g, images[SCROLL], l_imgClipX, l_imgClip2Y, 0, l_img_height, l_img_width, l_img_height);
        }

    }

    public void drawInfo(Graphics g) {
        int x = (width);
        // One font height above the window's last pixel row: with posy 10, height 100 and font
        // height 12, y is 97; drawing starts at screen x 0.
        int y = (posy + height - 1 - game_font_height);
        GameCanvas.font.PutPress5(g, 0, y);
    }

}
