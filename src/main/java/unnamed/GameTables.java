package unnamed;

public interface GameTables {

	public static final int[] buildMenuItems = {1, 2, 3, 4, 5, 6, 8, 7, 9};

	public static final int[] defaultCommands = new int[]{19, 20, 22};
	
	public static final int[] abilityIds = new int[]{18, 17, 27, 26};

	/**
	 * Entries here line up by index with requiredBuildings, prices and itemTextIds, which all have 30
	 * entries.
	 */
	public static final int[] iconFrames = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29};

	public static final int[] requiredBuildings = new int[]{0, 1, 2, 4, 1, 18, 18, 64, 64, 128, 4, 68, 260, 32, 48, 96, 288, 128, 384, 0, 0, 256, 0, 0, 0, 0, 0, 512, 0, 0};

	/**
	 * Prices in gold, e.g. index 16 costs 1250.
	 */
	static final int[] prices = new int[]{1000, 300, 400, 500, 500, 600, 600, 700, 1000, 1000, 100, 200, 300, 250, 500, 1000, 1250, 750, 1200, 0, 0, 0, 0, 2500, 2500, 2500, 0, 0, 0, 0};

	public static final int[] buildingNameIds = new int[]{61, 62, 63, 64, 65, 66, 67, 71, 72, 70};

	public static final int[] itemTextIds = new int[]{61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 95, 96, 97, 98, 99, 100, 101, 102, 103, 85, 86, -1, 87, 90, 88, 89, 9, -1, -1, 0xfd};

	public static final byte[] chapterLengths = new byte[]{4, 4, 4};

	/**
	 * The main map's tileset (0 to 3) of each of the 12 levels.
	 */
	public static final byte[] levelTilesets = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 3, 3, 3};

	public static final int[][] levelTable = new int[][]{
		{0, 0, 0, 0},
		{20, 20, 30, -5},
		{50, 50, 60, -10}
	};

	/**
	 * Three thresholds, one per levelTable row.
	 */
	public static final int[] thresholds = new int[]{0, 5, 25};

}
