/*
 * Runs a tile game as a Nokia MIDP MIDlet. The constructor builds only the intro screen, and
 * startApp starts one worker thread. That thread's run method loads resources in stages 0 to 6
 * while the intro animates, then loops once per frame, ticking or animating whichever screen is
 * shown. Stage 0 opens the saved settings and, until the license is accepted, pauses the worker on
 * pacer, which the yes command reactivates. Input arrives through commandAction, which marks the
 * old screen busy before each display.setCurrent and passes menu choices to onMenuAction. Sound
 * playback shares one currentSound index across playSound, stopSound and the listener.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet implements Runnable, CommandListener, 
																							SoundListener
{
	/**
	 * Display of this MIDlet; every screen switch in this class goes through its setCurrent.
	 */
	protected Display display;
	
	protected final static Font font = Font.getFont (Font.FACE_SYSTEM, 
														Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Set once in the constructor from the shared font's height.
	 */
	protected short lineHeight;
	
	/**
	 * Persisted settings, scores and tips, opened in load stage 0. destroyApp stores it and sets
	 * it to null, so a second destroyApp call skips storing.
	 */
	protected GameSave save = null;
	/**
	 * Set by a load stage that cannot go on; run checks it after each stage, shows it and lets the
	 * worker thread end.
	 */
	protected String errorMessage = null;

	/**
	 * Frame timer pacing the worker thread; startApp activates it, while pauseApp and showError
	 * deactivate it.
	 */
	protected Options ticker;
	/**
	 * Second timer, used only to hold loading while the license dialog is up; cmdYes reactivates
	 * it.
	 */
	protected Options pacer;	

	/**
	 * startApp is called again after every pause, so this flag lets the worker thread start only
	 * on the first call.
	 */
	protected boolean startPending;
	
	protected IntroScreen introScreen = null;
	protected PopupMenu menuScreen = null;
	protected PopupMenu soundMenu = null;
	protected TextDialog messageScreen = null;
	protected TileGameScreen gameCanvas = null;
	protected RecordScreen recordScreen = null;

	/**
	 * Tells cmdMessageOk what the dialog holds: 0 about, 1 game hints, 2 a help text, 3 a tip. For
	 * 0 and 1 the dialog closes; for 2 and 3 the text advances.
	 */
	protected byte screenState;
	
	protected Image background = null;
	
	protected final static Command cmdOk = new Command ("OK", Command.SCREEN, 1);
	protected final static Command cmdYes = new Command ("ДА", Command.SCREEN, 1);
	protected final static Command cmdNo = new Command ("НЕТ", Command.BACK, 1);
	
	/**
	 * Commands sharing the same placeholder label are still distinct objects; commandAction tells
	 * them apart by identity, never by label.
	 */
	protected final static Command cmdMenuContinue = 
																										new Command ("_empty", 
																														Command.SCREEN, 1);
	protected final static Command cmdSoundMenu = 
																										new Command ("_empty", 
																														Command.SCREEN, 1);
	protected final static Command cmdBack = new Command ("_empty", 
																														Command.BACK, 1);
	protected final static Command cmdBack2 = new Command ("_empty", 
																														Command.BACK, 1);
	protected final static Command cmdMessageOk = new Command ("OK", 
																														Command.SCREEN, 1);
	protected final static Command cmdNameOk = new Command ("OK", 
																														Command.SCREEN, 1);
	/**
	 * Set on the game canvas; it leaves the game for the main menu.
	 */
	protected final static Command cmdSelect = new Command ("_selectW", 
																														Command.BACK, 1);
	/**
	 * Confirms the name typed into the record screen's form.
	 */
	protected final static Command cmdNameEnter = new Command ("OK", 
																														Command.BACK, 1);
	/**
	 * Set on the intro screen; it only has an effect once the intro has reached its last frame.
	 */
	protected final static Command cmdInit = new Command ("_empty", 
																														Command.BACK, 1);
	protected SpriteSet resources = null;
	
	/**
	 * Position in the help-text list of the current game screen; advanceText increments it and
	 * rewinds it to 0 when play resumes.
	 */
	protected int textIndex;	
	
	Image tipPicture = null;

	// sound
	
	protected final static String resourceNames [] = {
						"s_btn.ott", "asia_1.ott", "asia_3.ott", "ok.ott", "oops.ott",
						"asia_2.ott", "bravo.ott"
					};

	/**
	 * One Sound per resource name at the same index. A slot stays null when its file fails to
	 * load, and slot 1 is cleared after the intro.
	 */
	protected static Sound [] sounds =
					new Sound [App.resourceNames.length];
					
	/**
	 * Index of the sound playing, or -1 when none is playing.
	 */
	protected static int currentSound = -1;
	
	/**
	 * Builds only what the intro needs, since everything else is loaded on the worker thread. The
	 * background is rendered from entry 2 of the intro sprite before run can drop that sprite.
	 */
	public App () {
		display = Display.getDisplay (this);
		
		// The frame count 7 matches the seven loading steps that run reports through setFrame.
		introScreen = new IntroScreen (this, (short) 7);
		introScreen.setCommands (App.cmdInit, null, this);
		
		ticker = new Options ();
		pacer = new Options ();
		startPending = true;
		lineHeight = (short) font.getHeight ();
		
		background = introScreen.introSprite.renderEntry (2);
	}
	
	public void run () {
		ticker.waitFrame (0);

		// show the intro screen, loading the game
		
		display.setCurrent (introScreen);
		Thread.yield ();
		
		short progress;
		
		// Each stage from 0 to 6 gets up to ten attempts. Stage 6 has no case in loadStage, so it
		// succeeds at once.
		for (progress = 0; progress < 7; ++progress) {
		
			// free the intro sprite once it has been drawn
		
			if (introScreen.introSprite != null && introScreen.drawn){
				introScreen.introSprite = null;
				System.gc ();
			}
			
			int tries;
			
			// tries ends at 10 only when every attempt returned false; the check further down
			// turns that into a load error.
			for (tries = 0; tries < 10; ++tries) {
				ticker.waitFrame (0);
				if (loadStage (progress))
					break;
			}
			
			// can't continue
			
			if (errorMessage != null) {
				ticker.waitFrame (0);
				showError (errorMessage);
				return;
			}
		
			// At stage 0, messageScreen exists only when the license dialog was built. The dialog
			// is shown already open, and the worker then waits on pacer until cmdYes reactivates
			// it.
			if (progress == 0 && messageScreen != null) {
				ticker.waitFrame (0);			
				pacer.setActive (false);
				
				// Presets the box to its open size and the shade to its last entry, the same setup
				// showError uses, so no opening animation runs.
				messageScreen.boxTop = messageScreen.openTop;
				messageScreen.boxHeight = messageScreen.openHeight;
				messageScreen.state = 2;
				messageScreen.shadeIndex = messageScreen.shades.length - 1;
				
				introScreen.setBusy ();
				display.setCurrent (messageScreen);
				Thread.yield ();
				
				pacer.waitFrame (0);
			}
			
			ticker.waitFrame (0);
			introScreen.setFrame (progress);
			
			if (tries > 9) {
				ticker.waitFrame (0);			
				showError ("Ошибка\nзагрузки\nданных.");		
				return;
			}
		}
		
		// The loop below keeps ticking while frame equals frames; only cmdInit moves frame past
		// it.
		introScreen.setFrame ((short) 7);
		playSound (1);

		while (introScreen.frame == introScreen.frames) {
			ticker.waitFrame (0);
			introScreen.tick ();
		}
		
		// The intro tune in slot 1 is not played again, so its Sound is released.
		stopSound ();
		sounds [1] = null;
		
		introScreen.setBusy ();
		
		menuScreen.state = PopupMenu.background;
		
		display.setCurrent (menuScreen);
		introScreen = null;
		
		System.gc ();
		Thread.yield ();
		
		// The game screen is built only after the intro screen is released and collected, so the
		// two are never held at the same time.
		gameCanvas = new TileGameScreen (this);
		gameCanvas.setCommands (null, App.cmdSelect, this);
		
		menuScreen.reset ();
		menuScreen.repaint ();
		menuScreen.serviceRepaints ();
		Thread.yield ();
		
		// Main loop: the screens are checked in this order each frame, the first one shown is
		// ticked or animated, and the thread yields when none is shown.
		while (true) {
			ticker.waitFrame (0);
			
			if (gameCanvas.isShown())
				gameCanvas.tick ();
			else if (menuScreen.isShown())
				menuScreen.animate ();
			else if (soundMenu.isShown())
				soundMenu.animate ();
			else if (messageScreen.isShown()) 
				messageScreen.animate ();
			else
				Thread.yield ();
		}
	}
	
	// MIDlet
	
	public void startApp () {
		ticker.setActive (true);
		
		if (startPending) {
			(new Thread (this)).start ();
			startPending = false;
		}
	}
	
	public void pauseApp () {
		ticker.setActive (false);
	}
	
	/**
	 * Stores the settings before notifyDestroyed. The null assignment keeps later calls from
	 * storing twice.
	 */
	public void destroyApp (boolean disconnected) {
		if (save != null) {
			save.store ();
			save = null;
		}
		notifyDestroyed ();
	}
	
	/**
	 * Builds a fresh dialog whose only command is cmdOk, which calls notifyDestroyed directly.
	 */
	protected void showError (String text) {
		ticker.setActive (false);
		
		messageScreen = new TextDialog (
										this, "Ошибка!\n\n" + text, 1, 70, 2, 
										-1, -1, -1, 0, true, 0xca6423, false, null);
		messageScreen.setCommands (App.cmdOk, null, this);
		
		messageScreen.boxTop = messageScreen.openTop;
		messageScreen.boxHeight = messageScreen.openHeight;
		messageScreen.state = 2;
		messageScreen.shadeIndex = messageScreen.shades.length - 1;

		display.setCurrent (messageScreen);
	}
	
	/**
	 * Returns false to ask run to retry the same stage, and true when the stage is done or has
	 * failed for good with errorMessage set. The order matters: stages 1 and 2 read save from
	 * stage 0. Stage 3 builds its dialog only when messageScreen is null, which cmdYes restores
	 * after the license dialog.
	 */
	protected boolean loadStage (int stage) {
		switch (stage) {
			case 0:
			
				// Objects are created only when still null, so a retried stage reuses whatever an
				// earlier attempt built.
				if (resources == null) {
					if ((resources = new SpriteSet ("iface.res")) == null)
						return false;
				}

				// check if we have enough storage space
  
				if (!checkStorage ()) {
					// Returning true here, with errorMessage set, makes run stop at once instead
					// of retrying the stage.
					errorMessage = "Требуется\n" + this.getAppProperty ("MIDlet-Data-Size") + 
							" байт\nсвободного места\nдля сохранения\nнастроек.\n\nУдали что-либо\n" + 
							"из игр и при-\nложений\nи попробуй\nеще раз.";
					return true;
				}
			
				// open the saved settings
			
				if (save == null) {
					if ((save = new GameSave (this, "setsav")) == null)
						return false;
				}
				
				// 0 means the license has not been accepted. cmdYes sets it to 1 and stores it, so
				// this dialog appears only until the first acceptance.
				if (save.licenseAccepted == 0) {				
					messageScreen = new TextDialog (
												this, "\n\n\nЛИЦЕНЗИОННОЕ\nСОГЛАШЕНИЕ\n\n\n" +
												"нажмите клавишу\n" +
												"<стрелка вниз>\n" +
												"Внимательно про-\n" +
												"читайте этот текст\n" +
												"до конца и выбери-\n" +
												"те \"ДА\", если вы\n" +
												"принимаете данное\n" +
												"Соглашение, или\n" +
												"\"НЕТ\", если вы с\n" +
												"ним не согласны.\n\n" + 
												"Устанавливая эту\n" +
												"программу на теле-\n" +
												"фон или иное уст-\n" +
												"ройство, вы берете\n" +
												"на себя всю ответ-\n" +
												"ственность за лю-\n" +
												"бые последствия\n" +
												"эксплуатации\n" +
												"данной программы,\n\n" +
												"включая потерю\n" +
												"данных, порчу ап-\n" +
												"паратного обеспе-\n" +
												"чения, нарушение\n" +
												"функционирования\n" +
												"других программ\n" +
												"и т.п.\n\n" +
												"Также вы принима-\n" +
												"ете на себя всю\n" +
												"финансовую и\n" +
												"иную ответствен-\n" +
												"ность за GPRS и\n" +
												"другие соединения,\n" +
												"производимые в\n" +
												"процессе эксплуа-\n" +
												"тации программы.\n" +
												"Компания\n" +
												"ArcadeSoft.example (да-\n" +
												"лее - \"Компания\")\n" +
												"не несет ответст-\n" +
												"венности за любые\n" +
												"последствия функ-\n" +
												"ционирования этой\n" +
												"программы.\n\n" +
												"Компания не гаран-\n" +
												"тирует отсутствие\n" +
												"ошибок в данной\n" +
												"программе.\n\n" +
												"Устанавливая эту\n" +
												"программу, вы при-\n" +
												"нимаете условия\n" +
												"данного Соглаше-\n" +
												"ния и не можете\n" +
												"предъявить Компа-\n" +
												"нии никаких пре-\n" +
												"тензий по компен-\n" +
												"сации материаль-\n" +
												"ного, морального\n" +
												"или иного ущерба,\n" +
												"прямо или косвенно\n" +
												"нанесенного эксп-\n" +
												"луатацией данной\n" +
												"программы.\n\n" +
												"С полным текстом\n" +
												"этого Соглашения\n" +
												"вы можете ознако-\n" +
												"миться на сайте\n" +
												"wap.arcadesoft.example\n\n\n" +
												"Выберите \"ДА\",\n" +
												"если вы принимае-\n" +
												"те данное Соглаше-\n" +
												"ние, или \"НЕТ\",\n" +
												"если вы с ним\n" +
												"не согласны." 
												,
												1, 70, 2,
												-1, -1, -1, 0, true, 0xca6423, false, null
										);
								
					messageScreen.setCommands (App.cmdYes, App.cmdNo, this);	
				}				
				break;
			case 1:
				if (menuScreen == null) {
					if ((menuScreen = new PopupMenu (this, GameText.menuItems)) == null)
						return false;
				}
				
				// Commands are set on every attempt, even when the menu object came from an
				// earlier attempt.
				menuScreen.setCommands (App.cmdMenuContinue, null, this);
				
				// mark the "continue" option depending on gamesave status				
				
				if (save.gameState < 1)
					clearContinue ();
				else
					showContinue ();
				break;
			case 2:
				if (soundMenu == null) {
					if ((soundMenu = new PopupMenu (this, GameText.settingsItems)) == null)
						return false;
				}
				
				soundMenu.setCommands (App.cmdSoundMenu, null, this);

				// set options

				soundMenu.lines [1] = "Звук" + (save.isSoundOn () ? " ВКЛ" : " ВЫКЛ");
				soundMenu.lines [2] = "Вибрация" + (save.isVibraOn () ? " ВКЛ" : " ВЫКЛ")
					;				
				break;
			case 3:
				if (messageScreen == null) {
					// This dialog is later reused for hints, about, help texts and tips through
					// its show method.
					if ((messageScreen = new TextDialog (
												this, "\nЦель игры - наб-\nрать как можно\n" +
												"больше очков,\nвыстраивая камни\n" +
												"одного цвета в\nшестиугольные\n" +
												"группы -\nгексагоны.\n\n\n\n" +
												"Гексагон состоит\nиз семи камней и\n" +
												"стоит 7 очков.\n\n\n\n" +  
												"После добавления\nк нему 8-го камня\n" +
												"цена получившейся\nгруппы камней уве-\n" +
												"личивается на два\nочка. Девятый\n" +
												"камень дает три\nочка, десятый -\n" +
												"четыре и т.д.\nПеремещение\n" +
												"курсора:\n<2>/<8>: вверх/вниз,\n<4>/<6>: " +
												"лево/право,\n<1>/<3>/<7>/<9>: по\n" +
												"диагонали.\n<5>: выбор камня\n" +
												"или поля, куда его\nпереместить.\n" +
												"Приостановка игры\nи выход в меню -\n" +
												"правая клавиша\nвыбора.\n\n" +
												"* - вкл/выкл звук.\n#" +
												" - вкл/выкл вибра-\nцию.\n\n\n\n\n" +
												"Подробнее об игре:\nна сайте\n" +
												"www.arcadesoft.example"
												,
												1, 64, 2,
												-1, -1, -1, 0, true, 0x197d78, false, null
										)) == null
											)
									return false;
				}
								
				messageScreen.setCommands (App.cmdMessageOk, null, this);	
				break;
			case 4:
				// loadSounds ignores each failure, so this stage always succeeds, and sounds that
				// could not be loaded stay null.
				loadSounds ();
				break;
			case 5:
				if (recordScreen == null) {
					if ((recordScreen = new RecordScreen (this)) == null)
						return false;
				}
				
				recordScreen.setCommands (App.cmdNameOk, null, this);
				break;
		}

		return true;
	}
	
	/**
	 * Finds the first table slot with a lower score. With scores 900, 500, 200, a score of 600
	 * stops at position 1. A score of 150 runs to 3, which is past the table, so no record is
	 * made. A tie does not beat an entry.
	 */
	protected void onGameEnd (long score, byte action) {
		// With ready false, the menu's new game and exit items no longer route through here.
		gameCanvas.ready = false;
		clearContinue ();

		// is this a record score?
		
		int position = 0;
		for (; position < save.scores.length; ++position)
			if (save.scores [position] < score) 
				break;
		
		if (position < save.scores.length) {
			// Action 0 returns to the menu, 1 starts a new game, 2 exits. pendingAction carries the
			// action to the cmdNameOk handler, which carries it out once the name is entered.
			recordScreen.pendingAction = action;
			// The screen switch and the requested action are both left to the record screen and
			// the cmdNameOk handler.
			recordScreen.beginRecord (score, position);
		} else {
			messageScreen.setBusy ();			
			switch (action) {
				case 0: 
					gameCanvas.setBusy ();
					menuScreen.reset ();
					display.setCurrent (menuScreen);				
					break;
				case 1:
					gameCanvas.startGame ();
					showContinue ();
					break;					
				case 2:
					menuScreen.setBusy ();
					destroyApp (true);
					break;
			}
		}
	}

	// commands

	public void commandAction (Command c, Displayable d) {		
		// A key click plays for every command while sound is on. save is null before stage 0
		// finishes and after destroyApp.
		if (save != null && save.isSoundOn ())
			playSound (0);
			
		// Goes back to the intro screen and drops the license dialog, so stage 3 builds the help
		// dialog in its place. It then releases the worker through pacer and stores the
		// acceptance.
		if (c == App.cmdYes) {
			messageScreen.setBusy ();
			display.setCurrent (introScreen);
			introScreen.repaint ();
			introScreen.serviceRepaints ();
			Thread.yield ();
			messageScreen = null;
			pacer.setActive (true);
			System.gc ();
			
			save.licenseAccepted = 1;
			save.store ();
		} else if (c == App.cmdNo) {
			// Stores the settings without setting licenseAccepted, so the dialog appears again on
			// the next start.
			save.store ();
			
			destroyApp (true);
		} else if (c == App.cmdMenuContinue) {
			menuScreen.showExpanded ();
		} else if (c == App.cmdSoundMenu) {
			// Item 3 goes through showExpanded, like the main menu does; items 1 and 2 go straight
			// to onMenuAction.
			switch (soundMenu.selected) {
				case 3: soundMenu.showExpanded ();
				break;
				default: onMenuAction (soundMenu);
				break;
			}
		} else if (c == App.cmdMessageOk) {
			// For about and hints this closes the dialog. For help texts and tips it calls
			// advanceText again and again, passing over texts skipped while the game is paused,
			// until one is shown or the list ends.
			if (screenState != 2 && screenState != 3)
				messageScreen.startClose ();
			else while (advanceText ());			
			Thread.yield ();
		} else if (c == App.cmdNameOk) {
			recordScreen.setBusy ();

			switch (recordScreen.pendingAction) {
				case 0: 
					menuScreen.reset ();
					display.setCurrent (menuScreen);
					break;
				case 1: 
					recordScreen.pendingAction = 0;
					gameCanvas.startGame ();
					showContinue ();
					break;
				case 2: 
					destroyApp (true);
					// Returns early to skip the cleanup below, since the MIDlet is ending.
					return;
			}

			recordScreen.selected = -1;
			Thread.yield ();
		} else if (c == App.cmdSelect) {
			gameCanvas.setBusy ();
			menuScreen.reset ();
			display.setCurrent (menuScreen);				
			Thread.yield ();
		} else if (c == App.cmdNameEnter) {
			// A blank or all-space entry keeps the previous player name; otherwise the trimmed
			// text replaces it.
			if (((TextField) recordScreen.form.get (0)).getString ().trim (
										).length () > 0)
				save.playerName = ((TextField) recordScreen.form.get (0)).getString ()
										.trim ();
			
			recordScreen.cursor = 0;
			display.setCurrent (recordScreen);
			recordScreen.repaint ();
			recordScreen.serviceRepaints ();
			Thread.yield ();
			// Removes the text field read above, once the record screen is current again.
			recordScreen.form.delete (0);
			System.gc ();
		} else if (c == App.cmdInit) {
			// Moving frame past frames ends the intro loop in run. Presses before the last frame
			// are ignored.
			if (introScreen.frame == introScreen.frames)
				++introScreen.frame;
		} else if (c == App.cmdOk) {
			// Only showError attaches this command, so the MIDlet ends without going through
			// destroyApp.
			notifyDestroyed ();
		}
	}
	
	/**
	 * Item indices of the main menu: 1 continue, 2 new game, 3 hints, 4 records, 5 settings, 6
	 * about, 7 exit. For the settings menu: 1 sound, 2 vibration, 3 back.
	 */
	protected void onMenuAction (PopupMenu m) {
	
		// main menu
	
		if (m == menuScreen) {
			switch (m.selected) {
				case 4: // records
					recordScreen.selected = -1;
					m.setBusy ();
					display.setCurrent (recordScreen);
					Thread.yield ();
					break;
				case 5: // settings
					soundMenu.selected = 1;
					m.setBusy ();
					soundMenu.reset ();
					display.setCurrent (soundMenu);
					soundMenu.repaint ();
					soundMenu.serviceRepaints ();
					Thread.yield ();
					break;
				case 1: // "continue"
					// Clearing suspended lets the canvas resume the saved game state.
					gameCanvas.suspended = false;
					m.setBusy ();
					display.setCurrent (gameCanvas);
					break;
				case 2: // new game
					// A game in progress goes through onGameEnd first, so a record score can be
					// entered before the restart (action 1) or the exit (action 2).
					if (gameCanvas.ready) {
						onGameEnd (gameCanvas.score, (byte) 1);
					} else {
						m.setBusy ();
						m.repaint ();
						m.serviceRepaints ();						
						gameCanvas.startGame ();
						showContinue ();
					}
					break;
				case 7: // exit
					// An exit during a game goes through onGameEnd with action 2, so a record
					// score can be entered before the MIDlet ends.
					if (gameCanvas.ready) {
						onGameEnd (gameCanvas.score, (byte) 2);
					} else {
						save.store ();
						
						m.setBusy ();
						destroyApp (true);
					}
					break;
				case 3: // game hints
				case 6: // about
					if (m.selected == 3) {
						messageScreen.show ("\nЦель игры - наб-\nрать как можно\n" +
											"больше очков,\nвыстраивая камни\n" +
											"одного цвета в\nшестиугольные\n" +
											"группы -\nгексагоны.\n\n\n\n" +
											"Гексагон состоит\nиз семи камней и\n" +
											"стоит 7 очков.\n\n\n\n" +  
											"После добавления\nк нему 8-го камня\n" +
											"цена получившейся\nгруппы камней уве-\n" +
											"личивается на два\nочка. Девятый\n" +
											"камень дает три\nочка, десятый -\n" +
											"четыре и т.д.\nПеремещение\n" +
											"курсора:\n<2>/<8>: вверх/вниз,\n<4>/<6>: " +
											"лево/право,\n<1>/<3>/<7>/<9>: по\n" +
											"диагонали.\n<5>: выбор камня\n" +
											"или поля, куда его\nпереместить.\n" +
											"Приостановка игры\nи выход в меню -\n" +
											"правая клавиша\nвыбора.\n\n" +
											"* - вкл/выкл звук.\n#" +
											" - вкл/выкл вибра-\nцию.\n\n\n\n\n" +
											"Подробнее об игре:\nна сайте\n" +
											"www.arcadesoft.example", 1, 70, 
											2, -1, -1, -1, 0, true, 
											0x197d78, false, null
										);
						screenState = 1;
					} else {
					messageScreen.show ("\"Властелин Камней\"\nВерсия1.0.25\n" +
								"Об авторах:\n\nграфика:\nОльга Петрова\n\n" +
								"идея:\nИван Сидоров\nпрограммирование:\n" +
								"Иван Сидоров\nАнна Смирнова\n\n" +
								"музыка и звуковые\nэффекты:\nПавел Орлов\n" +
								"www.composer.example\n\n\n" +
								"Тестирование:\nИрина Белова\n\n" +
								"Продюсеры:\nВера Соколова\nАнна Смирнова\n\n\n\n\n\n" +
								"ArcadeSoft.example\n©\n2004", 1, 70, 2,
								-1, -1, -1, 0, true, 0x197d78, false, null
							);
						screenState = 0;
					}
					messageScreen.topLine = 0;
					m.setBusy ();
					messageScreen.startOpen ();
					display.setCurrent (messageScreen);
					Thread.yield ();
					break;					
			}
		
		// sound settings
		
		} else if (m == soundMenu) {		
			switch (m.selected) {
				case 1: 
					// The label shows the state after the toggle, so it inverts the current
					// setting before setSoundOn flips it.
					soundMenu.lines [soundMenu.selected] = "Звук" + 
															(save.isSoundOn () ? " ВЫКЛ" : " ВКЛ");
					soundMenu.repaint ();
					soundMenu.serviceRepaints ();
					Thread.yield ();
					
					// playSound(4) runs only when setSoundOn returns true, and playSound also
					// rechecks the new setting itself.
					if (save.setSoundOn (!save.isSoundOn ()))
						playSound (4);						
					save.store ();
					System.gc ();
					break;
				case 2:
					soundMenu.lines [soundMenu.selected] = "Вибрация" + 
															(save.isVibraOn () ? " ВЫКЛ" : " ВКЛ");
					soundMenu.repaint ();
					soundMenu.serviceRepaints ();
					Thread.yield ();
					
					// Vibration runs at intensity 30 for 30 milliseconds as feedback. Any
					// exception from the Nokia call is ignored.
					if (save.setVibraOn (!save.isVibraOn ()))
						try {
							DeviceControl.startVibra (30, 30);
						} catch (Exception e) {}
					save.store ();
					System.gc ();
					break;		
				case 3:
					m.setBusy ();
					menuScreen.reset ();
					display.setCurrent (menuScreen);				
					Thread.yield ();
					break;			
			}
		}
	}
	
	/**
	 * Blanks the continue item and moves the selection to new game, item 2, so an empty line is
	 * never selected. layoutLines must rerun because the line changed.
	 */
	protected void clearContinue () {
		menuScreen.lines [1] = "";
		menuScreen.selected = 2;
		menuScreen.layoutLines (menuScreen.lines);
		System.gc ();
	}

	/**
	 * Restores the continue label and selects it, so the next menu visit offers to resume the
	 * game.
	 */
	protected void showContinue () {
		menuScreen.lines [1] = "Продолжить";
		menuScreen.selected = 1;
		menuScreen.layoutLines (menuScreen.lines);
		System.gc ();
	}

// sound
		
		protected void stopSound () {
			if (currentSound == -1)
				return;
			
			sounds [currentSound].stop ();
			currentSound = -1;
		}
		
		// SoundListener
	
		public void soundStateChanged (Sound sound, int event) {
			if (event == Sound.SOUND_STOPPED)
				currentSound = -1;
		}
				
		/**
		 * Reads each resource byte by byte into memory and builds a tone-format Sound. An
		 * exception for one file leaves its slot null and moves on to the next.
		 */
		protected void loadSounds () {
			for (int i = 0; i < App.resourceNames.length; ++i) {
				try {
					InputStream is =
							getClass ().getResourceAsStream (App.resourceNames [i]);
					ByteArrayOutputStream bo = new ByteArrayOutputStream ();

					int c;					
					while ((c = is.read ()) != -1)
						bo.write (c);

					is.close ();
					bo.close ();
							
					sounds [i] = new Sound (bo.toByteArray (), Sound.FORMAT_TONE);
					sounds [i].setSoundListener (this);					
				} catch (Exception e) {}
			}
		}

		/**
		 * Does nothing when sound is off or the index lies outside the resource list. Otherwise it
		 * stops the current sound, so only one plays, then plays the new one once.
		 */
		protected void playSound (int index) {
			if (!save.isSoundOn ())
				return;

			if (index < 0 || index >= App.resourceNames.length)
				return;

			try {
				if (currentSound != -1)
					sounds [currentSound].stop ();

				currentSound = index;				
				sounds [currentSound].play (1);
			} catch (Exception e) {
				// A sound that failed to load (or was dropped) plays nothing, so none is current.
				currentSound = -1;
			}
		}	
		
// help texts
		
		protected boolean advanceText () {
			boolean skipped = false;
			
			screenState = 2;
			
			// Past the last text of this screen: either the game is over or play resumes.
			// Returning false ends the caller's advance loop.
			if (textIndex >= GameText.helpTexts [gameCanvas.screen].length) {
			
				// was it the last help text?
			
				if (gameCanvas.screen > GameText.helpTexts.length - 2) {
					gameCanvas.ready = false;
					
					save.gameState = -1;
					save.store ();
					
					clearContinue ();
					onGameEnd (gameCanvas.score, (byte) 0);
					
				} else {
					// Otherwise play resumes on the canvas. The tip picture is released and
					// textIndex rewinds to 0 for the next screen's list.
					gameCanvas.running = false;
					
					if (display.getCurrent () == menuScreen) {
						menuScreen.setBusy ();
					} else if (display.getCurrent () == messageScreen) {
						messageScreen.setBusy ();
					}
					
					display.setCurrent (gameCanvas);

					messageScreen.reset ();
					tipPicture = null;
					System.gc ();

					textIndex = 0;
					
					gameCanvas.ready = true;					
					gameCanvas.suspended = false;
					gameCanvas.transitioning = false;
					playSound (5);
				}
				return false;
			}
			
			// A text that begins with '|' stands for a saved tip, not text to show; showTip shows
			// the tip in its place.
			if (GameText.helpTexts [gameCanvas.screen][textIndex]
							.charAt (0) == '|') {
				tipPicture = null;
				System.gc ();

				showTip ();
				++textIndex;
			} else {
				// While the game is paused the text is skipped and true is returned, so
				// cmdMessageOk moves on to the next one.
				if (gameCanvas.running) {
					messageScreen.show (GameText.helpTexts
											[gameCanvas.screen][textIndex], 
											GameText.helpLayouts 
											[gameCanvas.screen][textIndex][0],
											GameText.helpLayouts 
											[gameCanvas.screen][textIndex][1],
											GameText.helpLayouts 
											[gameCanvas.screen][textIndex][2],
											GameText.helpLayouts 
											[gameCanvas.screen][textIndex][3],
											0, GameText.helpLayouts 
											[gameCanvas.screen][textIndex][4],
											GameText.helpLayouts 
											[gameCanvas.screen][textIndex][5],
											true, 0x197d78, true, null
										);
				} else
					skipped = true;
				
				++textIndex;
			}
			
			// The screen being left is marked busy before the dialog becomes current, the same
			// order used for every switch.
			if (display.getCurrent () == menuScreen) {
				menuScreen.setBusy ();
			} else if (display.getCurrent () == gameCanvas) {
				gameCanvas.setBusy ();
			}

			display.setCurrent (messageScreen);			
			messageScreen.repaint ();
			messageScreen.serviceRepaints ();
			Thread.yield ();

			return skipped;
		}
		
		/**
		 * Loads the tip at tipIndex from save, shows it with its picture if any, counts it in
		 * tipShown and stores the save. The index then steps back one, so from 0 it wraps to
		 * tipCount - 1.
		 */
		protected void showTip () {
			screenState = 3;
			
			save.loadTip (save.tipIndex);
			
			if (save.tipImage == null) {
				tipPicture = null;
				System.gc ();
			} else {
				// If decoding fails, tipPicture stays null, as advanceText set it, and the tip
				// shows without a picture.
				try {
					tipPicture = 
									Image.createImage (save.tipImage, 0, save.tipImage.length);
				} catch (Exception e) {}
			}

			messageScreen.show (save.tipText, 
								save.tipLayout [0], save.tipLayout [1], 
								save.tipLayout [2], save.tipLayout [3],
								0, save.tipLayout [4],
								save.tipLayout [5],
								true, 0x197d78, true, tipPicture
							);
			
			// The raw tip data is released once the picture is decoded and the dialog has been
			// given the text.
			save.releaseTip ();
			++save.tipShown [save.tipIndex];
			save.store ();
			
			// step backwards through the tips, wrapping around
			
			if (--save.tipIndex < 0) 
				save.tipIndex = save.tipCount - 1;
		}
		
// support

		protected boolean checkStorage () {
			boolean success = false;
			
			try {
				RecordStore record = RecordStore.openRecordStore (
											"setsav", true);
				int available = record.getSizeAvailable ();
				int size = record.getSize ();
				record.closeRecordStore ();
											
				// free space plus the space already used must cover the declared data size
											
				success = available + size 
												>= Integer.parseInt 
												(this.getAppProperty ("MIDlet-Data-Size"));
			} catch (Exception e) {}
			
			return success;
		}
}
