/*
 * Holds one loaded map tile set in memory and decodes it on request. readInto takes a type 1
 * header, which sizes every buffer through setSizes. It then takes type 2 blocks that fill the
 * chunk tree, the two edge index tables and the byte buffers, and a type 4 message with node
 * ranges and packed tile words. Edge accessors such as attachRoute, saveState, getTag and fillIds
 * map an id to a record through lookupIndex, taking levelIndex below splitIndex and secondaryIndex
 * from it upward, and then decode fields at fixed byte offsets. tileScan walks the chunk tree
 * against a search box, so that findTable and matchTable can collect edge ids or tile positions.
 * Most accessors answer 0 or a negative code until a header has set ready, and lruCache is shared
 * state guarded by locking on it.
 */
package app.gps.satellite;

import app.core.list.RouteList;

import app.map.util.GeoMath;
import app.map.util.TextUtil;
import app.traffic.Marker;
import app.traffic.Record;
import app.traffic.Route;
import app.traffic.SearchTable;
import app.traffic.Session;
import app.traffic.TimingState;
import app.traffic.TrackState;
import app.traffic.TrafficEvent;

/**
 * Every record accessor maps an edge id through lookupIndex to a 24-bit position and then decodes
 * fields at fixed byte offsets. The offsets used in attachRoute, saveState, getPriority,
 * nextPhase, fillIds and tileMark must therefore stay in step with one another.
 */
public final class SceneTiles implements Session
{
   // Reads a byte from the lazily allocated chunk array
   private final byte getByteAt(int n)
   {
      // n >> 10 selects the 1024-byte chunk and n & 1023 the byte inside it, so n = 2050 reads
      // chunk 2, byte 2. A chunk that was never written reads as 0, which tileScan treats as a
      // possible end marker.
      if (chunks[n >> 10] != null)
         return chunks[n >> 10][n & (1024 - 1)];
      return 0;
   }

   /**
    * Only the outer array is created, with (n >> 10) + 1 slots, so n = 3000 gives 3. The 1024-byte
    * chunks are created on first write in readInto type 2, and every previously written chunk is
    * dropped.
    */
   private final void allocateChunks(int n)
   {
      chunkCapacity = n;
      chunks = new byte[(n >> 10) + 1][];
   }

   public SceneTiles()
   {
      // setEnabled(true) creates the empty arrays and lruCache. setSizes reads the lengths of
      // those arrays and several methods lock lruCache, so they must exist before any header is
      // read.
      setEnabled(true);
   }

   /**
    * Sets the size limit.
    * @param value Upper limit for the total buffer sizes
    * @param bool Enable or disable size limit checks
    */
   public final void setFlag(int value, boolean bool)
   {
      // limit is read only by setSizes, so it has to be set before the type 1 header or setSource
      // for any shrinking to take effect.
      limit = value;
      checkLimits = bool;
   }

   /**
    * Reads tiles data from given source according to data type.
    *
    * Returns negative value if data was not loaded because of invalid
    * state or size is too big.
    *
    * @param type Type of data
    * @param data Input data buffer
    * @return 1 on success, negative error code otherwise
    */
   public final int readInto(int type, byte data[])
   {
      // pos walks data in big-endian order, and each case reads its fields in a fixed sequence, so
      // adding or dropping one read shifts every field after it. No case checks data.length, so a
      // short buffer ends in an ArrayIndexOutOfBoundsException.
      int i = 0,
          pos = 0;

      switch (type)
      {
      case 1:
      {
         // A second header is refused with -5 while a set is loaded; setEnabled must clear ready
         // first.
         if (ready)
            return -5;

         // Header part
         headerA = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         headerB = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         headerC = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         headerD = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         // One byte carries two 4-bit shifts: the high nibble becomes valueShift and the low
         // nibble delayShift, so 0x32 gives 3 and 2. pos advances only on the second read of the
         // byte.
         valueShift = ((int)data[pos] >> 4) & 0x0F;
         delayShift = (int)data[pos++] & 0x0F;
         // The 16-bit value is cast to short, so 0xFFFF becomes -1. getOffset treats a negative
         // width as an edge id.
         width = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF));
         height = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         // This is a signed 16-bit id. The cast applies to the shifted high byte, and adding the
         // low byte gives the same value as casting the whole word, so bytes FF FE give -2.
         firstLinkId = (short)(((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         firstLinkValue = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         secondLinkId = (short)(((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         secondLinkValue = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         // Bits 1-2 of this byte give mode (0 to 3) and bit 0 gives hasFlag.
         mode = ((int)data[pos] >> 1) & 0x03;
         hasFlag = ((int)data[pos++] & 0x01) != 0;

         // These sizes are not applied here; they go to setSizes below, which may shrink them.
         int primarySize = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         int levelCount = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         int secondarySize = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         splitIndex = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF));
         int secondaryCount = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         int elementSize = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         int descSize = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         int stringSize = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         int eventCount = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         int markerCount = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);

         // This is a 4-byte count of seconds, which setDepth turns into loadTime counted back from
         // the current clock.
         setDepth((((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF));

         // The root box is stored Y before X and min before max. tileScan halves it level by level
         // to get the box of each tree entry.
         rootMinY = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         rootMinX = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         rootMaxY = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         rootMaxX = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         // depth is a signed byte and sets the size of the per-level box arrays in tileScan.
         depth = data[pos++];

         // chunkSize sets the length of the chunk tree only once setSizes runs.
         int chunkSize = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         // The slot count is a signed 16-bit value; the payload arrays are filled later by
         // writeBytes.
         subChunks = new byte[(short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF))][];

         int subChunkSize = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         // The stored length is in bytes and is halved to a count of shorts, so 0x000C gives 6
         // entries, that is three key/slot pairs as readData reads them.
         short pairCount = (short)((short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF)) >> 1);
         pairTable = new short[pairCount];

         for (i = 0; i < pairCount; i++)
            pairTable[i] = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF));

         // Reinit state by size parameters
         setSizes(chunkSize, primarySize, levelCount, secondarySize, secondaryCount, elementSize, descSize, stringSize, subChunkSize, eventCount, markerCount);

         // ready is set last, after every buffer is sized, because cases 2 and 4 and the record
         // accessors depend on it.
         version = 0;
         cacheSetting = 0;
         regionCount = 0;
         ready = true;

         return 1;
      }
      case 2:
      {
         // A block that arrives before any header is refused with -4.
         if (!ready)
            return -4;

         int result = 1;

         // Block header
         short levelStart = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF)),
               levelCount = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF)),
               secondaryStart = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF));

         // secondaryStart arrives as an edge id and becomes an index into secondaryIndex, so 5010
         // with splitIndex 5000 gives 10. A value of -1 means there are no secondary entries and
         // is left as it is.
         if (secondaryStart != -1)
            secondaryStart -= splitIndex;

         short secondaryCount = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF));

         // primaryOffset is a full 32-bit word, while the other offsets and all lengths are 16
         // bits.
         int primaryOffset = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF),
             primaryLength = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF),
             secondaryOffset = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF),
             secondaryLength = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF),
             descOffset = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF),
             descLength = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF),
             elementOffset = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF),
             elementLength = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF),
             stringOffset = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF),
             stringLength = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);

         // Two bytes before the event length and two before the marker length are passed over
         // without being read.
         pos++;
         pos++;

         int eventLength = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);

         pos++;
         pos++;

         int markerLength = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF),
             subChunkLength = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);

         // The record count is a signed byte, so only values 1 to 127 make the loops below run.
         // Each record header takes four bytes: a 3-byte target offset in the chunk tree and a
         // 1-byte length.
         byte chunkRecords = data[pos++];
         // headerPos remembers where the record headers start, so the second pass can reread them
         // while pos moves on over the payload bytes.
         int headerPos = pos,
             maxPos = 0;

         // The first pass only measures. maxPos ends as the highest offset plus length: records at
         // 2000+50 and 100+20 give 2050, which must not exceed chunkCapacity.
         for (int count = 0; count < chunkRecords; count++)
         {
            int outBufferPos = (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF),
                blockLen = (int)data[pos++] & 0xFF;

            if (maxPos < outBufferPos + blockLen)
               maxPos = outBufferPos + blockLen;
         }

         // If input data size is wrong then stop reading
         if (maxPos > chunkCapacity || levelStart < 0 || levelCount < 0 || (levelStart == 0 ? 1 : levelStart) + levelCount > levelIndex.length
               || secondaryCount < 0 || (secondaryCount > 0 && secondaryStart < 0) || secondaryStart + secondaryCount > secondaryIndex.length
               || primaryOffset < 0 || primaryOffset + primaryLength > primaryCapacity || secondaryOffset < 0 || secondaryOffset + secondaryLength > secondaryBuffer.length || descOffset + descLength > dataBuffer.length
               || elementOffset + elementLength > elementBuffer.length || stringOffset + stringLength > extraBuffer.length)
            result = -6;

         // On -6 nothing in the set is written, so a rejected block leaves the earlier blocks
         // intact.
         if (result != -6)
         {
            // Reading chunk data, headers go first and the bytes follow them
            for (int count = 0; count < chunkRecords; count++)
            {
               // headerPos and pos advance in step: headerPos moves over the 4-byte headers, and
               // pos moves over the payload that follows all the headers.
               int offset = (((int)data[headerPos++] & 0xFF) << 16) + (((int)data[headerPos++] & 0xFF) << 8) + ((int)data[headerPos++] & 0xFF);

               // i is the end offset, offset + length. Each payload byte goes to chunk offset >>
               // 10 at position offset & 1023, and the 1024-byte chunk is created on first touch.
               for (i = offset + ((int)data[headerPos++] & 0xFF); offset < i; offset++)
               {
                  byte b = data[pos++];

                  if (chunks[offset >> 10] == null)
                     chunks[offset >> 10] = new byte[1024];

                  chunks[offset >> 10][offset & (1024 - 1)] = b;
               }
            }

            // Index entries go first, then the buffers
            int indexPos = pos,
                edgePos = pos + levelCount * 3 + secondaryCount * 3;

            // primaryRef is masked to 24 bits, so blockId evaluates to 0 and the primary bytes go
            // to primaryBuffers[0]. A zero length gives 0 and skips the copy.
            int primaryRef = primaryLength == 0 ? 0 : primaryOffset & 0xFFFFFF,
                blockPos = primaryRef & 0xFFFFFF,
                blockId = (primaryRef & 0xFF000000) >>> 24;

            // (1 << 24) - 1 is the value that an unset index entry of -1 takes after masking, and
            // the accessors reject it as a missing record.
            if (primaryLength > 0 && blockPos < (1 << 24) - 1 && blockId >= 0)
            {
               // edgePos advances by each length after its copy, so the parts must appear in the
               // message in this order: primary, secondary, element, descriptor, string, events,
               // markers, sub chunks.
               System.arraycopy(data, edgePos, primaryBuffers[blockId], blockPos, primaryLength);
               edgePos += primaryLength;
            }

            if (secondaryLength > 0)
            {
               System.arraycopy(data, edgePos, secondaryBuffer, secondaryOffset, secondaryLength);
               edgePos += secondaryLength;
            }

            if (elementLength > 0)
            {
               System.arraycopy(data, edgePos, elementBuffer, elementOffset, elementLength);
               edgePos += elementLength;
            }

            if (descLength > 0)
            {
               System.arraycopy(data, edgePos, dataBuffer, descOffset, descLength);
               edgePos += descLength;
            }

            if (stringLength > 0)
            {
               System.arraycopy(data, edgePos, extraBuffer, stringOffset, stringLength);
               edgePos += stringLength;
            }

            if (eventLength > 0)
            {
               // Events and markers are parsed into records rather than copied. Bytes beyond the
               // free slots are ignored, while edgePos still skips the full length.
               readBytes(data, edgePos, eventLength);
               edgePos += eventLength;
            }

            if (markerLength > 0)
            {
               writeBlock(data, edgePos, markerLength);
               edgePos += markerLength;
            }

            // Sub chunk payloads are copied into fresh arrays, with their total capped by
            // subChunkLimit.
            if (subChunkLength > 0)
               writeBytes(data, edgePos, subChunkLength);

            // Edge id 0 is never valid, because containsEdge requires n > 0. A start of 0 is
            // therefore stored from slot 1, which matches the bound check above.
            if (levelStart == 0)
               levelStart = 1;

            // Returns to the index entries that were stepped over before the buffers were copied.
            pos = indexPos;

            for (int count = 0; count < levelCount; count++)
            {
               int b1 = (int)data[pos++] & 0xFF,
                   b2 = (int)data[pos++] & 0xFF,
                   b3 = (int)data[pos++] & 0xFF;
               // Entries are 24-bit, so their top byte is 0, and the block id that the accessors
               // take from the top byte is 0.
               levelIndex[levelStart + count] = (b1 << 16) + (b2 << 8) + b3;
            }

            for (int count = 0; count < secondaryCount; count++)
            {
               int b1 = (int)data[pos++] & 0xFF,
                   b2 = (int)data[pos++] & 0xFF,
                   b3 = (int)data[pos++] & 0xFF;
               secondaryIndex[secondaryStart + count] = (b1 << 16) + (b2 << 8) + b3;
            }
         }

         return result;
      }
      case 3:
      {
         // Type 3 is recognised but always answers -4.
         return -4;
      }
      case 4:
      {
         // As in case 2, a message that arrives before any header is refused with -4.
         if (!ready)
            return -4;

         // Node ranges and packed tile data
         int pointCount = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF),
             routeDataLen = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);

         // One extra slot holds a sentinel whose start is routeDataLen, so matchTable can take
         // each node's length from the start of the next entry.
         ranges = new int[pointCount + 1];

         for (i = 0; i < pointCount; i++)
         {
            int tags = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
            // Addition binds before >>, so the 16-bit value is divided by 8: 0x0050 gives 10.
            // Starts past routeDataLen are clamped to it.
            int start = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF) >> 3;

            if (start > routeDataLen)
               start = routeDataLen;

            // The start sits in the high 16 bits and the node tag in the low 16, so start 10 with
            // tag 7 gives 0x000A0007.
            ranges[i] = start << 16 | tags;
         }

         ranges[pointCount] = routeDataLen << 16;
         // Each tile takes 8 input bytes: 3 for offIndex, 3 for laneIndex and 2 for mixIndex.
         packedTiles = new long[routeDataLen];

         for (i = 0; i < routeDataLen; i++)
         {
            long offIndex = ((int)data[pos++] & 0xFF) << 16 | ((int)data[pos++] & 0xFF) << 8 | (int)data[pos++] & 0xFF;
            long laneIndex = ((int)data[pos++] & 0xFF) << 16 | ((int)data[pos++] & 0xFF) << 8 | (int)data[pos++] & 0xFF;
            long mixIndex = ((int)data[pos++] & 0xFF) << 8 | (int)data[pos++] & 0xFF;

            // The word holds mix in bits 48-63, off in bits 24-47 and lane in bits 0-23, and
            // saveCursor unpacks this same layout. The 24-bit values are non-negative ints, so
            // widening them to long adds no sign bits.
            packedTiles[i] = mixIndex << 48 | offIndex << 24 | laneIndex;
         }

         return 1;
      }
      }

      // Any other type answers -2.
      return -2;
   }

   /**
    * Reads a new pair table and keeps the sub chunks it still refers to.
    * @return Number of bytes read
    */
   public final int findBytes(byte[] data, int pos)
   {
      int start = pos;
      pos++;
      pos++;

      short count = (short)((short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF)) >> 1);
      short maxSlot = -1;
      short[] table = new short[count];

      for (int i = 0; i < count; i++)
      {
         table[i] = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF));

         // Odd entries are slots of sub chunks
         if ((i & 1) == 1 && maxSlot < table[i])
            maxSlot = table[i];
      }

      // The new slot array is sized by the largest odd-position entry, so slots 3 and 7 give
      // length 8. With an empty table maxSlot stays -1 and the array is empty.
      byte[][] slots = new byte[maxSlot + 1][];

      // A slot keeps its old payload only if it existed in the previous array. Every other slot is
      // null until writeBytes fills it.
      for (int i = 0; i < count; i += 2)
      {
         short slot = table[i + 1];

         if (slot < subChunks.length)
            slots[slot] = subChunks[slot];
      }

      subChunks = slots;
      pairTable = table;
      // Bytes consumed: 4 header bytes plus two for each table entry.
      return pos - start;
   }

   /**
    * This is the length of the chunk tree in bytes: tileScan stops reading at it, and type 2
    * blocks may not write past it.
    */
   private int chunkCapacity;
   /**
    * The chunk tree is held as 1024-byte chunks, each null until it is first written.
    */
   private byte chunks[][];
   /**
    * Holds the record position of each primary edge, for ids below splitIndex, or -1 when absent.
    * Slot 0 is unused.
    */
   private int levelIndex[];
   /**
    * Holds the record positions for ids at or above splitIndex, indexed by id - splitIndex.
    */
   private int secondaryIndex[];
   /**
    * Only element 0 is allocated by setSizes and filled by type 2 blocks.
    */
   private byte primaryBuffers[][];
   private byte secondaryBuffer[];
   /**
    * For each node, holds the start in the high 16 bits and the tag in the low 16, followed by a
    * trailing sentinel.
    */
   private int ranges[];
   private long packedTiles[];
   private byte elementBuffer[];
   private byte dataBuffer[];
   private byte extraBuffer[];
   private int offsets[];
   private byte flags[];
   /**
    * Alternates key and sub chunk slot; readData searches it.
    */
   private short pairTable[];
   private byte subChunks[][];

   private int version;
   private int regionCount;
   private int cacheSetting;

   private int entryCount;
   /**
    * Parsed events, of which the first entryCount are valid.
    */
   private TrafficEvent entries[];
   /**
    * Holds the events whose endY is below maxDistance; it is guarded by synchronizing on the list
    * itself.
    */
   private RouteList lruCache;
   /**
    * An event stays in lruCache only while its endY is below this value.
    */
   private int maxDistance = Integer.MAX_VALUE;
   private long loadTime;

   private int frameCount;
   private Marker frames[];

   private int headerA;
   private int headerB;
   private int headerC;
   private int headerD;

   private int valueShift;
   private int delayShift;
   private int width;
   private int height;
   private int firstLinkId;
   private int secondLinkId;
   private int firstLinkValue;
   private int secondLinkValue;

   private int mode;
   private boolean hasFlag;
   private int limit;
   private boolean ready;

   private boolean closed;
   private boolean checkLimits;
   /**
    * Edge ids below this value use levelIndex and the primary buffer; ids from it upward use
    * secondaryIndex and secondaryBuffer.
    */
   private short splitIndex;

   /**
    * These are the unshrunk sizes from the last setSizes call, which setSource reuses.
    */
   private int sizeChunks;
   private int sizePrimary;
   private int sizeLevels;
   private int sizeSecondary;
   private int sizeSecondaryLevels;
   private int sizeElements;
   private int sizeDescs;
   private int sizeStrings;
   private int sizeSubChunks;
   /**
    * Equal to primarySize + 1; type 2 blocks are checked against this bound.
    */
   private int primaryCapacity;
   /**
    * The byte budget for the sub chunk payloads that writeBytes stores.
    */
   private int subChunkLimit;

   private int rootMinX;
   private int rootMinY;
   private int rootMaxX;
   private int rootMaxY;

   private byte depth;

   /**
    * Stores the requested sizes and shrinks them to fit limit when checks are on. It then grows
    * buffers as needed and clears the indexes, events and markers.
    */
   private void setSizes(int chunkSize, int primarySize, int levelCount, int secondarySize, int secondaryCount, int elementSize, int descSize, int stringSize, int subChunkSize, int eventCount, int markerCount)
   {
      sizeChunks = chunkSize;
      sizePrimary = primarySize;
      sizeLevels = levelCount;
      sizeSecondary = secondarySize;
      sizeSecondaryLevels = secondaryCount;
      sizeElements = elementSize;
      sizeDescs = descSize;
      sizeStrings = stringSize;
      sizeSubChunks = subChunkSize;

      int total;

      // If sizes are bigger than the limit then shrink them proportionally
      if (checkLimits && (total = chunkSize + levelCount * 4 + primarySize + secondaryCount * 4 + secondarySize + elementSize + descSize + stringSize + subChunkSize) > limit)
      {
         // Each share is counted in thousandths of total, so chunkSize 1000 out of a total of 4000
         // gives 250. Shares above 0 get 1 added before they are applied to limit.
         int s0 = (chunkSize * 1000) / total,
             s1 = (levelCount * 4 * 1000) / total,
             s2 = (secondaryCount * 4 * 1000) / total,
             s3 = (secondarySize * 1000) / total,
             s4 = (descSize * 1000) / total,
             s5 = (elementSize * 1000) / total,
             s6 = (stringSize * 1000) / total,
             s7 = (subChunkSize * 1000) / total;

         if (s0 > 0)
            s0++;
         if (s1 > 0)
            s1++;
         if (s2 > 0)
            s2++;
         if (s3 > 0)
            s3++;
         if (s4 > 0)
            s4++;
         if (s5 > 0)
            s5++;
         if (s6 > 0)
            s6++;

         // Shares become byte counts of limit, so limit 2000 with share 251 gives 502. The index
         // counts are divided by 4 because each entry is an int.
         s0 = (limit * s0) / 1000;
         levelCount = ((limit * s1) / 1000) / 4;
         secondaryCount = ((limit * s2) / 1000) / 4;
         secondarySize = (limit * s3) / 1000;
         descSize = (limit * s4) / 1000;
         elementSize = (limit * s5) / 1000;
         stringSize = (limit * s6) / 1000;
         subChunkSize = (limit * s7) / 1000;
         // The primary buffer receives whatever remains, so the shrunk sizes add up to limit.
         primarySize = limit - s0 - levelCount * 4 - secondaryCount * 4 - secondarySize - descSize - elementSize - stringSize - subChunkSize;
      }

      // Previously written chunks are discarded even when the size has not changed.
      allocateChunks(chunkSize);
      primaryCapacity = primarySize + 1;

      // Buffers are replaced only when too small, so a later header with smaller sizes reuses the
      // larger arrays.
      if (primaryBuffers.length == 0 || primaryBuffers[0].length < primarySize)
         primaryBuffers = new byte[1][primaryCapacity];

      // levelCount + 1 slots, so that ids 1 to levelCount fit while slot 0 stays unused.
      if (levelIndex.length < levelCount)
         levelIndex = new int[levelCount + 1];
      // Every slot is reset to -1, whether the array was reused or is new, so records from an
      // earlier set are no longer found.
      for (int i = 0; i < levelIndex.length; i++)
         levelIndex[i] = -1;

      if (secondaryIndex.length < secondaryCount)
         secondaryIndex = new int[secondaryCount + 1];
      for (int i = 0; i < secondaryIndex.length; i++)
         secondaryIndex[i] = -1;

      if (secondaryBuffer.length < secondarySize)
         secondaryBuffer = new byte[secondarySize];

      if (elementBuffer.length < elementSize)
         elementBuffer = new byte[elementSize + 1];

      if (dataBuffer.length < descSize)
         dataBuffer = new byte[descSize + 1];

      if (extraBuffer.length < stringSize)
         extraBuffer = new byte[stringSize + 1];

      // One above the byte budget: writeBytes accepts another payload while memUsed is still below
      // it.
      subChunkLimit = subChunkSize + 1;
      // The event and marker arrays are resized and emptied for the blocks that follow.
      setSpeed(eventCount);
      setLevel(markerCount);
   }

   @Override
   public final void setDepth(int value)
   {
      // value is in seconds, so 60 sets loadTime to one minute before now, in milliseconds.
      loadTime = System.currentTimeMillis() - value * 1000L;
   }

   @Override
   public final RouteList getTable()
   {
      return lruCache;
   }

   @Override
   public final void setPosition(int value)
   {
      // Locks lruCache because readBytes, clearEvents and setSpeed change it as well.
      synchronized (lruCache)
      {
         // Drop leading events which are beyond the new distance
         if (value < maxDistance)
         {
            TrafficEvent e;

            // i never advances: the first event is removed again and again until one has endY at
            // or below value. Only that leading run is dropped, and later events are not examined.
            // Raising value adds nothing back; clearEvents does that.
            for (int i = 0; i < lruCache.size() && (e = (TrafficEvent)lruCache.get(i)).endY > value;)
               lruCache.removeAt(i);
         }

         maxDistance = value;
      }
   }

   public final int getPosition()
   {
      return maxDistance;
   }

   public final int getLimit()
   {
      return entryCount;
   }

   /**
    * value is unused. The method rebuilds lruCache from all entryCount events whose endY is below
    * Integer.MAX_VALUE and lifts the distance limit.
    */
   public final void clearEvents(int value)
   {
      synchronized (lruCache)
      {
         lruCache.clear();

         for (int i = 0; i < entryCount; i++)
            if (Integer.MAX_VALUE > entries[i].endY)
               lruCache.add(entries[i]);

         maxDistance = Integer.MAX_VALUE;
      }
   }

   @Override
   public final void setSpeed(int value)
   {
      // The parsed events are forgotten, and readBytes fills from slot 0 again.
      entryCount = 0;

      // Reallocate data
      if (entries.length < value)
      {
         // Arrays only grow, so a reused array may hold more slots than value, and readBytes can
         // fill all of them.
         entries = new TrafficEvent[value];

         for (int i = 0; i < entries.length; i++)
            entries[i] = new TrafficEvent();
      }
      else
         for (int i = 0; i < entries.length; i++)
            entries[i].reset();

      // The cache is emptied under its lock, because it still holds the events that were just
      // reset.
      synchronized (lruCache)
      {
         lruCache.clear();
         maxDistance = Integer.MAX_VALUE;
      }
   }

   @Override
   public final void setLevel(int value)
   {
      // frameCount restarts at 0, and the marker array grows to value or has its markers reset, in
      // the same way as setSpeed.
      frameCount = 0;

      // Reallocate data
      if (frames.length < value)
      {
         frames = new Marker[value];

         for (int i = 0; i < frames.length; i++)
            frames[i] = new Marker();
      }
      else
         for (int i = 0; i < frames.length; i++)
            frames[i].reset();
   }

   /**
    * Each record is a 2-byte slot, a 4-byte length and then that many payload bytes.
    */
   public final void writeBytes(byte[] data, int pos, int size)
   {
      int memUsed = 0;

      // i caps the number of records at size, so the loop ends even when lengths are 0.
      for (int i = 0, nodeId = 0, len = 0, end = pos + size; i < size && pos < end; i++)
      {
         nodeId = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         len = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);

         // A record is stored only if its length is positive and fits in data, its slot is inside
         // subChunks and budget is left; otherwise pos just moves past it. memUsed is checked
         // before adding, so limit 101 with 60-byte payloads stores two (120 bytes) and skips the
         // third.
         if (len > 0 && len <= data.length - pos && nodeId < subChunks.length && memUsed < subChunkLimit)
         {
            byte[] buffer = new byte[len];
            memUsed += len;
            System.arraycopy(data, pos, buffer, 0, len);
            subChunks[nodeId] = buffer;
         }

         pos += len;
      }
   }

   /**
    * Each event holds a 2-byte delay, 2-byte startX and endX, 2-byte startY and endY, a 1-byte
    * speed and a text entry. Then come a 2-byte code, kind and lanes and a 4-byte level.
    */
   public final void readBytes(byte[] data, int pos, int count)
   {
      // Parsing stops at the end of the block or when entries is full.
      for (int limitPos = pos + count; pos < limitPos && entryCount < entries.length; entryCount++)
      {
         // Disassemble packet
         entries[entryCount].delay = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         entries[entryCount].startX = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF));
         entries[entryCount].endX = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF));
         // Y values are scaled by valueShift, so a raw 100 with shift 3 becomes 800.
         entries[entryCount].startY = ((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF)) << valueShift;
         entries[entryCount].endY = ((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF)) << valueShift;
         entries[entryCount].speed = (int)data[pos++] & 0xFF;

         // Extract name from data
         char[] text = TextUtil.decodeUtf8(data, pos, 0, true);
         entries[entryCount].text = new String(text);
         // pos moves by the encoded size from TextUtil.entrySize, not by the decoded char count,
         // because the two can differ.
         pos += TextUtil.entrySize(data, pos);
         entries[entryCount].code = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF));
         entries[entryCount].kind = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF));
         entries[entryCount].lanes = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF));
         entries[entryCount].level = (((int)data[pos++] & 0xFF) << 24) + (((int)data[pos++] & 0xFF) << 16) + (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);

         synchronized (lruCache)
         {
            // Only events below the current distance limit enter lruCache, while all of them stay
            // in entries.
            if (entries[entryCount].endY < maxDistance)
               lruCache.add(entries[entryCount]);
         }
      }
   }

   /**
    * Each marker takes 9 bytes, and kindCode is scaled by valueShift like the event Y values.
    */
   public final void writeBlock(byte[] data, int pos, int count)
   {
      // Read marker data from input data
      for (int lim = pos + count; pos < lim && frameCount < frames.length; frameCount++)
      {
         frames[frameCount].start = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         frames[frameCount].length = (short)((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF));
         frames[frameCount].kindCode = ((((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF)) << valueShift;
         frames[frameCount].prev = (((int)data[pos++] & 0xFF) << 8) + ((int)data[pos++] & 0xFF);
         frames[frameCount].next = (int)data[pos++] & 0xFF;
      }
   }

   /**
    * Entries are masked to 24 bits, so an unset -1 becomes 0xFFFFFF, the value callers reject with
    * their (1 << 24) - 1 check. An id outside the arrays throws, so callers check containsEdge
    * first.
    */
   private int lookupIndex(int n)
   {
      return (n < splitIndex ? levelIndex[n] : secondaryIndex[n - splitIndex]) & 0xFFFFFF;
   }

   /**
    * The record holds two 3-byte start values, an info byte, a 2-byte element offset on the
    * primary level, and a 2-byte point count minus one. Signed byte deltas for each point and
    * optional 4-bit sizes follow. Returns 1, or 0 for null, -2 before a header and -3 for an
    * unknown edge.
    */
   @Override
   public final int attachRoute(int count, Route instance)
   {
      if (instance == null)
         return 0;

      // instance is reset before the checks, so it holds no old data even when -2 or -3 is
      // returned.
      instance.reset();
      // Both signs name the same record here; the sign matters only in the link decoding of
      // saveState and its relatives.
      if (count < 0)
         count = -count;

      if (!ready)
         return -2;
      if (!containsEdge(count))
         return -3;

      instance.count = count;
      instance.session = this;
      // Ids below splitIndex are primary and carry the element offset read below.
      instance.hasData = count < splitIndex;

      // Determine buffer by pos
      int edgeIndex = lookupIndex(count),
          blockId   = (edgeIndex & 0xFF000000) >>> 24,
          blockPos  = edgeIndex & 0xFFFFFF;

      // Rejects the masked -1 that marks a missing entry.
      if (blockPos >= (1 << 24) - 1 || blockId < 0)
         return -3;

      // The buffer is chosen by the same level test that lookupIndex used to pick its table.
      byte[] buf = instance.count < splitIndex ? primaryBuffers[blockId] : secondaryBuffer;

      // Read data
      int coordBlockOffset = ((int)buf[blockPos++] & 0xFF) << 16;
      coordBlockOffset += ((int)buf[blockPos++] & 0xFF) << 8;
      coordBlockOffset += (int)buf[blockPos++] & 0xFF;

      int codeOffset = ((int)buf[blockPos++] & 0xFF) << 16;
      codeOffset += ((int)buf[blockPos++] & 0xFF) << 8;
      codeOffset += (int)buf[blockPos++] & 0xFF;

      byte info = buf[blockPos++];
      boolean hasSizes = (info & 0x01) != 0;

      // Phase and kind bits
      instance.phase = (byte)((info >> 1) & 0x07);
      instance.kind = (byte)((info >> 4) & 0x0F);

      // Offset of the element list, present only on the primary level
      if (instance.hasData)
         instance.capacity = (short)((((int)buf[blockPos++] & 0xFF) << 8) + ((int)buf[blockPos++] & 0xFF));
      else
         instance.capacity = -1;

      // Points count
      int high = (int)buf[blockPos++] & 0xFF;
      int low = (int)buf[blockPos++] & 0xFF;

      // On secondary records the top two bits of the count are flags, which saveState reads as
      // jumps, so only six bits belong to the count.
      if (!instance.hasData)
         high &= 0x3F;

      // The stored value is one less than the point count, so high 0 and low 3 give 4 points.
      instance.pos = (high << 8) + low + 1;

      // Reallocate if point count is bigger than the arrays
      if (instance.pos > instance.ids.length)
      {
         // Arrays only grow, and entries past pos keep their older values.
         instance.ids = new int[instance.pos];
         instance.offsets = new int[instance.pos];
      }

      instance.ids[0] = coordBlockOffset;
      instance.offsets[0] = codeOffset;

      // Points as deltas from the previous one
      for (int i = 1; i < instance.pos; i++)
      {
         // Deltas are signed bytes, so each step moves -128 to 127 from the previous point: start
         // 1000 with deltas 5 and -2 gives 1005, then 1003.
         instance.ids[i] = coordBlockOffset += buf[blockPos++];
         instance.offsets[i] = codeOffset += buf[blockPos++];
      }

      // Read 4-bit sizes if present
      if (hasSizes)
      {
         // Sizes are packed two per byte, low nibble first. For 5 points, two full bytes give four
         // sizes and the fifth comes from the low nibble of the third byte.
         int half = instance.pos / 2;

         if (instance.pos > instance.sizes.length)
            instance.sizes = new int[instance.pos];

         for (int i = 0; i < half; i++)
         {
            instance.sizes[i << 1] = (int)buf[blockPos] & 0x0F;
            instance.sizes[(i << 1) + 1] = ((int)buf[blockPos++] >> 4) & 0x0F;
         }

         // If count is odd, then read the last one
         if (instance.pos % 2 != 0)
            instance.sizes[instance.pos - 1] = (int)buf[blockPos] & 0x0F;
      }
      else
         for (int i = 0; i < instance.sizes.length; i++)
            instance.sizes[i] = 0x00;

      return 1;
   }

   /**
    * Returns true when either index table has an entry for |n|; id 0 is never present.
    */
   private boolean containsEdge(int n)
   {
      if (n < 0)
         n = -n;

      return (n > 0 && n < levelIndex.length && levelIndex[n] != -1) || (n >= splitIndex && n < splitIndex + secondaryIndex.length && secondaryIndex[n - splitIndex] != -1);
   }

   @Override
   public final int findRouteIndex(int n, Route instance)
   {
      // loadRoute runs only when the record was found, so instance is left reset on failure.
      int success = attachRoute(n, instance);
      if (success == 1)
         loadRoute(instance);

      return success;
   }

   /**
    * Fills instance.entries from the element list at instance.capacity. Secondary records have
    * capacity -1 and get only the data and string buffers.
    */
   @Override
   public final void loadRoute(Route instance)
   {
      if (instance.capacity >= 0)
      {
         int pos = instance.capacity;

         // Read elements
         instance.count2 = (short)((int)elementBuffer[pos++] & 0xFF);

         // The entries array only grows, and Record objects already in it are reused.
         int elemCount = instance.entries == null ? 0 : instance.entries.length;

         if (instance.count2 > elemCount)
            instance.entries = new Record[instance.count2];

         for (int i = 0; i < instance.count2; i++)
         {
            // Read descriptor position, negative if there is no descriptor
            int descPos = (short)((((int)elementBuffer[pos++] & 0xFF) << 8) + ((int)elementBuffer[pos++] & 0xFF));

            if (instance.entries[i] == null)
               instance.entries[i] = new Record(instance);

            // Descriptor flag byte: the high nibble is id, bits 1-3 are status and bit 0 says an
            // extra byte follows. In that extra byte, bit 0 adds a 2-byte extraOffset and bit 1 a
            // 1-byte offset.
            if (descPos >= 0)
            {
               byte flag = dataBuffer[descPos++];

               instance.entries[i].id = (flag & 0xF0) >> 4;
               instance.entries[i].status = (flag & 0xE) >> 1;

               if ((flag & 0x01) != 0)
               {
                  byte extra = dataBuffer[descPos++];

                  if ((extra & 0x01) != 0)
                  {
                     int hi = (int)dataBuffer[descPos++] & 0xFF;
                     int lo = (int)dataBuffer[descPos++] & 0xFF;
                     instance.entries[i].extraOffset = (short)(hi << 8) + lo;
                  }

                  if ((extra & 0x02) != 0)
                     instance.entries[i].offset = (byte)dataBuffer[descPos++];
               }
            }

            // dataIndex points just past the decoded descriptor header, or keeps the negative
            // position when there is no descriptor.
            instance.entries[i].dataIndex = descPos;
         }
      }

      instance.data = dataBuffer;
      instance.stringTable = extraBuffer;
   }

   /**
    * Decodes a text entry from dataBuffer at offset, or returns null for a negative offset.
    */
   public final char[] readChars(int offset)
   {
      // Extract name from data
      char[] result = null;

      if (offset >= 0)
      {
         result = TextUtil.decodeUtf8(dataBuffer, offset, 0, false);
      }

      return result;
   }

   /**
    * Decodes the link record of one direction of edge |id|. A positive id reads the first record
    * after the points; a negative id skips that one and reads the second. Returns 1, or -2 before
    * a header, 0 for null and -3 for an unknown edge.
    */
   public final int saveState(int id, TimingState instance)
   {
      int index = id > 0 ? id : -id;

      if (!ready)
         return -2;
      if (instance == null)
         return 0;
      if (!containsEdge(index))
         return -3;

      instance.reset();
      // index keeps the signed id, and count holds its magnitude.
      instance.index = id;
      instance.count = index;
      instance.active = instance.count < splitIndex;

      int edgeIndex = lookupIndex(instance.count),
          blockPos  = edgeIndex & 0xFFFFFF,
          blockId   = edgeIndex >>> 24;

      if (blockPos >= (1 << 24) - 1 || blockId < 0)
         return -3;

      byte[] buffer = instance.count < splitIndex ? primaryBuffers[blockId] : secondaryBuffer;
      // Steps over the two 3-byte start values to reach the info byte.
      blockPos += 6;

      boolean hasSizes = (buffer[blockPos++] & 0x01) != 0;

      // Primary records carry the 2-byte element offset at this position.
      if (instance.active)
         blockPos += 2;

      int high = (int)buffer[blockPos++] & 0xFF,
          low = (int)buffer[blockPos++] & 0xFF;
      // On secondary records, bit 7 of the count's high byte marks a forward jump and bit 6 a
      // backward jump.
      boolean forwardJump = !instance.active && (high & 0x80) != 0,
              backwardJump = !instance.active && (high & 0x40) != 0;

      if (!instance.active)
         high &= 0x3F;

      // Unlike attachRoute, no 1 is added here: this value is the number of delta pairs.
      int pointCount = (high << 8) + low;

      // Skip point deltas and sizes
      blockPos += pointCount << 1;

      // Sizes for pointCount + 1 points, two per byte, round up to (pointCount + 2) / 2 bytes, so
      // 4 gives 3.
      if (hasSizes)
         blockPos += (pointCount + 2) / 2;

      // Skip the record of the other direction if id is negative
      if (id < 0)
      {
         if (instance.active)
         {
            // One link record holds a header byte with the link count in bits 3-7, a flag byte, an
            // optional routing byte and its parameter bytes, and 2 bytes per link. Then come two
            // flag bits per link, rounded up to whole bytes, and 4 display bytes when the record
            // is displayed.
            byte linkCount = (byte)((buffer[blockPos++] >> 3) & 0x1F);
            byte flag = buffer[blockPos++];
            boolean hasDisplay = (flag & 0x04) != 0;
            byte layer = (byte)((flag >> 3) & 0x1F);
            boolean special = firstLinkId == -id || secondLinkId == -id;
            byte routing;

            // The routing byte is present when the record is displayed with a layer other than
            // 0x1F, or when the id is a header link id. Its bit 0 adds 3 more bytes, or 4 when
            // bits 3-5 equal 1.
            if ((hasDisplay && layer != 0x1F || special) && ((routing = buffer[blockPos++]) & 0x01) != 0)
            {
               blockPos += 2;
               if (((routing >> 3) & 0x07) + 1 == 2) blockPos += 2;
               else blockPos++;
            }

            // Links take two bytes each plus one flag byte per four links, so 5 links take 10 + 2
            // bytes.
            blockPos += (linkCount << 1) + (linkCount + 3) / 4;
            if (hasDisplay)
               blockPos += 4;
         }
         else if (forwardJump)
            blockPos += 2;
      }

      if (instance.active)
      {
         // Bit 1 says whether the reverse direction may be linked, and bits 3-7 hold the number of
         // linked ids. size adds one slot for that reverse link.
         byte header = buffer[blockPos++];
         boolean selfEnabled = (header & 0x02) != 0;

         instance.size = ((header >> 3) & 0x1F) + 1;

         byte flag = buffer[blockPos++];
         instance.selected = (flag & 0x01) != 0;
         instance.paused = (flag & 0x02) != 0;
         instance.visible = (flag & 0x04) != 0;

         // Current layer index
         byte layer = (byte)((flag >> 3) & 0x1F);
         // The two header link ids always carry a routing byte.
         boolean special = firstLinkId == id || secondLinkId == id;

         if (instance.visible && layer != 0x1F || special)
         {
            // Read routing parameters
            byte routing = buffer[blockPos++];
            instance.hidden = (routing & 0x01) != 0;
            instance.ready = (routing & 0x02) != 0;
            instance.done = (routing & 0x04) != 0;

            if (instance.hidden)
            {
               // startTime ranges from 1 to 8 and elapsed from 1 to 4. A startTime of 2 selects
               // the longer parameter layout below.
               instance.startTime = ((routing >> 3) & 0x07) + 1;
               instance.elapsed = ((routing >> 6) & 0x03) + 1;

               // retries comes from the low nibble, plus 13 unless startTime is 2, so nibble 2
               // gives 2 or 15. maxDelay takes bits 4-12, and bits 13-15 hold the checked, rate
               // and closed flags.
               short params = (short)((((int)buffer[blockPos++] & 0xFF) << 8) + ((int)buffer[blockPos++] & 0xFF));
               if (instance.startTime == 2)
                  instance.retries = params & 0x0F;
               else
                  instance.retries = (params & 0x0F) + 13;

               instance.maxDelay = (params >> 4) & 0x1FF;
               instance.checked = (params >> 13 & 0x01) != 0;
               instance.rate = (byte)((params >> 14 & 0x01) + 1);
               instance.closed = (params >> 15 & 0x01) != 0;

               if (instance.startTime == 2)
               {
                  // The longer layout adds a 9-bit limit in bits 7-15. Both layouts give minDelay
                  // 1 to 4 from bits 0-1 and tag from bits 2-6.
                  short more = (short)((((int)buffer[blockPos++] & 0xFF) << 8) + ((int)buffer[blockPos++] & 0xFF));
                  instance.minDelay = (more & 0x03) + 1;
                  instance.tag = (byte)((more >> 2) & 0x1F);
                  instance.limit = more >> 7 & 0x1FF;
               }
               else
               {
                  byte more = buffer[blockPos++];
                  instance.minDelay = (more & 0x03) + 1;
                  instance.tag = (byte)((more >> 2) & 0x1F);
               }
            }
         }

         // ids, flags and enabled are replaced together, so their lengths stay equal.
         if (instance.size > instance.ids.length)
         {
            instance.ids = new int[instance.size];
            instance.flags = new boolean[instance.size];
            instance.enabled = new boolean[instance.size];
         }

         // Extract linked ids
         boolean foundSelf = false;

         // A byte counter is enough because size is at most 32.
         for (byte i = 0; i < instance.size - 1; i++)
         {
            int hi = (int)buffer[blockPos++] & 0xFF;
            int lo = (int)buffer[blockPos++] & 0xFF;
            instance.ids[i] = (short)((hi << 8) + lo);
            // A link back to this edge in either direction makes the extra reverse slot
            // unnecessary.
            if (instance.ids[i] == instance.index || instance.ids[i] == -instance.index)
               foundSelf = true;
         }

         // Two flag bits per linked id
         byte i = 0;

         // Each flag byte covers four links at two bits each, lowest first: bit 0 goes to flags
         // and bit 1 to enabled.
         while (i < instance.size - 1)
         {
            byte bits = buffer[blockPos++];

            for (byte j = 0; j < 4 && i < instance.size - 1; j++)
            {
               instance.flags[i] = (bits & 0x01) != 0;
               instance.enabled[i] = (bits & 0x02) != 0;
               i++;
               bits >>= 2;
            }
         }

         // Index 7 with links 3 and 9 ends as ids 3, 9, -7 and size 3. If 7 or -7 were already
         // among the links, size would drop to 2.
         if (foundSelf)
         {
            instance.size--;
         }
         else
         {
            instance.ids[instance.size - 1] = -instance.index;
            instance.flags[instance.size - 1] = true;
            instance.enabled[instance.size - 1] = selfEnabled;
         }

         // mode is the linked id at the layer position, or 0 when the layer is 0x1F.
         instance.mode = layer == 0x1F ? 0 : instance.ids[layer];

         // Read display params
         if (instance.visible)
         {
            // Precedence applies the shift to the whole 16-bit value, so a raw 25 with valueShift
            // 2 gives 100. delayLimit uses delayShift in the same way.
            instance.speed = (((int)buffer[blockPos++] & 0xFF) << 8) + ((int)buffer[blockPos++] & 0xFF) << valueShift;
            instance.delayLimit = (((int)buffer[blockPos++] & 0xFF) << 8) + ((int)buffer[blockPos] & 0xFF) << delayShift;
         }

         // locked is true only for displayed records whose layer names a link.
         instance.locked = instance.visible && instance.mode != 0;
      }
      else
      {
         // Secondary records have no link record, so the display values are set to -1.
         instance.selected = false;
         instance.paused = false;
         instance.visible = false;
         instance.speed = -1;
         instance.delayLimit = -1;
         instance.locked = false;

         // If record has a jump to the other edge
         if (id > 0 && forwardJump || id < 0 && backwardJump)
         {
            int b1 = (int)buffer[blockPos++] & 0xFF,
                b2 = (int)buffer[blockPos] & 0xFF;

            instance.size = 1;

            if (instance.size > instance.ids.length)
            {
               instance.ids = new int[instance.size];
               instance.flags = new boolean[instance.size];
               instance.enabled = new boolean[instance.size];
            }

            instance.ids[0] = (short)((b1 << 8) + b2);
            instance.flags[0] = true;
            instance.enabled[0] = false;
            instance.mode = instance.ids[0];
         }
         else
         {
            instance.size = 0;
            instance.mode = 0;
         }
      }

      return 1;
   }

   /**
    * Unpacks packedTiles[id] in the layout written by readInto type 4. instance is reset even when
    * -1 is returned for a missing or out-of-range id.
    */
   public final int saveCursor(int id, TrackState instance)
   {
      instance.reset();
      if (packedTiles != null && id >= 0 && id < packedTiles.length)
      {
         long data = packedTiles[id];

         // Read data
         instance.value = (int)((data >> 24) & 0xFFFFFFL);
         instance.offset = (int)(data & 0xFFFFFFL);
         // The 16-bit mix field is cast to short, so 0xFFFF becomes -1.
         instance.limit = (short)(int)((data >> 48) & 0xFFFFL);
         return 1;
      }

      return -1;
   }

   /**
    * Returns bits 1-3 of the info byte, the value attachRoute stores as phase, or 0 when the edge
    * is not available.
    */
   public final byte getTag(int level)
   {
      if (level < 0)
         level = -level;

      if (!ready || !containsEdge(level))
         return 0;

      // Determine buffer by pos
      int edgeIndex = lookupIndex(level),
          blockId   = (edgeIndex & 0xFF000000) >>> 24,
          blockPos  = (edgeIndex & 0xFFFFFF) + 6;

      byte[] buff = level < splitIndex ? primaryBuffers[blockId] : secondaryBuffer;

      if (blockPos >= (1 << 24) - 1 || blockId < 0)
         return 0;

      return (byte)((int)buff[blockPos] >> 1 & 0x07);
   }

   /**
    * Returns bits 4-7 of the info byte, the value attachRoute stores as kind, or 0 when the edge
    * is not available.
    */
   public final byte getKind(int index)
   {
      if (index < 0) index = -index;
      if (!ready || !containsEdge(index)) return 0;
      // Determine buffer by pos
      int edgeIndex = lookupIndex(index),
          blockId   = (edgeIndex & 0xFF000000) >>> 24,
          blockPos  = (edgeIndex & 0xFFFFFF) + 6;
      byte[] buff = index < splitIndex ? primaryBuffers[blockId] : secondaryBuffer;
      if (blockPos >= (1 << 24) - 1 || blockId < 0) return 0;
      return (byte)(((int)buff[blockPos] >> 4) & 0x0F);
   }

   /**
    * Returns the first 3-byte start value, which attachRoute stores in ids[0].
    */
   public final int getLane(int index)
   {
      if (index < 0) index = -index;
      if (!ready || !containsEdge(index)) return 0;
      // Determine buffer by pos
      int edgeIndex = lookupIndex(index),
          blockId   = (edgeIndex & 0xFF000000) >>> 24,
          blockPos  = edgeIndex & 0xFFFFFF;
      byte[] buff = index < splitIndex ? primaryBuffers[blockId] : secondaryBuffer;
      if (blockPos >= (1 << 24) - 1 || blockId < 0) return 0;
      return (((int)buff[blockPos++] & 0xFF) << 16) + (((int)buff[blockPos++] & 0xFF) << 8) + ((int)buff[blockPos] & 0xFF);
   }

   /**
    * Returns the second 3-byte start value, which attachRoute stores in offsets[0].
    */
   public final int getFrame(int index)
   {
      if (index < 0) index = -index;
      if (!ready || !containsEdge(index)) return 0;
      // Determine buffer by pos
      int edgeIndex = lookupIndex(index),
          blockId   = (edgeIndex & 0xFF000000) >>> 24,
          blockPos  = (edgeIndex & 0xFFFFFF) + 3;
      byte[] buff = index < splitIndex ? primaryBuffers[blockId] : secondaryBuffer;
      if (blockPos >= (1 << 24) - 1 || blockId < 0) return 0;
      return (((int)buff[blockPos++] & 0xFF) << 16) + (((int)buff[blockPos++] & 0xFF) << 8) + ((int)buff[blockPos] & 0xFF);
   }

   /**
    * Adds every first delta to the first start value, which gives the last point's first
    * coordinate: 1000 with deltas 5 and -2 gives 1003.
    */
   public final int getPriority(int index)
   {
      if (index < 0) index = -index;
      if (!ready || !containsEdge(index)) return 0;
      // Determine buffer by pos
      int edgeIndex = lookupIndex(index),
          blockId   = (edgeIndex & 0xFF000000) >>> 24,
          blockPos  = edgeIndex & 0xFFFFFF;
      byte[] buff = index < splitIndex ? primaryBuffers[blockId] : secondaryBuffer;
      if (blockPos >= (1 << 24) - 1 || blockId < 0) return 0;
      int result = 0;
      result = (((int)buff[blockPos++] & 0xFF) << 16) + (((int)buff[blockPos++] & 0xFF) << 8) + ((int)buff[blockPos++] & 0xFF);

      // Skip second value, info byte and the element offset on the primary level
      boolean isPrimary = index < splitIndex;
      blockPos += 4;
      if (isPrimary) blockPos += 2;
      // Read points count
      int high = (int)buff[blockPos++] & 0xFF;
      int low = (int)buff[blockPos++] & 0xFF;
      if (!isPrimary) high &= 0x3F;
      int count = (high << 8) + low + 1;

      // Sum up first deltas of each point pair
      for (int j = 1; j < count; j++) { result += buff[blockPos++]; blockPos++; }
      return result;
   }

   /**
    * Walks the record the same way as getPriority, but for the second coordinate, giving the last
    * point's second coordinate.
    */
   public final int getDelay(int index)
   {
      if (index < 0) index = -index;
      if (!ready || !containsEdge(index)) return 0;
      // Determine buffer by pos
      int edgeIndex = lookupIndex(index),
          blockId   = (edgeIndex & 0xFF000000) >>> 24,
          blockPos  = edgeIndex & 0xFFFFFF;
      byte[] buff = index < splitIndex ? primaryBuffers[blockId] : secondaryBuffer;
      if (blockPos >= (1 << 24) - 1 || blockId < 0) return 0;
      blockPos += 3;
      int result = (((int)buff[blockPos++] & 0xFF) << 16) + (((int)buff[blockPos++] & 0xFF) << 8) + ((int)buff[blockPos++] & 0xFF);

      // Skip info byte and the element offset on the primary level
      boolean isPrimary = index < splitIndex;
      blockPos++;
      if (isPrimary) blockPos += 2;
      // Read points count
      int high = (int)buff[blockPos++] & 0xFF;
      int low = (int)buff[blockPos++] & 0xFF;
      if (!isPrimary) high &= 0x3F;
      int count = (high << 8) + low + 1;

      // Sum up second deltas of each point pair
      for (int j = 1; j < count; j++) { blockPos++; result += buff[blockPos++]; }
      return result;
   }

   /**
    * Returns the linked id at the current layer of one direction of a primary edge. It gives
    * -entryId when that link points back to entryId, and 0 for layer 0x1F, secondary edges or
    * unknown ids.
    */
   public final int nextPhase(int entryId)
   {
      int index = entryId > 0 ? entryId : -entryId, result = 0;
      // Secondary ids are refused, so the count below needs no mask and the element offset is
      // always present.
      if (!ready || !containsEdge(index) || index >= splitIndex) return 0;
      // Determine buffer by pos
      int edgeIndex = lookupIndex(index),
          blockId   = edgeIndex >>> 24,
          blockPos  = edgeIndex & 0xFFFFFF;
      if (blockPos >= (1 << 24) - 1 || blockId < 0) return 0;
      byte[] buff = index < splitIndex ? primaryBuffers[blockId] : secondaryBuffer;
      blockPos += 6;
      boolean hasSizes = (buff[blockPos++] & 0x01) != 0;
      blockPos += 2;
      // Read points count
      int pointCount = (((int)buff[blockPos++] & 0xFF) << 8) + ((int)buff[blockPos++] & 0xFF);
      // Skip point deltas and sizes
      blockPos += pointCount << 1;
      if (hasSizes) blockPos += (pointCount + 2) / 2;
      // Skip the record of the other direction if entry id is negative
      if (entryId < 0)
      {
         byte linkCount = (byte)((buff[blockPos++] >> 3) & 0x1F);
         byte flag = buff[blockPos++];
         boolean hasDisplay = (flag & 0x04) != 0;
         byte layer = (byte)((flag >> 3) & 0x1F);
         boolean special = firstLinkId == -entryId || secondLinkId == -entryId;
         byte routing;
         if ((hasDisplay && layer != 0x1F || special) && ((routing = buff[blockPos++]) & 0x01) != 0)
         {
            blockPos += 2;
            if (((routing >> 3) & 0x07) + 1 == 2) blockPos += 2;
            else blockPos++;
         }
         blockPos += (linkCount << 1) + (linkCount + 3) / 4;
         if (hasDisplay) blockPos += 4;
      }
      // Skip links count
      blockPos++;
      byte flag = buff[blockPos++];
      boolean hasDisplay = (flag & 0x04) != 0;
      byte layer = (byte)((flag >> 3) & 0x1F);
      boolean special = firstLinkId == entryId || secondLinkId == entryId;
      byte routing;
      if ((hasDisplay && layer != 0x1F || special) && ((routing = buff[blockPos++]) & 0x01) != 0)
      {
         // Skip routing parameters
         blockPos += 2;
         if (((routing >> 3) & 0x07) + 1 == 2) blockPos += 2;
         else blockPos++;
      }
      // Extract linked id of the current layer
      if (layer != 0x1F && (result = (short)((((int)buff[blockPos + (layer << 1)] & 0xFF) << 8) + ((int)buff[blockPos + (layer << 1) + 1] & 0xFF))) == entryId)
         result = -entryId;
      // The link at layer L sits 2 * L bytes past the routing section, so layer 3 is read at
      // blockPos + 6.
      return result;
   }

   /**
    * Writes the linked ids of one direction of a primary edge into ids and returns how many slots
    * hold data, or -1 when the edge is unavailable. Links whose enabled bit is clear are written
    * as 0, and -entryId is appended when allowed and not already linked. ids must hold up to 32
    * entries.
    */
   public final int fillIds(int entryId, int ids[])
   {
      int index = entryId > 0 ? entryId : -entryId;
      if (!ready || !containsEdge(index) || index >= splitIndex) return -1;
      // Determine buffer by pos
      int edgeIndex = lookupIndex(index),
          blockId   = edgeIndex >>> 24,
          blockPos  = edgeIndex & 0xFFFFFF;
      if (blockPos >= (1 << 24) - 1 || blockId < 0) return -1;
      byte[] buff = index < splitIndex ? primaryBuffers[blockId] : secondaryBuffer;
      blockPos += 6;
      boolean hasSizes = (buff[blockPos++] & 0x01) != 0;
      blockPos += 2;
      // Read points count
      int pointCount = (((int)buff[blockPos++] & 0xFF) << 8) + ((int)buff[blockPos++] & 0xFF);
      // Skip point deltas and sizes
      blockPos += pointCount << 1;
      if (hasSizes) blockPos += (pointCount + 2) / 2;
      // Skip the record of the other direction if entry id is negative
      if (entryId < 0)
      {
         byte linkCount = (byte)((buff[blockPos++] >> 3) & 0x1F);
         byte flag = buff[blockPos++];
         boolean hasDisplay = (flag & 0x04) != 0;
         byte layer = (byte)((flag >> 3) & 0x1F);
         boolean special = firstLinkId == -entryId || secondLinkId == -entryId;
         byte routing;
         if ((hasDisplay && layer != 0x1F || special) && ((routing = buff[blockPos++]) & 0x01) != 0)
         {
            blockPos += 2;
            if (((routing >> 3) & 0x07) + 1 == 2) blockPos += 2;
            else blockPos++;
         }
         blockPos += (linkCount << 1) + (linkCount + 3) / 4;
         if (hasDisplay) blockPos += 4;
      }
      // Links count
      byte header = buff[blockPos++];
      boolean selfEnabled = (header & 0x02) != 0;
      int count = ((header >> 3) & 0x1F) + 1;
      byte flag = buff[blockPos++];
      boolean hasDisplay = (flag & 0x04) != 0;
      byte layer = (byte)((flag >> 3) & 0x1F);
      boolean special = firstLinkId == entryId || secondLinkId == entryId;
      byte routing;
      if ((hasDisplay && layer != 0x1F || special) && ((routing = buff[blockPos++]) & 0x01) != 0)
      {
         // Skip routing parameters
         blockPos += 2;
         if (((routing >> 3) & 0x07) + 1 == 2) blockPos += 2;
         else blockPos++;
      }
      // The self check runs on the raw ids, before disabled links are cleared to 0.
      boolean hasEntryId = false;
      // Read ids
      for (byte i = 0; i < count - 1; i++)
      {
         ids[i] = (short)((((int)buff[blockPos++] & 0xFF) << 8) + ((int)buff[blockPos++] & 0xFF));
         if (ids[i] == entryId || ids[i] == -entryId) hasEntryId = true;
      }
      // Clear ids which are not enabled
      byte i = 0;
      while (i < count - 1)
      {
         byte bits = buff[blockPos++];
         for (byte j = 0; j < 4 && i < count - 1; j++)
         {
            if ((bits & 0x02) == 0) ids[i] = 0x00;
            i++;
            bits >>= 2;
         }
      }
      // Fill last id if needed
      if (!hasEntryId && selfEnabled) ids[count - 1] = -entryId;
      else count--;
      // Links 4 and 9 with selfEnabled set and no self link give ids 4, 9, -entryId and return 3;
      // otherwise the method returns 2.
      return count;
   }

   /**
    * Returns the display value of one direction of a primary edge, scaled by valueShift. It gives
    * -1 when the record has no display block or the edge is unavailable.
    */
   public final int getRoute(int id)
   {
      int index = id > 0 ? id : -id;
      if (!ready || !containsEdge(index) || index >= splitIndex) return -1;
      // Determine buffer by pos
      int edgeIndex = lookupIndex(index),
          blockId   = edgeIndex >>> 24,
          blockPos  = edgeIndex & 0xFFFFFF;
      if (blockPos >= (1 << 24) - 1 || blockId < 0) return -1;
      byte[] buff = index < splitIndex ? primaryBuffers[blockId] : secondaryBuffer;
      blockPos += 6;
      boolean hasSizes = (buff[blockPos++] & 0x01) != 0;
      blockPos += 2;
      // Read points count
      int pointCount = (((int)buff[blockPos++] & 0xFF) << 8) + ((int)buff[blockPos++] & 0xFF);
      // Skip point deltas and sizes
      blockPos += pointCount << 1;
      if (hasSizes) blockPos += (pointCount + 2) / 2;
      // Skip the record of the other direction if id is negative
      if (id < 0)
      {
         byte linkCount = (byte)((buff[blockPos++] >> 3) & 0x1F);
         byte flag = buff[blockPos++];
         boolean hasDisplay = (flag & 0x04) != 0;
         byte layer = (byte)((flag >> 3) & 0x1F);
         boolean special = firstLinkId == -id || secondLinkId == -id;
         byte routing;
         if ((hasDisplay && layer != 0x1F || special) && ((routing = buff[blockPos++]) & 0x01) != 0)
         {
            blockPos += 2;
            if (((routing >> 3) & 0x07) + 1 == 2) blockPos += 2;
            else blockPos++;
         }
         blockPos += (linkCount << 1) + (linkCount + 3) / 4;
         if (hasDisplay) blockPos += 4;
      }
      byte linkCount = (byte)((buff[blockPos++] >> 3) & 0x1F);
      byte flag = buff[blockPos++];
      boolean hasDisplay = (flag & 0x04) != 0;
      byte layer = (byte)((flag >> 3) & 0x1F);
      boolean special = firstLinkId == id || secondLinkId == id;
      byte routing;
      if ((hasDisplay && layer != 0x1F || special) && ((routing = buff[blockPos++]) & 0x01) != 0)
      {
         // Skip routing parameters
         blockPos += 2;
         if (((routing >> 3) & 0x07) + 1 == 2) blockPos += 2;
         else blockPos++;
      }
      // Position of display params after links and their flags
      int pos = blockPos + ((linkCount << 1) + (linkCount + 3) / 4);
      if (hasDisplay)
         return (((int)buff[pos++] & 0xFF) << 8) + ((int)buff[pos] & 0xFF) << valueShift;
      return -1;
   }

   /**
    * For a header link id, returns its display value. Otherwise returns the difference from the
    * value of the edge linked at the current layer, or 1 when the two are equal or the edge has no
    * positive value. 800 and 500 give 300; with no linked edge getRoute(0) gives -1, so 800 gives
    * 801.
    */
   public final int getEntryIndex(int index)
   {
      int r = -1, b = getRoute(index);
      if (b > 0)
      {
         if (index == firstLinkId || index == secondLinkId) r = b;
         else
         {
            int el = getRoute(nextPhase(index));
            r = b - el;
            if (b == el)
               r = 1;
         }
      }
      if (b <= 0) r = 1;
      return r;
   }

   // Resets the state, reallocating empty buffers when requested
   public final void setEnabled(boolean bool)
   {
      // true rebuilds all buffers and the cache as empty. In both cases the counters, headerB to
      // headerD, the shifts and ready are cleared, so a new header can be read.
      if (bool)
      {
         allocateChunks(0);
         levelIndex = new int[0];
         secondaryIndex = new int[0];
         primaryBuffers = new byte[0][0];
         secondaryBuffer = new byte[0];
         elementBuffer = new byte[0];
         dataBuffer = new byte[0];
         extraBuffer = new byte[0];
         ranges = new int[0];
         packedTiles = null;
         offsets = new int[0];
         flags = new byte[0];
         entries = new TrafficEvent[0];
         frames = new Marker[0];
         pairTable = new short[0];
         subChunks = new byte[0][0];

         if (lruCache == null) lruCache = new RouteList();
         else lruCache.clear();
         maxDistance = Integer.MAX_VALUE;
      }

      entryCount = 0;
      frameCount = 0;
      headerB = 0;
      headerC = 0;
      headerD = 0;
      valueShift = 0;
      delayShift = 0;
      ready = false;
      closed = false;
   }

   public final int getStatus()
   {
      // Returns the highest edge id with a primary record, or -1 if there is none.
      int last = levelIndex.length - 1;
      while (last >= 0 && levelIndex[last] == -1) last--;
      return last;
   }

   public final int getLength()
   {
      return headerB;
   }

   public final int getCapacity()
   {
      return headerC;
   }

   public final int getCount()
   {
      return headerD;
   }

   public final int getWidth()
   {
      return width;
   }

   public final int getIndex()
   {
      return width;
   }

   public final int getHeight()
   {
      return height;
   }

   @Override
   public final int getOffset()
   {
      // A negative width is used as an edge id, and height is subtracted from its getEntryIndex
      // value.
      int result = height;
      if (width < 0)
         result = getEntryIndex(width) - height;
      return result;
   }

   public final int getTotal()
   {
      return firstLinkId;
   }

   public final int getSize()
   {
      return secondLinkId;
   }

   public final boolean hasEntry(int index)
   {
      return index == firstLinkId || index == secondLinkId;
   }

   public final int lookupKind(int edgeId)
   {
      int result = 0;
      // Returns the value paired with a header link id, or 0 for any other id.
      if (edgeId == firstLinkId)
         result = firstLinkValue;
      else if (edgeId == secondLinkId)
         result = secondLinkValue;
      return result;
   }

   public final int getStride()
   {
      return firstLinkValue;
   }

   public final int getFlags()
   {
      return secondLinkValue;
   }

   @Override
   public final boolean isReady()
   {
      return ready;
   }

   public final boolean isOpen()
   {
      return closed;
   }

   @Override
   public final void setActive(boolean active)
   {
      // The argument is ignored: closed becomes true, and isOpen reports it.
      closed = true;
   }

   public final boolean isClosed()
   {
      return hasFlag;
   }

   /**
    * Copies a loaded set from another SceneTiles; any other Session type makes the cast throw. The
    * sizes pass through this instance's setSizes, so its own limit may shrink them.
    */
   public final synchronized void setSource(Session source)
   {
      SceneTiles source2 = (SceneTiles)source;
      setSizes(source2.sizeChunks, source2.sizePrimary, source2.sizeLevels, source2.sizeSecondary, source2.sizeSecondaryLevels, source2.sizeElements, source2.sizeDescs, source2.sizeStrings, source2.sizeSubChunks, source2.entries.length, source2.frames.length);

      // Only primaryBuffers[0] is copied, which is the single block that type 2 fills.
      System.arraycopy(source2.primaryBuffers[0], 0, primaryBuffers[0], 0, source2.primaryBuffers[0].length);
      // Chunks are copied byte by byte, and any chunk that is null in the source is cleared here.
      for (int i = 0; i < source2.chunks.length; i++)
         if (source2.chunks[i] != null)
         {
            if (chunks[i] == null || chunks[i].length < source2.chunks[i].length)
               chunks[i] = new byte[source2.chunks[i].length];
            System.arraycopy(source2.chunks[i], 0, chunks[i], 0, source2.chunks[i].length);
         }
         else
            chunks[i] = null;

      System.arraycopy(source2.levelIndex, 0, levelIndex, 0, source2.levelIndex.length);
      System.arraycopy(source2.secondaryIndex, 0, secondaryIndex, 0, source2.secondaryIndex.length);
      System.arraycopy(source2.secondaryBuffer, 0, secondaryBuffer, 0, source2.secondaryBuffer.length);
      System.arraycopy(source2.elementBuffer, 0, elementBuffer, 0, source2.elementBuffer.length);
      System.arraycopy(source2.dataBuffer, 0, dataBuffer, 0, source2.dataBuffer.length);
      System.arraycopy(source2.extraBuffer, 0, extraBuffer, 0, source2.extraBuffer.length);
      // arraycopy copies references, so the TrafficEvent and Marker objects are then shared by
      // both instances. subChunks below shares its payload arrays in the same way.
      System.arraycopy(source2.entries, 0, entries, 0, source2.entries.length);
      System.arraycopy(source2.frames, 0, frames, 0, source2.frames.length);
      // pairTable gets a fresh array because its length may differ from the current one.
      pairTable = new short[source2.pairTable.length];
      System.arraycopy(source2.pairTable, 0, pairTable, 0, source2.pairTable.length);
      subChunks = new byte[source2.subChunks.length][];
      System.arraycopy(source2.subChunks, 0, subChunks, 0, source2.subChunks.length);
      entryCount = source2.entryCount;
      frameCount = source2.frameCount;
      regionCount = source2.regionCount;
      cacheSetting = source2.cacheSetting;
      version = source2.version;

      // Header
      headerB = source2.headerB;
      headerC = source2.headerC;
      headerD = source2.headerD;

      valueShift = source2.valueShift;
      delayShift = source2.delayShift;
      width = source2.width;
      height = source2.height;
      firstLinkId = source2.firstLinkId;
      firstLinkValue = source2.firstLinkValue;
      secondLinkId = source2.secondLinkId;
      secondLinkValue = source2.secondLinkValue;
      hasFlag = source2.hasFlag;
      mode = source2.mode;
      ready = source2.ready;
      closed = source2.closed;
      splitIndex = source2.splitIndex;
      maxDistance = source2.maxDistance;
      loadTime = source2.loadTime;
      headerA = source2.headerA;
      rootMinX = source2.rootMinX;
      rootMinY = source2.rootMinY;
      rootMaxX = source2.rootMaxX;
      rootMaxY = source2.rootMaxY;
      depth = source2.depth;
      synchronized (lruCache)
      {
         lruCache.clear();

         // Every parsed event is added, without the endY filter that readBytes applies.
         for (int i = 0; i < entryCount; i++)
            lruCache.add(entries[i]);

         maxDistance = source2.maxDistance;
      }

      ranges = new int[source2.ranges.length];
      System.arraycopy(source2.ranges, 0, ranges, 0, source2.ranges.length);
      if (source2.packedTiles != null)
      {
         packedTiles = new long[source2.packedTiles.length];
         System.arraycopy(source2.packedTiles, 0, packedTiles, 0, source2.packedTiles.length);
      }
      else
         packedTiles = null;
      offsets = new int[source2.offsets.length];
      System.arraycopy(source2.offsets, 0, offsets, 0, source2.offsets.length);
      flags = new byte[source2.flags.length];
      System.arraycopy(source2.flags, 0, flags, 0, source2.flags.length);
   }

   /**
    * Copies into instance the first event, in array order, whose endY is below time; level is not
    * copied. instance is reset even when false is returned.
    */
   public final boolean applyEvent(TrafficEvent instance, int time)
   {
      if (instance == null)
         return false;

      instance.reset();

      // Search first event which is nearer than the given value
      for (int i = 0; i < entryCount; i++)
      {
         TrafficEvent e = entries[i];

         if (time <= e.endY)
            continue;

         instance.startX = e.startX;
         instance.endX = e.endX;
         instance.startY = e.startY;
         instance.endY = e.endY;
         instance.delay = e.delay;
         instance.speed = e.speed;
         instance.text = e.text;
         instance.code = e.code;
         instance.kind = e.kind;
         instance.lanes = e.lanes;

         return true;
      }

      return false;
   }

   /**
    * A negative boundary swaps modes 0 and 2 and maps modes 1 and 3 to 1; otherwise mode is
    * returned as it is.
    */
   public final int getStatus(int boundary)
   {
      int result = 1;

      if (boundary < 0)
         switch (mode)
         {
         case 0:
            result = 2;
            break;
         case 2:
            result = 0;
            break;
         default:
            result = 1;
            break;
         }
      else
         result = mode;

      return result;
   }

   public final int getMode()
   {
      return mode;
   }

   public final void setMode(int value)
   {
      mode = value;
   }

   /**
    * Copies the marker found by findFrameIndex(index, true) into mark field by field.
    */
   public final boolean applyMarker(Marker mark, int index)
   {
      if (mark == null)
         return false;

      int target = findFrameIndex(index, true);

      if (target >= 0)
      {
         int i = target;
         boolean valid = false;

         if (mark != null && i >= 0 && i < frameCount && i < frames.length)
         {
            Marker m = frames[i];
            mark.start = m.start;
            mark.length = m.length;
            mark.kindCode = m.kindCode;
            mark.prev = m.prev;
            mark.next = m.next;
            valid = true;
         }

         return valid;
      }

      return false;
   }

   /**
    * Binary search over the first frameCount markers, which must be ordered by descending
    * kindCode. An exact match returns its slot. Otherwise orUpper gives the first marker whose
    * kindCode is below index, the other mode gives the last marker above it, and -1 means none.
    */
   private final int findFrameIndex(int index, boolean orUpper)
   {
      int result = -1;

      if (frames != null)
      {
         int l = 0,
             r = frameCount < frames.length ? frameCount - 1 : frames.length - 1;

         if (orUpper)
         {
            while (l <= r)
            {
               int m = (l + r) / 2;
               Marker js = frames[m];
               // With kindCodes 90, 60, 30 and index 50: m = 1 (60) moves right, and m = 2 (30) is
               // below index and is kept, so the result is 2.
               if (index < js.kindCode)
                  l = m + 1;
               else if (index == js.kindCode)
                  return m;
               else
               {
                  result = m;
                  r = m - 1;
               }
            }
         }
         else
            while (l <= r)
            {
               int m = (l + r) / 2;
               Marker js = frames[m];
               // With the same 90, 60, 30 and index 50, this mode keeps 60 and returns 1.
               if (index > js.kindCode)
                  r = m - 1;
               else if (index == js.kindCode)
                  return m;
               else
               {
                  result = m;
                  l = m + 1;
               }
            }
      }

      return result;
   }

   /**
    * start is the larger kindCode bound, so start 100 and end 20 over 90, 60, 30 return all three
    * markers. The result shares the Marker objects and is null when nothing lies in range.
    */
   public final Marker[] getMarkers(int start, int end)
   {
      Marker[] marks = null;
      int startIndex = findFrameIndex(start, true),
          endIndex = findFrameIndex(end, false);

      if (startIndex != -1 && endIndex != -1 && startIndex <= endIndex)
      {
         marks = new Marker[endIndex - startIndex + 1];
         System.arraycopy(frames, startIndex, marks, 0, (endIndex - startIndex) + 1);
      }

      return marks;
   }

   public final SearchTable getSlots()
   {
      return new SatelliteData();
   }

   /**
    * tileScan gathers id ranges and id lists from the chunk tree, and they are merged in ascending
    * order through tileMark. tileMark keeps only edges whose points touch the box. Returns
    * output.size.
    */
   public final int findTable(SearchTable output)
   {
      SatelliteData table = (SatelliteData)output;

      if (!output.isValid())
         return 0;

      tileScan(table);

      if (table.satelliteCount != 0)
      {
         // Get total entry count
         int total = 0;

         // This is an upper bound on ids: range lengths plus list bytes over two, so range 10..13
         // with a 4-byte list gives 5.
         for (int i = 0; i < table.satelliteCount; i++)
         {
            if (table.carrierPhases[i] > 0)
               total += table.dopplers[i] - table.carrierPhases[i];
            if (table.timestamps[i] > 0)
               total += (table.lockTimes[i] - table.timestamps[i]) >> 1;
         }

         output.size = 0;

         // One extra slot is needed because tileMark writes a 0 after the last key.
         if (table.keys == null || table.keys.length <= total + 1)
         {
            table.keys = new int[total + 1];
            table.flags = new int[total + 1];
         }

         // Merge id ranges and id lists, marking ids in ascending order
         byte rangeSlot = -1;
         int rangeStart = Integer.MAX_VALUE;
         byte listSlot = -1;
         int listValue = Integer.MAX_VALUE;

         // A slot of -1 means the lowest range or list must be found again, and -2 means none is
         // left.
         while (rangeSlot != -2 || listSlot != -2)
         {
            // Determine range with the lowest start
            if (rangeSlot == -1)
            {
               for (byte i = 0; i < table.satelliteCount; i++)
                  if (table.carrierPhases[i] > 0 && rangeStart > table.carrierPhases[i])
                  {
                     rangeStart = table.carrierPhases[i];
                     rangeSlot = i;
                  }
               if (rangeSlot == -1)
               {
                  rangeStart = Integer.MAX_VALUE;
                  rangeSlot = -2;
               }
            }

            // Determine list with the lowest current id
            if (listSlot == -1)
            {
               for (byte i = 0; i < table.satelliteCount; i++)
                  if (table.timestamps[i] > 0)
                  {
                     int elOff = table.timestamps[i];
                     // List heads are read from the chunk tree as signed 16-bit ids.
                     short elCur = (short)((((int)getByteAt(elOff++) & 0xFF) << 8) + ((int)getByteAt(elOff) & 0xFF));

                     if (listValue > elCur)
                     {
                        listValue = elCur;
                        listSlot = i;
                     }
                  }

               if (listSlot == -1)
               {
                  listValue = Integer.MAX_VALUE;
                  listSlot = -2;
               }
            }

            // If we checked all ranges and lists, then stop
            if (rangeSlot == -2 && listSlot == -2)
               continue;

            int cur;

            // The lower of the two heads is taken first, and a range wins ties. Range 10..13 with
            // list 11, 20 marks 10, 11 and 12, then 20.
            if (rangeStart <= listValue)
            {
               // Mark the whole range
               for (cur = table.carrierPhases[rangeSlot]; cur < table.dopplers[rangeSlot]; cur++)
                  tileMark(table, cur);

               // cur ends at the last id marked, one below the range end, so list ids up to it are
               // skipped below.
               cur--;
               // A used range is zeroed, and so is a finished list below; 0 is the value the
               // selection loops pass over.
               table.carrierPhases[rangeSlot] = 0;

               rangeStart = Integer.MAX_VALUE;
               rangeSlot = -1;
            }
            else
            {
               // Mark current list id and move to the next one
               int srrCur = table.timestamps[listSlot];
               cur = (short)((((int)getByteAt(srrCur++) & 0xFF) << 8) + ((int)getByteAt(srrCur) & 0xFF));

               tileMark(table, cur);
               table.timestamps[listSlot] += 2;

               // A list is finished once its cursor reaches lockTimes, its end offset.
               if (table.timestamps[listSlot] >= table.lockTimes[listSlot])
                  table.timestamps[listSlot] = 0;

               listValue = Integer.MAX_VALUE;
               listSlot = -1;
            }

            // Skip list ids which are already marked and find the lowest one
            if (listSlot != -2)
            {
               listValue = Integer.MAX_VALUE;
               listSlot = -1;

               for (byte i = 0; i < table.satelliteCount; i++)
               {
                  short curr = 0;

                  // Moves each list past the ids already marked, so no list passes an id to
                  // tileMark twice.
                  while (table.timestamps[i] > 0)
                  {
                     int srrCur = table.timestamps[i];
                     if ((curr = (short)((((int)getByteAt(srrCur++) & 0xFF) << 8) + ((int)getByteAt(srrCur) & 0xFF))) > cur)
                        break;
                     table.timestamps[i] += 2;
                     if (table.timestamps[i] >= table.lockTimes[i])
                        table.timestamps[i] = 0;
                  }
                  if (table.timestamps[i] > 0 && listValue > curr)
                  {
                     listValue = curr;
                     listSlot = i;
                  }
               }
            }
         }
      }

      return output.size;
   }

   /**
    * For each node that tileScan found in the box, looks the node id up in ranges and appends its
    * run of consecutive positions with flag 0. The positions are bounded by the packedTiles
    * length. Returns the count.
    */
   public final int matchTable(SearchTable output)
   {
      // This local shadows the field of the same name and counts the entries added here.
      int entryCount = 0;

      if (!output.isValid())
      {
         output.size = 0;
         return 0;
      }

      SatelliteData table = (SatelliteData)output;

      tileScan(table);

      if (table.keys == null)
      {
         table.keys = new int[100];
         table.flags = new int[100];
      }

      int count = 0;
      int nodeId;

      // Takes up to 30 node ids, stopping at the first -1 left by tileScan.
      for (int i = 0; i < 30 && (nodeId = table.pseudoRanges[i]) >= 0; i++)
      {
         // Search node in ranges
         int point = -1;

         // Searches linearly by tag; the next entry's start, including the sentinel, ends the run.
         for (int j = 1; j < ranges.length; j++)
            if ((ranges[j - 1] & 0xFFFF) == nodeId)
            {
               int start = ranges[j - 1] & 0x7FFF0000;
               int len = (ranges[j] & 0x7FFF0000) - start;
               if (len <= 0) len = 0;
               // The start stays in the high half and the length moves to the low half, so start
               // 40 with next start 43 gives 3 ids: 40, 41 and 42.
               point = start | len >> 16;
               break;
            }

         // Add points if they were found
         if (point >= 0)
         {
            int k = point & 0xFFFF;
            int id = point >> 16;
            // The arrays grow to the new total plus 16 spare, keeping the entries written so far.
            if ((entryCount += k) >= table.keys.length)
            {
               int[] keys = new int[entryCount + 16];
               System.arraycopy(table.keys, 0, keys, 0, entryCount - k);
               table.keys = keys;
               keys = new int[entryCount + 16];
               System.arraycopy(table.flags, 0, keys, 0, entryCount - k);
               table.flags = keys;
            }

            for (; k > 0; k--)
            {
               table.keys[count] = id;
               table.flags[count] = 0;
               count++;
               id++;
            }
         }
      }
      output.size = entryCount;

      return entryCount;
   }

   /**
    * Walks the chunk tree from byte 0 against the box in srcSlots. Each entry starts with a type
    * byte: bits 4-7 give the tree level, bits 2-3 the quadrant in the parent box, bit 1 marks a
    * node and bit 0 a node with an id. Entries outside the box are skipped, and nodes inside
    * record their id, ranges and lists.
    */
   private final void tileScan(SatelliteData srcSlots)
   {
      // depth sets the size of the per-level box arrays, so the levels in type bytes must stay
      // below it.
      byte maxSlots = depth;

      srcSlots.satelliteCount = 0;

      // Prepare node ids
      for (int j = 0; j < 30; j++)
         srcSlots.pseudoRanges[j] = -1;

      // Reallocate list of available slots by depth in tile
      if (srcSlots.prnIds == null || srcSlots.prnIds.length < maxSlots)
      {
         srcSlots.prnIds = new int[maxSlots];
         srcSlots.elevations = new int[maxSlots];
         srcSlots.azimuths = new int[maxSlots];
         srcSlots.snrs = new int[maxSlots];
         srcSlots.flags2 = new int[maxSlots];
      }

      // Level 0 always covers the root box.
      srcSlots.prnIds[0] = rootMinX;
      srcSlots.elevations[0] = rootMinY;
      srcSlots.azimuths[0] = rootMaxX;
      srcSlots.snrs[0] = rootMaxY;

      // Scan the whole tree of chunks
      int pos = 0, nodeCount = 0, r = 0;

      // The walk ends at chunkCapacity, at a zero byte with nowhere to resume, or when more than
      // 30 nodes fall inside the box.
      while (pos < chunkCapacity)
      {
         byte typeData = getByteAt(pos++);
         int slot = (typeData >> 4) & 0x0F,
             quadrant = (typeData >> 2) & 0x03;
         boolean isNode = (typeData & 0x02) != 0;

         // Check end of data in tile
         if (typeData == 0 && pos > 4)
         {
            // Resume at the end of a skipped block if there is one
            int minOff = 0;

            // A zero byte ends a branch. The walk resumes at the stored end of the deepest leading
            // level whose end lies beyond pos, and stops when there is none. The first bytes are
            // exempt, so an early zero is not taken as an end.
            for (int j = 0; j < depth && pos < srcSlots.flags2[j]; j++)
               minOff = srcSlots.flags2[j];

            if (minOff > 0)
            {
               pos = minOff;
               continue;
            }
         }
         else
         {
            int nodeId = -1;

            if (isNode)
            {
               boolean skip = true;

               // Only nodes with an id are read: a 2-byte id followed by a byte whose bit 0 must
               // be set. Other nodes are passed over after the bytes already read.
               if ((typeData & 0x01) != 0)
               {
                  nodeId = ((int)getByteAt(pos++) & 0xFF) << 8;
                  nodeId += (int)getByteAt(pos++) & 0xFF;
                  skip = ((int)getByteAt(pos++) & 0x01) == 0;
               }

               if (skip) continue;
            }

            // Determine bounding box of the slot
            if (slot == 0)
            {
               srcSlots.prnIds[slot] = rootMinX;
               srcSlots.elevations[slot] = rootMinY;
               srcSlots.azimuths[slot] = rootMaxX;
               srcSlots.snrs[slot] = rootMaxY;
            }
            else
            {
               byte sPrev = (byte)(slot - 1);
               // Each level halves its parent's box: a parent of 0..100 on both axes with quadrant
               // 1 gives X 50..100 and Y 50..100. Quadrant 0 keeps low X and high Y, 2 keeps low X
               // and low Y, and 3 keeps high X and low Y.
               int midX = (srcSlots.prnIds[sPrev] + srcSlots.azimuths[sPrev]) >> 1,
                   midY = (srcSlots.elevations[sPrev] + srcSlots.snrs[sPrev]) >> 1;

               switch (quadrant)
               {
               case 0:
                  srcSlots.prnIds[slot] = srcSlots.prnIds[sPrev];
                  srcSlots.elevations[slot] = midY;
                  srcSlots.azimuths[slot] = midX;
                  srcSlots.snrs[slot] = srcSlots.snrs[sPrev];
                  break;
               case 1:
                  srcSlots.prnIds[slot] = midX;
                  srcSlots.elevations[slot] = midY;
                  srcSlots.azimuths[slot] = srcSlots.azimuths[sPrev];
                  srcSlots.snrs[slot] = srcSlots.snrs[sPrev];
                  break;
               case 2:
                  srcSlots.prnIds[slot] = srcSlots.prnIds[sPrev];
                  srcSlots.elevations[slot] = srcSlots.elevations[sPrev];
                  srcSlots.azimuths[slot] = midX;
                  srcSlots.snrs[slot] = midY;
                  break;
               case 3:
                  srcSlots.prnIds[slot] = midX;
                  srcSlots.elevations[slot] = srcSlots.elevations[sPrev];
                  srcSlots.azimuths[slot] = srcSlots.azimuths[sPrev];
                  srcSlots.snrs[slot] = midY;
                  break;
               default: break;
               }
            }

            // -1 clears any branch end left behind by an earlier sibling at this level.
            srcSlots.flags2[slot] = -1;

            // Skip the block if it is outside of the search box
            if (((SearchTable)srcSlots).minX > srcSlots.azimuths[slot] || ((SearchTable)srcSlots).minY > srcSlots.snrs[slot] || ((SearchTable)srcSlots).maxX < srcSlots.prnIds[slot] || ((SearchTable)srcSlots).maxY < srcSlots.elevations[slot])
            {
               // An outside node is passed over by a length derived from its two 16-bit counts. An
               // outside branch is passed over by its 3-byte length, and its end is kept for a
               // zero-byte resume.
               if (isNode)
               {
                  int skipLen = 8 + (((int)getByteAt(pos++) & 0xFF) << 8) + ((int)getByteAt(pos++) & 0xFF) * 0
                        + 0;
                  pos -= 2;
                  skipLen = 8 + ((((int)getByteAt(pos++) & 0xFF) << 8) + ((int)getByteAt(pos++) & 0xFF) + ((((int)getByteAt(pos++) & 0xFF) << 8) + ((int)getByteAt(pos++) & 0xFF)) << 1);
                  pos += skipLen;
                  continue;
               }

               int blockLen = (((int)getByteAt(pos++) & 0xFF) << 16) + (((int)getByteAt(pos++) & 0xFF) << 8) + ((int)getByteAt(pos++) & 0xFF);
               pos += blockLen;
               srcSlots.flags2[slot] = pos;
               continue;
            }

            if (!isNode || nodeCount < 30)
            {
               int blockLen = 0;

               if (isNode)
               {
                  // pseudoRanges collects node ids for matchTable. r counts slots in the range and
                  // list arrays, up to 30.
                  srcSlots.pseudoRanges[nodeCount++] = nodeId;

                  int found = 0;
                  int firstCount = ((int)getByteAt(pos++) & 0xFF) << 8;
                  firstCount += (int)getByteAt(pos++) & 0xFF;
                  int secondCount = ((int)getByteAt(pos++) & 0xFF) << 8;
                  secondCount += (int)getByteAt(pos++) & 0xFF;

                  // blockLen covers the 8 range bytes and both id lists at 2 bytes per id, so
                  // counts 3 and 2 give 18.
                  blockLen = 8;
                  if (firstCount > 0)
                     blockLen = 8 + (firstCount << 1);
                  if (secondCount > 0)
                     blockLen += secondCount << 1;

                  int off0 = pos;
                  int secondStart = 0, secondEnd = 0;

                  if (((SearchTable)srcSlots).scale < 10 && r < 30)
                  {
                     int firstStart = ((int)getByteAt(off0++) & 0xFF) << 8;
                     firstStart += (int)getByteAt(off0++) & 0xFF;
                     // Each range is a 2-byte start and a 2-byte length, stored as start and end,
                     // so 100 and 5 give 100..105.
                     int firstEnd = firstStart + ((((int)getByteAt(off0++) & 0xFF) << 8) + ((int)getByteAt(off0++) & 0xFF));
                     secondStart = ((int)getByteAt(off0++) & 0xFF) << 8;
                     secondStart += (int)getByteAt(off0++) & 0xFF;
                     secondEnd = secondStart + ((((int)getByteAt(off0++) & 0xFF) << 8) + ((int)getByteAt(off0++) & 0xFF));

                     if (firstStart >= 0)
                     {
                        srcSlots.carrierPhases[r] = firstStart;
                        srcSlots.dopplers[r] = firstEnd;
                        found = 1;
                     }
                     else
                     {
                        srcSlots.carrierPhases[r] = 0;
                        srcSlots.dopplers[r] = 0;
                     }

                     if (firstCount > 0)
                     {
                        // List bounds are chunk offsets, with timestamps holding the start and
                        // lockTimes the end; findTable reads the ids through getByteAt.
                        srcSlots.timestamps[r] = off0;
                        off0 += firstCount << 1;
                        srcSlots.lockTimes[r] = off0;
                        found = 1;
                     }
                     else
                     {
                        srcSlots.timestamps[r] = 0;
                        srcSlots.lockTimes[r] = 0;
                     }

                     if (found != 0) r++;
                  }

                  if (((SearchTable)srcSlots).scale == 2 && r < 30)
                  {
                     int sw = 0;
                     if (secondStart >= 0)
                     {
                        srcSlots.carrierPhases[r] = secondStart;
                        srcSlots.dopplers[r] = secondEnd;
                        sw = 1;
                     }
                     else
                     {
                        srcSlots.carrierPhases[r] = 0;
                        srcSlots.dopplers[r] = 0;
                     }

                     if (secondCount > 0)
                     {
                        srcSlots.timestamps[r] = off0;
                        // The second list starts where the first one ended, which is where off0
                        // now points.
                        srcSlots.lockTimes[r] = off0 + (secondCount << 1);
                        sw = 1;
                     }
                     else
                     {
                        srcSlots.timestamps[r] = 0;
                        srcSlots.lockTimes[r] = 0;
                     }

                     if (sw != 0) r++;
                  }
               }
               else
               {
                  // A branch inside the box is entered, and its end is stored so that a later zero
                  // byte can resume there.
                  int len = (((int)getByteAt(pos++) & 0xFF) << 16) + (((int)getByteAt(pos++) & 0xFF) << 8) + ((int)getByteAt(pos++) & 0xFF);
                  srcSlots.flags2[slot] = pos + len;
               }

               // Branches have blockLen 0, so the walk continues with their first child.
               pos += blockLen;
               continue;
            }
         }

         break;
      }

      srcSlots.satelliteCount = r;
   }

   /**
    * Adds entryId to outSlots when the bounding box of its points touches the search box. In depth
    * 1 mode the flag word holds bits for start and end inside, the tag and the kind class;
    * otherwise it holds the smallest distance from the box centre to the edge's segments.
    */
   private final void tileMark(SatelliteData outSlots, int entryId)
   {
      int index = entryId;

      if (!ready || !containsEdge(index))
         return;

      // Determine buffer by pos
      int edgeIndex = lookupIndex(index),
          blockId   = (edgeIndex & 0xFF000000) >>> 24,
          blockPos  = edgeIndex & 0xFFFFFF;

      if (blockPos >= (1 << 24) - 1 || blockId < 0)
         return;

      boolean isPrimary = index < splitIndex;
      byte[] buff = isPrimary ? primaryBuffers[blockId] : secondaryBuffer;

      // The two 3-byte start values serve as the first point's X and Y.
      int x = (((int)buff[blockPos++] & 0xFF) << 16);
      x += ((int)buff[blockPos++] & 0xFF) << 8;
      x += (int)buff[blockPos++] & 0xFF;

      int y = (((int)buff[blockPos++] & 0xFF) << 16);
      y += ((int)buff[blockPos++] & 0xFF) << 8;
      y += (int)buff[blockPos++] & 0xFF;

      // Skip info byte
      blockPos++;

      // Skip element offset on the primary level
      if (isPrimary)
         blockPos += 2;

      // Read points count
      int high = (int)buff[blockPos++] & 0xFF;
      int low = (int)buff[blockPos++] & 0xFF;

      if (!isPrimary)
         high &= 0x3F;

      int pointCount = (high << 8) + low + 1;

      // Compute bounding box
      int x2 = x,
          y2 = y,
          coordsPos = blockPos;
      // x2 and y2 end at the last point, and the depth 1 test below uses them as the end point.
      int minX = x2, minY = y2, maxX = x2, maxY = y2;

      for (int i = 1; i < pointCount; i++)
      {
         x2 += buff[blockPos++];
         y2 += buff[blockPos++];
         if (minX > x2) minX = x2;
         if (minY > y2) minY = y2;
         if (maxX < x2) maxX = x2;
         if (maxY < y2) maxY = y2;
      }

      // Skip the record if it is out of the search box
      if (maxX < ((SearchTable)outSlots).minX || minX > ((SearchTable)outSlots).maxX || maxY < ((SearchTable)outSlots).minY || minY > ((SearchTable)outSlots).maxY)
         return;

      if (((SearchTable)outSlots).depth == 1)
      {
         int s = 0;

         // Start point is inside the search box
         if (x >= ((SearchTable)outSlots).minX && x <= ((SearchTable)outSlots).maxX && y >= ((SearchTable)outSlots).minY && y <= ((SearchTable)outSlots).maxY)
            s = 1 << 4;

         // End point is inside the search box
         if (x2 >= ((SearchTable)outSlots).minX && x2 <= ((SearchTable)outSlots).maxX && y2 >= ((SearchTable)outSlots).minY && y2 <= ((SearchTable)outSlots).maxY)
            s |= 1 << 5;

         // The low nibble holds the tag; bit 6 marks kind 4, and bit 7 marks kinds 5 and 6.
         s |= getTag(index) & 0x0F;

         byte kind = getKind(index);
         if (kind == 4)
            s |= 1 << 6;
         else if (kind == 6 || kind == 5)
            s |= 1 << 7;

         outSlots.flags[((SearchTable)outSlots).size] = s;
      }
      else
      {
         // Minimal distance from the search box center to the segments
         int midX = (((SearchTable)outSlots).minX + ((SearchTable)outSlots).maxX) >> 1,
             midY = (((SearchTable)outSlots).minY + ((SearchTable)outSlots).maxY) >> 1;
         int px = x,
             py = y,
             p = coordsPos,
             best = Integer.MAX_VALUE;

         for (int i = 1; i < pointCount; i++)
         {
            byte dx = buff[p++];
            byte dy = buff[p++];
            // Each segment runs from the current point to the point reached by the next delta
            // pair.
            int dist = GeoMath.pointSegmentDistance(midX, midY, px, py, px + dx, py + dy);
            if (best > dist) best = dist;
            px += dx;
            py += dy;
         }

         outSlots.flags[((SearchTable)outSlots).size] = best;
      }

      outSlots.keys[((SearchTable)outSlots).size] = index;

      ((SearchTable)outSlots).size++;
      // A 0 after the last key ends the list, so keys must hold one more slot than entries.
      outSlots.keys[((SearchTable)outSlots).size] = 0;
   }

   /**
    * Searches the even positions of pairTable for the key and returns the payload of its paired
    * slot. Returns null when the key is absent, is -1, or names a slot beyond subChunks.
    */
   public final byte[] readData(final int dataOffset)
   {
      byte[] result = null;
      if (dataOffset != -1)
         for (short i = 0; i < pairTable.length; i += 2)
            if (pairTable[i] == dataOffset)
            {
               if (pairTable[i + 1] < subChunks.length)
                  result = subChunks[pairTable[i + 1]];
               break;
            }
      return result;
   }

   public final void setCount(final int count)
   {
      // regionCount, cacheSetting and version are all reset to 0 by each type 1 header.
      regionCount = count;
   }

   public final int getRegionCount()
   {
      return regionCount;
   }

   @Override
   public final void setOffset(final int offset)
   {
      cacheSetting = offset;
   }

   public final int getCacheSetting()
   {
      return cacheSetting;
   }

   public final void setIndex(final int index)
   {
      version = index;
   }

   @Override
   public final int getBase()
   {
      return version;
   }
}
