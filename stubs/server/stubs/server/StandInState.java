/*
 * Part of the web service stand-in (stubs/server), a test-side replacement for the company's web
 * service that the HolosDrivers app talks to. Not the real service and not part of the app.
 * This file holds the stand-in's in-memory state: what the app's writes have recorded.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * State kept in memory, as tables of rows: table name, then row key, then field name to value.
 * A write stores its row under a key built from what identifies it, so a resent write replaces
 * its own row instead of adding one (the app resends queued rows until it gets OK).
 *
 * Tables (key: fields):
 * activation (device|note|imei: device, program, note, imei) - activation requests;
 * login (device: operator, vehicle, km, trailer, version) - the device's last shipment list read;
 * vehicleKm (plate: km) - last km known for each vehicle;
 * work (speId|event|time: speId, event, time, lat, lon, device) - start/end/cancel of work;
 * confirm (speId: the outcome fields of the confirmation);
 * noteAnswer (speId|noteCode: confirmed, reason);
 * accessory (speId|accId: qty, description, value);
 * time (speId|opType: newTime, button, phone) - mandatory-time and pre-call answers;
 * load (speId: loaded, reason, note) - loaded / not loaded flag;
 * package (speId|barcode: state) - package scans (1 read, 2 not of the shipment, 4 not found);
 * docRead (speId|prog: device);
 * brd (brd code: the vehicle sheet fields changed at start/end of day);
 * refuel (device|vehicle|km: fuel, cost); endApp (device|km: fuel, cost);
 * gps (device|time|speId|event: lat, lon, speed, accuracy, operator, altitude);
 * msgDelivered (msgId|device: seq) and speRead (device: seq) - for messages asking a reload;
 * msgAnswer (msgId or 0|text: text) - answers to messages;
 * assignment (speId: operator) - shipments given to a corrispondente;
 * upload (file name: via, size or FTP command) - files received by the zip route and by FTP.
 */
public final class StandInState {

    private final Map<String, Map<String, Map<String, String>>> tables = new TreeMap<>();
    private final List<String> requests = new ArrayList<>();
    private long seq;

    /** Stores the row under its key, replacing a previous row with the same key. */
    synchronized void put(String table, String key, Map<String, String> row) {
        tables.computeIfAbsent(table, t -> new LinkedHashMap<>()).put(key, new LinkedHashMap<>(row));
    }

    /** Adds the fields to the row under its key, keeping the fields not given. */
    synchronized void merge(String table, String key, Map<String, String> fields) {
        tables.computeIfAbsent(table, t -> new LinkedHashMap<>())
                .computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(fields);
    }

    /** A copy of the row, or null when there is none. */
    public synchronized Map<String, String> row(String table, String key) {
        Map<String, Map<String, String>> rows = tables.get(table);
        Map<String, String> row = rows == null ? null : rows.get(key);
        return row == null ? null : new LinkedHashMap<>(row);
    }

    /** A copy of the whole table (empty when nothing was written to it). */
    public synchronized Map<String, Map<String, String>> table(String table) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        Map<String, Map<String, String>> rows = tables.get(table);
        if (rows != null) {
            for (Map.Entry<String, Map<String, String>> entry : rows.entrySet()) {
                copy.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
            }
        }
        return copy;
    }

    /** Every request received, in order, as "command params" (params joined by §). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Records a request and returns its sequence number. */
    synchronized long logRequest(String line) {
        requests.add(line);
        return ++seq;
    }
}
