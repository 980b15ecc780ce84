import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages loading, unloading, and drawing of in-game image resources.
 */
public class ImageBank 
{   
    /**
     * Nine slots; groupImages rows give at most nine entries, and images are stored by position in
     * that row.
     */
    public static Image[] images = new Image[9]; // image bank
    
    public static final int[] widths = {
        180, 40, 97, 38, 78, 120, 92, 118, 25, 209, 60, 280, 200, 186, 176
    };
    public static final int[] heights = {
        30, 29, 30, 30, 30, 30, 30, 39, 37, 30, 20, 40, 60, 443, 218
    };
    
    /**
     * Indexed by stage and tileset; the value is the image slot that holds the tileset, -1 where
     * the stage has none.
     */
    public static final byte[][] tileSlots = {
        { 2,3,-1 }, {2,3,-1}, {2,-1,3}, {2,3,-1}, {2,-1,3}
    };
    /**
     * Indexed by stage and image group; the value is the image slot that holds the group.
     */
    public static final byte[][] groupSlots = {
        {-1, -1, -1, 4, -1, -1, 5, 6, -1}, {-1, -1, -1, -1, 4, -1, 5, 6, -1}, 
        {-1, 4, 5, 8, -1, -1, -1, 6, 7}, {-1, 4, -1, -1, -1, 5, 6, 7, -1}, 
        {4, -1, -1, -1, -1, -1, -1, 5, 6}
    };
    
    /* 此张表为图片引用表，分别对应9个图片，其下标一一对应 */
    public static final int[][] groupImages = {
        { 0, 13, 10, 11, 4, 7, 8 },       
        { 0, 13, 10, 11, 5, 7, 8 },
        { 0, 13, 10, 12, 2, 3, 8, 9, 4 },
        { 0, 13, 10, 11, 2, 6, 7, 8 },
        { 0, 13, 10, 12, 1, 8, 9 },
        { 15, 16, 17, 18 },
        { 14, 13 }
    };

    /* 此张表为图片大小表，对应img60.bin中各图片文件的bytes数组大小，其下标一一对应。如添加图片文件后，必须在此添加其大小值 */
    static int[] byteSizes = new int[]{ 
        1682, 683, 1236, 1739, 897, 2319, 788, 1518, 512, 1779, 545, 3724, 3540, 14331, 10463, 836, 525, 585, 1159
    }; 
    
    /* 此张表为图片文件偏移值表，对应img60.bin中各图片文件的偏移值，其下标一一对应。如添加图片文件后，必须在此添加其偏移大小值 */
    /* 注：其偏移大小值根据上一张图片文件细微的修改，应该需要全部更改。除非此图片为最后一张 */
    static int[] byteOffsets = new int[]{ 
            0, 1682, 2365, 3601, 5340, 6237, 8556, 9344, 10862,
            11374, 13153, 13698, 17422, 20962, 35293, 45756, 46592, 47117, 47702 
    };

    private ImageBank(){}

    /** 
     * 加载指定的图片集合 
     * @param bank 图片集合在groupImages中的序号
     * @return 总是返回true
     */
    public static boolean loadGroup(int bank)
    {
        //有多少帧加载多少帧图像
        for (int i = 0; i < groupImages[bank].length; i++)  {
            loadImage(bank, i, 0, false);
        }
        return true;
    }

    /**
     * Skips n bytes. A resource stream may skip fewer bytes than asked, or none, so the skip is
     * repeated, and one byte is read where none is skipped; the end of the stream throws.
     */
    static void skipFully(InputStream stream, long n) throws IOException
    {
        while (n > 0) {
            long skipped = stream.skip(n);
            if (skipped <= 0) {
                if (stream.read() < 0) throw new EOFException();
                skipped = 1;
            }
            n -= skipped;
        }
    }

    public static boolean loadImage(int bank, int slot, int ordinal, boolean customOrd)
    {
        //清除占用面积比较大的一些变量
        images[slot] = null;
        System.gc();
        int imgIdx = groupImages[bank][slot]; //获得此帧图像在_img_bin_文件中的索引
        // With customOrd the archive index comes straight from ordinal and groupImages is bypassed.
        if (customOrd){
            imgIdx = ordinal;
        }
        try {
            byte[] bytes = new byte[byteSizes[imgIdx]];
            // A new stream is opened for each image, so skip always starts at offset 0.
            InputStream stream = new Object().getClass().getResourceAsStream("/res/img60.bin");
            skipFully(stream, byteOffsets[imgIdx]);
            //读取数据
            new DataInputStream(stream).readFully(bytes, 0, bytes.length);
            stream.close();
            stream = null;
            //使用数组的bytes[]构造图像对象
            images[slot] = Image.createImage(bytes, 0, bytes.length);
            bytes = null;
            return true;
        }
        catch (Exception ex){
            //加载文件错误
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 卸载掉所有图像对象
     */
    public static void unloadAll()
    {
        for (int i = 0; i < images.length; i++){
            images[i] = null;
        }
    }


    /**
     * 依据对象绘制图形
     * @param slot 图片缓冲中的下标
     * @param g 图形对象
     * @param x 屏幕坐标x
     * @param y 屏幕坐标y
     * @param srcX 对象在图片中的坐标x
     * @param srcY 对象在图片中的坐标y
     * @param srcW 对象在图片中的宽度
     * @param srcH 对象在图片中的高度
     * @param anchor 绘制锚
     * @param transform 翻转变换
     */
    public static void drawImage(int slot, Graphics g, int x, int y, int srcX, int srcY, int srcW, int srcH, int anchor, int transform)
    {
        if (images[slot] == null){
            return; //image does not exist!
        }

        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        int tmpX = x;
        int tmpY = y;
        int tmpW = srcW;
        int tmpH = srcH;
        // Negative positions shrink the clip by the overhang; the far edge is clamped only
        // horizontally, not vertically.
        if (x < 0){
            tmpX = 0;
            tmpW += x;
        }
        if (y < 0){
            tmpY = 0;
            tmpH += y;
        }
        if (x + srcW > GameCanvas.RIGHTX){
            tmpW = GameCanvas.RIGHTX - x;
        }
        g.setClip(tmpX, tmpY, tmpW, tmpH);
        if (transform > 0) {
            g.setClip(tmpX, tmpY, tmpW, tmpH);
            // Any positive transform uses the Nokia DirectGraphics path with that value as its
            // transform.
            DirectUtils.getDirectGraphics(g).drawImage(images[slot], x - srcX, y - srcY, anchor, transform);
        }
        else{
            g.drawImage(images[slot], x - srcX, y - srcY, anchor);
        }
        //还原
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
}
