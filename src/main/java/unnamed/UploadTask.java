/*
 * Performs one synchronisation with a server when run is called. It packs local records into a
 * binary payload of typed, length-prefixed sections, encrypts it, POSTs it over HTTP, then
 * decrypts and parses the reply, saving any downloaded plans and limits through the record store.
 * Each stage reports progress to the connect screen, and the final message goes to the
 * controller's showConnectResult. cancel sets a flag that is checked between stages; if a check
 * sees it, upload returns without reporting anything. The activity section fills outOfSyncIds,
 * which the user activity section then reads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class UploadTask implements Runnable {

    private AppController controller;
    private ActivityRecordStore dataManager;
    private PersonalProfile profile;
    private ActivityTable data;
    private ConnectScreen connectScreen;
    /**
     * Selects the exchange: 0 builds and sends local data sections, and 1 lets downloaded sections
     * be applied.
     */
    private byte mode;
    /**
     * Written into the payload header as a count byte followed by each name as a UTF string.
     */
    private static final String[] sourceNames;
    private static final String[] defaultNames;
    /**
     * Short record ids gathered by loadActivityDetails in buildActivitySection;
     * buildUserActivitySection keeps only names whose ids appear here.
     */
    private Hashtable outOfSyncIds;
    private boolean cancelled;

    static {
        sourceNames = new String[] {"M&W"};
        defaultNames = new String[] {""};
    }

    public UploadTask(AppController controller, ActivityRecordStore dataManager, PersonalProfile profile, ActivityTable data, ConnectScreen connectScreen, byte mode) {
        
        this.controller = controller;
        this.dataManager = dataManager;
        this.profile = profile;
        this.data = data;
        this.connectScreen = connectScreen;
        this.cancelled = false;
        this.mode = mode;
    }

    public final void run() {
        upload();
    }

    public final void cancel() {
        cancelled = true;
    }

    /**
     * Runs gather, encrypt, send, wait, decrypt and parse in that order, checking for cancellation
     * between stages.
     */
    private void upload() {

        String message = null;
        notifyProgress("Gathering data");
        byte[] payload = buildPayload(this.mode);

        if (cancelled) {
            return;
        }

        Encryptor encryptor = new Encryptor();
        notifyProgress("Encrypting the data");
        byte[] encrypted = encryptor.encrypt(payload);

        if (cancelled) {
            return;
        }

        try {

            notifyProgress("Sending data");
            HttpConnection connection = sendData(encrypted);

            if (cancelled) {
                return;
            }

            notifyProgress("Waiting for response from server, please be patient...");
            int responseCode = 0;

            if (connection != null) {
                responseCode = connection.getResponseCode();
            }

            // Only an HTTP 200 reply is read; any other code is reported with its number.
            if (responseCode == 200) {
                
                byte[] response = UploadTask.readResponse(connection);
                notifyProgress("Decrypting response from server");
                byte[] decrypted = encryptor.decrypt(response);

                if (cancelled) {
                    return;
                }

                // A null result from decrypt is treated as a failure rather than parsed.
                if (decrypted == null) {

                    message = "Error decrypting the data";
                } else {
                    message = parseDownload(decrypted, this.mode);
                }

            } else {

                message = "Error uploading data to the server. Code:" + responseCode;

            }

        } catch (IOException ioe) {

            message = "Error trying to connect to server:\n" + ioe.getMessage();
            
        } catch (SecurityException se) {
            
            // Under MIDP, a SecurityException from opening the connection is how a refused network
            // permission shows up, so it is reported as a cancellation.
            message = "Connection cancelled\n";

        } catch (Exception e) {
            
            message = "An error occurred. Please try again.\n";
        }

        controller.showConnectResult(message);
    }

    /**
     * Opens the connection with a Content-Length equal to the encrypted size and writes the whole
     * body. The connection stays open so that the caller can read the response. If cancelled after
     * opening, it closes the connection and returns null.
     */
    private HttpConnection sendData(byte[] payload) throws IOException, SecurityException {

        HttpConnection connection = openConnection(Integer.toString(payload.length));

        if (cancelled) {

            if (connection != null) {
                connection.close();
            }

            return null;
        }

        OutputStream outputStream = connection.openOutputStream();
        outputStream.write(payload);
        outputStream.close();

        return connection;
    }

    /**
     * Reads one byte at a time until read returns -1 at the end of the stream.
     */
    private static byte[] readResponse(HttpConnection connection) throws IOException {

        DataInputStream inputStream = connection.openDataInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while (true) {

            int b = inputStream.read();

            if (b == -1) {
                break;
            }

            baos.write(b);
        }

        return baos.toByteArray();
    }

    private static HttpConnection openConnection(String contentLength) throws IOException, SecurityException {

        final String url = "http://server.example/servlets/DataManager";
        HttpConnection connection = (HttpConnection) Connector.open(url);
        
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
        connection.setRequestProperty("Content-Language", "en-US");
        connection.setRequestProperty("Accept", "application/octet-stream");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Content-Length", contentLength);

        return connection;
    }

    /**
     * Builds the header: client id, count-prefixed source and default names, user info, locale,
     * mode and section count. The sections follow, each as a type byte, an int length and its
     * bytes. Sections are built into a separate buffer first because their count must be written
     * before them. A mode other than 0 sends zero sections. A cancel returns null, and an
     * IOException returns whatever was written so far.
     */
    private byte[] buildPayload(byte mode) {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(outputStream);
        ByteArrayOutputStream sectionStream = null;
        DataOutputStream sectionData = null;
        byte sectionCount = 0;

        try {

            sectionStream = new ByteArrayOutputStream();
            sectionData = new DataOutputStream(sectionStream);

            byte minTimestamp = 0;
            byte[] sectionBytes;

            if (mode == 0) {

                // Order matters: the group 1 activity section (type 6) fills outOfSyncIds before
                // the user activity section (type 9) reads it. The later group 0 activity section
                // replaces the table afterwards.
                sectionBytes = buildSeriesSection((byte) 0, true, minTimestamp);

                // The count only rises for sections that were actually written, so it matches the
                // sections that follow.
                if (writeSection(sectionBytes, sectionData, (byte) 1)) {
                    ++sectionCount;
                }

                if (cancelled) {
                    return null;
                }

                sectionBytes = buildActivitySection((byte) 1, minTimestamp);

                if (writeSection(sectionBytes, sectionData, (byte) 6)) {
                    ++sectionCount;
                }

                sectionBytes = buildSeriesSection((byte) 3, false, minTimestamp);

                if (writeSection(sectionBytes, sectionData, (byte) 7)) {
                    ++sectionCount;
                }

                sectionBytes = buildUserActivitySection((byte) 1);

                if (writeSection(sectionBytes, sectionData, (byte) 9)) {
                    ++sectionCount;
                }

                sectionBytes = buildActivitySection((byte) 0, minTimestamp);

                if (writeSection(sectionBytes, sectionData, (byte) 13)) {
                    ++sectionCount;
                }

            }

            dataOutput.writeUTF(controller.getClientId());
            byte sourceCount = (byte) UploadTask.sourceNames.length;
            dataOutput.writeByte(sourceCount);

            for (short index = 0; index < sourceCount; ++index) {
                dataOutput.writeUTF(UploadTask.sourceNames[index]);
            }

            byte defaultCount = (byte) UploadTask.defaultNames.length;
            dataOutput.writeByte(defaultCount);

            for (short defaultIndex = 0; defaultIndex < defaultCount; ++defaultIndex) {
                dataOutput.writeUTF(UploadTask.defaultNames[defaultIndex]);
            }

            final byte[] profileData = buildUserInfo();
            dataOutput.write(profileData, 0, profileData.length);
            dataOutput.writeUTF("en_uk");
            dataOutput.writeByte(mode);

            if (cancelled) {
                return null;
            }

            dataOutput.writeByte(sectionCount);
            byte[] finalSections = sectionStream.toByteArray();
            dataOutput.write(finalSections, 0, finalSections.length);
            sectionData.close();
            sectionStream.close();
            outputStream.toByteArray();

        } catch (IOException e) {

            e.printStackTrace();
        }

        return outputStream.toByteArray();
    }

    /**
     * Skips a null section and returns false. Otherwise it writes the type, length and bytes; for
     * example, a 13-byte section takes 1 + 4 + 13 = 18 bytes.
     */
    private static boolean writeSection(byte[] sectionBytes, DataOutputStream dataOutput, byte sectionType) throws IOException {

        boolean sectionWritten = false;
        
        if (sectionBytes != null) {
            dataOutput.writeByte(sectionType);
            final int sectionLength = sectionBytes.length;
            dataOutput.writeInt(sectionLength);
            dataOutput.write(sectionBytes, 0, sectionLength);
            sectionWritten = true;
        }

        return sectionWritten;
    }

    /**
     * Encodes the first two strings from loadClinic as UTF, or returns null when loadClinic
     * returns null.
     */
    private byte[] buildUserInfo() throws IOException {

        String[] userInfo = dataManager.loadClinic();
        byte[] infoBytes = null;
        
        if (userInfo != null) {
        
            ByteArrayOutputStream out = new ByteArrayOutputStream();;
            DataOutputStream dos = new DataOutputStream(out);

            dos.writeUTF(userInfo[0]);
            dos.writeUTF(userInfo[1]);
            infoBytes = out.toByteArray();

        }

        return infoBytes;
    }

    /**
     * Resets both data holders and loads a series, then reads it from the profile when bodyData is
     * set and from the activity table otherwise. It writes a day count byte, then for each day an
     * int day key, a value count byte and that many floats. For example, 2 days of 3 values take 1
     * + 2*(4+1+12) = 35 bytes. The value count comes from the first row and is used for every row.
     */
    private byte[] buildSeriesSection(byte group, boolean bodyData, int minTimestamp) throws IOException {
        
        data.reset();
        profile.reset();
        dataManager.loadValueSeries(group, bodyData, minTimestamp);
        byte[] sectionBytes = null;
        int[] days = null;
        float[][] rows = null;

        if (bodyData) {

            days = profile.rowKeys;
            rows = profile.rowValues;

        } else {

            days = data.seriesDays;
            rows = data.matrix;

        }

        if (days != null && rows != null) {

            final byte dayCount = (byte) days.length;
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
            dataOutput.writeByte(dayCount);

            final byte valueCount = (byte) rows[0].length;

            for (byte dayIndex = 0; dayIndex < dayCount; dayIndex++) {

                dataOutput.writeInt(days[dayIndex]);
                dataOutput.writeByte(valueCount);

                for (byte valueIndex = 0; valueIndex < valueCount; valueIndex++) {
                    dataOutput.writeFloat(rows[dayIndex][valueIndex]);
                }
            }

            sectionBytes = byteArrayOutput.toByteArray();
        }

        return sectionBytes;
    }

    /**
     * Loads one day list, then loads the details for each day and writes the day stamp, an entry
     * count and the entries. Group 1 entries are three floats, an int time, a short id and the
     * category byte, which is always 1 in that branch. Group 0 entries are a UTF name, a float
     * dose, a unit byte and an int time. outOfSyncIds is recreated on each call.
     */
    private byte[] buildActivitySection(byte group, int minTimestamp) throws IOException {

        data.reset();
        outOfSyncIds = new Hashtable();
        byte locationStaffCategory = -1;

        if (group == 1) {
            locationStaffCategory = 1;
        }

        dataManager.loadActivities(group, minTimestamp);
        final int[] days = data.dayStamps;
        final short[] recordIds = data.rowIds;
        byte[] sectionBytes = null;

        if (days != null && recordIds != null) {

            final byte dayCount = (byte) days.length;
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
            dataOutput.writeByte(dayCount);

            for (byte dayIndex = 0; dayIndex < dayCount; ++dayIndex) {

                dataManager.loadActivityDetails(dayIndex, group, outOfSyncIds);
                final short entryCount = (short) data.entryTimes.length;
                dataOutput.writeInt(days[dayIndex]);
                dataOutput.writeShort(entryCount);

                for (short entryIndex = 0; entryIndex < entryCount; ++entryIndex) {

                    if (group == 1) {

                        dataOutput.writeFloat(data.energies[entryIndex]);
                        dataOutput.writeFloat(data.durations[entryIndex]);
                        dataOutput.writeFloat(data.distances[entryIndex]);
                        dataOutput.writeInt(data.entryTimes[entryIndex]);
                        dataOutput.writeShort(data.stepIds[entryIndex]);
                        dataOutput.writeByte(locationStaffCategory);

                    } else if (group == 0) {

                        dataOutput.writeUTF(data.medicationNames[entryIndex]);
                        dataOutput.writeFloat(data.dosages[entryIndex]);
                        dataOutput.writeByte(data.dosageUnits[entryIndex]);
                        dataOutput.writeInt(data.entryTimes[entryIndex]);

                    }
                }
            }

            sectionBytes = byteArrayOutput.toByteArray();
        }

        final Enumeration keys = outOfSyncIds.keys();

        while (keys.hasMoreElements()) {

            final Short elementKey;
            elementKey = (Short) keys.nextElement();
            elementKey.shortValue();
        }

        return sectionBytes;
    }

    /**
     * The saveUserActivity call is followed by reading the name and id arrays from the table. Only
     * ids present in outOfSyncIds are kept, and each is written as an int id followed by a UTF
     * name after a count byte. Returns null when nothing matches.
     */
    private byte[] buildUserActivitySection(byte group) throws IOException {

        byte[] sectionBytes = null;
        dataManager.saveUserActivity("", 0, group, false, false, true);
        String[] activityNames = data.matchNames;
        short[] activityIds = data.matchIds;

        if (activityNames != null && activityNames.length != 0) {

            // Keyed by Short, so a repeated id keeps the last name seen for it.
            Hashtable<Object, Object> namesById = new Hashtable<Object, Object>();

            for (byte index = 0; index < activityIds.length; ++index) {

                final Short elementKey = new Short(activityIds[index]);

                if (outOfSyncIds.get(elementKey) != null) {

                    namesById.put(elementKey, activityNames[index]);
                }
            }

            byte activityCount = (byte) namesById.size();

            if (activityCount > 0) {

                ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
                dataOutput.writeByte(activityCount);

                final Enumeration keys = namesById.keys();

                while (keys.hasMoreElements()) {

                    Object elementKey = keys.nextElement();
                    dataOutput.writeInt(((Short) elementKey).shortValue());
                    dataOutput.writeUTF((String) namesById.get(elementKey));
                }

                sectionBytes = byteArrayOutput.toByteArray();
            }
        }

        return sectionBytes;
    }

    /**
     * Reads the server's UTF message, an updated flag and a section count. Sections are only read
     * and applied when the flag is set and mode is 1; otherwise the server's message is returned
     * as is. When sections are applied, their result texts are joined and replace the server's
     * message.
     */
    private String parseDownload(byte[] input, byte mode) {

        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(input));
        byte[] buffer = null;
        final String errorMessage = "There was an error processing the download. ";
        String message;

        try {

            message = dataInput.readUTF();
            boolean updatedData = dataInput.readBoolean();
            byte sectionCount = dataInput.readByte();

            if (updatedData && mode == 1) {
                
                if (sectionCount > 0) {

                    message = "";
                    for (byte sectionIndex = 0; sectionIndex < sectionCount; ++sectionIndex) {

                        byte sectionType = dataInput.readByte();
                        int sectionSize = dataInput.readInt();

                        // A negative size, or one larger than the bytes still left in the buffer,
                        // aborts with the error text before any allocation.
                        if (sectionSize < 0 || sectionSize > dataInput.available()) {
                            return errorMessage;
                        }

                        buffer = new byte[sectionSize];

                        int bytesRead;

                        bytesRead = dataInput.read(buffer, 0, sectionSize);

                        // A short read also aborts, so a section is never applied half-filled.
                        if (bytesRead != sectionSize) {
                            return errorMessage;
                        }

                        final String result = processSection(sectionType, buffer);
                        message = message + result;
                    }

                } else {

                    message = "No data to download.";
                }
            }

        } catch (IOException e) {

            message = errorMessage + e.getMessage();
            e.printStackTrace();
        }
       
        return message;
    }

    /**
     * Section types 2, 4 and 6 are applied. Any other type adds an empty string and is otherwise
     * ignored.
     */
    private String processSection(byte sectionType, byte[] section) throws IOException {

        String message = "";
        switch (sectionType) {

            case 2:

                applyPlan(section, (byte) 1);
                message = "Activity Plan downloaded. \n";
                break;

            case 4:

                applyLimits(section, (byte) 3, (byte) 3);
                message = "Activity Totals Limits downloaded. \n";
                break;

            case 6:

                applyLimits(section, (byte) 1, (byte) 5);
                message = "Tracked Activity Limits downloaded. \n";
                break;
        }

        return message;
    }

    /**
     * Reads the plan name, two validity ints, a start day and a count byte, then that many UTF day
     * texts with surrounding whitespace trimmed, and saves them as one plan.
     */
    private void applyPlan(byte[] section, byte group) throws IOException {

        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(section));
        String planName = dataInput.readUTF();
        int validFrom = dataInput.readInt();
        int validTo = dataInput.readInt();
        int startDay = dataInput.readInt();
        byte dayCount = dataInput.readByte();
        String[] dayTexts = new String[dayCount];

        for (byte day = 0; day < dayCount; day++) {
            dayTexts[day] = dataInput.readUTF().trim();
        }

        dataManager.savePlan(planName, dayTexts, validFrom, validTo, startDay, group);
        dataInput.close();
    }

    /**
     * Caps the record count at maxLimits, so records beyond the cap are left unread. Each record
     * holds an int key, an int type id narrowed to short, min, max and target floats, and an
     * active byte where any nonzero value means true. For group 3 the key is lowered by one; for
     * example, key 2 is saved as 1.
     */
    private void applyLimits(byte[] section, byte group, byte maxLimits) throws IOException {

        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(section));
        int limitCount = dataInput.readInt();

        if (limitCount > maxLimits) {
            limitCount = maxLimits;
        }

        for (int i = 0; i < limitCount; ++i) {

            int key = dataInput.readInt();
            final int typeId = dataInput.readInt();

            if (group == 3) {
                key--;
            }

            final float minLimit = dataInput.readFloat();
            final float maxLimit = dataInput.readFloat();
            final float targetLimit = dataInput.readFloat();
            final byte activeFlag = dataInput.readByte();
            final boolean isActive = activeFlag != 0;
            dataManager.saveLimits(key, (short) typeId, minLimit, maxLimit, targetLimit, isActive, false, group);
        }

        dataInput.close();
    }

    private void notifyProgress(String message) {
        connectScreen.setMessage(message);
    }
}
