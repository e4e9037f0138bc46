import javax.microedition.lcdui.Graphics;

/**
 * Frame 0 shows picture 3 and later frames show picture 4. Once frame reaches num_frames, a
 * bouncing icon is added.
 */
class IntroScreen extends MenuCanvas   {
	/** Ссылка на родительский объект */
	private App app;
	/** Число кадров заставки */
	protected short num_frames;
	/** Текущий кадр */
	protected short frame;
	/** Смещение анимированного значка */
	private byte g;
	/** Время последней смены смещения */
	long t;

	/** Картинки заставки */
	protected SpriteSheet background = null;

	protected IntroScreen(App app,	short num_frames) {
		super(app, false);
		this.app = app;
		this.num_frames = num_frames;
		frame = 0;
		background = new SpriteSheet("c_intro.res");
		g = 2;
		t = System.currentTimeMillis();
	}

	protected synchronized void paint(Graphics g)	{
		g.setClip(0,0,96,65);
		g.setColor(0);
		g.fillRect(0,0,96,65);
		if(frame==0) background.draw(g, 3, 0, 0, Graphics.LEFT | Graphics.TOP); else {
			background.draw(g, 4, 0, 0, Graphics.TOP | Graphics.LEFT);
			// после последнего кадра показываем подпрыгивающий значок
			if(frame >= num_frames) app.sprites.draw(g, 4, 95,59 - this.g,Graphics.RIGHT | Graphics.BOTTOM);
		}
		super.drawContents(g);
	}

	protected void setFrame(short frame) {
		app.timer.update(0L);
		Thread.yield();
		this.frame = frame;
		app.timer.update(0L);
		repaint();
		serviceRepaints();
		Thread.yield();
	}

	protected void advance() {
		Thread.yield();
		long time = System.currentTimeMillis();
		// The icon offset changes at most every 100 ms, cycling 2,1,0 and raising the icon by that
		// many pixels.
		if (time-t < 100) return;
		t = time;
		g--;
		if (g<0) g=2;
		repaint();
		serviceRepaints();
		Thread.yield();
	}
}
