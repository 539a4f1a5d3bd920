/*
 * Builds the XWAY header bytes for a source and destination pair and can find where such a header
 * ends in a received buffer. The constructor works in two passes: it first sums the base length
 * UTW_XWAY_HEADER_LENGTH plus one block per net or gate above 15 and per module address array,
 * then allocates headtmp and writes the bytes in the same order. The base holds each station and a
 * net/gate byte; the net/gate/NUM blocks follow, then the FIPIO blocks. map copies the finished
 * header into a frame, and unmap skips a header by walking the length and end bits in each
 * identifier.
 */
package com.belsaria.Unitelway;

import com.belsaria.common.NetworkAddress;

class NetworkProtocolXWAY extends NetworkAddress {

    /**
     * When the header is built, headersize equals headtmp.length.
     */
    int headersize;
    byte headtmp[];
    boolean berror;

    /**
     * While the source's or the destination's berror is set, headtmp stays null and headersize
     * stays 0.
     */
    NetworkProtocolXWAY(AddressXWAY source, AddressXWAY destination) {

        berror = source.berror || destination.berror;
        if (!berror) {
            byte tmp[];
            // A net or gate of 16 or more does not fit a nibble and needs an identifier plus a
            // value byte; each address array adds its length plus one identifier byte.
            headersize = UnitelwayTCP.UTW_XWAY_HEADER_LENGTH;
            int net, gate;
            int nbextheaders = 0, nbfipioheaders = 0;
            if (source.getNetwork() >= 16) {
                headersize += 2;
                nbextheaders++;
            }
            if (source.getGate() >= 16) {
                headersize += 2;
                nbextheaders++;
            }
            if ((tmp = source.getNUMModulesAddress()) != null) {
                headersize += tmp.length + 1;
                nbextheaders++;
            }
            if ((tmp = source.getFIPIOPhysicalAddress()) != null) {
                headersize += tmp.length + 1;
                nbfipioheaders++;
            }
            if ((tmp = source.getFIPIOLogicalAddress()) != null) {
                headersize += tmp.length + 1;
                nbfipioheaders++;
            }
            if (destination.getNetwork() >= 16) {
                headersize += 2;
                nbextheaders++;
            }
            if (destination.getGate() >= 16) {
                headersize += 2;
                nbextheaders++;
            }
            if ((tmp = destination.getNUMModulesAddress()) != null) {
                headersize += tmp.length + 1;
                nbextheaders++;
            }
            if ((tmp = destination.getFIPIOPhysicalAddress()) != null) {
                headersize += tmp.length + 1;
                nbfipioheaders++;
            }
            if ((tmp = destination.getFIPIOLogicalAddress()) != null) {
                headersize += tmp.length + 1;
                nbfipioheaders++;
            }
            headtmp = new byte[headersize];
            int j = UnitelwayTCP.UTW_XWAY_HEADER_LENGTH;
            // nbextheaders counts the net/gate/NUM chain and nbfipioheaders counts the FIPIO
            // chain. Counting down lets the last block of each chain carry the end bit.
            if (nbextheaders != 0) {
                // Bit 0 of the first byte (0xf1) tells unmap that extension blocks follow the
                // base.
                headtmp[0] = (byte) 0xf1;
                headtmp[1] = (byte) source.getStation();
                // A wide net moves to a code 2 block and leaves 0 in the high nibble; otherwise
                // the net fills the high nibble, so net 3 with gate 5 gives 0x35.
                if ((net = source.getNetwork()) >= 16) {
                    nbextheaders--;
                    headtmp[j++] = getIdentifier(1, (nbextheaders == 0), 2);
                    headtmp[j++] = (byte) net;
                    headtmp[2] = 0;
                } else {
                    headtmp[2] = (byte) (net * 16);
                }
                if ((gate = source.getGate()) >= 16) {
                    nbextheaders--;
                    headtmp[j++] = getIdentifier(1, (nbextheaders == 0), 0);
                    headtmp[j++] = (byte) gate;
                } else {
                    // A gate below 16 fits the low nibble; when both are wide, this byte stays 0.
                    headtmp[2] += gate;
                }
                headtmp[3] = (byte) destination.getStation();
                if ((net = destination.getNetwork()) >= 16) {
                    nbextheaders--;
                    headtmp[j++] = getIdentifier(1, (nbextheaders == 0), 3);
                    headtmp[j++] = (byte) net;
                    headtmp[4] = 0;
                } else {
                    headtmp[4] = (byte) (net * 16);
                }
                if ((gate = destination.getGate()) >= 16) {
                    nbextheaders--;
                    headtmp[j++] = getIdentifier(1, (nbextheaders == 0), 1);
                    headtmp[j++] = (byte) gate;
                } else {
                    headtmp[4] += gate;
                }
                // The destination NUM block is always the last of this chain, so it is written
                // with the end bit set and without counting down.
                if ((tmp = source.getNUMModulesAddress()) != null) {
                    nbextheaders--;
                    headtmp[j++] = getIdentifier(2, (nbextheaders == 0), 4);
                    headtmp[j++] = tmp[0];
                    headtmp[j++] = tmp[1];
                }
                if ((tmp = destination.getNUMModulesAddress()) != null) {
                    headtmp[j++] = getIdentifier(2, true, 5);
                    headtmp[j++] = tmp[0];
                    headtmp[j++] = tmp[1];
                }
            } else {
                // Without extension blocks both nets and gates are below 16, so each fits as
                // net*16+gate. A FIPIO destination made by init6level puts 8 in this low nibble,
                // which is what unmap looks for.
                headtmp[0] = (byte) 0xf0;
                headtmp[1] = (byte) source.getStation();
                headtmp[2] = (byte) ((source.getNetwork()) * 16 + source.getGate());
                headtmp[3] = (byte) destination.getStation();
                headtmp[4] = (byte) ((destination.getNetwork()) * 16 + destination.getGate());
            }
            // FIPIO blocks follow the extension chain, using codes 6 and 7 for physical and 8 and
            // 9 for logical addresses; the physical block length comes from the array, so a third
            // byte is copied when present.
            if ((tmp = source.getFIPIOPhysicalAddress()) != null) {
                nbfipioheaders--;
                headtmp[j++] = getIdentifier(tmp.length, (nbfipioheaders == 0), 6);
                headtmp[j++] = tmp[0];
                headtmp[j++] = tmp[1];
                if (tmp.length == 3) {
                    headtmp[j++] = tmp[2];
                }
            }
            if ((tmp = destination.getFIPIOPhysicalAddress()) != null) {
                nbfipioheaders--;
                headtmp[j++] = getIdentifier(tmp.length, (nbfipioheaders == 0), 7);
                headtmp[j++] = tmp[0];
                headtmp[j++] = tmp[1];
                if (tmp.length == 3) {
                    headtmp[j++] = tmp[2];
                }
            }
            if ((tmp = source.getFIPIOLogicalAddress()) != null) {
                nbfipioheaders--;
                headtmp[j++] = getIdentifier(2, (nbfipioheaders == 0), 8);
                headtmp[j++] = tmp[0];
                headtmp[j++] = tmp[1];
            }
            if ((tmp = destination.getFIPIOLogicalAddress()) != null) {
                headtmp[j++] = getIdentifier(2, true, 9);
                headtmp[j++] = tmp[0];
                headtmp[j++] = tmp[1];
            }
        }
    }

    /**
     * Bits 0-2 are the length, bit 3 marks the end and bits 4-7 hold the code: length 2, end,
     * code 5 gives 0x5A.
     */
    byte getIdentifier(int length, boolean bend, int code) {

        return (byte) (length | (bend ? 8 : 0) | code * 16);
    }

    /**
     * Prints unpadded lower-case hex separated by commas (0x0A prints as "a") and prints nothing
     * when berror is set.
     */
    public void display() {

        if (!berror) {
            int j;
            for (int i = 0; i < headtmp.length; i++) {
                j = (headtmp[i] < 0) ? 256 + headtmp[i] : headtmp[i];
                System.out.print(Integer.toHexString(j) + ((i == headtmp.length - 1) ? "" : ","));
            }
        }
    }

    int map(byte buf[], int offset) {

        // Callers must check berror first, since headtmp is then null and arraycopy throws on a
        // null source; buf needs headersize bytes from offset.
        System.arraycopy(headtmp, 0, buf, offset, headersize);
        return headersize;
    }

    int getHeaderSize() {

        return headersize;
    }

    byte[] getXWAY_Header() {

        return headtmp;
    }

    /**
     * Returns the index just past the header, capped at buf.length. With a first byte of 0xf1
     * followed by blocks 0x21 and 0x5A, index moves 2 and then 3 bytes past the base and stops at
     * the end bit.
     */
    static int unmap(byte buf[], int offset) {

        int bend = 0, index = offset + UnitelwayTCP.UTW_XWAY_HEADER_LENGTH, nbbyte = 0;
        // A buffer shorter than the base header yields buf.length.
        if (index > buf.length) {
            return buf.length;
        }
        boolean bfipio = false;

        // Skip extension blocks; bit 3 of each identifier marks the last one
        if ((buf[offset] & 1) == 1) {
            while (bend == 0 && index < buf.length) {
                nbbyte = buf[index] & 7;
                bend = ((buf[index] & 8) > 0) ? 1 : 0;
                index += nbbyte + 1;
            }
        }
        // A gate nibble of 8 or 9 in either net/gate byte means a FIPIO chain follows, and it is
        // walked the same way from where the first chain ended.
        int gate = (buf[offset + 2] & 0xf);
        if (gate == 8 || gate == 9) {
            bfipio = true;
        } else {
            gate = (buf[offset + 4] & 0xf);
            if (gate == 8 || gate == 9) {
                bfipio = true;
            }
        }
        if (bfipio) {
            bend = 0;
            while (bend == 0 && index < buf.length) {
                nbbyte = buf[index] & 7;
                bend = ((buf[index] & 8) > 0) ? 1 : 0;
                index += nbbyte + 1;
            }
        }

        return Math.min(index, buf.length);
    }

    public static void main(String args[]) {
    }
}
