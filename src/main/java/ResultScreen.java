/*
 * Shows the local high-score table and drives new-record entry and upload, with paint dispatching
 * on stage. enterRecord takes a score and a 0-based position and opens the new-record dialog.
 * There, -6 on cursor 0 inserts the record into the parallel arrays
 * app.records.scores/names/unsent and saves, while cursor 2 hands over to app.nameInput. In the
 * list, -7 asks for send confirmation. Confirming either reports that nothing is unsent or moves
 * to the sending stage and calls app.records.send(). showResult then switches to the stage that
 * displays app.records.sendStatus.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * stage selects the view: 0 record list, 1 new-record dialog, 2 send confirmation, 3 sending, 4
 * send result.
 */
class ResultScreen extends MenuCanvas   {
	/** Ссылка на родительский объект */
	private App app;

	/** Порядковый номер результата */
	protected int place;
	/** Счет */
	protected long score;

	/** Стадия */
	protected byte stage;

	protected byte k;
	/** Выбранный пункт меню нового рекорда */
	protected byte cursor;

	public ResultScreen(App app)	{
		super(app, true);
		this.app = app;
		// place = -1 means no row of the record list is highlighted.
		place = -1;
		stage = 0;
		k = 0;
	}

	protected void drawRecordList(Graphics g)
	{
		app.sprites.draw(g,3,0,0,0);
		g.setClip(0,0,96,65);
		// Rows are drawn bottom-up, starting at the last index. With 5 names and fontHeight 10,
		// index 4 is at y = 54 and index 0 at y = 14.
		int y = 4+app.records.names.length*app.fontHeight;
		for(int i=app.records.names.length-1;i>=0;i--,y-=app.fontHeight)
		{
			int ct,cb;
			// выбранная строка выделяется белым фоном и синим текстом
			if (place==i) {
				ct=0x0000ff;
				cb=0xffffff;
			} else {
				ct=0x000000;
				// Unselected rows alternate between two palette colours by index parity.
				cb=Palette.colors[i & 1];
			}
			g.setColor(cb);
			g.fillRect(1, y-1,94,app.fontHeight+1);
			g.setColor(ct);
			g.drawString(""+app.records.scores[i],94,y+0,Graphics.TOP|Graphics.RIGHT);
			// The width left for the name is 92 px minus the score's width, so long names are cut
			// with "..." before they reach the right-aligned score.
			int l=truncateToWidth(app.records.names[i],g.getFont(),92-g.getFont().stringWidth(""+app.records.scores[i]));
			if(l==-1) g.drawString(app.records.names[i],2,y+0,Graphics.TOP|Graphics.LEFT); else g.drawString(app.records.names[i].substring(0,l)+"...",2,y+0,Graphics.TOP|Graphics.LEFT);


		}
		g.setClip(0,0,96,65);
	}

	protected void drawTopTable(Graphics g) {
		g.setColor(0x010623);
		g.fillRect(0, 0, 95, 64);
		g.setColor(0x197D78);
		g.drawRect(0, 0, 95, 64);
		app.text.drawText(g,"ТВОИ МЕСТА В WAP-",48,2,Graphics.HCENTER);
		app.text.drawText(g,"ТАБЛИЦЕ РЕКОРДОВ:",48,2+app.text.getLineHeight(),Graphics.HCENTER);
		// Centres the list of places vertically. With 5 places y = 3+2*lineHeight; with 3 places
		// (4+2)/2 = 3 gives y = 3+3*lineHeight, and integer division rounds odd cases down.
		int y = 3+app.text.getLineHeight()*(4+(5-app.records.places.length))/2;
		for(int i=0;i<app.records.places.length;i++) app.text.drawText(g,""+app.records.places[i],48,y+i*app.text.getLineHeight(),Graphics.HCENTER);
		app.text.drawText(g,"АДРЕС ТАБЛИЦЫ: WAP.SCORE-",48,58-2*app.text.getLineHeight(),Graphics.HCENTER);
		app.text.drawText(g,"SITE.EXAMPLE/HI-GEMSLORD.PHP",48,58-app.text.getLineHeight(),Graphics.HCENTER);
		super.drawContents(g);
		g.setClip(0,0,96,65);
	}

	protected void drawNewRecordDialog(Graphics g)
	{
		int y = 1;
		int w = 74;
		// x1 = (96-74)/2 = 11, which centres the 74 px selection frame.
		int x1 = (96-w)/2;
		g.setColor(0x0);
		g.fillRect(0, 0, 96, 65);
		g.setColor(Palette.colors[0]);
		g.drawString("НОВЫЙ РЕКОРД!",48,y,Graphics.TOP|Graphics.HCENTER);y+=app.fontHeight;
		g.drawString("Счёт: "+score,48,y,Graphics.TOP|Graphics.HCENTER);y+=app.fontHeight;
		// place is 0-based, so it is shown plus one, with "!" only for first place.
		g.drawString((place+1)+" место"+(place==0?"!":"."),48,y,Graphics.TOP|Graphics.HCENTER);y+=app.fontHeight;
		String name = "Имя: "+app.records.playerName;
		int l=truncateToWidth(name,g.getFont(),94);
		if(l==-1) g.drawString(name,48,y,Graphics.TOP|Graphics.HCENTER); else g.drawString(name.substring(0,l)+"...",48,y,Graphics.TOP|Graphics.HCENTER);
		y+=app.fontHeight+1;
		g.setColor(Palette.colors[1]);
		// The menu panel spans from the current y down to two pixels above the bottom edge.
		g.fillRect(1, y, 93, 65-y-2);
		g.setColor(0x0);
		g.drawRect(1, y, 93, 65-y-2);
		g.setColor(0x0);
		// The frame moves down one item step (line height + 1) per value of cursor, matching the
		// spacing of the three items below.
		g.fillRect(x1, y+cursor*(1+app.text.getLineHeight())+2, w-1, app.text.getLineHeight()+2);
		g.setColor(Palette.colors[0]);
		g.drawRect(x1, y+cursor*(1+app.text.getLineHeight())+2, w-1, app.text.getLineHeight()+2);
		y+=4;
		app.text.drawText(g,"ЗАПИСАТЬ РЕКОРД", 48, y, Graphics.TOP | Graphics.HCENTER);
		y+=app.text.getLineHeight()+1;
		app.text.drawText(g,"НЕ ЗАПИСЫВАТЬ", 48, y, Graphics.TOP | Graphics.HCENTER);
		y+=app.text.getLineHeight()+1;
		app.text.drawText(g,"ИЗМЕНИТЬ ИМЯ", 48, y, Graphics.TOP | Graphics.HCENTER);
		app.sprites.draw(g, 4, 3,62, Graphics.BOTTOM | Graphics.LEFT);
	}

	protected void drawMessageBox(Graphics g, String txt1, String txt2, String txt3) {
		g.setColor(0x010623);
		g.fillRect(3, 3, 90, 59);
		g.setColor( 0x197D78 );
		g.drawRect(3, 3, 90, 59);
		g.setColor( 0xFFF6 );
		// Centres three text lines in the 65 px height. A null line is skipped but still takes up
		// its slot.
		int y = (65 - app.fontHeight*3) / 2;
		if ( txt1 != null)
		{
			g.drawString( txt1, 48, y, Graphics.TOP | Graphics.HCENTER );
		}
		y += app.fontHeight;
		if ( txt2 != null)
		{
			g.drawString( txt2, 48, y, Graphics.TOP | Graphics.HCENTER );
		}
		y += app.fontHeight;
		if ( txt3 != null)
		{
			g.drawString( txt3, 48, y, Graphics.TOP | Graphics.HCENTER );
		}
	}

	protected synchronized void paint(Graphics g)	{
		g.setClip(0,0,96,65);
		g.setFont(App.font);
		g.setColor(0);
		g.fillRect(0,0,96,65);
		// Stages 2 to 4 draw the record list first and overlay a box or the top table on it.
		switch (stage)		{
		case 0: // таблица рекордов
			drawRecordList(g);
			super.drawContents(g);
			app.text.drawText(g,"ОТПРАВИТЬ",96,65-app.text.getLineHeight(),Graphics.RIGHT);
			break;
		case 1: // ввод нового рекорда
			drawNewRecordDialog(g);
			break;
		case 2: // подтверждение отправки
			drawRecordList(g);
			drawMessageBox(g,"Отправить","рекорды на сайт","scoresite.example?");
			app.text.drawText(g,"ОТПРАВИТЬ",5,65-app.text.getLineHeight()-3,Graphics.LEFT);
			app.text.drawText(g,"ОТМЕНА",91,65-app.text.getLineHeight()-3,Graphics.RIGHT);
			break;
		case 3: // идёт отправка
			drawRecordList(g);
			drawMessageBox(g,"Таблица рекордов","отправляется на","сайт scoresite.example...");
			app.text.drawText(g,"ЖДИТЕ",48,65-app.text.getLineHeight()-3,Graphics.HCENTER);
			break;
		case 4: // результат отправки
			drawRecordList(g);
			// sendStatus 1 shows the returned places, and 2 and 3 show messages. Any other value
			// leaves only the list.
			switch(app.records.sendStatus) {
			case 1: // успешно
				drawTopTable(g);
				break;
			case 2: // связь потеряна
				drawMessageBox(g,"Связь потеряна.","Попробуй","еще раз.");
				app.text.drawText(g,"OK",5,65-app.text.getLineHeight()-3,Graphics.LEFT);
				break;
			case 3: // нечего отправлять
				drawMessageBox(g,"Пока нет новых","рекордов для от-","правки на сервер.");
				app.text.drawText(g,"OK",5,65-app.text.getLineHeight()-3,Graphics.LEFT);
				break;
			}
			break;
		}
	}

	/**
	 * pos is used as an index into the records arrays. The game canvas is stopped before this
	 * screen becomes current.
	 */
	protected void enterRecord(long score, int pos)	{
		place = pos;
		this.score = score;
		cursor = 0;
		stage = 1;
		app.gameCanvas.stop();
		app.display.setCurrent(this);
	}

	protected void showResult()
	{
		// Repaints at once so the send outcome replaces the "sending" box.
		stage = 4;
		repaint();
		serviceRepaints();
	}

	public void keyPressed(int keyCode)	{
		if (showingIcon)
			return;
		if (!isShown())
			return;
		// While sending (stage 3) every key is ignored.
		if (stage==3)
			return;
		int gameKey = getGameAction(keyCode);
		switch(keyCode)		{
		// Digit keys are remapped to UP/DOWN and handled by the cursor switch at the end.
		case 50://UP
		case 52://LEFT
			gameKey = UP;
			break;
		case 54://RIGHT
		case 56://DOWN
			gameKey = DOWN;
			break;
		// In the list this opens the send confirmation, and in the confirmation it cancels. Other
		// stages defer to MenuCanvas.
		case -7:
			switch (stage)
			{
			case 0:
				stage = 2;
				repaint();
				serviceRepaints();
				break;
			case 2:
				place = -1;
				stage = 0;
				repaint();
				serviceRepaints();
				break;
			default:
				super.keyPressed(keyCode);
			}
			break;
		case -6:
			switch (stage)
			{
			case 1:
				switch (cursor) {
				case 2:
					// Preloads the keyboard with the current name, and setName turns on safemode
					// if it is the default.
					app.nameInput.setName(app.records.playerName);
					reset();
					app.display.setCurrent(app.nameInput);
					break;
				// "Don't save" clears place and falls through to share the stage reset. The
				// cursor==0 check below keeps insertion for "save" only.
				case 1:
					place = -1;
				case 0:
					if(cursor==0)
					{
						// An empty name skips insertion, but app.showScreen(1) is still called.
						if(app.records.playerName.length()>0)
						{
							// сдвигаем нижние рекорды и вставляем новый на его место
							for(int i=app.records.scores.length-1;i>place;i--)
							{
								app.records.scores[i]=app.records.scores[i-1];
								app.records.names[i]=app.records.names[i-1];
								app.records.unsent[i]=app.records.unsent[i-1];
							}
							app.records.scores[place] = score;
							app.records.names[place] = app.records.playerName;
							app.records.unsent[place] = true;
							app.records.save();
						}
						app.showScreen(1);
					}
					stage = 0;
					repaint();
					serviceRepaints();
					break;
				}
				break;
			case 2:
				// Finds the first record still flagged unsent. If there is none, the result is
				// shown with status 3 and nothing is sent.
				int i=0;
				for(;i<app.records.names.length;i++) if(app.records.unsent[i]) break;
				if(i==app.records.names.length) {
					app.records.sendStatus = 3;
					showResult();
					break;
				}
				// Stage 3 is painted and flushed by serviceRepaints before send() is called, so
				// the wait message is on screen during the send call.
				stage = 3;
				repaint();
				serviceRepaints();
				app.records.send();
				break;
			case 4:
				place = -1;
				stage = 0;
				repaint();
				serviceRepaints();
				break;
			default:
				// Returns early so the cursor switch below is skipped.
				super.keyPressed(keyCode);
				return;
			}
			break;
		}
		// Moves cursor cyclically through 0..2 in any stage, but it is drawn only in stage 1.
		switch(gameKey)
		{
		case UP:
			cursor--;
			if(cursor<0) cursor=2;
			repaint();
			serviceRepaints();
			break;
		case DOWN:
			cursor++;
			if(cursor>2) cursor=0;
			repaint();
			serviceRepaints();
			break;
		default:
		}
		Thread.yield();
	}

	int truncateToWidth(String s, Font f, int w) {
        int length,sl=s.length();
        // Проверим, надо ли отрезать
        if ( f.stringWidth(s) <= w) return(-1);
        // Отрезаем посимвольно
        for (length=sl-1; length > 0; length--)
        {
        	// Same search as in NameInputScreen but with a "..." suffix. The result is 0 when no
        	// non-empty prefix fits.
        	if (f.stringWidth(s.substring(0, length)+"...")<=w) break;
        }
        // вернуть длину отрезка
        return(length);
    }

}
