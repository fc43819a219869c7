/*
 * Draws a 320x240 advertisement screen that steps through products listed in the application
 * properties and offers buy and category buttons for the selected one. initialize must run first:
 * it builds the product list once through loadProducts, resolves labels and calls
 * selectProduct(0). selectProduct picks the banner, buttons and soft keys and computes each
 * vertical position from the bottom of the screen upward. paint then reads that cached layout,
 * together with state, buttonMode and the pulse counter, to draw the idle, intro or category view.
 * Subclasses supply images through loadImage; text, fonts and wrapping go through the Draw helper.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class ProductAdScreen {
	
	// defs

	// images
	public static final int IMG_COUNT = 11;
	/**
	 * These IMG constants index labels and labelIds, not images; initialize resolves each labelIds
	 * entry into the matching labels slot.
	 */
	public static final short IMG_INTROLAYOUT = 4;
	public static final short IMG_LOG = 3;
	public static final short IMG_CATBUTTON = 2;
	public static final short IMG_CATIMAGE = 1;
	public static final short IMG_MOREGAMES = 0;
	public static final short IMG_SOFTKEYBUY = 5;
	public static final short IMG_SOFTKEYCANCEL = 6;
	public static final short IMG_LOGO = 9;
	public static final short IMG_BUYBUTTON = 10;
	
	// resource indices
	private static final int RES_LARGE_FONT = 0;
	/**
	 * These and RES_LARGE_FONT index the resources array, which paint, selectProduct and
	 * drawButton read as fonts, so resources needs at least five entries before initialize.
	 */
	private static final int RES_SMALL_FONT = 1;
	private static final int RES_MEDIUM_FONT = 2;
	private static final int RES_SOFTKEY_FONT = 3;
	private static final int RES_TITLE_FONT = 4;
	
	// product impl mode
	public static final int MODE_OFF = 0;	
	/**
	 * Set by loadProducts from the MG_Impl property; selectProduct uses it to choose which buttons
	 * appear.
	 */
	public static final int MODE_STATIC = 1;
	public static final int MODE_WAP = 2;
	public static final int MODE_WAPSTATIC= 3;
	
	// state
	public static final int ST_IDLE = 0;	
	/**
	 * state selects which view paint draws; initialize resets it to ST_IDLE.
	 */
	public static final int ST_INTRO = 1;
	protected static final int ST_CATEGORY = 2;
	
	// logas
	public static final int PRODUCT_LOGO = -1;
	/**
	 * productMap values that are not indices into productIds; PRODUCT_OTHER only marks a slot
	 * while loadProducts is still matching it.
	 */
	public static final int PRODUCT_OTHER = -2;
	
	
	public byte pressedKeys;
	private boolean showSoftKeys = true;
	
	public Label leftSoftKey;
	public Label rightSoftKey;
	
	public MIDlet midlet;
	public Object[] resources;
	public boolean running = true;
	public int state;
	private Image bannerImage;
	private boolean showHeader;
	public int entryIndex;
	public int productIndex;
	public String linkUrl;
	/**
	 * 0 selects the buy button, 1 selects the category button, and 2 means neither, which also
	 * removes the left soft key.
	 */
	public int buttonMode;
	public boolean showBuyButton = true;
	// Both buttons shown, so the player can switch between them.
	public boolean tabsEnabled;
	private boolean showCatButton = true;
	/**
	 * productIds and the three text-id arrays below are parallel, indexed by productIndex, and
	 * must be set before initialize.
	 */
	public String productIds[];
	public short logoTextIds[];
	public short buttonTextIds[];
	public short bannerTextIds[];
	/**
	 * productMap, buyUris and catUris are parallel by list position, one slot per accepted token
	 * of MG_PRODUCTS.
	 */
	public int productMap[];
	public String buyUris[];
	public String catUris[];
	public int implMode;

	/**
	 * Results of Draw.wrap; element 0 is passed to drawLines as the line count, with the lines
	 * read from index 1.
	 */
	private short[] moreGamesLineIds;
	private short[] introLineIds;
	private short[] bannerLineIds;
		
	private Label bannerText;
	private Label logoText;
	private Label catButton;

	/**
	 * Layout results written by selectProduct in screen pixels; paint only reads them.
	 */
	private int headerHeight;
	private int buttonWidth;
	/**
	 * Counts down from 6 to 0 once per idle paint and wraps; the arrows shift by pulse>>1, so they
	 * move 0 to 3 pixels.
	 */
	private int pulse = 6;
	private int logoY;
	private int arrowY;
	private int bannerY;
	private int buyButtonY;
	private int catButtonY;
	private int bottomBarHeight;
	

	public short[] labelIds = new short [IMG_COUNT];		// image id

	public Label[] labels = new Label [IMG_COUNT];
	
	/**
	 * Called with a productIds entry or "LOG"; a null result makes selectProduct and paint use the
	 * one-line logoText layout instead of an image.
	 */
	public abstract Image loadImage ( String imageName );
	
	// add keys
	public final void addKeys ( int newKeys ) {
		// Compound assignment narrows to byte, so only the low 8 bits of newKeys are kept.
		pressedKeys |= newKeys;
	}

	// initialise
	public final void initialize ( ) {
		
		// The product list is parsed only on the first call; later calls keep the existing map.
		if ( productMap == null ) loadProducts ( );
		
		// load labels
		for ( int i=0; i<labels.length; i++ ) {
			labels[i] = Draw.getText ( labelIds[i], null );
		}
		
		entryIndex = 0;
		running = true;
		state = ST_IDLE;
		
		// Computes the layout for list position 0, so productMap needs at least one entry at this
		// point.
		selectProduct( 0 );
		
		Draw.setFont ( resources [ RES_LARGE_FONT ] );
		// Wrapped with the large font at 310 pixels, the same font paint uses for these texts.
		moreGamesLineIds = Draw.wrap ( labels[ IMG_MOREGAMES ], null, 310, (short) 124 );
		introLineIds = Draw.wrap ( labels[ IMG_INTROLAYOUT ], null, 310, (short) 124 );
	}
	
	public final void paint ( Graphics g ) {

		clearBackground ( g );
		
		Draw.begin ( g );
		
		switch ( state ) {
		
		case ST_IDLE:

			pulse--;
			
			if ( pulse < 0 )
				pulse = 6;

			// draw header
			if ( showHeader ) {
				g.setColor( 0x4D8F );
				Draw.setFont ( resources [ RES_TITLE_FONT ] );
				g.fillRect ( 0, 0, 320, headerHeight );
				Draw.drawText ( labels[ IMG_LOGO ], 160, 1, Graphics.HCENTER | Graphics.TOP );
			}
			
			// draw logo
			if ( bannerImage != null ) {
				g.drawImage ( bannerImage, 160, logoY, Graphics.HCENTER | Graphics.TOP );

				// Arrows appear only when there is more than one entry to step through.
				if ( productMap.length > 1 ) {
					
					int x;
					
					// x is half of the empty space beside the banner, i.e. the middle of each side
					// strip: a 200-pixel-wide image gives x = 30, so the arrows sit at 26 and 294.
					x = ( 320 - bannerImage.getWidth() ) >> 2;
					drawLeftArrow ( g, x-4, arrowY );
					drawRightArrow ( g, 320-x+4, arrowY );
				}
				
				// draw banner
				Draw.setFont ( resources [ RES_LARGE_FONT ] );
				Draw.drawLines ( bannerText, bannerLineIds, 1, bannerLineIds[0], 160, bannerY, Graphics.HCENTER | Graphics.TOP );

			} else {
			
				// draw banner
				Draw.setFont ( resources [ RES_LARGE_FONT ] );
				Draw.drawText ( logoText, 160, logoY, Graphics.HCENTER | Graphics.TOP );
				Draw.drawLines ( bannerText, bannerLineIds, 1, bannerLineIds[0], 160, bannerY, Graphics.HCENTER | Graphics.TOP );

				// draw icons
				if ( productMap.length > 1 ) {
					// Without an image the arrows go to the screen edges.
					drawLeftArrow ( g, 1, arrowY );
					drawRightArrow ( g, 319, arrowY );
				}
			}
			
			// The button whose index matches buttonMode is drawn selected, in the medium font.
			if ( showBuyButton )
				drawButton ( g, buyButtonY, buttonWidth, labels[ IMG_BUYBUTTON ], buttonMode == 0 );
			if ( showCatButton )
				drawButton ( g, catButtonY, buttonWidth, catButton, buttonMode == 1 );
			break;
			
		case ST_INTRO:
			Draw.setFont ( resources [ RES_LARGE_FONT ] );
			// Centred vertically in the area above the soft-key bar.
			Draw.drawLines ( labels[ IMG_INTROLAYOUT ], introLineIds, 1, introLineIds[0], 160,  (240-bottomBarHeight)>>1, Graphics.VCENTER | Graphics.HCENTER );
			break;
			
		case ST_CATEGORY:
			Draw.setFont ( resources [ RES_LARGE_FONT ] );
			Draw.drawLines ( labels[ IMG_MOREGAMES ], moreGamesLineIds, 1, moreGamesLineIds[0], 160,  (240-bottomBarHeight)>>1, Graphics.VCENTER | Graphics.HCENTER );
			break;
		}
		
		
		if ( showSoftKeys ) {

			Draw.setFont ( resources [ RES_SOFTKEY_FONT ] );

			if ( leftSoftKey != null )
				Draw.drawText ( leftSoftKey, 2, 240+Draw.getDescent( )-2, Graphics.LEFT | Graphics.BOTTOM );
			if ( rightSoftKey != null )
				Draw.drawText ( rightSoftKey, 318, 240+Draw.getDescent( )-2, Graphics.RIGHT | Graphics.BOTTOM );
		}
	}
	
	// clear background
	protected void clearBackground ( Graphics g ) {
		// Resets the clip so the fill and everything painted after it covers the whole screen.
		g.setClip( 0, 0, 320, 240 );
		g.setColor( 0xffffff );
		g.fillRect ( 0, 0, 320, 240 );
	}
	
	// loading
	
	
	// load products
	public final void loadProducts ( ) {
		
		// get midlet
		midlet = Draw.midlet;
		
		// get impl mode
		String impl = midlet.getAppProperty("MG_Impl");
				
		// "off" is matched case-sensitively here; any other unrecognised value, including "OFF",
		// also ends as MODE_OFF below.
		if ( impl == null || impl.equals("off") ) {
			implMode = MODE_OFF;
			return;
		}
		
		if ( impl.toLowerCase ( ).equals("static") ) implMode = MODE_STATIC;
		else if ( impl.toLowerCase ( ).equals("wap") ) implMode = MODE_WAP;
		else if ( impl.toLowerCase ( ).equals("wapstatic") ) implMode = MODE_WAPSTATIC;
		else {
			// unknown mode, products are not loaded
			implMode = MODE_OFF;
			return;
		}
		
		// get product list
		String products = midlet.getAppProperty ( "MG_PRODUCTS" );
		
		if ( products == null || products.length ( ) == 0 ) {
			implMode = MODE_OFF;
			
		} else {
			
			// calc product count and map
			int productCount = 0;
			String s;
			
			// First pass counts accepted tokens; s1 is the previous comma (-1 at the start) and s2
			// the next one. Tokens are compared exactly, without trimming, so spaces around commas
			// stop a match.
			for ( int s1 = -1, s2 = -1; ; s1=s2 ) {
				
				s2 = products.indexOf( ',', s1+1 );
				
				if ( s2 == -1 ) s = products.substring ( s1+1 );
				else s = products.substring ( s1+1, s2 );
				
				// handle log
				if ( s.equals ( "LOG" ) ) {
					productCount++;
					
				} else {
					
					// verify product
					boolean matched = false;
					
					// The first matching id is enough; a token listed twice in MG_PRODUCTS is
					// counted twice.
					for( int i=0; i<productIds.length; i++ ) {
						if ( productIds[i].equals ( s ) ) {
							matched = true;
							break;	
						}
					}
					
					// add product
					if ( matched ) productCount++;
				}
				
				// are we done?
				if ( s2 == -1 )
					break;
			}
			
			// The arrays are still allocated, with length zero in that case.
			if ( productCount == 0 )
				implMode = MODE_OFF;
			
			productMap = new int [productCount];
			buyUris = new String [productCount];
			catUris = new String [productCount];
			
			// fill prod maps
			for ( int s1 = -1, s2 = -1, p = 0; p<productMap.length; s1=s2, p++ ) {
				
				// Second pass walks the same tokens and fills one slot per accepted token,
				// stopping once every slot is filled.
				s2 = products.indexOf( ',', s1+1 );
				
				if ( s2 == -1 ) s = products.substring ( s1+1 );
				else s = products.substring ( s1+1, s2 );
				
				// special case, logo
				if ( s.equals ( "LOG" ) ) {
					productMap[p] = PRODUCT_LOGO;
					buyUris[p] = null;
					// The logo entry has no buy URI, only a category URI from MG_CATURI_LOG.
					catUris[p] = midlet.getAppProperty ( "MG_CATURI_LOG" );
					if ( catUris[p] != null ) catUris[p] = catUris[p].trim ( );
					continue;
				}
				
				// set product not found
				productMap[p] = PRODUCT_OTHER;
				buyUris[p] = null;
				catUris[p] = null;
				
				// attempt to match product
				for ( int j=0; j<productIds.length; j++ ) {
					
					if ( productIds[j].equals ( s ) ) {
						productMap[p] = j;
						
						// Keys are built from the token, so token "A" reads MG_BUYURI_A and
						// MG_CATURI_A.
						String key = new StringBuffer( ).append ( "MG_BUYURI_" ).append ( s ).toString ( );
						
						buyUris[p] = midlet.getAppProperty ( key );
						
						key = new StringBuffer( ).append ( "MG_CATURI_" ).append ( s ).toString ( );
						
						catUris[p] = midlet.getAppProperty ( key );
						
						// trim uris
						if ( buyUris[p] != null ) buyUris[p] = buyUris[p].trim ( );
						if ( catUris[p] != null ) catUris[p] = catUris[p].trim ( );
						
						break;
					}
				}
				
				// did we match product?
				if ( productMap[p] == PRODUCT_OTHER ) {
					// Unmatched tokens reuse the slot: the loop's p++ undoes this. With "A,X,B"
					// and productIds {"A","B"}, X lands in slot 1, is overwritten by B, and the
					// map ends as {0,1}.
					p--;
				}
			}
		}
	}
	
	public final void selectProduct ( int pos ) {
		
		// pos indexes the URI arrays, while productIndex indexes productIds and the text-id
		// arrays.
		productIndex = productMap[ pos ];
		
		if ( productIndex != PRODUCT_LOGO ) {
			
			bannerImage = loadImage ( productIds [ productIndex ] );
			bannerText = Draw.getText ( bannerTextIds [ productIndex ], null );
			catButton = Draw.getText ( buttonTextIds [ productIndex ], null );
			logoText = Draw.getText ( logoTextIds [ productIndex ], null );
			
			switch ( implMode ) {
			
			case MODE_STATIC:
				showBuyButton = false;
				showCatButton = true;
				buttonMode = 1;
				break;
	
			case MODE_WAP:
				// A missing or empty URI hides its button, and buttonMode falls to the first
				// button still shown.
				showBuyButton = buyUris[pos] != null && buyUris[pos].compareTo( "" ) != 0;
				showCatButton = catUris[pos] != null && catUris[pos].compareTo( "" ) != 0;
				
				if( showBuyButton ) buttonMode = 0;
				else if ( showCatButton ) buttonMode = 1;
				else buttonMode = 2;
				break;
				
			case MODE_WAPSTATIC:
				showCatButton = true;
				
				// The category button always shows here; the buy button is added only with a
				// non-empty URI and then takes the selection.
				if( buyUris[pos] == null || buyUris[pos].compareTo( "" ) == 0 ) {
					showBuyButton = false;
					buttonMode = 1;
				} else {
					showBuyButton = true;
					buttonMode = 0;
				}
			}
			
		} else {
			
			bannerImage = loadImage ( "LOG" );
			
			bannerText = labels [ IMG_CATIMAGE ];
			catButton = labels [ IMG_CATBUTTON ];
			logoText = labels [ IMG_LOG ];
			
			showBuyButton = false;
			
			// The logo entry keeps its category button except in WAP mode when no category URI is
			// set.
			if ( implMode != MODE_WAP || ( catUris[pos] != null && catUris[pos].compareTo( "" ) != 0 ) ) {
				buttonMode = 1;
				showCatButton = true;
				
			} else {
				buttonMode = 2;
				showCatButton = false;
			}
		}
		
		tabsEnabled = showBuyButton && showCatButton;

		// set left soft key
		if ( buttonMode != 2 ) {
			leftSoftKey = labels [ IMG_SOFTKEYBUY ];
		}
		else
			leftSoftKey = null;
		
		rightSoftKey = labels [ IMG_SOFTKEYCANCEL ];

		// calc layout
		buttonWidth = 256;
		bottomBarHeight = 0;

		int margin;
		int fh;
		
		// get dims
		if ( showSoftKeys ) {
			
			Draw.setFont ( resources [ RES_SOFTKEY_FONT ] );
			
			fh = Draw.lineHeight ( );
			int fontDescent = Draw.getDescent ( );
			
			// The bar height excludes the descent, consistent with how paint anchors the soft
			// keys.
			bottomBarHeight = fh - fontDescent;
			margin = 240 - bottomBarHeight;
		} else {
			margin = 240;
		}
		
		// Positions are assigned bottom-up: margin is the lowest y still free.
		margin -= 2;
		
		// calc button positions and width
		if ( showCatButton ) {
			
			// The category button is stacked lowest, with a 5-pixel gap below it.
			margin -= 5;
			
			// Same font choice as drawButton, so the reserved height equals the drawn text height.
			if( buttonMode == 1 ) Draw.setFont ( resources [ RES_MEDIUM_FONT ] );
			else Draw.setFont ( resources [ RES_SMALL_FONT ] );
			
			fh = Draw.lineHeight ( );
			int fontDescent = Draw.getDescent ( );
			
			margin -= (fh-fontDescent);
			
			catButtonY = margin;
			
			// Text width plus 6 pixels each side and room for a text-height marker triangle.
			int bw = Draw.textWidth( catButton ) + 6 + (fh-fontDescent) + 6;
			
			if ( bw > buttonWidth )
				buttonWidth = bw;
		}
		
		if ( showBuyButton ) {
			
			margin -= 5;

			if( buttonMode == 0 ) Draw.setFont ( resources [ RES_MEDIUM_FONT ] );
			else Draw.setFont ( resources [ RES_SMALL_FONT ] );

			fh = Draw.lineHeight ( );
			int fontDescent = Draw.getDescent ( );

			margin -= (fh-fontDescent);
			
			buyButtonY = margin;

			int bw = Draw.textWidth ( labels[ IMG_BUYBUTTON ] ) + 6 + (fh-fontDescent) + 6;
		
			if ( bw > buttonWidth )
				buttonWidth = bw;
		}
		
		if ( showCatButton && showBuyButton ) {
			// drawButton draws each button fh+5 tall, exactly the space reserved, so two stacked
			// buttons would touch; these 2 pixels separate them.
			margin -= 2;
			buyButtonY = margin;
		}
		
		
		// calc banner height
		margin -= 2;
		
		if ( bannerImage != null ) {
			Draw.setFont ( resources [ RES_LARGE_FONT ] );
			bannerLineIds = Draw.wrap ( bannerText, null, 318, (short) 124 );
			
			// The last line's descent is not reserved: two lines at height 20 with descent 4 take
			// 36 pixels.
			margin -= bannerLineIds[0] * Draw.lineHeight () - Draw.getDescent ( );
			bannerY = margin;
			
			margin -= bannerImage.getHeight ( );
			logoY = margin;

			// Arrows are centred vertically on the image.
			arrowY = logoY + (bannerImage.getHeight() >> 1);
			
		} else {
			
			Draw.setFont ( resources [ RES_LARGE_FONT ] );
			bannerLineIds = Draw.wrap ( bannerText, null, 313, (short) 124 );
			
			margin -= bannerLineIds[0] * Draw.lineHeight ();
			bannerY = margin;
			
			margin -= Draw.lineHeight ( );
			logoY = margin;

			// Shift binds looser than minus, so this is half the text height without its descent.
			arrowY = logoY + (Draw.lineHeight ( ) - Draw.getDescent() >> 1);
		}
		
		// calc header
		margin--;
		Draw.setFont ( resources [ RES_TITLE_FONT ] );
		
		// Title text height plus one pixel above and below.
		headerHeight = (Draw.lineHeight ( ) - Draw.getDescent ( )) + 1 + 1;
		
		// The header is dropped when it no longer fits above the logo.
		if ( margin >= headerHeight ) {
			margin -= headerHeight;
			showHeader = true;
		}
		else {
			showHeader = false;
		}
		
		// spread the remaining space between the elements
		if ( margin > 0 ) {
		
			int adjust;
			
			// Leftover space is shared out by moving elements up: with 40 pixels left, adjust is
			// 12, the logo rises 28, the banner 18 and the buttons 8, leaving gaps of 12, 10, 10
			// and 8 from top to bottom.
			adjust = margin * 3 / 10;
			logoY -= margin - adjust;
			arrowY -= margin - adjust;

			bannerY -= margin - adjust - (margin >> 2);

			buyButtonY -= margin - adjust - (margin >> 2) - (margin >> 2);
			catButtonY -= margin - adjust - (margin >> 2) - (margin >> 2);
		}
	}
	
	private void drawLeftArrow ( Graphics g, int x, int y ) {
		
		// Filled triangle 9 pixels wide with its tip at xd pointing left; the outline lines give
		// it a lighter edge.
		int xd = x + (pulse>>1);
		
		g.setColor( 0x4D8F );
		for ( int i=0; i<= 8; i++ )
			g.drawLine( xd+i, y-i, xd+i, y+i );
		g.setColor( 0x6F9DC7 );
		g.drawLine( xd, y, xd + 8, y - 8 );
		g.drawLine( xd, y, xd + 8, y + 8 );
		g.drawLine( xd + 8, y - 8, xd + 8, y + 8 );
	}
	
	private void drawRightArrow ( Graphics g, int x, int y ) {
		
		// Mirror of drawLeftArrow, tip at xd pointing right.
		int xd = x - (pulse>>1);
		
		g.setColor( 0x4D8F );
		for ( int i=0; i<= 8; i++ )
			g.drawLine( xd-i, y-i, xd-i, y+i );
		g.setColor( 0x6F9DC7 );
		g.drawLine( xd, y, xd - 8, y - 8 );
		g.drawLine( xd, y, xd - 8, y + 8 );
		g.drawLine( xd - 8, y - 8, xd - 8, y + 8 );
	}
	
	// draw button
	private void drawButton ( Graphics g, int top, int width, Label buttonText, boolean selected ) {
		
		int buttonHeight;
		int marker;
		
		int fh;
		int x;

		if ( selected ) {
			Draw.setFont ( resources [ RES_MEDIUM_FONT ] );
			// same font for both states, mark the selection with a triangle
			if ( resources [ RES_MEDIUM_FONT ] == resources [ RES_SMALL_FONT ] )
				marker = 1;
			else 
				marker = 0;
		} else {
			marker = 0;
			Draw.setFont ( resources [ RES_SMALL_FONT ] );
		}
		
		fh = Draw.lineHeight ( ) - Draw.getDescent( );
		// The button is centred horizontally: x becomes (320 - width) / 2.
		x = 320-width;
		buttonHeight = ( fh + 3 + 2 );
		x >>=1;
		
		// Black full rect under a blue one a pixel smaller leaves a dark edge right and bottom;
		// the light lines highlight top and left.
		g.setColor ( 0x000000 );
 		g.fillRect ( x, top, width, buttonHeight );
 		g.setColor ( 0x4D8F );
 		g.fillRect ( x, top, width-1, buttonHeight-1 );
 		g.setColor ( 0x6F9DC7 );
 		g.drawLine ( x+1, top+1, x+width-2, top+1 );
 		g.drawLine ( x+1, top+1, x+1, top+buttonHeight-3 );
 		
 		if ( marker != 0 ) {
 			g.setColor ( 0xffffff );

 			// Triangle with its tip at cx pointing right, widening leftward, each column up to
 			// fh-1 pixels tall.
 			int cx = x + (fh>>1)+3;
 			int cy = top + (buttonHeight >> 1);
 			
 			for ( int i=0; i<= (fh>>1)-1; i++ )
 				g.drawLine ( cx-i, cy-i, cx-i, cy+i );
 		}
 		
 		Draw.drawText ( buttonText, 160, top+2, Graphics.HCENTER | Graphics.TOP );		
	}
}
