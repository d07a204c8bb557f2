/*
 * Orders stored records by their text so that larger numbers come first, for use when enumerating
 * a record store.
 */
import javax.microedition.rms.RecordComparator;

final class DescendingComparator implements RecordComparator
{
   public final int compare(byte[] rec1, byte[] rec2)
   {
      final String record1 = new String(rec1);
      final String record2 = new String(rec2);
      // the longer number is the higher one
      int result = record1.length() - record2.length();
      // Equal-length digit strings compare by character as they do by value, so "95" against "87"
      // gives a positive result and "95" precedes.
      if (result == 0)
         result = record1.compareTo(record2);
      if (result == 0)
         return RecordComparator.EQUIVALENT;
      else
         if (result > 0)
            return RecordComparator.PRECEDES;
         else
            return RecordComparator.FOLLOWS;
   }
}
