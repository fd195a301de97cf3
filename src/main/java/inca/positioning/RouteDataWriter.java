package inca.positioning;

import app.core2.Message;
import app.report.LocationReport;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Cell lookup request (type 19): the cell and network ids of a LocationReport, which the server
 * answers with the cell's position (reply code 29, read by CellLocator).
 */
public final class RouteDataWriter extends Message {
   private final LocationReport report;

   public RouteDataWriter(LocationReport report) {
      this.report = report;
      super.persistent = false;
   }

   public final byte getType() {
      return 19;
   }

   public final byte getFlags() {
      return 32;
   }

   /** Wire order: cell id, area code, mcc, mnc, home mcc, home mnc; an unknown id is empty. */
   public final boolean write(DataOutputStream out) throws IOException {
      out.writeUTF(text(this.report.cellId));
      out.writeUTF(text(this.report.lac));
      out.writeUTF(text(this.report.mcc));
      out.writeUTF(text(this.report.mnc));
      out.writeUTF(text(this.report.homeMcc));
      out.writeUTF(text(this.report.homeMnc));
      return true;
   }

   private static String text(String s) {
      return s == null ? "" : s;
   }
}
