/*
 * An on-screen keyboard for typing the player name into a fixed 16-char buffer. The constructor
 * lays out a grid of key positions, and keyPressed moves the row/column selection with the digit
 * keys and game actions. FIRE appends the selected character, key code -7 deletes, and key code -6
 * stores the name in app.records.playerName and switches to app.resultScreen. setName preloads the
 * buffer before the screen is shown, and its safemode flag makes the first edit replace a default
 * name. paint draws the name, wrapped onto two lines if needed, above the keyboard with the
 * selected key highlighted.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class NameInputScreen extends MenuCanvas {
	/** Ссылка на родительский объект */
	private App app;

	/** Текущая строка клавиатуры */
	protected byte row;
	/** Текущая клавиша в строке */
	protected byte column;

	/** Вспомогательный массив клавиатуры - координаты клавиш */
	protected short[][][] buttonPositions;

	/** Признак имени по умолчанию: первый ввод заменяет его целиком */
	protected boolean safemode;

	/** Строки клавиш */
	protected static final String[] buttonRows = {
		"АБВГДЕЖЗИЙКЛмНОП",
		"РСТУФХЦЧШЩЪЫЬЭЮЯ",
		"ABCDEFGHIJKLMNOP",
		"QRSTUVWXYZ_()./:",
		"-+*$#@0123456789",
	};

	/** Строка имени */
	protected char[] name;
	/** Длина имени */
	protected byte nameLength;

	public NameInputScreen(App app) {
		super(app, true);
		this.app = app;
		buttonPositions = new short[buttonRows.length][][];
		int y = 25;
		for (int i=0;i<buttonRows.length;i++) {
			// Each row gets one position per character of its string. Column j sits at x = 1+6j,
			// so with 16 keys the last one is at x = 91. Row i sits at y = 25+6i, so the five rows
			// run from y 25 to 49.
			buttonPositions[i] = new short[buttonRows[i].length()][2];
			buttonPositions[i][0][0] = 1;
			buttonPositions[i][0][1] = (short)y;
			for (short j=1;j<buttonPositions[i].length;j++) {
				buttonPositions[i][j][0] = (short)(buttonPositions[i][j-1][0]+6);
				buttonPositions[i][j][1] = (short)y;
			}
			y+=6;
		}
		row = 0;
		column = 0;
		// Until setName is called the buffer holds '\0' characters and nameLength is 0.
		this.name = new char[16];
	}

	protected synchronized void paint(Graphics g) {
		g.setClip(0,0,96,65);
		g.setFont(App.font);
		g.setColor(0);
		g.fillRect(0,0,96,65);
		int t = 0xffffff;
		int pt = 0xff;
		g.setColor(0xffff80);

		// The whole buffer is drawn, including the '_' padding past nameLength, so empty slots are
		// visible.
		String n = new String(name);
		// truncateToWidth returns -1 when the text fits in 94 px. Otherwise it returns the longest
		// prefix that still fits with a trailing hyphen.
		int l=truncateToWidth(n,App.font,94);
		if(l==-1) g.drawString(n,1,1,Graphics.TOP|Graphics.LEFT);
		else {
			g.drawString(n.substring(0,l)+(l<nameLength?"-":""),1,1,Graphics.TOP|Graphics.LEFT);
			g.drawString(n.substring(l,n.length()),1,11,Graphics.TOP|Graphics.LEFT);
		}
		g.setColor(pt);
		// The highlight is a 7x7 square starting one pixel left of the key's x, so the glyph drawn
		// at x+1 sits inside it.
		g.fillRect(buttonPositions[row][column][0]-1, buttonPositions[row][column][1], 7, 7);
		for(int i=0;i<buttonPositions.length;i++) for(int j=0;j<buttonPositions[i].length;j++) {
			app.text.drawText(g,buttonRows[i].substring(j, j+1),buttonPositions[i][j][0]+1,buttonPositions[i][j][1]+1,Graphics.TOP|Graphics.LEFT);
		}
		app.text.drawText(g,"DEL",95,65-app.text.getLineHeight(), Graphics.RIGHT);
		super.drawContents(g);
	}

	public void keyPressed(int keyCode) {
		if (showingIcon)
			return;
		if (!isShown())
			return;
		// gameKey is consulted only in the default branch, after the explicit digit-key cases.
		int gameKey = getGameAction(keyCode);
		switch(keyCode)
		{
		// Delete the last char
		case -7:
			if(nameLength>0)
			{
				// With the default name still in place, delete clears it entirely. setName("")
				// sets nameLength to 0 and turns safemode off.
				if(safemode) setName("");
				else name[--nameLength]='_';
			}
			break;
		// finish and go back
		case -6:
			// Only the first nameLength characters are kept, so the padding is dropped.
			app.records.playerName = new String(name, 0, nameLength);
			System.gc();
			reset();
			app.resultScreen.cursor = 0;
			app.display.setCurrent(app.resultScreen);
			return;
		case 50://UP
			row--;
			// The column is clamped because the new row may have fewer keys than the old one.
			if (row<0) {row=(byte)(buttonPositions.length-1);}
			if (column>=buttonPositions[row].length) column=(byte)(buttonPositions[row].length-1);
			break;
		case 52://LEFT
			column--;
			if (column<0) {column=(byte)(buttonPositions[row].length-1);}
			break;
		// Key '5' is mapped to FIRE and falls through into the game-action switch.
		case 53: gameKey = FIRE;
		default:
			switch (gameKey) {
			case UP:
				// предыдущая клавиша с переходом на предыдущую строку
				column--;
				if (column<0) {
					row--;
					if (row<0) {row=(byte)(buttonPositions.length-1);}
					column=(byte)(buttonPositions[row].length-1);
				}
				break;
			case DOWN:
				// следующая клавиша с переходом на следующую строку
				column++;
				if (column>=buttonPositions[row].length) {
					row++;
					if (row>=buttonPositions.length) {row=0;}
					column=0;
				}
				break;
			case FIRE:
				// The first typed character after a default name replaces that name instead of
				// appending to it.
				if (safemode) {setName("");}
				// Once 16 characters are stored, further FIRE presses are ignored.
				if (nameLength<name.length) {
					char ch = buttonRows[row].charAt(column);
					switch (ch) {
						// The '_' key types a space, and the 'м' key stores 'М'.
						case '_': ch = ' '; break;
						case 'м': ch='М'; break;
					}
					name[nameLength++] = ch;
				}
				break;
			}
			break;
		case 54://RIGHT
			column++;
			if (column>=buttonPositions[row].length) {column=0;}
			break;
		case 56://DOWN
			row++;
			if (row>=buttonPositions.length) {row=0;}
			if (column>=buttonPositions[row].length) column=(byte)(buttonPositions[row].length-1);
			break;
		}
		repaint();
		serviceRepaints();
		Thread.yield();
	}

	protected void setName(String s) {
		// safemode is set only when s equals the default string exactly.
		safemode = (s.compareTo("Игрок")==0);
		nameLength = (byte)s.length();
		int i=0;
		// Copies the string, then pads the rest with '_'. For example, setName("Bob") gives
		// nameLength 3 and the buffer "Bob" followed by 13 '_'.
		for (;i<nameLength && i<name.length;i++) name[i]=s.charAt(i);
		for (;i<name.length;i++) name[i]='_';
	}

	/**
	 * Обрезать строку под ширину
	 */
	int truncateToWidth(String s, Font f, int w) {
        int length,sl=s.length();
        // Проверим, надо ли отрезать
        if ( f.stringWidth(s) <= w) return(-1);
        // Отрезаем посимвольно
        for (length=sl-1; length > 0; length--) {
        	// Shrinks the prefix one character at a time from sl-1. If not even one character fits
        	// with the hyphen, the loop ends with length 0.
        	if (f.stringWidth(s.substring(0, length)+"-")<=w) break;
        }
        // вернуть длину отрезка
        return(length);
    }
}
