/*
 * Runs the game's front end as a frame-driven state machine. It covers the intro logo screens,
 * language choice, a staged loading screen, the menu and pause screens with their sub-screens, and
 * a closing logo before exit. Changes are deferred: setPendingState and setPendingSub record a
 * target and turn input off, and the next tick applies it through changeState or setSubState.
 * Those two methods set the layout fields that the drawing helpers read. handleKey maps raw keys
 * to game actions and dispatches on menuState and subState. The top five scores are kept in memory
 * and stored through saveManager as a 20-byte record.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import external.TextLabel;

public final class MenuScreen
{
	/**
	 * Computed once when the class is initialised, so GameCanvas.width and height must already be
	 * set by then. The shift halves and rounds down, so 176 gives 88 and 177 also gives 88.
	 */
	public static final int halfWidth = GameCanvas.width >> 1, halfHeight = GameCanvas.height >> 1;

	/**
	 * Built at class initialisation, so GameCanvas.instance and its midlet must exist first. If
	 * the property is missing, StringBuffer.append writes the word null.
	 */
	public static final String version = new StringBuffer().append("VER. ").append( GameCanvas.instance.midlet.getAppProperty( "MIDlet-Version" ) ).toString();

	/**
	 * menuState: 1 and 2 are intro logos, 3 language choice, 4 loading, 5 menu, 6 in-game pause, 7
	 * hand-off to the game, 8 exit logo. subState selects the screen inside states 5 and 6.
	 */
	private byte menuState = 0, subState = 0;
	/**
	 * Zero means nothing is pending. tick applies a pending state at its start, and applies a
	 * pending sub-state only while menuState is 5 or 6.
	 */
	private byte pendingState = 0, pendingSub = 0;

	/**
	 * The constructor loads the four intro logos, and unloadImages drops them once loading is
	 * left.
	 */
	Image logo, publisherLogo, partnerLogo, licensorLogo, developerLogo;
	Image mainLogo;
	/**
	 * tick paces the loading steps and is reset by each changeState. highlightRow marks the newly
	 * entered score row, and -1 means none.
	 */
	private byte tick, highlightRow;

	/**
	 * currentItems points at whichever list is on screen (scoreTexts for high scores). drawItems
	 * uses its length for the row count, and handleKey uses it for cursor wraparound.
	 */
	private String[] pauseItems, mainItems, optionItems, pauseOptionItems, currentItems;
	private String scrollHint;
	/**
	 * In the logo states, timer counts frames. While loading, it holds the index of the next
	 * runLoadStep step, up to timerLimit. On the high-score screen it drives the popup blink.
	 */
	private int timer, timerLimit;
	private boolean saveExists = false;

	private static final int bottomY;

	static
	{
		// The last pixel row. drawTitleBar draws its 9-pixel bar ending on it.
		bottomY = GameCanvas.height - 1;
	}

	private byte lineHeight, itemSpacing; // font line height, gap between rows
	private byte continueRow, newGameRow, subStateOffset; // subStateOffset: offset from main menu row to sub state
	public byte selectedRow; // 选择菜单项
	private short rowHeight, rowPadding; // rowHeight: height of a menu row

	/**
	 * panelY is the top of the menu panels and itemsY is the y of the first row's text. For text
	 * screens, clientHeight is the panel bottom and textPanelHeight is the height between panelY
	 * and that bottom.
	 */
	private int textPanelHeight, panelY, clientHeight, itemsY, popupHeight;
	private byte visibleLines;

	/**
	 * Five scores in descending order, with scoreTexts as their string forms. Both are allocated
	 * in load step 2 and must exist before addScore or formatScores runs.
	 */
	private int[] scoreValues;
	private String[] scoreTexts;
	/**
	 * Lets the pause menu keep its cursor when returning from options, help or the quit prompt. It
	 * is cleared whenever play resumes.
	 */
	boolean pauseMenuOpen;
	/**
	 * Set on entering state 7. It switches options, help and quit between their main-menu and
	 * in-game behaviour.
	 */
	boolean gameRunning;
	private boolean hasSave;
	/**
	 * While set, the high-score screen shows a blinking popup. The first fire press clears it.
	 */
	public boolean showScoreDialog;
	private boolean fromResult;

	/**
	 * UP or DOWN on a text screen sets this and releaseKey clears it, so while a key is held, tick
	 * scrolls one line per frame.
	 */
	private boolean scrolled;
	/**
	 * Kept false between a request and the tick that applies it, so key presses in that gap are
	 * dropped.
	 */
	private boolean inputEnabled;

	public byte lineCount;
	/**
	 * Index of the first text line drawn. scrollBy keeps it between 0 and lineCount -
	 * visibleLines.
	 */
	private byte scrollLine;

	public final void restart()
	{
		// Sets state 1 directly rather than through changeState, so no images are unloaded and
		// timer and tick keep their current values.
		inputEnabled = true;
		menuState = 1;
	}

	private void loadOptions()
	{
		// Runs load step 0 straight after the options load. The loading state then starts from
		// step 1.
		GameCanvas.instance.saveManager.loadOptions();
		runLoadStep( 0 );
	}

	private void runLoadStep( int step )
	{
		// Step 0 comes from loadOptions, and steps 1 to 4 come from the loading state in that
		// order. Step 3 fills the arrays that step 2 allocates, and step 4 depends on the hasSave
		// value that step 3 reads.
		switch( step )
		{
			case 0: // logo
				try
				{
					// On an IOException, logo stays as it was.
					logo = GameCanvas.instance.loadImage( "menu_ui/logo" );
				}
				catch( IOException e )
				{
				}
				break;
			case 1: // base sizes

				lineHeight = (byte) ( GameCanvas.instance.fontSmall.getLineHeight() );
				rowHeight = (short)( lineHeight + 2 );
				rowPadding = 2;
				// Shift binds looser than addition, so this is (7 * (lineHeight + 4) + 4) >> 1, half
				// the height of a seven-row panel. With a line height of 10: (7 * 14 + 4) >> 1 =
				// 51, so panelY = halfHeight - 57.
				panelY = halfHeight - ( 7 * ( lineHeight + 4 ) + 4 >> 1 ) - 6;
				clientHeight = 0;
				break;
			case 2: // score table
				// Keeps highlightRow and fromResult when a score dialog is waiting to be shown.
				if( !showScoreDialog )
				{
					highlightRow = -1;
					fromResult = false;
				}
				popupHeight = 0;
				selectedRow = 0;
				gameRunning = false;
				// New arrays start at zero. A zero score is drawn as text 22 rather than as a
				// number.
				scoreValues = new int[ 5 ];
				scoreTexts = new String[ 5 ];
				break;
			case 3: // scores
				GameCanvas.instance.saveManager.loadGame();
				hasSave = GameCanvas.instance.saveManager.hasSave;
				byte[] score;
				// A null result means no score record exists, and the five values stay 0.
				// Otherwise ints are read at offsets 0, 4, 8, 12 and 16.
				if( ( score = GameCanvas.instance.saveManager.loadScore() ) != null )
				{
					for( byte i = 0; i < scoreValues.length; i++ )
					{
						int offset = i * 4;
						scoreValues[ i ] = GameCanvas.instance.saveManager.readInt( score, offset );
					}
				}
				formatScores();
				break;
			case 4: // menu texts
				// With a save, the seven items are texts 3 to 9 and row 0 is continue. Without
				// one, the six items are texts 4 to 9. continueRow is not set in that branch, but
				// it is read only while hasSave is true.
				if( hasSave )
				{
					mainItems = new String[ 7 ];

					continueRow = 0;
					newGameRow = 1;
					subStateOffset = 2;
				}
				else
				{
					mainItems = new String[ 6 ];

					newGameRow = 0;
					subStateOffset = 3;
				}

				pauseItems = new String[ 4 ];
				optionItems = new String[ 2 ];
				pauseOptionItems = new String[ 1 ];
				// 初始化text值
				for( byte i = 0; i < mainItems.length; i++ )
				{
					mainItems[ i ] = LocalizedText.getString( ( hasSave ? 3 : 4 ) + i );
				}
				// pause menu uses texts 0, 5, 7 and 9
				byte count = 0;
				// The step pattern reads texts 0, 5, 7 and 9. From 0 the body adds 4 and the loop
				// adds 1, giving 5. After that each pass adds 1 in the body and 1 in the loop,
				// giving 7 and then 9. That is exactly four reads, filling the four-slot pauseItems
				// array. Changing either step overruns or underfills it.
				for( byte i = 0; i < 10; i++ )
				{
					pauseItems[ count++ ] = LocalizedText.getString( 0 + i );
					if( i == 0 )
					{
						i += 4;
					}
					else
					{
						i++;
					}
				}
				// Texts 10 and 11 make the options list. The in-game list holds only text 10, so
				// only the first row appears in pause.
				for( byte i = 0; i < 2; i++ )
				{
					optionItems[ i ] = LocalizedText.getString( 10 + i );
				}
				pauseOptionItems[ 0 ] = LocalizedText.getString( 10 );
				break;
		}
	}

	private void resetMainItems()
	{
		// Same layout as the no-save branch of load step 4. The score arrays are also replaced
		// with empty ones, so the high-score table shows only zero entries afterwards.
		hasSave = false;

		mainItems = new String[ 6 ];

		newGameRow = 0;
		subStateOffset = 3;

		scoreTexts = new String[ 5 ];
		scoreValues = new int[ 5 ];
		for( byte i = 0; i < mainItems.length; i++ )
		{
			mainItems[ i ] = LocalizedText.getString( 4 + i );
		}
	}

	public MenuScreen()
	{
		// The single MenuScreen is published through the static instance field for other classes.
		instance = this;
		// Any exception stops the remaining loads, leaving the later logo fields and mainLogo
		// unassigned.
		try
		{
			publisherLogo = GameCanvas.instance.loadImage( "menu_ui/activision" );
			partnerLogo = GameCanvas.instance.loadImage( "menu_ui/logo_fox" );
			licensorLogo = GameCanvas.instance.loadImage( "menu_ui/marvel" );
			developerLogo = GameCanvas.instance.loadImage( "menu_ui/mf1" );
			mainLogo = GameCanvas.instance.logoImage;
		}
		catch( Exception e )
		{
		}
	}

	public final void addScore(int score)
	{
		// The table is kept in descending order. The new score goes before the first entry it
		// strictly beats. j does not advance on that row, so the old entries shift down one place
		// and the last one drops off. Zeroing newScore stops it being inserted twice. Example:
		// {50,40,30,20,10} plus 35 gives {50,40,35,30,20} with highlightRow = 2. A score equal to an
		// entry goes below it.
		int[] scoreOld = new int[5];
		// The copy lets the loop read the old order while it overwrites scoreValues in place.
		System.arraycopy(scoreValues, 0, scoreOld, 0, scoreValues.length);
		int newScore = score;
		int j = 0;
		// Any value outside 0..4 means no row is highlighted. The high-score view only highlights
		// when highlightRow is not -1, so 10 still draws a bar, but below the five rows.
		highlightRow = 10; //置一个无效值,不让菜单有被选中的
		for (int i = 0; i < 5; i++)
		{
			if (newScore > scoreOld[j])
			{
				highlightRow = (byte) i;
				scoreValues[i] = newScore;
				newScore = 0;
			}
			else
			{
				scoreValues[i] = scoreOld[j];
				j++;
			}
		}
		formatScores();
		// The record is five 4-byte ints, 20 bytes in all, in the same offsets that case 3 of
		// runLoadStep reads back.
		byte[] recordData = new byte[(scoreValues.length * 4)];
		for (int i = 0; i < scoreValues.length; i++)
		{
			GameCanvas.instance.saveManager.writeInt(recordData, i * 4, scoreValues[i]);
		}
		GameCanvas.instance.saveManager.saveScore(recordData);
	}

	// 设置菜单项值
	public final void formatScores()
	{
		// Must be rerun after scoreValues changes, because the high-score screen draws scoreTexts,
		// not the ints.
		for( byte i = 0; i < scoreValues.length; i++ )
		{
			scoreTexts[ i ] = Integer.toString( scoreValues[ i ] );
		}
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public final void setPendingState(byte state)
	{
		// Input comes back on when changeState runs, except on entering states 2 and 4.
		pendingState = state;
		this.inputEnabled = false;
	}
	
	public final void setPendingSub(byte subState)
	{
		// Input comes back on in setSubState, which always re-enables it.
		pendingSub = subState;
		this.inputEnabled = false;
	}
	
	/**
	 * @param state
	 *            the state to set
	 */
	final void changeState(byte state)
	{
		// unload previous state images
		if (menuState != state)
		{
			// Frees the images of the state being left: the intro logos when leaving 4, mainLogo
			// when leaving 5, and logo when leaving 7.
			unloadImages(menuState);
		}
		switch (state)
		{
			case 1:
			case 2:
				// Restarts the frame count that times each logo screen.
				timer = 0;
				break;
			case 3:
				selectedRow = 0;
				break;
			case 4:
				// timer starts at 1 because step 0 has already run from loadOptions. Steps 1 to 4
				// then run, and reaching 5 ends loading.
				timer = 1;
				timerLimit = 5;
				break;
			case 5:
				// When the score dialog is shown, the high-score view opens with fromResult set, and
				// fire or '#' then leads back to the main menu.
				if (!showScoreDialog)
				{
					// The requested sub-state is applied in this same tick, because state 5 is
					// handled after changeState in tick.
					setPendingSub((byte) 1);
				}
				else
				{
					fromResult = true;
					setPendingSub((byte) 5);
				}
				break;
			case 6:
				// Entering the pause state always opens the pause list.
				setPendingSub((byte) 9);
				break;
			case 7:
				// Marks the game as started and hands drawing and input back to GameCanvas state
				// 1.
				gameRunning = true;
				GameCanvas.instance.setState((byte) 1);
				break;
			case 8:
				// Reloaded because leaving the loading state set developerLogo to null.
				timer = 0; // time to display logo
				try
				{
					developerLogo = GameCanvas.instance.loadImage("menu_ui/mf1");
				}
				catch (Exception e)
				{
				}
				break;
		}
		// Resetting tick to 0 makes the first loading frame run a step at once, since 0 % 20 == 0.
		tick = 0;
		menuState = state;
		pendingState = 0;
		// The logo and loading states keep input off, so keys cannot skip them.
		if (state != 4 && state != 2)
		{
			this.inputEnabled = true;
		}
	}

	/**
	 * @param subState
	 *            the substate to set
	 */
	final void setSubState(byte sub)
	{
		switch (sub)
		{
			case 1: // main menu
				currentItems = mainItems;
				itemSpacing = 4;
				// Rows start one spacing plus the padding below panelY. With panelY 40 the first
				// row text is at 46.
				itemsY = panelY + itemSpacing + rowPadding;
				// Plays on every entry to the main menu, including returns from sub-screens.
				GameCanvas.instance.saveManager.playSound(1);
				break;
			case 3: // confirm new game
			case 8: // confirm quit
				// Confirm prompts start on row 1, the "no" answer.
				selectedRow = 1;
				// setText also counts the lines that drawPopup uses to centre the text vertically.
				setText(LocalizedText.getString(sub == 3 ? 27 : 30));
				break;
			case 4: // options
				currentItems = optionItems;
				// The cursor is kept when returning from the delete confirmation (subState 10),
				// so it stays on the delete row.
				if (this.subState != 10)
				{
					selectedRow = 0;
				}
				itemSpacing = 6;
				if (!gameRunning)
				{
					currentItems = optionItems;
					itemsY = panelY + itemSpacing + rowPadding;
				}
				else
				{
					currentItems = pauseOptionItems;
					itemsY += 2;
				}
				break;
			case 5: // high scores
				currentItems = scoreTexts;
				selectedRow = 0;
				itemSpacing = 4;
				// The dialog text is prepared here, and drawItems shows it over the table.
				if (showScoreDialog)
				{
					setText(LocalizedText.getString(40));
					timer = 0;
				}
				timer = 0;
				itemsY = panelY + itemSpacing + rowPadding;
				break;
			case 6: // how to play
			case 7: // credits
				prepareText(sub);
				break;
			case 9: // game paused
				needsRedraw = true;
				currentItems = pauseItems;
				itemSpacing = 4;
				// Pause rows sit 70 pixels above the bottom edge. With a height of 208, the first
				// row text is at 208 - 70 + 4 + 2 = 144.
				itemsY = GameCanvas.height - 70 + itemSpacing + rowPadding;
				// Only the first entry resets the cursor. Later returns from options, help or quit
				// keep the row set by handleKey.
				if (!pauseMenuOpen)
				{
					selectedRow = 0;
					pauseMenuOpen = true;
				}
				break;
			case 10: // confirm delete save data
				selectedRow = 1;
				setText(LocalizedText.getString(39));
				break;
			case 11: // text shown when a new game starts
				prepareText(sub);
				break;
		}
		// The text screens set clientHeight in prepareText. Here it is the bottom of the last row.
		// With panelY 40, spacing 4, 7 items and rowHeight 12, it is 40 + 4 + 7 * 16 = 156.
		if (sub != 6 && sub != 7 && sub != 11)
		{
			clientHeight = (panelY + itemSpacing) + (currentItems.length * (rowHeight + itemSpacing));
		}
		subState = sub;
		// The request is cleared after it is applied, and input resumes for the new screen.
		pendingSub = 0;
		inputEnabled = true;
	}

	private void prepareText(byte sub)
	{
		// No spacing is used, and selectedRow, reused as the scroll step, is reset along with the
		// scroll position.
		itemSpacing = 0;
		selectedRow = 0;
		scrollLine = 0;
		// Matches the divider drawFrame draws at height - 12 when a frame has no rows.
		clientHeight = GameCanvas.height - 12;
		switch( sub )
		{
			case 6: // how to play
				StringBuffer sb = new StringBuffer( LocalizedText.getString( 19 ) );
				sb.append( new StringBuffer().append( "$r" ).append( LocalizedText.getString( 32 ) ).toString() );
				text = new TextLabel( sb.toString() );
				break;
			case 7: // credits
				sb = new StringBuffer( LocalizedText.getString( 31 ) );
				sb.append( new StringBuffer().append( "$r$r" ).append( version ).toString() );
				text = new TextLabel( sb.toString() );
				break;
			case 11:
				text = new TextLabel( LocalizedText.getString( 29 ) );
				break;
		}
		// Text is drawn at x 5, so this width leaves a 5-pixel margin on each side.
		text.setWidth(GameCanvas.width - 10);
		lineCount = (byte) text.getLineCount();
		// The two extra lines widen the scroll range by two, letting the last real lines move up
		// past the bottom edge.
		lineCount = (byte) (lineCount + 2);
		// This simplifies to clientHeight - panelY, the height of the text panel. clientHeight
		// was set to GameCanvas.height - 12 just above.
		textPanelHeight = GameCanvas.height - (panelY + (GameCanvas.height - clientHeight));
		// This is a ceiling division. With textPanelHeight 125 and a line height of 10, 105 / 10
		// is 10 with remainder 5, so visibleLines is 11.
		visibleLines = (byte) ((textPanelHeight - 20) / GameCanvas.instance.fontSmall.getLineHeight());
		if ((textPanelHeight - 20) % GameCanvas.instance.fontSmall.getLineHeight() > 0)
		{
			visibleLines++;
		}
	}

	private void setText(String text)
	{
		// Used for popups. Scroll fields are left untouched, because popups draw the whole label.
		this.text = new TextLabel(text);
		lineCount = (byte) this.text.getLineCount();
	}

	public final void tick()
	{
		if (pendingState != 0)
		{
			// Applied before drawing, so the frame already shows the new state.
			changeState(pendingState);
		}
		switch (menuState)
		{
			case 1: // display developer and licensor logos
			    drawScreenArt();
			    // timer is post-incremented, so the switch is requested when it reads 51, on the
			    // 52nd frame after the reset.
			    if(timer++ > 50)
			    {
			        setPendingState((byte) 2);
			    }
				break;
			case 2: // display publisher
				drawScreenArt();
				if (timer++ > 50)
				{
					// Load step 0 runs before the path is chosen.
					loadOptions();

					// When saveExists is false, language 0 is loaded directly and language choice
					// is skipped.
					if( !saveExists )
					{
						new LocalizedText().loadLanguage( 0 );
                        // Index 0 holds an empty string, and indices 1 to 4 hold texts 51 to 54.
                        GameCanvas.characterNames = new String[]{
                                "",
                                LocalizedText.getString(51),
                                LocalizedText.getString(52),
                                LocalizedText.getString(53),
                                LocalizedText.getString(54)
                        };

                        setPendingState( (byte) 4 );

					}
					else
					{
						setPendingState((byte) 3); // language selection
					}
				}
				break;
			case 3: // language selection
				// 9 is the row height of the language list.
				drawLanguageList(9);
				break;
			case 4: // loading screen
				int progressY;
				if (mainLogo != null)
				{
					drawTopBanner();
					// The logo is centred on halfHeight, and the bar goes just under it. With
					// halfHeight 104 and a logo 40 high, progressY is 104 - 16 + 40 + 10 = 138.
					progressY = halfHeight - 16 + mainLogo.getHeight() + 10;
				}
				else
				{
					GameCanvas.instance.fillScreen(0);
					progressY = halfHeight;
				}
				// timer runs 1 to 5 here, so the bar receives 0 to 4 against a limit of 4.
				GameCanvas.instance.drawBar((byte) (timer - 1), progressY, (byte) (timerLimit - 1));
				// Each load step runs once every 20 ticks. runLoadStep(timer) runs cases 1
				// to 4 in turn. When timer reaches 5 there is no matching case, and the state
				// moves on to 5.
				if (tick++ % 20 == 0)
				{
					runLoadStep(timer);
					if (timer >= timerLimit)
					{
						setPendingState((byte) 5);
					}
					else
					{
						timer++;
					}
				}
				break;
			case 5: // main screen ui
			case 6:
				// Sub-state requests are applied only here, so they wait while the menu is in any
				// other state.
				if (pendingSub != 0)
				{
					setSubState(pendingSub);
				}
				switch (subState)
				{
					case 1: // main menu
						// drawItems takes the title, then the left, centre and right soft-key
						// labels. A null label is skipped.
						drawItems(LocalizedText.getString(1), LocalizedText.getString(13), null, LocalizedText.getString(9));
						break;
					case 3: // confirm new game
					case 8: // confirm quit
					case 10: // confirm delete save
						drawPopup(GameCanvas.width - 40 >> 1, 40, (byte) 1);
						break;
					case 4: // options screen ui
						// The title is the main-menu row that opens options: row 2 with a save and
						// row 1 without, both plus subStateOffset giving 4.
						drawItems( mainItems[ hasSave ? 2 : 1 ], LocalizedText.getString( 13 ), null, LocalizedText.getString( 12 ) );
						break;
					case 5: // high scores
						// Counts frames so that drawPopup can blink the score dialog text.
						timer++;

						if( fromResult )
						{
							drawItems( mainItems[ hasSave ? 3 : 2 ], LocalizedText.getString( 26 ), null, null );
						}
						else
						{
							drawItems( mainItems[ hasSave ? 3 : 2 ], null, null, LocalizedText.getString( 12 ) );
						}
						break;
					case 6: // how to play
					case 7: // credits
						if( scrolled )
						{
							scrollBy( selectedRow );
						}
						// Credits use text 8 as the title, and how to play uses text 7.
						drawTextBox( subState != 6 ? LocalizedText.getString( 8 ) : LocalizedText.getString( 7 ) );
						break;
					case 9: // pause menu ui
                        drawItems(LocalizedText.getString(24), LocalizedText.getString(13), null, LocalizedText.getString(12));
						break;
					case 11:
						if (scrolled)
						{
							scrollBy(selectedRow);
						}
						drawTextPage();
						break;
				}
				break;
			case 8: // display developer logo
				drawScreenArt();
				if (timer++ > 30) // enough time to display logo
				{
					GameCanvas.instance.running = false; // exit game
					// running is cleared first, so the game loop stops before the MIDlet is
					// destroyed.
					GameCanvas.instance.midlet.notifyDestroyed();
				}
				break;
		}
	}

	private void scrollBy( byte step )
	{
		// Scrolling is off when every line already fits. Otherwise scrollLine stays within 0 to
		// lineCount - visibleLines. selectedRow is passed as the step, -1 for up and 1 for down.
		if( lineCount - visibleLines <= 0 )
		{
			return;
		}
		scrollLine += step;
		if( scrollLine < 0 )
		{
			scrollLine = 0;
			return;
		}
		if( scrollLine > lineCount - visibleLines )
		{
			scrollLine = (byte)( lineCount - visibleLines );
		}
	}

	private void drawScreenArt()
	{
		// Every logo frame clears the screen and redraws, choosing the images by menuState.
		GameCanvas.instance.fillScreen(0);
		switch (menuState)
		{
			case 1:
				GameCanvas.instance.screenGraphics.drawImage(developerLogo, halfWidth, 25, Graphics.TOP | Graphics.HCENTER);
				GameCanvas.instance.screenGraphics.drawImage(licensorLogo, halfWidth, 75, Graphics.TOP | Graphics.HCENTER);
				break;
			case 2: // publisher logo
				GameCanvas.instance.screenGraphics.drawImage(publisherLogo, halfWidth, 25, Graphics.TOP | Graphics.HCENTER);
				GameCanvas.instance.screenGraphics.drawImage(partnerLogo, halfWidth, 75, Graphics.TOP | Graphics.HCENTER);
				break;
			case 8:
				int x = halfWidth - 88;
				int y = halfHeight - 17;
				// The clip keeps developerLogo inside a 176 by 34 box centred on the screen. The
				// next line restores the full-screen clip.
				GameCanvas.instance.screenGraphics.setClip(x, y, 176, 34);
				GameCanvas.instance.screenGraphics.drawImage(developerLogo, x, y, Graphics.TOP | Graphics.LEFT);
				GameCanvas.instance.screenGraphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
				GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, "(C)2006 EXAMPLE GAMES,INC.", halfWidth, 13, Graphics.TOP
						| Graphics.HCENTER);
				GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, LocalizedText.getString(25), halfWidth, GameCanvas.height - 20,
						Graphics.TOP | Graphics.HCENTER);
				break;
		}
	}

	private void drawLanguageList(int rowHeight)
	{
		GameCanvas.instance.fillScreen(0);
		int top = 0;
		GameCanvas.instance.screenGraphics.drawImage(mainLogo, halfWidth, 0, Graphics.TOP | Graphics.HCENTER);
		top = mainLogo.getHeight() + 6;
		GameCanvas.instance.screenGraphics.setColor(33989);
		// Rows are spaced rowHeight + 6 apart. With rowHeight 9, the highlight for row 2 starts 30
		// pixels below top.
		GameCanvas.instance.screenGraphics.fillRoundRect(0, top + (selectedRow * (rowHeight + 6)), GameCanvas.width, rowHeight, 5, 5);
		for (byte i = 0; i < LocalizedText.languageNames.length; i = (byte) (i + 1))
		{
			GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, LocalizedText.languageNames[i], GameCanvas.width >> 1, top + 2
					+ ( i * ( 6 + rowHeight ) ),Graphics.TOP | Graphics.HCENTER);
		}
		// These labels match handleKey in state 3, where '#' exits and fire, '5' or '*' picks the
		// highlighted language.
		GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, "OK", 10, GameCanvas.height - 7, Graphics.TOP | Graphics.HCENTER);
		GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, "EXIT", GameCanvas.width - 10, GameCanvas.height - 7, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawTopBanner() // logo
	{
		GameCanvas.instance.fillScreen(0);
		// Centres the logo vertically on halfHeight.
		GameCanvas.instance.screenGraphics.drawImage(mainLogo, halfWidth, halfHeight - (mainLogo.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
	}

	private void drawItems(String title, String left, String center, String right)
	{
		// The frame starts rowPadding above itemsY, so the row backgrounds sit slightly above each
		// row's text.
		drawFrame(itemsY - rowPadding, (byte) currentItems.length, title);
		// The high-score screen highlights the new entry rather than the cursor, and draws no bar
		// while highlightRow is -1.
		if (subState != 5)
		{
			drawBar(itemsY - rowPadding + (selectedRow * (rowHeight + itemSpacing)), rowHeight);
		}
		else if (highlightRow != -1)
		{
			drawBar(itemsY - rowPadding + (highlightRow * (rowHeight + itemSpacing)), rowHeight);
		}
		for (byte row = 0; row < currentItems.length; row++)
		{
			// Each row is rowHeight + itemSpacing below the previous one. With rowHeight 12 and
			// spacing 4, row 3 is at itemsY + 48.
			int y = itemsY + (row * (rowHeight + itemSpacing));
			switch (subState)
			{
				case 1: // 绘制游戏主界面菜单项
					GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, currentItems[ row ], halfWidth, y, Graphics.TOP | Graphics.HCENTER);
				break;
				case 4: // 游戏选项画面
					if( row == 0 )
					{
						// The label is right-aligned 10 pixels left of centre. The sound state
						// beside it is drawn at itemsY, which is row 0's y.
						GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, currentItems[row], halfWidth - 10, y, Graphics.TOP
								| Graphics.RIGHT);
						// sound on / off
						GameCanvas.instance.fontSmall.drawText( GameCanvas.instance.screenGraphics, GameCanvas.instance.saveManager.soundEnabled ? LocalizedText.getString( 17 ) : LocalizedText.getString( 18 ), halfWidth + 22, itemsY, Graphics.TOP | Graphics.HCENTER );
                    }
					else
					{
						GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, currentItems[row], halfWidth, y, Graphics.TOP
								| Graphics.HCENTER);
					}
					break;
				case 5: // 分数画面
					// Zero entries show text 22 instead of a number.
					if (scoreValues[row] == 0)
					{
						//如果分数系列为0
						GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, LocalizedText.getString(22), halfWidth + 2, y,
								Graphics.TOP | Graphics.HCENTER);
					}
					else
					{
						// Non-zero entries are drawn as rank then score, such as "2. 40".
						GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, new StringBuffer().append(Integer.toString(row + 1))
								.append(". ").append(currentItems[row]).toString(), halfWidth, y, Graphics.TOP | Graphics.HCENTER);
					}
					break;
				case 9: // 游戏暂停画面
					GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, currentItems[row], halfWidth, y, Graphics.TOP
							| Graphics.HCENTER);
					break;
				default:
					break;
			}
		}
		drawTitleBar(left, center, right);
		// The score dialog is drawn last, so it comes after the table and soft keys.
		if (subState == 5 && showScoreDialog)
		{
			drawPopup(GameCanvas.width - 40 >> 1, 40, (byte) 2);
		}
	}

	private void drawTextBox(String title)
	{
		// With zero rows, drawFrame draws the divider at height - 12 instead of row bands.
		drawFrame(panelY, (byte) 0, title);
		GameCanvas.instance.screenGraphics.setColor(12874);
		GameCanvas.instance.screenGraphics.fillRect(0, panelY + 2, GameCanvas.width, textPanelHeight - 3);
		// The clip keeps wrapped lines inside the panel, and the next lines reset it to the full
		// screen.
		GameCanvas.instance.screenGraphics.setClip(0, panelY + 9, GameCanvas.width, textPanelHeight - 16);
		text.drawLines(GameCanvas.instance.screenGraphics, 5, panelY + 10, scrollLine, visibleLines);
		GameCanvas.instance.screenGraphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		updateHintMarker();
		String hint = null;
		if (scrollHint != null)
		{
			hint = new StringBuffer().append(scrollHint).append(LocalizedText.getString(21)).toString();
		}
		drawTitleBar(null, hint, LocalizedText.getString(12));
		if (lineCount > visibleLines)
		{
			GameCanvas.instance.screenGraphics.setColor(3448998);
			GameCanvas.instance.screenGraphics.drawLine(GameCanvas.width - 5, panelY + 9, GameCanvas.width - 5, clientHeight - 8);
			GameCanvas.instance.screenGraphics.setColor(16770560);
			// The marker is drawn only when lineCount > visibleLines, so the divisor here is always
			// positive. scrollLine moves the marker from the top of the track down about
			// textPanelHeight - 19 pixels at the last scroll position.
			GameCanvas.instance.screenGraphics.fillArc(GameCanvas.width - 6, panelY + 9 + scrollLine * (textPanelHeight - 19) / (lineCount - visibleLines), 3, 3, 45,
					360);
		}
	}

	/**
	 * Picks a marker for each case: none when every line fits, one mark at the top, another at the
	 * bottom, and both in between. drawTextBox and drawTextPage put it before text 21 in the
	 * centre soft key.
	 */
	final void updateHintMarker()
	{
		if (0 <= visibleLines - lineCount)
		{
			scrollHint = null;
		}
		else if (scrollLine == 0)
		{
			scrollHint = "`";
		}
		else if (scrollLine == lineCount - visibleLines)
		{
			scrollHint = "_";
		}
		else
		{
			scrollHint = "_`";
		}
	}

	private void drawTextPage()
	{
		// Unlike drawTextBox, this clears the whole screen and draws no panel fill or clip. Its
		// left label matches the '*' key that advances from sub-state 11.
		GameCanvas.instance.fillScreen(0);
		drawFrame(panelY, (byte) 0, LocalizedText.getString(20));
		text.drawLines(GameCanvas.instance.screenGraphics, 5, panelY + 10, scrollLine, visibleLines);
		GameCanvas.instance.screenGraphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		if (lineCount > visibleLines)
		{
			updateHintMarker();
			String hint = null;
			if (scrollHint != null)
			{
				hint = new StringBuffer().append(scrollHint).append(LocalizedText.getString(21)).toString();
			}
			drawTitleBar(LocalizedText.getString(2), hint, null);
			GameCanvas.instance.screenGraphics.setColor(3448998);
			GameCanvas.instance.screenGraphics.drawLine(GameCanvas.width - 5, panelY + 9, GameCanvas.width - 5, clientHeight - 8);
			GameCanvas.instance.screenGraphics.setColor(16770560);
			GameCanvas.instance.screenGraphics.fillArc(GameCanvas.width - 6, panelY + 9 + scrollLine * (textPanelHeight - 19) / (lineCount - visibleLines), 3, 3, 45,
					360);
		}
		else
		{
			drawTitleBar(LocalizedText.getString(2), null, null);
		}
	}

	// popup with centred text and soft key hints
	public final void drawPopup(int halfBoxWidth, int boxHeight, byte mode)
	{
		GameCanvas.instance.fillScreen(0);
		popupHeight = boxHeight;
		// The subtraction happens before the shift. With a box of 40, a line height of 10 and 2
		// lines, the offset is (40 - 20) >> 1 = 10.
		short textOffset = (short) ( popupHeight - ( lineHeight * lineCount ) >> 1);
		// The box is centred on halfHeight. A height of 40 puts its top at halfHeight - 20.
		short boxY = (short) (halfHeight - (boxHeight >> 1));
		// Mode 1 shows the "*" and "#" hints of the yes/no prompts. Mode 2 draws a border and only
		// the "*" hint, used for the score dialog.
		if (mode == 1)
		{
			short hintY = (short) (GameCanvas.height - 7);
			GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, new StringBuffer().append("* ").append(LocalizedText.getString(15))
					.toString(), 2, hintY, Graphics.TOP | Graphics.LEFT);
			GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, new StringBuffer().append("# ").append(LocalizedText.getString(16))
					.toString(), GameCanvas.width - 2, hintY, Graphics.TOP | Graphics.RIGHT);
		}
		else
		{
			GameCanvas.instance.screenGraphics.setColor(11396863);
			GameCanvas.instance.screenGraphics.drawRect(halfWidth - (halfBoxWidth + 1), boxY, halfBoxWidth << 1, boxHeight);
			GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, new StringBuffer().append("* ").append(LocalizedText.getString(26))
					.toString(), 2, GameCanvas.height - 7, Graphics.TOP | Graphics.LEFT);
		}
		short textY = (short)( boxY + ( textOffset + 2 ) );
		if( subState == 5 && showScoreDialog )
		{
			// The dialog text shows for 15 of every 20 frames, which makes it blink.
			if( timer % 20 < 15 )
			{
				text.draw( GameCanvas.instance.screenGraphics, halfWidth, textY, (byte)2 );
			}
		}
		else
		{
			text.draw( GameCanvas.instance.screenGraphics, halfWidth, textY, (byte)2 );
		}
	}

	//菜单项绘制
	public final void drawFrame(int y, byte rows, String title)
	{
		// Before the game starts, everything above the frame is cleared to black.
		if( !gameRunning )//游戏未开始时
		{
			GameCanvas.instance.screenGraphics.setColor( 0 );
			GameCanvas.instance.screenGraphics.fillRect( 0, 0, GameCanvas.width, y - itemSpacing );
		}
		else if( subState == 9 && needsRedraw )
		{
			// draw the game once behind the pause menu
			needsRedraw = false;
			GameCanvas.instance.screenGraphics.translate( 0, 60 );
			GameEngine.instance.render();
			GameCanvas.instance.screenGraphics.translate( 0, -60 );
			GameCanvas.instance.screenGraphics.setClip( 0, 0, GameCanvas.width, GameCanvas.height );
			GameCanvas.instance.screenGraphics.setColor( 0 );
			GameCanvas.instance.screenGraphics.fillRect( 0, 0, GameCanvas.width, 60 );
			GameCanvas.instance.screenGraphics.drawImage( GameCanvas.instance.logoImage, GameCanvas.width / 2, 0, Graphics.TOP | Graphics.HCENTER );
		}
		GameCanvas.instance.screenGraphics.setColor(0);
		// Clears from one spacing above y to the bottom before the rows are drawn.
		GameCanvas.instance.screenGraphics.fillRect(0, y - itemSpacing, GameCanvas.width, GameCanvas.height - (y - itemSpacing));
		GameCanvas.instance.screenGraphics.setColor(3448998);
		// The title band is 10 pixels tall, starting 8 above the cleared area.
		GameCanvas.instance.screenGraphics.fillRect(0, y - itemSpacing - 8, GameCanvas.width, 10);
		GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, title, halfWidth, y - itemSpacing - 6, Graphics.TOP | Graphics.HCENTER);
		if (rows != 0)
		{
			// The closing line sits under the last row: y + rows * (rowHeight + itemSpacing).
			GameCanvas.instance.screenGraphics.drawLine(0, y + (rows * (rowHeight + itemSpacing)), GameCanvas.width, y + (rows * (rowHeight + itemSpacing)));
			for (byte row = 0; row < rows; row++)
			{
				GameCanvas.instance.screenGraphics.setColor(15191);
				GameCanvas.instance.screenGraphics.fillRect(0, y + (row * (rowHeight + itemSpacing)), GameCanvas.width, rowHeight);
				GameCanvas.instance.screenGraphics.setColor(28053);
				GameCanvas.instance.screenGraphics.drawLine(0, y + (row * (rowHeight + itemSpacing)), GameCanvas.width, y + (row * (rowHeight + itemSpacing)));
				GameCanvas.instance.screenGraphics.drawLine(0, y + (row * (rowHeight + itemSpacing)) + rowHeight, GameCanvas.width, y + (row * (rowHeight + itemSpacing))
						+ rowHeight);
			}
		}
		else
		{
			GameCanvas.instance.screenGraphics.drawLine(0, GameCanvas.height - 12, GameCanvas.width, GameCanvas.height - 12);
		}
		GameCanvas.instance.screenGraphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	}

	// highlight bar of the selected row
	public final void drawBar(int y, int height)
	{
		GameCanvas.instance.screenGraphics.setColor(33989);
		// The fill covers height rows, and the lines at y and y + height frame it.
		GameCanvas.instance.screenGraphics.fillRect(0, y, GameCanvas.width, height);
		GameCanvas.instance.screenGraphics.setColor(11593215);
		GameCanvas.instance.screenGraphics.drawLine(0, y, GameCanvas.width, y);
		GameCanvas.instance.screenGraphics.drawLine(0, y + height, GameCanvas.width, y + height);
	}

	public final void drawTitleBar(String left, String center, String right)
	{
		GameCanvas.instance.screenGraphics.setColor(6316128);
		// The bar is 9 pixels tall and ends on bottomY.
		GameCanvas.instance.screenGraphics.fillRect(0, bottomY - 8, GameCanvas.width, 9);
		GameCanvas.instance.screenGraphics.setColor(9737364);
		GameCanvas.instance.screenGraphics.drawRect(-1, bottomY - 8, GameCanvas.width + 1, 8);
		GameCanvas.instance.screenGraphics.setColor(0);
		// Dividers 36 pixels in from each side set apart the left, centre and right label areas.
		GameCanvas.instance.screenGraphics.drawLine(36, (bottomY - 8) + 1, 36, (bottomY - 1));
		GameCanvas.instance.screenGraphics.drawLine(GameCanvas.width - 36, (bottomY - 8) + 1, GameCanvas.width - 36, (bottomY - 1));
		int textY = (bottomY - 8) + 1;
		if (left != null)
		{
			// The left label gets a "*" prefix and the right a "#" prefix, matching the keys
			// handleKey reads for them.
			GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, new StringBuffer().append("*").append(left).toString(), 2, textY,
					Graphics.TOP | Graphics.LEFT);
		}
		if (center != null)
		{
			GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, center, halfWidth, textY, Graphics.TOP | Graphics.HCENTER);
		}
		if (right != null)
		{
			GameCanvas.instance.fontSmall.drawText(GameCanvas.instance.screenGraphics, new StringBuffer().append("#").append(right).toString(),
					GameCanvas.width - 18, textY, Graphics.TOP | Graphics.HCENTER);
		}
		textY++;
		textY = textY + 1;
		// The small logo is drawn only on the main menu.
		if( subState == 1 )
		{
			GameCanvas.instance.screenGraphics.drawImage( logo, halfWidth, textY, Graphics.TOP | Graphics.HCENTER );
		}
	}

	private void startGame(byte mode) //进入游戏画面
	{
		// A new game resets script flags and save state, then shows the intro text (sub-state 11).
		// '*' there moves to state 7.
		if (mode == 1) // new game
		{
			GameEngine.instance.script.resetFlags((byte) 1);
			GameCanvas.instance.saveManager.newGame();
			setPendingSub((byte) 11);
			GameEngine.instance.setState((byte) 2); // start the game
		}
		else
		{
			// Any other mode continues a saved game: state is cleared, the save is loaded, and the
			// game is entered at once.
			GameCanvas.instance.saveManager.clearState();

			GameCanvas.instance.saveManager.loadGame();
			setPendingState((byte) 7);
			GameEngine.instance.setState((byte) 2); // start the game
		}
	}

	/**
	 * Sum of the key codes pressed on the help and credits screens. Reaching 259 turns on autoAct.
	 */
	int cheatSum = 0;

	/**
	 * Handle keypresses
	 *
	 *
	 * @param keyCode
	 *            key code
	 */
	public final void handleKey( int keyCode )
	{
		// Drops keys while a state or sub-state change is pending.
		if( !inputEnabled )
		{
			return;
		}

		// soft keys act as # and *
		if( keyCode == -7 )
		{
			keyCode = Canvas.KEY_POUND;
		}
		if( keyCode == -6 )
		{
			keyCode = Canvas.KEY_STAR;
		}
		
		int gameAction = 0;
		// The canvas mapping is taken first. The digit checks below then override it, and '*' also
		// counts as fire.
		gameAction = GameCanvas.instance.getGameAction( keyCode );
		// number keys act as directions and fire
		if( keyCode == '2' )
		{
			gameAction = Canvas.UP;
		}
		else if( keyCode == '8' )
		{
			gameAction = Canvas.DOWN;
		}
		else if( keyCode == '5' || keyCode == '*' )
		{
			gameAction = Canvas.FIRE;
		}
		else if( keyCode == '4' )
		{
			gameAction = Canvas.LEFT;
		}
		else if( keyCode == '6' )
		{
			gameAction = Canvas.RIGHT;
		}

		switch( menuState )
		{
			// language selection
			case 3:
				// '#' exits at once, before any game action is handled.
				if( keyCode == Canvas.KEY_POUND ) // softkey right
				{
					GameCanvas.instance.midlet.notifyDestroyed();
				}
				switch( gameAction )
				{
					case Canvas.UP:
						if( selectedRow > 0 )
						{
							selectedRow--;
						}
						break;
					case Canvas.DOWN:
						// The cursor stops at the last language rather than wrapping.
						if( selectedRow < LocalizedText.languageNames.length - 1 )
						{
							selectedRow++;
						}
						break;
					case Canvas.FIRE:
						LocalizedText lang = new LocalizedText();

						// The selected row is used directly as the language index. Loading follows
						// next.
						lang.loadLanguage(selectedRow);
						setPendingState( ( byte )4 );
						break;
				}
				break;
			// main menu
			case 5:
			case 6:
				if (keyCode == '0')
				{
					// Only in the pause state with autoAct set: '0' sets script flag 130, finishes
					// the current event and resumes play.
					if (menuState == 6 && GameEngine.instance.autoAct)
					{
						GameEngine.instance.script.setFlag((short) 130, true);
						GameEngine.instance.script.finishEvent();

						pauseMenuOpen = false;
						GameCanvas.instance.setState((byte) 1);
					}
				}

				if (subState == 6 || subState == 7)
				{
					// '2' resets the sum unless it already equals 153. Every key code is then
					// added, '2' included. '2' also scrolls, since it maps to UP.
					if (keyCode == '2' && cheatSum != 153)
					{
						cheatSum = 0; // 清除密码
						System.out.println("iKeyCheat reset");
					}

					cheatSum += keyCode;
					System.out.println("iKeyCheat = " + cheatSum);

					if (cheatSum == 259)
					{
						System.out.println("cheat on");
						GameEngine.instance.autoAct = true; // 设置开启特权

						cheatSum = 0;
					}
				}

				boolean softKeyPressed = false;
				// On the confirm prompts, '*' answers yes (row 0) and '#' answers no (row 1). Both
				// then act as fire. On the intro text, '*' only marks the soft key.
				if (keyCode == '*')
				{
					switch (subState)
					{
						case 3: // yes
						case 8:
						case 10:
							softKeyPressed = true;
							selectedRow = 0;
							gameAction = Canvas.FIRE;
							break;
						case 11:
							softKeyPressed = true;
							break;
					}
				}

				if (keyCode == '#')
				{
					switch (subState)
					{
						case 1:
							// savedRow keeps the main-menu cursor so that returning from a
							// sub-screen restores it.
							savedRow = selectedRow;
							setPendingSub((byte) 8);
							break;
						case 3: // no
						case 8:
						case 10:
							softKeyPressed = true;
							selectedRow = 1;
							gameAction = Canvas.FIRE;
							break;
						case 4:
							// From the main menu, back restores the cursor. In game, it returns to
							// pause with the cursor on the options row.
							if (!gameRunning)
							{
								selectedRow = savedRow;
								GameCanvas.instance.saveManager.saveOptions();
								setPendingSub((byte) 1);
							}
							else
							{
								needsRedraw = true;
								selectedRow = 1;
								GameCanvas.instance.saveManager.saveOptions();
								setPendingSub((byte) 9);
							}
							break;
						case 5:
							// Ignored while a dialog or result view is up. Fire handles those.
							if (!showScoreDialog && !fromResult)
							{
								selectedRow = savedRow;
								setPendingSub((byte) 1);
							}
							break;
						case 6: // back
						case 7:
							if (!gameRunning)
							{
								selectedRow = savedRow;
								setPendingSub((byte) 1);
							}
							else
							{
								needsRedraw = true;
								// Back from help in game returns the pause cursor to the help row.
								selectedRow = 2;
								setPendingSub((byte) 9);
							}
							break;
						case 9: // resume game
							pauseMenuOpen = false;
							GameCanvas.instance.setState((byte) 1);
							break;
					}
				}
				switch (gameAction)
				{
					case Canvas.UP:
						switch (subState)
						{
							case 1:
							case 4:
							case 5:
							case 9:
								// Up wraps from the top. With six items, row 0 goes to 5. A
								// one-item list never moves.
								if (currentItems.length != 1)
								{
									selectedRow = selectedRow > 0 ? (byte) (selectedRow - 1)
											: (byte) (currentItems.length - 1);
									// Only reached with an empty list, where the wrap gives -1.
									if (selectedRow < 0)
									{
										selectedRow = 0;
									}
								}
								break;
							case 6:
							case 7:
							case 11:
								scrolled = true;
								// On text screens, selectedRow becomes the scroll step that tick
								// passes to scrollBy.
								selectedRow = -1;
								break;
						}
						break;
					case Canvas.DOWN:
						switch (subState)
						{
							case 1:
							case 4:
							case 5:
							case 9:
								if (currentItems.length != 1)
								{
									// Down wraps from the bottom. With six items, (5 + 1) % 6 = 0.
									selectedRow = (byte) ((selectedRow + 1) % currentItems.length);
								}
								break;
							case 6:
							case 7:
							case 11:
								scrolled = true;
								selectedRow = 1;
						}
						break;
					case Canvas.FIRE:
						switch (subState)
						{
							case 1:
								if (hasSave)
								{
									if (selectedRow == continueRow
											|| selectedRow == newGameRow)
									{
										if (selectedRow == continueRow) // continue
										{
											// Continue goes straight into the saved game without a
											// prompt.
											startGame((byte) 2);
										}
										else
										// new game
										{
											savedRow = selectedRow;
											setPendingSub((byte) 3); // confirm
										}
										break;
									}
									else
									{
										savedRow = selectedRow;

										// subStateOffset maps a main menu row to its sub-state.
										// Without a save, row 0 is new game and rows 1 to 5 plus 3
										// give 4 to 8. With a save, rows 0 and 1 are continue and
										// new game, and rows 2 to 6 plus 2 give 4 to 8.
										setPendingSub((byte) (selectedRow + subStateOffset));
									}
								}
								else
								{
									if (selectedRow != newGameRow)
									{
										savedRow = selectedRow;
										setPendingSub((byte) (selectedRow + subStateOffset));
									}
									else
									// new game
									{
										startGame((byte) 1);
									}
								}
								break;
							case 3: // confirm new game
							case 8: // confirm quit
							case 10: // confirm delete
								// Confirm screens act only on '*' or '#' (softKeyPressed), which also fix
								// the answer. Fire from '5' or the joystick alone does nothing
								// here.
								if (softKeyPressed == false)
								{
									break;
								}
								// Row 0 is the yes answer.
								if (selectedRow == 0)
								{
									switch (subState)
									{
										case 3:
											// Starting over with a save deletes the saved game
											// record first.
											if (hasSave)
											{
												hasSave = false;
												GameCanvas.instance.saveManager.deleteRecord("saveData");
											}
											startGame((byte) 1);
											break;
										case 8:
											// From the menu, quitting shows the exit logo and
											// closes. In game, the engine goes to state 3, and the
											// loading state then reruns steps 1 to 4, which reload
											// the save and scores.
											if (!gameRunning)
											{
												setPendingState((byte) 8);
											}
											else
											{
												GameEngine.instance.setState((byte) 3);
												pauseMenuOpen = false;
												setPendingState((byte) 4); // back to main menu
											}
											break;
										case 10:
											// Both records are deleted, and sound goes back on and
											// is saved.
											GameCanvas.instance.saveManager.deleteRecord("saveData");
											GameCanvas.instance.saveManager.deleteRecord("totalScore");
											GameCanvas.instance.saveManager.soundEnabled = true;
											GameCanvas.instance.saveManager.saveOptions();
											// After the save and score records are deleted, the
											// menu is rebuilt as the six-item list without
											// continue. This keeps subStateOffset and newGameRow
											// consistent with it.
											resetMainItems(); // recreate string arrays
											selectedRow = savedRow;
											setPendingSub((byte) 4); // return to options
											break;
									}
									break;
								}
								else // no
								{
									switch (subState)
									{
										case 3:
											selectedRow = savedRow;
											setPendingSub((byte) 1);
											break;
										case 8:
											if (!gameRunning)
											{
												selectedRow = savedRow;
												setPendingSub((byte) 1);
											}
											else
											{
												// Declining to quit in game returns the pause cursor
												// to the quit row.
												selectedRow = 3;
												setPendingSub((byte) 9);
											}
											break;
										case 10:
											selectedRow = savedRow;
											setPendingSub((byte) 4); // return to options
											break;
									}
									break;
								}
							case 4:
								// Row 1 asks to delete saved data. Row 0 toggles sound and stops
								// playback when sound is turned off. In game the list has one item
								// and the cursor starts at 0, so only the toggle is reachable.
								if (selectedRow == 1)
								{
									savedRow = selectedRow;
									setPendingSub((byte) 10); // delete
								}
								else
								{
									GameCanvas.instance.saveManager.soundEnabled = !GameCanvas.instance.saveManager.soundEnabled;
									if (!(GameCanvas.instance.saveManager.soundEnabled))
									{
										GameCanvas.instance.saveManager.stopSound();
									}
								}
							break;
							case 5:
								// The first press closes the dialog. The next press, with
								// fromResult still set, returns to the main menu with the cursor
								// on the high-score row: 3 with a save and 2 without.
								if( showScoreDialog )
								{
									showScoreDialog = false;
									break;
								}

								if( !showScoreDialog && fromResult )
								{
									fromResult = false;
									highlightRow = -1;
									selectedRow = hasSave ? (byte) 3 : (byte) 2;
									setPendingSub((byte) 1);
									break;
								}
								break;
							case 9:
								// Pause rows are resume, options, help and quit, in that order.
								switch (selectedRow)
								{
									case 0: // resume
										pauseMenuOpen = false;
										GameCanvas.instance.setState((byte) 1);
										break;
									case 1: // options
										setPendingSub((byte) 4);
										break;
									case 2: // help
										setPendingSub((byte) 6);
										break;
									case 3:
										setPendingSub((byte) 8); // confirm
										break;
								}
								break;
							case 11:
								// The intro text moves on to the game only on '*'. Fire from '5'
								// or the joystick is ignored.
								if (softKeyPressed == false)
								{
									break;
								}
								setPendingState((byte) 7);
								break;
						}
						break;
				}
				break;
		}
	}

	public final void releaseKey(int keyCode)
	{
		// Releasing any key stops the held scroll on the text screens.
		if (subState == 6 || subState == 7 || subState == 11)
		{
			scrolled = false;
		}
	}

	public final void unloadImages(int state)
	{
		switch (state)
		{
			case 4: // release intro logos
				publisherLogo = null;
				partnerLogo = null;
				licensorLogo = null;
				developerLogo = null;
				break;
			case 5: // logo
				if (mainLogo != null)
				{
					mainLogo = null;
				}
				break;
			case 7: // logo
				logo = null;
				break;
		}
		// Collection is requested after every call, even when the state has no images to drop.
		System.gc();
	}

// ---- static stuff ----
	public static MenuScreen instance;
	/**
	 * The main-menu or options cursor saved before a sub-screen opens, and restored on return.
	 */
	private byte savedRow;

	/**
	 * Set on each return to the pause menu, so drawFrame draws the game behind it once.
	 */
	public boolean needsRedraw;
	
	/**
	 * The wrapped text of the current text screen or popup, replaced by prepareText and setText.
	 */
	public TextLabel text;
}
