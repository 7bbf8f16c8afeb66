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
    private ActivityRecordStore sessionStore;
    private PersonalProfile planStore;
    private ActivityTable activityStore;
    private ConnectScreen progressListener;
    private byte mode;
    private static final String[] sourceNames;
    private static final String[] defaultNames;
    private Hashtable shortIds;
    private boolean cancelled;

    static {
        sourceNames = new String[] {"M&W"};
        defaultNames = new String[] {""};
    }

    public UploadTask(AppController controller, ActivityRecordStore sessionStore, PersonalProfile planStore, ActivityTable activityStore, ConnectScreen progressListener, byte mode) {
        
        this.controller = controller;
        this.sessionStore = sessionStore;
        this.planStore = planStore;
        this.activityStore = activityStore;
        this.progressListener = progressListener;
        this.cancelled = false;
        this.mode = mode;
    }

    public final void run() {
        upload();
    }

    public final void cancel() {
        cancelled = true;
    }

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

            if (responseCode == 200) {
                
                byte[] response = UploadTask.readResponse(connection);
                notifyProgress("Decrypting response from server");
                byte[] decrypted = encryptor.decrypt(response);

                if (cancelled) {
                    return;
                }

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
            
            message = "Connection cancelled\n";

        } catch (Exception e) {
            
            message = "An error occurred. Please try again.\n";
        }

        controller.showConnectResult(message);
    }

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

    private static byte[] readResponse(HttpConnection connection) throws IOException {

        DataInputStream inputStream = null;
        inputStream = connection.openDataInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while (true) {

            int b;
            b = inputStream.read();

            if (b == -1) {
                break;
            }

            baos.write(b);
        }

        byte[] result = null;
        result = baos.toByteArray();

        return result;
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

    private byte[] buildPayload(byte mode) {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(outputStream);
        ByteArrayOutputStream sectionStream = null;
        DataOutputStream sectionData = null;
        byte sectionCount = 0;

        try {

            sectionStream = new ByteArrayOutputStream();
            sectionData = new DataOutputStream(sectionStream);

            byte sectionCategory = 0;
            byte[] sectionBytes;

            if (mode == 0) {

                sectionBytes = buildPlanSection((byte) 0, true, sectionCategory);

                if (writeSection(sectionBytes, sectionData, (byte) 1)) {
                    ++sectionCount;
                }

                if (cancelled) {
                    return null;
                }

                sectionBytes = buildActivitySection((byte) 1, sectionCategory);

                if (writeSection(sectionBytes, sectionData, (byte) 6)) {
                    ++sectionCount;
                }

                sectionBytes = buildPlanSection((byte) 3, false, sectionCategory);

                if (writeSection(sectionBytes, sectionData, (byte) 7)) {
                    ++sectionCount;
                }

                sectionBytes = buildTargetSection((byte) 1);

                if (writeSection(sectionBytes, sectionData, (byte) 9)) {
                    ++sectionCount;
                }

                sectionBytes = buildActivitySection((byte) 0, sectionCategory);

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

    private static boolean writeSection(byte[] sectionBytes, DataOutputStream dataOutput, byte sectionCategory) throws IOException {

        boolean sectionWritten = false;
        
        if (sectionBytes != null) {
            dataOutput.writeByte(sectionCategory);
            final int sectionLength = sectionBytes.length;
            dataOutput.writeInt(sectionLength);
            dataOutput.write(sectionBytes, 0, sectionLength);
            sectionWritten = true;
        }

        return sectionWritten;
    }

    private byte[] buildUserInfo() throws IOException {

        String[] userInfo = sessionStore.loadClinic();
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

    private byte[] buildPlanSection(byte nutritionLevelCategory, boolean stepsCategory, int stepLevelCategory) throws IOException {
        
        activityStore.reset();
        planStore.reset();
        sessionStore.loadValueSeries(nutritionLevelCategory, stepsCategory, stepLevelCategory);
        byte[] sectionBytes = null;
        int[] timeIntervals = null;
        float[][] activityPlans = null;

        if (stepsCategory) {

            timeIntervals = planStore.rowKeys;
            activityPlans = planStore.rowValues;

        } else {

            timeIntervals = activityStore.seriesDays;
            activityPlans = activityStore.matrix;

        }

        if (timeIntervals != null && activityPlans != null) {

            final byte timeIntervalCount = (byte) timeIntervals.length;
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
            dataOutput.writeByte(timeIntervalCount);

            final byte activityCount = (byte) activityPlans[0].length;

            for (byte timeIndex = 0; timeIndex < timeIntervalCount; timeIndex++) {

                dataOutput.writeInt(timeIntervals[timeIndex]);
                dataOutput.writeByte(activityCount);

                for (byte activityIndex = 0; activityIndex < activityCount; activityIndex++) {
                    dataOutput.writeFloat(activityPlans[timeIndex][activityIndex]);
                }
            }

            sectionBytes = byteArrayOutput.toByteArray();
        }

        return sectionBytes;
    }

    private byte[] buildActivitySection(byte stepsCategory, int stepLevelCategory) throws IOException {

        activityStore.reset();
        shortIds = new Hashtable();
        byte locationStaffCategory = -1;

        if (stepsCategory == 1) {
            locationStaffCategory = 1;
        }

        sessionStore.loadActivities(stepsCategory, stepLevelCategory);
        final int[] timeIntervals;
        timeIntervals = activityStore.dayStamps;
        final short[] activityIds;
        activityIds = activityStore.rowIds;
        byte[] sectionBytes = null;

        if (timeIntervals != null && activityIds != null) {

            final byte timeIntervalCount = (byte) timeIntervals.length;
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
            dataOutput.writeByte(timeIntervalCount);

            for (byte timeIndex = 0; timeIndex < timeIntervalCount; ++timeIndex) {

                sessionStore.loadActivityDetails(timeIndex, stepsCategory, shortIds);
                final short rowSize = (short) activityStore.entryTimes.length;
                dataOutput.writeInt(timeIntervals[timeIndex]);
                dataOutput.writeShort(rowSize);

                for (short rowIndex = 0; rowIndex < rowSize; ++rowIndex) {

                    if (stepsCategory == 1) {

                        dataOutput.writeFloat(activityStore.energies[rowIndex]);
                        dataOutput.writeFloat(activityStore.durations[rowIndex]);
                        dataOutput.writeFloat(activityStore.distances[rowIndex]);
                        dataOutput.writeInt(activityStore.entryTimes[rowIndex]);
                        dataOutput.writeShort(activityStore.stepIds[rowIndex]);
                        dataOutput.writeByte(locationStaffCategory);

                    } else if (stepsCategory == 0) {

                        dataOutput.writeUTF(activityStore.medicationNames[rowIndex]);
                        dataOutput.writeFloat(activityStore.dosages[rowIndex]);
                        dataOutput.writeByte(activityStore.dosageUnits[rowIndex]);
                        dataOutput.writeInt(activityStore.entryTimes[rowIndex]);

                    }
                }
            }

            sectionBytes = byteArrayOutput.toByteArray();
        }

        final Enumeration keys = shortIds.keys();

        while (keys.hasMoreElements()) {

            final Short elementKey;
            elementKey = (Short) keys.nextElement();
            elementKey.shortValue();
        }

        return sectionBytes;
    }

    private byte[] buildTargetSection(byte category) throws IOException {

        byte[] sectionBytes = null;
        sessionStore.saveUserActivity("", 0, category, false, false, true);
        String[] activityNames = activityStore.matchNames;
        short[] activityIds = activityStore.matchIds;

        if (activityNames != null && activityNames.length != 0) {

            Hashtable<Object, Object> hashtable = new Hashtable<Object, Object>();

            for (byte index = 0; index < activityIds.length; ++index) {

                final Short elementKey = new Short(activityIds[index]);

                if (shortIds.get(elementKey) != null) {

                    hashtable.put(elementKey, activityNames[index]);
                }
            }

            byte timeIntervalCount;
            timeIntervalCount = (byte) hashtable.size();

            if (timeIntervalCount > 0) {

                ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
                dataOutput.writeByte(timeIntervalCount);

                final Enumeration keys = hashtable.keys();

                while (keys.hasMoreElements()) {

                    Object elementKey = keys.nextElement();
                    dataOutput.writeInt(((Short) elementKey).shortValue());
                    dataOutput.writeUTF((String) hashtable.get(elementKey));
                }

                sectionBytes = byteArrayOutput.toByteArray();
            }
        }

        return sectionBytes;
    }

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

                        if (sectionSize < 0 || sectionSize > dataInput.available()) {
                            return errorMessage;
                        }

                        buffer = new byte[sectionSize];

                        int bytesRead;

                        bytesRead = dataInput.read(buffer, 0, sectionSize);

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

    private void applyPlan(byte[] section, byte nutritionLevelIndex) throws IOException {

        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(section));
        String planName = dataInput.readUTF();
        int pedometerValue = dataInput.readInt();
        int heartRateValue = dataInput.readInt();
        int lightActivityTime = dataInput.readInt();
        byte activityCount = dataInput.readByte();
        String[] activityNames = new String[activityCount];

        for (byte index = 0; index < activityCount; index++) {
            activityNames[index] = dataInput.readUTF().trim();
        }

        sessionStore.savePlan(planName, activityNames, pedometerValue, heartRateValue, lightActivityTime, nutritionLevelIndex);
        dataInput.close();
    }

    private void applyLimits(byte[] section, byte stepsIndex, byte activityCount) throws IOException {

        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(section));
        int timeOfDay = dataInput.readInt();
        int timeIntervalCount;

        if (timeOfDay > activityCount) {
            timeOfDay = activityCount;
        }

        for (timeIntervalCount = 0; timeIntervalCount < timeOfDay; ++timeIntervalCount) {

            int hour = dataInput.readInt();
            final int minute = dataInput.readInt();

            if (stepsIndex == 3) {
                hour--;
            }

            final float minLimit = dataInput.readFloat();
            final float maxLimit = dataInput.readFloat();
            final float value = dataInput.readFloat();
            final byte activityType = dataInput.readByte();
            final boolean isActive = activityType != 0;
            sessionStore.saveLimits(hour, (short) minute, minLimit, maxLimit, value, isActive, false, stepsIndex);
        }

        dataInput.close();
    }

    private void notifyProgress(String message) {
        progressListener.setMessage(message);
    }
}
