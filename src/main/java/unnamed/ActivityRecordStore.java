/*
 * Persists the app's activity, medication, totals, profile, limit, plan and settings data in MIDP
 * record stores, one store per kind, with every record written through DataOutputStream and read
 * back field by field in the same order. Each public call opens its store and finds or creates the
 * record it needs through findRecordId. It then rewrites the whole record, may trim the store to
 * seven records, and closes the store again, so no store stays open between calls. Loaded values
 * are not returned directly but written into the shared ActivityTable and PersonalProfile objects.
 * Several writers depend on state that an earlier load left there, chiefly data.rowIds,
 * data.dayStamps and data.cursor. The same instance also acts as the RecordComparator and
 * RecordFilter for its own enumerations, driven by fields set just before each enumeration is
 * created.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements compare and matches so that every enumeration in this class can sort and filter on
 * the leading int of a record; comparatorType, newestFirst and minTimestamp choose how.
 */
public final class ActivityRecordStore implements RecordComparator, RecordFilter {
    /**
     * Selectors for readSetting; they pick which of the two booleans in the settings record is
     * returned.
     */
    private static final byte SETTING_ENABLED = 0;
    private static final byte SETTING_NOTIFY = 1;

    /**
     * Group codes choose the day-record store through storeNameFor and the per-entry layout.
     * Activity entries carry a level float plus id and sequence shorts; medication entries carry a
     * UTF label, a float, a byte and an int.
     */
    private static final byte GROUP_MEDICATION = 0;
    private static final byte GROUP_ACTIVITY = 1;
    private static final byte GROUP_ACTIVITY_TOTALS = 3;

    /**
     * Comparator modes handed to enumerate; COMPARE_NONE matches neither branch in compare, so
     * every pair is EQUIVALENT and the order is whatever the platform gives.
     */
    private static final byte COMPARE_NONE = 0;
    private static final byte COMPARE_TIMESTAMP = 1;
    private static final byte COMPARE_ALPHABETICAL = 2;

    /**
     * Sequence markers on activity entries; loadActivityDetails reports entries marked out of
     * sync, and isActivityFlagged treats both markers as flagged.
     */
    private static final short ACTIVITY_OUT_OF_SYNC = -1;
    private static final short ACTIVITY_REVIEW = -2;

    /**
     * Comparator state: compare reads comparatorType and newestFirst, and enumerate overwrites
     * both before every enumeration is created, so the most recent enumerate call decides the
     * ordering.
     */
    private byte comparatorType = COMPARE_TIMESTAMP;
    private ActivityTable data; 
	private PersonalProfile profile;
	private ResourceContext units;
	/**
	 * Lower bound used by matches: only records whose leading int is strictly greater pass.
	 * loadActivities with 0 installs no filter at all.
	 */
	private int minTimestamp = 0;
	private boolean newestFirst = true;
	
	/**
	 * Wires the back-references data.store and profile.owner to this instance so the table and
	 * profile can reach the store; appController is accepted but not kept.
	 */
	public ActivityRecordStore(ActivityTable data, AppController appController,
			PersonalProfile profile,
			ResourceContext units)
	{
		this.data = data;
		this.profile = profile;
		this.units = units;
		this.data.store = this;
		this.profile.owner = this;
	}
	
    /**
     * Opens the named store, creating it on first use; on RecordStoreException it prints the error
     * and returns null, and every caller passes the result straight on.
     */
    private static RecordStore openStore(String storeName) {
    	RecordStore store = null;
        try {
        	//open record store for writes also creates if it does not already exist
            store = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException rse) {
            // Handle error.
			System.err.println(rse);
        }
		return store;
    }
    
    /**
     * Accepts null, so even a failed openStore can be paired with this call; close errors are only
     * printed.
     */
    private static void closeStore(RecordStore store) {
        try {
        	if (store != null) {
        		store.closeRecordStore();
        	}
        } catch (RecordStoreException rse) {
            // Handle error.
			System.err.println(rse);
        }
    }
    
	public final boolean isEnabled() {
		return readSetting(SETTING_ENABLED);
	}
    
    public final void resetSettings()
    {
    	writeSettings(false, false);
    }
    
    /**
     * Reads the single settings record, taken to be record id 1, the first id RMS assigns in a new
     * store, which holds two booleans in the order enabled, notify. An empty store or any read
     * failure yields true, so settings read as on until writeSettings has stored something.
     */
    private boolean readSetting(byte key)
    {
    	boolean result = true;
        RecordStore store = openStore("settings");
        try {
            if(store.getNumRecords() > 0)
            {
	            final byte[] settingsBytes = store.getRecord(1);
	            DataInputStream istream = new DataInputStream(new ByteArrayInputStream(settingsBytes));
	
	            // Both booleans are read even when only one is wanted, because notify sits after
	            // enabled in the record.
	            boolean enabled = istream.readBoolean();
	            boolean notify = istream.readBoolean();
	            
	            if (key == SETTING_ENABLED)
	            {
	            	result = enabled;
	            }
	            else if (key == SETTING_NOTIFY)
	            {
	            	result = notify;
	            }
	            
	            istream.close();
            }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
            result = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            result = true;
        }
        closeStore(store);
        
        return result;
	}
    
	/**
	 * Writes the two-boolean record: added when the store is empty, otherwise overwritten at id 1.
	 * This keeps the store at one record that readSetting can address directly.
	 */
	private void writeSettings(boolean enabled, boolean notify)
	{
        RecordStore store = openStore("settings");
        try {
        	ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        	DataOutputStream ostream = new DataOutputStream(bstream);
        	
        	ostream.writeBoolean(enabled);
        	ostream.writeBoolean(notify);

			final byte[] settingsBytes = bstream.toByteArray();	
        	
            if (store.getNumRecords() == 0)
            {
            	store.addRecord(settingsBytes, 0, settingsBytes.length);
            }
            else
            {
            	store.setRecord(1, settingsBytes, 0, settingsBytes.length);
            }
            
            ostream.close();
            bstream.close();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
	}
	
	/**
	 * Builds the day index for a group, newest first. Each record's leading int (its day) goes to
	 * data.dayStamps, its entry count short to data.entryCounts and its record id to data.rowIds. The
	 * array position is what loadActivityDetails later takes as recordPos, and writeActivity,
	 * saveMedication and updateTotals use rowIds and dayStamps at data.cursor. Returns false when no
	 * record qualifies.
	 */
	public final boolean loadActivities(byte group, int minTimestamp)
	{
		this.minTimestamp = minTimestamp;
        final RecordStore store = openStore(storeNameFor(group));
        RecordEnumeration renum = null;
        boolean found = false;
        try {
        	// minTimestamp 0 installs no filter, so all days are listed; otherwise only days
        	// strictly after it pass matches.
        	if (this.minTimestamp == 0)
        		renum = enumerate(store, null, this, false, true, COMPARE_TIMESTAMP);
        	else
        		renum = enumerate(store, this, this, false, true, COMPARE_TIMESTAMP);
        	int numRecords = renum.numRecords();
        	if (numRecords > 0)
        	{
        		found = true;
                // Arrays are replaced only when something was found, so an empty result leaves the
                // previous index in place.
                data.dayStamps = new int[numRecords];
                data.entryCounts = new short[numRecords];
                data.rowIds = new short[numRecords];
                int i = 0;
        		while (renum.hasNextElement()) {
                    final short recordId = (short)renum.nextRecordId();
                    final byte[] record = store.getRecord(recordId);
                    
                    DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
                    
                    // Only the record header is read here; entries are parsed by
                    // loadActivityDetails.
                    data.dayStamps[i] = istream.readInt();
                    data.entryCounts[i] = istream.readShort();
                    data.rowIds[i] = recordId;
                
                    istream.close();
                    
                    i++;
        		}
        	}
        	renum.destroy();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		return found;
	}
	
	/**
	 * Parses one day record, picked by its position in the loadActivities arrays, after storing
	 * that position in data.cursor so later edits hit the same record. Activity records fill
	 * energies, durations, distances, entryTimes, stepIds and sequence; medication records fill
	 * medicationNames, dosages, dosageUnits and entryTimes. Returns true when the record has no
	 * entries or could not be read, false otherwise.
	 */
	public final boolean loadActivityDetails(byte recordPos, byte group, Hashtable check) {
        final RecordStore store = openStore(storeNameFor(group));
        data.cursor = recordPos;
        boolean empty = true;
        boolean hasBad = false;
        try {
        	// rowIds must already have been filled by loadActivities for the same group, since
        	// recordPos indexes that array.
        	final byte[] record = store.getRecord(data.rowIds[recordPos]);
        	
        	DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
        	final int timestamp = istream.readInt();
        	final short count = istream.readShort();
        	// A zero count leaves the previous detail arrays as they were.
        	if (count > 0) {
        		empty = false;
                if (group == GROUP_ACTIVITY) {
                    data.energies = new float[count];
                    data.durations = new float[count];
                    data.distances = new float[count];
	        		data.stepIds = new short[count];
        			data.sequence = new short[count];
	        	} else if (group == GROUP_MEDICATION) {
	                data.medicationNames = new String[count];
	                data.dosages = new float[count];
                    data.dosageUnits = new byte[count];
	        	}
                data.entryTimes = new int[count];
                for (short i = 0; i < data.entryTimes.length; i++) {
                    if (group == GROUP_ACTIVITY) {
                        data.energies[i] = istream.readFloat();
                        data.durations[i] = istream.readFloat();
                        data.distances[i] = istream.readFloat();
                        data.entryTimes[i] = istream.readInt();
        	        	data.stepIds[i] = istream.readShort();
        	        	data.sequence[i] = istream.readShort();
	                    // Negative step ids match the ids saveUserActivity hands out, from -2
	                    // downward. Those marked out of sync are put into check keyed by id, with
	                    // an empty string as value, so the caller can see which ids are affected.
	                    if (data.stepIds[i] < 0) {
	    	        		if (check != null && data.sequence[i] == ACTIVITY_OUT_OF_SYNC) {
    	    		        	check.put(new Short(data.stepIds[i]), "");
    	    		        }
	        	        	hasBad = true;
        	        	}
	        		} else if (group == GROUP_MEDICATION) {
	                    data.medicationNames[i] = istream.readUTF();
                        data.dosages[i] = istream.readFloat();
                        data.dosageUnits[i] = istream.readByte();
                        data.entryTimes[i] = istream.readInt();
	                }
	        	}
        	}
        	
        	istream.close();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
        
        // When any negative-id entry was seen, a list-only saveUserActivity call refreshes
        // data.matchNames and data.matchIds with every stored name and id; that mode writes
        // nothing.
        if (hasBad == true && group == GROUP_ACTIVITY) {
        	saveUserActivity("", 0, group, false, false, true);
        }
        
       	return empty;
	}
	
	/**
	 * Scans every stored day of the group for an entry with this step id whose sequence is
	 * ACTIVITY_REVIEW or ACTIVITY_OUT_OF_SYNC, stopping at the first hit. It reloads data.dayStamps,
	 * rowIds, cursor and the detail arrays along the way, so whatever the caller had loaded into
	 * data is replaced.
	 */
	public final boolean isActivityFlagged(short userActivityId, byte group)
	{
		boolean flagged = false;
        // An empty store leaves another group's index in data, so nothing is checked then.
        final boolean found = loadActivities(group, 0);
        final int[] sizes = data.dayStamps;
        final short[] rowIds = data.rowIds;
        if (found && sizes != null && rowIds != null) {
            final byte limit = (byte)sizes.length;
            for (byte i = 0; (i < limit) && !flagged; i++) {
        		// Each call moves data.cursor to day i and may trigger the list-only
        		// saveUserActivity refresh; a day without entries leaves the arrays as they were,
        		// so it is skipped.
        		if (loadActivityDetails(i, group, null))
        		{
        			continue;
        		}
                for (short j = 0; (j < data.stepIds.length) && !flagged; j++) {
                	if (data.stepIds[j] == userActivityId && data.sequence[j] == ACTIVITY_REVIEW) {
                		flagged = true;
                		// The break leaves the entry loop, and the !flagged test in the outer loop
                		// then ends the day loop.
                		break;
                	} else if (data.stepIds[j] == userActivityId && data.sequence[j] == ACTIVITY_OUT_OF_SYNC) {
                		flagged = true;
                		break;
                	}
                }
            }
        }
        return flagged;
	}
	
	/**
	 * Counts today's entries whose step id equals userActivityId by reading the activity entry
	 * layout straight from the record, without touching data. Only today's record is read, and 0.0
	 * is returned when it does not exist. Example: entries with step ids -2, 5, -2 give 2.0 for id
	 * -2.
	 */
	public final float countActivities(short userActivityId, byte group)
	{
		float total = 0.0f;
        final RecordStore store = openStore(storeNameFor(group));
		try {
			// Exact match on today's midnight stamp; createIfNotPresent is false, so an absent day
			// yields -1 instead of a new empty record.
			int recordId = findRecordId(store, currentDay(), false, false, false, true);
			if (recordId != -1)
            {
            	final byte[] record = store.getRecord(recordId);

            	DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
            	int timestamp = istream.readInt();
            	int numActivities = istream.readShort();
            	// Every field is read even when unused, so the stream stays aligned on the next
            	// entry.
            	for (int i = 0; i < numActivities; i++)
            	{
            		float ratio = istream.readFloat();
            		float factor = istream.readFloat();
            		if (group == GROUP_ACTIVITY)
            		{
	                	float level = istream.readFloat();
            		}
	                int index = istream.readInt();
	                
	                int stepId = istream.readShort();
		        	short sequence = istream.readShort();
            		
            		if (stepId == userActivityId && group == GROUP_ACTIVITY)
            		{
            			total += 1.0f;
            		}
            	}
            	
            	istream.close();
            }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		return total;
	}
	
	/**
	 * Appends one entry to the record for the day of timestamp (today when 0), creating that day's
	 * record if needed; returns false because nothing is removed.
	 */
	public final boolean addActivity(float energy, float duration, float distance, int time, short userActivityId, short sequence, int timestamp)
	{
		return writeActivity(
        		"activity", GROUP_ACTIVITY, energy, duration, distance, time, userActivityId, sequence, 0.0f, 0.0f, 0.0f, 0.0f,
        		false, false, timestamp);
	}
	
	/**
	 * Drops the first entry of the record at data.cursor whose six fields all equal the arguments
	 * and returns whether one was found; loadActivities and loadActivityDetails must have selected
	 * the day first.
	 */
	public final boolean removeActivity(float energy, float duration, float distance, int time, short userActivityId, short sequence)
	{
		return writeActivity(
        		"activity", GROUP_ACTIVITY, energy, duration, distance, time, userActivityId, sequence, 0.0f, 0.0f, 0.0f, 0.0f,
        		true, false, 0);
	}
	
    /**
     * Replaces the first entry of the record at data.cursor that has this id and sequence and
     * whose energy, duration, distance and time equal the older values.
     */
    public final boolean updateActivity(float energy, float duration, float distance, int time, short userActivityId, short sequence,
                                        float olderEnergy, float olderDuration, float olderDistance, float olderTime)
    {
        return writeActivity(
        		"activity", GROUP_ACTIVITY, energy, duration, distance, time, userActivityId, sequence, olderEnergy, olderDuration, olderDistance, olderTime,
        		false, true, 0);
    }

    /**
     * Shared read-modify-write for activity entries. The record is located first: the day record
     * for an add, data.rowIds[data.cursor] for remove and update. All entries are decoded into
     * parallel arrays, with one spare slot when adding, and the whole record is re-encoded with
     * its header timestamp kept. Floats are matched with ==, so callers must pass back exactly the
     * values that were loaded.
     */
    private boolean writeActivity(String name, byte group, float energy, float duration, float distance, int time, short userActivityId, short sequence,
    		float olderEnergy, float olderDuration, float olderDistance, float olderTime,
    		boolean remove, boolean update, int timestamp)
    {
        final RecordStore store = openStore(name);
        boolean removed = false;
        // Normalizes to local midnight in seconds, the key every day record is stored under;
        // timestamp 0 means now.
        final int day = dayStamp(timestamp);
        try {
        	int recordId = -1;
        	boolean create = false;
        	if (remove == false && update == false)
        	{
        		timestamp = day;
    			// Creates a header-only day record with count 0 when none exists, so the getRecord
    			// below always finds one on the add path.
    			recordId = findRecordId(store, timestamp, true, false, false, true);
        		create = true;
        	}
        	else
        	{
        		recordId = data.rowIds[data.cursor];
        	}
        	final byte[] record = store.getRecord(recordId);
        	DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
        	int updatedTimestamp = istream.readInt();
        	short size = istream.readShort();
        	// Arrays are one longer on the add path: with an existing count of 3 they hold 4
        	// slots, and the new entry lands at index 3 after the read loop.
        	float[] energies = new float[size + (create == true ? 1 : 0)];
        	float[] durations = new float[size + (create == true ? 1 : 0)];
        	float[] distances = null;
        	if (group == GROUP_ACTIVITY)
        	{
        		distances = new float[size + (create == true ? 1 : 0)];
        	}
        	int[] times = new int[size + (create == true ? 1 : 0)];
            short[] ids = new short[size + (create == true ? 1 : 0)];
            short[] sequences = new short[size + (create == true ? 1 : 0)];
        	short j = 0;
        	while (j < size)
        	{
        		energies[j] = istream.readFloat();
        		durations[j] = istream.readFloat();
        		if (group == GROUP_ACTIVITY)
        		{
                	distances[j] = istream.readFloat();
        		}
            	times[j] = istream.readInt();
                ids[j] = istream.readShort();
                sequences[j] = istream.readShort();
	        	j++;
        	}
        	if (remove == false && update == false)
        	{
        		energies[j] = energy;
        		durations[j] = duration;
        		if (group == GROUP_ACTIVITY)
        		{
            		distances[j] = distance;
        		}
	        	times[j] = time;
        		ids[j] = userActivityId;
                sequences[j] = sequence;
        	}
    		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(ostream);
			// The count is taken from the array length before the loop runs; on remove it is
			// lowered by one for the entry the loop skips.
			short newSize = (short)durations.length;
			if (remove == true)
			{
				newSize--;
			}
			// The original header timestamp is written back, so editing never moves a record to
			// another day.
			dout.writeInt(updatedTimestamp);
			dout.writeShort(newSize);
        	boolean updated = false;
        	for (short k = 0; k < durations.length; k++)
        	{
        		// The removed flag limits the skip to the first match; later identical entries are
        		// kept.
        		if (remove == true && removed == false && // remove
                    energy == energies[k] && duration == durations[k] && distance == distances[k] && userActivityId == ids[k] && time == times[k] && sequence == sequences[k])
        		{
        			removed = true; // skip the first matching entry so it is dropped
        		}
        		else if (update == true && updated == false && // update
        				sequence == sequences[k] && userActivityId == ids[k] && olderEnergy == energies[k] && olderDuration == durations[k] && olderDistance == distances[k] && olderTime == times[k])
        		{
        		   // The matched entry is rewritten with the new values at its old position; the
        		   // updated flag limits this to the first match.
        		   dout.writeFloat(energy);
        		   dout.writeFloat(duration);
        		   if (group == GROUP_ACTIVITY)
        		   {
	        		   dout.writeFloat(distance);
        		   }
        		   dout.writeInt(time);
        		   dout.writeShort(userActivityId);
  	               dout.writeShort(sequence);
        		   updated = true;
        		}
        		else
        		{
		        	dout.writeFloat(energies[k]);
		        	dout.writeFloat(durations[k]);
        			if (group == GROUP_ACTIVITY)
	        		{
		        		dout.writeFloat(distances[k]);
	        		}
		        	dout.writeInt(times[k]);
		        	dout.writeShort(ids[k]);
                	dout.writeShort(sequences[k]);
        		}
        	}
    		final byte[] updatedRecord = ostream.toByteArray();
    		// setRecord replaces the stored bytes as a whole, so the record shrinks or grows with
    		// the entry count; a remove that matched no entry leaves the record as it was.
    		if (remove == false || removed == true)
    			store.setRecord(recordId, updatedRecord, 0, updatedRecord.length);
    		ostream.close();
            istream.close();
            // trim excessive records, enforce limits
            trimRecords(store);
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
        return removed;
    }
    
    /**
     * Adds one medication entry (name, dosage, unit byte, time) to the medication record for
     * the timestamp's day; returns false.
     */
    public final boolean saveMedication(String name, float dosage, byte unit, int time, int timestamp)
    {
    	return saveMedication(
    			name, dosage, unit, time,
    			"", 0, (byte)0, 0,
    			false, false, timestamp);
    }

    /**
     * Removes the first entry of the record at data.cursor that matches all four fields, with the
     * same cursor contract as removeActivity.
     */
    public final boolean removeMedication(String name, float dosage, byte unit, int time)
    {
    	return saveMedication(
    			name, dosage, unit, time,
    			"", 0, (byte)0, 0,
    			true, false, 0);
    }
    
    /**
     * Overwrites the first entry of the record at data.cursor equal to the older fields with the
     * new ones.
     */
    public final boolean replaceMedication(String name, float dosage, byte unit, int time,
                                               String olderName, float olderDosage, byte olderUnit, int olderTime)
    {
        return saveMedication(
        		name, dosage, unit, time, olderName, olderDosage, olderUnit, olderTime,
        		false, true, 0);
    }

    /**
     * Medication counterpart of writeActivity on the medication store, with entries laid out as
     * UTF label, float, byte and int. The same locate, decode, re-encode and trim steps apply.
     * Labels are compared with equals, so case must match exactly.
     */
    private boolean saveMedication(String name, float dosage, byte unit, int time,
            String olderName, float olderDosage, byte olderUnit, int olderTime,
            boolean remove, boolean update, int timestamp)
    {
        final RecordStore store = openStore("medication");
        boolean removed = false;
        final int day = dayStamp(timestamp);
        try {
        	int recordId = -1;
        	boolean create = false;
        	if (remove == false && update == false)
        	{
        		timestamp = day;
    			recordId = findRecordId(store, timestamp, true, false, false, true);
        		create = true;
        	}
        	else
        	{
        		recordId = data.rowIds[data.cursor];
        	}
        	final byte[] record = store.getRecord(recordId);
        	DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
        	int updatedTimestamp = istream.readInt();
        	short size = istream.readShort();
        	String[] names = new String[size + (create == true ? 1 : 0)];
        	float[] dosages = new float[size + (create == true ? 1 : 0)];
        	byte[] dosageUnits = new byte[size + (create == true ? 1 : 0)];
        	int[] times = new int[size + (create == true ? 1 : 0)];
        	short j = 0;
        	while (j < size)
        	{
        		names[j] = istream.readUTF();
        		dosages[j] = istream.readFloat();
            	dosageUnits[j] = istream.readByte();
            	times[j] = istream.readInt();
	        	j++;
        	}
        	if (remove == false && update == false)
        	{
        		names[j] = name;
        		dosages[j] = dosage;
        		dosageUnits[j] = unit;
	        	times[j] = time;
        	}
    		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(ostream);
			short newSize = (short)dosages.length;
			if (remove == true)
			{
				newSize--;
			}
			dout.writeInt(updatedTimestamp);
			dout.writeShort(newSize);
        	boolean updated = false;
        	for (short k = 0; k < dosages.length; k++)
        	{
        		// name must be non-null on the remove path, because equals is called on it.
        		if (remove == true && removed == false && // remove
                    name.equals(names[k]) && dosage == dosages[k] && unit == dosageUnits[k] && time == times[k])
        		{
        			removed = true; // skip the first matching entry so it is dropped
        		}
        		else if (update == true && updated == false && // update
        				olderName.equals(names[k]) && olderDosage == dosages[k] && olderUnit == dosageUnits[k] && olderTime == times[k])
        		{
        		   dout.writeUTF(name);
        		   dout.writeFloat(dosage);
        		   dout.writeByte(unit);
		           dout.writeInt(time);
        		   updated = true;
        		}
        		else
        		{
        			dout.writeUTF(names[k]);
		        	dout.writeFloat(dosages[k]);
		        	dout.writeByte(dosageUnits[k]);
		        	dout.writeInt(times[k]);
        		}
        	}
    		final byte[] updatedRecord = ostream.toByteArray();
    		if (remove == false || removed == true)
    			store.setRecord(recordId, updatedRecord, 0, updatedRecord.length);
    		ostream.close();
            istream.close();
            // trim excessive records, enforce limits
            trimRecords(store);
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
        return removed;
    }
    
    /**
     * Collects one column from every record of a store, newest first: for each record it keeps the
     * float at position valueIndex together with the record's leading int. With saveAsProfile the
     * body_data store feeds profile.sampleTimes and sampleValues; otherwise the group store feeds
     * data.seriesDays (timestamps) and data.seriesValues.
     */
    public final boolean loadValueAt(short valueIndex, byte accumulationType, boolean saveAsProfile)
    {
        boolean found = false;
        final RecordStore store = openStore(saveAsProfile == true ? "body_data" : storeNameFor(accumulationType));
        RecordEnumeration renum = null;
        try {
        	renum = enumerate(store, null, this, false, true, COMPARE_TIMESTAMP);
        	int numRecords = renum.numRecords();
        	if (numRecords > 0)
        	{
        		found = true;
        		if (saveAsProfile == true)
        		{
        	        profile.sampleTimes = new int[numRecords];
        	        profile.sampleValues = new float[numRecords];
        		}
        		else
        		{
        	        data.seriesDays = new int[numRecords];
        	        data.seriesValues = new float[numRecords];
        		}
                int k = 0;
        		while (renum.hasNextElement()) {
                    final short recordId = (short)renum.nextRecordId();
                    final byte[] record = store.getRecord(recordId);
                    
                    DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
                    
                    int timestamp = istream.readInt();
                    short i, valueSize = istream.readShort();
                    float value = 0.0f;
                    // The loop resets value to -1.0 after every non-matching float, so a record
                    // shorter than valueIndex + 1 yields -1.0, while a record with no values keeps
                    // 0.0. Example: valueIndex 2 over 5, 6, 7, 8 stops on 7; over 5, 6 it ends as
                    // -1.0.
                    for (i = 0; i < valueSize; i++)
                    {
                    	value = istream.readFloat();
                    	if (i == valueIndex)
                    	{
                    		break;
                    	}
                    	else
                    	{
                    		value = -1.0f;
                    	}
                    }
        	        if (saveAsProfile == true)
        	        {
                        profile.sampleTimes[k] = timestamp;
                        profile.sampleValues[k] = value;
        	        }
        	        else
        	        {
                        data.seriesValues[k] = value;
                        data.seriesDays[k] = timestamp;
        	        }
                
                    k++;
                
                    istream.close();
        		}
        	}
        	renum.destroy();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		return found;
    }
    
	/**
	 * Loads whole value rows of every record whose leading int is above minTimestamp, newest
	 * first, into a numRecords by length matrix. The width is the body_data row size (field count
	 * plus one, as saveBodyData writes) for the profile, 3 for activity totals and 0 otherwise,
	 * and each row's stored count must fit it. The same matrix reference is assigned to
	 * profile.rowValues or data.matrix on every pass and filled in as the loop goes.
	 */
	public final boolean loadValueSeries(byte accumulationType, boolean saveAsProfile, int minTimestamp)
	{
		this.minTimestamp = minTimestamp;
		boolean found = false;
        final RecordStore store = openStore(saveAsProfile == true ? "body_data" : storeNameFor(accumulationType));
        RecordEnumeration renum = null;
        try {
        	// A filter is always installed here, so even with minTimestamp 0 records whose leading
        	// int is 0 or below are dropped.
        	renum = enumerate(store, this, this, false, true, COMPARE_TIMESTAMP);
        	int numRecords = renum.numRecords();
        	if (numRecords > 0)
        	{
        		found = true;
        		byte length = 0;
        		
        		if (saveAsProfile == true)
        		{
        	        profile.rowKeys = new int[numRecords];
        			length = (byte)(PersonalProfile.measureNames.length + 1);
        		}
        		else
        		{
        	        data.seriesDays = new int[numRecords];
        			if (accumulationType == GROUP_ACTIVITY_TOTALS)
        			{
        				length = 3;
        			}
        		}
        		float[][] serie = new float[numRecords][length];
                int k = 0;
        		while (renum.hasNextElement()) {
                    final short recordId = (short)renum.nextRecordId();
                    final byte[] record = store.getRecord(recordId);
                    
                    DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
                    
                    int timestamp = istream.readInt();
                    short i, valueSize = istream.readShort();
                    for (i = 0; i < valueSize; i++)
                    {
                    	serie[k][i] = istream.readFloat();
                    }
                    
        	        if (saveAsProfile == true)
        	        {
        	        	profile.rowValues = serie;
                        profile.rowKeys[k] = timestamp;
        	        }
        	        else
        	        {
                		data.matrix = serie;
                        data.seriesDays[k] = timestamp;
        	        }
                
                    k++;
                
                    istream.close();
        		}
        	}
        	renum.destroy();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		return found;
	}

    /**
     * Adds the three counters to the totals record for the timestamp's day (today when 0) and
     * returns the new totals.
     */
    public final float[] addToTotals(float energy, float duration, float distance, int timestamp)
	{
		return updateTotals("activity_total", new float[] { energy, duration, distance }, null, false, false, -1, false, GROUP_ACTIVITY_TOTALS, timestamp);
	}
	
    /**
     * Subtracts the counters from the totals record of the day at data.cursor; remaining 0 deletes
     * that record and returns an empty array.
     */
    public final float[] subtractFromTotals(float energy, float duration, float distance, int remaining)
	{
        return updateTotals("activity_total", new float[] { energy, duration, distance }, null, true, false, remaining, false, GROUP_ACTIVITY_TOTALS, 0);
	}
	
    /**
     * Replaces an earlier contribution with a new one on the day at data.cursor: the result is
     * stored plus new minus old for each counter.
     */
    public final float[] adjustTotals(float newEnergy, float newDuration, float newDistance,
	                                  float oldEnergy, float oldDuration, float oldDistance)
	{
		return updateTotals("activity_total", new float[] { newEnergy, newDuration, newDistance }, new float[] { oldEnergy, oldDuration, oldDistance }, false, true, -1, false, GROUP_ACTIVITY_TOTALS, 0);
	}

    /**
     * Read-modify-write for a totals record encoded as day int, count short and count floats. It
     * locates or creates the record, combines the stored values with counters according to the
     * mode flags and passes the stored and resulting arrays to computeAverages. It then writes
     * back, deletes or leaves the record. Returns the resulting array, or null if the record could
     * not be read.
     */
    private float[] updateTotals(String name, float[] counters, float[] oldCounters, boolean subtract, boolean adjust, int remaining, boolean readOnly, byte group, int instant)
    {
        final RecordStore store = openStore(name);
        float[] updated = null, extant = null;
        final int day = dayStamp(instant);
        // round any sub-0 totals to 0
        if (readOnly == false)
        {
        	// Negative inputs are clamped to 0 in place, which alters the array passed in; the
        	// public wrappers always pass fresh arrays.
        	for (short i = 0; i < counters.length; i++)
            {
	        	if (counters[i] < 0.0f) counters[i] = 0.0f;
            }
        }
        try {
        	int searchTime = day;
        	if (subtract == true || adjust == true)
        	{
        		// Subtract and adjust target the day that loadActivities stored in data.dayStamps at
        		// the current cursor, not today.
        		searchTime = data.dayStamps[data.cursor];
        	}
    		int recordId = findRecordId(store, searchTime, true, false, false, true);
    		final byte[] record = store.getRecord(recordId);
        	DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
        	int updatedTimestamp = istream.readInt();
        	short size = istream.readShort();
        	// A freshly created record has count 0, so the counters become the totals as they are.
        	if (size > 0)
        	{
            	extant = new float[size];
            	for (short i = 0; i < extant.length; i++)
            	{
            		extant[i] = istream.readFloat();
            	}
	        	if (readOnly == true)
	        	{
	        		updated = extant;
	        	}
	        	else if (subtract == true)
	        	{
	        		if (remaining == 0)
	        		{
	        			updated = new float[0];
	        		}
	        		else
	        		{
	        			updated = addSeries(extant, counters, true);
	        		}
	        	}
	        	else if (adjust == true)
	        	{
	        		// Example: stored 10, 4, 2 with new 6, 1, 1 and old 5, 1, 0 gives 11, 4, 3.
	        		updated = addSeries(addSeries(extant, counters, false), oldCounters, true);
	        	}
		        else
		        {
	        		updated = addSeries(extant, counters, false);
		        }
        	}
        	else
        	{
    			updated = counters;
        	}
        	// Runs on every path, with extant as the values to back out and updated as the values
        	// to add.
        	computeAverages(extant, updated, false, group);
        	// Removing the day's last activity deletes the totals record rather than storing an
        	// empty series.
        	if (subtract == true && remaining == 0)
        	{
        		store.deleteRecord(recordId);
        	}
        	else if (readOnly == false)
        	{
        		final byte[] updatedRecord = encodeSeries(updatedTimestamp, updated);
        		store.setRecord(recordId, updatedRecord, 0, updatedRecord.length);
        		// trim excessive records, enforce limits
                trimRecords(store);
        	}
            istream.close();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
        return updated;
	}
	
	/**
	 * Keeps one running average per counter in a single record: int day of last update, int weight
	 * (days counted) and one float per tracked index. Each call backs out olderValues, adds values
	 * and divides by the new weight, then rewrites the record stamped with today unless deleting.
	 * Example: weight 2 and average 10, then a new day adds 16 with no older values, gives weight
	 * 3 and (20 + 16) / 3 = 12. A same-day change from 16 to 19 keeps weight 3: (36 - 16 + 19) / 3
	 * = 13.
	 */
	public final float[] computeAverages(float[] olderValues, float[] values, boolean deleting, byte group)
	{
		int newWeight = 0;
		String name = "";
		byte[] indexes = null;
		byte numIndexes = 0;
		int storedTimestamp = 0;
		int nowTimestamp = currentDay();
		
		// The totals group tracks indexes 0 to 2, the three counters of a totals record; for any
		// other group numIndexes stays 0 and the averages array is empty.
		if (group == GROUP_ACTIVITY_TOTALS)
		{
			name = "activity_avg";
			indexes = new byte[] { 0, 1, 2 };
		}
		
		if (indexes != null)
		{
			numIndexes = (byte)indexes.length;
		}
        float[] averages = new float[numIndexes];
        int recordId = -1;
        
        final RecordStore store = openStore(name);
        try {
        	// dateMatch with key 0 returns the store's only record when it holds exactly one,
        	// which is how the single averages record is found.
        	if ((recordId = findRecordId(store, 0, false, true, false, true)) != -1)
        	{
        		final byte[] record = store.getRecord(recordId);
        		DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
                storedTimestamp = istream.readInt();
                final int storedWeight = istream.readInt();
                for (byte i = 0; i < numIndexes; i++)
                {
                	averages[i] = istream.readFloat();
                }
                // compute new averages if we're not deleting, else leave old totals in place
                if (deleting == false)
                {
                	float[] addedValues = new float[numIndexes];
                	newWeight = storedWeight;
                	if (values != null && values.length != 0)
                	{
                		// a new day, a totals record with no older values, adds one more day to the
                		// average; a change to a day already counted keeps the weight
                		if (olderValues == null)
                		{
                			newWeight = storedWeight + 1;
                		}

                		for (byte i = 0; i < numIndexes; i++)
                    	{
                    		final byte index = indexes[i];
                    		addedValues[i] = values[index];
                    	}
                	}
                	else
                	{
                		// An empty or null values array, as after a deleted day, takes one day off
                		// the weight, and addedValues stay 0, so the old contribution is only
                		// subtracted.
                		newWeight = storedWeight - 1;
                	}
                	if (olderValues != null && olderValues.length != 0)
                	{
                		for (byte i = 0; i < numIndexes; i++)
                    	{
                    		final byte index = indexes[i];
                    		averages[i] = ((averages[i] * storedWeight) - olderValues[index] + addedValues[i]) / newWeight;
                    	}
                	}
                	else
                	{
                		for (byte i = 0; i < numIndexes; i++)
                    	{
                    		averages[i] = ((averages[i] * storedWeight) + addedValues[i]) / newWeight;
                    	}
                	}
                }
                istream.close();
        	}
            else
            {
	        	if (deleting == false)
	        	{
	        		// First record ever: weight 1 and the averages equal the values themselves, so
	        		// values must then hold at least three entries.
	        		newWeight = 1;
	        		for (byte i = 0; i < numIndexes; i++)
	            	{
	            		final byte index = indexes[i];
	            		averages[i] = values[index];
	            	}
	        	}
            }
        	if (deleting == false)
        	{
    	        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            	DataOutputStream ostream = new DataOutputStream(bstream);
            	// The record is stamped with the day of its last update.
            	ostream.writeInt(nowTimestamp);
            	ostream.writeInt(newWeight);
        		for (byte i = 0; i < numIndexes; i++) {
        			ostream.writeFloat(averages[i]);
        		}
        		final byte[] updatedRecord = bstream.toByteArray();
        		if (recordId == -1)
        		{
        			store.addRecord(updatedRecord, 0, updatedRecord.length);
        		}
        		else
        		{
        			store.setRecord(recordId, updatedRecord, 0, updatedRecord.length);
        		}
        		bstream.close();
        	}
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		return averages;
	}

    /**
     * Manages the user_activities store of records holding an int id and a UTF name, in four
     * modes. remove deletes the record whose id equals parsedId; select writes name under
     * parsedId; listOnly copies every name and id to data.matchNames and matchIds without writing.
     * Otherwise the name is looked up ignoring case and either rewritten in place or added under a
     * new id. Every write also creates or refreshes the matching saved_activities entry. Returns
     * the id used, or -1.
     */
    public final short saveUserActivity(String name, int parsedId, byte group, boolean select, boolean remove, boolean listOnly)
    {
    	// minId starts at -1, so new ids begin at -2 and keep falling: an empty store yields -2,
    	// and a store holding -2 and -3 yields -4.
    	short activityId = -1, minId = -1;
        String storeName = "";
        if (group == GROUP_ACTIVITY)
        {
        	storeName = "user_activities";
        }
        final RecordStore store = openStore(storeName);
        // Cleared on every call, so the match lists are non-null only after a listOnly run that
        // found records.
        data.matchNames = null;
        data.matchIds = null;
        try {
	        int recordId = -1;
	        if (remove == true || select == true)
	        {
	        	// Lookup by the record's leading int, without creating anything, so recordId stays
	        	// -1 when the id is unknown.
	        	recordId = findRecordId(store, parsedId, false, false, false, true);
	        }
	        else 
	        {
	        	// Enumerate the stored names, tracking the lowest id and any entry with the same name.
				RecordEnumeration renum = 
						enumerate(store, null, null, false, true, COMPARE_NONE);
				int numRecords = renum.numRecords();
				if (numRecords > 0)
				{
					if (listOnly == true)
					{
    	        		data.matchNames = new String[numRecords];
	        			data.matchIds = new short[numRecords];
        			}
        			int j = 0;
                    while (renum.hasNextElement())
		            {
                        int nextId = renum.nextRecordId();
                        final byte[] record = store.getRecord(nextId);
                        DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
                        short storedId = (short)istream.readInt();
                        String storedLabel = istream.readUTF();
                        if (storedId < minId)
                        {
                        	minId = storedId;
                        }
                        // When several stored names match, the last one in enumeration order wins.
                        if (storedLabel.toLowerCase().equals(name.toLowerCase())) 
                        {
                            recordId = nextId;
					        activityId = storedId;
                        }
	        			if (listOnly == true)
        				{
            	        	data.matchNames[j] = storedLabel;
	        	        	data.matchIds[j] = storedId;
        				}
						istream.close();
                        j++;
                    }
                }
	        }
	        // removing the entry
	        if (remove == true)
	        {
	        	store.deleteRecord(recordId);
	        }
	        else if (listOnly == false)
	        {
	        	ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            	DataOutputStream ostream = new DataOutputStream(bstream);
            	// recording new data
	        	if (select == true)
	        	{
	        		// select keeps the caller's id, rewriting the record that carries it or adding
	        		// a new one when none does.
	        		activityId = (short)parsedId;
	        	}
	        	else if (recordId == -1)
	        	{
	        		// new user activities take ids below the lowest one stored
	        		activityId = (short)(minId - 1);
	        	}
				ostream.writeInt(activityId);
				ostream.writeUTF(name);
        		final byte[] updatedRecord = bstream.toByteArray();
				if (recordId == -1)
        		{
        			store.addRecord(updatedRecord, 0, updatedRecord.length);
        		}
        		else
        		{
        			store.setRecord(recordId, updatedRecord, 0, updatedRecord.length);
        		}
        		// Sequence ACTIVITY_OUT_OF_SYNC and ratio 100 are written to the saved entry for
        		// this id, which is created when absent.
        		writeSavedActivity(activityId, ACTIVITY_OUT_OF_SYNC, 100, group, false, true);
	        	ostream.close();
	        	bstream.close();
	        }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
        return activityId;
    }
    
    /**
     * Stores name, age and gender as the personal store's only record, prefixed with today's day
     * stamp. findRecordId with dateMatch returns the single existing record or, when the store is
     * empty, creates one so setRecord has a target.
     */
    public final void savePersonal(String name, int age, byte gender)
    {
        int timestamp = currentDay();
        final RecordStore store = openStore("personal");
        try {
        	int recordId = findRecordId(store, 0, true, true, false, true);
        	ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        	DataOutputStream ostream = new DataOutputStream(bstream);
			ostream.writeInt(timestamp);
			ostream.writeUTF(name);
			ostream.writeInt(age);
			ostream.writeByte(gender);
			final byte[] updatedRecord = bstream.toByteArray();
			store.setRecord(recordId, updatedRecord, 0, updatedRecord.length);
        	ostream.close();
        	bstream.close();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
    }
    
    /**
     * Fills profile.name, birthStamp and gender from the single personal record; returns true when
     * nothing was loaded, so the result means empty, not success.
     */
    public final boolean loadPersonal()
    {
		boolean empty = true;
        final RecordStore store = openStore("personal");
        try {
        	// the single personal entry, if there is one
			final int recordId = findRecordId(store, 0, false, true, false, true);
            if (recordId != -1)
            {
            	final byte[] record = store.getRecord(recordId);
            	if (record != null)
            	{
            		empty = false;
	            	DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
	            	int timestamp = istream.readInt();
	            	profile.name = istream.readUTF();
	            	profile.birthStamp = istream.readInt();
	            	profile.gender = istream.readByte();
					istream.close();
            	}
            }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		return empty;
    }
	
	/**
	 * Updates one field of today's body_data row, or with stored true only loads the newest row
	 * into profile.values. A row holds measureNames.length + 1 floats; field valueKey goes to
	 * slot valueKey + 1, and for valueKey 0 altValue also goes to slot 0. Example: valueKey 2
	 * writes slot 3, while valueKey 0 writes slots 1 and 0. The other slots are carried over from
	 * the newest row, so each day's row is a full snapshot.
	 */
	public final void saveBodyData(float value, float altValue, byte valueKey, boolean stored)
    {
		// add one for 0-based profile value request types
		byte ranking = (byte)(valueKey + 1);
        final RecordStore store = openStore("body_data");
        int timestamp = currentDay();
        float[] values = new float[PersonalProfile.measureNames.length + 1];
        try {
        	// latest entry; created when saving and none exists yet
        	int recordId = findRecordId(store, timestamp, !stored, false, true, true);
            if (recordId != -1)
            {
            	final byte[] record = store.getRecord(recordId);
            	DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
            	int storedTimestamp = istream.readInt();
            	short size = istream.readShort();
            	// Only a row of exactly the expected width is copied; a header-only record (count
            	// 0) or a row of another width leaves all slots at 0.
            	if (size == values.length)
            	{
		        	for (short i = 0; i < values.length; i++)
		        	{
		        		values[i] = istream.readFloat();
		        	}
            	}
	        	istream.close();
            }
			if (stored == true)
			{
				// The array is handed over as is; when nothing was stored, every field is zero.
				profile.values = values;
			}
			else
			{
	        	// Exact match on today's stamp, created if absent, so the store holds at most one
	        	// row per day even though the newest row read above may be from an earlier day.
	        	recordId = findRecordId(store, timestamp, true, false, false, true);
				values[ranking] = value;
				if (valueKey == 0)
				{
					values[0] = altValue;
				}
	        	ByteArrayOutputStream bstream = new ByteArrayOutputStream();
	        	DataOutputStream ostream = new DataOutputStream(bstream);
				ostream.writeInt(timestamp);
				ostream.writeShort(values.length);
	        	for (byte i = 0; i < values.length; i++)
	        	{
	        		ostream.writeFloat(values[i]);
	        	}
				final byte[] updatedRecord = bstream.toByteArray();
				store.setRecord(recordId, updatedRecord, 0, updatedRecord.length);
	        	ostream.close();
	        	bstream.close();
				// trim excessive records, enforce limits
	            trimRecords(store);
			}
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
	}
	
	/**
	 * Writes a limit record keyed by the leading int day into the totals or tracked-activity
	 * limits store, creating it if needed; delete removes that record instead. Tracked-activity
	 * records carry an extra activityId short after the key, which loadLimit skips and loadLimits
	 * reads to stay aligned.
	 */
	public final void saveLimits(int day, short activityId, float quantity, float weight, float threshold, boolean selected, boolean delete, byte group)
	{
        final String storeName = (group == GROUP_ACTIVITY_TOTALS ? "activity_totals_limits" : (group == GROUP_ACTIVITY ? "tracked_activity_limits" : ""));
        final RecordStore store = openStore(storeName);
        try {
        	int recordId = findRecordId(store, day, true, false, false, true);
			if (delete == true)
			{
				// Because the lookup above creates a missing record, delete also works for a key
				// that was never saved; the new record is simply removed again.
				store.deleteRecord(recordId);
			}
			else
			{
	        	ByteArrayOutputStream bstream = new ByteArrayOutputStream();
	        	DataOutputStream ostream = new DataOutputStream(bstream);
				ostream.writeInt(day);
				if (group == GROUP_ACTIVITY)
				{
					ostream.writeShort(activityId);
				}
	        	ostream.writeFloat(quantity);
	        	ostream.writeFloat(weight);
	        	ostream.writeFloat(threshold);
	        	ostream.writeBoolean(selected);
				final byte[] updatedRecord = bstream.toByteArray();
					store.setRecord(recordId, updatedRecord, 0, updatedRecord.length);
	        	ostream.close();
	        	bstream.close();
			}
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
	}
	
	/**
	 * Loads the tracked-activity limit whose key equals day into one-element arrays in data; the
	 * key goes to data.limitKeys and the activityId short is read past. Returns false, leaving data
	 * unchanged, when no record has that key.
	 */
	public final boolean loadLimit(int day, byte group)
	{
        final String storeName = (group == GROUP_ACTIVITY ? "tracked_activity_limits" : "");
        final RecordStore store = openStore(storeName);
		boolean found = false;
        try {
        	final int recordId = findRecordId(store, day, false, false, false, true);
            if (recordId != -1)
			{
				found = true;
	        	final byte[] record = store.getRecord(recordId);
	        	DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
	        	data.limitKeys = new short[1];
	        	data.limitMins = new float[1];
	        	data.limitMaxes = new float[1];
	        	data.limitTargets = new float[1];
	        	data.limitsEnabled = new boolean[1];
	        	data.limitKeys[0] = (short)istream.readInt();
	        	istream.readShort();
	        	data.limitMins[0] = istream.readFloat();
	        	data.limitMaxes[0] = istream.readFloat();
	        	data.limitTargets[0] = istream.readFloat();
	        	data.limitsEnabled[0] = istream.readBoolean();
				istream.close();
			}
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		return found;
	}
	
	/**
	 * Loads every limit record of the group, in platform order, into data.limitKeys (key),
	 * data.limitTypeIds (activityId, tracked activities only), limitMins, limitMaxes, limitTargets
	 * and limitsEnabled, one slot per record.
	 */
	public final boolean loadLimits(byte group)
	{
        final String storeName = (group == GROUP_ACTIVITY_TOTALS ? "activity_totals_limits" : (group == GROUP_ACTIVITY ? "tracked_activity_limits" : ""));
        final RecordStore store = openStore(storeName);
		boolean found = false;
        RecordEnumeration renum = null;
        try {
        	renum = enumerate(store, null, null, false, true, COMPARE_NONE);
        	final int numRecords = renum.numRecords();
        	if (numRecords > 0)
        	{
        		found = true;
	        	data.limitKeys = new short[numRecords];
    	    	if (group == GROUP_ACTIVITY)
				{
		        	data.limitTypeIds = new short[numRecords];
				}
	        	data.limitMins = new float[numRecords];
	        	data.limitMaxes = new float[numRecords];
	        	data.limitTargets = new float[numRecords];
	        	data.limitsEnabled = new boolean[numRecords];
	        	short j = 0;
        		while (renum.hasNextElement()) {
                    final short recordId = (short)renum.nextRecordId();
                    final byte[] record = store.getRecord(recordId);
                    
		        	DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
                	data.limitKeys[j] = (short)istream.readInt();
		        	if (group == GROUP_ACTIVITY)
					{
						data.limitTypeIds[j] = istream.readShort();
					}
		        	data.limitMins[j] = istream.readFloat();
		        	data.limitMaxes[j] = istream.readFloat();
		        	data.limitTargets[j] = istream.readFloat();
		        	data.limitsEnabled[j] = istream.readBoolean();
					istream.close();
	                
	                    j++;
				}
        	}
        	renum.destroy();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		return found;
	}
	
	/**
	 * Returns the third float of the first totals-limit record whose key equals userActivityId, or
	 * 0.0 when none matches. Records are decoded in the totals layout, which has no activityId
	 * short.
	 */
	public final float getLimit(short userActivityId, byte group)
	{
        final String storeName = (group == GROUP_ACTIVITY_TOTALS ? "activity_totals_limits" : "");
        final RecordStore store = openStore(storeName);
		float weight = 0.0f;
        RecordEnumeration renum = null;
        try {
        	renum = enumerate(store, null, null, false, true, COMPARE_NONE);
        	int numActivities = renum.numRecords();
        	if (numActivities > 0)
        	{
        		while (renum.hasNextElement()) {
                    final short recordId = (short)renum.nextRecordId();
                    final byte[] record = store.getRecord(recordId);
                    
                    DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
                    
                	final short storedId = (short)istream.readInt();
                	istream.readFloat();
                	istream.readFloat();
                	final float storedWeight = istream.readFloat();
                	istream.readBoolean();
                	
                	if (storedId == userActivityId)
                	{
                		weight = storedWeight;
						istream.close();
                		break;
                	}
					istream.close();
        		}
        	}
        	renum.destroy();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		return weight;
	}
	
    /**
     * Stores type under the unit key in the units store, one record per unit, overwriting an
     * existing one.
     */
    public final void saveUnit(int unit, byte type)
    {
        final RecordStore store = openStore("units");
        try {
        	final int recordId = findRecordId(store, unit, true, false, false, true);
			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        	DataOutputStream ostream = new DataOutputStream(bstream);
			ostream.writeInt(unit);
			ostream.writeByte(type);
			final byte[] updatedRecord = bstream.toByteArray();
			store.setRecord(recordId, updatedRecord, 0, updatedRecord.length);
        	ostream.close();
        	bstream.close();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
    }
    
    /**
     * Returns the type saved for unit, or -1 when there is none.
     */
    public final byte loadUnit(int unit)
    {
        final RecordStore store = openStore("units");
		byte type = -1;
        try {
        	final int recordId = findRecordId(store, unit, false, false, false, true);
            if (recordId != -1)
            {
            	final byte[] record = store.getRecord(recordId);
	        	DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
	        	int storedUnit = istream.readInt();
	        	if (storedUnit == unit)
	        	{
	        		type = istream.readByte();
	        	}
				istream.close();
            }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		return type;
    }
    
    /**
     * Stores userName plus a hex string built from password as the single vclinic record. The
     * password itself is not stored, only the hex form of the MD5Digest output over its bytes in
     * the platform default encoding.
     */
    public final void saveClinic(String userName, String password)
    {
        int timestamp = currentDay();
        final RecordStore store = openStore("vclinic");
        String passwordHash = toHex(md5Digest(password.getBytes()));
        try {
        	int recordId = findRecordId(store, 0, true, true, false, true);
        	ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        	DataOutputStream ostream = new DataOutputStream(bstream);
			ostream.writeInt(timestamp);
			ostream.writeUTF(userName);
			ostream.writeUTF(passwordHash);
			final byte[] updatedRecord = bstream.toByteArray();
			store.setRecord(recordId, updatedRecord, 0, updatedRecord.length);
        	ostream.close();
        	bstream.close();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
    }
    
    /**
     * Returns the stored name and hex string as a two-element array, or null when there is no
     * record.
     */
    public final String[] loadClinic()
    {
        final RecordStore store = openStore("vclinic");
		String[] fields = null;
        try {
        	final int recordId = findRecordId(store, 0, false, true, false, true);
            if (recordId != -1)
            {
            	final byte[] record = store.getRecord(recordId);
    			if (record != null)
    			{
	           		fields = new String[2];
	            	DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
	            	int timestamp = istream.readInt();
	            	fields[0] = istream.readUTF();
	            	fields[1] = istream.readUTF();
					istream.close();
    			}
            }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		return fields;
    }
	
	/**
	 * Writes id, sequence and ratio into the saved_activities record keyed by activityId. With
	 * update true the record is created when absent; with update false only an existing one is
	 * touched. remove deletes the record instead of writing it.
	 */
	public final void writeSavedActivity(int activityId, short sequence, float ratio, byte group, boolean remove, boolean update)
	{
        final String storeName = (group == GROUP_ACTIVITY ? "saved_activities" : "");
        final RecordStore store = openStore(storeName);
        try {
        	final int recordId = findRecordId(store, activityId, update, false, false, true);
            if (recordId != -1)
            {
				if (remove == true)
				{
					store.deleteRecord(recordId);
				}
				else
				{
		        	ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		        	DataOutputStream ostream = new DataOutputStream(bstream);
					ostream.writeInt(activityId);
		        	ostream.writeShort(sequence);
		        	ostream.writeFloat(ratio);
					final byte[] updatedRecord = bstream.toByteArray();
					store.setRecord(recordId, updatedRecord, 0, updatedRecord.length);
		        	ostream.close();
		        	bstream.close();
				}
            }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
	}
	
	/**
	 * Lists the ids and sequences of all saved activities into data.stepIds and data.sequence, the
	 * same arrays loadActivityDetails fills. Both are set to null first, so they stay null when
	 * the store is empty or cannot be read.
	 */
	public final boolean loadMyActivities(byte group)
	{
        final String storeName = (group == GROUP_ACTIVITY ? "saved_activities" : "");
        final RecordStore store = openStore(storeName);
		boolean found = false;
		data.stepIds = null;
		data.sequence = null;
        RecordEnumeration renum = null;
        try {
        	renum = enumerate(store, null, null, false, true, COMPARE_NONE);
        	final int numRecords = renum.numRecords();
        	if (numRecords > 0)
        	{
        		found = true;
                data.stepIds = new short[numRecords];
                data.sequence = new short[numRecords];
                short i = 0;
        		while (renum.hasNextElement()) {
                    final short recordId = (short)renum.nextRecordId();
                    final byte[] record = store.getRecord(recordId);
                    
                    DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
                    
                    data.stepIds[i] = (short)istream.readInt();
                    data.sequence[i] = istream.readShort();
					
					istream.close();

                    i++;
				}
        	}
        	renum.destroy();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		return found;
	}
	
	/**
	 * True when a saved_activities record has this id; every failure reads as false.
	 */
	public final boolean hasSavedActivity(short id, byte group)
	{
        final String storeName = (group == GROUP_ACTIVITY ? "saved_activities" : "");
        final RecordStore store = openStore(storeName);
		boolean found = false;
        try {
        	final int recordId = findRecordId(store, id, false, false, false, true);
            if (recordId != -1)
            {
            	found = true;
            }
        } catch (Exception e) {
        }
        closeStore(store);
		return found;
	}
	
	/**
	 * Saves the plan header as the single activity_plan record: today's stamp, title, validFrom,
	 * validTo, startDay and the number of days. It then rewrites activity_plan_days with one record
	 * per day's text. loadPlan reads these back as data.planTitle, planValidity[0], planValidity[1],
	 * planStartDay and planDayCount.
	 */
	public final void savePlan(String title, String[] days, int validFrom, int validTo, int startDay, byte group)
    {
        final int timestamp = currentDay();
		final String storeName = (group == GROUP_ACTIVITY ? "activity_plan" : "");
        final RecordStore store = openStore(storeName);
        try {
        	final int recordId = findRecordId(store, 0, true, true, false, true);
			final ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        	final DataOutputStream ostream = new DataOutputStream(bstream);
			ostream.writeInt(timestamp);
			ostream.writeUTF(title);
			ostream.writeInt(validFrom);
			ostream.writeInt(validTo);
			ostream.writeInt(startDay);
			ostream.writeByte(days.length);

			// The day strings go to their own store before the header is written, so they are
			// replaced even if the header write then fails.
			savePlanDays(days, group);

			final byte[] updatedRecord = bstream.toByteArray();
			store.setRecord(recordId, updatedRecord, 0, updatedRecord.length);
        	ostream.close();
        	bstream.close();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
    }
	
	/**
	 * Rebuilds the days store from scratch. The whole store is deleted, with any error, such as
	 * the store not existing yet, only printed. Each string is then added with its position as
	 * leading int, so loadPlanDay can find it by index.
	 */
	private void savePlanDays(String[] days, byte group)
	{
		final String storeName = (group == GROUP_ACTIVITY ? "activity_plan_days" : "");
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception rse) {
			rse.printStackTrace();
		}
        final RecordStore store = openStore(storeName);
        try {
			final byte numDays = (byte)days.length;
			System.out.println("numDays: " + numDays);
        	for (byte i = 0; i < numDays; i++)
        	{
    			final ByteArrayOutputStream bstream = new ByteArrayOutputStream();
	        	final DataOutputStream ostream = new DataOutputStream(bstream);
				System.out.println("i: " + i);
				System.out.println("planDays[i]: " + days[i]);
				ostream.writeInt(i);
				ostream.writeUTF(days[i]);
				final byte[] updatedRecord = bstream.toByteArray();
				store.addRecord(updatedRecord, 0, updatedRecord.length);
	        	ostream.close();
	        	bstream.close();
        	}
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		
	}
	
	/**
	 * Reads the plan header into data; returns false when there is none or it cannot be read.
	 */
	public final boolean loadPlan(byte group)
	{
        final String storeName = (group == GROUP_ACTIVITY ? "activity_plan" : "");
        final RecordStore store = openStore(storeName);
		boolean found = false;
        try {
        	final int recordId = findRecordId(store, 0, false, true, false, true);
            if (recordId != -1)
            {
                final byte[] record = store.getRecord(recordId);
				if (record != null)
				{
		            data.planValidity = new int[2];
	            	DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
	            	int timestamp = istream.readInt();
	            	data.planTitle = istream.readUTF();
	            	data.planValidity[0] = istream.readInt();
	            	data.planValidity[1] = istream.readInt();
	            	data.planStartDay = istream.readInt();
	            	data.planDayCount = istream.readByte();
					found = true;
					istream.close();
				}
            }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
			found = false;
        } catch (IOException ioe) {
            ioe.printStackTrace();
			found = false;
        }
        closeStore(store);
		return found;
	}
	
	/**
	 * Returns the day string stored at index, or an empty string. With dateMatch set, a store
	 * holding exactly one record returns that record for any index.
	 */
	public final String loadPlanDay(int index, byte group)
	{
        final String storeName = (group == GROUP_ACTIVITY ? "activity_plan_days" : "");
        final RecordStore store = openStore(storeName);
		String day = "";
        try {
        	final int recordId = findRecordId(store, index, false, true, false, true);
            if (recordId != -1)
            {
                final byte[] record = store.getRecord(recordId);
				if (record != null)
				{
	            	DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
	            	int storedIndex = istream.readInt();
	            	day = istream.readUTF();
					istream.close();
				}
            }            
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        closeStore(store);
		return day;
	}
	
	/**
	 * Removes a user activity in two steps. First goes its saved_activities record, which is
	 * created and then deleted if it was absent, since update is true. Then its user_activities
	 * record is removed by id.
	 */
	public final void removeSavedActivity(short activityId, byte group)
	{
		if (group == GROUP_ACTIVITY)
		{
			writeSavedActivity(activityId, (short)0, 0, group, true, true);
			saveUserActivity("", activityId, group, false, true, false);
		}
	}

    /**
     * Combines two arrays element by element as left + right or left - right; the result has the
     * longer length, and the first min(lsize, rsize) positions are computed. Example: 4, 5, 6
     * minus 1, 2, 3 gives 3, 3, 3.
     */
    private static float[] addSeries(float[] left, float[] right, boolean subtract)
    {
		final int lsize = left.length, rsize = right.length;
		int direction = 1;
		float[] result = null;
		if (subtract == true)
		{
			direction = -1;
		}
		if (lsize > rsize)
		{
			result = new float[lsize];
	        for (short j = 0; j < rsize; j++) {
	        	// delta
	        	result[j] = left[j] + ((right[j]) * direction);
	        }
		}
		else
		{
			result = new float[rsize];
	        for (short j = 0; j < lsize; j++) {
	        	// delta
	        	result[j] = left[j] + ((right[j]) * direction);
	        }
		}
		return result;
    }
    
    /**
     * Central lookup returning a record id or -1. It enumerates the store, sorted by leading int
     * when sort is set, then picks the only record when the store holds one and dateMatch is set.
     * Otherwise it takes the first record in sort order when sort is set, or else the first record
     * whose leading int equals keyword. If nothing was picked and createIfNotPresent is set, a
     * six-byte record of keyword and a zero short is added, which readers decode as a count of 0.
     */
    private int findRecordId(RecordStore store, int keyword, boolean createIfNotPresent, boolean dateMatch, boolean sort, boolean newestFirst)
    {
        int recordId = -1;
        RecordEnumeration renum = null;
        try {
	        if (sort == true)
	        {
	        	// newestFirst matters only on this sorted path; the unsorted enumeration below
	        	// passes no comparator.
	        	renum = enumerate(store, null, this, false, newestFirst, COMPARE_TIMESTAMP);
	        }
		    else
		    {
	        	renum = enumerate(store, null, null, false, newestFirst, COMPARE_NONE);
		    }
		    final int numRecords = renum.numRecords();
        	// dateMatch ignores keyword whenever exactly one record exists, which the
        	// single-record stores rely on.
        	if (numRecords == 1 && dateMatch == true)
        	{
        		recordId = renum.nextRecordId();        		
        	}
        	else if (numRecords > 0)
        	{
	            if (sort == false)
	            {
		            while (renum.hasNextElement())
		            {
		                int nextId = renum.nextRecordId();
		                final byte[] record = store.getRecord(nextId);
		                
		        		DataInputStream istream = new DataInputStream(new ByteArrayInputStream(record));
		        		int timestamp = istream.readInt();
		            	if (timestamp == keyword)
		            	{
	           	        	recordId = nextId;
		            		break;
		            	}
		            	istream.close();
		            }
	            }
            	else
            	{
	            	recordId = renum.nextRecordId();
	            }
            }
            if (createIfNotPresent == true)
            {
	            if (recordId == -1)
	            {
		            final byte[] record = encodeRecord(keyword, (short)0);
		            recordId = store.addRecord(record, 0, record.length);
				}
            }
            renum.destroy();
        } catch (RecordStoreNotOpenException rsne) {
            rsne.printStackTrace();
        } catch (InvalidRecordIDException iride) {
            iride.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return recordId;
    }

    /**
     * Deletes records while more than seven remain, each time asking findRecordId for the oldest
     * by sorting ascending on the leading int. Example: nine day records lose the two smallest
     * stamps. As a side effect it leaves the shared comparator state set to ascending order.
     */
    private boolean trimRecords(final RecordStore store)
    	throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException
	{
        boolean trimmed = false;
        if (store != null)
        {
        	// keep at most seven records, dropping the oldest first
        	while (store.getNumRecords() > 7)
	        {
	        	int recordId = -1;
	        	if ((recordId = findRecordId(store, 0, false, false, true, false)) != -1)
	        	{
		        	store.deleteRecord(recordId);
	                trimmed = true;
	        	}
        	}
        }
        return trimmed;
    }

    /**
     * Deletes every record store listed by listRecordStores; the first failure is printed and ends
     * the loop.
     */
    public static boolean deleteAllStores() {
        try {
        	String[] storeNames = RecordStore.listRecordStores();
        	if (storeNames != null && storeNames.length > 0)
        	{
	        	final short size = (short)storeNames.length;
	        	for (short i = 0; i < size; i++)
	        	{
		        	RecordStore.deleteRecordStore(storeNames[i]);
	        	}
        	}
        } catch (RecordStoreNotOpenException rsne) {
            rsne.printStackTrace();
        } catch (InvalidRecordIDException iride) {
            iride.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
        return false;
    }
    
	/**
	 * Sets the comparator state that compare reads, since this object is the comparator passed in,
	 * then asks the store for an enumeration. updateable is always false in this class, so
	 * enumerations do not follow later changes to the store.
	 */
	private RecordEnumeration enumerate(
						RecordStore store, final RecordFilter filter,
						final RecordComparator comparator, boolean updateable,
						boolean newestFirst, byte comparatorType)
			throws RecordStoreNotOpenException {
		this.newestFirst = newestFirst;
		this.comparatorType = comparatorType;
		return store.enumerateRecords(filter, comparator, updateable);
	}

    /**
     * Header-only record of an int key and a short count; with count 0 it is a valid empty day,
     * totals or entry record for the readers above.
     */
    private static byte[] encodeRecord(int keyword, short activityId)
		throws IOException
    {
        final ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        final DataOutputStream ostream = new DataOutputStream(bstream);
        ostream.writeInt(keyword);
        ostream.writeShort(activityId);
        ostream.close();
        return bstream.toByteArray();
    }
    
    /**
     * Totals layout: int day, short count, then each float in order.
     */
    private static byte[] encodeSeries(int timestamp, float[] values)
		throws IOException
    {
        final ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        final DataOutputStream ostream = new DataOutputStream(bstream);
        ostream.writeInt(timestamp);
        ostream.writeShort(values.length);
        for (short i = 0; i < values.length; i++)
        {
        	ostream.writeFloat(values[i]);
        }
        return bstream.toByteArray();
    }
    
    public final int currentDay()
    {
    	return dayStamp(0);
    }

	/**
	 * Maps a seconds timestamp, or the current time when it is 0, to the seconds value of local
	 * midnight on the same day in the default Calendar time zone. Example: a time 55,800 seconds
	 * after local midnight maps back to that midnight. Because day records are keyed by this
	 * value, two writes on the same day hit the same record.
	 */
	public static int dayStamp(int timestamp)
	{
        long millis = 0;
        if (timestamp == 0)
        {
	        millis = System.currentTimeMillis();
		}
		else
		{
			millis = ((long)timestamp * 1000);
		}
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(millis));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final long tillMidnight = cal.getTime().getTime();
        final int recordTimestamp = (int)(tillMidnight / 1000);
        return recordTimestamp;
	}
    
    /**
     * Orders records for enumerations. In COMPARE_TIMESTAMP mode it compares the leading ints,
     * larger first when newestFirst and smaller first otherwise. In COMPARE_ALPHABETICAL mode it
     * skips that int and compares the following UTF strings ignoring case. Any other mode, or a
     * record too short to read, counts as EQUIVALENT.
     */
    public final int compare(byte[] record1, byte[] record2) {
        int result = RecordComparator.EQUIVALENT;
        try {
            DataInputStream input1 = new DataInputStream(new ByteArrayInputStream(record1));
            DataInputStream input2 = new DataInputStream(new ByteArrayInputStream(record2));

			if (comparatorType == ActivityRecordStore.COMPARE_TIMESTAMP)
			{
				int timestamp1, timestamp2;
                // Retrieve and compare the timestamp field from each record.
                if ((timestamp1 = input1.readInt()) == (timestamp2 = input2.readInt())) {
                    result = RecordComparator.EQUIVALENT;
                } else if ((newestFirst == true && timestamp1 <= timestamp2) || (newestFirst == false && timestamp1 > timestamp2)) {
                    result = RecordComparator.FOLLOWS;
                } else {
                    result = RecordComparator.PRECEDES;
                }
			}
			else if (comparatorType == ActivityRecordStore.COMPARE_ALPHABETICAL)
			{
                // Set up a string to retrieve the non-sort field of each record.
                String item1, item2;

                // skip the leading int of each record
                input1.readInt();
                input2.readInt();
                // Retrieve and compare the string field from each record.
                if ((item1 = input1.readUTF().toLowerCase()).equals(
                        (item2 = input2.readUTF().toLowerCase()))) {
                    result = RecordComparator.EQUIVALENT;
                } else if (item1.compareTo(item2) < 0) {
                    result = RecordComparator.PRECEDES;
                } else {
                    result = RecordComparator.FOLLOWS;
                }
			}
        } catch (IOException ioe) {
            result = RecordComparator.EQUIVALENT;
        } 
        return result;
    }
	
	/**
	 * Filter for enumerations: accepts a record when its leading int is strictly greater than
	 * minTimestamp and rejects records that cannot be read.
	 */
	public final boolean matches(final byte[] record)
	{
		boolean matched = false;
		try {
            final DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            int timestamp;
			if ((timestamp = input.readInt()) > minTimestamp)
			{
				matched = true;
			}
		} catch (IOException ioe) {
            matched = false;
        }
		return matched;
	}
	
	/**
	 * Day-record store for each group; an unknown group gives an empty name.
	 */
	private String storeNameFor(byte group)
	{
		String storeName = "";
        if (group == GROUP_ACTIVITY)
        {
        	storeName = "activity";
		}
		else if (group == GROUP_ACTIVITY_TOTALS)
		{
			storeName = "activity_total";
		}
        else if (group == GROUP_MEDICATION)
        {
        	storeName = "medication";
		}
		return storeName;
	}

	/**
	 * Feeds all bytes to a new MD5Digest and returns the getDigestSize bytes that doFinal writes
	 * out.
	 */
	private static byte[] md5Digest(byte[] bytes)
	{
        MD5Digest md5 = new MD5Digest();
        md5.update(bytes, 0, bytes.length);
        byte[] digest = new byte[MD5Digest.getDigestSize()];
        md5.doFinal(digest, 0);
		return digest;
	}
	
	/**
	 * Renders the bytes as one hex string. Integer.toHexString sees each byte widened to int, so
	 * the two branches bring every piece to exactly two lowercase digits.
	 */
	private static String toHex(byte[] bytes)
	{
		String result = "";
    	for (byte i = 0; i < bytes.length; i++)
    	{
    		String hex = Integer.toHexString(bytes[i]);
    		if (hex.length() == 1)
    		{
    			hex = "0" + hex;
    		}
    		else if (hex.length() == 8)
    		{
    			// negative bytes come out sign-extended; keep the low byte
    			hex = hex.substring(6);
    		}
    		result += hex;
    	}
		return result;
	}
}
