package com.evlaria.ble.obfuscated;

/**
 * Ends scan sessions by writing their log beside the connection sessions (see SessionManager).
 */
public class ScanSessionManager {
   private static ScanSessionManager instance;

   private ScanSessionManager() {
   }

   public static synchronized ScanSessionManager getInstance() {
      if(instance == null) {
         instance = new ScanSessionManager();
      }
      return instance;
   }

   /**
    * Readies the log store before a scan can start.
    */
   public void prepare() {
      SessionManager.getInstance().init();
   }

   public void endSession(ScanSession session) {
      if(session == null) {
         return;
      }
      SessionManager.getInstance().write("scan_" + session.getStartTime() + ".json", session.toJson().toString());
   }
}
