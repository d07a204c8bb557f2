/*
 * Runs a three-lane endless runner on a MIDP canvas. The player sprite sits near the bottom of the
 * screen in one of three lanes. Each lane has one hazard that grows as it slides down from a
 * shared start point near x = 64, and a chaser sprite follows the player's x position. loadImages
 * must run before onStart, which builds the sprites and resets all state. After that, each
 * drawGame call walks the player up from the bottom edge, then advances moves, vehicles, lane
 * speeds and the chaser, tests the leg sprite against each active hazard, and repaints. Per-lane
 * hazard state is shared between the update, collision and spawnHazard methods, and scores and the
 * current run go to record stores.
 */
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

/**
 * lives, diamonds, the paused, pauseMenu and stopped flags, fonts, texts, the sound helpers, the
 * timer fields and recordStore are not declared in this class, so they come from MainCanvas or
 * above; the methods below read and write them directly.
 */
public final class RunnerCanvas extends MainCanvas {

    /**
     * Used only by onExit, which asks it to destroy itself and then notifies the platform.
     */
    private EMidlet midlet;

    /**
     * Two background frames, loaded as /bg1.png and /bg2.png by loadImages; drawBackground shows
     * them in turn.
     */
    private Image[] backgroundImages = new Image[2];
    /**
     * The mango, corn and W images are the first hazards' sources only: onStart assigns them, and
     * each later spawnHazard loads its own image for the lane.
     */
    private Image mangoImage = null;
    private Image cornImage = null;
    private Image wPowerImage = null;
    /**
     * Single-frame sheets for lane changes; handleKeyAction passes the full image size as the
     * frame size, so each has exactly one frame.
     */
    private Image playerLeftImage = null;
    private Image playerRightImage = null;
    /**
     * The jump sheet is cut into 5 frames across and the down (slide) sheet into 4; drawGame uses
     * the frame count 5 to recognise an active jump sheet.
     */
    private Image playerJumpImage = null;
    private Image playerDownImage = null;
    /**
     * The standard running sheet. With playerScale 3, both width and height are divided by 3,
     * giving a 3x3 grid of 9 frames; tests on getFrameSequenceLength() == 9 or != 9 recognise this
     * sheet.
     */
    private Image playerImage = null;
    /**
     * Scaled copy of middleHazardSourceImage, rebuilt on every update. It is null right after a
     * respawn, which skips both growth and collision until the next update rebuilds it.
     */
    private Image middleHazardImage = null;
    /**
     * Unscaled image picked by spawnHazard; each update resamples it to the current width and
     * height.
     */
    private Image middleHazardSourceImage = null;
    /**
     * Left-lane counterparts of the middle hazard images, with the same rebuild and null rules.
     */
    private Image leftHazardImage = null;
    private Image leftHazardSourceImage = null;
    /**
     * Right-lane counterparts of the middle hazard images, with the same rebuild and null rules.
     */
    private Image rightHazardImage = null;
    private Image rightHazardSourceImage = null;

    /**
     * legSprite is the only sprite tested against hazards. The hit effect sheet is cut into 4
     * frames across, and the bonus effect into a 2x2 grid of 4 frames.
     */
    private Sprite playerSprite, chaserSprite, hitEffectSprite, legSprite, bonusEffectSprite;

    /**
     * Index into backgroundImages; drawBackground keeps it at 0 or 1.
     */
    private int backgroundFrame = 0;
    /**
     * Divides both player sheet dimensions, so it sets the frame grid size as well as the frame
     * size.
     */
    private int playerScale = 3;
    /**
     * Raised by 10 per HUD update (20 while in a vehicle) and by 1000 per score pickup;
     * spawnHazard reads it to choose the hazard mix.
     */
    private int score = 0;
    /**
     * Multiplies every hazard's per-update growth; it is raised with each lane speed step and
     * stored by saveGame.
     */
    private int baseSpeed = 1;
    /**
     * Each update moves a lane's hazard down by scrollStep times that lane's speed. A jump or
     * slide can add 2 to one lane, and resetSpeedBoost takes it off again.
     */
    private int middleSpeed = 1, leftSpeed = 1, rightSpeed = 1;
    /**
     * Current scaled size in pixels. A size of 0 still yields a 1x1 image, because resampleImage
     * raises 0 to 1.
     */
    private int middleHazardWidth = 0;
    private int middleHazardHeight = 0;
    /**
     * Bottom edge of the hazard, since the top is this value minus the image height. It is 0 after
     * a respawn, and the lane respawns once this passes the screen height plus the image height.
     */
    private int middleHazardY = 0;
    /**
     * Growth added to the width and height on each update while the hazard is above the player's
     * middle, scaled by baseSpeed.
     */
    private int middleDeltaX = 0;
    private int middleDeltaY = 0;
    /**
     * Hazard kind as handled by the collision checks. 1 and 2 give 1000 points. 3 and 4 cost a
     * life unless jumping. 5 ends the run unless sliding. 6 starts the bike and 7 the car. 8 ends
     * the run. 9 adds a diamond.
     */
    private int middleHazardType = 0;

    /**
     * Same roles as the middle-lane fields, for the left lane.
     */
    private int leftHazardWidth = 0;
    private int leftHazardHeight = 0;
    private int leftHazardY = 0;
    private int leftDeltaX = 0;
    private int leftDeltaY = 0;
    private int leftHazardType = 0;

    /**
     * Same roles as the middle-lane fields, for the right lane.
     */
    private int rightHazardWidth = 0;
    private int rightHazardHeight = 0;
    private int rightHazardY = 0;
    private int rightDeltaX = 0;
    private int rightDeltaY = 0;
    private int rightHazardType = 0;
    /**
     * Package-visible frame counters. drawGame ends a move when the matching counter passes its
     * limit: more than 1 for lane moves, 4 for jumps, 9 for slides and 80 for vehicles. In this
     * class they are only reset and read, except carFrames, which is raised once when the car
     * sheet is applied.
     */
    int leftMoveFrames = 0;
    int rightMoveFrames = 0;
    int jumpFrames = 0;
    int slideFrames = 0;
    int carFrames = 0;
    int bikeFrames = 0;
    /**
     * Lane the player is in, 0 to 2, indexing laneX; handleKeyAction keeps it within that range.
     */
    private int laneIndex = 1;
    /**
     * Respawn count shared by all three lanes. When it passes spawnThreshold, the next spawn
     * becomes a vehicle pickup and the count restarts.
     */
    private int spawnCount = 0;
    /**
     * Lane x position recorded when a vehicle pickup is hit; the player returns there when the
     * vehicle sheet is removed.
     */
    private int playerTargetX = 0;
    /**
     * Counts respawns while score is above 10000 and no diamond is out. On the 51st count,
     * spawnHazard forces a diamond.
     */
    private int diamondCounter = 0;
    /**
     * Starts at 20 in onStart. Each time it is reached, it is multiplied by the spawning lane's
     * speed; for example, 20 at speed 2 becomes 40.
     */
    private int spawnThreshold = 0;
    /**
     * Player's resting y, computed in onStart from the screen and frame heights.
     */
    private int groundY = 0;

    /**
     * Horizontal drift that moves the left and right hazards apart from their shared start; each
     * update adds the matching step, which is speedMultiplier times the lane speed.
     */
    private int leftScrollOffset = 0;
    private int leftStep = 0;
    private int rightScrollOffset = 0;
    private int rightStep = 0;
    /**
     * Read by drawGame for the speed steps; this class only resets it.
     */
    int levelTimer = 0;
    /**
     * Frames since the last hit. Above 100 the chaser sinks out of view, and above 200 the
     * knock-back ends; the bike holds it at 210.
     */
    int hitTimer = 0;
    /**
     * Top-left drawing positions of each hazard, computed by the update methods and reused by
     * collisions and tutorial hints.
     */
    private int leftHazardX = 0, rightHazardX = 0, middleHazardX = 0;
    private int leftHazardTopY = 0, rightHazardTopY = 0, middleHazardTopY = 0;

    /**
     * Frames the speed banner has been shown; the banner hides after 25.
     */
    private int effectTimer = 0;
    /**
     * Frames since the falling animation last advanced.
     */
    private int animTimer = 0;
    /**
     * Leg sprite y captured when a jump or slide starts; during a jump the leg sprite stays here
     * instead of following the player.
     */
    private int jumpStartY = 0;

    boolean carMode = false;
    boolean bikeMode = false;
    /**
     * Set when a bike or car run expires. It stays set until the standard sheet can be restored,
     * which waits for any jump or slide to finish.
     */
    private boolean vehicleReset = false;
    boolean jumping = false;
    boolean movingRight = false;
    boolean movingLeft = false;
    boolean sliding = false;

    /**
     * Set on the first qualifying contact, so a hazard's effect applies once. spawnHazard clears
     * it when the lane respawns.
     */
    private boolean leftHazardHit = false;
    private boolean rightHazardHit = false;
    private boolean middleHazardHit = false;
    /**
     * Only active lanes are updated and collision-checked. activateRandomHazard sets these flags,
     * and within this class only onStart clears them.
     */
    private boolean leftHazardActive = false;
    private boolean rightHazardActive = false;
    private boolean middleHazardActive = false;
    /**
     * Cleared when a pickup is taken so the hazard stops being drawn; it still moves until it
     * respawns.
     */
    private boolean leftHazardVisible = false;
    private boolean rightHazardVisible = false;
    private boolean middleHazardVisible = false;
    /**
     * Set by damaging hits. While set, the chaser climbs back up behind the player instead of
     * sinking away.
     */
    private boolean knockedBack = false;
    /**
     * False during the intro, while the player walks up from the bottom edge; handleKeyAction
     * ignores moves until it is true.
     */
    private boolean gameRunning = false;
    /**
     * Show flags for the +1000 text, the hit sparkle, the speed-up banner and the bike smash
     * effect; updateHud and drawGame clear them as their animations finish.
     */
    private boolean scorePopupShown = false;
    private boolean hitEffectShown = false;
    private boolean speedBannerShown = false;
    private boolean bonusEffectShown = false;

    private Random random;

    /**
     * Marks which lane got a +2 boost from boostHazardSpeed, so resetSpeedBoost knows which lane
     * to take it from.
     */
    private boolean leftSpeedBoosted = false;
    private boolean rightSpeedBoosted = false;
    private boolean middleSpeedBoosted = false;

    /**
     * Loss cause that drawGameOver uses to choose its label image; spawnHazard clears both flags.
     */
    private boolean gameOverFromStone = false;
    private boolean gameOverFromSlide = false;
    /**
     * Set when lives run out. It freezes hazard motion, background animation and the run cycle
     * while the fall plays.
     */
    private boolean falling = false;
    /**
     * Set for the first two frames after a hit, which stops the run cycle so frame 6 stays
     * visible.
     */
    private boolean chaserIdle = false;
    /**
     * drawGame sets this from diamonds > 0 on every frame. It picks the game-over layout and is
     * required by useDiamond.
     */
    private boolean levelRestart = false;
    /**
     * While true, diamondCounter stops counting, so no new diamond is forced.
     */
    private boolean diamondSpawned = false;

    /**
     * Player x for each lane. Collisions and hints require the sprite's x to equal one of these
     * exactly.
     */
    private int[] laneX = {15, 48, 79};
    /**
     * All three hazards start centred on x = 64. The left one then drifts left, the right one
     * drifts right, and the middle one stays centred.
     */
    private int[] laneCenter = {64, 64, 64};
    /**
     * Pixels a hazard falls per update for each unit of lane speed; for example, speed 3 gives 12
     * pixels.
     */
    private int scrollStep = 4;
    private int speedMultiplier = 1;
    /**
     * Jump height y, set in onStart to the screen height minus two player frame heights.
     */
    private int jumpY = 0;
    /**
     * Evaluated once when the object is built, using getHeight() at that moment; on a
     * 180-pixel-tall canvas it is 30.
     */
    private int carY = getHeight() / 6;

    /**
     * Become true once the player acts on a shown hint, or when the hinted lane respawns; after
     * that the hint is never drawn again in this run.
     */
    private boolean jumpHintDone = false;
    private boolean slideHintDone = false;
    private boolean strikeHintDone = false;
    /**
     * Set while a hint is on screen for that lane and hazard kind; drawGame and spawnHazard turn
     * them into the done flags.
     */
    private boolean leftJumpHintShown = false;
    private boolean leftSlideHintShown = false;
    private boolean leftStrikeHintShown = false;
    private boolean rightJumpHintShown = false;
    private boolean rightSlideHintShown = false;
    private boolean rightStrikeHintShown = false;
    private boolean middleJumpHintShown = false;
    private boolean middleSlideHintShown = false;
    private boolean middleStrikeHintShown = false;

    /**
     * Reads all records of the SampleGame store into savedGame as soon as the canvas is created;
     * restoreGame reads them again later.
     */
    public RunnerCanvas(EMidlet midlet) {
        this.midlet = midlet;
        recordStore.openStore("SampleGame");
        savedGame = recordStore.getAllRecords();
        recordStore.closeStore();
    }

    /**
     * Paints the end-of-run dialog over the backdrop and flushes it. Which of two layouts is drawn
     * depends on levelRestart, which drawGame sets whenever diamonds is above zero.
     */
    public final void drawGameOver(Graphics graphics) {
        try {
            drawBackdrop(graphics);
            Image boxImage = Image.createImage("/box01.png");
            // With no diamond to spend, a label image is chosen from the loss cause, then three
            // text lines (score, highScore and one more texts entry) are stacked from the box
            // centre using font heights.
            if (!levelRestart) {
                graphics.setColor(255, 255, 255);
                graphics.setFont(fontSmall);
                graphics.drawImage(boxImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                Image labelImage;
                // Stone and slide losses share one label image; every other loss, such as lives
                // running out on damaging hazards, uses the other.
                if (gameOverFromStone) {
                    labelImage = Image.createImage("/box04.png");
                } else if (gameOverFromSlide) {
                    labelImage = Image.createImage("/box04.png");
                } else {
                    labelImage = Image.createImage("/box02.png");
                }
                graphics.drawImage(labelImage, getWidth() / 2, getHeight() / 2 - boxImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                // Line offsets come from the label height and the small font. With a label height
                // of 20 and a font height of 12, the three lines sit 24 above, 9 above and 10
                // below the centre.
                drawWrappedText(graphics, texts[21] + " : " + score, fontPlain, getWidth() / 2 - boxImage.getWidth() / 2 + 3, getHeight() / 2 + labelImage.getHeight() / 2 - 3 * fontSmall.getHeight() + 2, 0, 0xffffff, 0);
                drawWrappedText(graphics, texts[3] + " : " + highScore, fontPlain, getWidth() / 2 - boxImage.getWidth() / 2 + 3, getHeight() / 2 + labelImage.getHeight() / 2 - 2 * fontSmall.getHeight() + 5, 0, 0xffffff, 0);
                drawWrappedText(graphics, texts[19], fontPlain, getWidth() / 2 - boxImage.getWidth() / 2 + 2, getHeight() / 2 + labelImage.getHeight() / 2, 0, 0xffffff, 0);
            } else {
                // With a diamond available, a different label is shown, a texts entry is centred
                // in the box, and two prompts ending in [#] and [*] are placed two small-font
                // lines above the box bottom.
                Image labelImage = Image.createImage("/box05.png");
                graphics.setColor(255, 255, 255);
                graphics.setFont(fontPlain);
                graphics.drawImage(boxImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(labelImage, getWidth() / 2, getHeight() / 2 - labelImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
                drawWrappedText(graphics, texts[20], fontPlain, getWidth() / 2, getHeight() / 2, 0, 0xffffff, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[18] + "[#]", getWidth() / 2 + boxImage.getWidth() / 2 - 5, getHeight() / 2 + boxImage.getHeight() / 2 - 2 * fontSmall.getHeight(), Graphics.TOP | Graphics.RIGHT);
                graphics.drawString(texts[17] + "[*]", getWidth() / 2 - boxImage.getWidth() / 2 + 10, getHeight() / 2 + boxImage.getHeight() / 2 - 2 * fontSmall.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            flushGraphics();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Passes the menu and background resource names to the inherited playMusic and playEffect
     * helpers.
     */
    public final void onSetup() {
        playMusic("menu.mid");
        playEffect("bg.mid");
    }

    /**
     * Advances and paints one frame. It handles running out of lives, the intro walk-up, then in
     * play: move timeouts, animation, the chaser, lane speed steps, vehicle modes, collisions,
     * hazard updates, effects, the HUD and the tutorial hints. Each stage sits in its own try
     * block, so a failure in one still lets later stages run.
     */
    public final void drawGame(Graphics graphics) {
        try {
            // This block does not return; the rest of the frame still draws, but with falling set
            // the hazards and background stand still.
            if (lives <= 0) {
                try {
                    // animTimer is raised before it is tested, so the test below always passes and
                    // the fall advances one frame per call.
                    animTimer++;
                    // Out of lives: save the score once and start the falling animation
                    if (!falling) {
                        stopEffect();
                        playFallSound();
                        saveHighScore();
                        loadScores();
                        // Loads the 9-frame sheet at frame 5. The animation then steps through
                        // frames 6 to 8, and reaching frame 8 sets stopped.
                        playerSprite.setImage(playerImage, playerImage.getWidth() / playerScale, playerImage.getHeight() / playerScale);
                        playerSprite.setFrame(5);
                        playerSprite.setPosition(playerSprite.getX(), groundY);
                        falling = true;
                    }
                    // If the sheet has 5 frames or fewer, frame 8 doesn't exist, so the run stops
                    // at once instead of animating.
                    if (animTimer > 0 && falling) {
                        if (playerSprite.getFrameSequenceLength() > 5) {
                            playerSprite.nextFrame();
                            animTimer = 0;
                            if (playerSprite.getFrame() == 8) {
                                stopped = true;
                            }
                        } else {
                            stopped = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // levelRestart follows the diamond count on every frame, which overrides the true that
            // a diamond pickup sets in the collision checks.
            if (diamonds > 0) {
                levelRestart = true;
            } else {
                levelRestart = false;
            }
            // Intro phase. Hazards are checked and updated before the background is painted, so
            // they are drawn underneath it, and collisions use the previous positions.
            if (!gameRunning) {
                checkLeftCollision();
                checkRightCollision();
                checkMiddleCollision();
                if (middleHazardActive) {
                    updateMiddleHazard(graphics);
                }
                if (leftHazardActive) {
                    updateLeftHazard(graphics);
                }
                if (rightHazardActive) {
                    updateRightHazard(graphics);
                }

                drawBackground(graphics);
                updateHud(graphics);

                // Run the player and chaser up from the bottom edge until the ground line is reached
                if (playerSprite.getY() > groundY) {
                    for (int i = 0; i < 5; i++) {
                        if (playerSprite.getFrame() < 5) {
                            playerSprite.nextFrame();
                        } else {
                            playerSprite.setFrame(0);
                        }
                        chaserSprite.nextFrame();
                        playerSprite.move(0, -1);
                        chaserSprite.move(0, -1);
                    }
                } else {
                    // From here on, handleKeyAction accepts moves and this branch is no longer
                    // taken.
                    gameRunning = true;
                }
                playerSprite.paint(graphics);
                chaserSprite.paint(graphics);
            } else {
                drawBackground(graphics);
                if (!falling) {
                    try {
                        if (movingLeft && !jumping && !sliding && !movingRight) {
                            // A lane move lasts until leftMoveFrames exceeds 1. The standard sheet
                            // is then reloaded from the resource, since handleKeyAction swapped in
                            // a one-frame image.
                            if (leftMoveFrames > 1) {
                                movingLeft = false;
                                leftMoveFrames = 0;
                                if (!carMode && !bikeMode && lives > 0 && !jumping && !sliding && !movingLeft) {
                                    final Image image = Image.createImage("/player.png");
                                    playerSprite.setImage(image, image.getWidth() / playerScale, image.getHeight() / playerScale);
                                }
                            }
                        } else if (movingRight && !jumping && !sliding && !movingLeft) {
                            // Same timeout for a move to the right, checked only when no move to
                            // the left is in progress.
                            if (rightMoveFrames > 1) {
                                movingRight = false;
                                rightMoveFrames = 0;
                                if (!carMode && !bikeMode && lives > 0 && !jumping && !sliding && !movingLeft) {
                                    final Image image = Image.createImage("/player.png");
                                    playerSprite.setImage(image, image.getWidth() / playerScale, image.getHeight() / playerScale);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                if (!falling) {
                    if (jumping) {
                        // Jumping while a jump or strike hint is shown counts as learning it, so
                        // the hint stops being drawn.
                        if (leftJumpHintShown || rightJumpHintShown || middleJumpHintShown) {
                            jumpHintDone = true;
                        }
                        if (leftStrikeHintShown || middleStrikeHintShown || rightStrikeHintShown) {
                            strikeHintDone = true;
                        }

                        // The jump ends after jumpFrames exceeds 4. The check on the 9-frame sheet
                        // keeps it from ending again once the standard sheet is back. Any lane
                        // boost from the jump is removed.
                        if (jumpFrames > 4 && playerSprite.getFrameSequenceLength() != 9) {
                            jumping = false;
                            playerSprite.setImage(playerImage, playerImage.getWidth() / playerScale, playerImage.getHeight() / playerScale);
                            playerSprite.setPosition(playerSprite.getX(), groundY);
                            jumpFrames = 0;
                            resetSpeedBoost();
                        } else if (jumpFrames > 0) {
                            // While the 5-frame jump sheet is active, the player is held at jumpY
                            // and animated. If the sheet changed underneath, for example to a
                            // vehicle, the jump is ended at ground level.
                            if (playerSprite.getFrameSequenceLength() == 5) {
                                playerSprite.nextFrame();
                                playerSprite.setPosition(playerSprite.getX(), jumpY);
                            } else {
                                playerSprite.setPosition(playerSprite.getX(), groundY);
                                jumping = false;
                            }
                        }
                    }
                    if (sliding) {
                        if (leftSlideHintShown || middleSlideHintShown || rightSlideHintShown) {
                            slideHintDone = true;
                        }

                        // A slide lasts until slideFrames exceeds 9. The standard sheet and ground
                        // y are then restored, and the slide's speed boost is removed.
                        if (slideFrames > 9 && playerSprite.getFrameSequenceLength() != 9) {
                            playerSprite.setImage(playerImage, playerImage.getWidth() / playerScale, playerImage.getHeight() / playerScale);
                            playerSprite.setPosition(playerSprite.getX(), groundY);
                            resetSpeedBoost();
                            sliding = false;
                            slideFrames = 0;
                        }
                    }
                }
                // The leg sprite covers the lower half of the player. During a jump it stays at
                // the y recorded when the jump started, so ground collisions are still detected
                // and the collision checks decide by the jumping flag.
                if (!jumping) {
                    legSprite.setPosition(playerSprite.getX(), playerSprite.getY() + playerSprite.getHeight() / 2);
                } else {
                    legSprite.setPosition(playerSprite.getX(), jumpStartY);
                }
                // The run cycle loops frames 0 to 5 of the 9-frame sheet; frames 6 to 8 are used
                // for the hit and fall poses.
                if (!movingRight && !movingLeft && !carMode && !bikeMode && !jumping && !falling && !chaserIdle && !sliding) {
                    if (playerSprite.getFrame() < 5) {
                        playerSprite.nextFrame();
                    } else {
                        playerSprite.setFrame(0);
                    }
                }
                // The car sheet has 2 frames, so stepping it every frame makes it alternate.
                if (carMode && !movingLeft && !movingRight && !jumping && !sliding) {
                    playerSprite.nextFrame();
                }
                try {
                    // The chaser is centred under the player each frame; only its y is animated.
                    chaserSprite.setPosition(playerSprite.getX() + playerSprite.getWidth() / 2 - chaserSprite.getWidth() / 2, chaserSprite.getY());
                    if (!falling) {
                        chaserSprite.nextFrame();
                        if (!knockedBack) {
                            // Without a knock-back, the chaser sinks 5 pixels per frame once
                            // hitTimer is above 100, and hitTimer is zeroed once the chaser is
                            // below the screen.
                            if (chaserSprite.getY() < getHeight()) {
                                if (hitTimer > 100) {
                                    for (int i = 0; i < 5; i++) {
                                        chaserSprite.move(0, 1);
                                    }
                                }
                            } else {
                                hitTimer = 0;
                            }
                        } else {
                            // For the first two frames after a hit, the run cycle is paused on
                            // frame 6 of the standard sheet. hitTimer then counts up, and the
                            // knock-back ends after 200 frames.
                            if (hitTimer < 2) {
                                chaserIdle = true;
                                if (hitTimer < 2 && !sliding && !movingLeft && !movingRight && !jumping && playerSprite.getFrameSequenceLength() > 5) {
                                    playerSprite.setFrame(6);
                                }
                            } else {
                                chaserIdle = false;
                            }
                            hitTimer++;
                            if (hitTimer > 200) {
                                knockedBack = false;
                            }
                            // The chaser climbs 5 pixels per frame until it is no more than half a
                            // player height below groundY.
                            if (chaserSprite.getY() > groundY + playerSprite.getHeight() / 2) {
                                for (int i = 0; i < 5; i++) {
                                    chaserSprite.move(0, -1);
                                }
                            }
                        }
                    } else if (chaserSprite.getY() > groundY + playerSprite.getHeight() / 2) {
                        for (int i = 0; i < 10; i++) {
                            chaserSprite.move(0, -1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Speed up all lanes after a while
                if (levelTimer > 200 && leftSpeed == 1) {
                    // Every lane and baseSpeed rise by 1, and the left and right drift steps are
                    // recomputed. The middle lane has no drift step, so it needs none.
                    levelTimer = 0;
                    leftSpeed++;
                    middleSpeed++;
                    rightSpeed++;
                    baseSpeed++;
                    effectTimer = 0;
                    speedBannerShown = true;
                    leftStep = speedMultiplier * leftSpeed;
                    rightStep = speedMultiplier * rightSpeed;
                } else {
                    // After the first step at 200, later steps need levelTimer above 500 and stop
                    // once leftSpeed is 10. Since leftSpeed is checked, a lane boost of +2 at that
                    // moment shifts when the steps stop.
                    if (levelTimer > 500 && leftSpeed < 10) {
                        levelTimer = 0;
                        leftSpeed++;
                        middleSpeed++;
                        rightSpeed++;
                        baseSpeed++;
                        effectTimer = 0;
                        speedBannerShown = true;
                        leftStep = speedMultiplier * leftSpeed;
                        rightStep = speedMultiplier * rightSpeed;
                    }
                }
                // A sliding player is painted before the hazards so they draw over the slide pose.
                // Otherwise the player is painted after them.
                if (sliding) {
                    playerSprite.paint(graphics);
                }
                checkLeftCollision();
                checkRightCollision();
                checkMiddleCollision();
                try {
                    if (bikeMode) {
                        knockedBack = false;
                        // Forcing hitTimer to 210 each frame keeps it above both chaser
                        // thresholds, so the chaser sinks away and no knock-back can linger.
                        hitTimer = 210;
                        // After more than 80 bike frames, the bike ends. musicStarted is reset so
                        // that onFrame restarts the background effect, and vehicleReset queues the
                        // return to the standard sheet.
                        if (bikeFrames > 80) {
                            musicStarted = 0;
                            vehicleReset = true;
                            bikeMode = false;
                            bikeFrames = 0;
                        }
                        // The 2-frame bike sheet is applied once, while the current sheet isn't 2
                        // frames. It is centred on the screen and also boosts the hazard in the
                        // player's lane.
                        if (playerSprite.getFrameSequenceLength() != 2 && lives > 0) {
                            final Image image = Image.createImage("/bike.png");
                            playerSprite.setImage(image, image.getWidth() / 2, image.getHeight());
                            playerSprite.setPosition((getWidth() / 2) - (playerSprite.getWidth() / 2), groundY);
                            boostHazardSpeed();
                        }
                    } else if (carMode) {
                        knockedBack = false;
                        // The car is pinned at carY every frame, and the car sheet is placed at a
                        // fifth of the height on the frame it is applied.
                        playerSprite.setPosition((getWidth() / 2) - (playerSprite.getWidth() / 2), carY);
                        if (carFrames > 80) {
                            vehicleReset = true;
                            carMode = false;
                            musicStarted = 0;
                            carFrames = 0;
                        }
                        if (playerSprite.getFrameSequenceLength() != 2 && lives > 0) {
                            carFrames++;
                            final Image image = Image.createImage("/car.png");
                            playerSprite.setImage(image, image.getWidth() / 2, image.getHeight());
                            playerSprite.setPosition((getWidth() / 2) - (playerSprite.getWidth() / 2), getHeight() / 5);
                            boostHazardSpeed();
                        }
                    } else {
                        // Once no vehicle is active, and on the first frame free of jumps and
                        // slides, the standard sheet is restored at the lane recorded when the
                        // pickup was hit.
                        if (!jumping && !sliding && playerSprite.getFrameSequenceLength() != 9 && lives > 0 && vehicleReset) {
                            vehicleReset = false;
                            final Image image = Image.createImage("/player.png");
                            playerSprite.setImage(image, image.getWidth() / playerScale, image.getHeight() / playerScale);
                            playerSprite.setPosition(playerTargetX, groundY);
                            resetSpeedBoost();
                        }
                    }
                } catch (Exception e) {
                }
                // Hazards update after the collision checks, so each frame tests the positions
                // drawn in the previous frame.
                if (middleHazardActive) {
                    updateMiddleHazard(graphics);
                }
                if (leftHazardActive) {
                    updateLeftHazard(graphics);
                }
                if (rightHazardActive) {
                    updateRightHazard(graphics);
                }
                // Effect sprites are painted before the player. updateHud decides their visibility
                // and frames later in this call, so the next frame shows what it sets.
                hitEffectSprite.paint(graphics);
                bonusEffectSprite.paint(graphics);
                if (!sliding) {
                    playerSprite.paint(graphics);
                }
                chaserSprite.paint(graphics);
                // The speed banner is shown for 26 frames: effectTimer is zeroed at each speed
                // step and the banner hides once the timer passes 25.
                if (speedBannerShown) {
                    effectTimer++;
                    graphics.setColor(255, 255, 255);
                    drawWrappedText(graphics, texts[22], fontPlain, getWidth() / 2, getHeight() / 3, 0, 0xffffff, Graphics.TOP | Graphics.HCENTER);
                    if (effectTimer > 25) {
                        speedBannerShown = false;
                    }
                }
                if (screenState == SCREEN_GAME) {
                    // Shown only while a positive highScore has been beaten by less than 1000
                    // points; for example, with a highScore of 5000 it shows for scores 5001 to
                    // 5999.
                    if (score > highScore && highScore > 0) {
                        if (lives > 0 && !paused && !pauseMenu) {
                            if (score < highScore + 1000) {
                                drawWrappedText(graphics, texts[3], fontPlain, getWidth() / 2, getHeight() / 4 + fontPlain.getHeight(), 0, 0xffffff, Graphics.HCENTER | Graphics.BASELINE);
                            }
                        }
                    }
                }
                // Called last so the HUD text is drawn over everything else.
                updateHud(graphics);
            }
            // Tutorial hints shown until each kind of obstacle has been passed once
            try {
                if (!jumpHintDone) {
                    if (playerSprite.getX() == laneX[0]) {
                        // A hint is drawn when the player is in the same lane as the hazard and
                        // the hazard's top is past a third of the screen width. Both jump hazards
                        // (type 3) and strike hazards (type 4) show the jump image.
                        if (leftHazardTopY > getWidth() / 3 && leftHazardType == 3) {
                            leftJumpHintShown = true;
                            final Image hint = Image.createImage("/jump.png");
                            graphics.drawImage(hint, getWidth() / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    if (playerSprite.getX() == laneX[1]) {
                        if (middleHazardTopY > getWidth() / 3 && middleHazardType == 3) {
                            middleJumpHintShown = true;
                            final Image hint = Image.createImage("/jump.png");
                            graphics.drawImage(hint, getWidth() / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    if (playerSprite.getX() == laneX[2]) {
                        if (rightHazardTopY > getWidth() / 3 && rightHazardType == 3) {
                            rightJumpHintShown = true;
                            final Image hint = Image.createImage("/jump.png");
                            graphics.drawImage(hint, getWidth() / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
                if (!slideHintDone) {
                    if (playerSprite.getX() == laneX[0]) {
                        if (leftHazardTopY > getWidth() / 3 && leftHazardType == 5) {
                            leftSlideHintShown = true;
                            final Image hint = Image.createImage("/slide.png");
                            graphics.drawImage(hint, getWidth() / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    if (playerSprite.getX() == laneX[1]) {
                        if (middleHazardTopY > getWidth() / 3 && middleHazardType == 5) {
                            middleSlideHintShown = true;
                            final Image hint = Image.createImage("/slide.png");
                            graphics.drawImage(hint, getWidth() / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    if (playerSprite.getX() == laneX[2]) {
                        if (rightHazardTopY > getWidth() / 3 && rightHazardType == 5) {
                            rightSlideHintShown = true;
                            // A right-lane slide hint also marks the jump hint as done.
                            jumpHintDone = true;

                            final Image hint = Image.createImage("/slide.png");
                            graphics.drawImage(hint, getWidth() / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
                if (!strikeHintDone) {
                    if (playerSprite.getX() == laneX[0]) {
                        if (leftHazardTopY > getWidth() / 3 && leftHazardType == 4) {
                            System.out.println("left==========");
                            leftStrikeHintShown = true;
                            final Image hint = Image.createImage("/jump.png");
                            graphics.drawImage(hint, getWidth() / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    if (playerSprite.getX() == laneX[1]) {
                        if (middleHazardTopY > getWidth() / 3 && middleHazardType == 4) {
                            System.out.println("middle==========");
                            middleStrikeHintShown = true;
                            final Image hint = Image.createImage("/jump.png");
                            graphics.drawImage(hint, getWidth() / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    if (playerSprite.getX() == laneX[2]) {
                        if (rightHazardTopY > getWidth() / 3 && rightHazardType == 4) {
                            System.out.println("right==========");
                            rightStrikeHintShown = true;
                            final Image hint = Image.createImage("/jump.png");
                            graphics.drawImage(hint, getWidth() / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
            } catch (Exception e) {
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Paints the first background image centred, the HUD and both sprites, with no flush;
     * drawGameOver draws over it and flushes.
     */
    public final void drawBackdrop(Graphics graphics) {
        try {
            Image background = Image.createImage("/bg1.png");

            graphics.drawImage(background, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            // Because the HUD adds points whenever the game isn't falling, stopped or paused,
            // painting the backdrop can also raise score.
            updateHud(graphics);
            playerSprite.paint(graphics);
            chaserSprite.paint(graphics);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Raises the score, advances the hit and smash effects, and draws the score and diamond count.
     * drawGame and drawBackdrop call it once per frame, so the per-call points act as points per
     * frame.
     */
    private void updateHud(Graphics graphics) {
        try {
            if (!falling && !stopped && !paused && !pauseMenu) {
                if (!carMode && !bikeMode) {
                    // 10 points per call on foot and 20 in a vehicle; at a tick of 100 ms that is
                    // 100 or 200 points a second.
                    score += 10;
                } else {
                    score += 20;
                }
            }
            // The +1000 text follows the player until spawnHazard clears the flag on the next
            // respawn.
            if (scorePopupShown) {
                graphics.setColor(255, 255, 255);
                graphics.drawString("+1000", playerSprite.getX(), playerSprite.getY() - fontSmall.getHeight(), 0);
            }
            if (hitEffectShown) {
                hitEffectSprite.setPosition(playerSprite.getX(), playerSprite.getY());
                hitEffectSprite.nextFrame();
                hitEffectSprite.setVisible(true);
                // Shows 3 frames, 1 to 3; after frame 3 is reached it resets to frame 0 and hides.
                if (hitEffectSprite.getFrame() > 2) {
                    hitEffectShown = false;
                    hitEffectSprite.setFrame(0);
                }
            } else {
                hitEffectSprite.setVisible(false);
            }
            // The bike smash effect is placed at the middle hazard's x. After frame 2 it also
            // hides the middle hazard, so the smashed object disappears with the effect.
            if (bonusEffectShown && middleHazardImage != null) {
                bonusEffectSprite.setPosition(middleHazardX, playerSprite.getY() - bonusEffectSprite.getHeight() / 2);
                bonusEffectSprite.nextFrame();
                bonusEffectSprite.setVisible(true);
                if (bonusEffectSprite.getFrame() > 1) {
                    middleHazardVisible = false;
                    bonusEffectShown = false;
                    bonusEffectSprite.setFrame(0);
                }
            } else {
                bonusEffectSprite.setVisible(false);
            }
            graphics.setColor(0, 0, 0);
            graphics.setFont(fontBold);
            graphics.drawString(texts[21] + ": " + score, 5, 0, 0);
            // The small diamond icon is placed a quarter width from the right, with the count
            // drawn just after the icon's width.
            graphics.drawImage(Image.createImage("/diamondS.png"), ((3 * getWidth()) / 4) - 8, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(" x " + diamonds, ((3 * getWidth()) / 4) + Image.createImage("/diamondS.png").getWidth() - 8, 2, 0);

        } catch (Exception e) {

        }
    }

    /**
     * Sets one of the three active flags, chosen with equal odds. Math.abs turns a negative
     * remainder from nextInt() into 0 to 2. Flags are only set here, so a repeat pick changes
     * nothing.
     */
    private void activateRandomHazard() {
        int hazardRandom = Math.abs(random.nextInt() % 3);
        if (hazardRandom == 0) {
            leftHazardActive = true;
        } else if (hazardRandom == 1) {
            rightHazardActive = true;
        } else if (hazardRandom == 2) {
            middleHazardActive = true;
        }
    }

    /**
     * Applies the left hazard's effect when the leg sprite overlaps it with opaque pixels and the
     * player stands in lane 0. Pickups and damage are skipped while jumping, the type 5 hazard is
     * skipped while sliding, and everything here is skipped while in a vehicle.
     */
    private void checkLeftCollision() {
        try {
            // The pixel-level test places the scaled hazard image at the same top-left position it
            // was drawn at, so the test matches what is on screen.
            if (leftHazardImage != null && legSprite.collidesWith(leftHazardImage, leftHazardX, leftHazardTopY, true)) {
                if (!leftHazardHit && leftHazardActive) {
                    if (playerSprite.getX() == laneX[0]) {
                        // The leg's centre must be lower than the hazard top by more than the lane
                        // speed; with a top of 100 and a speed of 2 it must exceed 102.
                        if (legSprite.getY() + legSprite.getHeight() / 2 > leftHazardY - leftHazardImage.getHeight() + leftSpeed) {
                            if (!carMode && !bikeMode) {
                                // The hit flag is set before the type is examined, so a jump over
                                // a hazard uses up its contact too, and it can't hurt on a later
                                // frame.
                                leftHazardHit = true;
                                if (leftHazardType == 1) {
                                    if (!jumping) {
                                        leftHazardVisible = false;
                                        score += 1000;
                                        scorePopupShown = true;
                                        hitEffectShown = true;
                                    }
                                } else if (leftHazardType == 2) {
                                    if (!jumping) {
                                        leftHazardVisible = false;
                                        score += 1000;
                                        scorePopupShown = true;
                                        hitEffectShown = true;
                                    }
                                } else if (leftHazardType == 3) {
                                    // Types 3 and 4 cost one life and start a knock-back with
                                    // hitTimer at 0, which drives the chaser and hit pose in
                                    // drawGame.
                                    if (!jumping) {
                                        lives--;
                                        knockedBack = true;
                                        hitTimer = 0;
                                    }
                                } else if (leftHazardType == 4) {
                                    if (!jumping) {
                                        lives--;
                                        knockedBack = true;
                                        hitTimer = 0;
                                    }
                                } else if (leftHazardType == 5) {
                                    // Type 5 ends the run at once unless sliding, and marks the
                                    // slide loss for the game-over label.
                                    if (!sliding) {
                                        lives = 0;
                                        knockedBack = true;
                                        hitTimer = 0;
                                        gameOverFromSlide = true;
                                    }
                                } else if (leftHazardType == 6) {
                                    // Vehicle pickups record the current lane for the later return
                                    // and restart that vehicle's frame counter.
                                    knockedBack = false;
                                    bikeMode = true;
                                    leftHazardVisible = false;
                                    bikeFrames = 0;
                                    playerTargetX = laneX[laneIndex];
                                } else if (leftHazardType == 7) {
                                    knockedBack = false;
                                    carMode = true;
                                    leftHazardVisible = false;
                                    carFrames = 0;
                                    playerTargetX = laneX[laneIndex];
                                } else if (leftHazardType == 8) {
                                    // Type 8 ends the run whether or not the player jumps or
                                    // slides.
                                    lives = 0;
                                    knockedBack = true;
                                    hitTimer = 0;
                                    gameOverFromStone = true;
                                } else if (leftHazardType == 9) {
                                    leftHazardVisible = false;
                                    levelRestart = true;
                                    diamonds++;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same checks and effects as the left lane, for the right hazard against lane 2.
     */
    private void checkRightCollision() {
        try {
            if (rightHazardImage != null && legSprite.collidesWith(rightHazardImage, rightHazardX, rightHazardTopY, true)) {
                if (!rightHazardHit && rightHazardActive) {
                    if (playerSprite.getX() == laneX[2]) {
                        if (legSprite.getY() + legSprite.getHeight() / 2 > rightHazardY - rightHazardImage.getHeight() + rightSpeed) {
                            if (!carMode && !bikeMode) {
                                rightHazardHit = true;
                                if (rightHazardType == 1) {
                                    if (!jumping) {
                                        rightHazardVisible = false;
                                        score += 1000;
                                        scorePopupShown = true;
                                        hitEffectShown = true;
                                    }
                                } else if (rightHazardType == 2) {
                                    if (!jumping) {
                                        rightHazardVisible = false;
                                        score += 1000;
                                        scorePopupShown = true;
                                        hitEffectShown = true;
                                    }
                                } else if (rightHazardType == 3) {
                                    if (!jumping) {
                                        lives--;
                                        knockedBack = true;
                                        hitTimer = 0;
                                    }
                                } else if (rightHazardType == 4) {
                                    if (!jumping) {
                                        lives--;
                                        knockedBack = true;
                                        hitTimer = 0;
                                    }
                                } else if (rightHazardType == 5) {

                                    if (!sliding) {
                                        lives = 0;
                                        knockedBack = true;
                                        hitTimer = 0;
                                        gameOverFromSlide = true;
                                    }
                                } else if (rightHazardType == 6) {
                                    knockedBack = false;
                                    bikeMode = true;
                                    rightHazardVisible = false;
                                    bikeFrames = 0;
                                    playerTargetX = laneX[laneIndex];
                                } else if (rightHazardType == 7) {
                                    knockedBack = false;
                                    carMode = true;
                                    rightHazardVisible = false;
                                    carFrames = 0;
                                    playerTargetX = laneX[laneIndex];
                                } else if (rightHazardType == 8) {
                                    lives = 0;
                                    knockedBack = true;
                                    hitTimer = 0;
                                    gameOverFromStone = true;
                                } else if (rightHazardType == 9) {
                                    rightHazardVisible = false;
                                    levelRestart = true;
                                    diamonds++;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same effects for the middle hazard against lane 1, plus a bike branch. The bike branch
     * doesn't test the lane, because the bike is centred on the screen rather than on a lane x.
     */
    private void checkMiddleCollision() {
        try {
            if (middleHazardImage != null && legSprite.collidesWith(middleHazardImage, middleHazardX, middleHazardTopY, true)) {
                if (!middleHazardHit && middleHazardActive) {
                    // The leg-depth test runs before the vehicle and lane tests here, so it also
                    // applies to the bike branch below.
                    if (legSprite.getY() + legSprite.getHeight() / 2 > middleHazardY - middleHazardImage.getHeight() + middleSpeed) {
                        if (!carMode && !bikeMode) {
                            if (playerSprite.getX() == laneX[1]) {
                                middleHazardHit = true;
                                if (middleHazardType == 1) {

                                    if (!jumping) {

                                        middleHazardVisible = false;
                                        score += 1000;
                                        scorePopupShown = true;
                                        hitEffectShown = true;
                                    }
                                } else if (middleHazardType == 2) {
                                    if (!jumping) {

                                        middleHazardVisible = false;
                                        score += 1000;
                                        scorePopupShown = true;
                                        hitEffectShown = true;
                                    }
                                } else if (middleHazardType == 3) {
                                    if (!jumping) {
                                        lives--;
                                        knockedBack = true;
                                        hitTimer = 0;
                                    }
                                } else if (middleHazardType == 4) {
                                    if (!jumping) {
                                        lives--;
                                        knockedBack = true;
                                        hitTimer = 0;
                                    }
                                } else if (middleHazardType == 5) {

                                    if (!sliding) {
                                        lives = 0;
                                        knockedBack = true;
                                        hitTimer = 0;
                                        gameOverFromSlide = true;
                                    }
                                } else if (middleHazardType == 6) {
                                    knockedBack = false;
                                    bikeMode = true;
                                    middleHazardVisible = false;
                                    bikeFrames = 0;
                                    playerTargetX = laneX[laneIndex];
                                } else if (middleHazardType == 7) {
                                    knockedBack = false;
                                    carMode = true;
                                    middleHazardVisible = false;
                                    carFrames = 0;
                                    playerTargetX = laneX[laneIndex];
                                } else if (middleHazardType == 8) {
                                    lives = 0;
                                    knockedBack = true;
                                    hitTimer = 0;
                                    gameOverFromStone = true;
                                } else if (middleHazardType == 9) {
                                    middleHazardVisible = false;
                                    levelRestart = true;
                                    diamonds++;
                                }

                            }
                        }
                        // On the bike obstacles are smashed instead of hurting the player
                        if (bikeMode) {

                            // Score pickups count only while no +1000 popup is still showing from
                            // this spawn. Damaging and fatal types start the smash effect, and
                            // updateHud hides the hazard when that effect ends. Vehicle pickups do
                            // nothing on the bike.
                            middleHazardHit = true;
                            if (middleHazardType == 1) {

                                if (!scorePopupShown) {

                                    middleHazardVisible = false;
                                    score += 1000;
                                    scorePopupShown = true;
                                    hitEffectShown = true;
                                }
                            } else if (middleHazardType == 2) {
                                if (!scorePopupShown) {

                                    middleHazardVisible = false;
                                    score += 1000;
                                    scorePopupShown = true;
                                    hitEffectShown = true;
                                }
                            } else if (middleHazardType == 3) {
                                if (!bonusEffectShown) {
                                    bonusEffectShown = true;
                                }
                            } else if (middleHazardType == 4) {
                                if (!bonusEffectShown) {
                                    bonusEffectShown = true;
                                }
                            } else if (middleHazardType == 5) {
                                if (!bonusEffectShown) {
                                    bonusEffectShown = true;
                                }
                            } else if (middleHazardType == 8) {
                                if (!bonusEffectShown) {
                                    bonusEffectShown = true;
                                }
                            } else if (middleHazardType == 9) {
                                middleHazardVisible = false;
                                levelRestart = true;
                                diamonds++;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Spends one diamond to continue the run when the game-over state allows it. It resets motion,
     * vehicle and fall state, restores 2 lives, and restarts the timer through onPause then
     * onResume.
     */
    public final void useDiamond() {
        try {
            if (diamonds > 0 && levelRestart) {
                jumping = false;
                sliding = false;
                movingLeft = false;
                movingRight = false;
                gameRunning = true;
                carMode = false;
                bikeMode = false;
                slideFrames = 0;
                jumpFrames = 0;
                // Lives and the diamond count change here; the score, speeds and hazards carry on
                // as they were.
                lives = 2;
                falling = false;
                diamondCounter = 0;
                diamonds--;

                levelRestart = false;
                playerSprite.setFrame(0);
                playerSprite.setPosition(playerSprite.getX(), groundY);
                gameRunning = true;
                // A coin flip decides whether diamond forcing is paused again. When diamondSpawned
                // is true, diamondCounter stays frozen.
                int flip = Math.abs(random.nextInt() % 2);
                if (flip == 0) {
                    diamondSpawned = false;
                } else {
                    diamondSpawned = true;
                }
                // onResume cancels and recreates the timer, so calling onPause first is redundant
                // but harmless.
                onPause();
                onResume();
                // Clearing stopped lets updateHud add points again.
                stopped = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the sprites from the loaded images and resets all run state. playerImage must already
     * be loaded, or the first line throws and is caught here, leaving the rest of the setup
     * undone.
     */
    public final void onStart() {
        try {
            random = new Random();
            // The player sprite starts on the 9-frame standard sheet.
            playerSprite = new Sprite(playerImage, playerImage.getWidth() / playerScale, playerImage.getHeight() / playerScale);
            // groundY leaves 20 pixels under one player frame; for example, on a 160-pixel-tall
            // canvas with a 30-pixel frame it is 110, and jumpY is 100.
            groundY = getHeight() - playerSprite.getHeight() - 20;

            jumpY = getHeight() - playerSprite.getHeight() * 2;
            // The player starts at the bottom edge in the middle lane, and drawGame's intro walks
            // it up to groundY.
            playerSprite.setPosition(laneX[1], getHeight());
            final Image chaser = Image.createImage("/chaser.png");
            final Image particle = Image.createImage("/animation.png");
            final Image bonus = Image.createImage("/animationH.png");
            // The chaser sheet is cut into 4 frames across, and the chaser starts centred under
            // the player at half a frame lower.
            chaserSprite = new Sprite(chaser, chaser.getWidth() / 4, chaser.getHeight());
            chaserSprite.setPosition(playerSprite.getX() + playerSprite.getWidth() / 2 - chaserSprite.getWidth() / 2, playerSprite.getY() + playerSprite.getHeight() / 2);
            hitEffectSprite = new Sprite(particle, particle.getWidth() / 4, particle.getHeight());
            hitEffectSprite.setVisible(false);
            bonusEffectSprite = new Sprite(bonus, bonus.getWidth() / 2, bonus.getHeight() / 2);
            bonusEffectSprite.setVisible(false);
            final Image leg = Image.createImage("/leg.png");
            // The leg sprite uses its whole image as its one frame.
            legSprite = new Sprite(leg);
            // restoreGame runs before the resets below, so of the restored values only diamonds
            // keeps its saved value.
            restoreGame();


            middleHazardSourceImage = mangoImage;
            leftHazardSourceImage = cornImage;
            rightHazardSourceImage = wPowerImage;
            // These deltas are set to 0 a few lines below, so the first hazard in each lane stays
            // at 1x1 pixels until its lane respawns with deltas from spawnHazard.
            middleDeltaX = 3;
            middleDeltaY = 4;
            leftDeltaX = 3;
            leftDeltaY = 4;
            rightDeltaX = 3;
            rightDeltaY = 4;
            middleHazardY = 0;
            leftHazardY = 0;
            rightHazardY = 0;
            backgroundFrame = 0;
            playerScale = 3;
            score = 0;
            lives = 2;
            baseSpeed = 1;
            middleHazardWidth = 0;
            middleHazardHeight = 0;
            middleHazardY = 0;
            middleDeltaX = 0;
            middleDeltaY = 0;
            // The starting types match the source images assigned above: a score pickup in the
            // middle and left lanes and a strike hazard on the right.
            middleHazardType = 1;
            leftHazardWidth = 0;
            leftHazardHeight = 0;
            leftHazardY = 0;
            leftDeltaX = 0;
            leftDeltaY = 0;
            leftHazardType = 2;
            hitTimer = 0;
            rightHazardWidth = 0;
            rightHazardHeight = 0;
            rightHazardY = 0;
            rightDeltaX = 0;
            rightDeltaY = 0;
            rightHazardType = 4;
            leftMoveFrames = 0;
            rightMoveFrames = 0;
            jumpFrames = 0;
            slideFrames = 0;
            carFrames = 0;
            bikeFrames = 0;
            laneIndex = 1;
            spawnCount = 0;
            leftScrollOffset = 0;
            rightScrollOffset = 0;
            levelTimer = 0;
            baseSpeed = 1;
            middleSpeed = 1;
            leftSpeed = 1;
            rightSpeed = 1;
            spawnThreshold = 20;
            leftStep = speedMultiplier * leftSpeed;
            rightStep = speedMultiplier * rightSpeed;
            levelTimer = 0;
            effectTimer = 0;
            animTimer = 0;
            jumpStartY = 0;
            diamondCounter = 0;
            carMode = false;
            bikeMode = false;
            jumping = false;
            movingRight = false;
            movingLeft = false;
            sliding = false;
            leftHazardHit = false;
            rightHazardHit = false;
            middleHazardHit = false;
            leftHazardActive = false;
            rightHazardActive = false;
            middleHazardActive = false;
            // Only one lane starts active; activateRandomHazard turns on the others as hazards
            // move down.
            int hazardRandom = Math.abs(random.nextInt() % 3);
            if (hazardRandom == 0) {
                leftHazardActive = true;
            } else if (hazardRandom == 1) {
                rightHazardActive = true;
            } else if (hazardRandom == 2) {
                middleHazardActive = true;
            }
            leftHazardVisible = true;
            rightHazardVisible = true;
            middleHazardVisible = true;
            vehicleReset = false;
            knockedBack = false;
            gameRunning = false;
            scorePopupShown = false;
            hitEffectShown = false;
            speedBannerShown = false;
            leftSpeedBoosted = false;
            rightSpeedBoosted = false;
            middleSpeedBoosted = false;
            bonusEffectShown = false;
            chaserIdle = false;
            gameOverFromStone = false;
            gameOverFromSlide = false;
            falling = false;
            // With no diamonds saved, diamond forcing is on. Otherwise a coin flip decides whether
            // it starts paused.
            if (diamonds == 0) {
                diamondSpawned = false;
            } else {
                int flip = Math.abs(random.nextInt() % 2);
                if (flip == 0) {
                    diamondSpawned = false;
                } else {
                    diamondSpawned = true;
                }
            }
            playerTargetX = laneX[1];
            paused = false;
            pauseMenu = false;
            stopped = false;
            // Reloads the high score so drawGame's record banner compares against the stored best.
            loadScores();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every image onStart needs. Any failure is swallowed, which leaves the remaining fields
     * null and makes onStart fail.
     */
    public final void loadImages() {
        try {
            for (int i = 0; i < 2; i++) {

                backgroundImages[i] = Image.createImage("/bg" + (i + 1) + ".png");
            }
            playerImage = Image.createImage("/player.png");
            playerLeftImage = Image.createImage("/playerLeft.png");
            playerRightImage = Image.createImage("/playerRight.png");
            playerJumpImage = Image.createImage("/playerJump.png");
            playerDownImage = Image.createImage("/playerDown.png");
            mangoImage = Image.createImage("/mango.png");
            cornImage = Image.createImage("/corn.png");
            wPowerImage = Image.createImage("/W.png");
        } catch (Exception e) {
        }
    }

    /**
     * Drops the references to all five sprites; onStart creates new ones.
     */
    public final void releaseSprites() {
        if (playerSprite != null) {
            playerSprite = null;
        }
        if (chaserSprite != null) {
            chaserSprite = null;
        }
        if (hitEffectSprite != null) {
            hitEffectSprite = null;
        }
        if (legSprite != null) {
            legSprite = null;
        }
        if (bonusEffectSprite != null) {
            bonusEffectSprite = null;
        }
    }

    /**
     * Restarts the background effect once each time musicStarted is 0, unless paused. The vehicle
     * timeouts reset musicStarted, and setting it to 1 here keeps the restart from repeating every
     * frame.
     */
    public final void onFrame() {
        if (musicStarted == 0 && !pauseMenu && !paused) {
            stopMusic();
            try {
                System.out.println("sound on2");
                playEffect("bg.mid");
                // The snd flag decides whether the effect player is started or stopped after
                // loading.
                if (snd) {
                    if (effectPlayer != null) {
                        effectPlayer.start();
                    }
                } else {
                    if (effectPlayer != null) {
                        effectPlayer.stop();
                    }
                }
            } catch (MediaException e) {
                e.printStackTrace();
            }
            musicStarted = 1;
        }

    }

    /**
     * Cancels any running timer first, so at most one timer drives the game, then schedules a new
     * TickTask to run immediately and then every 100 ms.
     */
    public final void onResume() {
        onPause();
        if (timer == null) {
            timer = new Timer();
            timerTask = new TickTask(this);
            timer.schedule(timerTask, 0, 100);
        }
    }

    /**
     * Timer.cancel stops further runs of the task, and nulling the timer lets onResume create a
     * new one.
     */
    public final void onPause() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Starts a jump, slide or lane move, each only while the intro is done, lives remain, no
     * vehicle is active and no other move is in progress. The move is later ended by drawGame
     * through the frame counters reset here.
     */
    public final void handleKeyAction(int keyCode) {
        // Arrow keys come through the game action, and the 2, 8, 6 and 4 number keys are accepted
        // as the same moves.
        int action = getGameAction(keyCode);

        if (lives > 0) {
            if (!carMode && !bikeMode) {
                if ((action == UP || keyCode == KEY_NUM2)) {
                    if (!carMode && !bikeMode && gameRunning && lives > 0) {
                        if (!sliding && !jumping && !movingLeft && !movingRight) {
                            // Records the leg position so the leg hitbox stays at ground level
                            // during the jump, and boosts the hazard in the player's lane.
                            jumpStartY = legSprite.getY();
                            boostHazardSpeed();
                            jumping = true;
                            jumpFrames = 0;
                            playerSprite.setImage(playerJumpImage, playerJumpImage.getWidth() / 5, playerJumpImage.getHeight());
                        }
                    }
                }
                if ((action == DOWN || keyCode == KEY_NUM8)) {
                    if (!carMode && !bikeMode && gameRunning && !jumping && !sliding && !movingLeft && !movingRight) {
                        jumpStartY = legSprite.getY();
                        boostHazardSpeed();
                        sliding = true;
                        jumping = false;


                        slideFrames = 0;
                        // In the right lane the slide sheet is mirrored, so the slide faces the
                        // other way.
                        if (laneIndex != 2) {
                            playerSprite.setImage(playerDownImage, playerDownImage.getWidth() / 4, playerDownImage.getHeight());
                        } else {
                            playerSprite.setImage(mirrorImage(playerDownImage), mirrorImage(playerDownImage).getWidth() / 4, mirrorImage(playerDownImage).getHeight());
                        }
                    }
                }
                if ((action == RIGHT || keyCode == KEY_NUM6)) {
                    // Lane changes are clamped to lanes 0 to 2, and the sprite jumps straight to
                    // the new lane's x; only the sheet swap is animated.
                    if (!carMode && !bikeMode && gameRunning && !jumping && !sliding && !movingLeft && !movingRight && laneIndex < 2) {
                        laneIndex++;
                        movingRight = true;
                        if (!carMode && !bikeMode) {
                            playerSprite.setImage(playerRightImage, playerRightImage.getWidth(), playerRightImage.getHeight());
                        }
                        // carMode is false on every path that reaches this point, so the frame 6
                        // and frame 7 settings don't apply.
                        if (carMode) {
                            playerSprite.setFrame(6);
                        }
                        playerSprite.setPosition(laneX[laneIndex], groundY);
                        rightMoveFrames = 0;
                    }
                }
                if ((action == LEFT || keyCode == KEY_NUM4)) {
                    if (!carMode && !bikeMode && gameRunning && !jumping && !sliding && !movingRight && !movingLeft && laneIndex > 0) {
                        laneIndex--;
                        movingLeft = true;
                        if (!carMode && !bikeMode) {
                            playerSprite.setImage(playerLeftImage, playerLeftImage.getWidth(), playerLeftImage.getHeight());
                        }
                        if (carMode) {
                            playerSprite.setFrame(7);
                        }
                        playerSprite.setPosition(laneX[laneIndex], groundY);
                        leftMoveFrames = 0;
                    }
                }
            }
        }
    }

    /**
     * Adds 2 to the speed of the hazard in the player's lane when its bottom edge is below the
     * player's top, and flags it for resetSpeedBoost. For example, leftSpeed 2 becomes 4, moving
     * the hazard 16 pixels per update.
     */
    private void boostHazardSpeed() {
        // Speed up the hazard still ahead of the player in the current lane
        if (playerSprite.getX() == laneX[0]) {
            if (leftHazardY > playerSprite.getY()) {
                leftSpeed += 2;
                leftSpeedBoosted = true;
                leftStep = speedMultiplier * leftSpeed;
            }
        } else if (playerSprite.getX() == laneX[1]) {

            // The middle lane has no drift step, so only its fall speed changes.
            if (middleHazardY > playerSprite.getY()) {
                middleSpeed += 2;
                middleSpeedBoosted = true;
            }
        } else if (playerSprite.getX() == laneX[2]) {

            if (rightHazardY > playerSprite.getY()) {
                rightSpeed += 2;
                rightSpeedBoosted = true;
                rightStep = speedMultiplier * rightSpeed;
            }
        }


    }

    /**
     * Releases and repeats are ignored; each move starts from a single press in handleKeyAction.
     */
    public final void handleKeyRelease(int keyCode) {
    }

    public final void handleKeyRepeat(int keyCode) {
    }

    /**
     * Replaces the SampleGame store with four string records: lives, score, diamonds and
     * baseSpeed, in that order. restoreGame reads them back by position, so the order must stay
     * the same.
     */
    public final void saveGame() {
        recordStore.openStore("SampleGame");
        savedGame = recordStore.getAllRecords();
        recordStore.closeStore();
        // Existing records are cleared by deleting the whole store, so the records added next
        // start a fresh store.
        if (savedGame.size() > 0) {
            if (RecordStore.listRecordStores() != null) {
                try {
                    RecordStore.deleteRecordStore("SampleGame");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            savedGame.removeAllElements();
        }
        recordStore.openStore("SampleGame");
        // The && chain stops at the first failed addRecord, so later values are not written.
        final boolean saved = recordStore.addRecord(String.valueOf(lives))
                && recordStore.addRecord(String.valueOf(score))
                && recordStore.addRecord(String.valueOf(diamonds))
                && recordStore.addRecord(String.valueOf(baseSpeed));
        recordStore.closeStore();
        if (!saved) {
            // a run saved in part can't be restored: keep none
            try {
                RecordStore.deleteRecordStore("SampleGame");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the four saved values by position and sets every lane speed to the saved baseSpeed. A
     * store with fewer than four records makes elementAt throw, and a non-numeric record makes
     * parseInt throw.
     */
    public final void restoreGame() {
        recordStore.openStore("SampleGame");
        savedGame = recordStore.getAllRecords();
        recordStore.closeStore();
        if (savedGame.size() > 0) {
            lives = Integer.parseInt(savedGame.elementAt(0).toString());
            score = Integer.parseInt(savedGame.elementAt(1).toString());
            diamonds = Integer.parseInt(savedGame.elementAt(2).toString());
            baseSpeed = Integer.parseInt(savedGame.elementAt(3).toString());
            leftSpeed = baseSpeed;
            rightSpeed = baseSpeed;
            middleSpeed = baseSpeed;
            leftStep = leftSpeed * speedMultiplier;
            rightStep = rightSpeed * speedMultiplier;

        }
    }

    /**
     * Adds the current score to the HighScore store as a string, zero-padded to five characters;
     * for example, 42 is stored as 00042 and 1234 as 01234. For scores below 100000, string order
     * then matches numeric order.
     */
    public final void saveHighScore() {
        recordStore.openStore("HighScore");
        if (score < 10) {
            recordStore.addRecord("0000" + String.valueOf(score));
        } else if (score < 100) {
            recordStore.addRecord("000" + String.valueOf(score));
        } else if (score > 99 && score < 1000) {
            recordStore.addRecord("00" + String.valueOf(score));
        } else if (score > 990 && score < 10000) {
            recordStore.addRecord("0" + String.valueOf(score));
        } else {
            recordStore.addRecord(String.valueOf(score));
        }
        recordStore.closeStore();
    }

    /**
     * Sets highScore from the first record returned by getTopRecords and returns the list. An
     * empty or null list leaves highScore unchanged, and parseInt drops the leading zeros, turning
     * 00042 into 42.
     */
    public final Vector loadScores() {
        recordStore.openStore("HighScore");
        scoreList = recordStore.getTopRecords();
        recordStore.closeStore();
        if (scoreList != null && scoreList.size() > 0) {
            highScore = Integer.parseInt(scoreList.elementAt(0).toString());
        }
        return scoreList;
    }

    /**
     * notifyDestroyed is called even if destroyApp throws.
     */
    public final void onExit() {
        try {
            midlet.destroyApp(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        midlet.notifyDestroyed();
    }

    /**
     * Alternates the two background frames on each call, 0, 1, 0 and so on, and draws the current
     * one at the top-left corner. While falling, the frame stays fixed.
     */
    private void drawBackground(Graphics graphics) {
        try {
            if (!falling) {
                backgroundFrame++;
            }
            if (gameRunning) {
                if (backgroundFrame > 1) {
                    backgroundFrame = 0;
                }
            } else if (backgroundFrame > 1) {
                backgroundFrame = 0;
            }

            graphics.drawImage(backgroundImages[backgroundFrame], 0, 0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Moves, grows and draws the left hazard. Its x starts centred on laneCenter[2] and drifts
     * left by leftScrollOffset. It activates another lane once past half the height and respawns
     * once fully below the screen.
     */
    private void updateLeftHazard(Graphics graphics) {
        // Growth needs a built image and a hazard between the top and the player's middle, so
        // hazards stop growing as they reach the player. With deltas of 2 and 1 at baseSpeed 1,
        // ten updates give 20 by 10 pixels.
        if (leftHazardImage != null && leftHazardY > 0 && leftHazardY < playerSprite.getY() + playerSprite.getHeight() / 2
                && !falling) {
            leftHazardWidth = leftHazardWidth + (leftDeltaX * baseSpeed);
            leftHazardHeight = leftHazardHeight + (leftDeltaY * baseSpeed);
        }
        if (!falling) {
            leftHazardY += (scrollStep * leftSpeed);
        }
        // Right after a respawn the size is 0, so resampling gives a 1x1 image. That makes
        // leftHazardImage non-null for the next update's growth test.
        if (leftHazardWidth >= 0) {
            leftHazardImage = resampleImage(leftHazardSourceImage, leftHazardWidth, leftHazardHeight);
        } else {
            leftHazardImage = resampleImage(leftHazardSourceImage, 0, 0);
        }
        if (!falling) {
            leftScrollOffset += leftStep;
        }
        // Example: with a 20-pixel image and 10 pixels of drift, x is 64 − 10 − 10 = 44.
        leftHazardX = laneCenter[2] - leftHazardImage.getWidth() / 2 - leftScrollOffset;
        leftHazardTopY = leftHazardY - leftHazardImage.getHeight();
        if (leftHazardImage != null && leftHazardVisible) {
            graphics.drawImage(leftHazardImage, leftHazardX, leftHazardTopY, 0);
        }
        // This runs on every update while the hazard is past half the height, so each call can
        // pick another lane to activate.
        if (leftHazardY > getHeight() / 2) {
            activateRandomHazard();
        }
        if (leftHazardY > getHeight() + leftHazardImage.getHeight()) {
            spawnHazard(1);
        }
    }

    /**
     * Same as the left lane, but drifting right from laneCenter[0] and calling
     * activateRandomHazard only past three quarters of the height.
     */
    private void updateRightHazard(Graphics graphics) {
        if (rightHazardImage != null && rightHazardY > 0 && rightHazardY < playerSprite.getY() + playerSprite.getHeight() / 2
                && !falling) {
            rightHazardWidth = rightHazardWidth + (rightDeltaX * baseSpeed);
            rightHazardHeight = rightHazardHeight + (rightDeltaY * baseSpeed);
        }
        if (!falling) {
            rightHazardY += (scrollStep * rightSpeed);
        }
        if (rightHazardWidth >= 0) {
            rightHazardImage = resampleImage(rightHazardSourceImage, rightHazardWidth, rightHazardHeight);
        } else {
            rightHazardImage = resampleImage(rightHazardSourceImage, 0, 0);
        }
        // Types 3, 4, 5 and 8 are anchored by half their width, like the other lanes. Every other
        // type is anchored by three quarters of its width, which places it further left for the
        // same drift.
        if (rightHazardType == 5 || rightHazardType == 8||rightHazardType==4 ||rightHazardType==3) {
            if (!falling) {
                rightScrollOffset += rightStep;
            }
            rightHazardX = laneCenter[0] - rightHazardImage.getWidth() / 2 + rightScrollOffset;
            rightHazardTopY = rightHazardY - rightHazardImage.getHeight();
            if (rightHazardImage != null && rightHazardVisible) {
                graphics.drawImage(rightHazardImage, rightHazardX, rightHazardTopY, 0);
            }
        } else {

            if (!falling) {
                rightScrollOffset += rightStep;
            }
            rightHazardX = laneCenter[0] - (3 * rightHazardImage.getWidth() / 4) + rightScrollOffset;
            rightHazardTopY = rightHazardY - rightHazardImage.getHeight();
            if (rightHazardImage != null && rightHazardVisible) {
                graphics.drawImage(rightHazardImage, rightHazardX, rightHazardTopY, 0);
            }
        }
        if (rightHazardY > 3 * getHeight() / 4) {
            activateRandomHazard();
        }
        if (rightHazardY > getHeight() + rightHazardImage.getHeight()) {
            spawnHazard(3);
        }
    }

    /**
     * Same as the other lanes, but without horizontal drift: the hazard stays centred on
     * laneCenter[1] while it grows and falls.
     */
    private void updateMiddleHazard(Graphics graphics) {
        if (middleHazardImage != null && middleHazardY > 0 && middleHazardY < playerSprite.getY() + playerSprite.getHeight() / 2
                && !falling) {
            middleHazardWidth = middleHazardWidth + (middleDeltaX * baseSpeed);
            middleHazardHeight = middleHazardHeight + (middleDeltaY * baseSpeed);
        }
        if (!falling) {
            middleHazardY += (scrollStep * middleSpeed);
        }
        if (middleHazardWidth >= 0) {
            middleHazardImage = resampleImage(middleHazardSourceImage, middleHazardWidth, middleHazardHeight);
        } else {
            middleHazardImage = resampleImage(middleHazardSourceImage, 0, 0);
        }
        middleHazardX = laneCenter[1] - middleHazardImage.getWidth() / 2;
        middleHazardTopY = middleHazardY - middleHazardImage.getHeight();
        if (middleHazardImage != null && middleHazardVisible) {
            graphics.drawImage(middleHazardImage, middleHazardX, middleHazardTopY, 0);
        }
        if (middleHazardY > 3 * getHeight() / 4) {
            activateRandomHazard();
        }
        if (middleHazardY > getHeight() + middleHazardImage.getHeight()) {
            spawnHazard(2);
        }
    }

    /**
     * Resets one lane for its next hazard: 1 is left, 2 is middle and 3 is right, matching the
     * update methods. It picks the type from the score tier, the vehicle schedule and the diamond
     * schedule. A failing image load leaves the lane with a null source image.
     */
    private void spawnHazard(int side) {
        try {
            // Only one boosted lane is undone per call, whichever resetSpeedBoost finds first.
            resetSpeedBoost();
            gameOverFromSlide = false;
            gameOverFromStone = false;
            if (side == 1) {
                // A hint shown for this lane's last hazard counts as seen once that hazard has
                // passed.
                if (leftJumpHintShown) {
                    jumpHintDone = true;
                }
                if (leftStrikeHintShown) {
                    strikeHintDone = true;
                }
                if (leftSlideHintShown) {
                    slideHintDone = true;
                }
                scorePopupShown = false;
                hitEffectShown = false;
                leftHazardVisible = true;
                leftScrollOffset = 0;
                leftHazardHit = false;
                leftHazardWidth = 0;
                leftHazardHeight = 0;
                leftHazardY = 0;
                // Nulling both images stops collisions and growth in this lane until the next
                // update resamples the new source.
                leftHazardSourceImage = null;
                leftHazardImage = null;
                int hazardRandom;
                // Score tiers: below 5000, only types 1 and 2 appear. From 5000 on, types 3 and 4
                // are added.
                if (score < 5000) {
                    hazardRandom = Math.abs(random.nextInt() % 2);
                } else if (score < 10000) {
                    hazardRandom = Math.abs(random.nextInt() % 4);
                } else if (score < 20000) {
                    hazardRandom = Math.abs(random.nextInt() % 4);
                    if (hazardRandom > 1) {
                        hazardRandom += 1;
                    }
                } else {
                    hazardRandom = Math.abs(random.nextInt() % 6);
                }

                if (hazardRandom == 5) {
                    hazardRandom = 7;
                }
                // spawnCount is shared by every lane. The vehicle override replaces the tier pick,
                // and the threshold grows by this lane's speed; for example, 20 becomes 40 at
                // speed 2.
                spawnCount++;

                // Every so often spawn a bike or car pickup instead
                if (spawnCount > spawnThreshold) {
                    spawnThreshold = leftSpeed * spawnThreshold;
                    hazardRandom = Math.abs(random.nextInt() % 2) + 5;

                    spawnCount = 0;
                }
                // The diamond override comes after the vehicle one, so on the 51st eligible spawn
                // it wins, and diamondSpawned then stops further counting.
                if (score > 10000 && !diamondSpawned) {
                    diamondCounter++;
                }

                if (diamondCounter > 50) {
                    diamondCounter = 0;
                    hazardRandom = 8;
                    diamondSpawned = true;
                }


                // Each draw sets the source image, the type code and the per-update growth in
                // width and height.
                if (hazardRandom == 0) {
                    leftHazardSourceImage = Image.createImage("/mango.png");
                    leftHazardType = 1;
                    leftDeltaX = 1;
                    leftDeltaY = 1;
                } else if (hazardRandom == 1) {
                    leftHazardSourceImage = Image.createImage("/corn.png");
                    leftHazardType = 2;
                    leftDeltaX = 1;
                    leftDeltaY = 1;
                } else if (hazardRandom == 2) {
                    leftHazardSourceImage = Image.createImage("/H2.png");
                    leftHazardType = 3;
                    leftDeltaX = 2;
                    leftDeltaY = 1;
                } else if (hazardRandom == 3) {
                    // Only the left lane mirrors the W image, so its type 4 hazard faces the other
                    // way.
                    leftHazardSourceImage = mirrorImage(Image.createImage("/W.png"));
                    leftHazardType = 4;
                    leftDeltaX = 2;
                    leftDeltaY = 1;
                } else if (hazardRandom == 4) {
                    leftHazardSourceImage = Image.createImage("/HM.png");
                    leftHazardType = 5;
                    leftDeltaX = 2;
                    leftDeltaY = 2;
                } else if (hazardRandom == 5) {
                    leftHazardSourceImage = Image.createImage("/p1.png");
                    leftHazardType = 6;
                    leftDeltaX = 1;
                    leftDeltaY = 1;
                } else if (hazardRandom == 6) {
                    leftHazardSourceImage = Image.createImage("/p2.png");
                    leftHazardType = 7;
                    leftDeltaX = 1;
                    leftDeltaY = 2;
                } else if (hazardRandom == 7) {
                    leftHazardSourceImage = Image.createImage("/stone.png");
                    leftHazardType = 8;
                    leftDeltaX = 2;
                    leftDeltaY = 2;
                } else if (hazardRandom == 8) {
                    leftHazardSourceImage = Image.createImage("/diamond.png");
                    leftHazardType = 9;
                    leftDeltaX = 1;
                    leftDeltaY = 1;
                }
            } else if (side == 2) {
                if (middleJumpHintShown) {
                    jumpHintDone = true;
                }
                if (middleStrikeHintShown) {
                    strikeHintDone = true;
                }
                if (middleSlideHintShown) {
                    slideHintDone = true;
                }
                scorePopupShown = false;
                hitEffectShown = false;
                middleHazardVisible = true;
                middleHazardHit = false;
                middleHazardY = 0;
                middleHazardWidth = 0;
                middleHazardHeight = 0;
                middleHazardSourceImage = null;
                middleHazardImage = null;
                int hazardRandom;
                if (score < 5000) {
                    hazardRandom = Math.abs(random.nextInt() % 2);
                } else if (score < 10000) {
                    hazardRandom = Math.abs(random.nextInt() % 4);
                } else if (score < 20000) {
                    hazardRandom = Math.abs(random.nextInt() % 4);
                    if (hazardRandom > 1) {
                        hazardRandom += 1;
                    }
                } else {
                    hazardRandom = Math.abs(random.nextInt() % 6);
                }
                if (hazardRandom == 5) {
                    hazardRandom = 7;
                }
                spawnCount++;

                if (spawnCount > spawnThreshold) {
                    spawnThreshold = middleSpeed * spawnThreshold;
                    hazardRandom = Math.abs(random.nextInt() % 2) + 5;
                    spawnCount = 0;
                }
                if (score > 10000 && !diamondSpawned) {
                    diamondCounter++;
                }

                if (diamondCounter > 50) {
                    diamondCounter = 0;
                    hazardRandom = 8;
                    diamondSpawned = true;
                }
                if (hazardRandom == 0) {
                    middleHazardSourceImage = Image.createImage("/mango.png");
                    middleHazardType = 1;
                    middleDeltaX = 1;
                    middleDeltaY = 1;
                } else if (hazardRandom == 1) {
                    middleHazardSourceImage = Image.createImage("/corn.png");
                    middleHazardType = 2;
                    middleDeltaX = 1;
                    middleDeltaY = 1;
                } else if (hazardRandom == 2) {
                    middleHazardSourceImage = Image.createImage("/H2.png");
                    middleHazardType = 3;
                    middleDeltaX = 2;
                    middleDeltaY = 1;
                } else if (hazardRandom == 3) {
                    middleHazardSourceImage = Image.createImage("/W.png");
                    middleHazardType = 4;
                    middleDeltaX = 2;
                    middleDeltaY = 1;
                } else if (hazardRandom == 4) {
                    middleHazardSourceImage = Image.createImage("/HM.png");
                    middleHazardType = 5;
                    middleDeltaX = 2;
                    middleDeltaY = 2;
                } else if (hazardRandom == 5) {
                    middleHazardSourceImage = Image.createImage("/p1.png");
                    middleHazardType = 6;
                    middleDeltaX = 1;
                    middleDeltaY = 1;
                } else if (hazardRandom == 6) {
                    middleHazardSourceImage = Image.createImage("/p2.png");
                    middleHazardType = 7;
                    middleDeltaX = 1;
                    middleDeltaY = 2;
                } else if (hazardRandom == 7) {
                    middleHazardSourceImage = Image.createImage("/stone.png");
                    middleHazardType = 8;
                    middleDeltaX = 2;
                    middleDeltaY = 2;
                } else if (hazardRandom == 8) {
                    middleHazardSourceImage = Image.createImage("/diamond.png");
                    middleHazardType = 9;
                    middleDeltaX = 1;
                    middleDeltaY = 1;
                }
            } else if (side == 3) {
                if (rightJumpHintShown) {
                    jumpHintDone = true;
                }
                if (rightStrikeHintShown) {
                    strikeHintDone = true;
                }
                if (rightSlideHintShown) {
                    slideHintDone = true;
                }
                scorePopupShown = false;
                hitEffectShown = false;
                rightHazardVisible = true;
                rightHazardHit = false;
                rightScrollOffset = 0;
                rightHazardY = 0;
                rightHazardWidth = 0;
                rightHazardHeight = 0;
                rightHazardSourceImage = null;
                rightHazardImage = null;
                int hazardRandom;
                if (score < 5000) {
                    hazardRandom = Math.abs(random.nextInt() % 2);
                } else if (score < 10000) {
                    hazardRandom = Math.abs(random.nextInt() % 4);
                } else if (score < 20000) {
                    hazardRandom = Math.abs(random.nextInt() % 4);
                    if (hazardRandom > 1) {
                        hazardRandom += 1;
                    }
                } else {
                    hazardRandom = Math.abs(random.nextInt() % 6);
                }
                if (hazardRandom == 5) {
                    hazardRandom = 7;
                }
                spawnCount++;
                if (spawnCount > spawnThreshold) {
                    spawnThreshold = rightSpeed * spawnThreshold;
                    hazardRandom = Math.abs(random.nextInt() % 2) + 5;
                    spawnCount = 0;
                }
                if (score > 10000 && !diamondSpawned) {
                    diamondCounter++;
                }

                if (diamondCounter > 50) {
                    diamondCounter = 0;
                    hazardRandom = 8;
                    diamondSpawned = true;
                }

                if (hazardRandom == 0) {
                    rightHazardSourceImage = Image.createImage("/mango.png");
                    rightHazardType = 1;
                    rightDeltaX = 1;
                    rightDeltaY = 1;
                } else if (hazardRandom == 1) {
                    rightHazardSourceImage = Image.createImage("/corn.png");
                    rightHazardType = 2;
                    rightDeltaX = 1;
                    rightDeltaY = 1;
                } else if (hazardRandom == 2) {
                    rightHazardSourceImage = Image.createImage("/H2.png");
                    rightHazardType = 3;
                    rightDeltaX = 2;
                    rightDeltaY = 1;
                } else if (hazardRandom == 3) {
                    rightHazardSourceImage = Image.createImage("/W.png");
                    rightHazardType = 4;
                    rightDeltaX = 2;
                    rightDeltaY = 1;
                } else if (hazardRandom == 4) {
                    rightHazardSourceImage = Image.createImage("/HM.png");
                    rightHazardType = 5;
                    rightDeltaX = 2;
                    rightDeltaY = 2;
                } else if (hazardRandom == 5) {
                    rightHazardSourceImage = Image.createImage("/p1.png");
                    rightHazardType = 6;
                    rightDeltaX = 1;
                    rightDeltaY = 1;
                } else if (hazardRandom == 6) {
                    rightHazardSourceImage = Image.createImage("/p2.png");
                    rightHazardType = 7;
                    rightDeltaX = 1;
                    rightDeltaY = 2;
                } else if (hazardRandom == 7) {
                    rightHazardSourceImage = Image.createImage("/stone.png");
                    rightHazardType = 8;
                    rightDeltaX = 2;
                    rightDeltaY = 2;
                } else if (hazardRandom == 8) {
                    rightHazardSourceImage = Image.createImage("/diamond.png");
                    rightHazardType = 9;
                    rightDeltaX = 1;
                    rightDeltaY = 1;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Undoes one +2 boost, checking left, then right, then middle, and recomputes the drift step
     * for left or right.
     */
    private void resetSpeedBoost() {
        if (leftSpeedBoosted) {
            leftSpeedBoosted = false;
            leftSpeed -= 2;
            leftStep = speedMultiplier * leftSpeed;
        }
        else if (rightSpeedBoosted) {
            rightSpeedBoosted = false;
            rightSpeed -= 2;
            rightStep = speedMultiplier * rightSpeed;
        }else  if (middleSpeedBoosted) {
            middleSpeedBoosted = false;
            middleSpeed -= 2;
        }
    }

    /**
     * Nearest-neighbour scaling: each target pixel copies the source pixel at the same
     * proportional position, reading one source row per target row. The alpha channel is kept.
     */
    private static Image resampleImage(Image sourceImage, int targetWidth, int targetHeight) {
        // Avoid zero-sized target dimensions
        if (targetWidth == 0) {
            targetWidth = 1;
        }
        if (targetHeight == 0) {
            targetHeight = 1;
        }

        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();

        // One row buffer is reused for every target row; getRGB fills it with the source row
        // picked for that target row.
        int[] sourceRow = new int[width];
        int[] outputPixels = new int[targetWidth * targetHeight];

        int segmentHeight = height;
        int segmentWidth = width;

        for (int y = 0; y < targetHeight; y++) {
            // Integer division picks the source row; for example, a 40-row source scaled to 10
            // rows reads rows 0, 4, 8 and so on up to 36.
            int sourceY = (y * segmentHeight) / targetHeight;
            sourceImage.getRGB(sourceRow, 0, width, 0, sourceY, width, 1);

            for (int x = 0; x < targetWidth; x++) {
                // Columns are chosen the same way, so shrinking skips source pixels and enlarging
                // repeats them.
                int sourceX = (x * segmentWidth) / targetWidth;
                outputPixels[y * targetWidth + x] = sourceRow[sourceX];
            }
        }

        // The true flag makes createRGBImage honour each pixel's alpha, so transparent areas of
        // the hazard stay transparent.
        return Image.createRGBImage(outputPixels, targetWidth, targetHeight, true);
    }

    /**
     * Returns a horizontally flipped copy of the whole image using Sprite.TRANS_MIRROR.
     */
    private static Image mirrorImage(Image sourceImage) {
        return Image.createImage(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), Sprite.TRANS_MIRROR);
    }
}
