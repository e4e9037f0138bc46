import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame 0 shows picture 3 and later frames show picture 4. Once frame reaches frames, a bouncing
 * icon is added.
 */
class IntroScreen extends BaseCanvas   {
	/** Ссылка на родительский объект */
	private App app;
	/** Число кадров заставки */
	protected short frames;
	/** Текущий кадр */
	protected short frame;
	/** Смещение анимированного значка */
	private byte iconRise;
	/** Время последней смены смещения */
	long lastRise;

	/** Картинки заставки */
	protected SpriteSet introSprite = null;
	/** Картинки 3 и 4, нужные и после того, как introSprite отброшен */
	protected Image firstPicture, nextPicture;
	/** Заставка уже нарисована */
	protected boolean drawn = false;

	protected IntroScreen(App app,	short frames) {
		super(app, false);
		this.app = app;
		this.frames = frames;
		frame = 0;
		introSprite = new SpriteSet("c_intro.res");
		firstPicture = introSprite.renderEntry(3);
		nextPicture = introSprite.renderEntry(4);
		iconRise = 2;
		lastRise = System.currentTimeMillis();
	}

	protected synchronized void paint(Graphics g)	{
		g.setClip(0,0,128,128);
		g.setColor(0);
		g.fillRect(0,0,128,128);
		if(frame==0) g.drawImage(firstPicture, 0, 0, Graphics.LEFT | Graphics.TOP); else {
			g.drawImage(nextPicture, 0, 0, Graphics.TOP | Graphics.LEFT);
			// после последнего кадра показываем подпрыгивающий значок
			if(frame >= frames) app.resources.drawEntry(g, 4, 127,122 - iconRise,Graphics.RIGHT | Graphics.BOTTOM);
		}
		super.drawCommands(g);
		drawn = true;
	}

	protected void setFrame(short frame) {
		app.ticker.waitFrame(0);
		Thread.yield();
		this.frame = frame;
		app.ticker.waitFrame(0);
		repaint();
		serviceRepaints();
		Thread.yield();
	}

	protected void tick() {
		Thread.yield();
		long time = System.currentTimeMillis();
		// The icon offset changes at most every 100 ms, cycling 2,1,0 and raising the icon by that
		// many pixels.
		if (time-lastRise < 100) return;
		lastRise = time;
		iconRise--;
		if (iconRise<0) iconRise=2;
		repaint();
		serviceRepaints();
		Thread.yield();
	}
}
