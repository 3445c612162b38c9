public class GameScreen extends Scene {

	private final int marginY;
	private final int cellSize;
	private final short baseWidth;
	private short playerHeight;
	private TileMap tileMap;
	private short mapCols;
	private short mapRows;
	private int levelWidth;
	private int cameraX;
	private int cameraY;
	private int cameraOffsetX;
	private int cameraOffsetY;
	private byte gridRows;
	private int lastRow;
	private boolean autoScroll;
	private boolean airborne;
	private long distanceTravelled;
	private byte currentStage;
	private int bonus;

	public static byte currentLevel = 0;

	private StringBuffer[] levelTexts;

	private byte[][][] levelData;

	private byte attackSize;
	private int[][] baseHealth;
	private short[][] mines;

	private void placeMine(int col, int row) {
		int slot = -1;
		for (int idx = 0; idx < mines.length; idx++)
			if (mines[idx][0] == 0) {
				slot = idx;
				break;
			}
		if (slot == -1)
			return;
		mines[slot][0] = 50;
		mines[slot][1] = (short) col;
		mines[slot][2] = (short) row;
	}

	private boolean isRowClear(int col, int row) {
		for (int c = col - 1; c >= 0; c--) {
			int tile = tileMap.layers[0][row][c] - 1;
			if (tile == 5 || tile == 13 || tile == 6)
				return false;
			if (tile == -1 || tile == 14 || tile == 15)
				continue;
			break;
		}
		for (int c = col + 1; c < mapCols; c++) {
			int tile = tileMap.layers[0][row][c] - 1;
			if (tile == 5 || tile == 13 || tile == 6)
				return false;
			if (tile == -1 || tile == 14 || tile == 15)
				continue;
			break;
		}
		return true;
	}

	private void reduceBombTimer(int col, int row, int amount) {
		int found = -1;
		for (int k = 0; k < mines.length; k++)
			if (mines[k][0] != 0 && mines[k][1] == col && mines[k][2] == row) {
				found = k;
				break;
			}
		if (found != -1) {
			mines[found][0] -= amount;
			if (mines[found][0] <= 0) {
				mines[found][0] = 0;
				short x = (short) (col * 0x20 + 0x10);
				short y = (short) (row * 0x20 + 0x10);
				spawnSprite((byte) 1, x, y, (short) 0);
				spawnParticles(x, y, 18, 0, -2);
				spawnFloatingText(x, y, 100);
				distanceTravelled += 100;
				score += 100;
				switch (tileMap.layers[0][row][col] - 1) {
				case 5:
					tileMap.layers[0][row][col] = 0;
					break;
				case 6:
					tileMap.layers[0][row][col] = 16;
					break;
				case 13:
					tileMap.layers[0][row][col] = 15;
					break;
				}
				if (isRowClear(col, row)) {
					distanceTravelled += 1000;
					score += 1000;
					spawnFloatingText(x, y + font.getLineHeight(), -7);
					spawnParticles(x, y, 19, 0, 0);
				}
			}
		}
	}

	private void updateBombs() {
		for (int i = 0; i < mines.length; i++) {
			if (mines[i][0] == 0)
				continue;
			if (mines[i][2] > (cameraY >> 5) + gridRows)
				mines[i][0] = 0;
			for (int j = baseHealth.length; --j >= 0;) {
				if (baseHealth[j][0] != 0 && overlaps(baseHealth[j][1] >> 16, baseHealth[j][2] >> 16, attackSize, attackSize, mines[i][1] * 0x20,
						mines[i][2] * 0x20, 0x20, 0x20)) {
					damageEnemy(j);
					reduceBombTimer(mines[i][1], mines[i][2], 35);
				}
			}
		}
	}

	// Processes the objects encoded in the map row that the camera has just reached.
	private void updateTiles() {
		int row = cameraY >> 5;
		if (row == lastRow || row < 0 || row > mapRows - 1)
			return;
		lastRow = row;
		cameraOffsetX = cameraX % 0x20;
		cameraOffsetY = cameraY % 0x20;
		int col, spawnX, spawnY, spawnLayer, tileID;
		col = mapCols;
		while (--col >= 0) {
			tileID = tileMap.layers[0][row][col];
			tileID--;
			if (tileID < -1) {
				spawnX = col << 5;
				spawnY = cameraY;
				spawnY -= cameraOffsetY;
				tileMap.layers[0][row][col] = 0;
				tileID &= 0x7f;
				switch (tileID) {
				case 4:
				case 5:
				case 11:
				case 24:
					airborne = true;
					break;
				case 9:
				case 22:
				case 27:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 53:
				case 54:
					airborne = true;
					autoScroll = false;
					setTarget((short) (levelWidth >> 1), (short) (cameraY + playerY - playerHeight));
					break;
				}
				switch (tileID) {
				case 119:
					addPickup((byte) 21, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 120:
					addPickup((byte) 28, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 121:
					addPickup((byte) 16, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 122:
					addPickup((byte) 9, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 123:
					addPickup((byte) 4, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 124:
					addPickup((byte) 1, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 125:
					addPickup((byte) 2, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 126:
					startLevel(levelTexts[bonus], levelData[currentLevel][currentStage - 1][bonus], true);
					continue;
				}
				switch (tileID) {
				case 9:
				case 11:
				case 22:
				case 27:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
					addUnlock(spawnTable[tileID][0]);
				}
				spawnLayer = spawnTable[tileID][1];
				spawn(spawnTable[tileID][0], spawnX + 16 - (unitStats[spawnTable[tileID][0]][1] >> 1), spawnY + 32 - unitStats[spawnTable[tileID][0]][2],
						spawnLayer);
			} else if (tileID >= 64) {
				spawn(5, (col << 5) + 16, cameraY - cameraOffsetY + 16, 8);
			} else if (tileID == 5 || tileID == 6 || tileID == 13) {
				placeMine(col, row);
			}
		}
	}

	private void damageEnemy(int index) {
		baseHealth[index][0]--;
		if (baseHealth[index][0] <= 0) {
			spawnSprite((byte) 1, (short) (baseHealth[index][1] >> 16), (short) (baseHealth[index][2] >> 16), (short) -4);
		}
		baseHealth[index][4] = -baseHealth[index][4];
	}

	private static final int[][] spriteInfo = { { 3, 0x8, 10, 1, 7, 8, 0 },
			{ 5, 0x7, 15, 2, 6, 6, 0x00000000 },
			{ 10, 0xe, 90, 7, 17, 0, 0x00003333 },
			{ 8, 0x5, 30, 2, 18, 2, 0x00000000 },
			{ 8, 0x5, 30, 2, 19, 2, 0x00000000 },
			{ 5, 0xf, 15, 1, 53, 8, 0 }
	};
}
