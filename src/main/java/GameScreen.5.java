import javax.microedition.lcdui.Image;

public class GameScreen extends Scene {

	private final int bSide;
	private final short blockSize;
	private int camX;
	private int camY;
	private short vpWidth;
	private short vpHeight;
	private long frameCount;
	private int levelWidth;
	private int scrollX;
	private int scrollY;
	private Image flashImage;
	private static final byte[] SHIP_COLS = { 0, 2, 0, 1, 2, 0, 2, 2, 2, 0, 0, 1, 1, 2, 0 };
	private static final short[] ANGLES = { 180, 135, 90, 45, 0, 225, 270, 315 };
	private byte[] enemyWave;
	private static final int[][] ENEMY_CFG = { { 3, 8, 10, 1, 7, 8, 0 }, { 5, 7, 15, 2, 6, 6, 0 },
			{ 10, 14, 90, 7, 17, 0, 13107 }, { 8, 5, 30, 2, 18, 2, 0 }, { 8, 5, 30, 2, 19, 2, 0 },
			{ 5, 15, 15, 1, 53, 8, 0 } };
	private int[][] movers;
	private int[][] enemies;
	private static final short[][] projectiles = new short[10][4];
	private boolean airborne;
	private boolean sfxPlayed;
	private StringBuffer[] ALLIES_ANIMATIONS;
	private byte firework;
	private byte ALLY;
	private int[][] allies;
	private AnimatedSprite[] portal;
	private AnimatedSprite[] enemysprites;
	private byte status;
	boolean spriteAnim;
	private boolean minion;

	// Moves every active enemy by its movement pattern and removes those that leave the screen.
	private void updateSprites() {
		spriteAnim = this.tickCount % 30L == 0L;
		if (this.sfxPlayed == false) {
			this.sfxPlayed = true;
		}

		for (int pos = 0; pos < this.enemies.length; ++pos) {
			if (this.enemies[pos][3] != 0) {
				if (this.sfxPlayed) {
					this.sfxPlayed = false;
				}

				if ((this.enemies[pos][1] >> 16) + this.unitStats[this.enemies[pos][0]][1] > this.scrollX
						&& this.enemies[pos][1] >> 16 < this.scrollX + this.WIDTH) {

					// Checks if an enemy hits the player's ship
					if (this.hitsPlayer(pos)) {
						this.tickTimer(10);
						if (this.unitStats[this.enemies[pos][0]][0] < 500) {
							this.updateUnit(pos, false);
						}
					}

					// Checks if an enemy is hit by player's bullets
					this.checkShotHits(pos);

					for (int m = 6; --m >= 0; ) {
						if (this.allies[m][0] != 0
								&& this.overlaps(this.allies[m][1] >> 16, this.allies[m][2] >> 16,
										this.ALLY, this.ALLY, this.enemies[pos][1] >> 16,
										this.enemies[pos][2] >> 16, this.unitStats[this.enemies[pos][0]][1],
										this.unitStats[this.enemies[pos][0]][2]
												- (this.unitStats[this.enemies[pos][0]][2] >> 2))) {
							this.damageEnemy(pos, 35);
							this.damageEnemy(m);
						}
					}

					++this.enemies[pos][10];

					if (this.unitStats[this.enemies[pos][0]][4] != 0
							&& this.enemies[pos][10] >= this.enemies[pos][5]) {
						this.enemies[pos][10] = 0;
						this.attackPattern(pos);
					}

					if (this.spriteAnim && this.enemies[pos][0] == 5) {
						int i = this.angleBetween((this.camX >> 16) + (this.vpWidth >> 1), this.camY >> 16,
								(this.enemies[pos][1] >> 16) + (this.unitStats[this.enemies[pos][0]][1] >> 1),
								(this.enemies[pos][2] >> 16) + (this.unitStats[this.enemies[pos][0]][2] >> 1)) >> 16;
						int k = this.enemies[pos][13];

						for (int index = 0; index < this.ANGLES.length; ++index) {
							if (Math.abs(i - this.ANGLES[index]) < 23) {
								this.enemies[pos][13] = index;
								break;
							}
						}

						if (k != this.enemies[pos][13]) {
							this.enemysprites[pos]
									.play(new StringBuffer().append(this.enemies[pos][0]).append("").append(
											this.enemies[pos][13]).toString());
						}
					}
					if (this.enemies[pos][0] == 20 || this.enemies[pos][0] == 21) {
						if (this.status != 2) {
							if (this.status == 1 && this.enemysprites[pos].isFinished()) {
								this.status = 2;
								this.enemysprites[pos].loop(
										new StringBuffer().append(this.enemies[pos][0]).append("f2").toString(), 10);
							}
						} else {
							if (this.overlaps(this.camX >> 16, this.camY >> 16, this.vpWidth, this.vpHeight,
									(this.enemies[pos][1] >> 16) + (this.unitStats[this.enemies[pos][0]][1] >> 1) - 10,
									(this.enemies[pos][2] >> 16) + this.unitStats[this.enemies[pos][0]][2], 20,
									this.HEIGHT)) {
								this.tickTimer(6);
							}

							if (this.enemysprites[pos].isFinished()) {
								this.status = 0;
								this.enemysprites[pos]
										.play(new StringBuffer().append(this.enemies[pos][0]).append("0").toString());
							}
						}
					}

					if (this.minion == false && this.enemies[pos][0] == 7) {
						this.minion = true;
					}
				} else if (this.minion == true && this.enemies[pos][0] == 7) {
					this.minion = false;
				}

				if (this.enemies[pos][0] == 6) {
					int i = velocityAngle(this.enemies[pos][6], this.enemies[pos][7]) >> 16;
					i -= 180;
					if (i < 0) {
						i = 360 + i;
					}

					int k = this.enemies[pos][13];

					for (int index = 0; index < this.ANGLES.length; ++index) {
						if (Math.abs(i - this.ANGLES[index]) < 23) {
							this.enemies[pos][13] = index;
							break;
						}
					}

					if (k != this.enemies[pos][13]) {
						this.enemysprites[pos].play(new StringBuffer().append(this.enemies[pos][0]).append("")
								.append(this.enemies[pos][13]).toString());
					}
				} else if (this.enemies[pos][0] == 13
						&& (this.enemies[pos][10] == this.enemies[pos][5] - 20
								|| this.enemies[pos][10] == this.enemies[pos][5] - 10)) {
					this.spawnParticles((this.enemies[pos][1] >> 16)
							+ (this.unitStats[this.enemies[pos][0]][1] >> 1),
							(this.enemies[pos][2] >> 16) + this.unitStats[this.enemies[pos][0]][2], 20, 0, 0);
				}

				if (this.airborne) {
					this.enemies[pos][2] += 131072;
				}
				boolean checkTop = false;
				boolean checkBottom = false;
				boolean checkLeft = false;
				boolean checkRight = false;
				switch (this.enemies[pos][8]) {
					case 0 :
						this.enemies[pos][12] += 5;
						this.enemies[pos][1] = this.enemies[pos][11] + 50 * this.wave(this.enemies[pos][12]);
						checkTop = true;
						break;
					case 1 :
						this.enemies[pos][12] += 3;
						this.enemies[pos][1] = this.enemies[pos][11] + 60 * this.wave(this.enemies[pos][12]);
						this.enemies[pos][2] -= 111411;
						checkTop = true;
						break;
					case 2 :
						this.enemies[pos][6] += 6553;
						this.enemies[pos][7] -= 6553;
						if (this.enemies[pos][6] > 196608) {
							this.enemies[pos][6] = 196608;
						}

						if (this.enemies[pos][7] < -65536) {
							this.enemies[pos][7] = -65536;
						}

						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += this.enemies[pos][7];
						checkRight = true;
						checkTop = true;
						break;
					case 3 :
						this.enemies[pos][6] -= 6553;
						this.enemies[pos][7] -= 6553;
						if (this.enemies[pos][6] < -196608) {
							this.enemies[pos][6] = -196608;
						}

						if (this.enemies[pos][7] < -65536) {
							this.enemies[pos][7] = -65536;
						}

						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += this.enemies[pos][7];
						checkLeft = true;
						checkTop = true;
						break;
					case 4 :
					case 5 :
						switch (this.enemies[pos][9]) {
							case 0 :
								if (this.enemies[pos][8] == 4) {
									this.enemies[pos][6] += this.ratio(26214, 65536);
									if (this.enemies[pos][6] > this.ratio(196608, 65536)) {
										this.enemies[pos][6] = this.ratio(196608, 65536);
									}
								} else {
									this.enemies[pos][6] -= this.ratio(26214, 65536);
									if (this.enemies[pos][6] < -this.ratio(196608, 65536)) {
										this.enemies[pos][6] = -this.ratio(196608, 65536);
									}
								}

								this.enemies[pos][7] -= this.ratio(13107, 65536);
								if (this.enemies[pos][7] < -this.ratio(196608, 65536)) {
									this.enemies[pos][9]++;
								}
							break;
							case 1 :
								this.enemies[pos][7] += this.ratio(26214, 65536);
								this.enemies[pos][6] = 0;
								break;
							default :
								break;
						}

						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += this.enemies[pos][7];
						checkTop = true;
						break;
					case 6 :
						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += this.enemies[pos][7];
						if ((this.enemies[pos][2] >> 16) - this.scrollY < 0) {
							this.enemies[pos][2] += 65536;
						}

						checkRight = true;
						break;
					case 7 :
					case 27 :
						this.enemies[pos][2] += this.enemies[pos][7];
					case 8 :
					case 15 :
					case 16 :
					case 17 :
					case 18 :
						checkTop = true;
						break;
					case 9 :
						this.enemies[pos][6] += 6553;
						this.enemies[pos][7] -= 6553;
						if (this.enemies[pos][6] > 131072) {
							this.enemies[pos][6] = 131072;
						}

						if (this.enemies[pos][7] < -163840) {
							this.enemies[pos][7] = -163840;
						}

						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += this.enemies[pos][7];
						checkRight = true;
						checkBottom = true;
						break;
					case 10 :
						this.enemies[pos][6] -= 6553;
						this.enemies[pos][7] -= 6553;
						if (this.enemies[pos][6] < -131072) {
							this.enemies[pos][6] = -131072;
						}

						if (this.enemies[pos][7] < -163840) {
							this.enemies[pos][7] = -163840;
						}

						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += this.enemies[pos][7];
						checkLeft = true;
						checkBottom = true;
						break;
					case 28 :
					case 11 :
						switch (this.enemies[pos][9]) {
							case 0 :
							case 1 :
								if ((this.enemies[pos][1] >> 16) + (this.unitStats[this.enemies[pos][0]][1] >> 1)
										> this.scrollX + (this.WIDTH >> 1)) {
									this.enemies[pos][1] -= this.ratio(32768, 65536);
								} else if ((this.enemies[pos][1] >> 16) + (this.unitStats[this.enemies[pos][0]][1] >> 1)
										< this.scrollX + (this.WIDTH >> 1)) {
									this.enemies[pos][1] += this.ratio(32768, 65536);
								}
							default :
								break;
						}

						switch (this.enemies[pos][9]) {
							case 0 :
								if ((this.enemies[pos][2] >> 16) - this.scrollY > 0) {
									this.enemies[pos][9] = 1;
								}
								break;
							case 1 :
								if ((this.enemies[pos][1] >> 16) + (this.unitStats[this.enemies[pos][0]][1] >> 1)
										== this.scrollX + (this.WIDTH >> 1)) {
									this.enemies[pos][9] = 2;
									this.enemies[pos][11] = this.enemies[pos][1];
								}

								this.enemies[pos][2] -= 131072;
								break;
							case 2 :
								this.enemies[pos][12] += 2;
								this.enemies[pos][1] = this.enemies[pos][11] + 30 * this.wave(this.enemies[pos][12]);
								this.enemies[pos][2] -= 131072;
								if (this.spriteAnim == true && this.enemies[pos][8] == 28
										&& this.chance(12) == 0) {
									this.enemies[pos][17] = this.camX >> 16;
									this.enemies[pos][18] = this.camY >> 16;
									this.enemies[pos][9] = 3;
									this.status = 0;
									this.enemysprites[pos]
											.play(new StringBuffer().append(this.enemies[pos][0]).append("0").toString());
								}
								break;
							case 3 :
								this.enemies[pos][2] -= 131072;
								if (this.moveEnemy(pos)) {
									this.enemies[pos][18] = this.scrollY;
									this.enemies[pos][17] = this.scrollX + (this.WIDTH >> 1);
									this.enemies[pos][9] = 4;
								}
							break;
							case 4 :
								this.enemies[pos][2] -= 131072;
								if (this.moveEnemy(pos)) {
									this.enemies[pos][7] = 0;
									this.enemies[pos][7] = 0;
									this.enemies[pos][11] = 0;
									this.enemies[pos][12] = 0;
									this.enemies[pos][9] = 0;
								}
								break;
							default :
								break;
						}

						break;
					case 12 :
						int oldX = this.enemies[pos][1];
						int oldY = this.enemies[pos][2];
						switch (this.enemies[pos][9]) {
							case 0 :
								if (this.camX < this.enemies[pos][1]) {
									this.enemies[pos][11] -= 65536;
								} else if (this.camX > this.enemies[pos][1]) {
									this.enemies[pos][11] += 65536;
								}

								this.enemies[pos][12] += 4;
								this.enemies[pos][1] = this.enemies[pos][11] + 60 * this.wave(this.enemies[pos][12]);
								this.enemies[pos][7] -= 6553;
								if (this.enemies[pos][7] < -98304) {
									this.enemies[pos][7] = -98304;
								}

								if ((this.enemies[pos][2] >> 16) - this.scrollY > this.HEIGHT) {
									this.enemies[pos][9] = 1;
								}

								this.enemies[pos][2] += this.enemies[pos][7];
								break;
							case 1 :
								this.enemies[pos][7] -= 6553;
								if (this.enemies[pos][7] < -262144) {
									this.enemies[pos][7] = -262144;
								}

								this.enemies[pos][2] += this.enemies[pos][7];
								if (this.enemies[pos][1] < this.camX) {
									this.enemies[pos][6] += 13107;
									if (this.enemies[pos][6] > 393216) {
										this.enemies[pos][6] = 393216;
									}
								} else if (this.enemies[pos][1] > this.camX) {
									this.enemies[pos][6] -= 13107;
									if (this.enemies[pos][6] < -393216) {
										this.enemies[pos][6] = -393216;
									}
								}

								this.enemies[pos][1] += this.enemies[pos][6];
								if (this.enemies[pos][2] >> 16 < this.scrollY) {
									this.enemies[pos][9] = 2;
								}
								break;
							case 2 :
								if (this.enemies[pos][1] > this.camX) {
									this.enemies[pos][6] -= 19660;
								} else if (this.enemies[pos][1] < this.camX) {
									this.enemies[pos][6] += 19660;
								}

								this.enemies[pos][1] += this.enemies[pos][6];
								this.enemies[pos][2] += this.enemies[pos][7];
								if (this.enemies[pos][6] >> 16 == 0) {
									if (this.chance(2) == 0) {
										this.enemies[pos][12] = 0;
										this.enemies[pos][11] = this.enemies[pos][1];
										this.enemies[pos][9] = 0;
										break;
									}

									this.enemies[pos][9] = 3;
								}
								break;
							case 3 :
								if (this.enemies[pos][1] < this.camX) {
									this.enemies[pos][6] += 13107;
									if (this.enemies[pos][6] > 393216) {
										this.enemies[pos][6] = 393216;
									}
								} else if (this.enemies[pos][1] > this.camX) {
									this.enemies[pos][6] -= 13107;
									if (this.enemies[pos][6] < -393216) {
										this.enemies[pos][6] = -393216;
									}
								}

								if (this.enemies[pos][2] < this.camY) {
									this.enemies[pos][7] += 6553;
									if (this.enemies[pos][7] > 196608) {
										this.enemies[pos][7] = 196608;
									}
								}

								this.enemies[pos][1] += this.enemies[pos][6];
								this.enemies[pos][2] += this.enemies[pos][7];
								if ((this.enemies[pos][2] >> 16) - this.scrollY > this.HEIGHT) {
									this.enemies[pos][9] = 1;
								}
							default :
								break;
						}

						this.enemies[pos][7] = this.enemies[pos][2] - oldY;
						this.enemies[pos][6] = this.enemies[pos][1] - oldX;
						break;
					case 13 :
						switch (this.enemies[pos][9]) {
							case 0 :
								if ((this.enemies[pos][2] >> 16) - this.scrollY > this.HEIGHT >> 2) {
									this.enemies[pos][9] = 1;
								}
								break;
							case 1 :
								this.enemies[pos][2] -= 131072;
								this.enemies[pos][12] += 2;
								this.enemies[pos][1] = this.enemies[pos][11] + 20 * this.wave(this.enemies[pos][12]);
								if (this.overlaps((this.camX >> 16) - this.vpWidth, (this.camY >> 16) - this.vpHeight,
										this.vpWidth * 3, this.vpHeight * 3, this.enemies[pos][1] >> 16,
										this.enemies[pos][2] >> 16, this.unitStats[this.enemies[pos][0]][1],
										this.unitStats[this.enemies[pos][0]][2])) {
									this.enemies[pos][9] = 2;
								}
								break;
							case 2 :
								this.enemies[pos][2] -= 131072 + this.bSide;
								checkBottom = true;
							default :
								break;
						}

						break;
					case 14 :
						this.enemies[pos][1] = this.enemies[this.enemies[pos][14]][1]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][12] << 16);
						this.enemies[pos][2] = this.enemies[this.enemies[pos][14]][2]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][13] << 16);
						break;
					case 19 :
						this.enemies[pos][12] += 4;
						this.enemies[pos][1] = this.enemies[pos][11] + 20 * this.wave(this.enemies[pos][12]);
						this.enemies[pos][2] -= 65536;
						checkTop = true;
						break;
					case 20 :
						if (this.enemies[pos][1] + (this.unitStats[this.enemies[pos][0]][1] << 15)
								< this.camX + (this.vpWidth << 15) && this.enemies[pos][6] < 262144) {
							this.enemies[pos][6] += 13107;
							if (this.enemies[pos][6] > 262144) {
								this.enemies[pos][6] = 262144;
							}
						} else if (this.enemies[pos][6] > -262144) {
							this.enemies[pos][6] -= 13107;
							if (this.enemies[pos][6] < -262144) {
								this.enemies[pos][6] = -262144;
							}
						}

						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += 32768;
						checkTop = true;
						break;
					case 21 :
						switch (this.enemies[pos][9]) {
							case 0 :
								if (this.enemies[pos][2] >> 16 >= this.scrollY + this.unitStats[this.enemies[pos][0]][2]
										+ 10) {
									this.enemies[pos][9] = 1;
								}
							break;
							case 1 :
								this.enemies[pos][2] -= 131072;
								break;
							default :
								break;
						}

						checkTop = true;
						break;
					case 23 :
						this.enemies[pos][1] = this.enemies[this.enemies[pos][14]][1]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][15] << 16);
						this.enemies[pos][2] = this.enemies[this.enemies[pos][14]][2]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][16] << 16);
						break;
					case 24 :
						this.enemies[pos][1] = this.enemies[this.enemies[pos][14]][1]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][18] << 16);
						this.enemies[pos][2] = this.enemies[this.enemies[pos][14]][2]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][19] << 16);
						break;
					case 25 :
						this.enemies[pos][1] = this.enemies[this.enemies[pos][14]][1]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][21] << 16);
						this.enemies[pos][2] = this.enemies[this.enemies[pos][14]][2]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][22] << 16);
						break;
					case 26 :
						switch (this.enemies[pos][9]) {
							case 0 :
								if (this.enemies[pos][2] >> 16 > this.scrollY + (this.HEIGHT >> 2)) {
									this.enemies[pos][9] = 1;
								}
							break;
							case 1 :
								if (this.enemies[pos][7] <= -131072) {
									this.enemies[pos][7] = -131072;
									this.enemies[pos][9] = 2;
								} else {
									this.enemies[pos][7] -= 6553;
								}
								break;
							case 2 :
								++this.enemies[pos][16];
								if (this.enemies[pos][16] >= 70) {
									this.enemies[pos][9] = 3;
								}
								break;
							case 3 :
								if (this.enemies[pos][1] < this.camX) {
									this.enemies[pos][1] += 65536;
								} else if (this.enemies[pos][1] > this.camX) {
									this.enemies[pos][1] -= 65536;
								}

								this.enemies[pos][7] -= 32768;
								checkBottom = true;
								break;
							default :
								break;
						}

						this.enemies[pos][12] += 5;
						this.enemies[pos][1] += this.enemies[pos][6] + 2 * this.wave(this.enemies[pos][12]);
						this.enemies[pos][2] += this.enemies[pos][7];
						break;
					case 29 :
						this.enemies[pos][12] += 8;
						this.enemies[pos][1] = this.enemies[pos][11] + 20 * this.wave(this.enemies[pos][12]);
						this.enemies[pos][2] += this.enemies[pos][7];
						checkTop = true;
					default :
						break;
				}

				if (checkLeft && this.enemies[pos][1] >> 16 < 0 - this.unitStats[this.enemies[pos][0]][1]) {
					this.removeUnit(pos);
				}

				if (checkRight && this.enemies[pos][1] >> 16 > this.levelWidth) {
					this.removeUnit(pos);
				}

				if ((checkBottom || this.firework != 0)
						&& this.enemies[pos][2] >> 16 < this.scrollY - this.unitStats[this.enemies[pos][0]][2]) {
					this.removeUnit(pos);
				}

				if (checkTop) {
					if (this.enemies[pos][0] == 5) {
						if ((this.enemies[pos][2] >> 16) - this.unitStats[this.enemies[pos][0]][2] > this.scrollY
								+ this.HEIGHT) {
							this.removeUnit(pos);
						}
					} else if (this.enemies[pos][2] >> 16 > this.scrollY + this.HEIGHT) {
						this.removeUnit(pos);
					}
				}

			}
		}

	}

	// Puts the sprite into the first free slot; does nothing when all slots are taken.
	private void spawnSprite(byte kind, short x, short y, short angle) {
		int slot = -1;

		for (int index = 0; index < this.projectiles.length; ++index) {
			if (this.projectiles[index][0] <= 0) {
				slot = index;
				break;
			}
		}

		if (slot != -1) {
			this.projectiles[slot][0] = kind;
			this.projectiles[slot][1] = x;
			this.projectiles[slot][2] = y;
			this.portal[slot].play(new StringBuffer().append("").append(kind).toString());
		}
	}

}
