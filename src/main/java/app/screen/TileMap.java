/*
 * Loads a tile map from a resource, answers walkability and object lookups for it, and paints it
 * with its actors. The constructor reads the map header, grid and objects, then loadTiles finds
 * the tile-set images in numbered pak archives and builds a table mapping each tile index to a
 * source rectangle in one of them. Painting takes one of two paths: map 2 draws the visible cells
 * straight to the screen in two passes, while other maps keep a screen-sized buffer used as a
 * ring, so only the strips exposed by scrolling are redrawn. The view fields viewX and viewY,
 * moved by followActor, approachCamera and moveCamera, drive both paths and the layering of actors
 * over tall tiles. findPath runs a best-first search over cells through isWalkable, and
 * saveObjectStates and loadObjectStates move object state to and from a byte array.
 */
package app.screen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ChecksumTable;
import game.data.Actor;
import game.data.GameData;
import game.data.MapObject;
import main.GameCanvas;
import main.GameMap;
import res.PakArchive;
import anim.Animation;
import util.DrawUtil;

/**
 * Map layer built from a "/map/<id>.m" resource: a byte grid of tile indices, tile-set images
 * sliced into 16-pixel cells, a blocking bitmask and the map objects. Every method first compares
 * a static field with its ChecksumTable.checksums entry and returns a neutral value (false, 0, null
 * or nothing) when they differ.
 */
public final class TileMap extends Layer {
    /**
     * When the resource is missing, the labelled block is left before loadTiles, so tiles,
     * tileImages and mapBuffer stay null. A read exception is only printed, and loadTiles still
     * runs on whatever fields were read before it.
     */
    public TileMap(int mapId) {
        super((byte) 2);
        this.viewX = 0;
        this.viewY = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.lastViewX = -999;
        this.lastViewY = -999;
        this.mapId = -1;
        this.rows = -1;
        this.cols = -1;
        this.tileImages = null;
        this.tiles = null;
        this.tileSizes = null;
        this.tileSets = null;
        this.layerCount = 1;
        this.objects = null;
        this.lastTickTime = 0L;
        this.tileAnimFrames = null;
        this.animInfo = null;
        this.grid = null;
        this.blockMasks = null;
        this.tileCount = 0;
        this.flashTimer = 0;
        this.flashCounter = 0;
        this.flashVisible = true;
        this.shakeTimer = 0;
        this.shakeCounter = 0;
        this.redrawAll = true;
        this.bufferX = 0;
        this.bufferY = 0;
        this.mapBuffer = null;
        this.mapId = mapId;
        con:
        {
            DataInputStream dataInputStream = null;
            InputStream inputStream = null;
            try {
                inputStream = "".getClass().getResourceAsStream("/map/" + this.mapId + ".m");
                if (inputStream == null) {
                    // no map file: tiles are not loaded
                    break con;
                } else {
                    dataInputStream = new DataInputStream(inputStream);
                    // The resource starts with a header length and a second int that is ignored.
                    // The header bytes are skipped so that readMapData begins at the layer count.
                    int headerLength = dataInputStream.readInt();
                    dataInputStream.readInt();
                    dataInputStream.skip(headerLength);
                    // Order matters: the objects follow the blocking masks in the stream, so
                    // readObjects only lines up after readMapData has consumed the grid and the
                    // masks.
                    this.readMapData(dataInputStream);
                    this.objects = readObjects(dataInputStream);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                DrawUtil.close(inputStream);
                DrawUtil.close(dataInputStream);
            }
            // This can run after the streams are closed because it uses only the tile-set names
            // and sizes already stored in fields.
            this.loadTiles();
        }
        // The layer takes the full screen size whether or not the map loaded.
        this.layerWidth = GameCanvas.screenWidth;
        this.layerHeight = GameCanvas.screenHeight;
        this.marginX = 3;
        this.marginY = 5;
	}

    /**
     * Reads a signed short count, then that many objects, each consuming its own bytes through
     * MapObject.read. No bytes left, or a count of zero or less, gives null rather than an empty
     * array, so callers test objects for null.
     */
    private static MapObject[] readObjects(DataInputStream dataInputStream)
            throws IOException {
        if (jniTable_9 != ChecksumTable.checksums[9])
            return null;
        if (dataInputStream.available() == 0) {
            return null;
        } else {
            short count = dataInputStream.readShort();
            if (count <= 0) {
                return null;
            }
            MapObject[] result = new MapObject[count];
            for (int j = 0; j < count; j++) {
                result[j] = new MapObject();
                result[j].read(dataInputStream);
            }
            return result;
        }
    }

    /**
     * Takes pixel coordinates and answers for the cell that contains them. Integer division
     * truncates toward zero, so an x from -15 to -1 still maps to column 0 and passes the bounds
     * test. A blocking object on the cell decides before the tile does.
     */
    public final boolean isWalkable(int x, int y) {
        if (jniTable_8 != ChecksumTable.checksums[8])
            return false;
        int col = x / 16;
        int row = y / 16;
        if (col < 0 || row < 0 || row >= this.rows || col >= this.cols)
            return false;
        MapObject mapObject = this.getObjectAt(col, row);
        if (mapObject != null && !mapObject.isPassable())
            return false;
        // Bytes are signed, so indices 128 to 255 arrive as -128 to -1 and 256 is added back. The
        // same conversion appears wherever the grid is read, and 255 marks an empty cell, which is
        // not walkable.
        int tile = this.grid[row][col];
        if (tile < 0)
            tile += 256;
        if (tile == 255)
            return false;
        // The unsigned index picks one of the four 64-bit masks and one bit in it, and a set bit
        // blocks. Example: tile 130 reads blockMasks[2], bit 2.
        int maskIndex = tile / 64;
        int bit = tile % 64;
        if (maskIndex < 0)
            return false;
        return (this.blockMasks[maskIndex] & 1L << bit) == 0L;
    }

    /**
     * Objects are matched by their current tile position, so a moving object is found where
     * getTileX and getTileY place it now. When several share a cell, the first in array order
     * wins.
     */
    public final MapObject getObjectAt(int col, int row) {
        if (jniTable_8 != ChecksumTable.checksums[8])
            return null;
        if (this.objects != null && this.objects.length > 0) {
            MapObject mapObject = null;
            for (int k = 0; k < this.objects.length; k++) {
                mapObject = this.objects[k];
                if (mapObject.getTileX() == col && mapObject.getTileY() == row)
                    return mapObject;
            }
            return null;
        } else {
            return null;
        }
    }

    public final GameMap getItemAt(int col, int row, byte kind) {
        if (jniTable_13 != ChecksumTable.checksums[13])
            return null;
        MapObject mapObject = this.getObjectAt(col, row);
        // Only enabled objects of type 2 yield a map, loaded under the map id of
        // GameData.player rather than this instance's mapId.
        if (mapObject != null && mapObject.getType() == 2 && mapObject.isEnabled()) {
            return GameData.loadMap(GameData.player.mapId, mapObject.id);
        } else {
            return null;
        }
    }

    /**
     * Cells are 16 pixels, so the shift multiplies by 16: 20 columns give 320.
     */
    public final int getPixelWidth() {
        if (jniTable_8 != ChecksumTable.checksums[8])
            return 0;
        else
        return this.cols << 4;
    }

    public final int getPixelHeight() {
        if (jniTable_9 != ChecksumTable.checksums[9])
            return 0;
        else
        return this.rows << 4;
    }

    public final void update() {
        if (jniTable_11 != ChecksumTable.checksums[11])
            return;
        // lastTickTime moves forward only once more than 300 ms have passed since its last change.
        if (System.currentTimeMillis() - this.lastTickTime > 300L)
            this.lastTickTime = System.currentTimeMillis();
        // Map objects move and animate before the GameData.equippedItems actors on each update.
        if (this.objects != null && this.objects.length > 0) {
            for (int i = 0; i < this.objects.length; i++) {
                this.objects[i].updateMovement();
                this.objects[i].updateAnimation();
            }

        }
        // GameData.equippedItems must be non-null and hold no null entries here.
        for (int j = 0; j < GameData.equippedItems.length; j++) {
            GameData.equippedItems[j].updateMovement();
            GameData.equippedItems[j].updateAnimation();
        }

    }

    public final MapObject[] getObjects() {
        if (jniTable_9 != ChecksumTable.checksums[9])
            return null;
        else
        return this.objects;
    }

    public final Actor findActor(short id) {
        if (jniTable_12 != ChecksumTable.checksums[12])
            return null;
        // actors[0] is checked before the map objects, so it wins on an id clash. The other
        // GameData.equippedItems entries are never searched.
        if (GameData.equippedItems[0].id == id)
            return GameData.equippedItems[0];
        else
            return this.findObject(id);
    }

    /**
     * When ids repeat, the first match in array order is returned.
     */
    public final MapObject findObject(short id) {
        if (jniTable_11 != ChecksumTable.checksums[11])
            return null;
        if (this.objects == null)
            return null;
        for (int i = 0; i < this.objects.length; i++) {
            if (this.objects[i].id == id)
                return this.objects[i];
        }

        return null;
    }

    /**
     * Stream layout: layer count, then columns minus one and rows minus one as unsigned bytes, so
     * 19 gives 20 and the largest map is 256 cells a side. Two ignored bytes follow, then the
     * tile-set count and tile count, then each set's cell width, cell height and UTF name.
     */
    private void readMapData(DataInputStream dataInputStream)
            throws IOException {
        if (jniTable_8 != ChecksumTable.checksums[8])
            return;
        this.layerCount = dataInputStream.readByte();
        this.cols = DrawUtil.unsigned(dataInputStream.readByte()) + 1;
        this.rows = DrawUtil.unsigned(dataInputStream.readByte()) + 1;
        dataInputStream.readByte();
        dataInputStream.readByte();
        int tileSetCount = DrawUtil.unsigned(dataInputStream.readByte());
        this.tileCount = DrawUtil.unsigned(dataInputStream.readByte());
        this.tileSets = new String[tileSetCount];
        this.tileSizes = new int[tileSetCount][2];
        for (int k = 0; k < tileSetCount; k++) {
            this.tileSizes[k][0] = DrawUtil.unsigned(dataInputStream.readByte());
            this.tileSizes[k][1] = DrawUtil.unsigned(dataInputStream.readByte());
            this.tileSets[k] = dataInputStream.readUTF();
        }

        // Each animation entry gives a delay byte and a frame-count byte. The animInfo row is
        // stored as {0, frame count, delay}, and only the frame arrays are sized here.
        byte animCount;
        if ((animCount = dataInputStream.readByte()) > 0) {
            this.tileAnimFrames = new Image[animCount][];
            this.animInfo = new byte[animCount][3];
            for (int k = 0; k < animCount; k++) {
                byte delay = dataInputStream.readByte();
                byte frameCount = dataInputStream.readByte();
                this.animInfo[k][0] = 0;
                this.animInfo[k][1] = frameCount;
                this.animInfo[k][2] = delay;
                this.tileAnimFrames[k] = new Image[frameCount];
            }

        }
        // The grid follows row by row with one byte per cell. Four longs then form a 256-bit
        // blocking set, one bit per tile index.
        this.grid = new byte[this.rows][this.cols];
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++)
                this.grid[row][col] = dataInputStream.readByte();

        }

        this.blockMasks = new long[4];
        for (int k = 0; k < this.blockMasks.length; k++)
            this.blockMasks[k] = dataInputStream.readLong();

    }

    /**
     * Resolves each tile-set name to an image named name + ".png" in /mi0.pak through /mi5.pak,
     * taking the first archive that holds it. It then numbers every cell of every image it found
     * into the tiles table.
     */
    public final void loadTiles() {
        if (jniTable_11 != ChecksumTable.checksums[11]) {
        	return;
        }
        if (this.tileSets != null && this.tileSizes != null && this.tileSets.length == this.tileSizes.length) {
            this.tileImages = new Image[this.tileSets.length];
            this.tiles = new int[this.tileCount][3];
            PakArchive pakArchive = null;
            boolean allLoaded = false;
            int archiveIndex = 0;
            // search /mi0.pak .. /mi5.pak until every tile set image is found
            do {
                // The search stops after archive 5, or after a pass in which nothing was missing.
                // allLoaded starts false, so archive 0 is opened whenever tile sets exist.
                if (archiveIndex > 5 || allLoaded) {
                    break;
                }
                allLoaded = true;
                pakArchive = PakArchive.open("/mi" + archiveIndex + ".pak");
                for (int k = 0; k < this.tileSets.length; k++) {
                    if (this.tileImages[k] != null)
                        continue;
                    this.tileImages[k] = pakArchive.getImage(this.tileSets[k] + ".png");
                    if (this.tileImages[k] == null) {
                        allLoaded = false;
                    }
                }

                archiveIndex++;
            } while (true);
            // Global tile indices count through each set's frames in order, row-major inside an
            // image, and a set without an image adds none, which shifts later sets down. Example:
            // a 64x32 image of 16x16 cells has 4 columns and 2 rows, giving 8 indices, and frame 5
            // sits at source (16, 16). The total must not exceed tileCount, or the store past the
            // end of the table throws.
            int tileIndex = 0;
            for (int set = 0; set < this.tileSets.length; set++) {
                if (this.tileImages[set] == null) {
                    continue;
                }
                int columns = this.tileImages[set].getWidth() / this.tileSizes[set][0];
                int imageRows = this.tileImages[set].getHeight() / this.tileSizes[set][1];
                int frameCount = imageRows * columns;
                for (int frame = 0; frame < frameCount; frame++) {
                    this.tiles[tileIndex][0] = set;
                    this.tiles[tileIndex][1] = this.tileSizes[set][0] * (frame % columns);
                    this.tiles[tileIndex][2] = this.tileSizes[set][1] * (frame / columns);
                    tileIndex++;
                }

            }

        }
        // Only maps other than 2 get mapBuffer, which the buffered paint path needs. redrawAll
        // makes the first paint fill the buffer completely.
        this.redrawAll = true;
        if (this.mapId != 2)
            this.mapBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws a flash, the dark screen, or the map and then its actors, in that priority. A paint
     * that shows a flash frame draws nothing else.
     */
    public final void paint(Graphics g, int x, int y) {
        if (jniTable_11 != ChecksumTable.checksums[11])
            return;
        boolean flag = false;
        // While the cycle runs, flashVisible flips on every paint and only the visible half fills
        // the screen, so flashTimes 2 gives three filled frames (counter 0, 1 and 2) with normal
        // frames between them. Once the counter passes flashTimes, flashTimer counts paints up to
        // flashDelay, then the counter resets and the cycle starts again.
        if (GameData.flashTimes > 0) {
            if (this.flashCounter <= GameData.flashTimes) {
                this.flashVisible = !this.flashVisible;
                if (this.flashVisible) {
                    g.setColor(GameData.flashColor);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.flashCounter++;
                    if (this.flashCounter > GameData.flashTimes)
                        this.flashTimer = 0;
                    flag = true;
                }
            }
            if (!flag && this.flashCounter > GameData.flashTimes) {
                if (this.flashTimer >= GameData.flashDelay) {
                    this.flashCounter = 0;
                    this.flashTimer = 0;
                } else {
                    this.flashTimer++;
                }
            }
        }
        if (flag)
            return;
        if (GameData.screenDark) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            return;
        }
        // Graphics.translate is relative, so the origin is first moved back to 0,0. Without this,
        // each frame's shake offset would add to the previous one.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // Each of shakeTimes + 1 frames gets a fresh random offset. Then shakeTimer counts paints
        // up to shakeDelay before the next burst starts.
        if (GameData.shakeTimes > 0 && GameData.shakeStrength > 0) {
            if (this.shakeCounter <= GameData.shakeTimes) {
                this.shakeCounter++;
                g.translate(DrawUtil.randomOffset(GameData.shakeStrength), DrawUtil.randomOffset(GameData.shakeStrength));
                if (this.shakeCounter > GameData.shakeTimes)
                    this.shakeTimer = 0;
            } else if (this.shakeTimer >= GameData.shakeDelay) {
                this.shakeCounter = 0;
                this.shakeTimer = 0;
            } else {
                this.shakeTimer++;
            }
        }
        // Map 2 draws straight to the screen on every paint. The row loops run 64 pixels past the
        // screen bottom so that cells below the screen are still visited.
        if (this.mapId == 2) {
            g.setColor(3113720);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int startCol = this.viewX / 16;
            int startRow = this.viewY / 16;
            int row = startRow;
            // first pass: tiles no taller than one cell
            for (int layer = 0; layer < this.layerCount; layer++) {
                for (int py = 0; py < GameCanvas.screenHeight + 64; py += 16) {
                    int col = startCol;
                    // One column beyond the screen width covers the partly visible cell when viewX
                    // is not a multiple of 16.
                    for (int px = 0; px < GameCanvas.screenWidth + 16; px += 16) {
                        if (row >= 0 && row < this.rows && col >= 0 && col < this.cols) {
                            int tile = this.grid[row][col];
                            if (tile < 0)
                                tile += 256;
                            int[] frame;
                            int set;
                            Image image;
                            if (tile >= 0 && tile != 255 && tile < this.tiles.length
                                    && (set = (frame = this.tiles[tile])[0]) >= 0
                                    && set < this.tileImages.length && (image = this.tileImages[set]) != null) {
                                // The anchor is BOTTOM|LEFT, so drawY is the tile's bottom edge;
                                // the +16 puts it on the lower edge of the cell.
                                int drawX = (col << 4) - this.viewX;
                                int drawY = (row << 4) - this.viewY + 16;
                                if ((drawY <= GameCanvas.screenHeight + 16 || drawY + image.getHeight() >= GameCanvas.screenHeight)
                                        && this.tileSizes[set][1] <= 16) {
                                    int width = this.tileSizes[set][0];
                                    int last = tile;
                                    // consecutive frames of the same tile set are drawn as one region
                                    while (col + 1 < this.cols) {
                                        int next = this.grid[row][col + 1];
                                        if (next < 0)
                                            next += 256;
                                        if (next == 255 || next < 0 || next >= this.tiles.length || next != last + 1)
                                            break;
                                        last = next;
                                        if (this.tiles[next][0] != set || frame[1] + width + this.tileSizes[set][0] > image.getWidth())
                                            break;
                                        width += this.tileSizes[set][0];
                                        col++;
                                        px += 16;
                                    }
                                    GameCanvas.drawCount++;
                                    DrawUtil.drawRegion(g, image, frame[1], frame[2], width, this.tileSizes[set][1], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                }
                            }
                        }
                        col++;
                    }
                    row++;
                }
            }

            // row restarts at startRow so that the second pass covers the same cells as the first.
            row = startRow;
            // second pass: taller tiles, interleaved with the actors of each row
            for (int layer = 0; layer < this.layerCount; layer++) {
                for (int py = 0; py < GameCanvas.screenHeight + 64; py += 16) {
                    int col = startCol;
                    for (int px = 0; px < GameCanvas.screenWidth + 16; px += 16) {
                        if (row >= 0 && row < this.rows && col >= 0 && col < this.cols) {
                            int tile = this.grid[row][col];
                            if (tile < 0)
                                tile += 256;
                            int[] frame;
                            int set;
                            Image image;
                            if (tile >= 0 && tile != 255 && tile < this.tiles.length
                                    && (set = (frame = this.tiles[tile])[0]) >= 0
                                    && set < this.tileImages.length && (image = this.tileImages[set]) != null) {
                                int drawX = (col << 4) - this.viewX;
                                int drawY = (row << 4) - this.viewY + 16;
                                if ((drawY <= GameCanvas.screenHeight + 16 || drawY + image.getHeight() >= GameCanvas.screenHeight)
                                        && this.tileSizes[set][1] > 16) {
                                    int width = this.tileSizes[set][0];
                                    int last = tile;
                                    while (col + 1 < this.cols) {
                                        int next = this.grid[row][col + 1];
                                        if (next < 0)
                                            next += 256;
                                        if (next == 255 || next < 0 || next >= this.tiles.length || next != last + 1)
                                            break;
                                        last = next;
                                        if (this.tiles[next][0] != set || frame[1] + width + this.tileSizes[set][0] > image.getWidth())
                                            break;
                                        width += this.tileSizes[set][0];
                                        col++;
                                        px += 16;
                                    }
                                    GameCanvas.drawCount++;
                                    DrawUtil.drawRegion(g, image, frame[1], frame[2], width, this.tileSizes[set][1], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                }
                            }
                        }
                        col++;
                    }

                    // Actors are drawn right after their row's tall tiles, so tall tiles in later
                    // rows, painted afterwards, cover actors that stand behind them.
                    if (this.objects != null)
                        drawActorLayer(g, row, this.objects, 0, this.objects.length);
                    // With showAllActors off, only equippedItems[0] is drawn.
                    if (GameData.showAllActors)
                        drawActorLayer(g, row, GameData.equippedItems, 0, GameData.equippedItems.length);
                    else
                        drawActorLayer(g, row, GameData.equippedItems, 0, 1);
                    row++;
                }

            }

            return;
        }
        // Buffer pixel (bx, by) shows the screen point ((bx - bufferX) mod width, (by - bufferY)
        // mod height), so scrolling moves the wrap point instead of copying pixels. A full refill
        // happens on redrawAll, or when either axis moved a whole buffer size, because then no old
        // pixel can be reused.
        int bufferWidth = this.mapBuffer.getWidth();
        int bufferHeight = this.mapBuffer.getHeight();
        int deltaX = this.viewX - this.lastViewX;
        int deltaY = this.viewY - this.lastViewY;
        if (this.redrawAll || Math.abs(deltaX) >= bufferWidth || Math.abs(deltaY) >= bufferHeight) {
            Graphics graphics = this.mapBuffer.getGraphics();
            if (this.mapId == 2)
                graphics.setColor(3182840);
            else
                graphics.setColor(0);
            graphics.fillRect(0, 0, bufferWidth, bufferHeight);
            this.drawTileRegion(graphics, this.viewX, this.viewY, bufferWidth, bufferHeight, 0, 0);
            this.bufferX = 0;
            this.bufferY = 0;
            g.drawImage(this.mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            this.redrawAll = false;
        } else {
            // the buffer is used as a ring: only the newly exposed strips are redrawn
            int savedX = this.viewX;
            int savedY = this.viewY;
            int shiftY = 0;
            int shiftX = 0;
            int part = 0;
            if (deltaX > 0 && this.bufferX + deltaX > bufferWidth) {
                part = bufferWidth - this.bufferX;
                this.bufferX = bufferWidth;
                this.viewX -= deltaX - part;
                // scrollBuffer applies the vertical move, draws the horizontal strip for the part
                // done so far, and returns any vertical remainder.
                shiftY = this.scrollBuffer(deltaY, bufferHeight, part);
                shiftX = deltaX - part;
                this.bufferX = 0;
            } else if (deltaX < 0 && this.bufferX + deltaX < 0) {
                part = -this.bufferX;
                this.bufferX = 0;
                this.viewX -= deltaX - part;
                shiftY = this.scrollBuffer(deltaY, bufferHeight, part);
                shiftX = deltaX - part;
                this.bufferX = bufferWidth;
            } else {
                this.bufferX += deltaX;
                shiftY = this.scrollBuffer(deltaY, bufferHeight, deltaX);
            }
            // The remainders are applied only after viewX and viewY are restored, so this
            // redrawEdges call draws them for the final view.
            this.bufferX += shiftX;
            this.bufferY += shiftY;
            this.viewX = savedX;
            this.viewY = savedY;
            this.redrawEdges(this.mapBuffer, this.bufferX, this.bufferY, shiftX, shiftY, this.viewX, this.viewY);
            // The four blits rebuild the screen from the wrapped buffer. Each anchor places its
            // quadrant against the matching screen corner.
            DrawUtil.drawRegion(g, this.mapBuffer, 0, 0, this.bufferX, this.bufferY, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            DrawUtil.drawRegion(g, this.mapBuffer, this.bufferX, 0, GameCanvas.screenWidth - this.bufferX, this.bufferY, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            DrawUtil.drawRegion(g, this.mapBuffer, 0, this.bufferY, this.bufferX, GameCanvas.screenHeight - this.bufferY, GameCanvas.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
            DrawUtil.drawRegion(g, this.mapBuffer, this.bufferX, this.bufferY, GameCanvas.screenWidth - this.bufferX, GameCanvas.screenHeight - this.bufferY, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Kept so that the next paint can compute its scroll deltas.
        this.lastViewX = this.viewX;
        this.lastViewY = this.viewY;
        int originX = this.viewX;
        int originY = this.viewY;
        // Actors go on top of the buffered tiles one row at a time, from the first visible row to
        // a few rows below the screen. Lower rows are drawn later, so lower actors overlap higher
        // ones.
        int row = originY / 16 - 1;
        for (int py = 0; py < GameCanvas.screenHeight + 48; py += 16) {
            row++;
            if (this.objects != null)
                this.drawActors(g, this.objects, row, 0, this.objects.length, originX, originY);
            if (GameData.showAllActors)
                this.drawActors(g, GameData.equippedItems, row, 0, GameData.equippedItems.length, originX, originY);
            else
                this.drawActors(g, GameData.equippedItems, row, 0, 1, originX, originY);
        }

    }

    /**
     * Applies the same split as the horizontal case in paint, but to bufferY. When the move runs
     * past an edge, only the part up to that edge is drawn, with viewY rolled back by the rest,
     * and the rest is returned for the caller to apply. shiftX is passed through so that each
     * redrawEdges call also draws the pending horizontal strip. viewY is left rolled back, and
     * paint restores it. Example: height 320, bufferY 10 and deltaY -30 draw 10 rows at the top,
     * leave bufferY at 320 and return -20.
     */
    private int scrollBuffer(int deltaY, int bufferHeight, int shiftX) {
        if (jniTable_9 != ChecksumTable.checksums[9])
            return 0;
        int part = 0;
        if (deltaY > 0 && this.bufferY + deltaY > bufferHeight) {
            part = bufferHeight - this.bufferY;
            this.bufferY = bufferHeight;
            this.viewY -= deltaY - part;
            this.redrawEdges(this.mapBuffer, this.bufferX, this.bufferY, shiftX, part, this.viewX, this.viewY);
            this.bufferY = 0;
        } else if (deltaY < 0 && this.bufferY + deltaY < 0) {
            part = -this.bufferY;
            this.bufferY = 0;
            this.viewY -= deltaY - part;
            this.redrawEdges(this.mapBuffer, this.bufferX, this.bufferY, shiftX, part, this.viewX, this.viewY);
            this.bufferY = bufferHeight;
        } else {
            part = deltaY;
            this.bufferY += part;
            this.redrawEdges(this.mapBuffer, this.bufferX, this.bufferY, shiftX, part, this.viewX, this.viewY);
        }
        return deltaY - part;
    }

    /**
     * Repaints the buffer strips that scrolling exposed. offsetX and offsetY are the wrap point
     * after the move, and worldX and worldY are the view the strips must match. A strip for a
     * positive shift ends at the wrap point and shows the new far edge of the view, while a strip
     * for a negative shift starts at it and shows the new near edge.
     */
    private void redrawEdges(Image image, int offsetX, int offsetY, int shiftX, int shiftY, int worldX, int worldY) {
        if (jniTable_13 != ChecksumTable.checksums[13])
            return;
        int width = image.getWidth();
        int height = image.getHeight();
        Graphics graphics = image.getGraphics();
        int color = 0;
        if (this.mapId == 2)
            color = 3182840;
        // Each strip is cleared first so that cells which draw nothing do not keep old pixels.
        if (shiftX != 0)
            if (shiftX > 0) {
                graphics.setColor(color);
                graphics.fillRect(offsetX - shiftX, 0, shiftX, height);
                int sourceX = worldX + width - shiftX;
                int destX = offsetX - shiftX;
                // Each strip takes two draws because buffer rows from offsetY down hold the top of
                // the view, while rows above offsetY hold its bottom. This is the same mapping the
                // four blits in paint undo.
                drawTileRegion(graphics, sourceX, worldY, shiftX, height - offsetY, destX, offsetY);
                drawTileRegion(graphics, sourceX, worldY + height - offsetY, shiftX, offsetY, destX, 0);
            } else {
                graphics.setColor(color);
                graphics.fillRect(offsetX, 0, -shiftX, height);
                drawTileRegion(graphics, worldX, worldY, -shiftX, height - offsetY, offsetX, offsetY);
                drawTileRegion(graphics, worldX, worldY + height - offsetY, -shiftX, offsetY, offsetX, 0);
            }
        if (shiftY != 0)
            if (shiftY > 0) {
                graphics.setColor(color);
                graphics.fillRect(0, offsetY - shiftY, width, shiftY);
                int sourceY = worldY + height - shiftY;
                int destY = offsetY - shiftY;
                drawTileRegion(graphics, worldX, sourceY, width - offsetX, shiftY, offsetX, destY);
                drawTileRegion(graphics, worldX + width - offsetX, sourceY, offsetX, shiftY, 0, destY);
            } else {
                graphics.setColor(color);
                graphics.fillRect(0, offsetY, width, -shiftY);
                int stripWidth = width - offsetX;
                drawTileRegion(graphics, worldX, worldY, stripWidth, -shiftY, offsetX, offsetY);
                drawTileRegion(graphics, worldX + stripWidth, worldY, offsetX, -shiftY, 0, offsetY);
            }
    }

    /**
     * Draws the world rectangle that starts at worldX, worldY into g at destX, destY, clipped to
     * width by height. A zero width or height draws nothing. Tiles are anchored at the bottom edge
     * of their cell, so a tile taller than 16 pixels reaches up into the cells above it.
     */
    private void drawTileRegion(Graphics g, int worldX, int worldY, int width, int height, int destX, int destY) {
        if (jniTable_13 != ChecksumTable.checksums[13])
            return;
        if (width != 0 && height != 0) {
            // The caller's clip is saved and restored afterwards, so the narrower clip does not
            // affect later drawing.
            int[] clip = DrawUtil.saveClip(g);
            g.clipRect(destX, destY, width, height);

            int startCol = worldX / 16;
            int startRow = worldY / 16;
            int endX = worldX + width;
            // extra rows below so that tall tiles reaching up into the region are drawn
            int endY = worldY + height + 80;
            for (int py = startRow << 4; py < endY; py += 16) {
                for (int px = startCol << 4; px < endX; px += 16) {
                    int col = px / 16;
                    int row = py / 16;
                    if (col >= 0 && col < this.cols && row >= 0 && row < this.rows) {
                        int tile = this.grid[row][col];
                        if (tile < 0)
                            tile += 256;
                        if (tile != 255 && tile >= 0 && tile < this.tiles.length)
                        {
                            int drawX = px - worldX + destX;
                            int drawY = py - worldY + destY + 16;
                            int[] frame = this.tiles[tile];
                            int set;
                            Image image;
                            // Tiles whose top edge would be at or below the screen bottom are
                            // skipped.
                            if ((set = frame[0]) >= 0 && set < this.tileImages.length && (image = this.tileImages[set]) != null && drawY - this.tileSizes[set][1] < GameCanvas.screenHeight) {
                                GameCanvas.drawCount++;
                                DrawUtil.drawRegion(g, image, frame[1], frame[2], this.tileSizes[set][0], this.tileSizes[set][1], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                    }
                }

            }

            DrawUtil.restoreClip(g, clip);
        }
    }

    /**
     * Paints the actors of one row, from the highest index down. After each actor it repaints the
     * tall tiles below it in its own column and the two beside it. A count larger than the array
     * returns at once; callers pass the array length or 1.
     */
    private void drawActors(Graphics g, Actor actorArray[], int row, int start, int count, int originX, int originY) {
        if (jniTable_8 != ChecksumTable.checksums[8])
            return;
        if (actorArray == null) {
            return;
        }
        for (int k = count - 1; k >= 0; k--) {
            if (k >= actorArray.length)
                return;
            if (actorArray[k] != null && actorArray[k].isVisible() && actorArray[k].getTileY() == row) {
                // The +16 matches the bottom edge that tiles in the same cell use, and the +8 is
                // half a cell.
                int drawX = actorArray[k].getX() - originX + 8;
                int drawY = actorArray[k].getY() - originY + 16;
                actorArray[k].paint(g, drawX, drawY);
            } else {
                continue;
            }
            int tileX = actorArray[k].getTileX();
            int tileY = actorArray[k].getTileY();
            // An actor part-way between rows counts as standing on the lower row, so the tiles
            // below that row are the ones that can overlap it.
            if (actorArray[k].getY() % 16 != 0)
                tileY++;
            // tall tiles below the actor are drawn again on top of it
            this.drawOverhangs(g, tileX - 1, tileY, originX, originY);
            this.drawOverhangs(g, tileX, tileY, originX, originY);
            this.drawOverhangs(g, tileX + 1, tileY, originX, originY);
        }

    }

    /**
     * Looks at up to four cells below (col, row) and redraws any tile tall enough to reach back
     * into that row, meaning its height exceeds offset * 16. Example: a 48-pixel tile two rows
     * below (offset 2, and 48 > 32) is redrawn, while a 32-pixel tile there is not. Each redrawn
     * tile recurses from its own row, so tiles further down that cover it are drawn after it and
     * stay in front.
     */
    private void drawOverhangs(Graphics g, int col, int row, int originX, int originY) {
        if (jniTable_12 != ChecksumTable.checksums[12])
            return;
        Image image = null;
        for (int offset = 1; offset < 5; offset++) {
            if (col < 0 || col >= this.cols || row + offset < 0 || row + offset >= this.rows)
                continue;
            int tile = this.grid[row + offset][col];
            if (tile < 0)
                tile += 256;
            if (tile == 255 || tile < 0 || tile >= this.tiles.length)
                continue;
            int[] frame = this.tiles[tile];
            int set = frame[0];
            if (set < 0 || set >= this.tileImages.length || (image = this.tileImages[set]) == null)
                continue;
            int drawX = (col << 4) - originX;
            int drawY = ((row + offset) << 4) - originY + 16;
            if (this.tileSizes[set][1] > offset << 4 && drawY - this.tileSizes[set][1] < GameCanvas.screenHeight) {
                GameCanvas.drawCount++;
                DrawUtil.drawRegion(g, image, frame[1], frame[2], this.tileSizes[set][0], this.tileSizes[set][1], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                this.drawOverhangs(g, col, row + offset, originX, originY);
            }
        }

    }

    /**
     * Hiding this layer needs no work.
     */
    public final void onHide() {
        if (jniTable_9 != ChecksumTable.checksums[9])
            return;
        else
        return;
    }

    /**
     * Showing this layer needs no work.
     */
    public final void onShow() {
        if (jniTable_9 != ChecksumTable.checksums[9])
            return;
        else
        return;
    }

    /**
     * The buffered paint path reads mapBuffer's size without a null check, so loadTiles must run
     * again before the next paint of a map other than 2. The grid, tiles and objects are kept.
     */
    public final void unloadTiles() {
        if (jniTable_9 != ChecksumTable.checksums[9])
            return;
        this.tileImages = null;

        this.mapBuffer = null;
    }

    /**
     * Unlike update, this ticks only the map objects and not the GameData.equippedItems actors.
     */
    public final void tickObjects() {
        if (jniTable_12 != ChecksumTable.checksums[12])
            return;
        if (this.objects == null)
            return;
        for (int i = 0; i < this.objects.length; i++)
            this.objects[i].tick();

    }

    /**
     * The objects keep their state; only their archive reference is cleared.
     */
    public final void detachObjects() {
        if (jniTable_11 != ChecksumTable.checksums[11])
            return;
        if (this.objects == null)
            return;
        for (int i = 0; i < this.objects.length; i++)
            this.objects[i].setArchive(null);

    }

    /**
     * Each object goes back to the action recorded in its initialState.
     */
    public final void resetObjectPositions() {
        if (jniTable_10 != ChecksumTable.checksums[10])
            return;
        if (this.objects == null)
            return;
        for (int i = 0; i < this.objects.length; i++)
            this.objects[i].setAction(this.objects[i].initialState, -1);

    }

    /**
     * Objects with fixedState return to action 0, and the others re-face the direction they
     * already have.
     */
    public final void stepObjects() {
        if (jniTable_10 != ChecksumTable.checksums[10])
            return;
        if (this.objects == null)
            return;
        for (int i = 0; i < this.objects.length; i++)
            if (this.objects[i].fixedState) {
                this.objects[i].setAction(0, -1);
            } else {
                this.objects[i].face(this.objects[i].getDirection(), false, true);
            }

    }

    /**
     * Reads the layout that saveObjectStates writes: an unsigned count byte, then for each entry
     * an id byte followed by that object's own state. Ids are read as signed bytes, so only ids
     * from -128 to 127 match after a round trip. An id with no object here leaves its state bytes
     * unread, so the data must list only objects of this map. A truncated array ends in a printed
     * IOException, with the objects read before it already updated.
     */
    public final void loadObjectStates(byte data[]) {
        if (jniTable_8 != ChecksumTable.checksums[8])
            return;
        if (data == null)
            return;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            short count;
            if ((count = DrawUtil.unsigned(dataStream.readByte())) < 0) {
                return;
            }
            for (int j = 0; j < count; j++) {
                MapObject mapObject;
                if ((mapObject = this.findObject((short)dataStream.readByte())) != null)
                    mapObject.readState(dataStream);
            }
        }
        catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        finally {
            DrawUtil.close(byteStream);
            DrawUtil.close(dataStream);
        }

    }

    /**
     * writeByte keeps only the low 8 bits of the count and of each id, so the format holds at most
     * 255 objects; a map with no objects gives the single byte 0. On an IOException the trace is
     * printed and null is returned.
     */
    public final byte[] saveObjectStates() {
        if (jniTable_8 != ChecksumTable.checksums[8])
            return null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            int count = this.objects != null ? this.objects.length : 0;
            dataStream.writeByte(count);
            if (count > 0) {
                MapObject mapObject = null;

                for (int i1 = 0; i1 < this.objects.length; i1++) {
                    mapObject = this.objects[i1];
                    dataStream.writeByte(mapObject.id);
                    dataStream.write(mapObject.saveState());
                }

            }
            return byteStream.toByteArray();
        }
        catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        finally
        {
            DrawUtil.close(byteStream);
            DrawUtil.close(dataStream);
        }
        return null;
    }

    /**
     * This layer has no title, so the result is always null.
     */
    public final String getTitle() {
        if (jniTable_11 != ChecksumTable.checksums[11])
            return null;
        else
            return null;
    }

    /**
     * Returns the first object, in array order, inside the 3x3 block of cells centred on (col,
     * row), with the centre cell and the diagonals included.
     */
    public final MapObject findAdjacentObject(int col, int row) {
        if (jniTable_13 != ChecksumTable.checksums[13])
            return null;
        if (this.objects == null)
            return null;
        for (int j1 = 0; j1 < this.objects.length; j1++) {
            int distanceX = Math.abs(this.objects[j1].getTileX() - col);
            int distanceY = Math.abs(this.objects[j1].getTileY() - row);
            if (distanceX < 2 && distanceY < 2 && distanceX + distanceY <= 2)
                return this.objects[j1];
        }

        return null;
    }

    /**
     * Unlike getItemAt, this loads the map under this layer's own mapId.
     */
    public final GameMap getItemFor(MapObject mapObject) {
        if (jniTable_10 != ChecksumTable.checksums[10])
            return null;
        if (mapObject == null)
            return null;
        else
        return GameData.loadMap(this.mapId, mapObject.id);
    }

    /**
     * Moves each axis toward its target by the size of step and stops on the target instead of
     * passing it. Example: viewX 100, x 110 and step -4 give 104, while viewX 108 would reach 112
     * and is clamped to 110. A step of 0 leaves the view unchanged.
     */
    public final void approachCamera(int x, int y, int step) {
        if (jniTable_10 != ChecksumTable.checksums[10])
            return;
        if (x != this.viewX)
            if (x > this.viewX) {
                this.viewX += Math.abs(step);
                if (this.viewX > x)
                    this.viewX = x;
            } else {
                this.viewX -= Math.abs(step);
                if (this.viewX < x)
                    this.viewX = x;
            }
        if (y != this.viewY)
            if (y > this.viewY) {
                this.viewY += Math.abs(step);
                if (this.viewY > y)
                    this.viewY = y;
            } else {
                this.viewY -= Math.abs(step);
                if (this.viewY < y)
                    this.viewY = y;
            }
    }

    /**
     * Key codes -7 and -6 go to the listener as pop and push. Every other key is handled by
     * equippedItems[0], after which the camera follows the actor with id followedActorId unless
     * cameraMode is 2.
     */
    public final void onKey(int key, int action) {
        if (jniTable_8 != ChecksumTable.checksums[8])
            return;
        switch(key) {
        case -7: 
        	if (this.listener != null)
                this.listener.onPop(this);
            break;

        case -6: 
        	if (this.listener != null)
                this.listener.onPush(this);
            break;

        default:
        	GameData.equippedItems[0].handleKey(key, action);
            if (GameData.cameraMode != 2) {
                Actor actor;
                if ((actor = GameData.player.findActor(GameData.followedActorId)) != null)
                    this.followActor(actor);
            }
            break;
        }
    }

    public final void moveCamera(int dx, int dy) {
        if (jniTable_8 != ChecksumTable.checksums[8])
            return;
        else
        {
        	int position[];
            // The view takes the two values that DrawUtil.scroll returns, x first.
            position = DrawUtil.scroll(viewX, viewY, dx, dy);
            viewX = position[0];
            viewY = position[1];
            return;
        }
    }

    /**
     * Finds a walkable path between two cells.
     * Returns the moves from start to end, or null if there is none.
     */
    public final byte[] findPath(int startX, int startY, int endX, int endY) {
        if (jniTable_8 != ChecksumTable.checksums[8])
            return null;
        // Equal start and end cells give null, as there are no moves to make.
        if (startX == endX && startY == endY)
            return null;
        // A node moves from open to closed once it is chosen and never returns to open, so each
        // cell is expanded at most once and the search ends when open runs dry. The start cell is
        // not checked for walkability; the end cell is, through addCandidate.
        Vector open = new Vector();
        Vector closed = new Vector();
        // node layout: x, y, cost, direction of the step that reached it (4 = start)
        int[] node = {startX, startY, DrawUtil.distance(startX, endX, endY), 4};
        closed.addElement(node);
        do {
            int x = node[0];
            int y = node[1];
            // Neighbours are tried up, down, left and right with direction codes 2, 3, 0 and 1,
            // the codes that stepBack reverses.
            this.addCandidate(x, y - 1, startX, startY, endX, endY, open, closed, (byte) 2);
            this.addCandidate(x, y + 1, startX, startY, endX, endY, open, closed, (byte) 3);
            this.addCandidate(x - 1, y, startX, startY, endX, endY, open, closed, (byte) 0);
            this.addCandidate(x + 1, y, startX, startY, endX, endY, open, closed, (byte) 1);
            if ((node = findCheapest(open)) == null)
                return null;
            open.removeElement(node);
            closed.addElement(node);
        } while (node[0] != endX || node[1] != endY);
        return this.buildPath(closed, node, startX, startY);
    }

    /**
     * Cells are turned into pixels for isWalkable by shifting left 4. A cell already in open or
     * closed is ignored, so a node keeps the direction from the first node that reached it.
     */
    private void addCandidate(int x, int y, int startX, int startY, int endX, int endY, Vector open, Vector closed, byte direction) {
        if (jniTable_8 != ChecksumTable.checksums[8])
            return;
        if (!this.isWalkable(x << 4, y << 4))
            return;
        if (findNode(x, y, open) != null)
            return;
        if (findNode(x, y, closed) != null)
            return;
        int[] node = new int[4];
        node[0] = x;
        node[1] = y;
        node[2] = DrawUtil.distance(x, startX, startY) + DrawUtil.distance(x, endX, endY);
        node[3] = direction;
        open.addElement(node);
    }

    /**
     * Strict less-than keeps the earliest of several equal-cost nodes. An empty open list gives
     * null, which findPath treats as no path.
     */
    private static int[] findCheapest(Vector nodes) {
        if (jniTable_8 != ChecksumTable.checksums[8])
            return null;
        if (nodes.size() == 0)
            return null;
        int[] cheapest = (int[]) nodes.elementAt(0);
        for (int i = 1; i < nodes.size(); i++) {
            int[] node;
            if ((node = (int[]) nodes.elementAt(i))[2] < cheapest[2])
                cheapest = node;
        }
        return cheapest;
    }

    /**
     * Walks back from the end node. stepBack on a node's direction gives the cell it was reached
     * from, and that cell's node is looked up in closed for the next direction, until the start
     * cell is reached. Each direction goes through Actor.toDirection before it is stored. Example:
     * start (2,2) and end (3,2) reach the end by direction 1, and stepBack gives (2,2), the start,
     * so the path holds the single move toDirection(1).
     */
    private byte[] buildPath(Vector closed, int[] node, int startX, int startY) {
        if (jniTable_9 != ChecksumTable.checksums[9])
            return null;
        if (node != null && (node[0] != startX || node[1] != startY)) {
            int[] previous = stepBack(node[0], node[1], node[3]);
            Vector moves = new Vector();
            moves.addElement(new Integer(Actor.toDirection(node[3])));
            while (previous[0] != startX || previous[1] != startY) {
                int[] parent;
                if ((parent = findNode(previous[0], previous[1], closed)) == null)
                    return null;
                previous = stepBack(parent[0], parent[1], parent[3]);
                moves.addElement(new Integer(Actor.toDirection(parent[3])));
            }
            // moves were collected from the end backwards
            byte[] path = new byte[moves.size()];
            for (int i = 0; i < path.length; i++)
                path[i] = ((Integer) moves.elementAt(path.length - 1 - i)).byteValue();
            return path;
        }
        return null;
    }

    private static int[] findNode(int x, int y, Vector nodes) {
        if (jniTable_13 != ChecksumTable.checksums[13])
            return null;
        for (int i = 0; i < nodes.size(); i++) {
            int[] node;
            if ((node = (int[]) nodes.elementAt(i))[0] == x && node[1] == y)
                return node;
        }
        return null;
    }

    /** Returns the cell a step in the given direction came from. */
    public static int[] stepBack(int x, int y, int direction) {
        if (jniTable_12 != ChecksumTable.checksums[12])
            return null;
        // Direction 0 is a step to x - 1 and direction 2 a step to y - 1, matching addCandidate,
        // so undoing them adds 1. An unknown code gives null.
        switch (direction) {
            case 0:
                return new int[]{x + 1, y};
            case 1:
                return new int[]{x - 1, y};
            case 2:
                return new int[]{x, y + 1};
            case 3:
                return new int[]{x, y - 1};
            default:
                return null;
        }
    }

    /**
     * Centres the view on the actor, offset 8 to the right and 8 up, then clamps it to the map
     * from GameData.player. The lower clamp is applied first, so a map narrower than the
     * screen gives a negative view: 10 columns (160 px) on a 240 px screen gives -80.
     */
    public final void followActor(Actor actor) {
        if (jniTable_12 != ChecksumTable.checksums[12])
            return;
        if (actor == null) {
            return;
        } else {
            this.targetX = actor.getX() + 8 - GameCanvas.centerX;
            this.targetY = actor.getY() - 8 - GameCanvas.centerY;
            if (this.targetX < 0)
                this.targetX = 0;
            if (this.targetY < 0)
                this.targetY = 0;
            if (this.targetX + GameCanvas.screenWidth > GameData.player.cols << 4)
                this.targetX = (GameData.player.cols << 4) - GameCanvas.screenWidth;
            if (this.targetY + GameCanvas.screenHeight > GameData.player.rows << 4)
                this.targetY = (GameData.player.rows << 4) - GameCanvas.screenHeight;
            this.viewX = this.targetX;
            this.viewY = this.targetY;
            return;
        }
    }

    /**
     * Treats the actor position as its bottom centre: the box spans width centred on x and height
     * above y. That box is tested against the screen rectangle placed at the view.
     */
    public final boolean isOnScreen(Actor actor) {
        if (jniTable_11 != ChecksumTable.checksums[11])
            return false;
        if (actor == null) {
            return false;
        } else {
            int x = actor.getX();
            int y = actor.getY();
            return DrawUtil.intersects(x - actor.width / 2, y - actor.height, actor.width, actor.height, this.viewX, this.viewY, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Used by the map 2 path, where the view comes from GameData.player rather than from this
     * layer. An actor is drawn with a row when it stands exactly on that row, or when y + 16 falls
     * strictly inside the row's pixel span. Shifting binds more loosely than addition, so the
     * upper bound is (row + 1) * 16. Example: row 5 spans 80 to 96, so an actor at y 70, where y +
     * 16 is 86, is drawn with row 5.
     */
    private static void drawActorLayer(Graphics g, int row, Actor actorArray[], int start, int count) {
        if (jniTable_12 != ChecksumTable.checksums[12])
            return;
        if (actorArray == null) {
            return;
        }
        for (int k = count - 1; k >= 0; k--) {
            if (k >= actorArray.length)
                return;
            if (actorArray[k] == null)
                continue;
            if (actorArray[k].isVisible() && ((actorArray[k].getY() % 16 == 0 && actorArray[k].getTileY() == row) || (actorArray[k].getY() + 16 > row << 4 && actorArray[k].getY() + 16 < row + 1 << 4))) {
                int drawX = actorArray[k].getX() - GameData.player.viewX + 8;
                int drawY = actorArray[k].getY() - GameData.player.viewY + 16;
                actorArray[k].paint(g, drawX, drawY);
            }
        }

    }

    /**
     * Returns the animation of the first object whose name matches and which has an animation.
     * Every object must have a non-null name, since equals is called on it.
     */
    public final Animation findDialogue(String name) {
        if (jniTable_9 != ChecksumTable.checksums[9])
            return null;
        if (name == null || this.objects == null)
            return null;
        for (int i = 0; i < this.objects.length; i++)
            if (this.objects[i] != null && this.objects[i].name.equals(name) && this.objects[i].animation != null)
                return this.objects[i].animation;

        return null;
    }

    /**
     * Top-left of the visible area in world pixels; paint and the buffer scrolling read it.
     */
    public int viewX;

    public int viewY;

    /**
     * Set only by followActor, which copies it straight into viewX.
     */
    private int targetX;

    private int targetY;

    /**
     * View at the last paint, from which scroll deltas are taken. The -999 start makes the first
     * delta large, though redrawAll already forces the first full refill.
     */
    private int lastViewX;

    private int lastViewY;

    public int mapId;

    /**
     * Map size in cells, 1 to 256 after readMapData and -1 before it.
     */
    private int rows;

    private int cols;

    /**
     * One image per tile set, indexed like tileSets; null where no archive held it.
     */
    private Image tileImages[];

    /**
     * For each global tile index: {tile set, source x, source y} in that set's image.
     */
    private int tiles[][];

    /**
     * For each tile set: {cell width, cell height} in pixels. Heights above 16 mark tall tiles,
     * which the second map 2 pass and drawOverhangs handle.
     */
    private int tileSizes[][];

    private String tileSets[];

    /**
     * Read from the map; only the map 2 paint passes loop over it.
     */
    private int layerCount;

    private MapObject[] objects;

    private long lastTickTime;

    /**
     * Sized by readMapData, one array per animation entry with animInfo[k][1] slots.
     */
    private Image tileAnimFrames[][];

    private byte animInfo[][];

    /**
     * Tile index per [row][col] as a signed byte; 255, read as -1, marks an empty cell.
     */
    private byte grid[][];

    /**
     * Four longs give one bit per tile index from 0 to 255, and a set bit blocks movement in
     * isWalkable.
     */
    private long blockMasks[];

    /**
     * Number of rows in the tiles table, as read from the map.
     */
    private int tileCount;

    /**
     * Flash cycle state: flashCounter counts the flashes shown, flashTimer counts paints in the
     * pause after them, and flashVisible flips on each paint during a cycle.
     */
    private int flashTimer;

    private int flashCounter;

    private boolean flashVisible;

    /**
     * Shake cycle state: shakeCounter counts shaken frames and shakeTimer counts paints in the
     * pause after them.
     */
    private int shakeTimer;

    private int shakeCounter;

    /**
     * Forces the next buffered paint to refill the whole buffer; loadTiles sets it and the refill
     * clears it.
     */
    private boolean redrawAll;

    /**
     * Wrap point of mapBuffer: buffer column bufferX and row bufferY show the screen's top-left
     * corner.
     */
    private int bufferX;

    private int bufferY;

    /**
     * Screen-sized buffer for maps other than 2; null for map 2 and after unloadTiles.
     */
    private Image mapBuffer;
    
    public static Image cachedImage;
    
	public static int jniTable_8 = 57838;
	public static int jniTable_9 = 34548;
	public static int jniTable_10 = 61385;
	public static int jniTable_11 = 32296;
	public static int jniTable_12 = 13233;
	public static int jniTable_13 = 50991;
}
