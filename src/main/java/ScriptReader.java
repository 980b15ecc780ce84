/*
 * Loads one script from the resource /res/sc60.bin and steps through it one line at a time. load
 * resets the static lineIndex and fills lines through readScript, which maps the script id to a
 * byte range and decodes it into one StringBuffer per text line. Each executeNext call splits the
 * current line on '#' into an opcode and args, records the result in fields such as action,
 * speaker, pages, nextStage, x and y, and moves or keeps lineIndex; the caller reads those fields
 * afterwards. lineIndex, args and opcode are static, so all instances share one script position.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class ScriptReader {

    public int scriptId;
    public byte source;
    public byte speaker;
    public byte nextStage;
    public byte commandId;
    public byte bossId;
    public int x;
    public int y;
    private Vector lines;
    public static short lineIndex = 0;
    private Vector tokens;
    public static String[] args;
    public String[] pages;
    public byte curPage;
    public byte pageCount;
    public boolean paused = false;
    public boolean running = true;
    public byte action = -1;
    public static int opcode;

    /**
     * Byte length of each script block in sc60.bin, by table row.
     */
    int[] sizes = new int[]{
        0x1EE, 0x95C, 0x56, 0x30, 0x26,
        0x30, 0x58, 0x372, 0x126, 0x2F6,
        0x1C, 0x1E4, 0x460, 0xAA, 0x106,
        0x3FE, 0x25E, 0x2C, 0x10, 0x144,
        0x126, 0x28, 0x162, 0x9E, 0x192,
        0x7E, 0x126, 0x33A, 0x3F4, 0x1A,
        0x1E, 0x1C, 0x1E, 0x1C, 0x1E, 0x1E,
        0x1E
    };
    /**
     * Start of each block; each value is the previous offset plus the previous size, e.g. 0 +
     * 0x1EE = 494.
     */
    int[] offsets = new int[]{
        0, 494, 2890, 2976, 3024,
        3062, 3110, 3198, 4080, 4374,
        5132, 5160, 5644, 6764, 6934,
        7196, 8218, 8824, 8868, 8884,
        9208, 9502, 9542, 9896, 10054,
        10456, 10582, 10876, 11702, 12714,
        12740, 12770, 12798, 12828, 12856,
        12886, 12916
    };
    /**
     * Each pair is {row, script id}; readScript searches the second column, so id 38 selects row
     * 20, offset 9208 and length 0x126.
     */
    int[][] scriptTable = new int[][]{
        {0, 1}, {1, 2}, {2, 4}, {3, 5}, {4, 8},
        {5, 9}, {6, 11}, {7, 12}, {8, 14}, {9, 16},
        {10, 17}, {11, 18}, {12, 19}, {13, 20}, {14, 21},
        {15, 22}, {16, 23}, {17, 24}, {18, 25}, {19, 26},
        {20, 38}, {21, 39}, {22, 40}, {23, 41}, {24, 42},
        {25, 43}, {26, 44}, {27, 45}, {28, 46}, {29, 50},
        {30, 51}, {31, 52}, {32, 53}, {33, 54}, {34, 55},
        {35, 56}, {36, 57}
    };

    public ScriptReader() {
        lines = new Vector();
        tokens = new Vector();
    }

    public void load(byte source, int scriptId) throws Exception {
        this.source = source;
        this.scriptId = scriptId;
        lines.removeAllElements();
        lineIndex = 0;
        lines = this.readScript(this.scriptId);
        paused = false;
        running = true;
    }

    public Vector readScript(int index) throws Exception {
        int i = 0;
        boolean notFound = true;

        for (i=0; i<scriptTable.length; i++) {
            if (scriptTable[i][1] == index) {
                notFound = false;
                index = i;
                break;
            }
        }
        if (notFound) {
            throw new Exception("have not that script!!");
        }

        byte[] script = new byte[this.sizes[index]];
        InputStream is = new Object().getClass().getResourceAsStream("/res/sc60.bin");
        // Skips to the block's start, then readFully reads exactly its length or throws.
        ImageBank.skipFully(is, this.offsets[index]);
        new DataInputStream(is).readFully(script, 0, script.length);
        is.close();
        is = null;

        Vector tempVector = new Vector();

        StringBuffer sb = new StringBuffer();
        int charCount = 0;
        // characters are stored as little-endian UTF-16, one line per CR/LF pair
        for (i=0; i<script.length; i+=2) {
            // Low byte first: bytes 0x41, 0x00 give 'A'.
            char c = (char) ((script[i + 1] << 8) & 0xFF00 | script[i] & 0xFF);
            if (c == '\r' || c == '\n') {
                tempVector.addElement(sb);
                sb = null;
                sb = new StringBuffer();
                // Together with the loop's own step this skips the next two-byte character, so a
                // CR LF pair ends only one line.
                i += 2;
                continue;
            }
            sb.append(c);
        }
        // Keeps the final line when the block does not end with a line break.
        if (sb.length() > 0) {
            tempVector.addElement(sb);
        }
        sb = null;
        script = null;
        return tempVector;
    }

    public void executeNext() {

        int lastIndex = -1;
        opcode = 0;
        this.running = true;
        this.action = -1;
        if (lineIndex >= lines.size()) {
            this.running = false;
            return;
        }
        tokens.removeAllElements();
        String current = lines.elementAt(lineIndex).toString();

        // A line like "#1#3#HelloWorldAgain#" loses its outer '#' marks and then splits into "1",
        // "3" and "HelloWorldAgain": opcode 1 with args {"3", "HelloWorldAgain"}.
        if (current.startsWith("#")) {
            current = current.substring(1);
        }

        if (current.endsWith("#")) {
            current = current.substring(0, current.length() - 1);
        }

        while (true) {
            // opcode serves as the search position while splitting and only afterwards receives
            // the parsed opcode.
            opcode = current.indexOf("#", lastIndex + 1);
            if (opcode == -1) {
                break;
            }
            this.tokens.addElement(current.substring(lastIndex + 1, opcode));
            lastIndex = opcode;
        }
        tokens.addElement(current.substring(lastIndex + 1, current.length()));

        args = new String[tokens.size() - 1];

        opcode = Integer.parseInt(tokens.elementAt(0).toString());

        for (int i = 1; i < tokens.size(); i++) {
            args[i - 1] = tokens.elementAt(i).toString();
        }
        // Each case sets action for the caller and most advance lineIndex; case 5 leaves it in
        // place, so the same line runs again on the next call.
        switch (opcode) {
            case -2:
                paused = true;
                lineIndex++;
                return;
            case -1:
                lineIndex++;
                running = false;
                break;
            case 0:
                // Jump: the source's flag selects which argument holds the target line index.
                lineIndex = (short) Integer.parseInt(args[GameCanvas.flag[source]]);
                return;
            case 1:
                action = 0;
                speaker = Byte.parseByte(args[0]);
                curPage = 0;
                // Text is cut into pages of 8 characters and pageCount counts pairs of pages: a
                // 15-character text gives pages "HelloWor" and "ldAgain", pageCount2 = (15 + 7) /
                // 8 = 2 and pageCount = (2 + 1) / 2 = 1.
                byte pageCount2 = (byte) ((args[1].length() + (8) -1) / (8));
                pages = new String[pageCount2];
                byte j;
                for (j = 0; j < pages.length - 1; j++) {
                    pages[j] = args[1].substring(j * (8), j * (8) + (8));
                }
                pages[j] = args[1].substring(j * (8), args[1].length());
                pageCount = (byte) ((pageCount2 + 2 - 1) / 2);
                lineIndex++;
                return;
            case 2:
                action = 1;
                nextStage = Byte.parseByte(args[0]);
                x = Integer.parseInt(args[1]);
                y = Integer.parseInt(args[2]);
                lineIndex++;
                return;
            case 3:
                action = 4;
                bossId = Byte.parseByte(args[0]);
                lineIndex++;
                return;
            case 4:
                action = 2;
                commandId = Byte.parseByte(args[0]);
                lineIndex++;
                return;
            case 5:
                action = 3;
                commandId = Byte.parseByte(args[0]);
                return;
            case 6:
                action = 5;
                x = Integer.parseInt(args[0]);
                y = Integer.parseInt(args[1]);
                lineIndex++;
                break;
            default:
                return;
        }
    }

}
