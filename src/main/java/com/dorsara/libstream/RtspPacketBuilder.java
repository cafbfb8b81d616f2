/*
 * Writes RTSP interleaved framing plus RTP or RTCP header fields into a caller-supplied byte array
 * at fixed offsets, all big-endian. Bytes 0–3 hold the interleaved header, and RTP or RTCP fields
 * start at byte 4. Payload headers (AU headers or FU-A) sit at bytes 16–19, and sender-report
 * fields run through byte 31. The array must be long enough for the highest offset a caller
 * writes. wrap zeroes the array first, because several setters OR bits into shared bytes instead
 * of assigning them.
 */
package com.dorsara.libstream;

import java.util.Arrays;

class RtspPacketBuilder {
    private static final String TAG = "RtspBuilder";
    private byte[] buffer;

    private RtspPacketBuilder(byte[] buffer) {
        // Zeroing matters because setters for bytes 4, 5 and 17 OR their bits in, so leftovers
        // from a reused array would survive; for the same reason each OR-based setter should run
        // once per wrap.
        Arrays.fill(buffer, (byte) 0);
        this.buffer = buffer;
    }

    static RtspPacketBuilder wrap(byte[] buffer) {
        return new RtspPacketBuilder(buffer);
    }

    // '$' marker, channel id and 16-bit frame length
    RtspPacketBuilder setInterleavedHeader(int rtpChannel, int frameSize) {
        buffer[0] = 0x24;
        buffer[1] = (byte) (rtpChannel & 0xFF);
        // frameSize 1500 becomes 0x05 0xDC; anything above 65535 keeps only its low 16 bits.
        buffer[2] = (byte) ((frameSize >> 8) & 0xFF);
        buffer[3] = (byte) (frameSize & 0xFF);
        return this;
    }

    RtspPacketBuilder setVersion(byte version) {
        // Version sits in the top two bits of byte 4, so version 2 gives 0x80; padding, extension
        // and CSRC count fill the lower bits of the same byte.
        buffer[4] |= ((version & 0x03) << 6);
        return this;
    }

    RtspPacketBuilder setPadding(byte padding) {
        buffer[4] |= ((padding & 0x01) << 5);
        return this;
    }

    RtspPacketBuilder setExtension(byte extension) {
        buffer[4] |= ((extension & 0x01) << 4);
        return this;
    }

    RtspPacketBuilder setCsrcCount(byte csrcCount) {
        buffer[4] |= (csrcCount & 0x0F);
        return this;
    }

    RtspPacketBuilder setMarker(byte marker) {
        buffer[5] |= ((marker & 0x01) << 7);
        return this;
    }

    RtspPacketBuilder setPayloadType(byte payloadType) {
        buffer[5] |= (payloadType & 0x7F);
        return this;
    }

    RtspPacketBuilder setSequenceNumber(int seqNum) {
        // Only the low 16 bits are kept, so sequence number 65536 is written as 0.
        buffer[6] = (byte) ((seqNum >> 8) & 0xFF);
        buffer[7] = (byte) (seqNum & 0xFF);
        return this;
    }

    RtspPacketBuilder setTimestamp(int timestamp) {
        buffer[8] = (byte) ((timestamp >> 24) & 0xFF);
        buffer[9] = (byte) ((timestamp >> 16) & 0xFF);
        buffer[10] = (byte) ((timestamp >> 8) & 0xFF);
        buffer[11] = (byte) (timestamp & 0xFF);
        return this;
    }

    RtspPacketBuilder setSsrc(int ssrc) {
        buffer[12] = (byte) ((ssrc >> 24) & 0xFF);
        buffer[13] = (byte) ((ssrc >> 16) & 0xFF);
        buffer[14] = (byte) ((ssrc >> 8) & 0xFF);
        buffer[15] = (byte) (ssrc & 0xFF);
        return this;
    }

    // 16-bit AU-headers length followed by a 13-bit AU size
    void setAuHeaders(short auSize) {
        buffer[16] = 0;
        // 0x0010 is 16, the bit length of the single AU header that follows.
        buffer[17] = 0b00010000;
        // The size fills the top 13 bits of bytes 18–19 and the low 3 bits stay zero: 100 gives
        // 0x03 and 0x20.
        buffer[18] = (byte) ((auSize >> 5) & 0xFF);
        buffer[19] = (byte) ((auSize << 3) & 0xF8);
    }

    // FU-A indicator (type 28) with the given NRI bits
    void setFuIndicator(byte nri) {
        // Bytes 16–17 overlap the AU-header bytes, so a packet uses either setAuHeaders or the
        // FU-A methods.
        buffer[16] = 0x1c;
        buffer[16] |= ((nri & 0x03) << 5);
    }

    void setFuHeader(byte nalType, boolean start, boolean end) {
        buffer[17] = (byte) (nalType & 0x1f);
        // start is checked first, so passing both flags sets only 0x80.
        if (start) {
            buffer[17] |= 0x80;
        } else if (end) {
            buffer[17] |= 0x40;
        }
    }

    void setFormatBits(byte formatBits) {
        // For RTCP, the low five bits of byte 4 take the format field beside the version bits from
        // setVersion.
        buffer[4] |= (formatBits & 0x1F);
    }

    void setPacketType(byte packetType) {
        buffer[5] |= (packetType & 0xFF);
    }

    // Length in 32-bit words minus one
    void setWordCount(int size) {
        // size is in bytes: 28 gives 28/4 - 1 = 6, and sizes that aren't multiples of 4 round
        // down.
        int wordCount = (size / 4) - 1;
        buffer[6] = (byte) ((wordCount >> 8) & 0xFF);
        buffer[7] = (byte) (wordCount & 0xFF);
    }

    void setSenderSsrc(int ssrc) {
        buffer[8] = (byte) ((ssrc >> 24) & 0xFF);
        buffer[9] = (byte) ((ssrc >> 16) & 0xFF);
        buffer[10] = (byte) ((ssrc >> 8) & 0xFF);
        buffer[11] = (byte) (ssrc & 0xFF);
    }

    void setNtpTime(long ntpTime) {
        // The high 32 bits go to bytes 12–15 and the low 32 bits to bytes 16–19.
        buffer[12] = (byte) ((ntpTime >> 56) & 0xFF);
        buffer[13] = (byte) ((ntpTime >> 48) & 0xFF);
        buffer[14] = (byte) ((ntpTime >> 40) & 0xFF);
        buffer[15] = (byte) ((ntpTime >> 32) & 0xFF);
        buffer[16] = (byte) ((ntpTime >> 24) & 0xFF);
        buffer[17] = (byte) ((ntpTime >> 16) & 0xFF);
        buffer[18] = (byte) ((ntpTime >> 8) & 0xFF);
        buffer[19] = (byte) (ntpTime & 0xFF);
    }

    void setReportRtpTimestamp(long rtpTimestamp) {
        // Only the low 32 bits of the long are written.
        buffer[20] = (byte) ((rtpTimestamp >> 24) & 0xFF);
        buffer[21] = (byte) ((rtpTimestamp >> 16) & 0xFF);
        buffer[22] = (byte) ((rtpTimestamp >> 8) & 0xFF);
        buffer[23] = (byte) (rtpTimestamp & 0xFF);
    }

    void setPacketCount(int packetCount) {
        // This and setOctetCount write up to byte 31, so a sender report needs a buffer of at
        // least 32 bytes.
        buffer[24] = (byte) ((packetCount >> 24) & 0xFF);
        buffer[25] = (byte) ((packetCount >> 16) & 0xFF);
        buffer[26] = (byte) ((packetCount >> 8) & 0xFF);
        buffer[27] = (byte) (packetCount & 0xFF);
    }

    void setOctetCount(int octetCount) {
        buffer[28] = (byte) ((octetCount >> 24) & 0xFF);
        buffer[29] = (byte) ((octetCount >> 16) & 0xFF);
        buffer[30] = (byte) ((octetCount >> 8) & 0xFF);
        buffer[31] = (byte) (octetCount & 0xFF);
    }
}
