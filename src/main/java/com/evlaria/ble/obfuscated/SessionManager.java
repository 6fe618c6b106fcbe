package com.evlaria.ble.obfuscated;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps the session logs in the SDK's private "sessions" directory, one JSON file per tracked
 * session segment, at most MAX_FILES of them. Without a context (see ContextProvider) nothing is
 * kept.
 */
public class SessionManager {
   public static final String SESSION_DIR = "sessions";
   private static final int MAX_FILES = 20;
   private static SessionManager instance;

   private SessionManager() {
   }

   public static synchronized SessionManager getInstance() {
      if(instance == null) {
         instance = new SessionManager();
      }
      return instance;
   }

   /**
    * Drops the oldest logs beyond MAX_FILES.
    */
   public synchronized void init() {
      File[] files = AppDirs.listFiles(SESSION_DIR);
      if(files == null || files.length <= MAX_FILES) {
         return;
      }
      Arrays.sort(files, new Comparator<File>() {
         @Override
         public int compare(File lhs, File rhs) {
            return Long.valueOf(lhs.lastModified()).compareTo(Long.valueOf(rhs.lastModified()));
         }
      });
      for(int i = 0; i < files.length - MAX_FILES; ++i) {
         files[i].delete();
      }
   }

   /**
    * Writes the session's current segment; an empty segment is not written.
    */
   public synchronized void track(ShineSession session) {
      if(session == null || session.isEmpty()) {
         return;
      }
      String fileName = session.getSerialNumber() + "_" + session.getStartTime() + ".json";
      this.write(fileName, session.toJson().toString());
   }

   synchronized boolean write(String fileName, String content) {
      return AppDirs.writeFile(content, SESSION_DIR, fileName);
   }
}
