/*
 * Merges native way and rule files into one .2po file through a fixed pipeline run by build().
 * resolvePidHeaders turns the per-PID record counts into start offsets. createSortedFiles rewrites
 * PID-tagged ids into global ids and writes sorted runs, and mergeSortedFiles merges those runs
 * into the destination while writing a vertex index that holds each source id's way count and
 * first way index. updateWayIdx uses that index to redirect each way's target to the target
 * vertex's first way. Later sortRules, writeSentinel and createRestrictions fold turn restrictions
 * into per-way bitmasks. pidsHeader, countMergeFiles and the temp files link these steps, so they
 * must run in this order.
 */
package de.cm.osm.routing.natives;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.statics.Bits;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;

public class NativeBuilder {
   /**
    * Destination header size: one int per PID, 16 in all, holding the offsets written by
    * mergeSortedFiles.
    */
   public static final int  HEADER_SIZE = 16 * 4;

   private static final String TMP_DIR = "nb_tmp";
   private static final String TMP_WAY_FILE_PREFIX = "ways_";
   private static final String TMP_WAY_FILE_SUFFIX = ".tmp";
   private static final String TMP_RULES_FILE      = "rules.tmp";
   private static final String TMP_VERTEX_FILE     = "vertex.tmp";

   private List<File> sourceWayFileList;
   private List<File> sourceRulesFileList;

   private File destFileWays;
   private File tempDir;
   private File tempFileVertices;
   private File tempFileRules;

   private int countMergeFiles;

   /**
    * nvrHolder is reused for every real vertex record. nvrNullHolder (vertex -1, count 0, way
    * index -1) fills ids that have no ways.
    */
   private NativeVertexRecord nvrHolder = new NativeVertexRecord();
   private NativeVertexRecord nvrNullHolder = new NativeVertexRecord(-1, (short)0, -1);

   /**
    * Initialized with the record counts from the file headers per PID.
    * After resolvePidHeaders() this field contains
    * the start index for the current PID, or -1 if unused
    */
   int[] pidsHeader = new int[16];

    public static File getFileTopoSorted(File dir, String prefix) {
        // The destination is <prefix>.2po inside the given directory.
        return new File(dir, prefix +".2po");
    }

   public NativeBuilder(List<File> srcFiles, File destFileWays, File tmpDir) {
      sourceWayFileList = new ArrayList<File>();
      sourceRulesFileList = new ArrayList<File>();
      this.destFileWays = destFileWays;
      this.tempDir = tmpDir;

      tempFileVertices = new File(tmpDir, TMP_VERTEX_FILE);
      tempFileRules    = new File(tmpDir, TMP_RULES_FILE);

      try {
       // Only the first byte of each file is read to sort it into the way or rule list. Any other
       // value aborts construction.
       for (File sf : srcFiles) {
          FileInputStream fis = new FileInputStream(sf);
          int fileType = fis.read();
          fis.close();
          // first byte: 1 = ways, 2 = rules
          if (NativeWriter.HEADER_FILE_TYPE_WAYS == fileType) {
              sourceWayFileList.add(sf);
          } else if (NativeWriter.HEADER_FILE_TYPE_RULES == fileType) {
              sourceRulesFileList.add(sf);
          } else {
              throw new RuntimeException("Unknown filetype " + fileType + " in " + sf.getName());
          }
       }

      }  catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   private int maxRecsInMem() {
      // Each sorted run holds at most 1,048,576 records.
      return 1024 * 1024;
   }

   public static void build(Config config){

      try {
        File destFileWays = getFileTopoSorted(config.getDir(), config.getPrefix());
        File tmpDir = new File(config.getDir(), TMP_DIR);

        // Failures, including an empty file list, are printed with usage hints on stderr and not
        // rethrown.
        if (config.getFiles().size() == 0) {
               throw new Exception("No files found!");
        }
        new NativeBuilder(config.getFiles(), destFileWays, tmpDir).build();

     } catch (Exception ex) {
       System.err.println(ex.getMessage());
       System.err.println();
       System.err.println("USAGE EXAMPLE:");
       System.err.println("java -Xmx512m -jar osm2po-xxx.jar cmd=build [prefix=...] <path/*.nat>");
       System.err.println();
       System.err.println("Hint:");
       System.err.println("If there aren't any *.nat-files then you should enable ");
       System.err.println("the NativeWriter in the config or on the commandline.");
       System.err.println("The NativeWriter requires a directed topology.");
       System.err.println("In order to enable this mode set 'directed=true'");
     }
   }

   public void deleteTempFiles() {
      // Removes only the files directly inside the temp directory, then the directory itself.
      if (tempDir.exists()) {
         File[] tmpFiles = tempDir.listFiles();
         for (int i=0; i<tmpFiles.length; i++) {
             tmpFiles[i].delete();
         }
         tempDir.delete();
      }
   }

   public void build() {

      // The steps below share state and temp files, so their order matters. Temp files stay behind
      // when a step throws, because deleteTempFiles is then never reached.
      destFileWays.delete();
      tempDir.mkdirs();

      System.out.println("Resolving PIDs from headers");
      resolvePidHeaders();

      System.out.println("Presorting into " + tempDir.getPath()  + " at " + new Date().toString());
      createSortedFiles();

      System.out.println("Merging back to " + destFileWays.getPath() + " at " + new Date().toString());
      mergeSortedFiles();

      System.out.println("Modifiying targetIDs at " + new Date().toString());
      updateWayIdx();

      System.out.println("Sorting Restrictions at " + new Date().toString());
      sortRules();

      System.out.println("Writing Sentinel at " + new Date().toString());
      writeSentinel();

      System.out.println("Updating Restrictions at " + new Date().toString());
      createRestrictions();

      deleteTempFiles();
   }

  private void resolvePidHeaders() {

      // Header layout read here: byte 1 is the PID and bytes 2-5 hold the record count.
      byte[] header = new byte[6];

      try {
          for (File f : sourceWayFileList) {
              FileInputStream fis = new FileInputStream(f);
              fis.read(header);
              fis.close();
              int pid = header[1];
              int idx = Bits.getInt(header, 2);
              System.out.println("Header in " + f.getPath() + " is : " + pid + "=#" + idx);
              pidsHeader[pid] = idx;
          }

          int indexer = 0;

          // Turns counts into running start offsets. Counts PID0=10, PID1=5, PID2=0, PID3=7 give
          // 0, 10, -1, 15; a PID with no records gets -1.
          for(int i=0; i< pidsHeader.length; i++) {
              int val = pidsHeader[i];
              if (val > 0) {
                 //consistency check
                 if (i > 0 && pidsHeader[i-1] < 0) {
                    System.err.println("WARNING PID " + (i-1) + " NOT USED");
                 }
                 pidsHeader[i] = indexer;
                 indexer += val;
              } else {
                 pidsHeader[i] = -1;
              }
          }

      } catch (Exception ex) {
          throw new RuntimeException(ex);
      }
  }

   /**
    * Writes a not completely sorted list of NativeRecords into
    * multiple files for later merging.
    * Each list of sorted NativeRecords defined by length going
    * into ram via a PriorityQueue. This Queue will be written
    * sequentially into a file and then reset.
    * As a result there will be multiple files where each one is
    * sorted.
    */
  private void createSortedFiles() {

      try {

          // countMergeFiles counts runs across all source files, and mergeSortedFiles opens
          // exactly that many.
          tempDir.mkdirs();
          countMergeFiles = 0;

          //Iterate over all nativ files
          for (File nativeFile : sourceWayFileList) {

          System.out.println("Processing " + nativeFile.getPath());
          PriorityQueue<NativeRecord> pq = new PriorityQueue<NativeRecord>(maxRecsInMem() + 100);

          int iRows = 0;

          NativeCursor nc = new NativeFileCursor();
          nc.open(NativeWayRecord.class, nativeFile, false, NativeWriter.HEADER_SIZE_WAYS);

          while (!nc.isEof()) {
                NativeWayRecord nwr = (NativeWayRecord)nc.read();

                //Fix PID shift
                int sourceId = nwr.sourceId;
                // The top 4 bits hold the PID and the low 28 bits the index within it. With the
                // offsets above, PID 1 index 3 becomes global id 13.
                int sourcePid = (sourceId >> 28) & 0xF;
                int sourceIdx = sourceId & 268435455;  //a mask with 28 lower outmost bits set to 1

                int targetAlienIdx = nwr.targetWayIdx;
                int targetPid = (targetAlienIdx >> 28) & 0xF;
                int targetIdx = targetAlienIdx & 268435455;

                int sourceFixPid = sourceIdx + pidsHeader[sourcePid];
                int targetFixPid = targetIdx + pidsHeader[targetPid];
                nwr.sourceId = sourceFixPid;
                nwr.targetWayIdx = targetFixPid;

                // The queue keeps copies, so each queued entry is its own object.
                pq.add(nwr.copy());

                // A full queue is flushed as one run. The remainder is flushed after each file, so
                // every source file adds at least one run file.
                if (maxRecsInMem() <= ++iRows) {
                   writePqToFile(pq, countMergeFiles++);
                   iRows = 0;
                }
             }

          writePqToFile(pq, countMergeFiles++);
          nc.close();
        }

      } catch (Exception ex) {
          throw new RuntimeException(ex);
      }
  }

  /**
   * Draining in priority order makes each run file sorted and leaves the queue empty for reuse.
   */
  private void writePqToFile(PriorityQueue<NativeRecord> pq, int countMergeFile) throws Exception {
       String filename = TMP_WAY_FILE_PREFIX + countMergeFile + TMP_WAY_FILE_SUFFIX;
       File f = new File(tempDir, filename);

       NativeCursor nc = new NativeFileCursor();
       nc.open(NativeWayRecord.class, f, true, 0);
       while (!pq.isEmpty()) {
          nc.write(pq.remove());
       }
       nc.close();
  }

  /**
   * The vertex file is addressed by position, with vertex id k at record k-1, so filler records
   * cover ids from startVertexId to writeUpToVertexId-1. Example: start 3, target 6 writes fillers
   * for 3, 4 and 5, then the real record 6, and returns 6. A gap of 1002 or more ids throws.
   */
  private int writeVertexWithIdCheck(NativeCursor nc, int startVertexId, int writeUpToVertexId, short cntWays, int firstAlienIdx)throws Exception {
      int i=0;
      for (i = startVertexId; i<writeUpToVertexId; i++) {
        //Write NullRecords to fill the gap between real records
            nc.write(nvrNullHolder);
            if (i-startVertexId > 1000) {
                throw new RuntimeException("DeadLoop dectected! VertexId-Gap too large");
            }
      }

      //Write the real record
      nvrHolder.vertexId = writeUpToVertexId;
      nvrHolder.count = cntWays;
      nvrHolder.wayIdx = firstAlienIdx;
      nc.write(nvrHolder);

      return i;
  }

   /**
    * Sequentially merge the sorted files into one
    */
   private void mergeSortedFiles() {
     try {

      //Write back to nativ file
      NativeCursor ncResult = new NativeFileCursor();
      // Every merged way record is written here in merge order, after the 64-byte header.
      ncResult.open(NativeWayRecord.class, destFileWays, true, HEADER_SIZE);

      //Write header
      byte[] header = new byte[HEADER_SIZE];
      for (int i=0; i<16; i++) {
         int idx = i*4;
         Bits.putInt(header, idx, pidsHeader[i]);
      }
      ncResult.writeHeader(header);


      //Create PQ of Cursors
      PriorityQueue<NativeCursor> pq2Cursors = new PriorityQueue<NativeCursor>(countMergeFiles + 1);

      //Open all those files for reading
      for (int i=0; i<countMergeFiles; i++) {
         String filename = TMP_WAY_FILE_PREFIX + i + TMP_WAY_FILE_SUFFIX;
         File f = new File(tempDir, filename);

         NativeCursor nc = new NativeFileCursor();

         nc.open(NativeWayRecord.class, f, false, 0);
         // The priming read gives each cursor a current record (getLastRead) before it enters the
         // queue.
         nc.read();   //Read first record

         pq2Cursors.add(nc);
      }

      //Merge all those cursors
      NativeCursor ncCur = new NativeFileCursor();
      ncCur.open(NativeVertexRecord.class, tempFileVertices, true, 0);

      // A prevSourceId of 0 means nothing has been read yet. Vertex ids start at 1, and
      // currentFirstWayIdx is the 0-based record position of the current vertex's first way in the
      // destination.
      int prevSourceId = 0;
      short currentWayCount = 0;
      int currentFirstWayIdx = 0; //start at 0  (for first vertex) or
                                  // start next: previous firstWayIdx + previous way count
      int currentVertexId = 1;

      //As long as we have PrioQueueCursors
      while (!pq2Cursors.isEmpty()) {

          //Get the smallest cursor = next record
          NativeCursor ncNext = pq2Cursors.remove();

          NativeWayRecord nwr = (NativeWayRecord)ncNext.getLastRead();
          ncResult.write(nwr);


          // A change of sourceId closes the previous vertex. Source ids 1,1,2,4,4,4 give vertex 1
          // (count 2, index 0), vertex 2 (count 1, index 2), a filler for 3, and vertex 4 (count
          // 3, index 3). This relies on equal source ids arriving next to each other.
          if (prevSourceId != 0 && prevSourceId != nwr.sourceId) {
                currentVertexId = writeVertexWithIdCheck(ncCur,
                                                         currentVertexId,
                                                         prevSourceId,
                                                         currentWayCount,
                                                         currentFirstWayIdx);

                currentFirstWayIdx += currentWayCount;

                currentWayCount = 0;
                currentVertexId += 1;
          }

          currentWayCount++;
          prevSourceId = nwr.sourceId;

          //If the internal pointer can be advanced
          if (!ncNext.isEof()) {
            //read next record
            ncNext.read();

            //and reinsert this cursor
            pq2Cursors.add(ncNext);
          } else {
            ncNext.close();
          }
      }
      //Write last vertex record
      writeVertexWithIdCheck(ncCur,
                           currentVertexId,
                           prevSourceId,
                           currentWayCount,
                           currentFirstWayIdx);

      ncResult.close();
      ncCur.close();

     } catch (Exception ex) {
       throw new RuntimeException(ex);
     }
  }

  /**
   * Rewrites each way record in place. Its targetWayIdx still holds the target's global vertex id,
   * which is turned into the position of that vertex's first way record. Filler vertices carry
   * wayIdx -1, so targets without ways also end up as -1.
   */
  private void updateWayIdx() {
    try {

        NativeCursor nc = new NativeFileCursor();
        nc.open(NativeWayRecord.class, destFileWays, true, HEADER_SIZE);

        NativeCursor ncSide = new NativeMemoryCursor();
        ncSide.open(NativeVertexRecord.class, tempFileVertices, false, 0);

        while (!nc.isEof()) {
          NativeWayRecord nwr = (NativeWayRecord)nc.read();

          //Align the vertexId to the correct firstWayIdx
          int keyToRefVertex = nwr.targetWayIdx-1;

          try{
            NativeVertexRecord nvr = (NativeVertexRecord)ncSide.read(keyToRefVertex);
            nwr.targetWayIdx = nvr.wayIdx;
          } catch (Exception ex) {
            // no vertex record: the target has no outgoing ways
            nwr.targetWayIdx = -1;
          }

          // Stepping back one record makes the write overwrite the record just read instead of the
          // next one.
          nc.moveBack();
          nc.write(nwr);
        }


        nc.close();
        ncSide.close();

    } catch (Exception ex) {
        throw new RuntimeException(ex);
    }
  }

    /**
     * Merge and sort the turn restrictions
     */
   private void sortRules() {
      // All rule records from all rule files are held in one queue, with no splitting into runs,
      // and written to rules.tmp without a header.
      PriorityQueue<NativeRecord> pq = new PriorityQueue<NativeRecord>();

      try {
          for (File f : sourceRulesFileList) {
             NativeCursor nc = new NativeFileCursor();
             nc.open(NativeRuleRecord.class, f, false, NativeWriter.HEADER_SIZE_RULES);
             while (!nc.isEof()) {
                  NativeRuleRecord nrr = (NativeRuleRecord)nc.read();
                  pq.add(nrr.copy());
             }
             nc.close();
          }

          FileOutputStream fos = new FileOutputStream(tempFileRules);
          byte[] data = new byte[NativeRuleRecord.RECORD_SIZE];
          while(!pq.isEmpty()) {
             NativeRecord nrr = pq.remove();
             nrr.write(data, 0);
             fos.write(data);
          }

          fos.close();

      } catch (Exception ex) {
          throw new RuntimeException(ex);
      }
   }

   /**
    * Just a marker at the end of the list where no further
    * ways are present
    */
   private void writeSentinel() {
      // Appends a record with sourceId Integer.MAX_VALUE after the last way, at index
      // getRecordCount(). It runs after updateWayIdx, so its target is not rewritten. It runs
      // before createRestrictions, whose scan over a target vertex's ways stops when the sourceId
      // changes and so stops at this record.
      try {
         NativeCursor nc = new NativeFileCursor();
         nc.open(NativeWayRecord.class, destFileWays, true, HEADER_SIZE);

         NativeWayRecord nwr = new NativeWayRecord();
         nwr.sourceId = Integer.MAX_VALUE;
         nc.write(nwr, nc.getRecordCount());

         nc.close();

      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

    /**
     * Insert restriction bits into way records
     */
   private void createRestrictions() {
      // Only records with nonzero ruleBits are rewritten. markSet and markReset bring the cursor
      // back to that record after the random read of the target's ways, so the write lands on it.
      try {
         NativeCursor nc = new NativeFileCursor();
         nc.open(NativeWayRecord.class, destFileWays, true, HEADER_SIZE);

         NativeCursor ncSide = new NativeFileCursor();
         ncSide.open(NativeRuleRecord.class, tempFileRules, false, 0);

         RuleFinder rules = new RuleFinder(ncSide);

         List<Integer> toWayIdList = new ArrayList<Integer>();

         while (!nc.isEof()) {
            nc.markSet();
            NativeWayRecord nwr = (NativeWayRecord)nc.read();
            if (nwr.ruleBits != 0) {
               NativeWayRecord mutatedNwr = (NativeWayRecord)nwr.copy();
               int fromWayId = nwr.wayId;
               int alignmentKey = nwr.targetWayIdx;
               if (alignmentKey == -1) System.out.println("WARNING Target is -1");
               NativeWayRecord targetNwr = (NativeWayRecord)nc.read(alignmentKey);
               int   wayTargetId = targetNwr.sourceId;

               //Create a collection of all toWayIds reached at this crossing
               toWayIdList.clear();
               // Collects the wayIds of all ways leaving the target vertex in file order; list
               // position i becomes bit i. The byte cast keeps only bits 0 to 7.
               while (!nc.isEof() && wayTargetId == targetNwr.sourceId) {
                  toWayIdList.add(targetNwr.wayId);
                  targetNwr = (NativeWayRecord)nc.read();
               }

               mutatedNwr.ruleBits = (byte)createRuleBits(fromWayId, toWayIdList, rules);

               nc.markReset();
               nc.write(mutatedNwr);
            }
         }
         nc.close();
         ncSide.close();

      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Walks every rule for fromWayId through RuleFinder and matches its toWayId against each target
    * position. Example: targets [7,9,12] with NO_TURN to 9 gives 2. A later ONLY_TURN to 12
    * replaces that with ~4, whose low byte is 11111011. With no matching rule the result is 0.
    */
   private int createRuleBits(int fromWayId, List<Integer> constToWayIdList, RuleFinder rules) {
      int bits = 0;
      NativeRuleRecord nrr = rules.findFirstRule(fromWayId);
      while (nrr != null) {

         for (int i=0; i<constToWayIdList.size(); i++) {
              if (constToWayIdList.get(i) == nrr.toWayId) {
                  int offset = 1 << i;
                  // NO_TURN types forbid this target, which adds one bit. ONLY_TURN types allow
                  // only this target, which replaces all bits collected so far with every bit
                  // except this one.
                  if ((nrr.type & Restriction.NO_TURN) != 0) {
                      // forbid this target way
                      bits = bits | offset;
                  } else if ((nrr.type & Restriction.ONLY_TURN) != 0) {
                      // forbid every target way except this one
                      bits = ~offset;
                  } else {
                    System.out.println("WARNING Unhandled Restriction type: " + nrr.toString());
                  }
              }
         }

         nrr = rules.findNextRule();
      }
      return bits;
   }

}
