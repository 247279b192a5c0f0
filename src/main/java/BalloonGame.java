/*
 * Runs a balloon game on a 176x204 full-screen Canvas. An envelope with a balloon under it crosses
 * the screen and drops sand bags. A bag that lands on a building pushes it down, and the level is
 * complete once every building has sunk off the bottom. All game state is held in static fields.
 * run() queues itself through Display.callSerially about every 25 ms and calls tick() to move
 * things and check collisions, then repaint() so that paint() draws the result. keyPressed moves
 * the game between the state ids. writeState and loadGame store the same fields, in the same
 * order, in record store "C".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class BalloonGame extends Canvas implements Runnable
{
    private static final String tagFbs = "FBS";

    /**
     * Indexes passed to FlyberMidlet.assetLoader.getImage and getSprite. drawButtons reaches
     * rightButtonImageIndex as buttonImageIndex + 1, so those two must stay adjacent.
     */
    static final int bgImageIndex = 0;
    static final int cloudImageIndex = 1;
    static final int ropeImageIndex = 2;
    static final int digitsImageIndex = 3;
    static final int envelopeImageIndex = 4;
    static final int balloonImageIndex = 5;
    static final int blockImageIndex = 6;
    static final int houseImageIndex = 7;
    static final int gridImageIndex = 8;
    static final int bagImageIndex = 9;
    static final int heavyBagImageIndex = 10;
    static final int aimImageIndex = 11;
    static final int towerImageIndex = 12;
    static final int chimneyImageIndex = 13;
    static final int flashImageIndex = 14;
    static final int windowImageIndex = 15;
    static final int doorImageIndex = 16;
    static final int buttonImageIndex = 17;
    static final int rightButtonImageIndex = 18;
    static final int signImageIndex = 19;
    static final int longRopeImageIndex = 20;
    static final int helpArrowImageIndex = 21;

    // bonus types double as the indexes of their sprites
    static final int extraPointsType = 22;
    static final int heavyBagType = 23;
    static final int extraBagType = 24;
    static final int speedUpType = 25;
    static final int slowDownType = 26;
    static final int multiBagType = 27;
    static final int reverseType = 28;

    static final int gotoImageIndex = 39;
    static final int flagImageIndex = 30;
    static final int beltImageIndex = 31;
    static final int arrowImageIndex = 32;
    static final int axleImageIndex = 33;

    /**
     * These have the same values as extraPointsType and reverseType. The switch in checkCollisions
     * matches bonus type ids against them.
     */
    static final int scoreBonusType = 22;
    static final int reverseBonusType = 28;

    /**
     * Values for state. nullStateId lasts until the first showNotify. loadStateId shows the help
     * screen. pauseStateId stops the run loop. The remaining ids are the end-of-level and
     * end-of-game screens, which wait for a key.
     */
    static final int nullStateId = 0;
    static final int levelStateId = 1;
    static final int loadStateId = 2;
    static final int pauseStateId = 3;
    static final int levelFailedStateId = 4;
    static final int levelCompleteStateId = 5;
    static final int gameWonStateId = 6;
    static final int endImageStateId = 7;

    /**
     * maxLevel also scales building heights and envelope height in resetLevel. When level goes
     * past it, keyPressed switches to gameWonStateId.
     */
    static final int maxLevel = 15;
    static final int maxDrops = 9;
    /**
     * The bag image is a vertical strip of bagFrames rows. paint picks a row with dropState, so
     * dropState values 0..8 need exactly 9 rows.
     */
    static final int bagFrames = 9;
    /**
     * showNotify shows help only while MainCanvas.helpCount is at most this value.
     */
    static final int helpLevelLimit = 6;
    /**
     * The number of ticks a building sinks after a normal bag lands on it. Each tick moves it down
     * 1 px and adds 1 to score, so one landing gives 5 px and 5 points.
     */
    static final int normalSinkSteps = 5;

    static final int gaugeStep = 4;
    static final int bonusLimit = 3;

    static final int glyphWidths[][] = {{7, 7, 7, 7, 7, 7, 7, 7, 4, 7, 7, 6, 10},
                                       {7, 7, 7, 7, 7, 7, 7, 7, 7, 10, 7, 7, 7},
                                       {4, 7, 10, 7, 8, 4, 7, 4, 6, 4, 4, 7, 7},
                                       {7, 7, 10, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7},
                                       {9, 8, 8, 9, 8, 9, 9, 0, 0, 0, 0, 0, 0}};

    static final int digitWidths[] = {7, 5, 7, 7, 7, 7, 7, 7, 7, 7};

    /**
     * The heavy bag counterpart of normalSinkSteps: 12 px and 12 points for each landing.
     */
    static final int heavySinkSteps = 12;
    static final int startLevelIndex = 2;

    static int state = nullStateId;

    static int score = 0;
    static int level;

    static long timerA = 0;
    /**
     * System time in ms of the last crash step. Crash steps run when more than 200 ms have passed
     * since this time.
     */
    static long lastBumpTime = 0;

    static long timerB = 0;

    /**
     * crashed stops crossings and collision checks and starts the crash steps in tick. hitCount is
     * -1 when no aim overlay is shown. Otherwise it is the aim frame, and each crash step raises
     * it until it reaches 3.
     */
    static boolean crashed = false;
    static int hitCount = -1;

    /**
     * The envelope frame, from 0 to 3. Crash steps advance it.
     */
    static int envelopeFrame;
    
    static int envelopeX;
    static int envelopeY;

    /**
     * The sign of direction is the way the envelope travels and the size is its speed in px per
     * tick (1, 2 or 3). balloonDir usually holds the same value for the balloon. envelopeYVelocity
     * is the envelope's vertical drift per tick.
     */
    static int direction;
    static int envelopeYVelocity;

    static long driftTimer = 0;
    static int bagCounter = 0;
    static int balloonX;
    static int balloonY;
    static int balloonDir;
    /**
     * The balloon's vertical drift per tick. hangBag also copies it into a new bag's dropSpeed.
     */
    static int yVelocity;

    /**
     * The building slots. Each slot is one entry in the parallel slot arrays below plus an
     * optional bonus in slotItems. A null slotSprites entry means the slot is empty.
     */
    static int slotCount = 5+2;

    static AssetLoader.Sprite slotSprites[] = new AssetLoader.Sprite[slotCount];
    static int slotTypeIds[] = new int[slotCount];
    static int slotX[] = new int[slotCount];
    static int slotY[] = new int[slotCount];
    /**
     * The number of sink ticks left for each slot. resetLevel sets it to -1, and only values above
     * 0 make the building sink.
     */
    static int slotTimer[] = new int[slotCount];

    // drop states: -1 unused, 0/1 hanging or being released,
    // 2/3 falling, 4..8 landing animation
    static int dropState[] = new int[9];
    static boolean dropHeavy[] = new boolean[9];
    static int dropX[] = new int[9];
    static int dropY[] = new int[9];
    static int dropDir[] = new int[9];
    static int dropSpeed[] = new int[9];
    /**
     * The ms time of the drop's last frame change. 0 marks a hanging bag that has not been
     * released yet, which startDrop relies on.
     */
    static long dropTime[] = new long[9];
    /**
     * The count of release blinks. -1 means the bag is not being released, and values 0..4 count
     * the blinks before it falls.
     */
    static int dropHits[] = new int[9];
    /**
     * The slot index of the building a bag landed on, or -1. While it is set, the bag follows that
     * building down.
     */
    static int dropTarget[] = new int[9];

    /**
     * The number of hangers, 2 or 3. The extra bag bonus gives 3 until extraBagTimer runs out.
     */
    static int hangerCount;
    static long extraBagTimer = 0;
    /**
     * The drop index of the bag hanging on each hanger, or -1 if the hanger is empty.
     */
    static int leftBagSlot;
    static int rightBagSlot;
    static int centerBagSlot;

    /**
     * Bonus timers, counted in ticks. heavyBagTimer makes new bags heavy. rageTimer (multi bag)
     * makes startDrop release every hanging bag and refills hangers as soon as they empty.
     */
    static long heavyBagTimer = 0;
    static long rageTimer = 0;

    /**
     * The bonus sprite sitting on each slot's building. Its delayTimer is a lifetime in ticks, its
     * frame and variant are animation counters, and its frameTimer spaces out the frame changes.
     */
    static AssetLoader.Sprite slotItems[] = new AssetLoader.Sprite[slotCount];
    /**
     * The System time in ms of the last spawnBonus call. tick calls spawnBonus again once more
     * than 5000 ms have passed.
     */
    static long bonusSpawnTime = 0;

    static boolean paused = false;

    /**
     * Loaded from /e.png only when the player leaves the game won screen. It is cleared on the
     * next key press.
     */
    static Image endImage = null;

    /**
     * Draws the left button image at x=2 and the right one 2 px in from x=176, with both bottoms
     * on y=204. Each label is centred horizontally in its button at y=184. A null label skips that
     * button. The clip is reset to the whole 176x204 area before each button is drawn.
     */
    static final void drawButtons(Graphics g, String leftLabel, String rightLabel)
    {   
        if (leftLabel != null) {
            Image img = FlyberMidlet.assetLoader.getImage(buttonImageIndex);
            int imgW = img.getWidth();
            int imgX = 2;
            int imgY = 204 - img.getHeight();
            g.setClip(0, 0, 176, 204);
            g.drawImage(img, imgX, imgY, g.TOP | g.LEFT);
            FlyberMidlet.drawText(leftLabel, imgX + (imgW - FlyberMidlet.textWidth(leftLabel)) / 2, 184, g);
        }

        if (rightLabel != null) {
            Image img = FlyberMidlet.assetLoader.getImage(buttonImageIndex + 1);
            int imgW = img.getWidth();
            int imgX = 176 - imgW - 2;
            int imgY = 204 - img.getHeight();
            g.setClip(0, 0, 176, 204);
            g.drawImage(img, imgX, imgY, g.TOP | g.LEFT);
            FlyberMidlet.drawText(rightLabel, imgX + (imgW - FlyberMidlet.textWidth(rightLabel)) / 2, 184, g);
        }
    }
    
    /**
     * Writes the game state in a fixed order that loadGame reads back field for field, so a change
     * here needs the same change there. Each slot writes its type id, or -1 when it has no sprite,
     * then x, y and timer. A bonus item then adds four ints, and a missing one writes a single -1,
     * so records vary in length.
     */
    static final void writeState(DataOutputStream out) throws IOException
    {
        out.writeInt(level);
        out.writeInt(score);
        out.writeLong(timerA);
        out.writeLong(lastBumpTime);
        out.writeLong(timerB);
        out.writeBoolean(crashed);
        out.writeInt(hitCount);
        out.writeInt(envelopeFrame);
        out.writeInt(envelopeX);
        out.writeInt(envelopeY);
        out.writeInt(direction);
        out.writeInt(envelopeYVelocity);
        out.writeLong(driftTimer);
        out.writeInt(balloonX);
        out.writeInt(balloonY);
        out.writeInt(balloonDir);
        out.writeInt(yVelocity);
        for (int i = 0; i < slotCount; ++i) {
            out.writeInt(slotSprites[i] == null ? -1 : slotTypeIds[i]);
            out.writeInt(slotX[i]);
            out.writeInt(slotY[i]);
            out.writeInt(slotTimer[i]);
            // The item's frame is not written, and loadGame picks a random one.
            if (slotItems[i] != null) {
                out.writeInt(slotItems[i].typeId);
                out.writeInt(slotItems[i].delayTimer);
                out.writeInt(slotItems[i].variant);
                out.writeInt(slotItems[i].frameTimer);
            } else out.writeInt(-1);
        }
        out.writeLong(bonusSpawnTime);
        out.writeInt(hangerCount);
        out.writeLong(extraBagTimer);
        out.writeLong(heavyBagTimer);
        out.writeLong(rageTimer);
        out.writeInt(leftBagSlot);
        out.writeInt(centerBagSlot);
        out.writeInt(rightBagSlot);
        for (int i = 0; i < 9; ++i) {
            out.writeInt(dropState[i]);
            out.writeBoolean(dropHeavy[i]);
            out.writeInt(dropX[i]);
            out.writeInt(dropY[i]);
            out.writeInt(dropDir[i]);
            out.writeInt(dropSpeed[i]);
            out.writeLong(dropTime[i]);
            out.writeInt(dropHits[i]);
            out.writeInt(dropTarget[i]);
        }
    }
    
    /**
     * With create true, opens or creates store "C" and adds the state as a new record. With create
     * false, the store must already exist, and record id 1 (the id RMS gives the first record
     * added) is overwritten. Every exception is swallowed, so a failed save leaves no trace, and
     * the store is closed in finally either way.
     */
    static final void saveRecord(boolean create)
    {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("C",create);
            ByteArrayOutputStream stateStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stateStream);
            writeState(out);
            if (create)
                rs.addRecord(stateStream.toByteArray(),0,stateStream.toByteArray().length);
            else {
                rs.setRecord(1,stateStream.toByteArray(),0,stateStream.toByteArray().length);
                
                // level becomes 16 when keyPressed moves past maxLevel, so saving then clears the
                // continue option.
                MainCanvas.canContinue = (level != 16); // 16 is end code
                MainCanvas.saveSettings();
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) try { rs.closeRecordStore(); } catch (Exception e) {};
        }
    }
    
    /**
     * Reads back the record written by writeState, taking the first record the enumeration
     * returns. If anything fails, such as a missing store or a short record, okay becomes false.
     * The finally block then adds a new record holding the current fields and restarts at level 1
     * with score 0.
     */
    static final void loadGame()
    {
        boolean okay = true;   
        RecordStore rs = null;
        RecordEnumeration re;
        try {
            rs = RecordStore.openRecordStore("C",false); 

            re = rs.enumerateRecords(null,null,false);
            byte[] recData = rs.getRecord(re.nextRecordId());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recData));

            level = in.readInt();
            score = in.readInt();
            timerA = in.readLong();
            lastBumpTime = in.readLong();
            timerB = in.readLong();
            crashed = in.readBoolean();
            hitCount = in.readInt();
            envelopeFrame = in.readInt();
            envelopeX = in.readInt();
            envelopeY = in.readInt();
            direction = in.readInt();
            envelopeYVelocity = in.readInt();
            driftTimer = in.readLong();
            balloonX = in.readInt();
            balloonY = in.readInt();
            balloonDir = in.readInt();
            yVelocity = in.readInt();

            for (int i = 0; i < slotCount; ++i) {
                slotTypeIds[i] = in.readInt();
                slotSprites[i] = null;
                // Slot sprites are fetched again from the asset loader by their saved type id,
                // because only the id was stored.
                if (slotTypeIds[i] != -1) slotSprites[i] = FlyberMidlet.assetLoader.getSprite(slotTypeIds[i]);
                slotX[i] = in.readInt();
                slotY[i] = in.readInt();
                slotTimer[i] = in.readInt();
                int typeId = in.readInt();
                slotItems[i] = null;
                if (typeId != -1) {
                    slotItems[i] = FlyberMidlet.assetLoader.getSprite(typeId);
                    slotItems[i].typeId = typeId;
                    slotItems[i].delayTimer = in.readInt();
                    slotItems[i].variant = in.readInt();
                    slotItems[i].frameTimer = in.readInt();
                    // The frame was not saved, so the animation resumes at a random frame.
                    slotItems[i].frame = FlyberMidlet.randomByte(8);
                }
            }
            bonusSpawnTime = in.readLong();
            hangerCount = in.readInt();
            extraBagTimer = in.readLong();
            heavyBagTimer = in.readLong();
            rageTimer = in.readLong();
            leftBagSlot = in.readInt();
            centerBagSlot = in.readInt();
            rightBagSlot = in.readInt();
            
            for (int i = 0; i < 9; ++i) {                
                dropState[i] = in.readInt();
                dropHeavy[i] = in.readBoolean();
                dropX[i] = in.readInt();
                dropY[i] = in.readInt();
                dropDir[i] = in.readInt();
                dropSpeed[i] = in.readInt();
                dropTime[i] = in.readLong();
                dropHits[i] = in.readInt();
                dropTarget[i] = in.readInt();
            }

            paused = false;
            
        } catch (Exception e) {
            okay = false;
        } finally {

            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {};
            
            // saveRecord(true) runs before score and level are reset, so the new record holds
            // whatever the fields held when the failure happened.
            if (!okay) {
                saveRecord(true);
                score = 0;
                level = 1;
                resetLevel(); 
            }
        }
    }

    static int envelopeW;
    static int bagWidth;
    static int bagHeight;
    static AssetLoader.Sprite envelope;
    static AssetLoader.Sprite balloonSprite;
    static AssetLoader.Sprite bagSprite;
    static AssetLoader.Sprite aimSprite;
    static int envelopeH;
    static int balloonW;
    static int balloonH;

    BalloonGame()
    {
        envelope = FlyberMidlet.assetLoader.getSprite(envelopeImageIndex);
        // The envelope image holds 4 frames side by side and the balloon image 2.
        envelopeW = envelope.image.getWidth() / 4;
        envelopeH = envelope.image.getHeight();
        
        balloonSprite = FlyberMidlet.assetLoader.getSprite(balloonImageIndex);
        balloonW = balloonSprite.image.getWidth() / 2;
        balloonH = balloonSprite.image.getHeight();
        bagSprite = FlyberMidlet.assetLoader.getSprite(bagImageIndex);
        bagWidth = bagSprite.image.getWidth();
        // The bag image holds bagFrames frames stacked vertically, so one frame is the height
        // divided by 9.
        bagHeight = bagSprite.image.getHeight() / bagFrames;
        aimSprite = FlyberMidlet.assetLoader.getSprite(aimImageIndex);
        
        loadGame();
        
        // Whatever loadGame restored, play always starts at level 1 with score 0 and two bags.
        // The null state lets showNotify choose between the help screen and pause.
        state = nullStateId;
        level = 1;
        score = 0;
        hangerCount = 2;            
        resetLevel();

        setFullScreenMode(true);
    }

    /**
     * Drops the references to the shared sprites and the slot sprites so the garbage collector can
     * reclaim them, then asks it to run.
     */
    void release()
    {
        envelope = null;
        balloonSprite = null;
        bagSprite = null;
        aimSprite = null;
        for (int i = 0; i < slotCount; ++i) {
            slotSprites[i] = null;
            slotItems[i] = null;
        }
        System.gc();
    }

    /**
     * Returns the bonus type ids unlocked at the current level, or null at level 1 or when the
     * random check fails. Level 2 gives {22, 28}. Level 3 adds 25, 26 and 24. Level 4 and above
     * adds 23 and 27, for 7 entries. The array size is counted first so that it matches the ids
     * filled in below.
     */
    static final int[] pickPowerUps()
    {
        int[] buffer;
        int variations = 0;

        if (level > 1) {
            if (FlyberMidlet.randomByte(10) > 6) {

                if (level >= 2) variations += 2;
                if (level >= 3) variations += 3;
                if (level >= 4) variations += 2;
            }
        }

        if (variations > 0) {
            int idx = 0;
            buffer = new int[variations];
                   
            if (level >= 2) {
                buffer[idx++] = 22; buffer[idx++] = 28;
            }

            if (level >= 3) {
                buffer[idx++] = 25; buffer[idx++] = 26; buffer[idx++] = 24;
            }

            if (level >= 4) {
                buffer[idx++] = 23; buffer[idx++] = 27;
            }

            return buffer;
        } else return null;
    }

    /**
     * Builds a new row of buildings and resets bags, crash state and the envelope. maxYOffset
     * grows with level: level 1 gives 1*100/15 = 6 and level 15 gives 100. It sets how far
     * buildings rise and how low the envelope starts.
     */
    static final void resetLevel()
    {
        int maxYOffset = level * 100 / maxLevel;
        int spacerX = 7;

        // Slots are laid out left to right from x=7. Each one starts a small random step past
        // spacerX, and spacerX then moves by the building width plus a gap of 3 px or more.
        for (int i = 0; i < slotCount; ++i) {
            slotItems[i] = null;
            slotSprites[i] = null;
            slotTimer[i] = -1;

            byte slotIdx = FlyberMidlet.randomByte(buildingTypes.length - 1);
            int typeIdx = buildingTypes[slotIdx];

            AssetLoader.Sprite spr = FlyberMidlet.assetLoader.getSprite(typeIdx);
            int randomX = spacerX + FlyberMidlet.randomByte(3);

            slotX[i] = randomX;
            spacerX += spr.image.getWidth() + 3 + FlyberMidlet.randomByte(5);

            // A slot keeps its building only while the next start position stays under 169. Later
            // slots stay empty, so the row ends near the right edge and the empty slots are not
            // counted when tick checks for a finished level.
            if (spacerX < 169) {
                int[] pieces = pickPowerUps();

                if (pieces != null) {
                    int powerIdx = pieces[FlyberMidlet.randomByte(pieces.length - 1)];
                    slotItems[i] = FlyberMidlet.assetLoader.getSprite(powerIdx);
                    slotItems[i].frame = FlyberMidlet.randomByte(8);
                    slotItems[i].typeId = powerIdx;
                    // The lifetime is turned from ms into 25 ms ticks. 5000 ms gives 200 ticks,
                    // and the random part can only add to it.
                    slotItems[i].delayTimer = (5000 + Math.abs(FlyberMidlet.randomUpTo(2000)))/25;
                    slotItems[i].variant = FlyberMidlet.randomByte(8);
                    slotItems[i].frameTimer = 0;
                }

                // The random rise is limited to at least 30% of the building height, or maxYOffset
                // percent when that is larger. A 40 px building at level 1 gives 40*30/100 = 12.
                int varHeight = spr.image.getHeight() * Math.max(30, maxYOffset) / 100;

                slotSprites[i] = spr; slotTypeIds[i] = typeIdx;
                // slotY is the building's top. At least min(maxYOffset/2, height) px show above
                // y=204. At level 1 that is 3 px, while at level 15 a 40 px building shows in full
                // because min(50, 40) = 40.
                slotY[i] = 204 - Math.max(Math.min(maxYOffset / 2, spr.image.getHeight()), FlyberMidlet.randomByte(varHeight));
            }
        }

        envelopeFrame = 0;

        crashed = false;
        hitCount = -1;

        for (int i = 0; i < 9; ++i) {
            dropState[i] = -1;
            dropHits[i] = -1;
            dropTarget[i] = -1;
            dropHeavy[i] = false;
        }
        leftBagSlot = centerBagSlot = rightBagSlot = -1;
        balloonDir = -1;
        yVelocity = 0;
        direction = -1;
        envelopeYVelocity = 0;
        // The envelope starts lower on higher levels: level 15 gives 100/5 = 20.
        envelopeY = maxYOffset / 5;

        // Speed 0 places the envelope on its entry side without lowering it. direction is -1 here,
        // so it enters from x=176.
        startCrossing(0);
        paused = false;
    }

    /**
     * Every few seconds, each slot that has a building but no bonus may get one from the set
     * pickPowerUps returns. The lifetime starts at 4000 ms, which is 160 ticks, instead of the
     * 5000 ms resetLevel uses.
     */
    static final void spawnBonus()
    {
        int[] pickSet = pickPowerUps();
        if (pickSet != null) {
            int variant;

            for (int i = 0; i < slotCount; ++i) {

                if (slotSprites[i] != null && slotItems[i] == null && FlyberMidlet.randomByte(10) > 7) {

                    variant = pickSet[FlyberMidlet.randomByte(pickSet.length - 1)];
                    slotItems[i] = FlyberMidlet.assetLoader.getSprite(variant);
                    slotItems[i].frame = FlyberMidlet.randomByte(8);
                    slotItems[i].typeId = variant;
                    slotItems[i].delayTimer = (4000 + Math.abs(FlyberMidlet.randomUpTo(2000)))/25;
                    slotItems[i].variant = FlyberMidlet.randomByte(8);
                    slotItems[i].frameTimer = 0;
                }
            }
        }

    }

    static final void setState(int newState)
    {
        if (state == newState) return;
        state = newState;
    }
    
    /**
     * Lowers the envelope by speedPlus and restarts it just off-screen on the side it flies in
     * from, at speed 1. Bags that are still hanging are moved along and empty hangers are
     * refilled. If the lower position would no longer fit above the bottom edge, the level fails
     * instead.
     */
    static final void startCrossing(int speedPlus)
    {
        // The envelope is lowered only if its new top plus its own height and the balloon's height
        // stays above y=204. Otherwise the level fails.
        if (envelopeY + speedPlus < 204 - envelopeH - balloonH) {

            envelopeY += speedPlus;
            // The speed goes back to 1 while the sign is kept, and the bags still hanging get the
            // same sideways step.
            decelerate();
            
            if (direction > 0) {
                envelopeX = -envelopeW;
                balloonDir = direction = 1;
            } if (direction < 0) {
                envelopeX = 176;
                balloonDir = direction = -1;
            }
            // The balloon is centred under the envelope and overlaps its bottom by 5 px.
            balloonX = envelopeX + (envelopeW - balloonW) / 2;
            balloonY = envelopeY + envelopeH - 5;
                   
            if (leftBagSlot == -1) hangBag();
            else {
                // A bag that is still hanging is moved to the new hanger position. Its release
                // timing fields are left as they were.
                dropState[leftBagSlot] = 0;
                dropX[leftBagSlot] = balloonX - bagWidth / 2;
                dropY[leftBagSlot] = balloonY + balloonH/2 + 1; 
                dropHeavy[leftBagSlot] = heavyBagTimer > 0;
            }
    
            if (centerBagSlot == -1) hangBag();
            else {
                dropState[centerBagSlot] = 0;
                // The center hanger sits at the balloon's right edge and the right hanger under
                // its middle, each 1 px lower than the one before.
                dropX[centerBagSlot] = balloonX + balloonW - bagWidth / 2;
                dropY[centerBagSlot] = balloonY + balloonH/2 + 2; 
                dropHeavy[centerBagSlot] = heavyBagTimer > 0;
            }
            if (hangerCount == 3) {
                if (rightBagSlot == -1) hangBag();
                else {
                    dropState[rightBagSlot] = 0;
                    dropX[rightBagSlot] = balloonX + (balloonW - bagWidth) / 2;
                    dropY[rightBagSlot] = balloonY + balloonH/2 + 3; 
                    dropHeavy[rightBagSlot] = heavyBagTimer > 0;
                }
            }

        } else setState(levelFailedStateId);
    }

    /**
     * Hangs one new bag from the first free drop slot on the first empty hanger, in the order
     * left, center, then right (right only with 3 hangers). It does nothing if every hanger is full
     * or all 9 drops are in use.
     */
    static final void hangBag()
    {
        for (int i = 0; i < 9; ++i) {
            if (dropState[i] != -1) continue;
            if (leftBagSlot == -1) {
                leftBagSlot = i;
                dropX[leftBagSlot] = balloonX - bagWidth / 2;
                dropY[leftBagSlot] = balloonY + balloonH/2 + 1; 
            } else if (centerBagSlot == -1) {
                centerBagSlot = i;
                dropX[centerBagSlot] = balloonX + balloonW - bagWidth / 2;
                dropY[centerBagSlot] = balloonY + balloonH/2 + 2; 
            } else if (hangerCount == 3 && rightBagSlot == -1) {
                rightBagSlot = i;
                dropX[rightBagSlot] = balloonX + (balloonW - bagWidth) / 2;
                dropY[rightBagSlot] = balloonY + balloonH/2 + 3; 
            } else break;

            dropState[i] = 0;
            dropDir[i] = balloonDir;
            dropSpeed[i] = yVelocity;
            dropHeavy[i] = heavyBagTimer > 0;
            // A dropTime of 0 marks the bag as hanging and not yet released, which is the case
            // startDrop looks for.
            dropTime[i] = 0;
            dropHits[i] = -1;
            dropTarget[i] = -1;
            break;
        }
    }

    /**
     * Releases the first hanging bag that is not already being released, scanning drop indexes
     * from 0, not hanger order. Setting dropHits to 0 starts the release blinks in tick. During
     * the multi bag bonus the loop continues and releases every such bag.
     */
    static final void startDrop()
    {
        for (int i = 0; i < 9; ++i) {
            if (dropState[i] != 0 || dropTime[i] != 0) continue;
            dropState[i] = 1;
            dropTime[i] = System.currentTimeMillis();
            dropHits[i] = 0;
            // with the multi bag bonus every hanging bag is released
            if (rageTimer == 0) break;
        }
    }

    /**
     * Sets the speed to 2 in the current travel direction and moves the hanging bags with it.
     * Falling bags keep their own dropDir.
     */
    static final void accelerate()
    {
        balloonDir = (direction > 0) ? 2 : -2;
        direction = balloonDir;

        if (leftBagSlot != -1) dropDir[leftBagSlot] = balloonDir;
        if (centerBagSlot != -1) dropDir[centerBagSlot] = balloonDir;
        if (rightBagSlot != -1) dropDir[rightBagSlot] = balloonDir;
    }

    /**
     * Sets the speed back to 1 in the current travel direction, again moving only the hanging
     * bags.
     */
    static final void decelerate()
    {
        balloonDir = (direction > 0) ? 1 : -1;
        direction = balloonDir;

        if (leftBagSlot != -1) dropDir[leftBagSlot] = balloonDir;
        if (centerBagSlot != -1) dropDir[centerBagSlot] = balloonDir;
        if (rightBagSlot != -1) dropDir[rightBagSlot] = balloonDir;
    }

    /**
     * The building image indexes resetLevel picks from at random: houseImageIndex, gridImageIndex
     * and blockImageIndex.
     */
    static final int buildingTypes[] = new int[]{7, 8, 6};
    /**
     * One frame. If tick and repaint took 10 ms, the thread sleeps 15 ms, so each frame takes at
     * least 25 ms and the tick-based timers last at least that long per count. In the pause state
     * the frame is not queued again, so the loop stops until keyPressed queues it. In the game won
     * state nothing runs.
     */
    public void run() {
        if (state==gameWonStateId) return;            
        if (state!=pauseStateId) {
            long t = System.currentTimeMillis();
            tick();
            repaint();
            t = System.currentTimeMillis() - t;
            if (t < 25) try {Thread.sleep(25-t);} catch (Exception e) {}
            Display.getDisplay(FlyberMidlet.instance).callSerially(this);
        }            
    }
    
    /**
     * Advances the game by one frame. Building sinking, bonus lifetimes and bag animations run in
     * every state that reaches tick. Envelope and balloon movement, crossings, collisions and
     * bonus spawns run only in the level state.
     */
    final void tick()
    {
        long t = System.currentTimeMillis();

        int remains = 0;
        // Each tick a sinking building drops 1 px and adds 1 point. Once its top passes y=199 it
        // is removed together with its bonus.
        for (int i = 0; i < slotCount; ++i) {

            if (slotSprites[i] != null && slotTimer[i] > 0) {

                ++score;
                --slotTimer[i];
                ++slotY[i];

                if (slotY[i] > 199) {
                    slotSprites[i] = null;
                    slotItems[i] = null;
                }
            }
            // remains counts the buildings still standing after this tick's sinking.
            if (slotSprites[i] != null) ++remains;
            if (slotItems[i] == null) continue;

            // A bonus disappears when its lifetime reaches 0.
            if (slotItems[i].delayTimer > 0)
                --slotItems[i].delayTimer;
            else slotItems[i] = null;

            if (slotItems[i] == null) continue;

            // frameTimer is reset to 2, so the frame and variant advance once every 3 ticks.
            if (slotItems[i].frameTimer > 0)
                --slotItems[i].frameTimer;
            else {
                slotItems[i].frame = (slotItems[i].frame < 7) ? slotItems[i].frame + 1 : 0; // 8 anim frames
                slotItems[i].variant = (slotItems[i].variant < 7) ? slotItems[i].variant + 1 : 0;
                slotItems[i].frameTimer = 2;
            }
        }

        // When no buildings are left the level is complete. setState does nothing on later ticks.
        if (remains == 0) {
            setState(levelCompleteStateId); if (!paused) repaint();
        }

        // drops
        for (int i = 0; i < 9; ++i) {
            if (dropState[i] > -1) {
                
                // Every active drop moves sideways by its dropDir. One that goes more than
                // envelopeW + bagWidth past either edge is freed.
                dropX[i] += dropDir[i]; 
                if (dropX[i] < -(envelopeW + bagWidth) || dropX[i] > (176 + envelopeW + bagWidth)) dropState[i] = -1;
                
                if (dropTarget[i] > -1) {
                    // a landed bag sinks with its building
                    int target = dropTarget[i];
                    if (slotSprites[target] == null) dropState[i] = -1;
                    else {
                        dropY[i] = slotY[target] + 2 - bagHeight;
                        if (dropY[i] > 204) dropState[i] = -1;
                    }
                } else dropY[i] += dropSpeed[i];
            }

            // Release blinks: every 120 ms a released bag swaps between frames 0 and 1. After 5
            // swaps, about 600 ms, it leaves its hanger and starts to fall.
            if (dropHits[i] > -1 && t - dropTime[i] > 120) {
                dropState[i] = (dropState[i] == 0) ? 1 : 0;
                ++dropHits[i];
                // The hanger becomes free, and during the multi bag bonus it gets a new bag at
                // once. The falling bag starts 3 px higher at speed 1 and moves sideways with the
                // envelope's current direction.
                if (dropHits[i] > 4) {
                    if (leftBagSlot == i) {
                        leftBagSlot = -1;
                        if (rageTimer > 0) hangBag();
                    }
                    if (centerBagSlot == i) {
                        centerBagSlot = -1;
                        if (rageTimer > 0) hangBag();
                    }
                    if (rightBagSlot == i) {
                        rightBagSlot = -1;
                        if (rageTimer > 0) hangBag();
                    }
                    dropHits[i] = -1;
                    dropState[i] = 2;
                    dropY[i] -= 3;
                    dropSpeed[i] = 1;
                    dropDir[i] = direction;
                }
                dropTime[i] = t;
            }

            // Falling bags swap frames 2 and 3 every 120 ms and gain 1 px per tick of fall speed
            // each time, up to 5.
            if ((dropState[i] == 2 || dropState[i] == 3) && t - dropTime[i] > 120) {
                dropState[i] = (dropState[i] == 2) ? 3 : 2;
                dropSpeed[i] = Math.min(dropSpeed[i] + 1, 5);
                dropTime[i] = t;
            }

            // Landing frames 4 to 8 each last 120 ms, and then the drop slot is freed.
            if (dropState[i] > 3 && t - dropTime[i] > 120) {
                if (dropState[i] < 8) ++dropState[i];
                else dropState[i] = -1;
                dropTime[i] = t;
            }
        }

        if (state == levelStateId) {

            envelopeX += direction;
            // envelopeYVelocity moves the envelope vertically, yVelocity the balloon.
            envelopeY += envelopeYVelocity;
            // After a crash, once hitCount is above 1, the balloon slows to 1 px per tick in its
            // direction while the envelope keeps its speed.
            balloonX += (crashed) ? (hitCount > 1 ? (balloonDir > 0 ? 1 : -1) : balloonDir) : balloonDir;
            balloonY += yVelocity;

            // Fails the level once the envelope is above the top and the balloon is below the
            // bottom edge.
            if (envelopeY + envelopeH < 0 && balloonY > 204 && state != gameWonStateId) {
                setState(levelFailedStateId); if (!paused) repaint();
            }
            
            if (!crashed) {
                // Once the envelope has left the screen in its travel direction, it re-enters from
                // the other side 8 px lower.
                if (direction < 0 && envelopeX < -envelopeW) startCrossing(8);
                if (direction > 0 && envelopeX > 176) startCrossing(8);

            }
            // Crash step every 200 ms: the envelope frame and aim frame advance up to 3, the
            // envelope rises at up to 5 px per tick, the balloon falls at up to 5, and loose bags
            // stop drifting sideways.
            if (crashed && t - lastBumpTime > 200) {
                if (envelopeFrame < 3) ++envelopeFrame;
                if (hitCount < 3) ++hitCount;
                envelopeYVelocity = Math.max(envelopeYVelocity - 1, -5);
                yVelocity = Math.min(yVelocity + 1, 5);
                for (int i = 0; i < 9; ++i) {
                    if (dropState[i] > -1) {
                        dropDir[i] = 0;
                        dropSpeed[i] = Math.min(dropSpeed[i] + 1, 5);
                    }
                }
                lastBumpTime = t;
            }

            // When all hangers are empty and nothing has crashed, the envelope speeds up to 3 px
            // per tick. Empty hangers are filled again only by startCrossing or a bonus.
            if (!crashed && leftBagSlot == -1 && centerBagSlot == -1 && rightBagSlot == -1) {
                if (direction > 0) balloonDir = direction = 3;
                if (direction < 0) balloonDir = direction = -3;
            }

            // Collisions are skipped once crashed, so a crash cannot be counted twice.
            if (!crashed) checkCollisions();
            // driftTimer counts ticks. When it runs out, the vertical drift from the speed bonuses
            // stops and hanging bags stop moving with it.
            if (!crashed && driftTimer > 0) {
                driftTimer -= 1;
                if (driftTimer < 1) {
                    envelopeYVelocity = 0; yVelocity = 0;
                    if (leftBagSlot != -1) dropSpeed[leftBagSlot] = 0;
                    if (centerBagSlot != -1) dropSpeed[centerBagSlot] = 0;
                    if (rightBagSlot != -1) dropSpeed[rightBagSlot] = 0;
                }
            }

            // Bonus spawning uses wall-clock ms and not ticks.
            if (t - bonusSpawnTime > 5000) {
                spawnBonus();
                bonusSpawnTime = t;
            }
        }

        // update timers
        if (extraBagTimer > 0) {
            --extraBagTimer;
            // The third hanger lasts only while extraBagTimer runs. A bag still on it keeps its
            // slot until it drops.
            if (extraBagTimer < 1) hangerCount = 2;
        }
        // When heavyBagTimer reaches 0, only bags hung later become normal. Bags that are already
        // heavy stay heavy.
        if (heavyBagTimer > 0) --heavyBagTimer;
        if (rageTimer > 0) --rageTimer;
    }

    /**
     * Tests each building in slot order. The first building that touches the envelope or the
     * balloon sets the crash and stops the scan. Otherwise each falling bag, in state 2 or 3, is
     * tested against the building. A landing on the roof sinks the building and collects its
     * bonus.
     */
    final static void checkCollisions()
    {
        Rect envelopeRect = envelope.bounds(envelopeX, envelopeY);
        Rect balloonRect = balloonSprite.bounds(balloonX, balloonY);
        
        for (int i = 0; i < slotCount; ++i) {
            if (slotSprites[i] == null) continue;
            Rect buildingRect = slotSprites[i].bounds(slotX[i], slotY[i]);
            if (buildingRect.intersects(envelopeRect)) {
                // The building touched the envelope sprite. hitCount 0 starts the aim overlay.
                // lastBumpTime 0 makes the first crash step run on the next tick.
                lastBumpTime = 0; crashed = true; hitCount = 0;
                break;
            } else if (buildingRect.intersects(balloonRect)) {
                lastBumpTime = 0; crashed = true;
                break;
            } else for (int j = 0; j < 9; ++j) {
                if ((dropState[j] != 2 && dropState[j] != 3)) continue;
                Rect bagRect = new Rect(dropX[j], dropY[j], bagWidth, bagHeight);
                if (buildingRect.intersects(bagRect)) {

                    // If the bag's bottom is more than 5 px below the building's top, it struck
                    // the side. For example, bottom at top + 8 is a side hit and top + 3 is a
                    // landing. A side hit stops sideways motion and starts the landing frames, but
                    // with no target the bag keeps falling straight down.
                    if (bagRect.bottom() > buildingRect.top + 5) {
                        dropDir[j] = 0;
                        dropState[j] = 4;
                    } else {
                        // the bag lands on the building and pushes it down
                        dropSpeed[j] = 0;
                        dropTarget[j] = i;
                        dropDir[j] = 0;
                        dropState[j] = 4;
                        // The sink time is replaced, not added. A second landing while the
                        // building is still sinking restarts the count at 5 or 12.
                        slotTimer[i] = dropHeavy[j] ? heavySinkSteps : normalSinkSteps;

                        if (slotItems[i] != null) {

                            switch (slotItems[i].typeId) {
                            case scoreBonusType:
                                // Points scale with level: level 3 adds 60.
                                score += level * 20;
                                break;
                            case heavyBagType:
                                // 240 ticks of heavy bags. Like extraBagTimer, this is at least 6
                                // s at 25 ms per tick.
                                heavyBagTimer = 10*24;
                                break;
                            // The third hanger stays empty until startCrossing or the multi bag
                            // bonus hangs a bag on it.
                            case extraBagType:
                                extraBagTimer = 240;
                                hangerCount = 3;
                                break;
                            case speedUpType:
                                // 16 ticks of downward drift for the envelope, the balloon and
                                // hanging bags. The slow down case below drifts them up for 24
                                // ticks.
                                driftTimer = 4*4;
                                envelopeYVelocity = 1;
                                yVelocity = 1;
                                
                                if (leftBagSlot != -1) dropSpeed[leftBagSlot] = 1;
                                if (centerBagSlot != -1) dropSpeed[centerBagSlot] = 1;
                                if (rightBagSlot != -1) dropSpeed[rightBagSlot] = 1;
                                break;
                            case slowDownType:
                                // The upward drift is only applied when balloonY + balloonH is
                                // above 10.
                                if (balloonY + balloonH > 10) {
                                    driftTimer = 6*4;
                                    envelopeYVelocity = -1;
                                    yVelocity = -1;
                                    
                                    if (leftBagSlot != -1) dropSpeed[leftBagSlot] = -1;
                                    if (centerBagSlot != -1) dropSpeed[centerBagSlot] = -1;
                                    if (rightBagSlot != -1) dropSpeed[rightBagSlot] = -1;
                                }
                                break;
                            // Fills the empty hangers, resets the speed to 1 and starts 120 ticks
                            // in which startDrop releases every hanging bag.
                            case multiBagType:
                                if (leftBagSlot == -1) hangBag();
                                if (centerBagSlot == -1) hangBag();
                                if (hangerCount == 3) { if (rightBagSlot == -1) hangBag(); }
                                decelerate();
                                rageTimer = 120;
                                break;
                            // The envelope turns to speed 1 in the opposite direction. The next
                            // crossing starts when it leaves the screen on that side.
                            case reverseBonusType:
                                if (direction > 0) {
                                    direction = -1;
                                    decelerate();
                                } else if (direction < 0) {
                                    direction = 1;
                                    decelerate();
                                }
                                break;
                            }
                                
                            // Only a landing on the roof collects a bonus, and each bonus can be
                            // collected once.
                            slotItems[i] = null;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * While MainCanvas.helpCount is at most 6, the first showing displays the help screen. Every
     * later showing, or return to the canvas, pauses the game, but the help, level end and end
     * screens stay.
     */
    protected void showNotify()
    {
        if (state==nullStateId&&MainCanvas.helpCount<=helpLevelLimit) {
            // The help arrow images are loaded before the help screen paints them. Leaving help
            // unloads them again.
            FlyberMidlet.assetLoader.loadGroup(helpArrowImageIndex);
            state=loadStateId;
        } else if (state==nullStateId || state==levelStateId || state==pauseStateId) {
            FlyberMidlet.assetLoader.unloadGroup(helpArrowImageIndex);
            state=pauseStateId;
        }
    }

    protected void hideNotify()
    {
        // Going to the background pauses a level in play. The help, level end and end screens stay
        // until a key is pressed.
        if (state==levelStateId) state=pauseStateId; // pause            
    }
    
    public void paint(Graphics g)
    {
        // The help screen: a filled background, then the case chosen by type. type is 2 here,
        // which draws the help arrow image centred at y=30 and one line of text at y=95.
        if (state==loadStateId) {
            int screenWidth = getWidth();
            int screenHeight = getHeight();
            g.setColor(0x50302D);
            g.fillRect(0,0,screenWidth,screenHeight);
            g.setColor(0);
            byte type=2;

            switch (type) {
            case 1: {
                    int txtY=4;
                    FlyberMidlet.drawCenteredText("your demanding girlfriend",txtY,g,this);txtY+=14;
                    FlyberMidlet.drawCenteredText("decided that if you want",txtY,g,this);txtY+=14;
                    FlyberMidlet.drawCenteredText("her to sleep in your flat",txtY,g,this);txtY+=14;
                    FlyberMidlet.drawCenteredText("she wants to see the moon",txtY,g,this);txtY+=14;
                    FlyberMidlet.drawCenteredText("from her bed. your only",txtY,g,this);txtY+=14;
                    FlyberMidlet.drawCenteredText("chance is to get into",txtY,g,this);txtY+=14;
                    FlyberMidlet.drawCenteredText("the ballon, load it with",txtY,g,this);txtY+=14;
                    FlyberMidlet.drawCenteredText("sand filled bags, and try",txtY,g,this);txtY+=14;
                    FlyberMidlet.drawCenteredText("to push every block into",txtY,g,this);txtY+=14;
                    FlyberMidlet.drawCenteredText("to the ground before",txtY,g,this);txtY+=14;
                    FlyberMidlet.drawCenteredText("the moonrise...",txtY,g,this);
                } break;
            case 2:
                    int txtY=10;
                    FlyberMidlet.drawCenteredText(" ",txtY,g,this);

                    g.setClip(0, 0, getWidth(), getHeight());
                    g.drawImage(FlyberMidlet.assetLoader.getImage(helpArrowImageIndex), getWidth() / 2, 30, g.TOP | g.HCENTER);

                    FlyberMidlet.drawCenteredText("\u6309 5 \u53f7\u952e\u8fdb\u5165", 95, g, this);
                    break;

            case 3: {
                    txtY=14;
                    FlyberMidlet.drawText("tip: use left-key or 4,",4,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("right-key or 6 to",4,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("speed up/down balloon",4,txtY,g);txtY+=14;
                    
                    FlyberMidlet.drawText("\u5956\u91d1:",4,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("C - add extra points",14,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("to score",34,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("D - reverse fly,",14,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("turns direction",34,txtY,g);
                } break;
            case 4: {
                    txtY=14;
                    FlyberMidlet.drawText("\u5956\u91d1:", 4, txtY, g);
                    txtY += 14;
                    FlyberMidlet.drawText("G - move balloon down",14,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("B - move balloon up",14,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("F - add one bag",14,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("you can drop",34,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("3 bags",34,txtY,g);
                } break;
            case 5: {
                    txtY=14;
                    FlyberMidlet.drawText("\u5956\u91d1:",4,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("E - heavier bags,",14,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("push buildings",34,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("more down",34,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("A - multi bags",14,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("let fly all bags",34,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("instead of one",34,txtY,g);
                } break;
            case 6: {
                    txtY=4;
                    FlyberMidlet.drawText("if you fail in the level,",4,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("you can play level it again",4,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("but it will take half",4,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("of the played score...",4,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("please, visit our web site",4,txtY,g);txtY+=14;
                    FlyberMidlet.drawText("www.games.example",4,txtY,g);
                } break;
            }
            return;
        }

        // The end screen draws only when /e.png loaded. Otherwise the canvas is left as it was.
        if (state == endImageStateId) {
            if (endImage!=null) {
                System.out.println("endimage");
                g.drawImage(endImage,0,0,g.TOP | g.LEFT);
                              
                int txtY=10;
                FlyberMidlet.drawCenteredText("\u4f60\u5b8c\u6210\u4e86",txtY,g,this);txtY+=14;
                
                FlyberMidlet.drawCenteredText("\u4f60\u7684\u4efb\u52a1",txtY,g,this);txtY+=14;
                FlyberMidlet.drawCenteredText("\u73b0\u5728\u90a3\u91cc\u4e3a\u4f60",txtY,g,this);txtY+=14;
                FlyberMidlet.drawCenteredText("\u51c6\u5907\u4e86\u4e30\u539a\u7684",txtY,g,this);txtY+=14;
                FlyberMidlet.drawCenteredText("\u5956\u54c1",txtY,g,this);txtY+=14;
                FlyberMidlet.drawCenteredText("\u795d\u4f60\u597d\u8fd0",txtY,g,this);txtY+=14;
                
                FlyberMidlet.drawCenteredText("\u6309\u4efb\u610f\u952e",190,g,this);
            }
            return;
        }
        // In every remaining state the background covers the whole canvas first.
        g.drawImage(FlyberMidlet.assetLoader.getImage(bgImageIndex),0, 0, g.TOP | g.LEFT);

        if (state == gameWonStateId) {
                System.out.println("endimage");
                int txtY=10;
                FlyberMidlet.drawCenteredText("\u606d\u559c!",txtY,g,this);txtY+=14;
                FlyberMidlet.drawCenteredText("",txtY,g,this);txtY+=14;
                FlyberMidlet.drawCenteredText("",txtY,g,this);txtY+=14;
                FlyberMidlet.drawCenteredText("\u606d\u559c",txtY,g,this);txtY+=14;
                FlyberMidlet.drawCenteredText("",txtY,g,this);txtY+=14;
                FlyberMidlet.drawCenteredText("",txtY,g,this);txtY+=14;
                FlyberMidlet.drawCenteredText("",txtY,g,this);
                
                FlyberMidlet.drawCenteredText("\u6309\u4efb\u610f\u952e",190,g,this);

            return;
        }
        
        int frameW;int frameH;
        
        // Each building is drawn inside its own clip. Its bonus is drawn above it as one frame of
        // a sprite sheet of columns x rows, chosen by shifting the sheet left by frame widths. An
        // axle strip of 8 frames uses the same frame index.
        for (int i = 0; i < slotCount; ++i) {
            if (slotSprites[i] == null) continue;
            int drawX = slotX[i];
            int drawY = slotY[i];
            g.setClip(drawX, drawY, slotSprites[i].image.getWidth(), slotSprites[i].image.getHeight());
            g.drawImage(slotSprites[i].image, drawX, drawY, g.TOP | g.LEFT);
            if (slotItems[i] != null) {
                frameW = slotItems[i].image.getWidth() / slotItems[i].columns;
                frameH = slotItems[i].image.getHeight() / slotItems[i].rows;
                int frameX = slotX[i] + (slotSprites[i].image.getWidth() - frameW) / 2;
                int frameY = slotY[i] - frameH + slotSprites[i].typeId-3;
                g.setClip(frameX, frameY, frameW, frameH);
                g.drawImage(slotItems[i].image, frameX - slotItems[i].frame * frameW, frameY, g.TOP | g.LEFT);
            
                Image axleImage = FlyberMidlet.assetLoader.getImage(axleImageIndex);
                int axleW = axleImage.getWidth()/8;
                int axleH = axleImage.getHeight();

                int axleX = slotX[i]+(slotSprites[i].image.getWidth()-axleW)/2;
                int axleY = slotY[i] - axleH + slotSprites[i].typeId;
                g.setClip(axleX,axleY,axleW,axleH);
                g.drawImage(axleImage,axleX-slotItems[i].frame*axleW,axleY,g.TOP | g.LEFT);
            }
        }
        // The envelope, balloon, bags and aim are drawn only while playing or paused. The
        // end-of-level screens show just the buildings, the score and their text.
        if (state == levelStateId || state == pauseStateId) {

            g.setClip(envelopeX, envelopeY, envelopeW, envelopeH);
            // The envelope strip holds 4 frames side by side. envelopeFrame picks one by shifting
            // the image left under the clip.
            g.drawImage(envelope.image, envelopeX - envelopeFrame * envelopeW, envelopeY, g.TOP | g.LEFT);
            
            g.setClip(0, 0, getWidth(), getHeight());
            // The clip is only balloonW wide, so only the left of the balloon image's two frames
            // shows.
            g.setClip(balloonX, balloonY, balloonW, balloonH);
            g.drawImage(balloonSprite.image, balloonX, balloonY, g.TOP | g.LEFT);
            
            for (int i = 0; i < 9; ++i) {
                if (dropState[i] > -1) {
                    g.setClip(dropX[i], dropY[i], bagWidth, bagHeight);
                    // The bag row is chosen by dropState: the strip is shifted up by dropState
                    // frame heights so that row falls inside the clip. Heavy bags use a separate
                    // image with the same layout.
                    g.drawImage(dropHeavy[i] ? FlyberMidlet.assetLoader.getImage(heavyBagImageIndex) : bagSprite.image, dropX[i], dropY[i] - dropState[i] * bagHeight, g.TOP | g.LEFT);
                }
            }
                    
            // The aim image has 3 frames and hitCount picks one. At 3 or more the overlay is
            // hidden.
            if (hitCount > -1 && hitCount < 3) {
                
                int sightBallX = balloonX + balloonW / 2;
                int sightBallY = balloonY;
                int imgW = aimSprite.image.getWidth() / 3;
                int imageH = aimSprite.image.getHeight();
                int imageX = sightBallX - imgW / 2;
                int imageY = sightBallY - imageH / 2;
                g.setClip(imageX, imageY, imgW, imageH);
                g.drawImage(aimSprite.image, imageX - hitCount * imgW, imageY, g.TOP | g.LEFT);
            }
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // The score is drawn with the digits image at (3, 10).
        FlyberMidlet.drawNumber(score, 3, 10, FlyberMidlet.assetLoader.getImage(digitsImageIndex), g);
        g.setClip(0, 0, getWidth(), getHeight());
        // bonus letters blink while their timers run out
        if (hangerCount == 3 && !(extraBagTimer <= 110 && (extraBagTimer >= 100 || extraBagTimer <= 90)
                && (extraBagTimer >= 80 || extraBagTimer <= 70) && (extraBagTimer >= 60 || extraBagTimer <= 50)
                && (extraBagTimer >= 40 || extraBagTimer <= 30) && (extraBagTimer >= 20 || extraBagTimer <= 10))) {
            // Each letter shows while its timer is above 110 and in the bands 91–99, 71–79, 51–59,
            // 31–39 and 11–19, so it blinks near the end. For example 120 and 95 show it, while
            // 105 and 85 hide it. The F letter depends on hangerCount being 3, not on its timer
            // being positive.
            FlyberMidlet.drawText("F", 3, 24, g);
        }
        if (heavyBagTimer > 0 && !(heavyBagTimer <= 110 && (heavyBagTimer >= 100 || heavyBagTimer <= 90)
                && (heavyBagTimer >= 80 || heavyBagTimer <= 70) && (heavyBagTimer >= 60 || heavyBagTimer <= 50)
                && (heavyBagTimer >= 40 || heavyBagTimer <= 30) && (heavyBagTimer >= 20 || heavyBagTimer <= 10))) {
            FlyberMidlet.drawText("E", 3, 34, g);
        }
        if (rageTimer > 0 && !(rageTimer <= 110 && (rageTimer >= 100 || rageTimer <= 90) && (rageTimer >= 80 || rageTimer <= 70)
                && (rageTimer >= 60 || rageTimer <= 50) && (rageTimer >= 40 || rageTimer <= 30) && (rageTimer >= 20 || rageTimer <= 10))) {
            FlyberMidlet.drawText("A", 3, 44, g);
        }

        // The pause text pads the level to two digits, so level 7 is shown as 07.
        if (state == pauseStateId) {
            g.setClip(0, 0, getWidth(), getHeight());
            int textY = 102;
            FlyberMidlet.drawCenteredText("\u73b0\u5728\u6682\u505c " + (level < 10 ? "0" : "") + level,textY-7,g,this);
            textY+=5;
            FlyberMidlet.drawCenteredText("\u63095\u952e\u5f00\u59cb",textY+5,g,this);
        }

        // The failed and complete screens both show the level and two buttons. keyPressed ties
        // their actions to key codes whose absolute value is 21 or 22.
        if (state == levelFailedStateId) {       
            int textY = 102;
            FlyberMidlet.drawCenteredText("\u9057\u61be!", textY - 5, g, this);
            FlyberMidlet.drawCenteredText("\u5173 " + (level < 10 ? "0" : "") + level + " " + "\u5931\u8d25!", textY + 7, g, this);
                    
            drawButtons(g, "\u91cd\u590d", "\u83dc\u5355");
        }

        if (state == levelCompleteStateId) {
            int textY = 102;
            FlyberMidlet.drawCenteredText("\u606d\u559c!", textY - 5, g, this);
            FlyberMidlet.drawCenteredText("\u5173 " + (level < 10 ? "0" : "") + level + " " + "\u5b8c\u6210!", textY + 7, g, this);
            drawButtons(g, "\u7ee7\u7eed", "\u83dc\u5355");
        }

    }
    
    protected void keyPressed(int keyCode)
    {
        // Any key leaves the help screen. helpCount goes up by 1 but never above 7, so once it
        // passes 6 showNotify pauses instead of showing help. The game then waits paused for the
        // start key.
        if (state == loadStateId) { MainCanvas.helpCount = java.lang.Math.min(7, MainCanvas.helpCount+1);MainCanvas.saveSettings();state = pauseStateId; repaint();return;
        } 
        
        // The first key on the game won screen loads the main menu sprites and the end image. A
        // failed image load leaves endImage null.
        if (state == gameWonStateId) { 
            FlyberMidlet.assetLoader.loadSprites(MainCanvas.SPRITE_IDS);
            try {     
                endImage = Image.createImage("/e.png");     
            } catch (Exception e) {endImage=null;}
            
            state = endImageStateId;
            repaint();return;
        }
        
        if (state == endImageStateId) {
            endImage = null;
            MainCanvas.canContinue = false;
            MainCanvas.saveSettings();

            // The key press clears the end image and the continue flag and shows the main screen.
            MainCanvas.state = MainCanvas.STATE_SAVE_GAME;Display.getDisplay(FlyberMidlet.instance).setCurrent(FlyberMidlet.mainScreen);
            return;
        } 
            
        // rc holds the key code that decides the action. The LEFT, RIGHT and FIRE game actions are
        // turned into 52, 54 and 53, the MIDP codes for keys 4, 6 and 5, so direct number presses
        // and game actions take the same branches below.
        int rc = keyCode;
        if (java.lang.Math.abs(keyCode) != 21 && java.lang.Math.abs(keyCode) != 22) {
            
            keyHandling: switch (getGameAction(keyCode)) {
            case LEFT:
                rc=52;break keyHandling;
            case RIGHT:
                rc=54;break keyHandling;
                    
            case FIRE:
                rc=53;break;
                    
            default:break;
            }
        } 
        
        // Code 21 pauses a running level, moves to the next level after a win, or replays a failed
        // level.
        if (java.lang.Math.abs(keyCode)==21) {
            if (state==levelStateId) {
                state=pauseStateId;repaint();return;
            } else if (state==levelCompleteStateId) {
                // Going past maxLevel shows the game won screen. level is left at 16, and
                // saveRecord reads that as the end.
                ++level;if (level<=maxLevel) {                
                    resetLevel();state=pauseStateId;repaint();return;
                } else {
                    state = gameWonStateId; repaint();return;
                }
            } else if (state==levelFailedStateId) {
                // Replaying a failed level halves the score with integer division: 125 becomes 62.
                score /= 2; resetLevel();state=pauseStateId;repaint();return;
            }
        } if (java.lang.Math.abs(keyCode)==22) {
            // Code 22 leaves for the main screen in MainCanvas.STATE_SAVE_GAME. After a won level
            // it first sets up the next level, paused.
            if (state==levelStateId) {
                MainCanvas.state = MainCanvas.STATE_SAVE_GAME;Display.getDisplay(FlyberMidlet.instance).setCurrent(FlyberMidlet.mainScreen);return;
            } else if (state==levelCompleteStateId) {
                ++level;if (level<=maxLevel) {
                    resetLevel();state=pauseStateId;MainCanvas.state = MainCanvas.STATE_SAVE_GAME;Display.getDisplay(FlyberMidlet.instance).setCurrent(FlyberMidlet.mainScreen);return;
                } else {
                    state = gameWonStateId; repaint();return;
                }
            }else if (state==levelFailedStateId) {
                MainCanvas.state = MainCanvas.STATE_SAVE_GAME;Display.getDisplay(FlyberMidlet.instance).setCurrent(FlyberMidlet.mainScreen);return;
            }
        }
        
        // Key 5 releases a bag during play. From pause it resumes and queues run again, because
        // run stopped queuing itself while paused.
        if (rc==53) {
            if (state==levelStateId) {
                startDrop();
            } else if (state==pauseStateId) {
                state = levelStateId;
                Display.getDisplay(FlyberMidlet.instance).callSerially(this);
            }
        } else if (rc==52) {
            // Key 4 speeds the envelope up to 2 when it is flying left and slows it to 1 when it
            // is flying right.
            if (state==levelStateId) {
                    if (direction<0) accelerate();
                    if (direction>0) decelerate();
            }
        } else if (rc==54) {
            // Key 6 mirrors key 4: it speeds up a flight to the right and slows one to the left.
            if (state==levelStateId) {
                
                if (direction>0) accelerate();
                if (direction<0) decelerate();
        }
        }
    }
}
