package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Top-level state machine for the game. The static fields hold resources and modes that are shared
 * across screens.
 */
public final class GameScreen implements GameData {
    private int[] imageIds = {0};

    private static int menuState = 0;

    private static int state = 1;
    private static int nextState = 1;
    public static int phase = 0;
    static int phase2 = 1;
    static int firstUpdate = 1;
    static Random random = new Random( System.currentTimeMillis() );
    private Image background;
    private Image backgroundImage;
    private static Layer currentSprite;
    private static Image backgroundImage2;
    private static Layer hud;
    public static int currentStage;
    private Layer panel;
    private Layer iconSheet;
    private Layer cursorSprite;
    public static Unit[][] unitSlots = new Unit[3][];
    private int count;
    public static Label emptyLabel = new Label( "", 1 );
    private static Layer[] buttonSprites;
    private Layer currentLayer;
    private Layer actionSpriteA;
    private Layer actionSpriteB;
    public static Layer dialogSprite;
    private static Image dialogImage;
    static boolean needsRedraw = false;
    static boolean compressed = false;
    private static GameState audioPlayer;
    private static int pendingValue;
    public static boolean canContinue = true;
    private static boolean canContinue2 = true;
    static Cursor cursor;
    static Cursor enemySprite;
    static Cursor bulletSprite;
    private static boolean firstRun = true;
    private final ProductAdScreen inputHandler = new GameInputListener( this );
    /**
     * Four key sequences of four keys each. lookupBytes holds one byte per sequence.
     */
    private static int[][] keyPatterns = { { 16384, 256, 16384, 65536 }, { 1024, 256, 1024, 65536 }, { 65536, 1024, 65536, 256 }, { 256, 1024, 256, 16384 } };
    private static byte[] lookupBytes = new byte[ GameScreen.keyPatterns.length ];
    private static byte[][] levelData = new byte[ 13 ][];
    private static boolean paused = false;
    public static Playback popup;
    private int layoutWidth;
    private int slotCount;
    private int menuCursor;
    static Object fontHandle;
    private static Object cachedScreen;
    static Object backLayer;
    private static byte[] bannerBytes;
    private static byte[] dataBlockB;
    private static byte[] backBytes;
    private static byte[][] cardBytes;
    private static byte[][] cardIconBytes;
    private static byte[][] backData;
    private static int bannerHeight = 0;
    private static Menu currentMenu;
    private Menu mainMenu;
    private Menu loadingScreen;
    private Menu cardLayout;
    private Menu helpMenu;
    private Menu gameScreen;
    private Menu menuLayout;
    private Menu levelScreen;
    private Menu backMenu;
    private Menu confirmMenu;
    private Menu subMenu;
    private Menu aboutScreen;
    private Menu levelMenu;
    private Menu endMenu;
    private Menu exitMenu;
    static int currentLevel = 0;
    static int exitOption = 0;
    private static int lastSelection = -1;
    private int[] attackNodes;
    private int frameCount = 0;
    private long lastTime;
    private static Layer mapRenderer;
    public static Briefing animator;
    public static int mapOffsetX;
    public static Layer canvasPanel;
    private static Image bannerImage = null;
    private static int bannerIndex = -1;
    private static long bannerTimeMillis = 0;
    static int frameCounter2 = 0;
    static int elapsed2;
    private static byte customTileset = 0;
    static long startTime = 0;
    static int customLevel = 0;
    public static GameObject[] objects = new GameObject[ 100 ];
    public static int objectCount = 0;

    /**
     * Advances the current state by one frame. Most loading states do one step per call, so each
     * call stays short.
     */
    public final void update( final long timeMillis ) {

        this.frameCount++;
        // Full garbage collection runs once every 151 frames. The counter resets to 0 after it
        // runs, so the spacing holds however long the game runs.
        if( this.frameCount > 150 ) {
            Draw.collectGarbage();
            this.frameCount = 0;
        }

        switch( state ) {
            case 1: {
                // This state runs once at start-up. It loads the fonts and their data, then enters
                // the step-by-step loader (state 35) with menuState reset to 0.
                audioPlayer = GameState.getInstance();
                this.count = Draw.readCount( ImageLoader.loadData( 88 ) );
                Image image = null;
                image = ImageLoader.loadImage( 1 );
                cardBytes = new byte[ 1 ][];
                for( int i = 0; i < cardBytes.length; i++ ) {
                    cardBytes[ i ] = ImageLoader.loadData( i + 2 );
                }
                bannerBytes = ImageLoader.loadData( 3 );
                fontHandle = Draw.createFont( image, bannerBytes );
                Image colorImg = ImageLoader.loadImage( 4 );
                Image bleedImage = ImageLoader.loadImage( 5 );
                backData = new byte[ 1 ][];
                for( int i = 0; i < backData.length; i++ ) {
                    backData[ i ] = ImageLoader.loadData( i + 6 );
                }
                backBytes = ImageLoader.loadData( 7 );
                cardIconBytes = new byte[ 1 ][];
                for( int i = 0; i < cardIconBytes.length; i++ ) {
                    cardIconBytes[ i ] = ImageLoader.loadData( i + 8 );
                }
                backLayer = Draw.createFont( colorImg, backBytes );
                dataBlockB = ImageLoader.loadData( 9 );
                cachedScreen = Draw.createFont( bleedImage, dataBlockB );
                pushScreen( 35 );
                menuState = 0;
            }
            break;
            case 2: {
                this.backgroundImage = ImageLoader.loadImage( 25 );
                bannerHeight = this.backgroundImage.getHeight();
                // Each banner stays on screen for more than 3000 ms. Until then this state only
                // keeps the banner image's height and returns.
                if( ( timeMillis - GameScreen.bannerTimeMillis ) <= 3000 ) break;
                // bannerIndex starts at -1, so the first increment shows imageIds[0]. With the
                // single entry here, one banner is shown and the next timeout goes on to settings
                // and language.
                if( ( ++GameScreen.bannerIndex ) < this.imageIds.length ) {
                    GameScreen.bannerTimeMillis = timeMillis;
                    GameScreen.bannerImage = ImageLoader.loadImage( this.imageIds[ GameScreen.bannerIndex ] );
                    break;
                }
                loadSettings();
                GameScreen.bannerImage = null;
                int c = 0;
                // A negative result means the last selection matches no known language. Language 0
                // is then set for both Draw and ImageLoader, and screen 3 is pushed instead of the
                // main menu.
                if( ( c = Draw.findLanguage( GameScreen.lastSelection ) ) < 0 ) {
                    Draw.setLanguage( 0 );
                    ImageLoader.setLanguage( 0 );
                    pushScreen( 3 );
                    break;
                }
                ImageLoader.setLanguage( c );
                Draw.setLanguage( c );
                Draw.beginFont( 1 );
                Draw.setFontBase( GameScreen.fontHandle );
                // The three fonts are rebuilt from their language-neutral base plus per-language
                // data. fontIndex(c) must stay below the length of cardBytes, backData and
                // cardIconBytes, which are all sized 1.
                Draw.setFontData( cardBytes[ Draw.fontIndex( c ) ] );
                GameScreen.fontHandle = Draw.buildFont();
                Draw.setFontBase( GameScreen.backLayer );
                Draw.setFontData( backData[ Draw.fontIndex( c ) ] );
                GameScreen.backLayer = Draw.buildFont();
                Draw.setFontBase( GameScreen.cachedScreen );
                Draw.setFontData( cardIconBytes[ Draw.fontIndex( c ) ] );
                GameScreen.cachedScreen = Draw.buildFont();
                // This array holds four references to the same icon font, then the back layer
                // font. The input handler indexes it by slot, so the order matters.
                Object[] images = { GameScreen.cachedScreen, GameScreen.cachedScreen, GameScreen.cachedScreen, GameScreen.cachedScreen, GameScreen.backLayer };
                this.inputHandler.resources = images;
                pushScreen( 4 );
            }
            break;
            case 3: {
                // Menu states only set currentMenu when none is active, so a menu that is already
                // open is kept.
                if( currentMenu == null ) {
                    currentMenu = loadingScreen;
                }
            }
            break;
            case 4: {
                if( currentMenu == null ) {
                    currentMenu = mainMenu;
                }
            }
            break;
            case 5: {
                switch( menuState ) {
                    case 2: {
                        // Sound is enabled only for a positive pending value, which also becomes
                        // the volume.
                        Sound.setEnabled( GameScreen.pendingValue > 0 );
                        Sound.initialize();
                        Sound.play( 104 );
                        Sound.setVolume( GameScreen.pendingValue );
                        pushScreen( 6 );
                        System.currentTimeMillis();
                    }
                    break;
                    default:
                        break;
                }
                menuState++;
            }
            break;
            case 6: {
                if( currentMenu == null ) {
                    popup = null;
                    currentMenu = cardLayout;
                }
            }
            break;
            case 7: {
                if( currentMenu == null ) {
                    currentMenu = helpMenu;
                }
            }
            break;
            case 9: {
                Draw.collectGarbage();
                new StringBuffer().append( "Loading step: " ).append( menuState ).toString();
                switch( menuState ) {
                    case 0:
                        paused = false;
                        Sound.stop();
                        if( compressed ) {
                            // Custom and normal modes remember the current level in separate
                            // fields.
                            customLevel = currentLevel;
                        } else {
                            exitOption = currentLevel;
                        }
                        resetLevel();
                        Timer.active = null;
                        break;
                    case 7:
                        animator.setup( 0, -1, -1 );
                        break;
                    case 10:
                        Timer.reset();
                        break;
                    case 11:
                        // The object table is recreated if it was released, and always emptied.
                        if( objects == null ) {
                            objects = new GameObject[ 100 ];
                        }
                        objectCount = 0;
                        if( !compressed ) {
                            // Normal levels take their tileset from the level table, and custom
                            // levels use customTileset.
                            enemySprite.tileset = GameData.levelTilesets[ currentLevel ];
                        } else {
                            enemySprite.tileset = customTileset;
                        }
                        // The map is rebuilt only when the tileset changed. Tileset t uses the
                        // image triple 70+3t, 71+3t and 72+3t, and the middle id is what
                        // identifies it: tileset 2 gives 76, 77 and 78, checked against 77.
                        if( enemySprite.map == null || enemySprite.map.imageId != 71 + 3 * enemySprite.tileset ) {
                            enemySprite.map = new Geometry( 70 + 3 * enemySprite.tileset, 71 + 3 * enemySprite.tileset, 72 + 3 * enemySprite.tileset );
                        }
                        enemySprite.init();
                        // Shift binds looser than minus, so this is (mapWidth - viewWidth) / 2,
                        // which centres the view. For example, a 640-wide map in a 320 view gives
                        // an offset of 160.
                        enemySprite.offsetX = enemySprite.map.width - enemySprite.viewWidth >> 1;
                        enemySprite.offsetY = enemySprite.map.height - enemySprite.viewHeight >> 1;
                        enemySprite.centerX = enemySprite.map.width >> 1;
                        enemySprite.centerY = enemySprite.map.height >> 1;
                        // Level 11 is the only level whose second cursor uses tileset 5. Every
                        // other level uses tileset 4.
                        if( currentLevel == 11 ) {
                            bulletSprite.tileset = 5;
                        } else {
                            bulletSprite.tileset = 4;
                        }
                        if( bulletSprite.map == null || bulletSprite.map.imageId != 71 + 3 * bulletSprite.tileset ) {
                            bulletSprite.map = new Geometry( 70 + 3 * bulletSprite.tileset, 71 + 3 * bulletSprite.tileset, 72 + 3 * bulletSprite.tileset );
                        }
                        bulletSprite.init();
                        bulletSprite.offsetX = bulletSprite.map.width - bulletSprite.viewWidth >> 1;
                        bulletSprite.offsetY = bulletSprite.map.height - bulletSprite.viewHeight >> 1;
                        bulletSprite.centerX = bulletSprite.map.width >> 1;
                        bulletSprite.centerY = bulletSprite.map.height >> 1;
                        enemySprite.map.build();
                        // From here on, cursor is the same object as enemySprite. The map is
                        // measured in 16-pixel tiles, so a 640x480 map gives 40x30 tiles.
                        MapView.tilesWide = ( cursor = enemySprite ).map.width / 16;
                        MapView.tilesHigh = cursor.map.height / 16;
                        cursor.setViewport( 0, 66, 320, 151, cursor.map.width, cursor.map.height );
                        Unit.resetAll();
                        break;
                    case 12:
                        if( !compressed ) {
                            // Only levels 0 to 11 have a level data entry here, although levelData
                            // holds 13 slots.
                            if( currentLevel < 12 ) {
                                Flags.load( levelData[ currentLevel ] );
                                new StringBuffer().append( "LEVEL1 + current_level:" ).append( 90 + currentLevel ).toString();
                                attackNodes = buildAttackNodes();
                            }
                        } else {
                            Flags.clear();
                        }
                        // All flag values are cleared after the load and before apply. In custom
                        // mode, flag 44 is then the only one set to 1.
                        for( int i = 0; i < Flags.values.length; i++ ) {
                            Flags.values[ i ] = 0;
                        }
                        if( compressed ) {
                            Flags.values[ 44 ] = 1;
                        }
                        if( compressed ) {
                            setupCustomLevel();
                            new StringBuffer().append( "LEVEL1 + current_level:" ).append( 90 + currentLevel ).toString();
                            attackNodes = buildAttackNodes();
                            // In custom mode every map layer from index 3 upward is emptied.
                            // Layers 0 to 2 are kept.
                            for( int i = 3; i < cursor.map.layerCount; i++ ) {
                                cursor.map.clearLayer( i );
                            }
                            startTime = timeMillis;
                        }
                        Flags.apply();
                        break;
                    case 13: {
                        startLevel();
                        // The level number is stored as a byte in flag 74, so it must fit in
                        // -128..127.
                        Flags.values[ 74 ] = (byte) currentLevel;
                        loadUnits( compressed ? 3 : 2 );
                        placeUnits( compressed ? 3 : 2 );
                    }
                    break;
                    case 14:
                        cursor.scroller.enabled = true;
                        // A level started fresh plays sound 106 and goes to screen 21. A paused
                        // level resumes through screen 22 with no sound.
                        if( !paused ) {
                            Sound.stop();
                            Sound.play( 106 );
                            pushScreen( 21 );
                        } else {
                            pushScreen( 22 );
                        }
                        phase2 = 2;
                        Overlay.reset();
                        cursor.refresh();
                        enemySprite.map.scrollOffset = 0;
                        bulletSprite.map.scrollOffset = 0;
                        canContinue2 = true;
                        canContinue = true;
                        break;
                    default:
                        break;
                }
                // menuState advances once per frame, so each numbered loading step runs in its own
                // frame. Numbers with no case pass as idle frames, and step 14 hands over to
                // screen 21 or 22.
                menuState++;
            }
            break;
            case 10: {
                if( currentMenu == null ) {
                    currentMenu = gameScreen;
                }
            }
            break;
            case 11: {
                if( popup == null ) {
                    layoutMenu();
                    popup = new Playback( 22 + this.menuCursor, backLayer, Draw.getText( 28 + this.menuCursor, ((Label)null) ), fontHandle, this.layoutWidth, this.slotCount );
                }
            }
            break;
            case 17: {
                // This is the time since the previous update. lastTime is refreshed at the end of
                // every update.
                int elapsed = (int)( timeMillis - this.lastTime );
                if( popup == null ) {
                    layoutMenu();
                    Label label2 = Draw.getText( 51, GameScreen.emptyLabel );
                    Label labelSP = label2.withArgument( SDKMIDlet.a( "MIDlet-Version" ) );
                    popup = new Playback( 38, backLayer, labelSP, fontHandle, this.layoutWidth, this.slotCount );
                    break;
                }
                popup.update( elapsed );
            }
            break;
            case 18: {
                if( this.inputHandler.running ) {
                    ProductAdScreen screen;
                    switch( ( screen = this.inputHandler ).screenState ) {
                        case 0:
                            // keys 0x20 / 0x40 step through the products
                            if( ( screen.keys & 0x20 ) != 0 && screen.items.length > 0 ) {
                                screen.selectedIndex--;
                                if( screen.selectedIndex < 0 ) {
                                    screen.selectedIndex = screen.items.length - 1;
                                }
                                screen.currentItem = screen.items[ screen.selectedIndex ];
                                screen.select( screen.selectedIndex );
                                break;
                            }
                            if( ( screen.keys & 0x40 ) != 0 && screen.items.length > 0 ) {
                                screen.selectedIndex++;
                                // The next-item step wraps with modulo, so the last index goes
                                // back to 0.
                                screen.selectedIndex %= screen.items.length;
                                screen.currentItem = screen.items[ screen.selectedIndex ];
                                screen.select( screen.selectedIndex );
                                break;
                            }
                            // Keys 8 and 0x10 switch tabs only when there are items and tabs are
                            // enabled. Otherwise the code falls through to the back and select
                            // handling below.
                            if( ( screen.keys & 8 ) == 0 && ( screen.keys & 0x10 ) == 0 || screen.items.length <= 0 || !screen.tabsEnabled ) {
                                if( ( screen.keys & 2 ) != 0 ) {
                                    screen.running = false;
                                    break;
                                }
                                if( ( screen.keys & 1 ) == 0 && ( screen.keys & 4 ) == 0 ) {
                                    break;
                                }
                                if( screen.tab == 0 ) {
                                    screen.url = screen.primaryUrls[ screen.selectedIndex ];
                                    screen.leftSoftKey = screen.images[ 7 ];
                                    screen.rightSoftKey = screen.images[ 8 ];
                                    screen.screenState = 1;
                                    break;
                                }
                                if( screen.tab == 1 ) {
                                    // On the secondary tab, link mode 1, or link mode 3 with a
                                    // null or empty secondary URL, leads to state 2 with no left
                                    // soft key. Every other case opens the URL confirmation in
                                    // state 1.
                                    if( screen.linkMode != 1 && ( screen.linkMode != 3
                                            || screen.secondaryUrls[ screen.selectedIndex ] != null && screen.secondaryUrls[ screen.selectedIndex ].compareTo( "" ) != 0 ) ) {
                                        screen.leftSoftKey = screen.images[ 7 ];
                                        screen.rightSoftKey = screen.images[ 8 ];
                                        screen.url = screen.secondaryUrls[ screen.selectedIndex ];
                                        screen.screenState = 1;
                                        break;
                                    }
                                    screen.leftSoftKey = null;
                                    screen.rightSoftKey = screen.images[ 6 ];
                                    screen.screenState = 2;
                                }
                                break;
                            }
                            // keys 8 / 0x10 switch between the two tabs
                            if( screen.tab == 1 ) {
                                screen.tab = 0;
                                break;
                            }
                            screen.tab = 1;
                            break;
                        case 1:
                            if( ( screen.keys & 2 ) != 0 ) {
                                screen.leftSoftKey = screen.images[ 5 ];
                                screen.rightSoftKey = screen.images[ 6 ];
                                screen.screenState = 0;
                                break;
                            }
                            if( ( screen.keys & 1 ) != 0 ) {
                                Sound.stop();
                                String url = screen.url;
                                ProductAdScreen target = screen;
                                // The short sleeps let the screen repaint before platformRequest
                                // and give the platform time before notifyDestroyed. Any exception
                                // is swallowed, so a failed request leaves the screen in state 1.
                                try {
                                    try {
                                        Thread.sleep( 20L );
                                        Thread.yield();
                                    } catch( Exception ignored ) {}
                                    target.midlet.platformRequest( url );
                                    try {
                                        Thread.sleep( 500L );
                                        Thread.yield();
                                    } catch( Exception ignored ) {}
                                    target.midlet.notifyDestroyed();
                                } catch( Exception ignored ) {}
                            }
                            break;
                        case 2:
                            if( ( screen.keys & 2 ) != 0 ) {
                                screen.leftSoftKey = screen.images[ 5 ];
                                screen.rightSoftKey = screen.images[ 6 ];
                                screen.screenState = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // Keys are cleared after every pass, so each press is handled exactly once.
                    screen.keys = 0;
                    break;
                }
                // Once the product screen stops running, control returns to screen 6.
                pushScreen( 6 );
            }
            break;
            case 19: {
                if( currentMenu == null ) {
                    currentMenu = menuLayout;
                    prepareMenu();
                }
            }
            break;
            case 20: {
                if( currentMenu == null ) {
                    currentMenu = aboutScreen;
                }
            }
            break;
            case 21: {
                updateFrame( timeMillis );
            }
            break;
            case 22: {
                if( currentMenu == null ) {
                    currentMenu = levelScreen;
                    prepareMenu();
                }
                GameScreen.canContinue2 = true;
                GameScreen.canContinue = true;
            }
            break;
            case 23: {
                if( currentMenu == null ) {
                    currentMenu = backMenu;
                }
            }
            break;
            case 24: {
                if( currentMenu == null ) {
                    currentMenu = subMenu;
                }
            }
            break;
            case 26: {
                if( currentMenu == null ) {
                    currentMenu = confirmMenu;
                }
            }
            break;
            case 28: {
                if( currentMenu == null ) {
                    currentMenu = endMenu;
                    prepareMenu();
                }
            }
            break;
            case 29: {
                if( currentMenu == null ) {
                    currentMenu = levelMenu;
                }
            }
            break;
            case 31: {
                int elapsed = (int)( timeMillis - this.lastTime );
                if( popup != null ) {
                    popup.update( elapsed );
                }
            }
            break;
            case 32: {
                if( currentMenu == null ) {
                    currentMenu = exitMenu;
                }
            }
            break;
            case 33: {
                if( currentMenu == null ) {
                    currentMenu = exitMenu;
                }
            }
            break;
            case 34: {
                // This loading screen waits four frames, counting menuState 0 to 3. It then loads
                // the loading image once, resets menuState and switches to nextState. Both
                // branches return, so the shared lastTime update below is done here instead.
                switch( menuState ) {
                    case 4: {
                        if( GameScreen.backgroundImage2 == null ) {
                            GameScreen.backgroundImage2 = ImageLoader.loadImage( 20 + loadingImageOffset() );
                        }
                        menuState = 0;
                        pushScreen( GameScreen.nextState );
                        this.lastTime = timeMillis;
                        return;
                    }
                    default: {
                        menuState++;
                        this.lastTime = timeMillis;
                        return;
                    }
                }
            }
            case 35: {
                Draw.collectGarbage();
                // The cursor sprite is loaded only once and reused on later visits to this state.
                if( this.cursorSprite == null ) {
                    this.cursorSprite = new Layer();
                    this.cursorSprite.load( ImageLoader.loadData( 23 ), 1 );
                    this.cursorSprite.images[ 0 ] = ImageLoader.loadImage( 24 );
                }
                this.cursorSprite.setFrame( 0, 1 );
                // One resource group is loaded per frame, steps 0 to 31. Step 31 moves to screen
                // 2, and menuState was reset to 0 by state 1 before this sequence starts.
                switch( menuState ) {
                    case 0:
                        this.background = ImageLoader.loadImage( 26 );
                        ImageLoader.flush();
                        break;
                    case 1: {
                        this.iconSheet = new Layer();
                        this.iconSheet.load( ImageLoader.loadData( 27 ), 1 );
                        this.iconSheet.images[ 0 ] = ImageLoader.loadImage( 28 );
                        byte[] data = ImageLoader.loadData( 89 );
                        ProductAdScreen screen = this.inputHandler;

                        // product table: count, names, three short tables, then the text ids
                        int byteIndex = 1;
                        byte productCount = data[ byteIndex++ ];
                        screen.productIds = new String[ productCount ];
                        screen.thumbnailIds = new short[ productCount ];
                        screen.buyImageIds = new short[ productCount ];
                        screen.catImageIds = new short[ productCount ];
                        for( int i = 0; i < productCount; i++ ) {
                            byte length = data[ byteIndex++ ];
                            screen.productIds[ i ] = new String( data, byteIndex, length );
                            byteIndex += length;
                        }
                        // The three short tables follow the names back to back, each
                        // productCount*2 bytes long. With 3 products, the thumbnail ids start at
                        // the table start, buy ids at +6 and category ids at +12.
                        int tableOffset1 = productCount << 1;
                        int tableOffset2 = productCount << 2;
                        for( int i = 0; i < productCount; i++ ) {
                            screen.thumbnailIds[ i ] = Draw.readShort( data, byteIndex );
                            screen.buyImageIds[ i ] = Draw.readShort( data, byteIndex + tableOffset1 );
                            screen.catImageIds[ i ] = Draw.readShort( data, byteIndex + tableOffset2 );
                            byteIndex += 2;
                        }
                        // The text ids come right after the third table. After the loop, byteIndex
                        // points at the end of the first table, so adding tableOffset2 skips the
                        // other two.
                        int textOffset = byteIndex + tableOffset2;
                        for( int i = 0; i < screen.images.length; i++ ) {
                            screen.imageIds[ i ] = Draw.readShort( data, textOffset );
                            textOffset += 2;
                        }
                        // The menus are built here, after the icon sheet and product data they may
                        // draw on.
                        loadMenus();
                    }
                    break;
                    case 2: {
                        GameScreen.currentSprite = new Layer();
                        GameScreen.currentSprite.load( ImageLoader.loadData( 29 ), 1 );
                        GameScreen.currentSprite.images[ 0 ] = ImageLoader.loadImage( 30 );
                    }
                    break;
                    case 3: {
                        // buttonSprites has 16 slots, but only the indices loaded in the steps
                        // below are filled. Slots 1, 8, 9 and 14 stay null.
                        GameScreen.buttonSprites = new Layer[ 16 ];
                        GameScreen.buttonSprites[ 0 ] = new Layer();
                        GameScreen.buttonSprites[ 0 ].load( ImageLoader.loadData( 31 ), 1 );
                        GameScreen.buttonSprites[ 0 ].images[ 0 ] = ImageLoader.loadImage( 32 );
                    }
                    break;
                    case 4: {
                        GameScreen.buttonSprites[ 2 ] = new Layer();
                        GameScreen.buttonSprites[ 2 ].load( ImageLoader.loadData( 33 ), 1 );
                        GameScreen.buttonSprites[ 2 ].images[ 0 ] = ImageLoader.loadImage( 34 );
                    }
                    break;
                    case 5: {
                        GameScreen.buttonSprites[ 3 ] = new Layer();
                        GameScreen.buttonSprites[ 3 ].load( ImageLoader.loadData( 35 ), 1 );
                        GameScreen.buttonSprites[ 3 ].images[ 0 ] = ImageLoader.loadImage( 36 );
                    }
                    break;
                    case 6: {
                        GameScreen.buttonSprites[ 6 ] = new Layer();
                        GameScreen.buttonSprites[ 6 ].load( ImageLoader.loadData( 37 ), 1 );
                        GameScreen.buttonSprites[ 6 ].images[ 0 ] = ImageLoader.loadImage( 38 );
                    }
                    break;
                    case 7: {
                        GameScreen.buttonSprites[ 7 ] = new Layer();
                        GameScreen.buttonSprites[ 7 ].load( ImageLoader.loadData( 40 ), 1 );
                        GameScreen.buttonSprites[ 7 ].images[ 0 ] = ImageLoader.loadImage( 41 );
                    }
                    break;
                    case 8: {
                        GameScreen.buttonSprites[ 4 ] = new Layer();
                        GameScreen.buttonSprites[ 4 ].load( ImageLoader.loadData( 43 ), 2 );
                        GameScreen.buttonSprites[ 4 ].images[ 0 ] = ImageLoader.loadImage( 44 );
                        // The second frame set is the same image 44 recoloured with palette 45.
                        GameScreen.buttonSprites[ 4 ].images[ 1 ] = ImageLoader.loadPalettedImage( 44, 45 );
                    }
                    break;
                    case 9: {
                        GameScreen.buttonSprites[ 5 ] = new Layer();
                        GameScreen.buttonSprites[ 5 ].load( ImageLoader.loadData( 46 ), 2 );
                        GameScreen.buttonSprites[ 5 ].images[ 0 ] = ImageLoader.loadImage( 47 );
                        GameScreen.buttonSprites[ 5 ].images[ 1 ] = ImageLoader.loadPalettedImage( 47, 48 );
                    }
                    break;
                    case 10: {
                        GameScreen.buttonSprites[ 10 ] = new Layer();
                        GameScreen.buttonSprites[ 10 ].load( ImageLoader.loadData( 49 ), 1 );
                        GameScreen.buttonSprites[ 10 ].images[ 0 ] = ImageLoader.loadImage( 50 );
                    }
                    break;
                    case 11: {
                        GameScreen.buttonSprites[ 12 ] = new Layer();
                        GameScreen.buttonSprites[ 12 ].load( ImageLoader.loadData( 51 ), 1 );
                        GameScreen.buttonSprites[ 12 ].images[ 0 ] = ImageLoader.loadImage( 52 );
                    }
                    break;
                    case 12: {
                        GameScreen.buttonSprites[ 11 ] = new Layer();
                        GameScreen.buttonSprites[ 11 ].load( ImageLoader.loadData( 53 ), 1 );
                        GameScreen.buttonSprites[ 11 ].images[ 0 ] = ImageLoader.loadImage( 54 );
                    }
                    break;
                    case 13: {
                        GameScreen.buttonSprites[ 13 ] = new Layer();
                        GameScreen.buttonSprites[ 13 ].load( ImageLoader.loadData( 55 ), 1 );
                        GameScreen.buttonSprites[ 13 ].images[ 0 ] = ImageLoader.loadImage( 56 );
                    }
                    break;
                    case 14: {
                        GameScreen.buttonSprites[ 15 ] = new Layer();
                        GameScreen.buttonSprites[ 15 ].load( ImageLoader.loadData( 57 ), 1 );
                        GameScreen.buttonSprites[ 15 ].images[ 0 ] = ImageLoader.loadImage( 58 );
                    }
                    break;
                    case 15: {
                        Tile.borderLayer = new Layer();
                        Tile.borderLayer.load( ImageLoader.loadData( 59 ), 1 );
                        Tile.borderLayer.images[ 0 ] = ImageLoader.loadImage( 60 );
                    }
                    break;
                    case 16: {
                        Tile.highlightLayer = new Layer();
                        Tile.highlightLayer.load( ImageLoader.loadData( 61 ), 1 );
                        Tile.highlightLayer.images[ 0 ] = ImageLoader.loadImage( 62 );
                    }
                    break;
                    case 17: {
                        this.currentLayer = new Layer();
                        this.currentLayer.load( ImageLoader.loadData( 64 ), 1 );
                        this.currentLayer.images[ 0 ] = ImageLoader.loadImage( 65 );
                    }
                    break;
                    case 18: {
                        this.actionSpriteA = new Layer();
                        this.actionSpriteA.load( ImageLoader.loadData( 66 ), 1 );
                        this.actionSpriteA.images[ 0 ] = ImageLoader.loadImage( 67 );
                    }
                    break;
                    case 19: {
                        this.actionSpriteB = new Layer();
                        this.actionSpriteB.load( ImageLoader.loadData( 68 ), 1 );
                        this.actionSpriteB.images[ 0 ] = ImageLoader.loadImage( 69 );
                    }
                    break;
                    case 20: {
                        this.panel = new Layer();
                        this.panel.load( ImageLoader.loadData( 10 ), 1 );
                        this.panel.images[ 0 ] = ImageLoader.loadImage( 11 );
                    }
                    break;
                    case 21: {
                        GameScreen.canvasPanel = new Layer();
                        GameScreen.canvasPanel.load( ImageLoader.loadData( 12 ), 1 );
                        GameScreen.canvasPanel.images[ 0 ] = ImageLoader.loadImage( 13 );
                    }
                    break;
                    case 22: {
                        GameScreen.hud = new Layer();
                        GameScreen.hud.load( ImageLoader.loadData( 14 ), 1 );
                        GameScreen.hud.images[ 0 ] = ImageLoader.loadImage( 15 );
                    }
                    break;
                    case 23: {
                        GameScreen.mapRenderer = new Layer();
                        GameScreen.mapRenderer.load( ImageLoader.loadData( 16 ), 1 );
                        GameScreen.mapRenderer.images[ 0 ] = ImageLoader.loadImage( 17 );
                        // The briefing animator is built on mapRenderer, so it must be created
                        // after that layer has loaded.
                        GameScreen.animator = new Briefing( GameScreen.mapRenderer );
                    }
                    break;
                    case 24: {
                        GameScreen.dialogSprite = new Layer();
                        GameScreen.dialogSprite.load( ImageLoader.loadData( 18 ), 1 );
                        GameScreen.dialogImage = ImageLoader.loadImage( 19 );
                        GameScreen.dialogSprite.images[ 0 ] = GameScreen.dialogImage;
                    }
                    break;
                    case 25: {
                        Timer.layer = new Layer();
                        Timer.layer.load( ImageLoader.loadData( 107 ), 1 );
                        Timer.image = ImageLoader.loadImage( 108 );
                        Timer.palettedImage = ImageLoader.loadPalettedImage( 108, 109 );
                        Timer.layer.images[ 0 ] = Timer.palettedImage;
                    }
                    break;
                    case 26: {
                        // The timer reuses the dialog sprite and image from step 24. This step
                        // must come after that one.
                        Timer.dialogLayer = GameScreen.dialogSprite;
                        Timer.dialogImage = GameScreen.dialogImage;
                        Timer.dialogLayer.images[ 0 ] = Timer.dialogImage;
                    }
                    break;
                    case 27: {
                        MapEvent.layer = new Layer();
                        MapEvent.layer.load( ImageLoader.loadData( 112 ), 1 );
                        MapEvent.layer.images[ 0 ] = ImageLoader.loadImage( 113 );
                    }
                    break;
                    case 28: {
                        GameScreen.enemySprite = new Cursor();
                        // Both map cursors share the tile images loaded between their
                        // construction.
                        Geometry.tileImages[ 0 ] = ImageLoader.loadImage( 110 );
                        Geometry.loadTiles( 111 );
                        GameScreen.bulletSprite = new Cursor();
                    }
                    break;
                    case 29: {
                        Sound.load( 104 );
                        Sound.load( 105 );
                        Sound.load( 106 );
                    }
                    break;
                    case 30:
                        loadSpriteSet1();
                        loadSpriteSet2();
                        break;
                    case 31: {
                        pushScreen( 2 );
                    }
                    break;
                    default:
                        break;
                }
                menuState++;
            }
            break;
            default: break;
        }
        // Every state except 34 reaches this line. State 34 sets lastTime itself before returning.
        this.lastTime = timeMillis;
    } // update

}
