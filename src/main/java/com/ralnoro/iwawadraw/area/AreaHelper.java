/*
 * Splits a bitmap into regions of pixels whose alpha is at or below a threshold, separated by the
 * more opaque pixels, and serves each region back as a bitmap mask. loadBitmap thresholds every
 * pixel into alphaArray. labelRegions then walks the image row by row and calls floodFill on each
 * unlabeled non-opaque pixel, which writes one region id into regionIds and marks the region in
 * visited. labelRegions turns visited into a cropped boolean mask stored in regions. The lookup
 * methods read regionIds and regions and paint a mask into the shared pixelBuffer, so loadBitmap
 * or getArea must run first, and each load replaces all stored regions.
 */
package com.ralnoro.iwawadraw.area;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class AreaHelper {

    private int width;
    private int height;
    /**
     * Indexed [x][y]; true marks a pixel whose alpha is above the threshold, a boundary pixel that
     * no region includes.
     */
    private boolean[][] alphaArray;
    /**
     * Region id per pixel, indexed [x][y]; 0 means a boundary pixel or one not yet labeled, and
     * labels start at 1.
     */
    private short[][] regionIds;
    /**
     * Maps each region id to its mask and the mask's top-left position in image coordinates;
     * cleared and refilled on every load.
     */
    public Map<Short, ArrayPos> regions;
    /**
     * Scratch grid for floodFill. After a fill it holds only the pixels of the latest region,
     * which labelRegions reads to find that region's bounds and build its mask.
     */
    private boolean[][] visited;
    private Stack<Point2> seedStack;
    /**
     * Reused width*height ARGB buffer for region bitmaps. Each render writes only the mask's
     * rectangle, and createBitmap reads only that rectangle, so values left from earlier regions
     * are not picked up.
     */
    private int[] pixelBuffer;

    /**
     * Rebuilds all region data from bitmap; a null bitmap leaves the previous state untouched.
     * With bigValue true only alpha 255 counts as boundary, otherwise any alpha above 180 does.
     */
    public void loadBitmap(Bitmap bitmap, boolean bigValue) {
        int x;
        int y;
        if (bitmap == null)
            return;
        width =bitmap.getWidth();
        height =bitmap.getHeight();
        int threshold;
        // A bitmap of other dimensions than the one before gets arrays of its own size.
        if (alphaArray == null || alphaArray.length != width || alphaArray[0].length != height) {
            alphaArray = new boolean[width][height];
            // The dependent buffers are dropped as well, so their next users recreate them at the
            // new size.
            regionIds = null;
            visited = null;
            pixelBuffer = null;
        }
        if (regions == null)
            regions = new HashMap<>();
        else
            regions.clear();
        // A same-sized regionIds is reused but zeroed, because labelRegions treats any nonzero
        // entry as already labeled.
        if (regionIds == null) {
            regionIds = new short[width][height];
        } else {
            //清空区域
            for (x = 0; x < width; x++)
                for (y = 0; y < height; y++)
                    regionIds[x][y] = 0;
        }
        if (bigValue) {
            threshold = 254;
        } else {
            threshold = 180;
        }
        for (x = 0; x < width; x++) {
            for (y = 0; y < height; y++) {
                //alphaArray为图片的数据二维表，true表示透明度高于阈值
                this.alphaArray[x][y] = Color.alpha(bitmap.getPixel(x, y)) > threshold;
            }
        }
        //开始对区域进行扫描命名
        labelRegions();
    }

    /**
     * 关键：主要算法!!!
     * 扫描区域，并存储起来
     */
    private void labelRegions() {
        //用来给区域命名，区域名为0时，说明没有区域
        short s = 1;
        //区域的边界坐标
        int minX,minY,maxX,maxY;
        // Each pixel that is neither labeled nor a boundary pixel starts a new region; every other
        // pixel is skipped.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                //如果这个点没有区域，并且不是不透明点
                if (regionIds[x][y] != 0 || alphaArray[x][y]) {
                    continue;
                }
                //为点x,y和它周围的点添加同一个区域名s
                floodFill(x, y, s);
                // The x bounds start inverted, minX at the right edge and maxX at 0, so the row
                // scan can only tighten them. minY is the current row because a row-major scan
                // reaches a region's top row first.
                minX = width - 1;
                maxY = height - 1;
                minY = y;
                maxX = 0;
                //当前是否处在区域点的连续段之外
                boolean outsideRun = true;
                int k = minY;
                int n = 1;
                int col;
                //对区域top到bottom做全面扫描
                while (true) {
                    if (k >= height)
                        break;
                    col = 0;
                    outsideRun = true;
                    //k为高,扫描一行数据
                    while (col < width - 1) {
                        if (visited[col][k]) {
                            //区域点，又不是开端
                            if (!outsideRun) {
                                col++;
                                continue;
                            }
                            //设置最左边的坐标
                            if (col < minX)
                                minX = col;
                            outsideRun = false;
                            n = 1;
                        } else if (!outsideRun) {
                            if (col > maxX)
                                maxX = col - 1;
                            outsideRun = true;
                            col++;
                            continue;
                        }
                        col++;
                    }
                    //当前行最后一个是区域点，说明未结束，继续循环下一行
                    if (visited[(col = width - 1)][k]) {
                        if (col > maxX)
                            maxX = col;
                        n = 1;
                    } else {
                        if (!outsideRun) {
                            if ((col = width - 2) > maxX)
                                maxX = col;
                        }
                    }
                    //若当前行全部为空值，说明区域已经扫描结束
                    if (n == 0){
                        maxY = k;
                        break;
                    }
                    // Resets the flag so the next row must show a region pixel. n is therefore 0
                    // when the loop exits, which the cropping step relies on.
                    n = 0;
                    k++;
                }
                //创建一个区域图片数组
                {
                    // The mask is the bounding box plus a two-cell margin on every side. For
                    // example, minX=10 and maxX=19 give 9+5=14 columns, with region pixels at
                    // indices 2 to 11.
                    boolean[][] regionMask = new boolean[maxX - minX + 4 + 1][maxY - minY + 4 + 1];
                    //边缘膨胀，向四周扩大两个像素
                    boolean[][] grownMask = new boolean[maxX - minX + 4 + 1][maxY - minY + 4 + 1];
                    //从区域图片的左上点（2,2)开始填充
                    //填充区域图片数组,区域数组左上角从（2,2）点开始填充已扫描的区域坐标数据
                    for (col = minX; col <= maxX; ++col) {
                        // Copies each bounding-box column of visited into the mask, shifted by two
                        // on both axes.
                        System.arraycopy(visited[col], minY, regionMask[(col - minX) + 2], 2, (maxY - minY) + 1);
                    }

                    //上下左右各2像素的膨胀
                    int r = 2;
                    int t = regionMask.length - r;
                    int m_max = regionMask[0].length - r;
                    // Only cells at least two from the mask edge are computed. Each becomes true
                    // when the region has a pixel at that cell or exactly two cells left, right,
                    // above or below it. The outer two-cell border stays false, so grown cells
                    // never lie outside the bounding box.
                    for (int p = r; p < t; ++p) {
                        for (int q = r; q < m_max; ++q) {
                            grownMask[p][q] = regionMask[p][q] | regionMask[p - r][q] | regionMask[p][q - r] | regionMask[p + r][q] | regionMask[p][q + r];
                        }
                    }
                    int x1 = 0;
                    int y1 = 0;
                    int x2 = grownMask.length - 1;
                    int y2 = grownMask[0].length - 1;
                    // Mask index 0 lies at image x = minX-2. The four checks below trim any margin
                    // that falls outside the image and set n to 1 when trimming is needed.
                    int x1_small_zero = minX - 2;
                    //size reducing
                    //区域图片起点往前退2个像素，若小于0，则从图片本身起点开始
                    if (x1_small_zero < 0) {
                        //方框左边去掉几个像素
                        x1 = 2 - minX;
                        n = 1;
                    }
                    int x2_big_endX = maxX + 2;
                    //区域图片终点往后扩2个像素，若超出图片宽度，则去掉超出部分
                    if (x2_big_endX >= width) {
                        // Keeps the last column at image x = width-1. With width=100 and maxX=99,
                        // x2 shrinks by 2; with maxX=98 it shrinks by 1.
                        x2 -= maxX - width + 3;
                        n = 1;
                    }
                    int y1_small_zero = minY - 2;
                    if (y1_small_zero < 0) {
                        // r is 2 here, the same margin as on the x side: minY=0 drops two rows and
                        // minY=1 drops one.
                        y1 = r - minY;
                        n = 1;
                    }
                    int y2_big_endY = maxY + 2;
                    if (y2_big_endY >= height) {
                        y2 -= maxY - height + 3;
                        n = 1;
                    }
                    //有越出图片边界的部分时，裁剪区域图片数组
                    if (n != 0) {
                        boolean[][] croppedMask;
                        croppedMask = new boolean[x2 - x1 + 1][y2 - y1 + 1];
                        k = croppedMask[0].length;
                        for (int cropX = x1; cropX <= x2; ++cropX)
                            System.arraycopy(grownMask[cropX], y1, croppedMask[cropX - x1], 0, k);
                        grownMask = croppedMask;
                    }
                    // The stored position is the mask's top-left in image coordinates, max(0,
                    // minX-2) and max(0, minY-2). For example, minX=1 gives x1=1 and position 0.
                    ArrayPos arrayPos = new ArrayPos(grownMask, x1_small_zero + x1, y1_small_zero + y1);
                    regions.put(s, arrayPos);
                    //每扫描新的区域，s自增1
                    int nextId = s + 1;
                    // Ids follow the order in which the row-major scan first meets each region.
                    s = (short) nextId;
                }
            }
        }
    }


    /**
     * Pixel coordinate pushed as a seed on floodFill's stack.
     */
    public class Point2 {
        public int x,y;
        public Point2(int x,int y){
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Scanline flood fill from (x, y) over non-opaque pixels. It writes mark into regionIds and
     * sets visited for the whole 4-connected region. labelRegions only calls it on an unlabeled
     * non-opaque pixel, with alphaArray and regionIds sized to the current image.
     */
    public void floodFill(int x, int y,short mark) {
        int x1 = 0;

        // Cleared on every call, so visited ends up describing only the region being filled.
        if (visited == null) {
            visited = new boolean[width][height];
        } else {
            //清空痕迹
            for (x1 = 0; x1 < width; x1++)
                for (int i = 0; i < height; i++)
                    visited[x1][i] = false;
        }

        if (seedStack == null) {
            seedStack = new Stack<>();
        } else {
            seedStack.clear();
        }

        seedStack.push(new Point2(x, y));

        int i = 0;
        int j = 0;

        while (!seedStack.isEmpty()) {
            Point2 point = seedStack.pop();
            // A seed can be pushed more than once before its run is filled, so seeds that are
            // already filled are skipped.
            if (visited[point.x][point.y])
                continue;
            int tmpLeft = point.x;
            //tmpRight 由左往右找的起始点
            int tmpRight = point.x;
            //向左扫描初始点
            //非不透明点时，tmpLeft一直减小，此循环退出时x1为最左边的非不透明点
            while (true) {
                // Steps left until the next column is opaque or index -1 throws, while x1 keeps
                // the last non-opaque column. A run over columns 3 to 7 entered at 5 ends with
                // x1=3.
                x1 = tmpLeft;
                tmpLeft--;
                try {
                    if (!this.alphaArray[tmpLeft][point.y])
                        continue;
                } catch (Exception ex) {
                    break;
                }
                break;
            }
            //向右扫描起始点
            while (true) {
                // Steps right the same way, stopping on the first opaque column or at width.
                // i=tmpRight-1 is then the run's last column.
                tmpRight++;
                try {
                    if (!this.alphaArray[tmpRight][point.y])
                        continue;
                } catch (Exception ex) {
                    break;
                }
                break;
            }
            i = tmpRight - 1;
            for (int px = x1; px <= i; px++) {
                //visited点扫描过
                this.visited[px][point.y] = true;
                //区域ID置为mark
                this.regionIds[px][point.y] = mark;
            }
            // For the row below, pushes the right end of each fillable segment under the run. A
            // column qualifies when it is non-opaque and unvisited and the next column is opaque.
            // Column i is checked separately because its segment may continue past the run.
            if (point.y < height - 1) {
                //将下一行每一段可填充点的最右端压栈
                int left = x1;
                while (left < i) {
                    j = point.y + 1;
                    if ((this.alphaArray[left][j]) || (this.visited[left][j])||(!this.alphaArray[left + 1][j])) {
                        left++;
                        continue;
                    }
                    this.seedStack.push(new Point2(left, j));
                    left++;
                }
                if ((!this.alphaArray[i][(point.y + 1)]) && (!this.visited[i][(point.y + 1)]))
                    this.seedStack.push(new Point2(i, point.y + 1));
            }
            // Same for the row above; this loop consumes x1, which is no longer needed.
            if (point.y > 0) {
                //上一行同理
                while (x1 < i) {
                    j = point.y - 1;
                    if ((this.alphaArray[x1][j]) || (this.visited[x1][j])||(!this.alphaArray[x1 + 1][j])) {
                        x1++;
                        continue;
                    }
                    this.seedStack.push(new Point2(x1, j));
                    x1++;
                }
                if ((!this.alphaArray[i][(point.y - 1)]) && (!this.visited[i][(point.y - 1)]))
                    this.seedStack.push(new Point2(i, point.y - 1));
            }
        }
    }

    /**
     * After printing the stack trace, returns false instead of throwing when loading fails; after
     * true the region lookups are ready.
     */
    public boolean getArea(Bitmap bitmap, boolean bigValue) {
        try {
            loadBitmap(bitmap, bigValue);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Draws a region as opaque black on a transparent background. Each mask cell goes to index
     * (y+row)*width + x+col of pixelBuffer, and createBitmap reads the rectangle back with stride
     * width. The id must be a key in regions, such as a nonzero value from getRegionId.
     */
    public AreaData getRegionBitmapByLabel(Short regionId) {
        ArrayPos value = regions.get(regionId);
        boolean[][] mask = value.getArray();
        if (this.pixelBuffer == null)this.pixelBuffer = new int[this.width * this.height];
        int rowStart, pixelIndex;
        short row, col;
        // For a mask at (5, 3) in a 100-wide image, row 0 starts at index 305 and each further row
        // starts 100 later.
        for (row = 0, rowStart = value.getY() * this.width + value.getX(); row < mask[0].length; row++, rowStart += this.width)
        {
            for (col = 0, pixelIndex = rowStart; col < mask.length; col++, pixelIndex++)
            {
                if (mask[col][row])
                    this.pixelBuffer[pixelIndex] = 0xFF000000;
                else
                    this.pixelBuffer[pixelIndex] = 0;
            }
        }
        return new AreaData(value.getX(),value.getY(),Bitmap.createBitmap(this.pixelBuffer,value.getY() * this.width
                + value.getX(), this.width, mask.length, mask[0].length, Bitmap.Config.ARGB_8888),false);
    }

    /**
     * Same drawing as getRegionBitmapByLabel, but for the region under pixel (x, y) and in
     * colorValue. Returns null outside the image or on a pixel with id 0, such as a boundary
     * pixel.
     */
    public AreaData getRegionBitmapWithColor(int x, int y, int colorValue) {

        if ((x < 0)||(y < 0)||(x >= regionIds.length)||(y >= regionIds[0].length))return null;
        short tmpRegionId = regionIds[x][y];
        if (tmpRegionId == 0) return null;
        ArrayPos value = regions.get(tmpRegionId);
        boolean[][] mask = value.getArray();
        if (this.pixelBuffer == null)this.pixelBuffer = new int[this.width * this.height];
        int rowStart, pixelIndex;
        short row, col;
        for (row = 0, rowStart = value.getY() * this.width + value.getX(); row < mask[0].length; row++, rowStart += this.width)
        {
            for (col = 0, pixelIndex = rowStart; col < mask.length; col++, pixelIndex++)
            {
                if (mask[col][row])
                    this.pixelBuffer[pixelIndex] = colorValue;
                else
                    this.pixelBuffer[pixelIndex] = 0;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(this.pixelBuffer,value.getY() * this.width
                + value.getX(), this.width, mask.length, mask[0].length, Bitmap.Config.ARGB_8888);

        return new AreaData(value.getX(),value.getY(),bitmap,false);
    }

    /**
     * Returns 0 outside the image, the same value used for boundary pixels, so callers can treat 0
     * as no region.
     */
    public Short getRegionId(int sx, int sy)
    {
        if ((sx < 0) || (sy < 0) || (sx >= regionIds.length) || (sy >= regionIds[0].length))
        {
            return Short.valueOf((short)0);
        }
        return Short.valueOf(regionIds[sx][sy]);
    }

}
