import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Abstract base class for the game canvases.
 * Provides the complete game framework including:
 * <ul>
 *   <li>Multi-language support with language selection screen</li>
 *   <li>Main menu, help, high score, sound and about screens</li>
 *   <li>Sound management (music and sound effects)</li>
 *   <li>Pause/resume functionality</li>
 *   <li>Screen state management for all game states</li>
 *   <li>Wrapped text rendering for dialog boxes</li>
 *   <li>Background threading for game loop</li>
 * </ul>
 * Subclasses provide game-specific logic through abstract methods.
 */
public abstract class MainCanvas extends GameCanvas implements Runnable {
   /** Screen states; menu entries 1..7 map directly onto the first seven */
   private static final int SCREEN_CONTINUE= 1;
   static final int SCREEN_GAME= 2;
   private static final int SCREEN_HELP= 3;
   private static final int SCREEN_HIGHSCORE= 4;
   private static final int SCREEN_SOUND= 5;
   private static final int SCREEN_ABOUT= 6;
   private static final int SCREEN_EXIT= 7;
   private static final int SCREEN_LOGO= 8;
   private static final int SCREEN_MAIN= 9;
   private static final int SCREEN_SPLASH= 10;
   private static final int SCREEN_LANGSEL= 11;

   /** Screen width in pixels */
   private int width;
   
   /** Screen height in pixels */
   private int height;
   
   /** Text strings for all UI labels (populated from the language file) */
   protected static final String[] texts = new String[23];
   
   /** File paths to language files (each file contains 23 UTF strings) */
   private static String[] langPaths= {"/lan/lang.en"};
   
   /** Indices of available languages */
   private int[] langIndex= {-1, -1, -1, -1, -1};
   
   /** Number of available languages */
   private int langCount= 0;

   /** Diamonds held; each one lets a lost run go on */
   int diamonds= 1;
   
   /** Non-zero once the music of the current screen is set up */
   int musicStarted= 0;

   /** Current screen state (see SCREEN_* constants) */
   public volatile int screenState;
   
   /** Music player for background music */
   private Player musicPlayer= null;
   
   /** Player for sound effects */
   Player effectPlayer= null;
   
   /** Spare player (unused) */
   private Player spare= null;
   
   /** Player for fall animation sound */
   Player fallPlayer= null;

   RecordStoreManager recordStore;
   /** Records of the saved game */
   Vector savedGame;
   /** High score list */
   Vector scoreList;

   /** Timer for scheduled tasks */
   Timer timer;
   
   /** Current timer task */
   TimerTask timerTask;

   // Menu item labels (populated from language file in paint())
   private String[] menuLabels= {"CONTINUE", "NEWGAME", "HELP", "HIGHSCORE", "SOUND", "ABOUT", "EXIT"};

   /** Volume indicator images */
   private Image volOffImg, volOnImg;
   
   /** Currently selected menu item (1-based) */
   private int m_index;
   
   /** Y position of menu top */
   private int m_pos= 40;
   
   /** Height of each menu item in pixels */
   private int m_height= 30;

   /** Whether screen needs redraw on next frame */
   volatile int redraw;

   /** Volume level 0-5 */
   private int volume= 5;
   
   /** Lives left; positive while a game can be continued */
   int lives= 0;
   
   /** Sound enabled flag */
   boolean snd= true;

   /** Paused state */
   boolean paused;
   
   /** The run is stopped: over, paused or left for the menu */
   volatile boolean stopped;
   
   /** Showing pause menu overlay */
   boolean pauseMenu;

   /** Main thread running flag */
   private boolean running= true;

   /** Bold font for titles */
   public Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_MEDIUM);
   
   /** Plain font for body text */
   public Font fontPlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   
   /** Small bold font for headers */
   public Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

   /** Volume control for music player */
   private VolumeControl musicVol;
   
   /** Volume control for effect player */
   private VolumeControl effectVol;
   
   /** Volume control for fall sound player */
   private VolumeControl fallVol;

   /** Best score in the high score store */
   int highScore;

   /** Currently selected language index */
   private int m_langIndex;
   
   /** Array of text lines after wrapping for display */
   private String[] lineList;
   
   /** Total number of wrapped lines (for scrolling) */
   private int nLineList;
   
   /** First visible line index (for scrolling) */
   private int scrollT;
   
   /** Number of lines visible on screen (for scrolling) */
   private int nVisible;

   /**
    * Creates and initializes the game canvas.
    * Starts the background thread and sets up the initial game state.
    */
   public MainCanvas() {
     super(false); // Not suppressing key events
     setFullScreenMode(true);
     screenState = SCREEN_LOGO;

     width= getWidth();
     height= getHeight();

     detectLanguages();

     recordStore = new RecordStoreManager();
     savedGame = new Vector();

     try {
       volOffImg= Image.createImage("/vol0.png");
       volOnImg= Image.createImage("/vol1.png");
     } catch (Exception e) {
       e.printStackTrace();
     }

     // The saved run is restored before onSetup and before the menu first decides whether to show
     // CONTINUE.
     restoreGame();

     m_index= 2; // Start with NEWGAME selected
     onSetup();

     // The thread starts last, so run() sees screens, texts, images and the restored run already
     // set up.
     Thread t= new Thread(this);
     t.start();
   }

   /**
    * Loads text strings from a language file.
    *
    * @param langPath the path to the language file
    */
   private void loadTexts(String langPath) {
     try {
       InputStream in= getClass().getResourceAsStream(langPath);
       DataInputStream din= new DataInputStream(in);
       // Exactly 23 UTF strings are read, in order. Indices 0..6 are menu labels, 7 and 8 are
       // pause texts, 14 is help, 16 is about, and 17 and 18 are the soft key labels. A short file
       // stops at the first failed read, and later entries keep their old values.
       for (int i= 0; i < 23; i++) {
         texts[i]= din.readUTF();
       }
     } catch (Exception e) {
     }
   }


   /**
    * Detects available language files in the application resources.
    * Only English is currently shipped, so this will find one language.
    */
   private void detectLanguages() {
     // A language counts as present only when its stream can be read. A missing resource gives
     // null, so the read throws and the index is skipped. Indices beyond langPaths also throw and
     // are skipped.
     for (int i= 0; i < 5; i++) {
       try {
         InputStream in= getClass().getResourceAsStream(langPaths[i]);
         in.read();
         langIndex[langCount]= i;
         langCount++;
       } catch (Exception e) {
       }
     }
     // Texts are loaded here only with exactly one language. With several, run() opens the
     // language screen and FIRE loads the chosen file.
     if (1 == langCount) {
       loadTexts(langPaths[langIndex[0]]);
     }
   }

   /**
    * Draws the language selection menu.
    * Only displayed when multiple languages are available.
    *
    * @param g the graphics context to draw on
    */
   private void drawLanguageMenu(Graphics g) {
     String[] langTxt= {"English", "Deutsch", "Español", "Italiano", "Français"};
     g.setColor(0xFFFFFF);
     g.fillRect(0, 0, getWidth(), getHeight());
     g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
     g.setColor(0);

     g.setFont(fontPlain);
     for (int i= 0; i < langCount; i++) {
       g.drawString(langTxt[langIndex[i]], width/2, getHeight()/4+20*i, Graphics.HCENTER | Graphics.TOP);
     }
     g.drawRect(width/4, getHeight()/4+20*m_langIndex, width/2, fontBold.getHeight());
   }

   /**
    * Plays background music from the resource file.
    *
    * @param res the music file name (e.g., "menu.mid")
    */
   public final void playMusic(String res) {
     String loc= "/sound/" + res;
     InputStream is= getClass().getResourceAsStream(loc);
     try {
       musicPlayer= Manager.createPlayer(is, "audio/midi");
       musicPlayer.realize();
       musicPlayer.setLoopCount(-1); // Loop forever
       musicVol= (VolumeControl) musicPlayer.getControl("VolumeControl");
       // Volume 0..5 is mapped onto the VolumeControl range 0..100 in steps of 20. For example,
       // volume 3 gives level 60. The same mapping is used for all three players.
       musicVol.setLevel(volume*20);
     } catch (MediaException e) {
     } catch (Exception e) {
     }
   }

   /**
    * Plays a sound effect from the resource file.
    *
    * @param res the effect file name
    */
   public final void playEffect(String res) {
     // The previous effect is stopped first, so at most one effect player is held at a time.
     stopEffect();
     String loc= "/sound/" + res;
     InputStream is= getClass().getResourceAsStream(loc);
     try {
       effectPlayer= Manager.createPlayer(is, "audio/midi");
       effectPlayer.realize();
       effectPlayer.setLoopCount(-1);
       effectVol= (VolumeControl) effectPlayer.getControl("VolumeControl");
       effectVol.setLevel(volume*20);
     } catch (MediaException e) {
     } catch (Exception e) {
     }
   }

   /**
    * Draws text that wraps to fit a specified width.
    * Automatically breaks text at word boundaries and handles scrolling.
    *
    * @param g        graphics context to draw on
    * @param message  text to draw (use & for forced line breaks)
    * @param font     font to use for text
    * @param x        horizontal position
    * @param fromY    top boundary for drawing
    * @param toY      distance of the bottom boundary from the screen bottom
    * @param color    text color (RGB format)
    * @param anchor   text anchor point (e.g., Graphics.HCENTER | Graphics.TOP)
    */
   public final void drawWrappedText(Graphics g, String message, Font font, int x, int fromY, int toY, int color, int anchor) {
     try {
     // The wrap width is measured from x to the right edge. With x = width/2 and an HCENTER
     // anchor, lines are limited to half the screen.
     int w= width-x;
     int lineSep= 0;
     int sepInd= 0;
     final int len= message.length();
     // The initial capacity is the text's width in lines, times 3, with a floor of 5. The integer
     // division happens first. For example, 900 px of text at w = 200 gives 900/200 = 4, times 3 =
     // 12 slots.
     int guessLines= font.stringWidth(message)/w*3;
     if (guessLines < 5)
       guessLines= 5;
     int n= 0;
     int pos1= 0;
     int nextPos= 0;
     String[] tempList= new String[guessLines];

     // pos2 always holds the next unconsumed '&'. len stands for "no more '&'".
     int pos2= message.indexOf('&');
     if (-1 == pos2)
       pos2= len;

     // words are separated by whitespaces and '&' characters
     do {
       // pos1 is the end of the current word and nextPos the end of the following one. nextPos is
       // cut short at an '&', so a forced break is measured as the end of a word.
       pos1= message.indexOf(' ', pos1+1);
       if (-1 == pos1)
         pos1= len;
       else {
         nextPos= message.indexOf(' ', pos1+1);
         if (-1 == nextPos)
           nextPos= len;
         int nextAmp;
         if (pos2 != len && (nextAmp= message.indexOf('&', pos1+1)) < nextPos)
           nextPos= nextAmp;
       }
       int pendingAmp= pos2; // Position of the pending '&'

       // The '&' lies inside or before the current word, so the line is ended at the '&' itself.
       // The '&' is then skipped by the pos1++ below.
       if (pos2 <= pos1) { // Forced line break?
         lineSep= 1;
         pos2= message.indexOf('&', pos2+1);
         if (-1 == pos2)
           pos2= len;
         pos1= pendingAmp;
       }

       // The width is tested with the next word included. The line is cut at pos1 only once that
       // word would overflow w.
       if (lineSep == 1 || w < font.substringWidth(message, sepInd, nextPos-sepInd)) {  // Line no longer fits?
         lineSep= 0;

         // No whitespace to break line. Do a hard break with '-'
         if (w < font.substringWidth(message, sepInd, pos1-sepInd)) {
           do
             pos1--;
           while (w-10 < font.substringWidth(message, sepInd, pos1-sepInd));
           tempList[n]= message.substring(sepInd, pos1)+"-";
           // This step back offsets the pos1++ below, so the next line starts at the first
           // character not yet emitted.
           pos1--;
         } else {
           tempList[n]= message.substring(sepInd, pos1); // Copy from line break along whitespace
         }
         n++;
         // When the list is full, its capacity doubles, e.g. 5, then 10, then 20. The lines kept
         // so far are copied into the new array.
         if (n >= guessLines) { // Very long text? Make arrays bigger
           String[] tempList2= new String[guessLines];
           System.arraycopy(tempList, 0, tempList2, 0, guessLines);
           guessLines= guessLines << 1;
           tempList= new String[guessLines];
           System.arraycopy(tempList2, 0, tempList, 0, tempList2.length);
         }
         pos1++;
         sepInd= pos1;
       }
     } while (pos1 < len);

     lineList= new String[n];
     System.arraycopy(tempList, 0, lineList, 0, n);
     nLineList= lineList.length;
     // The number of lines that fit between fromY and height-toY. For example, (320-50-30)/16 = 15
     // lines. The help and about keys use it to bound scrolling.
     nVisible= (height-fromY-toY)/font.getHeight();
     // Each scroll step moves the text up by one line pitch, font height + 1. This is the same
     // step drawLines uses.
     int y= fromY - scrollT * (font.getHeight()+1);
     drawLines(g, fromY, height-toY, font, lineList, color, x, y, anchor);
     } catch (Exception e) {
     }
   }

   // Draws the lines whose y lies in [clip0, clip1); returns the y below the last line
   private static int drawLines(Graphics g, int clip0, int clip1, Font font, String[] lines, int color, int x, int y, int anchor) {
     int ldy= 1 + font.getHeight();
     for (int i= 0; i < lines.length; i++) {
       // Lines outside [clip0, clip1) are skipped but still advance y. That is how scrolled-off
       // lines stay hidden.
       if (clip0 <= y && y < clip1) {
         g.setFont(font);
         g.setColor(color);
         // Appending "" turns a null entry into the text "null", so drawString is never passed
         // null.
         g.drawString(lines[i]+"", x, y, anchor);
       }
       y += ldy;
     }

     return y;
   }

   /**
    * Plays the fall animation sound.
    * Respects sound enabled/disabled setting.
    */
   public final void playFallSound() {
     try {
       // The previous fall sound is released before a new player is built for each play.
       stopFallSound();
       String res= "fall.amr";
       String loc= "/sound/" + res;
       InputStream is= getClass().getResourceAsStream(loc);
       try {
         fallPlayer= Manager.createPlayer(is, "audio/amr");
         fallPlayer.realize();
         fallVol= (VolumeControl) fallPlayer.getControl("VolumeControl");
         fallVol.setLevel(volume*20);
       } catch (MediaException e) {
       } catch (Exception e) {
       }
       // The player is built even with sound off. In that case it is stopped instead of started.
       if (!snd) {  // Turn sound on/off
         if (null != fallPlayer) {
           fallPlayer.stop();
         }
       } else {
         if (null == fallPlayer)
           return;
         fallPlayer.start();
       }

     } catch (MediaException e) {
     } catch (Exception e) {
     }
   }

   /**
    * Stops and deallocates the background music player.
    */
   public final void stopMusic() {
     try {
       if (null != musicPlayer) {
         musicPlayer.stop();
         musicPlayer.deallocate();
         musicPlayer= null;
       }
     } catch (MediaException e) {
     } catch (Exception e) {
     }
   }

   /**
    * Stops and deallocates the sound effect player.
    */
   public final void stopEffect() {
     try {
       if (null != effectPlayer) {
         effectPlayer.stop();
         effectPlayer.deallocate();
         effectPlayer= null;
       }
     } catch (MediaException e) {
     } catch (Exception e) {
     }
   }

   private void releaseNothing() {
   }

   private void stopFallSound() {
     try {
       if (null != fallPlayer) {
         fallPlayer.stop();
         fallPlayer.deallocate();
         fallPlayer= null;
       }
     } catch (MediaException e) {
     } catch (Exception e) {
     }
   }
   
   /**
    * Called when a new game starts.
    */
   public abstract void onStart();
   
   /**
    * Called to load the game's images.
    */
   public abstract void loadImages();
   
   /**
    * Called first when a game is started from the continue entry.
    */
   abstract void releaseSprites();
   
   /**
    * Called when resuming from pause or menu.
    */
   abstract void onResume();
   
   /**
    * Called to restore the saved run, if there is one.
    */
   abstract void restoreGame();
   /**
    * Called once from the constructor, after restoreGame and before the game thread starts.
    */
   abstract void onSetup();
   abstract void onPause();
   
   /**
    * Called to draw the game-over box.
    *
    * @param g graphics context to draw on
    */
   abstract void drawGameOver(Graphics g);
   
   /**
    * Called to draw a frame of the running game.
    *
    * @param g graphics context to draw on
    */
   abstract void drawGame(Graphics g);
   
   /**
    * Called to draw the background behind the pause boxes.
    *
    * @param g graphics context to draw on
    */
   abstract void drawBackdrop(Graphics g);
   
   /**
    * Called when exiting the game.
    */
   abstract void onExit();
   
   /**
    * Called to load high scores from persistent storage.
    *
    * @return Vector containing score strings
    */
   abstract Vector loadScores();
   
   /**
    * Called to add the score to the high scores.
    */
   abstract void saveHighScore();
   
   /**
    * Called to save the run.
    */
   abstract void saveGame();
   
   /**
    * Called to handle key press actions during gameplay.
    *
    * @param keyCode the key code from keyPressed event
    */
   abstract void handleKeyAction(int keyCode);
   
   /**
    * Called when * is pressed while the game is interrupted but not paused.
    */
   abstract void useDiamond();
   
   /**
    * Called each frame during gameplay.
    */
   abstract void onFrame();

   /**
    * Called when a key is released.
    *
    * @param keyCode the key code from keyReleased event
    */
   abstract void handleKeyRelease(int keyCode);
   
   /**
    * Called when a key is repeated (held down).
    *
    * @param keyCode the key code from keyRepeated event
    */
   abstract void handleKeyRepeat(int keyCode);


   /**
    * Main paint method called by the graphics system.
    * Routes drawing to appropriate methods based on screen state.
    *
    * @param g graphics context to draw on
    */
   public void paint(Graphics g) {
       switch (screenState) {
         case SCREEN_CONTINUE:
         // SCREEN_CONTINUE is only a passing state, and this paint switches it to SCREEN_GAME. A
         // run left with # is still stopped and is resumed as it is held in memory. Otherwise,
         // such as after a restart with a saved run, sprites and images are rebuilt and the saved
         // run is restored before resuming.
         paused = false;
         musicStarted = 0;
         stopMusic();
         if (!stopped) {
           releaseSprites();
           loadImages();
           onStart();
           restoreGame();
         } else {
           stopped = false;
         }

         screenState = SCREEN_GAME;
         onResume();
         break;

         case SCREEN_GAME:   // Game screen with pause overlays
         if (paused && stopped) {
           try {
             drawBackdrop(g);
             g.drawImage(Image.createImage("/box01.png"), getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
             drawWrappedText(g, texts[8]+"", fontPlain, getWidth()/2, getHeight()/2, 0, 0xffffff, Graphics.HCENTER | Graphics.TOP);
             repaint();
           } catch (Exception e) {
           }
         }
         if (pauseMenu) {
           drawPauseMenu(g);
         }
         // The game-over box is not drawn while the pause menu is open.
         if (!pauseMenu && stopped && lives <= 0) {
           drawGameOver(g);
         }
         break;

         case SCREEN_HELP:
         try {
           g.drawImage(Image.createImage("/helpscreen.png"), getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
           drawWrappedText(g, texts[14], fontSmall, 10, 3*fontSmall.getHeight()+5, 30, 0x000000, Graphics.TOP | Graphics.LEFT);
           if (scrollT > 0)
             g.drawImage(Image.createImage("/up.png"), getWidth()/2, 2*fontSmall.getHeight(), Graphics.HCENTER | Graphics.TOP);
           if (scrollT < nLineList - nVisible)
             g.drawImage(Image.createImage("/down.png"), getWidth()/2, getHeight()-10, Graphics.HCENTER | Graphics.BOTTOM);
           g.setColor(0xff9818);
           g.setFont(fontBold);
           g.drawString(texts[2]+"", getWidth()/2, 5, Graphics.HCENTER | Graphics.TOP);
           repaint();
         } catch (Exception e) {
         }

         break;

         case SCREEN_HIGHSCORE:
         try {
           g.drawImage(Image.createImage("/helpscreen.png"), getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
           g.setColor(0xff9818);
           g.setFont(fontBold);
           g.drawString(texts[3]+"", getWidth()/2, 5, Graphics.HCENTER | Graphics.TOP);
           // The HighScore store is opened only for the load and closed right after.
           recordStore.openStore("HighScore");
           scoreList = loadScores();
           recordStore.closeStore();
           // Only the first score entry is shown. An empty list shows "00000".
           if (scoreList.size() != 0) {
             if (scoreList.size() > 0) {
               g.drawString(scoreList.elementAt(0)+"", getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.BOTTOM);
             }
           } else {
             g.drawString("00000", getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.BOTTOM);
           }
         } catch (Exception e) {
           e.printStackTrace();
         }

         break;

         case SCREEN_SOUND:
         try {
           g.drawImage(Image.createImage("/helpscreen.png"), getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
           g.setColor(0);
           g.setColor(0xff9818);
           g.setFont(fontBold);
           g.drawString(texts[4]+"", getWidth()/2, 5, Graphics.HCENTER | Graphics.TOP);

           repaint();
           g.drawImage(Image.createImage("/vol.png"), getWidth()/2-volOffImg.getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
           g.drawImage(volOffImg, getWidth()/2+volOffImg.getWidth()/3, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
           // The clip width 16*volume runs from 0 px to 80 px. volOnImg is drawn only inside it,
           // so the lit part of the bar grows with the volume.
           g.setClip((getWidth()/2-volOffImg.getWidth()/5), getHeight()/2-25, 16*volume, 55);
           g.drawImage(volOnImg, getWidth()/2+volOffImg.getWidth()/3, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
           repaint();
         } catch (Exception e) {
           e.printStackTrace();
         }

         break;

         case SCREEN_ABOUT:
         try {
           g.drawImage(Image.createImage("/helpscreen.png"), getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
           drawWrappedText(g, texts[16], fontSmall, 10, 3*fontSmall.getHeight()+5, 30, 0x000000, Graphics.TOP | Graphics.LEFT);
           if (scrollT > 0)
             g.drawImage(Image.createImage("/up.png"), getWidth()/2, 2*fontSmall.getHeight(), Graphics.HCENTER | Graphics.TOP);
           if (scrollT < nLineList - nVisible)
             g.drawImage(Image.createImage("/down.png"), getWidth()/2, getHeight()-10, Graphics.HCENTER | Graphics.BOTTOM);
           g.setColor(0xff9818);
           g.setFont(fontBold);
           g.drawString(texts[5]+"", getWidth()/2, 5, Graphics.HCENTER | Graphics.TOP);
           repaint();
         } catch (Exception e) {
         }

         break;

         case SCREEN_EXIT:
         exitGame();
         break;

         case SCREEN_LOGO:
         g.setColor(0xFFFFFF);
         g.fillRect(0, 0, getWidth(), getHeight());
         try {
           g.drawImage(Image.createImage("/logo.png"), getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
         } catch (Exception e) {
           e.printStackTrace();
         }

         break;

         case SCREEN_MAIN:
         // Music is set up once per visit to the main menu. Every path that leaves a screen for
         // the menu resets musicStarted to 0, so the menu music is rebuilt on return.
         if (musicStarted == 0) {
           stopEffect();
           try {
             System.out.println("sound on1");
             playMusic("menu.mid");

             // The player is created even with sound off, and is then only stopped. Turning sound
             // on later has no player of its own to restart until musicStarted is reset.
             if (snd) {
               if (musicPlayer != null) {
                 musicPlayer.start();
               }
             } else {
               if (musicPlayer != null) {
                 musicPlayer.stop();
               }
             }
           } catch (MediaException e) {
             e.printStackTrace();
           }

           musicStarted = 1;
         }

         try {
           // Labels are copied from texts on every paint, so a language loaded after start-up is
           // shown without other changes.
           menuLabels[0]= texts[0];
           menuLabels[1]= texts[1];
           menuLabels[2]= texts[2];
           menuLabels[3]= texts[3];
           menuLabels[4]= texts[4];
           menuLabels[5]= texts[5];
           menuLabels[6]= texts[6];

           g.setFont(fontSmall);
           g.drawImage(Image.createImage("/menubg.png"), 0, 0, 0);
           m_height= fontSmall.getHeight();
           // The menu is bottom-aligned. The top is the screen height minus seven rows of the
           // small font.
           m_pos= getHeight() -(menuLabels.length * m_height);
           g.setColor(0);
           // CONTINUE (label 0) is drawn only under the same rule the navigation uses: a stopped
           // or saved run and at least one life left.
           if (stopped || savedGame.size() > 0) {
             if (lives > 0) {
               for (int i= 0; i < menuLabels.length; i++) {
                 g.drawImage(Image.createImage("/icon/"+i+".png"), 10, m_pos+m_height*i-2, Graphics.HCENTER | Graphics.TOP);
                 g.drawString(menuLabels[i]+"", width/5, m_pos + m_height * i - 2, Graphics.TOP | Graphics.LEFT);
               }
             } else {
               for (int i= 1; i < menuLabels.length; i++) {
	               g.drawImage(Image.createImage("/icon/"+i+".png"), 10, m_pos+m_height*i-2, Graphics.HCENTER | Graphics.TOP);
                 g.drawString(menuLabels[i]+"", width/5, m_pos + m_height * i - 2, Graphics.TOP | Graphics.LEFT);
               }
             }
           } else {
             for (int i= 1; i < menuLabels.length; i++) {
	             g.drawImage(Image.createImage("/icon/"+i+".png"), 10, m_pos+m_height*i-2, Graphics.HCENTER | Graphics.TOP);
               g.drawString(menuLabels[i]+"", width/5, m_pos + m_height * i - 2, Graphics.TOP | Graphics.LEFT);
             }
           }
           g.setColor(0xff9818);
           // The selected entry is drawn a second time in orange over its black label. m_index is
           // 1-based, hence the -1.
           g.drawString(menuLabels[m_index-1]+"", width/5, m_pos + m_height * (m_index-1) - 2, Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {
           e.printStackTrace();
         }

         break;

         case SCREEN_SPLASH:
         g.setColor(0xFFFFFF);
         g.fillRect(0, 0, getWidth(), getHeight());
         try {
           g.drawImage(Image.createImage("/splash.png"), 0, 0, 0);
         } catch (Exception e) {
           e.printStackTrace();
         }

         break;

         case SCREEN_LANGSEL:
         drawLanguageMenu(g);
         break;

       }
   }

   private void drawPauseMenu(Graphics g) {
     try {
       if (paused || pauseMenu)
         drawBackdrop(g);
       g.drawImage(Image.createImage("/box01.png"), getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
       drawWrappedText(g, texts[7]+"", fontPlain, getWidth()/2, getHeight()/2, 0, 0xffffff, Graphics.HCENTER | Graphics.TOP);
       g.setFont(fontPlain);
       g.setColor(0xffffff);
       g.drawString(texts[18]+"[*]", 0, getHeight()-fontBold.getHeight(), Graphics.TOP | Graphics.LEFT);
       g.drawString(texts[17]+"[#]", getWidth(), getHeight()-fontBold.getHeight(), Graphics.TOP | Graphics.RIGHT);

       repaint();
     } catch (Exception e) {
       e.printStackTrace();
     }
   }

   /**
    * All players are stopped before the run is saved. onExit runs even if saving or pausing
    * throws, but running stays true in that case.
    */
   private void exitGame() {
     stopMusic();
     stopEffect();
     releaseNothing();
     stopFallSound();
     try {
       saveGame();
       onPause();

       running= false;
     } catch (Exception e) {
       e.printStackTrace();
     }
     onExit();
   }

   /**
    * Called when the application is hidden.
    * Pauses the game and releases resources.
    */
   public void hideNotify() {
     // The run is saved and restored on every hide. A game in progress also reopens with the pause
     // menu and records its score.
     try {
       saveGame();
       restoreGame();
       if (SCREEN_GAME == screenState) {
         pauseMenu= true; // Show the pause menu when returning
         onPause();
         saveHighScore();
       }

       stopMusic();
       stopEffect();
       releaseNothing();
       stopFallSound();
       // The main menu rebuilds its music when the canvas is shown again.
       musicStarted= 0;
     } catch (Exception e) {
       e.printStackTrace();
     }
   }

   /**
    * Called when a key is pressed.
    * Handles navigation and menu interaction.
    *
    * @param keyCode the key code
    */
   public void keyPressed(int keyCode) {
       // The language screen is handled before the switch, because it has no case of its own
       // there.
       int key= getGameAction(keyCode);

       try {
         if (SCREEN_LANGSEL == screenState) {
           if (Canvas.DOWN == key) {
             // DOWN wraps to the first language after the last path, while UP stops at 0.
             if (m_langIndex >= langPaths.length-1) {
               m_langIndex= 0;
             } else
               m_langIndex++;
           }
           if (Canvas.UP == key) {
             m_langIndex--;
             if (m_langIndex < 0) {
               m_langIndex= 0;
             }
           }
           if (Canvas.FIRE == key) {
             loadTexts(langPaths[langIndex[m_langIndex]]);
             screenState= SCREEN_LOGO;
           }
         }
       } catch (Exception e) {
         e.printStackTrace();
       }

       switch (screenState) {
         case SCREEN_GAME:
         if (!stopped) {
           if (lives > 0) {
             handleKeyAction(keyCode);
           }
         } else {
           // FIRE or 5 on the game-over box (no lives, not paused) drops the saved run and returns
           // to the menu with NEWGAME selected.
           if ((key == Canvas.FIRE) || (keyCode == KEY_NUM5)) {
             if (lives == 0 && !paused && !pauseMenu) {
               stopped = false;
               stopEffect();
               musicStarted = 0;
               if (savedGame.size() > 0) {
                 savedGame.removeAllElements();
               }
               lives = 0;
               m_index= 2;
               screenState = SCREEN_MAIN;
               repaint();
               onPause();
             }
           }
         }

         // * on the pause menu closes it. During play, * pauses the game. While paused, * resumes
         // it. When the run has stopped unpaused, * spends a diamond via useDiamond.
         if ( keyCode == KEY_STAR ) {
           if (pauseMenu) {
             if (!stopped) {
               onResume();
               musicStarted = 0;
               if (lives > 0) {
                 stopped = false;
               }
               paused = false;
               pauseMenu = false;
               repaint();
             } else {
               pauseMenu = false;
               repaint();
             }
           }else
           if (!paused && !stopped) {
             paused = true;
             stopped = true;
             musicStarted = 0;
             stopEffect();
             onPause();
             repaint();
           }else
           if (paused) {
             onResume();
             paused = false;
             stopped = false;
             repaint();
           }else
           if (stopped && !paused) {
             useDiamond();
           }
         }

         // # on the pause menu exits the game. During play, # leaves for the menu but keeps the
         // run stopped and saved, so CONTINUE can resume it. When the run has stopped unpaused and
         // diamonds remain, # discards the saved run instead.
         if (keyCode == KEY_POUND) {
           if (pauseMenu) {
             exitGame();
             repaint();
             return;
           }
           if (!stopped && !paused) {
             stopped = true;
             stopEffect();
             musicStarted = 0;
             screenState = SCREEN_MAIN;
             repaint();
             onPause();
             saveGame();
           }else
           if (stopped && !paused && diamonds > 0){
             stopped = false;
             stopEffect();
             musicStarted = 0;
             if (savedGame.size() > 0) {
               savedGame.removeAllElements();
             }
             lives = 0;
             m_index= 2;
             screenState = SCREEN_MAIN;
             repaint();
             onPause();
           }
         }
         break;

         case SCREEN_HELP:
         if ((key == Canvas.FIRE) || (keyCode == KEY_NUM5) || (keyCode == KEY_POUND)) {
           scrollT= 0;
           musicStarted= 0;
           screenState= SCREEN_MAIN;
           repaint();
         }
         // UP is refused at scrollT 0 and DOWN once the last line is visible. KEY_NUM2 and
         // KEY_NUM8 scroll without these bounds.
         if (key == Canvas.UP && nVisible*scrollT > 0 || keyCode == KEY_NUM2)
           scrollT--;
         else
         if (key == Canvas.DOWN && scrollT < nLineList - nVisible || keyCode == KEY_NUM8)
           scrollT++;
         repaint();
         break;

         case SCREEN_HIGHSCORE:
         if ((key == Canvas.FIRE) || (keyCode == KEY_NUM5) || (keyCode == KEY_POUND)) {
           musicStarted= 0;
           screenState= SCREEN_MAIN;
           repaint();
         }
         break;

         case SCREEN_SOUND:
         if ((key == Canvas.FIRE) || (keyCode == KEY_POUND)) {
           musicStarted = 0;
           screenState = SCREEN_MAIN;
           repaint();
         }

         if (key == Canvas.LEFT || keyCode == KEY_NUM4) {
           if (volume > 0) {
             volume--;
             if (musicPlayer != null)
               musicVol.setLevel(volume*20);
             if (effectPlayer != null)
               effectVol.setLevel(volume*20);
             if (fallPlayer != null)
               fallVol.setLevel(volume*20);
           }
           // At volume 0 sound is turned off and all players are released. Any step back up with
           // RIGHT turns sound on again.
           if (volume == 0) {
             snd= false;
             stopMusic();
             stopEffect();
             releaseNothing();
             stopFallSound();
           }
           screenState = SCREEN_SOUND;
           repaint();
         }else if (key == Canvas.RIGHT || keyCode == KEY_NUM6) {
           if (volume < 5) {
             snd= true;
             volume++;
             if (musicPlayer != null)
               musicVol.setLevel(volume*20);
             if (effectPlayer != null)
               effectVol.setLevel(volume*20);
             if (fallPlayer != null)
               fallVol.setLevel(volume*20);
           }
           screenState= SCREEN_SOUND;
           repaint();
         }
         break;

         case SCREEN_ABOUT:
         if ((key == Canvas.FIRE) || (keyCode == KEY_NUM5) || (keyCode == KEY_POUND)) {
           scrollT= 0;
           musicStarted= 0;
           screenState= SCREEN_MAIN;
           repaint();
         }
         if (key == Canvas.UP && nVisible*scrollT > 0)
           scrollT--;
         else if (key == Canvas.DOWN && scrollT < nLineList - nVisible)
           scrollT++;
         repaint();
         break;

         case SCREEN_MAIN:
         if (key == Canvas.DOWN || keyCode == KEY_NUM8) {
           // Without a run to continue, the menu cycles over entries 2..7 and skips CONTINUE. With
           // one, it cycles over 1..7. For example, DOWN on entry 7 goes to 2 in the first case
           // and to 1 in the second.
           if (!stopped && !(savedGame.size() > 0) || lives <= 0) {
             if (m_index > menuLabels.length - 1) {
               m_index= 2;
             } else {
               m_index++;
             }
           } else {
             if (m_index > menuLabels.length - 1) {
               m_index= 1;
             } else {
               m_index++;
             }
           }
           repaint();
         }

         if (key == Canvas.UP || keyCode == KEY_NUM2) {
           m_index--;
           if (!stopped && !(savedGame.size() > 0) || lives <= 0) {
             if (m_index < 2) {
               m_index= menuLabels.length;
             }
           } else {
             if (m_index <= 0) {
               m_index= menuLabels.length;
             }
           }
           repaint();
         }

         if ((key == Canvas.FIRE) || (keyCode == KEY_NUM5)) {
           stopMusic();
           musicStarted= 0;
           // Menu entries are 1-based and numbered like the SCREEN_* constants, so the selected
           // entry becomes the new screen state directly. For example, entry 3 opens SCREEN_HELP
           // and entry 7 opens SCREEN_EXIT.
           screenState= m_index;
           // A new game is set up here, in the key handler, so it never passes through the
           // SCREEN_CONTINUE branch of paint.
           if (screenState == SCREEN_GAME) {
             redraw= 0;
             stopMusic();
             musicStarted= 0;
             loadImages();
             onStart();

             onResume();
           } else {
             repaint();
           }
         }
         break;
       }
   }

   /**
    * This delay sets how long the logo and the splash each stay on screen.
    */
   private static void sleepOneSecond() {
     try {
       Thread.sleep(1000); // Just show splash logo a short time
     } catch(InterruptedException e) {
       e.printStackTrace();
     }
   }

   /**
    * Main thread run method.
    * Handles initial screen display and game loop.
    */
   public void run() {
     Graphics g = getGraphics();

     // This replaces the SCREEN_LOGO set in the constructor once the thread runs.
     if (langCount == 1) {
       screenState= SCREEN_LOGO;
     } else {
       screenState= SCREEN_LANGSEL;
     }

     // The loop ends only when exitGame clears running.
     while (running) {
       // While stopped, the loop does nothing. The pause and game-over boxes are then drawn
       // through paint.
       if (!stopped) {
         if (screenState == SCREEN_LOGO) {
           sleepOneSecond();
           screenState= SCREEN_SPLASH;
           repaint();
         }
         if (screenState == SCREEN_SPLASH) {
           sleepOneSecond();
           screenState= SCREEN_MAIN;
           repaint();
         }
         if (screenState == SCREEN_GAME) {
           // A frame is drawn only when redraw is positive. It is cleared before drawing, so a
           // request made during the frame is kept for the next pass.
           if (!stopped && redraw > 0) {
             redraw= 0;
             drawGame(g);
             onFrame();
             flushGraphics();
           }
           if (stopped && lives <= 0) {
            drawGameOver(g);
           }
           if (stopped && pauseMenu) {
            drawPauseMenu(g);
           }
         }
       }
     }
   }

   /**
    * Called when a key is released.
    * Delegates to subclass handleKeyRelease if in game.
    *
    * @param keyCode the key code
    */
   protected void keyReleased(int keyCode) {
     switch (screenState) {
       case SCREEN_GAME:
       if (!stopped) {
         handleKeyRelease(keyCode);
       }
       break;
     }
   }

   /**
    * Called when a key is repeated (held down).
    * Delegates to subclass handleKeyRepeat if in game.
    *
    * @param keyCode the key code
    */
   protected void keyRepeated(int keyCode) {
     switch (screenState) {
       case SCREEN_GAME:
       if (!stopped) {
         handleKeyRepeat(keyCode);
       }
       break;
     }
   }

}
