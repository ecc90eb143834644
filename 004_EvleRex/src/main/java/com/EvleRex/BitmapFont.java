/*
 * Draws text with a bitmap font whose glyphs are cut from one image. Strings are handled as arrays
 * of glyph indices, not Unicode: ReverseString, read from the font file, gives the character at
 * each index, and MakeReverseString and ReturnString convert between the two forms. The aligned,
 * label and wrapped-text painters all call drawString, which leaves the drawn box in the public
 * Ret_* fields. CreateStringRegion wraps long text into the static TEXTE lines, and
 * RegionText_Paint draws them in a clipped box that scrolls through the static Menu_Scroll state.
 */
package com.EvleRex;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
    public static final int CHAR_SPACE=0;
    public static final int CHAR_LF = 1;
    
    /**
     * Added after every glyph width, so neighbouring glyphs overlap by two pixels. Stringwidth and
     * CharWidth include it.
     */
    private int fonthspacing = -2;
    private int fontheight = 0;

    // Character map
    private short[][] m_characterMap = null;
    
    private Image m_fontImage;
    
    private Image img_select;
    
    private Image img_minikey;
    
    /**
     * Screen bounds of the last drawString call: the left edge less the border, the top, the width
     * plus both borders less one, and the font height.
     */
    public int Ret_Posx;
    public int Ret_Posy;
    public int Ret_Sizex;
    public int Ret_Sizey;
    
    private int _firstposy;
    
    /**
     * When true, drawString hides its text whenever the low three bits of GameCanvas.Flash are 4
     * to 7, so the text blinks.
     */
    public boolean Flash;
    
    /**
     * Lines from the last CreateStringRegion, shared by every instance. They stay cached until
     * DeleteStringRegion sets TEXTE to null.
     */
    static char[][] TEXTE;
    static int Menu_Scroll = 0;
    static int Menu_Scroll_Delta = 0;
    
    public String ReverseString;
    public int Mini_sizex;
    public int Mini_sizey;
    /**
     * Glyph indices of '[' and of '1' to '9' and 'a' in ReverseString. In drawString, a '[' glyph
     * followed by one of these draws icon 0 to 9 from the soft-key image.
     */
    public int Mini_tag;
    public int Mini_a;
    public int Mini_b;
    public int Mini_c;
    public int Mini_d;
    public int Mini_e;
    public int Mini_f;
    public int Mini_g;
    public int Mini_h;
    public int Mini_i;
    public int Mini_j;
    
    /**
     * Reads the font file, then loads the selector and soft-key images only if they are not loaded
     * yet. The soft-key image holds ten icons side by side, so a 200-pixel-wide image gives
     * 20-pixel icons. Any exception is swallowed.
     */
    public void loadFontMap(String path) {
        try {
            // Open font binary
            InputStream in = ResourceLoader.openResource(path);
            DataInputStream dataIn = new DataInputStream(in);

            // Load the font map
            loadFontMap(dataIn);

            //close streams
            dataIn.close();
            
            if (img_select == null) img_select = ResourceLoader.loadImageBank(59,4);
            if (img_minikey == null) img_minikey = GameCanvas.LoadPng("/fontsoftkey.png");
            Mini_sizex = Utils.ImGetWidth(img_minikey)/10; 
            Mini_sizey = Utils.ImGetHeight(img_minikey);
            
            Mini_tag = ReverseString.indexOf("[");
            Mini_a =  ReverseString.indexOf("1");
            Mini_b =  ReverseString.indexOf("2");
            Mini_c =  ReverseString.indexOf("3");
            Mini_d =  ReverseString.indexOf("4");
            Mini_e =  ReverseString.indexOf("5");
            Mini_f =  ReverseString.indexOf("6");
            Mini_g =  ReverseString.indexOf("7");
            Mini_h =  ReverseString.indexOf("8");
            Mini_i =  ReverseString.indexOf("9");
            Mini_j =  ReverseString.indexOf("a");
            
        } catch(Exception e) {
        }
    }

    /**
     * Expected layout: a UTF string for ReverseString, the font height, a glyph count, then x, y,
     * width and height shorts for each glyph, then an image length followed by that many bytes of
     * encoded image.
     */
    private void loadFontMap(DataInputStream dataIn) {
        if(dataIn==null)
        {
          return;
        }

        try
        {
        	ReverseString = dataIn.readUTF();
        	
            fontheight = dataIn.readShort();

            // Read character count
            short characterCount = dataIn.readShort();

            // Initialize map and widths
            m_characterMap = new short[characterCount][4];

            // Load character positions in map and widths
            for(int index=0;index < characterCount;index++)
            {
                short x = dataIn.readShort();
                short y = dataIn.readShort();
                short w = dataIn.readShort();
                short h = dataIn.readShort();
                m_characterMap[index][0] = x;
                m_characterMap[index][1] = y;
                m_characterMap[index][2] = w;
                m_characterMap[index][3] = h;
            }

            // Load image
            short imgDataLen = dataIn.readShort();
            byte[] imgData = new byte[imgDataLen];
            dataIn.readFully(imgData,0,imgDataLen);
            m_fontImage = Image.createImage(imgData, 0, imgData.length);
            Flash = false;

        } catch(Exception e) {}
    }

    public void drawString(Graphics g, char[] c, int cx, int cy, boolean select)
    {
        int index=0;
        int count = c.length;
        int ind;
        char character;
        
        int largeur = Stringwidth(c);
        
        int border = Const.FONT_SELECTOR_BORDER;
        
        int Image_width;
        int Image_heigth;
    
        // The selector is stretched to fit: the left half of the box comes from the image's left
        // edge and the right half from its right edge. For largeur 40 and border 4, Image_border
        // is 24, so the pieces cover cx-4 to cx+20 and cx+20 to cx+44.
        int Image_border = largeur/2 + border;
        int Select_border = 0;
    
        if (select) {
        	Image_width = Utils.ImGetWidth(img_select);
        	Image_heigth = Utils.ImGetHeight(img_select);
        	
            Utils.DrawRegion(g, img_select, cx - border                	, cy, 0, 0, Image_border, Image_heigth);
            Utils.DrawRegion(g, img_select, cx - border + Image_border, cy, Image_width - Image_border , Select_border, Image_border, Image_heigth);
        }
        
        Ret_Sizey = fontheight;
        Ret_Posx = cx - border;
        Ret_Posy = cy;
        Ret_Sizex = largeur + border + border - 1;
        
        // Blink-off phase: the box is still reported in screen coordinates, but no glyph is drawn.
        // The selector above has already been drawn.
        if ((((GameCanvas.Flash & 7) > 3) && Flash)){
        	Ret_Posx += GameCanvas.ScreenGetPosx();
            Ret_Posy += GameCanvas.ScreenGetPosy();
        	return;
        }
        
        // Places each icon so that its bottom lines up with the bottom of the font height.
        int hcentre = fontheight - Mini_sizey;
        // ind counts loop steps and index reads the array. An icon uses two entries, so both
        // counters are advanced once more inside that branch.
        for (ind = 0 ; ind < count ; ind++){
        	character = c[index];
        	
	        // A '[' in the last position skips this branch and is drawn as a plain glyph.
	        if (character == Mini_tag && index + 1 < count){
	        	index++;
				character = c[index];
	        	if (character == Mini_a){
		        	Utils.DrawRegion(g, img_minikey, cx, cy+hcentre, Mini_sizex * 0 	, 0, Mini_sizex, Mini_sizey);
		        	cx = cx + Mini_sizex + fonthspacing;
		        	index++;
		        	ind++;
	        	}else if (character == Mini_b){
		        	Utils.DrawRegion(g, img_minikey, cx, cy+hcentre, Mini_sizex * 1 	, 0, Mini_sizex, Mini_sizey);
		        	cx = cx + Mini_sizex + fonthspacing;
		        	index++;
		        	ind++;
	        	}else if (character == Mini_c){
		        	Utils.DrawRegion(g, img_minikey, cx, cy+hcentre, Mini_sizex * 2 	, 0, Mini_sizex, Mini_sizey);
		        	cx = cx + Mini_sizex + fonthspacing;
		        	index++;
		        	ind++;
	        	}else if (character == Mini_d){
		        	Utils.DrawRegion(g, img_minikey, cx, cy+hcentre, Mini_sizex * 3 	, 0, Mini_sizex, Mini_sizey);
		        	cx = cx + Mini_sizex + fonthspacing;
		        	index++;
		        	ind++;
	        	}else if (character == Mini_e){
		        	Utils.DrawRegion(g, img_minikey, cx, cy+hcentre, Mini_sizex * 4 	, 0, Mini_sizex, Mini_sizey);
		        	cx = cx + Mini_sizex + fonthspacing;
		        	index++;
		        	ind++;
	        	}else if (character == Mini_f){
		        	Utils.DrawRegion(g, img_minikey, cx, cy+hcentre, Mini_sizex * 5 	, 0, Mini_sizex, Mini_sizey);
		        	cx = cx + Mini_sizex + fonthspacing;
		        	index++;
		        	ind++;
	        	}else if (character == Mini_g){
		        	Utils.DrawRegion(g, img_minikey, cx, cy+hcentre, Mini_sizex * 6 	, 0, Mini_sizex, Mini_sizey);
		        	cx = cx + Mini_sizex + fonthspacing;
		        	index++;
		        	ind++;
	        	}else if (character == Mini_h){
		        	Utils.DrawRegion(g, img_minikey, cx, cy+hcentre, Mini_sizex * 7 	, 0, Mini_sizex, Mini_sizey);
		        	cx = cx + Mini_sizex + fonthspacing;
		        	index++;
		        	ind++;
	        	}else if (character == Mini_i){
		        	Utils.DrawRegion(g, img_minikey, cx, cy+hcentre, Mini_sizex * 8 	, 0, Mini_sizex, Mini_sizey);
		        	cx = cx + Mini_sizex + fonthspacing;
		        	index++;
		        	ind++;
	        	}else if (character == Mini_j){
		        	Utils.DrawRegion(g, img_minikey, cx, cy+hcentre, Mini_sizex * 9 	, 0, Mini_sizex, Mini_sizey);
		        	cx = cx + Mini_sizex + fonthspacing;
		        	index++;
		        	ind++;
	        	}else{
			        // Not an icon code, so the '[' itself is drawn. index now points at the
			        // following character, which the next step draws normally.
			        character = c[index - 1];
			        // Draw character
			        Utils.DrawRegion(g, m_fontImage, cx, cy, m_characterMap[character & 0xFFFF][0]&0xffff,
			                m_characterMap[character & 0xFFFF][1]&0xffff, m_characterMap[character & 0xFFFF][2]&0xffff,
			                m_characterMap[character & 0xFFFF][3]&0xffff);
			        
			        // Increment x coord
			        cx += m_characterMap[character & 0xFFFF][2] + fonthspacing;
	        	}
	        
	        }else{
		        // Draw character
		        Utils.DrawRegion(g, m_fontImage, cx, cy, m_characterMap[character & 0xFFFF][0]&0xffff,
		                m_characterMap[character & 0xFFFF][1]&0xffff, m_characterMap[character & 0xFFFF][2]&0xffff,
		                m_characterMap[character & 0xFFFF][3]&0xffff);
		        
		        // Increment x coord
		        cx += m_characterMap[character & 0xFFFF][2] + fonthspacing;
		        
		        index++;
	        }
        }
        
        // Converts Ret_Posx and Ret_Posy to screen coordinates by adding the screen offset from
        // GameCanvas.
        Ret_Posx += GameCanvas.ScreenGetPosx();
        Ret_Posy += GameCanvas.ScreenGetPosy();
    }
    
    /**
     * Shifts cx before drawing. STRING_CENTER adds half the spare width, STRING_RIGHT adds all of
     * it, and any other value leaves cx unchanged. For width 176 and text 40 wide, centring adds
     * 68. height is not read.
     */
    public void drawString(Graphics g, char[] c, int cx, int cy, int width, int height, int aligne, boolean select)
    {

        int largeur = Stringwidth(c);

        switch (aligne){
        case Const.STRING_CENTER:
        	cx += (width - largeur) >> 1;
        	break;
        case Const.STRING_RIGHT:
        	cx = cx + (width - largeur);
        	break;
        }
        
        drawString(g, c, cx, cy, select);
    }

    /**
     * Uses the same alignment as the overload above, for a label read by id through
     * GameCanvas.ReadLabel.
     */
    public void drawStringIndex(Graphics g, int txt, int cx, int cy, int width, int height, int aligne, boolean select)
    {
        char[] c = GameCanvas.ReadLabel(txt).toCharArray();
        
        int largeur = Stringwidth(c);
        
        switch (aligne){
        case Const.STRING_CENTER:
        	cx += (width - largeur) >> 1;
        	break;
        case Const.STRING_RIGHT:
        	cx = cx + (width - largeur);
        	break;

        }
        
        drawString(g, c, cx, cy, select);
    }

    /**
     * Adds glyph width plus spacing for each entry, then takes back the spacing after the last
     * one. Widths 6, 5 and 7 give 4+3+5+2 = 14. An empty array gives 2.
     */
    public int Stringwidth(char[] _c)
    {
        int index=0;
        int count = _c.length;
        char character;
        int retour = 0;
        for (int ind = 0 ; ind < count ; ind++){
        	character = _c[index];
            retour += m_characterMap[character & 0xFFFF][2] + fonthspacing;
            index++;
        }
        retour -= fonthspacing;
        
        return retour;
    }
    
    public int Fontheight()
    {
        return fontheight;
    }
    
    /**
     * char_id is a glyph index, not a Unicode value.
     */
    public int CharWidth(int char_id)
    {
    	return m_characterMap[char_id][2] + fonthspacing;
    }
    
    public void SetFlash(boolean _iSet)
    {
    	Flash = _iSet;
    }
    
    /**
     * Draws label PRESSER_5 blinking and centred across the screen width, with the selector. Flash
     * is reset afterwards so later strings do not blink.
     */
    public void PutPress5 (Graphics g , int posx , int posy){
    	SetFlash(true);
    	drawStringIndex(g, Const.PRESSER_5 , posx , posy, GameCanvas.ScreenGetWidth(), GameCanvas.ScreenGetHeight(), Const.STRING_CENTER, true);
    	SetFlash(false);
     }
    
    public void BPutPress5 (Graphics g , int posx , int posy){
    	SetFlash(true);
    	drawStringIndex(g, Const.PRESSER_5 , posx , posy, GameCanvas.ScreenGetWidth(), GameCanvas.ScreenGetHeight(), Const.STRING_CENTER, true);
    	SetFlash(false);
     }
    
    public void ResetScroll(){
		Menu_Scroll = 0;
		Menu_Scroll_Delta = 0;
	}    
    
    /**
     * Clearing TEXTE makes the next CreateStringRegion wrap new text instead of returning the
     * cached height.
     */
    public void DeleteStringRegion() {
    	if (TEXTE != null) {
    		for (int ligne = 0 , maxligne = TEXTE.length ; ligne < maxligne ; ligne++){
    			TEXTE[ligne] = null;
    		}
    		TEXTE = null;
    	}
    }

    // Two passes: the first counts the lines, the second fills TEXTE
    public int CreateStringRegion(char[] _Texte, int Size_W , boolean GoFirst){
		// Returns the height in pixels: font height times line count. While TEXTE is set it
		// returns that height without reading _Texte or Size_W. Null text gives one empty line. Any
		// exception returns 0.
		try {
			if (TEXTE != null)
				return Fontheight() * TEXTE.length;
			
			if (_Texte == null)
			{
				TEXTE = new char[1][0];
				return Fontheight() * TEXTE.length;
			}
			
			// Pass 0 only counts lines, and TEXTE is then sized to that count. Pass 1 repeats the
			// same walk and copies each line, so both passes must break at the same places.
			int pass = 0;
			int max_maxligne = _Texte.length;
			char Globcar;
			while (pass < 2 ){
				int nextlf = -1;
				int spacepos = -1;
				int startpos = 0;
				int width = 0;
				int carwidth;
				int car = 0;
				int maxligne = 0;
				while (car < max_maxligne){
					Globcar = _Texte[car];
					// _Texte holds glyph indices, so a space and a line feed are the glyphs
					// CHAR_SPACE and CHAR_LF.
					if (Globcar == CHAR_SPACE) spacepos = car;
					if (Globcar == CHAR_LF) nextlf = 1;
					carwidth = CharWidth(Globcar);
					// A line feed makes the break test below succeed by setting width to the full
					// line width. It also drops any space seen, so the break lands on the feed.
					if (nextlf == 1){
						width = Size_W;
						spacepos = -1;
					}
					width += carwidth;
					// Breaks once width reaches Size_W less three times the current glyph width,
					// less one. For Size_W 100 and 6-pixel glyphs that is width 87.
					if ((width + carwidth) >= (Size_W - carwidth - 1)){//dernier caractere
					
						// If a space was seen since the line start, the line ends before that
						// space and the next line starts after it. car is set back so scanning
						// resumes at the new start.
						if (spacepos != -1){
							if (pass == 1){
								TEXTE[maxligne] = new char[spacepos - startpos];
								for (int car2 = 0; car2 < spacepos - startpos ; car2++){
									TEXTE[maxligne][car2] = _Texte[startpos + car2];
								}
								maxligne++;
							}else{
								maxligne++;
							}
							startpos = spacepos + 1;
							car = startpos - 1;
							spacepos = -1;
						}else{
							// No space was seen, so the line breaks before glyph car. After a line
							// feed the feed itself is skipped; otherwise glyph car opens the next
							// line.
							if (pass == 1){
								TEXTE[maxligne] = new char[car - startpos];
								for (int car2 = 0; car2 < car - startpos ; car2++){
									TEXTE[maxligne][car2] = _Texte[startpos + car2];
								}
								maxligne++;
							}else{
								maxligne++;
							}
							if	(nextlf == 1){
								nextlf = -1;
								startpos = car + 1;
							}else{
								startpos = car;
							}
						}
						width = 0;
						int blabla = 0;
					}
					car++;
				}
				if (startpos < car){
					if (pass == 1){
						TEXTE[maxligne] = new char[car - startpos];
						for (int car2 = 0; car2 < car - startpos ; car2++){
							TEXTE[maxligne][car2] = _Texte[startpos + car2];
						}
						maxligne++;
					}else{
						maxligne++;
					}
				}
				pass++;
				if (pass == 1){
					// GoFirst resets the shared scroll so the new text shows from its top.
					TEXTE = new char[maxligne][];
					if	(GoFirst){
						Menu_Scroll = 0;
						Menu_Scroll_Delta = 0;
					}
				}
			}
		} catch (Exception ex){
			return 0;
		}
		return Fontheight() * TEXTE.length;
	}
  



	
	/**
	 * Draws TEXTE in the box at posx, posy of size width by height, treating PositionY as the
	 * content height. If the content is taller than the box, key codes 6 and 1 scroll one line
	 * down or up, but only when GameCanvas.Flash is even. Otherwise the text is centred vertically
	 * and the scroll reset. scrollup is passed as the alignment and scrolldown is not read.
	 */
	public void RegionText_Paint(Graphics g , int posx , int posy , int width , int height , int scrollup , int scrolldown , int PositionY){
		
		if (TEXTE == null) return;
		
		int maxligne = TEXTE.length;
		
		int FontSize = Fontheight();
		
		if ((PositionY - height) > 0){
			if ((GameCanvas.Flash & 1) == 0) {
				if ((GameCanvas.UserKey == 6) || (GameCanvas.AntiUserKey == 6)) {
					Menu_Scroll_Delta = FontSize;
				}else if ((GameCanvas.UserKey == 1) || (GameCanvas.AntiUserKey == 1)) {
					Menu_Scroll_Delta = -FontSize;
				}
			}
		}else{
			posy += (height - PositionY) >> 1;	
			Menu_Scroll_Delta = 0;
			Menu_Scroll = 0;
		}
		
		// Scroll is clamped to 0 through the content height less the box height, so content 120 in
		// a box 80 high allows 0 to 40. The delta is cleared on every call, so each paint moves at
		// most one line.
		int MenuEndMaxScroll = PositionY-height;
		if (MenuEndMaxScroll > 0){
			
			Menu_Scroll += Menu_Scroll_Delta;
	
			if (Menu_Scroll < 0){
				Menu_Scroll = 0;
				Menu_Scroll_Delta = 0;
			} else if (Menu_Scroll > MenuEndMaxScroll) {
				Menu_Scroll = MenuEndMaxScroll;
				Menu_Scroll_Delta = 0;
			}
			
			Menu_Scroll_Delta = 0;
			
			// The flags passed to drawUpandDown depend on the position: (false, true) at the top,
			// (true, false) at the end, and (true, true) in between.
			if (Menu_Scroll == 0) {
				GameCanvas.Windows.drawUpandDown(g, false, true);
			} else if ((Menu_Scroll > 0) && (Menu_Scroll < MenuEndMaxScroll)) {
				GameCanvas.Windows.drawUpandDown(g, true, true);
			} else {
				GameCanvas.Windows.drawUpandDown(g, true, false);
			}
		}
		
		Utils.PushClip(g);
		Utils.SetRelClip(g, posx ,  posy , width , height);
		
	    for (int ligne = 0 ; ligne < maxligne ; ligne++){
	    	int decaly = posy+ligne * FontSize - Menu_Scroll;
	    	// Only lines that overlap the box are drawn. The clip trims lines that are partly
	    	// outside it.
	    	if ((decaly > posy - FontSize) && (decaly < posy + height))
	    		drawString(g, TEXTE[ligne], posx, decaly, width, height, scrollup, false);
	    	if (ligne == 0)
	    		_firstposy = decaly;
	    }
	    
	    Utils.PopClip(g);
		
	}

	public int GetFirstPosy(){
		return _firstposy;
	}
	
	/**
	 * Maps each character to its index in ReverseString. It stops at the first character not
	 * found, which leaves the remaining entries at 0, the index CHAR_SPACE.
	 */
	public char[] MakeReverseString(String _texte){
		int lentext = _texte.length();
		char[] _atext = new char[lentext];
		int car;
		for (int ind = 0 ; ind < lentext ; ind++){
			car = ReverseString.indexOf (_texte.substring(ind,ind+1));
			if (car == -1) break;
			_atext[ind] = (char)car;
		}
		return _atext;
	}
	
	/**
	 * Inverse of MakeReverseString for a label: each glyph index becomes its character from
	 * ReverseString.
	 */
	public String ReturnString(int text){
		String sortie = "";
		char[] sentence = GetStringIndex(text);
		for (char character : sentence) {
			sortie += ReverseString.substring(character,character+1);
		}
		return sortie;
	}
	
	public char[] ConcatString (char[] text1, char[] text2)
	{
		int len1 = text1.length;
		int len2 = text2.length;
		
		char[] ret_text = new char[len1+len2];
		
		System.arraycopy(text1,0,ret_text,0,len1);
		System.arraycopy(text2,0,ret_text,len1,len2);

		return ret_text;
	}
	
	public char[] GetStringIndex(int text)
	{
		return GameCanvas.ReadLabel(text).toCharArray();
	}
	
}
