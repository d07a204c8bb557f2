/*
 * Keeps one record store of strings; openStore must run first, since the other methods use the
 * store it sets. Records are saved as default-charset bytes, read back in id order, or ranked by
 * DescendingComparator to give the top five. Each failure is printed and swallowed, so callers get
 * false or an empty or partial list.
 */
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStoreManager
{
	  private RecordStore store;

	  public final void openStore(final String storeName)
	  {
	    try
	    {
	      store = RecordStore.openRecordStore(storeName, true);
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	  }

	  public final void closeStore()
	  {
	    try
	    {
	      store.closeRecordStore();
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	  }

	  // Returns false when the record could not be stored
	  public final boolean addRecord(final String record)
	  {
	    final byte[] bytes = record.getBytes();
	    try
	    {
	      store.addRecord(bytes, 0, bytes.length);
	      return true;
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return false;
	  }

	  public final Vector getAllRecords()
	  {
	    final Vector records = new Vector();

	    try
	    {
	      //a small buffer to start with, increased
	      //if necessary
	      byte[] buffer = new byte[4];
	      // Reads ids 1 through the record count; getRecord throws for a missing id, which ends
	      // the loop and returns the records read so far.
	      for (int i = 1; i <= store.getNumRecords(); i++)
	      {
	        if (store.getRecordSize(i) > buffer.length)
	        {
	          buffer = new byte[store.getRecordSize(i)];
	        }
	        // The returned size, not the buffer length, bounds the string, because the reused
	        // buffer may still hold bytes from a longer earlier record.
	        int size = store.getRecord(i, buffer, 0);
	        records.addElement(new String(buffer, 0, size));
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return records;
	  }

	  public final Vector getTopRecords()
	  {
	    final Vector records = new Vector();

	    try
	    {
	      if (store.getNumRecords() > 0)
	      {
	        final RecordComparator comparator = new DescendingComparator();

	        RecordEnumeration re = store.enumerateRecords(null, comparator, false);

	        while (re.hasNextElement())
	        {
	          final String data = new String(re.nextRecord());
	          // Keeps the first five, which are the five highest, yet still walks the whole
	          // enumeration.
	          if (records.size() < 5)
	            records.addElement(data);
	        }
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return records;
	  }


}
