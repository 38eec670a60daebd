/*
 * Stand-in for the MDG cloud relay and the thermostats behind it, which are not to be had. It
 * listens on loopback only, at a port of the caller's choosing; MdgNativeStandIn (the stand-in
 * library) dials it at the address in the system property "mdglib.relay". It does what the
 * library asks of the cloud: control connect and disconnect, routing a call to a peer by its
 * 64-hex id and protocol (to a simulated thermostat, or to another phone, which may accept or
 * refuse), "wifi-bootstrap" local calls to a thermostat in access-point mode, data both ways,
 * and pairing two phones with a one-time code.
 *
 * A simulated thermostat holds records by group and key, as the dominion protocol carries them.
 * When a call reaches it, it sends 0x00 and all its records (pressButton() sends them again, as
 * the device does once its button confirms a pairing); a section the app sends
 * ([type][group][key LE][length][value]) of type 0 stores the value, one of type 1 asks for it,
 * and either way the thermostat answers with the record ([group][key LE][length][value]).
 */
package com.obnefen.mdglib.standin;

import com.obnefen.mdglib.Hex;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RelayStandIn {
    private final ServerSocket server;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Call> incoming = new HashMap<>();
    private final Map<String, PhoneSession> otps = new HashMap<>();
    private final Timer timer = new Timer("relay-standin-timer", true);
    private final List<PhoneSession> sessions = new ArrayList<>();
    private int nextCallKey = 1;

    /** Starts the relay on 127.0.0.1 at the port (0: any free port). */
    public RelayStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    PhoneSession session = new PhoneSession(server.accept());
                    synchronized (RelayStandIn.this) {
                        sessions.add(session);
                    }
                    session.start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "relay-standin");
        accept.setDaemon(true);
        accept.start();
    }

    /** The value for the "mdglib.relay" setting. */
    public String getAddress() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public synchronized Thermostat addThermostat(String id) {
        Thermostat thermostat = new Thermostat(id);
        endpoints.put(id, thermostat);
        return thermostat;
    }

    /** True while a phone with this id is connected. */
    public synchronized boolean isPhoneConnected(String id) {
        return endpoints.get(id) instanceof PhoneSession;
    }

    public void close() throws IOException {
        server.close();
        timer.cancel();
        List<PhoneSession> open;
        synchronized (this) {
            open = new ArrayList<>(sessions);
        }
        for (PhoneSession session : open) {
            session.closeSocket();
        }
    }

    /** A party the relay routes to. Its methods run with the relay locked. */
    abstract class Endpoint {
        final String id;
        final List<Call> calls = new ArrayList<>();

        Endpoint(String id) {
            this.id = id;
        }

        /** A call for this party; it answers with accept or refuse, now or later. */
        abstract void offer(Call call);

        /** A call placed by this party got a routing state (1 connected, negative failed, 0 ended). */
        abstract void routed(Call call, int state);

        abstract void receive(Call call, byte[] data);

        void place(Call call, Endpoint callee) {
            if (callee == null || (callee instanceof Thermostat && !((Thermostat) callee).online)) {
                routed(call, -2);
                return;
            }
            call.callee = callee;
            calls.add(call);
            callee.offer(call);
        }

        void accept(Call call) {
            call.callee.calls.add(call);
            call.connected = true;
            call.caller.routed(call, 1);
            call.callee.connected(call);
        }

        void refuse(Call call) {
            calls.remove(call);
            call.caller.calls.remove(call);
            call.caller.routed(call, -3);
        }

        void connected(Call call) {
        }

        void send(Call call, byte[] data) {
            if (call.connected) {
                call.other(this).receive(call, data);
            }
        }

        void hangUp(Call call) {
            call.caller.calls.remove(call);
            if (call.callee != null) {
                call.callee.calls.remove(call);
            }
            if (call.connected) {
                call.connected = false;
                Endpoint other = call.other(this);
                if (other == call.caller) {
                    other.routed(call, 0);
                } else {
                    other.ended(call);
                }
            }
        }

        /** The caller ended a call this party had accepted. */
        void ended(Call call) {
        }

        void leaveAll() {
            for (Call call : new ArrayList<>(calls)) {
                hangUp(call);
            }
        }
    }

    class Call {
        final Endpoint caller;
        Endpoint callee;
        final String protocol;
        int callerId;
        int calleeId;
        boolean connected;

        Call(Endpoint caller, int callerId, String protocol) {
            this.caller = caller;
            this.callerId = callerId;
            this.protocol = protocol;
        }

        Endpoint other(Endpoint side) {
            return side == caller ? callee : caller;
        }

        int idFor(Endpoint side) {
            return side == caller ? callerId : calleeId;
        }
    }

    /** A phone connected through the stand-in library. */
    class PhoneSession extends Endpoint {
        private final Socket socket;
        private final Writer out;
        private final Thread reader;

        PhoneSession(Socket socket) throws IOException {
            super(null);
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            this.reader = new Thread(this::read, "relay-standin-phone");
            reader.setDaemon(true);
        }

        PhoneSession(PhoneSession hello, String id) {
            super(id);
            this.socket = hello.socket;
            this.out = hello.out;
            this.reader = null;
        }

        void start() {
            reader.start();
        }

        private void read() {
            PhoneSession phone = null;
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    String[] f = line.split(" ", -1);
                    synchronized (RelayStandIn.this) {
                        if (f[0].equals("HELLO")) {
                            phone = new PhoneSession(this, f[1]);
                            Endpoint old = endpoints.put(phone.id, phone);
                            if (old != null) {
                                old.leaveAll();
                            }
                            phone.write("CONTROL 2");
                        } else if (phone != null) {
                            phone.handle(f);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the phone is gone
            }
            synchronized (RelayStandIn.this) {
                sessions.remove(this);
                if (phone != null) {
                    final PhoneSession gone = phone;
                    gone.leaveAll();
                    endpoints.remove(gone.id, gone);
                    otps.values().removeIf(owner -> owner == gone);
                }
            }
            closeSocket();
        }

        private void handle(String[] f) {
            switch (f[0]) {
                case "CALL":
                    place(new Call(this, Integer.parseInt(f[1]), f[3]), endpoints.get(f[2]));
                    break;
                case "LOCAL":
                    place(new Call(this, Integer.parseInt(f[1]), f[3]), accessPoint(f[2]));
                    break;
                case "DATA": {
                    Call call = find(Integer.parseInt(f[1]));
                    if (call != null) {
                        send(call, MdgNativeStandIn.unhex(f[2]));
                    }
                    break;
                }
                case "CLOSE": {
                    Call call = find(Integer.parseInt(f[1]));
                    if (call != null) {
                        hangUp(call);
                    }
                    break;
                }
                case "ACCEPT": {
                    Call call = incoming.remove(f[1]);
                    if (call != null) {
                        call.calleeId = Integer.parseInt(f[2]);
                        accept(call);
                    }
                    break;
                }
                case "REJECT": {
                    Call call = incoming.remove(f[1]);
                    if (call != null) {
                        refuse(call);
                    }
                    break;
                }
                case "PAIRMODE":
                    pairingMode(this, Integer.parseInt(f[1]));
                    break;
                case "PAIRSTOP":
                    otps.values().removeIf(owner -> owner == this);
                    break;
                case "PAIR":
                    pair(this, f[1]);
                    break;
                default:
                    break;
            }
        }

        private Call find(int localId) {
            for (Call call : calls) {
                if (call.idFor(this) == localId) {
                    return call;
                }
            }
            return null;
        }

        @Override
        void offer(Call call) {
            String key = String.valueOf(nextCallKey++);
            incoming.put(key, call);
            write("INCOMING " + key + " " + call.caller.id + " " + call.protocol);
        }

        @Override
        void routed(Call call, int state) {
            String peer = state == 1 ? call.callee.id : "-";
            if (state == 0) {
                peer = call.callee.id;
            }
            write("ROUTE " + call.callerId + " " + state + " " + peer + " " + call.protocol);
        }

        @Override
        void receive(Call call, byte[] data) {
            write("DATA " + call.idFor(this) + " " + Hex.toHex(data, data.length));
        }

        @Override
        void ended(Call call) {
            write("ROUTE " + call.calleeId + " 0 " + call.caller.id + " " + call.protocol);
        }

        void pairingEvent(int status, int seconds, String otp, String peer) {
            write("PAIRING " + status + " 2 0 " + seconds + " " + (otp == null ? "-" : otp) + " " + (peer == null ? "-" : peer));
        }

        void write(String line) {
            try {
                synchronized (out) {
                    out.write(line + "\n");
                    out.flush();
                }
            } catch (IOException e) {
                // the reader notices
            }
        }

        void closeSocket() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }

    private Thermostat accessPoint(String id) {
        for (Endpoint endpoint : endpoints.values()) {
            if (endpoint instanceof Thermostat && ((Thermostat) endpoint).accessPoint
                    && (id.equals("-") || id.equals(endpoint.id))) {
                return (Thermostat) endpoint;
            }
        }
        return null;
    }

    private void pairingMode(PhoneSession owner, int seconds) {
        otps.values().removeIf(o -> o == owner);
        StringBuilder otp = new StringBuilder();
        SecureRandom random = new SecureRandom();
        while (otp.length() < 7) {
            otp.append(random.nextInt(10));
        }
        final String code = otp.toString();
        otps.put(code, owner);
        owner.pairingEvent(1, seconds, code, null);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (RelayStandIn.this) {
                    if (otps.remove(code, owner)) {
                        owner.pairingEvent(3, 0, code, null);
                    }
                }
            }
        }, seconds * 1000L);
    }

    private void pair(PhoneSession phone, String otp) {
        PhoneSession owner = otps.get(otp);
        if (owner == null || owner == phone) {
            phone.pairingEvent(4, 0, otp, null);
            return;
        }
        otps.remove(otp);
        owner.pairingEvent(2, 0, otp, phone.id);
        phone.pairingEvent(2, 0, otp, owner.id);
    }

    /** A simulated thermostat; see the top of the file. */
    public class Thermostat extends Endpoint {
        private final Map<Integer, byte[]> values = new LinkedHashMap<>();
        boolean online = true;
        boolean accessPoint;

        Thermostat(String id) {
            super(id);
        }

        public void put(int group, int key, byte[] value) {
            synchronized (RelayStandIn.this) {
                values.put((group << 16) | key, value);
            }
        }

        public byte[] get(int group, int key) {
            synchronized (RelayStandIn.this) {
                return values.get((group << 16) | key);
            }
        }

        /** An offline thermostat is not available to calls; going offline ends its calls. */
        public void setOnline(boolean online) {
            synchronized (RelayStandIn.this) {
                this.online = online;
                if (!online) {
                    leaveAll();
                }
            }
        }

        /** In access-point mode it answers local ("wifi-bootstrap") calls. */
        public void setAccessPoint(boolean accessPoint) {
            synchronized (RelayStandIn.this) {
                this.accessPoint = accessPoint;
            }
        }

        /** The user presses the thermostat's button: it sends all its records to its calls, unasked. */
        public void pressButton() {
            synchronized (RelayStandIn.this) {
                for (Call call : new ArrayList<>(calls)) {
                    send(call, records(new ByteArrayOutputStream()));
                }
            }
        }

        @Override
        void offer(Call call) {
            accept(call);
        }

        @Override
        void connected(Call call) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            send(call, records(out));
        }

        private byte[] records(ByteArrayOutputStream out) {
            for (Map.Entry<Integer, byte[]> e : values.entrySet()) {
                record(out, e.getKey() >> 16, e.getKey() & 0xFFFF, e.getValue());
            }
            return out.toByteArray();
        }

        @Override
        void routed(Call call, int state) {
        }

        @Override
        void receive(Call call, byte[] in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int i = 0;
            while (i + 5 <= in.length && i + 5 + (in[i + 4] & 0xFF) <= in.length) {
                int type = in[i] & 0xFF;
                int group = in[i + 1] & 0xFF;
                int key = (in[i + 2] & 0xFF) | ((in[i + 3] & 0xFF) << 8);
                byte[] value = Arrays.copyOfRange(in, i + 5, i + 5 + (in[i + 4] & 0xFF));
                i += 5 + value.length;
                if (type == 0) {
                    values.put((group << 16) | key, value);
                } else if (type != 1) {
                    break;
                }
                byte[] known = values.get((group << 16) | key);
                if (known != null) {
                    record(out, group, key, known);
                }
            }
            if (out.size() > 0) {
                send(call, out.toByteArray());
            }
        }

        private void record(ByteArrayOutputStream out, int group, int key, byte[] value) {
            out.write(group);
            out.write(key & 0xFF);
            out.write((key >> 8) & 0xFF);
            out.write(value.length);
            out.write(value, 0, value.length);
        }
    }
}
