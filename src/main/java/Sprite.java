/*
 * Moves and draws one map object on a grid of 20-pixel tiles for the stage GameCanvas.curStage.
 * direction picks the axis, as the edge checks in moveInBounds show: 0 moves up, 1 down, 2 left
 * and 3 right. moveInBounds stops the object at the map edges and at any tile with a negative
 * value in GameData.tileMap, and collideWith uses the overlap tests to stop it against another
 * Sprite; both return false when they had to push it back. draw gets a picture group and frame
 * index from getFrameInfo and blits that frame through ImageBank, mirrored for direction 3, offset
 * by the camera position GameCanvas.curX/curY.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Sprite {

    public int type;
    public byte height;
    public byte width;
    public int x;
    public int y;
    /**
     * Paired types share one group (2 and 3 give 2, 12 and 13 give 12, 14 and 15 give 14);
     * otherwise group equals type.
     */
    public int group;
    public byte direction = 0;
    public byte state;
    /**
     * 4 for types 50–57, 1 for other sprites built with the full constructor, and 0 after the
     * no-arg constructor; resolveGroup tests for 0.
     */
    public byte frames;
    public byte imageId;
    public Random random;
    /**
     * Changes overlapsVertically and collideWith: a sprite moving down lands on top of a jumpable
     * sprite instead of stopping at its midpoint.
     */
    public boolean jumpable;

    public Sprite() {
        this.random = new Random();
    }

    public Sprite(int type, byte width, byte height, int x, int y, byte direction, byte state, byte imageId) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.group = type;
        this.direction = direction;
        this.state = state;
        this.random = new Random();
        this.frames = 1;
        this.jumpable = false;
        this.imageId = imageId;
        if (this.type >= 50 && this.type <= 57 || this.type == 1 || this.type == 11 || this.type == 16 || this.type == 25 || this.type == 26 || this.type == 38 || this.type == 43) {
            this.jumpable = true;
        }
        if (this.type >= 50 && this.type <= 57) {
            this.frames = 4;
        }
        if (this.type == 4) {
            this.group = 4;
        } else if (this.type == 2 || this.type == 3) {
            this.group = 2;
        } else if (this.type == 12 || this.type == 13) {
            this.group = 12;
        } else if (this.type == 14 || this.type == 15) {
            this.group = 14;
        }
    }

    public boolean moveInBounds() {
        // Horizontal moves test only the rows from just below the vertical midpoint to the bottom,
        // and vertical moves test the columns across the width; each edge is inset by 2 pixels so
        // exactly touching a neighbouring tile does not count.
        int firstRow = (this.y + (this.height >> 1) + 2) / 20;
        int lastRow = (this.y + this.height - 2) / 20;
        int col = (this.x + 2) / 20;
        int lastCol = (this.x + this.width - 2) / 20;
        int row = 0;
        int limit = 0;
        switch (this.direction) {
            case 1:
                // Clamps to the bottom of the map first; limit is the last y at which the whole
                // height fits.
                limit = GameData.mapRows[GameCanvas.curStage] * 20 - this.height;
                if (this.y > limit) {
                    this.y = limit;
                    return false;
                }
                row = (this.y + this.height) / 20;
                if (row >= GameData.mapRows[GameCanvas.curStage]) {
                    break;
                }
                for (int c = col; c <= lastCol; c++) {
                    if (GameData.tileMap[row * GameData.mapCols[GameCanvas.curStage] + c] < 0) {
                        // Example: height 20 and y = 45 give row = 65 / 20 = 3; if that row is
                        // blocked the sprite rests on it at y = 3 * 20 - 20 = 40.
                        this.y = row * 20 - this.height;
                        return false;
                    }
                }
                break;
            case 0:
                if (this.y < 0) {
                    this.y = 0;
                    return false;
                }
                // Moving up tests the row at the sprite's vertical midpoint, so the upper half may
                // overlap a wall: height 20 and y = 25 give row 1 and, if blocked, y = 2 * 20 - 10
                // = 30.
                row = (this.y + (this.height >> 1)) / 20;
                if (row < 0) {
                    break;
                }
                for (int c = col; c <= lastCol; c++) {
                    if (GameData.tileMap[row * GameData.mapCols[GameCanvas.curStage] + c] < 0) {
                        this.y = (row + 1) * 20 - (this.height >> 1);
                        return false;
                    }
                }
                break;
            case 2:
                if (this.x < 0) {
                    this.x = 0;
                    return false;
                }
                col = this.x / 20;
                if (col < 0) {
                    break;
                }
                for (int r = firstRow; r <= lastRow; r++) {
                    if (GameData.tileMap[r * GameData.mapCols[GameCanvas.curStage] + col] < 0) {
                        // Snaps the left edge to the right side of the blocking column.
                        this.x = (col + 1) * 20;
                        return false;
                    }
                }
                break;
            case 3:
                limit = GameData.mapCols[GameCanvas.curStage] * 20 - this.width;
                if (this.x > limit) {
                    this.x = limit;
                    return false;
                }
                col = (this.x + this.width) / 20;
                if (col >= GameData.mapCols[GameCanvas.curStage]) {
                    break;
                }
                for (int r = firstRow; r <= lastRow; r++) {
                    if (GameData.tileMap[r * GameData.mapCols[GameCanvas.curStage] + col] < 0) {
                        // Snaps so the right edge touches the blocking column.
                        this.x = col * 20 - this.width;
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * True when the centres are closer than half the summed widths; '+' binds tighter than '>>',
     * so widths 20 and 30 give a limit of 25. positionX lets a caller test a position other than
     * x.
     */
    public boolean overlapsHorizontally(Sprite sprite, int positionX) {
        if (Math.abs(positionX + (this.width >> 1) - (sprite.x + (sprite.width >> 1))) < this.width + sprite.width >> 1) {
            return true;
        }
        return false;
    }

    public boolean overlapsVertically(Sprite sprite, int positionY) {
        // Compares points three quarters of the way down each sprite, e.g. y + 10 + 5 for height
        // 20, against a limit of a quarter of the summed heights (10 for two heights of 20).
        int minDistance = Math.abs(positionY + (this.height >> 1) + (this.height >> 1 >> 1) - (sprite.y + (sprite.height >> 1) + (sprite.height >> 1 >> 1)));
        int maxDistance = this.height + sprite.height >> 1 >> 1;
        if (sprite.jumpable) {
            // Against a jumpable sprite its midpoint is used instead and the limit becomes
            // ((this.height / 2) + sprite.height) / 2, which is 15 for two heights of 20.
            minDistance = Math.abs(positionY + (this.height >> 1) + (this.height >> 1 >> 1) - (sprite.y + (sprite.height >> 1)));
            maxDistance = (this.height >> 1) + sprite.height >> 1;
        }
        if (minDistance < maxDistance) {
            return true;
        }
        return false;
    }

    public boolean collideWith(Sprite sprite) {
        // Returns false when the two overlap, after any push back, and true when the way is clear;
        // a sprite with imageId -1 blocks without moving this one.
        if (this.overlapsHorizontally(sprite, this.x) && this.overlapsVertically(sprite, this.y)) {
            if (sprite.imageId != -1) {
                switch (this.direction) {
                    case 0:
                        if (sprite.jumpable) {
                            this.y = sprite.y + sprite.height - (this.height >> 1);
                        } else {
                            this.y = sprite.y + sprite.height - (this.height >> 1);
                        }
                        break;
                    case 1:
                        if (sprite.jumpable) {
                            // Moving down onto a jumpable sprite stands on its top; onto any other
                            // sprite it stops with its bottom at that sprite's midpoint.
                            this.y = sprite.y - this.height;
                        } else {
                            this.y = sprite.y + (sprite.height >> 1) - this.height;
                            System.out.println("m_nPositionY " + this.y);
                        }
                        break;
                    case 2:
                        // Left and right pushes place this sprite edge to edge with the other.
                        this.x = sprite.x + sprite.width;
                        break;
                    case 3:
                        this.x = sprite.x - this.width;
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Converts pixel coordinates to (row, col); for directions 0 and 2 adding 19 rounds up, so y =
     * 21 gives row 2 instead of 1.
     */
    public int[] toTileCoords(int x, int y) {
        switch (this.direction) {
            case 0:
                y += 19;
                break;
            case 2:
                x += 19;
                break;
        }
        int row = y / 20;
        int col = x / 20;
        return new int[]{row, col};
    }

    /**
     * Returns {picture group, frame index} for ImageBank.groupSlots and the GameData frame arrays;
     * -1 returns null so nothing is drawn, while ids outside 0–30 fall through to {0, 0}. Example:
     * imageId 9 gives {6, 24}.
     */
    public static int[] getFrameInfo(int imageId) {
        int[] info = new int[2];
        switch (imageId) {
            case -1:
                return null;
            case 0:
                info[0] = 0;
                info[1] = imageId + 8;
                break;
            case 1:
                info[0] = 2;
                info[1] = imageId + 10;
                break;
            case 2:
                info[0] = 1;
                info[1] = imageId + 10;
                break;
            case 3:
                info[0] = 2;
                info[1] = imageId + 7;
                break;
            case 4:
                info[0] = 1;
                info[1] = imageId + 11;
                break;
            case 5:
                info[0] = 1;
                info[1] = imageId + 8;
                break;
            case 6:
                info[0] = 0;
                info[1] = imageId + 12;
                break;
            case 7:
                info[0] = 0;
                info[1] = imageId + 10;
                break;
            case 8:
                info[0] = 0;
                info[1] = imageId + 11;
                break;
            case 9:
                info[0] = 6;
                info[1] = imageId + 15;
                break;
            case 10:
                info[0] = 6;
                info[1] = imageId + 12;
                break;
            case 11:
                info[0] = 6;
                info[1] = imageId + 10;
                break;
            case 12:
                info[0] = 6;
                info[1] = imageId + 11;
                break;
            case 13:
                info[0] = 7;
                info[1] = imageId + 12;
                break;
            case 14:
                info[0] = 8;
                info[1] = imageId + 12;
                break;
            case 15:
                info[0] = 8;
                info[1] = imageId + 12;
                break;
            case 16:
                info[0] = 8;
                info[1] = imageId + 12;
                break;
            case 17:
                info[0] = 8;
                info[1] = imageId + 12;
                break;
            case 18:
                info[0] = 8;
                info[1] = imageId + 12;
                break;
            case 19:
                info[0] = 8;
                info[1] = imageId + 12;
                break;
            case 20:
                info[0] = 8;
                info[1] = imageId + 12;
                break;
            case 21:
            case 22:
                info[0] = 3;
                info[1] = 38;
                break;
            case 23:
            case 24:
                info[0] = 4;
                info[1] = 40;
                break;
            case 25:
                info[0] = 4;
                info[1] = imageId + 17;
                break;
            case 26:
                info[0] = 4;
                info[1] = imageId + 18;
                break;
            case 27:
                info[0] = 8;
                info[1] = imageId + 6;
                break;
            case 28:
                info[0] = 8;
                info[1] = imageId + 6;
                break;
            case 29:
                info[0] = 8;
                info[1] = imageId + 6;
                break;
            case 30:
                info[0] = 3;
                info[1] = imageId + 8;
        }
        return info;
    }

    public void draw(Graphics g) {
        int picture = 0;
        int srcX = 0;
        int flipMode = 0;
        int frame = 0;

        int[] info = getFrameInfo(this.imageId);
        if (info == null) {
            return;
        }
        picture = info[0];
        frame = info[1];

        // The post-increment keeps the group for the slot table while picture becomes the next
        // entry, the archive picture whose width is used.
        int imageGroup = picture++;
        byte slot = ImageBank.groupSlots[GameCanvas.curStage][imageGroup];
        // Facing direction 3 draws mirrored and measures from the right of the frame.
        if (this.direction == 3) {
            flipMode = DirectGraphics.FLIP_HORIZONTAL;
            // Mirroring measures the frame from the picture's right edge: picture width 100,
            // frameX 10 and frameWidth 20 give srcX 70.
            srcX = ImageBank.widths[picture] - GameData.frameX[frame] - GameData.frameWidth[frame];
        } else {
            srcX = GameData.frameX[frame];
        }
        g.setColor(0, 0, 0);
        // label above the sprite
        try {
            GameCanvas.drawOutlinedText(g, GameData.labels[this.imageId], 
                this.x - GameCanvas.curX + (this.width >> 1), this.y - GameCanvas.curY - 16, 
                96, 50, 0, 255, 255, 255, Graphics.TOP | Graphics.HCENTER);
        } catch (Exception e) {}
        try {
            ImageBank.drawImage(slot, g, this.x - GameCanvas.curX, this.y - GameCanvas.curY, srcX, GameData.frameY[frame], GameData.frameWidth[frame], GameData.frameHeight[frame], Graphics.TOP | Graphics.LEFT, flipMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses this sprite's group unless frames is 0 (no-arg constructor), in which case the other
     * sprite's group is taken.
     */
    public int resolveGroup(Sprite sprite) {
        return this.frames != 0 ? this.group : sprite.group;
    }
}
