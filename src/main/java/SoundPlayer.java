/*
 * Plays sound clips on two channels through the MIDP media API, doing player work from queued
 * commands. Clips are loaded through Resources into byte arrays and, optionally, prefetched
 * Players; callers then post commands into a per-channel ring of ten slots, each five ints (type,
 * clip, priority, volume, loop count). init must run first, since the entry points return early
 * until it has; it also starts the thread that calls processQueue every 33 ms, while tick and
 * stopAll run the same pass on the caller's thread. Enqueuing and processing are synchronized on
 * the class, so they never interleave.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements Runnable {
   /**
    * Command codes stored in a slot's field 0; 0 marks a voided slot that is popped without
    * effect.
    */
   static final int COMMAND_PREPARE = 1;
   static final int COMMAND_RELEASE = 2;
   static final int COMMAND_START = 3;
   static final int COMMAND_STOP = 4;
   static final int COMMAND_PAUSE = 5;
   static final int COMMAND_RESUME = 6;
   /**
    * Per-channel state: STOPPED means no usable player, PREPARED a bound but idle player.
    */
   static final int STATE_STOPPED = 0;
   static final int STATE_PREPARED = 1;
   static final int STATE_STARTED = 2;
   static final int STATE_PAUSED = 3;
   static final int SOUND_CHANNELS = 2;
   static final int MAX_VOLUME = 100;
   static final long SOUND_POLL_INTERVAL = 33L;
   static final int COMMAND_QUEUE_LENGTH = 10;
   /**
    * Ints per slot: field 0 is the type, fields 1 to 4 follow the COMMAND_FIELD constants.
    */
   static final int COMMAND_DATA_STRIDE = 5;
   static final int COMMAND_FIELD_CLIP_INDEX = 1;
   static final int COMMAND_FIELD_PRIORITY = 2;
   static final int COMMAND_FIELD_VOLUME = 3;
   static final int COMMAND_FIELD_LOOP_COUNT = 4;

   /**
    * Percentage applied on top of each channel's volume; init sets it to 100.
    */
   static int masterVolume;
   static int clipCount;
   private static boolean initialized;
   private static byte[][] clipData;
   private static int[] clipFormats;
   /**
    * Player bound to each channel, possibly the very object held in preparedPlayers for its clip.
    */
   private static Player[] activePlayers;
   private static Player[] preparedPlayers;
   /**
    * Clip last bound to each channel, -1 until one is.
    */
   private static int[] playingClip;
   /**
    * Priority of the clip last started on each channel; a smaller number outranks a larger one.
    */
   private static int[] priorities;
   private static int[] states;
   private static int[] volumes;
   private static int[] loopCounts;
   private static Thread thread;
   /**
    * All channels' rings in one array; channel c's slots begin at c * 50.
    */
   private static int[] commandQueue;
   private static int[] queueHead;
   private static int[] queueSize;

   /**
    * Folds any index into 0..9, e.g. 12 becomes 2 and -1 becomes 9.
    */
   private static int wrapIndex(int index) {
      while (index >= COMMAND_QUEUE_LENGTH) index -= COMMAND_QUEUE_LENGTH;
      while (index < 0) index += COMMAND_QUEUE_LENGTH;
      return index;
   }

   /**
    * E.g. channel 1, slot 3 gives 50 + 15 = 65.
    */
   private static int slotIndex(int channel, int slot) {
      return channel * COMMAND_QUEUE_LENGTH * COMMAND_DATA_STRIDE + slot * COMMAND_DATA_STRIDE;
   }

   /**
    * Reads a field of the oldest pending command.
    */
   private static int readField(int channel, int field) {
      return commandQueue[slotIndex(channel, queueHead[channel]) + field];
   }

   private static synchronized void enqueueCommand(int channel, int type, int clipIndex, int priority, int volume, int loopCount) {
      if (!initialized) return;
      // A full queue drops its oldest command, so the new one never overwrites a pending slot.
      if (queueSize[channel] == COMMAND_QUEUE_LENGTH) popCommand(channel);
      // tail is the free slot just past the newest pending command.
      int head = queueHead[channel], size = queueSize[channel], tail = wrapIndex(head + size);
      // Invalidate redundant/superseded pending commands.
      for (int i = 0; i < size; i++) {
         int prev = slotIndex(channel, wrapIndex(tail - i - 1));
         // Voids every pending slot of the same type; for START and PREPARE only those whose
         // priority number is at least the new one, so an outranking request survives. E.g.
         // pending START at 5 and new START at 3 voids the old one; pending at 2 stays. Voided
         // slots keep their place.
         if (commandQueue[prev + 0] == type &&
             (type == COMMAND_START || type == COMMAND_PREPARE ? commandQueue[prev + COMMAND_FIELD_PRIORITY] >= priority : true)) {
            commandQueue[prev + 0] = 0;
         }
      }
      int offset = slotIndex(channel, tail);
      commandQueue[offset + 0] = type;
      commandQueue[offset + COMMAND_FIELD_CLIP_INDEX] = clipIndex;
      commandQueue[offset + COMMAND_FIELD_PRIORITY] = priority;
      commandQueue[offset + COMMAND_FIELD_VOLUME] = volume;
      commandQueue[offset + COMMAND_FIELD_LOOP_COUNT] = loopCount;
      queueSize[channel]++;
   }
   /**
    * Commands without arguments carry -1 in every field.
    */
   private static void enqueueOp(int channel, int op)
   {
     enqueueCommand(channel, op, -1, -1, -1, -1);
   }
   /**
    * Slot contents stay; only head and size mark it free.
    */
   private static void popCommand(int channel)
   {
     queueHead[channel] = wrapIndex(queueHead[channel] + 1);
     queueSize[channel]--;
   }

   /**
    * count sets how many clip indices exist; later index arguments must be below it. Calling again
    * resets queues and clip storage but keeps the existing thread.
    */
   static void init(int count) throws Exception
   {
      activePlayers = new Player[SOUND_CHANNELS];
      preparedPlayers = new Player[count];
      playingClip = new int[SOUND_CHANNELS];
      priorities = new int[SOUND_CHANNELS];
      states = new int[SOUND_CHANNELS];
      volumes = new int[SOUND_CHANNELS];
      loopCounts = new int[SOUND_CHANNELS];
      commandQueue = new int[COMMAND_QUEUE_LENGTH * SOUND_CHANNELS * COMMAND_DATA_STRIDE];
      queueHead = new int[SOUND_CHANNELS];
      queueSize = new int[SOUND_CHANNELS];
      for (int i = 0; i < SOUND_CHANNELS; i++) {
         playingClip[i] = -1;
         queueHead[i] = 0;
         queueSize[i] = 0;
      }
      clipCount = count;
      clipData = new byte[clipCount][]; // new sound data
      clipFormats = new int[clipCount];
      masterVolume = MAX_VOLUME;
      initialized = true;
      if (thread == null) (thread = new Thread(new SoundPlayer())).start(); // run() works the queue off
   }
   static void loadClip(String inPackage, int index) throws Exception {
      loadClipData(inPackage, index, true);
   }

   private static void loadClipData(String inPackage, int index, boolean prepare)
         throws Exception {
      if (!initialized) {
         return;
      }
      if (index < 0) return;
      Resources.openPack(inPackage); // open resource package
      byte[] data = Resources.readEntry(index); // get sound resource
      storeClip(data, Resources.lastDataType, index, prepare);
   }
   
   private static void storeClip(byte[] data, int format, int index, boolean prepare)
         throws Exception {
      if (!initialized) {
         return;
      }
      releaseClip(index); // a reloaded clip lets its old prefetched player go
      clipData[index] = data; // store sound data
      clipFormats[index] = format; // store sound format

      // realize and prefetch acquire the player's resources now so a later start has less to do;
      // failures propagate to the caller.
      if (prepare) {
         // prepare sound
         preparedPlayers[index] = Manager.createPlayer(
               new ByteArrayInputStream(clipData[index]),
               Resources.contentType(clipFormats[index]));
         preparedPlayers[index].realize(); // realize the player
         preparedPlayers[index].prefetch(); // prefetch the player
      }
   }

   /**
    * Drops the stored references and closes the prepared player unless a channel holds it; that
    * channel closes it when it lets it go.
    */
   static synchronized void releaseClip(int index) throws Exception {
      if (!initialized) {
         return;
      }
      if (index < 0) return;
      clipData[index] = null; // free sound data
      boolean inUse = false;
      // inUse is set if any channel's player is this clip's prepared player.
      for (int channel = 0; channel < SOUND_CHANNELS; channel++) inUse |= activePlayers[channel] == preparedPlayers[index];
      if (preparedPlayers[index] != null && !inUse) preparedPlayers[index].close();
      preparedPlayers[index] = null; // free prepared player
      Resources.freeMemory();
   }

  /**
   * Queues only a PREPARE, so the clip is bound to the channel but not started; negative indices
   * are ignored.
   */
  static void queuePlay(int channel, int clip_index, int priority)
  {
    if (clip_index < 0) return;
    enqueueCommand(channel, COMMAND_PREPARE, clip_index, priority, -1, -1);
  }

   /**
    * Volume 0 queues nothing; loop_count 0 later means endless looping.
    */
   static void queuePlayVolume(int channel, int clip_index, int loop_count,
         int volume, int priority) {
      if (clip_index < 0 || volume == 0) {
         return;
      }
      enqueueCommand(channel, COMMAND_START, clip_index, priority, volume, loop_count);
   }

   static final void stopChannel(int channel) {
      enqueueOp(channel, COMMAND_STOP);
   }

   static void queueOp(int channel, int op) { enqueueOp(channel, op); } // PAUSE, RESUME or RELEASE

   private static void prepareChannel(int channel) throws Exception {
      int clip = readField(channel, COMMAND_FIELD_CLIP_INDEX);
      int prio = readField(channel, COMMAND_FIELD_PRIORITY);
      // A channel still playing a better-ranked clip ignores the request: playing at 1, request at
      // 3 is dropped; request at 1 replaces it.
      if (states[channel] == STATE_STARTED && priorities[channel] < prio) return;
      // The same clip still bound keeps its player, so a repeated request does not rebuild it.
      if (playingClip[channel] == clip && states[channel] != STATE_STOPPED) return;
      releasePlayer(channel);
      // Reuses the clip's prefetched player when there is one, else builds one from the stored
      // bytes.
      activePlayers[channel] = preparedPlayers[clip];
      if (activePlayers[channel] == null) {
         activePlayers[channel] = Manager.createPlayer(new ByteArrayInputStream(clipData[clip]), Resources.contentType(clipFormats[clip]));
      }
      if (activePlayers[channel] == null) return;
      states[channel] = STATE_PREPARED;
      playingClip[channel] = clip;
   }

   /**
    * Runs the PREPARE checks on the same slot first and continues only if the channel ended up
    * PREPARED, so a clip already playing there or an outranking clip is left alone.
    */
   private static void startChannel(int channel) throws Exception {
      prepareChannel(channel);
      if (states[channel] != STATE_PREPARED || activePlayers[channel] == null) return;
      int clip = readField(channel, COMMAND_FIELD_CLIP_INDEX);
      int prio = readField(channel, COMMAND_FIELD_PRIORITY);
      int loopCount = readField(channel, COMMAND_FIELD_LOOP_COUNT);
      int volume = readField(channel, COMMAND_FIELD_VOLUME);
      // MMAPI takes -1 for endless looping, so 0 maps to it. The level works out to volume *
      // masterVolume / 100, e.g. 80 and 50 give 40.
      activePlayers[channel].setLoopCount(loopCount == 0 ? -1 : loopCount);
      ((VolumeControl) activePlayers[channel]
            .getControl("VolumeControl")).setLevel((volume * masterVolume)
            * MAX_VOLUME / MAX_VOLUME / 100);
      // Rewinds so a reused player starts from the beginning.
      activePlayers[channel].setMediaTime(0);
      activePlayers[channel].start();
      states[channel] = STATE_STARTED;
      volumes[channel] = volume;
      loopCounts[channel] = loopCount;
      priorities[channel] = prio;
      playingClip[channel] = clip;
   }

  static void setMasterVolume(int volume) throws Exception
  {
   if (!initialized) {
      return;
   }
   // Stored first so later starts use it, then reapplied to each bound player with its saved
   // channel volume; failures are ignored.
   masterVolume = volume;
   try {
      for (int channel = 0; channel < SOUND_CHANNELS; channel++) {
         if (activePlayers[channel] == null) {
            continue;
         }
         if (activePlayers[channel] == null) continue;
         ((VolumeControl) activePlayers[channel]
               .getControl("VolumeControl"))
               .setLevel((volumes[channel] * masterVolume) * MAX_VOLUME
                     / MAX_VOLUME / 100);
      }
   } catch (Exception e) {
   }
  }

   /**
    * Keeps the player and marks it PREPARED, so a later START of the same clip reuses it.
    */
   private static void stopPlayer(int channel) throws Exception {
      if (activePlayers[channel] == null) {
         return;
      }
      activePlayers[channel].stop();
      states[channel] = STATE_PREPARED;
   }

   /**
    * Pause acts only on a STARTED channel and resume only on a PAUSED one; other states are left
    * as they are.
    */
   private static void pauseChannel(int channel) throws Exception {
      if (states[channel] != STATE_STARTED) {
         return;
      }
      if (activePlayers[channel] == null) {
         return;
      }
      activePlayers[channel].stop();
      states[channel] = STATE_PAUSED;
   }

   private static void resumeChannel(int channel) throws Exception {
      if (states[channel] != STATE_PAUSED) {
         return;
      }
      if (activePlayers[channel] == null) {
         return;
      }
      activePlayers[channel].start();
      states[channel] = STATE_STARTED;
   }

   /**
    * Runs queued commands on the caller's thread; synchronization keeps it from overlapping the
    * background pass.
    */
   static void tick() {
      processQueue();
   }

   private static synchronized void processQueue() {
      if (!initialized) return;
      for (int channel = 0; channel < SOUND_CHANNELS; channel++) {
         if (queueSize[channel] > 0) {
           // A player that finished on its own is still marked STARTED; demoting it lets a replay
           // of the same clip or a lower-ranked clip through.
           if (states[channel] == STATE_STARTED) {
              boolean is_playing = false;
              try { is_playing = isChannelPlaying(channel); } catch (Exception e) {}
              if (!is_playing) states[channel] = STATE_PREPARED;
           }
         }
         while (queueSize[channel] > 0) {
            try {
               // Commands run oldest first; any exception is swallowed and the slot popped anyway,
               // so one failure never stalls the channel.
               switch (readField(channel, 0)) {
                  case COMMAND_PREPARE: prepareChannel(channel); break;
                  case COMMAND_RELEASE: releasePlayer(channel); break;
                  case COMMAND_START: startChannel(channel); break;
                  case COMMAND_STOP: stopPlayer(channel); break;
                  case COMMAND_PAUSE: pauseChannel(channel); break;
                  case COMMAND_RESUME: resumeChannel(channel); break;
                  default: break; // invalidated command
               }
            } catch (Exception e) {}
            popCommand(channel);
         }
      }
   }

   /**
    * Background loop started by init, polling the queues every 33 ms.
    */
   public final void run() {
      while (thread != null) {
         processQueue();
         try {
            Thread.sleep(SOUND_POLL_INTERVAL);
         } catch (Exception e) {
         }
      }
   }

   protected static boolean isChannelPlaying(int channel) throws Exception {
      if (!initialized) return false;

      if (activePlayers[channel] == null) {
         return false;
      }
      // Only a player in Player.STARTED counts as playing; prefetched or stopped players do not.
      if (activePlayers[channel].getState() != Player.STARTED) {
         return false;
      }
      return true;
   }
   /**
    * Closes the player unless it is its clip's stored prepared player, which stays open for the
    * clip's next start.
    */
   private static void releasePlayer(int channel) throws Exception {
     if (!initialized) return;
     if (activePlayers[channel] != null) {
       activePlayers[channel].stop();
       if (playingClip[channel] < 0 || preparedPlayers[playingClip[channel]] != activePlayers[channel]) activePlayers[channel].close();
       activePlayers[channel] = null;
       Resources.freeMemory();
     }
     // STOPPED makes the next PREPARE rebind even the same clip; playingClip keeps its old value.
     states[channel] = STATE_STOPPED;
   }

  static void stopAll()
  {
    // Processes the stops immediately instead of waiting for the next poll.
    for (int channel = 0; channel < SOUND_CHANNELS; channel++) stopChannel(channel);
    tick();
  }
}
