package pixmap.image.tiff;

import ach.Strings;
import ach.image.DecoderException;
import ach.image.UnknownFileFormatException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

/**
 * Decoder for CCITT coded TIFF strips: modified Huffman rows (compression 2), T.4 rows coded
 * one- or two-dimensionally (compression 3) and T.6 rows (compression 4). Each call decodes one
 * row into packed bits, white 0 and black 1.<p>
 *
 * The decoding is a state machine of Step objects: setMode() picks the next step from the table
 * of the current phase, and a phase ends at a mode that has no step in it. A row passes through
 * three or four phases, and the same mode number means different things in each:
 * <ul>
 * <li>head: 1 SeekMode (a T.4 strip's first EOL), 4 FillMode (fill bits and EOL), 7 HeaderMode
 * (tag bit), 6 EndMode (RTC or EOFB); it ends at 8 (a 1-D row), 2 (a 2-D row) or 5 (no more
 * rows).</li>
 * <li>1-D row: 5 RunMode (the first white and black run), 4 ComplexMode (four runs a step); it
 * ends at 1, 2 or 3, the row being full.</li>
 * <li>2-D row: 1 to 4 EolMode, which decodes the next mode codes into spans, 7 to 24 the steps
 * that paint them (see loadNextRun); 5 and 6 end the row.</li>
 * <li>tail: 1 TerminalMode (deliver the row), 2 FlushMode (a white row once the coded rows have
 * ended), 6 EndMode, 5 FinishMode; it ends at 3 or 7.</li>
 * </ul>
 */
final class TiffDecoder {

   //T.4 code words in the order of their run lengths: terminating codes 0-63, make-up codes 64-1728
   private static final String WHITE_CODES = "00110101 000111 0111 1000 1011 1100 1110 1111 10011 10100 "
           + "00111 01000 001000 000011 110100 110101 101010 101011 0100111 0001100 0001000 0010111 "
           + "0000011 0000100 0101000 0101011 0010011 0100100 0011000 00000010 00000011 00011010 "
           + "00011011 00010010 00010011 00010100 00010101 00010110 00010111 00101000 00101001 "
           + "00101010 00101011 00101100 00101101 00000100 00000101 00001010 00001011 01010010 "
           + "01010011 01010100 01010101 00100100 00100101 01011000 01011001 01011010 01011011 "
           + "01001010 01001011 00110010 00110011 00110100";
   /**
    * Each table lists its code words in run order. addCodes takes a word's run length from its
    * position, so moving or dropping a word shifts every length after it.
    */
   private static final String WHITE_MAKEUP = "11011 10010 010111 0110111 00110110 00110111 01100100 "
           + "01100101 01101000 01100111 011001100 011001101 011010010 011010011 011010100 011010101 "
           + "011010110 011010111 011011000 011011001 011011010 011011011 010011000 010011001 "
           + "010011010 011000 010011011";
   private static final String BLACK_CODES = "0000110111 010 11 10 011 0011 0010 00011 000101 000100 "
           + "0000100 0000101 0000111 00000100 00000111 000011000 0000010111 0000011000 0000001000 "
           + "00001100111 00001101000 00001101100 00000110111 00000101000 00000010111 00000011000 "
           + "000011001010 000011001011 000011001100 000011001101 000001101000 000001101001 "
           + "000001101010 000001101011 000011010010 000011010011 000011010100 000011010101 "
           + "000011010110 000011010111 000001101100 000001101101 000011011010 000011011011 "
           + "000001010100 000001010101 000001010110 000001010111 000001100100 000001100101 "
           + "000001010010 000001010011 000000100100 000000110111 000000111000 000000100111 "
           + "000000101000 000001011000 000001011001 000000101011 000000101100 000001011010 "
           + "000001100110 000001100111";
   private static final String BLACK_MAKEUP = "0000001111 000011001000 000011001001 000001011011 "
           + "000000110011 000000110100 000000110101 0000001101100 0000001101101 0000001001010 "
           + "0000001001011 0000001001100 0000001001101 0000001110010 0000001110011 0000001110100 "
           + "0000001110101 0000001110110 0000001110111 0000001010010 0000001010011 0000001010100 "
           + "0000001010101 0000001011010 0000001011011 0000001100100 0000001100101";
   //the extended make-up codes 1792-2560, common to both colours
   private static final String EXTENDED_MAKEUP = "00000001000 00000001100 00000001101 000000010010 "
           + "000000010011 000000010100 000000010101 000000010110 000000010111 000000011100 "
           + "000000011101 000000011110 000000011111";

   //white and black run codes by their next 13 bits: run length << 4 | code length, 0 for none
   private static final int[][] RUN_CODES = new int[2][8192];

   //kinds of the spans loaded from 2-D codes
   private static final int VERTICAL = 0, HORIZONTAL = 1, PASS = 2;

   static {
      // White codes go to table 0 and black codes to table 1. The index is the colour that fetch,
      // readRun and fits pass.
      addCodes(RUN_CODES[0], WHITE_CODES, 0, 1);
      addCodes(RUN_CODES[0], WHITE_MAKEUP, 64, 64);
      // The extended make-up codes start at 1792 and rise in steps of 64, so the thirteen words
      // end at 2560.
      addCodes(RUN_CODES[0], EXTENDED_MAKEUP, 1792, 64);
      addCodes(RUN_CODES[1], BLACK_CODES, 0, 1);
      addCodes(RUN_CODES[1], BLACK_MAKEUP, 64, 64);
      addCodes(RUN_CODES[1], EXTENDED_MAKEUP, 1792, 64);
   }

   int width;     //pixels in a row
   int column;    //pixels of the row decoded so far

   private int height;
   private int compression;
   private RandomAccessFile file;
   private PositionedByteStream stream;
   private boolean reversed;       //fill order 2

   /**
    * read doubles this buffer when it is full, and newRow moves the unread bytes down.
    */
   private byte[] data = new byte[4096];   //the strip's bytes read so far
   /**
    * The number of valid bytes in data.
    */
   private int length;
   private int bit;                //next bit to read in data
   private boolean eof;

   private Step[] head, runs, codes, tail;
   private int mode;
   private int header;             //the mode that starts the next row's head
   private boolean eols;           //T.4 rows begin with an EOL
   private boolean twoDim;         //and a tag bit after it: 2-D coding
   private boolean ended;          //the strip's coded rows have ended
   private String fault;           //broken code where no EOL allows a new start

   private int rows, row;
   private byte[] out;
   private int offset;

   private byte[] line;            //the row being decoded
   private int colour;             //colour of the next span to paint, 0 white, 1 black
   private int[] ref, cur;         //changing elements of the reference row and of this row
   private int refPos, changes;
   private int a0, a0Colour;       //where the 2-D codes have been decoded to
   private int[] ends = new int[4], kinds = new int[4];   //loaded spans, painted in order
   private int first, last;

   /**
    * Creates the decoder for one image; startStrip() follows each seek to a strip.
    *
    * @param unused TiffImageProducer passes false; the decoder has no use for it
    */
   TiffDecoder(int width, int height, boolean unused, RandomAccessFile file,
           PositionedByteStream stream, int compression, short fillOrder)
           throws UnknownFileFormatException, DecoderException {
      if (compression < 2 || compression > 4) {
         throw new UnknownFileFormatException(Strings.unsupportedCompression);
      }
      // line, ref and cur are sized from width, so width must be at least 1. When both sources are
      // given, read uses file.
      if (width < 1 || file == null && stream == null) {
         throw new DecoderException("CCITT: no image data");
      }
      this.width = width;
      this.height = height;
      this.file = file;
      this.stream = stream;
      this.compression = compression;
      reversed = fillOrder == 2;
      // Eight pixels go in a byte, rounded up, so a width of 1728 gives 216 bytes.
      line = new byte[(width + 7) / 8];
      // There is room for every change of a row, which is fewer than width, plus the three width
      // entries flushLine puts after them.
      ref = new int[width + 3];
      cur = new int[width + 3];

      Step end = new EndMode(this), eol = new EolMode(this), run = new RunMode(this),
              oneDim = new LineMode(this), code = new CodeMode(this), black = new BlackMode(this);
      // The index is the mode. A null entry, or a mode past the table's end, stops run() and is
      // returned as the phase's exit, so head ends at 2, 5 or 8.
      head = new Step[]{null, new SeekMode(this), null, null, new FillMode(this), null, end,
                 new HeaderMode(this)};
      runs = new Step[]{null, null, null, null, new ComplexMode(this), run};
      // Indices 7 to 24 are 7 + 2 * group + colour as loadNextRun computes them, so this order
      // must stay in step with its groups.
      codes = new Step[]{null, eol, eol, eol, eol, null, null,
                 new WhiteMode(this), black,              //a vertical code
                 run, oneDim,                             //a horizontal code, runs coded 1-D
                 new HorizontalMode(this), new UncompressedMode(this),   //one that ends the row
                 new PassMode(this), black,               //a pass before another pass
                 run, oneDim,                             //a pass and a vertical code
                 new ExtMode(this), new ShiftMode(this),  //the same, ending the row
                 code, code,                              //a pass and a horizontal code
                 new TwoDimMode(this), new ClearMode(this),   //the same, ending the row
                 new MixedMode(this), new SpanMode(this)};    //its first run ending the row
      // Modes 3 and 7 end the tail; 7 lies past the table's end.
      tail = new Step[]{null, new TerminalMode(this), new FlushMode(this), null, null,
                 new FinishMode(this), end};
   }

   /**
    * Enters each code word of the list into table under every 13-bit index it prefixes. The first
    * word gets run length run, and each later word adds step.
    */
   private static void addCodes(int[] table, String codes, int run, int step) {
      StringTokenizer words = new StringTokenizer(codes);
      while (words.hasMoreTokens()) {
         String word = words.nextToken();
         int bits = word.length();
         // 13 bits is the length of the longest code words. For example, the white code of run 2
         // has 4 bits, so it fills the 512 indices from 3584 with 2 << 4 | 4 = 36.
         int start = Integer.parseInt(word, 2) << (13 - bits);
         for (int i = 0; i < 1 << (13 - bits); i++) {
            // A code length is at least 1, so an entry is never 0 and 0 is free to mean no code.
            // Four bits hold lengths up to 13.
            table[start + i] = run << 4 | bits;
         }
         run += step;
      }
   }

   /** Starts a strip of the given number of rows at the source's current position. */
   void startStrip(int rows) throws DecoderException {
      // A strip can hold no more rows than the image has.
      if (rows < 1 || rows > height) {
         throw new DecoderException("CCITT: " + rows + " rows in a strip");
      }
      this.rows = rows;
      length = 0;
      bit = 0;
      eof = false;
      ended = false;
      eols = false;
      twoDim = false;
      // Only T.4 strips start by seeking an EOL, to learn whether EOLs and tag bits are used; the
      // others start at the header.
      header = compression == 3 ? 1 : 7;
      // Three width entries make the reference row change-free, so b1 and b2 both fall at width
      // for the strip's first row.
      ref[0] = ref[1] = ref[2] = width;   //the row above the strip is white
      newRow();
   }

   /** Decodes the next row of the strip (modified Huffman or T.4) into dst at off. */
   void decodeRow(int rowInStrip, byte[] dst, int off) throws IOException, DecoderException {
      row = rowInStrip;
      out = dst;
      offset = off;
      // Once the coded rows have ended, the head is skipped and the tail gives every further row
      // of the strip as white.
      int exit = ended ? 5 : run(head, header);
      // After the first row, the head starts at the fill and EOL when the strip has EOLs, and at
      // the header otherwise.
      header = eols ? 4 : 7;
      // Exit 8 is a 1-D row and exit 2 a 2-D row; any other exit means there are no more coded
      // rows.
      if (exit == 8) {
         run(runs, 5);
      } else if (exit == 2) {
         run(codes, 1);
      } else {
         ended = true;
      }
      // The tail runs even for a broken row, so dst gets the row before any fault is thrown.
      run(tail, ended ? 2 : 1);
      if (fault != null) {
         throw new DecoderException(fault);
      }
   }

   /** Decodes the next row of a T.6 strip; the rows' coding is told by the compression alone. */
   void decodeT6Row(int rowInStrip, byte[] dst, int off) throws IOException, DecoderException {
      decodeRow(rowInStrip, dst, off);
   }

   /**
    * A step that leaves the mode unchanged runs again, so on each call it must consume bits or
    * reach an end.
    */
   private int run(Step[] steps, int start) throws IOException {
      mode = start;
      while (mode < steps.length && steps[mode] != null) {
         steps[mode].step();
      }
      return mode;
   }

   void setMode(int mode) {
      this.mode = mode;
   }

   //the bits of the strip

   private int peek(int n) throws IOException {
      // Reads until n bits are held or the source is done. Bits past the data read as 0, so the
      // end of the data looks like a run of zeros.
      while (length * 8 < bit + n && !eof) {
         read();
      }
      int i = bit >> 3;
      int bits = 0;
      // Four bytes hold 32 bits, and up to 7 are skipped in the first byte, so n may be at most
      // 25; readRun asks for 13.
      for (int k = i; k < i + 4; k++) {
         bits = bits << 8 | (k < length ? data[k] & 0xff : 0);
      }
      // Drops the bits before bit and keeps the top n. With bit = 11 and n = 7, this gives bits 3
      // to 9 of the 32 read from byte 1 on.
      return bits << (bit & 7) >>> (32 - n);
   }

   private void read() throws IOException {
      if (length == data.length) {
         // Doubling lets a strip of any size fit, and newRow keeps the buffer from growing with
         // every row.
         byte[] more = new byte[length * 2];
         System.arraycopy(data, 0, more, 0, length);
         data = more;
      }
      int n;
      if (file != null) {
         n = file.read(data, length, data.length - length);
      } else {
         // A stream is read no further than its length.
         n = stream.read(data, length,
                 (int) Math.min(data.length - length, stream.getLength() - stream.getPosition()));
      }
      if (n <= 0) {
         eof = true;
      } else {
         // Only the bytes just read are reversed; earlier bytes were reversed when they came in.
         if (reversed) {
            TiffImageProducer.reverseBitOrder(data, length, n);
         }
         length += n;
      }
   }

   private boolean atEnd() throws IOException {
      peek(1);
      // peek(1) first reads more data if there is any, so this is true only once the source is
      // done.
      return bit >= length * 8;
   }

   //eleven zeros: fill bits and an EOL, or the end of the data
   private boolean eolAhead() throws IOException {
      return peek(11) == 0;
   }

   //skips zeros and the 1 after them: true if that ends an EOL
   private boolean skipEol() throws IOException {
      int zeros = 0;
      while (peek(1) == 0) {
         // At the end, no bit is consumed and false is returned.
         if (bit >= length * 8) {
            return false;
         }
         zeros++;
         bit++;
      }
      // The 1 is consumed even after fewer than eleven zeros.
      bit++;
      // An EOL is eleven or more zeros followed by a 1; fill bits add extra zeros before it.
      return zeros >= 11;
   }

   //make-up codes and a terminating code; -1 for an EOL or a broken code
   private int readRun(int c) throws IOException {
      // Make-up codes, 64 or more, add up until a terminating code. A white run of 100 is the
      // make-up code of 64 followed by the terminating code of 36.
      int run = 0;
      while (true) {
         int code = RUN_CODES[c][peek(13)];
         // This also happens at the end of the data, where peek gives zeros. The bits of make-up
         // codes read before stay consumed.
         if (code == 0) {
            return -1;
         }
         bit += code & 15;
         run += code >> 4;
         if (code >> 4 < 64) {
            return run;
         }
      }
   }

   //the row breaks off white; where EOLs are coded the next one starts again
   private void lost() throws IOException {
      // Without EOLs, decoding can go on only if an EOL, RTC or EOFB follows. Otherwise the fault
      // is kept for decodeRow to throw.
      if (!eols && !eolAhead()) {
         fault = "CCITT: broken code in row " + row;
      }
      // The row is taken as full where it broke, with the rest white, and any loaded spans are
      // dropped.
      column = width;
      first = last = 0;
   }

   //painting

   private void fetch(int c) throws IOException {
      int to;
      boolean pass = false;
      // Spans loaded from 2-D codes are painted before any 1-D run is read.
      if (first < last) {
         to = ends[first];
         pass = kinds[first++] == PASS;
      } else {
         //a run of a 1-D row; the mode tells the 1-D phase when the row is full
         int run = readRun(c);
         // A run past the width counts as broken code, the same as an unknown code.
         if (run < 0 || column + run > width) {
            lost();
            setMode(3);
            return;
         }
         to = column + run;
         if (to == width) {
            setMode(3);
         }
      }
      if (c == 1) {
         for (int x = column; x < to; x++) {
            // Black pixels are set a byte at a time wherever 8 or more start on a byte boundary.
            // For column 5 to 20, bits 5 to 7 are set singly, byte 1 whole, then bits 16 to 19
            // singly; x += 7 plus the loop's x++ steps 8.
            if ((x & 7) == 0 && x + 8 <= to) {
               //a whole byte
               line[x >> 3] = -1;
               x += 7;
            } else {
               line[x >> 3] |= 0x80 >> (x & 7);
            }
         }
      }
      column = to;
      // A pass keeps a0's colour; any other span hands over to the other colour.
      colour = pass ? c : c ^ 1;
      // A pass changes no colour, and the three end entries stand for width, so neither is
      // recorded in cur.
      if (!pass && to < width) {
         //a zero run takes back the change before it
         if (changes > 0 && cur[changes - 1] == to) {
            // For example, a white run ending at 10 records 10. A black run of 0 after it would
            // record 10 again, so it removes it instead.
            changes--;
         } else {
            cur[changes++] = to;
         }
      }
   }

   void fetchWhiteRun() throws IOException {
      fetch(0);
   }

   void fetchBlackRun() throws IOException {
      fetch(1);
   }

   /**
    * Paints the colour the last span handed over.
    */
   void fetchFillRun() throws IOException {
      fetch(colour);
   }

   private void newRow() {
      column = 0;
      colour = 0;
      // -1 puts a0 before column 0, so a change at 0 in the reference row can still be b1.
      a0 = -1;
      a0Colour = 0;
      refPos = 0;
      changes = 0;
      first = last = 0;
      for (int i = 0; i < line.length; i++) {
         line[i] = 0;
      }
      //bytes behind the row are not read again
      int done = bit >> 3;
      // Bytes move only once more than half the buffer lies behind, so copies are rare. With 4096
      // bytes and bit at 20000, 2500 bytes go and bit becomes 0.
      if (done > data.length / 2) {
         System.arraycopy(data, done, data, 0, length - done);
         length -= done;
         bit -= done << 3;
      }
   }

   //2-D codes

   /**
    * Loads the spans of the next 2-D codes and picks the step that paints them. A pass is loaded
    * with the code after it, which continues its colour; the painter is chosen by the codes, the
    * colour, and whether they end the row, as a painter for the row's last codes ends the phase
    * (modes 5 and 6) while the others come back here (modes 1 to 4).
    */
   void loadNextRun() throws IOException {
      //mode 6 is set: the row ends unless codes are left
      int n = 0;
      // Spans left from the last load move to the front in their order.
      while (first < last) {
         ends[n] = ends[first];
         kinds[n++] = kinds[first++];
      }
      first = 0;
      last = n;
      if (last == 0) {
         loadCode();
      }
      // A pass alone has no painter; the code after it picks one, so that code is loaded with it.
      if (kinds[0] == PASS && last == 1) {
         loadCode();
      }
      // A broken or completed row drops what was loaded and leaves mode 6, which ends the row.
      if (column >= width) {
         first = last = 0;
         return;
      }
      // The groups are: 0 vertical; 1 and 2 horizontal; 3 pass then pass; 4 and 5 pass then
      // vertical; 6 to 8 pass then horizontal. In each pair, the second group ends the row.
      int group;
      if (kinds[0] == VERTICAL) {
         group = 0;
      } else if (kinds[0] == HORIZONTAL) {
         group = ends[1] < width ? 1 : 2;
      } else if (kinds[1] == PASS) {
         group = 3;
      } else if (kinds[1] == VERTICAL) {
         group = ends[1] < width ? 4 : 5;
      } else {
         group = ends[2] < width ? 6 : ends[1] < width ? 7 : 8;
      }
      // For example, a pass and a vertical code ending the row, painting black first, gives 7 + 2
      // * 5 + 1 = 18, which is ShiftMode.
      setMode(7 + 2 * group + colour);
   }

   private void loadCode() throws IOException {
      if (column >= width) {
         return;
      }
      //b1, the reference row's next change to the other colour than a0's, and b2 after it
      while (ref[refPos] <= a0) {
         refPos++;
      }
      // The row starts white, so even entries of ref are changes to black, and b1 must be a change
      // away from a0's colour. For ref 10, 20 with a0 at -1 and white, b1 = 10 and b2 = 20.
      int b = refPos + ((refPos & 1) ^ a0Colour);
      int start = a0 < 0 ? 0 : a0;
      // By leading bits: 1 is V0, 01x is V1, 001 is horizontal, 0001 is pass, 00001x is V2 and
      // 000001x is V3. Here x is 1 for right and 0 for left.
      int code = peek(7);
      if (code >= 64) {
         bit += 1;
         vertical(start, ref[b]);
      } else if (code >= 32) {
         bit += 3;
         vertical(start, ref[b] + (code >= 48 ? 1 : -1));
      } else if (code >= 16) {
         bit += 3;
         int run1 = readRun(a0Colour);
         int run2 = run1 < 0 ? -1 : readRun(a0Colour ^ 1);
         // Both runs must fit in the width. a0 moves past them and, after two changes, keeps its
         // colour.
         if (run2 < 0 || start + run1 + run2 > width) {
            lost();
         } else {
            ends[last] = start + run1;
            kinds[last++] = HORIZONTAL;
            ends[last] = a0 = start + run1 + run2;
            kinds[last++] = HORIZONTAL;
         }
      } else if (code >= 8) {
         bit += 4;
         // A pass reaching the width is taken as broken code.
         if (ref[b + 1] >= width) {
            lost();
         } else {
            // a0 moves to b2 and keeps its colour.
            ends[last] = a0 = ref[b + 1];
            kinds[last++] = PASS;
         }
      } else if (code >= 4) {
         bit += 6;
         vertical(start, ref[b] + (code >= 6 ? 2 : -2));
      } else if (code >= 2) {
         bit += 7;
         vertical(start, ref[b] + (code == 3 ? 3 : -3));
      } else {
         //an EOL, or an extension this decoder does not know
         lost();
      }
   }

   private void vertical(int start, int a1) throws IOException {
      // a1 may equal start, which is a zero run, but may not lie before start or past the width.
      if (a1 < start || a1 > width) {
         lost();
      } else {
         ends[last] = a0 = a1;
         kinds[last++] = VERTICAL;
         a0Colour ^= 1;
      }
   }

   //row head and tail

   void seekEol() throws IOException {
      //mode 7 is set: rows without EOLs start at their header
      int start = bit;
      // bit goes back to start at the end, because this step only looks ahead; FillMode or the
      // header read the bits again.
      eols = skipEol();
      if (eols) {
         //2-D coding puts a tag bit after each EOL, 1 before a 1-D row and in RTC. The rows are
         //2-D if they do not all fit in as 1-D rows without a tag but the first does with one;
         //if they do, a tag in RTC still tells 2-D (no 1-D row has eleven zeros after a 1)
         int rowStart = bit;
         boolean plain = true;
         // Rows are tried as 1-D without a tag until one does not fit, the strip's rows are done,
         // or eleven zeros signal RTC.
         for (int n = 0; plain && n < rows && !eolAhead(); n++) {
            plain = fits();
            skipEol();
         }
         if (!plain) {
            // Goes back to the first row to try it after a tag bit.
            bit = rowStart;
         }
         twoDim = peek(1) == 1;
         bit++;
         twoDim = twoDim && (plain ? eolAhead() : fits());
         setMode(4);
      }
      bit = start;
   }

   //a 1-D row fills the width exactly, and an EOL or the end of the data follows
   private boolean fits() throws IOException {
      int x = 0;
      // Runs alternate starting from white, since every row begins with a white run, which may be
      // 0.
      for (int c = 0; x < width; c ^= 1) {
         int run = readRun(c);
         if (run < 0) {
            return false;
         }
         x += run;
      }
      // A row that overshoots the width does not fit.
      return x == width && eolAhead();
   }

   void processFillSpan() throws IOException {
      //mode 4 is set: it comes again after a 1 bit that ends no EOL
      if (skipEol()) {
         // An EOL is followed by the header; at the end of the data there are no more rows.
         setMode(7);
      } else if (bit >= length * 8) {
         setMode(5);
      }
   }

   void skipHeader() throws IOException {
      //mode 8 is set: a 1-D row
      if (compression == 2) {
         // Modified Huffman rows begin on a byte boundary.
         bit = (bit + 7) & ~7;
      } else if (compression == 4) {
         // T.6 rows are all 2-D and carry no tag.
         setMode(2);
      } else if (twoDim) {
         // Tag 0 marks a 2-D row and tag 1 a 1-D row.
         if (peek(1) == 0) {
            setMode(2);
         }
         bit++;
      }
      // The end test comes first, because past the data peek gives zeros, which would read as an
      // end code.
      if (atEnd()) {
         setMode(5);
      } else if (eolAhead()) {
         //no row can start with eleven zeros: RTC or EOFB
         setMode(6);
      }
   }

   void fetchEndCode() throws IOException {
      //mode 6 is set: it comes again for each EOL of RTC (six) or EOFB (two)
      if (compression == 2 || !eolAhead() || !skipEol()) {
         setMode(5);
      } else if (twoDim) {
         // In 2-D coding, each EOL of RTC carries a tag bit.
         bit++;
      }
   }

   void flushLine() throws IOException {
      //mode 3 is set: the row is delivered
      System.arraycopy(line, 0, out, offset, line.length);
      // The row just made becomes the next reference row, and the old row's array is reused.
      int[] above = ref;
      ref = cur;
      cur = above;
      // The three width entries let loadCode read ref[b + 1] past the last change.
      ref[changes] = ref[changes + 1] = ref[changes + 2] = width;
      newRow();
      if (row == rows - 1) {
         //the strip's end code comes after its last row
         setMode(6);
      }
   }

   void flushPage() throws IOException {
      //mode 7 is set: the coded rows have ended, the rest of the page is white
      for (int i = 0; i < line.length; i++) {
         out[offset + i] = 0;
      }
      if (row == rows - 1) {
         setMode(5);
      }
   }

   static void finishImage() {
      //the strip is done and holds nothing to release: let the gauge and consumers run
      Thread.yield();
   }
}
