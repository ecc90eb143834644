/*
 * Runs a starfield. Each particle has a speed and a 3D position, moves toward the viewer every
 * frame, and is drawn as a 2-pixel square that grows brighter as it nears. All state is static,
 * and draw does nothing until start has set active. Each particle takes GC_SIZE ints in GC_Obj3d,
 * at offsets GC_T, GC_X, GC_Y and GC_Z.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;

class DParticle {
	
    /* les constantes de structure d'un element */
    public static boolean active = false;
    public static int screenwidth = 0 , screenheight = 0;    
    public static int GC_screenDepth;
    public static int GC_maxX,GC_maxY;
    public static int GC_xOffset,GC_yOffset;
    public static int GC_genere,GC_Camx, GC_Camy, GC_Camz,GC_Speed;
    public static int GC_MAX;
    public static int[]	GC_Obj3d;
    public static final int GC_SIZE=4 ;
    public static final int GC_T=0;
    public static final int GC_X=1;
    public static final int GC_Y=2;
    public static final int GC_Z=3;

	public void DParticle(){}
    
    public static void start(int max, int screenwidth, int screenheight) {
    	
    	DParticle.screenwidth = screenwidth;
    	DParticle.screenheight = screenheight;
    	
    	GC_MAX = max;
    	
    	GC_Obj3d = new int[GC_MAX * GC_SIZE];
    	
    	int Cld = 0;
    	for (int ind = 0 ; ind < GC_MAX ; ind++){
           GC_Obj3d[Cld+GC_T] = Utils.Dice(1,4)+3;
           GC_Obj3d[Cld+GC_X] = (Utils.Dice(1,100)-50);
           GC_Obj3d[Cld+GC_Y] = (Utils.Dice(1,100)-50);
           GC_Obj3d[Cld+GC_Z] = (Utils.Dice(1,254)+1);
    	   Cld += GC_SIZE;
        }
        GC_Camx=0;
        GC_Camy=0;
        GC_Camz=0;
        GC_Speed=8;
        GC_screenDepth=256;
        GC_maxX = screenwidth;
        GC_maxY = screenheight;
        GC_xOffset = GC_maxX >> 1;
        GC_yOffset = GC_maxY >> 1;
        active = true;
    }
    public static void draw(Graphics g) {
    	
    	if (!active) return;
    	
    	int Cld = 0;
        for (int ind = 0 ; ind < GC_MAX ; ind++){
            int _3dx = GC_Obj3d[Cld+GC_X];
            int _3dy = GC_Obj3d[Cld+GC_Y];
            int _3dz = GC_Obj3d[Cld+GC_Z];
            
            // Depth drops by the particle's speed. At 10 or less, the particle is respawned at
            // depth 255 with a wider x and y spread of Utils.Dice(1,300) minus 150.
            _3dz-=GC_Obj3d[Cld+GC_T];
            if (_3dz<= 10){
                GC_Obj3d[Cld+GC_X] = (Utils.Dice(1,300)-150);
                GC_Obj3d[Cld+GC_Y] = (Utils.Dice(1,300)-150);
                GC_Obj3d[Cld+GC_Z] = 255;
                _3dz=255;
            }
           
            // Perspective divide around the screen centre: x 40 at depth 128 lands 40*256/128 = 80
            // pixels right of centre.
            int _2dx = GC_xOffset+(_3dx-GC_Camx)*GC_screenDepth/_3dz;
            int _2dy = GC_yOffset+(_3dy-GC_Camy)*GC_screenDepth/_3dz;

            GC_Obj3d[Cld+GC_Z] = _3dz;

            // The grey level is 256 minus depth, packed into all three channels. Depth is above 10
            // here, so the level stays below 246 and distant particles are darker.
            _3dz = 256-_3dz;
            g.setColor( (_3dz<<16)+(_3dz<<8)+_3dz);
            g.fillRect(_2dx,_2dy,2,2);
            
            Cld += GC_SIZE;
        }
    }

}
