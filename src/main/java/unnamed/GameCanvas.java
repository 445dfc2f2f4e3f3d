package unnamed;

import Fashion.MainPRG;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
{
	//****************************************
	//* Variables
	//****************************************
	//============
	//= Graphics =
	//============
	public Graphics graphics;
	private Image overlay;
	private boolean loaded = false;

	//============
	//= Sizes and Clipping =
	//============
	public int width;
	public int height;
	public int centerX;
	public int centerY;

	//=== clipping
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;

	//============
	//= Keys =
	//============
	
	private boolean[] keyHeldPositive = new boolean[300];
	private boolean[] keyHeldNegative = new boolean[300];
	public boolean[] gameActionHeld = new boolean[20];
	
	  //============
	 //= Images =
	//============
	
	public Image[] images = new Image[100];
	public static boolean altScreenSize = false;
	
	//============
	//= 'Class' variables =
	//============
	public boolean paused;
	public boolean outsideLevel;
	public long pauseStartTime;
	public long pausedDuration = 0;

	private Class ownerClass = getClass();
	private MainPRG game;
	
	private Font[] fonts = new Font[7];
	private Image[] fontImages = new Image[7];
	
	private short[][] glyphWidths = new short[7][];
	private short[][] glyphOffsets = new short[7][];
	private short[] fontHeights = new short[7];

	  //============
	 //= Fonts =
	//============
	private int currentFont = 0;
	public int fontHeight;
	private int halfFontHeight;
	public boolean fontsLoaded = false;

	  //============
	 //= Data Reading =
	//============
	
	private byte[] readBuffer = null;
	private int readChunkSize = 1024;
	private InputStream dataStream;
	public boolean endOfFile = false;
	private String encoding;
	private int readPos = 0;
	private int fileLength = 0;
	private int bytesRead = 0;
	private int bufferBase = 0;

	private Random random = new Random();
	
	  //============
	 //= Records =
	//============
	public RecordStore recordStore; //javax.microedition.rms.RecordStore

	
	//****************************************
	//* Functions
	//****************************************
	//============
	//= 'Constructor' =
	//============
	public GameCanvas()
	{		
		paused = false;
		outsideLevel = true;
		pausedDuration = 0;
		graphics = null;			
	}			
	//============
	//= 'attach' =
	//============
	public final void attach(MainPRG game)
	{
		this.game = game;
		width = getWidth();
        height = getHeight();
        // A reported height of 146 is treated as 160 and sets altScreenSize, which makes the pause
        // box keep the current font.
        if(height == 146) { height = 160; altScreenSize = true; }
    	centerX = width/2;
    	centerY = height/2;
		graphics = null;
		overlay = null;
		clipX = 0;
		clipY = 0;		
		clipWidth = width;
		clipHeight = height;				
	}
	
	  //============
	 //= 'Random' function =
	//============
	public final int random(int max)
	{
		int gr = random.nextInt();
		// ~gr, unlike -gr, is never negative, not even for the smallest int.
		if(gr < 0)
		{
			gr = ~gr;
		}		
		return gr % max;
	}		

	  //============
	 //= Load a single image=
	//============
	public final void loadImage(int index, String name)
	{
		try {
			images[index] = Image.createImage(name);
		}
		catch(IOException e) {
		}	
	}
	
	public final void freeImage(int index)
	{
		images[index] = null;	
	}
	
	public final boolean resourceExists(String resourceName)
	{
		InputStream in;
		// The stream is opened only to probe and is closed right away.
		if((in = getClass().getResourceAsStream(resourceName)) == null)
			return false;
		try
		{
				in.close();
		}
		catch (IOException e)
		{
		}
		return true;
	}	
	public final void drawSprite(int image, int x, int y, int type)
	{
		// Bit 1 of type narrows the current clip to the clip area. An empty image slot draws
		// nothing, and anchor 20 is TOP | LEFT.
		if((type & 1)!=0) graphics.clipRect(0,0,clipWidth+1,clipHeight+1);
		try	
		{	
			graphics.drawImage(images[image],x,y,20);
		}
		catch (NullPointerException e) {
		}		
	}
	
	public final void setGray(int color)
	{
		graphics.setColor(color, color, color);	
	}

	//============
	//= paint =
	//============
	public final void paint(Graphics g)
	{		
		int y;
		
		// Without an overlay, drawing goes straight to paint's Graphics and graphics is null again
		// after paint, so the draw helpers work only while paint runs.
		if(overlay == null)
		{
			graphics = g;
		}					
		
		try
		{
			if(game != null)
				game.paint();				

			if(paused)
			{
				resetClip();				
				graphics.setColor(0);
				// Dims the frame by blacking out every second row.
				for(y = 0; y < height; y += 2)
				{
					graphics.drawLine(0, y, width, y);
				}
				if(!outsideLevel)
				{
					game.progress = 100;
					game.refreshMenu();
				}
				else
				{
					String string = "NULL";
					// A missing text table or a "NULL" entry falls back to a fixed label.
					if(MainPRG.text!=null) string = MainPRG.text.get(14);
					if(string.equals("NULL")) string = "Pause - Press *";
					if(!altScreenSize) setFont(0);
					int w = graphics.getFont().stringWidth(string) + 5;
					int h = graphics.getFont().getHeight() + 5;
					int x = centerX-w/2;
					y = centerY-h/2;

					fillRect(x, y, w, h, 0xFF98FF);
					graphics.setColor(0);
					graphics.drawRect(x+1,y+1,w-3,h-3);
					graphics.drawString(string, centerX, y+3,17);
					// The pause box always leaves font 3 selected.
					setFont(3);
				}
			}			 
		}		
		catch (Exception e) {
		}
		
		if(overlay != null)
		{
			g.drawImage(overlay, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			graphics = null;
		}
	}
	
	//============
	//= 'showNotify' =
	//============
	public final void showNotify()
	{
	}
	//============
	//= 'hideNotify' =
	//============
	public final void hideNotify()
	{
		// In a level, hiding the canvas opens the in-game menu at its first entry before
		// pausing.
		if(!outsideLevel)
		{
			game.buildMenu(true);
			MainPRG.menuIndex = 0;
		}
        suspend();
	}

	
	/**
	 * Returns whether the key was held and clears it, so one press is reported once; the game
	 * action table is left as it is.
	 */
	public final boolean consumeKey(int code)
	{
		if(code == 0)
			return false;

		final boolean value = keyHeld(code);
		setKeyState(code, false);
		return value;
	}	
	/**
	 * Positive and negative codes use separate tables indexed by magnitude, so 5 and -5 are
	 * distinct. Codes of magnitude 300 or more are ignored.
	 */
	public final void setKeyState(int code, boolean heldState)
	{
		if(Math.abs(code) >= 300)
			return;

		final boolean[] keyHeld = (code > 0) ? keyHeldPositive : keyHeldNegative;
		keyHeld[(code > 0) ? code : -code] = heldState;
	}
	public final boolean keyHeld(int code)
	{
		if(Math.abs(code) >= 300)
			return false;

		final boolean[] keyHeld = (code > 0) ? keyHeldPositive : keyHeldNegative;
		return keyHeld[(code > 0) ? code : -code];
	}
	public final void keyPressed(int inGameKeyCode)
	{
		try{
			setKeyState(inGameKeyCode, true);

		// Codes -21 and -22 set only the raw key tables. A failing getGameAction is swallowed by
		// the catch.
		if(inGameKeyCode != -21 && inGameKeyCode != -22) {
			gameActionHeld[getGameAction(inGameKeyCode)] = true;
		}
		
		}catch(Exception e){}

		// handleSwipe runs only in a level that is not paused.
		if((!paused)&&(!outsideLevel)&&(game != null))
			game.handleSwipe();
	}
	
	//============
	//= 'keyReleased' =
	//============
	public final void keyReleased(int inGameKeyCode)
	{
		// As in keyPressed, a failing getGameAction is swallowed, so the raw key is still released.
		try{
			gameActionHeld[getGameAction(inGameKeyCode)] = false;
		}catch(Exception e){}
		setKeyState(inGameKeyCode, false);
	}

	
	//============
	//= 'consumeKeys' =
	//============
	public final void consumeKeys()
	{
		int key;
		for(key = 0; key < gameActionHeld.length; key++)
			gameActionHeld[key] = false;

		for(key = 0; key < keyHeldPositive.length; key++)
			keyHeldPositive[key] = false;

		for(key = 0; key < keyHeldNegative.length; key++)
			keyHeldNegative[key] = false;			
	}
	//============
	//= 'now' =
	//============
	public final long now()
	{
		// Game time is wall time minus all paused spans, and it stands still during a pause.
		// Pausing at game time 10000 and resuming 3000 ms later adds 3000 to pausedDuration, so
		// time goes on from 10000.
		if(paused)
		{
			return pauseStartTime;
		}
		else
		{
			return System.currentTimeMillis() - pausedDuration;
		}
	}
	//============
	//= 'suspend' =
	//============
	public final void suspend()
	{
		// Repeated pause calls keep the first start time, but sound is stopped on every call.
		if(!paused)
		{
			pauseStartTime = now();
			paused = true;
		}
		
		if(game != null)
			game.stopSound();
	}
	
	//============
	//= 'resumeGame' =
	//============
	public final void resumeGame()
	{
		if(paused)
		{
			// Clear the flag first: while paused, now returns the frozen start value,
			// so the added span would be zero.
			paused = false;
			pausedDuration += now() - pauseStartTime;
		}
	}	 
	//============
	//= 'redraw' =
	//============
	public final void redraw(int x0, int y0, int x1, int y1)
	{
		if(graphics != null)
		{
			// The clip size counts both corners, so x0 10 and x1 19 give width 10. serviceRepaints
			// makes the repaint finish before this returns.
			graphics.setClip(x0, y0, x1-x0+1, y1-y0+1);
		}

		repaint(x0, y0, x1, y1);
		serviceRepaints();		
	}
	//============
	//= 'fillRect' =
	//============
	public final void fillRect(int x0, int y0, int x1, int y1, int color)
	{
		graphics.setColor(color);		
		graphics.fillRect(x0, y0, x1, y1);
	}
	//============
	//= 'fillSquare' =
	//============
	// always fills a 23x23 square
	public final void fillSquare(int x0, int y0, int x1, int y1, int shade)
	{
		fillRect(x0, y0, 23, 23, (shade<<16) | (shade<<8) | shade);
	}
	
	/**
	 * Blends R, G and B separately by percent and drops alpha. Base 0xFF0000 and layer 0x0000FF at
	 * 25 give 0xBF003F.
	 */
	public static int blendColor(int base, int layer, int layerPercent)
	{
		int out = 0;
		
		for(int i = 16; i >= 0; i -= 8)
		{	
			final int mask = (255 << i);
			out |= (((100 - layerPercent) *	((base & mask) >> i) + 
								 layerPercent  * ((layer & mask) >> i)) / 100) << i;
		}		
		return out;
	}
	
	//============
	//= 'hueColor' =
	//============
	public static int hueColor(int hue, int sat, int val)
	{
		int red = 0, green = 0, blue = 0;

		// Hue is in degrees; saturation and value are percentages scaled to 0..256, value capped at
		// 255, a channel's most. Hue 120, sat 100, val 50 give s 256, v 128, sector 2 and 0xFF008000.
		final int s = (sat << 8) / 100;
		final int v = Math.min(255, (val << 8) / 100);

		final int i = (hue / 60) % 6;
		final int f = ((hue - i * 60) << 8) / 60;

		int p = (v * (256 - s)) >> 8;
		int q = (v * (256*256 - f * s)) >> 16;
		int t = (v * (256*256 - (256 - f) * s)) >> 16;

		switch(i) {
			case 0: red = v; green = t; blue = p; break;
			case 1: red = q; green = v; blue = p; break;
			case 2: red = p; green = v; blue = t; break;
			case 3: red = p; green = q; blue = v; break;
			case 4: red = t; green = p; blue = v; break;
			case 5: red = v; green = p; blue = q; break;
			default: break;
		}

		return 0xFF000000 | red << 16 | green << 8 | blue;
	}

	//============
	//= 'getResourceSize' =
	//============
	public final int getResourceSize(String fileName)
	{
		// Reads the whole resource to count its bytes; -1 means reading failed.
		DataInputStream stream = new DataInputStream(ownerClass.getResourceAsStream(fileName));
		int size = 0;
		byte[] buffer = new byte[4096];
		while(true)
		{
			int read;
			try
			{
				if((read = stream.read(buffer)) <= 0)
				{
					stream.close();
					stream = null;
					return size;
				}
			}
			catch(Exception e)
			{
				try { stream.close(); } catch(Exception e1) {}
				return -1;
			}
			size += read;
		}
	}

	//============
	//= 'lerpAngle' =
	//============
	public static int lerpAngle(int start, int end, int percent)
	{
		int current;
		// Shifts one end by 360 so the blend goes the short way round. 350 to 10 at 50 makes end
		// 370 and gives 360.
		if(start - end > 180) end += 360;
		if(end - start > 180) start += 360;
		
		// percent weights start, not end: 100 returns start.
		current = (start * percent + end * (100 - percent)) / 100;

		while(current < 0)    current += 360;
		while(current > 360)  current -= 360;

		return current;
	}
	//============
	//= 'sign' =
	//============
	public static int sign(int value)
	{
		if(value > 0)      return  1;
		else if(value < 0) return -1;

		return 0;
	}	
	//============
	//= 'openRecordStore' =
	//============
	public final boolean openRecordStore(String name)
	{
		try 
		{
			recordStore = RecordStore.openRecordStore(name, true);
		}
		catch(Exception e)
		{
			return false;
		}	
		return true;
	}

	//============
	//= 'recordCount' =
	//============
	public final int recordCount()
	{
		// Gives -1 when the store is not open or cannot be read.
		int r = -1;
		try { r = recordStore.getNumRecords(); } catch(Exception e) {}
		return r;
	}

	//============
	//= 'saveRecord' =
	//============
	public final void saveRecord(byte[] rec)
	{
		try {
			recordStore.addRecord(rec, 0, rec.length);
		} catch(Exception e) {}
	}
	
	//============
	//= 'loadRecord' =
	//============
	public final byte[] loadRecord()
	{
		try {
				// Gives null when the newest record ID no longer exists or the store is not open.
				return recordStore.getRecord(recordStore.getNextRecordID()-1);
		} catch(Exception e) {}
		return null;
	}
	
	//============
	//= 'parseIntOrNeg' =
	//============
	private static int parseIntOrNeg(String string)
	{
		int value;
		try
		{
			value =  Integer.parseInt(string);
		}
		catch (NumberFormatException e)
		{
			value = -1;
		}
		return value;
	}
	//****************************************
	//* Reading a file in a jar 
	//****************************************
	
	//============
	//= 'readByte' =
	//============
	private int readByte()
	{
		readPos += 1;

		// need to load more data?
		if(readPos > bytesRead)
			try
			{
				int chunkSize;
				// Both -1 and 0 from the stream mean no more data. A read error returns 0, which
				// readLine also treats as end of file.
				if((chunkSize = dataStream.read(readBuffer)) == -1 | chunkSize == 0)
					return -1;
				bytesRead += chunkSize;
				bufferBase = bytesRead - chunkSize + readChunkSize;
			}
			catch (Exception e)
			{
				return 0;
			}

		// readPos counts bytes from 1 and bufferBase is one chunk past the bytes read before this
		// chunk, so a chunk shorter than 1024 bytes lines up too. The first byte (readPos 1,
		// bufferBase 1024) is buffer index 0.
		return readBuffer[readPos - bufferBase + readChunkSize - 1];
	}
	//============
	//= 'readLine' =
	//============
	public final String readLine()
	{
		// A line must fit in 2048 bytes.
		byte[] bytes = 	new byte[2048];
		String string;
		boolean lineEnd = false;
		char ch = 0;
		int utf = -2;
		int i = 0;
		while(!lineEnd)
		 { 
			ch = (char) (byte) (utf = readByte());
			
 			if(utf == -1 | utf==0) 
 				endOfFile = true;
 			
			// is this the end of the line?
			if(ch == '\n' | ch == '\r'| utf == -1| utf==0) lineEnd = true;
			else { bytes[i] = (byte) ch; i++; } // line continues, add to string
		}		
		
		// skip the character following the line end
		readByte();

		try
		{
			// is this UTF8 encoded?
			if(bytes[0] == -17 & bytes[1] == -69 & bytes[2] == -65) //-17 -69 -65: utf-8 ... -1 -2: utf-16
			{
				// Once a byte-order mark is seen, the encoding stays UTF-8 until openResource
				// resets it. The mark's three bytes are left out of the text.
				encoding = "UTF-8";
				string = new String(bytes, 3, i-3, encoding);
			} 
			else
			{
				if(encoding.equals("UTF-8")) string = new String(bytes, 0, i,"UTF-8");
				else string = new String(bytes, 0, i);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			string = new String(bytes, 0, i);
		}

		return string;
	}
	private int countResourceBytes(String fileName)
	{
		int bytesRead = -2;
		int totalBytes = 0;

		readBuffer = null;
		dataStream = null;
		System.gc();
		readBuffer = new byte[readChunkSize];
		dataStream = getClass().getResourceAsStream(fileName.toLowerCase());
		
		if(dataStream == null)
			return 0;
		try
		{
			while(bytesRead != -1 & bytesRead != 0)
			{
				bytesRead = dataStream.read(readBuffer);
				if(bytesRead != -1)
					totalBytes += bytesRead;
			}
			
			dataStream.close();
			return totalBytes;
		}
		catch (IOException e)
		{
			dataStream = null;
			return 0;
		}
	}
	//============
	//= 'openResource' =
	//============
	public final boolean openResource(String fileName)
	{
		endOfFile = false;
		// Only the test for "UTF-8" reads this value, so any other name decodes with the platform
		// default.
		encoding = "ISO-LATIN-1";
		bytesRead = 0;
		readPos = 0;
		bufferBase = 0;
		dataStream = null;
		// The resource is read once just to count its bytes and is then opened again, because the
		// counting pass uses up the stream. Empty or missing resources are rejected, and names are
		// always looked up in lowercase.
		fileLength = countResourceBytes(fileName.toLowerCase());
		
		if (fileLength == 0)
			return false;

		dataStream = getClass().getResourceAsStream(fileName.toLowerCase());

		if (dataStream == null)
			return false;

		readBuffer = null;
		readBuffer = new byte[readChunkSize];

		if (dataStream == null)
			return false;
		else 
			return true;
	}
	//============
	//= 'closeResource' =
	//============
	public final void closeResource()
	{
		// Resets the read state so the next openResource starts again from byte 1. After a failed
		// openResource there is no stream to close.
		try
		{			
			dataStream.close();
			endOfFile = false;
		}
		catch(Exception e) { }

		endOfFile = false;
		readBuffer = null;
		readPos = 0;
		bytesRead = 0;
		bufferBase = 0;
		System.gc();
	}
	//============
	//= 'getField' =
	//============
	public static String getField(String string, int field, char separator)
	{
		int i;
		int fieldNumber = 0;
		int findPos = 0;

		//if field = -1 return the whole string
		if(field == -1) return string;

		// scan for fields
		for(i = 0; i < string.length(); i++)
		{
			// Fields are numbered from 1, and the last field runs to the final character.
			// getField("12,16,P,B", 3, ',') gives "P"; a field number past the end gives "".
			if(string.charAt(i) == separator | i == string.length()-1)
			{
				fieldNumber += 1;
				if(field == fieldNumber)
				{
					if(i == string.length()-1) return string.substring(findPos, i+1);
					else return string.substring(findPos, i);
				}
				else
				{
					findPos = i+1; 
				}
			}
		}
		return "";
	} 
	//****************************************
	//* Fonts
	//****************************************
	
	//============
	//= 'loadFonts' =
	//============
	public final void loadFonts() 
	{
		int i = 0, lines = 0, fontFace, fontStyle, fontWant, fontMax;
		String string = null;
		String token = null;
		String[] fontLines = new String[7];
		String fontName;
		// Load font list
		openResource("/fontlist");	
		// Add lines to fontlist
		while(!endOfFile)
		{
			// At most 7 lines fit; the font tables have the same size. The empty read after a final
			// line break is no font.
			string = readLine();
			if(string.length() > 0) fontLines[lines++] = string;
		}
		closeResource();
			
		for(int line = 0; line < lines; line++)
		{
			// Load font type
			string = fontLines[line];
			token = string.substring(0,3);
			fontName = string.substring(4,string.length());
			// "GFX" takes the image path from index 5 up to the character before the last one. Its
			// metrics file has the same name with the last three characters replaced by "fnt".
			if(token.equals("GFX"))
			{
				// Load font from an image
				fontName = string.substring(5,string.length()-1);                    
				fonts[line] = null;                    
				try
				{
					fontImages[line] = Image.createImage(fontName);
				}
				catch(IOException e) { continue; }
				// Initialize metrics tables
				glyphWidths[line] = new short[16 * 7];
				// Slots cover character codes 32 to 143, stored as the code minus 32.
				glyphOffsets[line] = new short[16 * 7];
				// Load width and height		
				fontHeights[line] = (short) (fontImages[line].getHeight() / 15);
				// Load and configure metrics file
				openResource(fontName.substring(0, fontName.length() - 3) + "fnt");
					// Scan for letters
				i = 0; short offset = 0;
				// Metrics come as 14 rows of 8 glyph widths. Each row's offsets restart at 0, so
				// the sheet holds 8 glyphs per row and glyph n sits in row n >> 3.
				for(int row = 0; row < 7 * 2; row++)
				{
					offset = 0;
					for(int col = 0; col < 8; col++)
					{
						// Parse and assign glyph width and offset
						glyphWidths[line][i] = (short) readByte();
						glyphOffsets[line][i] = offset;
						offset += glyphWidths[line][i];
						i++;
					}
				}
				closeResource();
			}
			else
			if (token.equals("SYS"))
			{
				// Load system font: wanted height, maximum height, then face and style letters
				string = string.substring(4,string.length());
				// A SYS line is the preferred pixel height, then the largest allowed height, then
				// letters for face and style. A number that does not parse becomes -1.
				fontWant = parseIntOrNeg(getField(string, 1, ','));
				fontMax = parseIntOrNeg(getField(string, 2, ','));
				// Scan through str until the end
				token = "X";
				i = 3;
				// Get font face and font styles
				fontStyle = 0;
				fontFace = 0;
				while(token != "")
				{
					token = getField(string, i, ',');
					// 0, 32 and 64 are the Font face constants for system, monospace and
					// proportional; 1, 2 and 4 are bold, italic and underlined.
					if(token.equals("S")) fontFace = 0;
					if(token.equals("M")) fontFace = 32;
					if(token.equals("P")) fontFace = 64;
					if(token.equals("B")) fontStyle = fontStyle | 1;
					if(token.equals("U")) fontStyle = fontStyle | 4;
					if(token.equals("I")) fontStyle = fontStyle | 2;
					i += 1;
				}			
				// Find closest size
				int fontSize = findFontSize(fontFace, fontStyle, fontWant, fontMax);
				// Configure font
				fonts[line] = Font.getFont(fontFace, fontStyle, fontSize);
				fontHeights[line] = (short) fonts[line].getHeight();
			}
		}
		fontsLoaded = true;			
	}

	//============
	//= Find font size =
	//============

	private static int findFontSize(int fontType, int fontStyle, int want, int fontMax) 
	{
		Font sysFont;
		int i = 1000;
		int f;
		int r = 0;
		f = 0;
		// Tries the Font size constants 0, 8 and 16 (medium, small, large). It keeps the height
		// nearest to want that does not exceed the maximum, and ties keep the earlier size. If
		// none fits, medium is returned.
		for(int size = 0; size < 3; size += 1)
		{                
			// Get system font with this size
			sysFont = Font.getFont(fontType, fontStyle, f); 
			// Check for size value
			int h = sysFont.getHeight();
			if(Math.abs(h - want) < i & h <= fontMax)
			{
				// Remember font
				i = Math.abs(h - want);
				r = f;
			}
			// Next
			f += 8;
		}
		return r;
	}

	//============
	//= 'setFont' =
	//============
	public final void setFont(int font)
	{
		// An image font leaves the Graphics font as it was; only the metrics change.
		if(fonts[font] != null) graphics.setFont(fonts[font]);
		fontHeight = fontHeights[font];
		halfFontHeight = fontHeight >> 1;
		currentFont = font;
	}

	//============
	//= 'textWidth' =
	//============
	public final int textWidth(String string, int space)
	{
		int width	= 0;
		
		if(fonts[currentFont]==null)
		{
			int strlen = string.length();
			int len = 0;
			for(int i = 0; i < strlen; i++)
			{				
				// Spacing is added after every character, the last one included, so three 5-pixel
				// glyphs with spacing 1 measure 18.
				len = foldAccent(string.charAt(i))-32;
				width += (glyphWidths[currentFont][len] + space);
			}
			return width;
		}
		else
			return fonts[currentFont].stringWidth(string);
	}

	//============
	//= 'textWidth' =
	//============
	public final int textWidth(String string)
	{	
		return textWidth(string, 0);
	}
	
	//============
	//= 'foldAccent' =
	//============
	private static int foldAccent(int ch)
	{
		// Latin-1 accented letters map to their plain ASCII base letter, six other Latin-1
		// characters map to extra slots 128 to 133, and everything else passes through.
		char r = 0;
		if(ch >= 192  &  ch <= 197 ) r = 65;
		else if(ch >= 199  &  ch <= 199 ) r = 67;
		else if(ch >= 200  &  ch <= 203 ) r = 69;
		else if(ch >= 204  &  ch <= 207 ) r = 73;
		else if(ch >= 209  &  ch <= 209 ) r = 78;
		else if(ch >= 210  &  ch <= 214 ) r = 79;
		else if(ch >= 217  &  ch <= 220 ) r = 85;
		else if(ch >= 221  &  ch <= 221 ) r = 89;
		else if(ch >= 224  &  ch <= 229 ) r = 97;
		else if(ch >= 231  &  ch <= 231 ) r = 99;
		else if(ch >= 232  &  ch <= 235 ) r = 101;
		else if(ch >= 236  &  ch <= 239 ) r = 105;
		else if(ch >= 241  &  ch <= 241 ) r = 110;
		else if(ch >= 242  &  ch <= 246 ) r = 111;
		else if(ch >= 249  &  ch <= 252 ) r = 117;
		else if(ch >= 253  &  ch <= 255 ) r = 121;
		else if( ch == 161  ) r = 128;
		else if( ch == 181  ) r = 129;
		else if( ch == 198  ) r = 130;
		else if( ch == 230  ) r = 131;
		else if( ch == 191  ) r = 132;
		else if( ch == 223  ) r = 133;
		else return ch;
		return r; 
	}

	//============
	//= 'drawChar' =
	//============
	private int drawChar(int ch, int x, int y, int height, boolean advance, int spacing)
	{
		// is there a accent?
		if(ch > 128)
		{
			int acc = 0;
			if ( ch == 192  |  ch == 200  |  ch == 204  |  ch == 210  |  ch == 217  |  ch == 224  |  ch == 232  |  ch == 236  |  ch == 242  | ch == 249  )
				acc =  136 ; //grave
			else if ( ch == 193  |  ch == 201  |  ch == 205  |  ch == 211  |  ch == 218  |  ch == 221  |  ch == 225  |  ch == 233  |  ch == 237  | ch == 243  | ch == 250  | ch == 253  )					
				acc =  137 ; //acute
			else if ( ch == 194  |  ch == 202  |  ch == 206  |  ch == 212  |  ch == 219  |  ch == 226  |  ch == 234  |  ch == 238  |  ch == 244  | ch == 251 )
				acc =  138 ; //circ
			else if ( ch == 199  |  ch == 231  )
				acc =  139 ; //cedil
			else if ( ch == 196  |  ch == 203  |  ch == 207  |  ch == 214  |  ch == 220  |  ch == 228  |  ch == 235  |  ch == 239  |  ch == 246  | ch == 252  | ch == 255  )
				acc =  140 ; //uml
			else if ( ch == 197  |  ch == 229  )
				acc =  141 ; //ring
			else if ( ch == 195  |  ch == 209  |  ch == 213  |  ch == 227  |  ch == 241  | ch == 245  | ch == 234  |  ch == 238  |  ch == 244  | ch == 251 )
				acc =  142 ; //tilde

			// Accent glyphs sit in slots 136 to 142 and are drawn in a clip that starts half a
			// line above y and is twice the line height, so they can rise over the letter. The
			// letter itself uses its folded, unaccented slot.
			acc -= 32;
			// fold character to parse base character
			ch = foldAccent(ch); 
			// Table index is the code minus 32, so 'A' (65) is index 33, in row 4 of the sheet.
			ch -= 32;
			// before we draw begin location has to be set
			if(!advance) 
			{
				// decrease x by character plus character spacing
				x -= (glyphWidths[currentFont][ch] + spacing);
			}
			// draw accent if it is set
			if(acc > 0) 
			{
				// clip accent
				graphics.setClip(x, y - (height >> 1), glyphWidths[currentFont][acc], height << 1); // accents have extra height
				// draw accent
				graphics.drawImage(fontImages[currentFont], x - glyphOffsets[currentFont][acc], y - (acc >> 3) * height - (height >> 1), 20); 
			}
		}
		else
		{
			// decrement char by offset to parse right char in tables
			ch -= 32; 
			// before we draw begin location has to be set
			if(!advance) 
			{
				// decrease x by character width
				x -= glyphWidths[currentFont][ch];
			}
		}
		// clip character
		graphics.setClip(x, y, glyphWidths[currentFont][ch], height);
		// draw character
		graphics.drawImage(fontImages[currentFont], x - glyphOffsets[currentFont][ch], y - (ch >> 3) * (height), 20); 
					
		// advance with x location
		if(advance)
		{
			// increase x by character plus character spacing		                    									
			x += (glyphWidths[currentFont][ch] + spacing);
		}

		// Returns the next pen position: past the glyph plus spacing when advancing, or the drawn
		// glyph's left position when drawing right to left.
		return x;
	}

	//============
	//= 'drawText' =
	//============
	public final void drawText(String string, int x, int y, int flags, int spacing)
	{
		// if bitfield is VCENTER, not supported in graphics
		if( (flags & 0x02)!=0 )
		{
			// use TOP instead
			flags = (flags & 0xFFFFFFFD) | 0x10; 
			// subtract half fonts height from y position
			y -= halfFontHeight;
		}
		// draw with scissor font renderer if no system font is used
		if(fonts[currentFont]==null)
		{
			// For image fonts the anchor bits are applied by hand. BASELINE (0x40) and BOTTOM
			// (0x20) raise y, HCENTER (0x01) shifts x by half the measured width, and RIGHT (0x08)
			// draws backwards from x. VCENTER was already turned into TOP above, because
			// Graphics.drawString does not accept it.
			short fontHeight = fontHeights[currentFont];
			// we process every character in sequence
			int i = 0; 
			// move y up if baseline or bottom is set
			if( (flags & 0x40)!=0 ) 
			{
				y -= glyphWidths[currentFont][111];
			}
			else if( (flags & 0x20) !=0)
			{
				// move text by total height of a letter in pixels 
				y -= fontHeight;
			}
			int strlen = string.length();
			// move x left by half of string length
			if( (flags & 0x01)!=0 ) 
			{
				x -= textWidth(string, 0) >> 1;
			}
			if( (flags & 0x08)!=0 ) 
			{
				// parse complete string backwards from the right edge
				for(i = strlen - 1; i >= 0; i--) 
				{
					// get next character in sequence
					x = drawChar(string.charAt(i), x, y, fontHeight, false, spacing); 
				}
			}
			else
			{
				// parse complete string
				for(i = 0; i < strlen; i++) 
				{
					// get next character in sequence
					x = drawChar(string.charAt(i), x, y, fontHeight, true, spacing); 
				}
			}
		}
		else  
			// draw using graphics if we have a system font
		{ 
			graphics.drawString(string, x, y, flags);
		}
	}
	//============
	//= 'drawText#2' =
	//============
	public final void drawText(String string, int x, int y, int flags)
	{	drawText(string, x, y, flags, 0); }	
	
	//============
	//= 'resetClip' =
	//============
	public final void resetClip()
	{
		graphics.setClip(0, 0, width+1, height + 1);
	}
	
	//============
	//= 'drawSprite' =
	//============
	public final void drawSprite(int image, int x, int y, int frame, int frameWidth, int type)
	{
		// Shows one frame, frameWidth wide, of a horizontal strip: frameWidth 20 and
		// frame 3 draw the image at x - 60, showing its columns 60 to 79.
		int newX = x - frameWidth * frame;
		graphics.setClip(x, 0, frameWidth, height + 1);
		graphics.drawImage(images[image], newX, y, 20);
	}
	//============
	//= 'drawDigits' =
	//============
	public final void drawDigits(int image, int x, int y, int index, short[][] coords, int type)
    {
		// Each coords row holds source x, source y, width and height within the image.
		int dx = coords[index][0];
		int dy = coords[index][1];
		int w = coords[index][2];
		int h = coords[index][3];
	
		graphics.setClip(x, y, w, h);
		graphics.drawImage(images[image], x - dx, y - dy, 20);
    }
	
}
