/*
 * Holds one XWAY address in a three-, five- or six-part form (net, station, gate, plus either
 * rack/module and channel or selector, rack/module and reference). It checks every part against
 * 0..255 and sets berror instead of throwing. Each constructor passes to one of the init methods.
 * With gate 5 in the five-part form, the init packs a two-byte NUM module address; with gate 8 in
 * the six-part form, it packs a FIPIO physical address. NetworkProtocolXWAY reads these arrays to
 * add header blocks. parse builds an instance from text and turns any bad input into an exception.
 */
package com.belsaria.Unitelway;

import java.util.StringTokenizer;

public class AddressXWAY {

    /**
     * Parts that pass validation; on a rejected input they keep their defaults or are reset to 0.
     */
    int net, station, gate, channel, selector, reference;
    byte rack, module;
    /**
     * Each array stays null unless its init path builds it: byte 0 packs two nibbles, and byte 1
     * holds the second value.
     */
    byte numaddress[], fipiophysicaladd[], fipiologicaladd[];
    /**
     * The parts in the order they were passed; this stays null when the range check rejects the
     * input.
     */
    int toNetworkAddress[];
    /**
     * Set when this address is bad. NetworkProtocolXWAY then builds no header for a pair that
     * holds it.
     */
    boolean berror = false;

    AddressXWAY(int net, int station, int gate) {

        init3level(net, station, gate);
    }

    AddressXWAY(int net, int station, int gate, int rack_module, int channel) {

        init5level(net, station, gate, rack_module, channel);
    }

    AddressXWAY(int net, int station, int gate, int selector, int rack_module, int reference) {

        init6level(net, station, gate, selector, rack_module, reference);
    }

    /**
     * Two-part form: the gate defaults to 0, so this follows the three-part rules.
     */
    AddressXWAY(int net, int station) {

        this(net, station, 0);
    }

    /**
     * Chooses the form from the array length: 6 and 5 map directly, while 3, 4 or 7 and more use
     * only the first three elements. For example {1,2,3,4} becomes init3level(1,2,3) and the 4 is
     * ignored.
     */
    AddressXWAY(int array[]) {

        if (array.length == 6) {
            init6level(array[0], array[1], array[2], array[3], array[4], array[5]);
        } else {
            if (array.length == 5) {
                init5level(array[0], array[1], array[2], array[3], array[4]);
            } else {
                if (array.length >= 3) {
                    init3level(array[0], array[1], array[2]);
                } else {
                    // Fewer than three parts is flagged as an error with zeroed rack, module and
                    // channel.
                    rack = module = (byte) (channel = 0);
                    berror = true;
                }
            }
        }
    }

    private void init3level(int net, int station, int gate) {

        // Gates 5 and 8 are refused here; only the five- and six-part forms build their module
        // address bytes.
        if (net < 0 || net > 255 || station < 0 || station > 255 || gate < 0 || gate > 255 || gate == 5 || gate == 8) {
            this.station = this.net = this.gate = 0;
            berror = true;
        } else {
            this.station = station;
            this.net = net;
            this.gate = gate;
            // A three-part address carries no module blocks, so all three arrays are null.
            fipiophysicaladd = fipiologicaladd = numaddress = null;

            toNetworkAddress = new int[3];
            toNetworkAddress[0] = net;
            toNetworkAddress[1] = station;
            toNetworkAddress[2] = gate;
        }
    }

    private void init5level(int net, int station, int gate, int rack_module, int channel) {

        // This form accepts any gate except 8, but only gate 5 adds the NUM module bytes.
        if (net < 0 || net > 255 || station < 0 || station > 255 || gate < 0 || gate > 255 || gate == 8 || rack_module < 0 || rack_module > 255 || channel < 0 || channel > 255) {
            rack = module = (byte) (this.channel = 0);
            berror = true;
        } else {
            this.station = station;
            this.net = net;
            this.gate = gate;
            this.channel = channel;
            fipiophysicaladd = fipiologicaladd = numaddress = null;

            toNetworkAddress = new int[5];
            toNetworkAddress[0] = net;
            toNetworkAddress[1] = station;
            toNetworkAddress[2] = gate;
            toNetworkAddress[3] = rack_module;
            toNetworkAddress[4] = channel;
            // rack_module holds the rack in its high nibble and the module in its low nibble: 0x23
            // gives rack 2 and module 3, and numaddress[0] becomes 2*16+3 = 0x23 again.
            if (gate == 5) {    // NUM gate
                this.rack = (byte) ((rack_module & 0xf0) >> 4);
                this.module = (byte) (rack_module & 0xf);
                this.setNUMModulesAddress(rack, module, channel);
            }
        }
    }

    private void init6level(int net, int station, int gate, int selector, int rack_module, int reference) {

        // Only ranges are checked here; the gate is tested below.
        if (net < 0 || net > 255 || station < 0 || station > 255 || gate < 0 || gate > 255 || selector < 0 || selector > 255 || rack_module < 0 || rack_module > 255 || reference < 0 || reference > 255) {
            fipiophysicaladd = null;
            rack = module = (byte) (this.selector = this.reference = 0);
            berror = true;
        } else {
            this.station = station;
            this.net = net;
            this.gate = gate;
            this.selector = selector;
            this.reference = reference;
            numaddress = fipiologicaladd = null;

            toNetworkAddress = new int[6];
            toNetworkAddress[0] = net;
            toNetworkAddress[1] = station;
            toNetworkAddress[2] = gate;
            toNetworkAddress[3] = selector;
            toNetworkAddress[4] = rack_module;
            toNetworkAddress[5] = reference;
            // Split as for NUM. Any gate other than 8 still fills the fields and toNetworkAddress
            // but sets berror, so NetworkProtocolXWAY builds no header.
            if (gate == 8) {    // FIPIO gate
                this.rack = (byte) ((rack_module & 0xf0) >> 4);
                this.module = (byte) (rack_module & 0xf);
                this.setFIPIOPhysicalAddress(selector, reference, rack, module);
            } else {
                berror = true;
            }
        }
    }

    /**
     * Example: rack 1, module 4, channel 7 gives {0x14, 0x07}.
     */
    void setNUMModulesAddress(byte rack, byte module, int channel) {

        numaddress = new byte[2];
        numaddress[0] = (byte) (rack * 16 + module);
        numaddress[1] = (byte) channel;
    }

    void setFIPIOPhysicalAddress(int selector, int reference, byte rack, byte module) {

        fipiophysicaladd = new byte[2];
        // Byte 0 packs selector and reference, byte 1 packs rack and module: selector 2, reference
        // 5, rack 1, module 3 gives {0x25, 0x13}.
        fipiophysicaladd[0] = (byte) (selector * 16 + reference);
        fipiophysicaladd[1] = (byte) (rack * 16 + module);
    }

    /**
     * Uses the same packing as the physical address; NetworkProtocolXWAY writes it under codes 8
     * and 9.
     */
    void setFIPIOLogicalAddress(int selector, int reference, byte rack, byte module) {

        fipiologicaladd = new byte[2];
        fipiologicaladd[0] = (byte) (selector * 16 + reference);
        fipiologicaladd[1] = (byte) (rack * 16 + module);
    }

    /**
     * These getters return the stored arrays themselves, or null when the form did not build them.
     */
    byte[] getNUMModulesAddress() {
        return numaddress;
    }

    byte[] getFIPIOPhysicalAddress() {

        return fipiophysicaladd;
    }

    byte[] getFIPIOLogicalAddress() {

        return fipiologicaladd;
    }

    int getStation() {

        return station;
    }

    int getNetwork() {

        return net;
    }

    int getGate() {

        return gate;
    }

    /**
     * The stored rack and module count only for gates 5 and 8; every other gate reports 0.
     */
    byte getRack() {

        return (gate == 5 || gate == 8) ? rack : 0;
    }

    byte getModule() {

        return (gate == 5 || gate == 8) ? module : 0;
    }

    int getChannel() {

        return (gate == 5) ? channel : 0;
    }

    int getSelector() {

        return (gate == 8) ? selector : 0;
    }

    int getReference() {

        return (gate == 8) ? reference : 0;
    }

    /**
     * Returns the internal array, which is null when validation rejected the input.
     */
    public int[] getNetworkAddress() {

        return toNetworkAddress;
    }

    /**
     * The array is sized as dots plus one, and StringTokenizer then fills it while skipping empty
     * tokens. So "1..2" yields length 3 with a trailing null, and "" yields one null slot. The
     * length reflects the dot count, which is what parse checks; a null slot later fails in
     * Integer.parseInt.
     */
    private static String[] utilTokenDot(String s) {
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '.') {
                count++;
            }
        }

        StringTokenizer st = new StringTokenizer(s, ".");
        String sa[] = new String[count];

        int i = 0;
        while (st.hasMoreTokens()) {
            sa[i++] = st.nextToken();
        }

        return sa;
    }

    /**
     * Every failure, including a null or empty string, a non-numeric part or a range error, ends
     * in the catch below, which throws the same message.
     */
    public static AddressXWAY parse(String s) throws Exception {
        AddressXWAY xway = null;
        try {
            int net, station, gate, rack_module, channel, selector, reference;

            // The quoted form needs matching double or single quotes at both ends and maps three,
            // five or six dotted parts straight to the constructors.
            if (s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"' || s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'') {
                String sa[] = utilTokenDot(s.substring(1, s.length() - 1));
                if (sa.length == 3) {
                    net = Integer.parseInt(sa[0]);
                    station = Integer.parseInt(sa[1]);
                    gate = Integer.parseInt(sa[2]);
                    // This repeats the constructor's check, so bad values raise an exception here
                    // instead of returning an instance with berror set.
                    if (net < 0 || net > 255 || station < 0 || station > 255 || gate < 0 || gate > 255 || gate == 5 || gate == 8) {
                        throw new Exception("Invalid station id, must be a valid XWAY address");
                    }
                    xway = new AddressXWAY(net, station, gate);
                } else {
                    if (sa.length == 5) {
                        net = Integer.parseInt(sa[0]);
                        station = Integer.parseInt(sa[1]);
                        gate = Integer.parseInt(sa[2]);
                        rack_module = Integer.parseInt(sa[3]);
                        channel = Integer.parseInt(sa[4]);
                        if (net < 0 || net > 255 || station < 0 || station > 255 || gate < 0 || gate > 255 || gate == 8 || rack_module < 0 || rack_module > 255 || channel < 0 || channel > 255) {
                            throw new Exception("Invalid station id, must be a valid XWAY address");
                        }
                        xway = new AddressXWAY(net, station, gate, rack_module, channel);
                    } else {
                        if (sa.length == 6) {
                            net = Integer.parseInt(sa[0]);
                            station = Integer.parseInt(sa[1]);
                            gate = Integer.parseInt(sa[2]);
                            selector = Integer.parseInt(sa[3]);
                            rack_module = Integer.parseInt(sa[4]);
                            reference = Integer.parseInt(sa[5]);
                            // The gate is not checked here, so a six-part address with a gate
                            // other than 8 returns an instance whose berror is set.
                            if (net < 0 || net > 255 || station < 0 || station > 255 || gate < 0 || gate > 255 || selector < 0 || selector > 255 || rack_module < 0 || rack_module > 255 || reference < 0 || reference > 255) {
                                throw new Exception("Invalid station id, must be a valid XWAY address");
                            }
                            xway = new AddressXWAY(net, station, gate, selector, rack_module, reference);
                        } else {
                            throw new Exception("Invalid station id, must be a valid XWAY address");
                        }
                    }
                }
            } else {
                // Unquoted form: an optional "{net.station}" prefix, followed by either "SYS" or
                // "rm.s.channel".
                String sa1[] = null, sa2[] = null;
                int start = 0;
                if (s.charAt(0) == '{') {
                    // For "{3.10}102.1.5", start is 5, sa1 becomes ["3","10"], and start++ moves
                    // past the brace so the rest is "102.1.5".
                    start = s.indexOf('}', 1);
                    sa1 = utilTokenDot(s.substring(1, start++));
                }
                sa2 = utilTokenDot(s.substring(start, s.length()));
                // && binds tighter than ||, so this rejects a prefix without exactly two parts, or
                // a rest that has neither one nor three parts.
                if (sa1 != null && sa1.length != 2 || sa2.length != 1 && sa2.length != 3) {
                    throw new Exception("Invalid station id, must be a valid XWAY address");
                }
                int address_net, address_station;
                if (sa1 == null) {
                    // Without a prefix the address uses net 0 and station 254.
                    address_net = 0;
                    address_station = 254;
                } else {
                    address_net = Integer.parseInt(sa1[0]);
                    address_station = Integer.parseInt(sa1[1]);
                }
                if (sa2.length == 1) {
                    // The single-part rest must be SYS in any case; it gives gate 0, rack_module 0
                    // and channel 0, so no NUM block is built.
                    if (!sa2[0].equalsIgnoreCase("SYS")) {
                        throw new Exception("Invalid station id, must be a valid XWAY address");
                    }
                    station = rack_module = gate = 0;
                    channel = 0;
                } else {
                    // rm is decimal rack*100+module: 102 gives r=1 and m=2, so rack_module =
                    // (1<<4)+2 = 0x12.
                    gate = 5;
                    int rm = Integer.parseInt(sa2[0]);
                    int r = rm / 100, m = rm % 100;
                    if (r > 15 || m > 15) {
                        // 256 is outside 0..255, so the check below rejects a rack or module above
                        // 15.
                        rack_module = 256;
                    } else {
                        rack_module = (r << 4) + m;
                    }
                    channel = Integer.parseInt(sa2[2]);
                    station = Integer.parseInt(sa2[1]);
                    // The middle part must be 0 or 1, as checked below; 1 shifts the channel by
                    // 100, so "102.1.5" gives channel 105, and a sum above 255 is rejected.
                    if (station == 1) {
                        channel += 100;
                    }
                }
                if (address_net < 0 || address_net > 255 || address_station < 0 || address_station > 255 || gate < 0 || gate > 255 || gate == 8 || rack_module < 0 || rack_module > 255 || channel < 0 || channel > 255 || station < 0 || station > 1) {
                    throw new Exception("Invalid station id, must be a valid XWAY address");
                }
                // The address station comes from the prefix, not from sa2. "{3.10}102.1.5" becomes
                // (3, 10, 5, 0x12, 105), with numaddress {0x12, 0x69}.
                xway = new AddressXWAY(address_net, address_station, gate, rack_module, channel);
            }
        } catch (Exception e) {
            // Callers see one message whatever the underlying cause was.
            throw new Exception("Invalid station id, must be a valid XWAY address");
        }
        return xway;
    }
}
