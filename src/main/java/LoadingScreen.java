/*
 * Draws a loading screen: a black background with colored bands around a center line, a white logo
 * built from packed rectangle runs, a framed progress bar and optional text lines from application
 * properties. setup must run first, because it stores the screen size and computes every position,
 * and paint returns at once while the stored width is still 0. The full background is drawn only
 * while the dirty flag is set, which setup and invalidate do; every later paint only refills the
 * bar to the current progress.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

class LoadingScreen {
    
    // Logo runs: height in bits 24-31, width in bits 12-23, x advance in bits 0-11
    static final int[] logoRuns = {
        50393095, 117456943, 218112019, 184557651, 150999124, 16793604, 134234128, 201338882,
        67121154, 50352135, 50352137, 50356234, 117444613, 16785413, 50335767, 50335748, 184553475, 167780356,
        167780357, 167780357, 50335749, 167780359, 100667398, 16781322, 50335767, 50335748, 100667397, 134221826,
        134221833, 150999043, 167776264, 134221829, 83894281, 67112961, 50368523, 50348033, 100667410, 16781315,
        16781315, 83890179, 16785413, 16781325, 16781316, 67112963, 134225959, 100667409, 134221827, 134230022,
        83890177, 33579098, 83890187, 83890263, 83906567, 83890181, 67137605, 67121163, 67112962, 67112965,
        67112969, 67112963, 67112970, 50335747, 67112969, 16793605, 50343985, 50343948, 16809995, 16805967,
        16781375, 16781326, 16801793
    };

    /**
     * Width stays 0 until setup runs, and paint uses that as its not-ready guard.
     */
    private static int screenWidth=0, screenHeight;
    private static int barY;
    private static int barX;
    private static int centerY;
    private static int logoX;
    private static int logoY;
    private static boolean dirty=true;
    private static String[] loadingTexts;
    
    // R , G , B
    private static final int stripeColors[] = {
        0x142449,
        0x375BEB,
        0x141E3C,
        0x2D4BC4,
        0x14172E,
        0x233A9C,
        0x141021,
        0x192975,
        0x140A14,
        0x0F194E,
        0x140306,
        0x050827
    };

    public static void setup(int w, int h, MIDlet midlet) {
        int fontHeight=Font.getDefaultFont().getHeight() + 1;
        dirty = true;
        loadLoadingTexts(midlet);
        screenWidth=w;
        screenHeight = h;
        if(loadingTexts != null) {
            // Multiplying by 0xC000 and shifting right 16 takes three quarters in fixed point,
            // after reserving room for the text lines at the bottom; for h=320, a 15-pixel line
            // height and two texts, barY is (290*0xC000)>>16 = 217.
            barY = ((h-fontHeight*loadingTexts.length)*0xC000)>>16;
        } else {
            barY = (h*0xC000)>>16;
        }
        barX=(screenWidth-150)/2;
        if(loadingTexts != null) {
            // 0x8000>>16 halves the height left above the texts, so the same example gives centerY
            // 145.
            centerY = ((h - fontHeight*loadingTexts.length)*0x8000)>>16;
        } else {
            centerY = (h*0x8000)>>16;
        }
        logoX = (screenWidth-87)/2;
        logoY = centerY-7;
    }
    
    /**
     * Reads GmodeLoadingText-1, -2 and so on up to the first missing number, so a gap ends the
     * list; with no such property, or on any exception, loadingTexts stays null.
     */
    private static void loadLoadingTexts(MIDlet midlet) {
        loadingTexts = null;
        if(midlet == null) return;
        int count = 0;
        try {
            while( midlet.getAppProperty( "GmodeLoadingText-" + (1+count) ) != null) {
                count ++;
            }
            if(count == 0) return;
            loadingTexts = new String[count];
            for(int i = 0; i < count; i ++) {
	            loadingTexts[i] = midlet.getAppProperty( "GmodeLoadingText-" + (1 + i) );
            }
        } catch(Exception ex) {
            loadingTexts = null;
        }
    }
    
    public static void invalidate() {
        dirty = true;
    }
    
    public static void paint(Graphics g, int progress, int total) {
        if(screenWidth <=0 ) return;
        if(progress > total) progress = total;
        
        //Clearing the canvas
        g.setClip(0, 0, screenWidth, screenHeight);
        if(dirty) {
            Font font = Font.getDefaultFont();
            int fontHeight = font.getHeight()+1;
            g.setColor(0); g.fillRect(0, 0, screenWidth, screenHeight);
            for(int n=0;n<stripeColors.length;n++) {
                g.setColor(stripeColors[n]);
                // Row centerY±n gets color n, so the bands spread symmetrically outward, and both
                // calls hit the same row when n is 0.
                g.fillRect(0, centerY-n, screenWidth, 1);
                g.fillRect(0, centerY+n, screenWidth, 1);
            }
            g.setColor(0xffffff);
            int runX = logoX;
            int runY = logoY;
            for(int n=0;n<logoRuns.length;n++) {
                // Each run first advances x, then fills a w by h rectangle; a run with width 0
                // only moves the position.
                int x = logoRuns[n] & 0xfff;
                int w = (logoRuns[n] & 0xfff000) >>12 ;
                int h = (logoRuns[n] & 0xff000000) >>24 ;
                runX += x;
                // Positions wrap every 87 pixels into the next row: an offset of 90 from logoX
                // moves down one row and restarts 3 pixels in.
                if(runX >= logoX + 87) {
                    runY += (runX-logoX)/87;
                    runX = ((runX-logoX)%87) + logoX;
                }
                if(w!=0)
                    g.fillRect(runX, runY, w, h);
                runX += w;
                if(runX >= logoX + 87) {
                    runY += (runX-logoX)/87;
                    runX = ((runX-logoX)%87) + logoX;
                }
            }

            g.setColor(0x428CAD); g.drawRect(barX-1, barY-1, 151, 3);
            g.setColor(0x634242); g.fillRect(barX, barY, 150, 2);
         
            if(loadingTexts != null) {
                g.setFont(font);
                g.setColor(0xffffff);
                for(int n=0;n<loadingTexts.length;n++) {
                    g.drawString(loadingTexts[n],
                        screenWidth/2,
                        screenHeight-(loadingTexts.length-n)*fontHeight,
                        Graphics.HCENTER | Graphics.TOP);
                }
            }
            dirty = false;
        }
        // Drawn on every call, outside the dirty branch; progress was clamped to total above, so
        // the fill stays within the 150-pixel bar, and 30 of 60 fills 75 pixels.
        g.setColor(0x6363FF); g.fillRect(barX, barY, 150*(progress)/(total), 2);
    }
}
