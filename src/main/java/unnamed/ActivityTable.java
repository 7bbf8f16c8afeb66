package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads activity catalog data from resource files.
 *
 * <p>Resource files ({@code /<prefix><group>.txt}) are caret-delimited
 * ({@code ^}): e.g. {@code id^name^extra...}. In <em>activity</em> mode
 * (type&nbsp;1) indexes are built from {@code activity_group.txt} and
 * data is loaded by parsing individual entity files.</p>
 */
public final class ActivityTable {
    public static final String[] metricNames = new String[]{"Calories Burned", "Duration", "Distance"};
    public static final String[] metricUnits = new String[]{"kcal", "mins", "m"};
    public short[] matches;
    public String[] medicationNames;
    public String[] names;
    public String summary;
    public short selectedRow;
    public int planStartDay;
    public int savedDay;
    public String selectedName;
    public short selectedTypeId;
    public String planTitle;
    public float[] amounts;
    public String[] matchNames;
    public String[] activityNames;
    public byte[] dosageUnits;
    public short[] ranks;
    public short[] limitKeys;
    public byte distanceUnit;
    public byte[] distanceUnits;
    public float[] limitMins;
    public int[] entryTimes;
    public float[] seriesValues;
    public short selectedId;
    public short[] entryCounts;
    public boolean[] limitsEnabled;
    public byte planDayCount;
    public int[] seriesDays;
    public float[] dosages;
    public int[] planValidity;
    public short[] keyIds;
    public int[] dayStamps;
    public short[] limits;
    public short editIndex;
    private ResourceContext host;
    private String lastFilter;
    public short cursor;
    public short[] matchIds;
    public float[] limitTargets;
    public int position = 0;
    public float[] distances;
    public short[] limitTypeIds;
    public short[] rowIds;
    public float[] limitMaxes;
    public short[] idList;
    public float[] durations;
    public short[] typeIds;
    public ActivityRecordStore store;
    public float[] metValues;
    public float[] dayTotals;
    public short[] stepIds;
    public byte[] rawBytes;
    public short[] activityIds;
    public float[] energies;
    public float[][] matrix;
    public short[] sequence;

    public ActivityTable(ResourceContext resources) {
        host = resources;
        activityNames = new String[22];
        activityIds = new short[22];

        host.getClass();
        distanceUnit = 1;

        distanceUnits = new byte[]{1, 2, 5, 6};
        loadGroupFile("activity_group", "", (short) 0, (short) 22);
        System.gc();
    }

    /**
     * Looks up the numeric ID for an activity by name, then loads that
     * activity's entity data.
     *
     * @param name activity name to search for
     * @return name-list array of loaded activities
     */
    public final String[] loadByName(String name) {
        short type = 0;
        for (short i = 0; i < activityNames.length; i++) {
            if (activityNames[i].equals(name)) {
                type = activityIds[i];
                break;
            }
        }
        return loadRows("activity", type, (short) -1, (short) 150, null, (byte) 1);
    }

    /**
     * Reads the activity group file and populates the {@code activityNames}
     * and {@code activityIds} arrays.
     */
    private void loadGroupFile(String prefix, String suffix, short offset, short limit) {
        StringBuffer sb;
        (sb = new StringBuffer()).append("/");
        sb.append(prefix);
        sb.append(suffix);
        sb.append(".txt");
        InputStream is = getClass().getResourceAsStream(sb.toString());
        sb.delete(0, sb.length());
        short idx = 0;
        try {
            int ch;
            while ((ch = is.read()) != -1 && idx < limit) {
                if (ch != 13 && ch != 10) sb.append((char) ch);
                if (ch == 10) {
                    String line = sb.toString();
                    int i1 = line.indexOf(94);
                    int i2 = line.indexOf(94, i1 + 1);

                    if (prefix.equals("activity_group")) {
                        activityIds[idx + offset] =
                                Short.parseShort(line.substring(0, i1));
                        activityNames[idx + offset] = line.substring(i1 + 1, line.length());
                    }
                    idx++;
                    sb.delete(0, sb.length());
                }
            }
            is.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Counts, per activity group, the activities whose name contains
     * {@code filter} and returns the {@code "label(count)"} list.
     */
    public final String[] loadSubset(String filter) {
        return buildIndex(filter, (byte) 1, activityIds, activityNames, null, (byte) 3, "activity");
    }

    /**
     * Looks up the name of a single entity by its {@code id}.
     *
     * <ul>
     *   <li>If {@code id >= 0}, loads the entity data from the resource
     *       file and returns its name field.</li>
     *   <li>If {@code id < 0} and {@code scope != -2}, searches the
     *       {@code matchIds}/{@code matchNames} cache, reloading it first
     *       when it is missing or {@code refresh} is set.</li>
     *   <li>Otherwise returns the empty string.</li>
     * </ul>
     *
     * @param id       entity row ID
     * @param scope    type identifier passed to {@code loadRows}
     * @param remember if set, the result is also stored in {@code summary}
     * @param kind     1 = activity mode
     * @param refresh  forces the cache to be reloaded
     * @return the entity name string
     */
    public final String lookupName(short id, short scope, boolean remember, byte kind, boolean refresh) {
        String result = "";
        String prefix = "";

        if (kind == 1) prefix = "activity";

        boolean flag = true;
        if (scope == -2)
            flag = false;

        if (id >= 0) {
            String[] data;

            if ((data = loadRows(prefix, scope, id, (short) 150, null, kind)) != null && data.length > 0) {
                result = data[0];
            }
        } else if (flag) {
            if ((matchIds == null) || (matchNames == null) || refresh) {
                store.saveUserActivity("", 0, kind, false, false, true);
            }

            for (short i = 0; i < matchIds.length; i++) {
                if (matchIds[i] == id) {
                    result = matchNames[i];
                    break;
                }
            }
        }

        if (remember)
            summary = result;
        return result;
    }

    /**
     * Loads all entities belonging to the given type identifier.
     */
    public final String[] loadForType(byte type, byte mode) {
        short typeId = keyIds[type];

        String prefix = "";
        if (mode == 1) prefix = "activity";

        String[] keywords = lastFilter == "" ?
                null :
                ActivityTable.split(lastFilter, " ");

        String[] data = null;
        if (typeId == -1) {
            data = filterByNames(keywords, mode);
        } else {
            data = loadRows(prefix, typeId, (short) -1, (short) 150, keywords, mode);
        }

        return data;
    }

    /**
     * Performs the actual file I/O. Reads lines from the entity data file
     * and selects matching rows based on the given filters.
     */
    private String[] loadRows(String prefix, short typeId, short rowId, short limit,
                              String[] keywords, byte mode) {
        int n = 0;
        StringBuffer sb;
        if (mode == 1) n = 3;
        int fileKey = typeId - typeId % n;

        (sb = new StringBuffer()).append("/");
        sb.append(prefix);
        sb.append(fileKey);
        sb.append(".txt");

        InputStream is = getClass().getResourceAsStream(sb.toString());
        sb.delete(0, sb.length());

        Vector ids = new Vector();
        Vector names = new Vector();
        Vector compare1 = new Vector();
        Vector compare2 = new Vector();
        Vector compare3 = new Vector();
        try {
            int ch;

            while ((ch = is.read()) != -1 && names.size() < limit) {
                if (ch != 13 && ch != 10) sb.append((char) ch);
                if (ch == 10) {
                    String line = sb.toString();
                    int i1 = line.indexOf(94);
                    int i2 = line.indexOf(94, i1 + 1);
                    if (n == 1) i2 = line.length();
                    int i3 = line.indexOf(94, i2 + 1);
                    int i4 = line.indexOf(94, i3 + 1);

                    short type = 0;
                    if (mode == 1) {
                        type = Short.parseShort(line.substring(i3 + 1,
                                line.length()));
                    }
                    short id = Short.parseShort(line.substring(0, i1));
                    if (type == typeId && (rowId == -1 || rowId == id)) {
                        if (keywords == null || ActivityTable.containsAll(line.substring(i1 + 1, i2), keywords)) {
                            ids.addElement(line.substring(0, i1));
                            names.addElement(line.substring(i1 + 1, i2));
                            if (mode == 1) {
                                compare2.addElement(line.substring(i2
                                        + 1, i3));
                            } else {
                                if (n != 1) {
                                    compare1.addElement(line.substring(
                                            i3 + 1, i4));
                                    compare3.addElement(line.substring(
                                            i4 + 1, line.length()));
                                }
                            }
                            if (rowId != -1) break;
                        }
                    }
                    sb.delete(0, sb.length());
                }
            }
            is.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        int count;
        if ((count = names.size()) == 0)
            return null;
        this.names = new String[count];
        idList = new short[count];
        if (mode == 1) {
            metValues = new float[count];
        } else {
            if (n != 1) {
                ranks = new short[count];
                limits = new short[count];
            }
        }
        typeIds = new short[1];
        typeIds[0] = typeId;
        for (short i=0; i<this.names.length; i++) {
            idList[i] =
                    Short.parseShort((String) ids.elementAt(i));
            this.names[i] = (String) names.elementAt(i);
            if (mode == 1) {
                metValues[i] =
                        Float.parseFloat((String) compare2.elementAt(i));
            } else {
                if (n != 1) {
                    ranks[i] =
                            Short.parseShort((String) compare1.elementAt(i));
                    limits[i] =
                            Short.parseShort((String) compare3.elementAt(i));
                }
            }
        }
        return this.names;
    }

    /**
     * If {@code typeIds.length == 1}, returns {@code typeIds[0]}; otherwise
     * returns {@code typeIds[row]}. Returns {@code 0} if nothing was loaded.
     */
    public final short getTypeId(short row) {
        short result = 0;
        if (typeIds != null) {
            if (typeIds.length == 1) row = 0;
            result = typeIds[row];
        }
        return result;
    }

    /**
     * Filters the current {@code names} list against {@code filter}
     * and stores the indices of the matches in {@code matches}.
     */
    public final String[] filterNames(String filter, byte mode) {
        String[] kwFilter = split(filter, " ");

        Vector types = new Vector();
        Vector types2 = new Vector();

        /* Choose which source array to filter */
        String[] source = null;
        if (mode == 1)
            source = names;

        for (short i = 0; i < source.length; i++) {
            if (containsAll(source[i], kwFilter)) {
                types.addElement(new Short(i));
                types2.addElement(source[i]);
            }
        }

        int count = types.size();
        matches = new short[count];
        String[] result = new String[count];
        for (short i = 0; i < matches.length; i++) {
            matches[i] = ((Short) types.elementAt(i)).shortValue();
            result[i] = (String) types2.elementAt(i);
        }
        return result;
    }

    /**
     * Scans the data files of the given groups and finds entries whose
     * name contains every keyword of the filter. Counts matches per group
     * key and returns a list of {@code "label(count)"} strings.
     *
     * @param filter   search filter, space-delimited keywords
     * @param prefix   1 = activity mode; any other value matches nothing
     * @param ids      group IDs
     * @param labels   labels parallel to {@code ids}
     * @param mode     optional bytes parallel to {@code ids}, copied into {@code rawBytes}
     * @param step     number of groups stored per data file
     * @param path     resource path prefix for data files
     * @return formatted {@code "label(count)"} strings for each non-empty key
     */
    private String[] buildIndex(String filter, byte prefix, short[] ids,
                                String[] labels, byte[] mode, byte step,
                                String path) {
        int range;
        lastFilter = filter;
        String[] keywords = ActivityTable.split(filter, " ");
        int fileKey;
        Hashtable table = new Hashtable();
        Hashtable table2 = new Hashtable();
        StringBuffer sb = new StringBuffer();

        for (short i = 0; i < ids.length; i++) {
            if (prefix != 1)
                continue;
            Short type;
            // skip groups whose data file has already been scanned
            if (table.containsKey(type = new Short(ids[i])))
                continue;
            fileKey = range = ids[i] - ids[i] % step;
            Short specificType = null;

            if (!table.containsKey(type)) table.put(type, new Short((short) range));
            sb.delete(0, sb.length());
            sb.append("/");
            sb.append(path);
            sb.append(fileKey);
            sb.append(".txt");

            String filename = sb.toString();
            System.out.println(new StringBuffer().append("file name: ")
                    .append(filename).toString());

            InputStream is = getClass().getResourceAsStream(filename);

            sb.delete(0, sb.length());

            try {
                int ch;

                while ((ch = is.read()) != -1) {
                    if (ch != 13 && ch != 10) sb.append((char) ch);
                    if (ch == 10) {
                        String line = sb.toString();
                        int i1 = line.indexOf(94);
                        int i2;
                        if (step == 1) i2 = line.length();
                        else i2 = line.indexOf(94, i1 + 1);
                        int i3 = line.indexOf(94, i2 + 1);
                        int i4 = line.indexOf(94, i3 + 1);

                        specificType = null;
                        if (prefix == 1) {
                            specificType = new Short(
                                    Short.parseShort(line.substring(i3 + 1,
                                            line.length())));
                        }
                        String name = line.substring(i1 + 1, i2);
                        if (!table.containsKey(specificType))
                            table.put(specificType, new Short((short) range));

                        if (ActivityTable.containsAll(name, keywords)) {
                            Object obj;
                            if ((obj = table2.get(specificType)) == null)
                                table2.put(specificType, new Short((short) 1));
                            else {
                                short num = (short) (((Short) obj)
                                        .shortValue() + 1);
                                table2.put(specificType, new Short(num));
                            }
                        }
                        sb.delete(0, sb.length());
                    }
                }
                is.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        int count = table2.size();
        keyIds = new short[count];
        String[] tags = new String[count];
        if (mode != null) rawBytes = new byte[count];
        short idx = 0;

        for (Enumeration e = table2.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            short value = ((Short) key).shortValue();
            keyIds[idx] = value;

            for (short i = 0; i < labels.length; i++) {
                if (ids[i] != value) continue;
                if (mode != null) rawBytes[idx] = mode[i];
                StringBuffer tagBuf;
                (tagBuf = new StringBuffer()).append(labels[i]);
                tagBuf.append("(");
                tagBuf.append(table2.get(key));
                tagBuf.append(")");
                tags[idx] = tagBuf.toString();
                break;
            }
            idx++;
        }
        return tags;
    }

    /**
     * Returns {@code true} if every {@code keyword} (case-insensitive)
     * appears as a substring of {@code line}.
     */
    private static boolean containsAll(String line, String[] keywords) {
        boolean result = true;

        line = line.toLowerCase();
        for (short i = 0; i < keywords.length; i++) {
            if (line.indexOf(keywords[i].toLowerCase()) == -1) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Caches {@code row} in {@code selectedRow} and returns
     * {@code metValues[row]} if {@code activityId >= 0} and data was loaded.
     */
    public final float getValue(byte row, short activityId) {
        selectedRow = row;
        float result = 0;
        if (activityId >= 0) if (metValues != null)
            result = metValues[row];
        return result;
    }

    /**
     * Fetches a single metric value by activity ID and type ID.
     * Returns {@code 0} if data was not loaded.
     */
    public final float loadValue(short activityId, short typeId) {
        float result = 0;
        if (activityId >= 0) {
            // An id with no row leaves metValues from the previous load, so 0 is kept then.
            if ((loadRows("activity", typeId, activityId, (short) 150, null, (byte) 1) != null)
                    && (metValues != null) && (metValues.length == 1)) {
                result = metValues[0];
            }
        }
        return result;
    }

    /**
     * Reloads the {@code matchIds}/{@code matchNames} cache and keeps the
     * entries whose name contains every keyword in {@code filter}.
     */
    private String[] filterByNames(String[] filter, byte mode) {
        String[] temp = null;
        short count = 0;
        names = null;
        idList = null;
        store.saveUserActivity("", 0, mode, false, false, true);
        if (matchNames != null) {
            int num = matchNames.length;
            temp = new String[num];
            short[] temp2 = new short[num];

            for (short i = 0; i < num; i++) {
                if (containsAll(matchNames[i], filter)) {
                    temp[count] = matchNames[i];
                    temp2[count] = matchIds[i];
                    count++;
                }
            }
            names = new String[count];
            idList = new short[count];
            for (short i = 0; i < count; i++) {
                names[i] = temp[i];
                idList[i] = temp2[i];
            }
        }
        return names;
    }

    /**
     * Splits {@code text} into a {@link Vector} using {@code delim} as the
     * separator and returns a {@code String[]}.
     */
    private static String[] split(String text, String delim) {
        Vector tokens = new Vector();

        int i = text.indexOf(delim);
        while (i >= 0) {
            tokens.addElement(text.substring(0, i));
            text = text.substring(i + delim.length());
            i = text.indexOf(delim);
        }
        tokens.addElement(text);

        String[] result = new String[tokens.size()];
        if (tokens.size() > 0) {
            for (int j = 0; j < tokens.size(); j++) {
                result[j] = (String) tokens.elementAt(j);
            }
        }
        return result;
    }

    /**
     * Resets all instance fields to their default state and requests GC.
     */
    public final void reset() {
        keyIds = null;
        names = null;
        idList = null;
        selectedRow = 0;
        ranks = null;
        limits = null;
        amounts = null;
        typeIds = null;
        lastFilter = "";
        cursor = 0;
        dayStamps = null;
        entryCounts = null;
        rowIds = null;
        seriesDays = null;
        seriesValues = null;
        editIndex = 0;
        summary = "";
        energies = null;
        durations = null;
        entryTimes = null;
        stepIds = null;
        sequence = null;
        position = 0;
        limitKeys = null;
        limitTypeIds = null;
        limitMins = null;
        limitMaxes = null;
        limitTargets = null;
        limitsEnabled = null;
        matchNames = null;
        matchIds = null;
        planValidity = null;
        planTitle = "";
        planStartDay = 0;
        planDayCount = 0;
        matches = null;
        selectedName = null;
        selectedId = 0;
        selectedTypeId = 0;
        rawBytes = null;
        medicationNames = null;
        dosages = null;
        dosageUnits = null;
        savedDay = 0;
        System.gc();
    }
}
