/*
 * Reads the serving cell's identity and position from the TelephonyManager and turns them into
 * JSON records. The constructor registers a CellStateListener and keeps the TelephonyManager only
 * when the permission check passes, so telephony is null otherwise. The getters call
 * updateCellInfo while the collected flag is false and otherwise return cached fields;
 * getCellInfoString sets that flag on CDMA phones. buildCellJson combines the serving cell with
 * the id/signal pairs from getNeighborCellIds, and each successful CDMA read appends a CellInfo to
 * cellHistory.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import cn.jpush.android.util.DeviceHelper;
import cn.jpush.android.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CellInfoCollector {
    private int baseStationId;
    /**
     * Once true, the lazy getters stop refreshing and return cached values; in this class only
     * getCellInfoString sets it.
     */
    boolean collected;
    private String cellInfoString;
    /**
     * Gains one CellInfo per successful CDMA read and is never trimmed here.
     */
    private ArrayList<CellInfo> cellHistory = new ArrayList<>();
    private int cellId;
    private double latitude;
    private int lac;
    private boolean located;
    private double longitude;
    private int mcc;
    private int mnc;
    private PhoneStateListener listener;
    private int networkId;
    private boolean gsm;
    /**
     * Used by getNeighborCellIds as the serving cell's signal value; package-visible and not
     * assigned in this class.
     */
    int serviceState;
    private int systemId;
    private TelephonyManager telephony;

    private static final String[] strings;

    // Decodes the obfuscated string constants
    static {
        // Each string is XOR-ed with the keys 'c', 'L', 17, 98 and ';', chosen by character
        // position modulo 5. Entry 12 is the permission checked by the constructor, 13 is the
        // system service name, and the others are JSON keys, reflective method names and the CDMA
        // cell type.
        String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int i = 0;
            do {
                char c2;
                switch (i % 5) {
                    case 0:
                        c2 = 'c';
                        break;
                    case 1:
                        c2 = 'L';
                        break;
                    case 2:
                        c2 = 17;
                        break;
                    case 3:
                        c2 = 98;
                        break;
                    default:
                        c2 = ';';
                        break;
                }
                chars[i] = (char) (chars[i] ^ c2);
                i++;
            } while (i < length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    public CellInfoCollector(Context context) {
        if (DeviceHelper.hasPermission(context, strings[12])) {
            this.listener = new CellStateListener(this);
            this.telephony = (TelephonyManager) context.getSystemService(strings[13]);
            // 18 is PhoneStateListener.LISTEN_CELL_LOCATION (16) combined with
            // LISTEN_SIGNAL_STRENGTH (2).
            this.telephony.listen(this.listener, 18);
        }
    }

    private int getCellId() {
        if (!this.collected) {
            updateCellInfo();
        }
        return this.cellId;
    }

    /**
     * Clears gsm, located, cellId, lac, mcc and mnc first so a failed read cannot leave stale
     * values. Base station, system and network ids and the coordinates are not cleared and keep
     * their previous values.
     */
    private void updateCellInfo() {
        this.gsm = false;
        this.located = false;
        this.cellId = 0;
        this.lac = 0;
        this.mcc = 0;
        this.mnc = 0;
        CellLocation cellLocation = this.telephony == null ? null : this.telephony.getCellLocation();
        if (cellLocation != null) {
            if (this.telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && (cellLocation instanceof GsmCellLocation)) {
                this.gsm = true;
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                int tempCellId = gsmCellLocation.getCid();
                // A cid that is not positive or equals 65535 counts as unknown and leaves cellId
                // at 0, and getNeighborCellIds then returns an empty array.
                if (tempCellId > 0 && tempCellId != 65535) {
                    this.cellId = tempCellId;
                    this.lac = gsmCellLocation.getLac();
                }
            }
            try {
                String operator = this.telephony.getNetworkOperator();
                int length = operator.length();
                // An operator such as "46000" gives mcc 460 and mnc 0; a string of any other
                // length leaves both at 0.
                if (length == 5) {
                    this.mcc = Integer.parseInt(operator.substring(0, 3));
                    this.mnc = Integer.parseInt(operator.substring(3, length));
                }
                if (this.telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    if (cellLocation instanceof CdmaCellLocation) {
                        CdmaCellLocation location = (CdmaCellLocation) cellLocation;
                        if (location != null) {
                            // CDMA base station coordinates come in quarter arc-seconds
                            this.latitude = ((double) location.getBaseStationLatitude()) / 14400.0d;
                            // 14400 is 4 × 3600 quarter arc-seconds per degree, so a raw latitude
                            // of 576000 becomes 40.0 degrees.
                            this.longitude = ((double) location.getBaseStationLongitude()) / 14400.0d;
                            this.systemId = location.getSystemId();
                            this.baseStationId = location.getBaseStationId();
                            this.networkId = location.getNetworkId();
                            String systemIdText = "" + this.systemId;
                            Logger.reset();
                            String baseStationIdText = "" + this.baseStationId;
                            Logger.reset();
                            String networkIdText = "" + this.networkId;
                            Logger.reset();
                            CellInfo info = new CellInfo();
                            info.setCellId(this.baseStationId);
                            info.setNetworkId(this.networkId);
                            info.setSystemId(this.systemId);
                            // Guards the substring, so an operator shorter than three characters
                            // leaves the record's mcc at 0.
                            if (operator != null && operator.length() >= 3) {
                                info.setMcc(Integer.parseInt(operator.substring(0, 3)));
                            }
                            info.setCellType(strings[5]);
                            this.cellHistory.add(info);
                            String cellIdText = "" + info.getCellId();
                            Logger.drain();
                            this.cellInfoString = info.toString();
                            this.located = true;
                            // Returns early so the reflective branch below runs only when the
                            // location is not a CdmaCellLocation.
                            return;
                        }
                        return;
                    }
                    // Reads the CDMA values by reflection when the location is not a CdmaCellLocation
                    Class cls = cellLocation.getClass();
                    // All five getters must exist and return Integer; otherwise the exception
                    // falls to the catch below. This path sets located but adds no CellInfo and
                    // does not update cellInfoString.
                    Method getBaseStationId = cls.getMethod(strings[1], new Class[0]);
                    Method getSystemId = cls.getMethod(strings[4], new Class[0]);
                    Method getNetworkId = cls.getMethod(strings[2], new Class[0]);
                    this.baseStationId = ((Integer) getBaseStationId.invoke(cellLocation, new Object[0])).intValue();
                    this.systemId = ((Integer) getSystemId.invoke(cellLocation, new Object[0])).intValue();
                    this.networkId = ((Integer) getNetworkId.invoke(cellLocation, new Object[0])).intValue();
                    Method getBaseStationLatitude = cls.getMethod(strings[0], new Class[0]);
                    Method getBaseStationLongitude = cls.getMethod(strings[3], new Class[0]);
                    this.latitude = (double) ((Integer) getBaseStationLatitude.invoke(cellLocation, new Object[0])).intValue();
                    this.longitude = (double) ((Integer) getBaseStationLongitude.invoke(cellLocation, new Object[0])).intValue();
                    this.located = true;
                }
            } catch (Exception e) {
                // A parse, reflection or cast failure lands here and keeps whatever fields were
                // already assigned.
                Logger.shutdown();
            }
        }
    }

    public final int getBaseStationId() {
        if (!this.collected) {
            updateCellInfo();
        }
        return this.baseStationId;
    }

    /**
     * Refreshes CDMA data unconditionally and marks the collector as collected on any CDMA phone,
     * even when no CdmaCellLocation is available. It returns null on non-CDMA phones and on any
     * exception, including a null telephony reached through getNetworkOperator.
     */
    public final String getCellInfoString() {
        CellLocation cellLocation = this.telephony == null ? null : this.telephony.getCellLocation();
        try {
            String operator = this.telephony.getNetworkOperator();
            int length = operator.length();
            if (length == 5) {
                this.mcc = Integer.parseInt(operator.substring(0, 3));
                this.mnc = Integer.parseInt(operator.substring(3, length));
            }
            if (this.telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                this.collected = true;
                if (!(cellLocation instanceof CdmaCellLocation)) {
                    return null;
                }
                CdmaCellLocation location = (CdmaCellLocation) cellLocation;
                if (location == null) {
                    return null;
                }
                this.latitude = ((double) location.getBaseStationLatitude()) / 14400.0d;
                this.longitude = ((double) location.getBaseStationLongitude()) / 14400.0d;
                this.systemId = location.getSystemId();
                this.baseStationId = location.getBaseStationId();
                this.networkId = location.getNetworkId();
                String systemIdText = "" + this.systemId;
                Logger.reset();
                String baseStationIdText = "" + this.baseStationId;
                Logger.reset();
                String networkIdText = "" + this.networkId;
                Logger.reset();
                CellInfo info = new CellInfo();
                info.setCellId(this.baseStationId);
                info.setNetworkId(this.networkId);
                info.setSystemId(this.systemId);
                // No length check here; a short operator throws before the record is added and the
                // method returns null.
                info.setMcc(Integer.parseInt(operator.substring(0, 3)));
                info.setCellType(strings[5]);
                this.cellHistory.add(info);
                String cellIdText = "" + info.getCellId();
                Logger.drain();
                this.cellInfoString = info.toString();
                return this.cellInfoString;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each of lac, mcc and mnc is read through its own collected check, so an uncollected instance
     * may refresh up to three times in addition to the refreshes inside getNeighborCellIds.
     */
    public final JSONArray buildCellJson() {
        JSONArray jsonArray = new JSONArray();
        int[] cellIds = getNeighborCellIds();
        int lac;
        int mcc;
        int mnc;
        if (this.collected) {
            lac = this.lac;
        } else {
            updateCellInfo();
            lac = this.lac;
        }
        if (this.collected) {
            mcc = this.mcc;
        } else {
            updateCellInfo();
            mcc = this.mcc;
        }
        if (this.collected) {
            mnc = this.mnc;
        } else {
            updateCellInfo();
            mnc = this.mnc;
        }
        if (cellIds == null || cellIds.length < 2) {
            // A lone serving id or an empty result falls back to one pair whose signal is -60,
            // which lies outside 0..31 and so is reported as 0.
            cellIds = new int[]{this.cellId, -60};
        }
        int i = 0;
        // Walks id/signal pairs; i stops at 0, 2 and 4, so at most three cells are emitted.
        while (i < cellIds.length && i <= 4) {
            int level = cellIds[i + 1];
            int signal = 0;
            // Converts a 0..31 ASU level to dBm, e.g. 15 → 2·15 − 113 = −83.
            if (level >= 0 && level <= 31) {
                signal = (level * 2) - 113;
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(strings[10], cellIds[i]);
                jsonObject.put(strings[8], (double) lac);
                jsonObject.put(strings[7], mcc);
                jsonObject.put(strings[6], mnc);
                jsonObject.put(strings[9], signal);
                jsonObject.put(strings[11], 0);
                jsonArray.put(jsonObject);
            } catch (Exception e) {
                // A failed put drops only that cell's entry; the loop continues.
                e.printStackTrace();
            }
            i += 2;
        }
        // After a located CDMA read, the neighbor array is discarded and replaced by a single
        // object parsed from the CellInfo text.
        if (isLocated()) {
            try {
                return new JSONArray().put(new JSONObject(getCellInfoString()));
            } catch (Exception e) {
                // If that text is null or not valid JSON, the neighbor-based array is returned
                // instead.
                return jsonArray;
            }
        }
        return jsonArray;
    }

    /**
     * Returns an empty array when no cell id is known and a one-element array of just the id when
     * there are no neighbors; otherwise it returns id/signal pairs.
     */
    public final int[] getNeighborCellIds() {
        int[] result;
        if (getCellId() == 0) {
            result = new int[0];
        } else {
            List<NeighboringCellInfo> neighbors = this.telephony.getNeighboringCellInfo();
            if (neighbors == null || neighbors.size() == 0) {
                result = new int[]{getCellId()};
            } else {
                // Pairs of cell id and signal strength, starting with the serving cell
                int[] tempResult = new int[((neighbors.size() * 2) + 2)];
                tempResult[0] = getCellId();
                tempResult[1] = this.serviceState;
                // Invalid neighbor cids are skipped, so the array is trimmed to count. For
                // example, three neighbors with one invalid give a length of 8 but a count of 6.
                int count = 2;
                for (NeighboringCellInfo info : neighbors) {
                    int tempCell = info.getCid();
                    if (tempCell > 0 && tempCell != 65535) {
                        tempResult[count] = tempCell;
                        count += 1;
                        tempResult[count] = info.getRssi();
                        count += 1;
                    }
                }
                result = new int[count];
                System.arraycopy(tempResult, 0, result, 0, count);
            }
        }
        return result;
    }

    public final boolean isLocated() {
        if (!this.collected) {
            updateCellInfo();
        }
        return this.located;
    }

    public final boolean isGsm() {
        if (!this.collected) {
            updateCellInfo();
        }
        return this.gsm;
    }

    public final float getSignalQuality() {
        // The neighbor lookup is made only for its refresh side effect, and its result is
        // discarded. The same constant is returned in every case.
        if (!isLocated() && isGsm()) {
            getNeighborCellIds();
        }
        return 1.0653532E09F;
    }
}
